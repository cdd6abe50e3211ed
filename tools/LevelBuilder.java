import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Build tool: the levels (packs /3../12) from data/levels/levelN.txt, the enemy's world palettes
 * (/13), the tile sheets (/18) and the gameplay sheets (pack /16 slots 1, 2, 6, 7, 12; see Entity).
 * Map legend, one cell a character: '.' empty, '#' ground, '=' ledge (stood on from above), 'H'
 * hidden passage (drawn like ground, walked through), 'P' player, 'o' item, 'B' bonus, '1' '2' '3'
 * the special pickups, 'S' secret (hidden like 'H'), 'C' checkpoint, 'F' companion, 'X' exit,
 * 'E' 'e' the enemy's path ends, 'M' 'm' the platform's (each starts at its capital).
 */
public class LevelBuilder {
  private static final String KINDS = "PoB123SCFX";
  private static final int[] TYPES = {1, 2, 3, 4, 4, 4, 5, 6, 7, 8};
  /** Per world: sky, ground, ground top, ledge, hidden room, sky mark, ground edge. */
  private static final int[][] WORLDS = {
      {0xff80c8f0, 0xff8a5a2b, 0xff40a040, 0xffc08040, 0xff3a2a1a, 0xffffffff, 0xff5a3a1b},
      {0xff302838, 0xff6a6a78, 0xff9090a0, 0xffa08060, 0xff202020, 0xff60e0e0, 0xff404050},
      {0xff1a2a60, 0xffb0b0c8, 0xffe0e0f0, 0xffd0a030, 0xff404060, 0xffffff80, 0xff707090}};
  /** Gameplay sheets: 1 black, 2 white, 3 blue, 4 red, 5 yellow, 6 orange, 7..9 pickups, 10 brown, 11 purple, 12 grey. */
  private static final int[] COLORS = {0, 0xff000000, 0xffffffff, 0xff3060e0, 0xffe02020, 0xffffdd00, 0xffff8800,
      0xffff40c0, 0xff40e0ff, 0xff40e040, 0xff8a5a2b, 0xff8040c0, 0xffc0c0c0};

  static void build(File dataDir) throws IOException {
    for (int n = 0; n < 10; n++) {
      level(n, Files.readAllLines(new File(dataDir, "levels/level" + n + ".txt").toPath()));
    }
    byte[][] tiles = new byte[7][];
    for (int w = 0; w < 3; w++) {
      int[] c = WORLDS[w];
      SheetWriter back = new SheetWriter(0);
      back.box(16, 16, 0, 0);
      back.box(16, 16, 1, 0);
      back.box(16, 16, 2, 7);
      back.module(16, 16, band(3, 4, 2));
      back.module(16, 16, band(4, 5, 1));
      back.box(16, 16, 5, 0);
      byte[] cloud = band(1, 16, 1);
      for (int i = 100; i < 140; i++) {
        cloud[i] = (byte) (i % 16 > 3 && i % 16 < 12 ? 6 : 1);
      }
      back.module(16, 16, cloud);
      SheetWriter front = new SheetWriter(0);
      front.box(16, 16, 0, 0);
      front.box(16, 16, 2, 7);
      front.module(16, 16, band(0, 13, 3));
      int[] palette = {0, c[0], c[1], c[2], c[3], c[4], c[5], c[6]};
      for (SheetWriter s : new SheetWriter[] {back, front}) {
        for (int i = 0; i < (s == back ? 7 : 3); i++) {
          s.frame(i, new int[] {i, 0, 0, 0});
        }
        s.palette(palette);
      }
      tiles[w * 2 + 1] = back.bytes();
      tiles[w * 2 + 2] = front.bytes();
    }
    PackBuilder.writePack(18, tiles);
    int[][] enemy = {{0, 0xff000000, 0xffe02020, 0xffffffff}, {0, 0xff000000, 0xffa040ff, 0xffffff00},
        {0, 0xff000000, 0xff20c0a0, 0xffffffff}};
    PackBuilder.writePack(13, new byte[][] {SheetWriter.paletteBytes(enemy[0]), SheetWriter.paletteBytes(enemy[1]),
        SheetWriter.paletteBytes(enemy[2])});
    sprites(enemy[0]);
  }

