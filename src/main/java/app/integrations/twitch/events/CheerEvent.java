/*
 * The values list holds the user name, then the bits as an Integer.
 */
package app.integrations.twitch.events;

public class CheerEvent extends TwitchEvent {

	public CheerEvent(String userName, int bits) {
		super(userName, bits);
	}
}
