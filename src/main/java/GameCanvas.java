/*
 * Runs the game on top of GameCanvasBase's loop. loadStep builds the session's assets and then
 * each level's actors. keyPressed routes keys by the current state, tick advances the fight each
 * frame, update switches screens once the sliding bars meet, and render draws the current screen.
 * The usual path is menu (1), then slideTo closes the bars, then a timed step-3 load, then the
 * story (4), then the fight (5), with help (2), pause (8) and error (14) to the side. player,
 * enemies and actors are rebuilt at each level load and shared by tick and drawScene, while level
 * and carriedHp carry the run across loads and saves.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: the screens of GameCanvasBase's states, their keys, and the fight.
 */
public class GameCanvas extends GameCanvasBase {

    /**
     * Filled by load step 1 and kept in statics; the level build in step 3 does not reload them.
     */
    public static Image bulletImage;
    public static Image flashImage;
    public static Image cornerImage;
    public static Image fontImage;

    /** Key codes for MicroEmulator's -1..-7: up, down, left, right, fire, left soft, right soft. */
    private static final int[] KEY_CODES = {1, 2, 3, 4, 5, 7, 6};

    /**
     * Labels from the script's "menu" entry; their count sets the cursor's range in state 1.
     */
    public String[] menuItems;
    public String helpText;
    /** The state that the menu's slide leads to once the bars meet; 0 for none. */
    public int nextState;
    /** The key held down, for walking; 0 when none. */
    public int heldKey;
    /** The level being played, 0 to Actor.LEVEL_COUNT - 1. */
    public int level;
    /**
     * Rebuilt by each step-3 load and null before the first one; tick returns early outside state
     * 5, so it is only read once a level exists.
     */
    public Actor player;
    /** The hp the player brings into the next level (a cleared level or a save); 0 for full. */
    public int carriedHp;
    /**
     * One enemy per row of the level table, in row order; a defeated enemy stays in the array with
     * paused set and is skipped from then on.
     */
    public Actor[] enemies;
    /** The player and the enemies, for drawing. */
    public Actor[] actors;

    /**
     * Registers the two soft-key commands with this canvas as their listener, then starts loading
     * at step 1, which fills the menu's assets.
     */
    public GameCanvas(Mi owner) {
        super(owner);
        this.statusText = "";
        this.leftCommand = new Command("确定", Command.OK, 1);
        this.rightCommand = new Command("返回", Command.BACK, 1);
        this.addCommand(this.leftCommand);
        this.addCommand(this.rightCommand);
        this.setCommandListener(this);
        this.keyHandler = this.createKeyHandler();
        this.textBox = new PagedText();
        this.startLoading(1, false);
    }

    /**
     * Step 1 loads what the whole session uses and step 3 builds the current level, so level and
     * carriedHp must already be set by choose or levelCleared; any other step does nothing here.
     */
    public void loadStep(int step) {
        if (step == 1) {
            bulletImage = loadImage("bullet.png");
            flashImage = loadImage("flash.png");
            buttonImage = loadImage("button.png");
            cornerImage = loadImage("corners.png");
            fontImage = loadImage("font.png");
            this.menuItems = this.scriptData.readStrings("menu", '|');
            this.helpText = this.scriptData.readStrings("help", '|')[0];
            this.loadMusic("music.mid");
        } else if (step == 3) {
            // carriedHp 0 (new game) keeps the starting hp, 120 in FightTest; any other value,
            // from a cleared level or a save, replaces it.
            this.player = new Actor(loadImage("player.png"), this.scriptData.readEntry("player.bin", 2));
            this.player.configure((byte) 0, 0, 0);
            if (this.carriedHp > 0) {
                this.player.hp = this.carriedHp;
            }
            this.place(this.player, 40);
            // Each row holds three bytes for configure, then the x; the number of rows is the
            // number of enemies.
            byte[][] table = this.scriptData.readTable("level" + this.level);
            Actor template = new Actor(loadImage("enemy.png"), this.scriptData.readEntry("enemy", 2));
            this.enemies = new Actor[table.length];
            // actors puts the enemies at 0..n-1 and the player at n, so drawScene reaches all of
            // them through one array.
            this.actors = new Actor[table.length + 1];
            this.actors[table.length] = this.player;
            for (int i = 0; i < table.length; i++) {
                Actor enemy = new Actor();
                enemy.copyFrom(template, 8);
                enemy.configure(table[i][0], table[i][1], table[i][2]);
                // The x is read unsigned: a stored 200 is byte -56, and & 0xFF turns it back into
                // 200 (FightTest's first enemy).
                this.place(enemy, table[i][3] & 0xFF);
                this.enemies[i] = enemy;
                this.actors[i] = enemy;
            }
            // The level's story goes into the text box, which restarts at page 0 and is advanced
            // once before state 4 shows it.
            this.textBox.setBracketedText(this.scriptData.readStrings("story" + this.level, '|')[0], 20, 244, 3, 12, 0xFFFFFF, 0);
            this.textBox.page = 0;
            this.textBox.advance();
            // The menu's slide stopped half way when loading began: the bars start again from open.
            this.slideOffset = 0;
            this.slideSpeed = 6;
            this.setSlideMode(2);
        }
    }

