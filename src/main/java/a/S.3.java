/*
 * Wraps the game canvas in the MIDlet lifecycle. The constructor builds the canvas and starts its
 * static thread. startApp shows either a low-memory form or the canvas and clears the shared
 * GameCanvas.paused flag, which pauseApp sets again.
 */
package a;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    private static Display display;
    private static GameCanvas game;

    public S() {
        display = Display.getDisplay(this);
        try {
            game = new GameCanvas(this);
            // The thread is a static GameCanvas field, so it is only started if the canvas
            // constructor returned without throwing.
            GameCanvas.gameThread.start();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    public final void startApp() {
        // Collect garbage before measuring whether enough heap is left for the game
        System.gc();
        System.gc();
        // With under 1,367,040 free bytes the canvas is never shown, only the warning form.
        if (Runtime.getRuntime().freeMemory() < 1367040.0D) {
            Form form = new Form("Not enough memory to run the game, please exit the bundle and restart the game.");
            form.append(new StringItem(null, "Not enough memory to run the game, please exit the bundle and restart the game."));
            form.addCommand(new Command("Ok", 1, 1));
            // The form's single command goes to an ExitListener that is given this MIDlet.
            form.setCommandListener(new ExitListener(this));
            display.setCurrent(form);
        } else {
            display.setCurrent(game);
            // The flag is cleared only after the canvas has become the current screen.
            GameCanvas.paused = false;
        }
    }

    public final void pauseApp() {
        game.hideNotify();
        notifyPaused();
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameCanvas.release();
        }
        game = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }
}
