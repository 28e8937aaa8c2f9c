/*
 * Ties the MIDlet lifecycle to one shared GameScreen: the constructor builds it and starts its
 * thread, startApp shows it, pauseApp hides it, and destroyApp terminates it and clears the static
 * references.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
    public static Display display;
    public static GameScreen canvas;
    
    public final void startApp()
    {
        // Without a canvas (its construction threw) nothing can be shown, so the MIDlet ends.
        if(canvas == null) {
            destroyApp(true);
            return;
        }
        display.setCurrent(canvas);
        // The hidden flag is cleared only after the canvas is made current.
        GameScreen.hidden = false;
    }

    public final void pauseApp()
    {
        canvas.hideNotify();
        notifyPaused();
        GameScreen.hidden = true;
    }

    public final void destroyApp(boolean flag)
    {
        if(canvas != null) {
            GameScreen.terminate();
        }
        // Nulling the statics means a later startApp finds no canvas and ends the MIDlet.
        canvas = null;
        if(display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void exitApp()
    {
        destroyApp(false);
    }

    public MainMidlet()
    {
        display = Display.getDisplay(this);
        try {
            // If this constructor throws, canvas stays null.
            canvas = new GameScreen(this);
            GameScreen.gameThread.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
