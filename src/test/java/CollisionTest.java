import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The collision map in level 0: walls stop a run; off a ledge's end the player falls to the ground. */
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
  public void offALedgesEndTheFallLandsOnTheGround() throws Exception {
    put(200, 128);
    frames(3);
    assertEquals(128 << 8, Entity.player.y);
    hold(RIGHT, () -> Entity.player.x > 240 << 8, 20);
    frames(8);
    assertEquals(160 << 8, Entity.player.y);
  }
}
