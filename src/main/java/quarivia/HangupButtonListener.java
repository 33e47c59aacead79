package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the Quarivia's hangupButton handler.
 */
class HangupButtonListener implements ActionListener {
  private Quarivia adaptee;
  HangupButtonListener(Quarivia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.hangupButton_actionPerformed(e);
  }
}
