import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The left soft key, or the game hidden and shown again, opens the pause menu; resume. */
public class PauseTest extends GameDriver {

  @Test
  public void pauseMenuOpensByKeyAndOnShowAndResumes() throws Exception {
    toLevel();
    press(SOFT_LEFT, 30);
    int x = Entity.player.x;
    hold(RIGHT, 5);
    assertEquals("play stands still", x, Entity.player.x);
    press(FIRE, 14);
    hold(RIGHT, 5);
    assertTrue("and runs again after resume", Entity.player.x > x);
    GloftCAOF.screen.hideNotify();
    frames(2);
    assertTrue(Engine.paused);
    GloftCAOF.screen.showNotify();
    waitFor(30, 1000);
    press(FIRE, 14);
  }
}
