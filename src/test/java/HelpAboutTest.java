/*
 * Opens each of the three HELP pages from menu 9 and the About text from the main menu. Each
 * message text is checked against the string table, and going back must leave the selection on the
 * item that was chosen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The help pages and the About text are message screens that go back to their menu. */
public class HelpAboutTest extends Harness {

    @Test
    public void helpPagesAndAboutOpenAndGoBack() throws Exception {
        startInEnglish();
        choose("HELP");
        awaitMenu(9);
        assertArrayEquals(new String[] { "GOAL", "CONTROLS", "RETRIES AND SCORE" }, labels());
        // The pages map to string entries in menu order: GOAL to 42, CONTROLS to 48, and RETRIES
        // AND SCORE to 47.
        String[] pages = { text(42), text(48), text(47) };
        for (int i = 0; i < pages.length; i++) {
            choose(labels()[i]);
            awaitScreen(MESSAGE);
            assertEquals(pages[i], get("messageText"));
            tap(RIGHT_SOFT);
            awaitMenu(9);
            assertEquals(i, integer("menuSelected"));
        }
        tap(RIGHT_SOFT);
        awaitMenu(0);

        choose("ABOUT");
        awaitScreen(MESSAGE);
        // About joins three consecutive string entries, 49 to 51, into one message.
        assertEquals(text(49) + text(50) + text(51), get("messageText"));
        tap(RIGHT_SOFT);
        awaitMenu(0);
        assertEquals("ABOUT", labels()[integer("menuSelected")]);
    }
}
