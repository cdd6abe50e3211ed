import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Build tool (run headless at generate-resources, not part of the MIDlet): writes the data packs "1".."18" and
 * last their index "0" into the output directory. Args: data dir, output dir. Art is placeholder: boxes, fills,
 * glyphs drawn from a system font, short tones.
 */
public class PackBuilder {
  /** Pack /16: entry i = sprite sheet of slot i (null = empty entry). LevelBuilder adds the gameplay sheets. */
  static byte[][] sprites = new byte[20][];
  private static File outDir;
  private static final int[][] offsets = new int[19][];
  private static final String FONT = "DejaVu Sans";
  private static int nextFrame;
  private static int glyphWidth;

  public static void main(String[] args) throws Exception {
    File data = new File(args[0]);
    outDir = new File(args[1]);
    outDir.mkdirs();
    fonts(strings(new File(data, "strings.txt")));
    sounds();
    images();
    hud();
    icons();
    effects();
    LevelBuilder.build(data);
    writePack(16, sprites);
    int size = 0;
    for (int p = 0; p < offsets.length; p++) {
      if (offsets[p] == null) {
        offsets[p] = new int[1];
      }
      size += 2 + 4 * offsets[p].length;
    }
    ByteBuffer index = le(size);
    for (int[] off : offsets) {
      index.putShort((short) (off.length - 1));
      for (int o : off) {
        index.putInt(o);
      }
    }
    write("0", index.array());
  }

