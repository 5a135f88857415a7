package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 8: sword, arrows at the marked target, arrow types, enemies dying and dropping, the player hurt. */
public class FightTest {
    /**
     * World coordinates are pixels shifted left by 10.
     */
    private static void place(Object actor, int x, int y) {
        set(actor, "worldX", x << 10);
        set(actor, "worldY", y << 10);
    }

    /** One step of an enemy's thinking: whether it takes the player's place as its target. */
    private static boolean sees(Object enemy) {
        set(enemy, "state", (byte) 0);
        set(enemy, "status", (byte) -1);
        set(enemy, "targetX", 0);
        call(enemy, "updateEnemy", 1);
        // The player's x as the target means the enemy saw the player.
        return num(enemy, "targetX") == num(player(), "worldX");
    }

    @Test
    public void swordArrowsAndHurt() {
        start();
        newGame(1);
        Object bat = actor(5);
        slay(bat, DOWN);                                          // the sword kills it: it drops its items
        Object[] drops = (Object[]) get("app.quest.Actor", "pickups");
        assertTrue((Boolean) get(drops[0], "alive"));
        assertEquals(8 + 20, num(drops[0], "frame"));
        int[] inventory = params(player());
        collect(drops[0]);
        // Explosive arrows are in slot 6, the last of the arrow slots (2 to 6).
        assertEquals(6, inventory[1]);                      // explosive arrows chosen
        inventory[2] = 5;                                   // some plain arrows too
        press(KEY_0);
        // Key 0 moves to the next type that has arrows: slot 2 now holds 5.
        assertEquals(2, params(player())[1]);               // 0: the next arrow type

        Object knight = actor(3);
        until("a marked target", () -> {
            // Three tiles above the knight, then a short walk down, until the knight is marked.
            moveTo(num(knight, "worldX") / 26 >> 10, (num(knight, "worldY") >> 10) / 26 - 3);
            walk(DOWN, 60);
            return get("app.quest.Actor", "target") != null;
        });
        Object target = get("app.quest.Actor", "target");
        press(FIRE);
        until("an arrow flying, drawn in its colour", () -> {
            for (Object a : (Object[]) get("app.quest.Actor", "projectiles")) {
                if ((Boolean) get(a, "alive") && num(a, "kind") == 0) {
                    // A 176x220 frame is painted fresh and searched for the arrow's colour.
                    Image screen = Image.createImage(176, 220);
                    call(quest(), "paint", screen.getGraphics());
                    int[] pixels = new int[176 * 220];
                    screen.getRGB(pixels, 0, 176, 0, 0, 176, 220);
                    for (int px : pixels) if ((px & 0xffffff) == 0x996600) return true;
                }
            }
            return false;
        });
        assertNotNull(target);
        // One plain arrow spent: 5 becomes 4.
        assertEquals(4, params(player())[2]);

        int health = num(player(), "health");
        until("the player hurt", () -> num(player(), "health") < health);
        assertTrue(num(player(), "invulnerableTime") > 0);  // blinking

        set("common.GameCore", "paused", true);             // play stopped: each step taken by hand
        sleep(200);
        // a closed door across the line of sight hides the player, whatever door comes before it
        Object watcher = actor(2), aside = actor(19), across = actor(24);
        set(across, "kind", 20);                            // a second door
        for (Object door : new Object[] {aside, across}) {
            set(door, "alive", true);
            set(door, "visible", true);
            set(door, "dir", 0);
            // Both doors start beside the line x = 130, below the player.
            place(door, 133, 326);                          // both off the line
        }
        set(watcher, "alive", true);
        set(watcher, "visible", true);
        place(player(), 130, 180);
        place(watcher, 130, 80);
        assertTrue(sees(watcher));
        // The door set to kind 20 now stands between the watcher (y 80) and the player (y 180).
        place(across, 133, 146);
        assertFalse(sees(watcher));

        // an explosive arrow at the end of its flight hurts the enemies around it
        int x = num(quest(), "viewX") + 88, y = num(quest(), "viewY") + 60;
        place(player(), x, y + 100);
        place(watcher, x, y);
        set(watcher, "health", 1000);
        set(watcher, "invulnerableTime", 0);
        Object arrow = ((Object[]) get("app.quest.Actor", "projectiles"))[0];
        set(arrow, "alive", true);
        set(arrow, "kind", 0);
        set(arrow, "weapon", (byte) 4);
        set(arrow, "originX", (x - 20) << 10);
        set(arrow, "originY", y << 10);
        set(arrow, "targetX", 0);
        set(arrow, "targetY", 0);
        set(arrow, "flightTime", 100);
        set(arrow, "stateTimer", 100);
        call(arrow, "updateProjectile", 50, actors());
        // The blast takes 256 health from an enemy beside it.
        assertEquals(1000 - 256, num(watcher, "health"));
    }
}
