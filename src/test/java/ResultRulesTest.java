/*
 * Starts the emulator once for the whole class with four saved games, and each test ends at the
 * main menu for the next. Two tests give up at level 3 and place a level-2 result with 20 moves
 * into a seeded table. One test clears level 5 of FIRST STEPS for the extra retry, and one walks
 * the edges of the name keyboard and its delete row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that results rest on: the table's order, the fifth-level retry, the keyboard. */
public class ResultRulesTest extends Harness {

    @BeforeClass
    public static void startWithSavedLevels() throws Exception {
        Harness harness = new ResultRulesTest();
        // Music is off. FIRST STEPS is saved at level 5. MOVERS and COLOURS are at level 3 with 20
        // moves, each with its own table. BIG ONES is at level 3 with the default table.
        harness.start(options("en", "AAA", 0), save(5, 0, 10),
                save(3, 20, 0, new int[] { 3, 2, 2, 2, 2, 1, 1, 1, 1, 1 },
                        new int[] { 5, 10, 19, 21, 30, 1, 2, 3, 4, 5 }, NAMES),
                save(3, 20, 0, new int[] { 4, 3, 3, 1, 1, 1, 1, 1, 1, 1 },
                        new int[] { 50, 40, 45, 10, 11, 12, 13, 14, 15, 16 }, NAMES),
                save(3, 20, 0));
        harness.toMenu();
    }

    /** GIVE UP on the pack's saved level: the level before it is recorded. */
    void giveUp(String pack) throws Exception {
        openPack("CONTINUE", pack, 3);
        tap(LEFT_SOFT);
        awaitMenu(2);
        // Giving up at level 3 records level 2 with the pack's 20 saved moves.
        choose("GIVE UP");
    }

    void closeTable() throws Exception {
        awaitScreen(MESSAGE);
        tap(RIGHT_SOFT);
        awaitMenu(0);
    }

    @Test
    public void aHigherLevelBeatsAnEntryAndTheLastDropsOut() throws Exception {
        giveUp("COLOURS");
        acceptName();
        closeTable();
        // Level 2 ranks below the three higher entries and above every level-1 entry, so it goes
        // fourth and 16 drops out. The stored order of 40 and 45 is kept.
        assertArrayEquals(save(0, 20, 0, new int[] { 4, 3, 3, 2, 1, 1, 1, 1, 1, 1 },
                new int[] { 50, 40, 45, 20, 10, 11, 12, 13, 14, 15 }, NAMES), record("PM4-Save", 3));
    }

    @Test
    public void anEqualLevelWithFewerMovesBeatsAnEntry() throws Exception {
        giveUp("MOVERS");
        acceptName();
        closeTable();
        // Among the level-2 entries, 20 moves beats 21 and 30 but not 19, so it goes in fourth.
        // The level-1 entry with 5 drops out.
        assertArrayEquals(save(0, 20, 0, new int[] { 3, 2, 2, 2, 2, 2, 1, 1, 1, 1 },
                new int[] { 5, 10, 19, 20, 21, 30, 1, 2, 3, 4 }, NAMES), record("PM4-Save", 2));
    }

    @Test
    public void clearingEveryFifthLevelAddsARetry() throws Exception {
        openPack("CONTINUE", "FIRST STEPS", 5);
        // Level 5 is cleared by pushing one tile-25 block and one tile-26 block right.
        push(find(25).get(0)[0], find(25).get(0)[1], RIGHT);
        push(find(26).get(0)[0], find(26).get(0)[1], RIGHT);
        await("the cleared message", () -> (Boolean) get("showingMessage") && integer("messageValue") == 0);
        tap(FIRE);
        await("the banner", () -> integer("currentLevel") == 6 && (Boolean) get("showingMessage"));
        // Clearing level 5 raises the retries from 10 to 11.
        assertEquals("LEVEL 6#RETRIES: 11", get("messageText"));
        awaitLevel(6);
        assertArrayEquals(save(6, 2, 11), record("PM4-Save", 1));
        // Quitting returns to the main menu, which the other tests in this shared emulator start
        // from.
        quitLevel();
    }

    @Test
    public void theKeyboardWrapsAtItsEdgesAndTheDeleteRowWalksLeft() throws Exception {
        giveUp("BIG ONES");
        awaitScreen(INPUT);
        // Each entry holds a key, then the expected row and column; the column is checked only
        // below row 4. LEFT from column 0 goes to the delete row, and RIGHT from there returns to
        // column 0. LEFT from the delete row reaches row 3, column 9. UP from row 0 wraps to row
        // 4, and UP from row 4 lands on row 3, column 0.
        int[][] moves = { { LEFT, 4, 0 }, { RIGHT, 0, 0 }, { UP, 4, 0 }, { DOWN, 0, 0 }, { LEFT, 4, 0 },
                { LEFT, 3, 9 }, { RIGHT, 4, 0 }, { UP, 3, 0 } };
        for (int[] move : moves) {
            tap(move[0]);
            assertEquals(move[1], integer("inputRow"));
            if (move[1] < 4)
                assertEquals(move[2], integer("inputCol"));
        }
        // Nine RIGHTs cross row 3 from column 0 to 9, and the tenth reaches the delete row.
        for (int i = 0; i < 9; i++)
            tap(RIGHT);
        tap(RIGHT);
        assertEquals(4, integer("inputRow"));

        // The name starts as "AAA". Each FIRE on the delete row removes the last letter, and once
        // the name is empty a further FIRE leaves it empty.
        String[] walk = { "AA    ", "A     ", "      ", "      " };
        for (String name : walk) {
            tap(FIRE);
            assertEquals(name, new String((char[]) get("inputChars")));
        }
        assertEquals(0, integer("inputCaret"));
        // DOWN wraps to row 0, column 0, where FIRE types A at the caret.
        tap(DOWN);
        tap(FIRE);
        assertEquals("A     ", new String((char[]) get("inputChars")));
        tap(RIGHT_SOFT);
        closeTable();
    }
}
