/*
 * Tests level 1's core play by keys: starting a new game, walking against walls, a guard that
 * spots and shoots the player, the save room, the in-game menu, and hiding and showing the screen.
 * Most tests start from newGame, which pages through the opening until play (screen state 0) runs.
 * The shooting and saving tests depend on the opening save and the save room near x 120 to 200.
 * Record-store files are read under STORES, the directory the harness clears on a fresh start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Level 1's core of play: new game, walking, guards, saves, the in-game menu (J6, J7, J11, J15, J18, J19). */
public class PlayTest extends GameHarness {
    static final int GUARD = 1;

    @Test
    public void newGameLoadsLevelOneRunsItsOpeningAndSaves() throws Exception {
        startToMenu(true);
        tap(SOFT_LEFT);
        waitFor("the opening dialog", () -> num("screenState") == 1, 3000);
        assertEquals(1, num("levelId"));
        // A timer value of 15 means the loading progress bar reached its end.
        assertEquals("the progress bar reached its end", 15, num("timer"));
        assertNotNull(java.lang.reflect.Array.get(get("tileBytes"), 5));
        assertNotNull(get("mapCells"));
        // Pages until the save screen (5) or play; every screen on the way must be a message or
        // state 15.
        while (num("screenState") != 5 && num("screenState") != 0) {
            assertTrue(inMessage() || num("screenState") == 15);
            tap(SOFT_LEFT);
        }
        waitFor("play", () -> num("screenState") == 0, 3000);
        assertEquals(0, num("selected"));
        // The opening's save creates the record store file s.rs on disk.
        assertTrue("the opening saved", new File(STORES, "suite-null/s.rs").isFile());
        assertNotNull(get("saveData"));
    }

    @Test
    public void thePlayerWalksWallsStopItAndTheCameraFollows() throws Exception {
        newGame(true);
        assertEquals(24, unit(0, 4));
        // '6' and '8' move right and down, which walk also counts as positive directions.
        walk('6', 4, 56);
        assertTrue(unit(0, 4) >= 56);
        assertTrue("the camera follows", num("camX") > 0);
        walk(LEFT, 4, -20);
        // The map's left edge holds x at 1.
        assertEquals("the map's edge stops the player", 1, unit(0, 4));
        walk(UP, 5, -20);
        assertEquals("the top wall stops the player", 4, unit(0, 5));
        // x growing while walking up shows the player slid round a corner rather than stopping
        // dead.
        assertTrue("it slid round the wall's corner", unit(0, 4) > 1);
        walk('8', 5, 40);
        assertTrue(unit(0, 5) >= 40);
    }

    @Test
    public void aGuardSeesShootsAndTheLastSaveReloads() throws Exception {
        newGame(true);
        // At x 294 the guard's question-mark label shows, but field 1 stays at 40 because the
        // player is off the lit floor.
        walk(RIGHT, 4, 294);
        waitFor("the guard's question mark", () -> unit(GUARD, 18) == 16781016
                && (num("labelMask") & 1 << GUARD) != 0, 6000);
        assertEquals("off the lit floor the player is not spotted", 40, unit(GUARD, 1));
        walk(RIGHT, 4, 330);
        // Field 1 steps through 44 (spotted), 48 (aiming) and 52 (firing).
        waitFor("the guard spotting the player", () -> unit(GUARD, 1) == 44, 4000);
        assertEquals("its label is the exclamation mark", 16777592, unit(GUARD, 18));
        waitFor("the guard taking aim", () -> unit(GUARD, 1) == 48, 3000);
        long aim = System.currentTimeMillis();
        waitFor("the guard firing", () -> unit(GUARD, 1) == 52, 3000);
        // The check uses 450 ms rather than 700, to allow for 20 ms polling on both waits.
        assertTrue("it aims for about 700 ms", System.currentTimeMillis() - aim > 450);
        waitFor("the game-over text", () -> num("screenState") == 28 || num("screenState") == 29, 5000);
        int[] actors = (int[]) get("actorTable");
        // actorTable holds rows of 8 ints; this scans 12 of them for the shot's row, which has the
        // tested value in slot 6.
        for (int i = 0; i < 96; i += 8) {
            if (actors[i + 6] == -2037204991) {
                assertTrue("a shot at a near target is scaled up", Math.max(Math.abs(actors[i + 1]), Math.abs(actors[i + 2])) >= 63);
            }
        }
        waitFor("the reloaded save", () -> num("screenState") == 0, 5000);
        // Reloading puts the player back between x 120 and 200, where the save room saved.
        assertTrue("back where the save room saved", unit(0, 4) > 120 && unit(0, 4) < 200);
        assertEquals(1, num("levelId"));
    }

