package b;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

   public static Display a_4;

   private static d screen;

   public final void startApp() {
       a_4.setCurrent(screen);
       d.a_24 = false;
   }

   public final void pauseApp() {
       screen.hideNotify();
       notifyPaused();
       d.a_24 = true;
   }

   /**
    * Nulling the fields makes a second call skip the cleanup step.
    */
   public final void destroyApp(boolean unconditional) {
       if (screen != null) d.a();
       screen = null;
       if (a_4 != null) a_4.setCurrent(null);
       a_4 = null;
       notifyDestroyed();
   }

   public S() {
       a_4 = Display.getDisplay(this);
       try {
           // If construction throws, screen stays null and the thread is never started.
           screen = new d(this);
           d.a_26.start();
       } catch (Exception e) {
           e.printStackTrace();
       }
   }
   
}
