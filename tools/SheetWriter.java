import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Writes a sprite sheet in the game's format (see SpriteSheet): modules, frames, anims, palettes, pixels. */
public class SheetWriter {
  private final int lineSpacing;
  private final List<byte[]> modules = new ArrayList<>();
  private final List<int[]> sizes = new ArrayList<>();
  private final List<int[]> frames = new ArrayList<>();
  private final List<int[]> anims = new ArrayList<>();
  private final List<int[]> palettes = new ArrayList<>();

  SheetWriter(int lineSpacing) {
    this.lineSpacing = lineSpacing;
  }

  /** Adds a module of w x h palette indices (row-major); returns its index. */
  int module(int w, int h, byte[] pixels) {
    sizes.add(new int[] { w, h });
    modules.add(pixels);
    return modules.size() - 1;
  }

  /** Adds a module filled with index fill and a 1-pixel border of index border (0 = none). */
  int box(int w, int h, int fill, int border) {
    byte[] p = new byte[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        p[y * w + x] = (byte) (border != 0 && (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? border : fill);
      }
    }
    return module(w, h, p);
  }

  /** Sets frame index: parts = module, x, y, flags repeated. Missing frames before it stay empty. */
  void frame(int index, int[] parts) {
    set(frames, index, parts);
  }

  /** Sets anim index: steps = frame, dx, dy repeated. Missing anims before it stay empty. */
  void anim(int index, int[] steps) {
    set(anims, index, steps);
  }

  /** Adds a palette of ARGB colours. */
  void palette(int[] argb) {
    palettes.add(argb.clone());
  }

  private static void set(List<int[]> list, int index, int[] items) {
    while (list.size() <= index) {
      list.add(new int[0]);
    }
    list.set(index, items);
  }

  /** The sheet's bytes in the spec's layout. */
  byte[] bytes() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(lineSpacing);
    short16(out, modules.size());
    for (int i = 0; i < sizes.size(); i++) {
      int[] s = sizes.get(i);
      out.write(s[0]);
      out.write(s[1]);
    }
    short16(out, frames.size());
    for (int i = 0; i < frames.size(); i++) {
      int[] p = frames.get(i);
      out.write(p.length / 4);
      for (int j = 0; j < p.length; j += 4) {
        short16(out, p[j]);
        short16(out, p[j + 1]);
        short16(out, p[j + 2]);
        out.write(p[j + 3]);
      }
    }
    short16(out, anims.size());
    for (int i = 0; i < anims.size(); i++) {
      int[] s = anims.get(i);
      out.write(s.length / 3);
      for (int j = 0; j < s.length; j++) {
        short16(out, s[j]);
      }
    }
    out.write(palettes.size());
    for (int i = 0; i < palettes.size(); i++) {
      byte[] b = paletteBytes(palettes.get(i));
      out.write(b, 0, b.length);
    }
    for (int i = 0; i < modules.size(); i++) {
      byte[] b = modules.get(i);
      out.write(b, 0, b.length);
    }
    return out.toByteArray();
  }

  /** One palette in the spec's layout: u8 count, then count LE i32 ARGB. */
  static byte[] paletteBytes(int[] argb) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(argb.length);
    for (int i = 0; i < argb.length; i++) {
      short16(out, argb[i]);
      short16(out, argb[i] >>> 16);
    }
    return out.toByteArray();
  }

  static void short16(ByteArrayOutputStream out, int v) {
    out.write(v);
    out.write(v >> 8);
  }
}
