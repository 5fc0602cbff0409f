/*
 * Gives up in German on MOVERS at saved level 3, so the result enters the table and the name entry
 * opens with the saved name BOB. The test erases the name, sees an empty name refused with a
 * dialog, and types two letters from the keyboard grid. It then checks the name in the shown table
 * and in the options record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The name entry of a result that enters a table, here in German. */
public class NameEntryTest extends Harness {

    String typed() throws Exception {
        return new String((char[]) get("inputChars"));
    }

    @Test
    public void theNameIsTypedOnTheKeyboardEnteredAndSaved() throws Exception {
        start(options("de", "BOB", 1), save(0, 0, 0), save(3, 5, 0), save(0, 0, 0), save(0, 0, 0));
        toMenu();
        openPack(text(12), "MOVERS", 3);
        tap(LEFT_SOFT);
        awaitMenu(2);
        choose(text(17));

        awaitScreen(INPUT);
        assertEquals(text(55), get("inputPrompt"));
        // The name in inputChars is padded with spaces to six characters.
        assertEquals("BOB   ", typed());
        assertEquals("UVWXYZ \u00c4\u00d6\u00dc", ((String[]) get("keyboardRows"))[2]);
        // UP from the top row wraps to the delete row, where each of the three FIREs removes one
        // letter of BOB.
        tap(UP);
        for (int i = 0; i < 3; i++)
            tap(FIRE);
        assertEquals("      ", typed());
        tap(RIGHT_SOFT);
        awaitScreen(DIALOG);
        // An empty name is refused with string 39; FIRE closes the dialog and returns to the
        // entry.
        assertEquals(text(39), get("messageText"));
        tap(FIRE);
        awaitScreen(INPUT);

        // Three DOWNs wrap from the delete row to row 2. Eight RIGHTs reach Ö at column 8, and
        // three LEFTs then reach Z at column 5.
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        for (int i = 0; i < 8; i++)
            tap(RIGHT);
        tap(FIRE);
        for (int i = 0; i < 3; i++)
            tap(LEFT);
        tap(FIRE);
        assertEquals("\u00d6Z    ", typed());
        tap(RIGHT_SOFT);

        awaitScreen(MESSAGE);
        assertTrue(((String) get("messageText")).contains("##01. \u00d6Z#"));
        // The accepted name also replaces BOB in the options record.
        assertArrayEquals(options("de", "\u00d6Z", 1), record("PM4-Options", 1));
    }
}
