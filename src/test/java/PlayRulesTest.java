/*
 * Checks the rules of play on a held board from a real game, moving snakes one step at a time
 * instead of by frame timing. The cases cover turning, items and the bonus, shortening in
 * survival, deaths, gates and portals, the computer's pathfinding, how each mode ends a round, and
 * where snakes can spawn. In these tests direction 0 is down, 1 left, 2 up and 3 right. Tile 90 is
 * a wall, 40 and 43 are gates, 51 a portal, 0 and 2 are items, and tileVariants - 1 is the bonus
 * item.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules play rests on, on a held board of a real game. */
public class PlayRulesTest extends PlayTestBase {
  @Test
  public void turnsAcrossTheHeadingOnlyAndReplaysAKeyPressedDuringATurn() throws Exception {
    play(0);
    ImageBank snake = put(hold().activeUnit, 5, 7, 3);
    step(snake);
    assertEquals(6, snake.tileX);
    // Direction 1 reverses heading 3, and 3 is the heading itself. canTurn allows only turns
    // across the heading, so steer returns false for both and queues nothing.
    assertFalse(world.steer(snake, 1)); // reverse
    assertFalse(world.steer(snake, 3)); // the heading itself
    playKey(Canvas.UP);
    frames(1);
    assertTrue(snake.queuedTurn != -1);
    // LEFT comes while the UP turn is still queued, so the game keeps it in lastDirection instead
    // of steering now.
    playKey(Canvas.LEFT); // during the turn: kept for later
    assertEquals(1, GameEngine.instance.lastDirection);
    // After this step the snake heads up on the same column 6. Two steps later the kept LEFT has
    // been applied and lastDirection is back to -1.
    step(snake);
    assertEquals(2, snake.direction);
    assertEquals(6, snake.tileX);
    step(snake);
    step(snake);
    assertEquals(1, snake.direction);
    assertEquals(-1, GameEngine.instance.lastDirection);
  }

  @Test
  public void itemsScoreAndGrowAndTheBonusHasOneOfThreeOutcomes() throws Exception {
    play(0);
    ImageBank snake = put(hold().activeUnit, 3, 7, 3);
    // Stepping onto tile 2 scores 500 and empties the cell to -1.
    cell(4, 7, 2);
    step(snake);
    assertEquals(500, world.score);
    assertEquals(-1, SaveData.tileMap[7][4]);
    for (int i = 0; i < 4; i++) step(snake);
    assertEquals(5, snake.length);
    cell(8, 7, SaveData.tileVariants - 1);
    step(snake);
    // The bonus picks one of three outcomes at random, so the test checks whichever pendingSpawn
    // holds. Outcome 1 sets skipNext. Outcome 2 adds 5000 points, making 500 + 5000 = 5500.
    // Outcome 0 swaps the sprite until specialTime is more than 5000 ms old.
    assertTrue(world.spawnPending);
    if (world.pendingSpawn == 1) assertTrue(snake.skipNext);
    else if (world.pendingSpawn == 2) assertEquals(5500, world.score);
    else {
      assertEquals(0, world.pendingSpawn);
      assertSame(ImageBank.spriteCache[4], snake.sprite);
      // Moving specialTime 6000 ms back puts it past update's 5000 ms limit, so one frame restores
      // the colour from spareSprite.
      world.specialTime -= 6000;
      frames(1);
      assertSame(ImageBank.spriteCache[1], snake.sprite);
    }
  }

  @Test
  public void survivalItemsShortenTheSnake() throws Exception {
    play(3);
    ImageBank snake = put(hold().activeUnit, 2, 7, 3);
    // With growth 6 the snake lengthens as it steps; the loop stops at length 8 or after eight
    // steps.
    snake.growth = 6;
    for (int i = 0; i < 8 && snake.length < 8; i++) step(snake);
    int length = snake.length;
    cell(snake.tileX + 1, 7, 0);
    step(snake);
    // In survival the item sets delay to 3 instead of adding growth; by the time the delay has run
    // out over the frames, the snake is 3 links shorter.
    assertEquals(3, snake.delay);
    for (int i = 0; i < 8 && snake.delay > 0; i++) frames(1);
    assertEquals(length - 3, snake.length);
  }

