/** Sprite image loading and sheet drawing. */
public final class Drawing {

    /**
     * Reads sprite image {@code i}: a flags byte (low 7 bits the palette count, 0x80 when a flipped
     * copy follows each palette), then each palette as an int length and PNG bytes. Palette k goes
     * to slot {@code i + k}, or {@code i + 2k} when the flipped copies take the slots between.
     */
    public static void loadFrames(DataReader reader, GameImage[] images, byte[] flags, int i, int unused) {
        byte f = reader.readByte();
        flags[i] = f;
        // Flags 0x83 give three palettes in slots i, i+2 and i+4, leaving i+1, i+3 and i+5 free.
        int step = (f & 0x80) != 0 ? 2 : 1;
        for (int k = 0; k < (f & 0x7f); k++) {
            // A failed readInt gives 0, so the array is empty.
            byte[] png = new byte[reader.readInt()];
            reader.readFully(png);
            images[i + k * step] = Platform.loadImage(png, 0, png.length);
        }
    }

    /** Draws cell (col, row) of a sheet of cols x rows cells with its top left at (x, y). */
    public static void drawSprite(GameImage sheet, int x, int y, int cols, int rows, int col, int row) {
        // Integer division: a 100 px sheet of 3 columns gives 33 px cells.
        int w = sheet.image.getWidth() / cols;
        int h = sheet.image.getHeight() / rows;
        Platform.getRenderer().drawRegion(sheet, col * w, row * h, w, h, 0, x, y, 20);
    }

    /** Height left on the canvas between a top and a bottom margin. */
    public static int computeHeight(int top, int bottom) {
        return Platform.getCanvasHeight() - top - bottom;
    }
}
