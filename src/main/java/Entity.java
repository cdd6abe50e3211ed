import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The gameplay: the entities made from the level's object records (pack entry 9), the player's
 * running and jumping on the collision map, the camera, and the exit and death flows through
 * GameScreen. Positions are fixed point; an entity's x, y is its bottom centre (the player's feet).
 * Records (shorts): [0] type, [1] id, [2] x, [3] y (pixels), [4] flags (1 faces left, 16 made at
 * run time and spawned by play), then by type: pickup [5] which of the three; path node [5] frames
 * to wait there, [6] next node id; platform [5] speed, [9] first node; enemy [5] speed, [8] first node; companion [13]
 * state (0 waiting, 1 following). Collision map cells: 0 empty, 1 solid, 2 ledge (stood on from
 * above only).
 */
final class Entity {

  static final int PLAYER = 1;

  static final int ITEM = 2;

  static final int BONUS = 3;

  static final int PICKUP = 4;

  static final int SECRET = 5;

  static final int CHECKPOINT = 6;

  static final int COMPANION = 7;

  static final int EXIT = 8;

  static final int NODE = 9;

  static final int PLATFORM = 18;

  static final int ENEMY = 64;

  // frameEvents bits, handled at the end of updateAll.
  private static final int GOT_ITEM = 1;

  private static final int GOT_BONUS = 2;

  private static final int GOT_PICKUP = 4;

  private static final int FOUND_SECRET = 8;

  private static final int SAVED = 16;

  private static final int REACHED_EXIT = 32;

  private static final int DIED = 64;

  // Player physics, fixed point per frame.
  private static final int RUN = 5 << 8;

  private static final int ACCELERATION = 384;

  private static final int JUMP = 14 << 8;

  private static final int GRAVITY = 2 << 8;

  private static final int MAX_FALL = 12 << 8;

  static Entity player;

  static Entity companion;

  /** [1] lives, [2] items, [3] special pickups taken in this level, [4] bonuses left in it. */
  static int[] stats = new int[5];

  /** Top left of the view in the level, fixed point. */
  static int cameraX;

  static int cameraY;

  /** Set when the exit is reached; the level ends once the closing transition is over. */
  static boolean levelFlag;

  static int secretsFound;

  static int bonusCount;

  /** What happened this frame (GameScreen clears it each frame). */
  static int frameEvents;

  /** The player this frame: 1 on the ground, 2 on a platform, 4 blinking after a hit. */
  static int frameFlags;

  /** Entities made for the level; create() refuses more than the object table holds. */
  static int objectCounter;

  static int activeCount;

  static int triggerCount;

  /** Entities in play the player can touch (bonus, pickups, enemy, platform, companion). */
  static Vector activeList;

  /** Everything drawn behind the player, back to front. */
  static Vector drawList;

  /** Entities that move by themselves: platform, enemy, companion. */
  static Vector updateList;

  /** What the player touches this frame. */
  static Vector collisionList;

  /** Areas that act when the player enters them: secret, checkpoint, exit. */
  static Vector triggerList;

  /** Every entity of the level. */
  static Vector entityList;

  /** The runtime objects (types 200..202): sparkle, hit star and dust, spawned by play. */
  static Vector spawnList;

  /** The spawned objects now showing. */
  static Vector particles;

  /** The items, by the map cell they sit in. */
  static Hashtable tileCache;

  private static Entity cameraTarget;

  private static Entity riding;

  private static boolean dying;

  private static boolean effectsShown;

  private static boolean onGround;

  private static int savedBonus;

  private static int savedSecrets;

  // Per object id: 1 taken since the last checkpoint, 2 taken before it (not placed again).
  private static byte[] taken = new byte[256];

  int id;

  int state;

  int x;

  int y;

  /** Box as offsets from x, y: left, top, width, height (fixed point). */
  int[] bounds = new int[4];

  short[] definition;

  int health;

  private int type;

  private int vx;

  private int vy;

  private int anim;

  private int delay = 2;

  private int animStart;

  private int timer;

  private boolean flip;

  private short[] node;

  static short[] findObject(int id) {
    return (short[]) GameScreen.objectsById.get(new Integer(id));
  }

