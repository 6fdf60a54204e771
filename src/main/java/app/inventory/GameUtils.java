/*
 * Loads the game's text data into the canvas and one scene into a GameWorld. loadData fills the
 * eight tables through loadTable in TABLES order, gathers numbered text entries into texts, and
 * reads the global script list as hex numbers. loadScene reads a scene file line by line,
 * dispatching on the first character, then turns the 'M' rows into tileGrid through a character
 * legend and sizes the view and script arrays. readLines, toInts and toInt do the line and number
 * parsing on top of the inherited split and readResource. loadScene returns false when the file is
 * too short or its map, attribute or tileset lines are absent.
 */
package app.inventory;

import java.util.Vector;

/**
 * 数据载入：数据表、文本（loadData）与场景的地图、图块、对象和脚本（loadScene）。
 * 数据表 /data/NAME.txt：首行表头，每行一条记录，制表符分隔；文本 /data/texts.txt：行 "@N" 开始 texts[N]；
 * 全局脚本 /data/scripts.txt：十六进制指令。场景 /data/sN.txt 每行一项：A 图块(帧 标志)…，O/U 对象/单位图块集
 * （精灵号），K 字符 图块 对象 精灵 脚本，M 地图行（每字符一格），S 脚本号 指令…，X 脚本号 文本（"\n" 换行）。
 */
public abstract class GameUtils extends MainCanvas {

    /** 数据表文件，顺序即 setTable 的种类 1..8 */
    private static final String[] TABLES = { "equip", "items", "materials", "skills", "units", "attacks", "recipes", "quests" };

