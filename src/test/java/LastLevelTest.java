import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 9's exit shows ending 108, then the credits, then (past More games) the menu. */
public class LastLevelTest extends GameDriver {

  @Test
  public void lastExitEndsTheGameWithTheCreditsAndSavesIt() throws Exception {
    toLevelList(1, 2, 3, 4, 5, 6, 7, 8, 9);
    // Two steps right reach world 2, whose fourth level is index 9.
    press(RIGHT);
    press(RIGHT);
    for (int i = 0; i < 3; i++) {
      press(DOWN);
    }
    press(FIRE, 13);
    waitFor(14, 3000);
    assertEquals(9, GameScreen.level);
    press(SOFT_RIGHT);
    until(() -> GameScreen.transitionType == 0, 20);
    // Restart level from the pause menu: The Tower's tutorial again.
    press(SOFT_LEFT, 30);
    press(DOWN);
    press(FIRE, 26);
    press(DOWN);
    press(FIRE);
    waitFor(14, 3000);
    assertSame(GameScreen.tutorialWorld4, GameScreen.tutorialPages);
    assertTrue(GameScreen.showTutorial);
    press(SOFT_RIGHT);
    until(() -> GameScreen.transitionType == 0, 20);
    put(1140, 160);
    hold(RIGHT, () -> Entity.levelFlag, 5);
    waitFor(50, 3000);
    assertEquals(108, GameScreen.messageTextId);
    assertTrue(GameScreen.gameCompleted);
    assertEquals("saved", 1, Engine.loadRecord("SampleApp")[4]);
    // Pages on while the ending reports more pages, capped at nine presses so the loop always
    // ends.
    for (int i = 0; GameScreen.hasMorePages && i < 9; i++) {
      press(SOFT_LEFT);
    }
    press(FIRE, 22);
    assertTrue(GameScreen.endingCredits);
    press(SOFT_RIGHT, 43);
    press(SOFT_LEFT, 38);
    closeMoreGames();
    waitFor(7, 3000);
    GameScreen.gameCompleted = false;
    // With the flag cleared in memory, going back to state 0 reruns the start, and only the load
    // from the record can set it again.
    Engine.state = 0;
    waitFor(3, 3000);
    assertTrue("kept across a restart", GameScreen.gameCompleted);
  }
}
