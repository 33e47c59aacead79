/*
 * Connects the frame's Exit button to its window, so a click disposes the frame just as closing
 * the window does.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event unchanged to QuariviaMain.exitButton_actionPerformed.
 */
class ExitButtonListener implements ActionListener
{
  private QuariviaMain adaptee;

  ExitButtonListener(QuariviaMain adaptee)
  {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e)
  {
    adaptee.exitButton_actionPerformed(e);
  }
}
