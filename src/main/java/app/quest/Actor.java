/*
 * Simulates the actors of a top-down quest level: the player, enemies, a stage boss with its
 * helper group, traps, doors and other props, plus pooled projectiles, item pickups and hit
 * effects, all held as Actor objects in shared static arrays. Positions are pixels shifted left by
 * 10, on 26-pixel tiles whose quarter-tile collision bits come from solid and solidB through
 * canvas.tileMap. initGame must run first to build the pools. load reads each actor from the level
 * stream, and resetLevel places everything and calls spawnLevel for the boss setup. Each frame,
 * update reads QuestCanvas.keys, runs updateEnemy or updateBoss per actor, resolves interactions,
 * moves actors through moveActors, advances projectiles and effects, and handles the level exit.
 * Damage ends in takeDamage, reached from tryHit, updateProjectile, explodeAt or direct calls.
 */
package app.quest;

import app.GameCanvas;
import common.GameCore;
import java.io.DataInputStream;

/**
 * One class serves every role, with kind choosing the behaviour: 0 is the player, 1..5 are handled
 * by updateEnemy, 18 by updateBoss, and the rest are props, traps or pooled objects. Fields such
 * as cooldown, targetX, attackPhase and params mean different things per role.
 */
public final class Actor {

    /**
     * Set by initGame and read by nearly every method for the tile map, sprites and view. shutdown
     * sets it to null, which updateHud checks before touching the HUD.
     */
    private static QuestCanvas canvas;
    /**
     * Milliseconds left before update acts on exitPending; takeDamage sets it to 300 when the boss
     * dies in challenge mode.
     */
    public static int exitTimer;
    public static boolean exitPending;
    /**
     * Quest id passed to canvas.completeQuest when a non-challenge exit fires; update sets it back
     * to -1 afterwards.
     */
    public static short nextLevel = -1;
    private static int baseSpeed;
    /**
     * Recomputed by the constructor as 90 - (90 >> 1) = 45, half the player's baseSpeed;
     * moveToTarget uses it for enemy speed, and updateBoss scales it by 10/8 around stage 0 and 2
     * minion updates.
     */
    private static int speedScale;
    /**
     * Milliseconds a melee-hit enemy spends in state 8 sliding toward its knockback point.
     */
    private static final int KNOCKBACK_TIME = 400;
    // direction vectors, 1024 = 1.0
    private static int[] dirDx = {0, 1024, 0, -1024, 723, 723, -723, -723, 0};
    /**
     * Indexed by the values directionOf returns; 723 is about 1024 divided by the square root of
     * two, so diagonal entries have length near 1024 too, and index 8 is the zero vector.
     */
    private static int[] dirDy = {-1024, 0, 1024, 0, -723, 723, 723, -723, 0};
    // projectile spawn offsets per direction
    private static int[] shotOffsetX;
    /**
     * initGame fills both arrays in pixels and then shifts them to fixed point; shots start at the
     * shooter's position plus the entry for its facing, for example 31 pixels above it when facing
     * up.
     */
    private static int[] shotOffsetY;
    // ammo added per pickup, slots 2..6
    public static byte[] ammoPerPickup = {15, 15, 15, 10, 10};
    // enemy health by difficulty and kind
    private static short[][] enemyHealth;
    /**
     * Latch that lets a kind-12 actor open the shop only once per approach; it resets when the
     * player walks out of sightRange.
     */
    private static boolean signShown = false;
    public static short exitDelay = 100;
    /**
     * Every actor of the current level, the player included; update, resetLevel and explodeAt walk
     * this array and assume no null entries.
     */
    public static Actor[] actors;
    public static Actor player;
    public static Actor extraActor = null;
    public static Actor mainActor;
    public static Actor savedMain;
    public static int challengeMask;
    public static int stage;
    public static int groupCount;
    /**
     * Helper members of the boss built by spawnLevel; its length depends on the stage (0, 4 or 8)
     * and groupCount mirrors that length.
     */
    public static Actor[] group;
    /**
     * Ring of 32 reusable shots; spawnShot takes the slot at projectileIndex and overwrites it
     * even while that shot is still alive.
     */
    public static Actor[] projectiles;
    private static int projectileIndex;
    /**
     * Collision bytes per tile id: isBlocked indexes solid with positive tileMap values and solidB
     * with negated negative ones.
     */
    public static byte[] solid;
    public static byte[] solidB;
    public static Actor[] effects;
    private static int effectIndex;
    /**
     * The ranges below are fixed-point distances that callers compare per axis, not as radii:
     * shotRange 93184 is 91 pixels, sightRange 32.5, hitRange 45.5, reachRangeLong 39 and
     * reachRangeShort 26.
     */
    private static int shotRange;
    private static int travelSpeed;
    private static int hitRange;
    private static int sightRange;
    private static int reachRangeLong;
    private static int reachRangeShort;
    /**
     * Indexes 0..4 are melee damage by weapon, 5 is contact damage used by some bosses, and 6..10
     * are shot damage looked up by spawnShot as 6 + weapon.
     */
    private static int[] weaponDamage;
    /**
     * Entry 0 is the melee swing time in milliseconds and entry 1 the ranged cast time; enemies
     * double these for their own attack cooldowns.
     */
    private static final int[] attackDelays;
    private static int[] slotCounters;
    public static boolean shielded;
    public static boolean resetInventory;
    public static byte lives;
    public static short playerMaxHealth;
    /**
     * Milliseconds until the player may cast again; it keeps counting below zero, and update
     * treats any value of zero or less as ready.
     */
    private static int castCooldown;
    /**
     * Chosen from the clock at each melee swing; when set, the swing animation row is shifted by
     * 12.
     */
    private static boolean altSwing;
    /**
     * Player restart tile as [tileX, tileY, facing], written by load and setSpawn and read by
     * resetLevel.
     */
    public static int[] spawnPos;
    /**
     * locX and locY form the aim point for the player's shots; update eases them halfway toward
     * the current aim target each frame.
     */
    public static int locX;
    public static int locY;
    /**
     * Enemy chosen for ranged auto-aim: updateEnemy picks the nearest visible one within
     * shotRange, and update clears it when ammo runs out, it dies or leaves range.
     */
    public static Actor target;
    /**
     * Whether the selected ammo slot has shots; update recomputes it each frame and updateEnemy
     * clears it when a seen enemy is within hitRange, disabling auto-aim for that frame.
     */
    private static boolean hasAmmo;
    /**
     * Fixed-point pixel position; for most actors worldY is the bottom of the body, which is why
     * hit boxes and collision boxes extend upward from it.
     */
    public int worldX;
    public int worldY;
    /**
     * Fixed-point displacement applied once per frame by moveActors; callers already fold the
     * frame's elapsed time into it.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Millisecond countdown reused per role: attack delay for enemies and the player, knockback
     * time in state 8, trap period, and lifetime of an effect.
     */
    private int cooldown;
    private int facing;
    private int distSq;
    public byte weapon;
    /**
     * For kind-1 enemies the shots left in a volley, for bosses the step of their attack cycle,
     * and for stage 5 and 6 helper members a signed speed of ±2.
     */
    private byte attackPhase;
    public int tileX;
    public int tileY;
    public int spawnTileX;
    public int spawnTileY;
    /**
     * Milliseconds a shot takes to cover its whole displacement; updateProjectile kills the shot
     * once stateTimer passes it.
     */
    private int flightTime;
    public int kind;
    public int dir;
    private int prevDir;
    /**
     * Values used here: 0 idle, 2 melee swing, 3 shooting, 4 moving toward a target, 5 kind-4
     * retreat, 7 dead or dormant, 8 knockback.
     */
    public byte state;
    public boolean visible;
    public boolean nearCamera;
    public int frame;
    /**
     * Milliseconds in the current state, used as the animation clock for frameAt and as a trap's
     * phase timer.
     */
    public int stateTimer;
    /**
     * While positive, tryHit and takeDamage ignore the actor; the player's value also drives the
     * blinking in update.
     */
    private int invulnerableTime;
    public boolean activated;
    public int variant;
    public int health;
    public int maxHealth;
    public boolean alive;
    /**
     * Extra data read by load. For the player it is [melee weapon, selected ammo slot, ammo in
     * slots 2..6 with -1 for not owned, flag bits]; props and enemies read quest ids, rewards,
     * drops or trap settings from it.
     */
    public int[] params;
    /**
     * Copy of the player's params restored by resetLevel in challenge mode and, for slots 1..6, by
     * takeDamage after the stage 3 boss falls.
     */
    public static int[] savedParams;
    /**
     * Point an actor heads toward, or for a projectile the whole displacement from origin over its
     * flight; originX and originY hold a projectile's start.
     */
    public int targetX;
    public int targetY;
    public int originX;
    public int originY;
    // what a special arrow did to it (-1 none, 0 burning, 1 frozen, 2 stunned, 3 blast, ...) and the ms since
    public byte status;
    public int statusTime;
    /**
     * Set true at the start of update and cleared by any enemy near a swinging player, which skips
     * the door and chest pass in that frame.
     */
    private static boolean inRange;
    private static int spawnFacing;
    public static Actor[] pickups;
    /**
     * Next slot of the 32-entry pickups ring that takeDamage fills with dropped items.
     */
    private static int pickupIndex;
    public static int shieldCharges;
    /**
     * Ring of the last 16 dead actors; recentIndex wraps with & 0xf and recentCount stops at 16.
     */
    public static Actor[] recentDead;
    private static int recentIndex;
    public static int recentCount;
    public static int rewardCount;
    /**
     * Reward ids for the canvas to show, allocated lazily by queueReward; index 0 is skipped
     * because the count is incremented before each store.
     */
    public static int[] rewardQueue;

    static {
        attackDelays = new int[]{200, 400};
        shielded = false;
        resetInventory = false;
        spawnPos = new int[3];
        pickupIndex = 0;
    }

    /**
     * Must run before any other static method: it binds the canvas and builds the projectile,
     * pickup and effect pools that update, spawnShot and spawnEffect index without null checks.
     */
    public static final void initGame(QuestCanvas cv) {
        Actor.canvas = cv;
        Actor.shielded = false;
        // Maximum health grows by 2 for each unit stored in configBytes[2], for example 384 + (3
        // << 1) = 390.
        Actor.playerMaxHealth = (short) (384 + (GameCore.configBytes[2] << 1));
        Actor.lives = GameCore.configBytes[1];
        Actor.slotCounters = new int[5];
        for (int i = 0; i < 5; i++) {
            Actor.slotCounters[i] = 0;
        }
        Actor.shotOffsetX = new int[8];
        Actor.shotOffsetY = new int[8];
        Actor.shotOffsetX[0] = 0;
        Actor.shotOffsetY[0] = -31;
        Actor.shotOffsetX[2] = 0;
        Actor.shotOffsetY[2] = 6;
        Actor.shotOffsetX[1] = 13;
        Actor.shotOffsetY[1] = -14;
        Actor.shotOffsetX[3] = -13;
        Actor.shotOffsetY[3] = -14;
        Actor.shotOffsetX[5] = 19;
        Actor.shotOffsetY[5] = 0;
        Actor.shotOffsetX[6] = -20;
        Actor.shotOffsetY[6] = 0;
        Actor.shotOffsetX[4] = 19;
        Actor.shotOffsetY[4] = -20;
        Actor.shotOffsetX[7] = -20;
        Actor.shotOffsetY[7] = -20;
        // Converts the pixel offsets to the same fixed point as worldX and worldY.
        for (int i2 = 0; i2 < 8; i2++) {
            Actor.shotOffsetX[i2] <<= 10;
            Actor.shotOffsetY[i2] <<= 10;
        }
        // Pickups are kind-31 actors reused through pickupIndex; constructing them also rewrites
        // the static tables in the constructor.
        Actor.pickups = new Actor[32];
        int i3 = Actor.pickups.length;
        while (--i3 >= 0) {
            Actor.pickups[i3] = new Actor((short) 0, (short) 0, (byte) 31, (byte) 0);
        }
        Actor.shieldCharges = 0;
        Actor.effectIndex = 0;
        Actor.effects = new Actor[8];
        for (short i6 = 0; i6 < Actor.effects.length; i6++) {
            Actor.effects[i6] = new Actor(i6, (short) 0, (byte) 0, (byte) 0);
            // Effects start dead so update skips them until spawnEffect reuses a slot.
            Actor.effects[i6].alive = false;
            Actor.effects[i6].variant = 0;
        }
        Actor.projectiles = new Actor[32];
        for (int i7 = 0; i7 < Actor.projectiles.length; i7++) {
            // Shot slots start dead; spawnShot revives them and overwrites the kind, weapon and
            // motion fields.
            Actor.projectiles[i7] = new Actor((short) i7, (short) 0, (byte) 2, (byte) 0);
            Actor.projectiles[i7].alive = false;
            Actor.projectiles[i7].frame = 24;
        }
        Actor.projectileIndex = 0;
        Actor.recentDead = new Actor[16];
        Actor.recentCount = 0;
        Actor.recentIndex = 0;
    }

    /**
     * Drops the per-level references so the next level can set actors, collision tables and the
     * boss afresh; the pools built by initGame are kept.
     */
    public static final void clearLevel() {
        Actor.savedMain = null;
        Actor.mainActor = null;
        if (Actor.actors != null) {
            for (int i = 0; i < Actor.actors.length; i++) {
                Actor.actors[i] = null;
            }
        }
        Actor.actors = null;
        Actor.solid = null;
        Actor.solidB = null;
        Actor.group = null;
    }

    /**
     * Releases everything initGame built and then the per-level data; after this, update and spawn
     * methods must not run until initGame is called again.
     */
    public static final void shutdown() {
        if (Actor.projectiles != null) {
            for (int i = 0; i < Actor.projectiles.length; i++) {
                Actor.projectiles[i] = null;
            }
        }
        Actor.projectiles = null;
        if (Actor.pickups != null) {
            for (int i2 = 0; i2 < Actor.pickups.length; i2++) {
                Actor.pickups[i2] = null;
            }
        }
        Actor.pickups = null;
        if (Actor.effects != null) {
            for (int i3 = 0; i3 < Actor.effects.length; i3++) {
                Actor.effects[i3] = null;
            }
        }
        Actor.effects = null;
        Actor.shotOffsetX = null;
        Actor.shotOffsetY = null;
        Actor.canvas = null;
        clearLevel();
    }

