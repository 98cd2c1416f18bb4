/**
 * Runs the game's front end. It loads persisted records and level data, builds the main, pause,
 * options, language, confirmation and message forms, and turns menu choices into actions such as
 * starting, continuing, pausing, changing options and exiting. onItemAction is the central
 * dispatcher, and it matches the chosen item by identity against the items that populateMainForm
 * creates, so those fields must be rebuilt together whenever texts change. Painting runs through
 * paintForm, paintBackground, paintItem and paintSelectionFrame, which take their margins from
 * form flag bits. Record 0 holds settings, language and the saved-game flag, and record 1 holds
 * the game in progress. updateSplash and paintSplashAnimation share loadState to run the startup
 * sequence.
 */
public final class MainMenuScreen extends GameBase
{
  private MenuItem playItem;
  private MenuItem exitItem;
  private MenuItem continueItem;
  private MenuItem aboutItem;
  private MenuItem backItem;
  private MenuItem pauseBackItem;
  private MenuItem buyLinkItem;
  private MenuItem quitItem;
  private MenuItem confirmItem;
  private Form levelMenu;
  private MenuItem helpItem;
  /**
   * Countdown length for a demo session, set to 180000 at class load and again by startNewGame in
   * demo builds.
   */
  public static int demoTimeoutMs;
  /**
   * Wrapped demo intro lines, built lazily by paintForm on the first intro frame and cleared when
   * demoIntroFrames reaches zero.
   */
  private static String[] wrappedText;
  private Form scoresForm;
  /**
   * Five values read from game data by readGameData, in file order.
   */
  static int[] levelTimes;
  private MenuItem confirmNewItem;
  private MenuItem menuItem;
  private MenuItem resumeItem;
  private MenuItem menuYesItem;
  private MenuItem exitYesItem;
  private MenuItem optionsItem;
  private Form optionsForm;
  private Form gameOptionsForm;
  private MenuItem optionsBackItem;
  private MenuItem soundItem;
  private MenuItem languageItem;
  private Form messageForm;
  private Form spacerForm;
  /**
   * Set whenever an option item changes a value; Back then saves record 0 only if it is set, and
   * loadTexts uses it to reselect the language item.
   */
  private boolean optionsChanged;
  /**
   * Incremented once per paintForm call, even for a null form; it drives the language blink (bit
   * value 4) and the start prompt blink (modulo 20).
   */
  private static int frameCounter;
  private Form tempForm = new Form(0, 0);
  private Form confirmForm;
  /**
   * Persisted as a byte in record 0; it decides whether Continue is shown and whether Play asks
   * for confirmation first.
   */
  private static boolean savedGameExists;
  /**
   * Decremented on every non-null painted frame; Ticker.start fires only when it passes exactly
   * zero, so it runs once, on the 15th frame.
   */
  private static int idleFrames = 15;
  private static String[] infoLines;
  /**
   * Level to preload, or -1 for none; it is set by an entry with code 0 in readGameData.
   */
  private static int startLevel;
  /**
   * Stays true until key 6 or 16 dismisses the intro; while true, the main form shows the splash
   * and the blinking prompt instead of the menu.
   */
  private static boolean introActive;
  private int stateStartTime;
  /**
   * Startup step used by updateSplash and paintSplashAnimation: 0 not started, 1 logo shown, 2
   * progress bar.
   */
  private int loadState;
  private GameImage loadingImage;
  /**
   * Colors for the four rows of the progress bar, PERCENT1 for the filled part and PERCENT2 for
   * the rest.
   */
  private static final int[] PERCENT1;
  private static final int[] PERCENT2;
  private Form currentForm;

  /**
   * Record 2 is written on a fresh install so it exists later, and restored otherwise.
   */
  protected final void loadResources()
  {
    if (freshInstall)
      storeRecord(2);
    else
      restoreRecord(2);
    // Marks the first level, and the start level if one is configured, as needed before unused
    // levels are released.
    Level.acquire(GameConfig.firstLevel);
    if (startLevel != -1)
      Level.acquire(startLevel);
    Level.unloadUnused();
    if (startLevel != -1)
    {
      new Level(startLevel);
      new Level(startLevel);
    }
    if (images[5] == null)
      images[5] = Platform.loadImage("/splash");
    // Wraps the start prompt to the screen width; onItemAction rewraps it after each language
    // change.
    infoLines = Form.wrapText(texts[0][46], screenWidth, 1);
  }

  /**
   * Builds one entry per language, using the image "/lp__" plus the language code when it loads
   * and the plain name otherwise.
   */
  protected final Form buildLanguageMenu()
  {
    Form localForm = new Form(screenWidth - 24, Drawing.computeHeight(30, 40));
    // The value includes bit 0x800, which onItemAction, paintItem, paintSelectionFrame and
    // paintBackground use to recognize the language form.
    localForm.flags |= 2592;
    localForm.anchor = 17;
    localForm.x = (screenWidth >> 1);
    localForm.top = 30;
    int k = 0;
    MenuItem localObject;
    for (int i = 0; i < languages.length; i++)
    {
      GameImage localGameImage = Platform.loadImage("/lp__".concat(languages[i]));
      if (localGameImage != null)
      {
        k = Math.max(k, localGameImage.image.getHeight());
        localObject = localForm.addItem(new MenuItem(0, localGameImage));
      }
      else
      {
        localObject = localForm.addItem(new MenuItem(0, languages[i]));
      }
      // The tag holds the index into languages, which onItemAction stores directly as the new
      // language.
      localObject.tag = ((byte)i);
    }
    GameImage localGameImage = Platform.loadImage("/lpok");
    localForm.leftCommand = new MenuItem(4, localGameImage);
    localForm.listener = this;
    localForm.layout();
    localForm.flags |= 2048;
    return localForm;
  }

