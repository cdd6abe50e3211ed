/**
 * The input the player reads in a game frame, latched once at its start: the held key (arrows or
 * digits 4, 6, 2, 5) and the key pressed this frame, so a quick tap still counts. Nothing is
 * latched while a tutorial page is shown: its keys turn the pages.
 */
final class FrameState {

  static boolean left;

  static boolean right;

  static boolean jump;

  static void begin() {
    int action = -1;
    int key = -1;
    if (!GameScreen.showTutorial) {
      action = Engine.getHeldAction();
      key = Engine.getKeyPressed();
    }
    left = action == 3 || key == 3 || key == 10;
    right = action == 4 || key == 4 || key == 12;
    jump = action == 1 || action == 5 || key == 1 || key == 5 || key == 8 || key == 11;
  }
}
