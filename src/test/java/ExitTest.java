/*
 * Picks exit from the menu and leaves its prompt (state 23) with the first choice, then confirms
 * with the second choice, after which the frame counter stops moving.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit asks, then the MIDlet ends. */
public class ExitTest extends GameDriver {

  @Test
  public void exitAsksThenEndsTheMidlet() throws Exception {
    toMainMenu();
    press(UP);
    press(FIRE, 23);
    press(FIRE, 7);
    press(FIRE, 23);
    press(DOWN);
    press(FIRE, -1);
    int frame = Engine.frame;
    Thread.sleep(500);
    assertEquals("the frame loop has ended", frame, Engine.frame);
  }
}
