/*
 * Starts the program with loglevel=5 and waits for Ready. It then checks the visible window, the
 * labels of its buttons and popup items, the editable destination combo, a live thread named
 * webphonemain, a bound SIP socket, and the log level taken from the arguments.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void startOpensTheWindowAndRunsTheEngineOnWebphonemain() throws Exception {
    QuariviaMain frame = Program.start("sipport=0", "loglevel=5");
    Quarivia quarivia = frame.quarivia;
    Program.waitFor("Ready", () -> quarivia.statusLabel.getText().equals("Ready"));

    assertTrue(frame.isShowing());
    assertEquals("Call", quarivia.callButton.getText());
    assertEquals("Hang up", quarivia.hangupButton.getLabel());
    assertEquals("Exit", frame.exitButton.getLabel());
    assertTrue(quarivia.destinationCombo.isEditable());
    assertEquals("Accept call", quarivia.popupMenu.getItem(0).getLabel());
    assertEquals("Register", quarivia.popupMenu.getItem(1).getLabel());
    // The engine's thread is found only by its name and must still be alive.
    assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("webphonemain") && t.isAlive()));
    assertTrue(PhoneEngine.getInstance().sipSocket.isBound());
    assertEquals(5, PhoneEngine.getInstance().logLevel);
  }
}
