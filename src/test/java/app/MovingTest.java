/*
 * Walks right and then up-left on map 0, checking that viewX follows the player. It then walks
 * into the pond and the rock border and checks that the player stays out of both.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: walking in 8 directions, the camera following, solid tiles and the map's edge stopping. */
public class MovingTest {
    @Test
    public void walksFollowedByTheCameraAndStopsAtWalls() {
        start();
        newGame(1);
        moveTo(6, 12);
        sleep(100);
        int x = num(player(), "worldX"), y = num(player(), "worldY"), view = num(quest(), "viewX");
        walk(RIGHT, 600);
        // Positions are pixels shifted left by 10, so 20 << 10 means 20 pixels.
        assertTrue("walked right", num(player(), "worldX") > x + (20 << 10));
        assertEquals(y, num(player(), "worldY"));
        sleep(100);
        assertTrue("the camera follows", num(quest(), "viewX") > view);
        x = num(player(), "worldX");
        hold(UP);                                           // a diagonal
        walk(LEFT, 400);
        release(UP);
        assertTrue(num(player(), "worldX") < x && num(player(), "worldY") < y);

        moveTo(8, 9);                                       // the pond starts at tile 9
        walk(RIGHT, 800);
        // Tile 9 starts at pixel 9 * 26 = 234.
        assertTrue("water stops", (num(player(), "worldX") >> 10) < 9 * 26);
        moveTo(2, 5);                                       // the map's edge (a rock border)
        walk(LEFT, 800);
        // Left and top stop one border tile in, plus 6 pixels in x and 13 in y.
        assertTrue("the edge stops", (num(player(), "worldX") >> 10) >= 26 + 6);
        walk(UP, 800);
        assertTrue((num(player(), "worldY") >> 10) >= 26 + 13);
    }
}
