/*
 * Runs a tile-map game on a 128 by 127 display: it reads levels, stages, triggers, sprites, images
 * and strings from packed resource files, steps actors and triggers once per tick, and paints the
 * map, actors, HUD, menus, script overlays and sliding toasts. Key handlers and menu items mostly
 * request work through pendingAction, which run() performs on its next tick in place of a normal
 * update. Each level carries up to four script lists that drive screenState; while an entry shows,
 * actors and triggers stand still and keys step through the entries with advanceScreen. Settings,
 * unlocked levels and high scores persist in a record store. A set of static helpers converts
 * between world units and map pixels with fixed 5/32 and 5/64 scales.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * run() performs one tick and startLoop hands this canvas to a GameLoop; Actor, SpriteSheet,
 * Trigger and TileMap reach it through their static canvas fields, which the constructor and
 * setupLoad fill in.
 */
public final class JoeCanvas extends BaseCanvas implements Runnable{
    /** The images. */
    public static Image[] images = new Image[39];

    /** The main loop. */
    public GameLoop worker;
    /** The in menu flag. */
    public boolean inMenu = true;
    /** The title mode flag. */
    public boolean titleMode = true;
    /**
     *
     * 0 - none
     * 1, 3 - go to menu
     * 4 - go to menu and play sound 0
     * 5, 6 - start game at level actionArg
     * 7 - transition to stage
     * 8 - next level
     * 9 - pause
     * 10 - resume
     */
    public byte pendingAction = 0;
    /** The arg for pending action. */
    public byte actionArg;
    /** The frame drawn. */
    public boolean frameDrawn = false;
    /** The menu labels. */
    public String[] labels;
    /** The menu options. */
    public String[][] options;
    /** The option index. */
    public byte[] optionIndex;
    /** The item enabled. */
    public boolean[] itemEnabled;
    /** The selected item. */
    public byte selectedItem;
    /** The script stage for title. */
    public byte titleStage;
    /** The stage start time. */
    public long stageStartTime;
    /** The camera x. */
    public int cameraX;
    /** The camera y. */
    public byte cameraY;
    public boolean dirty = false;
    /** The stage action 7 moves to, or -1 for the edge check. */
    public byte pendingStage = -1;
    public int scrollOffset = 0;
    public int elapsed = 0;
    public int retries = 0;
    /** The small font. */
    public Font smallFont;
    /** The large font. */
    public Font largeFont;
    /** The sprites. */
    public SpriteSheet[] spriteSheets;
    /** The sprites loaded. */
    public boolean[] sheetLoaded;
    /** The tiles. */
    public TileSet[] tileSets;
    /** The tiles references. */
    public byte[] tileRefCount;
    /** The images. */
    public static Image[] spriteImages;
    /** The images masks. */
    public static Image[] spriteMasks;
    /** The images to load. */
    public boolean[] spriteNeeded;
    /** The splash image. */
    public static Image splashImage;
    /** The pixel map w. */
    public int mapPixelW;
    /** The pixel map h. */
    public int mapPixelH;
    /** The scroll blink. */
    public boolean blinkOn;
    /** The time blink. */
    public long blinkTime;
    /** The time hint. */
    public long hintTime;
    /** The tile map. */
    public static TileMap map;
    /**
     * Filled in loadStage from the map's pixel size: the width through screenToWorldX and the
     * height through screenToWorldY(0), which is map.height * 64 / 5.
     */
    public int mapTilesW;
    public int mapTilesH;
    /** The renderer. */
    public Renderer renderer;
    /** The actors. */
    public Actor[] actors;
    /** The actors' draw order. */
    public byte[] drawOrder;
    /** The player. */
    public static Actor player;
    /** The actor the camera follows. */
    public Actor focusActor;
    /**
     * The actor that a script hint with id 1 points at, and that the entry-flag 512 camera is
     * placed relative to; unloadStage clears it.
     */
    public Actor secondaryActor;
    /** The triggers. */
    public Trigger[] triggers;
    /** The trigger count. */
    public byte triggerCount;
    /** The game time. */
    public long gameTime;
    /** The last frame duration. */
    public int frameDelta;
    /** The paused. */
    public int pausedTime;
    /** The pause start. */
    public long pauseStart;
    /** The redraw. */
    public boolean needsRedraw = true;

    /** The score. */
    public int score = 0;
    /** The stars. */
    public int stars;
    /** The bonus. */
    public int bonus;
    /** The digits. */
    public char[] digits = new char[6];
    /** The lives. */
    public byte lives = 2;
    /** The weapons. */
    public byte[] weaponSlots;
    /** The current weapon. */
    public byte currentWeapon;
    /**
     * The text shown as the bubble message while screenState is 6.
     */
    public static String playerName;
    /**
     * Only the length, 7, is read here: it sizes weaponSlots, and startGame loops over slots 2 to
     * 6 with one levelFlags bit each.
     */
    public static final byte[] weaponLevels = {12, 13, 14, 15, 16, 17, 18};
    /** The weapon slot indicator positions. */
    public byte[] slotPositions;
    /** The highscores. */
    public int[] highScores;
    /**
     * String table 0, loaded once in the constructor; menu labels, title pages, soft-key labels
     * and the summary screen all index into it.
     */
    public String[] texts;
    /**
     * String table 1 + levelIndex; a script entry's low byte picks the message shown for that
     * entry.
     */
    public String[] messages;

    /**
     * Runs from 0 to 3; nextStage returns to the menu once it is 3 or more, and level 0 is also
     * the title backdrop.
     */
    public int levelIndex;
    public int stageIndex;
    /**
     * -1 means no script is playing; 0 to 3 select a list in screenScripts; 4 is the level
     * summary; 6 shows playerName. Actors update only at -1 or when the selected list is null.
     */
    public int screenState;
    /**
     * Index of the current entry in screenScripts[screenState]; advanceScreen moves it forward and
     * resets it to 0 when a list ends.
     */
    public int subIndex;
    /**
     * Built lazily by drawOverlay for the current entry and set back to null by advanceScreen, so
     * each entry is looked up once.
     */
    public StringBuffer message;
    /** The flags of the current script entry. */
    public short entryFlags = -2;
    /** The flags of the previous script entry. */
    public short prevEntryFlags = -1;
    /**
     * Font used to measure and wrap bubble text; the constructor sets it to smallFont.
     */
    public Font font;
    public boolean paused;
    /**
     * Game time after which run requests action 4, the return to the menu; -1 turns the timer off.
     */
    public long nextAction = -1;
    /**
     * Held-input bitmask copied to actors[0].input every tick: 0x01 fire, 0x02 up, 0x04 down, 0x08
     * left, 0x10 right, 0x20 star, 0x40 pound. Presses set bits, releases clear them.
     */
    public byte inputState;
    public int lastKey;
    public int lastGameAction;
    /**
     * Toast text is visible while toastStart is above 0; run sets toastStart to -1 and drops the
     * text once 2500 ms have passed.
     */
    public String toastText;
    public long toastStart = 0;
    /**
     * Copied from player.facing by showToast; 0 draws the toast at the right edge, any other value
     * at the left.
     */
    public int toastStyle = 0;
    public boolean toastIcons;
    /**
     * Current slide-in height, animated by run between 0 and toastMaxHeight, which is the small
     * font height plus 6.
     */
    public int toastHeight;
    public int toastMaxHeight;
    /** The cell the player enters a stage at. */
    public int targetColumn;
    /**
     * With targetColumn, the cell loadStage puts the player on; triggerTransition and loadLevel
     * set both before the stage loads.
     */
    public int targetRow;
    /**
     * The actor whose health bar paint draws above the play area when it is damaged; loadStage
     * resets it to null.
     */
    public Actor leader;
    /**
     * When 17, paint also draws the bar for the player; returnToMenu resets it to 0.
     */
    public int stateArg;
    public int tick;
    /**
     * Number of levels playable from the menu's level item; persisted by saveSettings and raised
     * by nextStage.
     */
    public byte unlockedLevels = 1;
    /**
     * While true, paint draws only the loading bar and keyPressed ignores keys; loadLevel and
     * triggerTransition set it around their loading work.
     */
    private boolean loading;
    private int loadProgress;
    private int loadTotal;
    /**
     * Switches triggerTransition's edge check from the map-halves test to a column-proximity test;
     * every edge check resets it to false.
     */
    public boolean forceTurn;
    /**
     * Game time before which a further action 7 is dropped; run pushes it 250 ms ahead each time a
     * transition runs.
     */
    public long nextTransitionTime;
    public static int pendingCount = 0;
    /**
     * Read from the level header; bits with values 4 to 64 fill weapon slots 2 to 6 when startGame
     * runs.
     */
    public byte levelFlags;
    public byte startStage;
    public byte startRow;
    public byte startColumn;
    /**
     * Base tile index of the tile set now in memory; loadStage reuses the tiles when the next
     * stage's first map byte matches, and -1 forces a reload.
     */
    public byte currentLevelSet = -1;
    /**
     * Four optional lists per level; each short keeps flags in its high byte and a messages index
     * in its low byte. List 0 plays when a level starts, list 1 on entering the last stage, and
     * the end of list 3 leads to the summary.
     */
    public short[][] screenScripts;
    public byte stageCount;
    /**
     * Maps a stage number to its map data, which sits at entry stageOrder[stage] * 2 of the level
     * pack, with actor data in the next entry.
     */
    public short[] stageOrder;
    /**
     * One array per stage of packed cells: column in bits 16 to 23, destination stage in bits 8 to
     * 15, entry index in bits 0 to 7.
     */
    public int[][] stageCells;
    /**
     * Where drawHint draws; for type 'L' it moves to a random spot in the play area at most once
     * every 250 ms.
     */
    public int sparkX;
    public int sparkY;
    public long nextSparkTime;
    /** The cached text. */
    private String cachedText;
    /** The text width. */
    private int textWidth;
    /** The text height. */
    private int textHeight;
    /** The line breaks. */
    private int[] lineBreaks;
    /** The lines. */
    private String[] lines;
    
