/**
 * Maps world positions to the screen. World and screen share pixels, so the point is unchanged.
 */
public final class Projection {

    public static Point2 project(int x, int y) {
        // Returns a new point on each call, so callers may change it.
        return new Point2(x, y);
    }
}
