package app.alt;

/** Short-lived sparkle drawn at a screen position. */
final class Effect {
    public int x;
    public int y;
    public int frame;
}
