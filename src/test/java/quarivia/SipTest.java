/*
 * Exercises the phone's SIP side over loopback UDP. One phone is started for the whole class with
 * peer as its server, and each test exchanges raw SIP text with it while watching the status
 * label. reply builds a response that echoes the request's Via, From, To, Call-ID and CSeq, and
 * request builds a request from the peer. The tests cover registration success and failure, an
 * outgoing call through hang-up, an incoming call with a second INVITE refused as busy, and key
 * forwarding from the status label.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test plays the SIP server and the other phone with a DatagramSocket.
 */
public class SipTest {

  static DatagramSocket peer;
  static Quarivia quarivia;
  static PhoneEngine engine;

  @BeforeClass
  public static void startPhone() throws Exception {
    peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    // A five-second timeout, so receive fails instead of blocking forever when the phone sends
    // nothing.
    peer.setSoTimeout(5000);
    quarivia = Program.start("server=127.0.0.1:" + peer.getLocalPort(), "username=alice", "sipport=0").quarivia;
    engine = PhoneEngine.getInstance();
    waitForStatus("Ready");
  }

  static String receive() throws Exception {
    // 65535 bytes covers the largest UDP payload, so a long message is not cut off.
    DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
    peer.receive(packet);
    return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
  }

  static void send(String message) throws Exception {
    byte[] data = message.getBytes(StandardCharsets.UTF_8);
    // Sends to engine.sipPort, the port actually bound, because sipport=0 asks for a free one.
    peer.send(new DatagramPacket(data, data.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), engine.sipPort)));
  }

  // the peer's answer to a request of the phone
  static void reply(String request, String status, String toTag) throws Exception {
    // All Via lines are copied back through headerLines. toTag is appended to To, so 180 and 200
    // replies can set a dialog tag while REGISTER replies leave it empty.
    send("SIP/2.0 " + status + "\r\n" + PhoneEngine.headerLines(request, "Via") + "From: " + PhoneEngine.header(request, "From")
        + "\r\nTo: " + PhoneEngine.header(request, "To") + toTag + "\r\nCall-ID: " + PhoneEngine.header(request, "Call-ID")
        + "\r\nCSeq: " + PhoneEngine.header(request, "CSeq") + "\r\nContact: <sip:bob@127.0.0.1:" + peer.getLocalPort()
        + ">\r\nContent-Length: 0\r\n\r\n");
  }

  // a request of the peer to the phone
  static String request(String method, String callId) {
    return method + " sip:alice@127.0.0.1:" + engine.sipPort + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + peer.getLocalPort()
        + ";branch=z9hG4bK" + method + callId + "\r\nFrom: <sip:bob@127.0.0.1>;tag=b1\r\nTo: <sip:alice@127.0.0.1>"
        + (method.equals("BYE") ? ";tag=" + PhoneEngine.getInstance().getBetween(engine.localParty, ";tag=", ";") : "")
        + "\r\nCall-ID: " + callId + "\r\nCSeq: 1 " + method + "\r\nContact: <sip:bob@127.0.0.1:" + peer.getLocalPort()
        + ">\r\nContent-Length: 0\r\n\r\n";
  }

  static void waitForStatus(String state) throws Exception {
    Program.waitFor(state, () -> quarivia.statusLabel.getText().equals(state));
  }

  /**
   * The last line of calllog.txt is the newest entry; a read error, such as a missing file, gives
   * an entry built from empty text instead of an exception.
   */
  static CallLogEntry lastCallLogEntry() {
    try {
      List<String> lines = Files.readAllLines(Path.of("calllog.txt"));
      return new CallLogEntry(lines.get(lines.size() - 1));
    }
    catch (Exception e) {
      return new CallLogEntry("");
    }
  }

  static void click(java.awt.MenuItem item) {
    // Calls only the first registered listener, directly on the test thread.
    item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
  }

  @Test
  public void registerIsRegisteredOn200AndFailedOn403() throws Exception {
    click(quarivia.popupStateRegister);
    String register = receive();
    assertTrue(register, register.startsWith("REGISTER sip:127.0.0.1:" + peer.getLocalPort() + " SIP/2.0\r\n"));
    assertEquals("<sip:alice@127.0.0.1:" + peer.getLocalPort() + ">", PhoneEngine.header(register, "To"));
    // 3600 is the registration lifetime the phone is expected to request.
    assertEquals("3600", PhoneEngine.header(register, "Expires"));
    assertEquals("<sip:alice@127.0.0.1:" + engine.sipPort + ">", PhoneEngine.header(register, "Contact"));
    reply(register, "200 OK", "");
    waitForStatus("Registered.");

    // A second Register after the success; the 403 reply must move the label to Register Failed.
    click(quarivia.popupStateRegister);
    reply(receive(), "403 Forbidden", "");
    waitForStatus("Register Failed");
  }

  @Test
  public void anOutgoingCallIsAnsweredThenHungUp() throws Exception {
    quarivia.destinationCombo.getEditor().setItem("bob");
    java.awt.Component editor = quarivia.destinationCombo.getEditor().getEditorComponent();
    // Enter pressed in the combo editor starts the call, as the INVITE received next shows.
    editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
    String invite = receive();
    assertTrue(invite, invite.startsWith("INVITE sip:bob@127.0.0.1:" + peer.getLocalPort() + " SIP/2.0\r\n"));
    // The INVITE must carry an SDP body offering audio on port 16100 with payload type 0.
    assertTrue(invite, invite.contains("\r\n\r\nv=0\r\n") && invite.contains("m=audio 16100 RTP/AVP 0\r\n"));
    waitForStatus("Calling...");
    reply(invite, "180 Ringing", ";tag=p1");
    waitForStatus("Ringing...");
    reply(invite, "200 OK", ";tag=p1");
    // The phone must answer the 200 with an ACK sent to the Contact given in the reply.
    String ack = receive();
    assertTrue(ack, ack.startsWith("ACK sip:bob@127.0.0.1:" + peer.getLocalPort() + " SIP/2.0\r\n"));
    waitForStatus("In Call");

    quarivia.hangupButton.dispatchEvent(new ActionEvent(quarivia.hangupButton, ActionEvent.ACTION_PERFORMED, "Hang up"));
    String bye = receive();
    assertTrue(bye, bye.startsWith("BYE sip:bob@127.0.0.1:" + peer.getLocalPort() + " SIP/2.0\r\n"));
    // The BYE must reuse the peer's tag p1 from the 200, which shows the dialog was kept.
    assertTrue(bye, PhoneEngine.header(bye, "To").endsWith(";tag=p1"));
    waitForStatus("Call Finished");
    Program.waitFor("the call log", () -> lastCallLogEntry().info.equals("hung up"));
    assertEquals("bob", lastCallLogEntry().name);
    assertEquals("out", lastCallLogEntry().direction);
  }

  @Test
  public void anIncomingCallIsAcceptedRefusesAnotherAndEndsOnTheBye() throws Exception {
    send(request("INVITE", "in1"));
    String ringing = receive();
    assertTrue(ringing, ringing.startsWith("SIP/2.0 180 Ringing\r\n"));
    // The phone already adds its own To tag in the 180.
    assertTrue(ringing, PhoneEngine.header(ringing, "To").contains(";tag="));
    waitForStatus("Incoming...");

    click(quarivia.popupCallAccept);
    String ok = receive();
    assertTrue(ok, ok.startsWith("SIP/2.0 200 OK\r\n") && ok.contains("m=audio "));
    // The CSeq is echoed from the peer's INVITE.
    assertEquals("1 INVITE", PhoneEngine.header(ok, "CSeq"));
    waitForStatus("In Call");

    send(request("INVITE", "in2"));
    String busy = receive();
    // The second INVITE, with its own Call-ID in2, is refused with 486 while in1 goes on.
    assertTrue(busy, busy.startsWith("SIP/2.0 486 Busy Here\r\n") && busy.contains("Call-ID: in2\r\n"));

    send(request("BYE", "in1"));
    String byeOk = receive();
    assertTrue(byeOk, byeOk.startsWith("SIP/2.0 200 OK\r\n") && byeOk.contains("CSeq: 1 BYE\r\n"));
    waitForStatus("Call Finished");
    Program.waitFor("the call log", () -> lastCallLogEntry().info.equals("ended by peer"));
    assertEquals("in", lastCallLogEntry().direction);
  }

  @Test
  public void keysTypedOnTheStatusLabelGoOnTheDestination() {
    quarivia.destinationCombo.getEditor().setItem("0");
    for (char c : "12".toCharArray()) {
      quarivia.statusLabel.dispatchEvent(new KeyEvent(quarivia.statusLabel, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
    }
    // Starting from "0", typing 1 and then 2 on the label gives "012", so each typed character is
    // appended to the editor text.
    assertEquals("012", quarivia.destinationCombo.getEditor().getItem());
  }
}
