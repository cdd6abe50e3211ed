import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

/** Starts the game as the phone does (MicroEmulator loads GloftCAOF with the JAD's properties) and plays it by keys. */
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

  /** From a first run to the level list, the levels given unlocked. */
  static void toLevelList(int... unlocked) throws Exception {
    toMainMenu();
    GameScreen.newGame = false;
    for (int level : unlocked) {
      GameScreen.levelUnlocked[level] = 1;
    }
    press(DOWN);
    press(FIRE, 12);
  }

  /** A new game from a first run to level 0 in play: past the intro, the tutorial and the opening fade. */
  static void toLevel() throws Exception {
    toMainMenu();
    press(FIRE, 50);
    press(SOFT_RIGHT, 14);
    press(SOFT_RIGHT);
    until(() -> !GameScreen.showTutorial && GameScreen.transitionType == 0, 40);
  }

  /** Holds a key down for n frames. */
  static void hold(int code, int n) throws Exception {
    GloftCAOF.screen.keyPressed(code);
    frames(n);
    GloftCAOF.screen.keyReleased(code);
  }

  /** Holds a key down until the condition holds, failing after n frames. */
  static void hold(int code, BooleanSupplier done, int n) throws Exception {
    GloftCAOF.screen.keyPressed(code);
    try {
      until(done, n);
    } finally {
      GloftCAOF.screen.keyReleased(code);
    }
  }

  /** Waits until the condition holds, failing after n frames. */
  static void until(BooleanSupplier done, int n) throws Exception {
    long end = System.currentTimeMillis() + n * 200L;
    for (int last = Engine.frame + n; !done.getAsBoolean(); Thread.sleep(2)) {
      if (Engine.frame > last || System.currentTimeMillis() > end) {
        fail("not within " + n + " frames, in state " + Engine.state);
      }
    }
  }

  /** Puts the player at rest at x, y (pixels, y its feet) between two frames. */
  static void put(int x, int y) throws Exception {
    Engine.paused = true;
    frames(2);
    Entity.player.setPosition(x << 8, y << 8);
    Entity.player.reset();
    Engine.paused = false;
    frames(2);
  }

  /** The first entity of the level made from a record of the type. */
  static Entity find(int type) {
    for (int i = 0; i < Entity.entityList.size(); i++) {
      Entity e = (Entity) Entity.entityList.elementAt(i);
      if (e.definition[0] == type) {
        return e;
      }
    }
    return null;
  }

  /** The screen's pixels in the rectangle, as last drawn. */
  static int[] pixels(int x, int y, int w, int h) throws Exception {
    Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
    buffer.setAccessible(true);
    int[] p = new int[w * h];
    ((Image) buffer.get(GloftCAOF.screen)).getRGB(p, 0, w, x, y, w, h);
    return p;
  }

  /** Leaves the More games stand-in by its back command, as the phone's user does. */
  static void closeMoreGames() throws Exception {
    Field back = MoreGames.class.getDeclaredField("back");
    Field listener = MoreGames.class.getDeclaredField("listener");
    back.setAccessible(true);
    listener.setAccessible(true);
    ((CommandListener) listener.get(null)).commandAction((Command) back.get(null), Display.getDisplay(GloftCAOF.midlet).getCurrent());
  }
}