    /** 读入全部数据表、文本、全局脚本与小数组 */
    public void loadData() {
        // Table k goes to kind k + 1, so TABLES must stay in the order of setTable's switch: equip
        // is kind 1 and quests is kind 8.
        for (int k = 0; k < TABLES.length; k++) {
            setTable(k + 1, loadTable("/data/" + TABLES[k] + ".txt"));
        }
        // 文本：以 "@N" 行开始第 N 条，后续行以 '\n' 连接
        Vector entries = new Vector();
        String[] lines = readLines("/data/texts.txt");
        int index = -1;
        StringBuffer sb = null;
        // The loop runs one step past the end with a made-up "@" line so that the last entry gets
        // stored. Text before the first "@N" line is dropped because index starts at -1.
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i] : "@";
            if (line.length() > 0 && line.charAt(0) == '@') {
                if (index >= 0) {
                    // Pads with empty strings so entry N can be stored even when numbers are
                    // skipped; a repeated N overwrites the earlier entry.
                    while (entries.size() <= index) {
                        entries.addElement("");
                    }
                    entries.setElementAt(sb == null ? "" : sb.toString(), index);
                }
                // A bare "@" ends collection by setting index to -1. toInt turns a non-numeric tag
                // into 0, and a negative tag makes the following lines ignored.
                index = line.length() > 1 ? toInt(line.substring(1)) : -1;
                sb = null;
            } else if (index >= 0) {
                // Lines are joined with '\n': "@5", "a", "b" gives texts[5] = "a\nb". An "@N" with
                // no lines after it stores "".
                sb = sb == null ? new StringBuffer(line) : sb.append('\n').append(line);
            }
        }
        // There are at least 88 slots and each unset one holds "", so indices below 88 never run
        // past the end.
        String[] t = new String[Math.max(entries.size(), 88)];
        for (int i = 0; i < t.length; i++) {
            t[i] = i < entries.size() ? (String) entries.elementAt(i) : "";
        }
        setTexts(t);
        // The scripts file is split on single spaces; each token is trimmed and read as hex, and
        // empty tokens from repeated spaces are dropped.
        scripts = toInts(split(readResource("/data/scripts.txt"), ' '), 0, 16);
        maskColor = 0xFFFFFFFF;
    }

    /** 读入场景 /data/sN.txt，填入世界的图块配置、地图、图块集、脚本与脚本文本 */
    public boolean loadScene(int scene, GameWorld world, boolean flag) {
        // A missing file reads as "", which splits into a single line, so it fails this check.
        String[] lines = readLines("/data/s" + scene + ".txt");
        if (lines.length < 2) {
            return false;
        }
        // Indexed by a 7-bit character code (the map loop masks with 127); characters without a K
        // line map to 0.
        int[] legend = new int[128];
        Vector rows = new Vector(), code = new Vector(), text = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Content starts at index 2, after the kind letter and one separator character.
            if (line.length() < 2 || line.charAt(0) == '#') {
                continue;
            }
            char k = line.charAt(0);
            String[] p = split(line.substring(2), ' ');
            if (k == 'M') {
                rows.addElement(line.substring(2));
            } else if (k == 'K') {
                // K c 图块 对象 精灵 脚本
                legend[p[0].charAt(0)] = toInt(p[1]) | toInt(p[2]) << 8 | toInt(p[3]) << 14 | toInt(p[4]) << 20;
            } else if (k == 'A') {
                // A later A line replaces the earlier attributes; each value is cut to a short.
                int[] v = toInts(p, 0, 10);
                world.tileAttrs = new short[v.length];
                for (int j = 0; j < v.length; j++) {
                    world.tileAttrs[j] = (short) v[j];
                }
            } else if (k == 'O' || k == 'U') {
                int[] v = toInts(p, 0, 10);
                short[] ids = new short[v.length];
                for (int j = 0; j < v.length; j++) {
                    ids[j] = (short) v[j];
                }
                world.tilesetIds[k == 'O' ? 0 : 1] = ids;
            } else if (k == 'S') {
                // S 脚本号 指令（十六进制）…
                add(code, toInt(p[0]), toInts(p, 1, 16));
            } else if (k == 'X') {
                // X 脚本号 文本（"\n" 表示换行）
                String s = line.substring(Math.min(3 + p[0].length(), line.length()));
                // Turns the two characters backslash and n into a newline; any other backslash is
                // kept as typed.
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < s.length(); j++) {
                    if (s.charAt(j) == '\\' && j + 1 < s.length() && s.charAt(j + 1) == 'n') {
                        sb.append('\n');
                        j++;
                    } else {
                        sb.append(s.charAt(j));
                    }
                }
                // Each X line adds one string, so several X lines with the same number build that
                // script's text list in file order.
                add(text, toInt(p[0]), new String[] { sb.toString() });
            }
        }
        // The first row fixes the width. Shorter rows are padded below with the legend value of '
        // ', and longer ones are cut.
        int h = rows.size(), w = h > 0 ? ((String) rows.elementAt(0)).length() : 0;
        // Fields already set from A, O and U lines stay on world even when this returns false.
        if (w == 0 || world.tileAttrs == null || world.tilesetIds[0] == null || world.tilesetIds[1] == null) {
            return false;
        }
        // 正交 24x24：[0]投影 [1..4]图块/对象/精灵/脚本的位移 [6..9]列行向量 [10,11]格宽高
        world.tileConfig = new byte[] { 0, 0, 8, 14, 20, 0, 24, 0, 24, 0, 24, 24 };
        // The masks fit the gaps between those shifts: bits 0-7, 8-13, 14-19 and from 20. For
        // example, 3 | 2 << 8 | 5 << 14 | 1 << 20 splits back into 3, 2, 5 and 1.
        world.bitMasks = new int[] { 255, 63, 63, 255 };
        world.tileGrid = new int[h][w];
        for (int r = 0; r < h; r++) {
            String row = (String) rows.elementAt(r);
            for (int c = 0; c < w; c++) {
                world.tileGrid[r][c] = legend[c < row.length() ? row.charAt(c) & 127 : ' '];
            }
        }
        // These hold the map's pixel size at 24 per cell, then its cell counts; 20 columns by 15
        // rows give 480 by 360 pixels.
        world.viewRect[8] = (short) (w * 24);
        world.viewRect[9] = (short) (h * 24);
        world.viewRect[10] = (short) w;
        world.viewRect[11] = (short) h;
        // There are at least two slots. A script number with no S lines gets null code, and one
        // with no X lines gets an empty text array.
        int n = Math.max(Math.max(code.size(), text.size()), 2);
        world.scriptCode = new int[n][];
        world.mapTexts = new String[n][];
        for (int i = 0; i < n; i++) {
            world.scriptCode[i] = i < code.size() ? (int[]) code.elementAt(i) : null;
            world.mapTexts[i] = i < text.size() && text.elementAt(i) != null ? (String[]) text.elementAt(i) : new String[0];
        }
        return true;
    }

    /** 追加数组到 v[i]（int[] 或 String[]） */
    private static void add(Vector v, int i, Object a) {
        // Pads with null up to index i, so script numbers may appear in any order.
        while (v.size() <= i) {
            v.addElement(null);
        }
        Object o = v.elementAt(i);
        // An existing entry is joined with the new one, old items first: "S 3 1 2" then "S 3 A"
        // leaves {1, 2, 10} at index 3.
        if (o != null) {
            int n = a instanceof int[] ? ((int[]) o).length : ((Object[]) o).length;
            int m = a instanceof int[] ? ((int[]) a).length : ((Object[]) a).length;
            Object b = a instanceof int[] ? new int[n + m] : new String[n + m];
            System.arraycopy(o, 0, b, 0, n);
            System.arraycopy(a, 0, b, n, m);
            a = b;
        }
        v.setElementAt(a, i);
    }

    /** 读表：第 1 行表头，其余每行一条记录，制表符分隔，'#' 行为注释 */
    static Vector loadTable(String name) {
        // Each kept line adds two elements, its String[] cells and then its int[] values. Record r
        // therefore sits at 2 + 2r, the index readField reads.
        Vector t = new Vector();
        String[] lines = readLines(name);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0 || lines[i].charAt(0) == '#') {
                continue;
            }
            String[] cells = split(lines[i], '\t');
            // The first kept line is the header and gets an empty value array; later cells that
            // aren't integers become 0.
            int[] nums = new int[t.size() == 0 ? 0 : cells.length];
            for (int c = 0; c < nums.length; c++) {
                nums[c] = toInt(cells[c]);
            }
            t.addElement(cells);
            t.addElement(nums);
        }
        return t;
    }

    /** UTF-8 资源按行切分（去掉 '\r'） */
    static String[] readLines(String name) {
        // Strips one trailing '\r' so files with CRLF endings give the same lines.
        String[] lines = split(readResource(name), '\n');
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
        }
        return lines;
    }

    /** 从 from 起的各项按 radix 转为整数（空项跳过） */
    static int[] toInts(String[] p, int from, int radix) {
        Vector v = new Vector();
        for (int i = from; i < p.length; i++) {
            String s = p[i].trim();
            if (s.length() > 0) {
                // Parsed as a long and then cut to int, so an eight-digit hex word such as
                // FFFFFFFF gives -1 instead of failing.
                v.addElement(new Integer((int) Long.parseLong(s, radix)));
            }
        }
        int[] r = new int[v.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return r;
    }

    /** 数值单元格；非数字或空为 0 */
    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            // Any exception, including one from a null cell, yields 0.
            return 0;
        }
    }
}
