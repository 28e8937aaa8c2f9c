/*
 * Turns palette-indexed image records read through resourceStream into PNG byte streams, has the
 * platform decode them into images, and adds pre-rotated or flipped copies of each image to the
 * same images table. It also loads raw audio segments into memory and plays them through MMAPI
 * players, and draws sprites and strings at anchor points. All image conversion shares the static
 * buffers imageBuffer, chunkBuffer and frameBackup and the frame fields, so images are converted
 * one at a time. Image groups must be loaded with loadImageGroup before drawImage or the size
 * helpers touch their indexes, and loadSounds must fill a slot before playSound can play it.
 */
package game;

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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // CRC-32 查表和累积值，用于 PNG chunk 校验。
    public static int[] crcTable;
    /**
     * Running CRC register; writeChunk seeds it with -1 and writes its bitwise inverse after each
     * chunk.
     */
    public static int crc;

    // PNG 输出写指针和最终输出长度。
    public static int pngPos;
    /**
     * Byte count of the finished PNG at the start of imageBuffer, read by the Image.createImage
     * calls in loadImage.
     */
    public static int pngLength;

    // PNG chunk 类型字节。
    public static final byte[] IHDR = "IHDR".getBytes();
    public static final byte[] PLTE = "PLTE".getBytes();
    public static final byte[] TRNS = "tRNS".getBytes();
    public static final byte[] IEND = "IEND".getBytes();
    public static final byte[] IDAT = "IDAT".getBytes();

    // 资源文件里读出的 RGB565 调色板表。
    public static short[][] palettes;
    /**
     * Set only after every palette was read, so a failed read leaves it false and the next call to
     * loadPalettes retries.
     */
    public static boolean palettesLoaded = false;

    // 单个 chunk 的数据缓冲区。
    public static byte[] chunkBuffer = new byte[4096];
    // 像素数据和 PNG 输出共用的缓冲区。
    public static byte[] imageBuffer = new byte[32183];

    // 当前帧的调色板下标、是否旋转和尺寸。
    public static int paletteIndex;
    public static boolean frameRotated;
    public static int frameWidth;
    public static int frameHeight;

    // 当前帧像素的备份，以及它在 imageBuffer 中的位置。
    public static byte[] frameBackup = new byte[32183];
    /**
     * Start in imageBuffer of the pixels saved by backupFrame; the transforms write their output
     * back starting here.
     */
    public static int frameOffset;
    public static Image[] images = new Image[49];
    // 每张图之后那张变换图的变换编号，15 表示结束。
    public static int[] imageTransforms = new int[49];
    /**
     * Distance from frameOffset to the offset passed to encodePng; with the calls in this class
     * both are equal, so it is zero.
     */
    public static int pixelOffset;

    // 音频段的已加载标记、当前播放编号和原始数据。
    public static boolean[] soundLoaded;
    /**
     * -1 means no player is active; stopSound uses this and not a null check on player.
     */
    public static int currentSound;
    public static byte[][] soundData;
    /**
     * Empty listener attached to every sampled-audio player, so player events are ignored.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String s, Object o) {}
    };
    public static Player player;
    public static VolumeControl volumeControl;
    /**
     * False until initSound has allocated the sound slot arrays; loadSounds calls initSound
     * lazily.
     */
    public static boolean soundReady = false;
    public static int canvasWidth;
    public static int canvasHeight;

    // 字体编号 0、1、2 和 16 对应的字体。
    public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // 文字阴影和描边的颜色。
    public static int shadowColor;
    public static int selectedItem = -1;
    public static int pressedKey = -1;
    public static Graphics bufferGraphics = null;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean paused;
    public static int tick;
    public static boolean gameOver;
    public static int cursorX;
    public static int cursorY;
    public static int score;
    public static int highScore;
    public static int level;
    public static int[] keyStates = new int[4];

    // 设置：[0] 声音开关，[1] 音量。
    public static byte[] settings;
    // 每个音频段的格式编号。
    public static byte[] soundTypes;
    // 资源索引表。
    public static short[] indexTable;
    // 资源偏移和长度表。
    public static int[] dataOffsets;
    public static boolean menuVisible;
    public static boolean dialogVisible;
    public static boolean helpVisible;
    public static byte gameMode;
    public static boolean loading;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int dialogTimer;
    public static int frameCounter;
    public static boolean needsRepaint;
    public static DataInputStream resourceStream;
    public static String[] texts = new String[71];
    public static boolean textsLoaded = false;
    public static boolean keyReleased;
    public static int keyCode;
    public static int[] itemValues = new int[20];
    public static boolean[] eventFlags = new boolean[211];
    public static boolean[] itemFlags = new boolean[20];
    public static int itemCount = 0;
    public static boolean fullRedraw;
    // 当前绘图目标。
    public static Graphics graphics;
    public static boolean initialized = false;
    public static boolean running;
    public static ByteArrayOutputStream recordBytesOut;
    public static DataOutputStream recordOut;
    public static ByteArrayInputStream recordBytesIn;
    public static DataInputStream recordIn;
    public static boolean hasSave;
    public static boolean saveDirty;
    public static boolean musicPending;
    public static boolean vibration;
    public static boolean soundEnabled;
    public static boolean exitRequested;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int sleepTime;
    public static Object lock = new Object();
    public static boolean hidden;
    public static boolean shown;
    public static boolean keyLocked;
    public static boolean pointerDown;
    public static boolean popupVisible;
    public static boolean resultVisible;
    public static int popupTimer;
    public static String popupText;
    public static int[] recordScores = new int[5];
    public static int[] recordLevels = new int[5];
    public static int[] prices = new int[7];
    public static int startTime;
    public static int elapsedTime;
    public static int lastTime;
    public static int timeLimit;
    public static int combo;
    public static int maxCombo;
    public static int bonus;
    public static int targetScore;
    public static int moves;
    public static int coins;
    public static int lives;
    public static int stage;
    public static int stageCount;
    public static int[] stageScores;
    public static String[] menuItems;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int[] entryValues = new int[140];
    public static String[] entryNames = new String[140];
    public static String[] entryTexts = new String[140];
    public static byte[] entryTypes = new byte[140];
    public static int entryCount;
    public static int entryIndex;
    public static boolean scrolling;
    public static int scrollY;
    public static int scrollMax;
    public static int lineHeight;
    public static int pageLines;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int buttonX;
    public static int buttonY;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int countdown;
    public static String message;
    public static boolean commandAdded = false;
    public static Command backCommand;
    public static Random random;
    public static int[] board;
    public static Cell[] cells;
    public static boolean[] cellMarks;
    public static int cellCount;
    public static int[] cellOrder;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static boolean boardReady;
    public static boolean boardLocked;
    public static Piece[] pieces;
    public static int pieceCount;
    public static int selectedPiece;
    public static boolean dragging;
    public static int dragX;
    public static int dragY;
    public static int dragStartX;
    public static int dragStartY;
    public static int targetX;
    public static int targetY;
    public static int moveSteps;
    public static int moveFrame;
    public static boolean moving;
    public static boolean matched;
    public static boolean falling;
    public static int fallFrame;
    public static boolean swapping;
    public static boolean swapBack;
    public static int swapFrame;
    public static int swapTarget;
    public static Actor[] actors;
    public static short actorCount;
    public static int[] actorOrder;
    public static int actorIndex;
    public static Actor[] spareActors;
    public static short spareCount;
    public static boolean actorsDirty;
    public static int hintTimer;
    public static int hintX;
    public static int hintY;
    public static boolean hintVisible;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static boolean shaking;
    public static int[] digits;
    public static int digitCount;
    public static byte direction;
    public static int stepCount;
    public static byte lastDirection;
    public static byte nextDirection;
    public static boolean turning;
    public static int turnFrame;
    public static int speed;
    public static byte state;
    public static int stateTimer;
    public static int prevState;
    public static int nextState;
    public static int fadeLevel;
    public static int fadeStep;
    public static short mapX;
    public static short mapY;
    public static short mapLayer;
    public static int mapSize;
    public static String mapName;
    public static boolean mapLoaded;
    public static boolean mapChanged;
    public static int tutorialStep;
    public static boolean tutorialShown;
    public static String tutorialText;
    public static Actor focusActor;
    public static boolean focusLocked;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static boolean freezeActive;
    public static int freezeTimer;
    public static boolean slowActive;
    public static int slowTimer;
    public static boolean shieldActive;
    public static int shieldTimer;
    public static boolean magnetActive;
    public static boolean doubleActive;
    public static Effect[] effects;
    public static int effectCount;
    public static byte effectType;
    public static int effectX;
    public static int effectY;
    public static int effectTimer;
    public static boolean effectsVisible;
    public static byte difficulty;
    public static int seed;

    // 生成 CRC-32 查表。
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int index = 0; index < 256; index++) {
            int value = index;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    // Reflected CRC-32 polynomial as used by PNG; each index is shifted through
                    // eight bits to get its table entry.
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[index] = value;
        }
    }

    /**
     * Builds the table on first use, then folds len bytes of data into crc, one table lookup per
     * byte.
     */
    private static void updateCrc(byte[] data, int len) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int k = 0; k < len; k++) {
            // The signed byte is masked after the XOR, so negative bytes still give an index from
            // 0 to 255.
            crc = crcTable[(crc ^ data[k]) & 0xff] ^ crc >>> 8;
        }
    }

    // 以大端序把整数写进 chunk 缓冲区。
    private static void writeChunkInt(int pos, int value) {
        chunkBuffer[pos] = (byte) (value >>> 24);
        chunkBuffer[pos + 1] = (byte) (value >>> 16 & 0xff);
        chunkBuffer[pos + 2] = (byte) (value >>> 8 & 0xff);
        chunkBuffer[pos + 3] = (byte) (value & 0xff);
    }

    /**
     * Appends to the PNG being built at pngPos in imageBuffer, unlike writeChunkInt, which fills
     * chunkBuffer at a fixed position.
     */
    private static void writeBytes(byte[] data, int len) {
        for (int k = 0; k < len; k++) {
            imageBuffer[pngPos++] = data[k];
        }
    }

    /**
     * Big-endian append used for chunk lengths and CRCs; the byte casts keep only the low eight
     * bits of each shift.
     */
    private static void writeInt(int value) {
        imageBuffer[pngPos++] = (byte) (value >>> 24);
        imageBuffer[pngPos++] = (byte) (value >>> 16);
        imageBuffer[pngPos++] = (byte) (value >>> 8);
        imageBuffer[pngPos++] = (byte) value;
    }

    // 写出一个完整的 chunk：长度、类型、数据和 CRC。
    private static void writeChunk(byte[] type, int len) {
        // The CRC covers only the type and data bytes, not the length, so it is computed from the
        // two sources after they are copied.
        crc = -1;
        writeInt(len);
        writeBytes(type, 4);
        writeBytes(chunkBuffer, len);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, len);
        // The final CRC is the complement of the register, as PNG requires.
        writeInt(~crc);
    }

    // 把 imageBuffer 里从 offset 开始的调色板像素编码成 PNG，写到 imageBuffer 开头。
    private static int encodePng(int offset) throws Exception {
        pngPos = 0;
        // The PNG signature bytes always open the output, which starts at index 0 of imageBuffer.
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        writeBytes(signature, 8);
        // A rotated frame is written transposed, so the PNG's width is the stored height; e.g. a
        // 16x8 frame after rotateFrame encodes as 8 wide and 16 tall.
        int width = frameRotated ? frameHeight : frameWidth;
        int height = frameRotated ? frameWidth : frameHeight;
        int idx = paletteIndex;
        writeChunkInt(0, width);
        writeChunkInt(4, height);
        // IHDR: bit depth 8, colour type 3 (indexed), and zero for compression, filter and
        // interlace.
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(IHDR, 13);
        // Entry 0 of each palette is never read from the stream, so the loop fills PLTE from entry
        // 1, three bytes per colour at color*3.
        for (int color = 1; color < palettes[idx].length; color++) {
            short rgb = palettes[idx][color];
            int red = rgb >> 11 & 0x1f;
            // RGB565 channels are widened by repeating their top bits: red 31 gives 248+7=255, red
            // 16 gives 128+4=132; green uses six bits, so 63 gives 252+3=255.
            chunkBuffer[color * 3] = (byte) ((red << 3) + (red >> 2));
            int green = rgb >> 5 & 0x3f;
            chunkBuffer[color * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = rgb & 0x1f;
            chunkBuffer[color * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(PLTE, palettes[idx].length * 3 + 3);
        // A one-byte tRNS chunk gives an alpha value for palette entry 0 only; it is taken from
        // chunkBuffer[0] as the PLTE pass left it.
        writeChunk(TRNS, 1);
        // Offset itself is advanced below as pixels are consumed; the returned value points just
        // past the last pixel read.
        pixelOffset = offset - frameOffset;
        // zlib 头
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(IDAT, 2);
        int s1 = 1;
        int s2 = 0;
        int total;
        // Each row gets one extra leading byte for the filter type, so a 10x4 frame yields 11*4=44
        // raw bytes.
        int remaining = total = (width + 1) * height;
        int written = 0;
        do {
            int blockSize = remaining;
            // 4087 data bytes plus the 5-byte stored-block header is 4092, which fits the
            // 4096-byte chunkBuffer; a 100x100 frame (10100 bytes) splits into 4087, 4087 and
            // 1926.
            if (remaining > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            for (int k = 0; k < blockSize; k++) {
                int value = 0;
                // 每行开头是过滤类型字节 0
                if (written % (width + 1) != 0) {
                    // Pixels are copied raw with no compression; the destination k+5 leaves room
                    // for the block header filled in after the loop.
                    value = imageBuffer[offset];
                    offset++;
                }
                written++;
                chunkBuffer[k + 5] = (byte) value;
                if (value < 0) {
                    value += 256;
                }
                int sumA = s1 + value;
                int sumB = s2 + sumA;
                // Adler-32 of the uncompressed bytes, kept across all blocks; the signed byte was
                // turned into 0 to 255 first so sums stay correct.
                s1 = sumA % 65521;
                s2 = sumB % 65521;
            }
            // stored block 头：是否最后一块、长度及其反码
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            chunkBuffer[1] = (byte) (blockSize & 0xff);
            chunkBuffer[2] = (byte) (blockSize >>> 8 & 0xff);
            // NLEN is the one's complement of LEN in 16 bits: for 4087 (0x0FF7), 65535-4087 gives
            // 0xF008.
            chunkBuffer[3] = (byte) ((char) -1 - blockSize & 0xff);
            chunkBuffer[4] = (byte) ((char) -1 - blockSize >>> 8 & 0xff);
            // Every stored block goes out as its own IDAT chunk; the decoder joins IDAT data into
            // one zlib stream.
            writeChunk(IDAT, blockSize + 5);
        } while (remaining > 0);
        // The zlib stream ends with the Adler-32 checksum, s2 in the high half and s1 in the low
        // half, sent as a final 4-byte IDAT.
        writeChunkInt(0, (s2 << 16) + s1);
        writeChunk(IDAT, 4);
        writeChunk(IEND, 0);
        // pngPos now marks the end of the IEND chunk, the full PNG size.
        pngLength = pngPos;
        return offset;
    }

    /**
     * Reads a count byte, then for each palette a length byte and length-1 big-endian shorts;
     * entry 0 keeps the default value 0. Any exception is swallowed, leaving palettesLoaded false.
     */
    private static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            // Counts are unsigned bytes, so a negative read is shifted up by 256; e.g. -1 becomes
            // 255.
            int len = resourceStream.readByte();
            if (len < 0) {
                len = len + 256;
            }
            palettes = new short[len][];
            for (int i1 = 0; i1 < len; i1++) {
                int i2 = resourceStream.readByte();
                if (i2 < 0) {
                    i2 = i2 + 256;
                }
                palettes[i1] = new short[i2];
                for (int j2 = 1; j2 < i2; j2++) {
                    palettes[i1][j2] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
        } catch (Exception exception) {
        }
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Saves a copy of the frameWidth*frameHeight pixels, because each transform later overwrites
     * the same area of imageBuffer from this copy.
     */
    private static void backupFrame(int offset) {
        frameOffset = offset;
        for (int k = 0; k < frameWidth * frameHeight; k++) {
            frameBackup[k] = imageBuffer[k + offset];
        }
    }

    // 按水平/垂直方向翻转备份的像素。
    private static void flipFrame(boolean flipX, boolean flipY) {
        frameRotated = false;
        int step = 1;
        int rowStep = 0;
        int target = frameOffset + pixelOffset;
        int source = pixelOffset;
        // Horizontal mirror: writing starts at the end of each row and steps back; after a row the
        // pointer sits one before that row's start, so +2*width reaches the end of the next row,
        // e.g. width 3 writes 2,1,0 then jumps to 5.
        if (flipX) {
            step = -1;
            target += frameWidth - 1;
            if (!flipY) {
                rowStep = frameWidth * 2;
            }
        }
        // Vertical mirror starts at the last row; after writing a row forward the pointer is one
        // row ahead, so -2*width lands on the row above. With both flags rowStep stays 0 and the
        // whole frame is reversed.
        if (flipY) {
            target += frameWidth * (frameHeight - 1);
            if (!flipX) {
                rowStep = -frameWidth * 2;
            }
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                imageBuffer[target] = frameBackup[source];
                target += step;
                source++;
            }
            target += rowStep;
        }
    }

    // 把备份的像素转置（旋转 90 度），可再加翻转。
    private static void rotateFrame(boolean flipX, boolean flipY) {
        // Each source row becomes an output column: a step of frameHeight moves down one output
        // row, and after a row the pointer is back-stepped by width*height and moved one column
        // right.
        frameRotated = true;
        int step = frameHeight;
        // Example with width 3 and height 2: row 0 goes to 0, 2, 4, the pointer ends at 6, adds
        // -6+1 to reach 1, and row 1 goes to 1, 3, 5.
        int rowStep = -frameWidth * frameHeight + 1;
        int target = frameOffset + pixelOffset;
        int source = pixelOffset;
        // The flags mirror the transposed result: flipX starts in the last output column and moves
        // left, flipY starts in the last output row and steps up by frameHeight, and both together
        // start at the last byte.
        if (flipX && flipY) {
            step = -frameHeight;
            rowStep = frameHeight * frameWidth - 1;
            target += frameWidth * frameHeight - 1;
        } else if (flipX) {
            rowStep = -frameHeight * frameWidth - 1;
            target += frameHeight - 1;
        } else if (flipY) {
            rowStep = frameHeight * frameWidth + 1;
            step = -frameHeight;
            target += frameHeight * (frameWidth - 1);
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                imageBuffer[target] = frameBackup[source];
                target += step;
                source++;
            }
            target += rowStep;
        }
    }

    private static void transformFrame(int transform) throws Exception {
        // Restores any bytes between frameOffset and the pixels; with pixelOffset zero this copies
        // nothing.
        for (int i1 = 0; i1 < pixelOffset; i1++) {
            imageBuffer[i1 + frameOffset] = frameBackup[i1];
        }
        // Codes 1, 3, 6 and 7 transpose the frame and 2, 4 and 5 only mirror it; any other code
        // leaves imageBuffer as it is and re-encodes that.
        switch (transform) {
            case 1:
                rotateFrame(true, false);
                break;
            case 2:
                flipFrame(true, true);
                break;
            case 3:
                rotateFrame(false, true);
                break;
            case 4:
                flipFrame(true, false);
                break;
            case 5:
                flipFrame(false, true);
                break;
            case 6:
                rotateFrame(false, false);
                break;
            case 7:
                rotateFrame(true, true);
                break;
            default:
                break;
        }
        encodePng(frameOffset);
    }

    // 找到图像及其指定变换对应的 images 下标。
    private static int findImageIndex(int sprite, int transform) {
        // indexTable[56+sprite] is the base image; imageTransforms[i] holds the code of
        // images[i+1], so the scan stops one past the matching entry.
        int index = indexTable[56 + sprite];
        if (transform != 0) {
            int stored;
            do {
                // Example: base 10 with variants 2 and 5 holds imageTransforms 2, 5, 15 at 10 to
                // 12; asking for 5 returns 12, and asking for an absent code reaches 15 and
                // returns 12, the last variant.
                if ((stored = imageTransforms[index]) == 15) {
                    return index;
                }
                index++;
            } while (stored != transform);
            return index;
        }
        return index;
    }

    private static int imageHeight(int sprite) {
        int index = findImageIndex(sprite, 0);
        return images[index].getHeight();
    }

    private static int imageWidth(int sprite) {
        int index = findImageIndex(sprite, 0);
        return images[index].getWidth();
    }

    private static void loadImageGroup(int group) {
        // Images of a group run from indexTable[52+group] up to the next group's start; a non-null
        // first image is taken to mean the group is already loaded.
        int index = indexTable[52 + group];
        loadPalettes();
        if (images[index] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // loadImage returns the index after the image and its variants, so the loop visits
            // each stored image once; on an exception the rest of the group is skipped.
            for (; index < indexTable[52 + (group + 1)]; index = loadImage(index)) {
                onTick(2, index);
            }
            closeStream();
        } catch (Exception exception) {
        }
    }

    private static void unloadImageGroup(int group) {
        // Clears the same index range loadImageGroup fills, so that group can be loaded again
        // later.
        for (int index = indexTable[52 + group]; index < indexTable[52 + (group + 1)]; index++) {
            images[index] = null;
        }
    }

    // 读一张图及其变换图，返回下一张图的下标。
    private static int loadImage(int index) {
        try {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            paletteIndex = resourceStream.readUnsignedByte();
            // A palette index of 255 reads four bytes per pixel instead of one.
            int size = (paletteIndex == 255 ? frameWidth * 4 : frameWidth) * frameHeight;
            // Pixels go at the tail of imageBuffer, with its last byte left unused, so encodePng
            // can write the PNG from index 0 of the same buffer.
            int start = imageBuffer.length - size - 1;
            readFully(start, size, imageBuffer);
            byte flags = resourceStream.readByte();
            if ((flags & 1) != 0) {
                // 像素放大为两倍
                int source = start;
                int width = frameWidth;
                int height = frameHeight;
                frameWidth *= 2;
                frameHeight *= 2;
                // The doubled frame is four times as large and ends where the source ends; rows
                // run top to bottom, so each write lands at or before the source byte just read,
                // and unread pixels are never overwritten. A 2x1 frame at S becomes 4x2 at
                // S-6..S+1.
                int target = start = source - width * height * 3;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        byte pixel = imageBuffer[source + col + row * width];
                        imageBuffer[target + col * 2 + row * width * 2 * 2] = pixel;
                        imageBuffer[target + col * 2 + row * width * 2 * 2 + 1] = pixel;
                        imageBuffer[target + col * 2 + row * width * 2 * 2 + width * 2] = pixel;
                        imageBuffer[target + col * 2 + row * width * 2 * 2 + 1 + width * 2] = pixel;
                    }
                }
            }
            frameRotated = false;
            backupFrame(start);
            encodePng(start);
            images[index] = createImage(imageBuffer, 0, pngLength);
            // The low four bits give up to 15 variant codes, each read as a signed byte.
            int count = resourceStream.readByte() & 0xf;
            if (count > 0) {
                int[] transforms = new int[count];
                for (int k = 0; k < count; k++) {
                    transforms[k] = resourceStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    transformFrame(transforms[k]);
                    images[index + 1] = createImage(imageBuffer, 0, pngLength);
                    // The code is stored at the slot before the new image, the layout
                    // findImageIndex relies on.
                    imageTransforms[index] = transforms[k];
                    index++;
                }
                // 15 ends the run of variants for findImageIndex; it is written only when at least
                // one variant exists.
                imageTransforms[index] = 15;
            }
        } catch (Exception exception) {
        }
        // Any failure still advances by one slot, so the caller's loop keeps moving.
        return index + 1;
    }

    private static void drawImage(int sprite, int x, int y, int anchor, int transform) {
        int width = imageWidth(sprite);
        int height = imageHeight(sprite);
        // These codes transpose the frame in transformFrame, so the anchor is computed from
        // swapped dimensions.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int drawX = x - anchorX(anchor, width);
        int drawY = y - anchorY(anchor, height);
        int index = findImageIndex(sprite, transform);
        // The anchor offsets are already subtracted, so the image is drawn with its top-left
        // corner at drawX, drawY.
        graphics.drawImage(images[index], drawX, drawY, 0);
    }

    private static void setVolume(int volumeLevel) {
        if (player != null) {
            // Maps a 0 to 64 setting to 0 to 100; the *256>>8 pair cancels out. Example: 32 gives
            // 50, 40 gives 62, 64 gives 100; anything above is clamped.
            int volume = (volumeLevel * 100 >> 6) * 256 >> 8;
            if (volume > 100) {
                volume = 100;
            } else if (volume < 0) {
                volume = 0;
            }
            // A VolumeControl is looked up again on each call, because player is replaced for
            // every sound.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

    private static void initSound() {
        player = null;
        currentSound = -1;
        // A single slot is allocated, so group 0 is the only group index these arrays accept.
        soundLoaded = new boolean[1];
        soundData = new byte[1][];
        for (int k = 0; k < 1; k++) {
            soundLoaded[k] = false;
        }
        soundReady = true;
    }

    private static void loadSounds(int group) {
        if (!soundReady) {
            initSound();
        }
        if (soundLoaded[group]) {
            return;
        }
        // indexTable[103+group] is the first sound and indexTable[102+group] the count;
        // dataOffsets[4+first] is where reading starts and dataOffsets[9+sound] each sound's byte
        // size.
        short first = indexTable[103 + group];
        short count = indexTable[102 + group];
        int offset = dataOffsets[4 + first];
        try {
            openResource("s", offset);
            for (int sound = first; sound < first + count; sound++) {
                onTick(3, sound);
                byte type = soundTypes[sound];
                int size = dataOffsets[9 + sound];
                // Only types 1, 3, 4 and 11 are kept, in the slot from indexTable[104+sound];
                // other data is skipped to keep the stream aligned with the next sound.
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 11: {
                        short index = indexTable[104 + sound];
                        soundData[index] = new byte[size];
                        readFully(0, size, soundData[index]);
                        break;
                    }
                    default:
                        skipBytes(size);
                        break;
                }
            }
            soundLoaded[group] = true;
        } catch (Exception exception) {
        }
    }

    private static void playLoop(int slot, String contentType, int loops) {
        stopSound();
        try {
            // Each call builds a new player from the stored bytes; any failure leaves no sound
            // playing.
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), contentType);
            player.prefetch();
            player.addPlayerListener(playerListener);
            setVolume(settings[1]);
            // 1 keeps the default single play; 0 becomes -1, which MMAPI treats as looping without
            // end.
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception ex) {
        }
    }

    private static void playToneSequence(int slot) {
        stopSound();
        try {
            // Type 11 data is a ToneControl sequence played on the device tone player; it ignores
            // the loop count.
            player = Manager.createPlayer("device://tone");
            player.realize();
            ToneControl toneControl = (ToneControl) player.getControl("ToneControl");
            toneControl.setSequence(soundData[slot]);
            setVolume(settings[1]);
            player.start();
        } catch (Exception exception) {
        }
    }

    private static void playSound(int sound, int loops) {
        byte type = soundTypes[sound];
        // settings[0] is the sound switch; type 0 marks a sound with no playable data.
        if (settings[0] != 0 && type != 0) {
            stopSound();
            short slot = indexTable[104 + sound];
            switch (type) {
                case 1:
                    playLoop(slot, "audio/midi", loops);
                    break;
                case 3:
                    playLoop(slot, "audio/x-wav", loops);
                    break;
                case 4:
                    playLoop(slot, "audio/amr", loops);
                    break;
                case 11:
                    playToneSequence(slot);
                    break;
                default:
                    break;
            }
            // Recorded so a later stopSound knows a player exists.
            currentSound = sound;
        }
    }

    private static void stopSound() {
        // Errors from stopping or closing are ignored, and the state is reset either way.
        if (currentSound != -1 && soundReady) {
            try {
                player.stop();
                player.close();
            } catch (Exception exception) {
            }
            player = null;
            currentSound = -1;
        }
    }

    private static int anchorX(int anchor, int width) {
        // Returns how far left of x the image must start; HCENTER halves the width, e.g. 31 gives
        // 15.
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }

    // 0x200 画阴影，0x400 画描边。
    private static void drawText(int fontId, String text, int x, int y, int anchor) {
        // Bits 0x200 and 0x400 are flags, so only the low seven bits go to font selection.
        applyFont(graphics, fontId & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(shadowColor);
        if ((fontId & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((fontId & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        // The shadow and outline passes are drawn first in shadowColor, then the caller's colour
        // is restored so the main text sits on top.
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int fontId, String text) {
        Font font = fontFor(fontId);
        return font.stringWidth(text);
    }

    private static Font fontFor(int fontId) {
        // Only ids 0, 1, 2 and 16 map to a font; any other id gives null, so textWidth expects one
        // of these.
        switch (fontId & 0x7f) {
            case 0:
                return titleFont;
            case 1:
                return menuFont;
            case 2:
                return textFont;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }
}
