/*
 * Runs the per-frame update and paint for a board of 8 columns by 10 rows, and spawns new rows
 * into it. All shared state lives in static fields. updateFrame2 advances timers and picks work by
 * state and gameMode. renderScreen then paints the same state and clears dirty2, so anything that
 * needs the backdrop redrawn must set dirty2 again before the next paint. Board cells in grid hold
 * indexes into the parallel piece arrays, whose positions are fixed-point with 4096 units per
 * cell.
 */
package app.game;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable,
		CommandListener {

	public static int phase;

	public static int subPhase;

	// PNG chunk type names
	public static final byte[] paletteChunkName = "PLTE".getBytes();

	public static final byte[] transparencyChunkName = "tRNS".getBytes();

	public static final byte[] iendType = "IEND".getBytes();

	public static final byte[] idatType = "IDAT".getBytes();

	public static byte[] buffer = new byte[4096];

	public static int bufferLimit = 0;

	public static int soundRepeatCount = 0;

	public static int currentSound = 1;

	public static int canvasWidth;

	public static int canvasHeight;

	public static int cursorY;

	public static Graphics screenGraphics = null;

	public static int pngPos;

	public static int frameDelta2;

	public static int clipHeight;

	public static short[] gameData;

	public static String[] strings = new String[214];

	public static boolean started = false;

	public static Graphics graphics;

	public static boolean redrawAll;

	public static boolean frameDrawn;

	public static boolean dirty2;

	public static int bgOffsetX;

	public static int colCount;

	public static int visibleRows;

	public static int scrollOffset;

	public static int scrollTarget;

	public static int menuIndex;

	public static int boardPhase;

	public static int menuTop;

	public static int menuCount;

	public static int boxWidth;

	public static int itemHeight;

	public static int columnSpan;

	public static int boxW;

	public static int listOffset;

	public static int colOffset;

	public static int returnState;

	public static int countdown;

	public static boolean confirmPending;

	public static int loadProgress;

	public static boolean stopRequested;

	public static int flashStart;

	public static int flashColor;

	public static int flashRows;

	public static int flashType;

	public static int baseDelay;

	public static int delayStep;

	public static int minDelay;

	public static byte kindCount;

	public static byte bonusKinds;

	public static byte maxKind;

	public static int movesLeft;

	public static int resultTimer;

	public static boolean normalMode;

	public static int boardWidth;

	public static int boardHeight;

	public static int buttonWidth;

	public static boolean levelWon;

	public static int selectedItem;

	public static int wheelAngle;

	public static int rightIconY;

	public static int ammoCount;

	public static int blinkTimer;

	public static int comboTimer;

	public static int bonusLevel;

	public static byte resultLevel;

	public static byte resultValue;

	public static int popupIcon;

	public static int popupTextId;

	public static int popupTimer;

	public static byte currentLevel;

	public static byte bonusKind;

	public static byte pendingLevel;

	public static int cameraTargetX;

	public static int cameraTargetY;

	public static boolean autoAdvance;

	public static byte[] unlockFlags;

	public static byte actionPhase;

	public static String hintText;

	public static boolean noMatches;

	public static boolean blockInput;

	public static boolean campaignMode;

	/**
	 * Elapsed time for the current frame, copied from frameDelta2 and capped at 150 so one slow
	 * frame cannot drain the timers in a single jump.
	 */
	public static int frameDelta;

	public static int clock;

	public static boolean panelSliding;

	public static boolean panelEntering;

	public static boolean panelArrived;

	public static int panelX;

	public static boolean levelCleared;

	public static boolean previewRow;

	public static boolean rushMode;

	public static byte levelIndex;

	public static int timeLeft;

	public static int timeLimit;

	public static int graceTime;

	public static int targetScore;

	public static int displayedScore;

	public static boolean exitToMap;

	public static int fallTimer;

	public static int comboWindow;

	public static int attackTimer;

	public static int specialCountdown;

	public static int flipCountdown;

	public static boolean flipped;

	public static byte flashColumn;

	public static byte flashRow;

	/**
	 * Selects the board step in updateFrame2: 0 runs startWaitPhase, 1 runs updateBoard, 2 runs
	 * updateGameEnd; shiftSlots and checkForMatches set it to 2 when play ends.
	 */
	public static byte gameMode;

	public static int waitTimer;

	/**
	 * Length of one row cycle, computed as baseDelay - speedLevel * delayStep and floored at
	 * minDelay; for example 5000 - 3 * 300 gives 4100.
	 */
	public static int rowDelay;

	public static int speedLevel;

	/**
	 * Number of piece slots in use; new pieces take indexes from this value upward, and it is
	 * capped at 80.
	 */
	public static byte pieceCount;

	/**
	 * Eighty cells indexed row * 8 + column; each holds a piece index or -1 when empty.
	 */
	public static byte[] grid;

	/**
	 * Fixed-point column with 4096 per cell, so lane 3 is stored as 3 << 12 = 12288.
	 */
	public static int[] pieceX;

	public static int[] pieceY;

	public static byte[] pieceKind;

	/**
	 * 0 for pieces added by shiftSlots and 1 for pieces added by refillSlots.
	 */
	public static byte[] pieceOrigin;

	/**
	 * Kinds for the row that shiftSlots inserts; below 6 is a plain kind, 6 and up a special kind,
	 * and -1 leaves that lane empty.
	 */
	public static byte[] nextRowKinds;

	public static byte[] topRowKinds;

	/**
	 * Negative values pick a non-board screen in both updateFrame2 and renderScreen; any other
	 * value runs the board.
	 */
	public static int state;

	public static int buttonLeft;

	public static int buttonRight;

	public static int backdropFrame;

	public static int backgroundColor;

	/**
	 * Advances one frame and returns false only when stopRequested is set; every other path,
	 * including the exit-to-map path, returns true.
	 */
	private static boolean updateFrame2() {
		frameDelta = frameDelta2;

		if (frameDelta > 150) {
			frameDelta = 150;
		}

		if (blinkTimer > 0) {
			blinkTimer -= frameDelta;

			if (blinkTimer < 0)
				blinkTimer = 0;

			dirty2 = true;
		}

		if (comboTimer > 0) {
			comboTimer -= frameDelta;

			if (comboTimer < 0)
				comboTimer = 0;

			dirty2 = true;
		}

		markDirty();

		// stops the update loop
		if (stopRequested) {
			gameData[801] = 0;

			return false;
		}

		// A requested exit records the level result, saves, and calls selectLevel(-1), then
		// returns before any board timer or animation runs this frame.
		if (exitToMap) {
			exitToMap = false;
			autoAdvance = false;

			if (levelCleared) {
				resultLevel = pendingLevel;
				resultValue = unlockFlags[48];
				unlockFlags[currentLevel] = 1;

				applyResult();

				levelWon = true;
			} else {
				levelWon = false;
			}

			saveRecords();

			selectLevel(-1);

			return true;
		}

		if (state == -1) {
			updateMapMotion();
		} else if (state == -2) {
			updateBonusIntro();
		} else if (state == -3) {
			updateLevelEnd();
		} else if (state == -4) {
			updateWheelSpin();
		} else if (state == -5) {
			updateWheelSlots();
		} else if (state == -6) {
			updateEnemyField();
		} else {
			int counter;

			// the shown score catches up with the real one
			if (displayedScore < targetScore) {
				// The step is proportional to the gap; a gap of 1000 with frameDelta 40 gives 1000
				// * 30 * 40 >> 12 = 292, and tiny gaps still move by at least 1.
				if ((counter = (targetScore - displayedScore) * 30 * frameDelta >> 12) < 1)
					counter = 1;

				displayedScore += counter;

				// The step can pass the target, since with frameDelta 150 it is gap * 4500 / 4096.
				if (displayedScore > targetScore)
					displayedScore = targetScore;
			}

			fallTimer -= frameDelta;

			if (fallTimer < 0)
				fallTimer = 0;

			comboWindow -= frameDelta;

			// Once the window is at zero it goes negative again on each later frame, so
			// updateSelection runs on every frame while no combo window is open.
			if (comboWindow < 0) {
				comboWindow = 0;

				updateSelection();
			}

			attackTimer -= frameDelta;

			if (attackTimer < 0)
				attackTimer = 0;

			// The row timer and the state 5 clock stop while any fall, combo or attack timer, an
			// action phase, or a panel slide is still running.
			if (fallTimer == 0 && comboWindow == 0 && attackTimer == 0
					&& actionPhase == 0 && !panelSliding) {
				waitTimer -= frameDelta;

				if (waitTimer < 0)
					waitTimer = 0;

				if (state == 5) {
					// Grace time is used up first; timeLeft only starts falling after graceTime
					// reaches 0.
					if (graceTime == 0) {
						timeLeft -= frameDelta;

						if (timeLeft < 0)
							timeLeft = 0;
					} else {
						graceTime -= frameDelta;

						if (graceTime < 0)
							graceTime = 0;
					}
				}
			}

			switch (gameMode) {
				case 0:
					startWaitPhase();

					break;
				case 1:
					if (actionPhase <= 0)
						updateBoard();

					break;
				case 2:
					updateGameEnd();

					break;
				default:
					break;
			}

			// Input is unblocked again at the end of every board frame.
			blockInput = false;

			decayEffects();
		}

		if (state != -2 && state != -3) {
			updateAnimations();
		}

		showNextMessage();

		if (panelSliding) {
			if (panelEntering) {
				// The panel moves frameDelta * 4 pixels, so a 50-unit frame moves it 200 pixels.
				panelX -= frameDelta * 800 / 200;
				dirty2 = true;

				// Entry stops at the centred position 400 - boxW / 2, and panelArrived makes
				// effect 13 start just once per entry.
				if (panelX <= 400 - (boxW >> 1)) {
					panelX = 400 - (boxW >> 1);
					if (!panelArrived) {
						panelArrived = true;
						startEffect((byte) 13, 120, 0, 0, 800, 480);
					}
				}
			} else {
				panelX -= frameDelta * 800 / 200;
				dirty2 = true;

				// On exit the panel keeps moving left until it is fully off screen, and only then
				// does sliding end.
				if (panelX <= -boxW) {
					panelSliding = false;
				}
			}
		}

		frameDrawn = true;

		return true;
	}

	/**
	 * Campaign mode tiles the backdrop frame along the bottom edge and fills any space above it
	 * with backgroundColor. Other modes draw background 0.
	 */
	private static void drawBackdrop() {
		if (campaignMode) {
			for (int x = 0; x < 800; x += frameWidth(backdropFrame)) {
				drawFrame(backdropFrame, x, 480, Graphics.BOTTOM | Graphics.LEFT, 0);
			}

			if (frameHeight(backdropFrame) < 480) {
				graphics.setColor(backgroundColor);
				graphics.fillRect(0, 0, 800, 480 - frameHeight(backdropFrame));
			}
		} else {
			drawBackground(0);
		}
	}

	/**
	 * Draws the border around the 241 by 301 playfield at x, y. State 5 starts the border 40
	 * pixels higher to leave room for the extra row strip above the field. Transform 4 mirrors the
	 * right-hand caps and column.
	 */
	private static void drawPanelFrame(int x, int y) {
		int flip, sideAnchor, bottomAnchor, startX, rowY, endX, leftTile, rightTile;

		flip = 0;
		sideAnchor = Graphics.TOP | Graphics.RIGHT;
		bottomAnchor = Graphics.BOTTOM | Graphics.RIGHT;
		startX = x;
		rowY = y - 10;
		endX = x + 241;
		leftTile = 129;
		rightTile = 130;

		if (state == 5) {
			leftTile = 132;
			rightTile = 133;
			rowY = y - 50;
		}

		// Top edge tiles are placed every 6 pixels and stop 96 pixels short of the right end,
		// where the mirrored cap covers the gap.
		for (int px = x; px < endX - 96; px += 6)
			drawFrame(leftTile, px, rowY, Graphics.TOP | Graphics.LEFT, 0);

		drawFrame(rightTile, startX, rowY, Graphics.TOP | Graphics.LEFT, 0);
		drawFrame(rightTile, endX, rowY, Graphics.TOP | Graphics.RIGHT, 4);

		for (int px = x; px < x + 241; px += 2) {
			// The bottom edge sits below the playfield, the 19-pixel pending row strip and a
			// margin.
			drawFrame(131, px, y + 301 + 19 + 1 + 10, Graphics.BOTTOM | Graphics.LEFT, 0);
		}

		for (int px = 0; px < 2; px++) {
			int colX, colTop, colBottom;

			colX = x;
			colTop = y - 10;

			if (state == 5) {
				colTop = y - 50;
			}

			colBottom = y + 301 + 19 + 1 + 10;

			if (px == 1) {
				flip = 4;
				colX += 241;
				sideAnchor = Graphics.TOP | Graphics.LEFT;
				bottomAnchor = Graphics.BOTTOM | Graphics.LEFT;
			}

			// Side tiles fill the space between the top cap (46 tall) and the bottom cap (54
			// tall).
			for (int py = colTop + 46; py < colBottom - 54; py += 2)
				drawFrame(126, colX, py, sideAnchor, flip);

			drawFrame(127, colX, colTop, sideAnchor, flip);
			drawFrame(128, colX, colBottom, bottomAnchor, flip);
		}
	}

	/**
	 * State 5 moves the playfield down from 81 to 90 to make room for the strip above it.
	 */
	private static int getPanelTop() {
		if (state == 5) {
			return 90;
		} else {
			return 81;
		}
	}

	/**
	 * Paints the screen chosen by state. The board variant repaints the backdrop and border only
	 * when dirty2 is set or the panel is sliding, but clears and redraws the playfield on every
	 * call.
	 */
	private static void renderScreen() {
		setClip(0, 0, 800, 480);

		if (state == -1) {
			paintMap();
		} else if (state == -2) {
			paintBonusSplash();
		} else if (state == -3) {
			paintDialog(false);
		} else if (state == -4) {
			paintDialog(true);
			paintGauge();
		} else if (state == -5) {
			paintDialog(true);
			paintBonusFrame();
		} else if (state == -6) {
			paintDialog(true);
			paintBonusIcons();
		} else {
			int panelTop, pad, fill, alpha;

			pad = 0;
			panelTop = getPanelTop();

			if (dirty2 || panelSliding) {
				drawBackdrop();
				drawPanelFrame(279, panelTop);
			}

			graphics.setColor(0);
			graphics.fillRect(279, panelTop, 241, 301);

			setClip(279, panelTop, 241, 301);
			// The flash runs while fill is between 1 and 255, which is about 510 clock units after
			// flashStart, and fades toward black as fill grows.
			fill = (clock - flashStart) / 2;
			alpha = flashRows * 3;

			if (fill > 0 && fill < 256) {
				int blended;
				int height;

				if (flashType == 0) {
					// The bottom band is flashRows * 30 high and is whitened by flashRows * 3,
					// capped at 255; for 4 rows that is a 120-pixel band with strength 12,
					// shrinking as fill rises.
					blended = blendColor(flashColor, 16777215,
							(alpha > 255 ? 255 : alpha) * (256 - fill) / 256);
					height = flashRows * 30;

					fillGradientV(279, panelTop + 301 - height, 241, height, 0,
							blendColor(blended, 0, fill), 64);
				} else if (flashType == 1) {
					// The band grows from 30 pixels toward the full field height and is centred on
					// the middle of row flashRow, with cells 30 pixels apart after a 1-pixel
					// inset.
					height = 30 + fill * 301 / 256;
					int mid = flashRow * 30 + 1 + panelTop + 15;

					fillGradientV(279, mid - height / 2, 241, height / 2, 0,
							blendColor(flashColor, 0, fill), 64);
					fillGradientV(279, mid, 241, height / 2, blendColor(flashColor, 0, fill),
							0, 64);
				} else if (flashType == 2) {
					// Same as type 1, but the band is vertical, centred on column flashColumn, and
					// grows up to the field width.
					height = 30 + fill * 241 / 256;
					int mid = flashColumn * 30 + 1 + 279 + 15;

					fillGradientH(mid - height / 2, panelTop, height / 2, 301, 0,
							blendColor(flashColor, 0, fill), 64);
					fillGradientH(mid, panelTop, height / 2, 301,
							blendColor(flashColor, 0, fill), 0, 64);
				} else if (flashType == 3) {
					blended = blendColor(flashColor, 0, 128);
					graphics.setColor(blendColor(blended, 0, fill));
					graphics.fillRect(279, panelTop, 241, 301);
				}
			}
			// Effects of layer 0 draw beneath the pieces and layer 1 above them; the pieces are
			// hidden while the panel slides.
			drawEffects(279, panelTop, 0);

			if (!panelSliding) {
				drawUnits(279, panelTop);
			}

			drawEffects(279, panelTop, 1);

			if (gameMode == 1 || dirty2) {
				// The pending row strip sits just below the playfield; the fill clip is 19 high,
				// then narrowed to 17 for the icons.
				final int rowY = panelTop + 301 + 1 + 2;

				graphics.setColor(0);
				setClip(279, rowY, 241, 19);
				graphics.fillRect(279, rowY, 241, 18);
				setClip(279, rowY, 241, 17);

				if (gameMode == 1) {
					drawPendingKinds(279, rowY + 2);
				}

				// Only state 5 has a second strip above the playfield, which shows topRowKinds.
				if (state == 5) {
					int topY = panelTop - 1 - 19 - 2;

					graphics.setColor(0);
					setClip(279, topY, 241, 19);
					graphics.fillRect(279, topY, 241, 18);
					setClip(279, topY + 1, 241, 18);
				
					if (gameMode == 1) {
						drawNextKinds(279, topY + 2 - 14 - 1);
					}
				}
			}

			setClip(0, 0, 800, 480);
			// The score is right-aligned at 518 and uses fixed-width digits, so its width does not
			// change as values change.
			drawNumber(displayedScore, 518, panelTop + 2, Graphics.TOP | Graphics.RIGHT, false, true);

			if (state == 4) {
				drawNumber(timeLeft / 1000, 281, panelTop + 2, Graphics.TOP | Graphics.LEFT, false, false);
			}

			if ((state == 0 || state == 1 || state == 5) && gameMode == 1) {
				boolean highlight = false;

				// With 5 moves or fewer, the count switches to the highlight digits for about half
				// of each 200-unit clock period.
				if (movesLeft <= 5 && clock % 200 <= 100) {
					highlight = true;
				}

				drawNumber(movesLeft, 281, panelTop + 2, Graphics.TOP | Graphics.LEFT, highlight, false);
			}

			// While waiting to start, a per-state title from strings[state + 38] is shown; outside
			// campaign mode a hint line is added, except in states 3 and 4.
			if (gameMode == 0 && !panelSliding) {
				graphics.setColor(tileColorFor(state));

				if (campaignMode) {
					if (currentLevel == 47) {
						graphics.setColor(7829367);
						drawText(1024, strings[45], 399, panelTop + 150, Graphics.TOP | Graphics.HCENTER);
					} else {
						drawText(1024, strings[state + 38], 399, panelTop + 150, Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					drawText(1024, strings[state + 38], 399, panelTop + 150, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.setColor(16759603);

					if (state != 4 && state != 3) {
						drawText(1024, hintText, 399, panelTop + 150 + 36, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}

			if (actionPhase == 1) {
				int rowY = panelTop + 150;

				drawFrame(226 + bonusKind, 399, rowY, Graphics.VCENTER | Graphics.HCENTER, 0);
				// The bonus kind icon is drawn with its stored count from unlockFlags[49 +
				// bonusKind], with frames 10 and 9 on either side.
				drawNumber(unlockFlags[49 + bonusKind], 399, rowY, Graphics.TOP | Graphics.LEFT, false, false);
				drawFrame(10, 372, rowY, Graphics.VCENTER | Graphics.RIGHT, 1);
				drawFrame(9, 426, rowY, Graphics.VCENTER | Graphics.LEFT, 1);
			}

			if (popupTimer > 0 && !panelSliding && actionPhase != 1) {
				graphics.setColor(16777215);

				final int iconHeight = frameHeight(popupIcon);
				final int totalHeight = iconHeight + 3 + 36;
				// The icon and a 36-pixel text line, 3 pixels apart, are centred as a block on the
				// playfield's vertical middle.
				final int rowY = 150 - (totalHeight >> 1) + panelTop;

				drawFrame(popupIcon, 399, rowY, Graphics.TOP | Graphics.HCENTER, 0);
				drawText(8195, strings[popupTextId], 399, rowY + iconHeight + 3, Graphics.TOP | Graphics.HCENTER);
			}

			drawOverlay(279, panelTop);
		}

		if (panelSliding) {
			drawPageButtons();
		}

		int iconLeft = -1;
		int iconRight = -1;
		int keyLeft = buttonLeft;
		int keyRight = buttonRight;

		// Soft-key codes 72, 76 and 78 are drawn as icon frames, and their text labels are
		// suppressed by passing -1.
		if (buttonRight == 72) {
			iconRight = 10;
			keyRight = -1;
		}

		if (buttonLeft == 76) {
			iconLeft = 141;
			keyLeft = -1;
		}

		if (buttonLeft == 78) {
			iconLeft = 142;
			keyLeft = -1;
		}

		if (iconLeft > -1) {
			drawFrame(iconLeft, 14, 474, Graphics.BOTTOM | Graphics.LEFT, 0);
		}

		if (iconRight > -1) {
			drawFrame(iconRight, 786, 474, Graphics.BOTTOM | Graphics.RIGHT, 0);
		}

		drawSoftKeys(keyLeft, keyRight);

		// Clearing dirty2 here means the next paint skips the backdrop unless the update sets it
		// again.
		dirty2 = false;
	}

	/**
	 * Reveals the 8 pending kinds one by one as the row timer runs down. Slot n appears once
	 * rowDelay - waitTimer exceeds (n + 1) * (rowDelay / 9); with rowDelay 900, slot 0 shows after
	 * 100 and slot 7 after 800. State 2 shows nothing. In state 1 the whole row is shown when
	 * previewRow is set. The second pass draws over the same positions with the alternate icon
	 * set, and it runs only when previewRow and noMatches are both true.
	 */
	private static void drawPendingKinds(int x, int y) {
		for (int col = 0; col < 2; col++) {
			for (int row = 0; row < 8; row++) {
				if (((rowDelay - waitTimer > (row + 1) * (rowDelay / 9) && state != 1)
						|| (state == 1 && (previewRow && col == 0 || noMatches
								&& rowDelay - waitTimer > (row + 1)
										* (rowDelay / 9)))) && state != 2) {
					int icon;

					// With no moves left, every revealed slot uses frame 134 in place of its kind.
					if (movesLeft == 0) {
						icon = 134;
					} else if (nextRowKinds[row] >= 6) {
						icon = 226 + (nextRowKinds[row] - 6);

						if (state == 1 && noMatches && !previewRow || col == 1) {
							icon = 237 + (nextRowKinds[row] - 6);
						}
					} else {
						icon = 261 + nextRowKinds[row];

						if (state == 1 && noMatches && !previewRow || col == 1) {
							icon = 267 + nextRowKinds[row];
						}
					}

					drawFrame(icon, row * 30 + 1 + x, y, Graphics.TOP | Graphics.LEFT, 0);
				}
			}

			if (!previewRow || !noMatches) {
				return;
			}
		}
	}

	/**
	 * Reveals topRowKinds left to right as the state 5 clock runs down, using the same ninths rule
	 * as drawPendingKinds but with timeLimit and timeLeft.
	 */
	private static void drawNextKinds(int x, int y) {
		for (int col = 0; col < 8; col++) {
			if (timeLimit - timeLeft > (col + 1) * (timeLimit / 9)) {
				drawFrame(261 + topRowKinds[col],
						col * 30 + 1 + x, y, Graphics.TOP | Graphics.LEFT, 0);
			}
		}
	}

	/**
	 * Draws value from right to left with TOP | RIGHT glyphs and returns the left end of what was
	 * drawn. For left or centre anchors it first measures the width to find the right edge; for
	 * example, three fixed-width digits centred at 399 measure 72, so the right edge is 435. Zero
	 * draws a single glyph, and the return value is x - 24.
	 */
	private static int drawNumber(int value, int x, int y, int anchor,
			boolean highlight, boolean fixedWidth) {
		int offset, width, rest, glyph, digits;

		offset = 0;
		width = 0;
		digits = 0;

		if (anchor == (Graphics.TOP | Graphics.LEFT) || anchor == (Graphics.TOP | Graphics.HCENTER)) {
			rest = value;

			if (value != 0) {
				while (rest != 0) {
					// The counter resets at 4, so a 4-pixel gap is placed before the 4th and 8th
					// digits counting from the right.
					digits++;

					// extra gap between groups of three digits
					if (digits == 4) {
						width += 4;
						digits = 0;
					}

					glyph = 34 + rest % 10;
					rest /= 10;

					if (fixedWidth) {
						width += 24;
					} else {
						width += frameWidth(glyph);
					}
				}
			} else {
				width = 24;
			}

			// With TOP | LEFT, x is the left edge; with TOP | HCENTER, x is the centre; any other
			// value makes x the right edge.
			if (anchor == (Graphics.TOP | Graphics.LEFT)) {
				x += width;
			} else {
				x += width >> 1;
			}

			digits = 0;
		}

		if (value != 0) {
			while (value != 0) {
				digits++;

				if (digits == 4) {
					offset -= 4;
					digits = 0;
				}

				glyph = 34 + value % 10;

				if (highlight) {
					// Highlighted digits use the glyph set 10 frames after the normal one.
					glyph += 10;
				}

				drawFrame(glyph, x + offset, y, Graphics.TOP | Graphics.RIGHT, 0);
				value /= 10;

				if (fixedWidth) {
					offset -= 24;
				} else {
					offset -= frameWidth(glyph);
				}
			}
		} else {
			if (highlight) {
				drawFrame(44, x, y, Graphics.TOP | Graphics.RIGHT, 0);
			} else {
				drawFrame(34, x, y, Graphics.TOP | Graphics.RIGHT, 0);
			}

			offset = -24;
		}

		return x + offset;
	}

	/**
	 * Runs each time a new row is prepared. When flipCountdown reaches 0, it flips the direction
	 * rows move in and swaps state between 0 and 1, recomputing the row delay for the new state.
	 * When specialCountdown reaches 0, one random lane gets a special kind. The other lanes get
	 * plain kinds, biased toward repeating their neighbours.
	 */
	private static void advanceSpawn() {
		int slot, chosen, kind;

		chosen = -1;
		specialCountdown--;
		flipCountdown--;

		if (flipCountdown == 0) {
			flipped = !flipped;

			if (state == 1) {
				rushMode = false;
				state = 0;
				setCursor(2000, 10, 1700);
				rowDelay = baseDelay - speedLevel * delayStep;

				if (rowDelay < minDelay) {
					rowDelay = minDelay;
				}

				waitTimer = rowDelay;
				normalMode = true;
			} else {
				rushMode = true;
				state = 1;
				setCursor(5000, 0, 100);
				rowDelay = baseDelay - speedLevel * delayStep;

				if (rowDelay < minDelay) {
					rowDelay = minDelay;
				}

				waitTimer = rowDelay;
				normalMode = false;
			}

			rollWaitMax();
			rollWaitMin();
		}

		if (specialCountdown == 0) {
			chosen = nextRandom() % 8;
			resetSpecialTimer();
		}

		for (short slotIndex = 0; slotIndex < 8; slotIndex++) {
			slot = slotIndex;

			if (slot == chosen) {
				do {
					int roll;

					// With maxKind 8 the roll is 0 to 2: 0 gives 6 plus a random plain kind, 1
					// gives 12 and 2 gives 13.
					if ((roll = nextRandom() % (maxKind - 5)) == 0)
						kind = nextRandom() % kindCount + 6;
					else
						kind = roll + 5 + 6;

					nextRowKinds[slot] = (byte) kind;
				} while (state == 1 && kind - 6 + 226 == 235);
			} else {
				byte piece = grid[slot + 72];
				byte pick = (byte) (nextRandom() % 100);

				// A roll below 20 repeats the plain kind of the piece in the bottom row of this
				// lane, 20 to 39 repeats the lane to the left, and anything else picks a random
				// plain kind.
				if (piece > -1 && pieceKind[piece] < 6 && pick < 20) {
					nextRowKinds[slot] = pieceKind[piece];
				} else if (slot > 0 && nextRowKinds[slot - 1] < 6 && pick >= 20 && pick < 40) {
					nextRowKinds[slot] = nextRowKinds[slot - 1];
				} else {
					nextRowKinds[slot] = (byte) (nextRandom() % kindCount);
				}
			}
		}
	}

	private static void fillNextKinds() {
		for (int slot = 0; slot < 8; slot++) {
			topRowKinds[slot] = (byte) (nextRandom() % kindCount);
		}
	}

	/**
	 * Moves every piece one row, up when flipped and down otherwise, and then fills the vacated
	 * edge row from nextRowKinds. The loop runs toward the moving direction, so each piece moves
	 * only once. The edge row is checked first, so if it is occupied the game ends before any
	 * piece moves and no new row is added.
	 */
	private static void shiftSlots(boolean feedback) {
		if (flipped) {
			for (int i = 0; i < 80; i++) {
				if (grid[i] > -1) {
					if (i - 8 < 0) {
						gameMode = 2;
						waitTimer = 1000;

						endGame();

						if (feedback) {
							requestScreen(13, -1);
						}

						return;
					}

					grid[i - 8] = grid[i];
					// One row is 4096 units, matching the grid index step of 8.
					pieceY[grid[i]] -= 4096;
					grid[i] = -1;
				}
			}
		} else {
			for (int i = 79; i >= 0; i--) {
				if (grid[i] > -1) {
					if (i + 8 > 79) {
						gameMode = 2;
						waitTimer = 1000;

						endGame();

						if (feedback) {
							requestScreen(13, -1);
						}

						return;
					}

					grid[i + 8] = grid[i];
					pieceY[grid[i]] += 4096;
					grid[i] = -1;
				}
			}
		}

		if (feedback) {
			requestScreen(8, -1);
		}

		byte lane = 0;
		byte placed = 0;

		for (byte pos = pieceCount; pos < pieceCount + 8; pos++) {
			if (nextRowKinds[lane] > -1) {
				byte newPiece = (byte) (pieceCount + placed);

				pieceKind[newPiece] = nextRowKinds[lane];
				pieceOrigin[newPiece] = 0;
				pieceX[newPiece] = lane << 12;

				if (flipped) {
					// 36864 is 9 * 4096, the bottom row; in the other direction new pieces start
					// at row 0.
					pieceY[newPiece] = 36864;
					grid[lane + 72] = newPiece;
				} else {
					pieceY[newPiece] = 0;
					grid[lane] = newPiece;
				}

				placed++;
			}

			lane++;
		}

		pieceCount += placed;

		if (pieceCount > 80) {
			pieceCount = 80;
		}
	}

	/**
	 * Prepares a row from topRowKinds only once the edge row it comes from is empty: row 0 when
	 * flipped, row 9 otherwise. The pieces start one row outside the grid, at -4096 or 10 * 4096 =
	 * 40960, and are not written into grid here.
	 */
	private static void refillSlots() {
		if (flipped) {
			for (int i = 0; i < 8; i++) {
				if (grid[i] > -1) {
					return;
				}
			}
		} else {
			for (int i = 0; i < 8; i++) {
				if (grid[i + 72] > -1) {
					return;
				}
			}
		}

		byte lane = 0;
		byte placed = 0;

		for (byte pos = pieceCount; pos < pieceCount + 8; pos++) {
			if (topRowKinds[lane] > -1) {
				byte newPiece = (byte) (pieceCount + placed);

				pieceKind[newPiece] = topRowKinds[lane];
				pieceOrigin[newPiece] = 1;
				pieceX[newPiece] = lane << 12;

				if (flipped) {
					pieceY[newPiece] = -4096;
				} else {
					pieceY[newPiece] = 40960;
				}

				placed++;
			}

			lane++;
		}

		pieceCount += placed;

		if (pieceCount > 80) {
			pieceCount = 80;
		}
	}

	/**
	 * When the start wait reaches 0, play begins, the row timer starts at baseDelay, and state 5
	 * gets a clock of twice that length.
	 */
	private static void startWaitPhase() {
		if (waitTimer == 0) {
			gameMode = 1;
			rowDelay = baseDelay;
			waitTimer = baseDelay;

			if (state == 5) {
				timeLimit = waitTimer * 2;
				timeLeft = timeLimit;
			}

			updateSelection();
		}
	}

	/**
	 * Opens the prompt dialog and sets pending action 5. toMenu0 returns to state 6 with no
	 * confirmation; otherwise it returns to the current state and asks for confirmation. In
	 * campaign mode that second case sets exitToMap, so the next updateFrame2 records the result
	 * and goes back to the map.
	 */
	private static void showMenuPrompt(int id, int y, boolean toMenu0) {
		openDialog(id, replacePlaceholder(strings[101], "", 102, 8), y, 0, 0,
				null);
		setPendingAction(5);

		if (toMenu0) {
			returnState = 6;
			confirmPending = false;
		} else {
			returnState = state;
			confirmPending = true;
		}

		if (campaignMode && !toMenu0) {
			exitToMap = true;
		} else {
			openMenu();
		}
	}

	/**
	 * In campaign mode, a value of -1 becomes 0. Otherwise, the stored value goes up by one only
	 * when it equals the current levelIndex and is below getModeLevels(maxIndex) - 1. The new value
	 * is saved at once.
	 */
	private static void advanceLevelOption(int index, int maxIndex) {
		if (campaignMode && unlockFlags[index] == -1) {
			unlockFlags[index] = 0;
		}

		// For example, with levelIndex 2, a stored value of 2 and getModeLevels returning 5, the
		// value becomes 3.
		if (!campaignMode && levelIndex == unlockFlags[index]
				&& unlockFlags[index] < getModeLevels(maxIndex) - 1) {
			unlockFlags[index]++;

			saveRecords();
		}
	}

	/**
	 * Scans cells in row-major order and stops at the first occupied cell whose connected group,
	 * as counted by markConnected, has 3 or more pieces. If no such group exists, state 1 only
	 * sets noMatches, ending the row wait when no moves remain; any other state ends the game.
	 */
	private static void checkForMatches() {
		byte col, row;
		boolean found;

		noMatches = false;
		found = false;

		for (int cell = 0; cell < 80; cell++) {
			col = (byte) (cell % 8);
			row = (byte) (cell / 8);

			if (isCellOccupied(col, row)) {
				if (markConnected(col, row, true) >= 3) {
					found = true;

					break;
				}
			}
		}

		if (!found) {
			if (state == 1) {
				noMatches = true;

				if (movesLeft == 0) {
					waitTimer = 0;
				}
			} else {
				gameMode = 2;
				waitTimer = 1000;
				endGame();
			}
		}
	}

}
