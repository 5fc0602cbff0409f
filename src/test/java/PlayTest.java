/*
 * Starts FIRST STEPS and pushes the level's two tile-25 blocks together. It checks the grid and
 * the counts after the first push, then the cleared message, and that moving on saves level 2 in
 * record 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** The cursor, holding and pushing, the cleared message, and the next level saved. */
public class PlayTest extends Harness {

    @Test
    public void pushingTheBlocksTogetherClearsTheLevelAndSavesTheNext() throws Exception {
        start(options("en", "AAA", 1));
        toMenu();
        openPack("NEW GAME", "FIRST STEPS", 1);

        List<int[]> blocks = find(25);
        // Level 1 holds exactly two tile-25 blocks, found left one first.
        assertEquals(2, blocks.size());
        int[] left = blocks.get(0), right = blocks.get(1);
        push(left[0], left[1], RIGHT);
        // The block now sits one column right, and its old cell is empty.
        assertEquals(25, grid()[left[1]][left[0] + 1]);
        assertEquals(0, grid()[left[1]][left[0]]);
        assertEquals(1, integer("levelMoves"));
        // One push counts as one move, and both blocks still count until they meet.
        assertEquals(2, integer("blocksLeft"));

        push(right[0], right[1], LEFT);
        await("the cleared message", () -> (Boolean) get("showingMessage") && integer("messageValue") == 0);
        // The level's moves and the total moves are both 2 after the second push.
        assertEquals("LEVEL 1 CLEARED!##MOVES: 2#TOTAL MOVES: 2", get("messageText"));
        assertEquals(0, find(25).size());

        tap(FIRE);
        awaitLevel(2);
        // Record 1 now holds level 2, the 2 moves so far and all 10 retries.
        assertArrayEquals(save(2, 2, 10), record("PM4-Save", 1));
    }
}
