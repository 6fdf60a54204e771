/*
 * A single ambient effect particle whose behaviour is chosen by a kind code given to the
 * constructor, update and paint, so callers must pass the same kind to all three. Kinds 1 to 3 are
 * screen-space dots or streaks: they move down on every second update, are offset sideways by
 * sway, and respawn above the top after passing the bottom. Kind 4 scrolls one pixel left per
 * update across the map area and respawns past its right edge. Kind 5 keeps no motion state and
 * only draws a sprite at the screen's top right. All randomness comes from one shared static
 * generator.
 */
package app.inventory;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Particle {
	private int posX;
	private int posY;
	private int speedY;
	private int sway;
	private boolean falling = true;
	private int frameInterval = 0;
	private int frameCount = 0;
	private GameWorld game;
	private int size;
	private int screenWidth = Utils.screenWidth;
	private int screenHeight = Utils.screenHeight;
	private int baseX = 0;
	private int baseY = 0;
	private static Random random = new Random();

	public Particle(int startX, int startY, GameWorld game, int kind) {
		this.game = game;
		switch (kind) {
			case 1:
			case 2:
			case 3:
				frameInterval = 2;
				this.size = 16;
				// posX spreads over 0..2*screenWidth. posY lands between screenHeight -
				// 1.5*screenHeight and screenHeight, so on a 240-pixel screen it falls between
				// -120 and 240, and some particles start already visible.
				posX = randomUpTo(screenWidth << 1);
				speedY = randomUpTo(this.size / 2) + this.size / 2;
				randomUpTo(this.size); // result discarded; only advances the generator
				sway = randomUpTo(this.size) + this.size + 10;
				this.posY = -randomUpTo(screenHeight + screenHeight / 2) +
						screenHeight;
				falling = false;
				break;
			case 5:
				break;

			case 4:
				posX = randomUpTo(480);
				this.posY = randomUpTo(480);
				break;
		}
	}

	private static int randomUpTo(int max) {
		// Returns 0..max inclusive. The remainder by max+1 lies in -max..max and abs folds
		// negatives up, so max 2 gives 0, 1 or 2.
		return Math.abs(random.nextInt() % (max + 1));
	}

	public final void update(int kind) {
		switch (kind) {
			case 1:
			case 2:
			case 3:
				frameCount++;
				// Moves only on every frameInterval-th call, which is every other update with
				// interval 2.
				if (frameCount != frameInterval) return;
				frameCount = 0;
				this.posY += speedY;
				// Respawns just above the top edge, between -screenHeight/2 and 0, with a fresh
				// speed of 8..16 and a sway of 26..42 for size 16.
				if (this.posY > screenHeight - 3) {
					posX = randomUpTo(screenWidth << 1);
					this.posY = -randomUpTo(screenHeight / 2);
					speedY = randomUpTo(this.size / 2) + this.size / 2;
					randomUpTo(this.size); // result discarded; only advances the generator
					sway = randomUpTo(this.size) + this.size + 10;
					if (randomUpTo(1) == 0)
						falling = false;
					else
						falling = true;
					falling = false;
				}
				// With falling false, as it stands after each respawn, sway drops by 8 per step
				// and the drawn point shifts left.
				if (this.falling) sway++;
				else sway -= 8;
				break;

			case 4:
				posX--;
				// After moving 195 pixels past the left edge, the particle re-enters up to 100
				// pixels beyond viewRect[10]*tileSize[0], at a random height within
				// viewRect[11]*tileSize[1].
				if (posX < -195) {
					posX = game.viewRect[10] * game.tileSize[0] +
							randomUpTo(100);
					this.posY = randomUpTo(game.viewRect[11] *
							game.tileSize[1]);
				}
				break;
		}
	}

	public final void paint(Graphics g, int kind) {
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (kind) {
			case 1:
				g.setColor(16777215);
				// Particles faster than size/2 draw as 2x2 dots; slower ones draw as single
				// pixels.
				if (this.speedY > this.size / 2) {
					g.fillRect(baseX + this.posX + this.sway, baseY +
							this.posY, 2, 2);
					return;
				}
				g.fillRect(baseX + this.posX + this.sway, baseY +
						this.posY, 1, 1);
				return;

			case 2:
				g.setColor(12171701);
				// The streak runs 4 pixels left and 8 pixels down from its head.
				g.drawLine(baseX + this.posX + this.sway, baseY + this.posY,
						baseX + this.posX + this.sway - 4, baseY + this.posY + 8);
				return;

			case 3:
				g.setColor(8096108);
				g.drawLine(baseX + this.posX + this.sway, baseY + this.posY,
						baseX + this.posX + this.sway - 4, baseY + this.posY + 8);
				return;

			case 4:
				int index = 0;
				// Picks the first tileset-1 sprite whose spriteParams bits 4..9 equal 31. If none
				// matches, index stays 0 and the first sprite is drawn.
				for (int idx = 0; idx < this.game.tilesetIds[1].length; idx++) {
					short spriteId = this.game.tilesetIds[1][idx];
					int info;
					if (((info = this.game.canvas.spriteParams[spriteId]) >> 4 &
							0x3f) ==
							31) {
						index = idx;
						break;
					}
				}

				this.game.canvas.drawSprite(g, this.game.canvas.sprites[
								this.game.tilesetIds[1][index]][0],
						this.posX + game.viewRect[6],
						this.posY + game.viewRect[7],
						this.game.counters[0], -1, this.game.viewBounds);
				return;

			case 5:
				index = 0;
				for (int idx = 0; idx < this.game.tilesetIds[1].length; idx++) {
					short spriteId = this.game.tilesetIds[1][idx];
					int info;
					if (((info = this.game.canvas.spriteParams[spriteId]) >> 4 &
							0x3f) ==
							30) {
						index = idx;
						break;
					}
				}

				// Drawn at the screen's right edge and top using the frame from counters[0],
				// whatever posX and posY hold.
				this.game.canvas.drawSprite(g, this.game.canvas.sprites[
								this.game.tilesetIds[1][index]][0],
						Utils.screenWidth, 0,
						this.game.counters[0], -1, this.game.viewBounds);
				return;
		}
	}
}
