/*
 * Opens each text screen from the main menu, screen 64, by choosing its menu item and waiting for
 * its screen id. One key press returns to the menu. The high-score table and version are then
 * checked, as is drawScrollingText's line count.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 4: Help, About and High scores, each left with any key. */
public class TextScreensTest {
    @Test
    public void helpAboutAndHighScores() {
        start();
        // Each pair is a menu item and the screen it opens: 16 gives 65, 17 gives 66, 44 gives 68.
        int[][] screens = {{16, 65}, {17, 66}, {44, 68}};
        for (int[] s : screens) {
            choose(s[0]);
            until("screen " + s[1], () -> screen() == s[1]);
            sleep(200);
            press(UP);
            until("the menu", () -> screen() == 64);
        }
        String[][] scores = (String[][]) get("common.GameCore", "highScores");
        assertEquals("Checho", scores[0][0]);
        assertEquals("6000", scores[0][1]);
        assertEquals("1.1.9", get("common.GameCore", "version"));

        StringBuilder text = new StringBuilder();                    // a text of 70 lines, scrolled as help is
        for (int i = 0; i < 70; i++) text.append("line ").append(i).append('\n');
        // The text ends with a newline yet lineCount is 70, not 71, so a trailing newline adds no
        // empty line.
        call("common.GameCore", "drawScrollingText", Image.createImage(176, 220).getGraphics(), text.toString(), 10, 25, 156, 180, 0, 0);
        assertEquals(70, num("common.GameCore", "lineCount"));
    }
}