  @Test
  public void wallsTheBorderAndTheOwnBodyKill() throws Exception {
    play(0);
    ImageBank snake = put(hold().activeUnit, 3, 7, 3);
    // A wall two cells ahead: the second step hits it, marks the snake dying and sets
    // ImageBank.crashedSnake.
    cell(5, 7, 90);
    step(snake);
    step(snake);
    assertTrue(snake.dying);
    assertSame(snake, ImageBank.crashedSnake);

    play(0);
    // From column 12 heading right, two steps reach the border.
    snake = put(hold().activeUnit, 12, 7, 3);
    step(snake);
    step(snake);
    assertTrue(snake.dying);

    play(0);
    snake = put(hold().activeUnit, 3, 7, 3);
    // Growth 6 over six straight steps makes the snake long enough. Turning up, left, then down,
    // two steps each, brings its head back onto its own body within three more steps.
    snake.growth = 6;
    for (int i = 0; i < 6; i++) step(snake);
    int[] turns = { 2, 1, 0 };
    for (int i = 0; i < turns.length && !snake.dying; i++) {
      assertTrue(world.steer(snake, turns[i]));
      step(snake);
      step(snake);
    }
    for (int i = 0; i < 3 && !snake.dying; i++) step(snake);
    assertTrue(snake.dying);
  }

  @Test
  public void gatesTurnTheSnakeAndPortalsMoveItToTheirPartner() throws Exception {
    play(0);
    SaveData board = hold();
    ImageBank snake = put(board.activeUnit, 3, 7, 3);
    // Starting at column 3 heading right, after three steps the snake is on column 5, turned down
    // to row 8.
    cell(5, 7, 40); // a gate pointing down
    step(snake);
    step(snake);
    step(snake);
    assertEquals(0, snake.direction);
    assertEquals(5, snake.tileX);
    assertEquals(8, snake.tileY);

    snake = put(snake, 3, 4, 3);
    // The first step leaves the snake waitingAtGate; after the next step it is at column 5, still
    // heading right.
    cell(4, 4, 43); // a gate pointing the way the snake goes
    step(snake);
    assertTrue(snake.waitingAtGate);
    step(snake);
    assertEquals(5, snake.tileX);
    assertEquals(3, snake.direction);

    snake = put(snake, 2, 10, 3);
    cell(4, 10, 51);
    cell(11, 3, 51);
    // Portals are paired in portalMap by "x:y" keys, one entry each way. The snake entering 4,10
    // comes out at 11,3 and moves on right to 12 without dying.
    board.portalMap.put("4:10", "11:3");
    board.portalMap.put("11:3", "4:10");
    step(snake);
    step(snake);
    assertEquals(11, snake.tileX);
    assertEquals(3, snake.tileY);
    step(snake);
    assertEquals(12, snake.tileX);
    assertFalse(snake.dying);
  }

  @Test
  public void theComputerFindsAWayAroundWalls() throws Exception {
    play(2);
    SaveData board = hold();
    ImageBank computer = (ImageBank) board.units.elementAt(1);
    put(board.activeUnit, 12, 13, 3);
    put(computer, 3, 7, 3);
    // A wall on column 5 from row 5 to 9 blocks the straight line from 3,7 to the item at 7,7.
    for (int y = 5; y <= 9; y++) cell(5, y, 90);
    cell(7, 7, 0); // the item placed last is the computer's target
    board.lastX = 7;
    board.lastY = 7;
    computer.targetX = -1;
    computer.findPath(3, 7);
    assertNotNull(computer.pathCells);
    int x = 3, y = 7;
    // Each path cell must be one orthogonal step from the previous one and must not be a wall, and
    // the path must end on 7,7. Going around the wall takes more than the 4 steps a straight line
    // would.
    for (int i = 0; i < computer.pathLength; i++) {
      int nx = computer.pathCells[i][0], ny = computer.pathCells[i][1];
      assertEquals(1, Math.abs(nx - x) + Math.abs(ny - y));
      assertTrue(SaveData.tileMap[ny][nx] != 90);
      x = nx;
      y = ny;
    }
    assertEquals(7, x);
    assertEquals(7, y);
    assertTrue(computer.pathLength >= 8);
  }

