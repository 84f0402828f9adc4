import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The phone side of the canvas: soft keys as Commands, sound, vibration and mirrored drawing.
 * The left soft key sends key code -69 (select) and the right one -99 to keyPressed.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {
    /** The MIDlet. */
    public Joe owner;
    /** The sound on flag. */
    public boolean soundOn = true;
    /** The vibrate on flag. */
    public boolean vibrateOn;
    /** The left soft key. */
    private Command leftCommand;
    /** The right soft key. */
    private Command rightCommand;
    /** The playing sound. */
    private Player player;

    public BaseCanvas() {
        setCommandListener(this);
    }

    /** Puts up to two soft keys; null means none. */
    public void setSoftKeyLabels(String left, String right) {
        if (leftCommand != null) {
            removeCommand(leftCommand);
            leftCommand = null;
        }
        if (left != null) {
            leftCommand = new Command(left, Command.BACK, 1);
            addCommand(leftCommand);
        }
        setSoftKeyLabel(right);
    }

    /** Sets the right soft key alone. */
    public void setSoftKeyLabel(String right) {
        if (rightCommand != null) {
            removeCommand(rightCommand);
            rightCommand = null;
        }
        if (right != null) {
            rightCommand = new Command(right, Command.SCREEN, 1);
            addCommand(rightCommand);
        }
    }

    public void commandAction(Command c, Displayable d) {
        keyPressed(c == leftCommand ? -69 : -99);
    }

    /** Plays /res/<id>.mid when sound is on. */
    public void playSound(int id) {
        if (!soundOn) {
            return;
        }
        stopSound();
        try {
            InputStream in = getClass().getResourceAsStream("/res/" + id + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stopSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    public void vibrate(int strength, int duration) {
        if (vibrateOn) {
            Display.getDisplay(owner).vibrate(duration);
        }
    }

    /** Draws img mirrored left to right. */
    public void drawImageMirrored(Graphics g, Image img, int x, int y, int anchor, int dir) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }
}
