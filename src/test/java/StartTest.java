/*
 * Checks the title screen without starting a game: menu labels, soft keys, default high scores,
 * the title pages, menu wrapping and options, the sound toggle, then quitting. Tests run in name
 * order on the game boot starts, and each menu test puts selectedItem back to 2. z comes last
 * because quitting stops the loop; it checks the single record written to joerms and that a new
 * canvas reads the settings back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the title pages, the menu, sound and quitting with saved settings, last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHost {

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void startsOnTheTitleMenuWithSoftKeys() {
        assertEquals("New game", canvas.labels[canvas.selectedItem]);
        assertEquals("Select", softKey(1).getLabel());
        assertEquals("Exit", softKey(2).getLabel());
        assertNotNull(JoeCanvas.map);
        // With an empty record store the high scores are 5000 down to 1000.
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1000}, canvas.highScores);
    }

    @Test
    public void titlePagesChangeEveryFourSeconds() throws Exception {
        final int page = canvas.titleStage;
        // Backdating the page start by 4 s makes the next page due; page % 5 + 1 cycles 1 to 5, so
        // 5 goes to 1.
        canvas.stageStartTime -= 4000;
        await("next page", () -> canvas.titleStage == page % 5 + 1);
        assertNotNull(JoeCanvas.images[10]);
        assertNotNull(JoeCanvas.images[11]);
    }

    @Test
    public void menuWrapsSkipsDisabledItemsAndChangesOptions() {
        // On the title menu item 1, Continue, is disabled, so UP from 2 lands on 0.
        canvas.selectedItem = 2;
        press(UP);
        assertEquals(0, canvas.selectedItem);
        press(UP);
        assertEquals("wraps to Sound", 4, canvas.selectedItem);
        press(DOWN);
        assertEquals("wraps and skips Continue", 0, canvas.selectedItem);
        press(DOWN);
        assertEquals(2, canvas.selectedItem);
        press(RIGHT);
        assertEquals("no option on New game", 0, canvas.optionIndex[2]);
        press(DOWN);
        // unlockedLevels is restored so z's saved value is the only change.
        byte unlockedLevels = canvas.unlockedLevels;
        canvas.unlockedLevels = 2;
        press(RIGHT);
        press(RIGHT);
        assertEquals("Level offers only the unlocked levels", 0, canvas.optionIndex[3]);
        canvas.unlockedLevels = unlockedLevels;
        canvas.selectedItem = 2;
    }

    @Test
    public void soundTogglesAndPlays() {
        canvas.selectedItem = 4;
        boolean on = canvas.soundOn;
        press(RIGHT);
        assertEquals(!on, canvas.soundOn);
        assertTrue(canvas.labels[4].startsWith("Sound"));
        // SELECT on Sound toggles it back; optionIndex 4 is 0 when sound is on.
        press(SELECT);
        assertEquals(on, canvas.soundOn);
        assertEquals(on ? 0 : 1, canvas.optionIndex[4]);
        canvas.selectedItem = 2;
    }

    @Test
    public void zQuitSavesTheSettingsAndTheNextStartReadsThem() throws Exception {
        canvas.soundOn = false;
        canvas.unlockedLevels = 3;
        canvas.highScores[0] = 7777;
        // The right soft key is Exit on the title menu: it saves the settings and stops the loop.
        pressSoftKey(2);
        assertNull(canvas.worker);
        RecordStore rs = RecordStore.openRecordStore("joerms", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // A fresh canvas loads the saved settings in its constructor.
        JoeCanvas next = new JoeCanvas(joe);
        assertFalse(next.soundOn);
        assertEquals(3, next.unlockedLevels);
        assertEquals(7777, next.highScores[0]);
    }
}
