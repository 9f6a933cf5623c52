/*
 * Connects the app to Twitch through static helpers. They build the OAuth authorize link and read
 * the stored credentials from Pref. They also send HTTPS requests for user info, followers,
 * viewers, stream markers, channel edits, ads and clips, and start the PubSub socket, the viewer
 * polling thread and the chat socket. Every request method follows one pattern: set the auth
 * header and Client-ID, write a body if there is one, check the status, then read the input or
 * error stream. A 401 body's "message" is passed to handleNotConnected for display. Incoming chat
 * lines go into chatMessages, newest first and capped, and the chat dynamic variables registered
 * by loadDynamicVars read them back by index.
 */
package app.integrations.twitch;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchChatCommandMsg;
import app.utils.PubSub;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.websocket.DeploymentException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the chat buffer and all settings reads are shared across the whole
 * process.
 */
public class TwitchApi {

	/**
	 * Sent as the Client-ID header on every request here and placed in the authorize URL, so it
	 * must match the application the stored tokens were issued for.
	 */
	public static final String CLIENTID = "YOUR_TWITCH_CLIENT_ID";
	/**
	 * Placed into the authorize URL as redirect_uri without URL encoding, so it must already be a
	 * URL-safe string.
	 */
	public static final String CALLBACK_URL = "https://callback.example/twitchcallback/index.php";
	public static final String URL_POST_CREATE_MARKER = "https://api.twitch.tv/helix/streams/markers";
	public static final String URL_GET_USERS = "https://api.twitch.tv/helix/users";
	public static final String URL_CREATE_CLIP = "https://api.twitch.tv/helix/clips";
	public static final String URL_TWITCH_CHAT_WEBSOCKET = "wss://irc-ws.chat.twitch.tv:443";
	public static final String URL_TWITCH_CHAT_WEBSOCKET_NON_SSL = "ws://irc-ws.chat.twitch.tv:80";
	public static final String URL_TWITCH_PUBSUB = "wss://pubsub-edge.twitch.tv";
	/**
	 * Sets both the length of chatMessages and the number of chat message/sender variable pairs
	 * built in loadDynamicVars; changing it changes both together.
	 */
	public static final int MAX_RECORDED_CHAT_MESSAGES = 5;

	/**
	 * Index 0 always holds the newest message, because addNewChatMessage inserts at the front and
	 * trims the tail.
	 */
	public static final ArrayList<TwitchIncomingChatMessage> chatMessages = new ArrayList<>();

	public static final int SUB_TYPE_NORMAL = 1;
	public static final int SUB_TYPE_RESUB = 2;
	public static final int SUB_TYPE_GIFT = 3;
	public static final int SUB_TYPE_ANONYMOUS_GIFT = 4;
	public static final int SUB_TYPE_REGIFT = 5;
	public static final int SUB_TYPE_ANONYMOUS_REGIFT = 6;

	/**
	 * getTierFromSubPlanId only ever returns SUB_TIER_NONE, SUB_TIER_ONE, SUB_TIER_TWO or
	 * SUB_TIER_THREE; "prime" maps to SUB_TIER_ONE, so SUB_TIER_PRIME and SUB_TIER_ALL never come
	 * from it.
	 */
	public static final int SUB_TIER_ALL = 99;
	public static final int SUB_TIER_NONE = 0;
	public static final int SUB_TIER_PRIME = 1;
	public static final int SUB_TIER_ONE = 1000;
	public static final int SUB_TIER_TWO = 2000;
	public static final int SUB_TIER_THREE = 3000;

	/**
	 * Builds an implicit-grant authorize link (response_type=token), so the token arrives on the
	 * redirect rather than through a code exchange here. The scopes are joined with raw spaces and
	 * are not encoded.
	 */
	public static String getAuthUrl() {

		// Any scope added here must also be granted before the matching call works; for example,
		// clips:edit is needed by createClip and channel:read:redemptions by the PubSub redemption
		// topic.
		String url = "https://id.twitch.tv/oauth2/authorize?client_id=" +
				CLIENTID + "&redirect_uri=" + CALLBACK_URL + "&response_type=token&scope=chat:edit" +
				" chat:read" +
				" channel:moderate" +
				" channel_commercial" +
				" clips:edit" +
				" user:edit:broadcast" +
				" channel_editor" +
				" whispers:read" +
				" channel:read:redemptions" +
				" channel_subscriptions" +
				" bits:read";
		return url;
	}

