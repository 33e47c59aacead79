package quarivia;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

/**
 * Maps the RTP port on the router through UPnP, on its own thread. state tells how far it got:
 * 1 loading, 2 initialised, 3 searching, 4 failed, 5 mapped.
 */
public class Mediaench extends Thread {

  // how the last attempt ended: 0 none yet, else its final state (4 or 5)
  static int upnpStatus = 0;

  volatile int state = 0;
  PhoneEngine engine = null;
  int port = 0;

  /**
   * Port 0 maps the engine's rtpLocalPort; start starts the thread at once.
   */
  public Mediaench(PhoneEngine engine, int port, boolean start) {
    setName("Mediaench");
    this.engine = engine;
    this.port = port > 0 ? port : engine.rtpLocalPort;
    state = 1;
    if (start) {
      start();
    }
  }

  @Override
  public void run() {
    try {
      GatewayDiscover discover = new GatewayDiscover();
      state = 2;
      // searching the local networks for a gateway
      state = 3;
      discover.discover();
      GatewayDevice gateway = discover.getValidGateway();
      state = gateway != null && gateway.addPortMapping(port, port, gateway.getLocalAddress().getHostAddress(), "UDP", "quarivia rtp") ? 5 : 4;
    }
    catch (Throwable t) {
      state = 4;
      engine.logException(2, "upnp port mapping", t);
    }
    upnpStatus = state;
    engine.putToLog(3, "EVENT, upnp port mapping of " + PhoneEngine.intToString(port) + " ended with state " + PhoneEngine.intToString(state));
  }
}
