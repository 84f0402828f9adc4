import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The stage's tile map of 16×8 px tiles, drawn into a view through an off-screen image that is
 * repainted only when the view moved, invalidate(true) was called, an animation frame changed,
 * or while redrawMode is above 0.
 */
public class TileMap {
    /** The canvas. */
    public static JoeCanvas canvas;
    /** The animated tiles: each shows itself and the next tile in turn. Null when none. */
    public static int[] animatedTiles;
    /** The map size in pixels. */
    public int width;
    public int height;
    public int columns;
    public int rows;
    /** The cells, row by row. */
    public byte[][] cells;
    /** Cells are unsigned tile indexes. */
    public int cellMask = 0xFF;
    /** The tile types; 0 is floor. */
    public byte[] tileTypes;
    /** Draws left that repaint the view. */
    public int redrawMode;
    /** The animation frame, 0 or 1, flipped by the Renderer. */
    public int frame;
    private int viewX, viewY, viewW, viewH;
    /** The camera offset. */
    private int offX, offY;
    /** The map pixel at the view's top-left, and where the view image was painted. */
    private int originX, originY, paintedX = -1, paintedY;
    private boolean dirty = true;
    private Image view;
    private Image baseTiles, setTiles;
    private int baseCount;
    private boolean[] animated;

    public TileMap(int viewX, int viewY, int viewW, int viewH, boolean a, boolean b, boolean c) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewW = viewW;
        this.viewH = viewH;
        view = Image.createImage(viewW, viewH);
    }

    /**
     * Each data block is a count, count tile types, an animated count and the animated tiles. The
     * set's tiles are numbered after the base tiles.
     */
    public void loadTiles(byte[] baseData, byte[] setData, byte setId, String basePath, String setPath) {
        baseCount = baseData[0] & 0xFF;
        int setCount = setData == null ? 0 : setData[0] & 0xFF;
        tileTypes = new byte[baseCount + setCount];
        animated = new boolean[tileTypes.length + 1];
        System.arraycopy(baseData, 1, tileTypes, 0, baseCount);
        int baseAnim = baseData[baseCount + 1] & 0xFF;
        int setAnim = setData == null ? 0 : setData[setCount + 1] & 0xFF;
        animatedTiles = baseAnim + setAnim == 0 ? null : new int[baseAnim + setAnim];
        for (int i = 0; i < baseAnim; i++) {
            animatedTiles[i] = baseData[baseCount + 2 + i] & 0xFF;
        }
        if (setData != null) {
            System.arraycopy(setData, 1, tileTypes, baseCount, setCount);
            for (int i = 0; i < setAnim; i++) {
                animatedTiles[baseAnim + i] = setData[setCount + 2 + i] & 0xFF;
            }
        }
        for (int i = baseAnim + setAnim - 1; i >= 0; i--) {
            animated[animatedTiles[i]] = true;
        }
        try {
            baseTiles = Image.createImage(basePath);
            setTiles = setPath == null ? null : Image.createImage(setPath);
        } catch (Exception e) {
        }
    }

    /** Reads the set id, columns, rows, then the cells row by row. */
    public void loadMap(byte[] data) {
        columns = data[1] & 0xFF;
        rows = data[2] & 0xFF;
        width = columns << 4;
        height = rows << 3;
        cells = new byte[rows][columns];
        for (int r = 0; r < rows; r++) {
            System.arraycopy(data, 3 + r * columns, cells[r], 0, columns);
        }
        dirty = true;
    }

    public void scrollTo(int offX, int offY) {
        this.offX = offX;
        this.offY = offY;
    }

    /** Puts the view's centre at map pixel (x - offX, y - offY), clamped to the map. */
    public void follow(int x, int y) {
        originX = clamp(x - offX - (viewW >> 1), width - viewW);
        originY = clamp(y - offY - (viewH >> 1), height - viewH);
    }

    private static int clamp(int v, int max) {
        return v > max ? (max > 0 ? max : 0) : (v < 0 ? 0 : v);
    }

    public int toScreenX(int x) {
        return x - originX + viewX;
    }

    public int toScreenY(int y) {
        return y - originY + viewY;
    }

    /** Full marks the view for a repaint; otherwise only a changed animation frame does. */
    public void invalidate(boolean full) {
        if (full || Renderer.changed) {
            dirty = true;
            Renderer.changed = false;
        }
    }

    public void draw(Graphics g) {
        if (dirty || redrawMode > 0 || originX != paintedX || originY != paintedY) {
            if (redrawMode > 0) {
                redrawMode--;
            }
            dirty = false;
            paintedX = originX;
            paintedY = originY;
            Graphics vg = view.getGraphics();
            vg.setColor(0);
            vg.fillRect(0, 0, viewW, viewH);
            for (int r = originY >> 3; r < rows && (r << 3) < originY + viewH; r++) {
                for (int c = originX >> 4; c < columns && (c << 4) < originX + viewW; c++) {
                    drawTile(vg, cells[r][c] & cellMask, (c << 4) - originX, (r << 3) - originY);
                }
            }
        }
        g.drawImage(view, viewX, viewY, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a tile, or its next tile on the second animation frame. */
    public void drawTile(Graphics g, int tile, int x, int y) {
        if (frame == 1 && animated[tile]) {
            tile++;
        }
        Image img = tile < baseCount ? baseTiles : setTiles;
        int i = tile < baseCount ? tile : tile - baseCount;
        if (img != null) {
            g.drawRegion(img, i << 4, 0, 16, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Blanks the view and keeps the tiles. */
    public void clear() {
        Graphics vg = view.getGraphics();
        vg.setColor(0);
        vg.fillRect(0, 0, viewW, viewH);
    }

    /** Repaints the view after a load. */
    public void start() {
        dirty = true;
    }

    public void dispose() {
        view = null;
        baseTiles = null;
        setTiles = null;
        cells = null;
    }
}
