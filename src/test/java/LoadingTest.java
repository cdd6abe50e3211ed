/*
 * Starts level 1 from the list and watches the loading state 13 from outside the frame loop,
 * sampling the step counter until play (state 14) begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The loading screen counts its steps to 10, one a frame, then level 1 from its pack is in play. */
public class LoadingTest extends GameDriver {

  @Test
  public void loadingCountsToTenThenThePackedLevelIsInPlay() throws Exception {
    toLevelList(1);
    press(DOWN);
    // The key is sent by hand rather than through press, which would let three frames pass and
    // miss the first loading steps.
    GloftCAOF.screen.keyPressed(FIRE);
    GloftCAOF.screen.keyReleased(FIRE);
    until(() -> Engine.state == 13, 5);
    int frame = Engine.frame;
    int step = 0;
    while (Engine.state == 13) {
      assertTrue("the steps only count up", GameScreen.loadingStep >= step);
      step = GameScreen.loadingStep;
      Thread.sleep(2);
      // Bounds the polling loop: if loading lasts 40 frames or more the test fails instead of
      // spinning.
      assertTrue(Engine.frame - frame < 40);
    }
    assertEquals(14, Engine.state);
    assertEquals(10, GameScreen.loadingStep);
    assertTrue("a step a frame", Engine.frame - frame >= 9);
    assertEquals("the level starts with the fade", 1, GameScreen.transitionType);
    assertEquals(0, GameScreen.transitionStyle);
    assertEquals(1, GameScreen.level);
    // A 76 by 12 map, read from level 1's pack.
    assertEquals(76 * 12, GameScreen.mapData.length);
    assertEquals("the player at P", 104 << 8, Entity.player.x);
    assertEquals("level 1's companion", 168 << 8, Entity.companion.x);
  }
}
