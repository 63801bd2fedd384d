/*
 * Plays one game per mode from the menus and checks how each mode ends or goes on. The cases cover
 * arcade lives and rounds, versus growth and the computer's crash, the battle item cost, survival
 * ending on the first crash, the classic layout, both kinds of pause, and a clean new game after
 * game over. Tests set the board up between hold() and release() before letting the frame loop
 * run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A game in each mode, through the frame loop, from the menus. */
public class ModesTest extends PlayTestBase {
  @Test
  public void arcadeLosesALifeThenWinsARoundAndGoesOnToTheNextLevel() throws Exception {
    play(0);
    ImageBank snake = world.board.activeUnit;
    assertSame(ImageBank.spriteCache[1], snake.sprite); // the chosen colour
    // At column 12 heading 3 (right), the snake meets the border soon after release, which costs
    // one of the three lives.
    put(hold().activeUnit, 12, 7, 3);
    release();
    waitFor("the lives banner", 5000, () -> GameEngine.screenState == 4 && GameEngine.stateTimer >= 2000);
    assertEquals(2, world.lives);
    action(Canvas.FIRE);
    // The round restarts on a new board, so a different activeUnit object shows the restart has
    // happened; crashedSnake must have been cleared by then.
    waitFor("the round again", 10000, () -> GameEngine.screenState == 1 && world.board.activeUnit != snake);
    assertNull(ImageBank.crashedSnake);
    // A threshold of 2 lets the current length win the round on the next frame. It is put back to
    // 20 so later rounds use the usual goal.
    world.threshold = 2;
    waitForWindow(13);
    world.threshold = 20;
    action(Canvas.FIRE);
    waitFor("the next level", 20000, () -> GameEngine.screenState == 1 && SaveData.round == 1);
    // run computes remaining as 3 levels - 1 - round, so round 1 leaves 1.
    assertEquals(1, world.remaining);
  }

  @Test
  public void versusSnakesGrowAndTheOneThatCrashesLoses() throws Exception {
    play(1);
    ImageBank player = world.board.activeUnit, computer = (ImageBank) world.board.units.elementAt(1);
    assertTrue(computer.pathing);
    int length = computer.length;
    // The player must grow beyond 3 links and the computer by more than one link.
    waitFor("both to grow", 3000, () -> player.length > 3 && computer.length > length + 1);
    hold();
    // The computer is killed while the board is held; in versus the other snake's crash wins the
    // round.
    computer.die();
    release();
    waitFor("the round won", 5000, () -> GameEngine.screenState == 13);
  }

  @Test
  public void battleItemsCostTheCollectorALife() throws Exception {
    play(2);
    put(hold().activeUnit, 3, 7, 3);
    assertTrue(((ImageBank) world.board.units.elementAt(1)).pathing);
    // With the computer gone, the item at 5,7 is the player's alone.
    world.board.units.removeElementAt(1); // out of the way
    cell(5, 7, 0);
    release();
    // In battle the item costs its collector a life (5 to 4), the other side keeps 5, and the
    // score still rises by 100.
    waitFor("the pickup", 3000, () -> world.playerLives == 4);
    assertEquals(5, world.enemyLives);
    assertEquals(100, world.score);
  }

  @Test
  public void survivalEndsWithTheFirstCrash() throws Exception {
    play(3);
    put(hold().activeUnit, 12, 7, 3);
    release();
    waitFor("game over", 5000, () -> GameEngine.screenState == 16);
  }

  @Test
  public void classicStartsInTheMiddleWithoutGatesOrPortals() throws Exception {
    play(4);
    SaveData board = world.board;
    assertSame(SaveData.classicTiles, board.currentTiles);
    for (int y = 1; y < SaveData.tileMap.length - 1; y++)
      for (int x = 1; x < SaveData.tileMap[0].length - 1; x++) assertTrue(SaveData.tileMap[y][x] / 10 != 4 && SaveData.tileMap[y][x] / 10 != 5);
    // The snake starts on the middle row, heading 1 (left).
    assertEquals(SaveData.tileMap.length / 2, board.activeUnit.tileY);
    assertEquals(1, board.activeUnit.direction);
  }

  @Test
  public void pauseMenuAndHostPauseComeBackToTheGame() throws Exception {
    play(0);
    ImageBank snake = put(hold().activeUnit, 2, 7, 3);
    release();
    key(LEFT_SOFT);
    waitFor("the pause menu", 5000, GameTestBase::menuOpen);
    assertArrayEquals(GameCanvas.pauseMenuItems, GameEngine.instance.currentMenu);
    int x = snake.tileX;
    // While the pause menu is open the snake must not move for half a second.
    Thread.sleep(500);
    assertEquals(x, snake.tileX);
    choose(TextTable.getText(52));
    waitFor("play again", 3000, () -> GameEngine.screenState == 1 && snake.tileX > x);

    GameMidlet.instance.pauseApp();
    int held = snake.tileX;
    Thread.sleep(300);
    GameMidlet.instance.startApp();
    waitFor("the pause menu", 5000, GameTestBase::menuOpen);
    assertEquals(held, snake.tileX);
    assertArrayEquals(GameCanvas.pauseMenuItems, GameEngine.instance.currentMenu);

    choose(TextTable.getText(52));
    // begin starts a loading thread that waits 2.5 s. A host pause during that wait must leave
    // state 18 in place; the resume then shows the pause menu, from which the new board's snake
    // plays on.
    world.begin(); // the round loads again, as after a lost life, and the host pauses it meanwhile
    GameMidlet.instance.pauseApp();
    Thread.sleep(3500);
    assertEquals(18, GameEngine.screenState);
    GameMidlet.instance.startApp();
    waitFor("the pause menu", 5000, GameTestBase::menuOpen);
    ImageBank fresh = world.board.activeUnit;
    // The position is kept in an array the lambda can read; any move away from it proves play has
    // resumed.
    int[] at = { fresh.tileX, fresh.tileY };
    choose(TextTable.getText(52));
    waitFor("play again", 3000, () -> GameEngine.screenState == 1 && (fresh.tileX != at[0] || fresh.tileY != at[1]));
  }

  @Test
  public void aGameOverLeadsToTheMenuAndTheNextGameStartsClean() throws Exception {
    play(3);
    put(hold().activeUnit, 12, 7, 3);
    release();
    waitForWindow(16);
    action(Canvas.FIRE);
    waitFor("the main menu", 20000, () -> menuOpen() && GameEngine.instance.currentMenu == GameCanvas.mainMenuItems);
    assertFalse(GameEngine.instance.inGame);
    play(0);
    // The new game must not inherit the last game's crash.
    assertNull(ImageBank.crashedSnake);
    assertFalse(world.board.activeUnit.dying);
  }
}
