/*
 * The values list holds one Boolean, true when slow mode is on.
 */
package app.integrations.twitch.events;

public class SlowModeEvent extends TwitchEvent {

	public SlowModeEvent(boolean isOn) {
		super(isOn);
	}
}
