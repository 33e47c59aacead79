package quarivia;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The phone engine: start parameters, helpers, logging, notifications, the NAT check's results
 * and a plain SIP user agent over UDP with one line and one call at a time.
 */
public class PhoneEngine {

  static PhoneEngine instance = null;

  // NAT check servers and modes
  static String stunServer = "";
  static int stunServerPort = 3478;
  static String stunServer2 = "";
  static int stunServer2Port = 3478;
  static int natDetectMode = 1;
  static int natTraversal = 0;
  static int upnpMode = 0;
  static boolean forceWideRtpPorts = false;

  // start parameters
  String server = ""; // SIP registrar and proxy, host[:port]
  String username = "";
  int sipPort = 5060;
  String natServer = "";
  String serverDomain = "";
  String ftpUrl = "";
  String download = "";
  int logLevel = 1;
  int debugLevel = 1;
  int eventLogLevel = 1;
  int configuredRtpPort = 16100;

  // closed on purpose: nothing raises accessLevel and nothing fills configValues
  int accessLevel = 0;
  String[] configValues = new String[0];
  String pathSeparator = "/";

  Quarivia quarivia = null;
  List<NotificationListener> listeners = new CopyOnWriteArrayList<>();
  volatile boolean shuttingDown = false;
  long callLogTimestamp = 0;
  int memoryDownloadId = 0;
  String downloadBuffer = "";
  Random random = new Random();
  Set<String> ownAddresses = new LinkedHashSet<>();

  // NAT check state and results
  volatile NatChecker natCheckThread = null;
  Mediaench mediaench = null;
  int mediaenchWaitMs = 1500;
  int natCheckState = 0;
  int natCheckPort = -12;
  int natCheckedPort = 0;
  int natMatch = -1;
  boolean natCheckFailed = false;
  long natcheckStartTime = 0;
  boolean networkAccessDenied = false;
  String publicIp = "";
  int publicPort = 0;
  String detectedPublicIp = "";
  int detectedPublicPort = 0;
  String stunAnswerAddress = "";
  int stunAnswerPort = 0;
  long lastPacketReceived = 0;
  int missedPackets = 0;
  int lastRtpPort = 0;
  int rtpLocalPort = 0;
  int boundRtpPort = 0;
  boolean randomRtpPort = false;
  boolean wideRtpPorts = false;
  int serverYear = 0;
  int serverMonth = 0;
  long serverDateValidUntil = 0;

  // SIP state
  DatagramSocket sipSocket = null;
  int callState = 0; // 0 idle, 1 calling, 2 ringing in, 3 in call
  boolean outgoing = false;
  String callId = "";
  String localParty = ""; // our From (or To) header value with our tag
  String remoteParty = ""; // the peer's header value, with its tag once known
  String remoteTarget = ""; // the request uri, then the peer's Contact
  String inviteMessage = ""; // the INVITE sent or received
  InetSocketAddress inviteSource = null; // where a received INVITE came from
  String branch = ""; // the INVITE's branch, for its CANCEL and ACK
  String peerUser = "";
  int cseq = 0;
  String regCallId = UUID.randomUUID().toString();

  public static synchronized PhoneEngine getInstance() {
    if (instance == null) {
      instance = new PhoneEngine();
    }
    return instance;
  }

  // applies the start parameters
  void setParameters(List<NameValuePair> parameters) {
    for (NameValuePair p : parameters) {
      switch (p.name) {
        case "server": server = p.value; break;
        case "username": username = p.value; break;
        case "sipport": sipPort = toInt(p.value, sipPort); break;
        case "stunserver": stunServer = p.value; break;
        case "stunserver2": stunServer2 = p.value; break;
        case "natserver": natServer = p.value; break;
        case "natdetectmode": natDetectMode = toInt(p.value, natDetectMode); break;
        case "rtpport": configuredRtpPort = toInt(p.value, configuredRtpPort); break;
        case "upnp": upnpMode = toInt(p.value, upnpMode); break;
        case "loglevel": logLevel = debugLevel = toInt(p.value, logLevel); break;
        case "ftpurl": ftpUrl = p.value; break;
        case "download": download = p.value; break;
      }
    }
  }

  // ends the engine's work when the window has closed
  void shutdown() {
    shuttingDown = true;
    NatChecker natChecker = natCheckThread;
    if (natChecker != null) {
      natChecker.terminate();
    }
    if (sipSocket != null) {
      sipSocket.close();
    }
  }

  //** numbers, text and time

