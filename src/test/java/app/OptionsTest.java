/*
 * Walks the options menu. Sound off stops sound player 4 and sound on restarts it, vibration is
 * turned off, and a new language reloads every string. The fields are then overwritten and the
 * config is loaded again, to check that the saved values come back.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: sound, vibration and language options, saved in config_rbnh. */
public class OptionsTest {
    @Test
    public void soundVibrationAndLanguage() {
        start();
        choose(15);
        assertEquals(37, menuItem());
        menuKey(RIGHT);
        assertEquals(20, menuItem());
        // Selecting an item toggles it, and the item shows the opposite label (20 to 21, 23 to
        // 24).
        menuKey(FIRE);                                  // sound off: the music stops
        assertFalse((Boolean) get("common.GameCore", "soundEnabled"));
        Object[] players = (Object[]) get("common.GameCore", "soundPlayers");
        assertFalse((Boolean) call(players[4], "isPlaying"));
        assertEquals(21, menuItem());
        menuKey(FIRE);                                  // sound on: the music again
        assertTrue((Boolean) get("common.GameCore", "soundEnabled"));
        until("the music", () -> (Boolean) call(players[4], "isPlaying"));

        menuKey(RIGHT);
        assertEquals(23, menuItem());
        menuKey(FIRE);                                  // vibration off
        assertFalse((Boolean) get("common.GameCore", "vibrationEnabled"));
        assertEquals(24, menuItem());

        menuKey(LEFT);
        menuKey(LEFT);
        choose(37);
        assertEquals(3, num(menu(), "displayedMenu"));
        assertEquals("Play", call("common.GameCore", "getString", 14));
        // After the choice the menu goes back to displayedMenu 2.
        choose(26);                                     // Espanol: every text reloads
        assertEquals("Jugar", call("common.GameCore", "getString", 14));
        assertEquals(2, num(menu(), "displayedMenu"));

        // the saved record brings vibration and language back
        set("common.GameCore", "vibrationEnabled", true);
        set("common.GameCore", "languageIndex", 0);
        call("common.GameCore", "loadConfig");
        assertFalse((Boolean) get("common.GameCore", "vibrationEnabled"));
        assertEquals(1, num("common.GameCore", "languageIndex"));
    }
}
