/*
 * Plays level 1 of FIRST STEPS with no saved game, uses one retry on level 2, quits, and checks
 * that CONTINUE resumes level 2 with the moves and retries kept in save record 1. It then starts
 * the same pack anew over that save, quits again, and checks that the record is reset and resumes
 * with no moves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * QUIT keeps the progress, and CONTINUE resumes it with its moves and retries; a new
 * game over a saved one starts with no moves.
 */
public class ContinueTest extends Harness {

    @Test
    public void quitThenContinueResumesTheSavedLevel() throws Exception {
        start(options("en", "AAA", 1));
        toMenu();
        // With only an options record stored, all four save records hold level 0, so the main menu
        // offers no CONTINUE.
        assertFalse(Arrays.asList(labels()).contains("CONTINUE"));
        openPack("NEW GAME", "FIRST STEPS", 1);
        List<int[]> blocks = find(25);
        push(blocks.get(0)[0], blocks.get(0)[1], RIGHT);
        push(blocks.get(1)[0], blocks.get(1)[1], LEFT);
        await("the cleared message", () -> (Boolean) get("showingMessage") && integer("messageValue") == 0);
        tap(FIRE);
        awaitLevel(2);
        tap(LEFT_SOFT);
        awaitMenu(2);
        choose("RETRY");
        // The retry costs one of the ten retries; waiting until inSubMenu clears makes sure play
        // has resumed before the next LEFT_SOFT.
        await("the retry", () -> state() == GAME && integer("retries") == 9 && !(Boolean) get("inSubMenu"));

        quitLevel();
        assertEquals("CONTINUE", labels()[0]);
        // Record 1 holds FIRST STEPS: level 2, the 2 moves made on level 1, and the 9 retries
        // left.
        assertArrayEquals(save(2, 2, 9), record("PM4-Save", 1));
        choose("CONTINUE");
        awaitMenu(7);
        assertArrayEquals(new String[] { "FIRST STEPS" }, labels());
        choose("FIRST STEPS");
        await("the banner", () -> state() == GAME && (Boolean) get("showingMessage"));
        assertEquals("LEVEL 2#RETRIES: 9", get("messageText"));
        assertEquals(2, integer("totalMoves"));
        awaitLevel(2);

        quitLevel();
        openPack("NEW GAME", "FIRST STEPS", 1);
        quitLevel();
        // The new game overwrites the saved one with level 1, no moves and ten retries.
        assertArrayEquals(save(1, 0, 10), record("PM4-Save", 1));
        openPack("CONTINUE", "FIRST STEPS", 1);
        assertEquals(0, integer("totalMoves"));
    }
}
