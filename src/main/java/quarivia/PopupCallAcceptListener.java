package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the Quarivia's popupmenu_call_accept handler.
 */
class PopupCallAcceptListener implements ActionListener {
  private Quarivia adaptee;
  PopupCallAcceptListener(Quarivia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.popupmenu_call_accept_actionPerformed(e);
  }
}
