public final class Probe {

    public static int DIR_NONE = 0;
    public static int DIR_RIGHT = 1;
    private static int DIR_UP = 2;
    private static int DIR_DOWN = 3;
    private static int DIR_LEFT = 4;
    private static int speed;
    /**
     * With 12 fraction bits "0.2" parses to 819, so the limit is mul(819, 819) = 163, about
     * 0.04.
     */
    private static int maxDistSq = MathUtil.mul(speed = MathUtil.parse("0.2"), speed);
    public int state = 1;
    public Level sprite = null;
    public Point2 position = new Point2();
    public Point2 endPos = new Point2();
    public Point2 tmpPos = new Point2();
    public Vector2 velocity = new Vector2();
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
    /** Ball radius in fixed point; walls keep the ball this far off. */
    public int radius;
    /** Where the ball last touched a wall. */
    public Point2 contactPosition = new Point2();
    public int kind;
    public int limit;
    /** Direction of travel (Vector2.angle), written each step. */
    public int heading;
    public boolean moved;

    public Probe() {
        pathEnd = velocity.copy();
    }

    public final void step() {
        lastDirection = direction;
        switch (state) {
            case 1:
                advance(position, velocity);
                break;
            default:
                break;
        }
        // endPos holds the position before this step, so the test compares the distance just
        // moved.
        if (!locked) {
            int dx = endPos.x - position.x;
            int dy = endPos.y - position.y;

            if (MathUtil.mul(dx, dx) + MathUtil.mul(dy, dy) < maxDistSq) {
                direction = 0;
            } else {
                int px = state == 0 ? ((int[]) null)[2] : velocity.x;
                int py = state == 0 ? ((int[]) null)[3] : velocity.y;
                // When both axes are equal, the vertical branch decides.
                if (Math.abs(px) > Math.abs(py)) {
                    direction = px < 0 ? DIR_LEFT : DIR_RIGHT;
                } else {
                    direction = py < 0 ? DIR_UP : DIR_DOWN;
                }
            }
        }
    }

    /**
     * Runs advance on copies, so position and velocity keep their values; endPos and backupPath are
     * still overwritten.
     */
    public final void apply() {
        tmpPos.x = position.x;
        tmpPos.y = position.y;
        tmpPath.x = velocity.x;
        tmpPath.y = velocity.y;
        advance(tmpPos, tmpPath);
    }

    final void truncate(int maxLength) {
        int len = velocity.length();
        // Only paths longer than maxLength are rescaled; shorter ones keep their length.
        if (len > maxLength) {
            int unit = MathUtil.divide(MathUtil.one, len);
            velocity = Vector2.withLength(velocity, unit);
            velocity = Vector2.withLength(velocity, maxLength);
        }
    }

    // Adds offsetY to dir.y and moves pos by dir, using the average of the old and new vertical value.
    private void advance(Point2 pos, Vector2 dir) {
        endPos.x = position.x;
        endPos.y = position.y;
        backupPath.x = velocity.x;
        backupPath.y = velocity.y;
        int oldY = dir.y;
        dir.y += offsetY;
        int dy = MathUtil.divide(oldY + dir.y, MathUtil.two);
        int dx = dir.x;
        pos.y = position.y + dy;
        pos.x = position.x + dx;
    }

    public final int getPathLength() {
        return velocity.length();
    }

    public final void reset() {
        sprite.visible = false;
    }

    public final void start() {
        sprite.visible = true;
    }
}
