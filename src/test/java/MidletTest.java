import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class (each class runs in a JVM of its own) through
 * MicroEmulator's headless host, and drives it as a player does, through the canvas's key codes.
 */
public abstract class MidletTest {

    /**
     * Negative codes as the canvas receives them; press and hold hand them straight to keyPressed
     * and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8;

    static long startTime;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Taken before launch, so StartTest can measure how long the logo stayed from this moment.
        startTime = System.currentTimeMillis();
        // The tests read and write the game's statics directly, which needs the game's classes in
        // the test's own class loader.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "PlatformMIDlet"});
        waitFor("the first form", () -> GameBase.instance != null && GameBase.instance.state == 2
                && GameBase.instance.activeForm != null);
    }

    static GameBase game() {
        return GameBase.instance;
    }

    /** Presses and releases a key, then gives the game thread a few frames. */
    static void press(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        GameCanvas.instance.keyReleased(code);
        // Without this pause the next check could run before the game thread has handled the key.
        Thread.sleep(250);
    }

    /** Holds a key down for the given time. */
    static void hold(int code, int millis) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        // Unlike press, nothing waits after the release, so the caller decides what follows.
        Thread.sleep(millis);
        GameCanvas.instance.keyReleased(code);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails the test after 20 s instead of hanging the build.
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Reads a field, private ones too, of an object (or of a class, for a static field). */
    static Object get(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A static field is read with a null receiver.
        return f.get(target instanceof Class ? null : target);
    }

    static BallLevel stage() throws Exception {
        return (BallLevel) get(GameScreen.class, "stage");
    }

    static Probe ball() throws Exception {
        return (Probe) get(stage(), "ball");
    }

    /** Pauses the game (right soft key): the game thread then leaves the level alone. */
    static void pause() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the pause form", () -> game().activeForm == game().pauseForm);
    }

    /** Resume, the first row of the pause form. */
    static void resume() throws Exception {
        press(SELECT);
        waitFor("play", () -> game().activeForm == null);
    }

    /** Closes a message that waits for select (the level's first-time text). */
    static void closeMessage() throws Exception {
        waitFor("the message", () -> GameScreen.menuItems != null);
        press(SELECT);
        waitFor("the message to close", () -> GameScreen.menuItems == null);
    }

    /** Pauses, puts the ball at (x, y) px at rest, and resumes. */
    static void putBall(int x, int y) throws Exception {
        // The ball is changed only while paused, so the game thread cannot overwrite half of it
        // between the writes.
        pause();
        Probe b = ball();
        // Position is fixed point; pixels go through toFixed first.
        b.position.x = MathUtil.toFixed(x);
        b.position.y = MathUtil.toFixed(y);
        b.velocity.x = 0;
        b.velocity.y = 0;
        resume();
    }

    /** Crosses the goal line of the current level and waits for the next one to start. */
    static void finishLevel() throws Exception {
        waitFor("the ball", () -> ball().sprite.visible);
        int level = Layout.currentLevel;
        // Keeps the ball's x and sets y 8 px past finishY.
        putBall(ball().sprite.offsetX, (Integer) get(stage(), "finishY") + 8);
        // The level is captured first; a visible ball means the new level is running, not just
        // counted.
        waitFor("the next level", () -> Layout.currentLevel == level + 1 && ball().sprite.visible);
    }

    /** A condition on the level that the game thread is swapping counts as not yet met. */
    private static boolean holds(Callable<Boolean> condition) throws Exception {
        try {
            return condition.call();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** Text of row i of a form. */
    static String row(Form form, int i) {
        return ((MenuItem) form.items.elementAt(i)).getText();
    }

    /** From the first start's language form through the sound question (No) to the main menu. */
    static void toMainMenu() throws Exception {
        // 0x800 marks the language form; select takes its first row.
        if ((game().activeForm.flags & 0x800) != 0) {
            press(SELECT);
        }
        // The right soft key answers No to the sound question.
        press(SOFT_RIGHT);
        waitFor("the title screen", () -> game().activeForm == game().mainForm);
        press(SELECT);
    }

    /** Starts a new game and waits for level 0 to run. */
    static void startGame() throws Exception {
        toMainMenu();
        press(SELECT);
        waitFor("level 0", () -> game().state == 3 && Layout.state == 2);
    }
}
