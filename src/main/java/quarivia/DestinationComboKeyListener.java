/*
 * Forwards each key press to the Quarivia's destinationCombo_keyPressed unchanged; other key
 * events fall to KeyAdapter's empty defaults.
 */
package quarivia;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DestinationComboKeyListener extends KeyAdapter {
  private Quarivia adaptee;
  DestinationComboKeyListener(Quarivia adaptee) {
    this.adaptee = adaptee;
  }
  @Override
  public void keyPressed(KeyEvent e) {
    adaptee.destinationCombo_keyPressed(e);
  }
}
