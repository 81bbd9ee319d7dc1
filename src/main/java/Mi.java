/*
 * MIDlet that shows the game canvas and runs its thread, hiding the canvas on pause and stopping
 * the thread on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mi extends MIDlet {
    
    public GameCanvas canvas = new GameCanvas(this);
    
    public Mi() {        
        Display.getDisplay(this).setCurrent(this.canvas);  
        this.canvas.startThread();           
    }
    
    public void startApp() { 
    }
    
    public void pauseApp() {
        this.canvas.hideNotify();
    }
    
    public void destroyApp(boolean unconditional) {        
        this.canvas.stopThread();
        this.canvas = null;
        notifyDestroyed();
    }
    
    public final void quit() {
        destroyApp(true);
    }
    
}
