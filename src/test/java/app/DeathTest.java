/*
 * Dies three times near the kind 3 enemy on map 0. The first death, with lives left, goes through
 * state 2 to a restart with one life fewer, full health and the start tile. Lives are then forced
 * to 0 twice to reach game over in state 5, taking Retry and then Quit.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: losing all hearts costs a life and restarts; with no life left, game over, Retry or Quit. */
public class DeathTest {
    /**
     * Sets health to 1 and keeps moving the player to the tile just above the enemy until the
     * player's state is 7 or play leaves state 0. Both tile conversions give the same tile: a
     * worldX of 130 << 10 is tile 5.
     */
    private static void dieNear(Object enemy) {
        set(player(), "health", 1);
        until("the player dead", () -> {
            if (num(player(), "state") == 7 || state() != 0) return true;
            moveTo(num(enemy, "worldX") / 26 >> 10, (num(enemy, "worldY") >> 10) / 26 - 1);
            sleep(300);
            return num(player(), "state") == 7 || state() != 0;
        });
    }

    @Test
    public void lifeLostThenGameOverRetryAndQuit() {
        start();
        newGame(1);
        Object knight = actor(3);
        dieNear(knight);
        until("the restart", () -> state() == 2);
        assertEquals(1, num("app.quest.Actor", "lives"));
        until("play again", () -> state() == 0 && (Boolean) get(player(), "alive"));
        assertEquals(num(player(), "maxHealth"), num(player(), "health"));
        assertEquals(3, num(player(), "tileX"));              // back at the start
        assertEquals(12, num(player(), "tileY"));

        set("app.quest.Actor", "lives", (byte) 0);
        dieNear(knight);
        until("game over", () -> state() == 5);
        // Presses only once the game-over state has run past 4500 ms, when its menu is expected.
        until("the game over menu", () -> num(quest(), "stateTime") > 4500);
        press(FIRE);                                           // Retry
        until("play again", () -> state() == 0 && (Boolean) get(player(), "alive"));
        // Retry starts again with 3 lives.
        assertEquals(3, num("app.quest.Actor", "lives"));

        set("app.quest.Actor", "lives", (byte) 0);
        dieNear(knight);
        until("the game over menu", () -> state() == 5 && num(quest(), "stateTime") > 4500);
        // DOWN moves from Retry to Quit; back at the menu the quest is dropped.
        press(DOWN);
        press(FIRE);                                           // Quit
        until("the main menu", () -> screen() == 64);
        assertTrue(quest() == null);
    }
}
