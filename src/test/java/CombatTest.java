/*
 * Exercises the fight rules: a player's blow landing and the level ending, double presses for the
 * special and the dash, the damage and energy table that applyAttack and spendEnergy follow, and
 * which rectangles count as touching. The first two tests run the real fight from Game.fight; the
 * last two build actors directly from the packed "enemy" sprite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {

    @Test
    public void thePlayersBlowHurtsAndClearingALevelLoadsTheNext() throws Exception {
        GameCanvas canvas = Game.fight();
        Actor player = canvas.player;
        Actor enemy = canvas.enemies[0];
        canvas.enemies[1].paused = true;
        canvas.enemies[2].paused = true;
        // Lets the opening bars finish, since keyPressed ignores keys while they slide.
        Game.frames(12);
        // 15 px to the enemy's left, facing it, puts the enemy within the blow's reach.
        player.posX = enemy.posX - 15;
        player.energy = 50;
        Game.press(-5);
        assertEquals(14, player.state);
        // State 14 costs 3 hp and gives the attacker 5 energy, so hp goes from 12 to 9 and energy
        // from 50 to 55.
        for (int i = 0; i < 10 && enemy.hp == 12; i++) {
            Game.frames(1);
        }
        assertEquals(12 - 3, enemy.hp);
        assertEquals(55, player.energy);
        assertFalse(enemy.ready);
        for (Actor each : canvas.enemies) {
            each.hp = 0;
        }
        // The first frame marks every enemy defeated; the second sees the level cleared and loads
        // level 1, ending in the story.
        Game.frames(1);
        assertTrue(enemy.paused && enemy.active);
        Game.frames(1);
        Game.loaded();
        assertEquals(1, canvas.level);
        assertEquals(4, GameCanvasBase.getState());
    }

    @Test
    public void doublePressesStartTheSpecialAndTheDash() throws Exception {
        GameCanvas canvas = Game.fight();
        Actor player = canvas.player;
        Game.frames(12);
        player.posX = 40;
        // Two fires close together with full energy: the first press starts sequence[0], then the
        // tick turns it into the special, which drains energy to 0.
        Game.press(-5, -5);
        Game.frames(1);
        assertEquals(12, player.state);
        assertEquals(0, player.energy);
        assertEquals(0, canvas.lastKey);
        for (int i = 0; i < 10 && player.state != 8; i++) {
            Game.frames(1);
        }
        // With no energy, the double press is just the next blow of the sequence.
        Game.press(-5, -5);
        Game.frames(1);
        assertEquals(16, player.state);
        Game.frames(10);
        player.energy = 50;
        // A double right dashes reach pixels in one tick, and the dash costs 5 energy.
        Game.press(-4, -4);
        Game.frames(1);
        assertEquals(28, player.state);
        assertEquals(40 + player.reach, player.posX);
        assertEquals(45, player.energy);
        // Presses five frames apart are too far apart to count as a double.
        canvas.handleKey(-3);
        Game.frames(5);
        canvas.handleKey(-3);
        assertEquals(0, canvas.lastKey);
    }

    @Test
    public void damageAndEnergyFollowTheAttackersState() throws Exception {
        GameCanvas canvas = Game.start();
        SpriteData data = canvas.scriptData.readEntry("enemy", 2);
        // state, damage, energy gained by the attacker
        int[][] rules = {{12, 8, 0}, {14, 3, 5}, {16, 4, 5}, {18, 6, 5}, {20, 6, 0}, {28, 4, 0}, {8, 0, 0}};
        // Type 4 targets start at 90 hp; standing (8) does no damage and is the only non-attack
        // state listed.
        for (int[] rule : rules) {
            Actor attacker = new Actor(null, data);
            attacker.configure((byte) 0, 0, 0);
            Actor target = new Actor(null, data);
            target.configure((byte) 4, 0, 0);
            attacker.state = (byte) rule[0];
            attacker.energy = 50;
            Actor.applyAttack(attacker, target);
            assertEquals(90 - rule[1], target.hp);
            assertEquals(50 + rule[2], attacker.energy);
            assertEquals(rule[1] != 0, Actor.isAttacking(attacker));
        }
        Actor actor = new Actor(null, data);
        actor.configure((byte) 0, 0, 0);
        actor.state = 14;
        actor.energy = 98;
        // The energy gain is capped, so 98 + 5 stops at 100.
        Actor.applyAttack(actor, actor);
        assertEquals(100, actor.energy);
        // state, energy before, energy after
        int[][] drains = {{12, 100, 0}, {20, 15, 0}, {28, 50, 45}, {8, 130, 100}};
        // The special and state 20 drain to 0, the dash costs 5, and standing trims anything over
        // 100 back to 100.
        for (int[] drain : drains) {
            actor.state = (byte) drain[0];
            actor.energy = drain[1];
            Actor.spendEnergy(actor);
            assertEquals(drain[2], actor.energy);
        }
    }

    @Test
    public void collisionsCountTouchingEdges() throws Exception {
        GameCanvas canvas = Game.start();
        SpriteData data = canvas.scriptData.readEntry("enemy", 2);
        // In the corner form, edges touching at x 10 count and a gap at 11 does not.
        assertTrue(GameCanvasBase.rectsOverlapCorners(0, 0, 10, 10, 10, 5, 20, 15));
        assertFalse(GameCanvasBase.rectsOverlapCorners(0, 0, 10, 10, 11, 5, 20, 15));
        Actor attacker = new Actor(null, data);
        Actor target = new Actor(null, data);
        Actor.setPosition(attacker, 100, 110);
        attacker.frameState[0] = 2;
        Actor.setPosition(target, 132, 110);
        // With frame 2, the attacker's reach catches a target at 132 but not at 133, and not one
        // lane down.
        assertTrue(GameCanvasBase.spritesCollide(target, attacker));
        Actor.setPosition(target, 133, 110);
        assertFalse(GameCanvasBase.spritesCollide(target, attacker));
        Actor.setPosition(target, 120, 155);
        assertFalse(GameCanvasBase.spritesCollide(target, attacker));
        Actor.setPosition(target, 120, 110);
        // The boxes touch at 120 and part at 121, one pixel further.
        assertTrue(GameCanvasBase.boxesCollide(attacker, target));
        Actor.setPosition(target, 121, 110);
        assertFalse(GameCanvasBase.boxesCollide(attacker, target));
        Actor.setPosition(target, 110, 110);
        target.paused = true;
        target.active = true;
        // A defeated target (paused and active) collides with nothing.
        assertFalse(GameCanvasBase.spritesCollide(target, attacker));
        assertFalse(GameCanvasBase.boxesCollide(attacker, target));
    }
}
