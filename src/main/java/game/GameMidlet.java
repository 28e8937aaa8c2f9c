/*
 * Manages the MIDlet lifecycle for a single GameView held in a static field along with the
 * Display. The constructor creates the view and starts GameView's static thread. startApp puts the
 * view on screen and clears the shared GameView.paused flag. pauseApp hides the view and sets that
 * flag. destroyApp calls GameView.release and clears the display.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
    public static GameView gameView;
    public static Display display;

    public final void startApp()
    {
        // Without a gameView (its construction threw) nothing can be shown, so the MIDlet ends.
        if (gameView == null)
        {
            destroyApp(true);
            return;
        }
        display.setCurrent(gameView);
        GameView.paused = false;
    }

    public final void pauseApp()
    {
        // hideNotify runs before notifyPaused, and the paused flag is set only after both.
        gameView.hideNotify();
        notifyPaused();
        GameView.paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        if (gameView != null)
        {
            // release is a static call, but it is skipped when no view exists, for example after a
            // failed constructor.
            GameView.release();
        }
        gameView = null;
        if (display != null)
        {
            display.setCurrent(null);
        }
        display = null;
        // Ends the MIDlet after both static references are nulled, so a later lifecycle call sees
        // no view.
        notifyDestroyed();
    }
    public final void checkMemory()
    {
        Runtime rt = Runtime.getRuntime();
        // Below 1331200 free bytes a Form is shown whose Ok command calls destroyApp(false);
        // otherwise destroyApp(false) runs at once, so the MIDlet ends in both cases.
        if (rt.freeMemory() < 1331200L)
        {
            Form f = new Form("Please exit to the main menu before starting a game again.");
            f.append(new StringItem(null, "Please exit to the main menu before starting a game again."));
            f.addCommand(new Command("Ok", Command.SCREEN, 1));
            f.setCommandListener(new CommandListener() {

            public final void commandAction(Command arg0, Displayable arg1) {
                destroyApp(false);
            }

            });

               display.setCurrent(f);
        }
        else
        {
             destroyApp(false);
        }    
     }

    public GameMidlet()
    {
        // Set before the try block so the display exists even when GameView construction throws,
        // which only prints the exception.
        display = Display.getDisplay(this);
        try
        {


           //create a new GameView
           gameView = new GameView(this);

           //start Your Thread
            GameView.thread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
