/*
 * Plays an arcade mode from the main menu through its stage select into a Puzzle stage, then
 * checks moves, score, undo and the saved progress. Progress is raised by hand before the menu
 * opens, so the second stage can be picked. Eight columns of three are cleared to finish the
 * stage, and then the records acolsave and aropt are read.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static phone.Phone.get;
import static phone.Phone.getInt;
import static phone.Phone.press;
import static phone.Phone.waitFor;

import org.junit.Test;

/** Arcade: a mode, its stage select, a Puzzle stage with an undo, and the next stage. */
public class ArcadeTest {
    private static final Class<?> C = GameScreen.class;

    static int screen() {
        return ((int[]) get(C, "screenStack"))[getInt(C, "screenDepth")];
    }

    static int count() {
        return getInt(C, "blockCount");
    }

    @Test
    public void stageSelectThenPuzzleWithUndoThenNextStage() {
        BoardTest.toMenu();
        byte[] progress = MapTest.progress();
        // A value of 1 at this progress byte is what lets stage 22 be chosen below.
        progress[63 + 2] = 1;
        BoardTest.key(-2, () -> getInt(C, "cursor") == 1);
        BoardTest.key(-5, () -> screen() == 7);
        short[] data = (short[]) get(C, "configShorts");
        // configShorts holds groups of four shorts from index 425; the third short is read for
        // entries 21 and 22.
        assertEquals(1, data[425 + 21 * 4 + 2]);
        assertEquals(0, data[425 + 22 * 4 + 2]);
        int[] ids = (int[]) get(C, "menuIds");
        BoardTest.key(-2, () -> ids[getInt(C, "cursor")] == 22);
        BoardTest.key(-5, () -> screen() == 8 && getInt(C, "stageIndex") == 1);
        BoardTest.key(-3, () -> getInt(C, "stageIndex") == 0);
        BoardTest.key(-3, () -> getInt(C, "stageIndex") == 1);
        press(-5);
        BoardTest.play(2);
        // The stage opens with 24 blocks and a limit of 8 moves.
        assertEquals(24, count());
        assertEquals(8, getInt(C, "moveLimit"));
        BoardTest.key(-5, () -> count() == 21);
        assertEquals(60, getInt(C, "playerScore"));
        // Code -22 undoes the clear, bringing back the 3 blocks and setting score and move count
        // back to 0.
        BoardTest.key(-22, () -> count() == 24);
        assertEquals(0, getInt(C, "playerScore"));
        assertEquals(0, getInt(C, "moveCount"));
        // Columns of three, cleared from the edges in, so that nothing slides.
        for (int col : new int[] {0, 1, 2, 3, 7, 6, 5, 4}) {
            int left = count() - 3;
            BoardTest.cursor(col, 9);
            BoardTest.key(-5, () -> count() == left);
        }
        waitFor(() -> getInt(C, "finishStep") == 1, 20000);
        String result = MapTest.dialog();
        assertTrue(result, result.startsWith("Stage cleared! The next stage is open.") && result.contains("Moves: 8"));
        press(-5);
        waitFor(() -> getInt(C, "stageIndex") == 2 && count() == 24, 20000);
        // Finishing the stage raises the progress byte to 2, both in memory and in acolsave.
        assertEquals(2, progress[63 + 2]);
        assertEquals(2, MapTest.saved("acolsave")[63 + 2]);
        byte[] options = MapTest.saved("aropt");
        assertEquals(2, options[2]);
        assertEquals(2, options[3]);
    }
}
