/*
 * Checks the screens that run without a game, each test starting from the main menu: help text
 * scrolling and the way back, the about text, the sound option and whether it is kept, the default
 * local score table, and a host pause and resume. Entries are chosen by the text TextTable gives
 * for them, not by position, so the tests follow menu order changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The screens that need no game: start, menus, help, about, options, local scores, host pause, exit. */
public class MenusTest extends GameTestBase {
  /**
   * Runs before each test, since a test may leave the game on any screen.
   */
  @Before
  public void back() throws Exception {
    toMainMenu();
  }

  @Test
  public void helpTopicsScrollAndGoBack() throws Exception {
    choose(TextTable.getText(49));
    assertArrayEquals(GameEngine.levelMenuItems, GameEngine.instance.currentMenu);
    choose(TextTable.getText(54));
    waitForWindow(11);
    assertEquals(1, GameEngine.instance.levelChoice);
    // Waits for stateTimer 9000, by which the text has been drawn. The next check makes sure the
    // topic has more rows than fit on screen, so scrolling can move at all.
    waitFor("the text to be drawn", 5000, () -> GameEngine.stateTimer >= 9000);
    assertTrue(GameEngine.rankLabels[1].length > GameEngine.instance.visibleRows);
    action(Canvas.DOWN);
    assertEquals(1, GameEngine.instance.scrollOffset);
    // One DOWN then two UPs show that scrollOffset stops at 0 rather than going negative.
    action(Canvas.UP);
    action(Canvas.UP);
    assertEquals(0, GameEngine.instance.scrollOffset);
    // Each RIGHT_SOFT goes back one level: from the topic to the help menu, then to the main menu.
    key(RIGHT_SOFT);
    waitFor("the help menu", 5000, () -> menuOpen() && GameEngine.instance.currentMenu == GameEngine.levelMenuItems);
    key(RIGHT_SOFT);
    waitFor("the main menu", 5000, () -> menuOpen() && GameEngine.instance.currentMenu == GameCanvas.mainMenuItems);
  }

  @Test
  public void aboutShowsItsText() throws Exception {
    choose(TextTable.getText(50));
    waitForWindow(12);
    waitFor("the text to be drawn", 5000, () -> GameEngine.instance.scrollItems == GameEngine.footerItems);
    key(RIGHT_SOFT);
    waitFor("the main menu", 5000, GameTestBase::menuOpen);
  }

  @Test
  public void soundSettingIsLabelledAndKept() throws Exception {
    choose(TextTable.getText(47));
    // The label is the setting's name, a colon, and the current value's text, so it changes with
    // the value, as the later assertion shows.
    assertEquals(TextTable.getText(71) + ": " + TextTable.getText(32), GameEngine.optionsMenuItems[0]);
    choose(GameEngine.optionsMenuItems[0]);
    assertArrayEquals(GameEngine.soundToggleItems, GameEngine.instance.currentMenu);
    choose(TextTable.getText(33));
    assertFalse(GameEngine.soundEnabled);
    waitFor("the options menu", 5000, GameTestBase::menuOpen);
    assertEquals(TextTable.getText(71) + ": " + TextTable.getText(33), GameEngine.optionsMenuItems[0]);
    // After shutdown stores the settings, soundEnabled is set back to true so that loadScores is
    // seen to read the stored off value. The last two lines store sound on again for the other
    // tests.
    GameMidlet.shutdown(); // what destroyApp runs on Exit
    GameEngine.running = true;
    GameEngine.soundEnabled = true;
    GameEngine.loadScores(); // what the next start reads
    assertFalse(GameEngine.soundEnabled);
    GameEngine.soundEnabled = true;
    GameEngine.saveScores();
  }

  @Test
  public void localScoresShowTenDefaultEntries() throws Exception {
    choose(TextTable.getText(48));
    choose(TextTable.getText(37));
    waitForWindow(9);
    assertEquals(2, GameEngine.instance.selectedSlot);
    Object[] table = GameEngine.localScores[2];
    // Each mode's table keeps ten name and score pairs flat in 20 slots: names at even indices and
    // Integer scores at odd ones.
    assertEquals(20, table.length);
    for (int i = 0; i < 20; i += 2) {
      assertEquals(TextTable.getText(69), table[i]);
      assertEquals(Integer.valueOf(0), table[i + 1]);
    }
    key(RIGHT_SOFT);
    waitFor("the mode list", 5000, () -> menuOpen() && GameEngine.instance.currentMenu == GameEngine.scoreModeItems);
  }

  @Test
  public void hostPauseReturnsToTheScreenAndRestartsTheSound() throws Exception {
    choose(TextTable.getText(49));
    // pauseApp moves to state 18 at once, and startApp brings back the menu that was open.
    // fadeFinished is cleared first, so waiting for it shows the sound restarting through
    // pendingFade after the resume.
    GameMidlet.instance.pauseApp();
    assertEquals(18, GameEngine.screenState);
    GameEngine.fadeFinished = false;
    GameMidlet.instance.startApp();
    assertEquals(2, GameEngine.screenState);
    assertArrayEquals(GameEngine.levelMenuItems, GameEngine.instance.currentMenu);
    assertTrue(GameEngine.pendingFade);
    waitFor("the sound to restart", 5000, () -> GameEngine.fadeFinished);
    assertFalse(GameEngine.pendingFade);
  }
}
