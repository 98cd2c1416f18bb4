/*
 * Checks the building blocks of the game one at a time, calling their methods directly instead of
 * through keys. It covers fixed-point arithmetic, vector lengths and signed line distances, and
 * wall hits and reflection through Navigator and Probe. It also covers sprite animation and box
 * overlap through Level, tile-cache scrolling in TileMap, and the exact layout that the level
 * readers consume from the /l2 resource. Small helpers build walls, balls and a recorder in pixels
 * and convert with fx, so each expected value is a worked fixed-point number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The rules the game jobs rest on: fixed point, vectors, walls, sprites, the tile map, level data. */
public class GameRulesTest extends MidletTest {

    /**
     * Fixed-point one: .5 parses to 2048, so one is 4096 and the fraction has 12 bits.
     */
    static final int ONE = MathUtil.one;

    /**
     * Converts whole pixels to fixed point: 3 px becomes 12288 and -3 px becomes -12288.
     */
    static int fx(int px) {
        return MathUtil.toFixed(px);
    }

    /**
     * Passes when actual is within tolerance raw units of expected, which allows for rounding in
     * sqrt, division and normalizing.
     */
    static void assertNear(String what, int expected, int actual, int tolerance) {
        assertTrue(what + ": expected " + expected + " but was " + actual,
                Math.abs(expected - actual) <= tolerance);
    }

