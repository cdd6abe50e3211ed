/*
 * Collects level 0's first items, jumps to the exit and checks the results (state 16): the tally
 * and the kept high score. It then checks that the next level is in play and that its unlock and
 * the score are in the save record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The exit closes the circle, the results tally and keep the high score, then the next level. */
public class LevelEndTest extends GameDriver {

  @Test
  public void exitTalliesKeepsTheHighScoreAndOpensTheNextLevel() throws Exception {
    toLevel();
    hold(RIGHT, () -> Entity.player.x >= 240 << 8, 40);
    assertEquals(3, Entity.stats[2]);
    put(1160, 160);
    hold(RIGHT, () -> Entity.levelFlag, 5);
    until(() -> GameScreen.transitionType == 2 && GameScreen.transitionStyle == 1, 3);
    waitFor(16, 5000);
    until(() -> GameScreen.resultReady, 60);
    assertEquals("3 items and a pickup", 3 * 10 + 100, GameScreen.totalScore);
    assertEquals(130, GameScreen.highScores[0]);
    press(SOFT_LEFT, 13);
    waitFor(14, 3000);
    assertEquals(1, GameScreen.level);
    assertEquals(1, GameScreen.levelUnlocked[1]);
    byte[] save = Engine.loadRecord("SampleApp");
    assertEquals("unlocked and saved", 1, save[6]);
    // The byte is masked because 130 does not fit a signed byte and would read back as -126.
    assertEquals(130, save[SaveLayout.scoresOffset] & 0xff);
  }
}
