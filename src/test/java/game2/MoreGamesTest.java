/*
 * Starts the MIDlet with a jad that sets X-Mrg-GMG-URL, which adds item 15 to the main menu. In
 * name order, it checks that choosing that item hands the URL to the platform without ending the
 * game, and that Exit then destroys the MIDlet and writes the options store.
 */
package game2;

import static game2.MenuTest.choose;
import static game2.MenuTest.flag;
import static game2.MenuTest.record;
import static game2.MenuTest.screen;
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
    private static final Class<?> C = GameScreen.class;

    @BeforeClass
    public static void toMainMenu() {
        Phone.start("game2.MainMidlet", "--propertiesjad", "src/test/resources/game2/more-games.jad");
        MenuTest.toMenu();
    }

    @Test
    public void a_moreGamesRequestsTheUrlAndGoesOn() {
        // Texts the emulator reports through Message; the copy-on-write list lets the listener add
        // while the waiting condition streams over it.
        List<String> shown = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, cause) -> shown.add(text));
        assertArrayEquals(new int[] {1, 17, 0, 2, 19, 3, 15, 4, 5},
                Arrays.copyOf((int[]) get(C, "menuIds"), getInt(C, "entryCount")));
        Object canvas = get(C, "instance");
        // Headless serves the request at once (platformRequest returns false): the game goes on.
        choose(15, () -> shown.stream().anyMatch(s -> s.endsWith("http://127.0.0.1/")));
        Phone.pause(1000);
        // The same canvas object and a live game thread show that the request neither restarted
        // nor stopped the game.
        assertSame(canvas, get(C, "instance"));
        assertTrue(((Thread) get(C, "gameThread")).isAlive());
        assertEquals(0, screen());
    }

    @Test
    public void b_exitDestroysAndSavesOptions() throws Exception {
        // Deleting aropt first means the final check passes only if exit writes the options anew.
        RecordStore.deleteRecordStore("aropt");
        choose(5, () -> flag("confirming") && getInt(C, "confirmItem") == 5);
        // Yes: the MIDlet is gone before the key could be released.
        waitFor(() -> {
            // Only the press is sent, and again on each pass while the dialog stays, since a press
            // can be lost; the MIDlet is gone before a release could be delivered.
            if (flag("confirming")) {
                Phone.midlet().getDisplayAccess().keyPressed(MenuTest.SOFT_R);
            }
            Phone.pause(1000);
            return get(C, "gameThread") == null;
        }, 10000);
        assertNull(get(MainMidlet.class, "canvas"));
        assertEquals(1, record("aropt")[0]);
    }
}
