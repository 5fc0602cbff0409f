/*
 * Resumes FIRST STEPS at level 2 with 5 moves and one retry, and clears one pair. MUSIC then
 * toggles the in-game tune, and HELP's seven pages show their texts and icons. RETRY restores the
 * level as it began and uses the last retry. GIVE UP, now first in the menu, records the result
 * and returns to a main menu without CONTINUE.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The in-game menu's MUSIC, HELP, RETRY and, with no retries left, GIVE UP. */
public class InGameMenuTest extends Harness {

    @Test
    public void inGameMenuTogglesMusicShowsHelpRetriesAndGivesUp() throws Exception {
        // Save record 1 allows one retry, so a single RETRY turns the first in-game item into GIVE
        // UP.
        start(options("en", "AAA", 1), save(2, 5, 1), save(0, 0, 0), save(0, 0, 0), save(0, 0, 0));
        toMenu();
        openPack("CONTINUE", "FIRST STEPS", 2);
        await("the in-game music", () -> "/ingame.mid".equals(canvas.currentMusic));
        // A deep copy of the starting grid, compared after RETRY; cloning only the outer array
        // would share the rows that the push changes.
        byte[][] level = grid().clone();
        for (int y = 0; y < level.length; y++)
            level[y] = level[y].clone();
        // The second tile-26 cell in scan order is pushed left, and the test waits until no tile
        // 26 is left.
        int[] block = find(26).get(1);
        push(block[0], block[1], LEFT);
        await("the pair vanishes", () -> find(26).isEmpty());

        tap(LEFT_SOFT);
        awaitMenu(2);
        assertArrayEquals(new String[] { "RETRY", "MUSIC ON", "HELP", "QUIT" }, labels());
        choose("MUSIC ON");
        await("the music stops", () -> canvas.currentMusic == null && "MUSIC OFF".equals(labels()[1]));
        choose("MUSIC OFF");
        await("the in-game music again", () -> "/ingame.mid".equals(canvas.currentMusic));

        choose("HELP");
        awaitMenu(10);
        assertEquals(7, labels().length);
        int[] pages = { 42, 43, 44, 45, 46, 48, 47 };
        // The expected messageIcons value for each page, in the same order as pages.
        int[] icons = { -1, 0, 1, 2, 3, -1, -1 };
        for (int i = 0; i < pages.length; i++) {
            // The labels of menu 10 are string entries 22 to 28 in order.
            assertEquals(text(22 + i), labels()[i]);
            choose(labels()[i]);
            awaitScreen(MESSAGE);
            assertEquals(text(pages[i]), get("messageText"));
            assertEquals(icons[i], integer("messageIcons"));
            tap(RIGHT_SOFT);
            awaitMenu(10);
        }
        tap(RIGHT_SOFT);
        awaitMenu(2);

        choose("RETRY");
        awaitLevel(2);
        // The retry used the last one and reset the level's moves to 0.
        assertEquals(0, integer("retries"));
        assertEquals(0, integer("levelMoves"));
        assertTrue(Arrays.deepEquals(level, grid()));

        tap(LEFT_SOFT);
        awaitMenu(2);
        assertEquals("GIVE UP", labels()[0]);
        choose("GIVE UP");
        acceptName();
        awaitScreen(MESSAGE);
        assertTrue(((String) get("messageText")).startsWith("HIGHSCORES##01. AAA#LEVEL: 01#MOVES: 5##"));
        // The saved game is cleared. Giving up at level 2 records level 1 with the 5 saved moves,
        // which goes first, and the default table's 39 drops out.
        assertArrayEquals(save(0, 5, 1, LEVELS, new int[] { 5, 30, 31, 32, 33, 34, 35, 36, 37, 38 }, NAMES),
                record("PM4-Save", 1));
        tap(RIGHT_SOFT);
        awaitMenu(0);
        // With no saved game, the first item is NEW GAME instead of CONTINUE.
        assertEquals("NEW GAME", labels()[0]);
    }
}
