import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The high-score entry after a game, and the tutorial walked through. */
public class EndOfGameTest extends PlayTestBase {
  @Test
  public void aHighScoreIsEnteredIntoItsModesTableAndKept() throws Exception {
    play(3);
    // The board is held, so the snake stays at 3,7, heading right, until release.
    put(hold().activeUnit, 3, 7, 3);
    cell(5, 7, 2); // 500 points, then the border
    release();
    waitForWindow(16);
    assertEquals(500, world.score);
    action(Canvas.FIRE);
    waitFor("the name form", 20000, () -> GameEngine.screenState == 18);
    waitFor("the form", 3000, () -> GameEngine.nameForm == Display.getDisplay(GameMidlet.instance).getCurrent());
    assertEquals(TextTable.getText(58), GameEngine.nameForm.getTitle());
    assertEquals(8, GameEngine.nameField.getMaxSize());
    // An empty name is refused: the form stays open in state 18.
    GameEngine.nameField.setString("");
    GameEngine.instance.commandAction(GameCanvas.okCommand, GameEngine.nameForm);
    assertEquals(18, GameEngine.screenState); // no name, no entry
    enterName("ZED");
    waitForWindow(9);
    // Survival's scores go to table 3, the mode's number.
    assertEquals(3, GameEngine.instance.selectedSlot);
    waitFor("the entry", 3000, () -> "ZED".equals(GameEngine.localScores[3][0]));
    assertEquals(Integer.valueOf(500), GameEngine.localScores[3][1]);
    // The in-memory table is wiped, so the check below can only pass if loadScores reads the entry
    // back from the record store.
    GameEngine.localScores[3] = new Object[20];
    // The entered name is also kept as the default for the next form.
    GameEngine.playerName = "";
    GameEngine.loadScores(); // what the next start reads
    assertEquals("ZED", GameEngine.localScores[3][0]);
    assertEquals("ZED", GameEngine.playerName);
  }

  @Test
  public void theTutorialIsPassedStepByStep() throws Exception {
    toMainMenu();
    choose(TextTable.getText(46));
    waitForWindow(17);
    world = GameEngine.instance.world;
    assertEquals(0, GameEngine.instance.tutorialStep);
    action(Canvas.FIRE);
    waitFor("the first step", 3000, () -> GameEngine.screenState == 1);
    freeze();
    ImageBank snake = put(world.board.activeUnit, 3, 7, 3);
    release();
    // The first step's keys, pressed in any order.
    for (int direction : new int[] { Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN })
      GameEngine.instance.keyPressed(GameEngine.instance.getKeyCode(direction));
    next(1);
    freeze();
    put(snake, 3, 2, 3); // step 2: an item
    cell(5, 2, 0);
    release();
    next(2);
    freeze();
    put(snake, 8, 10, 3); // step 3: the portal at 10,10, out at 4,4
    release();
    next(3);
    freeze();
    put(snake, 5, 7, 3); // step 4: the gate at 7,7
    release();
    next(4);
    freeze();
    put(snake, 3, 12, 3); // step 5: the bonus item
    cell(5, 12, SaveData.tileVariants - 1);
    release();
    // Waits at most 300 × 20 ms = 6 s. Each time the snake passes column 11 it is put back at
    // column 2, so it does not hit the border before the bonus runs out.
    for (int i = 0; i < 300 && GameEngine.screenState == 1; i++) { // four seconds after the bonus
      Thread.sleep(20);
      if (snake.tileX > 11) {
        freeze();
        put(snake, 2, 7, 3);
        release();
      }
    }
    next(5);
    action(Canvas.FIRE);
    waitFor("the main menu", 20000, () -> menuOpen() && GameEngine.instance.currentMenu == GameCanvas.mainMenuItems);
    // The tutorial ends through the completed screen, not the game-over screen.
    assertEquals(15, GameEngine.instance.lastState); // the completed screen came before
  }

  /** The step's text shows in the result window; FIRE goes on to the next step. */
  static void next(int step) throws Exception {
    waitForWindow(17);
    assertEquals(step, GameEngine.instance.tutorialStep);
    // The step's own text array must be shown, not a copy.
    assertSame(GameEngine.menuLabels[step], GameEngine.instance.scrollItems);
    if (step < 5) {
      action(Canvas.FIRE);
      waitFor("the next step", 3000, () -> GameEngine.screenState == 1);
    }
  }
}
