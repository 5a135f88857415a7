package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: each boss stage in its arena: walk-in, health bar, attacks, defeat moving the quest and opening its challenge. */
public class BossTest {
    // stage: map, exit row on map 0 (or 11), the arena's corner, its quest
    private static final int[][] STAGES = {{3, 9, 20, 7, 2}, {5, 11, 30, 7, 3}, {6, 13, 14, 4, 4}, {7, 15, 20, 7, 5},
        {10, 17, 51, 15, 6}, {13, 19, 62, 9, 9}, {14, 3, 15, 1, 7}, {15, 10, 10, 20, 8}};

    @Test
    public void everyStage() {
        start();
        newGame(0);
        for (int stage = 0; stage < 8; stage++) {
            int[] s = STAGES[stage];
            // Stages 6 and 7 start from map 11, so the test sets that map as pending and enters
            // state 4 to get there.
            if (stage == 6) {                                   // the last two are reached from map 11
                set(quest(), "pendingMap", 11);
                call(quest(), "setState", (byte) 4);
                until("map 11", () -> num(quest(), "mapId") == 11 && state() == 0);
            }
            // Map 0's exit is stepped from column 27, map 11's from column 13.
            travel(stage < 6 ? 27 : 13, s[1], RIGHT, s[0]);
            assertEquals(stage, num("app.quest.Actor", "stage"));
            meetBoss();
            // The walk-in ends one tile right of the arena's corner, or six tiles on stage 3.
            assertEquals(s[2] + (stage == 3 ? 6 : 1), num(player(), "tileX"));   // the walk-in spot
            assertEquals(s[3] + 5, num(player(), "tileY"));
            talkThrough();
            Object boss = boss();
            assertTrue((Boolean) get(boss, "activated"));                          // the health bar shows
            assertEquals(num(boss, "maxHealth"), num(boss, "health"));
            // Bounds are in pixels at 26 per tile: corner 20 gives 520.
            assertEquals(s[2] * 26, num(quest(), "boundLeft"));                    // the arena's bounds
            assertEquals((s[3] + 11) * 26, num(quest(), "boundBottom"));

            set(player(), "health", 10000);
            set(player(), "invulnerableTime", 0);
            final int st = stage;
            until("the attack of stage " + stage, () -> {
                // On stages 5 and 6 the player stays where it stands; on the others it is set
                // beside the boss.
                if (st != 5 && st != 6) {                                          // right beside it
                    set(player(), "worldX", num(boss, "worldX") + (12 << 10));
                    set(player(), "worldY", num(boss, "worldY"));
                }
                sleep(200);
                return num(player(), "health") < 10000;
            });

            defeat();
            // Each defeat sets the next bit of config byte 13: after stage 2 it reads 7 (0b111).
            assertTrue(((byte[]) get("common.GameCore", "configBytes"))[13] == (byte) ((2 << stage) - 1));
            assertEquals(0, num(quest(), "boundLeft"));                            // the whole map again
            if ((Boolean) get("app.quest.Actor", "exitPending")) chapterScreen();
            until("play", () -> state() == 0);
            assertTrue(quests()[s[4]][0] >= 2);                                    // the quest moved on
            // Back through the exit at (2,1) to map 0 or 11.
            travel(2, 1, LEFT, stage < 6 ? 0 : 11);
        }
    }
}
