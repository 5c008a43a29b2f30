/*
 * The values list is always empty: the key becomes the eventType, and listeners read the data map.
 */
package app.integrations.twitch.events;

import app.core.data.EventData;
import app.integrations.twitch.targets.Target;

/**
 * An event told apart by its key, which it carries as its event type.
 */
public class KeyedEvent extends TwitchEvent {

	public KeyedEvent(String key, EventData eventData) {
		// Leaves the target null, as the ChannelUpdateEvent in the tests has.
		this(key, null, eventData);
	}

	public KeyedEvent(String key, Target target, EventData eventData) {
		setEventType(key);
		setTarget(target);
		setEventData(eventData);
	}
}
