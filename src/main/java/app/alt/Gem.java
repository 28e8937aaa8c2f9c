package app.alt;

/** A gem in the launch queue or falling on the board. */
final class Gem {
    public int column;
    public int x;
    public int y;
    public int type;
    public byte frame;
    public int startTime;
    public int row;
    public boolean removed;
    public int bounce;
    public boolean bouncing;
}
