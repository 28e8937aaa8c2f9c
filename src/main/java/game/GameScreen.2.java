/*
 * Runs a landscape game on a GameCanvas. run() loads tables and strings, then loops with at least
 * a 20 ms sleep per pass, advancing a smoothed clock, draining the key queue that the event
 * callbacks fill, and stepping either the menu or the game. Painting happens only when the loop
 * calls requestRepaint, which sets paintRequested and blocks in serviceRepaints; paint then hands
 * off to renderFrame, which draws the orientation warning, the loading overlay, the menu or the
 * game view. All state lives in static fields shared by the event thread and the game thread, and
 * lock lets a key event wake an idle menu. Resources are read from /b/ through one shared
 * resourceStream, and options persist in record stores whose names get a leading b.
 */
package game;

import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * run() is the game thread body; it returns at its next check once terminate sets gameThread to
 * null.
 */
public final class GameScreen extends GameCanvas
implements Runnable, CommandListener {
	/**
	 * Set by the pointer callbacks and turned by processInput into pointerUpdated, which is true
	 * for exactly one pass.
	 */
	public static boolean pointerMoved = false;
	public static boolean exitFlag = false;

	public static int[] crcTable;

	public static int frameCounter = 0;
	public static Command exitCommand = null;
	
	public static final byte[] iendChunk = "IEND".getBytes();
	public static final byte[] idatChunk = "IDAT".getBytes();

	public static byte[] readBuffer = new byte[4096];
	public static byte[] dataBuffer = new byte[32183];
	public static int blockWidth = 0;

	public static byte[] dataBuffer2 = new byte[32183];
	public static Image[] icons = new Image[49];
	public static int[] frameFlags = new int[49];
	public static boolean[] flags;
	public static int bufferIndex = 0;
	public static byte[][] byteMap;

	/**
	 * Ignores every player event.
	 */
	public static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player p, String event, Object eventData) {
		}
	};
	public static boolean audioReady = false;

	public static int canvasWidth;
	public static int canvasHeight;

	public static short[][] palettes;

	public static boolean paused = false;
	public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int shadowColor = 0;

	/**
	 * lastFontKey, lastFontTick and screenGraphics cache the last applyFont call; paint resets
	 * lastFontKey so the first applyFont of each paint always sets the font.
	 */
	public static int lastFontKey = -1;

	public static int lastFontTick = -1;
	public static Graphics screenGraphics = null;

	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;

	/**
	 * Incremented once per updateFrameTiming call.
	 */
	public static int frameTick;
	/**
	 * Smoothed milliseconds since startMillis, pulled toward realTime each frame.
	 */
	public static int elapsed = 0;
	/**
	 * Sums frameDelta only while playing and not gameOver.
	 */
	public static int frameTime;
	public static int frameDelta;
	public static boolean blinkOn = false;
	public static int blinkStart;
	public static boolean gameOver = false;

	public static int realTime = 0;
	public static int lastRealTime;
	public static int sampleCount = 0;
	public static int avgFrameTime;
	public static int startMillis = 0;
	/**
	 * Sliding window of the last four realTime readings, oldest at index 0.
	 */
	public static int[] timeStamps = new int[4];

	/**
	 * Four bytes kept as record 1 of the store named b plus ropt.
	 */
	public static byte[] settings;
	public static byte[] soundTypes;
	/**
	 * 248 shorts from resource i. Entries from 47 bound the label range of each string row,
	 * entries from 172 are written by setTableEntry, and key groups are looked up by isKeyDown and
	 * containsKey.
	 */
	public static short[] indexTable;
	/**
	 * Start offset in resource l of each string row, used by loadStrings.
	 */
	public static int[] dataOffsets;

	public static boolean wrongOrientation;
	public static boolean initialized = false;
	public static boolean loaded = false;
	public static byte savedVolume = 0;

	public static boolean loadingPaint = false;
	public static int loadingDots;
	public static boolean dragging = false;
	public static int dragDeltaY = 0;
	public static int pointerX;
	public static int pointerY;
	public static int pressX;
	public static int pressY;
	/**
	 * Key events in arrival order, with keyDownQueue marking press or release; processInput drains
	 * both.
	 */
	public static int[] keyQueue = new int[20];
	/**
	 * Indexed by key code plus 50.
	 */
	public static boolean[] keysHeld = new boolean[211];
	public static boolean[] keyDownQueue = new boolean[20];
	public static int keyQueueLength = 0;
	public static boolean pointerUpdated = false;

	public static boolean inputPending = false;
	public static Graphics graphics;
	/**
	 * paintRequested and painted form the handshake between requestRepaint and paint.
	 */
	public static boolean paintRequested = false;
	public static boolean painted = false;
	public static boolean gameStarted = false;
	public static boolean playing = false;
	public static boolean loadingScreen = false;
	public static boolean hidden = false;
	public static boolean needsRepaint;
	public static boolean needsRedraw;

	public static DataInputStream resourceStream = null;

	public static String[] labels = new String[71];

	public static MainMidlet app;
	public static Thread gameThread = null;
	public static GameScreen instance;
	/**
	 * Updated on each key press; the menu idles once ten seconds pass without one.
	 */
	public static int lastInputMs = 0;

	/**
	 * The game thread waits on this while the menu idles; keyPressed notifies it.
	 */
	public static Object lock = new Object();

	public static boolean menuIdle = false;
	public static boolean menuDone = false;
	public static boolean introShowing = false;
	public static boolean dialogOpen = false;
	public static boolean introStarted = false;
	public static boolean inMenu = false;
	public static String dialogText;
	public static int selectedIndex;
	public static int itemCount2;
	public static int hitCount;
	public static int combo;
	public static int firstVisible;
	public static int restartIndex;
	public static int pendingMenuIndex;
	public static int bossHealth;
	public static int visibleRows;
	public static int combo2;
	public static int columnCount;
	public static int lastCursorY;
	public static int bonusPoints;
	public static int animFrame2;
	public static int animSpeed;
	public static int animTimer;
	public static String hintText;
	public static short hudHeight;
	
	/**
	 * Only the low seven bits pick the font. setFont runs again whenever the Graphics, the frame
	 * tick or the key differs from the previous call.
	 */
	private static void applyFont(Graphics g, int key) {
		key &= 0x7F;
		if (screenGraphics != g || lastFontTick != frameTick || lastFontKey != key) {
			screenGraphics = g;
			lastFontTick = frameTick;
			lastFontKey = key;
			g.setFont(fontFor(key));
		}
	}

	/**
	 * After masking, 144 becomes 16 and gives the small font's height. Keys other than 0, 1, 2 and
	 * 16 give -1.
	 */
	private static int fontHeight(int key) {
		switch (key &= 0x7F) {
		case 0:
			return titleFont.getHeight();
		case 1:
			return menuFont.getHeight();
		case 2:
			return textFont.getHeight();
		case 16:
			return smallFont.getHeight();
		default:
			return -1;
		}
	}
	//deficion del clip.
	private static void setClipRect(int x1, int y1, int w, int h) {
		clipX = x1;
		clipY = y1;
		clipWidth = w;
		clipHeight = h;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Endpoints are swapped so the width is never negative. The far end is excluded: x1 3 and x2 7
	 * fill pixels 3 to 6.
	 */
	private static void drawHLine(int x1, int y1, int x2) {
		if (x2 < x1) {
			int t = x1;
			x1 = x2;
			x2 = t;
		}
		graphics.fillRect(x1, y1, x2 - x1, 1);
	}

	/**
	 * Same rule vertically: y2 itself is not filled.
	 */
	private static void drawVLine(int x1, int y1, int y2) {
		if (y2 < y1) {
			int t = y1;
			y1 = y2;
			y2 = t;
		}
		graphics.fillRect(x1, y1, 1, y2 - y1);
	}

	//Reafirmar los tiempos de la aplicaciòn.
	private static void resetTiming() {
		startMillis = (int) System.currentTimeMillis();
		elapsed = 0;
		realTime = 0;
		lastRealTime = 0;
		resetTimers();
	}

	/**
	 * elapsed is set to the current raw time so the smoothed clock does not jump, and sampleCount
	 * 0 restarts the averaging window.
	 */
	private static void resetTimers() {
		frameTick = 0;
		sampleCount = 0;
		frameDelta = 0;
		frameTime = 0;
		gameOver = false;
		elapsed = (int) System.currentTimeMillis() - startMillis;
		for (int i = 0; i < 4; ++i) {
			timeStamps[i] = 0;
		}
		blinkOn = true;
		blinkStart = 0;
	}

	/**
	 * Advances the smoothed clock. timeStamps keeps the last four raw timestamps. avgFrameTime
	 * is the mean interval over the filled part of that window: stamps 0, 20, 40, 60 give (60 - 0)
	 * / 3 = 20.
	 */
	private static void updateFrameTiming() {
		++frameTick;
		lastRealTime = elapsed;
		realTime = (int) System.currentTimeMillis() - startMillis;
		// Raw jump since the previous smoothed value; used below to detect stalls such as a
		// suspended app.
		int difference = realTime - lastRealTime;
		for (int i = 0; i < 3; ++i) {
			timeStamps[i] = timeStamps[i + 1];
		}
		timeStamps[3] = realTime;
		// Capped at the window size of four.
		if (sampleCount < 4) {
			++sampleCount;
		}
		if (sampleCount > 1) {
			// With sampleCount 2 this reads index 2, the previous stamp. With 4 it reads index 0,
			// the oldest.
			avgFrameTime = realTime - timeStamps[4 - sampleCount];
			avgFrameTime /= sampleCount - 1;
		} else {
			avgFrameTime = 0;
		}
		// Holds the old elapsed so the step can be taken after both adjustments.
		frameDelta = elapsed;
		elapsed += avgFrameTime;
		// Subtraction binds tighter than the shift, so this moves the smoothed clock a quarter of
		// the way toward the real clock. With elapsed 100 and realTime 140 it adds 10.
		elapsed += realTime - elapsed >> 2;
		frameDelta = elapsed - frameDelta;
		if (difference < -1000 || difference > 1000) {
			// A jump beyond one second either way is replaced by a 10 ms step, so game time does
			// not leap.
			frameDelta = 1000 / 100;
		}
		// The smoothed clock can step back when it ran ahead of realTime; game time never runs
		// backward.
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (playing && !gameOver) {
			frameTime += frameDelta;
		}
		// blinkOn toggles once more than 300 ms of smoothed time pass.
		if (elapsed - blinkStart > 300) {
			blinkOn = !blinkOn;
			blinkStart = elapsed;
		}
	}
	//Opciones en RecordStore.
	private static void loadOptions() {
		settings = loadRecord("ropt");
		if (settings == null || settings.length != 4) {
			settings = new byte[1 + 1 + 1 + 1];
			for (int i = 0; i < 4; ++i) {
				settings[i] = 0;
			}
			settings[0] = 1;
			settings[1] = 0;
		}
		settings[0] = 0;
		savedVolume = settings[1];
		settings[1] = 0;
	}

	/**
	 * The boolean result of saveRecord is ignored here.
	 */
	private static void saveOptions() {
		saveRecord("ropt", settings);
	}
	//I carga de datos.
	private static void loadGameData() {
		try {
			openResource("i", 0);
			soundTypes = new byte[5];
			readFully(0, 5, soundTypes);
			// 74 + 73 + 74 + 27 = 248, the count the loop reads.
			indexTable = new short[74 + 73 + 74 + 27];
			for (int i = 0; i < 248; ++i) {
				indexTable[i] = resourceStream.readShort();
			}
			dataOffsets = new int[74];
			for (int i = 0; i < 74; ++i) {
				dataOffsets[i] = resourceStream.readInt();
			}
			closeStream();
		} catch (IOException e) {
		}
	}

	/**
	 * Records the new size; the next paint resets the clip to the whole canvas.
	 */
	public final void sizeChanged(int w, int h) {
		canvasWidth = w;
		canvasHeight = h;
		needsRedraw = true;
	}
	
	//Bucle principal del juego.
	public final void run() {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		initialized = false;
		columnCount = -1;
		painted = true;
		loadGameData();
		initGame();
		gameStarted = false;
		playing = false;
		loadingScreen = false;
		needsRepaint = false;
		needsRedraw = true;
		loadingPaint = false;
		hidden = false;
		enterMenu();
		resetInput();
		// Each active pass ends with continue mainLoop, which checks gameThread again and clears
		// menuIdle. While hidden, the inner loop only sleeps 100 ms until showNotify clears
		// hidden.
		mainLoop: while (true) {
			if (gameThread == null) {
				return;
			}
			menuIdle = false;
			do {
				if (!hidden) {
					updateFrameTiming();
					processInput();
					if (gameThread == null) {
						return;
					}
					if (playing) {
						// A false result ends the game: timers and flags are reset and the menu is
						// rebuilt.
						if (!updateGame()) {
							if (gameThread == null) {
								return;
							}
							endGame();
							resetTimers();
							gameStarted = false;
							playing = false;
							needsRedraw = true;
							needsRepaint = false;
							enterMenu();
							resetInput();
						}
					} else if (!updateMenu()) {
						if (gameThread == null) {
							return;
						}
						needsRepaint = false;
						needsRedraw = true;
						playing = true;
						if (!gameStarted) {
							prepareGame();
							resetTimers();
							gameStarted = true;
							startGame();
						} else if (hintText != null) {
							showDialog(animFrame2, hintText, animSpeed, animTimer, false);
						}
						resetInput();
					}
					if (gameThread == null) {
						return;
					}
					// Waits until paint has run and a whole 20 ms sleep passes with no key event.
					// keyPressed and keyReleased set inputPending again.
					if (needsRepaint) {
						instance.requestRepaint();
						do {
							inputPending = false;
							try {
								Thread.sleep(20);
							} catch (Exception e) {
							}
						} while (!painted || inputPending);
						needsRepaint = false;
					} else {
						if (gameThread == null) {
							return;
						}
						try {
							Thread.sleep(20);
						} catch (Exception e) {
						}
					}
					// menuIdle is cleared at the top of every pass, so only a value set during
					// this pass counts. The wait ends after ten seconds or when keyPressed
					// notifies lock.
					boolean idle = !playing & menuIdle;
					boolean timedOut = false;
					if (lastInputMs + 10000 < (int) System.currentTimeMillis()) {
						timedOut = true;
					}
					if (idle & timedOut) {
						synchronized (lock) {
							try {
								lock.wait(10000);
							} catch (Exception e) {
								// An interrupted wait counts as fresh input, which restarts the
								// ten second timer.
								lastInputMs = (int) System.currentTimeMillis();
							}
						}
					}
					continue mainLoop;
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			} while (gameThread != null);
			return;
		}
	}
	
	/**
	 * Runs inside paint, so graphics is the Graphics of the current paint.
	 */
	private static void renderFrame() {
		if (needsRedraw) {
			setClipRect(0, 0, canvasWidth, canvasHeight);
		}
		// Portrait is refused. The first time, the game is left and audio stopped. wrongOrientation then
		// drops all key input until landscape returns.
		if (canvasWidth < canvasHeight) {
			graphics.setColor(0);
			setClipRect(0, 0, canvasWidth, canvasHeight);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			graphics.setColor(0xFFFFFF);
			drawText(0, "Orientation not supported", canvasWidth / 2, canvasHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
			if (!wrongOrientation) {
				wrongOrientation = true;
				if (playing) {
					exitGame();
				}
				stopSound();
			}
			return;
		}
		if (wrongOrientation) {
			wrongOrientation = false;
			instance.showNotify();
		}
		// Loading overlay shown while waitForPaint blocks. The dots cycle 1, 2, 3 with loadingDots.
		// The box is the width of the label plus "...", plus a quarter, two lines high, centred on
		// 400,240 with a shadow 2 px lower.
		if (loadingScreen) {
			if (loadingPaint) {
				String str = labels[19];
				for (int i = 0; i < 1 + loadingDots % 3; ++i) {
					str = new StringBuffer().append(str).append('.').toString();
				}
				++loadingDots;
				// Measured on the label plus three dots, so the box keeps one width while the dots
				// cycle.
				int w = textWidth(512, new StringBuffer().append(labels[19]).append("...").toString());
				// A quarter is added as margin: w 200 gives tw 250.
				int tw = w + (w >> 2);
				int h = titleFont.getHeight();
				// With h 20, y is 210, and the 40 px box spans 210 to 250, so the text baseline at
				// 240 lies inside it.
				int y = 240 - (h >> 1) - h;
				graphics.setColor(0);
				graphics.fillRect(400 - (tw >> 1) - 1, y + 2, tw, h << 1);
				graphics.setColor(0x770000);
				graphics.fillRect(400 - (tw >> 1), y, tw, h << 1);
				graphics.setColor(0xFFEE22);
				graphics.drawRect(400 - (tw >> 1), y, tw, h << 1);
				drawText(512, str, 400 - (textWidth(512, new StringBuffer().append(labels[19]).append("...").toString()) >> 1), 240, Graphics.BOTTOM | Graphics.LEFT);
				loadingPaint = false;
			} else {
				drawLoading();
			}
			return;
		}
		// Menu and game views are drawn only when no orientation warning or loading overlay was
		// shown.
		if (!playing) {
			paintMenu();
		} else {
			drawCurrentState();
		}
	}

	private static void onTick(int wParam, int lParam) {
		// Does nothing until initGame sets initialized. After that, every resource open advances the
		// clock and redraws.
		if (!initialized) {
			return;
		}
		updateFrameTiming();
		updateTimer();
		needsRedraw = true;
	}

	/**
	 * Makes the next overlay paint draw the dotted label rather than drawLoading, and blocks until
	 * it is painted.
	 */
	private static void requestProgress() {
		loadingPaint = true;
		waitForPaint();
	}

	/**
	 * While the intro shows with no dialog, the key at indexTable[24] is injected; 50 is
	 * subtracted because keyPressed adds it back. Sound stops, a running game returns to the menu
	 * unless exitFlag is set, and hidden pauses the loop.
	 */
	public final void hideNotify() {
		if (introShowing && !dialogOpen) {
			instance.keyPressed(indexTable[24] - 50);
		}
		needsRedraw = true;
		stopSound();
		if (playing && !exitFlag) {
			exitGame();
		}
		hidden = true;
	}

	/**
	 * Clears queued input, asks for a full repaint and resumes the loop. Also called by
	 * renderFrame when landscape returns.
	 */
	public final void showNotify() {
		resetInput();
		needsRedraw = true;
		needsRepaint = true;
		if (introShowing && !dialogOpen) {
			instance.keyPressed(indexTable[24] - 50);
		}
		hidden = false;
	}

	/**
	 * Opens without creating, so a missing store gives null. Only record 1 is read, and the store
	 * is closed whether or not the read worked.
	 */
	private static byte[] loadRecord(String fileName) {
		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(new StringBuffer("b").append(fileName).toString(), false);
			data = rs.getRecord(1);
		} catch (Exception e) {
		}
		try {
			if(rs != null) rs.closeRecordStore();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Creates the store when needed. The first save adds record 1 and later saves overwrite it.
	 * Any exception, including null data, gives false.
	 */
	private static boolean saveRecord(String fileName, byte[] data) {
		RecordStore rs = null;
		boolean success = true;
		try {
			rs = RecordStore.openRecordStore(new StringBuffer("b").append(fileName).toString(), true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(data, 0, data.length);
			data = bos.toByteArray();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			success = false;
		}
		try {
			if(rs != null) rs.closeRecordStore();
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * A missing store or any other error is ignored.
	 */
	private static void deleteRecord(String fileName) {
		try {
			RecordStore.deleteRecordStore(new StringBuffer("b").append(fileName).toString());
		} catch (Exception e) {
		}
	}

	private static void closeStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
		}
	}

	/**
	 * Calls onTick first, so after init each open advances the clock and flags a redraw. Only one
	 * stream is open at a time, and skip is repeated until the start position is reached.
	 */
	private static void openResource(String resourceName, long startPosition) {
		try {
			onTick(4, (int) startPosition);
			closeStream();
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/b/").append(resourceName).toString()));
			while (startPosition > 0) {
				startPosition -= dis.skip(startPosition);
			}
			resourceStream = dis;
		} catch (Exception e) {
		}
	}

	/**
	 * read may return fewer bytes than asked, so it loops until length bytes have been stored from
	 * offset on.
	 */
	private static void readFully(int offset, int length, byte[] target) throws IOException {
		while (length > 0) {
			int r = resourceStream.read(target, offset, length);
			offset += r;
			length -= r;
		}
	}

	private static void skipBytes(long count) throws IOException {
		while (count > 0) {
			long r = resourceStream.skip(count);
			count -= r;
		}
	}

	/**
	 * target is reused only when it can hold length bytes, otherwise a new array of exactly length
	 * is made. fileId 3 reads /b/b3 starting at offset.
	 */
	private static byte[] loadChunk(int fileId, int offset, int length, byte[] target) {
		if (target == null || target.length < length) {
			target = new byte[length];
		}
		try {
			openResource(new StringBuffer("b").append(fileId).toString(), offset);
			readFully(0, length, target);
			closeStream();
		} catch (IOException e) {
		}
		return target;
	}

	/**
	 * Reads big-endian ints, so bytes 00 00 01 02 give 258. length must be a multiple of 4, as
	 * each step reads four bytes.
	 */
	private static int[] loadIntChunk(int fileId, int offset, int length, int[] target) {
		if (target == null || target.length < length >> 2) {
			target = new int[length >> 2];
		}
		byte[] tmp = loadChunk(fileId, offset, length, null);
		for (int i = 0; i < length; i += 4) {
			target[i >> 2] = (tmp[i] & 0xFF) << 24 | (tmp[i + 1] & 0xFF) << 16 | (tmp[i + 2] & 0xFF) << 8 | (tmp[i + 3] & 0xFF);
		}
		return target;
	}

	/**
	 * A row's labels run from indexTable[47 + row] up to, but not including, indexTable[48 + row].
	 */
	private static void clearStrings(int row) {
		for (int i = indexTable[47 + row]; i < indexTable[47 + (row + 1)]; ++i) {
			labels[i] = null;
		}
	}

	/**
	 * A non-null first label means the whole row is loaded. Otherwise the row's strings are read
	 * as UTF from resource l, starting at dataOffsets[row].
	 */
	private static void loadStrings(int row) {
		if (labels[indexTable[47 + row]] != null) {
			return;
		}
		try {
			openResource("l", dataOffsets[row]);
			for (int i = indexTable[47 + row]; i < indexTable[47 + (row + 1)]; ++i) {
				labels[i] = resourceStream.readUTF();
			}
			closeStream();
		} catch (Exception e) {
		}
	}

	/**
	 * Only the first occurrence is replaced: "Score %1" with "40" and index 1 gives "Score 40".
	 */
	private static String replacePlaceholder(String text, String replacement, int index) {
		String needle = new StringBuffer("%").append(index).toString();
		int ndx = text.indexOf(needle);
		if (ndx == -1) {
			return text;
		}
		return new StringBuffer().append(text.substring(0, ndx)).append(replacement).append(text.substring(ndx + needle.length(), text.length())).toString();
	}

	/**
	 * params[0] fills %1, params[1] fills %2, and so on in order, so a later placeholder inside an
	 * earlier replacement is filled too.
	 */
	private static String formatMessage(String msg, String[] params) {
		for (int i = 0; i < params.length; ++i) {
			msg = replacePlaceholder(msg, params[i], i + 1);
		}
		return msg;
	}

	public final void pointerDragged(int x, int y) {
			dragging = true;
			// Positive while the pointer is above the press point stored in pressY.
			dragDeltaY = pressY - y;
			pointerX = x;
			pointerY = y;
			pointerMoved = true;
	}

	/**
	 * A touch inside 800 by 480 is queued as a press of key 47, held in slot 97.
	 */
	public final void pointerPressed(int x, int y) {
			pointerX = x;
			pointerY = y;
			pressX = pointerX;
			pressY = pointerY;
			pointerMoved = true;
			dragDeltaY = 0;
			if (pointerX >= 0 && pointerX < 800 && pointerY >= 0 && pointerY < 480) {
				keyPressed(47);
			}
	}

	/**
	 * Releases key 47, which processInput handles only if the press was recorded.
	 */
	public final void pointerReleased(int x, int y) {
			pointerX = x;
			pointerY = y;
			pointerMoved = true;
			dragging = false;
			dragDeltaY = 0;
			if (pointerX >= 0 && pointerX < 800 && pointerY >= 0 && pointerY < 480) {
				keyReleased(47);
			}
	}

	/**
	 * Empties the queue and releases all keys; -1 marks the pointer as absent.
	 */
	private static void resetInput() {
		keyQueueLength = 0;
		for (int i = 0; i < 211; ++i) {
			keysHeld[i] = false;
		}
		pointerX = -1;
		pointerY = -1;
		pressX = -1;
		pressY = -1;
	}

	/**
	 * Runs on the event thread. The notify wakes the game thread from its idle wait.
	 */
	public final void keyPressed(int keyCode) {
		if (wrongOrientation) return;
		lastInputMs = (int) System.currentTimeMillis();
		
		synchronized(lock) {
			lock.notifyAll();
		}
		
		// Codes are shifted by 50, so only -50..160 are accepted and stored as slots 0..210 of
		// keysHeld.
		if (keyCode + 50 >= 211 | keyCode < -50) {
			return;
		}
		inputPending = true;
		// Twenty slots exist, but once 19 events are queued all pending events and held keys are
		// dropped before this one is stored.
		if (keyQueueLength >= 19) {
			resetInput();
		}
		keyCode += 50;
		keyQueue[keyQueueLength] = keyCode;
		keyDownQueue[keyQueueLength] = true;
		++keyQueueLength;
	}

	/**
	 * Unlike keyPressed, this leaves lastInputMs untouched and does not wake the idle wait.
	 */
	public final void keyReleased(int keyCode) {
		if (wrongOrientation) return;
		if (keyCode + 50 >= 211 | keyCode < -50) {
			return;
		}
		inputPending = true;
		if (keyQueueLength >= 19) {
			resetInput();
		}
		keyCode += 50;
		keyQueue[keyQueueLength] = keyCode;
		keyDownQueue[keyQueueLength] = false;
		++keyQueueLength;
	}
	//Procesa la cola de teclas pulsadas y soltadas.
	private static void processInput() {
			if (pointerMoved) {
				pointerMoved = false;
				pointerUpdated = true;
			} else {
				pointerUpdated = false;
			}
			for (int i = 0; i < keyQueueLength; ++i) {
				int keyCode = keyQueue[i];
				if (keyDownQueue[i]) {
					keysHeld[keyCode] = true;
					if (!playing) {
						handleInput(keyCode);
					} else {
						handlePress(keyCode);
					}
				} else {
					if (keysHeld[keyCode]) {
						keysHeld[keyCode] = false;
						if (!playing) {
							routeFireKey(keyCode);
						} else {
							handleRelease(keyCode);
						}
					}
				}
			}
			keyQueueLength = 0;
	}
	//Un valor >= 65536 lleva en los 16 bits altos el numero de teclas y en los bajos su posicion en indexTable.
	private static boolean isKeyDown(int keyMap) {
		if (keyMap >= 65536) {
			// Example: (2 << 16) | 28 checks indexTable[28] and indexTable[29]; entries of 211 or
			// more are skipped.
			for (int i = 0; i < keyMap >> 16; ++i) {
				short k;
				if ((k = indexTable[(keyMap & 0xFFFF) + i]) < 211 && keysHeld[k]) {
					return true;
				}
			}
			return false;
		}
		// Plain codes read keysHeld directly; values from 211 to 65535 are never down.
		if (keyMap < 211) {
			return keysHeld[keyMap];
		}
		return false;
	}

	/**
	 * Uses the same encoding as isKeyDown; a plain map matches only its own value.
	 */
	private static boolean containsKey(int key, int keyMap) {
		if (keyMap < 65536) {
			return key == keyMap;
		}
		for (int i = 0; i < keyMap >> 16; ++i) {
			if (indexTable[(keyMap & 0xFFFF) + i] == key) {
				return true;
			}
		}
		return false;
	}

	/**
	 * painted is cleared first so waiting loops can see when paint has run; serviceRepaints blocks
	 * until pending paints finish.
	 */
	private void requestRepaint() {
			painted = false;
			paintRequested = true;
			repaint();
			serviceRepaints();
	}
	//Metodo en el CancasGame.
	public final void paint(Graphics g) {
		// paintRequested is set only by requestRepaint, so paints the system triggers on its own draw
		// nothing.
		lastFontKey = -1;
		if (!paintRequested) return;
		paintRequested = false;
		DirectUtils.getDirectGraphics(g);
		// Stored for the static drawing helpers, which all draw through this field.
		graphics = g;
		renderFrame();
		painted = true;
	}

	/**
	 * Returns at once when a paint is still pending. Otherwise it shows the loading overlay and
	 * blocks until it is painted.
	 */
	private static void waitForPaint() {
		if (!painted) return;
		needsRepaint = false;
		loadingScreen = true;
		instance.requestRepaint();
		do {
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
		} while (!painted);
		loadingScreen = false;
		needsRedraw = true;
	}

	private static boolean openUrl(String url) {
		try {
			// A true result means the platform needs the app to exit before handling the request.
			if (app.platformRequest(url)) {
				exitApp();
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Order matters: options must load before enterMenu writes settings, and strings row 0 before
	 * initialized is set.
	 */
	private static void initGame() {
			// initialized makes this run once. It is set only after the first strings load, so onTick
			// stays inert until then.
			if (initialized) {
				return;
			}
			resetTiming();
			loadOptions();
			loadSounds(0);
			resetMenuState();
			setupBoard();
			loadStrings(0);
			initialized = true;
			loadImageGroup(0);
			loaded = true;
	}

	/**
	 * Options are saved after sound stops; the loop ends at its next gameThread check.
	 */
	public static void terminate() {
		gameThread = null;
		stopSound();
		saveOptions();
	}

	private static void exitApp() {
		app.exitApp();
	}

	/**
	 * Leaves play and rebuilds the menu; the next updateMenu call decides what happens next.
	 */
	private static void returnToMenu(boolean stopSound) {
		if (stopSound) {
			stopSound();
		}
		playing = false;
		needsRedraw = true;
		enterMenu();
	}

	private static void exitGame() {
		returnToMenu(true);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			// Wakes any thread waiting on exitCommand; other commands are ignored.
			synchronized (exitCommand) {
				exitCommand.notifyAll();
			}
		}
	}

	/**
	 * Records are four shorts wide starting at 172: index 3 writes entries 184 and 185. With 248
	 * entries, index may be at most 18.
	 */
	private static void setTableEntry(int index, int first, int second) {
		indexTable[172 + index * 4] = (short) first;
		indexTable[172 + (index * 4 + 1)] = (short) second;
	}

	/**
	 * The intro comes first; -1 marks no restart or pending menu.
	 */
	private static void resetMenuState() {
		introShowing = true;
		restartIndex = -1;
		introStarted = false;
		inMenu = false;
		combo = -1;
		pendingMenuIndex = -1;
		dialogOpen = false;
	}

	private static void setRestartIndex(int index) {
		restartIndex = index;
	}

	/**
	 * While the intro shows, only its images, strings and sound load. Later, a started game
	 * reopens menu 2 or the pending one, and otherwise the main menu opens, then any restart menu.
	 */
	private static void enterMenu() {
		if (introShowing) {
			loadImageGroup(1);
			loadStrings(1);
			settings[0] = 0;
			playSound(9);
			return;
		}
		menuDone = false;
		clearMenu();
		if (gameStarted) {
			if (pendingMenuIndex != -1) {
				openMenu(pendingMenuIndex);
				pendingMenuIndex = -1;
			} else {
				openMenu(2);
			}
			stopSound();
			return;
		}
		loadStrings(2);
		if (!inMenu) {
			loadMenu();
			if (!inMenu) {
				initMenu();
				inMenu = true;
			}
		}
		openMenu(0);
		if (restartIndex != -1) {
			openMenu(restartIndex);
			restartIndex = -1;
		}
	}

	/**
	 * Frees strings row 2, which enterMenu loads again when the menu next appears.
	 */
	private static void prepareGame() {
		clearStrings(2);
		dialogText = null;
	}

	/**
	 * Returns false only when menuDone is set, which hands control to play; the intro is started
	 * only once.
	 */
	private static boolean updateMenu() {
		if (introShowing) {
			if (!introStarted && !dialogOpen) {
				startIntro();
				introStarted = true;
			}
			needsRepaint = true;
			return true;
		}
		if (menuDone) {
			return false;
		}
		if (pointerUpdated) {
			handlePointer();
		}
		updateMenuInput();
		// Scrolls so the cursor stays on a visible row: visibleRows 5 and selectedIndex 7 move
		// firstVisible from 0 to 3.
		while (firstVisible > selectedIndex) {
			firstVisible--;
		}
		while (firstVisible + visibleRows <= selectedIndex) {
			firstVisible++;
		}
		layoutMenu();
		needsRepaint = true;
		return true;
	}
}
