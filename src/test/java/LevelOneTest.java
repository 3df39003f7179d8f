/*
 * Plays through level 1's rooms by keys. It checks picking up and dropping the marker, the cloak
 * and how a guard reacts to both, the door that stays open for a few seconds, and calling,
 * steering and dismissing the helper. A watcher thread records every screen state and unit count,
 * so the full play-through can also check for states that pass too quickly to be caught by
 * polling. Unit fields are read through unitStates, and room flags are read from the first byte of
 * each room's entry in roomData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1's rooms: markers and cloak, the timed door, the helper, its scripted scene and exit (J9, J10, J12, J21, J8 narration). */
public class LevelOneTest extends GameHarness {
    /**
     * GUARD and HELPER index unitStates; DOOR_ROOM indexes roomOffsets.
     */
    static final int GUARD = 1, HELPER = 3, DOOR_ROOM = 4;

    @Test
    public void markersArePickedUpAndDroppedTheCloakHidesAndAGuardFetchesAMarker() throws Exception {
        newGame(true);
        assertTrue("the opening laid a marker", hasSprite(3077));
        // Walks down and right next to the marker (sprite kind 3077) so 5 picks it up.
        walk(DOWN, 5, 80);
        walk(RIGHT, 4, 32);
        tap('5');
        waitFor("the marker picked up", () -> num("markers") == 1, 3000);
        assertTrue(!hasSprite(3077));
        // Unit 0's field 12 indexes effectKinds.
        assertEquals("the markers icon shows", 3, at("effectKinds", unit(0, 12)));
        walk(RIGHT, 4, 196);
        playOn();
        assertTrue("the cloak room allows the cloak", flag("cloakAllowed"));
        // With a marker carried, 5 drops it instead of cloaking.
        tap('5');
        waitFor("the marker dropped", () -> num("markers") == 0 && hasSprite(3077), 3000);
        // Moving away from the dropped marker means 5 now has neither a marker nearby nor one
        // carried, so it turns the cloak on.
        walk(RIGHT, 4, 230);
        tap('5');
        assertTrue("no marker near and none carried: the cloak", flag("cloaked"));
        walk(LEFT, 4, 205);
        tap('5');
        waitFor("the marker picked up again", () -> num("markers") == 1, 3000);
        walk(UP, 5, 60);
        walk(RIGHT, 4, 330);
        // The guard's label (field 18) and its bit in labelMask show together once the guard
        // looks.
        waitFor("the guard looking", () -> unit(GUARD, 18) == 16781016 && (num("labelMask") & 1 << GUARD) != 0, 6000);
        // Field 1 staying at 40 shows the guard did not react to the cloaked player.
        assertEquals("cloaked on the lit floor the player is not spotted", 40, unit(GUARD, 1));
        // 5 drops the carried marker on the lit floor, which sends the guard to fetch it (field 1
        // 56 or 60) and then gets it knocked down (64).
        tap('5');
        waitFor("the guard fetching the marker on the lit floor", () -> unit(GUARD, 1) == 56 || unit(GUARD, 1) == 60, 6000);
        waitFor("the guard knocked down", () -> unit(GUARD, 1) == 64, 6000);
        tap('5');
        assertTrue("the cloak comes off", !flag("cloaked"));
    }

    @Test
    public void theDoorOpensForAboutThreeSecondsWhileTheArrowPointsAtIt() throws Exception {
        toDoorRoom();
        assertTrue("the arrow marker shows", hasSprite(257));
        assertEquals(DOOR, at("mapCells", DOOR_CELL));
        tap('5');
        // Field 1 changes to 72 as soon as the player works the door.
        assertEquals("the player works the door", 72, unit(0, 1));
        waitFor("the door to open", () -> at("mapCells", DOOR_CELL) == DOORWAY, 6000);
        long opened = System.currentTimeMillis();
        // The door room's first data byte reads 113 while its countdown runs and 13 once the door
        // has shut.
        assertEquals("the room counts down", 113, at("roomData", at("roomOffsets", DOOR_ROOM)));
        waitFor("the door to close", () -> at("mapCells", DOOR_CELL) == DOOR, 6000);
        long open = System.currentTimeMillis() - opened;
        // The 2 to 4.5 s window allows for the 20 ms polling and frame timing around a roughly
        // three-second opening.
        assertTrue("open for " + open + " ms", open > 2000 && open < 4500);
        assertEquals(13, at("roomData", at("roomOffsets", DOOR_ROOM)));
    }

