import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The collision map in level 0: walls stop a run, the ground holds, a ledge holds only from above. */
public class CollisionTest extends GameDriver {

  @BeforeClass
  public static void play() throws Exception {
    toLevel();
  }

  @Test
  public void aWallStopsTheRun() throws Exception {
    put(800, 160);
    hold(RIGHT, 15);
    assertEquals("stopped at the wall's face (x 832)", 832 - 6 << 8, Entity.player.x);
  }

  @Test
  public void aFallLandsOnTheGround() throws Exception {
    put(500, 100);
    frames(15);
    assertEquals(160 << 8, Entity.player.y);
  }

  @Test
  public void aLedgeIsPassedFromBelowAndStoodOnFromAbove() throws Exception {
    put(184, 160);
    press(UP);
    frames(12);
    assertEquals("through from below, on top after", 128 << 8, Entity.player.y);
    frames(5);
    assertEquals(128 << 8, Entity.player.y);
    hold(RIGHT, () -> Entity.player.x > 240 << 8, 20);
    frames(8);
    assertEquals("off its end, down on the ground", 160 << 8, Entity.player.y);
    assertTrue(Entity.player.x < 290 << 8);
  }
}
