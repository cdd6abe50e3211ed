import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The canvas and its frame loop, plus the helpers every part of the game shares: keys, packs,
 * strings, fixed point and records.
 */
public abstract class Engine extends GameCanvas implements Runnable {

  static int state;

  static boolean paused;

  static boolean fullRedraw;

  static Graphics graphics;

  static int frame;

  static long now;

  static long frameTime;

  static int heldKey = -1;

  // The game keys now down, one bit each.
  private static int downKeys;

  static int frameInterval = 83;

  private static int currentKey = -1;

  // Keys pressed since the last latch, oldest first, so quick presses are seen one per frame.
  private static int[] keyQueue = new int[8];

  private static int queued;

  private static int[][] packOffsets;

  private static int[] openOffsets;

  private static byte[] packData;

  private static byte[] stringIndex;

  private static byte[] stringBytes;

  private static String[] strings;

  private static String encoding;

  private final MIDlet midlet;

  private final Display display;

  Engine(Object midlet, Object display) {
    super(false);
    setFullScreenMode(true);
    this.midlet = (MIDlet) midlet;
    this.display = (Display) display;
  }

  void start() {
    display.setCurrent(this);
    new Thread(this).start();
  }

  abstract void tick() throws Exception;

  protected abstract void onPause();

  protected void onShow() {
    paused = false;
    fullRedraw = true;
  }

  protected void hideNotify() {
    onPause();
  }

  protected void showNotify() {
    onShow();
  }

