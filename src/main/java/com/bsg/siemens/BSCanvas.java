/*
 * Base class for a game screen that a BSMenu drives. The constructor loads the game's texts, and
 * BSMenu's constructor then fills in commandListener, display, demo and sound. BSMenu calls the
 * abstract lifecycle methods, each with the loading Gauge for progress. The game steers the menu
 * back by passing one of the four Commands to commandListener.commandAction.
 */
package com.bsg.siemens;

import com.siemens.mp.game.Melody;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

public abstract class BSCanvas extends Canvas
{

  // what the game asks of its BSMenu, through commandListener
  public static final Command DISPLAY_CANVAS = new Command("Game", Command.SCREEN, 1);
  public static final Command DISPLAY_MENU = new Command("Menu", Command.SCREEN, 1);
  public static final Command LEVEL_ENDED = new Command("Level ended", Command.SCREEN, 1);
  public static final Command GAME_ENDED = new Command("Game ended", Command.SCREEN, 1);

  /**
   * Null until BSMenu's constructor sets it to the menu MIDlet. The game hands it the four
   * Commands above, which BSMenu compares by identity.
   */
  protected CommandListener commandListener;
  protected Display display;
  public int score;
  /**
   * BSMenu sets this to true in pauseApp, but only while this canvas is on screen, and clears it
   * on Continue. While it is true, startApp opens the in-game menu instead of the game.
   */
  public boolean paused;
  protected boolean demo, sound;

  // the game's texts and the font attribute (style | size) of each, from /Texts.txt: a line each, "text|attribute"
  protected String[] langT;
  protected int[] langA;

  public BSCanvas()
  {
    Vector lines = new Vector();
    try {
      InputStream in = getClass().getResourceAsStream("/Texts.txt");
      StringBuffer line = new StringBuffer();
      // Each byte becomes one char, so the file is read as single-byte text. Dropping '\r' lets
      // both LF and CRLF line ends work.
      for(int c = in.read(); c != -1; c = in.read()) {
        if(c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        }
        else if(c != '\r') line.append((char) c);
      }
      // Keeps a last line that has no newline after it. If the read fails, the exception is caught
      // and the table is built from the lines read so far.
      if(line.length() > 0) lines.addElement(line.toString());
      in.close();
    } catch(Exception e) { }

    langT = new String[lines.size()];
    langA = new int[lines.size()];
    for(int i = 0; i < langT.length; i++) {
      String line = (String) lines.elementAt(i);
      // Splitting at the last '|' lets a text contain '|' itself: "a|b|8" gives text "a|b" and
      // attribute 8.
      langT[i] = line.substring(0, line.lastIndexOf('|'));
      langA[i] = Integer.parseInt(line.substring(line.lastIndexOf('|') + 1));
    }
  }

  public Font getFont(int attribute) {
    // Splits the attribute into MIDP style bits and size bits. For example, 17 gives STYLE_BOLD
    // (1) and SIZE_LARGE (16). With no size bit set, the size is SIZE_MEDIUM, which is 0.
    return Font.getFont(Font.FACE_SYSTEM, attribute & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED),
      attribute & (Font.SIZE_SMALL | Font.SIZE_LARGE));
  }

  public void playSound(Melody melody) {
    if(sound) melody.play();
  }

  public void vibrate(int mode, int duration) {
    display.vibrate(duration);
  }

  /**
   * BSMenu.run calls this on its own thread, passing difficulty 0, 1 or 2 for Easy, Normal or
   * Hard. The gauge runs from 0 to 100.
   */
  public abstract void startGame(int difficulty, Gauge progress);

  public abstract void nextLevel(Gauge progress);

  /**
   * The save is record 1 of BSMenu's "save" record store, or the bytes written by the test
   * Phone.load.
   */
  public abstract void loadGame(byte[] save, Gauge progress);

  public abstract byte[] saveGame(Gauge progress);

  public abstract void start();

  public abstract void pause();

  public abstract void destroy();
}
