/**
 * Holds the level's clock settings; they are stored but not read.
 */
public final class Clock {
    /**
     * Nothing shown reads these fields back; configure only stores them.
     */
    private static int originX;
    private static int originY;
    private static int scale;
    private static int duration;
    private static int width;

    public static void configure(int x, int y, int s, int time) {
        originX = x;
        originY = y;
        scale = s;
        duration = time;
    }

    /**
     * Sets only the width; the other four settings keep their values.
     */
    public static void configure(int w) {
        width = w;
    }
}
