/*
 * Runs every test in one level 0 session entered once before them, so entities, stats and counters
 * carry over from test to test. The tests move the player with put, hold and until and check
 * entity fields. HUD checks read back the last drawn screen through pixels and count the pixels of
 * one colour in a rectangle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play in level 0, each object kind touched by the player's own run and jump. */
public class PlayTest extends GameDriver {

  @BeforeClass
  public static void play() throws Exception {
    toLevel();
  }

  /** Waits for the HUD effects to end: while one runs, the whole HUD is redrawn every frame. */
  private static void quiet() throws Exception {
    // new int[8] is all zeros, so this waits until each of the eight effect timers has run out.
    until(() -> Arrays.equals(GameScreen.effectTimers, new int[8]), 60);
  }

  /** How many pixels of the rectangle on the screen have the colour (opaque RGB). */
  private static int count(int x, int y, int w, int h, int rgb) throws Exception {
    int found = 0;
    for (int p : pixels(x, y, w, h)) {
      // The alpha byte is masked off so that only the RGB part is compared.
      found += (p & 0xffffff) == rgb ? 1 : 0;
    }
    return found;
  }

  @Test
  public void runTakesItemsAndThePickupAndAJumpTheBonusWithTheCameraFollowing() throws Exception {
    put(104, 160);
    quiet();
    // Snapshot of the HUD score area before the first item, compared once that item is taken.
    int[] score = pixels(274, 0, 40, 30);
    hold(RIGHT, () -> Entity.stats[2] == 1, 20);
    frames(2);
    assertFalse("the HUD score is redrawn", Arrays.equals(score, pixels(274, 0, 40, 30)));
    assertTrue("the strip at the bottom spans the width", count(300, 203, 20, 10, 0x9cd8ff) > 0);
    hold(RIGHT, () -> Entity.player.x >= 200 << 8, 15);
    assertEquals(2, Entity.stats[2]);
    assertEquals("the pickup counts the tries down", 2, GameScreen.levelStats[0]);
    assertEquals(1, Entity.stats[3]);
    frames(2);
    assertTrue("the pickup's red icon shows", count(120, 6, 16, 18, 0xe02020) > 100);
    // The camera is expected 160 pixels left of the player, half the 320 pixel screen width,
    // within 12 pixels.
    int cameraX = Entity.player.x - (160 << 8);
    assertEquals("the camera follows", cameraX, Entity.cameraX, 12 << 8);
    quiet();
    frames(2);
    assertEquals("and is gone after", 0, count(120, 6, 16, 18, 0xe02020));
    press(UP);
    until(() -> Entity.bonusCount == 1, 10);
    frames(2);
    assertTrue("the bonus's green icon shows", count(120, 6, 16, 18, 0x30a040) > 100);
    assertTrue("its count of none left in red", count(160, 5, 30, 12, 0xff4040) > 10);
    frames(12);
    assertEquals("the jump lands on the ledge", 128 << 8, Entity.player.y);
  }

  @Test
  public void theSecretIsFoundInTheHiddenPassage() throws Exception {
    put(104, 160);
    // Running left from the start leads into the hidden passage, until the secret counter reaches
    // 1.
    hold(LEFT, () -> Entity.secretsFound == 1, 40);
    frames(2);
    assertTrue("its orange frame shows", count(16, 42, 24, 16, 0xe08020) > 100);
    quiet();
    frames(2);
    assertEquals(0, count(16, 42, 24, 16, 0xe08020));
  }

  @Test
  public void theEnemyWalksItsPathAndCostsHealth() throws Exception {
    Entity enemy = find(Entity.enemyType);
    int x = enemy.x;
    until(() -> enemy.x != x, 10);
    // The enemy stays between its path ends at x 296 and 392 pixels; positions carry 8 fraction
    // bits.
    assertTrue(enemy.x >= 296 << 8 && enemy.x <= 392 << 8);
    quiet();
    int[] pips = pixels(29, 22, 52, 10);
    // The player is put on the enemy's current x and the test waits for health to read 4.
    put(enemy.x >> 8, 160);
    until(() -> Entity.player.health == 4, 5);
    frames(2);
    assertFalse("the HUD health is redrawn", Arrays.equals(pips, pixels(29, 22, 52, 10)));
    // Returned to the start, away from the enemy, before the next test.
    put(104, 160);
  }

  @Test
  public void thePlatformCarriesThePlayer() throws Exception {
    Entity platform = find(Entity.platformType);
    put(platform.x >> 8, platform.y >> 8);
    int x = Entity.player.x;
    int px = platform.x;
    until(() -> Math.abs(platform.x - px) >= 16 << 8, 60);
    // The player's x must move as far as the platform's, within 2 pixels, and its feet must stay
    // at the platform's y.
    assertEquals(platform.x - px, Entity.player.x - x, 2 << 8);
    assertEquals(platform.y, Entity.player.y);
  }

  @Test
  public void theCompanionFollowsOnceMet() throws Exception {
    Entity companion = Entity.companion;
    put(730, 160);
    assertEquals(760 << 8, companion.x);
    // Runs right from 730 toward the companion at 760 until the companion's state turns to 1.
    hold(RIGHT, () -> companion.state == 1, 10);
    hold(RIGHT, 15);
    frames(8);
    assertTrue("it left its place", companion.x > 790 << 8);
    assertEquals("it follows", Entity.player.x, companion.x, 30 << 8);
  }

  @Test
  public void theCheckpointChangesAndShowsItsEffect() throws Exception {
    Entity checkpoint = find(Entity.checkpointType);
    put(430, 160);
    assertEquals(0, count(16, 181, 90, 24, 0xffee00));
    // Effect timer 6 starts when the checkpoint is touched, and one more frame lets its boxes be
    // drawn.
    hold(RIGHT, () -> GameScreen.effectTimers[6] > 0, 10);
    frames(1);
    assertTrue("its yellow boxes show", count(16, 181, 90, 24, 0xffee00) > 0);
    assertEquals(1, checkpoint.state);
  }
}
