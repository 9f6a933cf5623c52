/*
 * Keeps one client WebSocket to the Twitch PubSub endpoint, subscribes to the channel's event
 * topics, and turns incoming events into application state updates and bus messages. The
 * constructor connects and starts a timer that sends a PING every three minutes. onOpen builds the
 * topic names, sends the LISTEN request and broadcasts a ghost-kill message so that other
 * instances close their own connections. onMessage parses each frame and routes it by type and
 * then by topic to one handler per event kind. kill, onError and onClose all end in the same
 * stopped state, in which sends and incoming messages are ignored.
 */
package app.integrations.twitch;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.integrations.twitch.events.OnNewTwitchFollowingEvent;
import app.integrations.twitch.msg.TwitchBitsMsg;
import app.integrations.twitch.msg.TwitchChannelPointsRedemptionMsg;
import app.integrations.twitch.msg.TwitchFollowingMsg;
import app.integrations.twitch.msg.TwitchKillPubSubGhostClients;
import app.integrations.twitch.msg.TwitchNewSubscriberEvent;
import app.integrations.twitch.msg.TwitchPubSubDisconnectedMessage;
import app.integrations.twitch.msg.TwitchWhisperMsg;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves a single connection: once killed, its cancelled timers cannot be scheduled
 * again, so a new connection needs a new instance.
 */
@ClientEndpoint
public class TwitchPubSubWebSocket {

	private final boolean IS_TEST_RUN = false;

	// SUBS
	private final String TEST_EVENT_SUBSCRIPTION_MSG = new StringBuilder(
			"{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1.").append(TwitchApi.getChannelId())
					.append("\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"sampleuser01\\\",")
					.append("\\\"display_name\\\":\\\"SampleUser01\\\",\\\"channel_name\\\":\\\"samplechannel\\\",")
					.append("\\\"user_id\\\":\\\"41819692\\\",\\\"channel_id\\\":\\\"603504122\\\",")
					.append("\\\"recipient_id\\\":\\\"29160791\\\",")
					.append("\\\"recipient_user_name\\\":\\\"samplerecipient01\\\",")
					.append("\\\"recipient_display_name\\\":\\\"samplerecipient01\\\",")
					.append("\\\"time\\\":\\\"2021-01-27T06:39:27.001579043Z\\\",")
					.append("\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},")
					.append("\\\"sub_plan\\\":\\\"1000\\\",")
					.append("\\\"sub_plan_name\\\":\\\"Channel Subscription (samplechannel)\\\",")
					.append("\\\"months\\\":1,")
					.append("\\\"context\\\":\\\"subgift\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}")
					.toString();

	/**
	 * Like the other canned subscription frames, this is an outer MESSAGE frame whose data.message
	 * field holds a second JSON document as an escaped string, the same two-stage layout that
	 * handleTwitchEventSubscriptions parses; with context "sub" it would take the branch that
	 * records one display name as both new subscriber and gifter.
	 */
	private final String TEST_EVENT_SUBSCRIPTION_MSG02 = new StringBuilder(
			"{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1.").append(TwitchApi.getChannelId())
					.append("\",\"message\":\"{\\\"benefit_end_month\\\":3,\\\"user_name\\\":\\\"sampleuser02\\\",")
					.append("\\\"display_name\\\":\\\"SampleUser02\\\",\\\"channel_name\\\":\\\"samplechannel\\\",")
					.append("\\\"user_id\\\":\\\"157223031\\\",\\\"channel_id\\\":\\\"603504122\\\",")
					.append("\\\"time\\\":\\\"2021-01-27T08:27:25.176741378Z\\\",")
					.append("\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},")
					.append("\\\"sub_plan\\\":\\\"1000\\\",")
					.append("\\\"sub_plan_name\\\":\\\"Channel Subscription (samplechannel)\\\",")
					.append("\\\"months\\\":0,")
					.append("\\\"cumulative_months\\\":1,")
					.append("\\\"context\\\":\\\"sub\\\",\\\"is_gift\\\":false,\\\"multi_month_duration\\\":0}\"}}")
					.toString();

