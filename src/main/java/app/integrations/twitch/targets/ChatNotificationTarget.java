/*
 * A stateless marker; its toString prints ChatNotificationTarget for logs.
 */
package app.integrations.twitch.targets;

public class ChatNotificationTarget extends Target {
	public static final ChatNotificationTarget INSTANCE = new ChatNotificationTarget();
}
