/*
 * Runs on its own thread to learn which public address and port a local UDP port maps to. It binds
 * an even local port, may wait for a UPnP helper to initialise, sends a short probe to one or two
 * servers, and parses replies of the form "... is addr:port;...". All results go into fields of
 * the shared engine, such as publicIp, publicPort, natMatch, natCheckState and natCheckPort.
 * terminate may be called from another thread: it sets stopRequested and closes the socket, which
 * unblocks a pending receive.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NatChecker extends Thread {
InetAddress serverAddress;

PhoneEngine engine;
/**
 * Written by terminate on another thread and read by the worker loop, so it is volatile to make
 * the change visible without locking.
 */
volatile boolean stopRequested;
/**
 * The socket bound by performNatCheck. terminate also closes and clears it, from another thread.
 */
DatagramSocket socket;
/**
 * When true, the wait for the media helper's UPnP setup is skipped.
 */
boolean skipMediaWait;

/**
 * Only stores the engine; the caller must call start() for run to execute.
 */
public NatChecker(final PhoneEngine engine) {
  this.serverAddress = null;
  this.engine = null;
  this.stopRequested = false;
  this.socket = null;
  this.skipMediaWait = false;
  setName("Natcheck");
  this.engine = engine;
}

/**
 * Records the start time, then runs the check. After a normal return, natcheckStartTime becomes 1
 * and natCheckThread is cleared, so the engine sees that no check is running. If anything throws,
 * it is swallowed and those resets are skipped.
 */
public void run() {
  try {
    this.engine.registerThread("natcheck");
    if (this.engine != null) {
      this.engine.natcheckStartTime = PhoneEngine.currentTime();
    }
    performNatCheck();
    if (this.engine != null) {
      this.engine.natcheckStartTime = 1L;
      this.engine.natCheckThread = null;
    }
  }
  catch (final Throwable ignore) {
  }
}

/**
 * Closing the socket makes a blocked receive fail at once. The worker then sees stopRequested and
 * leaves its loops.
 */
public void terminate() {
  try {
    this.stopRequested = true;
    if (this.socket != null) {
      logEvent(5, "EVENT,udp nat terminated");
      try {
        this.socket.close();
      }
      catch (Throwable ignore) {
      }
      this.socket = null;
    }
  }
  catch (final Throwable t) {
  }
}

/**
 * Levels 0 and 1 are always logged; higher levels are logged only up to engine.logLevel. For
 * example, with logLevel 3, a level-5 event is dropped and a level-3 event is kept.
 */
void logEvent(final int level, String data) {
  if (this.engine != null && (level <= 1 || level <= this.engine.logLevel)) {
    data = data + " [stun natcheck]";
    this.engine.putToLog(level, data);
  }
}

/**
 * phase records how far the check got, and exception logs report it. natcheckOk stays true until
 * probing begins, so a failure before that point does not set natCheckFailed. After probing
 * starts, only a non-empty reply sets it back to true.
 */