    @Test
    public void theSaveRoomSavesAndContinueResumesIt() throws Exception {
        newGame(true);
        walk(RIGHT, 4, 150);
        // Waits until byte 17 of saveData, read as unsigned, passes 120, which is the bound the
        // resumed position is checked against.
        waitFor("the save", () -> num("screenState") == 0 && (at("saveData", 4 + 13) & 0xFF) > 120, 3000);
        // Walking back to x 100 first shows that resuming past 120 comes from the save and not
        // from where the player stood.
        walk(LEFT, 4, 100);
        tap(SOFT_RIGHT);
        assertTrue(menuIs("menuGame"));
        // UP wraps to the in-game menu's last item, which returns to the root menu.
        tap(UP);
        tap('5');
        assertTrue(menuIs("menuRoot"));
        // Bit 1 of menuMask makes Continue visible.
        assertEquals("Continue shows", 2, num("menuMask") & 2);
        tap(DOWN);
        assertEquals(1, num("menuIndex"));
        tap('5');
        assertTrue(menuIs("menuLevels"));
        tap('5');
        waitFor("the saved level", () -> num("state") == 4 && num("screenState") == 0, 5000);
        assertTrue("resumed at the save room", unit(0, 4) > 120);
    }

    @Test
    public void theInGameMenuResumesOpensOptionsAndHelpAndQuits() throws Exception {
        newGame(true);
        tap(SOFT_RIGHT);
        assertEquals(2, num("state"));
        assertTrue(menuIs("menuGame"));
        // The in-game menu's first item, Resume, returns to play.
        tap('5');
        assertEquals(4, num("state"));
        tap(SOFT_RIGHT);
        tap(DOWN);
        tap('5');
        assertTrue(menuIs("menuSettings"));
        // Toggles sound, which clears bit 0 of byte 0.
        tap('5');
        assertEquals("sound is off", 0, at("saveRecord", 0) & 1);
        tap(UP);
        tap('5');
        assertTrue(menuIs("menuGame"));
        // The third item opens the same help page (477) as the main menu.
        tap(DOWN);
        tap(DOWN);
        tap('5');
        assertEquals(3, num("state"));
        assertEquals(477, num("pageStart"));
        tap(SOFT_RIGHT);
        assertEquals(2, num("state"));
        // The fourth item quits to the root menu, whose settings still show the off label.
        tap(DOWN);
        tap('5');
        assertTrue(menuIs("menuRoot"));
        assertEquals(at("optionTexts", 0), at("menuSettings", 0));
    }

    @Test
    public void hidingAndShowingTheScreenInPlayOpensTheMenuAndPlayGoesOn() throws Exception {
        newGame(true);
        Object canvas = get("instance");
        // hideNotify and showNotify are called directly, as the host does when the screen is
        // covered.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        Thread.sleep(1000);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        settle();
        assertTrue(menuIs("menuGame"));
        // The key is pressed without tap's fixed wait, and the wait that follows shows the menu
        // still takes keys after the screen returns.
        key("keyPressed", DOWN);
        key("keyReleased", DOWN);
        waitFor("the menu's highlight to move", () -> num("menuIndex") == 1, 2000);
        tap(UP);
        key("keyPressed", '5');
        key("keyReleased", '5');
        waitFor("Resume", () -> num("state") == 4 && num("screenState") == 0, 2000);
    }
}