  /**
   * The two form-flag cases are checked before any item identity, so any entry in the language
   * form or the sound prompt is handled there even if it is a shared item.
   */
  public final void onItemAction(MenuItem paramMenuItem, Form paramForm)
  {
    if (paramMenuItem == null)
      return;
    // a language was picked in the language selection form
    if ((paramForm.flags & 0x800) != 0)
    {
      // The new language is persisted right away through record 0, unlike the options entry, which
      // waits for Back.
      language = paramMenuItem.tag;
      reloadTexts();
      refreshLanguage();
      storeRecord(0);
      infoLines = Form.wrapText(texts[0][46], screenWidth, 1);
      showForm(super.getCurrentForm());
      return;
    }
    // answer to the sound prompt
    if ((paramForm.flags & 0x1000) != 0)
    {
      int j;
      // createSoundPrompt tags its yes item with 1, so a positive tag means yes and any other
      // entry, including the back item, means no.
      if (paramMenuItem.tag > 0)
        j = 1;
      else
        j = 0;
      if (j != 0)
      {
        // Restores the level saved before the prompt muted the sound; if that was 0, sound is
        // switched on at level 1.
        if (savedSound > 0)
        {
          setOption(2, savedSound);
          return;
        }
        setOption(2, 1);
        return;
      }
      setOption(2, 0);
      return;
    }
    if (paramMenuItem == resumeItem)
    {
      resumeGame();
      return;
    }
    if (paramMenuItem == aboutItem)
    {
      // Back returns to the pause form when About was opened from it, otherwise to the main form.
      MenuItem localMenuItem = backItem;
      if (paramForm == pauseForm)
        localMenuItem = pauseBackItem;
      Form localForm = GameBase.createTextForm();
      localForm.rightCommand = localMenuItem;
      if (isDemo)
      {
        appendText(localForm, "DEMO");
        appendText(localForm, "|");
      }
      int m = 1;
      // With m fixed at 1, only texts[7][0] is added, followed by a separator.
      for (int n = 0; n < m; n++)
      {
        appendText(localForm, texts[7][n]);
        appendText(localForm, "|");
      }
      showForm(localForm);
      localForm.flags |= 0x200000;
      appendText(localForm, texts[0][22]);
      // The version comes from the MIDlet-Version application property and is appended after the
      // form is shown.
      appendText(localForm, Platform.getAppProperty("MIDlet-Version"));
      return;
    }
    if (paramMenuItem == helpItem)
    {
      MenuItem localMenuItem = backItem;
      // While a game is running, Back from Help returns to the pause form.
      if (activeGame != null)
        localMenuItem = pauseBackItem;
      Form localForm = GameBase.createTextForm();
      localForm.textAlign = 0;
      localForm.setText(texts[6][0]);
      localForm.leftCommand = null;
      localForm.rightCommand = localMenuItem;
      localForm.layout();
      localForm.listener = this;
      localForm.flags |= 8;
      showForm(localForm);
      return;
    }
    if (paramMenuItem == exitItem)
    {
      showForm(buildConfirmForm(exitYesItem, mainForm, texts[0][9], 0));
      return;
    }
    if (paramMenuItem == exitYesItem)
    {
      // Full builds, and demos with an empty upsell text in texts[8][1], exit at once; other demos
      // show that text first.
      if ((!isDemo) || (texts[8][1].length() <= 0))
      {
        GameCanvas.exit();
        return;
      }
      MenuItem localMenuItem = quitItem;
      if (localMenuItem == null)
        localMenuItem = backItem;
      String str1 = buyUrls[language];
      String str2 = texts[8][1];
      // A buy button is added only when the current language has a purchase URL, and it is created
      // once and reused.
      if (str1 != null)
      {
        if (buyLinkItem == null)
          buyLinkItem = createLabelItem(texts[0][54]);
        messageForm = createMessageForm(str2, buyLinkItem, localMenuItem);
        messageForm.flags |= 8;
        showForm(messageForm);
      }
      else
      {
        Form localForm = createMessageForm(str2, null, localMenuItem);
        localForm.flags |= 8;
        showForm(localForm);
      }
      return;
    }
    if (paramMenuItem == quitItem)
    {
      GameCanvas.exit();
      return;
    }
    if (paramMenuItem == menuItem)
    {
      showForm(buildConfirmForm(menuYesItem, pauseForm, texts[0][25], 0));
      return;
    }
    if (paramMenuItem == menuYesItem)
    {
      // Sets the exit request before restartGame runs.
      Layout.exitRequested = 3;
      restartGame();
      return;
    }
    if (paramMenuItem == optionsItem)
    {
      // Option values are refreshed from the live settings, and the change flag is cleared, so
      // Back saves only edits made during this visit.
      updateOptionItems();
      optionsChanged = false;
      optionsForm.selectedIndex = 0;
      gameOptionsForm.selectedIndex = 0;
      // The menu variant includes the language picker, while the in-game variant built with true
      // leaves it out.
      if (activeGame == null)
      {
        showForm(optionsForm);
        return;
      }
      showForm(gameOptionsForm);
      return;
    }
    if (paramMenuItem == null)
    {
      optionsChanged = true;
      setOption(1, ((MenuItem)null).value);
      return;
    }
    if (paramMenuItem == soundItem)
    {
      optionsChanged = true;
      setOption(2, soundItem.value);
      return;
    }
    if (paramMenuItem == languageItem)
    {
      optionsChanged = true;
      // The language switches immediately but is only stored when Back sees optionsChanged.
      language = (byte)languageItem.value;
      reloadTexts();
      refreshLanguage();
      return;
    }
    if (paramMenuItem == null)
    {
      optionsChanged = true;
      setOption(5, ((MenuItem)null).value);
      return;
    }
    if (paramMenuItem == null)
    {
      optionsChanged = true;
      setOption(6, ((MenuItem)null).value);
      return;
    }
    if (paramMenuItem == optionsBackItem)
    {
      // Record 0 is written only if some option changed since the options form was opened.
      if (optionsChanged)
        storeRecord(0);
      if (activeGame == null)
      {
        showForm(mainForm);
        return;
      }
      showForm(pauseForm);
      return;
    }
    if (paramMenuItem == null)
    {
      Ticker.reset();
      state = 2;
      nextState = 2;
      activeGame = null;
      images[5] = null;
      if (isDemo)
        showDemoMessage();
      return;
    }
    if (paramMenuItem == null)
    {
      resumeGame();
      return;
    }
    if (paramMenuItem == null)
    {
      MenuItem localMenuItem = backItem;
      if (paramForm == pauseForm)
        localMenuItem = pauseBackItem;
      Form localForm = GameBase.createTextForm();
      localForm.flags |= 8;
      for (int m = 0; m < 5; m++)
      {
        MenuItem localItem = new MenuItem(1, new StringBuffer().append(m + 1).append(". ").append((String)null).toString());
        localItem.valueItem = createLabelItem(String.valueOf(((int[])null)[m]));
        localItem.valueItem.offsetX = (short)(localItem.offsetX + 100);
        localItem.tag = ((byte)m);
        localForm.items.addElement(localItem);
      }
      localForm.layout();
      localForm.rightCommand = localMenuItem;
      scoresForm = localForm;
      showForm(scoresForm);
    }
    if (paramMenuItem == playItem)
    {
      // A saved game exists, so starting over first asks for confirmation.
      if ((savedGameExists) && (!isDemo))
      {
        // A new item is made on each visit, and the check against confirmNewItem further down
        // starts the game when it is confirmed.
        confirmNewItem = new MenuItem(0, 11);
        showForm(buildConfirmForm(confirmNewItem, mainForm, texts[0][45], 0));
        return;
      }
      startNewGame();
      return;
    }
    if (paramMenuItem == null)
      startNewGame();
    if (paramMenuItem == confirmNewItem)
      startNewGame();
    if (paramMenuItem == continueItem)
    {
      // The splash and title images are released; paintSplash reloads them when they are needed
      // again.
      images[5] = null;
      images[8] = null;
      // Restores score, slot, lives, time, bonus, level and best level from record 1 before the
      // game starts.
      restoreRecord(1);
      startGame();
    }
    // In the confirm form, anything other than the right command is treated as the left command,
    // so picking a list entry counts as confirming.
    if (paramForm == confirmForm)
    {
      if (paramMenuItem == confirmForm.rightCommand)
        return;
      paramMenuItem = confirmForm.leftCommand;
    }
    if (paramMenuItem == confirmItem)
    {
      // Row 0 means a new game, and any other row picks slot index minus one; for example, row 2
      // gives newGame false and slot 1.
      GameScreen.newGame = (confirmForm.selectedIndex == 0);
      GameScreen.reset();
      Layout.selectedSlot = (confirmForm.selectedIndex - 1);
      startGame();
      images[5] = null;
    }
  }

