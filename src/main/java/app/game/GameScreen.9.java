/*
 * Draws and updates parts of a game screen on an 800 by 480 canvas, with every piece of state held
 * in static fields that the methods share. The bottom counter panel, the flying-item animation and
 * the selection wheel read the byte array unlockFlags together with the tables animData, costs and
 * levelData. The update*Label methods fill cursorSlots, slotSpacing and labelHeight, and
 * drawSpinWheel then draws from those values. A pool of 400 particles is filled through
 * addParticle by spawnBurst and spawnSpray, advanced by updateParticles, and drawn one layer at a
 * time by drawParticleIcons. cameraScrollX and cameraScrollY turn the focused level's cell into
 * 8.8 fixed-point scroll offsets that keep that cell inside a margin of the view.
 */
package app.game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and method shown here is static, so this state is shared by all code that reaches
 * the class rather than held per instance.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

                        public static int mode;
                        public static int subMode;
                        /**
                         * Holds the bytes of the text "PLTE", encoded with the platform's default
                         * charset when the class is loaded.
                         */
                        public static final byte[] paletteChunkName = "PLTE".getBytes();
                        public static boolean hasSave;
                        public static int state2 = 0;
                        public static int state3 = 0;
                        public static int state4 = 0;
                        public static int tickCount;
                        public static int lastTick;
                        public static int gameTime;
                        public static int frameDelta2;
                        public static int animFrame;
                        /**
                         * Holds 214 entries, so indices 0..213 are valid. The code here reads
                         * entry 165, entry 204, entries 128 + selectedBonus and 208 +
                         * selectedBonus, and entries picked by iconTile.
                         */
                        public static String[] strings = new String[214];
                        public static boolean audioReady;
                        public static boolean canSelect;
                        public static Graphics graphics;
                        public static boolean paintRequested = false;
                        public static boolean flipped;
                        public static int[] order = new int[13];
                        public static int[] valueTable;
                        public static int scrollX;
                        public static int scrollY;
                        public static int scrollTargetX;
                        public static int scrollTargetY;
                        public static int scrollSpeed;
                        /**
                         * Holds the tile frame numbers for the five wheel positions, read at
                         * indices 0..4. drawSpinWheel draws no tiles, and moves its arrows to the
                         * screen edges, while entry 0 is below zero.
                         */
                        public static int[] cursorSlots;
                        /**
                         * Offset of the wheel from rest. drawSpinWheel scales it by xRadius /
                         * 100000, so a value of 100000 shifts every tile by one full slot. The
                         * same method eases it back to zero.
                         */
                        public static int wheelOffset;
                        /**
                         * Holds the label text last built by updateLevelLabel, updateCostLabel or
                         * updateBonusLabel.
                         */
                        public static String levelName;
                        public static int[] slotTable;
                        public static int bonusScore;
                        public static int bonusPoints;
                        /**
                         * A 512-step cycle that the code reads as fixed point with 14 fractional
                         * bits: products are shifted right by 14, and a second value is read 128
                         * steps later, a quarter of the cycle.
                         */
                        public static short[] sineTable;
                        public static int bonusTimer;
                        public static int comboLevel;
                        public static int countdown;
                        public static int reward;
                        public static byte menuPage;
                        public static byte menuItem;
                        public static byte dialogPage;
                        public static byte dialogItem;
                        /**
                         * Width of one board column. cameraScrollX treats the board as four of
                         * these wide.
                         */
                        public static int columnWidth;
                        public static int boardHeight;
                        public static int viewHeight;
                        /**
                         * While this is set, drawFlyingItems runs, drawBottomPanels shows counters
                         * that rise as items land, and tryClaimReward does nothing.
                         */
                        public static boolean exitRequested;
                        public static boolean countersFrozen;
                        /**
                         * Set by the update*Label methods. drawSpinWheel spaces its tiles by six
                         * fifths of this value, with 199 as the lowest spacing.
                         */
                        public static int slotSpacing;
                        public static int labelHeight;
                        /**
                         * drawBottomPanels sets these four icon positions on every call, and
                         * drawFlyingItems uses them as flight targets. The right-hand pair
                         * therefore depends on the width of the number drawn that frame.
                         */
                        public static int rightIconX;
                        public static int rightIconY;
                        public static int leftIconX;
                        public static int leftIconY;
                        /**
                         * Number of items that have finished their flight this frame. The *Before
                         * copies hold the previous frame's counts, so a rise can be detected.
                         */
                        public static byte leftArrived;
                        public static byte leftArrivedBefore;
                        public static byte rightArrived;
                        public static byte rightArrivedBefore;
                        /**
                         * Set to 60 when more items reach the left icon. While it is above zero,
                         * the number drawn at x 40 is highlighted unless countersFrozen is set.
                         */
                        public static int buttonRow;
                        /**
                         * Set to 60 when more items reach the right icon. While it is above zero,
                         * the number drawn at x 796 is highlighted unless countersFrozen is set.
                         */
                        public static int comboTimer;
                        /**
                         * The value 2 adds a constant sideways drift to particles of type 15 in
                         * updateParticles.
                         */
                        public static byte driftMode;
                        /**
                         * These two fields hold the counter values at which the flying animation
                         * starts. The shown counts are these values plus the number of items that
                         * have arrived.
                         */
                        public static byte leftCounterStart;
                        public static byte rightCounterStart;
                        public static int bonusType;
                        public static int bonusIndex;
                        public static byte focusLevel;
                        /**
                         * The entry centred on the wheel. wrapIndex(2, range) returns it unchanged
                         * while it lies in 0..range-1.
                         */
                        public static byte selectedBonus;
                        public static byte levelIndex;
                        public static byte leftCounter;
                        public static byte selectedColumn;
                        /**
                         * Index into costs and rewardClaimed, and an offset into animData at
                         * starCount + 1 and starCount + 17. resetState clears rewardClaimed[0..2],
                         * so three values are expected.
                         */
                        public static byte starCount;
                        public static int frameCount;
                        /**
                         * Byte layout: [48] is the counter, capped at 99. [49..59] hold eleven
                         * column counts, and [60 + selectedBonus] the held counts for the cost panel.
                         * The last 23 entries before unlockEnd are unlock flags, and the five
                         * before slotFlagsEnd use -1 for unset. The array is saved and loaded
                         * whole as "colsave".
                         */
                        public static byte[] unlockFlags;
                        /**
                         * One flag per starCount. tryClaimReward sets a flag so each reward fires
                         * only once until resetState clears it.
                         */
                        public static byte[] rewardClaimed;
                        public static int selectedSlot;
                        public static int frameDelta;
                        public static int collected;
                        public static int accuracyPercent;
                        public static int accumulatedScore;
                        public static int waitTimer;
                        /**
                         * Negative values pick a display set: -1 picks one tile set for the bottom
                         * panel, -3 dims unaffordable cost tiles, -4..-6 show bossLevel, and
                         * applyBonusB uses it as an index.
                         */
                        public static int state;
                        public static int bossLevel;
                        /**
                         * Five ints per level. Entry 1 is the leftCounter threshold in
                         * tryClaimReward, and entries 3 and 4 are the column and row of the
                         * level's cell for the camera.
                         */
                        public static int[] levelData;
                        public static int[] costs;
                        /**
                         * Entry 0 is the number of icon slots in the bottom panel. Entries from 9
                         * onward hold slot values, entry selectedColumn + 5 is the bonus for
                         * applyBonusA, and entries starCount + 1 and starCount + 17 size the
                         * wheel.
                         */
                        public static int[] animData;
                        public static int bonusWon;
                        /**
                         * End indices of two regions inside unlockFlags: the five slot flags sit
                         * just before slotFlagsEnd, and the 23 unlock flags sit just before
                         * unlockEnd.
                         */
                        public static int slotFlagsEnd;
                        public static int unlockEnd;
                        /**
                         * Number of leading unlockFlags entries that resetState sets to zero.
                         */
                        public static int baseRow;
                        /**
                         * These parallel arrays form the particle pool. Only slots
                         * 0..particleCount-1 are live, and positions are stored in screen units
                         * times 4096/30, shifted left by six more bits.
                         */
                        public static byte[] particleType;
                        public static int[] particleX;
                        public static int[] particleY;
                        public static int[] particleVX;
                        public static int[] particleVY;
                        public static int[] particleAge;
                        public static int[] particleMode;
                        /**
                         * Per-type tables indexed by particle type: lifetime, first animation
                         * frame, frame count and draw layer.
                         */
                        public static int[] typeLifetime;
                        public static int[] typeFirstFrame;
                        public static byte[] typeFrameCount;
                        public static byte[] typeLayer;
                        public static int particleCount;
                        public static boolean progressFlag;
                        public static boolean completionFlag;
                        public static int panelTop;
                        public static int panelMargin;

                        // Animates gained items flying from the centre toward the two counters.
                        private static void drawFlyingItems(int centerX, int topY) {
                                // Nothing is drawn until exitRequested is set. The items flying
                                // are those gained since the start values: leftCounter -
                                // leftCounterStart of them go left and unlockFlags[48] -
                                // rightCounterStart go right.
                                if (!exitRequested) {
                                        return;
                                }
                                final int leftSlots = leftCounter - leftCounterStart;
                                final int rightSlots = unlockFlags[48] - rightCounterStart;
                                // The previous frame's counts are kept before zeroing, because
                                // arrivals are recounted from scratch each frame and compared at
                                // the end.
                                leftArrivedBefore = leftArrived;
                                rightArrivedBefore = rightArrived;
                                leftArrived = 0;
                                rightArrived = 0;
                                for (int i = 0; i < leftSlots + rightSlots; i++) {
                                        // The shift binds after the subtraction, so progress =
                                        // (waitTimer - stagger * i) * 2, where stagger = 1000 / (n
                                        // + 1) for n items. With n = 3 the stagger is 250, and
                                        // item 2 at waitTimer 1200 has progress (1200 - 500) * 2 =
                                        // 1400 of 2000.
                                        int progress = waitTimer - (1000 / (leftSlots + rightSlots + 1)) * i << 1;
                                        // The first leftSlots items fly to the left icon and the
                                        // rest fly to the right one. Items whose progress is still
                                        // zero or less are neither drawn nor counted.
                                        if (i < leftSlots) {
                                                if (progress > 0 && progress < 2000) {
                                                        // Uses six animation frames from frame 153, starting
                                                        // 18 px left of centre.
                                                        drawOrbitFrame(153, Graphics.VCENTER | Graphics.LEFT, centerX - 18, topY, leftIconX, leftIconY, progress, 2000, i, 6);
                                                } else if (progress > 0) {
                                                        leftArrived++;
                                                }
                                        } else {
                                                if (progress > 0 && progress < 2000) {
                                                        drawOrbitFrame(3, Graphics.VCENTER | Graphics.RIGHT, centerX + 18, topY, rightIconX, rightIconY, progress, 2000, i, 6);
                                                } else if (progress > 0) {
                                                        rightArrived++;
                                                }
                                        }
                                        // Once the last item lands, waitTimer is pinned at 2000.
                                        // Every stagger times (n - 1) stays below 1000, so each
                                        // item's progress at 2000 is still above 2000 and all
                                        // items stay counted as arrived; with n = 3, item 2 gets
                                        // (2000 - 500) * 2 = 3000.
                                        if (i == leftSlots + rightSlots - 1 && progress >= 2000) {
                                                waitTimer = 2000;
                                        }
                                }
                                // A rise in arrivals since the last frame starts the 60-unit
                                // highlight on the matching number.
                                if (leftArrived > leftArrivedBefore) {
                                        buttonRow = 60;
                                }
                                if (rightArrived > rightArrivedBefore) {
                                        comboTimer = 60;
                                }
                        }
                        /**
                         * Moves one frame along the straight line from start to end over duration,
                         * with a sideways wobble whose direction depends on index.
                         */
                        private static void drawOrbitFrame(int frame, int alignment, int startX, int startY, int endX, int endY, int elapsed, int duration, int index, int total) {
                                // Each item gets its own direction on the 512-step cycle: index 3
                                // gives 210.
                                final int step = index * 70 % 512;
                                final int orbitX = sineTable[step] * 2600 >> 14;
                                // The second component is read 128 steps, a quarter cycle, later,
                                // wrapping past 511.
                                final int jitterOrigin = (step + 128 > 511 ? step + 128 - 512 : step + 128);
                                final int orbitY = sineTable[jitterOrigin] * 2600 >> 14;
                                // Turns elapsed into a 0..255 index with 16.16 math, which covers
                                // half of the 512-step cycle over the flight: 1000 of 2000 gives
                                // 32768 * 255 >> 16 = 127.
                                final int timeForJitter = (elapsed << 16) / duration * 255 >> 16 & 255;
                                final int jitterX = orbitX * sineTable[timeForJitter] / 600000;
                                final int jitterY = orbitY * sineTable[timeForJitter] / 600000;
                                // Linear interpolation in 16.16: elapsed 500 of 2000 from x 382 to
                                // x 2 gives 16384 * -380 >> 16 = -95, so x = 287 before the
                                // wobble.
                                final int currentX = ((elapsed << 16) / duration * (endX - startX) >> 16) + startX + jitterX;
                                final int currentY = ((elapsed << 16) / duration * (endY - startY) >> 16) + startY + jitterY;
                                // The index * 200 offset keeps the items' animations out of step.
                                // Each frame shows for 90 units of gameTime.
                                drawFrame(frame + ((gameTime + index * 200) / 90 % total), currentX, currentY, alignment, 0);
                        }
                        /**
                         * Draws the two counters with their icons and the row of slot icons around
                         * x 400. The icon positions stored here are the flight targets used by
                         * drawFlyingItems.
                         */
                        private static void drawBottomPanels() {
                                boolean leftHighlight = false;
                                int leftCount = unlockFlags[48];
                                int rightCount = leftCounter;
                                // In states -4, -5 and -6 the left number shows bossLevel instead
                                // of the counter in unlockFlags[48].
                                int alternateSet = state == -4 || state == -5 || state == -6 ? 1 : 0;
                                if (alternateSet != 0) {
                                        leftCount = bossLevel;
                                }
                                // During the flying animation both numbers show start + arrived,
                                // so they rise as each item lands. The alternate set keeps
                                // bossLevel on the left.
                                if (exitRequested && alternateSet == 0) {
                                        leftCount = rightCounterStart + rightArrived;
                                        rightCount = leftCounterStart + leftArrived;
                                }
                                // Applies even in the alternate set, and overrides only the
                                // right-hand number.
                                if (countersFrozen) {
                                        rightCount = leftCounterStart + leftArrived;
                                }
                                // The left number is shown times ten: a count of 7 reads as 70.
                                leftCount *= 10;
                                if (comboTimer > 0 && !countersFrozen) {
                                        leftHighlight = true;
                                }
                                // The value drawNumber returns, minus 2, becomes the x of the icon
                                // drawn right-aligned beside the number, and also the right-hand
                                // flight target.
                                int numberWidth = drawNumber(leftCount, 796, 4, Graphics.TOP | Graphics.RIGHT, leftHighlight, false);
                                rightIconX = numberWidth - 2;
                                rightIconY = 18;
                                drawFrame(2, rightIconX, rightIconY, Graphics.VCENTER | Graphics.RIGHT, 0);
                                boolean rightHighlight = false;
                                if (buttonRow > 0 && !countersFrozen) {
                                        rightHighlight = true;
                                }
                                drawNumber(rightCount, 40, 4, Graphics.TOP | Graphics.LEFT, rightHighlight, false);
                                leftIconX = 2;
                                leftIconY = 18;
                                drawFrame(1, leftIconX, leftIconY, Graphics.VCENTER | Graphics.LEFT, 0);
                                int iconLeft = 0;
                                int iterator = 0;
                                // Centres animData[0] slots 27 px apart on x 400. With 5 slots the
                                // start is 400 - 2 * 27 = 346, so slots sit at 346..454.
                                int startPos = 400 - (animData[0] >> 1) * 27;
                                // The frame edges sit 6 px outside the first and last slot, at 340
                                // and 460 for 5 slots.
                                int leftFrameEdge = startPos - 6;
                                int rightFrameEdge = startPos + (animData[0] - 1) * 27 + 6;
                                int frameOffset = 0;
                                // Non -1 states use frames 61 and 62 for the edge and strip, where
                                // -1 uses 59 and 60.
                                if (state != -1) {
                                        frameOffset = 2;
                                }
                                for (int i = leftFrameEdge; i < rightFrameEdge; i += 20) {
                                        drawFrame(60 + frameOffset, i, -10, Graphics.VCENTER | Graphics.LEFT, 0);
                                        drawFrame(60 + frameOffset, i, 42, Graphics.VCENTER | Graphics.LEFT, 0);
                                }
                                for (int j = 0; j < 800; j += 20) {
                                        drawFrame(60 + frameOffset, j, 49, Graphics.VCENTER | Graphics.LEFT, 0);
                                }
                                drawFrame(59 + frameOffset, leftFrameEdge, 16, Graphics.VCENTER | Graphics.RIGHT, 0);
                                drawFrame(59 + frameOffset, rightFrameEdge, 16, Graphics.VCENTER | Graphics.LEFT, 4);
                                // Draws an empty slot icon at every position first: frame 69 in
                                // state -1 and frame 68 otherwise.
                                for (int i = 0; i < animData[0]; i = (byte)(i + 1)) {
                                        if (state == -1) {
                                                drawFrame(69, startPos + iconLeft * 27, 16, Graphics.VCENTER | Graphics.HCENTER, 0);
                                        } else {
                                                drawFrame(68, startPos + iconLeft * 27, 16, Graphics.VCENTER | Graphics.HCENTER, 0);
                                        }
                                        iconLeft++;
                                }
                                // Draws one icon per counted item, frame 226 + column, filling
                                // positions from the left over the empty slots. All eleven columns
                                // share one running position, so the icons run on from one column
                                // to the next.
                                for (int k = 0; k < 11; k = (byte)(k + 1)) {
                                        for (int l = 0; l < unlockFlags[49 + k]; l = (byte)(l + 1)) {
                                                drawFrame(226 + k, startPos + iterator * 27, 16, Graphics.VCENTER | Graphics.HCENTER, 0);
                                                iterator++;
                                        }
                                }
                        }
                        private static void drawSpinWheel(boolean hasSelection) {
                                // Eases wheelOffset toward zero by a step proportional to its
                                // distance, at least 40 per call, and clamps it so it cannot pass
                                // zero. With frameDelta2 50 and offset -25000, the step is 50 *
                                // 100 * 25000 / 12500 = 10000.
                                if (wheelOffset < 0) {
                                        int speed = frameDelta2 * 100 * -wheelOffset / 12500;
                                        if (speed < 40) {
                                                speed = 40;
                                        }
                                        wheelOffset += speed;
                                        if (wheelOffset > 0) {
                                                wheelOffset = 0;
                                        }
                                }
                                if (wheelOffset > 0) {
                                        int speed2 = frameDelta2 * 100 * wheelOffset / 12500;
                                        if (speed2 < 40) {
                                                speed2 = 40;
                                        }
                                        wheelOffset -= speed2;
                                        if (wheelOffset < 0) {
                                                wheelOffset = 0;
                                        }
                                }
                                // The shift binds after the addition, so endY is the midpoint of
                                // panelTop and the label's y. With panelTop 100, labelHeight 54
                                // and margin 10, startY is 164 and endY is 132.
                                final int startY = panelTop + labelHeight + panelMargin;
                                final int endY = (startY + panelTop >> 1);
                                // The label methods set slotSpacing to 58, 80 or 100, giving 69,
                                // 96 or 120. Each is raised to 199, so those three panels all
                                // space tiles 199 px apart.
                                int xRadius = slotSpacing * 6 / 5;
                                if (xRadius < 199) {
                                        xRadius = 199;
                                }
                                final int displacement = wheelOffset * xRadius / 100000;
                                // Clips to x 54..745 so the sliding tiles stay between the arrows
                                // drawn at 42 and 758.
                                setClip(54, 0, 692, 480);
                                if (cursorSlots[0] > -1) {
                                        for (int i = 0; i < 5; i++) {
                                                // Position 2 sits on x 400 and the others sit one
                                                // xRadius apart on each side.
                                                final int slotX = (i - 2) * xRadius + 400;
                                                drawFrame(cursorSlots[i], slotX + displacement, endY, Graphics.VCENTER | Graphics.HCENTER, 0);
                                                // In state -3, tiles past the affordable range get
                                                // overlay frame 70. With costs[starCount] 2, tiles
                                                // 221 and 222 stay plain and 223 is covered.
                                                if (state == -3 && cursorSlots[i] - 221 > costs[starCount] - 1) {
                                                        drawFrame(70, slotX + displacement, endY, Graphics.VCENTER | Graphics.HCENTER, 0);
                                                }
                                                // With a selection, entries whose unlock flag is
                                                // zero or below get the same overlay.
                                                if (hasSelection && unlockFlags[unlockEnd - 23 + wrapIndex(i, 23)] <= 0) {
                                                        drawFrame(70, slotX + displacement, endY, Graphics.VCENTER | Graphics.HCENTER, 0);
                                                }
                                        }
                                }
                                setClip(0, 0, 800, 480);
                                // Arrows go beside the wheel row when the wheel has tiles.
                                // Otherwise they go at the screen edges at y 240.
                                if (cursorSlots[0] > -1) {
                                        drawFrame(10, 42, endY, Graphics.VCENTER | Graphics.RIGHT, 1);
                                        drawFrame(9, 758, endY, Graphics.VCENTER | Graphics.LEFT, 1);
                                } else {
                                        drawFrame(10, 1, 240, Graphics.VCENTER | Graphics.LEFT, 1);
                                        drawFrame(9, 799, 240, Graphics.VCENTER | Graphics.RIGHT, 1);
                                }
                                drawPageButtons();
                        }
                        /**
                         * Maps wheel position 0..4 to an entry index around the centred entry
                         * selectedBonus, wrapping once. With range 23 and selectedBonus 0, positions 0..4
                         * give 21, 22, 0, 1, 2. One wrap is enough while selectedBonus is within
                         * 0..range-1 and range is at least 2. A range of 1 maps every position to
                         * 0.
                         */
                        private static int wrapIndex(int index, int range2) {
                                int wrapped = selectedBonus - 2 + index;
                                if (range2 == 1) {
                                        wrapped = 0;
                                } else {
                                        if (wrapped < 0) {
                                                wrapped = range2 + wrapped;
                                        }
                                        if (wrapped > range2 - 1) {
                                                wrapped -= range2;
                                        }
                                }
                                return wrapped;
                        }
                        private static void updateLevelLabel() {
                                // The label's number comes from slotValue for the centred entry.
                                // Its string and icon use the same entry through iconTile, since
                                // wrapIndex(2, ...) returns selectedBonus itself.
                                final int value0 = slotValue(selectedBonus);
                                final int icon = iconTile(wrapIndex(2, slotRange()));
                                int iconString = icon;
                                // Entries 11 and 12 switch to string 204 once their slot flag at
                                // slotFlagsEnd - 3 or - 2 is set. Unset flags hold -1, so any
                                // value above -1 counts as set.
                                if ((selectedBonus == 11 && unlockFlags[slotFlagsEnd - 3] > -1) || (selectedBonus == 12 && unlockFlags[slotFlagsEnd - 2] > -1)) {
                                        iconString = 204;
                                }
                                levelName = strings[iconString];
                                final StringBuffer stringBuffer = new StringBuffer();
                                // The value is shown times ten. Its decimal text goes to
                                // replacePlaceholder with argument 1.
                                final String itoa = new StringBuffer().append(value0 * 10).toString();
                                stringBuffer.append(replacePlaceholder(levelName, itoa, 1));
                                levelName = stringBuffer.toString();
                                // Fills all five wheel tiles from itemTile over the same wrapped
                                // entries the label uses.
                                for (int i = 0; i < 5; i++) {
                                        cursorSlots[i] = itemTile(wrapIndex(i, slotRange()));
                                }
                                slotSpacing = 58;
                                labelHeight = 54;
                                final int y = panelTop + labelHeight + panelMargin;
                                showMessageAt(levelName, y, false);
                        }
                        /**
                         * Cost panel: the string for selectedBonus gets the held count and the cost
                         * times ten. The wheel cycles the three tiles 221..223. With selectedBonus
                         * within 0..2 the string index stays in 208..210, inside the 214-entry
                         * table.
                         */
                        private static void updateCostLabel() {
                                // The held count for the entry is at unlockFlags[60 +
                                // selectedBonus] and its cost is costs[selectedBonus + 4]. They
                                // fill the label's two arguments in that order.
                                final byte value1 = unlockFlags[60 + selectedBonus];
                                final int value2 = costs[selectedBonus + 4];
                                levelName = strings[208 + selectedBonus];
                                final StringBuffer stringBuffer = new StringBuffer();
                                String[] args = new String[] {"", ""};
                                args[0] = new StringBuffer().append(value1).toString();
                                args[1] = new StringBuffer().append(value2 * 10).toString();
                                stringBuffer.append(formatString(levelName, args));
                                levelName = stringBuffer.toString();
                                for (int i = 0; i < 5; i++) {
                                        // With selectedBonus 0, wrapIndex gives 1, 2, 0, 1, 2, so
                                        // the tiles read 222, 223, 221, 222, 223.
                                        cursorSlots[i] = 221 + wrapIndex(i, 3);
                                }
                                slotSpacing = 100;
                                labelHeight = 86;
                                final int y = panelTop + labelHeight + panelMargin;
                                showMessageAt(levelName, y, false);
                        }
                        /**
                         * Bonus panel over the last 23 unlock flags before unlockEnd. The label is
                         * string 128 + selectedBonus and the tiles are 11..33.
                         */
                        private static void updateBonusLabel() {
                                final int firstUnlock = unlockEnd - 23;
                                final int label = firstUnlock + selectedBonus;
                                // label - firstUnlock equals selectedBonus, so the string index is
                                // 128 + selectedBonus, which is 128..150 for selectedBonus in
                                // 0..22.
                                levelName = strings[128 + (label - firstUnlock)];
                                for (int i = 0; i < 5; i++) {
                                        if (unlockFlags[firstUnlock + wrapIndex(i, 23)] > 0) {
                                                cursorSlots[i] = 11 + wrapIndex(i, 23);
                                        } else {
                                                cursorSlots[i] = 11 + wrapIndex(i, 23);
                                        }
                                }
                                // Spacing and label height are set before the label's y is worked
                                // out from them.
                                slotSpacing = 80;
                                labelHeight = 84;
                                final int y = panelTop + labelHeight + panelMargin;
                                showMessageAt(levelName, y, true);
                        }
                        private static boolean tryClaimReward() {
                                // A reward fires only when no flight is running, tileKindFor gives
                                // -1 for the level, leftCounter has reached the level's threshold
                                // in levelData, the level's unlock flag is zero, and the reward
                                // for starCount is still unclaimed.
                                if (!exitRequested && tileKindFor(levelIndex) == -1 && leftCounter >= levelData[levelIndex * 5 + 1] && unlockFlags[levelIndex] == 0 && rewardClaimed[starCount] == 0) {
                                        // The flag is set before the message and screen request,
                                        // so a later call for the same starCount returns false.
                                        rewardClaimed[starCount] = 1;
                                        showMessage(strings[165], 0, true);
                                        requestScreen(20, -1);
                                        return true;
                                }
                                return false;
                        }
                        private static int slotRange() {
                                // Wheel entry count: the first group from animData[starCount + 17]
                                // plus animData[starCount + 1], less one. With 6 and 3 the wheel
                                // has 8 entries.
                                final int range2 = animData[starCount + 17] + animData[starCount + 1] - 1;
                                return range2;
                        }
                        private static int slotValue(int index) {
                                // Entries in the first group all share the value animData[9]. With
                                // a group size of 6, entry 6 reads animData[10] and entry 7 reads
                                // animData[11].
                                if (index < animData[starCount + 17]) {
                                        return animData[9];
                                }
                                return animData[index + 9 - (animData[starCount + 17] - 1)];
                        }
                        private static int slotColumn(int index) {
                                // The first group keeps its own indices, and later entries map to
                                // columns from 6 upward. With a group size of 4, entry 4 maps to
                                // column 6.
                                if (index < animData[starCount + 17]) {
                                        return index;
                                }
                                return index - animData[starCount + 17] + 6;
                        }
                        private static void addCount(int column, int amount) {
                                // Column 0..10 maps to bytes 49..59 of unlockFlags. No cap is
                                // applied here.
                                unlockFlags[49 + column] += amount;
                        }
                        private static void saveColumns() {
                                // Saves the whole unlockFlags array under the name "colsave".
                                writeRecord("colsave", unlockFlags);
                        }
                        private static boolean loadColumns() {
                                // Replaces the field with whatever readRecord returns. A null
                                // result leaves unlockFlags null and makes this method return
                                // false.
                                unlockFlags = readRecord("colsave");
                                return unlockFlags != null;
                        }
                        private static void resetState() {
                                accuracyPercent = 0;
                                selectedSlot = -1;
                                collected = 0;
                                progressFlag = false;
                                completionFlag = false;
                                accumulatedScore = 0;
                                // The zeroed score is stored through writeInt(22, ...) before
                                // saveOptions is called.
                                writeInt(22, accumulatedScore);
                                saveOptions();
                                // Clears the first baseRow flags, marks the five slot flags unset
                                // with -1, and clears the three reward flags. saveColumns runs
                                // last so the saved record holds the reset values.
                                for (int i = 0; i < baseRow; i++) {
                                        unlockFlags[i] = 0;
                                }
                                for (int i = slotFlagsEnd - 5; i < slotFlagsEnd; i++) {
                                        unlockFlags[i] = -1;
                                }
                                for (int i = 0; i < 3; i++) {
                                        rewardClaimed[i] = 0;
                                }
                                saveColumns();
                        }
                        private static void applyBonusA() {
                                // Adds the bonus for the selected column to the counter and caps
                                // the total at 99: 95 + 7 becomes 99.
                                unlockFlags[48] += animData[selectedColumn + 5];
                                if (unlockFlags[48] > 99) {
                                        unlockFlags[48] = 99;
                                }
                        }
                        private static void applyBonusB() {
                                // The index depends on state. For state -4 the method adds
                                // costs[8] to the counter (capped at 99), increments
                                // unlockFlags[60], and records costs[8] in bonusWon.
                                unlockFlags[48] += costs[4 - state];
                                if (unlockFlags[48] > 99) {
                                        unlockFlags[48] = 99;
                                }
                                unlockFlags[59 - state - 3]++;
                                bonusWon = costs[4 - state];
                        }
                        private static int itemTile(int index) {
                                if (index < animData[starCount + 17]) {
                                        // Same mapping as slotColumn, offset to frame 248.
                                        // iconTile uses the same mapping from 191.
                                        return 248 + index;
                                }
                                return 248 + index - animData[starCount + 17] + 6;
                        }
                        private static int iconTile(int index) {
                                if (index < animData[starCount + 17]) {
                                        return 191 + index;
                                }
                                return 191 + index - animData[starCount + 17] + 6;
                        }
                        private static int totalCount() {
                                // Sums the eleven column counts in unlockFlags[49..59]. This is
                                // the number of icons drawBottomPanels draws over the slot row.
                                int totalBonusWon = 0;
                                for (int i = 0; i < 11; i++) {
                                        totalBonusWon += unlockFlags[49 + i];
                                }
                                return totalBonusWon;
                        }
                        private static void subtractCount(int amount) {
                                // Subtracts with no lower bound.
                                unlockFlags[48] -= amount;
                        }
                        private static void drawBoxFrame(int x, int y, int width, int height) {
                                // Frame -3 makes drawTiledBox fill the inside with a solid colour
                                // instead of tiles.
                                drawTiledBox(-3, 57, 58, x, y, width, height);
                        }
                        /**
                         * The fill depends on frame: a value of zero or more tiles that frame, -3
                         * fills one fixed colour, -2 leaves the inside unfilled, and any other
                         * negative value draws a vertical gradient. Every fill is inset from x and
                         * y by the edge frame's height.
                         */
                        private static void drawTiledBox(int frame, int edge, int corner, int x, int y, int width, int height) {
                                final int fillWidth = frameWidth(edge);
                                final int fillHeight = frameHeight(edge);
                                final int cornerWidth = frameWidth(corner);
                                final int cornerHeight = frameHeight(corner);
                                if (frame > -1) {
                                        final int frameWidth = frameWidth(frame);
                                        final int frameHeight = frameHeight(frame);
                                        // The clip keeps the tiles inside the border, since the
                                        // last tile in each row and column may run past the box.
                                        setClip(x + fillHeight, y + fillHeight, width - (fillHeight << 1), height - (fillHeight << 1));
                                        for (int i = x; i < x + width; i += frameWidth) {
                                                for (int j = y; j < y + height; j += frameHeight) {
                                                        drawFrame(frame, i, j, Graphics.TOP | Graphics.LEFT, 0);
                                                }
                                        }
                                } else if (frame == -3) {
                                        graphics.setColor(16764221);
                                        graphics.fillRect(x + fillHeight, y + fillHeight, width - (fillHeight << 1), height - (fillHeight << 1));
                                } else if (frame != -2) {
                                        fillGradientV(x + fillHeight, y + fillHeight, width - (fillHeight << 1), height - (fillHeight << 1), 3850237, 33002, 64);
                                }
                                // The clip is reset before each border pass, because each pass
                                // sets its own narrower clip.
                                setClip(0, 0, 800, 480);
                                drawFrame(corner, x, y, Graphics.TOP | Graphics.LEFT, 0);
                                // Top and bottom edges are clipped between the corners so they do
                                // not draw over them. The bottom edge uses transform argument 2
                                // and is bottom-aligned on y + height.
                                setClip(x + cornerWidth, 0, width - (cornerWidth << 1), 480);
                                for (int i = x; i < x + width; i += fillWidth) {
                                        drawFrame(edge, i, y, Graphics.TOP | Graphics.LEFT, 0);
                                        drawFrame(edge, i, y + height, Graphics.BOTTOM | Graphics.LEFT, 2);
                                }
                                // The side edges are clipped vertically between the corners, with
                                // transform arguments 1 on the right and 3 on the left.
                                setClip(0, y + cornerHeight, 800, height - (cornerHeight << 1));
                                for (int i = y; i < y + height; i += fillWidth) {
                                        drawFrame(edge, x + width, i, Graphics.TOP | Graphics.RIGHT, 1);
                                        drawFrame(edge, x, i, Graphics.TOP | Graphics.LEFT, 3);
                                }
                                setClip(0, 0, 800, 480);
                                // The remaining three corners use transform arguments 1, 3 and 2
                                // at the top right, bottom left and bottom right.
                                drawFrame(corner, x + width, y, Graphics.TOP | Graphics.RIGHT, 1);
                                drawFrame(corner, x + width - width, y + height, Graphics.BOTTOM | Graphics.LEFT, 3);
                                drawFrame(corner, x + width - width + width, y + height, Graphics.BOTTOM | Graphics.RIGHT, 2);
                        }
                        // Formats milliseconds as mm:ss.
                        private static String formatTime(int millis) {
                                // Minutes are not wrapped at 60: 75000 ms gives 01:15 and 3725000
                                // ms gives 62:05. Both parts are padded to two digits.
                                int seconds = millis / 1000;
                                int minutes = seconds / 60;
                                int restSeconds = seconds % 60;
                                String minuteText;
                                if (minutes <= 9) {
                                        minuteText = new StringBuffer("0").append(minutes).toString();
                                } else {
                                        minuteText = new StringBuffer().append(minutes).toString();
                                }
                                String secondText;
                                if (restSeconds <= 9) {
                                        secondText = new StringBuffer("0").append(restSeconds).toString();
                                } else {
                                        secondText = new StringBuffer().append(restSeconds).toString();
                                }
                                return new StringBuffer().append(minuteText).append(':').append(secondText).toString();
                        }
                        private static void initArrays() {
                                // Allocates the 400-slot particle pool. The per-type tables are
                                // read through loadInts and loadBytes from fixed offsets.
                                particleType = new byte[400];
                                particleX = new int[400];
                                particleY = new int[400];
                                particleVX = new int[400];
                                particleVY = new int[400];
                                particleAge = new int[400];
                                particleMode = new int[400];
                                typeLifetime = loadInts(0, 2374, 64, null);
                                typeFirstFrame = loadInts(0, 2438, 64, null);
                                typeFrameCount = loadBytes(0, 2502, 16, null);
                                typeLayer = loadBytes(0, 2518, 16, null);
                        }
                        private static void drawTitle() {
                                // Sizes a box around the title text and frame, then scatters 30
                                // particles of type 9 over a box centred on (120, 150).
                                int titleW = measureText(1024, strings[bonusIndex]);
                                int titleH = frameHeight(bonusType) + 3 + 36;
                                spawnBurst((byte)9, 30, 120 - (titleW >> 1), 150 - (titleH >> 1), titleW, titleH);
                        }
                        private static void spawnBurst(byte type, int count, int x, int y, int width, int height) {
                                for (int i = 0; i < count; i++) {
                                        // Each particle starts at a random point in the box with a
                                        // random speed below 800 in each axis, each with a random
                                        // sign. The box position goes through the same scaling
                                        // that drawParticleIcons reverses.
                                        int px = x + nextRandom() % width;
                                        int py = y + nextRandom() % height;
                                        int dx = nextRandom() % 800;
                                        if ((nextRandom() & 1) == 1) {
                                                dx = -dx;
                                        }
                                        int dy = nextRandom() % 800;
                                        if ((nextRandom() & 1) == 1) {
                                                dy = -dy;
                                        }
                                        // Particles start part way through their life, at an age
                                        // up to a quarter of type 9's lifetime. The last argument
                                        // becomes the mode that drawParticleIcons divides the
                                        // frame count by.
                                        addParticle(type, (px << 12) / 30, (py << 12) / 30, dx, dy, nextRandom() % (typeLifetime[9] >> 2), nextRandom() % 3 + 1);
                                }
                        }
                        private static void spawnSpray(byte type, int count, int x, int y) {
                                for (int i = 0; i < count; i++) {
                                        // Picks a random angle on the 512-step cycle and a speed
                                        // from 162 upward. The y component reads 128 steps later,
                                        // so the velocities spread around a full turn.
                                        int angle = nextRandom() % 512;
                                        int speed = nextRandom() % 2600 + 162;
                                        int dx = sineTable[angle] * speed >> 14;
                                        int dy = sineTable[(angle + 128 & 511)] * speed >> 14;
                                        // All spray particles start at one point with mode 0.
                                        // Their age starts at up to half of type 15's lifetime.
                                        addParticle(type, (x << 12) / 30, (y << 12) / 30, dx, dy, nextRandom() % (typeLifetime[15] >> 1), 0);
                                }
                        }
                        /**
                         * Only the types and the count are reset. The other arrays keep old
                         * values, which stay unused until overwritten, since only slots below
                         * particleCount are read.
                         */
                        private static void clearParticles() {
                                for (int i = 0; i < 400; i++) {
                                        particleType[i] = 0;
                                }
                                particleCount = 0;
                        }
                        private static void addParticle(byte type, int x, int y, int vx, int vy, int age, int mode) {
                                // A full pool drops new particles without notice.
                                if (particleCount >= 400) {
                                        return;
                                }
                                particleType[particleCount] = type;
                                // Positions gain 6 extra bits. Screen x 300 becomes (300 << 12) /
                                // 30 = 40960 and is stored as 2621440; drawing computes 2621440 *
                                // 30 >> 12 >> 6 = 300.
                                particleX[particleCount] = x << 6;
                                particleY[particleCount] = y << 6;
                                particleVX[particleCount] = vx;
                                particleVY[particleCount] = vy;
                                particleAge[particleCount] = age;
                                particleMode[particleCount] = mode;
                                particleCount++;
                        }
                        private static void updateParticles() {
                                for (int i = 0; i < particleCount; i++) {
                                        // Age is advanced before the lifetime test, so a particle
                                        // expires on the frame its age reaches the lifetime.
                                        particleAge[i] += frameDelta;
                                        final byte num = particleType[i];
                                        int lifetime = typeLifetime[num];
                                        if (particleAge[i] < lifetime) {
                                                particleX[i] += particleVX[i] * frameDelta;
                                                particleY[i] += particleVY[i] * frameDelta;
                                                // Type 15 falls and slows: with frameDelta 40, vy
                                                // gains 10 and both speeds lose 40/400, a tenth,
                                                // each frame.
                                                if (particleType[i] == 15) {
                                                        if (driftMode == 2) {
                                                                particleX[i] += (((50 * (frameDelta / 3) << 12) / 30) << 6) >> 8;
                                                        }
                                                        particleVY[i] += frameDelta >> 2;
                                                        particleVX[i] -= particleVX[i] * frameDelta / 400;
                                                        particleVY[i] -= particleVY[i] * frameDelta / 400;
                                                }
                                        } else {
                                                // Expired: move the last particle into this slot and recheck it.
                                                particleType[i] = 0;
                                                // The pool is unordered after this step, because
                                                // removal swaps in the last live particle. The i--
                                                // makes the moved particle get its own update in the
                                                // same pass.
                                                if (i < particleCount - 1) {
                                                        particleType[i] = particleType[particleCount - 1];
                                                        particleX[i] = particleX[particleCount - 1];
                                                        particleY[i] = particleY[particleCount - 1];
                                                        particleVX[i] = particleVX[particleCount - 1];
                                                        particleVY[i] = particleVY[particleCount - 1];
                                                        particleAge[i] = particleAge[particleCount - 1];
                                                        particleMode[i] = particleMode[particleCount - 1];
                                                        i--;
                                                }
                                                particleCount--;
                                        }
                                }
                        }
                        private static void drawParticleIcons(int offsetX, int offsetY, int layer) {
                                for (int i = 0; i < particleCount; i++) {
                                        final byte num = particleType[i];
                                        // Draws only particles whose type belongs to the requested
                                        // layer, so calls for different layers can interleave with
                                        // other drawing.
                                        if (layer == typeLayer[num]) {
                                                // Reverses the stored scaling back to screen units
                                                // and adds the offset plus 14.
                                                final int px = (particleX[i] * 30 >> 12 >> 6) + offsetX + 14;
                                                final int py = (particleY[i] * 30 >> 12 >> 6) + offsetY + 14;
                                                final int firstFrame = typeFirstFrame[num];
                                                final byte frameTotal = typeFrameCount[num];
                                                int index;
                                                if ((num < 9 || num > 14) || (particleMode[i] == 0)) {
                                                        // Steps linearly through the frames over the
                                                        // lifetime and holds the last one. Lifetime 800 with
                                                        // 4 frames and age 450 gives 450 / 200 = 2, so
                                                        // firstFrame + 2.
                                                        index = firstFrame + particleAge[i] / (typeLifetime[num] / frameTotal);
                                                        if (index > firstFrame + (frameTotal - 1)) {
                                                                index = firstFrame + (frameTotal - 1);
                                                        }
                                                } else {
                                                        // Plays the frames forward in the first half of the lifetime and back in the second.
                                                        int halfFrames = (byte)(frameTotal / particleMode[i]);
                                                        if (particleAge[i] < typeLifetime[num] >> 1) {
                                                                index = firstFrame + particleAge[i] / ((typeLifetime[num] >> 1) / halfFrames);
                                                                if (index > firstFrame + (halfFrames - 1)) {
                                                                        index = firstFrame + (halfFrames - 1);
                                                                }
                                                        } else {
                                                                index = firstFrame + (typeLifetime[num] - particleAge[i]) / ((typeLifetime[num] >> 1) / halfFrames);
                                                                if (index > firstFrame + (halfFrames - 1)) {
                                                                        index = firstFrame + (halfFrames - 1);
                                                                }
                                                        }
                                                }
                                                drawFrame(index, px, py, Graphics.VCENTER | Graphics.HCENTER, 0);
                                        }
                                }
                        }
                        // Horizontal camera scroll in 8.8 fixed point, kept around the focused level.
                        private static int cameraScrollX() {
                                // The shift binds last, so this centres the selected column on x
                                // 400: with columnWidth 400 and column 1, (400 + 200 - 400) << 8 =
                                // 51200.
                                int scroll = selectedColumn * columnWidth + (columnWidth >> 1) - 400 << 8;
                                // The focus point is the centre of the level's 52 px cell.
                                int focusX = levelData[focusLevel * 5 + 3] * 52 + 26 << 8;
                                // 4864 is 19 << 8, 11520 is 45 << 8 and 204800 is 800 << 8. The
                                // two tests shift the scroll so that the focus point plus 19 px
                                // stays at least 45 px from each edge of the 800 px view.
                                if (focusX + 4864 < scroll + 11520) {
                                        scroll = focusX - 11520 + 4864;
                                }
                                if (focusX + 4864 > scroll + 204800 - 11520) {
                                        scroll = focusX + 11520 - 204800 + 4864;
                                }
                                // Clamps the scroll to the board width of four columns less the
                                // view width, then to zero, so the lower clamp wins on a narrow
                                // board.
                                if (scroll > columnWidth * 4 - 800 << 8) {
                                        scroll = columnWidth * 4 - 800 << 8;
                                }
                                if (scroll < 0) {
                                        scroll = 0;
                                }
                                return scroll;
                        }
                        // Vertical camera scroll in 8.8 fixed point, kept around the focused level.
                        private static int cameraScrollY() {
                                int scroll = 0;
                                // The focus point is the centre of the level's 40 px row.
                                int focusY = levelData[focusLevel * 5 + 4] * 40 + 20 << 8;
                                // 3072 is 12 << 8 and 7680 is 30 << 8. The view scrolls down only
                                // when the focus point plus 12 px would come within 30 px of its
                                // bottom, and then it scrolls just enough to keep that margin.
                                if (focusY + 3072 > (viewHeight << 8) - 7680) {
                                        scroll = focusY + 7680 - (viewHeight << 8) + 3072;
                                }
                                // Caps the scroll so the view does not pass the bottom of the
                                // board.
                                if (scroll > boardHeight - viewHeight << 8) {
                                        scroll = boardHeight - viewHeight << 8;
                                }
                                return scroll;
                        }
}
