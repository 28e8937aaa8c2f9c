package game2;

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

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crc;
    private static int pngPos;
    private static int pngSize;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPLTE = "PLTE".getBytes();
    private static byte[] chunkTRNS = "tRNS".getBytes();
	private static byte[]		pngEndChunk			= "IEND".getBytes();				// PNG end chunk
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static byte[] chunkData = new byte[4096];
    private static byte[] encodeBuffer = new byte[16607];
    private static int paletteId;
    private static boolean rotated;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] framePixels = new byte[16607];
    private static int pixelOffset;
    private static Image[] images = new Image[279];
    private static int[] imageModes = new int[279];
    private static int frameSize;
    private static int soundStart = 0;
    private static int soundPriority = 0;
    private static int soundLength = 0;
    private static int soundLoops = 1;
    private static boolean[] sectionLoaded;
    private static int currentSound;
    private static byte[][] soundData;
    private static PlayerListener listener = new PlayerEventListener();
    private static Player player;
    private static boolean soundReady = false;
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int outlineColor;
    private static int lastFontId = -1;
    private static int fontFrame = -1;
    private static Graphics fontGraphics = null;
    private static int clipRectX;
    private static int clipRectY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int animTime;
    private static int elapsedTotal;
    private static int frameStep;
    private static boolean blinkOn;
    private static int blinkTime;
    private static boolean isOver;
    private static int clockTime;
    private static int prevTime;
    private static int sampleCount;
    private static int avgDelta;
    private static int clockBase;
    private static int[] frameTimes = new int[4];
    private static byte[] options;
    private static byte[] soundKinds;
    private static short[] configShorts;
    private static int[] configInts;
    private static boolean initialized;
    private static boolean readyFlag;
    private static boolean showLoading;
    private static int dotCount;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[212];
    private static int[] keyQueue = new int[20];
    private static boolean[] keysDown = new boolean[135];
    private static boolean[] queuedPress = new boolean[20];
    private static int keyQueueCount = 0;
    private static boolean keyEvent;
    private static Graphics canvasGraphics;
    private static boolean needsRepaint = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean gameStarted;
    private static boolean playing;
    private static boolean loadingFrame;
    public static boolean paused;
    private static boolean repaintWanted;
    private static boolean redrawAll;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object inputLock = new Object();
    private static boolean endBonusPaid;
    private static boolean menuDone;
    private static boolean inIntro;
    private static boolean confirming;
    private static boolean introStarted;
    private static boolean menuReady;
    private static int confirmItem;
    private static String dialogText;
	// stack of open screens and the cursor each one had
	private static int[] screenStack = new int[5];
    private static int[] stackCursors = new int[5];
    private static int[] menuIds = new int[13];
    private static int screenDepth;
    private static int cursor;
    private static int entryCount;
    private static int screenKind;
    private static int screenTitle;
    private static int firstRow;
    private static int pendingScreen;
    private static int resumeScreen;
    private static int textLine;
    private static int spare;
    private static int pageIndex;
    private static int loadedTable;
    private static int[] highScores;
    private static String[] highNames;
    private static String currentText;
    private static short[] lineOffsets = new short[250];
    private static int runCount;
    private static int enemyCount;
    private static int lineCount;
    private static int boardBottom;
    private static int cellWidth;
    private static int linesPerPage;
    private static int pageCount;
    private static int delayTimer;
    private static int fadeTimer;
    private static int scrollTimer;
    private static int contentWidth;
    private static int boxX;
    private static boolean isWaveActive;
    private static String inputText;
    private static int levelTime;
    private static boolean inModal;
    private static int maxTextLength;
    private static int lastDigit = -1;
    private static int lastDigitTime;
    private static int charIndex;
    private static byte[] charRangeStart;
    private static byte[] charTable;
    private static boolean isActive;
    private static Random random;
    private static boolean isSoundOn;
    private static int introTimer;
    private static int fireworkTimer;
    private static int introSprite;
    private static int[] stripSprites;
    private static int stripOffset;
    private static byte fireworkCount;
    private static String label;
    private static boolean showHudTitle;
    private static int[] soundPriorities;
    private static boolean offerReplay;
    private static int lastCheckTime;
    private static int checkCount;
    private static boolean leaving;
    private static short[] sineTable;
    private static byte[] waveParams;
    private static int flashStart;
    private static int flashColor;
    private static int flashStrength;
    private static int flashStyle;
    private static int rowTimeStart;
    private static int rowTimeStep;
    private static int rowTimeMin;
    private static byte colorCount;
    private static byte maxColors;
    private static byte startColors;
    private static byte specialGapMin;
    private static byte specialGapMax;
    private static byte turnGapMin;
    private static byte turnGapMax;
    private static byte rowsPerColor;
    private static byte specialKinds;
    private static int rowsLeft;
    private static byte undoType;
    private static byte undoCol;
    private static byte undoRow;
    private static int dialogStyle;
    private static boolean restoreRush;
    private static int landWidth;
    private static int mapHeight;
    private static int mapViewHeight;
    private static boolean rowsWarned;
    private static byte buttonTypeSlot;
    private static boolean rewarding;
    private static boolean gateOpening;
    private static boolean gateBurst;
    private static boolean buying;
    private static int stripItemWidth;
    private static int stripHeight;
    private static int coinX;
    private static int coinY;
    private static int starX;
    private static int starY;
    private static byte tileKind;
    private static byte pieceKind;
    private static byte cellStyle;
    private static byte rowStyle;
    private static byte itemKind;
    private static int starFlash;
    private static int coinFlash;
    private static byte slotKind;
    private static int boughtKind;
    private static byte zoneKind;
    private static byte tileFlag;
    private static boolean bossFlag2;
    private static boolean dirtyFlag;
    private static int bannerSprite;
    private static int bannerText;
    private static int bannerTimer;
    private static int[] effectTypes;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectLife;
    private static int windowSize;
    private static byte windowStart;
    private static byte cursorSlot;
    private static byte itemCursor;
    private static byte lastSlot;
    private static byte stars;
    private static byte land;
    private static byte itemStep;
    private static int spawnX;
    private static int spawnY;
    private static int spawnTimer;
    private static int spawnCount;
    private static boolean resetGameCursor;
    private static byte[] levelBytes;
    private static byte[] recordBytes;
    private static byte runBestChain;
    private static String statusText;
    private static boolean showItemHint;
    private static boolean placeMapCursor;
    private static boolean stuck;
    private static boolean cursorMoved;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int moveDelay;
    private static int moveTimer;
    private static int shakeTimer;
    private static int shakeAmount;
    private static byte queuedCount;
    private static int waveIndex;
    private static int[] messageQueue;
    private static byte bestChain;
    private static boolean inCampaign;
    private static boolean dialogShown;
    private static boolean dialogOpen;
    private static int waveTimer;
    private static boolean dialogClosable;
    private static boolean won;
    private static boolean exploded;
    private static boolean checkMoves;
    private static int stepCount;
    private static byte matchedCount;
    private static boolean rowRequested;
    private static byte stageIndex;
    private static byte finishStep;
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
    private static byte cursorCol;
    private static int lastTime;
    private static int tickDelta;
    private static boolean vibrationOn;
    private static boolean hintShown;
    private static boolean menuOpen;
    private static boolean levelDone;
    private static boolean scoreSaved;
    private static byte cursorRow;
    private static byte gameState;
    private static byte blockCount;
    private static int soundVolume;
    private static int soundIndex;
    private static int vibrateTimer;
    private static byte backupCount;
    private static byte dropCount;
    private static byte[] boardCells;
    private static byte[] clearedTypes;
    private static byte[] columnWobble;
    private static byte[] blockIds;
    private static int[] blockX;
    private static int[] blockY;
    private static byte[] blockTypes;
    private static byte[] blockFlags;
    private static int[] backupX;
    private static int[] backupY;
    private static byte[] backupTypes;
    private static byte[] backupFlags;
    private static byte[] nextRow;
    private static byte[] queuedRow;
    private static int playMode;
    private static int coinsShown;
    private static byte[] tileIndexes;
    private static int[] mapSlots;
    private static int[] gamesTable;
    private static int[] shopTable;
    private static byte[] paletteIndex;
    private static int comboCount2;
    private static int[] dropX;
    private static int[] dropY;
    private static byte[] spriteFrames;
    private static byte gridState2;
    private static int catchesLeft;
    private static int remainingDrops;
    private static byte musicType2;
    private static byte[] musicData;
    private static byte choiceCount2;
    private static int arrowTime;
    private static boolean repeating;
    private static int pressedArrow;
    private static int coinsWon;
    private static int arcadeEnd;
    private static int achievementsEnd;
    private static int progressSize;
    private static byte[] tileData;
    private static int[] rowOffsets;
    private static int[] rowStarts;
    private static int[] rowEnds;
    private static int[] colCounts;
    private static int[] colStarts;
    private static int[] particlePulse;
    private static int[] slotIds;
    private static int[] slotCosts;
    private static byte[] frameOrder;
    private static byte[] frameFlags;
    private static int particleCount;
    private static int rightSoftKey;
    private static int leftSoftKey;
    private static boolean isEmpty;
    private static int mapTop;
    private static boolean canUndo;
    private static boolean canRedo;
    private static boolean checkAchievements;
    private static int currentMusic;
    private static boolean extraSlotEnabled;
    private static int marginTop;
    private static int bottomMargin;

    private static int[] tempInts;
    private static boolean finished;
    private static int actionTimer;

	private static int[] palette;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] idatChunkType = "IDAT".getBytes();
	private static int readLength;
	private static byte[] workBuffer = new byte[16607];
	private static int readPos = 0;
	private static int bitBuffer = 0;
	private static int bitCount = 0;
	private static byte[][] resourceBlocks;
    private static int keyStates = 0;
	private static int keysPressed;
	private static int keysReleased;
	private static short[] lookupTable;
	private static boolean[] flags = new boolean[20];
	private static int menuSelection;
	private static int menuOffset;
	private static int scrollTarget;
	private static int menuItemCount;
	private static int nameEntrySoftKey;
	private static byte[] progressRecord;
	private static String stageLabel;
	private static int stageTime;
	private static int timeLeft;
	private static int displayScore;
	private static int timer;
	private static byte[] choices;
	private static byte choiceCount;

    private static boolean menuIdle;

    private static int pendingCount;

    private static int savedBaseFont;

    private static int savedFont;

    private static int savedWidth;

    private static int savedHeight;

    private static String savedText;

    private static boolean savedCentered;

    private static int boxWidth;

    private static byte starsFlown;

    private static byte starsFlownBefore;

    private static byte coinsFlown;

    private static byte coinsFlownBefore;

    private static byte finaleState;

    private static byte starsBefore;

    private static byte coinsBefore;

    private static byte cursorLand;

    private static int cameraX;

    private static int cameraY;

    private static int markerX;

    private static int markerY;

    private static byte[] unlockShown;

    private static int moveCount;

    private static int frameDelta;

    private static int moveLimit;

    private static int failures;

    private static int matchPercent;

    private static int runMoves;

    private static int runMisses;

    private static int runTime;

    private static int dialogX;

    private static boolean advanceStage;

    private static int barTime;

    private static int barPause;

    private static boolean rowDue;

    private static int playerScore;

    private static int campaignTotal;

    private static boolean backToMap;

    private static int freezeTimer;

    private static int swapTimer;

    private static int blastTimer;

    private static boolean gravityDown;

    private static boolean gapCheck;

    private static boolean dropPending;

    private static boolean falling;

    private static boolean pulling;

    private static int rowTime;

    private static int rowsPushed;

    private static byte[] levelData;
    private static int visibleRows;
    private static int viewHeight;
    private static int maxTextLine;
    private static int textX;
    private static int textY;
    private static int boxFont;
    private static int scrollLine;
    private static int paletteSize;
    private static byte[] imageBuffer = new byte[16607];
    private static int imageLength;
    private static int imageOffset;
    private static byte[] imageWorkBuffer = new byte[16607];
    private static int workLength;
    private static int keyPresses = 0;
    private static boolean soundOn = false;
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int tickCount;
    private static int menuIndex;
    private static int menuSize;
    private static boolean gameRunning;
    private static boolean tickerEnabled;
    private static boolean firstFrame;
    private static boolean needsFullRedraw;
    // Text runs: six shorts each (start, length, x, y, width, height); negative entries switch font or colour.
    private static short[] textRuns = new short[1500];
    // Inline icons: four shorts each (icon id, x, y, height).
    private static short[] iconRuns = new short[92];
    private static int iconCount;
    private static int maxScrollLine;
    private static int textHeight;
    private static int layoutBaseFont;
    private static int fitHeight;
    private static int boxY;
    private static int boxHeight;
    private static boolean layoutReady;
    private static int scoreTable;

    private static int[] imageData;
    private static int imageDataWidth;
    private static int imageDataHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] pngBuffer = new byte[16607];
    private static int pngLength;
    private static byte[] pngWorkBuffer = new byte[16607];
    private static int stepSize = 1;
    private static int currentIndex = -1;
    private static Graphics screenGraphics = null;
    private static int screenWidth;
    private static int screenHeight;
    private static int originX;
    private static int originY;
    private static int clipX;
    private static int clipY;
    private static int keyState;
	private static byte[]		resourceData		= new byte[16607];
    private static int resourceCount;
    private static boolean[] switches = new boolean[20];
    private static int frameTick = 0;
    private static int keyCode;
    private static int menuCount;
    private static int nextLevel;
    private static int moveResult;
    private static int levelTimer;
    private static int levelState;
    private static int turnDelay;
    private static int turnSteps;
    private static boolean turnBusy;
    private static int specialCountdown;
    private static int turnCountdown;
    private static boolean turnQueued;
    private static boolean turnHandled;
    private static int selectedIndex;
    private static int lastEvent = -1;
    private static int startTimeMs;
    private static int lastTurnMsg;
    private static int reserve;
    private static int eventCount;
    private static int roundNumber;
    private static byte gateSlot;
    private static byte starsGone;
    private static byte[] mapTiles;
    private static byte[] dropKind;
    private static byte[] particleType;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVX;
    private static int[] particleVY;
    private static int[] particleAge;
    private static int[] particleLife;
    private static int[] particleFirstFrame;
    private static byte[] particleFrameCount;
    private static byte[] particleLayer;

    private static int[] pngCrcTable;
    private static int pngDataLength;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static int pngChunkLength;
    private static int pngReadPos = 0;
    private static Graphics bufferGraphics = null;
    private static boolean secondMatch;
    private static int backupScore;
    private static byte[] backupCells;
    private static boolean specialPending;
    private static byte[] buffer = new byte[16607];
    private static int dropTimer;
    private static boolean zeroScore;
    private static String helpText2;
    private static boolean roundOver;
    private static int armorStep;
    private static byte gamePhase;


	private static int[]		tableData;
	private static int			bufferPos;
	private static int			bufferLength;
	private static int			bitOffset			= 0;
	private static int			loadStep			= 1;
	private static boolean[]	optionFlags;
	private static int			soundMode;
	private static int			posX;
	private static int			posY;
	private static int			syncX;
	private static int			syncY;
	private static boolean[]	gameStateFlags		= new boolean[20];
	private static boolean		paintUpperBg;
	private static int			health2;
	private static int			energy2;
	private static int			maxHealth;
	private static int			goldBase;
	private static int			goldStep;
	private static int			levelIndex;
	private static int			difficultyTrial;
	private static int			gateX;
	private static int			gateY;
	private static boolean		editMode;
	private static int outputPos = 0;
	private static int checksum = 1;
	private static int clipLeft;
	private static int clipTop;
	private static int gridOffset;
	private static int layoutWidth;
	private static int layoutHeight;
	private static boolean gameResume;

    // CRC-32 over the given bytes, table built on first use
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        for (int n = 0; n < length; n++) {
            crc = crcTable[(crc ^ data[n]) & 0xFF] ^ crc >>> 8;
        }
    }

    private static void writeChunkInt(int index, int value) {
        chunkData[index] = (byte) (value >> 24);
        chunkData[index + 1] = (byte) (value >>> 16);
        chunkData[index + 2] = (byte) (value >>> 8);
        chunkData[index + 3] = (byte) value;
    }

    private static void writePngBytes(byte[] data, int length) {
        for (int n = 0; n < length; n++) {
            encodeBuffer[pngPos++] = data[n];
        }
    }

    private static void writePngInt(int value) {
        encodeBuffer[pngPos++] = (byte) (value >> 24);
        encodeBuffer[pngPos++] = (byte) (value >>> 16);
        encodeBuffer[pngPos++] = (byte) (value >>> 8);
        encodeBuffer[pngPos++] = (byte) value;
    }

    private static void writeChunk(byte[] data, int length) {
        crc = -1;
        writePngInt(length);
        writePngBytes(data, 4);
        writePngBytes(chunkData, length);
        updateCrc(data, 4);
        updateCrc(chunkData, length);
        writePngInt(crc ^ 0xFFFFFFFF);
    }

    // Builds an indexed-colour PNG at the start of encodeBuffer from the raw pixels at index
    private static int encodePng(int index) {
        pngPos = 0;

        byte[] sig = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        writePngBytes(sig, 8);

        int width = (rotated ? frameHeight : frameWidth);
        int height = (rotated ? frameWidth : frameHeight);
        int frameId = paletteId;
        writeChunkInt(0, width);
        writeChunkInt(4, height);
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkIhdr, 13);

        // RGB565 palette entries expanded to 8 bits per channel
        for (int p = 1; p < palettes[frameId].length; p++) {
            short color;
            int r = (color = palettes[frameId][p]) >> 11 & 0x1F;
            chunkData[p * 3] = (byte) ((r << 3) + (r >> 2));
            int g = color >> 5 & 0x3F;
            chunkData[p * 3 + 1] = (byte) ((g << 2) + (g >> 4));
            int b = color & 0x1F;
            chunkData[p * 3 + 2] = (byte) ((b << 3) + (b >> 2));
        }

        writeChunk(chunkPLTE, palettes[frameId].length * 3 + 3);

        writeChunk(chunkTRNS, 1);

        frameSize = index - pixelOffset;
        chunkData[0] = 120;
        chunkData[1] = -38;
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
                    value = encodeBuffer[index];
                    index++;
                }
                pixelCount++;
                chunkData[k + 5] = (byte) value;
                if (value < 0) value += 256;
                int nextA = adler1 + value;
                int nextB = adler2 + nextA;
                adler1 = nextA % 65521;
                adler2 = nextB % 65521;
            }

            if (remaining == 0) { chunkData[0] = 1; }
            else { chunkData[0] = 0; }
            chunkData[1] = (byte) chunk;
            chunkData[2] = (byte) (chunk >>> 8);
            chunkData[3] = (byte) (65535 - chunk);
            chunkData[4] = (byte) (65535 - chunk >>> 8);
            writeChunk(idatTag, chunk + 5);
            if (remaining <= 0)
                break;
        }
        writeChunkInt(0, (adler2 << 16) + adler1);
        writeChunk(idatTag, 4);

        writeChunk(pngEndChunk, 0);

        pngSize = pngPos;
        return index;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    private static void copyFrameFlipped(boolean flipX, boolean flipY) {
        rotated = false;
        int step = 1;
        int rowSkip = 0;
        int pos = pixelOffset + frameSize;
        int src = frameSize;
        if (flipX) {
            step = -1;
            pos += frameWidth - 1;
            if (!flipY) rowSkip = frameWidth << 1;
        }
        if (flipY) {
            pos += frameWidth * (frameHeight - 1);
            if (!flipX) rowSkip = -frameWidth << 1;
        }
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                encodeBuffer[pos] = framePixels[src];
                pos += step;
                src++;
            }
            pos += rowSkip;
        }
    }

    private static void copyFrameRotated(boolean flipX, boolean flipY) {
        rotated = true;
        int rowStep = frameHeight;
        int stepAcross = -frameWidth * frameHeight + 1;
        int pos = pixelOffset + frameSize;
        int src = frameSize;
        if (flipX && flipY) {
            rowStep = -frameHeight;
            stepAcross = frameHeight * frameWidth - 1;
            pos += frameWidth * frameHeight - 1;
        } else if (flipX) {
            stepAcross = -frameHeight * frameWidth - 1;
            pos += frameHeight - 1;
        } else if (flipY) {
            stepAcross = frameHeight * frameWidth + 1;
            rowStep = -frameHeight;
            pos += frameHeight * (frameWidth - 1);
        }
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                encodeBuffer[pos] = framePixels[src];
                pos += rowStep;
                src++;
            }
            pos += stepAcross;
        }
    }

    // Image slot of a sprite; for a non-zero mode, the slot after the matching transform entry
    private static int findImageIndex(int sprite, int mode) {
        int current;
        int idx = configShorts[sprite + 50];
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
        int first = configShorts[group + 38];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int readByte;
                if ((readByte = resourceStream.readByte()) < 0) readByte += 256;
                palettes = new short[readByte][];

                for (int t = 0; t < readByte; t++) {
                    int count;
                    if ((count = resourceStream.readByte()) < 0) count += 256;
                    palettes[t] = new short[count];
                    for (int u = 1; u < count; u++) {
                        palettes[t][u] = resourceStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception exception) {}
        }

        if (images[first] != null)
            return;
        try {
            openResource("g" + group, 0L);
            while (first < configShorts[38 + (group + 1)]) {
                loadingTick(2, first);
                first = loadFrame(first);
            }
            closeResource();
        } catch (Exception exception) {}
    }

    private static void unloadSprite(int group) {
        for (int first = configShorts[group + 38]; first < configShorts[38 + (group + 1)]; first++) {
            images[first] = null;
        }
    }

    private static int loadFrame(int index) {
        try {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();

            int size = ((paletteId = resourceStream.readUnsignedByte()) == 255) ? (frameWidth << 2) : frameWidth;
            size *= frameHeight;

            int offset = 16607 - size - 1;

            readFully(offset, size, encodeBuffer);
            rotated = false;

            int count = size;
            int base = offset;

            pixelOffset = offset;
            for (int k = 0; k < count; k++) {
                framePixels[k] = encodeBuffer[k + base];
            }
            encodePng(offset);

            images[index] = createImage(encodeBuffer, 0, pngSize);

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
                        encodeBuffer[k + pixelOffset] = framePixels[k];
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

                    encodePng(pixelOffset);
                    images[index + 1] = createImage(encodeBuffer, 0, pngSize);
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
        x -= ((anchor & Graphics.HCENTER) != 0) ? (width >> 1) : (((anchor & Graphics.RIGHT) != 0) ? width : 0);
        y -= ((anchor & Graphics.VCENTER) != 0) ? (height >> 1) : (((anchor & Graphics.BOTTOM) != 0) ? height : 0);

        int imageIndex = findImageIndex(idx, imgType);

        canvasGraphics.drawImage(images[imageIndex], x, y, 0);
    }

    private static void loadSection(int section) {
        if (!soundReady) {
            player = null;
            currentSound = -1;
            sectionLoaded = new boolean[4];
            soundData = new byte[13][];
            for (int k = 0; k < 4; k++) sectionLoaded[k] = false;
            soundReady = true;
        }
        if (sectionLoaded[section])
            return;
        short start = configShorts[section + 312];
        short len = configShorts[section + 308];
        int size = configInts[start + 8];
        try {
            openResource("s", size);
            for (int idx = start; idx < start + len; idx++) {
                loadingTick(3, idx);
                byte kind = soundKinds[idx + 0];
                int dataSize = configInts[idx + 52];
                switch (kind) {
                    case 1: case 3: case 4: case 9: case 11: {
                        short slot = configShorts[idx + 316];
                        soundData[slot] = new byte[dataSize];
                        readFully(0, dataSize, soundData[slot]);
                        break;
                    }
                    default:
                        for (long rem = dataSize; rem > 0L; rem -= resourceStream.skip(rem));
                        break;
                }
            }
            sectionLoaded[section] = true;
        } catch (Exception exception) {}
    }

    private static void unloadSection(int section) {
        if (!soundReady)
            return;
        int index = section;
        if (sectionLoaded[index]) {
            short start = configShorts[index + 312];
            short len = configShorts[index + 308];
            if (start <= currentSound && start + len > currentSound) {
                stopSound();
            }
        }

        if (sectionLoaded[section]) {
            short start = configShorts[section + 312];
            short len = configShorts[section + 308];
            for (int idx = start; idx < start + len; idx++) {
                byte kind;
                switch (kind = soundKinds[idx + 0]) {
                    case 1: case 3: case 4: case 9: case 11: {
                        short slot = configShorts[idx + 316];
                        soundData[slot] = null;
                        break;
                    }
                    default:
                        break;
                }
            }
            sectionLoaded[section] = false;
        }
    }

    private static void playSound(int val, String type, int loop) {
        stopSound();
        try {
            (player = Manager.createPlayer(new ByteArrayInputStream(soundData[val]), type)).prefetch();
            player.addPlayerListener(listener);
            if (loop != 1) {
                if (loop == 0) loop = -1;
                player.setLoopCount(loop);
            }

            player.start();
        } catch (Exception exception) {}
    }

    private static void playSound(int index, int priority, int loops) {
        byte offset = soundKinds[index + 0];
        if (options[0] != 0 && offset != 0) {
            // a lower-priority sound does not interrupt one that is still playing
            if (priority >= soundPriority || soundLoops > 0 && animTime >= soundStart + soundLoops * soundLength) {
                stopSound();
                short snd = configShorts[index + 316];
                
                switch(offset) {
                    case 1:
                        playSound(snd, "audio/midi", loops);
                        break;
                    case 3:
                        playSound(snd, "audio/x-wav", loops);
                        break;
                    case 4:
                        playSound(snd, "audio/amr", loops);
                        break;
                    case 9:
                        playSound(snd, "audio/mpeg", loops);
                        break;
                    case 11:
                        stopSound();
                        
                        try {
                            player = Manager.createPlayer("device://tone");
                            player.realize();
                            ToneControl tc = (ToneControl) player.getControl("ToneControl");
                            tc.setSequence(soundData[snd]);
                            player.start();
                        } catch (Exception merror) {}
                        break;
                    default:
                        break;
                }
                
                currentSound = index;
                soundStart = animTime;
                soundPriority = priority;
                // Remembers the started sound's per-loop length and loop count so the test above
                // can tell when it has finished.
                soundLength = configInts[index + 30];
                soundLoops = loops;
            }
        }
    }
    
    private static void stopIfCurrent(int index) {
        if (index == currentSound) {
            stopSound();
        }

    }

    private static void stopSound() {
        soundStart = 0;
        soundPriority = 0;
        soundLength = 0;
        // The player is only stopped when soundReady is set; otherwise only the priority state is
        // cleared and currentSound keeps its value.
        if (currentSound != -1 && soundReady) {
            try {
                player.stop();
                player.close();
            } catch (Exception merror) {}

            player = null;
            currentSound = -1;
        }

    }

    private static void drawText(int style, String text, int x, int y, int anchor) {
        Graphics g = canvasGraphics;
        int fontId = style & 127;
        // Font is set only when the Graphics, frame count or font id changed, caching the last
        // choice across calls within a frame.
        if (fontGraphics != g || fontFrame != frameCount || lastFontId != fontId) {
            fontGraphics = g;
            fontFrame = frameCount;
            lastFontId = fontId;
            g.setFont(getFont(fontId));
        }

        int oldColor = canvasGraphics.getColor();
        canvasGraphics.setColor(outlineColor);
        // flag 0x400 draws an outline around the text
        if ((style & 1024) != 0) {
            canvasGraphics.drawString(text, x - 1, y, anchor);
            canvasGraphics.drawString(text, x, y - 1, anchor);
            canvasGraphics.drawString(text, x + 1, y, anchor);
            canvasGraphics.drawString(text, x, y + 1, anchor);
        }

        // The outline is drawn in outlineColor and the text itself in the color the Graphics had
        // before the call.
        canvasGraphics.setColor(oldColor);
        canvasGraphics.drawString(text, x, y, anchor);
    }

    private static int getTextWidth(int style, String text) {
        return getFont(style).stringWidth(text);
    }

    private static Font getFont(int style) {
        switch (style & 127) {
        case 0:
            return font;
        case 1:
            return fontMedium;
        case 2:
            return boldFont;
        case 16:
            return fontPlain;
        default:
            return null;
        }
    }

    private static int getFontHeight(int style) {
        switch (style & 127) {
        case 0:
            return font.getHeight();
        case 1:
            return fontMedium.getHeight();
        case 2:
            return boldFont.getHeight();
        case 16:
            return fontPlain.getHeight();
        default:
            return -1;
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipRectX = x;
        clipRectY = y;
        clipWidth = width;
        clipHeight = height;
        canvasGraphics.setClip(clipRectX, clipRectY, clipWidth, clipHeight);
    }

    private static void drawHLine(int x0, int y, int x1) {
        if (x1 < x0) {
            int tmp = x0;
            x0 = x1;
            x1 = tmp;
        }

        canvasGraphics.fillRect(x0, y, x1 - x0, 1);
    }

    private static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        int tmp;
        // After these three swaps y0 <= y1 <= y2, with each x kept alongside its y except for the
        // fixed middle x.
        if (y1 < y0) {
            tmp = y1;
            y1 = y0;
            y0 = tmp;
            // the middle vertex's x is the fixed 121, as in drawTriangle
            x1 = x0;
            x0 = 121;
        }

        if (y2 < y1) {
            tmp = y2;
            y2 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = x1;
            x1 = tmp;
        }

        if (y1 < y0) {
            tmp = y1;
            y1 = y0;
            y0 = tmp;
            tmp = x1;
            x1 = x0;
            x0 = tmp;
        }

        // Triangles entirely above row 0 or below row 320 are skipped; partly visible ones are
        // drawn whole and left to the clip.
        if (y2 >= 0 && y0 <= 320) {
            int upperHeight = y1 - y0;
            int fullHeight = y2 - y0;
            int lowerHeight = y2 - y1;
            int upperStep = 0;
            int fullStep = 0;
            int lowerStep = 0;
            // edge slopes in 8.8 fixed point
            if (upperHeight != 0) {
                // Step per row in 1/256 pixel; for example x1 - x0 = 10 over 4 rows gives 640, so
                // upperX >> 8 moves by 2 or 3 pixels per row.
                upperStep = (x1 - x0 << 8) / upperHeight;
            }

            if (fullHeight != 0) {
                fullStep = (x2 - x0 << 8) / fullHeight;
            }

            if (lowerHeight != 0) {
                lowerStep = (x2 - x1 << 8) / lowerHeight;
            }

            int upperX = 0;
            int fullX = 0;
            // Upper part of the triangle: each row spans from the x0-to-x1 edge to the x0-to-x2
            // edge; a flat top (upperHeight 0) draws no rows here.
            for (int row = y0; row < y1; row++) {
                drawHLine(x0 + (upperX >> 8), row, x0 + (fullX >> 8));
                upperX += upperStep;
                fullX += fullStep;
            }

            int lowerX = 0;
            // Lower part continues the long x0-to-x2 edge from where the upper loop left fullX, so
            // it must not be reset between the loops.
            for (int row = y1; row < y2; row++) {
                drawHLine(x1 + (lowerX >> 8), row, x0 + (fullX >> 8));
                lowerX += lowerStep;
                fullX += fullStep;
            }
        }
    }

    private static void drawTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
        canvasGraphics.drawLine(x0, y0, 121, y1);
        canvasGraphics.drawLine(121, y1, x2, y2);
        canvasGraphics.drawLine(x2, y2, x0, y0);
    }

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameStep = 0;
        elapsedTotal = 0;
        isOver = false;
        // Times are kept relative to clockBase as ints, so the millisecond clock cast to int stays
        // in a usable range for differences.
        animTime = (int) System.currentTimeMillis() - clockBase;

        for (int i = 0; i < 4; ++i) {
            frameTimes[i] = 0;
        }

        blinkOn = true;
        blinkTime = 0;
    }

    private static void updateTimer() {
        frameCount++;
        prevTime = animTime;
        clockTime = (int) System.currentTimeMillis() - clockBase;
        int delta = clockTime - prevTime;
        
        // frameTimes is a sliding window of the last four timestamps, newest in slot 3.
        for (int i = 0; i < 3; ++i)
            frameTimes[i] = frameTimes[i + 1];

        frameTimes[3] = clockTime;
        if (sampleCount < 4) {
            sampleCount++;
        }

        if (sampleCount > 1) {
            // Average frame time over up to the last four timestamps; with four samples it is
            // (newest - oldest) / 3.
            avgDelta = (clockTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            avgDelta = 0;
        }

        // advance by the average frame time, then pull a quarter of the way toward the real clock
        frameStep = animTime;
        animTime += avgDelta;
        // Example: animTime 1000, avgDelta 40, real clock 1100 gives 1040, then 1040 + (60 >> 2) =
        // 1055, so drift is corrected over a few frames instead of jumping.
        animTime += clockTime - animTime >> 2;
        frameStep = animTime - frameStep;
        // A clock jump of more than a second either way is treated as one short 10 ms step so game
        // time does not leap.
        if (delta < -1000 || delta > 1000) {
            frameStep = 10;
        }

        // The smoothed clock can move backwards; a negative step is clamped so time never runs in
        // reverse for callers.
        if (frameStep < 0) {
            frameStep = 0;
        }

        if (playing) {
            elapsedTotal += frameStep;
        }

        // Toggles blinkOn about every 300 ms of game time, used as a blink phase.
        if (animTime - blinkTime > 300) {
            blinkOn = !blinkOn;
            blinkTime = animTime;
        }

    }

    private static void saveOptions() {
        saveRecord("ropt", options);
    }

    private static void writeInt(int pos, int value) {
        options[pos] = (byte) (value >> 24);
        options[pos + 1] = (byte) (value >> 16);
        options[pos + 2] = (byte) (value >> 8);
        options[pos + 3] = (byte) value;
    }

    private static int readInt(int pos) {
        return (options[pos] & 255) << 24 | (options[pos + 1] & 255) << 16 | (options[pos + 2] & 255) << 8 | options[pos + 3] & 255;
    }

    private static void loadingTick(int stage, int amount) {
        if (!initialized)
            return;

        updateTimer();
        
        // If the clock went backwards, pretend the last check was a second ago so the next check
        // runs at once.
        if (lastCheckTime > animTime)
            lastCheckTime = animTime - 1000;

        // paintLoadingFrame runs at most once per 200 ms of game time.
        if (animTime - lastCheckTime > 200) {
            paintLoadingFrame();
            lastCheckTime = animTime;
            checkCount++;
        }

        redrawAll = true;
    }

    public final void hideNotify() {
        // Sends the key stored at configShorts[14] as if pressed, with the 30 shift undone.
        if (inIntro && !confirming)
            instance.keyPressed(configShorts[14] - 30);

        redrawAll = true;
        stopSound();

        if (playing)
            returnToMenu();

        paused = true;
    }

    public final void showNotify() {
        resetKeys();
        redrawAll = true;
        repaintWanted = true;

        if (inIntro && !confirming)
            instance.keyPressed(configShorts[14] - 30);

        paused = false;
    }

    private static byte[] loadRecord(String name) {
        byte[] data = null;
        RecordStore rs = null;

        try {
            // Record store names are the given name with an "a" prefix; a missing store or record
            // yields null, not an exception.
            rs = RecordStore.openRecordStore(new StringBuffer().append("a").append(name).toString(), false);
            data = rs.getRecord(1);
        } catch (Exception merror) {
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception merror) {
        }

        return data;
    }

    private static boolean saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        boolean success = true;

        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("a").append(name).toString(), true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byteOut.write(data, 0, data.length);
            byte[] b = byteOut.toByteArray();
            
            // The store holds a single record, id 1, which is created on the first save and
            // overwritten afterwards.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
        } catch (Exception merror) {
            success = false;
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception merror) {
        }

        return success;
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception merror) {
            }

            resourceStream = null;
        }

    }

    private static void openResource(String name, long offset) {
        try {
            loadingTick(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/a/").append(name).toString()));
            
            // skip may skip fewer bytes than asked, so it is repeated until the whole offset is
            // consumed.
            for (long remaining = offset; remaining > 0L; remaining -= stream.skip(remaining)) {
            }

            resourceStream = stream;
        } catch (Exception merror) {
        }

    }

    private static void readFully(int pos, int length, byte[] dest) throws IOException {
        while(length > 0) {
            // Loops because read may return fewer bytes than requested; a read of -1 at end of
            // stream is not handled here.
            int read = resourceStream.read(dest, pos, length);

            pos += read;
            length -= read;
        }

    }

    private static byte[] readBlock(int id, int offset, int length, byte[] buffer) {
        byte[] result = new byte[length];
        
        try {
            openResource(new StringBuffer().append("b").append(id).toString(), offset);

            // On an IOException the caller still gets an array of the requested length, possibly
            // partly zero.
            readFully(0, length, result);
            closeResource();
        } catch (IOException merror) {}

        return result;
    }

    private static int[] readIntArray(int id, int offset, int length, int[] buffer) {
        int[] result = new int[length >> 2];
        // Always reads resource "b0"; length should be a multiple of 4, bytes are big-endian ints.
        byte[] bytes = readBlock(0, offset, length, null);

        for (int i = 0; i < length; i += 4)
            result[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8) + (bytes[i + 3] & 255);

        return result;
    }

    private static void clearStrings(int set) {
        // configShorts from index 29 holds string-set boundaries: set n covers strings[configShorts[n +
        // 29]] up to configShorts[n + 30].
        for (int i = configShorts[set + 29]; i < configShorts[(set + 1) + 29]; ++i)
            strings[i] = null;

    }

    private static void loadStrings(int set) {
        // A set counts as loaded when its first string is non-null, so clearStrings must null the
        // first entry to force a reload.
        if (strings[configShorts[set + 29]] == null)
            try {
                openResource("l", configInts[set + 0]);
                
                for (int i = configShorts[set + 29]; i < configShorts[(set + 1) + 29]; ++i)
                    strings[i] = resourceStream.readUTF();

                closeResource();
            } catch (Exception merror) {
            }
    }

    private static String replaceArg(String text, String value, int argNumber) {
        int pos;
        if ((pos = text.indexOf(new StringBuffer().append("%").append(argNumber).toString())) == -1)
            return text;

        // Replaces only the first "%n", and pos + 2 assumes a single-digit argument number.
        return new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + 2, text.length())).toString();
    }

    private static String replaceArgs(String text, String[] values) {
        for (int i = 0; i < values.length; ++i)
            text = replaceArg(text, values[i], i + 1);

        return text;
    }

    private static void resetKeys() {
        keyQueueCount = 0;
        
        for (int i = 0; i < 135; ++i)
            keysDown[i] = false;
    }

    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        boolean tooHigh;
        boolean tooLow;
        synchronized (inputLock) {
            // Wakes any thread waiting on inputLock on every key press, even ignored ones.
            inputLock.notifyAll();
            // Key codes are shifted by 30 into 0..134 to index keysDown; codes outside that
            // range are ignored.
            tooHigh = keyCode + 30 >= 135;
            tooLow = keyCode < -30;
        }

        if (tooHigh | tooLow)
            return;

        keyEvent = true;
        // The queue holds 20 entries; when nearly full it is dropped entirely, losing pending
        // presses and held-key state.
        if (keyQueueCount >= 19)
            resetKeys();

        keyCode += 30;
        keyQueue[keyQueueCount] = keyCode;
        queuedPress[keyQueueCount] = true;
        ++keyQueueCount;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 30 >= 135 | keyCode < -30)
            return;

        keyEvent = true;
        if (keyQueueCount >= 19)
            resetKeys();

        keyCode += 30;
        keyQueue[keyQueueCount] = keyCode;
        queuedPress[keyQueueCount] = false;
        ++keyQueueCount;
    }

    private static void processKeys() {
        for (int i = 0; i < keyQueueCount; ++i) {
            int key = keyQueue[i];
            // Presses set the held flag and dispatch; releases only clear the held flag.
            if (queuedPress[i]) {
                keysDown[key] = true;
                if (inModal) {
                    // text entry: digit keys cycle through their characters
                    if (!isKeyMatch(key, 26)) {
                        // Digit keys arrive as 78..87 after the 30 shift, mapped here to digits
                        // 0..9.
                        int digit = key - 78;
                        int digitKey;
                        if ((digitKey = digit >= 0 && digit <= 9 ? digit : -1) != -1) {
                            // Same digit within one second cycles to the next character of that
                            // key by replacing the last character.
                            if (lastDigit == digitKey && animTime - lastDigitTime < 1000) {
                                ++charIndex;
                                // charRangeStart[d]..charRangeStart[d + 1] are the charTable
                                // indices belonging to digit d; the cycle wraps to the first one.
                                if (charIndex == charRangeStart[digitKey + 1] - charRangeStart[digitKey]) {
                                    charIndex = 0;
                                }

                                if (inputText.length() > 0) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }

                                inputText = new StringBuffer().append(inputText).append((char) charTable[charRangeStart[digitKey] + charIndex]).toString();
                            } else if (lastDigit != digitKey || animTime - lastDigitTime >= 1000) {
                                charIndex = 0;
                                // A new character when at maxTextLength replaces the last one
                                // instead of growing the text.
                                if (inputText.length() == maxTextLength) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                }

                                inputText = new StringBuffer().append(inputText).append((char) charTable[charRangeStart[digitKey] + charIndex]).toString();
                            }

                            lastDigitTime = animTime;
                            lastDigit = digitKey;
                        } else if (isKeyMatch(key, 196622)) {
                            finished = true;
                        } else if (isKeyMatch(key, 9)) {
                            if (inputText.length() > 0) {
                                inputText = inputText.substring(0, inputText.length() - 1);
                                charIndex = 0;
                                blinkOn = true;
                            }

                            lastDigitTime = animTime;
                            lastDigit = -1;
                        }
                    } else {
                        lastDigit = -1;
                    }
                } else if (!playing) {
                    handleMenuKey(key);
                } else {
                    handlePlayKey(key);
                }
            } else if (keysDown[key]) {
                keysDown[key] = false;
            }
        }

        keyQueueCount = 0;
    }
    
    // values of 65536 and up pack a count (high half) and a start index into configShorts (low half)
    private static boolean isKeyDown(int cell) {
        if (cell < 65536) {
            if (cell < 135)
                return keysDown[cell];
        } else {
            for (int i = 0; i < cell >> 16; ++i) {
                short key;
                if ((key = configShorts[(cell & 65535) + i]) < 135 && keysDown[key])
                    return true;
            }
        }

        return false;
    }

    /**
     * Same packing as isKeyDown: a plain value is compared directly, a packed one against each
     * listed key.
     */
    private static boolean isKeyMatch(int val, int cell) {
        if (cell < 65536) {
            if (val == cell)
                return true;
            return false;
        }

        for (int i = 0; i < cell >> 16; ++i)
            if (configShorts[(cell & 65535) + i] == val)
                return true;

        return false;
    }
    
    private void requestRepaint() {
        // serviceRepaints blocks until the paint has run, so the frame is drawn before this
        // returns.
        paintDone = false;
        needsRepaint = true;
        repaint();
        serviceRepaints();
    }

	public final void paint(Graphics graphics) {// Repaint loop entry. Drawing requests are throttled through needsRepaint/paintDone.
		lastFontId = -1;
		if (!needsRepaint) {
			return;
		}

		needsRepaint = false;
		canvasGraphics = graphics;
		if (loadingFrame) {
			if (showLoading) {
				// Loading box with animated dots
				String dots = strings[18];
				// Appends one to three dots, cycling each paint as dotCount increases, so the
				// loading text animates.
				for (int i = 0; i < 1 + dotCount % 3; i++) {
					dots = new StringBuffer().append(dots).append(".").toString();
				}

				dotCount++;
				int textW;
				// Box width is the text width plus a quarter of it; a 100 px label gives a 125 px
				// box, centred on x = 120.
				int boxW = (textW = getTextWidth(0, new StringBuffer().append(strings[18]).append("...").toString())) + (textW >> 2);
				int lineHeight = font.getHeight();
				// Puts the box top one and a half text columnWobble above y = 160, so the two-line-high
				// box is centred on the screen midpoint.
				int boxY = 160 - (lineHeight >> 1) - lineHeight;
				canvasGraphics.setColor(0);
				// The black rectangle is offset one pixel left and two down so it reads as a drop
				// shadow under the box.
				canvasGraphics.fillRect(120 - (boxW >> 1) - 1, boxY + 2, boxW, lineHeight << 1);
				canvasGraphics.setColor(33002);
				canvasGraphics.fillRect(120 - (boxW >> 1), boxY, boxW, lineHeight << 1);
				canvasGraphics.setColor(16759603);
				canvasGraphics.drawRect(120 - (boxW >> 1), boxY, boxW, lineHeight << 1);
				drawText(0, dots, 120 - (getTextWidth(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1), 160, Graphics.BOTTOM | Graphics.LEFT);
				showLoading = false;
			} else {
				canvasGraphics.setColor(0);
				canvasGraphics.fillRect(0, 0, 240, 320);
				if (readyFlag) {
					canvasGraphics.setColor(16759603);
					outlineColor = 1118481;
					int shownDots = checkCount % 4;
					String waitText = strings[33];
					int textW2 = getTextWidth(1024, waitText);
					// Trims the last three characters of strings[33] and adds back checkCount % 4
					// of them, giving 0 to 3 trailing characters; the width is measured on the
					// full string so the text start stays fixed.
					drawText(1024, waitText.substring(0, waitText.length() - 3 + shownDots + 0), 120 - (textW2 >> 1), 160, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					canvasGraphics.setColor(16759603);
					// The bar moves one pixel per eight animTime units and wraps at the 240 px
					// screen width.
					canvasGraphics.fillRect((animTime >> 3) % 240, 160, 15, 5);
				}
			}
		} else if (inModal) {
			// Name entry box over the HUD
			showHudTitle = false;
			// showHudTitle is false while the HUD is drawn so the HUD renders as it would
			// without the name box over it.
			drawHud();
			showHudTitle = true;
			// The box is sized for eight of the widest glyphs in either case, so any
			// eight-character input fits.
			int inputW = getTextWidth(0, "WWWWWWWW");
			int textW2 = getTextWidth(0, "wwwwwwww");
			int boxW2;
			if (inputW <= textW2) {
				boxW2 = textW2;
			} else {
				boxW2 = inputW;
			}

			boxW2 += 7;
			textW2 = boxW2;
			int boxH = getFontHeight(0) + 10;
			inputW = (240 - textW2) >> 1;
			int boxY = 160 - (boxH >> 1);
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(inputW, boxY, textW2, boxH);
			canvasGraphics.setColor(16759603);
			canvasGraphics.drawRect(inputW, boxY, textW2, boxH);
			// The underscore shows as a cursor only while blinkOn is set, so it blinks as that
			// flag toggles.
			drawText(0, new StringBuffer().append(inputText).append(blinkOn ? "_" : "").toString(), inputW + 3, boxY + 5, Graphics.TOP | Graphics.LEFT);
			canvasGraphics.setColor(16777215);
			drawText(1024, strings[100], 120, 10 + getFontHeight(0) / 2, Graphics.TOP | Graphics.HCENTER);
			drawLabels(nameEntrySoftKey, 103);
		} else if (!playing) {
			drawMenuScreen();
		} else {
			setClipRect(0, 0, 240, 320);
			if (playMode == -1) {
				drawMap();
			} else if (playMode == -2) {
				if (redrawAll) {
					fillVerticalGradient(0, 0, 240, 320, 16371464, 16092934, 64);
				}

				drawPanelFrame(3);
				drawStrip(false);
				if (redrawAll) {
					drawTopBar();
				}

				if (buying) {
					// Positions the wave marker 21 px per filled slot from a start left of centre
					// by half the slot count times 21.
					int x = 120 - (shopTable[0] >> 1) * 21 + countItems() * 21 - 10;
					int bottom;
					// The shift applies to the whole sum, so y is the midpoint between marginTop
					// and the panel bottom.
					int y = (bottom = marginTop + stripHeight + bottomMargin) + marginTop >> 1;
					int arg2 = 166 + boughtKind;
					drawWave(arg2, Graphics.VCENTER | Graphics.LEFT, 110, y, x, 12, timer, 400, itemCursor, 1);
				}
			} else if (playMode == -3) {
				drawPanelScreen(false);
			} else if (playMode == -4) {
				drawPanelScreen(true);
				drawCatch();
			} else if (playMode == -5) {
				drawPanelScreen(true);
				drawReels();
			} else if (playMode == -6) {
				drawPanelScreen(true);
				int y2 = marginTop - 7 + 26 + 59 + 1;
				if (timer > 0) {
					// Dividing timer by arrowTime picks a choice icon; the range check keeps the
					// index inside choices.
					int star = timer / arrowTime;
					if (!repeating) {
						if (star >= 0 && star < choiceCount) {
							drawImageFrame(choices[star] + 188, 120, y2, Graphics.HCENTER | Graphics.VCENTER, 0);
						}
					} else if (pressedArrow != -1 && timer < 800) {
						drawImageFrame(pressedArrow, 120, y2, Graphics.HCENTER | Graphics.VCENTER, 0);
					}
				}

				drawImageFrame(10, 120, y2 + 21, Graphics.TOP | Graphics.HCENTER, 0);
				drawImageFrame(190, 120, y2 + 32, Graphics.TOP | Graphics.HCENTER, 0);
				drawImageFrame(9, 120, y2 - 21, Graphics.BOTTOM | Graphics.HCENTER, 0);
				drawImageFrame(188, 120, y2 - 32, Graphics.BOTTOM | Graphics.HCENTER, 0);
				drawImageFrame(10, 99, y2, Graphics.VCENTER | Graphics.RIGHT, 1);
				drawImageFrame(191, 88, y2, Graphics.VCENTER | Graphics.RIGHT, 0);
				drawImageFrame(9, 141, y2, Graphics.VCENTER | Graphics.LEFT, 1);
				drawImageFrame(189, 152, y2, Graphics.VCENTER | Graphics.LEFT, 0);
				drawParticles(0, 0, 1);
			} else {
				int yy2 = 0;
				int fieldY2 = playMode == 5 ? 40 : 32;
				if (redrawAll || dialogShown) {
					drawBackground();
					drawFrame(23, fieldY2);
				}

				canvasGraphics.setColor(0);
				canvasGraphics.fillRect(23, fieldY2, 193, 241);
				setClipRect(23, fieldY2, 193, 241);
				// f counts the frames since flashStart at half rate; the flash runs only while f is
				// 1 to 255, and then fades.
				int f = (stageTime - flashStart) / 2;
				int alpha = flashStrength * 3;
				if (f > 0 && f < 256) {
					int block = 0;
					int color3;
					if (flashStyle == 0) {
						// Blend strength is flashStrength * 3 capped at 255, scaled down as f grows, so
						// the flash starts bright and fades to flashColor.
						color3 = blendColors(flashColor, 16777215, (alpha > 255 ? 255 : alpha) * (256 - f) / 256);
						int barH = flashStrength * 24;
						fillVerticalGradient(23, fieldY2 + 241 - barH, 193, barH, 0, blendColors(color3, 0, f), 64);
					} else if (flashStyle == 1) {
						// The band starts 24 px tall (one cell) and grows to the full 241 px field
						// height as f nears 256.
						int solidH = 24 + f * 241 / 256;
						// Centre of the cursor row: 24 px cells, a 1 px border and half a cell.
						int fieldY3 = cursorRow * 24 + 1 + fieldY2 + 12;
						fillVerticalGradient(23, fieldY3 - solidH / 2, 193, solidH / 2, 0, blendColors(flashColor, 0, f), 64);
						fillVerticalGradient(23, fieldY3, 193, solidH / 2, blendColors(flashColor, 0, f), 0, 64);
					} else if (flashStyle == 2) {
						int solidW = 24 + f * 193 / 256;
						int fieldX2;
						fillHorizontalGradient((fieldX2 = cursorCol * 24 + 1 + 23 + 12) - solidW / 2, fieldY2, solidW / 2, 241, 0, blendColors(flashColor, 0, f), 64);
						fillHorizontalGradient(fieldX2, fieldY2, solidW / 2, 241, blendColors(flashColor, 0, f), 0, 64);
					} else if (flashStyle == 3) {
						color3 = blendColors(flashColor, 0, 128);
						canvasGraphics.setColor(blendColors(color3, 0, f));
						canvasGraphics.fillRect(23, fieldY2, 193, 241);
					}
				}

				drawParticles(23, fieldY2, 0);
				if (!dialogShown) {
					drawGems(23, fieldY2);
				}

				drawParticles(23, fieldY2, 1);
				if (!dialogShown && gameState != 2) {
					// Cursor blinks while the game is running
					int x2 = 0;
					// With gameState 1 the cursor alternates between frames 79 and 80 over a
					// 280-tick cycle, each half 140 ticks.
					if (stageTime % 280 <= 140 && gameState == 1) {
						x2 = 1;
					}

					drawImageFrame(x2 + 79, cursorCol * 24 + 1 + 23 - 3, cursorRow * 24 + 1 + fieldY2 - 3, Graphics.TOP | Graphics.LEFT, 0);
				}

				if (gameState == 1 || redrawAll) {
					yy2 = fieldY2 + 241 + 1 + 2;
					canvasGraphics.setColor(0);
					// The clip is set 16 px high for the fill, then narrowed to 14 px so pieces
					// drawn below cannot overrun the strip.
					setClipRect(23, yy2, 193, 16);
					canvasGraphics.fillRect(23, yy2, 193, 15);
					setClipRect(23, yy2, 193, 14);
					if (gameState == 1) {
						drawNextRow(23, yy2 + 2);
					}

					if (playMode == 5) {
						// Mode 5 puts a second strip above the field for upcoming pieces, which is
						// why its field starts at y = 40 instead of 32.
						yy2 = fieldY2 - 1 - 16 - 2;
						canvasGraphics.setColor(0);
						setClipRect(23, yy2, 193, 16);
						canvasGraphics.fillRect(23, yy2, 193, 15);
						setClipRect(23, yy2 + 1, 193, 15);
						if (gameState == 1) {
							drawQueuedRow(23, yy2 + 2 - 11 - 1);
						}
					}
				}

				setClipRect(0, 0, 240, 320);
				drawNumber(displayScore, 214, fieldY2 + 2, Graphics.TOP | Graphics.RIGHT, false, true);
				if (playMode == 4) {
					drawNumber(timeLeft / 1000, 25, fieldY2 + 2, Graphics.TOP | Graphics.LEFT, false, false);
				}

				if ((playMode == 0 || playMode == 1 || playMode == 5) && gameState == 1) {
					boolean blink = false;
					// The timer number blinks in its last five units, on for half of each 200-tick
					// cycle.
					if (rowsLeft <= 5 && stageTime % 200 <= 100) {
						blink = true;
					}

					drawNumber(rowsLeft, 25, fieldY2 + 2, Graphics.TOP | Graphics.LEFT, blink, false);
				}

				if (gameState == 0 && !dialogShown) {
					canvasGraphics.setColor(colorForType(playMode));
					if (inCampaign) {
						// Slot 47 shows a grey alternate message in place of the mode title.
						if (cursorSlot == 47) {
							canvasGraphics.setColor(7829367);
							drawText(1024, strings[44], 119, fieldY2 + 120, Graphics.TOP | Graphics.HCENTER);
						} else {
							drawText(1024, strings[playMode + 37], 119, fieldY2 + 120, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						drawText(1024, strings[playMode + 37], 119, fieldY2 + 120, Graphics.BOTTOM | Graphics.HCENTER);
						canvasGraphics.setColor(16759603);
						if (playMode != 4 && playMode != 3) {
							drawText(1024, stageLabel, 119, fieldY2 + 120 + 21, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
				}

				if (itemStep == 1) {
					int yy3 = fieldY2 + 120;
					drawImageFrame(166 + itemCursor, 119, yy3, Graphics.HCENTER | Graphics.VCENTER, 0);
					drawNumber(progressRecord[49 + itemCursor], 119, yy3, Graphics.TOP | Graphics.LEFT, false, false);
					drawImageFrame(10, 98, yy3, Graphics.VCENTER | Graphics.RIGHT, 1);
					drawImageFrame(9, 140, yy3, Graphics.VCENTER | Graphics.LEFT, 1);
				}

				if (bannerTimer > 0 && !dialogShown && itemStep != 1) {
					canvasGraphics.setColor(16777215);
					int imgH;
					// Centres the image, a 3 px gap and a 21 px text line together on the field's
					// vertical centre.
					int iy = 120 - ((imgH = getImageHeight(bannerSprite)) + 3 + 21 >> 1) + fieldY2;
					drawImageFrame(bannerSprite, 119, iy, Graphics.TOP | Graphics.HCENTER, 0);
					drawText(1024, strings[bannerText], 119, iy + imgH + 3, Graphics.TOP | Graphics.HCENTER);
				}

				drawEffects(23, fieldY2);
			}

			if (dialogShown) {
				drawDialog();
			}

			// Some soft key labels are drawn as icons instead of text
			int spid = -1;
			int sp = -1;
			int dpid = rightSoftKey;
			int dp = leftSoftKey;
			// Soft key ids 71, 75 and 77 are drawn as icons; setting the text id to -1 stops
			// drawLabels from also writing a label.
			if (leftSoftKey == 71) {
				sp = 10;
				dp = -1;
			}

			if (rightSoftKey == 75) {
				spid = 81;
				dpid = -1;
			}

			if (rightSoftKey == 77) {
				spid = 82;
				dpid = -1;
			}

			if (spid > -1) {
				drawImageFrame(spid, 233, 317, Graphics.BOTTOM | Graphics.RIGHT, 0);
			}

			if (sp > -1) {
				drawImageFrame(sp, 7, 317, Graphics.BOTTOM | Graphics.LEFT, 0);
			}

			drawLabels(dpid, dp);
			// Cleared after a full frame so the backgrounds redraw only when redrawAll is set again,
			// as paintLoadingFrame does.
			redrawAll = false;
		}

		// paintLoadingFrame spins on this flag until a paint pass completes.
		paintDone = true;
	}

	private static void paintLoadingFrame() {
		// Returns at once unless a paint has finished, so it never waits on a paint already in
		// progress.
		if (!paintDone) {
			return;
		}

		repaintWanted = false;
		loadingFrame = true;
		instance.requestRepaint();
		// Blocks the calling thread until the loading frame has been painted.
		do {
			try {
				Thread.yield();
			} catch (Exception ignored) {
			}
		} while (!paintDone);
		loadingFrame = false;
		// The loading frame overwrote the screen, so the next normal paint must redraw everything.
		redrawAll = true;
	}

	public GameScreen() {
		super(false);
	}

	public GameScreen(MainMidlet midlet2) {
		super(false);
		midlet = midlet2;
		instance = this;
		setFullScreenMode(true);
		gameThread = new Thread(this);
	}

	private static boolean openUrl(String string) {
		try {
			if (midlet.platformRequest(string)) {
				// The application exits only when platformRequest returns true, meaning it must
				// close before the request can be handled.
				exitApp();
			}

			return true;
		} catch (Exception __) {
			// Any exception from the request is reported to the caller as false.
			return false;
		}
	}

    // Main loop: loads the tables, sets up the first state, then updates and repaints
    // until the thread is cleared.
    public final void run() {
        initialized = false;
        loadedTable = -1;
        paintDone = true;
        // A failed read of resource "i" is swallowed. The tables it fills may then be partly
        // loaded or null, and initialisation below still proceeds.
        try {
            openResource("i", 0L);
            soundKinds = new byte[22];
            readFully(0, 22, soundKinds);
            configShorts = new short[549];
            // The stream layout is fixed: 22 raw bytes, then 549 shorts, then 74 ints. The order
            // and counts here must match the resource exactly.
            for (int i = 0; i < 549; i++) {
                configShorts[i] = resourceStream.readShort();
            }

            configInts = new int[74];
            for (int i = 0; i < 74; i++) {
                configInts[i] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException ex) {
        }
        if (!initialized) {
            clockBase = (int) System.currentTimeMillis();
            animTime = 0;
            clockTime = 0;
            prevTime = 0;
            resetTimer();
            // A stored "ropt" record is accepted only if it holds exactly 26 bytes. A missing
            // record or one of any other length is replaced with zeros and flag 0 set to 1.
            if ((options = loadRecord("ropt")) == null || options.length != 26) {
                options = new byte[26];
                for (int i = 0; i < 26; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
            }

            // Flag 0 is cleared even when the record came from storage. It therefore only survives
            // as 1 inside the fresh-defaults branch above, until this line runs.
            options[0] = 0;
            loadSection(0);
            inIntro = true;
            pendingScreen = -1;
            introStarted = false;
            menuReady = false;
            screenTitle = -1;
            resumeScreen = -1;
            confirming = false;
            checkCount = 0;
            // 512-step sine table (16384 = 1.0), built by a cosine recurrence and then mirrored.
            short[] waveTable = new short[512];
            long seed = 1073741824L;
            long seedB = 1073660973L;
            // Entries 128 and 129 seed the recurrence with the peak value and its first neighbour.
            // The loop below fills 130..255 from these two.
            waveTable[128] = 16384;
            waveTable[129] = 16382;
            for (int k = 2; k < 128; k++) {
                // This is the cosine recurrence c(k) = 2cos(step)*c(k-1) - c(k-2) in 2^30 fixed
                // point. Multiplying by 2147321946 and shifting right by 30 applies the 2cos(step)
                // factor, and seed/seedB hold the previous two terms.
                long next = (seedB * 2147321946L >> 30) - seed;
                // Shifting right by 16 rescales from 2^30 to 2^14, so 1.0 becomes 16384. The &
                // 0x1ff keeps every index inside the 512-entry table.
                waveTable[k + 128 & 0x1ff] = (short) (next >> 16);
                seed = seedB;
                seedB = next;
            }

            // The first mirror copies the negated quarter into 256..384. It must run before the
            // second loop, which reads back through this range.
            for (int k = 127; k >= 0; k--) {
                waveTable[384 - k & 0x1ff] = (short) (-waveTable[k + 128 & 0x1ff]);
            }

            // The second loop fills the remaining entries from the half just built. Index k+384
            // wraps through 0x1ff into 0..127, completing the full period.
            for (int k = 255; k > 0; k--) {
                waveTable[k + 384 & 0x1ff] = (short) (-waveTable[k + 128 & 0x1ff]);
            }
            sineTable = waveTable;
            stripSprites = new int[5];
            arcadeEnd = 69;
            progressSize = (achievementsEnd = 69 + 23) + 16;
            unlockShown = new byte[3];
            for (int k = 0; k < 3; k++) {
                unlockShown[k] = 0;
            }

            marginTop = 64;
            bottomMargin = 32;
            gateOpening = false;
            buying = false;
            landWidth = 182;
            mapHeight = 160;
            layoutMap();
            finaleState = 0;
            matchPercent = 0;
            moveCount = -1;
            moveLimit = 0;
            canUndo = false;
            canRedo = false;
            resetGameCursor = true;
            showItemHint = false;
            restoreRush = false;
            currentMusic = -1;
            levelData = null;
            mapSlots = null;
            gamesTable = null;
            shopTable = null;
            loadStrings(0);
            initialized = true;
            loadSprite(0);
            readyFlag = true;
        }
        gameStarted = false;
        playing = false;
        loadingFrame = false;
        repaintWanted = false;
        redrawAll = true;
        inModal = false;
        showLoading = false;
        paused = false;
        initMenu();
        resetKeys();
        while (gameThread != null) {
            menuIdle = false;
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null)
                    return;
            }

            updateTimer();
            processKeys();
            if (gameThread == null)
                return;
            if (inModal) {
                redrawAll = false;
                repaintWanted = true;
            } else if (playing) {
                // The per-frame step is capped at 150 ms, so one long stall cannot push timers or
                // positions past their targets in a single jump.
                if ((frameDelta = frameStep) > 150)
                    frameDelta = 150;
                if (starFlash > 0) {
                    if ((starFlash -= frameDelta) < 0)
                        starFlash = 0;
                    redrawAll = true;
                }
                if (coinFlash > 0) {
                    if ((coinFlash -= frameDelta) < 0)
                        coinFlash = 0;
                    redrawAll = true;
                }
                updateSoftKeys();
                int handled;
                if (leaving) {
                    // While leaving, the game clears configShorts[531] and reports the frame unhandled.
                    // The handled == 0 branch below then tears the level down and returns to the
                    // menu.
                    configShorts[531] = 0;
                    handled = 0;
                } else if (backToMap) {
                    backToMap = false;
                    placeMapCursor = false;
                    if (won) {
                        starsBefore = stars;
                        coinsBefore = progressRecord[48];
                        progressRecord[cursorSlot] = 1;
                        // The stored count is capped at 99 after adding the level bonus. The add
                        // works on a byte, so the cap must follow immediately.
                        progressRecord[48] += shopTable[cursorLand + 5];
                        if (progressRecord[48] > 99)
                            progressRecord[48] = 99;
                        rewarding = true;
                    } else {
                        rewarding = false;
                    }
                    saveProgress();
                    changeMode(-1);
                    handled = 1;
                } else {
                    if (playMode == -1) {
                        layoutMap();
                        if (rewarding) {
                            redrawAll = true;
                            if ((timer += frameDelta) >= 2000) {
                                rewarding = false;
                                redrawAll = true;
                                // Slot 46 is a gate. The cursor passes it only when the extra slot
                                // is enabled; otherwise a dialog is shown and the cursor stays
                                // put.
                                if (cursorSlot == 46) {
                                    if (extraSlotEnabled)
                                        cursorSlot++;
                                    else
                                        showDialog(strings[65], 0, false);
                                } else {
                                    // The cursor never passes lastSlot. It then skips one slot
                                    // whose state is 1 and whose side is -1. Only a single slot is
                                    // skipped, not a run of them.
                                    if (++cursorSlot > lastSlot) {
                                        cursorSlot = lastSlot;
                                    }
                                    if (progressRecord[cursorSlot] == 1 && slotMode(cursorSlot) == -1)
                                        cursorSlot++;
                                }
                                updateMapState(false);
                            }
                        } else if (gateOpening) {
                            redrawAll = true;
                            if ((timer += frameDelta) >= 2000 && !gateBurst) {
                                gateBurst = true;
                                // The grid column and row are turned into pixels: 26 px per column
                                // plus 13 to centre, and 20 px per row plus 10. The camera
                                // position (>>8 from its 8-bit fraction) is subtracted, then the
                                // result is shifted left by 12 and divided by 24 for the particle
                                // coordinates. For example, column 2 with the camera at 0 gives
                                // 2*26+13-9 = 56, and (56<<12)/24 = 9557.
                                addParticle((byte) 1, ((mapSlots[cursorSlot * 5 + 3] * 26 + 13
                                        - (cameraX >> 8) - 9 << 12) / 24),
                                    ((mapSlots[cursorSlot * 5 + 4] * 20 + 10 + mapTop - (cameraY >> 8)
                                            - 6 << 12) / 24),
                                    0, 0, 0, 0);
                            }
                            if (timer >= 3000) {
                                gateOpening = false;
                                cursorSlot++;
                                updateMapState(false);
                            }
                        } else {
                            // Targets are kept with 8 fractional bits. For example, column 1 gives
                            // (26+13)<<8 = 9984.
                            int targetX = mapSlots[cursorSlot * 5 + 3] * 26 + 13 << 8;
                            int targetY = mapSlots[cursorSlot * 5 + 4] * 20 + 10 << 8;
                            int targetCamX = targetCameraX();
                            int targetCamY = targetCameraY();
                            int savedDelta = frameDelta;
                            int speedDiv = 1;
                            if (finaleState == 2 && !dialogShown) {
                                targetCamX = 0;
                                targetCamY = 0;
                                speedDiv = 3;
                            }
                            // The camera moves at a constant rate, divided by 3 during the return
                            // in mode 2, and is clamped so it never overshoots the target.
                            if (cameraX < targetCamX && (cameraX += (frameDelta * 50 / speedDiv)) > targetCamX)
                                cameraX = targetCamX;
                            // Mode 2 ends only when the camera reaches its target while moving
                            // left. Mode 0 is restored, then a qualifying rank saves the score and
                            // any other result starts the leaving sequence.
                            if (cameraX > targetCamX && (cameraX -= (frameDelta * 50 / speedDiv)) < targetCamX) {
                                cameraX = targetCamX;
                                if (finaleState == 2) {
                                    finaleState = 0;
                                    if (findRank(6, campaignTotal) > -1)
                                        saveScore(6, campaignTotal, true);
                                    else {
                                        scoreTable = 6;
                                        pendingScreen = 5;
                                        leaving = true;
                                    }
                                }
                            }
                            if (cameraY < targetCamY && (cameraY += (frameDelta * 50 / speedDiv)) > targetCamY)
                                cameraY = targetCamY;
                            if (cameraY > targetCamY && (cameraY -= (frameDelta * 50 / speedDiv)) < targetCamY)
                                cameraY = targetCamY;
                            // frameDelta is restored here, though nothing above changes it, so the
                            // easing below uses the same step as the camera.
                            frameDelta = savedDelta;
                            // This is an eased approach: each step moves frameDelta*50/4096 of the
                            // remaining distance. The move slows near the target and is clamped so
                            // it cannot overshoot.
                            if (markerX < targetX && (markerX += (frameDelta * 50 * (targetX - markerX) >> 12)) > targetX)
                                markerX = targetX;
                            if (markerX > targetX && (markerX -= (frameDelta * 50 * (markerX - targetX) >> 12)) < targetX)
                                markerX = targetX;
                            if (markerY < targetY && (markerY += (frameDelta * 50 * (targetY - markerY) >> 12)) > targetY)
                                markerY = targetY;
                            if (markerY > targetY && (markerY -= (frameDelta * 50 * (markerY - targetY) >> 12)) < targetY)
                                markerY = targetY;
                            // The achievement checks run once each time checkAchievements is set, and
                            // the flag is cleared at the end of the block.
                            if (checkAchievements) {
                                if (progressRecord[48] > 40)
                                    unlockAchievement(0, 165, 0);
                                if (progressRecord[48] > 80)
                                    unlockAchievement(1, 166, 0);
                                int allFull = 1;
                                // All three slots 60..62 must be positive for item 6.
                                for (int k = 0; k < 3; k++) {
                                    if (progressRecord[k + 60] <= 0)
                                        allFull = 0;
                                }
                                if (allFull != 0)
                                    unlockAchievement(6, 171, 0);
                                if (moveCount <= moveLimit && moveCount > 0)
                                    unlockAchievement(7, 172, 0);
                                if (canUndo)
                                    unlockAchievement(9, 174, 0);
                                if (canRedo)
                                    unlockAchievement(10, 175, 0);
                                int allCleared = 1;
                                // Every slot 49..59 must be at most 1, and the filled-slot count
                                // must reach shopTable[0], for item 11.
                                for (int k = 0; k < 11; k++) {
                                    if (progressRecord[k + 49] > 1)
                                        allCleared = 0;
                                }
                                if (countItems() < shopTable[0])
                                    allCleared = 0;
                                if (allCleared != 0)
                                    unlockAchievement(11, 176, 0);
                                if (matchPercent == 100)
                                    unlockAchievement(12, 177, 0);
                                int flagA = 1;
                                if (progressRecord[arcadeEnd - 3] == -1)
                                    flagA = 0;
                                if (flagA != 0)
                                    unlockAchievement(21, 186, 0);
                                int flagB = 1;
                                if (progressRecord[arcadeEnd - 2] == -1)
                                    flagB = 0;
                                if (flagB != 0)
                                    unlockAchievement(22, 187, 0);
                                if (land > 0)
                                    unlockAchievement(13, 178, 0);
                                if (land > 1)
                                    unlockAchievement(15, 180, 0);
                                if (land > 2)
                                    unlockAchievement(17, 182, 0);
                                if (progressRecord[47] == 1) {
                                    int slotIdx = achievementsEnd - 23 + 8;
                                    if (progressRecord[slotIdx] == 0) {
                                        finaleState = 1;
                                        fireworkTimer = 0;
                                        fireworkCount = 0;
                                    }
                                    unlockAchievement(8, 173, 1);
                                }
                                int prevEnd = 0;
                                int segEnd = 0;
                                int hitCount = 0;
                                // Slots 0..47 are split into four segments, each ending at the
                                // first slot whose side is -1 or at slot 47. After the first
                                // segment, the search starts one past the previous end so it does
                                // not stop on the same boundary again. Each segment includes its
                                // boundary slot when checked.
                                for (int seg = 0; seg < 4; seg++) {
                                    int segOk = 1;
                                    int startOff = 0;
                                    if (seg > 0)
                                        startOff = 1;
                                    for (int p = prevEnd + startOff; p < 48; p++) {
                                        if (slotMode(p) == -1 || p >= 47) {
                                            segEnd = p;
                                            break;
                                        }
                                    }
                                    for (int p = prevEnd; p <= segEnd; p++) {
                                        int cell;
                                        // Sides -2 and -3 are ignored. Any other slot in the
                                        // segment with state 0 fails the segment. In the last
                                        // segment, slots with a non-boundary side are counted
                                        // toward the ten needed for the extra slot.
                                        if ((cell = slotMode(p)) != -2 && cell != -3) {
                                            if (progressRecord[p] == 0)
                                                segOk = 0;
                                            else if (seg == 3 && cell != -1)
                                                hitCount++;
                                        }
                                    }
                                    if (segOk != 0) {
                                        if (seg == 0)
                                            unlockAchievement(14, 179, 2);
                                        if (seg == 1)
                                            unlockAchievement(16, 181, 2);
                                        if (seg == 2)
                                            unlockAchievement(18, 183, 2);
                                        if (seg == 3)
                                            unlockAchievement(20, 185, 2);
                                    }
                                    prevEnd = segEnd;
                                }
                                if (hitCount >= 10) {
                                    extraSlotEnabled = true;
                                    showHintOnce(64, -1);
                                    unlockAchievement(19, 184, -1);
                                }
                                checkAchievements = false;
                            }
                            if (land == 3 && !dialogShown && queuedCount == 0) {
                                showHintOnce(65, -1);
                                if (finaleState == 1) {
                                    showDialog(strings[188], 0, true);
                                    finaleState = 2;
                                }
                            }
                            if (finaleState == 2) {
                                // Burst positions cycle: x steps through 180, 120 and 60 as
                                // fireworkCount mod 3 goes 0, 1, 2. y steps with fireworkCount mod 5.
                                // Spawns are at least 900 ms apart.
                                int burstX = 120 + (1 - fireworkCount % 3) * 60;
                                int burstY = 160 - (3 - fireworkCount % 5) * 20;
                                if ((fireworkTimer += frameDelta) >= 900 && !dialogShown) {
                                    spawnBurst((byte) 15, 180, burstX, burstY);
                                    fireworkTimer = 0;
                                    fireworkCount++;
                                }
                            }
                            // A star or coin that arrived since the last frame, during the reward or
                            // gate animation, plays sound 21.
                            if ((rewarding || gateOpening) && (starsFlown != starsFlownBefore || coinsFlown != coinsFlownBefore)) {
                                startSound(21, -1);
                            }
                        }
                    } else if (playMode == -2) {
                        if (buying) {
                            redrawAll = true;
                            if ((timer += frameDelta) >= 400) {
                                startSound(5, -1);
                                buying = false;
                                addItems(boughtKind, 1);
                                saveProgress();
                            }
                        }
                    } else if (playMode == -3) {
                        if (rewarding) {
                            redrawAll = true;
                            if ((timer += frameDelta) >= 2000) {
                                rewarding = false;
                            }
                        }
                    } else if (playMode == -4) {
                        if (!dialogShown) {
                            timer += frameDelta;
                            // The 320 px height minus the margins and fixed bands gives the play
                            // height. Positions are stored on a 0..65536 scale and scaled by this
                            // height for drawing.
                            int topLimit = 320 - (marginTop - 7) - 21 - 5 - 42 - 1;
                            if (gamePhase == 2) {
                                checkRoundEnd();
                            } else {
                                int spanWidth;
                                // The span and its half and sixth are all on the 0..65536 scale.
                                // Drops spawn so that their whole span fits: x is chosen in
                                // halfSpan..65536-halfSpan.
                                int halfSpan = (spanWidth = gamesTable[13]) >> 1;
                                int thirdSpan;
                                int sampleStep = (thirdSpan = spanWidth / 3) >> 1;
                                int threshold;
                                // The spawn interval shrinks with the stored level, but never
                                // below gamesTable[19]. At most 10 drops are live at once, and the
                                // pool is limited by remainingDrops.
                                if ((threshold =
                                    gamesTable[17] - progressRecord[59 - playMode - 3] * gamesTable[18]) < gamesTable[19])
                                    threshold = gamesTable[19];
                                if (timer >= threshold && dropCount < 10 && remainingDrops > 0) {
                                    dropX[dropCount] = ((nextRandom() % (65536 - spanWidth)) + halfSpan);
                                    dropY[dropCount] = -4096;
                                    dropKind[dropCount] = (byte) (nextRandom() % 6);
                                    dropCount++;
                                    remainingDrops--;
                                    timer = 0;
                                }
                                int fallSpeed;
                                // The fall speed grows with the level and is capped at
                                // gamesTable[16].
                                if ((fallSpeed =
                                    gamesTable[14] + progressRecord[59 - playMode - 3] * gamesTable[15]) > gamesTable[16])
                                    fallSpeed = gamesTable[16];
                                for (int g = 0; g < dropCount; g++) {
                                    dropY[g] += frameDelta * fallSpeed;
                                    // A catch needs the drop to have reached the catch line with
                                    // the paddle centre within halfSpan of the drop's x.
                                    if (dropY[g] >= 65536 - (thirdSpan * 3 >> 1) * 130 / topLimit * 23 / 18
                                            && comboCount2 >= dropX[g] - halfSpan
                                            && comboCount2 <= dropX[g] + halfSpan) {
                                        addParticle((byte) 1,
                                            (((dropX[g] * 192 >> 16) - 10 << 12) / 24),
                                            (((dropY[g] * topLimit >> 16) - 10 << 12) / 24),
                                            0, 0, 0, 0);
                                        startSound(9, -1);
                                        catchesLeft--;
                                        // Removal shifts the later drops down by one, from the
                                        // caught one to the last. The outer loop then
                                        // continues with g already pointing at the shifted entry.
                                        for (int h = g; h < dropCount - 1; h++) {
                                            dropX[h] = dropX[h + 1];
                                            dropY[h] = dropY[h + 1];
                                            dropKind[h] = dropKind[h + 1];
                                        }
                                        dropCount--;
                                        // When the catch counter reaches zero the round is won:
                                        // the counts are saved, the phase is set to 2 and the
                                        // round is completed.
                                        if (catchesLeft <= 0) {
                                            starsBefore = stars;
                                            coinsBefore = progressRecord[48];
                                            rewarding = true;
                                            gamePhase = 2;
                                            won = true;
                                            awardBonusGame();
                                            timer = 0;
                                        }
                                    } else if (dropY[g] >= 65536
                                            + sampleStep * 130 / topLimit * 23 / 18) {
                                        gamePhase = 2;
                                        flushMessageQueue();
                                        rewarding = false;
                                        timer = 0;
                                    }
                                }
                                // Paddle movement is clamped so the span never leaves 0..65536.
                                if (isKeyDown(131076)) {
                                    if ((comboCount2 -= (frameDelta * gamesTable[12])) < halfSpan)
                                        comboCount2 = halfSpan;
                                } else if (isKeyDown(131078)) {
                                    if ((comboCount2 += (frameDelta * gamesTable[12]))
                                            > 65536 - halfSpan)
                                        comboCount2 = 65536 - halfSpan;
                                }
                            }
                        }
                    } else if (playMode == -5) {
                        if (!dialogShown) {
                            timer += frameDelta;
                            if (gamePhase == 2) {
                                checkRoundEnd();
                            } else {
                                int threshold;
                                if ((threshold =
                                    gamesTable[22] - progressRecord[59 - playMode - 3] * gamesTable[23]) < gamesTable[24])
                                    threshold = gamesTable[24];
                                if (timer >= threshold) {
                                    // Only slots from comboCount2 upward advance. Each slot wraps
                                    // to 0 after choiceCount-1.
                                    for (int slot = comboCount2; slot < 3; slot++) {
                                        choices[slot]++;
                                        if (choices[slot] > choiceCount - 1) {
                                            choices[slot] = 0;
                                        }
                                    }
                                    timer = 0;
                                }
                            }
                        }
                    } else if (playMode == -6) {
                        if (!dialogShown) {
                            timer += frameDelta;
                            if (gamePhase == 2) {
                                checkRoundEnd();
                            } else if (timer >= arrowTime * choiceCount + 400) {
                                if (!repeating) {
                                    repeating = true;
                                    showDialog(strings[211], 0, false);
                                }
                            }
                        }
                    } else {
                        if (displayScore < playerScore) {
                            int step;
                            // The shown score counts up by a fraction of the gap each frame, with
                            // at least one point per step, and is clamped to the real value.
                            if ((step = ((playerScore - displayScore) * 30 * frameDelta) >> 12) < 1)
                                step = 1;
                            if ((displayScore += step) > playerScore)
                                displayScore = playerScore;
                        }
                        if ((freezeTimer -= frameDelta) < 0)
                            freezeTimer = 0;
                        if ((swapTimer -= frameDelta) < 0) {
                            swapTimer = 0;
                            updateHighlight();
                        }
                        if ((blastTimer -= frameDelta) < 0)
                            blastTimer = 0;
                        // The main timer only runs down while no delay, animation or board effect
                        // is pending. In mode 5 the time left drains only after the bar pause
                        // has reached zero.
                        if (freezeTimer == 0 && swapTimer == 0 && blastTimer == 0 && itemStep == 0 && !dialogShown) {
                            if ((timer -= frameDelta) < 0)
                                timer = 0;
                            if (playMode == 5) {
                                if (barPause == 0) {
                                    if ((timeLeft -= frameDelta) < 0)
                                        timeLeft = 0;
                                } else if ((barPause -= frameDelta) < 0)
                                    barPause = 0;
                            }
                        }
                        switch (gameState) {
                        case 0:
                            if (timer == 0) {
                                gameState = 1;
                                rowTime = rowTimeStart;
                                timer = rowTimeStart;
                                if (playMode == 5)
                                    timeLeft = barTime = timer << 1;
                                updateHighlight();
                            }
                            break;
                        case 1:
                            if (itemStep <= 0) {
                                stageTime += frameDelta;
                                if (!inCampaign)
                                    runTime += frameDelta;
                                if ((actionTimer -= frameDelta) <= 0) {
                                    actionTimer = 0;
                                }
                                // Only the first held direction counts each frame. A move happens
                                // only once the repeat timer has expired and the board is not
                                // mid-update.
                                if (isKeyDown(131072)) {
                                    if (actionTimer == 0 && !cursorMoved)
                                        moveCursor(0, -1);
                                    isActionHeld = true;
                                } else if (isKeyDown(131074)) {
                                    if (actionTimer == 0 && !cursorMoved)
                                        moveCursor(0, 1);
                                    isActionHeld = true;
                                } else if (isKeyDown(131076)) {
                                    if (actionTimer == 0 && !cursorMoved)
                                        moveCursor(-1, 0);
                                    isActionHeld = true;
                                } else if (isKeyDown(131078)) {
                                    if (actionTimer == 0 && !cursorMoved)
                                        moveCursor(1, 0);
                                    isActionHeld = true;
                                } else if (isKeyDown(81)) {
                                    if (actionTimer == 0 && !cursorMoved)
                                        moveCursor(1, -1);
                                    isActionHeld = true;
                                } else if (isKeyDown(87)) {
                                    if (actionTimer == 0 && !cursorMoved)
                                        moveCursor(1, 1);
                                    isActionHeld = true;
                                } else if (isKeyDown(79)) {
                                    if (actionTimer == 0 && !cursorMoved)
                                        moveCursor(-1, -1);
                                    isActionHeld = true;
                                } else if (isKeyDown(85)) {
                                    if (actionTimer == 0 && !cursorMoved)
                                        moveCursor(-1, 1);
                                    isActionHeld = true;
                                } else {
                                    isActionHeld = false;
                                }
                                if (playMode == 4 && (timeLeft -= frameDelta) <= 0) {
                                    gameState = 2;
                                    timer = 2500;
                                    won = true;
                                    timeLeft = 0;
                                }
                                if ((bannerTimer -= frameDelta) < 0)
                                    bannerTimer = 0;
                                if (swapTimer == 0 && blastTimer == 0) {
                                    if (!pulling) {
                                        falling = false;
                                        int moved = 0;
                                        byte count = 0;
                                        // Falling blocks are gathered and sorted so that the
                                        // leading block in the fall direction settles first. The
                                        // blocks behind it then land on top of it.
                                        for (byte k = 0; k < blockCount; k++) {
                                            if (hasFlag(k, 1)) {
                                                blockIds[count] = k;
                                                count++;
                                            }
                                        }
                                        int sortMode = 0;
                                        if (!gravityDown)
                                            sortMode = 3;
                                        sortRange(0, count, sortMode);
                                        for (byte k = 0; k < count; k++) {
                                            byte id = blockIds[k];
                                            int stillMoving = 1;
                                            falling = true;
                                            if (gravityDown)
                                                blockY[id] += 60 * frameDelta;
                                            else
                                                blockY[id] -= 60 * frameDelta;
                                            // Block positions use 12 fractional bits: 4096 is one
                                            // cell. The board is 8 columns wide, with index = col
                                            // + row*8, and 10 rows tall.
                                            int col = blockX[id] / 4096;
                                            int row = blockY[id] / 4096;
                                            if (gravityDown) {
                                                // This scans downward from the top for the first
                                                // occupied cell and lands the block just above it.
                                                // With no obstacle, the block lands on row 9 once it
                                                // reaches that row.
                                                for (byte pos = 1; pos <= row + 1; pos++) {
                                                    if (pos < 10 && boardCells[col + (pos << 3)] > -1) {
                                                        placeCell(id, col, pos - 1);
                                                        moved = 1;
                                                        stillMoving = 0;
                                                        break;
                                                    }
                                                }
                                                if (stillMoving != 0 && row >= 9) {
                                                    placeCell(id, col, 9);
                                                    moved = 1;
                                                }
                                            } else {
                                                // This is the mirror scan for upward falling: it
                                                // lands the block just below an occupied cell, or on
                                                // row 0.
                                                for (byte pos = 8; pos >= row; pos--) {
                                                    if (pos >= 0 && boardCells[col + (pos << 3)] > -1) {
                                                        placeCell(id, col, pos + 1);
                                                        moved = 1;
                                                        stillMoving = 0;
                                                        break;
                                                    }
                                                }
                                                if (stillMoving != 0 && row <= 0) {
                                                    placeCell(id, col, 0);
                                                    moved = 1;
                                                }
                                            }
                                        }
                                        if (moved != 0)
                                            updateHighlight();
                                    }
                                    pulling = false;
                                    // Sideways pulls run only after nothing fell this frame, so
                                    // the vertical and horizontal moves never mix in one step.
                                    if (!falling) {
                                        byte count = 0;
                                        int moved = 1;
                                        for (byte k = 0; k < blockCount; k++) {
                                            if (hasFlag(k, 2) || hasFlag(k, 4)) {
                                                blockIds[count] = k;
                                                count++;
                                                if (hasFlag(k, 2))
                                                    moved = 2;
                                            }
                                        }
                                        // The sort direction follows the kind of pull: 2 if any
                                        // block carries flag 2, otherwise 1.
                                        sortRange(0, count, moved);
                                        int pulled = 0;
                                        int bestShift = 0;
                                        for (byte k = 0; k < count; k++) {
                                            byte id;
                                            if (hasFlag((id = blockIds[k]), 2)) {
                                                pulling = true;
                                                blockX[id] += 60 * frameDelta;
                                                int col = blockX[id] / 4096;
                                                int row = blockY[id] / 4096;
                                                byte maxRow;
                                                if ((maxRow = (byte) (col + 1)) > 4)
                                                    maxRow = 4;
                                                byte probe = 1;
                                                while (true) {
                                                    if (probe <= maxRow) {
                                                        // The largest shift found across all pulled blocks
                                                        // is kept. Every pulled block is then moved by that
                                                        // one shift, so the group stays aligned.
                                                        if (boardCells[probe + (row << 3)] > -1) {
                                                            int shift;
                                                            if (absoluteValue(
                                                                shift = probe - 1 - col)
                                                                    > absoluteValue(bestShift))
                                                                bestShift = shift;
                                                            pulled = 1;
                                                            break;
                                                        }
                                                        probe++;
                                                        continue;
                                                    }
                                                    break;
                                                }
                                                // 12288 is three cells. A right pull past column 3
                                                // snaps the block back to column 3.
                                                if (blockX[id] > 12288) {
                                                    int shift;
                                                    if (absoluteValue(shift = 3 - col)
                                                            > absoluteValue(bestShift))
                                                        bestShift = shift;
                                                    pulled = 1;
                                                }
                                            } else if (hasFlag(id, 4)) {
                                                pulling = true;
                                                blockX[id] -= 60 * frameDelta;
                                                int col = blockX[id] / 4096;
                                                int row = blockY[id] / 4096;
                                                byte minRow;
                                                if ((minRow = (byte) col) < 4)
                                                    minRow = 4;
                                                byte probe = 6;
                                                while (true) {
                                                    if (probe >= minRow) {
                                                        if (boardCells[probe + (row << 3)] > -1) {
                                                            int shift;
                                                            if (absoluteValue(
                                                                shift = probe + 1 - col)
                                                                    > absoluteValue(bestShift))
                                                                bestShift = shift;
                                                            pulled = 1;
                                                            break;
                                                        }
                                                        probe--;
                                                        continue;
                                                    }
                                                    break;
                                                }
                                                // 16384 is four cells. A left pull before column 4
                                                // snaps the block to column 4.
                                                if (blockX[id] < 16384) {
                                                    int shift;
                                                    if (absoluteValue(shift = 4 - col)
                                                            > absoluteValue(bestShift))
                                                        bestShift = shift;
                                                    pulled = 1;
                                                }
                                            }
                                        }
                                        if (pulled != 0) {
                                            int shiftBy = bestShift;
                                            for (byte k = 0; k < blockCount; k++) {
                                                if (hasFlag(k, 2) || hasFlag(k, 4)) {
                                                    placeCell(k, blockX[k] / 4096 + shiftBy,
                                                        blockY[k] / 4096);
                                                }
                                            }
                                            updateHighlight();
                                        }
                                    }
                                    if (!falling && !pulling && dropPending)
                                        startFalls();
                                    if (!falling && !pulling && gapCheck) {
                                        gapCheck = false;
                                        int start = 0;
                                        if (gravityDown)
                                            start = 72;
                                        int scan = start;
                                        // Only the first three pairs from the near edge row (row
                                        // 0, or row 9 when facing left) are checked for a block
                                        // with an empty cell after it.
                                        for (; scan < start + 4 - 1; scan++) {
                                            if (boardCells[scan] > -1 && boardCells[scan + 1] == -1) {
                                                clearArea(scan, 2);
                                                break;
                                            }
                                        }
                                        // The far edge is only checked when the near edge had no gap.
                                        if (scan >= start + 4 - 1) {
                                            int top = 7;
                                            if (gravityDown)
                                                top = 79;
                                            for (int bottom = top; bottom > top - 4 + 1; bottom--) {
                                                if (boardCells[bottom] > -1 && boardCells[bottom - 1] == -1) {
                                                    clearArea(bottom, 4);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // A new row is due when the timer runs out, or immediately in
                                    // mode 1 with an extra life. Nothing advances while blocks are
                                    // falling or being pulled, and mode 2 never advances on its
                                    // own.
                                    if ((playMode == 1 && (rowDue || (timer == 0 && stuck)) || (playMode != 1 && timer == 0)) && !pulling && !falling && playMode != 2
                                            || (rowRequested && playMode != 2 && !pulling && !falling)) {
                                        int clear = 1;
                                        if (playMode == 4) {
                                            // Mode 4 only advances when the first row is
                                            // completely empty.
                                            for (int i2 = 0; i2 < 8; i2++) {
                                                if (boardCells[i2] > -1) {
                                                    clear = 0;
                                                }
                                            }
                                        }
                                        if (clear != 0) {
                                            rowsPushed++;
                                            rowsLeft--;
                                            // Modes 0, 1 and 5 end the stage when the cooldown
                                            // count reaches -1. The other modes keep advancing
                                            // indefinitely.
                                            if (((playMode != 0 && playMode != 1
                                                && playMode != 5)
                                                    || rowsLeft != -1)) {
                                                if (playMode == 1 && stuck) {
                                                    exploded = false;
                                                    checkMoves = true;
                                                    stuck = false;
                                                }
                                                // The timer shortens with each advance but never
                                                // drops below rowTimeMin. For example, base 5000, step
                                                // 100 and 12 advances give 3800.
                                                if ((rowTime =
                                                    rowTimeStart - rowsPushed * rowTimeStep) < rowTimeMin) {
                                                    rowTime = rowTimeMin;
                                                }
                                                timer = rowTime;
                                                int stepWidth = colorCount - startColors + 1;
                                                // The colour count rises with the rows pushed,
                                                // scaled by rowsPerColor times the width of the colour
                                                // range, and is capped at maxColors.
                                                if ((colorCount +=
                                                    rowsPushed / (rowsPerColor * stepWidth)) > maxColors)
                                                    colorCount = maxColors;
                                                pushRow(true);
                                                if (options[25] > 0) {
                                                    if (gravityDown) {
                                                        cursorRow--;
                                                    } else {
                                                        cursorRow++;
                                                    }
                                                    // The column index stays within 0..9.
                                                    if (cursorRow > 9)
                                                        cursorRow = 9;
                                                    if (cursorRow < 0) {
                                                        cursorRow = 0;
                                                    }
                                                }
                                                prepareNextRow();
                                                updateHighlight();
                                                if (playMode == 1) {
                                                    rowDue = false;
                                                }
                                            } else {
                                                gameState = 2;
                                                timer = 2500;
                                                if (!inCampaign)
                                                    advanceStage = true;
                                                won = true;
                                                if (inCampaign && gravityDown) {
                                                    for (int i2 = 0; i2 < 8; i2++) {
                                                        if (boardCells[i2] > -1)
                                                            canRedo = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (playMode == 5 && timeLeft == 0 && !pulling && !falling) {
                                        // The refill time is twice the row timer, with the same
                                        // lower bound.
                                        if ((barTime =
                                            rowTimeStart - rowsPushed * rowTimeStep << 1) < rowTimeMin << 1)
                                            barTime = rowTimeMin << 1;
                                        timeLeft = barTime;
                                        // New blocks are added only if the entry row (row 0 facing
                                        // left, row 9 otherwise) is empty. The block count is
                                        // capped at 80.
                                        lookup: {
                                            if (gravityDown) {
                                                for (int i1 = 0; i1 < 8; i1++) {
                                                    if (boardCells[i1] > -1)
                                                        break lookup;
                                                }
                                            } else {
                                                for (int i1 = 0; i1 < 8; i1++) {
                                                    if (boardCells[i1 + 72] > -1)
                                                        break lookup;
                                                }
                                            }
                                            byte count = 0;
                                            byte added = 0;
                                            for (byte id = blockCount; id < blockCount + 8; id++) {
                                                // count indexes queuedRow by column 0..7, and
                                                // added packs the new blocks contiguously after
                                                // blockCount.
                                                if (queuedRow[count] > -1) {
                                                    byte pos = (byte) (blockCount + added);
                                                    blockTypes[pos] = queuedRow[count];
                                                    blockFlags[pos] = 1;
                                                    blockX[pos] = count << 12;
                                                    if (gravityDown)
                                                        blockY[pos] = -4096;
                                                    else
                                                        blockY[pos] = 40960;
                                                    added++;
                                                }
                                                count++;
                                            }
                                            if ((blockCount += added) > 80)
                                                blockCount = 80;
                                        }
                                        randomizeQueue();
                                    }
                                    if (!advanceStage && checkMoves && !falling && !pulling
                                            && (playMode == 1 || playMode == 2)) {
                                        checkStuck();
                                        checkMoves = false;
                                    }
                                    for (int i1 = 0; i1 < 8; i1++) {
                                        columnWobble[i1] = 0;
                                    }
                                    if (gravityDown) {
                                        // Heights mark the two rows nearest the edge: 3 for the
                                        // edge row and 2 for the row next to it, the edge row
                                        // taking priority.
                                        for (int i1 = 0; i1 < 16; i1++) {
                                            if (boardCells[i1] > -1) {
                                                int column = i1 % 8;
                                                if (i1 < 8)
                                                    columnWobble[column] = 3;
                                                else if (i1 < 16 && columnWobble[column] == 0)
                                                    columnWobble[column] = 2;
                                            }
                                        }
                                    } else {
                                        // The scan starts at 63, so one cell of row 7 is also
                                        // checked. It cannot raise any height, because the test
                                        // needs an index above 63.
                                        for (int i1 = 79; i1 >= 63; i1--) {
                                            if (boardCells[i1] > -1) {
                                                int column = i1 % 8;
                                                if (i1 > 71)
                                                    columnWobble[column] = 3;
                                                else if (i1 > 63 && columnWobble[column] == 0)
                                                    columnWobble[column] = 2;
                                            }
                                        }
                                    }
                                    if ((playMode == 0 || playMode == 1 || playMode == 5)
                                            && gameState == 1 && rowsLeft <= 5 && !rowsWarned) {
                                        startSound(7, -1);
                                        rowsWarned = true;
                                    }
                                }
                                rowRequested = false;
                            }
                            break;
                        case 2:
                            // The end bonus is paid once, 1 s into the 2.5 s finish, only on a
                            // win: 2 points per empty cell and 20 per fully empty row. For
                            // example, 30 empty cells and 2 empty rows give 60+40 = 100.
                            if (timer <= 1500 && !endBonusPaid && won && playMode != 2) {
                                endBonusPaid = true;
                                int emptyRows = 0;
                                int empty = 0;
                                for (int row = 0; row < 10; row++) {
                                    int rowEmpty = 1;
                                    for (int col = 0; col < 8; col++) {
                                        if (boardCells[(row << 3) + col] <= -1) {
                                            empty++;
                                        } else {
                                            rowEmpty = 0;
                                        }
                                    }
                                    if (rowEmpty != 0)
                                        emptyRows++;
                                }
                                addPoints((empty << 1) + emptyRows * 20, -1, -1);
                            }
                            if (timer == 0) {
                                // finishStep steps the end-of-stage flow: 0 shows the result
                                // dialog, and 2 then records progress or a score.
                                if (finishStep == 0) {
                                    if (won)
                                        startSound(2, -1);
                                    else
                                        startSound(3, -1);
                                    StringBuffer buffer = new StringBuffer();
                                    boolean closable = false;
                                    int showCont = 0;
                                    if (!won && inCampaign) {
                                        buffer.append(strings[93]);
                                        if (playMode != 2)
                                            showItemHint = true;
                                        showCont = 1;
                                    } else {
                                        int hasNext = 0;
                                        if (!inCampaign) {
                                            if ((won && (playMode != 2
                                                || stageIndex < stageCount(playMode) - 1)
                                                && playMode != 3 && playMode != 4)) {
                                                hasNext = 1;
                                            } else {
                                                bestChain = runBestChain;
                                                moveCount = runMoves;
                                                failures = runMisses;
                                                stageTime = runTime;
                                            }
                                        }
                                        if (inCampaign) {
                                            buffer.append(strings[150]);
                                            closable = true;
                                        } else if (hasNext != 0) {
                                            buffer.append(strings[151]);
                                        } else {
                                            buffer.append(strings[152]);
                                        }
                                        String bonusStr =
                                            new StringBuffer().append("").append(playerScore).toString();
                                        buffer.append(replaceArg(strings[161], bonusStr, 1));
                                        if (inCampaign) {
                                            if (progressRecord[cursorSlot] == 0 && won) {
                                                campaignTotal += playerScore;
                                                writeInt(21, campaignTotal);
                                                saveOptions();
                                            }
                                            String bonus3Str =
                                                new StringBuffer().append("").append(campaignTotal).toString();
                                            buffer.append(replaceArg(strings[162], bonus3Str, 1));
                                        }
                                        if (playMode != 2) {
                                            String actionStr =
                                                new StringBuffer().append("").append(bestChain).toString();
                                            buffer.append(replaceArg(strings[155], actionStr, 1));
                                        } else {
                                            String bestStr =
                                                new StringBuffer().append("").append(moveLimit).toString();
                                            buffer.append(replaceArg(strings[157], bestStr, 1));
                                            String failStr =
                                                new StringBuffer().append("").append(moveCount).toString();
                                            buffer.append(replaceArg(strings[158], failStr, 1));
                                        }
                                        // The percentage is set to 100 when there were no
                                        // attempts, which avoids a divide by zero.
                                        if (moveCount + failures == 0) {
                                            matchPercent = 100;
                                        } else {
                                            matchPercent = moveCount * 100 / (moveCount + failures);
                                        }
                                        String turnStr = new StringBuffer().append("").append(matchPercent).toString();
                                        buffer.append(replaceArg(strings[159], turnStr, 1));
                                        if (playMode == 2) {
                                            matchPercent = 0;
                                        }
                                        if (!inCampaign) {
                                            moveCount = 999;
                                            canUndo = false;
                                            canRedo = false;
                                            matchPercent = 0;
                                        }
                                        StringBuffer timeBuffer = new StringBuffer().append("");
                                        int elapsed;
                                        int seconds;
                                        // Elapsed milliseconds are formatted as mm:ss. For
                                        // example, 125000 ms becomes "02:05".
                                        int minutes = (seconds = (elapsed = stageTime) / 1000) / 60;
                                        int secs = seconds % 60;
                                        String minStr;
                                        if (minutes <= 9)
                                            minStr =
                                                new StringBuffer().append("0").append(minutes).toString();
                                        else
                                            minStr =
                                                new StringBuffer().append("").append(minutes).toString();
                                        String secStr;
                                        if (secs <= 9)
                                            secStr =
                                                new StringBuffer().append("0").append(secs).toString();
                                        else
                                            secStr =
                                                new StringBuffer().append("").append(secs).toString();
                                        String timeAll =
                                            timeBuffer.append(new StringBuffer().append(minStr).append(":")
                                                .append(secStr).toString()).toString();
                                        buffer.append(replaceArg(strings[156], timeAll, 1));
                                    }
                                    showDialog(buffer.toString(), 1, closable);
                                    finishStep = 1;
                                    if (showCont != 0)
                                        finishStep = 4;
                                    if (won) {
                                        if (playMode == 0)
                                            advanceArcadeStage(arcadeEnd - 6, 0);
                                        if (playMode == 1)
                                            advanceArcadeStage(arcadeEnd - 5, 1);
                                        if (playMode == 2)
                                            advanceArcadeStage(arcadeEnd - 4, 2);
                                        if (playMode == 3)
                                            advanceArcadeStage(arcadeEnd - 3, 3);
                                        if (playMode == 4)
                                            advanceArcadeStage(arcadeEnd - 2, 4);
                                        if (playMode == 5)
                                            advanceArcadeStage(arcadeEnd - 1, 5);
                                    }
                                    // A loss, or finishing the last stage of mode 2, clears the
                                    // saved score at offset 4 so the run cannot be resumed.
                                    if (!inCampaign && (!won || (won && playMode == 2
                                        && stageIndex >= stageCount(playMode) - 1))) {
                                        writeInt(4, 0);
                                        saveOptions();
                                        updateContinueItem();
                                    }
                                    break;
                                }
                                if (finishStep == 2) {
                                    finishStep = 3;
                                    int winPoints = playerScore;
                                    int winType = playMode;
                                    if (inCampaign) {
                                        winPoints = 0;
                                        winType = 6;
                                    }
                                    if (advanceStage) {
                                        stageIndex++;
                                        byte slotLimit = stageCount(playMode);
                                        int skipNext = 0;
                                        // Past the last stage, the index is clamped. Mode 2
                                        // instead resets its stored total and shows a final
                                        // dialog, and progress is not saved.
                                        if (stageIndex > slotLimit - 1) {
                                            stageIndex = (byte) (slotLimit - 1);
                                            if (playMode == 2) {
                                                skipNext = 1;
                                                campaignTotal = 0;
                                                writeInt(21, campaignTotal);
                                                saveOptions();
                                                updateContinueItem();
                                                showDialog(strings[160], 1, true);
                                                finishStep = 5;
                                                advanceStage = false;
                                            }
                                        }
                                        if (skipNext == 0) {
                                            updateStageLabel();
                                            options[2] = stageIndex;
                                            options[3] = (byte) playMode;
                                            options[12] = runBestChain;
                                            writeInt(4, playerScore);
                                            writeInt(8, runTime);
                                            writeInt(13, runMoves);
                                            writeInt(17, runMisses);
                                            saveOptions();
                                            updateContinueItem();
                                            resetState();
                                        }
                                        break;
                                    }
                                    // In the campaign a result is recorded only for slot 47 after a
                                    // win. A score that does not rank leads to the leaving sequence
                                    // instead of the save.
                                    if (inCampaign && (cursorSlot != 47 || !won)
                                            || findRank(winType, winPoints) <= -1) {
                                        if (inCampaign) {
                                            backToMap = true;
                                        } else {
                                            scoreTable = playMode;
                                            pendingScreen = 5;
                                            offerReplay = true;
                                            leaving = true;
                                        }
                                        break;
                                    }
                                    saveScore(winType, winPoints, false);
                                }
                            }
                            break;
                        }
                        cursorMoved = false;
                        decayEffects();
                    }
                    if (playMode != -2 && playMode != -3) {
                        updateParticles();
                    }
                    flushMessageQueue();
                    if (dialogShown) {
                        if (dialogOpen) {
                            // The dialog slides left at 1.2 px per ms, stopping at the horizontal
                            // centre while it is open, or leaving the screen once it is closed.
                            dialogX -= (frameDelta * 240 / 200);
                            redrawAll = true;
                            if (dialogX <= 120 - (boxWidth >> 1)) {
                                dialogX = 120 - (boxWidth >> 1);
                                if (!dialogClosable) {
                                    dialogClosable = true;
                                    spawnParticles((byte) 13, 120, 0, 0, 240, 320);
                                }
                            }
                        } else {
                            dialogX -= (frameDelta * 240 / 200);
                            redrawAll = true;
                            if (dialogX <= -boxWidth) {
                                dialogShown = false;
                            }
                        }
                    }
                    repaintWanted = true;
                    handled = 1;
                }
                if (handled == 0) {
                    if (gameThread == null)
                        return;
                    releaseLevel();
                    resetTimer();
                    gameStarted = false;
                    playing = false;
                    redrawAll = true;
                    repaintWanted = false;
                    initMenu();
                    resetKeys();
                }
            } else if (!prepareFrame()) {
                if (gameThread == null)
                    return;
                repaintWanted = false;
                redrawAll = true;
                playing = true;
                if (!gameStarted) {
                    clearStrings(2);
                    dialogText = null;
                    resetTimer();
                    gameStarted = true;
                    initLevel();
                } else if (savedText != null)
                    layoutText(savedBaseFont, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);
                resetKeys();
            }
            if (gameThread == null)
                return;
            if (repaintWanted) {
                instance.requestRepaint();
                // This waits until the paint reports done and no new frame was flagged during the
                // yield. keyEvent is cleared before each yield, so a frame that arrives mid-wait
                // forces another round.
                do {
                    keyEvent = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!paintDone || keyEvent);
                repaintWanted = false;
            } else {
                if (gameThread == null)
                    return;
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
            // The loop parks on inputLock for up to ten seconds only when no level is running, a
            // fade-in was flagged this pass, and more than ten seconds have passed since the
            // lastKeyTime timestamp. The non-short-circuit & evaluates all three parts every pass.
            if (!playing & menuIdle & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (inputLock) {
                    try {
                        inputLock.wait(10000L);
                    } catch (Exception ex) {
                        // The timestamp is refreshed only when the wait is interrupted or fails. A
                        // normal timeout or notify leaves it unchanged, so the ten-second test
                        // stays true on the next idle pass.
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    private static void drawMenuScreen() {
        // Clipping is reset to the full 240x320 screen, because earlier draws may have narrowed
        // it.
        setClipRect(0, 0, 240, 320);
        // Three exclusive modes: a paged alert, the timed intro, and the menu screens chosen by
        // screenKind.
        if (confirming) {
            drawHud();
            outlineColor = 1118481;
            canvasGraphics.setColor(16777215);
            // The alert starts at the first line of the current page, which is pageIndex times
            // lines per page.
            drawLayout(1024, 30, 90, pageIndex * linesPerPage);
            drawArrows(pageIndex > 0, pageIndex < pageCount - 1);
            drawLabels(1, 2);
        } else if (inIntro) {
            frameDelta = frameStep;
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 240, 320);
            // Burst positions cycle with fireworkCount. The x value steps through 180, 120 and 60, and
            // the y value starts at 100 when fireworkCount is 0.
            int cx = 120 + (1 - (fireworkCount % 3)) * 60;
            int cy = 160 - (3 - (fireworkCount % 5)) * 20;
            fireworkTimer += frameDelta;
            // A burst fires each 900 units of accumulated delta, up to five bursts in total.
            if (fireworkTimer >= 900 && fireworkCount < 5) {
                spawnBurst((byte) 15, 180, cx, cy);
                fireworkTimer = 0;
                fireworkCount++;
            }
            updateParticles();
            drawParticles(0, 0, 1);
            drawImageFrame(introSprite, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 0);
            introTimer += frameDelta;
            // After 2200 the shown image frame is switched to 0.
            if (introTimer > 2200) {
                introSprite = 0;
            }
            if (introTimer > 6448) {
                // After 6448 the intro ends by feeding a synthetic key press derived from
                // configShorts[14].
                instance.keyPressed(configShorts[14] - 30);
            }
            drawLabels(105, -1);
        } else {
            menuIdle = true;
            drawHud();
            int y = 90;
            int highlight = -1;
            int extra = 0;
            boolean canScrollUp = false;
            boolean canScrollDown = false;
            int buttonRow;
            // The button row prefers screenDepth over gameStarted. Row 7 is used when neither
            // applies.
            if (screenDepth > 0) {
                buttonRow = 5;
            } else if (gameStarted) {
                buttonRow = 8;
            } else {
                buttonRow = 7;
            }
            switch (screenKind) {
                case 0:
                    // Each menu entry is four shorts starting at offset 425: kind, reference, disabled flag, label index
                    for (int idx = firstRow; idx < entryCount && idx - firstRow < visibleRows; idx++) {
                        int base = menuIds[idx] << 2;
                        short kind = configShorts[base + 425];
                        short ref = configShorts[425 + (base + 1)];
                        short disabled = configShorts[425 + (base + 2)];
                        short nameIdx = configShorts[425 + (base + 3)];
                        String label = strings[nameIdx];
                        int color = 16759603;
                        if (kind == 4) {
                            String prefix = label + " : ";
                            // Toggle entries append strings[9] or strings[10] depending on the
                            // referenced flag.
                            if (options[ref] == 1) {
                                label = prefix + strings[9];
                            } else {
                                label = prefix + strings[10];
                            }
                        }
                        // A disabled entry keeps its dim colour even under the cursor, and it sets
                        // no highlight, so the labels get -1.
                        if (disabled == 1) {
                            color = 8934741;
                        } else if (idx == cursor) {
                            color = 16777147;
                            if (kind == 4) {
                                highlight = 6;
                            } else if (kind == 5) {
                                highlight = options[ref] != 0 ? 10 : 9;
                            } else {
                                highlight = 4;
                            }
                        }
                        outlineColor = 1118481;
                        canvasGraphics.setColor(color);
                        drawText(1024, label, 120, y, Graphics.TOP | Graphics.HCENTER);
                        y += getFontHeight(1024);
                    }
                    if (firstRow > 0) {
                        canScrollUp = true;
                    }
                    // More rows lie below only while the window start is short of the last full
                    // window.
                    if (firstRow < entryCount - visibleRows) {
                        canScrollDown = true;
                    }
                    drawArrows(canScrollUp, canScrollDown);
                    drawLabels(highlight, buttonRow);
                    break;
                case 1:
                    canvasGraphics.setColor(16759603);
                    drawLayout(1024, 30, 90, textLine);
                    if (textLine > 0) {
                        canScrollUp = true;
                    }
                    if (textLine < maxTextLine) {
                        canScrollDown = true;
                    }
                    drawArrows(canScrollUp, canScrollDown);
                    drawLabels(-1, buttonRow);
                    break;
                case 2:
                    // The sub-screen type is looked up per screenDepth. Only types 5, 8 and 9 draw
                    // anything here.
                    int screenType = screenStack[screenDepth];
                    drawHud();
                    if (screenType == 5) {
                        String label = strings[37 + scoreTable];
                        int labelWidth = getTextWidth(1024, label);
                        canvasGraphics.setColor(16777215);
                        drawText(1024, label, 120, 10 + getFontHeight(0) / 2, Graphics.TOP | Graphics.HCENTER);
                        // The side arrows sit 14 px outside each edge of the label, centred on the
                        // text row.
                        drawImageFrame(10, 120 - (labelWidth >> 1) - 14, 10 + getFontHeight(0) / 2 + (getFontHeight(0) >> 1), Graphics.VCENTER | Graphics.RIGHT, 1);
                        drawImageFrame(9, 120 + (labelWidth >> 1) + 14, 10 + getFontHeight(0) / 2 + (getFontHeight(0) >> 1), Graphics.VCENTER | Graphics.LEFT, 1);
                        canvasGraphics.setColor(16759603);
                        drawLayout(boxFont, textX, textY, scrollLine);
                        drawArrows(scrollLine > 0, scrollLine < lineCount - 1);
                        if (offerReplay) {
                            drawLabels(82, 5);
                        } else {
                            drawLabels(-1, 5);
                        }
                    }
                    if (screenType == 8) {
                        canvasGraphics.setColor(16759603);
                        String label = "" + (stageIndex + 1);
                        // Arrow spacing is measured on "99" so the arrows stay put as the number
                        // changes width.
                        int labelWidth = getTextWidth(1024, "99");
                        drawText(1024, strings[playMode + 37], 120, 160 - getFontHeight(1024), Graphics.TOP | Graphics.HCENTER);
                        drawText(1024, label, 120, 160, Graphics.TOP | Graphics.HCENTER);
                        drawImageFrame(10, 120 - (labelWidth >> 1) - 14, 160 + (getFontHeight(0) >> 1), Graphics.VCENTER | Graphics.RIGHT, 1);
                        drawImageFrame(9, 120 + (labelWidth >> 1) + 14, 160 + (getFontHeight(0) >> 1), Graphics.VCENTER | Graphics.LEFT, 1);
                        drawLabels(74, 5);
                    }
                    if (screenType == 9) {
                        canvasGraphics.setColor(16777215);
                        drawText(1024, strings[117], 120, 10 + getFontHeight(0) / 2, Graphics.TOP | Graphics.HCENTER);
                        canvasGraphics.setColor(16759603);
                        drawStrip(true);
                        drawArrows(scrollLine > 0, scrollLine < lineCount - 1);
                        drawLabels(-1, 5);
                    }
                    break;
            }
        }
    }

    /**
     * Returns the first rank whose stored score is strictly beaten, or -1 when none is. A tie does
     * not displace the existing entry.
     */
    private static int findRank(int level, int score) {
        // The table is reloaded when it was cleared or holds another level's scores, so the
        // comparison always uses the requested level.
        if (loadedTable != level || highScores == null) {
            loadScores(level);
        }
        for (int rank = 0; rank < 10; rank++) {
            if (score > highScores[rank]) {
                return rank;
            }
        }
        return -1;
    }

    /**
     * Returns true when a stored record existed. Otherwise it writes the defaults for the level
     * and returns false.
     */
    private static boolean loadScores(int level) {
        if (highScores == null) {
            highScores = new int[50];
            highNames = new String[20];
        }
        loadedTable = level;
        byte[] data;
        // Each level has its own record, keyed by "420" followed by the level number, so level 3
        // reads "4203".
        if ((data = loadRecord("420" + loadedTable)) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                // The read order must match saveScores exactly: 50 ints, then 20 UTF strings.
                for (int idx = 0; idx < highScores.length; idx++) {
                    highScores[idx] = dataIn.readInt();
                }
                for (int idx = 0; idx < highNames.length; idx++) {
                    highNames[idx] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
            } catch (Exception ex) {}
            return true;
        }
        resetScores(level);
        return false;
    }

    private static boolean saveScores() {
        // A negative level means no table is loaded, so nothing is written.
        if (loadedTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            for (int idx = 0; idx < highScores.length; idx++) {
                dataOut.writeInt(highScores[idx]);
            }
            for (int idx = 0; idx < highNames.length; idx++) {
                dataOut.writeUTF(highNames[idx]);
            }
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataOut = null;
            // Returns the result of saveRecord. It stays false if serialisation threw before the
            // write.
            saved = saveRecord("420" + loadedTable, data);
        } catch (Exception ex) {}
        return saved;
    }

    // Score table layout: 0-9 scores, 10-19 ranks, 20-29 and 40-49 cleared, 30-39 timestamps in seconds
    private static void resetScores(int level) {
        if (highScores == null) {
            highScores = new int[50];
            highNames = new String[20];
        }
        loadedTable = level;
        for (int index = 0; index < 10; index++) {
            // Ranks 1 to 10 are stored beside the scores. Entry 0 gets rank 1.
            highScores[index + 10] = index + 1;
            int[] scores = highScores;
            int slot = index;
            int pos = index;
            int type = level;
            int score;
            // Default score curves. Level 3 runs 100000 down to 10000. Level 6 runs 750000 down to
            // 300000. The fallback runs 300000 down to 30000.
            if (level == 2) {
                switch (pos) {
                    case 0: score = 150000; break;
                    case 1: score = 125000; break;
                    case 2: score = 100000; break;
                    case 3: score = 80000; break;
                    case 4: score = 70000; break;
                    case 5: score = 60000; break;
                    case 6: score = 50000; break;
                    case 7: score = 40000; break;
                    case 8: score = 30000; break;
                    default: score = 20000;
                }
            } else if (type == 4) {
                switch (pos) {
                    case 0: score = 80000; break;
                    case 1: score = 70000; break;
                    case 2: score = 65000; break;
                    case 3: score = 60000; break;
                    case 4: score = 55000; break;
                    case 5: score = 50000; break;
                    case 6: score = 45000; break;
                    case 7: score = 40000; break;
                    case 8: score = 35000; break;
                    default: score = 30000;
                }
            } else if (type == 3) {
                score = (10 - pos) * 10000;
            } else if (type == 6) {
                score = (10 - pos) * 50000 + 250000;
            } else {
                score = (10 - pos) * 30000;
            }
            scores[slot] = score;
            highScores[index + 20] = 0;
            // Default names come from strings 23 to 32. The second name half, 10 to 19, starts
            // empty.
            highNames[index] = strings[index + 23];
            highScores[index + 40] = 0;
            // The seconds value is narrowed to int so it fits the int table.
            highScores[index + 30] = (int)(System.currentTimeMillis() / 1000L);
            highNames[index + 10] = "";
        }
        // Defaults are persisted at once, so the next load finds a record.
        saveScores();
    }

    /**
     * Dropping both arrays makes the next findRank or loadScores reload from storage.
     */
    private static void clearScores() {
        if (highScores != null) {
            for (int idx = 0; idx < 20; idx++) {
                highNames[idx] = null;
            }
            highScores = null;
            highNames = null;
        }
    }

    private static String serializeScores(int level) {
        if (loadedTable != level || highScores == null) {
            loadScores(level);
        }
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < 10; index++) {
            buffer.append('\u0014');
            buffer.append(highScores[index + 10]);
            buffer.append(' ');
            buffer.append(highNames[index]);
            buffer.append('\u0015');
            buffer.append(highScores[index]);
        }
        return buffer.toString();
    }

    /**
     * Lays out the text and then computes how many lines fit per page and how many pages there
     * are.
     */
    private static void setScrollLayout(int level, String text, int x, int y, boolean centered) {
        layoutText(-1, level, text, x - 2, y, centered, true);
        // Lines per page is the y offset divided by the font height, clamped to at least 1 so
        // paging never uses zero. For example, y 90 with a 20 px font gives 4.
        if ((linesPerPage = y / getFontHeight(level)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        // A new page starts whenever a line's offset passes viewHeight beyond the current page's
        // first line.
        for (int col = 1; col < lineCount; col++) {
            if (lineOffsets[col] - lineOffsets[scrollLine] >= viewHeight) {
                scrollLine = col - 1;
                pageCount++;
            }
        }
        // Scrolling may go down to the last line index.
        maxTextLine = lineCount - 1;
    }

    /**
     * Lays out text into textRuns, iconRuns and lineOffsets for later drawing; width and height
     * are in pixels. When remember is set the arguments are kept in the saved fields so the same
     * layout can be rebuilt later.
     */
    private static void layoutText(int baseFont, int font, String text, int width, int height, boolean remember, boolean centered) {
        scrollLine = 0;
        lineCount = 0;
        int lastRefresh = (int) System.currentTimeMillis();
        layoutReady = false;
        if (remember) {
            savedBaseFont = baseFont;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        layoutBaseFont = baseFont;
        currentText = null;
        currentText = text;
        viewHeight = height;
        runCount = 0;
        maxScrollLine = 0;
        contentWidth = 0;
        int runEnd = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineFontHeight = getFontHeight(font);
        int spaceWidth = getTextWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        lineOffsets[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int iconEnd = 0;
        int wrapLeft = 0;
        int wrapRight = rightEdge;
        int wrapBottom = -1;
        int iconCenterStart = 0;
        int iconAlignStart = 0;
        int wordWidth = 0;
        int runCenterStart = 0;
        int alignChanged = 0;
        int runAlignStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        // Each pass consumes one character, tag or word and may finish a line; pos can be rewound
        // to a tag start so the tag is retried on the next line.
        while (pos < length) {
            // Long layouts keep the screen alive every 250 ms.
            if ((!gameRunning || !tickerEnabled && gameRunning) && (int) (System.currentTimeMillis() - lastRefresh) > 250) {
                showLoading = true;
                paintLoadingFrame();
                lastRefresh = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int lineDone = 0;
            int hardBreak = 0;
            switch (ch) {
                case '\n':
                    // A hard break below a wrapped icon first drops the line to the icon's bottom
                    // so the next text does not overlap it.
                    if (lineY < wrapBottom - lineHeight) {
                        lineY = wrapBottom - lineHeight;
                    }
                    wrapBottom = -1;
                    lineDone = 1;
                    hardBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        // Tags have the form control character, decimal digits, ':'. A tag with no
                        // ':' before the end of the text throws StringIndexOutOfBoundsException.
                        int tagStart = pos - 1;
                        int tagValue = 0;
                        for (; text.charAt(pos) != ':'; pos++) {
                            tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        // Codes 0x13 and 0x1b become a single negative entry in textRuns. Colour
                        // tags are offset by 16383 so drawLayout can tell them apart from font
                        // tags.
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                textRuns[runEnd++] = (short) -(tagValue + 1 + 16383);
                                break;
                            }
                            textRuns[runEnd++] = (short) -(tagValue + 1);
                            spaceWidth = getTextWidth(font = tagFont(tagValue), " ");
                            lineFontHeight = getFontHeight(font);
                            // A font change at the start of a line sets that line's height to the
                            // new font; in the middle of a line, only taller words raise it.
                            if (cursorX == lineStartX) {
                                lineHeight = lineFontHeight;
                            }
                            break;
                        }
                        // Icon size packed as width << 16 | height.
                        int iconSize;
                        switch (tagValue) {
                            case 0:
                                iconSize = 2818091;
                                break;
                            case 1:
                                iconSize = 2818091;
                                break;
                            case 2:
                                iconSize = 2883618;
                                break;
                            case 3:
                                iconSize = 2949153;
                                break;
                            case 4:
                                iconSize = 2818080;
                                break;
                            case 5:
                                iconSize = 3276838;
                                break;
                            case 6:
                                iconSize = 2162723;
                                break;
                            case 7:
                                iconSize = 2424870;
                                break;
                            case 8:
                                iconSize = 3014698;
                                break;
                            case 9:
                                iconSize = 2293795;
                                break;
                            case 10:
                                iconSize = 3211300;
                                break;
                            case 11:
                                iconSize = 2621482;
                                break;
                            case 12:
                                iconSize = 2228262;
                                break;
                            case 13:
                                iconSize = 2097188;
                                break;
                            case 14:
                                iconSize = 2293798;
                                break;
                            case 15:
                                iconSize = 2424866;
                                break;
                            case 16:
                                iconSize = 2621476;
                                break;
                            case 17:
                                iconSize = 2293795;
                                break;
                            case 18:
                                iconSize = 2424868;
                                break;
                            case 19:
                                iconSize = 2097189;
                                break;
                            case 20:
                                iconSize = 2555943;
                                break;
                            case 21:
                                iconSize = 2097186;
                                break;
                            case 22:
                                iconSize = 1966114;
                                break;
                            default:
                                iconSize = 0;
                                break;
                        }
                        // For example, 2818091 is 43 << 16 | 43, giving a 43 by 43 icon. Unknown
                        // ids give 0 by 0.
                        int iconWidth = iconSize >> 16 & 0xffff;
                        int iconHeight = iconSize & 0xffff;
                        // 0x19 is an inline icon that flows like a word. When it overflows the
                        // line, pos goes back to the tag so it starts the next line, unless the
                        // icon is wider than the whole width.
                        if (ch == '\u0019') {
                            itemX = cursorX;
                            if ((cursorX += iconWidth) > rightEdge && width >= iconWidth) {
                                cursorX = itemX;
                                pos = tagStart;
                                lineDone = 1;
                                break;
                            }
                            iconRuns[iconEnd++] = (short) tagValue;
                            iconRuns[iconEnd++] = (short) itemX;
                            iconRuns[iconEnd++] = (short) lineY;
                            iconRuns[iconEnd++] = (short) iconHeight;
                            if (lineHeight < iconHeight) {
                                lineHeight = iconHeight;
                            }
                            lineEndX = cursorX;
                            if (pos == length) {
                                lineDone = 1;
                            }
                            break;
                        }
                        // 0x1c is a floating icon and is only placed at the start of a line;
                        // anywhere else, the line is ended and the tag retried. Left alignment
                        // narrows the wrap area from the left, right alignment narrows it from the
                        // right, and centring gives the icon a line of its own.
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    wrapLeft = iconWidth;
                                    cursorX = iconWidth;
                                    break;
                                case 1:
                                    {
                                        int left = width - iconWidth;
                                        itemX = left;
                                        wrapRight = left;
                                        rightEdge = left;
                                        break;
                                    }
                                case 2:
                                    itemX = (width - iconWidth) / 2;
                                    lineHeight = iconHeight;
                                    lineDone = 1;
                                    hardBreak = 1;
                                    // A centred icon taller than one text line adds extra line
                                    // offsets, so page scrolling can stop inside it.
                                    for (int extra = lineFontHeight; extra < iconHeight; extra += lineFontHeight) {
                                        lineOffsets[lineIndex] = (short) (lineY + extra);
                                        lineIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = cursorX;
                            // Text wraps beside the icon until lineY passes wrapBottom, which
                            // includes a 2 pixel gap.
                            wrapBottom = lineY + iconHeight + 2;
                            iconRuns[iconEnd++] = (short) tagValue;
                            iconRuns[iconEnd++] = (short) itemX;
                            iconRuns[iconEnd++] = (short) lineY;
                            iconRuns[iconEnd++] = (short) iconHeight;
                            iconCenterStart = iconEnd;
                            iconAlignStart = iconEnd;
                            break;
                        }
                        lineDone = 1;
                        hardBreak = 1;
                        pos = tagStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    // Codes 0x14 to 0x16 map to align 0, 1 and 2 (left, right, centre). Leaving
                    // right or centre alignment partway through a line ends that line.
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineDone = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineDone = 1;
                    }
                    break;
                case '\u0017':
                case '\u0018':
                case '\u001a':
                    // Control codes with no tag meaning take no room.
                    break;
                case '\t':
                case ' ':
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    while (pos < length && text.charAt(pos) == ' ') {
                        pos++;
                    }
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastFit = -1;
                        // Scans forward to the next delimiter: space, newline, tab, a tag code
                        // from 19 to 28, or the end of the text. It stops at the last delimiter
                        // that still fits in room.
                        int room = rightEdge - cursorX;
                        int breakAfter = 0;
                        int wrapWidth = wrapRight - wrapLeft;
                        for (; pos <= length; pos++) {
                            int code;
                            if ((code = pos == length ? -1 : text.charAt(pos)) == 32 || code == 10 || code == 9
                                    || code >= 19 && code <= 28 || code == -1) {
                                int measured;
                                if ((measured = getTextWidth(font, text.substring(wordStart, pos))) > room) {
                                    if (lastFit >= 0) {
                                        pos = lastFit;
                                        // A break after a fitted word ends the line only when the
                                        // rest would fit on a fresh line.
                                        if (code == 32 && measured - wordWidth < wrapWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    // A word that doesn't fit here but would fit a full line moves
                                    // to the next line unsplit.
                                    if (room < wrapWidth && measured < wrapWidth) {
                                        pos = wordStart;
                                        lineDone = 1;
                                        break;
                                    }
                                    // Word is wider than the line: split it where it stops fitting.
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int fitWidth = partWidth = getTextWidth(font, text.substring(wordStart, pos));
                                    for (; partWidth < room; partWidth = getTextWidth(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        fitWidth = partWidth;
                                    }
                                    wordWidth = fitWidth;
                                    // If not even one character fits, the line is ended and
                                    // retried, unless it could never fit; in that case one
                                    // character is forced so the loop still makes progress.
                                    if (wordStart == --pos) {
                                        if (partWidth < wrapWidth) {
                                            lineDone = 1;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = getTextWidth(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastFit = pos;
                                wordWidth = measured;
                                if (code != 32) {
                                    // Trailing spaces before a non-space delimiter are excluded
                                    // from the run so they add no width.
                                    while (text.charAt(pos - 1) == ' ') {
                                        pos--;
                                    }
                                    wordWidth = pos > wordStart ? getTextWidth(font, text.substring(wordStart, pos)) : 0;
                                    break;
                                }
                            }
                        }
                        if (lineDone == 0) {
                            itemX = cursorX;
                            lineEndX = cursorX += wordWidth;
                            // Run layout: start, length, x, y, width, height. There is no bounds
                            // check, so textRuns caps a layout at 250 words, lineOffsets at 249
                            // lines, and iconRuns at 23 icons.
                            textRuns[runEnd++] = (short) wordStart;
                            textRuns[runEnd++] = (short) (pos - wordStart);
                            textRuns[runEnd++] = (short) itemX;
                            textRuns[runEnd++] = (short) lineY;
                            textRuns[runEnd++] = (short) wordWidth;
                            textRuns[runEnd++] = (short) lineFontHeight;
                            if (breakAfter != 0) {
                                lineDone = 1;
                            }
                            if (lineHeight < lineFontHeight) {
                                lineHeight = lineFontHeight;
                            }
                        }
                        break;
                    }
            }
            if (pos == length) {
                lineDone = 1;
            }
            if (alignChanged != 0 || lineDone != 0) {
                if (contentWidth < cursorX) {
                    contentWidth = cursorX;
                }
                if (align != 0) {
                    // Right and centre alignment shift every run added since the last alignment
                    // point. Centre rounds half the spare space up; for example, 7 spare pixels
                    // give a shift of 4.
                    int shift = rightEdge - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (runAlignStart < runEnd) {
                        if (textRuns[runAlignStart] >= 0) {
                            textRuns[runAlignStart + 2] += shift;
                            runAlignStart += 6;
                            continue;
                        }
                        runAlignStart++;
                    }
                    for (; iconAlignStart < iconEnd; iconAlignStart += 4) {
                        iconRuns[iconAlignStart + 1] += shift;
                    }
                    if (align == 1) {
                        contentWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    runAlignStart = runEnd;
                    iconAlignStart = iconEnd;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineDone != 0) {
                // Centre every item of the finished line vertically.
                while (runCenterStart < runEnd) {
                    if (textRuns[runCenterStart] >= 0) {
                        // Smaller items are offset by half the height difference so they sit
                        // centred within the tallest item of the line.
                        textRuns[runCenterStart + 3] += (lineHeight - textRuns[runCenterStart + 5]) / 2;
                        runCenterStart += 6;
                        continue;
                    }
                    runCenterStart++;
                }
                for (; iconCenterStart < iconEnd; iconCenterStart += 4) {
                    iconRuns[iconCenterStart + 2] += (lineHeight - iconRuns[iconCenterStart + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = lineFontHeight;
                // Once below a floating icon, the full width is restored; otherwise the next line
                // stays beside the icon.
                if (lineY > wrapBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    wrapLeft = 0;
                    wrapRight = width;
                } else {
                    cursorX = wrapLeft;
                    rightEdge = wrapRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineOffsets[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        // Adds blank lines until the layout clears the last floating icon, so it is never cut off.
        while (lineY <= wrapBottom) {
            lineY += lineFontHeight;
            lineOffsets[lineIndex] = (short) lineY;
            lineIndex++;
        }
        textHeight = lineY;
        runCount = runEnd;
        iconCount = iconEnd;
        lineCount = lineIndex;
        // Searches backward for the first line from which the rest of the text fits in height;
        // maxScrollLine stores that line.
        while (lineIndex > 1) {
            lineIndex--;
            if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        maxScrollLine = lineIndex;
        layoutReady = true;
        showLoading = false;
    }

    /**
     * Draws the last layout from line firstLine at x, y, clipped to viewHeight. Runs are ordered
     * top to bottom, so drawing stops at the first run below the view.
     */
    private static void drawLayout(int font, int x, int y, int firstLine) {
        if (!layoutReady) {
            return;
        }
        int color = GameScreen.canvasGraphics.getColor();
        int baseFont = font;
        int index = 0;
        short top = lineOffsets[firstLine];
        while (index < runCount) {
            if (textRuns[index] >= 0) {
                int rowY;
                if ((rowY = textRuns[index + 3] - top) >= 0 && rowY <= viewHeight - textRuns[index + 5]) {
                    int drawY = rowY + y;
                    int drawX = x + textRuns[index + 2];
                    short start = textRuns[index];
                    drawText(font, currentText.substring(start, start + textRuns[index + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else if (rowY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int tag;
            // A negative entry is a tag: values below 16383 choose a font, where 0 means the base
            // font; higher values set a colour, where 0 restores the colour in effect on entry.
            if ((tag = -textRuns[index] - 1) < 16383) {
                font = tag == 0 ? baseFont : tagFont(tag);
            } else {
                tag -= 16383;
                Graphics target = GameScreen.canvasGraphics;
                int newColor;
                if (tag == 0) {
                    newColor = color;
                } else {
                    switch (tag) {
                        case 1:
                            newColor = 16759603;
                            break;
                        case 2:
                            newColor = 16777147;
                            break;
                        case 3:
                            newColor = 16777215;
                            break;
                        case 4:
                            newColor = 0;
                            break;
                        case 5:
                            newColor = 0;
                            break;
                        case 10:
                            newColor = 8775679;
                            break;
                        case 11:
                            newColor = 15658547;
                            break;
                        case 12:
                            newColor = 16729156;
                            break;
                        case 13:
                            newColor = 4521796;
                            break;
                        case 14:
                            newColor = 1170943;
                            break;
                        case 15:
                            newColor = 15632401;
                            break;
                        case 20:
                            newColor = 16720384;
                            break;
                        default:
                            newColor = 16759603;
                            break;
                    }
                }
                target.setColor(newColor);
            }
            index++;
        }
        for (int icon = 0; icon < iconCount; icon += 4) {
            int rowY;
            // Icons partly above the top are still drawn, and clipped to the text box area.
            if ((rowY = iconRuns[icon + 2] - top) >= -iconRuns[icon + 3] && rowY < viewHeight) {
                int drawX = x + iconRuns[icon + 1];
                short iconId = iconRuns[icon];
                int drawY = rowY + y;
                setClipRect(30, 90, 180, 320 - getFontHeight(0) - 20 - 90);
                switch (iconId) {
                    case 0:
                        drawImageFrame(11, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 1:
                        drawImageFrame(12, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 2:
                        drawImageFrame(13, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 3:
                        drawImageFrame(14, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 4:
                        drawImageFrame(15, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 5:
                        drawImageFrame(16, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 6:
                        drawImageFrame(17, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 7:
                        drawImageFrame(18, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 8:
                        drawImageFrame(19, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 9:
                        drawImageFrame(20, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 10:
                        drawImageFrame(21, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 11:
                        drawImageFrame(22, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 12:
                        drawImageFrame(23, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 13:
                        drawImageFrame(24, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 14:
                        drawImageFrame(25, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 15:
                        drawImageFrame(26, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 16:
                        drawImageFrame(27, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 17:
                        drawImageFrame(28, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 18:
                        drawImageFrame(29, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 19:
                        drawImageFrame(30, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 20:
                        drawImageFrame(31, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 21:
                        drawImageFrame(32, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    case 22:
                        drawImageFrame(33, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                        break;
                    default:
                        break;
                }
                // The full-screen clip is restored after each icon.
                setClipRect(0, 0, 240, 320);
            } else if (rowY >= 0) {
                break;
            }
        }
        GameScreen.canvasGraphics.setColor(color);
    }

    /**
     * Lays out text inside the padding. fitFlags then shrinks the box to its content: 1 and 2
     * horizontally, 4 and 8 vertically (vertically only when fitHeight is 1). Padding is added
     * back to the box afterwards.
     */
    private static void setupTextBox(int font, String text, int x, int y, int width, int height, int padX, int padY, int fitFlags, boolean remember) {
        setScrollLayout(1024, text, width - (padX << 1), height - (padY << 1), true);
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textX = boxX;
        textY = boxY;
        int totalHeight;
        if ((totalHeight = textHeight) < boxHeight) {
            // Text shorter than the box is centred vertically; for example, 40 pixels of text in a
            // 100 pixel box starts 30 pixels down.
            textY = textY + (boxHeight >> 1) - (totalHeight >> 1);
        }
        if (fitFlags != 0) {
            if (fitHeight == 1) {
                int spareHeight = height - (padY << 1) - totalHeight;
                if ((fitFlags & 4) != 0 && (fitFlags & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((fitFlags & 4) != 0) {
                    boxY = textY = boxY + boxHeight - totalHeight;
                    boxHeight = totalHeight;
                } else if ((fitFlags & 8) != 0) {
                    textY = boxY;
                    boxHeight = totalHeight;
                }
            }
            int spareWidth = width - (padX << 1) - contentWidth;
            if ((fitFlags & 1) != 0 && (fitFlags & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if ((fitFlags & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if ((fitFlags & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        boxFont = 1024;
        scrollLine = 0;
    }

    /**
     * Key 2 scrolls one line down and key 4 scrolls one line up, clamped to 0 through
     * maxScrollLine. Returns false when already at a limit.
     */
    private static boolean scrollByLine(int key) {
        if (key == 2 && ++scrollLine > maxScrollLine) {
            scrollLine = maxScrollLine;
            return false;
        }
        if (key == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        return true;
    }

    /**
     * Key 1 pages down to the last line that keeps the current top line in view, moving at least
     * one line. Key 3 pages up by the same rule.
     */
    private static boolean scrollByPage(int key) {
        if (key == 1) {
            for (int line = scrollLine + 1; line < lineCount; line++) {
                if (lineOffsets[line] - lineOffsets[scrollLine] > viewHeight) {
                    line--;
                    if (scrollLine != line) {
                        scrollLine = line;
                    } else {
                        scrollLine++;
                    }
                    return true;
                }
            }
        }
        if (key == 3) {
            if (scrollLine == 0) {
                return false;
            }
            int startLine = scrollLine;
            while (scrollLine > 0) {
                scrollLine--;
                if (lineOffsets[startLine] - lineOffsets[scrollLine] > viewHeight) {
                    scrollLine++;
                    if (startLine == scrollLine) {
                        scrollLine--;
                    }
                    return true;
                }
            }
            scrollLine = 0;
            return true;
        }
        return false;
    }

    /**
     * Runs a modal text entry loop on the calling thread until input is done or the game thread
     * stops. The ticker is turned off while it runs and restored afterwards. maxTextLength is
     * always 8, whatever maxLength is.
     */
    private static String promptInput(String title, String initialText, int maxLength, int mode) {
        nameEntrySoftKey = 101;
        charTable = readBlock(0, 0, 51, null);
        charRangeStart = readBlock(0, 51, 11, null);
        maxTextLength = 8;
        inputText = initialText;
        charIndex = 0;
        inModal = true;
        finished = false;
        lastDigit = -1;
        lastDigitTime = animTime;
        boolean prevTicker = tickerEnabled;
        tickerEnabled = false;
        resetKeys();
        firstFrame = true;
        needsFullRedraw = true;
        while (!finished && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ignored) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            // Waits until the requested frame has been painted, with no newer repaint pending,
            // before the next key pass.
            do {
                keyEvent = false;
                try {
                    Thread.yield();
                }
                catch (Exception ignored) {
                }
            } while (!paintDone || keyEvent);
            firstFrame = false;
        }
        charTable = null;
        charRangeStart = null;
        inModal = false;
        tickerEnabled = prevTicker;
        return inputText;
    }

    /**
     * Integer.MIN_VALUE stays negative, so nextRandom can return a negative value.
     */
    private static int absoluteValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return absoluteValue(random.nextInt());
    }

    private static void showHighScores() {
        loadScores(scoreTable);
        StringBuffer buffer = new StringBuffer();
        // Each of the 10 rows fills strings[119]. Argument 1 comes from the second half of
        // highScores (entries 10 to 19), argument 2 is the name, and argument 3 is the score.
        for (int i = 0; i < 10; ++i) {
            String str;
            str = replaceArg(strings[119], "" + highScores[i + 10], 1);
            str = replaceArg(str, highNames[i], 2);
            str = replaceArg(str, "" + highScores[i], 3);
            buffer.append(str);
        }
        clearScores();
        setupTextBox(1024, buffer.toString(), 30, 90, 180, 320 - getFontHeight(0) - 20 - 90, 0, 0, 8, true);
    }

    private static void updateContinueItem() {
        if (readInt(4) == 0) {
            configShorts[499] = 2;
            configShorts[494] = 0;
        }
        else {
            configShorts[499] = 0;
            configShorts[494] = 1;
        }
    }

    private static void drawBackground() {
        // Two 64-step gradients fill the top 160 pixels, and the rest is filled with the end
        // colour so there is no visible seam.
        fillVerticalGradient(0, 0, 240, 40, 0, 151948, 64);
        fillVerticalGradient(0, 40, 240, 120, 151948, 574453, 64);
        canvasGraphics.setColor(574453);
        canvasGraphics.fillRect(0, 160, 240, 160);
    }

    private static void drawHud() {
        drawBackground();
        if (screenStack[screenDepth] != 9) {
            drawPanelFrame(1);
        }
        if (showHudTitle) {
            canvasGraphics.setColor(0xffffff);
            if (!confirming && screenStack[screenDepth] != 0 && screenStack[screenDepth] != 5) {
                drawText(1024, strings[screenTitle], 120, 10 + getFontHeight(0) / 2, Graphics.TOP | Graphics.HCENTER);
            }
            if (screenStack[screenDepth] == 0) {
                drawImageFrame(0, 120, 10, Graphics.TOP | Graphics.HCENTER, 0);
            }
        }
    }

    private static void clearRunTotals() {
        runMoves = 0;
        runMisses = 0;
        runTime = 0;
        runBestChain = 0;
    }

    private static byte stageCount(int type) {
        int limit;
        switch (type) {
            case 0:
                limit = 20;
                break;
            case 1:
                limit = 20;
                break;
            case 2:
                limit = 20;
                break;
            case 3:
                limit = 1;
                break;
            case 4:
                limit = 1;
                break;
            default:
                limit = 20;
                break;
        }
        return (byte) limit;
    }

    // Stages open in an arcade mode: the highest stage it reached, kept before arcadeEnd, plus one.
    private static byte openStages(int mode) {
        byte state;
        switch (mode) {
            case 0:
                state = progressRecord[arcadeEnd - 6];
                break;
            case 1:
                state = progressRecord[arcadeEnd - 5];
                break;
            case 2:
                state = progressRecord[arcadeEnd - 4];
                break;
            case 3:
                state = progressRecord[arcadeEnd - 3];
                break;
            case 4:
                state = progressRecord[arcadeEnd - 2];
                break;
            default:
                state = progressRecord[arcadeEnd - 1];
                break;
        }
        return (byte) (state + 1);
    }

    private static void resetTurn() {
        turnBusy = false;
        turnDelay = 999;
        turnQueued = false;
        turnHandled = false;
        turnSteps = 0;
    }

    /**
     * Priority 200 starts music: it is ignored when that sound is already the current music, and
     * it stops the current music before replacing it. Sound 15 then plays once with 200, while
     * any other music loops. Any other sound plays once, with the priority looked up from
     * soundPriorities pairs, or 0 when no id matches.
     */
    private static void startSound(int sound, int priority) {
        int with;
        if (priority != 200) {
            // the table holds pairs of id and mapped value
            with = 0;
            for (int j = 0; j < soundPriorities.length; j+=2) {
                if (soundPriorities[j] == sound) {
                    with = soundPriorities[j+1];
                    break;
                }
            }
        } else {
            if (sound == currentMusic) {
                return;
            }
            if (currentMusic > -1) {
                stopIfCurrent(currentMusic);
            }
            currentMusic = sound;
            if (sound==15) {
                with = priority;
                sound = currentMusic;
            } else {
                playSound(currentMusic, priority, 0);
                return;
            }
        }

        playSound(sound, with, 1);
    }

    private static void updateStageLabel() {
        String s = new StringBuffer().append("").append(stageIndex + 1).toString();
        stageLabel = replaceArg(strings[36], s, 1);
    }

    /**
     * Labels rise 8 units per unit of life lost, and stop updating once their life reaches 0.
     */
    private static void decayEffects() {
        for (int j = 0; j < 12; j++)
            if (effectLife[j] > 0) {
                effectLife[j] -= frameDelta;
                effectY[j] -= frameDelta << 3;
            }

    }

    private static void drawEffects(int left, int top) {
        for (int i = 0; i < 12; i++) {
            if (effectLife[i] > 0) {
                // Effect coordinates are fixed point with 12 fractional bits and cells are 24
                // pixels wide, so * 24 >> 12 converts them to pixels. The top value offsets only y.
                drawNumber(effectTypes[i], 23 + (effectX[i] * 24 >> 12), top + (effectY[i] * 24 >> 12), Graphics.TOP | Graphics.HCENTER, false, false);
            }
        }
    }

    private static void setRowTimes(int base, int rowTimeStep, int rowTimeMin) {
        rowTimeStart = base;
        GameScreen.rowTimeStep = rowTimeStep;
        GameScreen.rowTimeMin = rowTimeMin;
    }

    private static void openPauseMenu() {
        int base = inCampaign && playMode != -1 ? 1 : 0;
        int shifts = inCampaign && playMode == -1 ? 1 : 0;
        if (shifts != 0) {
            configShorts[468] = 35;
        } else {
            configShorts[468] = 14;
        }
        configShorts[491] = (short) (base != 0 ? 0 : 2);
        returnToMenu();
    }

    private static void changeMode(int idx) {
        if (currentMusic > -1) {
            stopIfCurrent(currentMusic);
            currentMusic = -1;
        }
        releaseLevel();
        playMode = idx;
        initLevel();
        updateSoftKeys();
    }

    private static void finishItemUse() {
        itemStep = 0;
        addItems(itemCursor, -1);
        resolveCursorMatch();
    }

    /**
     * Cycles forward through the 11 item kinds to the next one whose progressRecord[type + 49] is
     * positive, wrapping past 10. This is guarded by countItems, since otherwise it would
     * recurse forever.
     */
    private static void selectNextItem() {
        if (countItems() > 0) {
            itemCursor=  (byte) (itemCursor + 1);
            if (itemCursor > 10) {
                itemCursor=  0;
            }
            for (byte type = itemCursor; type < 11; type++) {
                if (progressRecord[type + 49] > 0) {
                    itemCursor=  type;
                    return;
                }
            }
            itemCursor=  10;
            selectNextItem();
        }
    }

    /**
     * Mirror of selectNextItem, but it has no guard. If no type in the range 0 to 10 is available
     * it recurses without end, so callers must ensure one exists.
     */
    private static void selectPrevItem() {
        itemCursor=  (byte) (itemCursor - 1);
        if (itemCursor < 0) {
            itemCursor=  10;
        }
        for (byte type = itemCursor; type >= 0; type--) {
            if (progressRecord[type + 49] > 0) {
                itemCursor=  type;
                return;
            }
        }
        itemCursor=  0;
        selectPrevItem();
    }

    /**
     * The cursor wraps on the 8 by 10 board. Each move sets a repeat delay of 100, or 300 when the
     * board is not empty, and marks the board for redraw.
     */
    private static void moveCursor(int dx, int dy) {
        cursorCol = (byte) (cursorCol + dx);
        cursorRow = (byte) (cursorRow + dy);
        if (cursorCol < 0) {
            cursorCol = 7;
        } else if (cursorCol >= 8) {
            cursorCol = 0;
        }
        if (cursorRow < 0) {
            cursorRow = 9;
        } else if (cursorRow >= 10) {
            cursorRow = 0;
        }
        if (swapTimer == 0) {
            updateHighlight();
        }
        actionTimer = 100;
        if (!isEmpty) {
            actionTimer += 200;
        }
        cursorMoved = true;
    }

    /**
     * progressRecord[m] is set only once per item, though types 2 to 5 may be applied again. Optional
     * sounds play first. In mode -1 at most six values are recorded into messageQueue.
     */
    private static void unlockAchievement(int achievement, int text, int sound) {
        bannerSprite = achievement + 11;
        bannerText = text;
        bannerTimer = 1200;
        int m = achievementsEnd - 23 + achievement;
        if (progressRecord[m] == 0 || achievement >= 2 && achievement <= 5) {
            if (sound > -1) {
                switch (sound) {
                    case 0: // '\0'
                        startSound(1, -1);
                        break;

                    case 1: // '\001'
                        startSound(15, 200);
                        break;

                    case 2: // '\002'
                        startSound(18, -1);
                        break;
                }
            }
            progressRecord[m] = 1;
            if (playMode == -1) {
                if (queuedCount < 6) {
                    messageQueue[queuedCount] = bannerText;
                    queuedCount++;
                }
                saveProgress();
            }
        }
    }

    /**
     * The effect amount is the triangular number of count. For example, a count of 4 gives 1 + 2 +
     * 3 + 4 = 10.
     */
    private static void addChainScore(int count, int x, int y) {
        int total = 0;
        for (int i = 0; i < count; i++) {
            total+=i+1;
        }
        addPoints(total,x,y);
    }

    /**
     * Points are amount * 10 and are always added. A floating label is shown only when x is 0 or
     * more, and only when one of the 12 effect slots is free. Otherwise it is silently dropped.
     */
    private static void addPoints(int amount, int x, int y) {
        int value = amount * 10;
        playerScore+=value;
        if (x > -1) {
            for (int i = 0; i < 12; i++) {
                if (effectLife[i] <= 0) {
                    effectX[i] = x;
                    effectY[i] = y;
                    effectLife[i] = 1200;
                    effectTypes[i] = value;
                    break;
                }
            }
        }
    }

    /**
     * Picks the soft-key labels for the current mode. Later rules override earlier ones: the
     * campaign check, the undo backup, the open dialog and finish step 4 come last, so their labels win.
     */
    private static void updateSoftKeys() {
        if (playMode == -1) {
            leftSoftKey = 71;
            rightSoftKey = 70;
            if (slotMode(cursorSlot) == -1) {
                rightSoftKey = 78;
                if (progressRecord[cursorSlot] > 0) {
                    rightSoftKey = -1;
                }
            }
            if (finaleState == 2) {
                rightSoftKey = -1;
            }
        } else if (playMode == -2) {
            rightSoftKey = 72;
            leftSoftKey = 73;
        } else if (playMode == -3) {
            rightSoftKey = 74;
            leftSoftKey = 73;
        } else if (playMode == -4) {
            rightSoftKey = -1;
            leftSoftKey = 71;
        } else if (playMode == -5) {
            rightSoftKey = -1;
            leftSoftKey = 71;
        } else if (playMode == -6) {
            rightSoftKey = -1;
            leftSoftKey = 71;
        } else {
            rightSoftKey = 75;
            leftSoftKey = 71;
            if (gameState == 1 && itemStep > 0) {
                rightSoftKey = 76;
                leftSoftKey = 73;
            }
            if (countItems() == 0) {
                rightSoftKey = -1;
            }
        }
        if (!inCampaign) {
            rightSoftKey = -1;
        }
        if (playMode == 2) {
            if (backupCount == -1) {
                rightSoftKey = -1;
            } else {
                rightSoftKey = 77;
            }
        }
        if (dialogShown && dialogOpen) {
            rightSoftKey = 79;
        }
        if (finishStep == 4) {
            rightSoftKey = 80;
            leftSoftKey = 81;
        }
    }

    private static void drawFrame(int x, int y) {
        int img = 0;
        int pos = Graphics.TOP | Graphics.RIGHT;
        int off = Graphics.BOTTOM | Graphics.RIGHT;
        int bax = y - 5;
        int img2 = 73;
        int img3 = 74;
        if (playMode == 5) {
            img2 = 76;
            img3 = 77;
            bax = y - 25;
        }
        for (int i = 23; i < 168; i += 3) {
            drawImageFrame(img2, i, bax, Graphics.TOP | Graphics.LEFT, 0);
        }
        drawImageFrame(img3, 23, bax, Graphics.TOP | Graphics.LEFT, 0);
        drawImageFrame(img3, 216, bax, Graphics.TOP | Graphics.RIGHT, 4);
        for (int i = 23; i < 216; i++) {
            drawImageFrame(75, i, y + 241 + 16 + 1 + 5, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        for (int i = 0; i < 2; i++) {
            int j = 23;
            int l = y - 5;
            if (playMode == 5) {
                l = y - 25;
            }
            int k1 = y + 241 + 16 + 1 + 5;
            if (i == 1) {
                img = 4;
                j += 193;
                pos = Graphics.TOP | Graphics.LEFT;
                off = Graphics.BOTTOM | Graphics.LEFT;
            }
            int k = l + 23;
            for (int l1 = k; l1 < k1 - 27; l1++) {
                drawImageFrame(70, j, l1, pos, img);
            }
            drawImageFrame(71, j, l, pos, img);
            drawImageFrame(72, j, k1, off, img);
        }
    }

    private static void drawNextRow(int x, int y) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 8; j++) {
                // Each of the eight preview slots appears once the used timer exceeds (j + 1) / 9
                // of the score. For example, with a score of 900, slot 0 shows once more than 100
                // has been spent. Mode 1 instead shows a row when exploded or stuck allows it.
                // The second pass, i == 1, runs only when both exploded and stuck are set, and
                // it draws the alternate tile frames.
                if ((rowTime - timer > (j + 1) * (rowTime / 9) && playMode != 1) || (playMode == 1 && (exploded && i == 0 || stuck && (rowTime - timer > (j + 1) * (rowTime / 9))))) {
                    if (playMode != 2) {
                        int img2 = 201;
                        if (rowsLeft == 0) {
                            img2 = 78;
                        } else if (nextRow[j] >= 6) {
                            img2 = 166 + (nextRow[j] - 6);
                            if ((playMode == 1 && stuck && !exploded) || i == 1) {
                                img2 += 11;
                            }
                        } else {
                            img2 += nextRow[j];
                            if ((playMode == 1 && stuck && !exploded) || i == 1) {
                                img2 += 6;
                            }
                        }
                        drawImageFrame(img2, 23 + 1 + j * 24, y, Graphics.TOP | Graphics.LEFT, 0);
                    }
                }
            }
            if (!exploded || !stuck) {
                break;
            }
        }
    }

    private static void drawQueuedRow(int x, int y) {
        for (int i = 0; i < 8; i++) {
            if (barTime - timeLeft > (i + 1) * (barTime / 9)) {
                int img = 201 + queuedRow[i];
                drawImageFrame(img, 23 + 1 + i * 24, y, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }

    /**
     * Draws n as digit images anchored at the right edge and returns the x where the leftmost
     * digit ends. Anchors TOP | LEFT and TOP | HCENTER first measure the total width and move x so
     * the text starts or centres there. An extra 4-pixel gap is added after every third digit, and
     * "fixedWidth" uses a fixed 12-pixel digit width. Zero is drawn as a single digit. Negative n is not
     * handled, because n % 10 would give a negative frame.
     */
    private static int drawNumber(int n, int x, int y, int anchor, boolean lit, boolean fixedWidth) {
        int count = 0;
        int width = 0;
        byte n2 = 0;
        if (anchor == (Graphics.TOP | Graphics.LEFT) || anchor == (Graphics.TOP | Graphics.HCENTER)) {
            // This measuring pass must apply the same spacing rules as the drawing loop below, or
            // the left and centre anchors will drift.
            int n3 = n;
            if (n == 0) {
                width += 12;
            } else {
                while (n3 != 0) {
                    n2++;
                    if (n2 == 4) {
                        width += 4;
                        n2 = 0;
                    }
                    int value = n3 % 10 + 34;
                    n3 /= 10;
                    if (fixedWidth) {
                        width += 12;
                    } else {
                        width += getImageWidth(value);
                    }
                }
            }
            if (anchor == (Graphics.TOP | Graphics.LEFT)) {
                x += width;
            } else {
                x += width >> 1;
            }
            n2 = 0;
        }
        if (n == 0) {
            if (lit) {
                drawImageFrame(44, x, y, Graphics.TOP | Graphics.RIGHT, 0);
            } else {
                drawImageFrame(34, x, y, Graphics.TOP | Graphics.RIGHT, 0);
            }
            count = -12;
        } else {
            while (n != 0) {
                n2++;
                if (n2 == 4) {
                    count -= 4;
                    n2 = 0;
                }
                int value = n % 10 + 34;
                if (lit) {
                    value += 10;
                }
                drawImageFrame(value, x + count, y, Graphics.TOP | Graphics.RIGHT, 0);
                n /= 10;
                if (fixedWidth) {
                    count -= 12;
                } else {
                    count -= getImageWidth(value);
                }
            }
        }
        return x + count;
    }

    /**
     * Called once per tick. When turnCountdown reaches 0 the scroll direction flips and the mode
     * toggles between 0 and 1, each with its own score parameters. For example, in mode 0 with
     * rowsPushed 20 the score is 2000 - 20 * 10 = 1800, which clears the floor of 1700. Mode 1
     * uses a step of 0, so its score is always 5000. When specialCountdown reaches 0, one random column
     * gets a special tile.
     */
    private static void prepareNextRow() {
        int blockIndex = -1;
        specialCountdown--;
        turnCountdown--;
        if (turnCountdown == 0) {
            /* Next mode
             */
            gravityDown = !gravityDown;
            if (playMode == 1) {
                checkMoves = false;
                playMode = 0;
                setRowTimes(2000, 10, 1700);
                rowTime = rowTimeStart - (rowsPushed * rowTimeStep);
                if (rowTime < rowTimeMin) {
                    rowTime = rowTimeMin;
                }
                timer = rowTime;
                restoreRush = true;
            } else {
                checkMoves = true;
                playMode = 1;
                setRowTimes(5000, 0, 100);
                rowTime = rowTimeStart - (rowsPushed * rowTimeStep);
                if (rowTime < rowTimeMin) {
                    rowTime = rowTimeMin;
                }
                timer = rowTime;
                restoreRush = false;
            }
            rollTurnCountdown();
            startFalls();
        }
        if (specialCountdown == 0) {
            // create a new tile
            blockIndex = nextRandom() % 8;
            rollSpecialCountdown();
        }
        for (int i = 0; i < 8; i++) {
            if (i == blockIndex) {
                int newColor = 0;
                do {
                    // The special tile's colour is 6 or higher. About one in (specialKinds - 5)
                    // rolls gives 6 plus a gem colour; the rest give 11 plus the roll.
                    // specialKinds must therefore be above 5, and colorCount must be positive, or
                    // the modulo throws. In mode 1 the loop rerolls any colour that would map to
                    // frame 175.
                    int color = nextRandom() % (specialKinds - 5);
                    if (color == 0) {
                        color = (nextRandom() % colorCount) + 6;
                    } else {
                        color = color + 5 + 6;
                    }
                    nextRow[i] = (byte) color;
                    newColor = color;
                } while (playMode == 1 && newColor - 6 + 166 == 175);
            } else {
                byte below = boardCells[i + 72];
                // Ordinary tiles are biased toward neighbours. With a 20% chance a tile copies a
                // plain block sitting in the same column of the bottom row. With a further 20%
                // chance it copies the plain tile to its left. Otherwise it gets a fresh random
                // colour in the range 0 to colorCount - 1.
                byte chance = (byte) (nextRandom() % 100);
                if (below > -1 && blockTypes[below] < 6 && chance < 20) {
                    nextRow[i] = blockTypes[below];
                } else if (i > 0 && nextRow[i - 1] < 6 && chance >= 20 && chance < 40) {
                    nextRow[i] = nextRow[i - 1];
                } else {
                    nextRow[i] = (byte) (nextRandom() % colorCount);
                }
            }
        }
    }

    private static void randomizeQueue() {
        for (int i = 0; i < 8; i++) {
            queuedRow[i] = (byte) (nextRandom() % colorCount);
        }
    }

    /* Shift the board either direction,
     * depending on which way we're scrolling.
     * Then create a row of new tiles.
     */
    private static void pushRow(boolean spawn) {
        if (gravityDown) {
            for (int i = 0; i < 80; i++) {
                if (boardCells[i] > -1) {

                    if (i - 8 < 0) {
                        gameState = 2;
                        timer = 1000;
                        resetTurn();
                        if (spawn) {
                            startSound(9, -1);
                        }
                        return;
                    }
                    boardCells[i - 8] = boardCells[i];
                    // Positions are fixed point with 12 fractional bits, so 0x1000 is one whole
                    // cell. Here it moves the block up one row to match its new board index.
                    blockY[boardCells[i]] -= 0x1000;
                    boardCells[i] = -1;
                }
            }
        } else {
            for (int i = 79; i >= 0; i--) {
                if (boardCells[i] > -1) {
                    if (i + 8 > 79) {
                        gameState = 2;
                        timer = 1000;
                        resetTurn();
                        if (spawn) {
                            startSound(9, -1);
                        }
                        return;
                    }
                    boardCells[i + 8] = boardCells[i];
                    blockY[boardCells[i]] += 0x1000;
                    boardCells[i] = -1;
                }
            }
        }
        if (spawn) {
            startSound(4, -1);
        }
        byte n2 = 0;
        byte n3 = 0;
        // The new row is built from nextRow. Entries below zero are skipped, so n3 counts only the
        // blocks actually created. Each block gets the next free slot after blockCount, and its
        // column is n2 as a fixed-point x. Upward scrolling spawns at row 9 (y 0x9000, indices 72
        // to 79); otherwise blocks spawn at row 0.
        for (byte i = blockCount; i < blockCount + 8; i++) {
            if (nextRow[n2] > -1) {
                byte index = (byte) (blockCount + n3);
                blockTypes[index] = nextRow[n2];
                blockFlags[index] = 0;
                blockX[index] = n2 << 12;
                if (gravityDown) {
                    blockY[index] = 0x9000;
                    boardCells[n2 + 72] = index;
                } else {
                    blockY[index] = 0;
                    boardCells[n2] = index;
                }
                n3++;
            }
            n2++;
        }
        blockCount += n3;
        // blockCount is capped at 80, but an index of blockCount plus n3 can still reach 87 during
        // the loop. The block arrays must therefore hold at least that many entries.
        if (blockCount > 80) {
            blockCount = 80;
        }
    }

    /**
     * Prompts for a name and inserts the score into a table of 10 entries. The table stores five
     * int columns and two String columns, at offsets k * 10. Lower entries shift down by one, and
     * the 10th entry drops out. A score equal to an existing entry ranks below it. The file is
     * saved only when the score placed.
     */
    private static void saveScore(int table, int score, boolean campaignScore) {
        String rname = "";
        rname = promptInput(strings[100], rname, 101, 8);
        int selectedIndex = -1;
        int score2 = score;
        int diff = table;
        if (GameScreen.loadedTable != diff || highScores == null) {
            loadScores(diff);
        }
        // highScores and highNames are reloaded when the table differs, so this must run
        // after loadScores has filled them.
        for (int i = 0; i < 10; i++) {
            if (score2 <= highScores[i]) {
                continue;
            }
            for (int j = 8; j >= i; j--) {
                for (int k = 0; k < 5; k++) {
                    highScores[j + 1 + k * 10] = highScores[j + k * 10];
                }

                for (int k = 0; k < 2; k++) {
                    highNames[j + 1 + k * 10] = highNames[j + k * 10];
                }
            }

            highScores[i + 10 * 0] = score2;
            highScores[i + 10 * 1] = i;
            highScores[i + 10 * 2] = 0;
            highScores[i + 10 * 3] = (int) (System.currentTimeMillis() / 1000L);
            highScores[i + 10 * 4] = 0;
            highNames[i] = rname;
            highNames[i + 10] = "";
            selectedIndex = i;
            break;
        }
        if (selectedIndex >= 0) {
            int next = 1;
            int last = -1;
            // Rank numbers go in column 1. An entry shares the previous rank only when its score
            // ties and its column 4 is non-zero. Otherwise its rank is its 1-based position.
            for (int i = 0; i < 10; i++) {
                if (highScores[i] == last && highScores[i + 10 * 4] != 0) {
                    highScores[i + 10] = next;
                } else {
                    highScores[i + 10] = i + 1;
                    next = i + 1;
                    last = highScores[i];
                }
            }

            saveScores();
        }
        pendingScreen = 5;
        if (campaignScore) {
            scoreTable = 6;
            offerReplay = false;
        } else {
            scoreTable = playMode;
            offerReplay = true;
        }
        if (!inCampaign || campaignScore) {
            leaving = true;
        } else {
            backToMap = true;
        }
    }

    private static void advanceArcadeStage(int slot, int mode) {
        if (inCampaign && progressRecord[slot] == -1) {
            progressRecord[slot] = 0;
        }
        // Advances only while the stored level equals stageIndex and is below the slot limit for
        // mode minus 1. Types 3 and 4 have a limit of 1, so they never advance.
        if (!inCampaign && stageIndex == progressRecord[slot] && progressRecord[slot] < stageCount(mode) - 1) {
            progressRecord[slot]++;
            saveProgress();
        }
    }

    /**
     * The board counts as playable only while some filled cell belongs to a region of three or
     * more. When none is left, mode 1 sets stuck instead of ending, and also zeroes timer if
     * rowsLeft is 0. Every other mode goes to gameState 2 with timer 1000 and a reset turn.
     */
    private static void checkStuck() {
        stuck = false;
        boolean alive = false;
        for (int i = 0; i < 80; i++) {
            byte col = (byte) (i % 8);
            byte row = (byte) (i / 8);
            if (isCellFilled(col, row)) {
                int n4 = countRegion(col, row, true);
                if (n4 >= 3) {
                    alive = true;
                    break;
                }
            }
        }

        /* No group of three or more is left on the board. */
        if (!alive) {
            if (playMode == 1) {
                stuck = true;
                if (rowsLeft == 0) {
                    timer = 0;
                }
            } else {
                gameState = 2;
                timer = 1000;
                resetTurn();
            }
        }
    }

    /**
     * Bounds-checked lookup on the 8-column by 10-row board, whose flat index is col + row * 8.
     * Coordinates outside the board read as empty, so neighbour scans can probe past the edges
     * without their own range checks.
     */
    private static boolean isCellFilled(byte col, byte row) {
        if (col < 0 || col >= 8 || row < 0 || row >= 10) {
            return false;
        }
        if (boardCells[col + (row << 3)] > -1) {
            return true;
        } else {
            return false;
        }
    }

    // Flood fill from the given cell; marks the reached cells in blockIds and returns their count.
    private static int countRegion(byte col,byte row,boolean sameType) {
      // Board is 8 columns by 10 rows, 80 cells; a cell index is col + row*8, so cell 19 is column
      // 3, row 2.
      int count = 0;
      for (int cell = 0; cell < 80; cell ++) {
        blockIds[cell] = -1;
      }
      // boardCells holds a block number or -1 for empty; the type is looked up through the block,
      // so the start cell must be filled or this indexes with -1.
      byte type = blockTypes[boardCells[col + (row << 3)]];
      // In blockIds, -1 means not reached, 0 means reached but not yet expanded, 1 means expanded
      // and counted.
      blockIds[col + (row << 3)] = 0;
      // A special block stands alone and becomes the center of its effect
      if (type >= 6 && sameType) {
        centerX = col;
        centerY = row;
        return 1;
      }
      boolean grew = true;
      // Repeats full passes until a pass adds nothing; a cell is counted exactly once, when it
      // turns from 0 to 1.
      while (grew) {
        grew = false;
        for (int cell = 0; cell < 80; cell ++) {
          if (blockIds[cell] == 0) {
            for (int dir = 0; dir < 4; dir ++) {
              boolean valid = false;
              int next;
              switch (dir) {
                case 0 :
                  next = cell - 8;
                  if (next >= 0) {
                    valid = true;
                  }
                  break;
                case 1 :
                  next = cell + 8;
                  if (next < 80) {
                    valid = true;
                  }
                  break;
                case 2 :
                  next = cell + 1;
                  // Moving right from the last column wraps to column 0 of the next row, which the
                  // modulo check rejects; e.g. 15+1=16 gives 16%8==0.
                  if (next % 8 != 0 && next < 80) {
                    valid = true;
                  }
                  break;
                default :
                  next = cell - 1;
                  // Moving left from column 0 gives a previous-row cell in column 7; -1 % 8 is -1
                  // in Java, so the >= 0 test is what rejects cell 0.
                  if (next % 8 != 7 && next >= 0) {
                    valid = true;
                  }
                  break;
              }
              // With sameType false every filled neighbour joins, so the region is the whole
              // connected group of blocks.
              if (valid && blockIds[next] < 0 && boardCells[next] > -1 && (blockTypes[boardCells[next]] == type || ! sameType)) {
                blockIds[next] = 0;
                grew = true;
              }
            }
            blockIds[cell] = 1;
            count ++;
          }
        }
      }
      return count;
    }

    /**
     * Removes every cell marked in blockIds by countRegion or markTargets and returns how many
     * were removed, including those removed by chained special effects.
     */
    private static int removeMarked(int mode) {
      int removed = 0;
      for (int cell = 0; cell < 80; cell ++) {
        if (blockIds[cell] > -1) {
          byte type = blockTypes[boardCells[cell]];
          // blockIds is read before any recursive call rewrites it, so the loop keeps its marks
          // only up to the first special block at the center.
          removeGem(cell,mode);
          removed ++;
          if (type >= 6) {
            byte col = (byte) (cell%8);
            byte row = (byte) (cell/8);
            if (col == centerX && row == centerY) {
              // Block types 6 and up map to effect numbers 166 and up; type 6 gives 166, type 15
              // gives 175.
              int effect = type - 6 + 166;
              if (effect == 175) {
                startSound(10,-1);
                freezeTimer = 3000;
                break;
              }
              if (effect == 176) {
                startSound(6,-1);
                swapTimer = 600;
                // Here blockIds is reused as a pairing table: -1 unpaired, otherwise the partner
                // cell, or the cell itself when it found no partner.
                for (int k = 0; k < 80; k ++) {
                  blockIds[k] = -1;
                }
                // Pair up the blocks and swap the types and flags of each pair
                for (byte first = 0; first < 80; first ++) {
                  if (boardCells[first] >= 0 && blockIds[first] == -1) {
                    boolean paired = false;
                    // Pairs each filled unpaired cell with the first later-found unpaired filled
                    // cell, so an odd count leaves one block unchanged.
                    for (byte second = 0; second < 80; second ++) {
                      if (boardCells[second] < 0 || blockIds[second] != -1 || second == first) {
                        continue;
                      }
                      blockIds[first] = second;
                      blockIds[second] = first;
                      byte firstBlock = boardCells[first];
                      byte secondBlock = boardCells[second];
                      byte swap = blockTypes[firstBlock];
                      blockTypes[firstBlock] = blockTypes[secondBlock];
                      blockTypes[secondBlock] = swap;
                      swap = blockFlags[firstBlock];
                      blockFlags[firstBlock] = blockFlags[secondBlock];
                      blockFlags[secondBlock] = swap;
                      paired = true;
                      break;
                    }
                    if (! paired) {
                      blockIds[first] = first;
                    }
                  }
                }
                break;
              }
              if (effect == 173 || effect == 174) {
                startSound(8,-1);
              }
              if (effect <= 172) {
                startSound(9,-1);
                blastTimer = 550;
                for (int k = 0; k < 80; k ++) {
                  if (boardCells[k] > -1) {
                    // Remembers the type of every filled cell before the chained removal so the
                    // cells emptied by it can keep their old type afterwards.
                    clearedTypes[k] = blockTypes[boardCells[k]];
                  } else {
                    clearedTypes[k] = -1;
                  }
                }
              }
              int nextMode = 2;
              if (effect <= 172) {
                nextMode = -1;
              }
              // Overwrites blockIds with the effect's targets before recursing, which is why every
              // branch then breaks out of the outer loop.
              markTargets(effect,col,row);
              removed += removeMarked(nextMode);
              if (effect <= 172) {
                for (int k = 0; k < 80; k ++) {
                  // Keeps the remembered type only on cells the effect emptied; cells still filled
                  // or never filled are reset to -1.
                  if (boardCells[k] > -1 || clearedTypes[k] <= -1) {
                    clearedTypes[k] = -1;
                  }
                }
              }
              break;
            }
          }
        }
      }
      dropPending = true;
      return removed;
    }

    // Marks in blockIds the cells hit by a special block's effect.
    private static void markTargets(int effect,byte col,byte row) {
      for (int cell = 0; cell < 80; cell ++) {
        blockIds[cell] = -1;
      }
      // Effects 166 to 171 each hit one colour, 172 a disc of radius 3, 173 the center row, 174
      // the center row and column; others mark nothing.
      switch (effect) {
        case 166 :
        case 167 :
        case 168 :
        case 169 :
        case 170 :
        case 171 :
          {
            int color = effect - 166;
            for (int cell = 0; cell < 80; cell ++) {
              if (boardCells[cell] >= 0 && blockTypes[boardCells[cell]] == color) {
                blockIds[cell] = 1;
              }
            }
            return;
          }
        case 172 :
          for (int cell = 0; cell < 80; cell ++) {
            if (boardCells[cell] >= 0) {
              int x = cell%8;
              int y = cell/8;
              // Squared distance up to 9 keeps cells within 3 of the center, e.g. offset (2,2)
              // gives 8 and is kept, (3,1) gives 10 and is not.
              if ((x-col)*(x-col)+(y-row)*(y-row) <= 9) {
                blockIds[cell] = 1;
              }
            }
          }
          return;
        case 173 :
          for (int cell = 0; cell < 80; cell ++) {
            if (boardCells[cell] >= 0 && cell/8 == row) {
              blockIds[cell] = 1;
            }
          }
          return;
        case 174 :
          for (int cell = 0; cell < 80; cell ++) {
            if (boardCells[cell] >= 0 && (cell%8 == col || cell/8 == row)) {
              blockIds[cell] = 1;
            }
          }
          break;
        default :
          break;
      }
    }

    private static void startFalls() {
      dropPending = false;
      if (gravityDown) {
        // Scans in the opposite order for each direction so a block is tested against the
        // neighbour row before that row is handled in the same pass.
        for (int cell = 79; cell >= 0; cell --) {
          if (boardCells[cell] > -1 && cell + 8 < 80 && boardCells[cell + 8] == -1) {
            addFlag(boardCells[cell],1);
            boardCells[cell] = -1;
            falling = true;
          }
        }
      } else {
        for (int cell = 0; cell <= 79; cell ++) {
          if (boardCells[cell] > -1 && cell - 8 >= 0 && boardCells[cell - 8] == -1) {
            addFlag(boardCells[cell],1);
            boardCells[cell] = -1;
            falling = true;
          }
        }
      }
      gapCheck = true;
    }

    private static void clearArea(int cell,int flag) {
      // Flood fills from the cell over all connected filled cells regardless of type, then empties
      // them.
      countRegion((byte) (cell%8),(byte) (cell/8),false);
      for (int k = 0; k < 80; k ++) {
        if (blockIds[k] > -1) {
          addFlag(boardCells[k],(byte) flag);
          boardCells[k] = -1;
        }
      }
      pulling = true;
      gapCheck = true;
    }

    // Quicksort of blockIds[from..to) by block position for the given direction.
    private static void sortRange(int from,int to,int dir) {
      // Ranges of fewer than two entries are already sorted and end the recursion.
      if (to > from + 1) {
        int pivot;
        // Directions 0 and 3 compare by y, 1 and 2 by x; 0 and 2 put larger positions first, 1 and
        // 3 smaller ones first.
        if (dir != 0 && dir != 3) {
          pivot = blockX[blockIds[from]];
        } else {
          pivot = blockY[blockIds[from]];
        }
        int low = from + 1;
        int high = to;
        // Entries before low belong on the pivot side; entries from high on belong after it; each
        // swap shrinks the gap by one.
        while (low < high) {
          if (dir == 0 && blockY[blockIds[low]] >= pivot || dir == 1 && blockX[blockIds[low]] <= pivot || dir == 2 && blockX[blockIds[low]] >= pivot
              || dir == 3 && blockY[blockIds[low]] <= pivot) {
            low ++;
            continue;
          }
          high --;
          swapIds(low,high);
        }
        low --;
        // Moves the pivot between the two partitions before sorting each side.
        swapIds(low,from);
        sortRange(from,low,dir);
        sortRange(high,to,dir);
      }
    }

    private static void swapIds(int first,int second) {
      byte swap = blockIds[first];
      blockIds[first] = blockIds[second];
      blockIds[second] = swap;
    }

    private static void placeCell(byte block,int col,int row) {
      // Positions are kept in 20.12 fixed point, so column 3 becomes 3<<12 = 12288.
      blockX[block] = col << 12;
      blockY[block] = row << 12;
      boardCells[col + (row << 3)] = block;
      removeFlag(block,1);
      removeFlag(block,2);
      removeFlag(block,4);
    }

	private static void updateHighlight() {
      if (gameState != 1) {
        return;
      }
      for (byte block = 0; block < blockCount; block ++) {
        removeFlag(block,8);
      }
      // Flags bit 8 as highlight; it is cleared on every block first so stale highlight never
      // stays.
      if (isCellFilled(cursorCol,cursorRow)) {
        int size = countRegion(cursorCol,cursorRow,true);
        byte type = blockTypes[boardCells[cursorCol + (cursorRow << 3)]];
        // Groups of fewer than three ordinary blocks are not highlighted, but matchedCount still
        // records their size.
        if (size >= 3 || type >= 6) {
          highlightMarked();
        }
        if (type >= 6) {
          int effect = type - 6 + 166;
          markTargets(effect,cursorCol,cursorRow);
          highlightMarked();
        }
        matchedCount = (byte) size;
      }
	}

    private static void highlightMarked() {
      for (int cell = 0; cell < 80; cell ++) {
        if (blockIds[cell] > -1) {
          byte block = boardCells[cell];
          addFlag(block,8);
        }
      }
    }

    /**
     * blockFlags is a bit set; adding or subtracting only after testing the bit keeps other bits
     * intact when a flag is set twice or cleared when absent.
     */
    private static void addFlag(int block,int flag) {
      if ((blockFlags[block] & flag) == 0) {
        blockFlags[block] += flag;
      }
    }

    private static void removeFlag(int block,int flag) {
      if ((blockFlags[block] & flag) != 0) {
        blockFlags[block] -= flag;
      }
    }

    private static boolean hasFlag(int block,int flag) {
      if ((blockFlags[block] & flag) != 0) {
        return true;
      }
      return false;
    }

    private static void rollSpecialCountdown() {
      // Gives a value in specialGapMin..specialGapMax inclusive, e.g. 2 and 5 give range 4 and results 2 to
      // 5, provided nextRandom is non-negative.
      int range = specialGapMax - specialGapMin + 1;
      specialCountdown = nextRandom() % range + specialGapMin;
    }

    private static void rollTurnCountdown() {
      if (turnGapMin != -1) {
        int range = turnGapMax - turnGapMin + 1;
        turnCountdown = nextRandom() % range + turnGapMin;
        return;
      }
      // A turnGapMin of -1 disables the counter by using a value large enough never to be reached.
      turnCountdown = 999999;
    }

    private static void drawRewards(int x,int y) {
      if (rewarding) {
        int leftCount = stars-starsBefore;
        int rightCount = progressRecord[48]-coinsBefore;
        starsFlownBefore = starsFlown;
        coinsFlownBefore = coinsFlown;
        starsFlown = coinsFlown = 0;
        for (int k = 0; k < leftCount+rightCount; k ++) {
          // Each item starts later by an equal share of the 1000 timer span, then progress is
          // doubled onto a 0..2000 scale; e.g. 4 items start 200 apart.
          int progress = timer - k*(1000/(leftCount+rightCount+1));
          progress <<= 1;
          if (k < leftCount) {
            if (progress > 0 && progress < 2000) {
              drawWave(93,Graphics.VCENTER | Graphics.LEFT,x - 9,y,starX,starY,progress,2000,k,6);
            } else if (progress > 0) {
              starsFlown ++;
            }
          } else if (progress > 0 && progress < 2000) {
            drawWave(3,Graphics.VCENTER | Graphics.RIGHT,x + 9,y,coinX,coinY,progress,2000,k,6);
          } else if (progress > 0) {
            coinsFlown ++;
          }
          // Once the last item has arrived, timer is pinned at 2000 so the run ends.
          if (k == leftCount+rightCount-1 && progress >= 2000) {
            timer = 2000;
          }
        }
        // Counts of arrived items are compared with the previous frame to start the flash timers
        // when a new one lands.
        if (starsFlown > starsFlownBefore) {
          starFlash = 60;
        }
        if (coinsFlown > coinsFlownBefore) {
          coinFlash = 60;
        }
      }
    }

    // Draws one animated sprite flying from (fromX, fromY) to (toX, toY) along a wavy path.
    private static void drawWave(int sprite,int anchor,int fromX,int fromY,int toX,int toY,int step,int total,int index,int frames) {
      // Each item gets its own angle on a 512-entry sine table, stepping 70 entries per index.
      int angle = index*70%512;
      int waveX = sineTable[angle]*2600>>14;
      int cosAngle = angle+128;
      if (cosAngle > 511) {
        // Wraps past the table end by subtracting 512, so 560 becomes 48.
        cosAngle -= 512;
      }
      int waveY = sineTable[cosAngle]*2600>>14;
      // Progress is scaled to 0..255 in 16.16 fixed point, which covers the first half of the
      // 512-entry table, so the wave swells and falls back to zero at both ends.
      int phase = (step<<16)/total*255>>16&0xff;
      int offsetX = waveX*sineTable[phase] / 750000;
      int offsetYWave = waveY*sineTable[phase] / 750000;
      int drawX = ((step<<16)/total*(toX-fromX)>>16) + fromX + offsetX;
      int drawY = ((step<<16)/total*(toY-fromY)>>16) + fromY + offsetYWave;
      drawImageFrame(sprite+(animTime+index*200)/90%frames,drawX,drawY,anchor,0);
    }

	private static void drawTopBar() {
      boolean flashPoints = false;
      int points = progressRecord[48];
      int moves = stars;
      boolean isBattle = false;
      if (playMode == -4 || playMode == -5 || playMode == -6) {
        isBattle = true;
      }
      if (isBattle) {
        points = coinsShown;
      }
      if (rewarding && ! isBattle) {
        points = coinsBefore+coinsFlown;
        moves = starsBefore+starsFlown;
      }
      if (gateOpening) {
        moves = starsBefore+starsFlown;
      }
      points *= 10;
      if (coinFlash > 0 && ! gateOpening) {
        flashPoints = true;
      }
      coinX = drawNumber(points,236,4,Graphics.TOP | Graphics.RIGHT,flashPoints,false)-2;
      coinY = 11;
      drawImageFrame(2,coinX,coinY,Graphics.VCENTER | Graphics.RIGHT,0);
      boolean flashMoves = false;
      if (starFlash > 0 && ! gateOpening) {
        flashMoves = true;
      }
      drawNumber(moves,22,4,Graphics.TOP | Graphics.LEFT,flashMoves,false);
      starX = 2;
      starY = 11;
      drawImageFrame(1,starX,starY,Graphics.VCENTER | Graphics.LEFT,0);
      int slot = 0;
      // Centres the row of 21-pixel slots on x=120; e.g. 5 slots start at 120-2*21 = 78.
      int start = 120-(shopTable[0]>>1)*21;
      int left = start-5;
      int right = start+(shopTable[0]-1)*21+5;
      int frameOffset = 0;
      if (playMode != -1) {
        frameOffset = 2;
      }
      for (int px = left; px < right; px += 10) {
        drawImageFrame(60+frameOffset,px,1,Graphics.VCENTER | Graphics.LEFT,0);
        drawImageFrame(60+frameOffset,px,25,Graphics.VCENTER | Graphics.LEFT,0);
      }
      for (int px = 0; px < 240; px += 10) {
        drawImageFrame(60+frameOffset,px,29,Graphics.VCENTER | Graphics.LEFT,0);
      }
      drawImageFrame(59+frameOffset,left,13,Graphics.VCENTER | Graphics.RIGHT,0);
      drawImageFrame(59+frameOffset,right,13,Graphics.VCENTER | Graphics.LEFT,4);
      for (byte b = 0; b < shopTable[0]; b ++) {
        if (playMode == -1) {
          drawImageFrame(67,start+slot*21,13,Graphics.HCENTER | Graphics.VCENTER,0);
        } else {
          drawImageFrame(66,start+slot*21,13,Graphics.HCENTER | Graphics.VCENTER,0);
        }
        slot ++;
      }
      int item = 0;
      for (byte kind = 0; kind < 11; kind ++) {
        // progressRecord 49..59 hold the counts of the 11 item kinds; each kind is drawn as its count
        // of icons after the slot background.
        for (byte n = 0; n < progressRecord[kind+49]; n ++) {
          drawImageFrame(kind+166,start+item*21,13,Graphics.HCENTER | Graphics.VCENTER,0);
          item ++;
        }
      }
    }

	private static void drawStrip(boolean picked) {
      // Ease the scroll offset back towards zero
      if (stripOffset < 0) {
        int step;
        // Moves the offset towards zero by a step proportional to its size and the frame time, at
        // least 40 per frame, and never past zero.
        if ((step = frameDelta*100*(-stripOffset)/12500) < 40) {
          step = 40;
        }
        if ((stripOffset += step) > 0) {
          stripOffset = 0;
        }
      }
      if (stripOffset > 0) {
        int step;
        if ((step = frameDelta*100*stripOffset/12500) < 40) {
          step = 40;
        }
        if ((stripOffset -= step) < 0) {
          stripOffset = 0;
        }
      }
      int panelBottom = marginTop+stripHeight+bottomMargin;
      int centerRow = (panelBottom+marginTop)>>1;
      int spacing = stripItemWidth*6/5;
      if (spacing < 59) {
        spacing = 59;
      }
      // stripOffset is scaled by 100000 per item spacing, so 100000 shifts the strip by one item.
      int shift = stripOffset*spacing/100000;
      setClipRect(27,0,186,320);
      if (stripSprites[0] > -1) {
        for (int k = 0; k < 5; k ++) {
          int itemX = (k-2)*spacing+120;
          drawImageFrame(stripSprites[k],itemX+shift,centerRow,Graphics.HCENTER | Graphics.VCENTER,0);
          // Cover the entries that are still locked
          if (playMode == -3 && stripSprites[k]-161 > gamesTable[land]-1) {
            drawImageFrame(68,itemX+shift,centerRow,Graphics.HCENTER | Graphics.VCENTER,0);
          }
          if (picked && progressRecord[achievementsEnd-23+wrapIndex(k,23)] <= 0) {
            drawImageFrame(68,itemX+shift,centerRow,Graphics.HCENTER | Graphics.VCENTER,0);
          }
        }
      }
      setClipRect(0,0,240,320);
      if (stripSprites[0] > -1) {
        drawImageFrame(10,21,centerRow,Graphics.VCENTER | Graphics.RIGHT,1);
        drawImageFrame(9,219,centerRow,Graphics.VCENTER | Graphics.LEFT,1);
      } else {
        drawImageFrame(10,1,160,Graphics.VCENTER | Graphics.LEFT,1);
        drawImageFrame(9,239,160,Graphics.VCENTER | Graphics.RIGHT,1);
      }
      drawDialog();
	}

    private static int wrapIndex(int offset,int count) {
      // Index of the item k places from the current one; offset 2 is the current item, since the
      // strip shows five with it in the middle.
      int index = itemCursor-2+offset;
      if (count == 1) index = 0; else {
        // Wraps only once each way, so offsets must stay within one count of the range.
        if (index < 0) index = count+index;
        if (index > count-1) index -= count;
      }
      return index;
    }

    private static void showShopItem() {
      int score = shopPrice(itemCursor);
      int index = wrapIndex(2,shopItemCount());
      // The first shopTable[17+land] positions share one string; later ones index further
      // strings past a gap of six.
      if (index < shopTable[17+land]) {
        index += 189;
      } else {
        index += 189-shopTable[17+land]+6;
      }
      if ((itemCursor == 11 && progressRecord[arcadeEnd-3] > -1) || (itemCursor == 12 && progressRecord[arcadeEnd-2] > -1)) {
        index = 202;
      }
      label = strings[index];
      StringBuffer sb3 = new StringBuffer();
      String value = ""+score*10;
      sb3.append(replaceArg(label,value,1));
      label = sb3.toString();
      for (int k = 0; k < 5; k ++) {
        int pos = wrapIndex(k,shopItemCount());
        if (pos < shopTable[17+land]) {
          stripSprites[k] = pos+188;
        } else {
          stripSprites[k] = pos+188-shopTable[17+land]+6;
        }
      }
      stripItemWidth = 29;
      stripHeight = 27;
      int dialogY = marginTop+stripHeight+bottomMargin;
      showSideDialog(label,dialogY,false);
    }

    private static void showBonusGame() {
      byte amount = progressRecord[60+itemCursor];
      int value = gamesTable[itemCursor+4];
      label = strings[206+itemCursor];
      StringBuffer sb5 = new StringBuffer();
      String empty = "";
      String[] args = new String[]{empty,empty};
      args[0] = ""+amount;
      args[1] = ""+value*10;
      sb5.append(replaceArgs(label,args));
      label = sb5.toString();
      for (int k = 0; k < 5; k ++) {
        stripSprites[k] = 161+wrapIndex(k,3);
      }
      stripItemWidth = 50;
      stripHeight = 43;
      int dialogY = marginTop+stripHeight+bottomMargin;
      showSideDialog(label,dialogY,false);
    }

    private static void showAchievement() {
      int first = achievementsEnd-23;
      int current = first+itemCursor;
      label = strings[126+(current-first)];
      for (int k = 0; k < 5; k ++) {
        stripSprites[k] = 11+wrapIndex(k,23);
      }
      stripItemWidth = 40;
      stripHeight = 42;
      int dialogY = marginTop+stripHeight+bottomMargin;
      showSideDialog(label,dialogY,true);
    }

    private static boolean tryUnlock() {
      // Offers the gate once per land, only outside the reward animation, when the last slot is a
      // gate, its star requirement in mapSlots is met and it is not yet open.
      if (! rewarding && slotMode(lastSlot) == -1 && stars >= mapSlots[lastSlot*5+1] && progressRecord[lastSlot] == 0 && unlockShown[land] == 0) {
        unlockShown[land] = 1;
        showDialog(strings[163],0,true);
        startSound(16,-1);
        return true;
      }
      return false;
    }

    private static int shopItemCount() {
      return shopTable[land+17]+shopTable[land+1]-1;
    }

    private static int shopPrice(int index) {
      if (index < shopTable[land+17]) {
        return shopTable[9];
      }
      return shopTable[index+9-(shopTable[land+17]-1)];
    }

    private static void addItems(int kind,int amount) {
      progressRecord[kind+49] += amount;
    }

    private static void saveProgress() {
      saveRecord("colsave",progressRecord);
    }

    private static void resetProgress() {
      matchPercent = 0;
      moveLimit = -1;
      moveCount = 0;
      canUndo = false;
      canRedo = false;
      campaignTotal = 0;
      writeInt(21, campaignTotal);
      saveOptions();
      for (int k = 0; k < progressSize; k ++) {
        progressRecord[k] = 0;
      }
      for (int k = arcadeEnd-5; k < arcadeEnd; k ++) {
        progressRecord[k] = -1;
      }
      for (int k = 0; k < 3; k ++) {
        unlockShown[k] = 0;
      }
      saveProgress();
    }

    private static void awardBonusGame() {
      progressRecord[48] += gamesTable[4-playMode];
      // The stored count is capped at 99.
      if (progressRecord[48] > 99) {
        progressRecord[48] = 99;
      }
      progressRecord[59-playMode-3]++;
      coinsWon = gamesTable[4-playMode];
    }

    private static int countItems() {
      int total = 0;
      for (int k = 0; k < 11; k ++) {
        total += progressRecord[k+49];
      }
      return total;
    }

    private static void spendCoins(int amount) {
      progressRecord[48] -= amount;
    }
    private static void drawFrame(int fillId, int borderId, int cornerId, int x, int y, int w, int h) {
        int borderWidth = getImageWidth(borderId);
        int borderHeight = getImageHeight(borderId);
        int cornerWidth = getImageWidth(cornerId);
        int cornerHeight = getImageHeight(cornerId);
        if (fillId > -1) {
            int fillWidth = getImageWidth(fillId);
            int fillHeight = getImageHeight(fillId);
            // The fill is clipped inside the border thickness so tiles that run past the frame
            // edge don't overlap the border.
            setClipRect(x + borderHeight, y + borderHeight, w - (borderHeight << 1), h - (borderHeight << 1));
            for (int x2 = x; x2 < x + w; x2 += fillWidth) {
                for (int y2 = y; y2 < y + h; y2 += fillHeight) {
                    drawImageFrame(fillId, x2, y2, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        } else if (fillId == -3) {
            canvasGraphics.setColor(16764221);
            canvasGraphics.fillRect(x + borderHeight, y + borderHeight, w - (borderHeight << 1), h - (borderHeight << 1));
        } else if (fillId != -2) {
            fillVerticalGradient(x + borderHeight, y + borderHeight, w - (borderHeight << 1), h - (borderHeight << 1), 3850237, 33002, 64);
        }
        setClipRect(0, 0, 240, 320);
        drawImageFrame(cornerId, x, y, Graphics.TOP | Graphics.LEFT, 0);
        // Edges are clipped to leave out the corners so repeated border tiles don't draw over the
        // corner pieces drawn separately.
        setClipRect(x + cornerWidth, 0, w - (cornerWidth << 1), 320);
        for (int x2 = x; x2 < x + w; x2 += borderWidth) {
            drawImageFrame(borderId, x2, y, Graphics.TOP | Graphics.LEFT, 0);
            drawImageFrame(borderId, x2, y + h, Graphics.BOTTOM | Graphics.LEFT, 2);
        }
        setClipRect(0, y + cornerHeight, 240, h - (cornerHeight << 1));
        for (int y2 = y; y2 < y + h; y2 += borderWidth) {
            drawImageFrame(borderId, x + w, y2, Graphics.TOP | Graphics.RIGHT, 1);
            drawImageFrame(borderId, x, y2, Graphics.TOP | Graphics.LEFT, 3);
        }
        setClipRect(0, 0, 240, 320);
        int x2 = x + w;
        drawImageFrame(cornerId, x2, y, Graphics.TOP | Graphics.RIGHT, 1);
        int x3 = x2 - w;
        int y3 = y + h;
        drawImageFrame(cornerId, x3, y3, Graphics.BOTTOM | Graphics.LEFT, 3);
        drawImageFrame(cornerId, x3 + w, y3, Graphics.BOTTOM | Graphics.RIGHT, 2);
    }
    private static void sparkleBanner() {
        int width = getTextWidth(1024, strings[bannerText]);
        int height = getImageHeight(bannerSprite) + 3 + 21;
        spawnParticles((byte) 9, 30, 96 - (width >> 1), 120 - (height >> 1), width, height);
    }
    private static void spawnParticles(byte type, int count, int x, int y, int w, int h) {
        for (int i = 0; i < count; i++) {
            int newx = x + nextRandom() % w;
            int newy = y + nextRandom() % h;
            int xa = nextRandom() % 800;
            if ((nextRandom() & 1) == 1) {
                xa = -xa;
            }
            int ya = nextRandom() % 800;
            if ((nextRandom() & 1) == 1) {
                ya = -ya;
            }
            // Screen pixels become particle units by multiplying by 4096/24; for example pixel 24
            // becomes 4096. Ages start at a random point in the first quarter of the type 9
            // lifetime.
            addParticle(type, (newx << 12) / 24, (newy << 12) / 24, xa, ya, nextRandom() % (particleLife[9] >> 2), nextRandom() % 3 + 1);
        }
    }
    private static void spawnBurst(byte type, int strength, int x, int y) {
        for (int i = 0; i < 180; i++) {
            int dir = nextRandom() % 512;
            int str = nextRandom() % 2600 + 162;
            // Sine values scale by 2^14, so shifting right by 14 leaves a velocity of size str
            // (162 to 2761) along the chosen direction.
            int xa = sineTable[dir] * str >> 14;
            // Index 128 steps a quarter turn through the 512-entry sine table, so this reads the
            // cosine; masking with 511 wraps indices past 511 back to the start.
            int ya = sineTable[dir + 128 & 512 - 1] * str >> 14;
            addParticle((byte) 15, (x << 12) / 24, (y << 12) / 24, xa, ya, nextRandom() % (particleLife[15] >> 1), 0);
        }
    }
    private static void clearParticles() {
        for (int i = 0; i < 300; i++) {
            particleType[i] = 0;
        }
        particleCount = 0;
    }
    private static void addParticle(byte type, int x, int y, int xa, int ya, int age, int pulse) {
        // The pool holds at most 300 particles; requests beyond that are dropped without notice.
        if (particleCount >= 300) {
            return;
        }

        particleType[particleCount] = type;
        // World positions are stored with six more fraction bits than the caller passes, so
        // per-frame velocity steps can accumulate below one unit.
        particleX[particleCount] = x << 6;
        particleY[particleCount] = y << 6;
        particleVX[particleCount] = xa;
        particleVY[particleCount] = ya;
        particleAge[particleCount] = age;
        particlePulse[particleCount] = pulse;
        particleCount++;
    }
    private static void updateParticles() {
        for (int i = 0; i < particleCount; i++) {
            particleAge[i] += frameDelta;
            // particleLife holds the lifetime per type; a particle lives until its accumulated age
            // reaches that value.
            if (particleAge[i] < particleLife[particleType[i]]) {
                particleX[i] += particleVX[i] * frameDelta;
                particleY[i] += particleVY[i] * frameDelta;
                switch (particleType[i]) {
                    case 15: {
                        if (finaleState == 2) {
                            // In mode 2, burst particles also drift sideways, converted through
                            // the same 4096/24 and six-bit scaling that positions use.
                            particleX[i] += (50 * (frameDelta / 3) << 12) / 24 << 6 >> 8;
                        }
                        // Type 15 particles gain a small vertical pull each update on top of the
                        // damping.
                        particleVY[i] += frameDelta >> 2;
                        // This damping takes frameDelta/400 of the velocity each update, so with
                        // frameDelta 40 speed drops by ten percent.
                        particleVX[i] -= particleVX[i] * frameDelta / 400;
                        particleVY[i] -= particleVY[i] * frameDelta / 400;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else {
                // Expired: move the last particle into this slot and revisit it
                particleType[i] = 0;
                // When the expired particle is already last, no swap is made and only the count
                // shrinks.
                if (i < particleCount - 1) {
                    particleType[i] = particleType[particleCount - 1];
                    particleX[i] = particleX[particleCount - 1];
                    particleY[i] = particleY[particleCount - 1];
                    particleVX[i] = particleVX[particleCount - 1];
                    particleVY[i] = particleVY[particleCount - 1];
                    particleAge[i] = particleAge[particleCount - 1];
                    particlePulse[i] = particlePulse[particleCount - 1];
                    // The last particle now sits in slot i, so i is decremented to have the loop
                    // check that moved particle on the next pass rather than skip it.
                    i--;
                }
                particleCount--;
            }
        }
    }
    private static void drawParticles(int offsetX, int offsetY, int matchType) {
        for (int i = 0; i < particleCount; i++) {
            int frame;
            byte type = particleType[i];
            if (matchType != particleLayer[type]) {
                continue;
            }
            // This reverses the stored scaling: the six extra bits are removed and the 24/4096
            // factor from the spawn conversion is undone to get pixels, plus an 11-pixel offset.
            int x = ((particleX[i] * 24) >> 12 >> 6) + offsetX + 11;
            int y = ((particleY[i] * 24) >> 12 >> 6) + offsetY + 11;
            int base = particleFirstFrame[type];
            byte max = particleFrameCount[type];
            // Types 9 to 14 with a nonzero particlePulse entry play their frames forward over the first
            // half of the lifetime and backward over the second half, giving a pulse.
            if (type >= 9 && type <= 14 && particlePulse[i] != 0) {
                // times can come out as zero when particlePulse[i] is greater than max, and the divisions
                // below then divide by zero.
                byte times = (byte) (max / particlePulse[i]);
                if (particleAge[i] < particleLife[type] >> 1) {
                    frame = base + (particleAge[i] / ((particleLife[type] >> 1) / times));
                    if (frame > base + (times - 1)) {
                        frame = base + (times - 1);
                    }
                } else {
                    frame = base + ((particleLife[type] - particleAge[i]) / ((particleLife[type] >> 1) / times));
                    if (frame > base + (times - 1)) {
                        frame = base + (times - 1);
                    }
                }
            } else {
                // Other types step linearly from base through max frames over their lifetime; the
                // clamp keeps the final frame once the age overshoots the last step.
                frame = base + (particleAge[i] / (particleLife[type] / max));
                if (frame > base + (max - 1)) {
                    frame = base + (max - 1);
                }
            }
            drawImageFrame(frame, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
    }
    // Horizontal scroll (8.8 fixed point) that keeps the cursor slot in view.
    private static int targetCameraX() {
        // The start value centres the current panel column; << 8 turns pixels into 8.8 fixed
        // point, so 9216 is a 36-pixel margin and 61440 is the 240-pixel screen width.
        int camPos = landWidth * cursorLand + (landWidth >> 1) - 120 << 8;
        int ex = 0;
        if ((ex = mapSlots[(cursorSlot) * 5 + 3] * 26 + 12 + 1 << 8) + 2304 < camPos + 9216) {
            camPos = ex - 9216 + 2304;
        }
        if (ex + 2304 > camPos + 61440 - 9216) {
            camPos = ex + 9216 - 61440 + 2304;
        }
        // The scroll is clamped so the view never passes the right edge of the content (four
        // panels wide) or goes below zero.
        if (camPos > (landWidth << 2) - 240 << 8) {
            camPos = (landWidth << 2) - 240 << 8;
        }
        if (camPos < 0) {
            camPos = 0;
        }
        return camPos;
    }
    // Vertical scroll (8.8 fixed point) that keeps the cursor slot in view.
    private static int targetCameraY() {
        int camPos = 0;
        int ey = 0;
        // The board only scrolls when the cursor row's pixel y plus a 6-pixel pad falls below the
        // visible footer area minus 24 pixels.
        if ((ey = mapSlots[cursorSlot * 5 + 4] * 20 + 9 + 1 << 8) + 1536 > (mapViewHeight << 8) - (24 << 8)) {
            camPos = ey + (24 << 8) - (mapViewHeight << 8) + 1536;
        }
        // The clamp stops the scroll at mapHeight minus mapViewHeight, so the view never goes past
        // the bottom of the content.
        if (camPos > mapHeight - mapViewHeight << 8) {
            camPos = mapHeight - mapViewHeight << 8;
        }
        return camPos;
    }
    private static void drawMap() {
        if (redrawAll) {
            fillVerticalGradient(0, 0, 240, 320, 574453, 33002, 64);
        }
        setClipRect(5, mapTop, 230, mapViewHeight);
        for (int i = 0; i < 224; i++) {
            // The map is 28 cells wide and 8 rows tall (224 cells), each 26 by 20 pixels; camera
            // values are 8.8 fixed point, so >> 8 gives pixels.
            int x = (i % 28) * 26 - (cameraX >> 8);
            int y = (i / 28) * 20 + mapTop - (cameraY >> 8);
            int iWidth = 240;
            if (x < iWidth) {
                int scid2 = mapTiles[i];
                scid2 += (11 * 9 + 0 * 24);
                drawImageFrame(scid2, x, y, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        int count = 48;
        // Slot 47 is only drawn when extraSlotEnabled is set.
        if (!extraSlotEnabled) {
            count--;
        }
        int cx = 0;
        int cy = 0;
        cx = mapSlots[(cursorSlot) * 5 + 3] * 26 + 12 + 1 - (cameraX >> 8) + 8 + 1;
        cy = mapSlots[(cursorSlot) * 5 + 4] * 20 + 9 + 1 - (cameraY >> 8) - 11 - 1 + mapTop;
        int emptyCount = 0;
        for (int i4 = 0; i4 < count; i4++) {
            if (slotMode(i4) == -1) {
                emptyCount++;
            }
            // Open gates (state 1) are hidden, except the gate being opened while the gate
            // animation's timer is at or below 2000.
            if (progressRecord[i4] != 1 || slotMode(i4) != -1 || (gateSlot == i4 && timer <= 2000 && gateOpening)) {
                int scid = -1;
                switch (mapSlots[i4 * 5]) {
                    case 0: {
                        scid = 83;
                        break;
                    }
                    case 1: {
                        scid = 84;
                        break;
                    }
                    case 2: {
                        scid = 85;
                        break;
                    }
                    case 5: {
                        scid = 86;
                        break;
                    }
                    case 6: {
                        scid = 87;
                        break;
                    }
                    case 7: {
                        scid = 88;
                        break;
                    }
                    case 8: {
                        scid = 89;
                        break;
                    }
                }
                int scid2 = scid;
                if (slotMode(i4) == -1 && gateOpening && starFlash > 0) {
                    scid2 = 91;
                }
                // The last slot, 47, always draws frame 90 in place of its type sprite.
                if (i4 == 48 - 1) {
                    int x = mapSlots[(i4) * 5 + 3] * 26 + 12 + 1 - (cameraX >> 8);
                    int y = mapSlots[(i4) * 5 + 4] * 20 + 9 + 1 + mapTop - (cameraY >> 8);
                    int iWidth = 290;
                    if (x < iWidth) {
                        drawImageFrame(emptyCount + 156, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                    if (x < iWidth) {
                        drawImageFrame(90, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                } else {
                    int x = mapSlots[(i4) * 5 + 3] * 26 + 12 + 1 - (cameraX >> 8);
                    int y = mapSlots[(i4) * 5 + 4] * 20 + 9 + 1 + mapTop - (cameraY >> 8);
                    int iWidth = 290;
                    if (x < iWidth) {
                        drawImageFrame(emptyCount + 156, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                    if (x < iWidth) {
                        drawImageFrame(scid2, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }
                if (progressRecord[i4] <= 0 && slotMode(i4) > -1) {
                    int f = ((animTime + i4 * 200) / 90) % (12 / 2);
                    int x = mapSlots[(i4) * 5 + 3] * 26 + 12 + 1 - (cameraX >> 8);
                    int y = mapSlots[(i4) * 5 + 4] * 20 + 9 + 1 - 11 - 1 + mapTop - (cameraY >> 8) - (12 >> 1);
                    int iWidth = 290;
                    if (x < iWidth) {
                        drawImageFrame(93 + f, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }
            }
        }
        if (finaleState == 2) {
            drawParticles(0, 0, 0);
            drawParticles(0, 0, 1);
        }
        // ty is the sine value at index 127, used as a baseline so the bobbing offset by stays at
        // or below zero.
        int ty = sineTable[127] * 26 / 100000;
        int by = sineTable[((animTime << 1) / 3) & 512 - 1] * 26 / 100000;
        drawImageFrame(92, (markerX >> 8) - (cameraX >> 8), (markerY >> 8) + mapTop + by - ty - (cameraY >> 8), Graphics.BOTTOM | Graphics.HCENTER, 0);
        setClipRect(0, 0, 240, 320);
        drawPanelFrame(4);
        if (redrawAll) {
            if (finaleState != 2) {
                int strid;
                if (cursorSlot == 48 - 1) {
                    canvasGraphics.setColor(7829367);
                    strid = 44;
                } else {
                    canvasGraphics.setColor(colorForType(mapSlots[cursorSlot * 5]));
                    byte slot = cursorSlot;
                    switch (mapSlots[slot * 5]) {
                        case 0:
                            strid = 37;
                            break;
                        case 1:
                            strid = 38;
                            break;
                        case 2:
                            strid = 39;
                            break;
                        case 5:
                            strid = 42;
                            break;
                        case 6:
                            strid = 67;
                            break;
                        case 7:
                            strid = 68;
                            break;
                        case 8:
                            strid = 69;
                            break;
                        default:
                            strid = -1;
                            break;
                    }
                }
                drawText(1024, strings[strid], 240 - 2, 31, Graphics.TOP | Graphics.RIGHT);
                if (mapSlots[cursorSlot * 5 + 1] > 0 && progressRecord[cursorSlot] == 0) {
                    drawNumber(mapSlots[cursorSlot * 5 + 1], 20 + 2, 35 - 2, Graphics.TOP | Graphics.LEFT, false, false);
                    drawImageFrame(1, 2, 40, Graphics.VCENTER | Graphics.LEFT, 0);
                }
            }
            drawTopBar();
        }
        drawRewards(cx - 6, cy);
        if (gateOpening) {
            byte osl = starsGone;
            starsFlown = 0;
            starsGone = 0;
            for (int i6 = 0; i6 < starsBefore - stars; i6++) {
                // Each remaining segment's fill is shifted by an equal share of 1000 timer and
                // doubled against a 2000 maximum; the count of fully filled segments drives
                // starFlash.
                int h = timer - i6 * (1000 / (starsBefore - stars)) << 1;
                if (h > 0 && h < 2000) {
                    drawWave(93, Graphics.HCENTER | Graphics.VCENTER, starX, starY, gateX - 9, gateY, h, 2000, i6 + cursorSlot, 6);
                }
                if (h > 0) {
                    starsFlown--;
                }
                if (h >= 2000) {
                    starsGone += 1;
                }
            }
            // starFlash resets to 60 whenever a further segment becomes full compared with the
            // previous frame.
            if (starsGone > osl) {
                starFlash = 60;
            }
        }
        if (finaleState != 2) {
            drawParticles(0, 0, 0);
            drawParticles(0, 0, 1);
        }
    }
    private static void drawPanelScreen(boolean cover) {
        if (cover && !redrawAll) {
            return;
        }
        if (redrawAll) {
            fillVerticalGradient(0, 0, 240, 320, 16371464, 16092934, 64);
        }
        drawPanelFrame(2);
        if (!cover) {
            drawStrip(false);
        }
        if (redrawAll) {
            drawTopBar();
        }
        if (cover) {
            drawText(1024, strings[203 - (playMode + 4)], 240 / 2, marginTop - 7 + 5, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawRewards(240 / 2, (marginTop + stripHeight + bottomMargin + marginTop) >> 1);
        }
    }
    private static void drawCatch() {
        int panelh = 320 - (marginTop - 7) - 21 - 5 - 42 - 1;
        int orgy = marginTop - 7 + 31 + 1;
        int size = gamesTable[13] * 192 >> 16;
        int halfSize = size >> 1;
        int midx = comboCount2 * 192 >> 16;
        int h = 11 + panelh - 1;
        int w = 229;
        int x = 5;
        int bary = orgy - 5;
        drawFrame(-3, 57, 58, x, bary, w, h);
        setClipRect(24, orgy, 192, panelh);
        for (int i = 0; i < dropCount; i++) {
            drawImageFrame(166 + dropKind[i], 24 + (dropX[i] * 192 >> 16), orgy + (dropY[i] * panelh >> 16), Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        canvasGraphics.setColor(16711680);
        setClipRect(midx - halfSize + 24, orgy, size, panelh);
        for (int i = midx - halfSize; i < midx + halfSize; i += 23) {
            drawImageFrame(201, 24 + i, orgy + panelh - 11, Graphics.TOP | Graphics.LEFT, 0);
        }
        setClipRect(24, orgy, 192, panelh);
        drawParticles(24, orgy, 1);
        setClipRect(0, 0, 240, 320);
    }
    private static void drawReels() {
        int orgy = marginTop - 7 + 31 + 42 + 1;
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(36, orgy - 42 + 5, 169, 75);
        drawImageFrame(165, 120, orgy, Graphics.HCENTER | Graphics.VCENTER, 0);
        int cy2 = gamesTable[22] - progressRecord[59 - playMode - 3] * gamesTable[23];
        if (cy2 < gamesTable[24]) {
            cy2 = gamesTable[24];
        }
        // Dividing by cy2 >> 1 needs cy2 to be at least 2; it is kept at or above gamesTable[24].
        int dh = ((timer - cy2 + (cy2 >> 1)) * 81 >> 1) / (cy2 >> 1);
        int clipTop = orgy - 27;
        canvasGraphics.setColor(4473924);
        setClipRect(36, clipTop + 2, 168, 51);
        for (int i = 0; i < 3; i++) {
            int oy = 0;
            oy = (comboCount2 > i) ? 0 : dh;
            drawImageFrame(choices[i] + 188, 38 + i * 55 + 13 + 1, orgy + oy, Graphics.VCENTER | Graphics.LEFT, 0);
        }
        setClipRect(0, 0, 240, 320);
        drawParticles(0, 0, 1);
    }
    private static void checkRoundEnd() {
        // Round end runs in two passes: the first shows a result dialog and sets finishStep to 1,
        // and the next pass after animation ends resets the round.
        if (timer >= 1000) {
            if (finishStep == 0) {
                String s = "";
                if (coinsWon > 0) {
                    if (coinsWon >= 3) {
                        startSound(20, -1);
                    } else {
                        startSound(21, -1);
                    }
                    // Appending an int to the empty string gives its decimal form, which fills
                    // argument 1 of the template.
                    s += coinsWon * 10;
                    showDialog(replaceArg(strings[210], s, 1), 0, true);
                } else {
                    startSound(19, -1);
                    showDialog(strings[92], 0, false);
                }
                finishStep = 1;
            } else if (finishStep == 1 && !dialogShown) {
                saveProgress();
                placeMapCursor = false;
                timer = 0;
                changeMode(-3);
                finishStep = 2;
            }
        }
    }
    /**
     * Types 0 to 5 map to themselves, 6 to -1 (empty), and 7 and 8 to the negative markers -2 and
     * -3; any other type also counts as empty.
     */
    private static int slotMode(int unit) {
        switch (mapSlots[unit * 5]) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 5:
                return 5;
            case 6:
                return -1;
            case 7:
                return -2;
            case 8:
                return -3;
        }
        return -1;
    }
    private static int colorForType(int type) {
        switch (type) {
            case 0:
                return 8775679;
            case 1:
                return 15658547;
            case 2:
                return 16729156;
            case 5:
                return 4521796;
            case 6:
                return 7829367;
            case 7:
                return 16777215;
            case 8:
                return 16777215;
            default:
                break;
        }
        return -1;
    }
    private static void updateMapState(boolean all) {
        byte ec = 48 - 1;
        boolean found = false;
        // lastSlot becomes the empty-side slot after the last started empty slot, scanning down
        // from 47; with none started, it becomes the lowest empty slot.
        for (byte b = (byte) (48 - 1); b >= 0; b--) {
            if (slotMode(b) == -1) {
                if (progressRecord[b] > 0) {
                    lastSlot = ec;
                    found = true;
                    break;
                }
                ec = b;
            }
        }
        if (!found) {
            lastSlot = ec;
        }
        if (all) {
            found = false;
            for (byte b = lastSlot; b >= 0; b--) {
                if (progressRecord[b] == 1) {
                    // The cursor moves just past the highest finished slot, moves up past shop and bonus
                    // slots, and leaves slot 47 when the extra slot is disabled.
                    cursorSlot = (byte) (b + 1);
                    if (cursorSlot > lastSlot) {
                        cursorSlot = lastSlot;
                    }
                    found = true;
                    if (slotMode(cursorSlot) == -2 || slotMode(cursorSlot) == -3) {
                        cursorSlot++;
                    }
                    if (cursorSlot == 48 - 1 && !extraSlotEnabled) {
                        cursorSlot--;
                    }
                    break;
                }
            }
            if (!found) {
                cursorSlot = 0;
            }
        }
        stars = 0;
        // stars adds the stars of finished stages and subtracts those of open gates, so it is a
        // net balance and can be negative.
        for (byte b = 0; b < 48; b++) {
            if (slotMode(b) > -1 && progressRecord[b] > 0) {
                stars += mapSlots[b * 5 + 1];
            }
            if (slotMode(b) == -1 && progressRecord[b] > 0) {
                stars -= mapSlots[b * 5 + 1];
            }
        }
        byte emptyCount = 0;
        for (byte b = 0; b <= cursorSlot - 1; b++) {
            if (slotMode(b) == -1) {
                emptyCount++;
            }
        }
        cursorLand = emptyCount;
        emptyCount = 0;
        for (byte b = 0; b <= lastSlot - 1; b++) {
            if (slotMode(b) == -1) {
                emptyCount++;
            }
        }
        land = emptyCount;
        // With the extra slot disabled, the fourth empty section is not reachable, so lastSlot
        // drops back one slot.
        if (land == 3 && !extraSlotEnabled) {
            lastSlot--;
        }
        tryUnlock();
        switch (cursorLand) {
            case 0:
                startSound(11, 200);
                break;
            case 1:
                startSound(12, 200);
                break;
            case 2:
                startSound(13, 200);
                break;
            case 3:
                startSound(14, 200);
                break;
        }
    }
    private static void layoutMap() {
        mapViewHeight = mapHeight;
        // Visible board height is capped at 226 pixels (240 less two 7-pixel margins), and the
        // board top is centred around y 160 but never set above 63.
        if (mapViewHeight > 240 - 7 - 7) {
            mapViewHeight = 240 - 7 - 7;
        }
        mapTop = 160 - (mapHeight >> 1);
        if (mapTop < 63) {
            mapTop = 63;
        }
    }
    private static void undoMove() {
        if (undoCol == -1) {
            return;
        }
        if (undoType == -1) {
            // boardCells is indexed as column + row * 8; undoType of -1 marks a placed block, which is
            // removed, while any other value restores the block's earlier type.
            boardCells[undoCol + (undoRow << 3)] = -1;
            blockCount--;
            return;
        }
        {
            byte code = boardCells[undoCol + (undoRow << 3)];
            blockTypes[code] = undoType;
        }
    }

    // Turns the gem under the cursor into a special gem, or creates a new one if the cell is empty.
    private static void placeSpecialGem() {
        // A cell index is column + row*8, so the board is 8 columns by 10 rows (80 cells); boardCells
        // holds a gem slot or a negative value for an empty cell.
        if (boardCells[cursorCol + (cursorRow << 3)] > -1) {
            byte gem = boardCells[cursorCol + (cursorRow << 3)];
            undoCol = cursorCol;
            undoRow = cursorRow;
            // undoType keeps the old type so the special can be undone; -1 below marks that
            // the gem was newly created.
            undoType = blockTypes[gem];
            // Special gem types start at 6; types 0 to 5 are ordinary gems.
            blockTypes[gem] = (byte) (6 + itemCursor);
            return;
        }
        // The new gem takes the slot at blockCount, so the gem arrays must have room for one more
        // entry; with 80 cells and one gem per cell, blockCount stays at most 80.
        blockTypes[blockCount] = (byte) (6 + itemCursor);
        blockFlags[blockCount] = 0;
        // Gem positions are fixed point with 12 fractional bits: one cell is 4096, so column 3 is
        // stored as 12288.
        blockX[blockCount] = cursorCol << 12;
        blockY[blockCount] = cursorRow << 12;
        boardCells[cursorCol + (cursorRow << 3)] = blockCount;
        blockCount++;
        undoCol = cursorCol;
        undoRow = cursorRow;
        undoType = -1;
    }

    /**
     * Draws every gem with its current animation offset, then the clearing tiles and the blast
     * ring. Screen x is always based at 23 plus a 1 pixel inset; the left argument is never read.
     */
    private static void drawGems(int left, int top) {
        int offsetX = 0;
        int offsetY = 0;
        for (int gem = 0; gem < blockCount; gem++) {
            boolean shaking = false;
            if (gameState == 0) {
                int time;
                // Each gem starts its wave 20 ticks after the previous one, so gem 5 begins at
                // timer 100.
                if ((time = timer - gem * 20) < 0) {
                    time = 0;
                }
                int delayedTime;
                if ((delayedTime = time - 128) < 0) {
                    delayedTime = 0;
                }
                // waveParams[8] selects the axes: 1 for x only, 2 for y only, 3 for both.
                if (waveParams[8] == 1 || waveParams[8] == 3) {
                    // The sine table has 512 entries, hence the 0x1ff mask. The amplitude grows
                    // with time*24/1600, so at time 800 it is 12, and the product is scaled down
                    // by 2^14.
                    offsetX = (waveParams[0] * sineTable[time / waveParams[1] & 0x1ff] * (time * 24 / 1600) >> 14)
                            + (waveParams[2] * sineTable[time / waveParams[3] & 0x1ff] * (time * 24 / 1600) >> 14);
                }
                if (waveParams[8] == 2 || waveParams[8] == 3) {
                    // Vertical motion uses delayedTime, starting 128 ticks after the horizontal
                    // motion.
                    offsetY = (waveParams[4] * sineTable[delayedTime / waveParams[5] & 0x1ff] * (time * 24 / 1600) >> 14)
                            + (waveParams[6] * sineTable[delayedTime / waveParams[7] & 0x1ff] * (time * 24 / 1600) >> 14);
                }
                // Gems still moving within their first 500 ticks are drawn with the highlight
                // sprite.
                if ((offsetX != 0 || offsetY != 0) && time < 500) {
                    shaking = true;
                }
            } else if (gameState == 2 && timer < 1000) {
                if (won) {
                    int signX = 1;
                    int signY = 1;
                    if (gem % 4 == 0) {
                        signY = -1;
                    } else if (gem % 4 == 2) {
                        signX = -1;
                    } else if (gem % 4 == 3) {
                        signX = -1;
                        signY = -1;
                    }
                    // Gems scatter diagonally; gem%4 picks the quadrant and gem%3+1 the speed. At
                    // timer 500 the base shift is (500<<3)*24/1000 = 96 pixels, times 1 to 3.
                    offsetX = (1000 - timer << 3) * 24 / 1000 * (gem % 3 + 1) * signX;
                    offsetY = (1000 - timer << 3) * 24 / 1000 * (gem % 3 + 1) * signY;
                } else {
                    // This loop runs once for each gem drawn and removes gems from cells in order,
                    // one cell every 12 ticks, so removeGem changes blockCount while the outer loop
                    // is still running.
                    for (int cell = 0; cell < 80; cell++) {
                        if (boardCells[cell] > -1 && 1000 - timer > cell * 12) {
                            removeGem(cell, 1);
                        }
                    }
                }
            }
            if (blockTypes[gem] != -1) {
                int highlight = 0;
                if (hasFlag(gem, 8) || shaking) {
                    // Specials use a highlight offset of 11 and ordinary gems an offset of 6,
                    // matching how far apart their lit and plain sprites are.
                    if (blockTypes[gem] >= 6) {
                        highlight = 11;
                    } else {
                        highlight = 6;
                    }
                }
                int sprite;
                if (blockTypes[gem] >= 6) {
                    // Special sprites start at 166 and ordinary gem sprites at 201; the switches
                    // in resolveCursorMatch depend on this layout.
                    sprite = 166 + (blockTypes[gem] - 6) + highlight;
                } else {
                    sprite = 201 + blockTypes[gem] + highlight;
                }
                // During a swap, the gem slides toward blockIds[cell]. At swapTimer 300 a
                // one-column move gives 24*300*4096/600 >> 12 = 12 pixels, half a cell.
                if (swapTimer > 0) {
                    for (byte cell = 0; cell < 80; cell++) {
                        if (boardCells[cell] == gem) {
                            int targetColumn = blockIds[cell] % 8;
                            int targetRow = blockIds[cell] / 8;
                            int column = cell % 8;
                            int row = cell / 8;
                            int deltaColumn = targetColumn - column;
                            int deltaRow = targetRow - row;
                            // This overwrites any wave or scatter offset computed above.
                            offsetX = 24 * swapTimer * (deltaColumn << 12) / 600 >> 12;
                            offsetY = 24 * swapTimer * (deltaRow << 12) / 600 >> 12;
                            break;
                        }
                    }
                }
                // Columns with a positive wobble sway as a sine wave, each row 50 ticks behind the
                // one above. This does not run in mode 2 or while a swap is in progress.
                if (gameState == 1 && playMode != 2 && swapTimer == 0) {
                    int column = blockX[gem] / 4096;
                    int row = blockY[gem] / 4096;
                    byte wobble;
                    if ((wobble = columnWobble[column]) > 0) {
                        offsetX = wobble * sineTable[(stageTime - row * 50) * 3 & 0x1ff] * 24 / 375000;
                    } else {
                        offsetX = 0;
                    }
                }
                drawImageFrame(sprite, (blockX[gem] * 24 >> 12) + 1 + 23 + offsetX, (blockY[gem] * 24 >> 12) + 1 + top + offsetY, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        if (gameState == 2 && won && playMode != 2) {
            int tileOffsetX = 0;
            int tileOffsetY = 0;
            for (int cell = 0; cell < 80; cell++) {
                // Empty cells are filled in with tiles, one cell every 12 ticks, in the clear
                // animation's last 2500 ticks.
                if (boardCells[cell] <= -1 && 2500 - timer >= cell * 12) {
                    if (timer < 1000) {
                        int signX = 1;
                        int signY = 1;
                        if (cell % 4 == 0) {
                            signY = -1;
                        } else if (cell % 4 == 2) {
                            signX = -1;
                        } else if (cell % 4 == 3) {
                            signX = -1;
                            signY = -1;
                        }
                        tileOffsetX = (1000 - timer << 3) * 24 / 1000 * (cell % 3 + 1) * signX;
                        tileOffsetY = (1000 - timer << 3) * 24 / 1000 * (cell % 3 + 1) * signY;
                    }
                    int frame;
                    // Frame is capped at 0, so this always draws sprite 78 or an earlier one while
                    // the tile is still appearing.
                    if ((frame = (2500 - timer - cell * 12) / 70) > 0) {
                        frame = 0;
                    }
                    drawImageFrame(frame + 78, cell % 8 * 24 + 23 + 1 + tileOffsetX, cell / 8 * 24 + top + 1 + tileOffsetY, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        }
        if (blastTimer > 0) {
            boolean anyLeft = false;
            for (int cell = 0; cell < 80; cell++) {
                if (clearedTypes[cell] > -1) {
                    anyLeft = true;
                    int column = cell % 8;
                    int row = cell / 8;
                    int x = column * 24 + 23 + 1;
                    int y = row * 24 + top + 1;
                    int distanceSquared;
                    int target;
                    // The squared distance is shifted left 8, and Newton's method on target<<8
                    // gives the distance with 8 fractional bits. For a distance squared of 4, the
                    // value settles near 512, which is 2.0.
                    int root = target = (distanceSquared = (centerX - column) * (centerX - column) + (centerY - row) * (centerY - row)) << 8;
                    // Newton iteration for the distance to the blast centre
                    while (true) {
                        // Prevents division by zero when the cell is the blast centre itself.
                        if (root == 0) {
                            root = 1;
                        }
                        int next = root + (target << 8) / root >> 1;
                        // Stops once the estimate changes by less than one whole unit.
                        if (root - next < 256 && next - root < 256) {
                            // The blast expands outward at 55 ticks per cell: a cell at distance 2
                            // bursts once 110 ticks have passed since the blast began at 550.
                            if (550 - blastTimer > (next >> 8) * 550 / 10) {
                                addParticle((byte) 1, (x - 23 << 12) / 24, (y - top << 12) / 24, 0, 0, 0, 0);
                                clearedTypes[cell] = -1;
                                break;
                            }
                            drawImageFrame(201 + clearedTypes[cell], x, y, Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        }
                        root = next;
                    }
                }
            }
            // The blast ends only when every cell has burst.
            if (!anyLeft) {
                blastTimer = 0;
            }
        }
    }

    /**
     * Handles a tap on the cursor cell. A move needs at least three connected gems or a special
     * gem; otherwise it counts as a failed move.
     */
    private static void resolveCursorMatch() {
        if (isCellFilled(cursorCol, cursorRow)) {
            int matches = countRegion(cursorCol, cursorRow, true);
            // Read before clearMatches, which removes this gem and may repack the slots.
            byte type = blockTypes[boardCells[cursorCol + (cursorRow << 3)]];
            if (matches >= 3 || type >= 6) {
                startSound(5, -1);
                // In mode 2 the whole board is saved before clearing so the move can be restored;
                // all 80 slots are copied regardless of blockCount.
                if (playMode == 2) {
                    for (int i = 0; i < 80; i++) {
                        backupX[i] = blockX[i];
                        backupY[i] = blockY[i];
                        backupTypes[i] = blockTypes[i];
                        backupFlags[i] = blockFlags[i];
                        backupCells[i] = boardCells[i];
                    }
                    backupCount = blockCount;
                    backupScore = playerScore;
                }
                moveCount++;
                if (!inCampaign) {
                    runMoves++;
                }
                int comboBase = 2;
                // From a group of 6, each gem colour gives a different combo base; ordinary types
                // 0 to 5 map to 201 to 206.
                if (matchedCount >= 6) {
                    switch (type + 201) {
                        case 201:
                            comboBase = 3;
                            break;
                        case 202:
                            comboBase = 5;
                            break;
                        case 203:
                            comboBase = 4;
                            break;
                        case 204:
                            comboBase = 6;
                            break;
                        case 205:
                            comboBase = 8;
                            break;
                        case 206:
                            comboBase = 7;
                            break;
                        default:
                            break;
                    }
                }
                int combo = removeMarked(comboBase);
                flashStart = stageTime;
                // The flash starts at combo 6 and its strength is capped at 10; for a combo of 8
                // the intensity is 3.
                if ((flashStrength = combo - 5) > 10) {
                    flashStrength = 10;
                }
                int sprite = type + 201;
                flashStyle = 0;
                // An ordinary gem sets the flash colour by its type. A special gem leaves this
                // switch at its default and is handled by the next switch, which also sets
                // flashStyle.
                switch (sprite) {
                    case 201:
                        flashColor = 16720435;
                        break;
                    case 202:
                        flashColor = 2293572;
                        break;
                    case 203:
                        flashColor = 3346943;
                        break;
                    case 204:
                        flashColor = 14544639;
                        break;
                    case 205:
                        flashColor = 16763921;
                        break;
                    case 206:
                        flashColor = 13378303;
                        break;
                    default:
                        break;
                }
                switch (type - 6 + 166) {
                    case 166:
                        flashColor = 16720435;
                        flashStyle = 3;
                        break;
                    case 167:
                        flashColor = 2293572;
                        flashStyle = 3;
                        break;
                    case 168:
                        flashColor = 3346943;
                        flashStyle = 3;
                        break;
                    case 169:
                        flashColor = 14544639;
                        flashStyle = 3;
                        break;
                    case 170:
                        flashColor = 16763921;
                        flashStyle = 3;
                        break;
                    case 171:
                        flashColor = 13378303;
                        flashStyle = 3;
                        break;
                    case 172:
                        flashColor = 16750865;
                        flashStyle = 3;
                        break;
                    case 173:
                        flashColor = 16750865;
                        flashStyle = 1;
                        break;
                    case 174:
                        flashColor = 16750865;
                        flashStyle = 2;
                        break;
                    default:
                        break;
                }
                // Special gems give half the combo as score, at least 1, and do not count toward
                // the best combo or banners.
                if (type >= 6) {
                    int points;
                    if ((points = combo / 2) < 1) {
                        points = 1;
                    }
                    addChainScore(points, -1, -1);
                    specialPending = false;
                } else {
                    if (combo > bestChain) {
                        bestChain = (byte) combo;
                    }
                    if (!inCampaign && combo > runBestChain) {
                        runBestChain = (byte) combo;
                    }
                    int popupX = -1;
                    int popupY = -1;
                    if (playMode != 2) {
                        boolean bannerShown = false;
                        // Banners are tested from the highest threshold down, so only one shows;
                        // popup coordinate 16384 is cell 4 in fixed point.
                        if (combo >= 40) {
                            unlockAchievement(4, 86, 0);
                            bannerShown = true;
                        } else if (combo >= 30) {
                            unlockAchievement(3, 85, 0);
                            bannerShown = true;
                        } else if (combo >= 20) {
                            unlockAchievement(2, 84, 0);
                            bannerShown = true;
                        }
                        if (bannerShown) {
                            sparkleBanner();
                            popupX = 16384;
                            popupY = 16384;
                        }
                    }
                    addChainScore(combo, popupX, popupY);
                    // Clearing every gem in mode 2 completes the puzzle. A new level is unlocked
                    // only outside the campaign and only when one remains.
                    if (blockCount == 0 && playMode == 2) {
                        gameState = 2;
                        timer = 1000;
                        if (!inCampaign && stageIndex < stageCount(playMode) - 1) {
                            advanceStage = true;
                        }
                        won = true;
                    }
                    // In mode 5, a combo of 5 or more starts a bonus timer and a combo of 7 or
                    // more refills the time.
                    if (playMode == 5) {
                        if (combo >= 5) {
                            barPause = 2000;
                        }
                        if (combo >= 7) {
                            timeLeft = barTime;
                        }
                    }
                    if (playMode == 1) {
                        // In mode 1 the round completes on every second successful match, and the
                        // state timer restarts each time.
                        if (secondMatch) {
                            rowDue = true;
                        }
                        secondMatch = !secondMatch;
                        timer = rowTime = rowTimeStart;
                    }
                }
                // Clearing the whole board outside mode 2 gives a bonus of 100.
                if (blockCount == 0 && playMode != 2) {
                    addPoints(100, 16384, 16384);
                    unlockAchievement(5, 87, 0);
                    sparkleBanner();
                }
                if (playMode == 2 || playMode == 1) {
                    checkMoves = true;
                }
                return;
            }
            failures++;
            if (!inCampaign) {
                runMisses++;
            }
        }
    }

    /**
     * Removes the gem in the given cell. Effect 1 makes a burst; effects 2 to 8 make a second
     * particle, and effects 3 to 8 also scatter six particles of kind effect+6. Any special gem
     * except sprites 173 and 174 always bursts.
     */
    private static void removeGem(int cell, int effect) {
        byte gem = boardCells[cell];
        byte type = blockTypes[gem];
        int sprite = -1;
        if (type >= 6) {
            sprite = type - 6 + 166;
        }
        if (effect == 1 || sprite <= 172 && sprite != -1) {
            addParticle((byte) 1, blockX[gem], blockY[gem], 0, 0, 0, 0);
        }
        if (effect == 2 || effect >= 3 && effect <= 8) {
            addParticle((byte) 2, blockX[gem], blockY[gem], 0, 0, 0, 0);
        }
        switch (effect) {
            case 3:
                for (int n = 0; n < 6; n++) {
                    // The particle speed is up to ±799 in each axis with a random sign. Because
                    // nextRandom's sign is not checked here, the result of % can itself be
                    // negative.
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    addParticle((byte) 9, blockX[gem], blockY[gem], speedX, speedY, nextRandom() % (particleLife[9] >> 2), nextRandom() % 3 + 1);
                }
                break;
            case 4:
                for (int n = 0; n < 6; n++) {
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    addParticle((byte) 10, blockX[gem], blockY[gem], speedX, speedY, nextRandom() % (particleLife[10] >> 2), nextRandom() % 3 + 1);
                }
                break;
            case 5:
                for (int n = 0; n < 6; n++) {
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    addParticle((byte) 11, blockX[gem], blockY[gem], speedX, speedY, nextRandom() % (particleLife[11] >> 2), nextRandom() % 3 + 1);
                }
                break;
            case 6:
                for (int n = 0; n < 6; n++) {
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    addParticle((byte) 12, blockX[gem], blockY[gem], speedX, speedY, nextRandom() % (particleLife[12] >> 2), nextRandom() % 3 + 1);
                }
                break;
            case 7:
                for (int n = 0; n < 6; n++) {
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    addParticle((byte) 13, blockX[gem], blockY[gem], speedX, speedY, nextRandom() % (particleLife[13] >> 2), nextRandom() % 3 + 1);
                }
                break;
            case 8:
                for (int n = 0; n < 6; n++) {
                    int speedX = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedX = -speedX;
                    }
                    int speedY = nextRandom() % 800;
                    if ((nextRandom() & 1) == 1) {
                        speedY = -speedY;
                    }
                    addParticle((byte) 14, blockX[gem], blockY[gem], speedX, speedY, nextRandom() % (particleLife[14] >> 2), nextRandom() % 3 + 1);
                }
                break;
            default:
                break;
        }
        // If the gem was the last slot, marking it -1 leaves that slot free once blockCount is
        // decremented.
        blockTypes[gem] = -1;
        // Move the last gem into the freed slot to keep the gem list packed
        if (gem < blockCount - 1) {
            blockX[gem] = blockX[blockCount - 1];
            blockY[gem] = blockY[blockCount - 1];
            blockTypes[gem] = blockTypes[blockCount - 1];
            blockFlags[gem] = blockFlags[blockCount - 1];
            // Only one cell refers to the moved slot, so the loop stops at the first match.
            for (int i = 0; i < 80; i++) {
                if (boardCells[i] == blockCount - 1) {
                    boardCells[i] = gem;
                    break;
                }
            }
        }
        blockCount--;
        // This is cleared last, because if this cell held the last slot, the loop above pointed it
        // back at the moved gem.
        boardCells[cell] = -1;
    }

    // Level setup, teardown and per-round reset.
    private static void initLevel() {
        roundOver = false;
        stopSound();
        redrawAll = true;
        configShorts[531] = 1;
        resetKeys();
        shopTable = readIntArray(0, 3626, 84, null);
        messageQueue = new int[6];
        loadSprite(7);
        queuedCount = 0;
        stripOffset = 0;
        restoreRush = false;
        if (playMode == -1) {
            coinsFlown = 0;
            starsFlown = 0;
            starsGone = 0;
            clearParticles();
            loadSprite(3);
            loadStrings(4);
            loadSection(2);
            loadSection(3);
            mapSlots = readIntArray(0, 2666, 960, null);
            mapTiles = readBlock(0, 4022, 224, null);
            updateMapState(placeMapCursor);
            cameraX = targetCameraX();
            cameraY = targetCameraY();
            // The table holds five ints per slot, with the slot's column at offset 3 and row at
            // offset 4. A tile is 26 wide, and adding 13 aims at its centre. The sum is shifted,
            // not just 13, because + binds tighter than <<, giving 8-bit fixed point. Column 2
            // gives (2*26+13)<<8 = 65<<8 = 16640.
            markerX = (mapSlots[(cursorSlot * 5) + 3] * 26) + 13 << 8;
            // Rows work the same way with 20-high tiles and a half-tile of 10. Row 3 gives
            // (3*20+10)<<8 = 70<<8 = 17920.
            markerY = (mapSlots[(cursorSlot * 5) + 4] * 20) + 10 << 8;
            timer = 0;
            extraSlotEnabled = false;
            checkAchievements = true;
            showHintOnce(51, -1);
            if (showItemHint) {
                showItemHint = false;
                showHintOnce(60, -1);
            }
            return;
        }
        if (playMode == -2) {
            loadSprite(6);
            loadSprite(4);
            loadSprite(8);
            loadSprite(7);
            loadStrings(5);
            loadSection(1);
            itemCursor = 0;
            windowStart = 0;
            windowSize = 9;
            showShopItem();
            showHintOnce(52, -1);
            return;
        }
        if (playMode == -3) {
            if (resetGameCursor) {
                itemCursor = 0;
                resetGameCursor = false;
            }
            gamesTable = readIntArray(0, 3710, 136, null);
            loadSprite(6);
            loadSprite(7);
            loadSprite(5);
            loadStrings(6);
            timer = 0;
            showBonusGame();
            showHintOnce(53, -1);
            return;
        }
        if (playMode == -4) {
            clearParticles();
            coinsShown = progressRecord[48];
            loadSprite(9);
            loadSprite(6);
            loadSection(3);
            loadSection(1);
            loadStrings(7);
            loadSprite(7);
            loadSprite(5);
            loadStrings(6);
            gamesTable = readIntArray(0, 3710, 136, null);
            dropX = new int[10];
            dropY = new int[10];
            dropKind = new byte[10];
            comboCount2 = 32768;
            dropCount = 0;
            timer = 0;
            // The progressRecord index is 59 - playMode - 3, which is 60 for -4, 61 for -5 and 62 for
            // -6, so each mode reads its own entry. The timer is a base value plus a per-unit step
            // times that entry, and both timer fields start equal.
            remainingDrops = catchesLeft = gamesTable[20] + (gamesTable[21] * progressRecord[(59 - playMode) - 3]);
            gamePhase = 1;
            resetState();
            showHintOnce(61, -1);
            return;
        }
        if (playMode == -5) {
            clearParticles();
            coinsShown = progressRecord[48];
            loadSprite(8);
            loadSprite(6);
            loadSection(3);
            loadSection(1);
            loadStrings(7);
            loadSprite(5);
            loadStrings(6);
            gamesTable = readIntArray(0, 3710, 136, null);
            choices = new byte[3];
            comboCount2 = 0;
            timer = 0;
            // The choice count is a base plus a step times this mode's progressRecord entry, capped at
            // gamesTable[27]. It is narrowed to a byte before the cap test. A count of zero would
            // make the modulo below throw ArithmeticException.
            if ((choiceCount = (byte) (gamesTable[25] + (gamesTable[26] * progressRecord[(59 - playMode) - 3]))) > gamesTable[27]) {
                choiceCount = (byte) gamesTable[27];
            }
            for (int idx = 0; idx < 3; idx++) {
                choices[idx] = (byte) (nextRandom() % choiceCount);
            }
            gamePhase = 1;
            resetState();
            showHintOnce(62, -1);
            return;
        }
        if (playMode == -6) {
            coinsShown = progressRecord[48];
            clearParticles();
            timer = -1600;
            loadSprite(8);
            loadSprite(6);
            loadSection(3);
            loadSection(1);
            loadStrings(7);
            loadSprite(5);
            loadStrings(6);
            gamesTable = readIntArray(0, 3710, 136, null);
            comboCount2 = 0;
            timer = 0;
            pressedArrow = -1;
            // Same pattern as mode -5, but using gamesTable 31 to 33 with 33 as the cap. The
            // result also sizes the choices array below.
            if ((choiceCount = (byte) (gamesTable[31] + (gamesTable[32] * progressRecord[(59 - playMode) - 3]))) > gamesTable[33]) {
                choiceCount = (byte) gamesTable[33];
            }
            // Tempo falls as the progressRecord entry grows and never goes below gamesTable[30].
            if ((arrowTime = gamesTable[28] - (gamesTable[29] * progressRecord[(59 - playMode) - 3])) < gamesTable[30]) {
                arrowTime = gamesTable[30];
            }
            choices = new byte[choiceCount];
            // No two neighbouring choices repeat
            for (int idx = 0; idx < choiceCount; idx++) {
                byte choice;
                // With four possible values and only one excluded, each retry succeeds with
                // probability 3/4, so the loop ends.
                do {
                    choice = (byte) (nextRandom() % 4);
                } while (idx > 0 && choice == choices[idx - 1]);
                choices[idx] = choice;
            }
            gamePhase = 1;
            repeating = false;
            resetState();
            showHintOnce(63, -1);
            return;
        }
        // Every playMode of 0 or above takes this board path. The per-board arrays must be
        // allocated here, before resetState, because resetState writes into them.
        loadStrings(3);
        loadSprite(2);
        loadSprite(9);
        updateStageLabel();
        loadSection(1);
        boardCells = new byte[80];
        clearedTypes = new byte[80];
        blockTypes = new byte[80];
        backupTypes = new byte[80];
        backupCells = new byte[80];
        blockIds = new byte[80];
        blockFlags = new byte[80];
        backupFlags = new byte[80];
        nextRow = new byte[8];
        queuedRow = new byte[8];
        columnWobble = new byte[8];
        blockX = new int[80];
        blockY = new int[80];
        backupX = new int[80];
        backupY = new int[80];
        effectTypes = new int[12];
        effectLife = new int[12];
        effectX = new int[12];
        effectY = new int[12];
        roundOver = false;
        // The block sizes match each mode's record length in resetState, times the number of
        // stages. Mode 0 has 260/13 = 20 stages, mode 1 has 210/10 = 21, mode 2 has 1620/81 = 20
        // and mode 5 has 260/13 = 20. Modes 3 and 4 hold a single 12-byte record, so stageIndex
        // must be 0 there.
        switch (playMode) {
            case 0:
                showHintOnce(54, 45);
                levelData = readBlock(0, 62, 260, null);
                break;
            case 1:
                if (!inCampaign || cursorSlot != 47) {
                    showHintOnce(55, 46);
                }
                levelData = readBlock(0, 322, 210, null);
                break;
            case 2:
                showHintOnce(56, 47);
                levelData = readBlock(0, 532, 1620, null);
                break;
            case 3:
                showHintOnce(58, 48);
                levelData = readBlock(0, 2152, 12, null);
                break;
            case 4:
                showHintOnce(59, 49);
                levelData = readBlock(0, 2164, 12, null);
                break;
            case 5:
                showHintOnce(57, 50);
                levelData = readBlock(0, 2176, 260, null);
                break;
        }
        waveParams = new byte[9];
        // playerScore is zeroed except right after Continue, when the saved score carries over;
        // resetState copies it into displayScore.
        if (zeroScore) {
            playerScore = 0;
        }
        zeroScore = true;
        resetState();
    }

    /**
     * This mirrors initLevel branch by branch and chooses its branch by playMode. It must run
     * while playMode still has the value initLevel saw, or the wrong assets are freed. Sprite 7
     * and the two arrays cleared first are the ones initLevel sets up for every mode.
     */
    private static void releaseLevel() {
        messageQueue = null;
        shopTable = null;
        unloadSprite(7);
        if (playMode == -1) {
            unloadSprite(3);
            clearStrings(4);
            unloadSection(2);
            unloadSection(3);
            mapSlots = null;
            mapTiles = null;
            return;
        }
        if (playMode == -2) {
            unloadSprite(6);
            unloadSprite(4);
            unloadSprite(8);
            unloadSprite(7);
            clearStrings(5);
            unloadSection(1);
            return;
        }
        if (playMode == -3) {
            unloadSprite(6);
            unloadSprite(7);
            unloadSprite(5);
            clearStrings(6);
            gamesTable = null;
            return;
        }
        if (playMode == -4) {
            dropX = null;
            dropY = null;
            dropKind = null;
            gamesTable = null;
            unloadSprite(9);
            unloadSprite(7);
            unloadSprite(5);
            clearStrings(6);
            unloadSprite(6);
            unloadSection(3);
            unloadSection(1);
            clearStrings(7);
            return;
        }
        if (playMode == -5) {
            gamesTable = null;
            choices = null;
            unloadSprite(5);
            clearStrings(6);
            unloadSprite(8);
            unloadSprite(6);
            unloadSection(3);
            unloadSection(1);
            clearStrings(7);
            return;
        }
        if (playMode == -6) {
            unloadSprite(5);
            clearStrings(6);
            unloadSprite(8);
            unloadSprite(6);
            unloadSection(3);
            unloadSection(1);
            clearStrings(7);
            gamesTable = null;
            choices = null;
            return;
        }
        clearStrings(3);
        unloadSprite(2);
        unloadSprite(9);
        unloadSection(1);
        helpText2 = null;
        boardCells = null;
        clearedTypes = null;
        blockTypes = null;
        backupTypes = null;
        backupCells = null;
        blockIds = null;
        blockFlags = null;
        backupFlags = null;
        nextRow = null;
        queuedRow = null;
        columnWobble = null;
        blockX = null;
        blockY = null;
        backupX = null;
        backupY = null;
        effectTypes = null;
        effectLife = null;
        effectX = null;
        effectY = null;
        waveParams = null;
        levelData = null;
    }

    private static void resetState() {
        // A pending bonus turns the round into mode 1 before anything below reads playMode.
        if (restoreRush) {
            restoreRush = false;
            playMode = 1;
            setRowTimes(5000, 0, 100);
        }
        // Undo stays on only in the campaign, and never in mode 2 or in modes -3 and below.
        canUndo = true;
        if (playMode == 2 || playMode <= -3 || !inCampaign) {
            canUndo = false;
        }
        isEmpty = false;
        stuck = false;
        // Mode 2 starts at 0 and later loads its real value from the level record. Every other
        // mode uses -1.
        if (playMode == 2) {
            moveLimit = 0;
        } else {
            moveLimit = -1;
        }
        starFlash = 0;
        coinFlash = 0;
        rowsWarned = false;
        canRedo = false;
        backToMap = false;
        coinsWon = 0;
        itemStep = 0;
        cursorMoved = false;
        gravityDown = true;
        endBonusPaid = false;
        displayScore = playerScore;
        bannerTimer = 0;
        bestChain = 0;
        moveCount = 0;
        failures = 0;
        stageTime = 0;
        won = false;
        exploded = false;
        checkMoves = false;
        rowRequested = false;
        actionTimer = 0;
        isActionHeld = false;
        matchedCount = 0;
        finishStep = 0;
        rowDue = false;
        freezeTimer = 0;
        swapTimer = 0;
        blastTimer = 0;
        pulling = false;
        armorStep = 0;
        if (playMode == 4) {
            timeLeft = 120000;
        }
        gapCheck = false;
        dropPending = false;
        rowsPushed = 0;
        blockCount = 0;
        backupCount = -1;
        gameState = 0;
        rowTime = 1600;
        timer = 1600;
        // Mode -6 starts with timer negated.
        if (playMode == -6) {
            timer = -1600;
        }
        cursorCol = 4;
        cursorRow = 9;
        leaving = false;
        backToMap = false;
        redrawAll = true;
        // Modes -4 to -6 have no board arrays, so the function must stop here. Everything below
        // indexes waveParams, boardCells and the rest, which only the board path of initLevel
        // allocates.
        if (playMode == -4 || playMode == -5 || playMode == -6) {
            return;
        }
        for (int idx = 0; idx < waveParams.length; idx++) {
            waveParams[idx] = (byte) ((nextRandom() % 3) + 1);
        }
        clearParticles();
        // Empty board cells are marked -1, not 0.
        for (int idx2 = 0; idx2 < 80; idx2++) {
            boardCells[idx2] = -1;
            blockFlags[idx2] = 0;
        }
        for (int idx3 = 0; idx3 < 12; idx3++) {
            effectLife[idx3] = 0;
        }
        for (int idx4 = 0; idx4 < 8; idx4++) {
            columnWobble[idx4] = 0;
        }
        // This is the bytes per stage record for each mode: 13 by default, 10 for mode 1, 81 for
        // mode 2 and 12 for modes 3 and 4. The record starts at stageIndex times this length, so
        // stage 2 of mode 0 starts at byte 26.
        int count = 13;
        if (playMode == 1) {
            count = 10;
        }
        if (playMode == 2) {
            count = 81;
        }
        if (playMode == 3 || playMode == 4) {
            count = 12;
        }
        int base = stageIndex * count;
        byte extra = 0;
        // These defaults stand unless the record-driven branch below replaces them. Mode 1 and
        // mode 2 keep them.
        setRowTimes(5000, 0, 100);
        if (playMode == 1) {
            colorCount = levelData[base];
            maxColors = levelData[base + 1];
            specialGapMin = levelData[base + 2];
            specialGapMax = levelData[base + 3];
            turnGapMin = levelData[base + 4];
            turnGapMax = levelData[base + 5];
            rowsPerColor = levelData[base + 6];
            extra = levelData[base + 7];
            // Stored values are offset by 5 when loaded, so a stored 0 becomes 5.
            specialKinds = (byte) (levelData[base + 8] + 5);
            rowsLeft = levelData[base + 9] * 10;
        } else if (playMode != 2) {
            // Score parameters 0 and 2 are stored in hundreds, so a stored 12 becomes 1200.
            // Parameter 1 is used as stored.
            setRowTimes(levelData[base] * 100, levelData[base + 1], levelData[base + 2] * 100);
            colorCount = levelData[base + 3];
            maxColors = levelData[base + 4];
            specialGapMin = levelData[base + 5];
            specialGapMax = levelData[base + 6];
            turnGapMin = levelData[base + 7];
            turnGapMax = levelData[base + 8];
            rowsPerColor = levelData[base + 9];
            extra = levelData[base + 10];
            specialKinds = (byte) (levelData[base + 11] + 5);
            // Only modes 0 and 5 have a 13th byte. Modes 3 and 4 keep whatever rowsLeft
            // already held.
            if (playMode == 0 || playMode == 5) {
                rowsLeft = levelData[base + 12] * 10;
            }
        } else {
            // The mode 2 record is ten rows of eight bytes at base + row*8 (row<<3), followed by
            // moveLimit at byte 80. Each row is copied into nextRow and then pushed onto the
            // board.
            byte rowIndex = 0;
            for (int rowCount = 0; rowCount < 10; rowCount++) {
                for (int k = 0; k < 8; k++) {
                    nextRow[k] = levelData[(base + k) + (rowIndex << 3)];
                }
                pushRow(false);
                rowIndex = (byte) (rowIndex + 1);
            }
            moveLimit = levelData[base + 80];
        }
        // startColors always starts equal to colorCount. In mode 2 neither is read from the record, so
        // both keep their earlier values.
        startColors = colorCount;
        if (playMode != 2) {
            rollSpecialCountdown();
            rollTurnCountdown();
            prepareNextRow();
            // Each extra row is shifted in with its own timer tick, so a record asking for 3 adds
            // three rows before play begins.
            for (int n = 0; n < extra; n++) {
                pushRow(false);
                prepareNextRow();
            }
            if (playMode == 5) {
                randomizeQueue();
            }
        }
        if (playMode == 1) {
            checkStuck();
        }
    }

	private static void handlePlayKey(int keyCode) {

		boolean pressA, pressB;
		pressA = pressB = false;
		if (isKeyMatch(keyCode, 8)) {
			pressA = true;
		}
		if (isKeyMatch(keyCode, 9)) {
			pressB = true;
		}
		// While a dialog or animation is showing, keys go to it first; during gameState 2 this
		// only applies to the menus with playMode -1, -2 or -3, otherwise the board keeps
		// handling keys below after the scroll checks.
		if (dialogShown && (gameState != 2 || playMode == -1 || playMode == -2 || playMode == -3)) {
			if (pressB && (playMode == -2 || playMode == -3)) {
				placeMapCursor = false;
				dialogShown = false;
				changeMode(-1);
				return;
			}
			if (pressB) {
				openPauseMenu();
				return;
			}
			if (isKeyMatch(keyCode,  0x20008) || pressA) {
				dialogOpen = false;
				redrawAll = true;
				// The hint shown here is recorded in progressRecord by showHintOnce, so it appears
				// only the first time a dialog on a regular board is dismissed.
				if (gameState == 0 && playMode != -1 && playMode != -2 && playMode != -3 && playMode != -4 && playMode != -5 && playMode != -6) {
					showHintOnce(66, -1);
				}
				if (playMode == -2) {
					dialogShown = false;
					showShopItem();
				}
				if (playMode == -3) {
					dialogShown = false;
					showBonusGame();
				}
			}
			if (isKeyMatch(keyCode, 0x20000)) {
				scrollByPage(3);
			}
			if (isKeyMatch(keyCode,  0x20002)) {
				scrollByPage(1);
			}
			return;
		} else if (dialogShown && gameState == 2) {
			if (isKeyMatch(keyCode, 0x20000)) {
				scrollByPage(3);
			}
			if (isKeyMatch(keyCode,  0x20002)) {
				scrollByPage(1);
			}
		}
		if (playMode == -1) {

			if (pressB) {
				openPauseMenu();
				return;
			}
			if (rewarding || gateOpening || finaleState == 2) {
				return;
			}
			boolean changed = false;
			if (isKeyMatch(keyCode,  0x20004)) {
				// The cursor is clamped to 0..lastSlot, and the skip over a used slot with no
				// side is taken only when it stays within those bounds.
				cursorSlot--;
				if (cursorSlot < 0) {
					cursorSlot = 0;
				}
				changed = true;
				if (cursorSlot > 0 && progressRecord[cursorSlot] == 1 && slotMode(cursorSlot) == -1) {
					cursorSlot--;
				}
			}
			if (isKeyMatch(keyCode,  0x20006)) {
				cursorSlot++;
				if (cursorSlot > lastSlot) {
					cursorSlot = lastSlot;
				}
				changed = true;
				if (cursorSlot < lastSlot && progressRecord[cursorSlot] == 1 && slotMode(cursorSlot) == -1) {
					cursorSlot++;
				}
			}
			if (isKeyMatch(keyCode,  0x20008) || pressA) {
				int side = slotMode(cursorSlot);
				if (side != -1) {
					// mapSlots holds five ints per slot: index 1 is the count needed to unlock,
					// 2 is the stage, 3 and 4 are the grid column and row.
					stageIndex = (byte) mapSlots[cursorSlot * 5 + 2];
					if (side == -3) {
						resetGameCursor = true;
					}
					changeMode(side);
					return ;
				} else {
					if (stars >= mapSlots[cursorSlot * 5 + 1] && progressRecord[cursorSlot] <= 0) {
						// Converts the slot's grid cell to screen pixels: 26 pixels per column and
						// 20 per row, centred by +13 and +10, minus the camera which is kept in
						// 8.8 fixed point.
						gateX = ((mapSlots[cursorSlot * 5 + 3] * 26 + 13) - (cameraX >> 8)) + 9;
						gateY = ((mapSlots[cursorSlot * 5 + 4] * 20) + 10 - (cameraY >> 8)) - 12 + mapTop;
						starsBefore = stars;
						gateSlot = cursorSlot;
						progressRecord[cursorSlot] = 1;
						startSound(0x11, -1);
						gateOpening = true;
						gateBurst = false;
						timer = 0;
					} else
					if (progressRecord[cursorSlot] <= 0) {
						// The dialog shows how many more are needed, the unlock count minus
						// stars.
						String content = replaceArg(strings[88], new StringBuffer().append("").append(mapSlots[cursorSlot * 5 + 1] - stars).toString(), 1);
						showDialog(content, 0, false);
					}
				}
				changed = true;
				checkAchievements = true;
			}
			if (changed) {
				redrawAll = true;
				updateMapState(false);
			}
			return;
		}
		if (playMode == -2) {
			if (pressB) {
				saveProgress();
				placeMapCursor = false;
				changeMode(-1);
				return;
			}
			if (buying) {
				return;
			}
			if (isKeyMatch(keyCode, 0x20000)) {
				scrollByPage(3);
			}
			if (isKeyMatch(keyCode, 0x20002)) {
				scrollByPage(1);
			}
			if (isKeyMatch(keyCode, 0x20004)) {
				// stripOffset carries the scroll direction for the item strip animation, the sign
				// matching the key.
				stripOffset = -100000;
				itemCursor--;
				if (itemCursor < 0) {
					// The item cursor wraps at both ends; windowStart is the first visible item,
					// nudged so the cursor stays inside a window of windowSize items.
					itemCursor = (byte) (shopItemCount() - 1);
				}
				if (itemCursor < windowStart) {
					windowStart--;
				}
				showShopItem();
			}
			if (isKeyMatch(keyCode, 0x20006)) {
				stripOffset = 100000;
				itemCursor++;
				if (itemCursor > shopItemCount() - 1) {
					itemCursor = 0;
				}
				if (itemCursor >= windowSize + windowStart) {
					windowStart++;
				}
				showShopItem();
			}
			if (pressA || isKeyMatch(keyCode,  0x20008)) {
				int price = shopPrice(itemCursor);
				int levelCount = countItems();
				// Items 11 and 12 are single purchases kept in progressRecord just below
				// arcadeEnd, where -1 means not yet bought; lower items fill a slot and are
				// refused once all shopTable[0] slots are full.
				if (levelCount == shopTable[0] && itemCursor < 11) {
					showDialog(strings[90], 0, false);
					return;
				} else if (itemCursor >= 11) {
					if (itemCursor == 11) {
						if (progressRecord[arcadeEnd - 3] == -1) {
							// progressRecord[48] holds the currency; it is checked before
							// spendCoins so a purchase never leaves it negative.
							if (progressRecord[48] >= price) {
								spendCoins(price);
								progressRecord[arcadeEnd - 3] = 0;
								showShopItem();
								return;
							}
							showDialog(strings[89], 0, false);
							return;
						}
						showDialog(strings[91], 0, false);
						return;
					} else
					if (itemCursor == 12) {
						if (progressRecord[arcadeEnd - 2] == -1) {
							if (progressRecord[48] >= price) {
								spendCoins(price);
								progressRecord[arcadeEnd - 2] = 0;
								showShopItem();
								return;
							}
							showDialog(strings[89], 0, false);
							return;
						}
						showDialog(strings[91], 0, false);
						return;
					}
				} else {
					if (progressRecord[48] >= price) {
						int idx = progressSize - 16 + 9;
						progressRecord[idx] = 1;
						timer = 0;
						spendCoins(price);
						// Items past the per-land count of colour bombs in shopTable map to item
						// kinds starting at 6.
						if (itemCursor < shopTable[land + 17]) {
							boughtKind = itemCursor;
						} else {
							boughtKind = itemCursor - shopTable[land + 17] + 6;
						}
						buying = true;
						showShopItem();
						return;
					}
					showDialog(strings[89], 0, false);
					return;
				}
			}
			return;
		}
		if (playMode == -3) {
			if (pressB) {
				placeMapCursor = false;
				changeMode(-1);
				return;
			}
			if (rewarding) {
				return;
			}
			if (isKeyMatch(keyCode,  0x20000)) {
				scrollByPage(3);
			}
			if (isKeyMatch(keyCode, 0x20002)) {
				scrollByPage(1);
			}
			if (isKeyMatch(keyCode,  0x20004)) {
				stripOffset = -100000;
				itemCursor--;
				if (itemCursor < 0) {
					itemCursor = 2;
				}
				showBonusGame();
			}
			if (isKeyMatch(keyCode,  0x20006)) {
				stripOffset = 100000;
				itemCursor++;
				if (itemCursor > 2) {
					itemCursor = 0;
				}
				showBonusGame();
			}
			if (pressA || isKeyMatch(keyCode, 0x20008)) {
				int price = gamesTable[itemCursor + 4];
				// Only the first gamesTable[land] entries are open in this phase; costs start
				// at gamesTable[4].
				if (itemCursor <= gamesTable[land] - 1) {
					if (progressRecord[48] >= price) {
						spendCoins(price);
						// Each entry enters its own mode, -4, -5 or -6.
						changeMode(-4 - itemCursor);
						return;
					}
					showDialog(strings[89], 0, false);
					return;
				}
				showDialog(strings[209], 0, false);
			}
			return;
		}
		if (playMode == -4) {
			if (pressB) {
				openPauseMenu();
				return;
			}
			return;
		}
		if (playMode == -5) {
			if (pressB) {
				openPauseMenu();
				return;
			}
			if (pressA || isKeyMatch(keyCode, 0x20008)) {
				// A mismatch among the drawn choices plays sound 7, otherwise sound 5 while
				// fewer than three are shown; on the third press all three must match for the
				// bonus.
				if ((comboCount2 == 1 && choices[0] != choices[1]) || (comboCount2 == 2 && (choices[0] != choices[1] || choices[0] != choices[2]))) {
					startSound(7, -1);
				} else
				if (comboCount2 < 3) {
					startSound(5, -1);
				}
				comboCount2++;
				if (comboCount2 == 3) {
					gamePhase = 2;
					timer = 0;
					if (choices[0] == choices[1] && choices[0] == choices[2]) {
						starsBefore = stars;
						coinsBefore = progressRecord[48];
						rewarding = true;
						won = true;
						awardBonusGame();
						return;
					}
					rewarding = false;
					resetTurn();
				}
			}
			return;
		}
		if (playMode == -6) {
			if (pressB) {
				openPauseMenu();
				return;
			}
			if (repeating && gamePhase == 1) {
				int choice = -1;
				if (isKeyMatch(keyCode,  0x20000)) {
					choice = 0;
					pressedArrow = 188;
					timer = 0;
				}
				if (isKeyMatch(keyCode,  0x20006)) {
					choice = 1;
					pressedArrow = 189;
					timer = 0;
				}
				if (isKeyMatch(keyCode,  0x20002)) {
					choice = 2;
					pressedArrow = 190;
					timer = 0;
				}
				if (isKeyMatch(keyCode,  0x20004)) {
					choice = 3;
					pressedArrow = 191;
					timer = 0;
				}
				if (choice != -1) {
					// The direction pressed must equal the next stored choice; the first miss ends
					// the round, and matching all choiceCount choices grants the bonus.
					if (choices[comboCount2] == choice) {
						startSound(6, -1);
						comboCount2++;
						if (comboCount2 == choiceCount) {
							starsBefore = stars;
							coinsBefore = progressRecord[48];
							rewarding = true;
							awardBonusGame();
							gamePhase = 2;
							won = true;
							timer = 0;
						}
					} else {
						startSound(7, -1);
						gamePhase = 2;
						resetTurn();
						rewarding = false;
						timer = 0;
					}
				}
			}
		} else if (gameState == 1 && itemStep > 0) {
			if (itemStep == 2) {
				boolean moved = false;
				// Every cursor move first undoes the previous preview so only one trial move is
				// applied to the board at a time.
				if (isKeyMatch(keyCode,  0x20000)) {
					undoMove();
					moveCursor(0, -1);
					placeSpecialGem();
					moved = true;
				} else if (isKeyMatch(keyCode,  0x20002)) {
					undoMove();
					moveCursor(0, 1);
					placeSpecialGem();
					moved = true;
				} else if (isKeyMatch(keyCode,  0x20004)) {
					undoMove();
					moveCursor(-1, 0);
					placeSpecialGem();
					moved = true;
				} else if (isKeyMatch(keyCode,  0x20006)) {
					undoMove();
					moveCursor(1, 0);
					placeSpecialGem();
					moved = true;
				} else if (isKeyMatch(keyCode,  81)) { // Q
					undoMove();
					moveCursor(1, -1);
					placeSpecialGem();
					moved = true;
				} else if (isKeyMatch(keyCode,  87)) {	// W
					undoMove();
					moveCursor(1, 1);
					placeSpecialGem();
					moved = true;
				} else if (isKeyMatch(keyCode,  79)) {	// O
					undoMove();
					moveCursor(-1, -1);
					placeSpecialGem();
					moved = true;
				} else if (isKeyMatch(keyCode,  85)) {	// U
					undoMove();
					moveCursor(-1, 1);
					placeSpecialGem();
					moved = true;
				}
				if (pressA || isKeyMatch(keyCode,  0x20008)) {
					finishItemUse();
					redrawAll = true;
					if (playMode == 1) {
						gapCheck = true;
						timer = rowTime = rowTimeStart;
					}
				}
				if (moved) {
					updateHighlight();
				}
			} else {
				if (isKeyMatch(keyCode,  0x20004)) {
					selectPrevItem();
				}
				if (isKeyMatch(keyCode,  0x20006)) {
					selectNextItem();
				}
				if (pressA || isKeyMatch(keyCode, 0x20008)) {
					// Items 6 to 8 need a target, so they switch to cursor aiming instead of
					// applying at once.
					if (itemCursor >= 6 && itemCursor < 9) {
						itemStep = 2;
						undoRow = undoCol = -1;
						undoType = -1;
						placeSpecialGem();
					} else {
						placeSpecialGem();
						finishItemUse();
						redrawAll = true;
						if (playMode == 1) {
							gapCheck = true;
							timer = rowTime = rowTimeStart;
						}
					}
				}
			}
			if (pressB) {
				if (itemStep == 2) {
					undoMove();
				}
				// Back steps out one level: from aiming back to the item list, then out of item
				// selection.
				itemStep--;
				if (itemStep == 0) {
					redrawAll = true;
				}
			}
			return;
		}
		if (pressB) {
			if (gameState == 2 && finishStep == 4) {
				finishStep = 2;
				dialogShown = false;
				redrawAll = true;
				return;
			}
			openPauseMenu();
			return;
		}
		if (finishStep == 5 && (pressA || isKeyMatch(keyCode, 0x20008))) {
			dialogShown = false;
			redrawAll = true;
			finishStep = 2;
		}
		if (gameState == 2 && finishStep == 4 && (pressA || isKeyMatch(keyCode, 0x20008))) {
			dialogShown = false;
			redrawAll = true;
			playerScore = 0;
			resetState();
		} else if (gameState == 2 && finishStep == 1 && pressA) {
			finishStep = 2;
			dialogShown = false;
			redrawAll = true;
		} else if (isKeyMatch(keyCode, 0x20008)) {
			if (gameState == 2) {
				if (finishStep == 1) {
					finishStep = 2;
					dialogShown = false;
					redrawAll = true;
				}
			} else if (gameState == 1 && swapTimer == 0 && blastTimer == 0) {
				resolveCursorMatch();
			}
		} else
		if (isKeyMatch(keyCode,  0x20000)) {
			moveCursor(0, -1);
		} else if (isKeyMatch(keyCode,  0x20002)) {
			moveCursor(0, 1);
		} else if (isKeyMatch(keyCode,  0x20004)) {
			moveCursor(-1, 0);
		} else if (isKeyMatch(keyCode,  0x20006)) {
			moveCursor(1, 0);
		} else if (isKeyMatch(keyCode,  81)) {
			moveCursor(1, -1);
		} else if (isKeyMatch(keyCode,  87)) {
			moveCursor(1, 1);
		} else if (isKeyMatch(keyCode,  79)) {
			moveCursor(-1, -1);
		} else if (isKeyMatch(keyCode,  85)) {
			moveCursor(-1, 1);
		} else if (gameState == 1 && pressA) {
			if (inCampaign && countItems() > 0 && playMode != 2) {
				if (itemStep == 0) {
					redrawAll = true;
					itemStep = 1;
					itemCursor = 10;
					selectNextItem();
				}
			} else if (playMode == 2 && backupCount != -1) {
				// restore the board from the backup taken before the last move
				for (int k = 0; k < 80; k++) {
					blockX[k] = backupX[k];
					blockY[k] = backupY[k];
					blockTypes[k] = backupTypes[k];
					blockFlags[k] = backupFlags[k];
					boardCells[k] = backupCells[k];
				}
				blockCount = backupCount;
				// Undoing a move also takes back its count; runMoves is only kept outside the campaign.
				moveCount--;
				if (!inCampaign) {
					runMoves--;
				}
				backupCount = -1;
				playerScore = backupScore;
				displayScore = playerScore;
			}
			if (playMode == 2) {
				redrawAll = true;
			}
		}
		// This key is ignored while blocks fall or slide, or outside play.
		if (isKeyMatch(keyCode,  131099) && !falling && !pulling && gameState == 1) {
			if (playMode == 1) {
				rowDue = true;
				checkMoves = false;
				editMode = false;
				redrawAll = true;
				gapCheck = true;
				timer = rowTime = rowTimeStart;
				return;
			}
			rowRequested = true;
		}
	}

	/**
	 * Returns a value in the 0..1024 range used as 1024 for full; only levels 2 and 3 get 1024.
	 */
	private static int tagFont(int level) {
		switch (level) {
		case 1:
			return 0;
		case 2:
			return 1024;
		case 3:
			return 1024;
		case 4:
			return 0;
		case 5:
			return 0;
		default:
			return 0;
		}
	}

	private static void flushMessageQueue() {
		// Shows the oldest queued message only when no dialog is open, then shifts the queue of
		// six entries down by one; queuedCount counts the queued entries.
		if (!dialogShown && queuedCount > 0) {
			StringBuffer buf = new StringBuffer();
			buf.append(strings[164]);
			buf.append(strings[messageQueue[0]]);
			showDialog(buf.toString(), 0, true);
			for (int x = 0; x < 5; x++) {
				messageQueue[x] = messageQueue[x + 1];
			}
			queuedCount--;
		}
	}

	private static void showDialog(String text, int style, boolean locked) {
		setupTextBox(1024, text, 12, 40, 216, 240, 10, 10, 12, true);
		dialogShown = true;
		dialogOpen = true;
		// Passing locked as true makes the dialog not closable by the player.
		dialogClosable = !locked;
		dialogX = 240;
		dialogStyle = style;
	}

	private static void showSideDialog(String text, int top, boolean leftSide) {
		int width = 216;
		int height = 280 - top;
		// Keeps the bottom of the box above the soft key labels, or ends it at the panel bottom.
		if (leftSide && (top + height) > 320 - getFontHeight(0) - 20 + 10) {
			height = 320 - getFontHeight(0) - 20 - top + 10;
		} else if (!leftSide) {
			height = 320 - (320 - (marginTop - 7 + (320 - (marginTop - 7) - 21 - 5)) + 5 + 2) - top;
		}
		dialogStyle = 0;
		setupTextBox(0x400, text, 12, top, width, height, 10, 10, 0, true);
		// Centres the box horizontally on the 240 pixel width, using the width setupTextBox left in
		// boxWidth.
		dialogX = 120 - (boxWidth >> 1);
	}

	private static void showHintOnce(int hintIndex, int prefixIndex) {
		// Hint flags live in progressRecord from progressSize - 16, one per hint index starting at 51.
		int key = progressSize - 16 + (hintIndex - 51);
		if (progressRecord[key] == 0) {
			if (prefixIndex != -1) {
				showDialog(new StringBuffer().append(strings[prefixIndex]).append("\n").append(strings[hintIndex]).toString(), 0, false);
			} else {
				showDialog(strings[hintIndex], 0, false);
			}
			progressRecord[key] = 1;
		}
	}

	private static void drawDialog() {
		drawPanelFrame(0);
		canvasGraphics.setColor(16759603);
		drawLayout(boxFont, dialogX + 10, boxY + 10, scrollLine);
		drawArrows(scrollLine > 0, scrollLine < lineCount - 1);
	}

	private static void drawPanelFrame(int panelIndex) {
		int panelX = boxWidth;
		int panelY = boxHeight;
		int textStartY = boxY;
		// Panels 2 and 3 differ only by their first frame argument; any other index except 1 and 4
		// draws the current dialog box, with a second style when dialogStyle is 1.
		if (panelIndex == 2 || panelIndex == 3) {
			int offset = (panelIndex == 2) ? 164 : 160;
			drawFrame(offset, 57, 58, 2, marginTop - 7, 236, 320 - (marginTop - 7) - 21 - 5);
			return;
		}
		if (panelIndex == 4) {
			drawFrame(-2, 54, 55, 0, mapTop - 5, 240, mapViewHeight + 10);
			return;
		}
		if (panelIndex == 1) {
			drawFrame(56, 54, 55, 20, 80, 200, 320 - getFontHeight(0) - 20 - 90 + 20);
			return;
		}
		int lastBoardIndex = dialogX;
		
		if (dialogStyle == 1) {
			drawFrame(-1, 57, 58, lastBoardIndex, textStartY, panelX, panelY);
			return;
		} else {
			drawFrame(56, 54, 55, lastBoardIndex, textStartY, panelX, panelY);
			return;
		}
	}

	private static void fillVerticalGradient(int x, int y, int w, int h, int colorTop, int colorBottom, int steps) {
		if (x >= 240 || x + w < 0 || y >= 320 || y + h < 0 || w < 0 || h < 0) {
			return;
		}
		int os = 8;
		int steps2 = 64;
		// If h is below 64 divided by 256, that is h is 0, st_1 becomes 0 and the loop below would
		// never advance; h = 0 only reaches here because the guard accepts it, and then the loop
		// condition y<<8 < y<<8 fails at once.
		int st_1 = (h << os) / steps2;
		int st_0 = (st_1 >> os) + 1;
		int r0 = (colorTop >> 16) & 255;
		int g0 = (colorTop >> 8) & 255;
		int b0 = colorTop & 255;
		int r2 = (colorBottom >> 16) & 255;
		int g2 = (colorBottom >> 8) & 255;
		int b2 = colorBottom & 255;
		// Per-band colour deltas in 8.8 fixed point; they may be negative when the bottom colour
		// channel is darker, and integer division truncates toward zero, so after 64 bands the
		// last band can stop slightly short of colorBottom.
		int r1 = ((r2 - r0) << os) / steps2;
		int g1 = ((g2 - g0) << os) / steps2;
		int b1 = ((b2 - b0) << os) / steps2;
		int r9 = r0 << os;
		int g9 = g0 << os;
		int b9 = b0 << os;
		// The loop walks in 8.8 fixed point, advancing by st_1 (one sixty-fourth of the height)
		// per band, so exactly 64 bands are drawn whatever the height; each band is st_0 pixels
		// tall, one more than the integer step, so rounding never leaves uncovered rows. Example:
		// h = 100 gives st_1 = 400, st_0 = 2.
		for (int Y = y << os; Y < ((y + h) << os); Y += st_1) {
			if ((Y >> os) >= 320) {
				break;
			}
			// The channels are kept at different scales so one shift each lands them in place: red
			// sits at <<8 and is shifted again into bits 16-23, green at <<8 already lands in bits
			// 8-15, blue is shifted back down to bits 0-7.
			canvasGraphics.setColor(((r9 << os) & 0xff0000) | (g9 & 65280) | ((b9 >> os) & 255));
			canvasGraphics.fillRect(x, Y >> os, w, st_0);
			r9 += r1;
			g9 += g1;
			b9 += b1;
		}
	}

	// draws a fixed 241 pixel high band, the height argument is not used
	private static void fillHorizontalGradient(int x, int y, int w, int h, int colorLeft, int colorRight, int param) {
		int colorTop = colorLeft;
		int colorBottom = colorRight;
		if (x >= 240 || x + w < 0 || y >= 320 || y + 241 < 0 || w < 0) {
			return;
		}
		int os = 8;
		int steps2 = 64;
		int st_1 = (w << os) / steps2;
		int st_0 = (st_1 >> os) + 1;
		int r0 = (colorTop >> 16) & 255;
		int g0 = (colorTop >> 8) & 255;
		int b0 = colorTop & 255;
		int r2 = (colorBottom >> 16) & 255;
		int g2 = (colorBottom >> 8) & 255;
		int b2 = colorBottom & 255;
		int r1 = ((r2 - r0) << os) / steps2;
		int g1 = ((g2 - g0) << os) / steps2;
		int b1 = ((b2 - b0) << os) / steps2;
		int r9 = r0 << os;
		int g9 = g0 << os;
		int b9 = b0 << os;
		// Same 64-band fixed point walk as the vertical gradient, but across the width; w = 0
		// makes st_1 zero, and the loop then runs no iterations only because its bound equals its
		// start.
		for (int X = x << os; X < ((x + w) << os); X += st_1) {
			// Channels are combined with + rather than |; that gives the same value only while
			// each masked part stays inside its own byte, which the masks guarantee.
			canvasGraphics.setColor(((r9 << os) & 0xff0000) + (g9 & 65280) + ((b9 >> os) & 255));
			canvasGraphics.fillRect(X >> os, y, st_0, 241);
			r9 += r1;
			g9 += g1;
			b9 += b1;
		}
	}
	 
	// blends two RGB colours, mix runs from 0 (color1) to 256 (color2)
	private static int blendColors(int color1, int color2, int mix) {
		// Red and blue are blended together in one multiply since 0xff00ff leaves a gap of 8 bits
		// between them, wide enough for the product with a weight of at most 256; green is blended
		// separately. Before the final shift, red and blue end up in the bits masked by ~0xff00ff
		// and green in 0xff0000, so >>8 returns them to their places. Example: mix 128 of 0xff0000
		// and 0x0000ff gives 0x7f007f.
		return ((color1 & 0xff00ff) * (256 - mix) + (color2 & 0xff00ff) * mix & ~0xff00ff
				| (color1 & 0xff00) * (256 - mix) + (color2 & 0xff00) * mix & 0xff0000) >> 8;
	}

	public static void stop() {
		gameThread = null;
		stopSound();
		saveOptions();
	}

	private static void exitApp() {
		midlet.destroyApp(false);
	}

	private static void returnToMenu() {
		stopSound();
		playing = false;
		redrawAll = true;
		initMenu();
	}

	private static void initMenu() {
		if (inIntro) {
			loadSprite(1);
			loadStrings(1);
			options[0] = 0;
			checkAction(9);
			return;
		}
		menuDone = false;
		screenDepth = -1;

		if (gameStarted) {
			if (resumeScreen != -1) {
				pushScreen(resumeScreen);
				resumeScreen = -1;
			} else
				pushScreen(2);
			stopSound();
			return;
		}

		loadStrings(2);
		if (!menuReady) {
			try {
				String string;
				if ((string = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || string.equals("")) {
					configShorts[487] = 2;
				}
			} catch (Exception ex) {
				configShorts[487] = 2;
			}
			// put item 15 into the main menu right after item 3, shifting the later entries down
			int menuId = 3;
			int newItem = 15;
			int listType = 0;
			int rootIndex = findItem(listType, menuId);
			short rootMenu = configShorts[411];
			short nextItem = configShorts[338 + (rootMenu + 4 + rootIndex)];
			int insertPos = findItem(listType, nextItem);
			short currentMenu = configShorts[listType + 411];
			for (int i = configShorts[338 + (currentMenu + 2)] - 1; i > insertPos; i--) {
				configShorts[338 + (currentMenu + i + 3)] = configShorts[338 + (currentMenu + i + 2)];
			}
			configShorts[338 + (currentMenu + insertPos + 3)] = (short) newItem;

			if (!menuReady) {
				offerReplay = false;
				showHudTitle = true;
				stripOffset = 0;
				scoreTable = 0;
				zeroScore = true;
				campaignTotal = readInt(21);
				soundPriorities = readIntArray(0, 3846, 176, null);
				if ((progressRecord = loadRecord("colsave")) == null) {
					progressRecord = new byte[progressSize];
					resetProgress();
				}
				updateContinueItem();
				menuReady = true;
			}
		}
		pushScreen(0);
		if (pendingScreen != -1) {
			pushScreen(pendingScreen);
			pendingScreen = -1;
		}
	}

	private static boolean prepareFrame() {
		if (inIntro) {
			if (!introStarted && !confirming) {
				startSound(0, 200);
				loadSprite(1);
				particleType = new byte[300];
				particleX = new int[300];
				particleY = new int[300];
				particleVX = new int[300];
				particleVY = new int[300];
				particleAge = new int[300];
				particlePulse = new int[300];
				particleLife = readIntArray(0, 2436, 64, null);
				particleFirstFrame = readIntArray(0, 2500, 64, null);
				particleFrameCount = readBlock(0, 2564, 16, null);
				particleLayer = readBlock(0, 2580, 16, null);
				clearParticles();
				loadSprite(10);
				introTimer = 0;
				fireworkTimer = 0;
				fireworkCount = 0;
				introSprite = 69;
				introStarted = true;
			}
			repaintWanted = true;
			return true;
		}
		if (menuDone) return false;
		// keep the cursor inside the visible rows
		while (firstRow > cursor)
			firstRow--;
		while (firstRow + visibleRows <= cursor)
			firstRow++;
		if (screenKind == 0) getFontHeight(1024);
		repaintWanted = true;
		return true;
	}

	// Returns true when the item may run now; items that need confirmation open a dialog first.
	private static boolean checkAction(int id) {
		short kind = configShorts[425 + ((id << 2) + 1)];
		if (confirming || kind != 1) return true;
		confirming = true;
		confirmItem = id;
		int action = id;
		if ((dialogText = id == 17 ? strings[94]
				: action == 7 ? strings[99]
				: action == 26 ? strings[98]
				: action == 16 ? strings[96]
				: action == 11 ? (inCampaign ? strings[97] : strings[95]) : null) == null) {
			dialogText = replaceArg(strings[3], strings[configShorts[425 + ((id << 2) + 3)]], 1);
		}
		setScrollLayout(1024, dialogText, 180, 320 - getFontHeight(0) - 20 - 90, false);
		pageIndex = 0;
		return false;
	}

	// Each item takes four shorts at 425: kind, argument, state and text index.
	private static void activateItem(int id, int action) {
		short kind = configShorts[425 + (id << 2)];
		short arg = configShorts[425 + ((id << 2) + 1)];
		if (action == 1 && id == 15) openUrl();
		if (kind == 1 && action == 1) pushScreen(arg);
		if (kind == 4 && action == 1) {
			options[arg] = (byte) (1 - options[arg]);
			saveOptions();
			if (arg == 0) stopSound();
		}
		if (kind == 2 && action == 1 && checkAction(id)) {
			int anItem = id;
			if (id == 10) menuDone = true;
			if (anItem == 5) exitApp();
			if (anItem == 12) popScreen();
			if (anItem == 13) {
				activateItem(confirmItem, 1);
				confirming = false;
			}
			if (anItem == 14) confirming = false;
			if (anItem == 7) {
				final int savedTable = loadedTable;
				for (int i = 0; i < 7; i++) resetScores(i);
				loadedTable = savedTable;
				// The cache holds the last table reset: it is dropped, so the next use reloads.
				clearScores();
			}
			if (anItem == 9) options[0] = 1;
		}
		if (kind == 3 && action == 1 && checkAction(id)) {
			int selected = id;
			leaving = false;
			gameResume = false;
			if (selected == 1) {
				placeMapCursor = true;
				rewarding = false;
				playMode = -1;
				inCampaign = true;
				menuDone = true;
			}
			if (selected == 26) resetProgress();
			if (selected >= 20 && selected <= 25) {
				stageIndex = (byte) (openStages(playMode = selected - 20) - 1);
				inCampaign = false;
				if (stageIndex == 0) {
					stopSound();
					clearRunTotals();
					menuDone = true;
				} else
					pushScreen(8);
			}
			if (selected == 11) {
				resetTurn();
				if (currentMusic > -1) {
					stopIfCurrent(currentMusic);
					currentMusic = -1;
				}
				menuDone = true;
				leaving = true;
			}
			if (selected == 17) {
				pushScreen(7);
				configShorts[511] = (short) (progressRecord[arcadeEnd - 5] == -1 ? 1 : 0);
				configShorts[515] = (short) (progressRecord[arcadeEnd - 4] == -1 ? 1 : 0);
				configShorts[519] = (short) (progressRecord[arcadeEnd - 3] == -1 ? 1 : 0);
				configShorts[523] = (short) (progressRecord[arcadeEnd - 2] == -1 ? 1 : 0);
				configShorts[527] = (short) (progressRecord[arcadeEnd - 1] == -1 ? 1 : 0);
			}
			if (selected == 18) {
				playMode = options[3];
				stageIndex = options[2];
				runBestChain = options[12];
				inCampaign = false;
				zeroScore = false;
				playerScore = readInt(4);
				runTime = readInt(8);
				runMoves = readInt(13);
				runMisses = readInt(17);
				stopSound();
				menuDone = true;
			}
			if (selected == 19) {
				pushScreen(9);
				stripOffset = 0;
				itemCursor = 0;
				showAchievement();
			}
			if (selected == 16) {
				rewarding = false;
				placeMapCursor = false;
				resetTurn();
				if (playMode != -1) {
					dialogShown = false;
					if (currentMusic > -1) {
						stopIfCurrent(currentMusic);
						currentMusic = -1;
					}
					releaseLevel();
					playMode = -1;
					initLevel();
				}
				menuDone = true;
			}
		}
	}

	private static void handleMenuKey(int key) {
		if (menuDone) return;

		if (confirming) {
			if (isKeyMatch(key, 196622)) activateItem(13, 1);
			if (isKeyMatch(key, 9)) activateItem(14, 1);
			if (isKeyMatch(key, 131082) && --pageIndex < 0) pageIndex = 0;
			if (isKeyMatch(key, 131084) && ++pageIndex >= pageCount - 1) pageIndex = pageCount - 1;
			return;
		}
		if (inIntro) {
			if (introStarted && isKeyMatch(key, 262163)) {
				inIntro = false;
				unloadSprite(1);
				clearStrings(1);
				initMenu();
				resetKeys();
			}
			return;
		}
		switch (screenKind) {
			case 0: {
				int dir = 0;
				if (isKeyMatch(key, 131082)) dir = -1;
				if (isKeyMatch(key, 131084)) dir = 1;
				// move until an enabled item is reached
				while (dir != 0) {
					blinkOn = true;
					blinkTime = animTime;
					if ((cursor += dir) < 0) cursor = entryCount - 1;
					if (cursor >= entryCount) cursor = 0;
					if (configShorts[425 + ((menuIds[cursor] << 2) + 2)] == 0) dir = 0;
				}
				int item = menuIds[cursor];
				if (isKeyMatch(key, 196622) || isKeyMatch(key, 131095) || isKeyMatch(key, 131097)) {
					int action = 1;
					if (!isKeyMatch(key, 196622))
						if (isKeyMatch(key, 131095))
							action = 2;
						else if (isKeyMatch(key, 131097))
							action = 3;
					activateItem(item, action);
				}
				break;
			}
			case 1: {
				int screen = screenStack[screenDepth];
				if (screen == 6) {
					if (isKeyMatch(key, 131084)) {
						if (scrollLine < lineCount - 1)
							scrollByLine(2);
					} else if (isKeyMatch(key, 131082)) {
						if (scrollLine > 0)
							scrollByLine(4);
					} else if (isKeyMatch(key, 9)) {
						popScreen();
					} else if (isKeyMatch(key, 196622)) {
						if (screen == 6) openUrl();
						else exitApp();
					}
					return;
				}
				// scroll the text by a line
				if (isKeyMatch(key, 131084)) {
					scrollLine = textLine;
					scrollByPage(1);
					textLine = scrollLine;
				}
				if (isKeyMatch(key, 131082)) {
					scrollLine = textLine;
					scrollByPage(3);
					textLine = scrollLine;
				}
				if (textLine > maxTextLine) textLine = maxTextLine;
				if (textLine < 0) textLine = 0;
				break;
			}
			case 2: {
				int screen = screenStack[screenDepth];
				if (screen == 5) {
					if (isKeyMatch(key, 131076)) {
						if (scoreTable == 6) scoreTable = 4;
						else if (scoreTable == 3) scoreTable = 5;
						else if (scoreTable == 5) scoreTable = 2;
						else --scoreTable;
						if (scoreTable < 0) scoreTable = 6;
						showHighScores();
					}
					if (isKeyMatch(key, 131078)) {
						if (scoreTable == 2) scoreTable = 5;
						else if (scoreTable == 5) scoreTable = 3;
						else if (scoreTable == 4) scoreTable = 6;
						else ++scoreTable;
						if (scoreTable >= 7) scoreTable = 0;
						showHighScores();
					}
					if (isKeyMatch(key, 131072)) scrollByPage(3);
					if (isKeyMatch(key, 131074)) scrollByPage(1);
					if (isKeyMatch(key, 9)) {
						offerReplay = false;
						popScreen();
					}
					if (isKeyMatch(key, 8) && offerReplay) {
						offerReplay = false;
						pushScreen(8);
					}
				}
				if (screen == 8) {
					byte cellCount = openStages(playMode);
					if (isKeyMatch(key, 131076) && --stageIndex < 0) stageIndex = (byte) (cellCount - 1);
					if (isKeyMatch(key, 131078) && ++stageIndex > cellCount - 1) stageIndex = 0;
					if (isKeyMatch(key, 9)) popScreen();
					if (isKeyMatch(key, 131080) || isKeyMatch(key, 8)) {
						clearRunTotals();
						stopSound();
						menuDone = true;
					}
				}
				if (screen == 9) {
					if (isKeyMatch(key, 131076)) {
						stripOffset = -100000;
						if (--itemCursor < 0) itemCursor = 22;
						showAchievement();
					}
					if (isKeyMatch(key, 131078)) {
						stripOffset = 100000;
						if (++itemCursor > 22) itemCursor = 0;
						showAchievement();
					}
					if (isKeyMatch(key, 131072)) scrollByPage(3);
					if (isKeyMatch(key, 131074)) scrollByPage(1);
					if (isKeyMatch(key, 9)) popScreen();
				}
				if (isKeyMatch(key, 131082) || isKeyMatch(key, 131084)) {
					blinkOn = true;
					blinkTime = animTime;
				}
				return;
			}
			default:
				break;
		}
		// back: leave the top screen or go one screen up
		if (isKeyMatch(key, 9)) {
			if (screenDepth == 0) {
				if (gameStarted) {
					activateItem(10, 1);
					return;
				}
				activateItem(5, 1);
				return;
			}
			activateItem(12, 1);
		}
	}

	private static void loadScreen() {
		int pieceKind = screenStack[screenDepth];
		short currentMenu = configShorts[pieceKind + 411];
		screenKind = configShorts[338 + currentMenu];
		screenTitle = configShorts[338 + (currentMenu + 1)];
		entryCount = 0;
		firstRow = 0;
		int fontHeight = getFontHeight(1024);
		visibleRows = (320 - getFontHeight(0) - 20 - 90) / fontHeight;
		if (screenKind == 0) {
			// hidden items (state 2) are skipped; the cursor falls back to the first enabled one
			int firstSelectable = -1;
			for (int idx = 3; idx < configShorts[338 + (currentMenu + 2)] + 3; ++idx) {
				short itemId;
				if ((itemId = configShorts[338 + (currentMenu + idx)]) != -1
						&& configShorts[425 + ((itemId << 2) + 2)] != 2) {
					menuIds[entryCount] = itemId;
					if (firstSelectable == -1
							&& configShorts[425 + ((itemId << 2) + 2)] == 0) {
						firstSelectable = entryCount;
					}
					++entryCount;
				}
			}
			if (configShorts[425 + ((menuIds[cursor] << 2) + 2)] != 0
					&& firstSelectable > -1)
				cursor = firstSelectable;
			return;
		}
		String text;
		if (screenKind == 1) {
			text = "";
			short textType = configShorts[338 + (currentMenu + 2)];
			short textIndex = configShorts[338 + (currentMenu + 3)];
			switch (textType) {
				case 1:
					text = strings[textIndex];
					if (pieceKind == 3) {
						text = text + "\n\n" + strings[108];
					}
					break;
				case 2:
					if (textIndex < 256) {
						text = serializeScores(textIndex);
					}
					break;
				default:
					break;
			}
			setScrollLayout(1024, text, 180, 320 - getFontHeight(0) - 20 - 90, false);
			textLine = 0;
			entryCount++;
			return;
		}
		if (screenKind == 2 && pieceKind == 5)
			showHighScores();
	}

	private static void pushScreen(int screen) {
		if (screenDepth >= 0) stackCursors[screenDepth] = cursor;
		screenStack[++screenDepth] = screen;
		cursor = 0;
		loadScreen();
	}

	private static void popScreen() {
		cursor = stackCursors[--screenDepth];
		loadScreen();
	}

	// Position of an item in the given menu, or -1.
	private static int findItem(int menu, int item) {
		short listBase = configShorts[menu + 411];
		for (int i = 0; i < configShorts[338 + (listBase + 2)]; ++i)
			if (configShorts[338 + (listBase + 3 + i)] == item) {
				return i;
			}
		return -1;
	}

	private static void openUrl() {
		openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"));
	}

	private static void drawArrows(boolean up, boolean down) {
		if (showLoading) return;
		int height = 320 - (319 - getFontHeight(1024)) >> 1;
		int y = 320 - height;
		int deltaX = height;
		y--;
		canvasGraphics.setColor(0xFFBB33);
		if (up) fillTriangle(121 - deltaX, y - 1, 121, y - height - 1, deltaX + 121, y - 1);
		if (down) fillTriangle(121 - deltaX, y + 1, 121, y + height + 1, deltaX + 121, y + 1);
		canvasGraphics.setColor(0x000000);
		if (up) drawTriangle(121 - deltaX, y - 1, 121, y - height - 1, deltaX + 121, y - 1);
		if (down) drawTriangle(121 - deltaX, y + 1, 121, y + height + 1, deltaX + 121, y + 1);
	}

	private static void drawLabels(int right_label, int left_label) {
		if (showLoading) return;
		outlineColor = 0x111111;
		canvasGraphics.setColor(0xE5E5E5);
		if (left_label != -1)
			drawText(1024, strings[left_label], 3, 319 - getFontHeight(1024), Graphics.TOP | Graphics.LEFT);
		if (right_label != -1)
			drawText(1024, strings[right_label], 237, 319 - getFontHeight(1024), Graphics.TOP | Graphics.RIGHT);
	}

    private static final class PlayerEventListener implements PlayerListener {
        public void playerUpdate(Player player, String event, Object data) {}
    }
}