  /** The entity of object id, made from its record when create is set and it has none yet. */
  static Entity getById(int id, boolean create) {
    Entity e = (Entity) GameScreen.entityTable.get(new Integer(id));
    short[] d;
    if (e == null && create && (d = findObject(id)) != null && (e = create()) != null) {
      e.init(d);
      GameScreen.entityTable.put(new Integer(id), e);
    }
    return e;
  }

  /** A new blank entity, or null when the level already has as many as it has objects room for. */
  static Entity create() {
    if (objectCounter >= 250) {
      return null;
    }
    objectCounter++;
    return new Entity();
  }

  static int getSpriteIndex(short[] object) {
    switch (object[0]) {
      case PLAYER:
        return 1;
      case ENEMY:
        return 6;
      case COMPANION:
        return 7;
      case CHECKPOINT:
        return 12;
      case SECRET:
      case NODE:
        return -1;
      default:
        // Items, bonus, pickups, exit, platform and the runtime objects share sheet 2.
        return 2;
    }
  }

  static long getSpriteMask(int slot) {
    return slot < 0 ? 0L : 1L << slot;
  }

  private void init(short[] d) {
    definition = d;
    id = d[1];
    type = d[0];
    health = 5;
    flip = hasFlag(1);
    setPosition(d[2] << 8, d[3] << 8);
    int w = 12;
    int h = 16;
    switch (type) {
      case PLAYER:
        h = 22;
        break;
      case ITEM:
        w = 10;
        h = 10;
        break;
      case BONUS:
        anim = 1;
        w = 14;
        h = 14;
        break;
      case PICKUP:
        anim = 2 + d[5];
        break;
      case CHECKPOINT:
        w = 10;
        h = 24;
        break;
      case COMPANION:
        state = d[13];
        w = 10;
        h = 14;
        break;
      case EXIT:
        anim = 5;
        w = 16;
        h = 32;
        break;
      case PLATFORM:
      case ENEMY:
        // computeObjectBounds has put the path's box in [2], [3]; the entity starts at the first
        // node and heads for the next.
        node = findObject(d[type == PLATFORM ? 9 : 8]);
        setPosition(node[2] << 8, node[3] << 8);
        node = next(node);
        if (type == PLATFORM) {
          anim = 6;
          w = 48;
          h = 8;
        }
        break;
      default:
        anim = type - 192;
        w = 8;
        h = 8;
        break;
    }
    // Boxes stand on x, y, but the platform's top is at y.
    bounds[0] = -w << 7;
    bounds[1] = type == PLATFORM ? 0 : -h << 8;
    bounds[2] = w << 8;
    bounds[3] = h << 8;
  }

  private short[] next(short[] from) {
    short[] n = findObject(from[6]);
    return n == null ? from : n;
  }

  boolean hasFlag(int flag) {
    return definition != null && (definition[4] & flag) != 0;
  }

  void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /** Back to rest where it stands: no speed, no timer, its animation from the start. */
  void reset() {
    stop();
    timer = 0;
    animStart = Engine.frame;
  }

  void stop() {
    vx = 0;
    vy = 0;
  }

  void setAnimation(int anim, int delay) {
    if (this.anim != anim) {
      this.anim = anim;
      animStart = Engine.frame;
    }
    this.delay = delay;
  }

  /**
   * Stage 3 of loading, after all records and the three runtime objects exist: makes the
   * entities. Restarting at a checkpoint, what was taken before it stays taken and what was taken
   * since is placed again; a special pickup named in the level's stats is never placed again.
   */
  static void initObjects() {
    entityList = new Vector();
    activeList = new Vector();
    drawList = new Vector();
    updateList = new Vector();
    collisionList = new Vector();
    triggerList = new Vector();
    spawnList = new Vector();
    tileCache = new Hashtable();
    player = null;
    companion = null;
    boolean restart = GameScreen.checkpoint != null;
    for (int i = 0; i < taken.length; i++) {
      taken[i] = restart && taken[i] == 2 ? (byte) 2 : 0;
    }
    if (!restart) {
      savedBonus = 0;
      savedSecrets = 0;
    }
    bonusCount = savedBonus;
    secretsFound = savedSecrets;
    stats[4] = 0;
    for (int i = 0; i < GameScreen.objectCount; i++) {
      short[] d = GameScreen.objects[i];
      int t = d[0];
      boolean gone = d[1] < taken.length && taken[d[1]] == 2;
      if (t == NODE || gone && t != CHECKPOINT || t == PICKUP && named(d[1])) {
        continue;
      }
      Entity e = getById(d[1], true);
      if (e == null) {
        continue;
      }
      entityList.addElement(e);
      if (t == PLAYER) {
        player = e;
      } else if (t == ITEM) {
        tileCache.put(new Integer(cell(e.x, e.y - 256)), e);
      } else if (t >= 200) {
        spawnList.addElement(e);
      } else if (t == SECRET || t == CHECKPOINT || t == EXIT) {
        // A checkpoint touched before the one restarted from stays touched.
        e.state = gone ? 1 : 0;
        triggerList.addElement(e);
        drawList.insertElementAt(e, 0);
      } else {
        activeList.addElement(e);
        drawList.addElement(e);
      }
      if (t == PLATFORM || t == ENEMY || t == COMPANION) {
        updateList.addElement(e);
      }
      if (t == COMPANION) {
        companion = e;
      }
      if (t == BONUS) {
        stats[4]++;
      }
    }
    activeCount = activeList.size();
    triggerCount = triggerList.size();
  }

