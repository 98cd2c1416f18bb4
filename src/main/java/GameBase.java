/**
 * The scene {@link GameCanvas} drives: start-up and loading, the menu forms, and the running
 * game. The subclass supplies the menus, texts, records and the game screen through the
 * abstract hooks.
 *
 * <p>States: 0 start-up, 1 loading a game, 2 menu, 3 game. {@link #update()} runs on the game
 * thread; {@link #paint()} runs inside the canvas's paint.</p>
 */
public abstract class GameBase {

    static GameBase instance;

    /** Text tables of the current language. */
    static String[][] texts;

    /** 0 arrows, 4 tile sheet, 5 splash, 6 in-play icon, 7 message-page icon, 8 title. */
    static GameImage[] images;

    /** The running game, or null in the menu. */
    static Layout activeGame;

    static int screenWidth;
    static int screenHeight;

    /** Trial build: stays true. */
    static boolean isDemo = true;

    /** Index into {@link #languages} of the current language. */
    static byte language;

    static String[] languages;

    int languageCount;

    /** Per language; no file gives them, so they stay null. */
    String[] buyUrls;
    String[] demoTexts;

    /** Option bytes; index 2 is the sound. */
    static byte[] settingsData;

    /** Sound option kept while the sound prompt mutes it. */
    int savedSound;

    /** Set when no settings record exists yet. */
    boolean freshInstall;

    /** Loading progress; the bar is full at 20. */
    int loadProgress;

    /** Frames the demo intro text stays up. */
    int demoIntroFrames;

    /**
     * Volatile because the game thread writes them while paint and key events read them.
     */
    volatile int state;
    volatile int nextState;

    Form mainForm;
    Form pauseForm;

    /** Form shown now, or null while the game runs. */
    Form activeForm;

    protected GameBase() {
        instance = this;
        screenWidth = Platform.getCanvasWidth();
        screenHeight = Platform.getCanvasHeight();
        images = new GameImage[9];
        // The codes name the text resources, for example "/tx__en"; language indexes this array.
        languages = new String[] {"en", "cs"};
        languageCount = languages.length;
        buyUrls = new String[languageCount];
        demoTexts = new String[languageCount];
        settingsData = new byte[8];
        // About three seconds of 71 ms frames.
        demoIntroFrames = 42;
        // Checked before restoreRecord, so on a first run loadRecord gets null and the language
        // menu is offered.
        freshInstall = Platform.readRecord(0) == null;
        // Settings load in the constructor, so the option bytes are set before anything reads
        // them.
        restoreRecord(0);
    }

    // Hooks

    protected abstract void loadResources();

    protected abstract Form createMainForm();

    protected abstract Form buildLanguageMenu();

    protected abstract Form createSoundPrompt(Form next);

    /** Called when {@code item} of {@code form} was chosen or its value changed; item may be null. */
    public abstract void onItemAction(MenuItem item, Form form);

    protected abstract void paintItem(Form form, MenuItem item, int y);

    public abstract void paintSelectionFrame(Form form, boolean down, boolean up, boolean left, boolean right);

    protected abstract void loadTexts(DataReader reader);

    protected abstract void readGameData(DataReader reader);

    protected abstract void paintBackground(Form form);

    protected abstract void paintLoading();

    protected abstract void saveRecord(int id, DataStream out);

    /** {@code in} is null when the record does not exist. */
    protected abstract void loadRecord(int id, DataStream in);

    protected abstract Layout createScreen();

    protected abstract void clearLoadingImage();

    /** One step of the splash; true once it is done. */
    protected abstract boolean updateSplash();

    protected abstract void paintSplashAnimation();

    // Forms and items

    /** An empty menu form below the title. */
    static Form createMenuForm() {
        // The title takes the top 68 px and the commands the bottom 22; the 24 leaves 12 px on
        // each side.
        Form form = new Form(screenWidth - 24, Drawing.computeHeight(68, 22));
        form.top = 68;
        form.x = screenWidth >> 1;
        // 17 is 16 | 1, so HCENTER is set and x is the form's centre.
        form.anchor = 17;
        form.flags = 0x20;
        return form;
    }

