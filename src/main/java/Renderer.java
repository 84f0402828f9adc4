import javax.microedition.lcdui.Graphics;

/**
 * The scenery layers and tile animation. Overlay tiles are drawn again over actors behind them,
 * far to near, and the animated tiles flip every 250 ms.
 */
public class Renderer {
    /** Set when an animation frame changed; the map checks it. */
    public static boolean changed;
    /** A byte per tile; non-zero marks an overlay tile. */
    public static byte[] overlayData;
    public boolean ready;
    /** The overlay cells as base row << 16 | row << 8 | column, far to near. */
    private int[] cells;
    private int count;
    /** The next cell to draw this frame. */
    private int next;
    /** The ms since the last animation flip. */
    private int time;

    /** The canvas draws through it; the map comes from JoeCanvas.map. */
    public Renderer(JoeCanvas canvas) {
    }

    /** One-time set-up: the cell list, sized for a 32×12 map. */
    public void prepare() {
        cells = new int[32 * 12];
        ready = true;
    }

    public void reset() {
        count = 0;
        next = 0;
        time = 0;
    }

    /**
     * Collects the map cells holding overlay tiles, far to near by the lower edge of the pillar
     * of overlay cells each stands in, so a pillar covers the actors behind its base.
     */
    public void rebuild() {
        TileMap map = JoeCanvas.map;
        count = 0;
        for (int b = 0; overlayData != null && b < map.rows; b++) {
            for (int c = 0; c < map.columns; c++) {
                if (overlay(map, b, c) && (b + 1 == map.rows || !overlay(map, b + 1, c))) {
                    for (int r = b; r >= 0 && overlay(map, r, c) && count < cells.length; r--) {
                        cells[count++] = b << 16 | r << 8 | c;
                    }
                }
            }
        }
    }

    private static boolean overlay(TileMap map, int r, int c) {
        int tile = map.cells[r][c] & map.cellMask;
        return tile < overlayData.length && overlayData[tile] != 0;
    }

    public void beginFrame() {
        next = 0;
    }

    /** Draws the overlay cells not yet drawn whose pillar's lower edge, in world y, is at or above y. */
    public void drawLayers(Graphics g, TileMap map, int y) {
        for (; next < count; next++) {
            int r = cells[next] >> 8 & 0xFF;
            int c = cells[next] & 0xFF;
            if (JoeCanvas.rowToWorldY((cells[next] >> 16) + 1) < y) {
                return;
            }
            map.drawTile(g, map.cells[r][c] & map.cellMask, map.toScreenX(c << 4), map.toScreenY(r << 3));
        }
    }

    /** Flips the map's animation frame every 250 ms. */
    public void update(int frameDelta, TileMap map) {
        time += frameDelta;
        if (time >= 250) {
            time -= 250;
            if (TileMap.animatedTiles != null) {
                map.frame ^= 1;
                changed = true;
            }
        }
    }
}
