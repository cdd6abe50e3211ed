import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The menu entry hands the JAD's address to the phone; back, the game shows its menu again. */
public class MoreGamesTest extends GameDriver {

  @Test
  public void moreGamesHandsOnTheAddressAndReturnsToTheMenu() throws Exception {
    StringBuffer requests = new StringBuffer();
    // MicroEmulator reports each platformRequest as a message.
    Message.addListener((level, title, text, error) -> requests.append(text));
    toMainMenu();
    press(DOWN);
    press(FIRE, 38);
    until(() -> requests.indexOf("http://localhost/more-games") >= 0, 10);
    closeMoreGames();
    waitFor(7, 3000);
    assertEquals(GloftCAOF.screen, Display.getDisplay(GloftCAOF.midlet).getCurrent());
  }
}
