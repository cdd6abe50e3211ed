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

  /** Palette 0 images made by load(); cachePalette(0, ...) adopts them outside any pool. */
  Image[] rawImages;

  private int moduleCount;

  private int[] modW;

  private int[] modH;

  private int[] modOff;

  private byte[] raw;

  /** Per frame: module, x, y, flags for each part. */
  private short[][] frames;

  /** Per animation: frame, dx, dy for each step. */
  private short[][] anims;

  private int[][] palettes;

  private Image[][] cache;

  private byte[] cachePool;

  private int palette;

  private int sheetFlags;

  private boolean overflow;

  private short[] charMap;

  private byte[] d;

  private int p;

  private int u8() {
    return d[p++] & 255;
  }

  private int s16() {
    return (short) (u8() | u8() << 8);
  }

  private int[] readPalette() {
    int[] c = new int[u8()];
    for (int i = 0; i < c.length; i++) {
      c[i] = s16() & 0xFFFF | s16() << 16;
    }
    return c;
  }

  void load(byte[] data, int offset) {
    d = data;
    p = offset;
    lineSpacing = u8();
    int n = moduleCount = s16() & 0xFFFF;
    modW = new int[n];
    modH = new int[n];
    modOff = new int[n];
    for (int i = 0; i < n; i++) {
      modW[i] = u8();
      modH[i] = u8();
    }
    frames = new short[s16() & 0xFFFF][];
    for (int i = 0; i < frames.length; i++) {
      short[] f = frames[i] = new short[u8() * 4];
      for (int j = 0; j < f.length; j++) {
        f[j] = (short) ((j & 3) == 3 ? u8() : s16());
      }
    }
    anims = new short[s16() & 0xFFFF][];
    for (int i = 0; i < anims.length; i++) {
      short[] a = anims[i] = new short[u8() * 3];
      for (int j = 0; j < a.length; j++) {
        a[j] = (short) s16();
      }
    }
    palettes = new int[paletteCount = u8()][];
    for (int i = 0; i < paletteCount; i++) {
      palettes[i] = readPalette();
    }
    for (int i = 0; i < n; i++) {
      modOff[i] = p;
      p += modW[i] * modH[i];
    }
    raw = data;
    d = null;
    lineHeight = n > 0 ? modH[0] : 0;
    cache = new Image[paletteCount][];
    cachePool = new byte[paletteCount];
    if (paletteCount > 0) {
      rawImages = new Image[n];
      for (int i = 0; i < n; i++) {
        rawImages[i] = build(0, i);
      }
    }
  }

  /** The ARGB pixels of module m in palette pal, flipped by f (bit 0 x, bit 1 y). */
  private int[] pixels(int pal, int m, int f) {
    int w = modW[m];
    int h = modH[m];
    int o = modOff[m];
    int[] c = palettes[pal];
    int[] out = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int i = raw[o++] & 255;
        out[((f & 2) != 0 ? h - 1 - y : y) * w + ((f & 1) != 0 ? w - 1 - x : x)] = i < c.length ? c[i] : 0;
      }
    }
    return out;
  }

  private Image build(int pal, int m) {
    return modW[m] * modH[m] == 0 ? null : Image.createRGBImage(pixels(pal, m, 0), modW[m], modH[m], true);
  }

  private boolean cacheModule(int pal, int m, int pool) {
    Image[] c = cache[pal];
    if (c == null) {
      // Each palette cache counts once in its pool; past the pool's size the palette is drawn
      // from the raw pixels instead.
      int q = pool < 0 ? sheetFlags & 1 : pool;
      if (poolSize != null && q < poolSize.length) {
        if (poolUsed[q] >= poolSize[q]) {
          overflow = true;
          return false;
        }
        poolUsed[q]++;
      }
      c = cache[pal] = new Image[moduleCount];
      cachePool[pal] = (byte) q;
    }
    if (c[m] != null) {
      return true;
    }
    if (pal == 0 && rawImages != null) {
      return (c[m] = rawImages[m]) != null;
    }
    if (raw == null || modW[m] * modH[m] == 0) {
      return false;
    }
    c[m] = build(pal, m);
    return true;
  }

  void cachePalette(int pal, int first, int last, int pool) {
    if (pal < paletteCount) {
      for (int m = first; m <= (last < 0 ? moduleCount - 1 : last); m++) {
        cacheModule(pal, m, pool);
      }
    }
  }

  /** Drops palette pal's cache; the game releases whole palettes (module -1). */
  void releaseCache(int pal, int module) {
    if (pal >= paletteCount || cache[pal] == null) {
      return;
    }
    int q = cachePool[pal];
    if (poolUsed != null && q < poolUsed.length && poolUsed[q] > 0) {
      poolUsed[q]--;
    }
    cache[pal] = null;
  }

  /**
   * Drops the raw pixels, unless a pool refused a module of this sheet: that module is still drawn
   * from them.
   */
  void freeRawData() {
    if (!overflow) {
      raw = null;
    }
  }

  void release() {
    for (int i = 0; i < paletteCount; i++) {
      releaseCache(i, -1);
    }
    raw = null;
    rawImages = null;
  }

  void loadPalette(int i, byte[] bytes) {
    if (i >= paletteCount) {
      int[][] pals = new int[i + 1][];
      Image[][] c = new Image[i + 1][];
      byte[] q = new byte[i + 1];
      System.arraycopy(palettes, 0, pals, 0, paletteCount);
      System.arraycopy(cache, 0, c, 0, paletteCount);
      System.arraycopy(cachePool, 0, q, 0, paletteCount);
      palettes = pals;
      cache = c;
      cachePool = q;
      paletteCount = i + 1;
    } else {
      releaseCache(i, -1);
    }
    if (i == 0) {
      rawImages = null;
    }
    d = bytes;
    p = 0;
    palettes[i] = readPalette();
    d = null;
  }

  void setPalette(int pal) {
    palette = pal;
  }

  void setFlags(int f) {
    sheetFlags = f;
  }

  static void initPools(int n) {
    poolSize = new int[n];
    poolUsed = new int[n];
  }

  static void setPoolSize(int pool, int max) {
    poolSize[pool] = max;
  }

  static void resetPool(int pool) {
    poolUsed[pool] = 0;
  }

  /** f: bit 0 flips x, bit 1 flips y. A palette that cannot be drawn falls back to palette 0. */
  private void drawModule(Graphics g, int m, int x, int y, int f) {
    int w = modW[m];
    int h = modH[m];
    int pal = palette < paletteCount && palettes[palette] != null ? palette : 0;
    if (w * h == 0 || pal >= paletteCount) {
      return;
    }
    Image img = image(pal, m);
    if (img == null && raw != null) {
      // Only the part inside the clip is handed to drawRGB.
      int x0 = Math.max(x, g.getClipX());
      int y0 = Math.max(y, g.getClipY());
      int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
      int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
      if (x0 < x1 && y0 < y1) {
        g.drawRGB(pixels(pal, m, f), (y0 - y) * w + x0 - x, w, x0, y0, x1 - x0, y1 - y0, true);
      }
      return;
    }
    if (img == null) {
      img = image(0, m);
    }
    if (img != null) {
      // Sprite.TRANS_MIRROR is 2, TRANS_MIRROR_ROT180 (flip y) 1, TRANS_ROT180 3.
      g.drawRegion(img, 0, 0, w, h, f == 1 ? 2 : f == 2 ? 1 : f, x, y, 20);
    }
  }

  private Image image(int pal, int m) {
    Image[] c = cache[pal];
    if (c != null && c[m] != null) {
      return c[m];
    }
    if (pal == 0 && rawImages != null) {
      return rawImages[m];
    }
    return raw != null && cacheModule(pal, m, -1) ? cache[pal][m] : null;
  }

  /** Draws a frame's parts at (x, y); flags bit 0/1 flip the whole frame, other bits are ignored. */
  void drawFrame(Graphics g, int frame, int x, int y, int flags) {
    if (frame < 0 || frame >= frames.length) {
      return;
    }
    short[] fr = frames[frame];
    int f = flags & 3;
    for (int j = 0; j < fr.length; j += 4) {
      int m = fr[j] & 0xFFFF;
      drawModule(g, m, (f & 1) != 0 ? x - fr[j + 1] - modW[m] : x + fr[j + 1],
          (f & 2) != 0 ? y - fr[j + 2] - modH[m] : y + fr[j + 2], (fr[j + 3] ^ f) & 3);
    }
  }

  void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags) {
    drawAnimFrameWithOffset(g, anim, i, x, y, flags, 0, 0);
  }

  void drawAnimFrameWithOffset(Graphics g, int anim, int i, int x, int y, int flags, int ox, int oy) {
    int f = getFrameIndex(anim, i);
    if (f >= 0) {
      drawFrame(g, f, x + anims[anim][i * 3 + 1] + ox, y + anims[anim][i * 3 + 2] + oy, flags);
    }
  }

  /** The animation's length; an empty or missing animation counts as 1 so callers can take it modulo. */
  int getFrameCount(int anim) {
    int n = anim >= 0 && anim < anims.length ? anims[anim].length / 3 : 0;
    return n > 0 ? n : 1;
  }

  /** The frame of step i of anim, or -1 when there is no such step. */
  int getFrameIndex(int anim, int i) {
    return anim >= 0 && anim < anims.length && i >= 0 && i * 3 < anims[anim].length ? anims[anim][i * 3] & 0xFFFF : -1;
  }

  int getFrameWidth(int frame) {
    short[] fr = frames[frame];
    int lo = 0;
    int hi = 0;
    for (int j = 0; j < fr.length; j += 4) {
      int a = fr[j + 1];
      int b = a + modW[fr[j] & 0xFFFF];
      lo = j == 0 || a < lo ? a : lo;
      hi = j == 0 || b > hi ? b : hi;
    }
    return hi - lo;
  }

  private int partModule(int frame, int part) {
    return frame >= 0 && frame < frames.length && part >= 0 && part * 4 < frames[frame].length
        ? frames[frame][part * 4] & 0xFFFF : -1;
  }

  int getModuleWidth(int frame, int part) {
    int m = partModule(frame, part);
    return m < 0 ? 0 : modW[m];
  }

  int getModuleHeight(int frame, int part) {
    int m = partModule(frame, part);
    return m < 0 ? 0 : modH[m];
  }

  // ---- Fonts: charMap maps a char code to its glyph module (-1 = none).

  void setCharMap(short[] map) {
    charMap = map;
  }

  private int glyph(char c) {
    int m = charMap != null && c < charMap.length ? charMap[c] : -1;
    return m < moduleCount ? m : -1;
  }

  int getCharWidth(char c) {
    int m = glyph(c);
    return m < 0 ? 0 : modW[m];
  }

  /** Limits drawString and measureText to [start, end) of their text; (-1, -1) means all of it. */
  static void setSubstring(int start, int end) {
    subStart = start;
    subEnd = end;
  }

  /** The substring's start, clamped to the text; rangeEnd gets its end. */
  private static int rangeStart(String t) {
    int s = subStart;
    int e = subEnd;
    if (s == -1 && e == -1) {
      e = t.length();
    }
    rangeEnd = e > t.length() ? t.length() : e;
    return s < 0 ? 0 : s;
  }

  private int width(String t) {
    int w = 0;
    for (int i = rangeStart(t); i < rangeEnd; i++) {
      w += getCharWidth(t.charAt(i));
    }
    return w;
  }

  /** Sets measuredWidth to the width of text (or its substring); the game passes no size array. */
  void measureText(String text, int[] size) {
    measuredWidth = text == null ? 0 : width(text);
  }

  static int getMeasuredWidth() {
    return measuredWidth;
  }

  /** Draws text (or its substring) on one line, placed by Graphics anchor bits; 0 is LEFT | TOP. */
  void drawString(Graphics g, String text, int x, int y, int anchor) {
    if (text == null) {
      return;
    }
    int w = width(text);
    x -= (anchor & 1) != 0 ? w >> 1 : (anchor & 8) != 0 ? w : 0;
    y -= (anchor & 2) != 0 ? lineHeight >> 1 : (anchor & 32) != 0 ? lineHeight : 0;
    for (int i = rangeStart(text); i < rangeEnd; i++) {
      int m = glyph(text.charAt(i));
      if (m >= 0) {
        drawModule(g, m, x, y, 0);
        x += modW[m];
      }
    }
  }

  /**
   * out[0] = start - 1, out[k] = index of the k-th sep in [start, end), out[count] = end; returns
   * count, the number of pieces. Separators that do not fit in out stay inside the last piece.
   */
  static int split(String text, int start, int end, char sep, int[] out) {
    int n = 0;
    out[0] = start - 1;
    for (int i = start; i < end; i++) {
      if (text.charAt(i) == sep && n + 2 < out.length) {
        out[++n] = i;
      }
    }
    out[++n] = end;
    return n;
  }

  /** Line breaks of text wrapped to width, at spaces and '\n': start, end pairs, one per line. */
  int[] wrap(String text, int width) {
    if (text == null) {
      text = "";
    }
    int[] out = new int[wrapInto(text, width, null) * 2];
    wrapInto(text, width, out);
    return out;
  }

  private int wrapInto(String t, int width, int[] out) {
    int n = 0;
    int start = 0;
    int space = -1;
    int w = 0;
    for (int i = 0; i <= t.length(); i++) {
      char c = i < t.length() ? t.charAt(i) : '\n';
      int cut = c == '\n' ? i : -1;
      if (cut < 0) {
        w += getCharWidth(c);
        if (c == ' ') {
          space = i;
        }
        if (w > width && space >= start) {
          cut = space;
        }
      }
      if (cut >= 0) {
        if (out != null) {
          out[n * 2] = start;
          out[n * 2 + 1] = cut;
        }
        n++;
        start = cut + 1;
        space = -1;
        w = 0;
        for (int k = start; k <= i && c != '\n'; k++) {
          w += getCharWidth(t.charAt(k));
        }
      }
    }
    return n;
  }

  /**
   * Draws lineCount (-1 = all) lines of a wrap() result from firstLine, lineHeight + lineSpacing
   * apart. VCENTER and BOTTOM place the whole block; HCENTER and RIGHT each line.
   */
  void drawWrapped(Graphics g, String text, int[] breaks, int x, int y, int firstLine, int lineCount, int anchor) {
    int last = breaks.length / 2;
    if (lineCount >= 0 && firstLine + lineCount < last) {
      last = firstLine + lineCount;
    }
    int step = lineHeight + lineSpacing;
    int h = (last - firstLine) * step - lineSpacing;
    y -= (anchor & 2) != 0 ? h / 2 : (anchor & 32) != 0 ? h : 0;
    int s = subStart;
    int e = subEnd;
    for (int i = firstLine; i < last; i++, y += step) {
      setSubstring(breaks[i * 2], breaks[i * 2 + 1]);
      drawString(g, text, x, y, anchor & 13);
    }
    setSubstring(s, e);
  }
}
