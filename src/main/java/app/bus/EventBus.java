/*
 * A process-wide singleton list of listeners; post calls each listener synchronously, in
 * registration order.
 */
package app.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands every posted event to each registered listener, on the posting thread.
 */
public class EventBus {

	private static final EventBus instance = new EventBus();

	private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

	public static EventBus getInstance() {
		return instance;
	}

	public void register(Consumer<Object> listener) {
		listeners.add(listener);
	}

	/**
	 * A listener that throws ends the loop, so later listeners miss that event; the copy-on-write
	 * list lets register run during a post.
	 */
	public void post(Object event) {
		for (Consumer<Object> listener : listeners) {
			listener.accept(event);
		}
	}
}