  protected final void paintItem(Form paramForm, MenuItem paramMenuItem, int paramInt)
  {
    Renderer localRenderer = Platform.getRenderer();
    int j = 0;
    // j marks the selected item, but only in forms with bit 0x20 set.
    if (((paramForm.flags & 0x20) != 0) && (paramForm.selectedItem == paramMenuItem))
      j = 1;
    if ((paramForm.flags & 0x800) != 0)
    {
      // the selected language blinks
      if ((j == 0) || ((frameCounter & 0x4) != 0))
        paramMenuItem.paint(localRenderer, paramInt);
      return;
    }
    if ((paramForm.flags & 0x20) != 0)
    {
      paramMenuItem.paint(localRenderer, paramInt);
      return;
    }
    int k = paramMenuItem.offsetX;
    paramMenuItem.offsetX = (short)k;
    paramMenuItem.paint(localRenderer, paramInt);
    paramMenuItem.offsetX = (short)k;
  }

  /**
   * Draws up and down scroll arrows from images[0], centered horizontally; the margins depend on
   * the kind of form. The last two flags only count toward deciding whether anything is drawn.
   */
  public final void paintSelectionFrame(Form paramForm, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4)
  {
    if ((paramBoolean1) || (paramBoolean2) || (paramBoolean3) || (paramBoolean4))
    {
      int j = GameBase.getImageWidth(0);
      int k = getImageHeight(0);
      int m = paramForm.top;
      int i1 = paramForm.top + paramForm.height;
      if ((paramForm.flags & 0x800) != 0)
      {
        // m is the top margin and i1 the bottom margin, each measured from its own screen edge,
        // for the language, pause, 0x8 and message forms.
        m = 30;
        i1 = 40;
      }
      else if ((paramForm.flags & 0x20) != 0)
      {
        m = 68;
        i1 = 22;
      }
      else if ((paramForm.flags & 0x8) != 0)
      {
        m = 68;
        i1 = 22;
      }
      else if ((paramForm.flags & 0x10) != 0)
      {
        m = 68;
        i1 = 30;
      }
      m -= 5;
      i1 = screenHeight - i1 + 5;
      // Moves the top arrow up by half its height; for example, a message form with an arrow
      // height of 10 gives m = 68 - 5 - 1 - 4 = 58.
      m = m - 1 - ((k >> 1) - 1);
      // paintForm passes canScrollUp as the second flag and canScrollDown as the first, so the up
      // arrow is drawn at the top and the down arrow at the bottom.
      if (paramBoolean2)
        Drawing.drawSprite(images[0], (screenWidth >> 1) - (j >> 1), m, 1, 2, 0, 0);
      if (paramBoolean1)
        Drawing.drawSprite(images[0], (screenWidth >> 1) - (j >> 1), i1, 1, 2, 0, 1);
    }
  }

