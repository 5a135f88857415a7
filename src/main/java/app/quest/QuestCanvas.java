/*
 * Runs one play screen as a state machine: tick advances the game logic, paint draws, and both
 * branch on the static state field, while setState does the entry work for each state. State 10
 * builds the game over several tick calls through initState, which loads sprite sheets, the quest
 * table and a map; loadMap reads a map's tiles, trigger zones, spawn entries and actors from the
 * bundled MAPZ resource into these fields and into Actor's static arrays. During play,
 * checkTrigger and completeQuest change quest statuses in the quests table, and those statuses
 * drive dialogues, banners, the compass and which actors load. Progress persists in two record
 * stores: one status byte per quest, and three bytes per map of zone locks and removed actors.
 * tick stores its delta in frameDelta, which paint then uses for its animation speed.
 */
package app.quest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.GameCanvas;
import common.GameCore;
import common.SpriteSheet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class QuestCanvas {

	/**
	 * Size of one portrait cell in faceImage; the dialogue picks cell face % 3 across and face / 3
	 * down, so portraits sit in a grid three cells wide.
	 */
	private static int FACE_W = 41;
	private static int FACE_H = 41;
	/**
	 * Size of the portrait frame, drawn by clipping to this box and shifting faceImage so that its
	 * bottom-left BOX_PX by BOX_PY corner shows.
	 */
	private static int BOX_PX = 49;
	private static int BOX_PY = 49;
	/**
	 * Compass layout: UI_OFF by UI_PANEL is the dial box, UI_INSET shrinks the filled wedge on
	 * each side, and the dot values place and size the clip for the dial face.
	 */
	private static int UI_OFF = 33;
	private static int UI_PANEL = 34;
	private static int UI_INSET = 6;
	private static int UI_DOT_SMALL = 6;
	private static int UI_DOT = 7;
	private static int UI_DOT_LG = 21;
	private static int UI_DOT_LG_H = 21;

	/**
	 * Host canvas; it draws the soft key icons and switches screens when the game ends.
	 */
	private GameCanvas owner;
	/**
	 * Current screen state, read by tick, paint and onKeyPressed; only setState should change it,
	 * so that prevState and the entry setup stay in step.
	 */
	public static byte state;
	/**
	 * State to enter after a transition finishes; it is set before moving to a panel, confirm or
	 * respawn state.
	 */
	private static byte nextState;
	/**
	 * State active before the last setState call; the confirm screen returns to it on cancel, and
	 * states 14 and 16 check it after moving on.
	 */
	private static byte prevState;
	private byte questCount = 0;
	/**
	 * One row of eight bytes per quest from quests.dat. Column 0 is the status: -1 not yet opened,
	 * 1 open, 2 advanced, 4 completed. Column 6 groups quests: 0 and 2 are chapter quests, where
	 * finishing a 0 opens the next chapter quest and finishing a 2 leads to the ending, while 1
	 * marks a side quest. Column 7 is the dialogue key added to 101, and columns 4 and 5 give the
	 * reward kind and amount.
	 */
	public byte[][] quests;

	/**
	 * Quest whose banner shows when the current dialogue closes; -1 means none, -4 enters the
	 * chapter screen (state 14) and -5 the ending (state 6).
	 */
	public int selectedQuest = -1;
	/**
	 * In the text reader (state 11), true selects the quest log with the title font and the
	 * chapter label; false selects the help text.
	 */
	private boolean promptMode = false;

	private byte[] manipBytes = new byte[48];	// world manipulation data, three bytes per map

	/**
	 * Time at which a finished panel started waiting; states 6, 14 and 16 move on 5000 or 4000 ms
	 * later, and zero means the wait has not started.
	 */
	private long timeoutStart;
	private int pendingMap = -1;	// map to load next instead of the zone target

	/**
	 * While true, paint hands out the queued rewards one per second and tick holds the player in a
	 * pose instead of running the world.
	 */
	public boolean showingRewards;
	public boolean showTitle;
	/**
	 * X of the sliding title banner; it starts past the right edge and the banner ends once it has
	 * fully left on the left.
	 */
	private int scrollX;
	private int messageWidth;
	private long idleTimer;
	/**
	 * Set by paintPanel once its bands reach their end; slideTransition does nothing until it is
	 * set, and state 12 waits on it.
	 */
	private boolean slideDone;
	/**
	 * True while a dialogue or cutscene owns the screen; tick then skips all game logic and paint
	 * skips the HUD.
	 */
	private boolean messageOpen;
	/**
	 * Sub-step whose meaning depends on the state: in dialogues 0 shows text, 1 slides the panel
	 * in, 2 slides it out and 3 walks the player into the arena; in state 2, 1 is the closing
	 * panel and 2 and 4 are opening panels.
	 */
	private short phase;
	/**
	 * Milliseconds since the current dialogue phase began, or the time of the last handed-out
	 * reward while rewards show.
	 */
	public long timer;

	/**
	 * When true the camera centres on the player each frame; when false it eases toward targetCamX
	 * and targetCamY.
	 */
	public boolean cameraFollow;
	/**
	 * Milliseconds of the last tick, shared with paint for animation speed.
	 */
	private static int frameDelta = 1;
	/**
	 * Pressed keys as bits: 1 up, 2 down, 4 right, 8 left, 0x10 fire, 0x20 a latched toggle, 0x40
	 * the zero key; the back key sets the value 128, which replaces all other bits.
	 */
	public static short keys;

	public byte mapId;
	private byte prevMapId;
	/**
	 * Millisecond accumulators for the animated ground tiles (a 1000 ms cycle) and the two-frame
	 * buildings (a 500 ms cycle).
	 */
	private long tileAnim = 0L;
	private long spriteAnim = 0L;
	/**
	 * Compass blink: hintStep counts 500 ms cycles, and the blink stops after five.
	 */
	private long hintTimer = 0L;
	private int hintStep;
	private boolean hintActive = false;
	private String scrollText;
	private int scrollPos;
	private String messageText;
	private String titleText;

	/**
	 * Dialogue split into at most 16 lines, each with a portrait index in lineFaces, where -1
	 * means no portrait.
	 */
	private int lineCount;
	private int lineIndex;
	private int[] lineFaces;
	private String[] lineTexts;

	/**
	 * Quest key of the open dialogue; when the dialogue closes, nearby NPCs tied to this key are
	 * removed and the field resets to -1.
	 */
	private int pendingQuest;

	/**
	 * Shop rows: icon frame, price, owned count or -1, item code for Actor.collectItem, and
	 * amount. Eight rows suffice: five ammo slots plus health, shield and heart.
	 */
	private int[][] buyItems = new int[8][5];
	private int[][] sellItems = new int[8][5];
	/**
	 * Buy price per ammo slot; slot i maps to the player's params[i + 2].
	 */
	private int[] buyPrices = {
		75, 100, 150, 200, 250 };
	private int[] sellPrices = {
		10, 15, 20, 50, 60 };      // sell prices for held items
	private int buyCount;        // how many buy items available
	private int sellCount;       // how many sell items available
	private int menuCursor;      // shop cursor position

	private int menuScroll;      // shop visible window start
	private boolean sellMode;    // toggles buy/sell
	private int messageTimer;    // shop feedback message timer
	/**
	 * Mode headers shown at the top of the shop, built once from the string table.
	 */
	private String buyLabel = "< " + GameCore.getString(65) + " >";
	private String sellLabel = "< " + GameCore.getString(66) + " >";
	private String messageBody; // shop feedback text
	/**
	 * Fill colors drawn behind door sprites, indexed by actor kind minus 0x13 for kinds 0x13 to
	 * 0x16.
	 */
	private int[] doorColors = {
		11262954, 16547357, 591110, 4637238 };
	/**
	 * Index into bgColors for the screen fill, read from the map header.
	 */
	private int bgIndex;         // current bg color index
	/**
	 * Single image holding the portrait cells, the portrait frame and the compass graphics; each
	 * is shown by clipping a region of it.
	 */
	private Image faceImage;
	/**
	 * When set, paintPanel draws the player sprite over the closing bands.
	 */
	private boolean showRobbers;
	/**
	 * Milliseconds into the current panel animation, advanced by updateClock.
	 */
	private int stateTime;
	private int frameTime;
	private long lastFrameTime;
	private long prevFrameTime;
	/**
	 * HUD strings: [0] sits top-left beside frame 0, [1] is the ammo count, [2] is the gold text
	 * at the top right.
	 */
	public String[] hudText = new String[3];
	public StringBuffer buffer;

	private SpriteSheet ground, buildings;

	public SpriteSheet gfx;
	private SpriteSheet robbers;

	public SpriteSheet bossSheet;
	private SpriteSheet npcs;
	/**
	 * Sheet per actor kind, so sprites[kind] draws any actor; loadMap points most entries at
	 * shared sheets.
	 */
	public SpriteSheet[] sprites;

	/**
	 * Camera centre in pixels, eased toward targetCamX and targetCamY while the camera is not
	 * following.
	 */
	private int smoothX, smoothY;
	private int targetCamX, targetCamY;
	/**
	 * Top-left pixel of the visible world, clamped to the bounds.
	 */
	public int viewX, viewY;

	/**
	 * Pixel position of the next objective, where the compass points.
	 */
	private int guideX, guideY;
	/**
	 * False until loadMap has read a map without error; paintWorld draws nothing while it is
	 * false.
	 */
	private boolean mapReady;
	public boolean mapLoaded;

	private int mapCols, mapRows;
	private int mapPxW, mapPxH;
	public int[][] tileMap;
	/**
	 * Camera limits in pixels; normally the whole map, narrowed to the arena zone during a boss
	 * fight.
	 */
	public int boundLeft, boundTop, boundRight, boundBottom;

	/**
	 * Screen fill colors indexed by bgIndex and by map rectangle color index; paintWorld treats
	 * the entry 45 as a ground frame rather than a color.
	 */
	private final int[] bgColors;
	/**
	 * Map rectangles in pixels, painted over the background before the tiles.
	 */
	private int[] rectColors;
	private int[] rectX;
	private int[] rectY;
	private int[] rectW;
	private int[] rectH;
	/**
	 * Trigger zones in tile units, with the start inclusive and the end exclusive.
	 */
	private short[] zoneX0;
	private short[] zoneY0;
	private short[] zoneX1;
	private short[] zoneY1;
	/**
	 * Target list per zone, each value read as a byte minus one; its meaning depends on zoneTypes.
	 */
	private short[][] zoneTargets;
	/**
	 * For each type-0 zone: (quest, status) pairs from its targets, followed by the zone's tile x
	 * and y; these steer the compass.
	 */
	private short[][] zoneSteps;
	/**
	 * checkTrigger skips locked zones; most zones lock as they fire.
	 */
	public boolean[] zoneLocked;
	public byte[] zoneTypes;
	/**
	 * Index of the type-9 arena zone, or -1; its first target packs the arena entry tile as x in
	 * the low four bits and y above them.
	 */
	private int arenaZone;
	/**
	 * Zone fired last; state 4 reads its first target as the destination map.
	 */
	private int triggeredZone;
	/**
	 * Marker animation: markerStep runs a 4000 ms cycle and is drawn in its last 1000 ms at
	 * markerX, markerY, the tile chosen through markerTimer; markerX of -1 means no tile.
	 */
	private int markerStep;
	private int markerTimer;
	private int markerX;
	private int markerY;

	// visible tile window of the current frame
	private static int offX, offY;
	/**
	 * Tile rows and columns drawn this frame, with endCol and endRow exclusive.
	 */
	private static int startCol, startRow;
	private static int endCol, endRow;
	/**
	 * Screen y of the first tile row, and screen x and y of the last column and row.
	 */
	private static int firstRowY, lastColX, lastRowY;
	/**
	 * Two extra tiles cover the partial tiles at both edges; a 240 px wide screen gives 240 / 26 +
	 * 2 = 11 columns.
	 */
	private static int visibleCols = GameCore.maxWidth / 26 + 2;
	private static int visibleRows = GameCore.maxHeight / 26 + 2;

	/**
	 * Passing flock of up to seven sprites: position in screen pixels, speed in 1/256 px per
	 * millisecond.
	 */
	private int[] sparkX, sparkY, sparkVX, sparkVY;
	private int sparkTimer, sparkCount, sparkFrame;

	/**
	 * Scratch buffer for joinPieces, which therefore handles at most eight pieces.
	 */
	private static String[] pieces = new String[8];

	/**
	 * HUD blink cycle, reset after 1000 ms; at low health the hearts are hidden in its first 500
	 * ms.
	 */
	private int hudTick;
	private int textScroll;
	private byte menuSel;
	private boolean menuActive;
	private String[] menuItems;
	private String menuConfirm;
	private String menuCancel;
	private final String menuTitle;

	/**
	 * Rain streaks: position, slant width, length and fall per frame; created when a type-8 zone
	 * fires.
	 */
	private int[] rainX, rainY, rainW, rainH, rainDrop;
	private int rainCount;
	private int rainTimer;
	/**
	 * Lightning: flashTimer counts down a 300 ms flash, and flashPhase tracks which of its two
	 * vibrations remain.
	 */
	private int flashTimer;
	private int flashPhase;
	/**
	 * Streaks that pass rainMinX on the left or rainMaxY at the bottom are recycled.
	 */
	private int rainMinX, rainMaxY;
	public boolean rainActive;

	/**
	 * Spawn entries of the map: tile position, how many actors each revives, cool-down timer,
	 * actor type, and whether the entry is still active.
	 */
	public int entryCount;
	/**
	 * Total actor slots reserved for all entries after the loaded actors.
	 */
	private short spawnSlots;
	private int[] entryTileX;
	private int[] entryTileY;
	private int[] entrySpawnCount;
	/**
	 * First slot of each entry in Actor.actors, once loadMap has added the loaded-actor count.
	 */
	private int[] entryStart;
	private int[] entryTimer;
	private byte[] entryType;
	private boolean[] entryActive;
	/**
	 * Slot array of each entry; every one points at Actor.actors and is indexed from entryStart.
	 */
	private Actor[][] entryActors;
	/**
	 * Up to 16 actors per visible screen row, drawn in that row so that tall tiles of the same row
	 * cover them.
	 */
	private Actor[][] rowActors;
	private int[] rowCounts;

	/**
	 * Resets the camera limits to the whole map; 40 columns give a width of 40 * 26 = 1040 px.
	 */
	public final void updateBounds() {
		mapPxW = mapCols * 26;
		mapPxH = mapRows * 26;
		boundLeft = 0;
		boundTop = 0;
		boundRight = mapPxW;
		boundBottom = mapPxH;
	}

	/**
	 * The y test subtracts 12, so a point must be at least 12 px below boundTop; with boundTop 0,
	 * a py of 10 fails.
	 */
	public final boolean inBounds(int px, int py) {
		return (px >= boundLeft && px <= boundRight &&
				py - 12 >= boundTop && py <= boundBottom);
	}

	/**
	 * Picks the start map and tile for the current challenge; values outside 0 to 7 keep the
	 * current mapId and spawn at tile 0,0. The spawn is set after loadMap because loading rebuilds
	 * the actor array.
	 */
	private void setupMap() {
		int initX = 0, initY = 0;
		if (GameCore.challenge == 0) {
			initX = 17;
			initY = 12;
			mapId = 3;
		} else if (GameCore.challenge == 1) {
			initX = 27;
			initY = 12;
			mapId = 5;
		} else if (GameCore.challenge == 2) {
			initX = 11;
			initY = 9;
			mapId = 6;
		} else if (GameCore.challenge == 3) {
			initX = 17;
			initY = 12;
			mapId = 7;
		} else if (GameCore.challenge == 4) {
			initX = 48;
			initY = 20;
			mapId = 10;
		} else if (GameCore.challenge == 5) {
			initX = 59;
			initY = 14;
			mapId = 13;
		} else if (GameCore.challenge == 6) {
			initX = 12;
			initY = 3;
			mapId = 14;
		} else if (GameCore.challenge == 7) {
			initX = 7;
			initY = 25;
			mapId = 15;
		}
		loadMap(mapId);
		Actor.setSpawn(initX, initY, 0);
	}

	/**
	 * Builds a level from the MAPZ resource: solidity tables, this map's tiles, spawn entries,
	 * zones, rectangles and actors, then applies the saved world bits. Any read error leaves
	 * mapReady false.
	 */
	private final void loadMap(int mapIdx) {
		Actor.clearLevel();
		clearLevel();
		// Resets per-level view, dialogue and camera state so that nothing from the previous map
		// carries over.
		viewX = 3;
		viewY = 3;
		mapReady = false;
		messageOpen = false;
		keys = 0;
		showTitle = false;
		idleTimer = -10000L;
		phase = 2;
		timer = 0L;
		cameraFollow = true;
		triggeredZone = arenaZone = -1;
		// Points the kind-indexed sprite table at the loaded sheets, so paint can draw any actor
		// through sprites[kind].
		sprites[0] = robbers;
		sprites[24] = npcs;
		sprites[16] = sprites[32] = sprites[31] = gfx;
		sprites[5] = sprites[2] = sprites[3];
		for (int i = 10; i <= 15; ++i) {
			sprites[i] = npcs;
		}
		for (int i = 19; i <= 23; i++) {
			sprites[i] = gfx;
		}
		for (int i = 6; i <= 9; i++) {
			sprites[i] = gfx;
		}
		sprites[29] = sprites[2];
		sprites[28] = sprites[2];
		sprites[27] = sprites[26] = sprites[3];
		sprites[30] = sprites[1];
		mapLoaded = true;
		rainActive = false;
		try {
			DataInputStream stream;
			int tblSize;
			InputStream resourceAsStream = getClass().getResourceAsStream("/MAPZ");

			stream = new DataInputStream(resourceAsStream);

			// The resource starts with two solidity tables, each a count byte followed by that
			// many bytes.
			tblSize = stream.readUnsignedByte();
			Actor.solid = new byte[tblSize];
			for (int i = 0; i < tblSize; i++)
				Actor.solid[i] = stream.readByte();

			tblSize = stream.readUnsignedByte();
			Actor.solidB = new byte[tblSize];
			for (int i = 0; i < tblSize; i++)
				Actor.solidB[i] = stream.readByte();

			// Next comes a table of four-byte offsets, one per map. Skipping mapIdx * 4 bytes
			// reaches this map's entry, and its offset counts from just after that entry. For map
			// 2, eight bytes are skipped, the third int is read, and that many bytes are then
			// skipped.
			stream.skipBytes(mapIdx << 2);
			stream.skipBytes(stream.readInt());

			// Map header: width and height in tiles, then the background color index.
			mapCols = stream.readUnsignedByte();
			mapRows = stream.readUnsignedByte();
			bgIndex = stream.readUnsignedByte();
			updateBounds();
			// Tiles are signed: positive values are ground frames, negative values are building
			// frames by their magnitude, and zero draws nothing.
			tileMap = new int[mapRows][mapCols];
			for (int r = 0; r < mapRows; r++) {
				for (int col = 0; col < mapCols; col++) {
					tileMap[r][col] = stream.readByte();
				}
			}
			// Two header bytes that this code reads past without using.
			stream.readByte();
			stream.readByte();

			entryCount = stream.readUnsignedByte();
			entryTileX = new int[entryCount];
			entryTileY = new int[entryCount];
			entryStart = new int[entryCount];
			entryTimer = new int[entryCount];
			entryType = new byte[entryCount];
			entrySpawnCount = new int[entryCount];
			entryActive = new boolean[entryCount];
			entryActors = new Actor[entryCount][];

			// Reserves actor slots per entry: type 0x10 entries take two, others their spawn
			// count. entryStart is relative here and is shifted by the loaded actor count later.
			spawnSlots = 0;
			for (int idx = 0; idx < entryCount; idx++) {
				readEntry(stream, idx);
				entryStart[idx] = spawnSlots;
				int reserve = entryType[idx] == 0x10
						? 2 : entrySpawnCount[idx];
				spawnSlots += reserve;
			}

			short zoneCount = (short) stream
					.readUnsignedByte();
			zoneX0 = new short[zoneCount];
			zoneY0 = new short[zoneCount];
			zoneX1 = new short[zoneCount];
			zoneY1 = new short[zoneCount];
			zoneLocked = new boolean[zoneCount];
			zoneTypes = new byte[zoneCount];
			zoneTargets = new short[zoneCount][];

			// Each zone record is type, x0, y0, x1, y1 and a counted target list; a stored target
			// byte of 0 becomes -1.
			int stepCount = 0;
			for (int y = 0; y < zoneCount; y++) {
				zoneTypes[y] = (byte) stream.readUnsignedByte();
				zoneX0[y] = (short) stream.readUnsignedByte();
				zoneY0[y] = (short) stream.readUnsignedByte();
				zoneX1[y] = (short) stream.readUnsignedByte();
				zoneY1[y] = (short) stream.readUnsignedByte();
				int targetCount = stream.readUnsignedByte();
				zoneTargets[y] = new short[targetCount];
				for (int t = 0; t < targetCount; t++) {
					zoneTargets[y][t] = (short) (stream.readUnsignedByte() - 1);
				}
				zoneLocked[y] = false;
				// The arena zone starts locked, so checkTrigger never fires it; the boss walk
				// reads its tile data instead.
				if (zoneTypes[y] == 9) {
					arenaZone = y;
					zoneLocked[y] = true;
				} else if (zoneTypes[y] == 0) {
					stepCount++;
				}
			}
			// Copies each type-0 zone's targets and appends its tile origin; targets {3, 2} at
			// (10, 4) become {3, 2, 10, 4}.
			if (stepCount > 0) {
				zoneSteps = new short[stepCount][];
				int idx = 0;
				for (int y = 0; y < zoneCount; y++) {
					if (zoneTypes[y] == 0) {
						zoneSteps[idx] = new short[zoneTargets[y].length + 2];
						int t = 0;
						for (t = 0; t < zoneTargets[y].length; t++) {
							zoneSteps[idx][t] = zoneTargets[y][t];
						}
						zoneSteps[idx][t++] = zoneX0[y];
						zoneSteps[idx++][t] = zoneY0[y];
					}
				}
			}

			short rectCount = (short) stream.readUnsignedByte();
			rectColors = new int[rectCount];
			rectH = new int[rectCount];
			rectW = new int[rectCount];
			rectX = new int[rectCount];
			rectY = new int[rectCount];

			for (int r = 0; r < rectCount; r++) {
				int colorIdx = stream.readUnsignedByte();
				int rx = stream.readUnsignedByte();
				int ry = stream.readUnsignedByte();
				int rw = stream.readUnsignedByte();
				int rh = stream.readUnsignedByte();
				rectColors[r] = bgColors[colorIdx > 0 ? colorIdx : 0];
				// Rectangles are stored in tiles and scaled to pixels.
				rectX[r] = rx * 26;
				rectY[r] = ry * 26;
				rectW[r] = rw * 26;
				rectH[r] = rh * 26;
			}

			// Loads each actor and keeps only those that the current progress allows; kept is both
			// the count and the next free slot.
			int actorCount = stream.readUnsignedByte();
			Actor[] loaded = new Actor[actorCount];
			int kept = 0;
			Actor.stage = -1;
			for (int i = 0; i < actorCount; ++i) {
				Actor a;
				(a = new Actor((short) kept,
						(short) 1, (byte) 0, (byte) 0)).load(stream);
				if (a.params != null) {
					// Challenge mode keeps only kinds 0 and 0x12.
					if (GameCore.challengeMode
							&& a.kind != 0 && a.kind != 0x12)
						continue;
					// Outside challenge mode, actors without params or with params[0] of -1 are
					// kept. Enemies of kinds 1 to 5 stay only if some quest from params[0] to
					// params[1] has status 1 or 2; with params {4, 6}, an open quest 5 is enough.
					// Other kinds outside the listed set are dropped.
					if (a.params[0] != -1) {
						if (a.kind <= 5
								&& a.kind != 0) {
							boolean found = false;
							for (int t = a.params[0];
									t <= a.params[1] && !found; t++) {
								if (quests[t][0] == 1
										|| quests[t][0] == 2) {
									found = true;
								}
							}
							if (!found)
								continue;
						} else if (!(a.kind == 0x12
								|| a.kind == 0x10
								|| a.kind == 0x11
								|| a.kind == 0
								|| a.kind == 0x17
								|| (a.kind >= 6 && a.kind <= 9)
								|| (a.kind >= 0xa && a.kind <= 0xf)
								|| (a.kind >= 0x19 && a.kind <= 0x1e)
								|| (a.kind >= 0x13 && a.kind <= 0x16)))
							continue;
					}
				}
				loaded[kept] = a;
				// Kind 0x12 becomes the main actor: its params[0] sets Actor.stage, which chooses
				// its sheet, and spawnLevel runs before its copy is stored in savedMain.
				if (a.kind == 0x12) {
					Actor.mainActor = loaded[kept];
					Actor.savedMain = new Actor((short) i,
							(short) 1, (byte) 0, (byte) 0);
					Actor.stage = Actor.mainActor.params[0];
					if (Actor.stage == 3) {
						bossSheet = new SpriteSheet("LJON", null);
						sprites[0x19] = bossSheet;
					} else if (Actor.stage == 6
							|| Actor.stage == 1) {
						bossSheet = sprites[3];
					} else if (Actor.stage == 5) {
						bossSheet = sprites[4];
					} else if (Actor.stage == 0
							|| Actor.stage == 2) {
						bossSheet = sprites[1];
					} else if (Actor.stage == 4
							|| Actor.stage == 7) {
						bossSheet = new SpriteSheet("SHER", null);
					}
					sprites[0x12] = bossSheet;
					Actor.spawnLevel();
					Actor.mainActor.copyTo(Actor.savedMain);
				}
				++kept;
			}
			resourceAsStream.close();
			// Actor.actors holds the kept actors first, then the reserved spawn slots.
			Actor.actors = new Actor[kept + spawnSlots];
			for (int i = 0; i < kept; ++i) {
				Actor.actors[i] = loaded[i];
			}
			// Creates each entry's slots as dead actors at its tile; an entry with a spawn count
			// below zero still gets one slot.
			for (int idx = 0; idx < entryCount; idx++) {
				int reserve = entrySpawnCount[idx] < 0
						? 1 : entrySpawnCount[idx];
				for (int s = kept + entryStart[idx];
						s < kept + entryStart[idx] + reserve; s++) {
					Actor.actors[s] = new Actor((short) s, (short) 1,
							entryType[idx], (byte) 0);
					Actor.actors[s].alive = false;
					Actor.actors[s].spawnTileX = entryTileX[idx];
					Actor.actors[s].spawnTileY = entryTileY[idx];
				}
			}
			// Shifts entryStart to absolute indices so that tickSpawn can index Actor.actors
			// directly.
			for (int idx = 0; idx < entryCount; idx++) {
				entryActors[idx] = Actor.actors;
				entryStart[idx] += kept;
			}

			// Must come after the actors exist, because it hides actors and locks zones from the
			// saved bits.
			loadManip();

			mapReady = true;
			// A player copied before a map change is restored onto the new player.
			if (Actor.extraActor != null) {
				Actor.extraActor.copyTo(Actor.player);
				Actor.extraActor = null;
			}
			if (Actor.stage == 7 || mapIdx == 8) {
				sprites[0x19] = new SpriteSheet("LJON", null);
			}
		} catch (Exception e) {
			// Any read failure leaves mapReady false, so paintWorld skips drawing.
			mapReady = false;
		}
		messageOpen = false;
	}

	/**
	 * Draws one world frame: moves and clamps the camera, works out the visible tile window, then
	 * paints the background, rectangles, ground tiles, marker, dying actors, pickups, projectiles,
	 * actors sorted into rows with tall tiles, effects and the passing flock.
	 */
	private final void paintWorld(Graphics g) {
		if (!mapReady) {
			return;
		}

		Actor player = Actor.player;
		int prevX = viewX;
		int prevY = viewY;
		// Following puts the camera 13 px above the player; otherwise it closes a quarter of the
		// gap per frame, so from 100 toward 140 it moves to 110.
		if (cameraFollow) {
			smoothX = player.worldX >> 10;
			smoothY = (player.worldY >> 10) - 13;
		} else {
			smoothX += (targetCamX - smoothX) >> 2;
			smoothY += (targetCamY - smoothY) >> 2;
		}
		viewX = smoothX - GameCore.halfWidth;
		viewY = smoothY - GameCore.halfHeight;
		// Clamps the view inside the bounds; a 1040 px map on a 240 px screen gives a right limit
		// of 1040 - 240 - 1 = 799.
		int maxX = boundRight - GameCore.maxWidth - 1;
		if (viewX <= boundLeft) {
			viewX = boundLeft;
		} else if (viewX > maxX) {
			viewX = maxX;
		}
		int maxY = boundBottom - GameCore.maxHeight - 1;
		if (viewY <= boundTop) {
			viewY = boundTop;
		} else if (viewY > maxY) {
			viewY = maxY;
		}
		// Maps smaller than the screen are pinned to their top-left corner.
		if (boundBottom - boundTop < GameCore.maxHeight) {
			viewY = boundTop;
		}
		if (boundRight - boundLeft < GameCore.maxWidth) {
			viewX = boundLeft;
		}
		// Scroll amount this frame, used to keep the flock fixed to the world.
		int dx = prevX - viewX;
		int dy = prevY - viewY;
		// Splits the view into tile index and pixel offset: viewX 60 gives startCol 2 and offX 8.
		offX = viewX % 26;
		offY = viewY % 26;
		startCol = viewX / 26;
		startRow = viewY / 26;
		endCol = startCol + visibleCols;
		endRow = startRow + visibleRows;
		if (endRow > mapRows) {
			endRow = mapRows;
		}
		if (endCol > mapCols) {
			endCol = mapCols;
		}
		firstRowY = -offY;
		// Screen x of the rightmost drawn column; with startCol 2, endCol 13 and offX 8, it is 10
		// * 26 - 8 = 252.
		lastColX = (endCol - startCol - 1) * 26 - offX;
		lastRowY = (endRow - startRow - 1) * 26 - offY;
		GameCore.fillScreen(g, bgColors[bgIndex]);
		if (rectColors != null) {
			int rc = rectColors.length;
			while (--rc >= 0) {
				if (rectX[rc] + rectW[rc] >= this.viewX
						&& rectX[rc] < this.viewX + GameCore.maxWidth
						&& rectY[rc] + rectH[rc] >= this.viewY
						&& rectY[rc] < this.viewY + GameCore.maxHeight) {
					// The value 45 is taken as a ground frame and tiled in 26 px cells across the
					// rectangle instead of a flat fill.
					if (rectColors[rc] == 45) {
						int dc = rectW[rc] / 26;
						while (--dc >= 0) {
							int dxp;
							if ((dxp = rectX[rc] + dc * 26
									- this.viewX) - 26 <= this.viewX
									&& dxp >= this.viewX + GameCore.maxWidth)
								continue;
							int dr = rectH[rc] / 26;
							while (--dr >= 0) {
								int dyp;
								if ((dyp = rectY[rc] + dr * 26
										- this.viewY) - 26 <= this.viewY
										&& dyp >= this.viewY + GameCore.maxHeight)
									continue;
								ground.draw(g, dxp, dyp, 45);
							}
						}
						g.setClip(0, 0, GameCore.screenWidth,
								GameCore.screenHeight);
					} else {
						g.setColor(rectColors[rc]);
						g.fillRect(rectX[rc] - this.viewX,
								rectY[rc] - this.viewY,
								rectW[rc], rectH[rc]);
					}
				}
			}
		}

		// Kind 0x10 actors are drawn from gfx before the ground tiles.
		for (int k = 0; k < Actor.actors.length; ++k) {
			Actor _a;
			if ((_a = Actor.actors[k]).visible
					&& _a.kind == 0x10) {
				gfx.draw(g, (_a.worldX >> 10) - this.viewX,
						(_a.worldY >> 10) - this.viewY, _a.frame);
			}
		}

		// ground layer, drawn from the bottom right corner
		int rowScreenY = lastRowY;
		tileAnim += frameDelta;
		spriteAnim += frameDelta;
		// Tiles 9, 12, 13 and 23 and buildings 1, 22, 24 and 30 are skipped here and drawn in the
		// row pass, so they can cover actors.
		for (int _r = endRow; --_r >= startRow;) {
			int tx = lastColX;
			for (int _c = endCol; --_c >= startCol;) {
				int tile;
				if ((tile = tileMap[_r][_c]) != 46 && tile != 47) {
					if (tile > 0 && tile != 23
							&& tile != 9 && tile != 12 && tile != 13) {
						this.ground.draw(g, tx, rowScreenY, tile);
					} else {
						int buildIdx;
						if (tile < 0 && (buildIdx = -tile) != 1
								&& buildIdx != 22
								&& buildIdx != 24
								&& buildIdx != 30) {
							// Buildings 39 and 40 swap every 250 ms of spriteAnim, which resets
							// after 500.
							if (buildIdx == 40
									|| buildIdx == 39) {
								if (spriteAnim > 500) {
									spriteAnim = 0;
								} else if (spriteAnim > 250) {
									buildIdx = 39;
								} else if (spriteAnim > 0) {
									buildIdx = 40;
								}
							}
							this.buildings.draw(g, tx, rowScreenY, buildIdx);
						}
					}
				} else {
					// Tiles 46 and 47 are animated. frameDelta & 3 adds 0 to 3 per tile, and when
					// markerTimer passes 37, a tile whose right neighbour is also 46 or 47 becomes
					// the marker position.
					markerTimer += frameDelta & 3;
					if (markerTimer > 37 && markerStep < 3000) {
						markerTimer = 0;
						if (_c + 1 < mapCols && (tileMap[_r][_c + 1] == 46
								|| tileMap[_r][_c + 1] == 47)) {
							markerX = _c;
							markerY = _r;
						}
					}
					// In the second half of each 1000 ms cycle, 46 is drawn as frame 97 and 47 as
					// frame 98.
					if (tileAnim > 1000) {
						tileAnim = 0;
					} else if (tileAnim > 500) {
						tile = tile == 46 ? 97 : 98;
					}
					ground.draw(g, tx, rowScreenY, tile);
				}
				tx -= 26;
			}
			rowScreenY -= 26;
		}

		// The marker shows only between 3000 and 4000 ms of its cycle; after that the cycle and
		// the position reset.
		markerStep += frameDelta;
		if (markerStep > 3000) {
			if (markerX >= 0) {
				sprites[3].draw(g,
						markerX * 26 - this.viewX,
						markerY * 26 - this.viewY + 13,
						sprites[3].frameAt(markerStep - 3000, 22));
			}
			if (markerStep > 4000) {
				markerStep = 0;
				markerX = -1;
			}
		}

		g.setClip(0, 0, GameCore.maxWidth, GameCore.maxHeight);
		g.setColor(13408512);
		// A ring at Actor.locX and locY while Actor has a target.
		if (Actor.target != null) {
			int tx = (Actor.locX >> 10) - this.viewX;
			int ty = (Actor.locY >> 10) - this.viewY;
			g.fillArc(tx - 12, ty - 12, 24, 24, 0, 360);
			g.setColor(16777164);
			g.drawArc(tx - 12, ty - 12, 24, 24, 0, 360);
		}

		// Overlays map status 2 to animation 0, statuses 0 and 4 to 1, status 1 to 2 and others to
		// 3; status 5 replaces the sprite with animation 4.
		Actor[] recent = Actor.recentDead;
		for (int x = Actor.recentCount; --x >= 0;) {
			Actor p;
			if ((p = recent[x]).visible) {
				int tx = (p.worldX >> 10) - this.viewX;
				int ty = (p.worldY >> 10) - this.viewY;
				if (p.status == 5) {
					gfx.draw(g, tx, ty,
							gfx.frameAt(p.statusTime,
									4));
				} else {
					this.sprites[p.kind].draw(g, tx, ty,
							p.frame);
					if (p.status >= 0) {
						this.gfx.draw(g, tx, ty, this.gfx
								.frameAt(p.statusTime, p.status == 2 ? 0
										: p.status == 0 || p.status == 4 ? 1
												: p.status == 1 ? 2 : 3));
					}
				}
			}
		}

		Actor[] pList = Actor.pickups;
		for (int q = Actor.pickups.length; --q >= 0;) {
			Actor p;
			if ((p = pList[q]).alive && p.visible) {
				gfx.draw(g, (p.worldX >> 10) - this.viewX,
						(p.worldY >> 10) - this.viewY, p.frame);
			}
		}

		g.setClip(0, 0, GameCore.maxWidth, GameCore.maxHeight);

		// Each shot is a line from its position back along the vector held in spawnTileX and
		// spawnTileY, colored by weapon, with two white strokes at the tail one pixel to each
		// side, each a quarter of the line long.
		Actor[] shots = Actor.projectiles;
		for (int e = Actor.projectiles.length; --e >= 0;) {
			Actor shot = shots[e];
			if (!shot.alive || !shot.visible) {
				continue;
			}
			int x1 = (shot.worldX >> 10) - this.viewX;
			int y1 = (shot.worldY >> 10) - this.viewY;
			int dir = shot.dir;
			int x2 = ((shot.worldX - shot.spawnTileX) >> 10)
					- this.viewX;
			int y2 = ((shot.worldY - shot.spawnTileY) >> 10)
					- this.viewY;
			int lx = (dir == 0 || dir == 2) ? 1 : 0;
			int ly = (dir == 0 || dir == 2) ? 0 : 1;

			g.setColor(shot.weapon == 1 ? 0xff0000
					: (shot.weapon == 2 ? 0x0000ff : 0x996600));
			g.drawLine(x1, y1, x2, y2);
			g.setColor(0xffffff);
			g.drawLine(x2 + lx, y2 + ly,
					x2 + lx + ((x2 - x1) >> 2),
					y2 + ly + ((y2 - y1) >> 2));
			g.drawLine(x2 - lx, y2 - ly,
					x2 - lx + ((x2 - x1) >> 2),
					y2 - ly + ((y2 - y1) >> 2));
		}

		// sort objects into screen rows so tall tiles can overlap them
		for (int si = rowActors.length; --si >= 0;)
			rowCounts[si] = 0;

		// Effects with a nonzero variant join the row lists; variant 0 effects are drawn after all
		// rows.
		for (int c = Actor.effects.length; --c >= 0;) {
			Actor a;
			if ((a = Actor.effects[c]).alive
					&& a.variant != 0)
				addToRow(
						Actor.effects[c].tileY
								- startRow,
						a);
		}
		// Kinds 16 and 17 are left out of the rows.
		for (int c = Actor.actors.length; --c >= 0;) {
			Actor a;
			if ((a = Actor.actors[c]).visible
					&& a.alive && a.kind != 16
					&& a.kind != 17)
				addToRow(Actor.actors[c].tileY
						- startRow, a);
		}
		// Group members are drawn only while the main actor is activated.
		if (Actor.mainActor != null
				&& Actor.mainActor.activated) {
			for (int c = 0; c < Actor.groupCount; ++c)
				if (Actor.group[c].alive) {
					addToRow(Actor.group[c].tileY
							- startRow, Actor.group[c]);
				}
		}

		// Top to bottom, each row draws its actors first and then its tall tiles, so a tall tile
		// covers actors in its own row and is covered by actors in rows below.
		int bandY = firstRowY;
		for (int r = startRow; r < endRow; r++) {
			int tx = lastColX;
			paintRow(g, r - startRow);
			for (int c = endCol; --c >= startCol;) {
				int tid;
				if ((tid = this.tileMap[r][c]) > 0
						&& (tid == 9 || tid == 12
								|| tid == 13 || tid == 23)) {
					this.ground.draw(g, tx, bandY, tid);
				} else {
					int bid;
					if (tid < 0 && ((bid = -tid) == 1
							|| bid == 22 || bid == 24
							|| bid == 30)) {
						this.buildings.draw(g, tx, bandY, bid);
					}
				}
				tx -= 26;
			}
			bandY += 26;
		}

		for (int p2 = Actor.effects.length; --p2 >= 0;) {
			Actor a;
			if ((a = Actor.effects[p2]).alive
					&& a.variant == 0) {
				gfx.draw(g,
						(a.worldX >> 10)
								- this.viewX,
						(a.worldY >> 10)
								- this.viewY, 58);
			}
		}

		// The flock is skipped on background 6 and on maps 14 and 15.
		if (bgIndex != 6 && this.mapId != 14
				&& this.mapId != 15) {
			// A new flock of 4 or 5 starts every 35000 to 39999 ms from a random corner: dx2 and
			// dy2 are -1 or +1, and the frame is 18, plus 1 when moving right, plus 2 when moving
			// down, so right and up gives 19.
			if (sparkTimer < 0) {
				sparkTimer = 35000
						+ GameCore.nextRandom(5000);
				sparkCount = 4
						+ GameCore.nextRandom(2);
				int dx2 = (GameCore.nextRandom(2)
						<< 1) - 1;
				int dy2 = (GameCore.nextRandom(2)
						<< 1) - 1;
				if (dx2 < 0) {
					sparkFrame = 0;
				} else {
					sparkFrame = 1;
				}
				if (dy2 >= 0) {
					sparkFrame |= 2;
				}
				sparkFrame += 18;
				for (int s = 0; s < sparkCount; ++s) {
					// Speeds are 12 to 15 units per axis; start positions lie one screen away on
					// the side opposite the motion.
					sparkVX[s] = dx2 * 12
							+ GameCore.nextRandom(4) * dx2;
					sparkVY[s] = dy2 * 12
							+ GameCore.nextRandom(4) * dy2;
					sparkX[s] = GameCore.centerX
							- GameCore.screenWidth * dx2
							+ (GameCore.nextRandom(8) * 26 >> 2);
					sparkY[s] = GameCore.centerY
							- GameCore.screenHeight * dy2
							+ (GameCore.nextRandom(8) * 26 >> 2);
				}
			}
			int t = (int) (System.currentTimeMillis()
					& 65535L);
			for (int s = 0; s < sparkCount; ++s) {
				// Speed times frameDelta is in 1/256 px: 12 at 40 ms moves 480 >> 8 = 1 px. Adding
				// the scroll keeps the flock fixed to the world, except while a dialogue is open.
				sparkX[s] += (sparkVX[s] * frameDelta) >> 8;
				sparkY[s] += (sparkVY[s] * frameDelta) >> 8;
				if (!messageOpen) {
					sparkX[s] += dx;
					sparkY[s] += dy;
				}
				// A sprite is drawn when its x or its y lies within half a screen beyond the
				// edges.
				if ((sparkX[s] > -GameCore.centerX
						&& sparkX[s] < GameCore.screenWidth
								+ GameCore.centerX)
						|| sparkY[s] > -GameCore.centerY
								&& sparkY[s] < GameCore.screenHeight
										+ GameCore.centerY) {
					// The per-sprite time offset keeps the flock's animations out of step.
					this.sprites[3].draw(g,
							sparkX[s],
							sparkY[s],
							this.sprites[3]
									.frameAt(t + s * 1337,
											sparkFrame));
				}
			}
			sparkTimer -= frameDelta;
		}
	}

	/**
	 * Starts the banner past the right edge by its own width; paint slides it in from there.
	 */
	private void resetTitle() {
		stateTime = 0;
		showTitle = true;
		messageWidth = titleText.length() * GameCore.charWidth;
		scrollX = GameCore.maxWidth + messageWidth;
	}

	public final void setTitle(int stringId) {
		titleText = GameCore.getString(stringId);
		resetTitle();
	}

	public final void setTitle(String newTitle) {
		titleText = newTitle;
		resetTitle();
	}

	/**
	 * Drops sprite sheets and buffers before leaving the screen; mapReady false stops world
	 * drawing.
	 */
	private void releaseResources() {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++)
				sprites[i] = null;
			sprites = null;
		}
		mapReady = false;
		faceImage = null;
		ground = null;
		buildings = null;
		robbers = null;
		gfx = null;
		rowActors = null;
		rowCounts = null;
		buffer = null;
	}

	/**
	 * Sets display defaults only; sprites, quests and the map come later from initState.
	 */
	public QuestCanvas(GameCanvas gameCanvas) {
		buffer = new StringBuffer();
		bgColors = new int[] {
			6080111, 9671571, 3873029, 11427869,
			6407679, 10066329, 0, 45
		};
		markerX = -1;
		sparkX = new int[7];
		sparkY = new int[7];
		sparkVX = new int[7];
		sparkVY = new int[7];
		sparkTimer = 35000 + GameCore.nextRandom(5000);
		menuSel = 0;
		// Starts with the menu confirmed, so state 1 waits for input only after setMenu clears
		// this flag.
		menuActive = true;
		menuTitle = GameCore.getString(39);
		rainCount = 50;
		// Rain limits: on a 240x320 screen, streaks are recycled left of -60 or below 340.
		rainMinX = -(GameCore.screenWidth >> 2);
		rainMaxY = GameCore.screenHeight
				+ (GameCore.screenHeight >> 4);
		rainActive = false;
		GameCore.selectFont(1);

		owner = gameCanvas;
		keys = 0;
		frameTime = 0;
		lastFrameTime = 0L;
		prevFrameTime = 0L;
		showRobbers = false;
		messageOpen = false;
		stateTime = 1500;
		showTitle = false;
		idleTimer = 0L;
	}

	/**
	 * Returns the first quest that is an open chapter quest (status 1 or 2 with column 6 of 0), or
	 * any quest whose column 6 is 2, since && binds before ||; returns -1 if none.
	 */
	private int findFirstOpen() {
		for (int q = 0; q < questCount; ++q) {
			if ((this.quests[q][0] == 1
					|| this.quests[q][0] == 2)
					&& this.quests[q][6]
							== 0
					|| this.quests[q][6] == 2) {
				return q;
			}
		}
		return -1;
	}

	/**
	 * Zero-based position of the first open chapter quest among chapter quests: with chapter
	 * quests at rows 0, 2 and 3 and row 3 open, it returns 2. With none open it returns the
	 * chapter count minus one; challenge mode gives 0.
	 */
	private int currentChapter() {
		if (GameCore.challengeMode) {
			return 0;
		}
		int idx = -1;
		for (int q = 0; q < questCount; ++q) {
			if (quests[q][6] == 0 || quests[q][6] == 2) {
				idx++;
				if (quests[q][0] == 1 || quests[q][0] == 2) {
					return idx;
				}
			}
		}
		return idx;
	}

	/**
	 * Counts chapter quests from row 0 through row q inclusive; with chapter quests at 0, 2 and 3,
	 * q = 3 gives 3.
	 */
	private int countVisibleBefore(int q) {
		int idx = 0;
		for (int n = q; n >= 0; n--) {
			if (quests[n][6] == 0 || quests[n][6] == 2) {
				idx++;
			}
		}
		return idx;
	}

	/**
	 * Chapter label is string 87 plus the quest's chapter position minus one; side quests get an
	 * empty label.
	 */
	private String questLabel(int q) {
		if (quests[q][6] == 1)
			return "";
		return GameCore.getString(
				countVisibleBefore(q) - 1 + 87);
	}

	/**
	 * Moves a quest by trigger kind. Kind 0 opens an unopened quest, or else completes it. Kinds
	 * 1, 2 and 4 on a quest with column 3 of -1 complete a side quest, or set up a level exit for
	 * a chapter quest. Otherwise kind 4 completes a quest at status 2 with column 3 of 4, and a
	 * status below 2 is raised to 2 with a banner. The parameter shadows the static screen state,
	 * and completed quests are ignored.
	 */
	public final void completeQuest(short questIndex,
			byte state) {
		if (quests[questIndex][0] == 4) {
			return;
		}
		switch (state) {
			case 0:
				if (quests[questIndex][0] == -1) {
					quests[questIndex][0] = 1;
					selectedQuest = questIndex;
					startHint();
					break;
				}
				this.completeQuest(questIndex);
				if (quests[questIndex][6]
						== 1) {
					selectedQuest = questIndex;
				}
				break;
			case 1:
			case 2:
			case 4:
				if (quests[questIndex][3] == -1) {
					if (this.quests[questIndex][6] != 0
							&& this.quests[questIndex][6] != 2) {
						this.completeQuest(questIndex);
						if (state == 1) {
							setTitle(62);
							break;
						}
					} else {
						// Sets Actor's exit flag and timer, with this quest as nextLevel.
						Actor.exitPending = true;
						Actor.exitTimer = Actor.exitDelay;
						Actor.nextLevel = questIndex;
					}
					break;
				}
				if (state == 4) {
					if (quests[questIndex][0] == 2
							&& quests[questIndex][3] == 4) {
						this.completeQuest(questIndex);
						if (this.quests[questIndex][6]
								== 1) {
							setTitle(61);
							return;
						}
						break;
					}
				}
				if (quests[questIndex][0] < 2) {
					quests[questIndex][0] = 2;
					startHint();
					if (state == 2) {
						selectedQuest = questIndex;
						break;
					}
					if (state == 4) {
						setTitle(61);
						break;
					}
					setTitle(59);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Marks the quest done and pays its reward: kind 1 gives column 5 copies of item 12, kind 0
	 * gives item column 5. A chapter quest with column 6 of 0 opens the next chapter quest and
	 * asks for the chapter screen; the scan needs a later row with column 6 of 0 or 2. Column 6 of
	 * 2 asks for the ending.
	 */
	public final void completeQuest(short questIndex) {
		quests[questIndex][0] = 4;
		if (quests[questIndex][4] == 1) {
			for (int m = 0; m < quests[questIndex][5]; m++) {
				Actor.collectItem(12, false);
			}
		} else if (quests[questIndex][4] == 0) {
			Actor.collectItem(quests[questIndex][5],
					false);
		}
		if (quests[questIndex][6] == 0) {
			int n;
			for (n = questIndex + 1; quests[n][6] != 0
					&& quests[n][6] != 2; n++)
				;
			quests[n][0] = 1;
			startHint();
			selectedQuest = -4;
		} else if (quests[questIndex][6]
				== 2) {
			selectedQuest = -5;
		}
	}

	public final void restoreView() {
		updateBounds();
		cameraFollow = true;
		Actor.player.visible = true;
	}

	/**
	 * Fires the first zone that holds the player's tile and acts on its type. Returns false when
	 * no zone holds the player, when that zone is locked, or for types 3, 5, 6 and 8 outside
	 * challenge mode; returns true otherwise.
	 */
	public final boolean checkTrigger() {
		short zoneType = -1;
		int zoneIndex = 0;
		Actor player = Actor.player;
		for (int i = 0; i < zoneX0.length; ++i) {
			if (player.tileX < zoneX0[i]
					|| player.tileY < zoneY0[i]
					|| player.tileX >= zoneX1[i]
					|| player.tileY >= zoneY1[i]) {
				continue;
			}
			if (zoneLocked[i]) {
				return false;
			}
			// Type-4 zones with two or more targets follow their quest: unopened locks a
			// two-target zone but not a longer one, open unlocks, status 2 locks, and completed
			// leaves the zone unlocked. Every other zone locks as it fires, so it fires once until
			// unlocked.
			if (zoneTargets[i].length > 1
					&& zoneTypes[i] == 4
					&& !GameCore.challengeMode) {
				byte st;
				if ((st = quests[zoneTargets[i][0]][0])
						== -1
						&& zoneTargets[i].length == 2) {
					zoneLocked[i] = true;
				} else if (st == -1
						&& zoneTargets[i].length > 2) {
					zoneLocked[i] = false;
				} else if (st == 1) {
					zoneLocked[i] = false;
				} else if (st == 2) {
					zoneLocked[i] = true;
				}
			} else {
				zoneLocked[i] = true;
			}
			zoneType = zoneTypes[i];
			zoneIndex = i;
			break;
		}

		if (zoneType < 0)
			return false;

		triggeredZone = zoneIndex;

		if (!GameCore.challengeMode) {
			// Type 3 activates the kind 0x10 and 0x11 actors whose params[0] equals the first
			// target.
			if (zoneType == 3) {
				for (int i = 0; i < Actor.actors.length; ++i) {
					Actor g;
					if ((g = Actor.actors[i]).kind == 0x10
							|| g.kind == 0x11) {
						if (g.params[0] == zoneTargets[zoneIndex][0]) {
							g.activated = true;
						}
					}
				}
				return false;
			} else if (zoneType == 5) {
				Actor.setSpawn((zoneX0[zoneIndex] + zoneX1[zoneIndex]) >> 1,
						(zoneY0[zoneIndex] + zoneY1[zoneIndex]) >> 1,
						zoneTargets[zoneIndex][0] < 0 ? 2
								: zoneTargets[zoneIndex][0]);
				saveGame(true);
				setTitle(42);
				return false;
			} else if (zoneType == 6) {
				Actor.setSpawn((zoneX0[zoneIndex] + zoneX1[zoneIndex]) >> 1,
						(zoneY0[zoneIndex] + zoneY1[zoneIndex]) >> 1,
						zoneTargets[zoneIndex][0] < 0 ? 2
								: zoneTargets[zoneIndex][0]);
				setTitle(54);
				return false;
			} else if (zoneType == 8) {
				this.rainActive = true;
				this.flashTimer = 0;
				this.rainX = new int[this.rainCount];
				this.rainY = new int[this.rainCount];
				this.rainW = new int[this.rainCount];
				this.rainH = new int[this.rainCount];
				this.rainDrop = new int[this.rainCount];
				for (int i = 0; i < rainCount; ++i) {
					rainX[i] = GameCore
							.nextRandom(GameCore.screenWidth);
					rainY[i] = GameCore
							.nextRandom(GameCore.screenHeight);
					rainW[i] = (GameCore.screenWidth >> 5)
							+ GameCore.nextRandom(
									GameCore.screenWidth >> 6);
					rainH[i] = (GameCore.screenHeight >> 4)
							+ GameCore.nextRandom(
									GameCore.screenHeight >> 6);
					rainDrop[i] = (rainH[i] >> 1)
							+ (rainH[i] >> 3);
					GameCore.seedRandom(
							rainX[i] * rainW[i]
									* rainH[i]);
				}
				rainTimer = 0;
				return false;
			} else if (zoneType == 1) {
				setState((byte) 4);
			} else if (zoneType == 2) {
				Actor.player.spawnTileX = zoneX0[zoneIndex] + zoneX1[zoneIndex] >> 1;
				Actor.player.spawnTileY = zoneY0[zoneIndex] + zoneY1[zoneIndex] >> 1;
			}
		}

		// Type 7 starts the boss fight. If the quest in the main actor's params[2] is completed,
		// or is at status 2 with column 2 of 2, the boss is removed instead.
		if (zoneType == 7) {
			if (!GameCore.challengeMode && (quests[Actor.mainActor.params[2]]
					[0] == 4
					|| (quests[Actor.mainActor.params[2]][2] == 2
					&& quests[Actor.mainActor.params[2]][0] == 2))) {
				Actor.mainActor.visible = false;
				Actor.mainActor.alive = false;
				return true;
			}
			Actor[] shots = Actor.projectiles;
			for (int i = 0; i < Actor.projectiles.length; ++i) {
				shots[i].alive = false;
			}
			Actor.mainActor.activated = true;
			player.stateTimer = 0;
			player.originX = player.worldX;
			player.originY = player.worldY;
			// Walk target comes from the arena zone's packed first target: x tile is x0 plus the
			// low four bits, y tile is y0 plus the rest, then the tile centre is taken. With x0 20
			// and target 0x35, x is tile 25, giving (25 * 26 + 13) << 10. Stage 3 leaves out the
			// extra 6 px downward.
			player.targetX = (((zoneX0[arenaZone]
					+ (zoneTargets[arenaZone][0] & 0xF)) * 26)
					+ 13) << 10;
			player.targetY = (((zoneY0[arenaZone]
					+ (zoneTargets[arenaZone][0] >> 4)) * 26)
					+ 13)
					+ (Actor.stage == 3 ? 0 : 6) << 10;
			// The full offset is stored here, and phase 3 of paint covers it linearly over 3000
			// ms.
			player.velocityX = player.targetX - player.worldX;
			player.velocityY = player.targetY - player.worldY;
			// Stage 5 centres the camera on the walk target; other stages aim midway between boss
			// and target, where >> 11 both averages and drops the 10 fraction bits.
			if (Actor.stage == 5) {
				this.cameraFollow = false;
				targetCamX = player.targetX >> 10;
				targetCamY = player.targetY >> 10;
			} else {
				this.cameraFollow = false;
				targetCamX = (Actor.mainActor.worldX + player.targetX) >> 11;
				targetCamY = (Actor.mainActor.worldY + player.targetY) >> 11;
			}
			// Clears ordinary actors near the camera out of the arena; kinds 0, 0x12 and 0x10 and
			// doors 0x13 to 0x16 stay.
			for (int i = 0; i < Actor.actors.length; ++i) {
				if (Actor.actors[i].kind != 0
						&& Actor.actors[i].kind != 0x12
						&& Actor.actors[i].kind != 0x10
						&& (Actor.actors[i].kind < 0x13
								|| Actor.actors[i].kind > 0x16)) {
					if (Actor.actors[i].nearCamera) {
						Actor.actors[i].alive = false;
					}
				}
			}
			player.visible = true;
			if (!GameCore.challengeMode) {
				setQuestMessage(zoneTargets[zoneIndex][0]);
			} else {
				timer = 0;
				messageOpen = true;
			}
			phase = 3;

			// In stage 3 the player's weapon and ammo params 1 to 6 are stored and replaced with
			// weapon 2 and no ammo. Outside challenge mode savedParams is allocated here; in
			// challenge mode initState made it.
			if (Actor.stage == 3) {
				if (!GameCore.challengeMode)
					Actor.savedParams = new int[player.params.length];
				Actor.savedParams[1] = player.params[1];
				Actor.savedParams[6] = player.params[6];
				Actor.savedParams[3] = player.params[3];
				Actor.savedParams[5] = player.params[5];
				Actor.savedParams[4] = player.params[4];
				Actor.savedParams[2] = player.params[2];
				player.params[1] = 2;
				player.params[6] = 0;
				player.params[5] = 0;
				player.params[2] = 0;
				player.params[3] = 0;
				player.params[4] = 0;
			}
			GameCore.playSound(15, false);
		}

		if (!GameCore.challengeMode) {
			// Type 4 is a dialogue. With targets {5, 12}: if quest 5 is unopened it is opened and
			// message 12 shown; at status 2 the message is the third target if present, else 12,
			// and the quest is completed.
			if (zoneType == 4) {
				targetCamX = smoothX;
				targetCamY = smoothY;
				if (zoneTargets[zoneIndex].length > 1) {
					if (quests[zoneTargets[zoneIndex][0]][0] == -1) {
						completeQuest(zoneTargets[zoneIndex][0],
								(byte) 0);
						setQuestMessage(zoneTargets[zoneIndex][1]);
					} else if (quests[zoneTargets[zoneIndex][0]][0]
							== 2) {
						if (zoneTargets[zoneIndex].length == 3) {
							setQuestMessage(zoneTargets[zoneIndex][2]);
						} else {
							setQuestMessage(zoneTargets[zoneIndex][1]);
						}
						completeQuest(zoneTargets[zoneIndex][0],
								(byte) 0);
					}
				} else {
					setQuestMessage(zoneTargets[zoneIndex][0]);
				}
				return true;
			} else if (zoneType == 11) {
				completeQuest(zoneTargets[zoneIndex][0], (byte) 4);
				if (zoneTargets[zoneIndex][0] == 1) {
					for (int i = 0; i < Actor.actors.length; ++i) {
						if (Actor.actors[i].kind == 0x18) {
							GameCore.playSound(8, false);
							Actor.actors[i].alive = false;
							Actor.actors[i].visible = false;
						}
					}
				}
				return true;
			} else if (zoneType == 0) {
				return true;
			}
		}

		// Any other fired zone hides the banner.
		showTitle = false;
		return true;
	}

	public final void showMessage(String text, int duration) {
		messageTimer = duration;
		messageBody = text;
	}

	/**
	 * Rebuilds both shop lists from the player's state. Ammo slots with a negative count are not
	 * offered; health is offered below maximum, a shield charge while charges are below maxHealth
	 * >> 7 (3 for 384), and a heart while any remain for sale. Only slots holding ammo can be
	 * sold, five units per sale.
	 */
	public final void refreshShop() {
		int bi = 0;
		for (int i = 0; i < 5; i++) {
			if (Actor.player.params[i + 2] >= 0) {
				buyItems[bi][0] = 24 + i;
				buyItems[bi][1] = buyPrices[i];
				buyItems[bi][2] = Actor.player.params[i + 2];
				buyItems[bi][3] = 4 + i;
				buyItems[bi][4] = Actor.ammoPerPickup[i];
				bi++;
			}
		}
		if (Actor.player.health < Actor.player.maxHealth) {
			buyItems[bi][0] = 31;
			buyItems[bi][1] = 100;
			buyItems[bi][2] = -1;
			buyItems[bi][3] = 11;
			buyItems[bi][4] = 0;
			bi++;
		}
		if (Actor.shieldCharges < Actor.player.maxHealth >> 7) {
			buyItems[bi][0] = 29;
			buyItems[bi][1] = 300;
			buyItems[bi][2] = -1;
			buyItems[bi][3] = 9;
			buyItems[bi][4] = 0;
			bi++;
		}
		if (GameCore.heartsForSale > 0) {
			buyItems[bi][0] = 2;
			buyItems[bi][1] = 5000;
			buyItems[bi][2] = -1;
			buyItems[bi][3] = 10;
			buyItems[bi][4] = 0;
			bi++;
		}
		buyCount = bi;
		int si = 0;
		for (int i = 0; i < 5; i++) {
			if (Actor.player.params[i + 2] > 0) {
				sellItems[si][0] = 24 + i;
				sellItems[si][1] = sellPrices[i];
				sellItems[si][2] = Actor.player.params[i + 2];
				sellItems[si][3] = 4 + i;
				sellItems[si][4] = 5;
				si++;
			}
		}
		sellCount = si;
		// Keeps the cursor on the list; with an empty list it becomes -1.
		if (sellMode) {
			if (menuCursor >= sellCount)
				menuCursor = sellCount - 1;
		} else {
			if (menuCursor >= buyCount)
				menuCursor = buyCount - 1;
		}
	}

	/**
	 * Opens a dialogue with string 101 plus the key; phase 1 slides the panel in, and the key is
	 * kept so its NPCs can be cleared when the dialogue closes.
	 */
	public final void setQuestMessage(int questKey) {
		messageOpen = true;
		phase = 1;
		timer = 0;
		messageText = GameCore.getString(101 + questKey);
		pendingQuest = questKey;
	}

	// drops the face markers ("<n") from a dialogue text
	private static String joinPieces(String input) {
		int end = input.length();
		int count = 0;
		for (int k = 0; k < pieces.length; k++)
			pieces[k] = null;
		int start;
		while (end > 0) {
			if ((start = input.lastIndexOf('<', end - 1)) == -1) {
				pieces[count++] = input.substring(start + 1, end);
			} else {
				pieces[count++] = input.substring(start + 2, end);
			}
			end = start;
		}
		String result = "";
		for (int k = pieces.length - 1; k >= 0; k--) {
			if (pieces[k] != null) {
				result = result.concat(pieces[k]);
			}
		}
		return result;
	}

	/**
	 * Restarts the compass blink of five 500 ms cycles.
	 */
	private void startHint() {
		hintActive = true;
		hintStep = 0;
		hintTimer = 0L;
	}

	/**
	 * Advances the game logic one step of deltaMs per state; frameDelta is set first because paint
	 * reads it. State 1 handles the pause menu, and every other state does nothing while a
	 * dialogue is open.
	 */
	public final void tick(int deltaMs) {
		frameDelta = deltaMs;
		Actor player = Actor.player;

		if (state == 1) {
			// Until a choice is confirmed, keys only move the cursor.
			if (!menuActive) {
				moveMenuCursor();
				return;
			}
			// Menu rows: 0 or cancel (-2) resume play, 1 toggles sound, 2 toggles vibration, 3
			// shows the quest log, 4 asks to exit, 5 shows help.
			if (menuSel == 4) {
				nextState = 9;
				setState((byte) 13);
				return;
			} else if (menuSel != -2 && menuSel != 0) {
				if (menuSel == 5) {
					nextState = 11;
					textScroll = 10;
					messageText = GameCore.getString(100);
					promptMode = false;
				} else if (menuSel == 3) {
					nextState = 11;
					if (GameCore.challengeMode) {
						textScroll = 10;
						messageText = GameCore.getString(155);
					} else {
						int first = findFirstOpen();
						textScroll = 10;
						messageText = joinPieces(
								GameCore.getString(
										101 + quests[first][7]));
						// The log is the first open quest's text followed by each side quest at
						// status 1 or 2, separated by string 0.
						for (int q = 0; q < questCount; ++q) {
							if (quests[q][6] == 1
									&& quests[q][0] >= 1
									&& quests[q][0] < 4) {
								messageText = messageText + "\n\n"
										+ GameCore.getString(0) + "\n\n"
										+ joinPieces(GameCore.getString(
												101 + quests[q][7]));
							}
						}
					}
					promptMode = true;
				}
			} else {
				nextState = 0;
			}

			// The sound and vibration toggles update their row text and reopen the menu instead of
			// leaving it.
			if (menuSel == 1) {
				GameCore.soundEnabled = !GameCore.soundEnabled;
				GameCore.saveConfig(false);
				menuItems[1] = GameCore
						.getString(20 + (GameCore.soundEnabled ? 0 : 1));
				if (GameCore.soundEnabled) {
					GameCore.playSound(8, false);
				}
				menuActive = false;
				return;
			} else if (menuSel == 2) {
				GameCore.vibrationEnabled = !GameCore.vibrationEnabled;
				menuItems[2] = GameCore
						.getString(23 + (GameCore.vibrationEnabled ? 0 : 1));
				if (GameCore.vibrationEnabled) {
					GameCanvas.vibrate(1000);
				}
				menuActive = false;
				return;
			}

			setState(nextState);
			return;
		}

		if (messageOpen) {
			return;
		}

		switch (state) {
		case 0:
			idleTimer -= deltaMs;
			// Player state 7 ends a life: challenge mode ends the run (state 6), remaining lives
			// respawn through state 2, and no lives left lead to the game-over menu through state
			// 12.
			if (player.state == 7) {
				showRobbers = true;
				if (GameCore.challengeMode) {
					Actor.challengeMask = 0;
					setState((byte) 6);
				} else if (Actor.lives >= 0) {
					nextState = 0;
					setState((byte) 2);
				} else {
					nextState = 5;
					setState((byte) 12);
				}
				return;
			}
			// Only the back key sets keys to exactly 128, which opens the pause menu.
			if (keys == 128) {
				setState((byte) 1);
				return;
			}
			if (!showingRewards) {
				// Points the compass at the zone of the highest quest whose status matches a
				// listed pair: with pairs (3, 1) and (7, 2), quest 7 at status 2 wins over quest 3
				// at status 1.
				if (zoneSteps != null && !GameCore.challengeMode) {
					short bestQuest = -1;
					int si = 0;
					do {
						for (int t = 0; t < zoneSteps[si].length - 2; t += 2) {
							short qId = zoneSteps[si][t];
							short qStatus = zoneSteps[si][t + 1];
							if (quests[qId][0] == qStatus
									&& qId > bestQuest) {
								bestQuest = qId;
								guideX = zoneSteps[si][zoneSteps[si].length - 2]
										* 26;
								guideY = zoneSteps[si][zoneSteps[si].length - 1]
										* 26;
							}
						}
					} while (++si < zoneSteps.length);
				}
				Actor.update(deltaMs);
				return;
			}
			// While rewards show, the world waits; the player holds frame 20 for 500 ms after each
			// reward, then faces dir * 3.
			player.frame = System.currentTimeMillis() - timer < 500L
					? 20
					: player.dir * 3;
			return;
		// Map change: saves the old map's world bits, then picks the destination: pendingMap if
		// set, otherwise the fired zone's first target.
		case 4:
			saveManip();
			prevMapId = mapId;
			if (!GameCore.challengeMode) {
				if (pendingMap > -1) {
					mapId = (byte) pendingMap;
					pendingMap = -1;
				} else {
					mapId = (byte) zoneTargets[triggeredZone][0];
				}
			}
			// The player is copied so that loadMap can restore it on the new map.
			Actor.extraActor = new Actor((short) 0, (short) 0,
					(byte) 0, (byte) 0);
			Actor.player.copyTo(Actor.extraActor);
			if (GameCore.challengeMode) {
				// Challenge mode keeps the player's params and moves on to the next challenge
				// whose bit in configBytes[13] is set.
				for (int i = 0; i < 8; i++) {
					Actor.savedParams[i] = player.params[i];
				}
				for (int i = GameCore.challenge + 1; i < 8; i++) {
					if ((GameCore.configBytes[13] & 1 << i) != 0) {
						GameCore.challenge = i;
						break;
					}
				}
				setupMap();
			} else {
				loadMap(mapId);
				// Spawns at the centre of the type-2 zone that leads back to the previous map; the
				// new map must contain such a zone.
				int i = 0;
				for (; zoneTypes[i] != 2 ||
						zoneTargets[i][0]
						!= prevMapId; i++)
					;
				Actor.setSpawn(zoneX0[i]
						+ zoneX1[i] >> 1,
						zoneY0[i] + zoneY1[i] >> 1, 0);
				GameCore.dirty = true;
				saveGame(false);
			}

			// Map 11 starts its panel 2000 ms in.
			if (mapId == 11 && !GameCore.challengeMode) {
				nextState = 0;
				setState((byte) 2);
				phase = 1;
				stateTime = 2000;
			} else {
				nextState = 0;
				setState((byte) 2);
			}
			return;
		case 5:
			// The game-over menu opens after 4500 ms; row 0 restarts with three lives and 384 max
			// health, row 1 exits, both through the closing panel of state 3.
			updateClock();
			if (stateTime > 4500) {
				if (!menuActive) {
					moveMenuCursor();
					return;
				}
				setState((byte) 3);
				if (menuSel == 0) {
					nextState = 0;
					Actor.lives = 3;
					Actor.playerMaxHealth = 384;
					return;
				}
				if (menuSel == 1) {
					nextState = 9;
					return;
				}
			}
			break;
		case 6:
			// Ending: 5000 ms after the panel finishes, story mode marks the game finished and
			// saves unless paused, then exits.
			if (timeoutStart != 0L
					&& System.currentTimeMillis() - timeoutStart
							> 5000L) {
				timeoutStart = 0L;
				if (!GameCore.paused
						&& !GameCore.challengeMode) {
					GameCore.gameFinished = true;
					GameCore.gameSaved = true;
					GameCore.dirty = true;
					saveGame(true);
				}
				setState((byte) 9);
				return;
			}
			break;
		case 9:
			// Releases everything and hands control back to the owner screen.
			Actor.shutdown();
			GameCore.stopSound();
			clearLevel();
			releaseResources();
			owner.showScreen(67);
			break;
		case 10:
			// Loading runs one initState step per tick.
			initState();
			return;
		case 12:
			// Waits for the closing panel before entering nextState.
			if (phase == 1 && slideDone) {
				setState(nextState);
				return;
			}
			break;
		// 4000 ms after the chapter panel finishes, state 14 saves; at chapter 7 it moves to map
		// 11 with a reset inventory, otherwise play resumes through state 2, with phase 4 when
		// leaving state 14. While paused, the wait starts over.
		case 14:
		case 16:
			if (timeoutStart != 0L && System.currentTimeMillis() - timeoutStart > 4000L) {
				timeoutStart = 0L;
				if (!GameCore.paused) {
					GameCore.dirty = true;
					if (state == 14) {
						saveGame(true);
					}
					if (currentChapter() == 7 && state == 14) {
						pendingMap = 11;
						Actor.resetInventory = true;
						setState((byte) 4);
						return;
					}
					nextState = 0;
					setState((byte) 2);
					if (prevState == 14) {
						phase = 4;
						return;
					}
				}
			}
			break;
		case 15:
			// Left or right flips between buy and sell and resets the cursor; up and down move
			// within the list.
			if ((keys & 8) != 0 || (keys & 4) != 0) {
				sellMode = !sellMode;
				menuCursor = 0;
				if (!sellMode) {
					showMessage(GameCore.getString(71), 2000);
				} else {
					showMessage(GameCore.getString(72), 2000);
				}
			}
			int maxItems = sellMode ? sellCount : buyCount;
			if ((keys & 1) != 0 && menuCursor > 0) {
				menuCursor--;
			}
			if ((keys & 2) != 0 && menuCursor < maxItems - 1) {
				menuCursor++;
			}
			if ((keys & 0x80) != 0) {
				keys = 0;
				setState((byte) 0);
			}
			// Selling needs at least five units in the slot; the slot is 2 plus the item code
			// minus 4, so code 6 sells from params[4].
			if ((keys & 0x10) != 0 || (keys & 0x20) != 0) {
				if (sellMode) {
					if (sellCount == 0)
						return;
					if (Actor.player.params[2 + (sellItems[menuCursor][3] - 4)]
							>= sellItems[menuCursor][4]) {
						GameCore.gold += sellItems[menuCursor][1];
						Actor.player.params[2 + (sellItems[menuCursor][3] - 4)]
								-= sellItems[menuCursor][4];
						showMessage(GameCore.getString(74), 3000);
					} else {
						showMessage(GameCore.getString(76), 2000);
					}
					Actor.updateHud();
				} else {
					if (buyCount == 0)
						return;
					if (buyItems[menuCursor][1] > GameCore.gold) {
						showMessage(GameCore.getString(75), 2000);
					} else {
						// Ammo purchases (codes 4 to 8) are refused when they would raise the slot
						// above 150.
						boolean blocked = false;
						if (buyItems[menuCursor][3] >= 4
								&& buyItems[menuCursor][3] <= 8
								&& Actor.player.params
										[2 + (buyItems[menuCursor][3] - 4)]
										+ Actor.ammoPerPickup
												[buyItems[menuCursor][3]
														- 4] > 150) {
							blocked = true;
						}
						if (!blocked) {
							GameCore.gold -= buyItems[menuCursor][1];
							if (buyItems[menuCursor][3] == 10) {
								GameCore.heartsForSale--;
							}
							Actor.collectItem(buyItems[menuCursor][3], false);
							if (GameCore.soundEnabled) {
								GameCore.playSound(8, false);
							}
							showMessage(GameCore.getString(73), 3000);
							Actor.updateHud();
						} else {
							showMessage(GameCore.getString(77), 2500);
						}
					}
				}
			}
			// The lists are rebuilt every tick; after its time runs out the feedback falls back to
			// the mode text, and keys are cleared so that each press acts once.
			refreshShop();
			if (messageTimer > 0) {
				messageTimer -= frameDelta;
				if (messageTimer <= 0) {
					if (sellMode) {
						messageBody = GameCore.getString(72);
					} else {
						messageBody = GameCore.getString(71);
					}
				}
			}
			keys = 0;
			return;
		default:
			break;
		}
	}

	/**
	 * Reads quest statuses from the first record; a short record leaves the remaining statuses
	 * unchanged. If the store has no record, nextRecord throws and the current statuses are
	 * written instead.
	 */
	private void loadProgress() {
		if (GameCore.challengeMode) {
			return;
		}
		RecordStore store = null;
		RecordEnumeration rs = null;
		try {
			store = RecordStore.openRecordStore("quest_rbnh", true);
			rs = store.enumerateRecords(null, null, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.nextRecord());
			DataInputStream dis = new DataInputStream(bais);
			try {
				for (int k = 0; k < questCount; k++) {
					quests[k][0] = dis.readByte();
				}
			} catch (IOException ioe) {
			}
		} catch (RecordStoreException e) {
			saveProgress();
		}
		try {
			if (rs != null) {
				// The enumeration and the store are released whether or not reading worked.
				rs.destroy();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Stores the map, lives, max health in units of 128 (384 becomes 3), the spawn tile and the
	 * eight player params into configBytes 0 to 12, then the quest statuses, and the map's world
	 * bits when asked.
	 */
	public final void saveGame(boolean saveManip) {
		if (GameCore.challengeMode) {
			return;
		}
		GameCore.gameSaved = true;
		GameCore.configBytes[0] = mapId;
		GameCore.configBytes[1] = Actor.lives;
		GameCore.configBytes[2] = (byte) (Actor.playerMaxHealth >> 7);
		GameCore.configBytes[3] = (byte) Actor.spawnPos[0];
		GameCore.configBytes[4] = (byte) Actor.spawnPos[1];
		GameCore.configBytes[5] = (byte) Actor.player.params[0];
		GameCore.configBytes[6] = (byte) Actor.player.params[1];
		GameCore.configBytes[7] = (byte) Actor.player.params[2];
		GameCore.configBytes[8] = (byte) Actor.player.params[3];
		GameCore.configBytes[9] = (byte) Actor.player.params[4];
		GameCore.configBytes[10] = (byte) Actor.player.params[5];
		GameCore.configBytes[11] = (byte) Actor.player.params[6];
		GameCore.configBytes[12] = (byte) Actor.player.params[7];
		GameCore.saveConfig(false);
		saveProgress();
		if (!saveManip) {
			return;
		}
		saveManip();
	}

	/**
	 * Applies this map's saved bits. First comes one lock bit per type-4 zone from bit 0, hiding
	 * the zone's NPCs when locked; then one removed bit per tracked actor from bit 6 on,
	 * continuing at bit 0 of the next byte after bit 7. The bit order follows zone and actor
	 * order, so it has to match saveManip.
	 */
	private final void loadManip() {
		if (GameCore.challengeMode) {
			return;
		}
		RecordStore store = null;
		RecordEnumeration rs = null;
		try {
			store = RecordStore.openRecordStore("manip_rbnh", true);
			rs = store.enumerateRecords(null, null, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.nextRecord());
			DataInputStream dis = new DataInputStream(bais);
			try {
				for (int k = 0; k < manipBytes.length; k++) {
					manipBytes[k] = dis.readByte();
				}

				// Three bytes per map, so map 5 starts at byte 15.
				int mi = mapId * 3;
				int bi = 0;
				for (int q = 0; q < zoneTypes.length; ++q) {
					if (zoneTypes[q] == 4) {
						zoneLocked[q] = (manipBytes[mi] & GameCore.BITS[bi++]) != 0;
						short targetNpc;
						// The NPC is keyed by the only target or, with two or more targets, by the
						// second.
						targetNpc = zoneTargets[q].length == 1
								? zoneTargets[q][0] : zoneTargets[q][1];
						for (int a = 0; a < Actor.actors.length; ++a) {
							if (((Actor.actors[a].kind >= 0xa
									&& Actor.actors[a].kind <= 0xf)
									|| (Actor.actors[a].kind >= 0x19
									&& Actor.actors[a].kind <= 0x1e))
									&& Actor.actors[a].params != null
									&& Actor.actors[a].params[0] == targetNpc) {
								Actor.actors[a].alive = !zoneLocked[q];
								Actor.actors[a].visible = !zoneLocked[q];
							}
						}
					}
				}

				// Tracked actors are kinds 6 to 9 and 0x13 to 0x16; the third of them lands in bit
				// 0 of the next byte.
				bi = 6;
				for (int a = 0; a < Actor.actors.length; ++a) {
					if ((Actor.actors[a].kind >= 6 && Actor.actors[a].kind <= 9)
							|| (Actor.actors[a].kind >= 0x13
							&& Actor.actors[a].kind <= 0x16)) {
						Actor.actors[a].alive = (manipBytes[mi]
								& GameCore.BITS[bi++]) == 0;
						Actor.actors[a].visible = Actor.actors[a].alive;
						if (bi > 7) {
							mi++;
							bi = 0;
						}
					}
				}
			} catch (IOException ioe) {
			}
		} catch (RecordStoreException e) {
			// With no record yet, the current bits are written to create it.
			saveManip();
		}
		try {
			if (rs != null) {
				rs.destroy();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Writes one status byte per quest, replacing record 1, or adding it when the store is empty.
	 */
	private final void saveProgress() {
		if (GameCore.challengeMode)
			return;
		try {
			RecordStore store = RecordStore.openRecordStore("quest_rbnh", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			try {
				for (int i = 0; i < questCount; i++) {
					output.writeByte(quests[i][0]);
				}
				byte[] data = stream.toByteArray();
				if (store.getNumRecords() != 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} catch (IOException ioe) {
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Zeroes every map's bits, both in memory and in the store, when a new game starts.
	 */
	private void resetManip() {
		try {
			RecordStore store = RecordStore.openRecordStore("manip_rbnh", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			try {
				for (int i = 0; i < manipBytes.length; i++) {
					manipBytes[i] = 0;
					output.writeByte(0);
				}
				byte[] data = stream.toByteArray();
				if (store.getNumRecords() != 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} catch (Exception e) {
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds this map's three bytes from the current zone locks and actor states, then writes
	 * all maps' bytes; other maps keep what manipBytes already holds. Three bytes fit six zone
	 * bits and eighteen actor bits.
	 */
	private void saveManip() {
		if (GameCore.challengeMode)
			return;
		try {
			RecordStore store = RecordStore.openRecordStore("manip_rbnh", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			try {
				int mi = mapId * 3;
				int bi = 0;
				manipBytes[mi] = 0;
				manipBytes[mi + 1] = 0;
				manipBytes[mi + 2] = 0;
				for (int q = 0; q < zoneTypes.length; ++q) {
					if (zoneTypes[q] == 4) {
						manipBytes[mi] |= (zoneLocked[q] ? 1 : 0) << bi++;
					}
				}
				bi = 6;
				for (int a = 0; a < Actor.actors.length; ++a) {
					if ((Actor.actors[a].kind >= 6 && Actor.actors[a].kind <= 9)
							|| (Actor.actors[a].kind >= 0x13
							&& Actor.actors[a].kind <= 0x16)) {
						boolean alive = Actor.actors[a].alive;
						manipBytes[mi] |= (alive ? 0 : 1) << bi++;
						if (bi > 7) {
							mi++;
							bi = 0;
						}
					}
				}
				for (int i = 0; i < manipBytes.length; i++) {
					output.writeByte(manipBytes[i]);
				}
				byte[] data = stream.toByteArray();
				if (store.getNumRecords() != 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} catch (Exception e) {
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs one loading step per call, chosen by GameCore.loadStep: 0 clears, 2 loads a sound, 5
	 * the sprite sheets, 6 the quest table, and 7 the rest, which also leaves state 10.
	 */
	private final void initState() {
		if (GameCore.loadStep == 0) {
			GameCore.stopSound();
			clearLevel();
		}

		switch (GameCore.loadStep) {
		case 2:
			GameCore.loadSound(2, 0, 0);
			break;
		default:
			break;
		}

		if (GameCore.loadStep == 5) {
			sprites = new SpriteSheet[35];
			ground = new SpriteSheet("GRND", null);
			buildings = new SpriteSheet("BLNG", null);
			robbers = new SpriteSheet("ROBI", null);
			npcs = new SpriteSheet("NPCS", null);
			gfx = new SpriteSheet("GFX0", null);
			sprites[1] = new SpriteSheet("OUTL", null);
			sprites[4] = new SpriteSheet("JBLY", null);
			sprites[3] = new SpriteSheet("KNIG", null);

		} else if (GameCore.loadStep == 6) {
			if (!GameCore.challengeMode) {
				try {
					InputStream resourceAsStream = getClass().getResourceAsStream("/quests.dat");
					DataInputStream dis;
					dis = new DataInputStream(resourceAsStream);
					questCount = dis.readByte();
					quests = new byte[questCount][8];
					for (int k = 0; k < questCount; k++) {
						quests[k][0] = dis.readByte();
						quests[k][1] = dis.readByte();
						quests[k][2] = dis.readByte();
						quests[k][3] = dis.readByte();
						quests[k][4] = dis.readByte();
						quests[k][5] = dis.readByte();
						quests[k][6] = dis.readByte();
						quests[k][7] = dis.readByte();
					}
					resourceAsStream.close();
				} catch (Exception e) {
				}
			}
		} else if (GameCore.loadStep == 7) {
			faceImage = GameCore.loadImage("FACE");
			Actor.initGame(this);
			// One row bucket per visible tile row, 16 actors each.
			int numRows = GameCore.maxHeight / 26 + 2;
			rowActors = new Actor[numRows][16];
			rowCounts = new int[numRows];
			if (GameCore.challengeMode) {
				mapId = 0;
				Actor.savedParams = new int[8];
				// Challenge loadout by difficulty: 0 gives params[0] 4 and 5 in slots 3 to 6; 1
				// gives 1 and 5 in slots 3 and 4; 2 gives 0 and no ammo. Slot 1 is 2 and slot 2 is
				// 10 in every case.
				Actor.savedParams[0] = (GameCore.difficulty == 0 ? 4
						: (GameCore.difficulty == 1 ? 1 : 0));
				Actor.savedParams[1] = 2;
				Actor.savedParams[2] = 10;
				Actor.savedParams[4] = (GameCore.difficulty != 2 ? 5 : 0);
				Actor.savedParams[3] = (GameCore.difficulty != 2 ? 5 : 0);
				Actor.savedParams[5] = (GameCore.difficulty == 0 ? 5 : 0);
				Actor.savedParams[6] = (GameCore.difficulty == 0 ? 5 : 0);
				Actor.savedParams[7] = 0;
				setupMap();
				nextState = 0;
				setState((byte) 2);
			} else if (GameCore.gameSaved) {
				if (!GameCore.challengeMode) {
					GameCore.loadConfig();
					mapId = GameCore.configBytes[0];
					Actor.lives = GameCore.configBytes[1];
					Actor.playerMaxHealth = (short) (GameCore.configBytes[2]
							<< 7);
					loadProgress();
					// The spawn tile is kept in Actor.spawnPos and applied after the map loads.
					byte configX = (byte) (Actor.spawnPos[0] = GameCore.configBytes[3]);
					byte configY = (byte) (Actor.spawnPos[1] = GameCore.configBytes[4]);
					loadMap(mapId);
					Actor.setSpawn(configX, configY, 0);
					Actor.player.params[0] = GameCore.configBytes[5];
					Actor.player.params[7] = GameCore.configBytes[12];
					Actor.player.params[1] = GameCore.configBytes[6];
					Actor.player.params[2] = GameCore.configBytes[7];
					Actor.player.params[3] = GameCore.configBytes[8];
					Actor.player.params[4] = GameCore.configBytes[9];
					Actor.player.params[5] = GameCore.configBytes[10];
					Actor.player.params[6] = GameCore.configBytes[11];
				}
				nextState = 0;
				setState((byte) 2);
			} else {
				// new game: only the first quest is open
				for (int k = 0; k < questCount; k++) {
					quests[k][0] = -1;
				}
				quests[0][0] = 1;
				startHint();
				saveProgress();
				resetManip();
				mapId = 0;
				loadMap(mapId);
				// The camera starts centred on the new player, then the intro panel of state 16
				// runs.
				targetCamX = smoothX = (Actor.player.worldX >> 10) - (GameCore.maxWidth >> 1);
				targetCamY = smoothY = (Actor.player.worldY >> 10) - (GameCore.maxHeight >> 1);
				setState((byte) 16);
			}
		}

		// Advances one step while the next step is within loadStepCount, otherwise jumps by the
		// count: with 8 steps, 7 becomes 8 and 8 becomes 16.
		GameCore.loadStep += GameCore.loadStep + 1
				<= GameCore.loadStepCount ? 1 : GameCore.loadStepCount;
	}

	/**
	 * Drops the per-map arrays so that a new map starts empty; mapReady false stops world drawing.
	 */
	private void clearLevel() {
		idleTimer = 0L;
		bossSheet = null;
		lineFaces = null;
		tileMap = null;
		lineTexts = null;
		zoneX0 = null;
		zoneY0 = null;
		zoneX1 = null;
		zoneY1 = null;
		zoneLocked = null;
		zoneTypes = null;
		entryTileX = null;
		entryTileY = null;
		entrySpawnCount = null;
		entryStart = null;
		entryTimer = null;
		entryType = null;
		entryActive = null;
		if (entryActors != null) {
			for (int i = 0; i < entryActors.length; i++) {
				entryActors[i] = null;
			}
		}
		entryActors = null;
		entryCount = 0;
		mapReady = false;
	}

	/**
	 * Sets key bits for Canvas actions. Code -50 acts as fire during play with no dialogue,
	 * otherwise it toggles bit 0x20 and clears the rest; code -51 replaces all bits with 128.
	 */
	public final void onKeyPressed(int code) {
		if (code == Canvas.LEFT) {
			keys |= 8;
		} else if (code == Canvas.RIGHT) {
			keys |= 4;
		} else if (code == Canvas.DOWN) {
			keys |= 2;
		} else if (code == Canvas.UP) {
			keys |= 1;
		} else if (code == Canvas.FIRE) {
			keys |= 0x10;
		} else if (code == Canvas.KEY_NUM0) {
			keys |= 0x40;
		} else if (code == -50) {
			if (state == 0 && !messageOpen) {
				keys |= 0x10;
			} else {
				keys = (short) (keys & 0x20 ^ 0x20);
			}
		} else if (code == -51) {
			keys = 128;
		}
	}

	/**
	 * Clears only the direction and fire bits; 0x20, 0x40 and 128 stay until a consumer clears
	 * keys.
	 */
	public static final void onKeyReleased(int code) {
		if (code == Canvas.LEFT) {
			keys &= ~8;
		} else if (code == Canvas.RIGHT) {
			keys &= ~4;
		} else if (code == Canvas.DOWN) {
			keys &= ~2;
		} else if (code == Canvas.UP) {
			keys &= ~1;
		} else if (code == Canvas.FIRE) {
			keys &= ~0x10;
		}
	}

	/**
	 * Draws the shop: a color ramp, the mode header, column titles, the scrolling item list with
	 * its cursor, and a footer with the shopkeeper and feedback text.
	 */
	private final void paintShop(Graphics g) {
		GameCore.fillScreen(g, 0);

		int bandH = GameCore.screenHeight - BOX_PY;
		int r = 0;
		int color;
		// One line per row r with intensity r, red in sell mode and green in buy mode.
		while (r++ < bandH) {
			if (sellMode) {
				color = r << 16;
			} else {
				color = r << 8;
			}
			g.setColor(color);
			g.drawLine(0, r, GameCore.screenWidth, r);
		}

		int curY = 2 + gfx.frameH[2];

		GameCore.selectFont(0);

		GameCore.drawText(g,
				(sellMode ? sellLabel : buyLabel),
				GameCore.centerX, curY + 4, 1);
		curY += GameCore.lineHeight + 1;

		GameCore.selectFont(1);
		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		g.setColor(14856716);
		g.drawLine(0, curY, GameCore.screenWidth, curY);
		curY++;
		g.setColor(6179331);
		g.drawLine(0, curY, GameCore.screenWidth, curY);
		curY += 2;
		GameCore.drawText(g,
				GameCore.getString(67),
				2, curY, 0);
		GameCore.drawText(g,
				GameCore.getString(68),
				GameCore.centerX, curY, 1);
		GameCore.drawText(g,
				GameCore.getString(69),
				GameCore.screenWidth - 2, curY,
				2);

		curY += GameCore.lineHeight + 1;

		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		g.setColor(14856716);
		g.drawLine(0, curY, GameCore.screenWidth, curY);
		curY++;
		g.setColor(6179331);
		g.drawLine(0, curY, GameCore.screenWidth, curY);
		curY += 2;

		int listCount;
		int[][] list;
		if (sellMode) {
			listCount = sellCount;
			list = sellItems;
		} else {
			listCount = buyCount;
			list = buyItems;
		}

		// Number of rows that fit below the list start; the cursor is kept inside the window of
		// visibleH + 1 rows beginning at menuScroll.
		int listBottom = curY + BOX_PY + 2;
		int itemLimit = GameCore.screenHeight < 128 ? 0 : 13;
		int visibleH = (GameCore.screenHeight - (listBottom + itemLimit)) / 26 - 1;
		if (menuCursor > menuScroll + visibleH) {
			menuScroll = menuCursor - visibleH;
		} else if (menuCursor < menuScroll) {
			menuScroll = menuCursor;
		}

		if (listCount > 0) {
			g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			if (sellMode) {
				g.setColor(14492211);
			} else {
				g.setColor(6150177);
			}
			g.fillRect(0, curY + 26 * (menuCursor - menuScroll),
					GameCore.screenWidth, 26);
		}

		if (menuScroll > 0) {
			// arrow pointing up
			int arrowX = 26 + GameCore.charWidth + (GameCore.charWidth << 2) + 1;
			int arrowW = GameCore.charWidth;
			int arrowH = GameCore.charWidth;
			int y = curY + 13 - GameCore.lineHeight / 2;
			g.setColor(0);
			g.drawLine(arrowX + 1, y + 1 - arrowH / 4,
					arrowX + 1 + arrowW / 2, y + 1 + arrowH / 2);
			g.drawLine(arrowX + 1, y + 1 - arrowH / 4,
					arrowX + 1 - arrowW / 2, y + 1 + arrowH / 2);
			g.setColor(16777215);
			g.drawLine(arrowX, y - arrowH / 4, arrowX + arrowW / 2, y + arrowH / 2);
			g.drawLine(arrowX, y - arrowH / 4, arrowX - arrowW / 2, y + arrowH / 2);
		}

		if (menuScroll < 0) {
			menuScroll = 0;
			menuCursor = 0;
		}

		// Columns: icon centred in a 26 px cell, amount as xN, price, then the owned count, or -
		// when it is not counted.
		for (int i = menuScroll; i <= menuScroll + visibleH; i++) {
			if (i < listCount) {
				int iconX = 2 + gfx.frameOffX[list[i][0]] + (26 - gfx.frameW[list[i][0]] >> 1);
				int iconY = curY + gfx.frameOffY[list[i][0]] + (26 - gfx.frameH[list[i][0]] >> 1);
				gfx.draw(g, iconX, iconY, list[i][0]);
				int textY = curY + (26 - GameCore.lineHeight >> 1);
				if (list[i][4] > 0) {
					GameCore.drawText(g,
							new StringBuffer().append("x")
									.append(Integer.toString(list[i][4])).toString(),
							30, textY, 0);
				}
				GameCore.drawText(g, Integer.toString(list[i][1]),
						GameCore.centerX, textY, 1);
				GameCore.drawText(g,
						(list[i][2] < 0 ? "-"
								: Integer.toString(list[i][2])),
						GameCore.screenWidth - 2, textY, 2);
			}
			curY += 26;
		}

		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		if (menuScroll + visibleH < listCount - 1) {
			// arrow pointing down
			int arrowX = 26 + GameCore.charWidth + (GameCore.charWidth << 2) + 1;
			int arrowW = GameCore.charWidth;
			int arrowH = GameCore.charWidth;
			int y = curY - GameCore.lineHeight / 2;
			g.setColor(0);
			g.drawLine(arrowX + arrowW / 2 + 1, y - arrowH / 2 + 1,
					arrowX + 1, y + arrowH / 4 + 1);
			g.drawLine(arrowX - arrowW / 2 + 1, y - arrowH / 2 + 1,
					arrowX + 1, y + arrowH / 4 + 1);
			g.setColor(16777215);
			g.drawLine(arrowX + arrowW / 2, y - arrowH / 2,
					arrowX, y + arrowH / 4);
			g.drawLine(arrowX - arrowW / 2, y - arrowH / 2,
					arrowX, y + arrowH / 4);
		}

		curY += 2;
		g.setColor(2641548);
		g.fillRect(0, curY, GameCore.screenWidth,
				GameCore.screenHeight - curY);
		g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		g.setColor(14856716);
		g.drawLine(0, curY, GameCore.screenWidth, curY);
		curY++;
		g.setColor(6179331);
		g.drawLine(0, curY, GameCore.screenWidth, curY);

		// Footer box centred in the remaining space, keeping 13 px for the soft key icons on
		// screens 128 px or taller.
		int boxY = curY + (GameCore.screenHeight - (
				GameCore.screenHeight < 128 ? 0 : 13)
				- curY - BOX_PY >> 1);
		g.setClip(0, boxY, BOX_PX, BOX_PY);
		g.drawImage(this.faceImage, 0, boxY -
				(faceImage.getHeight() - BOX_PY), 0);
		// The second shopkeeper sprite bobs 1 or 2 px while a message timer runs.
		int bob = 0;
		if (messageTimer % 200 > 100) {
			bob++;
		}
		if (bob > 0 && messageTimer % 100 > 85) {
			bob++;
		}

		npcs.draw(g, BOX_PX >> 1, boxY + (
				this.npcs.frameH[4] + BOX_PY >> 1), 2);
		npcs.draw(g, BOX_PX >> 1, boxY + (
				npcs.frameH[4] + BOX_PY >> 1)
				+ bob, 6);
		GameCore.drawWrappedText(g, messageBody, BOX_PX + 2, boxY + 2,
				GameCore.screenWidth - (BOX_PX + GameCore.charWidth
						+ GameCore.charWidth + 2),
				0);
		owner.drawIcon(g, 5, 1, GameCore.maxHeight - 13);
		owner.drawIcon(g, 4, GameCore.maxWidth - 16 - 1, GameCore.maxHeight - 13);
	}

	/**
	 * Draws status icons: hearts or shield charges and gold at the top; weapon, ammo and badges at
	 * the bottom; a boss bar while a boss is active; and the objective compass.
	 */
	private final void paintHud(Graphics g) {
		hudTick += frameDelta;
		Actor player = Actor.player;
		gfx.draw(g, 2, 2, 0);
		GameCore.drawText(g, hudText[0],
				2 + this.gfx.frameW[0] + 1,
				2 + this.gfx.frameH[0],
				8);
		int startX = 2 + (this.gfx.frameW[0] + 2);
		// Health counts in units of 64, two per full heart: health 320 of 384 gives 2 full hearts
		// plus a half heart, since 6 - 5 is odd. At 128 or less, the hearts show only after 500 ms
		// of each cycle.
		int curHp = player.health >> 6;
		int hp = player.maxHealth >> 6;
		if (Actor.shielded) {
			for (int k = 0; k < Actor.shieldCharges; k++) {
				gfx.draw(g, startX, 2, 4);
				startX += this.gfx.frameW[2] + 1;
			}
		} else if (hudTick > 500 || player.health > 128) {
			int heartCount;
			for (heartCount = curHp >> 1; --heartCount >= 0;) {
				gfx.draw(g, startX, 2, 2);
				startX += this.gfx.frameW[2] + 1;
			}
			if ((hp - curHp & 1) > 0 || player.health <= 32) {
				gfx.draw(g, startX, 2, 3);
			}
		}

		startX = GameCore.maxWidth - 2
				- this.gfx.frameW[1];

		if (!GameCore.challengeMode) {
			GameCore.drawText(g, hudText[2],
					startX - hudText[2].length(), 4,
					2);
			gfx.draw(g, startX, 2, 1);
		}

		if (state == 15) {
			return;
		}

		if (hudTick > 1000) {
			hudTick = 0;
		}

		int bottomY = GameCore.maxHeight - 5;
		gfx.draw(g,
				5, bottomY,
				6 + player.params[0]);
		// params[1] picks the ammo slot; its icon is 11 plus the slot minus 2, and it shows only
		// while ammo remains.
		if (player.params[player.params[1]] > 0) {
			int icon = 11 + player.params[1] - 2;
			gfx.draw(g, 5, bottomY, icon);
			GameCore.drawText(g, hudText[1],
					5 + this.gfx.frameW[icon]
							+ 2,
					GameCore.maxHeight - 5,
					8);
		}

		if (!GameCore.challengeMode) {
			int shown = 0;
			int w = this.gfx.frameW[34];
			int h = this.gfx.frameH[34];
			// Bits 0 to 6 of params[7] each show a badge, frames 34 to 40, spaced half a frame
			// apart.
			for (int bit = 0; bit <= 6; bit++) {
				if ((player.params[7] & (1 << bit)) != 0) {
					gfx.draw(g, GameCore.maxWidth
							- 26 - 6
							+ (w >> 1) * shown - UI_OFF - 3,
							GameCore.maxHeight - h - 3, bit + 34);
					shown++;
				}
			}
		}

		// The boss bar width is proportional to health, so half health fills half the bar.
		if (Actor.mainActor != null && Actor.mainActor.activated) {
			int barY = gfx.frameH[0] + 4;
			int barX = hudText[0].length() * GameCore.charWidth + 2;
			g.setClip(0, 0, GameCore.maxWidth, GameCore.maxHeight);
			g.setColor(0xff6600);
			g.fillRect(barX + 2, barY + 1, (GameCore.maxWidth - barX - 5)
					* Actor.mainActor.health / Actor.mainActor.maxHealth, GameCore.lineHeight - 3);
			g.setColor(0);
			g.drawRect(barX + 2, barY, GameCore.maxWidth - barX - 6,
					GameCore.lineHeight - 2);
			GameCore.drawText(g,
					GameCore.getString(55),
					barX + (GameCore.maxWidth - barX - 4 >> 1),
					barY, 1);
		}

		if (!GameCore.challengeMode) {
			// compass pointing at the next objective
			int dx = guideX - (player.worldX >> 10);
			int dy = guideY - (player.worldY >> 10);
			// During the hint blink the compass is hidden from 250 to 500 ms of each cycle.
			if (hintActive) {
				this.hintTimer += frameDelta;
				if (this.hintTimer > 500L) {
					this.hintStep++;
					this.hintTimer = 0L;
				} else if (this.hintTimer > 250L) {
					return;
				}
				if (this.hintStep == 5) {
					this.hintActive = false;
				}
			}
			int boxX = GameCore.maxWidth - UI_OFF - 3;
			int boxY = GameCore.maxHeight - UI_OFF - 3;
			int dotX = boxX + UI_DOT_SMALL;
			int dotY = boxY + UI_DOT;
			g.setClip(dotX, dotY, UI_DOT_LG, UI_DOT_LG_H);
			g.drawImage(
					this.faceImage,
					dotX
							- BOX_PX - UI_OFF,
					dotY
							- this.faceImage.getHeight() + BOX_PY, 0);
			int cAngle = dotX - UI_DOT_SMALL;
			int sAngle = dotY - UI_DOT;
			g.setClip(0, 0, GameCore.maxWidth, GameCore.maxHeight);
			g.setColor(0xcc3300);
			// The needle is a 30 degree wedge centred on the objective's bearing; -dy turns screen
			// y upward.
			int angle = GameCore.atan2Degrees(dx, -dy);
			g.fillArc(cAngle + UI_INSET - 1,
					sAngle + UI_INSET - 1,
					UI_OFF - (UI_INSET << 1) + 2,
					UI_PANEL - (UI_INSET << 1) + 2,
					angle - 15, 30);
			g.setClip(cAngle, sAngle,
					UI_OFF, UI_PANEL);
			g.drawImage(this.faceImage, cAngle - BOX_PX,
					sAngle
							- this.faceImage.getHeight() + BOX_PY, 0);
		}
	}

	/**
	 * Measures the time since the last call, capped at 80 ms, and adds it to stateTime; after
	 * lastFrameTime is reset to 0, the first call counts 80.
	 */
	private final void updateClock() {
		prevFrameTime = lastFrameTime;
		lastFrameTime = System.currentTimeMillis();
		if (lastFrameTime - prevFrameTime > 80L) {
			frameTime = 80;
		} else {
			frameTime = (int) (lastFrameTime - prevFrameTime);
		}
		stateTime += frameTime;
	}

	/**
	 * Draws the bottom dialogue band growing to a quarter of the screen height over 750 ms, or
	 * shrinking when negative is false: with halfHeight 160 the band is 40 px at 375 ms. Returns
	 * true once 750 ms have passed, and does nothing until a panel has set slideDone.
	 */
	private final boolean slideTransition(Graphics g,
			boolean negative) {
		if (!slideDone)
			return false;

		int slide;
		if (negative) {
			slide = (int) (timer * (GameCore.halfHeight >> 1)
					/ 750L);
		} else {
			slide = (750 - (int) timer)
					* (GameCore.halfHeight >> 1) / 750;
		}

		fillBands(g, 0, GameCore.maxHeight - slide,
				2641548);

		g.setClip(0, 0, GameCore.screenWidth,
				GameCore.screenHeight);
		g.setColor(14856716);
		g.drawLine(0, GameCore.maxHeight - slide,
				GameCore.screenWidth,
				GameCore.maxHeight - slide);
		g.setColor(6179331);
		g.drawLine(0, GameCore.maxHeight - slide + 1,
				GameCore.screenWidth,
				GameCore.maxHeight - slide + 1);
		return timer >= 750L;
	}

	/**
	 * Removes NPCs near the camera that are keyed to the given quest.
	 */
	private static void clearQuestNpcs(int qId) {
		for (int a = 0; a < Actor.actors.length; ++a) {
			Actor r;
			if ((r = Actor.actors[a]).nearCamera
					&& ((r.kind >= 0xa
							&& r.kind <= 0xf)
							|| (r.kind >= 0x19
									&& r.kind <= 0x1e))
					&& r.params != null
					&& r.params[0] == qId) {
				r.nearCamera = false;
				r.visible = false;
				r.alive = false;
			}
		}
	}

	/**
	 * Draws panel bands from stateTime, where inc is milliseconds per pixel: 750 / 160 = 4 for a
	 * 320 px screen. slideUp closes the bands inward from both edges; otherwise they open outward
	 * from the centre. Once top is at 0, bottom reaches the screen height or the two cross,
	 * slideDone is set, and nextState is entered if checkState is true.
	 */
	private final void paintPanel(Graphics g, boolean slideUp,
			boolean checkState) {
		int half = GameCore.maxHeight >> 1;
		int inc = 750 / half;
		int bar = stateTime / inc;
		int top, bottom;
		if (slideUp) {
			top = bar;
			bottom = GameCore.maxHeight - bar;
		} else {
			top = half - bar;
			bottom = half + bar;
		}
		fillBands(g, top, bottom, 2641548);
		if (showRobbers && Actor.player != null) {
			robbers.draw(g, (Actor.player.worldX >> 10)
					- this.viewX, (Actor.player.worldY >> 10)
					- this.viewY, Actor.player.frame);
		}
		if (top <= 0 || bottom >= GameCore.maxHeight
				|| top > bottom) {
			slideDone = true;
			if (checkState) {
				setState(nextState);
			}
		}
	}

	/**
	 * Installs a menu and waits for input; a null cancel text disables the back key.
	 */
	private void setMenu(String[] items, String confirmText,
			String cancelText) {
		menuItems = items;
		menuActive = false;
		menuSel = 0;
		menuConfirm = confirmText;
		menuCancel = cancelText;
	}

	/**
	 * Draws the title, then the status line, which scrolls as a marquee when wider than the
	 * screen: x is scrollPos / 10, so it moves 1 px every 10 paints and restarts at 80 after
	 * passing the overflow plus 2. Rows are drawn in a translated frame, with the cursor sprite
	 * beside the selected one.
	 */
	private void paintMenu(Graphics g) {
		int offset = GameCore.screenWidth > 176 ? 12 : 3;
		GameCore.drawBorder(g);

		GameCore.drawText(g, menuTitle, GameCore.halfWidth, 5,
				1);

		if (scrollText != null) {
			if (GameCore.measureText(scrollText)
					>= GameCore.screenWidth - 4) {
				GameCore.drawText(g, scrollText, scrollPos / 10, GameCore.lineHeight
						+ 7, 0);
				scrollPos--;
				if (-scrollPos / 10 > GameCore.measureText(scrollText)
						- GameCore.screenWidth + 4 + 2) {
					scrollPos = 80;
				}
				GameCore.drawBorder(g);
			} else {
				GameCore.drawText(g, scrollText,
						GameCore.halfWidth, GameCore.lineHeight + 7,
						1);
			}
		}

		g.translate(offset, GameCore.lineHeight * 3);
		if (menuItems != null) {
			for (int i = 0; i < menuItems.length; i++) {
				if (menuSel == i) {
					GameCore.drawText(g, menuItems[menuSel],
							33, menuSel * GameCore.lineHeight
									+ 15,
							0);
					this.gfx.draw(g, 25 - this.gfx.frameW[31],
							menuSel * GameCore.lineHeight + 15 - 2
									+ this.gfx.frameH[31], 31);
				} else {
					GameCore.drawText(g, menuItems[i], 18,
							i * GameCore.lineHeight + 15,
							0);
				}
			}
		}
		g.translate(-g.getTranslateX(),
				-g.getTranslateY());
	}

	/**
	 * Back with a cancel text confirms -2, fire or the toggle confirms the current row, and up and
	 * down wrap around.
	 */
	private void moveMenuCursor() {
		if ((keys & 0x80) != 0
				&& menuCancel != null) {
			menuActive = true;
			menuSel = -2;
		} else if (menuItems != null) {
			if (((keys & 0x10) != 0 || (keys & 0x20) != 0)
					&& menuConfirm != null) {
				menuActive = true;
			} else if ((keys & 1) != 0) {
				menuSel--;
				if (menuSel < 0)
					menuSel = (byte) (menuItems.length - 1);
			} else if ((keys & 2) != 0) {
				menuSel = (byte) ((menuSel + 1) % menuItems.length);
			}
		}
		keys = 0;
	}

	/**
	 * Fills above topY and from bottomY down, leaving the band between them clear.
	 */
	private static void fillBands(Graphics g, int topY,
			int bottomY, int color) {
		g.setColor(color);
		g.setClip(0, 0, GameCore.screenWidth,
				GameCore.screenHeight);
		g.fillRect(0, 0,
				GameCore.screenWidth, topY);
		g.fillRect(0, bottomY, GameCore.screenWidth,
				GameCore.screenHeight);
	}

	/**
	 * Draws the current state; every exception is swallowed, so one failed frame does not stop
	 * later frames.
	 */
	public final void paint(Graphics g) {
		try {
			if (state == 9) {
				return;
			}
			switch (state) {
			case 0: {
				this.updateClock();
				this.frameTime = frameDelta;
				this.paintWorld(g);
				if (this.showTitle) {
					int step;
					// The banner approaches the centre at its distance times frameDelta >> 9 per
					// frame, so 200 px away at 40 ms gives 15 px, then speeds off to the left and
					// ends once fully gone.
					if (this.scrollX > GameCore.halfWidth + 2) {
						step = GameCore.halfWidth - this.scrollX;
					} else {
						step = -this.messageWidth - this.scrollX;
					}
					this.scrollX += step * frameDelta >> 9;
					GameCore.drawText(g,
							this.titleText, this.scrollX,
							GameCore.halfHeight, 1);
					if (this.scrollX <= -this.messageWidth) {
						this.showTitle = false;
					}
				}
				if (this.rainActive) {
					g.setClip(0, 0, GameCore.screenWidth,
							GameCore.screenHeight);
					g.setColor(8770029);
					// rain follows the scrolling view
					boolean shiftX = Actor.player.velocityX != 0
							&& Actor.player.state != 0
							&& !this.messageOpen;
					// Rain shifts only while the player moves and the view is away from a map
					// edge, so the streaks stay still when the camera does.
					if (shiftX) {
						shiftX = this.viewX != 0 && this.mapPxW
								- this.viewX - 2 >= GameCore.screenWidth;
					}
					boolean shiftY = Actor.player.velocityY != 0
							&& Actor.player.state != 0
							&& !this.messageOpen;
					if (shiftY) {
						shiftY = this.viewY != 0 && this.mapPxH
								- this.viewY - 2 >= GameCore.screenHeight;
					}
					// Streaks slant left by half their width and fall rainDrop per frame; once
					// out, each restarts at the top with a new size.
					for (int i = 0; i < this.rainCount; ++i) {
						this.rainX[i] -= this.rainW[i] >> 1;
						this.rainY[i] += this.rainDrop[i];
						if (shiftX) {
							this.rainX[i] -= Actor.player.velocityX >> 10;
						}
						if (shiftY) {
							this.rainY[i] -= Actor.player.velocityY >> 10;
						}
						g.drawLine(this.rainX[i], this.rainY[i],
								this.rainX[i] + this.rainW[i],
								this.rainY[i] - this.rainH[i]);
						if (this.rainX[i] < this.rainMinX || this.rainY[i]
								> this.rainMaxY) {
							this.rainX[i] = GameCore.nextRandom(
									GameCore.screenWidth << 1);
							this.rainY[i] = 0;
							this.rainW[i] = (GameCore.screenWidth >> 5)
									+ GameCore.nextRandom(
											GameCore.screenWidth >> 6);
							this.rainH[i] = (GameCore.screenHeight >> 4)
									+ GameCore.nextRandom(
											GameCore.screenHeight >> 6);
							this.rainDrop[i] = (this.rainH[i]
									>> 1)
									+ (this.rainH[i] >> 3);
						}
					}
					// Lightning strikes every 7500 to 14999 ms: the screen flashes white for the
					// first and last 100 ms of 300, with a short vibration at each flash.
					this.rainTimer -= frameDelta;
					if (this.rainTimer < 0) {
						GameCanvas.vibrate(500);
						this.flashTimer = 300;
						this.rainTimer = 7500 + GameCore
								.nextRandom(7500);
						this.flashPhase = 1;
						GameCore.playSound(2, false);
					}
					if (this.flashTimer > 0) {
						if (this.flashTimer < 100 || this.flashTimer
								> 200) {
							if (this.flashTimer > 200
									&& this.flashPhase == 1) {
								GameCanvas.vibrate(100);
								this.flashPhase = 2;
							}
							if (this.flashTimer < 100
									&& this.flashPhase == 2) {
								GameCanvas.vibrate(100);
								this.flashPhase = 0;
							}
							g.setColor(16777215);
							g.fillRect(0, 0,
									GameCore.screenWidth,
									GameCore.screenHeight);
						}
						this.flashTimer -= frameDelta;
					}
				}
				// Each second one queued reward is collected; while the player shows frame 20, the
				// item is drawn 52 px above.
				if (this.showingRewards) {
					Actor p;
					if ((p = Actor.player).frame == 20) {
						this.gfx.draw(g, (p.worldX >> 10) - this.viewX,
								(p.worldY >> 10) - this.viewY - 52,
								Actor.rewardQueue[Actor.rewardCount]
										+ 20);
					}
					if (System.currentTimeMillis() - this.timer
							> 1000L) {
						this.timer = System.currentTimeMillis();
						Actor.collectItem(Actor.rewardQueue[Actor.rewardCount],
								false);
						if (--Actor.rewardCount > 0) {
							GameCore.playSound(8, false);
						}
					}
					if (Actor.rewardCount <= 0) {
						this.showingRewards = false;
					}
				}
				g.setClip(0, 0, GameCore.screenWidth,
						GameCore.screenHeight);
				if (this.messageOpen) {
					this.timer += this.frameTime;
					// Text panel: down or fire speeds the reveal four times over, the toggle bit
					// pauses it, and a finished line advances to the next; after the last line, or
					// on back, phase 2 slides the panel out.
					switch (phase) {
					case 0: {
						int panelH = GameCore.screenHeight >> 2;
						int panelY = GameCore.screenHeight - panelH - 13 - 1;
						int face = lineFaces[lineIndex];
						fillBands(g, 0, panelY, 2641548);
						g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
						g.setColor(14856716);
						g.drawLine(0, panelY, GameCore.screenWidth, panelY);
						g.setColor(6179331);
						g.drawLine(0, panelY + 1, GameCore.screenWidth, panelY + 1);
						if ((keys & 0x20) == 0) {
							if (((keys & 2) | (keys & 0x10)) != 0) {
								textScroll += frameDelta >> 3 > 0 ? frameDelta >> 3 : 1;
							} else {
								textScroll += frameDelta >> 5 > 0 ? frameDelta >> 5 : 1;
							}
						}
						if (lineIndex < lineCount && (keys & 0x80) == 0) {
							if (GameCore.drawScrollingText(g, lineTexts[lineIndex],
									3 + ((BOX_PX + 2) * (face == 0 ? 1 : 0)),
									panelY + (GameCore.lineHeight >> 1) + 1,
									GameCore.maxWidth - (face >= 0 ? 9 + BOX_PX : 0),
									panelH - (GameCore.lineHeight >> 1) - 2,
									textScroll >> 1, 0)) {
								keys = 0;
								lineIndex++;
								textScroll = 0;
							} else if (face >= 0) {
								// Portrait 0 sits on the left and the others on the right; the
								// frame and then the face cell are clipped out of faceImage.
								int faceX = (GameCore.maxWidth - BOX_PX - 6)
										* (face == 0 ? 0 : 1) + 3;
								int faceY = panelY + 5;
								g.setClip(faceX, faceY, BOX_PX, BOX_PY);
								g.drawImage(faceImage, faceX,
										faceY - (faceImage.getHeight() - BOX_PY), 0);
								faceX += (BOX_PX - FACE_W) / 2;
								faceY += (BOX_PY - FACE_H) / 2;
								g.setClip(faceX, faceY, FACE_W, FACE_H);
								g.drawImage(faceImage, faceX - FACE_W
										* (face % 3), faceY - FACE_H * (face / 3), 0);
							}
						} else {
							phase = 2;
							timer = 0L;
							lineFaces = new int[16];
							lineTexts = new String[16];
							lineCount = lineIndex = 0;
						}
						panelY = GameCore.maxHeight - 13;
						owner.drawIcon(g, 4, GameCore.maxWidth - 16, panelY);
						owner.drawIcon(g, (keys & 0x20) != 0 ? 0 : 3, 0, panelY);
						break;
					}
					case 1:
						// Once slid in, the text is split into at most 16 lines: '<' and a digit
						// flush the current line and set the next line's portrait, while a
						// backslash followed by n breaks the line and keeps the portrait. The text
						// <1Hi\nYo<0Ok, with a literal backslash, gives Hi and Yo with portrait 1
						// and Ok with portrait 0.
						if (slideTransition(g, true)) {
							timer = 0L;
							phase = 0;
							textScroll = 0;
							String q = messageText;
							lineFaces = new int[16];
							for (int i = 0; i < 16; ++i) {
								lineFaces[i] = -1;
							}
							lineTexts = new String[16];
							lineCount = 0;
							// split into lines; "<n" picks the face, "\n" breaks the line
							StringBuffer sb = new StringBuffer(30);
							for (int i = 0; i < q.length(); ++i) {
								char c;
								if ((c = q.charAt(i)) == '<') {
									if (sb.length() != 0) {
										lineTexts[lineCount] = sb.toString();
										lineCount++;
										sb.delete(0, sb.length());
									}
									i++;
									lineFaces[lineCount] = Character.digit(q.charAt(i), 10);
								} else if (c == '\\') {
									char ch;
									if ((ch = q.charAt(i + 1)) == 'n') {
										i++;
										lineTexts[lineCount] = sb.toString();
										lineCount++;
										sb.delete(0, sb.length());
										lineFaces[lineCount] = lineFaces[lineCount - 1];
									}
								} else {
									sb.append(c);
								}
							}
							lineTexts[lineCount] = sb.toString();
							lineCount++;
							lineIndex = 0;
							return;
						}
						break;
					case 2:
						// After sliding out, control returns to play, followed by the selected
						// quest's banner or by the chapter or ending state.
						if (slideTransition(g, false)) {
							messageOpen = false;
							cameraFollow = true;
							keys = 0;
							if (selectedQuest != -1) {
								if (selectedQuest == -5) {
									setState((byte) 6);
									GameCore.playSound(16, false);
								} else if (selectedQuest == -4) {
									setState((byte) 14);
									GameCore.playSound(16, false);
								} else {
									// Status 1 shows banner 58, status 2 shows 59 or 60 depending
									// on column 2, and status 4 shows 62 and plays a sound.
									switch (quests[selectedQuest][0]) {
									case 1:
										setTitle(58);
										GameCore.playSound(14, false);
										break;
									case 2:
										setTitle(quests[selectedQuest][2]
												== 1 ? 59 : 60);
										break;
									case 4:
										setTitle(62);
										GameCore.loadSound(12, 0, 0);
										GameCore.playSound(12, false);
										break;
									default:
										break;
									}
								}
								selectedQuest = -1;
							}
							if (pendingQuest != -1) {
								clearQuestNpcs(pendingQuest);
								pendingQuest = -1;
							}
						}
						targetCamX = Actor.player.worldX;
						targetCamY = Actor.player.worldY;
						return;
					case 3: {
						// Walks the player linearly over 3000 ms: with a 26 px offset, the player
						// is 13 px along at 1500 ms. The player faces the boss except in stage 5.
						Actor walker = Actor.player;
						if (walker.stateTimer < 3000) {
							walker.stateTimer += frameDelta;
						} else {
							walker.stateTimer = 3000;
						}
						walker.worldX = walker.originX + walker.velocityX
								* walker.stateTimer / 3000;
						walker.worldY = walker.originY + walker.velocityY
								* walker.stateTimer / 3000;
						if (Actor.stage != 5) {
							walker.dir =
									Actor.directionOf(Actor.mainActor.worldX
											- walker.worldX, Actor.mainActor.worldY
											- walker.worldY) & 3;
						} else {
							walker.dir = 0;
						}
						walker.frame = robbers.frameAt(walker.stateTimer,
								walker.dir);
						for (int i = 0; i < Actor.actors.length; ++i) {
							Actor.actors[i].updateVisibility();
						}
						// Once the camera is within 5 px and the walk is done, the camera snaps
						// and follows again, the intro dialogue slides in (skipped in challenge
						// mode), and the bounds close to the arena.
						if (Math.abs(smoothX - targetCamX) <= 5
								&& Math.abs(smoothY - targetCamY) <= 5
								&& walker.stateTimer >= 3000) {
							smoothX = targetCamX;
							smoothY = targetCamY;
							cameraFollow = true;
							walker.dir = Actor.directionOf(
									Actor.mainActor.worldX - walker.worldX,
									Actor.mainActor.worldY - walker.worldY)
									& 3;
							walker.dir = walker.dir == 6 ? 3
									: (walker.dir == 4 ? 1 : walker.dir);
							walker.dir = walker.dir & 3;
							walker.frame = walker.dir * 3;
							walker.tileX = (walker.worldX >> 10) / 26;
							walker.tileY = (walker.worldY >> 10) / 26;
							phase = 1;
							if (GameCore.challengeMode) {
								messageOpen = false;
							}
							timer = 0L;
							boundLeft = zoneX0[arenaZone] * 26;
							boundRight = zoneX1[arenaZone] * 26;
							boundTop = zoneY0[arenaZone] * 26;
							boundBottom = zoneY1[arenaZone] * 26;
							Actor.mainActor.activated = true;
							return;
						}
						break;
					}
					default:
						break;
					}
				} else {
					paintHud(g);
				}
				break;
			}
			case 1:
				try {
					GameCore.fillScreen(g,
							2641548);
					paintMenu(g);
				} catch (Exception e) {
					g.setColor(16711680);
					g.fillRect(0, 0, 20, 20);
				}
				owner.drawKeys(g, owner.leftKey, owner.rightKey);
				break;
			// Respawn: the closing panel runs, waiting 4000 ms when the player is in state 7, in
			// which case config, quest statuses and world bits are reloaded to roll back to the
			// save. Then the level resets and the opening panel shows the world.
			case 2:
				updateClock();
				if (phase == 1) {
					paintPanel(g, true, false);
					if (stateTime > 4000 && Actor.player.state == 7
							|| slideDone && Actor.player.state != 7) {
						lastFrameTime = 0L;
						stateTime = 0;
						phase = 2;
						if (Actor.player.state == 7) {
							GameCore.loadConfig();
							loadProgress();
							loadManip();
							Actor.player.params[0] = GameCore.configBytes[5];
							Actor.player.params[7] = GameCore.configBytes[12];
							Actor.player.params[1] = GameCore.configBytes[6];
							Actor.player.params[2] = GameCore.configBytes[7];
							Actor.player.params[3] = GameCore.configBytes[8];
							Actor.player.params[4] = GameCore.configBytes[9];
							Actor.player.params[5] = GameCore.configBytes[10];
							Actor.player.params[6] = GameCore.configBytes[11];
						}
						Actor.resetLevel();
						targetCamX = smoothX = (Actor.player.worldX >> 10) - (GameCore.maxWidth >> 1);
						targetCamY = smoothY = (Actor.player.worldY >> 10) - (GameCore.maxHeight >> 1);
					} else {
						return;
					}
				} else if (phase == 2) {
					paintWorld(g);
					paintHud(g);
					paintPanel(g, false, true);
				} else if (phase == 4) {
					paintWorld(g);
					paintHud(g);
					paintPanel(g, false, true);
				} else {
					return;
				}
				break;
			case 3:
				updateClock();
				paintPanel(g, true, true);
				break;
			case 4:
				// Shows the loading text over the world, except at chapter 7.
				if (currentChapter() != 7) {
					g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					paintWorld(g);
					int midX = GameCore.maxWidth >> 1;
					GameCore.drawText(g, GameCore.getString(35),
							midX,
							GameCore.centerY, 9);
					break;
				}
				return;
			// Game over: the title shows for 4500 ms, then the menu.
			case 5:
				if (stateTime > 4500) {
					GameCore.fillScreen(g,
							2641548);
					robbers.draw(g,
							(Actor.player.worldX >> 10) - this.viewX,
							(Actor.player.worldY >> 10) - this.viewY,
							Actor.player.frame);
					paintMenu(g);
					owner.drawKeys(g, owner.leftKey, -1);
				} else {
					GameCore.fillScreen(g,
							2641548);
					this.robbers.draw(g,
							(Actor.player.worldX >> 10) - this.viewX,
							(Actor.player.worldY >> 10) - this.viewY,
							Actor.player.frame);
					GameCore.drawBorder(g);
					GameCore.selectFont(0);
					GameCore.drawText(g,
							GameCore.getString(5),
							GameCore.halfWidth,
							GameCore.halfHeight - 24 - 12,
							1);
					GameCore.selectFont(GameCore.defaultFont);
				}
				break;
			case 6: {
				g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
				updateClock();
				paintWorld(g);
				paintPanel(g, true, false);
				int midX = GameCore.maxWidth >> 1;

				// The text drops from the top over 2000 ms to halfHeight - 12; at 1000 ms with
				// halfHeight 160, it is at y 74.
				if (stateTime >= 2000) {
					stateTime = 2000;
				}
				GameCore.selectFont(0);
				if (GameCore.challengeMode) {
					if (Actor.player.state == 7) {
						GameCore.drawWrappedText(g,
								GameCore.getString(6),
								10,
								stateTime
										* (GameCore.halfHeight - 12)
										/ 2000,
								GameCore.screenWidth - 20,
								1);
					} else {
						GameCore.selectFont(GameCore.titleFont);
						GameCore.drawWrappedText(g,
								(Actor.stage < 7 ? GameCore
										.getString(154)
										: GameCore.getString(6)), 10,
								stateTime * (GameCore.halfHeight - 12) / 2000,
								GameCore.screenWidth - 20, 1);
					}
				} else {
					GameCore.drawText(g,
							GameCore.getString(6), midX,
							stateTime * (GameCore.halfHeight - 12) / 2000,
							9);
				}

				GameCore.selectFont(GameCore.defaultFont);
				if (slideDone && timeoutStart == 0L) {
					timeoutStart = System.currentTimeMillis();
				}
				break;
			}
			case 10: {
				int step = GameCore.loadStep;
				int total = GameCore.loadStepCount;
				GameCore.selectFont(0);
				int barW = GameCore.centerX;
				int barH = GameCore.lineHeight >> 1;
				int barX = GameCore.centerX >> 1;
				int barY = GameCore.centerY;
				GameCore.fillScreen(g,
						2641548);
				GameCore.drawBorder(g);

				g.setColor(16748640);
				g.drawRect(barX, barY, barW, barH);
				g.setColor(16744448);
				// The bar fill is barW * step / total.
				g.fillRect(barX, barY, barW * step / total, barH);
				GameCore.drawText(g, GameCore
						.getString(35),
						GameCore.centerX, barY - GameCore.lineHeight,
						1);
				GameCore.selectFont(GameCore.defaultFont);
				break;
			}
			case 11: {
				GameCore.fillScreen(g, 2641548);
				GameCore.drawBorder(g);
				// Back ends the text; a finished or ended text returns to the menu.
				if (keys == 128) {
					textScroll = -1;
				}
				int titleY = GameCore.screenHeight * 5 / 220;
				int margin = GameCore.screenHeight * 15 / 220;
				GameCore.selectFont(
						promptMode ? GameCore.titleFont : 0);
				if (GameCore.challengeMode) {
					GameCore.drawText(g, GameCore.getString(16), GameCore.halfWidth,
							titleY, 1);
				} else {
					GameCore.drawText(g,
							(promptMode ? questLabel(findFirstOpen())
									: GameCore.getString(16)),
							GameCore.halfWidth,
							titleY, 1);
				}
				int textY = GameCore.lineHeight + titleY;
				GameCore.selectFont(GameCore.defaultFont);
				if (messageText != null && textScroll >= 0) {
					if ((keys & 0x20) == 0) {
						if (((keys & 2) | (keys & 0x10)) != 0) {
							textScroll += frameDelta >> 3 > 0 ? frameDelta
									>> 3 : 1;
						} else {
							textScroll += frameDelta >> 5 > 0 ? frameDelta
									>> 5 : 1;
						}
					}
					if (GameCore.drawScrollingText(g, messageText, margin, textY,
							GameCore.screenWidth - (margin << 1), GameCore.screenHeight
									- (textY << 1), textScroll >> 1, 0)) {
						textScroll = -1;
					}
				} else {
					setState((byte) 1);
					textScroll = -1;
				}
				owner.drawKeys(g, (keys & 0x20) != 0 ? 0 : 3, 4);
				break;
			}
			case 12:
				this.updateClock();
				if (this.phase == 1) {
					this.paintPanel(g, true, false);
					break;
				}
				return;
			case 13:
				GameCore.fillScreen(g, 2641548);
				GameCore.drawBorder(g);
				GameCore.drawText(g, GameCore.getString(53),
						GameCore.halfWidth, GameCore.halfHeight,
						1);
				owner.drawKeys(g, owner.leftKey, owner.rightKey);
				// The toggle key confirms into nextState; back returns to prevState.
				if ((keys & 0x20) != 0) {
					setState(nextState);
					break;
				} else {
					if ((keys & 0x80) != 0) {
						setState(prevState);
					}
					return;
				}
			case 14:
			case 16: {
				g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
				updateClock();
				Actor.player.frame = Actor.player.dir * 3;

				paintWorld(g);
				paintPanel(g, true, false);
				int midX = GameCore.maxWidth >> 1;
				if (stateTime >= 2000) {
					stateTime = 2000;
				}
				// Chapter number and description move down over 2000 ms, offset by the height of
				// frame 0 of sprites[0].
				int size = sprites[0].frameH[0];
				GameCore.drawText(g,
						new StringBuffer().append(GameCore.getString(64))
								.append(countVisibleBefore(findFirstOpen()))
								.toString(),
						midX, stateTime * (GameCore.halfHeight - size
								- (size >> 2)) / 2000,
						9);
				GameCore.selectFont(0);
				int descY = stateTime * (GameCore.halfHeight + size
						+ (size >> 1)) / 2000;
				GameCore.drawWrappedText(g,
						GameCore.getString(87 + currentChapter()),
						midX, descY,
						GameCore.maxWidth, 13);
				GameCore.selectFont(GameCore.defaultFont);
				if (slideDone && timeoutStart == 0L) {
					timeoutStart = System.currentTimeMillis();
				}
				break;
			}
			case 15:
				paintShop(g);
				paintHud(g);
				break;
			default:
				return;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Records the previous state, switches to the new one and runs its entry setup.
	 */
	public final void setState(byte newState) {
		prevState = state;
		state = newState;

		switch (newState) {
		case 1:
			setMenu(new String[] {
						GameCore.getString(41),
						GameCore.getString(20 + (GameCore.soundEnabled ? 0 : 1)),
						GameCore.getString(23 + (GameCore.vibrationEnabled ? 0 : 1)),
						GameCore.getString(32),
						GameCore.getString(31),
						GameCore.getString(16)
					},
					GameCore.getString(50),
					GameCore.getString(34));
			keys = 0;
			// Status line: the challenge name for the stage, or the chapter number and label.
			scrollText = GameCore.challengeMode ? GameCore.getString(79 + Actor.stage)
					: new StringBuffer().append(currentChapter() + 1)
							.append(" ").append(questLabel(findFirstOpen()))
							.toString();
			scrollPos = 80;
			showRobbers = false;
			owner.leftKey = 5;
			owner.rightKey = 4;
			break;
		case 5:
			setMenu(new String[] {
						GameCore.getString(49),
						GameCore.getString(31)
					},
					GameCore.getString(33),
					null);
			keys = 0;
			showRobbers = true;
			stateTime = 0;
			break;
		case 16:
		case 6:
		case 14:
			keys = 0;
			resetTimeout();
			showRobbers = !GameCore.challengeMode;
			phase = 1;
			messageOpen = false;
			// While row 0 is the first open quest, stateTime starts at 2000, so the panel and text
			// appear at once.
			if (findFirstOpen() == 0) {
				stateTime = 2000;
			} else {
				stateTime = 0;
			}
			if (state == 16) {
				GameCore.playSound(16, false);
			}
			break;
		case 2:
		case 12:
			stateTime = 0;
			lastFrameTime = 0L;
			phase = 1;
			messageOpen = false;
			slideDone = false;
			break;
		case 3:
			slideDone = false;
			resetTimeout();
			break;
		case 15:
			keys = 0;
			break;
		case 13:
			owner.leftKey = 5;
			owner.rightKey = 2;
			break;
		case 10:
			// Loading restarts at step 0 of 8.
			GameCore.loadStep = 0;
			GameCore.loadStepCount = 8;
			showRobbers = false;
			break;
		case 4:
			resetTimeout();
			showRobbers = false;
			keys = 0;
			break;
		case 0:
			keys = 0;
			break;
		default:
			break;
		}
	}

	private final void resetTimeout() {
		stateTime = 0;
		lastFrameTime = System.currentTimeMillis();
		showTitle = false;
	}

	/**
	 * Reads one spawn entry: type and spawn count, both stored plus one, then tile x and y. Type
	 * 0x10 entries start inactive. Returns false on a read failure.
	 */
	private final boolean readEntry(DataInputStream stream,
			int index) {
		try {
			entryType[index] = (byte)
				(stream.readByte() - 1);
			entryTileX[index] = stream.readUnsignedByte();
			entryTileY[index] = stream.readUnsignedByte();
			entrySpawnCount[index] = stream.readUnsignedByte()
				- 1;
			entryActive[index] = true;
			entryTimer[index] = 0;
			entryStart[index] = 0;
			if (entryType[index] == 0x10) {
				entryActive[index] = false;
				entryTimer[index] = 0;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Counts down an active entry; on expiry it revives the first dead slot (for type 0x10, also a
	 * live slot that is not activated) at the tile centre with full health, then waits 4600 ms.
	 * Tile (5, 7) gives pixel (143, 195). A type 0x10 entry runs only once.
	 */
	public final void tickSpawn(int deltaMs, int idx) {
		if (!entryActive[idx])
			return;

		byte spawnType = entryType[idx];

		entryTimer[idx] -= deltaMs;
		if (entryTimer[idx] > 0)
			return;

		int spawnCount = spawnType == 0x10 ? 2 : entrySpawnCount[idx];
		int spawnX = entryTileX[idx] * 26 + 13;
		int spawnY = entryTileY[idx] * 26 + 13;

		for (int i = 0; i < spawnCount; i++) {
			Actor actor = entryActors[idx][i + entryStart[idx]];
			if (actor.alive && (spawnType != 0x10 || actor.activated)) {
				continue;
			}
			actor.worldX = spawnX << 10;
			actor.worldY = spawnY << 10;
			actor.originX = spawnX << 10;
			actor.originY = spawnY << 10;
			actor.tileY = spawnY / 26;
			actor.tileX = spawnX / 26;
			actor.alive = true;
			actor.health = actor.maxHealth;
			entryTimer[idx] = 4600;
			break;
		}
		if (spawnType == 0x10) {
			entryActive[idx] = false;
		}
	}

	/**
	 * Adds an actor to a row bucket; rows outside the window are ignored, and the count wraps at
	 * 16.
	 */
	private void addToRow(int rowIdx, Actor actor) {
		if (rowIdx >= 0 && rowIdx < rowActors.length) {
			rowActors[rowIdx][rowCounts[rowIdx]] = actor;
			rowCounts[rowIdx] = ++rowCounts[rowIdx] & 0xF;
		}
	}

	/**
	 * Draws one row's actors: doors with a colored fill behind, kinds 6 to 30 from their sheets,
	 * effect kind 32 by variant, kinds 33 and 34 as two-frame animations, and the rest with status
	 * overlays. Kinds 1 to 4 get a health bar unless difficulty is 2.
	 */
	private void paintRow(Graphics g, int rowIdx) {
		for (int i = rowCounts[rowIdx]; --i >= 0;) {
			Actor p = rowActors[rowIdx][i];
			int sx = (p.worldX >> 10) - viewX;
			int sy = (p.worldY >> 10) - viewY;

			try {
				if (p.kind >= 0x13 && p.kind
							<= 0x16) {
					g.setClip(0, 0, GameCore.maxWidth,
							GameCore.maxHeight);
					g.setColor(doorColors[p.kind - 0x13]);
					// Frame parity relative to 41 picks the door shape; frame 42 is not shifted
					// left.
					if ((p.frame - 41 & 1) != 0) {
						int fw = gfx.frameW[p.frame] - 2;
						int fh = gfx.frameH[p.frame] - 2;
						int fx = sx - (p.frame == 42 ? 0
								: 13);

						g.fillRect(fx + 1, sy - 1 - fh, fw, fh);
						sprites[p.kind].draw(g, fx, sy, p.frame);
					} else {
						int fw = (gfx.frameW[p.frame] - 2)
								>> 1;
						int fh = gfx.frameH[p.frame];
						int off = (gfx.frameW[45] >> 1);

						g.fillRect(sx - fw,
								sy - fh
										- (p.frame == 41 ? off : 0),
								fw << 1, fh - 1);
						sprites[p.kind].draw(g, sx, sy,
								p.frame);
					}
				} else if (p.kind > 5 && p.kind != 0x12) {
					if (p.kind >= 6
							&& p.kind <= 30) {
						if (p.kind == 12) {
							// Kind 12 bobs a $ above itself, 0 to 3 px taken from time >> 8.
							GameCore.drawText(g, " $ ",
									sx - 7,
									sy - 32
											+ ((int) System.currentTimeMillis()
													>> 8 & 3),
									8);
						}
						this.sprites[p.kind].draw(g, sx, sy,
								p.frame);
					} else {
						if (p.kind == 32) {
							if (p.variant == 0) {
								this.gfx.draw(g, sx, sy, 58);
							} else if (p.variant == 1) {
								this.sprites[3].draw(g, sx, sy,
										p.frame);
							} else if (p.variant == 2) {
								// Variant 2 draws a dotted ring that grows to a 32 px radius
								// during its first 200 ms.
								int radius = 32 * p.stateTimer / 200;
								if (p.stateTimer <= 200) {
									g.setClip(0, 0, GameCore.maxWidth,
											GameCore.maxHeight);
									g.setColor(16733525);
									g.setStrokeStyle(Graphics.DOTTED);
									g.drawArc(sx - radius, sy - radius,
											radius << 1, radius << 1, 0, 360);
									g.setStrokeStyle(Graphics.SOLID);
								}
								this.gfx.draw(g, sx, sy, p.frame);
							}
						} else if (p.kind == 33
								|| p.kind == 34) {
							// The frame switches every 256 ms; kind 34 uses frames two above those
							// of kind 33.
							this.robbers.draw(g, sx, sy,
									45 + (((int) System.currentTimeMillis()
											& 511) > 255 ? 1 : 0)
											+ (p.kind == 33 ? 0 : 2));
						}
					}
				} else {
					this.sprites[p.kind].draw(g, sx, sy,
							p.frame);
					if (p.status >= 0) {
						this.gfx.draw(g, sx, sy, this.gfx
								.frameAt(p.statusTime, p.status == 2
										? 0
										: (p.status == 0 || p.status == 4
												? 1
												: (p.status == 1
														? 2 : 3))));
					}
				}

				// health bar over enemies
				if (GameCore.difficulty != 2) {
					if (p.kind > 0 && p.kind < 5) {
						g.setClip(0, 0, GameCore.maxWidth, GameCore.maxHeight);
						g.setColor(16711680);
						int y = sy - 39;
						// Bar width is 26 * health / maxHealth, so 13 px at half health.
						g.fillRect(sx - 13, y,
								26 * p.health / p.maxHealth, 5);
						g.setColor(0);
						g.drawRect(sx - 13, y, 26, 5);
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
