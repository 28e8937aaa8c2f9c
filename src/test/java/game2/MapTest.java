/*
 * Tests the campaign map by reading and writing GameScreen fields through Phone.get and Phone.set,
 * after toMap has run once for the class. Both tests share that one MIDlet run and the live
 * progressRecord array, in which a slot's byte is 1 once it is done and index 48 holds the coins.
 * saved reads record 1 of a record store, so the tests can check that the same bytes reached
 * acolsave.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.press;
import static phone.Phone.set;
import static phone.Phone.waitFor;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

/** The campaign map: walk between slots, play a stage, open a gate; progress in "acolsave". */
public class MapTest {
    private static final Class<?> C = GameScreen.class;

    static byte[] progress() {
        return (byte[]) get(C, "progressRecord");
    }

    static byte[] saved(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String dialog() {
        return String.valueOf(get(C, "savedText"));
    }

    @BeforeClass
    public static void toMap() {
        BoardTest.toMenu();
        press(-5);
        BoardTest.arrive(-1);
    }

    static void walk(int key, int slot) {
        BoardTest.key(key, () -> getInt(C, "cursorSlot") == slot);
    }

    /** Slot 3 is stage 3 of Classic; a miss and a match there, survived, mark it done. */
    @Test
    public void walkToAStageWinItAndReturn() {
        set(C, "cursorSlot", (byte) 0);
        walk(-4, 1);
        walk(-3, 0);
        walk(-4, 1);
        walk(-4, 2);
        walk(-4, 3);
        // Coins before the stage; clearing it must add exactly 3, as checked after the return to
        // the map.
        int coins = progress()[48];
        press(-5);
        BoardTest.play(0);
        assertEquals(2, getInt(C, "stageIndex"));
        BoardTest.lay(0, 1, 2, 0, 1, 2, 0, 1);
        BoardTest.types()[BoardTest.cells()[72]] = 5;
        BoardTest.cursor(0, 9);
        // Fire at cursor (0, 9) must count a failure and fire at (4, 9) a move; one match out of
        // two tries is what the result dialog must report as Matches: 50%.
        BoardTest.key(-5, () -> getInt(C, "failures") == 1);
        BoardTest.cursor(4, 9);
        BoardTest.key(-5, () -> getInt(C, "moveCount") == 1);
        set(C, "rowsLeft", 0);
        set(C, "timer", 1);
        waitFor(() -> getInt(C, "finishStep") == 1, 20000);
        assertTrue(dialog(), dialog().startsWith("Stage cleared!") && dialog().contains("Matches: 50%"));
        press(-5);
        // Leaving the result goes back to the map (playMode -1) with the cursor moved on from slot
        // 3 to slot 4.
        waitFor(() -> getInt(C, "playMode") == -1 && getInt(C, "cursorSlot") == 4, 20000);
        assertEquals(1, progress()[3]);
        assertEquals(coins + 3, progress()[48]);
        assertEquals(1, saved("acolsave")[3]);
        BoardTest.dismiss();
    }

    /** The first gate stops the walk; it opens for 6 stars, and the walk goes on past it. */
    @Test
    public void gateOpensWithEnoughStars() {
        BoardTest.dismiss();
        // Five stars from slots 0, 1, 2, 3 and 5, one short of the six the first gate needs, as
        // the next dialog states.
        for (int slot : new int[] {0, 1, 2, 3, 5}) {
            progress()[slot] = 1;
        }
        set(C, "cursorSlot", (byte) 10);
        walk(-4, 11);
        // Right from slot 11 must not move: a second later the cursor is still on the gate.
        press(-4);
        Phone.pause(1000);
        assertEquals(11, getInt(C, "cursorSlot"));
        BoardTest.key(-5, () -> dialog().equals("You need 1 more stars to open this gate."));
        BoardTest.dismiss();
        progress()[6] = 1;
        BoardTest.key(-3, () -> dialog().equals("You have enough stars to open the next gate!"));
        BoardTest.dismiss();
        walk(-4, 11);
        press(-5);
        waitFor(() -> getInt(C, "cursorSlot") == 12, 20000);
        assertEquals(1, progress()[11]);
        assertEquals(23, getInt(C, "lastSlot"));
        // The gate's save is polled rather than read at once, as the store may be written some
        // time after the cursor has moved.
        waitFor(() -> saved("acolsave")[11] == 1, 10000);
        BoardTest.dismiss();
    }
}
