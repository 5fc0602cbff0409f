/*
 * Drives a first start through the harness from splash to language menu, title and main menu,
 * checking the labels, music and saved options at each stop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The splash and loading lead to the language menu on the first run, else the title. */
public class StartTest extends Harness {

    @Test
    public void firstRunAsksForTheLanguageThenShowsTheTitleAndTheMenu() throws Exception {
        start();
        assertEquals(SPLASH, state());
        awaitMenu(8);
        assertArrayEquals(new String[] { "ENGLISH", "DEUTSCH", "FRAN\u00c7AIS", "ITALIANO",
                "ESPA\u00d1OL", "PORTUGU\u00caS" }, labels());
        // Music stays off while the language menu shows; the title screen starts it.
        assertEquals(null, canvas.currentMusic);

        choose("ENGLISH");
        awaitScreen(TITLE);
        assertEquals("/title.mid", canvas.currentMusic);

        tap(FIRE);
        awaitMenu(0);
        assertArrayEquals(new String[] { "NEW GAME", "HIGHSCORES", "OPTIONS", "HELP", "ABOUT", "EXIT" },
                labels());
        // Picking English leaves a matching options record in the PM4-Options store.
        assertArrayEquals(options("en", "AAA", 1), record("PM4-Options", 1));
    }
}