  protected final Form createMainForm()
  {
    Form localForm = GameBase.createMenuForm();
    populateMainForm(localForm);
    return localForm;
  }

  /**
   * Resets GameScreen for a fresh game, then drops the splash and title images so they are
   * reloaded on demand later.
   */
  private void startNewGame()
  {
    GameScreen.newGame = true;
    GameScreen.reset();
    startGame();
    images[5] = null;
    images[8] = null;
    if (GameBase.isDemo)
      demoTimeoutMs = 180000;
  }

  /**
   * With true it builds the in-game variant, which leaves out the language item; the language item
   * is added only when more than one language exists.
   */
  private Form createOptionsForm(boolean paramBoolean)
  {
    Form localForm = GameBase.createMenuForm();
    localForm.addItem(soundItem);
    if ((!paramBoolean) && (languageCount > 1))
    {
      localForm.addItem(languageItem);
      localForm.flags |= 64;
    }
    // Both options forms share one Back item, which is created on the first call.
    if (optionsBackItem == null)
      optionsBackItem = new MenuItem(0, 7);
    localForm.rightCommand = optionsBackItem;
    localForm.listener = this;
    localForm.anchor = 17;
    localForm.layout();
    return localForm;
  }

  /**
   * Copies the current language and sound option into the option items so the forms show the live
   * values.
   */
  private void updateOptionItems()
  {
    if (languageItem != null)
      languageItem.value = (short)language;
    soundItem.value = (short)getOption(2);
  }

  /**
   * Recreates every menu item and the pause, options, confirm and level forms, so it must run
   * again after texts change to pick up the new strings. Old item references stop matching in
   * onItemAction after this call.
   */
  private void populateMainForm(Form paramForm)
  {
    if (paramForm == null)
      return;
    paramForm.items.removeAllElements();
    playItem = GameBase.createTextItem(0, texts[0]);
    optionsItem = GameBase.createTextItem(17, texts[0]);
    helpItem = GameBase.createTextItem(1, texts[0]);
    aboutItem = GameBase.createTextItem(2, texts[0]);
    exitItem = GameBase.createTextItem(3, texts[0]);
    continueItem = GameBase.createTextItem(15, texts[0]);
    GameBase.createTextItem(15, texts[0]);
    quitItem = new MenuItem(0, 3);
    paramForm.rightCommand = exitItem;
    // Continue is listed first, and only when a saved game exists outside demo builds.
    if ((savedGameExists) && (!isDemo))
      paramForm.addItem(continueItem);
    paramForm.addItem(playItem);
    paramForm.addItem(optionsItem);
    paramForm.addItem(helpItem);
    paramForm.addItem(aboutItem);
    paramForm.addItem(exitItem);
    // Sound has two value states, stepped by 1 from 0, and its value is passed to setOption(2,
    // ...).
    soundItem = new MenuItem(0, new int[] { 29, 28 });
    soundItem.labelIcon = 18;
    soundItem.minValue = 0;
    soundItem.valueStep = 1;
    if (languageCount > 1)
    {
      int[] arrayOfInt = new int[languageCount];
      for (int i = 0; i < languageCount; i++)
        arrayOfInt[i] = 35;
      languageItem = new MenuItem(0, arrayOfInt);
      languageItem.labelIcon = 34;
      languageItem.minValue = 0;
      languageItem.valueStep = 1;
    }
    resumeItem = GameBase.createTextItem(27, texts[0]);
    menuItem = GameBase.createTextItem(4, texts[0]);
    menuYesItem = new MenuItem(0, 11);
    exitYesItem = new MenuItem(0, 11);
    backItem = GameBase.createFormItem(7, paramForm);
    pauseForm = GameBase.createMenuForm();
    // The pause form gets bit 0x20, which gives it the pause-style margins and selection handling
    // in the paint methods.
    pauseForm.flags |= 513;
    pauseForm.flags |= 32;
    pauseForm.addItem(resumeItem);
    pauseForm.addItem(optionsItem);
    pauseForm.addItem(helpItem);
    pauseForm.addItem(menuItem);
    pauseForm.anchor = 17;
    pauseForm.layout();
    pauseBackItem = GameBase.createFormItem(7, pauseForm);
    spacerForm = GameBase.createTextForm();
    appendText(spacerForm, " ");
    confirmItem = GameBase.createTextItem(15, texts[0]);
    optionsForm = createOptionsForm(false);
    optionsForm.flags |= 524288;
    gameOptionsForm = createOptionsForm(true);
    confirmForm = GameBase.createMenuForm();
    confirmForm.flags |= 524288;
    confirmForm.rightCommand = backItem;
    confirmForm.leftCommand = confirmItem;
    confirmForm.listener = this;
    confirmForm.anchor = 17;
    confirmForm.layout();
    createLabelItem(texts[0][5]);
    levelMenu = GameBase.createMenuForm();
    levelMenu.anchor = 17;
    levelMenu.flags |= 524288;
    levelMenu.listener = this;
    tempForm.leftCommand = backItem;
    paramForm.layout();
  }