    /**
     * Tests the collision mask of the quarter tile under a pixel position.
     */
    private static final boolean isBlocked(int blockedBit, int px, int py) {
        int nx = px / 26;
        int ny = py / 26;
        // Each tile splits into four 13-pixel quarters, and the quarter selects a bit pair: pixel
        // (40, 10) lies in tile (1, 0), right half and top half, so with blockedBit 2 the tested
        // mask is 2 << 2 = 8.
        int shiftX = px - nx * 26 < 13 ? 0 : 2;
        int shiftY = py - ny * 26 < 13 ? 0 : 4;
        if (ny < canvas.tileMap.length && ny >= 0) {
            if (nx < canvas.tileMap[0].length && nx >= 0) {
                int mapy = canvas.tileMap[ny][nx];
                // Shift precedence is lower than addition, so this is blockedBit << (shiftX +
                // shiftY).
                int bitGroup = blockedBit << shiftX + shiftY;
                // A tile id of 0 blocks nothing, positive ids read solid and negative ids read
                // solidB at the negated index.
                if (mapy > 0) {
                    if ((solid[mapy] & bitGroup) != 0) {
                        return true;
                    }
                    return false;
                }
                if (mapy < 0) {
                    if ((solidB[-mapy] & bitGroup) != 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            // Points outside the map count as blocked, so rays and movement stop at the map edge.
            return true;
        }
        return true;
    }

    /**
     * Every construction rewrites the shared static speed, damage, range and enemy health tables
     * with the same values, so they are set once initGame has built its first pooled actor.
     */
    public Actor(short variant, short health, byte kind, byte direction) {
        baseSpeed = 90;
        speedScale = 90 - (baseSpeed >> 1);
        weaponDamage = new int[11];
        weaponDamage[0] = 128;
        weaponDamage[1] = 256;
        weaponDamage[2] = 256;
        weaponDamage[3] = 192;
        weaponDamage[4] = 512;
        weaponDamage[5] = 128;
        weaponDamage[6] = 64;
        weaponDamage[7] = 128;
        weaponDamage[8] = 64;
        weaponDamage[9] = 0;
        weaponDamage[10] = 384;
        shotRange = 93184;
        travelSpeed = 1700;
        enemyHealth = new short[3][4];
        enemyHealth[0][0] = 256;
        enemyHealth[1][0] = 256;
        enemyHealth[2][0] = 384;
        enemyHealth[0][1] = 256;
        enemyHealth[1][1] = 384;
        enemyHealth[2][1] = 512;
        enemyHealth[0][2] = 256;
        enemyHealth[1][2] = 512;
        enemyHealth[2][2] = 640;
        enemyHealth[0][3] = 256;
        enemyHealth[1][3] = 512;
        enemyHealth[2][3] = 512;
        sightRange = 33280;
        reachRangeLong = 39936;
        reachRangeShort = 26624;
        // hitRange is sightRange plus 13 pixels, 46592 in fixed point.
        hitRange = sightRange + 13312;
        this.health = health;
        this.maxHealth = health;
        this.variant = variant;
        this.state = 0;
        this.kind = kind;
        this.alive = true;
        this.activated = false;
        this.prevDir = direction;
        this.dir = direction;
        this.frame = 0;
        this.facing = this.dir;
        this.distSq = 0;
    }

    /**
     * Reads one actor record: kind byte, parameter count, that many parameter bytes, then tile x
     * and y. Any read failure returns false, leaving the fields set so far.
     */
    public final boolean load(DataInputStream dis) {
        try {
            // The random facing is drawn before reading, so every loaded actor starts with frame
            // equal to one of the 8 directions.
            this.dir = (byte) GameCore.nextRandom(8);
            this.kind = dis.readByte();
            int numParams;
            if ((numParams = dis.readUnsignedByte()) > 0) {
                this.params = new int[numParams];
            }
            for (int i = 0; i < numParams; i++) {
                // Each parameter is stored off by one, so a raw 0 becomes -1, which the rest of
                // the class reads as none.
                this.params[i] = dis.readUnsignedByte() - 1;
            }
            this.tileX = dis.readUnsignedByte();
            this.tileY = dis.readUnsignedByte();
            this.spawnTileX = this.tileX;
            this.spawnTileY = this.tileY;
            // Actors stand at the horizontal center of their tile and 21 pixels down it, for
            // example tile (2, 3) gives pixel (65, 99) before the shift.
            this.worldX = this.tileX * 26 + 13 << 10;
            this.worldY = this.tileY * 26 + 21 << 10;
            this.originX = this.worldX;
            this.originY = this.worldY;
            this.health = this.maxHealth;
            this.frame = this.dir;
            // The player discards any parameters from the stream and gets a fresh 8-entry layout;
            // spawnPos takes its tile so resetLevel can return it there.
            if (this.kind == 0) {
                this.maxHealth = playerMaxHealth;
                this.health = playerMaxHealth;
                this.params = new int[8];
                spawnPos[0] = this.tileX;
                spawnPos[1] = this.tileY;
                spawnFacing = 0;
                this.dir = 0;
                this.maxHealth = playerMaxHealth;
                this.health = playerMaxHealth;
                // params[0] is still 0 in the fresh array, so the player starts with melee weapon
                // 0.
                this.weapon = (byte) this.params[0];
                // Slot 2 is selected and ammo slots 2..6 are marked -1, not owned, until
                // collectItem fills them.
                this.params[1] = 2;
                this.params[6] = -1;
                this.params[3] = -1;
                this.params[5] = -1;
                this.params[4] = -1;
                this.params[2] = -1;
                player = this;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * visible means inside the view plus 13 pixels sideways and 26 vertically; many updates,
     * collisions and interactions are skipped for actors that are not visible.
     */
    public final void updateVisibility() {
        this.visible = this.worldX >> 10 > canvas.viewX - 13 && this.worldX >> 10 < canvas.viewX + GameCore.maxWidth + 13 && this.worldY >> 10 > canvas.viewY - 26
                && this.worldY >> 10 < canvas.viewY + GameCore.maxHeight + 26;
        // nearCamera uses an inner box shrunk by 30% of the screen per side: with a width of 240
        // the x range is viewX + 59 to viewX + 181.
        this.nearCamera = this.worldX >> 10 > canvas.viewX + GameCore.maxWidth * 3 / 10 - 13 && this.worldX >> 10 < canvas.viewX - GameCore.maxWidth * 3 / 10 + GameCore.maxWidth + 13
                && this.worldY >> 10 > canvas.viewY + GameCore.maxHeight * 3 / 10 - 26 && this.worldY >> 10 < canvas.viewY - GameCore.maxHeight * 3 / 10 + GameCore.maxHeight + 26;
    }

    /**
     * Kind-1 ranged attack: each call faces the player, stops, and either fires one shot or, when
     * the volley is spent, reloads three shots and doubles the wait.
     */
    private final void fireAtPlayer() {
        this.cooldown = attackDelays[this.weapon] << 1;
        this.stateTimer = 0;
        this.facing = this.dir = directionOf(player.worldX - this.worldX, player.worldY - this.worldY);
        this.velocityY = 0;
        this.velocityX = 0;
        // With weapon 0 the wait is 200 << 1 = 400 ms after each shot, and 800 ms after the reload
        // step.
        if (this.attackPhase > 0) {
            // The shot is aimed 13 pixels above targetX and targetY; spawnShot also sets this
            // actor's state to 3.
            spawnShot(this.worldX + shotOffsetX[this.facing], this.worldY + shotOffsetY[this.facing], this.targetX, this.targetY - 13312);
            this.attackPhase--;
            return;
        }
        this.attackPhase = 3;
        this.cooldown <<= 1;
    }

    /**
     * Sets state 4 and a velocity from this actor toward targetX, targetY, built by
     * GameCore.normalizedVector from the pixel offset and i times the enemy speed; kind 5 uses
     * half speed.
     */
    private final void moveToTarget(int i) {
        this.prevDir = this.dir;
        this.state = 4;
        int[] normalizedVector = GameCore.normalizedVector(this.targetX - this.worldX >> 10, this.targetY - this.worldY >> 10, i * (this.kind == 5 ? speedScale >> 1 : speedScale));
        this.velocityX = normalizedVector[0] >> 10;
        this.velocityY = normalizedVector[1] >> 10;
    }

    /**
     * Per-frame logic for kinds 1..5 and for bosses in updateBoss: ticks timers and status, lets
     * the swinging player hit this actor, checks line of sight, picks the auto-aim target, then
     * chases, attacks or idles by kind. i is the elapsed milliseconds.
     */
    private final void updateEnemy(int i) {
        this.statusTime += i;
        // Dead actors only run their corpse timers: status is cleared after 600 ms unless it is 5,
        // and after 1200 ms the actor goes to state 7, hidden and inactive.
        if (!this.alive) {
            this.stateTimer += i;
            if (this.status != 5 && this.statusTime > 600) {
                this.status = -1;
            }
            if (this.stateTimer > 1200) {
                this.state = 7;
                this.visible = false;
                this.activated = false;
                this.status = -1;
            }
            return;
        }
        // A status lasts 2000 ms; burning deals 64 once when it ends, and being frozen halves the
        // step used for every timer below.
        if (this.status >= 0) {
            if (this.statusTime > 2000) {
                if (this.status == 0) {
                    takeDamage(64);
                    if (!this.alive) {
                        return;
                    }
                }
                this.status = -1;
            } else if (this.status == 1) {
                i >>= 1;
            }
        }
        this.cooldown -= i;
        this.invulnerableTime -= i;
        // The player's swing is resolved here, per enemy, once the player's cooldown has run out;
        // inRange is cleared so update does not also try to open props with that swing.
        if (player.state == 2 && this.state != 8 && Math.abs(this.worldX - player.worldX) <= sightRange && Math.abs(this.worldY - player.worldY) <= sightRange) {
            inRange = false;
            if (player.cooldown <= 0 && player.tryHit(this, sightRange, weaponDamage[player.weapon])) {
                return;
            }
        }
        // A stunned actor goes idle after the hit check and does nothing else.
        if (this.status == 2) {
            this.state = 0;
            return;
        }
        int i2 = player.worldX - this.worldX;
        int i3 = player.worldY - this.worldY;
        int i4 = i2 >> 10;
        int i5 = i3 >> 10;
        boolean seesPlayer = false;
        // i6 and i7 are the player's cell on a 13-pixel grid, the same grid sightCell uses.
        int i6 = (player.worldX >> 10) / 13;
        int i7 = (player.worldY >> 10) / 13;
        int rayX = player.worldX - this.worldX >> 10;
        int rayY = player.worldY - this.worldY >> 10;
        int distance = GameCore.isqrt(rayX * rayX + rayY * rayY);
        int fromX = this.worldX >> 10;
        int fromY = this.worldY >> 10;
        int toX = player.worldX >> 10;
        int toY = player.worldY >> 10;
        // a closed door lying across the line of sight
        boolean doorBetween = false;
        // Any visible closed door of kinds 19..22 whose band the segment enemy-to-player spans
        // blocks sight; this compares extents, not an exact intersection.
        for (int i18 = 0; i18 < actors.length; i18++) {
            Actor door = actors[i18];
            if (door.visible && door.alive && door.kind >= 19 && door.kind <= 22) {
                int doorX = (door.worldX >> 10) - 13;
                int doorY = (door.worldY >> 10) - 26;
                int near;
                int far;
                // Even-facing doors span 26 pixels along x within a 13-pixel y band; odd-facing
                // doors are the same turned ninety degrees.
                if ((door.dir & 1) == 0) {
                    near = fromX - doorX;
                    far = toX - doorX;
                    if (fromY < doorY && toY < doorY || fromY > doorY + 13 && toY > doorY + 13) {
                        continue;
                    }
                } else {
                    near = fromY - doorY;
                    far = toY - doorY;
                    if (fromX < doorX && toX < doorX || fromX > doorX + 13 && toX > doorX + 13) {
                        continue;
                    }
                }
                if (near > far) {
                    int swap = near;
                    near = far;
                    far = swap;
                }
                // Example: enemy 10 pixels left of the door's left edge and player 40 pixels right
                // of it gives near -10 and far 40, which overlap 0..26, so the door is between.
                if (far > 0 && near < 26) {
                    doorBetween = true;
                    break;
                }
            }
        }
        // cell where the line of sight ends, packed as (x << 15) + y
        int sightCell;
        // Without a door, the ray from enemy to player is sampled every 6 pixels, testing the
        // bit-2 collision layer, until a blocked point or the player's distance is reached.
        if (!doorBetween) {
            int step = 1;
            while (true) {
                if (step >= distance) {
                    sightCell = ((player.worldX >> 10) / 13 << 15) + (player.worldY >> 10) / 13;
                    break;
                }
                int px = rayX * step / distance + (this.worldX >> 10);
                int py = rayY * step / distance + (this.worldY >> 10);
                if (isBlocked(2, px, py)) {
                    sightCell = (px / 13 << 15) + py / 13;
                    break;
                }
                // For a distance of 20 the samples fall at 1, 7, 13 and 19 pixels; a wall thinner
                // than 6 pixels can lie between two samples.
                step += 6;
            }
        } else {
            // With a door in the way the sight ends in the enemy's own cell, which only matches
            // the player when both share a cell.
            sightCell = (fromX / 13 << 15) + fromY / 13;
        }
        // The enemy sees the player when the sight ends in the player's cell, for example player
        // pixel (130, 60) gives cell (10, 4), packed as (10 << 15) + 4.
        if (i6 == sightCell >> 15 && i7 == (sightCell & 0x7fff)) {
            if (this.kind != 18) {
                this.dir = directionOf(i2, i3);
                // Diagonals collapse to horizontal facings: 4 and 5 become 1 (right), 6 and 7
                // become 3 (left).
                this.dir = (this.dir == 6 ? 3 : this.dir == 4 ? 1 : this.dir) & 3;
            }
            seesPlayer = true;
        }
        if (this.kind != 18 && this.state != 5 && this.state != 8) {
            if (this.prevDir != this.dir) {
                this.prevDir = this.dir;
            }
            this.stateTimer += i;
            if (this.state == 0) {
                this.stateTimer = 0;
            }
            this.dir = (this.dir == 6 ? 3 : this.dir == 4 ? 1 : this.dir) & 3;
            // The animation row is the facing, plus 8 for kind 2, and row 16 for kind 5; idle
            // resets the clock to frame 0 of the row.
            this.frame = canvas.sprites[this.kind].frameAt(this.stateTimer, this.kind == 5 ? 16 : this.dir + (this.kind == 2 ? 8 : 0));
        }
        // Squared distance in pixels; the player's own distSq is reset to 99999 each update and
        // serves as the running minimum.
        this.distSq = i4 * i4 + i5 * i5;
        if (seesPlayer) {
            if (this.state != 5 && this.state != 8) {
                this.targetX = player.worldX;
                this.targetY = player.worldY;
            }
            int i32 = shotRange >> 10;
            // The nearest seen enemy within 91 pixels on both axes becomes target whatever the
            // order: enemies at 900 and then 400 both pass, and 400 is written last.
            if (hasAmmo && Math.abs(i4) <= i32 && Math.abs(i5) <= i32 && this.distSq <= player.distSq) {
                player.distSq = this.distSq;
                target = this;
            }
            // Any seen enemy within 45.5 pixels on both axes cancels auto-aim for the rest of the
            // frame, since later enemies then find hasAmmo false.
            if (Math.abs(i2) < hitRange && Math.abs(i3) < hitRange) {
                if (this.distSq < player.distSq) {
                    player.distSq = this.distSq;
                }
                hasAmmo = false;
                target = null;
            }
        }
        // Bosses stop here; updateBoss drives their movement and attacks.
        if (this.kind == 18) {
            return;
        }
        // Knockback: each frame the actor covers half the remaining distance to its knockback
        // point, and when the 400 ms end a victim whose health is gone is marked dead.
        if (this.state == 8 && this.kind != 5) {
            this.prevDir = this.dir;
            this.velocityX = this.targetX - this.worldX >> 1;
            this.velocityY = this.targetY - this.worldY >> 1;
            if (this.cooldown <= 0) {
                if (this.health <= 0) {
                    this.alive = false;
                }
                this.frame = this.kind == 1 ? 24 : this.kind == 3 ? 30 : this.kind == 2 ? 29 : this.kind == 4 ? 8 : 0;
                this.state = 0;
                this.cooldown = 0;
            }
            return;
        }
        if (seesPlayer) {
            // Attack reach by kind: kind 1 uses 91 pixels, kind 3 uses 39 pixels unless difficulty
            // is 0 (then 26), kinds 2 and 4 use 26, others 0.
            int i34 = this.kind == 1 ? shotRange : this.kind == 3 ? GameCore.difficulty != 0 ? reachRangeLong : reachRangeShort : this.kind == 2 ? reachRangeShort : this.kind == 4 ? reachRangeShort : 0;
            // Kind 5 always chases; it bites for 64 only after staying within 26 pixels on both
            // axes for 600 ms, then again every 1000 ms.
            if (this.kind == 5) {
                moveToTarget(i);
                if (Math.abs(player.worldX - this.worldX) >= 26624 || Math.abs(player.worldY - this.worldY) >= 26624) {
                    this.cooldown = 600;
                    return;
                }
                if (this.cooldown < 0) {
                    player.takeDamage(64);
                    this.cooldown = 1000;
                    return;
                }
            } else if (this.state != 2 && this.state != 3) {
                // State 5 is the kind-4 retreat after a successful charge; it moves back until the
                // cooldown ends, then goes idle.
                if (this.state == 5) {
                    moveToTarget(i);
                    this.state = 5;
                    if (this.cooldown <= 0) {
                        this.state = 0;
                        this.cooldown = 0;
                        return;
                    }
                } else if (this.kind <= 4) {
                    this.dir = (this.dir == 6 ? 3 : this.dir == 4 ? 1 : this.dir) & 3;
                    int abs = Math.abs(i2);
                    int abs2 = Math.abs(i3);
                    // The target moves only halfway along the axis with the larger gap; the other
                    // coordinate keeps the player's value set above.
                    if (abs < abs2) {
                        this.targetY = this.worldY + (i3 >> 1);
                    } else {
                        this.targetX = this.worldX + (i2 >> 1);
                    }
                    if (abs <= i34 && abs2 <= i34) {
                        if (this.cooldown <= 0) {
                            this.stateTimer = 0;
                            this.state = 2;
                            // Attack timing doubles the base delay: a kind-2 enemy waits 200 << 1
                            // = 400 ms, kind 3 gets 520, kind 4 gets 3000.
                            this.cooldown = (this.kind == 4 ? 1500 : attackDelays[this.kind == 1 ? 1 : 0]) << 1;
                            if (this.kind == 3) {
                                this.cooldown += 120;
                            }
                            // Kind 1 aims at a point 26 pixels above the player's position; other
                            // kinds keep their collapsed facing.
                            this.facing = this.kind != 1 ? this.dir : directionOf(player.worldX - this.worldX, player.worldY - this.worldY - 26624);
                            return;
                        }
                    } else {
                        // Out of reach, a melee enemy cannot attack for 150 ms after it next comes
                        // in range.
                        if (this.kind != 1) {
                            this.cooldown = 150;
                        }
                        moveToTarget(i);
                    }
                }
            } else {
                if (this.kind != 4) {
                    if (this.kind == 1) {
                        // The ranged enemy keeps its shooting pose and fires only after the
                        // cooldown is 400 ms overdue, or 500 ms when frozen, so each shot waits
                        // longer than the cooldown itself.
                        if (this.status == 1) {
                            if (this.cooldown <= -500) {
                                fireAtPlayer();
                            }
                        } else if (this.cooldown <= -400) {
                            fireAtPlayer();
                        }
                        // While reloading, the animation clock is held at 256.
                        if (this.attackPhase == 3) {
                            this.stateTimer = 256;
                        }
                    } else if (this.cooldown <= 0) {
                        // Melee kinds strike once when the wind-up ends: 128 damage for kinds 2
                        // and 3, then back to idle.
                        tryHit(player, i34, this.kind == 3 ? 128 : this.kind == 2 ? 128 : 0);
                        this.state = 0;
                        this.frame = canvas.sprites[this.kind].frameAt(0, (this.kind != 3 && this.kind == 2 ? 8 : 0) + 4 + this.facing);
                        return;
                    }
                    this.frame = canvas.sprites[this.kind].frameAt(this.stateTimer, (this.kind != 1 && this.kind != 3 && this.kind == 2 ? 8 : 0) + 4 + this.facing);
                    return;
                }
                moveToTarget(i);
                // Kind 4 charges with a narrow hit box along its facing: moving horizontally it is
                // reach wide and a quarter of reach tall, vertically the reverse.
                if (Math.abs(player.worldX - this.worldX) < ((this.dir & 1) != 0 ? i34 : i34 >> 2)
                        && Math.abs(player.worldY - this.worldY) < ((this.dir & 1) != 0 ? i34 >> 2 : i34)) {
                    player.takeDamage(64);
                    this.cooldown = 300;
                    // After a hit the retreat point is set twice the player offset behind the
                    // enemy, and state 5 carries it there for 300 ms.
                    this.targetX = this.worldX - (i2 << 1);
                    this.targetY = this.worldY - (i3 << 1);
                    moveToTarget(i);
                    this.state = 5;
                    return;
                }
            }
            return;
        }
        // Not seeing the player leaves the enemy idle at its current position.
        this.state = 0;
    }

    /**
     * Hits victim if it is not invulnerable, lies within reach on both axes, and either sits in
     * the attacker's facing quadrant or within 13 pixels on both axes. Props only report the hit;
     * enemies get status, knockback and damage.
     */
    private final boolean tryHit(Actor victim, int reach, int damage) {
        if (victim.invulnerableTime > 0) {
            return false;
        }
        int dx = victim.worldX - this.worldX;
        int dy = victim.worldY - this.worldY;
        byte direction = directionOf(dx >> 10, dy >> 10);
        // A victim's direction d is accepted when the attacker faces d & 3 or (d + 1) & 3: a
        // victim up-right (4) is hit when facing up or right, and one straight right (1) when
        // facing right or down.
        if (this.dir != (direction & 3) && this.dir != (direction + 1 & 3) && (Math.abs(dy) >= 13312 || Math.abs(dx) >= 13312) || Math.abs(dx) >= reach
                || Math.abs(dy) >= reach) {
            return false;
        }
        // Kinds 6..9 and doors 19..22 take no damage here; update uses the true result to open
        // them.
        if (victim.kind >= 6 && victim.kind <= 9 || victim.kind >= 19 && victim.kind <= 22) {
            return true;
        }
        // A hit player turns to face the attacker, with diagonals collapsed as elsewhere.
        if (victim.kind == 0) {
            player.dir = directionOf(-(dx >> 10), -(dy >> 10));
            player.dir = (player.dir == 6 ? 3 : player.dir == 4 ? 1 : player.dir) & 3;
        }
        // Melee weapon 2 sets burning and weapon 3 sets frozen, unless the victim is already
        // stunned.
        if (victim.status != 2) {
            if (this.weapon == 2 || this.weapon == 3) {
                victim.status = this.weapon == 2 ? (byte) 0 : (byte) 1;
                victim.statusTime = 0;
            }
            if (victim.kind != 0 && victim.kind != 18) {
                // The knockback point lies along the line from the player through the victim,
                // built by GameCore.normalizedVector with 26624 (26 pixels), so even a hit from
                // another attacker pushes away from the player.
                int[] normalizedVector = GameCore.normalizedVector(victim.worldX - player.worldX >> 10, victim.worldY - player.worldY >> 10, 26624);
                victim.targetX = victim.worldX + (normalizedVector[0] >> 10);
                victim.targetY = victim.worldY + (normalizedVector[1] >> 10);
                victim.cooldown = KNOCKBACK_TIME;
                victim.state = 8;
                if (victim.kind != 5) {
                    victim.frame = (victim.dir << 1) + (victim.kind == 2 ? 12 : 0);
                }
            }
        }
        int victimFrame = victim.frame;
        victim.takeDamage(damage);
        // A victim killed during knockback is revived with 1000 ms of invulnerability and its
        // frame restored, so it slides out its knockback; the state-8 branch of updateEnemy marks
        // it dead afterwards.
        if (!victim.alive && victim.state == 8 && victim.kind != 5 && this.status != 5) {
            victim.alive = true;
            victim.invulnerableTime = 1000;
            victim.frame = victimFrame;
        }
        spawnEffect(0, victim.worldX, victim.worldY);
        if (player.alive) {
            GameCore.playSound(4, false);
        }
        return true;
    }

    /**
     * Sets the boss health, pose and helper group for the current stage; mainActor must be set,
     * and stage must be one of 0..7, since other stages leave group null.
     */
    public static final void spawnLevel() {
        group = null;
        // Stage 3 boss: 2560 health, no helpers, and a short invulnerability before its attack
        // cycle in updateBoss starts.
        if (stage == 3) {
            mainActor.maxHealth = 2560;
            mainActor.dir = 1;
            mainActor.health = mainActor.maxHealth;
            group = new Actor[0];
            mainActor.frame = 0;
            mainActor.cooldown = 0;
            mainActor.attackPhase = 0;
            mainActor.weapon = 0;
            mainActor.invulnerableTime = 256;
            mainActor.worldY = mainActor.spawnTileY * 26 + 13 << 10;
        } else if (stage == 1) {
            mainActor.maxHealth = 1920;
            mainActor.health = mainActor.maxHealth;
            group = new Actor[0];
            mainActor.dir = 2;
            mainActor.frame = canvas.bossSheet.frameAt(0, mainActor.dir);
        } else if (stage == 6) {
            mainActor.maxHealth = 3840;
            mainActor.health = mainActor.maxHealth;
            group = new Actor[8];
            mainActor.dir = 0;
            mainActor.frame = canvas.bossSheet.frameAt(0, mainActor.dir);
            for (int i2 = 0; i2 < 8; i2++) {
                group[i2] = new Actor((byte) mainActor.variant, (short) 2, (byte) mainActor.kind, (byte) mainActor.dir);
                group[i2].status = -1;
            }
            group[0].dir = 1;
            group[0].attackPhase = 3;
            group[0].frame = canvas.bossSheet.frameAt(0, group[0].dir);
            group[0].worldX = mainActor.worldX;
            group[0].worldY = mainActor.worldY + 53248;
            group[0].tileX = (group[0].worldX >> 10) / 26;
            group[0].tileY = (group[0].worldY >> 10) / 26;
            mainActor.updateBoss(0);
        } else if (stage == 5) {
            mainActor.maxHealth = 2560;
            mainActor.health = mainActor.maxHealth;
            group = new Actor[8];
            for (int i3 = 0; i3 < 8; i3++) {
                group[i3] = new Actor((byte) mainActor.variant, (short) 2, (byte) mainActor.kind, (byte) mainActor.dir);
                group[i3].status = -1;
                GameCore.seedRandom((int) (System.currentTimeMillis() & 0xffffffL));
                group[i3].worldX = canvas.boundLeft << 10;
                group[i3].worldY = canvas.boundBottom + GameCore.screenHeight << 10;
                group[i3].maxHealth = mainActor.maxHealth;
                group[i3].health = mainActor.maxHealth;
                group[i3].tileX = (group[i3].worldX >> 10) / 26;
                group[i3].tileY = (group[i3].worldY >> 10) / 26;
            }
            mainActor.dir = group[0].dir;
            mainActor.frame = group[0].frame;
            mainActor.worldX = group[0].worldX;
            mainActor.worldY = group[0].worldY;
            mainActor.tileX = group[0].tileX;
            mainActor.tileY = group[0].tileY;
            mainActor.updateBoss(0);
        } else if (stage != 0 && stage != 2) {
            if (stage == 4) {
                mainActor.maxHealth = 2560;
                mainActor.health = mainActor.maxHealth;
                group = new Actor[0];
                mainActor.dir = 2;
                mainActor.frame = mainActor.dir;
                mainActor.cooldown = 0;
                mainActor.attackPhase = 0;
                mainActor.weapon = 0;
                mainActor.invulnerableTime = 256;
            } else if (stage == 7) {
                mainActor.maxHealth = 5760;
                mainActor.health = mainActor.maxHealth;
                group = new Actor[0];
                mainActor.dir = 2;
                mainActor.frame = mainActor.dir;
                mainActor.cooldown = 0;
                mainActor.attackPhase = 0;
                mainActor.weapon = 0;
                mainActor.invulnerableTime = 256;
            }
        } else {
            // Stages 0 and 2: a boss of 1280 or 3840 health with 4 dormant kind-5 minions in state
            // 7, which the boss cycle in updateBoss later revives.
            GameCore.seedRandom((int) (System.currentTimeMillis() & 0xffffffL));
            mainActor.maxHealth = (stage == 0 ? 10 : 30) << 7;
            mainActor.health = mainActor.maxHealth;
            group = new Actor[4];
            mainActor.dir = 1;
            mainActor.cooldown = 0;
            mainActor.invulnerableTime = 256;
            mainActor.frame = 4;
            for (int i4 = 0; i4 < 4; i4++) {
                group[i4] = new Actor((byte) mainActor.variant, (short) 2, (byte) 5, (byte) mainActor.dir);
                group[i4].state = 7;
            }
        }
        // groupCount is set last so it matches the array just built; updateBoss loops over
        // groupCount, not group.length, in some branches.
        for (int i5 = 0; i5 < group.length; i5++) {
            group[i5].updateVisibility();
        }
        groupCount = group.length;
    }

    /**
     * Drives the active boss each frame for elapsed time i; a call with i 0 only positions helpers
     * and poses. Shots and helper minions are advanced first, then this actor's own updateEnemy
     * pass, then the stage-specific attack pattern.
     */
    private final void updateBoss(int i) {
        int i2 = speedScale;
        // In stages 0 and 2 minions move 25% faster (45 * 10 / 8 = 56) only while updated here,
        // and the speed is restored right after.
        if (stage == 0 || stage == 2) {
            speedScale = i2 * 10 / 8;
        }
        if (i > 0) {
            int length = projectiles.length;
            while (--length >= 0) {
                // Shots are also tested against the helper group here, since update tests them
                // only against actors.
                if (projectiles[length].alive) {
                    projectiles[length].updateProjectile(i, group);
                }
            }
            for (int i4 = 0; i4 < groupCount; i4++) {
                group[i4].updateVisibility();
                if (group[i4].activated && (stage == 0 || stage == 2)) {
                    group[i4].updateEnemy(i);
                }
                group[i4].statusTime += i;
                if (group[i4].statusTime > 2000) {
                    group[i4].status = -1;
                }
            }
        }
        if (stage == 0 || stage == 2) {
            speedScale = i2;
        }
        // In stages 1 and 6 the boss runs updateEnemy as a kind-3 melee enemy; the kind is set
        // back to 18 right after.
        if (stage == 1 || stage == 6) {
            this.kind = 3;
        }
        if (i > 0) {
            updateEnemy(i);
        }
        if (this.kind != 18) {
            this.kind = 18;
        }
        if (!mainActor.alive) {
            return;
        }
        // Stage 3 keeps the player at least 13 pixels right of the boss.
        if (stage == 3) {
            if (player.worldX < mainActor.worldX + 13312) {
                player.worldX = mainActor.worldX + 13312;
            }
            this.cooldown -= i;
            if (this.cooldown < 0) {
                // Attack cycle: 0 wind-up, 1 close strike at 13 pixels, 2 wide strike at 32 pixels
                // with an effect on a miss, 3 an invulnerable phase, 4 a pause that rewinds to 0,
                // which the increment turns into 1, so phase 0 runs only once.
                if (this.attackPhase == 0) {
                    this.frame = 1;
                    // The low bits of the clock add jitter, here 750 to 1005 ms.
                    this.cooldown = 750 + (int) (System.currentTimeMillis() & 0xffL);
                    this.invulnerableTime = 0;
                } else if (this.attackPhase == 1) {
                    this.frame = 2;
                    this.cooldown = 200 + (int) (System.currentTimeMillis() & 0x3fL);
                    tryHit(player, 13312, weaponDamage[0]);
                    this.invulnerableTime = 0;
                } else if (this.attackPhase == 2) {
                    this.frame = 3;
                    this.cooldown = 3000 + (int) (System.currentTimeMillis() & 0xffL);
                    if (!tryHit(player, 32768, weaponDamage[0])) {
                        spawnEffect(0, this.worldX + 29696, this.worldY - 13312);
                    }
                    this.invulnerableTime = 0;
                } else if (this.attackPhase == 3) {
                    this.frame = 2;
                    this.cooldown = 175 + (int) (System.currentTimeMillis() & 0x3fL);
                    this.invulnerableTime = 9999;
                } else if (this.attackPhase == 4) {
                    this.frame = 1;
                    this.cooldown = 400 + (int) (System.currentTimeMillis() & 0x7fL);
                    this.attackPhase = 0;
                    this.invulnerableTime = 0;
                }
                this.attackPhase++;
                return;
            }
        } else if (stage != 1) {
            if (stage == 6) {
                // The head moves i * attackPhase << 5 per frame: at speed 2 and i of 16 that is
                // 1024, one pixel.
                group[0].worldX += i * group[0].attackPhase << 5;
                // Once the head is half a screen past the arena, a clock bit picks the side it
                // re-enters from at the player's height, with facing and speed sign set to match.
                if (group[0].worldX >> 10 < canvas.boundLeft - GameCore.halfWidth || group[0].worldX >> 10 > canvas.boundRight + GameCore.halfWidth) {
                    if ((System.currentTimeMillis() & 1L) == 0L) {
                        group[0].attackPhase = -2;
                        group[0].dir = 3;
                        group[0].worldX = canvas.boundRight + GameCore.halfWidth << 10;
                    } else {
                        group[0].attackPhase = 2;
                        group[0].dir = 1;
                        group[0].worldX = canvas.boundLeft - GameCore.halfWidth << 10;
                    }
                    group[0].worldY = player.worldY;
                }
                group[0].stateTimer += i;
                group[0].frame = canvas.bossSheet.frameAt(group[0].stateTimer, group[0].dir);
                for (int i6 = 0; i6 < groupCount; i6++) {
                    if (i6 > 0) {
                        // Members 1..3 follow the head in a block built from the low two bits of
                        // the index: member 3 sits 39 pixels right and 26 lower, less the 13-pixel
                        // lift used for the first four.
                        group[i6].dir = i6 < 4 ? group[0].dir : group[0].dir + 2 & 3;
                        int i7 = i6 & 3 & 1;
                        int i8 = (i6 & 3 & 2) >> 1;
                        int i9 = (group[0].worldX >> 10) + (i7 * 26 + (i8 * 26 >> 1));
                        int i10 = (group[0].worldY >> 10) + i8 * 26;
                        if (i6 < 4) {
                            group[i6].worldX = i9 << 10;
                            group[i6].worldY = i10 - 13 << 10;
                        } else {
                            // Members 4..7 mirror that layout across the arena horizontally, face
                            // the opposite way and sit 13 pixels lower, so the snake appears on
                            // both sides.
                            group[i6].worldX = canvas.boundRight - (i9 - canvas.boundLeft) << 10;
                            group[i6].worldY = i10 + 13 << 10;
                        }
                    }
                    group[i6].frame = canvas.bossSheet.frameAt(group[0].stateTimer + i6 * 1337, group[i6].dir);
                    group[i6].tileX = group[i6].worldX / 26 >> 10;
                    group[i6].tileY = group[i6].worldY / 26 >> 10;
                    if (i > 0) {
                        group[i6].tryHit(player, 13312, weaponDamage[5]);
                    }
                }
                return;
            }
            // Stage 5: members 0..3 fly straight passes and members 4..7 trail them 13 pixels down
            // and right; mainActor copies member 0's position and frame at the end.
            if (stage == 5) {
                for (int i27 = 0; i27 < group.length; i27++) {
                    if (i27 < 4 && (group[i27].worldX >> 10 < canvas.boundLeft - GameCore.halfWidth || group[i27].worldX >> 10 > canvas.boundRight + GameCore.halfWidth
                            || group[i27].worldY >> 10 < canvas.boundTop - GameCore.halfHeight || group[i27].worldY >> 10 > canvas.boundBottom + GameCore.halfHeight)) {
                        group[i27].status = -1;
                        // A leader leaving the arena by half a screen restarts with a ±26 pixel
                        // offset, crossing horizontally at the player's height (or the arena
                        // middle before the fight is active) or vertically at the player's x.
                        int nextRandom = GameCore.nextRandom(52) - 26 << 10;
                        if ((GameCore.nextRandom(7) & 1) == 0) {
                            if (!mainActor.activated) {
                                group[i27].worldY = canvas.boundTop + (canvas.boundBottom - canvas.boundTop) / 2 << 10;
                            } else {
                                group[i27].worldY = player.worldY;
                            }
                            group[i27].worldY += nextRandom;
                            if ((GameCore.nextRandom(3) & 1) == 0) {
                                group[i27].worldX = canvas.boundRight + 26 << 10;
                                group[i27].dir = 3;
                                group[i27].attackPhase = -2;
                            } else {
                                group[i27].worldX = canvas.boundLeft - 26 << 10;
                                group[i27].dir = 1;
                                group[i27].attackPhase = 2;
                            }
                        } else {
                            if (!mainActor.activated) {
                                group[i27].worldX = canvas.boundLeft + (canvas.boundRight - canvas.boundLeft) / 2 << 10;
                            } else {
                                group[i27].worldX = player.worldX;
                            }
                            group[i27].worldX += nextRandom;
                            if ((GameCore.nextRandom(3) & 1) == 0) {
                                group[i27].worldY = canvas.boundBottom + 26 << 10;
                                group[i27].dir = 0;
                                group[i27].attackPhase = -2;
                            } else {
                                group[i27].worldY = canvas.boundTop - 26 << 10;
                                group[i27].dir = 2;
                                group[i27].attackPhase = 2;
                            }
                        }
                    }
                    if (group[i27].dir != 0 && group[i27].dir != 2) {
                        // Speed is i times the leader's ±2 plus 0..7 from the clock, all shifted
                        // by 5, so passes vary slightly in speed.
                        group[i27].worldX += i * group[i27 & 3].attackPhase + (System.currentTimeMillis() & 7L) << 5;
                    } else {
                        group[i27].worldY += i * group[i27 & 3].attackPhase + (System.currentTimeMillis() & 7L) << 5;
                    }
                    if (i27 > 3) {
                        group[i27].worldX = group[i27 & 3].worldX + 13312;
                        group[i27].worldY = group[i27 & 3].worldY + 13312;
                    }
                    group[i27].tileX = group[i27].worldX / 26 >> 10;
                    group[i27].tileY = group[i27].worldY / 26 >> 10;
                    group[i27].frame = canvas.bossSheet.frameAt(mainActor.stateTimer + i27 * 1337, group[i27 & 3].dir);
                    if (i > 0) {
                        group[i27].tryHit(player, 13312, weaponDamage[0]);
                        Actor member = group[i27];
                        boolean struck;
                        // Members are hit by the swinging player the same way updateEnemy does it
                        // for ordinary enemies.
                        if (player.state == 2 && Math.abs(member.worldX - player.worldX) <= sightRange && Math.abs(member.worldY - player.worldY) <= sightRange) {
                            inRange = false;
                            if (player.cooldown <= 0) {
                                struck = player.tryHit(member, sightRange, weaponDamage[player.weapon]);
                            } else {
                                struck = false;
                            }
                        } else {
                            struck = false;
                        }
                        // The boss becomes invulnerable for one swing time after any member is
                        // struck. Members carry the boss's kind, so if that is 18 their damage
                        // goes to mainActor's health, and one swing cannot count for several
                        // members.
                        if (struck) {
                            mainActor.invulnerableTime = attackDelays[0];
                        }
                    }
                }
                mainActor.stateTimer += i;
                mainActor.dir = group[0].dir;
                mainActor.frame = group[0].frame;
                mainActor.worldX = group[0].worldX;
                mainActor.worldY = group[0].worldY;
                mainActor.tileX = group[0].tileX;
                mainActor.tileY = group[0].tileY;
                return;
            }
            if (stage != 0 && stage != 2) {
                // Stages 4 and 7 charge: phase 0 aims and launches, phase 1 slides for 2000 ms,
                // phase 2 recovers (stage 7 also strikes and explodes), then the phase wraps to 0.
                if (stage == 4 || stage == 7) {
                    this.cooldown -= i;
                    if (this.cooldown < 0) {
                        if (this.attackPhase == 0) {
                            this.dir = directionOf(player.worldX - mainActor.worldX, player.worldY - mainActor.worldY);
                            this.frame = this.dir;
                            this.cooldown = 2000;
                            if (stage == 7) {
                                this.invulnerableTime = this.cooldown;
                            }
                            int abs = Math.abs(player.worldX - mainActor.worldX >> 10);
                            int abs2 = Math.abs(player.worldY - mainActor.worldY >> 10);
                            int isqrt = GameCore.isqrt(abs * abs + abs2 * abs2);
                            if (stage == 4) {
                                // Stage 4 overshoots: a distance of 80 pixels becomes 80 + 20 + 26
                                // = 126.
                                isqrt += (isqrt >> 2) + 26;
                            }
                            int[] normalizedVector = GameCore.normalizedVector(player.worldX - mainActor.worldX >> 10, player.worldY - mainActor.worldY >> 10, isqrt << 4);
                            this.velocityX = normalizedVector[0] >> 10;
                            this.velocityY = normalizedVector[1] >> 10;
                        } else if (this.attackPhase == 2) {
                            this.dir = directionOf(player.worldX - mainActor.worldX, player.worldY - mainActor.worldY);
                            this.invulnerableTime = 0;
                            if (stage == 7) {
                                tryHit(player, 53248, weaponDamage[5]);
                                // The stage 7 blast is centred 40 pixels ahead along the facing
                                // (28 per axis on a diagonal) with a 26-pixel radius.
                                int i11 = dirDx[this.dir] * 40 >> 10 << 10;
                                int i12 = dirDy[this.dir] * 40 >> 10 << 10;
                                explodeAt(this.worldX + i11, this.worldY + i12, 26624);
                                this.cooldown = 4000;
                                this.frame = 8 + this.dir;
                            } else {
                                this.cooldown = 2000;
                            }
                            this.velocityX = 0;
                            this.velocityY = 0;
                            // Setting -1 before the shared increment returns the cycle to phase 0.
                            this.attackPhase = -1;
                        }
                        this.attackPhase++;
                    }
                    if (this.attackPhase == 1) {
                        // Speed scales with the remaining cooldown, from 2000/1500 of the launch
                        // velocity down to zero, so the charge slows to a stop.
                        this.worldX += this.velocityX * this.cooldown / 1500 * i >> 4;
                        this.worldY += this.velocityY * this.cooldown / 1500 * i >> 4;
                        tryHit(player, 13312, weaponDamage[0]);
                        // During the first second of the charge, effects appear 13 pixels ahead in
                        // each 128 ms window where bit 7 of the cooldown is set; stateTimer marks
                        // that one was already spawned in the current window.
                        if (this.cooldown > 1000 && (this.cooldown & 0xff) > 127) {
                            int i11 = dirDx[this.dir] * 26 >> 10 << 9;
                            int i12 = dirDy[this.dir] * 26 >> 10 << 9;
                            if (this.stateTimer != 1) {
                                spawnEffect(1, this.worldX + i11, this.worldY + i12);
                            }
                            this.stateTimer = 1;
                            return;
                        }
                        this.stateTimer = 0;
                    }
                }
            } else {
                // Stages 0 and 2: the boss stays hidden and invulnerable while any minion lives
                // (rechecking every 200 ms), shows as vulnerable once all four are down, and after
                // 3000 ms (stage 0) or 4000 ms (stage 2) summons them again and teleports.
                mainActor.cooldown -= i;
                if (mainActor.cooldown < 0 && mainActor.frame != 26) {
                    int i13 = 0;
                    for (int i14 = 0; i14 < 4; i14++) {
                        // A minion counts as down when dormant in state 7 or shown with frame 0.
                        if (group[i14].state == 7 || group[i14].frame == 0) {
                            i13++;
                        }
                    }
                    if (i13 != 4) {
                        mainActor.cooldown = 200;
                        mainActor.invulnerableTime = mainActor.cooldown;
                        return;
                    }
                    mainActor.frame = 26;
                    mainActor.invulnerableTime = 0;
                } else if (mainActor.cooldown < (stage == 0 ? -3000 : -4000) && mainActor.frame != 25) {
                    boolean respawned = false;
                    for (int i16 = 0; i16 < group.length; i16++) {
                        if (group[i16].state == 7 || group[i16].frame == 0) {
                            group[i16].status = 4;
                            group[i16].statusTime = 1000;
                            int i17 = canvas.boundLeft + 78;
                            int i18 = canvas.boundRight - 78;
                            int i19 = canvas.boundTop + 78;
                            int i20 = canvas.boundBottom - 52;
                            // pick a free spot not overlapping another living member
                            int i21 = 1;
                            while (i21 > 0) {
                                i21 = 0;
                                group[i16].worldX = i17 + GameCore.nextRandom(i18 - i17) << 10;
                                group[i16].worldY = i19 + GameCore.nextRandom(i20 - i19) << 10;
                                for (int i22 = 0; i22 < group.length; i22++) {
                                    if (i22 != i16 && group[i22].alive && group[i22].worldX > group[i16].worldX - 26624 && group[i22].worldX < group[i16].worldX + 26624
                                            && group[i22].worldY > group[i16].worldY - 26624 && group[i22].worldY < group[i16].worldY + 26624) {
                                        i21++;
                                    }
                                }
                            }
                            group[i16].tileX = (group[i16].worldX >> 10) / 26;
                            group[i16].tileY = (group[i16].worldY >> 10) / 26;
                            group[i16].frame = 24 + (i16 & 1);
                            // Revived minions have 1 health in stage 0, and in stage 2 one more
                            // than the player's melee damage, so one swing is never enough.
                            group[i16].maxHealth = stage == 0 ? 1 : weaponDamage[player.params[0]] + 1;
                            group[i16].health = group[i16].maxHealth;
                            group[i16].activated = true;
                            group[i16].alive = true;
                            respawned = true;
                        }
                    }
                    // The teleport spawns an explosion effect at both the old and new positions
                    // and makes the boss invulnerable for 2000 ms.
                    if (respawned) {
                        mainActor.frame = 25;
                        mainActor.cooldown = 2000;
                        mainActor.invulnerableTime = mainActor.cooldown;
                        spawnEffect(2, mainActor.worldX, mainActor.worldY);
                        int i23 = canvas.boundLeft + 26;
                        int i24 = canvas.boundRight - 26;
                        mainActor.worldX = i23 + GameCore.nextRandom(i24 - i23) << 10;
                        int i25 = canvas.boundTop + 78;
                        int i26 = canvas.boundBottom - 26;
                        mainActor.worldY = i25 + GameCore.nextRandom(i26 - i25) << 10;
                        mainActor.tileX = mainActor.worldX / 26 >> 10;
                        mainActor.tileY = mainActor.worldY / 26 >> 10;
                        spawnEffect(2, mainActor.worldX, mainActor.worldY);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Applies damage unless the actor is invulnerable; kind-18 actors also respect mainActor's
     * invulnerability. Enemies and bosses may die here with drops and quest updates; the player
     * loses health or a shield charge and may lose a life.
     */
    private void takeDamage(int amount) {
        if (this.invulnerableTime <= 0 && (this.kind != 18 || mainActor.invulnerableTime <= 0)) {
            if (this.kind > 0 && this.kind < 6 || this.kind == 18) {
                // Every kind-18 actor, including helper members, subtracts from mainActor's
                // health, so the boss and its group share one pool.
                if (this.kind == 18) {
                    mainActor.health -= amount;
                } else {
                    this.health -= amount;
                    this.invulnerableTime = 0;
                }
                if (this.status == 2) {
                    this.velocityY = 0;
                    this.velocityX = 0;
                }
                boolean bossDefeated = false;
                if (this.kind == 18 && mainActor.health <= 0) {
                    bossDefeated = true;
                }
                // Helpers with their own health still at 2 die through bossDefeated when the
                // shared pool runs out.
                if (this.health <= 0 || bossDefeated) {
                    this.frame = this.kind == 1 ? 24 : this.kind == 3 ? 30 : this.kind == 2 ? 29 : this.kind == 4 ? 8 : 0;
                    // A kill during a stun that has lasted 400..1600 ms leaves status 5, which
                    // updateEnemy keeps past its 600 ms corpse clearing; other stunned kills get
                    // status 1.
                    if (this.status == 2) {
                        if (this.statusTime > 400 && this.statusTime <= 1600) {
                            this.status = 5;
                        } else {
                            this.status = 1;
                        }
                    } else {
                        this.status = -1;
                    }
                    this.statusTime = 0;
                    this.stateTimer = 0;
                    this.alive = false;
                    // In stages 1 and 6 with the boss active, every dying actor becomes kind 18
                    // and takes the boss branch below; the stage 1 and 6 boss runs as kind 3
                    // inside updateEnemy, so its own death lands there too.
                    if ((stage == 1 || stage == 6) && mainActor.activated) {
                        this.kind = 18;
                    }
                    if (this.kind == 5) {
                        spawnEffect(1, this.worldX, this.worldY);
                    }
                    if (this == target) {
                        target = null;
                    }
                    GameCore.playSound(6, false);
                    // Ordinary enemy deaths enter the recent list (except kind 5) and drop their
                    // carried items.
                    if (this.kind <= 5) {
                        if (this.kind != 5) {
                            addRecent(this);
                        }
                        if (this.params != null) {
                            // drop the carried items
                            for (int i2 = this.params[0] == -1 ? 1 : 2; i2 < this.params.length; i2++) {
                                short item = (short) this.params[i2];
                                if (item >= 0) {
                                    pickups[pickupIndex].alive = true;
                                    pickups[pickupIndex].visible = true;
                                    pickups[pickupIndex].variant = item;
                                    pickups[pickupIndex].worldX = this.worldX;
                                    pickups[pickupIndex].worldY = this.worldY;
                                    pickups[pickupIndex].tileX = (this.worldX >> 10) / 26;
                                    pickups[pickupIndex].tileY = (this.worldY >> 10) / 26;
                                    pickups[pickupIndex].frame = item + 20;
                                    // The pickup ring wraps at 32, overwriting the oldest drop.
                                    pickupIndex = ++pickupIndex % pickups.length;
                                }
                            }
                            return;
                        }
                    } else if (this.kind == 18) {
                        // The boss corpse frame depends on the stage: 30 for 1 and 6, 24 for 0 and
                        // 2, 0 for 3, 8 for 5; other stages keep the current frame.
                        if (stage != 1 && stage != 6) {
                            if (stage != 0 && stage != 2) {
                                if (stage == 3) {
                                    mainActor.frame = 0;
                                } else if (stage == 5) {
                                    mainActor.frame = 8;
                                }
                            } else {
                                mainActor.frame = 24;
                            }
                        } else {
                            mainActor.frame = 30;
                        }
                        if (stage == 6 || stage == 5) {
                            for (int i2 = 0; i2 < group.length; i2++) {
                                group[i2].alive = false;
                                group[i2].frame = mainActor.frame;
                            }
                        }
                        // Outside challenge mode the stage's bit is recorded in configBytes[13];
                        // in challenge mode it is cleared from challengeMask.
                        if (!GameCore.challengeMode) {
                            GameCore.configBytes[13] |= 1 << stage;
                        } else {
                            challengeMask &= ~(1 << stage);
                        }
                        mainActor.alive = false;
                        addRecent(mainActor);
                        for (int i2 = 0; i2 < effects.length; i2++) {
                            effects[i2].visible = false;
                        }
                        // A normal win completes the boss's quest from params[2] and shows message
                        // params[1]; a challenge win starts the 300 ms exit countdown instead.
                        if (!GameCore.challengeMode) {
                            canvas.completeQuest((short) mainActor.params[2], (byte) 2);
                            canvas.setQuestMessage(mainActor.params[1]);
                            canvas.restoreView();
                            // After the stage 3 boss, slots 1..6 of the player's inventory come
                            // back from savedParams, which is then dropped.
                            if (stage == 3) {
                                player.params[1] = savedParams[1];
                                player.params[6] = savedParams[6];
                                player.params[3] = savedParams[3];
                                player.params[5] = savedParams[5];
                                player.params[4] = savedParams[4];
                                player.params[2] = savedParams[2];
                                if (!GameCore.challengeMode) {
                                    savedParams = null;
                                    return;
                                }
                            }
                        } else {
                            exitPending = true;
                            exitTimer = 300;
                        }
                    }
                }
                return;
            }
            // The player gets 1000 ms of invulnerability per hit; a shield absorbs the hit and
            // loses one charge, going down when the charges reach 0.
            if (this.kind == 0) {
                if (this.invulnerableTime > 0 || GameCore.cheatMode) {
                    return;
                }
                this.invulnerableTime = 1000;
                if (shielded) {
                    if (--shieldCharges <= 0) {
                        shielded = false;
                    }
                } else {
                    this.health -= amount;
                    // At 128 health or less the device vibrates, and a warning sound plays unless
                    // the player is already dead.
                    if (this.health <= 128) {
                        GameCanvas.vibrate(500);
                        if (this.state != 7) {
                            GameCore.playSound(11, false);
                        }
                    }
                }
                // On death the health is refilled for the next life, movement stops and a life is
                // spent; lives may go negative here.
                if (this.health <= 0) {
                    this.health = this.maxHealth;
                    this.alive = false;
                    this.state = 7;
                    this.frame = 44;
                    this.stateTimer = 0;
                    this.velocityX = 0;
                    this.velocityY = 0;
                    lives--;
                    if (GameCore.soundEnabled) {
                        GameCore.playSound(10, false);
                    }
                }
            }
        }
    }

    /**
     * Moves a shot along a straight line by elapsed time, hits the first eligible actor in targets
     * whose sprite box contains it, and otherwise ends on a wall or at full range.
     */
    private final void updateProjectile(int i, Actor[] targets) {
        this.stateTimer += i;
        // Position is linear in time: with a displacement of 93184 over 1700 ms, after 850 ms the
        // shot is 46592 (45.5 pixels) along.
        this.worldX = this.originX + this.stateTimer * this.targetX / this.flightTime;
        this.worldY = this.originY + this.stateTimer * this.targetY / this.flightTime;
        updateVisibility();
        // Outside an active boss fight a shot dies once it leaves the view; during one it flies to
        // full range even off screen.
        if (mainActor == null) {
            this.alive = this.visible;
        } else if (!mainActor.activated) {
            this.alive = this.visible;
        }
        if (!this.visible) {
            return;
        }
        int length = targets.length;
        while (--length >= 0) {
            Actor other = targets[length];
            // Only kinds 0..5 and 18 that are alive can be struck.
            if (other.kind > 5 && other.kind != 18 || !other.alive) {
                continue;
            }
            try {
                // Shots of kind above 0 skip every kind above 0, and shots skip their own kind, so
                // the player's shots (kind 0) hit enemies and enemy or trap shots hit only the
                // player.
                if (this.kind > 0 && other.kind > 0 || this.kind == other.kind) {
                    continue;
                }
                // The box is the target's current sprite frame: half its width on each side and
                // its full height above worldY; any exception in this test just skips that target.
                int halfWidth = canvas.sprites[other.kind].frameW[other.frame] >> 1;
                if (this.worldY >= other.worldY || this.worldY <= other.worldY - (canvas.sprites[other.kind].frameH[other.frame] << 10) || this.worldX >= other.worldX + (halfWidth << 10)
                        || this.worldX <= other.worldX - (halfWidth << 10)) {
                    continue;
                }
                // Damage is stored in the shot's health by spawnShot; the blast weapon 4 then
                // explodes around the target, other shots pass their status to a survivor.
                other.takeDamage(this.health);
                if (this.weapon == 4) {
                    other.explodeAt(other.worldX, other.worldY, 32768);
                } else if (other.alive) {
                    other.status = this.status;
                    other.statusTime = 0;
                }
                this.statusTime = 0;
                this.alive = false;
                spawnEffect(0, this.worldX, this.worldY);
                return;
            } catch (Exception e) {
            }
        }
        // Walls are tested on the bit-2 layer, the one enemies use for sight.
        if (isBlocked(2, this.worldX >> 10, this.worldY >> 10) || this.flightTime < this.stateTimer) {
            if (this.weapon == 4) {
                explodeAt(this.worldX, this.worldY, 32768);
            }
            spawnEffect(0, this.worldX, this.worldY);
            this.alive = false;
        }
    }

    /**
     * Reuses the next of 8 effect slots, overwriting the oldest; the index is advanced before use,
     * so the first effect lands in slot 1. update expires it after cooldown milliseconds.
     */
    private static final void spawnEffect(int type, int x, int y) {
        effectIndex = ++effectIndex % effects.length;
        Actor actor = effects[effectIndex];
        actor.kind = 32;
        actor.variant = type;
        actor.alive = true;
        actor.visible = true;
        actor.worldX = x;
        actor.worldY = y;
        actor.tileY = (y >> 10) / 26;
        actor.tileX = (x >> 10) / 26;
        actor.stateTimer = 0;
        // Type 0 is a 300 ms hit flash, type 1 a 600 ms puff and type 2 a 1000 ms explosion
        // animated from canvas.gfx.
        switch (type) {
            case 0:
                actor.frame = 58;
                actor.cooldown = 300;
                return;
            case 1:
                actor.frame = 26;
                actor.cooldown = 600;
                return;
            case 2:
                actor.frame = canvas.gfx.frameAt(0, 3);
                actor.cooldown = 1000;
                break;
            default:
                break;
        }
    }

    /**
     * One frame of the level for i elapsed milliseconds. Player input runs first so enemies react
     * to this frame's swing, then each actor's own update, then interactions, the player's timers
     * and animation, movement, shots, aim, canvas spawns, effects and finally the exit countdown.
     */
    public static final void update(int i) {
        // params[1] holds the selected slot index, so this reads the ammo count of that slot.
        hasAmmo = player.params[player.params[1]] > 0;
        inRange = true;
        if (target != null && (!hasAmmo || Math.abs(target.worldX - player.worldX) > shotRange || Math.abs(target.worldY - player.worldY) > shotRange)) {
            target = null;
        }
        Actor hb = player;
        // input bits: 1 up, 2 down, 4 right, 8 left, 0x10 attack, 0x40 next weapon
        if ((0x40 & QuestCanvas.keys) != 0) {
            // Clearing the bit makes one press cycle the weapon once.
            QuestCanvas.keys &= ~0x40;
            hb.cycleWeapon();
        }
        // Reset so the nearest-enemy search in updateEnemy starts fresh.
        hb.distSq = 99999;
        int moveX = 0;
        int moveY = 0;
        // Up wins over down and right over left; diagonal input gives 10 on both axes.
        if ((1 & QuestCanvas.keys) != 0) {
            moveY = -10;
        } else if ((2 & QuestCanvas.keys) != 0) {
            moveY = 10;
        }
        if ((4 & QuestCanvas.keys) != 0) {
            moveX = 10;
        } else if ((8 & QuestCanvas.keys) != 0) {
            moveX = -10;
        }
        // Attacks start only while standing still, and only when not already swinging or shooting.
        if (moveX == 0 && moveY == 0) {
            hb.velocityY = 0;
            hb.velocityX = 0;
            if ((QuestCanvas.keys & 0x10) != 0 && hb.state != 2 && hb.state != 3) {
                QuestCanvas.keys &= ~0x10;
                // A cast needs ammo, an auto-aim target and an expired cast cooldown; otherwise
                // the same press becomes a melee swing.
                if (hasAmmo && target != null && castCooldown <= 0) {
                    hb.state = 3;
                    // The cast weapon is the slot plus 4, for example slot 2 gives 6; the release
                    // step later subtracts 6 to get shot type 0..4.
                    hb.weapon = (byte) (5 + hb.params[1] - 1);
                    hb.stateTimer = 0;
                    hb.cooldown = attackDelays[1] >> 1;
                    castCooldown = attackDelays[1];
                    if (target != null) {
                        hb.facing = directionOf(target.worldX - hb.worldX, target.worldY - hb.worldY);
                        hb.dir = (hb.facing == 6 ? 3 : hb.facing == 4 ? 1 : hb.facing) & 3;
                    }
                    if (hb.params[hb.params[1]] > 0) {
                        hb.params[hb.params[1]]--;
                        updateHud();
                    }
                } else if (castCooldown <= castCooldown >> 1) {
                    hb.state = 2;
                    hb.weapon = (byte) hb.params[0];
                    hb.stateTimer = 0;
                    altSwing = (System.currentTimeMillis() & 1L) != 0L;
                    hb.cooldown = attackDelays[0];
                    if (player.alive) {
                        GameCore.playSound(4, false);
                    }
                }
                hb.velocityY = 0;
                hb.velocityX = 0;
            }
        } else {
            // Frozen halves the step, cheat mode doubles the speed, and a stunned player gets no
            // velocity.
            int[] normalizedVector = GameCore.normalizedVector(moveX, moveY, (hb.status == 1 ? i >> 1 : i) * (GameCore.cheatMode ? baseSpeed << 1 : baseSpeed));
            hb.velocityX = normalizedVector[0] >> 10;
            hb.velocityY = normalizedVector[1] >> 10;
            hb.state = 4;
            if (hb.status == 2) {
                hb.velocityY = 0;
                hb.velocityX = 0;
            }
        }
        // Enemies (kinds 1..5) update only while visible; props, the boss and the two trap kinds
        // follow.
        for (int i5 = 0; i5 < actors.length; i5++) {
            Actor actor = actors[i5];
            actor.updateVisibility();
            if (actor.kind != 0 && actor.kind <= 5 && actor.visible) {
                actor.updateEnemy(i);
            } else if (actor.kind != 16 && actor.kind != 17) {
                // After the stage 7 boss dies its sprite keeps animating from the clock while it
                // stays inactive; an inactive boss is hidden.
                if (actor.kind == 18) {
                    if (stage == 7 && !mainActor.alive) {
                        mainActor.frame = canvas.sprites[18].frameAt((int) (System.currentTimeMillis() & 0xffffffL), 0);
                        mainActor.activated = false;
                    } else if (mainActor.activated) {
                        mainActor.updateBoss(i);
                    } else {
                        mainActor.visible = false;
                    }
                } else if (actor.kind == 12 && target == null && actor.alive) {
                    if (Math.abs(player.worldX - actor.worldX) <= sightRange && Math.abs(player.worldY - actor.worldY) <= sightRange) {
                        if (!signShown) {
                            signShown = true;
                            player.state = 0;
                            canvas.refreshShop();
                            canvas.showMessage(GameCore.getString(70), 3000);
                            canvas.setState((byte) 15);
                        }
                    } else {
                        signShown = false;
                    }
                }
            } else if (actor.activated) {
                // Traps run only once activated; their phase is stateTimer against cooldown.
                actor.stateTimer += i;
                // Kind 16 stays on for one cooldown length after triggering and hurts the player
                // in a 26-pixel square around it each frame; kind 17 shoots and restarts its
                // timer.
                if (actor.stateTimer > actor.cooldown) {
                    if (actor.kind == 16) {
                        actor.frame = 55;
                        int i32 = actor.worldX - 13312;
                        int i33 = actor.worldY - 26624 + 6656;
                        if (player.worldX > i32 && player.worldX < i32 + 26624 && player.worldY > i33 && player.worldY < i33 + 26624) {
                            player.takeDamage(64);
                        }
                    } else {
                        if (actor.visible && player.alive) {
                            GameCore.playSound(5, false);
                        }
                        actor.spawnShot(actor.worldX, actor.worldY - (actor.dir == 0 ? 13312 : 0), actor.targetX, actor.targetY);
                        actor.stateTimer = 0;
                    }
                    // Doubling the cooldown sets the off time to match, so a kind-16 trap cycles
                    // off and on for equal lengths.
                    if (actor.stateTimer > actor.cooldown << 1) {
                        actor.stateTimer = 0;
                    }
                } else {
                    // The warning sound plays in the last frame before the trap triggers.
                    if (actor.visible && actor.stateTimer > actor.cooldown - i) {
                        GameCore.playSound(9, false);
                    }
                    actor.frame = 54;
                }
            }
        }
        // Props are opened with the same swing or cast, only when no enemy was near enough to take
        // it; at most one prop is handled per frame.
        if (inRange && (player.state == 2 || player.state == 3)) {
            for (int i34 = 0; i34 < actors.length; i34++) {
                Actor actor2 = actors[i34];
                if (actor2.alive && actor2.visible) {
                    if (actor2.kind >= 6 && actor2.kind <= 9) {
                        if (player.tryHit(actor2, sightRange, 0)) {
                            // Kinds 6..8 need bit kind - 6 in params[7], and the XOR then clears
                            // that bit; kind 9 needs none.
                            if ((player.params[7] & 1 << actor2.kind - 6) == 0 && actor2.kind != 9) {
                                GameCore.playSound(13, false);
                                canvas.setTitle(GameCore.getString(63));
                            } else {
                                if (actor2.kind != 9) {
                                    player.params[7] ^= 1 << actor2.kind - 6;
                                }
                                if (actor2.kind < 22) {
                                    // The prop's params[0] is a quest id or -1, and every later
                                    // entry is queued as a reward.
                                    if (actor2.params[0] != -1) {
                                        canvas.completeQuest((short) actor2.params[0], (byte) 1);
                                    }
                                    for (int i35 = 1; i35 < actor2.params.length; i35++) {
                                        queueReward(actor2.params[i35]);
                                    }
                                }
                                actor2.alive = false;
                                player.dir = directionOf(actor2.worldX - player.worldX, actor2.worldY - player.worldY);
                                player.dir = (player.dir == 6 ? 3 : player.dir == 4 ? 1 : player.dir) & 3;
                                spawnEffect(1, actor2.worldX, actor2.worldY);
                                GameCore.playSound(7, false);
                            }
                            player.state = 0;
                            player.frame = player.dir * 3;
                            break;
                        }
                    } else if (actor2.kind >= 19 && actor2.kind <= 22 && actor2.alive) {
                        if (player.tryHit(actor2, sightRange, 0)) {
                            // Doors 19..22 need bit kind - 16, for example kind 19 needs bit 3,
                            // and consume it when opened.
                            if ((player.params[7] & 1 << actor2.kind - 19 + 3) != 0) {
                                player.params[7] ^= 1 << actor2.kind - 19 + 3;
                                actor2.stateTimer = 0;
                                actor2.alive = false;
                                spawnEffect(1, actor2.worldX, actor2.worldY);
                                GameCore.playSound(7, false);
                            } else {
                                GameCore.playSound(13, false);
                                canvas.setTitle(GameCore.getString(63));
                            }
                            player.state = 0;
                            player.frame = player.dir * 3;
                            break;
                        }
                    } else if (actor2.kind == 23 && player.tryHit(actor2, sightRange, 0)) {
                        player.state = 0;
                        player.frame = player.dir * 3;
                        queueReward(3);
                        actor2.alive = false;
                        actor2.visible = false;
                        canvas.completeQuest((short) actor2.params[0], (byte) 1);
                        break;
                    }
                }
            }
        }
        hb = player;
        int step = i;
        // The labelled block lets a stun skip the player's timers, movement checks and animation
        // for the rest of the frame.
        playerUpdate: {
            if (hb.state != 7) {
                hb.statusTime += step;
                // A status lasts 2000 ms; burning deals 64 once when it ends.
                if (hb.statusTime > 2000) {
                    if (hb.status == 0) {
                        hb.takeDamage(64);
                    }
                    hb.status = -1;
                } else {
                    if (hb.status == 2) {
                        break playerUpdate;
                    }
                    if (hb.status == 1) {
                        step >>= 1;
                    }
                }
                hb.cooldown -= step;
                hb.stateTimer += step;
                castCooldown -= step;
                // Only while moving or idle: pickups near the next position are gathered and
                // canvas.checkTrigger runs.
                if (hb.state == 4 || hb.state == 0) {
                    if (hb.velocityX != 0 || hb.velocityY != 0) {
                        hb.state = 4;
                        int i38 = hb.worldX + hb.velocityX;
                        int i39 = hb.worldY + hb.velocityY;
                        for (int i40 = pickups.length - 1; i40 >= 0; i40--) {
                            Actor pickup = pickups[i40];
                            pickup.updateVisibility();
                            if (pickup.visible && pickup.alive) {
                                int i41 = pickup.worldX - i38 >> 10;
                                int i42 = pickup.worldY - i39 >> 10;
                                // A pickup is collected when under 200 squared pixels away, about
                                // 14 pixels; only one per frame.
                                if (i41 * i41 + i42 * i42 < 200) {
                                    collectItem(i40, true);
                                    if (GameCore.soundEnabled) {
                                        GameCore.playSound(8, false);
                                    }
                                    break;
                                }
                            }
                        }
                        canvas.checkTrigger();
                    } else {
                        hb.state = 0;
                    }
                }
                // Walking rows follow dir, the swing uses dir + 4 (plus 12 for the alternate
                // swing), and casting uses facing + 8.
                if (hb.state == 4) {
                    if (hb.dir != hb.prevDir) {
                        hb.prevDir = hb.dir;
                        hb.stateTimer = 0;
                    }
                    hb.frame = canvas.sprites[0].frameAt(hb.stateTimer, hb.dir);
                } else if (hb.state == 0) {
                    hb.stateTimer = 0;
                    hb.frame = canvas.sprites[0].frameAt(hb.stateTimer, hb.dir);
                } else if (hb.state == 2) {
                    hb.frame = canvas.sprites[0].frameAt(hb.stateTimer, hb.dir + 4 + (altSwing ? 12 : 0));
                } else if (hb.state == 3) {
                    hb.frame = canvas.sprites[0].frameAt(hb.stateTimer, hb.facing + 8);
                }
                // cooldown + step <= 0 means the cooldown had already run out before this frame,
                // so state 2 lasts one more frame, the one in which updateEnemy applies the swing.
                if (hb.cooldown + step <= 0) {
                    if (hb.state == 3) {
                        // Releasing a cast fires toward the eased aim point from the hand offset:
                        // slot 6 gives weapon 10, then 4, with 384 damage and a blast.
                        if (hb.weapon >= 6) {
                            int i58 = hb.worldX + shotOffsetX[hb.dir];
                            int i59 = hb.worldY + shotOffsetY[hb.dir];
                            hb.weapon -= 6;
                            hb.spawnShot(i58, i59, locX, locY);
                            hb.state = 0;
                            target = null;
                            castCooldown = attackDelays[1] >> 1;
                            // An emptied slot moves the selection to the next slot with ammo.
                            if (hb.params[hb.params[1]] <= 0) {
                                hb.cycleWeapon();
                            }
                        }
                    } else if (hb.state == 2) {
                        hb.state = 0;
                    }
                }
            }
        }
        // Movement runs after all decisions so velocities set this frame apply at once; boss
        // helpers move only when a boss exists.
        moveActors(actors);
        if (mainActor != null) {
            moveActors(group);
        }
        player.invulnerableTime -= i;
        if (player.invulnerableTime > 0) {
            // While invulnerable the player shows when the low byte of the timer exceeds 128: 1000
            // (low byte 232) is shown, 800 (low byte 32) is hidden.
            player.visible = (player.invulnerableTime & 0xff) > 128;
        }
        int length = projectiles.length;
        while (--length >= 0) {
            if (projectiles[length].alive) {
                projectiles[length].updateProjectile(i, actors);
            }
        }
        Actor shooter = player;
        // Without ammo no target is kept and the aim point freezes.
        if (!hasAmmo) {
            target = null;
        } else {
            if (target != null && !target.alive) {
                target = null;
            }
            if (target != null) {
                shooter.targetX = target.worldX;
                shooter.targetY = target.worldY;
            } else {
                // With no target the aim falls 91 pixels ahead along the facing and 3 pixels up.
                shooter.targetX = shooter.worldX + (shooter.dir == 1 ? shotRange : shooter.dir == 3 ? -shotRange : 0);
                shooter.targetY = shooter.worldY - 3072 + (shooter.dir == 2 ? shotRange : shooter.dir == 0 ? -shotRange : 0);
            }
            // Each frame closes half of the gap: from 0 toward 1000 the aim goes 500, 750, 875,
            // and y aims 6 pixels higher.
            locX += shooter.targetX - locX >> 1;
            locY += shooter.targetY - locY - 6144 >> 1;
        }
        // The canvas ticks its own spawn entries here, after the actors have moved.
        int particle = canvas.entryCount;
        while (--particle >= 0) {
            canvas.tickSpawn(i, particle);
        }
        // Expired effects are freed; the others pick a frame by variant.
        int length1 = effects.length;
        while (--length1 >= 0) {
            Actor effect = effects[length1];
            if (effect.alive) {
                effects[length1].stateTimer += i;
                if (effects[length1].stateTimer >= effects[length1].cooldown) {
                    effects[length1].alive = false;
                    continue;
                }
                if (effect.variant == 0) {
                    effect.frame = 58;
                    continue;
                }
                if (effect.variant == 1) {
                    effect.frame = canvas.sprites[2].frameAt(effect.stateTimer, 17);
                    continue;
                }
                if (effect.variant == 2) {
                    effect.frame = canvas.gfx.frameAt(effect.stateTimer, 3);
                }
            }
        }
        // The countdown runs only while an exit is pending.
        if (exitPending && (exitTimer -= i) < 0) {
            if (GameCore.challengeMode) {
                int next;
                // Searches for the next stage after the current challenge whose bit is set in
                // configBytes[13].
                for (next = GameCore.challenge + 1; next < 8 && (GameCore.configBytes[13] & 1 << next) == 0; next++) {
                }
                // With no later stage the challenge run ends, leaving exitPending set.
                if (next >= 8) {
                    challengeMask = 0;
                    canvas.setState((byte) 6);
                    return;
                }
                canvas.setState((byte) 4);
                exitPending = false;
            } else {
                // Outside challenge mode, leaving completes nextLevel's quest and returns to quest
                // selection.
                canvas.completeQuest(nextLevel);
                nextLevel = -1;
                exitPending = false;
                canvas.setState((byte) 14);
                canvas.selectedQuest = -1;
                GameCore.playSound(16, false);
            }
        }
    }

    /**
     * Maps a vector to one of 8 directions: 0 up, 1 right, 2 down, 3 left, 4..7 diagonals.
     */
    public static final byte directionOf(int dx, int dy) {
        // With y growing downward, a positive dy on the vertical axis is down (2); dx and dy both
        // 0 give 0.
        if (dx == 0) {
            if (dy > 0) {
                return 2;
            }
            return 0;
        }
        // Thresholds 414 and 2414 are tan(22.5°) and tan(67.5°) times 1000: dx 10, dy 5 gives
        // slope 500, between them, so 5 (down-right).
        int slope = dy * 1000 / dx;
        if (dy > 0) {
            if (dx > 0) {
                if (slope < 414) {
                    return 1;
                }
                if (slope > 2414) {
                    return 2;
                }
                return 5;
            }
            if (slope > -414) {
                return 3;
            }
            if (slope < -2414) {
                return 2;
            }
            return 6;
        }
        if (dx > 0) {
            if (slope > -414) {
                return 1;
            }
            if (slope < -2414) {
                return 0;
            }
            return 4;
        }
        if (slope < 414) {
            return 3;
        }
        if (slope > 2414) {
            return 0;
        }
        return 7;
    }

    /**
     * Steps the selected slot through 2..6 with wrap-around and stops at the first with ammo;
     * after 5 steps with none it is back where it began. From slot 4 with ammo only in 6, it ends
     * on 6.
     */
    private final void cycleWeapon() {
        for (int i = 0; i < 5; i++) {
            if (++this.params[1] > 6) {
                this.params[1] = 2;
            }
            if (this.params[this.params[1]] > 0) {
                break;
            }
        }
        updateHud();
    }

    /**
     * Moves visible, living actors that are walking, retreating or knocked back (kinds below 6 and
     * 18), sliding them along walls and stopping them against other actors; actors leaving canvas
     * bounds are halted instead.
     */
    private static void moveActors(Actor[] list) {
        for (int i = 0; i < list.length; i++) {
            Actor actor = list[i];
            if (actor.visible && actor.alive && (actor.state == 4 || actor.state == 5 || actor.state == 8) && (actor.kind < 6 || actor.kind == 18)) {
                int height = actor.kind == 5 ? 6 : 13;
                int width = actor.kind == 5 ? 6 : 13;
                int nextX = actor.worldX + actor.velocityX >> 10;
                int nextY = actor.worldY + actor.velocityY >> 10;
                int right = nextX + (width >> 1);
                int left = nextX - (width >> 1);
                if ((actor.velocityX != 0 || actor.velocityY != 0) && actor.state != 8) {
                    actor.dir = directionOf(actor.velocityX, actor.velocityY);
                    // Facing follows the velocity, with diagonals collapsed, except in knockback,
                    // where the actor keeps facing its attacker's side.
                    actor.dir = (actor.dir == 6 ? 3 : actor.dir == 4 ? 1 : actor.dir) & 3;
                }
                if (canvas.inBounds(nextX, nextY)) {
                    // Wall resolution: if the new spot is blocked, moving on x alone is tried,
                    // then on y alone, and the blocked axis is zeroed; if both are blocked the
                    // actor stops.
                    if (actor.collidesWithMap(left, right, nextY, height)) {
                        if (actor.collidesWithMap(left, right, actor.worldY >> 10, height)) {
                            int movedY = actor.worldY + actor.velocityY >> 10;
                            int currentX = actor.worldX >> 10;
                            int currentRight = currentX + (width >> 1);
                            if (actor.collidesWithMap(currentX - (width >> 1), currentRight, movedY, height)) {
                                actor.velocityX = 0;
                                actor.velocityY = 0;
                            } else {
                                actor.velocityX = 0;
                            }
                        } else {
                            actor.velocityY = 0;
                        }
                    }
                    // The wall-resolved y velocity is kept so the axis trials below can restore
                    // it.
                    int savedVelocityY = actor.velocityY;
                    for (int j = 0; j < list.length; j++) {
                        Actor other = list[j];
                        // Kind 5 collides with doors of kinds 19 and 20 and with other kind-5
                        // actors; other kinds collide with each other but not with kind 5.
                        if (actor != other && (actor.velocityX != 0 || actor.velocityY != 0) && other.visible && other.alive && other.kind != 16 && other.kind != 17
                                && (actor.kind == 5 && other.kind >= 19 && other.kind <= 20 || actor.kind != 5 && other.kind != 5 || actor.kind == other.kind)
                                && actor.collidesWith(other)) {
                            // Against an actor the same axis trials apply: drop y, then drop x
                            // with y restored, and drop both if neither helps.
                            actor.velocityY = 0;
                            if (actor.collidesWith(other)) {
                                actor.velocityX = 0;
                                actor.velocityY = savedVelocityY;
                                if (actor.collidesWith(other)) {
                                    actor.velocityY = 0;
                                }
                            }
                        }
                    }
                    actor.worldX += actor.velocityX;
                    actor.worldY += actor.velocityY;
                    actor.tileX = actor.worldX / 26 >> 10;
                    actor.tileY = actor.worldY / 26 >> 10;
                } else {
                    actor.velocityX = 0;
                    actor.velocityY = 0;
                    actor.stateTimer = 0;
                }
            }
        }
    }

    /**
     * Tests the four corners of the box (left/right at bottom and at bottom - height) on the
     * walking layer, or the sight layer for kind 5.
     */
    private boolean collidesWithMap(int left, int right, int bottom, int height) {
        int mask = this.kind == 5 ? 2 : 1;
        if (!isBlocked(mask, left, bottom) && !isBlocked(mask, right, bottom) && !isBlocked(mask, left, bottom - height) && !isBlocked(mask, right, bottom - height)) {
            return false;
        }
        return true;
    }

    /**
     * Tests this actor's box at its next position against other's box. When other is hidden, dead
     * or this actor the tests are skipped and the result is true; moveActors filters those cases
     * first.
     */
    private boolean collidesWith(Actor other) {
        int height = this.kind == 5 ? 6 : 13;
        int width = this.kind == 5 ? 6 : 13;
        int nextX = this.worldX + this.velocityX >> 10;
        int nextY = this.worldY + this.velocityY >> 10;
        int right = nextX + (width >> 1);
        int left = nextX - (width >> 1);
        if (other.visible && other.alive && other != this) {
            int otherX = other.worldX >> 10;
            int otherY = other.worldY >> 10;
            int otherWidth = 0;
            int otherHeight = 0;
            // Kinds 5..9, 23 and 24 are 6-pixel squares; doors are 26 by 13 turned by facing;
            // kinds 16..18 and above 30 have zero size; the rest are 13-pixel squares.
            if (other.kind >= 5 && (other.kind < 10 || other.kind > 15) && (other.kind < 25 || other.kind > 30)) {
                if (other.kind >= 5 && other.kind <= 9 || other.kind == 23 || other.kind == 24) {
                    otherX -= 3;
                    otherWidth = 6;
                    otherHeight = 6;
                } else if (other.kind >= 19 && other.kind <= 22) {
                    if (other.dir < 4) {
                        if ((other.dir & 1) == 0) {
                            otherX -= 13;
                            otherY -= other.dir == 0 ? 13 : 0;
                            otherWidth = 26;
                            otherHeight = 13;
                        } else {
                            otherX -= other.dir == 3 ? 13 : 0;
                            otherWidth = 13;
                            otherHeight = 26;
                        }
                    } else {
                        otherX -= 13;
                        otherWidth = 26;
                        otherHeight = 13;
                    }
                }
            } else {
                otherX -= 6;
                otherWidth = 13;
                otherHeight = 13;
            }
            // Both boxes extend upward from their y, and the comparisons are inclusive, so
            // touching edges count as a collision.
            if (nextY < otherY - otherHeight || otherY < nextY - height) {
                return false;
            }
            if (left > otherX + otherWidth || right < otherX) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fires from src toward dest using the next projectile slot; the shot inherits the shooter's
     * kind for faction checks and its weapon for damage and status, and the shooter enters state
     * 3.
     */
    private final void spawnShot(int srcX, int srcY, int destX, int destY) {
        this.state = 3;
        Actor projectile = projectiles[projectileIndex];
        projectileIndex = projectileIndex == projectiles.length - 1 ? 0 : projectileIndex + 1;
        projectile.alive = true;
        projectile.kind = this.kind;
        projectile.weapon = this.weapon;
        projectile.worldX = srcX;
        projectile.originX = srcX;
        projectile.worldY = srcY;
        projectile.originY = srcY;
        projectile.health = weaponDamage[6 + this.weapon];
        projectile.stateTimer = 0;
        // Kind-17 traps use double the flight time and double the range, so their shots travel at
        // the same speed.
        projectile.flightTime = this.kind == 17 ? travelSpeed << 1 : travelSpeed;
        projectile.dir = directionOf(destX - srcX, destY - srcY);
        // Shot status by weapon: 1 burning, 2 frozen, 3 stunned, 4 blast, others none.
        projectile.status = this.weapon == 3 ? (byte) 2 : this.weapon == 4 ? (byte) 3 : this.weapon == 2 ? (byte) 1 : this.weapon == 1 ? (byte) 0 : (byte) -1;
        int[] normalizedVector = GameCore.normalizedVector(destX - srcX >> 10, destY - srcY >> 10, this.kind == 17 ? shotRange << 1 : shotRange);
        projectile.targetX = normalizedVector[0] >> 10;
        projectile.targetY = normalizedVector[1] >> 10;
        // spawnTileX and spawnTileY hold the displacement scaled down to 13 pixels: a full 93184
        // along x gives 93184 * 13 / 91 = 13312.
        projectile.spawnTileX = projectile.targetX * 13 / ((this.kind == 17 ? shotRange << 1 : shotRange) >> 10);
        projectile.spawnTileY = projectile.targetY * 13 / ((this.kind == 17 ? shotRange << 1 : shotRange) >> 10);
        if (this.kind != 17 && player.alive) {
            GameCore.playSound(5, false);
        }
    }

    /**
     * The facing is written both into spawnPos and into spawnFacing, which resetLevel applies to
     * the player.
     */
    public static final void setSpawn(int tileX, int tileY, int facing) {
        Actor.spawnPos[0] = tileX;
        Actor.spawnPos[1] = tileY;
        Actor.spawnPos[2] = facing;
        Actor.spawnFacing = facing;
    }

    /**
     * Restarts the current level: props and enemies return to spawn with fresh health, zones and
     * pools are cleared, the boss setup is rebuilt and the player is placed at spawnPos. actors,
     * player and mainActor (when stage >= 0) must be set.
     */
    public static final void resetLevel() {
        exitPending = false;
        exitTimer = 0;
        for (int i = 0; i < Actor.actors.length; i++) {
            if (Actor.actors[i].kind != 0) {
                Actor actor = Actor.actors[i];
                // Actors of kinds 6..9, 19..22, 10..15 and 25..30 keep their alive flag, so those
                // already removed stay removed.
                if ((actor.kind < 6 || actor.kind > 9) && (actor.kind < 19 || actor.kind > 22) && (actor.kind < 10 || actor.kind > 15)
                        && (actor.kind < 25 || actor.kind > 30)) {
                    actor.alive = true;
                }
                actor.activated = false;
                // Each actor gets a new random facing, which is also its frame unless a kind case
                // below sets another.
                actor.dir = (byte) GameCore.nextRandom(8);
                actor.frame = actor.dir;
                actor.tileX = actor.spawnTileX;
                actor.tileY = actor.spawnTileY;
                actor.worldX = actor.spawnTileX * 26 + 13 << 10;
                actor.worldY = actor.spawnTileY * 26 + 26 - 5 << 10;
                actor.status = -1;
                if (actor.kind != 0 && actor.kind <= 4) {
                    // Enemy health comes from the difficulty table: a kind-2 enemy on difficulty 1
                    // gets 384.
                    actor.maxHealth = Actor.enemyHealth[GameCore.difficulty & 3][actor.kind - 1];
                }
                actor.health = actor.maxHealth;
                if (actor.kind == 31) {
                    // kind - 31 is 0, so kind-31 actors get frame and variant 0.
                    actor.frame = actor.variant = actor.kind - 31;
                } else if (actor.kind == 5) {
                    actor.frame = 24;
                } else if (actor.kind >= 10 && actor.kind <= 15 || actor.kind >= 25 && actor.kind <= 30) {
                    switch (actor.kind) {
                        case 10:
                            actor.frame = 0;
                            break;
                        case 11:
                            actor.frame = 1;
                            break;
                        case 12:
                            actor.frame = 2;
                            break;
                        case 13:
                            actor.frame = 3;
                            break;
                        case 14:
                            actor.frame = 4;
                            break;
                        case 15:
                            actor.frame = 5;
                            break;
                        case 25:
                            actor.frame = 0;
                            break;
                        case 26:
                            actor.frame = 2;
                            break;
                        case 27:
                            actor.frame = 6;
                            break;
                        case 28:
                            actor.frame = 15;
                            break;
                        case 29:
                            actor.frame = 19;
                            break;
                        case 30:
                            actor.frame = 26;
                            break;
                        default:
                            break;
                    }
                    // These props stand 13 pixels into their tile instead of 21.
                    actor.worldY = actor.spawnTileY * 26 + 13 << 10;
                } else if (actor.kind == 24) {
                    actor.frame = 7;
                    // Outside challenge mode the kind-24 prop on map 3 is removed once
                    // canvas.quests[1][0] is past 1.
                    if (!GameCore.challengeMode && Actor.canvas.mapId == 3 && Actor.canvas.quests[1][0] > 1) {
                        actor.alive = false;
                        actor.visible = false;
                    }
                } else if (actor.kind >= 6 && actor.kind <= 9) {
                    actor.frame = actor.kind - 6 + 16;
                } else if (actor.kind == 1) {
                    actor.attackPhase = 3;
                    actor.weapon = 0;
                } else if (actor.kind == 23) {
                    actor.frame = 59;
                    // A kind-23 prop is removed when the player's melee weapon is 4.
                    if (Actor.player.params[0] == 4) {
                        actor.alive = false;
                    }
                } else if (actor.kind == 16) {
                    // Trap period is params[1] times 50 ms, for example 20 gives 1000 ms.
                    actor.cooldown = actor.params[1] * 50;
                    actor.frame = 54;
                    actor.worldY = actor.spawnTileY * 26 + 26 << 10;
                } else if (actor.kind == 17) {
                    actor.cooldown = actor.params[1] * 50;
                    actor.weapon = (byte) actor.params[2];
                    actor.dir = actor.params[3];
                    actor.worldY = actor.spawnTileY * 26 + 13 << 10;
                    // A kind-17 trap aims one tile (26 pixels) along its own facing, taken from
                    // params[3].
                    actor.targetX = actor.dir == 1 ? actor.worldX + 26624 : actor.dir == 3 ? actor.worldX - 26624 : actor.worldX;
                    actor.targetY = actor.dir == 0 ? actor.worldY - 26624 : actor.dir == 2 ? actor.worldY + 26624 : actor.worldY;
                } else if (actor.kind >= 19 && actor.kind <= 22) {
                    // Doors take their facing from params[0], which collidesWith and the sight
                    // check use to orient their box; they are drawn 5 pixels lower.
                    actor.dir = actor.params[0];
                    actor.frame = 41 + actor.dir;
                    actor.worldY += 5120;
                }
            }
        }
        // Zones of types 4, 5 and 6 stay locked across a restart; the rest unlock.
        for (int i2 = 0; i2 < Actor.canvas.zoneLocked.length; i2++) {
            if (Actor.canvas.zoneTypes[i2] != 5 && Actor.canvas.zoneTypes[i2] != 6 && Actor.canvas.zoneTypes[i2] != 4) {
                Actor.canvas.zoneLocked[i2] = false;
            }
        }
        for (int i3 = 0; i3 < Actor.projectiles.length; i3++) {
            Actor.projectiles[i3].alive = false;
        }
        Actor.pickupIndex = 0;
        // stage is negative outside boss levels; spawnLevel needs mainActor.
        if (stage >= 0) {
            Actor.spawnLevel();
        }
        Actor.canvas.showTitle = false;
        Actor.player.attackPhase = 0;
        Actor.player.status = -1;
        Actor.player.tileX = Actor.spawnPos[0];
        Actor.player.tileY = Actor.spawnPos[1];
        // The player returns to the centre of the spawn tile, with the aim point reset just above
        // it.
        Actor.player.worldX = Actor.player.tileX * 26 + 13 << 10;
        Actor.player.worldY = Actor.player.tileY * 26 + 13 << 10;
        Actor.player.stateTimer = 0;
        Actor.player.frame = Actor.player.dir * 3;
        Actor.player.facing = Actor.spawnFacing;
        Actor.player.state = 0;
        Actor.player.alive = true;
        Actor.player.visible = true;
        Actor.locX = Actor.player.worldX;
        Actor.locY = Actor.player.worldY + Actor.shotOffsetY[Actor.player.dir];
        Actor.castCooldown = 0;
        // A fresh map load consumes the flag and skips the 3000 ms grace invulnerability that a
        // restart grants.
        if (!Actor.canvas.mapLoaded) {
            Actor.player.invulnerableTime = 3000;
        } else {
            Actor.canvas.mapLoaded = false;
        }
        // Challenge runs restore all 8 inventory entries from savedParams on every restart.
        if (GameCore.challengeMode) {
            for (int i4 = 0; i4 < 8; i4++) {
                Actor.player.params[i4] = Actor.savedParams[i4];
            }
        } else if (Actor.resetInventory) {
            // An inventory reset gives melee weapon 3, selects slot 2, empties owned ammo slots
            // while unowned stay -1, and leaves only flag 0x40 set.
            Actor.player.params[0] = 3;
            Actor.player.params[1] = 2;
            Actor.player.params[6] = Actor.player.params[6] >= 0 ? 0 : -1;
            Actor.player.params[5] = Actor.player.params[5] >= 0 ? 0 : -1;
            Actor.player.params[2] = Actor.player.params[2] >= 0 ? 0 : -1;
            Actor.player.params[3] = Actor.player.params[3] >= 0 ? 0 : -1;
            Actor.player.params[4] = Actor.player.params[4] >= 0 ? 0 : -1;
            Actor.player.params[7] = 0;
            Actor.player.params[7] |= 0x40;
            Actor.resetInventory = false;
            Actor.canvas.restoreView();
        }
        Actor.canvas.cameraFollow = true;
        Actor.target = null;
        // The boss is restored from its saved copy and spawnLevel runs again, so the rebuilt setup
        // uses the restored fields.
        if (Actor.mainActor != null && Actor.savedMain != null) {
            Actor.savedMain.copyTo(Actor.mainActor);
            Actor.spawnLevel();
        }
        Actor.canvas.updateBounds();
        Actor.updateHud();
        Actor.recentIndex = 0;
        Actor.recentCount = 0;
        // The recent list is rebuilt from actors still dead but visible, such as removed props.
        for (int i5 = 0; i5 < Actor.actors.length; i5++) {
            if (!Actor.actors[i5].alive && Actor.actors[i5].visible) {
                Actor.addRecent(Actor.actors[i5]);
            }
        }
        if (Actor.canvas.mapId == 1) {
            Actor.canvas.rainActive = false;
        }
        for (int i6 = Actor.pickups.length - 1; i6 >= 0; i6--) {
            Actor.pickups[i6].alive = false;
        }
        for (int i7 = 0; i7 < Actor.effects.length; i7++) {
            Actor.effects[i7].alive = false;
        }
        GameCore.stopSound();
    }

    /**
     * Deals 256 to every visible living actor of kind below 6 or kind 18 within radius on both
     * axes (a square, not a circle), the player included, except this actor itself.
     */
    private final void explodeAt(int x, int y, int radius) {
        GameCore.playSound(2, false);
        GameCanvas.vibrate(200);
        int i4 = Actor.actors.length;
        while (--i4 >= 0) {
            Actor other = Actor.actors[i4];
            if (other.visible && other.alive && (other.kind < 6 || other.kind == 18) && Math.abs(other.worldX - x) <= radius
                    && Math.abs(other.worldY - y) <= radius && other != this) {
                other.takeDamage(256);
            }
        }
        spawnEffect(2, x, y);
    }

    /**
     * With flag true obj is a pickup slot, which is consumed and its variant used; otherwise obj
     * is the item id itself. The HUD is refreshed afterwards.
     */
    public static final void collectItem(int obj, boolean flag) {
        int t;
        if (flag) {
            Actor.pickups[obj].alive = false;
            t = Actor.pickups[obj].variant;
        } else {
            t = obj;
        }
        // Items 0..3 set melee weapon t + 1; items 14..20 set flag bits 0..6 in params[7].
        if (t >= 0 && t <= 3) {
            Actor.player.params[0] = t + 1;
        } else if (t >= 14 && t <= 20) {
            Actor.player.params[7] |= 1 << t - 14;
        } else if (t >= 4 && t <= 8) {
            // Items 4..8 fill ammo slots 2..6 with the ammoPerPickup amount: item 7 adds 10 to
            // slot 5.
            int slot = 2 + (t - 4);
            byte b = ammoPerPickup[t - 4];
            // An unowned slot (-1) becomes owned at 0 before adding, and the total is capped at
            // 150.
            if (Actor.player.params[slot] < 0) {
                Actor.player.params[slot] = 0;
            }
            Actor.player.params[slot] += b;
            if (Actor.player.params[slot] > 150) {
                Actor.player.params[slot] = 150;
            }
            // Picking up ammo for a higher slot than the selected one switches to it.
            if (slot > Actor.player.params[1]) {
                Actor.player.params[1] = slot;
            }
        } else {
            switch (t) {
                case 9:
                    Actor.shielded = true;
                    // Shield charges equal maximum health divided by 128: 512 gives 4.
                    Actor.shieldCharges = Actor.player.maxHealth >> 7;
                    break;
                case 10:
                    // A health upgrade adds 128 to the stored maximum, records it in
                    // configBytes[2] outside challenge mode, adds a shield charge and fully heals.
                    Actor.playerMaxHealth += 128;
                    Actor.player.maxHealth = Actor.playerMaxHealth;
                    if (!GameCore.challengeMode) {
                        GameCore.configBytes[2]++;
                    }
                    Actor.shieldCharges++;
                    Actor.player.health = Actor.player.maxHealth;
                    break;
                case 11:
                    Actor.player.health += 128;
                    if (Actor.player.health > Actor.player.maxHealth) {
                        Actor.player.health = Actor.player.maxHealth;
                    }
                    break;
                case 12:
                    if (!GameCore.challengeMode) {
                        GameCore.gold += 100;
                        GameCore.dirty = true;
                    }
                    break;
                case 13:
                    Actor.lives++;
                    Actor.canvas.setTitle(3);
                    break;
                default:
                    break;
            }
        }
        updateHud();
    }

    /**
     * Rebuilds the three HUD strings (lives, ammo in the selected slot, gold) through the canvas's
     * shared buffer; does nothing before initGame or after shutdown.
     */
    public static final void updateHud() {
        if (Actor.canvas == null) {
            return;
        }
        // The buffer is emptied before each string so the three texts do not run together.
        Actor.canvas.buffer.delete(0, Actor.canvas.buffer.length());
        Actor.canvas.hudText[0] = Actor.canvas.buffer.append("x").append(Actor.lives).toString();
        Actor.canvas.buffer.delete(0, Actor.canvas.buffer.length());
        Actor.canvas.hudText[1] = Actor.canvas.buffer.append("x").append(Actor.player.params[Actor.player.params[1]]).toString();
        Actor.canvas.buffer.delete(0, Actor.canvas.buffer.length());
        Actor.canvas.hudText[2] = Actor.canvas.buffer.append(GameCore.gold).toString();
    }

    /**
     * Copies the state needed to restore a boss from a snapshot; cooldown, attackPhase, status and
     * invulnerableTime are not copied and keep other's values.
     */
    public final void copyTo(Actor other) {
        other.variant = this.variant;
        other.kind = this.kind;
        other.worldX = this.worldX;
        other.worldY = this.worldY;
        other.dir = this.dir;
        other.state = this.state;
        other.alive = this.alive;
        other.activated = this.activated;
        other.stateTimer = this.stateTimer;
        other.health = this.health;
        other.maxHealth = this.maxHealth;
        other.weapon = this.weapon;
        other.visible = this.visible;
        other.originX = this.originX;
        other.originY = this.originY;
        other.targetX = this.targetX;
        other.targetY = this.targetY;
        other.frame = this.frame;
        // params is copied into a new array, so later changes to either actor do not affect the
        // other; a null source leaves other's params unchanged.
        if (this.params != null) {
            other.params = new int[this.params.length];
            System.arraycopy(this.params, 0, other.params, 0, this.params.length);
        }
        other.prevDir = this.prevDir;
        other.tileX = this.tileX;
        other.tileY = this.tileY;
    }

    /**
     * Records kinds below 10 and the boss in the 16-entry ring, overwriting the oldest.
     */
    private static void addRecent(Actor actor) {
        if (actor.kind < 10 || actor.kind == 18) {
            Actor.recentDead[Actor.recentIndex] = actor;
            // & 0xf wraps the index from 15 back to 0.
            Actor.recentIndex = ++Actor.recentIndex & 0xf;
            if (Actor.recentCount < 16) {
                Actor.recentCount++;
            }
        }
    }

    /**
     * Queues a reward id for the canvas and starts its reward display timer.
     */
    private static void queueReward(int id) {
        if (rewardQueue == null) {
            rewardQueue = new int[8];
        }
        // rewardCount is incremented before the store, so the first reward lands at index 1.
        rewardQueue[++rewardCount] = id;
        canvas.showingRewards = true;
        canvas.timer = System.currentTimeMillis();
    }
}
