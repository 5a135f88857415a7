package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: loading, then the main menu over BACK with the MENU music looping while sound is on. */
public class StartTest {
    @Test
    public void startsToTheMainMenuWithMusic() {
        start();
        // Screen 64 is the main menu.
        assertEquals(64, screen());
        assertEquals(0, num(menu(), "displayedMenu"));
        assertTrue(get(menu(), "background") != null);
        // 14 is the id of the string "Play".
        assertEquals(14, menuItem());
        Object[] players = (Object[]) get("common.GameCore", "soundPlayers");
        assertTrue("MENU playing", (Boolean) call(players[4], "isPlaying"));
        assertTrue((Boolean) call("common.GameCore", "isSoundPlaying", 1));

        call(players[4], "play", true);
        call(players[4], "play", false);                        // once, after a looping play
        // A play without looping after a looping one sets the loop count back to 1.
        assertEquals(1, num(get(players[4], "player"), "iLoopCount"));

        call("common.GameCore", "releaseSound");                // released, then the same tune asked again
        call("common.GameCore", "playSound", 1, true);
        // players[4] is checked for null before calling it, since it may be unset until the tune
        // is loaded again.
        until("MENU again", () -> players[4] != null && (Boolean) call(players[4], "isPlaying"));
    }
}
