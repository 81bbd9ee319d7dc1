/*
 * Checks the help screen and PagedText's paging: pages wrap both ways, the right soft key returns
 * to the menu, and the page count follows from how the text wraps into lines and lines fill pages.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpTurnsPagesAndGoesBack() throws Exception {
        GameCanvas canvas = Game.start();
        Game.choose(2);
        assertEquals(2, GameCanvasBase.getState());
        PagedText text = canvas.textBox;
        int last = text.pageCount();
        assertEquals(true, last >= 2);
        Game.press(-4);
        assertEquals(1, text.page);
        Game.press(-3, -3);
        // Left from page 1 goes to 0, then wraps to the last page.
        assertEquals(last, text.page);
        Game.press(-4);
        assertEquals(0, text.page);
        // -7 maps to 6, help's back key.
        Game.press(-7);
        Game.frames(40);
        assertEquals(1, GameCanvasBase.getState());
    }

    @Test
    public void pagesHoldLinesPerPageLinesAndWrap() throws Exception {
        Game.start();
        PagedText text = new PagedText();
        text.initPaged("abcdefghijklmnopqrstu", 0, 0, 3, 3, 0, true);
        // 21 letters make 7 lines of 3 on pages 0 to 2; 18 letters make 6 lines on pages 0 and 1.
        assertEquals(7, text.pages.length);
        assertEquals(2, text.pageCount());
        text.prevPage();
        assertEquals(2, text.page);
        text.nextPage();
        assertEquals(0, text.page);
        text.initPaged("abcdefghijklmnopqr", 0, 0, 3, 3, 0, true);
        assertEquals(1, text.pageCount());
    }
}
