import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The graphics of one kind of actor. Entry layout: flags, width, height, part count, the parts
 * (tile set numbers), a state count, then per state a frame count and (part, frame) pairs.
 */
public class SpriteSheet {
    /** The canvas. */
    public static JoeCanvas canvas;
    public int id;
    /** Bit 0: the health bar turns red at 1. */
    public int flags;
    /** The frame size in pixels. */
    public int width;
    public int height;
    public int partCount;
    /** The tile set numbers of the parts. */
    public byte[] parts;
    /** The (part, frame) pairs of each state. */
    private byte[][] states;
    /** The parts' tile sets, linked by load(). */
    private TileSet[] sets;

    public SpriteSheet(PackFile sp, int id) {
        this.id = id;
        byte[] d = sp.readEntry(id);
        flags = d[0];
        width = d[1] & 0xFF;
        height = d[2] & 0xFF;
        partCount = d[3];
        parts = new byte[partCount];
        System.arraycopy(d, 4, parts, 0, partCount);
        int pos = 4 + partCount;
        states = new byte[d[pos++]][];
        for (int s = 0; s < states.length; s++) {
            states[s] = new byte[d[pos++] * 2];
            System.arraycopy(d, pos, states[s], 0, states[s].length);
            pos += states[s].length;
        }
    }

    /** Links the parts to their tile sets and marks the sprite images they use. */
    public void load() {
        sets = new TileSet[partCount];
        for (int k = 0; k < partCount; k++) {
            sets[k] = canvas.tileSets[parts[k]];
            canvas.spriteNeeded[sets[k].image] = true;
        }
    }

    /**
     * Draws frame tick of a state with its bottom-left at (x, y), mirrored or from the masks. A
     * missing state uses state 0; frames change every 2 ticks.
     */
    public void draw(Graphics g, int state, int tick, int x, int y, boolean mirror, boolean mask) {
        byte[] f = state < states.length && states[state].length > 0 ? states[state] : states[0];
        int k = ((tick >> 1) % (f.length >> 1)) << 1;
        TileSet t = sets[f[k]];
        int[] r = t.frames;
        int fr = f[k + 1] << 2;
        Image img = (mask ? JoeCanvas.spriteMasks : JoeCanvas.spriteImages)[t.image];
        if (img != null) {
            g.drawRegion(img, r[fr], r[fr + 1], r[fr + 2], r[fr + 3],
                    mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
