/*
 * Starts the MIDlet on a first run and follows it by state: splash 3, sound prompt 5, title 6 and
 * main menu 7. Along the way it checks the prompt's default answer and the first-run flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splash, the sound prompt on a first run, the title, the main menu. */
public class StartTest extends GameDriver {

  @Test
  public void firstRunGoesFromSplashThroughSoundPromptAndTitleToMenu() throws Exception {
    start();
    waitFor(3, 3000);
    long splash = System.currentTimeMillis();
    waitFor(5, 8000);
    assertTrue("splash shown for 4 s", System.currentTimeMillis() - splash > 3000);
    assertEquals("the prompt is menu row 8", 8, GameScreen.menuStack[GameScreen.menuDepth]);
    press(FIRE, 6);
    assertFalse("first answer, no, chosen", GameScreen.soundEnabled);
    press(SOFT_RIGHT);
    assertEquals("any key leaves the title", 7, Engine.state);
    assertTrue("a first run is a new game", GameScreen.newGame);
  }
}
