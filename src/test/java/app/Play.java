package app;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts common.MainMIDlet in MicroEmulator's headless mode (record stores in memory), presses the
 * device's keys and reads the game's state through the MIDlet's own class loader.
 */
public final class Play {
    // the default device's key codes
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_0 = 48;

    private Play() {}

    /** Starts the MIDlet and waits for the main menu with its items shown. */
    public static void start() {
        Headless.main(new String[] {"common.MainMIDlet"});
        until("the main menu", () -> ((Boolean) get(menu(), "shown")));
    }

    public static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Class<?> type(String name) {
        try {
            // Loaded through the MIDlet's own loader. The same class from the test's loader would
            // be a separate class with its own static fields.
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField sees one class only, so superclasses are searched in turn.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // the superclass may hold it
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class ("common.GameCore"), or a field of a game object. */
    public static Object get(Object owner, String name) {
        try {
            // A String owner names a class and reads a static field. Any other owner is an
            // instance, so a String object itself is never read this way.
            return owner instanceof String ? field(type((String) owner), name).get(null) : field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            if (owner instanceof String) field(type((String) owner), name).set(null, value);
            else field(owner.getClass(), name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int num(Object owner, String name) {
        // Fits byte, short and int fields alike.
        return ((Number) get(owner, name)).intValue();
    }

    public static Object call(Object owner, String name, Object... args) {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // The first method with this name and number of parameters is taken, so overloads of
            // the same length are not told apart. Arguments must match the parameter types after
            // unboxing, hence the (byte) casts in the tests.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    // A null receiver calls a static method.
                    return m.invoke(owner instanceof String ? null : owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public static Object canvas() {
        return get("app.GameCanvas", "instance");
    }

    public static Object menu() {
        return get(canvas(), "menu");
    }

    public static Object quest() {
        return get(canvas(), "quest");
    }

    public static int screen() {
        return num(canvas(), "screen");
    }

    public static Object player() {
        return get("app.quest.Actor", "player");
    }

    public static int state() {
        return num("app.quest.QuestCanvas", "state");
    }

    /** A key pressed for a few frames, so that the game's loop sees it, then released. */
    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Held for 60 ms so that at least one 20 ms pass of the game's loop sees the key down.
        sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    public static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses a key once the menu is still (no slide running), then waits for it to settle again. */
    public static void menuKey(int key) {
        // Each press lands on a menu with no slide or scroll running.
        until("the menu at rest", () -> num(menu(), "slideDir") == 0 && num(menu(), "scrollDir") == 0);
        press(key);
        sleep(60);
        // A press that left the menu (play starting) ends the wait at once.
        until("the menu at rest", () -> screen() != 64 || (num(menu(), "slideDir") == 0 && num(menu(), "scrollDir") == 0));
    }

    /** Moves the main menu's cursor to the item with the given string id and selects it. */
    public static void choose(int item) {
        // At most 8 RIGHTs. If the item is still not reached, the assertion fails.
        for (int i = 0; i < 8 && menuItem() != item; i++) menuKey(RIGHT);
        assertTrue("menu item " + item, menuItem() == item);
        menuKey(FIRE);
    }

    public static int menuItem() {
        int[][] items = (int[][]) get(menu(), "menuItems");
        // Items are string ids, indexed by the shown menu and then the cursor.
        return items[num(menu(), "displayedMenu")][num(menu(), "displayedCursor")];
    }

    /** New game from the main menu: Play, (New game), a difficulty (0 easy), (yes, overwrite); waits for play. */
    public static void newGame(int difficulty) {
        choose(14);
        // menuIndex 1 means Play offered Continue or New game because a save exists.
        if (num(menu(), "menuIndex") == 1) choose(18);
        while (num(menu(), "displayedCursor") != difficulty) menuKey(num(menu(), "displayedCursor") < difficulty ? RIGHT : LEFT);
        menuKey(FIRE);
        // Still on the menu after FIRE means the overwrite question was asked: 56 answers yes.
        if (screen() == 64) choose(56);
        until("play on map 0", () -> screen() == 128 && state() == 0 && player() != null);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits, 20 s at the most, for a state of the game. */
    public static void until(String what, Check check) {
        // 20 s at most. Exceptions and failed asserts inside the check count as not yet, and the
        // last one becomes the cause of the timeout.
        long end = System.currentTimeMillis() + 20000;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) return;
            } catch (Exception | AssertionError e) {
                last = e;
            }
            sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what, last);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** Puts the player on a tile (the test moves the player next to what it tests). */
    public static void moveTo(int tileX, int tileY) {
        Object p = player();
        set(p, "worldX", (tileX * 26 + 13) << 10);
        set(p, "worldY", (tileY * 26 + 13) << 10);
        set(p, "tileX", tileX);
        set(p, "tileY", tileY);
    }

    public static Object[] actors() {
        return (Object[]) get("app.quest.Actor", "actors");
    }

    /** The first actor of a kind on the map. */
    public static Object actor(int kind) {
        // The first match in the order of the actors array.
        for (Object a : actors()) if (num(a, "kind") == kind) return a;
        throw new AssertionError("no actor of kind " + kind);
    }

    public static int[] params(Object actor) {
        return (int[]) get(actor, "params");
    }

    public static byte[][] quests() {
        return (byte[][]) get(quest(), "quests");
    }

    public static boolean talking() {
        return (Boolean) get(quest(), "messageOpen");
    }

    /** Reads a dialogue through with fire held, then waits for play. */
    public static void talkThrough() {
        hold(FIRE);
        until("the end of the dialogue", () -> !talking());
        release(FIRE);
    }

    /** Strikes a thing from beside it (an enemy, a chest, a door, the pedestal) until it is down or open. */
    public static void slay(Object thing, int key) {
        until("it down or open", () -> {
            strike(thing, key);
            return !(Boolean) get(thing, "alive");
        });
    }

    /** Stands next to a thing, faces it (UP: from below, DOWN: from above) and strikes once. */
    public static void strike(Object thing, int key) {
        int x = num(thing, "tileX"), y = num(thing, "tileY");
        // DOWN strikes from the tile above, any other key from the tile below.
        moveTo(x, key == DOWN ? y - 1 : y + 1);
        press(key);
        press(FIRE);
        // Leaves time for the swing to land.
        sleep(250);
    }

    /** Walks from a tile one step with a key: the zones are checked as the player walks. */
    public static void step(int x, int y, int key) {
        moveTo(x, y);
        hold(key);
        // Done once the player leaves the tile or the state changes because a zone opened a
        // screen.
        until("a step", () -> state() != 0 || num(player(), "tileX") != x || num(player(), "tileY") != y);
        // A little more walking after the step.
        sleep(120);
        release(key);
    }

    /** Waits for the chapter screen to pass. */
    public static void chapterScreen() {
        until("the chapter screen", () -> state() == 14 || state() == 16);
        until("play", () -> state() == 0 && !talking());
    }

    /** Goes through an exit, stepping from the tile before it, and waits for play on the new map. */
    public static void travel(int x, int y, int key, int map) {
        step(x, y, key);
        until("play on map " + map, () -> num(quest(), "mapId") == map && state() == 0 && !talking());
    }

    public static Object boss() {
        return get("app.quest.Actor", "mainActor");
    }

    /** Walks into the boss's trigger where the player arrives: the walk-in, then the boss's words. */
    public static void meetBoss() {
        hold(LEFT);
        // LEFT is held until the boss's words open.
        until("the boss's trigger", () -> talking());
        release(LEFT);
        // Phase 3 is the walk-in, and the wait lasts until it ends.
        until("the walk-in", () -> num(quest(), "phase") != 3);
    }

    /** The boss's last hit: the sword's path ends in Actor.takeDamage. */
    public static void bossDown() {
        Object boss = boss();
        until("the boss down", () -> {
            set(boss, "invulnerableTime", 0);
            call(boss, "takeDamage", 100000);
            return !(Boolean) get(boss, "alive");
        });
    }

    /** The boss's last hit, then its words after the fight. */
    public static void defeat() {
        bossDown();
        until("the words after the fight", () -> talking());
        talkThrough();
    }

    /** Walks over a dropped item from just above it. */
    public static void collect(Object pickup) {
        until("the item collected", () -> {
            set(player(), "worldX", num(pickup, "worldX"));
            set(player(), "worldY", num(pickup, "worldY") - (12 << 10));
            walk(DOWN, 100);
            return !(Boolean) get(pickup, "alive");
        });
    }

    /** From map 0 (or 11) to a boss's map, beats it, and back. */
    public static void beat(int exitRow, int map, boolean fromEleven) {
        travel(fromEleven ? 13 : 27, exitRow, RIGHT, map);
        meetBoss();
        talkThrough();
        defeat();
        if ((Boolean) get("app.quest.Actor", "exitPending")) chapterScreen();
        until("play", () -> state() == 0 && !talking());
        // The exit at (2,1) is taken only when play is still on the boss's map.
        if (num(quest(), "mapId") == map) travel(2, 1, LEFT, fromEleven ? 11 : 0);
    }

    /** The pause menu's Quit, and yes: back to the main menu. */
    public static void quitToMenu() {
        press(SOFT_RIGHT);
        until("the pause menu", () -> state() == 1 && !(Boolean) get(quest(), "menuActive"));
        // Two UPs from Continue (item 0) wrap to Quit (item 4) among the six items.
        press(UP);
        press(UP);
        press(FIRE);
        until("the question", () -> state() == 13);
        // The soft left key answers yes.
        press(SOFT_LEFT);
        until("the main menu", () -> screen() == 64 && (Boolean) get(menu(), "shown"));
    }

    /** Walks with a key held for some ms. */
    public static void walk(int key, int ms) {
        hold(key);
        sleep(ms);
        release(key);
    }
}
