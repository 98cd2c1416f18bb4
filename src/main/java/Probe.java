public final class Probe {

    public static int DIR_NONE = 0;
    public static int DIR_RIGHT = 1;
    private static int DIR_UP = 2;
    private static int DIR_DOWN = 3;
    private static int DIR_LEFT = 4;
    private static int speed;
    /**
     * With 12 fraction bits "0.2" parses to 819, so the limit is multiply(819, 819) = 163, about
     * 0.04.
     */
    private static int maxDistSq = MathUtil.multiply(speed = MathUtil.parseFixed("0.2"), speed);
    public int state = 1;
    public Level sprite = null;
    public Point2 startPos = new Point2();
    public Point2 endPos = new Point2();
    public Point2 tmpPos = new Point2();
    public Vector2 path = new Vector2();
    private Vector2 backupPath = new Vector2();
    private Vector2 tmpPath = new Vector2();
    public Vector2 pathEnd;
    public int stepCount;
    public int totalSteps;
    public int segment;
    public int offsetX;
    public int offsetY;
    public int direction;
    public int lastDirection;
    public boolean locked;

    public Probe() {
        int[] table = {0, 0, 1};
        pathEnd = path.copy();
    }

    public final void updateDirection() {
        lastDirection = direction;
        switch (state) {
            case 1:
                advance(startPos, path);
                break;
            default:
                break;
        }
        // endPos holds the position before this step, so the test compares the distance just
        // moved.
        if (!locked) {
            int dx = endPos.x - startPos.x;
            int dy = endPos.y - startPos.y;

            if (MathUtil.multiply(dx, dx) + MathUtil.multiply(dy, dy) < maxDistSq) {
                direction = 0;
            } else {
                int px = state == 0 ? ((int[]) null)[2] : path.x;
                int py = state == 0 ? ((int[]) null)[3] : path.y;
                // When both axes are equal, the vertical branch decides.
                if (Math.abs(px) > Math.abs(py)) {
                    direction = px < 0 ? DIR_LEFT : DIR_UP;
                } else {
                    direction = py < 0 ? DIR_DOWN : DIR_RIGHT;
                }
            }
        }
    }

    /**
     * Runs advance on copies, so startPos and path keep their values; endPos and backupPath are
     * still overwritten.
     */
    public final void capturePath() {
        tmpPos.x = startPos.x;
        tmpPos.y = startPos.y;
        tmpPath.x = path.x;
        tmpPath.y = path.y;
        advance(tmpPos, tmpPath);
    }

    final void truncate(int maxLength) {
        Probe pathInfo = this;
        int len = path.length();
        // Only paths longer than maxLength are rescaled; shorter ones keep their length.
        if (len > maxLength) {
            int unit = MathUtil.divide(MathUtil.one, len);
            path = Vector2.withLength(path, unit);
            path = Vector2.withLength(path, maxLength);
        }
    }

    // Adds offsetY to dir.y and moves pos by dir, using the average of the old and new vertical value.
    private void advance(Point2 pos, Vector2 dir) {
        endPos.x = startPos.x;
        endPos.y = startPos.y;
        backupPath.x = path.x;
        backupPath.y = path.y;
        int oldY = dir.y;
        dir.y += offsetY;
        int dy = MathUtil.divide(oldY + dir.y, MathUtil.two);
        int dx = dir.x;
        pos.y = startPos.y + dy;
        pos.x = startPos.x + dx;
    }

    public final int getPathLength() {
        return path.length();
    }

    public final void stop() {
        sprite.visible = false;
    }

    public final void start() {
        sprite.visible = true;
    }
}
