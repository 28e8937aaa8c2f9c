package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.press;
import static phone.Phone.set;
import static phone.Phone.waitFor;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

/** Play on the 8x10 board, in the first campaign stage (Classic) with its row clock held. */
public class BoardTest {
    private static final Class<?> C = GameScreen.class;

    /** Main menu, shown after the sound question and the intro. */
    static void toMenu() {
        Phone.start("game2.MainMidlet");
        waitFor(() -> (Boolean) get(C, "confirming") && getInt(C, "confirmItem") == 9, 20000);
        Phone.pause(500);
        press(-22);
        waitFor(() -> (Boolean) get(C, "introStarted"), 20000);
        Phone.pause(500);
        press(-22);
        waitFor(() -> !(Boolean) get(C, "inIntro") && getInt(C, "screenDepth") == 0, 20000);
        Phone.pause(500);
    }

    /** Closes the dialogs (hints, results) with fire. */
    static void dismiss() {
        Phone.pause(500);
        while ((Boolean) get(C, "dialogShown")) {
            press(-5);
            Phone.pause(800);
        }
    }

    /** Waits for mode `mode` (-1 the map, 0-5 a stage) to be set up, closing its hints. */
    static void arrive(int mode) {
        waitFor(() -> getInt(C, "playMode") == mode && (Boolean) get(C, "playing"), 20000);
        dismiss();
    }

    static void play(int mode) {
        arrive(mode);
        waitFor(() -> getInt(C, "gameState") == 1, 20000);
    }

    /**
     * Taps a key (pressed and released within one frame, so the held-key repeat stays out) and
     * waits until `done` holds: the game clock runs slow on a busy host.
     */
    static void key(int code, BooleanSupplier done) {
        Phone.midlet().getDisplayAccess().keyPressed(code);
        Phone.midlet().getDisplayAccess().keyReleased(code);
        waitFor(done, 10000);
    }

    /** Lays rows 7-9 out, column c in colour colours[c], with the game loop parked. */
    static void lay(int... colours) {
        set(C, "paused", true);
        Phone.pause(300);
        byte[] cells = cells();
        byte[] flags = (byte[]) get(C, "blockFlags");
        int[] x = (int[]) get(C, "blockX");
        int[] y = (int[]) get(C, "blockY");
        Arrays.fill(cells, (byte) -1);
        byte n = 0;
        for (int cell = 56; cell < 80; cell++, n++) {
            types()[n] = (byte) colours[cell % 8];
            flags[n] = 0;
            x[n] = cell % 8 << 12;
            y[n] = cell / 8 << 12;
            cells[cell] = n;
        }
        set(C, "blockCount", n);
        set(C, "timer", 1000000);
        set(C, "blastTimer", 0);
        set(C, "paused", false);
        Phone.pause(300);
    }

    static byte[] cells() {
        return (byte[]) get(C, "boardCells");
    }

    static byte[] types() {
        return (byte[]) get(C, "blockTypes");
    }

    static void cursor(int col, int row) {
        set(C, "cursorCol", (byte) col);
        set(C, "cursorRow", (byte) row);
    }

    static int score() {
        return getInt(C, "playerScore");
    }

    @BeforeClass
    public static void toStage() {
        toMenu();
        press(-5);
        arrive(-1);
        press(-5);
        play(0);
    }

    @Test
    public void cursorMovesWithArrowsAndDiagonalsAndWraps() {
        lay(0, 1, 2, 0, 1, 2, 0, 1);
        cursor(4, 9);
        int[][] moves = {{49, 3, 8}, {51, 4, 7}, {57, 5, 8}, {55, 4, 9}, {-2, 4, 0}, {-1, 4, 9}, {-4, 5, 9},
            {-4, 6, 9}, {-4, 7, 9}, {-4, 0, 9}};
        for (int[] m : moves) {
            key(m[0], () -> getInt(C, "cursorCol") == m[1] && getInt(C, "cursorRow") == m[2]);
        }
    }