    /**
     * Writes a field declared on the target's own class by reflection, private fields included;
     * getDeclaredField does not find inherited fields.
     */
    static void set(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void fixedPointParsesMultipliesDividesAndTruncates() {
        // Parsing truncates: 0.2 times 4096 is 819.2, which is kept as 819. A number with no digit
        // on one side of the point still parses.
        assertEquals(819, MathUtil.parse("0.2"));
        assertEquals(-22528, MathUtil.parse("-5.5"));
        assertEquals(2048, MathUtil.parse(".5"));
        assertEquals(fx(5), MathUtil.parse("5."));
        // 1.5 is 6144 and 2 px is 8192; their product shifted back by 12 bits is 12288, which is 3
        // px, and the sign carries through.
        assertEquals(fx(3), MathUtil.mul(MathUtil.parse("1.5"), fx(2)));
        assertEquals(-fx(3), MathUtil.mul(MathUtil.parse("-1.5"), fx(2)));
        // The raw product of 1000 px and 100 px does not fit in an int before the shift.
        assertEquals(fx(100000), MathUtil.mul(fx(1000), fx(100)));
        // Division truncates as well: 4096 / 3 gives 1365 instead of 1365.33, and 150 px over 100
        // px gives 1.5, which is 6144.
        assertEquals(1365, MathUtil.divide(ONE, fx(3)));
        assertEquals(-6144, MathUtil.divide(-fx(3), fx(2)));
        assertEquals(6144, MathUtil.divide(fx(150), fx(100)));
        // fixedToInt rounds toward zero, not down: -1.5 gives -1 and the smallest negative
        // fraction gives 0.
        assertEquals(-1, MathUtil.fixedToInt(-6144));
        assertEquals(1, MathUtil.fixedToInt(6144));
        assertEquals(0, MathUtil.fixedToInt(-1));
        assertEquals(-12288, MathUtil.toFixed(-3));
    }

    @Test
    public void sqrtIsExactOverTheRangeVectorsUse() {
        // normalized() feeds sqrt sums of squares of 8..16 px axes: 64 to 512.
        for (int root = 8; root <= 22; root++) {
            // Perfect squares must come back exact, with no unit lost to rounding.
            assertEquals("sqrt of " + root * root, fx(root), MathUtil.sqrt(fx(root * root)));
        }
        // sqrt 2 times 4096 is 5792.6 and sqrt 512 times 4096 is 92681.9, so the value on either
        // side of the exact result is accepted.
        assertNear("sqrt 2", 5793, MathUtil.sqrt(fx(2)), 1);
        assertNear("sqrt 512", 92682, MathUtil.sqrt(fx(512)), 1);
    }

    @Test
    public void normalizedKeepsDirectionOfWallLengthVectorsWithoutOverflow() {
        // fx(2000) is 8192000, whose square overflows an int, so these cases catch a length
        // computed with an overflow.
        int[][] cases = {{1000, 1000}, {2000, 2000}, {-1000, 2000}, {2000, -1000}, {0, -2000}};
        for (int[] c : cases) {
            // The cross-product tolerance 2 * 2000 * 2 lets each of its two terms be off by 2
            // units in n, times an input of up to 2000 px.
            Vector2 n = new Vector2(fx(c[0]), fx(c[1])).normalized();
            String what = c[0] + "," + c[1];
            // The squared length of the result, summed in fixed point, must equal one to within 8
            // units out of 4096.
            assertNear(what + " length", ONE, MathUtil.mul(n.x, n.x) + MathUtil.mul(n.y, n.y), 8);
            assertEquals(what + " x sign", Integer.signum(c[0]), Integer.signum(n.x));
            assertEquals(what + " y sign", Integer.signum(c[1]), Integer.signum(n.y));
            // Cross product of the input direction and the result is ~0: same direction.
            assertNear(what + " direction", 0, c[0] * n.y - c[1] * n.x, 2 * 2000 * 2);
        }
        // A zero vector has no direction and comes back as zero instead of failing on its zero
        // length.
        Vector2 zero = new Vector2().normalized();
        assertEquals(0, zero.x);
        assertEquals(0, zero.y);
        // A 3-4-5 triangle scaled by 100 must give 500 px to within 500 raw units, which is about
        // 0.12 px.
        assertNear("length of 300,400 px", fx(500), new Vector2(fx(300), fx(400)).length(), 500);
    }

    @Test
    public void lengthSettersAndSignedLineDistance() {
        Vector2 v = new Vector2(fx(3), fx(4));
        // (3, 4) has length 5, so a length of 10 gives (6, 8); v itself is left unchanged, as the
        // next asserts check.
        Vector2 w = Vector2.withLength(v, fx(10));
        assertNear("withLength x", fx(6), w.x, 8);
        assertNear("withLength y", fx(8), w.y, 8);
        assertEquals(fx(3), v.x);
        // scaleTo changes v in place: (3, 4) divided by 5 and times 1.5 is (0.9, 1.2).
        Vector2.scaleTo(v, MathUtil.parse("1.5"));
        assertNear("scaleTo x", MathUtil.parse("0.9"), v.x, 4);
        assertNear("scaleTo y", MathUtil.parse("1.2"), v.y, 4);
        // A line through (0, 100) px with the normal (0, 1): +y is the normal's side.
        Vector2 n = new Vector2(0, ONE);
        // The signed distance is the point minus the line point, dotted with the normal: (5, 10)
        // dot (0, 1) is 10 px, and (5, -10) gives -10.
        assertEquals(fx(10), Vector2.distanceToLine(fx(5), fx(110), 0, fx(100), n));
        assertEquals(-fx(10), Vector2.distanceToLine(fx(5), fx(90), 0, fx(100), n));
        assertEquals(-fx(10), Vector2.pointDistanceToLine(new Point2(fx(5), fx(90)), new Point2(0, fx(100)), n));
        Vector2 d = new Vector2(fx(3), fx(4)).normalized();
        // With the unit normal (0.6, 0.8) through the origin, (3, 4) lies 3 * 0.6 + 4 * 0.8 = 5 px
        // out.
        assertNear("diagonal normal", fx(5), Vector2.distanceToLine(fx(3), fx(4), 0, 0, d), 8);
    }

    /** A wall between two points in px; bounce factors 0, bounce speed 1.5 px per frame. */
    static Navigator wall(int x1, int y1, int x2, int y2) {
        Navigator nav = new Navigator();
        // The endpoints fix the normal; for (0, 100) to (100, 100) it is (0, 1), as the next test
        // reads back.
        nav.setup(fx(x1), fx(y1), fx(x2), fx(y2), 0, 0, MathUtil.parse("1.5"), false);
        return nav;
    }

    /** A ball as BallLevel.loadLevel builds it, moved from (fromX, fromY) to (x, y) px. */
    static Probe probe(int fromX, int fromY, int x, int y) {
        Probe p = new Probe();
        // endPos is where the ball was before the step and position is where it is now, so the
        // velocity is their difference, one frame's move.
        p.endPos.x = fx(fromX);
        p.endPos.y = fx(fromY);
        p.position.x = fx(x);
        p.position.y = fx(y);
        p.velocity.x = fx(x - fromX);
        p.velocity.y = fx(y - fromY);
        // With a 4 px radius, a wall closer than 4 px counts as touched in the cases below.
        p.radius = MathUtil.toFixed(4);
        return p;
    }

    @Test
    public void tryAvoidTakesOnlyProbesCrossingTheSegmentAgainstItsNormal() throws Exception {
        Navigator nav = wall(0, 100, 100, 100);
        Vector2 normal = (Vector2) get(nav, "normal");
        assertEquals(0, normal.x);
        assertEquals(ONE, normal.y);
        // From 6 px below (the normal's side) to 2 px above: crossed.
        Probe crossing = probe(50, 106, 50, 98);
        assertTrue(nav.tryAvoid(crossing));
        assertEquals(fx(50), crossing.contactPosition.x);
        assertEquals(fx(98), crossing.contactPosition.y);
        // The contact point is the position after the step, and a plain crossing leaves the
        // position where it is.
        assertEquals(crossing.contactPosition.y, crossing.position.y);
        // Within the radius before the step and far out after it: walked back to the line.
        Probe far = probe(50, 102, 50, 120);
        far.velocity.y = -fx(4);
        assertTrue(nav.tryAvoid(far));
        // The result 104 is the line at 100 plus the 4 px radius, on the normal's side.
        assertEquals(fx(104), far.position.y);
        assertEquals(fx(104), far.contactPosition.y);
        // Same crossing while the velocity points along the normal: moving away.
        Probe away = probe(50, 106, 50, 98);
        // Only the velocity decides here: +2 px along the normal means no hit, even though the
        // positions cross.
        away.velocity.y = fx(2);
        assertFalse(nav.tryAvoid(away));
        // Past the segment's end: 10 px out it misses, 1 px out it still touches.
        Probe beyond = probe(110, 106, 110, 98);
        // x 110 is 10 px past the end at 100, beyond the 4 px radius, and a miss leaves the
        // position at 98. x 101 is only 1 px past, within the radius.
        assertFalse(nav.tryAvoid(beyond));
        assertEquals(fx(98), beyond.position.y);
        assertTrue(nav.tryAvoid(probe(101, 106, 101, 98)));
    }

    @Test
    public void steerReflectsAtTheBounceSpeedAndPushesTheBallClear() {
        // Horizontal wall: (3, -4) px reflects to (3, 4), scaled to 1.5 px.
        Navigator flat = wall(0, 100, 100, 100);
        // Moves (3, -4) px onto the line at y 100.
        Probe ball = probe(47, 104, 50, 100);
        assertTrue(flat.tryAvoid(ball));
        // The reflection is v - 2(v.n)n: (3, -4) minus 2 * -4 * (0, 1) is (3, 4), length 5, and
        // rescaled to the 1.5 px speed it gives (0.9, 1.2). y is set to the line plus the radius,
        // 104, and x is kept.
        flat.steer(ball);
        assertNear("vx", MathUtil.parse("0.9"), ball.velocity.x, 8);
        assertNear("vy", MathUtil.parse("1.2"), ball.velocity.y, 8);
        assertEquals(fx(104), ball.position.y);
        assertEquals(fx(50), ball.position.x);
        // Diagonal wall (0, 0)-(100, 100), normal (-0.707, 0.707): (3, 0) px reflects to (0, 3).
        Navigator diagonal = wall(0, 0, 100, 100);
        // Moves (3, 0) px to (50, 52), which lies (52 - 50) * 0.707, about 1.4 px, from the line
        // and so inside the radius.
        ball = probe(47, 52, 50, 52);
        assertTrue(diagonal.tryAvoid(ball));
        // (3, 0) dot n is about -2.12, so the reflection adds 4.24 times n, which is (-3, 3),
        // giving (0, 3); rescaled, that is (0, 1.5).
        diagonal.steer(ball);
        assertNear("diagonal vx", 0, ball.velocity.x, 8);
        assertNear("diagonal vy", MathUtil.parse("1.5"), ball.velocity.y, 8);
        Vector2 normal = new Vector2(fx(-1), fx(1)).normalized();
        // The distance is measured with a freshly built unit normal, and the pushed ball must be
        // at least its radius away.
        int clear = Vector2.distanceToLine(ball.position.x, ball.position.y, 0, 0, normal);
        assertTrue("pushed " + clear + " off the wall", clear >= ball.radius);
    }

    @Test
    public void aProbeReportsTheDirectionItMoves() throws Exception {
        // Each move is one frame's velocity; the zero move checks that standing still has its own
        // constant.
        int[][] moves = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {0, 0}};
        String[] names = {"DIR_RIGHT", "DIR_LEFT", "DIR_DOWN", "DIR_UP", "DIR_NONE"};
        for (int i = 0; i < moves.length; i++) {
            Probe p = new Probe();
            p.velocity.x = fx(moves[i][0]);
            p.velocity.y = fx(moves[i][1]);
            // step sets direction from the velocity; the expected constants are read by name from
            // Probe's static fields, so their values never appear here.
            p.step();
            assertEquals(names[i], get(Probe.class, names[i]), p.direction);
        }
    }

