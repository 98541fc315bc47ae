/*
 * Runs the demo MIDlet through Phone's emulator. It is started once for the class, and the tests
 * run in name order (a_ to d_) on that one MIDlet. Each test therefore begins on the screen the
 * previous one left, and test a expects no save yet, so only New game and Exit are offered. The
 * game's state is set with Phone.load and read back with Phone.state.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The MIDlet as the phone starts it (the demo), driven by its keys through the menus.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemonsTreasureTest extends Phone {

  @BeforeClass
  public static void startPhone() {
    start("DemonsTreasure");
  }

  @Test
  public void a_newGameStartsAtTheChosenDifficultyAndNoSavedGameNoLoadGame() {
    waitForScreen(">New game|Exit|");
    press(SOFT_LEFT);
    waitForScreen(">Easy|Normal|Hard|");
    // Two DOWNs move from Easy (index 0) to Hard (index 2), and KEY_5 selects it, so the
    // difficulty is 2. Three lives is the start value the test expects.
    press(DOWN, DOWN, KEY_5);
    waitForScreen("Level 1");
    State state = state();
    assertEquals(0, state.level);
    assertEquals(2, state.difficulty);
    assertEquals(3, state.lives);
  }

  @Test
  public void b_gameSavedFromTheInGameMenuIsLoadedFromTheMainMenu() throws Exception {
    // Level 0, 2 lives, hero at 40,160, 1 coin taken, 5 towards a life, demon at 180,10, and coins
    // at cells (10,20), (14,17) and (21,20). load always writes difficulty 2.
    load(0, 2, 40, 160, 1, 5, 180, 10, 10, 20, 14, 17, 21, 20);
    press(SOFT_RIGHT);
    waitForScreen(">Continue|Save game|Main menu|");
    press(DOWN);
    waitForScreen(">Save game|");
    press(SOFT_LEFT);
    waitForScreen(">Continue|");
    // DOWN DOWN reaches Main menu. Now that a save exists, Load game appears.
    press(DOWN, DOWN, SOFT_LEFT);
    waitForScreen(">New game|Load game|Exit|");

    // Starting an Easy game replaces the state in memory, so the checks after Load game can only
    // pass if the values come from the save.
    press(SOFT_LEFT);
    waitForScreen(">Easy");
    press(SOFT_LEFT);
    waitFor(() -> state().difficulty == 0);
    press(SOFT_RIGHT);
    waitForScreen(">Continue");
    press(DOWN, DOWN, SOFT_LEFT);
    waitForScreen(">New game|Load game|Exit|");
    press(DOWN, SOFT_LEFT);
    State state = state();
    assertEquals(2, state.difficulty);
    assertEquals(2, state.lives);
    assertEquals(40, state.x);
    assertEquals(1, state.coins);
    assertEquals(5, state.totalCoins);
  }

  @Test
  public void c_pausedGameResumesThroughTheInGameMenu() throws Exception {
    load(0, 3, 40, 160, 0, 0, 180, 10, 21, 20);
    // Called directly while the canvas is showing, so paused is set. startApp then reopens the
    // in-game menu.
    midlet.pauseApp();
    assertTrue(canvas().paused);
    midlet.startApp();
    waitForScreen(">Continue|");
    press(SOFT_LEFT);
    // Waits until Continue has put the canvas back before sending keys. x starts at 40 and must
    // pass 60.
    canvas();
    display.keyPressed(RIGHT);
    waitFor(() -> state().x > 60);
    display.keyReleased(RIGHT);
    assertFalse(canvas().paused);
  }

  @Test
  public void d_levelClearedInTheDemoShowsTheEndSceneThenTheMainMenu() throws Exception {
    // One coin is left at cell (6,20). In the demo, clearing the level plays the end scene line by
    // line and then returns to the main menu.
    load(0, 3, 38, 160, 3, 0, 180, 10, 6, 20);
    runRightUntil("Level clear");
    for(String line : new String[] { "Phew!", "of this cave.", "deeper below.", "in this demo.", "into the depths!", "Thanks for playing!" }) {
      waitForScreen(line);
    }
    waitForScreen(">New game");
  }
}
