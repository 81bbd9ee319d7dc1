/*
 * Holds one fighter's stats, position, animation playback and optional bullet pool, and renders it
 * from SpriteData modules, frames and animations. configure sets the stats for a type once data is
 * present, and the static helpers test states and move hp and energy during a fight. draw runs
 * each game frame to blit the current frame, play the hit flash, tick the animation and drive the
 * head bullet. frameState and pendingAnim are shared by changeAnimation, resetAnimation and
 * advanceFrame, which keep them in step.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Actor
{
	public static int LEVEL_COUNT = 2;
	
	public byte type;

	public byte state;
	public byte direction;
	public byte facing;

        public byte stride = 4;

	public static final int[] OFFSETS = { -10, -40, -20 + 42, 40 };

	public short maxFrame;
	public int flashFrame;
        
        public int hp;
	public int maxHp;
	public int energy;
	public int maxEnergy;
	public int[] damage;
	public boolean ready;
	public boolean active;
	public byte reach = 6;

	public byte cooldown = 10;

	public static byte bulletType;

	public byte lane = -1;

	public Vector bullets ;

	public Bullet activeBullet;

	public Image sheet;
	public SpriteData data;

	public int posX;
	public int posY;

	public static byte tag = -1;

	/**
	 * Holds, in order: the shown frame index into data.frames, the animation index, the step
	 * within that animation, and the ticks spent on that step.
	 */
	public int[] frameState;
	private int pendingAnim;
	private int overrideIndex;

        public byte[] sequence;        
	public byte mode;
	public boolean paused;
	public boolean dirty;

	public static boolean isAttacking(Actor attacker) {
		return (attacker.state == 14)
				| (attacker.state == 16)
				| (attacker.state == 18)
				| (attacker.state == 28)
				| (attacker.state == 12)
				| (attacker.state == 20);
	}

	public static boolean isGrounded(Actor actor) {
		return (actor.state == 10)
				| (actor.state == 8);
	}

	/**
	 * Takes the damage for the attacker's state from its damage table and subtracts it from
	 * target.hp with no floor, so hp can go negative. Strikes 14, 16 and 18 also give the attacker
	 * 5 energy, capped at maxEnergy. For example, a type 1 attacker in state 16 deals damage[1] =
	 * 3 and gains 5. States outside the switch deal 0.
	 */
	public static void applyAttack(Actor attacker, Actor target) {
		int dmg = 0;
		int drain = 0;
		switch (attacker.state) {		
		case 12:
			// Only type 0 gets a fourth damage entry, so state 12 needs a type 0 attacker.
			dmg = attacker.damage[3];
			break;
		case 14:
			dmg = attacker.damage[0];
			drain = 5;
			break;
		case 16:
			dmg = attacker.damage[1];
			drain = 5;
			break;
		case 18:
			dmg = attacker.damage[2];
			drain = 5;
			break;			
		case 20:
			dmg = attacker.damage[2];
			break;
		case 28:
			dmg = attacker.damage[1];
			break;				
		}
		target.hp -= dmg;
		attacker.energy += drain;
		if (attacker.energy >= attacker.maxEnergy) {
			attacker.energy = attacker.maxEnergy;
		}
	}

	/**
	 * Charges 100 for state 12, 20 for state 20 and 5 for state 28, then clamps energy to
	 * 0..maxEnergy. Energy 15 in state 20 drops to -5 and is clamped to 0.
	 */
	public static void spendEnergy(Actor actor) {
		int gain = 0;
		switch (actor.state) {		
		case 12:
			gain = -100;
			break;
		case 20:
			gain = -20;
			break;
		case 28:
			gain = -5;
			break;		
		}
		actor.energy += gain;

		if (actor.energy >= actor.maxEnergy) {
			actor.energy = actor.maxEnergy;
		} else {
			if (actor.energy <= 0) {
				actor.energy = 0;
			}
		}
	}

	/**
	 * data must already be set, because maxFrame is read from data.frames. Types 2 and 3 build a
	 * pool of bulletCount bullets owned by this actor. Only type 0 sets energy. A type outside 0
	 * to 7 keeps its previous hp, damage and sequence.
	 */
	public final void configure(byte type, int bulletCount, int lane) {
		this.type = type;
		this.lane = (byte) lane;
		switch (type) {
		case 0:
			hp = 120;
			energy = 100;
			damage = new int[] { 3, 4, 6, 8 };
                        sequence = new byte[] { 14, 16, 18};

			break;
		case 1:
			hp = 12;
			cooldown = 15;
			damage = new int[] { 2, 3, 3 };
                        sequence = new byte[] { 14, 16};
			stride = 4;
			break;
		case 2:
			damage = new int[] { 2, 2, 3 };
                        sequence = new byte[] { 14, 16};
			hp = 14;
			cooldown = 25;
			stride = 3;
			if (bulletCount > 0) {
				bullets = new Vector();
				for (int idx = 0; idx < bulletCount; idx++) {
					Bullet bullet = new Bullet(this);
					bullets.addElement(bullet);
				}

			}
			break;
		case 3:
			damage = new int[] { 2, 2, 4 };
                        sequence = new byte[] { 14, 16, 18};
			hp = 22;
			cooldown = 25;
			stride = 3;
			if (bulletCount > 0) {
				bullets = new Vector();
				for (int idx = 0; idx < bulletCount; idx++) {
					Bullet bullet = new Bullet(this);
					bullets.addElement(bullet);
				}

			}			
			break;
		case 4:
			hp = 90;
			cooldown = 28;
			damage = new int[] { 3, 4, 4 };
                        sequence = new byte[] { 14, 16, 18};
			stride = 4;

			break;
		case 5:
			hp = 210;
			cooldown = 50;
			damage = new int[] { 5, 5, 7 };
                        sequence = new byte[] { 14, 16, 18};
			stride = 2;
			break;
                case 6:
			hp = 130;
			cooldown = 50;
			damage = new int[] { 4, 4, 5 };
                        sequence = new byte[] { 14, 16, 18, 20};
			stride = 3;
			break;
		case 7:
			hp = 150;
			cooldown = 38;
			damage = new int[] { 4, 4, 6 };
                        sequence = new byte[] { 14, 16, 18, 20};
			stride = 4;
			break;
                                    		
		}
		// reach is always stride plus 2, so type 5 with stride 2 gets reach 4.
		reach = (byte) (stride + 2);		
		maxFrame = (short) (data.frames.length - 1);
		maxHp = hp;
		maxEnergy = energy;
                // maxEnergy ends at 100 for every type, the cap that applyAttack and spendEnergy
                // clamp to.
                maxEnergy = 100;
                System.out.println(new StringBuffer("mxpHp").append(maxHp).toString());        	}

	public Actor()
	{
		hitbox = new byte[] { 0, 0, 20, 40 };
		ready = true;
		activeBullet = null;
		frameState = new int[4];
		pendingAnim = frameState[0];
		overrideIndex = -1;
		sheet = Image.createImage(10, 10);
		data = new SpriteData();
		data.animations = new byte[10][10];
	}

	public Actor(Image sheet, SpriteData data)
	{
		hitbox = new byte[] { 0, 0, 20, 40 };
		ready = true;
		activeBullet = null;
		frameState = new int[4];
		pendingAnim = frameState[0];
		overrideIndex = -1;
		this.sheet = sheet;
		this.data = data;
	}

	/**
	 * The reset runs against the current data before sheet and data are swapped. The forced change
	 * then restarts anim on the source's data, so frameState matches the new frames.
	 */
	public final void copyFrom(Actor source, int anim) {
		resetAnimation(0);
		sheet = source.sheet;
		data = source.data;
		changeAnimation(anim, true);
	}

	public final void setFrame(int frame) {
		changeAnimation(frame, false);
	}

	/**
	 * Starts frame now and queues layer to follow when it wraps; the byte cast keeps only -128 to
	 * 127.
	 */
	public final void setFrameLayer(int frame, int layer) {
		changeAnimation(frame, false);
		pendingAnim = (byte) layer;
	}

	/**
	 * Returns true, leaving playback untouched, when anim is already playing and force is false.
	 * Otherwise it restarts anim from its first step and returns false.
	 */
	public final boolean changeAnimation(int anim, boolean force)
	{
		if (force | (anim != frameState[1]))
		{
			resetAnimation(anim);
			pendingAnim = anim;
			return false;
		}
		return true;
	}

	private void resetAnimation(int anim)
	{
		frameState[1] = anim;
		frameState[2] = 0;
		frameState[3] = 0;
		frameState[0] = frameAt(frameState[1], frameState[2]);
		finished = false;
		overrideIndex = -1;
		pendingAnim = frameState[1];
	}

	private int frameAt(int seq, int idx)
	{
		// Each animation stores pairs of frame index and step duration, so step idx's frame sits
		// at 2*idx, read unsigned.
		return data.animations[seq][idx << 1] & 0xFF;
	}

	// Returns true when the current animation wrapped back to its first frame
	private static boolean advanceFrame(Actor actor)
	{
		boolean wrapped = false;
		actor.frameState[3] += 1;
		// Moves to the next step once the tick count reaches that step's duration byte. With
		// durations 3 and 2, the frame changes on the third call and the animation wraps on the
		// fifth.
		if (actor.frameState[3] >= actor.data.animations[actor.frameState[1]][(actor.frameState[2] << 1) + 1])
		{
			actor.frameState[2] += 1;
			if (actor.frameState[2] > actor.data.animationLengths[actor.frameState[1]] - 1)
			{
				actor.frameState[2] = 0;
				wrapped = true;
			}
			actor.frameState[0] = actor.frameAt(actor.frameState[1], actor.frameState[2]);

			actor.frameState[3] = 0;
		}
		return wrapped;
	}

	public boolean finished;

	public final void draw(Graphics graphics, boolean skipAdvance, int camX, int camY)
	{
		if (paused) {
			return;
		}
		drawSprite(this, graphics, posX - camX, posY - camY, overrideIndex != -1 ? overrideIndex : frameState[0]);

		// While ready is false, a 53 by 46 window over flashImage shows one of four strip frames
		// per call; after frame 3, ready returns to true.
		if (!ready) {
			graphics.setClip(posX - camX - 20, posY - camY - 40, 53, 46);
			graphics.drawImage(GameCanvas.flashImage,posX - camX - 20 - flashFrame * 53, posY - camY - 40 - 5, 0);
			graphics.setClip(0, 0, GameCanvasBase.screenWidth, 320);
			flashFrame += 1;
			if (flashFrame > 3)
			{
				flashFrame = 0;
				ready = true;
			}
		}

		if (skipAdvance) {
			return;
		}
		finished = advanceFrame(this);
		// A different queued animation starts once the current one wraps, and pendingAnim is reset
		// so it doesn't fire again.
		if ((finished & pendingAnim != -1) & (pendingAnim != frameState[1]))
		{
			finished = changeAnimation(pendingAnim, false);
			pendingAnim = frameState[1];
		}

		// The first call with a non-empty pool only picks the head bullet; rendering starts on the
		// next call.
		if ((bullets != null) && (bullets.size() > 0)) {
			if (activeBullet == null) {
				activeBullet = (Bullet) bullets.elementAt(0);
			} else {
				activeBullet.render(graphics, camX);
			}
		}
	}

	/**
	 * camX and camY receive the actor's screen position, as draw computes it.
	 */
	public static void drawSprite(Actor actor, Graphics graphics, int camX, int camY, int frame) {
		if (actor.paused) {
			return;
		}
		byte[] parts = actor.data.frames[frame];

		// Each part: module index, flip flags, x offset, y offset
		for (int j = 0; j < actor.data.frames[frame].length; j += 4) {
			// Modules hold four shorts each (x, y, width, height), so the module index is
			// multiplied by 4.
			int src = (parts[j] & 0xFF) << 2;
			int flags = parts[j + 1] & 0xFF;
			int sx = actor.data.modules[src];
			int sy = actor.data.modules[(src + 1)];
			int sw = actor.data.modules[(src + 2)];
			int sh = actor.data.modules[(src + 3)];

			boolean flipX = (flags & 0x1) != 0;
			boolean flipY = (flags & 0x2) != 0;
			int px = camX + parts[(j + 2)];
			int py = camY + parts[(j + 3)];
			// A mirrored part is shifted left by its width, and a flipped one up by its height, so
			// it extends the other way from its anchor.
			int dx = px - (flipX ? sw : 0);
			int dy = py - (flipY ? sh : 0);
			int transform = Sprite.TRANS_NONE;
			// Flag 2 alone is a vertical flip. Any other value draws unflipped.
			switch (flags) {			
			case 0:
				transform = Sprite.TRANS_NONE;
				break;
			case 1:
				transform = Sprite.TRANS_MIRROR;
				break;
			case 2:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case 3:
				transform = Sprite.TRANS_ROT180;
			}
			graphics.drawRegion(actor.sheet, sx, sy, sw, sh, transform, dx, dy, 0);
		}

		graphics.setClip(0, 0, GameCanvasBase.screenWidth, 340);
	}

	public static void setPosition(Actor actor, int x, int y) {
		actor.posX = x;
		actor.posY = y;
	}
        
        public byte[] hitbox;

}
