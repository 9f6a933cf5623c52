package app.utils;

import com.google.common.eventbus.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The application wide message bus. Subscribers use Guava's {@code @Subscribe}.
 */
public class PubSub {

	private static final PubSub instance = new PubSub();
	private final EventBus bus = new EventBus("TouchPortal");

	private PubSub() {
		// Guava queues an event posted inside a handler until that handler returns; callers expect it delivered at once
		// (Plugin.stopForced on quit, before System.exit), so the bus gets Guava's immediate dispatcher.
		try {
			Field dispatcher = EventBus.class.getDeclaredField("dispatcher");
			dispatcher.setAccessible(true);
			Method immediate = dispatcher.getType().getDeclaredMethod("immediate");
			immediate.setAccessible(true);
			dispatcher.set(bus, immediate.invoke(null));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not make the message bus deliver at once", e);
		}
	}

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
