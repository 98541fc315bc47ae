/*
 * Tests the rules of the full game through FullGame, a BSMenu with demo off and sound on. A proxy
 * around the emulator's Device records each vibrate duration, and System.out collects the text
 * that Melody.play prints. Before each test, a game is started if none is showing. Phone.load then
 * places the hero, demon and coins on the Hard level, and Phone.state reads the result back
 * through saveGame.
 */
import com.bsg.siemens.BSMenu;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The game's rules, in the full game: a BSMenu of its own with the demo check off. The hero's state is set and read through the save format.
public class GameRulesTest extends Phone {

  public static class FullGame extends BSMenu {
    public FullGame() {
      // colors[0] is 0xffffff, the colour that Phone.screen takes as the selected item's text.
      super(new DemonsTreasureCanvas(), false, true, new int[] { 0xffffff, 0x0 });
    }
  }

  /**
   * The last duration passed to vibrate, kept across tests.
   */
  static int vibrated;
  static ByteArrayOutputStream speaker = new ByteArrayOutputStream();

  @BeforeClass
  public static void startPhone() {
    // The binary name of the nested class; it is public and static with a no-argument constructor,
    // so the emulator can create it.
    start("GameRulesTest$FullGame");
    Device device = DeviceFactory.getDevice();
    // Every call is forwarded to the original device, after vibrate's first argument is recorded.
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (proxy, method, args) -> {
      if(method.getName().equals("vibrate")) vibrated = (Integer) args[0];
      return method.invoke(device, args);
    }));
    // Autoflush makes each melody appear at once. The buffer is never cleared, so contains also
    // matches melodies from earlier tests.
    System.setOut(new PrintStream(speaker, true));
  }

  @Before
  public void newGame() {
    // Only when a menu is showing: Normal is chosen (one DOWN), and load then sets difficulty 2
    // anyway.
    if(!(current() instanceof DemonsTreasureCanvas)) {
      waitForScreen("New game");
      press(SOFT_LEFT);
      waitForScreen(">Easy");
      press(DOWN, SOFT_LEFT);
    }
    canvas();
  }

  @Test
  public void heroJumpsOntoALedgeWalksOffItAndIsStoppedByTheWall() throws Exception {
    load(0, 3, 104, 160, 0, 0, 180, 10);
    press(KEY_5);
    // After KEY_5, waits until no "Level" text is painted before timing the jump.
    waitFor(() -> !screen().contains("Level"));
    Thread.sleep(300);
    press(UP);
    // UP jumps from 104,160 onto the ledge at y 136. The pause checks that the hero stays there.
    waitFor(() -> state().y == 136);
    Thread.sleep(500);
    assertEquals(136, state().y);
    assertTrue(speaker.toString().contains("Melody 120 bpm: 19/4"));

    display.keyPressed(LEFT);
    // Walking left off the ledge drops the hero back to y 160, and the wall stops it at x 8.
    waitFor(() -> state().x == 8 && state().y == 160);
    display.keyReleased(LEFT);
  }

  @Test
  public void coinScoresForTheLoadedDifficultyAndTheHundredthGivesALife() throws Exception {
    // totalCoins is 99, so the next coin makes 100. It resets to 0 and adds a life, 3 to 4, and
    // the expected score is worked out for the loaded difficulty 2.
    load(0, 3, 38, 160, 0, 99, 180, 10, 6, 20, 10, 20, 14, 17, 21, 20);
    display.keyPressed(RIGHT);
    waitFor(() -> state().coins == 1);
    display.keyReleased(RIGHT);
    State state = state();
    assertEquals(6 + 2 * 2, state.score);
    assertEquals(0, state.totalCoins);
    assertEquals(4, state.lives);
  }

  @Test
  public void spikesAndTheDemonCostALifeWithMelodyAndVibration() throws Exception {
    // The hero starts at 144,144. Losing a life sets lives from 3 to 2, moves the hero back to
    // 16,160, and must vibrate for 500 ms and play the falling melody.
    load(0, 3, 144, 144, 0, 0, 180, 10, 6, 20);
    press(KEY_5);
    waitFor(() -> state().lives == 2 && state().x == 16 && state().y == 160);
    assertEquals(500, vibrated);
    assertTrue(speaker.toString().contains("Melody 120 bpm: 31/4 29/4 28/4 26/4 24/4"));

    // Here the demon, at 84,164, is next to the hero at 80,160.
    load(0, 3, 80, 160, 0, 0, 84, 164, 6, 20);
    press(KEY_5);
    waitFor(() -> state().lives == 2 && state().x == 16);

    // spikes and the demon in the same step: one life
    load(0, 3, 144, 160, 0, 0, 148, 164, 6, 20);
    press(KEY_5);
    waitFor(() -> state().x == 16);
    // Hitting both in one step costs one life, not two.
    assertEquals(2, state().lives);
  }

  @Test
  public void lastLifeLostIsGameOverThenTheMainMenu() throws Exception {
    // With 1 life, the same spikes end the game, and the main menu follows.
    load(0, 1, 144, 144, 0, 0, 180, 10, 6, 20);
    press(KEY_5);
    waitForScreen("Game over");
    waitForScreen("New game");
  }

  @Test
  public void lastCoinLoadsTheNextLevelAndAfterTheLastLevelTheFirst() throws Exception {
    load(0, 3, 38, 160, 3, 0, 180, 10, 6, 20);
    runRightUntil("Level clear");
    waitFor(() -> state().level == 1);

    // Level 1 is treated as the last one: clearing it loads level 0 again.
    load(1, 3, 30, 176, 4, 0, 230, 10, 5, 22);
    runRightUntil("Level clear");
    waitFor(() -> state().level == 0);
  }
}