public void performNatCheck() {
  boolean natcheckOk = true;
  try {
    this.socket = null;
    int phase = 0;
    try {
      phase = 1;
      this.engine.natCheckState = 1;
      int port;
      int byfirst;
      // pick the first local port to try, in order of preference
      if (this.engine.randomRtpPort) {
        port = this.engine.randomInt(10000, 20000);
        byfirst = 1;
      }
      else if (this.engine.configuredRtpPort > 70 && this.engine.configuredRtpPort != 16100) {
        port = this.engine.configuredRtpPort;
        byfirst = 2;
      }
      else if (this.engine.lastRtpPort > 70) {
        port = this.engine.lastRtpPort;
        byfirst = 3;
      }
      else if (this.engine.rtpLocalPort > 1024) {
        port = this.engine.rtpLocalPort;
        byfirst = 4;
      }
      else if (this.engine.configuredRtpPort > 0 && this.engine.configuredRtpPort != 16100) {
        port = this.engine.configuredRtpPort;
        byfirst = 5;
      }
      else if (this.engine.lastRtpPort > 0) {
        port = this.engine.lastRtpPort;
        byfirst = 6;
      }
      else if (this.engine.natCheckedPort > 0) {
        port = this.engine.natCheckedPort;
        byfirst = 7;
      }
      else if (this.engine.publicPort > 0) {
        port = this.engine.publicPort;
        byfirst = 8;
      }
      else {
        // The wide range 10000 to 63000 is used only when enabled per engine or globally.
        if (this.engine.wideRtpPorts || PhoneEngine.forceWideRtpPorts) {
          port = this.engine.randomInt(10000, 63000);
          byfirst = 9;
        }
        else {
          byfirst = 10;
          port = this.engine.randomInt(10000, 20000);
        }
        if (port % 2 != 0) {
          ++port;
        }
      }
      phase = 2;
      // Rounds every candidate up to an even port. For example, a configured 5061 becomes 5062.
      if (port % 2 != 0) {
        ++port;
      }
      // -12 is written here, on bind failure and at the end of the check.
      this.engine.natCheckPort = -12;
      int bound = 0;
      int bindFailed = 0;
      int tryPort = port;
      // try up to 15 even ports starting from the chosen one
      while (tryPort < port + 30) {
        try {
          this.engine.natCheckPort = tryPort;
          this.socket = new DatagramSocket(null);
          // SO_REUSEADDR must be set before bind to take effect, and only the first candidate gets
          // it.
          if (tryPort == port) {
            this.socket.setReuseAddress(true);
          }
          this.socket.bind(new InetSocketAddress(tryPort));
          if (this.engine.debugLevel >= 3) {
            this.logEvent(3, "EVENT,udp nat bind to port " + PhoneEngine.intToString(tryPort) + " (byf: " + PhoneEngine.intToString(byfirst) + ")");
          }
          // After a successful bind, the break after the catch ends the search with this port.
          port = tryPort;
          bound = 1;
        }
        catch (final Throwable te) {
          if (this.engine.debugLevel >= 3) {
            this.engine.logException(3, "udp nat bind (" + PhoneEngine.intToString(tryPort) + "/" + PhoneEngine.intToString(byfirst) + ")", te);
          }
          bindFailed = 1;
          if (this.socket != null) {
            this.socket.close();
          }
          // If a stop is requested after a failed bind, the loop breaks with bound still 0 and the
          // method returns. Example: 16000 is busy and 16002 is free, so the bind lands on 16002
          // with bindFailed set, and the success line below is logged.
          if (!this.stopRequested) {
            tryPort += 2;
            continue;
          }
        }
        break;
      }
      if (bindFailed != 0 && bound != 0 && this.engine.debugLevel >= 3) {
        this.logEvent(3, "EVENT,udp nat bind succ to port " + PhoneEngine.intToString(port) + " (byf: " + PhoneEngine.intToString(byfirst) + ")");
      }
      // Reached when all 15 even ports failed or a stop interrupted the search; state 3 marks the
      // bind failure.
      if (bound == 0) {
        this.socket = null;
        this.engine.natCheckState = 3;
        this.engine.natCheckPort = -12;
        return;
      }
      // Storing the port as rtpLocalPort lets a later run pick it again through the fourth choice
      // above.
      if (port > 0) {
        this.engine.boundRtpPort = port;
        this.engine.rtpLocalPort = port;
      }
      phase = 3;
      try {
        phase = 4;
        // The UPnP step has its own try, so a failure here is logged with its phase and probing
        // still goes ahead.
        if (PhoneEngine.upnpMode > 0 && this.engine.isUpnpAllowed()) {
          phase = 5;
          final long now = PhoneEngine.currentTime();
          if (this.engine.mediaench == null) {
            this.engine.mediaench = new Mediaench(this.engine, 0, true);
          }
          // A persisted failure counter controls the wait: 17 or more zeroes the wait time, and
          // the wait runs only while the counter is below 4. This code raises it only while below
          // 7 and resets it to 0 on success.
          final int mediaenchFailCount = this.engine.readIntSetting("stat_mediaenchfailcount", 0);
          if (mediaenchFailCount >= 17) {
            this.engine.mediaenchWaitMs = 0;
          }
          int firstWait = 1;
          if (this.engine.mediaenchWaitMs > 0 && !this.skipMediaWait && mediaenchFailCount < 4) {
            phase = 6;
            // Example: a wait time of 3000 ms gives 30 sleeps of 100 ms. The loop also stops when
            // elapsed time passes the limit, when the helper reaches state 2, or when sleepMs
            // returns false.
            final int waitSteps = this.engine.mediaenchWaitMs / 100;
            for (int j = 0; j < waitSteps && PhoneEngine.currentTime() - now <= this.engine.mediaenchWaitMs && this.engine.mediaench.state < 2; ++j) {
              if (firstWait != 0) {
                firstWait = 0;
                if (this.engine.debugLevel >= 4) {
                  this.logEvent(4, "EVENT,waiting for mediaench to load and init");
                }
              }
              if (!PhoneEngine.sleepMs(100L)) {
                break;
              }
            }
          }
          phase = 7;
          // A helper state of 5 or higher counts as UPnP success.
          if (this.engine.mediaench.state >= 5) {
            if (this.engine.debugLevel >= 4) {
              this.logEvent(4, "EVENT,mediaench upnp ok " + PhoneEngine.intToString(this.engine.mediaench.state) + " " + PhoneEngine.intToString(Mediaench.upnpStatus));
            }
            if (mediaenchFailCount > 0) {
              this.engine.writeIntSetting("stat_mediaenchfailcount", 0);
            }
          }
          else {
            if (this.engine.debugLevel >= 4) {
              this.logEvent(4, "EVENT,mediaench upnp fail " + PhoneEngine.intToString(this.engine.mediaench.state) + " " + PhoneEngine.intToString(Mediaench.upnpStatus));
            }
            if (mediaenchFailCount < 7) {
              this.engine.writeIntSetting("stat_mediaenchfailcount", mediaenchFailCount + 1);
            }
          }
        }
      }
      catch (final Throwable ml) {
        this.engine.logException(2, "upnp nat inin (" + PhoneEngine.intToString(phase) + ")", ml);
      }
      phase = 8;
      // Replies longer than 1550 bytes are ignored, so the 1600-byte buffer leaves room to detect
      // them.
      final byte[] probe = PhoneEngine.stringToBytes("GG2");
      final byte[] receiveBuffer = new byte[1600];
      final long startTest = PhoneEngine.currentTime();
      // 1200 ms per receive, inside a 10 s total budget checked after each receive.
      // A stop during the UPnP wait has already closed the socket; the loop below then ends at once.
      if (!this.stopRequested) {
        this.socket.setSoTimeout(1200);
      }
      natcheckOk = false;
      String firstServer = "";
      String lastSocketAddress = "";
      int natSingleAnswerSince = 0;
      String firstAnswer = "";
      boolean sendRes = false;
      // The default probe server is resolved once, when empty. A fixed address is used if
      // resolution gives no IP.
      if (this.engine.natServer.length() < 1) {
        this.engine.natServer = this.engine.resolveHost("mnt." + this.engine.serverDomain);
        if (!this.engine.isIpAddress(this.engine.natServer)) {
          this.engine.natServer = "203.0.113.10";
        }
      }
      phase = 9;
      // At most five rounds, each sending its probes and then waiting for one reply.
      for (int attempt = 0; attempt < 5; ++attempt) {
        phase = 10;
        if (this.stopRequested) {
          break;
        }
        // A configured server given as host:port is split once. The static fields are rewritten,
        // so later rounds skip the split. Both configured servers are probed every round.
        if (PhoneEngine.stunServer.length() > 1) {
          phase = 11;
          if (this.engine.hasPort(PhoneEngine.stunServer)) {
            PhoneEngine.stunServerPort = this.engine.getPortFromAddress(PhoneEngine.stunServer, PhoneEngine.stunServerPort);
            PhoneEngine.stunServer = this.engine.stripPort(PhoneEngine.stunServer);
          }
          this.socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(PhoneEngine.stunServer), PhoneEngine.stunServerPort));
          phase = 12;
          if (PhoneEngine.stunServer2.length() > 1) {
            if (this.engine.hasPort(PhoneEngine.stunServer2)) {
              PhoneEngine.stunServer2Port = this.engine.getPortFromAddress(PhoneEngine.stunServer2, PhoneEngine.stunServer2Port);
              PhoneEngine.stunServer2 = this.engine.stripPort(PhoneEngine.stunServer2);
            }
            this.socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(PhoneEngine.stunServer2), PhoneEngine.stunServer2Port));
            phase = 13;
          }
        }
        else {
          phase = 14;
          sendRes = false;
          String dottedIp = this.engine.resolveHost(this.engine.natServer);
          if (this.stopRequested) {
            break;
          }
          phase = 1401;
          if (!this.engine.isIpAddress(dottedIp)) {
            dottedIp = "203.0.113.10";
          }
          phase = 1402;
          // firstServer holds the address of the first server that answered. A server is re-probed
          // only while it is not that one, so the second answer can come from a different server.
          if (!firstServer.equals(this.engine.natServer)) {
            phase = 1408;
            sendRes = true;
            final InetAddress ia = InetAddress.getByName(dottedIp);
            phase = 1409;
            if (ia == null) {
              phase = 1423;
            }
            // The default path also sends to stunServerPort, and to stunServer2Port for the second
            // server below.
            this.socket.send(new DatagramPacket(probe, probe.length, ia, PhoneEngine.stunServerPort));
          }
          phase = 1403;
          String host2 = this.engine.resolveHost("mediaserver.example");
          if (this.stopRequested) {
            break;
          }
          phase = 1404;
          if (!this.engine.isIpAddress(host2)) {
            host2 = "203.0.113.11";
          }
          phase = 1405;
          // The second fixed server is probed while the first answer did not come from it. After
          // it has answered, from the third round on, the first server's IP is probed on the
          // second port instead, unless the first answer came from the fallback address.
          if (!firstServer.equals("203.0.113.11")) {
            sendRes = true;
            phase = 1406;
            final InetAddress ia = InetAddress.getByName(host2);
            phase = 1410;
            if (ia == null) {
              phase = 1421;
            }
            this.socket.send(new DatagramPacket(probe, probe.length, ia, PhoneEngine.stunServer2Port));
          }
          else if (attempt > 1 && !firstServer.equals("203.0.113.10")) {
            sendRes = true;
            phase = 1407;
            final InetAddress ia = InetAddress.getByName(dottedIp);
            phase = 1411;
            if (ia == null) {
              phase = 1422;
            }
            this.socket.send(new DatagramPacket(probe, probe.length, ia, PhoneEngine.stunServer2Port));
          }
          phase = 15;
          // Nothing was sent this round, because every server has already answered, so probing
          // ends.
          if (!sendRes) {
            break;
          }
        }
        if (this.stopRequested) {
          break;
        }
        phase = 16;
        DatagramPacket rpacket = null;
        try {
          rpacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
          this.socket.receive(rpacket);
        }
        catch (final Throwable t) {
        }
        // Ten seconds is the total budget across rounds. Engine shutdown also ends probing.
        if (this.stopRequested || this.engine.shuttingDown || PhoneEngine.currentTime() - startTest > 10000L) {
          break;
        }
        if (rpacket != null) {
          phase = 17;
          if (rpacket.getLength() > 0) {
            this.engine.lastPacketReceived = PhoneEngine.currentTime();
            this.engine.missedPackets = 0;
          }
          // A receive that timed out leaves the packet length at the buffer size of 1600, so it
          // lands here and the round ends without parsing.
          if (rpacket.getLength() > 1550) {
            continue;
          }
          // A zero-length reply ends probing once 5 seconds have passed; otherwise the loop pauses
          // briefly and goes on.
          if (rpacket.getLength() < 1) {
            if (PhoneEngine.currentTime() - startTest > 5000L) {
              break;
            }
            PhoneEngine.sleepMs(1L);
          }
          else {
            phase = 18;
            // Any non-empty reply marks the check as answered, even if it cannot be parsed.
            natcheckOk = true;
            final String serverIp = this.engine.addressToString(rpacket.getAddress());
            final int serverPort = rpacket.getPort();
            final String answer = PhoneEngine.bytesToString(rpacket.getData(), 0, rpacket.getLength());
            phase = 19;
            final int i = answer.indexOf(" is ");
            if (i > 0) {
              phase = 20;
              final String evtmp = answer.substring(i + 4);
              final String rawAddress = evtmp.substring(0, evtmp.indexOf(':'));
              final String portS = evtmp.substring(evtmp.indexOf(':') + 1, evtmp.indexOf(';'));
              phase = 21;
              // The optional k1 field is decoded and split at '-' (char 45). It is applied only
              // when the first number is from 2021 to 2069 and the second from 0 to 13. The
              // validity window is a random 5 to 186 seconds, and parse errors are ignored.
              final int k1i = evtmp.indexOf(";k1= ");
              if (k1i > 0) {
                try {
                  final String k1 = evtmp.substring(k1i + 5, evtmp.indexOf(";k2="));
                  final String k2 = this.engine.decodeKey(k1);
                  final int sm = PhoneEngine.toInt(k2.substring(0, k2.indexOf(45)), 0);
                  final int sw = PhoneEngine.toInt(k2.substring(k2.indexOf(45) + 1), 99);
                  if (sm > 2020 && sm < 2070 && sw >= 0 && sw < 14) {
                    this.engine.serverYear = sm;
                    this.engine.serverMonth = sw;
                    this.engine.serverDateValidUntil = PhoneEngine.currentTime() + 1000 * this.engine.randomInt(5, 186);
                  }
                }
                catch (final Throwable rtex) {}
              }
              phase = 22;
              final String address = this.engine.normalizeAddress(rawAddress, 10, false);
              final int ansPort = PhoneEngine.toInt(portS, 0);
              phase = 23;
              // Only a positive port with a public, non-loopback, non-private IP is used; other
              // answers are skipped without changing state.
              if (ansPort > 0 && address.length() > 3 && this.engine.isIpAddress(address) && !this.engine.isLoopback(address) && !this.engine.isPrivateIp(address)) {
                phase = 24;
                this.engine.stunAnswerAddress = address;
                this.engine.stunAnswerPort = ansPort;
                this.engine.addOwnAddress(address);
                if (this.engine.debugLevel >= 6) {
                  this.logEvent(6, "EVENT,stun answer received for local: " + this.engine.joinHostPort(this.engine.getLocalIp(), port) + " as extern: " + this.engine.joinHostPort(address, ansPort) + " from server: " + this.engine.joinHostPort(serverIp, serverPort));
                }
                else if (this.engine.debugLevel >= 5) {
                  this.logEvent(5, "EVENT,stun answer received for local: " + this.engine.joinHostPort(this.engine.getLocalIp(), port) + " as extern: " + this.engine.joinHostPort(address, ansPort) + " from server port: " + PhoneEngine.intToString(serverPort));
                }
                phase = 25;
                // Taken when natDetectMode is 0 or less, or when it is 1 or 3 and the mapped port
                // differs. Example: mode 1, local 16000, answer 30512 leads to "not symmetric",
                // natMatch 0, and traversal mode 1 switched off. An answer of 16000 goes on to
                // detection.
                if (PhoneEngine.natDetectMode <= 0 || PhoneEngine.natDetectMode != 2 && PhoneEngine.natDetectMode < 4 && ansPort != port) {
                  if (ansPort != port) {
                    if (this.engine.debugLevel >= 3) {
                      this.logEvent(3, "EVENT,udp nat not simmetric. local: " + this.engine.joinHostPort(this.engine.getLocalIp(), port) + " public: " + this.engine.joinHostPort(address, ansPort) + " oldchanged: " + this.engine.joinHostPort(this.engine.publicIp, this.engine.publicPort));
                    }
                    this.engine.natMatch = 0;
                    if (PhoneEngine.natTraversal == 1) {
                      PhoneEngine.natTraversal = 0;
                    }
                    break;
                  }
                  if (this.engine.debugLevel >= 3) {
                    this.logEvent(3, "EVENT,udp nat skip stun detect");
                  }
                  break;
                }
                phase = 26;
                // The answer repeats the public address already known to the engine.
                if (ansPort == this.engine.publicPort && address.equalsIgnoreCase(this.engine.publicIp)) {
                  // natMatch 2 requires two different servers to report the same mapping; mode 3
                  // instead accepts a port equal to the local one.
                  if (ansPort == port && firstServer.length() > 0 && !firstServer.equals(serverIp) && firstAnswer.equals(this.engine.joinHostPort(address, ansPort))) {
                    this.engine.natMatch = 2;
                  }
                  else if (PhoneEngine.natDetectMode == 2 && firstServer.length() > 0 && !firstServer.equals(serverIp) && firstAnswer.equals(this.engine.joinHostPort(address, ansPort))) {
                    this.engine.natMatch = 2;
                  }
                  else if (PhoneEngine.natDetectMode == 3 && ansPort == port) {
                    this.engine.natMatch = 2;
                  }
                  else if (PhoneEngine.natDetectMode >= 4) {
                    this.engine.natMatch = 1;
                  }
                  if (this.engine.debugLevel >= 3) {
                    this.logEvent(3, "EVENT,stun addr is same as already changed addr: " + this.engine.joinHostPort(this.engine.publicIp, this.engine.publicPort) + " match: " + PhoneEngine.intToString(this.engine.natMatch));
                  }
                }
                else {
                  // Detection is accepted when natDetectMode is 3 or more, or when a second server
                  // confirmed the first answer. Public IP and port are filled only while still
                  // unset, and the port only under the mode or configured-port condition.
                  if (PhoneEngine.natDetectMode >= 3 || firstServer.length() > 0 && !firstServer.equals(serverIp) && firstAnswer.equals(this.engine.joinHostPort(address, ansPort))) {
                    phase = 27;
                    if (this.engine.publicIp.length() < 3) {
                      this.engine.detectedPublicIp = address;
                      this.engine.publicIp = address;
                      sendRes = true;
                    }
                    if (this.engine.publicPort < 3 && (PhoneEngine.natDetectMode == 2 || PhoneEngine.natDetectMode >= 4 || port == this.engine.configuredRtpPort)) {
                      this.engine.detectedPublicPort = ansPort;
                      this.engine.publicPort = ansPort;
                      sendRes = true;
                    }
                    if (address.equalsIgnoreCase(this.engine.publicIp)) {
                      this.engine.natMatch = 1;
                      if ((ansPort == port || this.engine.publicPort == ansPort) && firstServer.length() > 0 && !firstServer.equals(serverIp) && firstAnswer.equals(this.engine.joinHostPort(address, ansPort))) {
                        this.engine.natMatch = 2;
                      }
                    }
                    // The checked port is kept for the next run's seventh choice, except when
                    // ports are random.
                    if (!this.engine.randomRtpPort) {
                      this.engine.natCheckedPort = port;
                    }
                    phase = 28;
                    this.engine.addOwnAddress(address);
                    this.engine.addOwnAddress(this.engine.joinHostPort(address, ansPort));
                    if (this.engine.debugLevel >= 3) {
                      this.logEvent(3, "EVENT,udp nat detected public: " + this.engine.joinHostPort(address, ansPort) + " match: " + PhoneEngine.intToString(this.engine.natMatch) + " private: " + this.engine.joinHostPort(this.engine.getLocalIp(), port) + " public: " + this.engine.joinHostPort(this.engine.publicIp, this.engine.publicPort));
                    }
                    break;
                  }
                  // In mode 4 or higher, a single unconfirmed answer sets the public IP, and in
                  // mode 5 or higher the port. The loop then records it as the first answer and
                  // probes again.
                  if (PhoneEngine.natDetectMode >= 4) {
                    phase = 29;
                    if (this.engine.publicIp.length() < 4) {
                      this.engine.detectedPublicIp = address;
                      this.engine.publicIp = address;
                      sendRes = true;
                      this.engine.addOwnAddress(address);
                    }
                    if (PhoneEngine.natDetectMode >= 5 && this.engine.publicPort < 4) {
                      this.engine.detectedPublicPort = ansPort;
                      this.engine.publicPort = ansPort;
                      sendRes = true;
                    }
                    if (address.equalsIgnoreCase(this.engine.publicIp)) {
                      this.engine.natMatch = 1;
                    }
                  }
                  else if (firstAnswer.length() > 0 && !firstAnswer.equals(this.engine.joinHostPort(address, ansPort))) {
                    phase = 30;
                    if (this.engine.debugLevel >= 3) {
                      this.logEvent(3, "EVENT,udp nat not stable. local: " + this.engine.joinHostPort(this.engine.getLocalIp(), port) + " public: " + this.engine.joinHostPort(address, ansPort) + " oldchanged: " + this.engine.joinHostPort(this.engine.publicIp, this.engine.publicPort));
                    }
                    this.engine.natMatch = 0;
                    if (PhoneEngine.natTraversal == 1) {
                      PhoneEngine.natTraversal = 0;
                    }
                    break;
                  }
                }
                // Remembering the first answer and its server lets the next round look for a
                // confirmation from a different server.
                phase = 31;
                firstServer = serverIp;
                firstAnswer = this.engine.joinHostPort(address, ansPort);
                if (this.engine.debugLevel >= 3) {
                  this.logEvent(3, "EVENT,udp nat from first server " + firstAnswer);
                }
              }
            }
          }
        }
      }
      // State 2 marks that probing finished, whether or not any answer arrived.
      this.engine.natCheckState = 2;
      this.engine.natCheckPort = -12;
    }
    catch (final Throwable ml2) {
      if (this.engine != null) {
        this.engine.logException(2, "udp nat in (" + PhoneEngine.intToString(phase) + ") ", ml2);
      }
      // A failure whose message contains the fragment checked here, outside a requested stop, sets
      // networkAccessDenied on the engine.
      if (!this.stopRequested && this.engine != null && ml2 != null && ml2.getMessage() != null && ml2.getMessage().indexOf("cess deni") > 0) {
        this.engine.networkAccessDenied = true;
      }
    }
    // Reached after both normal completion and a caught failure, so the socket is closed in either
    // case.
    if (this.socket != null) {
      this.socket.close();
      this.socket = null;
    }
  }
  catch (final Throwable ml2) {
    if (this.engine != null) {
      this.engine.logException(2, "udp nat ex ", ml2);
    }
  }
  // Probing began but no non-empty reply arrived, so the engine is told the check failed.
  if (!natcheckOk && this.engine != null) {
    try {
      this.engine.natCheckFailed = true;
      this.engine.natCheckPort = -12;
    }
    catch (final Throwable ml3) {}
  }
}
}