  static long currentTime() {
    return System.currentTimeMillis();
  }

  // false when the sleep was interrupted
  static boolean sleepMs(long ms) {
    try {
      Thread.sleep(ms);
      return true;
    }
    catch (InterruptedException e) {
      return false;
    }
  }

  static String intToString(int value) {
    return Integer.toString(value);
  }

  // the number in the text, or def when there is none
  static int toInt(String text, int def) {
    try {
      return Integer.parseInt(text.trim());
    }
    catch (Throwable t) {
      return def;
    }
  }

  static long toLong(String text, long def) {
    try {
      return Long.parseLong(text.trim());
    }
    catch (Throwable t) {
      return def;
    }
  }

  // one char for each byte, so any bytes come back unchanged from stringToBytes
  static String bytesToString(byte[] data, int offset, int length) {
    return new String(data, offset, length, StandardCharsets.ISO_8859_1);
  }

  static byte[] stringToBytes(String text) {
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  // a random number from min to max, both included
  int randomInt(int min, int max) {
    return min + random.nextInt(max - min + 1);
  }

  // the text between start and the following end (or the text's end); empty without start
  String getBetween(String text, String start, String end) {
    int i = text.indexOf(start);
    if (i < 0) {
      return "";
    }
    int j = text.indexOf(end, i + start.length());
    return text.substring(i + start.length(), j < 0 ? text.length() : j);
  }

  // the parts from index from on, joined again by commas
  String joinFrom(String[] parts, int from) {
    return from < parts.length ? String.join(",", Arrays.copyOfRange(parts, from, parts.length)) : "";
  }

  String getValue(String[] values, int index) {
    return index < values.length ? values[index] : "";
  }

  // hidden strings and keys stay closed: nothing is decoded
  String decode(String text) {
    return "";
  }

  String decodeKey(String key) {
    return "";
  }

  //** addresses

  boolean hasPort(String address) {
    return address.indexOf(':') > 0;
  }

  int getPortFromAddress(String address, int def) {
    return hasPort(address) ? toInt(address.substring(address.lastIndexOf(':') + 1), def) : def;
  }

  String stripPort(String address) {
    return hasPort(address) ? address.substring(0, address.lastIndexOf(':')) : address;
  }

  String joinHostPort(String host, int port) {
    return host + ":" + intToString(port);
  }

  String addressToString(InetAddress address) {
    return address.getHostAddress();
  }

  // the host's address as text, or empty when it does not resolve
  String resolveHost(String host) {
    try {
      return InetAddress.getByName(host).getHostAddress();
    }
    catch (Throwable t) {
      return "";
    }
  }

  boolean isIpAddress(String address) {
    return address.matches("\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F]*:[0-9a-fA-F:.]*");
  }

  boolean isLoopback(String address) {
    try {
      return isIpAddress(address) && InetAddress.getByName(address).isLoopbackAddress();
    }
    catch (Throwable t) {
      return false;
    }
  }

  boolean isPrivateIp(String address) {
    try {
      InetAddress a = isIpAddress(address) ? InetAddress.getByName(address) : null;
      return a != null && (a.isSiteLocalAddress() || a.isLinkLocalAddress());
    }
    catch (Throwable t) {
      return false;
    }
  }

  // the address trimmed; unless keepZeros, each dotted number is read in radix and written in
  // decimal, so "010.001.002.003" becomes "10.1.2.3"
  String normalizeAddress(String address, int radix, boolean keepZeros) {
    address = address.trim();
    if (!keepZeros && address.matches("\\d+(\\.\\d+){3}")) {
      String[] parts = address.split("\\.");
      for (int i = 0; i < parts.length; i++) {
        parts[i] = intToString(Integer.parseInt(parts[i], radix));
      }
      address = String.join(".", parts);
    }
    return address;
  }

  void addOwnAddress(String address) {
    ownAddresses.add(address);
  }

  // this machine's address on the way to the SIP server, or its host address without a server
  String getLocalIp() {
    try {
      if (server.length() < 1) {
        return InetAddress.getLocalHost().getHostAddress();
      }
      try (DatagramSocket s = new DatagramSocket()) {
        s.connect(addressOf("sip:" + server));
        return s.getLocalAddress().getHostAddress();
      }
    }
    catch (Throwable t) {
      return "127.0.0.1";
    }
  }

  // UPnP is tried only behind a router, that is from a private address
  boolean isUpnpAllowed() {
    return isPrivateIp(getLocalIp());
  }

  //** settings, files and windows

  int readIntSetting(String name, int def) {
    return Preferences.userNodeForPackage(PhoneEngine.class).getInt(name, def);
  }

  void writeIntSetting(String name, int value) {
    Preferences.userNodeForPackage(PhoneEngine.class).putInt(name, value);
  }

  // opens the file in its desktop application, for editing when edit is set
  void openFile(boolean edit, String path) throws IOException {
    if (edit) {
      Desktop.getDesktop().edit(new File(path));
    }
    else {
      Desktop.getDesktop().open(new File(path));
    }
  }

  // a message window that does not block its caller
  void showMessage(String message, String title) {
    SwingUtilities.invokeLater(() -> {
      JDialog dialog = new JOptionPane(message).createDialog(title);
      dialog.setModal(false);
      dialog.setVisible(true);
    });
  }

  //** threads and logging

  void registerThread(String name) {
    putToLog(5, "EVENT, thread started: " + name);
  }

  void checkpoint(String name) {
    putToLog(6, "EVENT, checkpoint " + name);
  }

  // prints the line and sends it as a LOG notification when level is within logLevel
  void putToLog(int level, String text) {
    if (level <= logLevel) {
      System.out.println(text);
      notifyListeners("LOG," + text);
    }
  }

  void logException(int level, String text, Throwable t) {
    putToLog(level, "ERROR," + text + " " + t);
  }

  static void logFatal(String text) {
    System.err.println(text);
  }

  //** notifications

  // builds the message of a notification text and hands it to every listener
  void notifyListeners(String text) {
    String[] parts = text.split(",", -1);
    if (parts[0].equals("STATUS")) {
      ProtocolMessage.StatusMessage message = new ProtocolMessage.StatusMessage(this);
      message.parse(text, parts);
      for (NotificationListener listener : listeners) {
        listener.onNotification(message);
        listener.onLineStateNotification(message);
      }
    }
    else if (parts[0].equals("LINE")) {
      ProtocolMessage.SimpleMessage message = new ProtocolMessage.SimpleMessage(this);
      message.parse(text, parts);
      for (NotificationListener listener : listeners) {
        listener.onNotification(message);
        listener.onLineNotification(message);
      }
    }
    else if (parts[0].equals("LOG")) {
      ProtocolMessage.LogMessage message = new ProtocolMessage.LogMessage(this);
      message.parse(text, parts);
      for (NotificationListener listener : listeners) {
        listener.onNotification(message);
        listener.onLogNotification(message);
      }
    }
  }

  // sends the state as a STATUS notification (line 1 for the call, -1 otherwise) and shows it
  void setStatus(int line, String state) {
    boolean call = line > 0;
    notifyListeners("STATUS," + intToString(line) + "," + state + "," + (call ? peerUser : "") + ",,"
        + intToString(call ? (outgoing ? ProtocolMessage.StatusMessage.DIRECTION_OUT : ProtocolMessage.StatusMessage.DIRECTION_IN) : -1) + ",,,-1,-1,-1,-1,-1,-1,-1,,-1,-1,-1,-1,-1,-1,-1");
    if (quarivia != null) {
      quarivia.statusLabel.setText(state);
    }
  }

  //** SIP

  // binds the SIP port and handles one received message at a time until shut down
  void sipLoop() {
    try {
      sipSocket = new DatagramSocket(sipPort);
      sipPort = sipSocket.getLocalPort();
      setStatus(-1, "Ready");
      byte[] buffer = new byte[65535];
      while (!shuttingDown) {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        sipSocket.receive(packet);
        try {
          handle(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8), (InetSocketAddress) packet.getSocketAddress());
        }
        catch (Throwable t) {
          logException(2, "sip message", t);
        }
      }
    }
    catch (Throwable t) {
      if (!shuttingDown) {
        logException(1, "sip port " + intToString(sipPort), t);
      }
    }
  }

