/*
 * Runs the game canvas on its own thread: each loop pass waits until the MIDlet is started, loads
 * the world once, then dispatches by appState to the menu, new-game or in-game update, or to the
 * save panel when one is open. It then repaints through an off-screen buffer and sleeps out a 50
 * ms frame. Key and touch callbacks only latch the last input into latchedKey and latchedPointer
 * (x in the high 16 bits, y in the low), and the update paths read those latches. A release that
 * arrives before any frame has seen its press is deferred, so short taps are not lost. The world
 * calls back in through setReady, returnToMenu, useSkill and flushScreen.
 */
package app.inventory;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布：主菜单、游戏循环、按键/触摸输入、存档面板与系统命令
 * <p>
 * 画布状态 appState：100 主菜单，101 游戏中，102 挂起，104 载入新游戏。
 * 存档面板 panel 显示时 savePanelState = 103（与 ScriptEvent 一致），关闭后恢复 stateBeforeSavePanel。
 */
public class Utils extends GameUtils implements Runnable {

	static final int		STATE_MENU		= 100;
	static final int		STATE_GAME		= 101;
	static final int		STATE_PAUSED	= 102;
	static final int		STATE_LOADING	= 104;
	/**
	 * run sleeps whatever is left of this, but never less than 10 ms: a frame that took 20 ms
	 * sleeps 30, and one that took 70 ms still sleeps 10.
	 */
	static final int		FRAME_TIME		= 50;	// 每帧毫秒数（技能冷却按 1000/50 计）

	private boolean			running			= true;
	private boolean			initDone;
	private int				resumeState		= STATE_MENU;	// 挂起前的状态
	private boolean			panelSave		= true;		// 存档面板：true 保存，false 读取
	private boolean			panelFromMenu;				// 存档面板由主菜单打开
	private int				menuIndex;
	/**
	 * Item ids (ITEM_*) in display order, rebuilt by buildMenu; menuIndex indexes this array, not
	 * ITEM_NAMES.
	 */
	private int[]			menuItems;
	/**
	 * Created on the first paint at screenWidth x screenHeight; every frame is drawn here and then
	 * copied to the screen with one drawImage.
	 */
	private Image			buffer;
	private Graphics		bufferGraphics;

	// 释放按键/触摸时若按下后还没有一帧开始处理，则延迟到该帧处理后再清除
	private int				frameNo;
	/**
	 * frameNo at the latest key press; a release seen while frameNo is unchanged means no update
	 * has run since the press.
	 */
	private int				keyFrame;
	private boolean			keyReleasePending;
	private int				pointerFrame;
	private boolean			pointerReleasePending;

	// 主菜单项
	private static final int	ITEM_NEW	= 0;
	private static final int	ITEM_LOAD	= 1;
	private static final int	ITEM_SOUND	= 2;
	private static final int	ITEM_MORE	= 3;
	private static final int	ITEM_EXIT	= 4;
	private static final String[]	ITEM_NAMES	= { "开始游戏", "继续游戏", "声音", "更多游戏", "退出游戏" };

	// 商城（系统菜单第 4 项）出售的计费产品：3 升级礼包，4 金钱礼包，7 限量苍炎套装，9 惊喜打折
	private static final int[]	MALL_PRODUCTS	= { 3, 4, 7, 9 };
	private String[]			productNames;	// texts[11] 的产品名（loadConfig 读后会清空 texts[11]）

	/**
	 * Falls back to 240x320 when the canvas reports a non-positive size, and starts the game
	 * thread; the world itself is loaded later in run, not here.
	 */
	public Utils() {
		setFullScreenMode(true);
		setScreen(getWidth() > 0 ? getWidth() : 240, getHeight() > 0 ? getHeight() : 320, font);
		appState = STATE_MENU;
		progress = 100;
		musicTrack = -1;
		musicOn = true;
		buildMenu();
		new Thread(this).start();
	}

