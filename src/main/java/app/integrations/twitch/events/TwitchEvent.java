/*
 * The base of every posted event: the constructor arguments become a fixed, ordered values list,
 * while the type, target and data are set afterwards by setters, as KeyedEvent does. Main logs
 * each event through toString.
 */
package app.integrations.twitch.events;

import app.core.data.EventData;
import app.integrations.twitch.targets.Target;

import java.util.Arrays;
import java.util.List;

/**
 * An event posted on the EventBus. It keeps the values it was built with, its type, target and
 * event data for the listeners.
 */
public class TwitchEvent {

	private final List<Object> values;
	private String eventType;
	private Target target;
	private EventData eventData;

	protected TwitchEvent(Object... values) {
		// Arrays.asList gives a fixed-size list backed by the varargs array; a call with no
		// arguments gives an empty list.
		this.values = Arrays.asList(values);
	}

	public List<Object> getValues() {
		return values;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	public EventData getEventData() {
		return eventData;
	}

	public void setEventData(EventData eventData) {
		this.eventData = eventData;
	}

	@Override
	public String toString() {
		// MainTest matches this shape, for example "FollowEvent type=null target=FollowTarget
		// values=[Fan] data={follow_user_login=fan, ...".
		return getClass().getSimpleName() + " type=" + eventType + " target=" + target + " values=" + values
				+ " data=" + eventData;
	}
}
