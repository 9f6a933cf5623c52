package app.core.timeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.animation.Animation;

/**
 * Keeps the running button animations (graphics upgrades) by grid location, so they can be stopped
 * when a button is reset or the page changes.
 */
public class TimeLineManager {

	private static TimeLineManager instance;

	private final HashMap<String, List<Animation>> timelines = new HashMap<>();

	private TimeLineManager() {
	}

	public static synchronized TimeLineManager getInstance() {
		if (instance == null) {
			instance = new TimeLineManager();
		}
		return instance;
	}

	/**
	 * Registers a running animation of the button at grid location x, y.
	 */
	public synchronized void addButtonTimeline(int x, int y, Animation timeline) {
		timelines.computeIfAbsent(key(x, y), k -> new ArrayList<>()).add(timeline);
	}

	/**
	 * Stops and forgets the animations of the button at grid location x, y.
	 */
	public synchronized void stopAllButtonTimelines(int x, int y) {
		List<Animation> list = timelines.remove(key(x, y));
		if (list != null) {
			list.forEach(Animation::stop);
		}
	}

	/**
	 * Stops and forgets all animations.
	 */
	public synchronized void stopAll() {
		timelines.values().forEach(list -> list.forEach(Animation::stop));
		timelines.clear();
	}

	private static String key(int x, int y) {
		return x + "_" + y;
	}
}
