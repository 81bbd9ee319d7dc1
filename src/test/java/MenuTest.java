/*
 * Checks the menu after start: five items, the cursor wrapping with the arrows and the 2 and 8
 * digits, 5 selecting like fire, the Sound item flipping musicLoops without leaving the menu, and
 * a new music load closing the old player.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startEndsInTheMenuWhoseCursorWrapsAndSoundFlips() throws Exception {
        GameCanvas canvas = Game.start();
        assertEquals(1, GameCanvasBase.getState());
        assertEquals(5, canvas.menuItems.length);
        assertEquals("", canvas.statusText);
        Game.press(-1);
        assertEquals(4, canvas.keyHandler.selected);
        Game.press(-2, 56);
        assertEquals(1, canvas.keyHandler.selected);
        Game.press(50, 50);
        assertEquals(4, canvas.keyHandler.selected);
        // Raw code 1 is already up, which lands on row 3, Sound.
        Game.press(1, -5);
        assertEquals(0, canvas.musicLoops);
        Game.press(53);
        assertEquals(1, canvas.musicLoops);
        assertEquals(1, GameCanvasBase.getState());
        Player first = GameCanvasBase.musicPlayer;
        canvas.loadMusic("music.mid");
        assertEquals(Player.CLOSED, first.getState());
    }
}