  /** True when a slot of the level's stats names pickup id (it was taken in an earlier play). */
  private static boolean named(int id) {
    int base = GameScreen.level * GameScreen.statStride;
    for (int slot = GameScreen.levelStats[base]; slot < GameScreen.maxTries; slot++) {
      if (GameScreen.levelStats[base + slot * 2 + 1] == id) {
        return true;
      }
    }
    return false;
  }

  /**
   * The level starts (the last loading stage); fresh also resets the items, lives shown and the
   * exit and death flows. A first start fades in; a restart at a checkpoint opens with the blinds.
   */
  static void initLevel(boolean fresh) {
    if (fresh) {
      stats[1] = GameScreen.playerStats[1];
      stats[2] = 0;
      levelFlag = false;
      dying = false;
    }
    stats[3] = GameScreen.maxTries - GameScreen.levelStats[GameScreen.level * GameScreen.statStride];
    riding = null;
    attachCamera(player, true);
    if (GameScreen.checkpoint == null) {
      GameScreen.fadeColor = 0;
      GameScreen.fadeAlpha = 255;
      GameScreen.startTransition(1, 0);
    } else {
      // The blinds cover the screen at transitionPos = width and retract as it falls to 0.
      GameScreen.transitionPos = Screen.width;
      GameScreen.startTransition(2, 2);
    }
  }

  /** Teardown: drops what refers into the level's map and entities. */
  static void clearCache() {
    tileCache = null;
    particles = null;
    riding = null;
    cameraTarget = null;
    activeCount = 0;
  }

  static void attachCamera(Entity e, boolean snap) {
    cameraTarget = e;
    if (snap && e != null) {
      cameraX = cameraPosition(e, true);
      cameraY = cameraPosition(e, false);
    }
  }

  /** Where the camera wants to be for e, kept inside the map. */
  private static int cameraPosition(Entity e, boolean horizontal) {
    int v = horizontal ? e.x - (Screen.viewWidth << 7) : e.y - (120 << 8);
    int max = horizontal ? GameScreen.mapWidth * 16 - Screen.viewWidth : GameScreen.mapHeight * 16 - Screen.viewHeight;
    return Math.max(0, Math.min(v, max << 8));
  }

  private static int cell(int x, int y) {
    return (y >> 12) * GameScreen.mapWidth + (x >> 12);
  }

  /** The collision cell at column cx, row cy (pixels / 16): solid past the sides, empty above and below. */
  private static int mapCell(int cx, int cy) {
    if (cx < 0 || cx >= GameScreen.mapWidth) {
      return 1;
    }
    return cy < 0 || cy >= GameScreen.mapHeight ? 0 : GameScreen.mapData[cy * GameScreen.mapWidth + cx];
  }

  /** True when a cell of row cy under columns left..right (pixels) is solid, or a ledge if ledges. */
  private static boolean blocked(int left, int right, int cy, boolean ledges) {
    for (int cx = left >> 4; cx <= right >> 4; cx++) {
      int c = mapCell(cx, cy);
      if (c == 1 || ledges && c == 2) {
        return true;
      }
    }
    return false;
  }

  private static int clamp(int v, int limit) {
    return v < -limit ? -limit : v > limit ? limit : v;
  }

