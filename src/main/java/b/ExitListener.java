/*
 * Any command on the displayable this listens to calls destroyApp(false) on the owning MIDlet,
 * shutting the application down.
 */
package b;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ExitListener implements CommandListener
{
	public final void commandAction(Command command, Displayable displayable)
	{ owner.destroyApp(false); }
	
	private S owner;
	ExitListener(S midlet)
	{ owner = midlet; }

}