    /**
     * Every key first passes through the base handleKey, which feeds lastKey for double presses
     * (see CombatTest). This happens even while loading or sliding; only the per-screen handling
     * is skipped then.
     */
    protected void keyPressed(int key) {
        // Maps -1..-7 through KEY_CODES, so -6 becomes 7 and -7 becomes 6, making the right soft
        // key 6, help's back key. Positive codes, digits included, pass through unchanged.
        if (key < 0 && key >= -KEY_CODES.length) {
            key = KEY_CODES[-key - 1];
        }
        // heldKey keeps the mapped code; tick reads it for walking until keyReleased clears it.
        this.heldKey = key;
        this.handleKey(key);
        if (!this.initDone || this.isSliding()) {
            return;
        }
        switch (getState()) {
            case 1:
                // The cursor runs from 0 to menuItems.length - 1; MenuTest shows it wrapping both
                // ways and also moving on KEY_NUM2 and KEY_NUM8.
                this.keyHandler.handleKey(key, this.menuItems.length - 1, 1);
                if (this.keyHandler.isSelectKey(key)) {
                    this.choose(this.keyHandler.selected);
                }
                break;
            case 2:
                if (key == 3) {
                    this.textBox.prevPage();
                } else if (key == 4) {
                    this.textBox.nextPage();
                } else if (key == 6) {
                    this.slideTo(1);
                }
                break;
            case 4:
                // Once the story has no more text, the box is cleared, the bars open (mode 3) and
                // the fight starts.
                this.textBox.onKey(key);
                if (!this.textBox.running) {
                    this.textBox.clear();
                    this.setSlideMode(3);
                    this.startFight();
                }
                break;
            case 5:
                // Fire starts a blow only while grounded. Each blow advances mode through sequence
                // and wraps at its end, so blows go sequence[0], [1] and so on, then back to [0].
                if (this.keyHandler.isSelectKey(key) && Actor.isGrounded(this.player)) {
                    this.act(this.player, this.player.sequence[this.player.mode]);
                    this.player.mode = (byte) ((this.player.mode + 1) % this.player.sequence.length);
                }
                // Lanes run 0..2, and a move past either edge is ignored; posY snaps to the new
                // lane's laneY at once.
                if ((key == 1 || key == KEY_NUM2) && this.player.lane > 0 || (key == 2 || key == KEY_NUM8) && this.player.lane < 2) {
                    this.player.lane += key == 1 || key == KEY_NUM2 ? -1 : 1;
                    this.player.posY = laneY(this.player.lane);
                }
                break;
            case 8:
                // Any key leaves pause or error for the state held in lastState; leaving pause
                // also restarts the music with the current loop setting.
                setStaticState(lastState);
                this.playMusic(-1, this.musicLoops);
                break;
            case 14:
                setStaticState(lastState);
                break;
        }
    }

    /**
     * Clears heldKey whichever key was released, so releasing any key stops walking.
     */
    protected void keyReleased(int key) {
        this.heldKey = 0;
    }

