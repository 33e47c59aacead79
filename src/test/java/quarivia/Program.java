/*
 * Test helpers. start calls QuariviaMain.main and then polls for a displayable QuariviaMain frame.
 * waitFor polls a condition every 20 ms and fails with the given description after 10 seconds.
 */
package quarivia;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.function.BooleanSupplier;

/**
 * Starts the program as its users do, through QuariviaMain.main, and waits on what it does.
 */
class Program {

  static QuariviaMain start(String... args) throws Exception {
    QuariviaMain.main(args);
    // A one-element array, because the lambda may assign to an element but not to a local
    // variable.
    QuariviaMain[] frame = new QuariviaMain[1];
    waitFor("the window", () -> {
      for (Frame f : Frame.getFrames()) {
        // The loop keeps the last displayable match in Frame.getFrames order when several frames
        // are open.
        if (f instanceof QuariviaMain && f.isDisplayable()) {
          frame[0] = (QuariviaMain) f;
        }
      }
      return frame[0] != null;
    });
    return frame[0];
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }
}
