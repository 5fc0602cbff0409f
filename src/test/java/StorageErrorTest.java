import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Storage errors: an options record that cannot be read shows the read error and is rebuilt. */
public class StorageErrorTest extends Harness {

    @Test
    public void unreadableOptionsShowTheReadErrorAndAreReset() throws Exception {
        // The options reader cannot parse these three bytes, so reading fails.
        start(new byte[] { 0, 5, 'E' });
        awaitScreen(DIALOG);
        assertEquals(text(41), get("messageText"));
        tap(FIRE);
        awaitScreen(TITLE);
        // After the dialog, the record is rewritten with the first-run defaults.
        assertArrayEquals(options("en", "AAA", 1), record("PM4-Options", 1));
    }
}
