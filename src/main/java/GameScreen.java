/**
 * Runs the game screen: loads levels, steps the level flow and draws message overlays.
 */
public final class GameScreen extends Layout {
    /**
     * Game-key bits passed to stage.applyKeys. Held keys 0x8, 0x10, 0x20 and 0x40 map to 0x1, 0x2,
     * 0x4 and 0x8, and 0x2 maps to 0x10. updateLogic sets a bit on a new press and clears it on
     * release.
     */
    private static int keyFlags;

    private static Renderer renderer;
    /**
     * The running level. loadLevel replaces it and releaseStage drops it, and it is null until the
     * first load.
     */
    private static BallLevel stage;

    public static boolean mapReady;
    /**
     * A level switch requested by advanceLevel, retreatLevel or the ending sequence. updateLogic
     * performs it once no hint is open, and onRepaint shows the loading screen in the meantime.
     */
    private static boolean levelPending;
    private static int nextLevel;
    public static int tickCount;
    public static boolean menuActive = false;
    public static int score;
    public static int scrollAccum;
    /**
     * One bit per finished level index, set when the goal fade ends and cleared by reset.
     */
    public static int unlockedFlags;

    /** Saved-game values (record 1) and game data read by the menu. */
    public static boolean newGame;
    public static int savedScore;
    public static int savedLives;
    public static int savedTime;
    public static int savedBonus;
    public static int frameDelay;

    public static int menuVisible;
    /**
     * One bit per level whose unlock message has already been shown, so unlockLevel opens each
     * message only once.
     */
    public static int unlockedMask;

    /**
     * Wrapped lines of the open message. Null means no message is open, which gates both the menu
     * input in updateLogic and the drawing in drawMenu.
     */
    public static String[] menuItems;

    private static String menuHeader;
    /**
     * First visible line and lines per page. Scrolling keeps the index between 0 and the line
     * count minus the rows.
     */
    private static int menuScrollIndex;
    private static int menuPageRows;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuTextAlign;
    /**
     * Frames until the message closes itself. A value of -1 never counts down to zero, so such
     * messages stay until the player pages past them.
     */
    private static int menuTimer;
    private static boolean menuCentered;
    private static int menuFontIndex;
    /**
     * Pages shown in the ending sequences of states 3 to 6, compared with each state's page count
     * before the fade-out starts.
     */
    private static int postJumpTimer;
    public static boolean hintShown;
    private static int highlightIndex = -1;
    private static boolean menuLocked;
    /**
     * Set when a game-over or victory sequence ends. Once no message is open, updateLogic restarts
     * the game.
     */
    private static boolean hintPending;
    /**
     * Makes loadLevel start the ending sequence (state 3) instead of reading a level.
     */
    public static boolean exiting;
    private static boolean promptVisible;

    /**
     * Amount that key 68 adds to scrollAccum.
     */
    private static int timeStep = 500;

    public GameScreen() {
        width = GameBase.screenWidth;
        height = GameBase.screenHeight;
        halfWidth = width >> 1;
        halfHeight = height >> 1;
    }

    public final void onShow() {
        super.onShow();
        loadLevel(currentLevel);
    }

    protected final void onResume() {
        super.onResume();
        beginLoad();
    }

    protected final void onPause() {
        super.onPause();
    }

    /**
     * Loads the given level file, or shows the ending messages when exiting.
     *
     * @param levelIndex zero-based level index
     */
    private void loadLevel(int levelIndex) {
        // The whole load runs between suspendUpdates and resumeUpdates, with the ticker reset
        // first.
        GameCanvas.suspendUpdates();
        Ticker.reset();
        // Exiting branch: starts the ending sequence in state 3 with a fade-in, showing page 4
        // entry 0.
        if (exiting) {
            state = 3;
            postJumpTimer = 0;
            GameConfig.startFade(0, true);
            showMenu(4, 0);
        } else {
            // Level files are named by index, so level 2 is read from "/l2".
            DataReader reader = Platform.openResource(new StringBuffer().append("/l").append(levelIndex).toString());
            // Set before the BallLevel is built, because its constructor reads the time table
            // entry for currentLevel.
            currentLevel = levelIndex;

            menuItems = null;
            menuTimer = -1;
            hintShown = false;
            // The old level is released and collected before the new one allocates its sprites and
            // map.
            if (stage != null) {
                stage.release();
                stage = null;
                System.gc();
            }

            state = 2;
            stage = new BallLevel();
            stage.loadLevel(reader);

            // The game is saved after the new level has loaded, and the reader is closed last.
            MainMenuScreen.saveGame();
            beginLoad();
            reader.close();
        }
        GameCanvas.resumeUpdates();
    }

