/*
 * Checks the middle enemy's bullets with the other two paused and both actors in lane 1. The
 * shooter faces left and fires, and a hit costs the player damage[0] and uses up one bullet. A
 * second bullet that misses once the player moves up a lane also uses one bullet but does no harm.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BulletTest {

    /** Steps until the shooter's next bullet is in flight. */
    static Bullet launched(Actor shooter) {
        // Gives up after 500 frames, so a shooter that never fires yields null or a done bullet.
        for (int i = 0; i < 500 && (shooter.activeBullet == null || shooter.activeBullet.done); i++) {
            Game.frames(1);
        }
        return shooter.activeBullet;
    }

    @Test
    public void aShooterInThePlayersLaneFiresAndItsBulletsHitOrLeave() throws Exception {
        GameCanvas canvas = Game.fight();
        canvas.enemies[0].paused = true;
        canvas.enemies[2].paused = true;
        Actor shooter = canvas.enemies[1];
        Actor player = canvas.player;
        player.lane = 1;
        Actor.setPosition(player, 40, GameCanvas.laneY(1));
        Actor.setPosition(shooter, 200, GameCanvas.laneY(1));
        shooter.lane = 1;
        int hp = player.hp;
        Bullet bullet = launched(shooter);
        assertEquals(1, shooter.direction);
        for (int i = 0; i < 60 && shooter.bullets.size() == 3; i++) {
            Game.frames(1);
        }
        assertEquals(2, shooter.bullets.size());
        assertEquals(true, bullet.done);
        assertEquals(hp - shooter.damage[0], player.hp);
        shooter.posX = 200;
        launched(shooter);
        // Up moves the player to lane 0 while the bullet flies along lane 1.
        Game.press(-1);
        for (int i = 0; i < 60 && shooter.bullets.size() == 2; i++) {
            Game.frames(1);
        }
        assertEquals(1, shooter.bullets.size());
        assertNull(shooter.activeBullet);
        assertEquals(hp - shooter.damage[0], player.hp);
    }
}
