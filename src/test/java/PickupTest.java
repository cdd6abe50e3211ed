import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A special pickup is named in the level's stats and, once named, not placed again. */
public class PickupTest extends GameDriver {

  @Test
  public void aNamedPickupIsNotPlacedAgainAfterARestart() throws Exception {
    toLevel();
    put(200, 160);
    until(() -> GameScreen.levelStats[0] == 2, 5);
    assertEquals("slot 2 names pickup '3'", 2, GameScreen.levelStats[6]);
    int id = GameScreen.levelStats[5];
    put(1060, 176);
    until(() -> Engine.state == 13, 30);
    waitFor(14, 3000);
    assertNull("not placed again", Entity.getById(id, false));
    assertEquals(1, Entity.stats[3]);
  }
}
