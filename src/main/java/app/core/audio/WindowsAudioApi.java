/*
 * Keeps the lists of output and input audio devices parsed from JSON arrays, and stores each
 * device's volume, multiplied by 100, as a connector state keyed by the constant prefix plus the
 * device name. A single instance is created lazily and registers itself with the event bus when it
 * is built. Each parse call clears and rebuilds only its own list. updateConnectorBySourceId looks
 * up ids in those lists, so it only finds devices from the latest parse of each kind.
 */
package app.core.audio;

import app.core.states.StateAwarenessManager;
import app.utils.PubSub;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsAudioApi {
	
	private static WindowsAudioApi instance;
	
	private ArrayList<WindowsAudioSource> sourcesOut = new ArrayList<>();
	private ArrayList<WindowsAudioSource> sourcesIn = new ArrayList<>();
	
	public static final String CONNECTOR_ID_SOURCE_VOLUME = "connectorWinSourceVolume";
	
	private WindowsAudioApi() {
		PubSub.get().register(this);
	}
	
	/**
	 * Returns the single instance, creating it under a class lock the first time; the second null
	 * check stops two threads that both passed the first check from each building an instance.
	 */
	public static WindowsAudioApi get() {
		// Double-checked locking
		if(instance == null) {
			synchronized (WindowsAudioApi.class) {
				if(instance == null) {
					instance = new WindowsAudioApi();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Replaces the output list with the array's entries, skipping entries without deviceName or
	 * deviceId; a malformed string makes the JSONArray constructor throw after the list has
	 * already been cleared.
	 */
	public void parseWindowsAudioSourcesOut(String jsonString) {
		sourcesOut.clear();
		
		JSONArray devices = new JSONArray(jsonString);
		
		for(int i = 0; i < devices.length(); i++) {
			JSONObject data = devices.getJSONObject(i);
			
			if(data == null) continue;
			if(!data.has("deviceName") || !data.has("deviceId")) continue;
			
			String id = data.getString("deviceId");
			String name = data.getString("deviceName");
			
			WindowsAudioSource source = new WindowsAudioSource(id, name);
			sourcesOut.add(source);
			
			if(data.has("vol")) {
				double vol = data.getDouble("vol");
				// Scales the reported volume by 100, for example 0.42 becomes 42.0, before it is
				// stored as the connector state.
				vol *= 100;
				StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), vol, true);
			}
		}
	}
	
	/**
	 * Parses the same way as for outputs but fills the input list; both kinds use the same
	 * connector prefix, so the state key depends only on the device name.
	 */
	public void parseWindowsAudioSourcesIn(String jsonString) {
		sourcesIn.clear();
		
		JSONArray devices = new JSONArray(jsonString);
		
		for(int i = 0; i < devices.length(); i++) {
			JSONObject data = devices.getJSONObject(i);
			
			if(data == null) continue;
			if(!data.has("deviceName") || !data.has("deviceId")) continue;
			
			String id = data.getString("deviceId");
			String name = data.getString("deviceName");
			
			WindowsAudioSource source = new WindowsAudioSource(id, name);
			sourcesIn.add(source);
			
			if(data.has("vol")) {
				double vol = data.getDouble("vol");
				vol *= 100;
				StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), vol, true);
			}
		}
	}
	
	/**
	 * Searches outputs first, then inputs, comparing ids without case; the first match gets val
	 * times 100 as its state, and an unknown id changes nothing.
	 */
	public void updateConnectorBySourceId(String sourceId, double val) {
		for(WindowsAudioSource source : sourcesOut) {
			if(source.getId().equalsIgnoreCase(sourceId)) {
				StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), val * 100, true);
				return;
			}
		}
		
		for(WindowsAudioSource source : sourcesIn) {
			if(source.getId().equalsIgnoreCase(sourceId)) {
				StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), val * 100, true);
				return;
			}
		}
	}
	
	/**
	 * Returns the live list rather than a copy, so the next parse clears what callers hold.
	 */
	public ArrayList<WindowsAudioSource> getSourcesOut() {
		return sourcesOut;
	}
	
	public ArrayList<WindowsAudioSource> getSourcesIn() {
		return sourcesIn;
	}
}
