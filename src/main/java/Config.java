/** Tuning values. */
final class Config {

  /**
   * Fade speed in alpha per second (fixed point). A frame moves fadeSpeed * frameTicks, frameTicks
   * being toFixed(66) / 1000 = 16 (1/16 s), so 688 << 8 gives 43 a frame: 255 in 6 frames, half a
   * second at 12 fps.
   */
  static final int fadeSpeed = 688 << 8;
}
