/*
 * Runs a blocking, modal dialog for talk boxes, yes/no confirms, option lists, scrolling credits
 * and timed title cards. showMenu, confirm and choose call runMenu. runMenu lays out the panel for
 * a mode, runs that mode's timed or scrolling phase, and then loops on key and pointer input,
 * calling renderer.nextFrame each tick until a result code is set. paint, drawText and drawList
 * draw from state that runMenu leaves in static and instance fields: mode, lines, wrappedLines,
 * options, selectedIndex, tickCounter and gradient. runMenu clears most of that state before
 * returning its code: 1 accept, 2 cancel, 4 dismiss, with a chosen option's index in the bits
 * above the low byte.
 */
package app.inventory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A single instance is shared through getInstance, and much of its state is static, so only one
 * dialog can be open at a time.
 */
public final class DialogMenu
{
	private static DialogMenu	instance;
	private GameUtils			renderer;
	private GameWorld			game;
	/**
	 * Holds the message split or wrapped for the current mode, and is null when no dialog is open.
	 */
	public static String[]		lines					= null;
	/**
	 * Selects the layout. 0 is a plain panel, 1 a paged talk box, 2 a centred box with a speaker
	 * line, 3 a one-line caption, 4 and 5 scrolling credits, 6 a fading title card and 7 a timed
	 * sprite animation.
	 */
	private static byte			mode					= 0;
	private static String[]		options					= null;
	private short				panelWidth;
	private short				panelHeight;
	/**
	 * Height of the text area. paint uses it to size the panel in modes 0 to 2.
	 */
	private static short		textHeight;
	private short				panelY;
	/**
	 * Bit 1 is an accept button, bit 2 cancel and bit 4 close, while bit 8 forces a full redraw on
	 * exit. With the low three bits clear, an accept key, a cancel key or a tap on the panel
	 * returns 4.
	 */
	private byte				buttonFlags;
	/**
	 * Index of the highlighted option. It is also packed into the result code.
	 */
	private byte				selectedIndex;
	private static short[]		icon					= null;
	/**
	 * Fade level for mode 6. It is positive while fading in and negative while fading out, and its
	 * sign picks the fade colour in paint.
	 */
	private static int			gradient				= 0;
	public static String		speakerName					= "";
	/**
	 * First wrapped line that drawText shows. In mode 1 it advances one page at a time.
	 */
	private static int			textScrollOffset		= 0;
	/**
	 * Copy of lines in which an unclosed colour marker is repeated at the start of the following
	 * line.
	 */
	private static String[]		wrappedLines			= null;
	/**
	 * Percentage from 0 to 100 of the panel opening. paint scales the panel by it.
	 */
	private byte				animFrame;
	/**
	 * When 1, the portrait is drawn at the left edge and the name at the right. Other values
	 * mirror this.
	 */
	public byte					alignment;
	/**
	 * Pixel scroll distance of the credits. paint adds 1 each frame, a key or tap adds 8, and it
	 * is reset to 0 when a credits loop ends.
	 */
	private static short		tickCounter				= 0;

	/**
	 * Keeps the world for its flags and counters, and its canvas for drawing and input.
	 */
	private DialogMenu(final GameWorld state)
	{
		game = state;
		renderer = state.canvas;
	}

	/**
	 * Creates the instance on the first call. Later calls ignore their argument.
	 */
	public static DialogMenu getInstance(final GameWorld g)
	{
		if (instance == null)
		{
			instance = new DialogMenu(g);
		}
		return instance;
	}

	/**
	 * Drops the dialog text, icon and options, but leaves mode and speakerName as they are.
	 */
	public static void reset()
	{
		icon = null;
		options = null;
		lines = null;
		wrappedLines = null;
	}

	/**
	 * Flags 8 give no buttons, so the dialog ends with 4 on any accept or cancel key, or a tap.
	 * Only talk mode 1 keeps dialogShown, so pressing -7 during a talk skips it.
	 */
	final void showMenu(final String message, final short[] icon,
			final int showTalk)
	{
		if (showTalk != 1)
		{
			game.dialogShown = false;
		}
		runMenu(message, 8, 0, null, icon, showTalk);
	}

	final void show(final String message, final short[] icon, final int showTalk)
	{
		showMenu(message, icon, showTalk);
	}

	/**
	 * Flags 11 are 8, 2 and 1: accept and cancel buttons plus a redraw on exit. The method returns
	 * true only when the result is exactly 1.
	 */
	final boolean confirm(final String message, final int showTalk)
	{
		game.dialogShown = false;
		if (runMenu(message, 11, 0, null, null, showTalk) == 1)
			return true;
		return false;
	}

