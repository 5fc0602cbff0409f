/*
 * Chooses EXIT twice. The first dialog is declined with RIGHT_SOFT, which leaves the main menu and
 * the title music. The second is confirmed with FIRE, which ends the game loop thread, stops the
 * music and destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** EXIT asks first; OK ends the game loop, stops the music and destroys the MIDlet. */
public class ExitTest extends Harness {

    @Test
    public void exitAsksThenEndsTheGame() throws Exception {
        startInEnglish();
        choose("EXIT");
        awaitScreen(DIALOG);
        assertEquals(text(37), get("messageText"));
        // RIGHT_SOFT declines, so the main menu returns and exiting stays false.
        tap(RIGHT_SOFT);
        awaitMenu(0);
        assertFalse(canvas.exiting);
        assertEquals("/title.mid", canvas.currentMusic);

        choose("EXIT");
        awaitScreen(DIALOG);
        tap(FIRE);
        // The game loop thread is kept in a private field of the MIDlet.
        Thread loop = (Thread) field(midlet, "thread");
        await("the game loop ends", () -> canvas.exiting && !loop.isAlive());
        assertEquals(null, canvas.currentMusic);
        await("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