    /** An empty text form below the title. */
    static Form createTextForm() {
        Form form = createMenuForm();
        form.flags = 0x8;
        return form;
    }

    static MenuItem createTextItem(int id, String[] table) {
        return new MenuItem(0, table[id]);
    }

    /** Text {@code id} of table 0; choosing it shows {@code target}. */
    static MenuItem createFormItem(int id, Form target) {
        // A text id is read when drawn, so the row follows a language change.
        MenuItem item = new MenuItem(0, id);
        item.target = target;
        return item;
    }

    static MenuItem createLabelItem(String text) {
        return new MenuItem(1, text);
    }

    /** Wraps {@code text} into label rows at the end of {@code form} and lays it out again. */
    static void appendText(Form form, String text) {
        // getAppProperty gives null when the suite was not started from its jar.
        if (text == null) {
            return;
        }
        String[] lines = Form.wrapText(text, form.contentWidth, 1);
        for (int i = 0; i < lines.length; i++) {
            form.addItem(new MenuItem(1, lines[i]));
        }
        form.layout();
    }

    static int getImageWidth(int i) {
        return images[i].image.getWidth();
    }

    static int getImageHeight(int i) {
        return images[i].image.getHeight();
    }

    /** Reads one text table: a short count, then that many UTF strings. */
    static String[] readStrings(String[] old, DataReader reader) {
        // A failed read gives a count of 0 and an empty table; a negative count throws
        // NegativeArraySizeException.
        String[] table = new String[reader.readShort()];
        for (int i = 0; i < table.length; i++) {
            table[i] = reader.readUTF();
        }
        return table;
    }

    static int getOption(int i) {
        // Returns the signed byte: stored values 128 to 255 come back negative.
        return settingsData[i];
    }

    static void setOption(int i, int value) {
        settingsData[i] = (byte) value;
    }

    // Records and texts

    /** Writes record {@code id} through {@link #saveRecord}. */
    protected final void storeRecord(int id) {
        // The largest record, the saved game, is 28 bytes.
        DataStream out = new DataStream(new byte[64]);
        saveRecord(id, out);
        // pos is the number of bytes written, so only those are stored.
        Platform.writeRecord(id, out.data, out.pos);
    }

    /** Reads record {@code id} through {@link #loadRecord}. */
    protected final void restoreRecord(int id) {
        byte[] data = Platform.readRecord(id);
        loadRecord(id, data == null ? null : new DataStream(data));
    }

    /** Loads the texts of the current language. */
    protected final void reloadTexts() {
        DataReader reader = Platform.openResource("/tx__".concat(languages[language]));
        loadTexts(reader);
        reader.close();
    }

    /** Nothing more to do: loadTexts has rebuilt the forms. */
    protected final void refreshLanguage() {
    }

    // Life cycle

    /** The game thread builds and starts the game on its next update. */
    protected final void startGame() {
        // Only flags the change; update in state 2 sees nextState differ and builds the game.
        nextState = 3;
    }

    /** Goes on with the paused game. */
    protected final void resumeGame() {
        activeGame.onResume();
        showForm(null);
    }

    /** Drops the game and goes back to the menu; the subclass shows the form. */
    protected void restartGame() {
        Ticker.reset();
        // Both are set, so update in state 2 sees no pending change.
        state = nextState = 2;
        activeGame = null;
    }

    /** Shows {@code form}, or the game when null. */
    public void showForm(Form form) {
        activeForm = form;
        if (form != null) {
            select(form, form.selectedIndex);
        }
    }

    /** The form shown after start-up: the sound prompt, which leads on to the main form. */
    protected Form getCurrentForm() {
        return createSoundPrompt(mainForm);
    }