    /**
     * Sets the load phase and starts the ticker.
     */
    private static void beginLoad() {
        loadPhase = 1;
        Ticker.start(1);
    }

    public static void releaseStage() {
        if (stage != null) {
            stage.release();
            stage = null;
            System.gc();
        }
    }

    public final void updateLogic() {
        // Newly pressed keys are consumed here, so each press is seen by one call only.
        int pressed = pressedKeys;
        pressedKeys = 0;

        // On a frame with a new press, held keys only set bits. On other frames with a key change,
        // released keys clear bits. A bit therefore stays set from press to release.
        if (pressed != 0) {
            if (pressed != 0) {
                if ((heldKeys & 0x0008) != 0) keyFlags |= 0x0001;
                if ((heldKeys & 0x0010) != 0) keyFlags |= 0x0002;
                if ((heldKeys & 0x0040) != 0) keyFlags |= 0x0008;
                if ((heldKeys & 0x0020) != 0) keyFlags |= 0x0004;
                if ((heldKeys & 0x0002) != 0) keyFlags |= 0x0010;
            }
        } else {
            if (keysChanged) {
                if ((heldKeys & 0x0008) == 0) keyFlags &= ~0x0001;
                if ((heldKeys & 0x0010) == 0) keyFlags &= ~0x0002;
                if ((heldKeys & 0x0002) == 0) keyFlags &= ~0x0010;
                if ((heldKeys & 0x0020) == 0) keyFlags &= ~0x0004;
                if ((heldKeys & 0x0040) == 0) keyFlags &= ~0x0008;
            }
            keysChanged = false;
        }

        // A queued level loads only after any open hint has closed.
        if (!hintShown && levelPending) {
            loadLevel(nextLevel);
            levelPending = false;
        }

        // The stage and state logic run while no hint is open, or in the end states even with one
        // open, and never while a restart is pending.
        if ((!hintShown || state >= 3) && !hintPending) {
            if (stage != null) {
                stage.applyKeys(keyFlags);
            }
            switch (state) {
                case 2:
                    stage.update();
                    // In demo mode the remaining time drops by the last frame's duration and stops
                    // at zero, which then requests an exit.
                    if (GameBase.isDemo) {
                        MainMenuScreen.demoTimeoutMs = Math.max(0, MainMenuScreen.demoTimeoutMs - lastFrameTime);
                        if (MainMenuScreen.demoTimeoutMs == 0) {
                            Layout.requestExit(3);
                        }
                    }
                    break;
                // The ending sequence returns to level 0 after six pages and the fade-out.
                case 3:
                    if (GameConfig.fading) {
                        GameConfig.stepFade();
                    }
                    if (postJumpTimer >= 6 && !GameConfig.fading) {
                        clearFlags();
                        levelPending = true;
                        nextLevel = 0;
                    }
                    break;
                // Victory (state 5) after two pages, or game over (state 6) after one, drops the
                // saved game and queues a restart.
                case 5:
                    if (GameConfig.fading) {
                        GameConfig.stepFade();
                    }
                    if (postJumpTimer >= 2 && !GameConfig.fading) {
                        clearFlags();
                        hintPending = true;
                        MainMenuScreen.dropSavedGame();
                    }
                    break;
                case 6:
                    if (GameConfig.fading) {
                        GameConfig.stepFade();
                    }
                    if (postJumpTimer >= 1 && !GameConfig.fading) {
                        clearFlags();
                        hintPending = true;
                        MainMenuScreen.dropSavedGame();
                    }
                    break;
            }
        }

        // Keys 0x2 and 0x80 page forward, or close the message on its last page. With 10 lines and
        // 4 rows the index goes 0, 4, then 6 (clamped from 8), and the next press closes it.
        if (menuItems != null) {
            switch (pressed) {
                case 0x0002:
                case 0x0080:
                    if (menuScrollIndex + menuPageRows > menuItems.length - 1) {
                        clearMenu();
                    } else {
                        menuScrollIndex += menuPageRows;
                        if (menuScrollIndex > menuItems.length - menuPageRows) {
                            menuScrollIndex = menuItems.length - menuPageRows;
                        }
                        if (menuScrollIndex < 0) {
                            menuScrollIndex = 0;
                        }
                    }
                    // In the end states the same keys also count pages. State 3 shows entries 1 to
                    // 5 of page 4, state 4 shows entry 3 of page 5, state 5 shows entry 1 of page
                    // 5, and state 6 goes straight to the fade-out.
                    if (state == 3) {
                        postJumpTimer++;
                        if (postJumpTimer < 6) {
                            showMenu(4, postJumpTimer);
                        } else {
                            GameConfig.startFade(0, false);
                        }
                    } else if (state == 4) {
                        postJumpTimer++;
                        if (postJumpTimer < 2) {
                            showMenu(5, 2 + postJumpTimer);
                        } else {
                            GameConfig.startFade(0, false);
                        }
                    } else if (state == 5) {
                        postJumpTimer++;
                        if (postJumpTimer < 2) {
                            showMenu(5, postJumpTimer);
                        } else {
                            GameConfig.startFade(0, false);
                        }
                    } else if (state == 6) {
                        postJumpTimer++;
                        if (postJumpTimer < 1) {
                            showMenu(5, 2 + postJumpTimer);
                        } else {
                            GameConfig.startFade(0, false);
                        }
                    }
                    break;
                // Keys 0x20 and 0x40 scroll one line. The lower clamp to 0 also covers messages
                // shorter than a page, where the line count minus the rows is negative.
                case 0x0020:
                    menuScrollIndex--;
                    if (menuScrollIndex < 0) {
                        menuScrollIndex = 0;
                    }
                    break;
                case 0x0040:
                    menuScrollIndex++;
                    if (menuScrollIndex > menuItems.length - menuPageRows) {
                        menuScrollIndex = menuItems.length - menuPageRows;
                    }
                    if (menuScrollIndex < 0) {
                        menuScrollIndex = 0;
                    }
                    break;
            }
            // Decremented every frame a message is open; only a positive timeout ever reaches zero
            // and closes the message.
            menuTimer--;
            if (menuTimer == 0) {
                clearMenu();
            }
        }
        // The restart waits until the last message of the sequence is closed.
        if (hintPending && menuItems == null) {
            hintPending = false;
            GameBase.instance.restartGame();
        }
    }

