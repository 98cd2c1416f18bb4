/*
 * Keeps the game's shared static state (score, key flags, pause and exit flags, screen size, level
 * progress) and paces the main loop. pressKey and releaseKey turn key codes into bit flags:
 * pressedKeys holds only the latest press, heldKeys every key still down, and subclasses read both
 * in updateLogic. Each updateFrame runs updateLogic; unless paused, it then starts any
 * pendingSound, repaints and sleeps out the rest of a 71 ms frame. It returns true once
 * requestExit has run, and onPause and onResume clear the key flags so input from before a pause
 * is dropped.
 */
import java.util.Random;

public abstract class Layout {

    static {
        new Random();
    }

    public static int score = 0;
    static int timeBase = 0;
    static int lastFrame = 0;
    /**
     * Flags of the latest press only: each pressKey call overwrites it, and key 15 (or 13) clears
     * it.
     */
    static int pressedKeys = 0;
    /**
     * Flags of the keys still down: pressKey ORs bits in and releaseKey clears them. Since codes
     * share bits, pressing key 2 (40) then releasing key 3 (32) leaves only 8 set.
     */
    static int heldKeys = 0;
    private static boolean inputLocked = false;
    static int exitRequested = 0;
    static boolean gamePaused = false;
    static int width = 0;
    static int halfWidth = 0;
    static int height = 0;
    static int halfHeight;
    /**
     * Sound id to start on the next unpaused frame; -1 means none, and updateFrame puts it back to
     * -1 after starting it.
     */
    public static int pendingSound;
    private static boolean sfxEnabled = false;
    static boolean keysChanged = false;
    /**
     * Sum of frame times in ms; once past 2000, updateFrame zeroes it together with the three
     * counters below.
     */
    private static int frameTimeSum = 0;
    private static int frameSamples = 0;
    private static int elapsedTime = 0;
    private static int sleepTime = 0;
    public static int frameTotal = 0;
    public static int lastFrameTime = 0;
    /** Game screen state: 2 play, 3 to 6 message pages. */
    static int state;
    static int currentLevel;
    /** Number of levels; readGameData reads one time per level. */
    static int levelCount = 5;
    static int loadPhase;
    static int unitSize;
    static int selectedSlot;

    public final void pressKey(int key) {
        if (key == 13) {
            key = 15;
        }
        if (key == 15) {
            gamePaused = true;
            heldKeys = 0;
            pressedKeys = 0;
            return;
        }
        // Key 14 sets press flag 128, which keyToFlag never gives, and adds bits 1, 2 and 4 to
        // heldKeys; since keyToFlag(14) is 0, releasing it clears none of them.
        if (key == 14) {
            pressedKeys = 128;
            heldKeys |= 7;
            return;
        }
        // pressedKeys for each key equals the flag that keyToFlag gives it; keys not listed leave
        // it 0.
        pressedKeys = 0;
        switch (key) {
            case 1:
                pressedKeys = 256;
                break;
            case 2:
                pressedKeys = 40;
                break;
            case 3:
            case 17:
                pressedKeys = 32;
                break;
            case 4:
                pressedKeys = 48;
                break;
            case 5:
            case 19:
                pressedKeys = 8;
                break;
            case 6:
            case 16:
                pressedKeys = 2;
                break;
            case 7:
            case 20:
                pressedKeys = 16;
                break;
            case 8:
                pressedKeys = 72;
                break;
            case 9:
            case 18:
                pressedKeys = 64;
                break;
            case 10:
                pressedKeys = 80;
                break;
            default:
                break;
        }
        // For key 8 both fields get 72, that is 64 | 8, the same bits as holding keys 9 and 5
        // together.
        heldKeys |= keyToFlag(key);
    }

    public final void releaseKey(int key) {
        keysChanged = true;
        heldKeys &= ~keyToFlag(key);
    }

    /**
     * Maps a key code to its flag bits, 0 for unlisted codes. The combined codes are unions of
     * single ones: 40 = 32 | 8, 48 = 32 | 16, 72 = 64 | 8 and 80 = 64 | 16.
     */
    private static int keyToFlag(int key) {
        switch (key) {
            case 1:
                return 256;
            case 2:
                return 40;
            case 3:
            case 17:
                return 32;
            case 4:
                return 48;
            case 5:
            case 19:
                return 8;
            case 6:
            case 16:
                return 2;
            case 7:
            case 20:
                return 16;
            case 8:
                return 72;
            case 9:
            case 18:
                return 64;
            case 10:
                return 80;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            default:
                break;
        }
        return 0;
    }

    protected void onPause() {
        gamePaused = true;
        pressedKeys = 0;
        heldKeys = 0;
    }

    protected void onResume() {
        pressedKeys = 0;
        heldKeys = 0;
        gamePaused = false;
        long now = Platform.now();
        pendingSound = -1;

        // Option 2 picks the sound mode: 1 and 2 turn sfxEnabled on, while 0 leaves it as it was.
        switch (GameBase.getOption(2)) {
            case 0:
                pendingSound = -1;
                break;
            case 1:
                sfxEnabled = true;
                break;
            case 2:
                pendingSound = -1;
                sfxEnabled = true;
                break;
            default:
                break;
        }
        System.out.println(new StringBuffer().append("SFX: ").append(sfxEnabled).toString());
    }

    public void onEvent(int code) {
    }

    public final boolean updateFrame() {
        // Start time of the frame in ms; both the logic time below and the 71 ms budget are
        // measured from it.
        int elapsed = (int) Platform.now();
        updateLogic();
        elapsedTime = elapsedTime + ((int) Platform.now() - elapsed);

        // After game over no sound, repaint or sleep happens, so frames are not paced.
        if (!gamePaused) {
            if (pendingSound > -1) {
                Ticker.start(pendingSound);
                pendingSound = -1;
            }

            int flushStart = (int) Platform.now();
            Platform.repaint();
            // sleepTime adds up how long repaint took, not the sleep itself.
            sleepTime = sleepTime + ((int) Platform.now() - flushStart);

            if (frameTimeSum > 2000) {
                frameTimeSum = 0;
                elapsedTime = 0;
                sleepTime = 0;
                frameSamples = 0;
            }

            // wait out the rest of the 71 ms frame
            int i = 71 - ((int) Platform.now() - elapsed);

            // If logic and repaint took 30 ms, i is 41 and the thread sleeps 41 ms; if they took
            // 80 ms, i is -9 and sleep(0) only yields. The min keeps the sleep at most 71 ms.
            if (i > 0) {
                Platform.sleep(i = Math.min(71, i));
            } else {
                Platform.sleep(0);
            }
        }

        lastFrameTime = (int) Platform.now() - elapsed;
        frameTimeSum = frameTimeSum + lastFrameTime;
        ++frameSamples;
        ++frameTotal;
        // Stays true on each frame after requestExit until cancelExit sets the flag back to 0.
        if (exitRequested != 0) {
            return true;
        }
        return false;
    }

    public final void repaint() {
        onRepaint();
    }

    protected void onRepaint() {
    }

    public static void requestExit(int i) {
        exitRequested = 3;
    }

    public void cancelExit() {
        exitRequested = 0;
    }

    public void onShow() {
    }

    public abstract void updateLogic();

    public void drawLayer(Level level, int x, int y) {
    }

    public static void drawPanel(int x, int y, int width, int height) {
        Renderer g = Platform.getRenderer();
        // Resets the clip to the full screen first, so a clip left by earlier drawing cannot cut
        // the panel; then fills it black and outlines it.
        g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(6182966);
        g.drawRect(x, y, width, height);
    }
}
