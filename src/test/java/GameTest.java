/*
 * Plays level 0 through key presses and waits, each method going on from the state the one before
 * left, so the name order fixed here sets the sequence. It covers the start and its message, ball
 * motion and scrolling, braking, a bounce, the push rules, the pause form, the save records and
 * ending the game. Checks that need exact frames pause first, so the game thread leaves the level
 * alone while fields are read and set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0 as a player meets it: the start, the keys, the borders, the pause form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends MidletTest {

    @Test
    public void a_playStartsLevelZeroWithItsMessageThenTheBall() throws Exception {
        startGame();
        assertEquals(0, Layout.currentLevel);
        waitFor("the first-time message", () -> GameScreen.menuItems != null);
        // Only a four-character prefix is compared, since the row shown need not be the whole
        // text.
        assertEquals(GameBase.texts[3][0].substring(0, 4), GameScreen.menuItems[0].substring(0, 4));
        // The ball stays hidden while the message is open.
        assertFalse(ball().sprite.visible);
        closeMessage();
        waitFor("the ball", () -> ball().sprite.visible);
    }

    @Test
    public void b_arrowsPushTheBallAndTheViewFollows() throws Exception {
        int x = ball().position.x;
        hold(RIGHT, 600);
        assertTrue(ball().velocity.x > 0);
        assertTrue(ball().position.x > x);
        int y = ball().position.y;
        hold(DOWN, 300);
        waitFor("the ball to move down", () -> ball().position.y > y);
        BallLevel stage = stage();
        // The view keeps the ball 88 px below its top and never scrolls above 0; scrollY is the
        // same offset negated.
        waitFor("the view to follow", () -> stage.posY == Math.max(0, ball().sprite.offsetY - 88)
                && stage.scrollY == -stage.posY);
    }

    @Test
    public void c_withoutInputEachAxisSlowsToAStop() throws Exception {
        waitFor("the ball to stop", () -> ball().velocity.x == 0 && ball().velocity.y == 0);
    }

    @Test
    public void d_theBallBouncesOffABorderAndStaysOnItsSide() throws Exception {
        // The block inside level 0 has its top border at y 128 between x 48 and 144.
        putBall(96, 100);
        // The key is held by hand rather than through hold, so the loop can check every 5 ms while
        // it is down.
        GameCanvas.instance.keyPressed(DOWN);
        boolean bounced = false;
        long end = System.currentTimeMillis() + 4000;
        while (!bounced && System.currentTimeMillis() < end) {
            // The ball must never reach the border at 128 before its vertical velocity turns
            // negative.
            assertTrue(ball().sprite.offsetY < 128);
            bounced = ball().velocity.y < 0;
            Thread.sleep(5);
        }
        GameCanvas.instance.keyReleased(DOWN);
        assertTrue(bounced);
    }

    @Test
    public void e_pushGrowsWhileHeldRestartsOnReversalAndIsCapped() throws Exception {
        pause();
        BallLevel stage = stage();
        Probe b = ball();
        // Zeroing the velocity makes each step's gain over the previous one the push alone; drag
        // is read before the first step.
        b.velocity.x = 0;
        int drag = (Integer) get(stage, "dragVX");
        int before = 0;
        int[] pushes = new int[4];
        for (int i = 0; i < 4; i++) {
            // Key mask 2 is applied for four frames in a row, and each push must be larger than
            // the last.
            stage.applyKeys(2);
            pushes[i] = b.velocity.x - before;
            before = b.velocity.x;
        }
        assertTrue(pushes[3] > pushes[2] && pushes[2] > pushes[1]);
        // The drag rate grows by dragTime a frame, well under its cap.
        assertEquals(drag + 4 * (Integer) get(stage, "dragTime"), get(stage, "dragVX"));
        // Key mask 1 reverses the push and clears both the tick count and the drag rate.
        stage.applyKeys(1);
        assertEquals(0, get(stage, "horizontalTicks"));
        assertEquals(0, get(stage, "dragVX"));
        // 50 px a frame is far above the cap; one update leaves the velocity at maxSpeed less 0.1
        // px.
        b.velocity.x = MathUtil.toFixed(50);
        stage.update();
        assertEquals((int) (Integer) get(stage, "maxSpeed") - MathUtil.parse("0.1"), b.velocity.x);
        resume();
    }

    @Test
    public void f_pauseFormOffersResumeOptionsHelpMenuAndResumes() throws Exception {
        press(CLEAR);
        waitFor("the pause form", () -> game().activeForm == game().pauseForm);
        assertTrue(Layout.gamePaused);
        String[] t = GameBase.texts[0];
        Form f = game().pauseForm;
        // The rows are texts 27, 17, 1 and 4 of table 0, in that order.
        assertEquals(t[27] + t[17] + t[1] + t[4], row(f, 0) + row(f, 1) + row(f, 2) + row(f, 3));
        press(DOWN);
        // The second row opens a form with one item. The right soft key leaves it, and UP puts the
        // selection back on the first row for resume.
        press(SELECT);
        assertEquals(1, game().activeForm.items.size());
        press(SOFT_RIGHT);
        press(UP);
        resume();
        assertFalse(Layout.gamePaused);
    }

    @Test
    public void fa_hidingTheMidletPausesTheGameAndShowingGoesOnWithThePauseForm() throws Exception {
        // Called directly, standing in for the MIDlet being hidden.
        PlatformMIDlet.instance.pauseApp();
        waitFor("the pause", () -> Layout.gamePaused);
        PlatformMIDlet.instance.startApp();
        waitFor("the pause form", () -> game().activeForm == game().pauseForm);
        resume();
    }

    @Test
    public void g_eachLevelLoadStoresTheSavedGame() throws Exception {
        // Skips five ints of the saved game; the sixth must be 0 here.
        DataStream saved = new DataStream(Platform.readRecord(1));
        for (int i = 0; i < 5; i++) {
            saved.readInt();
        }
        assertEquals(0, saved.readInt());
        byte[] settings = Platform.readRecord(0);
        // The byte one past the settings data must be 1.
        assertEquals(1, settings[GameBase.settingsData.length + 1]);
    }

    @Test
    public void h_menuAsksThenEndsTheGameWithTheDemoMessage() throws Exception {
        pause();
        // Three DOWNs move from the first row to the fourth. Its form asks with text 25, and the
        // left soft key confirms.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(GameBase.texts[0][25], row(game().activeForm, 0));
        press(SOFT_LEFT);
        assertEquals(null, GameBase.activeGame);
        assertEquals("DEMO DEBUG TEXT", row(game().activeForm, 0));
        // The right soft key leaves the demo text for the main form.
        press(SOFT_RIGHT);
        assertTrue(game().activeForm == game().mainForm);
    }
}