    /**
     * Settings load before initMenus, which reads unlockedLevels and soundOn. The string table
     * loads before it too, since labels come from texts.
     */
    public JoeCanvas(Joe owner) {
        this.owner=owner;        
        try {
            // A failed load is swallowed and leaves splashImage null, so paint skips the splash
            // and keyPressed is not held back by it.
            splashImage = Image.createImage("/res/kj.png");
        } catch (Exception e) {
        }
        renderer = new Renderer(this);
        // The static back references must be set before any actor, sheet or trigger is created,
        // because those classes reach the canvas through them.
        Actor.canvas = this;
        SpriteSheet.canvas = this;
        Trigger.canvas = this;

        // Loops elsewhere hard-code these sizes as bounds 8, 22 and 46, so changing a size here
        // means changing those loops too.
        spriteSheets = new SpriteSheet[9];
        sheetLoaded = new boolean[9];
        tileSets = new TileSet[23];
        tileRefCount = new byte[23];
        spriteImages = new Image[47];
        spriteMasks = new Image[47];
        spriteNeeded = new boolean[47];

        // unloadStage clears flags 1 to 8 only, so sheet 0, which loadSpriteSheets gives to
        // actors[0] as its sprite, stays loaded across stages.
        sheetLoaded[0] = true;

        weaponSlots = new byte[weaponLevels.length];
        // Slots 0 and 1 hold -1, which drawHud shows as a full row of six ammo icons.
        weaponSlots[0] = -1;
        weaponSlots[1] = -1;
        
        actors = new Actor[6];
        drawOrder = new byte[6];
        // Settings come first because initMenus reads unlockedLevels and soundOn, and texts must
        // exist before initMenus copies labels out of it.
        loadSettings();
        texts = loadStrings(0);
        initMenus();
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.font = this.smallFont;
        toastMaxHeight = smallFont.getHeight() + 6;
        // The first tick of the loop then runs action 4: it builds the title menu and plays sound
        // 0.
        pendingAction = 4;
    }
    
	public synchronized void startLoop() {
        // Stopping the old worker first leaves at most one loop driving run at a time.
        stopLoop();
        worker = new GameLoop(this, 67);
    }

    public synchronized void stopLoop() {
        if (worker != null) {
            worker.stop();
            Thread.yield();
            // The yield gives other threads, the old worker among them, a turn before the
            // reference is dropped.
            worker = null;
        }
    }

    public void hideNotify() {
        pauseGame();
    }
    
    public void pauseGame() {
    	 // Only live play gets the pause screen; in a menu or during a load the call just clears
    	 // input, so no direction stays latched after the display was hidden.
    	 if (!inMenu && !loading) {
    		 showPauseScreen();    	     
    	 }    	 
    	 inputState = 0;
    }
    
    public void showNotify() {    
        inputState = 0;
    }
    
    /**
     * One tick. A pending action runs in place of the update; otherwise actors, triggers, map,
     * timers and the toast advance and a synchronous repaint follows.
     */
    public void run() {
        try {
            if (pendingAction != 0) {
                byte pending = pendingAction;
                switch (pendingAction) {
                case 1:
                case 3:
                    returnToMenu();
                    break;
                    case 4:
                    	returnToMenu();
                        playSound(0);
                        break;
                    case 5:
                    case 6:
                        startGame(actionArg);
                        break;
                    case 7:
                        // A request within 250 ms of the last transition is dropped rather than
                        // delayed, since the check below clears pendingAction either way.
                        if (gameTime > this.nextTransitionTime) {
                        	this.nextTransitionTime = gameTime + 250;
                         triggerTransition(pendingStage);
                        }
                        break;
                      case 8:
                        nextStage();
                        break;
                    case 9:
                        showPauseScreen();
                        break;
                    case 10:
                        resumeGame();
                        break;
                }
                // An action that queued a different one keeps it for the next tick. Example:
                // action 8 on level 3 sets pendingAction to 3, which differs from 8, so the menu
                // return runs one tick later.
                if (pending == pendingAction) {
                    pendingAction = 0;
                }
            } else {
                updateClock();
                actors[0].input = inputState;

                // Because && binds tighter than ||, actors and triggers move only when no script
                // plays or the selected list is null; states 4 and 6 freeze them. Both loops run
                // from the highest index down.
                if (screenState == -1 || screenState < 4 && screenScripts[screenState] == null) {
                    for (int i = actors.length - 1; i >= 0; i--) {
                        Actor a = actors[i];
                        if (a != null && a.active) {
                            a.update();
                        }
                    }
                    for (int i = triggerCount - 1; i >= 0; i--) {
                        Trigger t = triggers[i];
                        t.update(gameTime);
                    }
                   // With no map there is nothing to scroll or paint, so the tick ends before any
                   // rendering work.
                   if (map == null) return;
                }
                if (map != null) {
                    renderer.update(frameDelta, map);
                }
                // The camera offset is applied first, then the map follows the focus actor's map
                // position, so the actor wins over cameraX and cameraY.
                map.scrollTo(cameraX, cameraY);
                map.follow(worldToScreenX(focusActor.posX), worldToScreenY(focusActor.posY));                    
                map.invalidate(false);
                // Once the game clock passes nextAction the menu return is queued, and the timer
                // is disarmed so it fires only once.
                if (nextAction >= 0 && gameTime > nextAction) {
                    pendingAction = 4;
                    nextAction = -1;
                }
                // The toast slides in over 250 ms, stays until 2250 ms and slides out until 2500
                // ms. Example with toastMaxHeight 17: at 100 ms the height is 17 * 100 / 250 = 6;
                // at 2375 ms it is 17 * 125 / 250 = 8.
                if (toastStart > 0) {
                    int elapsed = (int)(gameTime - toastStart);
                    if (elapsed > 2500) {
                    	 toastHeight = 0;
                         toastStart = -1; 
                         toastText = null;
                    } else if (elapsed<250){
                        toastHeight = toastMaxHeight *  elapsed / 250;
                    } else if (elapsed < 2250) {
                        toastHeight = toastMaxHeight;
                    } else {
                        toastHeight = toastMaxHeight * (250 - (elapsed - 2250)) / 250;
                    }   
                }
                // On the title screen, after the first frame, only one repaint is made per
                // 4-second title page instead of one per tick.
                if (titleMode && this.frameDrawn && (gameTime - stageStartTime) < 4000) return;                        
                this.frameDrawn = true;
                repaint();
                serviceRepaints();
            }
        }
        catch (Exception e) {
        }
    }

