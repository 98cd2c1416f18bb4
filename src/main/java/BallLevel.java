/*
 * Loads one level from a DataReader (border lines, ball spawn state and speed cap, warp zones,
 * four sprite groups and the tile map) and then runs it frame by frame through a phase value. The
 * opening fade leads to resetBall, a spawn countdown shows the ball, and play steps it, bounces it
 * off borders, warps it through zones or orbs and clamps each velocity axis before applying it.
 * applyKeys feeds held direction bits to applyInput, which accelerates the ball, while update
 * slows any axis whose tick counter is zero. loadLevel must run before paint, update or applyKeys,
 * since it creates the ball, borders and sprite arrays they use.
 */
import java.util.Vector;

/**
 * Level controller: reads the level data, moves the ball and reacts to input.
 */
public final class BallLevel extends GameConfig {
    /** Target position of the current warp. */
    private int warpX;
    /**
     * Paired with warpX; applied when the warp timer runs out.
     */
    private int warpY;
    /** Velocity lost per frame on an axis without input. */
    private static int friction = MathUtil.parse("0.1");

    /** Border lines the ball bounces off. */
    private Navigator[] borders = null;

    /**
     * Created by loadLevel. Its position and velocity are fixed point, while its sprite offsets
     * are compared in pixels against the warp zones and finishY.
     */
    private Probe ball = null;

    /**
     * Vertical counterpart of horizontalTicks. applyInput counts up/down samples here, and
     * applyKeys zeroes it when neither vertical bit is held. While it is zero, update applies
     * friction to the y velocity.
     */
    private int verticalTicks = 0;
    /** Axis tick counter—increments for left/right motion samples. */
    private int horizontalTicks = 0;
    private int dragX;
    private int dragY;
    /**
     * Spawn position and velocity in fixed point, read once by loadLevel and restored by resetBall
     * on every respawn.
     */
    private int spawnX;
    private int spawnY;
    private int spawnVX;
    private int spawnVY;
    /** Tracks the most recent key-derived direction so axis tick counters can reset when needed. */
    private int lastKeyDir = -1;
    /** Time consumed per frame. */
    private static int timePerFrame = MathUtil.parse("0.5");
    /** Warp zones: rectangle followed by the target position. */
    private int[][] holes;
    /** Ball y position past which the level counts as finished. */
    private int finishY;
    /**
     * Per-axis input acceleration. Each input sample raises it by dragTime up to zoneSpeedCap, and
     * only a reversal on that axis zeroes it, so releasing a key keeps the built-up value for the
     * next press.
     */
    private int dragVX = MathUtil.toFixed(0);
    private int dragVY = MathUtil.toFixed(0);
    private int dragTime = MathUtil.parse("0.0005");
    private static int zoneSpeedCap = MathUtil.parse("0.02");
    /** Level flow: 0 spawn wait, 1 play, 3 goal fade, 5 opening fade, 6 time-out fade. */
    private int phase;
    /** Frames left in the running warp; -1 when none runs. */
    private int warpTimer = -1;
    /** Set while the running warp is an orb's. */
    private boolean orbWarp;
    /** [0] border lines, [1] orbs. */
    private int[] counts;
    /**
     * Level value divided by 100 and handed to the ball, so a stored 150 gives 1.5 in fixed point.
     */
    private int ballLimit;
    /** Per-axis speed cap and its square, in fixed point. */
    private int maxSpeed;
    private int maxSpeedSquared;
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;

    public BallLevel() {
        // Reads the time table entry for Layout.currentLevel, so the level index has to be set
        // before this object is built.
        int levelDuration = MathUtil.toRadians(MathUtil.toFixed(MainMenuScreen.levelTimes[Layout.currentLevel]));
        Clock.configure(MathUtil.toFixed(Layout.halfWidth), MathUtil.toFixed(0), MathUtil.toFixed(100), levelDuration);
        Clock.configure(MathUtil.toFixed(Layout.width));
        // Only slot 0 (border count) and slot 1 (pickup count) are filled and read in this class.
        counts = new int[10];
        new Vector<>();
    }