    /** Three of a colour score (1+2+3)*10; the right half then slides left to close the gap. */
    @Test
    public void fireClearsAGroupAndTheBoardCloses() {
        lay(0, 1, 2, 0, 1, 2, 0, 1);
        cursor(4, 9);
        int before = score();
        int moves = getInt(C, "moveCount");
        key(-5, () -> score() == before + 60);
        assertEquals(21, getInt(C, "blockCount"));
        assertEquals(moves + 1, getInt(C, "moveCount"));
        waitFor(() -> cells()[79] == -1 && cells()[76] > -1, 10000);
        assertEquals(2, types()[cells()[76]]);
    }

    /** A lone gem is a miss: counted, the board untouched. */
    @Test
    public void aLoneGemIsAMiss() {
        lay(0, 1, 2, 0, 1, 2, 0, 1);
        types()[cells()[76]] = 5;
        cursor(4, 9);
        int failures = getInt(C, "failures");
        int before = score();
        key(-5, () -> getInt(C, "failures") == failures + 1);
        assertEquals(24, getInt(C, "blockCount"));
        assertEquals(before, score());
    }

    /** The right soft key picks an item; a colour bomb goes off at once, a row blast is aimed. */
    @Test
    public void itemsArePickedAndAimed() {
        lay(0, 1, 2, 0, 1, 2, 0, 1);
        byte[] progress = (byte[]) get(C, "progressRecord");
        progress[49] = 1;
        progress[49 + 7] = 1;
        cursor(4, 9);
        key(-22, () -> getInt(C, "itemStep") == 1 && getInt(C, "itemCursor") == 0);
        key(-4, () -> getInt(C, "itemCursor") == 7);
        key(-3, () -> getInt(C, "itemCursor") == 0);
        key(-5, () -> getInt(C, "blockCount") == 24 - 9 - 1);
        for (int cell = 0; cell < 80; cell++) {
            assertTrue(cells()[cell] == -1 || types()[cells()[cell]] != 0);
        }
        assertEquals(0, progress[49]);
        lay(0, 1, 2, 0, 1, 2, 0, 1);
        cursor(4, 9);
        key(-22, () -> getInt(C, "itemStep") == 1 && getInt(C, "itemCursor") == 7);
        key(-5, () -> getInt(C, "itemStep") == 2 && types()[cells()[76]] == 6 + 7);
        key(-1, () -> types()[cells()[68]] == 6 + 7);
        assertEquals(1, types()[cells()[76]]);
        key(-5, () -> getInt(C, "blockCount") == 16);
        assertEquals(0, getInt(C, "itemStep"));
        assertEquals(0, progress[49 + 7]);
    }

    /** One group of all 24: the chain sum (300 * 10), the 1000 bonus, sparkles of its colour. */
    @Test
    public void clearingTheBoardPaysTheBonus() {
        lay(1, 1, 1, 1, 1, 1, 1, 1);
        cursor(4, 8);
        key(-2, () -> getInt(C, "matchedCount") == 24);
        int before = score();
        key(-5, () -> score() == before + 3000 + 1000);
        assertEquals(0, getInt(C, "blockCount"));
        byte[] kinds = (byte[]) get(C, "particleType");
        int sparkles = 0;
        for (int i = 0; i < getInt(C, "particleCount"); i++) {
            sparkles += kinds[i] == 11 ? 1 : 0;
        }
        assertTrue(sparkles > 0);
    }

    /** 0 (or #) pushes the next row at once, which counts as one of the rows to survive. */
    @Test
    public void zeroPushesARow() {
        lay(0, 1, 2, 0, 1, 2, 0, 1);
        int rows = getInt(C, "rowsLeft");
        key(48, () -> getInt(C, "blockCount") == 32);
        assertEquals(rows - 1, getInt(C, "rowsLeft"));
        assertTrue(cells()[56 - 8] > -1);
    }
}