  synchronized void register() {
    send(request("REGISTER", "sip:" + server, addressOfRecord() + ";tag=" + newTag(), addressOfRecord(), regCallId, ++cseq, newTag(), "")
        .replace("\r\nContent-Length", "\r\nExpires: 3600\r\nContent-Length"), addressOf("sip:" + server));
    setStatus(-1, "Registering...");
  }

  // calls the destination: a user at the server, or a sip address as is
  synchronized void call(String destination) {
    if (callState != 0 || destination.length() < 1) {
      return;
    }
    String uri = destination.indexOf('@') >= 0 ? destination : destination + "@" + server;
    uri = uri.startsWith("sip:") ? uri : "sip:" + uri;
    outgoing = true;
    callState = 1;
    callId = UUID.randomUUID().toString();
    localParty = addressOfRecord() + ";tag=" + newTag();
    remoteParty = "<" + uri + ">";
    remoteTarget = uri;
    peerUser = userOf(uri);
    branch = newTag();
    inviteMessage = request("INVITE", uri, localParty, remoteParty, callId, ++cseq, branch, sdp());
    send(inviteMessage, nextHop(uri));
    startCall("Calling...");
  }

  synchronized void accept() {
    if (callState == 2) {
      send(response(inviteMessage, "200 OK", sdp()), inviteSource);
      callState = 3;
      setStatus(1, "In Call");
    }
  }