  public void run() {
    boolean last = false;
    while (!last) {
      frameTime = now = getTime();
      synchronized (keyQueue) {
        currentKey = -1;
        if (queued > 0) {
          currentKey = keyQueue[0];
          System.arraycopy(keyQueue, 1, keyQueue, 0, --queued);
        }
      }
      graphics = getGraphics();
      if (!paused) {
        // State -1 lets one more tick run (it shuts the media down); then the loop ends.
        last = state == -1;
        boolean full = fullRedraw;
        try {
          tick();
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (full) {
          fullRedraw = false;
        }
      }
      flushGraphics();
      frame++;
      currentKey = -1;
      try {
        Thread.sleep(Math.max(1L, frameInterval - (getTime() - frameTime)));
      } catch (InterruptedException e) {}
    }
    midlet.notifyDestroyed();
  }

  protected void keyPressed(int code) {
    int key = gameKey(code);
    if (key < 0) {
      return;
    }
    heldKey = key;
    downKeys |= 1 << key;
    synchronized (keyQueue) {
      if (queued < keyQueue.length) {
        keyQueue[queued++] = key;
      }
    }
  }

  /** Releasing the held key hands it to another key still down (running on after a jump). */
  protected void keyReleased(int code) {
    int key = gameKey(code);
    if (key < 0) {
      return;
    }
    downKeys &= ~(1 << key);
    if (key == heldKey) {
      heldKey = -1;
      for (int other = 1; other < 20 && heldKey < 0; other++) {
        if ((downKeys & 1 << other) != 0) {
          heldKey = other;
        }
      }
    }
  }

  /** The game's key number for an emulator key code, or -1. */
  private static int gameKey(int code) {
    int key = -1;
    if (code >= 48 && code <= 57) {
      key = code - 42;
    } else if (code == 42) {
      key = 16;
    } else if (code == 35) {
      key = 17;
    } else if (code <= -1 && code >= -5) {
      key = -code;
    } else if (code == -6 || code == -7) {
      key = 12 - code;
    }
    return key;
  }

  /** This frame's key or -1; reading does not use it up. */
  static int getKeyPressed() {
    return currentKey;
  }

  static void clearKeys() {
    currentKey = -1;
  }

  static boolean isKeyDown(int key) {
    return heldKey == key;
  }

  /** The held key as action 1..5 (up, down, left, right, fire); digits 2, 8, 4, 6, 5 too. */
  static int getHeldAction() {
    if (heldKey >= 1 && heldKey <= 5) {
      return heldKey;
    }
    switch (heldKey) {
      case 8:
        return 1;
      case 14:
        return 2;
      case 10:
        return 3;
      case 12:
        return 4;
      case 11:
        return 5;
      default:
        return -1;
    }
  }

  private static byte[] readResource(String name) {
    try {
      InputStream input = Engine.class.getResourceAsStream(name);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) > 0) {
        output.write(buffer, 0, count);
      }
      input.close();
      return output.toByteArray();
    } catch (Exception e) {
      throw new RuntimeException(name);
    }
  }

  private static int readInt(byte[] data, int pos) {
    return data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | data[pos + 3] << 24;
  }

  /** Reads the pack index: per pack a u16 count and count + 1 i32 offsets. */
  static void initPacks(String index) {
    byte[] data = readResource(index);
    int packs = 0;
    for (int pos = 0; pos < data.length; pos += 2 + 4 * ((readShort(data, pos) & 0xffff) + 1)) {
      packs++;
    }
    packOffsets = new int[packs][];
    int pos = 0;
    for (int pack = 0; pack < packs; pack++) {
      int[] offsets = packOffsets[pack] = new int[(readShort(data, pos) & 0xffff) + 1];
      pos += 2;
      for (int i = 0; i < offsets.length; i++, pos += 4) {
        offsets[i] = readInt(data, pos);
      }
    }
  }

  /** Loads the whole pack ("/p") into memory; one pack is open at a time. */
  static void openPack(String name) {
    openOffsets = packOffsets[Integer.parseInt(name.substring(1))];
    packData = readResource(name);
  }

  static byte[] readPackEntry(int entry) {
    int start = openOffsets[entry];
    byte[] data = new byte[openOffsets[entry + 1] - start];
    System.arraycopy(packData, start, data, 0, data.length);
    return data;
  }

  /** The entry as a short[] of little-endian shorts. */
  static Object readPackObject(int entry) {
    byte[] data = readPackEntry(entry);
    short[] values = new short[data.length >> 1];
    for (int i = 0; i < values.length; i++) {
      values[i] = readShort(data, i << 1);
    }
    return values;
  }

  static void closePack() {
    packData = null;
    openOffsets = null;
  }

  static short readShort(byte[] data, int pos) {
    return (short) (data[pos] & 0xff | data[pos + 1] << 8);
  }

  static void loadStrings(String pack, int offsetsEntry, int dataEntry) {
    openPack(pack);
    stringIndex = readPackEntry(offsetsEntry);
    stringBytes = readPackEntry(dataEntry);
    closePack();
    strings = new String[(stringIndex.length >> 1) - 1];
  }

  /** The game sets it once, right after loadStrings. */
  static void setEncoding(String name) {
    encoding = name;
  }

  /** Decodes string id on first use. */
  static String getString(int id) {
    if (strings[id] == null) {
      int start = readShort(stringIndex, id << 1) & 0xffff;
      int length = (readShort(stringIndex, (id << 1) + 2) & 0xffff) - start;
      try {
        strings[id] = new String(stringBytes, start, length, encoding);
      } catch (Exception e) {}
    }
    return strings[id];
  }

  static int toFixed(int value) {
    return value << 8;
  }

  static int fromFixed(int value) {
    return value >> 8;
  }

  static int multiply(int value, int factor) {
    return (int) ((long) value * factor >> 8);
  }

  /** Writes data as record 1 of the store, creating either as needed. */
  static void saveRecord(String name, byte[] data) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, true);
    try {
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } finally {
      store.closeRecordStore();
    }
  }

  static byte[] loadRecord(String name) throws Exception {
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(name, false);
    } catch (RecordStoreNotFoundException e) {
      return null;
    }
    try {
      return store.getNumRecords() == 0 ? null : store.getRecord(1);
    } finally {
      store.closeRecordStore();
    }
  }

  static long getTime() {
    return System.currentTimeMillis();
  }

  /** 0 when the phone's language is the game's only one, English; otherwise -1. */
  static int getSystemLanguage() {
    String locale = System.getProperty("microedition.locale");
    return locale != null && locale.toLowerCase().startsWith("en") ? 0 : -1;
  }

  /** Prefetches the players of the sounds that the bank (an entry of the pack) lists and deallocates the rest. */
  static void loadSoundBank(String pack, int bank) {
    openPack(pack);
    byte[] used = readPackEntry(bank);
    closePack();
    Player[] players = Media.players;
    for (int i = 0; players != null && i < players.length; i++) {
      if (players[i] == null) {
        continue;
      }
      boolean wanted = false;
      for (int j = 0; j < used.length; j++) {
        wanted |= used[j] == i;
      }
      try {
        if (wanted) {
          players[i].realize();
          players[i].prefetch();
        } else {
          players[i].deallocate();
        }
      } catch (Exception e) {}
    }
  }

  static void resetFrameTimer() {
    frameTime = getTime();
  }

  static void resetView(int x, int y) {
    graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    graphics.setClip(-x, -y, Screen.width, Screen.height);
  }

  static void setColor(int color) {
    graphics.setColor(color);
  }

  static void fillRect(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }

  static void drawImage(Image image, int x, int y, int anchor) {
    graphics.drawImage(image, x, y, anchor);
  }

  static void drawString(String text, int x, int y, int anchor) {
    graphics.drawString(text, x, y, anchor);
  }

  static void setClip(int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }

  static void translate(int x, int y) {
    graphics.translate(x, y);
  }
}
