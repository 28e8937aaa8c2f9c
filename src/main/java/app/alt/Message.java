package app.alt;

/** A floating text or digit string on the board that drifts upwards and expires. */
final class Message {
    public String text;
    public boolean digits;
    public int color;
    public int x;
    public int y;
    public int startTime;
    public int startY;
    public int speed;
    public int blinkPeriod;
    public int outlineColor;
}
