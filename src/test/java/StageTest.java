/*
 * Moves the player between the first level's stages through the right and left edges and the door
 * column, then takes the second level's door actor, and last starts all four levels. Tests run in
 * name order on one game. walkTo holds a key until the stage index matches and pendingAction is
 * back to 0, and releases it even on a timeout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage exits at the edges, through a door column and a door actor, and the four levels. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends GameHost {

    @BeforeClass
    public static void boot() throws Exception {
        start();
        newGame();
        skipScripts();
    }

    /** Holds a key until the stage changes to the given one. */
    static void walkTo(int key, final int stage) throws Exception {
        canvas.keyPressed(key);
        try {
            await("stage " + stage, () -> canvas.stageIndex == stage && canvas.pendingAction == 0);
        } finally {
            canvas.keyReleased(key);
        }
    }

    @Test
    public void aEdgeExitsLeadToTheMiddleStageAndBack() throws Exception {
        calm();
        // Column 30, row 9 is near the right edge, so holding RIGHT crosses it.
        place(JoeCanvas.player, 30, 9);
        walkTo(RIGHT, 1);
        Actor p = JoeCanvas.player;
        assertEquals("enters at column 1", 1, JoeCanvas.worldToColumn(p.posX));
        assertEquals("at the same height", 9, JoeCanvas.rowFromY(p.posY));
        assertEquals(1, p.facing);
        calm();
        walkTo(LEFT, 0);
        p = JoeCanvas.player;
        // Coming back through the left edge puts the player two columns from the right end, facing
        // left.
        assertEquals("enters at the right", JoeCanvas.map.columns - 2, JoeCanvas.worldToColumn(p.posX));
        assertEquals(0, p.facing);
        assertEquals(9, JoeCanvas.rowFromY(p.posY));
    }

    @Test
    public void bDoorColumnLeadsToTheLastStageWhereNoExitWorks() throws Exception {
        calm();
        place(JoeCanvas.player, 30, 8);
        walkTo(RIGHT, 1);
        calm();
        // UP at column 1 of the middle stage finds no door and leaves the stage unchanged.
        hold(UP, 500);
        assertEquals("no door at column 1", 1, canvas.stageIndex);
        // Column 6 is the door column; UP from row 6 goes through it.
        place(JoeCanvas.player, 6, 6);
        walkTo(UP, 2);
        assertEquals("list 1 runs on the last stage", 1, canvas.screenState);
        assertEquals(3, JoeCanvas.worldToColumn(JoeCanvas.player.posX));
        assertEquals(6, JoeCanvas.rowFromY(JoeCanvas.player.posY));
        skipScripts();
        calm();
        place(JoeCanvas.player, 0, 8);
        // The last stage has no exit at its left edge, so 600 ms of LEFT from column 0 keeps it at
        // stage 2.
        hold(LEFT, 600);
        assertEquals(2, canvas.stageIndex);
    }

    @Test
    public void cDoorActorLeadsToItsStage() throws Exception {
        startLevel(1);
        skipScripts();
        calm();
        // Kind 5 is the door actor; standing on it moves to stage 1, entering at column 2.
        Actor door = awaitActor(5);
        JoeCanvas.player.posX = door.posX;
        JoeCanvas.player.posY = door.posY;
        await("the door's stage", () -> canvas.stageIndex == 1 && canvas.pendingAction == 0);
        assertEquals(2, JoeCanvas.worldToColumn(JoeCanvas.player.posX));
        skipScripts();
    }

    @Test
    public void dEveryLevelLoadsWithItsTilesMessagesAndWeapons() throws Exception {
        // Slots 0 and 1 hold -1 and each level arms one more slot with 6: the fourth level arms
        // slots 2 to 6.
        byte[][] slots = {{-1, -1, 6, 0, 0, 0, 0}, {-1, -1, 6, 6, 0, 0, 0}, {-1, -1, 6, 6, 6, 0, 0},
            {-1, -1, 6, 6, 6, 6, 6}};
        String first = null;
        // Counting down from 3 means each level's first message differs from the one started
        // before.
        for (int level = 3; level >= 0; level--) {
            startLevel(level);
            // currentLevelSet counts from 1, so it is levelIndex + 1.
            assertEquals(level + 1, canvas.currentLevelSet);
            assertArrayEquals(slots[level], canvas.weaponSlots);
            assertNotEquals(first, canvas.message.toString());
            first = canvas.message.toString();
        }
    }
}
