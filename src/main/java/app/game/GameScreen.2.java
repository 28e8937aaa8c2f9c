/*
 * Runs the game canvas. It plays sounds described by data tables, draws text with device fonts or
 * glyph fonts, keeps a smoothed game clock, saves options in record stores, reads packed resources
 * and string groups, and queues key and pointer input. All state is static and shared.
 * loadGameData must run before sounds, strings or glyph font heights are used, because they all
 * index m_shorts, m_gameBytes and m_integers. Input events are queued by keyPressed and
 * keyReleased and drained in order by processInput. paint renders a frame only when requestPaint
 * has set m_paintRequested.
 */
package app.game;

import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Game canvas: sound playback, text drawing, frame timing, options, resources and input.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Index into strings of the loading message that renderFrame draws with animated dots.
     */
    public static final int s_msgLoading = 19;

    /**
     * Set while the canvas is taller than wide. keyPressed and keyReleased drop every event while
     * it is set.
     */
    public static boolean m_paused;

    /**
     * Read from resource "i" after the 679 bytes. Holds string group bounds from index 232,
     * per-event sound tables at 575, 579 and 583, and key lists referenced by packed key codes.
     */
    public static short[] m_shorts;

    public static byte[] m_bytes = new byte[4096];

    public static int m_width;
    public static int m_height;
    public static final byte[] m_pNGImage_IDAT = "IDAT".getBytes();
    public static short[][] m_huffmanTrees;
    public static boolean m_imageDecoded = false;
    public static byte[] m_rawImage = new byte[173700];
    public static boolean m_imageReady;
    public static int m_imagePos;
    public static int m_imageEnd;
    public static byte[] m_imageData = new byte[173700];
    public static Image[] m_spritePieceImages = new Image[339];
    public static int[] m_spriteTypeLoopPoints = new int[339];

    /**
     * Start time, priority, per-play duration and repeat count of the current sound.
     * playSoundWithPriority uses them to decide whether a lower priority request may interrupt.
     */
    public static int m_soundStartTime = 0;
    public static int m_soundPriority = 0;
    public static int m_soundDuration = 0;
    public static int soundRepeatCount = 1;

    /**
     * One flag per sound event. releaseSound clears it after freeing that event's sound data.
     */
    public static boolean[] m_soundsLoaded;

    /**
     * Index of the sound now playing, or -1 when none. stopSound returns early on -1 and leaves
     * the player alone.
     */
    public static int m_currentSound;

    /**
     * Raw sound bodies by sound id. These are MIDI, WAV or AMR files, or tone sequences.
     * releaseSound sets entries to null.
     */
    public static byte[][] m_sounds;

    public static PlayerListener m_soundPlayerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String s, Object obj) {
        }
    };

    public static Player m_soundPlayer;

    public static VolumeControl m_volumeControl;

    /**
     * Gates releaseSound and stopSound; while false both do nothing beyond resetting priority
     * state.
     */
    public static boolean m_soundEnabled = false;

    /**
     * Last clip set through setClip, so applyClip can put it back on screenGraphics.
     */
    public static int m_clipX;

    public static int m_clipY;

    public static int m_clipWidth;

    public static int m_clipHeight;

    /**
     * Frees the data of one sound event. It first stops playback if the current sound lies in the
     * event's range. Then it walks numSnds entries starting at m_shorts[579 + event] and nulls the
     * bytes of file-based types 1, 3 and 4. Tone type 11 data is kept. Example: start 5 and count
     * 2 check entries 5 and 6.
     */
    private static void releaseSound(int soundEvtIdx) {
        if (!m_soundEnabled) {
            return;
        } else {
            stopIfPlaying(soundEvtIdx);
            if (m_soundsLoaded[soundEvtIdx]) {
                final short sndDescIdx = m_shorts[579 + soundEvtIdx];
                final short numSnds = m_shorts[575 + soundEvtIdx];
                for (int j = sndDescIdx; j < sndDescIdx + numSnds; j++) {
                    switch (m_gameBytes[490 + j]) {
                        case 1:
                        case 3:
                        case 4: {
                            m_sounds[m_shorts[583 + j]] = null;
                        }
                    }
                }
                m_soundsLoaded[soundEvtIdx] = false;
            }

            return;
        }
    }

    /**
     * Builds a fresh player from the in-memory bytes after closing any old one, then applies the
     * volume in option byte 1. A repeat count of 1 keeps the player's single play. A count of 0
     * becomes -1, which MMAPI treats as endless looping. Any exception is swallowed, so a failed
     * sound is simply silent.
     */
    private static void playSound(int soundDescIdx, String mimeType, int repeatCount) {
        stopSound();

        try {
            m_soundPlayer = Manager.createPlayer(new ByteArrayInputStream(m_sounds[soundDescIdx]), mimeType);
            m_soundPlayer.prefetch();
            m_soundPlayer.addPlayerListener(m_soundPlayerListener);
            setVolume(m_options[1]);

            if (repeatCount != 1) {
                if (repeatCount == 0) {
                    repeatCount = -1;
                }

                // setLoopCount has to come before start; MMAPI rejects it on a started player.
                m_soundPlayer.setLoopCount(repeatCount);
            }

            m_soundPlayer.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Plays a tone sequence through the device tone player. realize must come before getControl,
     * or the ToneControl is not available. The sequence must be set before the player starts.
     */
    private static void playTone(int soundDescIdx) {
        stopSound();

        try {
            m_soundPlayer = Manager.createPlayer("device://tone");
            m_soundPlayer.realize();
            ToneControl toneCtrl = (ToneControl)m_soundPlayer.getControl("ToneControl");
            toneCtrl.setSequence(m_sounds[soundDescIdx]);
            setVolume(m_options[1]);
            m_soundPlayer.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Plays one sound event if sound is on (option byte 0) and the event's type byte is not 0. The
     * type picks the MIME type or the tone player. Afterwards the event's start time, priority,
     * duration from m_integers[34 + event] and repeat count are recorded. They are recorded even
     * if creating the player failed.
     */
    private static void playSoundWithPriority(int soundEvtIdx, int priority, int repeatCount) {
        byte soundDeviceType = m_gameBytes[490 + soundEvtIdx];

        if (m_options[0] == 0 || soundDeviceType == 0) {
            return;
        }

        // A lower priority sound does not interrupt one that is still playing
        if (priority < m_soundPriority && (soundRepeatCount <= 0 || m_gameTime < m_soundStartTime + soundRepeatCount * m_soundDuration)) {
            return;
        }

        stopSound();

        short deviceSoundId = m_shorts[583 + soundEvtIdx];

        switch (soundDeviceType) {
            case 1: {
                playSound(deviceSoundId, "audio/midi", repeatCount);
                break;
            }

            case 3: {
                playSound(deviceSoundId, "audio/x-wav", repeatCount);
                break;
            }

            case 4: {
                playSound(deviceSoundId, "audio/amr", repeatCount);
                break;
            }

            case 11: {
                playTone(deviceSoundId);
                break;
            }
        }

        m_currentSound = soundEvtIdx;
        m_soundStartTime = m_gameTime;
        m_soundPriority = priority;
        m_soundDuration = m_integers[34 + soundEvtIdx];
        soundRepeatCount = repeatCount;
    }

    private static void stopIfCurrent(int soundEvtIdx) {
        if (soundEvtIdx == m_currentSound) {
            stopSound();
        }
    }

    /**
     * Stops playback when m_currentSound lies in the event's range [first, first + count), and
     * only if that event is marked loaded.
     */
    private static void stopIfPlaying(int soundEvtIdx) {
        if (m_soundsLoaded[soundEvtIdx]) {
            short descriptionId = m_shorts[579 + soundEvtIdx];
            short numSounds = m_shorts[575 + soundEvtIdx];
            if (descriptionId <= m_currentSound && descriptionId + numSounds > m_currentSound) {
                stopSound();
            }
        }
    }

    /**
     * Clears the priority bookkeeping before the early return, so any later sound may start even
     * when nothing was playing.
     */
    private static void stopSound() {
        m_soundStartTime = 0;
        m_soundPriority = 0;
        m_soundDuration = 0;

        if (m_currentSound == -1 || !m_soundEnabled) {
            return;
        }

        try {
            m_soundPlayer.stop();
            m_soundPlayer.close();
        } catch (Exception ex) {
        }

        m_soundPlayer = null;
        m_currentSound = -1;
    }

    /**
     * Returns how far to move x left so an anchored point becomes the left edge. HCENTER is tested
     * before RIGHT. Example: width 60 with HCENTER gives 30.
     */
    private static int alignOffsetX(int alignment, int width) {
        if ((alignment & Graphics.HCENTER) != 0) {
            return width >> 1;
        }

        if ((alignment & Graphics.RIGHT) != 0) {
            return width;
        }

        return 0;
    }

    /**
     * Vertical counterpart of alignOffsetX, with VCENTER tested before BOTTOM.
     */
    private static int alignOffsetY(int alignment, int height) {
        if ((alignment & Graphics.VCENTER) != 0) {
            return height >> 1;
        }

        if ((alignment & Graphics.BOTTOM) != 0) {
            return height;
        }

        return 0;
    }

    // Flags: low 7 bits font id, 0x400 outline, 0x2000 upper case, 0x4000 lower case, 0x8000 spaced text
    private static void drawText(int fontFlags, String text, int x, int y, int alignment) {
        // Case is converted before measuring, so the alignment width matches the drawn text.
        if ((fontFlags & 0x2000) != 0) {
            text = text.toUpperCase();
        }

        if ((fontFlags & 0x4000) != 0) {
            text = text.toLowerCase();
        }

        // Glyph fonts (id 3 and up) and spaced text always draw from the top-left, so the anchor
        // is resolved here. Example: font 3, width 100, HCENTER at x 400 starts drawing at 350.
        // Device fonts keep the alignment and pass it to drawString.
        if ((fontFlags & 0x7f) >= 3 || (fontFlags & 0x8000) != 0) {
            x -= alignOffsetX(alignment, measureText(fontFlags, text));
            y -= alignOffsetY(alignment, getFontHeight(fontFlags));
        }

        if ((fontFlags & 0x8000) != 0) {
            // Spaced text is drawn without its flag, so drawSpacedText sees only the font and case
            // bits.
            drawSpacedText(fontFlags & ~0x8000, text, x, y);
            return;
        }

        setFontFor(screenGraphics, fontFlags & 0x7f);
        int color = screenGraphics.getColor();
        // With flag 0x400, the text is first drawn four times in the outline color, one pixel
        // left, up, right and down. Then the saved color is restored and the text is drawn last,
        // on top of the outline.
        screenGraphics.setColor(m_outlineColor);

        if ((fontFlags & 0x400) != 0) {
            if ((fontFlags & 0x7f) >= 3) {
                drawGlyphs(fontFlags & 0x7f, text, x - 1, y);
            } else {
                screenGraphics.drawString(text, x - 1, y, alignment);
            }

            if ((fontFlags & 0x7f) >= 3) {
                drawGlyphs(fontFlags & 0x7f, text, x, y - 1);
            } else {
                screenGraphics.drawString(text, x, y - 1, alignment);
            }

            if ((fontFlags & 0x7f) >= 3) {
                drawGlyphs(fontFlags & 0x7f, text, x + 1, y);
            } else {
                screenGraphics.drawString(text, x + 1, y, alignment);
            }

            if ((fontFlags & 0x7f) >= 3) {
                drawGlyphs(fontFlags & 0x7f, text, x, y + 1);
            } else {
                screenGraphics.drawString(text, x, y + 1, alignment);
            }
        }

        screenGraphics.setColor(color);

        if ((fontFlags & 0x7f) >= 3) {
            drawGlyphs(fontFlags & 0x7f, text, x, y);
        } else {
            screenGraphics.drawString(text, x, y, alignment);
        }
    }

    /**
     * Returns the width drawText aligns by, using the same case conversion. Spaced text goes to
     * measureWidth, glyph fonts to measureText2, and device fonts to Font.stringWidth.
     */
    private static int measureText(int fontFlags, String text) {
        if ((fontFlags & 0x2000) != 0) {
            text = text.toUpperCase();
        }

        if ((fontFlags & 0x4000) != 0) {
            text = text.toLowerCase();
        }

        if ((fontFlags & 0x8000) != 0) {
            return measureWidth(text);
        } else if ((fontFlags & 0x7f) >= 3) {
            return measureText2(fontFlags & 0x7f, text);
        } else {
            return getFont(fontFlags).stringWidth(text);
        }
    }

    /**
     * Maps font ids 0, 1, 2 and 16 to device fonts. Any other id returns null.
     */
    private static Font getFont(int fontFlags) {
        switch (fontFlags & 0x7f) {
            case 0: {
                return m_fontSubtitle;
            }

            case 1: {
                return m_fontBody;
            }

            case 2: {
                return m_fontTitle;
            }

            case 16: {
                return m_fontSmall;
            }

            default: {
                return null;
            }
        }
    }

    public static Graphics m_fontGraphics = null;
    /**
     * Frame and font id of the last setFont call on m_fontGraphics. paint sets m_cachedFontId to
     * -1, so the first call in each paint always sets the font.
     */
    public static int m_cachedFontFrame = -1;
    public static int m_cachedFontId = -1;

    // Skips setFont when the graphics, the frame and the font are unchanged
    private static void setFontFor(Graphics g, int fontFlags) {
        // Masking keeps case and outline bits from defeating the cache. For example, flags 0x2001
        // and 1 both mean font 1.
        fontFlags &= 0x7f;

        // m_frameCount counts frames, so the font is set at least once per frame even on the same
        // Graphics.
        if (m_fontGraphics == g
            && m_cachedFontFrame == m_frameCount
            && m_cachedFontId == fontFlags) {
            return;
        }

        m_fontGraphics = g;
        m_cachedFontFrame = m_frameCount;
        m_cachedFontId = fontFlags;
        g.setFont(getFont(fontFlags));
    }

    /**
     * Spaced text uses getLineHeight. Glyph font n reads its height from m_gameBytes[489 + n - 3],
     * so font 3 reads index 489. Device fonts ask the Font. An unknown id returns -1.
     */
    private static int getFontHeight(int fontFlags) {
        if ((fontFlags & 0x8000) != 0) {
            return getLineHeight();
        }

        if ((fontFlags & 0x7f) >= 3) {
            return m_gameBytes[489 + ((fontFlags & 0x7f) - 3)];
        }

        switch (fontFlags & 0x7f) {
            case 0: {
                return m_fontSubtitle.getHeight();
            }

            case 1: {
                return m_fontBody.getHeight();
            }

            case 2: {
                return m_fontTitle.getHeight();
            }

            case 16: {
                return m_fontSmall.getHeight();
            }

            default: {
                return -1;
            }
        }
    }

    /**
     * Stores the clip in m_clipX, m_clipY, m_clipWidth and m_clipHeight so applyClip can restore
     * it.
     */
    private static void setClip(int x, int y, int width, int height) {
        m_clipX = x;
        m_clipY = y;
        m_clipWidth = width;
        m_clipHeight = height;

        applyClip();
    }

    /**
     * Uses screenGraphics, which paint assigns before renderFrame runs.
     */
    private static void applyClip() {
        screenGraphics.setClip(m_clipX, m_clipY, m_clipWidth, m_clipHeight);
    }

    /**
     * Times are ms relative to m_startTime. m_gameTime is the smoothed clock, m_elapsedTime the
     * raw one, and m_lastTime the game time of the previous frame. m_sampleCount counts valid
     * m_frameTimes entries, up to 4. m_playTime sums frame steps while a game runs.
     */
    public static int m_startTime;
    public static int m_gameTime;
    public static int m_elapsedTime;
    public static int m_lastTime;
    public static int m_sampleCount;
    public static int m_playTime;

    /**
     * Must run before updateTiming, since every later time is measured from m_startTime.
     */
    private static void initTiming() {
        m_startTime = (int)System.currentTimeMillis();
        m_gameTime = 0;
        m_elapsedTime = 0;
        m_lastTime = 0;

        resetTiming();
    }

    /**
     * Drops the frame history so the first frames after a reset do not average across the gap, and
     * re-syncs game time to the wall clock.
     */
    private static void resetTiming() {
        m_frameCount = 0;
        m_sampleCount = 0;
        m_frameDelta2 = 0;
        m_playTime = 0;
        m_gameOver = false;
        m_gameTime = (int)System.currentTimeMillis() - m_startTime;

        for (int i = 0; i < 4; i++) {
            m_frameTimes[i] = 0;
        }

        m_blinkPhase = true;
        m_blinkStart = 0;
    }

    /**
     * Advances the smoothed game clock once per frame and sets m_frameDelta2 to this frame's step.
     * It also toggles m_blinkPhase once at least 300 ms have passed since the last toggle.
     */
    private static void updateTiming() {
        m_frameCount++;

        m_lastTime = m_gameTime;
        m_elapsedTime = (int)System.currentTimeMillis() - m_startTime;
        int frameGap = m_elapsedTime - m_lastTime;

        // m_frameTimes holds the last four frame timestamps, oldest first. Shifting and then
        // writing slot 3 keeps that order.
        for (int i = 0; i < 3; i++) {
            m_frameTimes[i] = m_frameTimes[i + 1];
        }

        m_frameTimes[3] = m_elapsedTime;

        if (m_sampleCount < 4) {
            m_sampleCount++;
        }

        if (m_sampleCount > 1) {
            // Average gap over the stored samples. Example: stamps 100, 133, 166 and 200 with 4
            // samples give (200 - 100) / 3 = 33. With a single sample the average is 0, and the
            // clock moves only by the drift correction.
            m_avgFrameDelta = (m_elapsedTime - m_frameTimes[4 - m_sampleCount]) / (m_sampleCount - 1);
        } else {
            m_avgFrameDelta = 0;
        }

        m_frameDelta2 = m_gameTime;
        // Game time moves by the average, plus a quarter of its drift from the raw clock. Example:
        // previous 160 plus 33 gives 193; raw 200 adds (7 >> 2) = 1, so the clock reads 194 and
        // the step is 34.
        m_gameTime += m_avgFrameDelta;
        m_gameTime += (m_elapsedTime - m_gameTime) >> 2;
        m_frameDelta2 = m_gameTime - m_frameDelta2;

        // A jump of more than a second either way since the last frame, such as after a stall,
        // counts as a 10 ms step so play time does not leap. A negative step is clamped to 0.
        if (frameGap < -1000 || frameGap > 1000) {
            m_frameDelta2 = 10;
        }

        if (m_frameDelta2 < 0) {
            m_frameDelta2 = 0;
        }

        if (m_gameStarted && !m_gameOver) {
            m_playTime += m_frameDelta2;
        }

        if (m_gameTime - m_blinkStart > 300) {
            m_blinkPhase = !m_blinkPhase;
            m_blinkStart = m_gameTime;
        }
    }
    public static int m_frameCount;
    /**
     * Game-time step of the latest frame in ms, added to m_playTime while a game is running.
     */
    public static int m_frameDelta2;
    public static boolean m_gameOver;
    public static int[] m_frameTimes = new int[4];
    public static int m_avgFrameDelta;
    public static boolean m_blinkPhase;
    public static int m_blinkStart;

    /**
     * 27-byte record "ropt". Byte 0 switches sound on and off, and byte 1 is the volume passed to
     * setVolume. writeInt and readInt store ints in it.
     */
    public static byte[] m_options;
    /**
     * First 679 bytes of resource "i". From index 489 it holds glyph font heights, and from 490
     * sound type bytes.
     */
    public static byte[] m_gameBytes;
    /**
     * 86 ints from resource "i". m_integers[group] is a string group's offset in resource "l", and
     * m_integers[34 + event] a sound duration.
     */
    public static int[] m_integers;

    /**
     * A missing record, or one that is not 27 bytes long, is replaced by zeros. Whatever was read,
     * bytes 0 and 1 then start at 0, and the stored volume survives only in m_defaultVolume.
     */
    private static void loadOptions() {
        m_options = readRecord("ropt");

        if (m_options == null || m_options.length != 27) {
            m_options = new byte[27];

            for (int i = 0; i < 27; i++) {
                m_options[i] = 0;
            }

            m_options[0] = 1;
            m_options[1] = 0;
        }

        m_options[0] = 0;
        m_defaultVolume = m_options[1];
        m_options[1] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", m_options);
    }

    /**
     * Big-endian. For example, 0x01020304 becomes bytes 1, 2, 3 and 4. startIndex + 3 must stay
     * below 27.
     */
    private static void writeInt(int startIndex, int value) {
        m_options[startIndex] = (byte)(value >> 24);
        m_options[startIndex + 1] = (byte)(value >> 16 & 255);
        m_options[startIndex + 2] = (byte)(value >> 8 & 255);
        m_options[startIndex + 3] = (byte)(value & 255);
    }

    private static int readInt(int startIndex) {
        // Masking each byte with 255 keeps negative bytes from sign-extending into the higher
        // bits.
        return (m_options[startIndex] & 255) << 24 | (m_options[startIndex + 1] & 255) << 16 | (m_options[startIndex + 2] & 255) << 8 | m_options[startIndex + 3] & 255;
    }

    /**
     * Resource "i" holds 679 bytes, then 821 big-endian shorts, then 86 ints, read in that order
     * from one stream. An IOException is swallowed and can leave the arrays only partly filled.
     */
    private static void loadGameData() {
        try {
            openResource("i", 0L);
            m_gameBytes = new byte[679];
            readFully(0, 679, m_gameBytes);
            m_shorts = new short[821];

            for (int i = 0; i < m_shorts.length; i++) {
                m_shorts[i] = m_dataStream.readShort();
            }

            m_integers = new int[86];

            for (int i = 0; i < m_integers.length; i++) {
                m_integers[i] = m_dataStream.readInt();
            }

            closeDataStream();
        } catch (IOException ex) {
        }
    }

    /**
     * Records the new size and sets m_rotated, so the next renderFrame resets the clip to the
     * whole canvas.
     */
    public final void sizeChanged(int width, int height) {
        m_canvasWidth = width;
        m_canvasHeight = height;
        m_rotated = true;
    }

    public static int m_canvasWidth;
    public static int m_canvasHeight;

    public static Font m_fontSubtitle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font m_fontBody = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font m_fontTitle = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font m_fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int m_outlineColor;

    /**
     * Counts loading redraws; modulo 3 it picks 1 to 3 trailing dots.
     */
    public static int m_loadingDots;

    /**
     * Draws one frame from paint. A canvas taller than wide shows only a message, and the first
     * such frame pauses, restarts a running game and stops sound. The first landscape frame after
     * that clears the pause and calls showNotify to reset input. Otherwise a frame draws the
     * loading box, paintScreen before the game starts, or renderScreen during play.
     */
    private static void renderFrame() {
        if (m_rotated) {
            setClip(0, 0, m_canvasWidth, m_canvasHeight);
        }

        if (m_canvasWidth < m_canvasHeight) {
            screenGraphics.setColor(0);
            setClip(0, 0, m_canvasWidth, m_canvasHeight);
            screenGraphics.fillRect(0, 0, m_canvasWidth, m_canvasHeight);
            screenGraphics.setColor(16777215);
            drawText(0, "Orientation not supported", m_canvasWidth / 2, m_canvasHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);

            if (!m_paused) {
                m_paused = true;

                if (m_gameStarted) {
                    restartGame();
                }

                stopSound();
            }

            return;
        } else if (m_paused) {
            m_paused = false;
            instance.showNotify();
        }

        if (m_showLoading) {
            if (dirty) {
                String loadingString = strings[s_msgLoading];

                // m_loadingDots 4 gives 4 % 3 = 1, so 2 dots.
                for (int i = 0; i < 1 + (m_loadingDots % 3); i++) {
                    loadingString += '.';
                }

                m_loadingDots++;

                // The box is sized from the message with three dots, so it keeps its size as the
                // dots change. It is then widened by a quarter; for example, 200 becomes 250.
                int w = measureText(0, strings[s_msgLoading] + "...");
                int h = m_fontSubtitle.getHeight();

                w += w >> 2;

                // 400 and 240 are the centre of the 800 by 480 area that pointer events are
                // checked against. With a line height of 20, the box spans y 210 to 250, with its
                // shadow 1 px left and 2 px down.
                int x = 400;
                int y = 240 - (h >> 1) - h;

                screenGraphics.setColor(0);
                screenGraphics.fillRect(x - (w >> 1) - 1, y + 2, w, h << 1);
                screenGraphics.setColor(33002);
                screenGraphics.fillRect(x - (w >> 1), y, w, h << 1);
                screenGraphics.setColor(16759603);
                screenGraphics.drawRect(x - (w >> 1), y, w, h << 1);
                // The text starts at the left edge of the three-dot width, so added dots grow
                // rightward without moving the text.
                drawText(0, loadingString, x - (measureText(0, strings[s_msgLoading] + "...") >> 1), 240, Graphics.LEFT | Graphics.BOTTOM);

                dirty = false;
            } else {
                // When nothing new must be drawn, each loading frame goes to drawLoading.
                drawLoading();
            }
        } else {
            if (!m_gameStarted) {
                paintScreen();
            } else {
                renderScreen();
            }
        }
    }

    /**
     * Both arguments are ignored. While active it advances the clock and timer and sets m_rotated,
     * so the next paint resets the clip. openResource calls it, so time keeps moving during loads.
     */
    private static void updateFrame(int deltaTime, int arg1) {
        if (!m_active) {
            return;
        }

        updateTiming();
        updateTimer();

        m_rotated = true;
    }

    /**
     * Marks the loading box as needing a redraw, then blocks until it has been painted.
     */
    private static void startLoading() {
        dirty = true;
        waitForPaint();
    }

    public static boolean m_neededGC = false;

    /**
     * When exitOnHide is set and no exit is under way, it queues key m_shorts[38]; keyPressed adds
     * back the 50 taken off here. It also stops sound and restarts a running game unless
     * m_neededGC is set.
     */
    public final void hideNotify() {
        if (exitOnHide && !exiting) {
            instance.keyPressed(m_shorts[38] - 50);
        }

        m_rotated = true;
        stopSound();

        if (m_gameStarted && !m_neededGC) {
            restartGame();
        }

        m_hidden = true;
    }

    /**
     * Drops queued input and held keys and asks for a full redraw. It also queues the same exit
     * key as hideNotify under the same condition.
     */
    public final void showNotify() {
        resetInput();

        m_rotated = true;
        m_fullScreenUpdate = true;

        if (exitOnHide && !exiting) {
            instance.keyPressed(m_shorts[38] - 50);
        }

        m_hidden = false;
    }

    public static boolean m_fullScreenUpdate = false;
    public static boolean m_dragging;

    public static boolean m_active;
    public static byte m_defaultVolume;
    public static boolean m_rotated;
    public static boolean m_hidden;
    public static boolean m_gameStarted;
    public static boolean m_showLoading;
    public static boolean dirty;
    public static boolean exitOnHide;
    public static boolean exiting;
    /**
     * Pointer positions are -1 after resetInput. m_pressX and m_pressY keep the press point for
     * drag deltas.
     */
    public static int m_pointerX;
    public static int m_pointerY;
    public static int m_pressX;
    public static int m_pressY;
    public static boolean m_pointerPending = false;
    public static boolean m_pointerEvent;

    public static short[] m_shortTable = new short[92];
    public static int m_auxState;
    public static int m_byteCount;

    private static boolean isLeftSoftKeyTouched() {
        // getFontHeight(1024) is the height of font 0, and 8195 selects glyph font 3. Returns true
        // for a tap in the bottom strip left of a gap around x = 400. isRightSoftKeyTouched checks
        // the right side.
        if (m_pointerY > 479 - getFontHeight(1024)
            && m_pointerX < 400 - (getFontHeight(8195) << 1)) {
            return true;
        }

        return false;
    }

    private static boolean isRightSoftKeyTouched() {
        if (m_pointerY > 479 - getFontHeight(1024)
            && m_pointerX > 400 + (getFontHeight(8195) << 1)) {
            return true;
        }

        return false;
    }

    public static int m_lastKeyTime;

    // Settings
    private static byte[] readRecord(String name) {
        RecordStore recStore = null;
        byte[] data = null;

        try {
            recStore = RecordStore.openRecordStore(new StringBuffer("a").append(name).toString(), false);
            data = recStore.getRecord(1);
        } catch (Exception ex) {
        }

        try {
            if (recStore != null) {
                recStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        return data;
    }

    /**
     * Creates the store if needed. The first write adds the record, which in a new store gets id
     * 1, and later writes replace record 1. Returns false if any step threw.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore recStore = null;
        boolean success = true;

        try {
            recStore = RecordStore.openRecordStore(new StringBuffer("a").append(name).toString(), true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(data, 0, data.length);

            byte[] outputData = output.toByteArray();

            if (recStore.getNumRecords() == 0) {
                recStore.addRecord(outputData, 0, outputData.length);
            } else {
                recStore.setRecord(1, outputData, 0, outputData.length);
            }
        } catch (Exception ex) {
            success = false;
        }

        try {
            if (recStore != null) {
                recStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        return success;
    }
    // Settings

    // DataSource

    public static DataInputStream m_dataStream;

    private static void closeDataStream() {
        if (m_dataStream != null) {
            try {
                m_dataStream.close();
            } catch (Exception ex) {
            }

            m_dataStream = null;
        }
    }

    /**
     * Opens "/a/" plus the name, closing any previous stream first, and skips to offset. skip may
     * move fewer bytes than asked, so it loops until the offset is used up. Any failure is
     * swallowed.
     */
    private static void openResource(String resName, long offset) {
        try {
            updateFrame(4, (int)offset);

            closeDataStream();

            DataInputStream dataStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/a/").append(resName).toString()));

            while (offset > 0L) {
                offset -= dataStream.skip(offset);
            }

            m_dataStream = dataStream;
        } catch (Exception ex) {
        }
    }

    /**
     * Loops because one read may return fewer bytes than requested.
     */
    private static void readFully(int offset, int length, byte[] dest) throws IOException {
        while (length > 0) {
            int count = m_dataStream.read(dest, offset, length);
            offset += count;
            length -= count;
        }
    }

    private static void skipFully(long n) throws IOException {
        while (n > 0L) {
            n -= m_dataStream.skip(n);
        }
    }

    /**
     * Reads length bytes at a skip offset from resource "b" plus id; for example, id 7 opens
     * "/a/b7". dest is reused if it is large enough. It is returned even when the read failed.
     */
    private static byte[] loadBytes(int id, int skip, int length, byte[] dest) {
        if (dest == null || dest.length < length) {
            dest = new byte[length];
        }

        try {
            openResource(new StringBuffer("b").append(id).toString(), skip);
            readFully(0, length, dest);
            closeDataStream();
        } catch (IOException ex) {
        }

        return dest;
    }

    /**
     * length counts bytes, and every 4 bytes form one big-endian int, so 8 bytes give 2 ints.
     */
    private static int[] loadInts(int id, int skip, int length, int[] dest) {
        if (dest == null || dest.length < length >> 2) {
            dest = new int[length >> 2];
        }

        byte[] buffer = loadBytes(id, skip, length, null);

        int i = 0;

        while (i < length) {
            dest[i >> 2] = ((buffer[i] & 255) << 24) + ((buffer[i + 1] & 255) << 16) + ((buffer[i + 2] & 255) << 8) + (buffer[i + 3] & 255);
            i += 4;
        }

        return dest;
    }
    // DataSource

    // Translation

    public static String[] strings = new String[214];

    /**
     * Nulls a group's slots so a later loadStrings reads them again.
     */
    private static void clearStrings(int groupId) {
        for (int i = m_shorts[232 + groupId]; i < m_shorts[232 + (groupId + 1)]; i++) {
            strings[i] = null;
        }
    }

    /**
     * A group counts as loaded when its first slot is non-null. Otherwise its UTF strings are read
     * from resource "l" at offset m_integers[group]. Example: bounds 10 and 25 fill slots 10 to
     * 24.
     */
    private static void loadStrings(int groupId) {
        if (strings[m_shorts[232 + groupId]] != null) {
            return;
        }

        try {
            openResource("l", m_integers[groupId]);

            int i = m_shorts[232 + groupId];

            while (i < m_shorts[232 + (groupId + 1)]) {
                strings[i] = m_dataStream.readUTF();
                i++;
            }

            closeDataStream();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces only the first "%" followed by the index. Example: "Level %1 of %2" with "3" and
     * index 1 gives "Level 3 of %2".
     */
    private static String replacePlaceholder(String string, String replaceWith, int placeHolderIdx) {
        String param = new StringBuffer("%").append(placeHolderIdx).toString();
        int index;

        if ((index = string.indexOf(param)) == -1) {
            return string;
        }

        string = new StringBuffer().append(string.substring(0, index)).append(replaceWith).append(string.substring(index + param.length(), string.length())).toString();
        return string;
    }

    /**
     * params[i] fills placeholder i + 1, so params[0] replaces "%1".
     */
    private static String formatString(String string, String[] params) {
        for (int i = 0; i < params.length; i++) {
            string = replacePlaceholder(string, params[i], i + 1);
        }

        return string;
    }
    // Translation

    public static int m_dragDeltaY;

    public final void pointerDragged(int x, int y) {
        m_dragging = true;

        m_dragDeltaY = m_pressY - y;
        m_pointerX = x;
        m_pointerY = y;

        m_pointerPending = true;
    }

    /**
     * A press inside 800 by 480 is queued as key 47, which keyPressed stores as 97.
     */
    public final void pointerPressed(int x, int y) {
        m_pointerX = x;
        m_pointerY = y;
        m_pressX = x;
        m_pressY = y;

        m_pointerPending = true;

        m_dragDeltaY = 0;

        if (m_pointerX >= 0 && m_pointerX < 800
            && m_pointerY >= 0 && m_pointerY < 480) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        m_pointerX = x;
        m_pointerY = y;

        m_pointerPending = true;
        m_dragging = false;

        m_dragDeltaY = 0;

        if (m_pointerX >= 0 && m_pointerX < 800
            && m_pointerY >= 0 && m_pointerY < 480) {
            keyReleased(47);
        }
    }

    /**
     * Queued key events in arrival order. Codes are stored plus 50, so -50 to 160 index m_keyDown
     * at 0 to 210.
     */
    public static int m_inputCount = 0;
    public static boolean[] m_keyDown = new boolean[211];
    public static int[] m_inputKeys = new int[20];
    public static boolean[] m_inputPressed = new boolean[20];

    private static void resetInput() {
        m_inputCount = 0;

        for (int i = 0; i < 211; i++) {
            m_keyDown[i] = false;
        }

        m_pointerX = -1;
        m_pointerY = -1;
        m_pressX = -1;
        m_pressY = -1;
    }

    public static boolean m_inputReceived;

    /**
     * Threads waiting on m_keyLock are woken for any key while not paused, even one out of range.
     * A code outside -50 to 160 is then dropped. When 19 events are queued, the whole queue and
     * all held keys are cleared first. Example: key 53 is stored as 103, and -6 as 44.
     */
    public final void keyPressed(int keyCode) {
        if (m_paused) {
            return;
        }

        m_lastKeyTime = (int)System.currentTimeMillis();

        synchronized (m_keyLock) {
            m_keyLock.notifyAll();
        }

        boolean isHighKey = keyCode + 50 >= 211;
        boolean isFarKey = keyCode < -50;

        if (isHighKey | isFarKey) {
            return;
        }

        m_inputReceived = true;

        if (m_inputCount >= 19) {
            resetInput();
        }

        keyCode += 50;

        m_inputKeys[m_inputCount] = keyCode;
        m_inputPressed[m_inputCount] = true;
        m_inputCount++;
    }

    /**
     * Same range and overflow rules as keyPressed, but without the timestamp or the m_keyLock
     * wake-up.
     */
    public final void keyReleased(int keyCode) {
        if (m_paused) {
            return;
        }

        boolean isHighKey = keyCode + 50 >= 211;
        boolean isFarKey = keyCode < -50;

        if (isHighKey | isFarKey) {
            return;
        }

        m_inputReceived = true;

        if (m_inputCount >= 19) {
            resetInput();
        }

        keyCode += 50;

        m_inputKeys[m_inputCount] = keyCode;
        m_inputPressed[m_inputCount] = false;
        m_inputCount++;
    }

    private static void processInput() {
        // Every pointer event sets m_pointerPending. Here it becomes m_pointerEvent for exactly one
        // frame.
        if (m_pointerPending) {
            m_pointerPending = false;

            m_pointerEvent = true;
        } else {
            m_pointerEvent = false;
        }

        // Events replay in order. A press marks the key held and goes to handleKeyInput before the
        // game starts, or handleKeys during it. A release is handled only if the key was held, so
        // releases after a resetInput are ignored.
        for (int i = 0; i < m_inputCount; i++) {
            int keyCode = m_inputKeys[i];

            if (m_inputPressed[i]) {
                m_keyDown[keyCode] = true;

                if (!m_gameStarted) {
                    handleKeyInput(keyCode);
                } else {
                    handleKeys(keyCode);
                }
            } else if (m_keyDown[keyCode]) {
                m_keyDown[keyCode] = false;

                if (!m_gameStarted) {
                    handleFireKey(keyCode);
                } else {
                    handleAction(keyCode);
                }
            }
        }

        m_inputCount = 0;
    }

    // A key code of 65536 or more packs a count in its high 16 bits and a start index into m_shorts in its low 16 bits
    private static boolean isKeyDown(int keyCode) {
        // Example: 0x30064 checks 3 codes at m_shorts[100] to m_shorts[102]. Listed codes of 211
        // or more never count as down.
        if (keyCode >= 65536) {
            for (int i = 0; i < keyCode >> 16; i++) {
                int inputKey = m_shorts[(keyCode & 0xFFFF) + i];

                if (inputKey < 211 && m_keyDown[inputKey]) {
                    return true;
                }
            }

            return false;
        } else if (keyCode < 211) {
            return m_keyDown[keyCode];
        } else {
            return false;
        }
    }

    /**
     * Same packing as isKeyDown. A plain code must equal keyCode, and a packed one must list it.
     * Codes are in the plus-50 form.
     */
    private static boolean containsKey(int keyCode, int keyRange) {
        if (keyRange < 65536) {
            boolean has = false;

            if (keyCode == keyRange) {
                has = true;
            }

            return has;
        }

        for (int i = 0; i < keyRange >> 16; i++) {
            if (m_shorts[(keyRange & 0xFFFF) + i] == keyCode) {
                return true;
            }
        }

        return false;
    }

    /**
     * serviceRepaints blocks until the queued paint is done. The flag lets paint tell this repaint
     * apart from system repaints, which it ignores.
     */
    private void requestPaint() {
        m_paintDone = false;
        m_paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Renders only repaints asked for through requestPaint. screenGraphics keeps g for the draw
     * helpers used inside renderFrame.
     */
    public final void paint(final Graphics g) {
        m_cachedFontId = -1;

        if (!m_paintRequested) {
            return;
        }

        m_paintRequested = false;

        DirectUtils.getDirectGraphics(g);
        screenGraphics = g;
        renderFrame();
        m_paintDone = true;
    }

    public static boolean m_paintDone;
    public static boolean m_paintRequested = false;

    public static Graphics screenGraphics;

    /**
     * Returns at once while an earlier paint is still pending. Otherwise it requests a loading
     * frame and polls every 20 ms until paint finishes, then sets m_rotated so the next frame
     * resets the clip.
     */
    private static void waitForPaint() {
        if (!m_paintDone) {
            return;
        }

        m_fullScreenUpdate = false;
        m_showLoading = true;
        instance.requestPaint();

        do {
            try {
                Thread.sleep(20L);
            } catch (Exception ex) {
            }
        } while (!m_paintDone);

        m_showLoading = false;
        m_rotated = true;
    }

    /**
     * Exits the MIDlet when platformRequest reports that the app must close before the request is
     * handled. Returns true unless an exception was thrown.
     */
    private static boolean platformOpen(String url) {
        try {
            if (midlet.platformRequest(url)) {
                exitMidlet();
            }

            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    public static GameScreen instance;
    public static GameMidlet midlet;

    /**
     * Notified on each key press while not paused, so threads waiting on it wake on input.
     */
    public static Object m_keyLock = new Object();
}
