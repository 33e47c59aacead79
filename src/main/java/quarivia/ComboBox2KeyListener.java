package quarivia;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Only keyPressed is forwarded; typed and released events keep KeyAdapter's empty defaults.
 */
class ComboBox2KeyListener extends KeyAdapter {
  private Quarivia adaptee;
  ComboBox2KeyListener(Quarivia adaptee) {
    this.adaptee = adaptee;
  }
  @Override
  public void keyPressed(KeyEvent e) {
    adaptee.jComboBox2_keyPressed(e);
  }
}
