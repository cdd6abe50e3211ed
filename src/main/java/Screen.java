/** Screen geometry: a 32-pixel HUD strip above the 320 x 181 view. */
final class Screen {

  static final int width = 320;

  static final int height = 213;

  static final int centerX = 160;

  static final int centerY = 106;

  static final int viewWidth = 320;

  static final int viewHeight = 181;

  static final int menuCenterX = 160;
}
