/*
 * Opens the pause menu with the right soft key and picks each item by index. Continue returns to
 * play, Sound and Vibration turn off, and the quest log and Help show text in state 11. Quit asks
 * in state 13: the right soft key declines and the left one goes to the main menu.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: the pause menu: Continue, Sound, Vibration, Quests, Quit (asks), Help. */
public class PauseMenuTest {
    /**
     * Waits for state 1 with menuActive false, then presses DOWN until menuSel matches, so item
     * must be an index the menu can reach.
     */
    private static void pick(int item) {
        until("the pause menu", () -> state() == 1 && !(Boolean) get(quest(), "menuActive"));
        while (num(quest(), "menuSel") != item) press(DOWN);
        press(FIRE);
    }

    @Test
    public void everyItem() {
        start();
        newGame(1);
        press(SOFT_RIGHT);
        pick(0);                                               // Continue
        until("play", () -> state() == 0);

        press(SOFT_RIGHT);
        pick(1);
        until("sound off", () -> !(Boolean) get("common.GameCore", "soundEnabled"));
        // Sound and Vibration leave the pause menu open, so the next pick needs no SOFT_RIGHT.
        pick(2);
        until("vibration off", () -> !(Boolean) get("common.GameCore", "vibrationEnabled"));
        pick(3);                                               // the quest log
        until("the quest log", () -> state() == 11);
        String log = (String) get(quest(), "messageText");
        assertTrue(log, log.startsWith((String) call("common.GameCore", "getString", 101)));
        // SOFT_RIGHT leaves the text for the pause menu.
        press(SOFT_RIGHT);
        pick(5);                                               // Help
        until("help", () -> state() == 11);
        assertEquals(call("common.GameCore", "getString", 100), get(quest(), "messageText"));
        press(SOFT_RIGHT);
        pick(4);                                               // Quit asks
        until("the question", () -> state() == 13);
        press(SOFT_RIGHT);
        pick(4);
        until("the question", () -> state() == 13);
        press(SOFT_LEFT);
        until("the main menu", () -> screen() == 64);
        // Sound stays off after quitting to the menu.
        assertFalse((Boolean) get("common.GameCore", "soundEnabled"));
    }
}