  /** One frame of play (not run while a transition runs). */
  static void updateAll() {
    if (player == null || entityList == null) {
      return;
    }
    if (dying || levelFlag) {
      endLevel();
      return;
    }
    for (int i = 0; i < updateList.size(); i++) {
      ((Entity) updateList.elementAt(i)).move();
    }
    player.movePlayer();
    collisionList.removeAllElements();
    for (int i = 0; i < activeList.size() + triggerList.size(); i++) {
      Entity e = (Entity) (i < activeList.size() ? activeList.elementAt(i) : triggerList.elementAt(i - activeList.size()));
      if (e.touches(player)) {
        collisionList.addElement(e);
      }
    }
    for (int i = 0; i < collisionList.size(); i++) {
      player.touch((Entity) collisionList.elementAt(i));
    }
    player.takeItems();
    for (int i = particles == null ? -1 : particles.size() - 1; i >= 0; i--) {
      Entity p = (Entity) particles.elementAt(i);
      if (--p.timer <= 0) {
        particles.removeElementAt(i);
      } else if (p.type == 200) {
        p.y -= 256;
      }
    }
    if (cameraTarget != null) {
      cameraX += (cameraPosition(cameraTarget, true) - cameraX) / 2;
      cameraY += (cameraPosition(cameraTarget, false) - cameraY) / 2;
    }
    handleEvents();
  }

  /** Starts the HUD effect, transition or flow each of this frame's events calls for. */
  private static void handleEvents() {
    int events = frameEvents;
    if ((events & GOT_ITEM) != 0) {
      GameScreen.hudDirty |= 1;
    }
    if ((events & GOT_PICKUP) != 0) {
      GameScreen.startEffect(2);
    }
    if ((events & FOUND_SECRET) != 0) {
      GameScreen.startEffect(3);
    }
    if ((events & GOT_BONUS) != 0) {
      GameScreen.startEffect(4);
    }
    if ((events & SAVED) != 0) {
      GameScreen.startEffect(6);
    }
    if ((events & REACHED_EXIT) != 0) {
      levelFlag = true;
      // The circle closes on the player.
      GameScreen.startTransition(2, 1);
    } else if ((events & DIED) != 0) {
      dying = true;
      GameScreen.fadeColor = 0;
      GameScreen.fadeAlpha = 0;
      GameScreen.startTransition(2, 0);
    }
    // drawHud counts the effects down only while it draws, so the HUD is redrawn while one runs
    // and once more after, to clear it (or after a transition covered it).
    boolean running = false;
    for (int i = 2; i < 7; i++) {
      running |= GameScreen.effectTimers[i] > 0;
    }
    if (running || effectsShown) {
      GameScreen.hudDirty = 15;
    }
    effectsShown = running;
  }

  /** After the closing transition: the results or the ending, or a life less and state 15. */
  private static void endLevel() {
    if (levelFlag) {
      if (GameScreen.level == 9) {
        GameScreen.gameCompleted = true;
        GameScreen.completeLevel();
      } else {
        GameScreen.pendingState = 16;
        GameScreen.loadingStep = -10;
        Engine.state = 13;
      }
      return;
    }
    dying = false;
    stats[1]--;
    GameScreen.playerStats[1]--;
    try {
      GameScreen.saveLives();
    } catch (Exception e) {
      e.printStackTrace();
    }
    GameScreen.gameOverTime = Engine.now;
    Engine.state = 15;
  }

  private boolean touches(Entity o) {
    return state >= 0 && x + bounds[0] < o.x + o.bounds[0] + o.bounds[2] && o.x + o.bounds[0] < x + bounds[0] + bounds[2]
        && y + bounds[1] < o.y + o.bounds[1] + o.bounds[3] && o.y + o.bounds[1] < y + bounds[1] + bounds[3];
  }

