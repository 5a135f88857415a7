package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 8: sword, arrows at the marked target, arrow types, enemies dying and dropping, the player hurt. */
public class FightTest {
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
        assertEquals(6, inventory[1]);                      // explosive arrows chosen
        inventory[2] = 5;                                   // some plain arrows too
        press(KEY_0);
        assertEquals(2, params(player())[1]);               // 0: the next arrow type

        Object knight = actor(3);
        until("a marked target", () -> {
            moveTo(num(knight, "worldX") / 26 >> 10, (num(knight, "worldY") >> 10) / 26 - 3);
            walk(DOWN, 60);
            return get("app.quest.Actor", "target") != null;
        });
        Object target = get("app.quest.Actor", "target");
        press(FIRE);
        until("an arrow flying, drawn in its colour", () -> {
            for (Object a : (Object[]) get("app.quest.Actor", "projectiles")) {
                if ((Boolean) get(a, "alive") && num(a, "kind") == 0) {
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
        assertEquals(4, params(player())[2]);

        int health = num(player(), "health");
        until("the player hurt", () -> num(player(), "health") < health);
        assertTrue(num(player(), "invulnerableTime") > 0);  // blinking
    }
}