	/*
	 * 精灵、数据、世界与全局存档记录在 MIDlet 就绪（started）后于游戏线程中载入：
	 * 构造时 MainMIDlet 仍在类初始化中，GameWorld 的计费对象需要 MainMIDlet.instance。
	 */
	private void initWorld() {
		// Set first, so an exception in the loading below is caught by run and the next frames go
		// on to update instead of retrying the load.
		initDone = true;
		loadSprites();
		loadData();
		// Each newline-separated line of texts[7] counts as one scene, with a floor of 80: 95
		// lines give 95 scenes, 60 lines still give 80.
		int sceneCount = 80;
		if (texts[7] != null && split(texts[7], '\n').length > sceneCount) {
			sceneCount = split(texts[7], '\n').length;
		}
		activeGame = new GameWorld(this, sceneCount);
		// Must run before loadConfig, because openMall later reads product names from this copy.
		productNames = split(texts[11], '\n');
		activeGame.loadConfig();
		// The slot menu is needed here only to load the global record, so saveMenu is reset to
		// null afterwards; openPanel creates a fresh one.
		saveMenu = new SaveSlotMenu(activeGame);
		saveMenu.clearNames();
		saveMenu.loadGlobal();
		saveMenu = null;
		bonusTable[0] = settings[0];	// 惊喜打折已购（全局记录 settings[0]）：商店购买价 /(1+1)
	}

	/**
	 * Exceptions from loading or updating are printed and the frame still repaints and sleeps, so
	 * one failing frame does not end the thread.
	 */
	public void run() {
		while (running && !isQuitting()) {
			long start = System.currentTimeMillis();
			frameNo++;
			try {
				if (!initDone) {
					if (started) {
						initWorld();
					}
				} else {
					update();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after update, so a press and release inside one sleep are still seen by the
			// next update before the latch is cleared.
			afterFrame();
			repaint();
			serviceRepaints();
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait < 10 ? 10 : wait);
			} catch (InterruptedException e) {
			}
		}
	}

	private void afterFrame() {
		// keyFrame < frameNo once a new frame has begun after the press, meaning this pass's
		// update has already had the key.
		if (keyReleasePending && keyFrame < frameNo) {
			keyReleasePending = false;
			latchedKey = 0;
		}
		if (pointerReleasePending && pointerFrame < frameNo) {
			pointerReleasePending = false;
			latchedPointer = 0;
		}
	}

	/**
	 * An open save panel takes all input ahead of the appState dispatch, so neither menu nor game
	 * updates run beneath it.
	 */
	private void update() {
		if (appState == STATE_PAUSED) {
			return;
		}
		if (panel != null) {
			updatePanel();
			return;
		}
		switch (appState) {
		case STATE_MENU:
			updateMenu();
			break;
		case STATE_LOADING:
			// Runs once per selection, because newGame sets appState back to STATE_MENU at once.
			newGame();
			break;
		default:
			updateGame();
			break;
		}
	}

	/* ---------------- 主菜单 ---------------- */

	private void buildMenu() {
		// Five rows, with 更多游戏, only when MainMIDlet.firstInit is set, otherwise four; ITEM_EXIT
		// always takes the last slot, and menuIndex is reset to 0 if it points past a shorter
		// list.
		int n = MainMIDlet.firstInit ? 5 : 4;
		menuItems = new int[n];
		int k = 0;
		menuItems[k++] = ITEM_NEW;
		menuItems[k++] = ITEM_LOAD;
		menuItems[k++] = ITEM_SOUND;
		if (MainMIDlet.firstInit) {
			menuItems[k++] = ITEM_MORE;
		}
		menuItems[k] = ITEM_EXIT;
		if (menuIndex >= n) {
			menuIndex = 0;
		}
	}

	private int menuRowY(int i) {
		// Rows are 32 px apart and the block is centred: with 5 items on a 320 px screen, row 0
		// starts at 160 - 80 = 80 and row 4 at 208.
		return screenHeight / 2 - menuItems.length * 16 + i * 32;
	}

	private void updateMenu() {
		buildMenu();
		// Latches are copied and cleared so each press acts only once in the menu.
		int key = latchedKey;
		int pointer = latchedPointer;
		latchedKey = 0;
		latchedPointer = 0;
		if (pointer != 0) {
			int x = pointer >> 16;
			int y = pointer & 0xffff;
			for (int i = 0; i < menuItems.length; i++) {
				// Hit box is 120 px wide and 28 px tall (x in 60..179 on a 240 px screen). A tap
				// on the already highlighted row selects it as key -5; a tap on another row only
				// moves the highlight.
				if (x >= screenWidth / 2 - 60 && x < screenWidth / 2 + 60 && y >= menuRowY(i) && y < menuRowY(i) + 28) {
					if (i == menuIndex) {
						key = -5;
					}
					menuIndex = i;
				}
			}
		}
		switch (key) {
		case -1:
		case KEY_NUM2:
			// Adding length before the modulo keeps the index non-negative, so moving up from row
			// 0 wraps to the last row.
			menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
			break;
		case -2:
		case KEY_NUM8:
			menuIndex = (menuIndex + 1) % menuItems.length;
			break;
		case -5:
		case -6:
		case KEY_NUM5:
			selectMenu(menuItems[menuIndex]);
			break;
		default:
			break;
		}
	}

