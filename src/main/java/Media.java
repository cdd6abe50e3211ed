import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound on MMAPI players (one per sound, played on numbered channels) and the tile layers drawn at
 * the camera. Without an audio device the players are simply missing and nothing plays.
 */
final class Media implements PlayerListener {

  static int volume = 100;

  static Player[] players;

  private static byte[][] sounds;

  // Per sound: started and not yet reported finished by its player.
  private static boolean[] playing;

  // Per channel: the sound on it (-1 none), its priority and its own volume.
  private static int[] channelSound;

  private static int[] channelPriority;

  private static int[] channelVolume;

  private static final Media listener = new Media();

  private static int viewW;

  private static int viewH;

  private static int tileW;

  private static int tileH;

  private static byte[][] cells = new byte[3][];

  private static byte[][] extras = new byte[3][];

  private static SpriteSheet[] tileSheets = new SpriteSheet[3];

  private static Image[] buffers = new Image[3];

  // Per layer: 0 width, 1 height (cells), 2 palette, 3 cell width, 4 cell height, 5, 6 offset,
  // 7, 8 view position in the buffer, 9 opaque, 10 paused, 11 buffer needs a redraw.
  private static int[][] info = new int[3][12];

  static void initSounds(int n) {
    shutdown();
    players = new Player[n];
    sounds = new byte[n][];
    playing = new boolean[n];
    channelSound = new int[n];
    channelPriority = new int[n];
    channelVolume = new int[n];
    for (int i = 0; i < n; i++) {
      channelSound[i] = -1;
    }
  }

  /** Keeps the WAV bytes of entry i of the pack and makes its player (skipped if it cannot be made). */
  static void loadSound(String pack, int i) {
    Engine.openPack(pack);
    sounds[i] = Engine.readPackEntry(i);
    Engine.closePack();
    unloadPlayer(i);
    players[i] = create(sounds[i]);
  }