	/**
	 * Flags 11 show both buttons, and flags 9 show only accept. Accepting the third option gives
	 * (2<<8)|1 = 513: the low byte is 1, so the method returns 2. A cancel leaves a low byte of 2,
	 * so it returns -1.
	 */
	final int choose(final String message, final String[] options,
			final boolean optPrevNext)
	{
		game.dialogShown = false;
		int result;
		if (optPrevNext)
		{
			result = runMenu(message, 11, 0, options, null, 0);
		}
		else
		{
			result = runMenu(message, 9, 0, options, null, 0);
		}
		if ((result & 0xff) != 1)
			return -1;
		return result >> 8;
	}

	/**
	 * Blocks until the dialog ends. The third parameter is never read.
	 */
	private int runMenu(final String message, final int buttonFlags,
			final int unusedSize, final String[] options,
			final short[] icon,
			final int mode)
	{
		DialogMenu.mode = (byte) mode;
		// The default width stands for modes 6 and 7, which do not set one.
		panelWidth = (short) (GameUtils.screenWidth - 16);
		DialogMenu.icon = icon;
		this.buttonFlags = (byte) buttonFlags;
		switch (mode)
		{
			case 0:
				panelWidth = (short) (GameUtils.screenWidth - 28);
				// The panel height equals textHeight, which is lines times lineHeight plus 3.
				textHeight = (short) ((lines = GameUtils.wrapText(message,
						panelWidth, true, 0, true)).length
						* renderer.lineHeight + 3);
				panelHeight = (short) Math.max(lines.length
						* renderer.lineHeight, textHeight);
				break;
			case 1:
				// The text area is always four lines tall, whatever the length of the message.
				textHeight = (short) (renderer.lineHeight << 2);
				panelWidth = (short) (GameUtils.screenWidth - 36);
				lines = GameUtils.wrapText(message, panelWidth,
						true, 0, true);
				panelHeight = (short) Math.max(lines.length
						* renderer.lineHeight, textHeight);
				break;
			case 2:
				textHeight = (short) (renderer.lineHeight * 3);
				panelWidth = (short) (GameUtils.screenWidth - 32);
				lines = GameUtils.wrapText(message, panelWidth,
						true, 0, true);
				// A speaker name takes one extra line above the text.
				if (speakerName.equals(""))
				{
					panelHeight = (short) (lines.length * renderer.lineHeight);
				}
				else
				{
					panelHeight = (short) (lines.length * renderer.lineHeight + renderer.lineHeight);
				}
				textHeight = panelHeight;
				// A chrome sprite replaces the icon that was passed in, and drawText draws it
				// beside the name.
				DialogMenu.icon = (short[]) renderer.chromeSheet
						.elementAt(1);
				break;
			case 3:
				panelWidth = (short) (GameUtils.screenWidth - 16);
				lines = GameUtils.wrapText(message, panelWidth,
						true, 0, true);
				panelHeight = (short) (lines.length * renderer.lineHeight);
				break;
			case 4:
			case 5:
				panelWidth = (short) (GameUtils.screenWidth - 24);
				lines = GameUtils.wrapText(message, panelWidth,
						true, 0, true);
				panelHeight = (short) (lines.length * renderer.lineHeight);
				break;
			case 6:
				// Modes 6 and 7 split on '$' without wrapping, and keep the panel sizes from the
				// previous call.
				lines = GameUtils.split(message, '$');
				break;
			case 7:
				lines = GameUtils.split(message, '$');
				break;
			default:
				break;
		}
		// The HUD and messages are hidden here and are not restored by this class.
		game.noHud = true;
		game.messagesHidden = true;
		if ((this.buttonFlags & 7) != 0)
		{
			// Adds half a line for the button row.
			panelHeight += renderer.lineHeight / 2;
		}
		if (options != null)
		{
			DialogMenu.options = options;
			panelHeight += options.length * renderer.lineHeight + 5;
			textHeight += options.length * renderer.lineHeight + 5;
		}
		// Caps the panel 24 px short of the screen and turns the overflow into scroll steps. For
		// example, with lineHeight 16, screenHeight 320 and a 360 px panel, scrollMax is
		// (360-320+24)/16 = 4 and the panel becomes 296 px. With buttons it becomes 6.
		if (panelHeight > GameUtils.screenHeight - 24)
		{
			renderer.scrollMax = (panelHeight
					- GameUtils.screenHeight + 24)
					/ renderer.lineHeight;
			panelHeight = (short) (GameUtils.screenHeight - 24);
			if ((this.buttonFlags & 7) != 0)
			{
				renderer.scrollMax += 2;
			}
		}
		else
		{
			renderer.scrollMax = 0;
		}
		int result = 0;
		renderer.scrollPos = 0;
		selectedIndex = 0;
		// The panel sits 4 px above the bottom edge, and is centred vertically when it has
		// options.
		panelY = (short) (GameUtils.screenHeight - panelHeight - 4);
		if (options != null)
		{
			panelY = (short) (GameUtils.screenHeight / 2 - panelHeight / 2);
		}
		switch (mode)
		{
			case 1:
				// Placed by textHeight, the four-line box always sits 5 px above the bottom.
				// wrapLines then blocks while the player pages through the text.
				panelY = (short) (GameUtils.screenHeight - textHeight - 5);
				// the panel opening animation runs to its end at once
				for (animFrame = 20; animFrame < 100;)
				{
					animFrame += 20;
				}
				wrapLines(lines, textHeight, panelWidth, panelY, mode);
				break;
			case 2:
				panelY = (short) (GameUtils.screenHeight / 2 - panelHeight / 2);
				for (animFrame = 20; animFrame < 100;)
				{
					animFrame += 20;
				}
				wrapLines(lines, panelHeight, panelWidth, panelY, mode);
				break;
			case 3:
				// The caption sits three quarters of the way down the screen.
				panelY = (short) (GameUtils.screenHeight - GameUtils.screenHeight / 4);
				renderer.timer.elapsed = 0;
				break;
			case 4:
				// Runs until the text has scrolled its own height plus a full screen. Only -7, or
				// a tap in the 45 by 25 px bottom-right area, ends it early, with result 1. Other
				// input jumps it 8 px, and a natural end leaves result 0, which the input loop
				// below skips for mode 4.
				while (tickCounter < lines.length * renderer.lineHeight
						+ GameUtils.screenHeight)
				{
					final int pointer = renderer.pollPointer();
					int key = renderer.pollKey();
					// pointer events pack x in the high 16 bits and y in the low 16 bits
					if (pointer != 0 && GameUtils.inRect(
							new int[]{GameUtils.screenWidth - 45,
								GameUtils.screenHeight - 25,
								GameUtils.screenWidth,
								GameUtils.screenHeight},
							pointer >> 16, pointer & 0xffff))
					{
						key = -7;
					}
					if (key != 0 || pointer != 0)
					{
						if (key == -7)
						{
							game.dialogSkip = true;
							result = 1;
							break;
						}
						tickCounter += 8;
					}
					renderer.nextFrame();
				}
				tickCounter = 0;
				break;
			// The distance is shorter because the text is clipped to the lower half. Mode 5 always
			// returns 1.
			case 5:
				while (tickCounter < lines.length * renderer.lineHeight
						+ GameUtils.screenHeight / 2)
				{
					final int pointer = renderer.pollPointer();
					int key = renderer.pollKey();
					if (pointer != 0 && GameUtils.inRect(
							new int[]{GameUtils.screenWidth - 45,
								GameUtils.screenHeight - 25,
								GameUtils.screenWidth,
								GameUtils.screenHeight},
							pointer >> 16, pointer & 0xffff))
					{
						key = -7;
					}
					if (key != 0 || pointer != 0)
					{
						if (key == -7)
						{
							game.dialogSkip = true;
							break;
						}
						tickCounter += 8;
					}
					renderer.nextFrame();
				}
				tickCounter = 0;
				result = 1;
				break;
			case 6:
				// The card lasts 3000*(extraT+1) ms and can be skipped by the same key or tap as
				// the credits.
				gradient = 0;
				game.startTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - game.startTime < 3000
						* (game.extraT + 1))
				{
					final int pointer = renderer.pollPointer();
					int key = renderer.pollKey();
					if (pointer != 0 && GameUtils.inRect(
							new int[]{GameUtils.screenWidth - 45,
								GameUtils.screenHeight - 25,
								GameUtils.screenWidth,
								GameUtils.screenHeight},
							pointer >> 16, pointer & 0xffff))
					{
						key = -7;
					}
					if ((key != 0 || pointer != 0) && key == -7)
					{
						game.dialogSkip = true;
						break;
					}
					// fade in during the first third, fade out during the last third
					if (System.currentTimeMillis() - game.startTime < 1000
							* (game.extraT + 1))
					{
						// With extraT 0, at 500 ms this gives 255*500/1000 = 127. Between 1000 and
						// 2000 ms the value is not updated and stays at its last one.
						gradient = (int) (255L
								* (System.currentTimeMillis() - game.startTime) / (1000
								* (game.extraT + 1)));
					}
					else if (System.currentTimeMillis()
							- game.startTime > 2000
									* (game.extraT + 1))
					{
						// With extraT 0, at 2500 ms this gives -(255*500/1000) = -127, falling to
						// about -255 at 3000 ms.
						gradient = -(int) (255L
								* (System.currentTimeMillis() - game.startTime - 2000
								* (game.extraT + 1)) / (1000
								* (game.extraT + 1)));
					}
					renderer.nextFrame();
				}
				result = 1;
				gradient = 0;
				break;
			case 7:
				// Waits the full time and ignores input, while paint animates the sprite.
				game.startTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - game.startTime < 3000
						* (game.extraT + 1))
				{
					renderer.nextFrame();
				}
				result = 1;
				break;
			default:
				break;
		}
		// A pending -7 is kept so the loop below can act on it, for example after wrapLines
		// returns early on a skip.
		if (renderer.pollKey() != -7)
		{
			renderer.clearInput();
		}
		// Modes that already set a result, and mode 4, skip this loop.
		while (result == 0 && mode != 4)
		{
			int key = renderer.pollKey();
			final int pointer;
			if ((pointer = renderer.pollPointer()) != 0)
			{
				final int pointerX = pointer >> 16;
				final int pointerY = pointer & 0xffff;
				final int rx = (GameUtils.screenWidth - panelWidth) / 2;
				final int ry = panelY;
				final int panelBottom = ry + panelHeight;
				if (options != null)
				{
					final int centerX = rx + panelWidth / 2;
					// Top of the first option row, 5 px above the end of the text, matching where
					// paint draws the options.
					final int optionsY = ry + (lines.length * renderer.lineHeight
							- 5);
					int halfWidth = 0;
					// The hit box is as wide as the widest option, centred in the panel.
					for (int i = 0; i < DialogMenu.options.length; i++)
					{
						halfWidth = Math.max(halfWidth, GameUtils.font.stringWidth(DialogMenu.options[i]) / 2);
					}
					int hit;
					if ((hit = GameUtils.hitGrid(pointerX, pointerY, DialogMenu.options.length,
							1, centerX - halfWidth, optionsY, halfWidth << 1, 19, 0, 0)) != -1)
					{
						// A tap on the option that is already highlighted confirms it as if 5 were
						// pressed. A tap on any other option only moves the highlight.
						if (hit == selectedIndex)
						{
							key = Canvas.KEY_NUM5;
						}
						selectedIndex = (byte) hit;
					}
				}
				else
				{
					int y1 = panelBottom - 8;
					renderer.setHover(pointerX, pointerY);
					// With no buttons, a tap from the panel top to just below its bottom
					// dismisses. Mode 1 instead registers touch areas for -7 and -6 and takes its
					// key from hitTest.
					if ((this.buttonFlags & 7) == 0)
					{
						if (mode != 1)
						{
							if (GameUtils.inRect(
									new int[]{0, ry, GameUtils.screenWidth, y1 + 20},
									pointerX, pointerY))
							{
								result = 4;
							}
						}
						else
						{
							renderer.setTouchArea(0, 195, 296, 70, 40, -7);
							renderer.setTouchArea(1, 0, 296, 25, 40, -6);
							key = renderer.hitTest(pointerX, pointerY);
						}
					}
					// h is the top of the button row, one line plus 6 px above the panel bottom.
					// The checks run in order, so a later match overrides an earlier one.
					final int h = y1 - renderer.lineHeight - 6;
					y1 -= 2;
					if ((this.buttonFlags & 4) == 4
							&& GameUtils.inRect(
									new int[]{GameUtils.screenWidth - 12,
										h, GameUtils.screenWidth, y1},
									pointerX, pointerY))
					{
						result = 4;
					}
					if ((this.buttonFlags & 2) == 2
							&& GameUtils.inRect(
									new int[]{GameUtils.screenWidth - 44, h,
										GameUtils.screenWidth, GameUtils.screenHeight},
									pointerX, pointerY))
					{
						result = 2;
					}
					if ((this.buttonFlags & 1) == 1
							&& GameUtils.inRect(
									new int[]{0, h, 44, GameUtils.screenHeight},
									pointerX, pointerY))
					{
						result = 1;
					}
				}
			}
			if (key != 0)
			{
				if (options != null)
				{
					// Moves the highlight, then scrolls one step when the options below it no
					// longer fit. For example, with 5 options, index 1, scrollMax 3 and scrollPos
					// 0, 4 > 3, so scrollPos becomes 1.
					selectedIndex = (byte) GameUtils.stepIndex(
							selectedIndex, options.length, key, 6);
					renderer.clearInput();
					renderer.clearInput();
					if (renderer.scrollMax > 0
							&& options.length - selectedIndex
									> renderer.scrollMax
											- renderer.scrollPos)
					{
						renderer.scrollPos++;
					}
				}
				else if (renderer.scrollMax > 0)
				{
					// Without options, the keys scroll the text instead.
					renderer.scrollPos = GameUtils.stepIndex(
							renderer.scrollPos, renderer.scrollMax,
							key, 2);
				}
				// -8 and -7 give cancel when bit 2 is set, and otherwise close when bit 4 is set.
				// With neither bit but some other button, they leave the dialog open. Accept keys
				// give 1 with bit 1, but bit 4 overrides that with 4.
				switch (key)
				{
					case -8:
						if ((this.buttonFlags & 7) == 0)
						{
							result = 4;
						}
						if ((this.buttonFlags & 2) == 2)
						{
							result = 2;
							break;
						}
						if ((this.buttonFlags & 4) == 4)
						{
							result = 4;
						}
						break;
					case -7:
						// During a talk, -7 marks the whole conversation as skipped and accepts.
						if (game.dialogShown)
						{
							game.dialogSkip = true;
							result = 1;
							break;
						}
						if ((this.buttonFlags & 7) == 0)
						{
							result = 4;
						}
						if ((this.buttonFlags & 2) == 2)
						{
							result = 2;
							break;
						}
						if ((this.buttonFlags & 4) == 4)
						{
							result = 4;
						}
						break;
					case -6:
					case -5:
					case Canvas.KEY_NUM5:
						if ((this.buttonFlags & 7) == 0)
						{
							result = 4;
						}
						if ((this.buttonFlags & 1) == 1)
						{
							result = 1;
						}
						if ((this.buttonFlags & 4) == 4)
						{
							result = 4;
						}
						break;
					default:
						break;
				}
			}
			// counters[0] drives the bouncing arrow and the sprite frames in paint.
			game.dirtyFlags |= 1;
			game.counters[0]++;
			renderer.nextFrame();
			renderer.animFrame++;
		}
		renderer.clearInput();
		renderer.clearInput();
		DialogMenu.icon = null;
		if (DialogMenu.options != null)
		{
			// Packs the highlighted index above the low byte, for choose.
			result |= selectedIndex << 8;
		}
		lines = null;
		wrappedLines = null;
		speakerName = "";
		DialogMenu.options = null;
		gradient = 0;
		// Reads the parameter, not the field. Bit 8 marks everything dirty and runs one more
		// frame.
		if ((buttonFlags & 8) != 0)
		{
			game.dirtyFlags = 127;
			renderer.nextFrame();
		}
		return result;
	}

	/**
	 * Copies lines into wrappedLines and sets the panel geometry from the arguments. In mode 1 it
	 * blocks, showing one page of text until the player asks for the next.
	 */
	private void wrapLines(final String[] lines,
			final int textHeight, final int width, final int y,
			final int mode)
	{
		textScrollOffset = 0;
		DialogMenu.wrappedLines = null;
		renderer.clearInput();
		renderer.clearInput();
		panelHeight = (short) textHeight;
		panelWidth = (short) width;
		panelY = (short) y;
		wrappedLines = new String[lines.length];
		wrappedLines[0] = "";
		for (int i = 0; i < lines.length; i++)
		{
			wrappedLines[i] = lines[i];
		}
		// a colour opened with '&' and not closed with '|' carries over to the next line
		for (int i = 0; i < lines.length; i++)
		{
			boolean colourOpen = false;
			int colourPos = 0;
			// Finds the last '&' not closed by '|'. colourPos points at its colour digit, so a
			// line "a&1red" makes the next line start with "&1".
			for (int j = 0; j < wrappedLines[i].length(); j++)
			{
				if (wrappedLines[i].charAt(j) == '&')
				{
					colourOpen = true;
					colourPos = j + 1;
				}
				if (colourOpen && wrappedLines[i].charAt(j) == '|')
				{
					colourOpen = false;
				}
			}
			if (colourOpen && i + 1 < lines.length)
			{
				wrappedLines[i + 1] = "&"
						+ wrappedLines[i].charAt(colourPos)
						+ wrappedLines[i + 1];
			}
		}
		if (mode == 1)
		{
			int i = 0;
			while (i + DialogMenu.textHeight / renderer.lineHeight - 1 < lines.length)
			{
				// Waits for next, skip or accept, or any tap, while keeping the animation and the
				// redraws going.
				while (renderer.pollKey() != -6
						&& renderer.pollKey() != -7
						&& renderer.pollKey() != -5
						&& renderer.pollKey() != Canvas.KEY_NUM5
						&& renderer.pollPointer() == 0)
				{
					renderer.animFrame++;
					game.counters[0]++;
					game.dirtyFlags |= 1;
					renderer.nextFrame();
				}
				if (renderer.pollKey() == -7)
				{
					// Returns on skip without clearing input, so runMenu sees the -7 as well.
					return;
				}
				renderer.clearInput();
				renderer.clearInput();
				// Steps by the visible lines minus one, which is 3 in mode 1. With 8 lines, pages
				// start at 0, 3 and 6, and the loop stops once i+3 is at least 8.
				textScrollOffset = i += DialogMenu.textHeight
						/ renderer.lineHeight - 1;
			}
		}
		renderer.clearInput();
		renderer.clearInput();
	}

	/**
	 * Draws the mode 1 or mode 2 name and portrait, then draws wrappedLines from textScrollOffset
	 * one character at a time. '&' plus a digit sets the colour (1 red, 2 cyan, others white), and
	 * '|' resets it to white.
	 */
	private void drawText(final Graphics g, final int x,
			final int y, short[] sprite, final int maxLines,
			final int color)
	{
		int pos = y;
		switch (mode)
		{
			case 1:
				if (sprite != null)
				{
					if (alignment == 1)
					{
						// The portrait's y matches the top of the mode 1 box.
						renderer.drawSprite(g, sprite,
								0, GameUtils.screenHeight - textHeight - 5,
								game.counters[0] / 2, -1, null);
					}
					else
					{
						renderer.drawSprite(g, sprite,
								GameUtils.screenWidth,
								GameUtils.screenHeight - textHeight - 5,
								game.counters[0] / 2, -1, null);
					}
				}
				if (!speakerName.equals(""))
				{
					if (alignment == 1)
					{
						renderer.drawSprite(g, renderer.chromeSheet,
								GameUtils.screenWidth, y - 4, 2, -1, null);
						g.setColor(0xffffff);
						GameUtils.drawText(speakerName,
								GameUtils.screenWidth - 60,
								y - 24, g,
								0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
						// Skips the mirrored branch below.
						break;
					}
					renderer.drawSprite(g, renderer.chromeSheet, 0,
							y - 4, 3, -1, null);
					g.setColor(0xffffff);
					GameUtils.drawText(speakerName,
							60,
							y - 24, g,
							0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 2:
				if (sprite != null && !speakerName.equals(""))
				{
					renderer.drawSprite(g, sprite,
							GameUtils.screenWidth / 2
									- GameUtils.font.stringWidth(speakerName) / 2
									- 10,
							y + 3, 9, -1, null);
					g.setColor(0xffffff);
					g.drawString(speakerName,
							GameUtils.screenWidth / 2
									- GameUtils.font.stringWidth(speakerName) / 2,
							y, 0);
					// The text starts one line lower, under the name.
					pos = y + renderer.lineHeight;
				}
				break;
			default:
				break;
		}
		g.setClip(x, y, GameUtils.screenWidth, panelHeight);
		int lines = wrappedLines.length;
		if (lines > maxLines)
		{
			lines = maxLines;
		}
		int start = textScrollOffset;
		if (start < 0)
		{
			start = 0;
		}
		byte colour = 0;
		for (int i = 0; i < lines; i++)
		{
			final int j = (i + start) % wrappedLines.length;
			// Stops at the end of the array rather than wrapping round, even though j is taken
			// modulo.
			if (i + start >= wrappedLines.length
					|| wrappedLines[j] == null)
				break;
			int xPos = 0;
			for (int k = 0; k < wrappedLines[j]
					.length(); k++)
			{
				if (wrappedLines[j].charAt(k) == '&')
				{
					colour = (byte) Integer
							.parseInt(wrappedLines[j]
									.substring(
											k + 1, k + 2));
				}
				else if (wrappedLines[j].charAt(k) == '|')
				{
					colour = 0;
				}
				else if (k <= 0 || wrappedLines[j]
						.charAt(k - 1) != '&')
				{
					// A colour carried from the previous line is written back into wrappedLines as
					// a leading marker. The loop then parses that marker and draws the line's
					// original first character two positions later. The line now starts with '&',
					// so the marker is added only once.
					if (k == 0 && j != wrappedLines.length - 1
							&& colour != 0)
					{
						wrappedLines[j] = "&"
								+ colour
								+ wrappedLines[j];
					}
					else
					{
						switch (colour)
						{
							case 1:
								g.setColor(0xff0000);
								break;
							case 2:
								g.setColor(0x70f3ff);
								break;
							default:
								g.setColor(0xffffff);
								break;
						}
						// Centres the line using the width of the whole line, markers included.
						if (mode == 2)
						{
							g.drawString(
									String
											.valueOf(wrappedLines[j]
													.charAt(k)),
									x + 1 + xPos
											+ panelWidth / 2
											- GameUtils
													.measureText(
															wrappedLines[j])
													/ 2,
									pos, 0);
						}
						else
						{
							g.drawString(String
									.valueOf(wrappedLines[j]
											.charAt(k)),
									x + 1 + xPos,
									pos + 2, 0);
						}
						xPos += GameUtils.font.stringWidth(""
								+ wrappedLines[j]
										.charAt(k));
					}
				}
			}
			pos += renderer.lineHeight;
		}
		g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
	}

	/**
	 * Draws an optional icon, then up to h/lineHeight lines from offset, shifted right by the
	 * icon's width. Scroll arrows appear when scrollPos shows there is text above or below.
	 */
	final void drawList(final Graphics g, int x, int y, final int w,
			final int h, final String[] lines,
			final int offset, final short[] sprites,
			final int color, int dummyColor,
			final boolean showScrollButtons)
	{
		int iconW = 0;
		if (sprites != null)
		{
			short[] reg = new short[]{0, 0, 0, 0};
			// reg receives the sprite's bounds. reg[0] and reg[1] offset the drawing, and
			// reg[2]-reg[0] gives its width.
			renderer.measureSprite(
					0, 0, sprites[0], reg, -1);
			renderer.drawSprite(g, sprites, x - reg[0],
					y - reg[1], renderer.animFrame, -1, null);
			iconW += reg[2] - reg[0];
		}
		g.setClip(x, y, w, h);
		x++;
		y++;
		int n = 0;
		// For example, with h 96 and lineHeight 16, 6 lines are drawn.
		final int numLines = h / renderer.lineHeight;
		while (n < numLines && n + offset < lines.length)
		{
			GameUtils.drawText(lines[n + offset], x + iconW,
					y, g, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
			y += renderer.lineHeight;
			n++;
		}
		g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		if (renderer.scrollPos > 0 && showScrollButtons)
		{
			renderer.drawSprite(g, renderer.chromeSheet,
					GameUtils.screenWidth / 2 - 5,
					GameUtils.screenHeight - 19, 4, 2, null);
		}
		if (renderer.scrollPos + 1 < renderer.scrollMax
				&& showScrollButtons)
		{
			renderer.drawSprite(g, renderer.chromeSheet,
					GameUtils.screenWidth / 2 + 5 - 1,
					GameUtils.screenHeight - 19, 4, 3, null);
		}
	}

	/**
	 * x centres the panel, and yy is its bottom edge, used for the bounce arrow and to bound the
	 * option rows.
	 */
	final void paint(final Graphics g)
	{
		int x = (GameUtils.screenWidth - panelWidth) / 2;
		int y = panelY;
		int yy = y + panelHeight;
		int xx = GameUtils.screenWidth - 2;
		switch (mode)
		{
			case 0:
				renderer.drawPanel(g, 0, y - 13,
						GameUtils.screenWidth,
						textHeight + 26,
						0x130d0d, 12, 12, 1, 5, 0, false);
				drawList(g, x,
						y - 5,
						panelWidth, panelHeight, lines,
						renderer.scrollPos, icon, 0xffffff,
						0, true);
				y += lines.length * renderer.lineHeight
						- 5;
				break;
			case 1:
			case 2:
			{
				final int half = (GameUtils.screenWidth - 10) / 2;
				// The panel grows out from its centre. At animFrame 100 it spans the full width at
				// x 0 and is textHeight+5 tall.
				renderer.drawPanel(g, 0 + (half - half
						* animFrame / 100), y + (textHeight / 2
								- textHeight / 2 * animFrame / 100),
						GameUtils.screenWidth * animFrame / 100, (textHeight
								+ 5) * animFrame / 100,
						0x130d0d, 12, 12, 1, 5, 0, false);
				if (animFrame >= 100 && wrappedLines != null)
				{
					if (mode == 2)
					{
						final int lineCount = lines.length;
						drawText(g, x,
								y + 5, icon, lineCount, 0xffffff);
					}
					else
					{
						// Three lines per page, matching the step wrapLines takes.
						drawText(g, x,
								y + 4, icon, 3, 0xffffff);
					}
				}
				xx -= 5;
				yy += 2;
				break;
			}
			case 3:
				GameUtils.font.stringWidth(lines[0]);
				GameUtils.font.stringWidth(lines[0]);
				g.setColor(0xffffff);
				g.drawString(lines[0],
						GameUtils.screenWidth / 2
								- GameUtils.font.stringWidth(lines[0]) / 2,
						GameUtils.screenHeight - GameUtils.screenHeight / 4, 0);
				break;
			case 4:
			{
				g.setColor(0);
				g.fillRect(0, 0, GameUtils.screenWidth,
						GameUtils.screenHeight);
				g.setClip(0, 0, GameUtils.screenWidth,
						GameUtils.screenHeight - 25);
				// The text starts at the bottom edge and moves up by tickCounter. The clip keeps
				// the bottom 25 px free for the skip label, and at most 30 lines are drawn.
				int textY = GameUtils.screenHeight;
				int i = 0;
				while (i < 30 && i < lines.length)
				{
					GameUtils.drawText(lines[i],
							12,
							textY - tickCounter, g, 0xffffff,
							0, Graphics.TOP | Graphics.LEFT);
					textY += renderer.lineHeight;
					i++;
				}
				// This per-frame increment, added to the 8 px jumps, is what runMenu's credits
				// loop compares against.
				tickCounter++;
			}
			break;
			case 5:
			{
				g.setColor(0);
				g.fillRect(0, 0, GameUtils.screenWidth,
						GameUtils.screenHeight);
				// The sprite is centred, and the text is clipped to the lower half minus 25 px.
				renderer.drawSprite(g, renderer.sprites[game.tilesetIds[1][1]][0],
						GameUtils.screenWidth / 2, GameUtils.screenHeight / 2,
						game.counters[0] / 2, -1, null);
				int textY = GameUtils.screenHeight;
				g.setClip(0, GameUtils.screenHeight / 2, GameUtils.screenWidth,
						GameUtils.screenHeight / 2 - 25);
				int i = 0;
				while (i < 30 && i < lines.length)
				{
					GameUtils.drawText(lines[i],
							12,
							textY - tickCounter, g, 0xffffff,
							0, Graphics.TOP | Graphics.LEFT);
					textY += renderer.lineHeight;
					i++;
				}
				tickCounter++;
			}
			break;
			case 6:
			{
				g.setColor(0);
				g.fillRect(0, 0, GameUtils.screenWidth,
						GameUtils.screenHeight);
				if (gradient < 0)
				{
					GameUtils.drawFade(g, 0xffffff,
							gradient);
				}
				else
				{
					GameUtils.drawFade(g, 0, gradient);
				}
				int i = 0;
				while (i < lines.length)
				{
					// Lines are centred 20 px apart around mid-screen. With 3 lines on a 320 px
					// screen they fall at y 130, 150 and 170.
					g.drawString(lines[i],
							GameUtils.screenWidth / 2
									- GameUtils.font.stringWidth(lines[i]) / 2,
							GameUtils.screenHeight / 2 - lines.length
									* 10 + i * 20, 0);
					i++;
				}
				// With yy below any y, the option loop draws nothing.
				yy = -20;
			}
			break;
			case 7:
			{
				g.setColor(0);
				g.fillRect(0, 0, GameUtils.screenWidth,
						GameUtils.screenHeight);
				int n = 0;
				// Uses the first tile whose spriteParams bits 4 to 9 equal 63, or index 0. The
				// frame advances every 200 ms.
				for (int i = 0; i < game.tilesetIds[1].length; i++)
				{
					final short tile = game.tilesetIds[1][i];
					if ((game.canvas.spriteParams[tile] >> 4 & 0x3f) == 63)
					{
						n = i;
						break;
					}
				}
				renderer.drawSprite(g,
						renderer.sprites[game.tilesetIds[1][n]][game.extraU],
						GameUtils.screenWidth / 2, GameUtils.screenHeight / 2,
						(int) (System.currentTimeMillis()
								- game.startTime) / 200,
						-1, null);
			}
			break;
			default:
				break;
		}
		g.setClip(x, y, panelWidth, panelHeight);
		if (options != null)
		{
			final int cx = x + panelWidth / 2;
			int i = 0;
			while (i < options.length && y < yy)
			{
				final int n = GameUtils.font.stringWidth(
						options[i]) / 2;
				g.setColor(0xffffff);
				// The highlighted row gets a white bar with blue text.
				if (i == selectedIndex)
				{
					g.setColor(0xffffff);
					g.fillRect(0, y, GameUtils.screenWidth,
							renderer.lineHeight - 1);
					g.setColor(255);
				}
				g.drawString(options[i], cx - n, y, Graphics.TOP | Graphics.LEFT);
				y += renderer.lineHeight;
				i++;
			}
			y += 5;
		}
		g.setClip(0, 0, GameUtils.screenWidth, GameUtils.screenHeight);
		// A bouncing arrow appears when there are no buttons in modes 0 to 2. It moves 1 to 3 px
		// with counters[0].
		if ((buttonFlags & 7) == 0 && mode < 3)
		{
			final int bounce = game.counters[0] / 2 % 3 + 1;
			if (mode == 1)
			{
				renderer.drawSprite(g, renderer.chromeSheet,
						15,
						yy - 1 - 14 + bounce,
						10, 0, null);
				renderer.drawSprite(g, renderer.chromeSheet,
						15,
						yy - 1 - 14 + bounce,
						10, 1, null);
				// The label drawn here pairs with the -7 touch area set in runMenu.
				InventoryMenu.drawTwoSidedText(g, "", "跳过",
						(GameUtils.screenWidth - panelWidth) / 2,
						GameUtils.screenHeight - 2,
						0xffffff);
			}
			else
			{
				renderer.drawSprite(g, renderer.chromeSheet,
						xx - 12,
						yy - 1 - 10 + bounce,
						10, 0, null);
				renderer.drawSprite(g, renderer.chromeSheet,
						xx - 12,
						yy - 1 - 10 + bounce,
						10, 1, null);
			}
		}
		// Labels the bottom-right area that skips modes 4 to 6.
		if (mode >= 4 && mode <= 6)
		{
			InventoryMenu.drawTwoSidedText(g, "", "跳过", 10,
					GameUtils.screenHeight - 2, 0xffffff);
		}
		// With the cancel bit set, the label depends on whether options are shown. It is drawn one
		// line below the last option row.
		if ((buttonFlags & 2) == 2
				&& mode != 3)
		{
			if (options != null)
			{
				InventoryMenu.drawTwoSidedText(g, "", "取消",
						(GameUtils.screenWidth - panelWidth) / 2,
						y + renderer.lineHeight - 2, 0xffffff);
			}
			else
			{
				InventoryMenu.drawTwoSidedText(g, "", "否",
						(GameUtils.screenWidth - panelWidth) / 2,
						y + renderer.lineHeight - 2, 0xffffff);
			}
		}
		// With the accept bit set, the label likewise depends on whether options are shown.
		if ((buttonFlags & 1) == 1
				&& mode != 3)
		{
			if (options != null)
			{
				InventoryMenu.drawTwoSidedText(g, "确定", "",
						(GameUtils.screenWidth - panelWidth) / 2,
						y + renderer.lineHeight - 2, 0xffffff);
			}
			else
			{
				InventoryMenu.drawTwoSidedText(g, "是", "",
						(GameUtils.screenWidth - panelWidth) / 2,
						y + renderer.lineHeight - 2, 0xffffff);
			}
		}
	}
}