    /**
     * Reads fields strictly in file order. The reads whose values are dropped still have to stay,
     * because removing one would shift every later field.
     */
    public final void loadLevel(DataReader reader) {
        GameScreen.mapReady = false;
        borders = GameConfig.readBorders(reader);
        counts[0] = borders.length;
        ballLimit = MathUtil.divide(MathUtil.toFixed(reader.readShort()), MathUtil.toFixed(100));
        GameConfig.ballSpriteId = reader.readByte();

        GameConfig.timeLimit = MathUtil.toFixed(reader.readShort());
        finishY = reader.readShort();
        reader.readShort();

        spawnX = MathUtil.toFixed(reader.readShort());
        spawnY = MathUtil.toFixed(reader.readShort());
        spawnVX = MathUtil.toFixed(reader.readShort());
        spawnVY = MathUtil.toFixed(reader.readShort());

        // Read as whole units, so a stored 3 caps each axis at 3.0 per frame in update.
        maxSpeed = MathUtil.toFixed(reader.readByte());
        maxSpeedSquared = MathUtil.mul(maxSpeed, maxSpeed);
        dragY = MathUtil.toFixed(reader.readByte());
        reader.readShort();

        ball = new Probe();
        ball.position.x = spawnX;
        ball.position.y = spawnY;
        ball.radius = MathUtil.toFixed(4);
        ball.kind = 2;
        ball.limit = ballLimit;

        // Each warp record holds a skipped byte, a pixel rectangle (left, top, right, bottom)
        // tested against sprite offsets, a target position, and a trailing skipped short. The
        // target is converted to fixed point because it is written straight into the ball
        // position.
        short n = reader.readShort();
        holes = new int[n][6];
        for (int i = 0; i < n; ++i) {
            reader.readByte();
            holes[i][0] = reader.readShort();
            holes[i][1] = reader.readShort();
            holes[i][2] = reader.readShort();
            holes[i][3] = reader.readShort();
            holes[i][4] = MathUtil.toFixed(reader.readShort());
            holes[i][5] = MathUtil.toFixed(reader.readShort());
            reader.readShort();
        }
        reader.readShort();
        // Groups come in the order props, hotspots, triggers, pickups. A fifth group is read and
        // discarded only to move the reader past it.
        props = GameConfig.readSprites(reader, true);
        hotspots = GameConfig.readSprites(reader, true);
        triggers = GameConfig.readSprites(reader, true);
        pickups = GameConfig.readSprites(reader, true);
        GameConfig.readSprites(reader, true);
        // checkOrbs loops over pickups up to this count.
        counts[1] = pickups.length;
        view = new TileMap(Layout.width, Layout.height);
        GameConfig.loadMap(Layout.currentLevel, view);
        GameConfig.loadCommonSprites();
        Level.acquire(GameConfig.ballSpriteId);
        Level.unloadUnused();
        GameConfig.createEffects();
        ball.sprite = new Level(GameConfig.ballSpriteId);
        // Stays hidden through the opening fade and the spawn wait, until the countdown in phase 0
        // shows it.
        ball.sprite.visible = false;
        dragX = MathUtil.toFixed(ball.sprite.getAnimationCount() >> 1);
        scrollX = 0;
        scrollY = 0;
        marginLeft = 40;
        marginRight = 60;
        marginTop = 40;
        marginBottom = 60;
        // Phase 5 waits for this fade to finish, then resetBall moves the level on to the spawn
        // wait.
        GameConfig.startFade(0, true);
        phase = 5;
        GameConfig.timeLeft = GameConfig.timeLimit;
        GameConfig.timeLow = false;
    }

    /**
     * Draw order sets the layering: map, props, hotspots, pickups, ball, then triggers over the
     * ball and the effect on top.
     */
    public final void paint(Renderer g) {
        int i = 0;

        view.drawAt(posX, posY);

        g.setClip(0, 0, Layout.width, Layout.height);

        for (i = 0; i < props.length; ++i) {
            props[i].draw(scrollX, scrollY);
        }

        for (i = 0; i < hotspots.length; ++i) {
            hotspots[i].draw(scrollX, scrollY);
        }
        for (i = 0; i < pickups.length; ++i) {
            pickups[i].draw(scrollX, scrollY);
        }

        ball.sprite.draw(scrollX, scrollY);

        for (i = 0; i < triggers.length; ++i) {
            triggers[i].draw(scrollX, scrollY);
        }

        GameConfig.effect.draw(scrollX, scrollY);
        // Because the effect is hidden after each draw, it appears only in frames where something
        // has made it visible again.
        GameConfig.effect.visible = false;

        if (!Layout.gamePaused) GameConfig.drawTimer(g, GameConfig.timeLeft);
    }