	/**
	 * Builds an unread, unpinned notification with importance 2 and one action that deep-links to
	 * the Twitch settings screen, then hands it to NotificationManager.
	 */
	public static void createTwitchNotConnectedNotification() {
		Date today = new Date();

		Notification nf = new Notification();
		// Date.getDay returns the day of the week, 0 for Sunday through 6 for Saturday. A failure
		// on a Wednesday therefore gets the id TWITCH_AUTH_FAILED_3, and every failure on the same
		// weekday shares that id.
		nf.setId("TWITCH_AUTH_FAILED_" + today.getDay());
		nf.setTitle(Messages.getString("Twitch.authentication_failed_title"));
		nf.setMessage(Messages.getString("Twitch.authentication_failed_body"));
		nf.setDateCreated(today);
		nf.setDateLastUpdated(today);
		nf.setImportanceLevel(2);
		nf.setRead(false);
		nf.setPinnedToTop(false);
		nf.setOriginId("TP");

		// The action id "1" is local to this notification; the deep-link type is what routes the
		// user to settings.
		nf.addCustomAction(
				new NotificationAction.Builder()
						.id("1")
						.name(Messages.getString("Twitch.notification_option_go_to_settings"))
						.type(NotificationAction.TYPE_DEEPLINK_TO_TWITCH_SETTINGS)// TO Settings
						.build()
				);

		NotificationManager.get().addNotification(nf);
	}

	/**
	 * Sends a GET to the Helix users endpoint with the stored bearer token. With no query
	 * parameters, the response describes the user who owns that token.
	 */
	public static String getUserInfo() {

		try {
			URL u = new URL(URL_GET_USERS);

			HttpsURLConnection c = (HttpsURLConnection)u.openConnection();
			c.setRequestMethod("GET");
			c.setRequestProperty("Content-length", "0");
			c.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			c.setRequestProperty("Client-ID", CLIENTID);
			c.setUseCaches(false);
			c.setAllowUserInteraction(false);
			// Each of the connect and read timeouts is one second. A slow response raises
			// SocketTimeoutException, which the catch below turns into an empty result.
			c.setConnectTimeout(1000);
			c.setReadTimeout(1000);
			c.connect();
			int status = c.getResponseCode();

			// Only 200 and 201 return the body. Any other status, and any exception, ends with "",
			// so callers cannot tell a network failure from a rejected token.
			switch (status) {
				case 200:
				case 201:
					// InputStreamReader is built without a charset, so the body is decoded with
					// the platform default. Each line gets "\n" appended, which means the result
					// ends with a trailing newline.
					BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();
					return sb.toString();
			}

		} catch (Exception e) {

		}
		return "";
	}

