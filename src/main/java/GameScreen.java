/*
 * Runs a top-down game on a 128 by 128 full-screen canvas. A thread started by the constructor
 * loops at a fixed frame rate: it folds key events into bitmasks, steps the logic for the current
 * `state` (two splash stages, menu, text page, play, exit) and forces a repaint. During play a
 * second state machine in `screenState` drives exploration, room scripts, messages, fades, saving
 * and a timing-based battle. `stateStack` holds the states to return to, and the shared bit reader
 * with its four-deep stream stack keeps the script positions to resume. Packed resources are read
 * through the same bit reader into tile sets, a cell map with per-tile flags, unit definitions and
 * room scripts. The map lives in a wrapping back buffer that only repaints newly exposed strips as
 * the camera scrolls, and each paint copies the dirty area `clipRect` from it before drawing
 * units, sprites, effects and projectiles.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All game data is static. The game thread runs the updates and forces paint to finish through
 * serviceRepaints, while the event thread's key callbacks touch only pressedKeys and releasedKeys
 * under the instance lock. Options and statistics persist in record store "o" and a game in
 * progress in record store "s".
 */
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Six sound clips read by loadData; playSound builds a Sound from one of them by index.
     */
    public static byte[][] soundData = null;
    /**
     * Top-level mode: 0 and 1 are timed splash screens, 2 the menu, 3 a text page and 4 play; 5
     * stops the run loop, which then destroys the MIDlet.
     */
    public static byte state = 0;
    /**
     * Set at the end of updateTrack so the battle cursor runs on 64 ms frames instead of 128 ms;
     * every track update clears it first.
     */
    public static boolean shortFrame;
    public static boolean hasExtended = false;
    /**
     * Keys treated as down this frame, one bit per key as keyToMask assigns them. Update code
     * often zeroes it after acting on a key, so that one press acts only once.
     */
    public static int heldKeys = 0;
    /**
     * Bits for keys pressed or released since the last frame. The key callbacks set them on the
     * event thread, and run takes and clears them under the same lock.
     */
    public static int pressedKeys = 0;
    public static int releasedKeys = 0;
    /**
     * Milliseconds since the previous frame; timers and movement scale by it. Battle setup zeroes
     * it so the first cursor step does not jump.
     */
    public static int frameTime;
    public static GameScreen instance;
    public static HPMIDlet midlet;
    /**
     * Screen area to repaint this frame, as left, top, right, bottom. run resets it to the empty
     * sentinel of resetRect after each frame, so paint code reads clipRect[2] > 0 as meaning there
     * is something to draw.
     */
    public static short[] clipRect = new short[4];
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Random random = new Random();
    /**
     * Whether any projectile slot was live during the last updateUnits; redraw and drawState skip
     * their actor passes when it is false.
     */
    public static boolean actorsActive;
    /**
     * True while the two-unit battle is running. It changes how checkTriggers finds scripts and
     * how hitUnit treats hits.
     */
    public static boolean inBattle;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set the run loop skips update and
     * paint.
     */
    public static volatile boolean hidden;
    public static byte[] mainData;
    /**
     * Pairs of x, y offsets from a unit's position where its shots start, indexed by byte 39 of
     * its definition plus twice its direction.
     */
    public static byte[] muzzleOffsets;
    /**
     * Per-direction step tables. Directions 0 to 3 are up, right, down, left, as faceTowards
     * assigns them, and spawnBurst also uses entries 4 to 7.
     */
    public static byte[] dirX;
    public static byte[] dirY;
    /**
     * Particle tables for spawnBurst: eight weights, eight delays, eight counts and a
     * weighted-mode flag at index 24.
     */
    public static byte[] clashBurst;
    public static byte[] hitBurst;
    /**
     * Twelve 42-byte unit definitions. Bytes 0 to 27 hold an animation number per action base plus
     * direction, 28 the tile set, 29 the palette frame and 30 to 31 the name tag row. Byte 32 is
     * maximum health, 33 to 36 the body box offset and size, and 37 the role tested by updateUnit.
     * Byte 38 is speed, 39 the muzzle offset index, 40 a battle chance bias and 41 the mask of
     * known attacks.
     */
    public static byte[][] unitDefs;
    /**
     * Two entries per attack: the even one is the packed text of its name, the odd one the flags
     * of its shot. Bits 21 to 25 of those flags, shifted down by 20, give the damage used by
     * hitUnit, effect 6 and the battle states.
     */
    public static int[] attackTable;
    /**
     * Cursor paths for the battle. Each is a list of 3-byte points (x, y, duration) that
     * updateTrack joins with a spline.
     */
    public static byte[][] mapTracks;

    /**
     * Camera lead per direction as x, y pairs, multiplied by 4 in centerCamera so the view shows
     * more of the way a unit faces.
     */
    public static final byte[] dirOffsets = { 2, -3, 6, 0, 2, 6, -4, 0 };

    /**
     * Extra key bits per direction, ORed with 1024 << dir so that either the arrow bit or this key
     * moves that way.
     */
    public static int[] dirKeys;
    /**
     * Packed titles drawn at the top of 50-pixel message boxes, chosen by titleIndex.
     */
    public static int[] messageTitles;
    public static int[] menuRoot;
    /**
     * Item mask for menuRoot, rebuilt by initOptions from the save record.
     */
    public static int defaultMask;
    public static int[] menuLevels;
    /**
     * Item mask for menuLevels: bit i shows level item i, and bit 6, the back item, is always on.
     */
    public static int levelMask;
    public static int[] menuGame;
    /**
     * Menu that was active when play was paused, restored by the resume item of menuGame.
     */
    public static int[] previousMenu = null;
    public static int[] statLabels;
    public static int[] statUnits;
    public static int[] optionTexts;

    public static Sound sound = null;
    /**
     * Manipulation values for DirectGraphics drawPixels, indexed by three flip bits from tile
     * data: bits 0 and 1 select vertical and horizontal flips, and indices 4 to 7 add a quarter
     * turn. tileBounds relies on that when it swaps width and height.
     */
    public static final short[] transformTable = {
            (short) 0x0000, (short) 0x4000, (short) 0x2000, (short) 0x00B4,
            (short) 0x210E, (short) 0x010E, (short) 0x005A, (short) 0x205A
    };
    /**
     * Texts of the settings menu. Entries 0 and 1 show the on or off text of two option bits, and
     * entry 2 is the back item.
     */
    public static int[] menuSettings = new int[3];
    /**
     * Palette frame passed to drawTileRow for every glyph. Menus use 0 for the highlighted line
     * and 1 for the others.
     */
    public static int textColor;
    /**
     * When false, glyph drawing only measures: drawGlyph returns advances without drawing, which
     * layoutText and measureText rely on.
     */
    public static boolean drawing = true;
    /**
     * Scratch bytes: the reversed glyph codes in drawNumber and the remaining counts per kind in
     * spawnBurst.
     */
    public static byte[] digits = new byte[8];
    /**
     * Output of computeAim: a direction vector with its larger component scaled to 63..127 in
     * magnitude.
     */
    public static int aimX;
    public static int aimY;
    /**
     * Scratch rectangles. toScreen returns tmpRect itself, so each call overwrites the previous
     * result.
     */
    public static short[] tmpRect = new short[4];
    public static short[] tmpRect2 = new short[4];
    /**
     * Bit reader state. streamBuf and streamPos give the byte source, where null means the open
     * resourceStream, and bitBuf holds bitCount bits read but not yet returned. The stacks below
     * save up to four readers as packed positions for pushStream and popStream.
     */
    public static byte[] streamBuf;
    public static short streamPos;
    public static int bitBuf;
    public static byte bitCount;
    public static byte[][] streamStack = new byte[4][];
    public static int[] streamPosStack = new int[4];
    public static byte streamDepth;
    public static InputStream resourceStream;
    /**
     * The persisted record of store "o". Byte 0 holds option bits (bit 0 sound, bit 1 tested by
     * script text opcode 4), byte 1 the unlocked-level bits, and bytes 2 to 33 the eight
     * statsTable ints, four bytes each, little-endian.
     */
    public static byte[] saveRecord = new byte[34];
    /**
     * Menu and mask to go back to when the settings menu or a help page closes.
     */
    public static int[] savedMenu;
    public static int savedMask;
    /**
     * At class initialisation menuRoot is still null and defaultMask 0, so loadData assigns both
     * fields again after reading them.
     */
    public static int[] menu = menuRoot;
    public static int menuIndex;
    public static int menuMask = defaultMask;
    /**
     * Byte offset in mainData where the open text page starts. The value 623 opens the exit page,
     * and updatePage checks for it.
     */
    public static int pageStart;
    /**
     * True for the exit page, which shows its confirm and cancel texts only on its last page.
     */
    public static boolean exitPage;
    public static int pageTitle;
    /**
     * When true, the next script end (opcode 255) writes a game save. Starting or entering a level
     * sets it, and loadGame clears it.
     */
    public static boolean saving;
    /**
     * Packed text positions of earlier help pages, so the back key can step back page by page.
     */
    public static int[] posStack = new int[10];
    public static int posTop = 0;
    /**
     * Index of the next cache slot to fill (even, 0..62).
     */
    public static int cacheTop;
    /**
     * Pixel cache directory: 32 pairs of key and start offset in pixelBuf. An unused slot's offset
     * holds the start of free space, and entry 65 is set to 4096 as a stop value for the loop in
     * cacheLookup.
     */
    public static short[] cacheKeys = new short[66];
    /**
     * Decoded 4444 ARGB pixels shared by all cached images and the fill pattern, handed out by
     * cacheLookup.
     */
    public static short[] pixelBuf = new short[4096];
    /**
     * Camera top-left in map pixels. smoothX and smoothY hold the same position in 1/64 px while
     * scrolling, and targetX and targetY hold where centerCamera wants it.
     */
    public static int camX;
    public static int camY;
    public static int smoothX;
    public static int smoothY;
    public static int targetX;
    public static int targetY;
    /**
     * Wrap offset of the back buffer: buffer column c shows map x = camX + ((c - scrollX) mod
     * 128), and rows likewise with scrollY.
     */
    public static short scrollX;
    public static short scrollY;
    /**
     * Number of shorts queued in rectBuf, six per map area waiting for flushRects.
     */
    public static byte rectCount;
    public static short[] rectBuf = new short[48];
    /**
     * The map as last drawn, 128 by 128 and wrapped by scrollX and scrollY, so scrolling redraws
     * only the exposed strips.
     */
    public static Image backBuffer = Image.createImage(128, 128);
    public static Graphics backGraphics = backBuffer.getGraphics();
    public static DirectGraphics backDirect = DirectUtils.getDirectGraphics(backGraphics);
    /**
     * Sprite pixels from resource /t. The first spriteCount sprites are full 12 by 12 blocks; the
     * rest are trimmed, with offsets and sizes in spriteInfo and start offsets in spriteOffsets.
     */
    public static int spriteCount;
    public static short[] spritePixels;
    public static byte[] spriteInfo;
    public static short[] spriteOffsets;
    /**
     * Two entries per tile set: where its part lists and where its frame lists begin inside the
     * set's index table tileOffsets[tile * 11].
     */
    public static short[] tileIndex = new short[12];
    /**
     * Eleven arrays per tile set. tileOffsets[tile * 11] is its index table, and tileOffsets[tile
     * * 11 + 1 + f] is palette f, mapping pixel values to 4444 colours.
     */
    public static short[][] tileOffsets = new short[66][];
    /**
     * Per tile set: tileBits holds image sizes, 3-byte part lists and frame lists, and tileBytes
     * holds the packed image pixels.
     */
    public static byte[][] tileBits = new byte[6][];
    public static byte[][] tileBytes = new byte[6][];
    /**
     * In-game state dispatched by updateLogic and drawState; values are listed on their cases
     * there.
     */
    public static byte screenState;
    /**
     * States to return to once the current one ends. A running script keeps 15 on top with the
     * state to resume beneath it.
     */
    public static byte[] stateStack;
    public static byte stateTop;
    /**
     * Map size in cells; each cell is 12 pixels square.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Outcome read by updateLogic case 17 (level end) and by the payment stage.
     */
    public static boolean won;
    /**
     * levelId is the level whose data is loaded, and -1 forces loadLevel to reload. levelReq is
     * the level last started, which the levels menu and the game-over restart use.
     */
    public static byte levelId = -1;
    public static byte levelReq = -1;
    /**
     * Tile-flag layer currently in tileFlags, so loadMap can skip rereading it.
     */
    public static int loadedLayer = -1;
    /**
     * Four bytes per tile: base sprite, two overlay sprites (-1 for none) and flags. The flags
     * hold three 2-bit flips, bit 6 tested by hasFlaggedTile, and bit 7, the sign, marking a cell
     * that blocks movement.
     */
    public static byte[] tileFlags;
    /**
     * Index of the map in mapCells; mapCells holds one tile number per cell, row by row.
     */
    public static int loadedMap = -1;
    public static byte[] mapCells;
    /**
     * Index of the unit the player controls; selUnit is its state array, updated by selectUnit.
     */
    public static int selected;
    public static int[] selUnit;
    public static byte unitCount;
    public static byte[] unitData;
    /**
     * Scratch for redraw: unit indices first, then sprite slots, with each entry set to -1 once
     * drawn. 26 entries fit 16 units plus 10 sprites.
     */
    public static byte[] visibleList;
    /**
     * End code of the text last drawn: 251 ends the text, 253 starts a new title, 254 means
     * another page follows.
     */
    public static int endCode;
    public static int titleIndex;
    /**
     * Height of the message area: 50 for a titled box, 118 for a near full-screen one.
     */
    public static short messageHeight;
    /**
     * Shared counter whose meaning depends on the state: load progress 0..100, fade level 0..15,
     * or a countdown in milliseconds.
     */
    public static int timer;
    /**
     * Mode of screenState 18: 0 timed wait, 1 wait until a unit script ends it, 2 resume, 3 camera
     * pan to unit subArg.
     */
    public static byte subState;
    public static byte subArg;
    /**
     * Selected unit's position at the start of the frame; shooters aim at it when they no longer
     * see the player.
     */
    public static int anchorX;
    public static int anchorY;
    /**
     * Count of markers carried, shown by effect kind 3.
     */
    public static byte markers = 0;
    /**
     * Sprite slot of the marker next to the unit when the pick-up action started, or 10 or more
     * when there was none and one is dropped instead.
     */
    public static byte pickIdx;
    /**
     * Effect slot of the room text shown by script opcode 4, kind 1.
     */
    public static byte textEffect;
    /**
     * Packed reader positions of the text being shown and of the text after it.
     */
    public static int textPos;
    public static int nextTextPos;
    /**
     * Set and cleared by script opcode 10: whether key 0 can call the helper unit, and whether the
     * helper is kept away.
     */
    public static boolean helperCallable = true;
    public static boolean helperAway;
    /**
     * Cloak state: cloakAllowed lets the selected unit toggle it, and while cloaked it is neither
     * drawn nor lit.
     */
    public static boolean cloakAllowed;
    public static boolean cloaked;
    /**
     * Effect slots of the four direction prompts and the cursor in the battle track.
     */
    public static byte[] promptIcons = new byte[4];
    public static byte cursorIcon;
    /**
     * Set by updateActor when two clashing shots meet; battle state 10 then offers a defend
     * window.
     */
    public static boolean clashed;
    /**
     * The track in use and the index of the current point (-1 before the first segment), the
     * starting point, and the step of +3 or -3 between points.
     */
    public static byte[] trackTable;
    public static int trackPos;
    public static int trackStart;
    public static int trackStep;
    /**
     * Spline coefficients for the current segment, scaled by 64, evaluated in updateTrack.
     */
    public static int cubicX;
    public static int quadX;
    public static int linearX;
    public static int constX;
    public static int cubicY;
    public static int quadY;
    public static int linearY;
    public static int constY;
    /**
     * Duration of the current segment in milliseconds; waitTicks counts down within it.
     */
    public static int trackLen;
    /**
     * General countdown in milliseconds for splashes, track segments, defend windows and waits.
     */
    public static int waitTicks;
    /**
     * Cursor position on screen, 64 px right of and 88 px below the curve origin.
     */
    public static short cursorX;
    public static short cursorY;
    /**
     * Cursor offset from the track centre in 1/64 px, tested by checkDirection.
     */
    public static int deltaX;
    public static int deltaY;
    /**
     * Bit histories of the track, newest in bit 0 and shifted each frame: cursor inside a zone,
     * key pressed, press missed. perfectHit is set only for the current frame.
     */
    public static byte zoneHistory;
    public static byte perfectHit;
    public static byte pressHistory;
    public static byte missHistory;
    /**
     * Whether the cursor's current pass through a zone has already scored.
     */
    public static boolean scored;
    /**
     * Unit indices of the two battle units added by updateLogic case 8.
     */
    public static byte playerUnit;
    public static byte enemyUnit;
    /**
     * Enemy power in 1/16 units and the amount added on each successful roll.
     */
    public static int enemyCharge;
    public static int chargeStep;
    /**
     * Payment stage: sprite 0 moves by payStep per unit paid, payLeft counts down from payMax.
     */
    public static byte payStep;
    public static byte payLeft;
    public static byte payMax;
    /**
     * True when the track stage is the timed payment contest instead of a battle.
     */
    public static boolean vsMode;
    /**
     * Effect slot of the attack list (kind 6) or of the payment countdown (kind 5).
     */
    public static byte panelEffect;
    /**
     * Room rectangles in map pixels, the start of each room's script in roomData, and the script
     * bytes. The first script byte is the opcode, and its bit 7 marks the room as done.
     */
    public static short[][] rooms;
    public static short[] roomOffsets;
    public static byte[] roomData;
    /**
     * Ten sprite slots: rectangle in map pixels and kind, -1 for free. spriteMask bits force a
     * draw even outside clipRect.
     */
    public static short[][] sprites;
    public static short[] spriteKinds;
    public static short spriteMask;
    /**
     * Ten effect slots drawn over the map in screen coordinates: rectangle, two position args,
     * kind (-1 free) and state. dirtyMask bits force a draw.
     */
    public static short[][] effects;
    public static short[] effectArgs;
    public static byte[] effectKinds;
    public static short[] effectState;
    public static short dirtyMask;
    /**
     * Target set by script opcode 13: the room whose cells swap, a point, and a count checked by
     * the selected unit's key 5 action.
     */
    public static byte hitRoom;
    public static byte hitCount;
    public static short hitX;
    public static short hitY;
    /**
     * Pointer sprite shown at (pointerX, pointerY), stepping with animPhase toward facing.
     */
    public static short pointerX;
    public static short pointerY;
    public static byte pointerSprite = -1;
    public static byte animPhase;
    public static byte facing;
    public static boolean showPointer;
    /**
     * Bytes of the last game save, kept so the game-over restart can reload it without reading the
     * record store.
     */
    public static byte[] saveData;
    /**
     * Statistics: 0 shown time, 1 damage taken in battle, 2 times spotted, 3 times the selected
     * unit was hit outside battle, 4 shown score, 5 summed battle scores, 6 battle time in ms, 7
     * play time in ms.
     */
    public static int[] statsTable = new int[8];
    /**
     * Battle time before the current battle, added back when it ends.
     */
    public static int savedStat;
    /**
     * Result of checkCollision, returned by reference: stop x, stop y, hit code.
     */
    public static int[] cellTmp = new int[3];
    /**
     * Bounds of each actor in map pixels, one per slot of actorTable.
     */
    public static short[][] actorRects = new short[12][];
    /**
     * Twelve projectile slots of eight ints: status, x and y velocity, age in ms (negative while
     * delayed), x and y in 1/64 px, flags, target unit or -1.
     */
    public static int[] actorTable = new int[96];
    /**
     * Sixteen unit states of 24 ints. 0 type, 1 action (a multiple of 4), 2 direction, 3 saved
     * action, 4 to 5 position, 6 to 7 position in 1/64 px, 8 animation, 9 frame, 10 next frame, 11
     * name tag effect, 12 icon effect or sprite slot, 13 script, 14 script command, 15 steps left,
     * 16 wait length, 17 script position, 18 label or attack text, 19 shot flags, 20 power, 21
     * wait timer, 22 target, 23 health.
     */
    public static int[][] unitStates;
    /**
     * Per unit, in map pixels: the drawn bounds, the body box used for collision and detection,
     * and the label bounds.
     */
    public static short[][] unitRects;
    public static short[][] bodyRects;
    public static short[][] labelRects;
    /**
     * One bit per unit: movedMask forces rectangles to be rebuilt and the unit drawn, labelMask
     * shows its label, labelRedrawMask forces the label to be drawn, litMask records that it
     * stands on a flagged tile.
     */
    public static int movedMask;
    public static int labelMask;
    public static int labelRedrawMask;
    public static int litMask;

    /**
     * Loads all static data and tile sets 0 to 2, used for the splash, glyphs and menu, sets the
     * first splash to 3000 ms and starts the game thread.
     */
    public GameScreen() {
        instance = this;
        loadData();
        loadTile(0, 0);
        loadTile(1, 0);
        loadTile(2, 0);
        setRect(clipRect, 0, 0, 128, 128);
        waitTicks = 3000;
        // Stop value for the invalidation loop in cacheLookup, so it never scans past the 32
        // slots.
        cacheKeys[65] = 4096;
        new Thread(this).start();
    }

    /**
     * Draws whatever `state` shows. The splash and menu branches draw only while clipRect is
     * non-empty, so an unchanged screen is not redrawn.
     */
    public final void paint(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        switch (state) {
            case 0:
                if (clipRect[2] > 0) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    drawTileRow(0, 0, 56, 64, 0, false);
                    return;
                }
                break;
            case 1:
                if (clipRect[2] > 0) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    drawTileRow(0, 1, 64, 64, 0, false);
                    return;
                }
                break;
            case 2:
                // The pause menu is drawn over the current map, so the game is redrawn first and
                // stays visible behind it.
                if (menu == menuGame) {
                    redraw(setRect(tmpRect, 0, 0, 128, 128));
                    drawMenu(8, 32, false);
                    return;
                }

                drawMenu(4, 48, true);
                return;
            case 3:
                drawPage();
                return;
            case 4:
                drawState();
                break;
        }
    }

    /**
     * Game loop. Each frame it measures frameTime, folds key events into heldKeys, updates the
     * current state, repaints synchronously and sleeps the rest of the frame. An exception ends
     * the loop without destroying the MIDlet.
     */
    public final void run() {
        boolean first = true;
        setRect(clipRect, 0, 0, 128, 128);
        long lastTime;
        long now;
        long diff;
        try {

            lastTime = System.currentTimeMillis();
            now = System.currentTimeMillis();
            while (state != 5) {

                if (first) {
                    now = System.currentTimeMillis();
                    frameTime = (int) (now - lastTime);
                    first = false;

                }
                // While hidden, update and paint are skipped until showNotify clears the flag.
                if (hidden) {
                    continue;
                }
                lastTime = now;

                int pressed;
                int released;
                // The snapshot and clear happen under the lock the key callbacks use, so no event
                // between them is lost.
                synchronized (this) {
                    pressedKeys &= ~(pressed = pressedKeys);
                    releasedKeys &= ~(released = releasedKeys);
                }
                // A key pressed this frame becomes held, and one released this frame is cleared
                // unless it was also pressed this frame. Then it stays held for this frame and is
                // cleared after the sleep below, so a quick tap still registers once.
                heldKeys |= pressed;
                heldKeys &= ~(~pressed & released);

                switch (state) {
                    case 0:
                        // The first splash ignores keys until less than 1000 of its 3000 ms
                        // remain; a key after that ends it at once.
                        if (heldKeys != 0 && waitTicks < 1000) {
                            heldKeys = 0;
                            waitTicks = 0;
                        }
                        waitTicks -= frameTime;
                        if (waitTicks > 0) {
                            break;
                        }
                        // When the first splash ends, execution falls into case 1 in the same
                        // frame and starts the second 3000 ms splash, which any key ends.
                        state = 1;
                        waitTicks = 3000;
                        setRect(clipRect, 0, 0, 128, 128);
                    case 1:
                        if (heldKeys != 0) {
                            heldKeys = 0;
                            waitTicks = 0;
                        }

                        waitTicks -= frameTime;
                        if (waitTicks > 0) {
                            break;
                        }
                        // Tile set 0 is drawn only by the splash branches of paint, so it is freed
                        // before the menu starts.
                        clearTile(0);
                        playSound(0, 1);
                        state = 2;
                        setRect(clipRect, 0, 0, 128, 128);
                    case 2:
                        updateMenu();
                        break;
                    case 3:
                        updatePage();
                        break;
                    case 4:
                        updateLogic();
                        break;
                }
                repaint();
                serviceRepaints();

                // A frame lasts 128 ms, or 64 ms while shortFrame is set. A frame that overruns its
                // time skips the sleep.
                if ((diff = (shortFrame ? 64 : 128) + now - System.currentTimeMillis()) > 0) {
                    Thread.sleep(diff);
                }
                heldKeys &= ~(pressed & released);
                first = true;
                // Empties clipRect so that only areas marked during the next update are repainted.
                resetRect(clipRect);
            }
            midlet.notifyDestroyed();
        } catch (Exception e) {

        }
    }

    // Maps a key code to its bit in the key masks.
    private static int keyToMask(int key) {
        // Raw negative key codes and the Canvas game actions map to the same bits, so either
        // source works. Bits 0 to 9 are the digit keys (KEY_NUM5 gives 1 << 5); bits 10 to 13 are
        // up, right, down, left, matching 1024 << dir for directions 0 to 3. Bit 14 is fire, bits
        // 15 and 16 the raw codes -6 and -7, bit 17 star and bit 18 pound. Unknown keys give 0 and
        // are ignored.
        switch (key) {
            case -5:
            case FIRE:
                return 1 << 14;
            case -3:
            case LEFT:
                return 1 << 13;
            case -7:
                return 1 << 16;
            case -6:
                return 1 << 15;
            case -4:
            case RIGHT:
                return 1 << 11;
            case -2:
            case DOWN:
                return 1 << 12;
            case -1:
            case UP:
                return 1 << 10;
            case KEY_POUND:
                return 1 << 18;
            case KEY_STAR:
                return 1 << 17;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                return 1 << (key - KEY_NUM0);
        }
        return 0;
    }

    /**
     * Runs on the event thread; it only records the key, and run applies it at the start of the
     * next frame.
     */
    public final synchronized void keyPressed(int e) {
        pressedKeys |= keyToMask(e);
    }

    public final synchronized void keyReleased(int e) {
        releasedKeys |= keyToMask(e);
    }

    /**
     * True when any key in mask is held, so one mask can accept several keys.
     */
    private static boolean isKeyHeld(int mask) {
        return 0 != (heldKeys & mask);
    }

    /**
     * Reads resource /i in one fixed order, so every read below must match the file layout. Counts
     * are one unsigned byte; larger sizes are little-endian shorts. Errors are swallowed, leaving
     * whatever was read so far.
     */
    private static void loadData() {
        try {
            resourceStream = "".getClass().getResourceAsStream("/i");
            // mainData holds all menu and page text; drawSegment and drawPage address it by packed
            // positions.
            mainData = new byte[readShort()];
            readInto(mainData, 0, mainData.length);
            muzzleOffsets = readByteArray();
            dirX = readByteArray();
            dirY = readByteArray();
            clashBurst = readByteArray();
            hitBurst = readByteArray();
            attackTable = readIntArray();
            dirKeys = readIntArray();
            messageTitles = readIntArray();
            menuRoot = readIntArray();
            menuLevels = readIntArray();
            menuGame = readIntArray();
            statLabels = readIntArray();
            statUnits = readIntArray();
            optionTexts = readIntArray();
            // Twelve definitions of exactly 42 bytes each; see the field unitDefs for the layout.
            unitDefs = new byte[12][];
            for (int i = 0; i < 12; i++) {
                unitDefs[i] = new byte[42];
                readInto(unitDefs[i], 0, 42);
            }

            mapTracks = new byte[readByte()][];
            for (int i = 0; i < mapTracks.length; i++) {
                mapTracks[i] = readByteArray();
            }
            unitData = new byte[readShort()];
            readInto(unitData, 0, unitData.length);
            // Six clips, each preceded by a one-byte length, so a clip holds at most 255 bytes.
            soundData = new byte[6][];
            for (int i = 0; i < 6; i++) {
                int len = readByte();
                soundData[i] = new byte[len];
                readInto(soundData[i], 0, len);
            }
            resourceStream.close();
            resourceStream = null;
            // Fixed pools for the state stack, actors, sprites, effects and units. Free sprite and
            // effect slots are marked by kind -1.
            stateStack = new byte[8];
            for (int i = 0; i < 12; i++) {
                actorRects[i] = new short[4];
            }
            sprites = new short[10][];
            spriteKinds = new short[10];
            for (int i = 0; i < 10; i++) {
                spriteKinds[i] = -1;
                sprites[i] = new short[4];
            }

            effects = new short[10][];
            effectArgs = new short[20];
            effectKinds = new byte[10];
            effectState = new short[10];
            for (int i = 0; i < 10; i++) {
                effectKinds[i] = -1;
                effects[i] = new short[4];
            }
            visibleList = new byte[26];
            unitStates = new int[16][];
            unitRects = new short[16][];
            bodyRects = new short[16][];
            labelRects = new short[16][];
            for (int i = 0; i < 16; i++) {
                unitStates[i] = new int[24];
                unitRects[i] = new short[4];
                bodyRects[i] = new short[4];
                labelRects[i] = new short[4];
            }

            tileFlags = new byte[1024];
            // Reads the store "o" if present and sets up option texts and menu masks from it.
            loadSave();
            // Needed because the field initialisers for menu and menuMask ran before menuRoot and
            // defaultMask had values.
            menu = menuRoot;
            menuMask = defaultMask;
        } catch (Exception e) {
        }
    }

    /**
     * Bit 0 of saveRecord[0] is the sound option toggled in the settings menu; when it is off
     * nothing plays. Each call replaces the Sound reference, so stopSound reaches only the latest
     * clip.
     */
    private static void playSound(int index, int count) {
        if ((saveRecord[0] & 1) == 0) {
            return;
        }
        sound = new Sound(soundData[index], 1);
        sound.play(count);
    }

    private static void stopSound() {
        if (sound != null) {
            sound.stop();
            sound = null;
        }
    }

    /**
     * Draws glyph `code` from tile set 1 with textColor's palette and returns how far to advance:
     * the glyph's bounds width minus 1, so neighbours share a column. Code 250 is a 4-pixel gap
     * that draws nothing.
     */
    private static int drawGlyph(int code, int x, int y) {
        if (code == 250) {
            return 4;
        }

        // When drawing is true the glyph is drawn. When it is false the call only returns the
        // advance.
        if (drawing) {
            drawTileRow(1, code, x, y, textColor, false);
        }
        tileBounds(1, code, tmpRect);
        return (tmpRect[2] - tmpRect[0]) - 1;
    }

    /**
     * Draws a non-negative number and returns the x after it. Digit d maps to glyph 30 + (d + 9) %
     * 10, so 1 to 9 are glyphs 30 to 38 and 0 is glyph 39. Example: 305 stores glyphs 34, 39, 32,
     * lowest digit first, and draws them in reverse: 32, 39, 34.
     */
    private static int drawNumber(int value, int x, int y) {
        int n = 0;
        if (value > 0) {
            while (value > 0) {
                digits[n] = (byte) (30 + ((value % 10) + 9) % 10);
                value /= 10;
                n++;
            }
        } else {
            // Zero, and any negative value, draws the single glyph 39.
            n++;
            digits[0] = 39;
        }
        n--;
        while (n >= 0) {
            x += drawGlyph(digits[n], x, y);
            n--;
        }
        return x;
    }

    private static int drawStreamText(int y) {
        int code;
        int x = 0;
        while (true) {
            switch (code = readBits(8)) {
                case 248:
                    y += readBits(8);
                    break;
                case 249:
                    x += readBits(8);
                    break;
                case 251:
                case 253:
                case 254:
                    return code;
                case 252:
                    y += 7;
                    x = 0;
                    y += 10;
                    break;
                case 255:
                    x = 0;
                    y += 10;
                    break;
                default:
                    x += drawGlyph(code, x, y);
                    break;
            }
        }
    }

    /**
     * Same walk as drawStreamText with drawing turned off; it returns the height used including
     * the last line, so two lines give 20. It consumes the text, so callers restore the reader
     * before drawing it.
     */
    private static int measureText() {
        int code;
        drawing = false;
        int y = 0;
        int x = 0;
        while (true) {
            switch (code = readBits(8)) {
                case 248:
                    y += readBits(8);
                    break;
                case 249:
                    x += readBits(8);
                    break;
                case 251:
                case 253:
                case 254:
                    drawing = true;
                    return y + 10;
                case 252:
                    y += 7;
                    x = 0;
                    y += 10;
                    break;
                case 255:
                    x = 0;
                    y += 10;
                    break;
                default:
                    x += drawGlyph(code, x, y);
                    break;
            }
        }
    }

    /**
     * A packed reference holds a byte offset into mainData in bits 3 to 22, a bit offset of 0 to 7
     * in bits 0 to 2, and a glyph count in bits 24 and up. The caller's reader is saved and
     * restored around the read, so a segment can be drawn in the middle of another stream. Returns
     * the x after the last glyph.
     */
    private static int drawSegment(int packed, int x, int y) {
        pushStream();
        setStream(mainData, (packed >> 3) & 0xFFFFF);
        readBits(packed & 7);
        int count = packed >> 24;
        for (int idx = 0; idx < count; idx++) {
            x += drawGlyph(readBits(8), x, y);
        }
        popStream();
        return x;
    }

    /**
     * Measures a packed segment without drawing and stores its box from (x, y) to (end x, y + 10)
     * in rect. Callers centre text with (128 - rect[2]) >> 1 after laying it out at 0.
     */
    private static short[] layoutText(short[] rect, short x, short y, int packed) {
        drawing = false;
        rect[0] = x;
        rect[1] = y;
        rect[3] = y;
        rect[2] = (short) drawSegment(packed, x, y);
        rect[3] += 10;
        drawing = true;
        return rect;
    }

    /**
     * Tests whether the cursor offset (deltaX, deltaY) lies within radius of one of the four
     * points at distance center on the axes, all in 1/64 px. Returns 0 up, 1 right, 2 down, 3
     * left, or -1. Example: deltaX 1700, deltaY 100, center 1728, radius 704: absY < 704, absX is
     * within 1024..2432, and 28*28 + 100*100 = 10784 < 495616, so it returns 1.
     */
    private static int checkDirection(int center, int radius) {
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
        int lo = center - radius;
        int hi = center + radius;
        if (absY < radius && absX > lo && absX < hi
                && (center -= absX) * center + absY * absY < radius * radius) {
            return deltaX > 0 ? 1 : 3;
        }
        if (absX < radius && absY > lo && absY < hi
                && (center -= absY) * center + absX * absX < radius * radius) {
            return deltaY > 0 ? 2 : 0;
        }
        return -1;
    }

    // Reads n bits, low bits first, from the current buffer or from the resource stream when none is set.
    private static int readBits(int n) {
        // Bytes are added above the pending bits until n are available. Example: pending 0b101 (3
        // bits), n = 8, next byte 0xC4 gives bitBuf 0x625, returns 0x25, and leaves 0b110 (3 bits)
        // pending. With n at most 16 and at most 7 bits pending, bitBuf never needs more than 23
        // bits.
        while (bitCount < n) {
            bitBuf |= (streamBuf == null ? readByte() : streamBuf[streamPos++] & 0xFF) << bitCount;
            bitCount += 8;
        }
        int value = bitBuf & (1 << n) - 1;
        bitBuf >>= n;
        bitCount -= n;
        return value;
    }

    /**
     * Saves the current reader on the four-deep stack. Scripts push before handing control to
     * another screen state, and whoever resumes them pops.
     */
    private static void pushStream() {
        streamStack[streamDepth] = streamBuf;
        streamPosStack[streamDepth++] = packStreamPos();
    }

    /**
     * Restores the last saved reader; with nothing saved the reader is left as it is. The slot
     * above the top is first cleared of its array reference.
     */
    private static void popStream() {
        if (streamDepth < streamStack.length) {
            streamStack[streamDepth] = null;
        }
        if (streamDepth < 1) {
            return;
        }
        streamDepth--;
        restoreStream(streamBuf = streamStack[streamDepth], streamPosStack[streamDepth]);
    }

    /**
     * Points the reader at byte pos of data, where null means the resource stream, and drops
     * pending bits, so the next readBits starts on that byte boundary.
     */
    private static void setStream(byte[] data, int pos) {
        streamBuf = data;
        streamPos = (short) pos;
        bitCount = 0;
        bitBuf = 0;
    }

    private static int packStreamPos() {
        // Packs the reader into one int: pending bits from bit 17, byte position in bits 3..16,
        // bit count in bits 0..2. Byte 477 with nothing pending packs to 477 << 3 = 3816, which is
        // how textPos = pageStart << 3 is formed.
        return (bitBuf << 17) | (streamPos << 3) | bitCount;
    }

    /**
     * Inverse of packStreamPos. The position is masked to 14 bits, so packed positions address at
     * most 16383 bytes.
     */
    private static void restoreStream(byte[] data, int packed) {
        streamBuf = data;
        bitBuf = packed >> 17;
        streamPos = (short) ((packed >> 3) & 16383);
        bitCount = (byte) (packed & 7);
    }

    /**
     * Returns one byte of resourceStream as 0..255: end of stream (-1) comes back as 255, and an
     * I/O error as 0.
     */
    private static int readByte() {
        try {
            return resourceStream.read() & 0xFF;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Little-endian and signed: the bytes 0x34, 0x12 give 0x1234. Callers mask with 0xFFFF where a
     * size may exceed 32767.
     */
    private static short readShort() {
        return (short) (readByte() | (readByte() << 8));
    }

    /**
     * Copies len raw bytes without checking for end of stream and returns len, so callers can
     * advance an index by it.
     */
    private static int readInto(byte[] buf, int off, int len) throws Exception {
        for (int i = 0; i < len; i++) {
            buf[off++] = (byte) resourceStream.read();
        }
        return len;
    }

    /**
     * Count byte, then for each value a low and a high little-endian short, giving a full 32-bit
     * int.
     */
    private static int[] readIntArray() throws Exception {
        int[] values = new int[readByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (readShort() & 0xFFFF) | ((int) readShort() << 16);
        }
        return values;
    }

    /**
     * Count byte, then that many raw bytes; at most 255.
     */
    private static byte[] readByteArray() throws Exception {
        byte[] bytes;
        readInto(bytes = new byte[readByte()], 0, bytes.length);
        return bytes;
    }

    private static void skipBytes(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            resourceStream.read();
        }
    }

    /**
     * Reads a palette: a count byte, then 12-bit colours packed back to back, each ORed with
     * 0xF000 to make an opaque 4444 pixel. Entry 0 is forced to 0, fully transparent, so pixel
     * value 0 draws nothing. Later readByte calls go straight to the stream, so any half byte left
     * after the last colour is dropped.
     */
    private static short[] readShortArray() throws IOException {
        short[] values = new short[readByte()];
        setStream(null, 0);
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) (61440 | readBits(12));
        }
        values[0] = 0;
        return values;
    }

    /**
     * Looks for record store "o"; without it, saveRecord keeps all option bits set (byte 0 = -1)
     * and zero level bits. With it, the first record replaces saveRecord and the statistics are
     * decoded from it.
     */
    private static void loadSave() throws Exception {
        String[] names = RecordStore.listRecordStores();
        boolean found = false;
        if (names != null) {
            // The loop body is empty: it stops as soon as found becomes true, or at the end of the
            // names.
            for (int i = 0; i < names.length && !(found = "o".equals(names[i])); i++) {
            }
        }
        saveRecord[0] = -1;
        if (found) {
            RecordStore store;
            saveRecord = (store = RecordStore.openRecordStore("o", false))
                    .getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            store.closeRecordStore();
            int pos = 2;
            // Eight ints of four little-endian bytes from byte 2; writeSave stores them the same
            // way.
            for (int i = 0; i < 8; i++) {
                statsTable[i] = (saveRecord[pos++] & 0xFF) | ((saveRecord[pos++] & 0xFF) << 8)
                        | ((saveRecord[pos++] & 0xFF) << 16) | ((saveRecord[pos++] & 0xFF) << 24);
            }
        }
        initOptions();
    }

    /**
     * Encodes statsTable into saveRecord, replaces every record of store "o" with that one 34-byte
     * record, and rebuilds the option texts and menu masks from it. Errors are ignored.
     */
    private static void writeSave() {
        int pos = 2;
        for (int i = 0; i < 8; i++) {
            int value = statsTable[i];
            saveRecord[pos++] = (byte) value;
            saveRecord[pos++] = (byte) (value >> 8);
            saveRecord[pos++] = (byte) (value >> 16);
            saveRecord[pos++] = (byte) (value >> 24);
        }
        try {
            RecordStore store;
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("o", true))
                    .enumerateRecords(null, null, false);
            // Deleting every record first keeps the store at one record, which loadSave reads as
            // the first one enumerated.
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            store.addRecord(saveRecord, 0, 34);
            store.closeRecordStore();
            initOptions();
        } catch (Exception e) {
        }
    }

    /**
     * Starts level levelNum from its beginning. loadLevel is forced to reload by levelId = -1,
     * unit 0 is selected, and the level's first room script runs through screenState 15.
     */
    private static void startLevel(byte levelNum, boolean resetStats) {
        saving = true;
        stopSound();
        state = 4;
        levelReq = levelNum;
        saveData = null;
        levelId = -1;
        loadLevel(levelNum);
        selectUnit(0, true);
        // Leaves 0 (play) and 5 (fade in) under the script: when it ends, opcode 255 drops two
        // entries and lands on 5, and the fade-in then pops 0.
        stateStack[stateTop++] = 0;
        stateStack[stateTop++] = 5;
        timer = 15;
        setStream(roomData, 0);
        screenState = 15;
        // A new game clears the statistics; restarting after a game over keeps them.
        if (resetStats) {
            for (int i = 0; i < 8; i++) {
                statsTable[i] = 0;
            }
        }
    }

    /**
     * Draws the items whose bit is set in menuMask, 10 pixels apart from (x, y). The highlighted
     * item uses palette 0, the others palette 1. Nothing is drawn while clipRect is empty.
     */
    private static void drawMenu(int x, int y, boolean clear) {
        if (clipRect[2] <= 0) {
            return;
        }
        if (clear) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            drawTileRow(2, 0, 85, 25, 0, false);
        }
        int itemY = y;
        for (int i = 0; i < menu.length; i++) {
            if ((menuMask & (1 << i)) != 0) {
                textColor = i == menuIndex ? 0 : 1;
                drawSegment(menu[i], x, itemY);
                itemY += 10;
            }
        }
        textColor = 0;
        // Fixed footer text at the bottom of every menu.
        drawSegment(100664056, 0, 118);
    }

    /**
     * Draws the page starting at textPos with the centred title, then sets endCode and nextTextPos
     * for updatePage. Footers depend on the end code: 254 shows a prompt for the next page, and
     * the exit page shows its two choices only on its last page (251).
     */
    private static void drawPage() {
        if (clipRect[2] <= 0) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        layoutText(tmpRect, (short) 0, (short) 0, pageTitle);
        // Centres the title from its measured width: a 60-pixel title starts at (128 - 60) >> 1 =
        // 34.
        drawSegment(pageTitle, 128 - tmpRect[2] >> 1, 4);
        restoreStream(mainData, textPos);
        // The page ends on its end code. nextTextPos is where the next page starts.
        endCode = drawStreamText(20);
        nextTextPos = packStreamPos();
        if (endCode == 254) {
            drawSegment(134217960, 0, 118);
        }
        if (exitPage) {
            if (endCode == 251) {
                drawSegment(50334088, 0, 118);
                layoutText(tmpRect, (short) 0, (short) 0, 33556896);
                drawSegment(33556896, 128 - tmpRect[2], 118);
            }
        } else {
            layoutText(tmpRect, (short) 0, (short) 0, 67110200);
            drawSegment(67110200, 128 - tmpRect[2], 118);
        }
    }

    /**
     * Builds the menu state from saveRecord. The root menu hides item 1 (levels) while byte 1 is 0
     * and always hides item 5 unless hasExtended is set. Bits 0 and 1 of byte 0 pick the on or off
     * text of the two settings.
     */
    private static void initOptions() {
        defaultMask = saveRecord[1] == 0 ? -3 : -1;
        if (!hasExtended) {
            defaultMask &= ~(1 << 5);
        }
        for (int i = 0; i < 2; i++) {
            // Picks the on or off text for options 0 and 1 from optionTexts according to bits 0 and 1
            // of saveRecord[0].
            menuSettings[i] = optionTexts[((saveRecord[0] >> i) & 1) * 2 + i];
        }
        menuSettings[2] = 67110200;
        // Bit 6 is the back item of the levels menu, so it is always shown.
        levelMask = saveRecord[1] | 64;
    }

    /**
     * Acts only when a key in the mask is held and at least one item is visible. Select keys act
     * on the highlighted item of the current menu; other keys move the highlight. heldKeys is
     * cleared at the end, so a key acts once per press.
     */
    private static void updateMenu() {
        if (menuMask != 0 && isKeyHeld(38180)) {
            setRect(clipRect, 0, 0, 128, 128);
            if (isKeyHeld(32800)) {

                // Root items: 0 new game, 1 levels menu, 2 settings, 3 to 5 text pages, and any
                // other item the exit page.
                if (menu == menuRoot) {
                    if (menuIndex == 0) {
                        startLevel((byte) 1, true);
                    } else {
                        if (menuIndex == 1) {
                            menu = menuLevels;
                            menuMask = levelMask;
                            menuIndex = 0;
                        } else {
                            savedMenu = menu;
                            savedMask = menuMask;
                            if (menuIndex == 2) {
                                menu = menuSettings;
                                menuMask = -1;
                                menuIndex = 0;
                            } else {
                                exitPage = false;

                                if (menuIndex == 3) {
                                    pageStart = 477;
                                    pageTitle = 67109440;
                                } else if (menuIndex == 4) {
                                    pageStart = 732;
                                    pageTitle = 83886688;
                                } else if (menuIndex == 5 && hasExtended) {
                                    pageStart = 660;
                                    pageTitle = 167772808;
                                } else {
                                    pageStart = 623;
                                    pageTitle = 67109592;
                                    exitPage = true;
                                }
                                // The text page starts at byte pageStart with no pending bits.
                                textPos = pageStart << 3;

                                state = 3;
                                heldKeys = 0;
                            }
                        }
                    }
                } else if (menu == menuLevels) {
                    // Each item starts a fixed level. Choosing the level last started resumes the
                    // save in store "s" instead; loadGame returns without changes when that store
                    // is missing, so the menu stays.
                    switch (menuIndex) {
                        case 0:
                            if (levelReq == 1) {
                                saveData = null;
                                loadGame();
                                break;
                            }
                            startLevel((byte) 1, true);
                            break;
                        case 1:
                            if (levelReq == 4) {
                                saveData = null;
                                loadGame();
                                break;
                            }
                            startLevel((byte) 4, true);
                            break;
                        case 2:
                            if (levelReq == 9) {
                                saveData = null;
                                loadGame();
                                break;
                            }
                            startLevel((byte) 9, true);
                            break;
                        case 3:
                            if (levelReq == 10) {
                                saveData = null;
                                loadGame();
                                break;
                            }
                            startLevel((byte) 10, true);
                            break;
                        case 4:
                            if (levelReq == 16) {
                                saveData = null;
                                loadGame();
                                break;
                            }
                            startLevel((byte) 16, true);
                            break;
                        case 5:
                            if (levelReq == 24) {
                                saveData = null;
                                loadGame();
                                break;
                            }
                            startLevel((byte) 24, true);
                            break;
                        case 6:
                            menu = menuRoot;
                            menuMask = defaultMask;
                            menuIndex = 0;
                            break;
                    }

                } else if (menu == menuGame) {
                    // Pause menu items: 0 resume, 1 settings, 2 help page, 3 quit to the root menu
                    // after saving the statistics.
                    switch (menuIndex) {
                        case 0:
                            state = 4;
                            menu = previousMenu;
                            break;
                        case 1:
                            savedMenu = menu;
                            savedMask = menuMask;
                            menu = menuSettings;
                            menuIndex = 0;
                            menuMask = -1;
                            break;
                        case 2:
                            savedMenu = menu;
                            savedMask = menuMask;
                            pageStart = 477;
                            pageTitle = 67109440;
                            textPos = pageStart << 3;
                            exitPage = false;
                            state = 3;
                            break;
                        case 3:
                            writeSave();
                            // Quitting drops every saved reader and return state, so a later game
                            // starts with empty stacks.
                            streamDepth = 0;
                            stateTop = 0;
                            menu = menuRoot;
                            menuIndex = 0;
                            menuMask = defaultMask;
                            playSound(0, 1);
                            break;
                    }

                } else if (menu == menuSettings) {
                    // Item 2 goes back to the menu that opened the settings; items 0 and 1 toggle
                    // their option bit and persist it at once.
                    if (menuIndex == 2) {
                        menu = savedMenu;
                        menuMask = savedMask;
                        menuIndex = 0;
                        menuMask = defaultMask;
                    } else {
                        saveRecord[0] ^= 1 << menuIndex;
                        writeSave();
                        // Option 0 is sound: switching it on plays a sample (clip 3 when opened
                        // from the pause menu, clip 0 otherwise), and switching it off stops the
                        // current clip.
                        if (menuIndex == 0) {
                            if ((saveRecord[0] & 1 << menuIndex) != 0) {
                                if (savedMenu == menuGame) {
                                    playSound(3, 1);

                                } else {
                                    playSound(0, 1);
                                }
                            } else {
                                stopSound();
                            }
                        }
                    }
                }
            } else {
                // Steps to the next visible item with wrap-around; adding menu.length keeps the
                // value positive. Example: 7 items, index 0, stepping back gives (0 + 7 - 1) % 7 =
                // 6, and hidden items are skipped the same way.
                do {
                    menuIndex = (menuIndex + menu.length + (isKeyHeld(1028) ? -1 : 1)) % menu.length;
                } while ((menuMask & 1 << menuIndex) == 0);
            }
        }
        heldKeys = 0;
    }

    /**
     * Key bit 15 turns the page when more text follows (254); bit 16 goes back. On help pages the
     * position of each page left is pushed, so back returns to the earlier page, and back on the
     * first page returns to the menu.
     */
    private static void updatePage() {
        if (isKeyHeld(32768) && endCode == 254) {
            if (menu == menuRoot && (menuIndex == 4 || menuIndex == 3) || menu == menuGame && menuIndex == 2) {

                posStack[posTop++] = textPos;
                heldKeys = 0;
            }
            textPos = nextTextPos;
            setRect(clipRect, 0, 0, 128, 128);
        } else {
            if (isKeyHeld(65536)) {
                if ((menu == menuRoot && (menuIndex == 4 || menuIndex == 3) || menu == menuGame
                        && menuIndex == 2) && posTop != 0) {
                    textPos = posStack[--posTop];
                    heldKeys = 0;
                } else {
                    state = 2;
                }
                setRect(clipRect, 0, 0, 128, 128);
            } else {
                // Confirming on the exit page sets state 5, which ends the run loop.
                if (isKeyHeld(32768) && pageStart == 623) {
                    state = 5;

                }

            }
        }
    }

    // Returns the pixel offset cached for key, or -(offset) - 1 when a new slot had to be reserved.
    private static int cacheLookup(int key, int size, int align) {
        // Keys are never 0 in use (fillPattern uses 1, tile images start at 1 << 12), so slots
        // invalidated with key 0 never match.
        for (int i = 0; i < 64; i += 2) {
            if (cacheKeys[i] == key) {
                return cacheKeys[i + 1];
            }
        }
        int pos;
        int rem;
        // A new slot starts at its recorded free offset rounded up to align. Example: free offset
        // 100, align 12 gives 108.
        if ((rem = (pos = cacheKeys[cacheTop + 1]) % align) > 0) {
            pos += align - rem;
        }
        int end;
        // When the data would pass the end of pixelBuf, allocation restarts at offset 0 and slot
        // 0.
        if ((end = pos + size) > 4096) {
            pos = 0;
            cacheTop = 0;
            end = size;
        }
        // Every following slot whose start lies inside the new region loses its key and has its
        // start moved to the new end; the sentinel 4096 stops the scan. After the first allocation
        // this leaves every later slot pointing at the free space.
        for (int j = cacheTop + 1; cacheKeys[j] < end; j += 2) {
            cacheKeys[j - 1] = 0;
            cacheKeys[j] = (short) end;
        }
        cacheKeys[cacheTop] = (short) key;
        cacheKeys[cacheTop + 1] = (short) pos;
        cacheTop = (cacheTop + 2) % 64;
        // A negative return tells the caller the slot is new and must be filled; -result - 1
        // recovers the offset.
        return -pos - 1;
    }

    /**
     * Computes the camera position that shows unit `unit` with the lead of its direction, 96
     * pixels from the top, clamped to the map. Example: a unit at (300, 200) facing right (lead 6,
     * 0) gives targetX 300 - 64 + 24 = 260 and targetY 200 - 96 = 104. When instant is set, the
     * camera jumps there and the whole screen is marked for repaint.
     */
    private static void centerCamera(int unit, boolean instant) {
        int[] us;
        int dir = (us = unitStates[unit])[2];
        int offIdx;
        targetX = us[4] - 64 + dirOffsets[offIdx = dir << 1] * 4;
        targetY = us[5] + dirOffsets[offIdx + 1] * 4 - 64 - 32;
        targetX = Math.max(0, targetX);
        targetY = Math.max(0, targetY);
        targetX = Math.min(targetX, mapWidth * 12 - 128);
        targetY = Math.min(targetY, mapHeight * 12 - 128);
        if (instant) {
            setCamera((short) targetX, (short) targetY);
            unionRect(clipRect, setRect(tmpRect, 0, 0, 128, 128));
        }
    }

    /**
     * Moves the camera toward its target along a straight line in 1/64 px. The longer axis gets
     * one unit per 1/64 step, so it moves 4 * frameTime / 64 px per frame: 8 px at 128 ms. The
     * shorter axis moves in proportion, and both stop exactly on the target.
     */
    private static void scrollCamera(int unit) {
        centerCamera(unit, false);
        int dx = targetX - camX;
        int dy = targetY - camY;
        if (dx == 0 && dy == 0) {
            return;
        }
        setRect(clipRect, 0, 0, 128, 128);
        int tx = targetX << 6;
        int ty = targetY << 6;
        int max = Math.max(Math.abs(dx), Math.abs(dy));
        int stepX = (dx << 6) / max;
        int stepY = (dy << 6) / max;
        int ticks = 4 * frameTime;
        int moveX = stepX * ticks >> 6;
        int moveY = stepY * ticks >> 6;
        if (smoothX < tx) {
            smoothX = Math.min(smoothX + moveX, tx);
        } else if (smoothX > tx) {
            smoothX = Math.max(smoothX + moveX, tx);
        }
        if (smoothY < ty) {
            smoothY = Math.min(smoothY + moveY, ty);
        } else if (smoothY > ty) {
            smoothY = Math.max(smoothY + moveY, ty);
        }
        moveCamera((short) (smoothX >> 6), (short) (smoothY >> 6));
    }

    /**
     * Jumps the camera, resets the buffer wrap to zero and queues a full redraw of the back
     * buffer.
     */
    private static void setCamera(short newX, short newY) {
        camX = newX;
        smoothX = newX << 6;
        camY = newY;
        smoothY = newY << 6;
        rectCount = 0;
        scrollX = 0;
        scrollY = 0;
        addRect(newX, newY, 0, 0, 128, 128);
    }

    /**
     * Scrolls the back buffer instead of redrawing it: the wrap offset moves by the camera delta
     * and only the exposed strips are queued. Example: scrollX 100, dx 40 gives scrollX 12; buffer
     * columns 100 to 127 get map x camX + 128 onward, and columns 0 to 11 the rest. Moves of 128
     * or more in either axis redraw everything through setCamera.
     */
    private static void moveCamera(short newX, short newY) {
        int dx = newX - camX;
        int dy = newY - camY;
        if (dx > -128 && dx < 128 && dy > -128 && dy < 128) {
            rectCount = 0;
            if (dx != 0) {
                short oldScrollX = scrollX;
                scrollX += dx;
                if (scrollX > 128) {
                    scrollX -= 128;
                    fillRow(camX + 128, oldScrollX, 128 - oldScrollX);
                    fillRow(camX + 128 + (128 - oldScrollX), 0, scrollX);
                } else if (scrollX < 0) {
                    scrollX += 128;
                    fillRow(newX, scrollX, 128 - scrollX);
                    fillRow(newX + 128 - scrollX, 0, oldScrollX);
                } else if (dx > 0) {
                    fillRow(camX + 128, oldScrollX, dx);
                } else {
                    fillRow(newX, oldScrollX + dx, -dx);
                }
            }

            // camX is updated before the vertical strips are queued, since those must span the new
            // columns, while the horizontal strips used the old camY, which still matched scrollY.
            camX = newX;
            if (dy != 0) {
                short oldScrollY = scrollY;
                scrollY += dy;
                if (scrollY >= 128) {
                    scrollY -= 128;
                    fillColumn(camY + 128, oldScrollY, 128 - oldScrollY);
                    fillColumn(camY + 128 + (128 - oldScrollY), 0, scrollY);
                } else if (scrollY < 0) {
                    scrollY += 128;
                    fillColumn(newY, scrollY, 128 - scrollY);
                    fillColumn(newY + 128 - scrollY, 0, oldScrollY);
                } else if (dy > 0) {
                    fillColumn(camY + 128, oldScrollY, dy);
                } else {
                    fillColumn(newY, oldScrollY + dy, -dy);
                }
            }

            camY = newY;
        } else {
            setCamera(newX, newY);
        }
    }

    /**
     * Queues a band len pixels wide at buffer column scroll, showing map column x onward over the
     * full height. The buffer also wraps at scrollY, so the band is split into the part from the
     * seam down, starting at map row camY, and, when scrollY is not 0, the part above the seam.
     */
    private static void fillRow(int x, int scroll, int len) {
        if (len == 0) {
            return;
        }
        addRect(x, camY, scroll, scrollY, len, 128 - scrollY);
        if (scrollY != 0) {
            addRect(x, camY + (128 - scrollY), scroll, 0, len, scrollY);
        }
    }

    /**
     * Same as fillRow for a band len pixels high at buffer row scroll, split at the horizontal
     * seam scrollX.
     */
    private static void fillColumn(int y, int scroll, int len) {
        if (len == 0) {
            return;
        }
        addRect(camX, y, scrollX, scroll, 128 - scrollX, len);
        if (scrollX != 0) {
            addRect(camX + (128 - scrollX), y, 0, scroll, scrollX, len);
        }
    }

    /**
     * Queues one map area for flushRects as map x, map y, buffer x, buffer y, width, height.
     * rectBuf holds eight areas, the most one moveCamera call adds: up to four per axis.
     */
    private static void addRect(int mapX, int mapY, int clipX, int clipY, int width, int height) {
        rectBuf[rectCount++] = (short) mapX;
        rectBuf[rectCount++] = (short) mapY;
        rectBuf[rectCount++] = (short) clipX;
        rectBuf[rectCount++] = (short) clipY;
        rectBuf[rectCount++] = (short) width;
        rectBuf[rectCount++] = (short) height;
    }

    /**
     * Draws every queued map area into the back buffer; redraw calls it before copying the buffer
     * to the screen.
     */
    private static void flushRects() {
        for (int i = 0; i < rectCount; i += 6) {
            drawMap(rectBuf[i], rectBuf[i + 1], rectBuf[i + 2], rectBuf[i + 3],
                    rectBuf[i + 4], rectBuf[i + 5], backGraphics, backDirect);
        }

        rectCount = 0;
    }

    /**
     * Copies screen rectangle rect from the wrapped back buffer in up to four pieces split at the
     * seams. Screen columns left of 128 - scrollX come from buffer column x + scrollX, the others
     * from x - (128 - scrollX). Example: scrollX 12 puts buffer 12..127 at screen 0..115 and
     * buffer 0..11 at 116..127. The Math.min terms start a piece at the seam, or at the
     * rectangle's own edge when it lies wholly past the seam.
     */
    private static void drawDirty(short[] rect) {
        int rightEdge = 128 - scrollX;
        int bottomEdge = 128 - scrollY;
        int w1 = Math.min(rightEdge, rect[2]) - rect[0];
        int h1 = Math.min(bottomEdge, rect[3]) - rect[1];
        int w2 = rect[2] - Math.max(rightEdge, rect[0]);
        int h2 = rect[3] - Math.max(bottomEdge, rect[1]);
        if (w1 > 0) {
            if (h1 > 0) {
                graphics.setClip(rect[0], rect[1], w1, h1);
                graphics.drawImage(backBuffer, -scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
            }
            if (h2 > 0) {
                graphics.setClip(rect[0], bottomEdge - Math.min(h1, 0), w1, h2);
                graphics.drawImage(backBuffer, -scrollX, bottomEdge, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (w2 > 0) {
            if (h1 > 0) {
                graphics.setClip(rightEdge - Math.min(w1, 0), rect[1], w2, h1);
                graphics.drawImage(backBuffer, rightEdge, -scrollY, Graphics.TOP | Graphics.LEFT);
            }
            if (h2 > 0) {
                graphics.setClip(rightEdge - Math.min(w1, 0), bottomEdge - Math.min(h1, 0), w2, h2);
                graphics.drawImage(backBuffer, rightEdge, bottomEdge, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Converts a map rectangle to screen coordinates in the shared tmpRect. It returns null when
     * the rectangle is wholly off screen, which unionRect and rectsDisjoint treat as nothing to
     * mark.
     */
    private static short[] toScreen(short[] rect) {
        tmpRect[0] = (short) (rect[0] - camX);
        tmpRect[1] = (short) (rect[1] - camY);
        tmpRect[2] = (short) (rect[2] - camX);
        tmpRect[3] = (short) (rect[3] - camY);
        if (tmpRect[0] > 128 || tmpRect[1] > 128 || tmpRect[2] < 0 || tmpRect[3] < 0) {
            return null;
        }
        return tmpRect;
    }

    /**
     * Draws one 12 by 12 map sprite. 255 is a black cell used outside the map, sprites below
     * spriteCount are full blocks at sprite * 144, and higher numbers are trimmed images placed by
     * their offsets. Flip bit 0 mirrors the y offset and bit 1 the x offset, so a trimmed image
     * keeps its place: x offset 2 and width 5 become 12 - 7 = 5.
     */
    private static void drawCell(DirectGraphics dg, Graphics g, int sprite, int x, int y, int flip) {
        if (sprite == 255) {
            g.setColor(0);
            g.fillRect(x, y, 12, 12);
        } else {
            if (sprite < spriteCount) {

                dg.drawPixels(spritePixels, true, sprite * 144, 12, x, y, 12, 12,
                        transformTable[flip], 4444);
            } else {
                int idx;
                short offset = spriteOffsets[idx = sprite - spriteCount];
                int info = idx << 2;
                int dx = spriteInfo[info];
                int dy = spriteInfo[info + 1];
                if ((flip & 1) != 0) {
                    dy = 12 - (dy + spriteInfo[info + 3]);
                }
                if ((flip & 2) != 0) {
                    dx = 12 - (dx + spriteInfo[info + 2]);
                }

                dg.drawPixels(spritePixels, true, offset, spriteInfo[info + 2], x + dx, y
                        + dy, spriteInfo[info + 2], spriteInfo[info + 3], transformTable[flip],
                                4444);
            }
        }
    }

    /**
     * Loads all map sprites from resource /t once; later calls return at once, since the pixels
     * are kept across levels. Each pixel is a one-byte palette index converted to 4444 colour
     * here.
     */
    private static void loadSprites() throws Exception {
        if (spritePixels != null) {
            return;
        }
        resourceStream = "".getClass().getResourceAsStream("/t");
        short[] palette = readShortArray();
        spritePixels = new short[readShort()];
        spriteCount = readByte();
        spriteOffsets = new short[readByte()];
        spriteInfo = new byte[spriteOffsets.length << 2];
        int pos = 0;
        for (int end = spriteCount * 12 * 12; pos < end; pos++) {
            spritePixels[pos] = palette[readByte()];
        }

        // Each trimmed sprite has a byte with its x offset in the high and y offset in the low
        // nibble, and a byte with width - 1 and height - 1 in the same order.
        for (int i = 0; i < spriteInfo.length; i += 4) {
            spriteInfo[i] = (byte) readByte();
            spriteInfo[i + 1] = (byte) (spriteInfo[i] & 0x0F); // y offset
            spriteInfo[i] = (byte) ((spriteInfo[i] >> 4) & 0x0F); // x offset
            int packedDims = readByte();
            spriteInfo[i + 3] = (byte) ((packedDims & 0x0F) + 1); // height
            byte rowWidth = (byte) (((packedDims >> 4) & 0x0F) + 1);
            spriteInfo[i + 2] = rowWidth; // width
            int count = rowWidth * spriteInfo[i + 3]; // pixel count
            // A trimmed sprite's pixels start at the next multiple of its width: free position
            // 1730 with width 7 starts at 1736.
            spriteOffsets[i >> 2] = (short) (pos = (pos + rowWidth - 1) / rowWidth * rowWidth);

            for (int j = 0; j < count; j++) {
                spritePixels[pos++] = palette[readByte()];
            }
        }
        resourceStream.close();
        resourceStream = null;
    }

    /**
     * Frees a tile set's index table and pixel data; loadTile rereads the set the next time it is
     * asked for.
     */
    private static void clearTile(int tile) {
        tileOffsets[tile * 11] = null;
        tileBytes[tile] = null;
        tileBits[tile] = null;
    }

    /**
     * Loads tile set `tile` from resource /r unless it is already loaded. Sets are stored one
     * after another, each behind a length, and earlier sets are skipped by that length. Progress
     * moves from the current timer toward timer + frames - 5 while images load. Errors leave the
     * set partly filled.
     */
    private static void loadTile(int tile, int frames) {
        if (tileBytes[tile] != null) {
            return;
        }
        short dataIdx = 0;
        short offIdx = 0;
        short bitIdx = 0;
        int baseTimer = timer;
        frames -= 5;
        try {
            resourceStream = "".getClass().getResourceAsStream("/r");
            for (int i = 0; i != tile; i++) {
                skipBytes(readShort());
            }

            readShort();
            // The palettes of set t go to tileOffsets[t * 11 + 1] onward, up to ten per set.
            int first = tile * 11 + 1;
            int last = readByte() + first;
            for (int i = first; i < last; i++) {
                tileOffsets[i] = readShortArray();
            }
            int dataBits = readByte();
            byte[] dataBuf = tileBytes[tile] = new byte[readShort()];
            byte[] bits = tileBits[tile] = new byte[readShort()];
            int cols = readByte();
            int rows = readByte();
            int extra = readByte();
            short[] offsets = tileOffsets[tile * 11] = new short[cols + rows + extra + 1];
            // Each image stores its width and height at bits[2 * i], then its pixels as
            // dataBits-bit palette indices. The reader is reset for each image, so every image
            // starts on a byte boundary.
            for (int i = 0; i < cols; i++) {
                byte b1 = bits[bitIdx++] = (byte) readByte();
                int count = b1 * (bits[bitIdx++] = (byte) readByte());
                setStream(null, 0);
                offsets[offIdx++] = dataIdx;
                for (int j = 0; j < count; j++) {
                    dataBuf[dataIdx++] = (byte) readBits(dataBits);
                }
                if ((i & 7) == 0) {
                    setProgress(baseTimer + i * frames / cols);
                }
            }

            setProgress(baseTimer + frames);
            // After the images, the index table holds the start of each part list (3 bytes per
            // part) and then of each frame list. tileIndex records where both groups begin, and a
            // final entry marks the end of the last list.
            int tileSlot = tile << 1;
            tileIndex[tileSlot + 0] = offIdx;
            for (int i = 0; i < rows; i++) {
                offsets[offIdx++] = bitIdx;
                bitIdx += readInto(bits, bitIdx, readByte() * 3);
            }
            tileIndex[tileSlot + 1] = offIdx;
            for (int i = 0; i < extra; i++) {
                offsets[offIdx++] = bitIdx;
                bitIdx += readInto(bits, bitIdx, readByte());
            }
            offsets[offIdx] = bitIdx;
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Draws image `index` of a tile set with palette `frame`. The decoded 4444 pixels are cached
     * in pixelBuf under a key built from set, palette and image (set + 1 in bits 12 and up,
     * palette in 9 to 11, image in 0 to 8), so each combination is decoded once while its cache
     * slot lives.
     */
    private static void drawTileBits(int tile, int index, int x, int y, int transform, int frame) {
        byte[] bits = tileBits[tile];
        byte w = bits[index << 1];
        byte h = bits[(index << 1) + 1];
        int area = w * h;
        int key;
        int slot;
        if ((slot = cacheLookup(
                key = tile + 1 << 12 | frame << 9 | index, area, w)) < 0) {
            int dst = slot = -slot - 1;
            short[] offs = tileOffsets[tile * 11 + 1 + frame];
            int src = tileOffsets[tile * 11][index];
            byte[] bytes = tileBytes[tile];
            for (int k = 0; k < area; k++) {
                pixelBuf[dst++] = offs[bytes[src++]];
            }
        }
        directGraphics.drawPixels(pixelBuf, true, slot, w, x, y, w, h, transform,
                4444);
    }

    /**
     * Draws a composite row: its part list is walked from the last triple to the first, so the
     * first part ends on top. Each triple holds an image number and x and y offsets plus 64 in its
     * low 7 bits, and the three high bits index transformTable. With relative set, (x, y) is in
     * map pixels and the camera is subtracted.
     */
    private static void drawTileRow(int tile, int row, int x, int y, int frame, boolean relative) {
        short[] offsets = tileOffsets[tile * 11];
        short base = tileIndex[tile << 1];
        short start = offsets[base + row];
        if (relative) {
            x -= camX;
            y -= camY;
        }

        byte[] bits = tileBits[tile];
        for (int p = offsets[base + row + 1] - 3; p >= start; p -= 3) {
            byte b1 = bits[p];
            byte b2 = bits[p + 1];
            byte b3 = bits[p + 2];
            drawTileBits(tile, b1 & 127, x + ((b2 & 127) - 64), y + ((b3 & 127) - 64),
                    transformTable[((b1 >> 7) & 1) | ((b2 >> 6) & 2) | ((b3 >> 5) & 4)], frame);
        }
    }

    /**
     * Returns the frame that follows `frame` in an animation's frame list, wrapping to 0 after the
     * last one; a result of 0 therefore means the current frame is the last.
     */
    private static int tileFrame(int tile, int index, int frame) {
        short[] offsets = tileOffsets[tile * 11];
        short base = tileIndex[(tile << 1) + 1];
        return (frame + 1) % (offsets[base + index + 1] - offsets[base + index]);
    }

    /**
     * Returns entry `offset` of a frame list, the composite row number that drawTileRow draws for
     * that frame.
     */
    private static int tileByte(int tile, int index, int offset) {
        short[] offsets = tileOffsets[tile * 11];
        short base = tileIndex[(tile << 1) + 1];
        return tileBits[tile][offsets[base + index] + offset] & 255;
    }

    /**
     * Computes a composite row's bounds relative to its origin as the union of its parts. Parts
     * whose transform index is 4 or more include a quarter turn, so their width and height are
     * swapped. A row with no parts leaves rect as the empty sentinel.
     */
    private static short[] tileBounds(int tile, int index, short[] rect) {
        short[] offsets = tileOffsets[tile * 11];
        short base = tileIndex[tile << 1];
        short start = offsets[base + index];
        short end = offsets[base + index + 1];
        resetRect(rect);
        byte[] bits = tileBits[tile];
        for (int p = end - 3; p >= start; p -= 3) {
            int ref = (bits[p] & 127) << 1;
            byte b1 = bits[p + 2];
            byte b2 = bits[ref];
            byte b3 = bits[ref + 1];
            if ((b1 >> 5 & 4) == 4) {
                byte swap = b2;
                b2 = b3;
                b3 = swap;
            }
            unionRect(rect, setRect(tmpRect2, (bits[p + 1] & 127) - 64, (b1 & 127) - 64, b2, b3));
        }
        return rect;
    }

    /**
     * Loads map mapIndex from resource /m and, when its layer differs from the loaded one, the
     * tile flags of that layer. Each layer is a bit mask over all tiles; only tiles with their bit
     * set keep their four bytes, packed in order, and mapCells index that packed list.
     */
    private static void loadMap(int mapIndex) throws Exception {
        if (loadedMap == mapIndex) {
            return;
        }

        loadedMap = mapIndex;
        resourceStream = "".getClass().getResourceAsStream("/m");
        int count = readByte();
        for (int i = 0; i < count; i++) {
            int mw = readByte();
            int mh = readByte();
            // Maps before the wanted one are skipped by their cell count plus their layer byte.
            if (i != mapIndex) {
                skipBytes(mw * mh + 1);
            } else {
                mapWidth = mw;
                mapHeight = mh;
                mapCells = null;
                System.gc();

                mapCells = new byte[mw * mh];
                readInto(mapCells, 0, mapCells.length);

                // mapIndex is reused here for the map's layer number; when that layer is already
                // loaded, the tile flags are kept and loading stops.
                if ((mapIndex = readByte()) == loadedLayer) {
                    resourceStream.close();
                    resourceStream = null;
                    return;
                }

                loadedLayer = mapIndex;
            }
        }
        setProgress(85);
        short tileCount = readShort();
        int tileLayers = readByte();
        byte[] layerBuf;
        skipBytes((layerBuf = new byte[tileCount + 7 >> 3]).length * loadedLayer);
        readInto(layerBuf, 0, layerBuf.length);
        skipBytes(layerBuf.length * (tileLayers - loadedLayer - 1));
        setStream(layerBuf, 0);
        int pos = 0;
        for (int i = 0; i < tileCount; i++) {
            readInto(tileFlags, pos, 4);
            // Every tile's four bytes are read into the same place, and the position advances only
            // when the tile's layer bit is 1, so unused entries are overwritten by the next tile.
            pos += readBits(1) << 2;
        }

        resourceStream.close();
        resourceStream = null;
        loadSprites();
    }

    /**
     * Clears actors and per-unit display bits, then returns at once when the level is already
     * loaded, keeping its units and rooms. Otherwise it frees the old level, loads tile sets 3 to
     * 5, reads units, rooms and scripts from resource /l, then the map. Progress reaches 100 at
     * the end, and errors stop loading where they occur.
     */
    private static void loadLevel(byte levelNum) {
        try {
            setProgress(0);
            inBattle = false;

            for (int i = 0; i < 96; i += 8) {
                deactivate(i);
            }
            litMask = 0;
            labelMask = 0;
            if (levelId == levelNum) {
                return;
            }

            levelId = levelNum;

            for (int i = 0; i < 10; i++) {
                effectKinds[i] = -1;
                spriteKinds[i] = -1;
            }
            for (int i = 0; i < 16; i++) {
                unitStates[i][12] = -1;
                unitStates[i][11] = -1;
            }
            selected = -1;
            roomData = null;
            rooms = null;
            roomOffsets = null;
            unitCount = 0;
            System.gc();

            // Unit animations use these sets, and setUnitPos below already needs their frame
            // lists.
            for (int i = 3; i <= 5; i++) {
                loadTile(i, 15);
            }

            resourceStream = "".getClass().getResourceAsStream("/l");
            for (int i = 0; i != levelNum; i++) {
                skipBytes(readShort());
            }

            readShort();
            unitCount = (byte) readByte();

            // Per unit: type, x, y, mode (direction in the low 2 bits, action above), script
            // number and wait length.
            for (int i = 0; i < unitCount; i++) {
                int[] us;
                initUnit(us = unitStates[i], readByte());
                setUnitPos(i, readShort(), readShort(), (byte) readByte());

                us[13] = readByte();
                us[16] = readShort();
            }
            setProgress(60);
            // Rooms give their position in cells and their size in pixels, and each script offset
            // is the previous one plus a length; the last length sizes roomData.
            rooms = new short[readByte()][];
            roomOffsets = new short[rooms.length];
            roomOffsets[0] = readShort();
            for (int i = 0; i < rooms.length; i++) {
                short[] rect = rooms[i] = new short[4];
                rect[0] = (short) (readByte() * 12);
                rect[1] = (short) (readByte() * 12);
                rect[2] = (short) (rect[0] + readByte());
                rect[3] = (short) (rect[1] + readByte());
                if (i + 1 < rooms.length) {
                    roomOffsets[i + 1] = (short) (roomOffsets[i] + readShort());
                }
            }

            roomData = new byte[roomOffsets[roomOffsets.length - 1] + readShort()];
            readInto(roomData, 0, roomData.length);
            setProgress(65);
            int mapIdx = readByte();
            resourceStream.close();
            resourceStream = null;

            loadMap(mapIdx);
            addEffect((byte) 0, (short) 257, (short) 118, (short) 118);
            helperCallable = false;

            helperAway = false;

            cloakAllowed = false;

            cloaked = false;
            markers = 0;

            setProgress(100);
        } catch (Exception e) {
        }
    }

    /**
     * Stores load progress as a percentage and repaints at once, since loading runs inside an
     * update. State 4 draws the full loading screen at 0 or while hidden, and state 3 only the
     * bar; callers set their own screenState once loading ends.
     */
    private static void setProgress(int value) {
        timer = value;
        screenState = (byte) (value == 0 || hidden ? 4 : 3);
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Draws the map cells covering a map area into g at buffer position (clipX, clipY), clipped to
     * the area. Example: mapX 130, clipX 0, width 12: drawing starts at -10 (130 % 12 = 10) and
     * covers columns 10 and 11. Cells outside the map are black, and each cell draws its base
     * sprite and up to two overlays with their own flips.
     */
    private static void drawMap(int mapX, int mapY, int clipX, int clipY, int clipW, int clipH,
            Graphics g, DirectGraphics dg) {
        g.setClip(clipX, clipY, clipW, clipH);
        int right = clipW + mapX;
        int bottom = clipH + mapY;
        int startX = clipX - mapX % 12;
        int startY = clipY - mapY % 12;
        int col0 = mapX / 12;
        int row0 = mapY / 12;
        int col1 = right / 12 + (right % 12 == 0 ? 0 : 1);
        int row1 = bottom / 12 + (bottom % 12 == 0 ? 0 : 1);
        int py = startY;
        int row = row0;
        while (row < row1) {
            int px = startX;
            int col = col0;
            while (col < col1) {
                int cell = row * mapWidth + col;
                if (row < 0 || row >= mapHeight || col < 0 || col >= mapWidth) {
                    drawCell(dg, g, 255, px, py, 0);
                } else {
                    int info = (mapCells[cell] & 255) << 2;
                    byte flags = tileFlags[info + 3];
                    drawCell(dg, g, tileFlags[info] & 255, px, py, flags & 3);
                    if (tileFlags[info + 1] != -1) {
                        drawCell(dg, g, tileFlags[info + 1] & 255, px, py,
                                flags >> 2 & 3);
                    }

                    if (tileFlags[info + 2] != -1) {
                        drawCell(dg, g, tileFlags[info + 2] & 255, px, py,
                                flags >> 4 & 3);
                    }
                }
                col++;
                px += 12;
            }
            row++;
            py += 12;
        }
    }

    /**
     * Sets (aimX, aimY) to the direction from (fromX, fromY) to (toX, toY), halved until both
     * parts fit a byte and doubled until one reaches 63 or more in magnitude. Example: (10, -3)
     * doubles to (80, -24).
     */
    private static void computeAim(int fromX, int fromY, int toX, int toY) {
        aimX = toX - fromX;
        aimY = toY - fromY;
        while (aimX > 127 || aimX < -128 || aimY > 127 || aimY < -128) {
            aimX >>= 1;
            aimY >>= 1;
        }

        while (aimX < 63 && aimX > -64 && aimY < 63 && aimY > -64) {
            aimX <<= 1;
            aimY <<= 1;
        }
    }

    /**
     * Empty sentinel: any union with it gives the other rectangle, and its right edge of -1024 is
     * what paint tests as empty.
     */
    private static void resetRect(short[] rect) {
        rect[1] = rect[0] = 1024;
        rect[3] = rect[2] = -1024;
    }

    /**
     * Grows rect to cover other; a null other, from toScreen, changes nothing.
     */
    private static void unionRect(short[] rect, short[] other) {
        if (other == null) {
            return;
        }
        rect[0] = (short) Math.min(rect[0], other[0]);
        rect[1] = (short) Math.min(rect[1], other[1]);
        rect[2] = (short) Math.max(rect[2], other[2]);
        rect[3] = (short) Math.max(rect[3], other[3]);
    }

    /**
     * Shrinks rect to the overlap; if there is none the result has right below left and draws
     * nothing.
     */
    private static void intersectRect(short[] rect, short[] other) {
        rect[0] = (short) Math.max(rect[0], other[0]);
        rect[1] = (short) Math.max(rect[1], other[1]);
        rect[2] = (short) Math.min(rect[2], other[2]);
        rect[3] = (short) Math.min(rect[3], other[3]);
    }

    private static short[] offsetRect(int dx, int dy, short[] rect) {
        rect[0] += dx;
        rect[1] += dy;
        rect[2] += dx;
        rect[3] += dy;
        return rect;
    }

    private static short[] inflateRect(short[] rect, short[] out, int dx, int dy) {
        out[0] = (short) (rect[0] - dx);
        out[1] = (short) (rect[1] - dy);
        out[2] = (short) (rect[2] + dx);
        out[3] = (short) (rect[3] + dy);
        return out;
    }

    /**
     * Rectangles are left, top, right, bottom; setRect takes a width and height and returns rect
     * for chaining.
     */
    private static short[] setRect(short[] rect, int x, int y, int w, int h) {
        rect[2] = (short) ((rect[0] = (short) x) + w);
        rect[3] = (short) ((rect[1] = (short) y) + h);
        return rect;
    }

    /**
     * Touching edges count as overlapping, and a null rectangle as disjoint.
     */
    private static boolean rectsDisjoint(short[] rect, short[] other) {
        return other == null || rect[2] < other[0] || rect[0] > other[2] || rect[3] < other[1] || rect[1] > other[3];
    }

    // Checks a move against blocking tiles; returns null when free, else the stop position and hit side.
    private static int[] tryMove(int x, int y, int w, int h, int newX, int newY) {
        // checkCollision returns the shared cellTmp array each time, so slideX and slideY are
        // computed before the second call overwrites hit.
        int[] hit;
        if ((hit = checkCollision(x, y, w, h, newX, newY))[2] == -1) {
            return null;
        }
        if (hit[2] == 2) {
            return hit;
        }
        // A move blocked only at one end of its leading edge slides away from that corner by twice
        // the direction step. A vertical move blocked at its first cell slides right (1) and at
        // its last cell left (3); a horizontal move blocked at its top cell slides down (2) and at
        // its bottom cell up (0). A free slide returns code 2 with the slid position.
        int dir = ((x == newX ? 0 : 1) | (hit[2] == 0 ? 0 : 2)) + 1 & 3;
        int slideX = hit[0] + (dirX[dir] << 1);
        int slideY = hit[1] + (dirY[dir] << 1);
        int[] slide;
        if ((slide = checkCollision(hit[0], hit[1], w, h, slideX, slideY))[2] == -1) {
            slide[0] = slideX;
            slide[1] = slideY;
            slide[2] = 2;
        }
        return slide;
    }

    /**
     * Checks the cells under the leading edge of a move along one axis; x == newX means a vertical
     * move. cellTmp[0..1] is the position that puts the box flush against the blocked cell row or
     * column. cellTmp[2] is -1 when all cells are free, 0 or 1 when only the first or last is
     * blocked, and 2 when others are blocked or the edge leaves the map.
     */
    private static int[] checkCollision(int x, int y, int w, int h, int newX, int newY) {
        boolean outside;
        int first;
        int last;
        int step;
        if (x == newX) {
            cellTmp[0] = x;
            if (y < newY) {
                newY += h;
                cellTmp[1] = newY - newY % 12 - 1 - h;
            } else {
                cellTmp[1] = y - y % 12;
            }
            int row = newY / 12;
            outside = !(newY >= 0 && row < mapHeight);
            int rowBase = row * mapWidth;
            first = x / 12 + rowBase;
            int right = x + w;
            last = right / 12 + (right % 12 == 0 ? 0 : 1) + rowBase;
            step = 1;
        } else {
            cellTmp[1] = y;
            if (x < newX) {
                newX += w;
                cellTmp[0] = newX - newX % 12 - 1 - w;
            } else {
                cellTmp[0] = x - x % 12;
            }
            int col = newX / 12;
            outside = !(newX >= 0 && col < mapWidth);
            first = col + y / 12 * mapWidth;
            int bottom = y + h;
            last = col + (bottom / 12 + (bottom % 12 == 0 ? 0 : 1)) * mapWidth;
            step = mapWidth;
        }
        if (outside) {
            cellTmp[2] = 2;
        } else {
            cellTmp[2] = -1;
            // Example: a box at x 10, width 8 spans columns 0 and 1; if only column 0 blocks, the
            // result is 0. A second blocked cell, or one in the middle, gives 2.
            for (int cell = first; cell < last; cell += step) {
                if (tileFlags[((mapCells[cell] & 0xff) << 2) + 3] < 0) {
                    if (cellTmp[2] == -1) {
                        if (cell == first) {
                            cellTmp[2] = 0;
                            continue;
                        }
                        if (cell + step == last) {
                            cellTmp[2] = 1;
                            continue;
                        }
                    }
                    cellTmp[2] = 2;
                    break;
                }
            }
        }
        return cellTmp;
    }

    /**
     * True when any cell under rect has flag bit 6 set; updateLit and checkAlert use it.
     */
    private static boolean hasFlaggedTile(short[] rect) {
        int col0 = rect[0] / 12;
        short right = rect[2];
        int col1 = right / 12 + (right % 12 == 0 ? 0 : 1);
        int row0 = rect[1] / 12;
        short bottom = rect[3];
        int row1 = bottom / 12 + (bottom % 12 == 0 ? 0 : 1);
        for (int row = row0; row < row1; row++) {
            for (int col = col0; col < col1; col++) {
                if ((tileFlags[((mapCells[row * mapWidth + col] & 0xff) << 2) + 3] & 0x40) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first free actor slot as its index into actorTable; with all twelve in use it
     * throws RuntimeException.
     */
    private static int findFreeActor() {
        for (int i = 0; i < 96; i += 8) {
            if (actorTable[i] == 0) {
                return i;
            }
        }
        throw new RuntimeException();
    }

    /**
     * Appends a unit after the last one, placed and animated by setUnitPos, and returns its index.
     */
    private static byte addUnit(int type, int x, int y, byte mode, byte script) {
        initUnit(unitStates[unitCount], type);
        setUnitPos(unitCount, x, y, mode);
        unitStates[unitCount][13] = script;
        return unitCount++;
    }

    /**
     * Returns the first unit whose drawn bounds overlap rect, skipping units with action 76, the
     * action battle setup gives every map unit.
     */
    private static int findUnitAt(short[] rect) {
        for (int i = 0; i < unitCount; i++) {
            if (unitStates[i][1] != 76 && !rectsDisjoint(unitRects[i], rect)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the selected unit's icons: the marker counter when its role (definition byte 37) is 0
     * and markers are carried, and its name tag, which role 9 draws at (7, 10) instead of (0, 0).
     */
    private static void attachUnitIcons() {
        byte[] def;
        if ((def = unitDefs[selUnit[0]])[37] == 0 && markers > 0) {
            selUnit[12] = addEffect((byte) 3, (short) 0, (short) 0, (short) 0);
        }
        short tag = (short) (def[30] << 8 | def[31]);
        if (def[37] == 9) {
            selUnit[11] = addEffect((byte) 0, tag, (short) 7, (short) 10);
            return;
        }
        selUnit[11] = addEffect((byte) 0, tag, (short) 0, (short) 0);
    }

    /**
     * Moves control to another unit: the old unit's icons are removed, the new one's added, and
     * the camera recentred, jumping when instant is set.
     */
    private static void selectUnit(int unit, boolean instant) {
        if (selected != -1) {
            detachUnitIcons(selUnit);
        }
        selected = unit;
        selUnit = unitStates[selected];
        attachUnitIcons();
        centerCamera(selected, instant);
    }

    /**
     * Fills the first free sprite slot, or returns -1 when all ten are used. Kinds with bit 14 are
     * tile blocks in roomData, sized in cells by two nibbles read from the current reader, which
     * must point at the block's header. Other kinds are a composite row: set in bits 8 to 10, row
     * in bits 0 to 7. The new sprite is forced to draw once.
     */
    private static byte addSprite(short kind, short x, short y) {
        for (byte slot = 0; slot < 10; slot++) {
            if (spriteKinds[slot] == -1) {
                if ((kind & 0x4000) != 0) {
                    int w = readBits(4) * 12;
                    int h = readBits(4) * 12;
                    setRect(sprites[slot], x, y, w, h);
                } else {
                    tileBounds((kind & 0x700) >> 8, kind & 0xff, sprites[slot]);
                    offsetRect(x, y, sprites[slot]);
                }
                spriteKinds[slot] = kind;
                spriteMask |= 1 << slot;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Draws sprite slot when it is forced or overlaps clipRect. Tile blocks read their cells from
     * roomData, kind 257 is the pointer image rotated by facing, and other kinds draw a composite
     * row with the palette frame in bits 11 to 14.
     */
    private static void drawSprite(int slot) {
        short[] rect = sprites[slot];
        if ((spriteMask & 1 << slot) == 0 && rectsDisjoint(clipRect, toScreen(rect))) {
            return;
        }
        short kind;
        if (((kind = spriteKinds[slot]) & 0x4000) != 0) {
            // Tile block stored in the room data.
            setStream(roomData, kind & 0x3fff);
            int x0 = rect[0] - camX;
            int y0 = rect[1] - camY;
            int x1 = x0 + readBits(4) * 12;
            int y1 = y0 + readBits(4) * 12;
            for (int y = y0; y < y1; y += 12) {
                for (int x = x0; x < x1; x += 12) {
                    int info = readBits(8) << 2;
                    drawCell(directGraphics, graphics, tileFlags[info] & 0xff, x, y, tileFlags[info + 3] & 3);
                }
            }
        } else if (kind == 257) {
            drawTileBits(1, 48, rect[0] - camX, rect[1] - camY, (6 - facing) * 90, 0);
        } else {
            drawTileRow((kind & 0x700) >> 8, kind & 0xff, rect[0], rect[1], (kind & 0x7800) >> 11, true);
        }
        spriteMask &= ~(1 << slot);
    }

    /**
     * Frees a slot and marks its former screen area for repaint.
     */
    private static void removeSprite(int slot) {
        unionRect(clipRect, toScreen(sprites[slot]));
        spriteKinds[slot] = -1;
    }

    /**
     * Returns the first slot from start with this kind that overlaps area (any area when null), or
     * 10 when none does.
     */
    private static byte findSprite(byte start, short kind, short[] area) {
        for (; start < 10; start++) {
            if (kind == spriteKinds[start] && (area == null || !rectsDisjoint(area, sprites[start]))) {
                return start;
            }
        }
        return start;
    }

    /**
     * Fills the first free effect slot, computes its screen rectangle and forces one draw. With
     * all ten in use it throws RuntimeException.
     */
    private static byte addEffect(byte kind, short arg, short x, short y) {
        byte slot;
        for (slot = 0; slot < 10 && effectKinds[slot] != -1; slot++) {
        }
        if (slot >= 10) {
            throw new RuntimeException();
        }
        effectKinds[slot] = kind;
        effectState[slot] = arg;
        short[] rect = effects[slot];
        // Kind 0: tile row with arg bits 0..7 as row, 8..10 as tile set, 11..14 as frame. 1: power
        // icons of unit arg. 2: bar arg px wide. 3: markers. 4: room text. 5: countdown of arg ms.
        // 6: move list of arg bits.
        switch (kind) {
            case 0:
                tileBounds((arg & 0x700) >> 8, arg & 0xff, rect);
                effectArgs[slot << 1] = x;
                effectArgs[(slot << 1) + 1] = y;
                offsetRect(x, y, rect);
                break;
            case 1:
                layoutText(rect, x, y, unitStates[arg][18]);
                break;
            case 2:
                setRect(rect, x, y, arg, 5);
                break;
            case 3:
                setRect(rect, 104, 0, 24, 10);
                break;
            case 4:
                setRect(rect, 0, 20, 128, 32);
                break;
            case 5:
                setRect(rect, x, y, 16, 10);
                break;
            // Sizes the attack list to its widest name plus 4 and 10 px per name plus 18, centred
            // and ending 24 px above the bottom. Example: three names, widest 50 px, give a 54 by
            // 48 box at (37, 56).
            case 6: {
                resetRect(rect);
                int width = 0;
                int height = 0;
                for (int i = 0; i < 8; i++) {
                    if ((arg & 1 << i) != 0) {
                        layoutText(rect, (short) 0, (short) 0, attackTable[i << 1]);
                        if (rect[2] > width) {
                            width = rect[2];
                        }
                        height += 10;
                    }
                }
                width += 4;
                height += 18;
                setRect(rect, 128 - width >> 1, 128 - height - 24, width, height);
                break;
            }
        }
        dirtyMask |= 1 << slot;
        return slot;
    }

    /**
     * Frees the slot and marks its area for repaint.
     */
    private static void removeEffect(int slot) {
        unionRect(clipRect, effects[slot]);
        effectKinds[slot] = -1;
    }

    /**
     * Draws an effect when forced by dirtyMask or when it overlaps clipRect, then clears its
     * forced bit.
     */
    private static void drawEffect(int slot) {
        int bit = 1 << slot;
        short[] rect = effects[slot];
        if ((dirtyMask & bit) != 0 || !rectsDisjoint(clipRect, rect)) {
            switch (effectKinds[slot]) {
                case 0: {
                    short arg;
                    drawTileRow(((arg = effectState[slot]) & 0x700) >> 8, arg & 0xff, effectArgs[slot << 1],
                            effectArgs[(slot << 1) + 1], (arg & 0x7800) >> 11, false);
                    break;
                }
                case 1: {
                    // Eight power icons 9 px apart: icon 16 up to the unit's power, icon 17
                    // beyond. A power of -1 shows all eight as icon 17, and 2 shows three icons
                    // 16.
                    int[] unit = unitStates[effectState[slot]];
                    int x = rect[0];
                    int icon = 16;
                    for (int i = 0; i < 8; i++) {
                        if (i > unit[20]) {
                            icon = 17;
                        }
                        drawTileRow(4, icon, x, rect[1], 0, false);
                        x += 9;
                    }
                    break;
                }
                case 2: {
                    // A red bar with a green outline, as wide as the effect's rectangle.
                    int width = rect[2] - rect[0] - 1;
                    graphics.setColor(0xff0000);
                    graphics.fillRect(rect[0], rect[1], width, 5);
                    graphics.setColor(0x00ff00);
                    graphics.drawRect(rect[0], rect[1], width, 5);
                    break;
                }
                case 3:
                    drawTileRow(4, 5, 104, 4, 1, false);
                    drawGlyph(40, 112, 2);
                    // Glyph 29 + markers is the digit glyph for 1..9, from drawNumber's mapping.
                    drawGlyph((byte) (29 + markers), 120, 2);
                    break;
                case 4:
                    // Draws the room text from textPos and records its end code in the effect
                    // state and where the next text starts, for runUnitScript command 6.
                    restoreStream(roomData, textPos);
                    graphics.setColor(0);
                    graphics.fillRect(0, 22, 128, 30);
                    effectState[slot] = (short) drawStreamText(22);
                    nextTextPos = packStreamPos();
                    break;
                case 5:
                    // Shows milliseconds rounded up to whole seconds: 1500 shows 2.
                    drawNumber((effectState[slot] + 999) / 1000, rect[0], rect[1]);
                    break;
                case 6: {
                    layoutText(tmpRect, (short) 0, (short) 0, 201329072);
                    drawSegment(201329072, 128 - tmpRect[2] >> 1, rect[1]);
                    int cost = 0;
                    int x = rect[0] + 2;
                    int y = rect[1] + 2 + 10 + 4;
                    int shown = 0;
                    for (int i = 0; i < 8; i++) {
                        if ((effectState[slot] & 1 << i) != 0) {
                            // Bits 8 and up of the state select one of the listed attacks; that
                            // one is drawn highlighted and its damage, shot flag bits 21 to 25
                            // shifted down by 20, is kept.
                            if (shown == effectState[slot] >> 8) {
                                textColor = 0;
                                cost = (attackTable[i << 1 | 1] & 0x3e00000) >> 20;
                            } else {
                                textColor = 1;
                            }
                            drawSegment(attackTable[i << 1], x, y);
                            y += 10;
                            shown++;
                        }
                    }
                    textColor = 0;
                    int[] enemy = unitStates[enemyUnit];
                    byte maxHealth = unitDefs[enemy[0]][32];
                    // Previews the damage on the enemy's health bar, both scaled to 70 px: health
                    // 60 of 100 is 42 px, and damage 10 blacks out 7 px at its right end. The
                    // preview is capped to leave at least one pixel.
                    int health = enemy[23] * 70 / maxHealth;
                    int costWidth = cost * 70 / maxHealth;
                    if (health - 1 < costWidth) {
                        costWidth = health - 1;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(33 + health - costWidth, 37, costWidth - 1, 4);
                    break;
                }
            }
            dirtyMask &= ~bit;
        }
    }

    /**
     * Tiles rect with a 16 by 16 block of one 4444 colour kept in cache key 1. The block is
     * refilled on every call, so a new colour applies at once; fades pass only an alpha, turning
     * the fill into a black overlay.
     */
    private static void fillPattern(short[] rect, short color) {
        int slot;
        if ((slot = cacheLookup(1, 256, 16)) < 0) {
            slot = -slot - 1;
        }
        int pos = slot;
        for (int i = 0; i < 256; i++) {
            pixelBuf[pos++] = color;
        }
        graphics.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        for (int y = rect[1]; y < rect[3]; y += 16) {
            for (int x = rect[0]; x < rect[2]; x += 16) {
                directGraphics.drawPixels(pixelBuf, true, slot, 16, x, y, 16, 16, 0, 4444);
            }
        }
    }

    // Redraws the map, then units and sprites sorted by their bottom edge.
    private static void redraw(short[] area) {
        // Only the dirty part is copied from the back buffer, after pending strips are drawn into
        // it, but units and sprites are then drawn clipped to the whole area.
        intersectRect(clipRect, area);
        flushRects();
        drawDirty(clipRect);
        graphics.setClip(area[0], area[1], area[2] - area[0], area[3] - area[1]);
        int count = 0;
        setRect(tmpRect, camX, camY, 128, 128);
        for (int i = 0; i < unitCount; i++) {
            if (unitStates[i][1] != 76 && !rectsDisjoint(tmpRect, unitRects[i])) {
                visibleList[count++] = (byte) i;
            }
        }
        int unitEnd = count;
        for (int i = 0; i < 10; i++) {
            if (spriteKinds[i] != -1 && !rectsDisjoint(tmpRect, sprites[i])) {
                visibleList[count++] = (byte) i;
            }
        }
        while (true) {
            int best = -1;
            int bestY = Integer.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                byte id;
                short[] rect;
                // Selection sort by bottom edge: each pass draws the remaining item lowest on the
                // map last, so lower items overlap higher ones. Units compare by body box, sprites
                // by their rectangle.
                if ((id = visibleList[i]) != -1 && (rect = i < unitEnd ? bodyRects[id] : sprites[id])[3] < bestY) {
                    bestY = rect[3];
                    best = i;
                }
            }
            if (best == -1) {
                if (actorsActive) {
                    for (int i = 0; i < 96; i += 8) {
                        // Projectiles other than the hit bursts of the battle track draw here,
                        // under the effects; those bursts draw after the effects in drawState.
                        if (actorTable[i] != 0 && actorTable[i + 6] != 537665924) {
                            drawActor(i);
                        }
                    }
                }
                return;
            }
            byte id = visibleList[best];
            if (best < unitEnd) {
                drawUnit(id);
            } else {
                drawSprite(id);
            }
            visibleList[best] = -1;
        }
    }

    /**
     * Draws the in-game screen for screenState. Most play and battle states redraw the map,
     * effects and bursts; others draw messages, load progress, fades and end screens.
     */
    private static void drawState() {
        switch (screenState) {
            case 0:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 18:
            case 21:
            case 30:
            case 31:
            case 32:
                redraw(setRect(tmpRect, 0, 0, 128, 128));
                graphics.setClip(0, 0, 128, 128);
                for (int i = 0; i < effectKinds.length; i++) {
                    if (effectKinds[i] != -1) {
                        drawEffect(i);
                    }
                }
                if (actorsActive) {
                    for (int i = 0; i < 96; i += 8) {
                        if (actorTable[i] != 0 && actorTable[i + 6] == 537665924) {
                            drawActor(i);
                        }
                    }
                }
                break;
            case 2: {
                redraw(setRect(tmpRect, 0, 0, 128, 128));
                // When the message was started by a trigger during the track stage, state 9 sits
                // under the script entry, so the prompts and cursor stay visible.
                if (stateStack[stateTop - 2] == 9) {
                    for (int i = 0; i < 4; i++) {
                        drawEffect(promptIcons[i]);
                    }
                    drawEffect(cursorIcon);
                }
                restoreStream(roomData, textPos);
                // A 50 px box is sized to its text: it is measured first, the reader restored,
                // then the box is filled and its title drawn. The 118 px box is simply cleared
                // along with the footer strip.
                if (messageHeight == 50) {
                    int height = measureText() + 10 + 10;
                    restoreStream(roomData, textPos);
                    fillPattern(setRect(tmpRect, 0, 0, 128, height), (short) 28672);
                    drawSegment(messageTitles[titleIndex], 3, 2);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, messageHeight + 10 + 10);
                    graphics.fillRect(0, 118, 128, 10);
                }
                graphics.setClip(0, 0, 128, 128);
                drawSegment(134217960, 2, 118);
                endCode = drawStreamText(20);
                nextTextPos = packStreamPos();
                return;
            }
            // The full loading screen falls into the bar of case 3; the bar is timer - 1 px wide,
            // so 100 % fills 99 px.
            case 4:
                graphics.fillRect(0, 0, 128, 128);
                drawSegment(167772456, 14, 47);
            case 3:
                graphics.setColor(13535793);
                graphics.drawRect(14, 62, 100, 4);
                graphics.fillRect(15, 63, timer - 1, 3);
                return;
            // Fades draw the map with a black overlay whose alpha is timer (0..15).
            case 5:
            case 6:
                redraw(clipRect);
                fillPattern(clipRect, (short) (timer << 12));
                return;
            case 23:
                return;
            case 25: {
                short[] rect;
                layoutText(rect = new short[4], (short) 0, (short) 0, 150997008);
                drawSegment(150997008, 64 - rect[2] / 2, 4);
                layoutText(rect, (short) 0, (short) 0, 150997080);
                drawSegment(150997080, 64 - rect[2] / 2, 14);
                // The rows mask picks which statistics are shown; levels in mask 0x1000204 show
                // rows 0, 1 and 4 lower on the screen.
                int rows = 29;
                int y = 28;
                if ((0x1000204 & 1 << levelId) != 0) {
                    y = 45;
                    rows = 19;
                }
                int seconds = statsTable[0] % 60;
                // Row 0 is time: seconds are split off and statsTable[0] is divided in place to
                // minutes. This state is drawn once, since updateLogic moves on to 26, which
                // drawState does not draw, leaving the screen as it is.
                statsTable[0] /= 60;
                for (int i = 0; i < statLabels.length; i++) {
                    if ((rows & 1 << i) != 0) {
                        drawSegment(statLabels[i], 4, y);
                        drawing = false;
                        // Measures the number with drawing off to right-align it at x 74.
                        int width = drawNumber(statsTable[i], 0, 0);
                        drawing = true;
                        drawNumber(statsTable[i], 74 - width, y);
                        drawSegment(statUnits[i], 76, y);
                        if (i == 0) {
                            drawNumber(seconds, 104, y);
                        }
                        y += 17;
                    }
                }
                drawSegment(134217960, 0, 118);
                if (levelId != 24) {
                    drawSegment(16781024, 118, 118);
                    return;
                }
                break;
            }
            case 28:
                layoutText(tmpRect, (short) 0, (short) 0, 268437768);
                drawSegment(268437768, 128 - tmpRect[2] >> 1, 59);
                break;
        }
    }

    /**
     * Writes the level state to store "s", replacing any earlier record: level, markers, flag
     * bits, unit count, 17 bytes per unit, the first script byte of each room (keeping its done
     * bit), 8 bytes per sprite slot and the selected unit. It then sets bit 0 of saveRecord[1],
     * which shows the levels menu item, and saves "o". Errors are ignored.
     */
    private static void saveGame() {
        saveData = null;
        System.gc();
        try {
            saveData = new byte[5 + 17 * unitCount + roomOffsets.length + 80];
            int pos = 0;
            saveData[pos++] = levelId;
            saveData[pos++] = markers;
            // Bits 0..3 of byte 2 hold helperCallable, helperAway, cloakAllowed and cloaked.
            saveData[2] = (byte) (helperCallable ? 1 : 0);
            saveData[2] |= helperAway ? 2 : 0;
            saveData[2] |= cloakAllowed ? 4 : 0;
            saveData[pos++] |= cloaked ? 8 : 0;
            saveData[pos++] = unitCount;
            for (byte u = 0; u < unitCount; u++) {
                int[] unit = unitStates[u];
                saveData[pos++] = (byte) unit[0];
                // The action is a multiple of 4, so the direction fits in its low 2 bits.
                saveData[pos++] = (byte) (unit[1] | unit[2]);
                saveData[pos++] = (byte) unit[3];
                saveData[pos++] = (byte) unit[14];
                saveData[pos++] = (byte) unit[8];
                saveData[pos++] = (byte) unit[9];
                saveData[pos++] = (byte) unit[10];
                saveData[pos++] = (byte) unit[15];
                saveData[pos++] = (byte) (unit[15] >> 8);
                int script = unit[17];
                saveData[pos++] = (byte) script;
                saveData[pos++] = (byte) (script >> 8);
                saveData[pos++] = (byte) (script >> 16);
                saveData[pos++] = (byte) (script >> 24);
                int x = unit[4];
                saveData[pos++] = (byte) x;
                saveData[pos++] = (byte) (x >> 8);
                int y = unit[5];
                saveData[pos++] = (byte) y;
                saveData[pos++] = (byte) (y >> 8);
            }
            for (int i = 0; i < roomOffsets.length; i++) {
                saveData[pos++] = roomData[roomOffsets[i]];
            }
            for (int i = 0; i < 10; i++) {
                short[] rect = sprites[i];
                saveData[pos++] = (byte) rect[0];
                saveData[pos++] = (byte) (rect[0] >> 8);
                saveData[pos++] = (byte) rect[1];
                saveData[pos++] = (byte) (rect[1] >> 8);
                saveData[pos++] = (byte) (rect[2] - rect[0]);
                saveData[pos++] = (byte) (rect[3] - rect[1]);
                saveData[pos++] = (byte) spriteKinds[i];
                saveData[pos++] = (byte) (spriteKinds[i] >> 8);
            }
            saveData[pos] = (byte) selected;
            RecordStore store;
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("s", true))
                    .enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            store.addRecord(saveData, 0, saveData.length);
            store.closeRecordStore();
            saveRecord[1] |= 1;
            writeSave();
        } catch (Exception e) {
        }
    }

    /**
     * Resumes a saved game from saveData or, when that is null, from store "s"; without the store
     * it does nothing. The level is reloaded from scratch, and units, room done bits and sprites
     * are restored over it in the order saveGame wrote them. Then the saved unit is selected and
     * the screen fades in to play.
     */
    private static void loadGame() {
        stopSound();
        int pos = 0;
        if (saveData == null) {
            String[] names = RecordStore.listRecordStores();
            boolean found = false;
            for (int i = 0; i < names.length && !(found = "s".equals(names[i])); i++) {
            }
            if (!found) {
                return;
            }
            try {
                RecordStore store;
                saveData = (store = RecordStore.openRecordStore("s", false))
                        .getRecord(store.enumerateRecords(null, null, false).nextRecordId());
                store.closeRecordStore();
            } catch (Exception e) {
                return;
            }
        }
        state = 4;
        levelId = -1;
        loadLevel(saveData[pos++]);
        markers = saveData[pos++];
        helperCallable = (saveData[2] & 1) != 0;
        helperAway = (saveData[2] & 2) != 0;
        cloakAllowed = (saveData[2] & 4) != 0;
        cloaked = (saveData[pos++] & 8) != 0;
        unitCount = saveData[pos++];
        for (int i = 0; i < unitCount; i++) {
            int[] unit;
            (unit = unitStates[i])[0] = saveData[pos++];
            unit[2] = (byte) (saveData[pos] & 3);
            unit[1] = (byte) (saveData[pos++] & 0xfc);
            unit[3] = saveData[pos++];
            unit[14] = saveData[pos++];
            unit[8] = saveData[pos++];
            unit[9] = saveData[pos++];
            unit[10] = saveData[pos++];
            // Positions are read back as unsigned 16-bit values, and the 1/64 px positions are
            // rebuilt from them.
            unit[15] = saveData[pos++] & 0xff | (saveData[pos++] & 0xff) << 8;
            unit[17] = saveData[pos++] & 0xff | (saveData[pos++] & 0xff) << 8 | (saveData[pos++] & 0xff) << 16
                    | (saveData[pos++] & 0xff) << 24;
            unit[4] = saveData[pos++] & 0xff | (saveData[pos++] & 0xff) << 8;
            unit[5] = saveData[pos++] & 0xff | (saveData[pos++] & 0xff) << 8;
            unit[6] = unit[4] << 6;
            unit[7] = unit[5] << 6;
            byte[] def;
            byte tile = (def = unitDefs[unit[0]])[28];
            int x = unit[4];
            int y = unit[5];
            tileBounds(tile, tileByte(tile, unit[8], unit[9]), unitRects[i]);
            offsetRect(x, y, unitRects[i]);
            setRect(bodyRects[i], x + def[33], y + def[34], def[35], def[36]);
            updateLabelRect(i);
        }
        for (int i = 0; i < roomOffsets.length; i++) {
            roomData[roomOffsets[i]] = saveData[pos++];
        }
        for (int i = 0; i < 10; i++) {
            short[] rect;
            (rect = sprites[i])[0] = (short) (saveData[pos++] & 0xff | (saveData[pos++] & 0xff) << 8);
            rect[1] = (short) (saveData[pos++] & 0xff | (saveData[pos++] & 0xff) << 8);
            rect[2] = (short) (rect[0] + (saveData[pos++] & 0xff));
            rect[3] = (short) (rect[1] + (saveData[pos++] & 0xff));
            spriteKinds[i] = (short) (saveData[pos++] & 0xff | (saveData[pos++] & 0xff) << 8);
        }
        selectUnit(saveData[pos], true);
        if (markers > 0 && unitDefs[selUnit[0]][37] != 0) {
            selUnit[12] = addEffect((byte) 3, (short) 0, (short) 0, (short) 0);
        }
        setUnitAnim(selected, 0);
        stateStack[stateTop++] = 0;
        screenState = 5;
        timer = 15;
        // The restored state is already saved, so the next script end does not save again.
        saving = false;
    }

    // Executes room script opcodes until one hands control to another screen state.
    private static void runScript(int op, byte room) {
        // Control protocol: a trigger pushes the state to resume and 15. An opcode that waits on
        // another state saves the reader and returns, and state 15 later continues from the saved
        // position. Opcode 255 drops both entries. Many opcodes set bit 7 of their own byte so the
        // room runs them only once. Opcodes without a case, such as 12 or 19, only move on to the
        // next one.
        while (true) {
            switch (op) {
                case 0:
                    // Opcode 0: pans the camera to unit subArg through state 18, mode 3.
                    streamBuf[streamPos - 1] |= 0x80;
                    screenState = 18;
                    subState = 3;
                    subArg = (byte) readBits(8);
                    pushStream();
                    return;
                case 1:
                    // Opcode 1: fades out, then state 7 moves to another level.
                    timer = 0;
                    stateStack[stateTop++] = 7;
                    screenState = 6;
                    pushStream();
                    return;
                case 2:
                    stateStack[stateTop++] = 20;
                    screenState = 6;
                    timer = 0;
                    pushStream();
                    return;
                case 3:
                    // Opcode 3: the level is won; the stack is reduced to the end-of-level state
                    // 17, reached after the fade-out.
                    pushStream();
                    won = true;
                    stateStack[0] = 17;
                    stateTop = 1;
                    screenState = 6;
                    timer = 0;
                    return;
                case 4: {
                    boolean done = false;
                    streamBuf[streamPos - 1] |= 0x80;
                    int kind;
                    // Opcode 4 shows text: kind 0 a titled message, kind 1 text in an effect while
                    // units keep moving, kind 2 a tall message box.
                    switch (kind = readBits(2)) {
                        case 0: {
                            setRect(clipRect, 0, 0, 128, 128);
                            endCode = 253;
                            titleIndex = readBits(8);
                            // With option bit 1 off, messages under title 5 are skipped: they are
                            // read through without drawing until another title or the end. If the
                            // whole text ends that way, the script goes straight on.
                            while ((saveRecord[0] & 2) == 0 && titleIndex == 5) {
                                drawing = false;
                                endCode = drawStreamText(0);
                                drawing = true;
                                if (endCode == 253) {
                                    titleIndex = readBits(8);
                                    continue;
                                }
                                if (done = endCode == 251) {
                                    break;
                                }
                            }
                            if (done) {
                                break;
                            }
                            // The selected unit is held in action 80 during the message, with its
                            // action kept in unit[3]; 76, used in battle, is left alone.
                            if (selUnit[1] != 76) {
                                selUnit[3] = selUnit[1];
                                selUnit[1] = 80;
                            }
                            setUnitAnim(selected, 0);
                            screenState = 2;
                            messageHeight = kind == 2 ? (short) 118 : (short) 50;
                            break;
                        }
                        case 1:
                            textEffect = addEffect((byte) 4, (short) 0, (short) 0, (short) 0);
                            screenState = 18;
                            subState = 1;
                            setRect(clipRect, 0, 0, 128, 128);
                            break;
                        case 2:
                            screenState = 2;
                            messageHeight = kind == 2 ? (short) 118 : (short) 50;
                            break;
                    }
                    if (done) {
                        break;
                    }
                    textPos = packStreamPos();
                    pushStream();
                    return;
                }
                case 5:
                    // Opcode 5: a save point, handled by states 23 and 24.
                    streamBuf[streamPos - 1] |= 0x80;
                    screenState = 23;
                    pushStream();
                    setUnitAnim(selected, 0);
                    return;
                case 6: {
                    streamBuf[streamPos - 1] |= 0x80;
                    int dir = readBits(2);
                    // Opcode 6: adds a unit from a 2-bit direction, 6-bit type and 12-bit x and y.
                    addUnit(readBits(6), readBits(12), readBits(12), (byte) dir, (byte) -1);
                    break;
                }
                case 7:
                    stateStack[stateTop++] = 20;
                    screenState = 5;
                    timer = 15;
                    pushStream();
                    return;
                case 8:
                    // Opcode 8 removes the last unit added.
                    unionRect(clipRect, toScreen(unitRects[--unitCount]));
                    break;
                case 9:
                    // Opcode 9: waits byte * 4 ms; byte 255 (1020 ms) instead waits until a unit
                    // script ends the wait.
                    timer = readBits(8) << 2;
                    subState = timer == 1020 ? (byte) 1 : (byte) 0;
                    setRect(clipRect, 0, 0, 128, 128);
                    screenState = 18;
                    pushStream();
                    return;
                case 10: {
                    streamBuf[streamPos - 1] |= 0x80;
                    int value;
                    // Opcode 10 argument: 0 allows calling the helper, 255 sends it away, 254
                    // brings it back through a fade and state 19, 253 and 252 allow and forbid the
                    // cloak (ending it if on). Any other value sets the marker count.
                    if ((value = readBits(8)) == 0) {
                        helperCallable = true;
                        break;
                    }
                    if (value == 255) {
                        helperAway = true;
                        helperCallable = false;
                        break;
                    }
                    if (value == 254) {
                        helperAway = false;
                        stateStack[stateTop++] = 20;
                        stateStack[stateTop++] = 19;
                        screenState = 6;
                        timer = 0;
                        pushStream();
                        return;
                    }
                    if (value == 253) {
                        cloakAllowed = true;
                        break;
                    }
                    if (value == 252) {
                        cloakAllowed = false;
                        if (cloaked) {
                            cloaked = false;
                            updateLit(selected);
                            movedMask |= 1 << selected;
                            labelRedrawMask |= 1 << selected;
                        }
                        break;
                    }
                    markers = (byte) value;
                    selUnit[12] = addEffect((byte) 3, (short) 0, (short) 0, (short) 0);
                    break;
                }
                case 11: {
                    showPointer = true;
                    short[] rect;
                    // Opcode 11 shows the pointer at the room centre plus two 7-bit offsets biased
                    // by 64.
                    pointerX = (short) (((rect = rooms[room])[0] + rect[2] >> 1) + readBits(7) - 64);
                    pointerY = (short) ((rect[1] + rect[3] >> 1) + readBits(7) - 64);
                    facing = (byte) readBits(2);
                    break;
                }
                case 13: {
                    // Opcode 13: the byte after the opcode is the delay slot that updateUnit and
                    // checkTriggers use. Then come the target point, and the room's cell block,
                    // one byte per 12-pixel cell, which is skipped.
                    streamPos++;
                    hitX = (short) readBits(12);
                    hitY = (short) readBits(12);
                    hitRoom = room;
                    hitCount = 8;
                    short[] rect = rooms[room];
                    streamPos += (rect[2] - rect[0]) * (rect[3] - rect[1]) / 144;
                    break;
                }
                case 14: {
                    short x = (short) (readBits(8) * 12);
                    short y = (short) (readBits(8) * 12);
                    // Opcode 14 adds a tile block sprite whose kind holds the position of its
                    // header in roomData.
                    addSprite((short) (0x4000 | streamPos), x, y);
                    streamPos--;
                    // The compound assignment loads streamPos before readBits advances it, so the
                    // result is header + w * h + 1, just past the block. Example: header at 40
                    // with a 2 by 3 block gives 47.
                    streamPos += readBits(4) * readBits(4) + 1;
                    break;
                }
                case 15:
                    // Opcode 15 starts a battle: fade out, then state 8 reads the arena from the
                    // script.
                    stateStack[stateTop++] = 8;
                    timer = 0;
                    screenState = 6;
                    return;
                case 16: {
                    // Opcode 16 gives the selected or the last unit a script and a new place, with
                    // action 40, so it follows its unit script.
                    int unit = readBits(1) == 0 ? selected : unitCount - 1;
                    unitStates[unit][13] = readBits(7);
                    setUnitPos(unit, readBits(12), readBits(12), (byte) (0x28 | unitStates[unit][2]));
                    break;
                }
                case 17:
                    // Opcodes 17 and 21 re-arm or disarm the room given by the next byte, through
                    // its done bit.
                    roomData[roomOffsets[readBits(8)]] &= 0x7f;
                    break;
                case 18: {
                    streamBuf[streamPos - 1] |= 0x80;
                    // Opcode 18 acts as if the key with the given bit index were held, for one
                    // update of the selected unit.
                    heldKeys = 1 << readBits(8);
                    selUnit[1] = 0;
                    setUnitAnim(selected, 0);
                    updateUnit(selected);
                    break;
                }
                case 20: {
                    // Opcode 20 starts the payment stage: payStep is a signed nibble biased by 8;
                    // vsMode adds the prompts, cursor and a countdown of the given seconds.
                    payStep = (byte) (readBits(4) - 8);
                    payLeft = payMax = (byte) readBits(4);
                    vsMode = readBits(1) != 0;
                    if (vsMode) {
                        for (int i = 0; i < 4; i++) {
                            promptIcons[i] = addEffect((byte) 0, (short) (5132 + i), (short) 64, (short) 88);
                        }
                        cursorIcon = addEffect((byte) 0, (short) 3072, (short) 64, (short) 88);
                        panelEffect = addEffect((byte) 5, (short) (readBits(7) * 1000), (short) 61, (short) 83);
                        trackPos = 0;
                        frameTime = 0;
                    }
                    selUnit[3] = selUnit[1];
                    selUnit[1] = 80;
                    screenState = 21;
                    waitTicks = 0;
                    trackPos = -1;
                    trackTable = mapTracks[1];
                    trackStart = 0;
                    trackStep = 3;
                    setRect(clipRect, 0, 0, 128, 128);
                    pushStream();
                    return;
                }
                case 21:
                    // Opcodes 23 to 29 are battle triggers selected by checkTriggers; running one
                    // only marks it done.
                    roomData[roomOffsets[readBits(8)]] |= 0x80;
                    break;
                case 22:
                    addSprite((short) 3077, (short) (readBits(8) * 12), (short) (readBits(8) * 12));
                    break;
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                    streamBuf[streamPos - 1] |= 0x80;
                    break;
                case 255:
                    // Opcode 255 ends the script: the first end after a level starts writes the
                    // save, then the two stack entries of the script are dropped.
                    if (saving) {
                        saveGame();
                        saving = false;
                    }
                    unionRect(clipRect, setRect(tmpRect, 0, 0, 128, 128));
                    screenState = stateStack[stateTop -= 2];
                    return;
            }
            // Realigns the reader to the current byte so every opcode starts on a byte boundary.
            setStream(streamBuf, streamPos);
            op = readBits(8);
        }
    }

    /**
     * Finds room scripts to run this frame. In battle, the trigger list saved when the battle
     * started is scanned for the first entry not done whose condition holds; opcodes 24 to 29
     * check the track histories and unit states, and any other opcode runs as soon as it is
     * reached. Outside battle, timed cell swaps count down, and the first room touched by the
     * selected unit runs its script. Returns true only when a timed swap ended this frame, so the
     * caller skips unit updates.
     */
    private static boolean checkTriggers() {
        if (inBattle) {
            // Pop and push again leave the saved battle position on the stack and the reader at
            // it.
            popStream();
            pushStream();
            int end = streamPos + readBits(16);
            int next = streamPos;
            while (next < end) {
                setStream(roomData, next);
                int length = readBits(8);
                next = streamPos + length;
                int op;
                if (((op = readBits(8)) & 0x80) != 0) {
                    continue;
                }
                switch (op) {
                    case 24:
                    case 25:
                        if (screenState == 9 && unitStates[playerUnit][21] <= 0 && (pressHistory & 1) != 0
                                && (missHistory & 1) != 0 && checkDirection(1728, 832) >= 0
                                && ((zoneHistory & 3) != 0 || op != 25) && ((zoneHistory & 3) == 0 || op != 24)) {
                            break;
                        }
                        continue;
                    case 26:
                        if (screenState == 9 && (pressHistory & 1) != 0 && (zoneHistory & 1) != 0
                                && (missHistory & 1) != 0) {
                            break;
                        }
                        continue;
                    case 27:
                        if (screenState == 9 && (pressHistory & 1) != 0 && (zoneHistory & 1) != 0
                                && (missHistory & 1) != 1 && (perfectHit & 1) != 1 && timer == 1000) {
                            break;
                        }
                        continue;
                    case 28:
                        if (screenState == 10 && unitStates[playerUnit][1] == 0 && unitStates[enemyUnit][1] == 0) {
                            break;
                        }
                        continue;
                    case 29:
                        if (screenState == 9 && (pressHistory & 1) != 0 && (perfectHit & 1) != 0
                                && (missHistory & 1) != 1 && timer == 1000) {
                            break;
                        }
                        continue;
                }
                stateStack[stateTop++] = screenState;
                stateStack[stateTop++] = 15;
                runScript(op, (byte) -1);
                return false;
            }
        } else {
            boolean triggered = false;
            for (byte r = 0; r < rooms.length; r++) {
                setStream(roomData, roomOffsets[r]);
                int op;
                if (((op = readBits(8)) & 0x80) == 0) {
                    switch (op) {
                        case 113: {
                            int delay;
                            // Opcode 113 was written by updateUnit: its delay byte loses frameTime
                            // / 16 per frame. Example: delay 188 at 128 ms frames loses 8 a frame,
                            // about 24 frames. At expiry it becomes opcode 13 again, and the cells
                            // swap back.
                            if ((delay = streamBuf[streamPos] & 0xff) > frameTime >> 4) {
                                streamBuf[streamPos] = (byte) (delay - (frameTime >> 4));
                                break;
                            }
                            streamBuf[streamPos - 1] = 13;
                            streamPos += 4;
                            swapRoomCells(rooms[r]);
                            centerCamera(selected, true);
                            updateLit(selected);
                            return true;
                        }
                        default:
                            // The helper unit (type 9) triggers only opcode 10 with the argument
                            // 254.
                            if (!triggered && !rectsDisjoint(bodyRects[selected], rooms[r])
                                    && (selUnit[0] != 9 || op == 10 && streamBuf[streamPos] == -2)) {
                                triggered = true;
                                stateStack[stateTop++] = screenState;
                                stateStack[stateTop++] = 15;
                                runScript(op, r);
                            }
                            break;
                    }
                }
            }
        }
        return false;
    }

    // Moves the cursor along a spline through the track points and handles the timing input.
    private static void updateTrack() {
        shortFrame = false;
        removeEffect(cursorIcon);
        if (waitTicks == 0) {
            // At each segment end the next four track points give a Catmull-Rom segment, the
            // points 3 bytes apart and wrapping. Coefficients are scaled by 64, and the segment
            // lasts the third byte of the next point times 8 ms. The first segment starts from the
            // origin.
            int p0 = trackPos == -1 ? trackStart : trackPos;
            int p1 = (p0 + trackStep + trackTable.length) % trackTable.length;
            int p2 = (p1 + trackStep + trackTable.length) % trackTable.length;
            int p3 = (p2 + trackStep + trackTable.length) % trackTable.length;
            byte x0 = trackTable[p0];
            byte x1 = trackTable[p1];
            byte x2 = trackTable[p2];
            byte x3 = trackTable[p3];
            if (trackPos == -1) {
                x1 = 0;
            }
            cubicX = -x0 + 3 * (x1 - x2) + x3 << 5;
            quadX = (x0 << 1) - 5 * x1 + (x2 << 2) - x3 << 5;
            linearX = -x0 + x2 << 5;
            constX = x1 << 6;
            byte y0 = trackTable[p0 + 1];
            byte y1 = trackTable[p1 + 1];
            byte y2 = trackTable[p2 + 1];
            byte y3 = trackTable[p3 + 1];
            if (trackPos == -1) {
                y1 = 0;
            }
            cubicY = -y0 + 3 * (y1 - y2) + y3 << 5;
            quadY = (y0 << 1) - 5 * y1 + (y2 << 2) - y3 << 5;
            linearY = -y0 + y2 << 5;
            constY = y1 << 6;
            trackLen = waitTicks = (trackTable[p1 + 2] & 0xff) << 3;
            trackPos = p1;
        }
        waitTicks -= Math.min(waitTicks, frameTime);
        // t runs from 0 to 64 over the segment, and the cubic is evaluated Horner-style with a
        // shift after each product.
        int t = (trackLen - waitTicks << 6) / trackLen;
        deltaX = (((((cubicX * t >> 6) + quadX) * t >> 6) + linearX) * t >> 6) + constX;
        cursorX = (short) ((deltaX + 32 >> 6) + 64);
        deltaY = (((((cubicY * t >> 6) + quadY) * t >> 6) + linearY) * t >> 6) + constY;
        cursorY = (short) ((deltaY + 32 >> 6) + 64 + 24);
        if (!vsMode && screenState != 9) {
            screenState = 9;
        } else {
            int[] player = unitStates[playerUnit];
            int[] enemy = unitStates[enemyUnit];
            // The histories shift every frame, so bit 1 is the previous frame.
            zoneHistory <<= 1;
            perfectHit = 0;
            pressHistory <<= 1;
            missHistory <<= 1;
            int zone;
            // Zones lie 27 px (1728 / 64) from the centre with an 11 px radius. Entering one after
            // being outside clears scored and the key cooldown.
            if ((zone = checkDirection(1728, 704)) >= 0) {
                zoneHistory |= 1;
                if ((zoneHistory & 2) == 0) {
                    scored = false;
                    timer = 0;
                }
            }
            if (timer > 0) {
                timer -= frameTime;
                if (timer <= 0) {
                    scored = false;
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    effectState[promptIcons[i]] = (short) (5132 + i);
                    dirtyMask |= 1 << promptIcons[i];
                }
                // A press starts a 1000 ms cooldown. Inside a zone it scores 1, or 2 within 6 px
                // of the zone centre, once per pass, marks the zone icon with frame 1 or 2, and
                // spawns a hit burst. Outside, every icon shows frame 3 and the press counts as a
                // miss.
                if (isKeyHeld(16416)) {
                    pressHistory |= 1;
                    timer = 1000;
                    if (zone >= 0) {
                        int hits;
                        if ((hits = checkDirection(1728, 384) >= 0 ? 2 : 1) == 2) {
                            perfectHit = 1;
                        }
                        effectState[promptIcons[zone]] += hits << 11;
                        if (!scored) {
                            scored = true;
                            if (vsMode) {
                                if (payLeft == 1) {
                                    hits = 1;
                                }
                                payLeft -= hits;
                                setRect(clipRect, 0, 0, 128, 128);
                                offsetRect(payStep * hits, 0, sprites[0]);
                            } else {
                                playSound(3, 1);
                                player[20] += hits;
                                dirtyMask |= 1 << player[12];
                            }
                            spawnBurst(cursorX + camX, cursorY + camY, hitBurst, 537665924);
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            effectState[promptIcons[i]] += 6144;
                        }
                        if (vsMode) {
                            if (payLeft < payMax) {
                                payLeft++;
                                setRect(clipRect, 0, 0, 128, 128);
                                offsetRect(-payStep, 0, sprites[0]);
                            }
                        } else {
                            playSound(2, 1);
                            missHistory |= 1;
                            if (player[20] > 0) {
                                player[20]--;
                                dirtyMask |= 1 << player[12];
                            }
                        }
                    }
                    heldKeys = 0;
                }
            }
            if (!vsMode) {
                if ((pressHistory & 1) != 0 || (zoneHistory & 3) == 2 && !scored) {
                    int playerCost = player[18];
                    int playerPower = player[20];
                    int enemyCost = enemy[18];
                    int enemyPower = enemy[20];
                    // The enemy gains power when a random byte is below chance = 128 + 128 *
                    // playerPower / playerTop - 128 * enemyPower / enemyTop + definition byte 40,
                    // where the tops are the high bytes of unit[18]. Example: tops 8, powers 4 and
                    // 2, bias 0 give 160, about 63 %.
                    int chance = 128 + ((playerPower << 7) / (playerCost >> 24) - (enemyPower << 7) / (enemyCost >> 24))
                            + unitDefs[enemy[0]][40];
                    if ((random.nextInt() & 0xff) < chance) {
                        enemyCharge += chargeStep;
                        enemy[20] = enemyCharge >> 4;
                        dirtyMask |= 1 << enemy[12];
                    }
                }
                // The stage ends once the player unit leaves action 28, which updateUnit does at
                // power 7, or the enemy is idle; both health bars are then rebuilt.
                if (player[1] != 28 || enemy[1] == 0) {
                    screenState = 10;
                    playSound(1, 1);
                    for (int i = 0; i < 4; i++) {
                        removeEffect(promptIcons[i]);
                    }
                    updateHealthBar(player);
                    updateHealthBar(enemy);
                    return;
                }
            } else {
                // The payment contest ends when nothing is left to pay (won) or the countdown
                // passes zero.
                if ((won = payLeft == 0) || effectState[panelEffect] < 0) {
                    screenState = 22;
                    for (int i = 0; i < 4; i++) {
                        removeEffect(promptIcons[i]);
                    }
                    removeEffect(panelEffect);
                    return;
                }
                unionRect(clipRect, effects[panelEffect]);
                effectState[panelEffect] -= frameTime;
            }
        }
        // The cursor effect was removed at the start, which marked its old area; re-adding it at
        // the new position forces it to draw there.
        cursorIcon = addEffect((byte) 0, (short) 3072, cursorX, cursorY);
        shortFrame = true;
    }

    // Exchanges the room's map cells with the cells stored at the current stream position.
    private static void swapRoomCells(short[] rect) {
        int col0 = rect[0] / 12;
        int row = rect[1] / 12;
        int col1 = rect[2] / 12;
        int row1 = rect[3] / 12;
        for (; row < row1; row++) {
            for (int col = col0; col < col1; col++) {
                byte cell = streamBuf[streamPos];
                streamBuf[streamPos++] = mapCells[row * mapWidth + col];
                mapCells[row * mapWidth + col] = cell;
            }
        }
    }

    /**
     * Steps every unit and live actor, then opens the pause menu when key bit 16 is held,
     * remembering the menu to resume.
     */
    private static void updateUnits() {
        for (int i = 0; i < unitCount; i++) {
            updateUnit(i);
        }
        actorsActive = false;
        for (int i = 0; i < 96; i += 8) {
            if (actorTable[i + 0] != 0) {
                updateActor(i);
                actorsActive = true;
            }
        }
        if (isKeyHeld(65536)) {
            menuIndex = 0;
            previousMenu = menu;
            menu = menuGame;
            menuMask = -1;
            setRect(clipRect, 0, 0, 128, 128);
            state = 2;
        }
    }

    /**
     * Steps the in-game state machine once per frame. Most waiting states return to the state on
     * top of stateStack, and play (0), the battle (8 to 13, 30 to 32) and the payment stage (21,
     * 22) advance their own cases.
     */
    private static void updateLogic() {
        switch (screenState) {
            case 0:
                statsTable[7] += frameTime;
                // The selected unit's position before anything moves this frame; shooters that
                // lose sight aim here.
                anchorX = selUnit[4];
                anchorY = selUnit[5];
                // Triggers and units may set hitRoom or showPointer again; otherwise the pointer
                // disappears.
                hitRoom = -1;
                showPointer = false;
                if (!checkTriggers()) {
                    updateUnits();
                }
                if (pointerSprite != -1) {
                    removeSprite(pointerSprite);
                    pointerSprite = -1;
                }
                if (hitRoom != -1 || showPointer) {
                    if (hitRoom != -1 && (hitX != pointerX || hitY != pointerY)) {
                        animPhase = 0;
                        pointerX = hitX;
                        pointerY = hitY;
                        facing = 2;
                    }
                    // The pointer steps 0..3 px along the facing axis, one step per frame.
                    pointerSprite = addSprite((short) 257, (short) (pointerX - 5 - (facing & 1) * animPhase),
                            (short) (pointerY - 5 - (facing - 1 & 1) * animPhase));
                    animPhase = (byte) (animPhase + 1 & 3);
                }
                scrollCamera(selected);
                return;
            case 2:
                heldKeys = 0;
                screenState = 1;
            // States 2 and 1 show a message: state 2 draws it, then waits in 1 for a confirm key.
            case 1:
                if (isKeyHeld(32800)) {
                    // At the end of the text the held action is restored, and the reader moves to
                    // just after the text so the script continues there.
                    if (endCode == 251) {
                        if (messageHeight == 50 && selUnit[1] != 76) {
                            selUnit[1] = selUnit[3];
                        }
                        popStream();
                        restoreStream(roomData, nextTextPos);
                        screenState = stateStack[--stateTop];
                        return;
                    }
                    setRect(clipRect, 0, 0, 128, 128);
                    screenState = 2;
                    textPos = nextTextPos;
                    // End code 253 starts another titled message: its title byte is read now, and
                    // textPos moves past it.
                    if (messageHeight == 50 && endCode == 253) {
                        restoreStream(roomData, textPos);
                        titleIndex = readBits(8);
                        textPos = packStreamPos();
                        return;
                    }
                }
                break;
            case 5:
                setRect(clipRect, 0, 0, 128, 128);
                // A fade-in steps timer from 15 down by 2 per frame, 8 frames, then returns to the
                // state below.
                timer -= 2;
                if (timer < 0) {
                    screenState = stateStack[--stateTop];
                    heldKeys = 0;
                    return;
                }
                break;
            case 6:
                setRect(clipRect, 0, 0, 128, 128);
                timer += 2;
                if (timer > 15) {
                    screenState = stateStack[--stateTop];
                    return;
                }
                break;
            case 7: {
                // State 7 enters another level: direction, level, x and y come from the script.
                // The selected unit's type is added there, and 5 and 20 are left under the new
                // level's first script, so afterwards the saved reader is restored (20) and the
                // screen fades in (5).
                saving = true;
                popStream();
                byte dir = (byte) readBits(2);
                byte level = (byte) readBits(6);
                int x = readBits(12);
                int y = readBits(12);
                int type = selUnit[0];
                pushStream();
                loadLevel(level);
                selectUnit(addUnit(type, x, y, dir, (byte) -1), true);
                stateStack[stateTop++] = 5;
                timer = 15;
                stateStack[stateTop++] = 20;
                setStream(roomData, 0);
                screenState = 15;
                return;
            }
            case 8: {
                // State 8 starts a battle: battle time restarts from zero for scoring, and every
                // map unit is hidden as action 76 with its action kept in unit[3]. The two
                // fighters are added 102 px apart in the arena, whose corner comes from the
                // script, in cells.
                savedStat = statsTable[6];
                statsTable[6] = 0;
                int enemyType = readBits(8);
                int x = readBits(8) * 12;
                int y = readBits(8) * 12;
                // The reader, now at the battle's trigger list, is saved for checkTriggers and for
                // state 16.
                pushStream();
                detachUnitIcons(selUnit);
                for (int i = 0; i < unitCount; i++) {
                    int[] unit;
                    (unit = unitStates[i])[3] = unit[1];
                    unit[1] = 76;
                }
                playerUnit = addUnit(selUnit[0], x + 13, y + 90, (byte) 1, (byte) -1);
                enemyUnit = addUnit(enemyType, x + 128 - 13, y + 90, (byte) 3, (byte) -1);
                setCamera((short) x, (short) y);
                setRect(clipRect, 0, 0, 128, 128);
                inBattle = true;
                stateStack[stateTop++] = 31;
                screenState = 5;
                timer = 15;
                vsMode = false;
                addNameTag(unitStates[playerUnit], true);
                addNameTag(unitStates[enemyUnit], false);
                return;
            }
            case 9:
                checkTriggers();
                // A trigger may have changed screenState, in which case this frame stops here.
                if (screenState != 9) {
                    return;
                }
                statsTable[6] += frameTime;
                updateUnits();
                updateTrack();
                return;
            case 10:
                checkTriggers();
                if (screenState != 10) {
                    return;
                }
                statsTable[6] += frameTime;
                updateUnits();
                if (screenState != 10) {
                    return;
                }
                // While both fighters live: idle with no shots left goes back to attack selection
                // (31), and a clash followed by a press opens the defend window (32). When either
                // falls, all actors are cleared and state 13 waits for the end.
                if (unitStates[playerUnit][23] > 0 && unitStates[enemyUnit][23] > 0) {
                    if (!actorsActive && unitStates[playerUnit][1] == 0 && unitStates[enemyUnit][1] == 0) {
                        screenState = 31;
                        return;
                    }
                    if (clashed && isKeyHeld(16416)) {
                        clashed = false;
                        waitTicks = 1000;
                        screenState = 32;
                        promptIcons[0] = addEffect((byte) 0, (short) 11276, (short) 64, (short) 115);
                        return;
                    }
                    break;
                }
                for (int i = 0; i < 96; i++) {
                    deactivate(i);
                }
                screenState = 13;
                return;
            case 11:
                statsTable[6] += frameTime;
                updateUnits();
                // State 11 is an incoming shot held in place: without a press within 1000 ms the
                // held shots deal their damage, and with a press they are released and the player
                // defends (12).
                waitTicks -= frameTime;
                if (waitTicks <= 0) {
                    int damage = 0;
                    for (int i = 0; i < 96; i += 8) {
                        if (actorTable[i + 0] == 4) {
                            damage += (actorTable[i + 6] & 0x3e00000) >> 20;
                            deactivate(i);
                        }
                    }
                    damageUnit(playerUnit, damage);
                    removeEffect(promptIcons[0]);
                    screenState = 10;
                    return;
                }
                if (isKeyHeld(16416)) {
                    for (int i = 0; i < 96; i += 8) {
                        if (actorTable[i + 0] == 4) {
                            freezeActor(i);
                        }
                    }
                    setDefending(playerUnit);
                    effectState[promptIcons[0]] += 2048;
                    dirtyMask |= 1 << promptIcons[0];
                    screenState = 12;
                    return;
                }
                break;
            case 12:
                statsTable[6] += frameTime;
                updateUnits();
                waitTicks -= frameTime;
                // The defend animation is over when its next frame would be 0.
                if (unitStates[playerUnit][10] == 0) {
                    removeEffect(promptIcons[0]);
                    screenState = 10;
                    return;
                }
                break;
            case 13:
                statsTable[6] += frameTime;
                updateUnits();
                if (unitStates[playerUnit][1] == 0) {
                    if (unitStates[enemyUnit][1] != 0) {
                        return;
                    }
                    int score;
                    // Battle score is 1000 minus battle seconds / 100 minus three per lost health
                    // point, at least 500. Example: 45 s and 30 health lost give 1000 - 0 - 90 =
                    // 910.
                    if ((score = 1000 - ((statsTable[6] + 999) / 1000 / 100
                            + (100 - unitStates[playerUnit][23]) * 3)) < 500) {
                        score = 500;
                    }
                    statsTable[5] += score;
                    statsTable[6] += savedStat;
                    detachUnitIcons(unitStates[playerUnit]);
                    detachUnitIcons(unitStates[enemyUnit]);
                    // A win leaves state 16 to clean up after the fade; a loss cuts the stack to
                    // the end-of-level state with won false.
                    if (unitStates[playerUnit][23] > 0) {
                        stateStack[stateTop++] = 16;
                    } else {
                        inBattle = false;
                        won = false;
                        stateStack[0] = 17;
                        stateTop = 1;
                        waitTicks = 1500;
                    }
                    screenState = 6;
                    timer = 0;
                    return;
                }
                break;
            case 15:
                // State 15 continues the suspended script at the current reader position,
                // realigned to a byte, and marks the stack as running a script.
                setStream(streamBuf, streamPos);
                stateStack[stateTop++] = 15;
                runScript(readBits(8), (byte) -1);
                return;
            case 16: {
                // State 16 removes the two fighters, restores every unit's action and skips the
                // battle trigger list by its 16-bit length so the script goes on after it.
                unitCount -= 2;
                for (int i = 0; i < unitCount; i++) {
                    unitStates[i][1] = unitStates[i][3];
                }
                inBattle = false;
                selectUnit(selected, true);
                timer = 15;
                screenState = 5;
                popStream();
                int skip = readBits(16);
                streamPos += skip;
                return;
            }
            case 17:
                stateTop = 0;
                if (won) {
                    // Levels in this mask unlock a menu entry: the bit is 1 plus the number of
                    // masked levels below this one, so the first such level sets bit 1, which
                    // pairs with level menu item 1.
                    if ((0x1808304 & 1 << levelId) != 0) {
                        int bit = 1;
                        for (int i = 0; i < levelId; i++) {
                            if ((0x1808304 & 1 << i) != 0) {
                                bit++;
                            }
                        }
                        saveRecord[1] |= 1 << bit;
                        writeSave();
                        // Masked levels in the second mask report battle time and battle score;
                        // others report play time and 10000 minus seconds / 100 minus 100 per hit
                        // taken outside battle, at least 500.
                        if ((0x1000204 & 1 << levelId) != 0) {
                            statsTable[0] = (statsTable[6] + 999) / 1000;
                            statsTable[4] = statsTable[5];
                        } else {
                            statsTable[0] = (statsTable[7] + 999) / 1000;
                            int score;
                            if ((score = 10000 - ((statsTable[7] + 999) / 1000 / 100 + statsTable[3] * 100)) < 500) {
                                score = 500;
                            }
                            statsTable[4] = score;
                        }
                        playSound(0, 1);
                        screenState = 25;
                        return;
                    }
                    screenState = 27;
                    return;
                }
                streamDepth = 0;
                screenState = 28;
                return;
            case 18:
                // State 18 waits in one of four modes set by the script, then pops the reader and
                // returns to the state below.
                switch (subState) {
                    case 0:
                        updateUnits();
                        timer -= frameTime;
                        if (timer > 0) {
                            break;
                        }
                        popStream();
                        screenState = stateStack[--stateTop];
                        break;
                    case 1:
                        updateUnits();
                        break;
                    case 2:
                        popStream();
                        screenState = stateStack[--stateTop];
                        break;
                    case 3:
                        scrollCamera(subArg);
                        // The pan ends within 5 px of the target, counting both axes.
                        if (Math.abs(targetX - camX) + Math.abs(targetY - camY) < 5) {
                            popStream();
                            screenState = stateStack[--stateTop];
                        }
                        break;
                }
                return;
            case 19:
                // State 19 ends helper control. Without helperAway the helper, the last unit, is
                // removed; with it the helper is placed off screen beside unit 0 under its script.
                // Unit 0 is selected again in both cases.
                litMask &= ~(1 << selected);
                labelMask &= ~(1 << selected);
                if (!helperAway) {
                    unitCount--;
                    selectUnit(0, true);
                    selUnit[1] = 0;
                } else {
                    int[] unit = unitStates[0];
                    byte[] def = unitDefs[unit[0]];
                    centerCamera(0, true);
                    setUnitPos(selected, camX + (levelId == 23 ? -30 : 158), unit[5] + def[34], (byte) 40);
                    selectUnit(0, true);
                }
                screenState = 5;
                timer = 15;
                return;
            case 20:
                popStream();
                screenState = stateStack[--stateTop];
                return;
            case 21:
                // State 21 is the payment stage: in timed mode, every 500 ms one unit is paid and
                // sprite 0 moves by payStep, left when negative, else up.
                statsTable[7] += frameTime;
                timer -= frameTime;
                updateUnits();
                if (vsMode) {
                    updateTrack();
                    return;
                }
                if (timer < 0) {
                    if (payLeft == 0) {
                        screenState = 22;
                        return;
                    }
                    timer = 500;
                    payLeft--;
                    setRect(clipRect, 0, 0, 128, 128);
                    if (payStep < 0) {
                        offsetRect(payStep, 0, sprites[0]);
                    } else {
                        offsetRect(0, -payStep, sprites[0]);
                    }
                    spriteMask |= 1;
                    return;
                }
                break;
            case 22:
                statsTable[7] += frameTime;
                popStream();
                if (vsMode) {
                    setRect(clipRect, 0, 0, 128, 128);
                    if (won) {
                        // A won contest drops both script entries, returning straight to the state
                        // that triggered it.
                        screenState = stateStack[stateTop -= 2];
                        selUnit[1] = selUnit[3];
                        return;
                    }
                } else {
                    selUnit[1] = selUnit[3];
                }
                screenState = stateStack[--stateTop];
                return;
            case 23:
                // State 23 saves; state 24 then waits out timer, which is 0, so play resumes the
                // next frame.
                timer = 0;
                saveGame();
                screenState = 24;
                return;
            case 24:
                timer -= frameTime;
                if (timer < 0) {
                    setRect(clipRect, 0, 0, 128, 128);
                    screenState = stateStack[--stateTop];
                    popStream();
                    return;
                }
                break;
            case 25:
                screenState = 26;
                return;
            case 26:
                // On the results screen, key bit 15 goes to the next level (27); key bit 16
                // returns to the menu, except after level 24.
                if (isKeyHeld(98304)) {
                    if (isKeyHeld(32768)) {
                        screenState = 27;
                        return;
                    }
                    if (levelId != 24) {
                        popStream();
                        menu = menuRoot;
                        menuIndex = 0;
                        menuMask = defaultMask;
                        state = 2;
                        setRect(clipRect, 0, 0, 128, 128);
                    }
                }
                break;
            case 27: {
                stopSound();
                saving = true;
                popStream();
                byte next;
                // The byte after the level-end opcode names the next level; a negative value ends
                // the game at the menu.
                if ((next = (byte) readBits(8)) >= 0) {
                    levelReq = next;
                    saveData = null;
                    loadLevel(next);
                    stateStack[stateTop++] = 0;
                    selectUnit(0, true);
                    stateStack[stateTop++] = 5;
                    timer = 15;
                    setStream(roomData, 0);
                    screenState = 15;
                    return;
                }
                menu = menuRoot;
                menuMask = defaultMask;
                playSound(0, 1);
                state = 2;
                setRect(clipRect, 0, 0, 128, 128);
                return;
            }
            case 28:
                // Game over plays its clip, waits 1500 ms, then reloads the last save or restarts
                // the requested level.
                waitTicks = 1500;
                playSound(4, 1);
                screenState = 29;
                return;
            case 29:
                waitTicks -= frameTime;
                if (waitTicks > 0) {
                    return;
                }
                if (saveData != null) {
                    loadGame();
                    return;
                }
                levelId = -1;
                startLevel(levelReq, false);
                return;
            case 31: {
                // State 31 opens attack selection: the list holds the attacks both fighters know,
                // from the AND of their masks.
                clashed = false;
                int[] enemy = unitStates[enemyUnit];
                byte enemyMoves = unitDefs[enemy[0]][41];
                int[] player = unitStates[playerUnit];
                int moves = unitDefs[player[0]][41] & enemyMoves;
                updateHealthBar(player);
                updateHealthBar(enemy);
                panelEffect = addEffect((byte) 6, (short) moves, (short) 0, (short) 0);
                screenState = 30;
            }
            case 30:
                updateUnits();
                if (isKeyHeld(5380)) {
                    int count = 0;
                    for (int i = 0; i < 8; i++) {
                        if ((effectState[panelEffect] & 1 << i) != 0) {
                            count++;
                        }
                    }
                    // Navigation cycles through the listed attacks with wrap-around, and the enemy
                    // bar is redrawn to update the damage preview.
                    int index = ((effectState[panelEffect] >> 8) + (isKeyHeld(1028) ? -1 : 1) + count) % count;
                    effectState[panelEffect] = (short) (effectState[panelEffect] & 0xff | index << 8);
                    unionRect(clipRect, effects[panelEffect]);
                    dirtyMask |= 1 << unitStates[enemyUnit][12];
                    heldKeys = 0;
                    return;
                }
                if (isKeyHeld(16416)) {
                    removeEffect(panelEffect);
                    int choice = 0;
                    for (int i = 0; i < 8; i++) {
                        if ((effectState[panelEffect] & 1 << i) != 0) {
                            if (choice == effectState[panelEffect] >> 8) {
                                break;
                            }
                            choice++;
                        }
                    }
                    assignAttack(choice, playerUnit, enemyUnit);
                    int[] enemy = unitStates[enemyUnit];
                    byte enemyMoves = unitDefs[enemy[0]][41];
                    int move = -1;
                    // The enemy picks the (pick mod count)-th known attack, counting around the 8
                    // bits pick + 1 times. Example: attacks 1 and 3, pick 2 gives 1, 3, then 1
                    // again.
                    int pick = random.nextInt() & 7;
                    while (pick >= 0) {
                        move = move + 1 & 7;
                        if ((enemyMoves & 1 << move) != 0) {
                            pick--;
                        }
                    }
                    assignAttack(move, enemyUnit, playerUnit);
                    enemyCharge = 0;
                    chargeStep = 14;
                    trackPos = 0;
                    frameTime = 0;
                    waitTicks = 0;
                    trackPos = -1;
                    // Each attack has two tracks; one is picked at random, along with a random
                    // direction and starting point, always a multiple of 3.
                    trackTable = mapTracks[(choice << 1) + (random.nextInt() & 1)];
                    trackStep = (random.nextInt() & 0xff) < 128 ? -3 : 3;
                    trackStart = (random.nextInt() & 0xff) % (trackTable.length / 3) * 3;
                    for (int i = 0; i < 4; i++) {
                        promptIcons[i] = addEffect((byte) 0, (short) (5132 + i), (short) 64, (short) 88);
                    }
                    cursorIcon = addEffect((byte) 0, (short) 3072, (short) 64, (short) 88);
                    screenState = 9;
                    setRect(clipRect, 0, 0, 128, 128);
                    return;
                }
                break;
            case 32:
                waitTicks -= frameTime;
                statsTable[6] += frameTime;
                updateUnits();
                if (waitTicks >= 0 && actorsActive) {
                    break;
                }
                screenState = 10;
                removeEffect(promptIcons[0]);
                return;
        }
    }

    /**
     * Moves an actor by velocity * speed * frameTime / 512 in 1/64 px, with speed from flag bits
     * 16 to 20 times 4. Example: velocity 64, field 4 (speed 16), 128 ms give 256, that is 4 px.
     */
    private static void moveActor(int actor) {
        int speed = (actorTable[actor + 6] & 0x1f0000) >> 14;
        actorTable[actor + 4] += actorTable[actor + 1] * speed * frameTime >> 9;
        actorTable[actor + 5] += actorTable[actor + 2] * speed * frameTime >> 9;
    }

    /**
     * Rebuilds an actor's bounds at its rounded pixel position: bolts (sign flag) get a box of
     * velocity / 8 + 4 on each side, others the bounds of their composite row, with the set in
     * flag bits 5 to 7 and the row in bits 0 to 4.
     */
    private static void updateActorRect(int actor) {
        int flags = actorTable[actor + 6];
        int x = actorTable[actor + 4];
        int y = actorTable[actor + 5];
        short[] rect = actorRects[actor / 8];
        if (flags < 0) {
            inflateRect(setRect(rect, x + 32 >> 6, y + 32 >> 6, 0, 0), rect, (Math.abs(actorTable[actor + 1]) >> 3) + 4,
                    (Math.abs(actorTable[actor + 2]) >> 3) + 4);
            return;
        }
        offsetRect(x + 32 >> 6, y + 32 >> 6, tileBounds((flags & 0xe0) >> 5, flags & 0x1f, rect));
    }

    /**
     * Fires from the shooter's muzzle toward the target's position, starting one eighth of the aim
     * vector ahead, with the target as the unit that can be hit.
     */
    private static void fireAt(int actor, int flags, int from, int to) {
        int[] shooter = unitStates[from];
        int[] target = unitStates[to];
        int off = unitDefs[shooter[0]][39] + (shooter[2] << 1);
        int x = shooter[4] + muzzleOffsets[off];
        int y = shooter[5] + muzzleOffsets[off + 1];
        computeAim(x, y, target[4], target[5]);
        spawnActor(actor, flags, x + (aimX >> 3), y + (aimY >> 3), aimX, aimY, 0, to);
    }

    /**
     * Spawns an actor moving in a table direction at 16 times its step; a negative delay holds it
     * still until its age reaches 0.
     */
    private static void spawnDirected(int actor, int flags, int x, int y, int dir, int delay) {
        spawnActor(actor, flags, x, y, dirX[dir] << 4, dirY[dir] << 4, delay, -1);
    }

    /**
     * Fills slot `actor` and marks it new (status 1); position is kept in 1/64 px and bounds are
     * computed at once.
     */
    private static void spawnActor(int actor, int flags, int x, int y, int vx, int vy, int delay, int target) {
        actorTable[actor + 6] = flags;
        actorTable[actor + 4] = x << 6;
        actorTable[actor + 5] = y << 6;
        actorTable[actor + 1] = vx;
        actorTable[actor + 2] = vy;
        actorTable[actor + 3] = delay;
        actorTable[actor + 0] = 1;
        actorTable[actor + 7] = target;
        updateActorRect(actor);
    }

    /**
     * Frees an actor and marks its area for repaint; it returns the status, now 0, which hitUnit
     * passes on.
     */
    private static int deactivate(int actor) {
        if (actorTable[actor + 0] != 0) {
            actorTable[actor + 0] = 0;
            unionRect(clipRect, toScreen(actorRects[actor / 8]));
        }
        return actorTable[actor + 0];
    }

    /**
     * Releases an actor: it steps once, gets new bounds and goes back to status 2 so updateActor
     * moves it again.
     */
    private static void freezeActor(int actor) {
        unionRect(clipRect, toScreen(actorRects[actor / 8]));
        moveActor(actor);
        updateActorRect(actor);
        actorTable[actor + 0] = 2;
    }

    /**
     * Steps one actor. Status 4 holds it still, and nothing happens until its delay has passed.
     * Status 3 removes it, and a new actor only becomes moving on its first update. A moving actor
     * expires after (flag bits 11 to 15) * 128 ms, may bounce off the screen edges, may clash with
     * another clashing actor, may hit a unit, and may gain downward speed.
     */
    private static void updateActor(int actor) {
        int index = actor / 8;
        int status = actorTable[actor + 0];
        int vx = actorTable[actor + 1];
        int vy = actorTable[actor + 2];
        int flags = actorTable[actor + 6];
        if (status != 4 && (actorTable[actor + 3] += frameTime) >= 0) {
            if (status == 3) {
                deactivate(actor);
                return;
            }
            int x = actorTable[actor + 4];
            int y = actorTable[actor + 5];
            if (status == 1) {
                actorTable[actor + 0] = 2;
            } else {
                unionRect(clipRect, toScreen(actorRects[index]));
                if (actorTable[actor + 3] > (flags & 0xf800) >> 4) {
                    deactivate(actor);
                    return;
                }
                int oldX = actorTable[actor + 4];
                int oldY = actorTable[actor + 5];
                moveActor(actor);
                x = actorTable[actor + 4];
                y = actorTable[actor + 5];
                if ((flags & 0x10000000) != 0) {
                    // Bounce off the screen edges.
                    int relX = x - (camX << 6);
                    boolean outX = !(relX >= 0 && relX <= 8192);
                    if (outX) {
                        actorTable[actor + 1] = (short) -vx;
                    }
                    int relY = y - (camY << 6);
                    boolean outY = !(relY >= 0 && relY <= 8192);
                    if (outY) {
                        actorTable[actor + 2] = (short) -vy;
                    }
                    if (outX || outY) {
                        actorTable[actor + 4] = oldX;
                        actorTable[actor + 5] = oldY;
                        moveActor(actor);
                    }
                }
                updateActorRect(actor);
            }
            // Two clashing actors that overlap destroy each other and spawn a burst at their
            // midpoint; the sum of two 1/64 positions shifted by 7 gives the average in pixels.
            if ((flags & 0x8000000) != 0) {
                int other = 0;
                boolean hit = false;
                for (int j = 0; j < 12 && !(hit = other != actor && actorTable[other + 0] != 0
                        && (actorTable[other + 6] & 0x8000000) != 0
                        && !rectsDisjoint(actorRects[j], actorRects[index])); j++, other += 8) {
                }
                if (hit) {
                    clashed = true;
                    deactivate(other);
                    deactivate(actor);
                    spawnBurst(x + actorTable[other + 4] + 32 >> 7, y + actorTable[other + 5] + 32 >> 7, clashBurst,
                            343472515);
                    return;
                }
            }
            int px = x + 32 >> 6;
            int py = y + 32 >> 6;
            // A shot with a target can hit only that unit, and one without can hit the first unit
            // it overlaps. hitUnit's result becomes the actor's status: 0 and 3 end it, 4 holds
            // it, and 5 turns back the velocity parts that point toward the unit.
            if ((flags & 0x4000000) != 0) {
                int unit;
                if ((unit = actorTable[actor + 7]) == -1) {
                    unit = findUnitAt(actorRects[index]);
                } else if (rectsDisjoint(unitRects[unit], actorRects[index])) {
                    unit = -1;
                }
                if (unit != -1) {
                    int result = hitUnit(unit, actor);
                    actorTable[actor + 0] = result;
                    switch (result) {
                        case 0:
                        case 3:
                            return;
                        case 5:
                            if ((unitStates[unit][4] - px ^ vx) >= 0) {
                                actorTable[actor + 1] = (byte) -vx;
                            }
                            if ((unitStates[unit][5] - py ^ vy) >= 0) {
                                actorTable[actor + 2] = (byte) -vy;
                            }
                            if (result == 5) {
                                freezeActor(actor);
                            }
                            return;
                    }
                }
            }
            // Rising actors slow by 16 per update, and a stopped one starts falling by 8.
            if ((flags & 0x20000000) != 0) {
                if (vy < 0) {
                    actorTable[actor + 2] += 16;
                    return;
                }
                if (vy == 0) {
                    actorTable[actor + 2] += 8;
                }
            }
        }
    }

    /**
     * Bolts (sign flag) draw as lightning along their velocity, coloured by flag bits 0 and 1;
     * other actors draw their composite row.
     */
    private static void drawActor(int actor) {
        int x = actorTable[actor + 4] + 32 >> 6;
        int y = actorTable[actor + 5] + 32 >> 6;
        int flags;
        if ((flags = actorTable[actor + 6]) < 0) {
            int sx = x - camX;
            int sy = y - camY;
            int inner = 16768477;
            int outer = 16729156;
            if ((flags & 1) != 0) {
                inner = 14540287;
                outer = 4474111;
            } else if ((flags & 2) != 0) {
                inner = 14548957;
                outer = 4521796;
            }
            drawLightning(sx - (actorTable[actor + 1] >> 3), sy - (actorTable[actor + 2] >> 3),
                    sx + (actorTable[actor + 1] >> 3), sy + (actorTable[actor + 2] >> 3), 10, 30, inner, outer);
            return;
        }
        drawTileRow((flags & 0xe0) >> 5, flags & 0x1f, x, y, 0, true);
    }

    // Spawns eight particles from the given table, optionally picking their kinds by weighted chance.
    private static void spawnBurst(int x, int y, byte[] data, int flags) {
        // data holds weights 0 to 7, delays 8 to 15, counts 16 to 23, and at 24 a flag that makes
        // kinds random by weight. Each pick subtracts weights from a roll below the total of kinds
        // with count left, and a kind whose count runs out leaves the total. Kind k moves in
        // direction (k & 1) * 4 + k / 2, and the eight particles take slots 2 to 9, ending
        // whatever was there.
        int total = 100;
        for (int i = 0; i < 8; i++) {
            digits[i] = data[16 + i];
        }
        for (int i = 0; i < 8; i++) {
            int kind = i;
            if (data[24] == 1) {
                int roll = Math.abs(random.nextInt()) % total;
                int j = 0;
                while (j < 8) {
                    if (digits[j] == 0 || (roll -= data[j]) > 0) {
                        j++;
                        continue;
                    }
                    kind = j;
                    digits[j]--;
                    if (digits[j] == 0) {
                        total -= data[j];
                    }
                    break;
                }
            }
            deactivate((i + 2) * 8);
            spawnDirected((i + 2) * 8, flags, x, y, (kind & 1) << 2 | kind >> 1, -((data[8 + i] & 0xff) << 4));
        }
    }

    // Draws a jagged line by recursive random midpoint displacement.
    private static void drawLightning(int x1, int y1, int x2, int y2, int minSize, int size, int inner, int outer) {
        // Each level moves the midpoint by (random % 12 - 6) * size / 64 px on each axis and
        // halves size. With size 30 and minSize 10 that gives two levels, after which each piece
        // is drawn as an inner line and two outer lines offset diagonally. Larger y jitters add
        // one or two extra forks from the second end.
        int jitterX = Math.abs(random.nextInt()) % 12;
        if (size < minSize) {
            graphics.setColor(inner);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.setColor(outer);
            if (x2 >= x1) {
                graphics.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
                graphics.drawLine(x1 - 1, y1 + 1, x2 - 1, y2 + 1);
                return;
            }
            graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
            graphics.drawLine(x1 - 1, y1 - 1, x2 - 1, y2 - 1);
            return;
        }
        int midX = x2 + x1 << 6 >> 1;
        int midY = y2 + y1 << 6 >> 1;
        int pointX = midX + (jitterX - 6) * size;
        int jitterY = Math.abs(random.nextInt()) % 12;
        int pointY = midY + (jitterY - 6) * size;
        int px = pointX >> 6;
        int py = pointY >> 6;
        drawLightning(x1, y1, px, py, minSize, size >> 1, inner, outer);
        drawLightning(x2, y2, px, py, minSize, size >> 1, inner, outer);
        if (jitterY > 6) {
            drawLightning(x2, y2, px, py, minSize, size >> 1, inner, outer);
        }
        if (jitterY > 9) {
            drawLightning(x2, y2, px, py, minSize, size >> 1, inner, outer);
        }
    }

    /**
     * Resets a unit for a new type: steps 0, full health from definition byte 32, and command 3
     * (start its script) when it has a script number.
     */
    private static void initUnit(int[] unit, int type) {
        unit[0] = type;
        unit[15] = 0;
        if (unit[13] != -1) {
            unit[14] = 3;
        }
        unit[23] = unitDefs[type][32];
    }

    /**
     * Sets the animation for action base `base` and the unit's direction. A new animation restarts
     * at frame 0; otherwise the frame advances to the stored next frame. Whenever the frame
     * changes, or a movedMask bit is pending, the old area is marked and the drawn, body and label
     * rectangles are rebuilt. The next frame is stored so callers can test unit[10] == 0 for the
     * last frame.
     */
    private static void setUnitAnim(int index, int base) {
        int[] unit = unitStates[index];
        byte[] def;
        byte anim = (def = unitDefs[unit[0]])[base + unit[2]];
        boolean changed = (movedMask & 1 << index) != 0;
        movedMask &= ~(1 << index);
        if (unit[8] != anim) {
            unit[9] = 0;
            unit[8] = anim;
            changed = true;
        } else if (unit[9] != unit[10]) {
            unit[9] = unit[10];
            changed = true;
        }
        if (changed) {
            byte tile = def[28];
            int x = unit[4];
            int y = unit[5];
            int animation = unit[8];
            int frame = unit[9];
            unit[10] = tileFrame(tile, animation, frame);
            unionRect(clipRect, toScreen(unitRects[index]));
            tileBounds(tile, tileByte(tile, animation, frame), unitRects[index]);
            offsetRect(x, y, unitRects[index]);
            setRect(bodyRects[index], x + def[33], y + def[34], def[35], def[36]);
            if ((labelMask & 1 << index) != 0) {
                updateLabelRect(index);
            }
        }
    }

    /**
     * Draws a unit and its label when moved, flagged or overlapping clipRect, and consumes its
     * moved and label bits either way.
     */
    private static void drawUnit(int index) {
        int[] unit = unitStates[index];
        byte[] def = unitDefs[unit[0]];
        int bit = 1 << index;
        boolean moved = (movedMask & bit) != 0;
        boolean flagged = (labelRedrawMask & bit) != 0;
        movedMask &= ~bit;
        labelRedrawMask &= ~bit;
        // While cloaked, the selected unit is not drawn.
        if (selected == index && cloaked) {
            return;
        }
        if (moved || !rectsDisjoint(clipRect, toScreen(unitRects[index]))) {
            drawTileRow(def[28], tileByte(def[28], unit[8], unit[9]), unit[4], unit[5], def[29], true);
        }
        if ((labelMask & bit) != 0 && (flagged || !rectsDisjoint(clipRect, toScreen(labelRects[index])))) {
            drawSegment(unit[18], labelRects[index][0] - camX, labelRects[index][1] - camY);
        }
    }

    /**
     * Removes a unit's name tag and icon effects and marks both slots as none.
     */
    private static void detachUnitIcons(int[] unit) {
        int slot;
        if ((slot = unit[11]) != -1) {
            removeEffect(slot);
        }
        if ((slot = unit[12]) != -1) {
            removeEffect(slot);
        }
        unit[12] = -1;
        unit[11] = -1;
    }

    // Steps the unit's scripted behaviour; the high bit of command 14 marks a command in progress.
    private static void runUnitScript(int index) {
        int[] unit = unitStates[index];
        byte[] def = unitDefs[unit[0]];
        int dir = unit[2];
        int command = unit[14];
        int steps = unit[15];
        int pos = unit[17];
        // A negative command has started and runs each frame. Walks (0, 4, 7) use up steps at
        // speed / 2 * frameTime in 1/64 px, and waits (1, 8) count unit[21] down. Commands 4 and 1
        // check for the player first, 7 ends the game on touching the player, and 10 fires on
        // frame 2. Once one completes, the next 4-bit command is read.
        if (command < 0) {
            switch (command & 0x7f) {
                case 4:
                    if (checkAlert(index)) {
                        return;
                    }
                case 0:
                    if (steps > 0) {
                        int step = Math.min((def[38] >> 1) * frameTime, steps);
                        unit[15] -= step;
                        unit[4] = (unit[6] += dirX[dir] * step) + 32 >> 6;
                        unit[5] = (unit[7] += dirY[dir] * step) + 32 >> 6;
                        setUnitAnim(index, 4);
                        return;
                    }
                    setUnitAnim(index, 0);
                    break;
                case 1:
                    if (checkAlert(index)) {
                        return;
                    }
                case 8:
                    unit[21] -= frameTime;
                    if (unit[21] < 0) {
                        break;
                    }
                    return;
                case 7:
                    if (!rectsDisjoint(bodyRects[index], bodyRects[selected])) {
                        won = false;
                        stateStack[0] = 17;
                        screenState = 6;
                        timer = 0;
                        stateTop = 1;
                        return;
                    }
                    movedMask |= 1 << index;
                    if (steps > 0) {
                        int step = Math.min((def[38] >> 1) * frameTime, steps);
                        unit[15] -= step;
                        unit[4] = (unit[6] += dirX[dir] * step) + 32 >> 6;
                        unit[5] = (unit[7] += dirY[dir] * step) + 32 >> 6;
                        setUnitAnim(index, 4);
                        return;
                    }
                    setUnitAnim(index, 0);
                    break;
                case 10:
                    if (unit[10] == 2) {
                        fireAt(findFreeActor(), -2037204991, index, selected);
                    }
                    setUnitAnim(index, 8);
                    return;
            }
            restoreStream(unitData, pos);
            unit[14] = readBits(4);
            unit[17] = packStreamPos();
            return;
        }
        // Starting a command. 0, 4 and 7 read a direction and a distance of (n + 1) px, stored as
        // 64ths: n = 11 walks 12 px. 1 and 8 wait unit[16] ms, 2 takes control, 3 jumps to the
        // script's start from the two-byte table at the head of unitData, and 5 ends the script
        // and resumes the room script. 6 steps the effect text until its end, 9 drops a shot below
        // the unit, and 10 turns to the player and shoots.
        switch (command) {
            case 4:
                if (checkAlert(index)) {
                    return;
                }
            case 0:
            case 7:
                restoreStream(unitData, pos);
                unit[2] = readBits(2);
                unit[15] = readBits(6) + 1 << 6;
                pos = packStreamPos();
                setUnitAnim(index, 4);
                break;
            case 1:
            case 8:
                unit[21] = unit[16];
                setUnitAnim(index, 0);
                break;
            case 2:
                unit[1] = 0;
                selectUnit(index, false);
                unit[14] = 3;
                return;
            case 3: {
                int script = unit[13];
                pos = (unitData[script << 1] & 0xff | (unitData[(script << 1) + 1] & 0xff) << 8) << 3;
                unit[15] = 0;
                break;
            }
            case 5:
                unit[1] = 0;
                unit[14] = 3;
                screenState = stateStack[--stateTop];
                popStream();
                return;
            case 6:
                endCode = effectState[textEffect] & 0x3f;
                if (effectState[textEffect] != 251) {
                    textPos = nextTextPos;
                    endCode = effectState[textEffect];
                    dirtyMask |= 1 << textEffect;
                    break;
                }
                popStream();
                restoreStream(roomData, nextTextPos);
                pushStream();
                dirtyMask |= 1 << textEffect;
                subState = 2;
                unit[1] = 0;
                setUnitAnim(index, 0);
                break;
            case 9:
                spawnActor(findFreeActor(), 109848963, unit[4] + 2, unit[5] + 16, 0, 64, 0, selected);
                break;
            case 10:
                faceTowards(unit, selUnit[4], selUnit[5]);
                setUnitAnim(index, 8);
                break;
        }
        // Marks the command as started; the reader position after its arguments is kept in
        // unit[17].
        unit[14] |= 0xffffff80;
        unit[17] = pos;
    }

    /**
     * Marks the old label area, then places the label centred above the unit: text at x 100 that
     * is 30 px wide spans 85 to 115, 10 px above the drawn bounds.
     */
    private static void updateLabelRect(int index) {
        short[] rect = labelRects[index];
        int[] unit = unitStates[index];
        unionRect(clipRect, toScreen(rect));
        layoutText(rect, (short) unit[4], unitRects[index][1], unit[18]);
        offsetRect(rect[0] - rect[2] >> 1, -10, rect);
    }

    /**
     * Shows text above a unit and forces it to draw.
     */
    private static void showLabel(int index, int text) {
        unitStates[index][18] = text;
        updateLabelRect(index);
        labelRedrawMask |= 1 << index;
        labelMask |= 1 << index;
    }

    private static void hideLabel(int index) {
        if ((labelMask & 1 << index) != 0) {
            unionRect(clipRect, toScreen(labelRects[index]));
            labelMask &= ~(1 << index);
        }
    }

    /**
     * The view square is 60 px wide, centred ahead of the body centre by (body size + 60) / 4
     * times the direction step.
     */
    private static short[] viewRect(int index, short[] out) {
        int[] unit = unitStates[index];
        byte[] def = unitDefs[unit[0]];
        short[] body = bodyRects[index];
        int dir = unit[2];
        return inflateRect(setRect(out, (body[0] + body[2] >> 1) + (dirX[dir] * (def[35] + 60) >> 2),
                (body[1] + body[3] >> 1) + (dirY[dir] * (def[36] + 60) >> 2), 0, 0), out, 30, 30);
    }

    /**
     * Faces the unit along the longer axis toward (x, y); a tie faces left or right.
     */
    private static void faceTowards(int[] unit, int x, int y) {
        int ux = unit[4];
        int uy = unit[5];
        unit[2] = Math.abs(x - ux) >= Math.abs(y - uy) ? x > ux ? 1 : 3 : y > uy ? 2 : 0;
    }

    // 0: player unseen, 1: player in view but hidden, 2: player spotted.
    private static int detectPlayer(int index) {
        // A selected unit in action 40, under script control, is never seen, and touching bodies
        // is always seen. Inside the view, the player counts as hidden unless lit or in action 72.
        if (selUnit[1] == 40) {
            return 0;
        }
        if (!rectsDisjoint(bodyRects[index], bodyRects[selected])) {
            return 2;
        }
        if (rectsDisjoint(bodyRects[selected], viewRect(index, tmpRect))) {
            return 0;
        }
        if ((litMask & 1 << selected) == 0 && selUnit[1] != 72) {
            return 1;
        }
        return 2;
    }

    /**
     * Standing on a flagged cell while not cloaked lights the unit and shows its label; otherwise
     * both are cleared.
     */
    private static void updateLit(int index) {
        if (!cloaked && hasFlaggedTile(bodyRects[index])) {
            showLabel(index, 16777600);
            litMask |= 1 << index;
            return;
        }
        hideLabel(index);
        litMask &= ~(1 << index);
    }

    /**
     * Walks while the direction key is held. The position advances in 1/64 px, and a blocked or
     * sliding move takes the stop position from tryMove, converted back from body to unit
     * coordinates. Releasing the key returns to idle.
     */
    private static void moveUnit(int index) {
        int[] unit = unitStates[index];
        byte[] def = unitDefs[unit[0]];
        int dir = unit[2];
        // The direction bit is 1024 << dir, plus that direction's entry in dirKeys.
        if (!isKeyHeld(1024 << dir | dirKeys[dir])) {
            unit[1] = 0;
            setUnitAnim(index, 0);
            return;
        }
        unit[6] += (dirX[dir] >> 1) * def[38] * frameTime;
        unit[7] += (dirY[dir] >> 1) * def[38] * frameTime;
        int x = unit[6] + 32 >> 6;
        int y = unit[7] + 32 >> 6;
        int[] stop;
        if ((stop = tryMove(bodyRects[index][0], bodyRects[index][1], def[35], def[36], x + def[33],
                y + def[34])) == null) {
            unit[4] = x;
            unit[5] = y;
        } else {
            unit[6] = (unit[4] = stop[0] - def[33]) << 6;
            unit[7] = (unit[5] = stop[1] - def[34]) << 6;
        }
        movedMask |= 1 << index;
        setUnitAnim(index, unit[1]);
        updateLit(index);
    }

    /**
     * mode holds the direction in its low 2 bits and the action above; exactly 40 also starts the
     * unit's script.
     */
    private static void setUnitPos(int index, int x, int y, byte mode) {
        int[] unit;
        (unit = unitStates[index])[4] = x;
        unit[5] = y;
        unit[2] = mode & 3;
        unit[1] = mode & 0xfc;
        unit[6] = x << 6;
        unit[7] = y << 6;
        if (mode == 40) {
            unit[14] = 3;
        }
        movedMask |= 1 << index;
        setUnitAnim(index, 0);
    }

    /**
     * Starts a fighter's attack: action 28 gathers power, the name and shot flags come from
     * attackTable, and power starts at -1. The power icons replace the old icon effect at (30, 8)
     * for the player, (30, 33) for the enemy.
     */
    private static void assignAttack(int attack, int attacker, int target) {
        int[] unit = unitStates[attacker];
        layoutText(labelRects[attacker], (short) 30, attacker == playerUnit ? (short) 8 : (short) 33, attack);
        unit[1] = 28;
        setUnitAnim(attacker, 0);
        int idx;
        unit[18] = attackTable[idx = attack << 1];
        unit[19] = attackTable[idx + 1];
        unit[20] = -1;
        unit[22] = target;
        if (unit[12] != -1) {
            removeEffect(unit[12]);
        }
        unit[12] = addEffect((byte) 1, (short) attacker, (short) 30, attacker == playerUnit ? (short) 8 : (short) 33);
    }

    /**
     * Damage to the player adds to statsTable[1]; the unit loses health and plays the action 12
     * animation.
     */
    private static void damageUnit(int index, int damage) {
        int[] unit = unitStates[index];
        if (index == playerUnit) {
            statsTable[1] += damage;
        }
        unit[23] -= damage;
        updateHealthBar(unit);
        unit[1] = 12;
        setUnitAnim(index, 12);
    }

    /**
     * Rebuilds the health bar as health * 70 / max px: 50 of 100 gives 35 px, at y 11 for the
     * player and 36 for the enemy.
     */
    private static void updateHealthBar(int[] unit) {
        byte[] def = unitDefs[unit[0]];
        if (unit[12] != -1) {
            removeEffect(unit[12]);
        }
        unit[12] = addEffect((byte) 2, (short) (byte) (unit[23] * 70 / def[32]), (short) 33,
                (short) ((unit == unitStates[playerUnit] ? 8 : 33) + 3));
    }

    /**
     * Adds the unit's name tag at (5, 5) on the left or (5, 30).
     */
    private static void addNameTag(int[] unit, boolean left) {
        byte[] def;
        unit[11] = addEffect((byte) 0, (short) ((def = unitDefs[unit[0]])[30] << 8 | def[31]), (short) 5,
                left ? (short) 5 : (short) 30);
    }

    private static void setDefending(int index) {
        unitStates[index][1] = 16;
        setUnitAnim(index, 16);
    }

    // Resolves an actor hitting a unit; the result becomes the actor's new state.
    private static int hitUnit(int index, int actor) {
        // Resolves actor `actor` hitting unit `index`; the result becomes the actor's status: 0 or
        // 3 removes it, 4 holds it in place, 5 bounces it.
        int[] unit = unitStates[index];
        byte[] def = unitDefs[unit[0]];
        int damage = (actorTable[actor + 6] & 0x3e00000) >> 20;
        switch (unit[1]) {
            case 0:
            case 4:
            case 72:
            case 80:
                // Outside battle, a hit on the helper (role 9) sends it away through state 19, and
                // a hit on the selected unit ends the level as lost. checkTriggers then runs once
                // with a huge frameTime, so any timed cell swap expires and restores the map.
                if (!inBattle) {
                    if (def[37] == 9) {
                        stateStack[stateTop++] = 0;
                        stateStack[stateTop++] = 19;
                        screenState = 6;
                        timer = 0;
                    } else if (index == selected) {
                        statsTable[3]++;
                        won = false;
                        stateStack[0] = 17;
                        screenState = 6;
                        timer = 0;
                        stateTop = 1;
                        int savedTime = frameTime;
                        frameTime = Integer.MAX_VALUE;
                        checkTriggers();
                        frameTime = savedTime;
                    }
                    return 3;
                }
                // In battle, a shot at the player in the defend window (32) hits at once;
                // otherwise it is held and state 11 waits 1000 ms for a press. The enemy takes the
                // hit when a random byte exceeds 156, about 39 %, and otherwise defends and the
                // shot bounces.
                if (index == playerUnit) {
                    if (screenState == 32) {
                        damageUnit(index, damage);
                        return deactivate(actor);
                    }
                    unit[1] = 36;
                    promptIcons[0] = addEffect((byte) 0, (short) 5132, (short) 64, (short) 115);
                    waitTicks = 1000;
                    screenState = 11;
                    return 4;
                }
                if ((random.nextInt() & 0xff) > 156) {
                    damageUnit(index, damage);
                    return deactivate(actor);
                }
                setDefending(index);
                break;
            case 16:
                break;
            case 36:
                return 4;
            case 60:
                unit[1] = 24;
                setUnitAnim(index, 24);
            default:
                if (inBattle) {
                    damageUnit(index, damage);
                }
                return 3;
        }
        return 5;
    }

    /**
     * Updates a watcher's reaction and returns true when it took a new action. Being spotted
     * counts in statsTable[2], switches to action 44 for 500 ms and ends the cloak. Otherwise the
     * first marker sprite in view lying on a flagged cell is claimed: its kind gets the sign bit
     * so no one finds it again, and the unit turns to it in action 56.
     */
    private static boolean checkAlert(int index) {
        int[] unit = unitStates[index];
        switch (detectPlayer(index)) {
            case 0:
                hideLabel(index);
                break;
            case 1:
                showLabel(index, 16781016);
                break;
            case 2:
                statsTable[2]++;
                showLabel(index, 16777592);
                unit[3] = unit[1] | unit[2];
                unit[1] = 44;
                setUnitAnim(index, 0);
                unit[21] = 500;
                if (cloaked) {
                    cloaked = false;
                    updateLit(selected);
                    movedMask |= 1 << selected;
                    labelRedrawMask |= 1 << selected;
                }
                return true;
        }
        unit[12] = -1;
        viewRect(index, tmpRect);
        byte slot = findSprite((byte) 0, (short) 3077, tmpRect);
        while (slot < 10) {
            if (!hasFlaggedTile(sprites[slot])) {
                slot = findSprite((byte) (slot + 1), (short) 3077, tmpRect);
                continue;
            }
            unit[12] = slot;
            hideLabel(index);
            spriteKinds[slot] |= 0xffff8000;
            unit[1] = 56;
            setUnitAnim(index, 8);
            return true;
        }
        return false;
    }

    /**
     * Steps one unit's action. Work is done on local copies of action and wait, which are written
     * back at the end; branches that return early have already stored what they change.
     */
    private static void updateUnit(int index) {
        int[] unit = unitStates[index];
        byte[] def = unitDefs[unit[0]];
        int action = unit[1];
        int frame = unit[10];
        int effect = unit[12];
        int wait = unit[21];
        switch (action) {
            case 0:
                if (inBattle) {
                    break;
                }
                // Idle units act by role: 0 and 3 follow the keys when selected, 4 watches, and 9
                // is the helper, which keys move and key 0 sends back.
                switch (def[37]) {
                    case 0:
                    case 3: {
                        if (selected != index) {
                            break;
                        }
                        // '5' picks up or drops a marker. Without one nearby and with none
                        // carried, it toggles the cloak when cloakAllowed is set.
                        if (isKeyHeld(32)) {
                            heldKeys = 0;
                            if (hitRoom == -1) {
                                pickIdx = findSprite((byte) 0, (short) 3077, inflateRect(bodyRects[index], tmpRect, 7, 7));
                                // Without a marker in reach and none carried, the key toggles the
                                // cloak (when allowed); otherwise action 20 picks up or drops one.
                                if (pickIdx >= 10 && markers <= 0) {
                                    if (cloakAllowed) {
                                        unionRect(clipRect, toScreen(unitRects[index]));
                                        unionRect(clipRect, toScreen(labelRects[index]));
                                        cloaked = !cloaked;
                                        updateLit(index);
                                        movedMask |= 1 << index;
                                        labelRedrawMask |= 1 << index;
                                    }
                                    break;
                                }
                                action = 20;
                                setUnitAnim(index, 20);
                                break;
                            }
                            // Standing in a hit room with a target set, the unit turns to it and
                            // starts action 72.
                            if (hitCount == 8) {
                                showLabel(index, 16777600);
                                action = 72;
                                faceTowards(unit, hitX, hitY);
                                setUnitAnim(index, 8);
                            }
                            break;
                        }
                        if (isKeyHeld(1)) {
                            heldKeys &= ~1;
                            // Calling the helper adds unit type 9 30 px outside the view with
                            // script 1 or 0, the side depending on level 23.
                            if (helperCallable) {
                                action = 68;
                                if (levelId == 23) {
                                    addUnit(9, camX - 30, unit[5] + def[34], (byte) 40, (byte) 1);
                                } else {
                                    addUnit(9, camX + 128 + 30, unit[5] + def[34], (byte) 40, (byte) 0);
                                }
                            }
                            break;
                        }
                        for (int dir = 0; dir <= 3; dir++) {
                            if (isKeyHeld(1024 << dir | dirKeys[dir])) {
                                unit[2] = dir;
                                action = 4;
                                setUnitAnim(index, 4);
                                break;
                            }
                        }
                        break;
                    }
                    case 4:
                        checkAlert(index);
                        return;
                    case 9:
                        for (int dir = 0; dir <= 3; dir++) {
                            if (isKeyHeld(1024 << dir | dirKeys[dir])) {
                                unit[2] = dir;
                                action = 4;
                                break;
                            }
                        }
                        if (isKeyHeld(1)) {
                            heldKeys &= ~1;
                            if (!helperAway) {
                                selectUnit(0, true);
                                selUnit[1] = 0;
                                unitCount--;
                                break;
                            }
                        }
                        setUnitAnim(index, action);
                        break;
                }
                break;
            case 4:
                moveUnit(index);
                return;
            case 8:
                if (wait > 0) {
                    wait -= frameTime;
                    break;
                }
                // Shooting: on frame 2 a shot is fired, with the attack's flags at the battle
                // target, or with fixed flags at the selected unit outside battle. Then, like
                // actions 12 and 16, the unit goes idle once the animation ends.
                if (frame == 2) {
                    int target;
                    int flags;
                    if (inBattle) {
                        target = unit[22];
                        flags = unit[19];
                    } else {
                        target = selected;
                        flags = -1903380479;
                    }
                    fireAt(findFreeActor(), flags, index, target);
                }
            case 12:
            case 16:
                setUnitAnim(index, frame == 0 ? (action = 0) : action);
                break;
            case 20:
                // At the end of the animation, with no marker in reach one is dropped at the
                // unit's feet; otherwise the marker in reach is taken. The counter effect is added
                // with the first marker and removed with the last.
                if (frame == 0) {
                    if (pickIdx >= 10) {
                        addSprite((short) 3077, (short) unit[4], unitRects[index][3]);
                        if (--markers > 0) {
                            dirtyMask |= 1 << effect;
                        } else {
                            removeEffect(effect);
                        }
                    } else {
                        removeSprite(pickIdx);
                        if (markers++ == 0) {
                            unit[12] = addEffect((byte) 3, (short) 0, (short) 0, (short) 0);
                        } else {
                            dirtyMask |= 1 << effect;
                        }
                    }
                    action = 0;
                    setUnitAnim(index, 0);
                    break;
                }
                setUnitAnim(index, action);
                break;
            case 24:
                if (frame == 5) {
                    action = 64;
                }
                setUnitAnim(index, 24);
                break;
            case 28:
                wait -= frameTime;
                // Charging ends at power 7, and action 32 then starts the shot with a 360 ms wait.
                if (unit[20] >= 7) {
                    action = 32;
                }
                break;
            case 32:
                action = 8;
                setUnitAnim(index, 8);
                wait = 360;
                break;
            case 40:
                runUnitScript(index);
                return;
            case 44: {
                int previous = unit[3];
                // Alerted: losing sight restores the saved action and direction. Keeping sight for
                // the full wait moves on to aiming (48) for 700 ms.
                switch (detectPlayer(index)) {
                    case 0:
                        hideLabel(index);
                        unit[2] = (byte) (previous & 3);
                        action = previous & 0xfc;
                        setUnitAnim(index, 0);
                        break;
                    case 1:
                        showLabel(index, 16781016);
                        unit[2] = (byte) (previous & 3);
                        action = previous & 0xfc;
                        setUnitAnim(index, 0);
                        break;
                    case 2:
                        faceTowards(unit, selUnit[4], selUnit[5]);
                        if (wait < 0) {
                            showLabel(index, 16777600);
                            wait = 700;
                            action = 48;
                            setUnitAnim(index, 0);
                        }
                        wait -= frameTime;
                        break;
                }
                break;
            }
            case 48:
                if (detectPlayer(index) == 2) {
                    faceTowards(unit, selUnit[4], selUnit[5]);
                } else {
                    wait = -1;
                }
                if (wait >= 0) {
                    wait -= frameTime;
                    break;
                }
                action = 52;
                setUnitAnim(index, 8);
                break;
            case 52: {
                int seen;
                // Shooting at the player: while seen it turns and waits out its delay. When sight
                // is lost at the end of an animation, it goes back to its old action. On frame 2
                // it fires at the player, or at the last known position in anchorX and anchorY,
                // then waits 1000 ms.
                if ((seen = detectPlayer(index)) == 2) {
                    faceTowards(unit, selUnit[4], selUnit[5]);
                    if (wait > 0) {
                        wait -= frameTime;
                        setUnitAnim(index, 0);
                        break;
                    }
                } else if (frame == 0 && wait > 0) {
                    if (seen == 1) {
                        showLabel(index, 16781016);
                    } else {
                        hideLabel(index);
                    }
                    int previous = unit[3];
                    unit[2] = previous & 3;
                    action = (byte) (previous & 0xfc);
                    setUnitAnim(index, 0);
                    break;
                }
                if (frame == 2) {
                    if (seen == 2) {
                        fireAt(findFreeActor(), -2037204991, index, selected);
                    } else {
                        int off = def[39] + (unit[2] << 1);
                        int x = unit[4] + muzzleOffsets[off];
                        int y = unit[5] + muzzleOffsets[off + 1];
                        computeAim(x, y, anchorX, anchorY);
                        spawnActor(findFreeActor(), -2037204991, x, y, aimX, aimY, 0, selected);
                    }
                    wait = 1000;
                }
                setUnitAnim(index, 8);
                break;
            }
            case 56:
                if (frame == 0) {
                    // Drawn to a marker: on the last frame a shot flies from the marker to the
                    // unit and the marker sprite is removed.
                    int actor = findFreeActor();
                    short sx = sprites[effect][0];
                    short sy = sprites[effect][1];
                    computeAim(sx, sy, unit[4], unit[5]);
                    spawnActor(actor, 0x408f800 | 5 | 0x80 | 0x100, sx, sy, aimX, aimY, 0, index);
                    removeSprite(effect);
                    action = 60;
                    setUnitAnim(index, 0);
                    break;
                }
                setUnitAnim(index, 8);
                break;
            case 72:
                // Using a hit room: on frame 2 a burst is fired. Once the animation ends and 1000
                // ms pass, the room script becomes the timed opcode 113 with delay byte 188
                // (written as -68) and the room's cells are swapped in.
                if (frame == 2) {
                    wait = 1000;
                    int off = def[39] + (unit[2] << 1);
                    spawnBurst(unit[4] + muzzleOffsets[off], unit[5] + muzzleOffsets[off + 1], hitBurst, 407940);
                } else if (frame == 0) {
                    if ((wait -= frameTime) > 0) {
                        break;
                    }
                    setStream(roomData, roomOffsets[hitRoom]);
                    streamBuf[streamPos++] = 113;
                    streamBuf[streamPos] = -68;
                    streamPos += 4;
                    swapRoomCells(rooms[hitRoom]);
                    centerCamera(index, true);
                    updateLit(index);
                    action = 0;
                    setUnitAnim(index, 0);
                    break;
                }
                setUnitAnim(index, 8);
                break;
        }
        unit[1] = action;
        unit[21] = wait;
    }

    /**
     * Called by the system when the canvas is hidden; the run loop then idles.
     */
    public final void hideNotify() {
        hidden = true;
    }

    /**
     * On return, interactive play and battle states open the pause menu so the game does not
     * resume by itself; a waiting message is set to draw again. The whole screen is marked for
     * repaint.
     */
    public final void showNotify() {
        setRect(clipRect, 0, 0, 128, 128);
        if (state == 4) {
            if (screenState != 0 && screenState != 9 && screenState != 18 && screenState != 30 && screenState != 9
                    && screenState != 10 && screenState != 32 && screenState != 11 && screenState != 12
                    && screenState != 13 && screenState != 21) {
                if (screenState == 1) {
                    screenState = 2;
                }
            } else {
                menuIndex = 0;
                menu = menuGame;
                state = 2;
                menuMask = -1;
            }
        }
        hidden = false;
    }
}
