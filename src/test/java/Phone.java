import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

// The phone for the tests: MicroEmulator without a window, with the Siemens keys, running a MIDlet as the phone starts it.
public class Phone {

  // Siemens key codes
  public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, KEY_5 = '5';

  public static MIDletAccess midlet;
  public static DisplayAccess display;

  public static void start(String midletClass) {
    // The system class loader shares classes with the tests, so canvas() can cast and the static
    // fields are the game's own.
    Headless.main(new String[] { "--appclassloader", "system", "--device", "org/microemu/device/default/siemens.xml", midletClass });
    MIDlet started = MIDletBridge.getCurrentMIDlet();
    midlet = MIDletBridge.getMIDletAccess(started);
    display = midlet.getDisplayAccess();
  }

  public static void press(int... keys) {
    for(int key : keys) {
      // Each key is pressed and released at once. Moves that need a held key call keyPressed and
      // keyReleased directly.
      display.keyPressed(key);
      display.keyReleased(key);
    }
  }

  public static void runRightUntil(String text) {
    display.keyPressed(RIGHT);
    waitForScreen(text);
    display.keyReleased(RIGHT);
  }

  public static Displayable current() {
    return display.getCurrent();
  }

  public static DemonsTreasureCanvas canvas() {
    waitFor(() -> current() instanceof DemonsTreasureCanvas);
    return (DemonsTreasureCanvas) current();
  }

  // the texts the current screen paints, each followed by '|'; the selected menu item, drawn in the background colour, after '>'
  public static String screen() {
    // Only drawString calls are recorded; the image itself is thrown away.
    J2SEMutableImage image = new J2SEMutableImage(176, 176);
    StringBuilder text = new StringBuilder();
    Graphics2D surface = (Graphics2D) image.getImage().getGraphics();
    surface.setClip(0, 0, 176, 176);
    display.paint(new J2SEDisplayGraphics(surface, image) {
      public void drawString(String s, int x, int y, int anchor) {
        // Only a white background marks the selected item with '>'.
        text.append(getColor() == 0xffffff ? ">" : "").append(s).append('|');
      }
    });
    return text.toString();
  }

  public static void waitFor(BooleanSupplier condition) {
    // After 90 s the test fails, showing the current screen and its text.
    long end = System.currentTimeMillis() + 90000;
    while(!condition.getAsBoolean()) {
      assertTrue("timed out on " + current() + ": " + screen(), System.currentTimeMillis() < end);
      try { Thread.sleep(50); } catch(InterruptedException e) { }
    }
  }

  public static void waitForScreen(String text) {
    waitFor(() -> screen().contains(text));
  }

  // The game's state, read from its save: the level, difficulty, lives, hero's position, coins taken, coins towards an extra life, score
  public static class State {
    public int level, difficulty, lives, x, y, coins, totalCoins, score;

    /**
     * This reads the layout load writes. The bytes skipped are the three after y and the demon's x
     * and y, and the cells that follow are not read.
     */
    public State(byte[] save) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
      level = in.readByte(); difficulty = in.readByte(); lives = in.readByte();
      x = in.readInt(); y = in.readInt();
      in.skipBytes(3);
      coins = in.readByte(); totalCoins = in.readInt();
      in.skipBytes(8);
      score = in.readInt();
    }
  }

  public static State state() {
    try {
      // Each call asks the game for a fresh save. The gauge is thrown away.
      return new State(canvas().saveGame(new Gauge(null, false, 100, 0)));
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }

  // a save on the Hard level: the hero at x, y, the demon at demonX, demonY, and the coins left at cells (column, row, ...)
  public static void load(int level, int lives, int x, int y, int coins, int totalCoins, int demonX, int demonY, int... cells) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The difficulty is always 2, Hard.
    out.writeByte(level); out.writeByte(2); out.writeByte(lives);
    out.writeInt(x); out.writeInt(y);
    out.writeByte(0); out.writeByte(0); out.writeByte(1);
    out.writeByte(coins); out.writeInt(totalCoins);
    out.writeInt(demonX); out.writeInt(demonY);
    out.writeInt(0);
    out.writeInt(cells.length / 2);
    for(int i = 0; i < cells.length; i += 2) {
      // Cells are written row first: the arguments 6, 20 write 20, then 6.
      out.writeInt(cells[i + 1]); out.writeInt(cells[i]);
    }
    // The save loads on the test thread, so BSMenu does not switch screens.
    canvas().loadGame(bytes.toByteArray(), new Gauge(null, false, 100, 0));
  }
}
