import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 14: the entry shows when the JAD names the address, opens the stand-in, and comes back. */
public class MoreGamesTest extends GameDriver {

  @Test
  public void moreGamesOpensAndReturnsToTheMenu() throws Exception {
    toMainMenu();
    assertTrue(GameScreen.upsellEnabled);
    press(DOWN);
    press(FIRE, 38);
    assertFalse(MoreGames.isDone());
    Field back = MoreGames.class.getDeclaredField("back");
    Field listener = MoreGames.class.getDeclaredField("listener");
    back.setAccessible(true);
    listener.setAccessible(true);
    ((CommandListener) listener.get(null)).commandAction((Command) back.get(null), Display.getDisplay(GloftCAOF.midlet).getCurrent());
    waitFor(7, 3000);
    assertEquals(GloftCAOF.screen, Display.getDisplay(GloftCAOF.midlet).getCurrent());
  }
}
