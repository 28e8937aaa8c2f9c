package game2;

import static org.junit.Assert.assertEquals;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.press;
import static phone.Phone.set;
import static phone.Phone.waitFor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import phone.Phone;

/** Continue (item 18): shown once an arcade game is saved, it resumes that game. */
public class ContinueTest {
    private static final Class<?> C = GameScreen.class;

    static String[] menu() {
        short[] data = (short[]) get(C, "configShorts");
        String[] strings = (String[]) get(C, "strings");
        int[] ids = (int[]) get(C, "menuIds");
        String[] labels = new String[getInt(C, "entryCount")];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = strings[data[425 + (ids[i] << 2) + 3]];
        }
        return labels;
    }

    /** Moves the menu cursor down to the item labelled `label` and selects it with fire. */
    static void choose(String label) {
        Phone.pause(500);
        for (int i = Arrays.asList(menu()).indexOf(label); i > 0; i--) {
            press(-2);
        }
        press(-5);
    }

    /** Closes the dialogs of the game with fire until it plays. */
    static void play() {
        waitFor(() -> getInt(C, "playMode") >= 0 && (Boolean) get(C, "playing"), 20000);
        Phone.pause(500);
        while ((Boolean) get(C, "dialogShown")) {
            waitFor(() -> (Boolean) get(C, "dialogClosable"), 20000);
            Phone.pause(300);
            press(-5);
            Phone.pause(700);
        }
    }

    @Test
    public void continueResumesTheSavedArcadeGame() throws Exception {
        Phone.start("game2.MainMidlet");
        waitFor(() -> (Boolean) get(C, "confirming") && getInt(C, "confirmItem") == 9, 20000);
        Phone.pause(500);
        press(-22);
        waitFor(() -> (Boolean) get(C, "introStarted"), 20000);
        Phone.pause(500);
        press(-22);
        waitFor(() -> !(Boolean) get(C, "inIntro") && getInt(C, "screenDepth") == 0, 20000);
        // Arcade, Classic: its first stage starts at once.
        choose("Arcade");
        choose("Classic");
        play();
        // The last row of the stage is reached; the stage is cleared and the game saved.
        waitFor(() -> getInt(C, "gameState") == 1, 5000);
        set(C, "rowsLeft", 0);
        set(C, "timer", 1);
        waitFor(() -> getInt(C, "gameState") == 2 && (Boolean) get(C, "dialogShown"), 5000);
        play();
        waitFor(() -> getInt(C, "stageIndex") == 1, 5000);
        int score = getInt(C, "playerScore");
        RecordStore rs = RecordStore.openRecordStore("aropt", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        in.skipBytes(2);
        assertEquals(1, in.readByte());
        assertEquals(0, in.readByte());
        assertEquals(score, in.readInt());
        // Pause, Quit game, yes: the main menu now offers Continue.
        Phone.pause(500);
        press(-21);
        choose("Quit game");
        Phone.pause(500);
        press(-22);
        waitFor(() -> !(Boolean) get(C, "playing") && getInt(C, "screenDepth") == 0, 5000);
        assertEquals("Continue", menu()[2]);
        // As after a new start of the phone, then Continue: stage 2 with the saved score.
        set(C, "stageIndex", (byte) 0);
        set(C, "playerScore", 0);
        choose("Continue");
        play();
        assertEquals(1, getInt(C, "stageIndex"));
        assertEquals(score, getInt(C, "playerScore"));
        assertEquals(0, getInt(C, "playMode"));
    }
}
