/*
 * Walks the start of the game: the logo, the splash, a language form with rows en and cs plus a
 * live Watchdog thread, then SELECT to the sound question, where CLEAR puts the canvas in state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes a_ run before b_, which goes on from the form a_ leaves on screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends MidletTest {

    @Test
    public void a_startShowsLogoThenSplashThenTheLanguageForm() {
        // The logo stays 2.5 s before the splash.
        assertTrue(System.currentTimeMillis() - startTime >= 2500);
        // The 0x800 flag is how these tests recognise the language form.
        assertTrue((game().activeForm.flags & 0x800) != 0);
        assertEquals("en", row(game().activeForm, 0));
        assertEquals("cs", row(game().activeForm, 1));
        boolean watchdog = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            watchdog |= t instanceof Watchdog && t.isAlive();
        }
        assertTrue(watchdog);
    }

    @Test
    public void b_clearOnTheSoundQuestionExits() throws Exception {
        // A key pressed before the first scene is ready is dropped.
        java.lang.reflect.Field ready = GameCanvas.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.set(null, false);
        press(SELECT);
        assertTrue((game().activeForm.flags & 0x800) != 0);
        ready.set(null, true);
        press(SELECT);
        // Once ready is true, SELECT moves on to the sound question, whose form carries flag
        // 0x1000.
        assertTrue((game().activeForm.flags & 0x1000) != 0);
        press(CLEAR);
        assertEquals(1, GameCanvas.getState());
    }
}
