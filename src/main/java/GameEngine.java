/*
 * Runs the game's screens as a state machine keyed by screenState and draws them frame by frame on
 * a canvas. The constructor measures the screen and restores the player name, settings and local
 * score tables from the record store. It then starts run as the frame loop, plus a second thread
 * that loads sprites and wrapped texts and then moves to the splash screen. Each frame, run calls
 * update, which applies a menu choice queued by keyPressed or onSelect through handleMenuSelect,
 * lets onStateChanged prepare a state once on entry, and then draws that state; with a back buffer
 * this happens on the loop thread, otherwise inside paint. stateTimer is an animation step while
 * drawWindow opens a window (below 2000) and then marks what is already drawn (2000, 2999 to 3001,
 * 9000, 10000), which is why input handlers assign it exact values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so the constructor can run this same object as the frame-loop thread; the
 * canvas behaviour, soft keys, sounds and shared fonts come from GameCanvas.
 */
public class GameEngine extends GameCanvas implements Runnable {
    /**
     * Divisor of lineHeight for the row pitch in drawList and in the scroll key handling, so at 1
     * text rows sit one full line height apart; as an integer divisor it must not be zero.
     */
    public static int mode = 1;
    public static int frameCounter = 0;
    public static boolean musicOn = true;

    /**
     * Holds the same five texts as scoreModeItems but is a separate array, because
     * handleMenuSelect tells menus apart with equals, which for arrays compares identity; the two
     * lists therefore lead to different actions.
     */
    public static final String[] playModeItems = {TextTable.getText(35), TextTable.getText(36), TextTable.getText(37), TextTable.getText(38), TextTable.getText(39)};
    public static final String[] scoreModeItems = {TextTable.getText(35), TextTable.getText(36), TextTable.getText(37), TextTable.getText(38), TextTable.getText(39)};
    /**
     * Its three entries map to levelChoice 0, 1 and 2, which index rankLabels on screen state 11.
     */
    public static final String[] levelMenuItems = {TextTable.getText(53), TextTable.getText(54), TextTable.getText(55)};
    /**
     * Not final because updateSoundLabel rewrites its only element with the current on or off
     * text.
     */
    public static String[] optionsMenuItems = {TextTable.getText(71)};
    /**
     * Index 0 turns sound on and any other index turns it off, as handled in handleMenuSelect.
     */
    public static final String[] soundToggleItems = {TextTable.getText(32), TextTable.getText(33)};
    /**
     * Choosing index 0 moves to state 21, whose onStateChanged case calls submitScore; the other
     * entry returns to the main menu.
     */
    public static final String[] confirmItems = {TextTable.getText(80), TextTable.getText(81)};

    /**
     * These one-element arrays serve as currentMenu on non-menu screens, so a back press (index
     * 1000 from onSelect) reaches the matching branch of handleMenuSelect.
     */
    public static final String[] scoreKey = {"score"};
    public static final String[] helpKey = {"help"};
    public static final String[] aboutKey = {"about"};

    public static boolean soundEnabled = true;
    public static boolean hapticsEnabled = true;

    /**
     * Each entry is a colour tag of the form #RRGGBB#; drawMenuList paints a swatch for it instead
     * of text, and the chosen index is stored in colorScheme.
     */
    public static final String[] colorTags = {"#6AAA3C#", "#E95E91#", "#FFD91C#", "#188FD9#"};

    /**
     * The list drawn on state 2 and handed to queueMenu when a row is confirmed.
     */
    public String[] currentMenu = GameCanvas.mainMenuItems;

    public static String gameCode;
    public static String highscoreUrl;
    public static String portalCode;
    /**
     * Selects which branch of update draws the frame; onStateChanged runs once each time it
     * differs from previousState.
     */
    public static int screenState = 0;
    /**
     * Per-state counter, reset on state changes, used both as an animation step and as a marker of
     * how far a screen has been drawn.
     */
    public static int stateTimer = 0;
    public static int idleLimit = 500;
    public boolean hasPending = false;
    public int sceneIndex = 0;

    public long lastTick = 0L;
    public boolean requestLocked = false;

    public Vector messages = new Vector();
    /**
     * Target frame time in milliseconds used by run; update sets it to 100 on state 1 and to 40 on
     * every other state.
     */
    public static int frameDelay = 40;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Created only when GameCanvas.musicRequested is set; update then draws into backGraphics on
     * the loop thread and paint only copies the image.
     */
    public static Image backBuffer = null;
    public static SpriteImage borderSprite = null;
    public static SpriteImage cursorSprite = null;
    public static SpriteImage slash = null;
    public static SpriteImage bottomLogo = null;
    public static SpriteImage logo = null;
    public static SpriteImage cornerLogo = null;
    public static SpriteImage unusedSprite = null;
    public static SpriteImage arrowSprite = null;
    public static SpriteImage softKeyIcons = null;
    public static SpriteImage aboutSprite = null;
    public static SpriteImage pillIcons = null;
    public static SpriteImage countdownSprite = null;
    public static SpriteImage goSprite = null;
    public static SpriteImage clockSprite = null;
    /**
     * Set by the constructor; the loader thread and the name form's command listener reach the
     * engine through it.
     */
    public static GameEngine instance = null;

    public static Graphics backGraphics = null;
    public GameMidlet midlet = null;
    public GameWorld world = null;

    public static boolean initialized = false;
    public static int sceneCounter = 0;
    /**
     * Three wrapped texts, indexed by levelChoice and shown on state 11.
     */
    public static String[][] rankLabels = new String[3][];
    public static String[] footerItems = null;
    /**
     * Six slots, of which initResources fills the first five; state 14 draws the one indexed by
     * selectedMode.
     */
    public static String[][] helpLines = new String[6][];
    /**
     * Direction recorded while the active unit already has a queued turn; -1 means none.
     */
    public int lastDirection = -1;
    public long idleSince = 0L;
    /**
     * Tutorial flags for the four directions, indexed by the value world.move receives for that
     * key when not rotated: 0 down, 1 left, 2 up, 3 right.
     */
    public boolean[] keysHeld = {false, false, false, false};
    public int selectedMode = 0;
    public static int colorScheme = 0;
    public int selectedSlot = 0;

    public boolean redrawNeeded = false;
    public long startTime = System.currentTimeMillis();

    /**
     * Highlighted row of currentMenu; onSelect stores the sentinel 1000 here to signal a back
     * press.
     */
    public short menuCursor = 0;
    public int selectedItem = -1;
    public static Image menuImage = null;
    /**
     * The items array last rendered into menuImage, compared by identity so a different array
     * triggers a fresh render.
     */
    private String[] cachedItems = null;
    /**
     * The four window bounds are rewritten by drawWindow on every call and read by the content
     * drawers only after it returns true.
     */
    public int windowLeft = 0;
    public int windowTop = 0;
    public int windowRight = 0;
    public int windowBottom = 0;
    public int selectedRow = -1;
    public boolean inGame = false;
    public boolean paused = false;
    /**
     * Index of the first row shown by drawList and drawScoreTable; keyPressed keeps it inside the
     * list length.
     */
    public int scrollOffset = 0;
    public String[] scrollItems = null;
    public int visibleRows = 0;
    public boolean titleShown = true;
    private int tickAccum = 0;
    public static int tick = 0;

    public static boolean tutorialActive = false;
    public static boolean returnToTitle = false;
    /**
     * Built while screenWidth is still 0; initResources replaces the table with texts wrapped to
     * the measured width minus labelWidthInset, and drawResultScreen indexes it by tutorialStep.
     */
    public static String[][] menuLabels = {
            wrapText(TextTable.getText(60), GameEngine.screenWidth, GameCanvas.boldFont),
            wrapText(TextTable.getText(61), GameEngine.screenWidth, GameCanvas.boldFont),
            wrapText(TextTable.getText(62), GameEngine.screenWidth, GameCanvas.boldFont),
            wrapText(TextTable.getText(63), GameEngine.screenWidth, GameCanvas.boldFont),
            wrapText(TextTable.getText(64), GameEngine.screenWidth, GameCanvas.boldFont),
            wrapText(TextTable.getText(65), GameEngine.screenWidth, GameCanvas.boldFont)};
    /**
     * -1 before the tutorial starts; state 17 raises it step by step up to 5, and it indexes the
     * six entries of menuLabels.
     */
    public short tutorialStep = -1;

    public static final Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int fontHeight = GameEngine.menuFont.getHeight();
    public static final int titleHeight = GameEngine.fontHeight;
    public int pendingScore = 0;
    public long splashStart = 0L;
    public int levelChoice = 0;
    public int sceneStart = 0;
    public int dropCount = 0;
    /**
     * Bonus still to be moved into the score by drawEndScreen, which takes off 133 per frame.
     */
    public int scoreDelta = 0;
    public static final String emptyName = TextTable.getText(69);
    /**
     * Per game mode, twenty slots holding ten ranks: a String name in each even slot and its
     * Integer score in the next odd slot.
     */
    public static Object[][] localScores = new Object[GameWorld.modeCount][20];
    /**
     * Same layout as localScores; readScoreEntry sets both slots of a pair to null for ranks the
     * server did not send.
     */
    public static Object[][] onlineScores = new Object[GameWorld.modeCount][20];

    public static Form nameForm = null;
    public static TextField nameField = null;
    public static int lineGap = 2;
    public int optionIndex = 0;
    public String[] textLines = null;

    public boolean pendingOpen = false;

    public static boolean spritesEnabled = true;
    public static boolean uploadEnabled = false;
    /**
     * Upper bound for the name text field set up in initResources.
     */
    public static int maxNameLength = 8;
    public static Graphics menuGraphics = null;
    public static int labelWidthInset = 30;
    /**
     * Cleared before super.keyPressed; if it is true after that call, the key is not processed any
     * further here.
     */
    public boolean keyHandled = false;
    public static boolean canvasReady = false, resumed = false, resumedInResult = false;
    public boolean resetMenu = false;
    /**
     * Progress on the end screens 13, 15 and 16: 0 shows the banner, 1 resets counters and moves
     * to 2, and 2 runs drawEndScreen.
     */
    public int resultPhase = 0;
    public int lastKeyCode = 0;
    /**
     * When true, key codes are compared to 21 by absolute value, so a negative code for that key
     * is also treated as the confirm action.
     */
    public static boolean negativeKeys = false;
    public static boolean pendingFade = false;
    public static boolean fadeFinished = false;
    /**
     * Set by showNotify and hideNotify; update does nothing while the canvas is hidden.
     */
    public static boolean visible = false;

    public String statusText = "";

    public static int soundId = -1;

    /**
     * queueMenu stores a choice here from the input side; update applies it on the next frame, and
     * further choices are ignored until handleMenuSelect clears the flag.
     */
    public boolean menuPending = false;
    public String[] pendingMenu = null;
    public int pendingMenuIndex = -1;
    public long lastFrameTime = 0L;

    /**
     * State entered after a score mode is chosen: 9 for the local tables, 23 for the online ones.
     */
    public int targetState = -1;

    public static int textOffsetY = 0;
    public static boolean clearNeeded = false;
    /**
     * State for which onStateChanged last ran; lastState keeps the one before it.
     */
    public int previousState = -1;
    /**
     * Copied into stateTimer on each state change, then reset to 0.
     */
    public static int pendingState = 0;
    public int lastState = -1;
    public boolean rendering = false;
    public long unusedTimer = 0L;

    public static int offsetY = 0;
    public static boolean forceRedraw = false;

    public static int timedEventDelay = 50;

    public static int skipFrames = 0;
    public boolean onlineLoaded = false;
    public static int unusedIndex = 0;
    public String[] resultItems = null;

    public static boolean redrawDone = false;

    /**
     * Restored by loadScores, written by saveScores and used as the name sent with a score
     * submission.
     */
    public static String playerName = TextTable.getText(69);

    public static boolean running = true;
    public static long frameTime = System.currentTimeMillis();

    /**
     * Indexed by world.gameMode when a score is submitted; readScoreEntry matches group names
     * against these in lower case.
     */
    public static final String[] gameModeNames = {"arcade", "versus", "battle", "survival", "classic"};

    public String lastMessage = "";