    public final void update() {
        switch (phase) {
            // The ball appears once the countdown reaches exactly zero, which for a positive delay
            // is spawnDelay frames after resetBall.
            case 0:
                --GameConfig.spawnCountdown;
                if (GameConfig.spawnCountdown == 0) {
                    GameConfig.showBall(ball);
                    phase = 1;
                }
                break;
            case 1:
                // Time drops by 0.5 per frame and stops at zero, which starts the time-out fade.
                // timeLow marks the last quarter, so a limit of 60 counts as low below 15.
                int remaining = GameConfig.timeLeft;
                remaining = Math.max(0, remaining - timePerFrame);
                GameConfig.timeLeft = remaining;
                if (GameConfig.timeLeft == 0) {
                    phase = 6;
                    GameConfig.startFade(0, false);
                }
                GameConfig.timeLow = GameConfig.timeLeft < (GameConfig.timeLimit * 25) / 100;
                ball.step();
                ball.heading = ball.velocity.angle();
                // After a bounce the ball takes a second step in the same frame with its steered,
                // truncated velocity. The borders are then tested once more, and that result is
                // not otherwise used.
                if (checkBorders(ball)) {
                    ball.truncate(MathUtil.one);
                    ball.step();
                    ball.heading = ball.velocity.angle();
                    checkBorders(ball);
                    ball.truncate(MathUtil.one);
                }
                // Orbs are checked only when the ball is not inside a warp zone, so the two warps
                // never start together; a running orb warp skips the zones, so only checkOrbs
                // counts it down.
                if (orbWarp || !checkZones(ball)) {
                    checkOrbs(ball, pickups);
                }
                // Passing finishY counts as reaching the goal: the goal fade starts and a hint
                // opens.
                if (ball.sprite.offsetY > finishY) {
                    phase = 3;
                    GameConfig.startFade(0, false);
                    GameScreen.showHint(2, 0);
                }
                // Each axis is clamped on its own to ±maxSpeed. With a cap of 3, a velocity of
                // (4.2, -5) becomes (3, -3), so the diagonal speed can reach about 1.41 times the
                // cap.
                int maxVel = maxSpeed;

                if(ball.velocity.x > 0) {
                    ball.velocity.x = MathUtil.min(ball.velocity.x, maxVel);
                } else {
                    ball.velocity.x = MathUtil.max(ball.velocity.x, -maxVel);
                }
                if(ball.velocity.y > 0) {
                    ball.velocity.y = MathUtil.min(ball.velocity.y, maxVel);
                } else {
                    ball.velocity.y = MathUtil.max(ball.velocity.y, -maxVel);
                }
                ball.apply();
                break;
            // While the goal fade runs, the ball keeps being applied and followed. Once stepFade
            // reports the fade over, the level's bit is set in unlockedFlags and the next level is
            // requested.
            case 3:
                Ticker.reset();
                ball.apply();
                followBall(ball, false);
                if (GameConfig.stepFade()) break;
                GameScreen.unlockedFlags |= 1 << Layout.currentLevel;
                GameScreen.advanceLevel();
                break;
            // After the opening fade the ball goes back to its spawn state (phase 0), and the
            // level's unlock message may open.
            case 5:
                if (GameConfig.stepFade()) break;
                this.resetBall();
                GameScreen.unlockLevel();
                break;
            // After the time-out fade the previous level is requested, or the game-over sequence
            // starts at level 0.
            case 6:
                if (GameConfig.stepFade()) break;
                GameScreen.retreatLevel();
                break;
        }
        // An axis with no input this frame slows down by friction and stops at zero without
        // crossing it.
        if (horizontalTicks == 0) {
            // With friction 0.1, a speed of 0.05 clamps to 0 instead of flipping to -0.05. This
            // runs in every phase, not only during play.
            if (ball.velocity.x > 0) {
                ball.velocity.x = MathUtil.max(0, ball.velocity.x - friction);
            } else if (ball.velocity.x < 0) {
                ball.velocity.x = MathUtil.min(0, ball.velocity.x + friction);
            }
        }
        if (verticalTicks == 0) {
            if (ball.velocity.y > 0) {
                ball.velocity.y = MathUtil.max(0, ball.velocity.y - friction);
            } else if (ball.velocity.y < 0) {
                ball.velocity.y = MathUtil.min(0, ball.velocity.y + friction);
            }
        }
        // Camera, sprite and effect updates run in every phase, after the ball's motion for the
        // frame is settled.
        followBall(ball, false);
        int i = 0;
        while (i < triggers.length) {
            triggers[i].update();
            ++i;
        }
        for (i = 0; i < props.length; ++i) {
            props[i].update();
        }
        for (i = 0; i < hotspots.length; ++i) {
            hotspots[i].update();
        }
        for (i = 0; i < pickups.length; ++i) {
            pickups[i].update();
        }
        GameConfig.effect.update();
        trackBall(ball);
        updateView(20, 20);
    }

