/*
 * The values list holds only the follower's user name.
 */
package app.integrations.twitch.events;

public class FollowEvent extends TwitchEvent {

	public FollowEvent(String userName) {
		super(userName);
	}
}
