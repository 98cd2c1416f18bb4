/**
 * 2D tile map with a wrapping scroll cache.
 *
 * <p>Maintains an off-screen tile cache image {@link #cacheImage} covering
 * the visible view plus one extra row and column. {@link #scrollTo} updates
 * the cache incrementally — only newly exposed edge tiles are redrawn; a full
 * redraw occurs when the view moves by more than one tile. Cache positions
 * wrap modulo the cache size; {@code offsetX}/{@code offsetY} track where the
 * first visible column and row sit in the cache.</p>
 *
 * <p>{@link #drawAt} blits the cache to the screen in four segments so that
 * the wrapped cache lines up with the camera position.</p>
 */
public final class TileMap {

    /** When set, tiles are drawn through the off-screen cache. */
    private static boolean loaded = true;

    /** Side length of every tile, in pixels. */
    public static int tileSize = 20;

    /** Map width in pixels. */
    public int mapPixelWidth;

    /** Map height in pixels. */
    public int mapPixelHeight;

    /** Tile number for each map cell; 0 is empty. */
    private byte[] tileIndices;

    /** Map width in tiles. */
    private int mapCols;

    /** Map height in tiles. */
    private int mapRows;

    /** Map type byte read from the map data. */
    byte mapType;

    /** Per-tile attribute table; unlisted entries take the stored default value. */
    private byte[] tileTableA;

    /** Second per-tile attribute table. */
    private byte[] tileTableB;

    /** Bounds for the top-left visible tile. */
    private int minCol;
    private int minRow;
    private int maxCol;
    private int maxRow;

    /** Tile sheet cell offsets for tile numbers 3 and above. */
    private int[] tileOffsets;

    /** Tile sheet. */
    public GameImage tileImage;

    /** Off-screen cache that holds the visible view plus one extra row and column. */
    private GameImage cacheImage;

    /** Renderer drawing into {@link #cacheImage}, or to the screen when the cache is off. */
    private Renderer cacheGraphics;

    /** Tiles per row in the tile sheet. */
    public static int tilesPerRow;

    /** Screen viewport dimensions, captured at construction. */
    private int viewWidth, viewHeight;

    /** Top-left visible tile coordinates. */
    private int curCol, curRow;

    /** Wrap offsets, in tiles, of the first visible column and row within the cache. */
    private int offsetX, offsetY;

    /** Number of tile columns and rows the viewport covers. */
    private int viewCols, viewRows;

    /** Allocates the tile cache for a view of the given size. */
    public final void ensureCache(int width, int height) {
        if (!loaded) {
            return;
        }
        // One tile more than the view needs: a 176-pixel width with 20-pixel tiles gives 1 + 8 + 1
        // = 10 columns, so a partly scrolled view is always covered.
        int cols = 1 + width / tileSize + (width % tileSize != 0 ? 1 : 0);
        int rows = 1 + height / tileSize + (height % tileSize != 0 ? 1 : 0);
        // The cache is built only once, so later size changes keep the first dimensions.
        if (cacheImage == null) {
            cacheImage = Platform.createImage(cols * tileSize, rows * tileSize);
            cacheGraphics = new Renderer(cacheImage);
        }
    }

    /** Wraps {@code v} into {@code 0..bound-1}. */
    private static int wrapIndex(int v, int bound) {
        // Negative values are stepped up by adding bound, so bound must be positive or this never
        // ends.
        while (v < 0) {
            v += bound;
        }
        if (v >= bound) {
            v %= bound;
        }
        return v;
    }

