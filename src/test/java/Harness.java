import static org.junit.Assert.assertEquals;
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

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int TITLE = 1, MENU = 2, MESSAGE = 3, GAME = 4, ENDING = 5, DIALOG = 6, INPUT = 8, SPLASH = 9;
    static final long TIMEOUT = 60000;

    PuzzleMagic4 midlet;
    GameCanvas canvas;

    /** Starts with empty record stores: the first run. */
    void start() throws Exception {
        start(null);
    }

    /**
     * Starts the MIDlet; a non-null options record and the four save records, by default no saved
     * level, are stored during the splash, before the game reads them.
     */
    void start(byte[] options, byte[]... saves) throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "PuzzleMagic4" });
        await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof PuzzleMagic4);
        midlet = (PuzzleMagic4) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) field(midlet, "canvas");
        if (options != null) {
            store("PM4-Options", options);
            store("PM4-Save", saves.length > 0 ? saves : new byte[][] { save(0, 0, 0), save(0, 0, 0),
                    save(0, 0, 0), save(0, 0, 0) });
            assertEquals("stores written during the splash", SPLASH, state());
        }
    }

    void store(String name, byte[]... records) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        for (byte[] record : records)
            store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    byte[] record(String name, int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    static byte[] options(String language, String name, int music) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(language);
        out.writeUTF(name);
        out.writeByte(music);
        return bytes.toByteArray();
    }

    /** A save record as saveSlot writes it, with the default table. */
    static byte[] save(int level, int moves, int retries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(level);
        out.writeShort(moves);
        out.writeByte(retries);
        for (int i = 0; i < 10; i++) {
            out.writeByte(1);
            out.writeShort(30 + i);
            out.writeUTF("AAA");
        }
        return bytes.toByteArray();
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    Object get(String name) throws Exception {
        return field(canvas, name);
    }

    int integer(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int state() throws Exception {
        return integer("screenState");
    }

    void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting until " + what + (canvas == null ? "" : " (screen " + state()
                        + ", menu " + integer("menuId") + ", fade " + integer("transitionState") + ")"));
            Thread.sleep(10);
        }
    }

    /** Waits until no fade runs on the given screen; the title runs none of its own. */
    void awaitScreen(int screen) throws Exception {
        await("screen " + screen + " is still",
                () -> state() == screen && (screen == TITLE || integer("transitionState") == 0));
    }

    /** Waits until the given menu is shown and takes keys. */
    void awaitMenu(int id) throws Exception {
        await("menu " + id + " is shown", () -> state() == MENU && integer("menuId") == id
                && integer("transitionState") == 0 && integer("transitionMode") <= 0);
    }

    /** Presses a key, waits until the game has read it, then releases it. */
    void tap(int key) throws Exception {
        String flag = new String[] { "upPressed", "downPressed", "leftPressed", "rightPressed",
                "firePressed", "leftSoftPressed", "rightSoftPressed" }[-key - 1];
        canvas.keyPressed(key);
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
        System.arraycopy(get("menuLabels"), 0, labels, 0, labels.length);
        return labels;
    }

    /** Moves the menu selection to the label and chooses it. */
    void choose(String label) throws Exception {
        int index = java.util.Arrays.asList(labels()).indexOf(label);
        if (index < 0)
            fail(label + " is not in the menu " + java.util.Arrays.asList(labels()));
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
        awaitScreen(TITLE);
        tap(FIRE);
        awaitMenu(0);
    }
}
