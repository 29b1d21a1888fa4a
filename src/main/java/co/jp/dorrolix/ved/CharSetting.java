/*
 * Maps a single-character string to a fixed rotation angle and an x/y offset pair held in a static
 * table, so a caller can look up how to place that character. getSetting walks the table from the
 * top and returns the shared entry whose string equals the argument, or null when no entry
 * matches. All entries are built once when the class is initialized, and their fields are final,
 * so an entry cannot change after construction. Callers get the table's own instances back, not
 * copies.
 */
package co.jp.dorrolix.ved;

/**
 * Package-private, so only code in this package can name the type, even though its members are
 * public.
 */
class CharSetting {
    /**
     * A two-row, three-column float table; being private, only code inside this class can read it.
     */
    private final static float[][] vpos = new float[][]{new float[]{1f, 1f, 1f}, new float[]{0.7f, 0.6f, 0.6f}};
    // Rotation angle and x/y offset per character; getSetting returns the first match.
    public static final CharSetting[] settings = new CharSetting[]{
            new CharSetting("、", 0, 0.7f, -0.6f),
            new CharSetting("。", 0, 0.7f, -0.6f),
            new CharSetting("，", 0, 0.7f, -0.6f),
            new CharSetting("．", 0, 0.7f, -0.6f),

            new CharSetting("「", 90, -1f, -0.13f),
            new CharSetting("」", 90, -0.7f, -0.13f),
            new CharSetting("『", 90, -1f, -0.13f),
            new CharSetting("』", 90, -0.7f, -0.13f),

            new CharSetting("（", 90, -1f, -0.13f),
            new CharSetting("）", 90, -0.8f, -0.13f),
            new CharSetting("【", 90, -0.8f, -0.13f),
            new CharSetting("】", 90, -0.8f, -0.13f),
            new CharSetting("［", 90, -0.8f, -0.13f),
            new CharSetting("］", 90, -0.8f, -0.13f),
            new CharSetting("〔", 90, -0.8f, -0.13f),
            new CharSetting("〕", 90, -0.8f, -0.13f),
            new CharSetting("〈", 90, -0.8f, -0.13f),
            new CharSetting("〉", 90, -0.8f, -0.13f),
            new CharSetting("《", 90, -0.8f, -0.13f),
            new CharSetting("》", 90, -0.8f, -0.13f),

            new CharSetting("＜", 90, -0.8f, -0.13f),
            new CharSetting("＞", 90, -0.8f, -0.13f),
            new CharSetting("‐", 90, -0.8f, -0.13f),
            new CharSetting("∥", 90, -0.8f, -0.13f),
            new CharSetting("‥", 90, -0.8f, -0.13f),
            new CharSetting("｛", 90, -0.8f, -0.13f),
            new CharSetting("｝", 90, -0.8f, -0.13f),
            new CharSetting("ｰ", 90, -0.8f, -0.13f),

            new CharSetting("(", 90, -0.4f, -0.2f),
            new CharSetting(")", 90, -0.8f, -0.2f),
            new CharSetting("．", 90, -0.8f, -0.13f),
            new CharSetting("：", 90, -0.8f, -0.1f),
            new CharSetting("；", 90, -0.8f, -0.1f),
            new CharSetting("／", 90, -0.9f, -0.1f),
            new CharSetting("｜", 90, -0.8f, -0.1f),
            new CharSetting("＝", 90, -0.8f, -0.1f),
            new CharSetting("÷", 90, -0.8f, -0.1f),

            new CharSetting("“", 0, -0f, 0.6f),
            new CharSetting("”", 0, -0f, 0.1f),
            new CharSetting("゛", 0, 0.9f, -1f),
            new CharSetting("゜", 0, 0.9f, -1f),
            new CharSetting("～", 90, -0.8f, -0.1f),
            new CharSetting("〜", 90, -0.8f, -0.1f),
            new CharSetting("─", 90, -0.8f, -0.1f),
            new CharSetting("—", 90, -0.8f, -0.1f),
            new CharSetting("―", 90, -0.8f, -0.1f),
            new CharSetting("―", 90, -0.8f, -0.1f),
            new CharSetting("−", 90, -0.8f, -0.1f),
            new CharSetting(".", 0, 0.7f, -0.6f),
            new CharSetting(",", 0, 0.7f, -0.6f),
            new CharSetting("(", 90, -0.3f, -0.15f),
            new CharSetting(")", 90, -0.3f, -0.15f),
            new CharSetting("[", 90, -0.3f, -0.13f),
            new CharSetting("]", 90, -0.3f, -0.13f),
            new CharSetting("{", 90, -0.3f, -0.13f),
            new CharSetting("}", 90, -0.3f, -0.13f),
            new CharSetting(":", 90, -0.4f, -0.1f),
            new CharSetting(";", 90, -0.4f, -0.1f),
            new CharSetting("~", 90, -0.4f, -0.1f),
            new CharSetting("|", 90, -0.4f, -0.1f),
            new CharSetting("/", 90, -0.4f, -0.1f),
            new CharSetting("…", 90, -0.8f, -0.1f),

            new CharSetting("=", 90, -0.4f, -0.1f),
            new CharSetting("-", 90, -0.4f, -0.1f),

            new CharSetting("ぁ", 0, 0.1f, -0.1f),
            new CharSetting("ぃ", 0, 0.1f, -0.1f),
            new CharSetting("ぅ", 0, 0.1f, -0.1f),
            new CharSetting("ぇ", 0, 0.1f, -0.1f),
            new CharSetting("ぉ", 0, 0.1f, -0.1f),
            new CharSetting("っ", 0, 0.1f, -0.1f),
            new CharSetting("ゃ", 0, 0.1f, -0.1f),
            new CharSetting("ゅ", 0, 0.1f, -0.1f),
            new CharSetting("ょ", 0, 0.1f, -0.1f),
            new CharSetting("ァ", 0, 0.1f, -0.1f),
            new CharSetting("ィ", 0, 0.1f, -0.1f),
            new CharSetting("ゥ", 0, 0.1f, -0.1f),
            new CharSetting("ェ", 0, 0.1f, -0.1f),
            new CharSetting("ォ", 0, 0.1f, -0.1f),
            new CharSetting("ッ", 0, 0.1f, -0.1f),
            new CharSetting("ャ", 0, 0.1f, -0.1f),
            new CharSetting("ュ", 0, 0.1f, -0.1f),
            new CharSetting("ョ", 0, 0.1f, -0.1f),
            new CharSetting("ー", -90, -0.05f, 0.9f),

            new CharSetting("a", 90, -0.4f, -0.1f),
            new CharSetting("b", 90, -0.4f, -0.1f),
            new CharSetting("c", 90, -0.4f, -0.1f),
            new CharSetting("d", 90, -0.4f, -0.1f),
            new CharSetting("e", 90, -0.4f, -0.1f),
            new CharSetting("f", 90, -0.4f, -0.1f),
            new CharSetting("g", 90, -0.4f, -0.1f),
            new CharSetting("h", 90, -0.4f, -0.1f),
            new CharSetting("i", 90, -0.4f, -0.1f),
            new CharSetting("j", 90, -0.4f, -0.1f),
            new CharSetting("k", 90, -0.4f, -0.1f),
            new CharSetting("l", 90, -0.4f, -0.1f),
            new CharSetting("m", 90, -0.4f, -0.1f),
            new CharSetting("n", 90, -0.4f, -0.1f),
            new CharSetting("o", 90, -0.4f, -0.1f),
            new CharSetting("p", 90, -0.4f, -0.1f),
            new CharSetting("q", 90, -0.4f, -0.1f),
            new CharSetting("r", 90, -0.4f, -0.1f),
            new CharSetting("s", 90, -0.4f, -0.1f),
            new CharSetting("t", 90, -0.4f, -0.1f),
            new CharSetting("u", 90, -0.4f, -0.1f),
            new CharSetting("v", 90, -0.4f, -0.1f),
            new CharSetting("w", 90, -0.4f, -0.1f),
            new CharSetting("x", 90, -0.4f, -0.1f),
            new CharSetting("y", 90, -0.4f, -0.1f),
            new CharSetting("z", 90, -0.4f, -0.1f),
            new CharSetting("A", 90, -0.4f, -0.1f),
            new CharSetting("B", 90, -0.4f, -0.1f),
            new CharSetting("C", 90, -0.4f, -0.1f),
            new CharSetting("D", 90, -0.4f, -0.1f),
            new CharSetting("E", 90, -0.4f, -0.1f),
            new CharSetting("F", 90, -0.4f, -0.1f),
            new CharSetting("G", 90, -0.4f, -0.1f),
            new CharSetting("H", 90, -0.4f, -0.1f),
            new CharSetting("I", 90, -0.4f, -0.1f),
            new CharSetting("J", 90, -0.4f, -0.1f),
            new CharSetting("K", 90, -0.4f, -0.1f),
            new CharSetting("L", 90, -0.4f, -0.1f),
            new CharSetting("M", 90, -0.4f, -0.1f),
            new CharSetting("N", 90, -0.4f, -0.1f),
            new CharSetting("O", 90, -0.4f, -0.1f),
            new CharSetting("P", 90, -0.4f, -0.1f),
            new CharSetting("Q", 90, -0.4f, -0.1f),
            new CharSetting("R", 90, -0.4f, -0.1f),
            new CharSetting("S", 90, -0.4f, -0.1f),
            new CharSetting("T", 90, -0.4f, -0.1f),
            new CharSetting("U", 90, -0.4f, -0.1f),
            new CharSetting("V", 90, -0.4f, -0.1f),
            new CharSetting("W", 90, -0.4f, -0.1f),
            new CharSetting("X", 90, -0.4f, -0.1f),
            new CharSetting("Y", 90, -0.4f, -0.1f),
            new CharSetting("Z", 90, -0.4f, -0.1f),

            new CharSetting("", 90, 0f, -0.1f),
    };
    /**
     * The search is linear, with one String.equals call per entry up to the match. A miss compares
     * against every row before giving up.
     */
    public static CharSetting getSetting(String character) {

        // Scanning from index 0 upward is what makes earlier rows win. Reordering the table can
        // change which entry a duplicated string resolves to.
        for (int i = 0; i < settings.length; i++) {
            // equals compares the whole string exactly and is case-sensitive, so "a" and "A" need
            // their own rows. A null argument makes equals return false for every row, so the
            // method falls through and returns null. Worked case: "．" appears twice, and the scan
            // stops at the earlier row, giving angle 0, x 0.7, y -0.6 rather than the later
            // 90-degree row.
            if (settings[i].charcter.equals(character)) {
                // The caller receives the shared table instance itself.
                return settings[i];
            }
        }
        // Reached for any string with no row in the table, for example a digit such as "1" or a
        // string of two or more characters. Callers must handle null.
        return null;
    }
    /**
     * Lookup key matched by getSetting. Every table row passes a non-null literal, so the scan
     * never calls equals on a null receiver.
     */
    public final String charcter;
    /**
     * The table uses only 0, 90 and -90. Latin letters and most brackets and dashes carry 90,
     * commas, full stops and small kana carry 0, and "ー" alone carries -90.
     */
    public final float angle;
    /**
     * Every table value lies between -1 and 1. For example, "、" uses x 0.7, y -0.6, and the small
     * kana use x 0.1, y -0.1.
     */
    public final float x, y;

    /**
     * Stores the arguments without any checks. A row built with a null charcter would make
     * getSetting throw NullPointerException once the scan reached that row.
     */
    public CharSetting(String charcter, float angle, float x, float y) {
        this.charcter = charcter;
        this.angle = angle;
        this.x = x;
        this.y = y;
    }

}
