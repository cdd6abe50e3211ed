import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts the game the way the phone does (MicroEmulator loads GloftCAOF with the JAD's properties)
 * and plays it by key presses. Each test class runs in a JVM of its own (see the pom), since the
 * game keeps its state in statics.
 */
class GameDriver {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static void start() throws Exception {
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "target/game.jad",
        "--resizableDevice", "320", "213", "GloftCAOF" });
    waitFor(0, 5000);
  }

  /** Waits for the state, failing after ms. A state of 0 waits for the screen to exist. */
  static void waitFor(int state, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (GloftCAOF.screen == null || state != 0 && Engine.state != state) {
      if (System.currentTimeMillis() > end) {
        fail("waiting for state " + state + ", in state " + Engine.state);
      }
      Thread.sleep(20);
    }
  }

  /** Presses and releases a key (an emulator key code), then lets the game see it. */
  static void press(int code) throws Exception {
    GloftCAOF.screen.keyPressed(code);
    GloftCAOF.screen.keyReleased(code);
    frames(3);
  }

  static void press(int code, int state) throws Exception {
    press(code);
    waitFor(state, 3000);
  }

  /** Lets n frames pass (or as long as n frames take, when the loop has ended). */
  static void frames(int n) throws Exception {
    int target = Engine.frame + n;
    long end = System.currentTimeMillis() + n * 200;
    while (Engine.frame < target && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
  }

  /** From the start through the splash and the sound prompt (answered no) to the main menu. */
  static void toMainMenu() throws Exception {
    start();
    waitFor(5, 8000);
    press(FIRE, 6);
    press(FIRE, 7);
  }
}
