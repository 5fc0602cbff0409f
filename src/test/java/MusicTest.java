/*
 * Toggles the music off and on from the options menu. Each time it waits until the options record
 * holds the new flag, 0 or 1, and checks that the title tune stops or restarts and that the label
 * follows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** OPTIONS > MUSIC stops and starts the music and saves the choice. */
public class MusicTest extends Harness {

    @Test
    public void musicToggleStopsAndStartsTheMusicAndIsSaved() throws Exception {
        startInEnglish();
        choose("OPTIONS");
        awaitMenu(6);
        assertArrayEquals(new String[] { "LANGUAGE", "MUSIC ON" }, labels());

        choose("MUSIC ON");
        byte[] off = options("en", "AAA", 0);
        // The record is polled until it matches, rather than read once; it differs from the stored
        // one only in the last byte.
        await("music off is saved", () -> Arrays.equals(off, record("PM4-Options", 1)));
        assertEquals(null, canvas.currentMusic);
        assertArrayEquals(new String[] { "LANGUAGE", "MUSIC OFF" }, labels());

        choose("MUSIC OFF");
        byte[] on = options("en", "AAA", 1);
        await("music on is saved", () -> Arrays.equals(on, record("PM4-Options", 1)));
        // Turning the music back on in the menus restarts the title tune.
        assertEquals("/title.mid", canvas.currentMusic);
    }
}
