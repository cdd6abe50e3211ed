/*
 * Checks the main menu's selection index as up and down move it from the first entry. It then
 * enters the cheat sequence three times: once in full, once with a wrong key in the middle, and
 * once in full again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Menus: up and down wrap, hidden entries are skipped, and 1-9-7-3 toggles the cheat. */
public class MenuNavigationTest extends GameDriver {

  @Test
  public void selectionWrapsSkipsHiddenEntriesAndTheCheatToggles() throws Exception {
    toMainMenu();
    press(UP);
    assertEquals("up from the first entry wraps to exit", 7, GameScreen.menuSelection[0]);
    press(DOWN);
    assertEquals("down wraps past continue, hidden in a new game", 0, GameScreen.menuSelection[0]);
    press(DOWN);
    press(DOWN);
    assertEquals("the extra entry (row 3) is skipped", 4, GameScreen.menuSelection[0]);
    int[] cheat = { 49, 57, 55, 51 };
    for (int i = 0; i < 4; i++) {
      press(cheat[i]);
    }
    assertTrue(GameScreen.cheatEnabled);
    // The third key differs from the sequence, so the keys after it do not complete it and the
    // cheat stays on.
    press(49);
    press(57);
    press(50);
    press(55);
    press(51);
    assertTrue("a wrong key restarts the sequence", GameScreen.cheatEnabled);
    for (int i = 0; i < 4; i++) {
      press(cheat[i]);
    }
    assertFalse(GameScreen.cheatEnabled);
  }
}
