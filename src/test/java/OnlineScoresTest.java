/*
 * Starts a local score server as a separate Java process on a free port and points
 * GameEngine.highscoreUrl at it. One test drives a game to a high score, answers yes to the upload
 * question, and views the online table. Another answers no, then tries a URL that cannot be
 * reached. The last feeds handleResponse hand-built replies to check how error, table and submit
 * answers are read; reply builds those byte layouts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Upload and view of online scores against the stand-in server, and the answers the game reads. */
public class OnlineScoresTest extends PlayTestBase {
  static Process server;
  static String url;

  @BeforeClass
  public static void startServer() throws Exception {
    int port;
    // Port 0 asks the system for a free port; the socket is closed at once so the server process
    // can bind that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    server = new ProcessBuilder("java", "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
    // readLine blocks until the server prints its first line, so the tests start only once it
    // listens; redirectErrorStream merges its error output into the same stream.
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // it listens
    url = "http://localhost:" + port + "/scores";
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  static void toText(int text) throws Exception {
    waitFor("text " + text, 10000, () -> GameEngine.screenState == 22 && GameEngine.stateTimer >= 2000);
    // textLines must equal the text that wrapText wraps to screenWidth - 20 in boldFont.
    assertArrayEquals(GameEngine.wrapText(TextTable.getText(text), GameEngine.screenWidth - 20, GameCanvas.boldFont), GameEngine.instance.textLines);
  }

  @Test
  public void aScoreIsUploadedThenShownInTheOnlineTable() throws Exception {
    GameEngine.highscoreUrl = url;
    play(3);
    put(hold().activeUnit, 3, 7, 3);
    // Tile value 2 scores 500, as the assertion after game over checks.
    cell(5, 7, 2);
    release();
    waitForWindow(16);
    action(Canvas.FIRE);
    enterName("ZED");
    waitForWindow(9);
    action(Canvas.FIRE);
    waitFor("the upload question", 5000, () -> GameEngine.screenState == 20 && GameEngine.stateTimer >= 3000);
    action(Canvas.FIRE); // Yes
    waitFor("the rank", 10000, () -> GameEngine.screenState == 22 && GameEngine.stateTimer >= 2000);
    // Expects text 83 filled with "1"; this is the only score the class uploads to the server.
    assertEquals(TextTable.formatText(83, new String[] { "1" }), GameEngine.instance.textLines[0]);
    action(Canvas.FIRE);
    // Clearing the cached table and onlineLoaded makes the view fetch from the server again
    // instead of showing the table already held.
    GameEngine.onlineScores[3] = new Object[20];
    GameEngine.instance.onlineLoaded = false;
    choose(TextTable.getText(73));
    choose(TextTable.getText(38));
    waitForWindow(23);
    assertEquals("ZED", GameEngine.onlineScores[3][0]);
    assertEquals(Integer.valueOf(500), GameEngine.onlineScores[3][1]);
  }

  @Test
  public void noUploadAndAServerThatIsDownLeadBackToTheMenu() throws Exception {
    toMainMenu();
    GameEngine.stateTimer = 0;
    GameEngine.screenState = 20; // as FIRE on the table after a new high score
    waitFor("the upload question", 5000, () -> GameEngine.stateTimer >= 3000);
    action(Canvas.DOWN);
    action(Canvas.FIRE); // No
    waitFor("the main menu", 5000, () -> menuOpen() && GameEngine.instance.currentMenu == GameCanvas.mainMenuItems);

    // Nothing listens on port 1 here, so fetching the online table ends on text 79, and FIRE goes
    // back to the main menu.
    GameEngine.highscoreUrl = "http://localhost:1/scores";
    GameEngine.instance.onlineLoaded = false;
    choose(TextTable.getText(73));
    toText(79);
    action(Canvas.FIRE);
    waitFor("the main menu", 5000, () -> menuOpen() && GameEngine.instance.currentMenu == GameCanvas.mainMenuItems);
  }

  /** A reply as the server writes it: user id, event, then what the event carries. */
  static byte[] reply(int event, Object... fields) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The leading long is the user id; no assertion depends on its value.
    out.writeLong(7L);
    out.writeInt(event);
    for (Object field : fields) {
      // Integers are written as 4-byte ints and every other field as a length-prefixed modified
      // UTF-8 string, so each field must be an Integer or a String.
      if (field instanceof Integer) out.writeInt((Integer) field);
      else out.writeUTF((String) field);
    }
    return bytes.toByteArray();
  }

  @Test
  public void theGameReadsEachAnswerLayout() throws Exception {
    toMainMenu();
    // An answer with event -1 and nothing after it leads to text 21.
    GameEngine.instance.handleResponse(reply(-1));
    toText(21);

    toMainMenu();
    // Event 3 lists tables: after a 0 and a count of 2, each mode name is followed by its entry
    // count and name and score strings. Versus (slot 1) gets AMY with 300 turned into an Integer;
    // battle (slot 2) gets none.
    GameEngine.instance.handleResponse(reply(3, 0, 2, "versus", 1, "AMY", "300", "battle", 0));
    waitFor("the mode list", 5000, () -> GameEngine.screenState == 2 && GameEngine.instance.currentMenu == GameEngine.scoreModeItems);
    assertEquals("AMY", GameEngine.onlineScores[1][0]);
    assertEquals(Integer.valueOf(300), GameEngine.onlineScores[1][1]);
    assertNull(GameEngine.onlineScores[1][2]);
    assertNull(GameEngine.onlineScores[2][0]);
    assertEquals(23, GameEngine.instance.targetState);

    play(1); // a submit's answer: the rank, then the group's table
    // Event 1 is a submit answer: the rank 2, then the group's table. "x" cannot be read as a
    // score, so no rank is shown and the game falls back to the pause menu.
    GameEngine.instance.handleResponse(reply(1, 2, "versus", 2, "AMY", "300", "BEN", "x"));
    assertEquals(2, GameEngine.screenState); // a bad score value: no rank, back to the menu
    assertArrayEquals(GameCanvas.pauseMenuItems, GameEngine.instance.currentMenu);
    GameEngine.instance.handleResponse(reply(1, 2, "versus", 2, "AMY", "300", "BEN", "250"));
    assertEquals(22, GameEngine.screenState);
    assertEquals(TextTable.formatText(83, new String[] { "2" }), GameEngine.instance.textLines[0]);
    // The valid answer also fills the table, so BEN lands in the versus table's second pair.
    assertEquals("BEN", GameEngine.onlineScores[1][2]);
  }
}
