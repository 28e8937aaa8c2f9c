/*
 * Runs a falling-gem puzzle on a 240 by 320 full-screen canvas. One game thread loads packed
 * resources and then loops: it advances a smoothed clock, replays queued key events, updates the
 * name prompt, the game or the menus, and repaints synchronously. paint draws whichever screen the
 * shared static flags select: loading, name entry, menus or a game phase. Sprites arrive as raw
 * pixel data, and each one, with its mirrored or rotated variants, is encoded as an uncompressed
 * PNG so the platform can decode it. The game keeps a 6 by 11 board of gem types, a five-gem queue
 * that feeds the cursor column, and a list of falling gems; their landings trigger flood-fill
 * matches, special-gem clears, chain and combo scoring and a staged clearing animation. Menus are
 * read from tables in indexTable and walked through a small state stack, while options, high
 * scores and a saved game persist in record stores.
 */
package app.alt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so that gameThread can execute run(), the loop that owns every update; keyPressed and
 * keyReleased record events in a queue that run drains through processKeys instead of acting on
 * them directly, and all state is static and reached through instance.
 */
public final class DrabeRelCanvas extends GameCanvas implements Runnable {
    /**
     * Layout constants: the drawing code places everything for a 240 by 320 screen, with x 120 and
     * y 160 as its centre.
     */
    private static final int WIDTH = 240;
    private static final int HEIGHT = 320;

