/*
 * Lifecycle shell matching the other MIDlet: the constructor creates the GameScreen and starts its
 * thread, and later callbacks show, pause or tear it down.
 */
package b;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

   public static Display display;

   private static GameScreen screen;

   public final void startApp() {
       display.setCurrent(screen);
       GameScreen.paused = false;
   }

   /**
    * hideNotify runs before notifyPaused, and the static paused flag is set only after the
    * platform is told.
    */
   public final void pauseApp() {
       screen.hideNotify();
       notifyPaused();
       GameScreen.paused = true;
   }

   public final void destroyApp(boolean unconditional) {
       if (screen != null) GameScreen.release();
       screen = null;
       if (display != null) display.setCurrent(null);
       display = null;
       notifyDestroyed();
   }

   public S() {
       display = Display.getDisplay(this);
       try {
           screen = new GameScreen(this);
           GameScreen.gameThread.start();
       } catch (Exception e) {
           e.printStackTrace();
       }
   }
   
}
