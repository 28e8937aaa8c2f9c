package game2;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

// Level setup, teardown and per-round reset. The loaders, randomness and board helpers
// called below are declared in other parts of this class.
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colors;
    private static int frameCounter2;
    private static int tickCount;

    private static byte[] chunkPLTE = "PLTE".getBytes();
    private static byte[] chunkTRNS = "tRNS".getBytes();
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] buffer = new byte[16607];
    private static int frame;
    private static byte[] backBuffer = new byte[16607];
    private static int frameIndex = 0;
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int cursorX2;
    private static int blinkTime;
    private static short[] boardData;
    private static int[] cameraPosition;
    private static int[] keyQueue = new int[20];
    private static int keyQueueCount = 0;
    private static boolean dirty4;
    private static int boardWidth;
    private static int boardHeight;
    private static int ammo2;
    private static int comboCount;
    private static int combo;
    private static int dragX;
    private static int enemyCount;
    private static int moveTimer;
    private static int dropTimer;
    private static int animFrame2;
    private static boolean inGame;
    private static int accel;
    private static boolean dying;
    private static byte[] sequence;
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
    private static boolean bonusActive;
    private static boolean isHighScore;
    private static byte barDirection;
    private static byte colStep;
    private static byte pipeType;
    private static int healthTimer;
    private static int offsetY;
    private static boolean bossFlag;
    private static boolean dirty;
    private static int bonus2;
    private static int[] effectTypes;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectLife;
    private static int nextState;
    private static byte buttonType;
    private static byte cursorSlot;
    private static byte crateType;
    private static int cameraX;
    private static int cameraY;
    private static int camX;
    private static int camY;
    private static boolean inMenu;
    private static byte[] unitStates;
    private static byte animType;
    private static String helpText2;
    private static boolean canDrop;
    private static boolean boardDirty;
    private static boolean demoMode;
    private static boolean flashing;
    private static int bestCount;
    private static int highScoreSlot;
    private static int failures;
    private static int difficultyLevel;
    private static int[] cells;
    private static byte controlScheme;
    private static boolean roundOver;
    private static boolean armed;
    private static boolean blinking;
    private static boolean exploded;
    private static boolean aimMode;
    private static int actionTimer;
    private static byte actionType;
    private static boolean isActionHeld;
    private static byte matchedCount;
    private static byte stageIndex;
    private static byte armorType;
    private static int armorValue;
    private static int armorStep;
    private static boolean extraLife;
    private static int bonusPoints3;
    private static int displayScore;
    private static boolean bonusShown;
    private static int delayA;
    private static int blinkTimer;
    private static int delayC;
    private static boolean facingLeft;
    private static boolean gameOver;
    private static boolean changed;
    private static boolean cleared;
    private static byte curCol;
    private static byte columnIndex;
    private static byte gameState;
    private static int energy;
    private static int currentScore;
    private static int copperValue;
    private static byte blockCount;
    private static byte heldPiece;
    private static byte[] boardCells;
    private static byte[] boardRotations;
    private static byte[] blockTypes;
    private static byte[] heights;
    private static byte[] blockIds;
    private static int[] cellX;
    private static int[] cellY;
    private static byte[] backupRot;
    private static byte[] blockActive;
    private static int[] backupX;
    private static int[] backupY;
    private static byte[] backupIds;
    private static byte[] backupFlip;
    private static byte[] pattern;
    private static byte[] blockSource;
    private static int activeIdx;
    private static int levelSize;
    private static byte[] levelData;
    private static int[] bonusTable;
    private static int[] layoutData;
    private static int[] levelCounts;
    private static byte[] cellTypes;
    private static int comboCount2;
    private static int[] gridX;
    private static int[] gridY;
    private static byte[] gridFlags;
    private static byte gridState;
    private static int sfxTimer;
    private static int sfxTimerMax;
    private static byte musicType;
    private static byte[] choices;
    private static byte choiceCount;
    private static int musicTempo;
    private static boolean hardMode;
    private static int altIconId;
    private static int bonusPoints2;
    private static boolean isEmpty;
    private static boolean canUndo;
    private static boolean canRedo;
    private static boolean isNoteStopped;
    private static boolean extraSlotEnabled;

    private static void initLevel() {
        roundOver = false;
        stopSound();
        dirty4 = true;
        boardData[531] = 1;
        resetKeys();
        levelCounts = readIntArray(0, 3626, 84, (int[]) null);
        cells = new int[6];
        loadSprite(7);
        controlScheme = 0;
        accel = 0;
        bonusActive = false;
        if (activeIdx == -1) {
            pipeType = 0;
            barDirection = 0;
            colStep = 0;
            clearParticles();
            loadSprite(3);
            loadStrings(4);
            loadSection(2);
            loadSection(3);
            bonusTable = readIntArray(0, 2666, 960, (int[]) null);
            cellTypes = readBlock(0, 4022, 224, (byte[]) null);
            updateSelection(inMenu);
            cameraX = startCameraX();
            cameraY = startCameraY();
            // The table holds five ints per slot, with the slot's column at offset 3 and row at
            // offset 4. A tile is 26 wide, and adding 13 aims at its centre. The sum is shifted,
            // not just 13, because + binds tighter than <<, giving 8-bit fixed point. Column 2
            // gives (2*26+13)<<8 = 65<<8 = 16640.
            camX = (bonusTable[(cursorSlot * 5) + 3] * 26) + 13 << 8;
            // Rows work the same way with 20-high tiles and a half-tile of 10. Row 3 gives
            // (3*20+10)<<8 = 70<<8 = 17920.
            camY = (bonusTable[(cursorSlot * 5) + 4] * 20) + 10 << 8;
            energy = 0;
            extraSlotEnabled = false;
            isNoteStopped = true;
            showHintOnce(51, -1);
            if (dirty) {
                dirty = false;
                showHintOnce(60, -1);
            }
            return;
        }
        if (activeIdx == -2) {
            loadSprite(6);
            loadSprite(4);
            loadSprite(8);
            loadSprite(7);
            loadStrings(5);
            loadSection(1);
            crateType = 0;
            buttonType = 0;
            int idx = 0;
            nextState = 9;
            setScoreLabel();
            showHintOnce(52, -1);
            return;
        }
        if (activeIdx == -3) {
            if (bossFlag) {
                crateType = 0;
                bossFlag = false;
            }
            layoutData = readIntArray(0, 3710, 136, (int[]) null);
            loadSprite(6);
            loadSprite(7);
            loadSprite(5);
            loadStrings(6);
            energy = 0;
            setStatsLabel();
            showHintOnce(53, -1);
            return;
        }
        if (activeIdx == -4) {
            clearParticles();
            levelSize = unitStates[48];
            loadSprite(9);
            loadSprite(6);
            loadSection(3);
            loadSection(1);
            loadStrings(7);
            loadSprite(7);
            loadSprite(5);
            loadStrings(6);
            layoutData = readIntArray(0, 3710, 136, (int[]) null);
            gridX = new int[10];
            gridY = new int[10];
            gridFlags = new byte[10];
            comboCount2 = 32768;
            gridState = 0;
            energy = 0;
            // The unitStates index is 59 - activeIdx - 3, which is 60 for -4, 61 for -5 and 62 for
            // -6, so each mode reads its own entry. The timer is a base value plus a per-unit step
            // times that entry, and both timer fields start equal.
            sfxTimerMax = sfxTimer = layoutData[20] + (layoutData[21] * unitStates[(59 - activeIdx) - 3]);
            musicType = 1;
            resetState();
            showHintOnce(61, -1);
            return;
        }
        if (activeIdx == -5) {
            clearParticles();
            levelSize = unitStates[48];
            loadSprite(8);
            loadSprite(6);
            loadSection(3);
            loadSection(1);
            loadStrings(7);
            loadSprite(5);
            loadStrings(6);
            layoutData = readIntArray(0, 3710, 136, (int[]) null);
            choices = new byte[3];
            comboCount2 = 0;
            energy = 0;
            // The choice count is a base plus a step times this mode's unitStates entry, capped at
            // layoutData[27]. It is narrowed to a byte before the cap test. A count of zero would
            // make the modulo below throw ArithmeticException.
            if ((choiceCount = (byte) (layoutData[25] + (layoutData[26] * unitStates[(59 - activeIdx) - 3]))) > layoutData[27]) {
                choiceCount = (byte) layoutData[27];
            }
            for (int idx = 0; idx < 3; idx++) {
                choices[idx] = (byte) (nextRandom() % choiceCount);
            }
            musicType = (byte) 1;
            resetState();
            showHintOnce(62, -1);
            return;
        }
        if (activeIdx == -6) {
            levelSize = unitStates[48];
            clearParticles();
            energy = -1600;
            loadSprite(8);
            loadSprite(6);
            loadSection(3);
            loadSection(1);
            loadStrings(7);
            loadSprite(5);
            loadStrings(6);
            layoutData = readIntArray(0, 3710, 136, (int[]) null);
            comboCount2 = 0;
            energy = 0;
            altIconId = -1;
            // Same pattern as mode -5, but using layoutData 31 to 33 with 33 as the cap. The
            // result also sizes the choices array below.
            if ((choiceCount = (byte) (layoutData[31] + (layoutData[32] * unitStates[(59 - activeIdx) - 3]))) > layoutData[33]) {
                choiceCount = (byte) layoutData[33];
            }
            // Tempo falls as the unitStates entry grows and never goes below layoutData[30].
            if ((musicTempo = layoutData[28] - (layoutData[29] * unitStates[(59 - activeIdx) - 3])) < layoutData[30]) {
                musicTempo = layoutData[30];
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
            musicType = (byte) 1;
            hardMode = false;
            resetState();
            showHintOnce(63, -1);
            return;
        }
        // Every activeIdx of 0 or above takes this board path. The per-board arrays must be
        // allocated here, before resetState, because resetState writes into them.
        loadStrings(3);
        loadSprite(2);
        loadSprite(9);
        prepareBoard();
        loadSection(1);
        boardCells = new byte[80];
        boardRotations = new byte[80];
        blockTypes = new byte[80];
        backupRot = new byte[80];
        backupIds = new byte[80];
        blockIds = new byte[80];
        blockActive = new byte[80];
        backupFlip = new byte[80];
        pattern = new byte[8];
        blockSource = new byte[8];
        heights = new byte[8];
        cellX = new int[80];
        cellY = new int[80];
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
        switch (activeIdx) {
            case 0:
                showHintOnce(54, 45);
                levelData = readBlock(0, 62, 260, (byte[]) null);
                break;
            case 1:
                if (!demoMode || cursorSlot != (byte) 47) {
                    showHintOnce(55, 46);
                }
                levelData = readBlock(0, 322, 210, (byte[]) null);
                break;
            case 2:
                showHintOnce(56, 47);
                levelData = readBlock(0, 532, 1620, (byte[]) null);
                break;
            case 3:
                showHintOnce(58, 48);
                levelData = readBlock(0, 2152, 12, (byte[]) null);
                break;
            case 4:
                showHintOnce(59, 49);
                levelData = readBlock(0, 2164, 12, (byte[]) null);
                break;
            case 5:
                showHintOnce(57, 50);
                levelData = readBlock(0, 2176, 260, (byte[]) null);
                break;
        }
        sequence = new byte[9];
        // bonusPoints3 is zeroed only when a game was already running. On first entry it carries
        // over, and resetState copies it into displayScore.
        if (inGame) {
            bonusPoints3 = 0;
        }
        inGame = true;
        resetState();
    }

    /**
     * This mirrors initLevel branch by branch and chooses its branch by activeIdx. It must run
     * while activeIdx still has the value initLevel saw, or the wrong assets are freed. Sprite 7
     * and the two arrays cleared first are the ones initLevel sets up for every mode.
     */
    private static void releaseLevel() {
        cells = null;
        levelCounts = null;
        unloadSprite(7);
        if (activeIdx == -1) {
            unloadSprite(3);
            clearStrings(4);
            unloadSection(2);
            unloadSection(3);
            bonusTable = null;
            cellTypes = null;
            return;
        }
        if (activeIdx == -2) {
            unloadSprite(6);
            unloadSprite(4);
            unloadSprite(8);
            unloadSprite(7);
            clearStrings(5);
            unloadSection(1);
            return;
        }
        if (activeIdx == -3) {
            unloadSprite(6);
            unloadSprite(7);
            unloadSprite(5);
            clearStrings(6);
            layoutData = null;
            return;
        }
        if (activeIdx == -4) {
            gridX = null;
            gridY = null;
            gridFlags = null;
            layoutData = null;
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
        if (activeIdx == -5) {
            layoutData = null;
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
        if (activeIdx == -6) {
            unloadSprite(5);
            clearStrings(6);
            unloadSprite(8);
            unloadSprite(6);
            unloadSection(3);
            unloadSection(1);
            clearStrings(7);
            layoutData = null;
            choices = null;
            return;
        }
        clearStrings(3);
        unloadSprite(2);
        unloadSection(1);
        helpText2 = null;
        boardCells = null;
        boardRotations = null;
        blockTypes = null;
        backupRot = null;
        backupIds = null;
        blockIds = null;
        blockActive = null;
        backupFlip = null;
        pattern = null;
        blockSource = null;
        heights = null;
        cellX = null;
        cellY = null;
        backupX = null;
        backupY = null;
        effectTypes = null;
        effectLife = null;
        effectX = null;
        effectY = null;
        sequence = null;
        levelData = null;
    }

    private static void resetState() {
        // A pending bonus turns the round into mode 1 before anything below reads activeIdx.
        if (bonusActive) {
            bonusActive = false;
            activeIdx = 1;
            setScoreParams(5000, 0, 100);
        }
        // Undo stays on only in demo mode, and never in mode 2 or in modes -3 and below.
        canUndo = true;
        if (activeIdx == 2 || activeIdx <= -3 || !demoMode) {
            canUndo = false;
        }
        isEmpty = false;
        canDrop = false;
        // Mode 2 starts at 0 and later loads its real value from the level record. Every other
        // mode uses -1.
        if (activeIdx == 2) {
            bestCount = 0;
        } else {
            bestCount = -1;
        }
        healthTimer = 0;
        offsetY = 0;
        isHighScore = false;
        canRedo = false;
        bonusShown = false;
        bonusPoints2 = 0;
        animType = 0;
        boardDirty = false;
        facingLeft = true;
        flashing = false;
        displayScore = bonusPoints3;
        bonus2 = 0;
        actionType = (byte) 0;
        highScoreSlot = 0;
        failures = 0;
        difficultyLevel = 0;
        armed = false;
        exploded = false;
        aimMode = false;
        blinking = false;
        actionTimer = 0;
        isActionHeld = false;
        matchedCount = (byte) 0;
        armorType = (byte) 0;
        extraLife = false;
        delayA = 0;
        blinkTimer = 0;
        delayC = 0;
        cleared = false;
        armorStep = 0;
        if (activeIdx == 4) {
            armorValue = 120000;
        }
        gameOver = false;
        changed = false;
        copperValue = 0;
        blockCount = (byte) 0;
        heldPiece = (byte) -1;
        gameState = 0;
        currentScore = 1600;
        energy = 1600;
        // Mode -6 starts with energy negated.
        if (activeIdx == -6) {
            energy = -1600;
        }
        curCol = (byte) 4;
        columnIndex = (byte) 9;
        dying = false;
        bonusShown = false;
        dirty4 = true;
        // Modes -4 to -6 have no board arrays, so the function must stop here. Everything below
        // indexes sequence, boardCells and the rest, which only the board path of initLevel
        // allocates.
        if (activeIdx == -4 || activeIdx == -5 || activeIdx == -6) {
            return;
        }
        for (int idx = 0; idx < sequence.length; idx++) {
            sequence[idx] = (byte) ((nextRandom() % 3) + 1);
        }
        clearParticles();
        // Empty board cells are marked -1, not 0.
        for (int idx2 = 0; idx2 < 80; idx2++) {
            boardCells[idx2] = (byte) -1;
            blockActive[idx2] = 0;
        }
        for (int idx3 = 0; idx3 < 12; idx3++) {
            effectLife[idx3] = 0;
        }
        for (int idx4 = 0; idx4 < 8; idx4++) {
            heights[idx4] = 0;
        }
        // This is the bytes per stage record for each mode: 13 by default, 10 for mode 1, 81 for
        // mode 2 and 12 for modes 3 and 4. The record starts at stageIndex times this length, so
        // stage 2 of mode 0 starts at byte 26.
        int count = 13;
        if (activeIdx == 1) {
            count = 10;
        }
        if (activeIdx == 2) {
            count = 81;
        }
        if (activeIdx == 3 || activeIdx == 4) {
            count = 12;
        }
        int base = stageIndex * count;
        byte extra = 0;
        // These defaults stand unless the record-driven branch below replaces them. Mode 1 and
        // mode 2 keep them.
        setScoreParams(5000, 0, 100);
        if (activeIdx == 1) {
            bulletType = levelData[base];
            colorB = levelData[base + 1];
            minDelay = levelData[base + 2];
            keyType = levelData[base + 3];
            doorType = levelData[base + 4];
            maxRange = levelData[base + 5];
            levelStep = levelData[base + 6];
            extra = levelData[base + 7];
            // Stored values are offset by 5 when loaded, so a stored 0 becomes 5.
            conveyorType = (byte) (levelData[base + 8] + 5);
            cooldownTimer = levelData[base + 9] * 10;
        } else if (activeIdx != 2) {
            // Score parameters 0 and 2 are stored in hundreds, so a stored 12 becomes 1200.
            // Parameter 1 is used as stored.
            setScoreParams(levelData[base] * 100, levelData[base + 1], levelData[base + 2] * 100);
            bulletType = levelData[base + 3];
            colorB = levelData[base + 4];
            minDelay = levelData[base + 5];
            keyType = levelData[base + 6];
            doorType = levelData[base + 7];
            maxRange = levelData[base + 8];
            levelStep = levelData[base + 9];
            extra = levelData[base + 10];
            conveyorType = (byte) (levelData[base + 11] + 5);
            // Only modes 0 and 5 have a 13th byte. Modes 3 and 4 keep whatever cooldownTimer
            // already held.
            if (activeIdx == 0 || activeIdx == 5) {
                cooldownTimer = levelData[base + 12] * 10;
            }
        } else {
            // The mode 2 record is ten rows of eight bytes at base + row*8 (row<<3), followed by
            // bestCount at byte 80. Each row is copied into pattern and then pushed onto the
            // board.
            byte rowIndex = 0;
            for (int rowCount = 0; rowCount < 10; rowCount++) {
                for (int k = 0; k < 8; k++) {
                    pattern[k] = levelData[(base + k) + (rowIndex << 3)];
                }
                shiftColumns(false);
                rowIndex = (byte) (rowIndex + 1);
            }
            bestCount = levelData[base + 80];
        }
        // colorC always starts equal to bulletType. In mode 2 neither is read from the record, so
        // both keep their earlier values.
        colorC = bulletType;
        if (activeIdx != 2) {
            rollDelay();
            rollRange();
            tickTimer();
            // Each extra row is shifted in with its own timer tick, so a record asking for 3 adds
            // three rows before play begins.
            for (int n = 0; n < extra; n++) {
                shiftColumns(false);
                tickTimer();
            }
            if (activeIdx == 5) {
                randomizeQueue();
            }
        }
        if (activeIdx == 1) {
            checkGameOver();
        }
    }
}
