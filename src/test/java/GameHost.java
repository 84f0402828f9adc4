import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * Starts Joe on MicroEmulator's headless host, as a phone would, and lets a test press keys and
 * wait for the game loop. Each test class runs in a JVM of its own.
 */
public abstract class GameHost {
    /** The key code the left soft key sends. */
    static final int SELECT = -69;
    /** The phone's key codes of the game actions. */
    static int UP, DOWN, LEFT, RIGHT, FIRE;

    static Joe joe;
    static JoeCanvas canvas;

    /** Starts the MIDlet and waits for the title menu. */
    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Joe"});
        joe = (Joe) MIDletBridge.getCurrentMIDlet();
        canvas = joe.canvas;
        UP = canvas.getKeyCode(Canvas.UP);
        DOWN = canvas.getKeyCode(Canvas.DOWN);
        LEFT = canvas.getKeyCode(Canvas.LEFT);
        RIGHT = canvas.getKeyCode(Canvas.RIGHT);
        FIRE = canvas.getKeyCode(Canvas.FIRE);
        await("title menu", () -> canvas.inMenu && canvas.titleMode && JoeCanvas.splashImage == null);
    }

    interface Check {
        boolean ok();
    }

    /** Polls until the check holds, failing after 10 s. */
    static void await(String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + canvas.screenState
                        + ", action " + canvas.pendingAction + ", level " + canvas.levelIndex + ", stage "
                        + canvas.stageIndex + ", menu " + canvas.inMenu + ", loop " + canvas.worker + ")");
            }
            Thread.sleep(20);
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** The command on soft key 1 (left) or 2 (right), or null. */
    static Command softKey(int n) {
        for (int i = 0; i < DeviceFactory.getDevice().getSoftButtons().size(); i++) {
            SoftButton b = (SoftButton) DeviceFactory.getDevice().getSoftButtons().elementAt(i);
            if (b.getName().equals("SOFT" + n)) {
                return b.getCommand();
            }
        }
        return null;
    }

    /** Presses soft key 1 or 2 as the phone does. */
    static void pressSoftKey(int n) {
        canvas.commandAction(softKey(n), canvas);
    }

    /** Holds a key for ms while the loop runs. */
    static void hold(int key, int ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
    }

    /** Starts a new game at level 0 from the title menu and waits for its first script. */
    static void newGame() throws Exception {
        press(SELECT);
        await("level start", () -> !canvas.inMenu && canvas.message != null);
    }

    /** Skips the script screens until play runs. */
    static void skipScripts() throws Exception {
        await("play", () -> {
            if (canvas.screenState == -1) {
                return true;
            }
            if (canvas.message != null) {
                press(FIRE);
            }
            return false;
        });
    }

    /** Puts the player's feet at a cell. */
    static void place(Actor a, int column, int row) {
        a.posX = JoeCanvas.columnToWorldX(column);
        a.posY = JoeCanvas.rowToWorldY(row);
    }

    /** The first active actor of a kind, or null. */
    static Actor find(int kind) {
        for (int i = 1; i < canvas.actors.length; i++) {
            Actor a = canvas.actors[i];
            if (a != null && a.active && a.kind == kind) {
                return a;
            }
        }
        return null;
    }

    /** Waits for an actor of a kind to be spawned. */
    static Actor awaitActor(final int kind) throws Exception {
        await("actor of kind " + kind, () -> find(kind) != null);
        return find(kind);
    }

    /** Leaves the stage's enemies standing, so they hit no one, and waits for the player to be idle. */
    static void calm() throws Exception {
        for (int i = 0; i < canvas.triggerCount; i++) {
            canvas.triggers[i].sequences = new Sequence[0];
        }
        for (int i = 1; i < canvas.actors.length; i++) {
            if (canvas.actors[i] != null) {
                canvas.actors[i].linked = null;
                canvas.actors[i].attached = null;
            }
        }
        await("the player idle", () -> JoeCanvas.player.counter == 0);
    }

    /** Starts a level from the menu's Level option, with every level open. */
    static void startLevel(final int level) throws Exception {
        await("no pending action", () -> canvas.pendingAction == 0);
        canvas.unlockedLevels = 4;
        if (!canvas.inMenu) {
            pressSoftKey(2);
        }
        canvas.selectedItem = 3;
        canvas.optionIndex[3] = 0;
        for (int i = 0; i < level; i++) {
            press(RIGHT);
        }
        press(SELECT);
        await("level " + level, () -> {
            if (canvas.worker == null && canvas.pendingAction == 6) {
                // A script screen paused under the menu waits for a key first.
                press(FIRE);
            }
            return canvas.levelIndex == level && canvas.message != null && canvas.pendingAction == 0;
        });
    }
}
