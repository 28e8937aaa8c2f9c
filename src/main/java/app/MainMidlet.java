/*
 * Drives the MIDlet lifecycle around one GameScreen kept in a static field together with the
 * Display. The constructor builds the screen and starts its static thread, startApp shows it and
 * clears the shared GameScreen.paused flag, pauseApp sets that flag, and destroyApp releases the
 * screen and drops both references.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
    public static GameScreen gameScreen;
    public static Display display;

    public final void startApp()
    {
        display.setCurrent(gameScreen);
        GameScreen.paused = false;
    }

    public final void pauseApp()
    {
        // The screen is told it is hidden before the platform is notified of the pause, and only
        // then is the paused flag raised.
        gameScreen.hideNotify();
        notifyPaused();
        GameScreen.paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        if (gameScreen != null)
        {
            GameScreen.release();
        }
        gameScreen = null;
        if (display != null)
        {
            display.setCurrent(null);
        }
        display = null;
        // notifyDestroyed comes last, after the screen is released and the display cleared.
        notifyDestroyed();
    }
    public final void checkMemory()
    {
        Runtime rt = Runtime.getRuntime();
        // freeMemory reports bytes, so the notice appears when fewer than 1331200 bytes are free;
        // either branch ends in destroyApp, the first only once Ok is pressed.
        if (rt.freeMemory() < 1331200L)
        {
            Form f = new Form("Please exit to the main menu before starting a game again.");
            f.append(new StringItem(null, "Please exit to the main menu before starting a game again."));
            f.addCommand(new Command("Ok", Command.SCREEN, 1));
            f.setCommandListener(new CommandListener() {

            public final void commandAction(Command command, Displayable displayable) {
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

    public MainMidlet()
    {
        // The display is fetched before the try block, so it is set even if building the screen
        // throws; such an exception is only printed.
        display = Display.getDisplay(this);
        try
        {


           //create a new GameScreen
           gameScreen = new GameScreen(this);

           //start Your Thread
            GameScreen.thread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