    /**
     * Closing a message also unpauses play by clearing hintShown, and restores the centred-box
     * default.
     */
    private static void clearMenu() {
        menuItems = null;
        menuHeader = null;
        hintShown = false;
        menuLocked = false;
        menuCentered = true;
        highlightIndex = -1;
    }

    protected final void onRepaint() {
        renderer = Platform.getRenderer();
        renderer.setClip(0, 0, width, height);
        // While a level switch is queued, a black loading screen replaces the game: image 5 in the
        // middle if it is loaded, and text 37 at the bottom.
        if (levelPending) {
            int flags = 33;
            Renderer g = renderer;

            g.setColor(0);
            g.fillRect(0, 0, width, height);

            String levelTitle = GameBase.texts[0][37];
            String msg = levelTitle;

            int drawX = halfWidth;
            int drawY = GameBase.screenHeight - 2;
            GameImage ico = GameBase.images[5];
            if (ico != null) {
                g.drawImage(ico, halfWidth, height >> 1, 3);
            }
            int anchor = flags;
            FontTable.drawText(1, msg, drawX, drawY, anchor);
        } else {
            // The end states draw their message here. During play the message is drawn later, over
            // the stage, and only for states below 3.
            switch (state) {
                case 2:
                    stage.paint(renderer);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    drawMenu();
                    renderer.drawImage(GameBase.images[7], 10, height - 10, 17);
                    break;
            }
            // The paused overlay takes the place of the menu and the corner image.
            if (gamePaused) {
                GameConfig.drawBackdrop(renderer);
                FontTable.drawText(0, GameBase.texts[0][21], width >> 1, 30, 17);
                renderer.setClip(0, 0, width, height);
            } else {
                if (state < 3 && menuItems != null) {
                    drawMenu();
                }
                renderer.drawImage(GameBase.images[6], width - 10, height - 10, 17);
            }
        }
        // The demo countdown shows minutes and zero-padded seconds, so 125000 ms shows "DEMO
        // 2:05".
        if (GameBase.isDemo && state == 2) {
            String min = new StringBuffer().append("").append(MainMenuScreen.demoTimeoutMs / 60000).toString();
            String sec = new StringBuffer().append("").append((MainMenuScreen.demoTimeoutMs % 60000) / 1000).toString();
            Renderer g2 = renderer;
            if (sec.length() < 2) {
                sec = new StringBuffer().append("0").append(sec).toString();
            }
            String demoCountdown = new StringBuffer().append("DEMO ").append(min).append(":").append(sec).toString();
            int color = 0xffff00;
            int x = 2;
            int y = 2;
            int anchor = 16 | 0x4;
            g2.setColor(color);
            g2.drawText(0, demoCountdown, x, y, anchor);
        }
    }

