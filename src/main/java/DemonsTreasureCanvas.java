/*
 * Runs a tile-based platform game on a game canvas: levels are loaded from resources into a byte
 * grid and a TiledLayer, a background thread in run() moves the player pixel by pixel against that
 * grid, and paint() draws the scrolled level, player, demon and a cached status bar. Collision
 * code calls collectCoin() and dead(), which change the shared flags that run() and paint() read
 * each tick. Callers must call startGame(), nextLevel() or loadGame() before the canvas is shown,
 * because those calls build the level, demon and player state. saveGame() writes fields in the
 * same order that loadGame() and loadLevel() read them back.
 */
import com.bsg.siemens.BSCanvas;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DemonsTreasureCanvas extends BSCanvas implements Runnable
{

  /**
   * Layer built from the level grid; each cell holds the level byte plus one.
   */
  private TiledLayer backGround;
  /**
   * Screen position of the level's top-left corner; positive centres a level smaller than the
   * screen, and negative means the level is scrolled.
   */
  private int xOffSet, yOffSet;
  /**
   * Play-area height, which excludes the status bar drawn below it.
   */
  private int screenHeight;
  private int halfScreenHeight;
  private int screenWidth;
  private int halfScreenWidth;
  private int statusBarHeight = 7;
  /**
   * Level size in pixels, that is columns or rows times 8.
   */
  private int backBufferWidth, backBufferHeight;
  private int tileWidth, tileHeight;
  private Image statusBarImage;
  /**
   * Graphics of statusBarImage; the bar is redrawn here only when updateStatus is set, and paint()
   * then copies the cached image.
   */
  private Graphics statusBarSurface;
  
  /**
   * Ticks left to show the extra-life message; 30 ticks at 66 ms is about two seconds.
   */
  private int extraLifeCounter;
  private int difficulty;
  /**
   * Number of coin cells (value 99) in the current level file, counted even for coins already
   * taken before a save.
   */
  private int totalCoins;
  private int currentLevel;
  /**
   * Indexed [row][column], which is the reverse of TiledLayer.setCell(column, row).
   */
  private byte[][] level;
  private Demon demon;
  private Image[] digits;
  private Image livesImage, coinsImage, optionsImage;
  private Image tiles;
  private Image demonImage;
  
  private final int P_LEFT = 0;
  private final int P_STOP = 1;
  private final int P_RIGHT = 2;
  
  private int pWidth, pHalfWidth;
  private int pHeight, pHalfHeight;
  /**
   * Player's top-left position in level pixels; pOrig* hold the respawn point used after a death.
   */
  private int pXPos;
  private int pOrigXPos;
  private int pYPos;
  private int pOrigYPos;
  /**
   * Velocities in pixels per tick; pDX changes by one per tick up to 4, and pDY grows by one per
   * tick up to 8 under gravity.
   */
  private int pDX, pMaxDX;
  private int pDY, pMaxDY;
  private int pCurrentMove;
  private int pLives;
  /**
   * Coins taken in this level, compared with totalCoins to detect a cleared level; pTotalCoins
   * runs across levels and wraps at 100 to give a life.
   */
  private int pCoins;
  private int pTotalCoins;
  /**
   * Points per coin, 6 + 2 × difficulty; for example, difficulty 1 gives 8.
   */
  private int coinScore;

  private boolean left, right;
  private boolean jumping, falling;
  private volatile boolean running; // read on each turn of run()'s loop, which waits for a key without sleeping
  private boolean levelClear, gameover, won, dead, start;
  /**
   * The game state is frozen until a key arrives after each load or pause; run() gates all
   * movement on this flag.
   */
  private boolean keyPressed;
  /**
   * Tells paint() to rebuild the cached status bar; set whenever score, lives or coins change.
   */
  private boolean updateStatus;
  private boolean extraLife;
  private Thread instance;
  private Sprite playerSprite;
  private Melody wonMelody, deadMelody, bonusMelody, beepLow; 

  private String[] endString;
  private Font[] endStringFont;
  private int endStringCenterX;
  private int endStringTop;
  private boolean gamecomplete;
  private boolean playerTalking;
  
  public DemonsTreasureCanvas()
  {
    // Height is reduced by the 7-pixel status bar so every vertical scroll and centre calculation
    // works on the play area only.
    super();   
	  
    screenWidth = getWidth();
    halfScreenWidth = screenWidth / 2;
    screenHeight = getHeight() - statusBarHeight;
    halfScreenHeight = screenHeight / 2;
    tileWidth = 8; // our base tile width and tile height is 8 pixels
    tileHeight = 8;
    
    pWidth = tileWidth;
    pHalfWidth = pWidth / 2;
    pHeight = tileHeight;
    pHalfHeight = pHeight / 2;
    
    // The four melodies are built once from one composer, and resetMelody() clears it between
    // them; a failure here leaves them null.
    try {
      // Sound & Effects stuff
      MelodyComposer MComposer = new MelodyComposer();

      MComposer.setBPM(120);
      MComposer.appendNote(24, 4);
      MComposer.appendNote(26, 4);
      MComposer.appendNote(28, 4);
      MComposer.appendNote(29, 4);
      MComposer.appendNote(31, 4);
      wonMelody = MComposer.getMelody();
 	     
      MComposer.resetMelody();
      MComposer.setBPM(120);
      MComposer.appendNote(31, 4);
      MComposer.appendNote(29, 4);
      MComposer.appendNote(28, 4);
      MComposer.appendNote(26, 4);
      MComposer.appendNote(24, 4);
      deadMelody = MComposer.getMelody();
 
      MComposer.resetMelody();
      MComposer.setBPM(120);
      MComposer.appendNote(24, 3);
      MComposer.appendNote(28, 4);
      MComposer.appendNote(29, 4);
      MComposer.appendNote(31, 4);
      MComposer.appendNote(36, 3);
      MComposer.appendNote(12, 3);
      bonusMelody = MComposer.getMelody();
 
      MComposer.resetMelody();
      MComposer.setBPM(120);
      MComposer.appendNote(19, 4);
      beepLow = MComposer.getMelody();
 	     
    } catch(Exception e) { }
    
    try {
      // Tiles are loaded without scaling so that each tile stays exactly 8×8 pixels, matching the
      // collision math in run().
      tiles = com.siemens.mp.ui.Image.createImageWithoutScaling("/Tiles.png");        

      demonImage = Image.createImage("/Demon.png");
      
      playerSprite = new Sprite(Image.createImage("/PlayerImages.png"), 8, 8);

      Image status = Image.createImage("/Status.png");
      // Status.png is a strip: ten 3×5 digits at x = 3i, the lives icon at x = 30, the coin icon
      // at x = 37, and the options graphic from x = 44 to the end.
      livesImage = getImage(status, 7, 7, -30, 0);
      coinsImage = getImage(status, 7, 7, -37, 0);
      optionsImage = getImage(status, status.getWidth() - 44, 7, -44, 0);
      
      digits = new Image[10];
      for(int i = 0; i < digits.length; i++) {
        digits[i] = getImage(status, 3, 5, -3 * i, 0);
      }	
  
    } catch(Exception e) { }

    statusBarImage = Image.createImage(screenWidth, statusBarHeight);
    statusBarSurface = statusBarImage.getGraphics();

    pMaxDX = 4;
    pMaxDY = 8;
  }

  /**
   * Copies a width×height window out of src; startX and startY are passed negated, so drawing src
   * at (-30, 0) puts its column 30 at the new image's left edge.
   */
  public Image getImage(Image src, int width, int height, int startX, int startY) {
    Image newImage = Image.createImage(width, height);
    newImage.getGraphics().drawImage(src, startX, startY, Graphics.LEFT | Graphics.TOP);
    return newImage;
  }
  
  /**
   * Starts a new game on level 0 and then tells the listener to show this canvas.
   */
  public void startGame(int difficulty, Gauge progress) {
    this.difficulty = difficulty;
    currentLevel = 0;
    try {
      loadLevel(progress, null);      
    } catch(IOException io) { }
    // The demon starts at the level centre, and its last argument falls as difficulty rises.
    demon = new Demon(demonImage, backBufferWidth / 2, backBufferHeight / 2, 4 - this.difficulty);

    progress.setValue(100);
    
    score = 0;
    coinScore = 6 + 2 * this.difficulty;
    // The respawn point is the start cell that loadLevel just read from the level file.
    pOrigXPos = pXPos;
    pOrigYPos = pYPos;
    pDX = 0;
    pDY = 0;
    pCurrentMove = P_STOP;
    playerSprite.setFrame(pCurrentMove);
    pLives = 3;
    pCoins = 0;
    pTotalCoins = 0;

    gamecomplete = false;
    
    commandListener.commandAction(DISPLAY_CANVAS, this);
  }
  
  /**
   * The level file holds an int column count, an int row count, the player's start column and row
   * in tiles, and then one byte per cell in column-major order. With a save stream, the start cell
   * becomes only the respawn point, and cell values come from the file, except that coins come
   * from the save.
   */
  public void loadLevel(Gauge progress, DataInputStream save) throws IOException {

    InputStream data = getClass().getResourceAsStream("/Levels/level" + currentLevel + ".txt");
    
    DataInputStream dis = new DataInputStream(data);
    
    progress.setValue(20);
    
    int columns = dis.readInt();
    int rows = dis.readInt();

    if(save == null) {
      // Tile coordinates are turned into pixels; for example, start column 3 gives pXPos 24.
      pXPos = dis.readInt() * tileWidth;
      pYPos = dis.readInt() * tileHeight;
    }
    else {
      pOrigXPos = dis.readInt() * tileWidth;
      pOrigYPos = dis.readInt() * tileHeight;
    }

    level = new byte[rows][columns];
    backBufferWidth = columns * tileWidth;
    backBufferHeight = rows * tileHeight;

    // Built with the tile image, which must already be loaded by the constructor.
    backGround = new TiledLayer(columns, rows, tiles, tileWidth, tileHeight);

    progress.setValue(30);

    totalCoins = 0;
    if(save == null) {
      for(int i = 0; i < level[0].length; i++) {
        for(int j = 0; j < level.length; j++) {
          level[j][i] = dis.readByte();
          if(level[j][i] == 99) totalCoins++;
          // The plus one is needed because TiledLayer cell 0 is empty, so byte 0 shows tile 1;
          // collectCoin uses this to clear a cell to tile 1.
          backGround.setCell(i, j, level[j][i] + 1);
        }
      }
    }
    else {
      // The save lists only the coins still present, as row and column pairs; Java evaluates the
      // left index first, so the first int read is the row, matching saveGame's write order.
      int coinsLeft = save.readInt();
      for(int s = 0; s < coinsLeft; s++) {
        level[save.readInt()][save.readInt()] = 99;
      }
      for(int i = 0; i < level[0].length; i++) {
        for(int j = 0; j < level.length; j++) {
          byte readCell = dis.readByte();
          // Coin cells in the file are still counted, so totalCoins stays the level's full coin
          // count while the saved pCoins carries the coins already taken; cells not restored from
          // the save stay 0.
          if(readCell == 99) totalCoins++;
          else level[j][i] = readCell;
          backGround.setCell(i, j, level[j][i] + 1);
        }
      }
    }

    progress.setValue(70);

    dis.close();

    // A level narrower than the screen is centred; for example, a 100-pixel screen and an 80-pixel
    // level give an offset of 10.
    if(backBufferWidth < screenWidth) {
      xOffSet = (screenWidth - backBufferWidth) / 2;
    } else {
      xOffSet = 0;
    }
    if(backBufferHeight < screenHeight) {
      yOffSet = (screenHeight - backBufferHeight) / 2;
    } else {
      yOffSet = 0;
    }
    
    falling = true;
    jumping = false;
    dead = false;
    gameover = false;
    levelClear = false; won = false;    
    start = true;      
    keyPressed = false;
    updateStatus = true;
    extraLife = false;
  }
  
  /**
   * Advances to the next level file, keeping score, lives and pTotalCoins; if that load throws,
   * play wraps to level 0.
   */
  public void nextLevel(Gauge progress) {
    currentLevel += 1;
    try {
      loadLevel(progress, null);
    }
    catch(Exception e) {
      currentLevel = 0;
      try { loadLevel(progress, null); } catch(Exception ex) { }
    }
    demon = new Demon(demonImage, backBufferWidth / 2, backBufferHeight / 2, 4 - difficulty);
    
    progress.setValue(100);

    pOrigXPos = pXPos;
    pOrigYPos = pYPos;
    pDX = 0;
    pDY = 0;
    pCurrentMove = P_STOP;
    pCoins = 0;
    
    commandListener.commandAction(DISPLAY_CANVAS, this);
  }
  
  /**
   * Reads fields in exactly the order saveGame writes them, and then hands the rest of the stream
   * to loadLevel for the coin list; any exception leaves a partly loaded state and no error
   * report.
   */
  public void loadGame(byte save[], Gauge progress) {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(save);
    
      DataInputStream dis = new DataInputStream(bais);    

      currentLevel = dis.readByte();
      difficulty = dis.readByte();
      // Coin value is derived again rather than stored.
      coinScore = 6 + 2 * difficulty;
      gamecomplete = false;
      pLives = dis.readByte();
      pXPos = dis.readInt();
      pYPos = dis.readInt();
      pDX = dis.readByte();
      pDY = dis.readByte();
      pCurrentMove = dis.readByte();
      pCoins = dis.readByte();
      pTotalCoins = dis.readInt();
      demon = new Demon(demonImage, dis.readInt(), dis.readInt(), 4 - difficulty);
      score = dis.readInt();

      loadLevel(progress, dis);
      
      progress.setValue(100);
    }
    catch(Exception e) { }
  }
  
  /**
   * Returns null if writing fails. Level, difficulty, lives, velocities, move and pCoins go out as
   * one signed byte each, so they round-trip only for values from -128 to 127.
   */
  public byte[] saveGame(Gauge progress) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      DataOutputStream dos = new DataOutputStream(baos);

      progress.setValue(10);
      
      dos.writeByte(currentLevel);
      dos.writeByte(difficulty);
      dos.writeByte(pLives);
      dos.writeInt(pXPos);
      dos.writeInt(pYPos);
      dos.writeByte(pDX);    
      dos.writeByte(pDY);
      dos.writeByte(pCurrentMove);
      dos.writeByte(pCoins);
      dos.writeInt(pTotalCoins);
      dos.writeInt(demon.getXPos());
      dos.writeInt(demon.getYPos());
      dos.writeInt(score);
      // Count of coins remaining; it is followed by one (row, column) int pair for each cell still
      // holding 99.
      dos.writeInt(totalCoins - pCoins);
      
      progress.setValue(20);
          
      for(int i = 0; i < level[0].length; i++) {
        for(int j = 0; j < level.length; j++) {
          if(level[j][i] == 99) {
            dos.writeInt(j); dos.writeInt(i);
          }
        }
      }

      progress.setValue(60);

      return baos.toByteArray();
    }
    catch(Exception e) {
      return null;
    }
  }

  /**
   * Draws the game view, or the end-sequence scene when gamecomplete is set.
   */
  public void paint(Graphics g) {
    if(!gamecomplete) {
      
      if(updateStatus) {
        statusBarSurface.setColor(0xFFFFFF);
        statusBarSurface.fillRect(0, 0, screenWidth, statusBarHeight);
        statusBarSurface.drawImage(optionsImage, screenWidth - optionsImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        
        // Six score digits, most significant first; score 1234 draws 001234, and only the low six
        // digits appear.
        int posX = 0;
        int scoreTemp = score;
        int divisor = 100000;
        for(int i = 6; i > 0; i--) {
          statusBarSurface.drawImage(digits[scoreTemp / divisor % 10], posX, 1, Graphics.LEFT | Graphics.TOP);
          divisor /= 10;
          posX += digits[0].getWidth() + 1;
        }
        statusBarSurface.drawImage(livesImage, posX, 0, Graphics.LEFT | Graphics.TOP);
        posX += livesImage.getWidth() + 1;
        // Lives and coins each show two digits, which is why lives are capped at 99 and
        // pTotalCoins wraps at 100.
        statusBarSurface.drawImage(digits[pLives / 10 % 10], posX, 1, Graphics.LEFT | Graphics.TOP);
        posX += digits[0].getWidth() + 1;
        statusBarSurface.drawImage(digits[pLives % 10], posX, 1, Graphics.LEFT | Graphics.TOP);      
        posX += digits[0].getWidth() + 1;
        statusBarSurface.drawImage(coinsImage, posX, 0, Graphics.LEFT | Graphics.TOP);
        posX += coinsImage.getWidth() + 1;
        statusBarSurface.drawImage(digits[pTotalCoins / 10 % 10], posX, 1, Graphics.LEFT | Graphics.TOP);
        posX += digits[0].getWidth() + 1;
        statusBarSurface.drawImage(digits[pTotalCoins % 10], posX, 1, Graphics.LEFT | Graphics.TOP);
        
        updateStatus = false;
      }

      // Level scrolling routine
      if(((pXPos > halfScreenWidth) && ((backBufferWidth + xOffSet) > screenWidth)) 
        || ((pXPos < (halfScreenWidth - xOffSet)) && (xOffSet < 0))) {             
        // Centres the player, then clamps so no space shows past the level edges. For example,
        // with a 100-pixel screen and a 320-pixel level, pXPos 200 gives an offset of -150, and
        // pXPos 300 gives -250, which is clamped to -220.
        xOffSet = halfScreenWidth - pXPos;

        if((backBufferWidth + xOffSet) < screenWidth) {
          xOffSet = -(backBufferWidth - screenWidth);
        } else if(xOffSet > 0) {
          xOffSet = 0;
        }
      }        
      if(((pYPos > halfScreenHeight) && ((backBufferHeight + yOffSet) > screenHeight)) 
          || ((pYPos < (halfScreenHeight - yOffSet)) && (yOffSet < 0))) {             
        yOffSet = halfScreenHeight - pYPos;

        if((backBufferHeight + yOffSet) < screenHeight) {
          yOffSet = -(backBufferHeight - screenHeight);
        } else if(yOffSet > 0) {
          yOffSet = 0;
        }
      }      

      backGround.setPosition(xOffSet, yOffSet);
      backGround.paint(g);

      // The sprite and demon use level coordinates, so they get the same scroll offset as the
      // background.
      playerSprite.setPosition(xOffSet + pXPos, yOffSet + pYPos);
      playerSprite.paint(g);

      demon.paint(g, xOffSet, yOffSet); 

      g.drawImage(statusBarImage, 0, screenHeight, Graphics.LEFT | Graphics.TOP);
      
      if(extraLife) drawText(g, parseString(langT[2]), getFont(langA[2]), true, halfScreenWidth, 5);
      
      if(levelClear) {
        drawText(g, parseString(langT[0]), getFont(langA[0]), true, halfScreenWidth, halfScreenHeight);
      }
      else if(gameover) {
        drawText(g, parseString(langT[1]), getFont(langA[1]), true, halfScreenWidth, halfScreenHeight);
      }
      
      if(start) {
        // Level numbers are shown counting from one.
        drawText(g, parseString(langT[3] + (currentLevel + 1)), getFont(langA[3]), true, halfScreenWidth, halfScreenHeight);
      }

      if(paused) {
        drawText(g, parseString(langT[4]), getFont(langA[4]), true, halfScreenWidth, halfScreenHeight);
      }

    }
    else {
      // In the end scene the strip layer carries its own position, and the player is drawn in
      // screen coordinates with no scroll offset.
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight + statusBarHeight);
      backGround.paint(g);
      playerSprite.setFrame(pCurrentMove);
      playerSprite.setPosition(pXPos, pYPos);
      playerSprite.paint(g);
      if(playerTalking) drawText(g, endString, endStringFont, true, endStringCenterX, endStringTop);
    }
  }
    
  /**
   * Creates a new thread only when there is none, or when the old one has ended while not running
   * and not paused; otherwise it only sets the running flag again.
   */
  public void start() {
    if(instance == null || (!running && !paused && !instance.isAlive())) {
      instance = new Thread(this);
      running = true;
      instance.start();
    } else if(instance.isAlive()) {
      running = true;
    }
  }

  public void pause() {
    running = false;
    // During a death or a level win the key gate stays open so that those sequences keep running
    // after a resume.
    if(!dead && !won) {
      keyPressed = false;
    }
  }

  public void destroy() {
    running = false;
    // Clearing the thread makes the next start() create a fresh one.
    instance = null;
  }

  public void hideNotify() {
    pause();
  }

  public void showNotify() {
    start();
  }

  /**
   * Takes the coin at column x and row y, which must hold 99. Each collection adds coinScore,
   * every 100th coin gives a life, and taking the last coin blocks the game thread for four
   * seconds before ending the level.
   */
  public void collectCoin(int x, int y) {
    level[y][x] = 0;
    pCoins++;
    pTotalCoins++;
    score += coinScore;
    updateStatus = true;
    backGround.setCell(x, y, 1);
    if(pTotalCoins == 100) {
      pTotalCoins = 0;
      if(pLives != 99) pLives++;
      extraLife = true;
      extraLifeCounter = 30;
      // Lives stop at 99 while the message and sound still play.
      playSound(bonusMelody);
    }
    if(pCoins == totalCoins) {
      won = true;
      // Setting won first makes keyPressed ignore input during the pause that follows.
      repaint();
      try {
        Thread.sleep(1000);
        extraLifeCounter = 0;
        extraLife = false;
        levelClear = true;
        playSound(wonMelody);        
        repaint();
        Thread.sleep(3000);
       // In demo mode, clearing the first level plays the end sequence instead of reporting that
       // the level ended.
       if(demo && currentLevel == 0) runEndSequence(); else commandListener.commandAction(LEVEL_ENDED, this);
      }
      catch(Exception e) { }
    }
  }

  /**
   * Starts the death bounce: the player is thrown up at full jump speed and then falls through
   * everything until run() sees it below the level. Repeat calls in the same tick do nothing.
   */
  public void dead() {
    if(dead) return;
    pDY = -pMaxDY;
    pLives -= 1;
    dead = true;
    jumping = true;
    falling = false;
    updateStatus = true;
    // Clears held directions so the corpse drifts only by its remaining pDX.
    left = right = false;
    
    repaint();
    
    try {
      Thread.sleep(1000);
    }
    catch(Exception e) { }

    playSound(deadMelody);
    vibrate(0, 500);
  }
  
  /**
   * Game loop at one tick per 66 ms (about 15 per second). It shows the level banner, applies
   * input, moves with collision, and handles death and respawn.
   */
  public void run() {
    while(running) {
      try {
        
        if(start) {
          repaint();
          Thread.sleep(2000);
          start = false;
          repaint();
        }
      
        if(!levelClear && !gameover && keyPressed) {
          
          // Extra Life Message
          if(extraLife) { 
            extraLifeCounter -= 1; 
            if(extraLifeCounter <= 0) {
              extraLife = false; 
            }
          }
          
          // Holding a direction accelerates by one pixel per tick up to 4; with no direction, pDX
          // decays by one toward 0.
          if(left && pDX > -pMaxDX) {
            pDX -= 1;
          } else if(right && pDX < pMaxDX) {
            pDX += 1;
          } else
          if(pDX != 0) {
            if(pDX < 0) pDX += 1;
            else pDX -=1;
          }
          
          if(!dead) {
            int dx = pDX;
            int dy = pDY;
            int sx = 0;
            int sy = 0;
            if(pDX > 0) sx = 1;
            else if(pDX < 0) sx = -1;
            if(pDY > 0) sy = 1;
            else if(pDY < 0) sy = -1;
            
            int collLeftX = 0;
            int collRightX = 0;
            // Probe points sit 2 pixels inside each side of the 8-pixel player; for example, pXPos
            // 13 gives columns 1 and 2.
            int l = (pXPos + 2) >> 3;
            int r = (pXPos + 6) >> 3;
            int c = (pYPos + 8) >> 3;
            int upperY = 0;
            int lowerY = 0;      
            
            // Moves one pixel per axis per step and checks all four sides after each step, so
            // motion of up to 8 pixels per tick cannot pass through a tile.
            while(!dead && (dx != 0 || dy != 0)) {

              if(dx != 0) {
                pXPos += sx;
                dx -= sx;
              }
              if(dy != 0) {
                pYPos += sy;
                dy -= sy;
              }
              
              // check collission - top
              l = (pXPos + 2) >> 3; // approx. pXPos / 8
              r = (pXPos + 6) >> 3;
              c = pYPos >> 3;
              // Cells above 64 block the head; 76 there kills, and a coin is taken instead of
              // blocking.
              if(level[c][l] > 64 || level[c][r] > 64) {
                if(level[c][l] == 76 || level[c][r] == 76) {
                  dead();
                }
                else if(level[c][l] == 99) {
                  collectCoin(l, c);
                }
                else if(level[c][r] == 99) {
                  collectCoin(r, c);
                }
                else if(jumping) {
                  pDY = dy = 0;
                  // Puts the head just under the blocking row; row 3 gives pYPos 32.
                  pYPos = (c + 1) << 3;
                  falling = true;
                  jumping = false;
                }
              }
              // check collision - bottom
              l = (pXPos + 2) >> 3;
              r = (pXPos + 6) >> 3;
              c = (pYPos + 8) >> 3;
              // The cell under the feet uses a lower threshold than the other sides, so values 60
              // to 64 stop only a fall.
              if(level[c][l] > 59 || level[c][r] > 59) {
                if(level[c][l] == 75 || level[c][r] == 75) {
                  dead();
                }
                else if(level[c][l] == 99) {
                  collectCoin(l, c);
                }
                else if(level[c][r] == 99) {
                  collectCoin(r, c);
                }
                else if(falling) {
                  // Lands only when the feet are at most 2 pixels into the row below; for example,
                  // pYPos 18 has its feet in row 3 and snaps to 16.
                  if(pYPos % 8 <= 2) {
                    pDY = dy = 0;
                    pYPos = (c - 1) << 3;
                    falling = false;
                  }
                }
              }      
              // check collision - left
              collLeftX = pXPos >> 3;
              upperY = (pYPos + 2) >> 3;
              lowerY = (pYPos + 6) >> 3;
              if(level[upperY][collLeftX] > 64 || level[lowerY][collLeftX] > 64) {
                if(level[upperY][collLeftX] == 78 || level[lowerY][collLeftX] == 78) {
                  dead();
                }
                else if(level[upperY][collLeftX] == 99) {
                  collectCoin(collLeftX, upperY);
                }
                else if(level[lowerY][collLeftX] == 99) {
                  collectCoin(collLeftX, lowerY);
                }
                else {
                  pDX = dx = 0;
                  // Pushes the player flush against the right side of the blocking column.
                  pXPos = (collLeftX << 3) + 8;
                }
              }
              // check collision - right
              collRightX = (pXPos + 8) >> 3;
              upperY = (pYPos + 2) >> 3;
              lowerY = (pYPos + 6) >> 3;
              if(level[upperY][collRightX] > 64 || level[lowerY][collRightX] > 64) {
                if(level[upperY][collRightX] == 77 || level[lowerY][collRightX] == 77) {
                  dead();
                }
                else if(level[upperY][collRightX] == 99) {
                  collectCoin(collRightX, upperY);
                }
                else if(level[lowerY][collRightX] == 99) {
                  collectCoin(collRightX, lowerY);
                }
                else {
                  pDX = dx = 0;
                  // Pushes the player flush against the left side of the blocking column.
                  pXPos = (collRightX << 3) - 8;
                }
              }
            }
            
            // nothing solid below the feet any more: start falling
            if(!jumping && level[c][l] < 30 && level[c][r] < 30) {
              // Uses the last foot probe: cells below 30 under both probe points count as empty.
              falling = true;
            }

            // The demon chases the player's centre point.
            demon.move(pXPos + pHalfWidth, pYPos + pHalfHeight);
            if(demon.collide(pXPos, pYPos)) {
              dead();
            }
          }
          else {
            
            // player dead
            if(pYPos > backBufferHeight) {
              // The corpse has fallen past the level bottom: the game ends at zero lives,
              // otherwise the player respawns at the level start with the demon reset.
              Thread.sleep(1000);
              if(pLives == 0) {
                gameover = true;
                repaint();
                Thread.sleep(3000);
                commandListener.commandAction(GAME_ENDED, this);
              }
              if(!gameover) {
                pXPos = pOrigXPos;
                pDX = 0;
                pYPos = pOrigYPos;
                pCurrentMove = P_STOP;
                pDY = 0;
                demon.reset();
                falling = true;
                jumping = false;
                dead = false;
                repaint();
                Thread.sleep(1000);
              }                            
            }

            // While dead, position changes with no collision checks.
            pXPos += pDX;
            pYPos += pDY;
          }
          
          // Gravity applies as one pixel per tick per tick. A jump starting at -8 rises 8+7+…+1 =
          // 36 pixels before pDY reaches 0 and the jump becomes a fall.
          if((jumping || falling) && pDY < pMaxDY) {
            pDY += 1;
            if(jumping) {
              if(pDY == 0) {
                falling = true;
                jumping = false;
              }
            }
          }
          if(pDX > 0) {
            pCurrentMove = P_RIGHT;
          }
          else if(pDX < 0) {
            pCurrentMove = P_LEFT;            
          }
          else {
            pCurrentMove = P_STOP;
          }
          playerSprite.setFrame(pCurrentMove);
          
          repaint();
          Thread.sleep(66);
        }
        
      } catch(InterruptedException i) { }
    }
  }

  /**
   * Runs on the game thread: the scene becomes one row of ground tiles, the player walks in from
   * the left to the centre, six text lines are shown for four seconds each, and the game ends
   * after a further 26 seconds.
   */
  private void runEndSequence() {
    try {
      
      gamecomplete = true;
      playerTalking = false;
      
      endString = null;
      endStringCenterX = halfScreenWidth;
      endStringTop = 5;
      
      pXPos = -pWidth;
      // Places the player's feet on the ground strip; an 80-pixel screen gives pYPos 64 over a
      // strip at 72.
      pYPos = screenHeight + statusBarHeight - tileHeight - pHeight;
      pDX = pMaxDX / 2;
      pDY = 0;
      pCurrentMove = P_RIGHT;
      
      int columns = screenWidth / tileWidth + 1;
      backGround = new TiledLayer(columns, 1, tiles, tileWidth, tileHeight);
      for(int i = 0; i < columns; i++) backGround.setCell(i, 0, 66);
      backGround.setPosition(0, screenHeight + statusBarHeight - tileHeight);
      
      while((pXPos + pHalfWidth) < halfScreenWidth) {
        pXPos += pDX;
        pYPos += pDY;
        repaint();
        Thread.sleep(66);
      }

      pCurrentMove = P_STOP;
      playerTalking = true;

      for(int i = 5; i <= 10; i++) {
        endString = parseString(langT[i]);
        // drawText reads one font per line, so each of these strings must split into at most four
        // lines.
        endStringFont = new Font[] { getFont(langA[i]), getFont(langA[i]), getFont(langA[i]), getFont(langA[i]) };
        repaint();
        Thread.sleep(4000);
      }
      
      repaint();
      Thread.sleep(26000);

      commandListener.commandAction(GAME_ENDED, this);
    }
    catch(InterruptedException i) { }
  }
  
  /**
   * A jump is allowed only when standing, that is neither rising nor falling.
   */
  public void jump() {
    if(!jumping && !falling) {
      pDY = -pMaxDY;
      jumping = true;
      falling = false;

      playSound(beepLow);      
    }
  }
  
  public void keyPressed(int keyCode) {

    // Any key opens the movement gate in run(), even while dead or after a win.
    keyPressed = true;
    
    if(!dead && !won) {
      int gameAction = getGameAction(keyCode); 
      
      // -4 opens the in-game menu
      if(keyCode == -4) { 
        commandListener.commandAction(DISPLAY_MENU, this);
        return;
      }

      // Directional game actions are checked first, and number keys 2, 4 and 6 act as fallbacks.
      switch(gameAction) {        
        case Canvas.UP:
          jump();
          break;
        case Canvas.LEFT:
          left = true;
          break;       
        case Canvas.RIGHT:
          right = true;
          break;
        default:
          switch(keyCode) {
            case Canvas.KEY_NUM2:
              jump();
              break;
            case Canvas.KEY_NUM4:
              left = true;
              break;
            case Canvas.KEY_NUM6:
              right = true;
              break;            
          }
          break;
      }    
    }
  }

  /**
   * Release is not gated on dead or won, so held directions are always cleared.
   */
  public void keyReleased(int keyCode) {
    int gameAction = getGameAction(keyCode); 

    switch(gameAction) {        
      case Canvas.LEFT:
        left = false;
        break;
      case Canvas.RIGHT:
        right = false;
        break;           
      default:
        switch(keyCode) {
          case Canvas.KEY_NUM4:
            left = false;
            break;
          case Canvas.KEY_NUM6:
            right = false;
            break;            
        }
        break;
    }    
  }
  
  /**
   * Splits on commas: "a,b" gives {"a", "b"}, a string without commas gives one element, and a
   * trailing comma gives an empty last element.
   */
  public String[] parseString(String strg) {
    int count = 0;
    for(int i = 0; i < strg.length(); i++) {
      if (strg.charAt(i) == ',') count++;
    }    
    String[] substrg = new String[count + 1];
    for(int j = 0; j < count; j++) {
      substrg[j] = strg.substring(0, strg.indexOf(','));
      strg = strg.substring(strg.indexOf(',') + 1);
    }
    substrg[count] = strg;
    
    return substrg;
  }
  
  /**
   * Uses the same font for every line.
   */
  public void drawText(Graphics g, String[] text, Font f, boolean border, int centerX, int top) {
    Font[] fonts = new Font[text.length];
    for(int i = 0; i < fonts.length; i++) fonts[i] = f;
    
    drawText(g, text, fonts, border, centerX, top);
  }
  
  /**
   * Measures the widest line and the total height first, so one white box, and an optional border,
   * fits all lines centred on centerX.
   */
  public void drawText(Graphics g, String[] text, Font[] f, boolean border, int centerX, int top) {
    int maxWidth = 0;
    int maxHeight = 0;
    int voffset = 0;

    for(int i = 0; i < text.length; i++) {
      g.setFont(f[i]);
      maxWidth = Math.max(f[i].stringWidth(text[i]), maxWidth);
      maxHeight += f[i].getHeight();
    }
    
    g.setColor(0xFFFFFF);
    g.fillRect(centerX - maxWidth / 2 - 1, top - 2, maxWidth + 2, maxHeight + 1);
    g.setColor(0x000000);
    for(int i = 0; i < text.length; i++) {
      g.setFont(f[i]);
      g.drawString(text[i], centerX, top + voffset, Graphics.TOP | Graphics.HCENTER);    
      voffset += f[i].getHeight();
    }

    if(border) {
      g.drawRect(centerX - maxWidth / 2 - 1, top - 2, maxWidth + 2, maxHeight + 1);
    }    
  }  
  
}
