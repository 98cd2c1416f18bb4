/**
 * Loads level data from DataReader streams and drives the camera and HUD for a level. Border
 * segments become Navigator objects, sprite placements become Level copies with their images
 * acquired, and a tile map is loaded together with its background image. Each frame, followBall
 * projects the probe onto the screen and paces its animation, trackBall centres and clamps the
 * view on it, and updateView scrolls the view by at most 20 pixels per call toward a pending
 * distance. Static fields hold shared settings, sprite ids and the fade state that startFade sets
 * and stepFade advances. Sprite ids acquired in loadCommonSprites and readSprites are handed back
 * by releaseAllSprites, which then lets Level drop or load images to match what is still in use.
 */
public class GameConfig {
    public static final int[] costTable = { 10, 0, 5, 10, 0, 5, 5, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 5, 5, 0, 0 };

    public static Level hudSprite;

    public static Level effect;

    public static boolean timeLow = false;

    public int lastSelection = -1;

    public int[] tileIndices;
    public int priority;

    /**
     * Top-left corner of the view on the map, in pixels; trackBall and updateView pass it to
     * view.scrollTo and keep scrollX and scrollY at its negative.
     */
    public int posX = 0;
    public int posY = 0;

    public int frameCounter;

    public TileMap view;

    public int speed;
    public int speedX;

    public int jumpHeight;

    /**
     * Scroll request bits read by updateView: 4 and 2 move the view left and right, 16 and 8 move
     * it up and down. A pair is cleared once its pending distance reaches zero.
     */
    private int dirtyFlags = 0;

    /**
     * Horizontal pixels updateView still has to scroll; each call consumes at most 20 of them.
     */
    private int pendingX;

    public int velocity;

    /**
     * Kept equal to -posX: trackBall sets it directly, and updateView changes it by the opposite
     * of each posX step.
     */
    public int scrollX;

    /**
     * Vertical pixels updateView still has to scroll; each step is also divided by stepCounter.
     */
    private int pendingY;
    public int scrollY = 0;

    public int screenWidth;
    public int health;
    public static int spriteId;
    public static int bgSpriteId;

    public static int timeLimit = 0;
    public static int maxTicks = 0;
    public static int tick = 0;
    public static int spawnDelay = 10;
    public static int warpFrames = 10;
    /**
     * Row 0 holds path-length thresholds, parsed by MathUtil.parse in ascending order. Row 1 holds
     * the frame delay used below each threshold, so longer paths give shorter delays and faster
     * animation.
     */
    private static int[][] timingTable = { { MathUtil.parse("0.2"), MathUtil.parse("2"), MathUtil.parse("4"), Integer.MAX_VALUE },
            { 5, 3, 2, 1 } };
    /**
     * Number of thresholds scanned by followBall; with four entries it can pick delays 5, 3, 2 or
     * 1.
     */
    private static int timingLevels = timingTable[0].length;

    public static int hudSpriteId;

    public static int overlaySpriteId;

    /**
     * Calls left before followBall advances the probe sprite's animation again.
     */
    private int delayTimer;

    /**
     * Selects the fade kind: phase 0 steps by 10 against Layout.halfHeight, and phase 1 steps by 2
     * against Layout.height / 20.
     */
    private static int phase;
    private static int phaseTimer;
    public static boolean fading;
    public static int[] indexCache;
    public Level[] props;
    public Level[] hotspots;
    public Level[] triggers;

    public static int[] durationCache;

    /**
     * True when the fade counts phaseTimer up from 0, false when it counts down toward zero.
     */
    private static boolean isRelease;

    public Level[] pickups;
    public static int[] frameCache;

    /**
     * Divisor for vertical scroll steps in updateView; it drops by one on each vertical step, so
     * the steps grow as it nears 1.
     */
    private static int stepCounter;

