import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Plain stand-in for the promotion ("more games") service, not the real one: it shows the JAD's
 * "MoreGames-URL" address in a Form and hands it to MIDlet.platformRequest.
 */
final class MoreGames implements CommandListener {

  private static final MoreGames listener = new MoreGames();

  private static final Command back = new Command("Back", Command.BACK, 1);

  private static MIDlet midlet;

  private static Displayable returnTo;

  private static boolean done = true;

  /** True when the JAD names a promotion address. */
  static boolean isAvailable(MIDlet m) {
    midlet = m;
    String url = m.getAppProperty("MoreGames-URL");
    return url != null && url.trim().length() > 0;
  }

  /** "MoreGames-Variant" of the JAD, 0 when unset or not a number. */
  static int getVariant() {
    try {
      return Integer.parseInt(midlet.getAppProperty("MoreGames-Variant").trim());
    } catch (Exception e) {
      return 0;
    }
  }

  /** Shows the address with a Back command and asks the phone to open it. */
  static void open(MIDlet m, Object screen) {
    midlet = m;
    returnTo = (Displayable) screen;
    String url = m.getAppProperty("MoreGames-URL");
    Form form = new Form("More games");
    form.append(url);
    form.addCommand(back);
    form.setCommandListener(listener);
    done = false;
    Display.getDisplay(m).setCurrent(form);
    try {
      // The emulator logs the address from a thread of its own and returns at once.
      m.platformRequest(url);
    } catch (Exception e) {}
  }

  /** True when nothing is open. */
  static boolean isDone() {
    return done;
  }

  /** A plain 16 x 16 box at (x, y) placed by the Graphics anchor. */
  static void drawIcon(Graphics g, int x, int y, int anchor) {
    x -= (anchor & Graphics.RIGHT) != 0 ? 16 : (anchor & Graphics.HCENTER) != 0 ? 8 : 0;
    y -= (anchor & Graphics.BOTTOM) != 0 ? 16 : (anchor & Graphics.VCENTER) != 0 ? 8 : 0;
    g.setColor(0xffcc00);
    g.fillRect(x, y, 16, 16);
    g.setColor(0);
    g.drawRect(x, y, 15, 15);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == back) {
      Display.getDisplay(midlet).setCurrent(returnTo);
      done = true;
    }
  }
}