  // BYE in a call, CANCEL while calling, 486 while ringing in
  synchronized void hangup() {
    if (callState == 3) {
      send(request("BYE", remoteTarget, localParty, remoteParty, callId, ++cseq, newTag(), ""), addressOf(remoteTarget));
      endCall("hung up");
    }
    else if (callState == 1) {
      send(request("CANCEL", remoteTarget, localParty, remoteParty, callId, cseqOf(inviteMessage), branch, ""), nextHop(remoteTarget));
      endCall("cancelled");
    }
    else if (callState == 2) {
      send(response(inviteMessage, "486 Busy Here", ""), inviteSource);
      endCall("rejected");
    }
  }

  synchronized void handle(String message, InetSocketAddress source) {
    String method = message.substring(0, message.indexOf(' '));
    String id = header(message, "Call-ID");
    if (method.equals("SIP/2.0")) {
      handleResponse(message, toInt(message.substring(8, 11), 0), id);
    }
    else if (method.equals("INVITE") && callState == 0) {
      outgoing = false;
      callState = 2;
      callId = id;
      inviteMessage = message;
      inviteSource = source;
      remoteParty = header(message, "From");
      localParty = header(message, "To") + ";tag=" + newTag();
      remoteTarget = uriOf(header(message, "Contact"));
      peerUser = userOf(uriOf(remoteParty));
      send(response(message, "180 Ringing", ""), source);
      startCall("Incoming...");
    }
    else if (method.equals("INVITE") && !id.equals(callId)) {
      send(response(message, "486 Busy Here", ""), source);
    }
    else if (method.equals("BYE") || method.equals("CANCEL")) {
      send(response(message, "200 OK", ""), source);
      if (id.equals(callId) && method.equals("CANCEL") && callState == 2) {
        send(response(inviteMessage, "487 Request Terminated", ""), inviteSource);
        endCall("cancelled by peer");
      }
      else if (id.equals(callId) && method.equals("BYE") && callState == 3) {
        endCall("ended by peer");
      }
    }
  }

  void handleResponse(String message, int code, String id) {
    String method = header(message, "CSeq").replaceAll("^\\d+\\s*", "");
    if (method.equals("REGISTER") && (code == 200 || code >= 300)) {
      setStatus(-1, code == 200 ? "Registered." : "Register Failed");
    }
    else if (method.equals("INVITE") && id.equals(callId)) {
      if (code >= 300) {
        send(request("ACK", remoteTarget, localParty, header(message, "To"), callId, cseqOf(message), branch, ""), nextHop(remoteTarget));
        if (callState == 1) {
          endCall("refused " + intToString(code));
        }
      }
      else if (code >= 200 && callState == 1) {
        remoteParty = header(message, "To");
        remoteTarget = uriOf(header(message, "Contact"));
        send(request("ACK", remoteTarget, localParty, remoteParty, callId, cseqOf(message), newTag(), ""), addressOf(remoteTarget));
        callState = 3;
        setStatus(1, "In Call");
      }
      else if ((code == 180 || code == 183) && callState == 1) {
        setStatus(1, "Ringing...");
      }
    }
  }

  // puts the call on line 1
  void startCall(String state) {
    notifyListeners("LINE,1");
    setStatus(1, state);
  }

