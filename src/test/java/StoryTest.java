/*
 * Tests the story text and table reading. A new game opened from the menu shows the paged story
 * text, one press pair per page, before the fight begins. PagedText types its characters over
 * several draws, scrolls within a window, moves on to the next page and then stops. readTable
 * returns rows first, then columns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {

    @Test
    public void newGameLoadsTheLevelAndTypesTheStoryBeforeTheFight() throws Exception {
        GameCanvas canvas = Game.start();
        Game.choose(2);
        Game.press(-3, -7);
        Game.frames(40);
        Game.choose(0);
        assertEquals(4, GameCanvasBase.getState());
        PagedText text = canvas.textBox;
        assertTrue(text.running);
        assertEquals(0, text.page);
        int speakers = text.pages.length;
        assertTrue(speakers >= 2);
        // Frames run before the presses so the typing can progress; the loop then checks that each
        // pair of presses moves to the next page.
        Game.frames(20);
        for (int page = 0; page < speakers; page++) {
            assertEquals(page, text.page);
            Game.press(-5, -5);
        }
        assertEquals(false, text.running);
        assertEquals(5, GameCanvasBase.getState());
    }

    @Test
    public void typingFillsWindowsThenPagesAndStops() throws Exception {
        Game.start();
        PagedText text = new PagedText();
        text.setBracketedText("[a]{01234567890123456789012345678901234567890123456789}[b]{xy}", 0, 0, 3, 8, 0x123456, 0);
        // A draw before the first advance reveals nothing.
        text.drawTyping();
        assertEquals(0, text.revealed);
        text.advance();
        assertTrue(text.running);
        text.drawLine(0, 0, 0);
        assertEquals(0x123456, GameCanvasBase.graphics.getColor());
        // Each of these two draws reveals one more character, which gives 2.
        text.drawTyping();
        text.drawTyping();
        assertEquals(2, text.revealed);
        assertEquals(0, text.cursor);
        // These are the expected scroll positions after each window; the third is 0 because the
        // text has moved on to page 1.
        int[] scroll = {1, 2, 0};
        for (int window = 0; window < 3; window++) {
            text.advance();
            assertEquals(3, text.cursor);
            text.drawTyping();
            text.advance();
            assertEquals(scroll[window], text.scrollPos);
        }
        assertEquals(1, text.page);
        text.drawTyping();
        text.advance();
        text.advance();
        assertEquals(false, text.running);
        // After the last page stops, the page index returns to 0.
        assertEquals(0, text.page);
    }

    @Test
    public void tablesReadHeightThenWidth() throws Exception {
        GameCanvas canvas = Game.start();
        byte[][] level = canvas.scriptData.readTable("level0");
        assertEquals(3, level.length);
        assertEquals(4, level[0].length);
        assertEquals(1, level[0][0]);
        // The mask reads the byte as unsigned, so the stored 200 compares equal instead of as -56.
        assertEquals(200, level[0][3] & 0xFF);
    }
}
