/*
 * Runs one level through the driver's helpers: take an item, get the companion following, reach
 * the checkpoint, take a second item, then wait for engine states 13 and 14 and check what the
 * restart restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A restart after a death puts back the checkpoint's place, score and companion; later items again. */
public class CheckpointTest extends GameDriver {

  @Test
  public void aRestartRestoresPlaceScoreAndCompanion() throws Exception {
    toLevel();
    hold(RIGHT, () -> Entity.stats[2] == 1, 20);
    put(768, 160);
    until(() -> Entity.companion.state == 1, 5);
    put(430, 160);
    hold(RIGHT, () -> find(Entity.checkpointType).state == 1, 10);
    // Checkpoint entries 1 and 5 are pixel x values; entity positions carry 8 fractional bits, so
    // they are compared shifted left by 8.
    int x = GameScreen.checkpoint[1];
    int companionX = GameScreen.checkpoint[5];
    // This second item comes after the checkpoint, so the restored score must fall back to 1.
    hold(RIGHT, () -> Entity.stats[2] == 2, 15);
    put(1060, 176);
    until(() -> Engine.state == 13, 30);
    waitFor(14, 3000);
    assertEquals("at the checkpoint", x << 8, Entity.player.x);
    assertEquals(160 << 8, Entity.player.y);
    assertEquals("its score", 1, Entity.stats[2]);
    assertEquals("the companion where it was", companionX << 8, Entity.companion.x);
    assertEquals(1, find(Entity.checkpointType).state);
    assertEquals("and still follows", 1, Entity.companion.state);
    until(() -> Math.abs(Entity.companion.x - Entity.player.x) < 30 << 8, 100);
    assertNull("the item before it stays taken", Entity.tileCache.get(new Integer(9 * 76 + 9)));
    assertNotNull("the item after it is back", Entity.tileCache.get(new Integer(9 * 76 + 30)));
  }
}
