package app.integrations.twitch.events;

/**
 * Asks for the EventSub connection to be replaced by a new one.
 */
public class ReconnectEvent extends TwitchEvent {
}
