import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the canvas on the first start and shows it; later starts only show it
 * again, so a paused game stays paused.
 */
public class Joe extends MIDlet {
    /** The game canvas. */
    public JoeCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new JoeCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startLoop();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /** The canvas pauses itself in hideNotify. */
    public void pauseApp() {
    }

    /**
     * Stops the loop and the sound, saves the settings and ends the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopLoop();
            canvas.stopSound();
            canvas.saveSettings();
        }
        notifyDestroyed();
    }
}
