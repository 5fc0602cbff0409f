import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite in MicroEmulator's Headless, as the host does, and drives it through the
 * canvas's key events. Results are read from the record stores, public fields and, where nothing
 * public shows them, private fields.
 */
public abstract class Harness {

    /**
     * Key codes as the canvas receives them. tap maps -1 to -7 onto the pressed flags in this same
     * order.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Values of the canvas's screenState field.
     */
    static final int TITLE = 1, MENU = 2, MESSAGE = 3, GAME = 4, ENDING = 5, DIALOG = 6, INPUT = 8, SPLASH = 9;
    /**
     * Every wait fails after a minute, reporting the screen, menu and fade it was left on.
     */
    static final long TIMEOUT = 60000;

    /** One emulator a JVM, so one a test class. */
    static PuzzleMagic4 midlet;
    static GameCanvas canvas;

    /** Starts with empty record stores: the first run. */
    void start() throws Exception {
        start(null);
    }

    /**
     * Starts the MIDlet; a non-null options record and the four save records, by default no saved
     * level, are stored during the splash, before the game reads them.
     */
    void start(byte[] options, byte[]... saves) throws Exception {
        // The system class loader loads the suite as well as the tests, so the instanceof check
        // and the casts below see the same classes.
        Headless.main(new String[] { "--usesystemclassloader", "PuzzleMagic4" });
        await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof PuzzleMagic4);
        midlet = (PuzzleMagic4) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) field(midlet, "canvas");
        // Options and saves are written only together. With null options both stores stay empty,
        // which the game takes as a first run.
        if (options != null) {
            store("PM4-Options", options);
            // One record a pack, in menu order. A new store numbers its records from 1, so pack n
            // is record n.
            store("PM4-Save", saves.length > 0 ? saves : new byte[][] { save(0, 0, 0), save(0, 0, 0),
                    save(0, 0, 0), save(0, 0, 0) });
            // The game reads the stores after the splash. This checks the records were written
            // before it left that screen.
            assertEquals("stores written during the splash", SPLASH, state());
        }
    }

    void store(String name, byte[]... records) throws Exception {
        // The store is created if absent, and each record appended takes the next id.
        RecordStore store = RecordStore.openRecordStore(name, true);
        for (byte[] record : records)
            store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    /**
     * Opening without create makes a missing store throw instead of yielding an empty one.
     */
    byte[] record(String name, int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * The options layout: UTF language code, UTF player name, then one byte for music, 1 on and 0
     * off.
     */
    static byte[] options(String language, String name, int music) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(language);
        out.writeUTF(name);
        out.writeByte(music);
        return bytes.toByteArray();
    }

    /**
     * The default table has ten level-1 entries with 30 to 39 moves, so any better result pushes
     * the 39 out.
     */
    static final int[] LEVELS = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    static final int[] SCORES = { 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 };
    static final String[] NAMES = { "AAA", "AAA", "AAA", "AAA", "AAA", "AAA", "AAA", "AAA", "AAA", "AAA" };

    /** A save record as saveSlot writes it, with the default table. */
    static byte[] save(int level, int moves, int retries) throws IOException {
        return save(level, moves, retries, LEVELS, SCORES, NAMES);
    }

    /** A save record as saveSlot writes it: the saved game, then the ten table entries. */
    static byte[] save(int level, int moves, int retries, int[] levels, int[] scores, String[] names)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeByte keeps only the low 8 bits and writeShort the low 16. A level or retries above
        // 255, or moves above 65535, are cut off.
        out.writeByte(level);
        out.writeShort(moves);
        out.writeByte(retries);
        // Exactly ten entries are written, so each array needs at least ten elements.
        for (int i = 0; i < 10; i++) {
            out.writeByte(levels[i]);
            out.writeShort(scores[i]);
            out.writeUTF(names[i]);
        }
        return bytes.toByteArray();
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        // Private fields too, since much of the game state is not public.
        f.setAccessible(true);
        return f.get(owner);
    }

    Object get(String name) throws Exception {
        return field(canvas, name);
    }

    int integer(String name) throws Exception {
        // Number covers byte, short and int fields alike.
        return ((Number) get(name)).intValue();
    }

    int state() throws Exception {
        return integer("screenState");
    }

    void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Polls every 10 ms. The game loop changes the fields on its own thread, so the condition
        // is re-read on each pass.
        while (!condition.call()) {
            // canvas is still null while start waits for the MIDlet, so the message then leaves
            // out the state.
            if (System.currentTimeMillis() > end)
                fail("timed out waiting until " + what + (canvas == null ? "" : " (screen " + state()
                        + ", menu " + integer("menuId") + ", fade " + integer("transitionState") + ")"));
            Thread.sleep(10);
        }
    }

    /** Waits until no fade runs on the given screen; the title runs none of its own. */
    void awaitScreen(int screen) throws Exception {
        // The title runs no fade of its own, so there only the screen is checked.
        await("screen " + screen + " is still",
                () -> state() == screen && (screen == TITLE || integer("transitionState") == 0));
    }

    /** Waits until the given menu is shown and takes keys. */
    void awaitMenu(int id) throws Exception {
        // A menu with a fade still running or a transitionMode above 0 is shown but does not take
        // keys yet.
        await("menu " + id + " is shown", () -> state() == MENU && integer("menuId") == id
                && integer("transitionState") == 0 && integer("transitionMode") <= 0);
    }

    /** Presses a key, waits until the game has read it, then releases it. */
    void tap(int key) throws Exception {
        // -key - 1 turns the key code into an index. FIRE, -5, maps to index 4, firePressed.
        String flag = new String[] { "upPressed", "downPressed", "leftPressed", "rightPressed",
                "firePressed", "leftSoftPressed", "rightSoftPressed" }[-key - 1];
        canvas.keyPressed(key);
        // Releasing only after the game has cleared the flag makes sure the press was seen.
        await("the game reads key " + key, () -> !(Boolean) get(flag));
        canvas.keyReleased(key);
    }

    /** Holds a key until the condition holds. */
    void hold(int key, String what, Callable<Boolean> condition) throws Exception {
        canvas.keyPressed(key);
        await(what, condition);
        canvas.keyReleased(key);
    }

    String[] labels() throws Exception {
        String[] labels = new String[integer("menuSize")];
        // Only the first menuSize labels belong to the menu shown.
        System.arraycopy(get("menuLabels"), 0, labels, 0, labels.length);
        return labels;
    }

    /** Moves the menu selection to the label and chooses it. */
    void choose(String label) throws Exception {
        int index = java.util.Arrays.asList(labels()).indexOf(label);
        if (index < 0)
            fail(label + " is not in the menu " + java.util.Arrays.asList(labels()));
        // Only DOWN is pressed, so reaching a label above the selection relies on the menu
        // wrapping from its last item to its first.
        while (integer("menuSelected") != index)
            tap(DOWN);
        tap(FIRE);
    }

    /** The string-table entry shown for a role. */
    String text(int index) {
        return canvas.strings[index];
    }

    /** First run: the language menu, ENGLISH, the title, then the main menu. */
    void startInEnglish() throws Exception {
        start();
        awaitMenu(8);
        choose("ENGLISH");
        toMenu();
    }

    byte[][] grid() throws Exception {
        return (byte[][]) get("levelGrid");
    }

    int cursorX() throws Exception {
        // Tiles are 24 pixels, so a player at x = 72 is over column 3.
        return integer("playerX") / 24;
    }

    int cursorY() throws Exception {
        return integer("playerY") / 24;
    }

    /** Waits until the level's banner has shown and closed; then the level takes keys. */
    void awaitLevel(int level) throws Exception {
        // messageValue is -1 for the level banner, while the tests wait for 0 for the cleared
        // message.
        await("the banner of level " + level, () -> state() == GAME && (Boolean) get("showingMessage")
                && integer("currentLevel") == level && integer("messageValue") == -1);
        // The first wait is needed: this one alone could pass before the banner has even opened.
        await("level " + level + " is played", () -> state() == GAME && !(Boolean) get("showingMessage")
                && integer("transitionState") == 0);
    }

    /** Moves the cursor one tile with an arrow key. */
    void step(int key) throws Exception {
        // UP and DOWN change the Y velocity, the other keys the X velocity.
        String velocity = key == UP || key == DOWN ? "playerVelocityY" : "playerVelocityX";
        int x = integer("playerX"), y = integer("playerY");
        // The key is held only until motion starts. The cursor then finishes the tile alone, which
        // the 24-pixel check confirms.
        hold(key, "the cursor moves", () -> integer(velocity) != 0);
        await("the cursor stops", () -> integer(velocity) == 0);
        assertEquals(24, Math.abs(integer("playerX") - x) + Math.abs(integer("playerY") - y));
    }

    /** Moves the cursor to a cell of the (padded) level grid. */
    void cursorTo(int x, int y) throws Exception {
        // X is walked first, then Y, a tile at a time. A wall on that route makes a step time out.
        while (cursorX() != x)
            step(cursorX() < x ? RIGHT : LEFT);
        while (cursorY() != y)
            step(cursorY() < y ? DOWN : UP);
    }

    /**
     * Holds the block at (x, y), pushes it one tile with LEFT or RIGHT, and lets go once it has
     * come to rest, unless a match has let go of it already.
     */
    void push(int x, int y, int key) throws Exception {
        cursorTo(x, y);
        // Tiles 25 to 34 are the blocks that can be held.
        assertTrue("a block at " + x + "," + y, grid()[y][x] >= 25 && grid()[y][x] <= 34);
        tap(FIRE);
        assertTrue((Boolean) get("holding"));
        int moves = integer("levelMoves");
        // The move is counted when the push starts, and the key is released then so the block goes
        // one tile.
        hold(key, "the push is a move", () -> integer("levelMoves") == moves + 1);
        // Rest means the cursor is on a tile boundary over a filled cell. A match can empty the
        // cell and drop the hold first, which also ends the wait.
        await("the block rests", () -> !(Boolean) get("holding") || integer("playerX") % 24 == 0
                && integer("playerY") % 24 == 0 && grid()[cursorY()][cursorX()] != 0);
        // FIRE lets go only if the game has not let go already.
        if ((Boolean) get("holding"))
            tap(FIRE);
        assertFalse((Boolean) get("holding"));
    }

    /** From the main menu, NEW GAME or CONTINUE, then a pack; waits until its level is played. */
    void openPack(String item, String pack, int level) throws Exception {
        choose(item);
        awaitMenu(7);
        choose(pack);
        awaitLevel(level);
    }

    /** QUIT in the in-game menu, confirmed: back to the main menu. */
    void quitLevel() throws Exception {
        tap(LEFT_SOFT);
        awaitMenu(2);
        // Chosen by string index, so it works whatever the language.
        choose(text(18));
        awaitScreen(DIALOG);
        assertEquals(text(38), get("messageText"));
        tap(FIRE);
        awaitMenu(0);
    }

    /** The cells holding a tile, top to bottom and left to right, as {x, y}. */
    java.util.List<int[]> find(int tile) throws Exception {
        java.util.List<int[]> cells = new java.util.ArrayList<>();
        byte[][] grid = grid();
        // Rows are scanned top to bottom, so the first entry is the topmost, leftmost tile.
        for (int y = 0; y < grid.length; y++)
            for (int x = 0; x < grid[y].length; x++)
                if (grid[y][x] == tile)
                    cells.add(new int[] { x, y });
        return cells;
    }

    /** From the title to the main menu. */
    void toMenu() throws Exception {
        awaitScreen(TITLE);
        tap(FIRE);
        awaitMenu(0);
    }

    /** Waits for the name entry, then accepts the name shown. */
    void acceptName() throws Exception {
        awaitScreen(INPUT);
        // RIGHT_SOFT accepts the name as typed.
        tap(RIGHT_SOFT);
    }
}