    /**
     * Built lazily on the first updateCrc call; entry n is the CRC-32 of the byte value n with the
     * reflected polynomial, the checksum that PNG chunks carry.
     */
    private static int[] crcTable;
    /**
     * Running CRC of the chunk being written; writeChunk starts it at -1 and appends its
     * complement.
     */
    private static int crc;
    /**
     * Write position in rawBuf for appendBytes and appendInt; encodePng resets it to 0 for each
     * image.
     */
    private static int rawPos;
    private static int pngLength;
    /**
     * Set by encodePng when colorMode is 255; the copyTile routines then move four bytes per pixel
     * instead of one.
     */
    private static boolean trueColor;
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] trnsType = "tRNS".getBytes();
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatType = "IDAT".getBytes();
    /**
     * One palette per non-true-colour format, each entry an RGB565 short (red in bits 11 to 15,
     * green in 5 to 10, blue in 0 to 4), as encodePng unpacks them.
     */
    private static short[][] palette;
    /**
     * Set after the first successful read of resource p, so the palettes load once for the life of
     * the program.
     */
    private static boolean paletteLoaded = false;
    /**
     * Staging area for one chunk's data; its 4096 bytes bound the stored-block sizes that
     * encodePng chooses.
     */
    private static byte[] chunkBuf = new byte[4096];
    /**
     * Holds the PNG being built from index 0 upward and, at its far end, the raw pixels of the
     * tile being read; readTile places them there so encodePng's output starts away from its
     * input.
     */
    private static byte[] rawBuf = new byte[8996];
    /**
     * Pixel format from the tile header: 255 means four bytes per pixel in blue, green, red, alpha
     * order; any other value selects palette[colorMode] with one index byte per pixel.
     */
    private static int colorMode;
    /**
     * True while rawBuf holds a transposed copy, so encodePng swaps frameW and frameH for the
     * header and row length.
     */
    private static boolean transposed;
    /**
     * Size of the source tile as read from the stream, before any rotation.
     */
    private static int frameW;
    private static int frameH;
    /**
     * Untouched copy of the current tile's source pixels, read by the copyTile routines while
     * rawBuf is being rewritten.
     */
    private static byte[] pixelCopy = new byte[8996];
    /**
     * Start of the source pixels in rawBuf, 8996 - dataLen - 1 for the current tile.
     */
    private static int rowStart;
    /**
     * Decoded images by slot; a sprite's base image is followed directly by the images of its
     * transform variants.
     */
    private static Image[] tiles = new Image[49];
    /**
     * tileFlags[base + j] holds the transform code of tiles[base + j + 1]; the value 15 ends a
     * sprite's variant list for findTileIndex.
     */
    private static int[] tileFlags = new int[49];
    private static int pixelOffset;
    private static boolean[] soundsLoaded;
    /**
     * -1 when no player is active; playSoundEffect sets 0 so that stopPlayer knows a player must
     * be closed.
     */
    private static int soundState;
    /**
     * Sound clips indexed by sound id, filled by run from resource s.
     */
    private static byte[][] soundData;
    private static PlayerListener soundListener = new SoundListener();
    private static Player player;
    /**
     * Guards the one-time set-up of the sound arrays in run; stopPlayer does nothing until it is
     * true.
     */
    private static boolean soundInit = false;
    /**
     * Faces 0, 1, 2 and 16 of drawText, fontFor and fontHeight map to these four fonts in that
     * order.
     */
    private static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour of the shadow or outline that drawText paints under text; callers set it before each
     * call.
     */
    private static int shadowColor;
    /**
     * Cache key for drawText's setFont: the face, frame number and Graphics last applied.
     */
    private static int lastFace = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Counts tickTimer calls; drawText compares it so its font cache expires with each frame.
     */
    private static int frameCount;
    /**
     * Smoothed milliseconds since startMillis; menus, blinking, sparkles and loading measure time
     * with it.
     */
    private static int now;
    /**
     * Milliseconds of play: tickTimer adds frameDelta only while playing, so pausing or a name
     * prompt freezes every game timer.
     */
    private static int gameTime;
    /**
     * Smoothed step of the last tickTimer, never negative and replaced by 10 after a clock jump.
     */
    private static int frameDelta;
    /**
     * Flips every 300 ms in tickTimer; key handlers force it true and restart the cycle so
     * feedback is visible at once.
     */
    private static boolean blink;
    private static int blinkStart;
    private static boolean timerFlag;
    /**
     * Unsmoothed time since startMillis at the last tickTimer.
     */
    private static int rawNow;
    private static int prevNow;
    private static int sampleCount;
    /**
     * Average interval over the timestamps held in frameTimes.
     */
    private static int avgDelta;
    private static int startMillis;
    /**
     * The last four raw timestamps, oldest first.
     */
    private static int[] frameTimes = new int[4];
    /**
     * Persisted option bytes: [0] enables sound effects and [2] is the highest level reached,
     * which caps the level picker.
     */
    private static byte[] options;
    /**
     * Sound format codes from resource i; soundTypes[0] picks the decoder in playSoundEffect.
     */
    private static byte[] soundTypes;
    /**
     * 222 shorts from resource i: key lists from 0, text group ranges from 25, tile group ranges
     * from 30, sprite base slots from 34, sound ids from 80, menu definitions from 83 with the
     * state-to-menu map at 135, and menu items from 146 at four shorts each (kind, param, state,
     * text).
     */
    private static short[] indexTable;
    /**
     * 72 ints from resource i: text group offsets in resource l, sound sizes, and from index 6 on
     * triples (resource id, offset, length) for level layouts and parameters.
     */
    private static int[] offsets;
    /**
     * Set once run's set-up has got as far as loading tiles; tickFrame does nothing before that,
     * and a second run skips the set-up.
     */
    private static boolean initialized;
    /**
     * Set once the first tile group has loaded; from then on the loading screen draws the tiled
     * background and its text.
     */
    private static boolean loaded;
    /**
     * When true, paint draws the small loading popup instead of the progress bar; layoutText sets
     * it during long layouts.
     */
    private static boolean loadingPaint;
    /**
     * Counts popup paints so that the dots after the loading text cycle through one to three.
     */
    private static int loadTicks;
    /**
     * The resource stream currently open; openStream replaces it and closeStream nulls it.
     */
    private static DataInputStream dataStream;
    /**
     * Strings from resource l, filled in groups by loadText and released by clearText.
     */
    private static String[] texts = new String[69];
    /**
     * Queue of pending key events as key code plus 30; keyState records for each entry whether it
     * was a press (true) or a release.
     */
    private static int[] keyBuffer = new int[20];
    /**
     * Current up or down state for each shifted key code 0..134, updated as processKeys replays
     * the queue.
     */
    private static boolean[] keyDown = new boolean[135];
    private static boolean[] keyState = new boolean[20];
    private static int keyCount = 0;
    /**
     * Set by every key event; the waits after a repaint in run and promptText repeat their yield
     * while it is set, so they end only after a yield with no new input.
     */
    private static boolean inputPending;
    /**
     * The Graphics of the paint in progress; every drawing helper uses it, so they are called only
     * from inside paint.
     */
    private static Graphics graphics;
    /**
     * Set by requestRepaint; paint draws nothing unless it is set, so paints not requested through
     * requestRepaint leave the screen as it is.
     */
    private static boolean paintRequested = false;
    /**
     * False from requestRepaint until paint finishes; run, promptText and waitForPaint yield until
     * it is true again.
     */
    private static boolean painted;
    private static ByteArrayOutputStream bufOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream bufIn;
    private static DataInputStream dataIn;
    private static boolean gameStarted;
    /**
     * True while game updates and the game screen run; false shows the menus, including while a
     * game is paused.
     */
    private static boolean playing;
    /**
     * Makes paint draw the loading screen; waitForPaint sets it around its repaint.
     */
    private static boolean loadingScreen;
    /**
     * Set by hideNotify and cleared by showNotify; run and promptText sleep in 100 ms steps while
     * it is set.
     */
    public static boolean paused;
    /**
     * Asks the run loop to repaint at the end of the current pass.
     */
    private static boolean needRedraw;
    /**
     * Asks paint to redraw every static part of the screen instead of only the parts that change.
     */
    private static boolean redrawAll;
    private static AltMidlet midlet;
    /**
     * Setting it to null (shutdown) ends run and promptText at their next check.
     */
    public static Thread gameThread;
    private static DrabeRelCanvas instance;
    /**
     * Time of the last key press, for the idle wait in run.
     */
    private static int lastInputMs;
    /**
     * Monitor for the idle wait in run; keyPressed notifies it.
     */
    private static Object lock = new Object();
    /**
     * Set by drawMenu; while it holds and no key has come for 10 s, run waits on lock.
     */
    private static boolean idle;
    /**
     * Set when the menu should close and the game start or resume; updateMenu then returns false.
     */
    private static boolean menuDone;
    /**
     * True until the intro is dismissed; setupScreen and drawMenu show the intro instead of the
     * menu stack meanwhile.
     */
    private static boolean introShowing;
    /**
     * A confirmation dialog is up; dialogOption is the item it asks about.
     */
    private static boolean dialogOpen;
    private static boolean introStarted;
    private static boolean stateLoaded;
    private static int dialogOption;
    /**
     * Text of the open confirmation dialog.
     */
    private static String dialogText;
    /**
     * Menu states from the root at index 0 to the current one at stackTop; savedSel keeps each
     * level's selection for popState.
     */
    private static int[] stateStack = new int[5];
    private static int[] savedSel = new int[5];
    /**
     * Item ids of the current list menu in display order, without hidden items.
     */
    private static int[] menuOrder = new int[7];
    private static int stackTop;
    private static int selection;
    private static int itemCount;
    /**
     * Menu type from the menu table: 0 a list of items, 1 a scrolling text, 2 a custom screen (the
     * level picker in state 10, the score table in state 5).
     */
    private static int menuType;
    private static int titleIdx;
    private static int scrollOff;
    /**
     * Menu state that setupScreen pushes above the root; updateGame sets 5 so the score table
     * opens after a game.
     */
    private static int pendingState;
    private static int resumeState;
    private static int listSel;
    private static int visibleRows;
    private static int dialogPage;
    private static int slot;
    /**
     * Score table of 50 ints in five columns of ten: scores, shown ranks, levels, times in seconds
     * and a per-entry flag.
     */
    private static int[] scores;
    /**
     * Twenty strings: ten player names followed by ten extra strings.
     */
    private static String[] names;
    /**
     * Results of layoutText: lines per page, total lines, page count and the largest valid first
     * visible line.
     */
    private static int linesPerPage;
    private static int lineCount;
    private static int pages;
    private static int maxScroll;
    /**
     * Per line either -65535 for a two-column line or the Graphics anchor to draw lineLeft with.
     */
    private static int[] lineFlags = new int[140];
    private static String[] lineLeft = new String[140];
    private static String[] lineRight = new String[140];
    /**
     * Paragraph number (count of newlines so far) noted as each line is completed; drawTextLines
     * paints lines whose value equals curLine in black.
     */
    private static byte[] lineBreaks = new byte[140];
    private static int curLine;
    private static boolean layoutDone;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int textX;
    private static int textY;
    private static int maxLineW;
    private static int fontId;
    /**
     * First visible line of the game-screen dialog.
     */
    private static int scrollPos;
    private static int wrapWidth;
    private static int layoutFont;
    private static int layoutWidth;
    private static int layoutHeight;
    private static String pendingMsg;
    /**
     * Text entered so far in the name prompt.
     */
    private static String typed;
    private static int promptLabel;
    private static String promptTitle;
    private static boolean promptMode;
    private static int maxLen;
    /**
     * Digit of the last multi-tap press, or -1 after a delete or a reset so the next press starts
     * a new character.
     */
    private static int lastDigitKey;
    /**
     * Time of the last prompt key; within 1000 ms the same digit cycles letters and the cursor
     * stays hidden.
     */
    private static int cursorTime;
    private static int letterIdx;
    private static boolean cursorOn;
    /**
     * Multi-tap tables read by promptText: the characters for digit d are letters[letterStart[d]]
     * up to letters[letterStart[d + 1] - 1].
     */
    private static byte[] letterStart;
    private static byte[] letters;
    private static boolean promptDone;
    private static Random random;
    /**
     * Board of 6 columns by 11 rows at index row * 6 + column: 0 is empty, 4..13 are gems, 2 and 3
     * special gems, 11 also stops special clears, 29..31 are the clearing stages and 1 is a
     * placeholder that setupLevel fills at random.
     */
    private static int[] board;
    /**
     * Visited list of floodCount; cellCount is the index of its last used entry, -1 when empty.
     */
    private static Cell[] cells;
    private static boolean[] cellMarks;
    private static int cellCount;
    /**
     * Types that floodCount never joins; minType and maxType bound the types it does join.
     */
    private static int[] excludedTypes;
    private static int minType;
    private static int maxType;
    /**
     * Score table slot loaded for the game's high score, -1 when none is loaded.
     */
    private static int scoreSlot;
    /**
     * Loading bar state: start time of the current fill and its width in pixels.
     */
    private static int loadStart;
    private static int lastLoadTick;
    private static int loadBar;
    private static boolean forceRepaint;
    private static boolean drawingLoading;
    /**
     * Ring buffer of ten floating texts: msgHead is the oldest entry and msgCount how many are
     * live.
     */
    private static Message[] messages;
    private static int msgHead;
    private static int msgCount;
    private static boolean levelFlag;
    /**
     * Level picker geometry computed in enterMenu from the fonts: arrow size, title height, arrow
     * width and row, and the picker's width and edges.
     */
    private static int arrowSize;
    private static int titleHeight;
    private static int arrowW;
    private static int arrowY;
    private static int pickerW;
    private static int pickerLeft;
    private static int pickerRight;
    private static int introStart;
    private static boolean introSkipped;
    private static boolean introActive;
    private static boolean scoresFromGame;
    private static int scoresScroll;
    private static boolean drawingPrompt;
    private static boolean gameEnded;
    /**
     * Game phase: 1 playing, 5 out of drops while the board settles, 2 level bonus count, 3 game
     * over, 4 level start dialog.
     */
    private static int gamePhase;
    /**
     * gameTime when the phase began; phase 2 waits 2000 ms and phase 3 3000 ms from it.
     */
    private static int phaseStart;
    /**
     * Gems in flight in the order they were added; the first fallingCount of the 66 slots are in
     * use.
     */
    private static Gem[] fallingGems;
    private static short fallingCount;
    /**
     * Indexes into fallingGems of gems that landed this frame, for resolveMatches.
     */
    private static int[] landedIdx;
    private static int landedCount;
    /**
     * Up to five upcoming gems; queue[0] slides over the cursor column and is the next one
     * dropped.
     */
    private static Gem[] queue;
    private static short queueCount;
    private static boolean queueActive;
    /**
     * gameTime of the last drop or queue activation; the automatic drop timer and the queue slide
     * measure from it.
     */
    private static int dropStart;
    /**
     * gameTime of the last clearing animation step.
     */
    private static int clearTick;
    private static int blinkTick;
    private static boolean dropsVisible;
    private static int swapTime;
    private static int dropTime;
    private static int lastMoveTime;
    private static boolean boardDirty;
    /**
     * Row of the highest occupied cell in each column, 11 for an empty column; 0 or less means the
     * column is full.
     */
    private static int[] columnTop;
    /**
     * Milliseconds between automatic drops once autoDrop is on.
     */
    private static int dropInterval;
    private static byte shakeStep;
    private static int shakeTime;
    private static byte level;
    private static byte shownLevel;
    /**
     * Switched on by the first drop key of a level and by loadGame; from then on gems drop every
     * dropInterval.
     */
    private static boolean autoDrop;
    /**
     * Step of the level start animation, 0..4, advanced every 100 ms in phase 4.
     */
    private static int introFrame;
    private static int introFrameTime;
    /**
     * Column 0..5 over which the queue head waits and is dropped.
     */
    private static byte cursorColumn;
    private static int score;
    /**
     * Score as displayed; drawScore moves it toward score each frame.
     */
    private static int shownScore;
    /**
     * Level bonus as displayed while phase 2 counts it up.
     */
    private static int bonusScore;
    /**
     * Successive chain matches made by cascading gems; a non-chain match resets it.
     */
    private static int chainCount;
    /**
     * Successive player drops that cleared something; a drop that clears nothing resets it.
     */
    private static int comboCount;
    /**
     * Drops remaining and drops at the start of the level.
     */
    private static short dropsLeft;
    private static short dropsTotal;
    private static short shownDrops;
    /**
     * Cycles through 0..9 so that one gem in ten may be special.
     */
    private static int spawnCounter;
    private static String playerName;
    /**
     * True after a successful loadGame, so startGame keeps the loaded state instead of setting the
     * level up afresh.
     */
    private static boolean resumed;
    private static boolean loadingGame;
    /**
     * Key of the last game key handled and whether processKeys handled one this pass, read by the
     * left and right key repeat in updateGame.
     */
    private static int lastKey;
    private static boolean keyHandled;
    /**
     * Text that showDialog laid out last; a different text triggers a new layout.
     */
    private static String boxText;
    /**
     * Sound flags: each marks a sound event and, for the timed ones, when it began; updateGame
     * clears them after fixed durations and resetSounds clears all of them.
     */
    private static boolean specialSound;
    private static boolean scoreSound;
    private static int scoreSoundTime;
    private static boolean bigScoreSound;
    private static int bigScoreSoundTime;
    private static boolean dropSound;
    private static int dropSoundTime;
    private static boolean clearSound;
    private static int clearSoundTime;
    private static boolean levelSound;
    private static boolean gameOverSound;
    /**
     * Widest of a..z, A..Z, _, < and > in font 0, measured in run.
     */
    private static int maxCharW;
    /**
     * Longest name that fits the prompt box, at most 8 characters.
     */
    private static int maxNameLen;
    /**
     * Ring of ten sparkle effects; effectHead is the slot of the newest.
     */
    private static Effect[] effects;
    private static int effectCount;
    private static byte effectHead;
    /**
     * now at the last sparkle; new ones come after a random wait between half and all of
     * sparkleInterval.
     */
    private static int lastSparkle;
    private static int sparkleTick;
    private static int sparkleInterval;

    private static void updateCrc(byte[] data, int length) {
        // Build the table once: each byte value goes through eight shift-and-xor steps of the
        // reflected CRC-32.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        // Table-driven update, one byte per step; the & 0xff also turns the sign-extended byte
        // into an index 0..255.
        for (int n = 0; n < length; n++) {
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Big-endian int into chunkBuf at pos, the byte order PNG uses; it carries the IHDR width and
     * height and the Adler trailer.
     */
    private static void putInt(int pos, int value) {
        chunkBuf[pos] = (byte) (value >> 24);
        chunkBuf[pos + 1] = (byte) (value >>> 16);
        chunkBuf[pos + 2] = (byte) (value >>> 8);
        chunkBuf[pos + 3] = (byte) value;
    }

    /**
     * Copies length bytes into rawBuf at rawPos and advances rawPos by length.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int n = 0; n < length; n++) {
            rawBuf[rawPos++] = data[n];
        }
    }

    /**
     * Big-endian int straight into the PNG output, used for chunk lengths and CRCs.
     */
    private static void appendInt(int value) {
        rawBuf[rawPos++] = (byte) (value >> 24);
        rawBuf[rawPos++] = (byte) (value >>> 16);
        rawBuf[rawPos++] = (byte) (value >>> 8);
        rawBuf[rawPos++] = (byte) value;
    }

    /**
     * Emits one chunk: length, type, the first length bytes of chunkBuf and then the CRC over type
     * and data, so callers fill chunkBuf before calling.
     */
    private static void writeChunk(byte[] type, int length) {
        // The CRC starts at all ones and is complemented when written, as PNG's CRC-32 requires.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuf, length);
        updateCrc(type, 4);
        updateCrc(chunkBuf, length);
        appendInt(~crc);
    }

    // Builds a PNG (stored deflate blocks) in rawBuf from the pixels at srcIdx and returns the index after them.
    private static int encodePng(int srcIdx) {
        // Restart the output at the front of rawBuf.
        rawPos = 0;
        // Fixed signature that opens every PNG stream.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // Transposed data swaps the dimensions: a tile stored 10 wide and 4 high is written as 4
        // wide and 10 high.
        int w = transposed ? frameH : frameW;
        int h = transposed ? frameW : frameH;
        int mode = colorMode;
        putInt(0, w);
        putInt(4, h);
        // IHDR data: bit depth 8, colour type 6 (RGBA) for true colour or 3 (palette), then
        // compression, filter and interlace methods 0.
        chunkBuf[8] = 8;
        if (trueColor = mode == 255) {
            chunkBuf[9] = 6;
        } else {
            chunkBuf[9] = 3;
        }
        chunkBuf[10] = 0;
        chunkBuf[11] = 0;
        chunkBuf[12] = 0;
        writeChunk(ihdrType, 13);
        if (mode != 255) {
            // Palette entry 0 is never read from the stream (loadTiles starts at 1). Starting n at
            // 1 leaves chunkBuf[0..2] as whatever was written there last.
            for (int n = 1; n < palette[mode].length; n++) {
                short color = palette[mode][n];
                // Expand RGB565 to eight bits per channel by repeating the top bits: red 31
                // becomes (31 << 3) + (31 >> 2) = 255 and green 63 becomes 252 + 3 = 255.
                int r = color >> 11 & 0x1f;
                chunkBuf[n * 3] = (byte) ((r << 3) + (r >> 2));
                int g = color >> 5 & 0x3f;
                chunkBuf[n * 3 + 1] = (byte) ((g << 2) + (g >> 4));
                int b = color & 0x1f;
                chunkBuf[n * 3 + 2] = (byte) ((b << 3) + (b >> 2));
            }
            // PLTE carries the expanded colours; the one-byte tRNS chunk that follows, under PNG
            // rules, sets an alpha value for palette index 0 only.
            writeChunk(plteType, palette[mode].length * 3 + 3);
            writeChunk(trnsType, 1);
        }
        // pixelOffset records how far the source pixels start past rowStart. copyTile* use it as the
        // offset into pixelCopy and the destination.
        pixelOffset = srcIdx - rowStart;
        // Two-byte zlib stream header sent as its own IDAT chunk; the image data follows in
        // further IDAT chunks, which PNG joins into one stream.
        chunkBuf[0] = 120;
        chunkBuf[1] = -38;
        writeChunk(idatType, 2);
        // Adler-32 over the uncompressed bytes, as the zlib trailer requires: a is 1 plus the byte
        // sum, b the sum of the successive a values, both mod 65521.
        int adlerA = 1;
        int adlerB = 0;
        // Uncompressed scanline bytes counted as entries: every row starts with one filter byte,
        // so a 3 wide, 2 high image has (3 + 1) * 2 = 8 entries.
        int remaining = (w + 1) * h;
        int pixel = 0;
        do {
            int blk = remaining;
            // Entries per stored block are limited so the output fits chunkBuf after 5 header
            // bytes: true colour writes up to 4 bytes per entry, 1015 * 4 + 5 = 4065, and palette
            // data 1 byte, 4087 + 5 = 4092.
            if (mode == 255 && blk > 1015) {
                blk = 1015;
            } else if (blk > 4087) {
                blk = 4087;
            }
            remaining -= blk;
            if (mode == 255) {
                int out = 0;
                int n = 0;
                while (n < blk) {
                    int value = 0;
                    // Position 0 of each row is the filter byte, written as 0 (no filter); every
                    // other position consumes one source pixel.
                    if (pixel % (w + 1) != 0) {
                        // Source pixels are stored blue, green, red, alpha; PNG wants red, green,
                        // blue, alpha.
                        int blue = rawBuf[srcIdx++];
                        int green = rawBuf[srcIdx++];
                        int red = rawBuf[srcIdx++];
                        int alpha = rawBuf[srcIdx++];
                        // Java bytes are signed; adding 256 gives the 0..255 value the checksum
                        // needs.
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (red < 0) {
                            red += 256;
                        }
                        if (green < 0) {
                            green += 256;
                        }
                        if (blue < 0) {
                            blue += 256;
                        }
                        chunkBuf[out + 5] = (byte) red;
                        adlerA += red;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        out++;
                        chunkBuf[out + 5] = (byte) green;
                        adlerA += green;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        out++;
                        chunkBuf[out + 5] = (byte) blue;
                        adlerA += blue;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        out++;
                        value = alpha;
                    }
                    pixel++;
                    chunkBuf[out + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                    n++;
                    out++;
                }
                // blk becomes the number of output bytes, up to four times the entry count, for
                // the block header.
                blk = out;
            } else {
                for (int n = 0; n < blk; n++) {
                    int value = 0;
                    if (pixel % (w + 1) != 0) {
                        value = rawBuf[srcIdx];
                        srcIdx++;
                    }
                    pixel++;
                    chunkBuf[n + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                }
            }
            // The final-block flag is set only on the last block; the stored-block header then
            // carries LEN and its ones' complement NLEN, both little-endian.
            if (remaining == 0) {
                chunkBuf[0] = 1;
            } else {
                chunkBuf[0] = 0;
            }
            chunkBuf[1] = (byte) blk;
            chunkBuf[2] = (byte) (blk >>> 8);
            chunkBuf[3] = (byte) (65535 - blk);
            chunkBuf[4] = (byte) (65535 - blk >>> 8);
            writeChunk(idatType, blk + 5);
        } while (remaining > 0);
        // Adler-32 trailer with b in the high half, in its own IDAT chunk before IEND.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        // pngLength is the total PNG length, which callers pass to createImage.
        pngLength = rawPos;
        // The returned index lies just past the last source byte read.
        return srcIdx;
    }

    /**
     * Decodes the PNG bytes at the start of rawBytes; len is the pngLength that encodePng left.
     */
    private static Image createImage(byte[] rawBytes, int off, int len) {
        return Image.createImage(rawBytes, 0, len);
    }

    /**
     * Rebuilds the mirrored variants of the last decoded tile from pixelCopy into rawBuf at
     * rowStart+pixelOffset. reverseRow mirrors horizontally and reverseCol vertically. Offsets are in
     * pixels and are multiplied by 4 when trueColor.
     */
    private static void copyTileForward(boolean reverseRow, boolean reverseCol) {
        transposed = false;
        // rowDir is the destination step per pixel and colJump the extra step after each row, both
        // in pixels.
        int rowDir = 1;
        int colJump = 0;
        int destPos = rowStart + pixelOffset;
        int srcPos = pixelOffset;
        if (reverseRow) {
            // Horizontal mirror: start at the row's last pixel, walk left, and after each row jump
            // 2 * frameW to the end of the next row; with frameW 4 the first row fills 3, 2, 1, 0
            // and the jump lands on 7.
            rowDir = -1;
            destPos += trueColor ? frameW - 1 << 2 : frameW - 1;
            if (!reverseCol) {
                colJump = frameW << 1;
            }
        }
        if (reverseCol) {
            // Vertical mirror: start in the last row and jump back two rows after each, so with
            // frameW 4 and frameH 3 the rows start at 8, 4 and 0; with both flags colJump stays 0
            // and the tile is written fully backwards, a half turn.
            destPos += trueColor ? frameW * (frameH - 1) << 2 : frameW * (frameH - 1);
            if (!reverseRow) {
                colJump = -frameW << 1;
            }
        }
        for (int row = 0; row < frameH; row++) {
            for (int col = 0; col < frameW; col++) {
                rawBuf[destPos] = pixelCopy[srcPos];
                if (trueColor) {
                    rawBuf[destPos + 1] = pixelCopy[srcPos + 1];
                    rawBuf[destPos + 2] = pixelCopy[srcPos + 2];
                    rawBuf[destPos + 3] = pixelCopy[srcPos + 3];
                    destPos += rowDir << 2;
                    srcPos += 4;
                } else {
                    destPos += rowDir;
                    srcPos++;
                }
            }
            // Steps are counted in pixels and scaled to bytes for true colour.
            destPos += trueColor ? colJump << 2 : colJump;
        }
    }

    /**
     * Writes the tile transposed into rawBuf, frameH wide and frameW high, and sets transposed so
     * encodePng uses those sizes; without flags source pixel (row r, column c) lands at c * frameH
     * + r. rowDir moves one destination row per source pixel and colJump returns to the top of the
     * next column: with frameW 2 and frameH 3, row 0 fills 0 and 3 and then 6 - 6 + 1 brings the
     * position to 1.
     */
    private static void copyTileRotated(boolean reverseRow, boolean reverseCol) {
        transposed = true;
        int rowDir = frameH;
        int colJump = -frameW * frameH + 1;
        int destPos = rowStart + pixelOffset;
        int srcPos = pixelOffset;
        // Both flags: start at the last pixel and walk the transposed layout backwards.
        if (reverseRow && reverseCol) {
            rowDir = -frameH;
            colJump = frameH * frameW - 1;
            destPos += trueColor ? frameW * frameH - 1 << 2 : frameW * frameH - 1;
        } else if (reverseRow) {
            colJump = -frameH * frameW - 1;
            destPos += trueColor ? frameH - 1 << 2 : frameH - 1;
        } else if (reverseCol) {
            colJump = frameH * frameW + 1;
            rowDir = -frameH;
            destPos += trueColor ? frameH * (frameW - 1) << 2 : frameH * (frameW - 1);
        }
        for (int row = 0; row < frameH; row++) {
            for (int col = 0; col < frameW; col++) {
                rawBuf[destPos] = pixelCopy[srcPos];
                if (trueColor) {
                    rawBuf[destPos + 1] = pixelCopy[srcPos + 1];
                    rawBuf[destPos + 2] = pixelCopy[srcPos + 2];
                    rawBuf[destPos + 3] = pixelCopy[srcPos + 3];
                    destPos += rowDir << 2;
                    srcPos += 4;
                } else {
                    destPos += rowDir;
                    srcPos++;
                }
            }
            destPos += trueColor ? colJump << 2 : colJump;
        }
    }

    /**
     * Returns the base slot of spriteId from indexTable[spriteId + 34], or for a non-zero
     * transform the slot of the variant built for it; walking tileFlags from the base, entry base
     * + j names the image at base + j + 1. If the code isn't listed, the walk stops at the 15
     * terminator and returns the slot it reached.
     */
    private static int findTileIndex(int spriteId, int flag) {
        int tileIdx = indexTable[spriteId + 34];
        if (flag != 0) {
            int entryType;
            while ((entryType = tileFlags[tileIdx]) != 15) {
                tileIdx++;
                if (entryType == flag) {
                    return tileIdx;
                }
            }
        }
        return tileIdx;
    }

    /**
     * Width of the untransformed image.
     */
    private static int tileWidth(int spriteId) {
        int idx = findTileIndex(spriteId, 0);
        return tiles[idx].getWidth();
    }

    /**
     * Loads the sprites of one tile group from resource g<groupId> into slots indexTable[groupId +
     * 30] up to indexTable[groupId + 31], loading the shared palettes first if needed. A group
     * counts as loaded when its first slot is filled, so repeated calls return at once.
     */
    private static void loadTiles(int groupId) {
        int index = indexTable[groupId + 30];
        if (!paletteLoaded) {
            try {
                openStream("p", 0L);
                int paletteLen;
                // Palette file: an unsigned count byte, then per palette a size byte and size - 1
                // RGB565 shorts; a byte read as -1 means 255.
                if ((paletteLen = dataStream.readByte()) < 0) {
                    paletteLen += 256;
                }
                palette = new short[paletteLen][];
                for (int p = 0; p < paletteLen; p++) {
                    int depth;
                    if ((depth = dataStream.readByte()) < 0) {
                        depth += 256;
                    }
                    palette[p] = new short[depth];
                    for (int x = 1; x < depth; x++) {
                        palette[p][x] = dataStream.readShort();
                    }
                }
                paletteLoaded = true;
            } catch (Exception e) {
            }
        }
        if (tiles[index] != null) {
            return;
        }
        try {
            openStream("g" + groupId, 0L);
            // readTile returns the slot after the sprite and its variants, so the loop steps
            // sprite by sprite; tickFrame keeps the loading screen painting between sprites.
            for (; index < indexTable[30 + (groupId + 1)]; index = readTile(index)) {
                tickFrame(2, index);
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Drops a group's images so they can be collected; loadTiles decodes them again when next
     * asked.
     */
    private static void unloadTiles(int groupId) {
        for (int i = indexTable[groupId + 30]; i < indexTable[30 + (groupId + 1)]; i++) {
            tiles[i] = null;
        }
    }

    /**
     * Reads one sprite record: width and height as unsigned shorts, the format byte, the pixel
     * data, then a byte whose low four bits count the transform variants, followed by one code per
     * variant. The base image goes to tiles[index] and variant j to tiles[index + 1 + j], each
     * made by rewriting rawBuf from pixelCopy and encoding a new PNG. Returns the next free slot.
     */
    private static int readTile(int index) {
        try {
            frameW = dataStream.readUnsignedShort();
            frameH = dataStream.readUnsignedShort();
            // Four bytes per pixel for format 255 and one palette index otherwise, so a 16 by 16
            // true-colour tile is 1024 bytes.
            int dataLen = ((colorMode = dataStream.readUnsignedByte()) == 255 ? frameW << 2 : frameW) * frameH;
            // Pixels go at the end of rawBuf, leaving the front for encodePng's output.
            int srcBase = 8996 - dataLen - 1;
            readFully(srcBase, dataLen, rawBuf);
            transposed = false;
            rowStart = srcBase;
            for (int j = 0; j < dataLen; j++) {
                // The original pixels are kept in pixelCopy, because encoding and the copy routines
                // overwrite rawBuf.
                pixelCopy[j] = rawBuf[j + srcBase];
            }
            encodePng(srcBase);
            tiles[index] = createImage(rawBuf, 0, pngLength);
            int flagCount;
            if ((flagCount = dataStream.readByte() & 0xf) > 0) {
                int[] actions = new int[flagCount];
                for (int j = 0; j < flagCount; j++) {
                    actions[j] = dataStream.readByte();
                }
                for (int j = 0; j < flagCount; j++) {
                    int action = actions[j];
                    for (int k = 0; k < pixelOffset; k++) {
                        // Restores any bytes before the pixel data from pixelCopy before each new
                        // variant is built.
                        rawBuf[k + rowStart] = pixelCopy[k];
                    }
                    // Codes 1, 3, 6 and 7 transpose the tile, which is why drawSprite swaps width
                    // and height for them; 2, 4 and 5 keep its orientation.
                    switch (action) {
                        case 1:
                            copyTileRotated(true, false);
                            break;
                        case 2:
                            copyTileForward(true, true);
                            break;
                        case 3:
                            copyTileRotated(false, true);
                            break;
                        case 4:
                            copyTileForward(true, false);
                            break;
                        case 5:
                            copyTileForward(false, true);
                            break;
                        case 6:
                            copyTileRotated(false, false);
                            break;
                        case 7:
                            copyTileRotated(true, true);
                            break;
                        default:
                            break;
                    }
                    // Re-encode from the transformed pixels; transposed, set by the copy, picks
                    // the dimensions.
                    encodePng(rowStart);
                    tiles[index + 1] = createImage(rawBuf, 0, pngLength);
                    tileFlags[index] = actions[j];
                    index++;
                }
                // Terminates the variant list for findTileIndex.
                tileFlags[index] = 15;
            }
        } catch (Exception e) {
        }
        // Next free slot, past the base image and every variant.
        return index + 1;
    }

    /**
     * Draws spriteId with a top-left corner computed from anchor, because each variant is a
     * pre-built image drawn with anchor 0 (top left). Width and height come from the base image
     * and are swapped for the transposing transforms: a 20 by 10 sprite with transform 1 and
     * HCENTER is shifted left by 5, not 10.
     */
    private static void drawSprite(int spriteId, int x, int y, int anchor, int transform) {
        int w = tileWidth(spriteId);
        int baseIdx = findTileIndex(spriteId, 0);
        int h = tiles[baseIdx].getHeight();
        // rotated variants swap width and height
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        int dx = x - ((anchor & Graphics.HCENTER) != 0 ? w >> 1 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
        int dy = y - ((anchor & Graphics.VCENTER) != 0 ? h >> 1 : (anchor & Graphics.BOTTOM) != 0 ? h : 0);
        int idx = findTileIndex(spriteId, transform);
        graphics.drawImage(tiles[idx], dx, dy, 0);
    }

    /**
     * Replaces any current player with one for soundData[id] in the given format. repeat 1 plays
     * once, 0 becomes -1, which loops indefinitely, and other counts go to setLoopCount; a failure
     * leaves no sound.
     */
    private static void playSound(int id, String mimeType, int repeat) {
        stopPlayer();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), mimeType);
            player.prefetch();
            player.addPlayerListener(soundListener);
            if (repeat != 1) {
                if (repeat == 0) {
                    repeat = -1;
                }
                player.setLoopCount(repeat);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Plays sound indexTable[82] with the decoder chosen by soundTypes[0], unless options[0] or
     * that code is 0. Codes 1, 3, 4 and 9 pick MIDI, WAV, AMR and MPEG audio streams, looped by
     * playSound; 11 loads the bytes as a tone sequence on the tone device.
     */
    private static void playSoundEffect(int soundType, int unused) {
        byte soundMode = soundTypes[0];
        if (options[0] == 0 || soundMode == 0) {
            return;
        }
        stopPlayer();
        short soundId = indexTable[82];
        switch (soundMode) {
            case 1:
                playSound(soundId, "audio/midi", 0);
                break;
            case 3:
                playSound(soundId, "audio/x-wav", 0);
                break;
            case 4:
                playSound(soundId, "audio/amr", 0);
                break;
            case 9:
                playSound(soundId, "audio/mpeg", 0);
                break;
            case 11: {
                stopPlayer();
                try {
                    player = Manager.createPlayer("device://tone");
                    player.realize();
                    ToneControl tc = (ToneControl) player.getControl("ToneControl");
                    tc.setSequence(soundData[soundId]);
                    player.start();
                } catch (Exception e) {
                }
                break;
            }
            default:
                break;
        }
        // Marks a player as active so that stopPlayer will close it.
        soundState = 0;
    }

    /**
     * Stops and closes the player and clears the active mark; it does nothing before run's sound
     * set-up or when nothing plays.
     */
    private static void stopPlayer() {
        if (soundState != -1 && soundInit) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
            }
            player = null;
            soundState = -1;
        }
    }

    /**
     * The low 7 bits of font select the face. Bit 0x200 draws a one-pixel drop shadow and bit
     * 0x400 a four-way outline, both in shadowColor, before the main string is drawn in the current
     * colour.
     */
    private static void drawText(int font, String text, int x, int y, int anchor) {
        Graphics g = graphics;
        int face = font & 0x7f;
        // setFont is skipped when the same Graphics, frame and face are still active. paint resets
        // lastFace so the check never carries over from a previous paint.
        if (lastGraphics != g || lastFontFrame != frameCount || lastFace != face) {
            lastGraphics = g;
            lastFontFrame = frameCount;
            lastFace = face;
            g.setFont(fontFor(face));
        }
        // The caller's colour is saved and restored around the shadow passes, so the main text
        // keeps whatever colour the caller set.
        int color = graphics.getColor();
        graphics.setColor(shadowColor);
        if ((font & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((font & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int font, String text) {
        return fontFor(font).stringWidth(text);
    }

    /**
     * Fonts for the faces in the low 7 bits; any other face gives null.
     */
    private static Font fontFor(int font) {
        switch (font & 0x7f) {
            case 0:
                return defaultFont;
            case 1:
                return mediumFont;
            case 2:
                return boldFont;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }

    /**
     * Heights for the same faces; any other face gives -1.
     */
    private static int fontHeight(int font) {
        switch (font & 0x7f) {
            case 0:
                return defaultFont.getHeight();
            case 1:
                return mediumFont.getHeight();
            case 2:
                return boldFont.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    /**
     * Keeps the clip in clipX..clipH as well as applying it.
     */
    private static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Fills from x1 up to but not including x2, with the ends in either order; equal ends fill
     * nothing.
     */
    private static void fillHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Vertical counterpart of fillHLine, filling y1 up to but not including y2.
     */
    private static void fillVLine(int x, int y1, int y2) {
        if (y2 < y1) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        graphics.fillRect(x, y1, 1, y2 - y1);
    }

    /**
     * Scan-converts a filled triangle. The three compare-and-swaps sort the vertices by y; rows
     * from the top to the middle vertex span edges a-b and a-c, and rows from the middle to the
     * bottom span b-c and a-c. Edge slopes are 8.8 fixed point: an edge moving 10 pixels across 5
     * rows gives (10 << 8) / 5 = 512, two pixels per row.
     */
    private static void fillTriangle(int ax, int ay, int bx, int by, int cx, int cy) {
        if (by < ay) {
            int tmp = by;
            by = ay;
            ay = tmp;
            tmp = bx;
            bx = ax;
            ax = tmp;
        }
        if (cy < by) {
            int tmp = cy;
            cy = by;
            by = tmp;
            tmp = cx;
            cx = bx;
            bx = tmp;
        }
        if (by < ay) {
            int tmp = by;
            by = ay;
            ay = tmp;
            tmp = bx;
            bx = ax;
            ax = tmp;
        }
        // Skip a triangle lying wholly above or below the screen.
        if (cy >= 0 && ay <= HEIGHT) {
            int dy1 = by - ay;
            int dy2 = cy - ay;
            int dy3 = cy - by;
            int fx1 = 0;
            int fx2 = 0;
            int fx3 = 0;
            // Flat edges keep slope 0 so no division by zero happens.
            if (dy1 != 0) {
                fx1 = (bx - ax << 8) / dy1;
            }
            if (dy2 != 0) {
                fx2 = (cx - ax << 8) / dy2;
            }
            if (dy3 != 0) {
                fx3 = (cx - bx << 8) / dy3;
            }
            int x1 = 0;
            int x2 = 0;
            for (int y = ay; y < by; y++) {
                fillHLine(ax + (x1 >> 8), y, ax + (x2 >> 8));
                x1 += fx1;
                x2 += fx2;
            }
            // x2 carries on along the long edge a-c from where the upper half left it.
            int x3 = 0;
            for (int y = by; y < cy; y++) {
                fillHLine(bx + (x3 >> 8), y, ax + (x2 >> 8));
                x3 += fx3;
                x2 += fx2;
            }
        }
    }

    /**
     * Restarts frame counting and play time and re-anchors now to the real clock; run calls it at
     * start-up and when a game starts or ends.
     */
    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        gameTime = 0;
        timerFlag = false;
        now = (int) System.currentTimeMillis() - startMillis;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blink = true;
        blinkStart = 0;
    }

    /**
     * Advances the clock once per frame: now moves on by the average of the recent frame
     * intervals, then a quarter of the way toward real time, which smooths out jitter. With stamps
     * from 940 to 1000 over four samples avgDelta is 20, and now 975 becomes 995 and then 995 +
     * (1000 - 995) / 4 = 996, so frameDelta is 21.
     */
    private static void tickTimer() {
        frameCount++;
        prevNow = now;
        int measuredDelta = (rawNow = (int) System.currentTimeMillis() - startMillis) - prevNow;
        // Shift the history so frameTimes[3] holds the newest stamp.
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = rawNow;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // Average over the valid samples; with four, (newest - frameTimes[0]) / 3.
            avgDelta = (rawNow - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            avgDelta = 0;
        }
        frameDelta = now;
        now += avgDelta;
        now += rawNow - now >> 2;
        frameDelta = now - frameDelta;
        // A jump of over a second in either direction, such as a clock change or a long stall,
        // counts as a 10 ms frame so play time doesn't leap.
        if (measuredDelta < -1000 || measuredDelta > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (playing) {
            gameTime += frameDelta;
        }
        // Blink phase flips every 300 ms.
        if (now - blinkStart > 300) {
            blink = !blink;
            blinkStart = now;
        }
    }

    /**
     * Persists the three option bytes in record store bropt.
     */
    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    /**
     * Called between loading steps to keep the loading screen alive: it ticks the clock and
     * repaints through waitForPaint when 100 ms have passed or when forceRepaint or redrawAll ask.
     */
    private static void tickFrame(int stage, int step) {
        if (!initialized) {
            return;
        }
        tickTimer();
        // If the clock went back, treat the last repaint as 100 ms ago.
        if (lastLoadTick > now) {
            lastLoadTick = now - 100;
        }
        // After 500 ms without a repaint, also ask paint to redraw the background.
        if (now - lastLoadTick >= 500) {
            forceRepaint = true;
        }
        if (forceRepaint || redrawAll || now - lastLoadTick >= 100) {
            waitForPaint();
            lastLoadTick = now;
        }
        // The screen under the loading display must be redrawn fully afterwards.
        redrawAll = true;
    }

    /**
     * On losing the screen: stop sound, pause a running game and set paused so the run loop
     * sleeps. During the intro it first queues the key stored at indexTable[12] (subtracting 30
     * cancels keyPressed's shift), the first entry of the 196620 confirm list, so the intro moves
     * on as if that key had been pressed.
     */
    public final void hideNotify() {
        if (introShowing && !dialogOpen) {
            instance.keyPressed(indexTable[12] - 30);
        }
        redrawAll = true;
        stopPlayer();
        if (playing) {
            pauseGame();
        }
        paused = true;
    }

    /**
     * Clears stale key state and forces a full repaint when the canvas comes back; the intro gets
     * the same simulated key as in hideNotify.
     */
    public final void showNotify() {
        clearKeys();
        redrawAll = true;
        needRedraw = true;
        if (introShowing && !dialogOpen) {
            instance.keyPressed(indexTable[12] - 30);
        }
        paused = false;
    }

    /**
     * Returns record 1 of store b<name>, or null when the store doesn't exist or can't be read; an
     * opened store is closed either way.
     */
    private static byte[] readRecord(String name) {
        RecordStore rs = null;
        byte[] result = null;
        try {
            rs = RecordStore.openRecordStore("b" + name, false);
            result = rs.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Creates store b<name> if needed and writes data as record 1, adding it to an empty store and
     * replacing it otherwise; returns false if any step before closing threw.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        boolean ok = true;
        try {
            rs = RecordStore.openRecordStore("b" + name, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(data, 0, data.length);
            byte[] out = bos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(out, 0, out.length);
            } else {
                rs.setRecord(1, out, 0, out.length);
            }
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return ok;
    }

    private static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
    }

    /**
     * Opens resource /b/<name> after closing the previous stream and skips offset bytes; skip can
     * skip fewer bytes than asked, so the loop repeats until the offset is used up. tickFrame runs
     * first so the loading screen can repaint.
     */
    private static void openStream(String name, long offset) {
        try {
            tickFrame(4, (int) offset);
            closeStream();
            DataInputStream s = new DataInputStream(instance.getClass().getResourceAsStream("/b/" + name));
            for (; offset > 0L; offset -= s.skip(offset)) {
            }
            dataStream = s;
        } catch (Exception e) {
        }
    }

    /**
     * Reads exactly length bytes into buffer at offset, looping because read can return fewer
     * bytes than asked.
     */
    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        int n;
        for (; length > 0; length -= n) {
            n = dataStream.read(buffer, offset, length);
            offset += n;
        }
    }

    /**
     * Returns length bytes from position offset in resource b<id>; after an IO error the unread
     * part stays zero.
     */
    private static byte[] readBlock(int id, int offset, int length, byte[] unused) {
        byte[] buf = new byte[length];
        try {
            openStream("b" + id, offset);
            readFully(0, length, buf);
            closeStream();
        } catch (IOException e) {
        }
        return buf;
    }

    /**
     * count is a byte count and the result has count / 4 big-endian ints, so 264 bytes give the 66
     * ints of a board.
     */
    private static int[] readIntArray(int id, int offset, int count, int[] unused) {
        int[] arr = new int[count >> 2];
        byte[] buf = readBlock(id, offset, count, null);
        for (int i = 0; i < count; i += 4) {
            arr[i >> 2] = ((buf[i] & 0xff) << 24) + ((buf[i + 1] & 0xff) << 16) + ((buf[i + 2] & 0xff) << 8)
                    + (buf[i + 3] & 0xff);
        }
        return arr;
    }

    /**
     * The texts of group id occupy indexes indexTable[id + 25] up to indexTable[id + 26].
     */
    private static void clearText(int id) {
        for (int i = indexTable[id + 25]; i < indexTable[25 + (id + 1)]; i++) {
            texts[i] = null;
        }
    }

    /**
     * Reads a group's strings with readUTF from resource l at offsets[id]; a loaded first string
     * marks the whole group loaded.
     */
    private static void loadText(int id) {
        if (texts[indexTable[id + 25]] != null) {
            return;
        }
        try {
            openStream("l", offsets[id]);
            for (int i = indexTable[id + 25]; i < indexTable[25 + (id + 1)]; i++) {
                texts[i] = dataStream.readUTF();
            }
            closeStream();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the first %<index> marker with value, taking the marker as two characters: "Level
     * %1" with value "3" and index 1 becomes "Level 3". A template without the marker comes back
     * unchanged.
     */
    private static String applyTemplate(String template, String value, int index) {
        int pos;
        if ((pos = template.indexOf("%" + index)) == -1) {
            return template;
        }
        return template.substring(0, pos) + value + template.substring(pos + 2, template.length());
    }

    /**
     * Fills %1, %2 and so on in order from args.
     */
    private static String formatTemplate(String template, String[] args) {
        for (int i = 0; i < args.length; i++) {
            template = applyTemplate(template, args[i], i + 1);
        }
        return template;
    }

    /**
     * Drops the queued events and releases every key.
     */
    private static void clearKeys() {
        keyCount = 0;
        for (int i = 0; i < 135; i++) {
            keyDown[i] = false;
        }
    }

    // Key codes are stored shifted by 30 so that negative device codes fit the tables.
    public final void keyPressed(int keyCode) {
        // Marks activity for the idle timeout in run.
        lastInputMs = (int) System.currentTimeMillis();
        int tooHigh;
        int tooLow;
        synchronized (lock) {
            // Wakes the run loop if it is waiting in the idle pause.
            lock.notifyAll();
            // Accepted device codes run from -30 to 104, so code + 30 indexes keyDown's 135
            // entries.
            tooHigh = keyCode + 30 >= 135 ? 1 : 0;
            tooLow = keyCode < -30 ? 1 : 0;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        inputPending = true;
        // When the queue is nearly full, the queued events and key states are discarded rather
        // than run past the 20 entries.
        if (keyCount >= 19) {
            clearKeys();
        }
        keyCode += 30;
        keyBuffer[keyCount] = keyCode;
        keyState[keyCount] = true;
        keyCount++;
    }

    /**
     * Queues a release with the same shift and range limits as keyPressed.
     */
    public final void keyReleased(int keyCode) {
        if (((keyCode + 30 >= 135 ? 1 : 0) | (keyCode < -30 ? 1 : 0)) != 0) {
            return;
        }
        inputPending = true;
        if (keyCount >= 19) {
            clearKeys();
        }
        keyCode += 30;
        keyBuffer[keyCount] = keyCode;
        keyState[keyCount] = false;
        keyCount++;
    }

    /**
     * Replays the queued events in arrival order on the game thread. Each press sets keyDown and
     * then goes to the name prompt, the menu handler or the game controls, by mode; a release only
     * clears keyDown. The queue is emptied at the end.
     */
    private static void processKeys() {
        for (int n = 0; n < keyCount; n++) {
            int key = keyBuffer[n];
            if (keyState[n]) {
                keyDown[key] = true;
                if (promptMode) {
                    // Raw code 26 ends the current multi-tap character, so the next digit starts a
                    // new one.
                    if (isKeyMatch(key, 26)) {
                        lastDigitKey = -1;
                    } else {
                        // Stored code 78 + d is device code 48 + d, the number keys 0..9.
                        int idx = key - 78;
                        int digit = idx >= 0 && idx <= 9 ? idx : -1;
                        if (digit != -1) {
                            // Pressing the same digit again within one second cycles through its
                            // letters and replaces the last typed character.
                            // letterStart[d]..letterStart[d+1] is the range of that key's characters in
                            // letters.
                            if (lastDigitKey == digit && now - cursorTime < 1000) {
                                // If digit 2 owns three letters, quick successive presses show its
                                // first, second and third letter and then the first again, each
                                // replacing the previous one.
                                if (++letterIdx == letterStart[digit + 1] - letterStart[digit]) {
                                    letterIdx = 0;
                                }
                                if (typed.length() > 0) {
                                    typed = typed.substring(0, typed.length() - 1);
                                }
                                typed = typed + (char) letters[letterStart[digit] + letterIdx];
                            } else if (lastDigitKey != digit || now - cursorTime >= 1000) {
                                letterIdx = 0;
                                if (typed.length() == maxLen) {
                                    typed = typed.substring(0, typed.length() - 1);
                                }
                                typed = typed + (char) letters[letterStart[digit] + letterIdx];
                            }
                            cursorOn = false;
                            cursorTime = now;
                            lastDigitKey = digit;
                        } else if (isKeyMatch(key, 196620)) {
                            promptDone = true;
                        } else if (isKeyMatch(key, 9)) {
                            if (typed.length() > 0) {
                                typed = typed.substring(0, typed.length() - 1);
                                letterIdx = 0;
                                blink = true;
                            }
                            cursorOn = true;
                            cursorTime = now;
                            lastDigitKey = -1;
                        }
                    }
                } else if (!playing) {
                    handleKeyInput(key);
                } else {
                    // keyHandled and lastKey tell updateGame that a game key was handled, for its
                    // key repeat.
                    keyHandled = false;
                    if (gamePhase == 1) {
                        // Keys listed at indexTable[6] (131078 = 2 << 16 | 6) move the cursor
                        // right and those at indexTable[4] move it left.
                        if (isKeyMatch(key, 131078)) {
                            moveRight();
                            lastKey = key;
                            keyHandled = true;
                            lastMoveTime = gameTime;
                        }
                        if (isKeyMatch(key, 131076)) {
                            moveLeft();
                            lastKey = key;
                            keyHandled = true;
                            lastMoveTime = gameTime;
                        }
                        // Drop key: switches on automatic dropping, then drops the queue head once
                        // it has slid over the cursor column (x / 4854 turns its fixed-point x
                        // into pixels) and 500 ms have passed since the last drop; with the queue
                        // idle it starts the slide instead.
                        if (isKeyMatch(key, 131074)) {
                            if (!autoDrop) {
                                autoDrop = true;
                            }
                            if (queueActive) {
                                if (queue[0].x / 4854 == cursorX() && gameTime - dropTime >= 500) {
                                    dropTime = gameTime;
                                    dropGem();
                                }
                            } else {
                                activateQueue();
                            }
                            lastMoveTime = gameTime;
                            keyHandled = true;
                            lastKey = key;
                        }
                        // Keys at indexTable[0] or raw code 8 swap the first two queued gems, at
                        // most once per 200 ms; keys at indexTable[15] pause the game.
                        if (!isKeyMatch(key, 131072) && !isKeyMatch(key, 8)) {
                            if (isKeyMatch(key, 131087)) {
                                lastKey = key;
                                lastMoveTime = gameTime;
                                keyHandled = true;
                                pauseGame();
                            }
                        } else {
                            if (gameTime - swapTime >= 200) {
                                swapTime = gameTime;
                                if (0 < queueCount && 1 < queueCount) {
                                    int tmp = queue[0].type;
                                    queue[0].type = queue[1].type;
                                    queue[1].type = tmp;
                                    byte tmpFrame = queue[0].frame;
                                    queue[0].frame = queue[1].frame;
                                    queue[1].frame = tmpFrame;
                                }
                            }
                            lastKey = key;
                            keyHandled = true;
                            lastMoveTime = gameTime;
                        }
                    } else if (gamePhase == 4) {
                        if (isKeyMatch(key, 196620)) {
                            setPhase(dropsLeft > 0 ? 1 : 5);
                            lastKey = key;
                            keyHandled = true;
                            lastMoveTime = gameTime;
                        } else if (isKeyMatch(key, 131072) && scrollPos > 0) {
                            shiftPage(3);
                            lastKey = key;
                            keyHandled = true;
                            lastMoveTime = gameTime;
                        } else if (isKeyMatch(key, 131074) && scrollPos < maxScroll) {
                            shiftPage(1);
                            lastKey = key;
                            keyHandled = true;
                            lastMoveTime = gameTime;
                        } else if (isKeyMatch(key, 131087)) {
                            pauseGame();
                            lastKey = key;
                            keyHandled = true;
                            lastMoveTime = gameTime;
                        }
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }
        keyCount = 0;
    }

    // Values of 0x10000 and above name a list of keys in indexTable: count in the high half, start in the low half.
    private static boolean isKeyHeld(int keyCode) {
        if (keyCode < 65536) {
            if (keyCode < 135) {
                return keyDown[keyCode];
            }
        } else {
            // 131076 means count 2 starting at 4, so indexTable[4] and indexTable[5] are checked.
            for (int i = 0; i < keyCode >> 16; i++) {
                short idx;
                if ((idx = indexTable[(keyCode & 0xffff) + i]) < 135 && keyDown[idx]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same encoding as isKeyHeld: a plain target must equal keyCode, and a list target matches any
     * entry; 196620 = 3 << 16 | 12 checks indexTable[12] to [14].
     */
    private static boolean isKeyMatch(int keyCode, int target) {
        if (target < 65536) {
            return keyCode == target;
        }
        for (int i = 0; i < target >> 16; i++) {
            if (indexTable[(target & 0xffff) + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so painted is normally true on
     * return; paintRequested lets paint tell this request apart from other paints.
     */
    private void requestRepaint() {
        painted = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the screen that the state flags select: loading screen, name prompt, menus or one of
     * the game phases. lastFace is reset first so drawText sets the font again on this Graphics.
     */
    public final void paint(Graphics g) {
        lastFace = -1;
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        graphics = g;
        if (loadingScreen) {
            // Popup over the current picture with the loading text and one to three dots.
            if (loadingPaint) {
                String msg = texts[18];
                for (int i = 0; i < 1 + loadTicks % 3; i++) {
                    msg = msg + ".";
                }
                loadTicks++;
                int tw;
                // Box width is the text with three dots plus a quarter of that as margin.
                int width = (tw = textWidth(512, texts[18] + "...")) + (tw >> 2);
                int height = defaultFont.getHeight();
                int top = 160 - (height >> 1) - height;
                graphics.setColor(0x000000);
                graphics.fillRect(120 - (width >> 1) - 1, top + 2, width, height << 1);
                graphics.setColor(0x770000);
                graphics.fillRect(120 - (width >> 1), top, width, height << 1);
                graphics.setColor(0xffee22);
                graphics.drawRect(120 - (width >> 1), top, width, height << 1);
                drawText(512, msg, 120 - (textWidth(512, texts[18] + "...") >> 1), 160, Graphics.BOTTOM | Graphics.LEFT);
                loadingPaint = false;
            } else {
                // Once loaded and a second in, the tiled background is drawn when forced or while
                // a saved game loads; before that the screen gets a plain red fill.
                if (loaded && now >= 1000) {
                    if (forceRepaint || loadingGame) {
                        loadingGame = false;
                        loadStart = now;
                        drawingLoading = true;
                        drawBackground();
                        drawingLoading = false;
                        forceRepaint = false;
                    }
                } else {
                    graphics.setColor(0x770000);
                    graphics.fillRect(0, 0, WIDTH, HEIGHT);
                }
                // The bar grows to 120 pixels over 3000 ms, so 1500 ms gives 60, then restarts
                // from zero and redraws the background.
                loadBar = 120 * (now - loadStart) / 3000;
                int barH = minInt(8, 40);
                if (loadBar >= 120) {
                    loadBar = 0;
                    loadStart = now;
                    if (loaded && now >= 1000) {
                        drawingLoading = true;
                        drawBackground();
                        drawingLoading = false;
                    }
                }
                if (loaded) {
                    graphics.setColor(0xffee22);
                    shadowColor = 0;
                    drawText(512, texts[18], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                }
                graphics.setColor(0x000000);
                graphics.fillRect(59, 163, loadBar, barH - 2);
                graphics.setColor(0xffee22);
                graphics.fillRect(60, 162, loadBar, barH - 2);
            }
        } else if (promptMode) {
            drawingPrompt = true;
            drawBackground();
            drawingPrompt = false;
            // Box wide enough for maxNameLen of the widest character plus the cursor, with 15
            // pixels of padding.
            int boxWidth = textWidth(0, "_") + maxCharW * maxNameLen + 15;
            int boxHeight = fontHeight(0) + 15;
            // Spreads the free height between y 55 and the soft-key row in three equal gaps around
            // the title and the box.
            int titleY = 55 + (315 - fontHeight(0) - 2 - 2 - 55 - fontHeight(512) - boxHeight) / 3;
            int bx = 120 - (boxWidth >> 1);
            int by = titleY + fontHeight(512) + 2;
            drawSprite(33, 120, 2 + (titleY - fontHeight(513) - 2 >> 1) - 1, Graphics.VCENTER | Graphics.HCENTER, 0);
            graphics.setColor(0xffee22);
            shadowColor = 0;
            drawText(513, promptTitle, 120, titleY, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setColor(0xffee22);
            shadowColor = 0;
            drawText(512, texts[53], 120, titleY, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0x000000);
            graphics.fillRect(bx, by, boxWidth, boxHeight);
            graphics.setColor(0xffee22);
            graphics.drawRect(bx, by, boxWidth, boxHeight);
            graphics.setColor(0xffee22);
            shadowColor = 0;
            String shown = typed;
            // The cursor shows when forced on or once a second has passed since the last letter,
            // so it stays hidden while that letter can still cycle.
            if (cursorOn || now - cursorTime > 1000) {
                shown = shown + "_";
            }
            drawText(0, shown, bx + (boxWidth >> 1), by + (boxHeight >> 2), Graphics.TOP | Graphics.HCENTER);
            drawLabels(promptLabel, 55);
        } else if (!playing) {
            drawMenu();
        } else {
            // Phases 1 and 5 are the live board; the other phases draw the static panel and a
            // dialog.
            if (gamePhase != 1 && gamePhase != 5) {
                if (gamePhase == 2) {
                    drawPanel();
                    // Level complete: bonus levels show a fixed text, others count bonusScore
                    // toward level * 1000 by two thirds of the remaining gap per paint. For level
                    // 2 it shows 1333, then 1777, and so on up to 2000; phaseStart keeps moving
                    // during the count, so updateGame's 2000 ms wait starts when the count ends.
                    if (isBonusLevel()) {
                        showDialog(texts[48]);
                    } else {
                        String label = null;
                        // Rating word by level: texts[58] up to level 3, [59] up to 6, [60] up to
                        // 9 and [61] above.
                        if (level <= 3) {
                            label = texts[58];
                        } else if (level <= 6) {
                            label = texts[59];
                        } else if (level <= 9) {
                            label = texts[60];
                        } else if (level > 9) {
                            label = texts[61];
                        }
                        int delta;
                        if ((delta = level * 1000 - bonusScore) > 0) {
                            int step = (delta << 1) / 3;
                            if ((bonusScore += step > 0 ? step : 1) < level * 1000) {
                                phaseStart = gameTime;
                            }
                        }
                        String[] vals = {"" + level, label, "" + bonusScore};
                        showDialog(formatTemplate(texts[47], vals));
                    }
                } else if (gamePhase == 4) {
                    drawPanel();
                    drawQueue(false);
                    drawBoard(true);
                    drawBoardFrame();
                    // Level start: advance the board fade-in every 100 ms, then show the start
                    // dialog with the level and the drops.
                    if (gameTime - introFrameTime >= 100) {
                        introFrameTime = gameTime;
                        introFrame++;
                    }
                    if (introFrame >= 4) {
                        if (isBonusLevel()) {
                            showDialog(texts[50]);
                        } else {
                            String[] vals = {"" + level, "" + dropsLeft};
                            showDialog(formatTemplate(texts[49], vals));
                        }
                    }
                } else if (gamePhase == 3) {
                    drawPanel();
                    showDialog(texts[51]);
                }
            } else {
                // Partial repaint: static parts only on full redraws, the board only when changed,
                // and the moving parts every frame.
                if (redrawAll) {
                    clearScreen();
                    drawTiles();
                    drawBorder();
                    drawSoftKeys();
                    drawNextLabel();
                }
                drawScore();
                drawDrops();
                drawLevel();
                if (redrawAll || boardDirty) {
                    drawBoard(false);
                }
                drawBoardFrame();
                drawQueueBox();
                drawCursorBar();
                if (redrawAll || fallingCount > 0) {
                    drawFalling();
                }
                if (redrawAll || queueCount > 0) {
                    drawQueue(true);
                }
                drawNextFrame();
                drawMessages();
                drawSparkles();
            }
            // Cleared so that following frames redraw only what changes.
            redrawAll = false;
        }
        // Tells the waiting loops that this paint is done.
        painted = true;
    }

    /**
     * Paints the loading screen synchronously from a loading step. It returns at once while an
     * earlier paint is unfinished; otherwise it yields until paint sets painted, then restores the
     * screen flags and asks for a full redraw of whatever screen follows.
     */
    private static void waitForPaint() {
        if (!painted) {
            return;
        }
        needRedraw = false;
        loadingScreen = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!painted);
        loadingScreen = false;
        redrawAll = true;
    }

    public DrabeRelCanvas() {
        // false keeps key events flowing to keyPressed and keyReleased.
        super(false);
    }

    /**
     * Registers this canvas as the shared instance, takes the whole screen and creates gameThread,
     * which this constructor does not start.
     */
    public DrabeRelCanvas(AltMidlet midlet) {
        super(false);
        DrabeRelCanvas.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * Hands the URL to the platform; when platformRequest reports that the application must exit
     * first, it exits. Returns false only if the request threw.
     */
    private static boolean openPlatformUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                exitApp();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Game thread body: loads the index resource, runs the one-time set-up, then loops until
     * gameThread is nulled. Each pass sleeps while paused, ticks the clock, replays keys, updates
     * the game or the menus and repaints synchronously when asked. A false result from updateGame
     * ends the game and rebuilds the menus; one from updateMenu starts a new game or resumes the
     * current one.
     */
    public final void run() {
        initialized = false;
        slot = -1;
        painted = true;
        try {
            // Resource i: one sound type byte, 222 index shorts and 72 offset ints.
            openStream("i", 0L);
            soundTypes = new byte[1];
            readFully(0, 1, soundTypes);
            indexTable = new short[222];
            for (int i = 0; i < 222; i++) {
                indexTable[i] = dataStream.readShort();
            }
            offsets = new int[72];
            for (int i = 0; i < 72; i++) {
                offsets[i] = dataStream.readInt();
            }
            closeStream();
        } catch (IOException e) {
        }
        if (!initialized) {
            startMillis = (int) System.currentTimeMillis();
            now = 0;
            rawNow = 0;
            prevNow = 0;
            resetTimer();
            // Options are reset when the record is missing or not three bytes long.
            if ((options = readRecord("ropt")) == null || options.length != 3) {
                options = new byte[3];
                for (int i = 0; i < 3; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
            }
            // Sound starts off on every launch; doAction item 9 or a toggle item switches it back
            // on.
            options[0] = 0;
            if (!soundInit) {
                player = null;
                soundState = -1;
                soundsLoaded = new boolean[1];
                soundData = new byte[1][];
                for (int i = 0; i < 1; i++) {
                    soundsLoaded[0] = false;
                }
                soundInit = true;
            }
            // Clips start at offsets[firstSound + 4] in resource s, with sizes from offsets[i +
            // 5]; each supported clip is stored under its id, and clips in other formats are
            // skipped byte for byte so the stream stays aligned.
            if (!soundsLoaded[0]) {
                short firstSound = indexTable[81];
                short soundCount = indexTable[80];
                int soundBaseOff = offsets[firstSound + 4];
                try {
                    openStream("s", soundBaseOff);
                    for (int i = firstSound; i < firstSound + soundCount; i++) {
                        tickFrame(3, i);
                        byte soundType = soundTypes[i];
                        int soundSize = offsets[i + 5];
                        switch (soundType) {
                            case 1:
                            case 3:
                            case 4:
                            case 9:
                            case 11: {
                                short soundId = indexTable[i + 82];
                                soundData[soundId] = new byte[soundSize];
                                readFully(0, soundSize, soundData[soundId]);
                                break;
                            }
                            default:
                                for (long left = soundSize; left > 0L; left -= dataStream.skip(left)) {
                                }
                                break;
                        }
                    }
                    soundsLoaded[0] = true;
                } catch (Exception e) {
                }
            }
            introShowing = true;
            pendingState = -1;
            introStarted = false;
            stateLoaded = false;
            titleIdx = -1;
            resumeState = -1;
            dialogOpen = false;
            // Board storage of 66 cells for 6 columns by 11 rows; the gem pools are allocated once
            // and reused.
            landedIdx = newIntArray(66, -1);
            board = new int[66];
            for (int i = 0; i < 66; i++) {
                board[i] = 0;
            }
            scoreSlot = -1;
            playerName = "";
            loadingGame = false;
            // The highest level reached is at least 1.
            if (options[2] <= 0) {
                options[2] = 1;
            }
            fallingGems = new Gem[66];
            for (int i = 0; i < 66; i++) {
                fallingGems[i] = newGem();
            }
            queue = new Gem[5];
            for (int i = 0; i < 5; i++) {
                queue[i] = newGem();
            }
            // Every column starts empty, with its top at row 11.
            columnTop = newIntArray(6, 11);
            // Size the name prompt: maxNameLen is how many of the widest character fit in 204
            // pixels beside the cursor, e.g. (204 - 6) / 9 = 22, capped at 8.
            maxCharW = 0;
            for (char c = 'a'; c <= 'z'; c++) {
                int w;
                if ((w = textWidth(0, "" + c)) > maxCharW) {
                    maxCharW = w;
                }
            }
            for (char c = 'A'; c <= 'Z'; c++) {
                int w;
                if ((w = textWidth(0, "" + c)) > maxCharW) {
                    maxCharW = w;
                }
            }
            if (textWidth(0, "_") > maxCharW) {
                maxCharW = textWidth(0, "_");
            }
            if (textWidth(0, "<") > maxCharW) {
                maxCharW = textWidth(0, "<");
            }
            if (textWidth(0, ">") > maxCharW) {
                maxCharW = textWidth(0, ">");
            }
            if ((maxNameLen = (204 - textWidth(0, "_")) / maxCharW) > 8) {
                maxNameLen = 8;
            }
            effects = new Effect[10];
            for (int i = 0; i < 10; i++) {
                effects[i] = newEffect();
            }
            effectHead = 0;
            lastSparkle = 0;
            sparkleTick = 0;
            sparkleInterval = 2000;
            loadText(0);
            // Set before loading tile group 0 so tickFrame can show the loading screen meanwhile.
            initialized = true;
            loadTiles(0);
            loaded = true;
        }
        gameStarted = false;
        playing = false;
        loadingScreen = false;
        needRedraw = false;
        redrawAll = true;
        promptMode = false;
        loadingPaint = false;
        paused = false;
        setupScreen();
        clearKeys();
        while (gameThread != null) {
            idle = false;
            // While hidden, poll every 100 ms instead of running updates.
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            tickTimer();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (promptMode) {
                redrawAll = false;
                needRedraw = true;
            } else if (playing) {
                // Game over or quit: release the game resources and rebuild the menus.
                if (!updateGame()) {
                    if (gameThread == null) {
                        return;
                    }
                    endGame();
                    resetTimer();
                    gameStarted = false;
                    playing = false;
                    redrawAll = true;
                    needRedraw = false;
                    setupScreen();
                    clearKeys();
                }
            } else if (!updateMenu()) {
                if (gameThread == null) {
                    return;
                }
                needRedraw = false;
                redrawAll = true;
                playing = true;
                if (!gameStarted) {
                    // The main menu texts aren't needed during play.
                    clearText(2);
                    dialogText = null;
                    resetTimer();
                    gameStarted = true;
                    startGame();
                } else if (pendingMsg != null) {
                    layoutText(layoutFont, pendingMsg, layoutWidth, layoutHeight, false);
                }
                clearKeys();
            }
            if (gameThread == null) {
                return;
            }
            // Repaint, then wait until the paint has finished and no input arrived during the last
            // yield.
            if (needRedraw) {
                instance.requestRepaint();
                do {
                    inputPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!painted || inputPending);
                needRedraw = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
            // In the menus with no key for 10 s, wait up to 10 s on lock; keyPressed ends the wait
            // early.
            if (!playing & idle & lastInputMs + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception e) {
                        lastInputMs = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Ends the game thread at its next check, stops sound and saves the options.
     */
    public static void shutdown() {
        gameThread = null;
        stopPlayer();
        saveOptions();
    }

    private static void exitApp() {
        midlet.destroyApp(false);
    }

    /**
     * Leaves play for the in-game menu; the game state stays in place so play can resume.
     */
    private static void pauseGame() {
        stopPlayer();
        playing = false;
        redrawAll = true;
        setupScreen();
    }

    /**
     * Writes kind 3 and value into the kind and parameter slots of menu item 1 (indexTable[150]
     * and [151]); confirmAction reads a parameter of 1 as asking for confirmation first.
     */
    private static void setMenuEntry(int item, int field, int value) {
        indexTable[150] = 3;
        indexTable[151] = (short) value;
    }

    /**
     * Builds the menu stack for the current situation: the intro while it shows, the in-game menu
     * (state 2) for a started game, otherwise the root menu with any pendingState above it.
     */
    private static void setupScreen() {
        if (introShowing) {
            loadTiles(1);
            loadText(1);
            options[0] = 0;
            // Intro: sound is off and confirmAction(9) may open its question; confirming runs item
            // 9, which sets options[0] to 1.
            confirmAction(9);
            return;
        }
        menuDone = false;
        stackTop = -1;
        if (gameStarted) {
            if (resumeState != -1) {
                pushState(resumeState);
                resumeState = -1;
            } else {
                pushState(2);
            }
            stopPlayer();
            return;
        }
        loadText(2);
        if (!stateLoaded) {
            try {
                String platformUrl;
                // Without the URL application property, item 15's state slot (indexTable[208] =
                // 146 + 15 * 4 + 2) becomes 2, which hides it.
                if ((platformUrl = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || platformUrl.equals("")) {
                    indexTable[208] = 2;
                }
            } catch (Exception e) {
                indexTable[208] = 2;
            }
            // Inserts item 15 into the root menu right after item 3: later entries move down one
            // place and the last slot is overwritten, since the entry count stays the same.
            int pos = findOption(0, 3);
            short menu = indexTable[135];
            short item = indexTable[83 + (menu + 4 + pos)];
            int target = findOption(0, item);
            short mainMenu = indexTable[135];
            for (int i = indexTable[83 + (mainMenu + 2)] - 1; i > target; i--) {
                indexTable[83 + (mainMenu + i + 3)] = indexTable[83 + (mainMenu + i + 2)];
            }
            indexTable[83 + (mainMenu + target + 3)] = 15;
            // If a saved game exists, show item 0 (its state slot is indexTable[148]) and make
            // item 1 ask before starting over.
            if (!stateLoaded) {
                if (readRecord("DrabeRelGameState") != null) {
                    indexTable[148] = 0;
                    setContinueEnabled(true);
                }
                sparkleInterval = 2000;
                scoresFromGame = false;
                stateLoaded = true;
            }
        }
        pushState(0);
        if (pendingState != -1) {
            pushState(pendingState);
            pendingState = -1;
        }
    }

    /**
     * Per-frame menu update. Returns false only when menuDone is set, telling run to start or
     * resume the game; otherwise it asks for a repaint. The intro's first frame records its start
     * time and plays the sound.
     */
    private static boolean updateMenu() {
        if (introShowing) {
            if (!introStarted && !dialogOpen) {
                introStart = now;
                introSkipped = false;
                introActive = true;
                resetSounds();
                playSoundEffect(0, 0);
                introStarted = true;
            }
            needRedraw = true;
            return true;
        }
        if (menuDone) {
            return false;
        }
        // Scroll so the selected row is among the visibleRows shown: 10 visible rows with
        // selection 12 give scrollOff 3.
        while (scrollOff > selection) {
            scrollOff--;
        }
        while (scrollOff + visibleRows <= selection) {
            scrollOff++;
        }
        if (menuType == 0) {
            fontHeight(512);
        }
        needRedraw = true;
        return true;
    }

    /**
     * Returns true when the action may run now. If the item's parameter slot is 1 and no dialog is
     * up, it opens a confirmation dialog and returns false; confirming later calls doAction again
     * with the dialog open, so the check passes.
     */
    private static boolean confirmAction(int action) {
        short confirm = indexTable[146 + ((action << 2) + 1)];
        if (!dialogOpen && confirm == 1) {
            dialogOpen = true;
            dialogOption = action;
            if ((dialogText = action == 1 ? texts[46] : null) == null) {
                // Generic question: texts[3] with the item's own label as %1.
                dialogText = applyTemplate(texts[3], texts[indexTable[146 + ((action << 2) + 3)]], 1);
            }
            layoutText(512, dialogText, 226, 315 - fontHeight(0) - 2 - 2 - 55, false);
            dialogPage = 0;
            return false;
        }
        return true;
    }

    /**
     * Runs a menu item; only mode 1, the confirm keys, triggers anything. Kind 1 opens submenu
     * param, kind 4 toggles options[param] and saves, and kinds 2 (commands) and 3 (game actions)
     * go through confirmAction first.
     */
    private static void doAction(int item, int mode) {
        short kind = indexTable[146 + (item << 2)];
        short param = indexTable[146 + ((item << 2) + 1)];
        if (mode == 1 && item == 15) {
            openGameUrl();
        }
        if (kind == 1 && mode == 1) {
            pushState(param);
        }
        if (kind == 4 && mode == 1) {
            // 1 - value flips between 0 and 1.
            options[param] = (byte) (1 - options[param]);
            saveOptions();
            // Toggling option 0 stops any playing sound.
            if (param == 0) {
                stopPlayer();
            }
        }
        // Commands: 10 closes the menu to resume, 5 exits, 12 goes back, 13 and 14 answer the
        // dialog (13 runs the item it asked about), 7 resets the score table while keeping slot,
        // and 9 switches options[0] on.
        if (kind == 2 && mode == 1 && confirmAction(item)) {
            if (item == 10) {
                menuDone = true;
            }
            if (item == 5) {
                exitApp();
            }
            if (item == 12) {
                popState();
            }
            if (item == 13) {
                doAction(dialogOption, 1);
                dialogOpen = false;
            }
            if (item == 14) {
                dialogOpen = false;
            }
            if (item == 7) {
                int saved = slot;
                for (int i = 0; i < 1; i++) {
                    resetScores(0);
                }
                slot = saved;
            }
            if (item == 9) {
                options[0] = 1;
            }
        }
        // Game actions: 1 opens the level picker (state 10) for a new game, 16 opens state 7, 11
        // saves and quits, and 0 loads the saved game and resumes it.
        if (kind == 3 && mode == 1 && confirmAction(item)) {
            if (item == 1) {
                resumed = false;
                pushState(10);
                return;
            }
            if (item == 16) {
                pushState(7);
                return;
            }
            if (item == 11) {
                // Before saving, land every falling gem and let matches and drops run, repeating
                // while a drop starts new falling gems, because the save holds only the board and
                // the queue.
                boolean dropped;
                boolean grew;
                do {
                    for (int i = 0; i < fallingCount; i++) {
                        stackGem(fallingGems[i].column, fallingGems[i].type);
                        landedIdx[landedCount] = i;
                        landedCount++;
                        markGem(i);
                    }
                    resolveMatches();
                    // Clearing cells are emptied at once instead of animating.
                    replaceTiles(29, 31, 0);
                    short before = fallingCount;
                    removeMarked();
                    dropped = dropGems();
                    grew = before < fallingCount;
                } while (dropped && grew);
                saveGame();
                menuDone = true;
                gameEnded = true;
                resetSounds();
                playSoundEffect(0, 0);
                sparkleInterval = 2000;
                return;
            }
            if (item == 0) {
                loadGame();
                menuDone = true;
            }
        }
    }

    /**
     * Menu handling of one key press, depending on dialog, intro or the current menu type;
     * unhandled back presses reach the end, which goes back, resumes or exits.
     */
    private static void handleKeyInput(int key) {
        if (menuDone) {
            return;
        }
        if (dialogOpen) {
            if (isKeyMatch(key, 196620)) {
                doAction(13, 1);
            }
            if (isKeyMatch(key, 9)) {
                doAction(14, 1);
            }
            // 131080 and 131082 page the dialog up and down within 0..pages - 1.
            if (isKeyMatch(key, 131080) && --dialogPage < 0) {
                dialogPage = 0;
            }
            if (isKeyMatch(key, 131082) && ++dialogPage >= pages - 1) {
                dialogPage = pages - 1;
            }
            return;
        }
        if (introShowing) {
            if (introStarted) {
                introSkipped = true;
                introActive = false;
                // Keys end the intro only once now has reached 3332 ms.
                if ((now < 3332 ? 1 : 0) == 0) {
                    introShowing = false;
                    unloadTiles(1);
                    clearText(1);
                    setupScreen();
                    clearKeys();
                }
            }
            return;
        }
        switch (menuType) {
            case 0: {
                int step = 0;
                if (isKeyMatch(key, 131080)) {
                    step = -1;
                }
                if (isKeyMatch(key, 131082)) {
                    step = 1;
                }
                // Move and wrap, repeating until an item with state 0 is reached, so greyed items
                // are skipped.
                while (step != 0) {
                    blink = true;
                    blinkStart = now;
                    if ((selection += step) < 0) {
                        selection = itemCount - 1;
                    }
                    if (selection >= itemCount) {
                        selection = 0;
                    }
                    if (indexTable[146 + ((menuOrder[selection] << 2) + 2)] == 0) {
                        step = 0;
                    }
                }
                int item = menuOrder[selection];
                // The three confirm lists give modes 1, 2 and 3; doAction acts only on mode 1.
                if (!isKeyMatch(key, 196620) && !isKeyMatch(key, 131093) && !isKeyMatch(key, 131095)) {
                    break;
                }
                int mode = 1;
                if (!isKeyMatch(key, 196620)) {
                    if (isKeyMatch(key, 131093)) {
                        mode = 2;
                    } else if (isKeyMatch(key, 131095)) {
                        mode = 3;
                    }
                }
                doAction(item, mode);
                break;
            }
            case 1: {
                int state = stateStack[stackTop];
                boolean handled;
                // State 6 is a scrollable text whose confirm key opens the URL.
                if (state == 6) {
                    if (isKeyMatch(key, 131082)) {
                        if (scrollPos < maxScroll) {
                            stepLine(2);
                        }
                    } else if (isKeyMatch(key, 131080)) {
                        if (scrollPos > 0) {
                            stepLine(4);
                        }
                    } else if (isKeyMatch(key, 9)) {
                        popState();
                    } else if (isKeyMatch(key, 196620)) {
                        if (state == 6) {
                            openGameUrl();
                        } else {
                            exitApp();
                        }
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                if (handled) {
                    return;
                }
                // Other text screens scroll listSel by one line, clamped to 0..maxScroll.
                if (isKeyMatch(key, 131082)) {
                    listSel++;
                }
                if (isKeyMatch(key, 131080)) {
                    listSel--;
                }
                if (listSel > maxScroll) {
                    listSel = maxScroll;
                }
                if (listSel < 0) {
                    listSel = 0;
                }
                break;
            }
            case 2: {
                int state = stateStack[stackTop];
                if (state == 10) {
                    // Level picker: held left or right steps level through 1..options[2], wrapping
                    // at both ends; confirm closes the menu and starts the game.
                    if (options[2] > 1) {
                        if (isKeyHeld(131076)) {
                            if (level > 1) {
                                level--;
                            } else {
                                level = options[2];
                            }
                        } else if (isKeyHeld(131078)) {
                            if (level < options[2]) {
                                level++;
                            } else {
                                level = 1;
                            }
                        }
                    }
                    if (isKeyMatch(key, 196620)) {
                        menuDone = true;
                    } else if (isKeyMatch(key, 9)) {
                        doAction(12, 1);
                    }
                } else if (state == 5) {
                    // Score table: scroll, then leave with confirm when shown after a game or with
                    // back otherwise.
                    if (scoresScroll < maxScroll && isKeyMatch(key, 131082)) {
                        scoresScroll++;
                    }
                    if (scoresScroll > 0 && isKeyMatch(key, 131080)) {
                        scoresScroll--;
                    }
                    if (scoresFromGame && isKeyMatch(key, 196620)) {
                        scoresFromGame = false;
                        doAction(12, 1);
                    } else if (!scoresFromGame && isKeyMatch(key, 9)) {
                        doAction(12, 1);
                    }
                }
                if (isKeyMatch(key, 131080) || isKeyMatch(key, 131082)) {
                    blink = true;
                    blinkStart = now;
                }
                return;
            }
            default:
                break;
        }
        // Back on the root menu resumes a started game or exits; deeper in the stack it pops one
        // level.
        if (isKeyMatch(key, 9)) {
            if (stackTop == 0) {
                if (gameStarted) {
                    doAction(10, 1);
                    return;
                }
                doAction(5, 1);
                return;
            }
            doAction(12, 1);
        }
    }

    /**
     * Prepares the menu of the state on top of the stack from its definition at indexTable[83 +
     * indexTable[state + 135]]: type, title text, then a type-specific part. Lists collect their
     * items, text screens lay out their text, and the level picker and score table compute their
     * own layout.
     */
    private static void enterMenu() {
        int state = stateStack[stackTop];
        short menu = indexTable[state + 135];
        menuType = indexTable[83 + menu];
        titleIdx = indexTable[83 + (menu + 1)];
        itemCount = 0;
        scrollOff = 0;
        int rowHeight = fontHeight(512);
        // Rows between y 55 and the soft-key row; with both fonts 15 pixels high, (315 - 15 - 4 -
        // 55) / 15 = 16.
        visibleRows = (315 - fontHeight(0) - 2 - 2 - 55) / rowHeight;
        if (menuType == 0) {
            int firstEnabled = -1;
            for (int i = 3; i < indexTable[83 + (menu + 2)] + 3; i++) {
                short menuItem;
                // Skip empty entries (-1) and hidden items (state 2), and note the first enabled
                // one.
                if ((menuItem = indexTable[83 + (menu + i)]) != -1 && indexTable[146 + ((menuItem << 2) + 2)] != 2) {
                    menuOrder[itemCount] = menuItem;
                    if (firstEnabled == -1 && indexTable[146 + ((menuItem << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // Keep the restored selection unless it points at a disabled item.
            if (indexTable[146 + ((menuOrder[selection] << 2) + 2)] != 0 && firstEnabled > -1) {
                selection = firstEnabled;
            }
            return;
        }
        if (menuType == 1) {
            String text = "";
            // Text sources: 1 a text string (state 3 adds texts[38]), 2 a score list, 3 the
            // formatted score table on state 5.
            short source = indexTable[83 + (menu + 2)];
            short arg = indexTable[83 + (menu + 3)];
            switch (source) {
                case 1:
                    text = texts[arg];
                    if (state == 3) {
                        text = text + "\n\n" + texts[38];
                    }
                    break;
                case 2:
                    if (arg < 256) {
                        text = scoresText(arg);
                    }
                    break;
                case 3:
                    if (arg < 256) {
                        if (stateStack[stackTop] == 5) {
                            if (scoreSlot != 0) {
                                scoreSlot = 0;
                                loadScores(0);
                            }
                            String table = scoresString();
                            scoreSlot = -1;
                            clearScores();
                            text = table;
                            break;
                        }
                        text = "";
                    }
                    break;
                default:
                    break;
            }
            layoutText(512, text, 226, 315 - fontHeight(0) - 2 - 2 - 55, false);
            listSel = 0;
            itemCount++;
            return;
        }
        if (menuType == 2) {
            if (state == 10) {
                clearKeys();
                // The picker starts at the highest level reached, at least 1.
                if ((level = options[2]) < 1) {
                    level = 1;
                }
                arrowSize = fontHeight(512);
                titleHeight = fontHeight(513);
                arrowW = textWidth(512, "<");
                arrowY = 20 + titleHeight + 1;
                // The picker spans four arrow widths plus one arrow height, centred at x 120.
                pickerW = (arrowW << 2) + arrowSize;
                pickerRight = (pickerLeft = 120 - (pickerW >> 1)) + pickerW;
                return;
            }
            if (state == 5) {
                // Loads score slot 0 only to format it, then releases the table again.
                if (scoreSlot != 0) {
                    scoreSlot = 0;
                    loadScores(0);
                }
                String table = scoresString();
                scoreSlot = -1;
                clearScores();
                layoutText(512, table, 226, 315 - fontHeight(0) - 2 - 2 - 55, true);
                scoresScroll = 0;
            }
        }
    }

    /**
     * Saves the current selection, pushes state with selection 0 and builds its menu; the stack
     * holds five states.
     */
    private static void pushState(int state) {
        if (stackTop >= 0) {
            savedSel[stackTop] = selection;
        }
        stackTop++;
        stateStack[stackTop] = state;
        selection = 0;
        enterMenu();
    }

    /**
     * Returns to the previous state with its saved selection.
     */
    private static void popState() {
        stackTop--;
        selection = savedSel[stackTop];
        enterMenu();
    }

    /**
     * Position of value among menu menuId's entries, or -1.
     */
    private static int findOption(int menuId, int value) {
        short menu = indexTable[menuId + 135];
        for (int i = 0; i < indexTable[83 + (menu + 2)]; i++) {
            if (indexTable[83 + (menu + 3 + i)] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the URL given by the application property.
     */
    private static void openGameUrl() {
        openPlatformUrl(midlet.getAppProperty("X-Mrg-GMG-URL"));
    }

    /**
     * Scroll arrows in the strip below the soft-key row: h is half that strip, so a font height of
     * 15 gives (320 - 298) >> 1 = 11 with the arrows around y 309. Each triangle is drawn first in
     * black as a shadow and then in yellow one pixel right and up.
     */
    private static void drawArrows(boolean up, boolean down) {
        if (loadingPaint) {
            return;
        }
        int h = HEIGHT - (315 - fontHeight(0) - 2) >> 1;
        int y = HEIGHT - h;
        graphics.setColor(0);
        if (up) {
            fillTriangle(120 - h, y - 1, 120, y - h - 1, h + 120, y - 1);
        }
        if (down) {
            fillTriangle(120 - h, y + 1, 120, y + h + 1, h + 120, y + 1);
        }
        y--;
        graphics.setColor(0xffee22);
        if (up) {
            fillTriangle(121 - h, y - 1, 121, y - h - 1, h + 121, y - 1);
        }
        if (down) {
            fillTriangle(121 - h, y + 1, 121, y + h + 1, h + 121, y + 1);
        }
    }

    /**
     * Soft-key captions at the bottom corners from texts; -1 leaves a side empty, and nothing is
     * drawn while the loading popup paints.
     */
    private static void drawLabels(int right, int left) {
        if (loadingPaint) {
            return;
        }
        shadowColor = 0;
        graphics.setColor(0xffffff);
        if (left != -1) {
            drawText(1024, texts[left], 3, 315 - fontHeight(0) - 2, Graphics.TOP | Graphics.LEFT);
        }
        if (right != -1) {
            drawText(1024, texts[right], 237, 315 - fontHeight(0) - 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws the menu screen: an open dialog page, the intro frames, or the current menu by type
     * with its title, arrows and soft-key captions.
     */
    private static void drawMenu() {
        setClip(0, 0, WIDTH, HEIGHT);
        if (dialogOpen) {
            drawBackground();
            graphics.setColor(0xffee22);
            drawTextLines(512, 7, 55, dialogPage * linesPerPage);
            drawArrows(dialogPage > 0, dialogPage < pages - 1);
            drawLabels(1, 2);
            return;
        }
        if (introShowing) {
            int frame;
            // The intro shows sprites 8, 9 and 10 for 1666 ms each; after 5 s, or if the clock
            // leaves that range, a confirm key is injected to move on.
            if ((frame = (now - introStart) / 1666) < 0 || frame > 2) {
                introSkipped = true;
            }
            if (!introSkipped && now < introStart + 5000) {
                graphics.setColor(0x770000);
                graphics.fillRect(0, 0, WIDTH, HEIGHT);
                drawSprite(frame + 8, 120, 160, Graphics.VCENTER | Graphics.HCENTER, 0);
            } else {
                introActive = false;
                instance.keyPressed(indexTable[12] - 30);
            }
            drawLabels(35, -1);
            return;
        }
        idle = true;
        drawBackground();
        int y = 55;
        shadowColor = 0;
        graphics.setColor(0xffee22);
        drawText(513, texts[titleIdx], 120, 20, Graphics.TOP | Graphics.HCENTER);
        int rightLabel = -1;
        boolean drawUp = false;
        boolean drawDown = false;
        int leftLabel;
        // Left soft key caption: texts[5] in submenus, [8] on the root of a started game, [7]
        // otherwise.
        if (stackTop > 0) {
            leftLabel = 5;
        } else if (gameStarted) {
            leftLabel = 8;
        } else {
            leftLabel = 7;
        }
        switch (menuType) {
            case 0:
                for (int i = scrollOff; i < itemCount && i - scrollOff < visibleRows; i++) {
                    int base = menuOrder[i] << 2;
                    short kind = indexTable[base + 146];
                    short param = indexTable[146 + (base + 1)];
                    short itemState = indexTable[146 + (base + 2)];
                    short textId = indexTable[146 + (base + 3)];
                    String label = texts[textId];
                    int color = 0xffee22;
                    // Toggle items show their state as the label, " : ", then texts[9] or
                    // texts[10].
                    if (kind == 4) {
                        String prefix = label + " : ";
                        if (options[param] == 1) {
                            label = prefix + texts[9];
                        } else {
                            label = prefix + texts[10];
                        }
                    }
                    // State 1 items are grey; the selected item is white and picks the right
                    // soft-key caption by its kind.
                    if (itemState == 1) {
                        color = 0x555555;
                    } else if (i == selection) {
                        color = 0xffffff;
                        if (kind == 4) {
                            rightLabel = 6;
                        } else if (kind == 5) {
                            rightLabel = options[param] != 0 ? 10 : 9;
                        } else {
                            rightLabel = 4;
                        }
                    }
                    shadowColor = 0;
                    graphics.setColor(color);
                    drawText(512, label, 120, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontHeight(512);
                }
                if (scrollOff > 0) {
                    drawUp = true;
                }
                if (scrollOff < itemCount - visibleRows) {
                    drawDown = true;
                }
                drawArrows(drawUp, drawDown);
                drawLabels(rightLabel, leftLabel);
                return;
            case 1:
                graphics.setColor(0xffee22);
                drawTextLines(512, 7, 55, listSel);
                if (listSel > 0) {
                    drawUp = true;
                }
                if (listSel < maxScroll) {
                    drawDown = true;
                }
                drawArrows(drawUp, drawDown);
                drawLabels(-1, leftLabel);
                return;
            case 2: {
                int state;
                if ((state = stateStack[stackTop]) == 10) {
                    drawBackground();
                    int titleW = textWidth(513, texts[44]);
                    graphics.setColor(0xffee22);
                    shadowColor = 0;
                    drawText(513, texts[44], 120 - (titleW >> 1), 20, Graphics.TOP | Graphics.LEFT);
                    byte shownValue;
                    if ((shownValue = level) < 1) {
                        shownValue = 1;
                    }
                    // Arrows are grey while only level 1 is available.
                    int leftEnabled = options[2] > 1 ? 1 : 0;
                    int rightEnabled = options[2] > 1 ? 1 : 0;
                    // Arrow size rounded down to an even number so size >> 1 is an exact half.
                    int size = arrowSize - arrowSize % 2;
                    int lx1 = pickerLeft;
                    int ly1 = arrowY + (size >> 1);
                    int lx2 = pickerLeft + (size >> 1);
                    int ly2 = arrowY;
                    int lx3 = pickerLeft + (size >> 1);
                    int ly3 = arrowY + size;
                    graphics.setColor(0);
                    // Black shadow one pixel left and down, then the arrow itself.
                    fillTriangle(lx1 - 1, ly1 + 1, lx2 - 1, ly2 + 1, lx3 - 1, ly3 + 1);
                    if (leftEnabled == 0) {
                        graphics.setColor(0x555555);
                    } else {
                        graphics.setColor(0xffffff);
                    }
                    fillTriangle(lx1, ly1, lx2, ly2, lx3, ly3);
                    String number = "" + shownValue;
                    graphics.setColor(0xffee22);
                    shadowColor = 0;
                    drawText(512, number, pickerLeft + (pickerW >> 1), arrowY + (arrowSize >> 3), Graphics.TOP | Graphics.HCENTER);
                    int rx1 = pickerRight;
                    int ry1 = arrowY + (size >> 1);
                    int rx2 = pickerRight - (size >> 1);
                    int ry2 = arrowY;
                    int rx3 = pickerRight - (size >> 1);
                    int ry3 = arrowY + size;
                    graphics.setColor(0);
                    fillTriangle(rx1 - 1, ry1 + 1, rx2 - 1, ry2 + 1, rx3 - 1, ry3 + 1);
                    if (rightEnabled == 0) {
                        graphics.setColor(0x555555);
                    } else {
                        graphics.setColor(0xffffff);
                    }
                    fillTriangle(rx1, ry1, rx2, ry2, rx3, ry3);
                    drawLabels(39, 5);
                    return;
                }
                if (state == 5) {
                    drawBackground();
                    int titleW = textWidth(513, texts[40]);
                    graphics.setColor(0xffee22);
                    shadowColor = 0;
                    drawText(513, texts[40], 120 - (titleW >> 1), 20, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xffee22);
                    shadowColor = 0;
                    drawTextLines(512, 7, 55, scoresScroll);
                    drawArrows(scoresScroll > 0, scoresScroll < maxScroll);
                    int left = -1;
                    int right = -1;
                    if (scoresFromGame) {
                        right = 17;
                    } else {
                        left = 5;
                    }
                    drawLabels(right, left);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads table slot which from store b420<which>: 50 ints, then 20 UTF strings. A missing
     * record is replaced by the default table, which is saved; a read error keeps whatever was
     * read.
     */
    private static boolean loadScores(int which) {
        if (scores == null) {
            scores = new int[50];
            names = new String[20];
        }
        slot = which;
        byte[] data;
        if ((data = readRecord("420" + slot)) != null) {
            try {
                bufIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(bufIn);
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = dataIn.readInt();
                }
                for (int i = 0; i < names.length; i++) {
                    names[i] = dataIn.readUTF();
                }
                bufIn = null;
                dataIn = null;
            } catch (Exception e) {
            }
            return true;
        }
        resetScores(which);
        return false;
    }

    /**
     * Writes the table back in the same layout; returns false without a loaded slot.
     */
    private static boolean saveScores() {
        if (slot < 0) {
            return false;
        }
        boolean ok = false;
        try {
            bufOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(bufOut);
            for (int i = 0; i < scores.length; i++) {
                dataOut.writeInt(scores[i]);
            }
            for (int i = 0; i < names.length; i++) {
                dataOut.writeUTF(names[i]);
            }
            byte[] data = bufOut.toByteArray();
            bufOut = null;
            dataOut = null;
            ok = writeRecord("420" + slot, data);
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Default table: ranks 1..10, zero scores and levels, texts[24] as every name and the current
     * time in seconds, then saved.
     */
    private static void resetScores(int which) {
        if (scores == null) {
            scores = new int[50];
            names = new String[20];
        }
        slot = which;
        for (int i = 0; i < 10; i++) {
            scores[i + 10] = i + 1;
            scores[i] = 0;
            scores[i + 20] = 0;
            names[i] = texts[24];
            scores[i + 40] = 0;
            scores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
            names[i + 10] = "";
        }
        saveScores();
    }

    /**
     * Releases the table arrays; loadScores or resetScores create them again.
     */
    private static void clearScores() {
        if (scores != null) {
            for (int i = 0; i < 20; i++) {
                names[i] = null;
            }
            scores = null;
            names = null;
        }
    }

    private static String scoresText(int which) {
        if (slot != which) {
            loadScores(which);
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            buffer.append('\u0014');
            buffer.append(scores[i + 10]);
            buffer.append(' ');
            buffer.append(names[i]);
            buffer.append('\u0015');
            buffer.append(scores[i]);
        }
        return buffer.toString();
    }

    // Splits text into lines; \u0014, \u0016 and \u0015 switch alignment, \u0015 after a left part starts a right column.
    private static void layoutText(int font, String text, int width, int height, boolean remember) {
        // Remembered parameters let run lay the text out again after the menus reused the line
        // arrays.
        if (remember) {
            layoutFont = font;
            pendingMsg = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int align = Graphics.TOP | Graphics.HCENTER;
        for (int i = 0; i < 140; i++) {
            lineLeft[i] = null;
            lineRight[i] = null;
        }
        System.gc();
        wrapWidth = width;
        // Lines per page from the available height, at least 1.
        if ((linesPerPage = height / fontHeight(font)) < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String leftPart = null;
        int tabPos = -1;
        boolean hasText = false;
        curLine = -1;
        int paragraph = 0;
        int lastYield = (int) System.currentTimeMillis();
        layoutDone = false;
        for (; pos < text.length(); pos++) {
            // Outside play (menus or a paused game), a layout running over 250 ms repaints the
            // loading popup between characters.
            if ((!gameStarted || !playing && gameStarted) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                loadingPaint = true;
                waitForPaint();
                lastYield = (int) System.currentTimeMillis();
            }
            boolean breakLine = true;
            boolean cutWord = false;
            int end = pos;
            int newAlign = -1;
            char ch;
            // A newline always ends the line, since breakLine stays true.
            if ((ch = text.charAt(pos)) == '\n') {
                paragraph++;
            } else if (ch == '\u0014') {
                newAlign = Graphics.TOP | Graphics.LEFT;
            } else if (ch == '\u0016') {
                newAlign = Graphics.TOP | Graphics.HCENTER;
            } else if (ch == '\u0015') {
                if (align == (Graphics.TOP | Graphics.LEFT) && tabPos < 0) {
                    leftPart = text.substring(lineStart + 1, pos);
                    tabPos = pos;
                    breakLine = false;
                    ch = ' ';
                } else {
                    newAlign = Graphics.TOP | Graphics.RIGHT;
                }
            } else {
                hasText = true;
                breakLine = false;
            }
            // At the start of a line an alignment code only changes the alignment, and lineStart
            // moves past it so it isn't drawn; later in a line it breaks the line and applies to
            // the next.
            if (!hasText && newAlign != -1) {
                align = newAlign;
                breakLine = false;
                newAlign = -1;
                lineStart++;
            } else if (!breakLine && textWidth(font, text.substring(lineStart + 1, pos + 1)) >= wrapWidth) {
                breakLine = true;
                if (tabPos >= 0) {
                    end = tabPos;
                    tabPos = -1;
                    newAlign = Graphics.TOP | Graphics.RIGHT;
                } else if (lastSpace != -1) {
                    end = lastSpace;
                } else {
                    end = pos - 1;
                    cutWord = true;
                }
            }
            if (ch == ' ') {
                lastSpace = pos;
            }
            // The last character closes the final line.
            if (!breakLine && pos == text.length() - 1) {
                breakLine = true;
                end = text.length();
            }
            // pos jumps to the break so the loop resumes after it; for a cut word lineStart steps
            // back so the character before the overflow starts the next line.
            if (breakLine) {
                if (tabPos >= 0) {
                    lineLeft[lineCount] = leftPart;
                    lineRight[lineCount] = text.substring(tabPos + 1, end);
                    // Two-column marker for drawTextLines.
                    lineFlags[lineCount] = -65535;
                    tabPos = -1;
                } else {
                    lineLeft[lineCount] = text.substring(lineStart + 1, end);
                    lineFlags[lineCount] = align;
                }
                lineStart = end;
                pos = end;
                if (cutWord) {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = false;
                if (newAlign != -1) {
                    align = newAlign;
                }
                // Records the paragraph number for the line that follows.
                lineBreaks[lineCount] = (byte) paragraph;
                int w;
                if ((w = textWidth(font, lineLeft[lineCount - 1])) > maxLineW) {
                    maxLineW = w;
                }
            }
        }
        // pages is lineCount / linesPerPage rounded up: 23 lines at 10 per page give 3 pages and
        // maxScroll 13.
        pages = 0;
        while (pages * linesPerPage < lineCount) {
            pages++;
        }
        maxScroll = lineCount - linesPerPage;
        layoutDone = true;
        loadingPaint = false;
        System.gc();
    }

    /**
     * Draws up to linesPerPage laid-out lines from line first, one font height apart from y.
     * Centred and right-aligned lines anchor at the middle or the right end of the wrap width, and
     * two-column lines draw their right part right-aligned at x + wrapWidth.
     */
    private static void drawTextLines(int font, int x, int y, int first) {
        if (!layoutDone) {
            return;
        }
        int line = first;
        int color = graphics.getColor();
        while (line < first + linesPerPage && line < lineCount) {
            if (line >= 0 && line < 140) {
                int flags = lineFlags[line];
                int lineX = x;
                boolean twoColumns = false;
                if (flags == -65535) {
                    flags = Graphics.TOP | Graphics.LEFT;
                    twoColumns = true;
                }
                if ((flags & Graphics.HCENTER) != 0) {
                    lineX = x + (wrapWidth >> 1);
                }
                if ((flags & Graphics.RIGHT) != 0) {
                    lineX = x + wrapWidth;
                }
                // Lines whose paragraph number equals curLine are drawn in black, others in the
                // caller's colour.
                if (lineBreaks[line] == curLine) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(color);
                }
                drawText(font, lineLeft[line], lineX, y, flags);
                if (twoColumns) {
                    drawText(font, lineRight[line], lineX + wrapWidth, y, Graphics.TOP | Graphics.RIGHT);
                }
                y += fontHeight(font);
                line++;
                continue;
            }
            line++;
        }
        graphics.setColor(color);
    }

    /**
     * Scrolls one line, 2 down and 4 up; at maxScroll or 0 it clamps and returns false.
     */
    private static boolean stepLine(int direction) {
        if (direction == 2 && ++scrollPos > maxScroll) {
            scrollPos = maxScroll;
            return false;
        }
        if (direction == 4 && --scrollPos < 0) {
            scrollPos = 0;
            return false;
        }
        return true;
    }

    /**
     * Scrolls a page, 1 forward and 3 back, undoing the move and returning false when it would
     * pass maxScroll + linesPerPage - 1 or go below 0.
     */
    private static boolean shiftPage(int direction) {
        if (direction == 1 && (scrollPos += linesPerPage) > maxScroll + linesPerPage - 1) {
            scrollPos -= linesPerPage;
            return false;
        }
        if (direction == 3 && (scrollPos -= linesPerPage) < 0) {
            scrollPos += linesPerPage;
            return false;
        }
        return true;
    }

    /**
     * Modal name entry run on the game thread. It loads the multi-tap tables (51 characters and 11
     * boundaries from resource b0), then loops tick, keys and a synchronous repaint until a
     * confirm key sets promptDone or the thread is stopped, and returns the text. playing is off
     * meanwhile, which also halts gameTime, and is restored afterwards.
     */
    private static String promptText(String title, String initial, int label, int max) {
        cursorOn = false;
        promptTitle = title;
        promptLabel = 25;
        letters = readBlock(0, 0, 51, null);
        letterStart = readBlock(0, 51, 11, null);
        maxLen = max;
        if (initial == null) {
            typed = "";
        } else {
            typed = initial;
        }
        letterIdx = 0;
        promptMode = true;
        promptDone = false;
        lastDigitKey = -1;
        cursorTime = now;
        boolean wasPlaying = playing;
        playing = false;
        clearKeys();
        needRedraw = true;
        redrawAll = true;
        while (!promptDone && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            tickTimer();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            do {
                inputPending = false;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            } while (!painted || inputPending);
            needRedraw = false;
        }
        letters = null;
        letterStart = null;
        promptMode = false;
        playing = wasPlaying;
        return typed;
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Fills the rectangle with bands colours from fromColor toward toColor. Position and channels
     * step in 8.8 fixed point, and each band is one pixel taller than its step so rounding leaves
     * no gaps: h 4 with 4 bands steps 256 (one pixel) and fills bands 2 pixels high.
     */
    private static void drawGradient(int x, int y, int w, int h, int fromColor, int toColor, int bands) {
        if (x < WIDTH && x + w >= 0 && y < HEIGHT && y + h >= 0 && w >= 0 && h >= 0) {
            int step;
            int bandH = ((step = (h << 8) / bands) >> 8) + 1;
            int red = fromColor >> 16 & 0xff;
            int green = fromColor >> 8 & 0xff;
            int blue = fromColor & 0xff;
            int dRed = ((toColor >> 16 & 0xff) - red << 8) / bands;
            int dGreen = ((toColor >> 8 & 0xff) - green << 8) / bands;
            int dBlue = ((toColor & 0xff) - blue << 8) / bands;
            int redAcc = red << 8;
            int greenAcc = green << 8;
            int blueAcc = blue << 8;
            for (int yy = y << 8; yy < y + h << 8; yy += step) {
                // Stop once the bands pass the bottom of the screen.
                if (yy >> 8 >= HEIGHT) {
                    return;
                }
                graphics.setColor(redAcc << 8 & 0xff0000 | greenAcc & 0xff00 | blueAcc >> 8 & 0xff);
                graphics.fillRect(x, yy >> 8, w, bandH);
                redAcc += dRed;
                greenAcc += dGreen;
                blueAcc += dBlue;
            }
        }
    }

    /**
     * Width of a number drawn with digit sprites 36..45, plus 4 pixels per '.'; other characters
     * add nothing.
     */
    private static int digitsWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9') {
                width += tileWidth(36 + (ch - 48));
            } else if (ch == '.') {
                width += 4;
            }
        }
        return width;
    }

    /**
     * Draws digits and dots as sprites on a common bottom line, aligned by anchor like drawString;
     * the glyphs count as 11 pixels high, so TOP puts the bottom 11 below y and VCENTER 6 below.
     */
    private static void drawDigits(String text, int x, int y, int anchor) {
        y += 11;
        int width = digitsWidth(text);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 11;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= 5;
        }
        for (int i = 0; i < text.length(); i++) {
            int sprite = -1;
            char ch;
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                width = tileWidth(sprite = 36 + (ch - 48));
            } else if (ch != ' ' && ch == '.') {
                sprite = 35;
                width = 4;
            }
            if (sprite != -1) {
                drawSprite(sprite, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                x += width;
            }
        }
    }

    /**
     * Groups digits in threes from the right with '.', e.g. 1234567 becomes 1.234.567; a dot goes
     * in only when more digits follow.
     */
    private static String formatNumber(int value) {
        String digits = "" + value;
        String result = "";
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            result = "" + digits.charAt(length - i - 1) + result;
            if (i % 3 == 2 && i < length - 1) {
                result = "." + result;
            }
        }
        return result;
    }

    /**
     * Random int from min to max inclusive, e.g. (4, 11) gives 4..11, and 0 when the range is
     * empty; the generator is created on first use.
     */
    private static int randomRange(int min, int max) {
        if (min > max) {
            return 0;
        }
        if (random == null) {
            random = new Random();
        }
        return min + abs(random.nextInt()) % (max - min + 1);
    }

    private static int minInt(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int[] newIntArray(int length, int value) {
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = value;
        }
        return array;
    }

    /**
     * Sets every board cell whose type lies in from..to to value and returns how many changed;
     * with a single type it advances one clearing stage.
     */
    private static int replaceTiles(int from, int to, int value) {
        int count = 0;
        for (int i = 0; i < 66; i++) {
            if (board[i] >= from && board[i] <= to) {
                board[i] = value;
                count++;
            }
        }
        return count;
    }

    /**
     * Clears the used entries of cells and empties the list.
     */
    private static void resetCells() {
        for (int i = 0; i <= cellCount; i++) {
            Cell cell;
            (cell = cells[i]).type = 0;
            cell.column = -1;
            cell.row = -1;
        }
        cellCount = -1;
    }

    // Counts the connected gems of the same type starting at (column, row), recording them in cells.
    private static int floodCount(int column, int row, int count, boolean mark) {
        boolean visited = false;
        // A cell already in cells isn't counted again; the list serves as the visited set.
        for (int i = 0; i <= cellCount; i++) {
            if (cells[i].column == column && cells[i].row == row) {
                visited = true;
                break;
            }
        }
        if (visited) {
            return count;
        }
        int type = board[row * 6 + column];
        boolean eligible;
        // Only types within minType..maxType that aren't excluded join a group; 0 never does.
        if (type == 0) {
            eligible = false;
        } else if (type >= minType && type <= maxType) {
            eligible = true;
            for (int i = 0; i < excludedTypes.length; i++) {
                if (excludedTypes[i] == type) {
                    eligible = false;
                    break;
                }
            }
        } else {
            eligible = false;
        }
        if (!eligible) {
            return count;
        }
        // count is the running total threaded through the recursion and returned.
        count++;
        cellCount++;
        cells[cellCount].type = type;
        cells[cellCount].column = column;
        cells[cellCount].row = row;
        if (mark) {
            cellMarks[row * 6 + column] = true;
        }
        // Recurse into same-type neighbours up, down, right and left, within rows 0..10 and
        // columns 0..5.
        if (row > 0 && board[(row - 1) * 6 + column] == type) {
            count = floodCount(column, row - 1, count, mark);
        }
        if (row < 10 && board[(row + 1) * 6 + column] == type) {
            count = floodCount(column, row + 1, count, mark);
        }
        if (column < 5 && board[row * 6 + (column + 1)] == type) {
            count = floodCount(column + 1, row, count, mark);
        }
        if (column > 0 && board[row * 6 + (column - 1)] == type) {
            count = floodCount(column - 1, row, count, mark);
        }
        return count;
    }

    /**
     * Starts the clearing animation, stage 29, on every cell of the last flood.
     */
    private static void markCells(int unused) {
        for (int i = 0; i <= cellCount; i++) {
            board[cells[i].row * 6 + cells[i].column] = 29;
        }
    }

    /**
     * Formats each of the ten entries with template texts[23]: %1 rank, %2 name, %3 grouped score,
     * %4 level.
     */
    private static String scoresString() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            String[] args = {"" + scores[i + 10], names[i], formatNumber(scores[i]), "" + scores[i + 20]};
            buffer.append(formatTemplate(texts[23], args));
        }
        return buffer.toString();
    }

    /**
     * A message older than 2000 ms removes the oldest entry of the ring; younger ones rise speed
     * pixels per second, so 24 px/s over 500 ms moves one 12 pixels up.
     */
    private static void updateMessage(int i) {
        if (gameTime > messages[i].startTime + 2000) {
            msgHead = ++msgHead % 10;
            msgCount--;
            return;
        }
        messages[i].y = messages[i].startY - (gameTime - messages[i].startTime) * messages[i].speed / 1000;
    }

    /**
     * Draws the live messages clipped to the board, walking the ring from msgHead in one run or,
     * when it wraps past slot 9, in two.
     */
    private static void drawMessages() {
        if (msgCount == 0) {
            return;
        }
        setClip(8, 58, 109, 198);
        int first;
        int last;
        int wrapFirst;
        int wrapLast;
        if (msgHead + msgCount < 10) {
            first = msgHead;
            last = msgHead + msgCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
        } else {
            first = msgHead;
            last = 9;
            wrapFirst = 0;
            // Wrapped part: slots 0 up to msgHead + msgCount - 11, so head 8 with 4 messages
            // covers 8, 9, 0 and 1.
            wrapLast = msgHead + msgCount - 1 - 10;
        }
        for (int i = first >= 0 ? first : 0; i <= last; i++) {
            drawMessage(i);
        }
        if (wrapFirst != -1) {
            for (int i = wrapFirst >= 0 ? wrapFirst : 0; i <= wrapLast; i++) {
                drawMessage(i);
            }
        }
        setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Numeric messages use digit sprites; text messages use outlined font 0, with the outline
     * switched off during odd blinkPeriod intervals.
     */
    private static void drawMessage(int i) {
        if (messages[i].digits) {
            drawDigits(messages[i].text, messages[i].x, messages[i].y, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        graphics.setColor(messages[i].color);
        if (messages[i].blinkPeriod != 0 && (gameTime - messages[i].startTime) / messages[i].blinkPeriod % 2 != 0) {
            shadowColor = 0;
        } else {
            shadowColor = messages[i].outlineColor;
        }
        drawText(1024, messages[i].text, messages[i].x, messages[i].y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Adds a banner at (62, 157), the middle of the board, as a new stacked group.
     */
    private static void showMessage(String text, int color, int x, int y, int blinkPeriod, int outlineColor, boolean stacked) {
        addMessage(text, color, 62, 157, blinkPeriod, outlineColor, true, false);
    }

    /**
     * Queues a floating text. A top-level call first clears the previous group; a text with
     * newlines is split into one nested message per line, each a font height lower. x is clamped
     * so the text stays between the board edges 8 and 117, unstacked messages go below the lowest
     * one, and any message starting at or below y 256, the board's bottom, is dropped.
     */
    private static void addMessage(String text, int color, int x, int y, int blinkPeriod, int outlineColor, boolean stacked, boolean nested) {
        if (!nested && msgCount != 0) {
            msgHead = 0;
            msgCount = 0;
            redrawAll = true;
        }
        if (text.indexOf(10) != -1) {
            StringBuffer line = new StringBuffer();
            int length = text.length();
            int lines = 0;
            for (int i = 0; i < length; i++) {
                char ch;
                if ((ch = text.charAt(i)) != '\n') {
                    line.append(ch);
                }
                if (ch == '\n' || i == length - 1) {
                    lines++;
                    int lineY = y + fontHeight(1024) * (lines - 1);
                    addMessage(line.toString(), color, x, lineY, blinkPeriod, outlineColor, stacked, true);
                    if (i >= length - 1) {
                        return;
                    }
                    line = new StringBuffer();
                }
            }
        }
        int width;
        int half = (width = textWidth(1024, text)) >> 1;
        if (x - half <= 8) {
            x = half + 8 + 1;
        } else if (x + half >= 117) {
            x = 117 - half - 1;
        }
        if (!stacked) {
            y = messageBottom(y, fontHeight(1024) + 4);
        }
        if (y >= 256) {
            return;
        }
        msgCount++;
        int idx = (msgHead + msgCount - 1) % 10;
        messages[idx].text = text;
        messages[idx].digits = false;
        messages[idx].color = color;
        messages[idx].y = y;
        messages[idx].x = x;
        messages[idx].startTime = gameTime;
        messages[idx].startY = y;
        messages[idx].speed = 24;
        messages[idx].blinkPeriod = blinkPeriod;
        messages[idx].outlineColor = outlineColor;
    }

    /**
     * Returns y, or gap pixels below the lowest live message (taking at least the board top, 58)
     * when that is lower.
     */
    private static int messageBottom(int y, int gap) {
        if (msgCount == 0) {
            return y;
        }
        int first;
        int last;
        int wrapFirst;
        int wrapLast;
        if (msgHead + msgCount < 10) {
            first = msgHead;
            last = msgHead + msgCount - 1;
            wrapFirst = -1;
            wrapLast = -1;
        } else {
            first = msgHead;
            last = 9;
            wrapFirst = 0;
            wrapLast = msgHead + msgCount - 1 - 10;
        }
        int bottom = 58;
        for (int i = first >= 0 ? first : 0; i <= last; i++) {
            if (messages[i].y > bottom) {
                bottom = messages[i].y;
            }
        }
        if (wrapFirst != -1) {
            for (int i = wrapFirst >= 0 ? wrapFirst : 0; i <= wrapLast; i++) {
                if (messages[i].y > bottom) {
                    bottom = messages[i].y;
                }
            }
        }
        int below;
        if ((below = bottom + gap) > y) {
            return below;
        }
        return y;
    }

    /**
     * Menu background: 26-pixel tiles, the frame, the root-menu decorations and occasional
     * sparkles in the corners.
     */
    private static void drawBackground() {
        idle = false;
        if (!loaded) {
            graphics.setColor(0x770000);
            graphics.fillRect(0, 0, WIDTH, HEIGHT);
            drawBorder();
            return;
        }
        setClip(0, 0, WIDTH, HEIGHT);
        int y = 0;
        for (int row = 0; row < 13; row++) {
            int x = 0;
            for (int col = 0; col < 10; col++) {
                // Rows 0..5 use sprite 1, row 6 sprite 2 with a double 26-pixel step, and rows
                // 8..12 sprite 3, ten tiles each.
                if (row < 6) {
                    drawSprite(1, x, y, Graphics.TOP | Graphics.LEFT, 0);
                } else if (row == 6) {
                    drawSprite(2, x, y, Graphics.TOP | Graphics.LEFT, 0);
                } else if (row > 6) {
                    drawSprite(3, x, y, Graphics.TOP | Graphics.LEFT, 0);
                }
                x += 26;
            }
            if (row == 6) {
                y += 26;
                row++;
            }
            y += 26;
        }
        drawBorder();
        if (!dialogOpen && !drawingPrompt && !drawingLoading && stateStack[stackTop] == 0) {
            drawGradient(5, 43, 230, 4, 0xffee22, 0, 4);
            drawGradient(5, 315 - fontHeight(0) - 2 - 6, 230, 4, 0xffee22, 0, 4);
            drawSprite(4, 7, 7, Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(4, 233, 7, Graphics.TOP | Graphics.RIGHT, 0);
            drawSprite(0, 120, 25, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (!introActive && !drawingLoading) {
            // A sparkle fires after a random wait between half and all of sparkleInterval, 1000 to
            // 2000 ms for 2000.
            if (now - lastSparkle > sparkleInterval - randomRange(0, sparkleInterval >> 1)) {
                int x = 0;
                int sy = 0;
                int minCorner = 0;
                // Outside the root menu only corners 2 and 3 are used.
                if (stateStack[stackTop] != 0) {
                    minCorner = 2;
                }
                int corner;
                if ((corner = randomRange(minCorner, 3)) == 0) {
                    x = 7;
                    sy = 7;
                } else if (corner == 1) {
                    x = 220;
                    sy = 7;
                } else if (corner == 2) {
                    x = 0;
                    sy = 0;
                } else if (corner == 3) {
                    x = 227;
                    sy = 307;
                }
                addEffect(x, sy);
                lastSparkle = now;
            }
            updateEffects();
        }
        graphics.setColor(0xffffff);
    }

    /**
     * Sets whether item 1 asks for confirmation, through setMenuEntry.
     */
    private static void setContinueEnabled(boolean enabled) {
        if (enabled) {
            setMenuEntry(1, 3, 1);
            return;
        }
        setMenuEntry(1, 3, 0);
    }

    /**
     * Loads the game's texts and sprites and resets the per-session state. A new game also clears
     * score, queue and drops and sets up the level, while after loadGame the restored board, queue
     * and counters are kept; either way play begins in phase 4, the level start dialog.
     */
    private static void startGame() {
        loadText(3);
        loadTiles(2);
        for (int i = 0; i < 66; i++) {
            resetGem(fallingGems[i]);
        }
        fallingCount = 0;
        for (int i = 0; i < 66; i++) {
            landedIdx[i] = -1;
        }
        landedCount = 0;
        dropStart = gameTime;
        clearTick = 0;
        blinkTick = 0;
        dropsVisible = true;
        lastMoveTime = 0;
        swapTime = 0;
        dropTime = 0;
        shakeStep = 0;
        shakeTime = 0;
        cursorColumn = 0;
        shownDrops = 0;
        spawnCounter = 0;
        chainCount = 0;
        comboCount = 0;
        messages = new Message[10];
        for (int i = 0; i < 10; i++) {
            messages[i] = new Message();
        }
        msgHead = 0;
        msgCount = 0;
        levelFlag = false;
        gamePhase = 4;
        if (!resumed) {
            phaseStart = 0;
            shownLevel = 0;
            score = 0;
            shownScore = 0;
            boardDirty = true;
            dropInterval = 0;
            autoDrop = false;
            introFrame = 0;
            dropsLeft = 0;
            dropsTotal = 0;
            for (int i = 0; i < 5; i++) {
                resetGem(queue[i]);
            }
            queueCount = 0;
            queueActive = false;
            // A level of 0 becomes 1.
            if (level == 0) {
                level++;
            }
            setupLevel(false);
        }
        gameEnded = false;
        redrawAll = true;
        resetSounds();
        for (int i = 0; i < 10; i++) {
            resetEffect(effects[i]);
        }
        effectHead = 0;
        lastSparkle = 0;
        sparkleTick = 0;
    }

    /**
     * Releases the game's texts, sprites and messages once play ends.
     */
    private static void endGame() {
        clearText(3);
        unloadTiles(2);
        playerName = null;
        for (int i = 0; i < 10; i++) {
            messages[i] = null;
        }
        messages = null;
        msgHead = 0;
        msgCount = 0;
        boxText = "";
    }

    /**
     * One game frame; returns false once the game has ended, which makes run close it. Phases 2, 3
     * and 4 handle the bonus wait, game over and the start dialog; phases 1 and 5 move gems,
     * advance the clearing stages, land falling gems, resolve matches, slide the queue and age the
     * messages.
     */
    private static boolean updateGame() {
        if (gameEnded) {
            return false;
        }
        if (gamePhase != 1 && gamePhase != 5) {
            if (gamePhase == 2) {
                if (!levelSound) {
                    resetSounds();
                    levelSound = true;
                }
                // After the bonus count, add level * 1000 to the score; level 99 ends the game,
                // otherwise the next level begins.
                if (gameTime - phaseStart >= 2000) {
                    levelSound = false;
                    addScore(level * 1000, -1, -1);
                    if (level >= 99) {
                        setPhase(3);
                        deleteSavedGame();
                    } else {
                        setupLevel(true);
                        setPhase(4);
                    }
                }
                needRedraw = true;
                return true;
            }
            if (gamePhase == 4) {
                needRedraw = true;
                return true;
            }
            if (gamePhase == 3) {
                if (!gameOverSound) {
                    resetSounds();
                    gameOverSound = true;
                }
                needRedraw = true;
                // After 3000 ms of game over, prompt for a name when the score beats the tenth
                // entry and insert it into the table.
                if (gameTime - phaseStart >= 3000) {
                    gameOverSound = false;
                    if (scoreSlot != 0) {
                        scoreSlot = 0;
                        loadScores(0);
                    }
                    // scores[9] is the tenth place score; a score that ties it is not inserted
                    // below, so it does not prompt for a name.
                    if (score > scores[9]) {
                        String name = playerName = promptText(texts[52], playerName, 25, maxNameLen);
                        int newScore = score;
                        byte newLevel = level;
                        int table = scoreSlot;
                        String extra = "";
                        if (slot != table || scores == null) {
                            loadScores(table);
                        }
                        int rank = -1;
                        int i = 0;
                        // Find the first entry the new score beats and move it and every entry
                        // below down one place in all five int columns and both name columns,
                        // dropping the tenth.
                        while (i < 10) {
                            if (newScore <= scores[i]) {
                                i++;
                                continue;
                            }
                            for (int j = 8; j >= i; j--) {
                                for (int k = 0; k < 5; k++) {
                                    scores[j + 1 + k * 10] = scores[j + k * 10];
                                }
                                for (int k = 0; k < 2; k++) {
                                    names[j + 1 + k * 10] = names[j + k * 10];
                                }
                            }
                            scores[i] = newScore;
                            scores[i + 10] = i;
                            scores[i + 20] = newLevel;
                            scores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                            scores[i + 40] = 0;
                            names[i] = name;
                            names[i + 10] = extra;
                            rank = i;
                            break;
                        }
                        // Recompute shown ranks: an entry with the same score as the one above and
                        // a non-zero flag shares its rank; otherwise its rank is its position.
                        if (rank >= 0) {
                            int shownRank = 1;
                            int prevScore = -1;
                            for (int j = 0; j < 10; j++) {
                                if (scores[j] == prevScore && scores[j + 40] != 0) {
                                    scores[j + 10] = shownRank;
                                } else {
                                    scores[j + 10] = j + 1;
                                    shownRank = j + 1;
                                    prevScore = scores[j];
                                }
                            }
                            saveScores();
                        }
                    }
                    sparkleInterval = 2000;
                    resetSounds();
                    playSoundEffect(0, 0);
                    // After the game the menus reopen on the score table (state 5), left with the
                    // confirm key.
                    pendingState = 5;
                    scoresFromGame = true;
                    gameEnded = true;
                    needRedraw = false;
                }
                return true;
            }
            return false;
        }
        // With left or right still held 200 ms after the last move, move again.
        if (gameTime - lastMoveTime >= 200) {
            if (isKeyHeld(131078) && keyHandled && lastKey != 131078) {
                moveRight();
                lastMoveTime = gameTime;
                lastKey = -1;
            } else if (isKeyHeld(131076) && keyHandled && lastKey != 131076) {
                moveLeft();
                lastMoveTime = gameTime;
                lastKey = -1;
            }
        }
        // Sound flags expire after fixed times: 277, 66, 424 and 710 ms.
        if (clearSound && gameTime - clearSoundTime >= 277) {
            clearSound = false;
        }
        if (dropSound && gameTime - dropSoundTime >= 66) {
            dropSound = false;
        }
        if (scoreSound && gameTime - scoreSoundTime >= 424) {
            scoreSound = false;
        }
        if (bigScoreSound && gameTime - bigScoreSoundTime >= 710) {
            bigScoreSound = false;
        }
        // Automatic drop every dropInterval once auto-drop is on.
        if ((gameTime - dropStart >= dropInterval ? 1 : 0) != 0 && autoDrop && gamePhase == 1) {
            dropGem();
        }
        // Every 400 ms a cleared cell moves through 29, then 30, then 31, then empty, one step
        // per tick: the later stages go first. The final step lets gems above fall into the gap.
        if (gameTime - clearTick >= 400) {
            if (replaceTiles(31, 31, 0) > 0) {
                boardDirty = true;
                dropGems();
            }
            if (replaceTiles(30, 30, 31) > 0) {
                boardDirty = true;
            }
            if (replaceTiles(29, 29, 30) > 0) {
                boardDirty = true;
                if (!specialSound) {
                    clearSound = true;
                    clearSoundTime = gameTime;
                }
            }
            clearTick = gameTime;
        }
        landedCount = 0;
        boolean landed = false;
        // Advance each falling gem and land those that reached their spot.
        for (int i = 0; i < fallingCount; i++) {
            if (fallingGems[i].type != 0) {
                Gem gem = fallingGems[i];
                int startY = 0;
                if (gem.row >= 0) {
                    startY = gem.row * 47662;
                }
                int elapsed = gameTime - gem.startTime;
                // Fall position from the start row: an initial speed term plus a quadratic term,
                // so after 200 ms it is 19065 + 20000 units, about 15 pixels below the start.
                int y = startY + 153526 + elapsed * 476626 / 5000 + (elapsed * 2 * elapsed >> 2);
                int topY = columnTopY(gem.column);
                int below;
                // A later gem in the same column below this one caps the fall one row above it,
                // and the fall restarts from there.
                if (fallingCount > 1 && i != fallingCount - 1) {
                    int found = -1;
                    for (int j = i + 1; j < fallingCount && fallingGems[j].column == fallingGems[i].column
                            && fallingGems[j].y >= fallingGems[i].y; j++) {
                        found = fallingGems[j].y;
                    }
                    below = found;
                } else {
                    below = -1;
                }
                if (below != -1 && below < y) {
                    y = below - 47662;
                    gem.startTime = gameTime;
                    gem.row = (y - 153526) / 47662;
                }
                int stackY;
                // On reaching its landing height the gem bounces for four frames, raised 1, 2, 3
                // and then 2 pixels, before it settles.
                if ((stackY = stackedY(topY, i)) <= y && gem.bounce < 5) {
                    gem.bouncing = true;
                    if (gem.bounce <= 3) {
                        gem.y = stackY - 2647 * gem.bounce;
                    } else {
                        gem.y = stackY - 2647 * (5 - gem.bounce + 1);
                    }
                    gem.bounce++;
                } else {
                    gem.y = minInt(topY, y);
                }
                // A column filled to the top ends the game and deletes the saved game.
                if (columnTop[fallingGems[i].column] <= 0) {
                    setPhase(3);
                    deleteSavedGame();
                    break;
                }
                Gem check = fallingGems[i];
                // A gem at or past its column's landing height, or past the board bottom, joins
                // the board and is queued for the match check.
                if (!(columnTopY(check.column) > check.y && 630152 > check.y)) {
                    if (fallingGems[i].type == 2 || fallingGems[i].type == 3) {
                        specialSound = false;
                    }
                    stackGem(fallingGems[i].column, fallingGems[i].type);
                    landedIdx[landedCount] = i;
                    landedCount++;
                    markGem(i);
                    landed = true;
                }
            }
        }
        resolveMatches();
        if (gamePhase != 3) {
            if (landed) {
                removeMarked();
            }
            if (queueActive && gamePhase == 1) {
                for (int i = 0; i < queueCount; i++) {
                    if (queue[i].type != 0) {
                        Gem gem = queue[i];
                        if (queueActive) {
                            // Queue slide time falls as the cursor column grows, 1000 * (7 -
                            // column) / 6 ms, so column 0 gives 1166 ms.
                            int duration = 1000 * (6 - cursorColumn + 1) / 6;
                            if (i == 0) {
                                int targetX;
                                // The head moves toward the cursor column each frame by min(524288
                                // * elapsed / duration, remaining distance).
                                if ((targetX = cursorX() * 4854) != gem.x) {
                                    int distance = abs(gem.x - targetX);
                                    int step;
                                    if ((step = 524288 * (gameTime - dropStart) / duration) < 0) {
                                        step = 524288;
                                    }
                                    int move = minInt(step, distance);
                                    gem.x += targetX > gem.x ? move : -move;
                                }
                            } else {
                                // Other entries rise toward their slots at 39 + (i - 1) * 18
                                // pixels and stop there.
                                int slotY = (39 + (i - 1) * 18) * 2647;
                                int y = gem.y - 47662 * (gameTime - dropStart) / duration;
                                if (gem.y < y) {
                                    y = 0;
                                }
                                gem.y = slotY > y ? slotY : y;
                            }
                        }
                    }
                }
            }
            if (msgCount > 0) {
                int first;
                int last;
                int wrapFirst;
                int wrapLast;
                if (msgHead + msgCount < 10) {
                    first = msgHead;
                    last = msgHead + msgCount - 1;
                    wrapFirst = -1;
                    wrapLast = -1;
                } else {
                    first = msgHead;
                    last = 9;
                    wrapFirst = 0;
                    wrapLast = msgHead + msgCount - 1 - 10;
                }
                for (int i = first; i <= last; i++) {
                    updateMessage(i);
                }
                if (wrapFirst != -1) {
                    for (int i = wrapFirst; i <= wrapLast; i++) {
                        updateMessage(i);
                    }
                }
            }
        }
        // Out of drops: once nothing falls and no cell is still clearing, start the level bonus.
        if (gamePhase == 5 && fallingCount == 0 && !landed) {
            boolean clearing = false;
            for (int i = 0; i < 66; i++) {
                if (29 <= board[i] && board[i] <= 31) {
                    clearing = true;
                    break;
                }
            }
            if (!clearing) {
                bonusScore = 0;
                setPhase(2);
            }
        }
        needRedraw = true;
        return true;
    }

    /**
     * Checks each landed gem for clears and scores them. Type 2 turns every cell on the board of
     * the type just below it into stage 29, type 3 clears the column below and the row to both
     * sides up to a type-11 cell, and both remove themselves. Other gems clear a connected group
     * of three or more: a dropped gem checks its own group, and a gem falling after a clear checks
     * every row from its landing row down and scores as a chain.
     */
    private static void resolveMatches() {
        byte processed = 0;
        for (int i = 0; i < landedCount; i++) {
            if (landedIdx[i] != -1) {
                Gem gem;
                boolean cleared;
                if ((gem = fallingGems[landedIdx[i]]).column >= 0 && gem.column <= 5) {
                    int row;
                    // stackGem has just placed the gem on the column top, so the top row is the
                    // gem's own row.
                    if ((row = columnTop[gem.column]) >= 0 && row <= 10) {
                        if (row > 10) {
                            cleared = false;
                        } else if (gem.type == 2) {
                            int count = 0;
                            if (row < 10) {
                                int below;
                                count = replaceTiles(below = board[(row + 1) * 6 + gem.column], below, 29);
                                addScore(matchScore(below, 2, count, false), gem.column, row + 1);
                            }
                            popColumn(gem.column);
                            bigMatchMessage(count);
                            cleared = count > 0;
                        } else if (gem.type == 3) {
                            int count = 0;
                            if (row <= 10) {
                                int tile;
                                for (int r = row + 1; r <= 10 && (tile = board[r * 6 + gem.column]) != 11; r++) {
                                    if (tile != 0) {
                                        board[r * 6 + gem.column] = 29;
                                        count++;
                                    }
                                }
                                if (gem.column > 0) {
                                    for (int c = gem.column - 1; c >= 0 && (tile = board[row * 6 + c]) != 11; c--) {
                                        if (tile != 0) {
                                            board[row * 6 + c] = 29;
                                            count++;
                                        }
                                    }
                                }
                                if (gem.column < 5) {
                                    for (int c = gem.column + 1; c <= 5 && (tile = board[row * 6 + c]) != 11; c++) {
                                        if (tile != 0) {
                                            board[row * 6 + c] = 29;
                                            count++;
                                        }
                                    }
                                }
                            }
                            addScore(matchScore(3, 3, count, false), gem.column, row + 1);
                            popColumn(gem.column);
                            bigMatchMessage(count);
                            cleared = count > 0;
                        } else {
                            boolean matched = false;
                            if (gem.row == -1) {
                                int size;
                                if ((size = floodCount(gem.column, row, 0, false)) >= 3) {
                                    matched = true;
                                }
                                if (size >= 3) {
                                    addScore(matchScore(cells[0].type, cells[0].type, size, false), gem.column, row + 1);
                                    markCells(29);
                                }
                                resetCells();
                                bigMatchMessage(size);
                            } else {
                                for (int r = row; r <= 10; r++) {
                                    int size;
                                    if ((size = floodCount(gem.column, r, 0, false)) >= 3) {
                                        matched = true;
                                        addScore(matchScore(cells[0].type, cells[0].type, size, true), gem.column, row + 1);
                                        markCells(29);
                                    }
                                    bigMatchMessage(size);
                                    resetCells();
                                }
                            }
                            cleared = matched;
                        }
                    } else {
                        cleared = false;
                    }
                } else {
                    cleared = false;
                }
                // A dropped gem (row -1) that cleared something raises comboCount and announces
                // combos of 2 or more; one that cleared nothing resets it.
                if (cleared && fallingGems[landedIdx[i]].row == -1) {
                    if (++comboCount >= 2) {
                        String msg;
                        if (comboCount >= 3) {
                            int rank;
                            // The combo word is texts[58 + min(comboCount - 3, 3)].
                            if ((rank = comboCount - 3) > 3) {
                                rank = 3;
                            }
                            String word = texts[rank + 58];
                            String[] args = {"" + comboCount, word};
                            msg = formatTemplate(texts[68], args);
                        } else {
                            msg = applyTemplate(texts[67], "" + comboCount, 1);
                        }
                        showMessage(msg, 0xffee22, 62, 157, 500, 0x770000, true);
                    }
                } else if (fallingGems[landedIdx[i]].row == -1) {
                    comboCount = 0;
                }
                landedIdx[i] = -1;
                processed++;
            }
        }
        // Every processed entry leaves the landed count.
        landedCount -= processed;
    }

    /**
     * Per column, finds the lowest empty cell at or below the column top; the gems above it become
     * falling gems from their rows, those cells are cleared and the top moves below the gap. Only
     * one gap per column is handled per call: with top 3 and a gap at row 7, rows 3..6 start
     * falling, rows 3..7 are cleared and the top becomes 8. Returns whether anything fell.
     */
    private static boolean dropGems() {
        boolean moved = false;
        for (int col = 0; col <= 5; col++) {
            int top = columnTop[col];
            int r = 10;
            while (r >= top) {
                if (board[r * 6 + col] != 0) {
                    r--;
                    continue;
                }
                moved = true;
                Gem gem = newGem();
                for (int above = r - 1; above >= top; above--) {
                    int tile;
                    if ((tile = board[above * 6 + col]) != 0) {
                        gem.column = col;
                        gem.x = (8 + col * 18) * 4854;
                        gem.y = (58 + above * 18) * 2647;
                        gem.type = tile;
                        gem.startTime = gameTime;
                        gem.row = above;
                        addFalling(gem);
                        // addFalling copies, so the scratch gem can be reset and reused.
                        resetGem(gem);
                    }
                }
                clearColumn(col, r - top + 1);
                break;
            }
        }
        return moved;
    }

    /**
     * Puts type on the column's new top cell; a column at top 0 goes to -1 without writing, which
     * updateGame treats as full.
     */
    private static void stackGem(int column, int type) {
        if (columnTop[column] >= 0 && columnTop[column] <= 11) {
            columnTop[column]--;
            if (columnTop[column] >= 0) {
                board[columnTop[column] * 6 + column] = type;
                boardDirty = true;
            }
        }
    }

    /**
     * Empties the top cell of a column and moves the top down; a special gem removes itself this
     * way.
     */
    private static void popColumn(int column) {
        if (column < 0) {
            return;
        }
        if (columnTop[column] >= 0 && columnTop[column] <= 10) {
            board[columnTop[column] * 6 + column] = 0;
            boardDirty = true;
            columnTop[column]++;
        }
    }

    /**
     * Empties count cells from the top down and lowers the top, at most to 11, an empty column.
     */
    private static void clearColumn(int column, int count) {
        int top = columnTop[column];
        for (int i = 0; i < count; i++) {
            board[(top + i) * 6 + column] = 0;
        }
        columnTop[column] = minInt(top + count, 11);
    }

    /**
     * Groups of five or more get an extra banner.
     */
    private static void bigMatchMessage(int count) {
        if (count >= 5) {
            showMessage(texts[65], 0xffee22, 62, 157, 500, 0x770000, true);
        }
    }

    /**
     * Adds points; 100 or more also spawn a rising number at the cell's pixel position, kept
     * inside the board, and a score sound, the bigger one above 1000, unless a special gem's sound
     * is running.
     */
    private static void addScore(int points, int column, int row) {
        score += points;
        if (points >= 100) {
            String text = formatNumber(points);
            int y = 58 + row * 18;
            int x = 8 + column * 18;
            int half = digitsWidth(text) >> 1;
            if (x - half <= 8) {
                x = half + 8 + 1;
            } else if (x + half >= 117) {
                x = 117 - half - 1;
            }
            if (y < 256) {
                msgCount++;
                int idx = (msgHead + msgCount - 1) % 10;
                messages[idx].text = text;
                messages[idx].digits = true;
                messages[idx].color = 0;
                messages[idx].y = y;
                messages[idx].x = x;
                messages[idx].startTime = gameTime;
                messages[idx].startY = y;
                messages[idx].speed = 48;
                messages[idx].blinkPeriod = 0;
                messages[idx].outlineColor = 0;
            }
            if (points > 1000) {
                if (!specialSound) {
                    bigScoreSound = true;
                    bigScoreSoundTime = gameTime;
                    return;
                }
            } else if (!specialSound) {
                scoreSound = true;
                scoreSoundTime = gameTime;
            }
        }
    }

    /**
     * Points for a clear with base 60 + 10 * level: special gems give base * 3 / 2 per cell and
     * normal groups base * 5^(count - 3), so level 1 pays 70 for three and 350 for four. A group
     * of type 11 is worth ten times. A chain multiplies by 6 and adds 1000 per earlier link, e.g.
     * a level-1 triple as second link gives 420 + 1000; otherwise a combo of 2 or more multiplies
     * by comboCount.
     */
    private static int matchScore(int tile, int kind, int count, boolean chain) {
        if (chain) {
            chainCount++;
            int blinkPeriod = 500;
            // The chain banner blinks faster as the chain grows, 500 - 62 * chainCount ms, at
            // least 125.
            if (chainCount > 1 && (blinkPeriod = 500 - 62 * chainCount) < 125) {
                blinkPeriod = 125;
            }
            showMessage(texts[66], 0xffee22, 62, 157, blinkPeriod, 0x770000, true);
        } else {
            chainCount = 0;
        }
        int base = 60 + level * 10;
        int points;
        if (kind == 2) {
            points = base * 3 / 2 * count;
        } else if (kind == 3) {
            points = base * 3 / 2 * count;
        } else {
            long baseLong = base;
            int exponent = count - 3;
            long multiplier;
            if (exponent == 0) {
                multiplier = 1L;
            } else if (exponent == 1) {
                multiplier = 5;
            } else {
                long power = 1L;
                for (int i = 0; i < exponent; i++) {
                    power *= 5;
                }
                multiplier = power;
            }
            points = (int) (baseLong * multiplier);
        }
        if (tile == 11) {
            points *= 10;
        }
        if (chain) {
            points = points * 6 + (chainCount - 1) * 1000;
        } else if (comboCount > 1) {
            points *= comboCount;
        }
        return points;
    }

    /**
     * Landing height for fallingGems[index]: one row higher for each directly preceding gem in the
     * list in the same column that sits lower on screen.
     */
    private static int stackedY(int topY, int index) {
        if (index != 0 && fallingCount > 1) {
            int y = topY;
            for (int i = index - 1; i >= 0 && fallingGems[i].column == fallingGems[index].column
                    && fallingGems[i].y > fallingGems[index].y; i--) {
                y -= 47662;
            }
            return y;
        }
        return topY;
    }

    // Board positions are fixed point: x is scaled by 4854 and y by 2647 per pixel.
    private static int columnTopY(int column) {
        // An empty column gives 58 + 10 * 18 = 238 pixels, the bottom cell.
        return 153526 + (columnTop[column] - 1) * 47662;
    }

    /**
     * Full static game screen with an empty board, drawn behind the game dialogs.
     */
    private static void drawPanel() {
        clearScreen();
        drawTiles();
        drawBorder();
        drawSoftKeys();
        drawScore();
        drawBoardBack();
        drawBoardFrame();
        drawQueueBox();
        drawNextFrame();
        drawCursorBar();
        drawDrops();
        drawLevel();
        drawNextLabel();
        drawSparkles();
    }

    private static void clearScreen() {
        graphics.setColor(0x770000);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(0xffffff);
    }

    private static void drawNextLabel() {
        drawSprite(30, 233, 38, Graphics.TOP | Graphics.RIGHT, 0);
    }

    private static void drawNextFrame() {
        drawSprite(4, 116, 112, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * shownScore closes a third of the gap to score each frame, at least 1, so 300 behind gives
     * +100.
     */
    private static void drawScore() {
        int diff;
        if ((diff = score - shownScore) > 0) {
            int step = diff / 3;
            shownScore += step > 0 ? step : 1;
        }
        graphics.setColor(0x770000);
        graphics.fillRect(72, 263, 95, 19);
        graphics.setColor(0xcc1111);
        graphics.drawRect(72, 263, 95, 19);
        graphics.setColor(0xffffff);
        String text;
        drawDigits(text = formatNumber(shownScore), 126, 272, Graphics.VCENTER | Graphics.HCENTER);
        drawSprite(31, 126 - (digitsWidth(text) >> 1) - 1, 272, Graphics.VCENTER | Graphics.RIGHT, 0);
    }

    /**
     * With 20 drops or fewer the counter blinks every 500 ms; shownDrops is updated after drawing,
     * so the digits trail dropsLeft by one frame.
     */
    private static void drawDrops() {
        graphics.setColor(0x770000);
        graphics.fillRect(117, 149, 115, 19);
        graphics.setColor(0xcc1111);
        graphics.drawRect(117, 149, 115, 19);
        if (dropsLeft <= 20) {
            if (gameTime - blinkTick >= 500) {
                blinkTick = gameTime;
                dropsVisible = !dropsVisible;
            }
        } else {
            dropsVisible = true;
        }
        if (dropsVisible) {
            graphics.setColor(0xffffff);
            drawDigits("" + shownDrops, 200, 158, Graphics.VCENTER | Graphics.RIGHT);
            shownDrops = dropsLeft;
        }
    }

    /**
     * shownLevel is updated after drawing, trailing level by one frame like the drop counter.
     */
    private static void drawLevel() {
        graphics.setColor(0x770000);
        graphics.fillRect(153, 186, 79, 19);
        graphics.setColor(0xcc1111);
        graphics.drawRect(153, 186, 79, 19);
        graphics.drawRect(155, 188, 75, 15);
        graphics.setColor(0xffffff);
        drawDigits("" + shownLevel, 200, 195, Graphics.VCENTER | Graphics.RIGHT);
        shownLevel = level;
        drawSprite(32, 164, 195, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    /**
     * Same tile pattern as drawBackground, without decorations.
     */
    private static void drawTiles() {
        setClip(0, 0, WIDTH, HEIGHT);
        int y = 0;
        for (int row = 0; row < 13; row++) {
            int x = 0;
            for (int col = 0; col < 10; col++) {
                if (row < 6) {
                    drawSprite(1, x, y, Graphics.TOP | Graphics.LEFT, 0);
                } else if (row == 6) {
                    drawSprite(2, x, y, Graphics.TOP | Graphics.LEFT, 0);
                } else if (row > 6) {
                    drawSprite(3, x, y, Graphics.TOP | Graphics.LEFT, 0);
                }
                x += 26;
            }
            if (row == 6) {
                y += 26;
                row++;
            }
            y += 26;
        }
    }

    /**
     * Five nested one-pixel rectangles in gold shades, with white marks at the top-left and
     * bottom-right corners.
     */
    private static void drawBorder() {
        graphics.setColor(0xffee22);
        graphics.drawRect(0, 0, 239, 319);
        graphics.setColor(0xaa8811);
        graphics.drawRect(1, 1, 237, 317);
        graphics.setColor(0xccaa11);
        graphics.drawRect(2, 2, 235, 315);
        graphics.setColor(0xaa8811);
        graphics.drawRect(3, 3, 233, 313);
        graphics.setColor(0xffee22);
        graphics.drawRect(4, 4, 231, 311);
        graphics.setColor(0xffffff);
        fillHLine(0, 0, 4);
        fillVLine(0, 0, 4);
        fillHLine(235, 319, 239);
        fillVLine(239, 315, 319);
    }

    /**
     * Text captions if the soft-key row would lie below the screen, icon sprites in the bottom
     * corners otherwise.
     */
    private static void drawSoftKeys() {
        if (315 - fontHeight(0) - 2 > HEIGHT) {
            drawLabels(56, 57);
            return;
        }
        drawSprite(28, 216, 300, Graphics.TOP | Graphics.LEFT, 0);
        drawSprite(29, 6, 300, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * Black well for the queue at x 117..136 with separators between its 18-pixel slots.
     */
    private static void drawQueueBox() {
        graphics.setColor(0);
        graphics.fillRect(117, 40, 19, 72);
        graphics.setColor(0xffee22);
        graphics.drawLine(136, 39, 136, 111);
        graphics.drawLine(117, 58, 117, 111);
        graphics.drawLine(117, 111, 136, 111);
        graphics.setColor(0xaa8811);
        int y = 40;
        for (int i = 0; i < 3; i++) {
            y += 18;
            graphics.drawLine(118, y, 135, y);
        }
        graphics.setColor(0xffffff);
    }

    /**
     * Strip above the board with six 18-pixel column cells and the cursor sprite over
     * cursorColumn.
     */
    private static void drawCursorBar() {
        graphics.setColor(0x770000);
        for (int i = 1; i < 2; i++) {
            fillHLine(8, 38, 138);
            fillVLine(7, 38, 58);
        }
        graphics.setColor(0);
        graphics.fillRect(8, 39, 109, 19);
        graphics.setColor(0xffee22);
        graphics.drawLine(8, 39, 136, 39);
        graphics.drawLine(8, 58, 117, 58);
        graphics.drawLine(8, 39, 8, 58);
        graphics.setColor(0xaa8811);
        int x = 8;
        x++;
        for (int i = 0; i < 6; i++) {
            x += 18;
            graphics.drawLine(x, 40, x, 57);
        }
        drawSprite(34, cursorX() + 1, 40, Graphics.TOP | Graphics.LEFT, 0);
        graphics.setColor(0xffffff);
    }

    /**
     * Draws the falling gems and, during bounce frames 1..3, a small white cross at the landing
     * point, 4, 9 and then 4 pixels across.
     */
    private static void drawFalling() {
        for (int i = 0; i < fallingCount; i++) {
            drawGem(fallingGems[i], false, true);
            if (fallingGems[i].bouncing && fallingGems[i].bounce > 0 && fallingGems[i].bounce <= 3) {
                int stackY = stackedY(columnTopY(fallingGems[i].column), i) / 2647 + 18;
                int bounce = fallingGems[i].bounce;
                int column = fallingGems[i].column;
                if (bounce >= 1 && bounce <= 3) {
                    int centerX = 8 + column * 18 + 9;
                    int size = 0;
                    if (bounce == 1) {
                        size = 4;
                    } else if (bounce == 2) {
                        size = 9;
                    }
                    if (bounce == 3) {
                        size = 4;
                    }
                    int left = centerX - (size >> 1);
                    int top = stackY - (size >> 1);
                    setClip(8, 58, 109, 198);
                    graphics.setColor(0xffffff);
                    graphics.drawLine(left, stackY - 1, left + size, stackY + 1);
                    graphics.drawLine(centerX + 1, top, centerX - 1, top + size);
                    setClip(0, 0, WIDTH, HEIGHT);
                }
            }
        }
    }

    /**
     * The fifth gem is clipped to the last slot as it slides in from below the box; only the head
     * may shake.
     */
    private static void drawQueue(boolean shake) {
        for (int i = 0; i < queueCount; i++) {
            if (i == 4) {
                setClip(117, 94, 18, 18);
                drawGem(queue[i], false, false);
                setClip(0, 0, WIDTH, HEIGHT);
            } else {
                drawGem(queue[i], i == 0 && shake, false);
            }
        }
    }

    /**
     * Draws one gem at its fixed-point position converted to pixels, one pixel inside the cell.
     * Types 4..13 use sprites 11..20, type 2 cycles sprites 21..23, type 3 turns sprite 27 through
     * transforms 0..3, and stages 29..31 use sprites 24..26; animate advances the animations,
     * which drawFalling asks for.
     */
    private static void drawGem(Gem gem, boolean shake, boolean animate) {
        int x = gem.x;
        int y = gem.y;
        // In the last 200 ms before an automatic drop the queue head jitters through five offsets,
        // one every 100 ms.
        if (shake && autoDrop && gameTime - dropStart >= dropInterval - 200 && gameTime - shakeTime >= 100) {
            shakeTime = gameTime;
            byte phase;
            if ((phase = (byte) (shakeStep % 5)) == 0) {
                x -= 300;
            } else if (phase == 1) {
                x += 300;
                y += 300;
            } else if (phase == 2) {
                x += 300;
                y -= 300;
            } else if (phase == 3) {
                x -= 300;
                y -= 300;
            } else if (phase == 4) {
                y += 300;
            }
            shakeStep++;
        }
        int px = x / 4854 + 1;
        int py = y / 2647 + 1;
        if (gem.type != 0) {
            if (gem.type == 4) {
                drawSprite(11, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 5) {
                drawSprite(12, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 6) {
                drawSprite(13, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 7) {
                drawSprite(14, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 8) {
                drawSprite(15, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 9) {
                drawSprite(16, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 10) {
                drawSprite(17, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 11) {
                drawSprite(18, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 12) {
                drawSprite(19, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 13) {
                drawSprite(20, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 2) {
                if (animate) {
                    gem.frame++;
                    if (gem.frame > 2) {
                        gem.frame = 0;
                    }
                }
                drawSprite(21 + gem.frame, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 3) {
                byte frame = gem.frame;
                int transform = 0;
                if (frame == 1) {
                    transform = 1;
                } else if (frame == 2) {
                    transform = 2;
                } else if (frame == 3) {
                    transform = 3;
                }
                if (animate) {
                    gem.frame = (byte) ((frame + 1) % 4);
                }
                drawSprite(27, px, py, Graphics.TOP | Graphics.LEFT, transform);
                return;
            }
            if (gem.type == 29) {
                drawSprite(24, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 30) {
                drawSprite(25, px, py, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            if (gem.type == 31) {
                drawSprite(26, px, py, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }

    private static void drawBoardBack() {
        graphics.setColor(0);
        setClip(8, 58, 109, 198);
        drawGradient(9, 58, 108, 198, 0x0909c1, 0, 40);
        graphics.setColor(0xffffff);
        setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Draws the board's gems over the gradient. In the level start animation, frames 0..2 draw
     * every gem as stages 31, 30 and 29, the clearing sequence reversed; frame 3 shows the real
     * gems.
     */
    private static void drawBoard(boolean intro) {
        drawBoardBack();
        Gem cell = newGem();
        int left = 8 * 4854;
        cell.x = left;
        cell.y = 58 * 2647;
        for (int row = 0; row <= 10; row++) {
            for (int col = 0; col <= 5; col++) {
                cell.type = board[row * 6 + col];
                if (cell.type != 0) {
                    if (intro && introFrame < 4) {
                        if (introFrame == 0) {
                            cell.type = 31;
                        } else if (introFrame == 1) {
                            cell.type = 30;
                        } else if (introFrame == 2) {
                            cell.type = 29;
                        }
                        drawGem(cell, false, false);
                    } else {
                        drawGem(cell, false, false);
                    }
                }
                // Step of one 18-pixel column in x fixed point.
                cell.x += 87381;
            }
            cell.x = left;
            cell.y += 47662;
        }
    }

    /**
     * Repaints the red margin around the board and queue, then the yellow board frame.
     */
    private static void drawBoardFrame() {
        graphics.setColor(0x770000);
        for (int i = 1; i < 2; i++) {
            fillVLine(7, 58, 258);
            fillHLine(8, 257, 119);
            fillVLine(137, 113, 39);
            fillVLine(118, 257, 111);
            fillHLine(117, 112, 137);
        }
        graphics.setColor(0xffee22);
        graphics.drawRect(8, 58, 109, 198);
        graphics.setColor(0xffffff);
    }

    private static void moveLeft() {
        if (cursorColumn > 0) {
            cursorColumn--;
        }
    }

    private static void moveRight() {
        if (cursorColumn < 5) {
            cursorColumn++;
        }
    }

    /**
     * Drops the queue head at the cursor column if drops remain: shifts the queue forward,
     * realigns it, starts the gem falling and counts the drop with one point. It refills the queue
     * only while more than four drops remain, so the queue runs out together with the drops.
     */
    private static void dropGem() {
        if (dropsLeft > 0) {
            Gem next;
            if (queueCount <= 0) {
                next = null;
            } else {
                Gem head = newGem();
                copyGem(queue[0], head);
                for (int i = 1; i < queueCount; i++) {
                    copyGem(queue[i], queue[i - 1]);
                }
                resetGem(queue[queueCount - 1]);
                queueCount--;
                next = head;
            }
            Gem dropped = newGem();
            copyGem(next, dropped);
            for (int i = 0; i < queueCount; i++) {
                queue[i].y = (39 + i * 18) * 2647;
            }
            dropped.startTime = gameTime;
            dropped.column = cursorColumn;
            dropped.x = cursorX() * 4854;
            dropStart = gameTime;
            addFalling(dropped);
            if (dropped.type == 2 || dropped.type == 3) {
                resetSounds();
                specialSound = true;
            }
            // Banners at half the drops left and at 20 left.
            if (--dropsLeft == dropsTotal >> 1) {
                showMessage(texts[62], 0xffee22, 62, 157, 500, 0x770000, true);
            }
            if (dropsLeft == 20) {
                showMessage(texts[63], 0xffee22, 62, 157, 500, 0x770000, true);
            }
            // Once only a third of the drops remain on normal levels, drops come faster:
            // dropInterval * 7 / 10 turns 2000 ms into 1400.
            if (!isBonusLevel() && dropsLeft == dropsTotal / 3) {
                showMessage(texts[64], 0xffee22, 62, 157, 500, 0x770000, true);
                dropInterval = dropInterval * 7 / 10;
            }
            addScore(1, -1, -1);
            // New gems enter below the queue box at (117, 112) pixels; on bonus levels every even
            // count brings a type-11 gem.
            if (dropsLeft > 4 && dropsLeft > 0) {
                Gem added;
                (added = newGem()).x = 567918;
                added.y = 296464;
                if (isBonusLevel() && dropsLeft % 2 == 0) {
                    added.type = 11;
                } else {
                    added.type = randomGemType();
                }
                enqueue(added);
            }
            shakeStep = 0;
            // The drop sound plays only when no other sound flag is active.
            if ((!specialSound && !scoreSound && !bigScoreSound && !dropSound && !clearSound && !levelSound
                    && !gameOverSound ? 0 : 1) == 0) {
                dropSound = true;
                dropSoundTime = gameTime;
            }
            // Last drop: wait for the board to settle, with faster sparkles.
            if (dropsLeft <= 0) {
                setPhase(5);
                sparkleInterval = 200;
            }
        }
    }

    /**
     * Prepares a level, the next one when next is set: loads its layout, drop count and interval,
     * fills placeholder cells with random gems that form no group of three, refills the queue,
     * raises options[2] and saves the game.
     */
    private static void setupLevel(boolean next) {
        introFrame = 0;
        introFrameTime = gameTime;
        chainCount = 0;
        comboCount = 0;
        if (next) {
            level++;
        }
        // Levels below 9 read their layout and parameters from the triples at offsets[6 + 3 *
        // (level + 1)] and offsets[6 + 3 * (level + 11)]; params[0] is the drop count and
        // params[1] the interval in ms.
        if (level < 9) {
            int[] layout = readIntArray(offsets[6 + (2 + level - 1) * 3], offsets[6 + ((2 + level - 1) * 3 + 1)],
                    offsets[6 + ((2 + level - 1) * 3 + 2)], null);
            for (int i = 0; i < 66; i++) {
                board[i] = layout[i];
            }
            int[] params;
            dropsTotal = dropsLeft = (short) (params = readIntArray(offsets[6 + (12 + level - 1) * 3],
                    offsets[6 + ((12 + level - 1) * 3 + 1)], offsets[6 + ((12 + level - 1) * 3 + 2)], null))[0];
            dropInterval = params[1];
        } else {
            // Bonus levels from 10 on use a fixed layout at offset 2438 in resource b0 and a queue
            // of type-2 gems in slots 0, 1, 2 and 4.
            if (isBonusLevel()) {
                int[] layout = readIntArray(0, 2438, 264, null);
                for (int i = 0; i < 66; i++) {
                    board[i] = layout[i];
                }
                int[] params;
                dropsTotal = dropsLeft = (short) (params = readIntArray(offsets[69], offsets[70], offsets[71], null))[0];
                dropInterval = params[1];
                findColumnTops();
                minType = 4;
                maxType = level < 3 ? 11 : 13;
                cells = new Cell[33];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = new Cell();
                    cells[i].type = 0;
                    cells[i].row = -1;
                    cells[i].column = -1;
                }
                cellCount = -1;
                cellMarks = new boolean[66];
                for (int i = 0; i < cellMarks.length; i++) {
                    cellMarks[i] = false;
                }
                excludedTypes = new int[0];
                resetCells();
                for (int row = 0; row <= 10; row++) {
                    for (int col = 0; col <= 5; col++) {
                        if (board[row * 6 + col] == 1) {
                            do {
                                resetCells();
                                board[row * 6 + col] = randomRange(4, level < 3 ? 11 : 13);
                            } while (floodCount(col, row, 0, false) >= 3);
                            resetCells();
                        }
                    }
                }
                autoDrop = false;
                clearQueue();
                clearFalling();
                Gem gem = newGem();
                for (int i = 0; i < 5; i++) {
                    resetGem(gem);
                    gem.x = 567918;
                    gem.y = (39 + i * 18) * 2647;
                    if (i < 3) {
                        gem.type = 2;
                    } else if (i % 2 == 0) {
                        gem.type = 2;
                    } else {
                        gem.type = randomGemType();
                    }
                    enqueue(gem);
                }
                queueActive = true;
                msgHead = 0;
                msgCount = 0;
                sparkleInterval = 20000;
                redrawAll = true;
                // The bonus path saves and returns before the common set-up below.
                saveGame();
                return;
            }
            // Other later levels share the layout at offset 2174 and get 150 + 5 * (level - 7)
            // drops, 160 at level 9.
            int[] layout = readIntArray(0, 2174, 264, null);
            for (int i = 0; i < 66; i++) {
                board[i] = layout[i];
            }
            int[] params = readIntArray(offsets[66], offsets[67], offsets[68], null);
            dropsTotal = dropsLeft = (short) (150 + (level - 7) * 5);
            dropInterval = params[1];
            if (level == 9) {
                dropInterval = 2000;
            } else if (level == 10 || level == 11) {
                dropInterval = 1750;
            }
        }
        findColumnTops();
        minType = 4;
        maxType = level < 3 ? 11 : 13;
        cells = new Cell[33];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Cell();
            cells[i].type = 0;
            cells[i].row = -1;
            cells[i].column = -1;
        }
        cellCount = -1;
        cellMarks = new boolean[66];
        for (int i = 0; i < cellMarks.length; i++) {
            cellMarks[i] = false;
        }
        excludedTypes = new int[0];
        resetCells();
        // cells marked 1 get a random gem that does not already form a match
        for (int row = 0; row <= 10; row++) {
            for (int col = 0; col <= 5; col++) {
                if (board[row * 6 + col] == 1) {
                    do {
                        resetCells();
                        board[row * 6 + col] = randomRange(4, level < 3 ? 11 : 13);
                    } while (floodCount(col, row, 0, false) >= 3);
                    resetCells();
                }
            }
        }
        // From level 9 on, each column loses 0..8 cells from its top at random.
        if (level >= 9) {
            for (int col = 0; col <= 5; col++) {
                clearColumn(col, randomRange(0, 8));
            }
        }
        autoDrop = false;
        clearQueue();
        clearFalling();
        Gem gem = newGem();
        for (int i = 0; i < 5; i++) {
            resetGem(gem);
            gem.x = 567918;
            gem.y = (39 + i * 18) * 2647;
            gem.type = randomGemType();
            enqueue(gem);
        }
        activateQueue();
        msgHead = 0;
        msgCount = 0;
        sparkleInterval = 20000;
        // Remember the highest level reached for the level picker.
        if (level > 1 && level > options[2]) {
            options[2] = level;
            saveOptions();
        }
        saveGame();
        redrawAll = true;
    }

    /**
     * Save record: level byte, score, 66 board ints, scoreSlot, phase, phaseStart, queue count and
     * entries (column, x, y, type), drop interval, drops left, drops total. loadGame reads the same
     * fields in the same order.
     */
    private static boolean saveGame() {
        try {
            bufOut = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(bufOut)).writeByte(level);
            dataOut.writeInt(score);
            for (int i = 0; i < 66; i++) {
                dataOut.writeInt(board[i]);
            }
            dataOut.writeInt(scoreSlot);
            dataOut.writeInt(gamePhase);
            dataOut.writeInt(phaseStart);
            dataOut.writeShort(queueCount);
            for (int i = 0; i < queueCount; i++) {
                dataOut.writeByte(queue[i].column);
                dataOut.writeInt(queue[i].x);
                dataOut.writeInt(queue[i].y);
                dataOut.writeByte(queue[i].type);
            }
            dataOut.writeInt(dropInterval);
            dataOut.writeShort(dropsLeft);
            dataOut.writeShort(dropsTotal);
            byte[] data = bufOut.toByteArray();
            bufOut = null;
            dataOut = null;
            boolean ok;
            // Success also shows item 0 and makes item 1 ask before starting over.
            if (ok = writeRecord("DrabeRelGameState", data)) {
                indexTable[148] = 0;
                setContinueEnabled(true);
            }
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the record saveGame writes, in the same order, and rebuilds what it doesn't hold: the
     * column tops, the flood-fill state and the other queue gem fields. Auto-drop is switched on
     * and resumed set so startGame keeps this state; with no record or a read error it returns
     * false and clears resumed.
     */
    private static boolean loadGame() {
        introFrame = 0;
        introFrameTime = gameTime;
        chainCount = 0;
        comboCount = 0;
        loadingGame = true;
        byte[] data;
        if ((data = readRecord("DrabeRelGameState")) != null) {
            try {
                bufIn = new ByteArrayInputStream(data);
                level = (dataIn = new DataInputStream(bufIn)).readByte();
                score = dataIn.readInt();
                for (int i = 0; i < 66; i++) {
                    board[i] = dataIn.readInt();
                }
                scoreSlot = dataIn.readInt();
                gamePhase = dataIn.readInt();
                phaseStart = dataIn.readInt();
                queueCount = dataIn.readShort();
                for (int i = 0; i < queueCount; i++) {
                    Gem gem;
                    (gem = queue[i]).column = dataIn.readByte();
                    gem.x = dataIn.readInt();
                    gem.y = dataIn.readInt();
                    gem.type = dataIn.readByte();
                    gem.frame = 0;
                    gem.startTime = 0;
                    gem.row = -1;
                    gem.removed = false;
                }
                queueActive = true;
                boardDirty = true;
                findColumnTops();
                minType = 4;
                maxType = level < 3 ? 11 : 13;
                cells = new Cell[33];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = new Cell();
                    cells[i].type = 0;
                    cells[i].row = -1;
                    cells[i].column = -1;
                }
                cellCount = -1;
                cellMarks = new boolean[66];
                for (int i = 0; i < cellMarks.length; i++) {
                    cellMarks[i] = false;
                }
                excludedTypes = new int[0];
                dropInterval = dataIn.readInt();
                dropsLeft = dataIn.readShort();
                dropsTotal = dataIn.readShort();
                autoDrop = true;
                bufIn = null;
                dataIn = null;
                resumed = true;
                sparkleInterval = 20000;
                loadingGame = false;
                return true;
            } catch (Exception e) {
            }
        }
        sparkleInterval = 20000;
        loadingGame = false;
        resumed = false;
        return false;
    }

    /**
     * Removes the saved game and hides item 0 (state 2).
     */
    private static void deleteSavedGame() {
        String name = "DrabeRelGameState";
        try {
            RecordStore.deleteRecordStore("b" + name);
        } catch (Exception e) {
        }
        indexTable[148] = 2;
        setContinueEnabled(false);
    }

    /**
     * A column's top is its first non-empty row from the top, 11 when it is empty.
     */
    private static void findColumnTops() {
        for (byte col = 0; col <= 5; col++) {
            boolean found = false;
            for (byte row = 0; row <= 10; row++) {
                if (board[row * 6 + col] != 0) {
                    columnTop[col] = row;
                    found = true;
                    break;
                }
            }
            if (!found) {
                columnTop[col] = 11;
            }
        }
    }

    /**
     * Every fifth level is a bonus level.
     */
    private static boolean isBonusLevel() {
        if (level % 5 == 0) {
            return true;
        }
        return false;
    }

    private static void clearQueue() {
        for (int i = 0; i < 5; i++) {
            resetGem(queue[i]);
        }
        queueCount = 0;
    }

    private static void clearFalling() {
        for (int i = 0; i < fallingCount; i++) {
            resetGem(fallingGems[i]);
        }
        fallingCount = 0;
    }

    /**
     * Starts the queue slide timer.
     */
    private static void activateQueue() {
        queueActive = true;
        dropStart = gameTime;
    }

    /**
     * Copies gem into the next free queue slot; false when all five are taken.
     */
    private static boolean enqueue(Gem gem) {
        if (queueCount >= 5) {
            return false;
        }
        copyGem(gem, queue[queueCount]);
        queueCount++;
        return true;
    }

    /**
     * Flags a falling gem for removeMarked; false for an index out of range or an empty slot.
     */
    private static boolean markGem(int index) {
        if (fallingCount > 0 && index < fallingCount) {
            if (fallingGems[index].type == 0) {
                return false;
            }
            fallingGems[index].removed = true;
            return true;
        }
        return false;
    }

    /**
     * Compacts fallingGems keeping their order; i-- rechecks the slot that just received the next
     * gem.
     */
    private static void removeMarked() {
        for (int i = 0; i < fallingCount; i++) {
            if (fallingGems[i].removed) {
                resetGem(fallingGems[i]);
                for (int j = i + 1; j < fallingCount; j++) {
                    copyGem(fallingGems[j], fallingGems[j - 1]);
                }
                fallingCount--;
                i--;
            }
        }
    }

    /**
     * Appends a copy of gem to the falling list.
     */
    private static boolean addFalling(Gem gem) {
        copyGem(gem, fallingGems[fallingCount]);
        fallingCount++;
        return true;
    }

    /**
     * Normal gems are types 4..11 before level 3 and 4..13 from then on; every tenth call the
     * range starts at 2, so the special gems 2 and 3 can appear.
     */
    private static int randomGemType() {
        spawnCounter = ++spawnCounter % 10;
        int min = 4;
        if (spawnCounter == 0) {
            min = 2;
        }
        return randomRange(min, level < 3 ? 11 : 13);
    }

    /**
     * Fresh gem with no column or row (-1), type 0 and bounce 1, the state resetGem restores.
     */
    private static Gem newGem() {
        Gem gem;
        (gem = new Gem()).column = -1;
        gem.x = 0;
        gem.y = 0;
        gem.type = 0;
        gem.frame = 0;
        gem.startTime = 0;
        gem.row = -1;
        gem.removed = false;
        gem.bounce = 1;
        gem.bouncing = false;
        return gem;
    }

    private static void copyGem(Gem from, Gem to) {
        to.column = from.column;
        to.x = from.x;
        to.y = from.y;
        to.type = from.type;
        to.frame = from.frame;
        to.startTime = from.startTime;
        to.row = from.row;
        to.removed = from.removed;
        to.bounce = from.bounce;
        to.bouncing = from.bouncing;
    }

    private static void resetGem(Gem gem) {
        gem.column = -1;
        gem.x = 0;
        gem.y = 0;
        gem.type = 0;
        gem.frame = 0;
        gem.startTime = 0;
        gem.row = -1;
        gem.removed = false;
        gem.bounce = 1;
        gem.bouncing = false;
    }

    /**
     * Pixel x of the cursor column's cell, 8 + 18 * column.
     */
    private static int cursorX() {
        return 8 + cursorColumn * 18;
    }

    /**
     * Switches phase, records phaseStart and clears the effects; an actual change forces a full
     * redraw.
     */
    private static void setPhase(int phase) {
        if (phase != gamePhase) {
            redrawAll = true;
        }
        for (int i = 0; i < effectCount; i++) {
            resetEffect(effects[i]);
        }
        effectCount = 0;
        gamePhase = phase;
        phaseStart = gameTime;
    }

    /**
     * Draws a framed dialog over the game screen; the layout is redone only when text differs from
     * the last, since paint calls this every frame. The box is 217 by 236 at (12, 42), shrunk to
     * the text when it fits one page, then grown by 4 pixels on each side.
     */
    private static void showDialog(String text) {
        if (!text.equals(boxText)) {
            boxText = text;
            maxLineW = 0;
            layoutText(512, text, 217, 236, true);
            boxX = 12;
            boxY = 42;
            boxW = 217;
            boxH = 236;
            textX = boxX;
            textY = boxY;
            int textH;
            // Text shorter than the box is centred vertically.
            if ((textH = lineCount * fontHeight(512)) < boxH) {
                textY = textY + (boxH >> 1) - (textH >> 1);
            }
            if (pages == 1) {
                int extra = 236 - textH;
                boxY += extra >> 1;
                boxH -= extra;
            }
            boxX -= 4;
            boxY -= 4;
            boxW += 8;
            boxH += 8;
            fontId = 512;
            scrollPos = 0;
        }
        int x = boxX;
        int y = boxY;
        int w = boxW;
        int h = boxH;
        setClip(x, y, w, h);
        graphics.setColor(0x770000);
        drawGradient(x, y, w, h, 0x770000, 0xcc1111, 20);
        setClip(0, 0, WIDTH, HEIGHT);
        graphics.setColor(0xffee22);
        graphics.fillRect(x, y, 2, h);
        graphics.fillRect(x + w - 2, y, 2, h);
        graphics.fillRect(x, y, w, 2);
        graphics.fillRect(x, y + h, w, 2);
        graphics.setColor(0xddc717);
        graphics.fillRect(x, y, 1, h + 2);
        graphics.fillRect(x + w - 1, y, 1, h + 2);
        graphics.fillRect(x, y, w, 1);
        graphics.fillRect(x, y + h + 1, w, 1);
        graphics.setColor(0xffffff);
        fillVLine(x + 1, y + 1, y + 1 + 4);
        fillHLine(x + 1, y + 1, x + 1 + 4);
        graphics.setColor(0x770000);
        graphics.drawRect(x + 2, y + 2, w - 4 - 1, h - 4 + 1);
        graphics.setColor(0);
        // Black shadow along the bottom and left edges.
        graphics.fillRect(x - 1, y + h + 2 + 1 - 1, w, 1);
        graphics.fillRect(x - 1, y + 2 + 1, 1, h + 1 - 1);
        drawArrows(scrollPos > 0, scrollPos < maxScroll);
        graphics.setColor(0xffee22);
        shadowColor = 0;
        drawTextLines(fontId, textX, textY, scrollPos);
        graphics.setColor(0xffffff);
        // Forces the next frame to redraw everything around the dialog.
        redrawAll = true;
    }

    /**
     * Stops sound and clears every sound flag.
     */
    private static void resetSounds() {
        stopPlayer();
        specialSound = false;
        scoreSound = false;
        dropSound = false;
        clearSound = false;
        levelSound = false;
        gameOverSound = false;
    }

    /**
     * Game-screen sparkles: after a random wait as in drawBackground, one appears along the score,
     * drops or level panel.
     */
    private static void drawSparkles() {
        if (now - lastSparkle > sparkleInterval - randomRange(0, sparkleInterval >> 1)) {
            int x = 0;
            int y = 0;
            int where;
            if ((where = randomRange(0, 2)) == 0) {
                x = randomRange(72, 154);
                y = 263;
            } else if (where == 1) {
                x = randomRange(117, 219);
                y = 149;
            } else if (where == 2) {
                x = randomRange(153, 219);
                y = 186;
            }
            addEffect(x, y);
            lastSparkle = now;
        }
        updateEffects();
    }

    /**
     * Draws and ages the effects from the newest back. Frames 1..5 show sprites 7, 6, 5, 6 and 7,
     * a frame advances when 120 ms have passed since sparkleTick, and frame 6 frees the slot.
     */
    private static void updateEffects() {
        int idx = effectHead;
        int count = effectCount;
        for (int i = 0; i < count; i++) {
            if (effects[idx].frame != 0) {
                if (effects[idx].frame == 6) {
                    resetEffect(effects[idx]);
                    effectCount--;
                    if (--effectHead < 0) {
                        effectHead = 9;
                    }
                    if (--idx < 0) {
                        idx = 9;
                    }
                } else {
                    int x = effects[idx].x;
                    int y = effects[idx].y;
                    graphics.setColor(0xffffff);
                    if (effects[idx].frame != 1 && effects[idx].frame != 5) {
                        if (effects[idx].frame != 2 && effects[idx].frame != 4) {
                            if (effects[idx].frame == 3) {
                                drawSprite(5, x, y, Graphics.TOP | Graphics.LEFT, 0);
                            }
                        } else {
                            drawSprite(6, x, y, Graphics.TOP | Graphics.LEFT, 0);
                        }
                    } else {
                        drawSprite(7, x, y, Graphics.TOP | Graphics.LEFT, 0);
                    }
                    if (now - sparkleTick > 120) {
                        sparkleTick = now;
                        effects[idx].frame++;
                    }
                    if (--idx < 0) {
                        idx = 9;
                    }
                }
            }
        }
    }

    /**
     * Advances effectHead and stores a new effect there at frame 1; with ten active the count
     * stays at ten and a slot is overwritten.
     */
    private static void addEffect(int x, int y) {
        effectHead = (byte) ((effectHead + 1) % 10);
        if (effectCount < 10) {
            effectCount++;
        }
        Effect effect;
        (effect = newEffect()).x = x;
        effect.y = y;
        effect.frame = 1;
        effects[effectHead] = effect;
    }

    private static Effect newEffect() {
        Effect effect;
        resetEffect(effect = new Effect());
        return effect;
    }

    private static void resetEffect(Effect effect) {
        effect.x = 0;
        effect.y = 0;
        effect.frame = 0;
    }
}
