import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last level's block (tries left, then the named pickups) goes through the save record and back. */
public class SaveLevelsTest extends GameDriver {

  @Test
  public void theLastLevelBlockRoundTripsThroughTheRecord() throws Exception {
    toMainMenu();
    short[] stats = GameScreen.levelStats;
    short[] level11 = { 2, 0, 0, 0, 0, 1234, 1 };
    System.arraycopy(level11, 0, stats, 77, 7);
    GameScreen.saveLives();
    GameScreen.levelStats = null;
    Engine.state = 0;
    waitFor(3, 3000);
    assertEquals(2, GameScreen.levelStats[77]);
    assertEquals(1234, GameScreen.levelStats[82]);
    assertEquals(1, GameScreen.levelStats[83]);
    assertEquals("untouched level 5", 3, GameScreen.levelStats[35]);
  }
}