    /** Records the drawLayer calls that finished animations send. */
    static class Recorder extends Layout {
        /**
         * Collects animId:event; pairs in the order they arrive; run reads the string and clears
         * it after each animation.
         */
        String events = "";

        /**
         * Empty, so the recorder can stand in as the active game without running any logic.
         */
        public void updateLogic() {
        }

        /**
         * Receives the ended animation's id and its event code, and only records them.
         */
        public void drawLayer(Level level, int animId, int event) {
            events += animId + ":" + event + ";";
        }
    }

    /** Advances until the animation ends; the variants shown, then "|" and the events. */
    static String run(Level sprite, Recorder recorder, int anim) throws Exception {
        sprite.startAnimation(anim);
        String shown = "";
        // The 100-character cap ends the loop if no event ever arrives.
        while (recorder.events.isEmpty() && shown.length() < 100) {
            sprite.update();
            // The frame that sends the event is not appended, so the string holds only the frames
            // shown before it.
            if (recorder.events.isEmpty()) {
                shown += get(sprite, "variant");
            }
        }
        String result = shown + "|" + recorder.events;
        recorder.events = "";
        return result;
    }

    @Test
    public void animationsWalkTheirVariantsLoopAndSendTheirEventAtTheLimit() throws Exception {
        Recorder recorder = new Recorder();
        // Finished animations report to GameBase.activeGame, so the recorder takes its place, and
        // the finally block puts back null.
        GameBase.activeGame = recorder;
        try {
            Level prop = new Level(2);
            // Animation 0 of frame group 2 shows variant 0 for six frames and variant 1 for six,
            // then sends event 12 once.
            assertEquals("000000111111|0:12;", run(prop, recorder, 0));
            // After its event the animation is stopped at animPos -1; one more update keeps the
            // last variant and sends nothing.
            assertEquals(-1, ((Short) get(prop, "animPos")).intValue());
            prop.update();
            assertEquals(1, ((Short) get(prop, "variant")).intValue());
            assertEquals("", recorder.events);
            // Animation 1 runs 0 0 0 1 1 1 three times before sending event 9.
            assertEquals("000111000111000111|1:9;", run(prop, recorder, 1));
        } finally {
            GameBase.activeGame = null;
        }
    }

