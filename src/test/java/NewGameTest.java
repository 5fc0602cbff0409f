/*
 * Checks that NEW GAME lists the four packs and that the first pack starts at level 1 with ten
 * retries, shows its banner and plays the in-game tune.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** NEW GAME lists the packs; a pack starts at level 1 with 10 retries and the banner. */
public class NewGameTest extends Harness {

    @Test
    public void newGameListsThePacksAndStartsLevelOne() throws Exception {
        start(options("en", "AAA", 1));
        toMenu();
        choose("NEW GAME");
        awaitMenu(7);
        assertArrayEquals(new String[] { "FIRST STEPS", "MOVERS", "COLOURS", "BIG ONES" }, labels());

        choose("FIRST STEPS");
        await("the banner", () -> state() == GAME && (Boolean) get("showingMessage"));
        // The banner joins the level number and the retry count with #.
        assertEquals("LEVEL 1#RETRIES: 10", get("messageText"));
        assertEquals(1, integer("currentLevel"));
        assertEquals(10, integer("retries"));
        // The in-game tune may start after the banner appears, so it is awaited.
        await("the in-game music", () -> "/ingame.mid".equals(canvas.currentMusic));
        awaitLevel(1);
    }
}
