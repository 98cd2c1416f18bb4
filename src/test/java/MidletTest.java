import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test class (each class runs in a JVM of its own) through
 * MicroEmulator's headless host, and drives it as a player does, through the canvas's key codes.
 */
public abstract class MidletTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8;

    static long startTime;

    @BeforeClass
    public static void startMidlet() throws Exception {
        startTime = System.currentTimeMillis();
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
        Thread.sleep(250);
    }

    /** Holds a key down for the given time. */
    static void hold(int code, int millis) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        Thread.sleep(millis);
        GameCanvas.instance.keyReleased(code);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Text of row i of a form. */
    static String row(Form form, int i) {
        return ((MenuItem) form.items.elementAt(i)).text;
    }

    /** From the first start's language form through the sound question to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        if ((game().activeForm.flags & 0x800) != 0) {
            press(SELECT);
        }
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the title screen", () -> game().activeForm == game().mainForm);
        press(SELECT);
    }

    /** Starts a new game and waits for level 0 to run. */
    static void startGame() throws Exception {
        toMainMenu(false);
        press(SELECT);
        waitFor("level 0", () -> game().state == 3 && Layout.state == 2);
    }
}
