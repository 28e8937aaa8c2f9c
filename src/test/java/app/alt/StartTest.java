package app.alt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.press;
import static phone.Phone.waitFor;

import java.util.Arrays;

import org.junit.Test;

import phone.Phone;

/** The start job: sound question, intro, main menu. */
public class StartTest {
    private static final Class<?> C = DrabeRelCanvas.class;

    @Test
    public void soundQuestionThenIntroThenMainMenu() {
        Phone.start("app.alt.AltMidlet");
        // The sound question is the dialog of item 9; the right soft key answers yes.
        waitFor(() -> (Boolean) get(C, "dialogOpen") && getInt(C, "dialogOption") == 9, 20000);
        Phone.pause(500);
        press(-22);
        assertEquals(1, ((byte[]) get(C, "options"))[0]);
        waitFor(() -> !(Boolean) get(C, "introShowing") && getInt(C, "stackTop") == 0, 20000);
        assertEquals(0, ((int[]) get(C, "stateStack"))[0]);
        int count = getInt(C, "itemCount");
        // New game, sound, high scores, help and exit; continue is hidden without a saved game,
        // and more games without X-Mrg-GMG-URL.
        int[] items = Arrays.copyOf((int[]) get(C, "menuOrder"), count);
        assertArrayEquals(new int[] {1, 2, 6, 3, 5}, items);
        assertTrue(((Thread) get(C, "gameThread")).isAlive());
    }
}
