package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.press;
import static phone.Phone.set;
import static phone.Phone.waitFor;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

/** From the campaign map: shop (-2), bonus-game select (-3), catch (-4), reels (-5), reveal (-6). */
public class ShopTest {
    private static final Class<?> C = GameScreen.class;

    @BeforeClass
    public static void toMap() {
        Phone.start("game2.MainMidlet");
        waitFor(() -> (Boolean) get(C, "confirming") && getInt(C, "confirmItem") == 9, 20000);
        Phone.pause(500);
        press(-22);
        waitFor(() -> (Boolean) get(C, "introStarted"), 20000);
        Phone.pause(500);
        press(-22);
        waitFor(() -> !(Boolean) get(C, "inIntro") && getInt(C, "screenDepth") == 0, 20000);
        Phone.pause(500);
        press(-5);
        waitFor(() -> (Boolean) get(C, "playing"), 20000);
        arrive(-1);
    }

    /** Waits for two more passes of the game loop (each pass clears menuIdle in play). */
    static void frames() {
        for (int i = 0; i < 2; i++) {
            set(C, "menuIdle", true);
            waitFor(() -> !(Boolean) get(C, "menuIdle"), 20000);
        }
    }

    /** Waits for a dialog of mode `mode` that may be closed, then closes it with fire. */
    static void dismiss(int mode) {
        waitFor(() -> getInt(C, "playMode") == mode && (Boolean) get(C, "dialogShown")
                && (Boolean) get(C, "dialogClosable"), 20000);
        Phone.pause(500);
        press(-5);
        Phone.pause(700);
    }

    static byte[] progress() {
        return (byte[]) get(C, "progressRecord");
    }

    static byte[] saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("acolsave", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Walks left from slot `slot` + 1 and enters the slot with fire. */
    static void enter(int slot) {
        set(C, "cursorSlot", (byte) (slot + 1));
        Phone.pause(300);
        press(-3);
        assertEquals(slot, getInt(C, "cursorSlot"));
        arrive(-1);
        press(-5);
    }

    /** Waits for the mode and its first frames; the hints and messages there are closed. */
    static void arrive(int mode) {
        waitFor(() -> getInt(C, "playMode") == mode, 20000);
        frames();
        while ((Boolean) get(C, "dialogShown")) {
            dismiss(mode);
            frames();
        }
    }

    @Test
    public void buyAnItemThenLeave() throws Exception {
        progress()[48] = 20;
        enter(4);
        arrive(-2);
        press(-5);
        waitFor(() -> progress()[49] == 1, 5000);
        assertEquals(16, progress()[48]);
        assertEquals(16, saved()[48]);
        assertEquals(1, saved()[49]);
        press(-21);
        arrive(-1);
    }

    /** The unlocks of the last land are kept when the shop is left. */
    @Test
    public void unlockIsSavedOnLeaving() throws Exception {
        progress()[11] = 1;
        progress()[23] = 1;
        progress()[35] = 1;
        progress()[48] = 50;
        enter(40);
        arrive(-2);
        press(-3);
        press(-3);
        press(-5);
        assertEquals(20, progress()[48]);
        assertEquals(0, progress()[66]);
        assertEquals(-1, saved()[66]);
        press(-21);
        arrive(-1);
        assertEquals(0, saved()[66]);
    }

    /** From the map to bonus game `game` (0 catch, 1 reels, 2 reveal): its slot, left/right, fire. */
    static void startGame(int game) {
        progress()[11] = 1;
        progress()[23] = 1;
        progress()[48] = 20;
        enter(7);
        arrive(-3);
        while (getInt(C, "itemCursor") != game) {
            press(-4);
        }
        press(-5);
        arrive(-4 - game);
    }

    /** Back in the bonus-game select after a game: the coins and the games won, both saved. */
    static void leave(int coins, int won) throws Exception {
        arrive(-3);
        assertEquals(coins, progress()[48]);
        assertEquals(coins, saved()[48]);
        assertEquals(won, saved()[60 + getInt(C, "itemCursor")]);
        waitFor(() -> !(Boolean) get(C, "rewarding"), 5000);
        press(-21);
        arrive(-1);
    }

    /** Reels: fire stops each reel; three equal symbols win. */
    @Test
    public void winTheReels() throws Exception {
        startGame(1);
        byte[] reels = (byte[]) get(C, "choices");
        for (int slot = 0; slot < 3; slot++) {
            final int s = slot;
            waitFor(() -> reels[s] == reels[0], 10000);
            Phone.midlet().getDisplayAccess().keyPressed(-5);
            waitFor(() -> getInt(C, "comboCount2") > s, 2000);
            Phone.midlet().getDisplayAccess().keyReleased(-5);
        }
        dismiss(-5);
        leave(20 - 5 + 10, 1);
    }

    /** Reveal: the arrows shown are repeated with the arrow keys. */
    @Test
    public void winTheReveal() throws Exception {
        startGame(2);
        byte[] arrows = (byte[]) get(C, "choices");
        dismiss(-6);
        int[] keys = {-1, -4, -2, -3};
        for (byte a : arrows) {
            press(keys[a]);
        }
        dismiss(-6);
        leave(20 - 8 + 15, 1);
    }

    /** Catch: the tray is steered under the falling gem; the last catch needed wins. */
    @Test
    public void winTheCatch() throws Exception {
        startGame(0);
        set(C, "catchesLeft", 1);
        waitFor(() -> getInt(C, "dropCount") > 0, 5000);
        int x = ((int[]) get(C, "dropX"))[0];
        int key = getInt(C, "comboCount2") > x ? -3 : -4;
        Phone.midlet().getDisplayAccess().keyPressed(key);
        waitFor(() -> Math.abs(getInt(C, "comboCount2") - x) < 4000, 3000);
        Phone.midlet().getDisplayAccess().keyReleased(key);
        dismiss(-4);
        leave(20 - 3 + 6, 1);
    }

    /** A caught gem leaves the other nine in place; the first gem missed loses the game. */
    @Test
    public void catchOneOfTenThenMiss() throws Exception {
        startGame(0);
        int won = progress()[60];
        set(C, "remainingDrops", 0);
        int[] x = (int[]) get(C, "dropX");
        int[] y = (int[]) get(C, "dropY");
        for (int i = 0; i < 10; i++) {
            x[i] = i == 3 ? getInt(C, "comboCount2") : 2000 + 1000 * i;
            y[i] = i == 3 ? 62000 : -20000;
        }
        set(C, "dropCount", (byte) 10);
        waitFor(() -> getInt(C, "dropCount") == 9, 2000);
        assertArrayEquals(new int[] {2000, 3000, 4000, 6000, 7000, 8000, 9000, 10000, 11000},
            Arrays.copyOf(x, 9));
        dismiss(-4);
        leave(17, won);
    }
}
