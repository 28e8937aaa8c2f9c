package game2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

	private static GameScreen    canvas;
	private static Display display;

	public MainMidlet() {
		// initiate the canvas and work with it here
		display = Display.getDisplay(this);
		try {
			canvas = new GameScreen(this);
			// Started once here, not in startApp, because startApp runs again on every resume.
			GameScreen.gameThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} // end constructor

	
	public final void startApp() {
		// Without a canvas (its construction threw) nothing can be shown: the MIDlet ends.
		if (canvas == null) {
			destroyApp(true);
			return;
		}
		// Setting the canvas that is already current again makes the emulator send showNotify and
		// then hideNotify, which would leave the game paused after a resume.
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
		// Cleared on every start and resume, undoing the paused flag that pauseApp sets.
		GameScreen.paused = false;
	} // end method startApp

	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
		GameScreen.paused = true;
	} // end method pauseApp

	public final void destroyApp(boolean unconditional) {
		// canvas stays null if construction threw, so stop runs only when a canvas exists.
		if (canvas != null) {
			GameScreen.stop();
		}
		canvas = null;
		if (display != null) {
		    display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();
	} // end method destroyApp
} // end class MainMidlet
