/*
 * Plays the first level from its intro script through walking, diagonal keys, firing, weapon
 * switching, draw order and tile animation to pausing. The tests run in name order on one game:
 * boot stops at the intro's first message so test a can step through the script, and each later
 * test moves the player with place and calm before checking. Tests e and f stop and restart the
 * loop and paint frames by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game at level 1: its intro script, walking, fighting, weapons, the HUD and pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHost {

    /**
     * Unlike the other classes, the intro script is not skipped here.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
        newGame();
    }

    @Test
    public void aIntroShowsMessagesHintsAndTurnsTheCamera() throws Exception {
        assertEquals(0, canvas.screenState);
        // 256 is 1 << 8; the 512 checked below is 2 << 8.
        assertEquals(256, canvas.entryFlags);
        assertEquals("Get through the caves.", canvas.message.toString());
        assertNull("a plain message waits for a key", canvas.worker);
        press(FIRE);
        // A $0! hint is the second entry (subIndex 1) and comes after FIRE ends the plain message.
        await("the $0! hint", () -> canvas.subIndex == 1 && canvas.message != null);
        assertEquals("$0!", canvas.message.toString());
        await("the hint moving on by itself", () -> canvas.subIndex == 2);
        assertEquals(512, canvas.entryFlags);
        // Screen x 64 is the middle of the 128 px screen: the script turns the camera to map x
        // 422.
        await("the camera on map x 422", () -> JoeCanvas.map.toScreenX(422) == 64);
        skipScripts();
        // A running loop has a worker once the scripts are over.
        assertNotNull(canvas.worker);
    }

    @Test
    public void bPlayerWalksOnTheFloorAndTheViewFollows() throws Exception {
        calm();
        Actor p = JoeCanvas.player;
        place(p, 3, 8);
        int x = p.posX;
        hold(RIGHT, 300);
        assertTrue(p.posX > x);
        assertEquals(1, p.facing);
        hold(LEFT, 300);
        assertEquals(0, p.facing);
        // Holding UP long enough stops the player at row 6, the row below the walls.
        hold(UP, 1500);
        assertEquals("stops at the wall", 6, JoeCanvas.rowFromY(p.posY));
        hold(Canvas.KEY_NUM3, 1500);
        assertEquals(6, JoeCanvas.rowFromY(p.posY));
        int y = p.posY;
        x = p.posX;
        // World y grows upwards, so moving down lowers posY.
        hold(Canvas.KEY_NUM9, 300);
        assertTrue("9 moves down and right", p.posY < y && p.posX > x);
        // From column 24 the view must scroll: the player ends on screen and map x 0 falls more
        // than 200 px to the left.
        place(p, 24, 10);
        await("the view following", () -> JoeCanvas.map.toScreenX(JoeCanvas.worldToScreenX(JoeCanvas.player.posX)) < 128
                        && JoeCanvas.map.toScreenX(0) < -200);
    }

    @Test
    public void cFireHitsAndUsesAmmo() throws Exception {
        Actor p = JoeCanvas.player;
        place(p, 8, 8);
        Actor enemy = awaitActor(1);
        calm();
        canvas.currentWeapon = 2;
        p.weapon = 2;
        p.posY = enemy.posY;
        p.posX = enemy.posX - JoeCanvas.columnToWorldX(1);
        p.facing = 1;
        hold(FIRE, 100);
        // The second level's slots hold 6 for weapon 2 at the start, so one shot leaves 5.
        assertEquals(5, canvas.weaponSlots[2]);
        assertTrue(enemy.health < enemy.maxHealth);
        // The enemy last hit becomes the leader.
        assertEquals(enemy, canvas.leader);
    }

    @Test
    public void dStarAndPoundStepThroughArmedWeapons() throws Exception {
        calm();
        canvas.currentWeapon = 0;
        JoeCanvas.player.weapon = 0;
        // From weapon 0, # steps forward to 1, the Club, and shows its name as a toast.
        hold(Canvas.KEY_POUND, 100);
        assertEquals(1, canvas.currentWeapon);
        assertEquals("Club", canvas.toastText);
        Thread.sleep(500);
        hold(Canvas.KEY_POUND, 100);
        assertEquals(2, canvas.currentWeapon);
        Thread.sleep(500);
        hold(Canvas.KEY_POUND, 100);
        // # wraps from 2 past the slots that hold 0 back to 0.
        assertEquals("slots 3 to 6 are not armed", 0, canvas.currentWeapon);
        Thread.sleep(500);
        // * steps backwards, wrapping from 0 to 2.
        hold(Canvas.KEY_STAR, 100);
        assertEquals(2, canvas.currentWeapon);
    }

    @Test
    public void eScenerySortsWithThePlayerAndTilesAnimate() throws Exception {
        final int frame = JoeCanvas.map.frame;
        await("the animated tile flipping", () -> JoeCanvas.map.frame != frame);
        // With the loop stopped and every other actor inactive, only the player and the scenery
        // are painted.
        canvas.stopLoop();
        for (int i = 1; i < canvas.actors.length; i++) {
            if (canvas.actors[i] != null) {
                canvas.actors[i].active = false;
            }
        }
        // The pillar stands at column 6, rows 7 to 9; row 7 is at screen y 56 to 63.
        Actor p = JoeCanvas.player;
        // Pixel (0, 10) of sprite sheet 0 gives the player's colour to compare against.
        int[] player = new int[1];
        JoeCanvas.spriteImages[0].getRGB(player, 0, 1, 0, 10, 1, 1);
        p.setState(0, true, false);
        place(p, 6, 8);
        // At row 8 the player is behind the pillar, whose row 7 covers screen y 60.
        assertNotEquals("the pillar covers the player behind it", player[0], pixel(p, 60));
        place(p, 6, 10);
        assertEquals("the player covers the pillar in front", player[0], pixel(p, 70));
        canvas.startLoop();
    }

    /** Paints a frame and reads the screen at the player's middle x. */
    private static int pixel(Actor p, int y) {
        Image img = Image.createImage(128, 127);
        // Re-sorts the player after its y changed, so the painted order matches its row.
        canvas.sortActor(0);
        canvas.paint(img.getGraphics());
        int[] rgb = new int[1];
        // 6 px in from the left of the player's screen x reads its middle column.
        img.getRGB(rgb, 0, 1, JoeCanvas.map.toScreenX(JoeCanvas.worldToScreenX(p.posX)) + 6, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void fPauseAndContinueSkipThePause() throws Exception {
        // The right soft key pauses: the menu opens on Continue and the loop stops.
        pressSoftKey(2);
        assertTrue(canvas.inMenu);
        assertEquals("Continue", canvas.labels[canvas.selectedItem]);
        assertNull(canvas.worker);
        long before = canvas.gameTime;
        Thread.sleep(1000);
        press(SELECT);
        assertNotNull(canvas.worker);
        await("play again", () -> canvas.gameTime > before);
        // After a 1 s pause gameTime moves on by under 500 ms, so paused time is not counted.
        assertTrue(canvas.gameTime - before < 500);
        // Hiding the canvas opens the menu as the soft key does.
        canvas.hideNotify();
        assertTrue(canvas.inMenu);
    }
}
