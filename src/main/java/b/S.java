package b;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet 
{
	private static f	screen;
	public static Display	display;


	public final void startApp()
	{
		display.setCurrent(screen);
		f.a_25 = false;
	}

	public final void pauseApp()
	{
		screen.hideNotify();
		notifyPaused();
		f.a_25 = true;
	}

	/**
	 * Each field is checked for null first, so calling this again after teardown does no cleanup
	 * twice.
	 */
	public final void destroyApp(boolean unconditional)
	{
		if (screen != null)
			f.a();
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
			screen = new f(this);
			f.a_27.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
