/*
 * A projectile from its owner's pool that flies horizontally and leaves the pool once off screen;
 * launch arms it, the owner's draw renders it each frame, and release drops it early.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet
{
	public int posX;
	public int posY;
	public boolean done = true;
	private int direction;
	private int frame;
	public Actor owner;

	public Bullet(Actor owner) {
		this.owner = owner;
	}

	/**
	 * Needs a non-null activeBullet and a non-empty pool; index 0 is dropped, the bullet draw
	 * chose.
	 */
	public static void release(Actor actor) {
		actor.activeBullet.done = true;
		actor.bullets.removeElementAt(0);
		System.out.println("reSte0");

		actor.activeBullet = null;
	}

	public final void launch(int x, int y, int dir) {
		done = false;
		direction = dir;
		posX = x;
		posY = (y - 40);
		frame = 0;
		System.out.println(new StringBuffer("x ").append(posX).append(" y ").append(posY).toString());
	}

	/**
	 * Moves 6 pixels per call and cycles an 8-frame strip of 13-pixel slices; the call that leaves
	 * the screen still draws once.
	 */
	public final void render(Graphics graphics, int camX) {
		if (done) {
			return;
		}
		if (direction == 0) {
			posX += 6;
			System.out.println(new StringBuffer("x ").append(posX - camX).append("  Game.GCW ").append(GameCanvasBase.screenWidth).toString());
			if (posX - camX > GameCanvasBase.screenWidth) {
				done = true;
				frame = 0;
				owner.bullets.removeElementAt(0);
				System.out.println("bullet reSte a");

				owner.activeBullet = null;
			}
		} else {
			posX -= 6;
			if (posX - camX < 0) {
				done = true;
				frame = 0;
				owner.bullets.removeElementAt(0);
				System.out.println("bullet reSteb");

				owner.activeBullet = null;
			}
		}
		graphics.setClip(posX - camX, posY, 13, 13);
		graphics.drawImage(GameCanvas.bulletImage, posX - camX - frame * 13, posY, 0);
		graphics.setClip(0, 0, GameCanvasBase.screenWidth, 320);
		frame += 1;
		if (frame > 7)
			frame = 0;
	}
}
