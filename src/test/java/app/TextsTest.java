/*
 * Loads each of the two languages and reads string ids 0 to 156 in each. Every character but a
 * newline must have a positive advance and height in both font tables, which are indexed by the
 * character's code. English strings and the body font's metrics are checked last.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LANG read in full in both languages, and both font tables covering every character of every text. */
public class TextsTest {
    @Test
    public void everyTextAndGlyph() {
        start();
        assertEquals(2, num("common.GameCore", "languageCount"));
        byte[][] advance = (byte[][]) get("common.GameCore", "glyphAdvance");
        byte[][] height = (byte[][]) get("common.GameCore", "glyphHeight");
        // Counting down leaves language 0 loaded after the loop, which the English checks that
        // follow rely on.
        for (int language = 1; language >= 0; language--) {
            call("common.GameCore", "loadLanguage", language);
            assertEquals(language, num("common.GameCore", "languageIndex"));
            for (int id = 0; id <= 156; id++) {
                String text = (String) call("common.GameCore", "getString", id);
                assertNotNull("string " + id, text);
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    // Newlines are skipped since they break lines and are never drawn as glyphs.
                    if (c == '\n') continue;
                    // A character whose code is past a table's length throws
                    // ArrayIndexOutOfBoundsException instead of failing with this message.
                    for (int font = 0; font < 2; font++) assertTrue("font " + font + " has " + c + " of string " + id, advance[font][c] > 0 && height[font][c] > 0);
                }
            }
        }
        assertEquals("Play", call("common.GameCore", "getString", 14));
        assertEquals("Chapter ", call("common.GameCore", "getString", 64));
        call("common.GameCore", "selectFont", 1);                   // the body font: 'A' gives the layout's sizes
        assertEquals(6, num("common.GameCore", "charWidth"));
        assertEquals(11, num("common.GameCore", "lineHeight"));
        // "Hello" measures 5 × 6 = 30, so each of its letters has the 6-pixel width read from 'A'.
        assertEquals(6 * 5, call("common.GameCore", "measureText", "Hello"));
    }
}