    public TileMap(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Moves the view to world pixel {@code (tlx, tly)} and redraws what became
     * visible. Returns {@code false} when the top-left tile did not change and
     * {@code true} otherwise.
     */
    public final boolean scrollTo(int tlx, int tly) {
        if (!loaded) {
            return false;
        }
        int prevCol = curCol;
        int prevRow = curRow;
        // The view is clamped to min/max so it never shows past the map edge. configure sets
        // curCol far negative so the first call always differs and redraws in full.
        curCol = tlx / tileSize;
        curRow = tly / tileSize;
        if (curCol < minCol) curCol = minCol;
        if (curRow < minRow) curRow = minRow;
        if (curCol > maxCol) curCol = maxCol;
        if (curRow > maxRow) curRow = maxRow;
        int dCol = curCol - prevCol;
        int dRow = curRow - prevRow;

        if (dCol == 0 && dRow == 0) {
            return false;
        }

        int endCol = curCol + viewCols;
        int endRow = curRow + viewRows;

        // A one-tile step shifts the wrap offsets and repaints just the newly exposed row or
        // column, which land where the old far edge sat in the cache.
        if (Math.abs(dCol) < 2 && Math.abs(dRow) < 2) {
            // Incremental scroll: only paint newly exposed edges.
            offsetX = wrapIndex(offsetX + dCol, viewCols);
            offsetY = wrapIndex(offsetY + dRow, viewRows);

            if (dRow > 0) {
                for (int x = curCol; x < endCol; ++x) {
                    drawTile(x, endRow - 1);
                }
            }
            if (dRow < 0) {
                for (int x = curCol; x < endCol; ++x) {
                    drawTile(x, curRow);
                }
            }
            if (dCol > 0) {
                for (int y = curRow; y < endRow; ++y) {
                    drawTile(endCol - 1, y);
                }
            }
            if (dCol < 0) {
                for (int y = curRow; y < endRow; ++y) {
                    drawTile(curCol, y);
                }
            }
            return true;
        }

        // Full redraw.
        offsetX = 0;
        offsetY = 0;
        for (int x = curCol; x < endCol; ++x) {
            for (int y = curRow; y < endRow; ++y) {
                drawTile(x, y);
            }
        }
        return true;
    }

    /**
     * Draws the view at world pixel {@code (tlx, tly)}: from the cache when it
     * is in use, otherwise tile by tile straight to the screen.
     */
    public final void drawAt(int tlx, int tly) {
        if (loaded) {
            int offsetInTileX = tlx - curCol * tileSize;
            int offsetInTileY = tly - curRow * tileSize;

            // The left part is the cache from offsetX to its right edge, minus the pixel shift
            // inside the first tile. The rest of the screen width wraps to cache column 0.
            int leftW = Math.min(viewWidth, (viewCols - offsetX) * tileSize - offsetInTileX);
            int topH = Math.min(viewHeight, (viewRows - offsetY) * tileSize - offsetInTileY);
            int rightW = viewWidth - leftW;
            int bottomH = viewHeight - topH;

            if (leftW > 0 && topH > 0) {
                Platform.getRenderer().setClip(0, 0, leftW, topH);
                Platform.getRenderer().drawImage(
                    cacheImage,
                    -(offsetInTileX + offsetX * tileSize),
                    -(offsetInTileY + offsetY * tileSize),
                    20
                );
            }
            if (rightW > 0 && topH > 0) {
                Platform.getRenderer().setClip(leftW, 0, rightW, topH);
                // The right and bottom parts draw the cache at screen position leftW/topH, which
                // puts its column and row 0 directly after the wrapped edge.
                Platform.getRenderer().drawImage(cacheImage, leftW, -(offsetInTileY + offsetY * tileSize), 20);
            }
            if (leftW > 0 && bottomH > 0) {
                Platform.getRenderer().setClip(0, topH, leftW, bottomH);
                Platform.getRenderer().drawImage(cacheImage, -(offsetInTileX + offsetX * tileSize), topH, 20);
            }
            if (rightW > 0 && bottomH > 0) {
                Platform.getRenderer().setClip(leftW, topH, rightW, bottomH);
                Platform.getRenderer().drawImage(cacheImage, leftW, topH, 20);
            }
            return;
        }

        curCol = tlx / tileSize;
        curRow = tly / tileSize;
        if (curCol < minCol) curCol = minCol;
        if (curRow < minRow) curRow = minRow;
        if (curCol > maxCol) curCol = maxCol;
        if (curRow > maxRow) curRow = maxRow;
        int endCol = curCol + viewCols;
        int endRow = curRow + viewRows;
        // Without the cache, tiles go straight to the screen renderer, with the shift inside a
        // tile applied as a translation that is then undone.
        cacheGraphics = Platform.getRenderer();
        offsetX = 0;
        offsetY = 0;
        int shiftX = tlx - curCol * tileSize;
        int shiftY = tly - curRow * tileSize;
        cacheGraphics.translate(-shiftX, -shiftY);
        for (int x = curCol; x < endCol; ++x) {
            for (int y = curRow; y < endRow; ++y) {
                drawTile(x, y);
            }
        }
        Platform.getRenderer().translate(shiftX, shiftY);
    }

    /** Draws a single tile, wrapping indices via {@link #wrapIndex}. */
    private void drawTile(int wrappedX, int wrappedY) {
        // Map indices wrap, so tiles outside the map repeat it rather than fail the array access.
        int tile = tileIndices[wrapIndex(wrappedX, mapCols) + wrapIndex(wrappedY, mapRows) * mapCols] & 0xFF;
        int dstX = wrapIndex(wrappedX - curCol + offsetX, viewCols) * tileSize;
        int dstY = wrapIndex(wrappedY - curRow + offsetY, viewRows) * tileSize;
        int cellIndex = tile - 1;
        if (tile == 0) {
            return;
        }
        // Tiles 1 and 2 use sheet cells 0 and 1; higher tiles look up their cell in tileOffsets,
        // with 2 added back.
        if (tile > 2) {
            cellIndex = tileOffsets[tile - 3] + 2;
        }
        cacheGraphics.setClip(dstX, dstY, tileSize, tileSize);
        cacheGraphics.drawImage(
            tileImage,
            dstX - cellIndex % tilesPerRow * tileSize,
            dstY - cellIndex / tilesPerRow * tileSize,
            20
        );
    }

    /** Reads the map from {@code reader}. */
    public final void load(DataReader reader) {

        mapType = reader.readByte();
        // tileSize is static, so loading a map changes it for every TileMap.
        tileSize = reader.readByte();
        reader.readByte();
        mapCols = reader.readShort();
        mapRows = reader.readShort();
        loaded = true;
        tileIndices = new byte[mapCols * mapRows];
        reader.readFully(tileIndices);
        int offCount = reader.readByte() & 0xFF;
        int tableSize = (reader.readByte() & 0xFF) + 1;
        tileOffsets = new int[tableSize];
        while (offCount > 0) {
            // The stored cell offset and the tile number both have 3 taken off, matching the
            // lookup in drawTile.
            int off = reader.readShort() - 3;
            tileOffsets[(reader.readByte() & 0xFF) - 3] = off;
            offCount--;
        }
        byte pad = reader.readByte();
        tileTableA = new byte[tableSize + 3];
        tileTableB = new byte[tableSize + 3];
        for (int i = tileTableA.length - 1; i >= 0; i--) {
            tileTableA[i] = pad;
        }
        // Tiles 0 to 2 always have attribute 0 in table A, whatever the default byte is.
        tileTableA[0] = 0;
        tileTableA[1] = 0;
        tileTableA[2] = 0;
        int i = reader.readShort();
        while (i-- > 0) {
            tileTableA[reader.readByte() & 0xFF] = reader.readByte();
        }
        i = reader.readShort();
        while (i-- > 0) {
            tileTableB[reader.readByte() & 0xFF] = reader.readByte();
        }
        reader.readShort();
    }

    /** Finalizes derived dimensions and resets the scroll cursor. */
    public final void configure(int x, int y, int width, int height) {
        int mapBlocksX = 1 * mapCols;
        int mapBlocksY = 1 * mapRows;
        mapPixelWidth = mapBlocksX * tileSize;
        mapPixelHeight = mapBlocksY * tileSize;
        viewCols = 1 + viewWidth / tileSize + (viewWidth % tileSize != 0 ? 1 : 0);
        viewRows = 1 + viewHeight / tileSize + (viewHeight % tileSize != 0 ? 1 : 0);
        if (viewCols > mapBlocksX) {
            viewCols = mapBlocksX;
        }
        if (viewRows > mapBlocksY) {
            viewRows = mapBlocksY;
        }
        minCol = 0 * mapCols;
        minRow = 0 * mapCols;
        // maxCol and maxRow stop the view's right and bottom edges at the map's last column and
        // row.
        maxCol = 1 * mapCols - viewCols;
        maxRow = 1 * mapRows - viewRows;
        curCol = -1 << 30;
    }
}
