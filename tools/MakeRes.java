// Writes the game's resource packs; art is blank placeholders, sounds silent.
// Run from the repo root: java tools/MakeRes.java  (output: src/main/resources/res/)

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeRes {
    static final String OUT = "src/main/resources/res/";
    /** Base tiles (ti0): 0 floor, 1 wall. */
    static final int B = 2;
    /** Each set's tiles (ti1..ti4), numbered from B: wall, floor, overlay, animated pair, door mark. */
    static final int WALL = B, FLOOR = B + 1, OVER = B + 2, ANIM = B + 3, DOOR = B + 5, TILES = B + 6;
    /** Sprite sheets 0-6: flags, frame width, height, frame count (sheet i uses tile set i and image i). */
    static final int[][] SHEETS = {{0, 12, 20, 6}, {1, 12, 20, 6}, {1, 20, 28, 6},
        {0, 8, 8, 1}, {0, 8, 8, 1}, {0, 16, 24, 1}, {0, 16, 16, 1}};

    /** Byte builder. */
    static class Buf extends ByteArrayOutputStream {
        Buf b(int... v) { for (int x : v) write(x); return this; }
        Buf w(int x) { return b(x >> 8, x); }
        Buf a(byte[] x) { writeBytes(x); return this; }
    }

    public static void main(String[] args) throws Exception {
        Files.createDirectories(Path.of(OUT));
        List<byte[]> loc = new ArrayList<>();
        loc.add(utf(TEXTS));
        levels(loc);
        pack("en.loc", loc);
        tiles();
        sprites();
        images();
        byte[] mid = new Buf().b('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 11,
            0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xFF, 0x2F, 0).toByteArray(); // tempo, end of track
        for (String id : new String[] {"0", "1", "4"}) Files.write(Path.of(OUT + id + ".mid"), mid);
        Files.write(Path.of(OUT + "kj.png"), png(100, 50, 0xFFCC33));
    }

    // ---- texts ----
    static final String[] TEXTS = {"Continue", "New game", "", "", "Exit", "Sound %U", "", "Level %U", "Look!",
        "on", "off", "High scores", "Fists", "Club", "Stones", "Sling", "Spear", "Axe", "Torch",
        "Controls", "5/middle: fire", "2468/arrows: move", "Left soft: select", "1379: diagonals",
        "* #: weapon", "Right soft: menu", "In play: pause", "",
        "About", "A small action game", "Placeholder art", "Silent sounds", "Have fun!",
        "Level %U complete", "Stars %U", "Bonus %U", "Game over", "", "Menu", "Select", "", "Total"};

    static byte[] utf(String[] s) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(s.length);
        for (String x : s) o.writeUTF(x);
        return bo.toByteArray();
    }

    // ---- levels ----
    /** One stage: its width, trigger block and exit cells. */
    static class Stage {
        int cols, door = -1, n, nc;
        Buf trig = new Buf(), cells = new Buf();
        Stage(int cols) { this.cols = cols; }
        /** A trigger (x in 8-px, y in 16-px steps; sheet = type); enemies and bosses walk up and hit. */
        Stage t(int flags, int x, int y, int type, int param, int delay) {
            n++;
            trig.b(flags, x, y, type, param, delay, type, 0, type > 2 ? 60 : 6 + 2 * type, 100, 1);
            if (type > 2) trig.b(0); // stars, bonus, doors: no sequences
            else trig.b(2, 2, 12 + 8 * (type - 1), 100, 1, 1, 1, 3 - type, 1, 8, 0, // walk up
                0, 1, 100, 1, 2, 4, 0, 0, 6, type, 0, 0, 0, 6, 0); // hit, then stand
            return this;
        }
        /** An exit cell: C (-1 left edge, -2 right edge, or a door column), destination stage and cell. */
        Stage x(int c, int dest, int idx) { nc++; cells.b(0, c, dest, idx); return this; }
    }

    static List<String> msgs;
    /** Adds a message, returns its script entry. */
    static int m(int flag, String s) { msgs.add(s); return flag << 8 | (msgs.size() - 1); }

    static void levels(List<byte[]> loc) throws Exception {
        int[] flags = {0x04, 0x0C, 0x1C, 0x7C};
        List<byte[]> pr = new ArrayList<>();
        for (int lv = 0; lv < 4; lv++) {
            msgs = new ArrayList<>();
            Stage[] st;
            int[] l0;
            int[] l2 = {m(2, "$1S"), m(2, "The boss is here!")};
            if (lv == 0) { // right edge to stage 1 and back, door column 6 up to the boss
                st = new Stage[] {new Stage(32).t(1, 16, 4, 3, 1, 0).t(1, 28, 5, 4, 1, 0).t(1, 20, 4, 1, 2, 0)
                        .t(1, 40, 3, 1, 2, 1).x(-2, 1, 0),
                    new Stage(20).t(1, 24, 4, 1, 3, 0).x(-1, 0, 0).x(6, 2, 0),
                    new Stage(16).t(1, 20, 4, 2, 6, 1).x(3, 10, 0)};
                st[1].door = 6;
                l0 = new int[] {m(1, "Get through the caves."), m(0, "$0!"), m(2, "$2!"), m(2, "Something waits there.")};
            } else if (lv == 1) { // a door actor to the boss stage
                st = new Stage[] {new Stage(24).t(1, 12, 5, 3, 1, 0).t(1, 30, 4, 4, 1, 0).t(1, 18, 4, 1, 2, 0)
                        .t(1, 26, 5, 1, 3, 1).t(1, 38, 3, 5, 1, 0).x(-2, 1, 0),
                    new Stage(16).t(1, 20, 4, 2, 6, 1).x(2, 10, 0)};
                l0 = new int[] {m(1, "The forest is dark."), m(0, "$0!"), m(2, "Find the door.")};
            } else if (lv == 2) { // a second wave: the disabled trigger
                st = new Stage[] {new Stage(28).t(1, 14, 3, 3, 1, 0).t(1, 34, 5, 4, 1, 0).t(1, 18, 4, 1, 2, 0)
                        .t(1, 26, 5, 1, 3, 0).t(0, 44, 4, 1, 3, 1).x(-2, 1, 0),
                    new Stage(18).t(1, 22, 4, 2, 6, 1).x(-1, 10, 0)};
                l0 = new int[] {m(1, "The river camp."), m(0, "$0!"), m(0, "$0L"), m(2, "More will come.")};
            } else { // a repeating trigger
                st = new Stage[] {new Stage(30).t(1, 12, 4, 3, 1, 0).t(1, 36, 3, 4, 1, 0).t(1, 20, 5, 1, 3, 0)
                        .t(3, 44, 4, 1, 2, 4).x(-2, 1, 0),
                    new Stage(20).t(1, 26, 4, 2, 8, 1).t(1, 10, 3, 1, 2, 2).x(-1, 10, 0)};
                l0 = new int[] {m(1, "The last mountain."), m(0, "$0!"), m(0, "$0P"), m(2, "They keep coming.")};
                l2 = new int[] {l2[0], m(0, "$1M"), l2[1]};
            }
            int[][] lists = {l0, {m(0, "The lair is near.")}, l2, {m(0, "The way is clear!")}};
            Buf b = new Buf().b(0, flags[lv], 0, 8, 2); // unused, flags, start stage, row, column
            for (int[] l : lists) {
                b.b(l.length);
                for (int e : l) b.w(e);
            }
            b.b(st.length);
            List<byte[]> p = new ArrayList<>();
            for (int k = 0; k < st.length; k++) {
                Stage s = st[k];
                b.b(0, k, 0, s.nc).a(s.cells.toByteArray()); // unused, entry k, unused, cells
                p.add(map(lv, s));
                p.add(new Buf().b(s.n).a(s.trig.toByteArray()).toByteArray());
            }
            pr.add(b.toByteArray());
            pack("p" + lv, p);
            loc.add(utf(msgs.toArray(new String[0])));
        }
        pack("pr", pr);
    }

    /** Rows 0-5 wall (row 0 base wall), 6-11 floor with three overlay pillars and one animated tile. */
    static byte[] map(int lv, Stage s) {
        int c = s.cols;
        Buf b = new Buf().b(lv + 1, c, 12);
        for (int r = 0; r < 12; r++)
            for (int i = 0; i < c; i++) {
                int t = r == 0 ? 1 : r < 6 ? (i == s.door && r == 5 ? DOOR : WALL) : FLOOR;
                if (r >= 7 && r <= 9 && i == 6 || r >= 9 && r <= 10 && i == c / 2 || r >= 7 && r <= 8 && i == c - 5) t = OVER;
                if (r == 9 && i == 3 + lv) t = ANIM;
                b.b(t);
            }
        return b.toByteArray();
    }

    // ---- tiles ----
    static void tiles() throws Exception {
        List<byte[]> tl = new ArrayList<>();
        tl.add(new Buf().b(B, 0, 1, 0).toByteArray()); // base: floor, wall; no animation
        Files.write(Path.of(OUT + "ti0"), strip(16, 8, 0x606060, 0x202020));
        for (int n = 1; n <= 4; n++) {
            tl.add(new Buf().b(TILES - B, 1, 0, 0, 0, 0, 2, 1, ANIM).toByteArray());
            float h = n * 0.23f;
            Files.write(Path.of(OUT + "ti" + n), strip(16, 8, hsb(h, .5f, .35f), hsb(h, .3f, .75f),
                hsb(h + .5f, .6f, .5f), hsb(h + .25f, .8f, .95f), hsb(h + .25f, .8f, .55f), hsb(h, .3f, .15f)));
        }
        pack("tl", tl);
    }

    // ---- sprites ----
    static void sprites() throws Exception {
        List<byte[]> sp = new ArrayList<>(), bp = new ArrayList<>(), img = new ArrayList<>(), mask = new ArrayList<>();
        for (int i = 0; i < SHEETS.length; i++) {
            int[] d = SHEETS[i];
            Buf s = new Buf().b(d[0], d[1], d[2], 1, i);
            if (d[3] == 6) s.b(5, 1, 0, 0, 2, 0, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1, 0, 5); // stand, walk, hurt, dead, attack
            else s.b(1, 1, 0, 0);
            sp.add(s.toByteArray());
            Buf t = new Buf().b(i, d[3]);
            for (int f = 0; f < d[3]; f++) t.b(f * d[1], 0, d[1], d[2]);
            bp.add(t.toByteArray());
            img.add(png(d[1] * d[3], d[2], hsb(i * 0.14f + .05f, .7f, .9f)));
            mask.add(png(d[1] * d[3], d[2], 0xFFFFFF));
        }
        while (bp.size() < 23) bp.add(new Buf().b(0, 0).toByteArray());
        while (img.size() < 47) { img.add(png(1, 1, 0x808080)); mask.add(png(1, 1, 0xFFFFFF)); }
        pack("sp", sp);
        pack("bp", bp);
        pack("spI", img);
        pack("spIM", mask);
    }

    // ---- HUD and menu images ----
    static void images() throws Exception {
        List<byte[]> g = new ArrayList<>(), u = new ArrayList<>();
        Buf slots = new Buf();
        for (int i = 0; i < 7; i++) slots.b(84 + 5 * i, 26); // weapon marks at y 121
        g.add(slots.toByteArray());
        byte[] over = new byte[TILES];
        over[OVER] = 1;
        g.add(over);
        int[][] gi = {{128, 32}, {40, 10}, {4, 6}, {12, 12}, {8, 8}, {8, 8}, {2, 2}, {8, 8}, {2, 2}, {12, 12}};
        for (int i = 0; i < gi.length; i++) g.add(png(gi[i][0], gi[i][1], hsb(i * 0.1f, .6f, i == 0 ? .4f : .9f)));
        int[][] ui = {{128, 95}, {100, 60}, {20, 32}, {20, 32}, {40, 3}, {40, 3}, {5, 8}, {5, 8}};
        for (int i = 0; i < ui.length; i++) u.add(png(ui[i][0], ui[i][1], hsb(i * 0.12f + .03f, .5f, .8f)));
        pack("aG", g);
        pack("aU", u);
    }

    // ---- helpers ----
    static int hsb(float h, float s, float b) { return Color.HSBtoRGB(h % 1f, s, b) & 0xFFFFFF; }

    static byte[] png(int w, int h, int rgb) throws Exception { return strip(w, h, new int[] {rgb}); }

    /** A horizontal strip of w×h blocks, one flat colour each. */
    static byte[] strip(int w, int h, int... colours) throws Exception {
        BufferedImage im = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < im.getWidth(); x++)
            for (int y = 0; y < h; y++) im.setRGB(x, y, colours[x / w]);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    /** u16 count, count × u32 sizes, then the entries. */
    static void pack(String name, List<byte[]> entries) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(entries.size());
        for (byte[] e : entries) o.writeInt(e.length);
        for (byte[] e : entries) o.write(e);
        Files.write(Path.of(OUT + name), bo.toByteArray());
    }
}
