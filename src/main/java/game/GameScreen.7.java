/*
 * Runs the play screen of a gem-dropping game on a GameCanvas. It counts down a queue of gems that
 * drop into a six-column, eleven-row board, animates falling runners, scores clears, and paints
 * the board, the HUD boxes and the result dialogs. All state lives in static fields that every
 * method shares. Positions are fixed-point, with 3640 units per pixel across and 1985 per pixel
 * down, and drawing divides them back to pixels. updateGameplay calls updateCountdown every 500
 * ms, and drawCurrentState uses screenState to choose what to paint, repainting the static parts
 * only while needsRedraw is set.
 */
package game;

import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Board and HUD drawing, piece movement, scoring and the countdown logic.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	public static int[] intTable;
	public static int tableSize;
	public static final byte[] PNG_END_CHUNK = "IEND".getBytes();
	public static byte[] readBuffer = new byte[4096];
	public static int readLength;
	public static byte[] resourceData = new byte[32183];
	public static int resourceOffset;
	public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Graphics screenGraphics = null;
	public static int frameTime;
	public static byte[] chunkData;
	public static boolean pausedFlag;
	public static boolean runningFlag;
	public static boolean loadedFlag;
	public static int canvasWidth;
	public static int canvasHeight;
	public static String[] labels = new String[71];
	public static boolean gameStarted = false;
	public static boolean inputLocked;
	public static boolean resumePending;
	public static Graphics graphics;
	public static boolean exitRequested;
	public static DataInputStream dataInput;
	public static boolean needsRedraw;
	public static int[] keyCodes = new int[5];
	public static int[] keyTimes = new int[5];
	public static int[] levelGoals = new int[7];
	public static int menuSelection;
	public static int menuOffset;
	public static int menuCount;
	public static int scrollY;
	public static int scrollMax;
	public static int popupX;
	public static int popupY;
	public static int popupWidth;
	public static int popupHeight;
	public static int popupTimer;
	public static int soundVolume;
	public static int soundTimer;
	public static int loadStep;
	public static int loadTotal;
	public static int keyRepeat;
	public static int keyDelay;
	public static String statusText;
	/**
	 * Board cells, 11 rows of 6 stored row-major; 0 is an empty cell and is not drawn.
	 */
	public static int[] board;
	public static int touchX;
	public static int touchY;
	public static int touchStartX;
	public static int touchStartY;
	public static int touchTime;
	public static int dropTimer;
	public static int dropDelay;
	public static int hintTimer;
	public static int popupTick;
	public static int screenState;
	public static int stateStartTime;
	/**
	 * Runners stepped by updateRunner; the stacking scans assume runners in the same column sit
	 * next to each other in this array, ordered by index.
	 */
	public static EventHandler[] fallingGems;
	public static short fallingCount;
	/**
	 * queue[0] is the next gem to drop and the one that shakes; queue[4] is drawn clipped into the
	 * bottom cell of the preview column.
	 */
	public static EventHandler[] queue;
	public static short queueCount;
	public static boolean queueActive;
	public static int dropStart;
	public static int blinkTick;
	public static boolean blinkState;
	public static int lastSwapTime;
	public static int lastDropTime;
	public static boolean boardChanged;
	/**
	 * Per-column stack height used by slotToPosition; a value of 1 puts a column's floor at the
	 * board top.
	 */
	public static int[] columnTops;
	public static int dropInterval;
	public static byte shakeStep;
	public static int lastShakeTime;
	public static byte currentLevel;
	public static byte shownLevel;
	public static boolean autoDrop;
	public static int levelIntroFrame;
	public static int levelIntroTime;
	public static byte cursorColumn;
	public static int score;
	/**
	 * Displayed copy of score; drawTimerBar moves it toward score by a third of the gap each
	 * frame.
	 */
	public static int shownScore;
	public static int clearBonus;
	public static int chainCount;
	public static int comboCount;
	public static short gemsLeft;
	public static short gemsLeftStart;
	/**
	 * Value drawn by drawScoreBox, copied from gemsLeft only after it is drawn, so the box lags
	 * one visible frame behind.
	 */
	public static short shownGemsLeft;
	public static boolean specialSoundOn;
	public static boolean clickSoundOn;
	public static int clickSoundStart;
	public static int popupInterval;
	public static byte difficulty;

	// points for a clear; chained clears also show a popup that gets shorter with each link
	private static int clearScore(int pieceKind, int clearType, int clearSize, boolean isChain) {
		if (isChain) {
			chainCount++;
			int duration = 500;
			// chainCount 1 keeps 500 ms, chainCount 2 gives 376, and from chainCount 9 on the
			// result is negative, so 125 is used instead.
			if (chainCount > 1 && (duration = 500 - 62 * chainCount) <= 0) {
				duration = 125;
			}
			addMessage(labels[68], 16772642, 326, 231, duration, 7798784, true);
		} else {
			chainCount = 0;
		}
		// For example currentLevel 2 gives base 80, and a type 2 or 3 clear of size 4 gives 80 * 3
		// / 2 * 4 = 480.
		int base = 60 + currentLevel * 10;
		int points;
		if (clearType == 2) {
			points = base * 3 / 2 * clearSize;
		} else if (clearType == 3) {
			points = base * 3 / 2 * clearSize;
		} else {
			// A size-3 clear earns base, and each extra gem multiplies it by power(5, clearSize -
			// 3), so size 4 at level 2 gives 80 * 5 = 400.
			points = (int) (base * power(5, clearSize - 3));
		}
		// Kind 11 pieces are worth ten times as much.
		if (pieceKind == 11) {
			points *= 10;
		}
		if (isChain) {
			// A chain ignores comboCount: 480 at chain link 2 becomes 480 * 6 + 1000 = 3880.
			points = points * 6 + (chainCount - 1) * 1000;
		} else if (comboCount > 1) {
			points *= comboCount;
		}
		return points;
	}

	// ========== runner item logic ==========
	// per-tick motion/collision adjustments for one runner

	private static void updateRunner(EventHandler runner, int index) {
		// slotIndex is the row the fall restarts from; a negative value means it starts at the
		// board top.
		int offset = 0;
		if (runner.slotIndex >= 0) {
			offset = runner.slotIndex * 47662;
		}

		int elapsed = frameTime - runner.startTime;
		// Falls about ten rows per 5000 ms plus a term growing with elapsed squared. At elapsed
		// 100 with no offset, target is 196515 + 9532 + 5000 = 211047.
		int target = 196515 + offset + 476626 * elapsed / 5000 + (2 * elapsed * elapsed >> 2);
		int floor = slotToPosition(runner.column);
		int gap;
		// If an adjacent runner below in this column is above the target, stop one row above it
		// and restart the fall timing from that slot.
		if ((gap = nextSlotGap(index)) != -1 && gap < target) {
			target = gap - 47662;
			runner.startTime = frameTime;
			runner.slotIndex = toSlot(target);
		}

		int landing;
		// landing is the column floor raised one row for each earlier runner in the array that
		// lies lower in this column. Once the target reaches it, the runner bounces for five ticks
		// and then settles.
		if ((landing = adjustPosition(floor, index)) <= target && runner.step < 5) {
			runner.moved = true;
			// Each 3970 units is 2 pixels, so steps 0 to 4 put the runner 0, 2, 4, 6 and then 4
			// pixels above landing.
			if (runner.step <= 3) {
				runner.y = landing - 3970 * runner.step;
			} else {
				runner.y = landing - 3970 * (5 - runner.step + 1);
			}

			runner.step++;
			return;
		}

		// After the bounce, or before landing, the runner follows the fall curve but never goes
		// below its column floor.
		runner.y = min(floor, target);
	}

	private static int toSlot(int position) {
		// Inverse of the slot arithmetic in updateRunner: one slot is 47662 units below the board
		// top at 196515.
		return (position - 196515) / 47662;
	}

	private static int nextSlotGap(int index) {
		if (fallingCount > 1 && index != fallingCount - 1) {
			int gapY = -1;

			// Runners sharing a column must be adjacent in fallingGems, since the scan stops at the
			// first entry from another column. Returns -1 for the last index or when fewer than
			// two runners exist.
			for (int next = index + 1; next < fallingCount && fallingGems[next].column == fallingGems[index].column && fallingGems[next].y >= fallingGems[index].y; ++next) {
				gapY = fallingGems[next].y;
			}

			return gapY;
		}

		return -1;
	}

	// draw the small cross marker over a piece that is still bouncing
	private static void drawArrowIcon(int step, int y, int column) {
		// Only bounce steps 1 to 3 draw the marker: 6, then 12, then 6 pixels wide.
		if (step < 1 || step > 3) {
			return;
		}

		int left = 254 + column * 24;
		int centerX = left + 12;
		int size = 0;
		if (step == 1) {
			size = 6;
		} else if (step == 2) {
			size = 12;
		}

		if (step == 3) {
			size = 6;
		}

		int startX = centerX - (size >> 1);
		int startY = y - (size >> 1);
		// Clip to the board so the marker cannot paint over the frame, then restore the full
		// 800x480 clip.
		setClipRect(254, 99, 144, 264);
		graphics.setColor(0x00FFFFFF);
		graphics.drawLine(startX, y - 2, startX + size, y + 2);
		graphics.drawLine(centerX + 2, startY, centerX - 2, startY + size);
		setClipRect(0, 0, 800, 480);
	}

	private static int adjustPosition(int position, int index) {
		if (index != 0 && fallingCount > 1) {
			int result = position;

			// Walks back over adjacent earlier runners in the same column that are lower on
			// screen, raising the position one row for each.
			for (int prev = index - 1; prev >= 0 && fallingGems[prev].column == fallingGems[index].column && fallingGems[prev].y > fallingGems[index].y; --prev) {
				result -= 47662;
			}

			return result;
		}

		return position;
	}

	// move a piece toward its target column (row 0) or up toward its row
	private static void stepTowardTarget(EventHandler piece, int row) {
		if (!queueActive) {
			return;
		}

		// cursorColumn 0 to 5 gives a move time from 1166 ms down to 333 ms.
		int duration = 1000 * (6 - cursorColumn + 1) / 6;
		if (row == 0) {
			int targetX;
			// Row 0 slides horizontally. 524288 units is 144 pixels, so the full board width is
			// covered in one duration, and the move is capped at the distance left.
			if ((targetX = gemBaseX() * 3640) != piece.x) {
				int distance = absoluteValue(piece.x - targetX);
				int step;
				// A negative product, for example from frameTime earlier than dropStart, is
				// replaced by a full-width step.
				if ((step = 524288 * (frameTime - dropStart) / duration) < 0) {
					step = 524288;
				}

				int move = min(step, distance);
				piece.x += (targetX > piece.x ? move : -move);
			}

			return;
		}

		// Other rows rise one row per duration but stop at the row's top edge. Row 2 gives (75 +
		// 24) * 1985 = 196515, the board top.
		int limit = (75 + (row - 1) * 24) * 1985;
		int newY = piece.y - 47662 * (frameTime - dropStart) / duration;
		// If the computed y would be lower than the current one, it is set to 0, so max() snaps
		// the piece to the limit.
		if (piece.y < newY) {
			newY = 0;
		}

		piece.y = max(limit, newY);
	}

	private static boolean isOutOfBounds(EventHandler piece) {
		boolean result = false;
		// A piece counts as out once it reaches its column's stack position or the fixed bottom
		// bound 673141.
		if (slotToPosition(piece.column) <= piece.y || 673141 <= piece.y) {
			result = true;
		}

		return result;
	}

	private static int slotToPosition(int column) {
		// columnTops of 11 gives 196515 + 10 * 47662 = 673135, the top of row 10.
		return 196515 + (columnTops[column] - 1) * 47662;
	}

	private static void drawCurrentState() {
		// States 1 and 5 are play. The background, icons, preview and queue are redrawn only after
		// a full invalidation or when they changed or have content, while the HUD boxes repaint
		// every frame.
		if (screenState == 1 || screenState == 5) {
			if (needsRedraw) {
				clearScreen();
				drawBoardBackground();
				drawSideIcons();
				drawBackButton();
			}

			drawTimerBar();
			drawScoreBox();
			drawCounterBox();
			if (needsRedraw || boardChanged) {
				drawPreview(false);
			}

			drawFrame();
			drawLeftPanel();
			drawTopPanel();
			if (needsRedraw || fallingCount > 0) {
				drawItems();
			}

			if (needsRedraw || queueCount > 0) {
				drawCells(true);
			}

			drawMenuButton();
			drawBubbles();
			spawnSidePopup();
		} else if (screenState == 2) {
			drawResultScreen();
			if (isBonusLevel()) {
				drawDialog(labels[50]);
			} else {
				String rank = null;
				// The rank label is chosen by level bands 1-3, 4-6, 7-9 and above 9.
				if (currentLevel <= 3) {
					rank = labels[60];
				} else if (currentLevel <= 6) {
					rank = labels[61];
				} else if (currentLevel <= 9) {
					rank = labels[62];
				} else if (currentLevel > 9) {
					rank = labels[63];
				}

				// The shown total closes two thirds of the gap each frame, with at least 1. With
				// currentLevel 3 it runs 0, 2000, 2666, and so on up to 3000. stateStartTime keeps the
				// frame time until the total is reached.
				int remaining = currentLevel * 1000 - clearBonus;
				if (remaining > 0) {
					int step = remaining * 2 / 3;
					if (step <= 0) {
						step = 1;
					}

					clearBonus += step;
					if (clearBonus < currentLevel * 1000) {
						stateStartTime = frameTime;
					}
				}

				// Placeholders in labels[49] are filled with the level, the rank and the
				// counted-up bonus, in that order.
				String[] args = new String[]{new StringBuffer().append(currentLevel).toString(), rank, new StringBuffer().append(clearBonus).toString()};
				drawDialog(formatMessage(labels[49], args));
			}
		} else if (screenState == 4) {
			// The dialog is drawn only after the four 100 ms tally frames have passed, about 400
			// ms.
			if (advanceTally()) {
				if (isBonusLevel()) {
					drawDialog(labels[52]);
				} else {
					String[] args = new String[]{new StringBuffer().append(currentLevel).toString(), new StringBuffer().append(gemsLeft).toString()};
					drawDialog(formatMessage(labels[51], args));
				}
			}
		} else if (screenState == 3) {
			drawResultScreen();
			drawDialog(labels[53]);
		}

		needsRedraw = false;
	}

	private static boolean advanceTally() {
		drawResultScreen();
		drawCells(false);
		drawPreview(true);
		drawFrame();
		// Advances one tally frame per 100 ms of frameTime; drawPreview reads levelIntroFrame to
		// pick the stage sprite.
		if (frameTime - levelIntroTime >= 100) {
			levelIntroTime = frameTime;
			++levelIntroFrame;
		}

		boolean finished = false;
		if (levelIntroFrame >= 4) {
			finished = true;
		}

		return finished;
	}

	private static void drawResultScreen() {
		clearScreen();
		drawBoardBackground();
		drawSideIcons();
		drawTimerBar();
		drawEmptyBoard();
		drawFrame();
		drawLeftPanel();
		drawMenuButton();
		drawTopPanel();
		drawScoreBox();
		drawCounterBox();
		drawBackButton();
		spawnSidePopup();
	}

	private static void clearScreen() {
		graphics.setColor(7798784);
		graphics.fillRect(0, 0, 800, 480);
		graphics.setColor(0x00FFFFFF);
	}

	private static void drawBackButton() {
		drawImage(30, 550, 70, Graphics.TOP | Graphics.RIGHT, 0);
	}

	private static void drawMenuButton() {
		drawImage(4, 397, 171, Graphics.TOP | Graphics.LEFT, 0);
	}

	// draw the score bar, counting the shown value up toward the real one
	private static void drawTimerBar() {
		int difference = score - shownScore;
		if (difference > 0) {
			// Closes a third of the gap each frame, at least 1. Score 100 from 0 shows 33, then
			// 55, then 69, and so on.
			int step = difference / 3;
			if (step <= 0) {
				step = 1;
			}

			shownScore += step;
		}

		graphics.setColor(7798784);
		graphics.fillRect(308, 380, 182, 30);
		graphics.setColor(13373713);
		graphics.drawRect(308, 380, 182, 30);
		graphics.setColor(0x00FFFFFF);
		String text = formatNumber(shownScore);
		drawText(text, 413, 395, Graphics.HCENTER | Graphics.VCENTER);
		// The icon's right edge sits one pixel left of the centred number, so it moves as the text
		// width changes.
		drawImage(31, 413 - (measureText(text) >> 1) - 1, 395, Graphics.VCENTER | Graphics.RIGHT, 0);
	}

	// draw the remaining-gems box; it blinks once 20 or fewer are left
	private static void drawScoreBox() {
		graphics.setColor(7798784);
		graphics.fillRect(398, 215, 151, 30);
		graphics.setColor(13373713);
		graphics.drawRect(398, 215, 151, 30);
		// At 20 or fewer gems left, blinkState flips every 500 ms; above that the number stays
		// visible.
		if (gemsLeft <= 20) {
			if (frameTime - blinkTick >= 500) {
				blinkTick = frameTime;
				blinkState = !blinkState;
			}
		} else {
			blinkState = true;
		}

		if (blinkState) {
			graphics.setColor(0x00FFFFFF);
			drawText(new StringBuffer().append(shownGemsLeft).toString(), 510, 230, Graphics.VCENTER | Graphics.RIGHT);
			shownGemsLeft = gemsLeft;
		}
	}

	// draw the level box
	private static void drawCounterBox() {
		graphics.setColor(7798784);
		graphics.fillRect(439, 269, 110, 38);
		graphics.setColor(13373713);
		graphics.drawRect(439, 269, 110, 38);
		graphics.drawRect(441, 271, 106, 34);
		graphics.setColor(0x00FFFFFF);
		drawText(new StringBuffer().append(shownLevel).toString(), 510, 288, Graphics.VCENTER | Graphics.RIGHT);
		// Like shownGemsLeft, the level shown catches up one frame after it is drawn.
		shownLevel = currentLevel;
		drawImage(32, 461, 288, Graphics.HCENTER | Graphics.VCENTER, 0);
	}

	// tile the background; row 7 uses its own tile and takes two rows of height
	private static void drawBoardBackground() {
		setClipRect(0, 0, 800, 480);
		int y = 0;
		// Row 7 draws its tile and then skips row 8, adding 72 pixels in total. The 23 columns of
		// 36 pixels cover the 800-pixel width.
		for (int row = 0; row < 14; ++row) {
			int x = 0;

			for (int col = 0; col < 23; ++col) {
				if (row < 7) {
					drawImage(1, x, y, Graphics.TOP | Graphics.LEFT, 0);
				} else if (row == 7) {
					drawImage(2, x, y, Graphics.TOP | Graphics.LEFT, 0);
				} else if (row > 7) {
					drawImage(3, x, y, Graphics.TOP | Graphics.LEFT, 0);
				}

				x += 36;
			}

			if (row == 7) {
				y += 36;
				++row;
			}

			y += 36;
		}
	}

	private static void drawSideIcons() {
		// Soft-key labels are drawn instead of the two corner icons only when this height test
		// passes.
		if (470 - fontHeight(0) - 2 > 480) {
			drawSoftKeys(58, 59);
			return;
		}

		drawImage(28, 11, 441, Graphics.TOP | Graphics.LEFT, 0);
		drawImage(29, 752, 441, Graphics.TOP | Graphics.LEFT, 0);
	}

	// draw the preview column to the right of the board
	private static void drawLeftPanel() {
		graphics.setColor(0);
		graphics.fillRect(398, 76, 24, 96);
		graphics.setColor(16772642);
		graphics.drawLine(422, 75, 422, 171);
		graphics.drawLine(398, 99, 398, 171);
		graphics.drawLine(398, 171, 422, 171);
		graphics.setColor(11175953);
		int y = 75;

		// Dividers at y 99, 123 and 147 split the column into four 24-pixel cells.
		for (int i = 0; i < 3; ++i) {
			y += 24;
			graphics.drawLine(399, y, 421, y);
		}

		graphics.setColor(0x00FFFFFF);
	}

	// draw the row above the board with its column dividers and the drop marker
	private static void drawTopPanel() {
		graphics.setColor(7798784);

		// Paints a five-pixel band in the background colour around the top row, trimming one pixel
		// off the outermost line.
		for (int i = 1; i < 6; ++i) {
			if (i == 5) {
				drawHLine(254, 75 - i, 427);
				drawVLine(254 - i, 71, 99 + i);
			} else {
				drawHLine(254, 75 - i, 428);
				drawVLine(254 - i, 70, 99 + i);
			}
		}

		graphics.setColor(0);
		graphics.fillRect(254, 75, 144, 24);
		graphics.setColor(16772642);
		graphics.drawLine(254, 75, 422, 75);
		graphics.drawLine(254, 99, 398, 99);
		graphics.drawLine(254, 75, 254, 99);
		graphics.setColor(11175953);
		int x = 254;

		for (int i = 0; i < 6; ++i) {
			x += 24;
			graphics.drawLine(x, 76, x, 98);
		}

		// The drop marker is drawn one pixel inside the cell at gemBaseX.
		drawImage(34, gemBaseX() + 1, 76, Graphics.TOP | Graphics.LEFT, 0);
		graphics.setColor(0x00FFFFFF);
	}

	private static void drawItems() {
		for (int i = 0; i < fallingCount; ++i) {
			drawSprite(fallingGems[i], false, true);
			// The marker is drawn only during bounce steps 1 to 3, placed 24 pixels below the
			// runner's stacked landing position in its column.
			if (fallingGems[i].moved && fallingGems[i].step > 0 && fallingGems[i].step <= 3) {
				int y = adjustPosition(slotToPosition(fallingGems[i].column), i) / 1985 + 24;
				drawArrowIcon(fallingGems[i].step, y, fallingGems[i].column);
			}
		}

	}

	// draw the queued pieces; the fifth one is clipped to its preview cell
	private static void drawCells(boolean shakeFirst) {
		for (int i = 0; i < queueCount; ++i) {
			if (i != 4) {
				drawSprite(queue[i], shakeFirst && (i == 0), false);
			} else {
				setClipRect(398, 147, 24, 24);
				drawSprite(queue[i], false, false);
				setClipRect(0, 0, 800, 480);
			}
		}

	}

	// draw one piece at its position, optionally shaking it and advancing its animation
	private static void drawSprite(EventHandler piece, boolean shake, boolean animate) {
		int x = piece.x;
		int y = piece.y;
		// Shaking happens only in the last 200 ms before dropInterval runs out since dropStart, and at
		// most once every 100 ms. shakeStep cycles through five offsets.
		if (shake && autoDrop && frameTime - dropStart >= dropInterval - 200 && frameTime - lastShakeTime >= 100) {
			lastShakeTime = frameTime;
			byte phase;
			if ((phase = (byte) (shakeStep % 5)) == 0) {
				x -= 300;
			} else if (phase == 1) {
				x += 300;
				y += 300;
			} else if (phase == 2) {
				x += 300;
				y -= 300;
			} else if (phase == 3) {
				x -= 300;
				y -= 300;
			} else if (phase == 4) {
				y += 300;
			}

			++shakeStep;
		}

		// Converts fixed-point units to pixels, plus one pixel to sit inside the cell border.
		int drawX = x / 3640 + 1;
		int drawY = y / 1985 + 1;
		// Kind 0 draws nothing, and so does any kind not matched below.
		if (piece.kind != 0) {
			if (piece.kind == 4) {
				drawImage(11, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 5) {
				drawImage(12, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 6) {
				drawImage(13, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 7) {
				drawImage(14, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 8) {
				drawImage(15, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 9) {
				drawImage(16, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 10) {
				drawImage(17, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 11) {
				drawImage(18, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 12) {
				drawImage(19, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 13) {
				drawImage(20, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			// Kind 2 cycles frames 0, 1, 2 on images 21 to 23, advancing only when animate is set.
			if (piece.kind == 2) {
				if (animate) {
					piece.frame++;
					if (piece.frame > 2) {
						piece.frame = 0;
					}
				}

				drawImage(21 + piece.frame, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			// Kind 3 uses frames 0 to 3 of image 27; the stored frame wraps back to 0 after 3.
			if (piece.kind == 3) {
				byte frame = piece.frame;
				int spriteFrame = 0;
				if (frame == 1) {
					spriteFrame = 1;
				} else if (frame == 2) {
					spriteFrame = 2;
				} else if (frame == 3) {
					spriteFrame = 3;
				}

				if (animate) {
					piece.frame = (byte) ((byte) (frame + 1) % 4);
				}

				drawImage(27, drawX, drawY, Graphics.TOP | Graphics.LEFT, spriteFrame);
				return;
			}

			// Kinds 29 to 31 are the tally stage sprites used by drawPreview.
			if (piece.kind == 29) {
				drawImage(24, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 30) {
				drawImage(25, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
				return;
			}

			if (piece.kind == 31) {
				drawImage(26, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
			}
		}
	}

	// draw the empty board background
	private static void drawEmptyBoard() {
		graphics.setColor(0);
		setClipRect(254, 99, 144, 264);
		fillGradientRect(255, 99, 143, 264, 592321, 0, 40);
		graphics.setColor(0x00FFFFFF);
		setClipRect(0, 0, 800, 480);
	}

	// draw every gem on the board; during the tally they are shown in stages
	private static void drawPreview(boolean tally) {
		drawEmptyBoard();
		EventHandler gem = newGem();
		int startX = 254 * 3640;
		gem.x = startX;
		gem.y = 99 * 1985;

		// The board is 11 rows of 6 gems stored row-major in board. 87381 x units and 47662 y
		// units are each 24 pixels.
		for (int row = 0; row <= 10; row++) {
			for (int col = 0; col <= 5; col++) {
				gem.kind = board[row * 6 + col];
				if (gem.kind != 0) {
					// Tally frames 0, 1 and 2 replace every gem with kinds 31, 30 and 29. From
					// frame 3 on, the real kinds show.
					if (tally && levelIntroFrame < 4) {
						if (levelIntroFrame == 0) {
							gem.kind = 31;
						} else if (levelIntroFrame == 1) {
							gem.kind = 30;
						} else if (levelIntroFrame == 2) {
							gem.kind = 29;
						}

						drawSprite(gem, false, false);
					} else {
						drawSprite(gem, false, false);
					}
				}

				gem.x += 87381;
			}

			gem.x = startX;
			gem.y += 47662;
		}
	}

	private static void drawFrame() {
		graphics.setColor(7798784);

		// Five-pixel background band around the board and the preview column, with the outermost
		// line trimmed by one pixel.
		for (int i = 1; i < 6; ++i) {
			if (i == 5) {
				drawVLine(254 - i, 99, 368);
				drawHLine(254, 363 + i, 403);
				drawVLine(422 + i, 176, 75);
			} else {
				drawVLine(254 - i, 99, 369);
				drawHLine(254, 363 + i, 404);
				drawVLine(422 + i, 177, 75);
			}

			drawVLine(398 + i, 364, 171);
			drawHLine(398, 171 + i, 423);
		}

		graphics.setColor(16772642);
		graphics.drawRect(254, 99, 144, 264);
		graphics.setColor(0x00FFFFFF);
	}

	/**
	 * Maps a pixel x to a column 0 to 5, clamping outside the board. For example, x 300 gives (300
	 * - 254) / 24 = 1.
	 */
	private static byte toColumn(int x) {
		if (x <= 254) {
			return 0;
		}

		if (x >= 398) {
			return 5;
		}

		byte column;
		if ((column = (byte) ((x - 254) / 24)) > 5) {
			column = 5;
		}

		return column;
	}

	private static void setColumnFromX(int x) {
		cursorColumn = toColumn(x);
	}

	private static void decreaseColumn() {
		if (cursorColumn > 0) {
			--cursorColumn;
		}

	}

	private static void increaseColumn() {
		if (cursorColumn < 5) {
			++cursorColumn;
		}

	}

	private static void updateGameplay() {
		if (!autoDrop) {
			autoDrop = true;
		}

		if (queueActive) {
			// While the queue is active, gems launch only when isQueueAligned allows it, and no
			// more than once every 500 ms.
			if (isQueueAligned()) {
				if (frameTime - lastDropTime >= 500) {
					lastDropTime = frameTime;
					updateCountdown();
				}
			}

		} else {
			// With the queue inactive, the board is marked changed instead.
			markBoardChanged();
		}
	}

	private static void updateCountdown() {
		if (gemsLeft > 0) {
			launchFirstGem();
			// When the launched gem is kind 2 or 3, pending actions are cleared and specialSoundOn
			// is set.
			if (queue[0].kind == 2 || queue[0].kind == 3) {
				clearPendingActions();
				specialSoundOn = true;
			}

			--gemsLeft;
			// Start 60 gives the half-way message at 30, and 20 then shows both the 20-left and
			// the one-third messages.
			if (gemsLeft == gemsLeftStart >> 1) {
				addMessage(labels[64], 16772642, 326, 231, 500, 7798784, true);
			}

			if (gemsLeft == 20) {
				addMessage(labels[65], 16772642, 326, 231, 500, 7798784, true);
			}

			if (!isBonusLevel() && gemsLeft == gemsLeftStart / 3) {
				addMessage(labels[66], 16772642, 326, 231, 500, 7798784, true);
				// At one third left, outside bonus levels, the drop interval shrinks by 30
				// percent.
				dropInterval = dropInterval * 7 / 10;
			}

			addScore(1, -1, -1);
			// The queue is refilled only while more than four gems remain, so it drains over the
			// last drops.
			if (gemsLeft > 4) {
				queueNewGem();
			}

			// The shake cycle restarts at offset 0 for the next front gem.
			shakeStep = 0;
			// The click sound starts only when no action is pending.
			if (!hasPendingAction()) {
				clickSoundOn = true;
				clickSoundStart = frameTime;
			}

			// Running out of gems moves to phase 5 with a 200 popupInterval.
			if (gemsLeft <= 0) {
				setPhase(5);
				popupInterval = 200;
			}
		}
	}

	// swap the first two queued gems, at most once every 200 ms
	private static void pollTimer() {
		if (frameTime - lastSwapTime >= 200) {
			lastSwapTime = frameTime;
			swapGems(0, 1);
		}
	}

}
