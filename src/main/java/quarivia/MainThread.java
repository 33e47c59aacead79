/*
 * A thread that names itself webphonemain once started and then runs the Quarivia's ThreadRun.
 */
package quarivia;

public class MainThread extends Thread {

  public MainThread(Quarivia engine) {
    this.engine = engine;
  }

  Quarivia engine = null;

  @Override
  public void run() {
     this.setName("webphonemain");
     engine.ThreadRun();
  }
}
