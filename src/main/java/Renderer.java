import javax.microedition.lcdui.Graphics;

/**
 * Wraps a MIDP {@link Graphics} context and exposes the draw primitives the
 * rest of the engine uses: fills, lines, image and region blits, clipping,
 * translation and text.
 */
public final class Renderer {

    /** Underlying MIDP graphics context. */
    Graphics graphics;

    protected Renderer() {}

    /**
     * Acquires a {@link Graphics} context backed by the given off-screen image.
     *
     * @param target image whose buffer backs the new graphics context
     */
    protected Renderer(GameImage target) {
        // Drawing through this renderer writes into the image's pixels, so the image must be
        // mutable.
        graphics = target.image.getGraphics();
    }

    /** Draws an image anchored at {@code (x, y)} with the given anchor flags. */
    public final void drawImage(GameImage image, int anchorX, int anchorY, int anchorFlags) {
        graphics.drawImage(image.image, anchorX, anchorY, anchorFlags);
    }

    /**
     * Copies a sub-rectangle of {@code image} to {@code (dstX, dstY)}, untransformed
     * and anchored at the top left. The {@code flip} and last parameters are ignored.
     */
    public final void drawRegion(GameImage image,
                                 int srcX,  int srcY,  int srcW,  int srcH, int flip,
                                 int dstX,  int dstY,  int ignored) {
        // Anchor 20 is TOP|LEFT and transform 0 is no transform, which is why flip is dropped.
        graphics.drawRegion(image.image, srcX, srcY, srcW, srcH, 0, dstX, dstY, 20);
    }

    /** Sets the active fill / draw color (0xRRGGBB). */
    public final void setColor(int argb) {
        graphics.setColor(argb);
    }

    /** Draws a 1-pixel line between two points. */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /** Outlines a rectangle with the active color. */
    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    /** Fills a solid rectangle with the active color. */
    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /** Restricts subsequent draw calls to the given rectangle. */
    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /** Shifts the draw origin by {@code dx} / {@code dy} pixels. */
    public final void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    /**
     * Selects the font indexed by {@code fontId} and draws {@code text}
     * anchored at {@code (x, y)} with the given anchor flags.
     */
    public final void drawText(int fontId, String text, int x, int y, int anchorFlags) {
        // fontId indexes Platform.fonts directly; FontTable passes its handles (0..5) here, so the
        // array must cover them.
        graphics.setFont(Platform.fonts[fontId]);
        graphics.drawString(text, x, y, anchorFlags);
    }
}
