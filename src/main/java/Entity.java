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

  static final int playerType = 1;

  static final int itemType = 2;

  static final int bonusType = 3;

  static final int pickupType = 4;

  static final int secretType = 5;

  static final int checkpointType = 6;

  static final int companionType = 7;

  static final int exitType = 8;

  static final int nodeType = 9;

  static final int platformType = 18;

  static final int enemyType = 64;

  // frameEvents bits, handled at the end of updateAll.
  private static final int gotItem = 1;

  private static final int gotBonus = 2;

  private static final int gotPickup = 4;

  private static final int foundSecret = 8;

  private static final int saved = 16;

  private static final int reachedExit = 32;

  private static final int died = 64;

  // Player physics, fixed point per frame.
  private static final int runSpeed = 5 << 8;

  private static final int acceleration = 384;

  private static final int jumpSpeed = 14 << 8;

  private static final int gravity = 2 << 8;

  private static final int maxFall = 12 << 8;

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

  /** The player this frame: 4 blinking after a hit. */
  static int frameFlags;

  /** Entities made for the level (create() makes at most 250). */
  static int objectCounter;

  static int activeCount;

  static int triggerCount;

  /** Entities in play the player can touch (bonus, pickups, enemy, platform, companion). */
  static Vector activeList;

  /** Everything drawn behind the player, back to front. */
  static Vector drawList;

  /** Entities that move by themselves: platform, enemy, companion. */
  static Vector updateList;

  static Vector collisionList;

  /** Areas that act when the player enters them: secret, checkpoint, exit. */
  static Vector triggerList;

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
    Entity entity = (Entity) GameScreen.entityTable.get(new Integer(id));
    short[] record;
    if (entity == null && create && (record = findObject(id)) != null && (entity = create()) != null) {
      entity.init(record);
      GameScreen.entityTable.put(new Integer(id), entity);
    }
    return entity;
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
      case playerType:
        return 1;
      case enemyType:
        return 6;
      case companionType:
        return 7;
      case checkpointType:
        return 12;
      case secretType:
      case nodeType:
        return -1;
      default:
        // Items, bonus, pickups, exit, platform and the runtime objects share sheet 2.
        return 2;
    }
  }

  static long getSpriteMask(int slot) {
    return slot < 0 ? 0L : 1L << slot;
  }

  private void init(short[] record) {
    definition = record;
    id = record[1];
    type = record[0];
    health = 5;
    flip = hasFlag(1);
    setPosition(record[2] << 8, record[3] << 8);
    int width = 12;
    int height = 16;
    switch (type) {
      case playerType:
        height = 22;
        break;
      case itemType:
        width = 10;
        height = 10;
        break;
      case bonusType:
        anim = 1;
        width = 14;
        height = 14;
        break;
      case pickupType:
        anim = 2 + record[5];
        break;
      case checkpointType:
        width = 10;
        height = 24;
        break;
      case companionType:
        state = record[13];
        width = 10;
        height = 14;
        break;
      case exitType:
        anim = 5;
        width = 16;
        height = 32;
        break;
      case platformType:
      case enemyType:
        // computeObjectBounds has put the path's box in [2], [3]; the entity starts at the first
        // node and heads for the next.
        node = findObject(record[type == platformType ? 9 : 8]);
        setPosition(node[2] << 8, node[3] << 8);
        node = next(node);
        if (type == platformType) {
          anim = 6;
          width = 48;
          height = 8;
        }
        break;
      default:
        anim = type - 192;
        width = 8;
        height = 8;
        break;
    }
    // Boxes stand on x, y, but the platform's top is at y.
    bounds[0] = -width << 7;
    bounds[1] = type == platformType ? 0 : -height << 8;
    bounds[2] = width << 8;
    bounds[3] = height << 8;
  }

  /** The node after from: the level data closes every path, so there is always one. */
  private short[] next(short[] from) {
    return findObject(from[6]);
  }

  boolean hasFlag(int flag) {
    return definition != null && (definition[4] & flag) != 0;
  }

  void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /** Back to rest where it stands, its animation from the start. */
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
      short[] record = GameScreen.objects[i];
      int type = record[0];
      boolean gone = record[1] < taken.length && taken[record[1]] == 2;
      if (type == nodeType || gone && type != checkpointType || type == pickupType && named(record[1])) {
        continue;
      }
      Entity entity = getById(record[1], true);
      if (entity == null) {
        continue;
      }
      entityList.addElement(entity);
      if (type == playerType) {
        player = entity;
      } else if (type == itemType) {
        tileCache.put(new Integer(cell(entity.x, entity.y - 256)), entity);
      } else if (type >= 200) {
        spawnList.addElement(entity);
      } else if (type == secretType || type == checkpointType || type == exitType) {
        // A checkpoint touched before the one restarted from stays touched.
        entity.state = gone ? 1 : 0;
        triggerList.addElement(entity);
        drawList.insertElementAt(entity, 0);
      } else {
        activeList.addElement(entity);
        drawList.addElement(entity);
      }
      if (type == platformType || type == enemyType || type == companionType) {
        updateList.addElement(entity);
      }
      if (type == companionType) {
        companion = entity;
      }
      if (type == bonusType) {
        stats[4]++;
      }
    }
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

  /** The last loading stage (fresh is always set): a first start fades in, a restart at a checkpoint opens with the blinds. */
  static void initLevel(boolean fresh) {
    stats[1] = GameScreen.playerStats[1];
    stats[2] = 0;
    levelFlag = false;
    dying = false;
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
  }

  /** The camera follows entity, starting where it wants to be for it (snap is always set). */
  static void attachCamera(Entity entity, boolean snap) {
    cameraTarget = entity;
    if (entity != null) {
      cameraX = cameraPosition(entity, true);
      cameraY = cameraPosition(entity, false);
    }
  }

  /** Where the camera wants to be for entity, kept inside the map. */
  private static int cameraPosition(Entity entity, boolean horizontal) {
    int position = horizontal ? entity.x - (Screen.viewWidth << 7) : entity.y - (120 << 8);
    int max = horizontal ? GameScreen.mapWidth * 16 - Screen.viewWidth : GameScreen.mapHeight * 16 - Screen.viewHeight;
    return Math.max(0, Math.min(position, max << 8));
  }

  private static int cell(int x, int y) {
    return (y >> 12) * GameScreen.mapWidth + (x >> 12);
  }

  /** The collision cell at column, row (pixels / 16): solid past the sides, empty above and below. */
  private static int mapCell(int column, int row) {
    if (column < 0 || column >= GameScreen.mapWidth) {
      return 1;
    }
    return row < 0 || row >= GameScreen.mapHeight ? 0 : GameScreen.mapData[row * GameScreen.mapWidth + column];
  }

  /** True when a cell of row under columns left..right (pixels) is solid, or a ledge if ledges. */
  private static boolean blocked(int left, int right, int row, boolean ledges) {
    for (int column = left >> 4; column <= right >> 4; column++) {
      int content = mapCell(column, row);
      if (content == 1 || ledges && content == 2) {
        return true;
      }
    }
    return false;
  }

  private static int clamp(int value, int limit) {
    return value < -limit ? -limit : value > limit ? limit : value;
  }

  /** One frame of play, in state 14 with the level loaded (not run while a transition runs). */
  static void updateAll() {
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
      Entity entity = (Entity) (i < activeList.size() ? activeList.elementAt(i) : triggerList.elementAt(i - activeList.size()));
      if (entity.touches(player)) {
        collisionList.addElement(entity);
      }
    }
    for (int i = 0; i < collisionList.size(); i++) {
      player.touch((Entity) collisionList.elementAt(i));
    }
    player.takeItems();
    for (int i = particles == null ? -1 : particles.size() - 1; i >= 0; i--) {
      Entity particle = (Entity) particles.elementAt(i);
      if (--particle.timer <= 0) {
        particles.removeElementAt(i);
      } else if (particle.type == 200) {
        particle.y -= 256;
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
    if ((events & gotItem) != 0) {
      GameScreen.hudDirty |= 1;
    }
    if ((events & gotPickup) != 0) {
      GameScreen.startEffect(2);
    }
    if ((events & foundSecret) != 0) {
      GameScreen.startEffect(3);
    }
    if ((events & gotBonus) != 0) {
      GameScreen.startEffect(4);
    }
    if ((events & saved) != 0) {
      GameScreen.startEffect(6);
    }
    if ((events & reachedExit) != 0) {
      levelFlag = true;
      // The circle closes on the player.
      GameScreen.startTransition(2, 1);
    } else if ((events & died) != 0) {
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

  private boolean touches(Entity other) {
    return state >= 0 && x + bounds[0] < other.x + other.bounds[0] + other.bounds[2]
        && other.x + other.bounds[0] < x + bounds[0] + bounds[2]
        && y + bounds[1] < other.y + other.bounds[1] + other.bounds[3]
        && other.y + other.bounds[1] < y + bounds[1] + bounds[3];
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
        vx = Math.max(vx - acceleration, -runSpeed);
        flip = true;
      } else if (FrameState.right) {
        vx = Math.min(vx + acceleration, runSpeed);
        flip = false;
      } else if (ground) {
        vx = vx / 128 * 64;
      }
      if (FrameState.jump && ground) {
        vy = -jumpSpeed;
        spawn(2, x, y);
      }
    }
    vy = Math.min(vy + gravity, maxFall);
    int deltaX = vx;
    if (riding != null) {
      deltaX += riding.vx;
      y += riding.vy;
    }
    x += deltaX;
    int pixelX = x >> 8;
    int feet = y >> 8;
    if (deltaX > 0 && columnBlocked(pixelX + 5, feet)) {
      x = (pixelX + 5 >> 4 << 4) - 6 << 8;
      vx = 0;
    } else if (deltaX < 0 && columnBlocked(pixelX - 6, feet)) {
      x = (pixelX - 6 >> 4 << 4) + 22 << 8;
      vx = 0;
    }
    pixelX = x >> 8;
    y += vy;
    int oldFeet = feet;
    feet = y >> 8;
    onGround = false;
    riding = null;
    if (vy >= 0) {
      // Lands on the row whose top the feet reached this frame, or on a platform they crossed.
      int row = feet >> 4;
      if (row << 4 >= oldFeet && blocked(pixelX - 6, pixelX + 5, row, true)) {
        y = row << 12;
        landed(ground);
      }
      for (int i = 0; i < updateList.size(); i++) {
        Entity platform = (Entity) updateList.elementAt(i);
        int top = platform.y >> 8;
        if (platform.type == platformType && oldFeet <= top && feet >= top && Math.abs(pixelX - (platform.x >> 8)) < 30) {
          y = platform.y;
          riding = platform;
          landed(ground);
        }
      }
    } else if (blocked(pixelX - 6, pixelX + 5, feet - 22 >> 4, false)) {
      y = (feet - 22 >> 4 << 4) + 38 << 8;
      vy = 0;
    }
    if (feet > GameScreen.mapHeight * 16 + 40) {
      frameEvents |= died;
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

  /** True when a solid cell lies in the column of pixel pixelX beside a body standing at feet. */
  private static boolean columnBlocked(int pixelX, int feet) {
    for (int row = feet - 22 >> 4; row <= feet - 1 >> 4; row++) {
      if (mapCell(pixelX >> 4, row) == 1) {
        return true;
      }
    }
    return false;
  }

  /** Takes the items in the map cells the player's box covers. */
  private void takeItems() {
    for (int row = (y >> 8) - 22 >> 4; row <= (y >> 8) - 1 >> 4; row++) {
      for (int column = (x >> 8) - 6 >> 4; column <= (x >> 8) + 5 >> 4; column++) {
        Integer key = new Integer(row * GameScreen.mapWidth + column);
        Entity item = (Entity) tileCache.get(key);
        if (item != null && item.touches(this)) {
          tileCache.remove(key);
          stats[2]++;
          collect(item, gotItem);
        }
      }
    }
  }

  private void touch(Entity entity) {
    switch (entity.type) {
      case bonusType:
        bonusCount++;
        stats[4]--;
        collect(entity, gotBonus);
        break;
      case pickupType: {
        // Tries left count down; the slot at the new count names the pickup: its id and which one.
        int base = GameScreen.level * GameScreen.statStride;
        short[] levelStats = GameScreen.levelStats;
        if (levelStats[base] > 0) {
          int slot = --levelStats[base];
          levelStats[base + slot * 2 + 1] = (short) entity.id;
          levelStats[base + slot * 2 + 2] = entity.definition[5];
        }
        stats[3] = GameScreen.maxTries - levelStats[base];
        collect(entity, gotPickup);
        break;
      }
      case secretType:
        secretsFound++;
        collect(entity, foundSecret);
        break;
      case checkpointType:
        if (entity.state == 0) {
          entity.state = 1;
          taken[entity.id] = 1;
          for (int i = 0; i < taken.length; i++) {
            taken[i] = (byte) (taken[i] == 0 ? 0 : 2);
          }
          savedBonus = bonusCount;
          savedSecrets = secretsFound;
          GameScreen.saveCheckpoint(entity.id);
          frameEvents |= saved;
        }
        break;
      case companionType:
        if (entity.state == 0) {
          entity.state = 1;
          spawn(0, entity.x, entity.y);
        }
        break;
      case enemyType:
        if (timer == 0) {
          health--;
          timer = 24;
          vy = -8 << 8;
          vx = x < entity.x ? -4 << 8 : 4 << 8;
          GameScreen.hudDirty |= 2;
          spawn(1, x, y - (12 << 8));
          if (health <= 0) {
            frameEvents |= died;
          }
        }
        break;
      case exitType:
        frameEvents |= reachedExit;
        break;
      default:
        break;
    }
  }

  /** The entity is taken: marked for the checkpoint rule, with a sparkle where it was. */
  private static void collect(Entity entity, int event) {
    entity.state = -1;
    activeList.removeElement(entity);
    triggerList.removeElement(entity);
    drawList.removeElement(entity);
    taken[entity.id] = 1;
    if (entity.type != secretType) {
      spawn(0, entity.x, entity.y);
    }
    frameEvents |= event;
  }

  /**
   * Platform and enemy follow their path nodes, waiting at each; the companion, once met, follows
   * the player.
   */
  private void move() {
    int targetX;
    int targetY;
    int speed;
    if (type == companionType) {
      if (state == 0) {
        return;
      }
      targetX = player.x + (player.flip ? 18 << 8 : -18 << 8);
      targetY = player.y;
      speed = 6 << 8;
    } else {
      if (timer > 0) {
        timer--;
        stop();
        return;
      }
      targetX = node[2] << 8;
      targetY = node[3] << 8;
      speed = definition[5] << 8;
    }
    vx = clamp(targetX - x, speed);
    vy = clamp(targetY - y, speed);
    x += vx;
    y += vy;
    if (type == companionType) {
      flip = player.x < x;
      setAnimation(vx == 0 ? 0 : 1, 2);
    } else {
      if (vx != 0) {
        flip = vx < 0;
      }
      if (x == targetX && y == targetY) {
        timer = node[5];
        node = next(node);
      }
    }
  }

  /** Shows runtime object 200 + kind (sparkle, hit star, dust) at x, y for one run of its animation. */
  private static void spawn(int kind, int x, int y) {
    for (int i = 0; i < spawnList.size(); i++) {
      Entity particle = (Entity) spawnList.elementAt(i);
      if (particle.type == 200 + kind) {
        particle.setPosition(x, y);
        particle.animStart = Engine.frame;
        particle.timer = GameScreen.sprites[2].getFrameCount(particle.anim) * particle.delay;
        if (particles == null) {
          particles = new Vector();
        }
        if (!particles.contains(particle)) {
          particles.addElement(particle);
        }
      }
    }
  }

  /** The level at the camera: back layer, items, objects, player, spawned objects. */
  static void drawAll() {
    // A transition draws over the HUD too: the first update after it redraws the HUD.
    effectsShown |= GameScreen.transitionType != 0;
    drawLayer(0);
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
    int screenX = Engine.fromFixed(x - cameraX);
    if (slot < 0 || screenX < -64 || screenX > Screen.viewWidth + 64) {
      return;
    }
    // Sheet 6 has a palette per world (pack /13); sheet 12 shows the checkpoint's state.
    SpriteSheet sheet = GameScreen.sprites[slot];
    sheet.setPalette(slot == 6 ? GameScreen.world : slot == 12 ? state : 0);
    GameScreen.drawSpriteAt(slot, anim, (Engine.frame - animStart) / delay % sheet.getFrameCount(anim), x, y, flip ? 1 : 0);
    sheet.setPalette(0);
  }
}
