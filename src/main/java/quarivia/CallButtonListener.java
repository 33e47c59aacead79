package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the Quarivia's callButton handler.
 */
class CallButtonListener implements ActionListener {
  private Quarivia adaptee;
  CallButtonListener(Quarivia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.callButton_actionPerformed(e);
  }
}
