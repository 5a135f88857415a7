package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: quests from NPCs, done by a chest, a boss or an area, handed in; chapters, map 11 and the ending. */
public class QuestsTest {
    /**
     * Steps onto tile (x, y) facing up, with the NPC expected on the tile above, and waits until a
     * dialogue opens.
     */
    private static void talkAt(int x, int y) {
        step(x, y, UP);
        until("the dialogue", () -> talking());
    }

    @Test
    public void playsThroughToTheEnding() {
        start();
        newGame(0);
        talkAt(11, 5);                                          // the hunter offers the side quest
        // Waits for phase 0 so that the face read below belongs to his first line.
        until("his words", () -> num(quest(), "phase") == 0);
        assertEquals(3, ((int[]) get(quest(), "lineFaces"))[0]);   // his face
        talkThrough();
        // State 1: the side quest is accepted. 2 means done but not handed in, and 4 means handed
        // in.
        assertEquals(1, quests()[9][0]);
        assertEquals(call("common.GameCore", "getString", 58), get(quest(), "titleText"));

        Object archer = actor(1);                               // quest 0: the key, the chest, the elder
        set(archer, "health", 1);
        slay(archer, DOWN);
        Object key = ((Object[]) get("app.quest.Actor", "pickups"))[0];
        collect(key);
        // Bit 0 of the flags byte is the key. Chest 6 stays shut without it.
        assertEquals(1, params(player())[7] & 1);
        Object chest = actor(6);
        slay(chest, DOWN);
        // Opening the chest marks quest 0 done (2). It counts as handed in only after the elder.
        assertEquals(2, quests()[0][0]);
        // The chest's gold is counted before the snapshot, so the check below sees only the
        // elder's 200.
        until("the chest's gold", () -> !(Boolean) get(quest(), "showingRewards"));
        int gold = num("common.GameCore", "gold");
        talkAt(3, 5);
        talkThrough();
        chapterScreen();                                        // chapter 2
        assertEquals(4, quests()[0][0]);
        assertEquals(gold + 200, num("common.GameCore", "gold"));
        // Handing in quest 0 opens quest 1.
        assertEquals(1, quests()[1][0]);

        step(14, 18, DOWN);                                     // quest 1: the hidden garden
        chapterScreen();
        beat(9, 3, false);                                      // quest 2: the outlaw chief
        beat(11, 5, false);                                     // quest 3: the black knight, handed in
        assertEquals(2, quests()[3][0]);
        talkAt(7, 5);
        talkThrough();
        chapterScreen();
        // Up from the 384 that a new game starts with in the shop test.
        assertEquals(512, num(player(), "maxHealth"));          // its reward, a heart container
        beat(19, 13, false);                                    // the side quest's jelly, handed in
        talkAt(11, 5);
        talkThrough();
        assertEquals(4, quests()[9][0]);
        assertEquals(5, num("app.quest.Actor", "lives"));       // 3, quest 1's extra life and this one
        beat(13, 6, false);
        beat(15, 7, false);
        travel(27, 17, RIGHT, 10);                              // quest 6: the sheriff, then chapter 8 on map 11
        meetBoss();
        talkThrough();
        defeat();
        // Also waits for play and no dialogue, so the inventory is read on map 11 itself.
        until("map 11", () -> num(quest(), "mapId") == 11 && state() == 0 && !talking());
        int[] inventory = params(player());
        assertEquals(3, inventory[0]);                          // the inventory taken
        assertEquals(0x40, inventory[7]);
        assertEquals(1, quests()[7][0]);
        beat(3, 14, true);                                      // quest 7: the knights, chapter 9
        assertEquals(1, quests()[8][0]);
        beat(10, 15, true);                                     // the final quest: the last duel, handed in
        // The rows are kept in a local so the last check reads these rows and not what quests()
        // returns once the menu is back.
        byte[][] quests = quests();
        talkAt(8, 5);
        talkThrough();
        // State 6 is the ending. Screen 64 is the main menu.
        until("the ending", () -> state() == 6);
        until("the main menu", () -> screen() == 64);
        assertTrue((Boolean) get("common.GameCore", "gameFinished"));
        assertEquals(4, quests[8][0]);
    }
}
