/*
 * Starts a new game, pages through the intro message (state 50) into level 0 and its tutorial,
 * then quits to the menu. From then on New game asks first (state 8): no returns with progress
 * kept, and yes clears it and shows the intro again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The intro's pages, level 0 with its tutorial, and with a save the prompt first. */
public class NewGameTest extends GameDriver {

  @Test
  public void introPagesThenLevel0WithItsTutorialAndWithASaveThePromptFirst() throws Exception {
    toMainMenu();
    press(FIRE, 50);
    assertEquals(107, GameScreen.messageTextId);
    int pages = 1;
    // Counts the pages, capped at nine presses, while the message reports more to come.
    for (; GameScreen.hasMorePages && pages < 9; pages++) {
      press(SOFT_LEFT);
      assertEquals("the left soft key pages on", 50, Engine.state);
    }
    assertTrue(pages > 1);
    press(DOWN, 14);
    until(() -> GameScreen.transitionType == 0, 20);
    assertEquals("any key leaves the last page", 0, GameScreen.level);
    assertFalse(GameScreen.newGame);
    // Alongside newGame turning false, the record's byte 3 reads 0 once the intro is left.
    assertEquals(0, Engine.loadRecord("SampleApp")[3]);
    assertSame(GameScreen.tutorialWorld1, GameScreen.tutorialPages);
    press(SOFT_LEFT);
    assertEquals("the left soft key turns the page", 2, GameScreen.tutorialIndex);
    // Taken while the tutorial is up, so the run right below must leave it unchanged.
    int x = Entity.player.x;
    hold(RIGHT, 5);
    assertEquals("no running under the tutorial", x, Entity.player.x);
    press(SOFT_RIGHT);
    assertFalse("the right soft key skips it", GameScreen.showTutorial);
    hold(RIGHT, 5);
    assertTrue(Entity.player.x > x);
    // Quit to the menu through the pause menu: New game now asks first.
    press(SOFT_LEFT, 30);
    for (int i = 0; i < 4; i++) {
      press(DOWN);
    }
    press(FIRE, 32);
    press(DOWN);
    press(FIRE);
    waitFor(7, 5000);
    // Level 1 is opened by hand so that the prompt's two answers can be told apart by whether the
    // unlock survives.
    GameScreen.levelUnlocked[1] = 1;
    press(FIRE, 8);
    press(FIRE, 7);
    assertEquals("no goes back", 1, GameScreen.levelUnlocked[1]);
    press(FIRE, 8);
    press(DOWN);
    press(FIRE, 50);
    assertTrue("yes starts over", GameScreen.newGame);
    assertEquals(0, GameScreen.levelUnlocked[1]);
    // Starting over shows the intro again, which has several pages.
    assertTrue(GameScreen.hasMorePages);
    press(SOFT_RIGHT, 13);
    waitFor(14, 3000);
  }
}
