/*
 * Calls the emulator's pauseApp during play and checks that GameCore.paused is set, player 4 stops
 * and a held RIGHT moves nothing for 500 ms. startApp then lets play go on.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 18: the phone pausing the MIDlet stops play and sound until it is shown again. */
public class PauseAppTest {
    @Test
    public void pauseStopsPlayAndSound() throws Exception {
        start();
        newGame(1);
        Object[] players = (Object[]) get("common.GameCore", "soundPlayers");
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) get("common.GameCore", "paused"));
        assertFalse((Boolean) call(players[4], "isPlaying"));
        int x = num(player(), "worldX");
        hold(RIGHT);
        sleep(500);
        assertEquals("no play while paused", x, num(player(), "worldX"));
        MIDletBridge.getMIDletAccess().startApp();
        // The player moving again shows that the loop is ticking.
        until("play again", () -> num(player(), "worldX") > x);
        release(RIGHT);
        assertFalse((Boolean) get("common.GameCore", "paused"));
    }
}
