/*
 * MIDlet shell that builds a GameScreen, starts its static game thread, and sets GameScreen.paused
 * as the platform starts or pauses the app.
 */
package a;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

   public static Display display;

   private static GameScreen canvas;

   public final void startApp() {
       display.setCurrent(canvas);
       GameScreen.paused = false;
   }

   public final void pauseApp() {
       canvas.hideNotify();
       notifyPaused();
       GameScreen.paused = true;
   }

   /**
    * Releases game state only if the screen was built, then drops both static references before
    * reporting destruction.
    */
   public final void destroyApp(boolean unconditional) {
       if (canvas != null) GameScreen.release();
       canvas = null;
       if (display != null) display.setCurrent(null);
       display = null;
       notifyDestroyed();
   }

   public S() {
       display = Display.getDisplay(this);
       try {
           canvas = new GameScreen(this);
           GameScreen.gameThread.start();
       } catch (Exception e) {
           e.printStackTrace();
       }
   }
   
}
