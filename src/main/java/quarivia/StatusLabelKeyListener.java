/*
 * Forwards each key-typed event to the Quarivia's statusLabel_keyTyped; key presses and releases
 * use KeyAdapter's empty defaults.
 */
package quarivia;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class StatusLabelKeyListener extends KeyAdapter {
  private Quarivia adaptee;
  StatusLabelKeyListener(Quarivia adaptee) {
    this.adaptee = adaptee;
  }
  @Override
  public void keyTyped(KeyEvent e) {
    adaptee.statusLabel_keyTyped(e);
  }
}
