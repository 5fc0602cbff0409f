import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: with options stored, the start goes straight to the title. */
public class StartWithOptionsTest extends Harness {

    @Test
    public void storedOptionsGoStraightToTheTitle() throws Exception {
        start(options("en", "BOB", 1));
        awaitScreen(TITLE);
        assertEquals("/title.mid", canvas.currentMusic);
        tap(LEFT_SOFT);
        awaitMenu(0);
    }
}
