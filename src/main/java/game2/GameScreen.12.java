package game2;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// This file is one excerpt of a larger class. It holds the final part: key handling for the
// menus and board, dialog and text helpers, and some gradient and colour routines. The members
// listed below are declared in other parts of the class and are used here:
//   updateLayout()
//   changeMode(int)
//   jumpToLine(int)
//   setScoreLabel()
//   setStatsLabel()
//   closeShop()
//   applyBonus()
//   resetTurn()
//   switchScreen(int, int)
//   updateSelection(boolean)
//   unitSide(int)
//   undoMove()
//   selectCell()
//   moveCursor(int, int)
//   resetSelection()
//   checkSelection()
//   selectPrevItem()
//   selectNextItem()
//   resolveMove()
//   resetPending()
//   scoreAt(int)
//   countFilledSlots()
//   visibleCount()
//   subtractCount(int)
//   drawArrows(boolean, boolean)
//   drawLines(int, int, int, int)
//   drawFrame(int, int, int, int, int, int, int)
//   replaceArg(String, String, int)
//   prepareView(int, String, int, int, int, int, int, int, int, boolean)
//   isKeyMatch(int, int)
//   getFontHeight(int)
public final class GameScreen extends GameCanvas implements Runnable {

	private static int[]		tableData;
	private static int			bufferPos;
	private static int			bufferLength;
	private static byte[]		pngEndChunk			= "IEND".getBytes();				// PNG end chunk
	private static byte[]		readBuffer			= new byte[4096];
	private static int			dataPos;
	private static byte[]		resourceData		= new byte[16607];
	private static int			bitOffset			= 0;
	private static int			loadStep			= 1;
	private static boolean[]	optionFlags;
	private static int			frameCounter;
	private static int			counter;
	private static int			lastKey2			= -1;
	private static int			soundIndex;
	private static int			soundMode;
	private static int			hiScore;
	private static boolean		isPaused;
	private static int			posX;
	private static int			posY;
	private static int			syncX;
	private static int			syncY;
	private static byte[]		buffer1;
	private static byte[]		backBuffer;
	private static short[]		boardData;
	private static String[]		strings				= new String[212];
	private static boolean[]	gameStateFlags		= new boolean[20];
	private static Graphics		graphics2;
	private static boolean		paintUpperBg;
	private static DataInputStream	dataIn;
	private static boolean		dirty4;
	private static int			comboCount;
	private static int			health2;
	private static int			energy2;
	private static int			maxHealth;
	private static int			boardTop;
	private static int			boardLeft;
	private static int			boardTop2;
	private static int			goldBase;
	private static int			goldStep;
	private static int			levelIndex;
	private static int			difficultyTrial;
	private static int			cursorY;
	private static int			dragY2;
	private static int			dragX2;
	private static int			boxX;
	private static int			pageCursor;
	private static int			accel;
	private static int			baseScore;
	private static byte			dirX;
	private static byte			lastDir;
	private static byte			dirY;
	private static int			fuelAmount;
	private static int			footerY;
	private static byte			bonusPoints2;
	private static boolean		battleDone;
	private static boolean		bossIntro;
	private static boolean		dragActive;
	private static boolean		isMapLoaded;
	private static int			startX;
	private static int			startY;
	private static byte			gameMode;
	private static int			checkpointIndex;
	private static byte			bonusPending;
	private static byte			savedCoins;
	private static boolean		bossFlag;
	private static int			nextState;
	private static byte			buttonType;
	private static byte			cursorSlot;
	private static byte			crateType;
	private static byte			barrelType;
	private static byte			activeCount;
	private static byte			bossPhase;
	private static int			cameraX;
	private static int			cameraY;
	private static boolean		inMenu;
	private static byte[]		unitStates;
	private static byte			animType;
	private static boolean		editMode;
	private static boolean		demoMode;
	private static int			highScoreSlot;
	private static int			boardA;
	private static int[]		cells;
	private static byte			cameraY2;
	private static boolean		animating;
	private static boolean		bonusReady;
	private static boolean		dialogClosable;
	private static int			dialogY;
	private static boolean		armed;
	private static boolean		aimMode;
	private static boolean		dirty2;
	private static boolean		isPaused2;
	private static byte			targetPhase;
	private static byte			musicType;
	private static boolean		extraLife;
	private static int			bonusPoints3;
	private static int			displayScore;
	private static int			manaMax;
	private static int			blockActive;
	private static int			blockPending;
	private static boolean		keysLocked;
	private static boolean		cleared;
	private static byte			gameState;
	private static int			energy;
	private static int			currentScore;
	private static byte			lastPiece;
	private static byte			heldPiece;
	private static byte[]		boardCells;
	private static byte[]		backupCells;
	private static int[]		cellX;
	private static int[]		cellY;
	private static byte[]		boardRotations;
	private static byte[]		boardFlags;
	private static int[]		backupX;
	private static int[]		backupY;
	private static byte[]		backupRot;
	private static byte[]		backupFlip;
	private static int			activeIdx;
	private static int[]		bonusTable;
	private static int[]		shopData;
	private static int[]		levelCounts;
	private static int			comboCount2;
	private static byte			miniGameState;
	private static byte[]		choices;
	private static byte			choiceCount;
	private static boolean		hardMode;
	private static int			altIconId;
	private static int			inventoryBase;
	private static int			blockCount;
	private static int			boardOffsetY;
	private static boolean		isNoteStopped;
	private static int			panelTop;

