/*
 * Seeds save record 3, the COLOURS pack, with a ten-entry table and opens it through HIGHSCORES.
 * It checks that the message text lists the entries as stored, then that two RIGHT_SOFT presses
 * lead back to the pack list and the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** HIGHSCORES, then a pack, shows its ten entries; back returns to the pack list. */
public class HighscoresTest extends Harness {

    @Test
    public void aPacksTableShowsItsTenEntries() throws Exception {
        int[] levels = { 6, 5, 5, 4, 3, 3, 2, 2, 1, 1 };
        int[] scores = { 120, 80, 95, 60, 41, 33, 35, 20, 9, 12 };
        String[] names = { "ANN", "BOB", "CY", "DORA", "ED", "FAY", "GUS", "HAL", "IDA", "JO" };
        // The third save record holds the custom table. The entries are shown in their stored
        // order, so 80 stays ahead of 95.
        start(options("en", "AAA", 1), save(0, 0, 0), save(0, 0, 0), save(0, 0, 0, levels, scores, names),
                save(0, 0, 0));
        toMenu();
        choose("HIGHSCORES");
        awaitMenu(7);
        choose("COLOURS");
        awaitScreen(MESSAGE);
        StringBuilder table = new StringBuilder("HIGHSCORES");
        for (int i = 0; i < 10; i++)
            table.append(String.format("##%02d. %s#LEVEL: %02d#MOVES: %d", i + 1, names[i], levels[i], scores[i]));
        assertEquals(table.toString(), get("messageText"));

        tap(RIGHT_SOFT);
        awaitMenu(7);
        assertEquals("COLOURS", labels()[integer("menuSelected")]);
        tap(RIGHT_SOFT);
        awaitMenu(0);
    }
}