    public void paint(Graphics g) {
        boolean bar = false;
        // Until run draws a first frame, paint shows the splash on white with the loading bar in
        // its lower position, and nothing else.
        if (!frameDrawn) {
            bar = true; 
            if (splashImage != null) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 128, 127);
                g.drawImage(splashImage, 64, 35, Graphics.HCENTER | Graphics.TOP); 
            }
            if (!loading) {
                drawLoadingBar(g, bar);
                return;
            } 
        }
        if (loading) {
            drawLoadingBar(g, bar);
            return;
        } else {
            // The first frame painted after loading ends drops the splash image, which also lets
            // keyPressed start accepting keys.
            splashImage = null;
        }

        if (map == null) return;
        if ((titleMode)) {
            g.fillRect(0, 0, 128, 95);
        } else {    
            map.draw(g);

            // Actors are clipped to the 95-pixel play area so they cannot draw over the HUD strip
            // below it.
            g.setClip(0, 0, 128, 95);
            g.setColor(0xffffff);
            renderer.beginFrame();
            // Walking drawOrder front to back, the renderer's layers are drawn up to each actor's
            // middle y before that actor, then once more with 0 after them all. The player is
            // hidden in screenState 6.
            for (int i = 0; i < actors.length; i++) {
                if (drawOrder[i] >= 0){ 
                    Actor a = actors[drawOrder[i]];
                    renderer.drawLayers(g, map,  a.posY-(a.height >> 1));
                    if (a.active && ((a ==player && screenState != 6)|| a != player)) {
                        a.draw(g);
                    }
                }
            }
            renderer.drawLayers(g, map,  0);
            g.setClip(0, 0, 128, 127);
            // The bar shows only for a living, damaged leader, and for the player only when
            // stateArg is 17. Fill width is health * size / maxHealth; example: health 5 of 10
            // with size 12 fills 6 pixels. The bar turns red when health is 1 or less and sprite
            // flag bit 0 is set.
            if (leader != null && leader.active && leader.health > 0  &&  leader.health != leader.maxHealth
                    && (leader != player || stateArg==17)) {
                if (leader.health <= 1 &&  (leader.sprite.flags & 1) == 1) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0x00ff00);
                }
                int size = 12;
                if (leader.controller!= null &&  leader.controller.large) {
                    size = 30; 
                }
                
                int x1 = map.toScreenX(worldToScreenX(leader.posX + leader.width / 2)) - (size / 2 - 2);
                g.fillRect(x1, 5, (leader.health * size / leader.maxHealth), 5);
                g.setColor(0xffffff);
                g.drawRect(x1 - 2, 3, size + 4, 8);
            }
        }
        // In a menu the bottom strip, title page and option label are redrawn every frame; in play
        // the HUD is redrawn only when needsRedraw is set.
        if (inMenu) {
            drawHud(g);
            if (titleMode) {
                drawTitle(g);
            }
            drawOptionLabel(g);
        } else {
            
            if (needsRedraw) {
                needsRedraw = false;
                drawHud(g);
            }
            // The same script test as in run: while a script entry shows, its overlay is drawn and
            // needsRedraw is set, so the HUD is repainted around it next frame.
            if (screenState != -1 && (screenState >= 4 || screenScripts[screenState] != null)) {
                drawOverlay(g);
                needsRedraw=true;
            }
        }
        if (toastStart > 0 && images[2] != null) {
            // Width is the text width plus 10, and 30 more when six icons 5 pixels apart precede
            // the text. Style 0 anchors the box at the right edge and any other style at the left.
            int width = smallFont.stringWidth(toastText) + 10;
            if (toastIcons) { 
                width += 3 * 2 * 5;
            }        
            g.setColor(0);
            int x;
            if (toastStyle == 0) {
                g.fillRect(128 - width, 0, width, toastHeight + 4);
                g.setColor(0x999999);
                g.fillRect(128 - width , toastHeight + 4, width, 2);    
                g.setColor(0xFFFFFF);
                g.setFont(smallFont);
                x = (128 - width) + 5;
            } else {
                g.fillRect(0, 0, width, toastHeight + 4);
                g.setColor(0x999999);
                g.fillRect(0 , toastHeight + 4, width, 2);    
                g.setColor(0xFFFFFF);
                g.setFont(smallFont);           
                x = 5;
            }
            if (toastIcons) {
                int count = 3 * 2;
                for (int i = 0; i < count; i++) {
                    g.drawImage(images[2],  x, toastHeight + 2, Graphics.LEFT|Graphics.BOTTOM);
                    x += 5;
                }
            }
            g.drawString(toastText, x, toastHeight + 2, Graphics.LEFT|Graphics.BOTTOM);   
        }
    }
    
    /**
     * The level argument is not read; this only wires TileMap to the canvas and sets the bar's
     * full scale to 100 units.
     */
    public void setupLoad(int level){
        TileMap.canvas = this;
        loadTotal = 100;
    }

    /**
     * Progress is clamped to loadTotal and painted synchronously, so the bar moves while a long
     * load blocks the loop. Outside a load the call does nothing.
     */
    public void advanceLoad(int i) {
        if(loading){
            loadProgress += i;
            if (loadProgress > loadTotal) {
                loadProgress = loadTotal;
            }
            repaint(0, 0, 128, 127);
            serviceRepaints();
        }
    }

    /**
     * The pack entry is read from byte 1: flags, start stage, start row and start column; four
     * script lists, each a count then big-endian shorts; the stage count; then per stage a skipped
     * byte, its map entry, a skipped byte, a cell count and four bytes per cell.
     */
    public void loadLevel(int levelNumber) {
        inputState = 0;
        loading = true;
        loadProgress = 0;
        setupLoad(levelNumber);
        levelIndex = levelNumber;
        stars=0;
        bonus=0;
        if (!renderer.ready) {
            renderer.prepare();
        }
        PackFile res = new PackFile("/res/pr");
        // The whole level record is read in one go and the pack is closed before parsing.
        byte[] bytes = res.readEntry(levelNumber);
        res.close();
        
        int pos = 1;
        advanceLoad(1);

        
        this.levelFlags = bytes[pos++];
        this.startStage = bytes[pos++];
        this.startRow = bytes[pos++];
        this.startColumn = bytes[pos++];
        
        screenScripts =new short[4][];
        for ( int i = 0; i < 4; i++) {
            byte count = bytes[pos++];
            if (count > 0 ) {
                screenScripts[i] =new short[count];                    
                for (int n = 0; n < count; n++) {
                    // The low byte is masked so it is not sign-extended into the high byte.
                    // Example: bytes 0x02 and 0x05 give 0x0205, which is flag 512 and message 5.
                    this.screenScripts[i][n] = (short)((bytes[pos++] << 8) | (bytes[pos++] & 0xFF));
                }
            }
        }
        this.stageCount = bytes[pos++];
        
        stageOrder =new short[stageCount];
        
        stageCells = new int[this.stageCount][];
        for (int i = 0; i < this.stageCount; i++) {
            // unused flag byte
            pos++;
            byte stage = bytes[pos++];
            stageOrder[i] = stage;
            // unused byte
            pos++;
            byte count = bytes[pos++];
            
            stageCells[i] =new int[count];                    
            for (int n = 0; n < count; n++) {
                // unused cell level byte
                pos++;
                byte column = bytes[pos++];
                byte destination = bytes[pos++];
                byte entry = bytes[pos++];
                // Packs three bytes into one int. triggerTransition reads the top byte back
                // through a byte cast, so -1 and -2 survive. Example: column -1 (0xFF),
                // destination 3, entry 2 give 0xFF0302.
                stageCells[i][n] = column << 16 | destination << 8 | entry;
            }
        }
        advanceLoad(1);
        // The player enters the first stage at the level's start cell.
        targetRow =  startRow;
        targetColumn = startColumn;
        messages = loadStrings(1 + levelNumber);                        
        advanceLoad(1);
        // Any level but 0 resets the cached tile set, so its first stage always loads tiles
        // afresh; level 0 keeps the cache and its stage can reuse matching tiles.
        if(levelNumber!=0) {
            currentLevelSet = -1;
        }
        loadStage(startStage);
        updateClock();
        subIndex = 0;
        screenState = 0;
        // The title backdrop also loads through level 0 in title mode, where script list 0 is not
        // started.
        if (!titleMode) {
            advanceScreen(true);
        }
        // The flag is cleared last, so every advanceLoad call above still paints the bar.
        loading = false;
    }
    
    /**
     * unloadStage runs first so the old stage's actors, triggers and sheet flags are gone before
     * new data is read.
     */
    public void loadStage(int stage) {        
        stageIndex = stage;

        unloadStage();        
        // Each stage has two pack entries: its map at twice its stageOrder value, and its actor
        // and trigger data right after it, read with readNext.
        int index = this.stageOrder[stage] << 1;
        PackFile res = new PackFile("/res/p" + levelIndex);
        byte[] mapdata = res.readEntry(index);
        advanceLoad(1);
        byte[] actorData = res.readNext();
        res.close();
        String path = null;
        advanceLoad(1);
        byte baseTile = mapdata[0];
        // When the stage shares the loaded base tile set, only the cell map is reloaded, and the
        // whole map is invalidated if it has animated tiles.
        if (currentLevelSet == baseTile) {
            map.loadMap(mapdata);
            if (TileMap.animatedTiles  != null) {
                map.invalidate(true);
            }
            advanceLoad(1);            
        } else {
            currentLevelSet = baseTile;
            // The tile pack's first entry holds the common tiles; entry baseTile holds the
            // animated tiles of the set when baseTile is above 0.
            res = new PackFile("/res/tl");
            byte[] fileTiles = res.readNext();
            byte[] animFileTiles = null;
            advanceLoad(1);
            
            // current stage
            if (baseTile > 0) {
                animFileTiles = res.readEntry(baseTile);
            }
            res.close();
        
            path = null;
            if (baseTile > 0) {
                path = "/res/ti" + (baseTile);
            }
        
            System.gc();
        
            // The old map is disposed and collected before the new one is built, so both never
            // hold tile memory at the same time.
            if (map != null) {
                map.dispose();
                map = null;
                System.gc();
            }
            map = new TileMap( 0, 0, 128, 95, true, false, true);
        
            map.loadTiles(fileTiles, animFileTiles, mapdata[0], "/res/ti0", path);
            animFileTiles = null;
            path = null;
            map.loadMap(mapdata);
            System.gc();
            advanceLoad(1);
        }
        this.mapPixelW = screenToWorldX(map.width);
        this.mapPixelH = screenToWorldX(map.height);

        // Actors read the map through this static field, so it must be updated before loadActors
        // runs.
        Actor.map = map;
        
        this.mapTilesW = screenToWorldX(map.width);
        this.mapTilesH = screenToWorldY(0);
        
        loadActors(actorData, 0);
        advanceLoad(1);
        System.gc();
        // The player is placed at the target cell, then put into the draw order.
        player.active = true;
        player.posX = columnToWorldX(targetColumn);
        player.posY = rowToWorldY(targetRow);
        // unloadStage reset drawOrder to -1, so this puts the player into the draw order afresh.
        insertActorOrder(0);
        advanceLoad(1);
        // The renderer is reset and rebuilt for the new map, and the static changed flag is raised
        // for it.
        renderer.reset();
        renderer.rebuild();
        Renderer.changed = true;
        advanceLoad(1);

        leader = null;
        nextSparkTime = 0;        
        updateClock();        
        // Entering the last stage of a level starts script list 1 when the level has one.
        if (stage == stageCount - 1  &&  screenScripts[1] != null) {           
            screenState = 1;
            subIndex = 0;
            advanceScreen(true);
        }
    }

    public void unloadStage() {
       // Clears the static trigger state and drops the stage's triggers, secondary actor and
       // non-kind-0 actors, so memory can be reclaimed before the next stage loads.
       Trigger.clearAll();

        if (triggers != null) {
            for (int i = triggers.length-1; i >= 0; i--) {
                triggers[i] = null;
            }
            triggers = null;
        }
        
        secondaryActor = null;
        
        // Slot 0 is skipped and actors of kind 0 are kept; each released actor also loses its
        // sprite, links and controller.
        for (int i = 1; i < actors.length; i++) {
            Actor a = actors[i];
            if (a != null && a.kind != 0) {
                a.sprite = null;
                a.linked = null;
                a.attached = null;
                a.controller = null;
                a.busy = false;
                a.active = false;
                a.counter = 0;
                actors[i] = null;
            }
        }
        for (int i = drawOrder.length-1; i >= 0; i--) {
            drawOrder[i] = -1;
        }
        
        System.gc();
        // Sheet 0 survives; the tile reference counts and image-needed flags start from zero, so
        // loadSpriteSheets recounts them for the new stage only.
        for (int i = 8; i > 0; i--) {
            sheetLoaded[i] = false;
        }
        for (int i = 22; i >= 0; i--) { 
            tileRefCount[i] = 0;
        }
        for (int i = 46; i >= 0; i--) {
            spriteNeeded[i] = false;
        }
    }
    
    public void loadActors(byte[] data, int pos) {
        
        // A new player is built only for the first stage of a level or when none exists; later
        // stages keep the same player and its state.
        if (player == null || stageIndex == 0) {
            player = new Actor();
            player.init(0, 0, 0, 0);
            focusActor = player;
            this.actors[0] = player;
    
            player.weapon = currentWeapon;       
            Sequence.player = player;
            Actor.player = player;
        }
        advanceLoad(1);
        // Each trigger record: a flag byte with bit 1 repeating and bit 0 enabled, x byte times 8,
        // y byte times 16, type, param, delay byte times 1000, and sprite sheet. Example: x byte
        // 10 gives posX 80.
        triggerCount = data[pos++];
        triggers = new Trigger[triggerCount];
        for (int i = 0; i < triggerCount; i++) {
            Trigger trig = new Trigger();
            triggers[i] = trig;
            trig.repeating = (data[pos] & 0x02) != 0;
            trig.enabled = (data[pos++] & 0x01) != 0;
            trig.posX = (short)(data[pos++] * 8);
            trig.posY = (short)(data[pos++] * 16);

            trig.type = data[pos++];
            trig.param = data[pos++];
            trig.delay = (short)(data[pos++] * 1000);
            trig.sheet = data[pos++];
            // Every sheet a trigger uses is flagged, so loadSpriteSheets loads it.
            sheetLoaded[trig.sheet] = true;

            // A 4-byte start sequence, a sequence count, then per sequence 4 bytes, a frame count
            // and 5 bytes per step, chained into a linked list from first.
            trig.start = new Sequence(data, pos);
            pos +=4;
            byte count = data[pos++];
            trig.sequences = new Sequence[count];
            for (int k = 0; k < count; k++) {
                trig.sequences[k] = new Sequence(data, pos);
                pos +=4;
                byte frames = data[pos++];
                ActionStep prev = null;
                for (int n = 0; n < frames; n++) {
                    ActionStep frame = new ActionStep(null, data, pos);
                    pos +=5;
                    if (prev == null) {
                        trig.sequences[k].first = frame;
                    } else {
                        prev.next = frame;
                    }                    
                    prev = frame;
                }
            }
        }
        advanceLoad(1);
        
        loadSpriteSheets();
    }
    
    public void loadSpriteSheets() {        
        // Sheets not flagged for this stage are released first and collected, so their memory is
        // free before new ones load.
        for (int i = 8; i >= 0; i--) {
            if (!sheetLoaded[i]) {
                spriteSheets[i] = null;
            }
        }    
        System.gc();
        // Title mode always needs sheet 6.
        if (titleMode) {
            sheetLoaded[6] = true;
        }
        SpriteSheet sheet;
        PackFile sprites = new PackFile("/res/sp");
        // Every flagged sheet, kept or new, adds its parts to tileRefCount, so the counts reflect
        // all sheets of this stage.
        for (int i = 0; i < 9; i++) {
            if (sheetLoaded[i]) {
                sheet = spriteSheets[i];
                if (sheet == null) {
                    sheet = new SpriteSheet(sprites,i);
                    spriteSheets[sheet.id] = sheet;
                }
                for (int k = sheet.partCount - 1; k >= 0; k--) {
                    tileRefCount[sheet.parts[k]]++;
                }
            }
        }
        sprites.close();
        sprites = null;
        advanceLoad(1);
        
        // Tile sets with no reference are dropped and collected before the tile pack opens;
        // missing ones are then read by index.
        for (int i = 22; i >= 0; i--) {
            if (tileRefCount[i] == 0) {
                tileSets[i] = null;
            }
        }    
        System.gc();

        PackFile t = new PackFile("/res/bp");
        
        for (int i  = 0; i < 23; i++) {
            if (tileRefCount[i] != 0 && tileSets[i] == null) {
                tileSets[i] =new TileSet(t, i);
            }
        }
        t.close();
        t = null;
        advanceLoad(1);

        // Sheets are loaded only after every referenced tile set exists.
        for (int i = 8; i >= 0; i--) {
            if (sheetLoaded[i]) {
                spriteSheets[i].load();
            }
        }

        // The player's sprite is set once, from sheet 0, the first time it has none.
        if (actors[0] != null && actors[0].sprite == null) {
            actors[0].setSprite(spriteSheets[0]);
        }
        advanceLoad(1);

        loadSpriteImages();
    }

    public void loadSpriteImages() {
        // Images and masks no longer flagged as needed are released before the packs are opened.
        for (int i = 46; i >= 0; i--) {
            if (!spriteNeeded[i]) {
                if (spriteImages[i] != null) {
                    spriteImages[i] = null; 
                    spriteMasks[i] = null;
                }
            }
        }
        System.gc();
        PackFile sprites = null;
        // One 2096-byte buffer is reused for every image and mask entry read below.
        byte[] r = new byte[2096];
        int size = 0;
        int last = -1;
        sprites = new PackFile("/res/spI");
        advanceLoad(1);
        for (int i = 0; i < 47; i++) {
            if (spriteNeeded[i] && spriteImages[i] == null) {
                // The entry right after the last one read comes from readNext without a seek. Any
                // other entry is read by index.
                if (i == last + 1) {
                    size = sprites.readNext(r);
                } else {
                    size = sprites.readEntry(i, r);
                }
                spriteImages[i] =  Image.createImage(r, 0, size);
                last = i;
                advanceLoad(1);
            }
        }
        if (sprites != null) {
            sprites.close();
        }
        size = -1;
        last = -1;
        sprites = new PackFile("/res/spIM");
        // Masks come from a second pack with the same entry indices, read in the same in-order or
        // seek-by-index way.
        for (int i = 0; i < 47; i++) {
            if (spriteNeeded[i] && spriteMasks[i] == null) {
                if (i == last + 1) {
                    size = sprites.readNext(r);
                } else {
                    size = sprites.readEntry(i, r);
                }
                spriteMasks[i] =  Image.createImage(r, 0, size);
                last = i;
                advanceLoad(1);
            }
        }
         sprites.close();
         sprites = null;
         size=-1;
        r = null;
        advanceLoad(1);
        System.gc(); 
    }
    
    /**
     * Runs only while images[11] is missing; in play, slots 10 and 11 are never loaded, so each
     * pause reloads the menu images and frees the HUD set.
     */
    public void loadHudIcons() {
        if (images[11] == null) {
            for (int i = 0; i < 10; i++) {
                images[i] = null; 
            }
            System.gc();
            PackFile ui = new PackFile("/res/aU");
            // Entries are read in order, so skip keeps the pack position aligned with i when a
            // slot is already present or is 10 or 11 outside title mode.
            for (int i = 10; i < 18; i++) {
                if (images[i]== null  && (i  > 11 || titleMode)) {
                    images[i] = Image.createImage(ui.readNext(), 0, ui.data.length);
                } else {
                    ui.skip();
                }
                System.gc();             
            }
            ui.close();
            ui = null;
        }        
    }

    public void loadCommonImages() {
        // Slot 0 stands for the whole HUD group; it is null again after loadHudIcons, which makes
        // resumeGame reload the group.
        if (images[0] != null) {
            return;
        }
        System.gc();
        PackFile res = new PackFile("/res/aG");
        // The first two entries are raw data: seven x,y byte pairs for the weapon indicators, then
        // the renderer's overlay data.
        slotPositions = res.readNext();
        Renderer.overlayData = res.readNext();
        res.data = null;
        System.gc();
        // Ten images follow, each read into a reusable 4096-byte buffer.
        byte[] data = new byte[4096];
        for (int i = 0; i < 10; i++) {
            if (images[i]== null) {
                int size = res.readNext(data);
                images[i] = Image.createImage(data, 0, size);
                System.gc(); 
            } else {
                res.skip();
            }
            System.gc();        
        }
        data = null;
        res.close();
        res = null;
        System.gc(); 
    }
    
    protected void keyRepeated(int keyCode) {}

    /**
     * Keys are ignored while loading or while the splash is still up. In menus they go to
     * handleMenuKey; during a script, fire, 5 or key -69 steps the script.
     */
    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        if (keyCode != -99) {
            lastGameAction = getGameAction(keyCode);
        } else {
            lastGameAction = 0;
        }
        if (loading || splashImage != null) {
            return;
        }
        if (inMenu) {
            handleMenuKey(keyCode);
        } else if (keyCode != -99 && screenState != -1) {
            if (lastGameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == -69) {
                advanceScreen(false);
            }
        } else if (lastGameAction != 0 && lastGameAction < 9
                && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR && keyCode != -99) {
            switch (lastGameAction) {
                case Canvas.UP:
                    inputState |= 0x02;
                    break;
                case Canvas.LEFT:
                    inputState |= 0x08;
                    break;
                case Canvas.RIGHT:
                    inputState |= 0x10;
                    break;
                case Canvas.DOWN:
                    inputState |= 0x04;
                    break;
                case Canvas.FIRE:
                    inputState |= 0x01;
                    break;
            }  
        } else {  
            // Raw keys cover keys with no game action: -99 pauses, and number keys map to
            // directions, with corners setting two bits. Example: KEY_NUM1 sets up and left, 0x0A.
            switch (keyCode){
                case -99:
                    showPauseScreen();
                    break;
                case Canvas.KEY_POUND:
                    inputState |= 0x40;
                    break;
                case Canvas.KEY_STAR:
                    inputState |= 0x20;
                    break;
                case Canvas.KEY_NUM1:
                    inputState |= 0x02;
                    inputState |= 0x08;
                    break;
                case Canvas.KEY_NUM2:
                    inputState |= 0x02;
                    break;
                case Canvas.KEY_NUM3:
                    inputState |= 0x02;
                    inputState |= 0x10;
                    break;
                case Canvas.KEY_NUM4:
                    inputState |= 0x08;
                    break;
                case Canvas.KEY_NUM5:
                    inputState |= 0x01;
                    break;
                case Canvas.KEY_NUM6:
                    inputState |= 0x10;
                    break;
                case Canvas.KEY_NUM7:
                    inputState |= 0x04;
                    inputState |= 0x08;
                    break;
                case Canvas.KEY_NUM8:
                    inputState |= 0x04;
                    break;
                case Canvas.KEY_NUM9:
                    inputState |= 0x04;
                    inputState |= 0x10;
                    break;
            }  
        }
    }
    
    /**
     * The exact mirror of keyPressed: each key clears the bits its press set. Example: releasing
     * KEY_NUM9 clears down and right.
     */
    protected void keyReleased(int keyCode) {
        lastKey = 0;
        lastGameAction=0;
        if (inMenu) {
            return;
        }
         int gameAction=0;
         if (keyCode != -99) {
             gameAction = getGameAction(keyCode);
         }
        // Pound, star, -99 and keys with no direction or fire action take the raw-key path,
        // matching how keyPressed set them.
        if (gameAction == 0  || gameAction > 8 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR || keyCode == -99) {
            if (keyCode == Canvas.KEY_POUND) {
                inputState &= ~0x40;
            }
            else if (keyCode == Canvas.KEY_STAR) {
                inputState &= ~0x20;
            }
            else if (keyCode == Canvas.KEY_NUM1) {
                inputState &= ~0x02;
                inputState &= ~0x08;
            }
            else if (keyCode == Canvas.KEY_NUM3) {
                inputState &= ~0x02;
                inputState &= ~0x10;
            }
            else if (keyCode == Canvas.KEY_NUM7) {
                inputState &= ~0x04;
                inputState &= ~0x08;
            }
            else if (keyCode == Canvas.KEY_NUM9) {
                inputState &= ~0x04;
                inputState &= ~0x10;
            }
            else if (keyCode == Canvas.KEY_NUM2) {
                inputState &= ~0x02;
            }
            else if (keyCode == Canvas.KEY_NUM8) {
                inputState &= ~0x04;
            }
            else if (keyCode == Canvas.KEY_NUM4) {
                inputState &= ~0x08;
            }
            else if (keyCode == Canvas.KEY_NUM6) {
                inputState &= ~0x10;
            }
            else if (keyCode == Canvas.KEY_NUM5) {
                inputState &= ~0x01;
            }
        } else {
            switch (getGameAction(keyCode)){                
                case Canvas.UP:
                    inputState &= ~0x02;
                    break;
                case Canvas.LEFT:
                    inputState &= ~0x08;
                    break;
                case Canvas.RIGHT:
                    inputState &= ~0x10;
                    break;
                case Canvas.DOWN:
                    inputState &= ~0x04;
                    break;
                case Canvas.FIRE:
                    inputState &= ~0x01;
                    break;
            }
        }
    }
    
    /**
     * Fills five digits by repeated subtraction from 10000 down to 1, then a sixth digit that is
     * always '0'. Example: score 1234 gives "012340", so the HUD shows ten times the stored score.
     */
    private void formatScore() {
        int n = score;
        byte c = 0;
        byte p = 0;
        for (int i = 10000; i > 0; i = i / 10) {
            while (n >= i) {
                c++; 
                n = n - i;
            }
            digits[p++] = (char) (c + 48);
            c = 0; 
        } 
        digits[p] = 0x30;
    }

    /**
     * -69 activates the selected item and -99 quits at once; arrow keys move or change options,
     * and the strip below is repainted afterwards.
     */
    public void handleMenuKey(int keyCode){
        needsRedraw=true;
        if (keyCode == -69) {
            activateItem();
        } else if (keyCode == -99) {
            quitApp();            
        } else if (labels != null) {
            int gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case Canvas.UP:
                    // Up steps back over disabled items and wraps to the last label. Example on
                    // the title menu, with 0, 2, 3 and 4 enabled: from 0 it goes to -1, wraps to
                    // 7, then skips 7, 6 and 5 to land on 4.
                    selectedItem--;
                    while (selectedItem >=0 && !itemEnabled[selectedItem]) {
                        selectedItem--;
                    }
                    if (selectedItem < 0) {
                        selectedItem = (byte)(labels.length - 1);
                    }
                    while (selectedItem >=0 && !itemEnabled[selectedItem]) {
                        selectedItem--;
                    }
                    break;
                case Canvas.LEFT:
                    case Canvas.RIGHT:
                    // Item 4 toggles sound. For item 3, the option index is kept below
                    // unlockedLevels, so only the unlocked levels can be chosen. Example: with
                    // unlockedLevels 2, moving right from "2" wraps to "1".
                    if (options[selectedItem] != null) {
                        if (gameAction == Canvas.RIGHT) {
                            optionIndex[selectedItem]++;
                            if (optionIndex[selectedItem] >= options[selectedItem].length) {
                                optionIndex[selectedItem] = 0;
                            }
                        } else {
                            optionIndex[selectedItem]--;
                            if (optionIndex[selectedItem] < 0) {
                                optionIndex[selectedItem] = (byte)(options[selectedItem].length - 1);
                            }
                        }
                    }
                    // Item 4 flips sound along with its shown option; turning it on plays sound 4
                    // as feedback.
                    if (selectedItem == 4) {
                        soundOn = !soundOn;
                          if (soundOn) {
                              playSound(4);                                  
                          } else {
                              stopSound();
                          }
                      }  else     if (selectedItem == -5) {
                          vibrateOn = !vibrateOn;                        
                          vibrate(50, 300);
                      } else if(selectedItem == 3) {
                          if (optionIndex[selectedItem] >= unlockedLevels) {
                              optionIndex[selectedItem] = (gameAction == Canvas.RIGHT) ? 0 : (byte)(unlockedLevels - 1);
                          }
                      }
                    break;
                case Canvas.DOWN:
                    // Down steps forward past disabled items and wraps to 0. Example: from 4,
                    // items 5 to 7 are disabled, index 8 reaches labels.length and selection
                    // returns to 0.
                    selectedItem++;
                    while (selectedItem < itemEnabled.length && !itemEnabled[selectedItem]) {
                        selectedItem++;
                    }
                    if (selectedItem >= labels.length) {
                        selectedItem = 0;
                    }
                    while (selectedItem < itemEnabled.length && !itemEnabled[selectedItem]) {
                        selectedItem++;
                    }
                    break;
                case Canvas.FIRE:
                    activateItem();
                    break;
            }
        }
        repaint(0, 0, 128, 127);
    }
    
    /**
     * Item 0 quits, 1 resumes, 2 queues a new game at level 0, 3 queues one at the chosen level,
     * and 4 steps the sound option back and flips soundOn.
     */
    public void activateItem() {
        switch (selectedItem) {
            case -5:
                optionIndex[selectedItem]--;
                if (optionIndex[selectedItem] < 0) {
                    optionIndex[selectedItem] = (byte)(options[selectedItem].length - 1);
                }
                vibrateOn = !vibrateOn;                        
                vibrate(50,300);
                break;
            case 0:
                    quitApp();
                break;
            case 1:
                resumeGame();
                break;
            // On the title menu resumeGame does nothing, so the queued action 5 or 6 is what
            // starts play.
            case 2:
                resumeGame();
                pendingAction = 5;
                actionArg = 0;
                break;
                case 3:
                    resumeGame();
                    pendingAction = 6;
                    // The level option's index is the level number; the menu keeps it below
                    // unlockedLevels.
                    actionArg = optionIndex[selectedItem];
                    break;
            case 4:
                optionIndex[selectedItem]--;
                if (optionIndex[selectedItem] < 0) {
                    optionIndex[selectedItem] = (byte)(options[selectedItem].length - 1);
                }
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(4);                                  
                } else {
                    stopSound();
                }
                break;
        }
    }

    /**
     * Steps through title pages every 4000 ms of game time. returnToMenu sets titleStage to -1 and
     * stageStartTime to 0, so the first call moves to 0, which falls through to page 1.
     */
    public void drawTitle(Graphics g) {        
        g.setColor(0x000000);
        g.setFont(smallFont);
        if ((gameTime - stageStartTime) >= 4000) {
            ++titleStage;
            stageStartTime = gameTime;
        }
        switch (titleStage) {
        case 0:
            titleStage = 1;
        // Pages 1 and 2 show an image, or move on to the next page when that image is not loaded.
        case 1:
            if (images[11] == null) {
                titleStage++;
            } else {
                g.drawImage(images[11],  64 - (images[11].getWidth() >> 1), 15, Graphics.LEFT|Graphics.TOP);
            }
            break;
        case 2:
            if (images[10] == null) {
                titleStage++;
            } else {
                g.drawImage(images[10],  64, -2, Graphics.HCENTER|Graphics.TOP);
            }
            break;
        case 3:
            drawText(g, texts[11], 64, 5, Graphics.HCENTER | Graphics.TOP, 0xffffff);
            for (int i = 0; i < 5; i++) {
                // The extra "0" matches the HUD, which shows scores times ten.
                drawText(g, highScores[i] + "0", 60, 33+i*12, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
            }
            break;
        case 4:
        {
            int y = 18;
            drawText(g, texts[19], 64, 5, Graphics.HCENTER | Graphics.TOP, 0xffffff);
            drawText(g, texts[21], 20, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFF);
            y+= 10;
            drawText(g, texts[23], 20, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFF);
            y+= 10;
            drawText(g, texts[20], 20, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFF);
            y+= 10;        
            drawText(g, texts[24], 20, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFF);                       
            y+= 10;
            drawText(g, texts[22], 20, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFF);
            y+= 10;        
            drawText(g, texts[25], 20, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFF);                       
            y+= 10;
            drawText(g, texts[26], 20, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFF);                       
            break;
        }
        case 5:
            drawText(g, texts[28], 64, 10, Graphics.HCENTER | Graphics.TOP, 0xffffff);
            drawText(g, texts[29], 64, 30, Graphics.HCENTER | Graphics.TOP, 0xffffff);                       
            drawText(g, texts[30], 64, 45, Graphics.HCENTER | Graphics.TOP, 0xffffff);
            drawText(g, texts[31], 64, 55, Graphics.HCENTER | Graphics.TOP, 0xffffff);                       
            drawText(g, texts[32], 64, 65, Graphics.HCENTER | Graphics.TOP, 0xffffff);                       
            break;
        case 6:
            // Page 6 restarts the cycle only at the moment it begins, going back to page 0.
            if (stageStartTime == gameTime) {
                titleStage = 0;
                repaint();
            }
            break;
        case 7:
            titleStage =-1;
            stageStartTime = 0;
            break;      
        }
    }
    
    /**
     * Arrows show only when the item has more than one option. For item 3, unlockedLevels must
     * also be above 1.
     */
    public void drawOptionLabel(Graphics g) {
        String label = labels[selectedItem];        
        if (options[selectedItem] != null) {
            // The selected option replaces the %U token in the label; items without options show
            // the label unchanged.
            label = substituteToken(label, options[selectedItem][optionIndex[selectedItem]]);
        }
        int w = largeFont.stringWidth(label);
        g.setFont(largeFont);
        g.setColor(0xFFFFFF);
        g.drawString(label,  64 -(w>>1), 104, Graphics.LEFT|Graphics.TOP);
        // Images 14 and 15 sit above and below the label; 16 and 17 are placed beside it, 3 and 2
        // pixels clear of its edges.
        g.drawImage(images[14],  64  -(images[14].getWidth()  >> 1), 104,  Graphics.LEFT|Graphics.BOTTOM);   
        g.drawImage(images[15],  64  -(images[15].getWidth()  >> 1), 119,  Graphics.LEFT|Graphics.TOP);  
        if (options != null && options[selectedItem] != null && options[selectedItem].length != 1&& (selectedItem!=3 || unlockedLevels > 1)) {
            int y = largeFont.getHeight() >> 1;
            g.drawImage(images[16],  64  -(w>>1) - 3 , 104  + y, Graphics.RIGHT | Graphics.VCENTER);  
            g.drawImage(images[17],  64  +(w>>1) + 2, 104  + y,  Graphics.LEFT|Graphics.VCENTER);    
        }    
    }
    
    public void drawHud(Graphics g) {
        g.setClip(0,0,128,127);
        // The menu strip is a black 32-pixel bar under the play area; without images[13], the
        // right corner is images[12] drawn mirrored.
        if (inMenu) {
            g.setColor(0x000000);
            g.fillRect(0, 95, 128, 32);   
            g.setColor(0xEECC44);
            g.drawLine(0, 95, 128, 95); 
            g.setColor(0xDD5500);
            g.drawLine(0, 96, 128, 96); 
            g.setColor(0xDD7700);
            g.drawLine(3,  126,  125, 126);
            if(images[12] != null) {
                g.drawImage(images[12], 1, 95,  Graphics.LEFT|Graphics.TOP);  
                if (images[13] != null) {
                    g.drawImage(images[13], 128, 95,  Graphics.RIGHT|Graphics.TOP); 
                } else {
                    g.setClip(0,0, 128, 127);
                    drawImageMirrored(g, images[12], 126, 95, Graphics.RIGHT|Graphics.TOP, -1);
                }
            }
        } else {
            g.drawImage(images[0], 0,  95, Graphics.LEFT | Graphics.TOP);  
            if (screenState != -1 && screenState < 4) {
                int icon = -1;
                // During a script the entry's flags choose an icon: 256 shows images[3], 512 shows
                // images[9].
                if (this.entryFlags == 256) {
                    icon = 3; 
                } else if (this.entryFlags == 512) {
                    icon = 9; 
                }
                if (icon != -1) {
                    g.drawImage(images[icon], 92, 97, Graphics.LEFT | Graphics.TOP);  
                }
            }
            g.setColor(0x000000);
            // Black covers 3 pixels per missing health point of a 10-point gauge. Example: health
            // 7 covers 9 pixels.
            g.fillRect(123,  97,  4,  (10 - focusActor.health) * 3);
            formatScore();
            int x =49;
    
            // images[1] is a strip of 4-pixel digits; clipping a 4-pixel window and shifting the
            // strip left by 4n shows digit n. Example: digit 3 draws the strip at x - 12.
            for (int i = 0; i < digits.length; i++) {
                int n = (digits[i] - 0x30);
                g.setClip(x,  103,  4,  10);
                g.drawImage(images[1],  x - 4 * n, 103, Graphics.LEFT | Graphics.TOP);  
                x+=5;            
            }
            g.setClip(71,  116,  4,  10);
            g.drawImage(images[1],  71 - 4 * lives, 116, Graphics.LEFT | Graphics.TOP);  
            g.setClip(0,0, 128, 127);
            if(weaponSlots != null) {
                // The current weapon's slot value gives its ammo icons; values below 0 or above 6
                // show a full row of 6.
                int count = weaponSlots[currentWeapon];
                if (count < 0 || count > 6) {
                    count = 6;
                }
                for (int i = 0; i < count; i++) {
                       g.drawImage(images[2],  4 + i * 5 , 117, Graphics.LEFT | Graphics.TOP);                
                }
            }
            int color = 0;
    
            // The current weapon's indicator is green, other non-empty slots orange, and empty
            // ones are left undrawn.
            for (int i = 0; i < 7; i++) {
                if(i == currentWeapon)    {
                    color = 0x00FF00;
                } else if(weaponSlots[i] != 0) {
                    color = 0xFF8800;
                }
                if (color != 0) {
                    g.setColor(color);
                    g.fillRect(slotPositions[i << 1],  95 + slotPositions[(i <<1) + 1], 3, 3);
                    color = 0;
                }
            }
         }
     } 

    /**
     * The fill is 107 pixels at full progress; example: 5 of 10 gives 53. bar true draws it at the
     * bottom, under the splash; false draws it higher, over the play area.
     */
    public void drawLoadingBar(Graphics g, boolean bar) {
        g.setClip(0,0,128,127);
        int x = 0;
        if (loadTotal != 0 ) {
            x = 107 * loadProgress / loadTotal;
        }
        if (bar) {
             g.setColor(0xFFFFFF);
             g.fillRect(5,  97, 118, 16);
                g.setColor(0x224488);
            g.drawRect(8,  100, 112, 10);
            g.fillRect(11, 103, x, 5);
        } else {
             g.setColor(0xFFFFFF);
             g.fillRect(5,  82, 118, 16);
            g.setColor(0x224488);
            g.drawRect(8,  85, 112, 10);
            g.fillRect(11, 88, x, 5);
         }
     }
    
    /**
     * Draws the hint named by a '$' script entry: actor is the digit after '$' and type the
     * character after it. Each hint ends itself by calling advanceScreen once its time runs out.
     */
    public void drawHint(Graphics g, int actor, char type) {
        Image img = null;
        // Type 'L' flashes texts[8] at a random spot for 5 seconds, with no image.
        if (type == 'L') {
            if (gameTime > nextSparkTime) {
                sparkX = Math.abs(Sequence.random.nextInt()) % 128;
                sparkY = Math.abs(Sequence.random.nextInt()) % 95;
                nextSparkTime = gameTime + 250;
            }
            g.drawString(texts[8], sparkX, sparkY, Graphics.LEFT | Graphics.TOP);
            if (hintTime == 0) {
                hintTime = gameTime + 5000;
            } else if (gameTime > hintTime) {
                hintTime = 0L;
                advanceScreen(false);
            }
            return;
        } else {
            // Target 0 is the focus actor, 1 the secondary actor and 2 none; with no target the
            // hint sits at the map point 422, 36.
            Actor target = focusActor;
            if (actor == 1) {
                target = secondaryActor; 
            } else if (actor == 2) {
                target = null; 
            }
            if (target == null) {
                sparkX = map.toScreenX(422);
                sparkY = map.toScreenY(36);
            } else {                        
                 sparkX =  map.toScreenX(worldToScreenX(target.posX)) + (target.sprite.width>>1);
                 sparkY = map.toScreenY(worldToScreenY(target.posY)) - target.sprite.height;
            }
            int idx = -1;
            switch (type) {
                case '!':
                    idx = 7;
                    break;
                case 'S':
                case 'M':
                    idx = 4;
                    break;
                case 'P':
                    idx = 5;
                    break;
            }
            if (idx >= 0) {
                img = images[idx];
            }
        }
        // The hint blinks 400 ms on and 100 ms off; hintTime 0 means the 3-second limit has not
        // started yet.
        if (gameTime > blinkTime) {
            blinkOn = !blinkOn;
            blinkTime = gameTime + (blinkOn ? 400 : 100); 
        }
        if (hintTime == 0) {
            hintTime = gameTime + 3000;
        } else if (gameTime > hintTime) {
            blinkOn = false;
            hintTime = 0L;
            advanceScreen(false);
        }
        if (blinkOn && img != null) {
            g.drawImage(img, sparkX, sparkY,  Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws the current script entry. Plain messages stop the loop, so the bubble stays put until
     * a key calls advanceScreen, which restarts it; '$' hints keep the loop running for their
     * timers.
     */
    public void drawOverlay(Graphics g) {        
        if (message == null) {  
            message = new StringBuffer();              
            switch(screenState) {
                  case 6:
                      message.append(playerName);
                      break;
                case 4:
                      message = null;
                      break;
                  default:                                    
                      int textIndex = (screenScripts[screenState][subIndex] & 0xff);                    
                    message.append(messages[textIndex]);
                    break;
            }
            if (message == null || message.charAt(0) != '$') {
                stopLoop();
            }
        }
        // Entry flag 512 places the camera by the player's offset from the secondary actor, or
        // from the fixed point 422 when there is none.
        if (entryFlags == 512) {
            if (secondaryActor != null) {
                cameraX = worldToScreenX(player.posX - secondaryActor.posX);
            } else {
                cameraX = worldToScreenX(player.posX) - 422;
            }
          } else {
             focusActor.centerCamera();
          }

         if (message != null && message.length() > 0 && message.charAt(0) == '$') {
             int id = message.charAt(1) - 0x30;
             char action = message.charAt(2);
             drawHint(g, id, action);
         } else {
             // The summary shows stars and bonus at 500 points each and their sum; advanceScreen
             // adds a tenth of that sum to score, since score is shown times ten.
             if (screenState == 4) {
                 
                 String s = substituteToken(texts[33], "" + (levelIndex+1));                 
                 int color = 0xFFFFFF;
                 g.setFont(smallFont);
                 int y = 5;
                 drawText(g, s, 64, y, Graphics.HCENTER | Graphics.TOP, color);
                 y = 25;
                 drawText(g, substituteToken(texts[34], "" + stars), 10, y, Graphics.LEFT | Graphics.TOP, color);
                 drawText(g, "" + (stars * 500), 118, y, Graphics.RIGHT | Graphics.TOP, color);

                 drawText(g, substituteToken(texts[35], "" + bonus), 10, y+=15, Graphics.LEFT | Graphics.TOP, color);
                 drawText(g, "" + (bonus * 500), 118, y, Graphics.RIGHT | Graphics.TOP, color);
                 g.setColor(color);
                 g.fillRect(10, y+=15, 108, 3);
                 drawText(g, texts[41], 10, y+=15, Graphics.LEFT | Graphics.TOP, color);
                 drawText(g, "" + (bonus * 500 + stars * 500), 118, y, Graphics.RIGHT | Graphics.TOP, color);
             }
             else if (message != null && message.length() > 0) {
                 drawBubble(g,  64, 84, message.toString(), true, true, 102, 90);
             }
         }
        map.redrawMode = 8;
    }
    
    /**
     * Keeps drawOrder sorted by falling posY: the new index goes before the first actor with a
     * lower y, or into the first free slot, and later entries shift back until a -1 is moved.
     * Example: order 2 (y 50), 3 (y 20), -1; inserting 4 with y 30 gives 2, 4, 3.
     */
    public void insertActorOrder(int idx) {
        boolean found = false;
        byte next = -1, moved = (byte)idx;
        for (int i = 0; i < drawOrder.length; i++) {
            if (found == false && drawOrder[i] < 0) {
                drawOrder[i] = (byte)idx;
                break;
            }
            if (found == false && i>=0 && actors[drawOrder[i]].posY<actors[idx].posY) {
                next = drawOrder[i];
                drawOrder[i] = (byte)idx;
                found = true;
            } else if (found) {
                    moved = next;
                    next = drawOrder[i];
                    drawOrder[i] = moved;
                    if (moved < 0)
                        break;
            }
        }
    }

    /**
     * Moves one actor after its y changed: if the actor ahead has a lower y it moves forward, else
     * if the one behind has a higher y it moves back, swapping one slot at a time until the
     * neighbours are in order again or it reaches a bound.
     */
    public void sortActor(int idx) {
        boolean go = false;
        int dir = 0;
        int pos = -1;
        int y = actors[idx].posY;
        for (int i = actors.length - 1; i >= 0; i--) {
            if (drawOrder[i] == idx) {
                if (i > 0 && actors[drawOrder[i - 1]].posY < y) {
                    go = true;
                    dir = -1;
                    pos = i;
                } else if (i < actors.length-2 &&  drawOrder[i + 1] >= 0 && actors[drawOrder[i + 1]].posY > y) {
                    go = true;
                    dir = 1;
                    pos = i;
                }
            }
        }
        while (go) {
            byte next = drawOrder[pos];
            drawOrder[pos] = drawOrder[pos + dir];
            drawOrder[pos + dir] = next;
            pos += dir;
            if (pos == 0 || pos == actors.length - 2) {
                go = false;
            } else if (actors[drawOrder[pos - 1]].posY >= y) {
                go = false;
            } else if (drawOrder[pos + 1] < 0 || actors[drawOrder[pos + 1]].posY <= y) {
                go = false;
            }
        }            
    }

    /**
     * Closes the gap left by idx by shifting later entries forward one slot, then frees the last
     * slot.
     */
    public void removeActor(int idx) {
        boolean found = false;
        for (int i = 0; i < actors.length - 1 ; i++) {
            if (found || drawOrder[i] == idx) {
                drawOrder[i] = drawOrder[i + 1];
                found = true;
            }
        }                   
        drawOrder[drawOrder.length-1] = -1;
    }

    /**
     * Order matters: loadLevel creates the player, so health, weapon and state are set only after
     * it.
     */
    public void startGame(int level) {
        if (map != null) {
            map.clear();
            System.gc();
        }
        setSoftKeyLabel(null);
        message = null;
        screenState = -1;
        titleMode = false;
        inMenu = false;
        loadCommonImages();
        loadLevel(level);
        lives = 2;
        player.health = 10;
        currentWeapon = 0;

        player.weapon = currentWeapon;
        player.setState(0, true, false);
        // Bits 4, 8, 16, 32 and 64 of levelFlags fill slots 2 to 6 with 6 ammo. Example:
        // levelFlags 0x0C fills slots 2 and 3 and empties the rest.
        int bit = 4;
        weaponSlots[0] = -1;
        weaponSlots[1] = -1;
        for (int i = 2; i < weaponLevels.length; i++) {
            if ((levelFlags & bit) == bit) {
                weaponSlots[i] = 6;
            } else {
               weaponSlots[i] = 0; 
            }
            bit = bit << 1;
        }
        setSoftKeyLabel(texts[38]);
        score = 0;
        needsRedraw = true;
        paused = false;
        nextAction = -1;
        System.gc();
        map.start();
    }    

    /**
     * Loads level 0 in title mode as the backdrop behind the title pages and builds the title
     * menu.
     */
    public void returnToMenu() {
        setSoftKeyLabels(null, null);
        if (map != null) {
            map.clear();
        }
        titleMode = true;
        this.inMenu = true;
        this.needsRedraw = true;
        this.stateArg = 0;
        tick = 0;
        loadHudIcons();
        setMenuItems(0);
        lives = 2;
        score = 0;
        loadLevel(0);
        renderer.reset();
        player.setState(0, true, false);
        System.gc();
        map.start();
        setSoftKeyLabels(texts[39], texts[4]);
        updateClock();
        // stageStartTime 0 with titleStage -1 makes the next drawTitle call begin at page 1.
        stageStartTime = 0;
        titleStage = -1;
    }

    /**
     * The time is noted so resumeGame can drop the paused span from the game clock. The menu is
     * painted once, then the loop stops, so key handling drives all repainting.
     */
    public void showPauseScreen() {
        pauseStart = System.currentTimeMillis();
        loadHudIcons();
        setSoftKeyLabels(texts[39], texts[4]);
        setMenuItems(1);
        inMenu = true;  
        titleMode = false;
        this.needsRedraw = true;
        repaint(0, 0 , 128, 127);
        serviceRepaints();
        stopLoop();
    }

    public void resumeGame() {
        if (!this.titleMode) {
            loadCommonImages();
            this.inMenu = false;    
            this.needsRedraw = true;
            inputState = 0;
            setSoftKeyLabel(texts[38]);
            // Adding the pause span to pausedTime keeps gameTime from jumping forward on resume.
            pausedTime += (System.currentTimeMillis() - pauseStart);
            // The loop restarts only when no script entry is waiting; otherwise the next key press
            // through advanceScreen restarts it.
            if (screenState == -1 || screenState < 4 && screenScripts[screenState] == null) {
                startLoop();
            }
        }
    }

    public void quitApp() {
        owner.destroyApp(true);
    }

    /**
     * Moves the player to another stage. trigger -1 checks the current stage's exit cells; any
     * other value is the destination stage itself. Nothing happens on the last stage, for trigger
     * 10, or when the chosen destination is 10.
     */
    public void triggerTransition(int trigger) {
        boolean go = false;
        if (stageIndex != stageCount - 1 && trigger != 10) { 
            int exitCell = 0;
            if (trigger == -1) {  
                byte column;
                int playerColumn;
                // Column -1 is the left exit, taken when the player is in the left half; -2 is the
                // right exit for the right half; with forceTurn set, a cell at the player's column
                // or the next one is taken instead.
                for (int i = stageCells[stageIndex].length - 1; i >= 0 && go==false; i--) {
                    exitCell = stageCells[stageIndex][i];
                    column = (byte)((exitCell & 0x00FF0000) >> 16);
                    playerColumn = worldToColumn(player.posX);
                    go = ((column == -1) && (playerColumn < (map.columns >> 1)) && !forceTurn)
                        || ((column == -2) && (playerColumn > (map.columns >> 1)) && !forceTurn)
                        || (column >= playerColumn && column <= playerColumn + 1 && forceTurn);
                }
                forceTurn = false;
            }
            if (go || trigger != -1) {
                // Both stage and entry come from the matched cell: its middle byte is the stage
                // and its low byte the entry index in the new stage. Example: cell 0xFF0302 leads
                // to stage 3, entry 2.
                int stage = (trigger == -1) ? ((exitCell & 0x0000FF00)>>8) : trigger;
                if (stage == 10) {
                    return;
                }
                inputState = 0;
                int savedY = player.posY;
                setSoftKeyLabel(null);
                loading = true;
                loadProgress = 0;            
                loadTotal = 10;
                loadStage(stage);  
                loading = false;
                this.needsRedraw = true;
                // An explicit trigger to stage 0 uses the level's start cell.
                if (stage == 0 && trigger != -1) {
                    targetColumn = startColumn;
                    targetRow = startRow;
                } else {
                    int idx = (trigger == -1) ? (exitCell & 0x000000FF) : 0;                
                    targetColumn = (byte)((stageCells[stage][idx] & 0x00FF0000) >> 16);
                    // For an entry with a real column, the player stands in the topmost row whose
                    // tile type is 0.
                    if (targetColumn >= 0) {
                        for (int row = 0; row < map.rows; row++) {
                            int cell = map.cells[row][targetColumn] & map.cellMask;
                            byte tileType = map.tileTypes[cell];
                            if (tileType == 0) {
                                targetRow = row;
                                break;
                            }
                        }
                        gameTime = System.currentTimeMillis();                        
                        inputState = 0;
                    } else {
                        // Side entries put the player one column in from the left or two in from
                        // the right edge, facing into the map.
                        if (targetColumn == -1) {
                            targetColumn = 1;                        
                            player.facing = 1;
                        } else {
                            targetColumn = map.columns - 2;
                            player.facing = 0;
                        } 
                        // Keeps the player's previous row when free; otherwise the search
                        // alternates outward from it, row + step first, then row - step. Example:
                        // row 5 blocked checks 6, then 4, then 7, then 3.
                        int target = rowFromY(savedY);
                        boolean searchDown = true, searchUp = true;

                        int cell = map.cells[target][targetColumn] & map.cellMask;
                        byte tileType = map.tileTypes[cell];
                        if (tileType == 0) {
                            targetRow = target;
                        } else {
                            // search for the nearest free row in both directions
                            for (int step = 0; true; step++) {
                                if (searchDown) {
                                    int row = target + step;
                                    if (row >= map.rows) {
                                        searchDown = false;
                                    } else {
                                        cell = map.cells[row][targetColumn] & map.cellMask;
                                        tileType = map.tileTypes[cell];
                                        if (tileType == 0) {
                                            targetRow = row;
                                            break;
                                        }
                                    }
                                }
                                if (searchUp) {
                                    int row = target - step;
                                    if (row < 0) {
                                        searchUp = false;
                                    } else {
                                        cell = map.cells[row][targetColumn] & map.cellMask;
                                        tileType = map.tileTypes[cell];
                                        if (tileType == 0) {
                                            targetRow = row;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                pendingStage = -1;
                setSoftKeyLabel(texts[38]);
                inputState = 0;
                player.active = true;
                player.posX = columnToWorldX(targetColumn);
                player.posY = rowToWorldY(targetRow);
                player.setState(0, true, false);
            }
        }
    }
    
    /**
     * Levels run from 0 to 3; finishing level 3 records the score and queues the menu return.
     */
    public void nextStage() {
        if (levelIndex >= 3) {
            pendingAction = 3;
            recordScore();
        } else {
            setSoftKeyLabel(null);
            levelIndex++;
            // Reaching a level unlocks it in the menu's Level option.
            if (unlockedLevels <= levelIndex) {
                unlockedLevels = (byte) (levelIndex + 1);
            }
            loadLevel(levelIndex);
            map.start();
            setSoftKeyLabel(texts[38]);
        }        
    }
    /**
     * gameTime is wall time minus all paused time. A gap over 200 ms is capped, and the excess is
     * added to pausedTime; example: a 700 ms stall gives frameDelta 200 and adds 500 to
     * pausedTime.
     */
    public void updateClock() {
        long now = System.currentTimeMillis();
        frameDelta = (int) (now - pausedTime - this.gameTime);
        if (frameDelta > 200) {
            pausedTime = pausedTime + (frameDelta - 200);
            this.frameDelta = 200;
        }
        this.gameTime = (now - pausedTime);
    }


    /**
     * Only the first %U is replaced; a string without it is returned unchanged.
     */
    public static final String substituteToken(String s, String s1) {
        int idx = s.indexOf("%U");
        if (idx==-1) {
            return s;
        } 
        return s.substring(0, idx) + s1 + s.substring(idx + 2);
    }

    
    //convert world to screen 
    public static final int worldToScreenX(int x) {
        // Scales x by 5/32 with rounding, as x/8 plus x/32. Example: x 320 gives (324>>3) +
        // (336>>5) = 40 + 10 = 50. screenToWorldX, which multiplies by 32/5, maps 50 back to 320.
        return ((x + 4) >> 3) + ( (x + 16) >> 5) ;
    }

    public static final int worldToScreenY(int y) {
        // Uses the same scale at 5/64 for y and flips it, so world y grows upward from the map's
        // bottom edge. Example: y 640 gives map.height - (40 + 10). screenToWorldY is the inverse,
        // and both read the static map, so a map must be loaded.
        return map.height - (((y + 8) >> 4) + ((y + 32) >> 6));
    }


    /**
     * The same 5/32 scale as worldToScreenX.
     */
    public static final int pixelToTile(int x) {
        return ((x + 4) >> 3) + ((x + 16) >> 5);
    }

    public static final int worldToColumn(int x) {
        // columnToWorldX is the inverse. Column 5 becomes world x 512, which becomes screen x 80,
        // and 80 >> 4 gives 5 again.
        return worldToScreenX(x) >> 4;
        
    }
    public static final int rowFromY(int y) {
        // Counts 8-pixel rows from the top. rowToWorldY(r) is the inverse up to rounding, because
        // worldToScreenY of ((h - 8r) << 6) / 5 is about 8r.
        return worldToScreenY(y) >> 3;
    }
    /**
     * Columns are 16 map pixels wide.
     */
    public static final int columnToWorldX(int x) {
        return screenToWorldX(x << 4);
    }

    public static final int tileToPixelY(int y) {
        // Scales y by 512/5, as columnToWorldX does for x.
        return levelFromPixel(y << 4);
    }
    
    /**
     * Rows are 8 map pixels high.
     */
    public static final int rowToWorldY(int row) {
        return screenToWorldY(row << 3);
    }

    /**
     * Multiplies by 32/5 with truncation. Example: 50 gives 1600 / 5 = 320.
     */
    public static final int screenToWorldX(int x) {
        return (x << 5) / 5;
    }    
    
    public static final int screenToWorldY(int y) {
        // Turns a screen y back into a world y as (map.height - y) * 64 / 5.
        return ((map.height - y) << 6) / 5;
    }
    
    /**
     * The same 32/5 scale as screenToWorldX.
     */
    public static final int levelFromPixel(int x) {
        return (x << 5) / 5 ;
    }
    
    public void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * A table entry is a short count followed by that many readUTF strings. If reading fails
     * partway, the array comes back partly filled, or null when the count itself could not be
     * read.
     */
    public static String[] loadStrings(int id) {
        PackFile file = new PackFile("/res/en.loc");
        byte[] ret = file.readEntry(id);
        ByteArrayInputStream bais = new ByteArrayInputStream(ret);
        DataInputStream input = new DataInputStream(bais);
        String[] s = null;
        try {
            short count = input.readShort();
            s = new String[count];
            for (int i = 0; i < count ; i++) {
                 s[i] = input.readUTF();
            }     
            input.close();
            bais.close();         
        } catch (IOException ex) {
        } finally {
            file.close();
            file=null;   
            bais = null;
            input = null;
        }
        return s;
    }

    
    /**
     * Items 0 to 4 quit, resume, start a new game, choose a level and toggle sound; slots 5 to 7
     * stay empty and disabled. The level item offers "1" to "4".
     */
    private void initMenus() {
        
        labels = new String[8];
        labels[0] = texts[4];
        labels[1] = texts[0];
        labels[2] = texts[1];
        labels[3] = texts[7];
        labels[4] = texts[5];
        
        options = new String[8][];
        options[3] = new String[4];
        for (int i = 0; i <= 3; i++) {
            options[3][i] = String.valueOf(i + 1);
        }
        options[4] = new String[2];
        options[4][0] = texts[9];
        options[4][1] = texts[10];
        optionIndex = new byte[8];
        // The level option starts on the second level once more than one is unlocked, and the
        // sound option reflects soundOn.
        optionIndex[3] = (byte)(this.unlockedLevels > 1? 1: 0);
        optionIndex[4] = (byte)(soundOn? 0: 1);
        itemEnabled = new boolean[8];
    }

    /**
     * Set 0 is the title menu, without resume, starting on the new-game item; set 1 is the pause
     * menu, starting on resume. Any other set leaves every item disabled.
     */
    private void setMenuItems(int set) {
        for (int i = 0; i < this.itemEnabled.length; i++) {
            this.itemEnabled[i] = false;
        } 
        if (set == 0) {
            itemEnabled[4] = itemEnabled[3] = itemEnabled[2] = itemEnabled[0] = true;
            selectedItem = 2;
        } else  if (set == 1) {
            itemEnabled[4] = itemEnabled[3] = itemEnabled[2] = itemEnabled[1] = itemEnabled[0] = true;
            selectedItem = 1;
        }
    }
    
    /**
     * The record holds sound, vibrate, five ints of high scores, and unlockedLevels: 23 bytes in the
     * same order saveSettings writes them. A missing or unreadable record falls back to default
     * scores.
     */
    public void loadSettings() {
        RecordStore rs = null;
        try {
            highScores = new int[5];
            rs = RecordStore.openRecordStore("joerms", true);
            if (rs != null && rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null,null,false);
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                soundOn = (dis.readByte() == 1);
                vibrateOn = (dis.readByte() == 1);
                for (int i = 0;i<5; i++) {
                    highScores[i] = dis.readInt();
                }         
                unlockedLevels =dis.readByte();
            } else {
                resetScores();
            }
        } catch (Exception e) {
            resetScores();
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }
    
    /**
     * Defaults are 5000 down to 1000 in steps of 1000, shown as ten times those values.
     */
    public void resetScores() {   
        for (int i = 0; i < 5; i++) {
            highScores[i] = (5 - i) * 1000;
        }
    }
    
    /**
     * Writes the same 23-byte layout loadSettings reads, overwriting the first record or adding
     * one when the store is empty. Any failure is swallowed.
     */
    public void saveSettings() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(soundOn?1:0);
            dos.writeByte(vibrateOn?1:0);

            for (int i = 0; i < 5; i++) {
                dos.writeInt(highScores[i]);
            }
            dos.writeByte(unlockedLevels);
            dos.close();
            byte[] data = baos.toByteArray();
        
            rs = RecordStore.openRecordStore("joerms", true);
            RecordEnumeration re = rs.enumerateRecords(null,null,false);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(re.nextRecordId(), data, 0, data.length);
            } else  {
                rs.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ex) {}
        }
    }
    
    /**
     * Inserts score at its rank, shifts lower scores down and drops the last one, returning the
     * 1-based rank or -1. Example: 5000, 4000, 3000, 2000, 1000 with score 3500 returns 3 and
     * leaves 5000, 4000, 3500, 3000, 2000.
     */
    public int recordScore() {
        int rank = -1;
        for (int i = 0; i < 5; i++) {
            if (score > highScores[i]) {
                rank = i + 1;
                int n = highScores.length - (i + 1);
                if(n > 0) {
                    System.arraycopy(highScores, i, highScores, i + 1, n);
                }
                highScores[i] = score;
                break;
            }
        }
        return rank;
    }  

    /**
     * Clearing lines, message and cachedText makes drawOverlay and drawBubble rebuild the text for
     * the new entry.
     */
    public void advanceScreen(boolean continuing) { 
        lines = null;
        message = null;
        cachedText = null;
        // continuing re-reads the current entry, and otherwise the next entry is taken if one
        // exists. A null list has no entries.
        if (screenState < 4 && screenScripts[screenState] != null && (continuing || (subIndex + 1 < screenScripts[screenState].length))) {
            if (!continuing) {
                subIndex++;
            } 
            prevEntryFlags = entryFlags;
            entryFlags = (short)(screenScripts[screenState][subIndex] & 0xff00);
            hintTime = 0;
        } else {
            // Past the end of a list: list 3 opens the summary with sound 1; the summary adds its
            // points and queues the next level; state 6 queues the menu return; any other list
            // ends the script.
            switch (screenState) {
                case 3:
                    screenState = 4;
                    playSound(1);
                    break;
                case 4:
                    screenState = -1;
                    // Example: 3 stars and 1 bonus total 2000 on the summary, so score gains 200,
                    // shown as 2000.
                    this.score += (stars * 500 + bonus * 500) / 10;
                    needsRedraw = true;
                    pendingAction = 8;
                    break;
                case 6:
                    screenState = -1;
                    pendingAction = 3;
                    break;
                default :
                    screenState = -1;
            }
            subIndex = 0;
            focusActor.centerCamera();
            map.redrawMode = 4;
            hintTime = 0L; 
            // -99 matches neither icon flag, so the HUD drops the script icon.
            entryFlags =-99;
        }        
        // Restarts the loop that drawOverlay stops for plain messages.
        startLoop();
    }

    public boolean isToastActive() {
        // True within 500 ms of the toast starting.
        return (gameTime - toastStart) < 500;
    }

    public void showToast(String s, boolean hasIcons) {
        toastText = s;
        toastStart = gameTime;
        toastIcons = hasIcons;
        toastStyle = player.facing;
    }

    
    /**
     * Wraps msg into a roughly square block of lines, caching the line split until the text
     * changes. It draws a rounded box whose bottom edge sits at y. If pointer is set, two lines
     * run from the box's bottom edge to (ofsx, ofsy); pointerRight puts their base near the right
     * corner instead of the left.
     */
    protected void drawBubble(Graphics g, int x, int y, String msg, boolean pointer,  boolean pointerRight, int ofsx, int ofsy) {
        int lineHeight = font.getHeight();
        lineHeight-=3;
        if (cachedText == null || !cachedText.equals(msg)) {
            int width = font.stringWidth(msg);
            int linec = 2;
            // The line count starts at 2 and grows while the ratio of line width to block height
            // keeps falling. Example: width 300, lineHeight 10 gives ratios 7, 3, 1, 1, so the
            // count stops at 5 and the decrement leaves 4.
            int hdelta = Math.abs(width / lineHeight);
            // add lines while the text block keeps getting closer to square
            for (int ratio = Math.abs(width / 2 / (lineHeight * 2)); ratio < hdelta && ratio > 0;
                    ratio = Math.abs(width / linec / (lineHeight * linec))) {
                hdelta = ratio;
                linec++;
            }        
            linec--;
            lineBreaks = new int[linec];
            int k = -1;
            int count = 0;
            int pos = 0;
            int cw =0;
            // Each line aims at the total width divided by the line count; a line breaks at its
            // last space once its width passes that limit.
            int limit = width / linec +1;
            int length = msg.length();
            while (pos < length) {
                if (msg.charAt(pos) == ' ') {
                    k = pos;
                    lineBreaks[count] = k;
                } 
                if (cw > limit && k >= 0) {
                      count++;
                      // Breaks beyond the planned count grow the array by one; fewer breaks shrink
                      // it below, and the final break is always the string length.
                      if (count >= linec) {
                          linec++;
                          int[] grown = new int[linec];
                          for (int n = 0; n < lineBreaks.length; n++) {
                                grown[n] = lineBreaks[n];
                          }
                          lineBreaks = grown;
                      }                   
                    pos = k + 1;
                      k = -1;
                      cw=0;
                    continue;
                }
                cw += font.substringWidth(msg, pos, 1);
                pos++;
            }    
            if (count < linec -1) {
                linec = count +1;
                int[] shrunk = new int[linec];
              System.arraycopy(lineBreaks, 0, shrunk, 0, linec);
              lineBreaks = shrunk;
            }        
            lineBreaks[linec - 1] = msg.length();
            textHeight = linec * lineHeight;
            // textWidth becomes the widest line, measured between breaks without their spaces.
            textWidth = font.substringWidth(msg, 0, lineBreaks[0]);
            pos = lineBreaks[0];
            for (int i1 = 1; i1 < lineBreaks.length; i1++) {
                        int len = lineBreaks[i1]  - pos-1;
                        int newW = len == 0 ? 0: font.substringWidth(msg, pos+1, len);
                        pos = lineBreaks[i1];
                if (newW > textWidth) {
                    textWidth = newW;
                }
            }
            cachedText = msg;
    
            // Each line runs from just after the previous break to the next one, so the break
            // spaces are left out.
            lines = new String[lineBreaks.length];
            lines[0] = msg.substring(0, lineBreaks[0]);
            for (int n = 1; n < lineBreaks.length; n++) {
                int from = lineBreaks[n - 1] + 1;
                int to = lineBreaks[n];
                lines[n] = msg.substring(from, to);
            }          
        }

        g.setFont(font);
        g.setColor(0xffffff);
        // The box is centred on x with 4 pixels of padding on each side, and its bottom edge lies
        // 1 pixel below y.
        int bx = x - (textWidth >> 1) - 4;
        int by = y - textHeight - 8;
        int width = textWidth + 8;
        int h = textHeight + 8;
        g.fillRoundRect(bx, by, width + 1, h+1, 4, 4);
        g.setColor(0x000000);
        g.drawRoundRect(bx, by, width, h, 4, 4);
            
        if (pointer) {
          int y1,x1,x2;
          if (!pointerRight) {
            x1 = (bx + 8);
            y1 = (by + h);
            x2 = (bx + 12);
           } else {
            x1 = (bx + width - 8);
            y1 = (by + h);
            x2 = (bx + width - 12);
          } 
            // A white line wipes the box border between the pointer's two base points, so the tail
            // opens into the box, then two black lines run to ofsx, ofsy.
            g.setColor(0xffffff);
            g.drawLine(x1, y1, x2, y1);
            g.setColor(0x000000);
            g.drawLine(x1, y1, ofsx, ofsy);
            g.drawLine(x2, y1, ofsx, ofsy);
        }
        g.setColor(0x000000);
        g.setFont(smallFont);
        for (int line = 0; line < lines.length; line++) {
            g.drawString(lines[line].trim(), x, y - textHeight - 4 + line * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }
    
}
