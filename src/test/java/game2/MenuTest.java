package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.press;
import static phone.Phone.set;
import static phone.Phone.waitFor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

/** Options (sound), high scores and name entry, resets with their confirmation, achievements and
 *  text pages, in name order in one MIDlet run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final Class<?> C = GameScreen.class;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -21, SOFT_R = -22;

    @BeforeClass
    public static void toMainMenu() {
        Phone.start("game2.MainMidlet");
        toMenu();
    }

    /** Answers the sound question with yes and skips the intro. */
    static void toMenu() {
        waitFor(() -> (Boolean) get(C, "confirming") && getInt(C, "confirmItem") == 9, 20000);
        pressUntil(SOFT_R, () -> (Boolean) get(C, "introStarted"));
        pressUntil(SOFT_R, () -> screen() == 0 && !(Boolean) get(C, "inIntro"));
    }

    static int screen() {
        return getInt(C, "screenDepth") < 0 ? -1 : ((int[]) get(C, "screenStack"))[getInt(C, "screenDepth")];
    }

    static boolean flag(String name) {
        return (Boolean) get(C, name);
    }

    /** Presses the key until the condition holds: a press is lost when the game clears its keys
     *  while it sets up a screen. */
    static void pressUntil(int key, BooleanSupplier done) {
        Phone.pause(300);
        waitFor(() -> {
            if (done.getAsBoolean()) {
                return true;
            }
            press(key);
            for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
                Phone.pause(50);
            }
            return done.getAsBoolean();
        }, 20000);
    }

    /** Moves the cursor down to the item and selects it. */
    static void choose(int item, BooleanSupplier done) {
        waitFor(() -> {
            if (((int[]) get(C, "menuIds"))[getInt(C, "cursor")] == item) {
                return true;
            }
            press(DOWN);
            return false;
        }, 10000);
        pressUntil(FIRE, done);
    }

    /** Answers the yes/no dialog that the item opened. */
    static void confirm(int item, boolean yes) {
        waitFor(() -> flag("confirming") && getInt(C, "confirmItem") == item, 5000);
        pressUntil(yes ? SOFT_R : SOFT_L, () -> !flag("confirming"));
    }

    static byte[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** First place of a score table: name and score. */
    static String first(int table) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("a420" + table)));
        int score = in.readInt();
        in.skipBytes(49 * 4);
        return in.readUTF() + " " + score;
    }

    /** Waits for the stage of the mode to start, closing the dialogs shown before it. */
    static void play(int mode) {
        waitFor(() -> {
            if (flag("playing") && getInt(C, "playMode") == mode && getInt(C, "gameState") == 1
                    && !flag("dialogShown")) {
                return true;
            }
            if (flag("dialogShown") && flag("dialogClosable")) {
                press(FIRE);
            }
            return false;
        }, 30000);
    }

    /** From the main menu: the first arcade stage, lost with the score; its result is shown. */
    static void loseAStage(int score) {
        choose(17, () -> screen() == 7);
        choose(20, () -> flag("playing"));
        play(0);
        set(C, "playerScore", score);
        set(C, "timer", 1000);
        set(C, "gameState", (byte) 2);
        waitFor(() -> flag("dialogShown") && flag("dialogClosable"), 10000);
    }

    private static void turn(int key, int table) {
        pressUntil(key, () -> getInt(C, "scoreTable") == table);
    }

    private static boolean sound(int on) {
        return ((byte[]) get(C, "options"))[0] == on;
    }

    private static String text() {
        return (String) get(C, "savedText");
    }

    @Test
    public void a_soundOptionIsSavedAndStopsTheSound() throws Exception {
        choose(0, () -> screen() == 1);
        assertEquals(0, getInt(C, "currentSound"));   // the title music, on since the sound question
        choose(6, () -> sound(0));
        assertEquals(0, record("aropt")[0]);
        assertEquals(-1, getInt(C, "currentSound"));
        pressUntil(FIRE, () -> sound(1));
        assertEquals(1, record("aropt")[0]);
        pressUntil(SOFT_L, () -> screen() == 0);
    }

    @Test
    public void b_highScoreTablesTurnWithLeftAndRight() {
        choose(2, () -> screen() == 5);
        assertTrue(text().startsWith("1. Ada  300000\n"));
        turn(RIGHT, 1);
        turn(RIGHT, 2);
        assertTrue(text().startsWith("1. Ada  150000\n"));
        turn(RIGHT, 5);
        turn(LEFT, 2);
        turn(LEFT, 1);
        turn(LEFT, 0);
        turn(LEFT, 6);
        pressUntil(SOFT_L, () -> screen() == 0);
    }

    @Test
    public void c_aHighScoreAsksForANameAndShowsItsTable() throws Exception {
        // The stage is lost with a score that ranks first.
        loseAStage(777777);
        pressUntil(FIRE, () -> flag("inModal"));
        Phone.pause(1000);
        // Multi-tap: 4 4 4 (tapped quickly) gives I, 5 after it J; the left soft key deletes the
        // last letter.
        String[] typed = {"I", "IJ", "IJM", "IJ"};
        int[] keys = {52, 53, 54, SOFT_L};
        for (int i = 0; i < keys.length; i++) {
            String name = typed[i];
            for (int n = i == 0 ? 3 : 1; n > 0; n--) {
                Phone.midlet().getDisplayAccess().keyPressed(keys[i]);
                Phone.midlet().getDisplayAccess().keyReleased(keys[i]);
            }
            waitFor(() -> name.equals(get(C, "inputText")), 5000);
        }
        // The table of the mode played is shown (not the one looked at last), with the new name.
        pressUntil(FIRE, () -> screen() == 5);
        assertEquals(0, getInt(C, "scoreTable"));
        assertTrue(text().startsWith("1. IJ  777777\n"));
        assertEquals("IJ 777777", first(0));
        pressUntil(SOFT_L, () -> screen() == 0);
    }

    @Test
    public void d_resetScoresAsksFirst() throws Exception {
        choose(0, () -> screen() == 1);
        choose(7, () -> flag("confirming"));
        confirm(7, false);
        assertEquals("IJ 777777", first(0));
        pressUntil(FIRE, () -> flag("confirming"));
        confirm(7, true);
        assertEquals("Ada 300000", first(0));
        assertEquals("Ada 750000", first(6));
        // A score then ranks in the table of its own mode, not the last one reset.
        pressUntil(SOFT_L, () -> screen() == 0);
        loseAStage(200000);
        pressUntil(FIRE, () -> flag("inModal"));
        Phone.pause(1000);
        press(52);
        waitFor(() -> "G".equals(get(C, "inputText")), 5000);
        pressUntil(FIRE, () -> screen() == 5);
        assertTrue(text().contains("G  200000\n"));
        pressUntil(SOFT_L, () -> screen() == 0);
        choose(0, () -> screen() == 1);
    }

    @Test
    public void e_resetProgressAsksFirst() throws Exception {
        byte[] progress = (byte[]) get(C, "progressRecord");
        progress[48] = 50;
        choose(26, () -> flag("confirming"));
        confirm(26, false);
        assertEquals(50, progress[48]);
        pressUntil(FIRE, () -> flag("confirming"));
        confirm(26, true);
        assertEquals(0, progress[48]);
        assertEquals(0, record("acolsave")[48]);
        assertEquals(-1, record("acolsave")[64]);
        pressUntil(SOFT_L, () -> screen() == 0);
    }

    @Test
    public void f_achievementsAndTextPages() {
        choose(19, () -> screen() == 9);
        // The page shows one text per achievement, which names it.
        String[] strings = (String[]) get(C, "strings");
        assertTrue(((String) get(C, "label")).contains(strings[165]));
        pressUntil(LEFT, () -> getInt(C, "itemCursor") == 22);
        assertTrue(((String) get(C, "label")).contains(strings[187]));
        pressUntil(SOFT_L, () -> screen() == 0);
        // Help is paged with down and up; Back leaves it, and the about page too.
        choose(3, () -> screen() == 4);
        pressUntil(DOWN, () -> getInt(C, "textLine") > 0);
        pressUntil(UP, () -> getInt(C, "textLine") == 0);
        pressUntil(SOFT_L, () -> screen() == 0);
        // A tab in a page's text is laid out as a space.
        strings[112] = "About\tthis game";
        choose(4, () -> screen() == 3);
        waitFor(() -> flag("layoutReady") && ((String) get(C, "currentText")).startsWith(strings[112]), 5000);
        pressUntil(SOFT_L, () -> screen() == 0);
    }
}
