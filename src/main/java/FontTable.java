/** Loads and draws the game's fonts. */
public final class FontTable {

    private static int fontCount;
    private static int[] fontHandles;
    private static int[] fontColors;

    public static String RESOURCE_PATH = "/font";

    /** Reads the font table from {@code reader}. */
    public static void load(DataReader reader) {

        // The count is read first and sizes both arrays; each record then holds a colour int, one
        // skipped byte, a bold flag and a size byte.
        fontHandles = new int[fontCount = reader.readShort()];
        fontColors = new int[fontCount];

        int i = 0;
        while (i < fontCount) {
            fontColors[i] = reader.readInt();
            reader.readByte();
            byte isBold = reader.readByte();
            // Size code 0 maps to handles 2/3 and 16 to 4/5; any other value falls back to 0/1.
            // The bold variant is always the odd handle.
            switch (reader.readByte()) {
                case 0:
                    fontHandles[i] = (isBold == 0) ? 2 : 3;
                    break;
                case 16:
                    fontHandles[i] = (isBold == 0) ? 4 : 5;
                    break;
                default:
                    fontHandles[i] = (isBold == 0) ? 0 : 1;
                    break;
            }
            i++;
        }
    }

    /** Draws {@code text} at {@code (x, y)} using font {@code fontIdx}. */
    public static void drawText(int fontIdx, String text, int x, int y, int align) {
        Renderer gfx = Platform.getRenderer();
        // fontIdx must be below fontCount, and load() must have run first, or the array access
        // fails.
        int color = fontColors[fontIdx];
        int handle = fontHandles[fontIdx];
        gfx.setColor(color);
        gfx.drawText(handle, text, x, y, align);
    }

    /** Returns the pixel width of {@code text} in font {@code fontIdx}. */
    public static int stringWidth(int fontIdx, String text) {
        return Platform.stringWidth(fontHandles[fontIdx], text);
    }

    /** Returns the pixel width of {@code c} in font {@code fontIdx}. */
    public static int charWidth(int fontIdx, char c) {
        // Width of a single character is measured as a one-character string.
        return Platform.stringWidth(fontHandles[fontIdx], "" + c);
    }

    /** Returns the height of font {@code fontIdx} less 4 pixels. */
    public static int getBaseline(int fontIdx) {
        return Platform.getFontHeight(fontHandles[fontIdx]) - 4;
    }

    /** Returns {@code true} if the font table has not yet been loaded. */
    public static boolean isNotLoaded() {
        return fontHandles == null;
    }
}
