package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the Quarivia's popupmenu_state_register handler.
 */
class PopupStateRegisterListener implements ActionListener {
  private Quarivia adaptee;
  PopupStateRegisterListener(Quarivia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.popupmenu_state_register_actionPerformed(e);
  }
}
