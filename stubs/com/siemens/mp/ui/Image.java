// Stands in for the Siemens phone's API (com.siemens.mp.ui): the resource's image, unscaled.
package com.siemens.mp.ui;

import java.io.IOException;

public class Image {

  public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
    return javax.microedition.lcdui.Image.createImage(name);
  }
}
