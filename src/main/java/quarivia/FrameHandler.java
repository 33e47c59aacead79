package quarivia;

import java.awt.event.WindowEvent;

/**
 * Receives the window's closed event from FrameClosedListener.
 */
public interface FrameHandler {
  void onWindowClosed(WindowEvent e);
}
