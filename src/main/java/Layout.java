/** Pixel positions of screen items on the 320 x 213 screen. */
final class Layout {

  /** Results rows: icon, count, "X", points, "=" (left edges) and the score's right edge. */
  static final int[] scoreColumns = { 40, 64, 110, 132, 190, 280 };

  /** Left end of the results' total lines (they run to 320 minus this). */
  static final int resultsLineX = 40;

  /** HUD (top strip, 32 high): the item icon, the "x" before the item count, the count's clip. */
  static final int hudIconX = 240;

  static final int hudScoreX = 262;

  static final int hudScoreClipX = 274;

  /** Bonus and pickup HUD effects: icon position; the "x" and count follow to its right. */
  static final int bonusX = 120;

  static final int bonusY = 24;

  /** Help page counter: x in the pause menu, y outside it. */
  static final int pageCounterX = 160;

  static final int pageCounterY = 186;

  /** Bottom of the title's "press a key". */
  static final int pressKeyY = 200;

  /** The loading text sits 25 above this, just over the bar at 200. */
  static final int loadingTextY = 210;
}
