/*
 * Starts once with FIRST STEPS saved at level 4 and the other packs at level 1, then resumes one
 * level in each test. The tests check that a block pushed off a ledge falls back into the grid,
 * that a partner tile vanishes with its block without counting as one, that a colour changer
 * recolours a block, and that a mover carries a block until a wall turns it back. After each test,
 * QUIT returns to the main menu for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level rules that play rests on, each on a shipped level resumed from its save record. */
public class RulesTest extends Harness {

    @BeforeClass
    public static void startWithSavedLevels() throws Exception {
        Harness harness = new RulesTest();
        // Music is off and every pack has 10 retries.
        harness.start(options("en", "AAA", 0), save(4, 0, 10), save(1, 0, 10), save(1, 0, 10), save(1, 0, 10));
        harness.toMenu();
    }

    @After
    public void backToTheMenu() throws Exception {
        quitLevel();
    }

    @Test
    public void anUnsupportedBlockFallsAndLandsBackInTheGrid() throws Exception {
        openPack("CONTINUE", "BIG ONES", 1);
        int[] ledge = find(25).get(0);
        push(ledge[0], ledge[1], RIGHT);
        // The block must come to rest in the second-to-last row, one column right of where it
        // stood.
        int x = ledge[0] + 1, floor = grid().length - 2;
        await("the block lands on the floor", () -> grid()[floor][x] == 25);
        // No moving object is left once the block has landed.
        assertEquals(0, integer("objectCount"));
        for (int y = ledge[1]; y < floor; y++)
            assertEquals(0, grid()[y][x]);
        assertEquals(4, integer("blocksLeft"));
    }

    @Test
    public void aPartnerTileVanishesWithItsBlockButIsNoBlock() throws Exception {
        openPack("CONTINUE", "COLOURS", 1);
        int[] partner = find(18).get(0), block = find(26).get(0);
        // The tile-18 partner is not counted among the blocks.
        assertEquals(3, integer("blocksLeft"));
        push(block[0], block[1], LEFT);
        await("the pair vanishes", () -> integer("objectCount") == 0 && find(26).isEmpty());
        assertEquals(0, grid()[partner[1]][partner[0]]);
        // Only the tile-26 block leaves the count, 3 to 2, although its partner vanished too.
        assertEquals(2, integer("blocksLeft"));
        // No cleared message appears, because blocks remain.
        assertFalse((Boolean) get("showingMessage"));
    }

    @Test
    public void aColourChangerRecoloursATouchingBlock() throws Exception {
        openPack("CONTINUE", "FIRST STEPS", 4);
        int[] changer = find(21).get(0), block = find(25).get(0);
        // One tile-29 block exists before the push; touching the changer turns the tile-25 block
        // into a second one.
        assertEquals(1, find(29).size());
        push(block[0], block[1], LEFT);
        await("the block takes the changer's colour", () -> find(29).size() == 2);
        assertTrue(find(25).isEmpty());
        // The recoloured block rests directly right of the changer.
        assertEquals(29, grid()[changer[1]][changer[0] + 1]);
    }

    @Test
    public void aMoverCarriesABlockAndTurnsBackWhenBlocked() throws Exception {
        openPack("CONTINUE", "MOVERS", 1);
        int[] moverX = (int[]) get("moverX"), moverY = (int[]) get("moverY");
        // Mover positions are in pixels, 24 to a tile, and the carried block sits in the row above
        // the mover.
        int startX = moverX[0], row = moverY[0] / 24 - 1;
        assertEquals(25, grid()[row][startX / 24]);
        await("the mover turns back", () -> ((byte[]) get("moverDir"))[0] == 3);
        int end = moverX[0] / 24;
        // The mover travels three tiles left before it turns.
        assertEquals(startX / 24 - 3, end);
        // The next cell left in the mover's own row holds a tile from 1 to 16.
        assertTrue("a wall stops it", grid()[row + 1][end - 1] >= 1 && grid()[row + 1][end - 1] <= 16);
        assertEquals(25, grid()[row][end]);
        assertEquals(0, grid()[row][startX / 24]);
        // The array read earlier is the canvas's own, so polling its first entry shows the mover
        // heading right again with the block.
        await("the block rides back", () -> moverX[0] > end * 24 && grid()[row][end] == 0);
    }
}