    /** Game data read by the menu and the saved-game record. */
    public static int firstLevel;
    public static int speedSetting;
    public static int delaySetting;
    public static int bonusSetting;
    public static int bestLevel;
    public static int[] levelStarts;
    public static int[] levelTargets;
    public static int[] levelLimits;

    /** Level time still left; starts at timeLimit and runs down to 0. */
    public static int timeLeft;
    /** Frames until the ball appears after a reset. */
    public static int spawnCountdown;
    public static int ballSpriteId;

    public static Navigator[] readBorders(DataReader stream) {
        // The last three values of each record are divided by the fixed-point form of 100, so they
        // are read as hundredths.
        int fixedOne = MathUtil.toFixed(100);
        int count = stream.readShort();
        // Each navigator takes seven values, so leftover values are read but not used; a count of
        // 15 gives two navigators and ignores the last value.
        int bodyCount = count / 7;
        Navigator[] navigators = new Navigator[bodyCount];
        int[] propValues = new int[count];

        for (int i = 0; i < count; i++) {
            propValues[i] = stream.readShort();
            // Every value, the four coordinates included, is converted to fixed point before the
            // records are split.
            propValues[i] = MathUtil.toFixed(propValues[i]); // Convert to fixed point
        }

        int k = 0;
        for (int i = 0; i < bodyCount; i++) {
            Navigator b = new Navigator();
            int x1 = propValues[k++];
            int y1 = propValues[k++];
            int x2 = propValues[k++];
            int y2 = propValues[k++];
            // If MathUtil.divide is fixed-point division, a stored 150 becomes the fixed-point
            // value of 1.5.
            int normalFactor = MathUtil.divide(propValues[k++], fixedOne);
            int alongFactor = MathUtil.divide(propValues[k++], fixedOne);
            int speed = MathUtil.divide(propValues[k++], fixedOne);
            b.setup(x1, y1, x2, y2, normalFactor, alongFactor, speed, false);
            navigators[i] = b;
        }
        return navigators;
    }

    /**
     * Nacte pole spritu z DataReaderu.
     */
    public static Level[] readSprites(DataReader reader, boolean cs) {
        int l = reader.readShort();
        Level[] res = new Level[l];
        for (int i = 0; i < l; i++) {
            short id = reader.readShort();
            // The new Level copies its prototype from Level.sprites, and acquire keeps that
            // prototype's images counted as in use.
            Level spr = new Level(id);
            Level.acquire(id);
            short count = reader.readShort();
            // Each property is a type byte followed by a value whose size depends on the type.
            // Types 0, 3, 4, 5, 8, 9 and 10 are read only to move the stream forward, and an
            // unknown type reads nothing beyond its type byte.
            while (--count >= 0) {
                byte type = reader.readByte();
                if (type == 0) {
                    reader.readShort();
                    continue;
                }
                if (type == 1) {
                    spr.flags = MathUtil.toFixed(reader.readShort());
                    continue;
                }
                if (type == 2) {
                    spr.paletteIndex = MathUtil.toFixed(reader.readShort());
                    continue;
                }
                if (type == 3) {
                    reader.readByte();
                    continue;
                }
                if (type == 4) {
                    reader.readByte();
                    continue;
                }
                if (type == 5) {
                    reader.skipBytes();
                    continue;
                }
                if (type == 6) {
                    spr.offsetX = reader.readShort();
                    continue;
                }
                if (type == 7) {
                    spr.offsetY = reader.readShort();
                    continue;
                }
                if (type == 8) {
                    reader.readByte();
                    continue;
                }
                if (type == 9) {
                    reader.readByte();
                    continue;
                }
                if (type == 0xA) {
                    reader.readByte();
                    continue;
                }
                if (type == 0xB) {
                    spr.paletteShift = reader.readByte();
                    continue;
                }
                if (type == 0xC) {
                    spr.layerIndex = reader.readInt();
                    continue;
                }
                if (type == 0xD) {
                    // A value of -2 hides the sprite, -1 starts animation 0, a value of 0 or more
                    // starts that animation, and any other negative value changes nothing.
                    byte b = reader.readByte();
                    if (b == -2) {
                        spr.visible = false;
                        continue;
                    }
                    if (b == -1) {
                        spr.animId = 0;
                        spr.startAnimation(0);
                        continue;
                    } else if (b >= 0) {
                        spr.animId = (short) b;
                        spr.startAnimation(spr.animId);
                        continue;
                    }
                    continue;
                }
                if (type == 0xE) {
                    spr.mirror = reader.readByte() != 0 ? (byte) 1 : (byte) 0;
                    continue;
                }
            }
            res[i] = spr;
            // A single update applies the first step of any animation started above, so the sprite
            // has a current frame and offset before it is returned.
            res[i].update();
        }
        return (res);
    }

