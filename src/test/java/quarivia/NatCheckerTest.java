/*
 * Drives NatChecker against small UDP servers on loopback that reply with a chosen address and the
 * sender's port, optionally shifted. check() resets the NAT fields and static settings of the
 * single PhoneEngine instance and then runs one check on the test thread, because that state is
 * shared across tests. The cases cover a check started at program start, loopback and private
 * answers that are ignored, a moved port in mode 1, and a server that never answers.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.Test;

public class NatCheckerTest {

  // a NAT-check server answering in the stand-in's form with this address, the port moved by shift
  static DatagramSocket natServer(String address, int shift) throws Exception {
    // The socket is bound to loopback on a free port; closing it in the tests' try-with-resources
    // makes receive throw, which ends the loop.
    DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    Thread server = new Thread(() -> {
      try {
        while (true) {
          DatagramPacket packet = new DatagramPacket(new byte[100], 100);
          socket.receive(packet);
          // With shift 0 the reply echoes the sender's port unchanged; with shift 1 it reports
          // that port plus one.
          byte[] answer = ("your address is " + address + ":" + (packet.getPort() + shift) + ";").getBytes();
          socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
        }
      }
      catch (Exception closed) {
      }
    });
    // Daemon, so a server thread can never keep the JVM alive.
    server.setDaemon(true);
    server.start();
    return socket;
  }

  // one NAT check against the server, in the mode, from a fresh state
  static PhoneEngine check(DatagramSocket server, int mode) {
    PhoneEngine engine = PhoneEngine.getInstance();
    engine.publicIp = "";
    engine.publicPort = 0;
    // -1 and false are the starting values that the asserts are measured against.
    engine.natMatch = -1;
    engine.natCheckFailed = false;
    engine.natServer = "127.0.0.1"; // given, so that no name is looked up
    PhoneEngine.natDetectMode = mode;
    PhoneEngine.stunServer = "127.0.0.1:" + server.getLocalPort();
    new NatChecker(engine).run();
    return engine;
  }

  @Test
  public void theNatCheckStartedAtStartFindsThePublicAddress() throws Exception {
    int port;
    try (DatagramSocket free = new DatagramSocket(0)) {
      // Clearing bit 0 makes the port even, for example 50001 becomes 50000. The server echoes the
      // sender's port with shift 0, so a publicPort equal to this value shows that the check sent
      // from the given rtpport.
      port = free.getLocalPort() & ~1;
    }
    try (DatagramSocket server = natServer("198.51.100.7", 0)) {
      // Reset so that the wait below sees the change to 1 made by this run, not by an earlier one.
      PhoneEngine.getInstance().natcheckStartTime = 0;
      Program.start("sipport=0", "natserver=127.0.0.1", "stunserver=127.0.0.1:" + server.getLocalPort(), "natdetectmode=3", "rtpport=" + port);
      PhoneEngine engine = PhoneEngine.getInstance();
      Program.waitFor("the end of the NAT check", () -> engine.natcheckStartTime == 1);
      assertEquals("198.51.100.7", engine.publicIp);
      assertEquals(port, engine.publicPort);
      assertEquals(1, engine.natMatch);
      assertEquals(2, engine.natCheckState);
    }
  }

  @Test
  public void loopbackAndPrivateAnswersAreLeftUnused() throws Exception {
    for (String address : new String[] {"127.0.0.1", "10.1.2.3", "192.168.0.9"}) {
      try (DatagramSocket server = natServer(address, 0)) {
        PhoneEngine engine = check(server, 3);
        // The address is used as the message, so a failure names which of the three answers was
        // taken up.
        assertEquals(address, "", engine.publicIp);
        assertFalse(address, engine.natCheckFailed);
        assertEquals(2, engine.natCheckState);
      }
    }
  }

  @Test
  public void aChangedPortEndsTheCheckAsNotSymmetricInMode1() throws Exception {
    try (DatagramSocket server = natServer("198.51.100.7", 1)) {
      PhoneEngine engine = check(server, 1);
      assertEquals(0, engine.natMatch);
      assertEquals("", engine.publicIp);
      // The answered address is still recorded even though publicIp stays empty.
      assertEquals("198.51.100.7", engine.stunAnswerAddress);
    }
  }

  @Test
  public void noAnswerSetsNatCheckFailed() throws Exception {
    try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      assertTrue(check(silent, 3).natCheckFailed);
    }
  }
}
