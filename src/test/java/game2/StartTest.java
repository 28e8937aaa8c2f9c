package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.press;
import static phone.Phone.waitFor;

import org.junit.Test;

import phone.Phone;

/** The start job: sound question, intro, main menu. */
public class StartTest {
    private static final Class<?> C = GameScreen.class;

    @Test
    public void soundQuestionThenIntroThenMainMenu() {
        Phone.start("game2.MainMidlet");
        // The sound question is the yes/no dialog of item 9; the right soft key answers yes.
        waitFor(() -> (Boolean) get(C, "confirming") && getInt(C, "confirmItem") == 9, 20000);
        Phone.pause(500);
        press(-22);
        assertEquals(1, ((byte[]) get(C, "options"))[0]);
        // The intro is set up, then skipped with the right soft key.
        waitFor(() -> (Boolean) get(C, "introStarted"), 20000);
        Phone.pause(500);
        press(-22);
        waitFor(() -> !(Boolean) get(C, "inIntro") && getInt(C, "screenDepth") == 0, 20000);
        assertEquals(0, ((int[]) get(C, "screenStack"))[0]);
        // Continue is hidden without a saved game, more games without X-Mrg-GMG-URL.
        short[] data = (short[]) get(C, "configShorts");
        String[] strings = (String[]) get(C, "strings");
        int[] ids = (int[]) get(C, "menuIds");
        String[] labels = new String[getInt(C, "entryCount")];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = strings[data[425 + (ids[i] << 2) + 3]];
        }
        assertArrayEquals(new String[] {"Campaign", "Arcade", "Options", "High scores",
            "Achievements", "Help", "About", "Exit"}, labels);
        assertTrue(((Thread) get(C, "gameThread")).isAlive());
    }
}