  /**
   * Reads nine groups of strings in order from the reader. When the main form already exists,
   * which means a language change, it rebuilds the forms and keeps the menu position.
   */
  protected final void loadTexts(DataReader paramDataReader)
  {
    texts = null;
    texts = new String[9][];
    for (int i = 0; i < texts.length; i++)
      texts[i] = GameBase.readStrings(texts[i], paramDataReader);
    if (mainForm != null)
    {
      int j = mainForm.selectedIndex;
      int m = mainForm.firstVisible;
      // The options scroll position is captured first because populateMainForm replaces
      // optionsForm.
      int n = optionsForm.firstVisible;
      populateMainForm(mainForm);
      mainForm.selectedIndex = j;
      // Assumes the rebuilt main list still has an entry at the old index.
      mainForm.selectedItem = ((MenuItem)mainForm.items.elementAt(j));
      mainForm.firstVisible = m;
      updateOptionItems();
      // Returns to the options form after a language change made there, with the language item
      // reselected when options were changed.
      showForm(optionsForm);
      if (optionsChanged)
      {
        optionsForm.selectedItem = languageItem;
        optionsForm.selectedIndex = optionsForm.items.indexOf(languageItem);
        optionsForm.firstVisible = n;
      }
    }
    loadTitleImage();
  }

  /**
   * Reads a fixed sequence of shorts whose order must match the data file; values that are read
   * and discarded keep the stream aligned.
   */
  protected final void readGameData(DataReader paramDataReader)
  {
    paramDataReader.readShort();
    Layout.unitSize = paramDataReader.readShort();
    GameConfig.speedSetting = paramDataReader.readShort();
    paramDataReader.readShort();
    paramDataReader.readShort();
    paramDataReader.readShort();
    GameConfig.delaySetting = paramDataReader.readShort();
    paramDataReader.readShort();
    paramDataReader.readShort();
    GameConfig.firstLevel = paramDataReader.readShort();
    paramDataReader.readShort();
    paramDataReader.readShort();
    GameConfig.bonusSetting = paramDataReader.readShort();
    paramDataReader.readShort();
    GameConfig.levelStarts = new int[paramDataReader.readShort()];
    for (int i = 0; i < GameConfig.levelStarts.length; i++)
      GameConfig.levelStarts[i] = paramDataReader.readShort();
    // turn the per-level counts into running totals
    for (int i = 1; i < GameConfig.levelStarts.length; i++)
      GameConfig.levelStarts[i] += GameConfig.levelStarts[(i - 1)];
    // levelTargets and levelLimits each start with their own count, followed by that many shorts.
    GameConfig.levelTargets = new int[paramDataReader.readShort()];
    for (int i = 0; i < GameConfig.levelTargets.length; i++)
      GameConfig.levelTargets[i] = paramDataReader.readShort();
    GameConfig.levelLimits = new int[paramDataReader.readShort()];
    for (int i = 0; i < GameConfig.levelLimits.length; i++)
      GameConfig.levelLimits[i] = paramDataReader.readShort();
    paramDataReader.readShort();
    paramDataReader.readShort();
    paramDataReader.readShort();
    paramDataReader.readShort();
    levelTimes = new int[5];
    for (int i = 0; i < 5; i++)
      levelTimes[i] = paramDataReader.readShort();
    GameScreen.frameDelay = paramDataReader.readShort();
    // A count of trailing entries, each a code byte; codes 0, 1 and 2 are each followed by a
    // short, and only code 0 is used, as the start level. Any other code consumes just its byte.
    short s1 = paramDataReader.readShort();
    for (int j = 0; j < s1; j++)
    {
      int k = paramDataReader.readByte();
      switch (k)
      {
      case 0:
        startLevel = paramDataReader.readShort();
        break;
      case 1:
        paramDataReader.readShort();
        break;
      case 2:
        paramDataReader.readShort();
      }
    }
    images[5] = null;
  }

  /**
   * The language form and the sound prompt (bits 0x1800) get only a full-screen fill; other forms
   * are drawn over the running game or the splash.
   */
  protected final void paintBackground(Form paramForm)
  {
    Renderer localRenderer = Platform.getRenderer();
    if ((paramForm.flags & 0x1800) != 0)
    {
      localRenderer.setColor(0);
      localRenderer.fillRect(0, 0, screenWidth, screenHeight);
      return;
    }
    if (activeGame != null)
      activeGame.repaint();
    else
      paintSplash();
    int j = 0;
    int m = 0;
    int i1 = 0;
    if ((paramForm.flags & 0x20) != 0)
    {
      j = 12;
      m = 22;
      i1 = 68;
    }
    else if ((paramForm.flags & 0x8) != 0)
    {
      j = 12;
      m = 22;
      i1 = 68;
    }
    else if ((paramForm.flags & 0x10) != 0)
    {
      j = 12;
      m = 30;
      i1 = 68;
    }
    // Insets the panel from the margins; for the pause form (12, 22, 68) it gives x=6, y=62,
    // width=screenWidth-12, height=screenHeight-78.
    int k = j - 1 - 5;
    int n = i1 - 1 - 5;
    int i2 = screenWidth - 2 * k;
    int i3 = screenHeight - (i1 + m) + 2 + 10;
    Layout.drawPanel(k, n, i2, i3);
  }