    @Test
    public void boxesOverlapWithInclusiveEdgesAndMirrorSwapsLeftAndRight() throws Exception {
        Level ball = new Level(1);
        Level orb = new Level(3);
        // Offsets 10 apart still overlap and 11 apart do not, so boxes whose edges meet count as
        // overlapping.
        orb.offsetX = 10;
        assertTrue(Level.overlaps(ball, 0, 0, orb, 0, 0));
        orb.offsetX = 11;
        assertFalse(Level.overlaps(ball, 0, 0, orb, 0, 0));
        // The same limit holds vertically, with the orb 10 px above the ball.
        orb.offsetY = -10;
        orb.offsetX = 0;
        assertTrue(Level.overlaps(orb, 0, 0, ball, 0, 0));
        orb.offsetY = -11;
        assertFalse(Level.overlaps(orb, 0, 0, ball, 0, 0));
        // A box from x 2 to 10: mirrored it runs from -10 to -2.
        Level side = new Level();
        set(side, "frameVariants", new byte[][] {{0, 2, -3, 10, 5}});
        ball.offsetX = -7;
        assertFalse(Level.overlaps(side, 0, 0, ball, 0, 0));
        side.mirror = 1;
        assertTrue(Level.overlaps(side, 0, 0, ball, 0, 0));
        // At -15 the ball misses and at -14 it touches the mirrored edge at -10, so the ball's box
        // reaches 4 px to the right of its offset.
        ball.offsetX = -15;
        assertFalse(Level.overlaps(side, 0, 0, ball, 0, 0));
        ball.offsetX = -14;
        assertTrue(Level.overlaps(side, 0, 0, ball, 0, 0));
    }

