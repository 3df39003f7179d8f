/*
 * Plays the level chain by keys through the level select. seedUnlocks writes unlock bits into byte
 * 1 of saveRecord and then goes through the options so the game stores them. chapter opens
 * Continue and moves the level list's highlight to one item. winShortLevel plays until the level
 * changes or the stats screen (screen state 26) shows. The first test checks which levels lead
 * straight on, which show stats and set unlock bits, and where each soft key leads from the stats.
 * The second test starts every unlocked item in turn and returns to the menu each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** The level chain, the stats screen and the level select (J16, J17). */
public class ChainTest extends GameHarness {

    /** Sets unlock bits in record store "o" the way the game writes it: through the options. */
    void seedUnlocks(int bits) throws Exception {
        Array.setByte(get("saveRecord"), 1, (byte) bits);
        // DOWN then 5 opens the settings. Continue is still hidden here, so one DOWN lands on
        // index 2.
        tap(DOWN);
        // Pressing 5 twice toggles the first option off and back on, so it ends unchanged while
        // the record, byte 1 included, is written.
        tap('5');
        tap('5');
        tap('5');
        // UP wraps the highlight to the settings' last item, whose 5 returns to the root menu.
        tap(UP);
        tap('5');
        assertTrue(menuIs("menuRoot"));
    }

    /** From the main menu, Continue and the level select's item. */
    void chapter(int item) {
        // With unlock bits set, Continue at index 1 is visible, so one DOWN reaches it and does
        // not skip to 2.
        tap(DOWN);
        assertEquals(1, num("menuIndex"));
        tap('5');
        assertTrue(menuIs("menuLevels"));
        // At most seven moves, so an item that never comes up fails the assert below rather than
        // looping forever.
        for (int i = 0; i < 7 && num("menuIndex") != item; i++) {
            tap(DOWN);
        }
        assertEquals(item, num("menuIndex"));
        tap('5');
    }

    /** Plays a short level: pages messages, wins a battle on the way, walks into the win room. */
    void winShortLevel(int level) throws Exception {
        // State 4 is play; the loop below also ends when the game chains into the next level.
        waitFor("level " + level, () -> num("levelId") == level && num("state") == 4, 5000);
        long end = System.currentTimeMillis() + 90000;
        while (num("levelId") == level && num("screenState") != 26) {
            assertTrue("level " + level + " won in time", System.currentTimeMillis() < end);
            int state = num("screenState");
            if (inMessage()) {
                tap(SOFT_LEFT);
            } else if (state == 30 || state == 11) {
                tap('5');
            } else if (state == 0) {
                // In free play, walk right to x 130, where the level's win room starts.
                walk(RIGHT, 4, 130);
            } else {
                // Only state 9 runs the timing cursor; other states just get polled every 20 ms.
                timing(state == 9);
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void wonLevelsShowStatsUnlockAndLeadOn() throws Exception {
        startToMenu(true);
        // Bits 1 and 5 unlock items 1 and 5, which the second test maps to levels 4 and 24.
        seedUnlocks(1 << 1 | 1 << 5);
        chapter(1);
        winShortLevel(4);
        waitFor("level 8 straight after level 4", () -> num("levelId") == 8, 8000);
        // Level 4 hands on to level 8 without the stats screen (25 or 26) in between.
        assertTrue("no stats after level 4", num("screenState") != 25 && num("screenState") != 26);
        winShortLevel(8);
        waitFor("the stats", () -> num("screenState") == 26, 8000);
        assertEquals("level 8 unlocks item 2", 1 << 2, at("saveRecord", 1) & 1 << 2);
        // Index 4 of statsTable holds the score.
        assertTrue("a score", at("statsTable", 4) >= 500);
        // The left soft key on the stats goes on to the next level, here 9.
        tap(SOFT_LEFT);
        winShortLevel(9);
        waitFor("the stats", () -> num("screenState") == 26, 8000);
        assertEquals("level 9 unlocks item 3", 1 << 3, at("saveRecord", 1) & 1 << 3);
        // Indexes 4 and 5 match when every point came from battles.
        assertEquals("a battle level scores its battles", at("statsTable", 5), at("statsTable", 4));
        // The right soft key on the stats leads back to the root menu in state 2.
        tap(SOFT_RIGHT);
        assertEquals(2, num("state"));
        assertTrue(menuIs("menuRoot"));

        chapter(5);
        winShortLevel(24);
        waitFor("the stats", () -> num("screenState") == 26, 8000);
        // After the last level the right soft key does nothing; only the left leads on, to the
        // menu.
        tap(SOFT_RIGHT);
        assertEquals("no way back to the menu but on", 26, num("screenState"));
        tap(SOFT_LEFT);
        waitFor("the menu after the last level", () -> num("state") == 2 && menuIs("menuRoot"), 8000);
        assertEquals(1 << 6, at("saveRecord", 1) & 1 << 6);
    }

    @Test
    public void theLevelSelectStartsEachUnlockedLevel() throws Exception {
        startToMenu(true);
        // 63 sets bits 0 to 5, unlocking all six items.
        seedUnlocks(63);
        // The level each item starts, in item order.
        int[] levels = {1, 4, 9, 10, 16, 24};
        for (int item = 0; item < levels.length; item++) {
            int level = levels[item];
            chapter(item);
            waitFor("level " + level, () -> num("levelId") == level, 5000);
            playOn();
            // SOFT_RIGHT opens the in-game menu; UP wraps to its last item, whose 5 returns to the
            // root menu.
            tap(SOFT_RIGHT);
            tap(UP);
            tap('5');
            assertTrue(menuIs("menuRoot"));
        }
        // DOWN reaches Continue, 5 opens the level select, and UP wraps to its last item, Back.
        tap(DOWN);
        tap('5');
        tap(UP);
        tap('5');
        assertTrue("Back returns", menuIs("menuRoot"));
    }
}
