/*
 * The values list holds the sender's name first, then the whisper text.
 */
package app.integrations.twitch.events;

public class WhisperEvent extends TwitchEvent {

	public WhisperEvent(String userName, String message) {
		super(userName, message);
	}
}