	private static void handleKeys(int keyCode) {

		boolean pressA, pressB;
		pressA = pressB = false;
		if (isKeyMatch(keyCode, 8)) {
			pressA = true;
		}
		if (isKeyMatch(keyCode, 9)) {
			pressB = true;
		}
		// While a dialog or animation is showing, keys go to it first; during gameState 2 this
		// only applies to the menus with activeIdx -1, -2 or -3, otherwise the board keeps
		// handling keys below after the scroll checks.
		if (animating && (gameState != 2 || activeIdx == -1 || activeIdx == -2 || activeIdx == -3)) {
			if (pressB && (activeIdx == -2 || activeIdx == -3)) {
				inMenu = false;
				animating = false;
				changeMode(-1);
				return;
			}
			if (pressB) {
				updateLayout();
				return;
			}
			if (isKeyMatch(keyCode,  0x20008) || pressA) {
				bonusReady = false;
				dirty4 = true;
				// The hint shown here is recorded in unitStates by showHintOnce, so it appears
				// only the first time a dialog on a regular board is dismissed.
				if (gameState == 0 && activeIdx != -1 && activeIdx != -2 && activeIdx != -3 && activeIdx != -4 && activeIdx != -5 && activeIdx != -6) {
					showHintOnce(66, -1);
				}
				if (activeIdx == -2) {
					animating = false;
					setScoreLabel();
				}
				if (activeIdx == -3) {
					animating = false;
					setStatsLabel();
				}
			}
			if (isKeyMatch(keyCode, 0x20000)) {
				jumpToLine(3);
			}
			if (isKeyMatch(keyCode,  0x20002)) {
				jumpToLine(1);
			}
			return;
		} else if (animating && gameState == 2) {
			if (isKeyMatch(keyCode, 0x20000)) {
				jumpToLine(3);
			}
			if (isKeyMatch(keyCode,  0x20002)) {
				jumpToLine(1);
			}
		}
		if (activeIdx == -1) {

			if (pressB) {
				updateLayout();
				return;
			}
			if (battleDone || bossIntro || gameMode == 2) {
				return;
			}
			boolean changed = false;
			if (isKeyMatch(keyCode,  0x20004)) {
				// The cursor is clamped to 0..barrelType before the skip, but the skip over a used
				// slot with no side can move it one step past either bound; unitStates must
				// therefore hold a valid entry there.
				cursorSlot--;
				if (cursorSlot < 0) {
					cursorSlot = 0;
				}
				changed = true;
				if (unitStates[cursorSlot] == 1 && unitSide(cursorSlot) == -1) {
					cursorSlot--;
				}
			}
			if (isKeyMatch(keyCode,  0x20006)) {
				cursorSlot++;
				if (cursorSlot > barrelType) {
					cursorSlot = barrelType;
				}
				changed = true;
				if (unitStates[cursorSlot] == 1 && unitSide(cursorSlot) == -1) {
					cursorSlot++;
				}
			}
			if (isKeyMatch(keyCode,  0x20008) || pressA) {
				int side = unitSide(cursorSlot);
				if (side != -1) {
					int target = side;
					// bonusTable holds five ints per slot: index 1 is the count needed to unlock,
					// 2 is the phase, 3 and 4 are the grid column and row.
					targetPhase = (byte) bonusTable[cursorSlot * 5 + 2];
					if (target == -3) {
						bossFlag = true;
					}
					changeMode(target);
					return ;
				} else {
					if (activeCount >= bonusTable[cursorSlot * 5 + 1] && unitStates[cursorSlot] <= 0) {
						// Converts the slot's grid cell to screen pixels: 26 pixels per column and
						// 20 per row, centred by +13 and +10, minus the camera which is kept in
						// 8.8 fixed point.
						startX = ((bonusTable[cursorSlot * 5 + 3] * 26 + 13) - (cameraX >> 8)) + 9;
						startY = ((bonusTable[cursorSlot * 5 + 4] * 20) + 10 - (cameraY >> 8)) - 12 + boardOffsetY;
						bonusPending = activeCount;
						bonusPoints2 = cursorSlot;
						unitStates[cursorSlot] = 1;
						switchScreen(0x11, -1);
						bossIntro = true;
						dragActive = false;
						energy = 0;
					} else
					if (unitStates[cursorSlot] <= 0) {
						// The dialog shows how many more are needed, the unlock count minus
						// activeCount.
						String content = replaceArg(strings[88], new StringBuffer().append("").append(bonusTable[cursorSlot * 5 + 1] - activeCount).toString(), 1);
						showDialog(content, 0, false);
					}
				}
				changed = true;
				isNoteStopped = true;
			}
			if (changed) {
				dirty4 = true;
				updateSelection(false);
			}
			return;
		}
		if (activeIdx == -2) {
			if (pressB) {
				closeShop();
				inMenu = false;
				changeMode(-1);
				return;
			}
			if (isMapLoaded) {
				return;
			}
			if (isKeyMatch(keyCode, 0x20000)) {
				jumpToLine(3);
			}
			if (isKeyMatch(keyCode, 0x20002)) {
				jumpToLine(1);
			}
			if (isKeyMatch(keyCode, 0x20004)) {
				// accel carries the scroll direction for the item strip animation, the sign
				// matching the key.
				accel = -100000;
				crateType--;
				if (crateType < 0) {
					// The item cursor wraps at both ends; buttonType is the first visible item,
					// nudged so the cursor stays inside a window of nextState items.
					crateType = (byte) (visibleCount() - 1);
				}
				if (crateType < buttonType) {
					buttonType--;
				}
				setScoreLabel();
			}
			if (isKeyMatch(keyCode, 0x20006)) {
				accel = 100000;
				crateType++;
				if (crateType > visibleCount() - 1) {
					crateType = 0;
				}
				if (crateType >= nextState + buttonType) {
					buttonType++;
				}
				setScoreLabel();
			}
			if (pressA || isKeyMatch(keyCode,  0x20008)) {
				int attack_cost = scoreAt(crateType);
				int levelCount = countFilledSlots();
				// Items 11 and 12 are single purchases kept in unitStates just below
				// inventoryBase, where -1 means not yet bought; lower items fill a slot and are
				// refused once all levelCounts[0] slots are full.
				if (levelCount == levelCounts[0] && crateType < 11) {
					showDialog(strings[90], 0, false);
					return;
				} else if (crateType >= 11) {
					if (crateType == 11) {
						if (unitStates[inventoryBase - 3] == -1) {
							// unitStates[48] holds the currency; it is checked before
							// subtractCount so a purchase never leaves it negative.
							if (unitStates[48] >= attack_cost) {
								subtractCount(attack_cost);
								unitStates[inventoryBase - 3] = 0;
								setScoreLabel();
								return;
							}
							showDialog(strings[89], 0, false);
							return;
						}
						showDialog(strings[91], 0, false);
						return;
					} else
					if (crateType == 12) {
						if (unitStates[inventoryBase - 2] == -1) {
							if (unitStates[48] >= attack_cost) {
								subtractCount(attack_cost);
								unitStates[inventoryBase - 2] = 0;
								setScoreLabel();
								return;
							}
							showDialog(strings[89], 0, false);
							return;
						}
						showDialog(strings[91], 0, false);
						return;
					}
				} else {
					if (unitStates[48] >= attack_cost) {
						int idx = blockCount - 16 + 9;
						unitStates[idx] = 1;
						energy = 0;
						subtractCount(attack_cost);
						// Items past the per-phase count in levelCounts map to checkpoint indexes
						// starting at 6.
						if (crateType < levelCounts[bossPhase + 17]) {
							checkpointIndex = crateType;
						} else {
							checkpointIndex = crateType - levelCounts[bossPhase + 17] + 6;
						}
						isMapLoaded = true;
						setScoreLabel();
						return;
					}
					showDialog(strings[89], 0, false);
					return;
				}
			}
			return;
		}
		if (activeIdx == -3) {
			if (pressB) {
				inMenu = false;
				changeMode(-1);
				return;
			}
			if (battleDone) {
				return;
			}
			if (isKeyMatch(keyCode,  0x20000)) {
				jumpToLine(3);
			}
			if (isKeyMatch(keyCode, 0x20002)) {
				jumpToLine(1);
			}
			if (isKeyMatch(keyCode,  0x20004)) {
				accel = -100000;
				crateType--;
				if (crateType < 0) {
					crateType = 2;
				}
				setStatsLabel();
			}
			if (isKeyMatch(keyCode,  0x20006)) {
				accel = 100000;
				crateType++;
				if (crateType > 2) {
					crateType = 0;
				}
				setStatsLabel();
			}
			if (pressA || isKeyMatch(keyCode, 0x20008)) {
				int attack_cost = shopData[crateType + 4];
				// Only the first shopData[bossPhase] entries are open in this phase; costs start
				// at shopData[4].
				if (crateType <= shopData[bossPhase] - 1) {
					if (unitStates[48] >= attack_cost) {
						subtractCount(attack_cost);
						// Each entry enters its own mode, -4, -5 or -6.
						changeMode(-4 - crateType);
						return;
					}
					showDialog(strings[89], 0, false);
					return;
				}
				showDialog(strings[209], 0, false);
			}
			return;
		}
		if (activeIdx == -4) {
			if (pressB) {
				updateLayout();
				return;
			}
			return;
		}
		if (activeIdx == -5) {
			if (pressB) {
				updateLayout();
				return;
			}
			if (pressA || isKeyMatch(keyCode, 0x20008)) {
				// A mismatch among the drawn choices plays screen 7, otherwise screen 5 while
				// fewer than three are shown; on the third press all three must match for the
				// bonus.
				if ((comboCount2 == 1 && choices[0] != choices[1]) || (comboCount2 == 2 && (choices[0] != choices[1] || choices[0] != choices[2]))) {
					switchScreen(7, -1);
				} else
				if (comboCount2 < 3) {
					switchScreen(5, -1);
				}
				comboCount2++;
				if (comboCount2 == 3) {
					miniGameState = 2;
					energy = 0;
					if (choices[0] == choices[1] && choices[0] == choices[2]) {
						bonusPending = activeCount;
						savedCoins = unitStates[48];
						battleDone = true;
						armed = true;
						applyBonus();
						return;
					}
					battleDone = false;
					resetTurn();
				}
			}
			return;
		}
		if (activeIdx == -6) {
			if (pressB) {
				updateLayout();
				return;
			}
			if (hardMode && miniGameState == 1) {
				int choice = -1;
				if (isKeyMatch(keyCode,  0x20000)) {
					choice = 0;
					altIconId = 188;
					energy = 0;
				}
				if (isKeyMatch(keyCode,  0x20006)) {
					choice = 1;
					altIconId = 189;
					energy = 0;
				}
				if (isKeyMatch(keyCode,  0x20002)) {
					choice = 2;
					altIconId = 190;
					energy = 0;
				}
				if (isKeyMatch(keyCode,  0x20004)) {
					choice = 3;
					altIconId = 191;
					energy = 0;
				}
				if (choice != -1) {
					// The direction pressed must equal the next stored choice; the first miss ends
					// the round, and matching all choiceCount choices grants the bonus.
					if (choices[comboCount2] == choice) {
						switchScreen(6, -1);
						comboCount2++;
						if (comboCount2 == choiceCount) {
							bonusPending = activeCount;
							savedCoins = unitStates[48];
							battleDone = true;
							applyBonus();
							miniGameState = 2;
							armed = true;
							energy = 0;
						}
					} else {
						switchScreen(7, -1);
						miniGameState = 2;
						resetTurn();
						battleDone = false;
						energy = 0;
					}
				}
			}
		} else if (gameState == 1 && animType > 0) {
			if (animType == 2) {
				boolean moved = false;
				// Every cursor move first undoes the previous preview so only one trial move is
				// applied to the board at a time.
				if (isKeyMatch(keyCode,  0x20000)) {
					undoMove();
					moveCursor(0, -1);
					selectCell();
					moved = true;
				} else if (isKeyMatch(keyCode,  0x20002)) {
					undoMove();
					moveCursor(0, 1);
					selectCell();
					moved = true;
				} else if (isKeyMatch(keyCode,  0x20004)) {
					undoMove();
					moveCursor(-1, 0);
					selectCell();
					moved = true;
				} else if (isKeyMatch(keyCode,  0x20006)) {
					undoMove();
					moveCursor(1, 0);
					selectCell();
					moved = true;
				} else if (isKeyMatch(keyCode,  81)) { // Q
					undoMove();
					moveCursor(1, -1);
					selectCell();
					moved = true;
				} else if (isKeyMatch(keyCode,  87)) {	// W
					undoMove();
					moveCursor(1, 1);
					selectCell();
					moved = true;
				} else if (isKeyMatch(keyCode,  79)) {	// O
					undoMove();
					moveCursor(-1, -1);
					selectCell();
					moved = true;
				} else if (isKeyMatch(keyCode,  85)) {	// U
					undoMove();
					moveCursor(-1, 1);
					selectCell();
				}
				if (pressA || isKeyMatch(keyCode,  0x20008)) {
					resetSelection();
					dirty4 = true;
					if (activeIdx == 1) {
						dirty2 = true;
						energy = currentScore = baseScore;
					}
				}
				if (moved) {
					checkSelection();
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
					if (crateType >= 6 && crateType < 9) {
						animType = 2;
						lastDir = dirY = -1;
						dirX = -1;
						selectCell();
					} else {
						selectCell();
						resetSelection();
						dirty4 = true;
						if (activeIdx == 1) {
							dirty2 = true;
							energy = currentScore = baseScore;
						}
					}
				}
			}
			if (pressB) {
				if (animType == 2) {
					undoMove();
				}
				// Back steps out one level: from aiming back to the item list, then out of item
				// selection.
				animType--;
				if (animType == 0) {
					dirty4 = true;
				}
			}
			return;
		}
		if (pressB) {
			if (gameState == 2 && musicType == 4) {
				musicType = 2;
				animating = false;
				dirty4 = true;
				return;
			}
			updateLayout();
			return;
		}
		if (musicType == 5 && (pressA || isKeyMatch(keyCode, 0x20008))) {
			animating = false;
			dirty4 = true;
			musicType = 2;
		}
		if (gameState == 2 && musicType == 4 && (pressA || isKeyMatch(keyCode, 0x20008))) {
			animating = false;
			dirty4 = true;
			bonusPoints3 = 0;
			resetPending();
		} else if (gameState == 2 && musicType == 1 && pressA) {
			musicType = 2;
			animating = false;
			dirty4 = true;
		} else if (isKeyMatch(keyCode, 0x20008)) {
			if (gameState == 2) {
				if (musicType == 1) {
					musicType = 2;
					animating = false;
					dirty4 = true;
				}
			} else if (gameState == 1 && blockActive == 0 && blockPending == 0) {
				resolveMove();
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
			if (demoMode && countFilledSlots() > 0 && activeIdx != 2) {
				if (animType == 0) {
					dirty4 = true;
					animType = 1;
					crateType = 10;
					selectNextItem();
				}
			} else if (activeIdx == 2 && heldPiece != -1) {
				// restore the board from the backup taken before the last move
				for (int k = 0; k < 80; k++) {
					cellX[k] = backupX[k];
					cellY[k] = backupY[k];
					boardRotations[k] = backupRot[k];
					boardFlags[k] = backupFlip[k];
					boardCells[k] = backupCells[k];
				}
				lastPiece = heldPiece;
				// Undoing a move also takes back its count; boardA is only kept outside demo mode.
				highScoreSlot--;
				if (!demoMode) {
					boardA--;
				}
				heldPiece = -1;
				bonusPoints3 = manaMax;
				displayScore = bonusPoints3;
			}
			if (activeIdx == 2) {
				dirty4 = true;
			}
		}
		// This key is ignored while keys are locked, after the board is cleared, or outside play.
		if (isKeyMatch(keyCode,  131099) && !keysLocked && !cleared && gameState == 1) {
			if (activeIdx == 1) {
				extraLife = true;
				aimMode = false;
				editMode = false;
				dirty4 = true;
				dirty2 = true;
				energy = currentScore = baseScore;
				return;
			}
			isPaused2 = true;
		}
	}

	/**
	 * Returns a value in the 0..1024 range used as 1024 for full; only levels 2 and 3 get 1024.
	 */
	private static int levelScale(int level) {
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
		// six entries down by one; cameraY2 counts the queued entries.
		if (!animating && cameraY2 > 0) {
			StringBuffer buf = new StringBuffer();
			buf.append(strings[164]);
			buf.append(strings[cells[0]]);
			showDialog(buf.toString(), 0, true);
			for (int x = 0; x < 5; x++) {
				cells[x] = cells[x + 1];
			}
			cameraY2--;
		}
	}

	private static void showDialog(String text, int duration, boolean closed) {
		prepareView(1024, text, 12, 40, 216, 240, 10, 10, 12, true);
		animating = true;
		bonusReady = true;
		// Passing closed as true makes the dialog not closable by the player.
		dialogClosable = !closed;
		dialogY = 240;
		fuelAmount = duration;
	}

	private static void showSideDialog(String text, int x, boolean leftSide) {
		int viewHeight = 216;
		int w = 280 - x;
		// Keeps the right edge of the box clear of the side panel on a 320 pixel wide area.
		if (leftSide && (x + w) > 320 - getFontHeight(0) - 20 + 10) {
			w = 320 - getFontHeight(0) - 20 - x + 10;
		} else if (!leftSide) {
			w = 320 - (320 - (panelTop - 7 + (320 - (panelTop - 7) - 21 - 5)) + 5 + 2) - x;
		}
		fuelAmount = 0;
		prepareView(0x400, text, 12, x, viewHeight, w, 10, 10, 0, true);
		// Centres the box vertically on a 240 pixel height using the width prepareView left in
		// dragY2.
		dialogY = 120 - (dragY2 >> 1);
	}

	private static void showHintOnce(int hintIndex, int prefixIndex) {
		// Hint flags live in unitStates from blockCount - 16, one per hint index starting at 51.
		int key = blockCount - 16 + (hintIndex - 51);
		if (unitStates[key] == 0) {
			if (prefixIndex != -1) {
				showDialog(new StringBuffer().append(strings[prefixIndex]).append("\n").append(strings[hintIndex]).toString(), 0, false);
			} else {
				showDialog(strings[hintIndex], 0, false);
			}
			unitStates[key] = 1;
		}
	}

	private static void drawPanel2() {
		drawPanelFrame(0);
		graphics2.setColor(16759603);
		drawLines(boxX, dialogY + 10, cursorY + 10, pageCursor);
		drawArrows(pageCursor > 0, pageCursor < boardLeft - 1);
	}

	private static void drawPanelFrame(int panelIndex) {
		int panelX = dragY2;
		int panelY = dragX2;
		int textStartY = cursorY;
		// Panels 2 and 3 differ only by their first frame argument; any other index except 1 and 4
		// draws the current dialog box, with a second style when fuelAmount is 1.
		if (panelIndex == 2 || panelIndex == 3) {
			int offset = (panelIndex == 2) ? 164 : 160;
			drawFrame(offset, 57, 58, 2, panelTop - 7, 236, 320 - (panelTop - 7) - 21 - 5);
			return;
		}
		if (panelIndex == 4) {
			drawFrame(-2, 54, 55, 0, boardOffsetY - 5, 240, footerY + 10);
			return;
		}
		if (panelIndex == 1) {
			drawFrame(56, 54, 55, 20, 80, 200, 320 - getFontHeight(0) - 20 - 90 + 20);
			return;
		}
		int lastBoardIndex = dialogY;
		
		if (fuelAmount == 1) {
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
			graphics2.setColor(((r9 << os) & 0xff0000) | (g9 & 65280) | ((b9 >> os) & 255));
			graphics2.fillRect(x, Y >> os, w, st_0);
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
			graphics2.setColor(((r9 << os) & 0xff0000) + (g9 & 65280) + ((b9 >> os) & 255));
			graphics2.fillRect(X >> os, y, st_0, 241);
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
}
