/*
 * Background poller that fetches the chatter list, stream data and follower data, publishes each
 * count as a string state through StateAwarenessManager, and repeats after a pause. Each of the
 * three parse methods handles its own response and swallows JSON errors, so a bad response leaves
 * that state at its previous value while the others still update. The chatters field keeps the
 * latest viewer names between rounds.
 */
package app.integrations.twitch;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.utils.HttpUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitchViewersUpdaterThread extends Thread {

	/**
	 * This pause, in milliseconds, follows each complete round, so rounds are five seconds apart
	 * plus the time the requests take.
	 */
	private static final int TWITCH_UPDATE_INTERVAL = 5000;
	
	/**
	 * Written only by this thread in parseData, which clears and refills it whenever a response
	 * carries a viewers array.
	 */
	private java.util.ArrayList<String> chatters;
	
	public TwitchViewersUpdaterThread() {
		chatters = new ArrayList<String>();
	}
	
	public void run() {
		
		// The loop has no exit: an interrupt only ends the current sleep early, and polling
		// continues.
		while(true) {
		
			String viewersInfoUrl = "https://tmi.twitch.tv/group/user/"+TwitchApi.getLoginName()+"/chatters";
			// A body that does not parse as JSON is ignored by parseData's catch, and that round
			// changes nothing.
			String data = HttpUtils.doGetRequest(viewersInfoUrl);
			
			parseData(data);
			
			String streamData = TwitchApi.getViewers();
			parseStreamData(streamData);

			String followerData = TwitchApi.getUserFollowersJson();
			parseUserFollowers(followerData);
			
			try {
				Thread.sleep(TWITCH_UPDATE_INTERVAL);
			} catch(InterruptedException ie) {}
		}
	}

	private void parseStreamData(String streamData) {
		try {
			JSONObject response = new JSONObject(streamData);
			if (response.has("data")) {
				JSONArray data = response.getJSONArray("data");
				// Only the first entry is read, and an empty array leaves the viewer count
				// untouched without logging anything.
				if (data.length() > 0) {
					JSONObject info = data.getJSONObject(0);
					if (info.has("viewer_count")) {
						int count = info.getInt("viewer_count");
						
						// States hold strings, so the count is converted by concatenation: 42
						// becomes "42".
						StateAwarenessManager.getInstance().updateState(States.TWITCH_VIEWER_COUNT.id, count + "");
					} else {
						Logger.get().logError("Twitch", "Cannot retrieve the viewer count. Information is not provided by Twitch context.");
					}
				}
			}
		} catch (JSONException e) {}
	}

	private void parseUserFollowers(String followerData) {
		try {
			JSONObject data = new JSONObject(followerData);
			// A missing "total" logs an error and keeps the previous follower count.
			if (data.has("total")) {
				int count = data.getInt("total");
				StateAwarenessManager.getInstance().updateState(States.TWITCH_FOLLOWER_COUNT.id, count + "");
			} else {
				Logger.get().logError("Twitch", "Cannot retrieve the follower count. Information is not provided by Twitch context.");
			}
		} catch (JSONException e) {}
	}

	private void parseData(String jsonData) {
		JSONObject data = null;
		try {
			data = new JSONObject(jsonData);
			
			if(data.has("chatter_count")) { 
				int count = data.getInt("chatter_count");
				StateAwarenessManager.getInstance().updateState(States.TWITCH_CHATTER_COUNT.id, count+"");
			} else {
				Logger.get().logError("Twitch", "Cannot retrieve the viewer count. Information is not provided by Twitch context.");
			}
			
			if(data.has("chatters")) {
				JSONObject chattersObject = data.getJSONObject("chatters");
				if(chattersObject.has("viewers")) {
					// The list is cleared only once a viewers array is found, so a response
					// without one keeps the previous names.
					chatters.clear();
					JSONArray viewers = chattersObject.getJSONArray("viewers");
					for(int i=0; i<viewers.length(); i++) {
						chatters.add(viewers.getString(i));
					}
				} else {
					Logger.get().logError("Twitch", "Cannot retrieve the viewers list as it is not provided by the Twitch context.");
				}
			} else {
				Logger.get().logError("Twitch", "Cannot retrieve the viewers information because the data returned from the twitch server is different than expected.");
			}
		
		} catch (JSONException e) {
			
		}
	}
}
