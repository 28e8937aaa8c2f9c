/*
 * Receives media player events and ignores each one, as playerUpdate is empty.
 */
package app.alt;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundListener implements PlayerListener
{
	public final void playerUpdate(Player player, String event, Object data)
	{
	}

}
