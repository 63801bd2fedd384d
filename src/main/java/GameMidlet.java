import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
  public static GameMidlet instance = null;
  public static boolean gameActive = true;
  public static boolean paused = false;
  public static int savedState = 0;
  public static boolean keysLocked = false;
  public static boolean touchEnabled = false;
  public static boolean fullScreen = false;
  public static int mapWidth;
  public static int mapHeight;
  public static int constantIndex = 0;
  /**
   * Indexes 0..21 are assigned in declaration order and must line up with the rows of
   * resourceTable. Inserting a constant shifts every later one.
   */
  public static final int RES_SNAKE = constantIndex++, RES_BG01 = constantIndex++, RES_ITEMS = constantIndex++, RES_TILES = constantIndex++, RES_SELECTER = constantIndex++, RES_MENU_TILES = constantIndex++, RES_SNAKE_BIG = constantIndex++, RES_SNAKE_LOGO = constantIndex++,
      RES_MACROSPACE = constantIndex++, RES_MACROSPACE_ICON = constantIndex++, RES_NUMBERS = constantIndex++, RES_HEAD = constantIndex++, RES_PANEL = constantIndex++, RES_PICKUP = constantIndex++, RES_MENU_ARROW = constantIndex++, RES_TOOLTIPS = constantIndex++,
      RES_BASE_LOGO = constantIndex++, RES_PILL_ICONS = constantIndex++, RES_1_2_3 = constantIndex++, RES_GO = constantIndex++, RES_CLOCK = constantIndex++, RES_BG02 = constantIndex++;
  public static final Boolean TRUE_FLAG = new Boolean(true), FALSE_FLAG = new Boolean(false);
  /**
   * Each row is a path followed by a loaded flag. Only the first and last rows start as TRUE.
   */
  public static final Object[][] resourceTable = new Object[][] { { "/snake01.png", TRUE_FLAG }, { "/bg01.png", FALSE_FLAG }, { "/items01.png", FALSE_FLAG }, { "/tiles01.png", FALSE_FLAG }, { "/selecter.png", FALSE_FLAG }, { "/menutiles.png", FALSE_FLAG }, { "/snake_big.png", FALSE_FLAG },
      { "/snakelogo.png", FALSE_FLAG }, { "/macrospace.png", FALSE_FLAG }, { "/macrospaceicon.png", FALSE_FLAG }, { "/numbers.png", FALSE_FLAG }, { "/head.png", FALSE_FLAG }, { "/panel.png", FALSE_FLAG }, { "/pickup.png", FALSE_FLAG }, { "/menuarrow.png", FALSE_FLAG },
      { "/tooltips.png", FALSE_FLAG }, { "/base_logo.png", FALSE_FLAG }, { "/pill_icons.png", FALSE_FLAG }, { "/1_2_3.png", FALSE_FLAG }, { "/go.png", FALSE_FLAG }, { "/clock.png", FALSE_FLAG }, { "/bg02.png", TRUE_FLAG } };
  public static String lastResourcePath = "";
  public static boolean drawEnabled = true;

  public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
    shutdown();
  }

  public static final void shutdown() {
    GameEngine.running = false;
    GameEngine.quit();
  }

  public void pauseApp() {
    paused = true;
    // The screen state is saved only while gameActive. Otherwise it is left as it is.
    if (gameActive) { // Check game state is active
      savedState = GameEngine.screenState; // Remember screen state for resuming
      GameEngine.screenState = 18; // Set screen state to paused
    }
  }

  public void startApp() throws MIDletStateChangeException {
    // Only the first startApp builds the engine. Later calls are treated as resumes.
    if (instance == null) { // Only run if instance is null
      instance = this; // Save reference to this midlet
      // A failure loading texts or resources is ignored, and the engine is still created.
      try {
        TextTable.loadTexts("/lang.dat"); // Load text IDs
        ResourceLoader.load("/game.pak"); // Load resource data
      } catch (Exception e) {}
      Display.getDisplay(this).setCurrent(new GameEngine(this));
    } else if (gameActive) {
      // The saved state is restored before the checks below, since they all read screenState.
      GameEngine.screenState = savedState;
      int currentState = GameEngine.screenState;
      GameEngine.resumed = true;
      // States 13, 15 and 16 take this branch only with a world and resultPhase > 0. With
      // resultPhase 0 they fall to the next branch.
      if ((currentState == 14) || (((currentState == 15) || (currentState == 16) || (currentState == 13)) && GameEngine.instance.world != null && GameEngine.instance.resultPhase > 0)) { // State 14, or states 13/15/16 with a running result phase
        GameEngine.resumedInResult = true;
        GameEngine.resumed = true;
      } else if ((currentState == 1) || (currentState == 4) || (((currentState == 15) || (currentState == 16) || (currentState == 13)) && GameEngine.instance.world != null && GameEngine.instance.resultPhase == 0)) { // Check if in main game screen or in
                                                                                                                                                                                                                  // result screen with 0
        if (GameEngine.instance.world != null) { // Check world is non-null
          GameEngine.clearNeeded = true; // Flag a clear screen
          GameEngine.instance.resetMenu = true; // Set menu state to reset
        }
      }
      if (GameEngine.instance != null && GameEngine.instance.world != null && GameEngine.instance.inGame && GameEngine.screenState == 1 && !GameEngine.instance.world.running) { // Gameplay screen with the world not running
        GameEngine.returnToTitle = true; // Set return to title flag
      }
      if (GameEngine.screenState == 1 && GameEngine.instance.world.running) { // Gameplay screen with the world running
        GameEngine.instance.world.lastTime = System.currentTimeMillis(); // Record resume time
      }
      if (GameEngine.screenState == 1) { // Gameplay screen
        GameEngine.instance.world.pauseFlag = true; // Set pause flag
      }
      if (GameEngine.instance != null) { // Check if game instance exists
        GameEngine.timedEventDelay = 20; // Set timed event delay
        GameEngine.pendingFade = true; // Set timed event flag
      }
    }
  }

  /**
   * Example: with 2 of 22 flags set and a scale of 100, this returns 200 / 22 = 9. An empty list
   * throws ArithmeticException.
   */
  public static int countEnabled(final Object[][] items, final int scale) { // Returns a value between 0..max based on percentage of enabled items in a list
    int enabledCount = 0;
    for (int i = items.length - 1; i >= 0; i--)
      if (((Boolean) items[i][1]).booleanValue()) // Check if the resource is enabled
        enabledCount++;
    return enabledCount * scale / items.length;
  }

  public static final String markResourceLoaded(final int index) { // Update the state of a resource
    // An index outside resourceTable throws ArrayIndexOutOfBoundsException.
    resourceTable[index][1] = TRUE_FLAG;
    return lastResourcePath = (String) resourceTable[index][0];
  }

  public static boolean isDrawEnabled() { // Returns whether drawing is on
    return drawEnabled;
  }

  public static void setDrawEnabled(final boolean enabled) { // Turns drawing on or off
    drawEnabled = enabled;
  }
}