    private static void drawMenu() {
        if (menuItems == null) return;
        // The panel is drawn only when menuActive is set. Lines start 14 pixels below the box top
        // and are spaced by the font baseline plus 4. Alignment 0 places them 10 pixels from the
        // left edge, and alignment 1 centres them.
        if (GameScreen.menuActive) {
            Layout.drawPanel(menuX, menuY, menuWidth, menuHeight);
        }
        renderer.setClip(0, 0, width, height);
        int y = menuY + 4 + 10;
        for (int i = menuScrollIndex; i < menuItems.length && i < menuScrollIndex + menuPageRows; i++) {
            if (menuTextAlign == 0) {
                int x = menuX + 10;
                FontTable.drawText(menuFontIndex, menuItems[i], x, y, 16 | 4);
            } else if (menuTextAlign == 1) {
                int x = menuX + (menuWidth >> 1);
                FontTable.drawText(menuFontIndex, menuItems[i], x, y, 1 | 16);
            }
            y += FontTable.getBaseline(menuFontIndex) + 4;
        }
        renderer.drawImage(GameBase.images[7], 10, height - 10, 17);
        // Arrows from image 0 mark more text above the visible page (top edge) or below it (bottom
        // edge).
        boolean hasUp = menuScrollIndex > 0;
        boolean hasDown = (menuScrollIndex + menuPageRows) < menuItems.length;
        {
            boolean up = hasUp;
            boolean down = hasDown;
            {
                GameImage arrow = GameBase.images[0];
                int iconW = arrow.image.getWidth() >> 1;
                int iconH = GameBase.images[0].image.getHeight() >> 1;
                if (up) {
                    Drawing.drawSprite(GameBase.images[0], halfWidth - iconW, menuY, 1, 2, 0, 0);
                }
                if (down) {
                    Drawing.drawSprite(GameBase.images[0], halfWidth - iconW, menuY + menuHeight - iconH, 1, 2, 0, 1);
                }
            }
        }
    }