  private static Player create(byte[] wav) {
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
      player.addPlayerListener(listener);
      player.realize();
      return player;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Starts sound on channel unless the channel plays something of higher priority. The sound
   * leaves any other channel it was on.
   */
  static void play(int channel, int sound, int loops, int volume, int priority) {
    if (channelSound == null || sounds[sound] == null || isPlaying(channel) && channelPriority[channel] > priority) {
      return;
    }
    stop(channel);
    halt(sound);
    try {
      Player player = players[sound];
      // A closed player (some phones close it at the end of the media) is made again.
      if (player == null || player.getState() == Player.CLOSED) {
        unloadPlayer(sound);
        player = players[sound] = create(sounds[sound]);
      }
      if (player == null) {
        return;
      }
      if (loops != 1) {
        player.setLoopCount(loops);
      }
      channelSound[channel] = sound;
      channelPriority[channel] = priority;
      channelVolume[channel] = volume;
      applyVolume(channel);
      playing[sound] = true;
      player.start();
    } catch (Exception e) {
      playing[sound] = false;
      channelSound[channel] = -1;
    }
  }

  private static void applyVolume(int channel) {
    try {
      VolumeControl control = (VolumeControl) players[channelSound[channel]].getControl("VolumeControl");
      if (control != null) {
        control.setLevel(channelVolume[channel] * volume / 100);
      }
    } catch (Exception e) {}
  }

  static boolean isPlaying(int channel) {
    return channelSound != null && channelSound[channel] >= 0 && playing[channelSound[channel]];
  }

  /** Stops sound and frees every channel it is on. */
  private static void halt(int sound) {
    for (int c = 0; c < channelSound.length; c++) {
      if (channelSound[c] == sound) {
        channelSound[c] = -1;
      }
    }
    if (playing[sound]) {
      playing[sound] = false;
      try {
        players[sound].stop();
      } catch (Exception e) {}
    }
  }

  static void stop(int channel) {
    if (channelSound != null && channelSound[channel] >= 0) {
      halt(channelSound[channel]);
    }
  }

  static void stopAll() {
    for (int c = 0; channelSound != null && c < channelSound.length; c++) {
      stop(c);
    }
  }

  private static void unloadPlayer(int sound) {
    halt(sound);
    if (players[sound] != null) {
      try {
        players[sound].close();
      } catch (Exception e) {}
      players[sound] = null;
    }
  }

  static void unload(int sound) {
    if (players != null) {
      unloadPlayer(sound);
      sounds[sound] = null;
    }
  }

  static void setVolume(int v) {
    volume = v;
    for (int c = 0; channelSound != null && c < channelSound.length; c++) {
      if (channelSound[c] >= 0) {
        applyVolume(c);
      }
    }
  }

  /** Frees the channels whose sound has finished. */
  static void update() {
    for (int c = 0; channelSound != null && c < channelSound.length; c++) {
      if (channelSound[c] >= 0 && !playing[channelSound[c]]) {
        channelSound[c] = -1;
      }
    }
  }

  static void shutdown() {
    for (int i = 0; players != null && i < players.length; i++) {
      unload(i);
    }
  }

  public void playerUpdate(Player player, String event, Object data) {
    // STOPPED is left out: it follows our own stop() and could arrive after the sound restarted.
    if (END_OF_MEDIA.equals(event) || CLOSED.equals(event) || ERROR.equals(event)) {
      for (int i = 0; players != null && i < players.length; i++) {
        if (players[i] == player) {
          playing[i] = false;
        }
      }
    }
  }

  static void initView(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
    viewW = viewWidth;
    viewH = viewHeight;
    tileW = tileWidth;
    tileH = tileHeight;
  }

  /**
   * header: width, height in cells (u16 each); cells: one tile number a cell, row-major, 0 empty;
   * extra: one byte of flip flags a cell (bit 0 x, bit 1 y) or empty. tileSize 0 uses the view's
   * tile size. A buffered layer draws into an off-screen image of the view, and as that image has
   * no transparency it is always opaque: empty cells are black.
   */
  static void initLayer(int layer, byte[] header, byte[] cellData, byte[] extra, SpriteSheet tiles, int palette, int tileSize,
      int buffered, int opaque) {
    int[] l = info[layer] = new int[12];
    l[0] = Engine.readShort(header, 0) & 0xffff;
    l[1] = Engine.readShort(header, 2) & 0xffff;
    l[2] = palette;
    l[3] = tileSize > 0 ? tileSize : tileW;
    l[4] = tileSize > 0 ? tileSize : tileH;
    l[9] = opaque | buffered;
    l[11] = 1;
    cells[layer] = cellData;
    extras[layer] = extra == null || extra.length == 0 ? null : extra;
    tileSheets[layer] = tiles;
    buffers[layer] = buffered != 0 ? Image.createImage(viewW, viewH) : null;
  }

  static void setLayerOffset(int layer, int x, int y) {
    info[layer][5] = x;
    info[layer][6] = y;
    info[layer][11] = 1;
  }

  static Image getBuffer(int layer) {
    return buffers[layer];
  }

  static void pauseLayer(int layer) {
    info[layer][10] = 1;
  }

  static void resumeLayer(int layer) {
    info[layer][10] = 0;
    info[layer][11] = 1;
  }

  static void freeLayer(int layer) {
    cells[layer] = null;
    extras[layer] = null;
    tileSheets[layer] = null;
    buffers[layer] = null;
  }

  /** Draws the layer's cells seen from view position (viewX, viewY) into the view at (0, 0) of g. */
  static void drawLayer(Graphics g, int layer, int viewX, int viewY) {
    int[] l = info[layer];
    if (cells[layer] == null) {
      return;
    }
    int x = viewX + l[5];
    int y = viewY + l[6];
    Image buffer = buffers[layer];
    if (buffer == null) {
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      g.clipRect(0, 0, viewW, viewH);
      drawCells(g, layer, x, y);
      g.setClip(cx, cy, cw, ch);
      return;
    }
    if (l[10] == 0 && (l[11] != 0 || x != l[7] || y != l[8])) {
      drawCells(buffer.getGraphics(), layer, x, y);
      l[7] = x;
      l[8] = y;
      l[11] = 0;
    }
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  private static void drawCells(Graphics g, int layer, int x, int y) {
    int[] l = info[layer];
    int w = l[3];
    int h = l[4];
    byte[] map = cells[layer];
    byte[] extra = extras[layer];
    SpriteSheet sheet = tileSheets[layer];
    sheet.setPalette(l[2]);
    int firstColumn = x / w - (x < 0 ? 1 : 0);
    for (int row = y / h - (y < 0 ? 1 : 0); row * h - y < viewH; row++) {
      for (int column = firstColumn; column * w - x < viewW; column++) {
        int px = column * w - x;
        int py = row * h - y;
        int i = row * l[0] + column;
        int tile = column >= 0 && row >= 0 && column < l[0] && row < l[1] ? map[i] & 0xff : 0;
        if (tile != 0) {
          // A flipped frame mirrors around its origin, so the cell's far edge is passed.
          int flags = extra == null ? 0 : extra[i] & 3;
          sheet.drawFrame(g, tile, (flags & 1) != 0 ? px + w : px, (flags & 2) != 0 ? py + h : py, flags);
        } else if (l[9] != 0) {
          g.setColor(0);
          g.fillRect(px, py, w, h);
        }
      }
    }
  }
}