  /**
   * Reloads the splash or the title image if an earlier step released it, then draws both centered
   * at the top.
   */
  private static void paintSplash()
  {
    Renderer localRenderer = Platform.getRenderer();
    localRenderer.setColor(0);
    localRenderer.fillRect(0, 0, screenWidth, screenHeight);
    if (images[5] == null)
      images[5] = Platform.loadImage("/splash");
    localRenderer.drawImage(images[5], screenWidth >> 1, 0, 17);
    if (images[8] == null)
      loadTitleImage();
    localRenderer.drawImage(images[8], screenWidth >> 1, 0, 17);
  }

  protected final void paintForm(Form paramForm)
  {
    frameCounter += 1;
    if (paramForm == null)
      return;
    Renderer localRenderer = Platform.getRenderer();
    localRenderer.setClip(0, 0, screenWidth, screenHeight);
    if (paramForm == null)
    {
      if (frameCounter > 80)
        showForm(super.getCurrentForm());
      return;
    }
    idleFrames -= 1;
    if (idleFrames == 0)
    {
      Ticker.start(0);
    }
    // The main form shows the intro: in demo builds the demo text first, for demoIntroFrames
    // frames, then the splash with the blinking prompt.
    if ((paramForm == mainForm) && (introActive))
    {
      if ((isDemo) && (demoIntroFrames > 0))
      {
        localRenderer.setColor(0);
        localRenderer.fillRect(0, 0, screenWidth, screenHeight);
        if (wrappedText != null)
        {
          int i = FontTable.getBaseline(1);
          int j = 10;
          for (int k = 0; k < wrappedText.length; k++)
          {
            FontTable.drawText(1, wrappedText[k], screenWidth / 2, j, 17);
            j += i + 4;
          }
        }
        else if ((isDemo) && (texts != null) && (texts.length > 8) && (texts[8] != null) && (texts[8][0].length() > 0))
        {
          // The wrap happens on a frame that draws nothing, so the text appears from the next
          // frame on.
          wrappedText = Form.wrapText(texts[8][0], screenWidth - 24, 1);
        }
        demoIntroFrames -= 1;
        if (demoIntroFrames == 0)
          wrappedText = null;
        return;
      }
      paintSplash();
      // blinking start prompt
      if (frameCounter % 20 < 10)
      {
        int i = FontTable.getBaseline(1);
        // Lines sit above the bottom edge; for example, 2 lines with a baseline of 12 start 37
        // pixels above the bottom, with 16-pixel steps.
        int j = screenHeight - infoLines.length * i - 13;
        for (int k = 0; k < infoLines.length; k++)
        {
          FontTable.drawText(1, infoLines[k], screenWidth >> 1, j, 17);
          j += i + 4;
        }
      }
      if ((isDemo) && (activeGame == null))
        FontTable.drawText(1, "DEMO", 2, 0, 20);
      return;
    }
    super.paintForm(paramForm);
    boolean bool1 = paramForm.canScrollDown();
    boolean bool2 = paramForm.canScrollUp();
    instance.paintSelectionFrame(paramForm, bool1, bool2, paramForm.scrollLeft, paramForm.scrollRight);
    if ((isDemo) && (activeGame == null))
      FontTable.drawText(1, "DEMO", 2, 0, 20);
  }

  protected final void paintLoading()
  {
    Renderer localRenderer = Platform.getRenderer();
    localRenderer.setColor(0);
    localRenderer.fillRect(0, 0, screenWidth, screenHeight);
    FontTable.drawText(1, texts[0][37], screenWidth >> 1, screenHeight - 2, 33);
  }

  protected final void onKeyEvent(Form paramForm, int paramInt)
  {
    // Uses activeForm rather than paramForm to decide whether a language or sound prompt is
    // showing, and in that case the intro stays.
    if (((paramInt == 6) || (paramInt == 16)) && ((activeForm.flags & 0x1800) == 0) && (introActive))
    {
      introActive = false;
      loadingImage = null;
      return;
    }
    if (paramInt == 13)
    {
      // Key 13 on the language form or the sound prompt exits the application.
      if ((paramForm.flags & 0x1800) != 0)
        GameCanvas.exit();
    }
    if (paramForm == pauseForm)
      if (paramInt == 13)
      {
        resumeGame();
        return;
      }
      else if (paramInt == 15)
      {
        // Key 15 on the pause form reaches the base handler as -1.
        paramInt = -1;
      }
    // While the intro shows, any key other than a dismiss key is ignored on the main form.
    if ((introActive) && (paramForm == mainForm))
    {
      return;
    }
    super.onKeyEvent(paramForm, paramInt);
  }

