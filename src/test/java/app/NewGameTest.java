package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: Play, (New game), a difficulty, (the overwrite question), loading, the chapter 1 screen, play on map 0. */
public class NewGameTest {
    @Test
    public void newGameStartsOnMapZero() {
        start();
        choose(14);
        // The difficulty cursor starts on Normal (8).
        assertEquals(8, menuItem());         // Normal, the difficulty offered first
        menuKey(FIRE);
        until("loading", () -> screen() == 128);
        until("the chapter 1 screen", () -> state() == 16);
        until("play", () -> state() == 0);
        assertEquals(0, num(quest(), "mapId"));
        assertEquals(2, num("app.quest.Actor", "lives"));
        assertEquals(1, quests()[0][0]);

        // with a save: New game, a difficulty, the overwrite question, and a new game, not the saved one
        Object chest = actor(9);
        slay(chest, DOWN);
        // Once the checkpoint has saved, Play offers Continue (41) first.
        step(3, 13, DOWN);                                          // the checkpoint saves
        quitToMenu();
        choose(14);
        assertEquals(41, menuItem());
        choose(18);
        menuKey(FIRE);
        // A save exists, so the choice of difficulty asks first whether to overwrite it (menu 7,
        // yes is 56).
        assertEquals(7, num(menu(), "displayedMenu"));              // overwrite?
        assertEquals(56, menuItem());
        menuKey(FIRE);
        until("play", () -> screen() == 128 && state() == 0 && player() != null);
        assertEquals(3, num(player(), "tileX"));
        assertEquals(12, num(player(), "tileY"));
        assertTrue((Boolean) get(actor(9), "alive"));
        // A new game has no plain arrows (-1), unlike the saved game.
        assertEquals(-1, params(player())[2]);
    }
}
