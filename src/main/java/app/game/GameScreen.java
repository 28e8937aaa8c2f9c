/*
 * Builds sprite images and loads sound data for the game canvas, keeping all state in static
 * fields. Loading a sprite group opens a resource and reads each frame's indexed pixels into the
 * far end of frameBufferA, doubling them when flagged. It saves a copy in decodeBuffer and encodes
 * a palette PNG at the start of the same array, which Image.createImage turns into a sprite. Each
 * stored transform of a frame is blitted from that copy and encoded into the next sprite slot, and
 * frameLinks chains the variants so findFrame and drawFrame can pick one by transform code. Sound
 * groups are read from one resource into soundData slots, and setVolume scales a level onto the
 * player's volume control. Buffers, cursors and the CRC are shared statics, so only one decode can
 * run at a time.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Lookup table for the CRC kept in crc; initCrcTable builds it on the first updateCrc call.
     */
    public static int[] crcTable;
    /**
     * Running CRC of the chunk being written; writeChunk seeds it with -1 and emits its
     * complement.
     */
    public static int crc;
    /**
     * Write cursor into frameBufferA while a PNG is built; encodePng resets it to 0 and the write
     * helpers advance it.
     */
    public static int pngPos;
    /**
     * Byte length of the last PNG encoded at the start of frameBufferA.
     */
    public static int pngLength;
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] paletteChunkName = "PLTE".getBytes();
    public static final byte[] transparencyChunkName = "tRNS".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    /**
     * One array of 16-bit colours per palette, used from index 1; entry 0 is never read from the
     * resource and keeps its default of 0.
     */
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Staging area for one chunk's data; its 4096 bytes bound the stored block size in encodePng.
     */
    public static byte[] buffer = new byte[4096];
    /**
     * Holds both the raw frame, which readFrame places at the far end, and the PNG being built
     * from index 0.
     */
    public static byte[] frameBufferA = new byte[173700];
    public static int paletteIndex;
    /**
     * Set by the blit methods; when true, encodePng swaps width and height.
     */
    public static boolean transposed;
    public static int pixelWidth;
    public static int pixelHeight;
    /**
     * Copy of the current frame's pixels, taken by restorePixels so every variant is built from
     * the same unmodified data.
     */
    public static byte[] decodeBuffer = new byte[173700];
    /**
     * Index in frameBufferA where the current frame's pixels start; the blits write their output
     * back there.
     */
    public static int bufOffset;
    /**
     * Decoded sprite images by slot; a base frame is followed by its transformed variants in the
     * next slots.
     */
    public static Image[] sprites = new Image[339];
    /**
     * For a slot, the transform code of the variant in the next slot, or 15 when no further
     * variant follows.
     */
    public static int[] frameLinks = new int[339];
    /**
     * Start of the pixels passed to encodePng, measured from bufOffset; the blits read
     * decodeBuffer from this index.
     */
    public static int frameShift;
    public static int phase = 0;
    public static int bufferLimit = 0;
    public static int bitPosition = 0;
    public static int soundRepeatCount = 1;
    /**
     * One flag per sound group, set once every entry of that group has been read.
     */
    public static boolean[] soundLoaded;
    public static int currentSound;
    /**
     * Kept sound entries, indexed by slot numbers taken from gameData.
     */
    public static byte[][] soundData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(final Player player, final String s, final Object o) {
        }
    };
    public static Player player;
    public static VolumeControl volumeControl;
    public static boolean soundEnabled = false;
    public static int canvasWidth;
    public static int canvasHeight;
    public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font bodyFont2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int animPhase2;
    public static int cachedFontKey = -1;
    public static int cachedFontStyle = -1;
    public static Graphics screenGraphics = null;
    public static int speed;
    public static int cameraX2;
    public static int cameraY;
    public static int clipHeight;
    public static int waveIndex;
    public static int gameTime;
    public static int cursorY;
    public static int frameDelta2;
    public static boolean blinkPhase;
    public static int blinkStart;
    public static boolean gameOver;
    public static int ammo;
    public static int coins;
    public static int delayTimer;
    public static int avgFrameDelta;
    public static int maxOffset;
    public static int[] frameTimes = new int[4];
    public static byte[] settings;
    public static byte[] gameBytes;
    public static short[] gameData;
    public static int[] dataOffsets;
    public static boolean isPaused;
    public static boolean active;
    public static boolean paused2;
    public static byte defaultVolume;
    public static boolean dirty;
    public static int cameraX;
    public static int pointerX;
    public static int pointerY;
    public static int cameraH;
    public static int lastY;
    public static boolean gameOver2;
    public static DataInputStream dataStream;
    public static String[] strings = new String[214];
    public static boolean exitRequested = false;
    public static boolean audioReady;
    public static int dragDelta;
    public static int[] actorIds = new int[20];
    public static boolean[] keyState = new boolean[211];
    public static boolean[] actionFlags = new boolean[20];
    public static int frameCount = 0;
    public static boolean hasSave;
    public static Graphics graphics;
    public static boolean paintRequested = false;
    public static boolean canRender;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean canSelect;
    public static boolean gameStarted;
    public static boolean exitRequested3;
    public static boolean endGame;
    public static boolean frameDrawn;
    public static boolean dirty2;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int tickCount;
    public static Object keyLock = new Object();
    public static boolean keyRepeat;
    public static boolean keyReleased;
    public static boolean exitOnHide;
    public static boolean exiting;
    public static boolean resumeRequested;
    public static boolean hideNotified;
    public static int menuSelection;
    public static String infoText;
    public static int[] levels = new int[5];
    public static int[] menuOffsets = new int[5];
    public static int[] order = new int[13];
    public static int menuTop;
    public static int menuCount;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int textOffsetY;
    public static int bgOffsetX;
    public static int textLineCount;
    public static int colCount;
    public static int rowOffset;
    public static int visibleRows;
    public static int cellWidth;
    public static int cellHeight;
    public static int cellGap;
    public static int[] crcTable2;
    public static String[] labels;
    public static String layoutText;
    public static short[] layoutRuns = new short[1500];
    public static short[] lineOffsets = new short[250];
    public static short[] imageRuns = new short[92];
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int boardPhase;
    public static int boardX;
    public static int boardY;
    public static int boxWidth;
    public static int lineSpacing;
    public static int alignMode;
    public static int animStep;
    public static int textLength;
    public static int columnSpan;
    public static int pageIndex;
    public static String currentText;
    public static boolean dialogWrap;
    public static int bonusCount;
    public static int boxHeight;
    public static int boxW;
    public static int boxH;
    public static int rowHeight;
    public static int colOffset;
    public static int itemSpacing;
    public static int blinkTimer;
    public static int bonusTimer2;
    public static boolean menuOpen;
    public static boolean dialogOpen = false;
    public static Command command;
    public static Random random;
    public static int bonusPoints;
    public static boolean bonusShown;
    public static int scoreDisplay;
    public static int targetScore;
    public static int countdown;
    public static int[] cursorSlots;
    public static int cursorIndex;
    public static byte animPhase;
    public static String levelName;
    public static boolean levelLoaded;
    public static int[] commandTable;
    public static boolean confirmPending;
    public static int selectedCommand;
    public static int commandCount;
    public static boolean commandsShown;
    public static short[] sineTable;
    public static byte[] tileFlags;
    public static int bonusScore;
    public static int moveCount;
    public static int bonusTimer;
    public static int stageIndex;
    public static int baseDelay;
    public static int frameTimer;
    public static int lastTick;
    public static byte playerDir;
    public static byte playerFrame;
    public static byte playerState;
    public static byte topBound;
    public static byte bottomBound;
    public static byte attackPower;
    public static byte leftBound;
    public static byte rightBound;
    public static byte moveStep;
    public static int countdown2;
    public static byte enemyDir;
    public static byte enemyFrame;
    public static byte enemyType;
    public static int enemyCount;
    public static boolean boardReady;
    public static int boardWidth;
    public static int boardHeight;
    public static int buttonWidth;
    public static boolean buttonsVisible;
    public static byte buttonIndex;
    public static boolean playerMoving;
    public static boolean playerFalling;
    public static boolean targetLocked;
    public static boolean bonusActive;
    public static int playerX;
    public static int playerY;
    public static int playerSpeed;
    public static int rightIconY;
    public static int leftIconX;
    public static int buildY;
    public static int buildX;
    public static int ammoCount;
    public static byte bonusKind;
    public static byte bonusFrame;
    public static byte bonusDir;
    public static byte comboLevel;
    public static byte comboFrame;
    public static int buttonRow;
    public static int comboTimer;
    public static byte bonusStage;
    public static int bonusLevel;
    public static byte fireDir;
    public static byte fireFrame;
    public static boolean fireMode;
    public static boolean allowFire;
    public static boolean fireReady;
    public static int bonusType;
    public static int bonusIndex;
    public static int bonusTimer3;
    public static int[] enemyHp;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyState;
    public static int enemyIndex;
    public static byte starFrame;
    public static byte starDir;
    public static byte selectedBonus;
    public static byte hitFrame;
    public static byte hitDir;
    public static byte lifeCount;
    public static byte starCount;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int targetIndex;
    public static int spawnTimer;
    public static boolean autoAdvance;
    public static byte[] unlockFlags;
    public static byte[] lockFlags;
    public static byte actionPhase;
    public static String hintText;
    public static boolean hintShown;
    public static boolean blockInput;
    public static boolean battleOver;
    public static boolean victory;
    public static int roundNumber;
    public static int frameDelta;
    public static int collected;
    public static int bonusCount2;
    public static int accuracyPercent;
    public static int hitCount;
    public static int bonusPoints2;
    public static int bestScore2;
    public static byte bestStreak;
    public static int clock;
    public static int[] itemCounts;
    public static byte resultType;
    public static boolean levelComplete;
    public static boolean levelFailed;
    public static boolean retryOffered;
    public static int streakCount;
    public static boolean dropActive;
    public static boolean dropLanded;
    public static boolean dropBlocked;
    public static boolean dropRequested;
    public static int dropTimer;
    public static byte dropKind;
    public static boolean advancePending;
    public static byte advanceStep;
    public static byte levelIndex;
    public static byte levelGroup;
    public static int timeLeft;
    public static int bonusLimit;
    public static int bonusTimeLeft;
    public static boolean advanceRequested;
    public static int baseScore;
    public static int accumulatedScore;
    public static int bestScore;
    public static int lastScore;
    public static boolean exitRequested2;
    public static int comboCount;
    public static int comboWindow;
    public static int attackCount;
    public static byte comboKind;
    public static byte comboStep;
    public static int fallTimer;
    public static int fallSpeed;
    public static boolean fallActive;
    public static boolean fallLanded;
    public static boolean chainActive;
    public static boolean chainFinished;
    public static boolean fallPending;
    public static byte fallKind;
    public static byte fallStep;
    public static byte gameMode;
    public static int waitTimer;
    public static int turnCount;
    public static int turnTimer;
    public static byte turnPhase;
    public static byte turnOwner;
    public static byte[] enemyFlags;
    public static byte[] enemyFrames;
    public static byte[] aiTable;
    public static byte[] itemKinds;
    public static byte[] itemStates;
    public static int[] itemX;
    public static int[] itemY;
    public static byte[] effectKinds;
    public static byte[] animTable;
    public static int[] effectX;
    public static int[] effectY;
    public static byte[] effectFrames;
    public static byte[] effectTimers;
    public static byte[] effectDirs;
    public static byte[] effectStates;
    public static int state;
    public static int bossLevel;
    public static byte[] pathSteps;
    public static int[] rewards;
    public static int[] costs;
    public static int[] animData;
    public static byte[] animFrames;
    public static int activeEnemies;
    public static int[] enemyTimers;
    public static int[] enemyDirs;
    public static byte[] enemyKind;
    public static byte enemyPhase;
    public static int bossX;
    public static int bossY;
    public static byte bossState;
    public static byte[] sequence;
    public static byte sequenceLength;
    public static int sequenceIndex;
    public static boolean sequenceShown;
    public static int bonusRound;
    public static int bonusWon;
    public static int rowCount;
    public static int columnCount;
    public static int baseRow;
    public static byte[] gridCells;
    public static int[] gridX;
    public static int[] gridY;
    public static int[] tileX;
    public static int[] tileY;
    public static int[] tileWidth;
    public static int[] tileHeight;
    public static int[] tileColors;
    public static int[] tileStates;
    public static byte[] rowFlags;
    public static byte[] columnFlags;
    public static int buttonTop;
    public static int buttonLeft;
    public static int buttonRight;
    public static boolean buttonsPressed;
    public static int cameraOffset;
    public static boolean scrollActive;
    public static boolean fadeIn;
    public static boolean fadeOut;
    public static int scrollSpeed;
    public static boolean highlightOn;
    public static int fadeLevel;
    public static int backgroundColor;
    public static int textColor;
    public static int highlightColor;

    /**
     * Fills entry n with the CRC of the single byte n: eight rounds that shift right and, when the
     * low bit was 1, xor in the fixed polynomial.
     */
    private static void initCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k) {
                if ((c & 1) != 0) {
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }
    
    /**
     * Folds the first len bytes of buf into crc one byte at a time through the table; the caller
     * seeds crc and finalises it.
     */
    private static void updateCrc(final byte[] buf, final int len) {
        if (crcTable == null) {
            initCrcTable();
        }
        for (int n = 0; n < len; ++n) {
            // Sign extension of buf[n] does not matter here, because the mask keeps only the low
            // eight bits of the table index.
            crc = (crcTable[(crc ^ buf[n]) & 0xFF] ^ crc >>> 8);
        }
    }
    
    private static void putChunkInt(final int offset, final int value) {
        // Writes a big-endian int into buffer at the given offset, as PNG chunk fields need.
        buffer[offset] = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)(value >>> 16 & 0xFF);
        buffer[offset + 2] = (byte)(value >>> 8 & 0xFF);
        buffer[offset + 3] = (byte)(value & 0xFF);
    }
    
    /**
     * Copies the first length bytes of bytes to frameBufferA at pngPos and advances the cursor by
     * length.
     */
    private static void appendBytes(final byte[] bytes, final int length) {
        for (int i = 0; i < length; ++i) {
            frameBufferA[pngPos++] = bytes[i];
        }
    }
    
    private static void writeStreamInt(final int value) {
        // Appends a big-endian int at the write cursor pngPos, which encodePng resets to 0.
        frameBufferA[pngPos++] = (byte)(value >>> 24);
        frameBufferA[pngPos++] = (byte)(value >>> 16);
        frameBufferA[pngPos++] = (byte)(value >>> 8);
        frameBufferA[pngPos++] = (byte)value;
    }
    
    // Writes a PNG chunk: length, type, the data staged in buffer, and the CRC.
    private static void writeChunk(final byte[] type, final int length) {
        // The chunk data must already be staged in buffer[0..length); the type array supplies four
        // bytes.
        crc = -1;
        // The length field counts only the data, not the type or the CRC, as PNG requires.
        writeStreamInt(length);
        appendBytes(type, 4);
        appendBytes(buffer, length);
        // The CRC covers the type and the data but not the length field.
        updateCrc(type, 4);
        updateCrc(buffer, length);
        // Inverting the register finalises the CRC; writing it last completes the chunk.
        writeStreamInt(~crc);
    }
    
    // Encodes the indexed pixels at offset pos as a PNG at the start of frameBufferA,
    // using stored (uncompressed) deflate blocks; the PNG length ends up in pngLength.
    private static int encodePng(int pos) throws Exception {
        pngPos = 0;
        // IHDR below sets bit depth 8, colour type 3 (palette indices), default compression and
        // filter, and no interlace. When transposed, width and height swap.
        final int height = transposed ? pixelWidth : pixelHeight;
        // The standard eight-byte PNG signature comes first.
        appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
        final int width = transposed ? pixelHeight : pixelWidth;
        putChunkInt(0, width);
        putChunkInt(4, height);
        buffer[8] = 8;
        buffer[9] = 3;
        buffer[10] = 0;
        buffer[11] = 0;
        buffer[12] = 0;
        writeChunk(ihdrType, 13);
        // Palette entry i becomes three bytes at 3i; each 16-bit colour splits into a 5-bit red, a
        // 6-bit green and a 5-bit blue field.
        for (int i = 1; i < GameScreen.palettes[paletteIndex].length; ++i) {
            final int rgb = GameScreen.palettes[paletteIndex][i];
            final int red = rgb >> 11 & 0x1F;
            // Widening a field repeats its top bits in the new low bits, so full scale maps to
            // 255: red 31 gives 248 + 7 = 255, and red 16 gives 128 + 4 = 132.
            buffer[i * 3] = (byte)((red << 3) + (red >> 2));
            final int green = rgb >> 5 & 0x3F;
            // Green has six bits, so it shifts left by two and adds its top two bits: 63 gives 252
            // + 3 = 255.
            buffer[i * 3 + 1] = (byte)((green << 2) + (green >> 4));
            final int blue = rgb & 0x1F;
            buffer[i * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
        }
        writeChunk(paletteChunkName, GameScreen.palettes[paletteIndex].length * 3 + 3);
        // A tRNS chunk one byte long sets alpha only for palette index 0; under PNG rules every
        // other index stays opaque.
        writeChunk(transparencyChunkName, 1);
        // Recording where the pixels start relative to bufOffset lets a later blit of this frame
        // read decodeBuffer from the same point.
        frameShift = pos - bufOffset;
        // The zlib stream header is written as its own IDAT chunk; PNG decoders join all IDAT
        // data, so the stream may be split at any byte.
        buffer[0] = 120;
        buffer[1] = -38;
        writeChunk(idatType, 2);
        // sum1 and sum2 form the Adler-32 checksum of the uncompressed data, which zlib appends
        // after the last block.
        int sum1 = 1;
        int written = 0;
        int sum2 = 0;
        // Each row holds one filter byte plus width index bytes; a 10 by 4 image gives 11·4 = 44
        // bytes, which fits in one block.
        int remaining = (width + 1) * height;
        do {
            int blockLength;
            // A block of 4087 bytes plus its five-byte header fills 4092 of the 4096 bytes in
            // buffer; larger images are split, so 9000 bytes become blocks of 4087, 4087 and 826.
            if (remaining > 4087) {
                blockLength = 4087;
            }
            else {
                blockLength = remaining;
            }
            remaining -= blockLength;
            for (int l = 0; l < blockLength; ++l) {
                int value = 0;
                // Each row starts with a zero filter byte.
                if (written % (width + 1) != 0) {
                    // Pixels are read from frameBufferA at pos while the PNG is written from index 0
                    // of the same array, which is why readFrame keeps the source at the far end.
                    value = frameBufferA[pos++];
                }
                ++written;
                // Block data goes after the five header bytes that are filled in below.
                buffer[l + 5] = (byte)value;
                // The checksum needs the unsigned byte value, so bytes read as negative are moved
                // into 0..255 before summing.
                if (value < 0) {
                    value += 256;
                }
                sum1 += value;
                sum2 += sum1;
                // Reducing both sums modulo 65521 after every byte keeps them far below int
                // overflow.
                sum1 %= 65521;
                sum2 %= 65521;
            }
            // Only the last block sets the final-block flag.
            if (remaining == 0) {
                buffer[0] = 1;
            }
            else {
                buffer[0] = 0;
            }
            // LEN is stored low byte first, followed by NLEN, its ones' complement within 16 bits;
            // for 44 bytes this gives 44, 0, 211, 255.
            buffer[1] = (byte)(blockLength & 0xFF);
            buffer[2] = (byte)(blockLength >>> 8 & 0xFF);
            buffer[3] = (byte)((char)-1 - blockLength & 0xFF);
            buffer[4] = (byte)((char)-1 - blockLength >>> 8 & 0xFF);
            writeChunk(idatType, blockLength + 5);
        } while (remaining > 0);
        // The Adler-32 value goes out big-endian as the last four bytes of the zlib stream, in its
        // own IDAT chunk.
        putChunkInt(0, (sum2 << 16) + sum1);
        writeChunk(idatType, 4);
        // An empty IEND chunk ends the file.
        writeChunk(iendType, 0);
        // pngLength is the PNG's byte length for Image.createImage. The return value is the source
        // index just past the last pixel read.
        pngLength = pngPos;
        return pos;
    }
    
    private static void loadPalettes() {
        // palettesLoaded is set only after every palette is read, so later calls return at once and a
        // failed read is retried next time.
        if (GameScreen.palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            // The resource starts with an unsigned palette count, then gives each palette an
            // unsigned entry count followed by entries − 1 big-endian shorts, because entry 0 is
            // not stored.
            int count = GameScreen.dataStream.readByte();
            if (count < 0) {
                count += 256;
            }
            GameScreen.palettes = new short[count][];
            for (int i = 0; i < count; ++i) {
                int entries = GameScreen.dataStream.readByte();
                if (entries < 0) {
                    entries += 256;
                }
                GameScreen.palettes[i] = new short[entries];
                for (int entry = 1; entry < entries; ++entry) {
                    GameScreen.palettes[i][entry] = GameScreen.dataStream.readShort();
                }
            }
            GameScreen.palettesLoaded = true;
        } catch (Exception ex) {}
    }
    
    /**
     * Wraps Image.createImage so a sprite is built from a slice of a byte array, here the PNG at
     * the start of frameBufferA.
     */
    private static Image createImage(final byte[] data, final int offset, final int length) {
        return Image.createImage(data, offset, length);
    }
    
    /**
     * Saves the frame's pixelWidth·pixelHeight bytes from offset into decodeBuffer and makes
     * offset the base for the blits, so each transform starts from an unmodified copy even after
     * earlier blits rewrote frameBufferA in place.
     */
    private static void restorePixels(final int offset) {
        bufOffset = offset;
        for (int i = 0; i < pixelWidth * pixelHeight; ++i) {
            decodeBuffer[i] = frameBufferA[i + offset];
        }
    }
    
    // Copies the saved pixels back mirrored horizontally (mirrorX) and/or vertically (mirrorY).
    private static void blitPixels(final boolean mirrorX, final boolean mirrorY) {
        transposed = false;
        int step = 1;
        int rowJump = 0;
        final int start = bufOffset + GameScreen.frameShift;
        // A local copy of the field, used as the read index into decodeBuffer.
        int frameShift = GameScreen.frameShift;
        int target = start;
        // Mirroring only changes the write cursor: step moves it within a row and rowJump
        // after each row. Horizontal alone starts at the row's end, steps −1 and jumps 2·width to
        // the next row's end. Vertical alone starts at the last row and jumps −2·width back. Both
        // together start at the last pixel and need no jump.
        if (mirrorX) {
            step = -1;
            target = start + (pixelWidth - 1);
            if (!mirrorY) {
                rowJump = pixelWidth * 2;
            }
        }
        if (mirrorY) {
            target += pixelWidth * (pixelHeight - 1);
            if (!mirrorX) {
                rowJump = -pixelWidth * 2;
            }
        }
        // For a 3 by 2 frame mirrored horizontally, writes go to offsets 2, 1 and 0; the cursor,
        // now at −1, then jumps by 6 to 5, and the second row goes to 5, 4 and 3.
        for (int i = 0; i < pixelHeight; ++i) {
            for (int j = 0; j < pixelWidth; ++j) {
                frameBufferA[target] = decodeBuffer[frameShift];
                target += step;
                ++frameShift;
            }
            target += rowJump;
        }
    }
    
    // Copies the saved pixels back transposed, so width and height swap.
    private static void blitPixelsRotated(final boolean mirrorX, final boolean mirrorY) {
        transposed = true;
        // The output is pixelHeight pixels wide. The cursor steps one output row per source pixel
        // and, after each source row, moves back to the top of the next column. transposed tells
        // encodePng to swap width and height.
        int step = pixelHeight;
        // For a 3 by 2 source, row 0 lands at offsets 0, 2 and 4; the cursor reaches 6 and drops
        // by 5 to 1, and row 1 lands at 1, 3 and 5. Pixel (x, y) therefore ends at x·2 + y.
        int rowJump = -pixelWidth * pixelHeight + 1;
        final int start = bufOffset + GameScreen.frameShift;
        int frameShift = GameScreen.frameShift;
        int target = start;
        // The mirrored cases change only where the cursor starts and the signs of step and
        // rowJump; with both mirrors the first source pixel lands on the last output offset and
        // the walk runs backward.
        if (mirrorX && mirrorY) {
            step = -pixelHeight;
            rowJump = pixelHeight * pixelWidth - 1;
            target = start + (pixelWidth * pixelHeight - 1);
        }
        else if (mirrorX) {
            // Horizontal mirror: source row 0 fills the rightmost output column downward, and each
            // later row moves one column left; in the 3 by 2 case row 0 lands at 1, 3 and 5.
            rowJump = -pixelHeight * pixelWidth - 1;
            target = start + (pixelHeight - 1);
        }
        else if (mirrorY) {
            // Vertical mirror: each source row fills its own output column upward from the bottom;
            // in the 3 by 2 case row 0 lands at 4, 2 and 0.
            rowJump = pixelHeight * pixelWidth + 1;
            step = -pixelHeight;
            target = start + pixelHeight * (pixelWidth - 1);
        }
        for (int i = 0; i < pixelHeight; ++i) {
            for (int j = 0; j < pixelWidth; ++j) {
                frameBufferA[target] = decodeBuffer[frameShift];
                target += step;
                ++frameShift;
            }
            target += rowJump;
        }
    }
    
    /**
     * Rebuilds one transformed variant from the frame saved in decodeBuffer and encodes it as a
     * PNG at the start of frameBufferA.
     */
    private static void applyTransform(final int transform) throws Exception {
        // The first frameShift bytes come before the blit's read start, so they are copied back
        // unchanged.
        for (int i = 0; i < frameShift; ++i) {
            frameBufferA[i + bufOffset] = decodeBuffer[i];
        }
        // Codes 1, 3, 6 and 7 transpose the frame, while 2, 4 and 5 only mirror it; drawFrame uses
        // the same split to swap width and height. Any other code runs no blit.
        switch (transform) {
            case 1: {
                blitPixelsRotated(true, false);
                break;
            }
            case 2: {
                blitPixels(true, true);
                break;
            }
            case 3: {
                blitPixelsRotated(false, true);
                break;
            }
            case 4: {
                blitPixels(true, false);
                break;
            }
            case 5: {
                blitPixels(false, true);
                break;
            }
            case 6: {
                blitPixelsRotated(false, false);
                break;
            }
            case 7: {
                blitPixelsRotated(true, true);
                break;
            }
        }
        // Encodes from bufOffset, where the blit wrote its output.
        encodePng(bufOffset);
    }
    
    // Finds the sprite slot of a frame in the given transform; 15 marks the end of a frame's variants.
    private static int findFrame(final int sprite, final int transform) {
        // gameData[257 + sprite] holds the slot of the untransformed frame; transform 0 always
        // returns that slot.
        int slot = gameData[257 + sprite];
        if (transform == 0) {
            return slot;
        }
        // Walks the chain that readFrame writes. With base slot 10 and frameLinks 10→4, 11→2,
        // 12→15, transform 2 yields slot 12. A transform missing from the chain, such as 7, also
        // ends at slot 12, the last variant.
        while (true) {
            final int link = frameLinks[slot];
            if (link == 15) {
                break;
            }
            ++slot;
            if (link == transform) {
                return slot;
            }
        }
        return slot;
    }
    
    /**
     * Measures the untransformed frame; drawFrame swaps the values itself for transposing codes.
     */
    private static int frameHeight(final int sprite) {
        final int frame = findFrame(sprite, 0);
        return sprites[frame].getHeight();
    }
    
    /**
     * Width of the untransformed frame, taken from the sprite image in its base slot.
     */
    private static int frameWidth(final int sprite) {
        final int frame = findFrame(sprite, 0);
        return sprites[frame].getWidth();
    }
    
    private static void loadFrames(final int group) {
        // First slot of the group; a non-null sprite there is taken to mean the whole group is
        // already loaded.
        int first = gameData[241 + group];
        // Palettes must be present before readFrame can encode any PNG.
        loadPalettes();
        if (sprites[first] != null) {
            return;
        }
        try {
            int slot;
            // Slots from gameData[241 + group] up to the next group's first slot belong to the group.
            // Resource "g" + group holds them in order, and readFrame returns the next slot to fill.
            for (openResource(new StringBuffer("g").append(group).toString(), 0L), slot = first; slot < gameData[241 + (group + 1)]; slot = readFrame(slot)) {
                updateFrame(2, slot);
            }
            // An exception thrown in the loop skips this close and is ignored.
            closeDataStream();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Clears the group's sprite slots; loadFrames checks only the first slot, so the whole group
     * is read again on the next call.
     */
    private static void unloadFrames(final int group) {
        int slot = gameData[241 + group];
        while (slot < gameData[241 + (group + 1)]) {
            sprites[slot] = null;
            ++slot;
        }
    }
    
    // Reads one frame and its transformed variants into consecutive sprite slots; returns the next slot.
    private static int readFrame(int slot) {
        try {
            // Each frame record starts with width, height and palette index, followed by the pixel
            // bytes, a flags byte and a transform byte.
            GameScreen.pixelWidth = GameScreen.dataStream.readUnsignedShort();
            GameScreen.pixelHeight = GameScreen.dataStream.readUnsignedShort();
            paletteIndex = GameScreen.dataStream.readUnsignedByte();
            // Palette index 255 makes each row width·4 bytes instead of width, so a 20 by 10 frame
            // takes 800 bytes rather than 200.
            final int length = ((GameScreen.paletteIndex == 255) ? (GameScreen.pixelWidth * 4) : GameScreen.pixelWidth) * GameScreen.pixelHeight;
            // The raw pixels go at the far end of frameBufferA with one byte spare, so a 200-byte
            // frame starts at 173499 and the PNG can be built from index 0.
            int offset = 173700 - length - 1;
            readFully(offset, length, frameBufferA);
            final byte flags = GameScreen.dataStream.readByte();
            if ((flags & 0x1) != 0x0) {
                // Doubles the frame: every source pixel becomes a 2x2 block placed before the source data.
                final int source = offset;
                final int width = GameScreen.pixelWidth;
                final int height = GameScreen.pixelHeight;
                GameScreen.pixelWidth *= 2;
                GameScreen.pixelHeight *= 2;
                // The doubled frame needs four times the bytes and ends exactly where the source
                // ends, since target + 4·w·h equals source + w·h; for a 2 by 2 source it starts 12
                // bytes earlier and spans 16.
                final int target = offset = source - width * height * 3;
                // Writes trail the reads, so every source pixel is read before the growing output
                // reaches it.
                for (int i = 0; i < height; ++i) {
                    for (int j = 0; j < width; ++j) {
                        final byte pixel = frameBufferA[source + j + i * width];
                        frameBufferA[target + j * 2 + i * width * 2 * 2] = pixel;
                        frameBufferA[target + j * 2 + i * width * 2 * 2 + 1] = pixel;
                        frameBufferA[target + j * 2 + i * width * 2 * 2 + width * 2] = pixel;
                        frameBufferA[target + j * 2 + i * width * 2 * 2 + 1 + width * 2] = pixel;
                    }
                }
            }
            GameScreen.transposed = false;
            // restorePixels snapshots the final pixels and sets bufOffset; encodePng then computes
            // frameShift as 0, because it starts at the same offset.
            restorePixels(offset);
            encodePng(offset);
            // The base frame fills the given slot; its variants follow in slot + 1, slot + 2 and
            // so on.
            sprites[slot] = createImage(frameBufferA, 0, pngLength);
            final byte transformInfo = GameScreen.dataStream.readByte();
            // Only the low four bits give the variant count; one transform code byte per variant
            // follows.
            final int count = transformInfo & 0xF;
            if (count > 0) {
                final int[] transforms = new int[count];
                for (int k = 0; k < count; ++k) {
                    transforms[k] = GameScreen.dataStream.readByte();
                }
                for (int l = 0; l < count; ++l) {
                    applyTransform(transforms[l]);
                    sprites[slot + 1] = createImage(frameBufferA, 0, pngLength);
                    // Links the current slot to the variant just stored after it, building the
                    // chain that findFrame walks.
                    frameLinks[slot] = transforms[l];
                    ++slot;
                }
                // Marks the last variant as the end of the chain; when there are no variants, the
                // base slot's link keeps its old value.
                frameLinks[slot] = 15;
            }
        }
        catch (Exception ex) {}
        // Returns the slot after the last one filled, even after an exception, so the loop in
        // loadFrames always advances.
        return slot + 1;
    }
    
    /**
     * Draws a sprite's variant so that the anchor point lands at (x, y), computing the offset from
     * the variant's size on screen.
     */
    private static void drawFrame(final int sprite, final int x, final int y, final int anchor, final int transform) {
        int frameWidth = frameWidth(sprite);
        int frameHeight = frameHeight(sprite);
        // These are the transposing codes of applyTransform, so the variant's width is the base
        // frame's height.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            final int swap = frameWidth;
            frameWidth = frameHeight;
            frameHeight = swap;
        }
        final int left = x - alignOffsetX(anchor, frameWidth);
        final int top = y - alignOffsetY(anchor, frameHeight);
        final int frame = findFrame(sprite, transform);
        // MIDP treats anchor 0 as top-left, so the computed corner is used directly.
        graphics.drawImage(sprites[frame], left, top, 0);
    }
    
    /**
     * Takes a level on a 0..64 scale: level·100 >> 6 maps 64 to 100 and 32 to 50, and the later
     * ·256 >> 8 leaves the value unchanged. The result is clamped to 0..100, the range
     * VolumeControl accepts.
     */
    private static void setVolume(int level) {
        if (player != null) {
            level = (level * 100 >> 6) * 256 >> 8;
            if (level > 100) {
                level = 100;
            }
            else if (level < 0) {
                level = 0;
            }
            (volumeControl = (VolumeControl)player.getControl("VolumeControl")).setLevel(level);
        }
    }
    
    /**
     * Starts sound state afresh with no player, no current sound, no group loaded and 13 empty
     * data slots; setting soundEnabled makes loadSound skip this on later calls.
     */
    private static void resetSound() {
        player = null;
        currentSound = -1;
        soundLoaded = new boolean[4];
        soundData = new byte[13][];
        for (int i = 0; i < 4; ++i) {
            soundLoaded[i] = false;
        }
        soundEnabled = true;
    }
    
    private static void loadSound(final int group) {
        if (!soundEnabled) {
            resetSound();
        }
        // A loaded group is not read again until resetSound clears the flags.
        if (soundLoaded[group]) {
            return;
        }
        // The group covers gameData[575 + group] entries starting at gameData[579 + group].
        // dataOffsets[8 + first] is where the first entry sits in resource "s".
        final int first = gameData[579 + group];
        final int count = gameData[575 + group];
        // Opening the resource at this offset skips the entries of the groups before this one.
        final int offset = dataOffsets[8 + first];
        try {
            openResource("s", offset);
            for (int i = first; i < first + count; ++i) {
                updateFrame(3, i);
                final int kind = gameBytes[490 + i];
                final int size = dataOffsets[60 + i];
                // Every entry is read or skipped in turn so the stream stays aligned with the next
                // entry. Kinds 1, 3, 4 and 11 are kept, in slot gameData[583 + i].
                switch (kind) {
                    default: {
                        skipFully(size);
                        break;
                    }
                    case 1:
                    case 3:
                    case 4:
                    case 11: {
                        final int slot = gameData[583 + i];
                        // Each kept entry gets an array of exactly its size, replacing whatever
                        // the slot held before.
                        soundData[slot] = new byte[size];
                        readFully(0, size, soundData[slot]);
                        break;
                    }
                }
            }
            // Set only after the loop, so a failed read leaves the group unloaded and it is tried
            // again on the next call.
            soundLoaded[group] = true;
        }
        catch (Exception ex) {}
    }
}
