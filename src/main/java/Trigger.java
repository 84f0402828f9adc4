/**
 * Spawns an actor of kind type at (posX, posY) in map pixels, delay ms after it was first updated
 * or after its last actor died, once the start sequence matches its column. It counts the enemies
 * alive; when none are left, the first trigger that is disabled and never spawned is enabled.
 */
public class Trigger {
    /** The canvas. */
    public static JoeCanvas canvas;
    /** The enemies alive. */
    private static int alive;
    public boolean repeating;
    public boolean enabled;
    public short posX;
    public short posY;
    /** The kind to spawn. */
    public byte type;
    /** The health; for a door the stage. */
    public byte param;
    /** The delay in ms. */
    public short delay;
    public byte sheet;
    public Sequence start;
    public Sequence[] sequences;
    /** Set for a boss: its health bar is 30 px. */
    public boolean large;
    /** The last actor spawned. */
    private Actor actor;
    /** When the wait began. */
    private long since;

    public static void clearAll() {
        alive = 0;
    }

    public void update(long gameTime) {
        if (!enabled || actor != null && actor.active) {
            return;
        }
        if (actor != null || since == 0) {
            // The wait runs from the first update, or from the death of the last actor.
            actor = null;
            since = gameTime;
        }
        int slot = 1;
        while (slot < 6 && canvas.actors[slot] != null) {
            slot++;
        }
        if (gameTime - since < delay || slot == 6 || !start.matches(posX >> 4)) {
            return;
        }
        large = type == 2;
        Actor a = new Actor();
        int x = JoeCanvas.screenToWorldX(posX);
        a.init(type, x, JoeCanvas.screenToWorldY(posY), Actor.player.posX > x ? 1 : 0);
        a.setSprite(canvas.spriteSheets[sheet]);
        a.controller = this;
        a.health = a.maxHealth = param;
        canvas.actors[slot] = a;
        canvas.insertActorOrder(slot);
        actor = a;
        enabled = repeating;
        if (type == 1 || large) {
            alive++;
        }
        if (large) {
            canvas.secondaryActor = a;
            if (canvas.screenScripts[2] != null) {
                canvas.screenState = 2;
                canvas.subIndex = 0;
                canvas.advanceScreen(true);
            }
        }
    }

    /** Counts an enemy's death; the last one enables the next wave. */
    public static void enemyDied() {
        if (--alive > 0) {
            return;
        }
        for (int i = 0; i < canvas.triggerCount; i++) {
            Trigger t = canvas.triggers[i];
            if (!t.enabled && t.actor == null) {
                t.enabled = true;
                return;
            }
        }
    }
}