    /**
     * Starts or finishes a warp when the ball is inside a warp zone.
     *
     * @return true if the ball is inside a zone
     */
    private boolean checkZones(Probe probe) {
        // The timer runs down only through calls like this one. With no warp running (-1) the
        // zones are scanned; during a warp each call decrements the timer, so the ball reappears
        // on the warpFrames-th call after the start (10 frames for a warpFrames of 10).
        if (warpTimer == -1 || --warpTimer != 0) {
            int length = holes.length;
            for (int i = 0; i < length; i++) {
                // The bounds are strict, so a ball exactly on a zone edge counts as outside it.
                if (probe.sprite.offsetX > holes[i][0] && probe.sprite.offsetX < holes[i][2] && probe.sprite.offsetY > holes[i][1]
                        && probe.sprite.offsetY < holes[i][3]) {
                    // A hit during a running warp only reports true and does not restart the warp.
                    if (warpTimer == -1) {
                        GameConfig.hideBall(probe);
                        warpTimer = GameConfig.warpFrames;
                        warpX = holes[i][4];
                        warpY = holes[i][5];
                        probe.velocity.x = 0;
                        probe.velocity.y = 0;
                    }
                    return true;
                }
            }
        } else {
            // The finishing frame returns false, so update also runs checkOrbs in that same frame
            // with the timer already back at -1.
            probe.position.x = warpX;
            probe.position.y = warpY;
            GameConfig.showBall(probe);
            warpTimer = -1;
        }
        return false;
    }

    /**
     * Starts or finishes a warp through a touched pickup of type 1.
     */
    private void checkOrbs(Probe probe, Level[] orbs) {
        // Shares warpTimer with checkZones. During an orb warp update skips checkZones, so this
        // method alone counts the timer down.
        if (warpTimer == -1 || --warpTimer != 0) {
            for (int i = 0; i < counts[1]; i++) {
                Level orb = orbs[i];
                // Only pickups on layer 1 act as orbs, and because of the break the first
                // overlapping one wins.
                if (orb.layerIndex == 1 && Level.overlaps(probe.sprite, 0, 0, orb, 0, 0)) {
                    if (warpTimer == -1) {
                        GameConfig.hideBall(probe);
                        warpTimer = GameConfig.warpFrames;
                        orbWarp = true;
                        // The orb's flags and paletteIndex serve as the raw landing position and
                        // are written unchanged into the fixed-point position.
                        warpX = orb.flags;
                        warpY = orb.paletteIndex;
                        // Spreads the distance to the orb's offset over warpFrames frames, before
                        // the clamp and friction in update act on it. For example, 20 pixels with
                        // a warpFrames of 10 gives 2 pixels per frame.
                        probe.velocity.x = MathUtil.divide(MathUtil.toFixed(orb.offsetX) - probe.position.x, MathUtil.toFixed(GameConfig.warpFrames));
                        probe.velocity.y = MathUtil.divide(MathUtil.toFixed(orb.offsetY) - probe.position.y, MathUtil.toFixed(GameConfig.warpFrames));
                    }
                    break;
                }
            }
        } else {
            // The orb warp ends here: the ball lands on the stored target, stops and becomes
            // visible, and clearing orbWarp lets update check the zones again.
            probe.position.x = warpX;
            probe.position.y = warpY;
            GameConfig.showBall(probe);
            warpTimer = -1;
            orbWarp = false;
            probe.velocity.x = 0;
            probe.velocity.y = 0;
        }
    }

    /**
     * Only the first border that tryAvoid accepts steers the ball, so there is at most one bounce
     * per call. A probe with state 0 never hits a border.
     */
    private boolean checkBorders(Probe probe) {
        for (int i = 0; i < counts[0]; ++i) {
            if (probe.state != 0 && borders[i].tryAvoid(probe)) {
                borders[i].steer(probe);
                return true;
            }
        }
        return false;
    }

