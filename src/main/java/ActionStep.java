/**
 * One step of a sequence: a state held for ticks, moving dx and dy pixels a tick toward the
 * player, and damage dealt to the player at its end when in reach.
 */
public class ActionStep {
    public int state;
    public int dx;
    public int dy;
    public int ticks;
    public int damage;
    /** The next step, or null. */
    public ActionStep next;

    public ActionStep(ActionStep next, byte[] d, int pos) {
        this.next = next;
        state = d[pos];
        dx = d[pos + 1];
        dy = d[pos + 2];
        ticks = d[pos + 3] & 0xFF;
        damage = d[pos + 4];
    }
}
