import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With options stored, the start goes straight to the title in their language. */
public class StartWithOptionsTest extends Harness {

    @Test
    public void storedOptionsGoStraightToTheTitleInTheirLanguage() throws Exception {
        // A stored options record skips the language menu, so the title comes first.
        start(options("de", "BOB", 1));
        awaitScreen(TITLE);
        assertEquals("/title.mid", canvas.currentMusic);
        tap(LEFT_SOFT);
        awaitMenu(0);
        // The labels follow the stored language de, not English.
        assertArrayEquals(new String[] { "NEUES SPIEL", "BESTENLISTE", "OPTIONEN", "HILFE", "\u00dcBER",
                "BEENDEN" }, labels());
    }
}