	/**
	 * Its context "anonsubgift" leads to the branch that replaces the gifter name with "Anonymous"
	 * and posts event code 4, while the recipient becomes the last new sub.
	 */
	private final String TEST_EVENT_SUBSCRIPTION_MSG03 = new StringBuilder(
			"{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1.").append(TwitchApi.getChannelId())
					.append("\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"sampleuser03\\\",")
					.append("\\\"display_name\\\":\\\"SampleUser03\\\",\\\"channel_name\\\":\\\"samplechannel\\\",")
					.append("\\\"user_id\\\":\\\"280468270\\\",\\\"channel_id\\\":\\\"603504122\\\",")
					.append("\\\"recipient_id\\\":\\\"535760157\\\",")
					.append("\\\"recipient_user_name\\\":\\\"samplerecipient02\\\",")
					.append("\\\"recipient_display_name\\\":\\\"SampleRecipient02\\\",")
					.append("\\\"time\\\":\\\"2021-01-27T08:44:02.898516576Z\\\",")
					.append("\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},")
					.append("\\\"sub_plan\\\":\\\"2000\\\",")
					.append("\\\"sub_plan_name\\\":\\\"Channel Subscription (samplechannel)\\\",")
					.append("\\\"months\\\":1,")
					.append("\\\"context\\\":\\\"anonsubgift\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}")
					.toString();

	/**
	 * Its context "resub" takes the branch that also sets TWITCH_LAST_RESUB to the display_name
	 * and posts event code 2.
	 */
	private final String TEST_EVENT_SUBSCRIPTION_MSG04 = new StringBuilder(
			"{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1.").append(TwitchApi.getChannelId())
					.append("\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"sampleuser03\\\",")
					.append("\\\"display_name\\\":\\\"SampleUser04\\\",\\\"channel_name\\\":\\\"samplechannel\\\",")
					.append("\\\"user_id\\\":\\\"280468270\\\",\\\"channel_id\\\":\\\"603504122\\\",")
					.append("\\\"recipient_id\\\":\\\"535760157\\\",")
					.append("\\\"recipient_user_name\\\":\\\"samplerecipient02\\\",")
					.append("\\\"recipient_display_name\\\":\\\"SampleRecipient02\\\",")
					.append("\\\"time\\\":\\\"2021-01-27T08:44:02.898516576Z\\\",")
					.append("\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},")
					.append("\\\"sub_plan\\\":\\\"3000\\\",")
					.append("\\\"sub_plan_name\\\":\\\"Channel Subscription (samplechannel)\\\",")
					.append("\\\"months\\\":1,")
					.append("\\\"context\\\":\\\"resub\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}")
					.toString();

	/**
	 * The channel_id inside the body differs from the others, but routing only compares the outer
	 * topic, which is built from TwitchApi.getChannelId(), so this frame would still reach the
	 * subscription handler.
	 */
	private final String TEST_EVENT_SUBSCRIPTION_MSG05 = new StringBuilder(
			"{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1.").append(TwitchApi.getChannelId())
					.append("\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"sampleuser05\\\",")
					.append("\\\"display_name\\\":\\\"sampleuser05\\\",\\\"channel_name\\\":\\\"samplechannel02\\\",")
					.append("\\\"user_id\\\":\\\"508711451\\\",\\\"channel_id\\\":\\\"164328627\\\",")
					.append("\\\"recipient_id\\\":\\\"103367197\\\",")
					.append("\\\"recipient_user_name\\\":\\\"samplerecipient03\\\",")
					.append("\\\"recipient_display_name\\\":\\\"samplerecipient03\\\",")
					.append("\\\"time\\\":\\\"2021-04-22T03:09:44.485434982Z\\\",")
					.append("\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},")
					.append("\\\"sub_plan\\\":\\\"1000\\\",")
					.append("\\\"sub_plan_name\\\":\\\"Channel Subscription (samplechannel02)\\\",")
					.append("\\\"months\\\":1,")
					.append("\\\"context\\\":\\\"subgift\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}")
					.toString();