    /** Selects row {@code i} of {@code form} and scrolls it into view. */
    private static void select(Form form, int i) {
        form.selectedIndex = i;
        // An index out of range leaves selectedItem null, so up and down then scroll.
        form.selectedItem = i >= 0 && i < form.items.size() ? (MenuItem) form.items.elementAt(i) : null;
        // An index of -1 leaves the scroll position as it is.
        if (i >= 0 && i < form.firstVisible) {
            form.firstVisible = i;
        } else if (i >= form.firstVisible + form.rows) {
            // With 5 rows, firstVisible 0 and i 7, firstVisible becomes 3, making i the last
            // visible row.
            form.firstVisible = i - form.rows + 1;
        }
    }

    /** Draws the background, the visible rows with the selected one marked, and the commands. */
    protected void paintForm(Form form) {
        paintBackground(form);
        Renderer renderer = Platform.getRenderer();
        int pitch = FontTable.getBaseline(1) + 4;
        int y = form.top;
        // Stops early when fewer rows remain than fit.
        int end = Math.min(form.items.size(), form.firstVisible + form.rows);
        for (int i = form.firstVisible; i < end; i++) {
            MenuItem item = (MenuItem) form.items.elementAt(i);
            if (item == form.selectedItem) {
                renderer.setColor(0x5e5836);
                // The highlight reaches 3 px past each side and leaves a 2 px gap to the next row.
                renderer.fillRect(item.offsetX - 3, y - 1, item.getWidth() + 6, pitch - 2);
            }
            paintItem(form, item, y);
            y += pitch;
        }
        // Commands may also be rows of the form, so their row position is put back.
        y = screenHeight - pitch;
        MenuItem command = form.leftCommand;
        if (command != null) {
            short x = command.offsetX;
            command.offsetX = 2;
            command.paint(renderer, y);
            command.offsetX = x;
        }
        command = form.rightCommand;
        if (command != null) {
            short x = command.offsetX;
            command.offsetX = (short) (screenWidth - 2 - command.getWidth());
            command.paint(renderer, y);
            command.offsetX = x;
        }
    }

    /**
     * Up/down move the selection, or scroll a form without selectable rows; left/right change a
     * value item; select acts on the selected row, else the left command; back on the right
     * command. An item with a target form shows it after the action.
     */
    protected void onKeyEvent(Form form, int key) {
        MenuItem selected = form.selectedItem;
        MenuItem item;
        switch (key) {
            case 17:
            case 3:
            case 18:
            case 9: {
                // 17 and 3 step towards the top of the list; 18 and 9 step towards the bottom.
                int step = key == 17 || key == 3 ? -1 : 1;
                if (selected == null) {
                    if (step < 0 ? form.canScrollUp() : form.canScrollDown()) {
                        form.firstVisible += step;
                    }
                    return;
                }
                // Skips label rows; at either end the selection stays where it is and does not
                // wrap.
                for (int i = form.selectedIndex + step; i >= 0 && i < form.items.size(); i += step) {
                    if (((MenuItem) form.items.elementAt(i)).kind == 0) {
                        select(form, i);
                        return;
                    }
                }
                return;
            }
            case 19:
            case 5:
            case 20:
            case 7: {
                if (selected == null || selected.ids == null) {
                    return;
                }
                // 19 and 5 lower the value by valueStep; 20 and 7 raise it.
                int value = selected.value + (key == 19 || key == 5 ? -selected.valueStep : selected.valueStep);
                // Out-of-range changes are dropped, not clamped: with 5 ids, value 4 and step 2,
                // the value stays 4.
                if (value < selected.minValue || value > selected.ids.length - 1) {
                    return;
                }
                selected.value = (short) value;
                onItemAction(selected, form);
                return;
            }
            case 16:
            case 6:
            case 14:
                // With no selectable row, select acts on the left command.
                item = selected != null ? selected : form.leftCommand;
                break;
            case 15:
            case 13:
                item = form.rightCommand;
                break;
            default:
                return;
        }
        if (item == null) {
            return;
        }
        // The action runs before the target is shown, so it can still change that form.
        onItemAction(item, form);
        if (item.target != null) {
            showForm(item.target);
        }
    }

