/*
 * The values list holds one Boolean, true when unique chat mode is on.
 */
package app.integrations.twitch.events;

public class UniqueChatModeEvent extends TwitchEvent {

	public UniqueChatModeEvent(boolean isOn) {
		super(isOn);
	}
}
