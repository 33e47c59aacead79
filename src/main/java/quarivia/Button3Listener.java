package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event unchanged to QuariviaMain.button3_actionPerformed.
 */
class Button3Listener implements ActionListener
{
  private QuariviaMain adaptee;

  Button3Listener(QuariviaMain adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.button3_actionPerformed(e);
  }
}