	// WHISPERS
	private final String TEST_EVENT_WHISPER_MSG01 = new StringBuilder(
			"{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"whispers.").append(TwitchApi.getChannelId())
					.append("\",\"message\":\"{\\\"type\\\":\\\"whisper_received\\\",")
					.append("\\\"data\\\":\\\"{\\\\\\\"message_id\\\\\\\":\\\\\\\"8908bcbc-a833-42ff-b003-c98ea49b7f5e\\\\\\\",")
					.append("\\\\\\\"id\\\\\\\":10,\\\\\\\"thread_id\\\\\\\":\\\\\\\"108665100_426343701\\\\\\\",")
					.append("\\\\\\\"body\\\\\\\":\\\\\\\"hey\\\\\\\",\\\\\\\"sent_ts\\\\\\\":1628273296,")
					.append("\\\\\\\"from_id\\\\\\\":426343701,\\\\\\\"tags\\\\\\\":{\\\\\\\"login\\\\\\\":\\\\\\\"sample_sender\\\\\\\",")
					.append("\\\\\\\"display_name\\\\\\\":\\\\\\\"Sample_Sender\\\\\\\",\\\\\\\"color\\\\\\\":\\\\\\\"\\\\\\\",")
					.append("\\\\\\\"emotes\\\\\\\":[],\\\\\\\"badges\\\\\\\":[]},\\\\\\\"recipient\\\\\\\":")
					.append("{\\\\\\\"id\\\\\\\":108665100,\\\\\\\"username\\\\\\\":\\\\\\\"samplereceiver\\\\\\\",")
					.append("\\\\\\\"display_name\\\\\\\":\\\\\\\"SampleReceiver\\\\\\\",\\\\\\\"color\\\\\\\":\\\\\\\"\\\\\\\"},")
					.append("\\\\\\\"nonce\\\\\\\":\\\\\\\"6c3597652adc02a26779f84f9d72340e\\\\\\\"}\\\",")

					.append("\\\"data_object\\\":{\\\"message_id\\\":\\\"8908bcbc-a833-42ff-b003-c98ea49b7f5e\\\",")
					.append("\\\"id\\\":10,\\\"thread_id\\\":\\\"108665100_426343701\\\",")
					.append("\\\"body\\\":\\\"hey\\\",\\\"sent_ts\\\":1628273296,")
					.append("\\\"from_id\\\":426343701,\\\"tags\\\":{\\\"login\\\":\\\"sample_sender\\\",")
					.append("\\\"display_name\\\":\\\"Sample_Sender\\\",\\\"color\\\":\\\"\\\",")
					.append("\\\"emotes\\\":[],\\\"badges\\\":[]},\\\"recipient\\\":")
					.append("{\\\"id\\\":108665100,\\\"username\\\":\\\"samplereceiver\\\",")
					.append("\\\"display_name\\\":\\\"SampleReceiver\\\",\\\"color\\\":\\\"\\\"},")
					.append("\\\"nonce\\\":\\\"6c3597652adc02a26779f84f9d72340e\\\"}}\"}}")
					.toString();

	/**
	 * Null before onOpen and after any shutdown; sendMessage quietly drops text while it is null.
	 */
	private Session userSession = null;

	/**
	 * Once true, onMessage stops dispatching and sendMessage refuses to send; only onOpen sets it
	 * back to false.
	 */
	private boolean isKilled = false;

	/**
	 * Cancelled by kill, onClose and the ghost-kill handler; a cancelled Timer rejects new tasks,
	 * so the ping schedule cannot be restarted on this instance.
	 */
	private Timer pingponger = new Timer();
	/**
	 * Cancelled in every shutdown path together with pingponger.
	 */
	private Timer tester = new Timer();

	/**
	 * Identifies this instance in ghost-kill broadcasts, so an instance can tell its own broadcast
	 * apart from one sent by a newer connection.
	 */
	private String id = Api.getUniqueId();

	/**
	 * 1000 ms × 60 × 3 = 180000 ms, so the pinger sends a PING every three minutes.
	 */
	private static final int PING_TIME = 1000 * 60 * 3;

	/**
	 * The topic strings stay empty until onOpen fills them from the current user and channel ids,
	 * and handleTwitchEvent matches incoming topics against them.
	 */
	private String topicChatModerator = "";
	private String topicSubscriptions = "";
	private String topicChannelPoints = "";
	private String topicBits = "";
	private String topicFollows = "";
	private String topicWhispers = "";
	private String topicPredictions = ""; // not handled yet

	/**
	 * Set on bad authentication or a failed construction, so kill does not post the disconnect
	 * message.
	 */
	private boolean doNotRecoverThisConnection = false;

	public TwitchPubSubWebSocket(String command) throws DeploymentException {

		// connectToServer registers this object as the annotated endpoint, so onOpen and the other
		// callbacks are invoked on this same instance.
		try {
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			container.connectToServer(this, new URI("wss://pubsub-edge.twitch.tv"));
		} catch (DeploymentException e) {
			Logger.get().logError("Twitch",
					new StringBuilder("Connecting Twitch PubSub WebSocket: ").append(e.getMessage()).toString());
			throw e;
		} catch (Exception e) {
			Logger.get().logError("Twitch",
					new StringBuilder("Twitch PubSub WebSocket execption error: ").append(e.getMessage()).toString());
			doNotRecoverThisConnection = true;
			kill();
			throw new DeploymentException("Twitch PubSub WebSocket error: " + e.getMessage(), e);
		} catch (Error e) {
			Logger.get().logError("Twitch",
					new StringBuilder("Twitch PubSub WebSocket error: ").append(e.getMessage()).toString());
		}

		// Create the Pinger
		pingponger.schedule(new TimerTask() {
			@Override
			public void run() {
				sendMessage("{\"type\": \"PING\"}");
			}
		}, 1000, PING_TIME);
	}

	/**
	 * Callback hook for Connection open events.
	 *
	 * @param userSession the userSession which is opened.
	 */
	@OnOpen
	public void onOpen(Session userSession) {
		Logger.get().log("Twitch", "Twitch PubSub connection opened...");

		// The moderator topic uses the user id, while every other topic uses the channel id.
		topicChatModerator = new StringBuilder("chat_moderator_actions.").append(TwitchApi.getUserId()).toString();
		topicSubscriptions = new StringBuilder("channel-subscribe-events-v1.").append(TwitchApi.getChannelId())
				.toString();
		topicChannelPoints = new StringBuilder("channel-points-channel-v1.").append(TwitchApi.getChannelId())
				.toString();
		topicBits = new StringBuilder("channel-bits-events-v2.").append(TwitchApi.getChannelId()).toString();

		topicFollows = new StringBuilder("following.").append(TwitchApi.getChannelId()).toString();
		topicWhispers = new StringBuilder("whispers.").append(TwitchApi.getChannelId()).toString();
		topicPredictions = new StringBuilder("predictions-channel-v1.").append(TwitchApi.getChannelId()).toString();

		// The session is stored before the LISTEN request is sent, because sendMessage does
		// nothing while userSession is null.
		this.userSession = userSession;
		this.isKilled = false;

		// topicPredictions is part of the LISTEN request, but handleTwitchEvent has no branch for
		// it, so its messages are ignored.
		String[] topics = new String[] { topicChatModerator, topicChannelPoints, topicSubscriptions, topicBits,
				topicFollows, topicWhispers, topicPredictions };
		sendMessage(TwitchApi.getTwitchListenJsonObject(topics).toString());

		// kill all ghost clients
		PubSub.get().post(new TwitchKillPubSubGhostClients(id));

	}

	/**
	 * Callback hook for Connection error events.
	 *
	 * @param userSession the userSession which is getting error.
	 * @param t           the error
	 */
	@OnError
	public void onError(Session userSession, Throwable t) {
		Logger.get().log("Twitch", new StringBuilder("Twitch PubSub error: ").append(t.getMessage()).toString());

		// An error ends in a full kill, which posts the disconnect message unless recovery was
		// disabled.
		kill();
	}

	/**
	 * Callback hook for Connection close events.
	 *
	 * @param userSession the userSession which is getting closed.
	 * @param reason      the reason for connection close
	 */
	@OnClose
	public void onClose(Session userSession, CloseReason reason) {

		Logger.get().log("Twitch", new StringBuilder("Twitch PubSub closing: ").append(reason).toString());

		// The timers are cancelled and the state cleared here before kill runs, so kill finds
		// userSession null and does not close it again; it still posts the disconnect message
		// unless recovery is disabled.
		pingponger.cancel();
		tester.cancel();

		this.userSession = null;
		this.isKilled = true;

		kill();
	}

	/**
	 * Callback hook for Message Events. This method will be invoked when a client
	 * send a message.
	 *
	 * @param message The text message
	 */
	@OnMessage
	public void onMessage(String message) {

		// This exact substring check affects logging only; PONG frames are still parsed and then
		// ignored by the "PONG" case.
		if (message.contains("{ \"type\": \"PONG\" }")) {
			Logger.get().log("Twitch", "Twitch PubSub PING PONG");
		} else {
			Logger.get().log("Twitch", new StringBuilder("Twitch PubSub return message: ").append(message).toString());
		}
		// Messages are logged even after a kill, but from then on they are not dispatched.
		if (isKilled) {
			return;
		}

		handleIncomingMessage(message);
	}

	private void handleIncomingMessage(String message) {
		// Text that is not JSON makes this constructor throw a JSONException, which is not caught
		// in this class.
		JSONObject jsonMessage = new JSONObject(message);
		if (jsonMessage.has("type")) {
			switch (jsonMessage.getString("type")) {
			case "RESPONSE":
				// A RESPONSE with an empty error string is the acknowledgement of a LISTEN request
				// and is ignored; only non-empty errors are acted on.
				if (jsonMessage.has("error")) {
					String error = jsonMessage.getString("error");
					if (!error.isEmpty()) {
						// Bad authentication cannot be fixed by reconnecting, so the user is
						// notified, recovery is disabled, and the connection is killed without a
						// disconnect post.
						if (error.equalsIgnoreCase("ERR_BADAUTH")) {
							TwitchApi.createTwitchNotConnectedNotification();
							doNotRecoverThisConnection = true; // do not reconnect
							kill();
						} else {
							Logger.get().logError("Twitch", new StringBuilder("General Twitch error: ").append(error).toString());
						}
					}
				}
				break;

			case "PONG":
				break;

			case "MESSAGE":
				handleTwitchEvent(jsonMessage.getJSONObject("data"));
				break;
			// A frame of type reward-redeemed is handled like MESSAGE; it takes the data object
			// and routes it by topic, or to the channel points handler if it has no topic.
			case "reward-redeemed":
				handleTwitchEvent(jsonMessage.getJSONObject("data"));
				break;
			// A server reconnect request is only logged; the connection is left as it is.
			case "RECONNECT":
				Logger.get().logError("Twitch", new StringBuilder("RECONNECT MESSAGE: ").append(message).toString());
				break;
			}
		}
	}

	private void handleTwitchEvent(JSONObject json) {
		if (json != null) {
			// Topics are compared ignoring case against the names built in onOpen; a topic that
			// matches none of them, such as predictions, is dropped without a log entry.
			if (json.has("topic")) {
				String topic = json.getString("topic");
				if (topic.equalsIgnoreCase(this.topicSubscriptions)) {
					handleTwitchEventSubscriptions(json);
				} else if (topic.equalsIgnoreCase(this.topicChatModerator)) {
					handleTwitchEventChatModerator(json);
				} else if (topic.equalsIgnoreCase(this.topicChannelPoints)) {
					handleTwitchChannelPoints(json);
				} else if (topic.equalsIgnoreCase(this.topicBits)) {
					handleTwitchBits(json);
				} else if (topic.equalsIgnoreCase(this.topicFollows)) {
					handleFollowing(json);
				} else if (topic.equalsIgnoreCase(this.topicWhispers)) {
					handleWhisper(json);
				}
			} else {
				// Data with no topic field is assumed to be a channel points redemption.
				handleTwitchChannelPoints(json);
			}

		} else {
			Logger.get().logError("Twitch", "Twitch pubsub data corrupt...");
		}
	}

	private void handleWhisper(JSONObject json) {

		try {
			// The message field holds a second JSON document as a string, so it is parsed again;
			// sender and body come from its data_object.
			String messageData = json.getString("message");
			JSONObject messageJson = new JSONObject(messageData);
			String sender = messageJson.getJSONObject("data_object").getJSONObject("tags").getString("display_name");
			String msg = messageJson.getJSONObject("data_object").getString("body");
			// The state values are written before the bus message is posted, so a listener
			// reacting to TwitchWhisperMsg can already read the new name and text.
			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_WHISPER_NAME.id, sender);

			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_WHISPER_MESSAGE.id, msg);

			PubSub.get().post(new TwitchWhisperMsg(sender, msg));

		} catch (JSONException e) {
			Logger.get().logError("Twitch", "Received channel points redemption but could not parse the message.");
			Logger.get().logError("Twitch", new StringBuilder("Issue: ").append(e.getMessage()).toString());
		}
	}

	private void handleFollowing(JSONObject json) {

		try {
			// The following payload is a flat JSON string, and only its display_name is used.
			String subData = json.getString("message");
			JSONObject subJson = new JSONObject(subData);
			String who = subJson.getString("display_name");
			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_FOLLOWER.id, who);
			PubSub.get().post(new TwitchFollowingMsg(who).setEventType(OnNewTwitchFollowingEvent.TYPE));

		} catch (JSONException e) {
			Logger.get().logError("Twitch", "Received channel points redemption but could not parse the message.");
			Logger.get().logError("Twitch", new StringBuilder("Issue: ").append(e.getMessage()).toString());
		}
	}

	private void handleTwitchChannelPoints(JSONObject json) {
		try {
			// The nested path is message → data → redemption, then user.display_name for the
			// person and reward.title, trimmed, for the reward.
			String subData = json.getString("message");

			JSONObject subJson = new JSONObject(subData);

			JSONObject redemption = subJson.getJSONObject("data").getJSONObject("redemption");

			String who = redemption.getJSONObject("user").getString("display_name");
			String idTitle = redemption.getJSONObject("reward").getString("title").trim();
			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CHANNEL_POINTS_PERSON.id, who);
			// When user_input is missing, the message state is reset to an empty string, so a
			// reward without input does not show text from an earlier redemption.
			if (redemption.has("user_input")) {
				String messageValue = redemption.getString("user_input");
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id, messageValue);
			} else {
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id, "");
			}
			PubSub.get().post(new TwitchChannelPointsRedemptionMsg(who, idTitle).setEventType("ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT"));

		} catch (JSONException e) {
			Logger.get().logError("Twitch", "Received channel points redemption but could not parse the message.");
			Logger.get().logError("Twitch", new StringBuilder("Issue: ").append(e.getMessage()).toString());
		} catch (Exception e) {
			Logger.get().logError("Twitch", "Received channel points redemption crash (exception).");
			Logger.get().logError("Twitch", new StringBuilder("Issue: ").append(e.getMessage()).toString());
		} catch (Error e) {
			Logger.get().logError("Twitch", "Received channel points redemption crash (error).");
			Logger.get().logError("Twitch", new StringBuilder("Issue: ").append(e.getMessage()).toString());
		}
	}

	private void handleTwitchBits(JSONObject json) {
		try {
			String subData = json.getString("message");

			JSONObject subJson = new JSONObject(subData);

			// Both fields come from the parsed message's data object; bits_used must be an
			// integer, or getInt throws a JSONException that is caught below.
			String who = subJson.getJSONObject("data").getString("user_name");
			int amount = subJson.getJSONObject("data").getInt("bits_used");
			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BITS_PERSON.id, who);
			// The state store takes strings, so the bit count is stored in text form.
			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BITS_AMOUNT.id, new StringBuilder(String.valueOf(amount)).toString());

			PubSub.get().post(new TwitchBitsMsg(who, amount).setEventType("ON_TWITCH_BITS_EVENT"));

		} catch (JSONException e) {
			Logger.get().logError("Twitch", "Received channel points redemption but could not parse the message.");
			Logger.get().logError("Twitch", new StringBuilder("Issue: ").append(e.getMessage()).toString());
		}

	}

	/**
	 * Moderator action frames are routed here and discarded.
	 */
	private void handleTwitchEventChatModerator(JSONObject json) {
		// not currently used
	}

	private void handleTwitchEventSubscriptions(JSONObject json) {
		if (json.has("message")) {
			// getString and the JSONObject parse sit outside any try block, so a malformed message
			// field raises a JSONException from this method.
			String messageData = json.getString("message");
			JSONObject message = new JSONObject(messageData);

			// optString returns an empty string for a missing key, so a frame without these fields
			// yields empty names and an empty context, which matches no case.
			String subGifterName = message.optString("display_name");
			String recipientName = message.optString("recipient_display_name");
			String context = message.optString("context"); // sub | resub | subgift | resubgift | anonsubgift | anonresubgift
			String subplan = message.optString("sub_plan");
			// The tier stays 0 when sub_plan is absent or empty; otherwise TwitchApi maps the plan
			// id, such as "1000", to a tier.
			int tier = 0;
			if (subplan != null && !subplan.isEmpty()) {
				tier = TwitchApi.getTierFromSubPlanId(subplan);
			}

			// The third event argument encodes the context: sub 1, resub 2, subgift 3, anonsubgift
			// 4, resubgift 5, anonresubgift 6; any other context updates nothing and posts
			// nothing.
			switch (context) {
			case "sub": // new sub
				// For a plain sub the subscriber is the display_name, so that one name is stored
				// as both new sub and gifter.
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, subGifterName);
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, subGifterName);
				PubSub.get()
						.post(new TwitchNewSubscriberEvent(subGifterName, recipientName, 1, tier)
								.setEventType("ON_TWITCH_NEW_SUB_EVENT"));
				break;

			case "resub": // resub
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, subGifterName);
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, subGifterName);
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_RESUB.id, subGifterName);
				PubSub.get()
						.post(new TwitchNewSubscriberEvent(subGifterName, recipientName, 2, tier)
								.setEventType("ON_TWITCH_NEW_SUB_EVENT"));
				break;
			case "subgift": // gift sub
				// For gifts the new subscriber is the recipient, while display_name is the gifter;
				// for example, a subgift frame records the recipient as last new sub, the giver as
				// gifter, and posts code 3.
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, recipientName);
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, subGifterName);
				PubSub.get().post(
						new TwitchNewSubscriberEvent(subGifterName, recipientName, 3, tier)
								.setEventType("ON_TWITCH_NEW_SUB_EVENT"));
				break;
			case "resubgift": // resub gift
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, recipientName);
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, subGifterName);
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_RESUB.id, recipientName);
				PubSub.get().post(
						new TwitchNewSubscriberEvent(subGifterName, recipientName, 5, tier)
								.setEventType("ON_TWITCH_NEW_SUB_EVENT"));
				break;
			case "anonsubgift": // anon gift sub
				// Anonymous gifts ignore display_name and use the literal "Anonymous" in both the
				// gifter state and the event.
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, recipientName);
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, "Anonymous");
				PubSub.get().post(
						new TwitchNewSubscriberEvent("Anonymous", recipientName, 4, tier)
								.setEventType("ON_TWITCH_NEW_SUB_EVENT"));
				break;
			case "anonresubgift": // anon resubgift
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, recipientName);
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, "Anonymous");
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_RESUB.id, recipientName);
				PubSub.get().post(
						new TwitchNewSubscriberEvent("Anonymous", recipientName, 6, tier)
								.setEventType("ON_TWITCH_NEW_SUB_EVENT"));
				break;
			}
		}
	}

	/**
	 * Send a message.
	 *
	 * @param message the text to send
	 */
	public void sendMessage(String message) {
		// Sends after a kill are logged as errors and dropped; this covers the pinger as well if
		// it fires after shutdown.
		if (isKilled) {
			Logger.get().logError("Twitch", new StringBuilder("Cannot send PubSub message on this connection because it is killed (")
					.append(id).append("): ").append(message).toString());
			return;
		}

		// Any text containing PING is left out of the log, which keeps the three-minute keep-alive
		// out of it.
		if (!message.contains("PING")) {
			Logger.get().log("Twitch", new StringBuilder("Twitch PubSub sendMessage: ").append(message).toString());
		}

		if (this.userSession != null) {
			// The send is asynchronous and its result is not checked, so a failed send is not
			// reported here.
			this.userSession.getAsyncRemote().sendText(message);
		}
	}

	/**
	 * Shuts down this connection and, unless recovery is disabled, announces the
	 * disconnect.
	 */
	public void kill() {
		Logger.get().log("Twitch", "Touch Portal is shutting down PubSub listener...");

		// Timer.cancel can be called more than once, so it is harmless that onClose and the
		// ghost-kill handler may have cancelled these already.
		pingponger.cancel();
		tester.cancel();

		try {
			if (this.userSession != null) {
				// Closing may cause the container to call onClose, which calls kill again; by then
				// userSession is null, so there is no second close.
				this.userSession.close();
			}
		} catch (IOException e) {

		}
		this.userSession = null;
		this.isKilled = true;
		// Every kill that leaves this flag unset posts TwitchPubSubDisconnectedMessage, including
		// kills from onError and onClose; only the bad-auth and construction-failure paths
		// suppress it.
		if (!doNotRecoverThisConnection) {
			PubSub.get().post(new TwitchPubSubDisconnectedMessage());
		}
	}

	public boolean isKilled() {
		return isKilled;
	}

	@Subscribe
	public void onTwitchKillGhostClients(TwitchKillPubSubGhostClients msg) {
		// Ids are compared ignoring case, and an instance that receives its own broadcast only
		// logs it, so the connection that sent it stays open.
		if (!msg.getId().equalsIgnoreCase(this.id)) {
			Logger.get().log("Twitch", new StringBuilder("Kill PubSub Ghost with id: ").append(this.id)
					.append(", triggered from id: ").append(msg.getId()).toString());

			// The ghost is shut down directly rather than through kill, so it posts no disconnect
			// message of its own.
			pingponger.cancel();
			tester.cancel();
			try {
				if (this.userSession != null) {
					this.userSession.close();
				}
			} catch (IOException e) {

			}
			this.userSession = null;
			this.isKilled = true;
		} else {
			Logger.get().log("Twitch", new StringBuilder("Not a PubSub Ghost with id: ").append(this.id)
					.append(", triggered from id: ").append(msg.getId()).toString());
		}
	}
}
