/*
 * Checks messages: speaker dialogs with several pages, the hint, and a full-screen text. page
 * waits for a message to stand on a page, pages on with the left soft key, and then waits until
 * the text position changes or the message is gone. The second test turns hints off in the options
 * and checks that the same opening dialog then ends without the hint page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Speaker dialogs, hints and full-screen texts (J8). */
public class MessageTest extends GameHarness {

    /** Starts a new game and waits for its first message. */
    void toFirstMessage() {
        tap(SOFT_LEFT);
        waitFor("the opening dialog", () -> num("screenState") == 1, 3000);
    }

    /** Pages on once a message waits for a key, then waits for the next page or the end. */
    void page() {
        int pos = num("textPos");
        waitFor("a waiting message", () -> num("screenState") == 1, 3000);
        tap(SOFT_LEFT);
        // Either a new page has come to rest, or the message ended and play or another screen took
        // over.
        waitFor("the next page", () -> num("screenState") == 1 && num("textPos") != pos || !inMessage(), 3000);
    }

    @Test
    public void aDialogPagesOnChangesSpeakerShowsTheHintAndEnds() throws Exception {
        startToMenu(true);
        toFirstMessage();
        assertEquals("the teacher speaks", 1, num("titleIndex"));
        // endCode 254 means more pages from the same speaker, 253 means another speaker follows,
        // and 251 marks the last page.
        assertEquals("another page follows", 254, num("endCode"));
        page();
        assertEquals(1, num("titleIndex"));
        assertEquals("a second speaker follows", 253, num("endCode"));
        page();
        assertEquals(0, num("titleIndex"));
        assertEquals(251, num("endCode"));
        page();
        assertEquals("the hint", 5, num("titleIndex"));
        page();
        waitFor("play", () -> num("screenState") == 0, 3000);

        // The key is held until the full-screen text shows, because the text room is reached by
        // walking.
        key("keyPressed", RIGHT);
        waitFor("the full-screen text", () -> num("screenState") == 1, 5000);
        key("keyReleased", RIGHT);
        // A full-screen text is 118 px high.
        assertEquals(118, num("messageHeight"));
        assertEquals(251, num("endCode"));
        page();
        assertEquals(0, num("screenState"));
    }

    @Test
    public void hintsAreSkippedWhenHintsAreOff() throws Exception {
        startToMenu(true);
        // Opens the settings, moves to the second item and toggles hints off, then moves to Back
        // and returns.
        tap(DOWN);
        tap('5');
        tap(DOWN);
        tap('5');
        tap(DOWN);
        tap('5');
        // Bit 1 of byte 0 is the hints option, now cleared.
        assertEquals(0, at("saveRecord", 0) & 2);
        toFirstMessage();
        page();
        page();
        assertEquals(0, num("titleIndex"));
        page();
        waitFor("play without the hint", () -> {
            // Asserted on every poll, so even a brief hint page fails the test.
            assertTrue("no message shows", !inMessage());
            return num("screenState") == 0;
        }, 3000);
    }
}
