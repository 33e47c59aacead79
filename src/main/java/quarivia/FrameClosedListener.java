/*
 * Passes window-closed events to the FrameHandler's onWindowClosed; all other window events use
 * WindowAdapter's empty defaults.
 */
package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameClosedListener extends WindowAdapter {
  private FrameHandler adaptee;
  FrameClosedListener(FrameHandler adaptee) {
    this.adaptee = adaptee;
  }
  @Override
  public void windowClosed(WindowEvent e) {
    adaptee.onWindowClosed(e);
  }
}
