/*
 * Builds outgoing XSplit command strings and holds the action codes, separators, broadcast target
 * names and state labels that go with them. Every create method follows one pattern: an action
 * code, the literal separator "(TP)", then a single payload, so createSceneSelectMessage("3")
 * yields "TP020(TP)3".
 */
package app.integrations.xsplit;

/**
 * Static helpers and constants for the XSplit message protocol.
 */
public class XSplitApi {

	/**
	 * The escaped parentheses make this pattern match the literal text (tp) in lowercase, while
	 * MESSAGE_SPLITTER_STRING is the uppercase text placed into the messages built here.
	 */
	public static final String MESSAGE_SPLITTER_REGEX = "\\(tp\\)";
	public static final String MESSAGE_SPLITTER_STRING = "(TP)";
	/**
	 * Matches the literal text (tp2), a separator distinct from (tp).
	 */
	public static final String SCENES_MESSAGE_SPLITTER = "\\(tp2\\)";

	/**
	 * Action codes share the TP prefix and lead every message; each create method below starts its
	 * builder with one of them.
	 */
	public static final String ACTION_TEST = "TP000";
	public static final String ACTION_GET_SCENES = "TP001";
	public static final String ACTION_GET_SOURCES = "TP002";

	public static final String ACTION_SET_ACTIVE_SCENE = "TP020";
	public static final String ACTION_SET_ACTIVE_SOURCE = "TP040";

	public static final String ACTION_TOGGLE_MUTE_MIC = "TP100";
	public static final String ACTION_TOGGLE_MUTE_SPEAKER = "TP101";

	public static final String ACTION_START_BROADCASTING = "TP200";
	public static final String ACTION_STOP_BROADCASTING = "TP201";

	public static final String ACTION_RECORDING = "TP300";

	public static final String ACTION_PUSH_TO_LIVE = "TP400";

	/**
	 * Payload values for the start and stop broadcast messages, e.g.
	 * createStartBroadcastMessage(BROADCAST_TYPE_TWITCH) gives "TP200(TP)Twitch".
	 */
	public static final String BROADCAST_TYPE_LOCAL_RECORDING = "Local Recording";
	public static final String BROADCAST_TYPE_TWITCH = "Twitch";
	public static final String BROADCAST_TYPE_FACEBOOK = "Facebook";
	public static final String BROADCAST_TYPE_YOUTUBE = "YouTube";
	public static final String BROADCAST_TYPE_YOUNOW = "YouNow";
	public static final String BROADCAST_TYPE_RESTREAM = "Restream";
	public static final String BROADCAST_TYPE_PERISCOPE = "Periscope";
	public static final String BROADCAST_TYPE_USTREAM = "Ustream";
	public static final String BROADCAST_TYPE_GOODGAME = "GoodGame";
	public static final String BROADCAST_TYPE_CUSTOM_RTMP = "Custom RTMP";

	/**
	 * Plain-text labels for the recording and streaming states; none of the messages built here
	 * contain them.
	 */
	public static final String STATE_RECORDING_ON = "Recording"; //$NON-NLS-1$
	public static final String STATE_RECORDING_OFF = "Not Recording"; //$NON-NLS-1$
	public static final String STATE_STREAMING_ON = "Live"; //$NON-NLS-1$
	public static final String STATE_STREAMING_OFF = "Not Live"; //$NON-NLS-1$

	/**
	 * Create scene select message.
	 */
	public static final String createSceneSelectMessage(String sceneId){
		StringBuilder sb = new StringBuilder(XSplitApi.ACTION_SET_ACTIVE_SCENE);
		sb.append(XSplitApi.MESSAGE_SPLITTER_STRING);
		sb.append(sceneId);
		return sb.toString();
	}


	/**
	 * Create a select source message.
	 */
	public static final String createSourceSelectMessage(String sourceId){
		StringBuilder sb = new StringBuilder(XSplitApi.ACTION_SET_ACTIVE_SOURCE);
		sb.append(XSplitApi.MESSAGE_SPLITTER_STRING);
		sb.append(sourceId);
		return sb.toString();
	}


	/**
	 * Create a broadcast start message.
	 */
	public static String createStartBroadcastMessage(String broadcastType) {
		StringBuilder sb = new StringBuilder(XSplitApi.ACTION_START_BROADCASTING);
		sb.append(XSplitApi.MESSAGE_SPLITTER_STRING);
		sb.append(broadcastType);
		return sb.toString();
	}

	/**
	 * Create a broadcast stop message.
	 */
	public static String createStopBroadcastMessage(String broadcastType) {
		StringBuilder sb = new StringBuilder(XSplitApi.ACTION_STOP_BROADCASTING);
		sb.append(XSplitApi.MESSAGE_SPLITTER_STRING);
		sb.append(broadcastType);
		return sb.toString();
	}


	/**
	 * Create a recording action message.
	 */
	public static String createRecordingActiontMessage(int type) {
		StringBuilder sb = new StringBuilder(XSplitApi.ACTION_RECORDING);
		sb.append(XSplitApi.MESSAGE_SPLITTER_STRING);
		// The int is appended in decimal, so type 1 gives "TP300(TP)1".
		sb.append(type);
		return sb.toString();
	}

}
