package quarivia;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Only keyTyped is forwarded; pressed and released events keep KeyAdapter's empty defaults.
 */
class Label7KeyListener extends KeyAdapter {
  private Quarivia adaptee;
  Label7KeyListener(Quarivia adaptee) {
    this.adaptee = adaptee;
  }
  @Override
  public void keyTyped(KeyEvent e) {
    adaptee.label7_keyTyped(e);
  }
}
