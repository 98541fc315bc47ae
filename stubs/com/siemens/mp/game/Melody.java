// Stands in for the Siemens phone's API (com.siemens.mp.game): the phone's speaker, a plain stand-in that prints the notes.
package com.siemens.mp.game;

public class Melody {

  private final String notes;

  Melody(String notes) {
    this.notes = notes;
  }

  public void play() {
    System.out.println("Melody " + notes);
  }
}
