/*
 * The values list holds one Boolean, true when subscriber mode is on.
 */
package app.integrations.twitch.events;

public class SubscriberModeEvent extends TwitchEvent {

	public SubscriberModeEvent(boolean isOn) {
		super(isOn);
	}
}
