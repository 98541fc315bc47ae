/*
 * MIDlet that owns the menus and the single saved game, and switches the display between its own
 * Menu, a loading Form and the game's BSCanvas. A chosen menu item goes to select, which either
 * shows another list, returns to the canvas, or calls load. load records the task, shows the gauge
 * and runs run on a new thread, which starts, loads or saves a game or moves to the next level.
 * The game returns control through commandAction. Whether Load game is offered depends on whether
 * record 1 of the "save" store can be read.
 */
package com.bsg.siemens;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BSMenu extends MIDlet implements CommandListener, Runnable
{

  private static final String NEW_GAME = "New game", LOAD_GAME = "Load game", EXIT = "Exit";
  private static final String CONTINUE = "Continue", SAVE_GAME = "Save game", MAIN_MENU = "Main menu";
  private static final String NEXT_LEVEL = "Next level";
  /**
   * select recognises this list by identity, so the chosen index becomes the difficulty: 0 Easy, 1
   * Normal, 2 Hard.
   */
  private static final String[] DIFFICULTIES = { "Easy", "Normal", "Hard" };
  private static final String[] GAME_MENU = { CONTINUE, SAVE_GAME, MAIN_MENU };
  private static final String SAVE_STORE = "save";

  private BSCanvas canvas;
  private int[] colors;
  private Display display;
  private Menu menu = new Menu();
  private Form loading = new Form(null);
  private Gauge gauge = new Gauge("Loading", false, 100, 0);
  private String task; // what run() does in its own thread, behind the loading screen
  private int difficulty;

  /**
   * The wiring must come before the canvas is used, because it gives the canvas its listener and
   * display. colors[0] is the menu background and colors[1] the item colour; the selected row uses
   * them the other way round.
   */
  public BSMenu(BSCanvas canvas, boolean demo, boolean sound, int[] colors)
  {
    this.canvas = canvas;
    this.colors = colors;
    display = Display.getDisplay(this);
    canvas.commandListener = this;
    canvas.display = display;
    canvas.demo = demo;
    canvas.sound = sound;
    loading.append(gauge);
  }

  protected void startApp() {
    // startApp runs on the first start and after every resume. A game paused by pauseApp comes
    // back to the in-game menu. The display has no current screen only on the first start, so the
    // main menu appears then; on other resumes the last screen stays.
    if(canvas.paused) menu.show(GAME_MENU);
    else if(display.getCurrent() == null) mainMenu();
  }

  protected void pauseApp() {
    // A pause while a menu is showing leaves paused false, so the next startApp keeps that menu.
    if(display.getCurrent() == canvas) {
      canvas.paused = true;
      canvas.pause();
    }
  }

  protected void destroyApp(boolean unconditional) {
    canvas.destroy();
  }

  public void commandAction(Command c, Displayable d) {
    // Commands are matched by identity, and any other command is ignored. LEVEL_ENDED runs
    // nextLevel behind the loading screen.
    if(c == BSCanvas.DISPLAY_CANVAS) display.setCurrent(canvas);
    else if(c == BSCanvas.DISPLAY_MENU) menu.show(GAME_MENU);
    else if(c == BSCanvas.LEVEL_ENDED) load(NEXT_LEVEL);
    else if(c == BSCanvas.GAME_ENDED) mainMenu();
  }

  private void mainMenu() {
    // Reads the store on each call, so a save made earlier in the session brings Load game in as
    // the second item.
    menu.show(savedGame() == null ? new String[] { NEW_GAME, EXIT } : new String[] { NEW_GAME, LOAD_GAME, EXIT });
  }

  private void select(String[] items, int index) {
    String item = items[index];
    // The identity test comes before the string tests, so the difficulty names are never taken for
    // other items.
    if(items == DIFFICULTIES) {
      difficulty = index;
      load(NEW_GAME);
    }
    else if(item.equals(NEW_GAME)) menu.show(DIFFICULTIES);
    else if(item.equals(LOAD_GAME) || item.equals(SAVE_GAME)) load(item);
    else if(item.equals(CONTINUE)) {
      canvas.paused = false;
      display.setCurrent(canvas);
    }
    else if(item.equals(MAIN_MENU)) mainMenu();
    else if(item.equals(EXIT)) {
      // The canvas's destroy runs before the MIDlet reports itself ended.
      destroyApp(true);
      notifyDestroyed();
    }
  }

  // the loading screen, while the task runs in its own thread
  private void load(String task) {
    // task is set before the thread starts, so run sees it.
    this.task = task;
    gauge.setValue(0);
    display.setCurrent(loading);
    new Thread(this).start();
  }

  public void run() {
    // Only LOAD_GAME shows the canvas itself. After startGame and nextLevel (the final else), the
    // loading form stays until the canvas switches the display, for example through
    // DISPLAY_CANVAS.
    if(task.equals(NEW_GAME)) canvas.startGame(difficulty, gauge);
    else if(task.equals(LOAD_GAME)) {
      canvas.loadGame(savedGame(), gauge);
      display.setCurrent(canvas);
    }
    else if(task.equals(SAVE_GAME)) {
      byte[] save = canvas.saveGame(gauge);
      try {
        RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
        try {
          // The first save adds a record to the empty store, and in RMS that record gets ID 1.
          // Later saves overwrite record 1, so the store holds one save.
          if(store.getNumRecords() == 0) store.addRecord(save, 0, save.length);
          else store.setRecord(1, save, 0, save.length);
        } finally {
          store.closeRecordStore();
        }
        // show resets the selection, so the menu reopens with Continue selected.
        menu.show(GAME_MENU);
      } catch(Exception e) {
        // Any failure, including opening the store, shows this alert for 2000 ms and then the
        // menu. The menu keeps its items and selection because show is not called.
        Alert failed = new Alert(null, "Game not saved", null, AlertType.ERROR);
        failed.setTimeout(2000);
        display.setCurrent(failed, menu);
      }
    }
    else canvas.nextLevel(gauge);
  }

  /**
   * Returns null when the store does not exist (openRecordStore with false throws) or record 1
   * cannot be read.
   */
  private byte[] savedGame() {
    try {
      RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
      try {
        return store.getRecord(1);
      } finally {
        store.closeRecordStore();
      }
    } catch(Exception e) {
      return null;
    }
  }

  // a menu screen: up/down (joystick, 2/8) move the selection, select, 5 or the left soft key takes it
  private class Menu extends Canvas {

    private String[] items;
    private int selected;

    /**
     * Each menu opens with its first item selected.
     */
    void show(String[] items) {
      this.items = items;
      selected = 0;
      display.setCurrent(this);
      repaint();
    }

    protected void paint(Graphics g) {
      Font font = Font.getDefaultFont();
      // Centres the list vertically. For example, with a screen 176 pixels high, 3 items and a
      // font 16 pixels high, top = (176 - 48) / 2 = 64.
      int top = (getHeight() - items.length * font.getHeight()) / 2;
      g.setColor(colors[0]);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setFont(font);
      for(int i = 0; i < items.length; i++) {
        g.setColor(colors[1]);
        // The selected row is filled with colors[1] and its text drawn in colors[0]. Phone.screen
        // marks text drawn in 0xffffff with '>'.
        if(i == selected) {
          g.fillRect(0, top + i * font.getHeight(), getWidth(), font.getHeight());
          g.setColor(colors[0]);
        }
        g.drawString(items[i], getWidth() / 2, top + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
      }
    }

    protected void keyPressed(int keyCode) {
      int action = getGameAction(keyCode);
      // Key code -1 is the left soft key. Up and down clamp at the first and last item instead of
      // wrapping.
      if(keyCode == -1 || keyCode == KEY_NUM5 || action == FIRE) select(items, selected);
      else if(action == UP || keyCode == KEY_NUM2) selected = Math.max(selected - 1, 0);
      else if(action == DOWN || keyCode == KEY_NUM8) selected = Math.min(selected + 1, items.length - 1);
      // Repaints after every key, including when select has already switched to another screen.
      repaint();
    }
  }
}
