/*
 * Starts the program and owns its window: main applies name=value arguments to the shared
 * PhoneEngine, builds and shows the frame, then starts MainThread on its panel. Exit and the close
 * box both dispose the frame; the closed event then reaches onWindowClosed, which stops the engine
 * and ends the process.
 */
package quarivia;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import javax.swing.JFrame;

/**
 * The window and the program's start: each name=value argument is a start parameter.
 */
public class QuariviaMain extends JFrame implements FrameHandler {

  Quarivia quarivia = new Quarivia();
  Button exitButton = new Button("Exit");

  public QuariviaMain() {
    super("Quarivia");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    add(quarivia, BorderLayout.CENTER);
    add(exitButton, BorderLayout.SOUTH);
    exitButton.addActionListener(new ExitButtonListener(this));
    addWindowListener(new FrameClosedListener(this));
    setSize(420, 140);
  }

  public static void main(String[] args) {
    ArrayList<NameValuePair> parameters = new ArrayList<>();
    for (String arg : args) {
      // Only the first '=' splits, so "server=a=b" gives the value "a=b"; arguments with no name
      // before '=' are skipped.
      int i = arg.indexOf('=');
      if (i > 0) {
        parameters.add(new NameValuePair(arg.substring(0, i), arg.substring(i + 1)));
      }
    }
    PhoneEngine.getInstance().setParameters(parameters);
    QuariviaMain frame = new QuariviaMain();
    frame.setVisible(true);
    new MainThread(frame.quarivia).start();
  }

  void exitButton_actionPerformed(ActionEvent e) {
    dispose();
  }

  // the window is gone: the engine stops and so does the program
  public void onWindowClosed(WindowEvent e) {
    // shutdown closes the SIP socket, which ends sipLoop's wait for packets.
    PhoneEngine.getInstance().shutdown();
    System.exit(0);
  }
}