  /** 16 x 16 pixels: the first n rows of index top, the rest of index rest. */
  private static byte[] band(int top, int n, int rest) {
    byte[] p = new byte[256];
    for (int i = 0; i < 256; i++) {
      p[i] = (byte) (i < n * 16 ? top : rest);
    }
    return p;
  }

  private static void level(int n, List<String> map) {
    int h = map.size();
    int w = map.get(0).length();
    byte[] header = {(byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8)};
    byte[] back = new byte[w * h];
    byte[] front = new byte[w * h];
    byte[] solid = new byte[w * h];
    short[][] records = new short[w * h][];
    short[][] nodes = new short[128][];
    int id = 0;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        char c = map.get(y).charAt(x);
        char above = y > 0 ? map.get(y - 1).charAt(x) : '.';
        char below = y + 1 < h ? map.get(y + 1).charAt(x) : '.';
        boolean hidden = c == 'H' || c == 'S';
        int i = y * w + x;
        solid[i] = (byte) (c == '#' ? 1 : c == '=' ? 2 : 0);
        back[i] = (byte) (c == '#' ? (above == '#' || above == 'H' ? 2 : 3) : c == '=' ? 4 : hidden ? 5
            : (x * 7 + y * 5) % 23 == 0 ? 6 : 1);
        front[i] = (byte) (hidden ? 1 : c == '.' && below == '#' && x % 4 == 1 ? 2 : 0);
        int kind = KINDS.indexOf(c);
        short px = (short) (x * 16 + 8);
        short py = (short) (y * 16 + 16);
        if (kind >= 0) {
          int t = TYPES[kind];
          records[i] = t == 7 ? new short[] {7, (short) ++id, px, py, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}
              : t == 4 ? new short[] {4, (short) ++id, px, py, 0, (short) (c - '1')} : new short[] {(short) t, (short) ++id, px, py, 0};
        } else if ("EeMm".indexOf(c) >= 0) {
          records[i] = nodes[c] = new short[] {9, (short) ++id, px, py, 0, 0, 0};
        }
      }
    }
    for (char c : "EeMm".toCharArray()) {
      if (nodes[c] == null || id > 250) {
        throw new IllegalStateException("level " + n + ": a path end missing or too many objects");
      }
      // Each path end leads to the other ('E' ^ 32 is 'e'), so the path loops.
      nodes[c][6] = nodes[c ^ 32][1];
    }
    ByteArrayOutputStream objects = new ByteArrayOutputStream();
    for (short[] r : records) {
      if (r != null) {
        record(objects, r);
      }
    }
    record(objects, new short[] {64, (short) ++id, 0, 0, 0, 2, 0, 0, nodes['E'][1], 0, 0, 0, 0, 0});
    record(objects, new short[] {18, (short) ++id, 0, 0, 0, 2, 0, 0, 0, nodes['M'][1], 0, 0, 0, 0});
    PackBuilder.writePack(3 + n, new byte[][] {header, back, null, header, front, null, header, solid, null,
        objects.toByteArray()});
  }

  private static void record(ByteArrayOutputStream out, short[] r) {
    out.write(r.length);
    for (short v : r) {
      out.write(v);
      out.write(v >> 8);
    }
  }

  /** Placeholder boxes: every frame and animation Entity draws, anchored at the bottom centre. */
  private static void sprites(int[] enemyColors) {
    SheetWriter s = new SheetWriter(0);
    int body = s.box(12, 18, 3, 1);
    int hurt = s.box(12, 18, 4, 1);
    int foot = s.box(4, 4, 1, 0);
    int eye = s.box(2, 3, 2, 0);
    int[] feet = {-5, -4, 1, -4, -6, -4, 3, -4, -3, -4, -1, -4, -6, -6, 2, -3};
    for (int f = 0; f < 5; f++) {
      int k = f == 4 ? 0 : f * 4;
      s.frame(f, new int[] {f == 4 ? hurt : body, -6, -22, 0, eye, 1, -19, 0, foot, feet[k], feet[k + 1], 0, foot,
          feet[k + 2], feet[k + 3], 0});
    }
    s.anim(0, new int[] {0, 0, 0});
    s.anim(1, new int[] {1, 0, 0, 2, 0, -1});
    s.anim(2, new int[] {3, 0, 0});
    s.anim(3, new int[] {3, 0, 1});
    s.anim(4, new int[] {4, 0, 0, 0, 0, 0});
    s.palette(COLORS);
    PackBuilder.sprites[1] = s.bytes();

    // Sheet 2: anims 0 item, 1 bonus, 2..4 pickups, 5 exit, 6 platform, 8..10 sparkle, hit star, dust.
    s = new SheetWriter(0);
    int[][] things = {{8, 8, 5}, {14, 14, 6}, {12, 12, 7}, {12, 12, 8}, {12, 12, 9}, {16, 32, 11}};
    for (int a = 0; a < 6; a++) {
      int[] t = things[a];
      s.frame(a, new int[] {s.box(t[0], t[1], t[2], 1), -t[0] / 2, -t[1] - (a < 5 ? 2 : 0), 0});
      s.anim(a, a < 5 ? new int[] {a, 0, 0, a, 0, -1, a, 0, -2, a, 0, -1} : new int[] {a, 0, 0});
    }
    s.frame(6, new int[] {s.box(48, 8, 10, 1), -24, 0, 0});
    s.anim(6, new int[] {6, 0, 0});
    int small = s.box(4, 4, 5, 0);
    int big = s.box(8, 8, 2, 5);
    s.frame(7, new int[] {small, -2, -10, 0});
    s.frame(8, new int[] {big, -4, -12, 0});
    s.frame(9, new int[] {s.box(10, 10, 4, 2), -5, -5, 0});
    int dust = s.box(5, 4, 12, 0);
    s.frame(10, new int[] {dust, -8, -4, 0, dust, 3, -4, 0});
    s.anim(8, new int[] {7, 0, 0, 8, 0, 0, 7, 0, -3, 8, 0, -3});
    s.anim(9, new int[] {9, 0, 0, 9, -2, -2, 9, 2, -2, 9, 0, -4});
    s.anim(10, new int[] {10, 0, 0, 10, -2, -1, 10, -4, -2, 10, -6, -3});
    s.palette(COLORS);
    PackBuilder.sprites[2] = s.bytes();

    // Sheet 6, the enemy: its palettes come from pack /13, one a world.
    s = new SheetWriter(0);
    int shell = s.box(14, 12, 2, 1);
    int white = s.box(3, 3, 3, 1);
    int leg = s.box(3, 2, 1, 0);
    s.frame(0, new int[] {shell, -7, -14, 0, white, 2, -12, 0, leg, -6, -2, 0, leg, 3, -2, 0});
    s.frame(1, new int[] {shell, -7, -13, 0, white, 2, -11, 0, leg, -5, -2, 0, leg, 2, -2, 0});
    s.anim(0, new int[] {0, 0, 0, 1, 0, 0});
    s.palette(enemyColors);
    PackBuilder.sprites[6] = s.bytes();

    // Sheet 7, the companion: 0 waiting (hops), 1 following.
    s = new SheetWriter(0);
    s.frame(0, new int[] {s.box(10, 12, 9, 1), -5, -14, 0, s.box(2, 3, 2, 0), 1, -12, 0});
    s.anim(0, new int[] {0, 0, 0, 0, 0, 0, 0, 0, -3});
    s.anim(1, new int[] {0, 0, 0, 0, 0, -1});
    s.palette(COLORS);
    PackBuilder.sprites[7] = s.bytes();

    // Sheet 12, the checkpoint: palette 0 not reached, 1 reached.
    s = new SheetWriter(0);
    s.frame(0, new int[] {s.box(2, 24, 2, 0), -1, -24, 0, s.box(10, 7, 3, 1), 1, -24, 0});
    s.anim(0, new int[] {0, 0, 0, 0, 0, 1});
    s.palette(new int[] {0, 0xff000000, 0xffc0c0c0, 0xffe02020});
    s.palette(new int[] {0, 0xff000000, 0xffffffff, 0xff40e040});
    PackBuilder.sprites[12] = s.bytes();
  }
}
