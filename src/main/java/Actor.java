import javax.microedition.lcdui.Graphics;

/**
 * A player, enemy, boss, star, bonus or door (kinds 0–5). States: 0 stand, 1 walk, 2 hurt,
 * 3 dead, 4 attack. posX is the left edge and posY the feet, in world units.
 */
public class Actor {
    /** The canvas. */
    public static JoeCanvas canvas;
    /** The stage's map. */
    public static TileMap map;
    /** The player. */
    public static Actor player;
    /** The ticks of the hurt, dead and attack states. */
    private static final int[] STATE_TICKS = {0, 0, 6, 12, 6};
    public boolean active;
    public int posX;
    public int posY;
    /** The sprite's size in world units. */
    public int width;
    public int height;
    public int health;
    public int maxHealth;
    public SpriteSheet sprite;
    /** The trigger that spawned it. */
    public Trigger controller;
    public int kind;
    /** The step it runs. */
    public ActionStep linked;
    /** The sequence it runs. */
    public Sequence attached;
    /** In an action that input or AI cannot break. */
    public boolean busy;
    /** The ticks left in that action. */
    public int counter;
    /** 1 faces right, 0 left. */
    public int facing;
    /** The weapon slot. */
    public int weapon;
    /** The input bits, for the player. */
    public int input;
    private int state;
    private int frame;
    /** The runs of the attached sequence left. */
    private int loops;

    public void init(int kind, int x, int y, int facing) {
        this.kind = kind;
        posX = x;
        posY = y;
        this.facing = facing;
        active = true;
        health = maxHealth = 10;
        setState(0, true, false);
    }

    public void setSprite(SpriteSheet sheet) {
        sprite = sheet;
        width = JoeCanvas.screenToWorldX(sheet.width);
        height = (sheet.height << 6) / 5;
    }

    public void setState(int state, boolean restart, boolean busy) {
        if (restart || state != this.state) {
            frame = 0;
        }
        this.state = state;
        this.busy = busy;
        counter = STATE_TICKS[state];
    }

    /** Runs one tick: the current action, then input, AI or touch. */
    public void update() {
        frame++;
        if (linked != null) {
            moveToward(linked.dx, linked.dy);
        }
        if (counter > 0) {
            if (--counter == 0) {
                endAction();
            }
        } else if (kind == 0) {
            control();
        } else if (kind <= 2) {
            think();
        } else if (touches(player)) {
            touched();
        }
    }

    public void draw(Graphics g) {
        sprite.draw(g, state, frame, map.toScreenX(JoeCanvas.worldToScreenX(posX)),
                map.toScreenY(JoeCanvas.worldToScreenY(posY)), facing == 0, state == 2);
    }

    /** Lets the view centre on this actor. */
    public void centerCamera() {
        canvas.cameraX = 0;
    }

    /** The player's input: moves, edge and door exits, fire and weapon change. */
    private void control() {
        int step = JoeCanvas.screenToWorldX(2);
        int oldY = posY;
        if ((input & 0x18) != 0) {
            facing = (input & 0x10) != 0 ? 1 : 0;
            int x = posX + (facing == 1 ? step : -step);
            if (x < 0 || x + width > canvas.mapPixelW) {
                canvas.pendingAction = 7;
            } else if (free(x, posY)) {
                posX = x;
            }
        }
        if ((input & 0x06) != 0) {
            int y = posY + ((input & 0x02) != 0 ? 64 / 5 : -64 / 5);
            if (free(posX, y)) {
                posY = y;
            } else if ((input & 0x02) != 0) {
                canvas.forceTurn = true;
                canvas.pendingAction = 7;
            }
        }
        setState((input & 0x1E) != 0 ? 1 : 0, false, false);
        if (posY != oldY) {
            canvas.sortActor(0);
        }
        if ((input & 0x01) != 0 && canvas.weaponSlots[weapon] != 0) {
            attack();
        }
        if ((input & 0x60) != 0 && !canvas.isToastActive()) {
            int slots = canvas.weaponSlots.length;
            int dir = (input & 0x20) != 0 ? slots - 1 : 1;
            int w = weapon;
            do {
                w = (w + dir) % slots;
            } while (canvas.weaponSlots[w] == 0);
            weapon = w;
            canvas.currentWeapon = (byte) w;
            canvas.needsRedraw = true;
            canvas.showToast(canvas.texts[JoeCanvas.weaponLevels[w]], canvas.weaponSlots[w] < 0);
        }
    }

    /** Uses a shot and hits enemies in reach: 1 with slots 0–1, 2 with the others. */
    private void attack() {
        if (canvas.weaponSlots[weapon] > 0) {
            canvas.weaponSlots[weapon]--;
            canvas.needsRedraw = true;
        }
        setState(4, true, true);
        for (int i = 1; i < canvas.actors.length; i++) {
            Actor a = canvas.actors[i];
            if (a != null && a.active && (a.kind == 1 || a.kind == 2) && reaches(a)) {
                a.hit(weapon < 2 ? 1 : 2);
            }
        }
    }