    /**
     * Requests a collection first so the printed free memory reflects reclaimed objects.
     */
    public static void logMemory() {
        System.gc();    // Recycle some memory
        System.out.println(Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
    }

    /**
     * Order matters: screen size is read first because the loader and update use it, and
     * loadScores runs before updateSoundLabel because the label reads the soundEnabled value
     * loadScores restores.
     */
    public GameEngine(GameMidlet midlet) {
        instance = this;
        this.midlet = midlet;
        // A separate GameCanvas used only to set up sounds and read the display size.
        GameCanvas uiCanvas = new GameCanvas();
        uiCanvas.initSounds();
        screenWidth = uiCanvas.getWidth();
        screenHeight = uiCanvas.getHeight();
        Object spare = null;
        System.gc();

        // State 5 draws the loader bar only when its computed width differs from stateTimer, so -1
        // forces the first frame to draw.
        screenState = 5;
        stateTimer = -1;
        if (GameCanvas.musicRequested) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
        }

        loadScores();
        updateSoundLabel();
        // The frame loop starts before the loader thread so loading progress is drawn while
        // resources come in.
        Thread t = new Thread(this);
        t.start();

        // Loads resources off the frame thread, then moves to splash state 10, which after 1500 ms
        // moves on to state 7.
        Thread initThread = new Thread() {
            public void run() {
                initResources();

                // Polls every 5 ms while state 18 (name entry form) or 24 is showing, so the
                // splash does not replace those screens.
                while (screenState == 18 || screenState == 24)
                    try {
                        synchronized (this) {
                            wait(5L);
                        }
                    } catch (Exception e) {
                    }

                instance.stateTimer = 0;
                instance.screenState = 10;
            }
        };
        initThread.start();
    }

    /**
     * Builds the options entry as the sound label, a colon and the on or off text, for example
     * label: on.
     */
    private void updateSoundLabel() {
        optionsMenuItems[0] = new StringBuffer().append(TextTable.getText(71)).append(": ").append(TextTable.getText(soundEnabled ? 32 : 33)).toString();
    }

    /**
     * Shows the loading state 14 while a new GameWorld is built on its own thread; world is
     * cleared first so state 14 takes its loading branch until the new world exists and reports
     * loaded. onStateChanged later replaces stateTimer with pendingState on the actual state
     * change.
     */
    public void startLevel(int gameMode) {
        screenState = 14;
        stateTimer = 1;
        world = null;
        System.gc();
        new Thread() {
            public int startValue = 0;

            // Stores the mode in a field before start, so run reads the value that was passed in.
            public void startWith(int startValue) {
                this.startValue = startValue;
                start();
            }

            public void run() {
                frameDelay = 100;
                // world is assigned only once construction has finished, which is when state 14
                // can see it.
                world = new GameWorld(instance, midlet, startValue);
                inputSent = false;
            }
        }.startWith(gameMode);
    }

