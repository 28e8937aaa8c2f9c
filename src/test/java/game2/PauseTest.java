/*
 * Opens the pause menu in three tests run in name order on one MIDlet run, each starting where the
 * one before ended. Test a pauses and resumes the first stage, b pauses through pauseApp and
 * startApp and goes back to the map, and c pauses on the map and quits to the main menu.
 */
package game2;

import static game2.MenuTest.FIRE;
import static game2.MenuTest.SOFT_L;
import static game2.MenuTest.choose;
import static game2.MenuTest.confirm;
import static game2.MenuTest.flag;
import static game2.MenuTest.pressUntil;
import static game2.MenuTest.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.waitFor;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.Phone;

/** The pause menu, opened by the back key or hideNotify: resume, back to the map, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    private static final Class<?> C = GameScreen.class;

    @BeforeClass
    public static void toFirstStage() {
        Phone.start("game2.MainMidlet");
        MenuTest.toMenu();
        choose(1, () -> flag("playing"));
        // The map's hint is closed, then fire enters the first stage.
        waitFor(() -> getInt(C, "playMode") == -1 && flag("dialogShown"), 20000);
        pressUntil(FIRE, () -> !flag("dialogShown"));
        pressUntil(FIRE, () -> getInt(C, "playMode") == 0);
        MenuTest.play(0);
    }

    /**
     * Paused means screen 2 is on top of the screen stack while the game is not playing.
     */
    private static boolean paused() {
        return screen() == 2 && !flag("playing");
    }

    private static int[] items() {
        return Arrays.copyOf((int[]) get(C, "menuIds"), getInt(C, "entryCount"));
    }

    @Test
    public void a_backKeyPausesAndResumeGoesOn() {
        pressUntil(SOFT_L, PauseTest::paused);
        // In a stage the menu has five items; on the map, item 16 (back to the map) is left out,
        // as the assertion in test c shows.
        assertArrayEquals(new int[] {10, 16, 6, 3, 11}, items());
        choose(10, () -> flag("playing"));
        assertEquals(0, getInt(C, "playMode"));
        assertEquals(1, getInt(C, "gameState"));
    }

    @Test
    public void b_hideNotifyPausesThenBackToTheMap() throws Exception {
        // Hiding and showing the MIDlet must leave the game paused with its sound stopped
        // (currentSound -1).
        Phone.midlet().pauseApp();
        Phone.midlet().startApp();
        waitFor(PauseTest::paused, 5000);
        assertEquals(-1, getInt(C, "currentSound"));
        choose(16, () -> flag("confirming"));
        confirm(16, true);
        waitFor(() -> flag("playing") && getInt(C, "playMode") == -1, 5000);
    }

    @Test
    public void c_quitFromTheMapToTheMainMenu() {
        pressUntil(SOFT_L, PauseTest::paused);
        assertArrayEquals(new int[] {10, 6, 3, 11}, items());
        choose(11, () -> flag("confirming"));
        confirm(11, true);
        waitFor(() -> screen() == 0 && !flag("playing"), 5000);
    }
}
