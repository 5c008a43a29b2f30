/*
 * The values list holds one Boolean, true when emote mode is on.
 */
package app.integrations.twitch.events;

public class EmoteModeEvent extends TwitchEvent {

	public EmoteModeEvent(boolean isOn) {
		super(isOn);
	}
}
