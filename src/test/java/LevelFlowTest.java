/*
 * Walks the level sequence as a player would, each method building on the level the one before
 * left. It covers the goal line and its hint, a warp zone, an orb warp counted in frames, and a
 * prop hidden by its animation event. It then covers the timer sending the game back a level and
 * the final pages after the last goal. finishLevel and putBall move the ball by setting its fields
 * while the game is paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From level 0 through the goal lines, warps, events and the timer to the final pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest extends MidletTest {

    /** Waits for the ball to vanish in a warp and reappear; returns where it reappeared. */
    static Point2 warp() throws Exception {
        // A warp hides the ball and then shows it at the target, whose position is read back in
        // whole pixels.
        waitFor("the warp", () -> !ball().sprite.visible);
        waitFor("the ball back", () -> ball().sprite.visible);
        Point2 p = new Point2();
        p.x = MathUtil.fixedToInt(ball().position.x);
        p.y = MathUtil.fixedToInt(ball().position.y);
        return p;
    }

    @Test
    public void a_goalLineShowsTheTimedHintThenLoadsTheNextLevel() throws Exception {
        startGame();
        closeMessage();
        waitFor("the ball", () -> ball().sprite.visible);
        // y 270 lies on level 0's goal line.
        putBall(96, 270);
        waitFor("the hint", () -> GameScreen.menuItems != null);
        assertEquals(GameBase.texts[2][0], GameScreen.menuItems[0]);
        // The level waits while the hint is up; the hint closes by itself.
        assertEquals(0, Layout.currentLevel);
        waitFor("level 1", () -> Layout.currentLevel == 1);
        closeMessage();
    }

    @Test
    public void b_warpZoneMovesTheBallToItsTarget() throws Exception {
        waitFor("the ball", () -> ball().sprite.visible);
        putBall(200, 132);
        Point2 p = warp();
        // The landing point may be off by 1 px in x and 2 px in y.
        assertTrue(Math.abs(p.x - 48) <= 1 && Math.abs(p.y - 224) <= 2);
    }

    @Test
    public void c_orbTakesTheBallToTheOrbThenToItsTarget() throws Exception {
        finishLevel();
        // (200, 150) px is where level 2's orb sits.
        putBall(200, 150);
        Point2 p = warp();
        assertTrue(Math.abs(p.x - 48) <= 1 && Math.abs(p.y - 256) <= 2);
        // Frame by frame: the warp lasts warpFrames frames and leaves the ball at rest.
        pause();
        BallLevel stage = stage();
        Probe b = ball();
        b.position.x = MathUtil.toFixed(200);
        b.position.y = MathUtil.toFixed(150);
        // Up to three updates are allowed for the ball to reach the orb and hide; after that, each
        // frame it stays hidden is counted.
        for (int i = 0; i < 3 && b.sprite.visible; i++) {
            stage.update();
        }
        int frames = 0;
        for (; !b.sprite.visible; frames++) {
            stage.update();
        }
        assertEquals(GameConfig.warpFrames, frames);
        // The OR of the two components is 0 only when both are 0.
        assertEquals(0, b.velocity.x | b.velocity.y);
        resume();
    }

    @Test
    public void d_animationEndsWithItsEventCode() throws Exception {
        finishLevel();
        Level blinker = null;
        // If more than one prop uses animation 1, the last one is taken.
        for (Level prop : stage().props) {
            if (prop.animId == 1) {
                blinker = prop;
            }
        }
        // Copied into a final local so the lambda can use it.
        Level prop = blinker;
        // Its animation loops three times, then its event (9) hides it.
        waitFor("the prop to hide", () -> !prop.visible);
        assertEquals(-1, ((Short) get(prop, "animPos")).intValue());
    }

    @Test
    public void e_timerRunsOutAndThePreviousLevelLoads() throws Exception {
        pause();
        // Set while paused, so the next update counts down from 8.
        GameConfig.timeLeft = MathUtil.toFixed(8);
        resume();
        waitFor("the time-low hint", () -> GameConfig.timeLow);
        // Running out of time on level 3 loads level 2.
        waitFor("level 2", () -> Layout.currentLevel == 2);
    }

    @Test
    public void f_lastGoalShowsTheFinalPagesThenTheMenu() throws Exception {
        finishLevel();
        finishLevel();
        // From level 2, two goals reach level 4, the last one.
        assertEquals(4, Layout.currentLevel);
        putBall(160, 440);
        waitFor("the final page", () -> Layout.state == 5 && GameScreen.menuItems != null);
        int rows = (Integer) get(GameScreen.class, "menuPageRows");
        // The page holds more rows than fit on screen, so DOWN and UP scroll it by one.
        assertTrue(GameScreen.menuItems.length > rows);
        press(DOWN);
        assertEquals(1, get(GameScreen.class, "menuScrollIndex"));
        press(UP);
        assertEquals(0, get(GameScreen.class, "menuScrollIndex"));
        press(SELECT);
        // SELECT turns to the next text, whose first row is the start of text 1 of table 5.
        assertTrue(GameBase.texts[5][1].startsWith(GameScreen.menuItems[0]));
        press(SOFT_LEFT);
        waitFor("the menu", () -> GameBase.activeGame == null && game().activeForm != null);
        // The game closes onto the form that shows the demo text.
        assertEquals("DEMO DEBUG TEXT", row(game().activeForm, 0));
    }
}
