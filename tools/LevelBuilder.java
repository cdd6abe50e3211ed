import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build tool: the levels (packs /3../12) from data/levels/levelN.txt, the enemy's world palettes
 * (/13), the tile sheets (/18) and the gameplay sheets (pack /16 slots 1, 2, 6, 7, 12; see Entity).
 * Map legend, one cell a character: '.' empty, '#' ground, '=' ledge (stood on from above), 'H'
 * hidden passage (drawn like ground, walked through), 'P' player, 'o' item, 'B' bonus, '1' '2' '3'
 * the special pickups, 'S' secret (hidden like 'H'), 'C' checkpoint, 'F' companion, 'X' exit,
 * 'E' 'e' the enemy's path ends, 'M' 'm' the platform's (each starts at its capital; the
 * platform waits 2 s at each end, the enemy half a second).
 */
public class LevelBuilder {
  private static final String KINDS = "PoB123SCFX";
  private static final int[] TYPES = { 1, 2, 3, 4, 4, 4, 5, 6, 7, 8 };
  /** Tile palettes per world: 1 sky, 2 ground, 3 ground top, 4 ledge, 5 hidden room, 6 sky mark, 7 ground edge. */
  private static final int[][] WORLDS = {
      { 0, 0xff80c8f0, 0xff8a5a2b, 0xff40a040, 0xffc08040, 0xff3a2a1a, 0xffffffff, 0xff5a3a1b },
      { 0, 0xff302838, 0xff6a6a78, 0xff9090a0, 0xffa08060, 0xff202020, 0xff60e0e0, 0xff404050 },
      { 0, 0xff1a2a60, 0xffb0b0c8, 0xffe0e0f0, 0xffd0a030, 0xff404060, 0xffffff80, 0xff707090 } };
  /** Gameplay sheets: 1 black, 2 white, 3 blue, 4 red, 5 yellow, 6 orange, 7..9 pickups, 10 brown, 11 purple, 12 grey. */
  private static final int[] COLORS = { 0, 0xff000000, 0xffffffff, 0xff3060e0, 0xffe02020, 0xffffdd00, 0xffff8800,
      0xffff40c0, 0xff40e0ff, 0xff40e040, 0xff8a5a2b, 0xff8040c0, 0xffc0c0c0 };