  @Test
  public void eachModeEndsItsRoundAsTheStateScreenDecides() throws Exception {
    // Each case sets state 4 with a fresh timer and calls drawStateScreen once. In versus and
    // battle the round is won (13) unless the player crashed (16); survival always ends on the
    // crash.
    int[][] cases = { // mode, player crashed, next state
        { 1, 0, 13 }, { 1, 1, 16 }, { 2, 0, 13 }, { 2, 1, 16 }, { 3, 1, 16 } };
    for (int[] c : cases) {
      play(c[0]);
      hold();
      if (c[1] == 1) world.board.activeUnit.die();
      GameEngine.screenState = 4;
      GameEngine.stateTimer = 0;
      GameEngine.instance.drawStateScreen(g, 2, 2);
      assertEquals("mode " + c[0], c[2], GameEngine.screenState);
    }
    play(0);
    hold();
    // Arcade with lives left stays on state 4 and takes a life, 3 to 2; with lives at 0 the same
    // call goes to 16.
    world.board.activeUnit.die();
    GameEngine.screenState = 4;
    GameEngine.stateTimer = 0;
    GameEngine.instance.drawStateScreen(g, 2, 2);
    assertEquals(4, GameEngine.screenState);
    assertEquals(2, world.lives);
    world.lives = 0;
    GameEngine.stateTimer = 0;
    GameEngine.instance.drawStateScreen(g, 2, 2);
    assertEquals(16, GameEngine.screenState);

    play(2); // battle: the side that used up its lives ends the round
    hold();
    world.playerLives = 0;
    // With playerLives already 0, applyAction on the player's snake switches straight to state 4.
    world.board.applyAction(world.board.activeUnit, 0);
    assertEquals(4, GameEngine.screenState);

    play(0); // arcade: the round is won at threshold links, the game with the last round
    // With length at threshold and remaining above 0 in round 0, the next frame's update switches
    // to 13.
    put(hold().activeUnit, 3, 7, 3).length = world.threshold;
    frames(1);
    assertEquals(13, GameEngine.screenState);
    int score = world.score; // the bonus goes into the score 133 at a time, then what is left
    // 200 goes in as 133 on the first call and the remaining 67 on the second, leaving scoreDelta
    // at 0.
    GameEngine.instance.scoreDelta = 200;
    GameEngine.stateTimer = 1;
    GameEngine.instance.drawEndScreen(g);
    GameEngine.instance.drawEndScreen(g);
    assertEquals(0, GameEngine.instance.scoreDelta);
    assertEquals(score + 200, world.score);
    // With no rounds left, one frame from state 18 goes to state 15, and advance does the same
    // directly.
    SaveData.round = 2;
    world.remaining = 0;
    GameEngine.screenState = 18;
    frames(1);
    assertEquals(15, GameEngine.screenState);
    GameEngine.screenState = 18;
    world.advance(); // as after the bonus count of a last round won in versus or battle
    assertEquals(15, GameEngine.screenState);
    // advance sets startTime to 0, so the seconds since then are far over 120 and timeBonus gives
    // 0. For comparison, 90 s would give (120 - 90) × 10 = 300.
    assertEquals(0, world.timeBonus((int) ((System.currentTimeMillis() - world.startTime) / 1000L)));
  }

  @Test
  public void everyLevelHasRoomToStartEachSnakeInEachModeThatPlaysIt() throws Exception {
    play(0);
    freeze();
    for (int mode = 0; mode <= 4; mode++) {
      world.mode = mode;
      // Round 3 loads the tutorial level and is tried only in mode 0. Each board is built eight
      // times because the spawn point is taken at random.
      for (int round = 0; round < 4; round++) { // the rounds' levels, then the tutorial's, as mode 0
        GameEngine.tutorialActive = round == 3;
        if (round == 3 && mode > 0) break;
        for (int tries = 0; tries < 8; tries++) { // the spawn point is taken at random
          SaveData.round = round % 3;
          SaveData board = new SaveData(world);
          // Versus and battle (modes 1 and 2) place two snakes and the other modes one; activeUnit
          // must be among them.
          assertEquals("round " + round + ", mode " + mode, mode == 1 || mode == 2 ? 2 : 1, board.units.size());
          assertTrue(board.units.contains(board.activeUnit));
        }
      }
    }
    GameEngine.tutorialActive = false;
    SaveData board = new SaveData(world);
    // Once the spawn points are used up, takeSpawnPoint gives 1,1.
    for (int i = 0; i < 200; i++) board.takeSpawnPoint(); // every spawn point is taken
    assertArrayEquals(new int[] { 1, 1 }, board.takeSpawnPoint());
  }
}
