/*
 * Saves level 1 as open, then goes to the reset entry from the options (state 17), refuses it once
 * and then accepts it. It checks that the unlock is cleared in memory and in the record before the
 * confirmation returns to the options.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Reset progress asks, clears the save and confirms for a second. */
public class ResetTest extends GameDriver {

  @Test
  public void resetProgressAsksClearsTheSaveAndConfirmsForASecond() throws Exception {
    toMainMenu();
    GameScreen.levelUnlocked[1] = 1;
    GameScreen.saveLives();
    assertEquals("level 1 saved open", 1, Engine.loadRecord("SampleApp")[6]);
    press(DOWN);
    press(DOWN);
    press(FIRE, 17);
    press(DOWN);
    press(FIRE, 24);
    press(FIRE, 17);
    assertEquals("no keeps the progress", 1, GameScreen.levelUnlocked[1]);
    press(FIRE, 24);
    press(DOWN);
    press(FIRE, 49);
    long shown = System.currentTimeMillis();
    assertEquals(0, GameScreen.levelUnlocked[1]);
    assertEquals(0, Engine.loadRecord("SampleApp")[6]);
    waitFor(17, 3000);
    assertEquals("string 27 for one second", 1.0, (System.currentTimeMillis() - shown) / 1000.0, 0.3);
  }
}
