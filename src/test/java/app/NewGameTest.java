package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: Play, a difficulty, loading, the chapter 1 screen, then play on map 0 with the difficulty's lives. */
public class NewGameTest {
    @Test
    public void newGameStartsOnMapZero() {
        start();
        choose(14);
        assertEquals(8, menuItem());         // Normal, the difficulty offered first
        menuKey(FIRE);
        until("loading", () -> screen() == 128);
        until("the chapter 1 screen", () -> state() == 16);
        until("play", () -> state() == 0);
        assertEquals(0, num(quest(), "mapId"));
        assertEquals(2, num("app.quest.Actor", "lives"));
        assertEquals(1, ((byte[][]) get(quest(), "quests"))[0][0]);
    }
}
