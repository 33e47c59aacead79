/*
 * Checks that the Exit button and the window close box each end the program with status 0, and
 * that Exit also stops a running NAT check. A security manager turns System.exit into a recorded
 * status plus a SecurityException, so the JVM keeps running for the second frame. allowExit
 * removes that manager after the test.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;

public class ExitTest {

  /**
   * A thread-safe list, because checkExit adds to it on whatever thread calls System.exit while
   * the test thread polls it.
   */
  List<Integer> exits = new CopyOnWriteArrayList<>();

  @After
  public void allowExit() {
    System.setSecurityManager(null);
  }

  @Test
  public void exitButtonAndCloseBoxEndTheProgramAndTheNatCheck() throws Exception {
    // System.exit is recorded instead of ending the test's JVM
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {
      }

      @Override
      public void checkExit(int status) {
        exits.add(status);
        throw new SecurityException("exit " + status);
      }
    });
    // A bound socket that never reads or answers, so the NAT check keeps waiting and is still
    // running when Exit is pressed.
    try (DatagramSocket silentNatServer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      QuariviaMain frame = Program.start("sipport=0", "natserver=127.0.0.1", "stunserver=127.0.0.1:" + silentNatServer.getLocalPort());
      PhoneEngine engine = PhoneEngine.getInstance();
      Program.waitFor("the NAT check", () -> engine.natCheckThread != null);
      NatChecker natChecker = engine.natCheckThread;

      frame.exitButton.dispatchEvent(new ActionEvent(frame.exitButton, ActionEvent.ACTION_PERFORMED, "Exit"));
      Program.waitFor("exit", () -> exits.size() == 1);
      assertEquals(0, (int) exits.get(0));
      assertTrue(engine.shuttingDown);
      assertTrue(natChecker.stopRequested);
      // The join wait is bounded, so a check that ignores stopRequested fails the assertion below
      // instead of hanging the test.
      natChecker.join(3000);
      assertFalse("the NAT check still runs", natChecker.isAlive());

      QuariviaMain second = Program.start("sipport=0");
      second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING));
      Program.waitFor("exit by the close box", () -> exits.size() == 2);
      assertEquals(0, (int) exits.get(1));
    }
  }
}