  private void movePlayer() {
    if (timer > 0) {
      timer--;
      frameFlags |= (timer & 2) << 1;
    }
    boolean ground = onGround;
    // Input is ignored for the first frames of a knock back.
    if (timer < 16) {
      if (FrameState.left) {
        vx = Math.max(vx - ACCELERATION, -RUN);
        flip = true;
      } else if (FrameState.right) {
        vx = Math.min(vx + ACCELERATION, RUN);
        flip = false;
      } else if (ground) {
        vx = vx / 128 * 64;
      }
      if (FrameState.jump && ground) {
        vy = -JUMP;
        spawn(2, x, y);
      }
    }
    vy = Math.min(vy + GRAVITY, MAX_FALL);
    int dx = vx;
    if (riding != null) {
      dx += riding.vx;
      y += riding.vy;
    }
    x += dx;
    int px = x >> 8;
    int feet = y >> 8;
    if (dx > 0 && columnBlocked(px + 5, feet)) {
      x = (px + 5 >> 4 << 4) - 6 << 8;
      vx = 0;
    } else if (dx < 0 && columnBlocked(px - 6, feet)) {
      x = (px - 6 >> 4 << 4) + 22 << 8;
      vx = 0;
    }
    px = x >> 8;
    y += vy;
    int oldFeet = feet;
    feet = y >> 8;
    onGround = false;
    riding = null;
    if (vy >= 0) {
      // Lands on the row whose top the feet reached this frame, or on a platform they crossed.
      int row = feet >> 4;
      if (row << 4 >= oldFeet && blocked(px - 6, px + 5, row, true)) {
        y = row << 12;
        landed(ground);
      }
      for (int i = 0; i < updateList.size(); i++) {
        Entity p = (Entity) updateList.elementAt(i);
        int top = p.y >> 8;
        if (p.type == PLATFORM && oldFeet <= top && feet >= top && Math.abs(px - (p.x >> 8)) < 30) {
          y = p.y;
          riding = p;
          landed(ground);
        }
      }
    } else if (blocked(px - 6, px + 5, feet - 22 >> 4, false)) {
      y = (feet - 22 >> 4 << 4) + 38 << 8;
      vy = 0;
    }
    if (onGround) {
      frameFlags |= riding != null ? 3 : 1;
    }
    if (feet > GameScreen.mapHeight * 16 + 40) {
      frameEvents |= DIED;
    }
    setAnimation(timer > 12 ? 4 : !onGround ? (vy < 0 ? 2 : 3) : vx != 0 ? 1 : 0, 2);
  }

  private void landed(boolean wasOnGround) {
    vy = 0;
    onGround = true;
    if (!wasOnGround) {
      spawn(2, x, y);
    }
  }

  /** True when a solid cell lies in the column of pixel px beside a body standing at feet. */
  private static boolean columnBlocked(int px, int feet) {
    for (int row = feet - 22 >> 4; row <= feet - 1 >> 4; row++) {
      if (mapCell(px >> 4, row) == 1) {
        return true;
      }
    }
    return false;
  }

  /** Takes the items in the map cells the player's box covers. */
  private void takeItems() {
    for (int cy = (y >> 8) - 22 >> 4; cy <= (y >> 8) - 1 >> 4; cy++) {
      for (int cx = (x >> 8) - 6 >> 4; cx <= (x >> 8) + 5 >> 4; cx++) {
        Integer key = new Integer(cy * GameScreen.mapWidth + cx);
        Entity item = (Entity) tileCache.get(key);
        if (item != null && item.touches(this)) {
          tileCache.remove(key);
          stats[2]++;
          collect(item, GOT_ITEM);
        }
      }
    }
  }

  private void touch(Entity e) {
    switch (e.type) {
      case BONUS:
        bonusCount++;
        stats[4]--;
        collect(e, GOT_BONUS);
        break;
      case PICKUP: {
        // Tries left count down; the slot at the new count names the pickup: its id and which one.
        int base = GameScreen.level * GameScreen.statStride;
        short[] levelStats = GameScreen.levelStats;
        if (levelStats[base] > 0) {
          int slot = --levelStats[base];
          levelStats[base + slot * 2 + 1] = (short) e.id;
          levelStats[base + slot * 2 + 2] = e.definition[5];
        }
        stats[3] = GameScreen.maxTries - levelStats[base];
        collect(e, GOT_PICKUP);
        break;
      }
      case SECRET:
        secretsFound++;
        collect(e, FOUND_SECRET);
        break;
      case CHECKPOINT:
        if (e.state == 0) {
          e.state = 1;
          taken[e.id] = 1;
          for (int i = 0; i < taken.length; i++) {
            taken[i] = (byte) (taken[i] == 0 ? 0 : 2);
          }
          savedBonus = bonusCount;
          savedSecrets = secretsFound;
          GameScreen.saveCheckpoint(e.id);
          frameEvents |= SAVED;
        }
        break;
      case COMPANION:
        if (e.state == 0) {
          e.state = 1;
          spawn(0, e.x, e.y);
        }
        break;
      case ENEMY:
        if (timer == 0) {
          health--;
          timer = 24;
          vy = -8 << 8;
          vx = x < e.x ? -4 << 8 : 4 << 8;
          GameScreen.hudDirty |= 2;
          spawn(1, x, y - (12 << 8));
          if (health <= 0) {
            frameEvents |= DIED;
          }
        }
        break;
      case EXIT:
        frameEvents |= REACHED_EXIT;
        break;
      default:
        break;
    }
  }

