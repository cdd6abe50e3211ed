import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite sheet and bitmap font: modules (blocks of palette indices), frames made of
 * module parts and animations made of frame steps, with one image cache per palette. Each
 * palette cache counts in a pool; past a pool's size the palette is drawn from its raw pixels.
 */
public class SpriteSheet {

  static int[] poolSize;

  static int[] poolUsed;

  static int measuredWidth;

  static int subStart = -1;

  static int subEnd = -1;

  private static int rangeEnd;

  int lineSpacing;

  int lineHeight;

  int paletteCount;

  /** Palette 0 images made by load(), adopted by its cache. */
  Image[] rawImages;

  private int moduleCount;

  private int[] moduleWidths;

  private int[] moduleHeights;

  private int[] moduleOffsets;

  private byte[] rawPixels;

  /** Per frame: module, x, y, flags for each part. */
  private short[][] frames;

  /** Per animation: frame, dx, dy for each step. */
  private short[][] anims;

  private int[][] palettes;

  private Image[][] cache;

  private byte[] cachePool;

  private int palette;

  private int sheetFlags;

  private short[] charMap;

  private byte[] input;

  private int position;

  private int readByte() {
    return input[position++] & 0xff;
  }

  private int readShort() {
    return (short) (readByte() | readByte() << 8);
  }

  private int[] readPalette() {
    int[] colors = new int[readByte()];
    for (int i = 0; i < colors.length; i++) {
      colors[i] = readShort() & 0xffff | readShort() << 16;
    }
    return colors;
  }

  /**
   * Layout, little-endian: u8 line spacing; modules (u16 count; u8 width, height); frames (u16
   * count; u8 parts; s16 module, x, y, u8 flags); animations (u16 count; u8 steps; s16 frame, dx,
   * dy); palettes (u8 count; u8 colours; i32 ARGB); the modules' pixels, a palette index a byte.
   */
  void load(byte[] data, int offset) {
    input = data;
    position = offset;
    lineSpacing = readByte();
    moduleCount = readShort() & 0xffff;
    moduleWidths = new int[moduleCount];
    moduleHeights = new int[moduleCount];
    moduleOffsets = new int[moduleCount];
    for (int i = 0; i < moduleCount; i++) {
      moduleWidths[i] = readByte();
      moduleHeights[i] = readByte();
    }
    frames = new short[readShort() & 0xffff][];
    for (int i = 0; i < frames.length; i++) {
      short[] parts = frames[i] = new short[readByte() * 4];
      for (int j = 0; j < parts.length; j++) {
        parts[j] = (short) ((j & 3) == 3 ? readByte() : readShort());
      }
    }
    anims = new short[readShort() & 0xffff][];
    for (int i = 0; i < anims.length; i++) {
      short[] steps = anims[i] = new short[readByte() * 3];
      for (int j = 0; j < steps.length; j++) {
        steps[j] = (short) readShort();
      }
    }
    palettes = new int[paletteCount = readByte()][];
    for (int i = 0; i < paletteCount; i++) {
      palettes[i] = readPalette();
    }
    for (int i = 0; i < moduleCount; i++) {
      moduleOffsets[i] = position;
      position += moduleWidths[i] * moduleHeights[i];
    }
    rawPixels = data;
    input = null;
    lineHeight = moduleCount > 0 ? moduleHeights[0] : 0;
    cache = new Image[paletteCount][];
    cachePool = new byte[paletteCount];
    if (paletteCount > 0) {
      rawImages = new Image[moduleCount];
      for (int i = 0; i < moduleCount; i++) {
        rawImages[i] = build(0, i);
      }
    }
  }

