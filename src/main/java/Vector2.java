/**
 * A 2D vector in fixed point (MathUtil, 12 fraction bits).
 */
public final class Vector2 {
    public int x;
    public int y;

    public Vector2() {
    }

    public Vector2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The vector from b to a. */
    public Vector2(Point2 a, Point2 b) {
        x = a.x - b.x;
        y = a.y - b.y;
    }

    public Vector2 copy() {
        return new Vector2(x, y);
    }

    public int length() {
        // The dot product with its own unit vector is the length; a zero vector gives 0.
        return dot(this, normalized());
    }

    /** Unit vector of the same direction; a zero vector stays zero. */
    public Vector2 normalized() {
        Vector2 n = new Vector2();
        int ax = x;
        int ay = y;
        if (ax == 0 && ay == 0) {
            return n;
        }
        // The square overflows past about 724 px and sqrt is exact only for small values, so the
        // longer axis is first brought to 8..16 px by halving or doubling; the direction stays.
        while (MathUtil.abs(ax) > MathUtil.toFixed(16) || MathUtil.abs(ay) > MathUtil.toFixed(16)) {
            ax >>= 1;
            ay >>= 1;
        }
        while (MathUtil.abs(ax) < MathUtil.toFixed(8) && MathUtil.abs(ay) < MathUtil.toFixed(8)) {
            ax <<= 1;
            ay <<= 1;
        }
        // Example: (3, 4) px doubles to (6, 8), giving len 10 and a unit vector of (0.6, 0.8).
        int len = MathUtil.sqrt(MathUtil.mul(ax, ax) + MathUtil.mul(ay, ay));
        n.x = MathUtil.divide(ax, len);
        n.y = MathUtil.divide(ay, len);
        return n;
    }

    /**
     * A plain angle measure: 0 along +x, ONE along +y, 2 * ONE along -x and 3 * ONE along -y,
     * growing with the true angle in between. A zero vector gives 0.
     */
    public int angle() {
        int ax = MathUtil.abs(x);
        int ay = MathUtil.abs(y);
        if (ax + ay == 0) {
            return 0;
        }
        // In the first quadrant, a runs from 0 to ONE; (1, 1) gives ONE / 2.
        int a = MathUtil.divide(ay, ax + ay);
        if (x < 0) {
            // Mirrors across the y axis, so (-1, 1) gives 2 * ONE - ONE / 2.
            a = MathUtil.two - a;
        }
        if (y < 0) {
            // Mirrors across the x axis, so (1, -1) gives 4 * ONE - ONE / 2.
            a = (MathUtil.two << 1) - a;
        }
        return a;
    }

    public static int dot(Vector2 a, Vector2 b) {
        return dotComponents(a.x, a.y, b.x, b.y);
    }

    public static int dotComponents(int ax, int ay, int bx, int by) {
        return MathUtil.mul(ax, bx) + MathUtil.mul(ay, by);
    }

    /**
     * Signed distance of (px, py) from the line through (lx, ly) with unit normal n; positive on
     * n's side.
     */
    public static int distanceToLine(int px, int py, int lx, int ly, Vector2 n) {
        return dotComponents(px - lx, py - ly, n.x, n.y);
    }

    public static int pointDistanceToLine(Point2 p, Point2 linePoint, Vector2 n) {
        return distanceToLine(p.x, p.y, linePoint.x, linePoint.y, n);
    }

    /** Sets v's length to len, in place. */
    public static void scaleTo(Vector2 v, int len) {
        // v is changed in place; a zero v stays zero whatever len is.
        Vector2 n = withLength(v, len);
        v.x = n.x;
        v.y = n.y;
    }

    /** A new vector along v with length len. */
    public static Vector2 withLength(Vector2 v, int len) {
        Vector2 n = v.normalized();
        // The unit components scale to len; a unit vector of (0.6, 0.8) with len 5 gives (3, 4).
        n.x = MathUtil.mul(n.x, len);
        n.y = MathUtil.mul(n.y, len);
        return n;
    }
}