  /**
   * The field order here must match loadRecord exactly: record 0 is settingsData, then a language
   * byte and a saved-game byte, and record 1 is seven ints.
   */
  protected final void saveRecord(int paramInt, DataStream paramDataStream)
  {
    switch (paramInt)
    {
    case 0:
      paramDataStream.writeBytes(settingsData, 0, settingsData.length);
      paramDataStream.writeByte(language);
      int j = savedGameExists ? 1 : 0;
      paramDataStream.writeByte(j);
      break;
    case 1:
      paramDataStream.writeInt(GameScreen.savedScore);
      paramDataStream.writeInt(Layout.selectedSlot);
      paramDataStream.writeInt(GameScreen.savedLives);
      paramDataStream.writeInt(GameScreen.savedTime);
      paramDataStream.writeInt(GameScreen.savedBonus);
      paramDataStream.writeInt(Layout.currentLevel);
      paramDataStream.writeInt(GameConfig.bestLevel);
    }
  }

  protected final void loadRecord(int paramInt, DataStream paramDataStream)
  {
    // A missing record leaves the current values untouched.
    if (paramDataStream == null)
      return;
    switch (paramInt)
    {
    case 0:
      paramDataStream.readBytes(settingsData, 0, settingsData.length);
      language = paramDataStream.readByte();
      int j = paramDataStream.readByte();
      savedGameExists = j != 0;
      break;
    case 1:
      GameScreen.savedScore = paramDataStream.readInt();
      Layout.selectedSlot = paramDataStream.readInt();
      GameScreen.savedLives = paramDataStream.readInt();
      GameScreen.savedTime = paramDataStream.readInt();
      GameScreen.savedBonus = paramDataStream.readInt();
      Layout.currentLevel = paramDataStream.readInt();
      GameConfig.bestLevel = paramDataStream.readInt();
    }
  }

  protected final Layout createScreen()
  {
    return new GameScreen();
  }

  /**
   * Rebuilds the main form after the base restart so Continue reflects the current
   * savedGameExists; demo builds show the demo message instead.
   */
  protected final void restartGame()
  {
    GameScreen.releaseStage();
    super.restartGame();
    images[5] = null;
    if (isDemo)
      showDemoMessage();
    else
    {
      populateMainForm(mainForm);
      showForm(mainForm);
    }
  }

  /**
   * The game state is written before the flag is set and record 0 is saved, so record 0 claims a
   * saved game only after record 1 has been written.
   */
  public static void saveGame()
  {
    instance.storeRecord(1);
    savedGameExists = true;
    instance.storeRecord(0);
    instance.storeRecord(2);
  }

  /**
   * Clears the flag and persists it; the record 1 data is left as it is.
   */
  public static void dropSavedGame()
  {
    savedGameExists = false;
    instance.storeRecord(0);
  }

  private void showDemoMessage()
  {
    String str1 = buyUrls[language];
    String str2 = demoTexts[language];
    if (str2 == null)
      str2 = "DEMO DEBUG TEXT";
    if (str1 != null)
    {
      if (buyLinkItem == null)
        buyLinkItem = GameBase.createTextItem(54, texts[0]);
      messageForm = createMessageForm(str2, buyLinkItem, backItem);
      messageForm.flags |= 8;
      showForm(messageForm);
    }
    else
    {
      Form localForm = createMessageForm(str2, null, backItem);
      localForm.flags |= 8;
      showForm(localForm);
    }
  }

  protected final void clearLoadingImage()
  {
    loadingImage = null;
  }

  /**
   * Advances one startup step per call and returns true once loading may finish. Elapsed time is
   * measured from the last state change.
   */
  protected final boolean updateSplash()
  {
    int j = (int)Platform.now() - stateStartTime;
    switch (loadState)
    {
    case 0:
      loadState = 1;
      loadingImage = Platform.loadImage("/br0");
      Platform.repaint();
      stateStartTime = (int)Platform.now();
      return false;
    case 1:
      // After 2500 ms the logo is replaced by the splash, but only for a valid language index; the
      // state moves on either way.
      if (j > 2500)
      {
        if ((languages != null) && (language >= 0) && (language < languages.length))
        {
          loadingImage = null;
          loadingImage = Platform.loadImage("/splash");
        }
        loadState = 2;
        Platform.repaint();
        stateStartTime = (int)Platform.now();
      }
      return false;
    case 2:
      // Each call advances the progress bar, and the step completes once 100 ms have passed in
      // this state.
      loadProgress += 1;
      Platform.repaint();
      if (j > 100)
        return true;
      return false;
    }
    return true;
  }

