/*
 * Runs the board logic of an 8-column, 10-row tile-matching game, with all state held in static
 * fields shared by every helper. advanceTick steps the board on a shrinking timer. markConnected
 * and spreadMark flood-fill from a cell, and resolveChain destroys what is marked, firing
 * special-tile effects that applyEffect turns into a new mark set. dropCellsDown and pushRowEdge
 * take pieces out of the grid and flag them; slideCellsForward and slideCellsBackward then move
 * them in fixed point until placeCell writes them back. The scratch array marks is reused by the
 * flood fill, effects, sorting and pairing, so each of these overwrites what the last one left.
 * updateMenuItems turns play statistics into unlocks.
 */
package app.game;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every member is static, so the helpers read and write the game state directly and no instance is
 * needed to run a step.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    public static int appState;
    public static byte[] dataBuffer = new byte[4096];
    public static int dataOffset = 0;
    public static int keyState;
    public static int pressedKey = -1;
    public static int releasedKey = -1;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    public static int elapsedTime;
    public static byte[] settings;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static String[] strings = new String[214];
    public static boolean audioReady;
    public static Graphics graphics;
    public static boolean paused;
    public static boolean dirty2;
    public static int boardX;
    public static int boardY;
    public static int cellWidth;
    public static int cellHeight;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int scoreX;
    public static int scoreY;
    public static int timerX;
    public static int timerY;
    public static int previewX;
    public static int previewY;
    public static int messageX;
    public static int messageY;
    public static int menuScroll;
    public static byte animPhase;
    public static String messageText;
    /**
     * The advance interval is baseDelay minus advanceCount times delayStep, never below minDelay.
     */
    public static int baseDelay;
    public static int delayStep;
    public static int minDelay;
    /**
     * colorCount grows during play toward maxColors, starting from a range whose low end is
     * minColors.
     */
    public static byte colorCount;
    public static byte maxColors;
    public static byte minColors;
    /**
     * Bounds for rollWaitMin: the rolled value runs from minWait up to bottomBound, both included.
     */
    public static byte minWait;
    public static byte bottomBound;
    /**
     * Bounds for rollWaitMax; an attackPower of -1 turns the roll off.
     */
    public static byte attackPower;
    public static byte attackPowerMax;
    public static byte colorStep;
    public static int remainingAdvances;
    /**
     * Counts down once per advance; in states 0, 1 and 5, reaching -1 ends the round.
     */
    public static boolean exitRequested;
    public static byte menuPage;
    public static byte menuIndex;
    public static byte menuMax;
    public static byte starCount;
    public static byte[] unlockFlags;
    public static boolean startPending;
    public static boolean battleOver;
    public static int targetCount;
    public static int frameDelta;
    public static int collected;
    public static int accuracyPercent;
    public static boolean roundEnded;
    public static boolean startHintShown;
    public static boolean startHintDone;
    public static boolean dropRequested;
    public static boolean roundOver;
    public static byte selectionSize;
    public static int timeLeft;
    public static int bonusLimit;
    public static boolean advanceRequested;
    public static int effectTimer;
    public static int comboWindow;
    public static int attackCount;
    public static byte specialCol;
    public static byte specialRow;
    public static int rolledWait;
    public static int rolledWaitMax;
    /**
     * When true, pieces fall toward row 9 and the edge checks use row 9; when false, they move
     * toward row 0.
     */
    public static boolean gravityDown;
    public static boolean settleChecked;
    public static boolean chainResolved;
    /**
     * Set while any piece flagged 1 is still moving vertically; advanceTick waits for it to clear.
     */
    public static boolean cellsFalling;
    /**
     * Set while pieces flagged 2 or 4 are still sliding sideways; vertical sliding and advancing
     * wait for it to clear.
     */
    public static boolean fallPending;
    public static byte cursorCol;
    public static byte cursorRow;
    /**
     * Value 1 enables the cursor highlight in updateSelection; advanceTick sets 2 when the round
     * ends.
     */
    public static byte gameMode;
    public static int waitTimer;
    public static int nextDelay;
    public static int advanceCount;
    /**
     * Upper bound for piece indices in pieceX, pieceY, pieceColor and pieceFlags.
     */
    public static byte pieceCount;
    // Board of 8 columns by 10 rows; a cell index is col + row * 8 and holds a piece index or -1.
    public static byte[] cells;
    /**
     * Per-cell colour copy kept around area and colour-clear effects; -1 marks an empty or
     * unrecorded cell.
     */
    public static byte[] colorSnapshot;
    /**
     * Scratch array of 80 entries. As cell marks, -1 means unmarked and 0 or more means marked;
     * slideCellsForward and slideCellsBackward reuse the front of it as a list of piece indices,
     * and reorderCells stores pair partners in it.
     */
    public static byte[] marks;
    // Piece positions in fixed point with 12 fraction bits.
    public static int[] pieceX;
    public static int[] pieceY;
    /**
     * Colours 6 and above are special tiles whose effect code is colour - 6 + 226.
     */
    public static byte[] pieceColor;
    /**
     * Bit set per piece: 1 vertical slide, 2 slide right, 4 slide left, 8 highlighted by the
     * cursor.
     */
    public static byte[] pieceFlags;
    /**
     * Board phase: state 1 advances on request, state 2 blocks advancing, state 4 advances only
     * while row 0 is empty.
     */
    public static int state;
    public static int[] animData;
    public static int slotEnd;
    public static int stageIndex;
    public static boolean comboAchieved;
    public static boolean survivedWithCells;
    public static boolean bonusStageUnlocked;

    /**
     * Advances the board by one step when the timer or a request allows it, shortens the next
     * interval, raises the colour count, then spawns and refreshes the selection.
     */
    private static void advanceTick()
    {
        // Without a drop request, state 1 advances on advanceRequested or on timer expiry while
        // the start is pending, and other states advance on timer expiry. A dropRequested forces
        // the step. Both paths need state other than 2 and no piece in motion.
        if ((GameScreen.state == 1 && (GameScreen.advanceRequested || (GameScreen.waitTimer == 0 && GameScreen.startPending))
             || (GameScreen.state != 1 && GameScreen.waitTimer == 0))
            && !GameScreen.fallPending
            && !GameScreen.cellsFalling
            && GameScreen.state != 2
            || GameScreen.dropRequested
               && GameScreen.state != 2
               && !GameScreen.fallPending
               && !GameScreen.cellsFalling)
        {
            boolean canAdvance = true;
            // In state 4 any piece in row 0 (cells 0 to 7) blocks the advance, so the board cannot
            // push past a full edge row.
            if (GameScreen.state == 4)
                for (int col = 0; col < 8; col++)
                    if (GameScreen.cells[col] > -1)
                        canAdvance = false;
            if (canAdvance)
            {
                GameScreen.advanceCount++;
                GameScreen.remainingAdvances--;
                // Decrementing first means a round entered with remainingAdvances 0 ends on this
                // very advance, since the value becomes -1.
                if ((GameScreen.state == 0 || GameScreen.state == 1 || GameScreen.state == 5) && GameScreen.remainingAdvances == -1)
                {
                    GameScreen.gameMode = 2;
                    GameScreen.waitTimer = 2500;
                    // roundOver is only raised when the battle is not already over; roundEnded is
                    // raised either way.
                    if (!GameScreen.battleOver)
                        GameScreen.roundOver = true;
                    GameScreen.roundEnded = true;
                    // A finished battle with downward gravity records survivedWithCells if any
                    // piece sits in row 0. Both branches return, so an ending advance never spawns
                    // or changes the delay.
                    if (GameScreen.battleOver && GameScreen.gravityDown)
                    {
                        for (int col = 0; col < 8; col++)
                            if (GameScreen.cells[col] > -1)
                                GameScreen.survivedWithCells = true;
                        return;
                    }
                    return;
                }

                // The first advance in state 1 uses up the pending start and turns the start hint
                // from shown to done.
                if (GameScreen.state == 1 && GameScreen.startPending)
                {
                    GameScreen.startHintShown = false;
                    GameScreen.startHintDone = true;
                    GameScreen.startPending = false;
                }

                // Example: baseDelay 1000, delayStep 50 and advanceCount 5 give 750 ms; once the
                // product grows past baseDelay - minDelay, the floor takes over.
                GameScreen.nextDelay = GameScreen.baseDelay - GameScreen.advanceCount * GameScreen.delayStep;
                if (GameScreen.nextDelay < GameScreen.minDelay)
                    GameScreen.nextDelay = GameScreen.minDelay;
                GameScreen.waitTimer = GameScreen.nextDelay;
                // The range is taken from the current colorCount before it changes. Example:
                // colorCount 3, minColors 3 and colorStep 5 give a range of 1 and a divisor of 5,
                // so advanceCount 10 adds 2 colours, clamped to maxColors.
                int colorRange = GameScreen.colorCount - GameScreen.minColors + 1;
                GameScreen.colorCount += GameScreen.advanceCount / (GameScreen.colorStep * colorRange);
                if (GameScreen.colorCount > GameScreen.maxColors)
                    GameScreen.colorCount = GameScreen.maxColors;
                shiftSlots(true);
                // With settings[26] set, the cursor moves one row per advance: up when gravity is
                // down and down otherwise. It is then clamped to rows 0 to 9.
                if (GameScreen.settings[26] > 0)
                {
                    if (GameScreen.gravityDown)
                        GameScreen.cursorRow--;
                    else
                        GameScreen.cursorRow++;

                    if (GameScreen.cursorRow > 9)
                        GameScreen.cursorRow = 9;

                    if (GameScreen.cursorRow < 0)
                        GameScreen.cursorRow = 0;
                }

                advanceSpawn();
                // The board has moved under the cursor, so the highlighted group is recomputed.
                updateSelection();
                // Clearing the request here makes state 1 need a fresh request for each advance.
                if (GameScreen.state == 1)
                    GameScreen.advanceRequested = false;
            }
        }
    }

    /**
     * When timeLeft has run out and nothing is moving, reloads it with twice the current advance
     * interval (floored at twice minDelay) before refilling. Example: baseDelay 1000, delayStep 50
     * and advanceCount 4 give 1600.
     */
    private static void updateRotateDelay()
    {
        if (GameScreen.timeLeft == 0 && !GameScreen.fallPending && !GameScreen.cellsFalling)
        {
            GameScreen.bonusLimit = (GameScreen.baseDelay - GameScreen.advanceCount * GameScreen.delayStep) * 2;
            if (GameScreen.bonusLimit < GameScreen.minDelay * 2)
                GameScreen.bonusLimit = GameScreen.minDelay * 2;
            GameScreen.timeLeft = GameScreen.bonusLimit;
            refillSlots();
            fillNextKinds();
        }
    }

    /**
     * Coordinates outside 0 to 7 and 0 to 9 count as empty, so callers can pass any cursor or
     * neighbour position without checking it first.
     */
    private static boolean isCellOccupied(byte col, byte row)
    {
        if (col < 0 || col >= 8 || row < 0 || row >= 10)
            return false;

        return GameScreen.cells[col + row * 8] > -1;
    }

    /**
     * Flood-fills marks from an occupied start cell and returns the group size. The cell at (col,
     * row) must hold a piece, because its piece index is used to read pieceColor.
     */
    private static int markConnected(byte col, byte row, boolean sameColorOnly)
    {
        int count = 0;

        for (int index = 0; index < 80; ++index)
            GameScreen.marks[index] = -1;

        byte color = GameScreen.pieceColor[GameScreen.cells[col + row * 8]];
        GameScreen.marks[col + row * 8] = 0;
        // A special tile in same-colour mode is never grown into a group: its position is stored
        // for resolveChain and 1 is returned, with only the start cell marked 0.
        if (color >= 6 && sameColorOnly)
        {
            GameScreen.specialCol = col;
            GameScreen.specialRow = row;

            return 1;
        }

        boolean spreading = true;

        // Value 0 marks a cell found but not yet expanded and 1 marks one done. Sweeps repeat
        // until a sweep finds no new cell. Cells found ahead of the index in the same sweep are
        // expanded in that sweep, and each cell is counted once, when it turns 1.
        while (spreading)
        {
            spreading = false;

            for (int index = 0; index < 80; ++index)
                if (GameScreen.marks[index] == 0)
                {
                    boolean spread = spreadMark(index, color, sameColorOnly);

                    if (!spreading)
                        spreading = spread;

                    GameScreen.marks[index] = 1;
                    ++count;
                }
        }

        return count;
    }

    /**
     * Marks as found (0) each unmarked, occupied neighbour above, below, right and left of index,
     * if it matches color or sameColorOnly is false; returns whether any was added.
     */
    private static boolean spreadMark(int index, byte color, boolean sameColorOnly)
    {
        boolean spread = false;

        for (int direction = 0; direction < 4; ++direction)
        {
            int inBounds = 0;
            int neighbour = 0;
            switch (direction)
            {
                case 0:
                    neighbour = index - 8;

                    if (neighbour >= 0)
                        inBounds = 1;

                    break;
                case 1:
                    neighbour = index + 8;

                    if (neighbour < 80)
                        inBounds = 1;

                    break;
                case 2:
                    neighbour = index + 1;

                    // A right neighbour whose index is a multiple of 8 has wrapped to the next
                    // row. Example: index 15 (column 7) gives 16, which is rejected.
                    if (neighbour % 8 != 0 && neighbour < 80)
                        inBounds = 1;

                    break;
                default:
                    neighbour = index - 1;

                    // A left neighbour at column 7 has wrapped to the row above; for index 0 the
                    // neighbour is -1, and the >= 0 test rejects it.
                    if (neighbour % 8 != 7 && neighbour >= 0)
                        inBounds = 1;
            }

            if (inBounds == 1 && GameScreen.marks[neighbour] < 0 && GameScreen.cells[neighbour] > -1 && (GameScreen.pieceColor[GameScreen.cells[neighbour]] == color || !sameColorOnly))
            {
                GameScreen.marks[neighbour] = 0;
                spread = true;
            }
        }

        return spread;
    }

    /**
     * Destroys every marked cell with destroyUnit(index, mode) and returns how many were removed,
     * including removals made by any special-tile effect it sets off.
     */
    private static int resolveChain(int mode)
    {
        int removed = 0;

        for (int index = 0; index < 80; ++index)
        {
            if (GameScreen.marks[index] > -1)
            {
                // The colour is read before destroyUnit is called, so the special check below does
                // not depend on what destroyUnit leaves in cells.
                byte color = GameScreen.pieceColor[GameScreen.cells[index]];
                destroyUnit(index, mode);
                ++removed;
                if (color >= 6)
                {
                    byte col = (byte)(index % 8);
                    byte row = (byte)(index / 8);

                    // Only the special tile found at specialCol, specialRow fires; other special
                    // tiles in the mark set are only destroyed.
                    if (col == GameScreen.specialCol && row == GameScreen.specialRow)
                    {
                        // Colours 6 to 11 map to codes 226 to 231 (clear one colour), 12 to 232
                        // (radius), 13 to 233 (row), 14 to 234 (row and column), 15 to 235 and 16
                        // to 236.
                        int effect = color - 6 + 226;

                        if (effect == 235)
                        {
                            requestScreen(14, -1);
                            GameScreen.effectTimer = 3000;
                            // Codes 235 and 236 stop the scan here, so marked cells with higher
                            // indices are left in place on this pass.
                            break;
                        }
                        if (effect == 236)
                        {
                            requestScreen(10, -1);
                            GameScreen.comboWindow = 600;
                            reorderCells();
                            break;
                        }
                        if (effect == 233 || effect == 234)
                            requestScreen(12, -1);

                        // For colour and radius effects the colours of all occupied cells are
                        // saved before the effect removes anything.
                        if (effect <= 232)
                        {
                            requestScreen(13, -1);
                            GameScreen.attackCount = 550;
                            for (int cell = 0; cell < 80; ++cell)
                                if (GameScreen.cells[cell] > -1)
                                    GameScreen.colorSnapshot[cell] = GameScreen.pieceColor[GameScreen.cells[cell]];
                                else
                                    GameScreen.colorSnapshot[cell] = -1;
                        }

                        // Colour and radius effects destroy their area with mode -1, and row and
                        // cross effects with mode 2.
                        int nextMode = 2;
                        if (effect <= 232)
                            nextMode = -1;

                        applyEffect(effect, col, row);
                        // applyEffect has replaced marks with the effect's area, so the recursive
                        // call destroys that area, and its count is added to this one.
                        removed += resolveChain(nextMode);
                        if (effect <= 232)
                        {
                            // Afterwards the snapshot keeps only cells that held a piece before
                            // and are empty now, i.e. the colours of what the effect removed.
                            for (int cell = 0; cell < 80; ++cell)
                                if (GameScreen.cells[cell] > -1 || GameScreen.colorSnapshot[cell] <= -1)
                                    GameScreen.colorSnapshot[cell] = -1;
                        }

                        // Stops the outer scan, because marks no longer holds the set this loop
                        // started with.
                        break;
                    }
                }
            }
        }

        GameScreen.chainResolved = true;
        return removed;
    }

    /**
     * Pairs occupied cells greedily in index order and swaps colour and flags between the two
     * pieces of each pair. Pieces stay where they are. marks records each partner, and an unpaired
     * last cell points to itself. Example: occupied cells 3, 5 and 9 swap 3 with 5, and 9 maps to
     * itself.
     */
    private static void reorderCells()
    {
        for (int index = 0; index < 80; ++index)
            GameScreen.marks[index] = -1;

        for (byte first = 0; first < 80; ++first)
        {
            if (GameScreen.cells[first] >= 0 && GameScreen.marks[first] == -1)
            {
                boolean paired = false;

                for (byte second = 0; second < 80; ++second)
                {
                    if (GameScreen.cells[second] >= 0 && GameScreen.marks[second] == -1 && second != first)
                    {
                        GameScreen.marks[first] = second;
                        GameScreen.marks[second] = first;

                        byte firstPiece = GameScreen.cells[first];
                        byte secondPiece = GameScreen.cells[second];
                        byte color = GameScreen.pieceColor[firstPiece];
                        GameScreen.pieceColor[firstPiece] = GameScreen.pieceColor[secondPiece];
                        GameScreen.pieceColor[secondPiece] = color;

                        byte flags = GameScreen.pieceFlags[firstPiece];
                        GameScreen.pieceFlags[firstPiece] = GameScreen.pieceFlags[secondPiece];
                        GameScreen.pieceFlags[secondPiece] = flags;

                        paired = true;
                        break;
                    }
                }

                if (!paired)
                    GameScreen.marks[first] = first;
            }
        }
    }

    /**
     * Clears marks and sets 1 on every occupied cell in the effect's area around (col, row); any
     * code other than those listed leaves marks empty.
     */
    private static void applyEffect(int effect, byte col, byte row)
    {
        for (int index = 0; index < 80; ++index)
            GameScreen.marks[index] = -1;

        switch (effect)
        {
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
                // Codes 226 to 231 target colours 0 to 5 across the whole board.
                int color = effect - 226;

                for (int index = 0; index < 80; ++index)
                    if (GameScreen.cells[index] >= 0 && GameScreen.pieceColor[GameScreen.cells[index]] == color)
                        GameScreen.marks[index] = 1;
                break;
            case 232:
                for (int index = 0; index < 80; ++index)
                {
                    if (GameScreen.cells[index] >= 0)
                    {
                        int cellCol = index % 8;
                        int cellRow = index / 8;
                        // Radius 3 measured as a squared distance: an offset of (2, 2) gives 8 and
                        // is included, while (3, 1) gives 10 and is left out.
                        int distanceSquared = (cellCol - col) * (cellCol - col) + (cellRow - row) * (cellRow - row);
                        if (distanceSquared <= 9)
                            GameScreen.marks[index] = 1;
                    }
                }
                break;
            case 233:
                for (int index = 0; index < 80; ++index)
                    if (GameScreen.cells[index] >= 0)
                    {
                        int cellRow = index / 8;
                        if (cellRow == row)
                            GameScreen.marks[index] = 1;
                    }
                break;
            case 234:
                for (int index = 0; index < 80; ++index)
                    if (GameScreen.cells[index] >= 0 && ((index % 8 == col) || (index / 8 == row)))
                        GameScreen.marks[index] = 1;

                break;
        }
    }

    /**
     * Takes out of the grid every piece that has an empty cell next to it on the gravity side and
     * flags it 1, so slideCellsForward can move it.
     */
    private static void dropCellsDown()
    {
        GameScreen.chainResolved = false;
        if (GameScreen.gravityDown)
        {
            // Scanning against the direction of fall lets a whole column drop at once. Example: if
            // cell 72 is empty, the piece at 64 is lifted, then 56 sees 64 empty and is lifted
            // too.
            for (int index = 79; index >= 0; --index)
                if (GameScreen.cells[index] > -1 && index + 8 < 80)
                    if (GameScreen.cells[index + 8] == -1)
                    {
                        addFlag(GameScreen.cells[index], 1);
                        GameScreen.cells[index] = -1;
                        GameScreen.cellsFalling = true;
                    }
        }
        else
            for (int index = 0; index <= 79; ++index)
                if (GameScreen.cells[index] > -1 && index - 8 >= 0)
                    if (GameScreen.cells[index - 8] == -1)
                    {
                        addFlag(GameScreen.cells[index], 1);
                        GameScreen.cells[index] = -1;
                        GameScreen.cellsFalling = true;
                    }

        GameScreen.settleChecked = true;
    }

    /**
     * Looks at the edge row (row 9 when gravity is down, else row 0) for a piece in columns 0 to 2
     * with an empty cell to its right, then for one in columns 7 to 5 with an empty cell to its
     * left. The first one found has its group set sliding toward the centre.
     */
    private static void pushRowEdge()
    {
        // Cleared first, so settleChecked ends true only if lockPiece found something to move.
        GameScreen.settleChecked = false;
        int start = 0;
        if (GameScreen.gravityDown)
            start = 72;

        for (int index = start; index < start + 4 - 1; ++index)
            if (GameScreen.cells[index] > -1 && GameScreen.cells[index + 1] == -1)
            {
                lockPiece(index, 2);
                return;
            }

        start = 7;
        if (GameScreen.gravityDown)
            start = 79;

        for (int index = start; index > start - 4 + 1; --index)
            if (GameScreen.cells[index] > -1 && GameScreen.cells[index - 1] == -1)
            {
                lockPiece(index, 4);
                return;
            }
    }

    /**
     * Flood-fills from the cell ignoring colour, takes the whole connected group out of the grid,
     * and flags each piece with the slide direction (2 right, 4 left).
     */
    private static void lockPiece(int index, int direction)
    {
        markConnected((byte)(index % 8), (byte)(index / 8), false);

        for (int cell = 0; cell < 80; ++cell)
            if (GameScreen.marks[cell] > -1)
            {
                addFlag(GameScreen.cells[cell], (byte)direction);
                GameScreen.cells[cell] = -1;
            }

        GameScreen.fallPending = true;
        GameScreen.settleChecked = true;
    }

    /**
     * Moves the pieces flagged 1 one frame toward the gravity side and settles each on the first
     * occupied cell or the edge row. It runs only while no sideways slide is pending.
     */
    private static void slideCellsForward()
    {
        if (!GameScreen.fallPending)
        {
            GameScreen.cellsFalling = false;
            int landed = 0;
            byte count = 0;

            for (byte piece = 0; piece < GameScreen.pieceCount; ++piece)
                if (hasFlag(piece, 1))
                {
                    GameScreen.marks[count] = piece;
                    ++count;
                }

            int sortKey = 0;
            if (!GameScreen.gravityDown)
                sortKey = 3;

            // Key 0 orders by Y, largest first; key 3 orders smallest first. Either way, the piece
            // nearest the landing edge moves first and settles before the pieces behind it test
            // the cells it fills.
            sortByKey(0, count, sortKey);

            for (byte slot = 0; slot < count; ++slot)
            {
                byte piece = GameScreen.marks[slot];
                boolean falling = true;
                // Raised for each moving piece after being cleared above, so it drops to false
                // once no piece is flagged 1, letting advanceTick proceed.
                GameScreen.cellsFalling = true;
                if (GameScreen.gravityDown)
                    GameScreen.pieceY[piece] += 60 * GameScreen.frameDelta;
                else
                    GameScreen.pieceY[piece] -= 60 * GameScreen.frameDelta;

                // Dividing by 4096 drops the 12 fraction bits. Example: pieceY 18000 is row 4.
                int col = GameScreen.pieceX[piece] / 4096;
                int row = GameScreen.pieceY[piece] / 4096;

                if (GameScreen.gravityDown)
                {
                    // Searches rows 1 through row+1 of the column and settles in the cell above
                    // the first occupied one. Example: at row 4, if row 5 is occupied, the piece
                    // is placed at row 4. The below < 10 test keeps row 9 from reading past the
                    // board.
                    for (byte below = 1; below <= row + 1; ++below)
                        if (below < 10 && GameScreen.cells[col + below * 8] > -1)
                        {
                            placeCell(piece, col, below - 1);
                            landed = 1;
                            falling = false;
                            break;
                        }

                    if (falling && row >= 9)
                    {
                        placeCell(piece, col, 9);
                        landed = 1;
                    }
                }
                else
                {
                    // The mirror case for upward gravity: rows 8 down to row are searched, and the
                    // piece settles just below the first occupied one found.
                    for (byte above = 8; above >= row; --above)
                        if (above >= 0 && GameScreen.cells[col + above * 8] > -1)
                        {
                            placeCell(piece, col, above + 1);
                            landed = 1;
                            falling = false;
                            break;
                        }

                    if (falling && row <= 0)
                    {
                        placeCell(piece, col, 0);
                        landed = 1;
                    }
                }
            }

            // A landing changes the board, so the cursor highlight is rebuilt.
            if (landed != 0)
                updateSelection();
        }
    }

    /**
     * In-place quicksort of the piece indices in marks[from..to), with to exclusive. Key 0 orders
     * by Y descending, 1 by X ascending, 2 by X descending and 3 by Y ascending. Ranges of fewer
     * than two entries return at once.
     */
    private static void sortByKey(int from, int to, int key)
    {
        if (to > from + 1)
        {
            int pivot;

            if (key == 0 || key == 3)
                pivot = GameScreen.pieceY[GameScreen.marks[from]];
            else
                pivot = GameScreen.pieceX[GameScreen.marks[from]];

            int left = from + 1;
            int right = to;

            // Entries that meet the key's test against the pivot stay on the left; the rest are
            // swapped to a shrinking right end.
            while (left < right)
            {
                if ((key == 0 && GameScreen.pieceY[GameScreen.marks[left]] >= pivot) || (key == 1 && GameScreen.pieceX[GameScreen.marks[left]] <= pivot) || (key == 2 && GameScreen.pieceX[GameScreen.marks[left]] >= pivot) || (key == 3 && GameScreen.pieceY[GameScreen.marks[left]] <= pivot))
                    ++left;
                else
                {
                    --right;
                    swapMark(left, right);
                }
            }

            // The pivot is moved just before right, and the two sides are sorted on either side of
            // it.
            --left;
            swapMark(left, from);
            sortByKey(from, left, key);
            sortByKey(right, to, key);
        }
    }

    private static void swapMark(int first, int second)
    {
        byte value = GameScreen.marks[first];

        GameScreen.marks[first] = GameScreen.marks[second];
        GameScreen.marks[second] = value;
    }

    /**
     * Slides the pieces flagged 2 or 4 one frame sideways. When any piece meets an occupied cell
     * or the centre limit, the whole group is snapped back into the grid with one shared column
     * shift. It runs only while nothing moves vertically.
     */
    private static void slideCellsBackward()
    {
        // Cleared first and raised again for each piece still flagged, so it ends false once
        // nothing slides sideways.
        GameScreen.fallPending = false;
        if (!GameScreen.cellsFalling)
        {
            byte count = 0;
            int sortKey = 1;
            for (byte piece = 0; piece < GameScreen.pieceCount; ++piece)
                if (hasFlag(piece, 2) || hasFlag(piece, 4))
                {
                    GameScreen.marks[count] = piece;
                    ++count;
                    // If any piece moves right, sorting by X descending handles the leading piece
                    // first.
                    if (hasFlag(piece, 2))
                        sortKey = 2;
                }

            sortByKey(0, count, sortKey);
            int stopped = 0;
            int shift = 0;

            for (byte slot = 0; slot < count; ++slot)
            {
                byte piece;
                if (hasFlag(piece = GameScreen.marks[slot], 2))
                {
                    GameScreen.fallPending = true;
                    GameScreen.pieceX[piece] += 60 * GameScreen.frameDelta;
                    int col = GameScreen.pieceX[piece] / 4096;
                    int row = GameScreen.pieceY[piece] / 4096;
                    byte limit;
                    // Columns 1 up to the lesser of col+1 and 4 are searched in the piece's row,
                    // and the first occupied one stops it one cell short.
                    if ((limit = (byte)(col + 1)) > 4)
                        limit = 4;

                    byte check = 1;
                    while (check <= limit)
                    {
                        if (GameScreen.cells[check + row * 8] <= -1)
                        {
                            ++check;
                            continue;
                        }

                        int offset;
                        if (absValue(offset = check - 1 - col) > absValue(shift))
                            shift = offset;

                        stopped = 1;
                        break;
                    }

                    // Past 12288 (three cells) a right-moving piece is held at column 3, the last
                    // column on its half.
                    if (GameScreen.pieceX[piece] > 12288)
                    {
                        int offset;
                        if (absValue(offset = 3 - col) > absValue(shift))
                            shift = offset;
                        stopped = 1;
                    }
                }
                else if (hasFlag(piece, 4))
                {
                    GameScreen.fallPending = true;
                    GameScreen.pieceX[piece] -= 60 * GameScreen.frameDelta;
                    int col = GameScreen.pieceX[piece] / 4096;
                    int row = GameScreen.pieceY[piece] / 4096;
                    byte limit;
                    // Left-moving pieces search from column 6 down to the greater of col and 4,
                    // and are held at column 4 once X falls below 16384.
                    if ((limit = (byte)col) < 4)
                        limit = 4;

                    byte check = 6;
                    while (check >= limit)
                    {
                        if (GameScreen.cells[check + row * 8] <= -1)
                        {
                            --check;
                            continue;
                        }

                        int offset;
                        if (absValue(offset = check + 1 - col) > absValue(shift))
                            shift = offset;

                        stopped = 1;
                        break;
                    }

                    if (GameScreen.pieceX[piece] < 16384)
                    {
                        int offset;
                        if (absValue(offset = 4 - col) > absValue(shift))
                            shift = offset;

                        stopped = 1;
                    }
                }
            }

            if (stopped != 0)
            {
                // shift keeps the offset with the largest magnitude among all pieces, so the group
                // moves as one block. Example: an offset of 0 snaps each piece to the integer
                // column it has reached.
                shiftColumns(shift);
                updateSelection();
            }
        }
    }

    /**
     * Writes every sideways-sliding piece back into the grid at its current integer column plus
     * shift, in its current row.
     */
    private static void shiftColumns(int shift)
    {
        for (byte piece = 0; piece < GameScreen.pieceCount; ++piece)
            if (hasFlag(piece, 2) || hasFlag(piece, 4))
                placeCell(piece, GameScreen.pieceX[piece] / 4096 + shift, GameScreen.pieceY[piece] / 4096);
    }

    /**
     * Snaps the piece to the corner of the cell (col << 12 is col times 4096), writes it into
     * cells, and clears its three movement flags. col and row must lie in 0 to 7 and 0 to 9.
     */
    private static void placeCell(byte piece, int col, int row)
    {
        GameScreen.pieceX[piece] = col << 12;
        GameScreen.pieceY[piece] = row << 12;
        GameScreen.cells[col + row * 8] = piece;
        clearFlag(piece, 1);
        clearFlag(piece, 2);
        clearFlag(piece, 4);
    }

    /**
     * Rebuilds the cursor highlight (flag 8), but only in gameMode 1. When the cursor is on an
     * empty cell, nothing is highlighted and selectionSize keeps its old value.
     */
    private static void updateSelection()
    {
        if (GameScreen.gameMode != 1)
            return;

        for (byte piece = 0; piece < GameScreen.pieceCount; ++piece)
            clearFlag(piece, 8);

        if (isCellOccupied(GameScreen.cursorCol, GameScreen.cursorRow))
        {
            int connected = markConnected(GameScreen.cursorCol, GameScreen.cursorRow, true);
            byte color = GameScreen.pieceColor[GameScreen.cells[GameScreen.cursorCol + GameScreen.cursorRow * 8]];
            // A same-colour group is highlighted only from 3 cells up; a special tile is
            // highlighted on its own.
            if (connected >= 3 || color >= 6)
                clearMarks();
            // For a special tile, the effect's area is also highlighted, because flags from the
            // first pass are not cleared in between. selectionSize is then 1.
            if (color >= 6)
            {
                int effect = color - 6 + 226;
                applyEffect(effect, GameScreen.cursorCol, GameScreen.cursorRow);
                clearMarks();
            }

            GameScreen.selectionSize = (byte)connected;
        }
    }

    /**
     * Sets flag 8 on the piece in every cell marked 0 or more, and leaves marks as they are; each
     * marked cell must be occupied.
     */
    private static void clearMarks()
    {
        for (int index = 0; index < 80; ++index)
            if (GameScreen.marks[index] > -1)
            {
                byte piece;
                addFlag(piece = GameScreen.cells[index], 8);
            }
    }

    /**
     * The test before adding makes this behave as a bitwise OR: adding a bit that is already set
     * would carry into the next flag.
     */
    private static void addFlag(int piece, int flag)
    {
        if ((GameScreen.pieceFlags[piece] & flag) == 0)
            GameScreen.pieceFlags[piece] += flag;
    }

    /**
     * The matching test makes the subtraction clear only a bit that is set, so the other flags are
     * left intact.
     */
    private static void clearFlag(int piece, int flag)
    {
        if ((GameScreen.pieceFlags[piece] & flag) != 0)
            GameScreen.pieceFlags[piece] -= flag;
    }

    /**
     * True if any bit of flag is set on the piece.
     */
    private static boolean hasFlag(int piece, int flag)
    {
        boolean set = false;

        if ((GameScreen.pieceFlags[piece] & flag) != 0)
            set = true;

        return set;
    }

    /**
     * Example: minWait 2 and bottomBound 5 give a range of 4, and the result is nextRandom() % 4 +
     * 2.
     */
    private static void rollWaitMin()
    {
        int range = GameScreen.bottomBound - GameScreen.minWait + 1;
        GameScreen.rolledWait = nextRandom() % range + GameScreen.minWait;
    }

    /**
     * With attackPower -1, the roll is replaced by 999999.
     */
    private static void rollWaitMax()
    {
        if (GameScreen.attackPower != -1)
        {
            int range = GameScreen.attackPowerMax - GameScreen.attackPower + 1;
            GameScreen.rolledWaitMax = nextRandom() % range + GameScreen.attackPower;
        }
        else
            GameScreen.rolledWaitMax = 999999;
    }

    /**
     * Moves the menu selection down one entry. Entry 46 moves on to 47 only once the bonus stage
     * is unlocked, and otherwise shows strings[66].
     */
    private static void moveMenuDown()
    {
        GameScreen.exitRequested = false;
        checkAudio();
        GameScreen.dirty2 = true;

        if (GameScreen.menuIndex == 46)
        {
            if (GameScreen.bonusStageUnlocked)
            {
                ++GameScreen.menuIndex;
            }
            else
            {
                showMessage(GameScreen.strings[66], 0, false);
            }
        }
        else
        {
            ++GameScreen.menuIndex;
            // The index is clamped to menuMax first; after that, an entry flagged 1 whose
            // tileKindFor is -1 is stepped over once.
            if (GameScreen.menuIndex > GameScreen.menuMax)
                GameScreen.menuIndex = GameScreen.menuMax;
            if (GameScreen.unlockFlags[GameScreen.menuIndex] == 1 && tileKindFor(GameScreen.menuIndex) == -1)
                ++GameScreen.menuIndex;
        }
    }

    /**
     * Checks play results against thresholds and calls unlockItem for each one met, then checks
     * groups of flags for completion and may unlock the bonus stage.
     */
    private static void updateMenuItems()
    {
        if (GameScreen.unlockFlags[48] > 40)
        {
            unlockItem(0, 167, 0);
        }

        if (GameScreen.unlockFlags[48] > 80)
        {
            unlockItem(1, 168, 0);
        }

        boolean allSet = true;
        for (int index = 0; index < 3; ++index)
            if (GameScreen.unlockFlags[60 + index] <= 0)
                allSet = false;
        if (allSet)
            unlockItem(6, 173, 0);
        if (GameScreen.collected <= GameScreen.targetCount && GameScreen.collected > 0)
            unlockItem(7, 174, 0);
        if (GameScreen.comboAchieved)
            unlockItem(9, 176, 0);
        if (GameScreen.survivedWithCells)
            unlockItem(10, 177, 0);

        // Needs entries 49 to 59 all at 1 or below, and totalUnits() at least animData[0].
        boolean allLow = true;

        for (int index = 0; index < 11; ++index)
            if (GameScreen.unlockFlags[49 + index] > 1)
                allLow = false;

        if (totalUnits() < GameScreen.animData[0])
            allLow = false;

        if (allLow)
            unlockItem(11, 178, 0);

        if (GameScreen.accuracyPercent == 100)
            unlockItem(12, 179, 0);

        if (GameScreen.unlockFlags[GameScreen.slotEnd - 3] != -1)
            unlockItem(21, 188, 0);

        if (GameScreen.unlockFlags[GameScreen.slotEnd - 2] != -1)
            unlockItem(22, 189, 0);

        if (GameScreen.starCount > 0)
            unlockItem(13, 180, 0);

        if (GameScreen.starCount > 1)
            unlockItem(15, 182, 0);

        if (GameScreen.starCount > 2)
            unlockItem(17, 184, 0);

        if (GameScreen.unlockFlags[47] == 1)
        {
            // Example: stageIndex 23 reads flag 8. If that flag is still 0, the menu page is set
            // to 1 and its scroll and animation are reset.
            int stageFlag = GameScreen.stageIndex - 23 + 8;

            if (GameScreen.unlockFlags[stageFlag] == 0)
            {
                GameScreen.menuPage = 1;
                GameScreen.menuScroll = 0;
                GameScreen.animPhase = 0;
            }

            unlockItem(8, 175, 1);
        }

        int groupStart = 0;
        int groupEnd = 0;
        int completedCount = 0;

        // Splits indices 0 to 47 into four groups ending where tileKindFor returns -1, or at 47.
        // After group 0, the search starts one past the previous end, but the range checked still
        // includes that end. Example: ends at 10 and 25 give ranges 0 to 10 and 10 to 25.
        for (int group = 0; group < 4; ++group)
        {
            boolean groupComplete = true;
            int skip = 0;
            if (group > 0)
                skip = 1;

            for (int index = groupStart + skip; index < 48; ++index)
                if (tileKindFor(index) == -1 || index >= 47)
                {
                    groupEnd = index;
                    break;
                }

            for (int index = groupStart; index <= groupEnd; ++index)
            {
                int kind;
                // Kinds -2 and -3 are ignored. Any other entry still at 0 leaves the group
                // incomplete, and in group 3 each set entry other than kind -1 is counted.
                if ((kind = tileKindFor(index)) != -2 && kind != -3)
                {
                    if (GameScreen.unlockFlags[index] == 0)
                        groupComplete = false;
                    else if (group == 3 && kind != -1)
                        ++completedCount;
                }
            }

            if (groupComplete)
            {
                if (group == 0)
                    unlockItem(14, 181, 2);
                if (group == 1)
                    unlockItem(16, 183, 2);

                if (group == 2)
                    unlockItem(18, 185, 2);

                if (group == 3)
                    unlockItem(20, 187, 2);
            }

            groupStart = groupEnd;
        }

        // Ten or more such entries in group 3 unlock the bonus stage, which moveMenuDown checks
        // before moving past entry 46.
        if (completedCount >= 10)
        {
            GameScreen.bonusStageUnlocked = true;
            triggerEvent(65, -1);
            unlockItem(19, 186, -1);
        }
    }
}
