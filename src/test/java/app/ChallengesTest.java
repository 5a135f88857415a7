/*
 * Beats the bosses of maps 3 and 5 in a new game, quits, then runs two challenges from the main
 * menu. The first challenge is won through both beaten bosses to the closing screen and the menu;
 * the second is lost at once to a fatal hit.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: beaten bosses as challenges: a win moves to the next beaten boss, then the closing screen; a loss ends too. */
public class ChallengesTest {
    /**
     * Play, then the challenge entry, then a boss's item, then Normal; it returns once play has
     * both a player and a boss.
     */
    private static void challenge(int item) {
        choose(14);
        choose(153);
        choose(item);
        menuKey(FIRE);                                          // Normal
        until("the challenge", () -> screen() == 128 && state() == 0 && player() != null && boss() != null);
    }

    @Test
    public void winsInTurnAndLoses() {
        start();
        newGame(1);
        beat(9, 3, false);
        beat(11, 5, false);
        quitToMenu();

        // Item 79 starts at the map 3 boss and, after a win, moves to map 5; item 80 starts at map
        // 5.
        challenge(79);
        assertTrue((Boolean) get("common.GameCore", "challengeMode"));
        assertEquals(3, num(quest(), "mapId"));
        for (Object a : actors()) assertTrue(num(a, "kind") == 0 || num(a, "kind") == 18);
        meetBoss();
        until("the fight", () -> !talking());
        bossDown();
        until("the next beaten boss", () -> num(quest(), "mapId") == 5 && state() == 0);
        meetBoss();
        until("the fight", () -> !talking());
        bossDown();
        until("the closing screen", () -> state() == 6);
        until("the main menu", () -> screen() == 64 && (Boolean) get(menu(), "shown"));

        challenge(80);
        assertEquals(5, num(quest(), "mapId"));
        set(player(), "invulnerableTime", 0);
        // Invulnerability is cleared so that the 100000 damage lands, far more than the player's
        // health.
        call(player(), "takeDamage", 100000);                   // lost
        until("the closing screen", () -> state() == 6);
        until("the main menu", () -> screen() == 64);
    }
}