    // Scene: called by GameCanvas

    /** One step of the game thread. */
    public void update() {
        switch (state) {
            case 0:
                if (!updateSplash()) {
                    // 71 ms a step gives about 14 steps a second.
                    Platform.sleep(71);
                    return;
                }
                load();
                return;
            case 2:
                if (nextState == state) {
                    Platform.repaint();
                    Platform.sleep(71);
                    return;
                }
                // nextState 3: build the game while the loading screen shows
                state = 1;
                showForm(null);
                Platform.repaint();
                activeGame = createScreen();
                activeGame.cancelExit();
                activeGame.onResume();
                activeGame.onShow();
                state = 3;
                return;
            case 3:
                // While a form such as the pause form is up, no game frames run.
                if (activeForm != null) {
                    Platform.repaint();
                    Platform.sleep(71);
                    return;
                }
                // True means the game has ended, so play goes back to the menu.
                if (activeGame.updateFrame()) {
                    restartGame();
                } else if (Layout.gamePaused) {
                    showForm(pauseForm);
                }
                return;
            default:
                return;
        }
    }

    /** Loads the texts, game data, sprites and images, then shows the first form. */
    private void load() {
        advanceLoading();
        reloadTexts();
        advanceLoading();
        DataReader reader = Platform.openResource("/gd");
        readGameData(reader);
        reader.close();
        advanceLoading();
        reader = Platform.openResource("/spr");
        // The order in /spr is fixed: image count, frame data, sprite count, then each sprite.
        Level.initImages(reader.readShort());
        Level.loadFrameData(reader);
        int count = reader.readShort();
        Level.initSprites(count);
        for (int id = 0; id < count; id++) {
            Level l = new Level();
            // frameGroup is set before load reads the sprite.
            l.frameGroup = id;
            l.load(reader);
            Level.sprites[id] = l;
        }
        reader.close();
        advanceLoading();
        images[0] = Platform.loadImage("/i0");
        images[6] = Platform.loadImage("/i6");
        images[7] = Platform.loadImage("/i7");
        advanceLoading();
        loadResources();
        advanceLoading();
        clearLoadingImage();
        mainForm = createMainForm();
        // The state is set before the form is shown, so paint draws the form and not the splash.
        state = nextState = 2;
        // Only a first run with more than one language asks for the language first.
        if (freshInstall && languageCount > 1) {
            showForm(buildLanguageMenu());
        } else {
            showForm(getCurrentForm());
        }
    }

    /** Moves the progress bar on and shows it. */
    private void advanceLoading() {
        loadProgress += 3;
        Platform.repaint();
    }

    /** Draws the current state; never repaints from here. */
    public void paint() {
        switch (state) {
            case 0:
                paintSplashAnimation();
                return;
            case 1:
                paintLoading();
                return;
            default:
                // In state 3 a form over the game is drawn instead of the game.
                if (state == 2 || activeForm != null) {
                    paintForm(activeForm);
                } else {
                    activeGame.repaint();
                }
                return;
        }
    }

    /** Keys go to the shown form, else to the running game; others are dropped. */
    public void keyPressed(int key) {
        // Read once, so the null check and the call see the same form.
        Form form = activeForm;
        if (form != null) {
            onKeyEvent(form, key);
        } else if (state == 3) {
            activeGame.pressKey(key);
        }
    }

    public void keyReleased(int key) {
        if (activeForm == null && state == 3) {
            activeGame.releaseKey(key);
        }
    }

    /** The canvas was hidden: a running game pauses. */
    public void pause() {
        // activeGame is null in the menu, where there is nothing to pause.
        if (activeGame != null) {
            activeGame.onPause();
        }
    }

    public void resume() {
    }
}
