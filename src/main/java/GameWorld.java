import javax.microedition.lcdui.Graphics;

/**
 * One game in progress: its rounds, lives and score, the board of the current round (SaveData)
 * and the status bar above it. A round is won when the player's snake reaches threshold links
 * (arcade and classic), when the other snake crashes (versus) or when a side has used up its
 * lives (battle); survival has no rounds and ends with the first crash.
 */
public class GameWorld implements Runnable {
  public static final int modeCount = 5;
  public static SpriteImage digitSprite = null, statusBar = null;
  public static SpriteImage[] heads = new SpriteImage[0];
  public static boolean statusBarShown = true;
  public static GameCanvas layout = null;

  public SaveData board = null;
  public GameEngine engine = null;
  // The mode, under the names GameEngine, SaveData and ImageBank read, and the high-score table it goes to
  public int score = 0, level, gameMode, mode, state;
  public byte[] roundLevels = { 1, 2, 3 }; // the level file of each round
  public boolean started = false, waiting = false, running = false, loaded = false, dirty = true, needsRedraw = false, pauseFlag = false;
  public long lastTime = 0L, startTime = 0L;
  // lives left; rounds left after this one; links to win a round, and the versus growth cap; battle lives
  public int lives = 3, remaining = 0, threshold = 20, playerLives = 0, enemyLives = 0;
  public boolean completed = false;
  public int pendingSpawn = -1;
  public boolean spawnPending = false, spawnReady = false, specialActive = false;
  public long specialTime = 0L, lastActionTime = 0L;
  public int animTick = 0;
  public boolean rotated = false;
  public long rotateTime = 0L;
  public int selection = -1, highlight = -1;

  /** Runs on the thread that GameEngine.startLevel starts, while state 14 shows the mode's help. */
  public GameWorld(GameEngine engine, GameMidlet midlet, int gameMode) {
    this.engine = engine;
    this.gameMode = mode = state = level = gameMode;
    engine.world = this;
    SaveData.round = 0;
    run();
  }

