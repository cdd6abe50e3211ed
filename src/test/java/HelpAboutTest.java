/*
 * Goes up three entries from the top of the main menu to help (state 21) and turns its pages with
 * the left soft key. It then leaves by the right soft key and opens about (state 22) to check its
 * text and scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help has three pages; about scrolls and shows the JAD's version. */
public class HelpAboutTest extends GameDriver {

  @Test
  public void helpCyclesThreePagesAndAboutShowsTheVersion() throws Exception {
    toMainMenu();
    press(UP);
    press(UP);
    press(UP);
    press(FIRE, 21);
    press(SOFT_LEFT);
    press(SOFT_LEFT);
    assertEquals(2, GameScreen.helpPage);
    press(SOFT_LEFT);
    assertEquals("the pages cycle", 0, GameScreen.helpPage);
    press(SOFT_RIGHT, 7);
    press(DOWN);
    press(FIRE, 22);
    frames(10);
    assertTrue(GameScreen.aboutText.indexOf("VERSION 1.0.0") >= 0);
    assertTrue("it scrolls", GameScreen.scrollOffset > 10);
    press(SOFT_RIGHT, 7);
  }
}
