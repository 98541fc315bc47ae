// Stands in for the Siemens phone's API (com.siemens.mp.color_game): MIDP 2.0's Sprite does the work.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class Sprite extends javax.microedition.lcdui.game.Sprite {

  public Sprite(Image image, int frameWidth, int frameHeight) {
    super(image, frameWidth, frameHeight);
  }
}
