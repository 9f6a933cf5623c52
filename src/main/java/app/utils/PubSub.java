package app.utils;

import com.google.common.eventbus.EventBus;

/**
 * The application wide message bus. Subscribers use Guava's {@code @Subscribe}.
 */
public class PubSub {

	private static final PubSub instance = new PubSub();
	private final EventBus bus = new EventBus("TouchPortal");

	private PubSub() {}

	public static PubSub get() {
		return instance;
	}

	public void register(Object subscriber) {
		bus.register(subscriber);
	}

	public void unregister(Object subscriber) {
		try {
			bus.unregister(subscriber);
		} catch (IllegalArgumentException e) {
			// was never registered
		}
	}

	public void post(Object event) {
		bus.post(event);
	}
}