    /**
     * dir 0 adds to x and dir 1 subtracts; dir 3 adds to y and dir 2 subtracts. The push uses the
     * drag value and tick count from before this sample, so the first sample of a press (ticks 0)
     * adds nothing and the second adds 2 × dragVX.
     */
    private void applyInput(int dir) {
        boolean horizontal = (dir == 0 || dir == 1);
        int magnitude = horizontal ?
                MathUtil.mul(dragVX, MathUtil.toFixed(2 * horizontalTicks)) :
                MathUtil.mul(dragVY, MathUtil.toFixed(2 * verticalTicks));
        if (horizontal) {
            ++horizontalTicks;
            // The drag rises by 0.0005 per sample and reaches the 0.02 cap after 40 samples.
            dragVX = MathUtil.min(zoneSpeedCap, dragVX + dragTime);
        } else {
            ++verticalTicks;
            dragVY = MathUtil.min(zoneSpeedCap, dragVY + dragTime);
        }

        if (horizontal) {
            ball.velocity.x += dir == 0 ? magnitude : -magnitude;
        } else {
            ball.velocity.y += dir == 3 ? magnitude : -magnitude;
        }

        // A reversal zeroes that axis's ticks and drag after the push has already been applied.
        // Holding both opposite keys resets the axis on every sample, since applyKeys sends them
        // back to back. Only the directly preceding sample is compared, so a vertical sample in
        // between hides a horizontal reversal.
        if (lastKeyDir == 1 && dir == 0 || lastKeyDir == 0 && dir == 1) {
            horizontalTicks = 0;
            dragVX = 0;
        }
        if (lastKeyDir == 2 && dir == 3 || lastKeyDir == 3 && dir == 2) {
            verticalTicks = 0;
            dragVY = 0;
        }
        lastKeyDir = dir;
    }

    /**
     * Clears image slot 4, then releases the sprites this level holds.
     */
    public final void release() {
        GameBase.images[4] = null;
        super.releaseAllSprites();
    }

    /**
     * Bits 1 and 2 drive dir 1 and dir 0, and bits 4 and 8 drive dir 2 and dir 3, in that fixed
     * order on each call.
     */
    public final void applyKeys(int keys) {
        if ((keys & 0x10) != 0 && phase == 4) {
            resetBall();
            GameScreen.menuItems = null;
            GameScreen.menuActive = false;
            GameScreen.hintShown = false;
        }
        if ((keys & 1) != 0) {
            applyInput(1);
        }
        if ((keys & 2) != 0) {
            applyInput(0);
        }
        if ((keys & 4) != 0) {
            applyInput(2);
        }
        if ((keys & 8) != 0) {
            applyInput(3);
        }
        // Zeroing an axis's tick counter when none of its keys is held lets update apply friction
        // there; the drag value is kept.
        if ((keys & 2) == 0 && (keys & 1) == 0) {
            horizontalTicks = 0;
        }
        if ((keys & 8) == 0 && (keys & 4) == 0) {
            verticalTicks = 0;
        }
    }

    /**
     * Event codes: 12 restarts the prop's first animation, 9 and 5 hide the prop, 3 sets the ball
     * animation to DIR_NONE and clears its moved flag, and 4 resets the ball. Other codes are
     * ignored.
     */
    public final void onEvent(Level prop, int propFlags) {
        switch (propFlags) {
            case 12:
                prop.startAnimation(0);
                break;
            case 9:
                prop.visible = false;
                break;
            case 5:
                prop.visible = false;
                break;
            case 3:
                ball.sprite.startAnimation(Probe.DIR_NONE);
                ball.moved = false;
                break;
            case 4:
                ball.reset();
                return;
        }
    }

    /**
     * Returns the ball to its spawn state and refills the timer. Phase 0 then shows the ball after
     * the spawn countdown.
     */
    private void resetBall() {
        ball.position.x = spawnX;
        ball.position.y = spawnY;
        ball.velocity.x = spawnVX;
        ball.velocity.y = spawnVY;
        ball.reset();
        GameConfig.spawnCountdown = GameConfig.spawnDelay;
        phase = 0;
        GameConfig.timeLeft = GameConfig.timeLimit;
    }

    /**
     * Key 34 puts the ball sprite 5 pixels past finishY, the value the play phase compares against
     * to end the level with a goal.
     */
    public final void onKeyDown(int keyCode) {
        switch (keyCode) {
            case 34:
                ball.sprite.offsetY = finishY + 5;
                break;
            default:
                break;
        }
    }
}