    static int pixel(GameImage image, int x, int y) {
        int[] rgb = new int[1];
        // getRGB fills one ARGB int for the pixel at (x, y); the mask drops alpha so colours
        // compare as plain RGB.
        image.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void tileMapScrollsItsCacheByTilesAndStaysOnTheMap() throws Exception {
        TileMap map = new TileMap(176, 176);
        DataReader reader = Platform.openResource("/b0");
        map.load(reader);
        reader.close();
        map.tileImage = Platform.loadImage("/bg0.png");
        // tilesPerRow is static and comes from the tile image width, and it is set before the
        // cache is sized and drawn.
        TileMap.tilesPerRow = map.tileImage.image.getWidth() / TileMap.tileSize;
        map.ensureCache(176, 176);
        map.configure(0, 0, 1, 1);
        // The first scroll draws the whole cache, so it returns true even at (0, 0).
        assertTrue(map.scrollTo(0, 0));
        assertEquals(16, TileMap.tileSize);
        assertEquals(12 * 16, map.mapPixelWidth);
        assertEquals(20 * 16, map.mapPixelHeight);
        GameImage cache = (GameImage) get(map, "cacheImage");
        // Cache row 0 holds map row 0 (wall), then map row 12 (floor) after one tile down.
        assertEquals(0x808080, pixel(cache, 88, 8));
        assertTrue(map.scrollTo(0, 16));
        // offsetY 1 means cache row 1 is now the top of the view; the 12 cache rows wrap, so row 0
        // took the next map row.
        assertEquals(1, get(map, "offsetY"));
        assertEquals(0x305030, pixel(cache, 88, 8));
        // (5, 31) is still column 0 and row 1, so nothing is redrawn and the call returns false.
        assertFalse(map.scrollTo(5, 31));
        assertTrue(map.scrollTo(0, 0));
        assertEquals(0, get(map, "offsetY"));
        assertEquals(0x808080, pixel(cache, 88, 8));
        // A jump of several tiles redraws in full; steps from there wrap around the cache.
        assertTrue(map.scrollTo(0, 96));
        assertEquals(0, get(map, "offsetY"));
        assertEquals(6, get(map, "curRow"));
        assertTrue(map.scrollTo(0, 80));
        assertEquals(11, get(map, "offsetY"));
        // The view stops at the map: 12 columns fill the width, 20 - 12 rows can scroll.
        assertFalse(map.scrollTo(16, 80));
        // Far past the map, rows clamp at 20 - 12 = 8 and columns stay at 0.
        assertTrue(map.scrollTo(1000, 1000));
        assertEquals(0, get(map, "curCol"));
        assertEquals(8, get(map, "curRow"));
        assertEquals(0, get(map, "offsetX"));
    }

    @Test
    public void levelReadersConsumeExactlyTheBordersAndSpriteListsOfLevelTwo() throws Exception {
        DataReader reader = Platform.openResource("/l2");
        // readBorders must stop at the end of its section, because the raw reads below go on from
        // exactly there.
        Navigator[] borders = GameConfig.readBorders(reader);
        // Two rooms and two blocks of four lines each.
        assertEquals(16, borders.length);
        // Border 0 ends at x 240 px, faces +y and carries the 1.5 px bounce speed.
        assertEquals(fx(240), ((Point2) get(borders[0], "end")).x);
        assertEquals(ONE, ((Vector2) get(borders[0], "normal")).y);
        assertEquals(MathUtil.parse("1.5"), get(borders[0], "speed"));
        // The first block's top edge runs right to left, so its normal points up.
        assertEquals(-ONE, ((Vector2) get(borders[8], "normal")).y);
        assertEquals(fx(80), ((Point2) get(borders[8], "end")).x);
        // The fields between the borders and the sprite lists are read raw in their order and
        // width; any width that is wrong misaligns every read after it.
        assertEquals(300, reader.readShort());
        assertEquals(1, reader.readByte());
        assertEquals(450, reader.readShort());
        assertEquals(392, reader.readShort());
        for (int i = 0; i < 5; i++) {
            reader.readShort();
        }
        assertEquals(3, reader.readByte());
        reader.readByte();
        reader.readShort();
        assertEquals(0, reader.readShort());
        reader.readShort();
        // Five sprite lists follow, each read with the same call: props, two empty lists, orbs,
        // then one more empty list.
        Level[] props = GameConfig.readSprites(reader, true);
        assertEquals(1, props.length);
        // Frame group 2 at (128, 412) px, starting on animation 0.
        assertEquals(2, props[0].frameGroup);
        assertEquals(128, props[0].offsetX);
        assertEquals(412, props[0].offsetY);
        assertEquals(0, props[0].animId);
        assertEquals(0, GameConfig.readSprites(reader, true).length);
        assertEquals(0, GameConfig.readSprites(reader, true).length);
        Level[] orbs = GameConfig.readSprites(reader, true);
        assertEquals(1, orbs.length);
        assertEquals(3, orbs[0].frameGroup);
        assertEquals(200, orbs[0].offsetX);
        assertEquals(150, orbs[0].offsetY);
        assertEquals(1, orbs[0].layerIndex);
        // For the orb, flags and paletteIndex hold fixed-point values: 48 px and 256 px.
        assertEquals(fx(48), orbs[0].flags);
        assertEquals(fx(256), orbs[0].paletteIndex);
        assertEquals(0, GameConfig.readSprites(reader, true).length);
        // Reaching the end of the stream proves the readers together consumed the resource
        // exactly.
        assertEquals(-1, ((DataInputStream) get(reader, "in")).read());
        reader.close();
    }
}
