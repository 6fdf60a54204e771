/*
 * Abstract canvas base that the game's drawing, data and input code builds on. loadSprites reads
 * one text description into flat id-indexed arrays (frameDefs, spriteImages, frameTexts,
 * frameInfo, entryData), plus a sprite bank and five named sheets. Every drawSprite overload ends
 * in the id-based one, which reads frameDefs. Tables filled through setTable are read by readField
 * and tableValue, whose row indexing matches the header-then-record pairs built by loadTable.
 * pollKey and pollPointer hand out the latched key and pointer once and clear them, while hitTest
 * maps a point to a code through the hotspots filled by setTouchArea.
 */
package app.inventory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 画布链的顶层：全局静态工具（表格读取、文本、绘制、输入辅助）与画布实例数据
 * （数据表、精灵、设置、触摸区、状态）。GameUtils、Utils 依次继承本类。
 * 精灵数据格式见 /sprites/sprites.txt 的说明（loadSprites）。
 */
public abstract class MainCanvas extends Canvas {

    // ---------------------------------------------------------------- 静态字段

    /** 屏幕尺寸 */
    public static short screenWidth, screenHeight;
    /** 全局文字字体 */
    public static Font font;
    /** 画布状态（102 = 挂起） */
    public static int appState;
    /** 脚本保存面板使用的状态码（103 = 存档面板显示中） */
    public static int savePanelState;
    /** 全局存档中的开关 */
    public static boolean enabled;

    /**
     * One shared generator behind randomInt.
     */
    private static final Random random = new Random();
    /** 位图数字字体的字形顺序：字符在此串中的位置 = 动画中的帧号 */
    public static final String GLYPHS = "0123456789/:%$*#@~";

    // ---------------------------------------------------------------- 数据表

    /** T1 装备表 */
    public Vector equipDefs;
    /** T2 杂物表 */
    public Vector itemDefs;
    /** T3 材料表 */
    public Vector materialDefs;
    /** T4 技能表 */
    public Vector skillDefs;
    /** T5 单位表 */
    public Vector unitDefs;
    /** T6 攻击表 */
    public Vector attackDefs;
    /** T7 配方/初始物品表 */
    public Vector recipeDefs;
    /** T8 任务表 */
    public Vector questDefs;
    /** 文本表 */
    public String[] texts;

    // ---------------------------------------------------------------- 精灵

    /** 世界精灵库 [spriteId][anim] → 全局帧号 */
    public short[][][] sprites;
    /** 每个精灵的参数：位0-3 周期，位4-9 类别，位10-15 投射参数 */
    public int[] spriteParams;
    /** 界面布局表（动画 = 菜单页，帧 = 锚点） */
    public Vector layoutSheet;
    /** 图标/HUD 表 */
    public Vector iconSheet;
    /** 界面框/光标表 */
    public Vector chromeSheet;
    /** 暴击伤害数字 / 普通伤害数字 */
    public Vector critDigits, hitDigits;

    /** 全局帧：{图片号, sx, sy, w, h, dx, dy}；图片号 -1 = 仅锚点，-2 = 纯色块(sx = 颜色)，-3 = 字形(sx = 字符，sy = 颜色)，-5 = 带深色描边的字形，-4 = 文字(sx = 颜色，f 行第 10 字段起为字串) */
    protected int[][] frameDefs = new int[0][];
    /** -4 文字帧的字串（f 行第 10 个字段起，sx = 颜色） */
    protected String[] frameTexts = new String[0];
    /** 帧信息字（getFrameInfo），-1 = 无 */
    protected int[] frameInfo = new int[0];
    /** 帧附加数据字（getFrameData） */
    protected int[] entryData = new int[0];
    /** 精灵图片 */
    protected Image[] spriteImages = new Image[0];

    // ---------------------------------------------------------------- 设置与小数组

    /** 设置与购买标志；flags、gameFlags 是同一数组（计费检查按这两个名字读） */
    public byte[] settings, flags, gameFlags;
    /**
     * The constructor sizes these to 8, 16, 1, 0, 64 and 1 entries; loadData replaces scripts with
     * the parsed script list.
     */
    public byte[] extraSettings;
    public byte[] mapData;
    public int[] bonusTable;
    public int[] scripts;
    public int[] spawnCounts;
    public int[] smsSent;
    /** 触摸区：{x1, y1, x2, y2, code}，空行全为 -1 */
    public int[][] hotspots;
    /**
     * Font height plus 2, set in setScreen.
     */
    public byte lineHeight;
    /**
     * loadData sets this to opaque white.
     */
    public int maskColor;
    public int animFrame;
    public int scrollPos, scrollMax;
    /**
     * nextFrame adds Utils.FRAME_TIME to its elapsed count on each call.
     */
    public FrameTimer timer = new FrameTimer();
    /** 玩家外观：[0] 武器，[1] 头盔 */
    public short[] appearance = new short[2];

    // ---------------------------------------------------------------- 状态