  /** Writes resource "/pack" (the entries concatenated; null = empty) and keeps its offsets for the index. */
  static void writePack(int pack, byte[][] entries) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] off = offsets[pack] = new int[entries.length + 1];
    for (int i = 0; i < entries.length; i++) {
      if (entries[i] != null) {
        out.write(entries[i], 0, entries[i].length);
      }
      off[i + 1] = out.size();
    }
    write("" + pack, out.toByteArray());
  }

  private static void write(String name, byte[] data) {
    try {
      Files.write(new File(outDir, name).toPath(), data);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static ByteBuffer le(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** Pack /1: entry 0 = (n + 1) u16 offsets into entry 1, entry 1 = the strings (line n = string n). */
  private static String strings(File file) throws IOException {
    String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    String[] lines = text.split("\r?\n", -1);
    int n = text.endsWith("\n") ? lines.length - 1 : lines.length;
    ByteBuffer offs = le(n * 2 + 2);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < n; i++) {
      offs.putShort((short) bytes.size());
      byte[] line = lines[i].getBytes("ISO-8859-1");
      bytes.write(line, 0, line.length);
    }
    offs.putShort((short) bytes.size());
    writePack(1, new byte[][] { offs.array(), bytes.toByteArray(), null, null });
    return text;
  }

  /** Pack /2: charMap (lowercase to the uppercase glyphs), small font, text font; same glyph order in both. */
  private static void fonts(String text) {
    TreeSet<Character> set = new TreeSet<>();
    for (char c : (" ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-+/()%&*#=<>" + text).toCharArray()) {
      if (c >= ' ' && c < 127 && c != '^') {
        set.add(Character.toUpperCase(c));
      }
    }
    StringBuilder glyphs = new StringBuilder();
    for (char c : set) {
      glyphs.append(c);
    }
    ByteBuffer map = le(512);
    for (char c = 0; c < 256; c++) {
      map.putShort((short) (c < ' ' ? -1 : glyphs.indexOf("" + Character.toUpperCase(c))));
    }
    writePack(2, new byte[][] { map.array(),
        font(glyphs, 9f, 8, 7, 3, 0xffffffff, 0xff9cd8ff, 0xffff9900, 0xffffee00, 0xff8a8a8a),
        font(glyphs, 11.5f, 11, 9, 2, 0xffffffff, 0xff9cd8ff, 0xffffee00) });
  }

  private static byte[] font(CharSequence glyphs, float size, int h, int base, int lineSpacing, int... inks) {
    SheetWriter s = new SheetWriter(lineSpacing);
    Font f = new Font(FONT, Font.BOLD, 1).deriveFont(size);
    for (int i = 0; i < glyphs.length(); i++) {
      glyph(s, f, "" + glyphs.charAt(i), h, base, 1);
    }
    for (int ink : inks) {
      s.palette(new int[] { 0, ink });
    }
    return s.bytes();
  }

  /** Adds a module with text drawn in palette index ink, baseline at row base, one pixel of spacing after it. */
  private static int glyph(SheetWriter s, Font f, String text, int h, int base, int ink) {
    BufferedImage img = new BufferedImage(64, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setFont(f);
    int w = glyphWidth = g.getFontMetrics().stringWidth(text) + 1;
    g.drawString(text, 0, base);
    byte[] px = new byte[w * h];
    for (int i = 0; i < px.length; i++) {
      if (img.getRGB(i % w, i / w) >>> 24 > 127) {
        px[i] = (byte) ink;
      }
    }
    return s.module(w, h, px);
  }

  /** Pack /14: ten tones (8 kHz 8-bit mono WAV); 0..2 short effects, 3..9 two-note music loops. */
  private static void sounds() {
    byte[][] wavs = new byte[10][];
    for (int i = 0; i < 10; i++) {
      int n = i < 3 ? 1600 : 6400;
      ByteBuffer w = le(44 + n).put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16);
      w.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
      w.put("data".getBytes()).putInt(n);
      double freq = 220 * Math.pow(2, i / 5.0);
      double phase = 0;
      for (int t = 0; t < n; t++) {
        phase += 2 * Math.PI * freq * (t < n / 2 || i < 3 ? 1 : 1.5) / 8000;
        w.put((byte) (128 + Math.min(1, Math.min(t, n - t) / 200.0) * 50 * Math.sin(phase)));
      }
      wavs[i] = w.array();
    }
    writePack(14, wavs);
    writePack(17, new byte[][] { { 3, 4, 5 }, { 0, 3, 6, 7, 8, 9 } });
  }

  /** Pack /15: splash, title (320x213), menu background (320x213) PNGs. */
  private static void images() throws IOException {
    writePack(15, new byte[][] {
        png(160, 96, 0x203870, 0, 0, 160, 96, 0xffcc33, 8, 8, 144, 80, 0x203870, 12, 12, 136, 72),
        png(320, 213, 0x102040, 0, 0, 320, 213, 0x3060a0, 30, 30, 260, 100, 0x5090d0, 40, 40, 240, 80),
        png(320, 213, 0x101830, 0, 0, 320, 213, 0x304870, 6, 6, 308, 201, 0x182848, 10, 10, 300, 193) });
  }

  /** A PNG of filled rectangles: colour, x, y, w, h repeated. */
  private static byte[] png(int w, int h, int... boxes) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    for (int i = 0; i < boxes.length; i += 5) {
      g.setColor(new Color(boxes[i]));
      g.fillRect(boxes[i + 1], boxes[i + 2], boxes[i + 3], boxes[i + 4]);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /** Adds a frame at the next free index (parts: module, x, y, flags repeated); returns it. */
  private static int frame(SheetWriter s, int... parts) {
    s.frame(nextFrame, parts);
    return nextFrame++;
  }

  /** Sets anim to one step showing module at (x, y). */
  private static void still(SheetWriter s, int anim, int module, int x, int y) {
    s.anim(anim, new int[] { frame(s, module, x, y, 0), 0, 0 });
  }

  /**
   * Slot 3, the HUD. Palette indices: 1 white (digits; red in palette 1), 2 black, 3 red, 4 dark grey, 5 blue,
   * 6 yellow, 7 green, 8 orange, 9 purple, 10 panel, 11 light blue.
   */
  private static void hud() {
    SheetWriter s = new SheetWriter(0);
    Font f = new Font(FONT, Font.BOLD, 1).deriveFont(15f);
    for (int d = 0; d < 10; d++) {
      s.frame(d, new int[] { glyph(s, f, "" + d, 12, 11, 1), 0, 0, 0 });
    }
    int portrait = s.box(28, 30, 5, 2);
    s.frame(16, new int[] { portrait, 0, 0, 0 });
    s.frame(17, new int[] { glyph(s, f.deriveFont(12f), "x", 8, 7, 1), 0, 0, 0 });
    s.frame(27, new int[] { portrait, -28, 0, 1 });
    s.frame(30, new int[] { s.box(200, 2, 11, 0), -100, -1, 0 });
    // The pause frame, 310 wide for help text wrapped at 300: two boxed halves (a module is at most 255 wide), the
    // borders where they meet filled over.
    int half = s.box(155, 170, 10, 11);
    s.frame(31, new int[] { half, -155, -85, 0, half, 0, -85, 0, s.box(2, 168, 10, 0), -1, -84, 0 });
    s.frame(32, new int[] { s.box(16, 12, 0, 6), -8, 0, 0 });
    s.frame(33, new int[] { s.box(16, 12, 6, 2), -8, 0, 0 });
    nextFrame = 34;
    still(s, 0, s.box(8, 8, 3, 2), 0, 0);
    still(s, 1, s.box(8, 8, 4, 2), 0, 0);
    int stripe = s.box(16, 10, 11, 2);
    int[] parts = new int[21 * 4];
    for (int i = 0; i < 21; i++) {
      parts[i * 4] = stripe;
      parts[i * 4 + 1] = i * 16;
    }
    int strip = frame(s, parts);
    s.anim(13, new int[] { strip, 0, 0, strip, -4, 0, strip, -8, 0, strip, -12, 0 });
    still(s, 14, s.box(16, 16, 6, 2), 0, 0);
    Font arrows = f.deriveFont(12f);
    int right = glyph(s, arrows, ">", 10, 9, 6);
    int left = glyph(s, arrows, "<", 10, 9, 6);
    int leftWidth = glyphWidth;
    int cursor = frame(s, right, 0, -5, 0);
    s.anim(15, new int[] { cursor, 0, 0, cursor, 1, 0, cursor, 2, 0, cursor, 1, 0 });
    // World banners frame the world's name, which the level list draws before them.
    for (int w = 0; w < 3; w++) {
      still(s, 17 + w, s.box(180, 14, 0, 7 + w), -90, 0);
    }
    // GameScreen draws the arrows with flags 17 (bit 0: flip x), so each holds the mirrored glyph on the other side.
    still(s, 20, left, -4 - leftWidth, -14);
    still(s, 21, right, 4, -14);
    int line = s.box(160, 2, 11, 0);
    still(s, 22, line, -80, 0);
    still(s, 23, line, -80, 0);
    // Anim 24 stays empty (nothing draws it), so the ones after it keep their numbers.
    still(s, 25, s.box(12, 12, 6, 2), -6, 0);
    still(s, 26, s.box(12, 12, 4, 2), -6, 0);
    still(s, 27, s.box(140, 2, 11, 0), -70, 0);
    int[] colors = { 0, 0xffffffff, 0xff000000, 0xffe02020, 0xff404040, 0xff3060c0, 0xffffdd00, 0xff30a040,
        0xffe08020, 0xff8040c0, 0xff182848, 0xff9cd8ff };
    s.palette(colors);
    colors[1] = 0xffff4040;
    s.palette(colors);
    sprites[3] = s.bytes();
  }

  /** Slot 10: result and effect icons (16x16 above the origin): anims 0 items, 2 pickups, 3 secret, 7 bonus. */
  private static void icons() {
    SheetWriter s = new SheetWriter(0);
    for (int i = 0; i < 4; i++) {
      s.frame(i, new int[] { s.box(16, 16, 3 + i, 2), 0, -16, 0 });
    }
    s.frame(6, new int[] { s.box(24, 16, 7, 2), 0, 0, 0 });
    s.anim(0, new int[] { 0, 0, 0 });
    s.anim(2, new int[] { 2, 0, 0, 2, 0, -2 });
    s.anim(3, new int[] { 3, 0, 0 });
    s.anim(7, new int[] { 1, 0, 0, 1, 0, -2 });
    s.palette(new int[] { 0, 0xffffffff, 0xff000000, 0xffffdd00, 0xff30a040, 0xffe02020, 0xff40d0e0, 0xffe08020 });
    sprites[10] = s.bytes();
  }

  /** Slot 13: effects; anim 2 a box growing from 4 to 16 pixels, centred 8 pixels right of and below the origin. */
  private static void effects() {
    SheetWriter s = new SheetWriter(0);
    int[] steps = new int[12];
    for (int i = 0; i < 4; i++) {
      int size = 4 + i * 4;
      s.frame(i, new int[] { s.box(size, size, 1, 2), 8 - size / 2, 8 - size / 2, 0 });
      steps[i * 3] = i;
    }
    s.anim(2, steps);
    s.palette(new int[] { 0, 0xffffee00, 0xffffffff });
    sprites[13] = s.bytes();
  }
}