  /** e leaves play, taken: marked for the checkpoint rule, with a sparkle where it was. */
  private static void collect(Entity e, int event) {
    e.state = -1;
    activeList.removeElement(e);
    triggerList.removeElement(e);
    drawList.removeElement(e);
    activeCount = activeList.size();
    if (e.id < taken.length) {
      taken[e.id] = 1;
    }
    if (e.type != SECRET) {
      spawn(0, e.x, e.y);
    }
    frameEvents |= event;
  }

  /**
   * Platform and enemy follow their path nodes, waiting at each; the companion, once met, follows
   * the player.
   */
  private void move() {
    int tx;
    int ty;
    int speed;
    if (type == COMPANION) {
      if (state == 0) {
        return;
      }
      tx = player.x + (player.flip ? 18 << 8 : -18 << 8);
      ty = player.y;
      speed = 6 << 8;
    } else {
      if (timer > 0) {
        timer--;
        stop();
        return;
      }
      tx = node[2] << 8;
      ty = node[3] << 8;
      speed = definition[5] << 8;
    }
    vx = clamp(tx - x, speed);
    vy = clamp(ty - y, speed);
    x += vx;
    y += vy;
    if (type == COMPANION) {
      flip = player.x < x;
      setAnimation(vx == 0 ? 0 : 1, 2);
    } else {
      if (vx != 0) {
        flip = vx < 0;
      }
      if (x == tx && y == ty) {
        timer = node[5];
        node = next(node);
      }
    }
  }

  /** Shows runtime object 200 + kind (sparkle, hit star, dust) at x, y for one run of its animation. */
  private static void spawn(int kind, int x, int y) {
    for (int i = 0; i < spawnList.size(); i++) {
      Entity e = (Entity) spawnList.elementAt(i);
      if (e.type == 200 + kind) {
        e.setPosition(x, y);
        e.animStart = Engine.frame;
        e.timer = GameScreen.sprites[2].getFrameCount(e.anim) * e.delay;
        if (particles == null) {
          particles = new Vector();
        }
        if (!particles.contains(e)) {
          particles.addElement(e);
        }
      }
    }
  }

  /** The back layer, the items and objects, the player and the spawned objects, at the camera. */
  static void drawAll() {
    // A transition draws over the HUD too: the first update after it redraws the HUD.
    effectsShown |= GameScreen.transitionType != 0;
    drawLayer(0);
    if (player == null || tileCache == null) {
      return;
    }
    for (Enumeration items = tileCache.elements(); items.hasMoreElements();) {
      ((Entity) items.nextElement()).draw();
    }
    for (int i = 0; i < drawList.size(); i++) {
      ((Entity) drawList.elementAt(i)).draw();
    }
    if ((frameFlags & 4) == 0) {
      player.draw();
    }
    for (int i = 0; particles != null && i < particles.size(); i++) {
      ((Entity) particles.elementAt(i)).draw();
    }
  }

  /** Draws tile layer layer (-1: the front layer, over the entities) at the camera. */
  static void drawLayer(int layer) {
    Media.drawLayer(Engine.graphics, layer < 0 ? 1 : layer, Engine.fromFixed(cameraX), Engine.fromFixed(cameraY));
  }

  private void draw() {
    int slot = getSpriteIndex(definition);
    int sx = Engine.fromFixed(x - cameraX);
    if (slot < 0 || sx < -64 || sx > Screen.viewWidth + 64) {
      return;
    }
    // Sheet 6 has a palette per world (pack /13); sheet 12 shows the checkpoint's state.
    SpriteSheet sheet = GameScreen.sprites[slot];
    sheet.setPalette(slot == 6 ? GameScreen.world : slot == 12 ? state : 0);
    GameScreen.drawSpriteAt(slot, anim, (Engine.frame - animStart) / delay % sheet.getFrameCount(anim), x, y, flip ? 1 : 0);
    sheet.setPalette(0);
  }
}
