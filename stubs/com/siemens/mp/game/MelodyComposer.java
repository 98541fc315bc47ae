// Stands in for the Siemens phone's API (com.siemens.mp.game): builds a Melody of the notes appended since the last reset.
package com.siemens.mp.game;

public class MelodyComposer {

  private int bpm;
  private StringBuffer notes = new StringBuffer();

  public void setBPM(int bpm) {
    this.bpm = bpm;
  }

  public void appendNote(int note, int length) {
    notes.append(' ').append(note).append('/').append(length);
  }

  public Melody getMelody() {
    return new Melody(bpm + " bpm:" + notes);
  }

  public void resetMelody() {
    notes = new StringBuffer();
  }
}
