/*
 * Drives the MIDlet lifecycle around one static GameScreen: the constructor builds it and starts
 * its thread, startApp shows it and clears the pause flag, pauseApp sets that flag, and destroyApp
 * releases everything.
 */
package b;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet 
{
	private static GameScreen	screen;
	public static Display	display;


	public final void startApp()
	{
		display.setCurrent(screen);
		GameScreen.paused = false;
	}

	public final void pauseApp()
	{
		screen.hideNotify();
		notifyPaused();
		GameScreen.paused = true;
	}

	public final void destroyApp(boolean unconditional)
	{
		// These null checks let a repeated destroyApp skip objects already released.
		if (screen != null)
			GameScreen.release();
		screen = null;
		if(display != null)
			display.setCurrent(null);
		display = null;
		notifyDestroyed();
	}

	public S()
	{
		display = Display.getDisplay(this);
		try
		{
			screen = new GameScreen(this);
			GameScreen.gameThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