  public static void loadResources() {
    digitSprite = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_NUMBERS), 10, 1, 1);
    statusBar = new SpriteImage(GameMidlet.markResourceLoaded(GameMidlet.RES_PANEL));
    layout = GameEngine.instance;
  }

  /** Gives each snake's head icon in the status bar the colour scheme of that snake. */
  public static void applyHeadColors(int[] colourSchemes) {
    heads = new SpriteImage[colourSchemes.length];
    for (int i = 0; i < colourSchemes.length; i++) {
      PngImage head = new PngImage(GameMidlet.markResourceLoaded(GameMidlet.RES_HEAD));
      ImageBank.applyPalette(head, colourSchemes[i]);
      head.writeChunkCrc("PLTE");
      heads[i] = new SpriteImage(head.toImage(), 16, 16, 0);
    }
  }

  /** Builds the board of the current round, then takes state 14 to play. */
  public void run() {
    // The loading screen stays up at least 2.5 s, counted from before the board is built, so a
    // fast build still waits out the rest.
    long shown = System.currentTimeMillis() + 2500L;
    loaded = false;
    running = false;
    // The crash and path data of the last board are cleared before the new board is built, so a
    // new round does not start with an old crash.
    ImageBank.crashedSnake = null;
    ImageBank.clearDistanceMap();
    board = new SaveData(this);
    ImageBank.resetVisited(board);
    // With three level files, round 0 leaves 2 rounds and the last round, round 2, leaves 0, which
    // the end of a won round reads as the game won.
    remaining = roundLevels.length - 1 - SaveData.round;
    // Battle lives start again at 5 each on every board, including a replay after a lost life.
    playerLives = enemyLives = 5;
    loaded = true;
    GameEngine.forceRedraw = true;
    // Polls every 50 ms until the deadline; an interrupt only ends one sleep early, not the wait.
    while (System.currentTimeMillis() < shown) {
      try {
        Thread.sleep(50L);
      } catch (Exception e) {
      }
    }
    // The clock for timeBonus starts after the wait, so loading time costs no bonus points.
    startTime = lastTime = System.currentTimeMillis();
    engine.inGame = true;
    engine.titleShown = true;
    waiting = false;
    dirty = running = true;
    // State 1 plays the round; 17 shows the tutorial step's text first.
    int next = 1;
    if (GameEngine.tutorialActive && engine.tutorialStep < 0) { // The tutorial opens on its first step's text
      engine.tutorialStep = 0;
      next = 17;
    }
    // While the tutorial text is up, started stays false, so frames draw but move no snake.
    started = next == 1;
    if (GameEngine.screenState == 18 && GameMidlet.savedState == 14) { // the host paused the game while it loaded: the resume goes on
      GameMidlet.savedState = next;
    } else {
      // Setting screenState on the resume path instead would drop the host pause.
      GameEngine.screenState = next;
    }
  }

  /** One frame of play: the snakes step, the view follows the player, the bonus ends, all is drawn. */
  public boolean update(Graphics g, Object o, boolean first) {
    // The pause request is used up once; false tells the caller that no frame was drawn.
    if (pauseFlag) {
      pauseFlag = false;
      engine.pauseGame();
      return false;
    }
    // Timers use the engine's frame time, the same clock as specialTime and lastActionTime.
    lastTime = GameEngine.frameTime;
    animTick++;
    ImageBank player = board.activeUnit;
    if (started) {
      for (int i = 0; i < board.units.size(); i++) {
        ((ImageBank) board.units.elementAt(i)).update();
      }
      // animTick counts frames, so survival grows one link per 20 frames and the rate follows the
      // frame rate.
      if (mode == 3 && animTick % 20 == 0) { // Survival: the snake grows as time goes by
        player.growth++;
      }
      // The tutorial never ends by length, and a dying snake does not win even at threshold links.
      if ((mode == 0 || mode == 4) && !GameEngine.tutorialActive && !player.dying && player.length >= threshold) {
        // The next screen times itself from zero.
        GameEngine.stateTimer = 0;
        GameEngine.screenState = remaining > 0 ? 13 : 15;
      }
    }
    // The bonus look lasts 5 s; the old sprite comes back only if one was kept.
    if (specialActive && GameEngine.frameTime - specialTime > 5000L) {
      specialActive = false;
      if (player.spareSprite != null) {
        player.sprite = player.spareSprite;
        player.spareSprite = null;
      }
    }
    // The bonus icon in the status bar shows for 2 s after the last action.
    if (spawnPending && GameEngine.frameTime - lastActionTime > 2000L) {
      spawnPending = false;
    }
    if (board.scrolling) {
      board.stepScroll();
    } else {
      // Centres the view on the player; for example, a 240 px wide screen scrolls to x − 120.
      board.setScroll(player.pixelX - (GameEngine.screenWidth >> 1), player.pixelY - (GameEngine.screenHeight >> 1));
    }
    draw(g, o);
    return true;
  }

  /** Draws the board while in play, and the status bar: score, what the mode counts, bonus icon. */
  public void draw(Graphics g, Object o) {
    if (GameEngine.screenState == 1) {
      board.draw(g, o);
    }
    g.setClip(0, 0, GameEngine.screenWidth, statusBar.imageHeight);
    g.drawImage(statusBar.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    // y centres the digits in the bar; x leaves three digits and 2 px at the right edge: width 240
    // with 8 px digits gives 214.
    int y = (statusBar.imageHeight - digitSprite.frameHeight) >> 1, x = GameEngine.screenWidth - 3 * digitSprite.frameWidth - 2;
    drawNumber(g, 2, y, score, 6);
    if (mode == 2) {
      // Battle alone shows the other snake's lives, to the left of the player's.
      heads[1].drawFrame(g, x - 20 - 2 * digitSprite.frameWidth, 0, 2, 0, 0, true, false);
      drawNumber(g, x - 2 * digitSprite.frameWidth, y, enemyLives, 2);
    }
    heads[0].drawFrame(g, x - 18, 0, 2, 0, 0, true, false);
    // Battle shows the player's lives, arcade and classic the lives left, versus and survival the
    // snake's length.
    drawNumber(g, x, y, mode == 2 ? playerLives : (mode == 0 || mode == 4) ? lives : board.activeUnit.length, 3);
    if (spawnPending) {
      // The frame of the bonus icon is the bonus outcome.
      GameEngine.pillIcons.drawFrame(g, 8 * digitSprite.frameWidth, 0, pendingSpawn, 0, 0, true, false);
    }
    g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    // Cleared only after the whole bar is drawn.
    dirty = false;
  }

  /**
   * Fixed width with leading zeros, drawn right to left; 500 with 6 digits shows 000500, and
   * digits above the width are dropped.
   */
  public void drawNumber(Graphics g, int x, int y, int value, int digits) {
    for (int i = digits - 1; i >= 0; i--, value /= 10) {
      digitSprite.drawFrame(g, x + i * digitSprite.frameWidth, y, value % 10, 0, 0, true, false);
    }
  }

  /** Steers the player's snake. */
  public void move(int direction) {
    steer(board.activeUnit, direction);
  }

  /**
   * Queues a turn; only a turn across the heading is taken, and false leaves the snake going
   * straight. A turn asked for right after a step is made on the next step; one asked for between
   * steps waits until the step is done.
   */
  public boolean steer(ImageBank unit, int direction) {
    if (!unit.canTurn(direction)) {
      return false;
    }
    unit.pendingTurn = (byte) direction;
    // Mode 0 means the turn was asked for right after a step, mode 1 between steps.
    unit.turnMode = unit.phase == 0 ? 0 : 1;
    return true;
  }

  /** Plays the round again after a lost life. */
  public void begin() {
    GameEngine.screenState = 14;
    // The board is built on its own thread while the frame loop shows state 14.
    new Thread(this).start();
  }

  /** Goes on after the pause menu. */
  public void resume() {
    engine.paused = false;
    lastTime = System.currentTimeMillis();
  }

  /** Goes on to the next round once a won round has been counted; past the last one, the game is won. */
  public void advance() {
    if (remaining <= 0) {
      startTime = 0L; // this round's time bonus is counted: the completed screen adds none
      GameEngine.stateTimer = 0;
      GameEngine.screenState = 15;
      return;
    }
    // The round goes up before begin(), because run() reads SaveData.round for the level and for
    // remaining.
    SaveData.round++;
    begin();
  }

  /** Points for finishing a round in under two minutes. */
  public int timeBonus(int seconds) {
    // Ten points per second under 120: 90 s gives 300, and 120 s or more gives 0.
    return seconds < 120 ? (120 - seconds) * 10 : 0;
  }
}
