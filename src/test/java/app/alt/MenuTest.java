/*
 * Drives one running game through its menus by pressing keys in the phone emulator and reading or
 * setting DrabeRelCanvas fields by name through Phone. The tests share that one MIDlet and run in
 * name order, and each one starts on the screen the last one left. The sound question is answered
 * first, then a game is saved, continued and ended, the score table is used and reset, and Back
 * finally exits. Test c stores a snapshot in the static saved array that test d compares against.
 * The record stores b4200, bropt and bDrabeRelGameState are read to check what the game wrote.
 */
package app.alt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.press;
import static phone.Phone.set;
import static phone.Phone.waitFor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

/** Pause, continue, sound, high scores, help pages and Back at the root, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Every get, getInt and set call names a field of this canvas class.
     */
    private static final Class<?> C = DrabeRelCanvas.class;
    private static final int RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_L = -21;
    /**
     * Level, score, drops left, queue count and the two front queue gem types as test c left them,
     * checked again by test d after Continue.
     */
    private static int[] saved;

    @BeforeClass
    public static void toSoundQuestion() {
        Phone.start("app.alt.AltMidlet");
        waitFor(() -> (Boolean) get(C, "dialogOpen") && getInt(C, "dialogOption") == 9, 20000);
    }

    private static int state() {
        // stackTop drops below zero while a screen is being set up, so Math.max reads slot 0
        // instead of index -1.
        return ((int[]) get(C, "stateStack"))[Math.max(0, getInt(C, "stackTop"))];
    }

    /**
     * Presses the key until done holds, pressing again only when the game holds no key: a key
     * pressed as a screen is set up is cleared with the other keys.
     */
    static void pressUntil(int key, BooleanSupplier done) {
        waitFor(() -> {
            // keyCount is read before done is checked, and a key is pressed only when none is
            // pending, so presses never queue up and overshoot, for example by moving the
            // selection past the wanted item.
            int pending = getInt(C, "keyCount");
            if (done.getAsBoolean()) {
                return true;
            }
            if (pending == 0) {
                press(key);
            }
            return false;
        }, 10000);
    }

    /** Moves the selection down to the item and selects it. */
    static void choose(int item, BooleanSupplier done) {
        // Items are matched by id through menuOrder, not by position, so the same call works
        // whichever items the menu shows.
        pressUntil(DOWN, () -> ((int[]) get(C, "menuOrder"))[getInt(C, "selection")] == item);
        // done must hold only once the selection has taken effect, or Fire is pressed again on the
        // next screen.
        pressUntil(FIRE, done);
    }

    static DataInputStream record(String name) throws Exception {
        // Opening with false does not create the store, so a store the game has not written yet
        // throws; only record 1 is read, and the store is closed before its bytes are parsed.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** First place of the table in "b4200": name and score. */
    private static String first() throws Exception {
        DataInputStream in = record("b4200");
        int score = in.readInt();
        // The first four-byte score is followed by 49 more four-byte values, so the first name
        // starts 4 + 196 = 200 bytes in and the result reads like "BD 1234".
        in.skipBytes(49 * 4);
        return in.readUTF() + " " + score;
    }

    /** Waits until "bropt" holds the sound option. */
    private static void soundSaved(int on) {
        waitFor(() -> {
            try {
                return record("bropt").readByte() == on;
            } catch (Exception e) {
                return false;
            }
        }, 3000);
    }

    private static boolean shown(String line) {
        return Arrays.asList((String[]) get(C, "lineLeft")).contains(line);
    }

    /** Fire from the level picker or intro until play runs. */
    private static void play() {
        // Fire leaves the level picker and then the level intro; gamePhase 1 is active play.
        pressUntil(FIRE, () -> (Boolean) get(C, "playing") && getInt(C, "gamePhase") == 1);
    }

    /** Fills the cursor's column to the top and drops a gem on it. */
    private static void endGame() {
        play();
        int column = getInt(C, "cursorColumn");
        // The board is 6 columns wide, with cell (r, c) at r * 6 + c; rows 0 to 10 are overwritten
        // here.
        int[] board = (int[]) get(C, "board");
        for (int r = 0; r < 11; r++) {
            // The types alternate between 12 and 13, so no two vertically adjacent cells in the
            // column share a type.
            board[r * 6 + column] = 12 + r % 2;
        }
        ((int[]) get(C, "columnTop"))[column] = 0;
        int left = getInt(C, "dropsLeft");
        pressUntil(FIRE, () -> getInt(C, "dropsLeft") < left);
        // gamePhase 3 is the game over reached from that drop.
        waitFor(() -> getInt(C, "gamePhase") == 3, 3000);
    }

    /** Back in the menus after a game, once a frame has run after the game end cleared the keys. */
    private static boolean menus() {
        // frameCount above zero shows that a frame has run since the keys were cleared, so a key
        // pressed now is read rather than wiped.
        return !(Boolean) get(C, "gameStarted") && getInt(C, "frameCount") > 0;
    }

    /** Leaves the score table shown after a game. */
    private static void table() {
        // State 5 is the score table; Fire is pressed until the stack is back at the root menu.
        waitFor(() -> menus() && state() == 5, 8000);
        pressUntil(FIRE, () -> getInt(C, "stackTop") == 0);
    }

    @Test
    public void a_noAtSoundQuestionLeavesSoundOff() {
        // The left soft key answers no to the sound question.
        pressUntil(SOFT_L, () -> !(Boolean) get(C, "dialogOpen"));
        waitFor(() -> !(Boolean) get(C, "introShowing") && getInt(C, "stackTop") == 0, 20000);
        assertEquals(0, ((byte[]) get(C, "options"))[0]);
        // No clip was started for the intro.
        assertEquals(-1, getInt(C, "soundState"));
    }

    @Test
    public void b_soundOnIsSaved() throws Exception {
        // Item 2 toggles sound; options[0] turns from 0 to 1 here.
        choose(2, () -> ((byte[]) get(C, "options"))[0] == 1);
        soundSaved(1);
    }

    @Test
    public void c_pauseKeyHideNotifyResumeAndSaveQuit() throws Exception {
        // Item 1 is New game, and state 10 is its level picker.
        choose(1, () -> state() == 10);
        play();
        // The left soft key during play opens the pause menu, state 2, and play stops.
        pressUntil(SOFT_L, () -> !(Boolean) get(C, "playing") && state() == 2);
        // Item 10 resumes play from the pause menu.
        choose(10, () -> (Boolean) get(C, "playing"));
        Phone.midlet().pauseApp();
        assertTrue((Boolean) get(C, "paused"));
        Phone.midlet().startApp();
        // startApp brings the game back to the pause menu rather than straight into play.
        waitFor(() -> !(Boolean) get(C, "playing") && state() == 2 && !(Boolean) get(C, "paused"), 3000);
        // Item 11 asks for confirmation before saving and quitting; Fire answers yes.
        choose(11, () -> (Boolean) get(C, "dialogOpen"));
        pressUntil(FIRE, () -> !(Boolean) get(C, "dialogOpen"));
        waitFor(() -> menus() && state() == 0, 10000);
        // A first byte of 1 in the saved game record marks a stored game.
        assertEquals(1, record("bDrabeRelGameState").readByte());
        // Sound is on: quitting plays the clip.
        assertEquals(0, getInt(C, "soundState"));
        Gem[] queue = (Gem[]) get(C, "queue");
        saved = new int[] {getInt(C, "level"), getInt(C, "score"), getInt(C, "dropsLeft"),
            getInt(C, "queueCount"), queue[0].type, queue[1].type};
    }

    @Test
    public void d_continueRestoresTheGame() {
        // With a saved game present, Continue (item 0) is first in the menu.
        assertEquals(0, ((int[]) get(C, "menuOrder"))[0]);
        int[] board = ((int[]) get(C, "board")).clone();
        // Board and counters are wiped so that only loading the saved record can bring them back;
        // the shorts match the field types.
        Arrays.fill((int[]) get(C, "board"), 0);
        set(C, "score", 12345);
        set(C, "dropsLeft", (short) 0);
        set(C, "queueCount", (short) 0);
        choose(0, () -> (Boolean) get(C, "menuDone"));
        // gamePhase 4 is the level intro a continued game opens on.
        waitFor(() -> (Boolean) get(C, "playing") && getInt(C, "gamePhase") == 4, 10000);
        Gem[] queue = (Gem[]) get(C, "queue");
        assertArrayEquals(saved, new int[] {getInt(C, "level"), getInt(C, "score"), getInt(C, "dropsLeft"),
            getInt(C, "queueCount"), queue[0].type, queue[1].type});
        assertArrayEquals(board, (int[]) get(C, "board"));
    }

    @Test
    public void e_gameOverNameByMultiTap() throws Exception {
        endGame();
        waitFor(() -> (Boolean) get(C, "promptMode"), 6000);
        Phone.pause(500);
        // 2 twice within a second gives B; Right ends the letter; 3 gives D.
        press('2');
        press('2');
        press(RIGHT);
        press('3');
        // Both letters must be in typed before Fire is pressed to confirm the name.
        waitFor(() -> "BD".equals(get(C, "typed")), 3000);
        pressUntil(FIRE, () -> !(Boolean) get(C, "promptMode"));
        table();
        assertEquals("BD " + getInt(C, "score"), first());
    }

    @Test
    public void f_resetScoresNoThenYesAndTable() throws Exception {
        // Item 6 opens the high scores menu (state 4), and item 7 there asks before resetting.
        choose(6, () -> state() == 4);
        choose(7, () -> (Boolean) get(C, "dialogOpen"));
        // Answering no leaves the table as it was, so the name from test e is still first.
        pressUntil(SOFT_L, () -> !(Boolean) get(C, "dialogOpen"));
        assertTrue(first().startsWith("BD "));
        choose(7, () -> (Boolean) get(C, "dialogOpen"));
        pressUntil(FIRE, () -> !(Boolean) get(C, "dialogOpen"));
        // The reset table starts with a default name and a score of 0.
        assertEquals("Player 0", first());
        // Item 8 shows the table, state 5.
        choose(8, () -> state() == 5);
        waitFor(() -> shown("1. Player"), 3000);
        pressUntil(SOFT_L, () -> state() == 4);
        pressUntil(SOFT_L, () -> getInt(C, "stackTop") == 0);
    }

    @Test
    public void g_scoreTyingTenthPlaceAsksNoName() throws Exception {
        choose(1, () -> state() == 10);
        endGame();
        // The reset table holds ten zero scores.
        set(C, "score", 0);
        // The wait ends on whichever comes first, the name prompt or the table, so the assertion
        // below can tell the two apart.
        waitFor(() -> (Boolean) get(C, "promptMode") || menus() && state() == 5, 8000);
        assertFalse((Boolean) get(C, "promptMode"));
        table();
        assertEquals("Player 0", first());
    }

    @Test
    public void h_helpAndAboutPagesLeftWithBack() {
        // Item 3 opens help (state 8), and item 16 opens a help page (state 7) that scrolls.
        choose(3, () -> state() == 8);
        choose(16, () -> state() == 7);
        waitFor(() -> getInt(C, "maxScroll") > 0, 3000);
        int max = getInt(C, "maxScroll");
        // The selection moves down to maxScroll and then back up to 0.
        pressUntil(DOWN, () -> getInt(C, "listSel") == max);
        pressUntil(UP, () -> getInt(C, "listSel") == 0);
        pressUntil(SOFT_L, () -> state() == 8);
        // Item 4 opens the about screen, state 3.
        choose(4, () -> state() == 3);
        waitFor(() -> shown("Version 1.0"), 3000);
        pressUntil(SOFT_L, () -> state() == 8);
        pressUntil(SOFT_L, () -> getInt(C, "stackTop") == 0);
    }

    @Test
    public void i_soundOffStopsTheClip() throws Exception {
        // The game over of the last game played the clip.
        assertEquals(0, getInt(C, "soundState"));
        // Selecting item 2 again turns sound off and stops the clip, so soundState returns to -1.
        choose(2, () -> getInt(C, "soundState") == -1);
        soundSaved(0);
    }

    @Test
    public void j_backAtRootExits() {
        // Back at the root menu exits, and the MIDlet's canvas field and the game thread are both
        // set to null.
        pressUntil(SOFT_L, () -> get(AltMidlet.class, "canvas") == null);
        assertNull(get(C, "gameThread"));
    }
}
