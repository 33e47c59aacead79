/*
 * Checks that the Ready status reaches a registered NotificationListener as a parsed
 * StatusMessage. It also checks that, at log level 5, line and log notifications are echoed to
 * standard output. System.out is swapped for a buffer during start and restored in finally, so
 * later tests print normally.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

public class NotificationTest {

  @Test
  public void aStatusChangeReachesEachListenerAndTheLogger() throws Exception {
    List<ProtocolMessage.StatusMessage> received = new CopyOnWriteArrayList<>();
    PhoneEngine engine = PhoneEngine.getInstance();
    engine.listeners.add(new NotificationListener() {
      @Override
      public void onLineStateNotification(ProtocolMessage.StatusMessage message) {
        received.add(message);
      }
    });
    PrintStream standardOut = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      Quarivia quarivia = Program.start("sipport=0", "loglevel=5").quarivia;
      Program.waitFor("Ready", () -> quarivia.statusLabel.getText().equals("Ready"));
      // A level-3 entry whose text yields the LOG notification checked below.
      engine.putToLog(3, "EVENT, probe line");
    }
    finally {
      System.setOut(standardOut);
    }

    // Index 0 relies on Ready being the first line notification after the listener is added.
    ProtocolMessage.StatusMessage ready = received.get(0);
    assertEquals("Ready", ready.getStateName());
    assertEquals(ProtocolMessage.StatusMessage.STATE_READY, ready.getStateCode());
    assertEquals(-1, ready.getSequenceNumber());
    assertEquals(ProtocolMessage.StatusMessage.DIRECTION_NONE, ready.getDirection());
    // Only contains is checked, because other output shares the buffer.
    assertTrue(out.toString().contains("EVENT, line notification received -1 STATUS,-1,Ready,"));
    assertTrue(out.toString().contains("EVENT, log notification received 0  probe line LOG,EVENT, probe line"));
  }
}
