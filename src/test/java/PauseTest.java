/*
 * Checks the two screens that interrupt play. Pausing the midlet stops the music and freezes the
 * fight until any key resumes both. An error shown over the menu returns to the menu at the next
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pausingStopsTheMusicAndAKeyResumesTheFight() throws Exception {
        GameCanvas canvas = Game.fight();
        Game.frames(12);
        assertEquals(Player.STARTED, GameCanvasBase.musicPlayer.getState());
        Actor enemy = canvas.enemies[2];
        int x = enemy.posX;
        Game.midlet.pauseApp();
        assertEquals(8, GameCanvasBase.getState());
        assertTrue(GameCanvasBase.musicPlayer.getState() != Player.STARTED);
        Game.frames(5);
        // tick runs only in state 5, so this enemy does not move while paused.
        assertEquals(x, enemy.posX);
        Game.press(-5);
        assertEquals(5, GameCanvasBase.getState());
        assertEquals(Player.STARTED, GameCanvasBase.musicPlayer.getState());
    }

    @Test
    public void anErrorIsShownUntilAKey() throws Exception {
        Game.start();
        GameCanvasBase.setStaticState((byte) 1);
        GameCanvasBase.showError(new Exception("broken"), "test");
        assertEquals(14, GameCanvasBase.getState());
        // Paints the error screen once before the key.
        Game.frames(1);
        Game.press(-2);
        assertEquals(1, GameCanvasBase.getState());
    }
}