    /** 脚本/菜单结束后返回的世界状态 */
    public byte screenState = 4;
    public byte menuState;
    public int stateBeforeSavePanel;
    public boolean paused, started, soundOn, musicOn, autoStart;
    public byte language;
    public int reviveCount;
    public boolean inputLocked, redraw;
    public int progress;
    public boolean lockFlag, pendingFlag;
    /** 背景音乐：曲目(-1 无)、模式 */
    public byte musicTrack, musicMode;
    public boolean ready;
    public GameWorld activeGame;
    public SaveSlotMenu panel, saveMenu;
    /** 输入锁存：按键码(0 = 无)、指针 (x<<16)|y (0 = 无)、指针按住 */
    public int latchedKey;
    public int latchedPointer;
    public boolean pointerHeld;
    /**
     * Written only through setActive and read only through isQuitting.
     */
    private boolean quitting;

    /** 计时器对象 */
    public static class FrameTimer {
        /**
         * Sum of the delays nextFrame has passed to Thread.sleep, so it counts milliseconds.
         */
        public int elapsed;
    }

    public MainCanvas() {
        // 触摸坐标按 240x320 设计；构造时 getWidth() 尚不可靠
        setScreen(240, 320, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // hotspots must exist before clearTouchAreas runs. That method sets every row to -1 so an
        // empty row never matches in hitTest.
        hotspots = new int[32][5];
        clearTouchAreas();
        // One array under three names: a write through settings is seen through flags and
        // gameFlags.
        flags = gameFlags = settings = new byte[8];
        extraSettings = new byte[8];
        mapData = new byte[16];
        bonusTable = new int[1];
        scripts = new int[0];
        spawnCounts = new int[64];
        smsSent = new int[1];
    }

    /** 设置屏幕尺寸与字体 */
    public void setScreen(int w, int h, Font f) {
        // These fields are static, so this changes the size and font for every canvas.
        screenWidth = (short) w;
        screenHeight = (short) h;
        font = f;
        // A 14-pixel font gives a line height of 16; the value is kept as a byte.
        lineHeight = (byte) (f.getHeight() + 2);
    }

    // ---------------------------------------------------------------- 数据表赋值（供 loadData 使用）

    /** kind: 1 装备 2 杂物 3 材料 4 技能 5 单位 6 攻击 7 配方 8 任务 */
    public void setTable(int kind, Vector t) {
        // Kinds outside 1..8 are ignored and leave every table as it was.
        switch (kind) {
            case 1: equipDefs = t; break;
            case 2: itemDefs = t; break;
            case 3: materialDefs = t; break;
            case 4: skillDefs = t; break;
            case 5: unitDefs = t; break;
            case 6: attackDefs = t; break;
            case 7: recipeDefs = t; break;
            case 8: questDefs = t; break;
            default: break;
        }
    }

    public void setTexts(String[] t) {
        texts = t;
    }

    // ---------------------------------------------------------------- 表格读取

    /** out != null：out[0] = 单元格文本，返回 0；out == null：返回数值单元格 */
    public static int readField(Vector t, int row, int col, int sub, String[] out, boolean f) {
        // Cleared first so a failed lookup leaves "" rather than a stale value.
        if (out != null) {
            out[0] = "";
        }
        // Elements 0 and 1 are the header cells and their empty value array. Row 0 therefore sits
        // at 2 and 3, and row 3 at 8 and 9.
        int i = 2 + (row << 1);
        // Needs i + 1 inside the table so both the cells and the values exist.
        if (t == null || row < 0 || col < 0 || i + 1 >= t.size()) {
            return 0;
        }
        if (out != null) {
            String[] cells = (String[]) t.elementAt(i);
            if (cells != null && col < cells.length && cells[col] != null) {
                out[0] = cells[col];
            }
            return 0;
        }
        int[] nums = (int[]) t.elementAt(i + 1);
        // A column past the value array, such as any column of a short row, reads as 0.
        return nums != null && col < nums.length ? nums[col] : 0;
    }

    /** 数值读取；out != null 时数值也存入 out[0] */
    public static int tableValue(Vector t, int row, int col, int sub, short[] out, boolean f) {
        int v = readField(t, row, col, sub, null, f);
        if (out != null && out.length > 0) {
            // Cut to a short, so 70000 is stored as 4464.
            out[0] = (short) v;
        }
        return v;
    }

    // ---------------------------------------------------------------- 文本

    /** 按单字符切分，保留空字段，至少返回一个元素 */
    public static String[] split(String s, char c) {
        // null is treated as the empty string, which gives {""}.
        if (s == null) {
            s = "";
        }
        Vector v = new Vector();
        int start = 0, p;
        // Empty fields are kept: "a,,b" gives three parts and "a," gives {"a", ""}.
        while ((p = s.indexOf(c, start)) >= 0) {
            v.addElement(s.substring(start, p));
            start = p + 1;
        }
        v.addElement(s.substring(start));
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    public static String[] splitLines(String s) { return split(s, '\n'); }

    /** 按像素宽度折行；保留 '\n'；markup 为 true 时 "&数字" 与 '|' 不计宽度 */
    public static String[] wrapText(String s, int width, boolean markup, int a, boolean b) {
        // Each '\n' paragraph is wrapped on its own, so an empty paragraph still yields an empty
        // line.
        String[] paras = split(s, '\n');
        Vector out = new Vector();
        for (int k = 0; k < paras.length; k++) {
            String p = paras[k];
            int start = 0, w = 0;
            for (int i = 0; i < p.length(); i++) {
                char ch = p.charAt(i);
                int cw;
                // Markup is skipped only for width and stays in the returned line text. An '&'
                // followed by a digit skips that digit as well.
                if (markup && ch == '&' && i + 1 < p.length() && Character.isDigit(p.charAt(i + 1))) {
                    i++;
                    continue;
                } else if (markup && ch == '|') {
                    continue;
                }
                cw = font.charWidth(ch);
                // Breaks before the character that would overflow, at any character rather than
                // between words; i > start keeps at least one character per line. With width 20
                // and 8-pixel characters, "abcd" becomes "ab" and "cd".
                if (w + cw > width && i > start) {
                    out.addElement(p.substring(start, i));
                    start = i;
                    w = 0;
                }
                w += cw;
            }
            out.addElement(p.substring(start));
        }
        String[] r = new String[out.size()];
        out.copyInto(r);
        return r;
    }

    /** 可见文字的像素宽度（跳过 "&数字" 与 '|'） */
    public static int measureText(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Uses the same skipping as wrapText with markup on; an '&' not followed by a digit is
            // measured.
            if (ch == '&' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                i++;
            } else if (ch != '|') {
                w += font.charWidth(ch);
            }
        }
        return w;
    }

    /** 多行文本的第 index 行（从 0 开始），越界返回 "" */
    public static String pickString(String s, int index) {
        String[] lines = split(s, '\n');
        return index >= 0 && index < lines.length ? lines[index] : "";
    }

    // ---------------------------------------------------------------- 静态绘制

    /** 带描边的文字（c2 = 描边/阴影色：四周 1 像素加右下阴影，浅色底上也可读） */
    public static void drawText(String s, int x, int y, Graphics g, int c, int c2, int anchor) {
        // null draws nothing.
        if (s == null) {
            return;
        }
        g.setFont(font);
        g.setColor(c2);
        // Draws five passes in c2 at (-1,0), (1,0), (0,-1), (0,1) and (1,1) around the text, then
        // the text in c on top.
        for (int i = 0; i < 5; i++) {
            g.drawString(s, x + (i == 0 ? -1 : i == 1 || i == 4 ? 1 : 0), y + (i == 2 ? -1 : i == 3 || i == 4 ? 1 : 0), anchor);
        }
        g.setColor(c);
        g.drawString(s, x, y, anchor);
    }

    /** 全屏半透明覆盖，透明度取 |level| */
    public static void drawFade(Graphics g, int colour, int level) {
        // The sign of level is dropped and the alpha is capped at 255; a level of 0 draws nothing.
        int a = level < 0 ? -level : level;
        if (a > 255) {
            a = 255;
        }
        if (a == 0) {
            return;
        }
        // One 16-row strip of the ARGB colour is built and tiled down the screen; the last tile
        // may pass the bottom edge.
        int[] strip = new int[screenWidth * 16];
        int argb = (a << 24) | (colour & 0xFFFFFF);
        for (int i = 0; i < strip.length; i++) {
            strip[i] = argb;
        }
        Image img = Image.createRGBImage(strip, screenWidth, 16, true);
        // The clip is set to the full screen and left that way.
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int y = 0; y < screenHeight; y += 16) {
            g.drawImage(img, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---------------------------------------------------------------- 输入与几何

    /** 按键移动索引：mode 位0 左右键，位1 上下键，位2 循环（否则夹紧） */
    public static int stepIndex(int cur, int n, int key, int mode) {
        return clampIndex(cur, n, key, mode, 1);
    }

    public static int clampIndex(int cur, int n, int key, int mode, int step) {
        // With no items the index is always 0.
        if (n <= 0) {
            return 0;
        }
        int d = 0;
        if ((mode & 1) != 0) {
            // With bit 0, -3 or KEY_NUM4 steps back and -4 or KEY_NUM6 steps forward. Bit 1 does
            // the same with -1/KEY_NUM2 and -2/KEY_NUM8.
            if (key == -3 || key == KEY_NUM4) {
                d = -1;
            } else if (key == -4 || key == KEY_NUM6) {
                d = 1;
            }
        }
        if ((mode & 2) != 0) {
            if (key == -1 || key == KEY_NUM2) {
                d = -1;
            } else if (key == -2 || key == KEY_NUM8) {
                d = 1;
            }
        }
        // Any other key returns cur unchanged, even when cur is out of range.
        if (d == 0) {
            return cur;
        }
        // A step of zero or less counts as 1.
        int v = cur + d * (step > 0 ? step : 1);
        // Wrapping: cur 0, n 5, back gives -1 % 5 = -1, which becomes 4. Clamping: cur 4, n 5,
        // forward gives 5, which is held at 4.
        if ((mode & 4) != 0) {
            v %= n;
            if (v < 0) {
                v += n;
            }
        } else if (v < 0) {
            v = 0;
        } else if (v >= n) {
            v = n - 1;
        }
        return v;
    }

    /** 点是否在 {左, 上, 右, 下} 内 */
    public static boolean inRect(int[] r, int x, int y) {
        // Edges are inclusive here, unlike hitTest, which excludes the right and bottom edges.
        return r != null && x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    public static boolean intersects(short[] a, short[] b) {
        // Boxes are {left, top, right, bottom}; the strict tests mean that boxes which only touch
        // do not intersect.
        return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** 网格点击：返回 行*列数+列，未命中返回 -1 */
    public static int hitGrid(int px, int py, int rows, int cols, int left, int top, int cw, int ch, int gx, int gy) {
        if (px < left || py < top || cw <= 0 || ch <= 0) {
            return -1;
        }
        // Cells are cw by ch, with gaps gx and gy after each. With left 10, cw 20 and gx 4, px 35
        // gives column 25 / 24 = 1 with remainder 1, a hit. px 32 gives remainder 22 ≥ 20, which
        // lies in the gap and returns -1.
        int c = (px - left) / (cw + gx), r = (py - top) / (ch + gy);
        if (c >= cols || r >= rows || (px - left) % (cw + gx) >= cw || (py - top) % (ch + gy) >= ch) {
            return -1;
        }
        return r * cols + c;
    }

    public static int randomInt(int n) {
        // >>> 1 clears the sign bit, so the result lies in 0..n-1.
        return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
    }

    // ---------------------------------------------------------------- 数组存取（type 1 = int[]，2 = short[]）

    public static Object readArray(DataInputStream in, int z, int type) throws IOException {
        int n = in.readInt();
        // A negative length, as writeArray writes for null, reads back as null.
        if (n < 0) {
            return null;
        }
        // Type 1 reads ints; any other type reads shorts.
        if (type == 1) {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) {
                a[i] = in.readInt();
            }
            return a;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    public static void writeArray(DataOutputStream out, Object o, int type) throws IOException {
        // The element width follows the array's runtime class, so the reader must pass type 1 for
        // an int[] and another type for a short[].
        if (o == null) {
            out.writeInt(-1);
        } else if (o instanceof int[]) {
            int[] a = (int[]) o;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeInt(a[i]);
            }
        } else {
            short[] a = (short[]) o;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeShort(a[i]);
            }
        }
    }

    /** 设置退出标志 */
    static void setActive(Utils c, boolean v) {
        ((MainCanvas) c).quitting = v;
    }

    protected final boolean isQuitting() {
        return quitting;
    }

    // ---------------------------------------------------------------- 精灵加载

    /**
     * 从 /sprites/sprites.txt 载入帧、精灵库与界面表。每行一项，# 开头为注释：
     * i 号 路径（图片）；f 号 图 x y 宽 高 dx dy [文字]（帧：图 -1 空，-2 填色，-3/-5 字符，-4 文字，-6 两帧叠画）；
     * e 号 值（帧信息）；d 起始号 值…（表数据）；s 表名（LAYOUT ICONS CHROME CRIT HIT，其后的 a 行属于该界面表）；
     * b 起-止 参数 动画数 [+id]（精灵库项，其后的 a 行属于这些精灵）；a 动画号 帧…（起-止为一段帧，动画号 -1 填满空动画）。
     */
    public void loadSprites() {
        // Entries are stored by id through set, which pads with nulls, so ids may come in any
        // order and gaps stay null.
        Vector imgs = new Vector(), frames = new Vector(), infos = new Vector(), words = new Vector(), strs = new Vector();
        Vector bank = new Vector(), params = new Vector();
        Vector[] sheets = new Vector[5];
        String[] names = {"LAYOUT", "ICONS", "CHROME", "CRIT", "HIT"};
        for (int i = 0; i < 5; i++) {
            sheets[i] = new Vector();
        }
        Vector cur = null;
        // cur points at the sheet named by the last s line, and curSprite..lastTo at the ids of
        // the last b line. Each of those line kinds clears the other's target, so a lines go to
        // only one target.
        int curSprite = -1, lastTo = -1;
        String[] lines = split(readResource("/sprites/sprites.txt"), '\n');
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // Fields are split on single spaces after the line is trimmed.
            String[] p = split(line, ' ');
            char k = p[0].charAt(0);
            // A bad line is reported with its 1-based number and skipped, and parsing goes on.
            // Anything that line stored before the failure remains.
            try {
                if (k == 'i') {
                    InputStream in = getClass().getResourceAsStream(p[2]);
                    set(imgs, parse(p[1]), Image.createImage(in));
                    in.close();
                } else if (k == 'f') {
                    // Seven numbers come from fields 2 to 8: image, sx, sy, w, h, dx, dy.
                    int[] d = new int[7];
                    for (int i = 0; i < 7; i++) {
                        d[i] = parse(p[i + 2]);
                    }
                    set(frames, parse(p[1]), d);
                    // With more than nine fields, the lengths of the first nine plus their
                    // separators give where field 10 begins, so the text keeps its inner spaces.
                    // "f 5 -4 0xFFFFFF 0 0 0 0 0 Hello world" stores "Hello world"; without text
                    // the entry is null.
                    int at = 0;
                    for (int i = 0; i < 9 && p.length > 9; i++) {
                        at += p[i].length() + 1;
                    }
                    set(strs, parse(p[1]), p.length > 9 ? line.substring(at) : null);
                } else if (k == 'e') {
                    set(infos, parse(p[1]), new Integer(parse(p[2])));
                } else if (k == 'd') {
                    // Values go to consecutive indices: "d 10 1 2 3" sets entries 10, 11 and 12.
                    int at = parse(p[1]);
                    for (int i = 2; i < p.length; i++) {
                        set(words, at++, new Integer(parse(p[i])));
                    }
                } else if (k == 's') {
                    // An unknown sheet name leaves both targets cleared, so the a lines after it
                    // are ignored.
                    curSprite = -1;
                    cur = null;
                    for (int i = 0; i < 5; i++) {
                        if (names[i].equals(p[1])) {
                            cur = sheets[i];
                        }
                    }
                } else if (k == 'b') {
                    // Takes a single id or a range. "b 4-6 3 2 +id" gives ids 4, 5 and 6 two empty
                    // animation slots each, with params 3 | id << 4: 67, 83 and 99.
                    String[] ids = split(p[1], '-');
                    int from = parse(ids[0]), to = parse(ids[ids.length - 1]);
                    int count = parse(p[3]);
                    for (int id = from; id <= to; id++) {
                        set(params, id, new Integer(parse(p[2]) | (p.length > 4 && "+id".equals(p[4]) ? id << 4 : 0)));
                        set(bank, id, new short[count][]);
                    }
                    // 后续 a 行作用于 from..to 全部精灵
                    curSprite = from;
                    lastTo = to;
                    cur = null;
                } else if (k == 'a') {
                    int anim = parse(p[1]);
                    short[] seq = parseFrames(p);
                    if (cur != null) {
                        set(cur, anim, seq);
                    } else if (curSprite >= 0) {
                        for (int id = curSprite; id <= lastTo; id++) {
                            short[][] s = (short[][]) bank.elementAt(id);
                            // Every id in the range gets the same array. Animation -1 fills only
                            // slots still null, so it covers what earlier a lines left empty, and
                            // a later a line for a given slot still replaces it. Indices past the
                            // slot count are ignored.
                            if (anim == -1) {
                                for (int j = 0; j < s.length; j++) {
                                    if (s[j] == null) {
                                        s[j] = seq;
                                    }
                                }
                            } else if (anim < s.length) {
                                s[anim] = seq;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("sprites.txt " + (l + 1) + ": " + e);
            }
        }
        // The Vectors become arrays here. Missing frames and images stay null, missing frame info
        // becomes -1, and missing data words and params become 0.
        spriteImages = new Image[imgs.size()];
        imgs.copyInto(spriteImages);
        frameDefs = new int[frames.size()][];
        frames.copyInto(frameDefs);
        frameTexts = new String[strs.size()];
        strs.copyInto(frameTexts);
        frameInfo = new int[infos.size()];
        for (int i = 0; i < frameInfo.length; i++) {
            Object o = infos.elementAt(i);
            frameInfo[i] = o == null ? -1 : ((Integer) o).intValue();
        }
        entryData = new int[words.size()];
        for (int i = 0; i < entryData.length; i++) {
            Object o = words.elementAt(i);
            entryData[i] = o == null ? 0 : ((Integer) o).intValue();
        }
        short[][][] b = new short[bank.size()][][];
        bank.copyInto(b);
        sprites = b;
        int[] sp = new int[params.size()];
        for (int i = 0; i < sp.length; i++) {
            Object o = params.elementAt(i);
            sp[i] = o == null ? 0 : ((Integer) o).intValue();
        }
        spriteParams = sp;
        layoutSheet = sheets[0];
        iconSheet = sheets[1];
        chromeSheet = sheets[2];
        critDigits = sheets[3];
        hitDigits = sheets[4];
    }

    private static short[] parseFrames(String[] p) {
        Vector v = new Vector();
        for (int i = 2; i < p.length; i++) {
            String[] r = split(p[i], '-');
            // A token starting with '-', like -1, or one without a dash is a single number. "a 0
            // 1-3 7" yields {1, 2, 3, 7}, and a reversed range such as 6-3 yields nothing.
            if (p[i].startsWith("-") || r.length < 2) {
                v.addElement(new Integer(parse(p[i])));
            } else {
                for (int f = parse(r[0]); f <= parse(r[1]); f++) {
                    v.addElement(new Integer(f));
                }
            }
        }
        short[] s = new short[v.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((Integer) v.elementAt(i)).intValue();
        }
        return s;
    }

    private static int parse(String s) {
        // A "0x" prefix marks hex, so "0xFF" is 255; anything else is decimal.
        if (s.startsWith("0x")) {
            return Integer.parseInt(s.substring(2), 16);
        }
        return Integer.parseInt(s);
    }

    private static void set(Vector v, int i, Object o) {
        // Pads with null up to index i before storing.
        while (v.size() <= i) {
            v.addElement(null);
        }
        v.setElementAt(o, i);
    }

    /** 读取 UTF-8 资源为字符串，失败返回 "" */
    public static String readResource(String name) {
        try {
            InputStream in = MainCanvas.class.getResourceAsStream(name);
            // A missing resource or any read or decode error gives "".
            if (in == null) {
                return "";
            }
            byte[] buf = new byte[4096];
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            int n;
            // Stops when read returns no bytes. The bytes are collected first and decoded as UTF-8
            // in one step, so a multi-byte character split across 4096-byte reads stays whole.
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
            }
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- 精灵绘制

    /** 画一个全局帧 */
    public void drawSprite(Graphics g, int id, int x, int y, short[] clip) {
        // Ids out of range or unset draw nothing, and image -1 marks an anchor only.
        if (id < 0 || id >= frameDefs.length || frameDefs[id] == null) {
            return;
        }
        int[] f = frameDefs[id];
        if (f[0] == -1) {
            return;
        }
        // The caller's clip is saved and restored at the end. The clip argument, given as {left,
        // top, right, bottom}, therefore only narrows this one frame.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clip != null) {
            g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        int px = x + f[5], py = y + f[6];
        if (f[0] >= 0 && f[0] < spriteImages.length && spriteImages[f[0]] != null) {
            Image img = spriteImages[f[0]];
            // Width and height are cut to stay inside the image: with image width 64, sx 60 and w
            // 8, only 4 columns are drawn.
            int w = Math.min(f[3], img.getWidth() - f[1]), h = Math.min(f[4], img.getHeight() - f[2]);
            if (w > 0 && h > 0) {
                g.drawRegion(img, f[1], f[2], w, h, 0, px, py, Graphics.TOP | Graphics.LEFT);
            }
        } else if (f[0] == -2) {
            g.setColor(f[1]);
            g.fillRect(px, py, f[3], f[4]);
        } else if (f[0] == -3 || f[0] == -5) {
            g.setFont(font);
            // For -5, four outline passes in 0x202020 go left, right, up and down; -3 starts at 4
            // and skips them. The character comes from sx and its colour from sy.
            for (int i = f[0] == -5 ? 0 : 4; i < 4; i++) {
                g.setColor(0x202020);
                g.drawChar((char) f[1], px + (i == 0 ? -1 : i == 1 ? 1 : 0), py + (i == 2 ? -1 : i == 3 ? 1 : 0), Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(f[2]);
            g.drawChar((char) f[1], px, py, Graphics.TOP | Graphics.LEFT);
        } else if (f[0] == -6) { // 成对：先画帧 sx 再画帧 sy（如单位加上其技能特效）
            // A part equal to this id becomes -1, which the range check rejects. Parts are drawn
            // at this frame's offset position, so their own offsets add to it, under the clip
            // already narrowed here.
            drawSprite(g, f[1] == id ? -1 : f[1], px, py, null);
            drawSprite(g, f[2] == id ? -1 : f[2], px, py, null);
        } else if (f[0] == -4 && id < frameTexts.length && frameTexts[id] != null) {
            g.setFont(font);
            g.setColor(f[1]);
            g.drawString(frameTexts[id], px, py, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** 画表中动画的一帧；frame = -1 画整个动画的所有帧 */
    public void drawSprite(Graphics g, Vector sheet, int x, int y, int anim, int frame, short[] clip) {
        // frame -1 draws every frame of the animation at the same origin, stacked in order.
        if (sheet == null || anim < 0 || anim >= sheet.size()) {
            return;
        }
        short[] a = (short[]) sheet.elementAt(anim);
        if (a == null) {
            return;
        }
        if (frame == -1) {
            for (int i = 0; i < a.length; i++) {
                drawSprite(g, a[i], x, y, clip);
            }
        } else if (frame >= 0 && frame < a.length) {
            drawSprite(g, a[frame], x, y, clip);
        }
    }

    /** 画动画的第 frame 帧（按长度取模） */
    public void drawSprite(Graphics g, short[] anim, int x, int y, int frame, int unused, short[] clip) {
        if (anim == null || anim.length == 0) {
            return;
        }
        // Negative frames wrap: -1 with four frames gives 3.
        frame %= anim.length;
        if (frame < 0) {
            frame += anim.length;
        }
        drawSprite(g, anim[frame], x, y, clip);
    }

    /** 面板：底色 rgb，c = -1 为高亮内框 */
    public void drawPanel(Graphics g, int x, int y, int w, int h, int rgb, int tw, int th, int a, int b, int c, boolean d) {
        // The clip is reset to the full screen and not restored. Two 1-pixel borders follow the
        // fill, in gold tones when c is -1 and brown tones otherwise.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        g.setColor(c == -1 ? 0xFFCC00 : 0x6B4A2B);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(c == -1 ? 0xFFEE88 : 0xB08850);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** 位图数字文字：ICONS 表动画 fontAnim，每字 adv 像素；缺图时用 font 画字符 */
    public void drawImageText(Graphics g, int x, int y, String s, boolean b, short[] clip, int fontAnim, int adv) {
        if (s == null) {
            return;
        }
        short[] a = iconSheet != null && fontAnim >= 0 && fontAnim < iconSheet.size() ? (short[]) iconSheet.elementAt(fontAnim) : null;
        for (int i = 0; i < s.length(); i++) {
            // A character's position in GLYPHS picks its frame from the animation: '/' is at 10,
            // so it uses a[10]. Each character moves adv pixels to the right.
            int gi = GLYPHS.indexOf(s.charAt(i));
            int id = a != null && gi >= 0 && gi < a.length ? a[gi] : -1;
            drawGlyph(g, id, x + i * adv, y, s.charAt(i), 0xFFFFFF, clip);
        }
    }

    /** 字形帧缺失时用 font 画字符（'~' 为空白占位） */
    private void drawGlyph(Graphics g, int id, int x, int y, char ch, int colour, short[] clip) {
        // Without a frame the character is drawn in colour with font under the optional clip; '~'
        // leaves a blank.
        if (id >= 0 && id < frameDefs.length && frameDefs[id] != null) {
            drawSprite(g, id, x, y, clip);
        } else if (ch != '~') {
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), chh = g.getClipHeight();
            if (clip != null) {
                g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            }
            g.setFont(font);
            g.setColor(colour);
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(cx, cy, cw, chh);
        }
    }

    /** 伤害数字弹出：表的动画 0 为数字字形，动画 1 每帧的偏移为弹出轨迹 */
    public void drawText(Graphics g, Vector fnt, int x, int y, int frame, String s, short[] clip) {
        if (fnt == null || fnt.size() < 2 || s == null) {
            return;
        }
        // Animation 1 moves the text. frame is clamped to the last entry, so frame 99 with five
        // entries uses path[4], and that frame's dx and dy are added.
        short[] path = (short[]) fnt.elementAt(1);
        if (path != null && path.length > 0) {
            int f = path[Math.max(0, Math.min(frame, path.length - 1))];
            if (f >= 0 && f < frameDefs.length && frameDefs[f] != null) {
                x += frameDefs[f][5];
                y += frameDefs[f][6];
            }
        }
        short[] glyphs = (short[]) fnt.elementAt(0);
        // Centred on x using the width of '0' per character: "123" with 6-pixel digits starts 9
        // pixels to the left.
        int adv = font.charWidth('0');
        x -= s.length() * adv / 2;
        for (int i = 0; i < s.length(); i++) {
            int gi = GLYPHS.indexOf(s.charAt(i));
            int id = glyphs != null && gi >= 0 && gi < glyphs.length ? glyphs[gi] : -1;
            // The yellow or red colour is used only for characters drawn without a glyph frame.
            drawGlyph(g, id, x + i * adv, y, s.charAt(i), fnt == critDigits ? 0xFFE040 : 0xFF4040, clip);
        }
    }

    // ---------------------------------------------------------------- 布局与帧数据

    /** 表在 (ox, oy) 绘制时第 anim 动画第 frame 帧的位置：{x, y, x+w, y+h} */
    public short[] layoutRect(short[] out, Vector sheet, int ox, int oy, int anim, int frame) {
        // A null or too short out is replaced by a new array, which is returned.
        if (out == null || out.length < 4) {
            out = new short[4];
        }
        int dx = 0, dy = 0, w = 0, h = 0;
        if (sheet != null && anim >= 0 && anim < sheet.size()) {
            short[] a = (short[]) sheet.elementAt(anim);
            if (a != null && frame >= 0 && frame < a.length && a[frame] >= 0 && a[frame] < frameDefs.length && frameDefs[a[frame]] != null) {
                int[] f = frameDefs[a[frame]];
                dx = f[5];
                dy = f[6];
                w = f[3];
                h = f[4];
            }
        }
        // A missing frame gives an empty box at (ox, oy).
        out[0] = (short) (ox + dx);
        out[1] = (short) (oy + dy);
        out[2] = (short) (ox + dx + w);
        out[3] = (short) (oy + dy + h);
        return out;
    }

    /** 帧放在 (x, y) 时的包围盒 {左, 上, 右, 下} */
    public void measureSprite(int x, int y, int id, short[] out, int flags) {
        // Unlike layoutRect, out must be supplied; an unknown id gives an empty box at (x, y).
        int[] f = id >= 0 && id < frameDefs.length ? frameDefs[id] : null;
        out[0] = (short) (x + (f == null ? 0 : f[5]));
        out[1] = (short) (y + (f == null ? 0 : f[6]));
        out[2] = (short) (out[0] + (f == null ? 0 : f[3]));
        out[3] = (short) (out[1] + (f == null ? 0 : f[4]));
    }

    /** 帧信息字：位19-22 每帧节拍，位8-18 碰撞框数据号(2047 无)，位0-7 边界数据号(255 无)；-1 = 无 */
    public int getFrameInfo(int id) {
        return id >= 0 && id < frameInfo.length ? frameInfo[id] : -1;
    }

    /** 帧附加数据字；越界（含 -1）返回 0 */
    public int getFrameData(int index) {
        return index >= 0 && index < entryData.length ? entryData[index] : 0;
    }

    // ---------------------------------------------------------------- 文本查询与外观

    public String getText(int i, int line) {
        // Returns the given line of entry i; the result is "" when i or line is out of range or
        // texts is unset.
        return texts != null && i >= 0 && i < texts.length ? pickString(texts[i], line) : "";
    }

    /** part 0 武器、1 头盔的外观号 */
    public void setAppearance(int part, int id) {
        if (part >= 0 && part < appearance.length) {
            appearance[part] = (short) id;
        }
    }

    // ---------------------------------------------------------------- 触摸区

    public void setTouchArea(int id, int x, int y, int w, int h, int code) {
        if (id < 0) {
            return;
        }
        if (id >= hotspots.length) {
            // Grows to id + 8 rows and marks the new rows unused with -1: id 40 with 32 rows gives
            // 48.
            int[][] n = new int[id + 8][];
            System.arraycopy(hotspots, 0, n, 0, hotspots.length);
            for (int i = hotspots.length; i < n.length; i++) {
                n[i] = new int[]{-1, -1, -1, -1, -1};
            }
            hotspots = n;
        }
        int[] r = hotspots[id];
        r[0] = x;
        r[1] = y;
        // Width and height are turned into right and bottom edges, which hitTest treats as
        // exclusive.
        r[2] = x + w;
        r[3] = y + h;
        r[4] = code;
    }

    /** 返回包含该点的触摸区的键码，无则 0 */
    public int hitTest(int x, int y) {
        // Rows are tried in id order and the first match wins; rows with code -1 are skipped. A
        // code of 0 can't be told apart from a miss.
        for (int i = 0; i < hotspots.length; i++) {
            int[] r = hotspots[i];
            if (r[4] != -1 && x >= r[0] && x < r[2] && y >= r[1] && y < r[3]) {
                return r[4];
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- 输入复位

    /** 清按键锁存 */
    public void clearKeys() {
        latchedKey = 0;
    }

    /** 清指针锁存 */
    public void clearPointer() {
        latchedPointer = 0;
    }

    /** 清全部触摸区与锁存 */
    public void clearTouchAreas() {
        // Also clears both latches, so input waiting from before the areas change is dropped.
        for (int i = 0; i < hotspots.length; i++) {
            int[] r = hotspots[i];
            r[0] = r[1] = r[2] = r[3] = r[4] = -1;
        }
        latchedKey = 0;
        latchedPointer = 0;
    }

    public void clearInput() { clearKeys(); clearPointer(); }

    // ---------------------------------------------------------------- 模态循环

    /** 取走锁存的按键码，0 = 无 */
    public int pollKey() {
        // Read-and-clear: each latched key is handed out once.
        int k = latchedKey;
        latchedKey = 0;
        return k;
    }

    /** 取走锁存的指针 (x<<16)|y，0 = 无 */
    public int pollPointer() {
        int p = latchedPointer;
        latchedPointer = 0;
        return p;
    }

    /** 画一帧并等待，不更新世界 */
    public void nextFrame() {
        // serviceRepaints makes the paint finish before the sleep. elapsed grows by FRAME_TIME
        // even when the sleep is interrupted.
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(Utils.FRAME_TIME);
        } catch (InterruptedException e) {
        }
        timer.elapsed += Utils.FRAME_TIME;
    }

    /** 触摸悬停位置（无悬停效果） */
    public void setHover(int x, int y) {
    }

    /** 声音提示（无音频实现） */
    public void playSound(int id) {
    }

    /** 背景音乐选择：a 曲目(-1 无)，b 模式；只记录 */
    public void playMusic(int a, int b) {
        // Both values are kept as bytes, and no music is played here.
        musicTrack = (byte) a;
        musicMode = (byte) b;
    }
}