	private void selectMenu(int item) {
		switch (item) {
		case ITEM_NEW:
			// Only requests a new game; the next update calls newGame while paint shows the
			// loading screen.
			appState = STATE_LOADING;
			break;
		case ITEM_LOAD:
			openPanel(false, true);
			break;
		case ITEM_SOUND:
			toggleSound();
			break;
		case ITEM_MORE:
			new Thread(new UrlLaunchTask(this)).start();
			break;
		case ITEM_EXIT:
			exitGame();
			break;
		default:
			break;
		}
	}

	private void newGame() {
		appState = STATE_MENU;	// startGame 成功时 setReady(true) 进入游戏
		// Shared inventory-menu statics and the world's panel and event queues are reset so
		// nothing from an earlier session reaches the new one.
		InventoryMenu.selection = -1;
		InventoryMenu.menuMode = 0;
		activeGame.panels.removeAllElements();
		activeGame.pendingEvents.removeAllElements();
		menuState = screenState = 4;
		// 返回主菜单后世界被重用：开场脚本读的剧情标志（startGame 之后才清零）与飞行状态先清零，同第一局
		for (int i = 0; i < activeGame.scriptVars.length; i++) {
			activeGame.scriptVars[i] = 0;
		}
		SkillManager.flyMode = false;
		activeGame.startGame();
	}

	private void exitGame() {
		// With firstInit, the URL-or-exit task runs synchronously on this thread before the global
		// record is saved.
		if (MainMIDlet.firstInit) {
			new UrlLaunchOrExitTask(this).run();
		}
		if (MainMIDlet.instance != null) {
			saveMenu = new SaveSlotMenu(activeGame);
			saveMenu.saveGlobal();
			saveMenu = null;
			setActive(this, true);
			MainMIDlet.quit();
		}
		// Clearing running ends the loop in run after the current frame.
		running = false;
	}

	private void toggleSound() {
		// Turning sound on restarts the current track and mode; the setting is kept by saving the
		// global record whenever a world exists.
		musicOn = !musicOn;
		if (musicOn) {
			playMusic(musicTrack, musicMode);
		}
		if (activeGame != null) {
			new SaveSlotMenu(activeGame).saveGlobal();
		}
	}

	/* ---------------- 存档面板 ---------------- */

	private void openPanel(boolean save, boolean fromMenu) {
		// Saving copies screenState into menuState; after a successful load, closePanel restores
		// screenState from menuState, or 4 when it is 0 or less.
		if (save) {
			menuState = screenState;
		}
		panelSave = save;
		panelFromMenu = fromMenu;
		// panel and saveMenu name the same new object. paused stops updateGame while it is shown,
		// and latches are cleared so the input that opened it is not replayed inside it.
		panel = saveMenu = new SaveSlotMenu(activeGame);
		stateBeforeSavePanel = savePanelState;
		savePanelState = 103;
		paused = true;
		clearLatches();
	}

	/**
	 * The panel reports that it is done by setting redraw, which is cleared before each
	 * handleInput; only then is it closed with getResult.
	 */
	private void updatePanel() {
		redraw = false;
		panel.handleInput(panelSave, latchedKey, latchedPointer);
		latchedKey = 0;
		latchedPointer = 0;
		if (redraw && panel != null) {
			closePanel(panel.getResult());
		}
	}

