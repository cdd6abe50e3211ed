import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The level blocks (tries left, then the named pickups) go through the save record and back. */
public class SaveLevelsTest extends GameDriver {

  @Test
  public void levelBlocksRoundTripThroughTheRecord() throws Exception {
    toMainMenu();
    short[] stats = GameScreen.levelStats;
    short[] level1 = { 0, 11, 0, 300, 1, -2, 2 };
    short[] level11 = { 2, 0, 0, 0, 0, 1234, 1 };
    System.arraycopy(level1, 0, stats, 7, 7);
    System.arraycopy(level11, 0, stats, 77, 7);
    GameScreen.saveLives();
    GameScreen.levelStats = null;
    Engine.state = 0;
    waitFor(3, 3000);
    for (int i = 0; i < 7; i++) {
      assertEquals(level1[i], GameScreen.levelStats[7 + i]);
    }
    assertEquals(2, GameScreen.levelStats[77]);
    assertEquals(1234, GameScreen.levelStats[82]);
    assertEquals(1, GameScreen.levelStats[83]);
    assertEquals("untouched level 5", 3, GameScreen.levelStats[35]);
  }
}