    public static boolean stepFade() {
        int c;
        // In release mode the timer counts up to a limit, otherwise down toward zero. Running out
        // clears fading and refuses the turn.
        switch (phase) {
            case 0:
                if (isRelease) {
                    phaseTimer += 10;
                    // Counting up from 0 in steps of 10, the call that first exceeds halfHeight
                    // clears fading; with halfHeight 160 that is the seventeenth call, at 170.
                    if (phaseTimer > Layout.halfHeight) {
                        fading = false;
                        return false;
                    }
                } else {
                    // Counting down, the check runs before the subtraction, so the timer has to go
                    // negative on one call and is reported on the next.
                    if (phaseTimer < 0) {
                        fading = false;
                        return false;
                    }
                    phaseTimer -= 10;
                }
                break;
            case 1:
                // With a screen height of 320 the limit is 16; counting up in steps of 2 from 0,
                // the ninth call reaches 18 and ends the fade.
                c = Layout.height / 20;
                if (isRelease) {
                    phaseTimer += 2;
                    if (phaseTimer > c) {
                        fading = false;
                        return false;
                    }
                } else {
                    phaseTimer -= 2;
                    if (phaseTimer < 0) {
                        fading = false;
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static void startFade(int phase1, boolean release) {
        // The start value is chosen from phase as it stands when startFade is called. A release
        // fade starts at 0 and counts up, any other fade starts at the limit and counts down.
        switch (phase) {
            case 0:
                phaseTimer = release ? 0 : Layout.halfHeight;
                break;
            case 1:
                phaseTimer = release ? 0 : Layout.height / 20;
                break;
            default:
                break;
        }
        fading = true;
        phase = 0;
        isRelease = release;
    }

    public static void drawBackdrop(Renderer graphics) {
        // Paints the whole screen with colour 0 before anything else is drawn.
        graphics.setColor(0);
        graphics.fillRect(0, 0, Layout.width, Layout.height);
    }

    public static void hideBall(Probe probe) {
        // While locked, followBall only keeps the sprite positioned and animating and ignores its
        // direction.
        probe.locked = true;
        probe.sprite.visible = false;
    }

    public static void showBall(Probe probe) {
        probe.locked = false;
        // Unlocks the probe, so followBall steers its animation by direction again.
        probe.start();
    }

    public final void followBall(Probe probe, boolean changeAnimation) {
        // The projected point is in fixed point. The sprite is lifted by probe.totalSteps pixels,
        // and the probe's own offsets are synced to the sprite's.
        Point2 projected = Projection.project(probe.position.x, probe.position.y);
        probe.sprite.offsetX = MathUtil.fixedToInt(projected.x);
        probe.sprite.offsetY = MathUtil.fixedToInt(projected.y) - probe.totalSteps;
        probe.offsetX = probe.sprite.offsetX;
        probe.offsetY = probe.sprite.offsetY;

        if (probe.locked) {
            probe.sprite.update();
            return;
        }

        if (probe.direction == 0) {
            // A direction of 0 leaves the animation frozen on its current frame.
            return;
        }

        probe.sprite.setAnimationIfChanged(probe.direction);

        // A change of direction advances the animation at once, whatever is left on the timer.
        // After that the delay is read again: a path length at or above the first threshold but
        // below the second gives i = 1 and a delay of 3 calls.
        if (--delayTimer <= 0 || probe.lastDirection != probe.direction) {
            probe.sprite.update();
            int lastSelection2 = probe.getPathLength();
            int i = 0;
            while (i < timingLevels && lastSelection2 >= timingTable[0][i])
                i++;
            delayTimer = timingTable[1][i];
        }
    }

    public static void drawTimer(Renderer graphics, int i) {
        int progress = 0;
        if (GameConfig.timeLimit != 0) {
            // The bar is 50 pixels wide and fills from the right; i of 3 against timeLimit 6
            // gives 25. A zero maximum leaves it empty.
            progress = (i * 50) / GameConfig.timeLimit;
        }
        // The bar's right edge sits 2 pixels in from the screen edge, so its left edge is at width
        // - 52.
        final int x = Layout.width - 2 - 50;
        final int y = 2;
        graphics.setClip(0, 0, Layout.width, Layout.height);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x, y, 50, 5);
        graphics.setColor(0xFF0000);
        // Red is drawn inside the white outline, starting 50 - progress pixels from its left, so a
        // full bar of progress 50 begins at x + 1 and is 49 pixels wide.
        graphics.fillRect(x + (50 - progress) + 1, y + 1, progress - 1, 4);

        if (GameConfig.timeLow) {
            String text = MainMenuScreen.getText(2, 4);
            int textX = Layout.width - 30;
            int textY = 20;
            // Layout.frameTotal % 10 < 5 shows the warning for five frames out of every ten.
            if (Layout.frameTotal % 10 < 5) { // Blink
                FontTable.drawText(1, text, textX, textY, 24);
            }
        }
    }

    public static void loadCommonSprites() {
        // acquire counts an id only when its count is zero, so repeated calls do not add further
        // references.
        Level.acquire(spriteId);
        Level.acquire(bgSpriteId);
        Level.acquire(overlaySpriteId);
    }

    public static void createEffects() {
        // Level(int) reads prototypes from Level.sprites, so this must run after those sprite ids
        // are in that table.
        effect = new Level(spriteId);
        GameConfig.hudSprite = new Level(bgSpriteId);
    }

    public void releaseAllSprites() {
        // Each placed object gives back the sprite id its prototype was loaded under, then the
        // three shared ids are released as well.
        if (hotspots != null) {
            for (int i = 0; i < hotspots.length; i++) {
                Level.release(hotspots[i].frameGroup);
            }
        }
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                Level.release(pickups[i].frameGroup);
            }
        }
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                Level.release(props[i].frameGroup);
            }
        }
        if (triggers != null) {
            for (int i = 0; i < triggers.length; i++) {
                Level.release(triggers[i].frameGroup);
            }
        }
        Level.release(overlaySpriteId);
        Level.release(spriteId);
        Level.release(bgSpriteId);
        // Runs last so that images whose usage has dropped to zero are freed, and images still in
        // use but not loaded are loaded.
        Level.unloadUnused();
    }

    public final void updateView(int j, int i) {
        // With no scroll bit set the view is left where it is and scrollTo is not called.
        if ((2 & this.dirtyFlags) == 0 && (4 & this.dirtyFlags) == 0 && (8 & this.dirtyFlags) == 0
                && (16 & this.dirtyFlags) == 0) {
            return;
        }

        if ((4 & this.dirtyFlags) != 0) {
            // At most 20 pixels move per call, so a pending distance of 45 takes three calls: 20,
            // 20 and 5.
            int speedBonus = (this.pendingX < 20) ? this.pendingX : 20;
            this.pendingX -= speedBonus;
            posX -= speedBonus;
            scrollX += speedBonus;
        }

        if ((2 & this.dirtyFlags) != 0) {
            int speedBonus = (this.pendingX < 20) ? this.pendingX : 20;
            this.pendingX -= speedBonus;
            posX += speedBonus;
            scrollX -= speedBonus;
        }

        if ((16 & this.dirtyFlags) != 0) {
            int speedBonus = (this.pendingY < 20) ? this.pendingY : 20;
            // stepCounter is decremented before the division. With pendingY 50 and stepCounter 3,
            // this moves 20 / 2 = 10 pixels.
            int lift = speedBonus / Math.max(1, --stepCounter);
            this.pendingY -= lift;
            this.posY -= lift;
            scrollY += lift;
        }

        if ((8 & this.dirtyFlags) != 0) {
            int speedBonus = (this.pendingY < 20) ? this.pendingY : 20;
            // Here stepCounter is used before the decrement. With pendingY 50 and stepCounter 3,
            // this moves 20 / 3 = 6 pixels and leaves it at 2. A step that rounds to 0 stalls only
            // until stepCounter falls to 1 or below, where the divisor stays 1.
            int lift = speedBonus / Math.max(1, stepCounter--);
            this.pendingY -= lift;
            this.posY += lift;
            scrollY -= lift;
        }

        // Both directions of an axis stop together once its pending distance is used up.
        if (this.pendingX == 0) {
            this.dirtyFlags &= ~4; // Stop X
            this.dirtyFlags &= ~2;
        }
        if (this.pendingY == 0) {
            this.dirtyFlags &= ~16; // Stop Y
            this.dirtyFlags &= ~8;
        }

        view.scrollTo(this.posX, this.posY);
    }

    public final void trackBall(Probe probe) {
        // Places the probe sprite Layout.halfWidth and Layout.halfHeight in from the view's corner,
        // then clamps the view to the map.
        posX = probe.sprite.offsetX - Layout.halfWidth;
        posY = probe.sprite.offsetY - Layout.halfHeight;

        if (posX < 0) {
            posX = 0;
        }
        if (posY < 0) {
            posY = 0;
        }
        // For example, with a map 480 pixels wide, a screen 240 wide, halfWidth 120 and the sprite
        // at x 400, posX is first 280 and is then clamped to 240, so the view does not run past
        // the map's right edge.
        if (posX > view.mapPixelWidth - Layout.width) {
            posX = view.mapPixelWidth - Layout.width;
        }
        if (posY > view.mapPixelHeight - Layout.height) {
            posY = view.mapPixelHeight - Layout.height;
        }

        view.scrollTo(posX, posY);

        // Keeps scrollX and scrollY as the negatives of posX and posY, the same rule updateView
        // keeps when it scrolls.
        scrollY = -posY;
        scrollX = -posX;
    }

    public static void loadMap(int mapIndex, TileMap targetMap) {
        // The map stream is closed before the background image is loaded, and the tile image is
        // attached before tilesPerRow is derived from it.
        DataReader mapStream = Platform.openResource("/b" + mapIndex);
        targetMap.load(mapStream);
        mapStream.close();
        // The background goes into slot 4 of GameBase.images, so loading a map replaces the
        // background of the previous one.
        GameBase.images[4] = Platform.loadImage("/bg" + targetMap.mapType + ".png");
        targetMap.tileImage = GameBase.images[4];
        // tilesPerRow is static and shared by every TileMap; a sheet 256 pixels wide with 16-pixel
        // tiles gives 16 tiles per row.
        TileMap.tilesPerRow = targetMap.tileImage.image.getWidth() / TileMap.tileSize;
        targetMap.ensureCache(Layout.width, Layout.height);
        targetMap.configure(0, 0, 1, 1);
        // Leaves the new map scrolled to its top-left corner, with its cache sized to the screen.
        targetMap.scrollTo(0, 0);
    }

}
