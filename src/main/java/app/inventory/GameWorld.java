/*
 * Runs one scene of a tile-based action game. It turns the packed tile grid into units, answers
 * collision and pickup queries and scrolls the camera. It steps a per-frame state machine and
 * draws the world, HUD, minimap and panels. It also keeps quest, achievement and SMS purchase
 * data. startGame resets progress and builds the player and helpers, enterScene loads a map, and
 * then updateFrame and render alternate, sharing dirtyFlags to decide what to redraw. The game
 * state and current scene are packed bytes in counters[1], read through accessState. viewRect is
 * both the camera window and the scratch output of the coordinate helpers, so callers must copy a
 * result before the next call.
 */
package app.inventory;

import billing.shop.ShopConfig;
import billing.sms.api.Billing;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {

	/**
	 * Used by most methods for texts, sprites, spriteParams and the item, equipment, material,
	 * recipe, quest and skill definition tables.
	 */
	protected Utils							canvas;
	protected Vector						sortedObjects;				// 按深度排序的可见对象
	/**
	 * The tile fields from here through tileGrid, except tileSize, are only read in this class, so
	 * they hold whatever canvas.loadScene leaves for the current scene.
	 */
	protected short[]						tileFlags;
	protected short[]						tileOffsets;
	/**
	 * Scene layout bytes. [0] picks the layout kind, and [1] to [4] are the bit shifts that pull
	 * the wall attribute, object, sprite and parameter fields out of a tileGrid cell. [6] to [9]
	 * are the projection coefficients, and [10] and [11] are the tile width and height in pixels.
	 */
	protected byte[]						tileConfig;
	/**
	 * Collision cell size in pixels as {width, height}. enterScene recomputes it from tileConfig
	 * for every scene, so the initial 24 only matters before the first load.
	 */
	protected byte[]						tileSize	= { 24, 24 };
	/**
	 * Masks paired with the tileConfig shifts: [0] wall attribute, [1] object index, [2] sprite
	 * index, [3] parameter.
	 */
	protected int[]							bitMasks;
	/**
	 * Wall attributes, indexed by twice the cell attribute minus one. The low four bits block the
	 * four quarter cells (bit n for corner n of findTarget's corner table). Bits 4 to 9 and 10 to
	 * 15 hold turn offsets stored with a bias of 31.
	 */
	protected short[]						tileAttrs;
	/**
	 * [0] maps object-layer indices and [1] maps sprite-layer indices, both one-based in the grid,
	 * to canvas sprite ids. [1][0] is also the player's sprite.
	 */
	protected short[][]						tilesetIds;
	protected String[][]					mapTexts;
	protected int[][]						scriptCode;
	protected int[][]						tileGrid;
	/**
	 * Twelve shared shorts. [0] and [1] hold the last result of offsetPosition, gridToScreen or
	 * screenToGrid. [2] to [5] are the visible tile range (first column, first row, end column,
	 * end row). [6] and [7] are the camera offset added to world coordinates. [8] and [9] are the
	 * extent clampCamera will not scroll past, and [10] and [11] are the map's column and row
	 * count.
	 */
	protected short[]						viewRect;
	/**
	 * Bit 1 asks render to redraw the world and bit 2 asks updateFrame to rebuild sortedObjects.
	 * render zeroes the byte at the end of a full pass, and the starting value 127 marks
	 * everything.
	 */
	protected byte							dirtyFlags	= 127;			// 需要重绘的部分
	/**
	 * Screen rectangle as left, top, right, bottom, used for visibility tests and for camera
	 * centring; it starts as the full screen.
	 */
	protected short[]						viewBounds;
	protected short[]						cameraBounds;
	/**
	 * While true, updateFrame does nothing and returns true. startGame clears it and a failed
	 * scene load sets it again.
	 */
	public boolean							stopped		= true;
	/**
	 * One byte array per scene, created on the first visit with every entry set to 1 and kept
	 * across later visits until startGame.
	 */
	protected byte[][]						sceneStates;
	/**
	 * Per quest: [0] status (1 active, 2 complete, 0 otherwise), [1] quest type, [2] target id,
	 * [3] required count, [4] current progress, [5] cleared at start.
	 */
	protected byte[][]						questStates	= new byte[70][6];
	/**
	 * [0] counts frames, plus extra steps in script phases 12 and 13. [1] packs byte slots 0 to 3
	 * for accessState: slot 0 is the game state and slot 2 the current scene. [2] packs the
	 * half-word slots; enterScene zeroes it.
	 */
	protected int[]							counters	= new int[3];
	/**
	 * Stack of ScriptEvent objects. Game state 18 always works on the last one, and phases 1 to 5
	 * push children on top of it.
	 */
	protected Vector						pendingEvents		= new Vector();
	/**
	 * updateFrame adds a panel only when the list is empty, and both updateFrame and render read
	 * index 0, cast by the current menu state or InventoryMenu.selection.
	 */
	Vector									panels		= new Vector();
	/**
	 * Created by startGame and set to null by releaseResources; the methods here dereference it
	 * without checks.
	 */
	public BattleScreen						player;
	protected TileLayer						tileLayer;
	protected ScriptEvent					scriptRunner;
	/**
	 * Owns spawnQueue, whose drops are short arrays: [0] id, [1] and [2] world position, [3] kind
	 * and [4] a further value passed to grantReward. It also owns the projectile pool.
	 */
	protected SkillManager					spawner;
	protected PathFinder					pathFinder;
	/**
	 * Units that findTarget, the minimap and the entry pass check apart from objects; a unit can
	 * be in both lists.
	 */
	protected Vector						triggers;
	protected Vector						objects;
	private Random							random		= new Random();
	/**
	 * When set, render draws nothing, and the next updateFrame clears it along with any pending
	 * keys.
	 */
	public boolean							pendingReload	= false;

	// 四个移动方向
	static short[][]						DIRECTIONS	= { { 0, 1 },
			{ 1, 0 },
			{ 0, -1 },
			{ -1, 0 } };

	/**
	 * Camera point that dialog panning and script phase 7 start from; panTargetX and panTargetY
	 * are the phase 7 destination.
	 */
	public short							cameraCenterX;
	public short							cameraCenterY;
	public short							panTargetX;
	public short							panTargetY;
	public Unit								avatar;
	public boolean							autoMove;
	public boolean							scriptAborted;
	public int								scriptValue;
	/**
	 * Frames to wait in script phase 9; timerA counts up to it.
	 */
	public int								waitDuration;
	public int								timerA;
	public boolean							alertOn;
	public int								currentQuest;
	/**
	 * Index into mapTexts for the current script's dialog. dialogKind picks how the dialog is
	 * shown, and dialogLine picks which newline-separated line comes next.
	 */
	public int								textIndex;
	public int								dialogKind;
	public int								dialogLine;
	public int								extraT;
	public int								extraU;
	/**
	 * Lines of canvas.texts[8], split once in the constructor. Entry 39 is compared with the last
	 * queued scene name in enterScene.
	 */
	public String[]							messages;

	/**
	 * Current scene as a signed byte. Comparisons mask it with 0xFF so that ids up to 255 compare
	 * correctly.
	 */
	protected byte							sceneId		= -1;
	protected byte							shopMode, shopId;
	protected long							startTime;
	protected boolean						waiting;
	protected boolean						cameraDetached;
	protected byte[]						statusDurations	= { 40, 15, 20 };

	protected byte							hintId;
	/**
	 * -1 while no quest offer is open. Script phase 12 keeps feeding the task panel until this
	 * returns to -1.
	 */
	protected byte							offeredQuest	= -1;
	/**
	 * Any value other than -1 makes script phase 13 skip the quest refresh.
	 */
	protected byte							pendingItem		= -1;
	/**
	 * When set, dialog lines of kinds 1, 3, 4 and 5 advance without showing a box; the flag is
	 * cleared when a dialog ends.
	 */
	protected boolean						dialogSkip		= false;
	protected boolean						dialogShown		= false;
	protected boolean						hideHud			= false;
	/**
	 * When false, units whose state[10] is 11 or 12 pass through walls and most units in
	 * findTarget; when true, those checks apply to them as usual.
	 */
	protected boolean						canPassWall		= false;
	protected boolean						awaitingActorAction;
	/**
	 * One flag per scene id below 80, set when the scene is entered.
	 */
	protected byte[]						visitedScenes;
	/**
	 * Four flags that achievement 41 checks together; it unlocks only when all of them are
	 * nonzero.
	 */
	protected byte[]						specialItemsObtained;

	// 成就系统
	protected boolean						achievementPending;
	protected int							pendingCount;
	protected int							lastAchievement;
	protected short							achievementPoints;
	/**
	 * One done flag per achievement index; unlockAchievement sets it so that each reward is added
	 * once.
	 */
	protected byte[]						achievementDone;
	/**
	 * Titles, descriptions and reward points are parallel arrays of 44 entries each, indexed by
	 * achievement number.
	 */
	protected String[]						achievementTitles		= { "小试身手", "怪物猎人", "魔鬼终结者", "一掷千金", "财大气粗", "畅通无阻", "积少成多", "有钱人", "富可敌国",
			"资金充足", "生存保障", "生命无忧", "初具实力", "源源不断", "初窥门径", "小有成就", "装备大师", "毕业生", "年轻勇者", "神之传说", "清理路障",
			"看你不爽", "勇往直前", "人类守护", "连击学徒", "行啊兄弟", "连击大师", "连击宗师", "铜皮铁骨", "机关高手", "风月高手", "初学者", "博学者",
			"武学大师", "武学宗师", "谁能挡我", "宝藏猎人", "小赌怡情", "多投多得", "肌肉男", "身手矫健", "打不死的", "上位魔法师", "战胜自己" };
	protected String[]						achievementDescriptions	= { "杀死50个怪", "杀死300个怪物", "杀死500个怪物", "累积消费1千金币", "累积消费1万金币",
			"成功购买飞行计费点", "收集1万金币", "收集5万金币", "收集30万金币", "购买金钱计费点成功", "使用50个血瓶", "使用200个血瓶", "使用50个蓝瓶",
			"使用200个蓝瓶", "成功使用过一次装备强化", "成功将装备强化到5级", "成功将装备强化到满级", "等级达到10级", "等级达到30级",
			"等级达到60级", "杀死森林死神", "杀死恐惧魔王3次", "杀死地狱的守护者", "杀死最终BOSS", "连击次数50", "连击次数100", "连击次数300",
			"连击次数500", "身上所有装备强化到+6", "完成往奥卡纳斯的道路任务", "完成为莉亚采花的任务", "学会5个不同的技能", "学会10个不同的技能",
			"学会15个不同的技能", "学会一个最终技能", "获得“审判之剑”", "开启精装宝箱", "在商店购买10个残破的木箱子", "打开一个中古的暗金箱子", "力量值达到200",
			"敏捷值达到200", "体力值达到200", "精神值达到200", "打败地狱副本中的“心魔”" };
	/**
	 * Points added to achievementPoints on unlock; for example, index 1 adds 30.
	 */
	private short[]							achievementRewards	= { 10, 30, 50, 10, 20, 25, 5, 10, 20, 10, 10, 20, 10, 20, 100,
			10, 20, 30, 15, 30, 15, 30, 50, 100, 20, 30, 50, 100, 35, 10, 20, 5, 10, 15, 30, 100, 10, 5, 10, 50, 50,
			50, 50, 100 };

	// 游戏进度
	protected short							killCount;
	/**
	 * Counters compared with the thresholds in unlockAchievement. As shorts they hold at most
	 * 32767.
	 */
	protected short							goldSpent;
	protected short							boxesBought;
	protected short							coins;
	protected short							redPotionUses;
	protected short							bluePotionUses;

	protected byte							shakeTimer;
	protected byte							shakeAmount;
	protected byte							activeSkill;
	/**
	 * Frames left of a screen effect. When updateFrame counts it down to zero, it also zeroes
	 * shakeTimer and shakeAmount.
	 */
	protected short							effectTimer;
	protected byte							skillStage;
	protected short[]						levels			= { -1, -1 };
	protected byte[]						slotSceneIds		= { -1, -1 };
	protected Particle[]					animations;
	protected byte							particleKind;
	/**
	 * The threshold is the maximum times the percent over 100, so 50 with a maximum of 200
	 * triggers below 100.
	 */
	protected byte[]						autoPotionPercents		= { 50, 50 };	// 自动喝药的血量/法力百分比
	/**
	 * One flag per potion colour, so the out-of-potions message shows once and reappears only
	 * after a potion of that colour has been used again.
	 */
	protected byte[]						warnShown		= { 0, 0 };
	protected byte[]						scriptVars	= new byte[31];
	protected boolean						scriptCondition		= false;
	/**
	 * Counted down once per play frame in state 4, stopping at zero.
	 */
	protected int							scriptTimer	= 0;
	protected boolean						scriptTimerShown		= false;
	/**
	 * Pairs laid out like messageQueue; each dirty frame bumps element [0] of every pair's int
	 * array.
	 */
	protected Vector						arenaLog	= new Vector();
	/**
	 * Alternating entries: a String, then an int[] {y, colour value}. updateFrame scrolls and
	 * fades the pairs and removes both halves once they rise past the limit.
	 */
	private Vector							messageQueue	= new Vector();
	protected boolean						noHud			= false;
	protected boolean						messagesHidden		= false;
	/**
	 * Frames left to press the next key in state 19, refilled to 60 on each correct key; stage is
	 * the index into KEY_SEQUENCE.
	 */
	private short							countdown;
	private byte							stage;
	private static final byte[]				KEY_SEQUENCE	= { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6 };	// 按键挑战（状态 19）依次要按的键 2 8 4 6

	// 游戏内购买系统
	public static int[]						allowedSceneIds	= { -1 };
	/**
	 * Scenes where fly mode is switched off on entry; {-1} means none.
	 */
	public int[]							excludedSceneIds;
	/**
	 * Scene, index and value written through accessSceneState at start when canvas.flags[6] is 1.
	 * loadConfig fills it from the first billing line.
	 */
	protected static String[]				levelArgs		= { "0", "0", "0" };
	/**
	 * priceLimit, sendLimit and payMode come from the last three product lines in loadConfig.
	 */
	protected static int					priceLimit		= 30000;
	protected static byte					sendLimit		= 125;
	protected static byte					payMode			= 4;
	/**
	 * Three strings per product: the name, then two counts. purchaseItem parses the third as
	 * smsCount.
	 */
	private static String[]					productTable	= { "正版激活", "4", "2", "原地复活", "2", "1",
			"飞行", "2", "1", "升级礼包", "2", "1", "金钱礼包", "2", "1",
			"地图武器", "2", "1", "地图宝箱", "2", "1",
			"限量苍炎套装", "2", "1", "合成装备", "2", "1",
			"惊喜打折", "2", "1" };
	/**
	 * In billing mode 0, the first ten entries are message bodies and the last is the destination.
	 * In mode 1, loadConfig replaces this with 20 entries: bodies first, then destinations from
	 * index 10.
	 */
	private static String[]					smsText			= { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "10086" };
	/**
	 * Set by purchaseItem and read by buildFeeText for product 0's sent and remaining counts.
	 */
	public static int						smsCount;
	private static String					operatorId		= "000";
	private static String					serviceId		= "000";
	private static String					partnerId		= "000";
	/**
	 * Ten item codes and prices from the billing lines; index i serves product i.
	 */
	private static String[]					itemCodes		= { "00", "00", "00", "00", "00", "00", "00", "00", "00", "00" };
	private static int[]					itemPrices		= { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static Billing					billing			= new Billing(MainMIDlet.instance);
	/**
	 * Read once from Billing when the class loads. Modes 0 and 1 decide how messages are built and
	 * addressed; other modes send empty text.
	 */
	private static int						billingMode		= Billing.getMode();

	// 小地图
	public Image							minimap;
	/**
	 * Double-size copy of minimap, shown when minimapMode is neither 0 nor 1.
	 */
	public Image							minimapLarge;
	private Graphics						minimapGraphics;
	private Graphics						minimapLargeGraphics;
	/**
	 * 0 hides the minimap, 1 shows minimap, and any other value shows minimapLarge.
	 */
	public int								minimapMode;
	private int								mapOffsetX;
	private int								mapOffsetY;
	private int								mapPixelW;
	private int								mapPixelH;
	private int								mapHalfW;
	private int								mapHalfH;
	/**
	 * Small-image pixels per two tiles, chosen from the grid size in buildMinimap; the large image
	 * uses twice as many.
	 */
	int										mapScale;
	/**
	 * Marker multiplier: 1 for the small minimap and 2 for the large one, set by
	 * updateMinimapZoom.
	 */
	int										mapZoom;

	/**
	 * Only sizes and seeds state; nothing scene-specific happens until startGame and enterScene
	 * run. sceneCount fixes how many scenes can keep state arrays.
	 */
	public GameWorld(Utils canvas, int sceneCount) {
		byte[][] sceneLinks = { { 62, 61, 1 }, { 62, 59, 0 }, { 59, 60, 1 }, { 61, 60, 0 }, { 44, 43, 1 }, { 43, 42, 0 },
				{ 42, 41, 1 }, { 40, 41, 0 }, { 46, 45, 0 }, { 45, 35, 0 }, { 35, 33, 1 }, { 37, 36, 0 }, { 36, 33, 0 },
				{ 33, 31, 0 }, { 32, 31, 1 }, { 33, 34, 1 }, { 38, 34, 0 }, { 31, 30, 1 }, { 30, 29, 0 }, { 29, 28, 0 },
				{ 40, 39, 1 }, { 40, 41, 0 }, { 31, 39, 0 }, { 57, 56, 1 }, { 56, 55, 1 }, { 54, 55, 0 }, { 54, 28, 1 },
				{ 28, 27, 1 }, { 25, 24, 0 }, { 24, 26, 0 }, { 26, 27, 0 }, { 24, 21, 1 }, { 27, 47, 1 }, { 63, 64, 1 },
				{ 64, 65, 0 }, { 65, 66, 1 }, { 66, 67, 1 }, { 68, 67, 0 }, { 70, 68, 1 }, { 71, 70, 0 }, { 69, 68, 0 },
				{ 21, 20, 1 }, { 20, 19, 1 }, { 21, 22, 0 }, { 22, 23, 1 }, { 23, 47, 0 }, { 15, 17, 0 }, { 15, 14, 1 },
				{ 19, 14, 0 }, { 14, 16, 1 }, { 14, 13, 0 }, { 16, 18, 0 }, { 13, 12, 0 }, { 47, 48, 0 }, { 52, 48, 1 },
				{ 48, 49, 0 }, { 50, 49, 1 }, { 51, 50, 1 }, { 50, 8, 0 }, { 8, 9, 0 }, { 9, 10, 1 }, { 10, 11, 1 },
				{ 11, 12, 1 }, { 53, 1, 0 }, { 1, 2, 1 }, { 2, 3, 1 }, { 4, 3, 0 }, { 5, 4, 1 }, { 6, 5, 0 }, { 3, 7, 1 },
				{ 7, 0, 1 }, { 51, 52, 3 } };
		byte[][] sceneNeighbors = { { 0, 9, 28, 7 }, { 1, 2, 53, 1 }, { 2, 3, 5, 1 }, { 3, 7, 4, 2 }, { 3, 8, 56, 5 },
				{ 2, 4, 6, 53 }, { 5, 51, 57, 6 }, { 7, 0, 55, 3 }, { 9, 8, 50, 4 }, { 9, 10, 8, 0 }, { 10, 11, 49, 9 },
				{ 11, 12, 17, 10 }, { 12, 74, 13, 11 }, { 12, 18, 14, 17 }, { 13, 16, 19, 15 }, { 17, 14, 67, 23 },
				{ 18, 16, 16, 14 }, { 11, 13, 15, 47 }, { 73, 18, 16, 13 }, { 14, 19, 19, 20 }, { 23, 19, 66, 21 },
				{ 22, 20, 65, 24 }, { 52, 23, 21, 26 }, { 47, 15, 20, 22 }, { 26, 21, 25, 30 }, { 24, 65, 63, 34 },
				{ 27, 22, 24, 29 }, { 51, 47, 26, 28 }, { 0, 27, 29, 54 }, { 28, 26, 30, 39 }, { 29, 24, 34, 31 },
				{ 39, 30, 33, 32 }, { 40, 31, 35, 60 }, { 31, 34, 36, 35 }, { 30, 25, 38, 33 }, { 32, 33, 45, 61 },
				{ 33, 38, 37, 45 }, { 36, 71, 37, 46 }, { 34, 63, 38, 36 }, { 54, 29, 31, 40 }, { 41, 39, 32, 43 },
				{ 56, 54, 40, 42 }, { 57, 41, 43, 58 }, { 42, 40, 60, 44 }, { 58, 43, 59, 44 }, { 35, 36, 46, 45 },
				{ 45, 37, 46, 46 }, { 48, 17, 23, 27 }, { 49, 73, 47, 52 }, { 10, 72, 48, 50 }, { 8, 49, 52, 51 },
				{ 51, 50, 27, 6 }, { 50, 48, 22, 55 }, { 1, 5, 58, 53 }, { 55, 28, 39, 41 }, { 7, 52, 54, 56 },
				{ 4, 55, 41, 57 }, { 6, 56, 42, 57 }, { 53, 42, 44, 58 }, { 44, 60, 62, 59 }, { 43, 32, 61, 59 },
				{ 60, 35, 61, 62 }, { 59, 61, 62, 62 }, { 25, 64, 63, 38 }, { 65, 70, 64, 63 }, { 21, 66, 64, 25 },
				{ 20, 67, 70, 65 }, { 15, 67, 68, 66 }, { 67, 68, 69, 70 }, { 68, 69, 69, 71 }, { 66, 68, 71, 64 },
				{ 70, 69, 71, 37 }, { 74, 72, 73, 49 }, { 72, 73, 18, 48 }, { 74, 74, 72, 12 } };
		byte[][] scenePositions = { { 5, 10, 2 }, { 1, 10, 5 }, { 2, 10, 3 }, { 3, 10, 3 }, { 3, 9, 3 }, { 2, 9, 3 },
				{ 2, 8, 3 }, { 4, 10, 3 }, { 7, 9, 2 }, { 7, 10, 2 }, { 8, 10, 2 }, { 9, 10, 2 }, { 10, 10, 2 },
				{ 10, 6, 5 }, { 10, 5, 5 }, { 9, 5, 5 }, { 11, 5, 5 }, { 9, 6, 5 }, { 11, 6, 5 }, { 10, 4, 5 },
				{ 8, 4, 5 }, { 7, 4, 5 }, { 7, 5, 5 }, { 8, 5, 5 }, { 6, 4, 5 }, { 6, 3, 5 }, { 6, 5, 5 }, { 6, 6, 2 },
				{ 5, 6, 2 }, { 5, 5, 4 }, { 5, 4, 4 }, { 4, 4, 4 }, { 3, 4, 4 }, { 4, 3, 4 }, { 5, 3, 4 }, { 3, 3, 4 },
				{ 4, 2, 4 }, { 4, 1, 4 }, { 5, 2, 4 }, { 4, 5, 7 }, { 3, 5, 7 }, { 3, 6, 7 }, { 2, 6, 7 }, { 2, 5, 7 },
				{ 1, 5, 7 }, { 3, 2, 4 }, { 3, 1, 4 }, { 8, 6, 2 }, { 8, 7, 2 }, { 8, 8, 2 }, { 7, 8, 2 }, { 6, 8, 2 },
				{ 7, 7, 5 }, { 1, 9, 5 }, { 4, 6, 4 }, { 4, 7, 4 }, { 3, 7, 4 }, { 2, 7, 4 }, { 1, 6, 7 }, { 1, 4, 4 },
				{ 2, 4, 2 }, { 2, 3, 5 }, { 1, 3, 7 }, { 6, 2, 6 }, { 7, 2, 6 }, { 7, 3, 6 }, { 8, 3, 6 }, { 9, 3, 6 },
				{ 9, 2, 6 }, { 9, 1, 6 }, { 8, 2, 6 }, { 8, 1, 6 }, { 11, 8, 4 }, { 11, 7, 4 }, { 11, 10, 2 } };
		byte[] sceneOrder = { 0, 4, 4, 6, 6, 7, 8, 9, 12, 12, 14, 15, 19, 23, 25, 25, 28, 28, 29, 31, 39, 36, 25, 39,
				42, 42, 43, 44, 44, 39, 54, 57, 32, 39, 6, 6, 25, 25, 51, 39, 46, 36, 65, 65, 66, 70, 70, 71, 73, 73, 74,
				10, 9, 11, 11, 18, 26, 25, 27, 28, 31, 32, 45 };
		this.excludedSceneIds = new int[] { -1 };
		this.minimapMode = 0;
		this.mapScale = 2;
		this.mapZoom = 1;
		this.canvas = canvas;
		this.viewRect = new short[12];
		this.tilesetIds = new short[2][];
		this.viewBounds = new short[4];
		this.viewBounds[0] = 0;
		this.viewBounds[1] = 0;
		this.viewBounds[2] = (short) Utils.screenWidth;
		this.viewBounds[3] = (short) Utils.screenHeight;
		this.cameraBounds = new short[4];
		this.cameraBounds[0] = 0;
		this.cameraBounds[1] = 0;
		this.cameraBounds[2] = (short) Utils.screenWidth;
		this.cameraBounds[3] = (short) Utils.screenHeight;
		this.sceneStates = new byte[sceneCount][];
		this.triggers = new Vector();
		this.objects = new Vector();
		this.sortedObjects = new Vector();
		// The split lines stay in messages, and the source text slot is set to null so only the
		// split copy is held here.
		this.messages = Utils.split(this.canvas.texts[8], '\n');
		this.canvas.texts[8] = null;
		// Seeded from the clock, so randomInt gives different sequences between runs.
		this.random.setSeed(System.currentTimeMillis());
		this.visitedScenes = new byte[80];
		this.specialItemsObtained = new byte[4];
		this.achievementDone = new byte[60];
	}

	/**
	 * Loads scene data through canvas.loadScene, then rebuilds units from the tile grid unless
	 * keepObjects is set. When loading fails it shows a failure dialog, sets stopped and returns
	 * false. A negative startX keeps the player's position and only swaps its sprite data;
	 * otherwise facing becomes the player's action direction.
	 */
	public final boolean enterScene(int scene, int startX, int startY, int facing, boolean keepObjects) {
		// An auto-playing player is switched back to manual play and reset before anything below
		// reads it.
		if (this.player.autoPlay) {
			this.player.autoPlay = false;
			this.player.reset();
		}

		this.player.state[75] = this.player.state[31];
		this.player.state[22] = this.player.state[32];
		this.player.hitEffectTimer = 0;
		// Queued messages from the previous scene are dropped so that none scroll into the new
		// one.
		this.player.messageQueue.removeAllElements();
		this.messageQueue.removeAllElements();
		this.arenaLog.removeAllElements();
		this.sceneId = (byte) scene;

		// Entering any scene listed in excludedSceneIds turns fly mode off before the player's
		// starting action is chosen below.
		for (int i = 0; i < this.excludedSceneIds.length; ++i) {
			if (this.sceneId == this.excludedSceneIds[i]) {
				SkillManager.flyMode = false;
				break;
			}
		}

		// Particle effects belong to a scene and are cleared before the load.
		this.animations = null;
		this.particleKind = 0;
		if (!this.canvas.loadScene(scene, this, true)) {
			DialogMenu.getInstance(this).showMenu("场景载入失败!", null, 0);
			this.stopped = true;
			return false;
		}

		// Tile size scales tileConfig[10] by layout kind: kind 2 uses 24/44, kind 3 uses 24/42,
		// kind 4 uses 24/33, and kind 5 takes it as is, all giving square tiles. Other kinds take
		// width and height from [10] and [11]. For example, kind 4 with 33 gives 24 and kind 3
		// with 21 gives 12.
		switch (this.tileConfig[0]) {
			case 2:
				this.tileSize[0] = this.tileSize[1] = (byte) (this.tileConfig[10] * 24 / 44);
				break;
			case 3:
				this.tileSize[0] = this.tileSize[1] = (byte) (this.tileConfig[10] * 24 / 42);
				break;
			case 4:
				this.tileSize[0] = this.tileSize[1] = (byte) (this.tileConfig[10] * 24 / 33);
				break;
			case 5:
				this.tileSize[0] = this.tileSize[1] = this.tileConfig[10];
				break;
			default:
				this.tileSize[0] = this.tileConfig[10];
				this.tileSize[1] = this.tileConfig[11];
				break;
		}

		// Records the scene in byte slot 2, which accessSceneState reads when it is passed a
		// negative scene.
		this.accessState(2, scene, true);
		this.counters[2] = 0;
		if (this.tilesetIds[1].length > 0) {
			short spriteId = this.tilesetIds[1][0];
			if (startX >= 0) {
				this.player.setup(startX, startY, this.canvas.sprites[spriteId], this.canvas.spriteParams[spriteId], 0,
						spriteId);
				// Fly mode starts the player with action 12; walking uses action 0.
				if (!SkillManager.flyMode) {
					this.player.setAction(facing, facing, 0, 0, true);
				} else {
					this.player.setAction(facing, facing, 12, 0, true);
				}
			} else {
				this.player.animations = this.canvas.sprites[spriteId];
				this.player.flags = this.canvas.spriteParams[spriteId];
			}
		}

		// With keepObjects set, existing units and per-scene state stay exactly as they were.
		if (!keepObjects) {
			this.triggers.removeAllElements();
			this.objects.removeAllElements();
			// On a first visit the state array gets one entry per script plus one, all set to 1,
			// and the game state becomes 2 so that updateFrame also runs the entry scripts.
			// Revisits use state 1 and keep the old entries.
			if (this.sceneStates[scene] == null) {
				this.sceneStates[scene] = new byte[this.scriptCode.length + 1];

				for (int i = 0; i < this.sceneStates[scene].length; ++i) {
					this.sceneStates[scene][i] = 1;
				}

				this.accessState(0, 2, true);
			} else {
				this.accessState(0, 1, true);
			}

			for (int row = 0; row < this.tileGrid.length; ++row) {
				for (int col = 0; col < this.tileGrid[row].length; ++col) {
					// Each cell packs four fields, pulled out by shift then mask. With
					// tileConfig[2] of 8 and bitMasks[1] of 255, a cell of 0x1200 gives object
					// index 18. Zero in every field means an empty cell and no unit.
					int objectIndex = this.tileGrid[row][col] >> this.tileConfig[2] & this.bitMasks[1];
					int spriteIndex = this.tileGrid[row][col] >> this.tileConfig[3] & this.bitMasks[2];
					int param = this.tileGrid[row][col] >> this.tileConfig[4] & this.bitMasks[3];
					if (spriteIndex > 0 || param > 0 || objectIndex > 0) {
						int spriteParams = 0;
						short[][] frames = null;
						boolean collidable = true;
						if (spriteIndex > 0) {
							// Grid indices are one-based, so index 1 maps to tilesetIds[1][0].
							spriteIndex = this.tilesetIds[1][spriteIndex - 1];
							spriteParams = this.canvas.spriteParams[spriteIndex];
							frames = this.canvas.sprites[spriteIndex];
						}

						// An object index wins over a sprite index in the same cell, because it
						// overwrites spriteParams and frames.
						if (objectIndex > 0) {
							objectIndex = this.tilesetIds[0][objectIndex - 1];
							spriteParams = this.canvas.spriteParams[objectIndex];
							frames = this.canvas.sprites[objectIndex];
						}

						// The type code is bits 4 to 9 of spriteParams. Units without frames, or
						// of type 50 or 40, are created without collision.
						if (frames == null || (spriteParams >> 4 & 63) == 50 || (spriteParams >> 4 & 63) == 40) {
							collidable = false;
						}

						Unit unit;
						(unit = new Unit(this)).allocate(collidable);
						unit.setup(col, row, frames, spriteParams, param, spriteIndex);
						// Object-layer units join only triggers, and only when they are of type 50
						// or 40, with state[7] cleared. Sprite-layer units always join objects,
						// and they also join triggers when of type 50 with a positive state[7].
						if (objectIndex > 0) {
							if ((spriteParams >> 4 & 63) == 50 || (spriteParams >> 4 & 63) == 40) {
								unit.state[7] = 0;
								this.triggers.addElement(unit);
							}
						} else {
							if (unit.state[7] > 0 && (spriteParams >> 4 & 63) == 50) {
								this.triggers.addElement(unit);
							}

							this.objects.addElement(unit);
						}
					}
				}
			}
		}

		// The minimap is built after the trigger list because buildMinimap draws type-40 triggers
		// onto it.
		this.buildMinimap();
		// Scene 136 (compared unsigned) loads the map and minimap but skips the tile layer,
		// messages, projectile pool and path finder setup below.
		if ((this.sceneId & 0xFF) != 136) {
			if (this.tileLayer == null) {
				this.tileLayer = new TileLayer(this);
			}

			this.tileLayer.reset();
			this.panels.removeAllElements();
			InventoryMenu.selection = -1;
			this.player.flashTimer = 0;
			this.player.showInfo = false;
			this.cameraDetached = false;
			this.waiting = false;
			this.hintId = 0;
			this.player.onSceneEnter(scene);
			// Drops from the last scene are discarded and a fresh pool of ten projectiles is made.
			// updateProjectiles skips any projectile whose attributes[3] is -1.
			this.spawner.spawnQueue.removeAllElements();
			this.spawner.projectiles = new Vector(20);

			for (int i = 0; i < 10; ++i) {
				Projectile projectile = new Projectile(this);
				this.spawner.projectiles.addElement(projectile);
			}

			this.noHud = false;
			String sceneName = Utils.pickString(this.canvas.texts[7], this.sceneId);
			// The scene name is queued with a white colour value and a start y of screenHeight -
			// 30 plus one line height per pair already waiting. It is not queued when the last
			// queued text equals messages[39]. The queue was emptied above, so on a 320 pixel
			// screen y is 290.
			if (this.messageQueue.size() <= 1 ||
					!this.messages[39]
					.equals(this.messageQueue.elementAt(this.messageQueue.size() - 2).toString())) {
				int[] entry = new int[] { Utils.screenHeight - 30 + this.messageQueue.size() / 2
					* this.canvas.lineHeight, 16777215 };
				this.messageQueue.addElement(sceneName);
				this.messageQueue.addElement(entry);
			}

			// The bounds check uses the unsigned id, so ids of 80 and above are not recorded.
			if ((this.sceneId & 0xFF) < this.visitedScenes.length) {
				this.visitedScenes[this.sceneId] = (byte) 1;
			}

			// The path finder is rebuilt for each scene, sized by column count
			// (tileGrid[0].length) and row count, with blocked tiles marked from the grid.
			this.pathFinder = new PathFinder(this, (short) 0, (short) 0, (short) 0, (short) 0, DIRECTIONS,
					this.tileGrid[0].length, this.tileGrid.length);
			this.pathFinder.markBlockedTiles(this.tileGrid);
		}

		return true;
	}

	/**
	 * Collision query for a box anchored at (x, y). Box offsets come from the projectile payload,
	 * else the unit's bounds, else zero. Returns the unit hit, the caller's own unit when a map
	 * edge or wall stops it, or null when nothing blocks. Without a projectile, mode bit 1 enables
	 * unit checks; projectiles test units regardless, and bit 2 enables tile checks for both.
	 * Player calls also pick up drops and can queue touch scripts.
	 */
	final Unit findTarget(int x, int y, Unit unit, boolean flag, Projectile projectile, int mode) {
		short left;
		short top;
		short right;
		short bottom;
		if (projectile != null) {
			left = (short) projectile.payload[0];
			top = (short) projectile.payload[1];
			right = (short) projectile.payload[2];
			bottom = (short) projectile.payload[3];
		} else if (unit == null) {
			left = 0;
			top = 0;
			right = 0;
			bottom = 0;
		} else {
			left = (short) unit.bounds[0];
			top = (short) unit.bounds[1];
			right = (short) unit.bounds[2];
			bottom = (short) unit.bounds[3];
		}

		short[] box = new short[] { (short) (x + left), (short) (y + top),
			(short) (x + right), (short) (y + bottom) };
		// Tile holding the anchor point; the wall test uses it to choose which cells to examine.
		int tileX = x / this.tileSize[0];
		int tileY = y / this.tileSize[1];
		if (projectile != null) {
			// Leaving the map counts as blocked: with 30 columns of 24 pixels, a right edge of 720
			// or more returns unit.
			if (box[0] < 0 || box[1] < 0
					|| box[2] >= this.viewRect[10] * this.tileSize[0]
							|| box[3] >= this.viewRect[11] * this.tileSize[1]) {
				return unit;
			}

			// Projectiles whose attributes[12] is not 1 only hit the player. Those with 1 hit the
			// first visible, animated non-player unit in draw order.
			if (projectile.attributes[12] != 1 && this.player.intersects(box)) {
				return this.player;
			}

			if (projectile.attributes[12] == 1) {
				for (int i = 0; i < this.sortedObjects.size(); ++i) {
					Unit other = (Unit) this.sortedObjects.elementAt(i);
					if (other.inView && other != this.player && other.intersects(box) &&
							other.animations != null) {
						return other;
					}
				}
			}
		} else {
			if (box[0] < 0 || box[1] < 0
					|| box[2] >= this.viewRect[10] * this.tileSize[0]
							|| box[3] >= this.viewRect[11] * this.tileSize[1]) {
				return unit;
			}

			// For any mover other than the player, touching the player, a type-49 object or any
			// trigger returns the player object as the obstacle.
			if ((mode & 1) != 0) {
				if (unit != this.player) {
					if (this.player.intersects(box)) {
						return this.player;
					}

					for (int i = 0; i < this.objects.size(); ++i) {
						Unit other = (Unit) this.objects.elementAt(i);
						if ((other.flags >> 4 & 63) == 49 && other.intersects(box)) {
							return this.player;
						}
					}

					for (int i = 0; i < this.triggers.size(); ++i) {
						Unit other = (Unit) this.triggers.elementAt(i);
						if (other.intersects(box)) {
							return this.player;
						}
					}
				}

				// Animated units block the player and are returned. The exception is a player in
				// state 11 or 12 without canPassWall meeting a unit not of type 50: then null is
				// returned at once and later units are not tested.
				if (unit == this.player) {
					for (int i = 0; i < this.objects.size(); ++i) {
						Unit other = (Unit) this.objects.elementAt(i);
						if (other.inView && other != this.player && other.intersects(box)) {
							if (other.animations != null) {
								if ((unit.state[10] != 11 && unit.state[10] != 12) || this.canPassWall ||
										other.getType(true) == 50) {
									return other;
								}

								return null;
							}

							// A unit without animations stops the player in most action states. In
							// states below 2, or 11, 12, 20, 90 and 92, state[42] is cleared and
							// the player passes. A unit with skill 4 instead queues its script as
							// a kind 4 event, switches to state 18 with 4 as the state to return
							// to, and is returned.
							if (unit.state[10] >= 2 && unit.state[10] != 11 && unit.state[10] != 12 &&
									unit.state[10] != 20 && unit.state[10] != 90 &&
									unit.state[10] != 92) {
								return other;
							}

							unit.state[42] = 0;
							if (other.hasSkill(4)) {
								ScriptEvent event = new ScriptEvent(other.state[8], 4,
										this.accessSceneState(-1, other.state[8], 0, false), other);
								this.pendingEvents.addElement(event);
								this.canvas.screenState = 4;
								this.accessState(0, 18, true);
								return other;
							}
						}
					}

					// Triggers follow the same rule, except that only states below 2, 11 and 12
					// pass, and type 50 is read from flags directly.
					for (int i = 0; i < this.triggers.size(); ++i) {
						Unit other = (Unit) this.triggers.elementAt(i);
						if (other.intersects(box)) {
							if (other.animations != null) {
								if ((unit.state[10] != 11 && unit.state[10] != 12) || this.canPassWall ||
										(other.flags >> 4 & 63) == 50) {
									return other;
								}

								return null;
							}

							if (unit.state[10] >= 2 && unit.state[10] != 11 && unit.state[10] != 12) {
								return other;
							}

							unit.state[42] = 0;
							if (other.hasSkill(4)) {
								ScriptEvent event = new ScriptEvent(other.state[8], 4,
										this.accessSceneState(-1, other.state[8], 0, false), other);
								this.pendingEvents.addElement(event);
								this.canvas.screenState = 4;
								this.accessState(0, 18, true);
								return other;
							}
						}
					}

					// Drops whose 14 pixel box touches the player are granted and removed unless
					// the player is in state 11 or 12. removeElementAt(i--) keeps the loop on the
					// element that slid into slot i.
					for (int i = 0; i < this.spawner.spawnQueue.size(); ++i) {
						short[] drop = (short[]) this.spawner.spawnQueue.elementAt(i);
						short[] dropBox = new short[] { (short) (drop[1] - 7),
							(short) (drop[2] - 7),
							(short) (drop[1] + 7),
							(short) (drop[2] + 7) };
						if (this.player.intersects(dropBox) && unit.state[10] != 11 &&
								unit.state[10] != 12 && this.player.grantReward(drop[0], drop[3], drop[4], true)) {
							this.spawner.spawnQueue.removeElementAt(i--);
						}
					}
				}
			}
		}

		// Wall test. Units in state 11 or 12 without canPassWall, and units of type 47, ignore
		// walls.
		if ((mode & 2) != 0) {
			if ((unit.state[10] == 11 || unit.state[10] == 12) && !this.canPassWall) {
				return null;
			}

			if ((unit.flags >> 4 & 63) == 47) {
				return null;
			}

			// Picks the 2x2 block of cells nearest the point. With 24 pixel tiles, x = 30 lies
			// left of its cell centre (offset -6), so columns 0 and 1 are tested from cellX 0. x =
			// 40 (offset 4) tests columns 1 and 2 from cellX 24.
			byte halfW = (byte) (this.tileSize[0] >> 1);
			byte halfH = (byte) (this.tileSize[1] >> 1);
			int offsetX = x - (tileX * this.tileSize[0] + halfW);
			int offsetY = y - (tileY * this.tileSize[1] + halfH);
			int startCol = -1;
			int startRow = -1;
			int cellX = (tileX - 1) * this.tileSize[0];
			int cellY = (tileY - 1) * this.tileSize[1];
			if (offsetX > 0) {
				++startCol;
				cellX += this.tileSize[0];
			}

			if (offsetY > 0) {
				++startRow;
				cellY += this.tileSize[1];
			}

			// 格子四个角的偏移
			byte[][] corners = new byte[][] { { 0, 0 }, { halfW, 0 }, { halfW, halfH }, { 0, halfH } };

			for (int row = 0; row < 2; ++row) {
				for (int col = 0; col < 2; ++col) {
					int gridX;
					int gridY;
					// Cells outside the grid are skipped here; the edge test above already blocked
					// boxes that leave the map.
					if ((gridX = tileX + startCol + col) >= 0 &&
							gridX < this.viewRect[10] &&
							(gridY = tileY + startRow + row) >= 0 &&
							gridY < this.viewRect[11]) {
						short[] cell;
						(cell = new short[] {
							(short) (cellX + col * this.tileSize[0]),
							(short) cellY, 0, 0 })[2] = (short) (cell[0]
									+ this.tileSize[0]);
						cell[3] = (short) (cell[1] + this.tileSize[1]);
						if (Utils.intersects(box, cell)) {
							int attr;
							// The attribute is doubled so that attr - 1 indexes tileAttrs. An
							// attribute of 0 (attr below 2) blocks like a full wall, and low bits
							// equal to 15 also block the whole cell.
							if ((attr = (this.tileGrid[gridY][gridX] >>
									this.tileConfig[1] & this.bitMasks[0]) << 1) < 2) {
								return unit;
							}

							if ((this.tileAttrs[attr - 1] & 15) == 15) {
								return unit;
							}

							// Otherwise each set corner bit blocks a quarter cell inset by 2
							// pixels on every side, so a box can overlap a partial wall's quarter
							// by up to 2 pixels without being stopped.
							if ((this.tileAttrs[attr - 1] & 15) != 0) {
								for (int corner = 0; corner < 4; ++corner) {
									if ((this.tileAttrs[attr - 1] >> corner & 1) != 0) {
										short[] part;
										(part = new short[] {
											(short) (cellX + col * this.tileSize[0] + corners[corner][0] + 2),
											(short) (cellY + corners[corner][1] + 2),
											0, 0 })[2] = (short) (part[0] + halfW - 4);
										part[3] = (short) (part[1] + halfH - 4);
										if (Utils.intersects(box, part)) {
											// A unit with state[13] of 1, outside projectile
											// checks, that touches a turning corner sets the
											// player's slideDirection. Even directions add the
											// bits 4-9 offset and odd ones the bits 10-15 offset,
											// each minus 31, then take the result modulo 4.
											// Direction 0 with offset -1 gives -1, which becomes
											// 3; direction 1 with offset +1 gives 2.
											if (unit.state[13] == 1 && projectile == null) {
												int turnEven = (this.tileAttrs[attr - 1] >> 4 & 63) - 31;
												int turnOdd = (this.tileAttrs[attr - 1] >> 10 & 63) - 31;
												if (turnEven != 0 || turnOdd != 0) {
													if (unit.state[9] % 2 == 0) {
														this.player.slideDirection = (byte) ((unit.state[9] + turnEven) % 4);
													} else {
														this.player.slideDirection = (byte) ((unit.state[9] + turnOdd) % 4);
													}

													if (this.player.slideDirection < 0) {
														this.player.slideDirection = 3;
													}
												}
											}

											return unit;
										}
									}
								}
							}
						}
					}
				}

				// Moves to the next row of the block; the column position is rebuilt from col on
				// each pass.
				cellY += this.tileSize[1];
			}
		}

		return null;
	}

	/**
	 * Moves distance steps along DIRECTIONS[direction] on the grid and turns that into a screen
	 * delta with coefficients [6] to [9] over tileConfig[11]. With [6] = [8] = [11] = 24 and [7] =
	 * [9] = 0, direction 1 and distance 24 moves x by 24. The point goes into viewRect[0] and [1],
	 * and viewRect itself is returned.
	 */
	final short[] offsetPosition(int x, int y, int distance, int direction) {
		int dx = distance * DIRECTIONS[direction][0];
		int dy = distance * DIRECTIONS[direction][1];
		int screenDx = dx * this.tileConfig[6] / this.tileConfig[11]
				+ dy * this.tileConfig[9] / this.tileConfig[11];
		int screenDy = dy * this.tileConfig[8] / this.tileConfig[11]
				+ -dx * this.tileConfig[7] / this.tileConfig[11];
		this.viewRect[0] = (short) (x + screenDx);
		this.viewRect[1] = (short) (y + screenDy);
		return this.viewRect;
	}

	/**
	 * Projects a cell to the pixel centre of its tile, writing into out or, when out is null, into
	 * viewRect. The [7] term uses viewRect[10] - col - 1, so column order is reversed there, and
	 * kind 5 adds a further half tile to x. With [6] = [8] = 24, [7] = [9] = 0 and 24 pixel tiles,
	 * cell (2, 3) maps to (60, 84).
	 */
	final short[] gridToScreen(int col, int row, short[] out) {
		if (out == null) {
			out = this.viewRect;
		}

		out[0] = (short) (this.tileConfig[6] * col
				+ this.tileConfig[9] * row);
		out[1] = (short) (this.tileConfig[8] * row
				+ this.tileConfig[7]
						* (this.viewRect[10] - col - 1));
		if (this.tileConfig[0] == 5) {
			out[0] = (short) (out[0] + (this.tileConfig[10] >> 1));
		}

		out[0] = (short) (out[0] + (this.tileConfig[10] >> 1));
		out[1] = (short) (out[1] + (this.tileConfig[11] >> 1));
		return out;
	}

	/**
	 * Inverts the linear part of gridToScreen and writes the column to viewRect[0] and the row to
	 * viewRect[1], returning viewRect. In tile mode a negative numerator gives -1; in pixel mode
	 * the numerator is scaled by tileSize before division. With the example coefficients above,
	 * (60, 84) gives column 1440/576 = 2 and row 2016/576 = 3.
	 */
	final short[] screenToGrid(int x, int y, short[] out,
			boolean inTiles) {
		short[] result = this.viewRect;
		int rowValue = this.tileConfig[7] * x
				+ this.tileConfig[6] * y
				- this.viewRect[10] * this.tileConfig[7]
				* this.tileConfig[6];
		if (!inTiles) {
			rowValue *= this.tileSize[1];
		}

		if (rowValue < 0 && inTiles) {
			result[1] = (short) -1;
		} else {
			result[1] = (short) (rowValue / (this.tileConfig[7] * this.tileConfig[9]
					+ this.tileConfig[6] * this.tileConfig[8]));
		}

		if (this.tileConfig[0] == 5) {
			x -= this.tileConfig[10] >> 1;
		}

		int colValue = this.tileConfig[8] * x
				- this.tileConfig[9] * y
				+ this.tileConfig[9] * this.tileConfig[7]
				* this.viewRect[10];
		if (!inTiles) {
			colValue *= this.tileSize[0];
		}

		if (colValue < 0 && inTiles) {
			result[0] = (short) -1;
		} else {
			result[0] = (short) (colValue / (this.tileConfig[6] * this.tileConfig[8]
					+ this.tileConfig[9] * this.tileConfig[7]));
		}

		return result;
	}

	/**
	 * Centres the view on (centerX, centerY) by setting the offset in viewRect[6] and [7], clamped
	 * so the view stays inside the map. With a 240 pixel view and a 720 pixel map, centre 100
	 * gives 20 and then 0. Centre 700 gives -580, then 240 - 720 = -480. When the offset changed,
	 * or force is set, it recomputes the visible range, marks the map dirty and returns true.
	 */
	final boolean clampCamera(int centerX, int centerY,
			boolean flag, boolean force) {
		short oldX = this.viewRect[6];
		short oldY = this.viewRect[7];
		this.viewRect[6] = (short) ((this.viewBounds[2] + this.viewBounds[0] >> 1)
				- centerX);
		if (this.viewRect[6] > this.viewBounds[0]) {
			this.viewRect[6] = this.viewBounds[0];
		}

		if (this.viewBounds[2] - this.viewRect[6] > this.viewRect[8]) {
			this.viewRect[6] = (short) (this.viewBounds[2] - this.viewRect[8]);
		}

		this.viewRect[7] = (short) ((this.viewBounds[3] + this.viewBounds[1] >> 1)
				- centerY);
		if (this.viewRect[7] > this.viewBounds[1]) {
			this.viewRect[7] = this.viewBounds[1];
		}

		if (this.viewBounds[3] - this.viewRect[7] > this.viewRect[9]) {
			this.viewRect[7] = (short) (this.viewBounds[3] - this.viewRect[9]);
		}

		if (force || oldX != this.viewRect[6] || oldY != this.viewRect[7]) {
			// Layouts below 2 use a rectangular range: first tile by floor division, end tile by
			// ceiling division, clipped to the map. An offset of -100 with 24 pixel tiles and a
			// 240 pixel view gives columns 4 to 15. Other layouts cover the whole map.
			if (this.tileConfig[0] < 2) {
				this.viewRect[2] = (short) ((this.viewBounds[0] - this.viewRect[6])
						/ this.tileConfig[10]);
				this.viewRect[4] = (short) ((this.viewBounds[2]
						- this.viewRect[6] + this.tileConfig[10] - 1) / this.tileConfig[10]);
				this.viewRect[3] = (short) ((this.viewBounds[1] - this.viewRect[7])
						/ this.tileConfig[11]);
				this.viewRect[5] = (short) ((this.viewBounds[3] - this.viewRect[7]
						+ this.tileConfig[11] - 1) / this.tileConfig[11]);
				if (this.viewRect[2] < 0) {
					this.viewRect[2] = 0;
				}

				if (this.viewRect[3] < 0) {
					this.viewRect[3] = 0;
				}

				if (this.viewRect[5] > this.viewRect[11]) {
					this.viewRect[5] = this.viewRect[11];
				}

				if (this.viewRect[4] > this.viewRect[10]) {
					this.viewRect[4] = this.viewRect[10];
				}
			} else {
				short[] rect = this.viewRect;
				this.viewRect[3] = 0;
				rect[2] = 0;
				this.viewRect[4] = this.viewRect[10];
				this.viewRect[5] = this.viewRect[11];
			}

			this.dirtyFlags = (byte) (this.dirtyFlags | 1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Inserts a visible, animated unit into sortedObjects in ascending depthKey order and returns
	 * true; otherwise adds nothing and returns false. A key equal to an inner entry lands after
	 * it, while a key equal to or below the first goes in front. With keys 3, 5, 9, a new 5 lands
	 * at index 2, a new 4 at index 1 and a new 10 at index 3.
	 */
	public final boolean addSortedObject(Unit unit) {
		if (unit.isVisibleIn(this.viewBounds) && unit.animations != null) {
			if (this.sortedObjects.size() == 0) {
				this.sortedObjects.addElement(unit);
			} else {
				int key = unit.depthKey(this.tileConfig[0]);
				int low = 0;
				int high = this.sortedObjects.size() - 1;
				int mid = (high + low) / 2;
				if (key <= ((Unit) this.sortedObjects.elementAt(low)).depthKey(this
						.tileConfig[0])) {
					this.sortedObjects.insertElementAt(unit, low);
				} else if (key < ((Unit) this.sortedObjects.elementAt(high)).depthKey(this
						.tileConfig[0])) {
					// 二分查找插入位置
					while (high - low > 1) {
						int midKey =
								((Unit) this.sortedObjects.elementAt(mid)).depthKey(this
										.tileConfig[0]);
						if (key == midKey) {
							low = mid;
							break;
						}

						if (key > midKey) {
							low = mid;
						} else {
							high = mid;
						}

						mid = (low + high) / 2;
					}

					this.sortedObjects.insertElementAt(unit, low + 1);
				} else {
					this.sortedObjects.insertElementAt(unit, high + 1);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Updates animated objects in list order and stops at the first whose updateAction returns
	 * true, so the later objects wait a frame.
	 */
	public final void updateObjects(int x, int y) {
		for (int i = 0; i < this.objects.size(); ++i) {
			if (((Unit) this.objects.elementAt(i)).animations != null &&
					((Unit) this.objects.elementAt(i)).updateAction(x, 0)) {
				return;
			}
		}
	}

	/**
	 * Updates every projectile in the pool except those whose attributes[3] is -1.
	 */
	public final void updateProjectiles() {
		for (int i = 0; i < this.spawner.projectiles.size(); ++i) {
			if (((Projectile) this.spawner.projectiles.elementAt(i))
					.attributes[3] != -1) {
				((Projectile) this.spawner.projectiles.elementAt(i)).update();
			}
		}
	}

	// 掉落物向玩家靠近，碰到后拾取
	private void attractDrops() {
		// A drop more than 7 pixels from the player on an axis moves 8 pixels toward the player on
		// that axis each frame. A drop at x 100 with the player at 120 goes to 108, then 116, and
		// stops there with its box spanning 109 to 123. Drops that touch the player are granted
		// and removed.
		for (int i = 0; i < this.spawner.spawnQueue.size(); ++i) {
			short[] drop = (short[]) this.spawner.spawnQueue.elementAt(i);
			short playerX = this.player.stats[0];
			short playerY = this.player.stats[1];
			if (drop[1] + 7 < playerX) {
				drop[1] = (short) (drop[1] + 8);
			} else if (drop[1] - 7 > playerX) {
				drop[1] = (short) (drop[1] - 8);
			}

			if (drop[2] + 7 < playerY) {
				drop[2] = (short) (drop[2] + 8);
			} else if (drop[2] - 7 > playerY) {
				drop[2] = (short) (drop[2] - 8);
			}

			short[] dropBox = new short[] { (short) (drop[1] - 7),
				(short) (drop[2] - 7),
				(short) (drop[1] + 7),
				(short) (drop[2] + 7) };
			if (this.player.intersects(dropBox) && this.player.grantReward(drop[0], drop[3], drop[4], true)) {
				this.spawner.spawnQueue.removeElementAt(i--);
			}
		}

	}

	/**
	 * Advances one frame for the game state in slot 0 and returns true only while stopped. States
	 * 2, 1 and 3 do scene entry and end in state 16, which queues a kind 12 event and moves to 18.
	 * State 18 steps the script stack, 4 is normal play, 6 to 12, 15 and 17 drive a panel, and 19
	 * is the key challenge. Afterwards dirtyFlags bit 2 rebuilds the sort order and messages
	 * scroll. State 5, and a state 4 frame where the player's update returns true, return before
	 * that tail.
	 */
	final boolean updateFrame(int keyCode, int keyState) {
		if (this.stopped) {
			return true;
		}

		++this.counters[0];
		int gameState = this.accessState(0, 0, false);
		// A reload request drops keys pressed in the meantime so that they do not act on the new
		// state.
		if (this.pendingReload) {
			this.pendingReload = false;
			this.canvas.clearKeys();
		}

		if (this.effectTimer > 0) {
			--this.effectTimer;
			if (this.effectTimer <= 0) {
				this.effectTimer = 0;
				this.shakeTimer = 0;
				this.shakeAmount = 0;
			}
		}

		// Cases 2 and 1 have no break. A first visit starts script 0 with both flag values before
		// the common entry work, and both fall into case 3, which hands over to state 16.
		switch (gameState) {
		case 2:
			this.scriptRunner.start(0, true);
			this.scriptRunner.start(0, false);
		case 1:
			this.scriptRunner.start(1, true);

			// Entry pass: every animated object gets tryCast(1). Those with state[7] not -1 and of
			// type 48, 49 or 50 are added to triggers.
			for (int i = 0; i < this.objects.size(); ++i) {
				Unit object = (Unit) this.objects.elementAt(i);
				if (object.animations != null) {
					object.tryCast(1);
					if (object.state[7] != -1 && (object.getType(true) == 48
							|| object.getType(true) == 49 || object.getType(true) == 50)) {
						this.triggers.addElement(object);
					}
				}
			}

			// Marks both the map and the sort order dirty so that render shows the entered scene.
			this.dirtyFlags = (byte) (this.dirtyFlags | 3);
		case 3:
			this.accessState(0, 16, true);
			break;
		case 4:
			// Play-state timers count down once per frame and stop at zero. A hit combo ends when
			// its timer runs out.
			for (int i = 0; i < 6; ++i) {
				if (this.player.skillTimers[i] > 0) {
					--this.player.skillTimers[i];
					if (this.player.skillTimers[i] <= 0) {
						this.player.skillTimers[i] = 0;
					}
				}
			}

			if (this.player.hitEffectTimer > 0) {
				--this.player.hitEffectTimer;
				if (this.player.hitEffectTimer <= 0) {
					this.player.hitEffectTimer = 0;
				}
			}

			if (this.player.hitComboTimer > 0) {
				--this.player.hitComboTimer;
				if (this.player.hitComboTimer <= 0) {
					this.player.hitComboTimer = 0;
					this.player.hitCombo = 0;
				}
			}

			if (this.player.immunity > 0) {
				--this.player.immunity;
				if (this.player.immunity <= 0) {
					this.player.immunity = 0;
				}
			}

			if (this.scriptTimer > 0) {
				--this.scriptTimer;
				if (this.scriptTimer <= 0) {
					this.scriptTimer = 0;
				}
			}

			this.attractDrops();
			// 血量低于阈值时自动使用红药
			if (this.player.health[0] < this.player.health[1] * this.autoPotionPercents[0] / 100) {
				if (this.player.health[0] <= 0 && !Unit.gameOver) {
					this.player.state[46] = 7;
					Unit.gameOver = true;
					this.player.setAction(this.player.state[9], this.player.state[11], 5, 0, true);
				} else if (!Unit.gameOver) {
					boolean used = false;
					if (this.player.inventory[5][2] > 0) {
						this.player.useItem(5);
						this.spawner.adjustBagSlots(5, 8, -1, false);
						this.player.inventory[5][2]--;
						used = true;
					} else if (this.player.inventory[4][2] > 0) {
						this.player.useItem(4);
						this.spawner.adjustBagSlots(4, 8, -1, false);
						this.player.inventory[4][2]--;
						used = true;
					} else if (this.player.inventory[3][2] > 0) {
						this.player.useItem(3);
						this.spawner.adjustBagSlots(3, 8, -1, false);
						this.player.inventory[3][2]--;
						used = true;
					} else if (this.player.inventory[2][2] > 0) {
						this.player.useItem(2);
						this.spawner.adjustBagSlots(2, 8, -1, false);
						this.player.inventory[2][2]--;
						used = true;
					} else if (this.player.inventory[1][2] > 0) {
						this.player.useItem(1);
						this.spawner.adjustBagSlots(1, 8, -1, false);
						this.player.inventory[1][2]--;
						used = true;
					} else if (this.player.inventory[0][2] > 0) {
						this.player.useItem(0);
						this.spawner.adjustBagSlots(0, 8, -1, false);
						this.player.inventory[0][2]--;
						used = true;
					} else if (this.warnShown[0] == 0) {
						this.warnShown[0] = 1;
						this.player.addMessage("红药不足请及时补充！");
					}

					if (used && this.warnShown[0] == 1) {
						this.warnShown[0] = 0;
					}
				}
			}

			// 法力低于阈值时自动使用蓝药
			if (this.player.stats[4] < this.player.stats[6] * this.autoPotionPercents[1] / 100) {
				boolean used = false;
				if (this.player.inventory[11][2] > 0) {
					this.player.useItem(11);
					this.spawner.adjustBagSlots(11, 8, -1, false);
					this.player.inventory[11][2]--;
					used = true;
				} else if (this.player.inventory[10][2] > 0) {
					this.player.useItem(10);
					this.spawner.adjustBagSlots(10, 8, -1, false);
					this.player.inventory[10][2]--;
					used = true;
				} else if (this.player.inventory[9][2] > 0) {
					this.player.useItem(9);
					this.spawner.adjustBagSlots(9, 8, -1, false);
					this.player.inventory[9][2]--;
					used = true;
				} else if (this.player.inventory[8][2] > 0) {
					this.player.useItem(8);
					this.spawner.adjustBagSlots(8, 8, -1, false);
					this.player.inventory[8][2]--;
					used = true;
				} else if (this.player.inventory[7][2] > 0) {
					this.player.useItem(7);
					this.spawner.adjustBagSlots(7, 8, -1, false);
					this.player.inventory[7][2]--;
					used = true;
				} else if (this.player.inventory[6][2] > 0) {
					this.player.useItem(6);
					this.spawner.adjustBagSlots(6, 8, -1, false);
					this.player.inventory[6][2]--;
					used = true;
				} else if (this.warnShown[1] == 0) {
					this.warnShown[1] = 1;
					this.player.addMessage("蓝药不足请及时补充！");
				}

				if (used && this.warnShown[1] == 1) {
					this.warnShown[1] = 0;
				}
			}

			// If the player's update returns true, the rest of the frame, including the dirty
			// bookkeeping below, is skipped. Otherwise objects, projectiles and particles update,
			// and the camera follows the player unless cameraDetached is set.
			if (!this.player.updateAction(keyCode, keyState)) {
				this.updateObjects(keyCode, 0);
				this.updateProjectiles();
				if (this.animations != null) {
					for (int i = 0; i < this.animations.length; ++i) {
						this.animations[i].update(this.particleKind);
					}
				}

				if (!this.cameraDetached) {
					this.tileLayer.follow(this.player);
				}
				break;
			}

			return false;
		case 5:
			return false;
		case 6:
			// Each menu state creates its panel on first entry, sets InventoryMenu.selection so
			// render can cast it, and forwards input every frame. A different panel type left at
			// index 0 would fail this cast, so the list has to be empty when a new menu opens.
			if (this.panels.size() == 0) {
				InventoryMenu.selection = 0;
				AttributeScreen screen = new AttributeScreen(this);
				this.panels.addElement(screen);
			}

			((AttributeScreen) this.panels.elementAt(0)).update(keyCode, keyState);
			break;
		case 7:
			if (this.panels.size() == 0) {
				InventoryMenu.selection = 1;
				EquipScreen screen = new EquipScreen(this);
				this.panels.addElement(screen);
			}

			((EquipScreen) this.panels.elementAt(0)).update(keyCode, keyState);
			break;
		case 8:
			if (this.panels.size() == 0) {
				InventoryMenu.selection = 2;
				SkillScreen screen = new SkillScreen(this);
				this.panels.addElement(screen);
			}

			((SkillScreen) this.panels.elementAt(0)).update(keyCode, keyState);
			break;
		case 9:
			if (this.panels.size() == 0) {
				InventoryMenu.selection = 3;
				RecipePanel screen = new RecipePanel(this);
				this.panels.addElement(screen);
			}

			((RecipePanel) this.panels.elementAt(0)).update(keyCode, keyState);
			break;
		case 10:
			if (this.panels.size() == 0) {
				InventoryMenu.selection = 4;
				TaskScreen screen = new TaskScreen(this);
				this.panels.addElement(screen);
			}

			((TaskScreen) this.panels.elementAt(0)).update(keyCode, keyState);
			break;
		case 11:
			if (this.panels.size() == 0) {
				InventoryMenu.selection = 5;
				AchievementScreen screen = new AchievementScreen(this);
				this.panels.addElement(screen);
			}

			((AchievementScreen) this.panels.elementAt(0)).update(keyCode, keyState);
			break;
		case 12:
			if (this.panels.size() == 0) {
				InventoryMenu.selection = 6;
				SkillPickScreen screen = new SkillPickScreen(this);
				this.panels.addElement(screen);
			}

			((SkillPickScreen) this.panels.elementAt(0)).update(keyCode, keyState);
			break;
		case 15:
			if (this.panels.size() == 0) {
				InventoryMenu.selection = 7;
				ItemPanel screen = new ItemPanel(this);
				this.panels.addElement(screen);
			}

			((ItemPanel) this.panels.elementAt(0)).update(keyCode, keyState);
			break;
		// Queues a kind 12 event for script 1 with the current scene's state entry 1. It then
		// enters state 18 with 4 as the state to return to.
		case 16: {
			ScriptEvent event = new ScriptEvent(1, 12, this.accessSceneState(-1, 1, 0, false), null);
			this.pendingEvents.addElement(event);
			this.canvas.screenState = 4;
			this.accessState(0, 18, true);
			break;
		}
		case 17:
			if (this.panels.size() == 0) {
				InventoryMenu.selection = 8;
				PetBattleScreen screen = new PetBattleScreen(this);
				this.panels.addElement(screen);
			}

			((PetBattleScreen) this.panels.elementAt(0)).update(keyCode, keyState);
			break;
		// Works on the top event of pendingEvents; with none left, it restores the state saved in
		// canvas.screenState. Phase 0 lets scriptRunner run the next step. The other phases wait
		// for a condition or push a child event, then set phase 0 and advance step.
		case 18: {
			ScriptEvent event = null;
			if (this.pendingEvents.size() > 0) {
				(event = (ScriptEvent) this.pendingEvents.elementAt(this.pendingEvents.size() - 1)).resolveTarget();
			}

			if (event == null) {
				this.accessState(0, this.canvas.screenState, true);
				break;
			}

			switch (event.phase) {
			case 0:
				this.scriptRunner.execute(event);
				break;
			// Phases 1 to 5 push a child event of kind 9, 10, 13, 14 or 11 for the same script and
			// target. The child runs first because it is now on top.
			case 1: {
				ScriptEvent next = new ScriptEvent(event.scriptIndex, 9, event.target, event.actor);
				this.pendingEvents.addElement(next);
				event.phase = 0;
				event.step++;
				break;
			}
			case 2: {
				ScriptEvent next = new ScriptEvent(event.scriptIndex, 10, event.target, event.actor);
				this.pendingEvents.addElement(next);
				event.phase = 0;
				event.step++;
				break;
			}
			case 3: {
				ScriptEvent next = new ScriptEvent(event.scriptIndex, 13, event.target, event.actor);
				this.pendingEvents.addElement(next);
				event.phase = 0;
				event.step++;
				break;
			}
			case 4: {
				ScriptEvent next = new ScriptEvent(event.scriptIndex, 14, event.target, event.actor);
				this.pendingEvents.addElement(next);
				event.phase = 0;
				event.step++;
				break;
			}
			case 5: {
				ScriptEvent next = new ScriptEvent(event.scriptIndex, 11, event.target, event.actor);
				this.pendingEvents.addElement(next);
				event.phase = 0;
				event.step++;
				break;
			}
			// Waits for the letterbox. When it is on, the wait lasts until barHeight reaches 40
			// and the layer is no longer active; when it is off, until barHeight is 0.
			case 6:
				this.dirtyFlags = (byte) (this.dirtyFlags | 1);
				if (this.tileLayer.letterboxOn) {
					if (this.tileLayer.barHeight >= 40 && !this.tileLayer.active) {
						event.phase = 0;
						event.step++;
					}
					break;
				}

				if (this.tileLayer.barHeight == 0) {
					event.phase = 0;
					event.step++;
				}
				break;
			// Pans the camera 8 pixels per step toward panTarget and continues once moveStep
			// reports arrival.
			case 7:
				if (this.scriptRunner.moveStep(this.cameraCenterX, this.cameraCenterY,
						this.panTargetX, this.panTargetY, 8)) {
					this.waiting = false;
					event.phase = 0;
					event.step++;
				}
				break;
			// Shows one dialog line per call. Lines of kinds 1 and 2 start with markup: '@' plus
			// an action digit, an alignment digit and a two-digit portrait number, or '^'. An
			// optional '$' speaker id and a 'Name:' prefix follow. '@1203Guard:Hi' gives action 1,
			// alignment 2, portrait index 2 of the first type-51 sprite, speaker Guard and text
			// Hi.
			case 8: {
				boolean moved = false;
				String[] lines = null;
				int lineCount;
				// Kind 6 shows a fixed menu and needs no text, so it counts as a single line.
				if (this.dialogKind == 6) {
					lineCount = 1;
				} else {
					// The text is split again on every call, so markup stripped below is parsed
					// afresh until the line advances.
					lineCount = (lines = Utils.split(this.mapTexts[event.scriptIndex][this.textIndex], '\n')).length;
				}

				switch (this.dialogKind) {
				case 1:
				case 2: {
					if (this.dialogSkip && this.dialogKind == 1) {
						break;
					}

					short[] portrait = null;
					char prefix = lines[this.dialogLine].charAt(0);
					int animStep = 0;
					// Kind 1 and 2 lines that start with neither '@' nor '^' show nothing here.
					if (prefix != '@' && prefix != '^') {
						break;
					}

					lines[this.dialogLine] = lines[this.dialogLine].substring(1);
					// '@' 后依次为：动作、对齐方式、两位头像编号
					if (prefix == '@') {
						animStep = Integer.parseInt(lines[this.dialogLine].substring(0, 1));
						lines[this.dialogLine] = lines[this.dialogLine].substring(1);
						int alignment = Integer.parseInt(lines[this.dialogLine].substring(0, 1));
						lines[this.dialogLine] = lines[this.dialogLine].substring(1);
						int portraitIndex = Integer.parseInt(lines[this.dialogLine].substring(0, 2));
						DialogMenu.getInstance(this).alignment = (byte) alignment;
						lines[this.dialogLine] = lines[this.dialogLine].substring(2);
						if (portraitIndex > 0) {
							int setIndex = 0;

							for (int i = 0; i < this.tilesetIds[1].length; ++i) {
								short spriteId = this.tilesetIds[1][i];
								if ((this.canvas.spriteParams[spriteId] >> 4 & 63) == 51) {
									setIndex = i;
									break;
								}
							}

							portrait = this.canvas.sprites[this.tilesetIds[1][setIndex]][portraitIndex - 1];
						}
					}

					// '$' 后为说话者编号（一位或两位）
					if (lines[this.dialogLine].charAt(0) == '$') {
						// Two digits are tried first, and one digit is used when they do not
						// parse: '$12' gives 12 and '$5:' gives 5. Id 1 pans the camera to the
						// player; other nonzero ids pan to each object whose state[13] matches. An
						// action digit from '@' becomes that unit's effectId.
						lines[this.dialogLine] = lines[this.dialogLine].substring(1);
						String idText = lines[this.dialogLine].substring(0, 2);
						byte actorId;
						try {
							actorId = (byte) Integer.parseInt(idText);
							lines[this.dialogLine] = lines[this.dialogLine].substring(2);
						} catch (Exception e) {
							actorId = (byte) Integer.parseInt(lines[this.dialogLine].substring(0, 1));
							lines[this.dialogLine] = lines[this.dialogLine].substring(1);
						}

						if (actorId == 1) {
							if (this.scriptRunner.moveStep(this.cameraCenterX,
									this.cameraCenterY, this.player.stats[0],
									this.player.stats[1], 8)) {
								moved = true;
							}

							if (animStep > 0) {
								this.player.effectId = (byte) animStep;
							}
						} else {
							for (int i = 0; i < this.objects.size(); ++i) {
								Unit actor = (Unit) this.objects.elementAt(i);
								if (actorId != 0 && actor.state[13] == actorId) {
									if (this.scriptRunner.moveStep(this.cameraCenterX,
											this.cameraCenterY, actor.stats[0],
											actor.stats[1], 8)) {
										moved = true;
									}

									if (animStep > 0) {
										actor.effectId = (byte) animStep;
									}
								}
							}
						}
					}

					// Text before the first ':' becomes DialogMenu's speaker name, and the rest
					// stays as the line.
					for (int i = 0; i < lines[this.dialogLine].length(); ++i) {
						if (lines[this.dialogLine].charAt(i) == ':') {
							DialogMenu.getInstance(this);
							DialogMenu.speakerName = lines[this.dialogLine].substring(0, i);
							lines[this.dialogLine] = lines[this.dialogLine].substring(i + 1);
							break;
						}
					}

					this.dialogShown = true;
					// A kind 1 line is shown only once moveStep reports that the camera has
					// arrived; until then dialogLine stays put.
					if (!moved && this.dialogKind == 1) {
						break;
					}

					DialogMenu.getInstance(this).showMenu(lines[this.dialogLine],
							portrait, this.dialogKind);
					break;
				}
				case 3:
					if (!this.dialogSkip) {
						DialogMenu.getInstance(this).showMenu(lines[this.dialogLine],
								null, 4);
					}
					break;
				case 4:
					if (!this.dialogSkip) {
						DialogMenu.getInstance(this).showMenu(lines[this.dialogLine],
								null, 5);
					}
					break;
				case 5:
					if (!this.dialogSkip) {
						DialogMenu.getInstance(this).showMenu(lines[this.dialogLine],
								null, 6);
					}
					break;
				case 6:
					DialogMenu.getInstance(this).showMenu("1$2", null, 7);
					break;
				default:
					break;
				}

				// The line advances on arrival, for any kind other than 1, or while skipping.
				// After the last line the skip flag is cleared and the event moves on.
				if (moved || this.dialogKind != 1 || this.dialogSkip) {
					++this.dialogLine;
				}

				if (this.dialogLine >= lineCount) {
					this.dialogSkip = false;
					event.phase = 0;
					event.step++;
				}
				break;
			}
			// Waits waitDuration frames while the world keeps ticking. Projectiles move only when
			// alertOn is set, and drops keep homing in.
			case 9:
				if (this.timerA < this.waitDuration) {
					++this.timerA;
					this.scriptRunner.tickWorld(true, true);
					if (this.alertOn) {
						this.updateProjectiles();
					}

					this.attractDrops();
					break;
				}

				event.phase = 0;
				event.step++;
				break;
			// Once the script runner is idle, selections are cleared, the player is released, the
			// sort order is rebuilt and the camera reattaches.
			case 10:
				if (this.scriptRunner.isIdle()) {
					for (int i = 0; i < this.objects.size(); ++i) {
						Unit object;
						if ((object = (Unit) this.objects.elementAt(i)).animations != null) {
							object.selected = false;
						}
					}

					this.player.selected = false;
					this.player.busy = false;
					this.dirtyFlags = (byte) (this.dirtyFlags | 2);
					this.cameraDetached = false;
					this.waiting = false;
					event.phase = 0;
					event.step++;
				}
				break;
			case 11:
				// Waits until scriptRunner reports waiting, then clears the actor-action wait and
				// the avatar's finished flag.
				if (this.scriptRunner.isWaiting()) {
					this.awaitingActorAction = false;
					this.waiting = false;
					this.avatar.finished = false;
					event.phase = 0;
					event.step++;
				}
				break;
			// While a quest offer is open, the panel at index 0 is updated as a TaskScreen and a
			// sound plays every frame, so a TaskScreen must be there. Once the offer closes, the
			// event moves to phase 13.
			case 12:
				if (this.offeredQuest != -1) {
					++this.counters[0];
					((TaskScreen) this.panels.elementAt(0)).update(keyCode, keyState);
					this.canvas.playSound(100);
					break;
				}

				event.phase = 13;
				break;
			// Refreshes the current quest unless an item is pending. Type 1 counts the inventory
			// row at target + materialOffset, type 3 counts owned plus equipped pieces, and any
			// other type resets progress to 0. checkQuestComplete may then mark the quest done.
			case 13:
				if (this.pendingItem != -1) {
					++this.counters[0];
					event.phase = 0;
					event.step++;
					break;
				}

				if (this.questStates[this.currentQuest][0] == 1) {
					if (this.questStates[this.currentQuest][1] == 1) {
						this.questStates[this.currentQuest][4] = this.countItems(
								this.questStates[this.currentQuest][2] + this.player.materialOffset, false, false);
						this.checkQuestComplete(this.currentQuest);
					} else if (this.questStates[this.currentQuest][1] == 3) {
						this.questStates[this.currentQuest][4] = this.countItems(
								this.questStates[this.currentQuest][2], true, true);
						this.checkQuestComplete(this.currentQuest);
					} else {
						this.questStates[this.currentQuest][4] = 0;
					}
				}

				// screenState 4 makes the later return from state 18 land in normal play.
				this.canvas.screenState = 4;
				event.phase = 0;
				event.step++;
				break;
			default:
				break;
			}
			break;
		}
		// Key challenge. Each correct key in KEY_SEQUENCE order advances stage and refills 60
		// frames, while wrong keys are only cleared. Finishing the sequence yields 1 and running
		// out of time yields 2; either returns to state 4 and flushes input.
		case 19: {
			this.updateProjectiles();
			int result;
			check: {
				if (keyCode != 0) {
					if (keyCode == KEY_SEQUENCE[this.stage]) {
						if (this.stage >= KEY_SEQUENCE.length - 1) {
							result = 1;
							break check;
						}

						this.stage++;
						this.countdown = 60;
					}

					this.canvas.clearKeys();
					this.canvas.clearPointer();
				}

				// The countdown also ticks on the frame a key lands, so a correct key leaves 59
				// frames.
				this.countdown--;
				if (this.countdown <= 0) {
					this.countdown = 0;
					result = 2;
				} else {
					this.dirtyFlags = (byte) (this.dirtyFlags | 1);
					result = 0;
				}
			}

			if (result > 0) {
				this.accessState(0, 4, true);
				this.canvas.clearKeys();
				this.canvas.clearPointer();
				this.canvas.flushScreen();
			}
			break;
		}
		default:
			break;
		}

		// Rebuilding starts with the player and passes every object through addSortedObject, which
		// leaves out off-screen or unanimated ones.
		if (this.dirtyFlags != 0) {
			if ((this.dirtyFlags & 2) != 0) {
				this.sortedObjects.removeAllElements();
				this.addSortedObject(this.player);

				for (int i = 0; i < this.objects.size(); ++i) {
					this.addSortedObject((Unit) this.objects.elementAt(i));
				}
			}

			// 提示文字上移并逐渐淡出
			int playerLimit = Utils.screenHeight - 30 - 50;

			// Each message pair rises 2 pixels per frame while its y is above screenHeight - 80.
			// Below screenHeight - 60, its colour value becomes 255 * (y - limit) / 30 + 140; on a
			// 320 pixel screen, y 245 gives 182. A pair at the limit is removed by two removals at
			// the same index.
			for (int i = 0; i < this.player.messageQueue.size() / 2; ++i) {
				this.dirtyFlags = (byte) (this.dirtyFlags | 1);
				int[] entry;
				if ((entry = (int[]) this.player.messageQueue.elementAt((i << 1) + 1))[0] > playerLimit) {
					entry[0] -= 2;
					if (entry[0] < Utils.screenHeight - 60) {
						entry[1] = 255 * (entry[0] - playerLimit) / 30 + 140;
					}
				} else {
					this.player.messageQueue.removeElementAt(i << 1);
					this.player.messageQueue.removeElementAt(i << 1);
				}
			}

			int sceneLimit = Utils.screenHeight - 30 - 50;

			// The scene-name queue uses the same rise and fade. Any pair present keeps map bit 1
			// set, so the motion is redrawn.
			for (int i = 0; i < this.messageQueue.size() / 2; ++i) {
				this.dirtyFlags = (byte) (this.dirtyFlags | 1);
				int[] entry;
				if ((entry = (int[]) this.messageQueue.elementAt((i << 1) + 1))[0] > sceneLimit) {
					entry[0] -= 2;
					if (entry[0] < Utils.screenHeight - 60) {
						entry[1] = 255 * (entry[0] - sceneLimit) / 30 + 140;
					}
				} else {
					this.messageQueue.removeElementAt(i << 1);
					this.messageQueue.removeElementAt(i << 1);
				}
			}

			// Arena log pairs only count up their first value on each dirty frame.
			for (int i = 0; i < this.arenaLog.size() / 2; ++i) {
				this.dirtyFlags = (byte) (this.dirtyFlags | 1);
				((int[]) this.arenaLog.elementAt((i << 1) + 1))[0]++;
			}
		}

		return false;
	}

	/**
	 * True whenever the game state in slot 0 is anything other than 4.
	 */
	protected final boolean isPlaying() {
		return this.accessState(0, 0, false) != 4;
	}

	/**
	 * Resets everything for a new game: scene states, counters, a fresh player and helpers,
	 * inventory sizes from the definition tables, quests, statistics, achievements, skills and the
	 * recipe grid. It leaves the game in state 16, so the first updateFrame queues the opening
	 * event. Returns true.
	 */
	final boolean startGame() {
		for (int i = 0; i < this.sceneStates.length; ++i) {
			this.sceneStates[i] = null;
		}

		for (int i = 0; i < this.counters.length; ++i) {
			this.counters[i] = 0;
		}

		this.stopped = false;
		this.accessState(0, 16, true);
		this.initSubsystems();
		this.player = new BattleScreen(this);
		// initSubsystems above creates scriptRunner, which this call needs.
		this.scriptRunner.start(0, false);
		// size / 2 - 1 is taken as a table's record count. With 22 item entries and 12 material
		// entries there are 10 items and 5 materials, giving 15 rows, with materials starting at
		// row 10 (materialOffset).
		this.player.inventory = new short[this.canvas.itemDefs.size() / 2 - 1
				+ this.canvas.materialDefs.size() / 2 - 1][5];
		this.player.materialOffset = (short) (this.canvas.itemDefs.size() / 2 - 1);
		this.player.targetCol = (short) (this.canvas.equipDefs.size() / 2 - 1);
		this.player.gridState = new short[this.canvas.recipeDefs.size() / 2 - 1][5];
		this.player.reset();
		InventoryMenu.menuMode = 0;

		// Every quest is reset to status 0. A questDefs row naming the quest in column 0 supplies
		// type, target and required count from columns 1 to 3; quests without a row keep their
		// other fields.
		for (int quest = 0; quest < this.questStates.length; ++quest) {
			this.questStates[quest][0] = 0;

			for (int row = 0; row <= this.canvas.questDefs.size() / 2 - 2; ++row) {
				if (Utils.readField(this.canvas.questDefs, row, 0, 0, null, false) == quest) {
					this.questStates[quest][0] = 0;
					this.questStates[quest][1] = (byte) Utils.readField(
							this.canvas.questDefs, row, 1, 0, null, false);
					this.questStates[quest][2] = (byte) Utils.readField(
							this.canvas.questDefs, row, 2, 0, null, false);
					this.questStates[quest][3] = (byte) Utils.readField(
							this.canvas.questDefs, row, 3, 0, null, false);
					this.questStates[quest][4] = 0;
					this.questStates[quest][5] = 0;
				}
			}
		}

		for (int i = 0; i < this.canvas.spawnCounts.length; ++i) {
			this.canvas.spawnCounts[i] = 0;
		}

		this.killCount = 0;
		this.redPotionUses = 0;
		this.bluePotionUses = 0;

		for (int i = 0; i < this.visitedScenes.length; ++i) {
			this.visitedScenes[i] = 0;
		}

		for (int i = 0; i < this.specialItemsObtained.length; ++i) {
			this.specialItemsObtained[i] = 0;
		}

		for (int i = 0; i < this.achievementDone.length; ++i) {
			this.achievementDone[i] = 0;
		}

		this.achievementPoints = 0;

		for (int i = 0; i < this.player.skills.length; ++i) {
			this.player.skills[i][5] = (byte) Utils.readField(
					this.canvas.skillDefs, i, 8, 0, null, false);
		}

		for (int i = 0; i < this.player.gridState.length; ++i) {
			byte kind = (byte) Utils.readField(this.canvas.recipeDefs, i, 0, 0, null, false);
			short itemId;
			// The id is stored as a byte, so negative values get 256 added to read 0 to 255: a
			// stored 200 comes back as -56 and becomes 200.
			if ((itemId = (byte) Utils.readField(this.canvas.recipeDefs, i, 1, 0, null, false)) < 0) {
				itemId += 256;
			}

			byte amount = (byte) Utils.readField(this.canvas.recipeDefs, i, 2, 0, null, false);
			// Recipe kind 1 reads equipment columns 1 and 14, kind 2 reads material columns 2 and
			// 6, and kind 3 reads item columns 1 and 14. These match the columns render uses for
			// drop icon frames. Kind 0 leaves the rest of the row untouched.
			this.player.gridState[i][0] = kind;
			if (this.player.gridState[i][0] != 0) {
				this.player.gridState[i][1] = itemId;
				this.player.gridState[i][2] = amount;
				if (this.player.gridState[i][0] == 1) {
					this.player.gridState[i][3] = (short) Utils.readField(
							this.canvas.equipDefs, this.player.gridState[i][1], 1,
							0, null, false);
					this.player.gridState[i][4] = (short) Utils.readField(
							this.canvas.equipDefs, this.player.gridState[i][1], 14,
							0, null, false);
				} else if (this.player.gridState[i][0] == 2) {
					this.player.gridState[i][3] = (short) Utils.readField(
							this.canvas.materialDefs, this.player.gridState[i][1], 2, 0,
							null, false);
					this.player.gridState[i][4] = (short) Utils.readField(
							this.canvas.materialDefs, this.player.gridState[i][1], 6, 0,
							null, false);
				} else if (this.player.gridState[i][0] == 3) {
					this.player.gridState[i][3] = (short) Utils.readField(
							this.canvas.itemDefs, this.player.gridState[i][1], 1, 0,
							null, false);
					this.player.gridState[i][4] = (short) Utils.readField(
							this.canvas.itemDefs, this.player.gridState[i][1], 14, 0,
							null, false);
				}
			}
		}

		this.player.maxWave = 10;
		this.player.hasLoaded = true;

		for (int i = 0; i < this.scriptVars.length; ++i) {
			this.scriptVars[i] = 0;
		}

		this.player.hideHud = true;
		this.achievementPending = false;
		this.canvas.setReady(true);
		// With canvas.flags[6] at 1, the three levelArgs numbers are passed to accessSceneState as
		// scene, index and value.
		if (this.canvas.flags[6] == 1) {
			this.canvas.autoStart = true;
			this.accessSceneState(Integer.parseInt(levelArgs[0]),
					Integer.parseInt(levelArgs[1]), Integer.parseInt(levelArgs[2]), true);
		}

		return true;
	}

	/**
	 * Creates the script runner and the skill manager and initializes SmsSender; startGame calls
	 * it before building the player.
	 */
	final void initSubsystems() {
		this.scriptRunner = new ScriptEvent(this);
		this.spawner = new SkillManager(this);
		SmsSender.init(this.canvas, this);
	}

	/**
	 * Parses the text resources that drive scene exclusions, shop products and billing, then sets
	 * slots 6, 10 and 11 to null. Slot 15 lists scenes where fly mode stops, and slot 6 lists
	 * allowed scene ids, one per line; '-1' on the first line means none.
	 */
	final void loadConfig() {
		(new String[1])[0] = "";
		String[] excluded;
		if (!(excluded = Utils.split(this.canvas.texts[15], '\n'))[0].equals("-1")) {
			this.excludedSceneIds = new int[excluded.length];

			for (int i = 0; i < excluded.length; ++i) {
				this.excludedSceneIds[i] = Integer.parseInt(excluded[i]);
			}
		} else {
			this.excludedSceneIds = new int[] { -1 };
		}

		(new String[1])[0] = "";
		String[] allowed;
		if (!(allowed = Utils.split(this.canvas.texts[6], '\n'))[0].equals("-1")) {
			allowedSceneIds = new int[allowed.length];

			for (int i = 0; i < allowed.length; ++i) {
				allowedSceneIds[i] = Integer.parseInt(allowed[i]);
			}
		} else {
			allowedSceneIds = new int[] { -1 };
		}

		this.canvas.texts[6] = null;
		(new String[1])[0] = "";
		String[] products;
		// Each product takes one line, followed by three setting lines, so n lines make n - 3
		// products and a table of 3(n - 3) strings; 13 lines give 10 products. Lines reading '-1'
		// are skipped.
		productTable = new String[((products = Utils.split(this.canvas.texts[11], '\n')).length - 3) * 3];

		// 最后三行分别为发送上限、支付方式和价格上限
		for (int i = 0; i < products.length; ++i) {
			if (!products[i].equals("-1")) {
				if (i == products.length - 3) {
					sendLimit = (byte) Integer.parseInt(products[i]);
				} else if (i == products.length - 2) {
					payMode = (byte) Integer.parseInt(products[i]);
				} else if (i == products.length - 1) {
					priceLimit = Integer.parseInt(products[i]);
				} else {
					productTable[i * 3] = products[i];
				}
			}
		}

		this.canvas.texts[11] = null;
		(new String[1])[0] = "";
		String[] billingLines;
		// The billing text has four lines, each split on '|': level arguments, item codes, prices,
		// then the operator, service and partner ids.
		levelArgs = Utils.split((billingLines = Utils.split(this.canvas.texts[10], '\n'))[0], '|');
		itemCodes = Utils.split(billingLines[1], '|');
		(new String[1])[0] = "";
		String[] prices;
		itemPrices = new int[(prices = Utils.split(billingLines[2], '|')).length];

		for (int i = 0; i < itemPrices.length; ++i) {
			itemPrices[i] = Integer.parseInt(prices[i]);
		}

		(new String[1])[0] = "";
		String[] ids;
		operatorId = (ids = Utils.split(billingLines[3], '|'))[0];
		serviceId = ids[1];
		partnerId = ids[2];
		// Mode 0 builds a shared prefix: the command word, the three ids, then the values from
		// Billing's getDeviceId, getSubscriberId, getChannelId, getVersion and getGameId, each
		// followed by a space. Each body appends an item code, a two-digit product number (01 to
		// 10) and the partner id. The destination from getCommand(2) goes in the last slot.
		if (billingMode == 0) {
			String[] command;
			String target = (command = Billing.getCommand(2))[1];
			String prefix = new StringBuffer().append("").append(command[0]).append(" ").toString();
			prefix = new StringBuffer().append(prefix).append(operatorId).append(" ").toString();
			prefix = new StringBuffer().append(prefix).append(serviceId).append(" ").toString();
			prefix = new StringBuffer().append(prefix).append(partnerId).append(" ").toString();
			prefix = new StringBuffer().append(prefix).append(Billing.getDeviceId()).append(" ").toString();
			prefix = new StringBuffer().append(prefix).append(Billing.getSubscriberId()).append(" ").toString();
			prefix = new StringBuffer().append(prefix).append(Billing.getChannelId()).append(" ").toString();
			prefix = new StringBuffer().append(prefix).append(Billing.getVersion()).append(" ").toString();
			prefix = new StringBuffer().append(prefix).append(Billing.getGameId()).append(" ").toString();
			(smsText = new String[11])[smsText.length - 1] = target;

			for (int i = 1; i < 11; ++i) {
				String text = new StringBuffer().append(prefix).append(itemCodes[i - 1]).append(" ").toString();
				text = new StringBuffer()
				.append(text)
				.append(i < 10 ? new StringBuffer().append("0").append(i).toString()
						: new StringBuffer().append("").append(i).toString())
						.append(" ").toString();
				text = new StringBuffer().append(text).append(partnerId).toString();
				smsText[i - 1] = text;
			}

			// Product 0 is listed with counts 4 and 2 and the others with 2 and 1. Mode 1 below
			// uses 4 and 1 for product 0.
			for (int i = 0; i < 10; ++i) {
				if (i == 0) {
					productTable[i * 3 + 1] = "4";
					productTable[i * 3 + 2] = "2";
				} else {
					productTable[i * 3 + 1] = "2";
					productTable[i * 3 + 2] = "1";
				}
			}
		} else if (billingMode == 1) {
			// Mode 1 asks Billing for a body and a destination for each price through
			// queryProduct.
			smsText = new String[20];

			for (int i = 0; i < 10; ++i) {
				smsText[i] = queryProduct(itemPrices[i])[0];
				smsText[i + 10] = queryProduct(itemPrices[i])[1];
			}

			for (int i = 0; i < 10; ++i) {
				if (i == 0) {
					productTable[i * 3 + 1] = "4";
					productTable[i * 3 + 2] = "1";
				} else {
					productTable[i * 3 + 1] = "2";
					productTable[i * 3 + 2] = "1";
				}
			}
		}

		this.canvas.texts[10] = null;
	}

	/**
	 * Asks for confirmation first. On yes it frees media, images and the tile layer, resets the
	 * dialog, drops the player and returns to the menu. player is null afterwards, so updateFrame
	 * and render must not run again before startGame.
	 */
	final boolean releaseResources() {
		if (DialogMenu.getInstance(this).confirm(
				this.canvas.getText(4, 21), 0)) {
			this.canvas.releaseMedia(this);
			if (this.tileLayer != null) {
				this.tileLayer = null;
			}

			if (this.minimap != null) {
				this.minimap = null;
			}

			if (this.minimapLarge != null) {
				this.minimapLarge = null;
			}

			DialogMenu.getInstance(this);
			DialogMenu.reset();
			this.player = null;
			this.canvas.returnToMenu();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reduces the absolute value of the next random int modulo bound, so bound 6 gives 0 to 5; a
	 * bound of zero or less returns 0.
	 */
	protected final int randomInt(int bound) {
		int value = Math.abs(this.random.nextInt());
		if (bound > 0) {
			return value % bound;
		} else {
			return 0;
		}
	}

	/**
	 * Draws the world only when dirtyFlags bit 1 or 2 is set, hideHud is false and a tile layer
	 * exists. An open panel is then painted and render returns, leaving dirtyFlags set. Otherwise
	 * the key challenge overlay and any blackout follow, and dirtyFlags is cleared.
	 */
	final void render(Graphics graphics) {
		if (this.pendingReload) {
			return;
		}

		if ((this.dirtyFlags & 3) != 0 && !this.hideHud && this.tileLayer != null) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
			this.tileLayer.prepare();
			// A running transition or blackout replaces the map draw for this frame; the shake
			// offsets shift both map and units.
			if (!this.tileLayer.drawTransition(graphics) && !this.tileLayer.drawBlackout(graphics)) {
				this.tileLayer.drawMap(graphics, this.tileLayer.shakeX, this.tileLayer.shakeY);
			}

			for (int i = 0; i < this.spawner.spawnQueue.size(); ++i) {
				short[] drop = (short[]) this.spawner.spawnQueue.elementAt(i);
				// Drop icons come from iconSheet: kind 4 uses frame 30, kind 5 the material's
				// column 6, kind 6 the item's column 14, kind 7 frame 0, kind 8 frame 13, and any
				// other kind the equipment's column 14. Each icon is drawn 8 pixels up and left of
				// the drop's position plus the camera offset.
				byte frame = 0;
				if (drop[3] == 4) {
					frame = 30;
				} else if (drop[3] == 5) {
					frame = (byte) Utils.readField(this.canvas.materialDefs, drop[0], 6, 0, null, false);
				} else if (drop[3] == 6) {
					frame = (byte) Utils.readField(this.canvas.itemDefs, drop[0], 14, 0, null, false);
				} else if (drop[3] != 7) {
					if (drop[3] == 8) {
						frame = 13;
					} else {
						frame = (byte) Utils.readField(this.canvas.equipDefs, drop[0], 14, 0, null, false);
					}
				}

				this.canvas.drawSprite(graphics, this.canvas.iconSheet, drop[1]
						+ this.viewRect[6] - 8 - this.tileLayer.shakeX, drop[2]
						+ this.viewRect[7] - 8 - this.tileLayer.shakeY, 9, frame, this.viewBounds);
			}

			this.tileLayer.drawUnits(graphics, this.tileLayer.shakeX, this.tileLayer.shakeY);
			if (this.tileLayer.flashCount > 0) {
				--this.tileLayer.flashCount;
			}

			// Shake offsets are cleared after one drawn frame whenever shakeFlags is nonzero.
			if (this.tileLayer.shakeFlags != 0) {
				this.tileLayer.shakeY = 0;
				this.tileLayer.shakeX = 0;
			}

			if (this.animations != null && !this.tileLayer.blackout) {
				for (int i = 0; i < this.animations.length; ++i) {
					this.animations[i].paint(graphics, this.particleKind);
				}
			}

			// A minimap marker sits at the map offset plus tile position * mapZoom * mapScale / 2
			// and is 4 pixels only when the large map is shown at a scale above 2. At scale 4 on
			// the large map, tile 10 maps to 1 + 10 * 2 * 4 / 2 = 41. Type 50 triggers, active
			// type 48 and 49 triggers and the player each get their own colour.
			if (!this.player.hideHud && this.minimapMode != 0) {
				if (this.minimapMode == 1) {
					graphics.drawImage(this.minimap, 0, 0, 0);
				} else {
					graphics.drawImage(this.minimapLarge, 0, 0, 0);
				}

				for (int i = 0; i < this.triggers.size(); ++i) {
					Unit trigger;
					if (((trigger = (Unit) this.triggers.elementAt(i)).flags >> 4 & 63) == 50) {
						graphics.setColor(16711680);
						graphics.fillRect(this.mapOffsetX + trigger.state[0]
								* this.mapZoom * this.mapScale / 2,
								this.mapOffsetY + trigger.state[1] * this.mapZoom
										* this.mapScale / 2, this.mapScale > 2
										&& this.mapZoom == 2 ? 4 : 2,
										this.mapScale > 2 && this.mapZoom == 2 ? 4 : 2);
					}

					if (trigger.state[7] != -1
					&& ((trigger.flags >> 4 & 63) == 48 || (trigger.flags >> 4 & 63) == 49)) {
						graphics.setColor(65292);
						graphics.fillRect(this.mapOffsetX + trigger.state[0]
								* this.mapZoom * this.mapScale / 2,
								this.mapOffsetY + trigger.state[1] * this.mapZoom
										* this.mapScale / 2, this.mapScale > 2
										&& this.mapZoom == 2 ? 4 : 2,
										this.mapScale > 2 && this.mapZoom == 2 ? 4 : 2);
					}
				}

				graphics.setColor(16762368);
				graphics.fillRect(this.mapOffsetX + this.player.state[0]
						* this.mapZoom * this.mapScale / 2,
						this.mapOffsetY + this.player.state[1] * this.mapZoom
								* this.mapScale / 2, this.mapScale > 2 && this.mapZoom == 2
								? 4 : 2,
								this.mapScale > 2 && this.mapZoom == 2 ? 4 : 2);
			}

			this.player.drawHud(graphics);
			// Only the oldest scene-name pair is drawn, as a banner at y 75. Its text appears once
			// its y is at most screenHeight - 30.
			if (!this.player.hideHud && !this.noHud) {
				for (int i = 0; i < this.messageQueue.size() / 2; ++i) {
					if (i == 0) {
						this.canvas.drawSprite(graphics, this.canvas.iconSheet,
								Utils.screenWidth / 2, 75, 1, 3, null);
					}

					if (i > 0) {
						break;
					}

					if (((int[]) this.messageQueue.elementAt(1))[0] <= Utils.screenHeight - 30) {
						Utils.drawText(this.messageQueue.elementAt(0).toString(),
								Utils.screenWidth / 2,
								75 + (30 - Utils.font.getHeight()) / 2,
								graphics, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}

			// 任务追踪列表
			int row = 0;
			// Quest tracker. Each active or completed quest with a nonzero type takes two line
			// slots from y 100, with the title from the first line of texts[quest + 18]. Types 2
			// and 3 add a progress line, drawn in another colour once the quest is complete.
			for (int quest = 0; quest < this.questStates.length; ++quest) {
				if ((this.questStates[quest][0] == 1 || this.questStates[quest][0] == 2)
						&& this.questStates[quest][1] != 0) {
					String title = Utils.split(this.canvas.texts[quest + 18], '\n')[0];
					boolean active = this.questStates[quest][0] == 1;
					Utils.drawText(title, 5, 100 + (row << 1) * this.canvas.lineHeight, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
					switch (this.questStates[quest][1]) {
					case 2:
						Utils.drawText(new StringBuffer().append("杀怪数: ").append(this.questStates[quest][4])
								.append("/").append(this.questStates[quest][3]).toString(), 5,
								100 + ((row << 1) + 1) * this.canvas.lineHeight, graphics,
								active ? 16777215 : 16776960, 0, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						Utils.drawText(new StringBuffer().append("收集数: ").append(this.questStates[quest][4])
								.append("/").append(this.questStates[quest][3]).toString(), 5,
								100 + ((row << 1) + 1) * this.canvas.lineHeight, graphics,
								active ? 16777215 : 16776960, 0, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}

					row++;
				}
			}

			// The bar width is (screenWidth - 12) / 2 * current / maximum, doubled: on a 240 pixel
			// screen at 50 of 100 it is 114 of 228 pixels.
			if (this.player.showInfo) {
				graphics.setColor(0);
				graphics.drawRect(5,
						Utils.screenHeight - 85,
						Utils.screenWidth - 11, 10);
				graphics.setColor(16711680);
				graphics.fillRect(6,
						Utils.screenHeight - 84,
						(Utils.screenWidth - 12) / 2
						* this.player.targetInfo[1]
								/ this.player.targetInfo[0] << 1,
								9);
				graphics.setFont(Utils.font);
				Utils.drawText(this.player.statusText,
						Utils.screenWidth / 2 - Utils.font.stringWidth(this.player.statusText) / 2,
						Utils.screenHeight - 86,
						graphics, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT);
			}

			this.tileLayer.drawLetterbox(graphics);
		}

		// With a panel open, its paint runs after the world is drawn. render then returns before
		// the key-challenge overlay, the blackout and the dirtyFlags reset; with an empty panel
		// list it returns without painting.
		if (InventoryMenu.selection != -1) {
			if (this.panels == null
					|| this.panels.size() == 0) {
				return;
			}

			this.hideHud = false;
			switch (InventoryMenu.selection) {
			case 0:
				((AttributeScreen) this.panels.elementAt(0)).paint(graphics);
				break;
			case 1:
				((EquipScreen) this.panels.elementAt(0)).paint(graphics);
				break;
			case 2:
				((SkillScreen) this.panels.elementAt(0)).paint(graphics);
				break;
			case 3:
				((RecipePanel) this.panels.elementAt(0)).paint(graphics);
				break;
			case 4:
				((TaskScreen) this.panels.elementAt(0)).paint(graphics);
				break;
			case 5:
				((AchievementScreen) this.panels.elementAt(0)).paint(graphics);
				break;
			case 6:
				((SkillPickScreen) this.panels.elementAt(0)).paint(graphics);
				break;
			case 7:
				((ItemPanel) this.panels.elementAt(0)).paint(graphics);
				break;
			case 8:
				((PetBattleScreen) this.panels.elementAt(0)).paint(graphics);
				break;
			default:
				break;
			}

			return;
		}

		// Key challenge overlay. The expected digit's icon frame is the key code minus KEY_NUM0,
		// so KEY_NUM8 gives 8. The timer bar is 79 * countdown / 60 pixels wide, which is 39 with
		// 30 frames left.
		if (this.accessState(0, 0, false) == 19) {
			this.canvas.drawSprite(graphics, this.canvas.iconSheet,
					Utils.screenWidth / 2,
					Utils.screenHeight / 2 - 80, 7,
					KEY_SEQUENCE[this.stage] - Canvas.KEY_NUM0, null);
			graphics.setColor(16777215);
			graphics.drawRect(Utils.screenWidth / 2 - 40,
					Utils.screenHeight / 2 - 60, 80, 5);
			graphics.setColor(65280);
			graphics.fillRect(Utils.screenWidth / 2 - 39,
					Utils.screenHeight / 2 + 1 - 60, 79
					* this.countdown / 60, 4);
		}

		// The blackout is drawn last, so it also hides the HUD and overlays.
		if (this.tileLayer.blackout) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
		}

		// The next frame redraws only if something sets a bit again.
		this.dirtyFlags = (byte) 0;
	}

	/**
	 * Reads or writes one byte of a scene's state array; a negative scene means the current one,
	 * taken from slot 2. Returns 7 when the scene has no array yet or the index is out of range, 0
	 * after a write, and the stored byte otherwise. (-1, 1, 0, false) reads entry 1 of the current
	 * scene, which is 1 right after a first visit.
	 */
	final byte accessSceneState(int scene, int index, int value, boolean write) {
		if (scene < 0) {
			scene = this.accessState(2, 0, false);
		}

		byte[] states;
		if ((states = this.sceneStates[scene]) == null) {
			return 7;
		}

		if (index >= 0 && index < states.length) {
			if (states == null) {
				return 0;
			}

			if (write) {
				states[index] = (byte) value;
				return 0;
			}

			return states[index];
		}

		return 7;
	}

	// 槽位 0-3 按字节存于 counters[1]，其余按半字存于 counters[2]
	public final int accessState(int slot, int value, boolean write) {
		// Slots 0 to 3 are the bytes of counters[1] at bit offset slot * 8; higher slots are
		// half-words of counters[2] at offset slot * 16. A write clears the field and then ORs the
		// value in unmasked, so callers must keep values within the field. Writing 5 to slot 2
		// clears bits 16 to 23 and sets 0x50000, and reading it back gives 5.
		int result = 0;
		if (write) {
			if (slot < 4) {
				int shift = slot << 3;
				this.counters[1] &= ~(255 << shift);
				this.counters[1] |= value << shift;
			} else {
				int shift = slot << 4;
				this.counters[2] &= ~(65535 << shift);
				this.counters[2] |= value << shift;
			}
		} else if (slot < 4) {
			result = this.counters[1] >> (slot << 3) & 0xff;
		} else {
			result = this.counters[2] >> (slot << 4) & 0xffff;
		}

		return result;
	}

	/**
	 * Both helpers forward their arguments unchanged to accessState.
	 */
	final int accessPackedCounter(int slot, int value, boolean write) { return this.accessState(slot, value, write); }

	final int accessCounter(int slot, int value, boolean write) { return this.accessState(slot, value, write); }

	/**
	 * With owned set, counts the equipBag entries whose id matches. includeEquipped adds 1 if any
	 * of the six equipped slots stats[15] to stats[20] holds itemId + 1. Without owned, returns
	 * the count in inventory row itemId. Results are cast to byte.
	 */
	final byte countItems(int itemId, boolean owned, boolean includeEquipped) {
		byte count = 0;
		if (owned) {
			for (int i = 0; i < this.player.equipBag.size(); ++i) {
				if (itemId == ((short[]) this.player.equipBag.elementAt(i))[0]) {
					count++;
				}
			}

			if (includeEquipped) {
				for (int i = 0; i < 6; ++i) {
					if (itemId == this.player.stats[i + 15] - 1) {
						return (byte) (count + 1);
					}
				}

				return count;
			}
		} else {
			count = (byte) this.player.inventory[itemId][2];
		}

		return count;
	}

	/**
	 * An active quest whose progress has reached the required count becomes complete (status 2);
	 * hint 9 is raised only if no other hint is pending. Required 5 with progress 5 completes.
	 */
	final void checkQuestComplete(int quest) {
		if (this.questStates[quest][0] == 1 && this.questStates[quest][4] >= this.questStates[quest][3]) {
			this.questStates[quest][0] = 2;
			if (this.hintId == 0) {
				this.hintId = 9;
			}
		}
	}

	/**
	 * Sums 1 + 2 + ... + count, giving 0 for a count of 0 or less; a count of 4 gives 10.
	 */
	static int triangularSum(int count) {
		int result = 0;
		if (count > 0) {
			int sum = 0;
			for (int i = 0; i < count; ++i) {
				sum += i + 1;
			}
			result = sum;
		}
		return result;
	}

	/**
	 * Looks up a product by price for the operator, so operatorId must parse as an integer. Only
	 * the first two strings of the lookup are kept.
	 */
	private static String[] queryProduct(int price) {
		String[] result = { "", "" };
		String[] product = billing.getProduct(price, Integer.parseInt(operatorId));
		result[0] = product[0];
		result[1] = product[1];
		return result;
	}

	/**
	 * Sets smsCount from the product's third table field and picks the destination and body for
	 * the billing mode. It then sends through the object that SmsSender.init returns, passing the
	 * product index as the last two arguments. After loadConfig, smsCount is 2 for product 0 in
	 * mode 0.
	 */
	final boolean purchaseItem(int product) {
		smsCount = Integer.parseInt(productTable[product * 3 + 2]);
		String address = "";
		String content = "";
		switch (billingMode) {
		case 0:
			address = smsText[smsText.length - 1];
			content = smsText[product];
			break;
		case 1:
			address = smsText[product + 10];
			content = smsText[product];
			break;
		default:
			break;
		}
		return SmsSender.init(this.canvas, this).send(0, address, content, smsCount, product, product);
	}

	/**
	 * Builds the fee description for a product. The product's line in feeTexts[0] lists
	 * '/'-separated indices into the lines of feeTexts[1]. A leading '$' is dropped, '#a' parts
	 * count only after a message has been sent, '#b' parts count only while giftCount is positive,
	 * and '-1' is skipped. For '0/#a3' with nothing sent, the text is part 0 alone.
	 */
	public final String[] buildFeeText(int product, int percent) {
		String[] parts = Utils.split(ShopConfig.feeTexts[1], '\n');
		Integer.toString(ShopConfig.basePrice * percent / 10);
		String[] result = new String[1];
		String[] tokens = Utils.split(Utils.split(ShopConfig.feeTexts[0], '\n')[product], '/');
		// 以 '#a' 或 '#b' 开头的片段仅在对应条件满足时使用
		for (int i = 0; i < tokens.length; ++i) {
			if (tokens[i].charAt(0) == '$') {
				tokens[i] = tokens[i].substring(1);
			}

			if (tokens[i].charAt(0) == '#') {
				tokens[i] = tokens[i].substring(1);
				if (tokens[i].charAt(0) == 'a' && SmsSender.sentCount > 0) {
					tokens[i] = tokens[i].substring(1);
				} else {
					if (tokens[i].charAt(0) != 'b' || ShopConfig.giftCount <= 0) {
						continue;
					}

					tokens[i] = tokens[i].substring(1);
				}
			}

			if (!tokens[i].equals("-1")) {
				int index = Integer.parseInt(tokens[i]);
				if (result[0] == null) {
					result[0] = parts[index];
				} else {
					result[0] = new StringBuffer().append(result[0]).append(parts[index]).toString();
				}
			}
		}

		// A fixed fee sentence is stripped from the assembled text, then one fee line for the
		// product and billing mode is appended. For product 0 in mode 0, that line reports
		// messages sent and still needed, using smsCount as the last purchaseItem left it.
		result[0] = replaceAll(result[0], "，仅需信息费2元，需发送1条短信，2元/条(不含通信费)", "");
		if (product == 0) {
			if (billingMode == 0) {
				result[0] = new StringBuffer().append(result[0])
						.append("\n仅需信息费4元，需发送2条短信，2元/条(不含通信费)。您已经发送了")
						.append(this.canvas.smsSent[0]).append("条短信，还需发送")
						.append(smsCount - this.canvas.smsSent[0]).append("条短信").toString();
			} else if (billingMode == 1) {
				result[0] = new StringBuffer().append(result[0])
						.append("\n仅需信息费4元，需发送1条短信，4元/条(不含通信费)。")
						.toString();
			}
		} else {
			result[0] = new StringBuffer().append(result[0])
					.append("\n仅需信息费2元，需发送1条短信，2元/条(不含通信费)")
					.toString();
		}

		return result;
	}

	/**
	 * Replaces strings by repeated indexOf, since CLDC's String has no string-for-string replace.
	 * A target that is the same object as the replacement returns the text unchanged. Tracing
	 * ('a-b-c', '-', ''): 'a' and then 'b' are collected and 'c' remains, giving 'abc'.
	 */
	private static String replaceAll(String text, String target, String replacement) {
		String original = text;
		String rest = text;
		if (target == replacement) {
			return original;
		}

		int index = rest.indexOf(target);
		String done = "";
		for (; index >= 0; index = rest.indexOf(target)) {
			String head = rest.substring(0, index);
			done = new StringBuffer().append(done).append(head).append(replacement).toString();
			int next;
			if ((next = index + target.length()) >= text.length()) {
				rest = "";
				break;
			}

			rest = rest.substring(next);
		}

		return new StringBuffer().append(done).append(rest).toString();
	}

	/**
	 * Mode 0 leaves mapZoom as it was, mode 1 sets 1, and any other mode sets 2.
	 */
	protected final void updateMinimapZoom() {
		if (this.minimapMode == 0) {
			return;
		}

		if (this.minimapMode == 1) {
			this.mapZoom = 1;
			return;
		}

		this.mapZoom = 2;
	}

	/**
	 * Grids up to 40 by 40 get scale 4, grids up to 80 by 80 scale 2, and larger ones scale 1. The
	 * small image spans scale / 2 pixels per tile plus a 1 pixel border, and the large image twice
	 * that. A 30 by 20 grid at scale 4 makes images of 62 by 42 and 122 by 82.
	 */
	private void buildMinimap() {
		if (this.tileGrid[0].length <= 80 && this.tileGrid.length <= 80) {
			if (this.tileGrid[0].length <= 40 && this.tileGrid.length <= 40) {
				this.mapScale = 4;
			} else {
				this.mapScale = 2;
			}
		} else {
			this.mapScale = 1;
		}

		this.mapHalfW = this.tileGrid[0].length * this.mapScale / 2;
		this.mapHalfH = this.tileGrid.length * this.mapScale / 2;
		this.mapOffsetX = 1;
		this.mapOffsetY = 1;
		this.mapPixelW = this.mapHalfW;
		this.mapPixelH = this.mapHalfH;
		this.minimap = Image.createImage(this.mapPixelW + 2, this.mapPixelH + 2);
		this.minimapGraphics = this.minimap.getGraphics();
		this.mapPixelW = this.mapHalfW << 1;
		this.mapPixelH = this.mapHalfH << 1;
		this.minimapLarge = Image.createImage(this.mapPixelW + 2, this.mapPixelH + 2);
		this.minimapLargeGraphics = this.minimapLarge.getGraphics();
		this.minimapGraphics.setColor(0);
		this.minimapLargeGraphics.setColor(0);

		// Walls are drawn as corner dots: attribute 0 draws all four corners, and partial walls
		// draw only the corners whose bits are set. In the large image each dot is a 3 pixel
		// square (drawRect of size 2) when the scale is above 2.
		for (int row = 0; row < (this.mapHalfH << 1) / this.mapScale; ++row) {
			for (int col = 0; col < (this.mapHalfW << 1) / this.mapScale; ++col) {
				int attr;
				if ((attr = (this.tileGrid[row][col] >> this.tileConfig[1] & this.bitMasks[0]) << 1) < 2
						|| (this.tileAttrs[attr - 1] & 0xf) != 0) {
					for (int corner = 0; corner < 4; ++corner) {
						if (attr < 2 || (this.tileAttrs[attr - 1] >> corner & 1) == 1) {
							switch (corner) {
							case 0:
								this.minimapGraphics.drawRect(this.mapOffsetX + col * this.mapScale / 2,
										this.mapOffsetY + row * this.mapScale / 2, 0, 0);
								this.minimapLargeGraphics.drawRect(this.mapOffsetX + (col << 1) * this.mapScale / 2,
										this.mapOffsetY + (row << 1) * this.mapScale / 2, this.mapScale > 2 ? 2 : 0,
										this.mapScale > 2 ? 2 : 0);
								break;
							case 1:
								this.minimapGraphics.drawRect(this.mapOffsetX + col * this.mapScale / 2 + 1,
										this.mapOffsetY + row * this.mapScale / 2, 0, 0);
								this.minimapLargeGraphics.drawRect(this.mapOffsetX + (col << 1) * this.mapScale / 2 + 1,
										this.mapOffsetY + (row << 1) * this.mapScale / 2, this.mapScale > 2 ? 2 : 0,
										this.mapScale > 2 ? 2 : 0);
								break;
							case 2:
								this.minimapGraphics.drawRect(this.mapOffsetX + col * this.mapScale / 2 + 1,
										this.mapOffsetY + row * this.mapScale / 2 + 1, 0, 0);
								this.minimapLargeGraphics.drawRect(this.mapOffsetX + (col << 1) * this.mapScale / 2 + 1,
										this.mapOffsetY + (row << 1) * this.mapScale / 2 + 1,
										this.mapScale > 2 ? 2 : 0, this.mapScale > 2 ? 2 : 0);
								break;
							case 3:
								this.minimapGraphics.drawRect(this.mapOffsetX + col * this.mapScale / 2,
										this.mapOffsetY + row * this.mapScale / 2 + 1, 0, 0);
								this.minimapLargeGraphics.drawRect(this.mapOffsetX + (col << 1) * this.mapScale / 2,
										this.mapOffsetY + (row << 1) * this.mapScale / 2 + 1, this.mapScale > 2 ? 2 : 0,
										this.mapScale > 2 ? 2 : 0);
								break;
							default:
								break;
							}
						}
					}
				}
			}
		}

		// Type-40 triggers add corner dots chosen by the signs of their bounds; negative left and
		// top mark the top-left corner.
		for (int i = 0; i < this.triggers.size(); ++i) {
			Unit trigger;
			if (((trigger = (Unit) this.triggers.elementAt(i)).flags >> 4 & 0x3f) == 40) {
				if (trigger.bounds[0] < 0 && trigger.bounds[1] < 0) {
					this.minimapGraphics.drawRect(this.mapOffsetX + trigger.state[0] * this.mapScale / 2,
							this.mapOffsetY + trigger.state[1] * this.mapScale / 2, 0, 0);
					this.minimapLargeGraphics.drawRect(this.mapOffsetX + (trigger.state[0] << 1) * this.mapScale / 2,
							this.mapOffsetY + (trigger.state[1] << 1) * this.mapScale / 2, this.mapScale > 2 ? 2 : 0,
							this.mapScale > 2 ? 2 : 0);
				}

				if (trigger.bounds[2] > 0 && trigger.bounds[1] < 0) {
					this.minimapGraphics.drawRect(this.mapOffsetX + trigger.state[0] * this.mapScale / 2 + 1,
							this.mapOffsetY + trigger.state[1] * this.mapScale / 2, 0, 0);
					this.minimapLargeGraphics.drawRect(this.mapOffsetX + (trigger.state[0] << 1) * this.mapScale / 2 + 1,
							this.mapOffsetY + (trigger.state[1] << 1) * this.mapScale / 2, this.mapScale > 2 ? 2 : 0,
							this.mapScale > 2 ? 2 : 0);
				}

				if (trigger.bounds[2] > 0 && trigger.bounds[3] > 0) {
					this.minimapGraphics.drawRect(this.mapOffsetX + trigger.state[0] * this.mapScale / 2 + 1,
							this.mapOffsetY + trigger.state[1] * this.mapScale / 2 + 1, 0, 0);
					this.minimapLargeGraphics.drawRect(this.mapOffsetX + (trigger.state[0] << 1) * this.mapScale / 2 + 1,
							this.mapOffsetY + (trigger.state[1] << 1) * this.mapScale / 2 + 1, this.mapScale > 2 ? 2 : 0,
							this.mapScale > 2 ? 2 : 0);
				}

				if (trigger.bounds[0] < 0 && trigger.bounds[3] > 0) {
					this.minimapGraphics.drawRect(this.mapOffsetX + trigger.state[0] * this.mapScale / 2,
							this.mapOffsetY + trigger.state[1] * this.mapScale / 2 + 1, 0, 0);
					this.minimapLargeGraphics.drawRect(this.mapOffsetX + (trigger.state[0] << 1) * this.mapScale / 2,
							this.mapOffsetY + (trigger.state[1] << 1) * this.mapScale / 2 + 1, this.mapScale > 2 ? 2 : 0,
							this.mapScale > 2 ? 2 : 0);
				}
			}
		}

		// A border is drawn around each image before both are converted, so the mask colour turns
		// transparent and everything else becomes translucent.
		this.minimapGraphics.drawRect(0, 0, this.mapHalfW + 1, this.mapHalfH + 1);
		this.minimap = makeTranslucent(this.minimap, 150, this.canvas.maskColor);
		this.minimapLargeGraphics.drawRect(0, 0, this.mapPixelW + 1, this.mapPixelH + 1);
		this.minimapLarge = makeTranslucent(this.minimapLarge, 150, this.canvas.maskColor);
		this.updateMinimapZoom();
	}

	// 把遮罩色变为全透明，其余像素设为半透明
	private static Image makeTranslucent(Image image, int alpha, int maskColor) {
		// Every pixel not equal to maskColor keeps its RGB with alpha 0x96, and matching pixels
		// become fully transparent. The result is a new immutable image, so the Graphics objects
		// made in buildMinimap no longer draw onto the image shown.
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; ++i) {
			if (pixels[i] != maskColor) {
				pixels[i] &= 0xffffff;
				pixels[i] |= 0x96000000;
			} else {
				pixels[i] = 0;
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	/**
	 * Grants an achievement at most once: marks it done, stores it as lastAchievement, sets
	 * achievementPending and adds its reward points. Thresholds include kills of 50, 300 and 500,
	 * gold spent of 1000 and 10000, total gold of 10000, 50000 and 300000, red and blue potions of
	 * 50 and 200, and stats[25] of 10, 30 and 60. Index 41 needs every specialItemsObtained flag,
	 * 44 tests soulPoints, and indices such as 5, 9 and 14 to 16 unlock on any call. A kill count
	 * of 300 with index 1 adds 30 points.
	 */
	final void unlockAchievement(int index, boolean flag) {
		switch (index) {
		case 0:
			if (this.killCount >= 50 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 1:
			if (this.killCount >= 300 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 2:
			if (this.killCount >= 500 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 3:
			if (this.goldSpent >= 1000 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 4:
			if (this.goldSpent >= 10000 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 6:
			if (BattleScreen.totalGold >= 10000 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 7:
			if (BattleScreen.totalGold >= 50000 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 8:
			if (BattleScreen.totalGold >= 300000 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 10:
			if (this.redPotionUses >= 50 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 11:
			if (this.redPotionUses >= 200 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 12:
			if (this.bluePotionUses >= 50 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 13:
			if (this.bluePotionUses >= 200 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 14:
		case 15:
		case 16:
			if (this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 17:
			if (this.player.stats[25] >= 10 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 18:
			if (this.player.stats[25] >= 30 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 19:
			if (this.player.stats[25] >= 60 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 24:
		case 25:
		case 26:
		case 27:
			if (this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 32:
		case 39:
			if (this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		case 41: {
			// allKilled ends false if any of the four flags is still 0.
			boolean allKilled = true;
			for (int i = 0; i < this.specialItemsObtained.length; ++i) {
				if (this.specialItemsObtained[i] == 0) {
					allKilled = false;
				}
			}

			if (allKilled && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		}
		case 44:
			if (this.player.soulPoints >= 99999 && this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
				return;
			}
			break;
		default:
			if (this.achievementDone[index] == 0) {
				this.achievementDone[index] = 1;
				this.lastAchievement = index;
				this.achievementPending = true;
				this.achievementPoints += this.achievementRewards[index];
			}
			break;
		}
	}

}
