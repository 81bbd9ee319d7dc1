import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless, as GAME.md's Tests says, stops its loop and steps it by hand.
 */
public class Game {
    static Mi midlet;
    static GameCanvas canvas;
    static Graphics g;

    /** Starts the game once in this JVM. */
    static GameCanvas start() throws Exception {
        if (canvas != null) {
            return canvas;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Mi"});
        midlet = (Mi) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        canvas.stopThread();
        g = Image.createImage(240, 320).getGraphics();
        loaded();
        return canvas;
    }

    /** Paints the loading screen until the loader has handed over. */
    static void loaded() throws InterruptedException {
        for (int i = 0; i < 3000 && !canvas.initDone; i++) {
            canvas.paint(g);
            Thread.sleep(2);
        }
    }

    /** One pass of GameCanvasBase.run a frame. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.updateTimer(canvas.frameDelay);
            if (canvas.initDone) {
                canvas.checkKeyHold();
                canvas.tick();
            }
            canvas.update();
            canvas.paint(g);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    /** From the menu: New game, then through the story into the fight, as the bars start to open. */
    static GameCanvas fight() throws Exception {
        start();
        GameCanvasBase.setStaticState((byte) 1);
        choose(0);
        while (canvas.textBox.running) {
            press(-5);
        }
        return canvas;
    }

    /** Chooses menu item index through the keys and waits out the slide. */
    static void choose(int index) throws InterruptedException {
        while (canvas.keyHandler.selected != index) {
            press(-2);
        }
        press(-5);
        frames(40);
        loaded();
    }
}
