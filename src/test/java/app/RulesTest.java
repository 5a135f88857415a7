package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: collision masks and map edges, quest states and rewards, the shop's limits. */
public class RulesTest {
    /**
     * bit 1 tests walking and bit 2 tests sight and arrows. x and y are pixels.
     */
    private static boolean blocked(int bit, int x, int y) {
        return (Boolean) call("app.quest.Actor", "isBlocked", bit, x, y);
    }

    /**
     * how 0 is talking: it accepts a quest (0 to 1) or hands it in (2 to 4). how 2 is doing it,
     * here by a boss (1 to 2).
     */
    private static void complete(int quest, int how) {
        call(quest(), "completeQuest", (short) quest, (byte) how);
    }

    @Test
    public void collisionMasksAndEdges() {
        start();
        // GameCore's math: the length of a one-pixel step
        assertEquals(1024, ((int[]) call("common.GameCore", "normalizedVector", 1, 0, 1))[0]);
        newGame(1);
        // Tiles are 26 pixels. For example, 3 * 26 + 5 = 83 lies in column 3.
        assertFalse(blocked(1, 3 * 26 + 5, 12 * 26 + 20));         // grass
        assertTrue(blocked(1, 5, 12 * 26));                         // the rock border: walking and sight
        assertTrue(blocked(2, 20, 12 * 26));
        assertTrue(blocked(1, 9 * 26 + 20, 9 * 26 + 3));            // water stops walking, not arrows
        assertFalse(blocked(2, 9 * 26 + 20, 9 * 26 + 3));
        assertTrue(blocked(1, 13 * 26 + 4, 9 * 26 + 4));            // a building's wall (solidB)
        assertFalse(blocked(1, 13 * 26 + 4, 8 * 26 + 4));           // its roof, drawn over actors
        // Map 0 is 30 by 24 tiles. The first pixel past either edge, and -1, count as blocked.
        assertTrue(blocked(1, -1, 100));                            // off the map
        assertTrue(blocked(1, 100, 24 * 26));
        assertTrue(blocked(1, 30 * 26, 100));

        // quests: a side quest accepted, done by a boss, handed in; a done quest stays done
        complete(9, 0);
        assertEquals(1, quests()[9][0]);
        complete(9, 2);
        assertEquals(2, quests()[9][0]);
        byte lives = (byte) num("app.quest.Actor", "lives");
        complete(9, 0);
        assertEquals(4, quests()[9][0]);
        // Only the hand-in gives the extra life. Accepting and doing the quest do not.
        assertEquals(lives + 1, num("app.quest.Actor", "lives"));  // its item, an extra life
        complete(9, 2);
        // Doing a handed-in quest again leaves it at 4.
        assertEquals(4, quests()[9][0]);
        // a main quest done at once waits for the end of the level, then opens the next and its chapter
        complete(2, 2);
        // The quest waits at 2 until the level ends. The gold is read before the chapter screen
        // pays it.
        assertTrue((Boolean) get("app.quest.Actor", "exitPending"));
        assertEquals(2, num("app.quest.Actor", "nextLevel"));
        int gold = num("common.GameCore", "gold");
        until("the chapter screen", () -> state() == 14);
        assertEquals(4, quests()[2][0]);
        assertEquals(1, quests()[3][0]);
        assertEquals(gold + 300, num("common.GameCore", "gold"));   // 3 x 100 gold
        until("play", () -> state() == 0);

        // the shop: no more than 150 arrows of a kind
        params(player())[2] = 140;
        set("common.GameCore", "gold", 1000);
        moveTo(3, 9);
        until("the shop", () -> state() == 15);
        press(FIRE);                                                // 15 more arrows: too many to carry
        assertEquals(call("common.GameCore", "getString", 77), get(quest(), "messageBody"));
        // The refused purchase changes neither the arrows nor the gold.
        assertEquals(140, params(player())[2]);
        assertEquals(1000, num("common.GameCore", "gold"));
    }
}
