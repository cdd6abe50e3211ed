import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A special pickup is counted once and, once named in the level's stats, not placed again. */
public class PickupTest extends GameDriver {

  @Test
  public void aPickupCountsOnceAndIsNotPlacedAgainAfterARestart() throws Exception {
    toLevel();
    put(180, 160);
    hold(RIGHT, () -> Entity.player.x >= 215 << 8, 15);
    assertEquals(2, GameScreen.levelStats[0]);
    assertEquals("slot 2 names pickup '3'", 2, GameScreen.levelStats[6]);
    int id = GameScreen.levelStats[5];
    assertEquals(1, Entity.stats[3]);
    put(1060, 176);
    until(() -> Engine.state == 13, 30);
    waitFor(14, 3000);
    until(() -> GameScreen.transitionType == 0, 40);
    assertNull("not placed again", Entity.getById(id, false));
    put(180, 160);
    hold(RIGHT, () -> Entity.player.x >= 215 << 8, 15);
    assertEquals(2, GameScreen.levelStats[0]);
    assertEquals(1, Entity.stats[3]);
  }
}
