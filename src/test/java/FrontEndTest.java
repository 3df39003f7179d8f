/*
 * Checks the front end: skipping splashes, moving the main menu's highlight, options, help pages,
 * the exit question and the menu tune. The state numbers read here are 0 and 1 for the splashes, 2
 * for a menu, 3 for a text page, 4 for play and 5 once the MIDlet has ended. Two tests stop the
 * MIDlet and start it again without deleting the record stores, to show that option changes are
 * kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The front end: splashes, main menu, options, text pages, exit and sound (J1-J5, J20). */
public class FrontEndTest extends GameHarness {

    @Test
    public void splashesPassOnKeysThenTheMenuShows() throws Exception {
        start(true);
        assertEquals(0, num("state"));
        // A key on the first splash waits until less than a second is left, then skips it.
        tap('5');
        // 3500 ms covers the time the first splash waits before it lets the key skip it.
        waitFor("the second splash", () -> num("state") == 1, 3500);
        long shown = System.currentTimeMillis();
        // On the second splash a key skips at once, so the menu must show well within 2 s.
        tap('5');
        waitFor("the main menu", () -> num("state") == 2, 1500);
        assertTrue(System.currentTimeMillis() - shown < 2000);
        assertTrue(menuIs("menuRoot"));
    }

    @Test
    public void menuMovesOverVisibleItemsAndNewGameLeavesIt() throws Exception {
        startToMenu(true);
        assertEquals(0, num("menuIndex"));
        tap(DOWN);
        assertEquals("Continue is hidden until something is unlocked", 2, num("menuIndex"));
        // '8' moves down and '2' moves up just as DOWN and UP do.
        tap('8');
        assertEquals(3, num("menuIndex"));
        tap('2');
        // From index 2, UP skips the hidden Continue and lands on 0.
        tap(UP);
        assertEquals(0, num("menuIndex"));
        tap(UP);
        assertEquals("the highlight wraps to Exit", 6, num("menuIndex"));
        // DOWN wraps from Exit back to index 0, where the left soft key starts a new game.
        tap(DOWN);
        tap(SOFT_LEFT);
        waitFor("the game", () -> num("state") == 4, 3000);
    }

    @Test
    public void optionsToggleLabelsAndSurviveARestart() throws Exception {
        startToMenu(true);
        // DOWN reaches index 2, which opens the settings on a fresh start.
        tap(DOWN);
        tap('5');
        assertTrue(menuIs("menuSettings"));
        // A fresh record shows labels 2 and 3; toggling an item switches it to label 0 or 1 and
        // clears its bit in byte 0 of saveRecord.
        assertEquals(at("optionTexts", 2), at("menuSettings", 0));
        assertEquals(at("optionTexts", 3), at("menuSettings", 1));
        tap('5');
        tap(DOWN);
        tap('5');
        assertEquals(at("optionTexts", 0), at("menuSettings", 0));
        assertEquals(at("optionTexts", 1), at("menuSettings", 1));
        tap(DOWN);
        tap('5');
        assertTrue(menuIs("menuRoot"));
        // stop ends the MIDlet; the restart below keeps the record stores, so the cleared bits
        // must come back from the saved record.
        stop();

        startToMenu(false);
        assertEquals(0, at("saveRecord", 0) & 3);
        assertEquals(at("optionTexts", 0), at("menuSettings", 0));
        assertEquals(at("optionTexts", 1), at("menuSettings", 1));
    }

    @Test
    public void helpPagesGoForwardAndBack() throws Exception {
        startToMenu(true);
        // Two DOWNs go 0, 2, 3 because Continue is hidden; the left soft key opens the help page
        // starting at 477.
        tap(DOWN);
        tap(DOWN);
        tap(SOFT_LEFT);
        assertEquals(3, num("state"));
        assertEquals(477, num("pageStart"));
        // endCode is read after a frame has drawn the page: 254 means more pages follow, 251 marks
        // the last.
        settle();
        assertEquals("another page follows", 254, num("endCode"));
        int first = num("textPos");
        tap(SOFT_LEFT);
        settle();
        assertEquals("the last page", 251, num("endCode"));
        assertTrue("the second page", first != num("textPos"));
        // The right soft key goes back one page, and on the first page it returns to the menu.
        tap(SOFT_RIGHT);
        assertEquals(first, num("textPos"));
        assertEquals(3, num("state"));
        tap(SOFT_RIGHT);
        assertEquals(2, num("state"));
    }

    @Test
    public void exitAsksAndQuitsOnYes() throws Exception {
        startToMenu(true);
        // UP wraps to Exit, whose 5 shows the question page at 623; the right soft key says no.
        tap(UP);
        tap('5');
        assertEquals(3, num("state"));
        assertEquals(623, num("pageStart"));
        tap(SOFT_RIGHT);
        assertEquals(2, num("state"));
        // 5 asks again, and this time the left soft key says yes, which ends the MIDlet.
        tap('5');
        tap(SOFT_LEFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertEquals(5, num("state"));
    }

    @Test
    public void theMenuTunePlaysOnlyWithSoundOn() throws Exception {
        startToMenu(true);
        assertNotNull("tune 0 plays as the menu shows", get("sound"));
        tap(DOWN);
        // Opens the settings and toggles the first item, sound, off.
        tap('5');
        tap('5');
        assertNull("turning sound off stops it", get("sound"));
        stop();

        // After a restart the saved option keeps the tune from starting.
        startToMenu(false);
        assertNull(get("sound"));
    }
}
