/*
 * The values list holds the raider name, then the viewer count as a String.
 */
package app.integrations.twitch.events;

public class RaidEvent extends TwitchEvent {

	public RaidEvent(String raiderName, String viewerCount) {
		super(raiderName, viewerCount);
	}
}