	private void closePanel(int result) {
		// Read before panelSave is reset to true, the default save mode.
		boolean save = panelSave;
		panel = saveMenu = null;
		panelSave = true;
		paused = false;
		redraw = false;
		// Restores the earlier state only if savePanelState still holds the panel marker 103.
		if (savePanelState == 103) {
			savePanelState = stateBeforeSavePanel;
		}
		// A load with result 1 enters the game and an in-game load with result 2 goes to the menu;
		// otherwise a panel opened from the menu returns to STATE_MENU, and an in-game save simply
		// closes.
		if (!save && result == 1) {
			// 读档成功：回到存档时的游戏状态
			screenState = menuState > 0 ? menuState : 4;
			ready = true;
			appState = STATE_GAME;
		} else if (!save && result == 2 && !panelFromMenu) {
			// 游戏中读档失败：世界已被重置，回主菜单
			returnToMenu();
		} else if (panelFromMenu) {
			appState = STATE_MENU;
		}
		panelFromMenu = false;
		if (activeGame != null) {
			// 127 sets the seven low bits of dirtyFlags; showNotify and flushScreen use the same
			// value to force a full redraw.
			activeGame.dirtyFlags = 127;
		}
		clearLatches();
	}

	/* ---------------- 游戏中 ---------------- */

	private void updateGame() {
		GameWorld world = activeGame;
		// Nothing runs while a panel pauses play or before setReady(true) has marked the new game
		// ready.
		if (world == null || paused || !ready) {
			return;
		}
		if (world.stopped) {
			// 场景载入失败等：世界已停止，回主菜单
			returnToMenu();
			return;
		}
		int key = latchedKey;
		int pointer = latchedPointer;
		// Menu soft keys are intercepted only during free movement: no script playing, no
		// inventory selection, no dialog, and a player present.
		if (!world.isPlaying() && InventoryMenu.selection == -1 && DialogMenu.lines == null
				&& world.player != null) {
			// 自由行动时：软键（或触摸屏幕下方两角）打开菜单
			if (pointer != 0) {
				int x = pointer >> 16;
				int y = pointer & 0xffff;
				// A touch in the bottom 34 px and within 50 px of either side becomes a soft key;
				// on 240x320, (20, 300) gives -6 and (200, 300) gives -7.
				if (y >= screenHeight - 34 && (x < 50 || x >= screenWidth - 50)) {
					key = x < 50 ? -6 : -7;
					pointer = 0;
					latchedPointer = 0;
				}
			}
			if (key == -6 || key == -7) {
				latchedKey = 0;
				screenState = 4;
				InventoryMenu.menuMode = 0;
				world.panels.removeAllElements();
				world.hideHud = true;
				// -6 opens state 6 and -7 opens state 12; the key is used up here, so updateFrame
				// does not run this frame.
				world.accessState(0, key == -6 ? 6 : 12, true);
				return;
			}
		}
		// Latches are not cleared here; they end on release through afterFrame or when other code
		// resets them.
		world.updateFrame(key, pointer);
	}

	/* ---------------- 绘制 ---------------- */

