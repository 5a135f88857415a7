/*
 * Cycles the six main-menu items both ways, opens Options and backs out with the right soft key.
 * It then selects Exit and confirms with the left soft key, waiting for GameCanvas.instance to
 * become null.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 2: left/right cycle the main menu, select opens, back returns, Exit asks and leaves. */
public class MainMenuTest {
    @Test
    public void cyclesOpensReturnsAndExits() {
        start();
        int[] items = {14, 15, 44, 16, 17, 11};
        // At i = 6 the index wraps to 0 (item 14), which shows the cycle; one LEFT from there
        // gives 11.
        for (int i = 1; i <= items.length; i++) {
            menuKey(RIGHT);
            assertEquals(items[i % items.length], menuItem());
        }
        menuKey(LEFT);
        assertEquals(11, menuItem());
        menuKey(RIGHT);
        choose(15);
        assertEquals(2, num(menu(), "displayedMenu"));
        menuKey(SOFT_RIGHT);
        assertEquals(0, num(menu(), "displayedMenu"));
        choose(11);
        assertEquals(4, num(menu(), "displayedMenu"));
        press(SOFT_LEFT);
        until("the MIDlet left", () -> get("app.GameCanvas", "instance") == null);
        assertNull(get("app.GameCanvas", "instance"));
    }
}
