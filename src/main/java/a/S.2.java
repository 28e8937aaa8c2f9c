package a;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

   public static Display a_4;

   private static a_2 canvas;

   public final void startApp() {
       a_4.setCurrent(canvas);
       a_2.a_24 = false;
   }

   public final void pauseApp() {
       canvas.hideNotify();
       notifyPaused();
       a_2.a_24 = true;
   }

   /**
    * The fields are nulled so a repeated call skips the cleanup step.
    */
   public final void destroyApp(boolean unconditional) {
       if (canvas != null) a_2.a();
       canvas = null;
       if (a_4 != null) a_4.setCurrent(null);
       a_4 = null;
       notifyDestroyed();
   }

   public S() {
       a_4 = Display.getDisplay(this);
       try {
           // If construction throws, canvas stays null and the thread is never started.
           canvas = new a_2(this);
           a_2.a_26.start();
       } catch (Exception e) {
           e.printStackTrace();
       }
   }
   
}
