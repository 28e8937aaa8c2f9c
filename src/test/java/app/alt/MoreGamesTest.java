/*
 * Starts the MIDlet with jad properties that add the More games item (id 15) to the main menu.
 * Test a selects it and checks that the game keeps running, and test b leaves through Exit. Both
 * tests share the one MIDlet and run in name order.
 */
package app.alt;

import static app.alt.MenuTest.choose;
import static app.alt.MenuTest.pressUntil;
import static app.alt.MenuTest.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.waitFor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import phone.Phone;

/** More games, shown as the jad sets X-Mrg-GMG-URL, then Exit from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
    private static final Class<?> C = DrabeRelCanvas.class;

    @BeforeClass
    public static void toMainMenu() {
        Phone.start("app.alt.AltMidlet", "--propertiesjad", "src/test/resources/app/alt/more-games.jad");
        waitFor(() -> (Boolean) get(C, "dialogOpen") && getInt(C, "dialogOption") == 9, 20000);
        // Code -22 answers yes, so sound is on, and test b finds that stored in bropt.
        pressUntil(-22, () -> !(Boolean) get(C, "dialogOpen"));
        waitFor(() -> !(Boolean) get(C, "introShowing") && getInt(C, "stackTop") == 0, 20000);
    }

    @Test
    public void a_moreGamesRequestsTheUrlAndGoesOn() {
        // The list collects the text of emulator messages so the requested URL can be matched.
        List<String> shown = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, cause) -> shown.add(text));
        // Item 15 sits between help (3) and exit (5).
        assertArrayEquals(new int[] {1, 2, 6, 3, 15, 5},
                Arrays.copyOf((int[]) get(C, "menuOrder"), getInt(C, "itemCount")));
        // The canvas instance is kept to show later that the MIDlet was not started anew.
        Object canvas = get(C, "instance");
        // Headless serves the request at once (platformRequest returns false): no exit.
        choose(15, () -> shown.stream().anyMatch(s -> s.endsWith("http://127.0.0.1/")));
        Phone.pause(500);
        // The same MIDlet goes on (an exit would start it anew).
        assertSame(canvas, get(C, "instance"));
        assertTrue(((Thread) get(C, "gameThread")).isAlive());
    }

    @Test
    public void b_exitItemDestroysAndSavesOptions() throws Exception {
        // No record store exists yet, so the bropt record read below must have been written on
        // Exit.
        assertNull(RecordStore.listRecordStores());
        // Item 5 is Exit, which clears the MIDlet's canvas field and ends the game thread.
        choose(5, () -> get(AltMidlet.class, "canvas") == null);
        assertNull(get(C, "gameThread"));
        assertEquals(1, record("bropt").readByte());
    }
}