    /**
     * During play the data value goes to the level's onEvent. In the ending sequence, data 10
     * moves the layer to its next animation when one exists.
     */
    public final void drawLayer(Level li, int eventType, int data) {
        switch (state) {
            case 2:
                stage.onEvent(li, data);
                return;
            case 3:
                if (data == 10) {
                    int n2 = eventType + 1;
                    if (n2 < li.getAnimationCount()) {
                        li.startAnimation(n2);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Text is wrapped to the box width minus 20. Rows are (h - 24) / (baseline + 4), so a 90-pixel
     * box with a 12-pixel baseline gives 66 / 16 = 4. Centred boxes shrink to 22 plus the text
     * height, capped at h.
     */
    private static void openMenu(int fontIndex, int page, int entry, int x, int y, int w, int h, int timeout) {
        menuFontIndex = fontIndex;
        menuItems = Form.wrapText(MainMenuScreen.getText(page, entry), w - 20, fontIndex);
        menuScrollIndex = 0;
        menuPageRows = (h - 4 - 20) / (FontTable.getBaseline(fontIndex) + 4);
        menuX = x;
        menuY = y;
        menuWidth = w;
        menuHeight = menuCentered ? Math.min(h, 22 + menuItems.length * (FontTable.getBaseline(fontIndex) + 4)) : h;
        menuTimer = timeout;
        // A message with a timeout also sets hintShown, which pauses play until it closes.
        if (timeout != -1) hintShown = true;
    }

    /**
     * Full-screen message in font 0, with centred lines and no timeout.
     */
    private static void showMenu(int page, int entry) {
        menuActive = true;
        menuCentered = false;
        promptVisible = false;
        menuTextAlign = 1;
        openMenu(0, page, entry, 0, 0, width, height, -1);
    }

    /**
     * Opens text 0 of page 2 in font 1, in a 90-pixel box at (5, 50) with no panel and a 50-frame
     * timeout.
     */
    public static void showHint(int page, int entry) {
        menuActive = false;
        menuTextAlign = 1;
        openMenu(1, 2, 0, 5, 50, width - 10, 90, 50);
    }

    private static void clearFlags() {
        exiting = false;
        promptVisible = false;
    }

    /**
     * Past the last level, the victory sequence starts in state 5; otherwise the next level is
     * queued for updateLogic.
     */
    public static void advanceLevel() {
        nextLevel = currentLevel + 1;
        if (nextLevel == levelCount) {
            state = 5;
            postJumpTimer = 0;
            showMenu(5, 0);
            levelPending = false;
            postJumpTimer = 0;
        } else {
            System.out.println(new StringBuffer().append("Next level: ").append(nextLevel).toString());
            levelPending = true;
            Ticker.reset();
        }
    }

    /**
     * Losing at level 0 starts the game-over sequence in state 6; otherwise the previous level is
     * queued.
     */
    public static void retreatLevel() {
        if (currentLevel == 0) {
            postJumpTimer = 0;
            state = 6;
            showMenu(5, 2);
        } else {
            nextLevel = currentLevel - 1;
            levelPending = true;
        }
        Ticker.reset();
    }

    public static void reset() {
        score = tickCount;
        scrollAccum = 0;
        unlockedFlags = 0;
        // A new game starts at level 0.
        currentLevel = 0;
    }

    /**
     * Only levels 0 and 1 have an unlock message. The first time each starts, page 3 opens at the
     * entry matching the level index in a fit-to-text box. hintShown then pauses play until the
     * player pages past it.
     */
    public static void unlockLevel() {
        if (currentLevel < 2) {
            int levelBit = 1;
            if ((unlockedMask & (levelBit << currentLevel)) == 0) {
                unlockedMask |= levelBit << currentLevel;
                menuActive = true;
                menuCentered = true;
                menuTextAlign = 0;
                openMenu(0, 3, currentLevel, 5, 40, width - 10, 70, -1);
                hintShown = true;
            }
        }
    }

    /**
     * Key 17 is ignored, 68 adds timeStep to scrollAccum, and 85 adds one to score. Any other key
     * goes to the level, where key 34 jumps to the finish line.
     */
    public final void onKeyPressed(int keyCode) {
        switch (keyCode) {
            case 17:
                return;
            case 68:
                scrollAccum += timeStep;
                return;
            case 85:
                score += 1;
                return;
            default:
                if (stage != null) stage.onKeyDown(keyCode);
        }
    }
}
