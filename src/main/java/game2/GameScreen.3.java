package game2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] palette;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] idatChunkType = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[16607];
	private static int readLength;
	private static byte[] workBuffer = new byte[16607];
	private static int readPos = 0;
	private static int bitBuffer = 0;
	private static int bitCount = 0;
	private static byte[][] resourceBlocks;
	private static Font font = Font.getFont(64, 0, 8);
	private static int textColor;
	private static int lastKey2 = -1;
	private static int keyStates;
	private static int keysPressed;
	private static int keysReleased;
	private static int animTime;
	private static boolean isPaused2;
	private static int frameCount;
	private static short[] lookupTable;
	private static boolean readyFlag;
	private static boolean layoutDirty;
	private static int dotCount;
	private static String[] strings = new String[212];
	private static boolean[] flags = new boolean[20];
	private static Graphics graphics2;
	private static boolean needsRepaint = false;
	private static boolean paintDone;
	private static boolean exiting;
	private static boolean isRunning;
	private static boolean dialogActive;
	private static boolean dirty4;
	private static MainMidlet midlet;
	public static Thread gameThread;
	private static GameScreen instance;
	private static int menuSelection;
	private static int menuOffset;
	private static int scrollX;
	private static int scrollY;
	private static int scrollTarget;
	private static int menuItemCount;
	private static String inputText;
	private static int nameEntrySoftKey;
	private static boolean inModal;
	private static boolean drawingNameEntry;
	private static int checkCount;
	private static int lastPick;
	private static int flashColor;
	private static int bonus;
	private static int flashStyle;
	private static int cooldownTimer;
	private static boolean isMapLoaded;
	private static int panelHeight;
	private static int checkpointIndex;
	private static int bonusValue;
	private static int bonusTextIndex;
	private static int bonus2;
	private static byte cursorSlot;
	private static byte crateType;
	private static byte[] unitStates;
	private static byte animType;
	private static String helpText;
	private static boolean demoMode;
	private static int difficultyLevel;
	private static boolean animating;
	private static int armorValue;
	private static int displayScore;
	private static byte curCol;
	private static byte columnIndex;
	private static byte gameState;
	private static int energy;
	private static int activeIdx;
	private static int[] slotCounts;
	private static byte[] choices;
	private static byte choiceCount;
	private static int musicTempo;
	private static boolean hardMode;
	private static int altIconId;
	private static int rightSoftKey;
	private static int leftSoftKey;
	private static int marginTop;
	private static int bottomMargin;

	public final void paint(Graphics graphics) {// Repaint loop entry. Drawing requests are throttled through needsRepaint/paintDone.
		lastKey2 = -1;
		if (!needsRepaint) {
			return;
		}

		needsRepaint = false;
		graphics2 = graphics;
		if (isRunning) {
			if (layoutDirty) {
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
				int textY2 = font.getHeight();
				// Puts the box top one and a half text heights above y = 160, so the two-line-high
				// box is centred on the screen midpoint.
				int boxY = 160 - (textY2 >> 1) - textY2;
				graphics2.setColor(0);
				// The black rectangle is offset one pixel left and two down so it reads as a drop
				// shadow under the box.
				graphics2.fillRect(120 - (boxW >> 1) - 1, boxY + 2, boxW, textY2 << 1);
				graphics2.setColor(33002);
				graphics2.fillRect(120 - (boxW >> 1), boxY, boxW, textY2 << 1);
				graphics2.setColor(16759603);
				graphics2.drawRect(120 - (boxW >> 1), boxY, boxW, textY2 << 1);
				drawText(0, dots, 120 - (getTextWidth(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1), 160, 36);
				layoutDirty = false;
			} else {
				graphics2.setColor(0);
				graphics2.fillRect(0, 0, 240, 320);
				if (readyFlag) {
					graphics2.setColor(16759603);
					textColor = 1118481;
					int mode2 = checkCount % 4;
					String stats2 = strings[33];
					int textW2 = getTextWidth(1024, stats2);
					// Trims the last three characters of strings[33] and adds back checkCount % 4
					// of them, giving 0 to 3 trailing characters; the width is measured on the
					// full string so the text start stays fixed.
					drawText(1024, stats2.substring(0, stats2.length() - 3 + mode2 + 0), 120 - (textW2 >> 1), 160, 36);
				} else {
					graphics2.setColor(16759603);
					// The bar moves one pixel per eight animTime units and wraps at the 240 px
					// screen width.
					graphics2.fillRect((animTime >> 3) % 240, 160, 15, 5);
				}
			}
		} else if (inModal) {
			// Name entry box over the HUD
			drawingNameEntry = false;
			// drawingNameEntry is false while the HUD is drawn so the HUD renders as it would
			// without the name box over it.
			drawHud();
			drawingNameEntry = true;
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
			graphics2.drawRect(inputW, boxY, textW2, boxH);
			graphics2.setColor(0);
			graphics2.setColor(16759603);
			// The underscore shows as a cursor only while isPaused2 is set, so it blinks as that
			// flag toggles.
			drawText(0, new StringBuffer().append(inputText).append(isPaused2 ? "_" : "").toString(), inputW + 3, boxY + 5, 20);
			graphics2.setColor(16777215);
			drawText(1024, strings[100], 120, 10 + getFontHeight(0) / 2, 17);
			drawLabels(nameEntrySoftKey, 103);
		} else if (!exiting) {
			drawScreen2();
		} else {
			setClipRect(0, 0, 240, 320);
			if (activeIdx == -1) {
				drawMap();
			} else if (activeIdx == -2) {
				if (dirty4) {
					int yy = 0;
					fillVerticalGradient(0, 0, 240, 320, 16371464, 16092934, 64);
				}

				drawPanelFrame(3);
				drawMenu(false);
				if (dirty4) {
					drawScreen();
				}

				if (isMapLoaded) {
					// Positions the wave marker 21 px per filled slot from a start left of centre
					// by half the slot count times 21.
					int x = 120 - (slotCounts[0] >> 1) * 21 + countFilledSlots() * 21 - 10;
					int bottom;
					// The shift applies to the whole sum, so y is the midpoint between marginTop
					// and the panel bottom.
					int y = (bottom = marginTop + panelHeight + bottomMargin) + marginTop >> 1;
					int arg2 = 166 + checkpointIndex;
					drawWave(arg2, 6, 110, y, x, 12, energy, 400, crateType, 1);
				}
			} else if (activeIdx == -3) {
				drawMenu2(false);
			} else if (activeIdx == -4) {
				drawMenu2(true);
				drawPanel();
			} else if (activeIdx == -5) {
				drawMenu2(true);
				drawInfo();
			} else if (activeIdx == -6) {
				drawMenu2(true);
				int y2 = marginTop - 7 + 26 + 59 + 1;
				if (energy > 0) {
					// Dividing energy by musicTempo picks a choice icon; the range check keeps the
					// index inside choices.
					int star = energy / musicTempo;
					if (!hardMode) {
						if (star >= 0 && star < choiceCount) {
							drawImageFrame(choices[star] + 188, 120, y2, 3, 0);
						}
					} else if (altIconId != -1 && energy < 800) {
						drawImageFrame(altIconId, 120, y2, 3, 0);
					}
				}

				drawImageFrame(10, 120, y2 + 21, 17, 0);
				drawImageFrame(190, 120, y2 + 32, 17, 0);
				drawImageFrame(9, 120, y2 - 21, 33, 0);
				drawImageFrame(188, 120, y2 - 32, 33, 0);
				drawImageFrame(10, 99, y2, 10, 1);
				drawImageFrame(191, 88, y2, 10, 0);
				drawImageFrame(9, 141, y2, 6, 1);
				drawImageFrame(189, 152, y2, 6, 0);
				drawParticles(0, 0, 1);
			} else {
				int yy2 = 0;
				int fieldY2 = activeIdx == 5 ? 40 : 32;
				if (dirty4 || animating) {
					drawHeader();
					drawFrame(23, fieldY2);
				}

				graphics2.setColor(0);
				graphics2.fillRect(23, fieldY2, 193, 241);
				setClipRect(23, fieldY2, 193, 241);
				// f counts the frames since lastPick at half rate; the flash runs only while f is
				// 1 to 255, and then fades.
				int f = (difficultyLevel - lastPick) / 2;
				int alpha = bonus * 3;
				if (f > 0 && f < 256) {
					int block = 0;
					int color3;
					if (flashStyle == 0) {
						// Blend strength is bonus * 3 capped at 255, scaled down as f grows, so
						// the flash starts bright and fades to flashColor.
						color3 = blendColors(flashColor, 16777215, (alpha > 255 ? 255 : alpha) * (256 - f) / 256);
						int barH = bonus * 24;
						fillVerticalGradient(23, fieldY2 + 241 - barH, 193, barH, 0, blendColors(color3, 0, f), 64);
					} else if (flashStyle == 1) {
						// The band starts 24 px tall (one cell) and grows to the full 241 px field
						// height as f nears 256.
						int solidH = 24 + f * 241 / 256;
						// Centre of the cursor row: 24 px cells, a 1 px border and half a cell.
						int fieldY3 = columnIndex * 24 + 1 + fieldY2 + 12;
						fillVerticalGradient(23, fieldY3 - solidH / 2, 193, solidH / 2, 0, blendColors(flashColor, 0, f), 64);
						fillVerticalGradient(23, fieldY3, 193, solidH / 2, blendColors(flashColor, 0, f), 0, 64);
					} else if (flashStyle == 2) {
						int solidW = 24 + f * 193 / 256;
						int fieldX2;
						fillHorizontalGradient((fieldX2 = curCol * 24 + 1 + 23 + 12) - solidW / 2, fieldY2, solidW / 2, 241, 0, blendColors(flashColor, 0, f), 64);
						fillHorizontalGradient(fieldX2, fieldY2, solidW / 2, 241, blendColors(flashColor, 0, f), 0, 64);
					} else if (flashStyle == 3) {
						color3 = blendColors(flashColor, 0, 128);
						graphics2.setColor(blendColors(color3, 0, f));
						graphics2.fillRect(23, fieldY2, 193, 241);
					}
				}

				drawParticles(23, fieldY2, 0);
				if (!animating) {
					drawSprites(23, fieldY2);
				}

				drawParticles(23, fieldY2, 1);
				if (!animating && gameState != 2) {
					// Cursor blinks while the game is running
					int x2 = 0;
					// With gameState 1 the cursor alternates between frames 79 and 80 over a
					// 280-tick cycle, each half 140 ticks.
					if (difficultyLevel % 280 <= 140 && gameState == 1) {
						x2 = 1;
					}

					drawImageFrame(x2 + 79, curCol * 24 + 1 + 23 - 3, columnIndex * 24 + 1 + fieldY2 - 3, 20, 0);
				}

				if (gameState == 1 || dirty4) {
					yy2 = fieldY2 + 241 + 1 + 2;
					graphics2.setColor(0);
					// The clip is set 16 px high for the fill, then narrowed to 14 px so pieces
					// drawn below cannot overrun the strip.
					setClipRect(23, yy2, 193, 16);
					graphics2.fillRect(23, yy2, 193, 15);
					setClipRect(23, yy2, 193, 14);
					if (gameState == 1) {
						drawPieces(23, yy2 + 2);
					}

					if (activeIdx == 5) {
						// Mode 5 puts a second strip above the field for upcoming pieces, which is
						// why its field starts at y = 40 instead of 32.
						yy2 = fieldY2 - 1 - 16 - 2;
						graphics2.setColor(0);
						setClipRect(23, yy2, 193, 16);
						graphics2.fillRect(23, yy2, 193, 15);
						setClipRect(23, yy2 + 1, 193, 15);
						if (gameState == 1) {
							drawNextPieces(23, yy2 + 2 - 11 - 1);
						}
					}
				}

				setClipRect(0, 0, 240, 320);
				drawNumber(displayScore, 214, fieldY2 + 2, 24, false, true);
				if (activeIdx == 4) {
					drawNumber(armorValue / 1000, 25, fieldY2 + 2, 20, false, false);
				}

				if ((activeIdx == 0 || activeIdx == 1 || activeIdx == 5) && gameState == 1) {
					boolean blink = false;
					// The timer number blinks in its last five units, on for half of each 200-tick
					// cycle.
					if (cooldownTimer <= 5 && difficultyLevel % 200 <= 100) {
						blink = true;
					}

					drawNumber(cooldownTimer, 25, fieldY2 + 2, 20, blink, false);
				}

				if (gameState == 0 && !animating) {
					graphics2.setColor(colorForType(activeIdx));
					if (demoMode) {
						// Slot 47 shows a grey alternate message in place of the mode title.
						if (cursorSlot == 47) {
							graphics2.setColor(7829367);
							drawText(1024, strings[44], 119, fieldY2 + 120, 17);
						} else {
							drawText(1024, strings[activeIdx + 37], 119, fieldY2 + 120, 17);
						}
					} else {
						drawText(1024, strings[activeIdx + 37], 119, fieldY2 + 120, 33);
						graphics2.setColor(16759603);
						if (activeIdx != 4 && activeIdx != 3) {
							drawText(1024, helpText, 119, fieldY2 + 120 + 21, 33);
						}
					}
				}

				if (animType == 1) {
					int yy3 = 0;
					yy3 = fieldY2 + 120;
					drawImageFrame(166 + crateType, 119, yy3, 3, 0);
					drawNumber(unitStates[49 + crateType], 119, yy3, 20, false, false);
					drawImageFrame(10, 98, yy3, 10, 1);
					drawImageFrame(9, 140, yy3, 6, 1);
				}

				if (bonus2 > 0 && !animating && animType != 1) {
					graphics2.setColor(16777215);
					int imgH;
					// Centres the image, a 3 px gap and a 21 px text line together on the field's
					// vertical centre.
					int iy = 120 - ((imgH = getImageHeight(bonusValue)) + 3 + 21 >> 1) + fieldY2;
					drawImageFrame(bonusValue, 119, iy, 17, 0);
					drawText(1024, strings[bonusTextIndex], 119, iy + imgH + 3, 17);
				}

				drawEffects(23, fieldY2);
			}

			if (animating) {
				drawPanel2();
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
				drawImageFrame(spid, 233, 317, 40, 0);
			}

			if (sp > -1) {
				drawImageFrame(sp, 7, 317, 36, 0);
			}

			drawLabels(dpid, dp);
			// Cleared after a full frame so the backgrounds redraw only when dirty4 is set again,
			// as pauseAndWait does.
			dirty4 = false;
		}

		// pauseAndWait spins on this flag until a paint pass completes.
		paintDone = true;
	}

	private static void pauseAndWait() {
		// Returns at once unless a paint has finished, so it never waits on a paint already in
		// progress.
		if (!paintDone) {
			return;
		}

		dialogActive = false;
		isRunning = true;
		instance.requestRepaint();
		// Blocks the calling thread until the loading frame has been painted.
		do {
			try {
				Thread.yield();
			} catch (Exception ignored) {
			}
		} while (!paintDone);
		isRunning = false;
		// The loading frame overwrote the screen, so the next normal paint must redraw everything.
		dirty4 = true;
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

}
