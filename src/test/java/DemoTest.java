/*
 * Drives the two ways a demo game ends, in name order because b_ starts from the menu that a_
 * leaves. In a_ the level timer runs out at level 0. In b_ the demo countdown, cut to half a
 * second, closes the game onto the form whose first row is the demo text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest extends MidletTest {

    @Test
    public void a_timeOutAtLevelZeroShowsItsTextThenTheMenu() throws Exception {
        startGame();
        closeMessage();
        pause();
        // This is set while the game is paused, so the game thread cannot tick the old value
        // first.
        GameConfig.timeLeft = MathUtil.toFixed(2);
        resume();
        waitFor("the time-out text", () -> Layout.state == 6 && GameScreen.menuItems != null);
        assertEquals(GameBase.texts[5][2].substring(0, 8), GameScreen.menuItems[0].substring(0, 8));
        press(SELECT);
        waitFor("the menu", () -> GameBase.activeGame == null && game().activeForm != null);
    }

    @Test
    public void b_demoCountdownEndsTheGame() throws Exception {
        press(SOFT_RIGHT);
        press(SELECT);
        waitFor("level 0", () -> game().state == 3 && Layout.state == 2);
        assertTrue(MainMenuScreen.demoTimeoutMs <= 180000 && MainMenuScreen.demoTimeoutMs > 170000);
        MainMenuScreen.demoTimeoutMs = 500;
        waitFor("the end of the demo", () -> GameBase.activeGame == null && game().activeForm != null);
        assertEquals("DEMO DEBUG TEXT", row(game().activeForm, 0));
    }
}