    /**
     * Guarded by initialized, which is set only at the very end, so an exception part way through
     * leaves it false and a later call starts over; the catch at the end swallows the failure.
     */
    public static void initResources() {
        if (!initialized) {
            try {
                ImageBank.preloadSprites();
                SaveData.loadTiles();
                GameWorld.loadResources();

                slash = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_SNAKE_BIG));
                cursorSprite = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_SELECTER));
                cursorSprite.batching = spritesEnabled;
                // drawWindow draws with these tiles: column 0 for left corners, column 3 for right
                // corners, column 1 for edges, row 0 for the top and row 1 for the bottom.
                borderSprite = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_MENU_TILES), 4, 2, 1);
                logo = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_SNAKE_LOGO));
                bottomLogo = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_MACROSPACE));
                cornerLogo = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_MACROSPACE_ICON));

                arrowSprite = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_MENU_ARROW), 2, 1, 1);
                arrowSprite.batching = spritesEnabled;
                softKeyIcons = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_TOOLTIPS), 2, 1, 1);

                aboutSprite = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_BASE_LOGO), 2, 1, 1);

                pillIcons = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_PILL_ICONS), 3, 1, 1);
                countdownSprite = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_1_2_3), 3, 1, 1);
                goSprite = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_GO));

                clockSprite = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_CLOCK));

                // Form for entering a name after a high score; its field is capped at
                // maxNameLength, prefilled with playerName, and its commands go to the engine.
                nameForm = new Form(TextTable.getText(58));
                nameForm.append(nameField = new TextField(TextTable.getText(59), "", 10, TextField.ANY));
                nameField.setMaxSize(maxNameLength);
                nameField.setString(playerName);
                if (GameCanvas.exitCommand != null) nameForm.addCommand(GameCanvas.exitCommand);
                nameForm.addCommand(GameCanvas.okCommand);
                nameForm.setCommandListener(instance);

                rankLabels[0] = wrapText(TextTable.getText(8), screenWidth - 20, boldFont);
                // The second rank text depends on musicOn.
                rankLabels[1] = wrapText(TextTable.getText(musicOn ? 9 : 10), screenWidth - 20, boldFont);
                rankLabels[2] = wrapText(TextTable.getText(11), screenWidth - 20, boldFont);
                footerItems = wrapText(TextTable.getText(7), screenWidth - 20, boldFont);

                // Help texts are wrapped only 5 px narrower than the screen, while the rank and
                // footer texts above lose 20 px.
                helpLines[0] = wrapText(TextTable.getText(12), screenWidth - 5, boldFont);
                helpLines[1] = wrapText(TextTable.getText(13), screenWidth - 5, boldFont);
                helpLines[2] = wrapText(TextTable.getText(14), screenWidth - 5, boldFont);
                helpLines[3] = wrapText(TextTable.getText(15), screenWidth - 5, boldFont);
                helpLines[4] = wrapText(TextTable.getText(16), screenWidth - 5, boldFont);
                menuLabels = new String[][]{wrapText(TextTable.getText(60), screenWidth - labelWidthInset, boldFont), wrapText(TextTable.getText(61), screenWidth - labelWidthInset, boldFont), wrapText(TextTable.getText(62), screenWidth - labelWidthInset, boldFont),
                        wrapText(TextTable.getText(63), screenWidth - labelWidthInset, boldFont), wrapText(TextTable.getText(64), screenWidth - labelWidthInset, boldFont), wrapText(TextTable.getText(65), screenWidth - labelWidthInset, boldFont)};

                // Each application property is read in its own try, so one failure does not skip
                // the others; a missing value falls back to a built-in default and a present one
                // is trimmed.
                try {
                    highscoreUrl = ((MIDlet) GameMidlet.instance).getAppProperty("ProvisionX-Highscore-Url");
                    if (highscoreUrl == null) {
                        highscoreUrl = "http://highscores.example/connectx/in";
                    } else highscoreUrl = highscoreUrl.trim();
                } catch (Exception e) {
                }
                try {
                    portalCode = ((MIDlet) GameMidlet.instance).getAppProperty("ProvisionX-Highscore-portalCode");
                    if (portalCode == null) portalCode = "DefaultPortal";
                    else portalCode = portalCode.trim();
                } catch (Exception e) {
                }

                try {
                    gameCode = ((MIDlet) GameMidlet.instance).getAppProperty("ProvisionX-Highscore-gameCode");

                    if (gameCode == null) gameCode = "GAME_CODE";
                    else gameCode = gameCode.trim();

                } catch (Exception e) {
                }

                try {
                    String upload = ((MIDlet) GameMidlet.instance).getAppProperty("ms-highscoreUpload");
                    // Upload is on when the trimmed property contains the character 1 anywhere, so
                    // 1 and 01 both enable it and 0 does not.
                    if (upload != null && upload.trim().indexOf("1") != -1) uploadEnabled = true;
                } catch (Exception e) {
                }

                initialized = true;
                logMemory();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Without a back buffer the frame is drawn here by update with the paint Graphics; with one,
     * the loop thread has already drawn offscreen and this only copies the image. The clip is
     * reset before batched sprites are flushed so the last clip set by a drawer does not cut them.
     */
    public void paint(Graphics g) {
        try {
            // In this mode run's own update call returns true at once because it has no Graphics,
            // which makes run request the repaint that leads here.
            if (!musicRequested) {
                update(System.currentTimeMillis(), g);
            }
            if (musicRequested) {
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            super.paint(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (spritesEnabled) SpriteImage.flushBatches(g, null);
        } catch (Exception e) {
        }
    }

    /**
     * Maps a key to an action and applies it to the current state; state 8 ignores keys, and input
     * on screens that are still opening is limited by paused and stateTimer thresholds.
     */
    public void keyPressed(int keyCode) {
        if (screenState == 8) return;
        int changed = 0;
        keyHandled = false;
        super.keyPressed(keyCode);
        if (keyHandled) return;

        int action;
        // 21 is the soft key code handled as "more"
        if ((negativeKeys ? Math.abs(keyCode) : keyCode) != 21 && !paused) {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
                // Keys without a game action make getGameAction throw; they are treated as FIRE.
                action = Canvas.FIRE;
            }
        } else action = 21;
        lastKeyCode = keyCode;
        // Number keys 2, 4, 6 and 8 override the game action so they always steer.
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                action = Canvas.UP;
                break;
            case Canvas.KEY_NUM4:
                action = Canvas.LEFT;
                break;
            case Canvas.KEY_NUM6:
                action = Canvas.RIGHT;
                break;
            case Canvas.KEY_NUM8:
                action = Canvas.DOWN;
                break;
            default:
                break;
        }

        // In play, a key only records lastDirection while the active unit has a queued turn;
        // otherwise it moves at once. A rotated world swaps opposite directions: for example LEFT
        // gives move(3), the value RIGHT gives when not rotated.
        if (screenState == 1) {
            if (!world.board.activeUnit.dying) {
                if (world.board.activeUnit.queuedTurn != -1) {
                    switch (action) {
                        case Canvas.UP:
                            if (world.rotated) {
                                lastDirection = 0;
                                break;
                            }
                            lastDirection = 2;
                            break;
                        case Canvas.LEFT:
                            if (world.rotated) {
                                lastDirection = 3;
                                break;
                            }
                            lastDirection = 1;
                            break;
                        case Canvas.RIGHT:
                            if (world.rotated) {
                                lastDirection = 1;
                                break;
                            }
                            lastDirection = 3;
                            break;
                        case Canvas.DOWN:
                            if (world.rotated) {
                                lastDirection = 2;
                                break;
                            }
                            lastDirection = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    // In the tutorial's second level, pressing all four directions skips ahead
                    switch (action) {
                        case Canvas.UP:
                            if (tutorialActive && tutorialStep == 1 && !world.board.activeUnit.dying) {
                                keysHeld[2] = true;
                            }
                            if (world.rotated) {
                                world.move(0);
                                break;
                            }
                            world.move(2);
                            break;
                        case Canvas.LEFT:
                            if (tutorialActive && tutorialStep == 1 && !world.board.activeUnit.dying) {
                                keysHeld[1] = true;
                            }
                            if (world.rotated) {
                                world.move(3);
                                break;
                            }
                            world.move(1);
                            break;
                        case Canvas.RIGHT:
                            if (tutorialActive && tutorialStep == 1 && !world.board.activeUnit.dying) {
                                keysHeld[3] = true;
                            }
                            if (world.rotated) {
                                world.move(1);
                                break;
                            }
                            world.move(3);
                            break;
                        case Canvas.DOWN:
                            if (tutorialActive && tutorialStep == 1 && !world.board.activeUnit.dying) {
                                keysHeld[0] = true;
                            }
                            if (world.rotated) {
                                world.move(2);
                                break;
                            }
                            world.move(0);
                            break;
                        default:
                            break;
                    }
                    // Once all four directions have been pressed in tutorial step 1, the tutorial
                    // message state 17 opens and the flags start over.
                    if (keysHeld[0] && keysHeld[1] && keysHeld[2] && keysHeld[3] && tutorialActive && tutorialStep == 1) {
                        stateTimer = 0;
                        screenState = 17;
                        keysHeld = new boolean[]{false, false, false, false};
                    }
                }
            }
        } else if (screenState != 2 && screenState != 20 || paused || menuPending) {
            if (!paused && (screenState == 23 || screenState == 12 || screenState == 9 || screenState == 11 || screenState == 17) && keyCode != 22) {
                try {
                    switch (action) {
                        case Canvas.UP:
                            // Scrolling waits for the window to be open (2000 or more). Setting
                            // 2999 forces a repaint because drawScoreTable redraws while
                            // stateTimer is below 3000 and drawList while it is below 10000.
                            if (stateTimer >= 2000) {
                                scrollOffset--;
                                if (scrollOffset < 0) scrollOffset = 0;
                                stateTimer = 2999;
                            }
                            break;
                        case Canvas.DOWN:
                            if (stateTimer >= 2000) {
                                stateTimer = 2999;
                                scrollOffset++;
                                // Defaults to 10 rows because drawScoreTable clears scrollItems
                                // and its tables have ten ranks. Example: 12 items and 6 visible
                                // rows allow offsets up to 6; with 4 items the clamp gives -2,
                                // which the next check turns into 0.
                                int itemCount = 10;
                                if (scrollItems != null) itemCount = scrollItems.length;
                                if (screenState == 9) visibleRows = 6;
                                if (scrollOffset > itemCount - visibleRows)
                                    scrollOffset = itemCount - visibleRows;
                                if (visibleRows > itemCount) scrollOffset = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // Menu rows move only once drawScrollWindow has marked the menu drawn (3000 or more);
            // writing 3000 makes it redraw the rows at the new cursor, which it does only at
            // exactly 3000.
            switch (action) {
                case Canvas.UP:
                    if (stateTimer >= 3000) {
                        menuCursor--;
                        if (menuCursor < 0) menuCursor = 0;
                        stateTimer = 3000;
                    }
                    break;
                case Canvas.DOWN:
                    if (stateTimer >= 3000) {
                        stateTimer = 3000;
                        menuCursor++;
                        if (menuCursor == currentMenu.length) menuCursor = (short) (currentMenu.length - 1);
                    }
                    break;
                default:
                    break;
            }
        }
        // On the intro state 7, FIRE or key 5 skips to state 8 after the first 50 counter steps.
        if (screenState == 7 && stateTimer > 50 && (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) && !paused) {
            stateTimer = 0;
            screenState = 8;
            return;
        }
        // Handles the confirm action per state; nothing here runs while paused.
        if ((action == 21 || action == Canvas.FIRE || screenState == 2 && action == Canvas.FIRE) && !paused) {
            if (screenState == 1 && !paused) {
                // In play, confirm only marks a redraw and, while the world waits, records when it
                // began waiting.
                redrawNeeded = true;
                if (world.started) {
                    if (world.waiting) {
                        idleSince = System.currentTimeMillis();
                    }
                } else if (inGame) {
                }
            } else if (stateTimer >= 2000 && screenState == 9 && super.leftSoftKeyVisible && !paused) {
                if (uploadEnabled) {
                    screenState = 20;
                    stateTimer = 0;
                } else showMenu(GameCanvas.mainMenuItems);
            } else if (screenState != 16 && screenState != 13 && screenState != 15 || !world.waiting || paused) {
                // Closing a tutorial message resumes the world and advances to the next step;
                // after step 5 the tutorial ends on state 15 with a zero score and resultPhase 1,
                // which skips the banner.
                if (screenState == 17 && !paused) {
                    world.lastTime = System.currentTimeMillis();
                    world.started = true;
                    world.waiting = false;
                    lastDirection = -1;
                    world.dirty = true;
                    if (tutorialStep < 5) {
                        tutorialStep++;
                        screenState = 1;
                        stateTimer = 0;
                    } else {
                        stateTimer = 0;
                        world.score = 0;
                        dropCount = 0;
                        screenState = 15;
                        resultPhase = 1;
                    }
                } else if (screenState != 2 && screenState != 20 || paused || menuPending) {
                    // A text screen opens the menu given to showText; state 4 starts the game once
                    // its window has opened.
                    if (screenState == 22 && !paused && !menuPending) {
                        showMenu(resultItems);
                    } else if (screenState == 4 && stateTimer >= 2000 && !paused) {
                        stateTimer = 0;
                        titleShown = true;
                        screenState = 1;
                        world.begin();
                    }
                } else {
                    // On a menu, confirm queues the highlighted row; update applies it on the next
                    // frame.
                    queueMenu(currentMenu, menuCursor);
                    selectedItem = -1;
                }
            } else if (world.waiting && resultPhase == 0) {
                resultPhase = 1;
                world.waiting = false;
                stateTimer = 0;
                dropCount = 0;
            }
        }
    }

    public void showNotify() {
        visible = true;
        super.showNotify();
    }

    public void hideNotify() {
        visible = false;
        super.hideNotify();
    }

    /**
     * Keeps the first choice; later calls are ignored until handleMenuSelect clears menuPending at
     * its end.
     */
    public void queueMenu(String[] menuItems, int index) {
        if (!menuPending) {
            menuPending = true;
            pendingMenu = menuItems;
            pendingMenuIndex = index;
        }
    }

    /**
     * Applies a menu choice on the loop thread. Menus are told apart by array identity, index 1000
     * means back and then item stays empty, and main and pause menu rows are matched by their
     * text. Several of the checks below are independent ifs, so one call can pass through more
     * than one of them.
     */
    public void handleMenuSelect(final String[] menuItems, final int index) {
        String item = "";
        if (index < 1000) item = menuItems[index];
        // Text 51 quits; text 52, or back on the pause menu, resumes play; any other row opens the
        // matching submenu or screen.
        if (menuItems.equals(pauseMenuItems) || menuItems.equals(mainMenuItems)) {
            if (item.equals(TextTable.getText(51))) {
                GameMidlet.shutdown();
                midlet.notifyDestroyed();
            } else if (!item.equals(TextTable.getText(52)) && (!menuItems.equals(pauseMenuItems) || index != 1000)) {
                if (item.equals(TextTable.getText(45))) {
                    tutorialActive = false;
                    showMenu(playModeItems);
                } else if (!item.equals(TextTable.getText(48)) && !item.equals(TextTable.getText(73))) {
                    if (item.equals(TextTable.getText(50))) {
                        screenState = 12;
                        currentMenu = helpKey;
                        selectedItem = -1;
                    } else if (item.equals(TextTable.getText(49))) {
                        showMenu(levelMenuItems);
                    } else if (item.equals(TextTable.getText(47))) {
                        showMenu(optionsMenuItems);
                    } else if (item.equals(TextTable.getText(46))) {
                        // The tutorial always runs in mode 0 and starts from step -1.
                        tutorialStep = -1;
                        selectedMode = 0;
                        tutorialActive = true;
                        startLevel(selectedMode);
                        titleShown = true;
                    }
                } else if (item.equals(TextTable.getText(48))) {
                    targetState = 9;
                    showMenu(scoreModeItems);
                } else {
                    targetState = 23;
                    if (onlineLoaded) {
                        showMenu(scoreModeItems);
                    } else {
                        screenState = 19;
                    }
                }
            } else {
                // Resuming returns to state 1 and restarts the world.
                titleShown = true;
                stateTimer = 0;
                screenState = 1;
                world.dirty = true;
                super.leftSoftKeyVisible = true;
                world.resume();
                frameDelay = 100;
            }
        }
        if (menuItems.equals(confirmItems)) {
            if (index == 0) {
                screenState = 21;
            } else {
                showMenu(GameCanvas.mainMenuItems);
            }
        }

        // Only optionIndex 0 (sound) is handled; turning sound on plays sound 0 as feedback. The
        // options menu is reopened and its label rewritten.
        if (menuItems.equals(soundToggleItems)) {
            if (index == 1000) {
                showMenu(optionsMenuItems);
            } else {
                boolean newValue = false;
                if (index == 0) newValue = true;
                switch (optionIndex) {
                    case 0:
                        if (newValue != soundEnabled) {
                            soundEnabled = newValue;
                            if (!newValue) {
                                stopSound();
                                break;
                            }
                            playSound(0, 0);
                        }
                        break;
                    default:
                        break;
                }
                showMenu(optionsMenuItems);
                updateSoundLabel();
            }
        }
        // Opens the on/off choice with the cursor on the current setting: 0 when sound is on, 1
        // when off.
        if (menuItems.equals(optionsMenuItems)) {
            if (index == 1000) {
                showMenu(GameCanvas.mainMenuItems);
            } else {
                optionIndex = index;
                switch (index) {
                    case 0:
                        menuCursor = (short) (soundEnabled ? 0 : 1);
                        break;
                    default:
                        break;
                }
                setMenu(soundToggleItems, menuCursor);
            }
        }
        // Shows the chosen rank text on state 11. currentMenu becomes helpKey, so a later back
        // press reaches the helpKey branch, which returns to this level menu because the state is
        // not 12.
        if (menuItems.equals(levelMenuItems)) {
            selectedItem = -1;
            currentMenu = helpKey;
            screenState = 11;
            stateTimer = 0;
            if (item.equals(TextTable.getText(53)))
                levelChoice = 0;
            else if (item.equals(TextTable.getText(54)))
                levelChoice = 1;
            else if (item.equals(TextTable.getText(55)))
                levelChoice = 2;
        }
        // A chosen mode index becomes selectedSlot, which picks the table row in localScores or
        // onlineScores; back returns to the main menu.
        if (menuItems.equals(scoreModeItems)) {
            stateTimer = 0;
            if (index == 1000) {
                showMenu(GameCanvas.mainMenuItems);
            } else {
                setSoftKeys(false, true);
                screenState = targetState;
                currentMenu = scoreKey;
                menuCursor = 0;
                selectedItem = -1;
                selectedSlot = index;
            }
        } else if (menuItems.equals(colorTags)) {
            switch (index) {
                case 1000:
                    showMenu(playModeItems);
                    break;
                default:
                    colorScheme = index;
                    startLevel(selectedMode);
                    stateTimer = 0;
                    titleShown = true;
                    break;
            }
        } else if (menuItems.equals(playModeItems)) {
            if (1000 == index) {
                menuCursor = 0;
                showMenu(GameCanvas.mainMenuItems);
            } else if (playModeItems.length - 1 == index) {
                selectedMode = 4;
                startLevel(selectedMode);
                stateTimer = 0;
                titleShown = true;
            } else {
                selectedMode = index;
                showMenu(colorTags);
            }
        } else if (menuItems.equals(scoreKey)) {
            if (index == 1000) {
                if (previousState != 16 && previousState != 15) {
                    showMenu(scoreModeItems);
                } else showMenu(GameCanvas.mainMenuItems);
                setSoftKeys(true, true);
            }
        } else if (menuItems.equals(helpKey)) {
            if (index == 1000) {
                if (screenState == 12) {
                    if (!inGame)
                        setSoftKeys(true, false);
                    showMenu(GameCanvas.mainMenuItems);
                } else {
                    showMenu(levelMenuItems);
                    setSoftKeys(true, true);
                }
            }
        } else if (menuItems.equals(levelMenuItems) && index == 1000) {
            showMenu(GameCanvas.mainMenuItems);
            if (inGame)
                setSoftKeys(true, true);
            else
                setSoftKeys(true, false);
        }
        menuPending = false;
    }

    /**
     * Opens the pause menu at the shorter 40 ms frame delay and hides the left soft key; paused
     * blocks game input until play resumes.
     */
    public void pauseGame() {
        frameDelay = 40;
        super.leftSoftKeyVisible = false;
        paused = true;
        redrawNeeded = true;
        if (inGame) {
            world.dirty = true;
        }
        showMenu(GameCanvas.pauseMenuItems);
    }

    public void showMenu(String[] items) {
        setMenu(items, 0);
    }

    /**
     * Opens a menu with its window animation (stateTimer 0). During a game, mainMenuItems is swapped
     * for the in-game menu.
     */
    public void setMenu(String[] items, int index) {
        if (items == GameCanvas.mainMenuItems) {
            if (inGame) {
                items = GameCanvas.pauseMenuItems;
                setSoftKeys(true, true);
            } else {
                setSoftKeys(true, false);
            }
        } else setSoftKeys(true, true);
        // The short cursor also holds the 1000 sentinel used for back.
        menuCursor = (short) index;
        stateTimer = 0;
        currentMenu = items;
        screenState = 2;
    }

    /**
     * Draws the text twice in colour 0, one pixel right and one pixel down, then in the given
     * colour on top, giving a one-pixel shadow.
     */
    public void drawOutlinedString(Graphics g, String string, int x, int y, int color, int anchor) {
        applyColor(g, 0);
        g.drawString(string, x + 1, y, anchor);
        g.drawString(string, x, y + 1, anchor);
        applyColor(g, color);
        g.drawString(string, x, y, anchor);
    }

    /**
     * Draws every row, one lineHeight apart from offset; it is used for direct drawing and also
     * for rendering the whole list into menuImage. rightImg is placed at the window's right edge,
     * centred on the window height.
     */
    public void drawMenuList(Graphics g, String[] items, int left, int top, int width, int height, int selectedItem, SpriteImage rightImg, int offset) {
        int halfWidth = (width >> 1), halfHeight = (height >> 1);
        int middleX = left + (width >> 1);
        int middleY = top + 4;

        if (rightImg != null) {
            rightImg.drawFrame(g, windowRight - 5 - rightImg.imageWidth, (soundRequested ? 0 : windowTop) + (windowBottom - windowTop) / 2 - rightImg.imageHeight / 2 - 5, 0, 0, 0, false, false);
        }

        g.setFont(GameCanvas.boldFont);
        applyColor(g, 0);
        String string;
        for (int i = 0; i < items.length; i++) {
            string = items[i];
            // Entries of the form "#RRGGBB#" are drawn as color swatches
            if (string.startsWith("#")) {
                applyColor(g, 0);
                // Example with lineHeight 14: an outer box 30 by 13 in colour 0, then an inner 26
                // by 9 box in the tag's colour.
                g.fillRect(left + 9, i * lineHeight + offset, (lineHeight << 1) + 2, lineHeight - 1);
                applyColor(g, parseHex(string.substring(1, 7)));
                g.fillRect(left + 11, i * lineHeight + 2 + offset, (lineHeight << 1) - 2, lineHeight - 5);
            } else {
                g.drawString(string, middleX + (soundRequested ? 3 : 0), i * lineHeight + super.menuIndex + offset, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Reverses the string so position i holds the digit of weight 16 to the power i. Example: 1A
     * reversed is A1, giving 10 + (1 << 4) = 26. Only uppercase digits are in CHARS; any other
     * character gives indexOf -1.
     */
    public static final int parseHex(String h) {
        final String CHARS = "0123456789ABCDEF";
        StringBuffer sb = (new StringBuffer(h)).reverse();
        int r = 0;
        for (int i = 0; i < h.length(); i++) r += CHARS.indexOf(sb.charAt(i)) << i * 4;
        return r;
    }

    /**
     * Draws a menu inside a window opened by drawWindow. While the window opens nothing else is
     * drawn; once open, the rows are drawn when stateTimer is exactly 3000 and then marked 3000
     * (redraw every frame) or 3001 under soundRequested (keep until a key resets it). Long lists
     * scroll so the highlighted row stays in the middle.
     */
    public void drawScrollWindow(Graphics g, String[] items, int left, int top, int width, int height, int selectedItem, SpriteImage rightImg) {
        try {
            short selected = menuCursor;
            int halfWidth = (width >> 1), halfHeight = (height >> 1);
            int middleX = left + (width >> 1);
            int middleY = top + 4;
            g.setFont(GameCanvas.boldFont);
            // winRows is how many rows fit in the window; screenRows, half of that, is the row the
            // cursor is held on while scrolling.
            int winRows = height / lineHeight;
            int screenRows = winRows / 2;
            if (!drawWindow(g, left, top, width, height)) {
                if (!inGame)
                    drawTransition(this, g);
                return;
            }
            // With a side image (the colour list), a window still marked below 3000 is pushed to
            // 30000 so the one-time render below runs.
            if (rightImg != null && stateTimer < 3000) stateTimer = 30000;
            if ((stateTimer >= 2000 && stateTimer < 3000) || (stateTimer == 30000 && !paused)) {
                int cursorY = stateTimer - 2000;
                try {
                    // Under soundRequested the whole list is rendered once into menuImage and
                    // reused while items is the same array.
                    if (soundRequested) {
                        applyColor(g, 0xAD8A40);
                        g.setClip(left + 6, top + 4, halfWidth * 2 - 13, halfHeight * 2 - 8);
                        if (cachedItems != items) {
                            menuImage = Image.createImage(width + 6, lineHeight * items.length + lineHeight);
                            menuGraphics = menuImage.getGraphics();
                            applyColor(menuGraphics, 0xAD8A40);
                            menuGraphics.fillRect(0, 0, width + 6, menuImage.getHeight());
                            drawMenuList(menuGraphics, items, left, top, width, height, selectedItem, rightImg, 0);
                            cachedItems = items;
                        }
                        applyColor(g, 0xFFFFFF);
                    }
                    stateTimer = 3000;
                    if (menuImage != null) {
                        g.drawImage(menuImage, middleX - 10, middleY, Graphics.TOP | Graphics.HCENTER);
                    }
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            if (stateTimer < 3000) return;
            try {
                g.setClip(left + 6, top + 4, halfWidth * 2 - 13, halfHeight * 2 - 8);
                int shift = 0;
                // Long lists scroll so the cursor stays in the middle row
                if (selected >= screenRows && winRows < items.length) {
                    if (items.length - selected <= winRows - screenRows) {
                        shift = winRows - screenRows - (items.length - selected);
                    }
                    if (stateTimer == 3000) {
                        if (menuImage != null) {
                            g.drawImage(menuImage, middleX - 10, middleY - (selected - (screenRows + shift)) * lineHeight, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            applyColor(g, 0xAD8A40);
                            g.fillRect(windowLeft + 4, windowTop + 4, windowRight - windowLeft - 8, windowBottom - windowTop - 8);
                            drawMenuList(g, items, left, top, width, height, selected, rightImg, middleY - (selected - (screenRows + shift)) * lineHeight);
                        }
                        if (rightImg == null) {
                            applyColor(g, 0xF5C700);
                            g.fillRect(middleX - (width >> 1), middleY + lineHeight * (screenRows + shift) + 1, width, lineHeight - 3);
                            applyColor(g, 0xE10052);
                            g.drawString(items[selected], middleX, middleY + lineHeight * (screenRows + shift) + super.menuIndex, Graphics.HCENTER | Graphics.TOP);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                        stateTimer = soundRequested ? 3001 : 3000;
                        this.selectedItem = selected;
                        if (inGame && redrawNeeded) {
                            redrawNeeded = false;
                        }
                    }
                    if (!inGame)
                        drawTransition(this, g);
                    if (redrawNeeded) {
                        redrawNeeded = false;
                    }
                    // The cursor sprite marks the highlighted row, and the arrows appear only when
                    // rows exist above or below it.
                    cursorSprite.drawFrame(g, left - cursorSprite.imageWidth / 2, middleY + lineHeight * (screenRows + shift), 0, 0, 0, false, false);
                    if (selected > 0)
                        arrowSprite.drawFrame(g, windowLeft + ((windowRight - windowLeft - arrowSprite.frameWidth) >> 1), windowTop - 2, 0, 0, 0, false, false);
                    if (selected < items.length - 1)
                        arrowSprite.drawFrame(g, windowLeft + ((windowRight - windowLeft - arrowSprite.frameWidth) >> 1), windowBottom + 2 - arrowSprite.frameHeight, 1, 0, 0, false, false);
                    return;
                }

                if (stateTimer == 3000) {
                    if (menuImage != null) {
                        g.drawImage(menuImage, middleX - 10, middleY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        applyColor(g, 0xAD8A40);
                        g.fillRect(windowLeft + 4, windowTop + 4, windowRight - windowLeft - 8, windowBottom - windowTop - 8);
                        drawMenuList(g, items, left, top, width, height, menuCursor, rightImg, middleY);
                    }
                    if (rightImg == null) {
                        try {
                            applyColor(g, 0xF5C700);
                            g.fillRect(middleX - (width >> 1), middleY + lineHeight * menuCursor + 1, width, lineHeight - 3);
                            applyColor(g, 0xE10052);
                            g.drawString(items[menuCursor], middleX, middleY + lineHeight * menuCursor + super.menuIndex, Graphics.HCENTER | Graphics.TOP);
                        } catch (Exception e) {
                        }
                    }
                    stateTimer = soundRequested ? 3001 : 3000;
                    this.selectedItem = menuCursor;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (!inGame)
                    drawTransition(this, g);
                else if (redrawNeeded) {
                    redrawNeeded = false;
                }
                cursorSprite.drawFrame(g, left - (cursorSprite.imageWidth >> 1), middleY + lineHeight * menuCursor, 0, 0, 0, false, false);
                if (menuCursor > 0)
                    arrowSprite.drawFrame(g, windowLeft + ((windowRight - windowLeft - arrowSprite.frameWidth) >> 1), windowTop - 2, 0, 0, 0, false, false);
                if (menuCursor < items.length - 1)
                    arrowSprite.drawFrame(g, windowLeft + ((windowRight - windowLeft - arrowSprite.frameWidth) >> 1), windowBottom + 2 - arrowSprite.frameHeight, 1, 0, 0, false, false);
                return;
            } catch (Exception ex) {
                // When drawing fails during a game, the board is redrawn so the screen is not left
                // half drawn.
                System.out.println("opening windown excpetion");
                if (!inGame || world == null) return;
                world.board.draw(g, null);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * On states 13, 15 and 16 it shows that state's banner. On any other state it sets the world
     * waiting and picks the result from the game mode: modes 1 to 3 switch to 13 or 16 and leave
     * the labelled block, while modes 0 and 4 go on to the lives check. The world is then redrawn
     * unless paused.
     */
    public void drawStateScreen(Graphics g, int left, int top) {
        short middleX = 0, middleY = 0;

        if (clearNeeded && world != null) {
            world.board.draw(g, null);
            clearNeeded = false;
        }
        states:
        {
            if (screenState == 13) {
                drawBanner(g, TextTable.getText(56), -1, 10);
            } else if (screenState == 15) {
                drawBanner(g, TextTable.getText(57), -1, 10);
            } else if (screenState == 16) {
                drawBanner(g, TextTable.getText(44), -1, 10);
            } else {
                world.waiting = true;
                switch (world.gameMode) {
                    case 0:
                        world.completed = true;
                        break;
                    case 1:
                        // Mode 1 goes to state 13 while the unit is alive and world.remaining is
                        // not zero, otherwise to 16; mode 2 goes to 16 only when the unit is
                        // dying.
                        if (!world.board.activeUnit.dying && world.remaining != 0) {
                            screenState = 13;
                            break states;
                        }
                        screenState = 16;
                        break states;
                    case 2:
                        if (world.board.activeUnit.dying) {
                            screenState = 16;
                            break states;
                        }
                        screenState = 13;
                        break states;
                    case 3:
                        screenState = 16;
                        break states;
                    case 4:
                        break;
                    default:
                        break states;
                }
                // Countdown before the next round starts
                if (world.board.activeUnit.dying) {
                    // A life is taken only on the first frame of the state; the drawWindow call
                    // inside drawBanner then raises stateTimer, so the decrement happens once per
                    // visit.
                    if (stateTimer == 0 && !tutorialActive) world.lives--;
                    if (world.lives >= 0) {
                        if (!tutorialActive) {
                            drawBanner(g, TextTable.formatText(43, new String[]{"" + world.lives}), -1, 10);
                        } else drawBanner(g, TextTable.getText(66), -1, 10);
                    } else {
                        // With no lives left the game-over state 16 follows, and the round counter
                        // in SaveData is reset.
                        screenState = 16;
                        SaveData.round = 0;
                    }
                }
            }
        }
        if (!paused) {
            world.waiting = true;
            world.dirty = true;
            world.draw(g, null);
        }
    }

    /**
     * Opens a framed window in steps keyed by stateTimer and returns true once it is fully open.
     * First the corners move apart horizontally, then the top and bottom edges move apart
     * vertically; after that stateTimer jumps to 2000. While opening, paused stays true so input
     * treats the screen as busy.
     */
    public boolean drawWindow(Graphics g, int left, int top, int width, int height) {
        // The window is at least 1.5 lines tall and its sizes are rounded up to even numbers; for
        // example, lineHeight 14 gives a minimum of 21, stored as 22.
        if (height < lineHeight + lineHeight / 2) height = lineHeight + lineHeight / 2;
        short middleX = (short) (left + (width >> 1));
        short middleY = (short) (top + (height >> 1));
        short grow = (short) borderSprite.frameWidth;
        if (width % 2 != 0) width++;
        if (height % 2 != 0) height++;
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        int shiftLeft = halfWidth - grow;
        int shiftUp = halfHeight - grow;
        int lineLength = 0;
        if (stateTimer == 0 && inGame && world != null && (screenState == 2 || screenState == 9 || screenState == 12 || screenState == 11 || screenState == 17))
            world.board.draw(g, null);
        try {
            // First the window widens, then it grows in height, then the frame is drawn completely
            if (stateTimer < shiftLeft && stateTimer < 2000) {
                paused = true;
                frameDelay = 40;
                // Here size equals stateTimer, because the 8 subtracted and grow added cancel only
                // when the tile width is 8; stateTimer grows by half a tile per frame and stops at
                // shiftLeft.
                int size = stateTimer - 8 + grow;
                windowLeft = middleX - size;
                windowTop = middleY + (grow >> 2) - borderSprite.frameHeight;
                windowRight = middleX + size;
                windowBottom = middleY - (grow >> 2);
                borderSprite.drawTile(g, windowLeft, windowTop, 0, 0, 0, false);
                borderSprite.drawTile(g, windowRight - borderSprite.frameWidth, windowTop, 3, 0, 0, false);
                borderSprite.drawTile(g, windowLeft, windowBottom, 0, 1, 0, false);
                borderSprite.drawTile(g, windowRight - borderSprite.frameWidth, windowBottom, 3, 1, 0, false);
                windowBottom += borderSprite.frameHeight;
                stateTimer += borderSprite.frameWidth >> 1;
                if (stateTimer > shiftLeft) {
                    stateTimer = shiftLeft;
                    int overshoot = stateTimer - shiftLeft;
                }
            } else if (stateTimer >= shiftLeft && stateTimer < 2000) {
                paused = true;
                // shiftSlot, the distance already opened vertically, moves the top and bottom
                // edges apart from the middle.
                int shiftSlot = stateTimer - shiftLeft;
                int goUp = shiftLeft + grow;
                short size = grow;
                windowTop = middleY + (grow >> 2) - borderSprite.frameHeight - shiftSlot;
                windowBottom = middleY - (grow >> 2) + shiftSlot + borderSprite.frameHeight;
                // Draws the corner tiles at every half-tile step from the centre outward, which
                // paints the top and bottom edges, and finishes at goUp, which equals halfWidth.
                while (true) {
                    windowLeft = middleX - size;
                    windowRight = middleX + size;
                    borderSprite.drawTile(g, windowLeft, windowTop, 0, 0, 0, false);
                    borderSprite.drawTile(g, windowRight - borderSprite.frameWidth, windowTop, 3, 0, 0, false);
                    borderSprite.drawTile(g, windowLeft, windowBottom - borderSprite.frameHeight, 0, 1, 0, false);
                    borderSprite.drawTile(g, windowRight - borderSprite.frameWidth, windowBottom - borderSprite.frameHeight, 3, 1, 0, false);

                    if (size == goUp) {
                        // The vertical opening is done when stateTimer reaches goTo; the window
                        // then counts as open (2000) and frames slow to 100 ms.
                        short goTo = (short) (shiftLeft + shiftUp + (borderSprite.frameHeight >> 1));
                        if (stateTimer >= goTo) {
                            paused = false;
                            stateTimer = 2000;
                            frameDelay = 100;
                            return true;
                        }
                        stateTimer += grow >> 1;
                        if (stateTimer > goTo) stateTimer = goTo;
                        paused = true;
                        return false;
                    }
                    size += borderSprite.frameWidth >> 1;
                    if (size >= shiftLeft + borderSprite.frameWidth) {
                        size = (short) goUp;
                    }
                }
            }

            // For an open window the whole frame is redrawn on each call unless soundRequested is
            // set, in which case the earlier drawing is left in place.
            if (stateTimer >= 2000) {
                paused = false;
                if (!soundRequested) {
                    if (world != null && inGame && screenState != 1 && (screenState == 2 || screenState == 9 || screenState == 12 || screenState == 11 || screenState == 17))
                        world.board.draw(g, null);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    short rightEndX = (short) (windowRight - borderSprite.frameWidth);
                    short rightX = (short) windowLeft;
                    short middle = (short) (windowLeft + ((windowRight - windowLeft) >> 1));
                    short sideLimit = (short) (windowTop + ((windowBottom - windowTop) >> 1) - 6);
                    boolean toRight = true;

                    // First walks tile by tile from both ends of the top and bottom edges toward
                    // the middle, then reuses rightX and rightEndX as y positions for the left and
                    // right sides.
                    while (true) {
                        if (toRight) {
                            borderSprite.drawTile(g, rightX, windowTop, (rightX == windowLeft) ? 0 : 1, 0, 0, false);
                            borderSprite.drawTile(g, rightX, windowBottom - borderSprite.frameHeight, (rightX == windowLeft) ? 0 : 1, 1, 0, false);
                            borderSprite.drawTile(g, rightEndX, windowTop, (rightX == windowLeft) ? 3 : 1, 0, 0, false);
                            borderSprite.drawTile(g, rightEndX, windowBottom - borderSprite.frameHeight, (rightX == windowLeft) ? 3 : 1, 1, 0, false);
                            rightX += borderSprite.frameWidth;
                            if (rightX > middle) {
                                // switch to the vertical sides
                                toRight = false;
                                rightEndX = (short) (windowBottom - borderSprite.frameHeight - 6);
                                rightX = (short) (windowTop + 6);
                                continue;
                            }
                            rightEndX -= borderSprite.frameWidth;
                            continue;
                        }
                        // Each side tile is cut out with a clip one tile in size, drawing the
                        // whole sheet shifted up by half a tile height.
                        g.setClip(windowLeft, rightX, borderSprite.frameWidth, borderSprite.frameHeight);
                        g.drawImage(borderSprite.image, windowLeft, rightX - (borderSprite.frameHeight >> 1), Graphics.TOP | Graphics.LEFT);
                        g.setClip(windowRight - borderSprite.frameWidth, rightX, borderSprite.frameWidth, borderSprite.frameHeight);
                        g.drawImage(borderSprite.image, windowRight, rightX - (borderSprite.frameHeight >> 1), Graphics.TOP | Graphics.RIGHT);
                        g.setClip(windowLeft, rightEndX, borderSprite.frameWidth, borderSprite.frameHeight);
                        g.drawImage(borderSprite.image, windowLeft, rightEndX - (borderSprite.frameHeight >> 1), Graphics.TOP | Graphics.LEFT);
                        g.setClip(windowRight - borderSprite.frameWidth, rightEndX, borderSprite.frameWidth, borderSprite.frameHeight);
                        g.drawImage(borderSprite.image, windowRight, rightEndX - (borderSprite.frameHeight >> 1), Graphics.TOP | Graphics.RIGHT);

                        rightX += borderSprite.frameHeight >> 1;
                        rightEndX -= borderSprite.frameHeight >> 1;
                        if (rightX > sideLimit) {
                            return true;
                        }
                    }
                }
                return true;
            }
        } catch (Exception ex) {
        }
        // Reached after the first opening step and on any exception, so those calls report the
        // window as not yet open.
        paused = true;
        return false;
    }

    /**
     * Draws one line of text centred in a window sized to the text plus 20 px and two lines tall,
     * raised 25 px above the screen centre; the text gets the same one-pixel shadow as
     * drawOutlinedString. It returns false while the window is still opening.
     */
    public boolean drawBanner(Graphics g, String msg, int target, int offset) {
        g.setFont(GameCanvas.boldFont);
        short w = (short) GameCanvas.boldFont.stringWidth(msg);
        short x = (short) ((screenWidth >> 1) - (w >> 1) - 10), y = (short) ((screenHeight >> 1) - (lineHeight >> 1) - 25);
        if (drawWindow(g, x, y, w + 20, lineHeight << 1)) {
            int midX = windowLeft + ((windowRight - windowLeft - w) >> 1);
            int midY = windowTop + ((windowBottom - windowTop) >> 1) + (lineHeight >> 1) - super.menuIndex;

            g.setClip(windowLeft + 5, windowTop + 8, windowRight - windowLeft - 10,
                    windowBottom - windowTop - 16);
            applyColor(g, 0xAD8A40);

            g.fillRect(windowLeft + 4, windowTop + 8, windowRight - windowLeft - 8,
                    windowBottom - windowTop - 16);
            g.setClip(0, 0, screenWidth, screenHeight);

            applyColor(g, 0x000000);
            g.drawString(msg, midX + 1, midY + textOffsetY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(msg, midX, midY + 1 + textOffsetY, Graphics.BOTTOM | Graphics.LEFT);

            applyColor(g, 0xFFFFFF);
            g.drawString(msg, midX, midY + textOffsetY, Graphics.BOTTOM | Graphics.LEFT);
            return true;
        }
        return false;
    }

    public void drawList(Graphics g, String[] items) {
        drawList(g, items, false);
    }

    /**
     * Draws wrapped text rows in a full-width window below the status bar, optionally outlined.
     * Rows are redrawn while stateTimer is below 10000: after drawing it is set to 9000 (still
     * redrawn every frame) or to 10000 under soundRequested (kept until a scroll key lowers it to
     * 2999).
     */
    public void drawList(Graphics g, String[] items, boolean encode) {
        g.setFont(GameCanvas.boldFont);
        // The window height is the screen height minus 30 and minus the status bar height, or half
        // of it when the bar is hidden.
        short w = (short) (screenHeight - 30 - (GameWorld.statusBarShown ? GameWorld.statusBar.imageHeight : GameWorld.statusBar.imageHeight >> 1));
        short y = (short) (8 + (GameWorld.statusBarShown ? GameWorld.statusBar.imageHeight : 0));

        int visibleCount = w / (lineHeight / mode);
        int o = GameWorld.statusBarShown ? 2 : 0;
        // Short lists get a window that just fits. Example: 3 items, lineHeight 14 and mode 1 give
        // a height of 3*14 + 14 = 56, centred vertically.
        if (items.length < visibleCount + o) {
            w = (short) (items.length * (lineHeight / mode) + lineHeight / mode);
            y = (short) ((screenHeight >> 1) - (w >> 1) + (GameWorld.statusBarShown ? GameWorld.statusBar.imageHeight << 1 : 0));
        }
        if (drawWindow(g, 0, y, screenWidth, w) && stateTimer < 10000) {
            scrollItems = items;
            short left = (short) (windowLeft + 4);
            short top = (short) (windowTop + 8);
            g.setClip(left + 1, top, windowRight - windowLeft - 10, windowBottom - windowTop - 16);
            applyColor(g, 0xAD8A40);
            g.fillRect(left, top, windowRight - windowLeft - 8, windowBottom - windowTop - 16);

            applyColor(g, 0x000000);

            visibleRows = (short) ((windowBottom - windowTop - 16) / (lineHeight / mode));
            short middleX = (short) (windowLeft + ((windowRight - windowLeft) >> 1));
            for (int i = 0; i < visibleRows && i + scrollOffset < items.length; i++) {
                short middleY = (short) (top + i * (lineHeight / mode));
                if (encode) drawOutlinedString(g, items[i + scrollOffset].trim(), middleX,
                        middleY, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
                else
                    g.drawString(items[i + scrollOffset].trim(), middleX, middleY, Graphics.HCENTER | Graphics.TOP);
            }
            stateTimer = soundRequested ? 10000 : 9000;
        } else if (stateTimer < 9000) {
            scrollOffset = 0;
        }

        if (!inGame)
            drawTransition(this, g);
        if (!paused) {
            short x = (short) (windowLeft + ((windowRight - windowLeft - arrowSprite.frameWidth) >> 1));
            if (scrollOffset > 0) arrowSprite.drawFrame(g, x, windowTop - 2, 0, 0, 0, false, false);
            if (visibleRows + scrollOffset < items.length)
                arrowSprite.drawFrame(g, x, windowBottom + 2 - arrowSprite.frameHeight, 1, 0, 0, false, false);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Splits text into lines no wider than limit in font, also breaking at each newline. The inner
     * loop adds one word at a time until the line gets too wide, then goes back to the last
     * fitting break. Example: if ab cd fits and ab cd ef does not, the first line is ab cd and the
     * next starts at ef.
     */
    public static String[] wrapText(String text, int limit, Font font) {
        final Vector lines = new Vector();
        int len = text.length(), current = 0, prev = 0, prevLimit, newline;
        String s = null;
        do {
            prev = current;
            prevLimit = current;
            newline = text.indexOf('\n', prev);
            do {
                prev = current;
                String last = s;
                current = nextBreak(text, current);    // Scan for next breaks
                // A newline before the next word break ends the line there, and the check further
                // down steps past it.
                if (newline > -1 && newline < current) current = newline;
                s = text.substring(prevLimit, current).trim();
                if (font.stringWidth(s) > limit) {
                    // prev equal to prevLimit means the first word alone is too wide, so it is cut
                    // instead of moved to the next line.
                    if (prev == prevLimit) {
                        // A single word is too wide: cut it to the longest prefix that fits
                        String prefix;
                        // Tries prefixes from longest to shortest; if not even one character fits,
                        // the word stays whole on its line.
                        for (int i = s.length() - 1; i > 0; i--) {
                            prefix = s.substring(0, i);
                            if (font.stringWidth(prefix) <= limit) {
                                current = prev + i;
                                s = prefix;
                                break;
                            }
                        }
                        break;
                    }
                    current = prev;
                    s = last;
                    break;
                }
                if (current == newline) {
                    current++;
                    break;
                }
            } while (current < len);
            lines.addElement(s);
            prevLimit = current;
        } while (current < len);
        final String[] linesArray = new String[lines.size()];
        lines.copyInto(linesArray);
        return linesArray;
    }

    /**
     * Find next break.
     * If text is non-latin text, this breaks at the next character.
     */
    private static int nextBreak(final String s, final int p) {
        // A CJK character forms a break of its own. Otherwise the result is just past the next
        // space, so the space stays with its word, or the string end; for example, from 0 in hi
        // there the result is 3.
        if (isCjk(s.charAt(p))) return p + 1;
        int i = p, end;
        // indexOf returns 0 only when searching from 0 and the text starts with a space, so this
        // only skips that leading space.
        while ((end = s.indexOf(' ', i)) == 0)
            i++;
        if (end == -1)            // If space not found, end of string
            end = s.length();
        else
            end++;    // Otherwise, include the space

        // A CJK character inside the word ends the word just before it, so mixed text can break
        // there.
        for (int k = i + 1; k < end; k++) {
            if (isCjk(s.charAt(k))) {
                return k;
            }
        }
        return end;
    }

    private static boolean isCjk(final int c) {
        // Three half-open code point ranges; any character in them is treated as breakable on its
        // own.
        return ((c >= 0x2e80 && c < 0xac00) ||
                (c >= 0xf900 && c < 0xfb00) ||
                (c >= 0xff00 && c < 0xffe0));
    }

    /**
     * Draws up to ten ranks from name and score pairs in a window six lines tall. Rows are drawn
     * while stateTimer is below 3000, then it is marked 2999 (redrawn every frame) or 3000 under
     * soundRequested. Ranks whose name is null show only their number.
     */
    public void drawScoreTable(Graphics g, String label, Object[] values) {
        scrollItems = null;
        try {
            int scrollOffset = this.scrollOffset;
            if (drawWindow(g, 5, screenHeight / 2 - (lineHeight * 6 + lineHeight / 2) / 2 - (inGame ? 0 : 0), screenWidth - 10, lineHeight * 6 + lineHeight / 3)
                    && stateTimer < 3000) {
                if (stateTimer < 3000) {
                    g.setFont(boldFont);
                    applyColor(g, 0);
                    g.setClip(windowLeft + 5, windowTop + 5, windowRight - windowLeft - 10,
                            windowBottom - windowTop - 10);
                    applyColor(g, 0xAD8A40);
                    g.fillRect(windowLeft + 5, windowTop + 5, windowRight - windowLeft - 10,
                            windowBottom - windowTop - 10);
                    int visible = (windowBottom - windowTop - 10) / lineHeight;
                    int rowCount = 0;
                    boolean scrollable = scrollOffset != 0;
                    // Keeps the last page full. Example: 20 values are 10 rows; with 5 visible
                    // rows an offset of 7 leaves 3, so it is lowered to 5.
                    if (values.length / 2 - scrollOffset < visible) {
                        scrollOffset = this.scrollOffset = values.length / 2 - visible;
                    }
                    // values holds name/score pairs
                    for (int i = scrollOffset * 2; i < values.length
                            && (i >> 1) - scrollOffset < visible; i += 2) {
                        applyColor(g, 0);
                        g.drawString(((i >> 1) + 1) + ".", 12, windowTop + lineHeight / 2
                                + rowCount * lineHeight, Graphics.TOP | Graphics.LEFT);
                        if (values[i] != null) {
                            g.drawString((String) values[i], 30, windowTop + lineHeight / 2 + rowCount * lineHeight,
                                    Graphics.TOP | Graphics.LEFT);
                            g.drawString((Integer) values[i + 1] + "",
                                    screenWidth - 20, windowTop + lineHeight / 2 + rowCount * lineHeight,
                                    Graphics.TOP | Graphics.RIGHT);
                        }
                        rowCount++;
                    }

                    stateTimer = soundRequested ? 3000 : 2999;
                }

                if (!inGame)
                    drawTransition(this, g);

                int spaceNeeded = (windowBottom - windowTop - 10) / lineHeight;
                if (this.scrollOffset > 0)
                    arrowSprite.drawFrame(g, windowLeft + ((windowRight - windowLeft - arrowSprite.frameWidth) >> 1), windowTop - 2, 0, 0, 0, false, false);
                // The down arrow assumes ten rows in every table.
                if (this.scrollOffset + spaceNeeded < 10)
                    arrowSprite.drawFrame(g, windowLeft + ((windowRight - windowLeft - arrowSprite.frameWidth) >> 1), windowBottom + 2 - arrowSprite.frameHeight, 1, 0, 0, false, false);
            } else {
                // While the window opens, scrolling goes back to the top.
                this.scrollOffset = 0;
                if (!inGame)
                    drawTransition(this, g);
            }
            if ((stateTimer == 0 && inGame) ||
                    (musicRequested && !SaveData.busy && !paused && inGame)) {
                world.dirty = true;
                world.draw(g, null);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Called after every world update on state 1; its body draws nothing.
     */
    public void drawExtras(Graphics g) {
    }

    /**
     * Runs once when update sees a new screenState, before that state's first frame is drawn, to
     * set soft keys, sounds, flags and background drawing for it.
     */
    public void onStateChanged(Graphics g) {
        stateTimer = pendingState;
        pendingState = 0;

        switch (screenState) {
            case 1:
                playSound(1, 0);
                break;
            case 2:
                returnToTitle = false;
                stateTimer = 0;
                // The menu sound is skipped when coming back from the slide, help, rank or local
                // table screens.
                if (previousState != 8 && previousState != 12 && previousState != 11 && previousState != 9)
                    playSound(0, 0);
                if (inGame) {
                    paused = true;
                    world.dirty = true;
                    world.draw(g, null);
                }
                break;
            case 7:
                playSound(0, 0);
                break;
            case 9:
                scrollOffset = 0;
                // Coming from an end screen (15, 16) or the name form (18), the table gets both
                // soft keys and a sound; otherwise soft keys change only during a game.
                if (previousState != 16 && previousState != 15 && previousState != 18) {
                    if (inGame)
                        setSoftKeys(false, true);
                } else {
                    setSoftKeys(true, false);
                    playSound(0, 0);
                }
                paused = true;
                if (inGame) {
                    world.dirty = true;
                    world.draw(g, null);
                }
                break;
            case 11:
            case 12:
                scrollOffset = 0;
                setSoftKeys(false, true);
                paused = true;
                if (inGame) {
                    world.dirty = true;
                    world.draw(g, null);
                }
                break;
            case 13:
            case 15:
            case 16:
                // After a tutorial message (17), resultPhase starts at 1, so the end screen skips
                // its banner.
                if (previousState == 17)
                    resultPhase = 1;
                else resultPhase = 0;

                super.leftSoftKeyVisible = false;
                dropCount = 0;
                stateTimer = 0;
                break;
            case 14:
                if (previousState == 4) {
                    super.leftSoftKeyVisible = false;
                    setSoftKeys(false, false);
                    world.dirty = true;
                    world.draw(g, null);
                }
                // Arriving from a won round (13), the screen is cleared to the background colour
                // of the current game mode before the loading banner.
                if (previousState == 13) {
                    applyColor(g, world.gameMode != 4 ? 0xBDC4CE : 0xFCFC7C);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    super.leftSoftKeyVisible = false;
                    setSoftKeys(false, false);
                }
                if (previousState == 4) {
                    keysHeld[3] = false;
                    keysHeld[2] = false;
                    keysHeld[1] = false;
                    keysHeld[0] = false;
                }
                break;
            case 17:
                scrollOffset = 0;
                world.highlight = -1;
                setSoftKeys(false, false);
                paused = true;
                world.dirty = true;
                world.draw(g, null);
                world.dirty = true;
                break;
            // States 19 and 21 start a server request on entry, and 20 shows the upload
            // confirmation.
            case 19:
                requestScoreTable();
                break;
            case 20:
                currentMenu = confirmItems;
                setSoftKeys(true, false);
                break;
            case 21:
                submitScore();
                break;
            default:
                break;
        }
    }

    /**
     * Does one frame. It exits early when hidden, on the name-form state 18, or while skipFrames
     * counts down. It then applies a queued menu choice, prepares a new state, sets the frame
     * delay, draws the current state and finally redraws the world behind overlay screens. It
     * returns true when the canvas should be repainted.
     */
    public boolean update(final long lastTime, Graphics g) {
        if (screenState == 18) return false;
        if (!visible) return false;
        if (skipFrames > 0) {
            skipFrames--;
            return false;
        }
        // A pending fade waits timedEventDelay frames, then plays currSnd once; during loading
        // (state 14) it waits another 15 frames instead.
        if (pendingFade && timedEventDelay <= 0) {
            if (screenState != 14) {
                pendingFade = false;
                playSound(currSnd, 0);
                fadeFinished = true;
            } else timedEventDelay = 15;
        } else if (pendingFade && timedEventDelay > 0) timedEventDelay--;

        try {
            // From run, g is null: the back buffer is used when present, otherwise true is
            // returned so that paint calls this again with a real Graphics.
            if (g == null && musicRequested && backGraphics != null) g = backGraphics;
            else if (g == null && !musicRequested)
                return true;
            boolean newScreen = false;
            if (menuPending) {
                unusedTimer = System.currentTimeMillis() % 100L;
                handleMenuSelect(pendingMenu, pendingMenuIndex);
            }
            // Entering state 24 is not recorded in previousState, so onStateChanged runs again on
            // each frame of state 24 and keeps resetting stateTimer.
            if (previousState != screenState) {
                onStateChanged(g);
                if (screenState != 24) {
                    lastState = previousState;
                    previousState = screenState;
                }
            }
            if (screenState != 1) frameDelay = 40;
            else frameDelay = 100;
            switch (screenState) {
                case 1: {
                    // A rotation ends 5000 ms after world.rotateTime; the unit's target is then
                    // set back to its current position.
                    if (world.rotated && lastTime - world.rotateTime > 5000L) {
                        world.rotated = false;
                        world.selection = -1;
                        world.board.activeUnit.targetPosition = world.board.activeUnit.position;
                        world.board.activeUnit.changed = true;
                    }
                    // The first update after a level starts passes true to world.update once.
                    if (titleShown) {
                        if (world != null) {
                            boolean success = world.update(g, null, true);
                            titleShown = false;
                        }
                    } else {
                        try {
                            if (world != null) {
                                world.update(g, null, false);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    drawExtras(g);
                    newScreen = true;
                    idleSince = 0L;
                    break;
                }
                case 2: {
                    if (idleSince == 0L)
                        idleSince = System.currentTimeMillis();
                    // The menu window is centred for at most five rows. Example: 3 items and
                    // lineHeight 14 give a top 21 px above centre and a height of 3*14 + 7 = 49.
                    int top = offsetY + screenHeight / 2 - (currentMenu.length < 5 ? currentMenu.length : 5) * lineHeight / 2;
                    int headerHeight;
                    if (inGame) {
                        headerHeight = GameWorld.statusBar.imageHeight;
                    } else {
                        headerHeight = 0;
                    }
                    drawScrollWindow(g, currentMenu,
                            10,
                            top - headerHeight,
                            screenWidth - 20,
                            lineHeight * (currentMenu.length < 5 ? currentMenu.length : 5) + lineHeight / 2, 0, (currentMenu.equals(colorTags) ? getBackground() : null));
                    newScreen = true;
                    if (world != null && world.dirty && inGame) {
                        world.draw(g, null);
                    }
                    if (!paused) {
                        drawSoftKeys(g);
                    }
                    break;
                }
                case 4:
                    drawStateScreen(g, 2, 2);
                    newScreen = true;
                    idleSince = 0L;
                    break;
                case 5: {
                    // The bar width comes from the resource table and the screen width; the screen
                    // is redrawn only when the width changes, with the inner bar 4 px narrower and
                    // never negative.
                    int loaderBarWidth = GameMidlet.countEnabled(GameMidlet.resourceTable, screenWidth);
                    if (loaderBarWidth != stateTimer) {
                        stateTimer = loaderBarWidth;
                        applyColor(g, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        applyColor(g, 0xFFFFFF);
                        g.drawString(TextTable.getText(20), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                        applyColor(g, 0x880000);
                        g.drawRect(2, screenHeight - 10, screenWidth - 4, 7);
                        applyColor(g, 0xFF1100);
                        g.fillRect(2, screenHeight - 9, ((loaderBarWidth - 4) < 0 ? 0 : (loaderBarWidth - 4)), 6);
                    }
                    newScreen = true;
                    idleSince = 0L;
                    break;
                }
                case 7:
                    drawIntro(this, g);
                    newScreen = true;
                    idleSince = 0L;
                    break;
                case 8:
                    drawSlide(this, g);
                    newScreen = true;
                    idleSince = 0L;
                    break;
                case 9:
                    if (world != null && inGame && world.dirty)
                        world.draw(g, null);
                    drawScoreTable(g, "bla", localScores[selectedSlot]);
                    newScreen = true;
                    if (!paused) {
                        drawSoftKeys(g);
                    }
                    break;
                case 10: {
                    // The splash is drawn once, marked with stateTimer 1, and after 1500 ms moves
                    // on to the intro state 7.
                    if (stateTimer == 0) {
                        applyColor(g, 0xFFFFFF);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(aboutSprite.image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        splashStart = System.currentTimeMillis();
                        stateTimer = 1;
                    } else if (stateTimer > 0 && System.currentTimeMillis() - splashStart > 1500L) {
                        stateTimer = 0;
                        screenState = 7;
                    }
                    newScreen = true;
                    idleSince = 0L;
                    break;
                }
                case 11:
                    if (world != null && inGame && world.dirty)
                        world.draw(g, null);
                    drawList(g, rankLabels[levelChoice]);
                    if (!paused)
                        drawSoftKeys(g);
                    newScreen = true;
                    break;
                case 12:
                    if (world != null && inGame && world.dirty)
                        world.draw(g, null);
                    drawList(g, footerItems);
                    if (!paused)
                        drawSoftKeys(g);
                    newScreen = true;
                    break;
                case 13:
                case 15:
                case 16: {
                    if (resultPhase == 0) {
                        if (clearNeeded) {
                            world.board.draw(g, null);
                            clearNeeded = false;
                        }
                        drawStateScreen(g, 2, 2);
                        if (!paused) {
                            drawSoftKeys(g);
                        }
                    } else if (resultPhase == 1) {
                        stateTimer = 0;
                        dropCount = 0;
                        resultPhase = 2;
                    } else if (resultPhase == 2) {
                        drawEndScreen(g);
                    }
                    newScreen = true;
                    idleSince = 0L;
                    break;
                }
                case 14: {
                    // This reduces to world existing and reporting loaded; until then the else
                    // branch shows the loading text and help.
                    if (world != null && (world == null || world.loaded)) {
                        if (forceRedraw) {
                            applyColor(g, world.gameMode != 4 ? 0xBDC4CE : 0xFCFC7C);
                            forceRedraw = false;
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        if (stateTimer == 0) {
                            setSoftKeys(false, false);
                        }
                        drawBanner(g, TextTable.getText(67), screenWidth - 10, 10);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (forceRedraw) world.dirty = false;
                        if (world.dirty && lastState == 4 && !paused) {
                            world.waiting = false;
                            world.draw(g, null);
                        } else if (world.dirty && lastState == 4 && paused) {
                            setSoftKeys(false, false);
                            world.draw(g, null);
                        }
                    } else {
                        applyColor(g, 0x000000);
                        if (stateTimer == 0 || forceRedraw) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            setSoftKeys(false, false);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (!SaveData.busy || !musicRequested || stateTimer == 0 || forceRedraw) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(0, 0, screenWidth, screenHeight);

                            // The title line uses text 27 while the left soft key is visible and
                            // text 20 otherwise.
                            int labelIndex = super.leftSoftKeyVisible ? 27 : 20;
                            applyColor(g, 0xFFFFFF);
                            String text = TextTable.getText(labelIndex);
                            g.drawString(text, screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
                            // Help text is centred vertically. selectedMode must be below 5, because
                            // only helpLines[0..4] are filled.
                            int y = screenHeight / 2 - helpLines[selectedMode].length * lineHeight / 2;
                            g.setFont(boldFont);

                            if (!tutorialActive) {
                                for (int i = 0; i < helpLines[selectedMode].length; i++) {
                                    text = helpLines[selectedMode][i];
                                    g.drawString(text, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                                    y += lineHeight;
                                }
                            }
                        }
                        idleSince = 0L;
                        // Setting 1 keeps the clearing above to the first frame unless forceRedraw
                        // asks again.
                        stateTimer = 1;
                    }
                    newScreen = true;
                    break;
                }
                case 17:
                    if (world != null && inGame && world.dirty)
                        world.draw(g, null);
                    drawResultScreen(g);
                    world.dirty = true;
                    world.draw(g, null);
                    newScreen = true;
                    break;
                case 19:
                    drawBanner(g, TextTable.getText(77), 20, 20);
                    if (!inGame)
                        drawTransition(this, g);
                    newScreen = true;
                    break;
                case 20:
                    drawScrollWindow(g, confirmItems, 20, screenHeight / 2, screenWidth - 40, lineHeight * 2 + 8, 0, null);
                    if (!inGame)
                        drawTransition(this, g);
                    drawOutlinedString(g, TextTable.getText(74), screenWidth / 2, screenHeight / 2 - lineHeight * 1, 0xFFFFFF, Graphics.HCENTER | Graphics.BOTTOM);
                    if (!paused) {
                        drawSoftKeys(g);
                    }
                    newScreen = true;
                    break;
                case 21:
                    drawBanner(g, TextTable.getText(78), 20, 20);
                    drawTransition(this, g);
                    newScreen = true;
                    break;
                case 22:
                    drawList(g, textLines, true);
                    if (!inGame)
                        drawTransition(this, g);
                    if (!paused) {
                        drawSoftKeys(g);
                    }
                    newScreen = true;
                    break;
                case 23:
                    if (world != null && inGame && world.dirty)
                        world.draw(g, null);
                    drawScoreTable(g, "bla", onlineScores[selectedSlot]);
                    newScreen = true;
                    if (!paused) {
                        drawSoftKeys(g);
                    }
                    break;
                case 24: {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    applyColor(g, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    applyColor(g, 0xFFFFFF);
                    g.drawString(TextTable.getText(34), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    newScreen = true;
                    break;
                }
                default:
                    break;
            }
            // A pending returnToTitle reopens the pause menu as soon as play resumes.
            if (returnToTitle && screenState == 1) {
                showMenu(pauseMenuItems);
                returnToTitle = false;
            }

            // Without a back buffer the world is redrawn behind menu, table and text overlays on
            // each in-game frame.
            if (!musicRequested &&
                    (screenState == 2 || screenState == 11 || screenState == 9 || screenState == 12)
                    && world != null && inGame) {
                world.dirty = true;
                world.draw(g, null);
            }
            rendering = false;
            clearNeeded = false;
            return newScreen;
        } catch (Exception ex) {
            rendering = false;
            clearNeeded = false;
            return true;
        }
    }

    /**
     * Shows the message on text state 22; confirming there opens nextMenu through
     * handleMenuSelect's state-22 path in keyPressed.
     */
    public void showText(String message, String[] nextMenu) {
        textLines = wrapText(message, screenWidth - 20, boldFont);
        screenState = 22;
        stateTimer = 0;
        resultItems = nextMenu;
        setSoftKeys(true, false);
    }

    /**
     * Shows the tutorial text for the current step, and once its window is open (2000 or more)
     * redraws the waiting world.
     */
    public void drawResultScreen(Graphics g) {
        drawList(g, menuLabels[tutorialStep]);
        if (stateTimer >= 2000) {
            g.setClip(0, 0, screenWidth, screenHeight);
            world.dirty = true;
            world.waiting = true;
            if (!paused)
                world.draw(g, null);
        }
    }

    /**
     * On its first frame it computes a bonus of timeBonus(elapsed seconds) plus 30 and takes 30
     * off the score, except on game over. Later frames move the bonus into the score while a
     * scroll bar advances, then go to the next round, the name form or the main menu. Example: a
     * timeBonus of 170 makes the bonus 200; 30 is removed now and 200 added back, a net gain of
     * 170 unless the zero clamp applied.
     */
    public void drawEndScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = screenHeight - 48 + 8;
        if (stateTimer == 0) {
            int timeNew = (int) ((System.currentTimeMillis() - world.startTime) / 1000L);
            scoreDelta = world.timeBonus(timeNew);
            scoreDelta += 30;
            if (screenState != 16) world.score -= 30; // game over adds no bonus, so nothing comes back
            if (world.score < 0) world.score = 0;
            stateTimer = 1;
        }
        if (dropCount <= 3) {
            // The background and title are painted on the first frames of the screen, or again
            // when redrawDone asks for it.
            if (stateTimer - sceneStart < 5 || redrawDone) {
                g.setClip(0, 0, screenWidth, screenHeight);
                applyColor(g, world.gameMode != 4 ? 0xBDC4CE : 0xFCFC7C);
                if (stateTimer - sceneStart < 5) redrawDone = true;
                g.fillRect(0, 0, screenWidth, screenHeight);
                world.board.drawFooter(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                applyColor(g, 0x000000);
                g.setFont(GameCanvas.boldFont);
                int textId = 0;
                switch (screenState) {
                    case 13:
                        textId = 56;
                        break;
                    case 15:
                        textId = 57;
                        break;
                    case 16:
                        textId = 44;
                        break;
                    default:
                        break;
                }
                g.drawString(TextTable.getText(textId), (screenWidth >> 1) + 1, 6, Graphics.TOP | Graphics.HCENTER);
            }

            applyColor(g, world.gameMode != 4 ? 0xBDC4CE : 0xFCFC7C);

            // The clock and the bonus are shown only outside game over and the tutorial.
            if (screenState != 16 && !tutorialActive) {
                g.fillRect(screenWidth / 2 - GameWorld.digitSprite.frameWidth * 3, screenHeight / 3 - (GameWorld.digitSprite.imageHeight >> 1),
                        8 * GameWorld.digitSprite.frameWidth, GameWorld.digitSprite.frameHeight);
                clockSprite.drawFrame(g, screenWidth / 2 - GameWorld.digitSprite.frameWidth * 3 - clockSprite.imageWidth - 3,
                        screenHeight / 3 - clockSprite.imageHeight, 0, 0, 0, false, false);
                world.drawNumber(g, screenWidth / 2 - GameWorld.digitSprite.frameWidth * 3, screenHeight / 3 - (GameWorld.digitSprite.imageHeight >> 1), scoreDelta, 6);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(screenWidth / 2 - GameWorld.digitSprite.frameWidth * 3, screenHeight / 3 + GameWorld.digitSprite.imageHeight,
                    8 * GameWorld.digitSprite.frameWidth, GameWorld.digitSprite.frameHeight);

            if (!tutorialActive)
                world.drawNumber(g, screenWidth / 2 - GameWorld.digitSprite.frameWidth * 3, screenHeight / 3 + GameWorld.digitSprite.imageHeight, world.score, 6);

            g.setClip(0, 0, screenWidth, screenHeight);
            stateTimer += 4;
            int previousScore = world.score;
            // Transfer the bonus to the score in steps
            if (scoreDelta > 0) {
                // The last step adds only what was left. For example, a bonus of 200 adds 133,
                // then 67: the overshoot of a step past the bonus is taken back.
                scoreDelta -= 133;
                if (scoreDelta < 0) {
                    if (!tutorialActive) world.score += scoreDelta;
                    scoreDelta = 0;
                }
                if (!tutorialActive) {
                    world.score += 133;
                }
            }
            // On game over the transfer is undone, so the score stays as it was.
            if (screenState == 16)
                world.score = previousScore;

            // Holds the scroll bar short of the full width while bonus remains, so it cannot
            // finish before the transfer has ended.
            if (stateTimer - sceneStart > screenWidth && scoreDelta > 0)
                stateTimer = sceneStart + screenWidth - ImageBank.spriteCache[0].frameWidth;

            if (world.board.drawScrollBar(g, stateTimer - sceneStart, 4, scoreDelta == 0)) {
                applyColor(g, world.gameMode != 4 ? 0xBDC4CE : 0xFCFC7C);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // A won round advances the world; a high score outside the tutorial opens the name
                // form as state 18; anything else ends the game and returns to the main menu.
                if (screenState == 13) {
                    world.advance();
                } else if (isHighScore(world.gameMode, world.score) && !tutorialActive) {
                    inGame = false;
                    SaveData.reset();
                    screenState = 18;
                    Display.getDisplay(midlet).setCurrent(nameForm);
                } else {
                    inGame = false;
                    stateTimer = 0;
                    SaveData.reset();
                    drawTransition(this, g);
                    showMenu(GameCanvas.mainMenuItems);
                }
            }
            redrawDone = false;
        }
    }

    /**
     * Signals back: the 1000 index leaves item empty in handleMenuSelect and routes to its back
     * branches.
     */
    public void onSelect() {
        if (!paused && !menuPending) {
            menuCursor = 1000;
            queueMenu(currentMenu, menuCursor);
            selectedItem = -1;
        }
    }

    /**
     * Reads record 1 as an int length, that many chars of the player name and two flag bytes, then
     * one record per game mode with ten entries of a byte length, chars and an int score. A
     * missing store is first written with defaults; an unreadable one is deleted and rewritten
     * with sound and haptics on; both cases then load again.
     */
    public static void loadScores() {
        try {
            Object spare = null;
            RecordStore rs;
            try {
                rs = RecordStore.openRecordStore("scores", false);
            } catch (RecordStoreNotFoundException e) {
                saveScores();
                loadScores();
                return;
            }

            try {
                DataInputStream ds = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                int len = ds.readInt();
                playerName = "";
                for (int i = 0; i < len; i++) playerName += ds.readChar();
                soundEnabled = (ds.readByte() == 1);
                hapticsEnabled = (ds.readByte() == 1);
                ds.close();

                for (int i = 0; i < localScores.length; i++) {
                    ds = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i + 2)));
                    for (int rank = 0; rank < 10; rank++) {
                        byte byteLength = ds.readByte();
                        String username = "";
                        for (int c = 0; c < byteLength; c++) username += ds.readChar();
                        int score = ds.readInt();
                        localScores[i][rank * 2] = username;
                        localScores[i][(rank * 2) + 1] = new Integer(score);
                    }
                    ds.close();
                }

                rs.closeRecordStore();
            } catch (Exception e) {
                soundEnabled = true;
                hapticsEnabled = true;
                try {
                    rs.closeRecordStore();
                } catch (Exception ex) {
                }
                try {
                    RecordStore.deleteRecordStore("scores");
                } catch (Exception ex) {
                }
                saveScores();   // Initialize scores
                loadScores();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isHighScore(int level, int score) {
        boolean isHighScore = false;
        // Only the odd slots are read, so this returns true when the score is strictly above any
        // stored score; a tie does not count.
        for (int i = 0; i < 20; i += 2) {
            if (score > ((Integer) localScores[level][i + 1]).intValue()) {
                isHighScore = true;
                break;
            }
        }
        return isHighScore;
    }

    /**
     * Merges the new score into the ten ranks. After it is placed, score becomes -1 so it is not
     * placed again, and offset then lags one pair behind, so the lowest old entry drops off.
     * Example: 50, 40, 30 and a new 45 give 50, 45, 40, 30. A score of 0 or less is never
     * inserted.
     */
    public static void insertScore(int level, String nick, int score) {
        int offset = 0;
        Object[] tempScores = new Object[20];
        for (int i = 0; i < 20; i += 2) {
            String currentName = (String) localScores[level][offset];
            int currentScore = ((Integer) localScores[level][offset + 1]).intValue();

            if (score > currentScore && score > 0) {
                tempScores[i] = nick;
                tempScores[i + 1] = new Integer(score);
                score = -1;
            } else {
                tempScores[i] = currentName;
                tempScores[i + 1] = new Integer(currentScore);
                offset += 2;
            }
        }
        localScores[level] = tempScores;
        saveScores();
    }

    /**
     * Deletes and recreates the store so records are numbered from 1 in write order, matching the
     * record ids loadScores reads. Null names are written as emptyName and null scores as 0;
     * writeChars stores two bytes per char, matching readChar.
     */
    public synchronized static void saveScores() {
        RecordStore rs = null;
        try {
            try {
                RecordStore.deleteRecordStore("scores");
            } catch (Exception e) {
            }
            rs = RecordStore.openRecordStore("scores", true);
            Object spare = null;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bytes);
            ds.writeInt(playerName.length());
            ds.writeChars(playerName);
            ds.writeByte(soundEnabled ? 1 : 0);
            ds.writeByte(hapticsEnabled ? 1 : 0);
            byte[] data = bytes.toByteArray();
            rs.addRecord(data, 0, data.length);

            bytes.close();
            ds.close();

            for (int i = 0; i < localScores.length; i++) {    // write each highscore table
                spare = null;
                bytes = new ByteArrayOutputStream();
                ds = new DataOutputStream(bytes);

                for (int slot = 0; slot < 20; slot += 2) {
                    // The name length is stored in a single byte.
                    ds.writeByte(localScores[i][slot] == null ? (byte) emptyName.length() : (byte) ((String) localScores[i][slot]).length());
                    ds.writeChars((localScores[i][slot] == null ? emptyName : ((String) localScores[i][slot])));
                    ds.writeInt(localScores[i][slot + 1] == null ? 0 : ((Integer) localScores[i][slot + 1]).intValue());
                }
                data = bytes.toByteArray();
                rs.addRecord(data, 0, data.length);
                bytes.close();
                ds.close();
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore(); // left open, the next save could not delete the store
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Each loop calls update; when it returns true, repaint and serviceRepaints draw before timing
     * continues. The thread then waits out the rest of frameDelay on this object's monitor.
     * Example: frameDelay 40 and a 15 ms frame give a 25 ms wait; a frame that takes 40 ms or more
     * is followed by no wait.
     */
    public void run() {
        currentMenu = mainMenuItems;
        long oldTime = 0L;
        while (running) {
            try {
                frameTime = System.currentTimeMillis();
                long level = frameTime;
                if (update(level, null)) {
                    repaint();
                    serviceRepaints();
                }
                long spare = System.currentTimeMillis() - level;
                if (spare < frameDelay) {
                    if ((frameDelay - spare) > 0L) try {
                        synchronized (this) {
                            wait(frameDelay - spare);
                        }
                    } catch (Exception e) {
                    }
                    else {
                        try {
                            Thread.sleep(5L);
                        } catch (Exception e) {
                        }
                    }
                }
                tick++;
            } catch (Exception exe) {
            }
        }
    }

    /** Stops the sound and keeps the settings and tables in the record store. */
    public static void quit() {
        stopSound();
        saveScores();
    }

    /**
     * Sends the current score as request type 1, grouped by the game mode name, with the colour
     * scheme as an extra parameter.
     */
    public void submitScore() {
        ScoreSubmitter ld = new ScoreSubmitter(highscoreUrl, 1, gameCode, portalCode);
        ld.playerName = playerName;
        ld.scoreValue = world.score + "";
        ld.scoreGroup = gameModeNames[world.gameMode];
        ld.extraParams.put("ap-detailedResponse", "yes");
        ld.extraParams.put("ep-ep", "" + colorScheme);
        ld.send();
    }

    /**
     * Requests the online tables as request type 2, asking for every score group.
     */
    public void requestScoreTable() {
        lastMessage = "getOnlineScoreTable()";
        ScoreSubmitter ld = new ScoreSubmitter(highscoreUrl, 2, gameCode, portalCode);
        ld.extraParams.put("ap-detailedResponse", "yes");
        ld.extraParams.put("ap-returnScoreGroup", "All");
        ld.send();
    }

    /**
     * Reads one score group into onlineScores and returns its rank, or -3 if reading or parsing
     * fails. A negative rank argument means the rank is read from the stream first. Unknown group
     * names fall back to mode 0. Up to ten entries are read as name and score strings; with
     * gameTable each entry is followed by key and value pairs that are skipped. Ranks beyond the
     * count are cleared to null.
     */
    public int readScoreEntry(DataInputStream dis, int k, boolean gameTable, final int rank) {
        int totalScore = -2;
        try {
            final int realRank = rank < 0 ? dis.readInt() : rank;
            String groupName = dis.readUTF();
            int gameMode = 0;

            boolean gameFound = false;
            for (int i = 0; i < gameModeNames.length && !gameFound; i++) {
                if (groupName.trim().toLowerCase().equals(gameModeNames[i])) {
                    gameMode = i;
                    gameFound = true;
                }
            }
            int numScores = dis.readInt();
            for (int entry = 0; entry < 10; entry++) {
                if (entry < numScores) {
                    String username = dis.readUTF();
                    String score = dis.readUTF();
                    onlineScores[gameMode][entry * 2] = username;
                    onlineScores[gameMode][(entry * 2) + 1] = new Integer(Integer.parseInt(score));
                    lastMessage = groupName + " " + username + " " + score;

                    if (gameTable) {
                        // skip the extra key/value data of each entry
                        int extraCount = dis.readInt();
                        for (int j = 0; j < extraCount; j++) {
                            String key = dis.readUTF();
                            String value = dis.readUTF();
                        }
                    }
                } else {
                    onlineScores[gameMode][entry * 2] = null;
                    onlineScores[gameMode][(entry * 2) + 1] = null;
                }
            }
            return realRank;
        } catch (Exception e) {
            return -3;
        }
    }

    /**
     * Decodes a server reply: a long user id, an int event id, then event data. No reply or a
     * parse failure shows text 79, and event -1 shows text 21. Events 3 and 4 (4 with extra data)
     * carry several tables and open the online mode list; events 1 and 2 carry the rank for the
     * current mode. Other ids are ignored.
     */
    public void handleResponse(byte[] response) {
        if (response == null) {
            showText(TextTable.getText(79), inGame ? pauseMenuItems : mainMenuItems);
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response));
            long userId = dis.readLong();
            final int eventId = dis.readInt();
            boolean gameTable = false;

            lastMessage = "response: " + eventId;

            switch (eventId) {
                case -1:
                    showText(TextTable.getText(21), inGame ? pauseMenuItems : mainMenuItems);
                    return;
                case 1:
                    break;
                case 2:
                    gameTable = true;
                    break;
                case 4:
                    gameTable = true;
                // Event 4 has no break, so it also runs this case with gameTable already set.
                case 3: {
                    dis.readInt();
                    int numGames = dis.readInt();
                    for (int i = 0; i < numGames; i++) {
                        readScoreEntry(dis, i, gameTable, 0);
                    }
                    targetState = 23;
                    onlineLoaded = true;
                    showMenu(scoreModeItems);
                    return;
                }
                default:
                    return;
            }
            // A rank above 0 is reported with text 83; otherwise the main menu opens.
            int rank = readScoreEntry(dis, world.gameMode, gameTable, -1);
            if (rank > 0) {
                showText(TextTable.formatText(83, new String[]{"" + rank}), inGame ? pauseMenuItems : mainMenuItems);
            } else {
                showMenu(mainMenuItems);
            }
        } catch (Exception ex) {
            showText(TextTable.getText(79), inGame ? pauseMenuItems : mainMenuItems);
        }
    }
}