	/**
	 * Uses the same request pattern as getUserInfo, filtered by to_id so the follows listed point
	 * at this channel. It returns the raw JSON text, or "" for any non-2xx status or exception.
	 */
	public static String getUserFollowersJson() {

		try {
			// getChannelId is the stored user id, so a blank id produces the query "to_id=" with
			// no value.
			String url = "https://api.twitch.tv/helix/users/follows?to_id=" + getChannelId();
			URL u = new URL(url);

			HttpsURLConnection c = (HttpsURLConnection)u.openConnection();
			c.setRequestMethod("GET");
			c.setRequestProperty("Content-length", "0");
			c.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			c.setRequestProperty("Client-ID", CLIENTID);
			c.setUseCaches(false);
			c.setAllowUserInteraction(false);
			c.setConnectTimeout(1000);
			c.setReadTimeout(1000);
			c.connect();
			int status = c.getResponseCode();

			switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();
					return sb.toString();
			}
		} catch (Exception e) {
			return "";
		}
		return "";
	}

	public static String getUserId() {
		return Pref.get().getTwitchUserId();
	}

	/**
	 * The broadcaster's channel id and user id are the same value, so this just delegates.
	 */
	public static String getChannelId() {
		return getUserId(); // Returns the same ID
	}

	public static String getAccessToken() {
		return Pref.get().getTwitchAccessToken();
	}

	/**
	 * Strips the "oauth:" prefix wherever it appears; for example "oauth:abc123" becomes "abc123",
	 * and a token without the prefix is returned unchanged.
	 */
	public static String getChatToken(){
		return Pref.get().getTwitchChatToken().replace("oauth:","");
	}

	public static String getLoginName(){
		return Pref.get().getTwitchLoginName();
	}

	/**
	 * Sends a POST with a JSON body holding user_id and description. Building the body with
	 * JSONObject escapes quotes and backslashes in the description. Nothing is returned: the
	 * result goes only to stdout or, on a 401, to a user-facing message.
	 */
	public static void setStreamMarker( String description) {

		try {
			URL myurl = new URL(URL_POST_CREATE_MARKER);
			HttpsURLConnection con = (HttpsURLConnection) myurl.openConnection();
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Client-ID", CLIENTID);
			// setDoOutput must be true before getOutputStream is called, or writing the body
			// throws.
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");

			String data = new JSONObject().put("user_id", getUserId()).put("description", description).toString();

			// getOutputStream opens the connection implicitly, so the later connect() call has no
			// further effect. The body is fully written and the stream closed before the status is
			// read.
			try(DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
				byte[] input = data.getBytes(StandardCharsets.UTF_8);
				wr.write(input);
			}

			con.connect();
			int status = con.getResponseCode();

			// Statuses other than 200, 201, 400, 401 and 404, such as 500, match no case and are
			// dropped silently.
			switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line+"\n");
					}
					br.close();
					System.out.println(sb.toString());
					break;
				case 400:
				case 401:
				case 404:
					// For 4xx responses the JSON error comes from getErrorStream; calling
					// getInputStream here would throw instead.
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
					StringBuilder stringBuilder = new StringBuilder();
					String errorLine;
					while ((errorLine = errorReader.readLine()) != null) {
						stringBuilder.append(errorLine + "\n");
					}
					errorReader.close();
					System.out.println(stringBuilder.toString());

					// Only a 401 reaches the user. getString throws if "message" is missing and
					// the constructor throws if the body is not JSON; both are swallowed, so the
					// user then sees nothing.
					if(status == 401) {
						try {
							JSONObject json = new JSONObject(stringBuilder.toString());

							if (json != null) {
								String errMessage = json.getString("message");
								handleNotConnected("Could not set a Stream Marker. No access: " + errMessage);
							}
						} catch (Exception e) {
							// nothing
						}
					}
					break;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries Helix streams for this user and returns the raw response text. 200 and 201 return
	 * the data body, while 400, 401 and 404 return the error body. Any other status or exception
	 * returns "no value...", so callers must inspect the text itself rather than rely on the
	 * result meaning success.
	 */
	public static String getViewers() {
		try {
			String url = "https://api.twitch.tv/helix/streams?user_id=" + getUserId();
			URL myurl = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) myurl.openConnection();
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Client-ID", CLIENTID);

			con.setDoOutput(true);
			con.setRequestMethod("GET");

			con.connect();
			int status = con.getResponseCode();

			switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line+"\n");
					}
					br.close();
					return sb.toString();
				case 400:
				case 401:
				case 404:
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
					StringBuilder stringBuilder = new StringBuilder();
					String errorLine;
					while ((errorLine = errorReader.readLine()) != null) {
						stringBuilder.append(errorLine+"\n");
					}
					errorReader.close();
					return stringBuilder.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "no value...";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "no value...";
	}

	/**
	 * Clears the access token, display name, login name and user id. isConnected then returns
	 * false and startTwitchListening refuses to start.
	 */
	public static void Disconnect() {
		// Disconnect
		Pref.get().setTwitchAccessToken("");
		Pref.get().setTwitchDisplayName("");
		Pref.get().setTwitchLoginName("");
		Pref.get().setTwitchUserId("");
	}

	/**
	 * Checks only that an access token is stored and not blank after trimming. It does not ask
	 * Twitch whether the token is still valid.
	 */
	public static boolean isConnected() {
		String accesstoken = Pref.get().getTwitchAccessToken();
		return !accesstoken.trim().isEmpty();
	}

	/**
	 * Wraps the name as {"channel":{"game":name}}, the shape changeChannelData sends unchanged.
	 */
	public static void changeChannelGameName(String gameName) {
		String data = new JSONObject().put("channel", new JSONObject().put("game", gameName)).toString();
		changeChannelData(data);
	}

	/**
	 * Wraps the title as {"channel":{"status":title}}; JSONObject escapes any quotes in it.
	 */
	public static void changeChannelStatus(String status) {
		String data = new JSONObject().put("channel", new JSONObject().put("status", status)).toString();
		changeChannelData(data);
	}

	/**
	 * Sends a PUT with the given JSON to the v5 channel endpoint. Unlike the Helix calls it uses
	 * the "OAuth " auth prefix and the v5 Accept header. Outcomes are reported only through
	 * Logger, except that a 401 also shows a message to the user.
	 */
	public static void changeChannelData(String data) {

		try {
			String url = "https://api.twitch.tv/kraken/channels/" + getUserId();
			URL myurl = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) myurl.openConnection();
			con.setRequestProperty("Authorization", "OAuth " + getAccessToken());
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/vnd.twitchtv.v5+json");
			con.setRequestProperty("Client-ID", CLIENTID);
			con.setDoOutput(true);
			con.setRequestMethod("PUT");

			try(DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
				byte[] input = data.getBytes(StandardCharsets.UTF_8);
				wr.write(input);
			}

			con.connect();
			int status = con.getResponseCode();

			switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line+"\n");
					}
					br.close();

					Logger.get().log("Twitch", "Twitch changing channel info result: " + sb.toString());
					break;
				case 400:
				case 401:
				case 404:
				// 410 is grouped with the other client errors, so its body is read from the error
				// stream and logged the same way.
				case 410:
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
					StringBuilder stringBuilder = new StringBuilder();
					String errorLine;
					while ((errorLine = errorReader.readLine()) != null) {
						stringBuilder.append(errorLine+"\n");
					}
					errorReader.close();
					Logger.get().logError("Twitch", "Twitch changing channel info Error: " + stringBuilder.toString());

					if(status == 401) {
						try {
							JSONObject json = new JSONObject(stringBuilder.toString());

							if (json != null) {
								String errMessage = json.getString("message");
								handleNotConnected("Could not change the Twitch Channel. No access: " + errMessage);
							}
						} catch (Exception e) {
							// nothing
						}
					}

					break;

				// A 422 is logged without reading its body.
				case 422:
					Logger.get().logError("Twitch", "Twitch changing channel info Error 422, unknown error.");
					break;
				default:
					Logger.get().logError("Twitch", "Twitch changing channel info Unknown error, status " + status);
			}
		} catch (MalformedURLException e) {
			Logger.get().logError("Twitch", "Twitch changing channel info Malformed URL: " + e.getMessage());
		} catch( IOException e ) {
			Logger.get().logError("Twitch", "Twitch changing channel info Exception: " + e.getMessage());
		}
	}

	// Start a commercial
	public static void showAdOnChannel(int adTime) {

		// Sends a POST to the v5 commercial endpoint with the ad length in seconds. 422 and
		// unlisted statuses are reported to the user as the wait-between-breaks message, while 4xx
		// errors are logged.
		try {
			String url = "https://api.twitch.tv/kraken/channels/" + getUserId() + "/commercial";
			URL myurl = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) myurl.openConnection();
			con.setRequestProperty("Authorization", "OAuth " + getAccessToken());
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/vnd.twitchtv.v5+json");
			con.setRequestProperty("Client-ID", CLIENTID);
			con.setDoOutput(true);
			con.setRequestMethod("POST");

			// adTime is an int, so plain concatenation gives valid JSON; for example 30 produces
			// {"length":30}.
			String data = "{\"length\":" + adTime + "}";
			try(DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
				byte[] input = data.getBytes(StandardCharsets.UTF_8);
				wr.write(input);
			}

			con.connect();
			int status = con.getResponseCode();

			switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line+"\n");
					}
					br.close();

					Logger.get().logError("Twitch","Twitch Ad 200/201: Success - " + sb.toString());
					break;
				case 400:
				case 401:
				case 404:
				case 410:
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
					StringBuilder stringBuilder = new StringBuilder();
					String errorLine;
					while ((errorLine = errorReader.readLine()) != null) {
						stringBuilder.append(errorLine+"\n");
					}
					errorReader.close();
					// Runs before the error is logged, so the user sees the 401 message even
					// though the log line comes afterwards.
					if(status == 401) {
						try {
							JSONObject json = new JSONObject(stringBuilder.toString());

							if (json != null) {
								String errMessage = json.getString("message");
								handleNotConnected("Could not start a Twitch Advertisement. No access: " + errMessage);
							}
						} catch (Exception e) {
							// nothing
						}
					}

					Logger.get().logError("Twitch","Twitch Ad Error: " + stringBuilder.toString());
					break;

				// Both this case and default show a popup rather than a log line. The default
				// covers every status not listed, for example 500, with the same wait text.
				case 422:
					MessageUtil.showInfoMessage("Twitch requires you to wait for 8 or more minutes between commercial breaks.");
					break;
				default:
					MessageUtil.showInfoMessage("Twitch Ad can not be shown at the moment. Twitch requires you to wait for 8 or more minutes between commercial breaks.");
			}
		} catch (MalformedURLException e) {
			Logger.get().logError("Twitch", "Twitch show ad - Malformed URL: " + e.getMessage());
		} catch( IOException e ) {
			Logger.get().logError("Twitch", "Twitch show ad - Exception: " + e.getMessage());
		}
	}


	/**
	 * Asks Helix to start a clip of the stored broadcaster. A 200 or 201 is only logged. A 202 is
	 * parsed and the public clip URL is stored in the TWITCH_LAST_CLIP_URL state, which the
	 * $twitch_last_clip_url variable reads. A 4xx is logged, and a 401 also shows a message.
	 */
	public static void createClip() {

		try {
			URL myurl = new URL(URL_CREATE_CLIP);
			HttpsURLConnection con = (HttpsURLConnection) myurl.openConnection();
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Client-ID", CLIENTID);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");

			// The id is spliced into the JSON text without escaping, which relies on stored user
			// ids containing no quote characters.
			String data = "{\"broadcaster_id\":\"" + getUserId() + "\"}";

			try(DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
				byte[] input = data.getBytes(StandardCharsets.UTF_8);
				wr.write(input);
			}

			con.connect();
			int status = con.getResponseCode();

			switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line+"\n");
					}
					br.close();
					Logger.get().log("Twitch", "Twitch Create Clip: Success - " + sb.toString());
					return;

				// JSONException is unchecked and neither catch below handles it. A 202 body that
				// is not JSON, or whose first item lacks id or edit_url, therefore throws out of
				// this method.
				case 202:
					BufferedReader br2 = new BufferedReader(new InputStreamReader(con.getInputStream()));
					StringBuilder sb2 = new StringBuilder();
					String line2;
					while ((line2 = br2.readLine()) != null) {
						sb2.append(line2+"\n");
					}
					br2.close();
					Logger.get().log("Twitch", "Twitch Create Clip: 202 - " + sb2.toString());

					// Create json object
					JSONObject result = new JSONObject(sb2.toString());

					// check if has attribute
					if(result.has( "data") ) {
						JSONArray array = result.getJSONArray("data");

						// Only the first element of data is used, and an empty array leaves the
						// stored clip URL unchanged.
						if(array.length() > 0){
							JSONObject clip = array.getJSONObject(0);

							String clipId = clip.getString("id");
							Logger.get().log("Twitch", "Twitch Clip ID: " + clipId);

							String editId = clip.getString("edit_url");
							Logger.get().log("Twitch", "Twitch Clip edit url: " + editId);

							// The clip url is the edit url without "/edit"
							StateAwarenessManager
									.getInstance()
									.updateState(
											States.TWITCH_LAST_CLIP_URL.id,
											clip.getString("edit_url").replace("/edit","")
									);
						}
					}

					return;

				case 400:
				case 401:
				case 404:
					BufferedReader errorReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
					StringBuilder stringBuilder = new StringBuilder();
					String errorLine;
					while ((errorLine = errorReader.readLine()) != null) {
						stringBuilder.append(errorLine+"\n");
					}
					errorReader.close();
					System.out.println(stringBuilder.toString());

					if(status == 401) {
						try {
							JSONObject json = new JSONObject(stringBuilder.toString());

							if (json != null) {
								String errMessage = json.getString("message");
								handleNotConnected("Could not create a Twitch Clip. No access: " + errMessage);
							}
						} catch (Exception e) {
							// nothing
						}
					}

					Logger.get().logError("Twitch", "Twitch Create Clip error code: " + status + " - " + stringBuilder.toString());
					break;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a PubSub LISTEN frame: {"type":"LISTEN","nonce":<unique
	 * id>,"data":{"topics":[...],"auth_token":<access token>}}. The nonce comes from
	 * Api.getUniqueId, so each frame gets its own. An empty array gives an empty topics list, and
	 * a null array throws NullPointerException in the loop.
	 */
	public static JSONObject getTwitchListenJsonObject(String[] topics){

		JSONObject listenObject = new JSONObject();
		listenObject.put("type", "LISTEN");
		listenObject.put("nonce", Api.getUniqueId());

		JSONObject data = new JSONObject();

		JSONArray topicsArray = new JSONArray();

		for(String topic: topics){
			topicsArray.put(topic);
		}

		data.put("topics", topicsArray);
		data.put("auth_token", getAccessToken());
		listenObject.put("data",data);

		return listenObject;
	}

	// region ~~~~~~~~~~~~ Listeners ~~~~~~~~~~~~

	public static void startTwitchListening() {

		// Both the token and the user id must be non-blank, because every request and topic built
		// here uses the user id.
		if( !isConnected() || getUserId().trim().isEmpty() ){

			Logger.get().log("Twitch", "Cannot start Twitch integration as Twitch is not setup in Touch Portal.");
			return;
		}

		// The three starts run in this order and do not depend on each other. A socket that fails
		// to deploy is only logged, and the rest still start. Each call creates new sockets and a
		// new updater thread.
		startTwitchPubSubListener();

		TwitchViewersUpdaterThread viewersUpdater = new TwitchViewersUpdaterThread();
		viewersUpdater.start();

		startTwitchChatListener();
	}

	/**
	 * Index 0 is the newest message. An index at or past the current size returns null, but a
	 * negative index passes the check and ArrayList.get throws IndexOutOfBoundsException.
	 */
	public static TwitchIncomingChatMessage getChatMessage(int twitchMessageIndex) {

		if (twitchMessageIndex < chatMessages.size()) {
			return chatMessages.get(twitchMessageIndex);
		}

		return null;
	}

	/**
	 * Inserting at the front shifts older messages up by one, and the loop then drops everything
	 * from MAX_RECORDED_CHAT_MESSAGES upward. With 5 stored, a sixth arrival leaves 6 entries, and
	 * the one at index 5, the oldest, is removed.
	 */
	public static void addNewChatMessage(TwitchIncomingChatMessage msg) {
		chatMessages.add(0, msg);

		while (chatMessages.size() > MAX_RECORDED_CHAT_MESSAGES) {
			chatMessages.remove(MAX_RECORDED_CHAT_MESSAGES);
		}
	}

	/**
	 * Returns the new socket, or null if it cannot be deployed; startTwitchListening discards the
	 * return value.
	 */
	public static TwitchWebSocketKeepAlive startTwitchChatListener() {
		Logger.get().log("Twitch", "Starting Chat listener...");
		try {
			TwitchWebSocketKeepAlive socket = new TwitchWebSocketKeepAlive();
			return socket;
		} catch (DeploymentException e) {
			Logger.get().logError("Twitch", "Cannot connect to chat :-(");
		}

		return null;
	}

	/**
	 * Turns the text into an IRC PRIVMSG aimed at the user's own channel; for example, login "abc"
	 * and "!hi" give "PRIVMSG #abc :!hi". Sending is left to whatever subscribes to
	 * TwitchChatCommandMsg on the PubSub bus.
	 */
	public static void sendChatCommand(String command){
		command = "PRIVMSG #" + getLoginName()+" :" + command;
		PubSub.get().post(new TwitchChatCommandMsg(command));
	}

	/**
	 * The socket object is not kept, so nothing here can later close it; a DeploymentException is
	 * only logged.
	 */
	public static void startTwitchPubSubListener() {

		try {
			new TwitchPubSubWebSocket("nothing");
		} catch (DeploymentException e) {
			Logger.get().logError("Twitch", "Cannot connect socket for PubSub");
		}
	}

	/**
	 * Every 401 path above routes through here, so the title is always "Twitch Error" and the body
	 * is the caller's text plus Twitch's message.
	 */
	public static void handleNotConnected(String msg){

		MessageUtil.showInfoMessage("Twitch Error", msg);
	}

	/**
	 * Lowercasing first makes "Prime" and "PRIME" match. Any unlisted plan, for example "abc",
	 * returns SUB_TIER_NONE, and a null plan throws NullPointerException.
	 */
	public static int getTierFromSubPlanId(String subplan) {

		switch (subplan.toLowerCase()) {
			case "prime":
			case "1000":
				return SUB_TIER_ONE;
			case "2000":
				return SUB_TIER_TWO;
			case "3000":
				return SUB_TIER_THREE;
		}

		return SUB_TIER_NONE;
	}

	/**
	 * Builds a tree of dynamic variables under a "Twitch" group and registers it once at the end.
	 * Most leaves use SimpleDynamicVarStringStateFormatter to bind a text token to a state id. The
	 * chat leaves use their own formatters that read chatMessages. Every variable is excluded from
	 * events and if statements, so each one only substitutes into text.
	 */
	public static void loadDynamicVars() {

		DynamicGroup group = new DynamicGroup("Twitch");

		DynamicGroup bGroup = new DynamicGroup("Bits");
		bGroup.add(new DynamicVar.Builder()
					.id("twitch_bits_person")
					.name(Messages.getString("DynamicText.twitch_last_bits_person"))
					.code("$twitch_last_bits_person")
					.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_bits_person", States.TWITCH_LAST_BITS_PERSON.id))
					.excludeFromEvents()
					.excludeFromIfStatements()
					.build()
		);
		bGroup.add(new DynamicVar.Builder()
				.id("twitch_bits_amount")
				.name(Messages.getString("DynamicText.twitch_last_bits_amount"))
				.code("$twitch_last_bits_amount")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_bits_amount", States.TWITCH_LAST_BITS_AMOUNT.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		group.add(bGroup);

		DynamicGroup cpGroup = new DynamicGroup("Channel Points");
		cpGroup.add(new DynamicVar.Builder()
				.id("twitch_channel_point_redeemer")
				.name(Messages.getString("DynamicText.twitch_last_channel_redeemer"))
				.code("$twitch_last_channel_point_redeemer")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_channel_point_redeemer", States.TWITCH_LAST_CHANNEL_POINTS_PERSON.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		cpGroup.add(new DynamicVar.Builder()
				.id("twitch_channel_point_message")
				.name(Messages.getString("DynamicText.twitch_last_channel_message"))
				.code("$twitch_last_channel_point_message")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_channel_point_message", States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		group.add(cpGroup);

		DynamicGroup mGroup = new DynamicGroup("Messages");
		// Creates one message variable and one sender variable for each buffer slot, five pairs
		// for a limit of 5.
		for (int i = 0; i < MAX_RECORDED_CHAT_MESSAGES; i++) {

			// The lambdas need an effectively final copy of the loop counter; capturing i directly
			// would not compile.
			int index = i;

			// Format ${twitch-chat0}
			String tokenMessage = "${twitch-chat" + i + "}";
			// Format ${twitch-sender0}
			String tokenSender = "${twitch-sender" + i + "}";

			mGroup.add(new DynamicVar.Builder()
					.id("twitch_chat_message_" + i)
					.name(Messages.getString("DynamicText.twitch_chat_message_prefix") + i)
					.code(tokenMessage)
					.setFormatter((var, text) -> {
						try {
							TwitchIncomingChatMessage msg = getChatMessage(index);

							if (msg == null) {
								return text;
							}

							return text.replace(tokenMessage, msg.getMessage());

						} catch (Exception e) {
							return text;
						}
					})
					.excludeFromEvents()
					.excludeFromIfStatements()
					.build()
			);

			mGroup.add(new DynamicVar.Builder()
					.id("twitch_chat_sender_" + i)
					.name(Messages.getString("DynamicText.twitch_chat_sender_prefix") + i)
					.code(tokenSender)
					.setFormatter((var, text) -> {
						try {

							// Reads the slot at format time rather than at registration, so the
							// value follows whatever has arrived since.
							TwitchIncomingChatMessage msg = getChatMessage(index);

							if (msg == null) {
								return text;
							}
							return text.replace(tokenSender, msg.getSender());

						} catch (Exception e) {
							return text;
						}
					})
					.excludeFromEvents()
					.excludeFromIfStatements()
					.build()
			);
		}
		group.add(mGroup);

		DynamicGroup wGroup = new DynamicGroup("Whispers");
		// fromState builds the id, name and code from the state definition, unlike the explicit
		// builders elsewhere in this method.
		wGroup.add(new DynamicVar.Builder()
				.fromState(States.TWITCH_LAST_WHISPER_NAME)
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		wGroup.add(new DynamicVar.Builder()
				.fromState(States.TWITCH_LAST_WHISPER_MESSAGE)
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		group.add(wGroup);

		DynamicGroup sGroup = new DynamicGroup("Subscribers");

		DynamicGroup slmGroup = new DynamicGroup("Last Message of");
		// The variables in this group and the "Last Person of" group take their code and state id
		// from the same States entry, so the token and its backing state cannot drift apart.
		slmGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_BC_MESSAGE")
				.name(Messages.getString("TwitchStates.last_broadcaster_message"))
				.code(States.TWITCH_LAST_BROADCASTER_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_BROADCASTER_MESSAGE.code, States.TWITCH_LAST_BROADCASTER_MESSAGE.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		slmGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_MOD_MESSAGE")
				.name(Messages.getString("TwitchStates.last_mod_message"))
				.code(States.TWITCH_LAST_MOD_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_MOD_MESSAGE.code, States.TWITCH_LAST_MOD_MESSAGE.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		slmGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_STAFF_MESSAGE")
				.name(Messages.getString("TwitchStates.last_staff_message"))
				.code(States.TWITCH_LAST_STAFF_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_STAFF_MESSAGE.code, States.TWITCH_LAST_STAFF_MESSAGE.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		slmGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_SUB_MESSAGE")
				.name(Messages.getString("TwitchStates.last_sub_message"))
				.code(States.TWITCH_LAST_SUB_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_SUB_MESSAGE.code, States.TWITCH_LAST_SUB_MESSAGE.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		slmGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_VIP_MESSAGE")
				.name(Messages.getString("TwitchStates.last_vip_message"))
				.code(States.TWITCH_LAST_VIP_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_VIP_MESSAGE.code, States.TWITCH_LAST_VIP_MESSAGE.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		sGroup.add(slmGroup);

		DynamicGroup slpGroup = new DynamicGroup("Last Person of");
		slpGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_BC_NAME")
				.name(Messages.getString("TwitchStates.last_broadcaster_sender"))
				.code(States.TWITCH_LAST_BROADCASTER_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_BROADCASTER_NAME.code, States.TWITCH_LAST_BROADCASTER_NAME.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		slpGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_MOD_NAME")
				.name(Messages.getString("TwitchStates.last_mod_sender"))
				.code(States.TWITCH_LAST_MOD_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_MOD_NAME.code, States.TWITCH_LAST_MOD_NAME.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		slpGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_STAFF_NAME")
				.name(Messages.getString("TwitchStates.last_staff_sender"))
				.code(States.TWITCH_LAST_STAFF_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_STAFF_NAME.code, States.TWITCH_LAST_STAFF_NAME.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		slpGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_SUB_NAME")
				.name(Messages.getString("TwitchStates.last_sub_sender"))
				.code(States.TWITCH_LAST_SUB_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_SUB_NAME.code, States.TWITCH_LAST_SUB_NAME.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		slpGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_VIP_NAME")
				.name(Messages.getString("TwitchStates.last_vip_sender"))
				.code(States.TWITCH_LAST_VIP_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_VIP_NAME.code, States.TWITCH_LAST_VIP_NAME.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		sGroup.add(slpGroup);

		sGroup.add(new DynamicVar.Builder()
				.id("twitch_last_sub_count")
				.name(Messages.getString("TwitchStates.last_subscriber"))
				.code("$twitch_last_sub")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_sub", States.TWITCH_LAST_NEW_SUB.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		sGroup.add(new DynamicVar.Builder()
				.id("twitch_last_resub_count")
				.name(Messages.getString("TwitchStates.last_resubscriber"))
				.code("$twitch_last_resub")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_resub", States.TWITCH_LAST_RESUB.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		// This variable's token is $twitch_last_recipient_sub, and it reads the
		// TWITCH_LAST_SUB_GIFTER state.
		sGroup.add(new DynamicVar.Builder()
				.id("TWITCH_LAST_SUB_GIFTER")
				.name(Messages.getString("TwitchStates.last_sub_recipient"))
				.code("$twitch_last_recipient_sub")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_recipient_sub", States.TWITCH_LAST_SUB_GIFTER.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		group.add(sGroup);

		DynamicGroup fGroup = new DynamicGroup("Followers");
		fGroup.add(new DynamicVar.Builder()
				.id("twitch_follow_count")
				.name(Messages.getString("DynamicText.twitch_followers_count"))
				.code("$twitch_follow_count")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_follow_count", States.TWITCH_FOLLOWER_COUNT.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		fGroup.add(new DynamicVar.Builder()
				.id("twitch_last_follower")
				.name(Messages.getString("TwitchStates.follower"))
				.code(States.TWITCH_LAST_FOLLOWER.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_FOLLOWER.code, States.TWITCH_LAST_FOLLOWER.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		group.add(fGroup);

		DynamicGroup rGroup = new DynamicGroup("Raid");
		rGroup.add(new DynamicVar.Builder()
				.id("twitch_raid_name")
				.name(Messages.getString("DynamicText.twitch_raid_name"))
				.code(States.TWITCH_RAID_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_RAID_NAME.code, States.TWITCH_RAID_NAME.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		rGroup.add(new DynamicVar.Builder()
				.id("twitch_raid_amount")
				.name(Messages.getString("DynamicText.twitch_raid_amount"))
				.code(States.TWITCH_RAID_AMOUNT.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_RAID_AMOUNT.code, States.TWITCH_RAID_AMOUNT.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		group.add(rGroup);

		// Reads the same state that createClip fills from a 202 response, so it stays empty until
		// a clip has been created.
		group.add(new DynamicVar.Builder()
				.id("twitch_last_clip_url")
				.name(Messages.getString("DynamicText.twitch_last_clip_url"))
				.code("$twitch_last_clip_url")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_clip_url", States.TWITCH_LAST_CLIP_URL.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		group.add(new DynamicVar.Builder()
				.id("twitch_host_name")
				.name(Messages.getString("DynamicText.twitch_host_name"))
				.code(States.TWITCH_HOST_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_HOST_NAME.code, States.TWITCH_HOST_NAME.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		group.add(new DynamicVar.Builder()
				.id("twitch_view_count")
				.name(Messages.getString("DynamicText.twitch_view_count"))
				.code("$twitch_view_count")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_view_count", States.TWITCH_VIEWER_COUNT.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);
		group.add(new DynamicVar.Builder()
				.id("twitch_chatter_count")
				.name(Messages.getString("DynamicText.twitch_chatters_count"))
				.code("$twitch_chatter_count")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_chatter_count", States.TWITCH_CHATTER_COUNT.id))
				.excludeFromEvents()
				.excludeFromIfStatements()
				.build()
		);

		// Registration happens only after the whole tree has been built, so the manager receives
		// every subgroup in one call.
		DynamicVarManager.get().register(group);
	}

	// endregion

}
