/*
 * Runs a tile-matching block puzzle on one full-screen MIDP canvas: run() calls tick about every
 * 62 ms and repaints when tick reports a change, and both tick and paint dispatch on screenState
 * (splash, loading, title, menus, text pages, the level, the ending). Menus, dialogs and popups
 * share one slide animation (transitionState/transitionFrames) and a separate curtain wipe
 * (transitionMode/transitionPos), while showDialog and inputText run their own blocking loops on
 * the calling thread. A level is read from a pack resource into levelGrid; blocks that move, fall,
 * vanish or change colour are taken out into the parallel obj* arrays until they settle, and
 * updateObjects resolves matches, movers and colour changers each tick. Options and per-pack
 * progress with high scores persist in two record stores written through DataOutputStream.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import ro.xeo.microemulator.mapper.MicroeditionMapper;

/**
 * Implements Runnable: run() is the game loop and keeps going until exiting is set, then stops
 * music and calls notifyDestroyed on the midlet.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Record store holding four records, one per level pack, each with the saved level, move
     * total, retries and that pack's ten high-score entries.
     */
    private static final String RMS_SAVE = "PM4-Save";
    /**
     * Record store with a single record: language code, player name and music flag.
     */
    private static final String RMS_OPTIONS = "PM4-Options";
    /**
     * Display name and two-letter code per language, each written NAME=code and ended by ';';
     * buildMenu case 8 parses it, and language menu actions store the offset of a code inside this
     * string.
     */
    private static final String LANG_TABLE = "ENGLISH=en;DEUTSCH=de;FRAN\u00c7AIS=fr;ITALIANO=it;ESPA\u00d1OL=es;PORTUGU\u00caS=pt;";

    /**
     * Screen states; tick and paint both switch on screenState. STATE_DIALOG, STATE_INPUT and
     * STATE_LOADING are only set while a blocking loop or a synchronous repaint runs, and the
     * previous state is restored afterwards.
     */
    private static final short STATE_LOAD = 0;
    private static final short STATE_TITLE = 1;
    private static final short STATE_MENU = 2;
    private static final short STATE_MESSAGE = 3;
    private static final short STATE_GAME = 4;
    private static final short STATE_ENDING = 5;
    private static final short STATE_DIALOG = 6;
    private static final short STATE_LOADING = 7;
    private static final short STATE_INPUT = 8;
    private static final short STATE_SPLASH = 9;

    /**
     * Number keys 2/8/4/6/5 act as up/down/left/right/fire next to the negative codes below.
     */
    private static final int KEY_UP2 = KEY_NUM2;
    private static final int KEY_DOWN2 = KEY_NUM8;
    private static final int KEY_LEFT2 = KEY_NUM4;
    private static final int KEY_RIGHT2 = KEY_NUM6;
    private static final int KEY_FIRE2 = KEY_NUM5;

    /**
     * Negative key codes that keyPressed treats as the direction keys and fire, mapping them onto
     * the same flags as the number keys.
     */
    private static final int KEY_UP1 = -1;
    private static final int KEY_DOWN1 = -2;
    private static final int KEY_LEFT1 = -3;
    private static final int KEY_RIGHT1 = -4;
    private static final int KEY_FIRE1 = -5;

    /**
     * Soft key codes; they set only their own flags, never a direction flag.
     */
    private static final int KEY_LEFT_SOFT = -6;
    private static final int KEY_RIGHT_SOFT = -7;

    /**
     * Values shared by transitionMode (curtain wipe) and transitionState (slide): 1 reveals or
     * slides in, 2 covers or slides out; 0 means idle.
     */
    private static final byte TRANSITION_IN = 1;
    private static final byte TRANSITION_OUT = 2;
    /**
     * Slides start at this many frames and end when the count drops below 0; easeTable holds
     * TRANSITION_STEPS + 1 entries so transitionOffset can index 0..18.
     */
    private static final int TRANSITION_STEPS = 18;
    /**
     * Height in pixels of each band of the curtain wipe; a band is fully open or closed once its
     * step reaches this value.
     */
    private static final int TRANSITION_TILE = 24;

    /**
     * Number of entries in waveTable, i.e. the period of the ending text's wave.
     */
    private static final short WAVE_LENGTH = 36;
    /**
     * Target frame time of run() and the idle sleep of inputText.
     */
    private static final int TICK_MS = 62;

    /**
     * Each glyph cell in the font sheet is CHAR_WIDTH by CHAR_HEIGHT and text advances
     * CHAR_SPACING per character, so n characters span (n - 1) * 7 + 6 pixels.
     */
    private static final int CHAR_WIDTH = 6;
    private static final int CHAR_HEIGHT = 9;
    private static final int CHAR_SPACING = CHAR_WIDTH + 1;
    /**
     * Size of one level tile, one background tile and one sprite frame.
     */
    private static final int TILE_SIZE = 24;

    /**
     * showDialog types: an info dialog has only OK, a question also has Cancel on the right soft
     * key.
     */
    private static final int DIALOG_INFO = 0;
    private static final int DIALOG_QUESTION = 1;

    /**
     * Colours used by drawBox, the soft-key bar, progress bars and highlights.
     */
    private static final int COLOR_BORDER = 531367;
    private static final int COLOR_BOX = 554176;
    private static final int COLOR_SHADOW = 464012;
    private static final int COLOR_SELECTED = 509388;

    /**
     * High-score table length per pack, also the number of entries serialised in each save record.
     */
    private static final int MAX_HIGHSCORE = 10;
    /**
     * Capacity of the menu arrays; no menu built by buildMenu uses more than seven entries.
     */
    private static final int MAX_MENU_ITEMS = 15;
    /**
     * Scales the small volume values passed to playMusic into VolumeControl levels: 2 becomes 50
     * and 3 becomes 75.
     */
    private static final int VOLUME_MULTIPLIER = 25;

    /**
     * 1 when music is enabled; persisted as a byte in the options record and flipped by menu
     * actions 61 and 62.
     */
    public byte musicOn = 1;

    /**
     * File name of the looping track now playing, or null; playMusic skips restarting the same
     * looping file.
     */
    public String currentMusic = null;

    /**
     * The only MIDI player; stopMusic closes it before a new one is created.
     */
    private Player player = null;

    private PuzzleMagic4 midlet;

    private int screenWidth;

    private int screenHeight;

    /**
     * Screen height minus the 15 pixels of the soft-key area (2 px gap plus the 13 px bar); menus,
     * messages and dialogs are centred within it.
     */
    private int contentHeight;

    /**
     * Current screen, one of the STATE_ constants; tick and paint dispatch on it.
     */
    private int screenState;

    /**
     * Set to end run(); the blocking loops in showDialog and inputText also stop when it is set.
     */
    public boolean exiting = false;

    /**
     * False while the canvas is hidden; run() then skips tick and paint and only sleeps.
     */
    private boolean visible = false;

    /**
     * True while the pause menu is drawn over the level; paint then draws returnState's screen
     * underneath first.
     */
    private boolean inSubMenu = false;
    /**
     * Whether leaving the current menu pops the menu stack (true) or goes straight back to
     * returnState (false, only for the pause menu).
     */
    private boolean restoreMenu = true;

    /**
     * Key flags set by keyPressed and cleared by keyReleased or by the code that consumes a press;
     * most handlers clear a flag as they act on it so one press acts once.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;

    private boolean leftSoftPressed;
    private boolean rightSoftPressed;
    /**
     * Set by any nonzero key press; updatePlayer turns it into freshPress so the first step after
     * a press moves slowly.
     */
    private boolean anyKeyPressed = false;

    /**
     * Level grid size in tiles, including any padding added by expandMap.
     */
    private int levelWidth;

    private int levelHeight;

    /**
     * Size of the wrapping background map in tiles, read from the map resource.
     */
    private int landMapWidth;

    private int landMapHeight;

    /**
     * Offsets added to level tile coordinates before indexing landMap, so each level shows its own
     * part of the shared map.
     */
    private int landMapOffX, landMapOffY;

    /**
     * Visible board size in pixels; the tile counts below are these sizes rounded up to whole
     * tiles.
     */
    private int viewWidth;

    private int viewHeight;

    private int viewTileWidth;

    private int viewTileHeight;

    /**
     * Size of the background ring buffer in pixels and in tiles; see setBoardSize.
     */
    private int bufferWidth, bufferHeight;

    private int bufferTileWidth, bufferTileHeight;

    /**
     * A tight buffer has one spare tile column and row, a loose one three, and with a loose buffer
     * redraws start one tile earlier.
     */
    private boolean tightBuffer;

    /**
     * Background tile number last drawn into each buffer cell, -1 for none; renderTile skips a
     * cell whose number is unchanged.
     */
    private byte[][] tileCache;

    /**
     * Level tiles by [row][column]: 0 empty, 1..16 wall pieces, 17..20 tiles that match blocks
     * 25..28 but never fall, 21..24 tiles that recolour adjacent blocks, 25..34 movable blocks;
     * mover tiles 35 and 36 are cleared by countObjects.
     */
    private byte[][] levelGrid;

    /**
     * Background tile numbers, drawn into bufferImage and scrolled at half the camera speed.
     */
    private byte[][] landMap;

    /**
     * Offscreen ring buffer of background tiles; drawBuffer copies it with wrap-around.
     */
    private Image bufferImage;

    private Graphics bufferGraphics;

    /**
     * First level tile of the window last drawn into the buffer.
     */
    private int originTileX, originTileY;

    /**
     * Images by resource name; loadImage returns a cached entry, so nulling an Image field and
     * loading the same name again reuses the same image.
     */
    public Hashtable imageCache = new Hashtable();

    /**
     * Localised texts read by loadStrings and used by index throughout.
     */
    public String[] strings = null;

    private Random random;

    /**
     * Code of the chosen language; loadedLanguage below is the one whose strings are loaded, so
     * loadLang reads the file only on a change.
     */
    private String language;

    private String loadedLanguage;

    /**
     * Name offered as the default when a high score is entered; persisted in the options record.
     */
    private String userName;

    /**
     * Fields of the save record last read or about to be written: level reached (0 means no saved
     * game), then total moves and retries.
     */
    private byte slotLevel;

    private byte slotRetries;

    private short slotScore;

    /**
     * High-score table of the slot last loaded, kept best first by recordScore: a higher level
     * wins, then fewer moves.
     */
    private byte[] highLevels = new byte[MAX_HIGHSCORE];

    private short[] highScores = new short[MAX_HIGHSCORE];

    private String[] highNames = new String[MAX_HIGHSCORE];

    /**
     * Set by readOptions when the options store does not exist yet; the game then opens the
     * language menu, without title music, until a language is picked.
     */
    private boolean firstRun = false;

    /**
     * Screen to go back to when a menu drawn over another screen closes; openMenu sets it only
     * when coming from a non-menu state.
     */
    private int returnState;

    /**
     * Id passed to buildMenu: 0 main, 2 pause, 6 options, 7 pack list, 8 language, 9 and 10 lists
     * of text pages.
     */
    private int menuId;

    private int menuSize;

    /**
     * Highlighted item; buildMenu and updateMenu keep it inside the window starting at menuTop
     * that is menuVisibleRows tall.
     */
    private int menuSelected;

    private int menuTop;

    /**
     * Rows that fit on screen, (contentHeight - 26) / 19, set by initGame.
     */
    private int menuVisibleRows;

    /**
     * Box width in pixels, never less than two thirds of the screen width.
     */
    private int menuWidth;

    /**
     * Top of the first menu row, centring the visible rows in contentHeight.
     */
    private int menuY;

    /**
     * Parallel per-item arrays: label, action code for activateMenuItem, and whether the item
     * toggles in place.
     */
    private String[] menuLabels = new String[MAX_MENU_ITEMS];

    private short[] menuActions = new short[MAX_MENU_ITEMS];

    private boolean[] menuToggle = new boolean[MAX_MENU_ITEMS];

    /**
     * Whether the left (select) and right (back) soft keys are active and labelled in the current
     * menu.
     */
    private boolean hasLeftSoftKey;

    private boolean hasRightSoftKey;

    /**
     * Saved menus as triples pushed in the order id, top, selected; popMenu pops them in reverse
     * and rebuilds that menu.
     */
    private Stack menuStack = new Stack();

    /**
     * What the pack list is used for: 0 starts a new game, 1 lists only packs with a save and
     * resumes, 2 shows the pack's high scores.
     */
    private short packListMode;

    /**
     * True when some pack has a saved level; adds the resume item to the main menu.
     */
    private boolean hasSaves;

    /**
     * State restored when the message screen closes.
     */
    private int messageReturnState;

    /**
     * Layout results of layoutText: y of the first visible line, area top and height, and the
     * widest line in pixels.
     */
    private int messageTop;

    private int messageAreaTop;

    private int messageWidth;

    private int messageAreaHeight;

    /**
     * Index of the first visible line; together with the line counts it bounds scrolling.
     */
    private int messageScroll;

    private int messageLineCount;

    private int messageVisibleLines;

    /**
     * Which tile icons drawMessageScreen shows above the text, -1 for none.
     */
    private int messageIcons;

    private String messageText;

    /**
     * Whether closing the message screen pops the menu stack.
     */
    private boolean messageReturnsToMenu;

    /**
     * One period of a smooth bump rising from 0 to 256 and back; drawWave scales it to a few
     * pixels of vertical shift per glyph.
     */
    private final short[] waveTable = {
            0, 2, 8, 17, 30, 46, 64, 84, 106, 128, 150, 172, 192, 210, 226,
            239, 248, 254, 256, 254, 248, 239, 226, 210, 192, 172, 150, 128,
            106, 84, 64, 46, 30, 17, 8, 2
    };

    /**
     * DIALOG_INFO or DIALOG_QUESTION; chooses the soft-key labels in drawDialog.
     */
    private int dialogType;

    /**
     * State of inputText: prompt, fixed-length buffer padded with spaces, caret index, and the
     * selected keypad cell where rows 0..3 hold characters and row 4 is the delete row.
     */
    private String inputPrompt;

    private char[] inputChars;

    private int inputMaxLen;

    private int inputCaret;

    private int inputCol;

    private int inputRow;

    private boolean inputDigitsOnly;

    /**
     * Keypad rows of ten characters each; row 2 is filled in by inputText depending on the loaded
     * language, and digit entry uses row 3 alone.
     */
    private String[] keyboardRows = { "ABCDEFGHIJ", "KLMNOPQRST", null, "0123456789" };

    /**
     * Laid-out lines as packed Integers: start index << 16 | length << 8.
     */
    private Vector messageLines = null;

    /**
     * Slide frames left, counting down from TRANSITION_STEPS; see transitionState.
     */
    private int transitionFrames;

    /**
     * Curtain wipe progress in pixels, advanced once per tick by advanceTransition.
     */
    private int transitionPos;

    /**
     * Curtain wipe mode: TRANSITION_IN opens, TRANSITION_OUT closes; 0 or -1 when not running, and
     * drawTransition resets it to 0 when done.
     */
    private byte transitionMode;

    /**
     * Slide state: TRANSITION_IN, TRANSITION_OUT or 0 when idle; the update methods read keys only
     * at 0.
     */
    private byte transitionState;

    /**
     * What updateMenu does when a slide-out ends: 1 activates the selected item, 2 leaves the
     * menu; other values do nothing.
     */
    private byte transitionAction;

    /**
     * Easing curve in 1/256 units for the 19 slide positions; transitionOffset scales a distance
     * by it.
     */
    private final short[] easeTable = {
            0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256
    };

    /**
     * Alternates the 1 and 2 pixel steps of the curtain so it advances 3 pixels every two ticks.
     */
    private boolean transitionToggle;

    /**
     * Phase of the ending text wave, 0..WAVE_LENGTH - 1.
     */
    private int waveFrame;

    /**
     * Loading screen: number of steps, current step and caption.
     */
    private int loadingMax;

    private int loadingStep;

    private String loadingText;

    /**
     * True when the level was reloaded through the pause menu's retry item; such a load shows no
     * start message.
     */
    private boolean retryMode;

    /**
     * Top-left of the visible part of the level in pixels, clamped to 0..cameraXMax and
     * 0..cameraYMax.
     */
    private int cameraX, cameraY;

    private int cameraXMax, cameraYMax;

    /**
     * Source offsets for the background buffer; the background follows the camera at half speed
     * through parallaxX/Y.
     */
    private int scrollOffsetX, scrollOffsetY;

    private int parallaxX, parallaxY;

    /**
     * Level images: block and object sprites, wall pieces, background tiles and the cursor;
     * backdrop is the full-screen splash or title image and arrowImage holds the arrows.
     */
    private Image tiles;

    private Image walls;

    private Image background;

    private Image cursor;

    private Image backdrop;

    private Image arrowImage;

    private Image fontImage;

    /**
     * Moves in the current level and in finished levels; the move total is the score, lower being
     * better.
     */
    private int levelMoves;

    private int totalMoves;

    /**
     * Retries left; the pause menu's retry uses one and every fifth cleared level adds one.
     */
    private int retries;

    /**
     * 1-based level number in the selected pack.
     */
    private int currentLevel;

    /**
     * Resource numbers of the current level's tile sheet, background map and theme; themeId is
     * read from the map file.
     */
    private int tilesetId;

    private int mapId;

    private int themeId;

    /**
     * Ids whose images are currently held; loadLevelArt drops an image when its id changes.
     */
    private int loadedTiles = -1;

    private int loadedMap = -1;

    private int loadedTheme = -1;

    /**
     * Tile bounds the cursor may move within, found by computeBounds and shifted by expandMap.
     */
    private int minCursorX;

    private int maxCursorX;

    private int minCursorY;

    private int maxCursorY;

    /**
     * Name and level count read from a pack's header.
     */
    private String packName;

    private int packLevelCount;

    /**
     * Pack whose slot is read and written during play.
     */
    private int selectedPack;

    /**
     * Cursor position in pixels, on the tile grid whenever it stands still.
     */
    private int playerX, playerY;

    /**
     * Pixels still to travel for the current one-tile cursor move; while nonzero no new direction
     * is taken.
     */
    private int playerVelocityX, playerVelocityY;

    /**
     * Calls of toggleBlink left until the next blink flip.
     */
    private byte blinkCounter;

    /**
     * True while the cursor grabs a block; left/right then push it and the cursor follows.
     */
    private boolean holding;

    /**
     * Selects the cursor frame and shows the title arrow; flipped by toggleBlink.
     */
    private boolean blinkOn;

    /**
     * True for the tile move started by a fresh key press; such moves run at 3 instead of 6 pixels
     * per tick.
     */
    private boolean freshPress;

    /**
     * Movable blocks 25..34 not yet cleared; reaching 0 ends the level.
     */
    private int blocksLeft;

    /**
     * Number of live entries in the obj* arrays; the capacity is fixed by countObjects.
     */
    private int objectCount;

    /**
     * Per-object data for tiles taken out of the grid while they move, fall, vanish or change
     * colour: tile, state, timer, target tile, pixel position, skip-this-tick flag, and whether
     * the object never falls.
     */
    private byte[] objTile;

    private byte[] objState;

    private byte[] objTimer;

    private byte[] objReplaceTile;

    private int[] objX;

    private int[] objY;

    private boolean[] objSkip;

    private boolean[] objStatic;

    /**
     * Moving platforms, kept only in these arrays and never in levelGrid: count, direction, pause
     * counter and pixel position.
     */
    private int moverCount;

    /**
     * Lets updateMovers run on every second tick only.
     */
    private byte moverTick = 0;

    private byte[] moverDir;

    private byte[] moverDelay;

    private int[] moverX;

    private int[] moverY;

    /**
     * Forces the match scan in updateObjects on the first tick of a level.
     */
    private boolean mapDirty;

    /**
     * Block colour highlighted as a hint, its timer, and whether it is currently drawn
     * highlighted.
     */
    private int hintTile;

    private int hintTimer;

    private boolean hintVisible;

    /**
     * Set by expandMap for an axis the level does not fill; clampCamera then leaves that axis
     * centred.
     */
    private boolean lockCameraX;

    private boolean lockCameraY;

    /**
     * True while a level popup is up; tick then runs only updateLevelMessage.
     */
    private boolean showingMessage;

    /**
     * Popup ticks left before it closes by itself, or -1 to wait for a key.
     */
    private byte messageCountdown;

    /**
     * Outcome checked by updateLevelMessage when the popup closes: 0 means the level was cleared;
     * the right soft key adds one.
     */
    private byte messageValue;

    /**
     * Right soft key label of the popup, null for none.
     */
    private String messageRightLabel;

    public String mapperMarker;

    private final void playMusic(String file, int volume, boolean loop) {
        // A looping request for the track already playing is ignored, so reopening menus does not
        // restart the title music.
        if (loop) {
            if (currentMusic != null && currentMusic.compareTo(file) == 0)
                return;
        } else {
            currentMusic = null;
        }
        // Only one player exists at a time; the old one is stopped and closed first, which also
        // clears currentMusic.
        stopMusic();

        try {
            InputStream is = MicroeditionMapper.getResourceAsStream(getClass(), file);
            // The resource is played as MIDI; loop count -1 repeats forever, 1 plays once.
            player = Manager.createPlayer(is, "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.realize();
            try {
                // The volume control is optional; if it is missing or fails, the track plays at
                // the player's default level.
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume * VOLUME_MULTIPLIER);
                }
            } catch (Exception e) {
            }
            player.prefetch();
            player.start();
            // Recorded only after start succeeded; any failure leaves currentMusic null so a later
            // call tries again.
            currentMusic = file;

            try {
                // Blocks the calling thread for 250 ms after starting playback.
                Thread.sleep(250);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    private final void stopMusic() {
        if (player != null) {
            try {
                // Stop, deallocate and close run in this order; any failure is ignored and the
                // reference is dropped either way.
                player.stop();
                player.deallocate();
                player.close();
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
            player = null;
        }
        currentMusic = null;
    }

    public GameCanvas(PuzzleMagic4 midlet) {
        this.midlet = midlet;
        // The splash starts with a slide-in that updateSplash counts down.
        setTransition(true, -1);
        // Splash image; updateSplash sets backdrop to null afterwards so the title loads its own
        // image.
        backdrop = loadImage(backdrop, "/brand.png");
        screenState = STATE_SPLASH;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Leaves 15 pixels at the bottom for the soft-key bar drawn by drawSoftKeys at
        // contentHeight + 2; e.g. a 208-pixel screen leaves 193.
        contentHeight = screenHeight - 2 - 9 - 4;
    }

    private final void showErrorAndExit() {
        Alert alert = new Alert(
                "Error",
                "A program error occured. Close this dialog, quit the game with the Fire-Key and restart.",
                null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // The alert stays until dismissed, after which this canvas is current again.
        midlet.display.setCurrent(alert, this);
        // Blocks the calling thread, normally the game loop, until keyPressed sets firePressed,
        // then destroys the midlet.
        while (!firePressed) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
        midlet.destroyApp(true);
    }

    public void hideNotify() {
        visible = false;
    }

    public void showNotify() {
        // Releases that happened while another screen was shown never reach keyReleased, so all
        // direction, fire and soft flags are cleared to avoid stuck input.
        leftSoftPressed = false;
        rightSoftPressed = false;
        firePressed = false;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        visible = true;
    }

    public void run() {
        // Carries a pending redraw across passes: tick returns true when something changed.
        boolean draw = true;

        while (!exiting) {
            long sleep;
            if (visible) {
                long time = System.currentTimeMillis();
                // tick runs twice per pass, before and after painting, so the game advances two
                // steps for each frame drawn.
                draw |= tick();
                if (draw) {
                    draw = false;
                    repaint();
                    // serviceRepaints waits until paint has finished, so the second tick never
                    // changes state during a paint.
                    serviceRepaints();
                }
                draw |= tick();
                // Elapsed time plus a 10 ms margin; e.g. 30 ms of work sleeps 62 - 40 = 22 ms, and
                // 52 ms or more of work does not sleep at all.
                sleep = System.currentTimeMillis() - time + 10;
            } else {
                // Hidden: nothing runs and the loop sleeps a full 62 ms.
                sleep = 0;
            }

            if (sleep < TICK_MS) {
                try {
                    Thread.sleep(TICK_MS - sleep);
                } catch (Exception e) {
                }
            }
        }
        // Leaving the loop releases the player and tells the midlet it is destroyed.
        stopMusic();
        midlet.notifyDestroyed();
    }

    public final void keyPressed(int keyCode) {
        // Code 0 is ignored and does not count as a key press.
        if (keyCode == 0)
            return;
        // Recorded for any other code, even one without a mapping, so updatePlayer can spot a
        // fresh press.
        anyKeyPressed = true;
        // Soft keys set only their own flag and return.
        if (keyCode == KEY_LEFT_SOFT) {
            leftSoftPressed = true;
            return;
        }
        if (keyCode == KEY_RIGHT_SOFT) {
            rightSoftPressed = true;
            return;
        }
        // Both the number keys and the negative game codes map onto the same five flags.
        if (keyCode == KEY_UP2) {
            upPressed = true;
        } else if (keyCode == KEY_DOWN2) {
            downPressed = true;
        } else if (keyCode == KEY_LEFT2) {
            leftPressed = true;
        } else if (keyCode == KEY_RIGHT2) {
            rightPressed = true;
        } else if (keyCode == KEY_FIRE2) {
            firePressed = true;
        } else if (keyCode == KEY_UP1) {
            upPressed = true;
        } else if (keyCode == KEY_DOWN1) {
            downPressed = true;
        } else if (keyCode == KEY_LEFT1) {
            leftPressed = true;
        } else if (keyCode == KEY_RIGHT1) {
            rightPressed = true;
        } else if (keyCode == KEY_FIRE1) {
            firePressed = true;
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == 0)
            return;
        // Mirrors keyPressed by clearing the released key's flag; a flag its consumer already
        // cleared simply stays cleared.
        if (keyCode == KEY_LEFT_SOFT) {
            leftSoftPressed = false;
            return;
        }
        if (keyCode == KEY_RIGHT_SOFT) {
            rightSoftPressed = false;
            return;
        }
        if (keyCode == KEY_UP2) {
            upPressed = false;
        } else if (keyCode == KEY_DOWN2) {
            downPressed = false;
        } else if (keyCode == KEY_LEFT2) {
            leftPressed = false;
        } else if (keyCode == KEY_RIGHT2) {
            rightPressed = false;
        } else if (keyCode == KEY_FIRE2) {
            firePressed = false;
        } else if (keyCode == KEY_UP1) {
            upPressed = false;
        } else if (keyCode == KEY_DOWN1) {
            downPressed = false;
        } else if (keyCode == KEY_LEFT1) {
            leftPressed = false;
        } else if (keyCode == KEY_RIGHT1) {
            rightPressed = false;
        } else if (keyCode == KEY_FIRE1) {
            firePressed = false;
        }
    }

    public final void paint(Graphics g) {

        // Each state draws its whole screen; most clear to black first.
        switch (screenState) {
        case STATE_TITLE:
            g.drawImage(backdrop, 0, 0, Graphics.LEFT | Graphics.TOP);

            // The curtain is drawn over the backdrop while transitionMode is positive;
            // drawTransition resets it to 0 when finished.
            if (transitionMode > 0)
                drawTransition(g);

            // The arrow blinks in the bottom-left corner with blinkOn.
            if (blinkOn) {
                // Region (0, 0, 17, 9) of arrowImage is the same arrow drawMenu shows when more
                // items follow below.
                drawImageClipped(g, arrowImage, 0, 0, 17, 9, 2, screenHeight - 9 - 2);
            }
            break;

        case STATE_MENU:
            if (inSubMenu) {
                // draw the screen beneath the menu first
                screenState = returnState;
                // The recursion stops after one level because returnState is never STATE_MENU:
                // openMenu records it only when leaving another state.
                paint(g);
                screenState = STATE_MENU;
                // The nested paint leaves its own clip behind, so the clip is reset before the
                // menu is drawn on top.
                g.setClip(0, 0, screenWidth, screenHeight);
            } else if (backdrop != null && !firstRun) {
                g.drawImage(backdrop, 0, 0, Graphics.LEFT | Graphics.TOP);

                if (transitionMode > 0)
                    drawTransition(g);
            } else {
                clearScreen(g);
            }

            drawMenu(g);
            break;

        case STATE_MESSAGE:
            clearScreen(g);
            drawMessageScreen(g);
            // Only the right soft key is labelled; it closes the page.
            drawSoftKeys(g, null, strings[2]);
            break;

        case STATE_GAME:
            // The background buffer scrolls at half the camera speed, then walls, blocks, movers
            // and objects are drawn at the camera offset.
            drawBuffer(g, scrollOffsetX + parallaxX, parallaxY);

            drawLevel(g);

            // The cursor is hidden while the pause menu or a popup is shown.
            if (!inSubMenu && !showingMessage) {
                drawPlayer(g);
            }

            if (showingMessage) {
                // drawLevel leaves the clip on the last tile it drew, so it is reset before the
                // popup.
                g.setClip(0, 0, screenWidth, screenHeight);
                drawPopup(g);
            }

            // The corner arrow sits above the left soft key, which opens the pause menu in this
            // state.
            if (!inSubMenu && !showingMessage) {
                drawImageClipped(g, arrowImage, 0, 0, 17, 9, 2, screenHeight - 9 - 2);
            }
            break;

        case STATE_ENDING:
            clearScreen(g);
            drawEnding(g);
            // Only the left soft key is labelled; updateEnding also accepts fire.
            drawSoftKeys(g, strings[7], null);
            break;

        case STATE_DIALOG:
            clearScreen(g);
            drawDialog(g);
            break;

        case STATE_LOADING:
            // The loading screen is painted only through setLoadingStep's synchronous repaint.
            drawLoading(g);
            break;

        case STATE_INPUT:
            clearScreen(g);
            drawInput(g);
            break;

        case STATE_SPLASH:
            drawSplash(g);
            break;

        default:
            break;
        }
    }

    private final void clearScreen(Graphics g) {
        // Earlier drawing leaves small clips behind, so the clip is widened to the whole screen
        // before filling.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private final void drawImageClipped(Graphics g, Image image, int srcX,
            int srcY, int w, int h, int dstX, int dstY) {
        // Clips to the destination rectangle and offsets the whole image so the wanted source
        // rectangle lands there; e.g. source (240, 24) drawn at (10, 10) places the image at
        // (-230, -14).
        g.setClip(dstX, dstY, w, h);
        g.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT
                | Graphics.TOP);
    }

    private final void setBoardSize(int width, int height, boolean tight) {
        viewWidth = width;
        viewHeight = height;
        tightBuffer = tight;

        // Rounded up so a partly visible tile counts: a 176x208 view gives 8 by 9 tiles.
        viewTileWidth = (width + TILE_SIZE - 1) / TILE_SIZE;
        viewTileHeight = (height + TILE_SIZE - 1) / TILE_SIZE;

        int extra;
        // Spare tiles let the ring buffer hold every tile the redraw window touches; with tight =
        // true, as initGame uses, the 176x208 example gets a 9x10-tile buffer of 216x240 pixels.
        if (!tightBuffer) {
            extra = 3;
        } else {
            extra = 1;
        }
        bufferTileWidth = viewTileWidth + extra;
        bufferTileHeight = viewTileHeight + extra;
        bufferWidth = bufferTileWidth * TILE_SIZE;
        bufferHeight = bufferTileHeight * TILE_SIZE;
    }

    private final void createBuffer() {
        // The old buffer is dropped first so its memory can be reclaimed before the new image is
        // allocated.
        releaseBuffer();
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
        tileCache = new byte[bufferTileHeight][bufferTileWidth];
        // -1 matches no tile number, so every cell is drawn on the first redraw.
        for (int i = 0; i < bufferTileHeight; i++)
            for (int j = 0; j < bufferTileWidth; j++)
                tileCache[i][j] = -1;
    }

    private final void releaseBuffer() {
        bufferGraphics = null;
        bufferImage = null;
        tileCache = null;
    }

    private final void clearBuffer() {
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);

        // The pixels were just cleared, so the cache is reset to make renderTile draw every cell
        // again.
        for (int i = 0; i < bufferTileHeight; i++)
            for (int j = 0; j < bufferTileWidth; j++)
                tileCache[i][j] = -1;
    }

    /**
     * Fills the whole window of level tiles covering the view. Level tile x goes to buffer column
     * x % bufferTileWidth, so the buffer works as a ring and scrolling never copies pixels.
     */
    private final void redrawAround(int centerX, int centerY) {
        // The window spans viewTileWidth + 1 columns for a tight buffer and + 2 for a loose one,
        // never more than the buffer holds, so no two window tiles share a buffer cell.
        int diff = (!tightBuffer) ? 1 : 0;
        int startX = centerX / TILE_SIZE - diff;
        int startY = centerY / TILE_SIZE - diff;
        int endX = startX + viewTileWidth + diff;
        int endY = startY + viewTileHeight + diff;

        // Negative tile indexes are clamped because the modulo in renderTile would turn them into
        // negative array indexes; the end is not clamped since landMap wraps.
        if (startX < 0)
            startX = 0;
        if (startY < 0)
            startY = 0;

        originTileX = startX;
        originTileY = startY;

        // The buffer cell for level tile x is x % bufferTileWidth; the inner loop wraps the column
        // to 0 instead of taking the modulo again. E.g. with 9 buffer columns, tiles 7..15 land in
        // columns 7, 8, 0, 1, ..., 6.
        int bufX = startX % bufferTileWidth;
        int bufY = startY % bufferTileHeight;
        for (int y = startY; y <= endY; y++) {
            int bufferX = bufX;
            for (int x = startX; x <= endX; x++) {
                renderTile(x, y, bufferX, bufY);
                bufferX++;
                if (bufferX >= bufferTileWidth)
                    bufferX = 0;
            }
            bufY++;
            if (bufY >= bufferTileHeight)
                bufY = 0;
        }
    }

    /**
     * Refreshes only the first and last row and column of the window computed as in redrawAround;
     * interior cells keep what an earlier redraw put into the buffer.
     */
    private final void redrawEdges(int centerX, int centerY) {
        int diff = (!tightBuffer) ? 1 : 0;
        int startX = centerX / TILE_SIZE - diff;
        int startY = centerY / TILE_SIZE - diff;
        int endX = startX + viewTileWidth + diff;
        int endY = startY + viewTileHeight + diff;

        // A negative start row or column skips that edge, since it would give a negative index
        // into landMap.
        int firstX = startX >= 0 ? startX : 0;
        originTileX = firstX;
        int bufStartY = startY % bufferTileHeight;
        int bufEndY = endY % bufferTileHeight;
        int bufX = firstX % bufferTileWidth;

        for (int x = firstX; x <= endX; x++) {
            if (startY >= 0)
                renderTile(x, startY, bufX, bufStartY);
            renderTile(x, endY, bufX, bufEndY);
            bufX++;
            if (bufX >= bufferTileWidth)
                bufX = 0;
        }

        int firstY = startY >= 0 ? startY : 0;
        originTileY = firstY;
        int bufStartX = startX % bufferTileWidth;
        int bufEndX = endX % bufferTileWidth;
        int bufY = firstY % bufferTileHeight;

        for (int y = firstY; y <= endY; y++) {
            if (startX >= 0)
                renderTile(startX, y, bufStartX, bufY);
            renderTile(endX, y, bufEndX, bufY);
            bufY++;
            if (bufY >= bufferTileHeight)
                bufY = 0;
        }
    }

    private final void renderTile(int levelTileX, int levelTileY, int bufferX,
            int bufferY) {

        // The level position is shifted by the map offsets and wrapped, so the background repeats
        // beyond landMap's size; e.g. with landMap 10 wide and offset 3, level column 8 reads map
        // column 1.
        byte tileNr = landMap[(levelTileY + landMapOffY) % landMapHeight][(levelTileX + landMapOffX)
                % landMapWidth];

        // drawBgTile's output depends only on the tile number, so a cell that already shows this
        // number needs no redraw.
        if (tileCache[bufferY][bufferX] == tileNr)
            return;

        tileCache[bufferY][bufferX] = tileNr;

        drawBgTile(bufferGraphics, tileNr, levelTileX, levelTileY, bufferX * TILE_SIZE,
                bufferY * TILE_SIZE);
    }

    private final void drawBuffer(Graphics g, int x, int y) {
        if (bufferImage == null)
            return;

        boolean showRight = false;
        boolean showBottom = false;

        // A background pixel x sits at buffer x % bufferWidth, matching the column ring; up to
        // four copies cover a view that wraps past the buffer's right or bottom edge. E.g.
        // bufferWidth 216, x 200 and view 176 give copies at -200 and 16.
        int sourceX = x % bufferWidth;
        int sourceY = y % bufferHeight;

        if (sourceX + viewWidth > bufferWidth)
            showRight = true;
        if (sourceY + viewHeight > bufferHeight)
            showBottom = true;

        g.drawImage(bufferImage, -sourceX, -sourceY, Graphics.LEFT | Graphics.TOP);

        if (showRight)
            g.drawImage(bufferImage, bufferWidth - sourceX, -sourceY, Graphics.LEFT
                    | Graphics.TOP);
        if (showBottom)
            g.drawImage(bufferImage, -sourceX, bufferHeight - sourceY, Graphics.LEFT
                    | Graphics.TOP);
        if (showRight && showBottom)
            g.drawImage(bufferImage, bufferWidth - sourceX, bufferHeight - sourceY,
                    Graphics.LEFT | Graphics.TOP);
    }

    public final boolean tick() {
        try {
            // The curtain advances once per tick whatever the state.
            if (transitionMode > 0)
                advanceTransition();
            switch (screenState) {
            case STATE_LOAD:
                // initGame loads everything and leaves screenState at the title or the language
                // menu.
                initGame();
                return true;

            case STATE_TITLE:
                return updateTitle();

            case STATE_MENU:
                // A running curtain needs a repaint even when the menu itself is idle.
                return updateMenu() | transitionMode > 0;

            case STATE_MESSAGE:
                return updateMessage();

            case STATE_GAME:
                if (!showingMessage) {
                    // The left soft key opens the pause menu over the level.
                    if (leftSoftPressed) {
                        leftSoftPressed = false;
                        openMenu(2, 0, 0);
                        return true;
                    }

                    // The cursor moves first and objects react after, so a push started this tick
                    // is skipped by updateObjects through objSkip.
                    updatePlayer();
                    updateObjects();
                    updateHint();
                    toggleBlink();
                    return true;
                }
                // While a popup is shown the level is frozen.
                return updateLevelMessage();

            case STATE_ENDING:
                updateEnding();
                return true;

            case STATE_SPLASH:
                return updateSplash();

            default:
                return false;
            }
        } catch (Throwable t) {
            // Any exception or error thrown while ticking shows the error alert and waits for the
            // fire key to quit.
            showErrorAndExit();
            return false;
        }
    }

    private final Image loadImage(Image img, String filename) {

        // A non-null field is returned as is, so callers set a field to null to make it load.
        if (img != null)
            return img;

        try {
            // Each name is read from resources once and afterwards served from imageCache.
            if (imageCache.containsKey(filename))
                return (Image) imageCache.get(filename);

            Image load = MicroeditionMapper.createImage(filename);
            imageCache.put(filename, load);
            return load;
        } catch (Exception e) {
            // A missing image is fatal.
            showErrorAndExit();
            return null;
        }
    }

    public final void loadStrings(String path) {
        DataInputStream is = null;
        strings = null;
        try {
            is = new DataInputStream(MicroeditionMapper.getResourceAsStream(
                    getClass(), path));

            // File format: a 16-bit count followed by that many strings in
            // DataOutputStream.writeUTF format.
            short size = is.readShort();
            strings = new String[size];
            for (int i = 0; i < size; i++) {
                strings[i] = is.readUTF();
            }
        } catch (Exception e) {
            showErrorAndExit();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                }
        }
    }

    private final void initGame() {
        // E.g. contentHeight 193 gives (193 - 26) / 19 = 8 rows.
        menuVisibleRows = (contentHeight - 26) / 19;
        random = new Random(System.currentTimeMillis());
        transitionPos = 0;
        // -1 is not positive, so no curtain runs until startTransition.
        transitionMode = -1;

        // Font and arrow are needed to draw the loading screen itself.
        fontImage = loadImage(fontImage, "/font.png");
        arrowImage = loadImage(arrowImage, "/arrow.png");
        // English first, because the saved language is only known after loadOptions and the
        // loading caption (index 29) is needed now.
        loadLang("en");
        // A five-step bar; this method reports steps 1 to 4.
        showLoading(strings[29], 5);
        int step = 0;

        loadOptions();

        setLoadingStep(++step);

        // loadLang reads the file again only when the saved language is not English.
        loadLang(language);
        // The caption is taken again so the next steps show it in the chosen language.
        loadingText = strings[29];

        setLoadingStep(++step);

        // The view is the whole screen and the buffer gets one spare row and column.
        setBoardSize(screenWidth, screenHeight, true);
        createBuffer();

        setLoadingStep(++step);

        // Sets hasSaves, which decides whether the main menu offers the resume item.
        checkSaves();

        setLoadingStep(++step);

        // First run goes straight to the language menu; activateMenuItem shows the title once a
        // language is picked.
        if (firstRun)
            openMenu(8, 0, 0);
        else
            showTitle();
    }

    private void checkSaves() {
        hasSaves = false;

        // Loads each pack's record until one has a level above 0; the slot and high-score fields
        // keep the last record read, so callers reload the slot they need afterwards.
        for (int i = 0; i < 4; i++) {
            loadSlot(i);
            if (slotLevel > 0) {
                hasSaves = true;
                break;
            }
        }
    }

    private final void loadLang(String lang) {
        // loadedLanguage starts null, so the first call always loads.
        if (loadedLanguage == null || lang.compareTo(loadedLanguage) != 0) {
            loadedLanguage = lang;
            loadStrings("/lang_" + lang + ".dat");
        }
    }

    private final void loadOptions() {
        readOptions(true);

        // A missing options store means a fresh install, so the save store is reset too.
        if (firstRun)
            initRecords();
    }

    private final void initRecords() {
        // Deleting first means the re-created store starts its record ids at 1, so slots 0..3 map
        // to ids 1..4 as loadSlot and saveSlot expect.
        deleteStore(RMS_SAVE, true);

        slotLevel = 0;
        slotScore = 0;
        slotRetries = 0;

        // Default table: level 1, scores 30..39 and name AAA for all ten ranks, already in
        // best-first order.
        for (int i = 0; i < MAX_HIGHSCORE; i++) {
            highLevels[i] = 1;
            highScores[i] = (short) (30 + i);
            highNames[i] = "AAA";
        }

        RecordStore store = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream os = null;
        try {
            bos = new ByteArrayOutputStream();
            os = new DataOutputStream(bos);

            // Record layout: level byte, score short, retries byte, then per rank a level byte,
            // score short and UTF name; loadSlot and saveSlot use the same order.
            os.writeByte(slotLevel);
            os.writeShort(slotScore);
            os.writeByte(slotRetries);

            for (int i = 0; i < MAX_HIGHSCORE; i++) {
                os.writeByte(highLevels[i]);
                os.writeShort(highScores[i]);
                os.writeUTF(highNames[i]);
            }

            byte[] data = bos.toByteArray();

            store = RecordStore.openRecordStore(RMS_SAVE, true);
            // one record per level pack
            for (int i = 0; i < 4; i++) {
                // All four records start identical.
                addRecord(store, data);
            }
        } catch (Exception e) {
            return;
        } finally {
            closeStore(store, true);

            if (os != null)
                try {
                    os.close();
                } catch (Exception e) {
                }
            if (bos != null)
                try {
                    bos.close();
                } catch (Exception e) {
                }
        }
    }

    private final void loadSlot(int slot) {
        boolean error = false;

        RecordStore store = openStore(RMS_SAVE, false);
        if (store != null) {
            // Slot n is record n + 1.
            byte[] data = readRecord(store, slot + 1);
            if (data != null) {
                ByteArrayInputStream bis = null;
                DataInputStream is = null;
                try {
                    bis = new ByteArrayInputStream(data);
                    is = new DataInputStream(bis);
                    slotLevel = is.readByte();
                    slotScore = is.readShort();
                    slotRetries = is.readByte();
                    for (int i = 0; i < MAX_HIGHSCORE; i++) {
                        highLevels[i] = is.readByte();
                        highScores[i] = is.readShort();
                        highNames[i] = is.readUTF();
                    }
                } catch (IOException e) {
                    // The read error is reported, then the store is rebuilt below.
                    showDialog(strings[41], DIALOG_INFO, true, true);
                    error = true;
                } finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    if (bis != null)
                        try {
                            bis.close();
                        } catch (Exception e) {
                        }
                }
            } else {
                error = true;
            }
            closeStore(store, true);
        } else {
            error = true;
        }

        // Any failure (no store, unreadable record, short data) resets all four slots to defaults,
        // not only this one.
        if (error)
            initRecords();
    }

    private final void saveSlot(int slot) {
        boolean error = false;

        // Opens without creating; a missing store makes initRecords write default records instead.
        RecordStore store = openStore(RMS_SAVE, false);
        if (store != null) {
            ByteArrayOutputStream bos = null;
            DataOutputStream os = null;
            try {
                bos = new ByteArrayOutputStream();
                os = new DataOutputStream(bos);

                os.writeByte(slotLevel);
                os.writeShort(slotScore);
                os.writeByte(slotRetries);

                for (int i = 0; i < MAX_HIGHSCORE; i++) {
                    os.writeByte(highLevels[i]);
                    os.writeShort(highScores[i]);
                    os.writeUTF(highNames[i]);
                }

                // setRecord overwrites the existing record in place, so the store keeps its four
                // records.
                writeRecord(store, slot + 1, bos.toByteArray());
            } catch (Exception e) {
                showDialog(strings[40], DIALOG_INFO, true, true);
                error = true;
            } finally {
                if (os != null)
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                if (bos != null)
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
                closeStore(store, true);
            }
        } else {
            error = true;
        }

        if (error)
            initRecords();
    }

    private final void saveOptions() {
        boolean error = false;

        RecordStore store = openStore(RMS_OPTIONS, false);
        if (store != null) {
            ByteArrayOutputStream bos = null;
            DataOutputStream os = null;
            try {
                bos = new ByteArrayOutputStream();
                os = new DataOutputStream(bos);

                // Options layout: language code, user name, music flag; readOptions reads it in
                // the same order.
                os.writeUTF(language);
                os.writeUTF(userName);
                os.writeByte(musicOn);

                writeRecord(store, 1, bos.toByteArray());
            } catch (Exception e) {
                showDialog(strings[40], DIALOG_INFO, true, true);
                error = true;
            } finally {
                closeStore(store, true);

                if (os != null)
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                if (bos != null)
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
            }
        } else {
            error = true;
        }

        // On failure the options are reset to defaults and written fresh.
        if (error)
            resetOptions();
    }

    private final void resetOptions() {
        deleteStore(RMS_OPTIONS, true);

        // Defaults: English, name AAA, music on.
        language = "en";
        userName = "AAA";
        musicOn = 1;

        RecordStore store = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream os = null;
        try {
            bos = new ByteArrayOutputStream();
            os = new DataOutputStream(bos);

            os.writeUTF(language);
            os.writeUTF(userName);
            os.writeByte(musicOn);

            // Created anew after the delete, so the single record gets id 1 as readOptions
            // expects.
            store = RecordStore.openRecordStore(RMS_OPTIONS, true);
            addRecord(store, bos.toByteArray());
        } catch (Exception e) {
            return;
        } finally {
            closeStore(store, true);

            if (os != null)
                try {
                    os.close();
                } catch (Exception e) {
                }
            if (bos != null)
                try {
                    bos.close();
                } catch (Exception e) {
                }
        }
    }

    private final void readOptions(boolean quiet) {
        boolean error = false;

        // quiet suppresses the error dialog when the store is missing, which is the normal
        // first-run case.
        RecordStore store = openStore(RMS_OPTIONS, quiet);
        if (store != null) {
            byte[] data = readRecord(store, 1);
            if (data != null) {
                ByteArrayInputStream bis = null;
                DataInputStream is = null;
                try {
                    bis = new ByteArrayInputStream(data);
                    is = new DataInputStream(bis);
                    language = is.readUTF();
                    userName = is.readUTF();
                    musicOn = is.readByte();
                    is.close();
                } catch (Exception e) {
                    showDialog(strings[41], DIALOG_INFO, true, true);
                    error = true;
                } finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    if (bis != null)
                        try {
                            bis.close();
                        } catch (Exception e) {
                        }
                }
            } else {
                error = true;
            }
            closeStore(store, true);
        } else {
            // no options stored yet: the game runs for the first time
            firstRun = true;
            error = true;
        }

        // Any failure replaces all three values with the defaults.
        if (error)
            resetOptions();
    }

    private final void showTitle() {
        blinkOn = false;
        // Clearing holding lets toggleBlink run again so the title arrow blinks.
        holding = false;

        if (musicOn == 1)
            playMusic("/title.mid", 3, true);

        // The curtain opens over the title image.
        startTransition(true);

        backdrop = loadImage(backdrop, "/seclub.org");
        screenState = STATE_TITLE;
    }

    private final boolean updateTitle() {
        // Redraw while the curtain runs or when the blink flips.
        boolean redraw = transitionMode > 0 | toggleBlink();

        if (!firePressed && !leftSoftPressed && !rightSoftPressed)
            return redraw;

        // All three keys are consumed so the menu does not also see the press.
        rightSoftPressed = false;
        leftSoftPressed = false;
        firePressed = false;

        openMenu(0, 0, 0);
        return true;
    }

    private final void openMenu(int id, int top, int selected) {
        menuId = id;

        // Every menu opens with a slide-in; updateMenu ignores keys until it ends.
        setTransition(true, -1);

        menuSelected = selected;
        menuTop = top;
        // buildMenu may override menuSelected (language menu) and adjusts menuTop to keep the
        // selection visible.
        buildMenu(id);

        // Over the level the level stays visible, so no backdrop is loaded.
        if (!inSubMenu)
            backdrop = loadImage(backdrop, "/seclub.org");

        // No title music over the level or during the first-run language menu; a track already
        // playing continues since playMusic ignores a repeated looping request.
        if (!inSubMenu && !firstRun && musicOn == 1)
            playMusic("/title.mid", 3, true);

        // returnState is taken only when entering from a non-menu state, so nested menus keep the
        // original screen.
        if (screenState != STATE_MENU) {
            returnState = screenState;
            screenState = STATE_MENU;
        }
    }

    private final void buildMenu(int id) {
        // Only toggle items get true; every other item acts after a slide-out.
        for (int i = 0; i < MAX_MENU_ITEMS; i++)
            menuToggle[i] = false;

        int n = 0;
        // Every menu except the pause menu returns to its parent through the stack.
        restoreMenu = true;
        switch (id) {

        case 0:
            // The resume item appears only when some pack has a saved level, giving seven items
            // instead of six.
            if (hasSaves) {
                menuActions[n] = 10;
                menuLabels[n++] = strings[12];
            }

            // Action codes are handled in activateMenuItem: 10 and 11 open the pack list to resume
            // or start, 12 to view high scores, 3 opens the options menu, 13 a list of text pages,
            // 4 shows a text page, 2 asks before quitting.
            menuActions[n] = 11;
            menuLabels[n++] = strings[13];

            menuActions[n] = 12;
            menuLabels[n++] = strings[14];

            menuActions[n] = 3;
            menuLabels[n++] = strings[9];

            menuActions[n] = 13;
            menuLabels[n++] = strings[15];

            menuActions[n] = 4;
            menuLabels[n++] = strings[10];

            menuActions[n] = 2;
            menuLabels[n++] = strings[11];

            hasLeftSoftKey = true;
            hasRightSoftKey = false;
            break;

        case 2:
            // The first item ends the game and records the score (22) when retries are used up,
            // unless this level was itself loaded by a retry; otherwise it retries the level (21).
            if (!retryMode && retries <= 0) {
                menuActions[n] = 22;
                menuLabels[n++] = strings[17];
            } else {
                menuActions[n] = 21;
                menuLabels[n++] = strings[16];
            }

            // Toggle item: switches music without leaving the menu, and its label shows the
            // current setting.
            menuToggle[n] = true;
            menuActions[n] = 62;
            menuLabels[n++] = strings[(musicOn == 1) ? 20 : 21];

            // 25 opens the longer list of text pages, 20 saves and leaves the level.
            menuActions[n] = 25;
            menuLabels[n++] = strings[15];

            menuActions[n] = 20;
            menuLabels[n++] = strings[18];

            hasLeftSoftKey = true;
            hasRightSoftKey = true;
            // The pause menu is drawn over the level and closes back to it instead of popping the
            // stack.
            inSubMenu = true;
            restoreMenu = false;
            break;

        case 6:
            // 60 opens the language menu, 61 toggles music.
            menuActions[n] = 60;
            menuLabels[n++] = strings[19];

            menuToggle[n] = true;
            menuActions[n] = 61;
            menuLabels[n++] = strings[(musicOn == 1) ? 20 : 21];

            hasLeftSoftKey = true;
            hasRightSoftKey = true;
            break;

        case 7:
            // Actions are pack numbers 0..3, and in resume mode packs whose save has level 0 are
            // left out, so an action is the pack id, not the row. loadSlot here overwrites the
            // slot fields; activateMenuItem reloads the chosen pack.
            for (int i = 0; i < 4; i++) {
                if (packListMode == 1) {
                    loadSlot(i);
                    if (slotLevel == 0)
                        continue;
                }

                loadPackInfo(i);

                menuLabels[n] = packName;
                menuActions[n++] = (short) i;
            }

            hasLeftSoftKey = true;
            hasRightSoftKey = true;
            break;

        case 8: {
            int entries = 0;
            int index;
            // Counts entries by their ';' terminators: six for the current table.
            for (int start = 0; (index = LANG_TABLE.indexOf(';', start)) != -1; start = index + 1) {
                entries++;
            }

            int start = 0;
            for (int i = 0; i < entries; i++) {
                int end = LANG_TABLE.indexOf('=', start);

                // E.g. the first entry gives the label ENGLISH (characters 0..6) and the action 8,
                // the offset of en.
                menuLabels[n] = LANG_TABLE.substring(start, end);
                int value = end + 1;

                // the action stores the position of the language code in the table
                menuActions[n++] = (short) value;

                end = LANG_TABLE.indexOf(';', value);

                // The current language is preselected, overriding the selection passed to
                // openMenu.
                if (language.compareTo(LANG_TABLE.substring(value, end)) == 0) {
                    menuSelected = i;
                }
                start = end + 1;
            }

            hasLeftSoftKey = true;
            // No back key on the first run: a language has to be chosen.
            hasRightSoftKey = !firstRun;
            break;
        }

        case 9:
            // Text pages; activateMenuItem maps actions 70..76 to message strings and icon rows.
            menuActions[n] = 70;
            menuLabels[n++] = strings[22];

            menuActions[n] = 75;
            menuLabels[n++] = strings[27];

            menuActions[n] = 76;
            menuLabels[n++] = strings[28];

            hasLeftSoftKey = true;
            hasRightSoftKey = true;
            break;

        case 10:
            menuActions[n] = 70;
            menuLabels[n++] = strings[22];

            menuActions[n] = 71;
            menuLabels[n++] = strings[23];

            menuActions[n] = 72;
            menuLabels[n++] = strings[24];

            menuActions[n] = 73;
            menuLabels[n++] = strings[25];

            menuActions[n] = 74;
            menuLabels[n++] = strings[26];

            menuActions[n] = 75;
            menuLabels[n++] = strings[27];

            menuActions[n] = 76;
            menuLabels[n++] = strings[28];

            hasLeftSoftKey = true;
            hasRightSoftKey = true;
            break;

        default:
            break;
        }

        menuSize = n;

        // Parsed as (contentHeight - rows * 19) >> 1, centring the visible rows; e.g. 193 with 7
        // rows gives 30.
        menuY = contentHeight - Math.min(menuVisibleRows, menuSize) * 19 >> 1;

        // Keeps the selection and the window valid when the menu has fewer items than before, e.g.
        // a shorter pack list.
        if (menuSelected >= n)
            menuSelected = n - 1;

        if (menuTop > menuSelected)
            menuTop = menuSelected;

        if (menuSelected >= menuTop + menuVisibleRows)
            menuTop = menuSelected - menuVisibleRows + 1;

        menuWidth = 0;
        for (int i = 0; i < n; i++) {
            int len = menuLabels[i].length();
            if (len > menuWidth)
                menuWidth = len;
        }
        // Widest label plus one character of margin and 6 pixels of frame; e.g. 10 characters give
        // 83 pixels, raised to 117 on a 176-pixel screen.
        menuWidth = (menuWidth + 1) * CHAR_SPACING + 6;

        menuWidth = Math.max((screenWidth << 1) / 3, menuWidth);
    }

    private final void pushMenu() {
        // Saves the current menu so popMenu can rebuild it with the same scroll position and
        // selection.
        menuStack.push(new Integer(menuId));
        menuStack.push(new Integer(menuTop));
        menuStack.push(new Integer(menuSelected));
    }

    private final void popMenu() {
        // Pops in reverse push order; openMenu rebuilds the labels, so a language change shows up
        // on return.
        menuSelected = ((Integer) menuStack.pop()).intValue();
        menuTop = ((Integer) menuStack.pop()).intValue();
        menuId = ((Integer) menuStack.pop()).intValue();
        openMenu(menuId, menuTop, menuSelected);
    }

    private final boolean updateMenu() {

        // Keys are read only when no slide is running.
        if (transitionState == 0) {
            if (downPressed) {
                downPressed = false;

                // Down on the last item wraps to the first and resets the window.
                if (menuSelected < menuSize - 1) {
                    menuSelected++;

                    if (menuSelected >= menuTop + menuVisibleRows)
                        menuTop++;
                } else {
                    menuSelected = 0;
                    menuTop = 0;
                }
                return true;
            }

            if (upPressed) {
                upPressed = false;

                if (menuSelected > 0) {
                    menuSelected--;

                    if (menuSelected < menuTop)
                        menuTop--;
                } else {
                    // Up on the first item wraps to the last and scrolls to the final page; e.g.
                    // 10 items with 8 rows put menuTop at 2.
                    menuSelected = menuSize - 1;
                    menuTop = menuSize - menuVisibleRows;
                    if (menuTop < 0)
                        menuTop = 0;
                }
                return true;
            }

            if (hasLeftSoftKey && (leftSoftPressed || firePressed)) {
                firePressed = false;
                leftSoftPressed = false;

                // toggle items change in place without leaving the menu
                if (menuToggle[menuSelected]) {
                    return activateMenuItem((short) -1);
                }

                // Items that leave the menu screen also start the curtain closing: pack choices,
                // quitting, the action-4 page and the text pages 70..79. The pause menu and the
                // language menu do not use it.
                if (!inSubMenu && menuId != 8) {
                    short action = menuActions[menuSelected];

                    if (menuId == 7 || action == 2 || action == 4
                            || action >= 70 && action <= 79) {
                        startTransition(false);
                    }
                }

                // The selection runs once the slide-out ends; see the transition branch below.
                setTransition(false, 1);
            } else if (hasRightSoftKey && rightSoftPressed) {
                rightSoftPressed = false;

                // Back is also deferred until the slide-out ends.
                setTransition(false, 2);
                return true;
            }

            return false;
        }

        // A slide is running: count its frames.
        transitionFrames--;

        if (transitionFrames < 0) {
            transitionFrames = 0;

            // After the frames run out, a running curtain is awaited too, so the next screen does
            // not appear mid-wipe.
            if (transitionMode > 0)
                return true;

            if (transitionState == TRANSITION_OUT) {
                // Cleared before acting, since the action may open another menu that starts its
                // own slide-in.
                transitionState = 0;

                switch (transitionAction) {
                case 1:
                    activateMenuItem((short) -1);
                    break;

                case 2:
                    leaveSubMenu();
                    break;

                default:
                    break;
                }
            } else {
                // A finished slide-in just returns to idle.
                transitionState = 0;
            }
        }

        return true;
    }

    private final void setLanguage(short langPos) {
        // langPos is the offset of a code inside LANG_TABLE; e.g. 8 reads up to the ';' at 10 and
        // gives en.
        language = LANG_TABLE.substring(langPos, LANG_TABLE.indexOf(';', langPos));
        loadLang(language);
        saveOptions();
    }

    private final boolean activateMenuItem(short actionId) {
        short action;
        // -1 means the highlighted item's action.
        if (actionId == -1) {
            action = menuActions[menuSelected];
        } else {
            action = actionId;
        }

        // Language menu: its actions are offsets in LANG_TABLE, not action codes.
        if (menuId == 8) {
            setLanguage(action);

            // After the first-run choice the title is shown, as there is no parent menu on the
            // stack to return to.
            if (!firstRun) {
                popMenu();
            } else {
                firstRun = false;
                showTitle();
            }
            return true;
        }

        if (menuId == 7) {
            // Pack list: the action is the pack number.
            selectedPack = action;

            if (packListMode != 2) {
                loadPackInfo(action);

                // Music stops while the level loads and restarts with the in-game track.
                if (musicOn == 1)
                    stopMusic();
                // Reloads the chosen pack's record, since building the list may have read others.
                loadSlot(selectedPack);
                if (packListMode == 0) {
                    startLevel();
                } else {
                    // Resume continues from the level, moves and retries stored in the slot.
                    restoreLevel();
                }

                if (musicOn == 1) {
                    stopMusic();
                    playMusic("/ingame.mid", 2, true);
                }
            } else {
                // Pushed so closing the score page returns to the pack list.
                pushMenu();
                loadSlot(selectedPack);
                showHighscores();
            }
            return true;
        }

        switch (action) {
        case 2:
            // Question dialog; OK destroys the midlet, Cancel repaints the menu.
            if (showDialog(strings[37], DIALOG_QUESTION, false, true))
                midlet.destroyApp(true);
            return true;

        case 3:
            pushMenu();
            openMenu(6, 0, 0);
            return true;

        case 4:
            pushMenu();
            // A text page built from three strings; closing it pops back to this menu.
            showMessage(strings[49] + strings[50] + strings[51], true, -1);
            return true;

        case 10:
            pushMenu();
            packListMode = 1;
            openMenu(7, 0, 0);
            return true;

        case 11:
            pushMenu();
            packListMode = 0;
            openMenu(7, 0, 0);
            return true;

        case 12:
            pushMenu();
            packListMode = 2;
            openMenu(7, 0, 0);
            return true;

        case 13:
            pushMenu();
            openMenu(9, 0, 0);
            return true;

        case 14:
            return leaveSubMenu();

        case 20:
            // Asks first; on OK the progress is written to the slot so it can be resumed later.
            if (showDialog(strings[38], DIALOG_QUESTION, false, true)) {
                // Leaves the pause menu first; restoreMenu is false there, so this only clears
                // inSubMenu and restores the level state.
                leaveSubMenu();

                // Stores the retries left; the level and move total in the slot fields are saved
                // as they are.
                slotRetries = (byte) retries;
                saveSlot(selectedPack);

                if (slotLevel > 0)
                    hasSaves = true;

                unloadLevel();

                startTransition(true);
                // Reopens the menu saved on the stack, with the curtain opening over it.
                popMenu();
            }
            return true;

        case 21:
            leaveSubMenu();
            // A retry costs one and reloads the level without the start message.
            retries--;
            loadLevel(retryMode);
            return true;

        case 22:
            leaveSubMenu();
            // The current level was not finished, so the last completed level is what gets
            // recorded.
            slotLevel = (byte) (currentLevel - 1);
            recordScore();
            unloadLevel();
            showHighscores();
            return true;

        case 25:
            pushMenu();
            openMenu(10, 0, 0);
            return true;

        case 60:
            pushMenu();
            openMenu(8, 0, 0);
            return true;

        case 61:
        case 62:
            // Flips the flag, then starts or stops the track that fits the menu: the title track
            // for the options menu (61), the in-game track for the pause menu (62).
            if (musicOn == 1)
                musicOn = 0;
            else
                musicOn = 1;

            if (musicOn == 1) {
                playMusic((action == 61) ? "/title.mid" : "/ingame.mid",
                        (action == 61) ? 3 : 2, true);
            } else {
                stopMusic();
            }

            saveOptions();

            // The label changes in place; the menu stays open.
            menuLabels[menuSelected] = strings[(musicOn == 1) ? 20 : 21];
            return true;

        case 70:
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
        case 76: {
            pushMenu();
            // -1 means no icons; actions 71..74 add icon sets 0..3 above the text.
            int icons = -1;
            String content;
            if (action == 70) {
                content = strings[42];
            } else if (action == 71) {
                content = strings[43];
                icons = 0;
            } else if (action == 72) {
                content = strings[44];
                icons = 1;
            } else if (action == 73) {
                content = strings[45];
                icons = 2;
            } else if (action == 74) {
                content = strings[46];
                icons = 3;
            } else if (action == 75) {
                content = strings[48];
            } else {
                content = strings[47];
            }

            showMessage(content, true, icons);
            return true;
        }

        default:
            return false;
        }
    }

    private final void setTransition(boolean fade, int action) {
        // fade true slides in, false slides out; each slide lasts TRANSITION_STEPS + 1 updates of
        // the state's update method, and updateMenu reads action when a slide-out ends.
        transitionState = fade ? TRANSITION_IN : TRANSITION_OUT;
        transitionAction = (byte) action;
        transitionFrames = TRANSITION_STEPS;
    }

    private final boolean leaveSubMenu() {
        // Normal menus return to their parent; the pause menu returns straight to the screen below
        // it.
        if (restoreMenu) {
            popMenu();
        } else {
            inSubMenu = false;
            screenState = returnState;
        }
        return true;
    }

    private final void recordScore() {

        // Level 0 means nothing was reached, so no entry is made.
        if (slotLevel > 0) {
            int newEntry = -1;

            // Finds the first rank the result beats: a higher level, or the same level with fewer
            // moves. E.g. level 3 with 45 moves against ranks 5/20, 3/40, 3/50 lands at index 2.
            for (int i = 0; newEntry == -1 && i < MAX_HIGHSCORE; i++) {
                if (slotLevel > highLevels[i]) {
                    newEntry = i;
                } else if (slotLevel == highLevels[i]
                        && slotScore < highScores[i]) {
                    newEntry = i;
                }
            }

            if (newEntry != -1) {
                // Blocking text entry of up to 6 characters, prefilled with the name used last.
                userName = inputText(strings[55], 6, false, -1, -1,
                        userName, false);

                saveOptions();

                // Shifts ranks down from the end, dropping the old last entry; starting at index 8
                // keeps i + 1 within the ten slots.
                for (int i = MAX_HIGHSCORE - 2; i >= newEntry; i--) {
                    highLevels[i + 1] = highLevels[i];
                    highScores[i + 1] = highScores[i];
                    highNames[i + 1] = highNames[i];
                }

                highLevels[newEntry] = slotLevel;
                highScores[newEntry] = slotScore;
                highNames[newEntry] = userName;
            }
        }

        // The game in this pack is over, so its save is cleared while the table is kept.
        slotLevel = 0;

        saveSlot(selectedPack);

        // checkSaves reads every slot and overwrites the fields, so the selected slot is read back
        // afterwards.
        checkSaves();

        loadSlot(selectedPack);
    }

    private final void showHighscores() {
        StringBuffer text = new StringBuffer();

        text.append(strings[52]);
        // In layoutText '##' gives an empty line and a single '#' a line break.
        text.append("##");

        for (int i = 0; i < MAX_HIGHSCORE; i++) {
            // Ranks are padded to two digits: 01. up to 10.
            if (i < 9)
                text.append('0');
            text.append(i + 1);
            text.append(". ");

            text.append(highNames[i]);
            text.append("#");

            text.append(strings[53]);
            // Levels below 10 also get a leading zero.
            if (highLevels[i] < 10)
                text.append('0');
            text.append(highLevels[i]);
            text.append('#');

            text.append(strings[54]);
            text.append(highScores[i]);

            // No empty line after the last rank.
            if (i < 9)
                text.append("##");
        }

        showMessage(text.toString(), true, -1);
    }

    private final void showMessage(String text, boolean returnToMenu, int icons) {
        messageIcons = icons;

        // With icons the text area starts 36 pixels lower and loses that much height.
        layoutText(text, 4 + (icons != -1 ? 36 : 0), screenWidth - 8,
                contentHeight - 8 - (icons != -1 ? 36 : 0));

        messageReturnsToMenu = returnToMenu;

        setTransition(true, -1);

        // Reopening while a message is shown keeps the original return state.
        if (screenState != STATE_MESSAGE) {
            messageReturnState = screenState;
            screenState = STATE_MESSAGE;
        }
    }

    private final boolean updateMessage() {

        if (transitionState == 0) {
            // Up and down are not cleared, so holding a key scrolls one line per tick until the
            // end is reached.
            if (downPressed) {
                if (messageScroll + messageVisibleLines < messageLineCount) {
                    messageScroll++;
                    return true;
                }
            } else if (upPressed) {
                if (messageScroll > 0) {
                    messageScroll--;
                    return true;
                }
            } else if (rightSoftPressed) {
                rightSoftPressed = false;

                setTransition(false, -1);
                return true;
            }
            return false;
        }

        transitionFrames--;

        if (transitionFrames < 0) {
            transitionFrames = 0;

            if (transitionState == TRANSITION_OUT) {
                transitionState = 0;

                messageLines.removeAllElements();

                screenState = messageReturnState;

                // Pages opened from menus return by popping the stack, so a menu entry has to be
                // on it; the curtain opens too unless the menu is over the level.
                if (messageReturnsToMenu) {
                    if (!inSubMenu)
                        startTransition(true);
                    popMenu();
                }
            } else {
                transitionState = 0;
            }
        }
        return true;
    }

    private final void startEnding() {

        if (musicOn == 1)
            playMusic("/cleared.mid", 3, false);

        setTransition(true, -1);

        screenState = STATE_ENDING;
    }

    private final boolean updateSplash() {

        if (transitionState == 0) {
            try {
                // Holds the fully shown splash for 1.5 seconds on the game thread before sliding
                // it out.
                Thread.sleep(1500);
            } catch (Exception e) {
            }

            setTransition(false, -1);
            return true;
        }

        transitionFrames--;
        if (transitionFrames < 0) {
            transitionFrames = 0;

            if (transitionState == TRANSITION_OUT) {
                // Paints the last frame of the slide before the state changes.
                repaintNow();

                screenState = STATE_LOAD;
                // STATE_LOAD makes the next tick run initGame; backdrop is cleared so the title
                // loads its own image.
                backdrop = null;
                return false;
            }
            transitionState = 0;
        }

        return true;
    }

    private final void updateEnding() {

        if (transitionState == 0) {
            if (leftSoftPressed || firePressed) {
                firePressed = false;
                leftSoftPressed = false;

                setTransition(false, -1);
            }
        } else {
            transitionFrames--;
            if (transitionFrames < 0) {
                transitionFrames = 0;

                if (transitionState == TRANSITION_OUT) {
                    // The whole pack was cleared, so the last level itself counts as reached.
                    slotLevel = (byte) currentLevel;
                    recordScore();

                    unloadLevel();

                    showHighscores();
                } else {
                    transitionState = 0;
                }
            }
        }

        // Advances the wave on every tick, also during slides.
        waveFrame = (waveFrame + 1) % WAVE_LENGTH;
    }

    /**
     * Modal dialog with its own 31 ms loop on the calling thread; the game loop stalls until it
     * closes. DIALOG_INFO has only OK; DIALOG_QUESTION has OK and Cancel. Returns true only for
     * OK. The two flags choose, per outcome, whether the previous screen is repainted and a menu
     * faded back in.
     */
    private final boolean showDialog(String message, int type, boolean redrawOnOk,
            boolean redrawOnCancel) {
        int oldState = screenState;
        int dialogStatus = -1;
        byte flicker = 0;
        boolean redraw = false;
        boolean okKey = false, cancelKey = false;

        // The dialog uses the message layout without icons.
        messageIcons = -1;

        screenState = STATE_DIALOG;
        dialogType = type;

        layoutText(message, 4, screenWidth - 8, contentHeight - 8);

        switch (type) {
        case DIALOG_INFO:
            okKey = true;
            break;

        case DIALOG_QUESTION:
            cancelKey = true;
            okKey = true;
            break;

        default:
            break;
        }

        setTransition(true, -1);

        // Painted at once because this thread does not return to run() until the dialog closes.
        repaintNow();

        // the dialog runs its own loop until it is closed
        do {
            long time = System.currentTimeMillis();
            if (transitionState == 0) {
                // Up and down are not cleared, so a held key keeps scrolling.
                if (downPressed) {
                    if (messageScroll + messageVisibleLines < messageLineCount) {
                        messageScroll++;
                        redraw = true;
                    }
                } else if (upPressed) {
                    if (messageScroll > 0) {
                        messageScroll--;
                        redraw = true;
                    }
                } else if (okKey && (leftSoftPressed || firePressed)) {
                    firePressed = false;
                    leftSoftPressed = false;

                    dialogStatus = 0;
                    setTransition(false, -1);
                } else if (cancelKey && rightSoftPressed) {
                    rightSoftPressed = false;

                    dialogStatus = 1;
                    setTransition(false, -1);
                }
            } else {
                transitionFrames--;
                if (transitionFrames < 0) {
                    transitionFrames = 0;
                    transitionState = 0;
                }
                redraw = true;
            }

            // A pending repaint only happens on even values of flicker, so at most one paint per
            // two 31 ms passes, about every 62 ms.
            if (redraw) {
                if (flicker % 2 == 0) {
                    repaintNow();
                    redraw = false;
                }
                flicker++;
            }

            // Same timing as run(): elapsed time plus a 10 ms margin against a 31 ms pass.
            long wait = System.currentTimeMillis() - time + 10;
            if (wait < 31) {
                try {
                    Thread.sleep(31 - wait);
                } catch (Exception e) {
                }
            }
        } while (!exiting && (dialogStatus == -1 || transitionState != 0));

        messageLines.removeAllElements();

        screenState = oldState;

        // When the caller asks, a menu below is slid back in, with the curtain as well unless it
        // is the pause menu, and the screen is repainted.
        if (dialogStatus == 0 && redrawOnOk || dialogStatus == 1 && redrawOnCancel) {
            if (screenState == STATE_MENU) {
                if (!inSubMenu)
                    startTransition(true);
                setTransition(true, 0);
            }
            repaintNow();
        }

        return dialogStatus == 0;
    }

    private final void repaintNow() {
        // serviceRepaints blocks until paint has run, so callers may change screenState right
        // after.
        repaint();
        serviceRepaints();
    }

    private final String inputText(String prompt, int size, boolean digits,
            int posX, int posY, String initial, boolean restore) {
        int oldState = screenState;

        boolean redraw = false;
        boolean done = false;
        String retText = null;

        // Any running slide is cancelled; the input screen has none.
        transitionState = 0;
        transitionFrames = 0;

        // The third keypad row gets umlauts when German strings are loaded, punctuation otherwise.
        if (loadedLanguage.compareTo("de") == 0) {
            keyboardRows[2] = "UVWXYZ \u00c4\u00d6\u00dc";
        } else {
            keyboardRows[2] = "UVWXYZ .-*";
        }

        inputPrompt = prompt;
        inputMaxLen = size;
        inputDigitsOnly = digits;

        inputChars = new char[size];

        // The prefill is padded with spaces or cut to size; the caret sits after the text, or on
        // the last cell when full.
        int ilen = initial.length();
        for (int i = 0; i < size; i++) {
            inputChars[i] = (i < ilen) ? initial.charAt(i) : ' ';
        }
        inputCaret = ilen;
        if (inputCaret >= size)
            inputCaret = size - 1;

        // Digit entry starts on row 3 and row navigation never goes above it.
        int start = digits ? 3 : 0;
        inputCol = 0;
        inputRow = start;
        screenState = STATE_INPUT;

        repaintNow();

        do {
            if (leftPressed) {
                leftPressed = false;

                // Left on a character row steps back one column and wraps to column 9 of the
                // previous row; from the first row it wraps to the delete row 4.
                if (inputRow <= 3) {
                    inputCol--;
                    if (inputCol < 0) {
                        inputCol = 9;
                        inputRow--;
                        if (inputRow < start)
                            inputRow = 4;
                    }
                } else {
                    // On the delete row, left moves to column 9 of the last keypad row.
                    inputRow--;
                    if (inputRow <= 3)
                        inputCol = 9;
                }
                redraw = true;
            } else if (rightPressed) {
                rightPressed = false;

                // Right past column 9 moves to column 0 of the next row; from row 3 this reaches
                // the delete row, and right on the delete row wraps back to the first row.
                if (inputRow <= 3) {
                    inputCol++;
                    if (inputCol > 9) {
                        inputCol = 0;
                        inputRow++;
                    }
                } else {
                    inputRow++;
                    if (inputRow > 4) {
                        inputCol = 0;
                        inputRow = start;
                    }
                }
                redraw = true;
            } else if (upPressed) {
                upPressed = false;
                inputRow--;
                if (inputRow < start)
                    inputRow = 4;
                redraw = true;
            } else if (downPressed) {
                downPressed = false;
                inputRow++;
                if (inputRow > 4)
                    inputRow = start;
                redraw = true;
            } else if (!firePressed && !leftSoftPressed) {
                if (rightSoftPressed) {
                    rightSoftPressed = false;

                    // Text made only of spaces is rejected with an info dialog and entry
                    // continues.
                    for (int i = 0; i < inputMaxLen; i++) {
                        if (inputChars[i] != ' ') {
                            done = true;
                            break;
                        }
                    }
                    if (!done) {
                        showDialog(strings[39], DIALOG_INFO, true, true);
                    } else {
                        // Leading and trailing spaces are trimmed.
                        retText = new String(inputChars).trim();
                    }
                }
            } else {
                leftSoftPressed = false;
                firePressed = false;

                // The delete row gives character 0.
                char c = currentChar();
                if (c > '\0') {
                    inputChars[inputCaret] = c;
                    // When the buffer is full the caret stays on the last cell, so further
                    // characters overwrite it.
                    if (inputCaret < inputMaxLen - 1)
                        inputCaret++;
                    redraw = true;
                } else {
                    // the extra row acts as backspace
                    if (inputChars[inputCaret] == ' ' && inputCaret > 0)
                        inputCaret--;
                    // E.g. AB with the caret on the space at 2 moves back to 1 and clears B; with
                    // the caret on a letter, that letter is cleared and the caret stays.
                    inputChars[inputCaret] = ' ';
                    redraw = true;
                }
            }

            // Sleeps only when nothing changed; after a key press the loop runs again at once.
            if (redraw) {
                repaintNow();
                redraw = false;
            } else {
                try {
                    Thread.sleep(TICK_MS);
                } catch (Exception e) {
                }
            }
        } while (!exiting && !done);

        screenState = oldState;

        inputChars = null;
        // restore repaints the previous screen, sliding a menu back in.
        if (restore) {
            if (screenState == STATE_MENU)
                setTransition(true, 0);
            repaintNow();
        }
        return retText;
    }

    private final char currentChar() {
        // Rows 0..3 give the keypad character; row 4 gives (char) 0, which callers treat as
        // delete.
        if (inputRow <= 3) {
            return keyboardRows[inputRow].charAt(inputCol);
        }
        return (char) (inputRow - 4);
    }

    private final void layoutText(String text, int top, int width, int height) {
        messageWidth = 0;
        messageScroll = 0;
        messageText = text;

        if (messageLines == null) {
            // The Vector is reused across messages.
            messageLines = new Vector(30, 15);
        } else {
            messageLines.removeAllElements();
        }

        // Characters per line after margins; e.g. width 168 allows (168 - 10) / 7 = 22. Lines are
        // 12 pixels apart.
        int maxChars = (width - 4 - 6) / CHAR_SPACING;
        messageVisibleLines = (height - 1) / 12;

        int size = messageText.length();
        int charsInLine = 0;
        int lines = 0;
        int lineStart = 0;
        int i = 0;
        int breakAt = -1;
        while (i < size) {
            char c = messageText.charAt(i);

            charsInLine++;

            // Remembers the last point where the line may break; the break character stays on the
            // current line.
            if (c == ' ' || c == '.' || c == ',' || c == '-' || c == ':'
                    || c == '!' || c == '?' || c == '&') {
                breakAt = i;
            } else if (c == '#') {
                // '#' forces a line break
                charsInLine--;
                breakAt = i;
            }

            // Keeps scanning until the line is full, a '#' is met or the text ends.
            if (charsInLine < maxChars && c != '#' && i < size - 1) {
                i++;
                continue;
            }

            // No break point, or end of text: cut right here, splitting a word if needed.
            if (breakAt == -1 || i >= size - 1)
                breakAt = i;
            int len = breakAt - lineStart + 1;
            char last = messageText.charAt(breakAt);
            // A trailing space or '#' is not drawn.
            if (last == ' ' || last == '#') {
                len--;
            }
            // start in the upper 16 bits, length in bits 8..15
            messageLines.addElement(new Integer(len << 8 | lineStart << 16));

            if (len > messageWidth)
                messageWidth = len;

            i = breakAt + 1;
            // One space after a break is skipped so the next line does not start with it.
            if (i < size && messageText.charAt(i) == ' ') {
                i++;
            }

            lineStart = i;
            breakAt = -1;
            charsInLine = 0;
            lines++;
        }

        // Centres the lines that fit in the area; e.g. height 185 holds 15 lines, and 3 lines
        // start at top + 1 + (185 - 36) / 2 = top + 75.
        messageTop = top + 1 + (height - (messageVisibleLines <= lines ? messageVisibleLines : lines) * 12 >> 1);

        messageAreaTop = top;
        messageAreaHeight = height;
        messageLineCount = lines;

        // Converts the widest line from characters to pixels.
        if (messageWidth > 0)
            messageWidth = CHAR_SPACING * (messageWidth - 1) + CHAR_WIDTH;
    }

    private final int transitionOffset(int value) {

        // Returns how far a slide still has to go, scaled to value: sliding in starts at the full
        // value and eases to 0, sliding out grows from 0 to value. E.g. value 208 with 9 frames
        // left of a slide-in gives 31 * 208 >> 8 = 25.
        switch (transitionState) {
        case 0:
            return 0;

        case TRANSITION_IN:
            return easeTable[transitionFrames] * value >> 8;

        default:
            return easeTable[TRANSITION_STEPS - transitionFrames] * value >> 8;
        }
    }

    private final int drawText(String text, Graphics g, int x, int y,
            boolean center) {
        int len = text.length();
        // Text width is (len - 1) spacings plus one glyph; centring subtracts half of it. The
        // returned value is the left edge used.
        int tWidth = (len - 1) * CHAR_SPACING + CHAR_WIDTH;
        if (center)
            x -= tWidth >> 1;
        int result = x;
        for (int i = 0; i < len; i++) {
            drawChar(g, x, y, text.charAt(i));
            x += CHAR_SPACING;
        }
        return result;
    }

    private final void drawChar(Graphics g, int dstX, int dstY, char c) {
        int accent = -1;
        // Clips to one glyph cell so only the wanted part of the font sheet shows.
        g.setClip(dstX, dstY, CHAR_WIDTH, CHAR_HEIGHT);
        int charNr;
        // Glyph numbers: digits 0..9, letters 10..35, punctuation 36..45, accent bases 46..51.
        // Lowercase, space and anything unlisted draw nothing, but drawText still advances.
        if (c >= '0' && c <= '9') {
            charNr = c - '0';
        } else if (c >= 'A' && c <= 'Z') {
            charNr = 10 + c - 'A';
        } else {
            // accented letters reuse a base glyph plus an accent from the font sheet
            switch (c) {
            case '!':
                charNr = 40;
                break;
            case '\'':
                charNr = 43;
                break;
            case '*':
                charNr = 42;
                break;
            case ',':
                charNr = 37;
                break;
            case '-':
                charNr = 38;
                break;
            case '.':
                charNr = 36;
                break;
            case ':':
                charNr = 39;
                break;
            case '?':
                charNr = 41;
                break;
            case '@':
                charNr = 45;
                break;
            case '\u00a9':
                charNr = 44;
                break;
            case '\u00c0':
                charNr = 46;
                accent = 0;
                break;
            case '\u00c1':
                charNr = 46;
                accent = 4;
                break;
            case '\u00c2':
                charNr = 46;
                accent = 2;
                break;
            case '\u00c3':
                charNr = 46;
                accent = 3;
                break;
            case '\u00c4':
                charNr = 46;
                accent = 1;
                break;
            case '\u00c7':
                charNr = 12;
                accent = 5;
                break;
            case '\u00c8':
                charNr = 47;
                accent = 0;
                break;
            case '\u00c9':
                charNr = 47;
                accent = 4;
                break;
            case '\u00ca':
                charNr = 47;
                accent = 2;
                break;
            case '\u00cb':
                charNr = 47;
                accent = 1;
                break;
            case '\u00cc':
                charNr = 48;
                accent = 0;
                break;
            case '\u00cd':
                charNr = 48;
                accent = 4;
                break;
            case '\u00ce':
                charNr = 48;
                accent = 2;
                break;
            case '\u00cf':
                charNr = 48;
                accent = 1;
                break;
            case '\u00d1':
                charNr = 51;
                accent = 3;
                break;
            case '\u00d2':
                charNr = 49;
                accent = 0;
                break;
            case '\u00d3':
                charNr = 49;
                accent = 4;
                break;
            case '\u00d4':
                charNr = 49;
                accent = 2;
                break;
            case '\u00d6':
                charNr = 49;
                accent = 1;
                break;
            case '\u00d9':
                charNr = 50;
                accent = 0;
                break;
            case '\u00da':
                charNr = 50;
                accent = 4;
                break;
            case '\u00db':
                charNr = 50;
                accent = 2;
                break;
            case '\u00dc':
                charNr = 50;
                accent = 1;
                break;
            default:
                return;
            }
        }

        // The font sheet holds 18 glyphs per row; e.g. glyph 47 is row 2, column 11, at source
        // (66, 18).
        int imgY = charNr / 18;
        int imgX = charNr % 18;
        g.drawImage(fontImage, dstX - imgX * CHAR_WIDTH, dstY - imgY * CHAR_HEIGHT,
                Graphics.LEFT | Graphics.TOP);
        if (accent != -1) {
            // Accents are drawn in a 2-pixel strip above the glyph, accent 5 below it, taken from
            // a two-column grid of 6x2 pieces starting at (96, 18); e.g. accent 4 comes from (96,
            // 22).
            g.setClip(dstX, dstY + (accent != 5 ? -2 : CHAR_HEIGHT), CHAR_WIDTH, 2);
            int accentY = accent / 2;
            int accentX = accent % 2;
            g.drawImage(fontImage, dstX - (96 + accentX * CHAR_WIDTH),
                    dstY + (accent != 5 ? -2 : CHAR_HEIGHT) - (18 + accentY * 2),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    private final void drawMenu(Graphics g) {
        int rows = 0;
        int m = menuTop;
        // While sliding, the menu is moved up by up to a screen height and rows shrink from 19
        // pixels towards 0, so they fold together.
        int top = menuY - transitionOffset(screenHeight);
        int height = 19 - transitionOffset(19);

        // Arrow above the list (source x 17) when items are hidden above.
        if (menuTop > 0)
            drawImageClipped(g, arrowImage, 17, 0, 17, 9,
                    screenWidth - 17 >> 1, top - 9 - 2);

        for (; rows < menuVisibleRows && m < menuSize; m++, rows++) {
            // Boxes are 17 pixels tall on a 19-pixel pitch; the highlighted one uses
            // COLOR_SELECTED.
            drawBox(g, screenWidth - menuWidth >> 1, top, menuWidth, 17,
                    m == menuSelected ? COLOR_SELECTED : COLOR_BOX, COLOR_BORDER);

            drawText(menuLabels[m], g,
                    screenWidth - (menuLabels[m].length() - 1) * CHAR_SPACING - CHAR_WIDTH >> 1,
                    top + 2 + 2, false);
            top += height;
        }
        // Arrow below (source x 0) when items are hidden below.
        if (menuTop + menuVisibleRows < menuSize)
            drawImageClipped(g, arrowImage, 0, 0, 17, 9,
                    screenWidth - 17 >> 1, top + 2);

        drawSoftKeys(g, hasLeftSoftKey ? strings[1] : null, hasRightSoftKey ? strings[2] : null);
    }

    private final void drawSoftKeys(Graphics g, String lsk, String rsk) {
        // Slides the 13-pixel bar down off the screen during transitions.
        int offset = transitionOffset(13);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(COLOR_BOX);
        g.fillRect(0, contentHeight + 2 + offset, screenWidth, 13);

        if (lsk != null)
            drawText(lsk, g, 2, contentHeight + 2 + 2 + offset, false);
        // The right label is right-aligned with a 2-pixel margin.
        if (rsk != null)
            drawText(rsk, g, screenWidth - ((rsk.length() - 1) * CHAR_SPACING + CHAR_WIDTH) - 2,
                    contentHeight + 2 + 2 + offset, false);
    }

    private final void drawProgressBar(Graphics g, boolean vertical, int x,
            int y, int width, int height, int max, int cur, int curSize) {

        // Length per unit in 16.16 fixed point, with the indicator length rounded up; e.g. loading
        // with length 166 and max 5 gives 32.8 pixels per step, and step 2 fills 66.
        int amount = ((height - 2) << 16) / max;
        int indSize = amount * curSize + 0xffff >> 16;
        int offset;

        // Near the end the indicator is pinned to the far end so rounding leaves no gap.
        if (cur < max - curSize)
            offset = amount * cur >> 16;
        else
            offset = height - 2 - indSize;

        g.setColor(COLOR_BORDER);
        if (vertical) {
            g.fillRect(x, y, width, height);

            g.setColor(COLOR_SHADOW);
            g.drawRect(x, y, width - 1, height - 1);

            g.setColor(COLOR_SELECTED);
            g.fillRect(x + 1, y + 1 + offset, width - 2, indSize);
        } else {
            // Horizontal: width and height swap roles, so height is the length along the bar
            // either way.
            g.fillRect(x, y, height, width);

            g.setColor(COLOR_SHADOW);
            g.drawRect(x, y, height - 1, width - 1);

            g.setColor(COLOR_SELECTED);
            g.fillRect(x + 1 + offset, y + 1, indSize, width - 2);
        }
    }

    private final void drawMessageBox(Graphics g, boolean forPopup,
            boolean box) {
        int top = messageTop;
        // Full-screen messages get a scroll bar when lines overflow; popups never do.
        boolean scrollBar = !forPopup && messageLineCount > messageVisibleLines;

        if (box) {
            // Popup box sized to the text plus a 4-pixel margin on each side, moved up with the
            // slide.
            int width = messageWidth + 8;
            int height = messageLineCount * 12 + 8;
            drawBox(g, screenWidth - width >> 1,
                    (contentHeight - height >> 1) - transitionOffset(screenHeight), width,
                    height, COLOR_BOX, COLOR_BORDER);
        }

        if (scrollBar) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // The bar slides off to the right by up to 7 pixels.
            drawProgressBar(g, true, screenWidth - 4 - 6 + transitionOffset(7), top,
                    6, messageVisibleLines * 12 - 3, messageLineCount, messageScroll, messageVisibleLines);
        }

        int line = messageScroll;
        int shift = transitionOffset(screenWidth);
        for (int i = 0; i < messageVisibleLines && line < messageLineCount; i++, line++) {
            int packed = ((Integer) messageLines.elementAt(line)).intValue();
            // Unpacks the start from the upper 16 bits and the length from bits 8..15.
            int start = packed >>> 16 & 0xffff;
            int end = start + (packed >>> 8 & 0xff);

            // Each line is centred; even lines slide in from one side and odd lines from the
            // other.
            int x = 1 + (screenWidth - 2 - (scrollBar ? CHAR_SPACING : 0)
                    - (CHAR_SPACING * (end - start - 1) + CHAR_WIDTH) >> 1)
                    - (i % 2 == 0 ? shift : -shift);
            for (int k = start; k < end; k++) {
                drawChar(g, x, top, messageText.charAt(k));
                x += CHAR_SPACING;
            }
            top += 12;
        }
    }

    private final void drawMessageScreen(Graphics g) {
        // The frame grows from the centre as the slide proceeds.
        int width = screenWidth - transitionOffset(screenWidth);
        int height = contentHeight - transitionOffset(contentHeight);

        drawBox(g, screenWidth - width >> 1, contentHeight - height >> 1,
                width, height, COLOR_BOX, COLOR_BORDER);

        if (messageIcons != -1) {
            // Icons slide down from above into a row 10 pixels from the top.
            int top = 10 - transitionOffset(34);
            int srcX = 0, srcY = 0, stepX = 0, stepY = TILE_SIZE;
            int count = 4;

            // Icon sets come from the tile sheet: 0 four block images side by side from (0, 0), 1
            // the column at x 264 drawn for tiles 21..24, 2 the column at x 240 drawn for tiles
            // 17..20, any other value the two mover frames at x 288.
            switch (messageIcons) {
            case 0:
                stepX = TILE_SIZE;
                stepY = 0;
                break;
            case 1:
                srcX = 264;
                break;
            case 2:
                srcX = 240;
                break;
            default:
                srcX = 288;
                count = 2;
                break;
            }

            // Centres count icons with 6-pixel gaps; each icon is 30 pixels further along.
            int x = 4 + (screenWidth - 8 - TILE_SIZE * count - 6 * (count - 1)) / 2;

            for (int i = 0; i < count; i++) {
                g.setClip(x, top, TILE_SIZE, TILE_SIZE);
                g.drawImage(tiles, x - srcX, top - srcY, Graphics.LEFT
                        | Graphics.TOP);

                srcX += stepX;
                srcY += stepY;
                x += 30;
            }
        }

        drawMessageBox(g, false, false);
    }

    private final void drawSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The splash image drops from above into the centre while sliding in and leaves upwards
        // while sliding out.
        g.drawImage(backdrop, screenWidth >> 1,
                (screenHeight >> 1) - transitionOffset(screenHeight),
                Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void drawEnding(Graphics g) {
        int y = contentHeight - 36 >> 1;

        drawWave(g, strings[35], y, waveFrame);

        y += 24;
        drawWave(g, strings[36], y, waveFrame);
    }

    private final void drawWave(Graphics g, String text, int y, int offset) {
        int amplitude = 4;
        int dY = transitionOffset(screenHeight);
        int size = text.length();

        int wX = screenWidth - (CHAR_SPACING * (size - 1) + CHAR_WIDTH) >> 1;

        for (int i = 0; i < size; i++) {
            char ch = text.charAt(i);

            // Each glyph gets its own phase ch * i; the table value 0..256 becomes 0..4 pixels,
            // then shifted up by 4. E.g. 'A' (65) at i 2 with offset 0 reads entry 130 % 36 = 22,
            // value 226, so 226 * 4 >> 8 = 3 and the glyph sits 1 pixel up.
            drawChar(g, wX, y - dY
                    + (waveTable[(ch * i + offset) % WAVE_LENGTH] * amplitude >> 8)
                    - amplitude, ch);
            wX += CHAR_SPACING;
        }
    }

    private final void drawPopup(Graphics g) {
        drawMessageBox(g, true, true);
        // Only popups waiting for a key show soft keys; timed ones close by themselves.
        if (messageCountdown == -1) {
            drawSoftKeys(g, strings[7], messageRightLabel);
        }
    }

    private final void drawTransition(Graphics g) {
        int step = transitionPos;
        boolean toggle = transitionToggle;

        // The screen is split into 24-pixel bands; each band lags the one before by 1 or 2 pixels
        // alternately, giving a staggered wipe that ends after roughly 25 ticks on a 9-band
        // screen.
        int rows = (screenHeight + TRANSITION_TILE - 1) / TRANSITION_TILE;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);

        switch (transitionMode) {

        // Opening: starting with the bottom band, each black band shrinks to TRANSITION_TILE -
        // step, so lower bands open first.
        case TRANSITION_IN: {
            int y = (rows - 1) * TRANSITION_TILE;
            for (int r = 0; r < rows; r++) {
                g.fillRect(0, y, screenWidth, TRANSITION_TILE - step);

                step -= toggle ? 1 : 2;
                toggle = !toggle;
                if (step < 0)
                    step = 0;
                y -= TRANSITION_TILE;
            }
            // Ends once even the last band's lagged step has reached a full band.
            if (step >= TRANSITION_TILE)
                transitionMode = 0;
            break;
        }

        // Closing: from the top band down, each band fills step pixels.
        case TRANSITION_OUT: {
            int y = 0;
            for (int r = 0; r < rows; r++) {
                g.fillRect(0, y, screenWidth, step);

                step -= toggle ? 1 : 2;
                toggle = !toggle;
                if (step < 0)
                    step = 0;
                y += TRANSITION_TILE;
            }
            if (step >= TRANSITION_TILE)
                transitionMode = 0;
            break;
        }

        default:
            break;
        }
    }

    private final void advanceTransition() {
        // Adds 1 and 2 pixels alternately, 3 pixels every two ticks.
        transitionPos += transitionToggle ? 1 : 2;
        transitionToggle = !transitionToggle;
    }

    private final void startTransition(boolean fadeIn) {
        transitionPos = 0;
        // fadeIn opens the curtain from black; otherwise it closes to black.
        transitionMode = fadeIn ? TRANSITION_IN : TRANSITION_OUT;
        transitionToggle = true;
    }

    private final void drawBox(Graphics g, int x, int y, int width, int height,
            int innerColor, int borderColor) {
        g.setClip(x, y, width, height);

        g.setColor(borderColor);
        // Two overlapping fills cut one pixel off each corner; the inner colour is inset by 2 to 3
        // pixels, with the side lines rounding its corners.
        g.fillRect(x, y + 1, width, height - 2);
        g.fillRect(x + 1, y, width - 2, height);

        g.setColor(innerColor);
        g.fillRect(x + 3, y + 2, width - 6, height - 4);
        g.drawLine(x + 2, y + 3, x + 2, y + height - 4);
        g.drawLine(x + width - 3, y + 3, x + width - 3, y + height - 4);
    }

    private final void drawDialog(Graphics g) {
        drawMessageScreen(g);

        String lsk = null, rsk = null;

        // The left soft key confirms; questions also show a right soft key to cancel.
        switch (dialogType) {
        case DIALOG_INFO:
            lsk = strings[5];
            break;

        case DIALOG_QUESTION:
            lsk = strings[3];
            rsk = strings[4];
            break;

        default:
            break;
        }

        drawSoftKeys(g, lsk, rsk);
    }

    private final void showLoading(String name, int max) {
        loadingMax = max;
        loadingText = name;

        setLoadingStep(0);
    }

    private final void setLoadingStep(int step) {
        int oldState = screenState;

        // Paints the loading screen synchronously from inside long operations, then restores the
        // previous state; the run loop is blocked meanwhile, so nothing else draws.
        screenState = STATE_LOADING;
        loadingStep = step;

        repaintNow();

        screenState = oldState;
    }

    private final void drawLoading(Graphics g) {
        clearScreen(g);

        drawText(loadingText, g, screenWidth >> 1, (screenHeight >> 1) - 12, true);

        g.setClip(0, 0, screenWidth, screenHeight);

        // A horizontal bar 8 pixels thick, 5 pixels from each side, filled from the left in
        // proportion to loadingStep / loadingMax.
        drawProgressBar(g, false, 5, (screenHeight >> 1) + 1, 8,
                screenWidth - 10, loadingMax, 0, loadingStep);
    }

    private final void startLevel() {
        backdrop = null;
        slotLevel = 1;
        slotScore = 0;
        totalMoves = 0;
        currentLevel = 1;
        // A new game starts at level 1 with 10 retries and no moves.
        retries = 10;

        loadLevel(false);
    }

    private final void restoreLevel() {
        backdrop = null;
        // Resumes with the move total, level and retries stored in the slot.
        totalMoves = slotScore;
        currentLevel = slotLevel;
        retries = slotRetries;

        loadLevel(false);
    }

    private final void expandMap() {
        // Pixels by which the screen exceeds the level in each direction.
        int extraX = screenWidth - levelWidth * TILE_SIZE;
        int extraY = screenHeight - levelHeight * TILE_SIZE;

        // A level at least as big as the screen both ways is used as is; its walls still get their
        // shaped pieces.
        if (extraX <= 0 && extraY <= 0) {
            rebuildWalls();
            return;
        }

        // a level smaller than the screen is padded and shown centred
        lockCameraX = extraX >= 0;
        lockCameraY = extraY >= 0;

        if (extraX < 0)
            extraX = 0;
        if (extraY < 0)
            extraY = 0;

        // Padding in tiles per side, so both sides together cover the gap; e.g. a 176-pixel screen
        // and a 5-tile level leave 56 pixels, 3 tiles, +1 and halved gives 2 per side and 9 tiles
        // in all.
        int offsetX = (extraX + TILE_SIZE - 1) / TILE_SIZE + 1 >> 1;
        int offsetY = (extraY + TILE_SIZE - 1) / TILE_SIZE + 1 >> 1;

        int newWidth = levelWidth + (offsetX << 1);
        int newHeight = levelHeight + (offsetY << 1);

        byte[][] newMap = new byte[newHeight][newWidth];

        // isWall(-1, -1) lies outside the grid and returns false, so the padding is empty tiles.
        byte fill = (byte) (isWall(-1, -1) ? 1 : 0);

        for (int i = 0; i < newHeight; i++) {
            for (int j = 0; j < newWidth; j++) {
                newMap[i][j] = fill;
            }
        }

        for (int i = 0; i < levelHeight; i++)
            for (int j = 0; j < levelWidth; j++)
                newMap[i + offsetY][j + offsetX] = levelGrid[i][j];

        levelWidth = newWidth;
        levelHeight = newHeight;

        levelGrid = newMap;

        // Cursor bounds move with the content.
        minCursorX += offsetX;
        maxCursorX += offsetX;
        minCursorY += offsetY;
        maxCursorY += offsetY;

        rebuildWalls();

        // Centres the camera on the padded level, where clampCamera leaves a locked axis; e.g. 9
        // tiles = 216 pixels on a 176-pixel screen gives cameraX 20.
        cameraX = levelWidth * TILE_SIZE - screenWidth >> 1;
        cameraY = levelHeight * TILE_SIZE - screenHeight >> 1;
    }

    private final void loadLevel(boolean retry) {
        int step = 0;
        retryMode = retry;
        backdrop = null;

        // Drops the previous level's object arrays before loading.
        clearLevelObjects();

        // Nine loading steps, reported as each part is ready.
        showLoading(strings[29], 9);

        cursor = loadImage(cursor, "/cursor.png");

        setLoadingStep(++step);

        // Positioned at the requested level; readLevelSafe reads it and closes the stream.
        DataInputStream is = openLevelStream(currentLevel);

        setLoadingStep(++step);

        readLevelSafe(is, false);

        setLoadingStep(++step);

        lockCameraY = false;
        lockCameraX = false;

        // Bounds come from the unpadded grid; expandMap then shifts them by the padding.
        computeBounds();

        expandMap();

        setLoadingStep(++step);

        // Must run after readLevel set the ids and before the images below, which it nulls when
        // their id changed; loadBackground also sets themeId, which the theme check then uses.
        loadLevelArt();

        setLoadingStep(++step);

        tiles = loadImage(tiles, "/tiles" + tilesetId + ".png");
        setLoadingStep(++step);

        walls = loadImage(walls, "/bars" + themeId + ".png");
        setLoadingStep(++step);

        background = loadImage(background, "/back" + themeId + ".png");
        setLoadingStep(++step);

        // Creates the object and mover arrays and removes mover tiles from the grid.
        countObjects();

        computeCameraBounds();
        holding = false;

        // The cursor starts on the middle tile of the padded grid.
        playerX = (levelWidth >> 1) * TILE_SIZE;
        playerY = (levelHeight >> 1) * TILE_SIZE;

        playerVelocityX = 0;
        playerVelocityY = 0;

        levelMoves = 0;

        // The first updateObjects runs the match scan even if nothing moved.
        mapDirty = true;

        scrollOffsetY = 0;
        scrollOffsetX = 0;
        hintTile = -1;

        // The camera follows the cursor, then the whole background window is drawn.
        clampCamera();

        clearBuffer();

        redrawAround(scrollOffsetX + parallaxX, parallaxY);

        setLoadingStep(++step);

        screenState = STATE_GAME;

        // A normal load shows the level number and retries for 32 ticks; value -1 so closing it
        // does not count as a clear.
        if (!retry)
            showLevelMessage(strings[30] + currentLevel + strings[31] + retries, (byte) 32, -1, null);
        else
            showingMessage = false;

        // Restarts music that was stopped when the previous level was cleared.
        if (musicOn == 1 && player != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    private final void loadLevelArt() {

        if (loadedTiles != tilesetId) {
            loadedTiles = tilesetId;
            // Null makes loadImage load the new sheet; the old one stays in imageCache.
            tiles = null;
        }

        if (loadedMap != mapId) {
            loadedMap = mapId;
            // landMap is read again only when the map id changes.
            landMap = null;
        }

        if (landMap == null)
            loadBackground();

        if (loadedTheme != themeId) {
            loadedTheme = themeId;
            walls = null;
            background = null;
        }

        System.gc();
    }

    private final void computeCameraBounds() {
        // Largest camera position that keeps the view inside the level, 0 when the level is
        // smaller than the view.
        cameraXMax = levelWidth * TILE_SIZE - viewWidth;
        cameraYMax = levelHeight * TILE_SIZE - viewHeight;

        if (cameraXMax < 0)
            cameraXMax = 0;
        if (cameraYMax < 0)
            cameraYMax = 0;
    }

    private final void computeBounds() {
        maxCursorY = -1;
        minCursorY = -1;
        maxCursorX = -1;
        minCursorX = -1;

        // the cursor may not leave the area enclosed by wall tiles (1..16)
        for (int i = 1; minCursorY == -1; i++) {
            // Scans rows from row 1 downwards for the first row with an interior tile that is not
            // a wall; the other three loops do the same from the bottom, the left and the right.
            for (int j = 1; minCursorY == -1 && j < levelWidth - 1; j++)
                if (!(levelGrid[i][j] >= 1 && levelGrid[i][j] <= 16))
                    minCursorY = i;
        }

        for (int i = levelHeight - 2; maxCursorY == -1; i--) {
            for (int j = 1; maxCursorY == -1 && j < levelWidth - 1; j++)
                if (!(levelGrid[i][j] >= 1 && levelGrid[i][j] <= 16))
                    maxCursorY = i;
        }

        for (int i = 1; minCursorX == -1; i++) {
            for (int j = 1; minCursorX == -1 && j < levelHeight - 1; j++)
                if (!(levelGrid[j][i] >= 1 && levelGrid[j][i] <= 16))
                    minCursorX = i;
        }

        for (int i = levelWidth - 2; maxCursorX == -1; i--) {
            for (int j = 1; maxCursorX == -1 && j < levelHeight - 1; j++)
                if (!(levelGrid[j][i] >= 1 && levelGrid[j][i] <= 16))
                    maxCursorX = i;
        }
    }

    private final void countObjects() {
        int count = 0;
        blocksLeft = 0;
        objectCount = 0;
        moverCount = 0;

        for (int i = 0; i < levelHeight; i++) {
            for (int j = 0; j < levelWidth; j++) {
                byte tile = levelGrid[i][j];
                // Capacity covers every tile that can become an object: movable blocks 25..34,
                // also counted in blocksLeft, and tiles 17..20 that markMatch can make vanish.
                // objectCount starts at 0 and grows through addObject.
                if (tile >= 25 && tile <= 34) {
                    count++;
                    blocksLeft++;
                } else if (tile >= 17 && tile <= 20) {
                    count++;
                } else if (tile == 35 || tile == 36) {
                    moverCount++;
                }
            }
        }

        objTile = new byte[count];
        objState = new byte[count];
        objTimer = new byte[count];
        objX = new int[count];
        objY = new int[count];
        objSkip = new boolean[count];
        objReplaceTile = new byte[count];
        objStatic = new boolean[count];
        moverX = new int[moverCount];
        moverY = new int[moverCount];
        moverDir = new byte[moverCount];
        moverDelay = new byte[moverCount];

        int m = 0;
        for (int i = 0; i < levelHeight; i++) {
            for (int j = 0; j < levelWidth; j++) {
                byte tile = levelGrid[i][j];
                if (tile == 35 || tile == 36) {
                    moverX[m] = j * TILE_SIZE;
                    moverY[m] = i * TILE_SIZE;
                    // Tile 35 starts moving left, 36 upward; each waits 30 mover updates before
                    // its first step.
                    moverDir[m] = (byte) (tile == 35 ? 2 : 0);
                    moverDelay[m] = 30;

                    // Movers live only in the mover arrays, so their grid cell becomes empty.
                    levelGrid[i][j] = 0;

                    m++;
                }
            }
        }
    }

    private final void unloadLevel() {
        // Drops level data and image fields; the images themselves stay in imageCache.
        levelGrid = null;
        landMap = null;
        tiles = null;
        cursor = null;
        walls = null;
        background = null;

        clearLevelObjects();

        System.gc();
    }

    private final void clearLevelObjects() {
        objTile = null;
        objState = null;
        objTimer = null;
        objX = null;
        objY = null;
        objSkip = null;
        objReplaceTile = null;
        objStatic = null;
        moverX = null;
        moverY = null;
        moverDir = null;
        moverDelay = null;
    }

    private final void loadPackInfo(int id) {
        InputStream is = MicroeditionMapper.getResourceAsStream(getClass(),
                "/pack" + id + ".dat");
        if (is == null) {
            showErrorAndExit();
        }
        DataInputStream stream = new DataInputStream(is);
        try {
            // Pack header: UTF name, then the level count as one byte.
            packName = stream.readUTF();
            packLevelCount = stream.readByte();
        } catch (Exception e) {
            showErrorAndExit();
        }

        try {
            stream.close();
        } catch (IOException ex) {
        }
    }

    private final DataInputStream openLevelStream(int level) {
        DataInputStream stream = null;

        try {
            InputStream is = MicroeditionMapper.getResourceAsStream(
                    getClass(), "/pack" + selectedPack + ".dat");
            if (is == null) {
                showErrorAndExit();
            }
            stream = new DataInputStream(is);

            // Skips the header and every earlier level by reading each one without applying it.
            stream.readUTF();
            stream.readByte();

            for (int i = 1; i < level; i++)
                readLevel(stream, false);
        } catch (Exception e) {
            showErrorAndExit();
        }
        return stream;
    }

    private final void loadBackground() {
        try {
            InputStream is = MicroeditionMapper.getResourceAsStream(getClass(), "/map" + mapId + ".dat");
            if (is == null) {
                showErrorAndExit();
            }
            DataInputStream stream = new DataInputStream(is);

            // Map file: theme id, width and height as bytes, then height rows of width tile
            // numbers.
            themeId = stream.readByte();
            landMapWidth = stream.readByte();
            landMapHeight = stream.readByte();

            landMap = new byte[landMapHeight][landMapWidth];
            for (int i = 0; i < landMapHeight; i++)
                stream.readFully(landMap[i]);
            stream.close();
        } catch (Exception e) {
            showErrorAndExit();
        }
    }

    private final void readLevel(DataInputStream stream, boolean apply)
            throws Exception {
        // Level record: tile set, map, map offsets, width and height as bytes, then width * height
        // tiles row by row.
        byte tileset = stream.readByte();
        byte map = stream.readByte();
        byte mapOffX = stream.readByte();
        byte mapOffY = stream.readByte();
        byte width = stream.readByte();
        byte height = stream.readByte();

        // apply stores the record as the current level; otherwise its tiles are skipped so the
        // stream moves on to the next record.
        if (apply) {
            tilesetId = tileset;
            mapId = map;
            landMapOffX = mapOffX;
            landMapOffY = mapOffY;
            levelWidth = width;
            levelHeight = height;

            levelGrid = null;

            levelGrid = new byte[levelHeight][levelWidth];
            for (int i = 0; i < height; i++) {
                stream.readFully(levelGrid[i]);
            }
        } else {
            int size = width * height;
            // A short skip means the pack ended early.
            if (stream.skipBytes(size) != size) {
                throw new Exception("Error skipping in level pack.");
            }
        }
    }

    private final boolean readLevelSafe(DataInputStream stream, boolean output) {
        boolean result = true;
        try {
            readLevel(stream, true);
        } catch (Exception e) {
            result = false;

            showErrorAndExit();
        } finally {
            try {
                // The stream is closed in every case; a failure exits through the error alert.
                stream.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    private final void drawBgTile(Graphics g, byte tile, int levelTileX,
            int levelTileY, int screenX, int screenY) {
        g.setClip(screenX, screenY, TILE_SIZE, TILE_SIZE);
        // The background sheet is 4 tiles wide: tile 6 is row 1, column 2. The level position
        // parameters are not used, so the result depends only on the tile number.
        int y = tile >> 2;
        g.drawImage(background, screenX - (tile - (y << 2)) * TILE_SIZE, screenY - y * TILE_SIZE,
                Graphics.LEFT | Graphics.TOP);
    }

    private final void updatePlayer() {
        // Camera position before this tick, to tell whether the background edges need redrawing.
        int startX = cameraX;
        int startY = cameraY;

        if (!holding) {
            // New input is taken only when the cursor stands still on a tile.
            if (playerVelocityX == 0 && playerVelocityY == 0) {
                int x = playerX / TILE_SIZE;
                int y = playerY / TILE_SIZE;

                // A direction starts a one-tile move if the cursor stays within its bounds; only
                // one direction is taken per tick, in this order.
                if (leftPressed) {
                    if (x > minCursorX)
                        playerVelocityX = -TILE_SIZE;
                } else if (rightPressed) {
                    if (x < maxCursorX)
                        playerVelocityX = TILE_SIZE;
                } else if (upPressed) {
                    if (y > minCursorY)
                        playerVelocityY = -TILE_SIZE;
                } else if (downPressed) {
                    if (y < maxCursorY)
                        playerVelocityY = TILE_SIZE;
                } else if (firePressed) {
                    firePressed = false;

                    // Fire on a grid block grabs it at once; otherwise the loop below may grab an
                    // object in state 0 nearby and snap the cursor onto it.
                    byte tile = levelGrid[y][x];
                    if (tile < 25 || tile > 34) {
                        // grab a block that is still moving
                        for (int i = 0; i < objectCount; i++) {
                            if (objState[i] == 0 && rectsOverlap(playerX, playerY, 12, 12,
                                    objX[i], objY[i], 12, 12)) {
                                playerX = objX[i];
                                playerY = objY[i];
                                blinkOn = false;
                                holding = true;
                                if (hintTile != -1) {
                                    hintVisible = false;
                                    hintTile = -1;
                                }
                                // Grabbing ends any hint and delays the next one by 48 ticks.
                                hintTimer = 48;
                                break;
                            }
                        }
                    } else {
                        blinkOn = false;
                        holding = true;
                        if (hintTile != -1) {
                            hintVisible = false;
                            hintTile = -1;
                        }
                        hintTimer = 48;
                    }
                }

                // freshPress is true for the move started in the same tick as a new key press,
                // slowing just that first step while a held key then moves fast.
                if (anyKeyPressed) {
                    freshPress = true;
                    anyKeyPressed = false;
                } else {
                    freshPress = false;
                }
            }
        } else if (!leftPressed && !rightPressed) {
            // Holding without left/right: fire or up releases the block and snaps the cursor to
            // the tile it is on.
            if (firePressed || upPressed) {
                firePressed = false;
                holding = false;

                playerX = playerX / TILE_SIZE * TILE_SIZE;
                playerY = playerY / TILE_SIZE * TILE_SIZE;
            }
        } else if (playerX % TILE_SIZE == 0 && playerY % TILE_SIZE == 0) {
            int x = playerX / TILE_SIZE;
            int y = playerY / TILE_SIZE;

            if (levelGrid[y][x] != 0) {
                boolean moveLeft = leftPressed;

                if (canMoveCrate(x, y, moveLeft)) {
                    // skip = true keeps updateObjects from moving it again in this same tick.
                    int i = addObject(x, y, (byte) (moveLeft ? 1 : 2),
                            (byte) 21, (byte) 0, true, true, false);
                    objX[i] += moveLeft ? -3 : 3;

                    playerX = objX[i];

                    // Each push counts as a move.
                    levelMoves++;
                }
            }
        }

        if (playerVelocityX != 0) {
            // 6 pixels per tick normally (4 ticks per tile), 3 while holding or on a fresh press
            // (8 ticks).
            int dx = !holding && !freshPress ? 6 : 3;

            if (playerVelocityX > 0) {
                playerVelocityX -= dx;
                playerX += dx;
            } else {
                playerVelocityX += dx;
                playerX -= dx;
            }
        }

        if (playerVelocityY != 0) {
            int dy = !holding && !freshPress ? 6 : 3;

            if (playerVelocityY > 0) {
                playerVelocityY -= dy;
                playerY += dy;
            } else {
                playerVelocityY += dy;
                playerY -= dy;
            }
        }

        // The camera follows the cursor; the background only needs work when the camera actually
        // moved.
        clampCamera();

        if (cameraX == startX && cameraY == startY)
            return;

        redrawEdges(scrollOffsetX + parallaxX, parallaxY);
    }

    private final void pushPlayer(int x, int y, int dx, int dy) {
        // Drags the cursor along only when it holds the object standing exactly at (x, y).
        if (holding && x == playerX && y == playerY) {
            playerX += dx;
            playerY += dy;
        }
    }

    private final void updateObjects() {
        int i = 0;

        // changed collects anything that should trigger the match scan below.
        boolean changed = mapDirty;
        mapDirty = false;

        while (i < objectCount) {
            // A skipped object waits one tick, then its flag is cleared.
            if (!objSkip[i]) {
                boolean removed = false;
                byte state = objState[i];
                byte timer = objTimer[i];
                int x = objX[i];
                int y = objY[i];

                // States: 1 and 2 slide left and right, 3 marked as matched, 4 vanishing, 5 and 6
                // colour change; state 0 (idle or falling) is handled by settleCrates.
                switch (state) {
                case 1:
                case 2: {
                    int step = state == 1 ? -3 : 3;

                    pushPlayer(x, y, step, 0);

                    x += step;
                    timer -= 3;

                    // After 7 steps of 3 the 24-pixel slide is complete.
                    if (timer <= 0) {
                        state = 0;
                        changed = true;
                    }
                    break;
                }

                case 4:
                    // Vanishing lasts 12 ticks; drawLevel shows frames 1..3 from timer >> 2.
                    timer++;

                    if (timer >= 12) {
                        // Only movable blocks count towards finishing; tiles 17..20 vanish without
                        // changing blocksLeft.
                        if (objTile[i] >= 25 && objTile[i] <= 34) {
                            blocksLeft--;
                        }

                        // removeObject shifts later entries down, so i is not advanced.
                        removeObject(i, false);

                        removed = true;
                        changed = true;
                    }
                    break;

                case 5:
                    timer++;

                    if (timer >= 12) {
                        // Halfway the tile switches to its new colour, then the animation runs
                        // backwards from 11 to 0.
                        objTile[i] = objReplaceTile[i];
                        state = 6;
                        timer = 11;
                    }
                    break;

                case 6:
                    timer--;
                    if (timer <= 0) {
                        state = 0;
                        changed = true;
                    }
                    break;

                default:
                    break;
                }

                if (!removed) {
                    objX[i] = x;
                    objTimer[i] = timer;
                    objState[i] = state;
                    i++;
                }
                continue;
            }

            objSkip[i] = false;
            i++;
        }

        // Movers update every second tick; a block landing back in the grid also triggers the
        // scan.
        boolean mapChanged = changed | updateMovers();
        if (settleCrates()) {
            mapChanged = true;
        }

        if (mapChanged) {
            // Loose blocks with nothing below start falling before matches are checked.
            dropCrates();

            for (int y = 1; y < levelHeight - 1; y++) {
                for (int x = 1; x < levelWidth - 1; x++) {
                    byte tile = levelGrid[y][x];
                    if (tile >= 25 && tile <= 34) {
                        boolean found;
                        // A resting block matches in four directions but not with neighbours
                        // riding a moving platform; a block on a moving platform only matches
                        // vertically, and then with any neighbour.
                        if (!onMovingPlatform(x, y)) {
                            found = markMatch(tile, x - 1, y, true) | markMatch(tile, x + 1, y, true)
                                    | markMatch(tile, x, y - 1, true) | markMatch(tile, x, y + 1, true);
                        } else {
                            found = markMatch(tile, x, y - 1, false) | markMatch(tile, x, y + 1, false);
                        }

                        if (found) {
                            // The block itself is marked too; markMatch leaves grid tiles in
                            // place, so later cells in the same scan still see them and whole
                            // groups are found.
                            markMatch(tile, x, y, false);
                        }
                    }
                }
            }

            for (int j = 0; j < objectCount; j++) {
                // Matched objects leave the grid and start vanishing.
                if (objState[j] == 3) {
                    levelGrid[objY[j] / TILE_SIZE][objX[j] / TILE_SIZE] = 0;
                    objState[j] = 4;
                    objTimer[j] = 0;
                }
            }

            // the checks themselves start the colour change of a block
            for (int y = 1; y < levelHeight - 1; y++) {
                for (int x = 1; x < levelWidth - 1; x++) {
                    byte tile = levelGrid[y][x];
                    // The && chain stops at the first side that finds a changer, so a block takes
                    // the colour of at most one changer per scan, checked left, right, up, down.
                    if (tile >= 25 && tile <= 34 && applyColorChanger(tile, x, y, -1, 0, true) == -1
                            && applyColorChanger(tile, x, y, 1, 0, true) == -1
                            && applyColorChanger(tile, x, y, 0, -1, true) == -1
                            && applyColorChanger(tile, x, y, 0, 1, true) != -1) {
                    }
                }
            }
        }

        // A countdown of -1 keeps the message up until a key is pressed. The value 0 tells
        // updateLevelMessage that the level was cleared.
        if (blocksLeft <= 0) {
            // After this call showingMessage is set, so tick stops running updateObjects and the
            // message is raised once.
            showLevelMessage(strings[32] + currentLevel + strings[33] + levelMoves + strings[34]
                    + (totalMoves + levelMoves), (byte) -1, 0, null);
        }
    }

    private final boolean onMovingPlatform(int tileX, int tileY) {
        boolean moving = false;
        // Walks down through the stack of blocks under the tile; the first empty cell decides: it
        // counts only if a mover stands exactly there with its pause over.
        for (int j = tileY + 1; j < levelHeight; j++) {
            byte tile = levelGrid[j][tileX];

            if (tile == 0) {
                int lx = tileX * TILE_SIZE;
                int ly = j * TILE_SIZE;

                for (int i = 0; i < moverCount; i++) {
                    if (lx == moverX[i] && ly == moverY[i]) {
                        if (moverDelay[i] <= 0)
                            moving = true;
                        return moving;
                    }
                }
                return moving;
            }

            // Any other tile below ends the search with false.
            if (tile < 25 || tile > 34)
                break;
        }

        return moving;
    }

    private final boolean updateMovers() {
        boolean changed = false;

        // Runs on every second call; moverTick alternates between 1 and 0.
        if (moverTick <= 0) {
            for (int i = 0; i < moverCount; i++) {
                byte delay = moverDelay[i];
                // A pausing mover counts its delay down; after reversing it waits 30 updates, 60
                // ticks.
                if (delay <= 0) {
                    boolean blocked = false;
                    byte dir = moverDir[i];
                    int x = moverX[i];
                    int y = moverY[i];

                    // 0 = up, 1 = down, 2 = left, 3 = right
                    switch (dir) {
                    // Up: first climbs the column of blocks and objects resting on the mover to
                    // find the top of the stack; another tile above, a mover, or an object from
                    // another column blocks it.
                    case 0: {
                        boolean sideways = false;
                        int top = y;
                        int col = x / TILE_SIZE;
                        boolean stacked;
                        do {
                            stacked = false;
                            if (top % TILE_SIZE == 0) {
                                int row = top / TILE_SIZE - 1;
                                byte above = levelGrid[row][col];
                                if (above != 0) {
                                    if (above >= 25 && above <= 34) {
                                        stacked = true;
                                    } else {
                                        blocked = true;
                                    }
                                }
                            }
                            if (!stacked && !blocked) {
                                for (int j = 0; j < objectCount; j++) {
                                    if (rectsOverlap(x, top - 3, TILE_SIZE, 3, objX[j], objY[j],
                                            TILE_SIZE, TILE_SIZE)) {
                                        // An object overlapping from a neighbouring column blocks
                                        // without reversing, so the mover waits for it to pass.
                                        if (objX[j] != x) {
                                            blocked = true;
                                            sideways = true;
                                            break;
                                        }
                                        stacked = true;
                                    }
                                }
                            }
                            if (!stacked && !blocked) {
                                for (int j = 0; j < moverCount; j++) {
                                    if (j != i && rectsOverlap(x, top - 3, TILE_SIZE, 3,
                                            moverX[j], moverY[j], TILE_SIZE, TILE_SIZE)) {
                                        blocked = true;
                                        break;
                                    }
                                }
                            }
                            if (stacked) {
                                top -= TILE_SIZE;
                            }
                        } while (stacked && !blocked);

                        // Lifts every member of the stack by 3 pixels, turning grid blocks into
                        // objects first, then the mover itself.
                        if (!blocked) {
                            for (; top < y; top += TILE_SIZE) {
                                boolean moved = false;
                                if (top % TILE_SIZE == 0) {
                                    int row = top / TILE_SIZE;
                                    if (levelGrid[row][col] != 0) {
                                        int k = addObject(col, row, (byte) 0, (byte) 0, (byte) 1, true, false, false);
                                        pushPlayer(objX[k], objY[k], 0, -3);
                                        objY[k] -= 3;
                                        moved = true;
                                    }
                                }
                                if (!moved) {
                                    for (int j = 0; j < objectCount; j++) {
                                        if (objX[j] == x && objY[j] == top) {
                                            pushPlayer(objX[j], objY[j], 0, -3);
                                            objY[j] -= 3;
                                            break;
                                        }
                                    }
                                }
                            }
                            y -= 3;
                            break;
                        }
                        // Blocked from above: reverse to down after a 30-update pause.
                        if (!sideways) {
                            delay = 30;
                            dir = 1;
                            changed = true;
                        }
                        break;
                    }

                    // Down: blocked by a tile, object or mover within 3 pixels below; otherwise
                    // the column of blocks and objects resting on it moves down with it.
                    case 1: {
                        int col = x / TILE_SIZE;
                        if (y % TILE_SIZE == 0) {
                            int row = y / TILE_SIZE + 1;
                            if (levelGrid[row][col] != 0) {
                                blocked = true;
                            }
                        }
                        if (!blocked) {
                            for (int j = 0; j < objectCount; j++) {
                                if (rectsOverlap(x, y + 3, TILE_SIZE, TILE_SIZE, objX[j], objY[j],
                                        TILE_SIZE, TILE_SIZE)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        }
                        if (!blocked) {
                            for (int j = 0; j < moverCount; j++) {
                                if (j != i && rectsOverlap(x, y + 3, TILE_SIZE, TILE_SIZE,
                                        moverX[j], moverY[j], TILE_SIZE, TILE_SIZE)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        }
                        if (!blocked) {
                            int top = y - TILE_SIZE;
                            boolean carried;
                            do {
                                carried = false;
                                if (top % TILE_SIZE == 0) {
                                    int row = top / TILE_SIZE;
                                    byte tile = levelGrid[row][col];
                                    if (tile >= 25 && tile <= 34) {
                                        int k = addObject(col, row, (byte) 0, (byte) 0, (byte) 1, true, false, false);
                                        pushPlayer(objX[k], objY[k], 0, 3);
                                        objY[k] += 3;
                                        carried = true;
                                    }
                                }
                                if (!carried) {
                                    for (int j = 0; j < objectCount; j++) {
                                        if (objX[j] == x && objY[j] == top) {
                                            pushPlayer(objX[j], objY[j], 0, 3);
                                            objY[j] += 3;
                                            carried = true;
                                            break;
                                        }
                                    }
                                }
                                top -= TILE_SIZE;
                            } while (carried);
                            y += 3;
                            break;
                        }
                        // Blocked: reverse to up.
                        delay = 30;
                        dir = 0;
                        changed = true;
                        break;
                    }

                    // Left: blocked by a tile, object or mover in the cell to the left; otherwise
                    // blocks resting on top are carried while each of them can move too.
                    case 2: {
                        int col = x / TILE_SIZE;
                        if (x % TILE_SIZE == 0) {
                            col--;
                            int row = y / TILE_SIZE;
                            if (levelGrid[row][col] != 0) {
                                blocked = true;
                            }
                        }
                        if (!blocked) {
                            for (int j = 0; j < objectCount; j++) {
                                if (rectsOverlap(col * TILE_SIZE, y, TILE_SIZE, TILE_SIZE,
                                        objX[j], objY[j], TILE_SIZE, TILE_SIZE)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        }
                        if (!blocked) {
                            for (int j = 0; j < moverCount; j++) {
                                if (j != i && rectsOverlap(col * TILE_SIZE, y, TILE_SIZE,
                                        TILE_SIZE, moverX[j], moverY[j], TILE_SIZE, TILE_SIZE)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        }
                        if (!blocked) {
                            int top = y;
                            int moverCol = x / TILE_SIZE;
                            boolean carried;
                            do {
                                carried = false;
                                int side = 0;
                                top -= TILE_SIZE;
                                int row = top / TILE_SIZE;
                                if (x % TILE_SIZE == 0) {
                                    byte tile = levelGrid[row][moverCol];
                                    if (tile >= 25 && tile <= 34 && canMoveCrate(moverCol, row, true)) {
                                        int k = addObject(moverCol, row, (byte) 0, (byte) 0, (byte) 0, true, false, false);
                                        pushPlayer(objX[k], objY[k], -3, 0);
                                        objX[k] -= 3;
                                        carried = true;
                                    }
                                    side = -1;
                                }
                                if (!carried) {
                                    for (int j = 0; !carried && j < objectCount; j++) {
                                        if (objX[j] == x && objY[j] == top) {
                                            byte state = objState[j];
                                            if (state != 1 && state != 2 && levelGrid[row][moverCol + side] == 0
                                                    && isPlaceFree(j, x - 3, top)) {
                                                pushPlayer(objX[j], objY[j], -3, 0);
                                                objX[j] -= 3;
                                                carried = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                            } while (carried);
                            // Arriving on a whole tile counts as a map change, i.e. after 8 steps
                            // of 3 pixels.
                            x -= 3;
                            if (x % TILE_SIZE == 0) {
                                changed = true;
                            }
                            break;
                        }
                        delay = 30;
                        dir = 3;
                        changed = true;
                        break;
                    }

                    // Right: the mirror of the left case, checking the cell to the right.
                    case 3: {
                        int col = x / TILE_SIZE;
                        col++;
                        if (x % TILE_SIZE == 0) {
                            int row = y / TILE_SIZE;
                            if (levelGrid[row][col] != 0) {
                                blocked = true;
                            }
                        }
                        if (!blocked) {
                            for (int j = 0; j < objectCount; j++) {
                                if (rectsOverlap(col * TILE_SIZE, y, TILE_SIZE, TILE_SIZE,
                                        objX[j], objY[j], TILE_SIZE, TILE_SIZE)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        }
                        if (!blocked) {
                            for (int j = 0; j < moverCount; j++) {
                                if (j != i && rectsOverlap(col * TILE_SIZE, y, TILE_SIZE,
                                        TILE_SIZE, moverX[j], moverY[j], TILE_SIZE, TILE_SIZE)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        }
                        if (!blocked) {
                            int top = y;
                            int moverCol = x / TILE_SIZE;
                            boolean carried;
                            do {
                                carried = false;
                                top -= TILE_SIZE;
                                int row = top / TILE_SIZE;
                                if (x % TILE_SIZE == 0) {
                                    byte tile = levelGrid[row][moverCol];
                                    if (tile >= 25 && tile <= 34 && canMoveCrate(moverCol, row, false)) {
                                        int k = addObject(moverCol, row, (byte) 0, (byte) 0, (byte) 0, true, false, false);
                                        pushPlayer(objX[k], objY[k], 3, 0);
                                        objX[k] += 3;
                                        carried = true;
                                    }
                                }
                                if (!carried) {
                                    for (int j = 0; !carried && j < objectCount; j++) {
                                        if (objX[j] == x && objY[j] == top) {
                                            byte state = objState[j];
                                            if (state != 1 && state != 2 && levelGrid[row][moverCol + 1] == 0
                                                    && isPlaceFree(j, x + 3, top)) {
                                                pushPlayer(objX[j], objY[j], 3, 0);
                                                objX[j] += 3;
                                                carried = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                            } while (carried);
                            x += 3;
                            if (x % TILE_SIZE == 0) {
                                changed = true;
                            }
                            break;
                        }
                        delay = 30;
                        dir = 2;
                        changed = true;
                        break;
                    }

                    default:
                        break;
                    }
                    moverX[i] = x;
                    moverY[i] = y;
                    moverDir[i] = dir;
                } else {
                    delay--;
                }
                moverDelay[i] = delay;
            }
            moverTick = 1;
        } else {
            moverTick--;
        }
        return changed;
    }

    private final boolean settleCrates() {
        boolean mapChanged = false;
        int i = 0;

        while (i < objectCount) {
            // Tiles 17..20 never fall.
            if (objStatic[i]) {
                i++;
                continue;
            }
            if (!objSkip[i]) {
                boolean floor = false;
                boolean removed = false;
                int x = objX[i];
                int y = objY[i];

                // On a row boundary the cell below supports the object; one straddling two columns
                // also rests on the right-hand cell below.
                if (y % TILE_SIZE == 0) {
                    int tileX = x / TILE_SIZE;
                    int tileY = y / TILE_SIZE + 1;
                    if (levelGrid[tileY][tileX] == 0) {
                        if (x % TILE_SIZE != 0 && levelGrid[tileY][tileX + 1] != 0) {
                            floor = true;
                        }
                    } else {
                        floor = true;
                    }
                }

                // Otherwise another object or a mover within 3 pixels below supports it.
                if (!floor) {
                    for (int j = 0; j < objectCount; j++) {
                        if (i != j && rectsOverlap(x, y + 3, TILE_SIZE, TILE_SIZE, objX[j],
                                objY[j], TILE_SIZE, TILE_SIZE)) {
                            floor = true;
                            break;
                        }
                    }
                }

                if (!floor) {
                    for (int j = 0; j < moverCount; j++) {
                        if (rectsOverlap(x, y + 3, TILE_SIZE, TILE_SIZE, moverX[j], moverY[j],
                                TILE_SIZE, TILE_SIZE)) {
                            floor = true;
                            break;
                        }
                    }
                }

                if (floor) {
                    // A supported idle object on a whole tile goes back into the grid, which
                    // counts as a map change.
                    if (objState[i] == 0 && x % TILE_SIZE == 0 && y % TILE_SIZE == 0) {
                        removed = true;
                        removeObject(i, true);
                        mapChanged = true;
                    }
                } else {
                    // Unsupported objects fall 3 pixels per tick, dragging a holding cursor with
                    // them.
                    pushPlayer(x, y, 0, 3);
                    y += 3;
                }

                if (!removed) {
                    objY[i] = y;
                    i++;
                }
                continue;
            }

            objSkip[i] = false;
            i++;
        }

        return mapChanged;
    }

    private final boolean dropCrates() {
        boolean mapChanged = false;

        // Scans from the bottom row up, skipping the border: a grid block over an empty cell with
        // no object or mover right below starts to fall, taking the blocks stacked above it along.
        for (int i = levelHeight - 2; i > 0; i--) {
            int y = i * TILE_SIZE;

            for (int j = 1; j < levelWidth - 1; j++) {
                byte tile = levelGrid[i][j];
                if (tile >= 25 && tile <= 34 && levelGrid[i + 1][j] == 0) {
                    int x = j * TILE_SIZE;

                    boolean supported = false;
                    for (int k = 0; !supported && k < objectCount; k++) {
                        if (rectsOverlap(x, y + 3, TILE_SIZE, TILE_SIZE, objX[k], objY[k],
                                TILE_SIZE, TILE_SIZE))
                            supported = true;
                    }

                    if (!supported) {
                        boolean onMover = false;
                        for (int k = 0; !onMover && k < moverCount; k++) {
                            if (rectsOverlap(x, y + 3, TILE_SIZE, TILE_SIZE, moverX[k], moverY[k],
                                    TILE_SIZE, TILE_SIZE))
                                onMover = true;
                        }

                        if (!onMover) {
                            // Converted with state 0 so settleCrates keeps it falling; it moves
                            // its first 3 pixels now.
                            int index = addObject(j, i, (byte) 0, (byte) 0, (byte) 0, true, false, false);
                            pushPlayer(objX[index], objY[index], 0, 3);
                            objY[index] += 3;

                            // the blocks stacked above fall along
                            int above = i - 1;
                            boolean stacked;
                            do {
                                stacked = false;
                                byte side = levelGrid[above][j];
                                if (side >= 25 && side <= 34) {
                                    int k = addObject(j, above, (byte) 0, (byte) 0, (byte) 0, true, false, false);
                                    pushPlayer(objX[k], objY[k], 0, 3);
                                    objY[k] += 3;
                                    stacked = true;
                                }
                                above--;
                            } while (stacked);

                            mapChanged = true;
                        }
                    }
                }
            }
        }

        return mapChanged;
    }

    private final void updateHint() {
        // No hints while a block is held.
        if (holding)
            return;

        if (hintTimer > 0) {
            hintTimer--;
        } else if (hintTile == -1) {
            boolean found = false;
            // Picks a random block colour 25..34 and looks for it among the visible tiles.
            hintTile = Math.abs(random.nextInt()) % 10 + 25;
            hintVisible = true;

            int minX = cameraX / TILE_SIZE;
            int minY = cameraY / TILE_SIZE;
            int maxX = minX + viewTileWidth;
            int maxY = minY + viewTileHeight;

            if (minX < 0)
                minX = 0;
            if (maxX >= levelWidth)
                maxX = levelWidth - 1;
            if (minY < 0)
                minY = 0;
            if (maxY >= levelHeight)
                maxY = levelHeight - 1;

            for (int cy = minY; !found && cy <= maxY; cy++) {
                for (int cx = minX; !found && cx <= maxX; cx++) {
                    if (levelGrid[cy][cx] == hintTile) {
                        found = true;
                    }
                }
            }

            // Found: highlighted for 4 ticks, then hidden for 48 by the else branch below. Not
            // found: try again in 12 ticks.
            if (found) {
                hintTimer = 4;
            } else {
                hintTile = -1;
                hintTimer = 12;
                hintVisible = false;
            }
        } else {
            hintVisible = false;
            hintTile = -1;
            hintTimer = 48;
        }
    }

    private final boolean markMatch(byte tile, int tileX, int tileY,
            boolean checkPlatform) {
        byte t = levelGrid[tileY][tileX];
        // A neighbour matches when it is the same block, or a tile 17..20 whose value plus 8
        // equals it; e.g. tile 18 matches block 26.
        if (t != tile && (t < 17 || t > 20 || t + 8 != tile)) {
            return false;
        }

        if (checkPlatform && onMovingPlatform(tileX, tileY))
            return false;

        // A held block that matches is released and pending left/right input is dropped.
        if (holding && playerX == tileX * TILE_SIZE && playerY == tileY * TILE_SIZE) {
            holding = false;
            rightPressed = false;
            leftPressed = false;
        }

        // State 3 marks it while the grid tile stays until updateObjects clears marked cells;
        // tiles 17..20 become static objects so they do not fall.
        addObject(tileX, tileY, (byte) 3, (byte) 0, (byte) 0, false, false, t != tile);
        return true;
    }

    private final byte applyColorChanger(byte tile, int levelTileX,
            int levelTileY, int dx, int dy, boolean apply) {
        byte changer = levelGrid[levelTileY + dy][levelTileX + dx];
        // A changer 21..24 next to a block of another colour turns it into changer + 8; e.g.
        // changer 22 makes block 30. With apply the change starts as a state-5 object.
        if (changer >= 21 && changer <= 24 && changer + 8 != tile) {
            byte newTile = (byte) (changer + 8);
            if (apply) {
                addObject(levelTileX, levelTileY, (byte) 5, (byte) 0, newTile, true, false, false);
            }
            return newTile;
        }
        return -1;
    }

    private final boolean canMoveCrate(int levelTileX, int levelTileY,
            boolean dirLeft) {
        int destTile = levelTileX + (dirLeft ? -1 : 1);
        // The target cell must be empty when it lies inside the grid, and no object or mover may
        // overlap it.
        if (destTile >= 0 && destTile < levelWidth && levelGrid[levelTileY][destTile] != 0) {
            return false;
        }

        int destX = destTile * TILE_SIZE;
        int destY = levelTileY * TILE_SIZE;

        for (int i = 0; i < objectCount; i++) {
            if (rectsOverlap(destX, destY, TILE_SIZE, TILE_SIZE, objX[i], objY[i], TILE_SIZE,
                    TILE_SIZE))
                return false;
        }

        for (int i = 0; i < moverCount; i++) {
            if (rectsOverlap(destX, destY, TILE_SIZE, TILE_SIZE, moverX[i], moverY[i], TILE_SIZE,
                    TILE_SIZE))
                return false;
        }
        return true;
    }

    private final boolean isPlaceFree(int index, int x, int y) {
        // True when no object other than index, and no mover, overlaps the tile-sized rectangle at
        // (x, y).
        for (int i = 0; i < objectCount; i++) {
            if (i != index && rectsOverlap(x, y, TILE_SIZE, TILE_SIZE, objX[i], objY[i],
                    TILE_SIZE, TILE_SIZE))
                return false;
        }

        for (int i = 0; i < moverCount; i++) {
            if (rectsOverlap(x, y, TILE_SIZE, TILE_SIZE, moverX[i], moverY[i], TILE_SIZE,
                    TILE_SIZE))
                return false;
        }
        return true;
    }

    private final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
            int y2, int w2, int h2) {
        // Edges are inclusive, so rectangles that only touch do not overlap: x 0 with width 24
        // ends at 23 and misses one starting at 24.
        int rX1 = x1 + w1 - 1;
        int rX2 = x2 + w2 - 1;
        int rY1 = y1 + h1 - 1;
        int rY2 = y2 + h2 - 1;

        if (rY1 < y2)
            return false;
        if (y1 > rY2)
            return false;
        if (rX1 < x2)
            return false;
        if (x1 > rX2)
            return false;

        return true;
    }

    private final int addObject(int levelTileX, int levelTileY, byte state,
            byte timer, byte replaceTile, boolean clearTile, boolean skip,
            boolean isStatic) {
        // The grid tile is read before it may be cleared, and the object keeps it.
        byte tile = levelGrid[levelTileY][levelTileX];

        // an existing object on this tile only gets its state updated
        for (int i = 0; i < objectCount; i++) {
            if (objTile[i] == tile && objX[i] / TILE_SIZE == levelTileX
                    && objY[i] / TILE_SIZE == levelTileY) {
                objState[i] = state;
                objTimer[i] = timer;
                objSkip[i] = skip;
                objReplaceTile[i] = replaceTile;
                objStatic[i] = isStatic;
                return i;
            }
        }

        // clearTile takes the block out of the grid; markMatch passes false so the tile stays
        // until the match pass clears it.
        if (clearTile)
            levelGrid[levelTileY][levelTileX] = 0;

        int x = levelTileX * TILE_SIZE;
        int y = levelTileY * TILE_SIZE;
        int index;

        for (index = 0; index < objectCount && (levelTileX != objX[index] >> 24 || y <= objY[index]); index++) {
        }

        // Later entries shift up one place to make room; the arrays need spare capacity from
        // countObjects.
        for (int j = objectCount; j > index; j--) {
            objTile[j] = objTile[j - 1];
            objState[j] = objState[j - 1];
            objTimer[j] = objTimer[j - 1];
            objSkip[j] = objSkip[j - 1];
            objReplaceTile[j] = objReplaceTile[j - 1];
            objStatic[j] = objStatic[j - 1];
            objX[j] = objX[j - 1];
            objY[j] = objY[j - 1];
        }

        objTile[index] = tile;
        objState[index] = state;
        objTimer[index] = timer;
        objSkip[index] = skip;
        objReplaceTile[index] = replaceTile;
        objStatic[index] = isStatic;
        objX[index] = x;
        objY[index] = y;

        objectCount++;
        return index;
    }

    private final void removeObject(int number, boolean restoreTile) {
        int levelTileX = objX[number] / TILE_SIZE;
        int levelTileY = objY[number] / TILE_SIZE;

        // restoreTile puts the object's tile back into the grid cell it covers, as settleCrates
        // does when a block lands.
        if (restoreTile)
            levelGrid[levelTileY][levelTileX] = objTile[number];

        for (int i = number; i < objectCount - 1; i++) {
            objTile[i] = objTile[i + 1];
            objState[i] = objState[i + 1];
            objTimer[i] = objTimer[i + 1];
            objSkip[i] = objSkip[i + 1];
            objReplaceTile[i] = objReplaceTile[i + 1];
            objStatic[i] = objStatic[i + 1];
            objX[i] = objX[i + 1];
            objY[i] = objY[i + 1];
        }

        objectCount--;
    }

    private final void clampCamera() {
        if (!lockCameraX) {
            // Centres the view on the middle of the cursor tile (12 pixels in); e.g. cursor x 240
            // and view 176 give 164 before clamping.
            cameraX = playerX + 12 - (viewWidth >> 1);
            if (cameraX < 0)
                cameraX = 0;
            else if (cameraX > cameraXMax)
                cameraX = cameraXMax;

            // The background moves at half the camera speed.
            parallaxX = cameraX >> 1;
        }

        if (!lockCameraY) {
            cameraY = playerY + 12 - (viewHeight >> 1);
            if (cameraY < 0)
                cameraY = 0;
            else if (cameraY > cameraYMax)
                cameraY = cameraYMax;

            parallaxY = cameraY >> 1;
        }
    }

    private final boolean toggleBlink() {
        // Flips blinkOn every 16 calls while not holding and reports the change; while holding the
        // cursor frame stays fixed.
        if (!holding && --blinkCounter <= 0) {
            blinkOn = !blinkOn;
            blinkCounter = 16;
            return true;
        }
        return false;
    }

    /**
     * Runs while a level message is up. A positive countdown closes the message by itself.
     * Otherwise fire or the left soft key closes it, and the right soft key, when it has a label,
     * closes it with messageValue raised by one.
     */
    private final boolean updateLevelMessage() {

        if (transitionState == 0) {
            // Timed messages ignore keys.
            if (messageCountdown > 0) {
                if (--messageCountdown <= 0) {
                    setTransition(false, -1);
                    return true;
                }
            } else {
                if (leftSoftPressed || firePressed) {
                    firePressed = false;
                    leftSoftPressed = false;

                    setTransition(false, -1);
                    return true;
                }
                if (messageRightLabel != null && rightSoftPressed) {
                    messageValue++;
                    rightSoftPressed = false;

                    setTransition(false, -1);
                    return true;
                }
            }
            return false;
        }

        transitionFrames--;
        if (transitionFrames < 0) {
            transitionFrames = 0;

            if (transitionState == TRANSITION_OUT) {
                transitionState = 0;

                showingMessage = false;

                messageLines.removeAllElements();

                switch (screenState) {
                case STATE_GAME:
                    // Only value 0, a cleared level, does anything on closing.
                    switch (messageValue) {
                    case 0:
                        if (!retryMode) {
                            // every fifth level grants an extra retry
                            if (currentLevel % 5 == 0) {
                                retries++;
                            }

                            // The score is the sum of moves of finished levels.
                            totalMoves += levelMoves;

                            slotScore = (short) totalMoves;
                            slotRetries = (byte) retries;

                            if (musicOn == 1 && player != null) {
                                try {
                                    // Music pauses between levels; loadLevel starts it again.
                                    player.stop();
                                } catch (Exception e) {
                                }
                            }

                            // The next level is saved as reached before loading it, so resuming
                            // starts there; after the pack's last level the ending runs instead.
                            if (currentLevel < packLevelCount) {
                                currentLevel++;
                                slotLevel = (byte) currentLevel;
                                saveSlot(selectedPack);
                                loadLevel(false);
                            } else {
                                startEnding();
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
            } else {
                transitionState = 0;
            }
        }
        return true;
    }

    /**
     * A countdown above 0 closes the message after that many ticks, while -1 waits for a key.
     * updateLevelMessage checks value when the message closes. A null rightLabel means there is no
     * right soft key.
     */
    private final void showLevelMessage(String message, byte countdown,
            int value, String rightLabel) {
        layoutText(message, 4, screenWidth - 8, contentHeight - 8);

        messageCountdown = countdown;
        messageValue = (byte) value;
        messageRightLabel = rightLabel;

        showingMessage = true;
        // Action 0 does nothing special when read; the popup slides in.
        setTransition(true, 0);
        // Painted at once because loadLevel and updateObjects run inside a tick.
        repaintNow();
    }

    private final void drawPlayer(Graphics g) {
        // The cursor sheet has two 24-pixel frames side by side, chosen by blinkOn.
        drawImageClipped(g, cursor, blinkOn ? TILE_SIZE : 0, 0, TILE_SIZE, TILE_SIZE,
                playerX - cameraX, playerY - cameraY);
    }

    private final void drawLevel(Graphics g) {
        // Only tiles under the view are drawn, clamped to the grid.
        int startX = cameraX / TILE_SIZE;
        int startY = cameraY / TILE_SIZE;
        int endX = startX + viewTileWidth;
        int endY = startY + viewTileHeight;

        if (startX < 0)
            startX = 0;
        if (endX >= levelWidth)
            endX = levelWidth - 1;
        if (startY < 0)
            startY = 0;
        if (endY >= levelHeight)
            endY = levelHeight - 1;

        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
                byte t = levelGrid[y][x];
                if (t != 0) {
                    if (t <= 16) {
                        // walls 1..16 come from the theme's bar sheet
                        byte index = (byte) (t - 1);
                        int row = index >> 3;
                        drawImageClipped(g, walls, (index - (row << 3)) * TILE_SIZE, row * TILE_SIZE,
                                TILE_SIZE, TILE_SIZE, x * TILE_SIZE - cameraX, y * TILE_SIZE - cameraY);
                    } else if (t <= 20) {
                        // Tiles 17..20 come from the column at x 240 of the tile sheet, changers
                        // 21..24 from x 264.
                        drawImageClipped(g, tiles, 240, (t - 17) * TILE_SIZE, TILE_SIZE,
                                TILE_SIZE, x * TILE_SIZE - cameraX, y * TILE_SIZE - cameraY);
                    } else if (t <= 24) {
                        drawImageClipped(g, tiles, 264, (t - 21) * TILE_SIZE, TILE_SIZE,
                                TILE_SIZE, x * TILE_SIZE - cameraX, y * TILE_SIZE - cameraY);
                    } else {
                        // Blocks use column t - 25; the hinted colour shows its second frame.
                        int frame;
                        if (t == hintTile && hintVisible) {
                            frame = 1;
                        } else {
                            frame = 0;
                        }
                        drawImageClipped(g, tiles, (t - 25) * TILE_SIZE, frame * TILE_SIZE, TILE_SIZE,
                                TILE_SIZE, x * TILE_SIZE - cameraX, y * TILE_SIZE - cameraY);
                    }
                }
            }
        }

        for (int i = 0; i < moverCount; i++) {
            byte dir = moverDir[i];
            int frame;
            // Vertical movers show frame 1, horizontal ones frame 0.
            if (dir != 0 && dir != 1) {
                frame = 0;
            } else {
                frame = 1;
            }
            drawImageClipped(g, tiles, 288, frame * TILE_SIZE, TILE_SIZE, TILE_SIZE,
                    moverX[i] - cameraX, moverY[i] - cameraY);
        }

        for (int i = 0; i < objectCount; i++) {
            byte tile = objTile[i];
            byte state = objState[i];
            byte column;
            // Tiles 17..20 use the block column of tile + 8, so a vanishing 17 looks like block
            // 25.
            if (tile >= 25 && tile <= 34) {
                column = (byte) (tile - 25);
            } else {
                column = (byte) (tile + 8 - 25);
            }

            int frame;
            // Animated states pick frames 1..3 from timer >> 2; others use frame 0.
            if (state != 4 && state != 5 && state != 6) {
                frame = 0;
            } else {
                frame = 1 + (objTimer[i] >> 2);
            }

            drawImageClipped(g, tiles, column * TILE_SIZE, frame * TILE_SIZE, TILE_SIZE, TILE_SIZE,
                    objX[i] - cameraX, objY[i] - cameraY);
        }
    }

    private final void drawInput(Graphics g) {
        int sep = 3;
        int rowSep = 3;
        // Centres prompt, text box and keypad vertically; digit entry has one keypad row instead
        // of four.
        int top = contentHeight - (36 + (inputDigitsOnly ? 2 : 5) * CHAR_HEIGHT
                + (inputDigitsOnly ? 4 : 7) * rowSep + 7) >> 1;

        drawText(inputPrompt, g, screenWidth >> 1, top, true);
        top += 18;

        g.setClip(0, 0, screenWidth, screenHeight);
        // The box fits inputMaxLen glyphs plus padding; e.g. 6 characters give 35 + 6 + 6 = 47
        // pixels.
        int boxWidth = CHAR_SPACING * (inputMaxLen - 1) + CHAR_WIDTH + 4 + 2;
        int x = screenWidth - boxWidth >> 1;

        g.setColor(COLOR_BOX);
        g.fillRect(x + 1, top + 1, boxWidth - 2, 11);

        g.setColor(COLOR_BORDER);
        g.drawRect(x, top, boxWidth - 1, 12);

        g.setColor(COLOR_SELECTED);
        // Highlight of the caret cell, 8 pixels wide.
        g.fillRect(x + 2 + inputCaret * CHAR_SPACING, top + 1, 8, 11);

        drawText(new String(inputChars), g, x + 2 + 1, top + 2, false);

        top += 19;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(COLOR_BOX);
        // The keypad is 10 glyphs of 6 pixels with 3-pixel gaps: 93 pixels.
        int width = 60 + 11 * sep;
        int height = (inputDigitsOnly ? 2 : 5) * CHAR_HEIGHT
                + (inputDigitsOnly ? 4 : 7) * rowSep + 3;
        int padX = screenWidth - width >> 1;
        int padTop = top;
        g.fillRect(padX, top, width, height);

        g.setColor(COLOR_BORDER);
        g.drawRect(padX, top, width - 1, height - 1);

        // Divider above the delete row.
        int dividerY = top + (inputDigitsOnly ? 1 : 4) * CHAR_HEIGHT
                + (inputDigitsOnly ? 2 : 5) * rowSep + 1;
        g.drawLine(padX, dividerY, padX + width - 1, dividerY);

        int y = top + (1 + rowSep);
        for (int i = inputDigitsOnly ? 3 : 0; i < 4; i++) {
            int cx = padX + sep;
            for (int j = 0; j < 10; j++) {
                drawChar(g, cx, y, keyboardRows[i].charAt(j));
                cx += CHAR_WIDTH + sep;
            }
            y += CHAR_HEIGHT + rowSep;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(COLOR_SELECTED);
        char c = currentChar();
        if (c > '\0') {
            // Highlight behind the selected key; the delete row gets its own highlight in the else
            // branch.
            int cx = padX + (sep + inputCol * (CHAR_WIDTH + sep));
            int cy = padTop + 1 + rowSep + (inputDigitsOnly ? inputRow - 3 : inputRow) * (CHAR_HEIGHT + rowSep);

            g.fillRect(cx - 2, cy - 2, 10, 13);

            g.setColor(COLOR_SELECTED);
            g.drawRect(cx - 2, cy - 2, 9, 12);
            drawChar(g, cx, cy, c);
        } else {
            // the row below the divider is the delete key
            g.fillRect(padX + 1, dividerY + 1, width - 2, CHAR_HEIGHT + (rowSep << 1));

            g.setColor(COLOR_SELECTED);
            g.drawRect(padX + 1, dividerY + 1, width - 3, CHAR_HEIGHT + (rowSep << 1) - 1);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // Label of the delete row.
        drawText(strings[8], g, screenWidth >> 1, dividerY + 1 + rowSep, true);
        drawSoftKeys(g, strings[1], strings[6]);
    }

    private final RecordStore openStore(String file, boolean quiet) {
        RecordStore store = null;
        try {
            // false never creates the store, so a missing store returns null.
            store = RecordStore.openRecordStore(file, false);
        } catch (Exception e) {
            if (!quiet)
                showDialog(strings[41], DIALOG_INFO, true, true);
        }
        return store;
    }

    private final void closeStore(RecordStore store, boolean quiet) {
        if (store == null)
            return;
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            if (!quiet)
                showDialog(strings[40], DIALOG_INFO, true, true);
        }
    }

    private final boolean deleteStore(String file, boolean quiet) {
        try {
            RecordStore.deleteRecordStore(file);
            return true;
        } catch (Exception e) {
            if (!quiet)
                showDialog(strings[40], DIALOG_INFO, true, true);
            return false;
        }
    }

    private final int addRecord(RecordStore store, byte[] data) {
        if (store == null)
            return -1;
        try {
            // Returns the new record id, or -1 after an error dialog.
            return store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            showDialog(strings[40], DIALOG_INFO, true, true);
            return -1;
        }
    }

    private final byte[] readRecord(RecordStore store, int record) {
        if (store == null)
            return null;
        byte[] data = null;
        try {
            // A failure shows a blocking error dialog and returns null, which callers treat as a
            // broken record.
            data = store.getRecord(record);
        } catch (Exception e) {
            showDialog(strings[41], DIALOG_INFO, true, true);
        }
        return data;
    }

    private final boolean writeRecord(RecordStore store, int record,
            byte[] data) {
        if (store == null)
            return false;
        try {
            // Replaces the existing record, so the id has to exist already.
            store.setRecord(record, data, 0, data.length);
            return true;
        } catch (Exception e) {
            showDialog(strings[40], DIALOG_INFO, true, true);
            return false;
        }
    }

    private final boolean isWall(int x, int y) {
        // Cells outside the grid are never walls.
        if (x >= 0 && x < levelWidth && y >= 0 && y < levelHeight) {
            byte b = levelGrid[y][x];
            return b >= 1 && b <= 16;
        }
        return false;
    }

    private final int wallMask(boolean left, boolean up, boolean right,
            boolean down) {
        // Each open side sets a bit: left 1, up 2, right 4, down 8; adding 1 maps the 16
        // combinations onto wall tiles 1..16, e.g. open left and up gives 4.
        return 1 + ((left ? 1 : 0) * 1 + (up ? 1 : 0) * 2 + (right ? 1 : 0) * 4 + (down ? 1 : 0) * 8);
    }

    private final void updateWallTile(int x, int y) {
        int wy = y - 1;
        // Reshapes the walls in the 3x3 block around (x, y); the new value stays within 1..16, so
        // neighbours still see the cell as a wall.
        for (int yy = 0; yy < 3; yy++) {
            if (wy >= 0 && wy < levelHeight) {
                int wx = x - 1;
                for (int xx = 0; xx < 3; xx++) {
                    if (wx >= 0 && wx < levelWidth && isWall(wx, wy)) {
                        // pick the wall piece from its open sides
                        levelGrid[wy][wx] = (byte) wallMask(
                                !isWall(wx - 1, wy),
                                !isWall(wx, wy - 1),
                                !isWall(wx + 1, wy),
                                !isWall(wx, wy + 1));
                    }
                    wx++;
                }
            }
            wy++;
        }
    }

    private final void rebuildWalls() {
        // Every cell's neighbourhood is reshaped, so each wall ends up matching its four
        // neighbours.
        for (int j = 0; j < levelHeight; j++)
            for (int i = 0; i < levelWidth; i++)
                updateWallTile(i, j);
    }
}
