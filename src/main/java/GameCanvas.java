import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's {@link Canvas}. Runs the main loop on its own thread, lets the
 * active {@link GameBase} paint on request and forwards keys to it.
 */
final class GameCanvas extends Canvas implements Runnable {

    /** Singleton; set in the constructor. */
    public static GameCanvas instance = null;

    /** Run state: 0 = running, 1 = shutting down. */
    private static int state;

    /** Main loop thread. */
    private static Thread gameThread;

    /** Cached {@link #getWidth()} and {@link #getHeight()}. */
    public static int screenWidth;
    public static int screenHeight;

    /** Set while the canvas is shown. */
    private volatile boolean shown;

    /** Set on hide; cleared once the run loop has paused. */
    private volatile boolean hidden;

    /** Set while the audio device is unavailable. */
    volatile static boolean paused;

    /** Active scene. */
    private static GameBase scene;

    /** Set once the first scene has been created. */
    private volatile static boolean ready;

    /** Raised by {@link #suspendUpdates()}, cleared by {@link #resumeUpdates()}. */
    private volatile static boolean suspended;

    /** Timestamp, in milliseconds, recorded on resume. */
    private volatile static long frameTime;

    /** Sound whose media has ended and that may be replayed. */
    public static SoundPlayer endedSound;

    /** One-shot; set when a repaint is requested, cleared by {@link #paint}. */
    private volatile static boolean needsRepaint;

    public GameCanvas() {
        instance = this;
    }

    /** Launches the main game thread. */
    public final void start() {
        state = 0;
        (gameThread = new Thread(this)).start();
    }

    /** Requests shutdown on the next loop tick. */
    public static void exit() {
        state = 1;
        GameHost.stopAll();
    }

    // Platform
    public final void showNotify() {
        this.shown = true;
    }

    public final void hideNotify() {
        this.hidden = true;
        this.shown = false;
    }

    /** Raises the {@link #suspended} flag. */
    public static void suspendUpdates() {
        suspended = true;
    }

    /** Records the current time and clears the {@link #suspended} flag. */
    public static void resumeUpdates() {
        frameTime = System.currentTimeMillis();
        suspended = false;
    }

    /**
     * Main game loop.
     *
     * <p>Creates the first scene, starts {@link Watchdog}, then loops until
     * shutdown:</p>
     * <ol>
     *   <li>After {@link #hideNotify()}, pauses the scene, waits until the
     *       canvas is shown and the audio device is available, stops all
     *       sounds and resumes the scene.</li>
     *   <li>Lets a sound that reached its end replay.</li>
     *   <li>Updates {@link #scene}.</li>
     * </ol>
     *
     * <p>Any exception ends the loop; the MIDlet is then destroyed.</p>
     */
    public final void run() {

        try {
            // The canvas is made current here in case the MIDlet has not done so yet, before its
            // size is read.
            if (PlatformMIDlet.display.getCurrent() != this) {
                PlatformMIDlet.display.setCurrent(this);
            }

            screenWidth = getWidth();
            screenHeight = getHeight();
            Platform.init();

            scene = new MainMenuScreen();

            // ready is set only after the first scene exists, so other code can tell when a scene
            // is available.
            ready = true;

            new Watchdog(this).start();
            suspended = true;

            while (state != 1) {

                // On hide, the scene is paused before waiting so it does not advance while the
                // canvas is off screen.
                if (hidden) {
                    scene.pause();

                    // The outer loop clears hidden and then waits for shown. If another hide
                    // arrives during the wait, it waits again.
                    while (hidden) {
                        hidden = false;

                        for (;;) {
                            Platform.sleep(100);
                            if (shown) {
                                break;
                            }
                        }
                    }

                    // The loop stays here while the audio device is unavailable, since
                    // playerUpdate clears paused only on deviceAvailable.
                    while (paused) {
                        Platform.sleep(500);
                    }

                    // All sounds are stopped before resuming so players left over from before the
                    // hide are released.
                    GameHost.stopAll();
                    scene.resume();
                }

                if (endedSound != null) {
                    endedSound.replayIfDue();
                }

                // scene.update() drives the frame; painting happens only through repaintAndWait,
                // which the scene is expected to call.
                scene.update();
            }

        } catch (Exception ignored) {
            // intentionally swallow
        }

        PlatformMIDlet.instance.notifyDestroyed();
    }

    public final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        if (ready) {
            scene.keyPressed(key);
        }
    }

    public final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if (ready) {
            scene.keyReleased(key);
        }
    }

    /** Maps {@code KEY_*} codes to the game's small-int scheme; {@code -1} for unmapped. */
    private static int mapKey(int k) {
        switch (k) {
            case Canvas.KEY_STAR:   return 11;
            case Canvas.KEY_POUND:  return 12;
            case Canvas.KEY_NUM0:   return 1;
            case Canvas.KEY_NUM1:   return 2;
            case Canvas.KEY_NUM2:   return 3;
            case Canvas.KEY_NUM3:   return 4;
            case Canvas.KEY_NUM4:   return 5;
            case Canvas.KEY_NUM5:   return 6;
            case Canvas.KEY_NUM6:   return 7;
            case Canvas.KEY_NUM7:   return 8;
            case Canvas.KEY_NUM8:   return 9;
            case Canvas.KEY_NUM9:   return 10;
            // Negative codes are device game keys, not portable Canvas constants.
            case -1: return 17; // D-pad up/down/left/right/fire
            case -2: return 18;
            case -3: return 19;
            case -4: return 20;
            case -5: return 16;
            case -6: return 14; // softkey "left"/"right"
            case -7: return 15;
            case -8: return 13;
            default: return -1; // unmapped
        }
    }

    /**
     * Lets the scene draw to the screen's graphics when a repaint has been
     * requested through {@link #repaintAndWait()}.
     */
    public final void paint(Graphics g) {

        // Repaints the system starts on its own are ignored, so only frames the scene asked for
        // are drawn.
        if (!needsRepaint) {
            return;
        }

        Platform.graphics = g;
        Platform.graphicsBuffer.graphics = g;

        screenWidth = this.getWidth();
        screenHeight = this.getHeight();

        try {
            Graphics gfx = Platform.graphics;
            // Any translation left on the Graphics is undone, so the scene always draws from the
            // screen origin.
            gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
            scene.paint();
        } catch (Exception ignored) {
            // intentionally swallow
        }

        // The flag is cleared even if the scene throws, otherwise repaintAndWait would spin
        // forever.
        needsRepaint = false;
    }

    /** Requests a repaint and waits until {@link #paint} has run. */
    public static void repaintAndWait() {

        needsRepaint = true;

        instance.repaint();
        // serviceRepaints usually paints synchronously. The polling loop covers platforms where
        // paint runs later.
        instance.serviceRepaints();

        // Wait for paint() to consume the flag.
        while (needsRepaint) {
            Platform.sleep(10);
        }
    }

    /** Size changes are picked up by {@link #paint}. */
    protected final void sizeChanged(int w, int h) {}

    /** Sets {@link #frameTime} and passes the value through. */
    static long setFrameTime(long t) {
        frameTime = t;
        return t;
    }

    /** Returns the {@link #suspended} flag. */
    static boolean isSuspended() {
        return suspended;
    }

    /** Returns {@link #frameTime}. */
    static long getFrameTime() {
        return frameTime;
    }

    /** Current run state: 0 = running, 1 = shutting down. */
    static int getState() {
        return state;
    }
}
