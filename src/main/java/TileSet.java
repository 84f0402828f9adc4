/**
 * A set of frames cut from one sprite image. Entry layout: image, frame count, then x, y, w, h
 * per frame.
 */
public class TileSet {
    /** The sprite image (0–46) the frames are cut from. */
    public int image;
    /** The frames' rectangles, four values each. */
    public int[] frames;

    public TileSet(PackFile bp, int i) {
        byte[] d = bp.readEntry(i);
        image = d[0];
        frames = new int[(d[1] & 0xFF) * 4];
        for (int k = 0; k < frames.length; k++) {
            frames[k] = d[2 + k] & 0xFF;
        }
    }
}
