package app.alt;

/** Board cell being filled or cleared. */
final class Cell {
    public int row;
    public int column;
    public int type;
}
