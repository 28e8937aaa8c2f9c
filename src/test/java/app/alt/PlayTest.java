package app.alt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.press;
import static phone.Phone.set;
import static phone.Phone.waitFor;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

/** New game and play, one game carried on from method to method in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static final Class<?> C = DrabeRelCanvas.class;
    private static final int LEFT = -3, RIGHT = -4, UP = -1, FIRE = -5, SOFT_L = -21, SOFT_R = -22;

    @BeforeClass
    public static void toMainMenu() {
        Phone.start("app.alt.AltMidlet");
        waitFor(() -> (Boolean) get(C, "dialogOpen") && getInt(C, "dialogOption") == 9, 20000);
        pressUntil(SOFT_L, () -> !(Boolean) get(C, "dialogOpen"));
        waitFor(() -> !(Boolean) get(C, "introShowing") && getInt(C, "stackTop") == 0, 20000);
    }

    /**
     * Presses a key until its effect shows. The game loop empties its key buffer when it has set
     * up a new screen, so a press that comes first, on a busy machine, is lost.
     */
    private static void pressUntil(int code, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("no effect of key " + code, i < 10);
            press(code);
            long end = System.currentTimeMillis() + 1500;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                Phone.pause(50);
            }
        }
    }

    /** Waits for a field to reach a value: the game thread reads keys on its next frame. */
    private static void expect(String field, int value) {
        waitFor(() -> getInt(C, field) == value, 8000);
    }

    private static int phase() {
        return getInt(C, "gamePhase");
    }

    /** The menu state on top of the stack; -1 while a screen is being set up. */
    private static int state() {
        int top = getInt(C, "stackTop");
        return top < 0 ? -1 : ((int[]) get(C, "stateStack"))[top];
    }

    private static Gem[] queue() {
        return (Gem[]) get(C, "queue");
    }

    private static int[] board() {
        return (int[]) get(C, "board");
    }

    private static int top(int column) {
        return ((int[]) get(C, "columnTop"))[column];
    }

    /** Holds a key down until the cursor reaches the column. */
    private static void hold(int code, int column) {
        Phone.midlet().getDisplayAccess().keyPressed(code);
        expect("cursorColumn", column);
        Phone.midlet().getDisplayAccess().keyReleased(code);
    }

    /** Dismisses the level intro with fire. */
    private static void play() {
        waitFor(() -> (Boolean) get(C, "playing") && phase() == 4, 20000);
        pressUntil(FIRE, () -> phase() != 4);
    }

    /** Presses fire until the front gem has dropped (it drops once it is under the cursor). */
    private static void drop() {
        int left = getInt(C, "dropsLeft");
        pressUntil(FIRE, () -> getInt(C, "dropsLeft") < left);
    }

    /** From play: pause key, "Save and quit" (last item, Up wraps to it), yes; then Continue. */
    private static void saveQuitContinue(boolean pauseKey) {
        if (pauseKey) {
            press(SOFT_L);
        }
        waitFor(() -> !(Boolean) get(C, "playing") && state() == 2, 5000);
        pressUntil(UP, () -> getInt(C, "selection") == 3);
        pressUntil(FIRE, () -> (Boolean) get(C, "dialogOpen"));
        press(FIRE);
        waitFor(() -> !(Boolean) get(C, "gameStarted") && getInt(C, "stackTop") == 0
                && state() == 0, 10000);
        assertEquals(0, ((int[]) get(C, "menuOrder"))[0]);
        // A fresh start of the phone begins with every static field at zero.
        set(C, "dropsTotal", (short) 0);
        pressUntil(FIRE, () -> (Boolean) get(C, "playing"));
        play();
    }

    @Test
    public void a_newGameFromLevelPicker() {
        ((byte[]) get(C, "options"))[2] = 2;
        pressUntil(FIRE, () -> state() == 10);
        expect("level", 2);
        int[] keys = {RIGHT, RIGHT, LEFT, LEFT};
        int[] levels = {1, 2, 1, 2};
        for (int i = 0; i < 4; i++) {
            int level = levels[i];
            pressUntil(keys[i], () -> getInt(C, "level") == level);
        }
        pressUntil(FIRE, () -> (Boolean) get(C, "playing"));
        play();
        expect("gamePhase", 1);
        assertEquals(50, getInt(C, "dropsLeft"));
        assertEquals(3800, getInt(C, "dropInterval"));
    }

    @Test
    public void b_moveSwapDropAndMatch() {
        // A held key moves the cursor on every 200 ms, to the edge of the board.
        hold(RIGHT, 5);
        hold(LEFT, 0);
        queue()[0].type = 4;
        queue()[1].type = 5;
        press(UP);
        waitFor(() -> queue()[0].type == 5 && queue()[1].type == 4, 5000);
        press(SOFT_R);
        waitFor(() -> queue()[0].type == 4 && queue()[1].type == 5, 5000);
        // Two gems of the type on top of column 0 make at least three of a kind there.
        int top = top(0);
        int type = board()[top * 6];
        queue()[0].type = type;
        queue()[1].type = type;
        int score = getInt(C, "score");
        drop();
        drop();
        waitFor(() -> getInt(C, "score") >= score + 80 + 2 && top(0) >= top, 10000);
    }

    @Test
    public void c_lastDropLevelBonusNextLevel() throws Exception {
        set(C, "dropsLeft", (short) 1);
        int score = getInt(C, "score");
        drop();
        waitFor(() -> phase() == 2, 10000);
        waitFor(() -> getInt(C, "level") == 3 && phase() == 4, 10000);
        assertTrue(getInt(C, "score") >= score + 2000);
        assertEquals(60, getInt(C, "dropsLeft"));
        RecordStore rs = RecordStore.openRecordStore("bropt", false);
        assertEquals(3, rs.getRecord(1)[2]);
        rs.closeRecordStore();
    }

    @Test
    public void d_continueKeepsDropsTotal() {
        set(C, "dropsLeft", (short) 21);
        play();
        saveQuitContinue(true);
        assertEquals(60, getInt(C, "dropsTotal"));
        drop();
        // At a third of the level's drops left, the drops come faster.
        expect("dropInterval", 3600 * 7 / 10);
    }

    @Test
    public void e_continueAfterLastDropEndsLevel() {
        set(C, "dropsLeft", (short) 1);
        drop();
        // Hidden (a call comes in) in the last-gems phase, or in the level bonus that follows it.
        waitFor(() -> phase() == 5 || phase() == 2, 5000);
        DrabeRelCanvas canvas = (DrabeRelCanvas) get(C, "instance");
        canvas.hideNotify();
        canvas.showNotify();
        saveQuitContinue(false);
        waitFor(() -> getInt(C, "level") == 4 && phase() == 4, 20000);
    }

    @Test
    public void f_bonusLevelFlashingGems() {
        play();
        set(C, "level", (byte) 9);
        set(C, "dropsLeft", (short) 1);
        drop();
        play();
        assertEquals(10, getInt(C, "level"));
        assertEquals(11, board()[7 * 6]);
        assertEquals(2, queue()[0].type);
        int column = getInt(C, "cursorColumn");
        int type = board()[top(column) * 6 + column];
        long count = Arrays.stream(board()).filter(t -> t == type).count();
        int score = getInt(C, "score");
        drop();
        // The flashing gem clears every gem of the type it lands on.
        waitFor(() -> Arrays.stream(board()).noneMatch(t -> t == type)
                && getInt(C, "score") >= score + 240 * count, 10000);
    }

    @Test
    public void g_fullColumnEndsGame() throws Exception {
        // No automatic drop while the board settles and the column is filled to the top.
        set(C, "autoDrop", false);
        waitFor(() -> getInt(C, "fallingCount") == 0
                && Arrays.stream(board()).noneMatch(t -> t >= 29), 10000);
        int column = getInt(C, "cursorColumn");
        for (int r = 0; r < top(column); r++) {
            board()[r * 6 + column] = 12 + r % 2;
        }
        ((int[]) get(C, "columnTop"))[column] = 0;
        drop();
        waitFor(() -> phase() == 3, 5000);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("bDrabeRelGameState"));
        waitFor(() -> (Boolean) get(C, "promptMode"), 10000);
        pressUntil(FIRE, () -> !(Boolean) get(C, "promptMode"));
        waitFor(() -> !(Boolean) get(C, "playing") && state() == 5, 5000);
    }
}
