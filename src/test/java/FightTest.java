/*
 * Checks level 0 as loaded: the three enemies from its table, which one carries bullets, the
 * player's hp, walking by held keys and lane changes. Then it checks that a sprite read from its
 * own file matches the packed one, and that a mirrored part is drawn leftward from its far edge.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FightTest {

    @Test
    public void theFightHoldsTheLevelsActorsAndThePlayerWalks() throws Exception {
        GameCanvas canvas = Game.fight();
        assertEquals(5, GameCanvasBase.getState());
        assertEquals(3, canvas.enemies.length);
        // Per enemy: type, hp, lane, x.
        int[][] expected = {{1, 12, 0, 200}, {2, 14, 1, 220}, {4, 90, 2, 160}};
        for (int i = 0; i < expected.length; i++) {
            Actor enemy = canvas.enemies[i];
            assertEquals(expected[i][0], enemy.type);
            assertEquals(expected[i][1], enemy.hp);
            assertEquals(expected[i][2], enemy.lane);
            assertEquals(expected[i][3], enemy.posX);
            assertEquals(GameCanvas.laneY(enemy.lane), enemy.posY);
        }
        assertEquals(3, canvas.enemies[1].bullets.size());
        assertNull(canvas.enemies[0].bullets);
        Actor player = canvas.player;
        assertEquals(120, player.hp);
        Game.frames(12);
        int x = player.posX;
        canvas.keyPressed(-4);
        Game.frames(5);
        // Held right walks one stride per frame, so five frames give five strides.
        assertEquals(x + 5 * player.stride, player.posX);
        assertEquals(0, player.direction);
        assertEquals(10, player.state);
        canvas.keyReleased(-4);
        canvas.keyPressed(-3);
        Game.frames(2);
        canvas.keyReleased(-3);
        Game.frames(1);
        // Two frames of left take back two strides and the frame after release stands, so x + 5s -
        // 2s = x + 3s.
        assertEquals(x + 3 * player.stride, player.posX);
        assertEquals(1, player.direction);
        assertEquals(8, player.state);
        // Standing (8) facing left (1) plays 8 + 1 = 9.
        assertEquals(9, player.frameState[1]);
        // Three downs from lane 0 stop at lane 2.
        Game.press(-2, -2, -2);
        assertEquals(2, player.lane);
        assertEquals(GameCanvas.laneY(2), player.posY);
    }

    @Test
    public void spritesComeFromThePackOrTheirOwnFile() throws Exception {
        GameCanvas canvas = Game.start();
        SpriteData own = canvas.scriptData.readEntry("player.bin", 2);
        SpriteData packed = canvas.scriptData.readEntry("enemy", 2);
        for (SpriteData data : new SpriteData[] {own, packed}) {
            assertArrayEquals(new short[] {0, 0, 20, 40, 20, 0, 12, 6}, data.modules);
            assertEquals(6, data.frames.length);
            // Rects are left, top, right, bottom, so frame 3's box is 20 wide and 40 tall above
            // the feet.
            assertArrayEquals(new byte[] {-10, -40, 10, 0}, data.collisionRects[3]);
            assertArrayEquals(new byte[] {-22, -30, -10, -24}, data.attackRects[3]);
            // Two parts: module 0 at (10, -40) and module 1 at (-10, -30), both with flag 1.
            assertArrayEquals(new byte[] {0, 1, 10, -40, 1, 1, -10, -30}, data.frames[3]);
            assertEquals(30, data.animations.length);
            assertEquals(2, data.animationLengths[10]);
            // Animation 10 shows frame 0 for 2 ticks, then frame 4 for 2 ticks.
            assertArrayEquals(new byte[] {0, 2, 4, 2}, data.animations[10]);
        }
    }

    @Test
    public void mirroredPartsAreDrawnFromTheirFarEdge() throws Exception {
        Game.start();
        Image sheet = Image.createImage(16, 4);
        Graphics pen = sheet.getGraphics();
        pen.setColor(0xFF0000);
        pen.fillRect(0, 0, 16, 4);
        SpriteData data = new SpriteData();
        data.modules = new short[] {0, 0, 16, 4};
        data.frames = new byte[][] {{0, 0, 10, 0}, {0, 1, 10, 0}};
        Actor actor = new Actor(sheet, data);
        int[] plain = {110, 125};
        // The plain part spans 100 + 10 to 125. Flag 1 makes the 16-px part end at 100 + 10, so it
        // starts at 94.
        int[] mirrored = {94, 109};
        for (int frame = 0; frame < 2; frame++) {
            Image screen = Image.createImage(240, 320);
            Actor.drawSprite(actor, screen.getGraphics(), 100, 50, frame);
            int[] span = frame == 0 ? plain : mirrored;
            int[] row = new int[240];
            screen.getRGB(row, 0, 240, 0, 50, 240, 1);
            assertEquals(0xFF0000, row[span[0]] & 0xFFFFFF);
            assertEquals(0xFF0000, row[span[1]] & 0xFFFFFF);
            // The pixel just outside each end is still the white of a fresh image.
            assertEquals(0xFFFFFF, row[span[0] - 1] & 0xFFFFFF);
            assertEquals(0xFFFFFF, row[span[1] + 1] & 0xFFFFFF);
        }
    }
}