    /** Runs the menu item at index: New game, Continue, Help, Sound, Exit. */
    public void choose(int index) {
        // New game resets level and carriedHp. Continue slides to loading only when records exist;
        // otherwise it stays in the menu showing statusMessages[4].
        switch (index) {
            case 0:
                this.level = 0;
                this.carriedHp = 0;
                this.slideTo(3);
                break;
            case 1:
                if (this.loadRecords() == null) {
                    this.statusText = statusMessages[4];
                } else {
                    // Record 0 holds "level|hp|" as levelCleared writes it, and fields 0 and 1 are
                    // those two numbers.
                    this.level = this.getRecordInt(0, 0);
                    this.carriedHp = this.getRecordInt(0, 1);
                    this.statusText = statusMessages[3];
                    this.slideTo(3);
                }
                break;
            case 2:
                this.textBox.initPaged(this.helpText, 20, 30, 6, 12, 0xFFFFFF, true);
                this.textBox.page = 0;
                this.slideTo(2);
                break;
            case 3:
                // 1 - musicLoops flips 1 to 0 and 0 to 1, and the music restarts with the new
                // value while the menu stays up.
                this.musicLoops = (byte) (1 - this.musicLoops);
                this.playMusic(-1, this.musicLoops);
                break;
            case 4:
                this.midlet.quit();
                break;
        }
    }

    /** Closes the bars; the screen changes to target when they meet (update). */
    public void slideTo(int target) {
        this.nextState = target;
        this.setSlideMode(1);
    }

    /** Stands the actor at x on its lane. */
    public void place(Actor actor, int x) {
        // The y always comes from the actor's lane, and the actor is set to state 8, standing.
        Actor.setPosition(actor, x, laneY(actor.lane));
        this.act(actor, 8);
    }

    public static int laneY(int lane) {
        // Lanes 0, 1 and 2 stand at y 110, 155 and 200.
        return 110 + 45 * lane;
    }

    /** Puts the actor in state and plays that state's animation for its direction. */
    public void act(Actor actor, int state) {
        // The animation is picked as state + direction, so each state number has its left-facing
        // twin next to it: standing 8 plays 8 facing right (0) and 9 facing left (1), as FightTest
        // checks.
        actor.state = (byte) state;
        actor.setFrame(state + actor.direction);
    }

    /**
     * The timer and key history are reset so the fight starts with a fresh count and no double
     * press carries over from the story.
     */
    public void startFight() {
        this.setState(5);
        this.resetTimer(true);
        this.resetKeys();
    }

    /**
     * Does nothing outside state 5, which is what freezes the enemies during pause. Each frame
     * handles the player's blow, then double presses, then walking. Then each live enemy gets its
     * blow, chase, the exchange of blows, bullets and energy, and finally the end of the fight is
     * checked.
     */
    public void tick() {
        if (getState() != 5) {
            return;
        }
        Actor player = this.player;
        // A blow that has played out returns to standing (8), so attacks never chain on their own.
        if (Actor.isAttacking(player) && player.finished) {
            this.act(player, 8);
        }
        // A double fire with full energy starts the special (12). A double left or right dashes
        // (28), and 4 - key gives direction 1 for left (3) and 0 for right (4).
        if (this.lastKey == 5 && player.energy >= player.maxEnergy) {
            this.act(player, 12);
        } else if (this.lastKey == 3 || this.lastKey == 4) {
            player.direction = (byte) (4 - this.lastKey);
            this.act(player, 28);
        }
        // The double press is used once, then cleared.
        if (this.lastKey != 0) {
            this.resetKeys();
        }
        // A dash moves reach pixels each tick; after a double right from x 40, one tick leaves the
        // player at 40 + reach (CombatTest).
        if (player.state == 28) {
            this.walk(player, player.reach);
        }
        // When grounded, a held left or right walks one stride a tick in state 10; otherwise the
        // player stands in 8, which ends a walk on the tick after release.
        if (Actor.isGrounded(player)) {
            if (this.heldKey == 3 || this.heldKey == 4) {
                player.direction = (byte) (4 - this.heldKey);
                this.walk(player, player.stride);
                this.act(player, 10);
            } else {
                this.act(player, 8);
            }
        }
        // Starts true and turns false at the first enemy that is not paused. An enemy killed this
        // tick still counts as live, so the level ends on the following tick.
        boolean cleared = true;
        for (int i = 0; i < this.enemies.length; i++) {
            Actor enemy = this.enemies[i];
            if (enemy.paused) {
                continue;
            }
            cleared = false;
            if (Actor.isAttacking(enemy) && enemy.finished) {
                this.act(enemy, 8);
            }
            if (Actor.isGrounded(enemy)) {
                this.chase(enemy, player);
            }
            // Blows are tested both ways every tick, and each one needs its target's ready flag.
            this.strike(player, enemy);
            this.strike(enemy, player);
            Bullet bullet = enemy.activeBullet;
            // The bullet box is 13 by 13 from its position. The player's box is hitbox[2] wide,
            // centred on posX + hitbox[0], and rises hitbox[3] from its bottom at posY +
            // hitbox[1].
            if (bullet != null && !bullet.done && rectsOverlapSize(bullet.posX, bullet.posY, 13, 13,
                    player.posX + player.hitbox[0] - player.hitbox[2] / 2, player.posY + player.hitbox[1] - player.hitbox[3], player.hitbox[2], player.hitbox[3])) {
                // A hit costs damage[0] and releases the bullet, and the shooter's supply drops by
                // one (BulletTest: 3 to 2).
                player.hp -= enemy.damage[0];
                Bullet.release(enemy);
            }
            Actor.spendEnergy(enemy);
            // A defeated enemy gets paused and active together; collision checks ignore an actor
            // in that state (CombatTest).
            if (enemy.hp <= 0) {
                enemy.paused = true;
                enemy.active = true;
            }
        }
        Actor.spendEnergy(player);
        // A defeated player goes straight back to the menu, before clearing is checked.
        if (player.hp <= 0) {
            this.setState(1);
        } else if (cleared) {
            this.levelCleared();
        }
    }

