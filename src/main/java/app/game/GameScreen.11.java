/*
 * Keeps the state of one round on an 8-column, 10-row card grid and drives its placing, matching,
 * drawing and end-of-level flow. Cards live in the parallel slot arrays cardX, cardY, cardTypes
 * and animTable, with the first cardCount slots in use; cellCards maps each grid cell to its slot.
 * fireAtCursor resolves a match at the cursor, updates the statistics and can end a level by
 * switching gameMode to 2 and starting waitTimer. drawUnits renders the slots with offsets chosen
 * by gameMode, comboWindow and attackCount. updateTurnState then reads the shared timers, builds
 * the result text and advances the level. destroyUnit is the only step shown that shrinks the slot
 * list.
 */
package app.game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas holding the board state: placing and selecting cards on the grid, the end-of-turn
// flow, card drawing with shake and wave effects, and removing cards from the board.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	public static int tickCount;
	public static byte[] buffer = new byte[4096];
	public static byte[] frameBufferA = new byte[173700];
	public static boolean loaded;
	public static byte[] decodeBuffer = new byte[173700];
	public static int scrollOffset;
	public static int phase = 0;
	public static int bitPosition = 0;
	public static int canvasWidth;
	public static int canvasHeight;
	public static Graphics screenGraphics = null;
	public static int frameDelta;
	public static int frameDelta2;
	public static int timerValue;
	public static int clipHeight;
	public static boolean gameOver;
	public static byte[] settings;
	public static int pointerX;
	public static int pointerY;
	public static boolean soundEnabled;
	public static String[] strings = new String[214];
	public static Graphics bufferGraphics;
	public static int pauseCounter;
	public static int menuIndex;
	public static int menuTop;
	public static int previousMode;
	public static String levelName;
	public static boolean confirmPending;
	public static short[] sineTable;
	// Shake amplitudes and divisors; index 8 selects horizontal (1), vertical (2) or both (3)
	public static byte[] shakeTable;
	public static int bonusScore;
	public static int highlightColor;
	public static int bonusTimer;
	public static int highlightStyle;
	public static int baseDelay;
	public static byte menuChoice;
	public static byte previousCardType;
	public static byte lastColumn;
	public static byte lastRow;
	public static int popupX;
	public static int popupY;
	public static int popupTimer;
	public static boolean runEnded;
	public static int bonusCounter;
	public static byte selectedIndex;
	public static byte selectedBonus;
	public static byte[] unlockFlags;
	public static boolean battleOver;
	public static boolean clearBonusGiven;
	public static int comboTotal;
	public static int collected;
	public static int bonusCount2;
	public static int accuracyPercent;
	public static int totalMatches;
	public static int bonusPoints2;
	public static int bestScore2;
	public static byte bestStreak;
	public static int clock;
	public static boolean levelWon;
	public static boolean alternateTurn;
	public static boolean boardChanged;
	public static byte longestChain;
	public static boolean advancePending;
	public static byte cursorCardType;
	public static byte levelIndex;
	public static byte resultState;
	public static int timeLeft;
	public static int bonusLimit;
	public static int bonusTimeLeft;
	public static boolean pairCompleted;
	public static int baseScore;
	public static int accumulatedScore;
	public static int savedScore;
	public static boolean advanceRequested;
	public static int comboWindow;
	public static int attackCount;
	public static byte blastColumn;
	public static byte blastRow;
	public static byte cursorColumn;
	public static byte cursorRow;
	public static byte gameMode;
	public static int waitTimer;
	public static int turnDelay;
	public static byte cardCount;
	public static byte savedCardCount;
	// Card index per grid cell (8 columns x 10 rows), -1 when empty
	public static byte[] cellCards;
	public static byte[] savedCellCards;
	/**
	 * Per-cell card type left over after a blast, -1 for none; while attackCount is positive
	 * drawUnits draws each entry with frame 261 + type and clears it once the expanding wave
	 * reaches its cell.
	 */
	public static byte[] aiTable;
	/**
	 * Per-column wave amplitude; drawUnits adds a sideways sine offset to cards in columns whose
	 * entry is positive, only in gameMode 1.
	 */
	public static byte[] columnWave;
	/**
	 * Destination cell per source cell; drawUnits slides the card in a cell toward this cell in
	 * proportion to comboWindow.
	 */
	public static byte[] targetCells;
	// Card positions in grid units with 12 fractional bits
	public static int[] cardX;
	public static int[] cardY;
	public static byte[] cardTypes;
	/**
	 * Slot-parallel byte per card, zeroed for new cards and carried along when destroyUnit
	 * compacts the slots.
	 */
	public static byte[] animTable;
	/**
	 * Snapshot of the slot arrays, cellCards, cardCount and baseScore, taken by fireAtCursor in
	 * state 2 before a match resolves.
	 */
	public static int[] savedCardX;
	public static int[] savedCardY;
	public static byte[] savedCardTypes;
	public static byte[] savedAnimTable;
	/**
	 * Current game variant, 0 to 5; it selects rules in fireAtCursor and which option
	 * advanceLevelOption receives on a win.
	 */
	public static int state;
	public static int levelOptionBase;
	public static int[] spriteLifetimes;
	public static boolean specialBonus;
	public static boolean streakBonus;

	/**
	 * Turns the card under the cursor into a special card, or places a new special card on an empty cell.
	 */
	private static void addOrSelectUnit() {
		// Records the cell and its prior type (-1 when the cell was empty) before overwriting it.
		// Special types are 6 + selectedBonus.
		if (cellCards[cursorColumn + cursorRow * 8] > -1) {
			// The existing slot keeps its position, so only its type changes and cardCount stays
			// the same.
			byte slot = cellCards[cursorColumn + cursorRow * 8];
			lastColumn = cursorColumn; lastRow = cursorRow;
			previousCardType = cardTypes[slot];
			cardTypes[slot] = (byte) (6 + selectedBonus);
		} else {
			// A new card takes the first free slot, cardCount, and gets whole-cell coordinates.
			cardTypes[cardCount] = (byte) (6 + selectedBonus);
			animTable[cardCount] = 0;
			// Shifting by 12 gives exact grid units, so column 3 becomes 12288.
			cardX[cardCount] = cursorColumn << 12; cardY[cardCount] = cursorRow << 12;
			cellCards[cursorColumn + cursorRow * 8] = cardCount;
			cardCount++;
			lastColumn = cursorColumn; lastRow = cursorRow;
			previousCardType = -1;
		}
	}

	/**
	 * Maps the pointer to a cell with the board's left edge at pixel 279 and 30-pixel cells;
	 * pointerX 350 gives (350 - 279) / 30 = 2. Columns clamp to 0..7 and rows above the board
	 * clamp to 0. A row past 9 restores the previous cursor and returns true, the only case that
	 * does. Integer division truncates toward zero, so pointers a little left of or above the
	 * board also land in column or row 0.
	 */
	private static boolean updateCursorFromPointer() {
		boolean outside = false;
		byte oldColumn = cursorColumn, oldRow = cursorRow;
		int boardTop = getPanelTop();
		cursorColumn = (byte) ((pointerX - 279) / 30);
		cursorRow = (byte) ((pointerY - boardTop) / 30);
		if (cursorColumn > 7) cursorColumn = 7;
		if (cursorColumn < 0) cursorColumn = 0;
		if (cursorRow > 9) {
			cursorRow = oldRow; cursorColumn = oldColumn; outside = true;
		}
		if (cursorRow < 0) cursorRow = 0;
		return outside;
	}

	/**
	 * Draws every slot at gridLeft + 1 + cardX * 30 >> 12 plus a per-mode offset; cardX 12288
	 * (column 3) lands 91 pixels right of gridLeft.
	 */
	private static void drawUnits(int gridLeft, int gridTop) {
		int dx = 0, dy = 0, k2;
		for (int i = 0; i < cardCount; i++) {
			boolean highlighted = false;
			if (gameMode == 0) {
				// Each card lags the previous one by 20 ticks, and the vertical shake uses
				// lagTick, which starts 128 ticks later still. The amplitude factor (k2 * 30) /
				// 1600 grows with k2.
				k2 = waitTimer - i * 20;
				if (k2 < 0) k2 = 0;
				int lagTick = k2 - 128;
				if (lagTick < 0) lagTick = 0;
				if (shakeTable[8] == 1 || shakeTable[8] == 3) {
					// Sine lookups wrap their index to 0..511; the pairs of amplitude and divisor
					// entries in shakeTable set the strength and speed of each component.
					dx = (shakeTable[0] * sineTable[(k2 / shakeTable[1]) & 511] * ((k2 * 30) / 1600)) >> 14;
					dx += (shakeTable[2] * sineTable[(k2 / shakeTable[3]) & 511] * ((k2 * 30) / 1600)) >> 14;
				}
				if (shakeTable[8] == 2 || shakeTable[8] == 3) {
					dy = (shakeTable[4] * sineTable[(lagTick / shakeTable[5]) & 511] * ((k2 * 30) / 1600)) >> 14;
					dy += (shakeTable[6] * sineTable[(lagTick / shakeTable[7]) & 511] * ((k2 * 30) / 1600)) >> 14;
				}
				// A card counts as highlighted only while it is displaced and its own lagged timer
				// is below 500.
				if ((dx != 0 || dy != 0) && k2 < 500)
					highlighted = true;
			} else if (gameMode == 2) {
				if (waitTimer < 1000) {
					if (levelWon == false) {
						// On a loss the board empties cell by cell: cell l goes once 1000 -
						// waitTimer exceeds 12 * l, so at waitTimer 880 cells 0 to 9 are
						// destroyed.
						for (int l = 0; l < 80; l++) {
							if (cellCards[l] > -1 && 1000 - waitTimer > (l * 12)) {
								destroyUnit(l, 1);
							}
						}
					} else {
						// On a win each card flies off diagonally, with i % 4 choosing the
						// direction and i % 3 + 1 the speed; at waitTimer 0 a card with i % 3 == 2
						// is 720 pixels out.
						int signX = 1, signY = 1;
						if ((i % 4) == 0) {
							signY = -1;
						} else if ((i % 4) == 2) {
							signX = -1;
						} else if ((i % 4) == 3) {
							signX = -1;
							signY = -1;
						}
						dx = ((1000 - waitTimer) * 8 * 30) / 1000 * ((i % 3) + 1) * signX;
						dy = ((1000 - waitTimer) * 8 * 30) / 1000 * ((i % 3) + 1) * signY;
					}
				}
			}
			if (cardTypes[i] != -1) {
				int highlightOffset = 0;
				// Highlighted frames sit 6 past the normal card frames and 11 past the special
				// ones, so a highlighted type 2 uses frame 269.
				if (hasFlag(i, 8) || highlighted) {
					if (cardTypes[i] >= 6)
						highlightOffset = 11;
					else
						highlightOffset = 6;
				}

				if (cardTypes[i] >= 6) {
					k2 = 226 + (cardTypes[i] - 6) + highlightOffset;
				} else {
					k2 = 261 + cardTypes[i] + highlightOffset;
				}
				// When comboWindow is 300 and the target is one column right, the offset is (9000
				// * 4096 / 600) >> 12 = 15 pixels, half a cell; 600 gives a full cell.
				if (comboWindow > 0) {
					for (byte cell = 0; cell < 80; cell++) {
						if (cellCards[cell] == i) {
							int dCol = targetCells[cell] % 8, dRow = targetCells[cell] / 8;
							int cellCol = cell % 8, cellRow = cell / 8;
							dCol -= cellCol;
							dRow -= cellRow;
							dx = ((30 * comboWindow) * (dCol << 12) / 600) >> 12;
							dy = ((30 * comboWindow) * (dRow << 12) / 600) >> 12;
							break;
						}
					}
				}
				// The wave applies only when no slide is running and state is not 2, and it resets
				// dx, so any shake offset from gameMode 0 never mixes in.
				if (gameMode == 1 && state != 2 && comboWindow == 0) {
					int column = (cardX[i] / 4096);
					int cardRow = (cardY[i] / 4096);
					byte wave = 0;
					dx = 0;
					if ((wave = columnWave[column]) > 0) {
						// The phase moves back 50 ticks per row, so a column ripples from top to
						// bottom; the result is scaled down by 375 and then 1000.
						dx = (wave * sineTable[((clock - cardRow * 50) * 3) & 511] * 30) / 375;
						dx /= 1000;
					}

				}
				drawFrame(k2, gridLeft + 1 + ((cardX[i] * 30) >> 12) + dx, gridTop + 1 + ((cardY[i] * 30) >> 12) + dy, Graphics.TOP | Graphics.LEFT, 0);
			}
		}

		// After a win, empty cells show frames 134 to 138 in turn, each cell starting 12 * j ticks
		// after 2500 - waitTimer passes zero and changing frame every 70 ticks.
		if (gameMode == 2 && levelWon && state != 2) {
			int dx2 = 0, dy2 = 0;
			for (int j = 0; j < 80; j++) {
				if (cellCards[j] <= -1) {
					if ((2500 - waitTimer) >= (12 * j)) {
						if (waitTimer < 1000) {
							int signX = 1, signY = 1;
							if ((j % 4) == 0) {
								signY = -1;
							} else if ((j % 4) == 2) {
								signX = -1;
							} else if ((j % 4) == 3) {
								signX = -1;
								signY = -1;
							}
							dx2 = ((1000 - waitTimer) * 8 * 30) / 1000 * ((j % 3) + 1) * signX;
							dy2 = ((1000 - waitTimer) * 8 * 30) / 1000 * ((j % 3) + 1) * signY;
						}
						// The frame index stops at 4, so a cell never shows beyond frame 138.
						int frame = ((2500 - waitTimer) - (12 * j)) / 70;
						if (frame > 4) frame = 4;
						drawFrame(134 + frame, gridLeft + 1 + (j % 8) * 30 + dx2, gridTop + 1 + (j / 8) * 30 + dy2, Graphics.TOP | Graphics.LEFT, 0);
					}
				}
			}
		}
		if (attackCount > 0) {
			boolean anyHidden = false;
			for (int i = 0; i < 80; i++) {
				if (aiTable[i] > -1) {
					anyHidden = true;
					int cellCol = i % 8, cellRow = i / 8;
					int cellX = cellCol * 30 + gridLeft + 1;
					int cellY = cellRow * 30 + gridTop + 1;
					// Distance in cells from the blast cell, as fixedSqrt returns it for the
					// squared distance shifted left by 8 and shifted back.
					int distance = fixedSqrt((((blastColumn - cellCol) * (blastColumn - cellCol)) + ((blastRow - cellRow) * (blastRow - cellRow))) << 8) >> 8;
					// The wave reaches distance d once 550 - attackCount exceeds 55 * d; a cell 3
					// away is cleared once attackCount drops below 385.
					if (550 - attackCount > (distance * 550 / 10)) {
						// The precedence is (cellX - gridLeft) << 12, then / 30, which turns the
						// pixel position back into 12-bit grid units for the sprite.
						spawnSprite((byte) 1, (cellX - gridLeft << 12) / 30, (cellY - gridTop << 12) / 30, 0, 0, 0, 0);
						aiTable[i] = -1;
					} else
						drawFrame(261 + aiTable[i], cellX, cellY, Graphics.TOP | Graphics.LEFT, 0);
				}
			}
			// attackCount drops to 0 once no blast cell remains, ending the wave.
			if (anyHidden == false) attackCount = 0;
			return;
		}
	}

	/**
	 * Runs the end of a level once waitTimer counts down, in stages keyed by resultState: 0 builds
	 * and shows the result text, then 2 advances the level, offers a rank entry or returns to a
	 * menu.
	 */
	private static void updateTurnState()
	{
		// The clear bonus is given once per level, when the timer falls to 1500 after a win
		// outside state 2. A fully empty board scores 80 * 2 + 10 * 20 = 360.
		if (waitTimer <= 1500 && !clearBonusGiven && levelWon && state != 2) {
			clearBonusGiven = true;
			int emptyRows = 0, emptyCells = 0;
			for (int row = 0; row < 10; row++) {
				boolean rowEmpty = true;
				for (int col = 0; col < 8; col++) {
					if (cellCards[row * 8 + col] <= -1) {
						emptyCells++;
					} else {
						rowEmpty = false;
					}
				}
				if (rowEmpty)
					emptyRows++;
			}
			spawnParticle(emptyCells * 2 + emptyRows * 20, -1, -1);
		}
		if (waitTimer == 0) {
			if (resultState == 0) {
				if (levelWon)
					requestScreen(6, -1);
				else
					requestScreen(7, -1);

				StringBuffer sb = new StringBuffer();

				String s = null;
				boolean important = false, lost = false;
				// Only a loss in battle mode appends the defeat text; outside state 2 it also ends
				// the run.
				if (!levelWon && battleOver) {
					sb.append(strings[94]);
					if (state != 2)
						runEnded = true;
					lost = true;
				} else {
					boolean advancing = false;
					if (!battleOver) {
						// A win advances unless the mode is 3 or 4, or the level is the last one
						// of state 2. Otherwise the displayed figures are replaced by the bests
						// kept across levels.
						if (levelWon && (state != 2 || levelIndex < getModeLevels(state) - 1) && state != 3 && state != 4) {
							advancing = true;
						} else {
							longestChain = bestStreak;
							collected = totalMatches;
							bonusCount2 = bonusPoints2;
							clock = bestScore2;
						}
					}
					if (battleOver) {
						sb.append(strings[152]);
						important = true;
					} else if (advancing) {
						sb.append(strings[153]);
					} else {
						sb.append(strings[154]);
					}
					s = new StringBuffer().append(baseScore).toString();
					sb.append(replacePlaceholder(strings[163], s, 1));
					if (battleOver) {
						if (unlockFlags[selectedIndex] == 0 && levelWon) {
							accumulatedScore += baseScore;
							writeInt(22, accumulatedScore);
							saveOptions();
						}
						s = new StringBuffer().append(accumulatedScore).toString();
						sb.append(replacePlaceholder(strings[164], s, 1));
					}
					if (state != 2) {
						s = new StringBuffer().append(longestChain).toString();
						sb.append(replacePlaceholder(strings[157], s, 1));
					} else {
						s = new StringBuffer().append(collected).toString();
						sb.append(replacePlaceholder(strings[159], s, 1));
						s = new StringBuffer().append(comboTotal).toString();
						sb.append(replacePlaceholder(strings[160], s, 1));
					}
					// Accuracy is matches over matches plus misses: 6 matches and 2 misses give
					// 75, and no attempts count as 100.
					if ((collected + bonusCount2) == 0)
						accuracyPercent = 100;
					else
						accuracyPercent = (collected * 100) / (collected + bonusCount2);
					s = new StringBuffer().append(accuracyPercent).toString();
					sb.append(replacePlaceholder(strings[161], s, 1));
					if (state == 2) {
						accuracyPercent = 0;
					}
					// Outside battle mode these fields are reset after the text is built, so the
					// values shown are not carried forward.
					if (!battleOver) {
						collected = 999;
						specialBonus = false;
						streakBonus = false;
						accuracyPercent = 0;
					}
					s = new StringBuffer().append(formatClock(clock)).toString();
					sb.append(replacePlaceholder(strings[158], s, 1));
				}
				showMessage(sb.toString(), 1, important);
				resultState = 1;
				if (lost)
					resultState = 4;
				if (levelWon) {
					// Each mode s from 0 to 5 advances option levelOptionBase - 6 + s on a win.
					if (state == 0) {
						advanceLevelOption(levelOptionBase - 6, 0);
					}
					if (state == 1) {
						advanceLevelOption(levelOptionBase - 5, 1);
					}
					if (state == 2) {
						advanceLevelOption(levelOptionBase - 4, 2);
					}
					if (state == 3) {
						advanceLevelOption(levelOptionBase - 3, 3);
					}
					if (state == 4) {
						advanceLevelOption(levelOptionBase - 2, 4);
					}
					if (state == 5) {
						advanceLevelOption(levelOptionBase - 1, 5);
					}
				}
				// When the run ends outside battle mode, the saved score in slot 5 is cleared and
				// saved.
				if (!battleOver && (!levelWon || levelWon && state == 2 && levelIndex >= getModeLevels(state) - 1)) {
					writeInt(5, 0);
					saveOptions();
					initFlags();
				}
				return;
			}
			if (resultState == 2) {
				resultState = 3;
				// In battle mode the rank check uses mode 6 with a score of 0.
				int rankScore = baseScore, rankMode = state;
				if (battleOver) {
					rankScore = 0;
					rankMode = 6;
				}
				if (advancePending) {
					levelIndex++;
					byte levelCount = getModeLevels(state);
					boolean runComplete = false;
					// Past the last level the index is held at the last one; only state 2 counts
					// this as a finished run, clearing the accumulated score and moving to
					// resultState 5.
					if (levelIndex > (levelCount - 1)) {
						levelIndex = (byte) (levelCount - 1);
						if (state == 2) {
							runComplete = true;
							accumulatedScore = 0;
							writeInt(22, accumulatedScore);
							saveOptions();
							initFlags();
							showMessage(strings[162], 1, true);
							resultState = 5;
							advancePending = false;
						}
					}
					if (!runComplete) {
						buildLevelTitle();
						// The progress snapshot goes into settings and the int slots, is saved,
						// and only then does resetLevel start the next level.
						settings[3] = levelIndex;
						settings[4] = (byte) state;
						settings[13] = bestStreak;
						writeInt(5, baseScore);
						writeInt(9, bestScore2);
						writeInt(14, totalMatches);
						writeInt(18, bonusPoints2);
						saveOptions();
						initFlags();
						resetLevel();
					}
					return;
				}
				// A rank entry is offered outside battle mode, or in battle 47 when won, if
				// findRank places the score.
				if ((!battleOver || (selectedIndex == 47 && levelWon)) && findRank(rankMode, rankScore) > -1) {
					showMenuPrompt(rankMode, rankScore, false);
					return;
				}
				if (battleOver) {
					advanceRequested = true;
					return;
				}
				previousMode = state;
				setPendingAction(5);
				confirmPending = true;
				markDirty();
			}
		}
	}

	/**
	 * A press on an empty cell does nothing. A group of at least 3 connected cards, or any special
	 * card, resolves a match; anything smaller counts as a miss in bonusCount2 and, outside battle
	 * mode, in bonusPoints2.
	 */
	private static void fireAtCursor() {
		if (isCellOccupied(cursorColumn, cursorRow)) {
			int connected = markConnected(cursorColumn, cursorRow, true);
			byte cardType = cardTypes[cellCards[cursorColumn + cursorRow * 8]];
			if (connected >= 3 || cardType >= 6) {
				requestScreen(9, -1);
				if (state == 2) {
					// Keep a copy of the board before the match is removed
					for (int cell = 0; cell < 80; cell++) {
						savedCardX[cell] = cardX[cell];
						savedCardY[cell] = cardY[cell];
						savedCardTypes[cell] = cardTypes[cell];
						savedAnimTable[cell] = animTable[cell];
						savedCellCards[cell] = cellCards[cell];
					}
					savedCardCount = cardCount;
					savedScore = baseScore;
				}
				collected++;
				if (!battleOver)
					totalMatches++;
				// The chain mode stays 2 unless cursorCardType is special; then the clicked card's
				// type 0 to 5 picks modes 3, 5, 4, 6, 8 and 7.
				int chainMode = 2;
				if (cursorCardType >= 6) {
					switch (cardType + 261) {
					case 261:
						chainMode = 3;
						break;
					case 262:
						chainMode = 5;
						break;
					case 263:
						chainMode = 4;
						break;
					case 264:
						chainMode = 6;
						break;
					case 265:
						chainMode = 8;
						break;
					case 266:
						chainMode = 7;
						break;
					default:
						break;
					}
				}
				int chainLength = resolveChain(chainMode);
				bonusScore = clock;
				// bonusTimer is chainLength - 5, capped at 10 and negative for chains under 5.
				bonusTimer = chainLength - 5;
				if (bonusTimer > 10)
					bonusTimer = 10;
				int frame = cardType + 261;
				highlightStyle = 0;
				switch (frame) {
				case 261:
					highlightColor = 16720435;
					break;
				case 262:
					highlightColor = 2293572;
					break;
				case 263:
					highlightColor = 3346943;
					break;
				case 264:
					highlightColor = 14544639;
					break;
				case 265:
					highlightColor = 16763921;
					break;
				case 266:
					highlightColor = 13378303;
					break;
				default:
					break;
				}
				// For special types this second switch overrides the colour and sets style 3,
				// except for types 13 and 14, which use styles 1 and 2.
				switch ((frame = cardType - 6 + 226)) {
				case 226:
					highlightColor = 16720435;
					highlightStyle = 3;
					break;
				case 227:
					highlightColor = 2293572;
					highlightStyle = 3;
					break;
				case 228:
					highlightColor = 3346943;
					highlightStyle = 3;
					break;
				case 229:
					highlightColor = 14544639;
					highlightStyle = 3;
					break;
				case 230:
					highlightColor = 16763921;
					highlightStyle = 3;
					break;
				case 231:
					highlightColor = 13378303;
					highlightStyle = 3;
					break;
				case 232:
					highlightColor = 16750865;
					highlightStyle = 3;
					break;
				case 233:
					highlightColor = 16750865;
					highlightStyle = 1;
					break;
				case 234:
					highlightColor = 16750865;
					highlightStyle = 2;
					break;
				default:
					break;
				}
				// Special cards burst with half the chain length, at least 1, and skip the
				// statistics and unlocks below.
				if (cardType >= 6) {
					spawnBurst(chainLength / 2 >= 1 ? (chainLength / 2) : 1, -1, -1);
					specialBonus = false;
				} else {
					if (chainLength > longestChain)
						longestChain = (byte) chainLength;
					if (!battleOver && chainLength > bestStreak)
						bestStreak = (byte) chainLength;
					int burstX = -1, burstY = -1;
					if (state != 2) {
						boolean unlocked = false;
						// Only the highest threshold reached unlocks, so a 45-card chain unlocks
						// item 4 alone.
						if (chainLength >= 40) {
							unlockItem(4, 87, 0);
							unlocked = true;
						} else if (chainLength >= 30) {
							unlockItem(3, 86, 0);
							unlocked = true;
						} else if (chainLength >= 20) {
							unlockItem(2, 85, 0);
							unlocked = true;
						}
						if (unlocked) {
							resetBonusFlags();
							burstX = 16384;
							burstY = 16384;
						}
					}
					spawnBurst(chainLength, burstX, burstY);
					// Clearing the board in state 2 starts the win sequence that drawUnits and
					// updateTurnState then run from waitTimer 1000.
					if (cardCount == 0 && state == 2) {
						gameMode = 2;
						waitTimer = 1000;
						if (!battleOver && levelIndex < (getModeLevels(state) - 1))
							advancePending = true;
						levelWon = true;
					}
					// In state 5 a chain of 5 grants 2000 bonus time, and a chain of 7 also
					// refills timeLeft to bonusLimit.
					if (state == 5) {
						if (chainLength >= 5)
							bonusTimeLeft = 2000;
						if (chainLength >= 7)
							timeLeft = bonusLimit;
					}
					if (state == 1) {
						// Turns alternate, and pairCompleted is set on every second match.
						if (alternateTurn)
							pairCompleted = true;
						alternateTurn = !alternateTurn;
						turnDelay = baseDelay;
						waitTimer = turnDelay;
					}
				}
				if (cardCount == 0 && state != 2) {
					spawnParticle(100, 16384, 16384);
					unlockItem(5, 88, 0);
					resetBonusFlags();
				}
				if (state == 2 || state == 1)
					boardChanged = true;
				return;
			}
			bonusCount2++;
			if (!battleOver)
				bonusPoints2++;
		}
	}

	/**
	 * Removes the card in a cell. Kind 1, and special cards of types 6 to 12, spawn sprite 1;
	 * kinds 2 to 8 spawn sprite 2; kinds 3 to 8 add six debris sprites of type kind + 6.
	 */
	private static void destroyUnit(int cell, int kind)
	{
		byte card = cellCards[cell];
		byte type = cardTypes[card];
		int frame = -1;
		if (type >= 6)
			frame = type - 6 + 226;
		if (kind == 1 || frame <= 232 && frame != -1)
			spawnSprite((byte) 1, cardX[card], cardY[card], 0, 0, 0, 0);
		if (kind == 2 || kind >= 3 && kind <= 8)
			spawnSprite((byte) 2, cardX[card], cardY[card], 0, 0, 0, 0);
		switch (kind)
		{
		case 3:
			for (int n = 0; n < 6; n++)
			{
				// Each debris velocity takes nextRandom() % 800 with a random sign, a start age
				// below a quarter of that sprite's lifetime and a last argument of 1 to 3.
				int vx = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vx = -vx;
				int vy = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vy = -vy;
				spawnSprite((byte)9, cardX[card], cardY[card], vx, vy, nextRandom() % (spriteLifetimes[9] >> 2), nextRandom() % 3 + 1);
			}

			break;

		case 4:
			for (int n = 0; n < 6; n++)
			{
				int vx = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vx = -vx;
				int vy = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vy = -vy;
				spawnSprite((byte)10, cardX[card], cardY[card], vx, vy, nextRandom() % (spriteLifetimes[10] >> 2), nextRandom() % 3 + 1);
			}

			break;

		case 5:
			for (int n = 0; n < 6; n++)
			{
				int vx = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vx = -vx;
				int vy = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vy = -vy;
				spawnSprite((byte)11, cardX[card], cardY[card], vx, vy, nextRandom() % (spriteLifetimes[11] >> 2), nextRandom() % 3 + 1);
			}

			break;

		case 6:
			for (int n = 0; n < 6; n++)
			{
				int vx = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vx = -vx;
				int vy = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vy = -vy;
				spawnSprite((byte)12, cardX[card], cardY[card], vx, vy, nextRandom() % (spriteLifetimes[12] >> 2), nextRandom() % 3 + 1);
			}

			break;

		case 7:
			for (int n = 0; n < 6; n++)
			{
				int vx = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vx = -vx;
				int vy = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vy = -vy;
				spawnSprite((byte)13, cardX[card], cardY[card], vx, vy, nextRandom() % (spriteLifetimes[13] >> 2), nextRandom() % 3 + 1);
			}

			break;

		case 8:
			for (int n = 0; n < 6; n++)
			{
				int vx = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vx = -vx;
				int vy = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					vy = -vy;
				spawnSprite((byte)14, cardX[card], cardY[card], vx, vy, nextRandom() % (spriteLifetimes[14] >> 2), nextRandom() % 3 + 1);
			}

			break;

		default:
			break;
		}
		// This -1 only lasts when the removed slot was the last one; otherwise the move below
		// overwrites it.
		cardTypes[card] = -1;
		// Move the last card into the freed slot so the card list stays packed
		if (card < cardCount - 1)
		{
			// Removing slot 1 with cardCount 5 copies slot 4 into slot 1, points slot 4's cell at
			// 1 and drops cardCount to 4.
			cardX[card] = cardX[cardCount - 1];
			cardY[card] = cardY[cardCount - 1];
			cardTypes[card] = cardTypes[cardCount - 1];
			animTable[card] = animTable[cardCount - 1];
			for (int c = 0; c < 80; c++)
				if (cellCards[c] == cardCount - 1)
				{
					cellCards[c] = card;
					break;
				}

		}
		cardCount--;
		// Cleared after the move, since that cell still referred to the removed slot, never to the
		// old last index.
		cellCards[cell] = -1;
	}
}
