/*
 * Plays level 2 by keys, reusing the harness's path through level 1. The battle test wins the
 * first fight by picking move 0 and hitting the timing boxes. It then loses to the champion by
 * picking move 1 and never pressing, which leads to the game-over text and a reload of the last
 * save. The pay-game test measures how far each game moves sprite 0, the crate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 2: the battle and the pay games (J13, J14). */
public class LevelTwoTest extends GameHarness {
    @Test
    public void aBattleIsWonByKeysAndAnotherLost() throws Exception {
        watch();
        toLevelTwo();
        walk(RIGHT, 4, 230);
        waitFor("the battle", () -> num("screenState") == 30 || inMessage(), 8000);
        // Battles open with messages, so these are paged until the move list (state 30) shows.
        playOn30();
        assertTrue(flag("inBattle"));
        assertEquals("the two fighters join", 3, num("unitCount"));
        battle(0, true);
        // hintShown is set by battle when a message with title 5 pages past.
        assertTrue("the first hint showed", hintShown);
        playOn();
        assertTrue("won through state 16", saw(16));
        assertTrue(!flag("inBattle"));
        assertEquals(1, num("unitCount"));
        // Room 3's done bit (0x80) stays set after the win.
        assertTrue("the room is done", (at("roomData", at("roomOffsets", 3)) & 0x80) != 0);

        walk(RIGHT, 4, 420);
        walk(DOWN, 5, 224);
        walk(RIGHT, 4, 470);
        waitFor("the champion", () -> num("screenState") == 30 || inMessage(), 8000);
        // Never pressing on the boxes loses this battle.
        battle(1, false);
        waitFor("the game-over text", () -> num("screenState") == 28 || num("screenState") == 29, 8000);
        waitFor("the last save", () -> num("screenState") == 0 && num("levelId") == 2, 8000);
        // The reload puts the player back at x 24, the level's start.
        assertEquals("back at the level's start", 24, unit(0, 4));
    }

    /** Pages on until the move list shows. */
    void playOn30() {
        waitFor("the move list", () -> {
            if (inMessage()) {
                tap(SOFT_LEFT);
            }
            return num("screenState") == 30;
        }, 8000);
    }

    @Test
    public void thePayGamesPushTheCrate() throws Exception {
        toLevelTwo();
        int x = at("sprites", 0, 0);
        walk(DOWN, 5, 224);
        walk(RIGHT, 4, 84);
        waitFor("the plain pay game", () -> num("screenState") == 21, 3000);
        waitFor("its steps", () -> num("screenState") == 0, 6000);
        // The plain pay game moves the crate back four steps of 4 px, so x drops by 16.
        assertEquals("four steps of 4 px", x - 16, at("sprites", 0, 0));

        walk(RIGHT, 4, 180);
        waitFor("the versus pay game", () -> num("screenState") == 21 && flag("vsMode"), 3000);
        waitFor("the crate pushed", () -> {
            // Presses 5 on each box centre until the versus game leaves state 21; the later check
            // counts 4 steps of 6 px.
            timing(true);
            return num("screenState") != 21;
        }, 30000);
        assertTrue(flag("won"));
        waitFor("play", () -> num("screenState") == 0, 3000);
        assertEquals("pushed 6 px a step", x - 16 - 24, at("sprites", 0, 0));
    }
}
