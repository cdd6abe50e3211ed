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

  // Per sound: started and not yet reported finished by its player.
  private static boolean[] playing;

  // Per channel: the sound on it, -1 for none.
  private static int[] channelSound;

  private static final Media listener = new Media();

  private static int viewWidth;

  private static int viewHeight;

  private static byte[][] cells = new byte[3][];

  private static SpriteSheet[] tileSheets = new SpriteSheet[3];

  private static Image[] buffers = new Image[3];

  // Per layer: 0 width, 1 height (cells), 2 palette, 3 tile size, 4, 5 offset, 6, 7 view position
  // in the buffer, 8 opaque, 9 paused, 10 buffer needs a redraw.
  private static int[][] info = new int[3][11];

  static void initSounds(int count) {
    shutdown();
    players = new Player[count];
    playing = new boolean[count];
    channelSound = new int[count];
    for (int i = 0; i < count; i++) {
      channelSound[i] = -1;
    }
  }

  /** Makes the player of the WAV in entry sound of the pack (left null if it cannot be made). */
  static void loadSound(String pack, int sound) {
    Engine.openPack(pack);
    byte[] wav = Engine.readPackEntry(sound);
    Engine.closePack();
    unload(sound);
    players[sound] = create(wav);
  }

  private static Player create(byte[] wav) {
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
      player.addPlayerListener(listener);
      player.realize();
      return player;
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Starts sound on channel in place of what it plays, once, at the volume set by setVolume (the
   * game passes loops 1, volume 100, priority 0); the sound leaves any other channel it was on.
   */
  static void play(int channel, int sound, int loops, int volume, int priority) {
    if (channelSound == null) {
      return;
    }
    stop(channel);
    halt(sound);
    Player player = players[sound];
    if (player == null) {
      return;
    }
    channelSound[channel] = sound;
    applyVolume(channel);
    playing[sound] = true;
    try {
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
        control.setLevel(volume);
      }
    } catch (Exception e) {}
  }

  static boolean isPlaying(int channel) {
    return channelSound != null && channelSound[channel] >= 0 && playing[channelSound[channel]];
  }

  /** Stops sound and frees every channel it is on. */
  private static void halt(int sound) {
    for (int channel = 0; channel < channelSound.length; channel++) {
      if (channelSound[channel] == sound) {
        channelSound[channel] = -1;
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
    for (int channel = 0; channelSound != null && channel < channelSound.length; channel++) {
      stop(channel);
    }
  }

  static void unload(int sound) {
    if (players == null) {
      return;
    }
    halt(sound);
    if (players[sound] != null) {
      try {
        players[sound].close();
      } catch (Exception e) {}
      players[sound] = null;
    }
  }

  static void setVolume(int level) {
    volume = level;
    for (int channel = 0; channelSound != null && channel < channelSound.length; channel++) {
      if (channelSound[channel] >= 0) {
        applyVolume(channel);
      }
    }
  }

  /** Frees the channels whose sound has finished. */
  static void update() {
    for (int channel = 0; channelSound != null && channel < channelSound.length; channel++) {
      if (channelSound[channel] >= 0 && !playing[channelSound[channel]]) {
        channelSound[channel] = -1;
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

  /** tileWidth and tileHeight are not used: each layer is given its own tile size. */
  static void initView(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
    Media.viewWidth = viewWidth;
    Media.viewHeight = viewHeight;
  }

  /**
   * header: width, height in cells (u16 each); cells: a tile number a cell, row-major, 0 empty;
   * extra is not used (the build writes it empty). A buffered layer's image has no transparency,
   * so empty cells are black.
   */
  static void initLayer(int layer, byte[] header, byte[] cellData, byte[] extra, SpriteSheet tiles, int palette, int tileSize,
      int buffered, int opaque) {
    int[] layerInfo = info[layer] = new int[11];
    layerInfo[0] = Engine.readShort(header, 0) & 0xffff;
    layerInfo[1] = Engine.readShort(header, 2) & 0xffff;
    layerInfo[2] = palette;
    layerInfo[3] = tileSize;
    layerInfo[8] = opaque | buffered;
    layerInfo[10] = 1;
    cells[layer] = cellData;
    tileSheets[layer] = tiles;
    buffers[layer] = buffered != 0 ? Image.createImage(viewWidth, viewHeight) : null;
  }

  static void setLayerOffset(int layer, int x, int y) {
    info[layer][4] = x;
    info[layer][5] = y;
    info[layer][10] = 1;
  }

  static Image getBuffer(int layer) {
    return buffers[layer];
  }

  static void pauseLayer(int layer) {
    info[layer][9] = 1;
  }

  static void resumeLayer(int layer) {
    info[layer][9] = 0;
    info[layer][10] = 1;
  }

  static void freeLayer(int layer) {
    cells[layer] = null;
    tileSheets[layer] = null;
    buffers[layer] = null;
  }

  /** Draws the layer's cells seen from view position (viewX, viewY) into the view at (0, 0) of graphics. */
  static void drawLayer(Graphics graphics, int layer, int viewX, int viewY) {
    int[] layerInfo = info[layer];
    if (cells[layer] == null) {
      return;
    }
    int x = viewX + layerInfo[4];
    int y = viewY + layerInfo[5];
    Image buffer = buffers[layer];
    if (buffer == null) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(0, 0, viewWidth, viewHeight);
      drawCells(graphics, layer, x, y);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      return;
    }
    if (layerInfo[9] == 0 && (layerInfo[10] != 0 || x != layerInfo[6] || y != layerInfo[7])) {
      drawCells(buffer.getGraphics(), layer, x, y);
      layerInfo[6] = x;
      layerInfo[7] = y;
      layerInfo[10] = 0;
    }
    graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  private static void drawCells(Graphics graphics, int layer, int x, int y) {
    int[] layerInfo = info[layer];
    int tileSize = layerInfo[3];
    byte[] map = cells[layer];
    SpriteSheet sheet = tileSheets[layer];
    sheet.setPalette(layerInfo[2]);
    int firstColumn = x / tileSize - (x < 0 ? 1 : 0);
    for (int row = y / tileSize - (y < 0 ? 1 : 0); row * tileSize - y < viewHeight; row++) {
      for (int column = firstColumn; column * tileSize - x < viewWidth; column++) {
        int cellX = column * tileSize - x;
        int cellY = row * tileSize - y;
        int tile = column >= 0 && row >= 0 && column < layerInfo[0] && row < layerInfo[1] ? map[row * layerInfo[0] + column] & 0xff : 0;
        if (tile != 0) {
          sheet.drawFrame(graphics, tile, cellX, cellY, 0);
        } else if (layerInfo[8] != 0) {
          graphics.setColor(0);
          graphics.fillRect(cellX, cellY, tileSize, tileSize);
        }
      }
    }
  }
}