    @Test
    public void theHelperComesWalksUnderControlAndLeaves() throws Exception {
        toDoorRoom();
        throughTheDoor();
        assertTrue("the helper may come", flag("helperCallable"));
        callHelper();
        assertEquals(9, unit(HELPER, 0));
        // While the helper is selected, the direction key moves it and not the player.
        int x = unit(HELPER, 4);
        walk(LEFT, 4, x - 12);
        assertTrue(unit(HELPER, 4) < x);
        // 0 hands control back, and the unit count returns to 3, as it was before the call.
        tap('0');
        assertEquals("0 hands control back", 0, num("selected"));
        assertEquals(3, num("unitCount"));
        callHelper();
        // Walks the helper to its way out; the wait then expects control back on unit 0 and three
        // units.
        walk(RIGHT, 4, 698);
        walk(UP, 5, 10);
        waitFor("the helper's way out", () -> num("selected") == 0 && num("unitCount") == 3
                && num("screenState") == 0, 5000);
    }

    /** Presses 0 until the helper comes (a frame that closes the door updates no unit) and takes control. */
    void callHelper() {
        // 0 is pressed only while three units are on the map, because a 0 after the helper joins
        // would hand control back again.
        waitFor("the helper taking control", () -> {
            if (num("unitCount") == 3) {
                tap('0');
            }
            return num("selected") == HELPER;
        }, 8000);
    }

    @Test
    public void playingThroughRunsEveryRoomTheNarrationAndEntersLevelTwo() throws Exception {
        watch();
        toDoorRoom();
        // Screen states 1 and 2 are messages, 23 and 24 the save room's save.
        assertTrue("the text room showed", saw(1) || saw(2));
        assertTrue("the save room saved", saw(23) || saw(24));
        assertTrue("the cloak room", flag("cloakAllowed"));
        throughTheDoor();
        assertTrue("no cloak past the door", !flag("cloakAllowed"));
        walk(RIGHT, 4, 600);
        waitFor("the scene to end", () -> num("screenState") == 0 && num("markers") == 2, 15000);
        // "18/3" and "18/1" are the scripted scene's sub-states, and "units 4" is the keeper
        // briefly adding a fourth unit.
        assertTrue("the camera panned", seen.contains("18/3"));
        assertTrue("a wait ended by the keeper", seen.contains("18/1"));
        assertTrue("the keeper came and went", seen.contains("units 4") && num("unitCount") == 3);
        assertTrue("a cell block", hasCellBlock());
        // Bit 0x80 of a room's first data byte marks it as done; the scene sets it for the cloak
        // room and clears it for the save room.
        assertTrue("the cloak room is disabled", (at("roomData", at("roomOffsets", 2)) & 0x80) != 0);
        assertTrue("the save room saves again", (at("roomData", at("roomOffsets", 1)) & 0x80) == 0);
        walk(RIGHT, 4, 720);
        waitFor("the narration", () -> num("screenState") == 18 && num("subState") == 1, 3000);
        assertTrue("the helper stays away", flag("helperAway"));
        int page = num("textPos");
        // The narration turns its page without a key.
        waitFor("the next page", () -> num("textPos") != page, 4000);
        waitFor("level 2", () -> num("levelId") == 2, 10000);
        playOn();
        assertTrue("the level exit", saw(7));
        // Level 2 starts with the player as its only unit.
        assertEquals("level 2 adds the player", 1, num("unitCount"));
    }

    boolean hasCellBlock() {
        for (int i = 0; i < 10; i++) {
            // -1 has every bit set, so it is excluded before testing bit 0x4000.
            if (at("spriteKinds", i) != -1 && (at("spriteKinds", i) & 0x4000) != 0) {
                return true;
            }
        }
        return false;
    }
}
