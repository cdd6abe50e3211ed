import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first-run answer and the options toggle are saved and kept on the next start. */
public class SoundTest extends GameDriver {

  @Test
  public void soundAnswerAndToggleAreSavedAndKept() throws Exception {
    start();
    waitFor(5, 8000);
    press(DOWN);
    press(FIRE, 6);
    assertTrue(GameScreen.soundEnabled);
    assertEquals(1, Engine.loadRecord("SampleApp")[1]);
    press(FIRE, 7);
    press(DOWN);
    press(DOWN);
    press(FIRE, 17);
    press(FIRE, 17);
    assertFalse("the options item toggles", GameScreen.soundEnabled);
    assertEquals("and saves", 0, Engine.loadRecord("SampleApp")[1]);
    // Started again from the record, the fields as on a first start: with sound saved off there
    // is no prompt, and sound stays off.
    GloftCAOF.screen.askSound = true;
    Engine.state = 0;
    waitFor(3, 3000);
    waitFor(6, 8000);
    assertFalse(GameScreen.soundEnabled);
  }
}
