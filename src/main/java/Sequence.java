import java.util.Random;

/**
 * A run of action steps an actor takes while the player is between near and far columns away,
 * with a chance in percent, repeated loops times.
 */
public class Sequence {
    /** The player. */
    public static Actor player;
    public static Random random = new Random();
    public int near;
    public int far;
    public int chance;
    public int loops;
    /** The first step. */
    public ActionStep first;

    public Sequence(byte[] d, int pos) {
        near = d[pos];
        far = d[pos + 1];
        chance = d[pos + 2];
        loops = d[pos + 3];
    }

    /** True when the player's distance in columns from column fits and the chance comes up. */
    public boolean matches(int column) {
        int distance = Math.abs(JoeCanvas.worldToColumn(player.posX) - column);
        return distance >= near && distance <= far && random.nextInt(100) < chance;
    }
}
