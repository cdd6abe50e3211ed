/*
 * Drops the player off the ground of level 0 twice. The first fall runs through the fade and
 * loading (state 13) back into play with one life fewer, in the entity, the screen and the save
 * record. The second, with one life left, reaches game over (state 15) and then the menu with
 * three lives restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A fall costs a life and restarts at the checkpoint; with none left, game over and the menu. */
public class DeathTest extends GameDriver {

  @Test
  public void aFallCostsALifeAndTheLastOneEndsTheGame() throws Exception {
    toLevel();
    assertEquals(3, Entity.stats[1]);
    put(1060, 176);
    until(() -> GameScreen.transitionType == 2 && GameScreen.transitionStyle == 0, 20);
    until(() -> Engine.state == 13, 20);
    waitFor(14, 3000);
    assertEquals("one life less", 2, Entity.stats[1]);
    assertEquals(2, GameScreen.playerStats[1]);
    assertEquals(2, Engine.loadRecord("SampleApp")[SaveLayout.statsOffset + 1]);
    assertEquals("the restart opens with the blinds", 2, GameScreen.transitionStyle);
    assertEquals("back at the checkpoint", 104 << 8, Entity.player.x);
    assertEquals(160 << 8, Entity.player.y);
    until(() -> GameScreen.transitionType == 0, 40);
    // Both copies of the lives count are set to 1, so the coming fall takes the last life.
    GameScreen.playerStats[1] = 1;
    Entity.stats[1] = 1;
    put(1060, 176);
    until(() -> Engine.state == 15, 30);
    // Timed from when game over is first seen, so the check below measures how long it stays
    // before the menu.
    long shown = System.currentTimeMillis();
    waitFor(7, 5000);
    assertTrue("game over for a second", System.currentTimeMillis() - shown > 900);
    assertEquals("three lives again", 3, GameScreen.playerStats[1]);
    assertEquals(3, Engine.loadRecord("SampleApp")[SaveLayout.statsOffset + 1]);
  }
}
