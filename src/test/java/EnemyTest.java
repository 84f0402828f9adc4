/*
 * Drives one running game through level 0's enemies, star, bonus and boss, then game over, the
 * Level option and the later levels' triggers, checking score, stars, bonus, high scores and
 * unlocked levels. JUnit runs the tests in name order on the game boot starts, so each test starts
 * from the state the one before left: d unlocks the second level that e and f use, and g sets
 * unlockedLevels back to 2 for z. The helpers build on GameHost's await, place and calm: spawnOf
 * finds a trigger's actor, fightUntil holds FIRE against an actor, meetBoss brings the boss down
 * to health 1 and defeat kills an actor outright.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Enemies, stars and bonus, the boss and the level end, game over and unlocked levels. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest extends GameHost {

    /**
     * Leaves play running on level 0's first stage, past its intro script, before the first test.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
        newGame();
        skipScripts();
    }

    /** The actor a trigger spawned, or null. */
    static Actor spawnOf(Trigger t) {
        // Matches on the controller alone, so inactive actors count too, and slot 0 is skipped as
        // in find.
        for (int i = 1; i < canvas.actors.length; i++) {
            if (canvas.actors[i] != null && canvas.actors[i].controller == t) {
                return canvas.actors[i];
            }
        }
        return null;
    }

    /** Faces the actor from one column to its left and holds fire until the check holds. */
    static void fightUntil(Actor a, String what, Check done) throws Exception {
        // Puts the player on the actor's y, one column's worth of world x to its left, facing
        // right (facing 1), so the shots land on it.
        Actor p = JoeCanvas.player;
        p.posY = a.posY;
        p.posX = a.posX - JoeCanvas.columnToWorldX(1);
        p.facing = 1;
        // FIRE stays down while the loop runs; the finally releases it even when await times out,
        // so later tests don't start with it held.
        canvas.keyPressed(FIRE);
        try {
            await(what, done);
        } finally {
            canvas.keyReleased(FIRE);
        }
    }

    @Test
    public void aEnemiesAppearNearWalkUpAndHit() throws Exception {
        // Fourth trigger of the first stage; it must not spawn while the player stands away from
        // it.
        final Trigger far = canvas.triggers[3];
        Thread.sleep(1500);
        assertNull("not yet near", spawnOf(far));
        // Column 15, row 6 brings the player close enough for the trigger to spawn.
        place(JoeCanvas.player, 15, 6);
        await("the enemy", () -> spawnOf(far) != null);
        Actor enemy = spawnOf(far);
        // Distance at spawn; a smaller one after the first hit on the player (health below 10)
        // shows the enemy walked up.
        int distance = Math.abs(enemy.posX - JoeCanvas.player.posX);
        await("a hit", () -> JoeCanvas.player.health < 10);
        assertTrue(Math.abs(enemy.posX - JoeCanvas.player.posX) < distance);
    }

    @Test
    public void bHitsDefeatEnemiesForScore() throws Exception {
        // calm empties every trigger's sequences, so the enemy stands and doesn't hurt the player
        // during the fight.
        calm();
        final Actor enemy = awaitActor(1);
        int score = canvas.score;
        fightUntil(enemy, "the enemy defeated", () -> !enemy.active);
        // A defeat is worth 10 points per point of maxHealth: an enemy with maxHealth 4 adds 40.
        assertEquals(score + enemy.maxHealth * 10, canvas.score);
        // The defeated actor is inactive, so find returns another enemy or null.
        assertTrue(find(1) != enemy);
    }

    @Test
    public void cStarsAndBonusAreCounted() throws Exception {
        int score = canvas.score;
        // Kind 3 is the star and kind 4 the bonus; standing on each one collects it.
        for (int kind = 3; kind <= 4; kind++) {
            Actor a = awaitActor(kind);
            JoeCanvas.player.posX = a.posX;
            JoeCanvas.player.posY = a.posY;
            await("collected", () -> !a.active);
        }
        assertEquals(1, canvas.stars);
        assertEquals(1, canvas.bonus);
        // Each pickup adds 10, so the two add 20.
        assertEquals(score + 20, canvas.score);
    }

    /** Goes to the last stage, waits for the boss with its script and fights it down to health 1. */
    static Actor meetBoss() throws Exception {
        // The last stage is stageCount - 1: with 3 stages, stage 2.
        byte last = (byte) (canvas.stageCount - 1);
        // Asks for the stage change through pendingStage and pendingAction 7 on every poll until
        // the stage is reached and the pending action has been cleared to 0.
        await("the last stage", () -> {
            if (canvas.stageIndex != last) {
                canvas.pendingStage = last;
                canvas.pendingAction = 7;
            }
            return canvas.stageIndex == last && canvas.pendingAction == 0;
        });
        skipScripts();
        calm();
        place(JoeCanvas.player, 8, 8);
        // Screen state 2 is the script list that runs once the boss shows up; the boss is then in
        // secondaryActor.
        await("the boss and list 2", () -> canvas.screenState == 2);
        final Actor boss = canvas.secondaryActor;
        assertEquals(2, boss.kind);
        skipScripts();
        calm();
        // Health 2 means one hit leaves the boss alive at 1, so its health bar can still be
        // checked.
        boss.health = 2;
        fightUntil(boss, "boss at 1", () -> boss.health == 1);
        return boss;
    }

    @Test
    public void dBossEndsTheLevelWithItsSummaryAndUnlocksTheNext() throws Exception {
        final Actor boss = meetBoss();
        assertSame(boss, canvas.leader);
        // With the loop stopped, paint draws into the test's own 128 × 127 image without a tick
        // changing the boss in between.
        canvas.stopLoop();
        Image img = Image.createImage(128, 127);
        canvas.paint(img.getGraphics());
        int[] bar = new int[30];
        // The bar starts 13 px left of the boss's centre on screen, at screen y 6.
        int x = JoeCanvas.map.toScreenX(JoeCanvas.worldToScreenX(boss.posX + boss.width / 2)) - 13;
        img.getRGB(bar, 0, 30, x, 6, 30, 1);
        assertEquals("a red 30 px bar at health 1", 0xFF0000, bar[0] & 0xFFFFFF);
        // The red part is 30 / maxHealth px per point of health: at maxHealth 6 and health 1 that
        // is 5 px, so pixel 4 is its last.
        assertEquals(0xFF0000, bar[(30 / boss.maxHealth) - 1] & 0xFFFFFF);
        canvas.startLoop();
        // The next hit kills the boss, which starts list 3 (screen state 3).
        fightUntil(boss, "list 3", () -> canvas.screenState == 3);
        // Each script message waits for FIRE; screen state 4 is the level summary.
        await("the summary", () -> {
            if (canvas.message != null) {
                press(FIRE);
            }
            return canvas.screenState == 4;
        });
        assertEquals(1, canvas.stars);
        // The summary adds 50 per star and per bonus: 1 star and 1 bonus add 100.
        int score = canvas.score + (canvas.stars + canvas.bonus) * 50;
        press(FIRE);
        // A paint before the next tick, as when a soft key changes, must not stop the loop.
        canvas.repaint();
        canvas.serviceRepaints();
        // levelIndex 1 is the second level, started at screen state 0 by the FIRE on the summary.
        await("level 2", () -> canvas.levelIndex == 1 && canvas.screenState == 0);
        assertEquals(score, canvas.score);
        assertEquals(2, canvas.unlockedLevels);
    }

    @Test
    public void eGameOverShowsItsTextAndRanksTheScore() throws Exception {
        skipScripts();
        calm();
        // With no lives left the player's death ends the game, and 20000 beats the top default
        // high score of 5000.
        canvas.lives = 0;
        canvas.score = 20000;
        JoeCanvas.player.hit(10);
        await("game over", () -> canvas.screenState == 6);
        assertEquals("Game over", JoeCanvas.playerName);
        assertEquals(20000, canvas.highScores[0]);
        press(FIRE);
        // FIRE on the game-over screen returns to the title menu.
        await("the menu", () -> canvas.inMenu && canvas.titleMode && canvas.pendingAction == 0);
    }

    @Test
    public void fLevelTwoStartsFromTheMenuAndLastLevelRanksTheScore() throws Exception {
        // Item 3 is the Level option; with unlockedLevels 2 it steps 0, 1, then wraps back to 0.
        canvas.selectedItem = 3;
        press(RIGHT);
        assertEquals(1, canvas.optionIndex[3]);
        press(RIGHT);
        assertEquals("only levels 1 and 2 are open", 0, canvas.optionIndex[3]);
        // LEFT from 0 wraps back to 1, the second level, which SELECT then starts.
        press(LEFT);
        press(SELECT);
        await("level 2", () -> canvas.levelIndex == 1 && canvas.message != null);
        skipScripts();
        final Actor boss = meetBoss();
        // Marks this as the last of the four levels, whose end ranks the score among the high
        // scores.
        canvas.levelIndex = 3;
        canvas.score = 30000;
        // A level may leave out list 3: the boss's death then leads straight to the summary.
        canvas.screenScripts[3] = null;
        fightUntil(boss, "the summary", () -> {
                // While the loop is stopped outside the menu a screen waits for a key, so FIRE
                // moves it on until the title menu is back.
                if (canvas.worker == null && !canvas.inMenu) {
                    press(FIRE);
                }
                return canvas.inMenu && canvas.titleMode && canvas.pendingAction == 0;
        });
        // Above 30000 because the summary's star and bonus points are added before the score is
        // ranked.
        assertTrue(canvas.highScores[0] > 30000);
    }

    /** Defeats an actor through its own hit and death. */
    static void defeat(Actor a) throws Exception {
        // A hit as large as the remaining health always brings the actor to 0.
        a.hit(a.health);
        await("the defeat", () -> !a.active);
    }

    @Test
    public void gTheLastEnemyEnablesTheNextWaveAndRepeatingTriggersSpawnAgain() throws Exception {
        // Index 2 is the third level, whose first stage has the disabled wave trigger at index 4.
        startLevel(2);
        skipScripts();
        calm();
        Trigger wave = canvas.triggers[4];
        place(JoeCanvas.player, 16, 8);
        Thread.sleep(500);
        Actor first = awaitActor(1);
        defeat(first);
        // The wave trigger stays disabled while any enemy of the stage is alive.
        assertTrue("one enemy is still alive", !wave.enabled);
        defeat(awaitActor(1));
        await("the next wave", () -> spawnOf(wave) != null);
        // After spawning once, the wave trigger disables itself again.
        assertTrue("a wave trigger spawns once", !wave.enabled);
        startLevel(3);
        skipScripts();
        calm();
        Trigger repeating = canvas.triggers[3];
        // A delay of 0 lets the trigger spawn again right after its actor dies.
        repeating.delay = 0;
        place(JoeCanvas.player, 18, 8);
        await("the repeating enemy", () -> spawnOf(repeating) != null);
        Actor a = spawnOf(repeating);
        defeat(a);
        await("it again", () -> spawnOf(repeating) != null && spawnOf(repeating) != a);
        // startLevel opened all 4 levels; 2 is set back so z sees the value d left.
        canvas.unlockedLevels = 2;
    }

    @Test
    public void zUnlockedLevelsSurviveARestart() throws Exception {
        // destroyApp writes the settings, and a fresh canvas reads them back from the record
        // store.
        joe.destroyApp(true);
        assertEquals(2, new JoeCanvas(joe).unlockedLevels);
    }
}
