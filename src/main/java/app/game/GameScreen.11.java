package app.game;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas holding the board state: placing and selecting cards on the grid, the end-of-turn
// flow, card drawing with shake and wave effects, and removing cards from the board.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	public static int tickCount;
	public static byte[] buffer = new byte[4096];
	public static byte[] levelData = new byte[173700];
	public static boolean loaded;
	public static byte[] levelBackup = new byte[173700];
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
	public static byte bonusAnim;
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
	public static byte[] aiTable;
	public static byte[] columnWave;
	public static byte[] targetCells;
	// Card positions in grid units with 12 fractional bits
	public static int[] cardX;
	public static int[] cardY;
	public static byte[] cardTypes;
	public static byte[] animTable;
	public static int[] savedCardX;
	public static int[] savedCardY;
	public static byte[] savedCardTypes;
	public static byte[] savedAnimTable;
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
		// Special types are 6 + bonusAnim.
		if (cellCards[cursorColumn + cursorRow * 8] > -1) {
			byte slot = cellCards[cursorColumn + cursorRow * 8];
			lastColumn = cursorColumn; lastRow = cursorRow;
			previousCardType = cardTypes[slot];
			cardTypes[slot] = (byte) (6 + bonusAnim);
		} else {
			// Appends at slot cardCount, which must still be below the card arrays' length.
			cardTypes[cardCount] = (byte) (6 + bonusAnim);
			animTable[cardCount] = 0;
			cardX[cardCount] = cursorColumn << 12; cardY[cardCount] = cursorRow << 12;
			cellCards[cursorColumn + cursorRow * 8] = cardCount;
			cardCount++;
			lastColumn = cursorColumn; lastRow = cursorRow;
			previousCardType = -1;
		}
	}

	private static boolean updateCursorFromPointer() {
		boolean res = false;
		byte oldI3 = cursorColumn, oldJ3 = cursorRow;
		int notVisRows = getPanelTop();
		// The board starts at x = 279 with 30-pixel cells, so x = 345 gives column 2. A pointer
		// below row 9 restores the previous cursor and returns true; columns are clamped to 0..7
		// and rows below 0 to 0.
		cursorColumn = (byte) ((pointerX - 279) / 30);
		cursorRow = (byte) ((pointerY - notVisRows) / 30);
		if (cursorColumn > 7) cursorColumn = 7;
		if (cursorColumn < 0) cursorColumn = 0;
		if (cursorRow > 9) {
			cursorRow = oldJ3; cursorColumn = oldI3; res = true;
		}
		if (cursorRow < 0) cursorRow = 0;
		return res;
	}

	private static void drawUnits(int i2, int j2) {
		int dx = 0, dy = 0, k2;
		for (int i = 0; i < cardCount; i++) {
			boolean flag = false;
			if (gameMode == 0) {
				// Each card starts shaking 20 ticks after the previous one. The vertical wave uses
				// a value 128 ticks behind, so it starts later. Divisors at odd indexes 1 to 7
				// must not be zero.
				k2 = waitTimer - i * 20;
				if (k2 < 0) k2 = 0;
				int j3 = k2 - 128;
				if (j3 < 0) j3 = 0;
				if (shakeTable[8] == 1 || shakeTable[8] == 3) {
					// Amplitude times sine times a ramp of (k2*30)/1600, shifted down by 14 bits;
					// with k2 below 54 the ramp is 0 and the card stays still.
					dx = (shakeTable[0] * sineTable[(k2 / shakeTable[1]) & 511] * ((k2 * 30) / 1600)) >> 14;
					dx += (shakeTable[2] * sineTable[(k2 / shakeTable[3]) & 511] * ((k2 * 30) / 1600)) >> 14;
				}
				if (shakeTable[8] == 2 || shakeTable[8] == 3) {
					dy = (shakeTable[4] * sineTable[(j3 / shakeTable[5]) & 511] * ((k2 * 30) / 1600)) >> 14;
					dy += (shakeTable[6] * sineTable[(j3 / shakeTable[7]) & 511] * ((k2 * 30) / 1600)) >> 14;
				}
				// A moving card uses its highlighted frame only during its first 500 ticks.
				if ((dx != 0 || dy != 0) && k2 < 500)
					flag = true;
			} else if (gameMode == 2) {
				if (waitTimer < 1000) {
					if (levelWon == false) {
						for (int l = 0; l < 80; l++) {
							// On a loss the cells empty one by one: cell l goes once more than
							// 12*l ticks have passed, so cell 79 goes after 948.
							if (cellCards[l] > -1 && 1000 - waitTimer > (l * 12)) {
								destroyUnit(l, 1);
							}
						}
					} else {
						// On a win cards fly off diagonally: i % 4 picks the direction, i % 3 + 1
						// the speed. At waitTimer 500 the base offset is 120 pixels.
						int k3 = 1, l3 = 1;
						if ((i % 4) == 0) {
							l3 = -1;
						} else if ((i % 4) == 2) {
							k3 = -1;
						} else if ((i % 4) == 3) {
							k3 = -1;
							l3 = -1;
						}
						dx = ((1000 - waitTimer) * 8 * 30) / 1000 * ((i % 3) + 1) * k3;
						dy = ((1000 - waitTimer) * 8 * 30) / 1000 * ((i % 3) + 1) * l3;
					}
				}
			}
			if (cardTypes[i] != -1) {
				int l2 = 0;
				if (hasFlag(i, 8) || flag) {
					// The highlighted variant sits 11 frames after special frames (from 226) and 6
					// after normal frames (261 to 266).
					if (cardTypes[i] >= 6)
						l2 = 11;
					else
						l2 = 6;
				}

				if (cardTypes[i] >= 6) {
					k2 = 226 + (cardTypes[i] - 6) + l2;
				} else {
					k2 = 261 + cardTypes[i] + l2;
				}
				if (comboWindow > 0) {
					for (byte byte2 = 0; byte2 < 80; byte2++) {
						if (cellCards[byte2] == i) {
							int k4 = targetCells[byte2] % 8, j5 = targetCells[byte2] / 8;
							int l5 = byte2 % 8, j6 = byte2 / 8;
							k4 -= l5;
							j5 -= j6;
							// While a combo runs, the card slides toward its target cell:
							// 30*comboWindow/600 pixels per cell of distance, so 300 with a
							// two-column gap gives 30 pixels. This replaces any offset computed
							// above.
							dx = ((30 * comboWindow) * (k4 << 12) / 600) >> 12;
							dy = ((30 * comboWindow) * (j5 << 12) / 600) >> 12;
							break;
						}
					}
				}
				if (gameMode == 1 && state != 2 && comboWindow == 0) {
					int column = (cardX[i] / 4096);
					int i3 = (cardY[i] / 4096);
					byte byte3 = 0;
					dx = 0;
					if ((byte3 = columnWave[column]) > 0) {
						// Column wave: the phase lags 50 per row, and the amplitude comes from
						// columnWave for that column.
						dx = (byte3 * sineTable[((clock - i3 * 50) * 3) & 511] * 30) / 375;
						dx /= 1000;
					}

				}
				drawFrame(k2, i2 + 1 + ((cardX[i] * 30) >> 12) + dx, j2 + 1 + ((cardY[i] * 30) >> 12) + dy, Graphics.TOP | Graphics.LEFT, 0);
			}
		}

		if (gameMode == 2 && levelWon && state != 2) {
			int dx2 = 0, dy2 = 0;
			for (int j = 0; j < 80; j++) {
				if (cellCards[j] <= -1) {
					if ((2500 - waitTimer) >= (12 * j)) {
						if (waitTimer < 1000) {
							int k3 = 1, l3 = 1;
							if ((j % 4) == 0) {
								l3 = -1;
							} else if ((j % 4) == 2) {
								k3 = -1;
							} else if ((j % 4) == 3) {
								k3 = -1;
								l3 = -1;
							}
							dx2 = ((1000 - waitTimer) * 8 * 30) / 1000 * ((j % 3) + 1) * k3;
							dy2 = ((1000 - waitTimer) * 8 * 30) / 1000 * ((j % 3) + 1) * l3;
						}
						// Empty-cell tiles appear 12 ticks apart per cell and step through frames
						// 134 to 138 every 70 ticks, holding the last one.
						int frame = ((2500 - waitTimer) - (12 * j)) / 70;
						if (frame > 4) frame = 4;
						drawFrame(134 + frame, i2 + 1 + (j % 8) * 30 + dx2, j2 + 1 + (j / 8) * 30 + dy2, Graphics.TOP | Graphics.LEFT, 0);
					}
				}
			}
		}
		if (attackCount > 0) {
			boolean flag1 = false;
			for (int i = 0; i < 80; i++) {
				if (aiTable[i] > -1) {
					flag1 = true;
					int i1 = i % 8, j1 = i / 8;
					int l1 = i1 * 30 + i2 + 1;
					int k1 = j1 * 30 + j2 + 1;
					int distance = fixedSqrt((((blastColumn - i1) * (blastColumn - i1)) + ((blastRow - j1) * (blastRow - j1))) << 8) >> 8;
					// The blast grows outward from the blast cell; a hidden card pops into a
					// sprite, in grid units with 12 fractional bits, once the elapsed count passes
					// 55 times its distance.
					if (550 - attackCount > (distance * 550 / 10)) {
						spawnSprite((byte) 1, (l1 - i2 << 12) / 30, (k1 - j2 << 12) / 30, 0, 0, 0, 0);
						aiTable[i] = -1;
					} else
						drawFrame(261 + aiTable[i], l1, k1, Graphics.TOP | Graphics.LEFT, 0);
				}
			}
			// Stops the blast once no hidden cards remain.
			if (flag1 == false) attackCount = 0;
			return;
		}
	}

	private static void updateTurnState()
	{
		// Given once per level: 2 points per empty cell plus 20 per fully empty row, so a cleared
		// board gives 160 + 200 = 360.
		if (waitTimer <= 1500 && !clearBonusGiven && levelWon && state != 2) {
			clearBonusGiven = true;
			int i = 0, j2 = 0;
			for (int i2 = 0; i2 < 10; i2++) {
				boolean flag = true;
				for (int k2 = 0; k2 < 8; k2++) {
					if (cellCards[i2 * 8 + k2] <= -1) {
						j2++;
					} else {
						flag = false;
					}
				}
				if (flag)
					i++;
			}
			spawnParticle(j2 * 2 + i * 20, -1, -1);
		}
		if (waitTimer == 0) {
			if (resultState == 0) {
				if (levelWon)
					requestScreen(6, -1);
				else
					requestScreen(7, -1);

				StringBuffer sb = new StringBuffer();

				String s = null;
				boolean important = false, flag3 = false;
				if (!levelWon && battleOver) {
					sb.append(strings[94]);
					if (state != 2)
						runEnded = true;
					flag3 = true;
				} else {
					boolean flagK2 = false;
					if (!battleOver) {
						// When the run ends instead of advancing, run-wide totals replace the
						// level counters before the summary is printed.
						if (levelWon && (state != 2 || levelIndex < getSpacing(state) - 1) && state != 3 && state != 4) {
							flagK2 = true;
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
					} else if (flagK2) {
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
					// Guards against dividing by zero: with no attempts, accuracy shows 100. Three
					// matches and one miss give 75.
					if ((collected + bonusCount2) == 0)
						accuracyPercent = 100;
					else
						accuracyPercent = (collected * 100) / (collected + bonusCount2);
					s = new StringBuffer().append(accuracyPercent).toString();
					sb.append(replacePlaceholder(strings[161], s, 1));
					// These resets come after the values are printed, so the summary still shows
					// them.
					if (state == 2) {
						accuracyPercent = 0;
					}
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
				if (flag3)
					resultState = 4;
				// Each state s from 0 to 5 advances option levelOptionBase - 6 + s.
				if (levelWon) {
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
				// A finished or failed run clears the saved score at offset 5.
				if (!battleOver && (!levelWon || levelWon && state == 2 && levelIndex >= getSpacing(state) - 1)) {
					writeInt(5, 0);
					saveOptions();
					initFlags();
				}
				return;
			}
			if (resultState == 2) {
				resultState = 3;
				// Battles rank under mode 6 with score 0.
				int j3 = baseScore, j7 = state;
				if (battleOver) {
					j3 = 0;
					j7 = 6;
				}
				// Past the last level, levelIndex stays on it. In state 2 that completes the run,
				// resets the accumulated score and ends in resultState 5; otherwise progress is
				// saved and the level restarts.
				if (advancePending) {
					levelIndex++;
					byte byte0 = getSpacing(state);
					boolean flag2 = false;
					if (levelIndex > (byte0 - 1)) {
						levelIndex = (byte) (byte0 - 1);
						if (state == 2) {
							flag2 = true;
							accumulatedScore = 0;
							writeInt(22, accumulatedScore);
							saveOptions();
							initFlags();
							showMessage(strings[162], 1, true);
							resultState = 5;
							advancePending = false;
						}
					}
					if (!flag2) {
						buildLevelTitle();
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
				if ((!battleOver || (selectedIndex == 47 && levelWon)) && findRank(j7, j3) > -1) {
					showMenuPrompt(j7, j3, false);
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

	private static void fireAtCursor() {
		if (isCellOccupied(cursorColumn, cursorRow)) {
			int i = markConnected(cursorColumn, cursorRow, true);
			byte byte2 = cardTypes[cellCards[cursorColumn + cursorRow * 8]];
			// A move counts with three or more connected cards, or with any special card; anything
			// else counts as a miss below.
			if (i >= 3 || byte2 >= 6) {
				requestScreen(9, -1);
				if (state == 2) {
					// Keep a copy of the board before the match is removed
					for (int j6 = 0; j6 < 80; j6++) {
						savedCardX[j6] = cardX[j6];
						savedCardY[j6] = cardY[j6];
						savedCardTypes[j6] = cardTypes[j6];
						savedAnimTable[j6] = animTable[j6];
						savedCellCards[j6] = cellCards[j6];
					}
					savedCardCount = cardCount;
					savedScore = baseScore;
				}
				collected++;
				if (!battleOver)
					totalMatches++;
				int l2 = 2;
				if (cursorCardType >= 6) {
					switch (byte2 + 261) {
					case 261:
						l2 = 3;
						break;
					case 262:
						l2 = 5;
						break;
					case 263:
						l2 = 4;
						break;
					case 264:
						l2 = 6;
						break;
					case 265:
						l2 = 8;
						break;
					case 266:
						l2 = 7;
						break;
					default:
						break;
					}
				}
				int k7 = resolveChain(l2);
				bonusScore = clock;
				// Chain length minus 5, capped at 10; short chains give zero or less.
				bonusTimer = k7 - 5;
				if (bonusTimer > 10)
					bonusTimer = 10;
				int k8 = byte2 + 261;
				highlightStyle = 0;
				switch (k8) {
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
				// Normal types map below 226 and match no case here, so only special types
				// override the colour chosen above.
				switch ((k8 = byte2 - 6 + 226)) {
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
				if (byte2 >= 6) {
					spawnBurst(k7 / 2 >= 1 ? (k7 / 2) : 1, -1, -1);
					specialBonus = false;
				} else {
					if (k7 > longestChain)
						longestChain = (byte) k7;
					if (!battleOver && k7 > bestStreak)
						bestStreak = (byte) k7;
					int i3 = -1, i5 = -1;
					if (state != 2) {
						boolean flagX2 = false;
						// Only the highest chain milestone reached (20, 30 or 40) unlocks an item.
						if (k7 >= 40) {
							unlockItem(4, 87, 0);
							flagX2 = true;
						} else if (k7 >= 30) {
							unlockItem(3, 86, 0);
							flagX2 = true;
						} else if (k7 >= 20) {
							unlockItem(2, 85, 0);
							flagX2 = true;
						}
						if (flagX2) {
							resetBonusFlags();
							i3 = 16384;
							i5 = 16384;
						}
					}
					spawnBurst(k7, i3, i5);
					// Clearing the board in state 2 wins the level; advancing is queued only when
					// not on the last level.
					if (cardCount == 0 && state == 2) {
						gameMode = 2;
						waitTimer = 1000;
						if (!battleOver && levelIndex < (getSpacing(state) - 1))
							advancePending = true;
						levelWon = true;
					}
					// In state 5, a chain of 5 or more sets the bonus time and 7 or more refills
					// the time limit.
					if (state == 5) {
						if (k7 >= 5)
							bonusTimeLeft = 2000;
						if (k7 >= 7)
							timeLeft = bonusLimit;
					}
					if (state == 1) {
						// pairCompleted is set on every second successful move.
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
			// Misses count against accuracy, collected / (collected + bonusCount2).
			bonusCount2++;
			if (!battleOver)
				bonusPoints2++;
		}
	}

	private static void destroyUnit(int i, int j)
	{
		byte byte0 = cellCards[i];
		byte byte1 = cardTypes[byte0];
		int k = -1;
		if (byte1 >= 6)
			k = byte1 - 6 + 226;
		// Kind 1 always spawns sprite 1; special cards whose frame is at most 232 (types 6 to 12)
		// spawn it for any kind.
		if (j == 1 || k <= 232 && k != -1)
			spawnSprite((byte) 1, cardX[byte0], cardY[byte0], 0, 0, 0, 0);
		// Kinds 3 to 8 also spawn six debris sprites of type kind + 6 (9 to 14), each with both
		// velocity parts within ±799 and a random start age below a quarter of that type's
		// lifetime.
		if (j == 2 || j >= 3 && j <= 8)
			spawnSprite((byte) 2, cardX[byte0], cardY[byte0], 0, 0, 0, 0);
		switch (j)
		{
		case 3:
			for (int l = 0; l < 6; l++)
			{
				int i1 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					i1 = -i1;
				int l1 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					l1 = -l1;
				spawnSprite((byte)9, cardX[byte0], cardY[byte0], i1, l1, nextRandom() % (spriteLifetimes[9] >> 2), nextRandom() % 3 + 1);
			}

			break;

		case 4:
			for (int j1 = 0; j1 < 6; j1++)
			{
				int j2 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					j2 = -j2;
				int i4 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					i4 = -i4;
				spawnSprite((byte)10, cardX[byte0], cardY[byte0], j2, i4, nextRandom() % (spriteLifetimes[10] >> 2), nextRandom() % 3 + 1);
			}

			break;

		case 5:
			for (int k1 = 0; k1 < 6; k1++)
			{
				int k2 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					k2 = -k2;
				int j4 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					j4 = -j4;
				spawnSprite((byte)11, cardX[byte0], cardY[byte0], k2, j4, nextRandom() % (spriteLifetimes[11] >> 2), nextRandom() % 3 + 1);
			}

			break;

		case 6:
			for (int l1 = 0; l1 < 6; l1++)
			{
				int l2 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					l2 = -l2;
				int k4 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					k4 = -k4;
				spawnSprite((byte)12, cardX[byte0], cardY[byte0], l2, k4, nextRandom() % (spriteLifetimes[12] >> 2), nextRandom() % 3 + 1);
			}

			break;

		case 7:
			for (int i2 = 0; i2 < 6; i2++)
			{
				int i3 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					i3 = -i3;
				int l4 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					l4 = -l4;
				spawnSprite((byte)13, cardX[byte0], cardY[byte0], i3, l4, nextRandom() % (spriteLifetimes[13] >> 2), nextRandom() % 3 + 1);
			}

			break;

		case 8:
			for (int j2 = 0; j2 < 6; j2++)
			{
				int j3 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					j3 = -j3;
				int i5 = nextRandom() % 800;
				if ((nextRandom() & 1) == 1)
					i5 = -i5;
				spawnSprite((byte)14, cardX[byte0], cardY[byte0], j3, i5, nextRandom() % (spriteLifetimes[14] >> 2), nextRandom() % 3 + 1);
			}

			break;

		default:
			break;
		}
		cardTypes[byte0] = -1;
		// Move the last card into the freed slot so the card list stays packed
		if (byte0 < cardCount - 1)
		{
			cardX[byte0] = cardX[cardCount - 1];
			cardY[byte0] = cardY[cardCount - 1];
			cardTypes[byte0] = cardTypes[cardCount - 1];
			animTable[byte0] = animTable[cardCount - 1];
			for (int k3 = 0; k3 < 80; k3++)
				if (cellCards[k3] == cardCount - 1)
				{
					cellCards[k3] = byte0;
					break;
				}

		}
		cardCount--;
		// Cleared after the move, since cell i still referred to the removed slot, never to the
		// old last index.
		cellCards[i] = -1;
	}
}