  static void build(File dataDir) throws IOException {
    for (int n = 0; n < 10; n++) {
      level(n, Files.readAllLines(new File(dataDir, "levels/level" + n + ".txt").toPath()));
    }
    // Tile sheets: world w's layer 0 in entry w * 2 + 1, layer 1 in w * 2 + 2; tile n = module n = frame n.
    byte[][] tiles = new byte[7][];
    for (int w = 0; w < 3; w++) {
      SheetWriter back = new SheetWriter(0);
      back.box(16, 16, 0, 0);
      back.box(16, 16, 1, 0);
      back.box(16, 16, 2, 7);
      back.module(16, 16, band(3, 4, 2));
      back.module(16, 16, band(4, 5, 1));
      back.box(16, 16, 5, 0);
      byte[] cloud = band(1, 16, 1);
      Arrays.fill(cloud, 100, 108, (byte) 6);
      back.module(16, 16, cloud);
      SheetWriter front = new SheetWriter(0);
      front.box(16, 16, 0, 0);
      front.box(16, 16, 2, 7);
      front.module(16, 16, band(0, 13, 3));
      for (int i = 0; i < 7; i++) {
        back.frame(i, new int[] { i, 0, 0, 0 });
        if (i < 3) {
          front.frame(i, new int[] { i, 0, 0, 0 });
        }
      }
      back.palette(WORLDS[w]);
      front.palette(WORLDS[w]);
      tiles[w * 2 + 1] = back.bytes();
      tiles[w * 2 + 2] = front.bytes();
    }
    PackBuilder.writePack(18, tiles);
    int[][] enemy = { { 0, 0xff000000, 0xffe02020, 0xffffffff }, { 0, 0xff000000, 0xffa040ff, 0xffffff00 },
        { 0, 0xff000000, 0xff20c0a0, 0xffffffff } };
    byte[][] palettes = new byte[3][];
    for (int w = 0; w < 3; w++) {
      palettes[w] = SheetWriter.paletteBytes(enemy[w]);
    }
    PackBuilder.writePack(13, palettes);
    sprites(enemy);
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
    byte[] header = { (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8) };
    byte[] back = new byte[w * h];
    byte[] front = new byte[w * h];
    byte[] solid = new byte[w * h];
    List<short[]> records = new ArrayList<>();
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
        int px = x * 16 + 8;
        int py = y * 16 + 16;
        if (kind >= 0) {
          int t = TYPES[kind];
          records.add(t == 7 ? record(14, 7, ++id, px, py, 1) : record(t == 4 ? 6 : 5, t, ++id, px, py, 0, c - '1'));
        } else if ("EeMm".indexOf(c) >= 0) {
          records.add(nodes[c] = record(7, 9, ++id, px, py, 0, c == 'M' || c == 'm' ? 24 : 6));
        }
      }
    }
    for (char c : "EeMm".toCharArray()) {
      // Each path end leads to the other ('E' ^ 32 is 'e'), so the path loops.
      nodes[c][6] = nodes[c ^ 32][1];
    }
    records.add(record(14, 64, ++id, 0, 0, 0, 2, 0, 0, nodes['E'][1]));
    records.add(record(14, 18, ++id, 0, 0, 0, 2, 0, 0, 0, nodes['M'][1]));
    ByteArrayOutputStream objects = new ByteArrayOutputStream();
    for (short[] r : records) {
      objects.write(r.length);
      for (short v : r) {
        SheetWriter.short16(objects, v);
      }
    }
    PackBuilder.writePack(3 + n, new byte[][] { header, back, null, header, front, null, header, solid, null,
        objects.toByteArray() });
  }

  /** A record of length shorts starting with values (the rest 0). */
  private static short[] record(int length, int... values) {
    short[] r = new short[length];
    for (int i = 0; i < values.length && i < length; i++) {
      r[i] = (short) values[i];
    }
    return r;
  }

  /** Placeholder boxes: every frame and animation Entity draws, anchored at the bottom centre. */
  private static void sprites(int[][] enemyColors) {
    // Sheet 1, the player: anims 0 idle, 1 run, 2 jump, 3 fall, 4 hurt (blinks red).
    SheetWriter s = new SheetWriter(0);
    int eye = s.box(2, 3, 2, 0);
    s.frame(0, new int[] { s.box(12, 22, 3, 1), -6, -22, 0, eye, 1, -19, 0 });
    s.frame(1, new int[] { s.box(12, 22, 4, 1), -6, -22, 0, eye, 1, -19, 0 });
    int[][] player = { { 0, 0, 0 }, { 0, 0, 0, 0, 1, -2 }, { 0, 0, -1 }, { 0, 0, 1 }, { 1, 0, 0, 0, 0, 0 } };
    finish(s, player, COLORS, 1);
    // Sheet 2: anims 0 item, 1 bonus, 2..4 pickups, 5 exit, 6 platform, 8..10 sparkle, hit star, dust.
    s = new SheetWriter(0);
    int[][] boxes = { { 8, 8, 5, 1, -4, -10 }, { 14, 14, 6, 1, -7, -16 }, { 12, 12, 7, 1, -6, -14 }, { 12, 12, 8, 1, -6, -14 },
        { 12, 12, 9, 1, -6, -14 }, { 16, 32, 11, 1, -8, -32 }, { 48, 8, 10, 1, -24, 0 }, { 4, 4, 5, 0, -2, -10 },
        { 8, 8, 2, 5, -4, -12 }, { 10, 10, 4, 2, -5, -5 } };
    for (int f = 0; f < boxes.length; f++) {
      int[] b = boxes[f];
      s.frame(f, new int[] { s.box(b[0], b[1], b[2], b[3]), b[4], b[5], 0 });
    }
    int dust = s.box(5, 4, 12, 0);
    s.frame(10, new int[] { dust, -8, -4, 0, dust, 3, -4, 0 });
    finish(s, new int[][] { bob(0), bob(1), bob(2), bob(3), bob(4), { 5, 0, 0 }, { 6, 0, 0 }, {},
        { 7, 0, 0, 8, 0, 0, 7, 0, -3, 8, 0, -3 }, { 9, 0, 0, 9, -2, -2, 9, 2, -2, 9, 0, -4 },
        { 10, 0, 0, 10, -2, -1, 10, -4, -2, 10, -6, -3 } }, COLORS, 2);
    // Sheet 6, the enemy: a palette a world, which pack /13 loads again.
    s = new SheetWriter(0);
    int shell = s.box(14, 12, 2, 1);
    int white = s.box(3, 3, 3, 1);
    int leg = s.box(3, 2, 1, 0);
    s.frame(0, new int[] { shell, -7, -14, 0, white, 2, -12, 0, leg, -6, -2, 0, leg, 3, -2, 0 });
    s.frame(1, new int[] { shell, -7, -13, 0, white, 2, -11, 0, leg, -5, -2, 0, leg, 2, -2, 0 });
    s.palette(enemyColors[0]);
    s.palette(enemyColors[1]);
    finish(s, new int[][] { { 0, 0, 0, 1, 0, 0 } }, enemyColors[2], 6);
    // Sheet 7, the companion: anims 0 waiting (hops), 1 following.
    s = new SheetWriter(0);
    s.frame(0, new int[] { s.box(10, 12, 9, 1), -5, -14, 0, s.box(2, 3, 2, 0), 1, -12, 0 });
    finish(s, new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, -3 }, { 0, 0, 0, 0, 0, -1 } }, COLORS, 7);
    // Sheet 12, the checkpoint: palette 0 not reached, 1 reached.
    s = new SheetWriter(0);
    s.frame(0, new int[] { s.box(2, 24, 2, 0), -1, -24, 0, s.box(10, 7, 3, 1), 1, -24, 0 });
    s.palette(new int[] { 0, 0xff000000, 0xffc0c0c0, 0xffe02020 });
    finish(s, new int[][] { { 0, 0, 0, 0, 0, 1 } }, new int[] { 0, 0xff000000, 0xffffffff, 0xff40e040 }, 12);
  }

  /** Frame f bobbing up and down. */
  private static int[] bob(int f) {
    return new int[] { f, 0, 0, f, 0, -1, f, 0, -2, f, 0, -1 };
  }

  /** Adds the anims and a palette and puts the sheet in sprite slot. */
  private static void finish(SheetWriter s, int[][] anims, int[] palette, int slot) {
    for (int a = 0; a < anims.length; a++) {
      s.anim(a, anims[a]);
    }
    s.palette(palette);
    PackBuilder.sprites[slot] = s.bytes();
  }
}
