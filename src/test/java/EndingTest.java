/*
 * Resumes the MOVERS pack at its saved level 3 and clears it with one push. It then checks the
 * ending screen and its music, the name entry, and that the result tops the table in save record 2
 * while the saved game is cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Clearing a pack's last level shows the ending, then records the pack in its table. */
public class EndingTest extends Harness {

    @Test
    public void theLastLevelShowsTheEndingAndRecordsThePack() throws Exception {
        // Record 2, MOVERS, holds level 3 with 10 moves and 10 retries; the other records hold no
        // saved game.
        start(options("en", "AAA", 1), save(0, 0, 0), save(3, 10, 10), save(0, 0, 0), save(0, 0, 0));
        toMenu();
        openPack("CONTINUE", "MOVERS", 3);
        List<int[]> blocks = find(25);
        // The block pushed is the last tile-25 cell in scan order, top to bottom and left to
        // right.
        int[] ledge = blocks.get(blocks.size() - 1);
        push(ledge[0], ledge[1], LEFT);
        await("the cleared message", () -> (Boolean) get("showingMessage") && integer("messageValue") == 0);
        tap(FIRE);

        awaitScreen(ENDING);
        assertEquals("/cleared.mid", canvas.currentMusic);
        tap(FIRE);
        acceptName();
        awaitScreen(MESSAGE);
        assertTrue(((String) get("messageText")).startsWith("HIGHSCORES##01. AAA#LEVEL: 03#MOVES: 11##"));
        // The ten saved moves plus the one push give 11. Level 3 ranks above every level-1 entry
        // of the default table, so it goes first and the entry with 39 drops out.
        assertArrayEquals(save(0, 11, 10, new int[] { 3, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
                new int[] { 11, 30, 31, 32, 33, 34, 35, 36, 37, 38 }, NAMES), record("PM4-Save", 2));
    }
}
