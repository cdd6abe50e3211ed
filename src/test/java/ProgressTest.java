/*
 * Plays level 0 past the pickup and out the exit and leaves the results. It then resets the
 * progress fields in memory and restarts from state 0 to check that each one comes back from the
 * save record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The unlocked level, its high score and pickup and the intro seen come back after a restart. */
public class ProgressTest extends GameDriver {

  @Test
  public void levelProgressIsKeptAcrossARestart() throws Exception {
    toLevel();
    hold(RIGHT, () -> GameScreen.levelStats[0] == 2, 30);
    short pickup = GameScreen.levelStats[5];
    put(1160, 160);
    hold(RIGHT, () -> Entity.levelFlag, 5);
    waitFor(16, 5000);
    until(() -> GameScreen.resultReady, 60);
    press(SOFT_RIGHT, 7);
    // Each field is set to a first-run value, so only the load on restart can bring back the
    // played values.
    GameScreen.newGame = true;
    GameScreen.levelUnlocked[1] = 0;
    GameScreen.highScores[0] = 0;
    GameScreen.levelStats = null;
    Engine.state = 0;
    waitFor(3, 3000);
    assertFalse(GameScreen.newGame);
    assertEquals(1, GameScreen.levelUnlocked[1]);
    assertEquals("2 items and a pickup", 120, GameScreen.highScores[0]);
    assertEquals(2, GameScreen.levelStats[0]);
    assertEquals(pickup, GameScreen.levelStats[5]);
  }
}
