/*
 * From the menu's first row, up wraps to Exit and fire chooses it, which clears the midlet's
 * canvas.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game.start();
        Game.press(-1, -5);
        assertNull(Game.midlet.canvas);
    }
}