    /** Picks the first sequence that matches, or stands facing the player. */
    private void think() {
        for (int i = 0; i < controller.sequences.length; i++) {
            Sequence s = controller.sequences[i];
            if (s.first != null && s.matches(JoeCanvas.worldToColumn(posX))) {
                attached = s;
                loops = s.loops;
                begin(s.first);
                return;
            }
        }
        facing = player.posX > posX ? 1 : 0;
        setState(0, false, false);
    }

    private void begin(ActionStep s) {
        linked = s;
        setState(s.state, true, false);
        counter = s.ticks;
    }

    /** Moves dx and dy pixels toward the player, into floor only. */
    private void moveToward(int dx, int dy) {
        int gap = player.posX - posX;
        facing = gap > 0 ? 1 : 0;
        int x = posX + (gap > 0 ? 1 : -1) * JoeCanvas.screenToWorldX(dx);
        if (dx != 0 && Math.abs(gap) > width && free(x, posY)) {
            posX = x;
        }
        gap = player.posY - posY;
        int step = (dy << 6) / 5;
        int y = Math.abs(gap) <= step ? player.posY : posY + (gap > 0 ? step : -step);
        if (dy != 0 && gap != 0 && free(posX, y)) {
            posY = y;
            canvas.sortActor(slot());
        }
    }

    /** Ends a timed state or step: death, a step's damage and the next step, or standing. */
    private void endAction() {
        if (state == 3) {
            died();
            return;
        }
        ActionStep s = linked;
        if (s == null) {
            setState(0, false, false);
            return;
        }
        if (s.damage > 0 && reaches(player)) {
            player.hit(s.damage);
        }
        linked = s.next;
        if (linked == null && --loops > 0) {
            linked = attached.first;
        }
        if (linked != null) {
            begin(linked);
        } else {
            attached = null;
            setState(0, false, false);
        }
    }

    /** Takes damage unless already hurt or dead. */
    public void hit(int damage) {
        if (state == 2 || state == 3) {
            return;
        }
        health = health > damage ? health - damage : 0;
        canvas.leader = this;
        canvas.needsRedraw = true;
        linked = null;
        attached = null;
        setState(health == 0 ? 3 : 2, true, true);
    }

    /** After the dead state: the player stands up again or the game is over; others leave. */
    private void died() {
        canvas.needsRedraw = true;
        if (kind == 0) {
            if (canvas.lives > 0) {
                canvas.lives--;
                health = 10;
                setState(0, true, false);
            } else {
                canvas.recordScore();
                JoeCanvas.playerName = canvas.texts[36];
                canvas.screenState = 6;
                canvas.subIndex = 0;
            }
            return;
        }
        canvas.score += maxHealth * 10;
        leave();
        Trigger.enemyDied();
        if (kind == 2) {
            canvas.screenState = 3;
            canvas.subIndex = 0;
            canvas.advanceScreen(true);
        }
    }

    /** A star or bonus is counted and taken; a door asks for its stage. */
    private void touched() {
        if (kind == 5) {
            canvas.pendingStage = controller.param;
            canvas.pendingAction = 7;
            return;
        }
        if (kind == 3) {
            canvas.stars++;
        } else {
            canvas.bonus++;
        }
        canvas.score += 10;
        canvas.needsRedraw = true;
        leave();
    }

    /** Leaves its slot and the draw order. */
    private void leave() {
        active = false;
        int i = slot();
        canvas.removeActor(i);
        canvas.actors[i] = null;
    }

    /** Its actor slot, 1–5. */
    private int slot() {
        int i = canvas.actors.length - 1;
        while (i > 1 && canvas.actors[i] != this) {
            i--;
        }
        return i;
    }

    /** True when a is within one column in front and one row. */
    private boolean reaches(Actor a) {
        int d = JoeCanvas.worldToColumn(a.posX) - JoeCanvas.worldToColumn(posX);
        if (facing == 0) {
            d = -d;
        }
        return d >= 0 && d <= 1 && rows(a) <= 1;
    }

    private boolean touches(Actor a) {
        return posX < a.posX + a.width && a.posX < posX + width && rows(a) <= 1;
    }

    private int rows(Actor a) {
        return Math.abs(JoeCanvas.rowFromY(a.posY) - JoeCanvas.rowFromY(posY));
    }

    /** True when the cells under the feet at (x, y) are all in the map and floor. */
    private boolean free(int x, int y) {
        int row = JoeCanvas.rowFromY(y);
        int last = JoeCanvas.worldToColumn(x + width - 1);
        if (row < 0 || row >= map.rows || x < 0 || last >= map.columns) {
            return false;
        }
        for (int c = JoeCanvas.worldToColumn(x); c <= last; c++) {
            if (map.tileTypes[map.cells[row][c] & map.cellMask] != 0) {
                return false;
            }
        }
        return true;
    }
}
