/*
 * Opens the level list with levels 1 and 3 unlocked and moves through it by keys. It checks that
 * the world and level indices jump past locked entries, and that the cheat sequence then makes
 * world 2 reachable.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level list by world, locked levels and worlds skipped, the cheat opens them all. */
public class ContinueTest extends GameDriver {

  @Test
  public void levelListSkipsLockedLevelsAndWorldsUntilTheCheat() throws Exception {
    toLevelList(1, 3);
    assertEquals(0, GameScreen.world);
    press(DOWN);
    assertEquals(1, GameScreen.level);
    // With level 2 locked, down from level 1 lands on level 0 rather than 2.
    press(DOWN);
    assertEquals("locked level 2 is skipped", 0, GameScreen.level);
    press(RIGHT);
    assertEquals(1, GameScreen.world);
    press(RIGHT);
    assertEquals("locked world 2 is skipped", 0, GameScreen.world);
    press(LEFT);
    assertEquals(1, GameScreen.world);
    int[] cheat = { 49, 57, 55, 51 };
    for (int i = 0; i < 4; i++) {
      press(cheat[i]);
    }
    press(RIGHT);
    assertEquals("the cheat opens world 2", 2, GameScreen.world);
    // Levels are numbered across all worlds, so three steps down from world 2's first entry reach
    // index 9.
    for (int i = 0; i < 3; i++) {
      press(DOWN);
    }
    assertEquals("and its fourth level", 9, GameScreen.level);
  }
}