    /** Moves the actor step pixels the way it faces, within the screen. */
    public void walk(Actor actor, int step) {
        // posX is clamped to 10..screenWidth - 10, which is 10 to 230 on a 240-pixel screen;
        // direction 1 negates the step.
        actor.posX = Math.max(10, Math.min(screenWidth - 10, actor.posX + (actor.direction == 0 ? step : -step)));
    }

    /**
     * An enemy turns to the player and closes in; in reach it attacks about once in cooldown ticks.
     * One with bullets left fires instead while in the player's lane.
     */
    public void chase(Actor enemy, Actor player) {
        // Faces left (1) when the player is to the left; a tie faces right (0).
        enemy.direction = (byte) (player.posX < enemy.posX ? 1 : 0);
        // A shooter in the player's lane stands and only fires, never walking or striking while it
        // has bullets. It fires only when activeBullet exists and is done.
        if (enemy.lane == player.lane && enemy.bullets != null && enemy.bullets.size() > 0) {
            this.act(enemy, 8);
            if (enemy.activeBullet != null && enemy.activeBullet.done && randomInt(0, 0, enemy.cooldown - 1) == 0) {
                this.act(enemy, enemy.sequence[0]);
                enemy.activeBullet.launch(enemy.posX, enemy.posY, enemy.direction);
            }
            return;
        }
        // In contact, with touching edges counting, it stands and on a winning roll uses any blow
        // from its sequence.
        if (boxesCollide(enemy, player)) {
            this.act(enemy, 8);
            if (randomInt(0, 0, enemy.cooldown - 1) == 0) {
                this.act(enemy, enemy.sequence[randomInt(0, 0, enemy.sequence.length - 1)]);
            }
            return;
        }
        // Out of the player's lane, a winning roll moves it one lane toward the player; it still
        // closes in along x below.
        if (enemy.lane != player.lane && randomInt(0, 0, enemy.cooldown - 1) == 0) {
            enemy.lane += enemy.lane < player.lane ? 1 : -1;
            enemy.posY = laneY(enemy.lane);
        }
        // Walks only while more than 16 px away along x, and stands once within that.
        if (Math.abs(player.posX - enemy.posX) > 16) {
            this.walk(enemy, enemy.stride);
            this.act(enemy, 10);
        } else {
            this.act(enemy, 8);
        }
    }

    /** A blow of the attacker lands on a ready target that its attack rect reaches. */
    public void strike(Actor attacker, Actor target) {
        // spritesCollide takes the target first and the attacker second. Clearing ready keeps the
        // same blow from being applied again on later ticks, as CombatTest checks after one hit.
        if (Actor.isAttacking(attacker) && target.ready && spritesCollide(target, attacker)) {
            Actor.applyAttack(attacker, target);
            target.ready = false;
        }
    }

