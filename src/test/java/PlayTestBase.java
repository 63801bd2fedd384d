import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Starts a game in a mode through the menus, and can hold the frame loop to step the board by hand. */
public abstract class PlayTestBase extends GameTestBase {
  /**
   * An off-screen surface the frames paint into, so the board can be stepped by hand without the
   * visible canvas.
   */
  public static final Graphics g = Image.createImage(176, 204).getGraphics();
  public static GameWorld world;

  /** Play, the mode, the first colour; returns once the round is in play (state 1). */
  public static GameWorld play(int mode) throws Exception {
    toMainMenu();
    choose(TextTable.getText(45));
    choose(TextTable.getText(35 + mode));
    // Mode 4 goes on without the colour menu, so choosing a colour there would wait for an item
    // that is not offered.
    if (mode != 4) choose(GameEngine.colorTags[1]);
    waitFor("the round to start", 10000, () -> GameEngine.screenState == 1 && GameEngine.instance.world.started);
    assertEquals(mode, GameEngine.instance.world.gameMode);
    return world = GameEngine.instance.world;
  }

  /**
   * Holds the frame loop, as when the canvas is hidden, and clears the board to its border. The
   * board is left in state 18, where no item is placed; playKey plays a key in state 1.
   */
  public static SaveData hold() throws Exception {
    freeze();
    // Rows and columns 0 and length-1 are the border and keep their tiles; only the inside becomes
    // empty (-1).
    for (int y = 1; y < SaveData.tileMap.length - 1; y++)
      for (int x = 1; x < SaveData.tileMap[0].length - 1; x++) SaveData.tileMap[y][x] = -1;
    return world.board;
  }

  public static void freeze() throws Exception {
    ImageBank player = world.board.activeUnit; // a turn in progress is finished first
    // Both turn slots must read -1 before the loop is held, or a half-done turn would be left on
    // the board.
    waitFor("the turn", 2000, () -> player.pendingTurn == -1 && player.queuedTurn == -1);
    GameEngine.visible = false;
    GameEngine.screenState = 18;
    Thread.sleep(150);
  }

  /** Lets the frame loop run the board again, in play. */
  public static void release() {
    GameEngine.screenState = 1;
    GameEngine.visible = true;
  }

  /** Waits for the name form to be shown, types a name and presses OK. */
  public static void enterName(String name) throws Exception {
    waitFor("the form", 20000, () -> GameEngine.nameForm == Display.getDisplay(GameMidlet.instance).getCurrent());
    GameEngine.nameField.setString(name);
    GameEngine.instance.commandAction(GameCanvas.okCommand, GameEngine.nameForm);
  }

  public static void playKey(int gameAction) {
    // Keys are taken in state 1; the board goes back to 18 at once so the held loop still places
    // no item.
    GameEngine.screenState = 1;
    GameEngine.instance.keyPressed(GameEngine.instance.getKeyCode(gameAction));
    GameEngine.screenState = 18;
  }

  public static void cell(int x, int y, int tile) {
    // Maps are indexed [y][x]: cell(3, 2, 5) sets tileMap[2][3] to 5 and its distance to 90, while
    // an empty tile (-1) gets distance 0.
    SaveData.tileMap[y][x] = (byte) tile;
    ImageBank.distanceMap[y][x] = (byte) (tile == -1 ? 0 : 90);
  }

  /** Puts a unit at x,y heading in direction, two links long, trailing straight behind. */
  public static ImageBank put(ImageBank unit, int x, int y, int direction) {
    // Direction and tailIndex are set before initBody, which lays the body out from them.
    unit.direction = direction;
    unit.tailIndex = 0;
    unit.initBody();
    unit.tileX = x;
    unit.tileY = y;
    unit.pendingTurn = unit.queuedTurn = -1;
    ImageBank.resetVisited(world.board); // the cells the body left behind
    // Every empty cell goes back to distance 0, as cell gives an empty cell.
    for (int row = 0; row < SaveData.tileMap.length; row++)
      for (int col = 0; col < SaveData.tileMap[0].length; col++)
        if (SaveData.tileMap[row][col] == -1) ImageBank.distanceMap[row][col] = 0;
    return unit;
  }

  /** Frames of play as the frame loop runs them; the head steps one cell every second frame. */
  public static void frames(int count) {
    for (int i = 0; i < count; i++) {
      world.update(g, null, false);
      world.board.draw(g, null); // what world.draw does in state 1: the units are painted
    }
  }

  /** Runs frames until the head of the unit stands on a new cell. */
  public static void step(ImageBank unit) {
    int x = unit.tileX, y = unit.tileY;
    // Four frames cover the two a step takes, with room to spare; a dying unit stops the wait and
    // may not have moved.
    for (int i = 0; i < 4 && unit.tileX == x && unit.tileY == y && !unit.dying; i++) frames(1);
  }
}
