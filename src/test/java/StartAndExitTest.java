import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start to the main menu, then Exit; in a JVM of its own, as Exit ends the MIDlet. */
public class StartAndExitTest extends GameTestBase {
  @Test
  public void startShowsEachScreenThenExitEnds() throws Exception {
    // startGame has waited for the loading bar, the splash (10), the intro (7) and a key (5)
    assertTrue(GameMidlet.countEnabled(GameMidlet.resourceTable, 100) > 80); // the loading bar has filled
    // Exit stops the frame loop without reaching state 12 and leaves gameActive true.
    assertEquals(8, GameEngine.instance.lastState);
    assertArrayEquals(GameCanvas.mainMenuItems, GameEngine.instance.currentMenu);
    choose(TextTable.getText(51));
    waitFor("the frame loop to stop", 5000, () -> !GameEngine.running);
    assertFalse(GameEngine.screenState == 12);
    assertTrue(GameMidlet.gameActive);
  }
}