  protected final void paintSplashAnimation()
  {
    Renderer localRenderer = Platform.getRenderer();
    localRenderer.setClip(0, 0, screenWidth, screenHeight);
    switch (loadState)
    {
    case 1:
      if (loadingImage != null)
      {
        Renderer localObject = Platform.getRenderer();
        localObject.setColor(16777215);
        localObject.setClip(0, 0, screenWidth, screenHeight);
        localObject.fillRect(0, 0, screenWidth, screenHeight);
        localObject.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, 3);
      }
      localRenderer.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, 3);
      localRenderer.setClip(0, 0, screenWidth, screenHeight + 2);
      localRenderer.setColor(16777215);
      localRenderer.fillRect(0, screenHeight - 1, screenWidth, 3);
      break;
    case 2:
      if (loadingImage != null)
      {
        localRenderer.setColor(0);
        localRenderer.fillRect(0, 0, screenWidth, screenHeight);
        localRenderer.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, 3);
      }
      // progress bar
      int j = 80 * screenWidth / 100;
      // The bar is 80% of the screen width and fills over 20 steps; for example, with a width of
      // 240, j=192 and a progress of 5 gives k=48.
      int k = Math.min(j, j * loadProgress / 20);
      int m = screenWidth / 2;
      int n = screenHeight - 4;
      Renderer localBar = Platform.getRenderer();
      localBar.setClip(0, 0, screenWidth, screenHeight);
      int i1 = m - (j + 2) / 2;
      int i2 = n - 6;
      localBar.setColor(0);
      localBar.fillRect(i1 - 1, i2 - 1, j + 2, 6);
      // Draws four one-pixel rows, each split into a filled part and an unfilled part.
      for (int i3 = 0; i3 < 4; i3++)
      {
        if (k > 1)
        {
          localBar.setColor(PERCENT1[i3]);
          localBar.drawLine(i1, i2, i1 + k - 1, i2);
        }
        if (k < j)
        {
          localBar.setColor(PERCENT2[i3]);
          localBar.drawLine(i1 + k, i2, i1 + j - 1, i2);
        }
        i2++;
      }
      // Extends the clip 2 pixels past the bottom so the 3-pixel strip at the last row can be
      // drawn.
      localRenderer.setClip(0, 0, screenWidth, screenHeight + 2);
      localRenderer.setColor(0);
      localRenderer.fillRect(0, screenHeight - 1, screenWidth, 3);
    }
  }

  /**
   * Direct lookup; indexes out of range throw ArrayIndexOutOfBoundsException.
   */
  public static String getText(int paramInt1, int paramInt2)
  {
    return texts[paramInt1][paramInt2];
  }

  protected final Form createConfirmForm(MenuItem paramMenuItem, Form paramForm, String paramString)
  {
    return buildConfirmForm(paramMenuItem, paramForm, paramString, 0);
  }

  /**
   * The given form becomes the target of a back item built with label 14, and a null form gives no
   * right command; the int argument is not used.
   */
  private Form buildConfirmForm(MenuItem paramMenuItem, Form paramForm, String paramString, int paramInt)
  {
    MenuItem localObject = null;
    if (paramForm != null)
      localObject = GameBase.createFormItem(14, paramForm);
    return buildMessageForm(paramString, paramMenuItem, localObject, 0);
  }

  /**
   * Remembers the current sound level and mutes it while the prompt is open, so a yes answer can
   * restore it. Bit 0x1000 routes the answer to the sound branch of onItemAction.
   */
  protected final Form createSoundPrompt(Form paramForm)
  {
    savedSound = getOption(2);
    setOption(2, 0);
    MenuItem localMenuItem = GameBase.createFormItem(11, paramForm);
    localMenuItem.tag = 1;
    Form localForm = buildConfirmForm(localMenuItem, paramForm, texts[0][20], 0);
    localForm.top = 30;
    localForm.flags |= 4096;
    return localForm;
  }

  protected final Form createMessageForm(String paramString, MenuItem paramMenuItem1, MenuItem paramMenuItem2)
  {
    return buildMessageForm(paramString, paramMenuItem1, paramMenuItem2, 0);
  }

  /**
   * Bit 0x10 and the margins 68 and 30 match the values paintBackground and paintSelectionFrame
   * use for message forms.
   */
  private Form buildMessageForm(String paramString, MenuItem paramMenuItem1, MenuItem paramMenuItem2, int paramInt)
  {
    Form localForm = new Form(screenWidth - 24, Drawing.computeHeight(68, 30));
    localForm.flags |= 16;
    localForm.top = 68;
    localForm.x = (screenWidth >> 1);
    localForm.anchor = 17;
    // Shifts the form 2 pixels left and narrows its content by 6 to fit inside the drawn panel.
    localForm.x -= 2;
    localForm.contentWidth -= 6;
    localForm.textAlign = paramInt;
    localForm.setText(paramString);
    localForm.leftCommand = paramMenuItem1;
    localForm.rightCommand = paramMenuItem2;
    localForm.layout();
    localForm.listener = this;
    return localForm;
  }

  /**
   * Remembers the last non-null form in currentForm before passing it on; null is passed straight
   * to the base class.
   */
  public final void showForm(Form paramForm)
  {
    if (paramForm == null)
    {
      super.showForm(null);
    }
    else
    {
      currentForm = paramForm;
      if (currentForm != null)
        super.showForm(currentForm);
    }
  }

  protected final Form getCurrentForm()
  {
    return super.getCurrentForm();
  }

  /**
   * Key presses are forwarded only in state 3 with a game running, and the method always reports
   * them as handled.
   */
  protected final boolean onPointerKey(int paramInt1, int paramInt2)
  {
    if ((state == 3) && (activeGame != null))
      activeGame.pressKey(paramInt1);
    return true;
  }

  /**
   * Uses the title image for the current language code and falls back to "/mteu" when that image
   * does not load.
   */
  private static void loadTitleImage()
  {
    GameImage localGameImage = Platform.loadImage(new StringBuffer().append("/mt__").append(languages[language]).toString());
    if (localGameImage == null)
      images[8] = Platform.loadImage("/mteu");
    else
      images[8] = localGameImage;
  }

  static
  {
    demoTimeoutMs = 180000;
    startLevel = -1;
    introActive = true;
    PERCENT1 = new int[] { 12565441, 12565441, 12565441, 12565441 };
    PERCENT2 = new int[] { 0, 0, 0, 0 };
  }
}
