package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] colors;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] chunkPLTE = "PLTE".getBytes();
	private static byte[] chunkTRNS = "tRNS".getBytes();
	private static byte[] pngEndChunk = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static boolean loaded = false;
	private static byte[] readBuffer = new byte[4096];
	private static byte[] buffer1 = new byte[16607];
	private static int dataPos;
	private static int dataLen;
	private static byte[] backBuffer = new byte[16607];
	private static int[] imageModes = new int[279];
	private static int bitBuffer = 0;
	private static int bitCount = 0;
	private static int outputPos = 0;
	private static int checksum = 1;
	private static boolean[] keyHeld;
	private static int keyState;
	private static PlayerListener playerListener = new SoundListener();
	private static Player player;
	private static boolean soundStarted = false;
	private static int textColor;
	private static int heldKey = -1;
	private static int lastKey = -1;
	private static int clipWidth;
	private static int clipHeight;
	private static int animTime;
	private static int clipLeft;
	private static int clipTop;
	private static boolean isPaused2;
	private static int blinkTime;
	private static byte[] cellFlags;
	private static short[] boardData;
	private static boolean layoutDirty;
	private static String[] strings = new String[212];
	private static boolean[] cellFilled = new boolean[135];
	private static Graphics graphics2;
	private static boolean hasBonus;
	private static boolean exiting;
	private static boolean repaintNeeded;
	private static boolean dirty4;
	private static MainMidlet midlet;
	public static Thread gameThread;
	private static boolean isFadeOut;
	private static boolean exitEnabled;
	private static boolean alert;
	private static boolean bossMode;
	private static boolean autoFire;
	private static int boardHeight;
	private static String dialogText;
	// stack of open screens and the cursor each one had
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
	private static int visibleRows;
	private static int pageIndex;
	private static int difficulty;
	private static int gridOffset;
	private static int boardLeft;
	private static int boardTop2;
	private static int maxScroll;
	private static int layoutWidth;
	private static int layoutHeight;
	private static int pageCursor;
	private static int summaryCursor;
	private static boolean inGame;
	private static int introTimer;
	private static int fireCooldown;
	private static int replayPos;
	private static int accel;
	private static byte animFrame;
	private static boolean drawingNameEntry;
	private static int[] recordedInputs;
	private static boolean confirmed;
	private static boolean dying;
	private static boolean battleDone;
	private static byte crateType;
	private static boolean inMenu;
	private static byte[] unitStates;
	private static boolean demoMode;
	private static int boardA;
	private static int boardB;
	private static int boardC;
	private static byte bestHit;
	private static boolean animating;
	private static byte stageIndex;
	private static int bonusPoints3;
	private static int bonus3;
	private static boolean gameResume;
	private static int activeIdx;
	private static int inventoryBase;
	private static int columnCount;
	private static byte[] musicBuf4;
	private static int[] musicInts3;
	private static int[] musicInts4;
	private static int[] hp;
	private static int[] ammo;
	private static int[] musicInts7;
	private static int[] angles;
	private static int[] musicInts9;
	private static int[] cellBaseColor;
	private static byte[] cellMaxValue;
	private static byte[] cellMatchType;
	private static int activeScreen;

	public static void stop() {
		gameThread = null;
		stopSound();
		saveOptions();
	}

	private static void exitApp() {
		MainMidlet midlet;
		(midlet = GameScreen.midlet).destroyApp(false);
	}

	private static void restart() {
		int one = 1;
		stopSound();
		exiting = false;
		dirty4 = true;
		initMenu();
	}

	private static void initMenu() {
		if (exitEnabled) {
			loadSprite(1);
			loadStrings(1);
			cellFlags[0] = 0;
			checkAction(9);
			return;
		}
		isFadeOut = false;
		bonusPoints = -1;

		if (hasBonus) {
			if (dragX != -1) {
				pushScreen(dragX);
				dragX = -1;
			} else
				pushScreen(2);
			stopSound();
			return;
		}

		loadStrings(2);
		if (!autoFire) {
			try {
				String string;
				if ((string = ((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL")) == null || string.equals("")) {
					boardData[487] = 2;
				}
			} catch (Exception ex) {
				boardData[487] = 2;
			}
			// put item 15 into the main menu right after item 3, shifting the later entries down
			int menuId = 3;
			int newItem = 15;
			int listType = 0;
			int rootIndex = findItem(listType, menuId);
			short rootMenu = boardData[411];
			short nextItem = boardData[338 + (rootMenu + 4 + rootIndex)];
			int insertPos = findItem(listType, nextItem);
			short currentMenu = boardData[listType + 411];
			for (int i = boardData[338 + (currentMenu + 2)] - 1; i > insertPos; i--) {
				boardData[338 + (currentMenu + i + 3)] = boardData[338 + (currentMenu + i + 2)];
			}
			boardData[338 + (currentMenu + insertPos + 3)] = (short) newItem;

			if (!autoFire) {
				confirmed = false;
				drawingNameEntry = true;
				accel = 0;
				summaryCursor = 0;
				inGame = true;
				bonus3 = readInt(21);
				recordedInputs = readIntArray(0, 3846, 176, (int[]) null);
				if ((unitStates = loadRecord("colsave")) == null) {
					unitStates = new byte[columnCount];
					resetGame();
				}
				toggleOption();
				autoFire = true;
			}
		}
		pushScreen(0);
		if (combo != -1) {
			pushScreen(combo);
			combo = -1;
		}
	}

	private static boolean prepareFrame() {
		if (exitEnabled) {
			if (!bossMode && !alert) {
				switchScreen(0, 200);
				loadSprite(1);
				musicBuf4 = new byte[300];
				musicInts3 = new int[300];
				musicInts4 = new int[300];
				hp = new int[300];
				ammo = new int[300];
				musicInts7 = new int[300];
				angles = new int[300];
				musicInts9 = readIntArray(0, 2436, 64, (int[]) null);
				cellBaseColor = readIntArray(0, 2500, 64, (int[]) null);
				cellMaxValue = readBlock(0, 2564, 16, (byte[]) null);
				cellMatchType = readBlock(0, 2580, 16, (byte[]) null);
				clearParticles();
				loadSprite(10);
				introTimer = 0;
				fireCooldown = 0;
				animFrame = 0;
				replayPos = 69;
				bossMode = true;
			}
			repaintNeeded = true;
			return true;
		}
		if (isFadeOut) return false;
		// keep the cursor inside the visible rows
		while (cursorRow > cursor)
			cursorRow--;
		while (cursorRow + visibleRows <= cursor)
			cursorRow++;
		if (ammo2 == 0) getFontHeight(1024);
		repaintNeeded = true;
		return true;
	}

	// Returns true when the item may run now; items that need confirmation open a dialog first.
	private static boolean checkAction(int id) {
		short kind = boardData[425 + ((id << 2) + 1)];
		if (alert || kind != 1) return true;
		alert = true;
		boardHeight = id;
		int action = id;
		if ((dialogText = id == 17 ? strings[94]
				: action == 7 ? strings[99]
				: action == 26 ? strings[98]
				: action == 16 ? strings[96]
				: action == 11 ? (demoMode ? strings[97] : strings[95]) : null) == null) {
			dialogText = replaceArg(strings[3], strings[boardData[425 + ((id << 2) + 3)]], 1);
		}
		layoutText(1024, dialogText, 180, 320 - getFontHeight(0) - 20 - 90, false);
		pageIndex = 0;
		return false;
	}

	// Each item takes four shorts at 425: kind, argument, state and text index.
	private static void activateItem(int id, int action) {
		short kind = boardData[425 + (id << 2)];
		short arg = boardData[425 + ((id << 2) + 1)];
		if (action == 1 && id == 15) openUrl();
		if (kind == 1 && action == 1) pushScreen(arg);
		if (kind == 4 && action == 1) {
			cellFlags[arg] = (byte) (1 - cellFlags[arg]);
			saveOptions();
			if (arg == 0) stopSound();
		}
		if (kind == 2 && action == 1 && checkAction(id)) {
			int anItem = id;
			if (id == 10) isFadeOut = true;
			if (anItem == 5) exitApp();
			if (anItem == 12) popScreen();
			if (anItem == 13) {
				activateItem(boardHeight, 1);
				alert = false;
			}
			if (anItem == 14) alert = false;
			if (anItem == 7) {
				final int savedDifficulty = difficulty;
				for (int i = 0; i < 7; i++) resetScores(i);
				difficulty = savedDifficulty;
			}
			if (anItem == 9) cellFlags[0] = 1;
		}
		if (kind == 3 && action == 1 && checkAction(id)) {
			int selected = id;
			dying = false;
			gameResume = false;
			if (selected == 1) {
				inMenu = true;
				battleDone = false;
				activeIdx = -1;
				demoMode = true;
				isFadeOut = true;
			}
			if (selected == 26) resetGame();
			if (selected >= 20 && selected <= 25) {
				stageIndex = (byte) (getPrevLevel(activeIdx = selected - 20) - 1);
				demoMode = false;
				if (stageIndex == 0) {
					stopSound();
					clearStats();
					isFadeOut = true;
				} else
					pushScreen(8);
			}
			if (selected == 11) {
				resetTurn();
				if (activeScreen > -1) {
					stopIfCurrent(activeScreen);
					activeScreen = -1;
				}
				isFadeOut = true;
				dying = true;
			}
			if (selected == 17) {
				pushScreen(7);
				boardData[511] = (short) (unitStates[inventoryBase - 5] == -1 ? 1 : 0);
				boardData[515] = (short) (unitStates[inventoryBase - 4] == -1 ? 1 : 0);
				boardData[519] = (short) (unitStates[inventoryBase - 3] == -1 ? 1 : 0);
				boardData[523] = (short) (unitStates[inventoryBase - 2] == -1 ? 1 : 0);
				boardData[527] = (short) (unitStates[inventoryBase - 1] == -1 ? 1 : 0);
			}
			if (selected == 18) {
				activeIdx = cellFlags[3];
				stageIndex = cellFlags[2];
				bestHit = cellFlags[12];
				demoMode = false;
				inGame = false;
				bonusPoints3 = readInt(4);
				boardC = readInt(8);
				boardA = readInt(13);
				boardB = readInt(17);
				stopSound();
				isFadeOut = true;
			}
			if (selected == 19) {
				pushScreen(9);
				accel = 0;
				crateType = 0;
				setTitleLabel();
			}
			if (selected == 16) {
				battleDone = false;
				inMenu = false;
				resetTurn();
				if (activeIdx != -1) {
					animating = false;
					if (activeScreen > -1) {
						stopIfCurrent(activeScreen);
						activeScreen = -1;
					}
					releaseLevel();
					activeIdx = -1;
					initLevel();
				}
				isFadeOut = true;
			}
		}
	}

	private static void handleKey(int key) {
		if (isFadeOut) return;

		if (alert) {
			if (isKeyMatch(key, 196622)) activateItem(13, 1);
			if (isKeyMatch(key, 9)) activateItem(14, 1);
			if (isKeyMatch(key, 131082) && --pageIndex < 0) pageIndex = 0;
			if (isKeyMatch(key, 131084) && ++pageIndex >= boardTop2 - 1) pageIndex = boardTop2 - 1;
			return;
		}
		if (exitEnabled) {
			if (bossMode && isKeyMatch(key, 262163)) {
				exitEnabled = false;
				unloadSprite(1);
				clearStrings(1);
				initMenu();
				resetKeys();
			}
			return;
		}
		switch (ammo2) {
			case 0: {
				int dir = 0;
				if (isKeyMatch(key, 131082)) dir = -1;
				if (isKeyMatch(key, 131084)) dir = 1;
				// move until an enabled item is reached
				while (dir != 0) {
					isPaused2 = true;
					blinkTime = animTime;
					if ((cursor += dir) < 0) cursor = cursorCount - 1;
					if (cursor >= cursorCount) cursor = 0;
					if (boardData[425 + ((menuIds[cursor] << 2) + 2)] == 0) dir = 0;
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
				int screen = pieceCounts[bonusPoints];
				if (screen == 6) {
					if (isKeyMatch(key, 131084)) {
						if (pageCursor < boardLeft - 1)
							stepSelection(2);
					} else if (isKeyMatch(key, 131082)) {
						if (pageCursor > 0)
							stepSelection(4);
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
					pageCursor = dragY;
					jumpToLine(1);
					dragY = pageCursor;
				}
				if (isKeyMatch(key, 131082)) {
					pageCursor = dragY;
					jumpToLine(3);
					dragY = pageCursor;
				}
				if (dragY > maxScroll) dragY = maxScroll;
				if (dragY < 0) dragY = 0;
				break;
			}
			case 2: {
				int screen = pieceCounts[bonusPoints];
				if (screen == 5) {
					if (isKeyMatch(key, 131076)) {
						if (summaryCursor == 6) summaryCursor = 4;
						else if (summaryCursor == 3) summaryCursor = 5;
						else if (summaryCursor == 5) summaryCursor = 2;
						else --summaryCursor;
						if (summaryCursor < 0) summaryCursor = 6;
						showSummary();
					}
					if (isKeyMatch(key, 131078)) {
						if (summaryCursor == 2) summaryCursor = 5;
						else if (summaryCursor == 5) summaryCursor = 3;
						else if (summaryCursor == 4) summaryCursor = 6;
						else ++summaryCursor;
						if (summaryCursor >= 7) summaryCursor = 0;
						showSummary();
					}
					if (isKeyMatch(key, 131072)) jumpToLine(3);
					if (isKeyMatch(key, 131074)) jumpToLine(1);
					if (isKeyMatch(key, 9)) {
						confirmed = false;
						popScreen();
					}
					if (isKeyMatch(key, 8) && confirmed) {
						confirmed = false;
						pushScreen(8);
					}
				}
				if (screen == 8) {
					byte cellCount = getPrevLevel(activeIdx);
					if (isKeyMatch(key, 131076) && --stageIndex < 0) stageIndex = (byte) (cellCount - 1);
					if (isKeyMatch(key, 131078) && ++stageIndex > cellCount - 1) stageIndex = 0;
					if (isKeyMatch(key, 9)) popScreen();
					if (isKeyMatch(key, 131080) || isKeyMatch(key, 8)) {
						clearStats();
						stopSound();
						isFadeOut = true;
					}
				}
				if (screen == 9) {
					if (isKeyMatch(key, 131076)) {
						accel = -100000;
						if (--crateType < 0) crateType = 22;
						setTitleLabel();
					}
					if (isKeyMatch(key, 131078)) {
						accel = 100000;
						if (++crateType > 22) crateType = 0;
						setTitleLabel();
					}
					if (isKeyMatch(key, 131072)) jumpToLine(3);
					if (isKeyMatch(key, 131074)) jumpToLine(1);
					if (isKeyMatch(key, 9)) popScreen();
				}
				if (isKeyMatch(key, 131082) || isKeyMatch(key, 131084)) {
					isPaused2 = true;
					blinkTime = animTime;
				}
				return;
			}
			default:
				break;
		}
		// back: leave the top screen or go one screen up
		if (isKeyMatch(key, 9)) {
			if (bonusPoints == 0) {
				if (hasBonus) {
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
		int pieceKind = pieceCounts[bonusPoints];
		short currentMenu = boardData[pieceKind + 411];
		ammo2 = boardData[338 + currentMenu];
		comboCount = boardData[338 + (currentMenu + 1)];
		cursorCount = 0;
		cursorRow = 0;
		int fontHeight = getFontHeight(1024);
		visibleRows = (320 - getFontHeight(0) - 20 - 90) / fontHeight;
		if (ammo2 == 0) {
			// hidden items (state 2) are skipped; the cursor falls back to the first enabled one
			int firstSelectable = -1;
			for (int idx = 3; idx < boardData[338 + (currentMenu + 2)] + 3; ++idx) {
				short itemId;
				if ((itemId = boardData[338 + (currentMenu + idx)]) != -1
						&& boardData[425 + ((itemId << 2) + 2)] != 2) {
					menuIds[cursorCount] = itemId;
					if (firstSelectable == -1
							&& boardData[425 + ((itemId << 2) + 2)] == 0) {
						firstSelectable = cursorCount;
					}
					++cursorCount;
				}
			}
			if (boardData[425 + ((menuIds[cursor] << 2) + 2)] != 0
					&& firstSelectable > -1)
				cursor = firstSelectable;
			return;
		}
		String text;
		if (ammo2 == 1) {
			text = "";
			short textType = boardData[338 + (currentMenu + 2)];
			short textIndex = boardData[338 + (currentMenu + 3)];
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
			layoutText(1024, text, 180, 320 - getFontHeight(0) - 20 - 90, false);
			dragY = 0;
			cursorCount++;
			return;
		}
		if (ammo2 == 2 && pieceKind == 5)
			showSummary();
	}

	private static void pushScreen(int screen) {
		if (bonusPoints >= 0) rankTimes[bonusPoints] = cursor;
		pieceCounts[++bonusPoints] = screen;
		cursor = 0;
		loadScreen();
	}

	private static void popScreen() {
		cursor = rankTimes[--bonusPoints];
		loadScreen();
	}

	// Position of an item in the given menu, or -1.
	private static int findItem(int menu, int item) {
		short listBase = boardData[menu + 411];
		for (int i = 0; i < boardData[338 + (listBase + 2)]; ++i)
			if (boardData[338 + (listBase + 3 + i)] == item) {
				return i;
			}
		return -1;
	}

	private static void openUrl() {
		int zero = 0;
		boolean opened;
		if (opened = openUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL"))) exitApp();
	}

	private static void drawArrows(boolean up, boolean down) {
		if (layoutDirty) return;
		int height = 320 - (319 - getFontHeight(1024)) >> 1;
		int y = 320 - height;
		int deltaX = height;
		y--;
		graphics2.setColor(0xFFBB33);
		if (up) fillTriangle(121 - deltaX, y - 1, 121, y - height - 1, deltaX + 121, y - 1);
		if (down) fillTriangle(121 - deltaX, y + 1, 121, y + height + 1, deltaX + 121, y + 1);
		graphics2.setColor(0x000000);
		if (up) drawTriangle(121 - deltaX, y - 1, 121, y - height - 1, deltaX + 121, y - 1);
		if (down) drawTriangle(121 - deltaX, y + 1, 121, y + height + 1, deltaX + 121, y + 1);
	}

	private static void drawLabels(int right_label, int left_label) {
		if (layoutDirty) return;
		textColor = 0x111111;
		graphics2.setColor(0xE5E5E5);
		if (left_label != -1)
			drawText(1024, strings[left_label], 3, 319 - getFontHeight(1024), 20);
		if (right_label != -1)
			drawText(1024, strings[right_label], 237, 319 - getFontHeight(1024), 24);
	}
}