	protected void paint(Graphics g) {
		// Draws the loading screen until loading ends or during STATE_LOADING, otherwise the save
		// panel, the menu or the world, in that order; an open dialog is drawn over any of them.
		if (buffer == null) {
			buffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = buffer.getGraphics();
		}
		Graphics bg = bufferGraphics;
		bg.setClip(0, 0, screenWidth, screenHeight);
		bg.setFont(font);
		try {
			if (!initDone || appState == STATE_LOADING) {
				drawLoading(bg);
			} else if (panel != null) {
				panel.paint(bg);
			} else if (appState == STATE_MENU) {
				drawMenu(bg);
			} else if (activeGame != null && activeGame.player != null) {
				activeGame.render(bg);
			}
			// Clip is reset because the drawing before it may have narrowed it.
			if (DialogMenu.lines != null && activeGame != null) {
				bg.setClip(0, 0, screenWidth, screenHeight);
				DialogMenu.getInstance(activeGame).paint(bg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The buffer is copied even after an exception, showing whatever was drawn before it.
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("载入中...", screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
	}

	private void drawMenu(Graphics g) {
		g.setColor(0x130D0D);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The title comes from the MIDlet-Name attribute, is skipped when the MIDlet or the
		// attribute is missing, and sits 40 px above the first row.
		String title = MainMIDlet.instance == null ? null : MainMIDlet.instance.getAppProperty("MIDlet-Name");
		if (title != null) {
			g.setColor(0xFFE9BD);
			g.drawString(title, screenWidth / 2, menuRowY(0) - 40, Graphics.TOP | Graphics.HCENTER);
		}
		for (int i = 0; i < menuItems.length; i++) {
			int y = menuRowY(i);
			drawPanel(g, screenWidth / 2 - 60, y, 120, 28, 0x130D0D, 12, 12, 1, 5, i == menuIndex ? -1 : 0, false);
			String s = ITEM_NAMES[menuItems[i]];
			if (menuItems[i] == ITEM_SOUND) {
				s = s + (musicOn ? "：开" : "：关");
			}
			g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
			// Centres the text vertically in the 28 px row.
			g.drawString(s, screenWidth / 2, y + (28 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
		InventoryMenu.drawTwoSidedText(g, "确定", null, 5, screenHeight, 0xFFFFFF);
	}

	/* ---------------- 输入 ---------------- */

	private int mapKey(int code) {
		// Digits, star, pound and codes -1..-8 pass through unchanged. Any other code is mapped by
		// its game action to -1 up, -2 down, -3 left, -4 right or -5 fire, or returned as is; if
		// getGameAction throws, action stays 0 and the raw code is returned.
		if ((code >= KEY_NUM0 && code <= KEY_NUM9) || code == KEY_STAR || code == KEY_POUND || (code <= -1 && code >= -8)) {
			return code;
		}
		int action = 0;
		try {
			action = getGameAction(code);
		} catch (Exception e) {
		}
		switch (action) {
		case UP:
			return -1;
		case DOWN:
			return -2;
		case LEFT:
			return -3;
		case RIGHT:
			return -4;
		case FIRE:
			return -5;
		default:
			return code;
		}
	}

	/**
	 * Records the press frame so a quick release can be deferred, and cancels any release still
	 * pending.
	 */
	protected void keyPressed(int code) {
		latchedKey = mapKey(code);
		keyFrame = frameNo;
		keyReleasePending = false;
	}

	/**
	 * Repeats refresh the latch but keep keyFrame from the first press.
	 */
	protected void keyRepeated(int code) {
		latchedKey = mapKey(code);
		keyReleasePending = false;
	}

	protected void keyReleased(int code) {
		// Only a release of the latched key clears it, so letting go of an earlier key while a
		// newer one is held keeps the newer one.
		if (mapKey(code) == latchedKey) {
			if (keyFrame < frameNo) {
				latchedKey = 0;
			} else {
				keyReleasePending = true;
			}
		}
	}

	protected void pointerPressed(int x, int y) {
		// y must fit in 16 bits for the unpacking in updateMenu and updateGame; (100, 300) packs
		// to 100 * 65536 + 300.
		latchedPointer = x << 16 | y;
		pointerHeld = true;
		pointerFrame = frameNo;
		pointerReleasePending = false;
	}

	protected void pointerDragged(int x, int y) {
		// 仅自由行动时跟随拖动（菜单中拖动不重复触发点击）
		if (pointerHeld && appState == STATE_GAME && panel == null && activeGame != null && !activeGame.isPlaying()
				&& InventoryMenu.selection == -1 && DialogMenu.lines == null) {
			latchedPointer = x << 16 | y;
		}
	}

	protected void pointerReleased(int x, int y) {
		pointerHeld = false;
		// Same deferral as keyReleased: a release before any frame has seen the press waits for
		// afterFrame.
		if (pointerFrame < frameNo) {
			latchedPointer = 0;
		} else {
			pointerReleasePending = true;
		}
	}

	private void clearLatches() {
		latchedKey = 0;
		latchedPointer = 0;
		keyReleasePending = false;
		pointerReleasePending = false;
	}

	/**
	 * Returns to the state saved by hideNotify, drops input that arrived around the switch, and
	 * forces a full redraw.
	 */
	public void showNotify() {
		if (appState == STATE_PAUSED) {
			appState = resumeState;
		}
		clearLatches();
		if (activeGame != null) {
			activeGame.dirtyFlags = 127;
		}
		repaint();
	}

	public void hideNotify() {
		// The check keeps a second hideNotify from overwriting resumeState with STATE_PAUSED.
		if (appState != STATE_PAUSED) {
			resumeState = appState;
			appState = STATE_PAUSED;
		}
		clearLatches();
		pointerHeld = false;
	}

	/* ---------------- 世界调用的画布动作 ---------------- */

	/** 新游戏准备完毕 */
	public void setReady(boolean v) {
		// false only clears ready and leaves appState unchanged.
		ready = v;
		if (v) {
			appState = STATE_GAME;
			clearLatches();
		}
	}

	/** 返回主菜单前释放世界的媒体资源 */
	final void releaseMedia(GameWorld world) {
		// Track -1 stops music; animations are dropped before asking for a garbage collection.
		playMusic(-1, 0);
		world.animations = null;
		System.gc();
	}

	/** 返回主菜单 */
	final void returnToMenu() {
		if (activeGame != null) {
			// The world is marked stopped and its queues are emptied but the object is kept; the
			// next newGame reuses it.
			activeGame.stopped = true;
			activeGame.dirtyFlags = 0;
			activeGame.panels.removeAllElements();
			activeGame.pendingEvents.removeAllElements();
		}
		InventoryMenu.selection = -1;
		InventoryMenu.menuMode = 0;
		panel = saveMenu = null;
		paused = false;
		ready = false;
		screenState = 4;
		// Puts the highlight back on 开始游戏.
		menuIndex = 0;
		appState = STATE_MENU;
		clearLatches();
	}

	/**
	 * 系统菜单（SkillPickScreen 的五项）：0 保存游戏，1 读取游戏，2 声音开关，3 商城，4 返回主菜单。
	 * 返回 true 时菜单关闭。
	 */
	final boolean useSkill(int index, int source) {
		// 0 and 1 close the system menu and open the save panel in save or load mode; 2 and 3 keep
		// it open; 4 returns whatever releaseResources returns.
		GameWorld world = activeGame;
		switch (index) {
		case 0:
			openPanel(true, false);
			return true;
		case 1:
			openPanel(false, false);
			return true;
		case 2:
			toggleSound();
			DialogMenu.getInstance(world).showMenu(musicOn ? "声音已开启" : "声音已关闭", null, 2);
			return false;
		case 3:
			openMall(world);
			return false;
		case 4:
			return world.releaseResources();
		default:
			return false;
		}
	}

	/** 商城：选一件产品，经计费替身（显示资费、确认、付费）购买；付费成功才给予效果 */
	private void openMall(GameWorld world) {
		// Names are looked up by product number, so productNames needs at least 10 entries for
		// product 9.
		String[] names = new String[MALL_PRODUCTS.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = productNames[MALL_PRODUCTS[i]];
		}
		int choice = DialogMenu.getInstance(world).choose("商城", names, true);
		// A negative choice means cancel; nothing is granted unless purchaseItem returns true.
		if (choice < 0 || !world.purchaseItem(MALL_PRODUCTS[choice])) {
			return;
		}
		BattleScreen player = world.player;
		switch (MALL_PRODUCTS[choice]) {
		case 3:	// 升级礼包：经验直接加满，走正常升级（advanceTime），共 5 级
			for (int i = 0; i < 5; i++) {
				// Each call adds the XP still missing, re-read after each level-up; at 40 of 140
				// it adds 100.
				player.advanceTime(player.timerProgress[1] - player.timerProgress[0], true);
			}
			break;
		case 4:	// 金钱礼包：与原地复活附赠的一样，10000 金钱
			player.grantReward(10000, 4, 0, true);
			break;
		case 7:	// 限量苍炎套装：equip.txt 中套装号 2 的各件
			// With 62 entries in equipDefs the loop checks ids 0..29, and each id whose field 17
			// reads 2 goes through grantReward(id, 0, 1, true).
			for (int id = 0; id < equipDefs.size() / 2 - 1; id++) {
				if (readField(equipDefs, id, 17, 0, null, false) == 2) {
					player.grantReward(id, 0, 1, true);
				}
			}
			break;
		default:	// 惊喜打折：商店购买价减半，记入全局记录
			// settings[0] keeps the discount in the global record, and bonusTable[0] applies it to
			// this session, as initWorld does on start.
			settings[0] = 1;
			bonusTable[0] = 1;
			break;
		}
		// Only the global record is saved here; the message asks the player to save a slot as
		// well.
		new SaveSlotMenu(world).saveGlobal();
		DialogMenu.getInstance(world).showMenu("购买成功，请及时保存。", null, 2);
	}

	/** 整屏重绘 */
	public void flushScreen() {
		// redraw is also the save panel's done signal, so a flushScreen call made during the
		// panel's handleInput makes updatePanel close the panel.
		redraw = true;
		if (activeGame != null) {
			activeGame.dirtyFlags = 127;
		}
		repaint();
	}
}
