/*
 * Drives the menu pages, the stage-selection flow, the intro animation, music and sound choice,
 * floating score popups and the soft-key labels. All of this works through shared static fields,
 * so every method reads and writes the same global state with no instance. Menu action codes enter
 * through handleStage. It either starts a game or pushes a page onto pageStack. Each frame,
 * drawStageOverlay draws the page on top and handleKeys applies input for the page index it is
 * given. playAudio and currentMusic keep at most one background track, and updateSoftKeys works
 * out both soft-key labels again from the current category and game flags.
 */
package app.game;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state shown here is static, so the static helpers run without an instance; instance is used
 * here only to inject a key press from drawIntro.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static int pngPos;
    public static int gameTick;
    /**
     * ASCII bytes of PNG chunk type names, kept as arrays so they can be compared against raw
     * chunk bytes.
     */
    public static final byte[] paletteChunkName = "PLTE".getBytes();
    public static final byte[] iendType = "IEND".getBytes();
    public static final byte[] idatType = "IDAT".getBytes();
    public static byte[] buffer = new byte[4096];
    public static byte[] frameBufferA = new byte[173700];
    public static int pixelWidth;
    public static int pixelHeight;
    public static byte[] decodeBuffer = new byte[173700];
    public static int bufOffset;
    /**
     * sprites and frameLinks are parallel arrays of the same length.
     */
    public static Image[] sprites = new Image[339];
    public static int[] frameLinks = new int[339];
    public static int phase = 0;
    public static int bufferLimit = 0;
    public static int bitPosition = 0;
    public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static int cachedFontStyle = -1;
    public static Graphics screenGraphics = null;
    public static int speed;
    public static int cameraY;
    public static int clipHeight;
    public static int waveIndex;
    public static int gameTime;
    public static int cursorY;
    public static int frameDelta2;
    public static int coins;
    public static int delayTimer;
    public static int avgFrameDelta;
    public static int[] frameTimes = new int[4];
    public static byte[] settings;
    public static byte[] savedBytes;
    public static short[] gameData;
    public static boolean touchActive;
    public static boolean soundReady;
    public static int pointerX;
    public static int pointerY;
    /**
     * Localised text table; the methods below use fixed indices such as 37, 38 plus a category, 95
     * to 100 and 119.
     */
    public static String[] strings = new String[214];
    public static int lineCount;
    public static Graphics graphics;
    public static boolean paused;
    public static GameScreen instance;
    public static boolean stateChanged;
    public static boolean hideTitle;
    // Screen types of the open pages, indexed by pageDepth.
    public static int[] pageStack = new int[5];
    /**
     * Parallel to pageStack: one entry for each open page, up to five deep.
     */
    public static int[] pageSelection = new int[5];
    public static int pageDepth;
    public static int menuTop;
    public static int menuLeft;
    public static int titleStringId;
    public static int menuBottom;
    public static int menuRight;
    public static int rowHeight;
    public static int textOffsetX;
    public static int textOffsetY;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int scrollLimit;
    public static String[] lines;
    public static String message;
    public static int messageX;
    public static int messageY;
    public static int itemCount;
    public static String statusText;
    public static int arrowTop;
    public static int arrowSpacing;
    public static int listY;
    public static int listRowHeight;
    public static int listX;
    public static int selectedItem;
    public static int selectedCategory;
    public static boolean levelFinished;
    public static int introTime;
    public static int spawnTimer;
    public static int introImage;
    public static int scrollVelocity;
    public static byte spawnCount;
    public static boolean showHeader;
    // Pairs of (sound id, loop count).
    public static int[] soundLoopTable;
    public static boolean confirmPending;
    public static boolean dirty;
    public static short[] sineTable;
    public static byte[] randomTiles;
    public static int bonusScoreBase;
    public static int bonusTime;
    public static int effectCount;
    public static int markerX;
    public static int markerY;
    public static int markerType;
    public static byte difficulty;
    public static boolean exitRequested;
    public static int arrowZoneWidth;
    public static int shopState;
    public static byte gameMode;
    public static boolean handlingPointer;
    public static int messageId;
    public static int messageArg;
    public static int messageTimer;
    // Floating score popups: value, position and remaining time per slot.
    public static int[] popupValues;
    /**
     * popupX and popupY are in fixed-point units; drawPopups multiplies by 30 and shifts right by
     * 12 to get pixels.
     */
    public static int[] popupX;
    public static int[] popupY;
    public static int[] popupTimers;
    public static byte currentItem;
    public static byte itemCursor;
    public static boolean autoAdvance;
    /**
     * Shared byte store: progressOffset minus 6..1 holds per-category progress, 49..59 marks owned
     * items, and messageFlagsOffset minus 23 plus an index marks messages already shown.
     */
    public static byte[] unlockFlags;
    public static byte purchaseCount;
    public static String levelLabel;
    public static boolean cursorMoved;
    public static boolean battleOver;
    public static int frameDelta;
    public static int comboTimer;
    public static int comboCount;
    public static int bonusCount;
    public static int bonusPoints;
    public static int bestScore;
    public static byte bestStreak;
    public static boolean levelActive;
    public static boolean levelComplete;
    public static boolean comboActive;
    public static int cursorDelay;
    public static byte levelIndex;
    public static byte phaseState;
    public static int score;
    public static boolean confirmExit;
    public static int editMode;
    public static byte cursorColumn;
    public static byte cursorRow;
    public static byte buyMode;
    public static byte bonusItem;
    /**
     * -1 is the top-level screen, -2 to -6 choose fixed soft-key sets in updateSoftKeys, and 0 to
     * 5 come from stage actions 20 to 25.
     */
    public static int category;
    public static int progressOffset;
    public static int messageFlagsOffset;
    /**
     * Soft-key label ids; -1 clears the key.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean keyRepeating;
    public static boolean pendingBonus;
    public static boolean pendingPenalty;
    /**
     * Id of the background track playAudio started with loop 200, or -1 when none is playing.
     */
    public static int currentMusic;
    public static int arrowBottom;

    /**
     * Picks one of two option states, depending on whether readInt(5) is zero; action 18 restores
     * that same value as the score.
     */
    private static void initFlags() {
        if (readInt(5) == 0) {
            gameData[769] = 2;
            gameData[764] = 0;
            return;
        }
        gameData[769] = 0;
        gameData[764] = 1;
    }

    /**
     * Dispatches one menu action code. Several independent if blocks are checked in turn, but each
     * code matches at most one of them.
     */
    private static void handleStage(int action) {
        // Cleared before every action, so a pending exit confirmation or dirty mark never carries
        // over into the next action.
        dirty = false;
        confirmExit = false;
        if (action == 1) {
            autoAdvance = true;
            exitRequested = false;
            category = -1;
            battleOver = true;
            stateChanged = true;
        }
        if (action == 26) {
            resetCounters();
        }
        // Actions 20 to 25 map to categories 0 to 5 and open on the highest unlocked level.
        // Example: action 22 gives category 2; if getLevelCount returns 4, levelIndex is 3 and the
        // level picker page 8 opens. With one level the game starts at once.
        if (action >= 20 && action <= 25) {
            category = action - 20;
            levelIndex = (byte) (getLevelCount(category) - 1);
            battleOver = false;
            if (levelIndex == 0) {
                startGame();
                resetBonus();
                stateChanged = true;
            } else {
                pushPage(8);
            }
        }
        // Quitting stops the background track and sets currentMusic to -1, so the next playAudio
        // with loop 200 starts a new track instead of skipping it as already playing.
        if (action == 11) {
            resetFlags();
            if (currentMusic > -1) {
                stopAudio(currentMusic);
                currentMusic = -1;
            }
            stateChanged = true;
            markDirty();
        }
        if (action == 17) {
            pushPage(7);
            // Offsets -5..-1 are categories 1..5 as read by getLevelCount. Each item state becomes
            // 1 only when the stored value is -1.
            if (unlockFlags[progressOffset - 5] == -1) {
                gameData[781] = 1;
            } else {
                gameData[781] = 0;
            }
            if (unlockFlags[progressOffset - 4] == -1) {
                gameData[785] = 1;
            } else {
                gameData[785] = 0;
            }
            if (unlockFlags[progressOffset - 3] == -1) {
                gameData[789] = 1;
            } else {
                gameData[789] = 0;
            }
            if (unlockFlags[progressOffset - 2] == -1) {
                gameData[793] = 1;
            } else {
                gameData[793] = 0;
            }
            if (unlockFlags[progressOffset - 1] == -1) {
                gameData[797] = 1;
            } else {
                gameData[797] = 0;
            }
        }
        // Resumes from saved settings and readInt values. Unlike a fresh stage start, resetBonus
        // is not called, so the restored bonus counters are kept.
        if (action == 18) {
            category = settings[4];
            levelIndex = settings[3];
            bestStreak = settings[13];
            battleOver = false;
            levelFinished = false;
            score = readInt(5);
            bestScore = readInt(9);
            bonusCount = readInt(14);
            bonusPoints = readInt(18);
            startGame();
            stateChanged = true;
        }
        // Opens the bonus-item browser on page 9 at item 0, with no scroll motion.
        if (action == 19) {
            pushPage(9);
            scrollVelocity = 0;
            itemCursor = 0;
            refreshBonusItem();
        }
        // Leaves the current category for the top screen. Music is stopped first, leaveScreen runs
        // while the old category is still set, and enterScreen runs after category becomes -1.
        if (action == 16) {
            exitRequested = false;
            autoAdvance = false;
            resetFlags();
            if (category != -1) {
                levelActive = false;
                if (currentMusic > -1) {
                    stopAudio(currentMusic);
                    currentMusic = -1;
                }
                leaveScreen();
                category = -1;
                enterScreen();
            }
            stateChanged = true;
        }
    }

    /**
     * Starts music 4 as the background track (loop 200), loads frame groups 1 and 14 and resets
     * the intro timeline; drawIntro shows image 121 first.
     */
    private static void initLevel() {
        playAudio(4, 200);
        loadFrames(1);
        initBonusScore();
        initBonusTimer();
        loadFrames(14);
        introTime = 0;
        spawnTimer = 0;
        spawnCount = 0;
        introImage = 121;
    }

    /**
     * Subtracting 128 and masking with 0x1ff keeps the index in 0..511. A table value v gives the
     * weight (v + 16384) >> 7; for v = 0 that is 128, halfway between from and to.
     */
    private static int lerpSine(int from, int to, int angle) {
        angle -= 128;
        return lerp(from, to, sineTable[angle & 0x1ff] + 16384 >> 7);
    }

    /**
     * Weight 0 returns from and 256 returns to. Example: lerp(240, 100, 64) = (240*192 + 100*64)
     * >> 8 = 52480 >> 8 = 205.
     */
    private static int lerp(int from, int to, int weight) {
        return from * (256 - weight) + to * weight >> 8;
    }

    /**
     * Plays the intro by a timeline in accumulated frameDelta units: the image eases upwards
     * between 3888 and 5936, the background scrolls into place by 4400 and the image switches at
     * 2200.
     */
    private static void drawIntro() {
        frameDelta = frameDelta2;
        int centerY = 240;
        int halfHeight = getImageHeight(introImage) / 2;
        // From 3888 to 5936 the angle passed to lerpSine runs from 0 to 256 ((5936 - 3888) / 8);
        // after that the image stays 15 pixels below the top.
        if (introTime > 3888) {
            centerY = lerpSine(240, 15 + halfHeight, (introTime - 3888) / 8);
            if (introTime > 5936) {
                centerY = 15 + halfHeight;
            }
        }
        int imageY = centerY - halfHeight;
        int distance;
        // distance falls linearly from 1284 at time 0 to 0 at 4400, and the squared value slows
        // the scroll near the end. At time 0 the offset is 1284*1284/960 = 1717; at 2200 it is
        // 642*642/960 = 429.
        if ((distance = 1284 - introTime * 1284 / 4400) < 0) {
            distance = 0;
        }
        drawBackground(distance * distance / 960);
        // spawnCount modulo 3 gives x 600, 400 or 200, and modulo 5 gives y 150, 180, 210 and so
        // on. Effects appear once per 900 units of frameDelta, at most five in all.
        int spawnX = 400 + (1 - spawnCount % 3) * 200;
        int spawnY = 240 - (3 - spawnCount % 5) * 30;
        spawnTimer += frameDelta;
        if (spawnTimer >= 900 && spawnCount < 5) {
            spawnEffect((byte) 15, 180, spawnX, spawnY);
            spawnTimer = 0;
            spawnCount++;
        }
        updateEffects();
        drawEffects(0, 0, 1);
        // Drawn after the effects so the image stays on top of them.
        drawFrame(introImage, 400, imageY, Graphics.TOP | Graphics.HCENTER, 0);
        introTime += frameDelta;
        if (introTime > 2200) {
            introImage = 0;
        }
        // Past 6448 a key press built from gameData[38] is injected on every frame this still
        // runs.
        if (introTime > 6448) {
            instance.keyPressed(gameData[38] - 50);
        }
    }

    /**
     * offset moves the whole scene down. Once top passes 260, the strip above the 260-pixel
     * gradient is filled black so no gap shows.
     */
    private static void drawBackground(int offset) {
        int column = 0;
        int top;
        if ((top = -10 + offset) - 260 > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 800, top - 260);
        }
        fillGradientV(0, top - 260, 800, 260, 0, 151948, 64);
        drawFrame(63, 400, top, Graphics.TOP | Graphics.HCENTER, 0);
        drawFrame(64, 400, top + 288, Graphics.TOP | Graphics.HCENTER, 0);
        // With a 594 step on an 800-wide screen, each side loop draws one copy, at x 697 and x
        // 103, beside the centred pair.
        for (int x = 697; x < 800; x += 594) {
            drawFrame(63, x, top, Graphics.TOP | Graphics.LEFT, 0);
            drawFrame(64, x, top + 288, Graphics.TOP | Graphics.LEFT, 0);
        }
        for (int x = 103; x > 0; x -= 594) {
            drawFrame(63, x, top, Graphics.TOP | Graphics.RIGHT, 0);
            drawFrame(64, x, top + 288, Graphics.TOP | Graphics.RIGHT, 0);
        }
    }

    private static void drawMenuFrame() {
        drawBackground(0);
        // Page 9 draws no cursor. Pages 0 and 5 skip the generic title: page 0 draws frame 0 and
        // page 5 draws its own category label.
        if (pageStack[pageDepth] != 9) {
            drawCursor(1);
        }
        if (showHeader) {
            graphics.setColor(16777215);
            if (!hideTitle && pageStack[pageDepth] != 0 && pageStack[pageDepth] != 5) {
                drawText(8195, strings[titleStringId], 400, 20 + getFontHeight(3) / 2, Graphics.TOP | Graphics.HCENTER);
            }
            if (pageStack[pageDepth] == 0) {
                drawFrame(0, 400, 15, Graphics.TOP | Graphics.HCENTER, 0);
            }
        }
    }

    private static void onSelectAction(int page) {
        if (page == 5) {
            drawMenu();
        }
    }

    /**
     * Draws the page-specific layer over the shared frame for the pages shown: 5 is the category
     * carousel, 8 the level picker and 9 the bonus-item list.
     */
    private static void drawStageOverlay(int page) {
        drawMenuFrame();
        if (page == 5) {
            String label = strings[38 + selectedCategory];
            int width = measureText(8195, label);
            graphics.setColor(16777215);
            drawText(8195, label, 400, 20 + getFontHeight(3) / 2, Graphics.TOP | Graphics.HCENTER);
            // The side arrows sit 28 pixels outside half the label width, so they follow the width
            // of each category name.
            drawFrame(10, 400 - (width >> 1) - 28, 20 + getFontHeight(3) / 2 + (getFontHeight(3) >> 1), Graphics.VCENTER | Graphics.RIGHT, 1);
            drawFrame(9, 400 + (width >> 1) + 28, 20 + getFontHeight(3) / 2 + (getFontHeight(3) >> 1), Graphics.VCENTER | Graphics.LEFT, 1);
            graphics.setColor(16759603);
            drawList(listX, listY, listRowHeight, selectedItem);
            boolean canScrollUp = false;
            if (selectedItem > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (selectedItem < itemCount - 1) {
                canScrollDown = true;
            }
            drawArrows(canScrollUp, canScrollDown);
            if (confirmPending) {
                // The confirm label 83 is offered only while a selection awaits confirmation.
                drawSoftKeys(83, 6);
            } else {
                drawSoftKeys(-1, 6);
            }
        }
        if (page == 8) {
            graphics.setColor(16759603);
            // Shown 1-based, so levelIndex 0 displays as 1.
            String number = new StringBuffer().append(levelIndex + 1).toString();
            // Spacing is measured on "99" rather than the real number, so the arrows stay still as
            // the number's width changes.
            int width = measureText(8195, "99");
            drawText(8195, strings[category + 38], 400, 240 - getFontHeight(8195), Graphics.TOP | Graphics.HCENTER);
            drawText(8195, number, 400, 240, Graphics.TOP | Graphics.HCENTER);
            drawFrame(10, 400 - (width >> 1) - 28, 240 + (getFontHeight(3) >> 1), Graphics.VCENTER | Graphics.RIGHT, 1);
            drawFrame(9, 400 + (width >> 1) + 28, 240 + (getFontHeight(3) >> 1), Graphics.VCENTER | Graphics.LEFT, 1);
            drawSoftKeys(75, 6);
        }
        if (page == 9) {
            graphics.setColor(16777215);
            drawText(8195, strings[119], 400, 20 + getFontHeight(3) / 2, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16759603);
            drawItemList(true);
            boolean canScrollUp = false;
            if (selectedItem > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (selectedItem < itemCount - 1) {
                canScrollDown = true;
            }
            drawArrows(canScrollUp, canScrollDown);
            drawSoftKeys(-1, 6);
        }
    }

    private static void resetBonus() {
        bonusCount = 0;
        bonusPoints = 0;
        bestScore = 0;
        bestStreak = 0;
    }

    /**
     * Applies one frame's input to the page index given. containsKey 97 is a pointer press, read
     * from pointerX and pointerY.
     */
    private static void handleKeys(int keys, int page) {
        if (page == 5) {
            int touchLeft = 0;
            int touchRight = 0;
            if (containsKey(keys, 97)) {
                // Touches between x 370 and 430 count as neither side.
                if (pointerX < 370) {
                    touchLeft = 1;
                } else if (pointerX > 430) {
                    touchRight = 1;
                }
            }
            // Stepping through the carousel goes in the order 0,1,2,5,3,4,6 and wraps around. Left
            // walks that order backwards, so from 0 it lands on 6 and from 5 on 2.
            if (containsKey(keys, 262152) || touchLeft != 0) {
                if (selectedCategory == 6) {
                    selectedCategory = 4;
                } else if (selectedCategory == 3) {
                    selectedCategory = 5;
                } else if (selectedCategory == 5) {
                    selectedCategory = 2;
                } else {
                    selectedCategory--;
                }
                if (selectedCategory < 0) {
                    selectedCategory = 6;
                }
                drawMenu();
            }
            if (containsKey(keys, 262156) || touchRight != 0) {
                if (selectedCategory == 2) {
                    selectedCategory = 5;
                } else if (selectedCategory == 5) {
                    selectedCategory = 3;
                } else if (selectedCategory == 4) {
                    selectedCategory = 6;
                } else {
                    selectedCategory++;
                }
                if (selectedCategory >= 7) {
                    selectedCategory = 0;
                }
                drawMenu();
            }
            if (containsKey(keys, 262144)) {
                moveCursor(3);
            }
            if (containsKey(keys, 262148)) {
                moveCursor(1);
            }
            if (isTouchZone(2)) {
                moveCursor(3);
            }
            if (isTouchZone(3)) {
                moveCursor(1);
            }
            if (containsKey(keys, 131114)) {
                confirmPending = false;
                popPage();
            }
            // The confirm key pushes the level picker only after confirmPending has been set
            // elsewhere.
            if (containsKey(keys, 112) && confirmPending) {
                confirmPending = false;
                pushPage(8);
            }
        }
        if (page == 8) {
            int touchLeft = 0;
            int touchRight = 0;
            int touchCenter = 0;
            if (containsKey(keys, 97)) {
                // Side taps count only in the band y 180 to 300. Any other tap outside the soft
                // keys starts the level.
                if (pointerX < 370 && pointerY > 180 && pointerY < 300) {
                    touchLeft = 1;
                } else if (pointerX > 430 && pointerY > 180 && pointerY < 300) {
                    touchRight = 1;
                } else if (!isLeftSoftKeyTouched() && !isRightSoftKeyTouched()) {
                    touchCenter = 1;
                }
            }
            byte levelCount = getLevelCount(category);
            if (containsKey(keys, 262152) || touchLeft != 0) {
                // Wraps within 0..levelCount-1. Example: with levelCount 4, stepping back from 0
                // gives 3.
                levelIndex--;
                if (levelIndex < 0) {
                    levelIndex = (byte) (levelCount - 1);
                }
            }
            if (containsKey(keys, 262156) || touchRight != 0) {
                levelIndex++;
                if (levelIndex > levelCount - 1) {
                    levelIndex = 0;
                }
            }
            if (containsKey(keys, 131114)) {
                popPage();
            }
            // A fresh start clears the bonus counters first, unlike resume action 18.
            if (containsKey(keys, 262168) || containsKey(keys, 112) || touchCenter != 0) {
                resetBonus();
                startGame();
                stateChanged = true;
            }
        }
        if (page == 9) {
            boolean touchLeft = false;
            boolean touchRight = false;
            if (containsKey(keys, 97)) {
                touchLeft = isLeftArrowTouched();
                touchRight = isRightArrowTouched();
            }
            if (containsKey(keys, 262152) || touchLeft) {
                // The sign of scrollVelocity sets the scroll direction of the list; itemCursor
                // wraps over 23 entries, 0 to 22.
                scrollVelocity = -100000;
                itemCursor--;
                if (itemCursor < 0) {
                    itemCursor = 22;
                }
                refreshBonusItem();
            }
            if (containsKey(keys, 262156) || touchRight) {
                scrollVelocity = 100000;
                itemCursor++;
                if (itemCursor > 22) {
                    itemCursor = 0;
                }
                refreshBonusItem();
            }
            if (containsKey(keys, 262144)) {
                moveCursor(3);
            }
            if (containsKey(keys, 262148)) {
                moveCursor(1);
            }
            if (isTouchZone(2)) {
                moveCursor(3);
            }
            if (isTouchZone(3)) {
                moveCursor(1);
            }
            if (containsKey(keys, 131114)) {
                popPage();
            }
        }
    }

    /**
     * Modes 3 and 4 have 1 level; all others have 20.
     */
    private static byte getModeLevels(int mode) {
        int count;
        switch (mode) {
            case 0:
                count = 20;
                break;
            case 1:
                count = 20;
                break;
            case 2:
                count = 20;
                break;
            case 3:
                count = 1;
                break;
            case 4:
                count = 1;
                break;
            default:
                count = 20;
                break;
        }
        return (byte) count;
    }

    /**
     * The stored byte is the highest unlocked level index, so adding 1 gives the count. Example: a
     * stored 3 gives 4 levels; categories 0 to 4 read offsets -6 to -2, any other value reads -1.
     */
    private static byte getLevelCount(int categoryIndex) {
        byte unlocked;
        switch (categoryIndex) {
            case 0:
                unlocked = unlockFlags[progressOffset - 6];
                break;
            case 1:
                unlocked = unlockFlags[progressOffset - 5];
                break;
            case 2:
                unlocked = unlockFlags[progressOffset - 4];
                break;
            case 3:
                unlocked = unlockFlags[progressOffset - 3];
                break;
            case 4:
                unlocked = unlockFlags[progressOffset - 2];
                break;
            default:
                unlocked = unlockFlags[progressOffset - 1];
                break;
        }
        return (byte) (unlocked + 1);
    }

    /**
     * Returns the label string for a menu action, or null for codes with no label; action 11's
     * text depends on whether the battle is over.
     */
    private static String getActionLabel(int action) {
        if (action == 17) {
            return strings[95];
        }
        if (action == 7) {
            return strings[100];
        }
        if (action == 26) {
            return strings[99];
        }
        if (action == 16) {
            return strings[97];
        }
        if (action == 11) {
            if (battleOver) {
                return strings[98];
            }
            return strings[96];
        }
        return null;
    }

    private static void resetFlags() {
        comboActive = false;
        // The combo timer is reset to 999, not 0.
        comboTimer = 999;
        pendingBonus = false;
        pendingPenalty = false;
        comboCount = 0;
    }

    // A loop value of 200 marks background music, which replaces the current track.
    private static void playAudio(int id, int loop) {
        if (loop == 200) {
            // Asking again for the track already playing does nothing, so it does not restart.
            if (id != currentMusic) {
                if (currentMusic > -1) {
                    stopAudio(currentMusic);
                }
                currentMusic = id;
                // Track 19 alone gets 1 as the third argument of startAudio.
                if (id == 19) {
                    startAudio(currentMusic, loop, 1);
                } else {
                    startAudio(currentMusic, loop, 0);
                }
            }
            return;
        }
        // For sound effects the caller's loop value is ignored; the count comes from
        // soundLoopTable instead.
        startAudio(id, lookupLoopCount(id), 1);
    }

    /**
     * Scans the even indices; the first matching id wins, and an id not in the table gets 0.
     */
    private static int lookupLoopCount(int id) {
        for (int index = 0; index < soundLoopTable.length; index += 2) {
            if (soundLoopTable[index] == id) {
                return soundLoopTable[index + 1];
            }
        }
        return 0;
    }

    private static void updateLevelLabel() {
        String number = new StringBuffer().append(levelIndex + 1).toString();
        // The placeholder in strings[37] gets the 1-based level number.
        levelLabel = replacePlaceholder(strings[37], number, 1);
    }

    /**
     * Each live popup loses frameDelta from its timer and rises 8 units per frameDelta unit;
     * popups whose timer has reached 0 or below are skipped.
     */
    private static void updatePopups() {
        for (int slot = 0; slot < 12; slot++) {
            if (popupTimers[slot] > 0) {
                popupTimers[slot] -= frameDelta;
                popupY[slot] -= frameDelta * 8;
            }
        }
    }

    private static void drawPopups(int originX, int originY) {
        for (int slot = 0; slot < 12; slot++) {
            if (popupTimers[slot] > 0) {
                // Fixed-point to pixels: a popupY of 4096 maps to 4096*30 >> 12 = 30 pixels. A
                // rise of 400 units (frameDelta 50) moves it 2 pixels.
                drawNumber(popupValues[slot], originX + (popupX[slot] * 30 >> 12), originY + (popupY[slot] * 30 >> 12), Graphics.TOP | Graphics.HCENTER, false, false);
            }
        }
    }

    private static void setMarker(int x, int y, int type) {
        markerX = x;
        markerY = y;
        markerType = type;
    }

    private static void randomizeTiles() {
        for (int index = 0; index < randomTiles.length; index++) {
            // For a non-negative nextRandom, the result is 1, 2 or 3.
            randomTiles[index] = (byte) (nextRandom() % 3 + 1);
        }
    }

    private static void markDirty() {
        dirty = true;
    }

    /**
     * Sets two option values in gameData from battleOver and category, then rebuilds the menu so
     * the changes show.
     */
    private static void updateMenuOptions() {
        int inCategory = 0;
        if (battleOver && category != -1) {
            inCategory = 1;
        }
        int atTop = 0;
        if (battleOver && category == -1) {
            atTop = 1;
        }
        if (atTop != 0) {
            gameData[738] = 36;
        } else {
            gameData[738] = 15;
        }
        gameData[761] = (short) (inCategory != 0 ? 0 : 2);
        rebuildMenu();
    }

    /**
     * Music is stopped before leaveScreen. The soft keys are worked out again last because they
     * depend on the new category.
     */
    private static void switchCategory(int newCategory) {
        if (currentMusic > -1) {
            stopAudio(currentMusic);
            currentMusic = -1;
        }
        leaveScreen();
        category = newCategory;
        enterScreen();
        updateSoftKeys();
    }

    /**
     * Each touch target is a 60 by 60 square. Vertically it is centred on (arrowTop + arrowBottom)
     * >> 1; for 200 and 300 that is 250, so y 220 to 280 counts.
     */
    private static boolean isLeftArrowTouched() {
        // The left arrow's centre is half of arrowZoneWidth from the left edge;
        // isRightArrowTouched mirrors it from x 800.
        if (pointerX >= (arrowZoneWidth >> 1) - 30 && pointerX <= (arrowZoneWidth >> 1) + 30
                && pointerY >= (arrowTop + arrowBottom >> 1) - 30 && pointerY <= (arrowTop + arrowBottom >> 1) + 30) {
            return true;
        }
        return false;
    }

    private static boolean isRightArrowTouched() {
        if (pointerX >= 800 - (arrowZoneWidth >> 1) - 30 && pointerX <= 800 - (arrowZoneWidth >> 1) + 30
                && pointerY >= (arrowTop + arrowBottom >> 1) - 30 && pointerY <= (arrowTop + arrowBottom >> 1) + 30) {
            return true;
        }
        return false;
    }

    /**
     * The centre, left and right buttons share the arrows' vertical band, at x 400, 200 and 600.
     */
    private static boolean isCenterTouched() {
        if (pointerX >= 370 && pointerX <= 430 && pointerY >= (arrowTop + arrowBottom >> 1) - 30
                && pointerY <= (arrowTop + arrowBottom >> 1) + 30) {
            return true;
        }
        return false;
    }

    private static boolean isLeftButtonTouched() {
        if (pointerX >= 170 && pointerX <= 230 && pointerY >= (arrowTop + arrowBottom >> 1) - 30
                && pointerY <= (arrowTop + arrowBottom >> 1) + 30) {
            return true;
        }
        return false;
    }

    private static boolean isRightButtonTouched() {
        if (pointerX >= 570 && pointerX <= 630 && pointerY >= (arrowTop + arrowBottom >> 1) - 30
                && pointerY <= (arrowTop + arrowBottom >> 1) + 30) {
            return true;
        }
        return false;
    }

    /**
     * Clears the purchase count, applies the item at itemCursor with -1, then refreshes the shop
     * display.
     */
    private static void resetSelection() {
        purchaseCount = 0;
        applyItem(itemCursor, -1);
        refreshShop();
    }

    // Moves to the next owned item, wrapping around after slot 10.
    private static void selectNextItem() {
        if (getOwnedItemCount() > 0) {
            itemCursor++;
            if (itemCursor > 10) {
                itemCursor = 0;
            }
            // A positive byte at 49 plus the slot marks an owned item. If none is found up to slot
            // 10, the cursor is set to 10 and the recursive call wraps it to 0. Example: only slot
            // 2 owned and cursor 5; the scan of 6..10 fails, and the second pass finds 2.
            for (byte candidate = itemCursor; candidate < 11; candidate++) {
                if (unlockFlags[49 + candidate] > 0) {
                    itemCursor = candidate;
                    return;
                }
            }
            itemCursor = 10;
            selectNextItem();
            return;
        }
    }

    // Moves to the previous owned item, wrapping around before slot 0.
    private static void selectPreviousItem() {
        itemCursor--;
        if (itemCursor < 0) {
            itemCursor = 10;
        }
        for (byte candidate = itemCursor; candidate >= 0; candidate--) {
            if (unlockFlags[49 + candidate] > 0) {
                itemCursor = candidate;
                return;
            }
        }
        // Setting 0 before the recursive call makes that call wrap to 10 and scan down from the
        // top.
        itemCursor = 0;
        selectPreviousItem();
    }

    private static void moveGridCursor(int dx, int dy) {
        cursorColumn += dx;
        cursorRow += dy;
        // The grid is 8 columns by 10 rows and wraps on both axes.
        if (cursorColumn < 0) {
            cursorColumn = 7;
        } else if (cursorColumn >= 8) {
            cursorColumn = 0;
        }
        if (cursorRow < 0) {
            cursorRow = 9;
        } else if (cursorRow >= 10) {
            cursorRow = 0;
        }
        if (editMode == 0) {
            refreshCursor();
        }
        // Auto-repeat moves every 100 units, while a first press waits 300, so a tap does not
        // slide straight into repeating.
        cursorDelay = 100;
        if (!keyRepeating) {
            cursorDelay += 200;
        }
        cursorMoved = true;
    }

    /**
     * messageId is offset by 11 from the message index.
     */
    private static void showMessage(int index, int arg, int sound) {
        messageId = 11 + index;
        messageArg = arg;
        messageTimer = 1200;
        int flagIndex = messageFlagsOffset - 23 + index;
        // A message plays its sound and sets its flag only the first time, except indices 2 to 5,
        // which fire every time. Queueing and saving happen only on the top screen (category -1).
        if (unlockFlags[flagIndex] == 0 || index >= 2 && index <= 5) {
            if (sound > -1) {
                switch (sound) {
                    case 0:
                        playAudio(5, -1);
                        break;
                    case 1:
                        // Sound choice 1 plays track 19 as background music, replacing the current
                        // track.
                        playAudio(19, 200);
                        break;
                    case 2:
                        playAudio(22, -1);
                        break;
                    default:
                        break;
                }
            }
            unlockFlags[flagIndex] = 1;
            if (category == -1) {
                queueMessage(messageArg);
                saveProgress();
            }
        }
    }

    /**
     * Awards the triangular number of count. Example: a combo of 4 gives 1+2+3+4 = 10, which
     * addScore turns into 100 points.
     */
    private static void addComboScore(int count, int x, int y) {
        int total = 0;
        for (int step = 0; step < count; step++) {
            total += step + 1;
        }
        addScore(total, x, y);
    }

    /**
     * Points are multiplied by 10. An x of -1 adds score with no popup. When all 12 popup slots
     * are busy the score still counts but no popup appears.
     */
    private static void addScore(int points, int x, int y) {
        int value = points * 10;
        score += value;
        if (x > -1) {
            for (int slot = 0; slot < 12; slot++) {
                if (popupTimers[slot] <= 0) {
                    popupX[slot] = x;
                    popupY[slot] = y;
                    popupTimers[slot] = 1200;
                    popupValues[slot] = value;
                    return;
                }
            }
            return;
        }
    }

    private static void handlePointerPress(int keys) {
        // The flag is set only while handleSoftKey runs, so code it calls can tell a touch from a
        // key press.
        handlingPointer = true;
        if (containsKey(keys, 97) && (isLeftSoftKeyTouched() || isRightSoftKeyTouched())) {
            handleSoftKey(keys);
        }
        handlingPointer = false;
    }

    /**
     * Later checks override earlier ones, so order matters. phaseState 4 wins over everything, and
     * a finished active level overrides the bonus-item label for category 2.
     */
    private static void updateSoftKeys() {
        if (category == -1) {
            rightSoftKey = 72;
            leftSoftKey = 71;
            // On the top screen, an item that has no slot gets label 79, unless it is already
            // owned, which clears the key.
            if (findItemSlot(currentItem) == -1) {
                leftSoftKey = 79;
                if (unlockFlags[currentItem] > 0) {
                    leftSoftKey = -1;
                }
            }
            if (gameMode == 2) {
                leftSoftKey = -1;
            }
        } else if (category == -2) {
            leftSoftKey = 73;
            rightSoftKey = 74;
        } else if (category == -3) {
            leftSoftKey = 75;
            rightSoftKey = 74;
        } else if (category == -4) {
            leftSoftKey = -1;
            rightSoftKey = 72;
        } else if (category == -5) {
            leftSoftKey = -1;
            rightSoftKey = 72;
        } else if (category == -6) {
            leftSoftKey = -1;
            rightSoftKey = 72;
        } else {
            leftSoftKey = 76;
            rightSoftKey = 72;
            // Label 77 and right key 74 replace the defaults only in buy mode with at least one
            // item counted.
            if (buyMode == 1 && purchaseCount > 0) {
                leftSoftKey = 77;
                rightSoftKey = 74;
            }
            if (getOwnedItemCount() == 0) {
                leftSoftKey = -1;
            }
        }
        // While a battle is running, the left key is always cleared before the category 2 and
        // level-complete checks can set it again.
        if (!battleOver) {
            leftSoftKey = -1;
        }
        if (category == 2) {
            if (bonusItem == -1) {
                leftSoftKey = -1;
            } else {
                leftSoftKey = 78;
            }
        }
        if (levelActive && levelComplete) {
            leftSoftKey = 80;
        }
        if (phaseState == 4) {
            leftSoftKey = 81;
            rightSoftKey = 82;
        }
    }
}
