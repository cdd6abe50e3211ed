/*
 * Drives the whole game as a per-frame state machine. Each tick dispatches on Engine.state to a
 * handler for the splash, title, menus, prompts, level loading, gameplay, results or paged text,
 * and each handler moves the game on by setting Engine.state. Menus are table-driven: updateMenu
 * walks rows of the menus table through menuStack and menuSelection and returns the state of the
 * row just entered, which tick and the prompt handlers switch on. Levels load and unload one
 * runLoadStep per frame through loadLevel, where a start of -10 tears down and then enters
 * pendingState at 0. Progress persists as one byte record written by saveGame and read by
 * loadGame.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

  /**
   * State that loadLevel switches to once its step counter, counting up from a negative start,
   * reaches 0. The value -1 means no follow-up, and loadLevel then sets state -1, which tick
   * handles by shutting Media down.
   */
  static int pendingState = -1;

  /**
   * Read as the first two shorts of the last layer header that load step 2 reads, which belongs to
   * the third layer.
   */
  static int mapWidth;

  static int mapHeight;

  /**
   * Data of the third level layer read in load step 2. Unlike the first two layers it is not
   * passed to Media.initLayer, and load step -2 drops it.
   */
  static byte[] mapData;

  static Hashtable entityTable = new Hashtable();

  /**
   * Level object records keyed by an Integer of record index 1. loadObjects and load step 3 fill
   * it, and load steps -3 and -1 clear it.
   */
  static Hashtable objectsById = new Hashtable();

  /**
   * Object records in load order. resetLevelData allocates 250 slots, and objectCount is the next
   * free slot.
   */
  static short[][] objects;

  static int objectCount;

  /**
   * Ids for the three records that load step 3 adds after the level's own objects. They start at
   * 8192, so those records get ids 8192, 8193 and 8194.
   */
  static int nextObjectId;

  /**
   * Zero-based world. The level selector wraps it between 0 and 2, and the results screen moves it
   * on after levels 2 and 5.
   */
  static int world;

  /**
   * Zero-based index into the per-level arrays. The level selector sets it to world * 3 +
   * highlighted position, so world 1 with the third entry highlighted gives level 5.
   */
  static int level;

  /**
   * Active transition kind. 0 means none, and updateTransition resets it to 0 when the current
   * transition finishes.
   */
  static int transitionType;

  /**
   * Transition drawing style: 0 fades a full-screen tint, 1 closes or opens a circle around the
   * player, and 2 slides alternating one-pixel bands.
   */
  static int transitionStyle;

  /**
   * Circle radius for style 1 and band offset in pixels for style 2.
   */
  static int transitionPos;

  /**
   * Tint opacity for the fade style, which updateTransition clamps to 0..255.
   */
  static int fadeAlpha;

  static int fadeColor;

  /**
   * Loaded with stringOffsets from entries 2 and 3 of pack /1 by loadTextData during initialize.
   */
  public static byte[] stringData;

  public static byte[] stringOffsets;

  public static Image splashImage;

  public static Image menuBackground;

  public static SpriteSheet hudSprite;

  /**
   * Filled by updateTiming: the number of whole 83 ms steps owed this tick, with the remainder
   * carried in frameAccumulator.
   */
  static int frameSteps;

  static int frameTicks;

  static int frameDuration;

  static int frameAccumulator;

  /**
   * Key held on the last tick and the time that hold started or was last re-armed. updateTiming
   * re-arms the timer every 300 ms of a continuous hold.
   */
  static int lastKey;

  static long lastKeyTime;

  /**
   * Time at which state 49 started. That state shows its message until more than 1000 ms have
   * passed.
   */
  static long messageStartTime;

  /**
   * Set by resetSave and stored in byte 3 of the record. While it is set, state 8 goes straight to
   * the intro text, and menu entries with state 9 are hidden. drawMessage clears it after the
   * intro.
   */
  static boolean newGame;

  /**
   * Stored in byte 4 of the record. It makes the level-9 slot of the level selector use frame 33
   * instead of 32.
   */
  static boolean gameCompleted;

  /**
   * Seven shorts per level. Index 0 holds the tries left, starting at maxTries, and the next six
   * hold two shorts for each of three try slots. initMenu and loadGame rebuild a null array with
   * those defaults.
   */
  public static short[] levelStats;

  public static short levelCount = 12;

  /**
   * One flag per level, nonzero when the level is playable. resetSave unlocks only level 0.
   */
  public static byte[] levelUnlocked = new byte[levelCount];

  /**
   * Five bytes saved at SaveLayout.statsOffset. Index 1 holds lives: resetSave and gameOver set it
   * to 3, and the loading screen shows it minus one.
   */
  public static byte[] playerStats = new byte[5];

  public static byte[] extraData = new byte[SaveLayout.extraSize];

  /**
   * Best total per level. drawScoreTotal raises it, and saveGame stores each entry as two
   * little-endian bytes.
   */
  public static short[] highScores = new short[levelCount];

  public static short maxTries = 3;

  public static short statStride = 7;

  /**
   * Set in initialize from MoreGames.isAvailable. While it is false, menu entries whose state is
   * 19 are hidden and skipped.
   */
  static boolean upsellEnabled = false;

  /**
   * initialize sets it to false. While it is false, menu entries whose state is 20 are hidden and
   * skipped, and the main menu spacing counts one item fewer.
   */
  static boolean extraMenuEnabled = false;

  /**
   * Top of the upsell menu item from the last redraw, used to place the MoreGames icon beside that
   * item.
   */
  static int upsellItemY = -20;

  static boolean soundEnabled;

  /**
   * Track last started on channel 0, or -1 after stopAllSound. playSound compares against it so
   * the current music is not restarted.
   */
  private static int currentTrack = -1;

  /**
   * String ids of the soft key labels. A value of -1 draws nothing.
   */
  int leftSoftKey;

  int rightSoftKey;

  /**
   * Recomputed on every menu redraw: 14 in the level selector, 115 divided by the visible item
   * count in the main menu, and 15 elsewhere.
   */
  public static int menuLineSpacing = 15;

  /**
   * Current depth in menuStack. updateMenu pushes a level on select and pops one on back, and the
   * prompt handlers pop two levels at once to leave both the answer and the prompt.
   */
  static int menuDepth = 0;

  /**
   * Row index into menus for each depth; menuSelection holds the highlighted child position at the
   * same depth. Both hold 10 entries and are recreated by initMenu and openPauseMenu.
   */
  static int[] menuStack;

  static int[] menuSelection;

  /**
   * Key codes that must arrive one after another in a menu to toggle cheatEnabled. With the cheat
   * on, the level selector ignores locks.
   */
  static int[] cheatCode = { 7, 15, 13, 9 };

  static int cheatProgress;

  static boolean cheatEnabled;

  /**
   * Menu row for the sound toggle (state 33). It is also row 16 of menus, which the options row
   * lists as a child.
   */
  static final byte[] soundPromptInGameEntry = { 33, 13, 13, 0, 2, 11, 12 };

  // Each entry: state, text id, title id, left soft key, right soft key, child entries...
  static final byte[][] menus;

  /**
   * Tutorial pages for level 0. The next three arrays are used for levels 3, 6 and 9, by the level
   * selector, the restart prompt and the results screen.
   */
  static final int[] tutorialWorld1;

  static final int[] tutorialWorld2;

  static final int[] tutorialWorld3;

  static final int[] tutorialWorld4;

  static final int[] tutorialExtra;

  /**
   * While positive, tick paints the whole screen black after the state's own drawing and advances
   * the counter. Once the counter passes 1 it returns to 0 and requests a full HUD repaint.
   * drawMenuBuffer skips the buffer while the counter is nonzero.
   */
  private static byte blackFrames;

  /**
   * Off-screen image the menus draw into and drawMenuBuffer copies to the screen. It is set to
   * null when play resumes or a level starts, and initMenu creates it again.
   */
  static Image menuBuffer;

  /**
   * Graphics the menu code draws on: the menuBuffer's graphics, or the screen itself once
   * openPauseMenu has run.
   */
  private static Graphics menuGraphics;

  /**
   * Cursor anchor points from the last menu redraw, placed on either side of the highlighted text.
   */
  public static int cursorLeftX;

  public static int cursorRightX;

  public static int cursorY;

  /**
   * Tells the in-game menu to repaint its panel background before drawing the items.
   */
  static boolean redrawBackground;

  /**
   * True while the pause menu is drawn directly onto the game screen rather than into menuBuffer.
   * It also moves titles, items and help pages to their in-game positions.
   */
  static boolean inGameMenu;

  /**
   * Set when the current screen needs repainting. The menu, splash, message and loading code each
   * clear it after they redraw.
   */
  static boolean dirty;

  /**
   * Next step for runLoadStep. Steps 0 to 9 load a level, and a start of -10 runs the teardown
   * steps up to 0.
   */
  static int loadingStep;

  static int language;

  boolean chooseLanguage;

  boolean askSound = true;

  /**
   * Splash deadline, kept at most 4000 ms ahead of the current time.
   */
  long splashEndTime;

  /**
   * Score (Entity.stats[2]) at the last checkpoint save. restoreCheckpoint puts it back.
   */
  static int savedScore;

  /**
   * Help page, 0 to 2. Each page is read from string 40 plus this value.
   */
  public static int helpPage;

  /**
   * Y positions of the last three marked lines drawn by drawFormattedText, stored round-robin.
   */
  public static int[] lineMarks;

  /**
   * Pixels the about text has scrolled. It grows every frame and wraps to 0 after the text has
   * passed.
   */
  public static int scrollOffset;

  public static int aboutLineCount;

  /**
   * About text with '^' turned into newlines and the version filled in. It is cached until the
   * about screen is left.
   */
  public static String aboutText;

  public static String aboutSource;

  /**
   * Page of ten wrapped lines that drawMessage is showing.
   */
  private static int messagePage;

  /**
   * String drawn by drawMessage. Id 107 leads into the first level, and any other id leads into
   * the ending credits.
   */
  static int messageTextId;

  private static String messageText;

  /**
   * Marks that the about screen is running as ending credits, which changes its soft keys and what
   * back does.
   */
  static boolean endingCredits;

  public static boolean hasMorePages;

  public static int upsellTextId;

  static long gameOverTime;

  /**
   * Step of the results screen: 0 builds the background, 1 starts the tally, and 2 scrolls the
   * total into place.
   */
  public static int resultPhase;

  public static int totalScore;

  /**
   * Pixels the total section has scrolled up. It advances 8 per frame while tallyDone is false.
   */
  public static int scoreScroll;

  public static boolean tallyDone;

  /**
   * Set by drawScoreTotal once the total reaches its row. Only then does the results screen accept
   * keys.
   */
  static boolean resultReady;

  static boolean showTutorial;

  /**
   * Bit flags for drawHud: 8 repaints the whole HUD bar, 2 the health row and 1 the score. 15
   * requests all three, and drawGame clears the field after drawing.
   */
  static byte hudDirty;

  /**
   * Set when the results begin and cleared once the total is drawn into menuBuffer. After that,
   * phase 2 only copies the buffer.
   */
  static boolean resultScrolling;

  /**
   * Pairs of string id and side for the current tutorial. tutorialIndex is the even index of the
   * page being shown.
   */
  static int[] tutorialPages;

  static int tutorialIndex;

  static Image titleImage;

  static byte[] languages;

  /**
   * Sprite slots. Slots 0 to 19 come from pack /16 according to spriteMask, and slots 50 and up
   * hold the current world's two tile sets. initialize allocates 20 slots, and load step 0
   * replaces the array with 57.
   */
  static SpriteSheet[] sprites;

  /**
   * Sound bank path chosen in startMenu and loaded again by enterMenu and load step 1.
   */
  static String soundPack;

  /**
   * When true, text is drawn with Engine.drawString in the fontColors colours instead of the
   * bitmap fonts, and substring limits are not applied.
   */
  static boolean useSystemFont;

  static SpriteSheet currentFont;

  static int[] fontColors;

  static SpriteSheet smallFont;

  static SpriteSheet textFont;

  static boolean resultStarted;

  public static final int[] pageStringIds;

  public static final int[] extraStringIds;

  /**
   * Last key read by updateMenu, drawResults or handleGameInput, or -1 when none was read.
   */
  public static int key;

  /**
   * Start and end character index of each wrapped line, two shorts per line, so 250 entries hold
   * up to 125 lines. A -2 pair stands for an empty paragraph.
   */
  public static short[] lineBreaks;

  /**
   * Pixel width of each wrapped line. Only wrapTextMeasured fills it.
   */
  public static short[] lineWidths;

  /**
   * Number of shorts used in lineBreaks, which is twice the line count.
   */
  public static int lineBreakCount;

  /**
   * Text the line tables belong to. Wrapping is skipped when the same string comes in again, even
   * with another width or font.
   */
  public static String wrappedText;

  /**
   * Separator positions from SpriteSheet.split: segment i runs from entry i plus one up to entry i
   * + 1. The 150 entries bound the number of paragraphs, and the number of words per paragraph.
   */
  static int[] paragraphBreaks;

  static int[] wordBreaks;

  /**
   * Number of characters revealed by the typewriter effect, or -1 to draw text whole.
   */
  static int typewriterLength;

  /**
   * Per-effect countdowns in frames. startEffect sets them, and drawHud counts down effects 2, 3,
   * 4 and 6.
   */
  static int[] effectTimers;

  static int[] effectFrames;

  /**
   * Fill colour of the HUD bar, set per world by startLevel.
   */
  public static int hudColor;

  /**
   * Scratch digits for drawNumber, enough for 16 places.
   */
  static int[] digits;

  /**
   * Bit i set means sprite slot i is loaded in step 5. resetLevelData starts it at 9218, which has
   * bits 1, 10 and 13 set, and loadObjects adds the bits each object needs.
   */
  public static long spriteMask;

  /**
   * Written by saveCheckpoint and applied by restoreCheckpoint when a level starts. Null means the
   * level starts from its own layout.
   */
  static int[] checkpoint;

  static {
    // Row 0 (state 7) is the main menu, with children 32, 35, 6, 3, 2, 4, 5 and 7. updateMenu
    // hides row 35 (state 9) while newGame is set, row 6 (state 19) without the upsell, and row 3
    // (state 20) without the extra menu. Rows 11 and 12 (states 28 and 29) are the two answers the
    // prompt rows list. Rows 29 to 31 are the level selector, one row per world.
    menus = new byte[][] { { 7, 28, -1, 0, -1, 32, 35, 6, 3, 2, 4, 5, 7 }, { 12, 44, 44, 0, 2, 23, 24, 25, 26, 27 },
        { 17, 34, 34, 0, 2, 16, 9, 10 }, { 20, 31 }, { 21, 35, 35, 4, 2 }, { 22, 37, 37, -1, 2 }, { 19, 30 },
        { 23, 39, 23, 0, 2, 11, 12 }, { 5, 13, 12, 0, -1, 11, 12 }, { 2, 9 }, { 24, 59, 27, 0, 2, 11, 12 }, { 28, 7 },
        { 29, 6 }, { 30, 60, 60, 0, 2, 33, 34, 16, 4, 15, 7 }, { 5, 13, 13, 0, 2, 11, 12 },
        { 32, 28, 65, 0, 2, 11, 12 }, soundPromptInGameEntry, { 34, 19 }, { 35, 15 }, { 36, 16 }, { 37, 17 }, { 14, 44 }, { 15, 24 },
        { 13, 45 }, { 13, 46 }, { 13, 47 }, { 13, 48 }, { 13, 49 }, { 11, 55, 55, 0, 2, 29, 30, 31 },
        { 12, 55, 56, 0, 2, 23, 24, 25 }, { 12, 55, 57, 0, 2, 23, 24, 25 }, { 12, 55, 58, 0, 2, 23, 24, 25, 26 },
        { 8, 29, 27, 0, 2, 11, 12 }, { 25, 63 }, { 26, 64, 25, 0, 2, 11, 12 }, { 9, 62, -1, -1, -1, 29, -1 },
        { 48, 14, -1, -1, -1, -1 } };
    tutorialWorld1 = new int[] { 109, 0, 110, 0, 111, 0 };
    tutorialWorld2 = new int[] { 112, 0, 113, 1, 114, 0, 115, 1 };
    tutorialWorld3 = new int[] { 116, 0, 117, 1, 118, 0, 119, 1, 120, 0 };
    tutorialWorld4 = new int[] { 121, 1, 122, 1, 123, 0, 124, 1 };
    tutorialExtra = new int[] { 125, 1, 126, 1 };
    blackFrames = 0;
    redrawBackground = false;
    dirty = false;
    language = 0;
    lineMarks = new int[] { 0, 0, 0 };
    messagePage = 0;
    hasMorePages = false;
    upsellTextId = -1;
    resultReady = false;
    hudDirty = 15;
    resultScrolling = false;
    soundPack = null;
    useSystemFont = false;
    pageStringIds = new int[] { 72, 73, 74, 75, 76, 77, 78 };
    extraStringIds = new int[] { 79, 80, 81, 82, 83, 84, 85, 86, 87, 88 };
    key = -1;
    lineBreaks = new short[250];
    lineWidths = new short[250];
    paragraphBreaks = new int[150];
    wordBreaks = new int[150];
    typewriterLength = -1;
    effectTimers = new int[8];
    effectFrames = new int[8];
    hudColor = 0;
    digits = new int[16];
    spriteMask = 1L;
  }

  /**
   * Starts a track with one loop, volume 100 and priority 0. On channel 0 the same track is not
   * restarted while it is still playing.
   */
  public static void playMusic(int channel, int track) {
    playSound(channel, track, 1, 100, 0);
  }

  /**
   * Only channel 0 is tracked as music. A different track stops all sound first. The same track
   * returns early while it is still playing; if the playing check throws, all sound stops and the
   * track starts again. Nothing plays while sound is off.
   */
  private static void playSound(int channel, int track, int loops, int volume, int priority) {
    if (channel == 0 && soundEnabled) {
      if (currentTrack == track) {
        try {
          if (Media.isPlaying(0)) {
            return;
          }
        } catch (Exception e) {
          stopAllSound();
        }
      } else {
        stopAllSound();
      }
    }
    if (soundEnabled) {
      Media.play(channel, track, loops, volume, priority);
      if (channel == 0) {
        currentTrack = track;
      }
    }
  }

  /**
   * Ignored while the MoreGames screen is still active. Otherwise it pauses the engine and marks
   * the screen for a full repaint.
   */
  protected final void onPause() {
    if (!MoreGames.isDone()) {
      return;
    }
    Engine.paused = true;
    dirty = true;
  }

  private static void stopMusic() {
    stopAllSound();
  }

  private static void stopAllSound() {
    Media.stopAll();
    currentTrack = -1;
  }

  /**
   * Draws the left label at the bottom-left corner and the right label at the bottom-right. The
   * anchors combine the Graphics bits 32 (bottom) with 4 (left) or 8 (right).
   */
  private void drawSoftKeys() throws Exception {
    if (leftSoftKey > -1) {
      drawText(0, Engine.getString(leftSoftKey), 0, Screen.height, 36);
    }
    if (rightSoftKey > -1) {
      drawText(0, Engine.getString(rightSoftKey), Screen.width, Screen.height, 40);
    }
    if (leftSoftKey == -2) {
      Engine.setColor(0xffffff);
    }
    if (rightSoftKey == -2) {
      Engine.setColor(0xffffff);
    }
  }

  private void setSoftKeys(int left, int right) {
    this.leftSoftKey = left;
    this.rightSoftKey = right;
  }

  /**
   * Loads the HUD sheet once from entry 3 of pack /16, shares it as sprites[3] when that array
   * exists, and keeps only its palette-0 cache. Load step -5 leaves slot 3 alone, so this sheet
   * survives level teardown.
   */
  static void loadHudSprite() {
    if (hudSprite == null) {
      Engine.openPack("/16");
      hudSprite = new SpriteSheet();
      hudSprite.load(Engine.readPackEntry(3), 0);
      if (sprites != null) {
        sprites[3] = hudSprite;
      }
      Engine.closePack();
      hudSprite.cachePalette(0, 0, -1, -1);
      hudSprite.freeRawData();
    }
  }

  /**
   * Prepares the menus. It clears the buffer, re-caches font palettes, starts a fresh stack at row
   * 0, loads the background from entry 2 of pack /15 if it is missing, and makes sure the HUD
   * sheet and default level stats exist.
   */
  private static void initMenu() {
    initMenuBuffer(false);
    cacheFonts();
    menuSelection = new int[10];
    menuStack = new int[10];
    menuDepth = 0;
    if (menuBackground == null) {
      Engine.openPack("/15");
      byte[] data = Engine.readPackEntry(2);
      menuBackground = Image.createImage(data, 0, data.length);
      Engine.closePack();
    }
    loadHudSprite();
    if (levelStats == null) {
      levelStats = new short[levelCount * statStride];
      // Each pass fills one seven-short record. The six increments in the body plus the loop's own
      // increment reach the next record, so tries left becomes maxTries and the six slot values
      // become 0.
      for (int i = 0; i < levelCount * statStride; i++) {
        levelStats[i++] = maxTries;
        levelStats[i++] = 0;
        levelStats[i++] = 0;
        levelStats[i++] = 0;
        levelStats[i++] = 0;
        levelStats[i++] = 0;
        levelStats[i] = 0;
      }
    }
    dirty = true;
  }

  /**
   * With fromLayer the buffer is Media's layer-0 image; otherwise a screen-sized image is created
   * once and reused. Either way the buffer is cleared to black and blackFrames is reset.
   */
  static void initMenuBuffer(boolean fromLayer) {
    blackFrames = 0;
    if (fromLayer) {
      menuBuffer = Media.getBuffer(0);
    } else if (menuBuffer == null) {
      menuBuffer = Image.createImage(Screen.width, Screen.height);
    }
    menuGraphics = menuBuffer.getGraphics();
    menuGraphics.setColor(0);
    menuGraphics.setClip(0, 0, menuBuffer.getWidth(), menuBuffer.getHeight());
    menuGraphics.fillRect(0, 0, Screen.width, Screen.height);
  }

  /**
   * Clears the screen to black, then copies the menu buffer on top unless a black frame is
   * pending.
   */
  private static void drawMenuBuffer() {
    Engine.graphics.setColor(0);
    Engine.graphics.fillRect(0, 0, Screen.width, Screen.height);
    if (blackFrames == 0) {
      Engine.graphics.drawImage(menuBuffer, 0, 0, 20);
    }
  }

  /**
   * Runs one frame of the table-driven menu. It skips hidden entries, redraws into menuGraphics
   * when needed, draws soft keys and the cursor, then handles one key press. It returns
   * Engine.state so callers can react to the state of the row just entered.
   */
  private int updateMenu() throws Exception {
    // Moves the highlight forward past hidden entries: state 2 rows always, state 9 while newGame
    // is set, state 20 without the extra menu, and state 19 without the upsell. For example, in
    // the main menu with newGame set and no upsell, position 1 (row 35) moves past rows 6 and 3 to
    // row 2.
    while (menus[menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + menuSelection[menuDepth]]][0] == 2
        || menus[menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + menuSelection[menuDepth]]][0] == 9 && newGame
        || !extraMenuEnabled && menus[menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + menuSelection[menuDepth]]][0] == 20
        || !upsellEnabled && menus[menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + menuSelection[menuDepth]]][0] == 19) {
      menuSelection[menuDepth]++;
      if (menuSelection[menuDepth] > menus[menuStack[menuDepth]].length - 5 - 1) {
        menuSelection[menuDepth] = 0;
      }
      dirty = true;
    }
    // Redraws when something changed or the engine asks for a full repaint. A full repaint also
    // moves the highlight back to the first item.
    if (dirty || Engine.fullRedraw) {
      if (Engine.fullRedraw) {
        menuSelection[menuDepth] = 0;
      }
      if (inGameMenu && (redrawBackground || Engine.fullRedraw)) {
        menuGraphics.setClip(0, 0, Screen.width, Screen.height);
        menuGraphics.setColor(0);
        menuGraphics.fillRect(0, 0, Screen.width, Screen.height);
      }
      Engine.setColor(0xdfc9a3);
      if (inGameMenu) {
        if (redrawBackground || Engine.fullRedraw) {
          hudSprite.drawFrame(menuGraphics, 31, Screen.centerX, Screen.centerY, 0);
        }
      } else {
        menuGraphics.drawImage(menuBackground, 0, 0, 20);
      }
      // The stack holds row 29 in the level selector, and world is added when rows are read, so
      // the title shown there is string 56 plus world.
      byte titleId = menus[menuStack[menuDepth]][2];
      int offsetY = 0;
      if (titleId > 0) {
        if (titleId != 60) {
          String title = Engine.getString(titleId + (Engine.state == 12 ? world : 0));
          String line = "";
          int lineY = (inGameMenu ? 55 : 70) + (Engine.state == 12 ? 20 : 14);
          for (int i = 0; i < title.length(); i++) {
            if (title.charAt(i) == '^') {
              drawTextOn(menuGraphics, 0, line, Screen.centerX, lineY, 17);
              lineY += 13;
              line = "";
            } else {
              line = new StringBuffer().append(line).append(title.charAt(i)).toString();
            }
          }
          drawTextBox(menuGraphics, currentFont, line, Screen.centerX, lineY, Screen.width - 20, 17);
        }
        // Items move up in the pause menu (40 px for title 60, 20 otherwise) and down elsewhere
        // (40 px for title 34, 20 otherwise).
        if (inGameMenu) {
          if (titleId == 60) {
            offsetY -= 40;
          } else {
            offsetY -= 20;
          }
        } else if (titleId == 34) {
          offsetY += 40;
        } else {
          offsetY += 20;
        }
      }
      int itemY = 0;
      int spacingAdjust = 0;
      // Counted from the stored row. In the main menu the three switchable entries are subtracted,
      // so the spacing spreads only the visible ones over 115 px.
      int itemCount = menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)].length - 5;
      if (Engine.state == 12) {
        menuLineSpacing = 14;
      } else if (Engine.state == 7) {
        if (!extraMenuEnabled) {
          itemCount--;
        }
        if (!upsellEnabled) {
          itemCount--;
        }
        if (newGame) {
          itemCount--;
        }
        // With the extra menu off, no upsell and newGame set, the 8 children become 5 and the
        // spacing is 115 / 5 = 23.
        menuLineSpacing = 115 / itemCount;
      } else {
        menuLineSpacing = 15;
      }
      if (Engine.state == 12) {
        // A negative unlock byte for the first level of the current world steps world back one
        // before drawing.
        if (levelUnlocked[world * 3] < 0) {
          world--;
        }
        // Measures the title so the world-change arrows can sit at its two edges.
        currentFont.measureText(Engine.getString(titleId + (Engine.state == 12 ? world : 0)), null);
        int textWidth = SpriteSheet.getMeasuredWidth();
        cursorLeftX = Screen.menuCenterX - textWidth / 2;
        cursorRightX = Screen.menuCenterX + textWidth / 2;
        offsetY += 13;
        hudSprite.drawAnimFrame(menuGraphics, 17 + world, 0, Screen.width >> 1, 88, 0);
        hudSprite.drawAnimFrame(menuGraphics, 27, 0, Screen.width >> 1, 108, 0);
        // The arrows appear once level 3, the first level of world 1, is unlocked, or while the
        // cheat is on.
        if (cheatEnabled || levelUnlocked[3] != 0) {
          hudSprite.drawAnimFrame(menuGraphics, 21, 0, cursorLeftX, 104, 17);
          hudSprite.drawAnimFrame(menuGraphics, 20, 0, cursorRightX, 104, 17);
        }
        spacingAdjust = -2;
        if (cheatEnabled || levelUnlocked[world * 4 + 1] != 0) {
          hudSprite.drawAnimFrame(menuGraphics, 22, 0, Screen.width >> 1, 86 + offsetY - 2, 17);
          hudSprite.drawAnimFrame(menuGraphics, 23, 0, Screen.width >> 1,
              86 + (menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)].length - 5) * (menuLineSpacing + 2) + offsetY - 2, 0);
        }
        // Highlighted level; its best score and tries are drawn below the list.
        level = world * 3 + menuSelection[menuDepth];
        if (level != 9) {
          drawTextOn(menuGraphics, 3, String.valueOf(highScores[level]), 100,
              86 + (menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)].length - 5) * (menuLineSpacing + 5) + offsetY + 2, 17);
          // Draws three try icons 26 px apart around the centre: frame 25 for tries used and frame
          // 26 for the rest. With one try left, maxTries - 1 = 2, so icons 0 and 1 use frame 25.
          for (int i = 0; i < 3; i++) {
            if (i < maxTries - levelStats[level * statStride]) {
              hudSprite.drawAnimFrame(menuGraphics, 25, 0, (Screen.width >> 1) + (i - 1) * 26, 86 + 7 * (menuLineSpacing + 2) - 7, 0);
            } else {
              hudSprite.drawAnimFrame(menuGraphics, 26, 0, (Screen.width >> 1) + (i - 1) * 26, 86 + 7 * (menuLineSpacing + 2) - 7, 0);
            }
          }
        } else {
          // Level 9 shows frame 32, or frame 33 once the game is completed, in place of the score
          // and tries.
          hudSprite.drawFrame(menuGraphics, 32 + (gameCompleted ? 1 : 0), 100,
              86 + (menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)].length - 5) * (menuLineSpacing + 5) + offsetY + 2, 17);
        }
      }
      // Two-item rows are the prompts. They sit 20 px lower, or 40 px lower in the pause menu.
      if (menus[menuStack[menuDepth]].length - 5 == 2) {
        offsetY += 20;
        if (inGameMenu) {
          offsetY += 20;
        }
      }
      // Uses the same visibility rule as the skip loop. Hidden entries take no vertical space,
      // because itemY only advances for drawn entries.
      for (int i = 0; i < menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)].length - 5; i++) {
        byte[] entry = menus[menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + i]];
        if (entry[0] != 2 && (entry[0] != 9 || !newGame)
            && (extraMenuEnabled || entry[0] != 20) && (upsellEnabled || entry[0] != 19)) {
          int itemTop = 86 + offsetY + itemY;
          // Palette 3 marks the highlight and palette 1 the other items. The upsell entry uses
          // palette 0 when not highlighted, and a locked level uses palette 4 unless the cheat is
          // on.
          int palette = menuSelection[menuDepth] == i ? 3 : 1;
          if (upsellEnabled && entry[0] == 19) {
            upsellItemY = itemTop;
            palette = menuSelection[menuDepth] == i ? 3 : 0;
          }
          if (!cheatEnabled && Engine.state == 12 && levelUnlocked[world * 3 + i] == 0) {
            palette = 4;
          }
          int textId = entry[1];
          // In the level selector, names come from string 45 + world * 3 + position; world 2,
          // second entry gives string 52.
          if (Engine.state == 12) {
            textId = 45 + world * 3 + i;
          }
          if (upsellEnabled && entry[0] == 19) {
            textId = upsellTextId;
          }
          String suffix = "";
          // The sound entry (text 13) gets a colon and string 18 or 19, depending on whether sound
          // is on.
          if (textId == 13) {
            suffix = new StringBuffer().append(":").append(Engine.getString(soundEnabled ? 18 : 19)).toString();
          }
          drawTextOn(menuGraphics, palette, new StringBuffer().append(Engine.getString(textId)).append(suffix).toString(), Screen.centerX, itemTop, 17);
          // The cursor points sit 10 px beyond the text in the pause menu and 15 px beyond it
          // elsewhere. Outside the game the measured width includes the sound suffix.
          if (menuSelection[menuDepth] == i) {
            cursorY = itemTop + 4;
            if (inGameMenu) {
              currentFont.measureText(Engine.getString(textId), null);
              int textWidth = SpriteSheet.getMeasuredWidth();
              cursorLeftX = Screen.menuCenterX - textWidth / 2 - 10;
              cursorRightX = Screen.menuCenterX + textWidth / 2 + 10;
            } else {
              currentFont.measureText(new StringBuffer().append(Engine.getString(textId)).append(suffix).toString(), null);
              int textWidth = SpriteSheet.getMeasuredWidth();
              cursorLeftX = Screen.menuCenterX - textWidth / 2 - 15;
              cursorRightX = Screen.menuCenterX + textWidth / 2 + 15;
            }
          }
          itemY += menuLineSpacing - spacingAdjust;
        }
      }
      dirty = false;
      redrawBackground = true;
    }
    // Outside the game the buffer is copied to the screen every frame. In the pause menu,
    // menuGraphics already is the screen.
    if (!inGameMenu) {
      drawMenuBuffer();
    }
    // Draws the MoreGames icon at x 280 beside the upsell item of the main menu. Exceptions from
    // that call are ignored.
    if (!inGameMenu && menuStack[menuDepth] == 0 && upsellEnabled) {
      try {
        MoreGames.drawIcon(Engine.graphics, 280, upsellItemY + 3, 24);
      } catch (Exception e) {}
    }
    // Soft keys come from columns 3 and 4 of the current row. The right column also decides
    // whether back is allowed.
    setSoftKeys(menus[menuStack[menuDepth]][3], menus[menuStack[menuDepth]][4]);
    drawSoftKeys();
    if (!inGameMenu && Engine.state != 12) {
      hudSprite.drawAnimFrame(Engine.graphics, 15, Engine.frame % hudSprite.getFrameCount(15), cursorLeftX, cursorY, 0);
    }
    key = Engine.getKeyPressed();
    if (key >= 0) {
      // A key equal to the next code entry advances the sequence, and any other key restarts it.
      // Completing all four entries toggles the cheat.
      if (key == cheatCode[cheatProgress]) {
        cheatProgress++;
        if (cheatProgress == cheatCode.length) {
          cheatEnabled = !cheatEnabled;
          cheatProgress = 0;
        }
      } else {
        cheatProgress = 0;
      }
      // Keys 18 and 5 select, so this branch handles every other key, and also a select while the
      // stack is at depth 10.
      if (key != 18 && key != 5 || menuDepth >= 10) {
        if (key == 19) {
          // Back pops one level and restores that row's state. Leaving the level selector for the
          // main menu restarts menu track 4. At the root of the pause menu, back resumes play
          // instead.
          if (menuDepth > 0 && menus[menuStack[menuDepth]][4] != -1) {
            menuDepth--;
            int previousState = Engine.state;
            Engine.state = menus[menuStack[menuDepth]][0];
            redrawBackground = true;
            if (previousState == 12 && Engine.state == 7) {
              playMusic(0, 4);
            }
          } else if (inGameMenu && Engine.state == 30) {
            Engine.state = 14;
            hudDirty = 15;
            inGameMenu = false;
            menuBuffer = null;
            Media.resumeLayer(0);
          }
        }
      } else {
        // Select pushes the highlighted child row and enters its state. Callers switch on that
        // state, for example 28 and 29 for the two prompt answers. Entering state 9 resets world
        // for the level selector.
        byte target = menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + menuSelection[menuDepth]];
        Engine.state = menus[menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + menuSelection[menuDepth]]][0];
        menuDepth++;
        menuStack[menuDepth] = target;
        menuSelection[menuDepth] = 0;
        if (Engine.state == 9) {
          world = 0;
        }
        redrawBackground = true;
      }
      // Up moves back with wrap-around. It keeps stepping past hidden entries and, without the
      // cheat, past locked levels.
      if (key == 1) {
        menuSelection[menuDepth]--;
        if (menuSelection[menuDepth] < 0) {
          menuSelection[menuDepth] = menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)].length - 5 - 1;
        }
        while (menus[menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + menuSelection[menuDepth]]][0] == 2
            || menus[menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + menuSelection[menuDepth]]][0] == 9 && newGame
            || !extraMenuEnabled && menus[menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + menuSelection[menuDepth]]][0] == 20
            || !upsellEnabled && menus[menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)][5 + menuSelection[menuDepth]]][0] == 19
            || !cheatEnabled && Engine.state == 12 && levelUnlocked[world * 3 + menuSelection[menuDepth]] == 0) {
          menuSelection[menuDepth]--;
          if (menuSelection[menuDepth] < 0) {
            menuSelection[menuDepth] = menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)].length - 5 - 1;
          }
        }
      } else if (key == 2) {
        // Down moves forward with wrap-around. In the level selector, landing on a locked level
        // sends the highlight back to the first entry instead of skipping it.
        menuSelection[menuDepth]++;
        if (menuSelection[menuDepth] > menus[menuStack[menuDepth] + (Engine.state == 12 ? world : 0)].length - 5 - 1) {
          menuSelection[menuDepth] = 0;
        }
        if (!cheatEnabled && Engine.state == 12 && levelUnlocked[world * 3 + menuSelection[menuDepth]] == 0) {
          menuSelection[menuDepth] = 0;
        }
      }
      // Keys 3 and 4 change world in the level selector, wrapping between 0 and 2 and resetting to
      // the world's first level. Left steps back past locked worlds; right falls back to world 0
      // when it lands on a locked one.
      if (Engine.state == 12) {
        if (key == 3) {
          world--;
          if (world < 0) {
            world = 2;
          }
          while (!cheatEnabled && Engine.state == 12 && levelUnlocked[world * 3] == 0) {
            world--;
          }
          level = world * 3;
          menuSelection[menuDepth] = 0;
        } else if (key == 4) {
          world++;
          if (world > 2) {
            world = 0;
          }
          if (!cheatEnabled && Engine.state == 12 && levelUnlocked[world * 3] == 0) {
            world = 0;
          }
          level = world * 3;
          menuSelection[menuDepth] = 0;
        }
      }
      // Any key press forces a redraw and drops the other queued keys.
      dirty = true;
      Engine.clearKeys();
    }
    return Engine.state;
  }

  /**
   * Splits elapsed time into 83 ms steps with rounding: with frameDuration 83 and nothing carried,
   * (83 + 20) / 83 = 1 step and the carry returns to 0, so each tick counts as one step. It also
   * times continuous key holds.
   */
  private static void updateTiming() {
    frameAccumulator += frameDuration;
    frameSteps = (frameAccumulator + 20) / 83;
    frameAccumulator -= frameSteps * 83;
    // Per-tick time factor: the fixed-point form of 66, divided by 1000. updateTransition scales
    // the fade speed by it.
    frameTicks = Engine.toFixed(66) / 1000;
    if (lastKey == Engine.heldKey) {
      if (Engine.frameTime - lastKeyTime > 300L) {
        lastKeyTime = Engine.frameTime;
        return;
      }
    } else if (Engine.heldKey != -1) {
      lastKey = Engine.heldKey;
      lastKeyTime = Engine.frameTime;
    }
  }

  /**
   * Per-frame entry point. It sets the 83 ms frame interval, updates timing and runs the handler
   * for Engine.state. Then it paints any pending black frame, updates Media and runs garbage
   * collection every 50 frames. When a handler changes Engine.state, the new handler runs on the
   * next tick.
   */
  final void tick() throws Exception {
    try {
      Engine.frameInterval = 83;
      frameDuration = 83;
      updateTiming();
      switch (Engine.state) {
        // State -1, set by exitPrompt and loadLevel, shuts Media down.
        case -1:
          Media.shutdown();
          break;
        case 0:
          initialize();
          break;
        case 1:
          startMenu();
          break;
        case 3:
          drawSplash();
          break;
        case 5:
          soundPrompt();
          break;
        case 6:
          drawTitle();
          break;
        case 7:
          mainMenu();
          break;
        case 8:
          // New game from the main menu. With newGame set it goes straight to message 107 and the
          // first level's tutorial; otherwise it runs the overwrite prompt, row 32.
          if (newGame) {
            world = 0;
            level = 0;
            showTutorial = true;
            tutorialPages = tutorialWorld1;
            messageTextId = 107;
            Engine.state = 50;
          } else {
            switch (updateMenu()) {
              // Cancel pops both the answer and the prompt, returning to the menu that opened the
              // prompt.
              case 28:
                menuDepth -= 2;
                Engine.state = menus[menuStack[menuDepth]][0];
                break;
              // Confirm wipes the save and pushes row 29. If the row above then has state 7, state
              // 8 runs again on the next tick, and with newGame now set by resetSave it starts the
              // intro.
              case 29:
                Entity.levelFlag = false;
                Entity.secretsFound = 0;
                showTutorial = true;
                tutorialPages = tutorialWorld1;
                resetSave();
                world = 0;
                level = 0;
                menuStack[menuDepth] = 29;
                menuDepth++;
                Engine.state = menus[menuStack[menuDepth]][0];
                if (menus[menuStack[menuDepth]][0] == 7) {
                  Engine.state = 8;
                }
                break;
              default:
                break;
            }
          }
          hudColor = 0x6be3ff;
          break;
        case 9:
          // Enters the level selector. The current stack slot, row 35, is replaced by its first
          // child, row 29. The music stops until state 12 starts track 5.
          Engine.state = 12;
          menuStack[menuDepth] = menus[menuStack[menuDepth]][5];
          menuSelection[menuDepth] = 0;
          stopMusic();
          break;
        case 11:
          switch (updateMenu()) {
            case 12:
              world = menus[menuStack[menuDepth]][1] - 56;
              level = world * 4;
              break;
            default:
              break;
          }
          break;
        case 12: {
          // Runs on every frame of the level selector; playSound returns early while track 5 is
          // still playing.
          playMusic(0, 5);
          switch (updateMenu()) {
            // A level entry (state 13) clears the per-level entity flags, picks the tutorial for
            // levels 0, 3, 6 and 9, and drops the menu background. The next tick starts loadLevel.
            case 13:
              Entity.levelFlag = false;
              Entity.secretsFound = 0;
              if (level == 0) {
                showTutorial = true;
                tutorialPages = tutorialWorld1;
                tutorialIndex = 0;
              } else if (level == 3) {
                showTutorial = true;
                tutorialPages = tutorialWorld2;
                tutorialIndex = 0;
              } else if (level == 6) {
                showTutorial = true;
                tutorialPages = tutorialWorld3;
                tutorialIndex = 0;
              } else if (level == 9) {
                showTutorial = true;
                tutorialPages = tutorialWorld4;
                tutorialIndex = 0;
              }
              menuBackground = null;
              break;
            default:
              break;
          }
          break;
        }
        case 13:
          loadLevel();
          break;
        case 14:
          drawGame();
          break;
        case 15:
          gameOver();
          break;
        case 16:
          drawResults();
          break;
        case 17:
          // The sound entry (state 33) is handled here within the same tick. It toggles sound,
          // pops back to the options list and saves. State 48 toggles sound without saving.
          switch (updateMenu()) {
            case 33:
              soundEnabled = !soundEnabled;
              Engine.state = 17;
              menuDepth--;
              saveGame();
              if (!soundEnabled) {
                stopMusic();
                break;
              }
              playMusic(0, 4);
              break;
            case 48:
              soundEnabled = !soundEnabled;
              Engine.state = 17;
              if (!soundEnabled) {
                stopMusic();
              } else {
                playMusic(0, 4);
              }
              menuDepth--;
              break;
            default:
              break;
          }
          break;
        case 18:
          openUpsell();
          break;
        case 21:
          if (menuDepth > 0 && menus[menuStack[menuDepth]][4] != -1) {
            drawHelp();
          }
          break;
        case 22:
          if (menuDepth > 0 && menus[menuStack[menuDepth]][4] != -1) {
            drawAbout();
            break;
          }
          // When the stack check fails and level is 10, the stack is rebuilt with row 5 at depth
          // 1. The check then passes on the next tick and drawAbout runs.
          if (level == 10) {
            menuDepth = 1;
            menuStack = new int[10];
            menuStack[menuDepth] = 5;
          }
          break;
        case 23:
          exitPrompt();
          break;
        case 24:
          // Reset-save prompt. Confirm wipes progress, pops two levels and shows string 27 for one
          // second through state 49.
          switch (updateMenu()) {
            case 28:
              menuDepth -= 2;
              Engine.state = menus[menuStack[menuDepth]][0];
              break;
            case 29:
              resetSave();
              menuDepth -= 2;
              messageStartTime = Engine.now;
              Engine.state = 49;
              break;
            default:
              break;
          }
          break;
        case 25:
          // Resumes play: drops the menu buffer, requests a full HUD repaint and resumes Media
          // layer 0.
          Engine.state = 14;
          hudDirty = 15;
          inGameMenu = false;
          menuBuffer = null;
          Media.resumeLayer(0);
          break;
        case 26:
          // Restart-level prompt. Confirm clears the checkpoint and every level's tries, reloads
          // the level, and shows the tutorial when the level is 0, 3, 6 or 9.
          switch (updateMenu()) {
            case 28:
              menuDepth -= 2;
              Engine.state = menus[menuStack[menuDepth]][0];
              break;
            case 29:
              Entity.levelFlag = false;
              Entity.secretsFound = 0;
              checkpoint = null;
              levelStats = new short[levelCount * statStride];
              for (int i = 0; i < levelCount * statStride; i++) {
                levelStats[i++] = maxTries;
                levelStats[i++] = 0;
                levelStats[i++] = 0;
                levelStats[i++] = 0;
                levelStats[i++] = 0;
                levelStats[i++] = 0;
                levelStats[i] = 0;
              }
              restartLevel();
              if (level == 0) {
                showTutorial = true;
                tutorialPages = tutorialWorld1;
                tutorialIndex = 0;
                break;
              }
              if (level == 3) {
                showTutorial = true;
                tutorialPages = tutorialWorld2;
                tutorialIndex = 0;
                break;
              }
              if (level == 6) {
                showTutorial = true;
                tutorialPages = tutorialWorld3;
                tutorialIndex = 0;
                break;
              }
              if (level == 9) {
                showTutorial = true;
                tutorialPages = tutorialWorld4;
                tutorialIndex = 0;
              }
              break;
            default:
              break;
          }
          break;
        case 27:
          enterMenu();
          break;
        case 30:
          // Pause menu. Resuming (state 14) resumes layer 0. The sound toggle works as in the
          // options menu, but restarts in-game track 0.
          switch (updateMenu()) {
            case 14:
              Media.resumeLayer(0);
              break;
            case 33:
              soundEnabled = !soundEnabled;
              Engine.state = 30;
              menuDepth--;
              saveGame();
              if (!soundEnabled) {
                stopMusic();
                break;
              }
              playMusic(0, 0);
              break;
            default:
              break;
          }
          break;
        case 31: {
          updateMenu();
          break;
        }
        case 32:
          restartPrompt();
          break;
        case 33:
          soundPromptInGame();
          break;
        case 38:
          waitForUpsell();
          break;
        case 43:
          drawUpsellPrompt();
          break;
        case 49:
          // Shows string 27 over the menu background until 1000 ms after messageStartTime, then
          // returns to the state of the current row.
          menuGraphics.drawImage(menuBackground, 0, 0, 20);
          drawTextOn(menuGraphics, 0, Engine.getString(27), Screen.centerX, Screen.centerY, 1);
          drawMenuBuffer();
          if (Engine.now - messageStartTime > 1000L) {
            Engine.state = menus[menuStack[menuDepth]][0];
          }
          break;
        case 50:
          drawMessage();
          break;
        default:
          break;
      }
      if (blackFrames > 0) {
        blackFrames++;
        Engine.graphics.setColor(0);
        Engine.graphics.fillRect(0, 0, Screen.width, Screen.height);
        if (blackFrames > 1) {
          blackFrames = 0;
          hudDirty = 15;
        }
      }
      Media.update();
      if (Engine.frame % 50 == 0) {
        System.gc();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws one help page over the menu background, or over the HUD panel frame in game. String 40 +
   * helpPage is split on '^' and wrapped with a width and top that depend on the page. Key 18
   * cycles through pages 0 to 2; back pops the menu and resets to page 0.
   */
  private void drawHelp() throws Exception {
    if (inGameMenu) {
      if (redrawBackground) {
        Engine.graphics.setClip(0, 0, Screen.width, Screen.height);
        Engine.graphics.setColor(0);
        Engine.graphics.fillRect(0, 0, Screen.width, Screen.height);
        hudSprite.drawFrame(Engine.graphics, 31, Screen.centerX, Screen.centerY, 0);
      }
    } else {
      Engine.graphics.drawImage(menuBackground, 0, 0, 0);
    }
    byte titleId = menus[menuStack[menuDepth]][2];
    setFont(smallFont);
    currentFont.setPalette(0);
    if (titleId > 0) {
      drawText(0, Engine.getString(titleId), Screen.centerX, (inGameMenu ? 30 : 70) + 4, 17);
    }
    setSoftKeys(menus[menuStack[menuDepth]][3], menus[menuStack[menuDepth]][4]);
    drawSoftKeys();
    int width = Screen.viewWidth - 130;
    int top = 100;
    String text = "";
    String source = Engine.getString(40 + helpPage);
    switch (helpPage) {
      case 0:
        width = Screen.viewWidth;
        if (inGameMenu) {
          top = 87;
          width -= 20;
          break;
        }
        top = 92;
        break;
      case 1:
        width = Screen.viewWidth - 40;
        if (inGameMenu) {
          top = 97;
          break;
        }
        top = 93;
        break;
      case 2:
        width = Screen.viewWidth - 50;
        top = 110;
        break;
      default:
        break;
    }
    // Pages in the pause menu sit 38 px higher.
    if (inGameMenu) {
      top -= 38;
    }
    for (int i = 0; i < source.length(); i++) {
      if (source.charAt(i) == '^') {
        text = new StringBuffer().append(text).append("\n").toString();
      } else {
        text = new StringBuffer().append(text).append(source.charAt(i)).toString();
      }
    }
    setFont(textFont);
    drawWrappedText(text, Screen.centerX, top, 1, 2, width, 0, 20);
    // Page counter, for example 2/3.
    drawText(2, new StringBuffer().append(helpPage + 1).append("/3").toString(), inGameMenu ? Layout.pageCounterX : Screen.centerX, inGameMenu ? 160 : Layout.pageCounterY, 17);
    int pressed = Engine.getKeyPressed();
    if (pressed >= 0) {
      switch (pressed) {
        case 18:
          helpPage = (helpPage + 1) % 3;
          break;
        case 19:
          if (menuDepth > 0 && menus[menuStack[menuDepth]][4] != -1) {
            menuDepth--;
            Engine.state = menus[menuStack[menuDepth]][0];
            setFont(smallFont);
            helpPage = 0;
            return;
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Scrolling about text, also used for the ending credits.
   */
  private void drawAbout() throws Exception {
    Engine.graphics.drawImage(menuBackground, 0, 0, 0);
    byte titleId = menus[menuStack[menuDepth]][2];
    if (titleId > 0) {
      setFont(smallFont);
      currentFont.setPalette(0);
      drawText(0, Engine.getString(titleId), Screen.centerX, (inGameMenu ? 40 : 70) + 12, 17);
    }
    if (endingCredits && upsellEnabled) {
      setSoftKeys(-1, 4);
    } else {
      setSoftKeys(menus[menuStack[menuDepth]][3], menus[menuStack[menuDepth]][4]);
    }
    drawSoftKeys();
    int width = Screen.viewWidth;
    aboutSource = Engine.getString(43);
    Engine.graphics.setClip(0, 95, Screen.viewWidth, Screen.viewHeight - 70 - 20);
    // Built once per visit. Each '^' becomes a newline and is counted, and that count sets the
    // wrap-around point of the scroll.
    if (aboutText == null) {
      aboutText = "";
      aboutLineCount = 0;
      for (int i = 0; i < aboutSource.length(); i++) {
        if (aboutSource.charAt(i) == '^') {
          aboutText = new StringBuffer().append(aboutText).append("\n").toString();
          aboutLineCount++;
        } else {
          aboutText = new StringBuffer().append(aboutText).append(aboutSource.charAt(i)).toString();
        }
      }
      // The version placeholder is replaced with the MIDlet's version.
      int versionAt = aboutText.indexOf("X.X.X");
      if (versionAt >= 0) {
        try {
          aboutText = new StringBuffer().append(aboutText.substring(0, versionAt))
              .append(GloftCAOF.midlet.getAppProperty("MIDlet-Version"))
              .append(aboutText.substring(versionAt + 5)).toString();
        } catch (Exception e) {
          // If reading the property throws, a fixed 1.0.0 is inserted instead.
          aboutText = new StringBuffer().append(aboutText.substring(0, versionAt)).append("1.0.0")
              .append(aboutText.substring(versionAt + 5)).toString();
        }
      }
    }
    Engine.graphics.setClip(0, 95, Screen.viewWidth, Screen.viewHeight - 70 - 20);
    setFont(textFont);
    int lineHeight = currentFont.lineHeight + currentFont.lineSpacing;
    int visibleLines = (Screen.viewHeight - 70 - 25) / lineHeight + 2;
    // After scrolling past all lines, the visible area and two more lines, the text starts over.
    if (scrollOffset > (aboutLineCount + visibleLines + 2) * lineHeight) {
      scrollOffset = 0;
    }
    drawFormattedText(aboutText, Screen.centerX, Screen.height - (scrollOffset > lineHeight * visibleLines ? lineHeight * visibleLines + scrollOffset % lineHeight : scrollOffset) - 20, 1, 2, width, Math.max(0, (scrollOffset - lineHeight * visibleLines) / lineHeight), visibleLines, 0);
    // Holding key 2 scrolls 4 px a frame and holding key 1 stops the scroll; otherwise it scrolls
    // 2 px. Held action 5 adds 2 px more.
    if (Engine.isKeyDown(2)) {
      scrollOffset += 4;
    } else if (!Engine.isKeyDown(1)) {
      scrollOffset += 2;
    }
    int pressed = Engine.getKeyPressed();
    if (pressed >= 0) {
      switch (pressed) {
        case 19:
          // During ending credits with the upsell available, back leads to the upsell prompt.
          // Otherwise back pops the menu, and after the credits it restarts menu music. Either way
          // the cached text is dropped.
          if (endingCredits && upsellEnabled) {
            showUpsellEnd();
          } else {
            if (menuDepth > 0 && menus[menuStack[menuDepth]][4] != -1) {
              menuDepth--;
              Engine.state = menus[menuStack[menuDepth]][0];
              setFont(smallFont);
              scrollOffset = 0;
            }
            if (endingCredits) {
              playMusic(0, 4);
            }
          }
          aboutText = null;
          aboutSource = null;
          endingCredits = false;
          dirty = true;
          break;
        default:
          break;
      }
    }
    if (Engine.getHeldAction() == 5) {
      scrollOffset += 2;
    }
    Engine.graphics.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
  }

  /**
   * Breaks the trimmed, upper-cased text into lines greedily. Paragraphs split at '\n' and words
   * at ' ', and a line closes after a word when the next word plus its space would exceed
   * maxWidth. An empty paragraph records a -2 pair. The last word's end is advanced by one, and
   * drawFormattedText takes one off the last line's end when clamping.
   */
  private static void wrapText(String text, int maxWidth, SpriteSheet font) {
    if (wrappedText != null && wrappedText.equals(text) || text == null) {
      return;
    }
    wrappedText = text;
    String upper = text.trim().toUpperCase();
    int paragraphs = SpriteSheet.split(upper, 0, upper.length(), '\n', paragraphBreaks);
    int count = 0;
    for (int i = 0; i < paragraphs; i++) {
      // Adjacent separators mean an empty paragraph, which becomes a blank line.
      if (paragraphBreaks[i + 1] - paragraphBreaks[i] == 0) {
        lineBreaks[count] = -2;
        lineBreaks[count + 1] = -2;
        count += 2;
      } else {
        int start = paragraphBreaks[i] + 1;
        int words = SpriteSheet.split(upper, paragraphBreaks[i] + 1, paragraphBreaks[i + 1], ' ', wordBreaks);
        int lineWidth = 0;
        int lineStart = start;
        for (int j = 0; j < words; j++) {
          int wordEnd = wordBreaks[j + 1];
          // Words are measured with measureText, which uses currentFont, while the space width
          // comes from the font argument.
          lineWidth += font.getCharWidth(' ') + measureText(upper, wordBreaks[j] + 1, wordBreaks[j + 1]);
          if (j < words - 1) {
            // Looks ahead at the next word. With maxWidth 100 and a line at 90, a 5 px space plus
            // a 4 px word gives 99, so the line stays open; a 6 px word gives 101, so the line
            // closes after the current word.
            if (lineWidth + font.getCharWidth(' ') + measureText(upper, wordBreaks[j + 1] + 1, wordBreaks[j + 2]) > maxWidth) {
              lineWidth = 0;
              lineBreaks[count] = (short) lineStart;
              lineBreaks[count + 1] = (short) wordEnd;
              lineStart = wordEnd + 1;
              count += 2;
            }
          } else {
            wordEnd++;
            lineBreaks[count] = (short) lineStart;
            lineBreaks[count + 1] = (short) wordEnd;
            count += 2;
          }
        }
      }
    }
    lineBreakCount = count;
  }

  // Lines starting with '<' or '(' are drawn in palette 0 or 2 without their markers.
  private static boolean drawFormattedText(String text, int x, int y, int anchor, int palette, int width, int firstLine, int lines, int extraSpacing) {
    // Draws lines firstLine to firstLine + lines - 1, each one line height plus extraSpacing below
    // the previous. It returns true when that range reaches the last line, so callers know no page
    // follows. Null text or an empty wrap counts as finished.
    if (text == null) {
      return true;
    }
    int defaultPalette = palette;
    wrapText(text, width, currentFont);
    if (lineBreakCount <= 0) {
      return true;
    }
    int lineHeight = currentFont.lineHeight + currentFont.lineSpacing;
    // Anchor bit 2 centres the block vertically and bit 0x20 aligns its bottom. With 6 lines (12
    // shorts) of height 12, y moves up 36 or 72.
    if ((anchor & 2) != 0) {
      y -= lineHeight * lineBreakCount / 2 / 2;
    } else if ((anchor & 0x20) != 0) {
      y -= lineHeight * lineBreakCount / 2;
    }
    short firstChar = lineBreaks[firstLine << 1];
    // Index of the last line's start, limited to the final line.
    int last = Math.min(firstLine + lines - 1 << 1, lineBreakCount - 2);
    int truncated = 0;
    int markCount = 0;
    for (int i = firstLine << 1; i <= last; i += 2) {
      int end = lineBreaks[i + 1];
      // The last line ends one character before its stored end.
      if (end >= lineBreaks[lineBreakCount - 1]) {
        end = lineBreaks[lineBreakCount - 1] - 1;
      }
      // Typewriter: only typewriterLength characters, counted from the first shown line, are
      // drawn. Reaching the limit stops the loop, and outside the pause menu the next frame
      // reveals one more character. A frame that draws everything switches the effect off.
      if (typewriterLength >= 0 && end - firstChar > typewriterLength) {
        end = firstChar + typewriterLength;
        truncated = 1;
      }
      int start = lineBreaks[i];
      char first = text.charAt(start);
      int linePalette;
      if (first == '<') {
        linePalette = 0;
        start++;
        // The marker and the last two characters of the line are not drawn.
        end -= 2;
        lineMarks[markCount++ % 3] = y;
      } else if (first == '(') {
        linePalette = 2;
        start++;
        end -= 2;
        lineMarks[markCount++ % 3] = y;
      } else {
        linePalette = defaultPalette;
      }
      drawTextRange(linePalette, text, x, y, anchor, start, end);
      if (truncated != 0) {
        break;
      }
      y += lineHeight + extraSpacing;
    }
    if (!inGameMenu && typewriterLength >= 0) {
      if (truncated != 0) {
        typewriterLength++;
      } else {
        typewriterLength = -1;
      }
    }
    // Resets the substring range so later draws use whole strings.
    SpriteSheet.setSubstring(-1, -1);
    return firstLine + lines >= lineBreakCount / 2;
  }

  /**
   * Paged full-screen text: ten wrapped lines per page, key 18 for the next page and key 19 to
   * skip. Finishing with text 107 enters the first level. Any other text frees sprite pool 1 and
   * starts the ending credits on the about screen.
   */
  private void drawMessage() {
    setFont(textFont);
    if (messageText == null) {
      String source = Engine.getString(messageTextId);
      messageText = "";
      for (int i = 0; i < source.length(); i++) {
        if (source.charAt(i) == '^') {
          messageText = new StringBuffer().append(messageText).append("\n").toString();
        } else {
          messageText = new StringBuffer().append(messageText).append(source.charAt(i)).toString();
        }
      }
      dirty = true;
    }
    if (dirty || Engine.fullRedraw) {
      Engine.graphics.setColor(0);
      Engine.graphics.fillRect(0, 0, Screen.width, Screen.height);
      Engine.graphics.setClip(0, 0, Screen.width, Screen.height - 12);
      drawWrappedText(messageText, Screen.centerX, 20, 1, 1, Screen.width - 10, messagePage * 10, 10);
      dirty = false;
    }
    setFont(smallFont);
    int pressed = Engine.getKeyPressed();
    int nextLine = (messagePage + 1) * 10;
    hasMorePages = nextLine < lineBreakCount / 2;
    // While more pages follow, only key 19 finishes; on the last page any key does.
    if (pressed == 19 && hasMorePages || !hasMorePages && pressed != -1) {
      messagePage = 0;
      // Row 29 goes onto the stack above the current depth, and the depth moves past it. newGame
      // is cleared and stored through saveFirstRun, with failures ignored, and then loading starts
      // in state 13.
      if (messageTextId == 107) {
        menuDepth++;
        menuStack[menuDepth] = 29;
        menuDepth++;
        newGame = false;
        try {
          saveFirstRun();
        } catch (Exception e) {}
        Engine.state = 13;
      } else {
        SpriteSheet.resetPool(1);
        Entity.player = null;
        endingCredits = true;
        initMenu();
        // initMenu left the depth at 0; this clears the root selection and moves to depth 1.
        menuSelection[menuDepth++] = 0;
        Engine.state = 22;
      }
      messageText = null;
    } else if (pressed == 18 && hasMorePages && nextLine < lineBreakCount / 2) {
      messagePage++;
      dirty = true;
    }
    try {
      // Bottom 30 px strip: soft keys while more pages follow, otherwise prompt string 21, shown
      // in 4 of every 10 frames.
      Engine.graphics.setClip(0, Screen.height - 30, Screen.width, 30);
      Engine.graphics.fillRect(0, Screen.height - 30, Screen.width, 30);
      if (hasMorePages) {
        setSoftKeys(4, 5);
        drawSoftKeys();
      } else if (Engine.frame % 10 > 5) {
        drawFormattedText(Engine.getString(21), Screen.centerX, Screen.height + 10, 33, 0, Screen.width - 20, 0, 5, 0);
      }
    } catch (Exception e) {}
  }

  /**
   * First state. It opens the packs and strings, sets the text encoding, and loads the string
   * tables, sprite pools (10 and 40 entries), fonts and save, then moves to the splash. It also
   * decides whether the MoreGames entry appears, and labels it with string 30, 32 or 33 depending
   * on the variant.
   */
  private void initialize() throws Exception {
    Engine.initPacks("/0");
    Engine.loadStrings("/1", 0, 1);
    Engine.setEncoding("ISO-8859-1");
    loadTextData();
    languages = new byte[1];
    languages[0] = 0;
    if (sprites == null) {
      sprites = new SpriteSheet[20];
    }
    SpriteSheet.initPools(2);
    SpriteSheet.setPoolSize(0, 10);
    SpriteSheet.setPoolSize(1, 40);
    loadFonts();
    loadGame();
    Engine.state = 3;
    if (!askSound) {
      askSound = soundEnabled;
      soundEnabled = false;
    }
    upsellEnabled = MoreGames.isAvailable(GloftCAOF.midlet);
    extraMenuEnabled = false;
    if (upsellEnabled) {
      switch (MoreGames.getVariant()) {
        case 0:
          upsellTextId = 30;
          break;
        case 1:
          upsellTextId = 32;
          break;
        case 2:
          upsellTextId = 33;
          break;
        default:
          break;
      }
    }
  }

  private static void loadTextData() {
    Engine.openPack("/1");
    stringData = Engine.readPackEntry(2);
    stringOffsets = Engine.readPackEntry(3);
    Engine.closePack();
  }

  /**
   * The first call loads the splash from entry 0 of pack /15 and sets a 4000 ms deadline; later
   * calls paint it centred. When the deadline passes, the image is dropped, state 1 follows and
   * load step 11 loads the sounds.
   */
  private void drawSplash() throws Exception {
    if (splashImage == null) {
      Engine.openPack("/15");
      byte[] data = Engine.readPackEntry(0);
      splashImage = Image.createImage(data, 0, data.length);
      Engine.closePack();
      dirty = true;
      splashEndTime = Engine.getTime() + 4000L;
    } else if (dirty || Engine.fullRedraw) {
      Engine.setColor(-1);
      Engine.fillRect(0, 0, Screen.width, Screen.height);
      Engine.graphics.drawImage(splashImage, Screen.centerX, Screen.centerY, 3);
      dirty = false;
    }
    // Keeps the deadline no more than 4000 ms ahead, so setting the clock back cannot hold the
    // splash longer.
    splashEndTime = Math.min(splashEndTime, Engine.getTime() + 4000L);
    if (Engine.getTime() > splashEndTime) {
      splashImage = null;
      Engine.state = 1;
      dirty = true;
      runLoadStep(11);
    }
  }

  /**
   * Title screen from entry 1 of pack /15, redrawn every frame so prompt string 21 blinks. A key
   * code above 0 drops the image and goes to state 27.
   */
  private static void drawTitle() throws Exception {
    if (titleImage == null) {
      Engine.openPack("/15");
      byte[] data = Engine.readPackEntry(1);
      titleImage = Image.createImage(data, 0, data.length);
      Engine.closePack();
    }
    if (dirty || Engine.fullRedraw) {
      Engine.setColor(0);
      Engine.fillRect(0, 0, Screen.width, Screen.height);
      Engine.drawImage(titleImage, 0, 0, 20);
      if (Engine.frame % 10 > 5) {
        drawFormattedText(Engine.getString(21), Screen.centerX, Layout.pressKeyY, 33, 0, Screen.width - 20, 0, 5, 0);
      }
      dirty = false;
    }
    dirty = true;
    if (Engine.getKeyPressed() > 0) {
      Engine.state = 27;
      titleImage = null;
    }
  }

  /**
   * Runs once after the splash. With askSound, the menu starts at row 8 in state 5, the sound
   * prompt; otherwise it goes to the title. The language branch picks the languages entry that
   * matches the system language, defaulting to 0. The /17 sound bank loads in every case.
   */
  private void startMenu() throws Exception {
    loadingStep = 0;
    soundPack = "/17";
    if (chooseLanguage) {
      language = 0;
      int systemLanguage = Engine.getSystemLanguage();
      for (int i = 0; i < 1; i++) {
        if (systemLanguage == languages[i]) {
          language = i;
          break;
        }
      }
      Engine.state = 2;
    } else if (askSound) {
      initMenu();
      menuStack[menuDepth] = 8;
      Engine.state = 5;
    } else {
      Engine.state = 6;
    }
    Engine.loadSoundBank(soundPack, 0);
    dirty = true;
  }

  /**
   * Runs one runLoadStep per frame and paints the loading screen. From 0 it counts up to 10, then
   * starts the level with the world's music. From -10 it runs the teardown steps and, on reaching
   * 0, enters pendingState.
   */
  private void loadLevel() throws Exception {
    loadingStep = runLoadStep(loadingStep);
    // A full-redraw request clears dirty, so the loading screen is not repainted in that frame.
    if (dirty && Engine.fullRedraw) {
      dirty = false;
    }
    if (dirty) {
      // On a repaint, the sprite slots are dropped and the layers freed (step -2) before the
      // background is drawn. The background image is released right after drawing.
      for (int i = 0; i < 7; i++) {
        sprites[50 + i] = null;
      }
      for (int i = 0; i < 20; i++) {
        sprites[i] = null;
      }
      runLoadStep(-2);
      if (menuBackground == null) {
        Engine.openPack("/15");
        byte[] data = Engine.readPackEntry(2);
        menuBackground = Image.createImage(data, 0, data.length);
        Engine.closePack();
      }
      Engine.graphics.drawImage(menuBackground, 0, 0, 20);
      menuBackground = null;
      // While loading, the world and level names and the lives count are shown. Teardown shows
      // only the loading text.
      if (loadingStep > 0) {
        drawTextBox(Engine.graphics, currentFont, Engine.getString(world + 56), Screen.centerX, 30, Screen.width - 20, 3);
        hudSprite.drawFrame(Engine.graphics, 30, Screen.centerX, 42, 3);
        drawTextBox(Engine.graphics, currentFont, Engine.getString(level + 45), Screen.centerX, 54, Screen.width - 20, 3);
        hudSprite.drawFrame(Engine.graphics, 16, 111, 100, 0);
        hudSprite.drawFrame(Engine.graphics, 17, Screen.centerX - hudSprite.getFrameWidth(17) / 2, 110, 0);
        drawNumber(playerStats[1] - 1, 177, 108, 2, 0);
      }
      drawText(0, Engine.getString(20), Screen.centerX, Layout.loadingTextY - 25, 3);
      dirty = false;
    }
    Engine.graphics.setColor(0xffffff);
    Engine.graphics.drawRect(80, 200, 160, 5);
    Engine.graphics.setColor(0xff00ff);
    // The bar fill follows the step: step 5 gives 316 * 5 / 2 / 10 = 79 px, and step 10 gives 158
    // px, the full inside of the 160 px frame. Teardown uses 10 plus the step, so step -5 also
    // shows 79 px.
    Engine.graphics.fillRect(81, 201, 316 * (loadingStep > 0 ? loadingStep : 10 + loadingStep) / 2 / 10, 3);
    // Level music is track 6 plus world, or track 9 for level 9.
    if (loadingStep == 10) {
      startLevel();
      dirty = true;
      int track = 6 + world;
      if (level == 9) {
        track = 9;
      }
      playMusic(0, track);
      return;
    }
    if (loadingStep == 0) {
      if (pendingState != -1) {
        // Before the results screen, the score icons (slot 10, entry 10 of /16) are loaded and the
        // menu buffer is rebuilt, because the tally draws into it.
        if (pendingState == 16) {
          Engine.openPack("/16");
          loadSprite(10, 10);
          Engine.closePack();
          cacheFonts();
          menuBuffer = null;
          initMenuBuffer(false);
          resultScrolling = true;
        }
        Engine.state = pendingState;
        pendingState = -1;
        if (Engine.state == 16) {
          playMusic(0, 3);
        }
      } else {
        Engine.state = -1;
      }
      Engine.resetFrameTimer();
    }
  }

  /**
   * With no lives left, shows string 24 until 1000 ms after gameOverTime. It then resets lives to
   * 3, saves them, reloads the save and returns to the menu. With lives left, the level restarts.
   */
  private void gameOver() throws Exception {
    if (playerStats[1] <= 0) {
      Engine.fillRect(0, 0, Screen.width, Screen.height);
      drawText(0, Engine.getString(24), Screen.centerX, Screen.centerY, 33);
      if (Engine.now - gameOverTime > 1000L) {
        playerStats[1] = 3;
        Entity.stats[1] = 3;
        saveLives();
        GloftCAOF.screen.loadGame();
        returnToMenu();
      }
      return;
    }
    restartLevel();
  }

  /**
   * Results sequence. Phase 0 paints the panel into menuBuffer, phase 1 copies it and tallies the
   * three rows into it, and phase 2 scrolls the total up until resultReady. Keys 18 or 5 then
   * continue to the next level and key 19 returns to the main menu; a key before phase 2 jumps
   * straight to phase 2.
   */
  private void drawResults() {
    int lineX = Layout.resultsLineX;
    int[] scores = new int[3];
    switch (resultPhase) {
      case 0:
        menuGraphics.fillRect(0, 0, Screen.width, Screen.height);
        hudSprite.drawFrame(menuGraphics, 31, Screen.centerX, Screen.centerY, 0);
        Engine.graphics.drawImage(menuBuffer, 0, 0, 0);
        currentFont.setPalette(1);
        tallyDone = true;
        // resultStarted is set just before the check, so phase 0 lasts one frame.
        resultStarted = true;
        drawTextOn(menuGraphics, 1, Engine.getString(127), Screen.centerX, 5, 1);
        if (resultStarted) {
          resultPhase++;
          tallyDone = false;
          scoreScroll = 0;
        }
        break;
      case 1: {
        Engine.graphics.drawImage(menuBuffer, 0, 0, 0);
        boolean finished = false;
        // The phase advances before the tally, so drawScoreTally sees phase 2 and draws into
        // menuBuffer.
        resultPhase++;
        try {
          finished = drawScoreTally(5, scores, 1);
        } catch (Exception e) {}
        if (finished) {
          scoreScroll = 0;
          tallyDone = false;
        }
        break;
      }
      case 2:
        Engine.graphics.drawImage(menuBuffer, 0, 0, 0);
        // Once the total has been drawn into the buffer, resultScrolling is off and the finished
        // picture is only copied.
        if (resultScrolling) {
          try {
            drawScoreTally(5, scores, 1);
            drawScoreTotal(lineX, 115, Screen.width, scores, 1);
          } catch (Exception e) {}
        }
        break;
      default:
        break;
    }
    if (resultReady) {
      setSoftKeys(4, 8);
      try {
        drawSoftKeys();
      } catch (Exception e) {}
      if ((key = Engine.getKeyPressed()) >= 0 && (key == 18 || key == 5 || key == 19)) {
        if (resultPhase != 2) {
          resultPhase = 2;
          scoreScroll = 0;
          tallyDone = false;
          return;
        }
        scoreScroll = 0;
        tallyDone = false;
        resultPhase = 0;
        resultReady = false;
        if (key != 18 && key != 5) {
          // Going back to the menu also unlocks the next level and saves.
          if (key == 19) {
            loadHudSprite();
            levelUnlocked[level + 1] = 1;
            Entity.secretsFound = 0;
            Entity.levelFlag = false;
            Entity.bonusCount = 0;
            saveGame();
            Engine.state = 7;
            initMenu();
            playMusic(0, 4);
            Engine.clearKeys();
          }
        } else {
          // Levels 2 and 5 end worlds 0 and 1, so the next level starts a new world.
          if (level == 2 || level == 5) {
            world++;
          }
          level++;
          levelUnlocked[level] = 1;
          Entity.secretsFound = 0;
          Entity.levelFlag = false;
          Entity.bonusCount = 0;
          saveGame();
          unloadLevel();
          // Moving on to level 11 in world 2 with the upsell available shows the upsell prompt
          // instead of loading the level.
          if (level == 11 && world == 2 && upsellEnabled) {
            showUpsellEnd();
            return;
          }
          // Otherwise the next level loads from step 0 without a checkpoint, with a tutorial for
          // levels 3, 6 and 9.
          loadingStep = 0;
          checkpoint = null;
          Engine.state = 13;
          if (level == 3) {
            showTutorial = true;
            tutorialPages = tutorialWorld2;
            tutorialIndex = 0;
          } else if (level == 6) {
            showTutorial = true;
            tutorialPages = tutorialWorld3;
            tutorialIndex = 0;
          } else if (level == 9) {
            showTutorial = true;
            tutorialPages = tutorialWorld4;
            tutorialIndex = 0;
          }
          Engine.clearKeys();
        }
      }
    }
    if (!tallyDone) {
      scoreScroll += 8;
    }
  }

  /**
   * Draws three rows 29 px apart below top + 13, each with an icon, count, X, points, = and score
   * at the Layout.scoreColumns positions. With top 5 the icons sit at 47, 76 and 105, and the text
   * 10 px higher. It draws to the screen in phase 1 and to menuBuffer otherwise, and returns
   * tallyDone, which only phase 1 sets.
   */
  private static boolean drawScoreTally(int top, int[] scores, int palette) throws Exception {
    int[] icons = { 0, 2, 3 };
    // Rows score 10 per item (stats[2] plus 50 per bonus), 100 per try used (maxTries minus tries
    // left) and 200 per secret. Twelve items with one bonus give 62 * 10 = 620.
    int[] counts = { Entity.stats[2] + Entity.bonusCount * 50, maxTries - levelStats[level * statStride], Entity.secretsFound };
    int[] points = { 10, 100, 200 };
    top += 13;
    int[] columnX = Layout.scoreColumns;
    for (int i = 0; i < 3; i++) {
      int rowY = top + 29 * (i + 1);
      if (resultPhase == 1 && i == 2) {
        tallyDone = true;
      }
      int iconX = columnX[0];
      sprites[10].drawAnimFrame(resultPhase == 1 ? Engine.graphics : menuGraphics, icons[i], 0, iconX, rowY, 0);
      int countX = columnX[1];
      rowY -= 10;
      drawTextOn(resultPhase == 1 ? Engine.graphics : menuGraphics, palette, String.valueOf(counts[i]), countX, rowY, 20);
      int timesX = columnX[2];
      drawTextOn(resultPhase == 1 ? Engine.graphics : menuGraphics, palette, "X", timesX, rowY, 20);
      int pointsX = columnX[3];
      drawTextOn(resultPhase == 1 ? Engine.graphics : menuGraphics, palette, String.valueOf(points[i]), pointsX, rowY, 20);
      int equalsX = columnX[4];
      drawTextOn(resultPhase == 1 ? Engine.graphics : menuGraphics, palette, "=", equalsX, rowY, 20);
      int scoreX = columnX[5];
      scores[i] = counts[i] * points[i];
      drawTextOn(resultPhase == 1 ? Engine.graphics : menuGraphics, palette, String.valueOf(scores[i]), scoreX, rowY, 24);
    }
    return tallyDone;
  }

  private static void drawScoreTotal(int left, int top, int right, int[] scores, int palette) throws Exception {
    // Slides a rule, a double rule, the label (string 129), '=' and the total up from below the
    // view. Each item sits at viewHeight, +30, +60 or +90 minus scoreScroll, clamped to its final
    // row. With viewHeight 200 and top 115, the total stops at 137 once scoreScroll reaches 153,
    // which takes 20 frames at 8 px and sets resultReady. Items go to the screen until ready, then
    // into menuBuffer.
    Graphics graphics = resultReady ? menuGraphics : Engine.graphics;
    int[] rows = { Screen.viewHeight, Screen.viewHeight + 30, Screen.viewHeight + 30 + 30, Screen.viewHeight + 30 + 30 + 30 };
    int x = left;
    int y = top;
    graphics.setColor(0xffffff);
    int lineY = rows[0] - scoreScroll;
    if (lineY <= y) {
      lineY = y;
    }
    graphics.drawLine(x, lineY, right - left, lineY);
    y += 2;
    int doubleLineY = rows[0] - scoreScroll + 10;
    if (doubleLineY <= y) {
      doubleLineY = y;
    }
    graphics.drawLine(x, doubleLineY, right - left, doubleLineY);
    graphics.drawLine(x, doubleLineY + 1, right - left, doubleLineY + 1);
    y += 20;
    int labelY = rows[1] - scoreScroll;
    if (labelY <= y) {
      labelY = y;
    }
    totalScore = scores[0] + scores[1] + scores[2];
    drawTextOn(graphics, palette, Engine.getString(129), 110, labelY, 20);
    int equalsX = Layout.scoreColumns[4];
    int equalsY = rows[2] - scoreScroll;
    if (equalsY <= y) {
      equalsY = y;
    }
    drawTextOn(graphics, palette, "=", equalsX, equalsY, 20);
    totalScore = scores[0] + scores[1] + scores[2];
    // Also raises the level's best score.
    if (totalScore > highScores[level]) {
      highScores[level] = (short) totalScore;
    }
    int totalY = rows[3] - scoreScroll;
    if (totalY <= y) {
      totalY = y;
      resultReady = true;
      if (graphics == menuGraphics) {
        resultScrolling = false;
      }
    }
    int totalX = Layout.scoreColumns[5];
    drawTextOn(graphics, palette, String.valueOf(totalScore), totalX, totalY, 24);
  }

  /**
   * Re-enters the menus after loading or the title. In game it opens the pause row 13 in state 30;
   * after ending credits it opens the about screen; otherwise it opens the main menu with track 4.
   */
  private static void enterMenu() throws Exception {
    initMenu();
    Engine.loadSoundBank(soundPack, 1);
    if (inGameMenu) {
      menuStack[menuDepth] = 13;
      Engine.state = 30;
    } else if (endingCredits) {
      Engine.state = 22;
    } else {
      Engine.state = 7;
      playMusic(0, 4);
    }
    dirty = true;
  }

  /**
   * Sound prompt (row 8): answer 28 turns sound off, and answer 29 turns it on with track 4. On
   * first run it continues to the title, otherwise it pops back. The answer is saved and the
   * question is not asked again.
   */
  private void soundPrompt() throws Exception {
    if (inGameMenu) {
      askSound = false;
    }
    switch (updateMenu()) {
      case 28:
        stopMusic();
        soundEnabled = false;
        if (askSound) {
          Engine.state = 6;
        } else {
          menuDepth--;
          Engine.state = menus[menuStack[menuDepth]][0];
        }
        askSound = false;
        saveGame();
        break;
      case 29:
        soundEnabled = true;
        playMusic(0, 4);
        if (askSound) {
          Engine.state = 6;
        } else {
          menuDepth--;
          Engine.state = menus[menuStack[menuDepth]][0];
        }
        askSound = false;
        saveGame();
        break;
      default:
        break;
    }
  }

  /**
   * Same answers from the pause menu. Popping two levels leaves both the answer and the prompt,
   * and in-game track 0 plays when sound is turned on.
   */
  private void soundPromptInGame() throws Exception {
    switch (updateMenu()) {
      case 28:
        stopMusic();
        soundEnabled = false;
        menuDepth -= 2;
        Engine.state = menus[menuStack[menuDepth]][0];
        saveGame();
        break;
      case 29:
        soundEnabled = true;
        playMusic(0, 0);
        menuDepth -= 2;
        Engine.state = menus[menuStack[menuDepth]][0];
        saveGame();
        break;
      default:
        break;
    }
  }

  /**
   * Confirming exit sets state -1, which the next tick turns into a Media shutdown.
   */
  private void exitPrompt() throws Exception {
    switch (updateMenu()) {
      case 28:
        menuDepth -= 2;
        Engine.state = menus[menuStack[menuDepth]][0];
        break;
      case 29:
        Engine.state = -1;
        break;
      default:
        break;
    }
  }

  /**
   * Holds state 38 until MoreGames reports done, then rebuilds the menus through state 27.
   */
  private static void waitForUpsell() throws Exception {
    if (MoreGames.isDone()) {
      Engine.state = 27;
    }
  }

  /**
   * Stops music, hands the screen to MoreGames and waits in state 38.
   */
  private static void openUpsell() throws Exception {
    stopMusic();
    MoreGames.open(GloftCAOF.midlet, GloftCAOF.screen);
    Engine.state = 38;
  }

  /**
   * Only the upsell entry (state 19) needs action here, passing on to state 18 to open it. Other
   * entries run through their own states.
   */
  private void mainMenu() throws Exception {
    switch (updateMenu()) {
      case 19:
        Engine.state = 18;
        break;
      default:
        break;
    }
  }

  /**
   * Cancel drops the font caches and pops back. Confirm clears the sprites and layers, the
   * checkpoint and every level's tries, then returns to the menu through the loading countdown.
   */
  private void restartPrompt() throws Exception {
    switch (updateMenu()) {
      case 28:
        releaseFontCaches();
        menuDepth -= 2;
        Engine.state = menus[menuStack[menuDepth]][0];
        break;
      case 29: {
        for (int i = 0; i < 7; i++) {
          sprites[50 + i] = null;
        }
        for (int i = 0; i < 20; i++) {
          sprites[i] = null;
        }
        runLoadStep(-2);
        Entity.levelFlag = false;
        Entity.secretsFound = 0;
        checkpoint = null;
        levelStats = new short[levelCount * statStride];
        for (int i = 0; i < levelCount * statStride; i++) {
          levelStats[i++] = maxTries;
          levelStats[i++] = 0;
          levelStats[i++] = 0;
          levelStats[i++] = 0;
          levelStats[i++] = 0;
          levelStats[i++] = 0;
          levelStats[i] = 0;
        }
        returnToMenu();
        break;
      }
      default:
        break;
    }
  }

  /**
   * Frees a level at once: font caches, then load steps -3 (objects), -5 (sprites except the HUD)
   * and -2 (layers and map), then the entity lists.
   */
  static void unloadLevel() {
    releaseFontCaches();
    inGameMenu = false;
    menuBackground = null;
    hudDirty = 15;
    try {
      GloftCAOF.screen.runLoadStep(-3);
      GloftCAOF.screen.runLoadStep(-5);
      GloftCAOF.screen.runLoadStep(-2);
    } catch (Exception e) {
      e.printStackTrace();
    }
    releaseLevelData();
  }

  /**
   * Reloads the current level from step 0. The player is first moved back to the position in
   * entries 2 and 3 of its definition, converted to fixed point.
   */
  private static void restartLevel() {
    unloadLevel();
    loadingStep = 0;
    Entity.player.setPosition(Engine.toFixed(Entity.player.definition[2]), Engine.toFixed(Entity.player.definition[3]));
    Entity.attachCamera(Entity.player, true);
    Engine.state = 13;
    Engine.clearKeys();
  }

  /**
   * Runs after load step 9. It initialises entities, applies any checkpoint, then records a fresh
   * checkpoint without a target. It also drops the menu images and sets the HUD colour by world.
   */
  private static void startLevel() {
    Entity.initLevel(true);
    restoreCheckpoint();
    saveCheckpoint(-1);
    dirty = true;
    Engine.state = 14;
    menuBackground = null;
    menuBuffer = null;
    Entity.particles = null;
    hudDirty = 15;
    if (world == 0) {
      hudColor = 0x6be3ff;
      return;
    }
    if (world == 1) {
      hudColor = 0xffbf76;
      return;
    }
    hudColor = 0x1773b4;
  }

  /**
   * Tears the level down through the -10 countdown, then shows the upsell prompt (state 43).
   */
  private static void showUpsellEnd() {
    inGameMenu = false;
    Engine.state = 13;
    loadingStep = -10;
    pendingState = 43;
  }

  /**
   * Unlocks and saves the next level, then tears the current one down. Reaching level 10 in world
   * 2 leads to ending text 108; any other level leads back to the menus through state 27.
   */
  static void completeLevel() {
    inGameMenu = false;
    levelUnlocked[++level] = 1;
    saveGame();
    if (level == 10 && world == 2) {
      messageTextId = 108;
      inGameMenu = false;
      Engine.state = 13;
      loadingStep = -10;
      pendingState = 50;
      return;
    }
    checkpoint = null;
    Engine.state = 13;
    loadingStep = -10;
    pendingState = 27;
  }

  /**
   * Tears the level down and goes back to the menus through the -10 countdown and state 27, with
   * the menu state set up in advance.
   */
  private static void returnToMenu() {
    unloadLevel();
    menuBuffer = null;
    cacheFonts();
    inGameMenu = false;
    hudDirty = 15;
    Engine.state = 13;
    loadingStep = -10;
    pendingState = 27;
    initMenu();
  }

  /**
   * One gameplay frame: input and entity updates, the world drawn 32 px down below the HUD bar,
   * and the HUD when flagged. Then the animated strip along the bottom 10 px, the tutorial overlay
   * and the transition on top.
   */
  private void drawGame() throws Exception {
    try {
      Entity.frameEvents = 0;
      Entity.frameFlags = 0;
      FrameState.begin();
      // While a tutorial is shown, the player is held in place with animation 3.
      if (showTutorial) {
        Entity.player.stop();
        Entity.player.setAnimation(0, 3);
      }
      handleGameInput();
      Engine.translate(0, 32);
      drawWorld();
      Engine.translate(0, -32);
      if ((hudDirty & 0xf) != 0 && Entity.player != null) {
        drawHud();
        hudDirty = 0;
      }
      Engine.graphics.setClip(0, Screen.height - 10, Screen.width, 10);
      if (Engine.state == 14) {
        hudSprite.drawAnimFrame(Engine.graphics, 13, Engine.frame % hudSprite.getFrameCount(13), 0, Screen.height - 10, 0);
      }
      if (showTutorial) {
        drawTutorial();
      }
      Engine.setClip(0, 0, Screen.width, Screen.height);
      Engine.graphics.setColor(0xffffff);
      drawTransition();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Tutorial pages are pairs of string id and side (0 = text on the right, 1 = text on the left).
  private void drawTutorial() {
    // Overlay in the bottom 60 px: 195 px-wide text beside a HUD frame, on the side given by the
    // page's second value. Key 18 moves to the next pair and closes after the last one; key 19
    // closes at once.
    Engine.graphics.setColor(0);
    Engine.graphics.setClip(0, Screen.height - 60, Screen.width, 60);
    Engine.graphics.fillRect(0, Screen.height - 60, Screen.width, 60);
    String source = Engine.getString(tutorialPages[tutorialIndex]);
    String text = "";
    for (int i = 0; i < source.length(); i++) {
      if (source.charAt(i) == '^') {
        text = new StringBuffer().append(text).append("\n").toString();
      } else {
        text = new StringBuffer().append(text).append(source.charAt(i)).toString();
      }
    }
    currentFont.wrap(text, 210);
    if (tutorialPages[tutorialIndex + 1] == 0) {
      setFont(textFont);
      drawWrappedText(text, Screen.width - 210, Screen.height - 60, 0, 1, 195, 0, 10);
      setFont(smallFont);
      hudSprite.drawFrame(Engine.graphics, 16, 0, Screen.height - 60, 0);
    }
    if (tutorialPages[tutorialIndex + 1] == 1) {
      setFont(textFont);
      drawWrappedText(text, 0, Screen.height - 60, 0, 1, 195, 0, 10);
      setFont(smallFont);
      hudSprite.drawFrame(Engine.graphics, 27, Screen.width, Screen.height - 60, 0);
    }
    setSoftKeys(4, 5);
    try {
      Engine.graphics.setClip(0, Screen.height - 60, Screen.width, 60);
      drawSoftKeys();
    } catch (Exception e) {}
    int pressed = Engine.getKeyPressed();
    if (pressed == 18) {
      tutorialIndex += 2;
      if (tutorialIndex == tutorialPages.length) {
        tutorialIndex = 0;
        showTutorial = false;
        tutorialPages = null;
        return;
      }
    } else if (pressed == 19) {
      tutorialIndex = 0;
      showTutorial = false;
      tutorialPages = null;
    }
  }

  private static void saveGame() {
    try {
      // Builds the whole record on each call. Bytes 0 to 4 hold language, sound, volume, newGame
      // and gameCompleted, and bytes 5 to 16 the unlock flags. Scores, player stats and a 13-byte
      // block per level follow at their SaveLayout offsets. Failures are printed and ignored.
      byte[] data = new byte[SaveLayout.totalSize];
      data[0] = (byte) language;
      data[1] = (byte) (soundEnabled ? 1 : 0);
      data[2] = (byte) Media.volume;
      data[3] = (byte) (newGame ? 1 : 0);
      data[4] = (byte) (gameCompleted ? 1 : 0);
      for (int i = 0; i < levelCount; i++) {
        data[5 + i] = levelUnlocked[i];
      }
      int index = 0;
      int offset = 0;
      while (index < levelCount) {
        // Stored little-endian: a score of 620 is stored as 108, then 2.
        data[SaveLayout.scoresOffset + offset] = (byte) (highScores[index] & 0xff);
        data[SaveLayout.scoresOffset + offset + 1] = (byte) ((highScores[index] & 0xff00) >> 8);
        index++;
        offset += 2;
      }
      for (int i = 0; i < 5; i++) {
        data[SaveLayout.statsOffset + i] = playerStats[i];
      }
      for (int i = 0; i < levelCount; i++) {
        // Only slots from the tries-left value up to maxTries - 1 are written, packed from byte 1
        // of the block. With one try left, slot 1 (shorts base+3 and base+4) fills bytes 1 to 4
        // and slot 2 (base+5 and base+6) fills bytes 5 to 8. loadGame reads them back in the same
        // order.
        int pos = SaveLayout.levelStatsOffset + i * 13;
        int base = i * statStride;
        short tries = levelStats[base];
        data[pos] = (byte) tries;
        for (int slot = tries; slot < maxTries; slot++) {
          int statIndex = base + slot * 2;
          pos++;
          data[pos] = (byte) (levelStats[++statIndex] & 0xff);
          pos++;
          data[pos] = (byte) ((levelStats[statIndex] & 0xff00) >> 8);
          pos++;
          data[pos] = (byte) (levelStats[++statIndex] & 0xff);
          pos++;
          data[pos] = (byte) ((levelStats[statIndex] & 0xff00) >> 8);
        }
      }
      Engine.saveRecord("SampleApp", data);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static void saveLives() throws Exception {
    // Writes the lives into the loaded record, then saves through saveGame. Any exception is
    // ignored.
    try {
      Engine.loadRecord("SampleApp")[SaveLayout.statsOffset + 1] = (byte) Entity.stats[1];
      saveGame();
    } catch (Exception e) {}
  }

  private static void saveFirstRun() throws Exception {
    // Writes the newGame flag into the loaded record, then saves through saveGame. Any exception
    // is ignored.
    try {
      Engine.loadRecord("SampleApp")[3] = (byte) (newGame ? 1 : 0);
      saveGame();
    } catch (Exception e) {}
  }

  /**
   * Restores settings and progress from the record, or resets to defaults when no record exists.
   * Per-level tries and slot values follow the layout that saveGame writes.
   */
  private void loadGame() throws Exception {
    try {
      byte[] data = Engine.loadRecord("SampleApp");
      if (levelStats == null) {
        levelStats = new short[levelCount * statStride];
        for (int i = 0; i < levelCount * statStride; i++) {
          levelStats[i++] = maxTries;
          levelStats[i++] = 0;
          levelStats[i++] = 0;
          levelStats[i++] = 0;
          levelStats[i++] = 0;
          levelStats[i++] = 0;
          levelStats[i] = 0;
        }
      }
      if (data == null) {
        resetSave();
      } else {
        language = data[0];
        // A saved game has had its sound answer; initialize asks again only when sound was on.
        soundEnabled = data[1] > 0;
        askSound = false;
        newGame = data[3] > 0;
        gameCompleted = data[4] > 0;
        for (int i = 0; i < 5; i++) {
          playerStats[i] = data[SaveLayout.statsOffset + i];
        }
        int index = 0;
        int offset = 0;
        while (index < levelCount) {
          // The low byte is masked, the high byte is shifted in with its sign, and the result is
          // narrowed to a short.
          highScores[index] = (short) (data[SaveLayout.scoresOffset + offset] & 0xff | data[SaveLayout.scoresOffset + offset + 1] << 8);
          index++;
          offset += 2;
        }
        for (int i = 0; i < levelCount; i++) {
          levelUnlocked[i] = data[5 + i];
        }
        for (int i = 0; i < levelCount; i++) {
          int pos = SaveLayout.levelStatsOffset + i * 13;
          int base = i * statStride;
          short tries = (short) data[pos];
          levelStats[base] = tries;
          // A stored tries value at or above maxTries reads no slot values.
          for (int slot = tries; slot < maxTries; slot++) {
            int statIndex = base + slot * 2;
            statIndex++;
            pos++;
            int low = data[pos] & 0xff;
            pos++;
            levelStats[statIndex] = (short) (low | data[pos] << 8);
            statIndex++;
            pos++;
            int low2 = data[pos] & 0xff;
            pos++;
            levelStats[statIndex] = (short) (low2 | data[pos] << 8);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Defaults for a new player: only level 0 unlocked, scores and stats cleared except 3 lives, the
   * sound question asked again, and volume 100. The result is saved at once.
   */
  private void resetSave() throws Exception {
    newGame = true;
    gameCompleted = false;
    chooseLanguage = false;
    language = 0;
    levelUnlocked[0] = 1;
    for (int i = 1; i < levelCount; i++) {
      levelUnlocked[i] = 0;
    }
    for (int i = 0; i < levelCount; i++) {
      highScores[i] = 0;
    }
    for (int i = 0; i < 5; i++) {
      playerStats[i] = 0;
    }
    playerStats[1] = 3;
    for (int i = 0; i < SaveLayout.extraSize; i++) {
      extraData[i] = 0;
    }
    askSound = true;
    Media.setVolume(100);
    try {
      saveGame();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Both fonts come from pack /2 and share the character map in entry 0; entry 1 is the small font
   * and entry 2 the text font. Every palette is cached except palette 2 of the small font, and the
   * small font becomes current.
   */
  private static void loadFonts() throws Exception {
    fontColors = new int[2];
    fontColors[0] = 0xff0000;
    fontColors[1] = 0x00ff00;
    smallFont = new SpriteSheet();
    textFont = new SpriteSheet();
    Engine.openPack("/2");
    short[] charMap = (short[]) Engine.readPackObject(0);
    smallFont.load(Engine.readPackEntry(1), 0);
    textFont.load(Engine.readPackEntry(2), 0);
    Engine.closePack();
    smallFont.setCharMap(charMap);
    textFont.setCharMap(charMap);
    for (int i = 0; i < smallFont.paletteCount; i++) {
      if (i != 2) {
        smallFont.cachePalette(i, 0, -1, -1);
      }
    }
    for (int i = 0; i < textFont.paletteCount; i++) {
      textFont.cachePalette(i, 0, -1, -1);
    }
    cacheFonts();
    setFont(smallFont);
  }

  /**
   * Drops the palette caches that cacheFonts creates. releaseFontCaches runs before level data
   * loads and when a level is unloaded.
   */
  private static void releaseFontCaches() {
    smallFont.releaseCache(0, -1);
    smallFont.releaseCache(1, -1);
    textFont.releaseCache(0, -1);
    textFont.releaseCache(1, -1);
    textFont.releaseCache(2, -1);
    System.gc();
  }

  /**
   * Re-caches the palettes used by menus and text: 0 and 1 of the small font, and 0 to 2 of the
   * text font.
   */
  private static void cacheFonts() {
    smallFont.cachePalette(0, 0, -1, -1);
    smallFont.cachePalette(1, 0, -1, -1);
    textFont.cachePalette(0, 0, -1, -1);
    textFont.cachePalette(1, 0, -1, -1);
    textFont.cachePalette(2, 0, -1, -1);
  }

  private static void setFont(SpriteSheet font) {
    currentFont = font;
  }

  /**
   * Draws the whole string: -1, -1 clears the substring range.
   */
  private static void drawText(int palette, String text, int x, int y, int anchor) {
    drawTextRange(palette, text, x, y, anchor, -1, -1);
  }

  /**
   * With the bitmap font, start and end limit the drawn characters through
   * SpriteSheet.setSubstring. The system font path ignores them and draws the whole text.
   */
  private static void drawTextRange(int palette, String text, int x, int y, int anchor, int start, int end) {
    if (useSystemFont) {
      Engine.setColor(fontColors[palette]);
      Engine.drawString(text, x, y, anchor);
      return;
    }
    SpriteSheet.setSubstring(start, end);
    currentFont.setPalette(palette);
    currentFont.drawString(Engine.graphics, text, x, y, anchor);
  }

  private static void drawTextOn(Graphics graphics, int palette, String text, int x, int y, int anchor) {
    drawTextRangeOn(graphics, palette, text, x, y, anchor, -1, -1);
  }

  private static void drawTextRangeOn(Graphics graphics, int palette, String text, int x, int y, int anchor, int start, int end) {
    SpriteSheet.setSubstring(start, end);
    currentFont.setPalette(palette);
    currentFont.drawString(graphics, text, x, y, anchor);
  }

  /**
   * Wraps the text to the given width with the given font and draws all resulting lines.
   */
  private static void drawTextBox(Graphics graphics, SpriteSheet font, String text, int x, int y, int width, int anchor) {
    font.drawWrapped(graphics, text, font.wrap(text, width), x, y, 0, -1, anchor);
  }

  /**
   * Creates a sheet only for an empty slot, drops its raw images and sets flag 1. Entry 6 is not
   * palette-cached here, and entries 0, 6 and 12 keep their raw data. Load step 5 later caches
   * palette 1 of slot 12 before freeing that slot's raw data.
   */
  static void loadSprite(int slot, int entry) {
    if (sprites[slot] == null) {
      sprites[slot] = new SpriteSheet();
      sprites[slot].load(Engine.readPackEntry(entry), 0);
      sprites[slot].rawImages = null;
      sprites[slot].setFlags(1);
      if (entry != 6) {
        sprites[slot].cachePalette(0, 0, -1, -1);
      }
      if (entry != 0 && entry != 6 && entry != 12) {
        sprites[slot].freeRawData();
      }
    }
  }

  /**
   * Performs one loading or teardown step and returns the next one, running garbage collection
   * after each. Steps 0 to 9 build a level in order and the negative steps undo it. Step 11 loads
   * ten sounds from /14, and step 12 makes the caller continue at 10.
   */
  private int runLoadStep(int step) throws Exception {
    switch (step) {
      case -12:
        Media.stop(0);
        break;
      case -11:
        for (int i = 0; i < 10; i++) {
          Media.unload(i);
        }
        Media.shutdown();
        break;
      case -5:
        for (int i = 0; i < sprites.length; i++) {
          if (sprites[i] != null && i != 3) {
            sprites[i].release();
            sprites[i] = null;
          }
        }
        break;
      case -3:
        Entity.clearCache();
        objectsById.clear();
        objects = null;
        break;
      case -2:
        for (int i = 0; i < 3; i++) {
          Media.freeLayer(i);
        }
        mapData = null;
        break;
      case -1:
        releaseLevelData();
        checkpoint = null;
        break;
      case 0:
        Media.stop(0);
        SpriteSheet.resetPool(0);
        SpriteSheet.resetPool(1);
        SpriteSheet.setPoolSize(0, 10);
        SpriteSheet.setPoolSize(1, 80);
        sprites = new SpriteSheet[57];
        dirty = true;
        break;
      case 1:
        resetLevelData();
        Engine.loadSoundBank(soundPack, 1);
        break;
      case 2: {
        // Loads the world's two tile sets from /18 into slots 50 + world * 2 + 1 and + 2. It then
        // opens the level pack named '/' plus 3 + level, so /3 for level 0 and /14 for level 11,
        // and leaves that pack open for step 3.
        releaseFontCaches();
        Engine.openPack("/18");
        for (int i = 1; i < 3; i++) {
          int index = world * 2 + i;
          if (index != -1) {
            loadSprite(index + 50, index);
          }
        }
        Engine.closePack();
        Engine.openPack(new StringBuffer().append("/").append(Integer.toString("/3".charAt(1) - 48 + level)).toString());
        Media.initView(Screen.viewWidth, Screen.viewHeight, 16, 16);
        byte[] header = null;
        byte[] layer = null;
        // Each layer uses three entries: header, data and extra. The first two layers become Media
        // layers with the tile set in slot 50 + world * 2 + i + 1, passing 1 for both flag
        // arguments when that index is odd. The third layer's header and data are kept as map size
        // and mapData.
        for (int i = 0; i < 3; i++) {
          int spriteIndex = world * 2 + i + 1;
          if (i == 2) {
            spriteIndex = 0;
          }
          int flip = 0;
          if (spriteIndex % 2 == 1) {
            flip = 1;
          }
          header = Engine.readPackEntry(i * 3);
          layer = Engine.readPackEntry(i * 3 + 1);
          byte[] extra = Engine.readPackEntry(i * 3 + 2);
          if (i < 2) {
            Media.initLayer(i, header, layer, extra, sprites[spriteIndex + 50], 0, 16, flip, flip);
            Media.setLayerOffset(i, 0, 0);
          }
        }
        mapWidth = Engine.readShort(header, 0);
        mapHeight = Engine.readShort(header, 2);
        mapData = layer;
        break;
      }
      case 3:
        // Reads the objects from entry 9 of the pack that step 2 left open and computes path
        // bounds. It then adds three records of types 200 to 202 with ids from 8192 and field 4
        // set to 16.
        loadObjects(9);
        computeObjectBounds();
        nextObjectId = 8192;
        for (int i = 0; i < 3; i++) {
          short[] object = new short[7];
          object[1] = (short) nextObjectId++;
          object[0] = (short) (200 + i);
          object[4] = 16;
          objectsById.put(new Integer(object[1]), object);
          objects[objectCount++] = object;
        }
        Entity.initObjects();
        break;
      case 5:
        Engine.openPack("/16");
        // Loads each slot 0 to 19 whose spriteMask bit is set. Slot 3 reuses the HUD sheet when it
        // exists, slot 12 also caches palette 1, and slot 6 gets three palettes from pack /13.
        for (int i = 0; i < 20; i++) {
          if ((spriteMask & 1L << i) != 0L) {
            if (i == 3 && hudSprite != null) {
              sprites[i] = hudSprite;
            } else if (i == 12) {
              loadSprite(i, i);
              sprites[i].cachePalette(1, 0, -1, -1);
              sprites[i].freeRawData();
            } else if (i == 13) {
              loadSprite(i, i);
            } else {
              loadSprite(i, i);
              sprites[i].setFlags(1);
            }
          }
        }
        Engine.closePack();
        if (hudSprite == null) {
          hudSprite = sprites[3];
        }
        if (sprites[6] != null) {
          Engine.openPack("/13");
          for (int i = 0; i < 3; i++) {
            sprites[6].loadPalette(i, Engine.readPackEntry(i));
          }
          Engine.closePack();
        }
        break;
      case 7:
        // Caches palette 0 of both tile sets and frees their raw data, collecting garbage after
        // each.
        for (int i = 1; i < 3; i++) {
          int index = world * 2 + i;
          if (index != -1) {
            sprites[index + 50].cachePalette(0, 0, -1, -1);
            sprites[index + 50].freeRawData();
            System.gc();
          }
        }
        break;
      case 8: {
        Engine.resetView(0, 0);
        break;
      }
      case 11:
        Media.initSounds(10);
        Media.setVolume(100);
        for (int i = 0; i < 10; i++) {
          Media.loadSound("/14", i);
        }
        break;
      case 12:
        // With the increment below, this returns 10.
        step = 9;
        break;
      default:
        break;
    }
    System.gc();
    step++;
    return step;
  }

  /**
   * Each record is a length byte followed by that many shorts; index 1 is the id used as the key.
   * The sprite slot each object needs is ORed into spriteMask for step 5.
   */
  private static void loadObjects(int entry) {
    byte[] data = Engine.readPackEntry(entry);
    int length = data.length;
    short pos = 0;
    while (pos < length) {
      int size = data[pos++] & 0xff;
      short[] object = new short[size];
      for (int i = 0; i < size; i++) {
        object[i] = Engine.readShort(data, pos);
        pos += 2;
      }
      objectsById.put(new Integer(object[1]), object);
      objects[objectCount++] = object;
      int spriteIndex = Entity.getSpriteIndex(object);
      spriteMask |= Entity.getSpriteMask(spriteIndex);
    }
  }

  /**
   * For platforms (path start at index 9) and enemies (index 8), walks the linked path points
   * through Entity.findObject. It follows index 6 until an id that is not positive or the start
   * again, and stores the bounding box of the points in indexes 2, 3, 12 and 13. Points at (10,
   * 40) and (50, 20) give x 10, y 20, width 40 and height 20.
   */
  private static void computeObjectBounds() {
    for (int i = 0; i < objectCount; i++) {
      short[] object = objects[i];
      short pathStart = -1;
      if (object[0] == Entity.platformType) {
        pathStart = object[9];
      } else if (object[0] == Entity.enemyType) {
        pathStart = object[8];
      }
      if (pathStart > 0) {
        short node = pathStart;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        while (node > 0) {
          short[] point = Entity.findObject(node);
          minX = Math.min(minX, point[2]);
          minY = Math.min(minY, point[3]);
          maxX = Math.max(maxX, point[2]);
          maxY = Math.max(maxY, point[3]);
          if (node == -1 || (node = point[6]) == pathStart) {
            break;
          }
        }
        object[2] = (short) minX;
        object[3] = (short) minY;
        object[12] = (short) (maxX - minX);
        object[13] = (short) (maxY - minY);
      }
    }
  }

  /**
   * Full-screen text 145 with one soft key. Key 18 unloads the level and opens the MoreGames
   * screen.
   */
  private void drawUpsellPrompt() throws Exception {
    Engine.graphics.setColor(0);
    Engine.graphics.fillRect(0, 0, Screen.width, Screen.height);
    drawWrappedText(Engine.getString(145), Screen.centerX, 71, 17, 1, Screen.width, 0, 10);
    setSoftKeys(6, -1);
    drawSoftKeys();
    int pressed = Engine.getKeyPressed();
    if (pressed >= 0) {
      switch (pressed) {
        case 18:
          unloadLevel();
          setFont(smallFont);
          openUpsell();
          break;
        default:
          break;
      }
    }
  }

  GameScreen(Object midlet, Object display) {
    super(midlet, display);
  }

  /**
   * Draws the entities and the front layer, clipped to the view, only while playing (state 14).
   */
  private static void drawWorld() throws Exception {
    try {
      if (Engine.state != 14) {
        return;
      }
      Engine.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);
      Entity.drawAll();
      Entity.drawLayer(-1);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Pages and reveals text like drawFormattedText, but wraps with wrapTextMeasured, has no line
   * markers or extra spacing, and keeps the last line's stored end. Here the typewriter also
   * advances in the pause menu.
   */
  private static boolean drawWrappedText(String text, int x, int y, int anchor, int palette, int width, int firstLine, int lines) {
    if (text == null) {
      return true;
    }
    wrapTextMeasured(text, width, currentFont);
    if (lineBreakCount <= 0) {
      return true;
    }
    int lineHeight = currentFont.lineHeight + currentFont.lineSpacing;
    if ((anchor & 2) != 0) {
      y -= lineHeight * lineBreakCount / 2 / 2;
    } else if ((anchor & 0x20) != 0) {
      y -= lineHeight * lineBreakCount / 2;
    }
    short firstChar = lineBreaks[firstLine << 1];
    // The bound is lineBreakCount - 1, but line starts are at even indexes, so the loop still
    // stops at the last line.
    int last = Math.min(firstLine + lines - 1 << 1, lineBreakCount - 1);
    int truncated = 0;
    for (int i = firstLine << 1; i <= last; i += 2) {
      int end = lineBreaks[i + 1];
      if (end >= lineBreaks[lineBreakCount - 1]) {
        end = lineBreaks[lineBreakCount - 1];
      }
      if (typewriterLength >= 0 && end - firstChar > typewriterLength) {
        end = firstChar + typewriterLength;
        truncated = 1;
      }
      drawTextRange(palette, text, x, y, anchor, lineBreaks[i], end);
      if (truncated != 0) {
        break;
      }
      y += lineHeight;
    }
    if (typewriterLength >= 0) {
      if (truncated != 0) {
        typewriterLength++;
      } else {
        typewriterLength = -1;
      }
    }
    return firstLine + lines >= lineBreakCount / 2;
  }

  /**
   * Wraps like wrapText, but without trimming, without the extra character on the last word, and
   * recording each line's width in lineWidths.
   */
  private static void wrapTextMeasured(String text, int maxWidth, SpriteSheet font) {
    if (wrappedText != null && wrappedText.equals(text) || text == null) {
      return;
    }
    wrappedText = text;
    String upper = text.toUpperCase();
    int paragraphs = SpriteSheet.split(upper, 0, upper.length(), '\n', paragraphBreaks);
    int count = 0;
    for (int i = 0; i < paragraphs; i++) {
      if (paragraphBreaks[i + 1] - paragraphBreaks[i] == 0) {
        lineBreaks[count] = -2;
        lineBreaks[count + 1] = -2;
        count += 2;
      } else {
        int start = paragraphBreaks[i] + 1;
        int words = SpriteSheet.split(upper, paragraphBreaks[i] + 1, paragraphBreaks[i + 1], ' ', wordBreaks);
        int lineWidth = 0;
        short lineStart = (short) start;
        for (int j = 0; j < words; j++) {
          short wordEnd = (short) wordBreaks[j + 1];
          lineWidth += font.getCharWidth(' ') + measureText(upper, wordBreaks[j] + 1, wordBreaks[j + 1]);
          if (j < words - 1) {
            if (lineWidth + font.getCharWidth(' ') + measureText(upper, wordBreaks[j + 1] + 1, wordBreaks[j + 2]) > maxWidth) {
              lineWidths[count >> 1] = (short) lineWidth;
              lineWidth = 0;
              lineBreaks[count] = lineStart;
              lineBreaks[count + 1] = wordEnd;
              lineStart = (short) (wordEnd + 1);
              count += 2;
            }
          } else {
            lineWidths[count >> 1] = (short) lineWidth;
            lineBreaks[count] = lineStart;
            lineBreaks[count + 1] = wordEnd;
            count += 2;
          }
        }
      }
    }
    lineBreakCount = count;
  }

  /**
   * Limits the measurement to characters start to end through SpriteSheet.setSubstring, and
   * returns the width currentFont measures.
   */
  private static int measureText(String text, int start, int end) {
    SpriteSheet.setSubstring(start, end);
    currentFont.measureText(text, null);
    return SpriteSheet.measuredWidth;
  }

  /**
   * Starts an effect timer: 24 frames by default, 48 for effects 2 and 4, and for effect 6 as many
   * frames as animation 2 of slot 13 has, so it plays once. Ids of 8 and above are ignored.
   */
  static void startEffect(int effect) {
    if (effect < effectTimers.length) {
      effectFrames[effect] = 0;
      effectTimers[effect] = 24;
      if (effect == 6) {
        effectTimers[effect] = sprites[13].getFrameCount(2);
        return;
      }
      if (effect == 2) {
        effectTimers[effect] = 48;
        return;
      }
      if (effect == 4) {
        effectTimers[effect] = 48;
      }
    }
  }

  private static void drawHud() {
    // HUD bar in the top 32 px. Bit 8 of hudDirty repaints the bar, bit 2 the five health slots
    // and bit 1 the score; the lives number is redrawn on every call. Active effect timers add
    // their pop-ups and count down one per call. If anything throws, the HUD sheet is reloaded.
    try {
      if ((hudDirty & 8) != 0) {
        if (hudSprite == null) {
          loadHudSprite();
        }
        Engine.graphics.setClip(0, 0, Screen.viewWidth, 32);
        Engine.graphics.setColor(hudColor);
        Engine.graphics.fillRect(0, 0, Screen.viewWidth, 32);
        hudSprite.drawFrame(Engine.graphics, 16, 0, 0, 0);
        hudSprite.drawFrame(Engine.graphics, 17, 34, 7, 0);
        hudSprite.drawAnimFrame(Engine.graphics, 14, Engine.frame % hudSprite.getFrameCount(14), Layout.hudIconX, 5, 0);
        hudSprite.drawFrame(Engine.graphics, 17, Layout.hudScoreX, 10, 0);
      }
      Engine.graphics.setClip(46, 0, 40, 20);
      Engine.graphics.setColor(hudColor);
      Engine.graphics.fillRect(46, 0, 40, 20);
      drawNumber(Entity.stats[1] - 1, 50, 2, 2, 0);
      if ((hudDirty & 2) != 0) {
        Engine.graphics.setClip(29, 22, 52, 10);
        Engine.graphics.setColor(hudColor);
        Engine.graphics.fillRect(29, 22, 52, 10);
        for (int i = 0; i < 5; i++) {
          hudSprite.drawAnimFrame(Engine.graphics, 1, 0, 30 + i * 10, 22, 0);
        }
        // Health is capped at 5 to match the five slots.
        if (Entity.player.health > 5) {
          Entity.player.health = 5;
        }
        for (int i = 0; i < Entity.player.health; i++) {
          hudSprite.drawAnimFrameWithOffset(Engine.graphics, 0, 0, 30 + i * 10, 22, 0, 0, 0);
        }
      }
      if ((hudDirty & 1) != 0) {
        Engine.graphics.setClip(Layout.hudScoreClipX, 0, 40, 30);
        Engine.graphics.setColor(hudColor);
        Engine.graphics.fillRect(Layout.hudScoreClipX, 0, 40, 30);
        drawNumber(Entity.stats[2], Layout.hudScoreX + 12 + 3, 7, 2, 0);
      }
      Engine.graphics.setClip(0, 0, Screen.width, Screen.height);
      if (effectTimers[3] > 0) {
        effectTimers[3]--;
        sprites[10].drawFrame(Engine.graphics, 6, 16, 42, 0);
      }
      if (effectTimers[4] > 0) {
        effectTimers[4]--;
        int frame = Engine.frame % sprites[10].getFrameCount(7);
        int iconX = Layout.bonusX;
        int iconY = Layout.bonusY;
        sprites[10].drawAnimFrame(Engine.graphics, 7, frame, iconX, iconY, 0);
        iconX += 20;
        iconY -= 14;
        hudSprite.drawFrame(Engine.graphics, 17, iconX, iconY, 0);
        iconX += 20;
        iconY -= 5;
        // A count of zero or less is drawn with palette 1.
        if (Entity.stats[4] <= 0) {
          hudSprite.setPalette(1);
        }
        drawNumber(Entity.stats[4], iconX, iconY, 2, 0);
        hudSprite.setPalette(0);
      }
      if (effectTimers[2] > 0) {
        effectTimers[2]--;
        int frame = Engine.frame % sprites[10].getFrameCount(2);
        int iconX = Layout.bonusX;
        int iconY = Layout.bonusY;
        sprites[10].drawAnimFrame(Engine.graphics, 2, frame, iconX, iconY, 0);
        iconX += 20;
        iconY -= 14;
        hudSprite.drawFrame(Engine.graphics, 17, iconX, iconY, 0);
        iconX += 20;
        iconY -= 5;
        drawNumber(Entity.stats[3], iconX, iconY, 2, 0);
      }
      if (effectTimers[6] > 0) {
        // Plays animation 2 of slot 13 once, choosing the frame from how much of the timer has
        // run, at three x positions along the bottom of the view.
        int frameIndex = sprites[13].getFrameIndex(2, sprites[13].getFrameCount(2) - effectTimers[6]);
        sprites[13].drawFrame(Engine.graphics, frameIndex, 16, Screen.viewHeight, 0);
        sprites[13].drawFrame(Engine.graphics, frameIndex, 60, Screen.viewHeight, 0);
        sprites[13].drawFrame(Engine.graphics, frameIndex, 90, Screen.viewHeight, 0);
        effectTimers[6]--;
      }
    } catch (Exception e) {
      hudSprite = null;
      loadHudSprite();
    }
  }

  /**
   * Draws value as exactly length digits using HUD frames 0 to 9: padded with zeros, negatives
   * shown as 0, extra leading digits dropped. With length 2, 7 shows as 07 and 123 as 23. Anchor
   * bit 2 centres vertically and bit 1 horizontally.
   */
  static void drawNumber(int value, int x, int y, int length, int anchor) {
    int index = length - 1;
    for (int i = 0; i < length; i++) {
      digits[i] = 0;
    }
    int remaining = value;
    if (value < 0) {
      remaining = 0;
    }
    do {
      digits[index--] = remaining % 10;
    } while ((remaining /= 10) > 0 && index >= 0);
    if ((anchor & 2) != 0) {
      y -= hudSprite.getModuleHeight(0, 0) >> 1;
    }
    if ((anchor & 1) != 0) {
      int total = 0;
      for (int i = 0; i < length; i++) {
        int frame = digits[i];
        total += hudSprite.getModuleWidth(frame, 0);
      }
      x -= total >> 1;
    }
    for (int i = 0; i < length; i++) {
      int frame = digits[i];
      hudSprite.drawFrame(Engine.graphics, frame, x, y, 0);
      x += hudSprite.getModuleWidth(frame, 0);
    }
  }

  /**
   * A running transition stops entity updates for the frame. Key 18, or a full-redraw request
   * outside the pause menu, opens the pause menu unless a tutorial is showing.
   */
  private void handleGameInput() throws Exception {
    try {
      if (transitionType != 0 && updateTransition()) {
        return;
      }
      Entity.updateAll();
      key = Engine.getKeyPressed();
      if (!showTutorial && (key == 18 || Engine.fullRedraw && !inGameMenu)) {
        openPauseMenu(30);
      }
    } catch (Exception e) {}
  }

  /**
   * Opens the pause menu at row 13, drawn straight onto the screen, with a fresh stack and layer 0
   * paused until play resumes.
   */
  static void openPauseMenu(int state) {
    menuGraphics = Engine.graphics;
    inGameMenu = true;
    Engine.state = state;
    menuSelection = new int[10];
    menuStack = new int[10];
    menuDepth = 0;
    menuStack[menuDepth] = 13;
    dirty = true;
    redrawBackground = true;
    Media.pauseLayer(0);
  }

  // Transition types: 2 closes the screen, 1 opens it.
  private static boolean updateTransition() {
    // Advances the transition one frame and returns true while it runs; when finished it resets
    // through startTransition(0, 0) and returns false. Fades change alpha by Config.fadeSpeed
    // scaled by frameTicks. The circle closes 32 px a frame until it is below -32 and opens up to
    // 1.5 times centerY. Blinds move 10 px a frame between 0 and the screen width.
    int done = 0;
    if (transitionType == 2 || transitionType == 1) {
      switch (transitionStyle) {
        case 0:
          if (transitionType == 2) {
            fadeAlpha += Engine.fromFixed(Engine.multiply(Config.fadeSpeed, frameTicks));
            if (fadeAlpha >= 255) {
              fadeAlpha = 255;
              done = 1;
            }
            break;
          }
          if (transitionType == 1) {
            fadeAlpha -= Engine.fromFixed(Engine.multiply(Config.fadeSpeed, frameTicks));
            if (fadeAlpha <= 0) {
              fadeAlpha = 0;
              done = 1;
            }
          }
          break;
        case 1:
          if (transitionType == 2) {
            // From a start of 180, the radius goes 148, 116, 84, 52, 20, -12, -44. The frame after
            // it reaches -44 reports done.
            if (transitionPos > -32) {
              transitionPos -= 32;
              break;
            }
            done = 1;
            break;
          }
          if (transitionType == 1) {
            if (transitionPos < Screen.centerY + (Screen.centerY >> 1)) {
              transitionPos += 32;
              break;
            }
            done = 1;
          }
          break;
        case 2:
          if (transitionType == 2) {
            if (transitionPos > 0) {
              transitionPos -= 10;
              if (transitionPos < 0) {
                transitionPos = 0;
              }
              break;
            }
            done = 1;
            break;
          }
          if (transitionType == 1) {
            if (transitionPos < Screen.width) {
              transitionPos += 10;
              if (transitionPos > Screen.width) {
                transitionPos = Screen.width;
              }
              break;
            }
            done = 1;
          }
          break;
        default:
          break;
      }
    }
    if (done != 0) {
      startTransition(0, 0);
      return false;
    }
    return true;
  }

  /**
   * Only a closing circle gets a start radius, 1.5 times centerY. Other kinds start from the
   * current transitionPos or fadeAlpha.
   */
  static void startTransition(int type, int style) {
    transitionType = type;
    transitionStyle = style;
    if (type == 2 && style == 1) {
      transitionPos = Screen.centerY + (Screen.centerY >> 1);
    }
  }

  /**
   * The fade draws a new full-screen tinted image each frame while alpha is above 0. The circle
   * centres on the player's screen position, offset by its bounds[1]. Blinds use one-pixel bands.
   */
  private void drawTransition() {
    if (transitionType == 1 || transitionType == 2) {
      switch (transitionStyle) {
        case 0:
          if (fadeAlpha > 0) {
            Engine.graphics.drawImage(createFadeImage(Screen.width, Screen.height, fadeColor, fadeAlpha), 0, 0, 0);
            return;
          }
          break;
        case 1: {
          Entity player = Entity.player;
          int centerX = Engine.fromFixed(player.x - Entity.cameraX);
          int centerY = Engine.fromFixed(player.y + player.bounds[1] - Entity.cameraY);
          drawCircleTransition(Engine.graphics, centerX, centerY, transitionPos);
          return;
        }
        case 2:
          drawBlindsTransition(Engine.graphics, 1);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Even bands cover from the left edge to transitionPos, and odd bands cover the same width in
   * from the right edge. At 0 nothing is covered, and at Screen.width everything is.
   */
  private static void drawBlindsTransition(Graphics graphics, int band) {
    if (band <= 0) {
      return;
    }
    graphics.setClip(0, 0, Screen.width, Screen.height);
    graphics.setColor(0);
    for (int i = 0; i < Screen.height / band + 1; i++) {
      if (i % 2 == 0) {
        graphics.fillRect(transitionPos - Screen.width, i * band, Screen.width, band);
      } else {
        graphics.fillRect(Screen.width - transitionPos, i * band, Screen.width, band);
      }
    }
  }

  /**
   * Blacks out everything outside a circle of the given radius, with a negative radius treated as
   * 0. Rings from radius to radius * 277 / 256 are drawn at three x offsets to close gaps,
   * triangles fill the corners of the bounding square, and rectangles cover the rest. Radius 100
   * draws rings 100 to 108 and 58 px corner triangles.
   */
  private static void drawCircleTransition(Graphics graphics, int centerX, int centerY, int radius) {
    int max = Math.max(radius, 0);
    int corner = 150 * max >> 8;
    graphics.setColor(0xff000000);
    for (int r = max; r < max * 277 >> 8; r++) {
      graphics.drawArc(centerX - r, centerY - r, 2 * r, 2 * r, 0, 360);
    }
    for (int r = max; r <= max * 277 >> 8; r++) {
      graphics.drawArc(centerX - r - 1, centerY - r, 2 * r, 2 * r, 0, 360);
    }
    for (int r = max; r <= max * 277 >> 8; r++) {
      graphics.drawArc(centerX - r + 1, centerY - r, 2 * r, 2 * r, 0, 360);
    }
    graphics.fillTriangle(centerX + max - corner, centerY - max, centerX + max, centerY - max, centerX + max, centerY - max + corner);
    graphics.fillTriangle(centerX + max - corner, centerY + max, centerX + max, centerY + max, centerX + max, centerY + max - corner);
    graphics.fillTriangle(centerX - max + corner, centerY + max, centerX - max, centerY + max, centerX - max, centerY + max - corner);
    graphics.fillTriangle(centerX - max + corner, centerY - max, centerX - max, centerY - max, centerX - max, centerY - max + corner);
    if (centerY - max > 0) {
      graphics.fillRect(0, 0, Screen.width, centerY - max);
    }
    if (centerX - max > 0) {
      graphics.fillRect(0, 0, centerX - max, Screen.height);
    }
    if (Screen.width - centerX + max > 0) {
      graphics.fillRect(centerX + max, 0, Screen.width - centerX + max, Screen.height);
    }
    if (Screen.height - centerY + max > 0) {
      graphics.fillRect(0, centerY + max, Screen.width, Screen.height - centerY + max);
    }
  }

  /**
   * Load step 1: a fresh table of 250 object slots, empty id maps, the base sprite mask and a
   * reset entity counter.
   */
  private static void resetLevelData() {
    menuBuffer = null;
    menuBackground = null;
    objects = new short[250][];
    objectsById.clear();
    entityTable.clear();
    objectCount = 0;
    spriteMask = 9218L;
    Entity.objectCounter = 0;
  }

  /**
   * Drops every entity list and the object tables so the level's data can be collected.
   */
  private static void releaseLevelData() {
    Entity.activeList = null;
    Entity.drawList = null;
    Entity.updateList = null;
    Entity.collisionList = null;
    Entity.companion = null;
    Entity.triggerList = null;
    Entity.entityList = null;
    Entity.spawnList = null;
    Entity.activeCount = 0;
    objectsById.clear();
    entityTable.clear();
    objects = null;
    objectCount = 0;
    Entity.triggerCount = 0;
    Entity.particles = null;
    Entity.tileCache = null;
    System.gc();
  }

  protected final void onShow() {
    super.onShow();
  }

  // Layout: player id, x, y; companion id, state, x, y; target id, state, x, y.
  static void saveCheckpoint(int entityId) {
    // Reuses one 20-int array. The player's y includes bounds[3] when flag 2 is set, and a missing
    // player, companion or target writes -1 in its first slot. startLevel passes -1, and a target
    // is written only when Entity.getById finds one.
    if (checkpoint == null) {
      checkpoint = new int[20];
    }
    int pos = 0;
    if (Entity.player == null) {
      checkpoint[pos++] = -1;
    } else {
      checkpoint[pos++] = Entity.player.id;
      if (Entity.player.hasFlag(2)) {
        checkpoint[pos++] = Engine.fromFixed(Entity.player.x);
        checkpoint[pos++] = Engine.fromFixed(Entity.player.y + Entity.player.bounds[3]);
      } else {
        checkpoint[pos++] = Engine.fromFixed(Entity.player.x);
        checkpoint[pos++] = Engine.fromFixed(Entity.player.y);
      }
      savedScore = Entity.stats[2];
    }
    if (Entity.companion == null) {
      checkpoint[pos++] = -1;
    } else {
      checkpoint[pos++] = Entity.companion.id;
      checkpoint[pos++] = Entity.companion.state;
      checkpoint[pos++] = Engine.fromFixed(Entity.companion.x);
      checkpoint[pos++] = Engine.fromFixed(Entity.companion.y);
    }
    Entity target = Entity.getById(entityId, false);
    if (target == null) {
      checkpoint[pos] = -1;
      return;
    }
    checkpoint[pos++] = entityId;
    checkpoint[pos++] = target.state;
    checkpoint[pos++] = Engine.fromFixed(target.x);
    checkpoint[pos] = Engine.fromFixed(target.y);
  }

  private static void restoreCheckpoint() {
    // Reads the layout back in order. The player's record gets the stored position before the
    // entity is fetched; the camera then follows the player and the score returns to savedScore.
    // The companion is created if needed, and for a stored state other than -1 that state is
    // written into record index 13 and the companion is fetched again. Finally the save is
    // reloaded.
    if (checkpoint != null) {
      int pos = 0;
      short[] playerObject = Entity.findObject(checkpoint[pos++]);
      if (playerObject != null) {
        playerObject[2] = (short) checkpoint[pos++];
        playerObject[3] = (short) checkpoint[pos++];
        Entity.player = Entity.getById(playerObject[1], true);
        if (Entity.player != null) {
          Entity.player.setPosition(Engine.toFixed(playerObject[2]), Engine.toFixed(playerObject[3]));
          Entity.attachCamera(Entity.player, true);
          Entity.stats[2] = savedScore;
        }
      }
      int companionId = checkpoint[pos++];
      short[] companionObject = Entity.findObject(companionId);
      if (companionId != -1) {
        int state = checkpoint[pos++];
        int x = Engine.toFixed(checkpoint[pos++]);
        int y = Engine.toFixed(checkpoint[pos++]);
        if (Entity.companion == null) {
          Entity.companion = Entity.create();
        }
        if (Entity.companion != null) {
          if (state != -1) {
            companionObject[13] = (short) state;
            Entity.companion = Entity.getById(companionObject[1], true);
          }
          Entity.companion.state = state;
          Entity.attachCamera(Entity.player, true);
          Entity.companion.setPosition(x, y);
          Entity.companion.reset();
        }
      }
      int targetId = checkpoint[pos++];
      if (targetId != -1) {
        int state = checkpoint[pos++];
        int x = Engine.toFixed(checkpoint[pos++]);
        int y = Engine.toFixed(checkpoint[pos]);
        Entity target = Entity.getById(targetId, true);
        if (target != null) {
          target.state = state;
          target.setPosition(x, y);
        }
      }
      try {
        GloftCAOF.screen.loadGame();
      } catch (Exception e) {}
    }
  }

  /**
   * Converts a fixed-point world position to screen pixels relative to the camera. Only the low
   * two flag bits are passed through.
   */
  static void drawSpriteAt(int slot, int anim, int frame, int x, int y, int flags) {
    sprites[slot].drawAnimFrame(Engine.graphics, anim, frame, Engine.fromFixed(x - Entity.cameraX), Engine.fromFixed(y - Entity.cameraY), flags & 3);
  }

  /**
   * Builds a new width by height ARGB image on each call, with every pixel set to color at the
   * given alpha.
   */
  private static Image createFadeImage(int width, int height, int color, int alpha) {
    int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = alpha << 24 | color;
    }
    return Image.createRGBImage(pixels, width, height, true);
  }
}
