package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colors;
    private static int crc;
    private static int frameCounter2;
    private static int comboCount3;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPLTE = "PLTE".getBytes();
    private static byte[] chunkTRNS = "tRNS".getBytes();
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] frameTable;
    private static boolean loaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] buffer1 = new byte[16607];
    private static int frame;
    private static boolean dirty3;
    private static int dataPos;
    private static int dataLen;
    private static byte[] backBuffer = new byte[16607];
    private static int frameOffset;
    private static Image[] images = new Image[279];
    private static int[] imageModes = new int[279];
    private static int frameSize;
    private static int frameIndex = 0;
    private static int frameSkip = 0;
    private static int cameraX2 = 0;
    private static int cameraY2 = 1;
    private static boolean[] keyHeld;
    private static int counter;
    private static byte[][] sectionData;
    private static PlayerListener listener = new PlayerEventListener();
    private static Player player;
    private static boolean isPaused = false;
    private static Font font = Font.getFont(64, 0, 8);
    private static Font fontLarge = Font.getFont(64, 0, 0);
    private static Font boldFont = Font.getFont(32, 1, 0);
    private static Font fontPlain = Font.getFont(0, 0, 8);
    private static int textColor;
    private static int lastKey2 = -1;
    private static int heldKey = -1;
    private static Graphics graphics = null;
    private static int cameraX3;
    private static int animTick2;
    private static int clipWidth;
    private static int clipHeight;
    private static int cursorX2;
    private static int animTime;
    private static int elapsedTotal;
    private static int boardX;
    private static boolean isPaused2;
    private static int blinkTime;
    private static boolean isOver;
    private static int elapsedFrames;
    private static int ammoCount;
    private static int bulletCount;
    private static int avgDelta;
    private static int hiScore;
    private static int[] keyBuffer = new int[4];
    private static byte[] cellFlags;
    private static byte[] digitBuffer;
    private static short[] boardData;
    private static int[] cameraPosition;
    private static boolean initialized;
    private static boolean readyFlag;
    private static boolean layoutDirty;
    private static int dotCount;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[212];
    private static int[] keyQueue = new int[20];
    private static boolean[] cellFilled = new boolean[135];
    private static boolean[] enabledFlags = new boolean[20];
    private static int keyQueueCount = 0;
    private static boolean frameDone;
    private static Graphics graphics2;
    private static boolean needsRepaint = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean hasBonus;
    private static boolean exiting;
    private static boolean isRunning;
    public static boolean busy;
    private static boolean dialogActive;
    private static boolean dirty4;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int boardWidth;
    private static Object inputLock = new Object();
    private static boolean flashing;
    private static boolean isFadeOut;
    private static boolean exitEnabled;
    private static boolean alert;
    private static boolean bossMode;
    private static boolean autoFire;
    private static int boardHeight;
    private static String dialogText;
    private static int[] pieceCounts = new int[5];
    private static int[] rankTimes = new int[5];
    private static int[] menuIds = new int[13];
    private static int bonusPoints;
    private static int cursor;
    private static int cursorCount;
    private static int ammo2;
    private static int comboCount;
    private static int cursorRow;
    private static int combo;
    private static int dragX;
    private static int dragY;
    private static int spare;
    private static int pageIndex;
    private static int difficulty;
    private static int[] highScores;
    private static String[] highNames;
    private static String currentText;
    private static short[] lineRuns = new short[1500];
    private static short[] lineOffsets = new short[250];
    private static short[] glyphRuns = new short[92];
    private static int runCount;
    private static int enemyCount;
    private static int boardLeft;
    private static int boardTop;
    private static int boardRight;
    private static int boardBottom;
    private static int cellWidth;
    private static int cellHeight;
    private static int boardLeft2;
    private static int boardTop2;
    private static int delayTimer;
    private static int fadeTimer;
    private static int scrollTimer;
    private static int animFrame2;
    private static String pendingMessage;
    private static boolean centered;
    private static int cursorX;
    private static int cursorY;
    private static int dragX2;
    private static int dragY2;
    private static int anchorX;
    private static int anchorY;
    private static int contentWidth;
    private static int boxX;
    private static int pageCursor;
    private static boolean isWaveActive;
    private static String inputText;
    private static int levelTime;
    private static boolean inModal;
    private static int maxTextLength;
    private static int lastKey;
    private static int frameCounter;
    private static int animTick;
    private static byte[] charRangeStart;
    private static byte[] charTable;
    private static boolean isActive;
    private static Random random;
    private static int attackCooldown;
    private static boolean isSoundOn;
    private static int introTimer;
    private static int fireCooldown;
    private static int replayPos;
    private static int[] replayFrames;
    private static int accel;
    private static byte animFrame;
    private static String label;
    private static boolean drawingNameEntry;
    private static int[] recordedInputs;
    private static boolean confirmed;
    private static int lastCheckTime;
    private static int checkCount;
    private static boolean dying;
    private static short[] sineTable;
    private static byte[] sequence;
    private static int lastPick;
    private static int flashColor;
    private static int bonus;
    private static int flashStyle;
    private static int baseScore;
    private static int scoreStep;
    private static int minScore;
    private static byte bulletType;
    private static byte colorB;
    private static byte colorC;
    private static byte minDelay;
    private static byte keyType;
    private static byte doorType;
    private static byte maxRange;
    private static byte levelStep;
    private static byte conveyorType;
    private static int cooldownTimer;
    private static byte dirX;
    private static byte dirY;
    private static byte lastDir;
    private static int fuelAmount;
    private static boolean bonusActive;
    private static int panelX;
    private static int contentHeight;
    private static int footerY;
    private static boolean isHighScore;
    private static byte buttonTypeSlot;
    private static boolean battleDone;
    private static boolean bossIntro;
    private static boolean dragActive;
    private static boolean isMapLoaded;
    private static int ammoPickup;
    private static int healthPickup;
    private static int coinPickup;
    private static int gemPickup;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static byte tileKind;
    private static byte pieceKind;
    private static byte cellStyle;
    private static byte rowStyle;
    private static byte itemKind;
    private static int healthTimer;
    private static int offsetY;
    private static byte slotKind;
    private static int checkpointIndex;
    private static byte zoneKind;
    private static byte tileFlag;
    private static boolean bossFlag2;
    private static boolean dirtyFlag;
    private static int bonusValue;
    private static int bonusTextIndex;
    private static int bonus2;
    private static int[] effectTypes;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectLife;
    private static int nextState;
    private static byte buttonType;
    private static byte cursorSlot;
    private static byte crateType;
    private static byte barrelType;
    private static byte activeCount;
    private static byte bossPhase;
    private static byte animType;
    private static int spawnX;
    private static int spawnY;
    private static int spawnTimer;
    private static int spawnCount;
    private static boolean bossFlag;
    private static byte[] levelBytes;
    private static byte[] recordBytes;
    private static byte bestHit;
    private static String statusText;
    private static boolean dirty;
    private static boolean inMenu;
    private static boolean canDrop;
    private static boolean boardDirty;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int moveDelay;
    private static int moveTimer;
    private static int shakeTimer;
    private static int shakeAmount;
    private static byte controlScheme;
    private static int waveIndex;
    private static int[] cells;
    private static byte actionType;
    private static boolean demoMode;
    private static boolean animating;
    private static boolean bonusReady;
    private static int waveTimer;
    private static boolean dialogClosable;
    private static boolean armed;
    private static boolean exploded;
    private static boolean aimMode;
    private static int stepCount;
    private static byte matchedCount;
    private static boolean blinking;
    private static byte stageIndex;
    private static byte armorType;
    private static byte centerX;
    private static int itemCount;
    private static int itemIndex;
    private static int hintTimer;
    private static boolean isActionHeld;
    private static int menuTop;
    private static int menuScroll;
    private static int selectionIndex;
    private static int selectionCount;
    private static boolean showHint;
    private static int textScroll;
    private static int textTimer;
    private static int pauseTimer;
    private static byte centerY;
    private static byte curCol;
    private static int lastTime;
    private static int tickDelta;
    private static boolean vibrationOn;
    private static boolean hintShown;
    private static boolean menuOpen;
    private static boolean levelDone;
    private static boolean scoreSaved;
    private static byte columnIndex;
    private static byte gameState;
    private static byte blockCount;
    private static int soundVolume;
    private static int soundIndex;
    private static int vibrateTimer;
    private static byte heldPiece;
    private static byte gridState;
    private static byte[] boardCells;
    private static byte[] boardRotations;
    private static byte[] cellFlags2;
    private static byte[] heights;
    private static byte[] blockIds;
    private static int[] cellX;
    private static int[] cellY;
    private static byte[] blockTypes;
    private static byte[] blockActive;
    private static int[] backupX;
    private static int[] backupY;
    private static byte[] backupRot;
    private static byte[] backupFlip;
    private static byte[] pattern;
    private static byte[] blockSource;
    private static int activeIdx;
    private static int levelSize;
    private static byte[] tileIndexes;
    private static int[] bonusTable;
    private static int[] layoutData;
    private static int[] levelCounts;
    private static byte[] paletteIndex;
    private static int comboCount2;
    private static int[] gridX;
    private static int[] gridY;
    private static byte[] spriteFrames;
    private static byte gridState2;
    private static int sfxTimer;
    private static int sfxTimerMax;
    private static byte musicType2;
    private static byte[] musicData;
    private static byte choiceCount2;
    private static int musicTempo;
    private static boolean hardMode;
    private static int altIconId;
    private static int bonusPoints2;
    private static int inventoryBase;
    private static int baseY;
    private static int columnCount;
    private static byte[] tileData;
    private static int[] rowOffsets;
    private static int[] rowStarts;
    private static int[] rowEnds;
    private static int[] colCounts;
    private static int[] colStarts;
    private static int[] angles;
    private static int[] slotIds;
    private static int[] slotCosts;
    private static byte[] frameOrder;
    private static byte[] frameFlags;
    private static int noteCount;
    private static int leftButton;
    private static int noteLength;
    private static boolean isEmpty;
    private static int boardOffsetY;
    private static boolean canUndo;
    private static boolean canRedo;
    private static boolean isNoteStopped;
    private static int activeScreen;
    private static boolean extraSlotEnabled;
    private static int marginTop;
    private static int bottomMargin;

    // CRC-32 over the given bytes, table built on first use
    private static void updateCrc(byte[] data, int length) {
        if (colors == null) {
            colors = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                colors[n] = c;
            }
        }
        for (int n = 0; n < length; n++) {
            crc = colors[(crc ^ data[n]) & 0xFF] ^ crc >>> 8;
        }
    }

    private static void writeChunkInt(int index, int value) {
        readBuffer[index] = (byte) (value >> 24);
        readBuffer[index + 1] = (byte) (value >>> 16);
        readBuffer[index + 2] = (byte) (value >>> 8);
        readBuffer[index + 3] = (byte) value;
    }

    private static void writePngBytes(byte[] data, int length) {
        for (int n = 0; n < length; n++) {
            buffer1[frameCounter2++] = data[n];
        }
    }

    private static void writePngInt(int value) {
        buffer1[frameCounter2++] = (byte) (value >> 24);
        buffer1[frameCounter2++] = (byte) (value >>> 16);
        buffer1[frameCounter2++] = (byte) (value >>> 8);
        buffer1[frameCounter2++] = (byte) value;
    }

    private static void writeChunk(byte[] data, int length) {
        crc = -1;
        writePngInt(length);
        writePngBytes(data, 4);
        writePngBytes(readBuffer, length);
        updateCrc(data, 4);
        updateCrc(readBuffer, length);
        writePngInt(crc ^ 0xFFFFFFFF);
    }

    // Builds an indexed-colour PNG at the start of buffer1 from the raw pixels at index
    private static int encodePng(int index) {
        frameCounter2 = 0;

        byte[] sig = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        writePngBytes(sig, 8);

        int width = (dirty3 ? dataLen : dataPos);
        int height = (dirty3 ? dataPos : dataLen);
        int frameId = frame;
        writeChunkInt(0, width);
        writeChunkInt(4, height);
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(chunkIhdr, 13);

        // RGB565 palette entries expanded to 8 bits per channel
        for (int p = 1; p < frameTable[frameId].length; p++) {
            short color;
            int r = (color = frameTable[frameId][p]) >> 11 & 0x1F;
            readBuffer[p * 3] = (byte) ((r << 3) + (r >> 2));
            int g = color >> 5 & 0x3F;
            readBuffer[p * 3 + 1] = (byte) ((g << 2) + (g >> 4));
            int b = color & 0x1F;
            readBuffer[p * 3 + 2] = (byte) ((b << 3) + (b >> 2));
        }

        writeChunk(chunkPLTE, frameTable[frameId].length * 3 + 3);

        writeChunk(chunkTRNS, 1);

        frameSize = index - frameOffset;
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        writeChunk(idatTag, 2);

        // Stored (uncompressed) deflate blocks with an Adler-32 trailer
        int adler1 = 1;
        int adler2 = 0;
        int total = (width + 1) * height;
        int remaining = total;
        int pixelCount = 0;
        while (true) {
            int chunk = remaining;
            if (remaining > 4087) chunk = 4087;
            remaining -= chunk;
            for (int k = 0; k < chunk; k++) {
                int value = 0;
                if (pixelCount % (width + 1) != 0) {
                    value = buffer1[index];
                    index++;
                }
                pixelCount++;
                readBuffer[k + 5] = (byte) value;
                if (value < 0) value += 256;
                int nextA = adler1 + value;
                int nextB = adler2 + nextA;
                adler1 = nextA % 65521;
                adler2 = nextB % 65521;
            }

            if (remaining == 0) { readBuffer[0] = 1; }
            else { readBuffer[0] = 0; }
            readBuffer[1] = (byte) chunk;
            readBuffer[2] = (byte) (chunk >>> 8);
            readBuffer[3] = (byte) (65535 - chunk);
            readBuffer[4] = (byte) (65535 - chunk >>> 8);
            writeChunk(idatTag, chunk + 5);
            if (remaining <= 0)
                break;
        }
        writeChunkInt(0, (adler2 << 16) + adler1);
        writeChunk(idatTag, 4);

        writeChunk(pngEndChunk, 0);

        comboCount3 = frameCounter2;
        return index;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        Image image;
        return image = Image.createImage(data, 0, length);
    }

    private static void copyFrameFlipped(boolean flipX, boolean flipY) {
        dirty3 = false;
        int step = 1;
        int rowSkip = 0;
        int pos = frameOffset + frameSize;
        int src = frameSize;
        if (flipX) {
            step = -1;
            pos += dataPos - 1;
            if (!flipY) rowSkip = dataPos << 1;
        }
        if (flipY) {
            pos += dataPos * (dataLen - 1);
            if (!flipX) rowSkip = -dataPos << 1;
        }
        for (int y = 0; y < dataLen; y++) {
            for (int x = 0; x < dataPos; x++) {
                buffer1[pos] = backBuffer[src];
                pos += step;
                src++;
            }
            pos += rowSkip;
        }
    }

    private static void copyFrameRotated(boolean flipX, boolean flipY) {
        dirty3 = true;
        int rowStep = dataLen;
        int stepAcross = -dataPos * dataLen + 1;
        int pos = frameOffset + frameSize;
        int src = frameSize;
        if (flipX && flipY) {
            rowStep = -dataLen;
            stepAcross = dataLen * dataPos - 1;
            pos += dataPos * dataLen - 1;
        } else if (flipX) {
            stepAcross = -dataLen * dataPos - 1;
            pos += dataLen - 1;
        } else if (flipY) {
            stepAcross = dataLen * dataPos + 1;
            rowStep = -dataLen;
            pos += dataLen * (dataPos - 1);
        }
        for (int y = 0; y < dataLen; y++) {
            for (int x = 0; x < dataPos; x++) {
                buffer1[pos] = backBuffer[src];
                pos += rowStep;
                src++;
            }
            pos += stepAcross;
        }
    }

    // Image slot of a sprite; for a non-zero mode, the slot after the matching transform entry
    private static int findImageIndex(int sprite, int mode) {
        int current;
        int idx = boardData[sprite + 50];
        if (mode != 0) {
            while ((current = imageModes[idx]) != 15) {
                idx++;
                if (current == mode)
                    return idx;
            }
        }
        return idx;
    }

    private static int getImageHeight(int sprite) {
        int idx = findImageIndex(sprite, 0);
        return images[idx].getHeight();
    }

    private static int getImageWidth(int sprite) {
        int idx = findImageIndex(sprite, 0);
        return images[idx].getWidth();
    }

    private static void loadSprite(int group) {
        int first = boardData[group + 38];
        if (!loaded) {
            try {
                openResource("p", 0L);
                int readByte;
                if ((readByte = resourceStream.readByte()) < 0) readByte += 256;
                frameTable = new short[readByte][];

                for (int t = 0; t < readByte; t++) {
                    int count;
                    if ((count = resourceStream.readByte()) < 0) count += 256;
                    frameTable[t] = new short[count];
                    for (int u = 1; u < count; u++) {
                        frameTable[t][u] = resourceStream.readShort();
                    }
                }
                loaded = true;
            } catch (Exception exception) {}
        }

        if (images[first] != null)
            return;
        try {
            openResource("g" + group, 0L);
            while (first < boardData[38 + (group + 1)]) {
                updateFrame(2, first);
                first = loadFrame(first);
            }
            closeResource();
        } catch (Exception exception) {}
    }

    private static void unloadSprite(int group) {
        for (int first = boardData[group + 38]; first < boardData[38 + (group + 1)]; first++) {
            images[first] = null;
        }
    }

    private static int loadFrame(int index) {
        try {
            dataPos = resourceStream.readUnsignedShort();
            dataLen = resourceStream.readUnsignedShort();

            int size = ((frame = resourceStream.readUnsignedByte()) == 255) ? (dataPos << 2) : dataPos;
            size *= dataLen;

            int offset = 16607 - size - 1;

            readFully(offset, size, buffer1);
            dirty3 = false;

            int count = size;
            int base = offset;

            frameOffset = offset;
            for (int k = 0; k < count; k++) {
                backBuffer[k] = buffer1[k + base];
            }
            encodePng(offset);

            images[index] = createImage(buffer1, 0, comboCount3);

            byte readByte;

            int opCount;
            if ((opCount = (readByte = resourceStream.readByte()) & 0xF) > 0) {
                int[] ops = new int[opCount];

                for (int op = 0; op < opCount; op++) {
                    ops[op] = resourceStream.readByte();
                }

                // Each op builds one more transformed copy of the frame
                for (int j = 0; j < opCount; j++) {
                    int opType = ops[j];

                    for (int k = 0; k < frameSize; k++) {
                        buffer1[k + frameOffset] = backBuffer[k];
                    }

                    switch (opType) {
                        case 1: copyFrameRotated(true, false); break;
                        case 2: copyFrameFlipped(true, true); break;
                        case 3: copyFrameRotated(false, true); break;
                        case 4: copyFrameFlipped(true, false); break;
                        case 5: copyFrameFlipped(false, true); break;
                        case 6: copyFrameRotated(false, false); break;
                        case 7: copyFrameRotated(true, true); break;
                    }

                    encodePng(frameOffset);
                    images[index + 1] = createImage(buffer1, 0, comboCount3);
                    imageModes[index] = ops[j];
                    index++;
                }
                imageModes[index] = 15;
            }
        } catch (Exception exception) {}

        return index + 1;
    }

    private static void drawImageFrame(int idx, int x, int y, int anchor, int imgType) {
        int width = getImageWidth(idx);
        int height = getImageHeight(idx);

        if (imgType == 1 || imgType == 3 || imgType == 6 || imgType == 7) {
            int tmp = width; width = height; height = tmp;
        }
        x -= ((anchor & 0x1) != 0) ? (width >> 1) : (((anchor & 0x8) != 0) ? width : 0);
        y -= ((anchor & 0x2) != 0) ? (height >> 1) : (((anchor & 0x20) != 0) ? height : 0);

        int imageIndex = findImageIndex(idx, imgType);

        graphics2.drawImage(images[imageIndex], x, y, 0);
    }

    private static void loadSection(int section) {
        if (!isPaused) {
            player = null;
            counter = -1;
            keyHeld = new boolean[4];
            sectionData = new byte[13][];
            for (int k = 0; k < 4; k++) keyHeld[k] = false;
            isPaused = true;
        }
        if (keyHeld[section])
            return;
        short start = boardData[section + 312];
        short len = boardData[section + 308];
        int size = cameraPosition[start + 8];
        try {
            openResource("s", size);
            for (int idx = start; idx < start + len; idx++) {
                updateFrame(3, idx);
                byte kind = digitBuffer[idx + 0];
                int dataSize = cameraPosition[idx + 52];
                switch (kind) {
                    case 1: case 3: case 4: case 9: case 11: {
                        short slot = boardData[idx + 316];
                        sectionData[slot] = new byte[dataSize];
                        readFully(0, dataSize, sectionData[slot]);
                        break;
                    }
                    default:
                        for (long rem = dataSize; rem > 0L; rem -= resourceStream.skip(rem));
                        break;
                }
            }
            keyHeld[section] = true;
        } catch (Exception exception) {}
    }

    private static void unloadSection(int section) {
        if (!isPaused)
            return;
        int index = section;
        if (keyHeld[index]) {
            short start = boardData[index + 312];
            short len = boardData[index + 308];
            if (start <= counter && start + len > counter) {
                stopSound();
            }
        }

        if (keyHeld[section]) {
            short start = boardData[section + 312];
            short len = boardData[section + 308];
            for (int idx = start; idx < start + len; idx++) {
                byte kind;
                switch (kind = digitBuffer[idx + 0]) {
                    case 1: case 3: case 4: case 9: {
                        short slot = boardData[idx + 316];
                        sectionData[slot] = null;
                        break;
                    }
                    default:
                        break;
                }
            }
            keyHeld[section] = false;
        }
    }

    private static void playSound(int val, String type, int loop) {
        stopSound();
        try {
            (player = Manager.createPlayer(new ByteArrayInputStream(sectionData[val]), type)).prefetch();
            player.addPlayerListener(listener);
            if (loop != 1) {
                if (loop == 0) loop = -1;
                player.setLoopCount(loop);
            }

            player.start();
        } catch (Exception exception) {}
    }
}
