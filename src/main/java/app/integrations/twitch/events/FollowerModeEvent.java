/*
 * The values list holds one Boolean, true when follower mode is on.
 */
package app.integrations.twitch.events;

public class FollowerModeEvent extends TwitchEvent {

	public FollowerModeEvent(boolean isOn) {
		super(isOn);
	}
}
