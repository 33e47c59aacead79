package quarivia;

import java.awt.Button;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The phone's panel: the destination, Call, the status label with its menu, and Hang up. Each
 * control's events reach the handlers below through their forwarders.
 */
public class Quarivia extends JPanel {

  PhoneEngine engine = PhoneEngine.getInstance();
  JComboBox<String> destinationCombo = new JComboBox<>();
  JButton callButton = new JButton("Call");
  Button hangupButton = new Button("Hang up");
  Label statusLabel = new Label("");
  PopupMenu popupMenu = new PopupMenu();
  MenuItem popupCallAccept = new MenuItem("Accept call");
  MenuItem popupStateRegister = new MenuItem("Register");

  public Quarivia() {
    super(new GridLayout(2, 2));
    engine.quarivia = this;
    engine.listeners.add(new NotificationLogger(new QuariviaHolder(this)));

    destinationCombo.setEditable(true);
    destinationCombo.getEditor().getEditorComponent().addKeyListener(new DestinationComboKeyListener(this));
    callButton.addActionListener(new CallButtonListener(this));
    hangupButton.addActionListener(new HangupButtonListener(this));
    statusLabel.setFocusable(true);
    statusLabel.addKeyListener(new StatusLabelKeyListener(this));
    popupCallAccept.addActionListener(new PopupCallAcceptListener(this));
    popupStateRegister.addActionListener(new PopupStateRegisterListener(this));
    popupMenu.add(popupCallAccept);
    popupMenu.add(popupStateRegister);
    statusLabel.add(popupMenu);
    // a click gives the label the focus for typing; the right button opens its menu
    statusLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        statusLabel.requestFocus();
        if (SwingUtilities.isRightMouseButton(e)) {
          popupMenu.show(statusLabel, e.getX(), e.getY());
        }
      }
    });
    add(destinationCombo);
    add(callButton);
    add(statusLabel);
    add(hangupButton);

    // the names of the call log are the first destinations
    try {
      for (String line : Files.readAllLines(Path.of("calllog.txt"))) {
        String name = new CallLogEntry(line).name;
        if (((DefaultComboBoxModel<String>) destinationCombo.getModel()).getIndexOf(name) < 0) {
          destinationCombo.addItem(name);
        }
      }
      destinationCombo.setSelectedIndex(-1);
    }
    catch (IOException e) {
      // no call log yet
    }
  }

  // runs on the webphonemain thread: the NAT check, a download, then the SIP port until exit
  public void ThreadRun() {
    if (PhoneEngine.stunServer.length() > 0 || engine.natServer.length() > 0) {
      engine.natCheckThread = new NatChecker(engine);
      engine.natCheckThread.start();
    }
    if (engine.download.length() > 0) {
      new FtpDownloadThread(engine.download, "").start();
    }
    engine.sipLoop();
  }

  // prints the line when level is within the log level; sends no notification
  public void PutToDebugLog(int level, String text) {
    if (level <= engine.logLevel) {
      System.out.println(text);
    }
  }

  String destination() {
    return String.valueOf(destinationCombo.getEditor().getItem()).trim();
  }

  void callButton_actionPerformed(ActionEvent e) {
    engine.call(destination());
  }

  void destinationCombo_keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      engine.call(destination());
    }
  }

  // a key typed on the status label goes on the end of the destination
  void statusLabel_keyTyped(KeyEvent e) {
    if (!Character.isISOControl(e.getKeyChar())) {
      destinationCombo.getEditor().setItem(destination() + e.getKeyChar());
    }
  }

  void popupmenu_call_accept_actionPerformed(ActionEvent e) {
    engine.accept();
  }

  void popupmenu_state_register_actionPerformed(ActionEvent e) {
    engine.register();
  }

  void hangupButton_actionPerformed(ActionEvent e) {
    engine.hangup();
  }
}
