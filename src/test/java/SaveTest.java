/*
 * Tests saving and continuing. The first test clears a level with 77 hp and wipes the level and
 * carried hp. It then continues from menu choice 1 and checks that the story text box runs before
 * the fight restarts with the stored hp. The second test saves two records and reads them back
 * split into fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    @Test
    public void continueStartsTheSavedLevelWithTheSavedHp() throws Exception {
        GameCanvas canvas = Game.start();
        Game.choose(1);
        assertEquals(1, GameCanvasBase.getState());
        assertEquals(GameCanvasBase.statusMessages[4], canvas.statusText);
        Game.fight();
        Game.frames(12);
        // The hp is set before the enemies are cleared, so the 77 asserted after continuing must
        // come from the save.
        canvas.player.hp = 77;
        for (Actor enemy : canvas.enemies) {
            enemy.hp = 0;
        }
        Game.frames(2);
        Game.loaded();
        assertEquals(GameCanvasBase.statusMessages[1], canvas.statusText);
        // Resetting the state, level and carried hp means the later asserts pass only if continue
        // reads them back from the store.
        GameCanvasBase.setStaticState((byte) 1);
        canvas.level = 0;
        canvas.carriedHp = 0;
        Game.choose(1);
        assertEquals(GameCanvasBase.statusMessages[3], canvas.statusText);
        assertEquals(4, GameCanvasBase.getState());
        assertEquals(1, canvas.level);
        while (canvas.textBox.running) {
            Game.press(-5);
        }
        assertEquals(5, GameCanvasBase.getState());
        assertEquals(77, canvas.player.hp);
        for (Actor enemy : canvas.enemies) {
            enemy.hp = 0;
        }
        Game.frames(2);
        assertEquals(1, GameCanvasBase.getState());
        assertEquals("1", canvas.loadRecords()[0][0]);
    }

    @Test
    public void recordsSplitIntoFieldsAtEachSeparator() throws Exception {
        GameCanvas canvas = Game.start();
        canvas.saveRequested = 1;
        // The trailing separator in "12|abc|7|" adds no empty field.
        canvas.saveRecords(new String[] {"12|abc|7|", "3|x"});
        String[][] records = canvas.loadRecords();
        assertArrayEquals(new String[] {"12", "abc", "7"}, records[0]);
        // Text after the last separator is not kept as a field, so "3|x" yields only "3".
        assertArrayEquals(new String[] {"3"}, records[1]);
        assertEquals(7, canvas.getRecordInt(0, 2));
        // Deleting the store keeps these records out of tests that run later.
        RecordStore.deleteRecordStore("rs_name");
    }
}