  // the call has ended: its line goes into calllog.txt
  void endCall(String info) {
    callState = 0;
    setStatus(1, "Call Finished");
    CallLogEntry entry = new CallLogEntry(this);
    entry.name = peerUser;
    entry.from = uriOf(outgoing ? localParty : remoteParty);
    entry.to = uriOf(outgoing ? remoteParty : localParty);
    entry.date = LocalDateTime.now().toString();
    entry.direction = outgoing ? "out" : "in";
    entry.info = info;
    try {
      Files.writeString(Path.of("calllog.txt"), entry.toLine() + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    catch (IOException e) {
      logException(1, "call log", e);
    }
    entry.stampTime();
  }

  // a request of ours; body is an SDP when not empty
  String request(String method, String uri, String from, String to, String id, int number, String viaBranch, String body) {
    return method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + joinHostPort(getLocalIp(), sipPort) + ";rport;branch=z9hG4bK" + viaBranch
        + "\r\nMax-Forwards: 70\r\nFrom: " + from + "\r\nTo: " + to + "\r\nCall-ID: " + id + "\r\nCSeq: " + intToString(number) + " " + method + "\r\n" + tail(body);
  }

  // our response to a request, with its Via, From, To (tagged by us), Call-ID and CSeq
  String response(String request, String status, String body) {
    String to = header(request, "To");
    return "SIP/2.0 " + status + "\r\n" + headerLines(request, "Via") + "From: " + header(request, "From") + "\r\nTo: "
        + (to.contains(";tag=") ? to : to + ";tag=" + getBetween(localParty, ";tag=", ";")) + "\r\nCall-ID: " + header(request, "Call-ID")
        + "\r\nCSeq: " + header(request, "CSeq") + "\r\n" + tail(body);
  }

  // Contact, the body's type and length, the blank line and the body
  String tail(String body) {
    return "Contact: <sip:" + username + "@" + joinHostPort(contactIp(), sipPort) + ">\r\n"
        + (body.length() > 0 ? "Content-Type: application/sdp\r\n" : "") + "Content-Length: " + intToString(body.length()) + "\r\n\r\n" + body;
  }

  // the NAT-detected public address when there is one, else the local one
  String contactIp() {
    return publicIp.length() > 0 ? publicIp : getLocalIp();
  }

  // the user at the server, as From and To of our own requests
  String addressOfRecord() {
    return "<sip:" + username + "@" + server + ">";
  }

  // our audio offer or answer: PCMU on the RTP port
  String sdp() {
    String ip = contactIp();
    return "v=0\r\no=- " + callId.hashCode() + " 1 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio "
        + intToString(rtpLocalPort > 0 ? rtpLocalPort : configuredRtpPort) + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
  }

  void send(String message, InetSocketAddress to) {
    try {
      byte[] data = message.getBytes(StandardCharsets.UTF_8);
      sipSocket.send(new DatagramPacket(data, data.length, to));
      putToLog(5, "EVENT, sip sent to " + to + ": " + message.substring(0, message.indexOf('\r')));
    }
    catch (Throwable t) {
      logException(1, "sip send to " + to, t);
    }
  }

  String newTag() {
    return UUID.randomUUID().toString().substring(0, 8);
  }

  // the head's lines of the named header (names ignore case), each with its CRLF
  static String headerLines(String message, String name) {
    StringBuilder lines = new StringBuilder();
    for (String line : message.split("\r\n")) {
      if (line.length() < 1) {
        break;
      }
      int i = line.indexOf(':');
      if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) {
        lines.append(line).append("\r\n");
      }
    }
    return lines.toString();
  }

  // the value of the first header of that name, or empty
  static String header(String message, String name) {
    String lines = headerLines(message, name);
    return lines.length() > 0 ? lines.substring(lines.indexOf(':') + 1, lines.indexOf("\r\n")).trim() : "";
  }

  static int cseqOf(String message) {
    return toInt(header(message, "CSeq").split(" ")[0], 0);
  }

  // the uri of a name-addr such as "Bob" <sip:bob@host>;tag=1, or of a bare uri with parameters
  static String uriOf(String address) {
    int i = address.indexOf('<');
    return i >= 0 ? address.substring(i + 1, address.indexOf('>', i)) : address.split(";")[0].trim();
  }

  static String userOf(String uri) {
    int i = uri.indexOf('@');
    return i < 0 ? "" : uri.substring(uri.indexOf(':') + 1, i);
  }

  // where a request to the uri goes first: the server when there is one
  InetSocketAddress nextHop(String uri) {
    return addressOf(server.length() > 0 ? "sip:" + server : uri);
  }

  // where a sip uri is sent: its host and port, 5060 by default
  InetSocketAddress addressOf(String uri) {
    String hostPort = uri.replaceFirst("^sips?:", "");
    hostPort = hostPort.substring(hostPort.indexOf('@') + 1).split("[;>?]")[0];
    return new InetSocketAddress(stripPort(hostPort), getPortFromAddress(hostPort, 5060));
  }
}
