package app.core.connection;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The first-in-first-out queue of messages for the device over USB; UsbCommunicationThread sends from it.
 */
public class MessageToDeviceManager {

	private static final MessageToDeviceManager instance = new MessageToDeviceManager();

	private final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<>();

	private MessageToDeviceManager() {
	}

	public static MessageToDeviceManager getInstance() {
		return instance;
	}

	public void add(String message) {
		if (message != null) {
			messages.add(message);
		}
	}

	public boolean hasMessages() {
		return !messages.isEmpty();
	}

	/** The oldest message, removed from the queue; null when there is none. */
	public String pop() {
		return messages.poll();
	}
}