    /** All enemies down: save, then the next level, or the menu after the last. */
    public void levelCleared() {
        // level is advanced before saving, so the save points at the next level with the hp
        // brought into it. After the last level, level reaches LEVEL_COUNT and the saved value is
        // clamped to LEVEL_COUNT - 1; with 3 levels, clearing level 2 saves "2|hp|", so Continue
        // replays it.
        this.level++;
        this.carriedHp = this.player.hp;
        this.saveRequested = 1;
        this.saveRecords(new String[] {Math.min(this.level, Actor.LEVEL_COUNT - 1) + "|" + this.carriedHp + "|"});
        // The step-3 load rebuilds the actors from the new level's table and ends in the story
        // (4), as CombatTest shows.
        if (this.level < Actor.LEVEL_COUNT) {
            this.startLoadingTimed(3, 4, false);
        } else {
            this.setState(1);
        }
    }

    public void update() {
        // Acts only after slideTo has set nextState and the bars have met. Target 3 loads a level
        // instead of showing a screen, and nextState is then cleared so the switch happens once.
        if (this.nextState != 0 && this.isSlideAtCenter()) {
            if (this.nextState == 3) {
                this.startLoadingTimed(3, 4, false);
            } else {
                this.setState(this.nextState);
            }
            this.nextState = 0;
        }
    }

    public void render(Graphics g) {
        // Each state draws its screen over a cleared background, and drawSlide comes last so the
        // bars cover any screen.
        clearScreen(g, 0);
        switch (getState()) {
            case 1:
                this.drawTiledBackground(g, 0x203060, 0x283870, null);
                drawMenu(g, new int[]{0xFFFFFF, this.keyHandler.selected, 0xFFD040}, this.menuItems, screenWidth / 2, 50, 26, Graphics.HCENTER | Graphics.TOP);
                drawColoredString(this.statusText, screenWidth / 2, 260, Graphics.HCENTER | Graphics.TOP, 0xC0C0C0);
                break;
            case 2:
                this.drawTiledBackground(g, 0x203060, 0x283870, null);
                drawPanel(g, cornerImage, colorPalette, true, 10, 20, 220, 150);
                this.textBox.drawPage(Graphics.TOP | Graphics.LEFT);
                int last = this.textBox.pageCount();
                if (last > 0) {
                    // pageCount is the last page's index, so arrows appear only with two or more
                    // pages: 1 on the first page, 0 on the last, 2 between.
                    drawScrollArrows(g, this.textBox.page == 0 ? 1 : this.textBox.page == last ? 0 : 2);
                }
                break;
            case 4:
                this.drawScene(g);
                drawPanel(g, cornerImage, colorPalette, true, 10, 210, this.textBox.lineWidth() + 20, 26);
                this.textBox.drawLine(20, 214, 0);
                drawPanel(g, cornerImage, colorPalette, true, 10, 238, 220, 76);
                this.textBox.drawTyping();
                break;
            case 5:
                this.drawScene(g);
                drawProgressBar(g, 10, 212, this.player.hp, 100, 8, this.player.maxHp);
                drawProgressBar(g, 10, 228, this.player.energy, 100, 8, this.player.maxEnergy);
                // The level is shown counting from 1.
                drawImageText(fontImage, "LV" + (this.level + 1) + " T:" + this.secondCounter, 10, 246, 0, 8, 10);
                break;
            case 8:
                drawColoredString("游戏暂停，按任意键继续", screenWidth / 2, 140, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
                break;
            case 14:
                drawError();
                break;
        }
        this.drawSlide(g);
    }

    /** The play area with the actors, the nearest (largest posY) last. */
    public void drawScene(Graphics g) {
        // Sky fills the top 70 px and ground the rest.
        g.setColor(0x7090C0);
        g.fillRect(0, 0, screenWidth, 70);
        g.setColor(0x507040);
        g.fillRect(0, 70, screenWidth, screenHeight - 70);
        int[] rows = new int[this.actors.length];
        byte[] order = new byte[this.actors.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = this.actors[i].posY;
            order[i] = (byte) i;
        }
        // order carries each actor's index through the sort alongside its posY, so an actor that
        // changes lane also changes its place in the drawing order.
        sortByValue(rows, order);
        for (int i = 0; i < order.length; i++) {
            this.actors[order[i]].draw(g, false, 0, 0);
        }
    }
}
