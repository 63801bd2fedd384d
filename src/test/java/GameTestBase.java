/*
 * Boots the game into MicroEmulator's headless runner and gives subclasses helpers that press keys
 * and poll the game's static fields until a condition holds. startGame boots only while
 * GameMidlet.instance is still null, so later test classes in the same JVM reuse the running game.
 * Every other helper assumes that boot has happened. Tests never get a callback from the game
 * thread; they wait on GameEngine fields with a deadline.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Starts GameMidlet once per test class in MicroEmulator, headless and in-process, and drives it by keys. */
public abstract class GameTestBase {
  /**
   * Raw key codes passed straight to keyPressed, unlike game actions, which action maps through
   * getKeyCode.
   */
  public static final int LEFT_SOFT = 21, RIGHT_SOFT = 22;

  @BeforeClass
  public static void startGame() throws Exception {
    if (GameMidlet.instance == null) {
      Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "target/snake.jad", "GameMidlet" });
      // Key 5 is pressed only once state 7 has run past 60 on stateTimer; the menu it leads to is
      // then awaited.
      waitFor("main menu", 20000, () -> GameEngine.screenState == 7 && GameEngine.stateTimer > 60);
      key(Canvas.KEY_NUM5);
      waitFor("main menu", 10000, GameTestBase::menuOpen);
    }
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  /**
   * Polls every 20 ms until the condition holds or millis pass. A NullPointerException counts as
   * "not yet", because the condition may read objects the game thread is still building. On
   * timeout the test fails with the current screenState in the message.
   */
  public static void waitFor(String what, long millis, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      try {
        if (condition.holds()) return;
      } catch (NullPointerException e) { // a part that is still being built
      }
      Thread.sleep(20);
    }
    assertTrue("timed out waiting for " + what + " (state " + GameEngine.screenState + ")", false);
  }

  public static void key(int keyCode) throws Exception {
    GameEngine.instance.keyPressed(keyCode);
    // The 60 ms pause lets the game thread react before the next key or check.
    Thread.sleep(60);
  }

  public static void action(int gameAction) throws Exception {
    key(GameEngine.instance.getKeyCode(gameAction));
  }

  /**
   * A menu counts as usable only in state 2, after stateTimer reaches 3000, and with no choice
   * pending, so key presses sent to it are not lost.
   */
  public static boolean menuOpen() {
    return GameEngine.screenState == 2 && GameEngine.stateTimer >= 3000 && !GameEngine.instance.menuPending;
  }

  /** Moves the cursor of the open menu to the entry with this text and selects it. */
  public static void choose(String entry) throws Exception {
    waitFor("a menu holding " + entry, 10000, GameTestBase::menuOpen);
    String[] menu = GameEngine.instance.currentMenu;
    // indexOf compares with equals, so the text must match an entry exactly; a miss gives -1 and
    // fails the next assertion.
    int index = java.util.Arrays.asList(menu).indexOf(entry);
    assertTrue(entry + " is not in the menu", index >= 0);
    while (GameEngine.instance.menuCursor > index) action(Canvas.UP);
    while (GameEngine.instance.menuCursor < index) action(Canvas.DOWN);
    action(Canvas.FIRE);
    // Returns only after menuPending clears, so the caller sees the effect of the choice.
    waitFor("the choice to run", 5000, () -> !GameEngine.instance.menuPending);
  }

  public static void waitForWindow(int state) throws Exception {
    // Requiring stateTimer of 2000 lets the screen settle before the test presses keys on it.
    waitFor("state " + state, 10000, () -> GameEngine.screenState == state && GameEngine.stateTimer >= 2000);
  }

  /** Back on the main menu, out of any game. */
  public static void toMainMenu() throws Exception {
    GameEngine.visible = true;
    // Up to ten tries, 300 ms apart, because the game thread may switch the screen again after
    // showMenu; inGame is cleared before the main menu is shown.
    for (int i = 0; i < 10 && !(menuOpen() && GameEngine.instance.currentMenu == GameCanvas.mainMenuItems); i++) {
      if (GameEngine.screenState != 2 || GameEngine.instance.currentMenu != GameCanvas.mainMenuItems) {
        GameEngine.instance.inGame = false;
        GameEngine.instance.showMenu(GameCanvas.mainMenuItems);
      }
      Thread.sleep(300);
    }
    waitFor("the main menu", 5000, () -> menuOpen() && GameEngine.instance.currentMenu == GameCanvas.mainMenuItems);
  }
}