  /** The ARGB pixels of module in palette paletteIndex, flipped by flags (bit 0 x, bit 1 y). */
  private int[] pixels(int paletteIndex, int module, int flags) {
    int width = moduleWidths[module];
    int height = moduleHeights[module];
    int offset = moduleOffsets[module];
    int[] colors = palettes[paletteIndex];
    int[] argb = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int index = rawPixels[offset++] & 0xff;
        argb[((flags & 2) != 0 ? height - 1 - y : y) * width + ((flags & 1) != 0 ? width - 1 - x : x)] = index < colors.length ? colors[index] : 0;
      }
    }
    return argb;
  }

  private Image build(int paletteIndex, int module) {
    int width = moduleWidths[module];
    int height = moduleHeights[module];
    return width * height == 0 ? null : Image.createRGBImage(pixels(paletteIndex, module, 0), width, height, true);
  }

  private boolean cacheModule(int paletteIndex, int module) {
    Image[] images = cache[paletteIndex];
    if (images == null) {
      // The pool is bit 0 of the sheet's flags.
      int pool = sheetFlags & 1;
      if (poolUsed[pool] >= poolSize[pool]) {
        return false;
      }
      poolUsed[pool]++;
      images = cache[paletteIndex] = new Image[moduleCount];
      cachePool[paletteIndex] = (byte) pool;
    }
    if (images[module] != null) {
      return true;
    }
    if (paletteIndex == 0 && rawImages != null) {
      return (images[module] = rawImages[module]) != null;
    }
    if (rawPixels == null) {
      return false;
    }
    images[module] = build(paletteIndex, module);
    return images[module] != null;
  }

  /** Caches every module of the palette (the game passes first 0, last -1, pool -1). */
  void cachePalette(int paletteIndex, int first, int last, int pool) {
    if (paletteIndex < paletteCount) {
      for (int module = 0; module < moduleCount; module++) {
        cacheModule(paletteIndex, module);
      }
    }
  }

  /** Drops the palette's cache; the game releases whole palettes (module -1). */
  void releaseCache(int paletteIndex, int module) {
    if (paletteIndex >= paletteCount || cache[paletteIndex] == null) {
      return;
    }
    if (poolUsed[cachePool[paletteIndex]] > 0) {
      poolUsed[cachePool[paletteIndex]]--;
    }
    cache[paletteIndex] = null;
  }

  /** Drops the raw pixels once every palette is cached; an uncached one is drawn from them. */
  void freeRawData() {
    for (int i = 0; i < paletteCount; i++) {
      if (cache[i] == null) {
        return;
      }
    }
    rawPixels = null;
  }

  void release() {
    for (int i = 0; i < paletteCount; i++) {
      releaseCache(i, -1);
    }
    rawPixels = null;
    rawImages = null;
  }

  /** Replaces palette paletteIndex of the sheet with the one in bytes. */
  void loadPalette(int paletteIndex, byte[] bytes) {
    releaseCache(paletteIndex, -1);
    input = bytes;
    position = 0;
    palettes[paletteIndex] = readPalette();
    input = null;
  }

  void setPalette(int paletteIndex) {
    palette = paletteIndex;
  }

  void setFlags(int flags) {
    sheetFlags = flags;
  }

  static void initPools(int count) {
    poolSize = new int[count];
    poolUsed = new int[count];
  }

  static void setPoolSize(int pool, int max) {
    poolSize[pool] = max;
  }

  static void resetPool(int pool) {
    poolUsed[pool] = 0;
  }

  /** Draws module in the palette set by setPalette; flags bit 0 flips x, bit 1 flips y. */
  private void drawModule(Graphics graphics, int module, int x, int y, int flags) {
    int width = moduleWidths[module];
    int height = moduleHeights[module];
    if (width * height == 0) {
      return;
    }
    Image image = image(palette, module);
    if (image != null) {
      // Sprite.TRANS_MIRROR is 2, TRANS_MIRROR_ROT180 (flip y) 1, TRANS_ROT180 3.
      graphics.drawRegion(image, 0, 0, width, height, flags == 1 ? 2 : flags == 2 ? 1 : flags, x, y, 20);
    } else if (rawPixels != null) {
      // Only the part inside the clip is handed to drawRGB.
      int left = Math.max(x, graphics.getClipX());
      int top = Math.max(y, graphics.getClipY());
      int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
      int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
      if (left < right && top < bottom) {
        graphics.drawRGB(pixels(palette, module, flags), (top - y) * width + left - x, width, left, top, right - left, bottom - top, true);
      }
    }
  }

  private Image image(int paletteIndex, int module) {
    Image[] images = cache[paletteIndex];
    if (images != null && images[module] != null) {
      return images[module];
    }
    if (paletteIndex == 0 && rawImages != null) {
      return rawImages[module];
    }
    return rawPixels != null && cacheModule(paletteIndex, module) ? cache[paletteIndex][module] : null;
  }

  /** Draws a frame's parts at (x, y); flags bit 0/1 flip the whole frame, other bits are ignored. */
  void drawFrame(Graphics graphics, int frame, int x, int y, int flags) {
    short[] parts = frames[frame];
    int flip = flags & 3;
    for (int j = 0; j < parts.length; j += 4) {
      int module = parts[j] & 0xffff;
      drawModule(graphics, module, (flip & 1) != 0 ? x - parts[j + 1] - moduleWidths[module] : x + parts[j + 1],
          (flip & 2) != 0 ? y - parts[j + 2] - moduleHeights[module] : y + parts[j + 2], (parts[j + 3] ^ flip) & 3);
    }
  }

  void drawAnimFrame(Graphics graphics, int anim, int step, int x, int y, int flags) {
    drawAnimFrameWithOffset(graphics, anim, step, x, y, flags, 0, 0);
  }

  void drawAnimFrameWithOffset(Graphics graphics, int anim, int step, int x, int y, int flags, int offsetX, int offsetY) {
    drawFrame(graphics, getFrameIndex(anim, step), x + anims[anim][step * 3 + 1] + offsetX, y + anims[anim][step * 3 + 2] + offsetY, flags);
  }

  int getFrameCount(int anim) {
    return anims[anim].length / 3;
  }

  int getFrameIndex(int anim, int step) {
    return anims[anim][step * 3] & 0xffff;
  }

  int getFrameWidth(int frame) {
    short[] parts = frames[frame];
    int left = 0;
    int right = 0;
    for (int j = 0; j < parts.length; j += 4) {
      int partLeft = parts[j + 1];
      int partRight = partLeft + moduleWidths[parts[j] & 0xffff];
      left = j == 0 || partLeft < left ? partLeft : left;
      right = j == 0 || partRight > right ? partRight : right;
    }
    return right - left;
  }

  int getModuleWidth(int frame, int part) {
    return moduleWidths[frames[frame][part * 4] & 0xffff];
  }

  int getModuleHeight(int frame, int part) {
    return moduleHeights[frames[frame][part * 4] & 0xffff];
  }

  /** Fonts: map[c] is the glyph module of char code c (-1 = none). */
  void setCharMap(short[] map) {
    charMap = map;
  }

  private int glyph(char c) {
    int module = charMap != null && c < charMap.length ? charMap[c] : -1;
    return module < moduleCount ? module : -1;
  }

  int getCharWidth(char c) {
    int module = glyph(c);
    return module < 0 ? 0 : moduleWidths[module];
  }

  /** Limits drawString and measureText to [start, end) of their text; (-1, -1) means all of it. */
  static void setSubstring(int start, int end) {
    subStart = start;
    subEnd = end;
  }

  /** The substring's start, clamped to the text; rangeEnd gets its end. */
  private static int rangeStart(String text) {
    int start = subStart;
    int end = subEnd;
    if (start == -1 && end == -1) {
      end = text.length();
    }
    rangeEnd = end > text.length() ? text.length() : end;
    return start < 0 ? 0 : start;
  }

  private int width(String text) {
    int width = 0;
    for (int i = rangeStart(text); i < rangeEnd; i++) {
      width += getCharWidth(text.charAt(i));
    }
    return width;
  }

  /** Sets measuredWidth to the width of text (or its substring); the game passes no size array. */
  void measureText(String text, int[] size) {
    measuredWidth = width(text);
  }

  static int getMeasuredWidth() {
    return measuredWidth;
  }

  /** Draws text (or its substring) on one line, placed by Graphics anchor bits; 0 is LEFT | TOP. */
  void drawString(Graphics graphics, String text, int x, int y, int anchor) {
    int width = width(text);
    x -= (anchor & 1) != 0 ? width >> 1 : (anchor & 8) != 0 ? width : 0;
    y -= (anchor & 2) != 0 ? lineHeight >> 1 : (anchor & 32) != 0 ? lineHeight : 0;
    for (int i = rangeStart(text); i < rangeEnd; i++) {
      int module = glyph(text.charAt(i));
      if (module >= 0) {
        drawModule(graphics, module, x, y, 0);
        x += moduleWidths[module];
      }
    }
  }

  /**
   * out[0] = start - 1, out[k] = index of the k-th separator in [start, end), out[count] = end;
   * returns count, the number of pieces.
   */
  static int split(String text, int start, int end, char separator, int[] out) {
    int count = 0;
    out[0] = start - 1;
    for (int i = start; i < end; i++) {
      if (text.charAt(i) == separator) {
        out[++count] = i;
      }
    }
    out[++count] = end;
    return count;
  }

  /** Line breaks of text wrapped to width, at spaces and '\n': start, end pairs, one per line. */
  int[] wrap(String text, int width) {
    int[] breaks = new int[wrapInto(text, width, null) * 2];
    wrapInto(text, width, breaks);
    return breaks;
  }

  private int wrapInto(String text, int maxWidth, int[] breaks) {
    int lines = 0;
    int start = 0;
    int space = -1;
    int width = 0;
    for (int i = 0; i <= text.length(); i++) {
      char c = i < text.length() ? text.charAt(i) : '\n';
      int cut = c == '\n' ? i : -1;
      if (cut < 0) {
        width += getCharWidth(c);
        if (c == ' ') {
          space = i;
        }
        if (width > maxWidth && space >= start) {
          cut = space;
        }
      }
      if (cut >= 0) {
        if (breaks != null) {
          breaks[lines * 2] = start;
          breaks[lines * 2 + 1] = cut;
        }
        lines++;
        start = cut + 1;
        space = -1;
        width = 0;
        for (int j = start; j <= i && c != '\n'; j++) {
          width += getCharWidth(text.charAt(j));
        }
      }
    }
    return lines;
  }

  /**
   * Draws the lines of a wrap() result from firstLine, lineHeight + lineSpacing apart; the game
   * passes lineCount -1, all of them. VCENTER and BOTTOM place the whole block; HCENTER and RIGHT
   * each line.
   */
  void drawWrapped(Graphics graphics, String text, int[] breaks, int x, int y, int firstLine, int lineCount, int anchor) {
    int last = breaks.length / 2;
    int step = lineHeight + lineSpacing;
    int height = (last - firstLine) * step - lineSpacing;
    y -= (anchor & 2) != 0 ? height / 2 : (anchor & 32) != 0 ? height : 0;
    int start = subStart;
    int end = subEnd;
    for (int i = firstLine; i < last; i++, y += step) {
      setSubstring(breaks[i * 2], breaks[i * 2 + 1]);
      drawString(graphics, text, x, y, anchor & 13);
    }
    setSubstring(start, end);
  }
}
