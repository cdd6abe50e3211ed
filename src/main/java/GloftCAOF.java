import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: makes the game screen and starts its frame loop. */
public class GloftCAOF extends MIDlet {

  static MIDlet midlet;

  static GameScreen screen;

  protected void startApp() {
    // Only the first start of this MIDlet makes the screen; a resume keeps it.
    if (midlet != this) {
      midlet = this;
      screen = new GameScreen(this, Display.getDisplay(this));
      screen.start();
    }
  }

  protected void pauseApp() {
    if (screen != null) {
      screen.onPause();
    }
  }

  protected void destroyApp(boolean unconditional) {
    Media.shutdown();
  }
}
