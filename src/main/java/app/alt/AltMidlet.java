package app.alt;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Point d'entrée de l'application.
 */
public final class AltMidlet extends MIDlet {

	private static DrabeRelCanvas canvas;
	private static Display display;

	public AltMidlet() {
		display = Display.getDisplay(this);
		try {
			canvas = new DrabeRelCanvas(this);
			// Started once here, not in startApp, because startApp runs again on every resume.
			DrabeRelCanvas.gameThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void startApp() {
		// Setting the canvas that is already current again makes the emulator send showNotify and
		// then hideNotify, which would leave the game paused after a resume.
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
		// Reset on every start and resume, undoing the flag that pauseApp sets.
		DrabeRelCanvas.paused = false;
	}

	@Override
	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
		DrabeRelCanvas.paused = true;
	}

	@Override
	public final void destroyApp(boolean unconditional) {
		// canvas stays null if construction threw, so shutdown runs only when one exists.
		if (canvas != null) {
			DrabeRelCanvas.shutdown();
		}
		canvas = null;
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();
	}
}
