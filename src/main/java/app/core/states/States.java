/*
 * Declares the fixed catalogue of built-in states as static StateInfo objects, all created when
 * the class is first loaded. Each one gets an id string and a label looked up through
 * Messages.getString by key. Twitch entries also take a third argument, a $-prefixed token. The
 * other entries chain addOptions with the values listed for that state. Those option values either
 * reuse the string constants at the top or are plain literals, so any code that compares a state's
 * current value must match that exact spelling.
 */
package app.core.states;

import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;

/**
 * Holds only static members; every StateInfo here is shared by all users of the class.
 */
public class States {

	/**
	 * Plain literals that do not depend on Messages; STATE_BUTTON_TOGGLE and STATE_OBS_STUDIO_MODE
	 * both list this On/Off pair as their options.
	 */
	public static final String VALUE_ON = "On";
	public static final String VALUE_OFF = "Off";
	
	/**
	 * Option values for STATE_OS, compared as these exact strings.
	 */
	public static final String OS_WIN = "Windows";
	public static final String OS_MAC = "MacOS";
	
	public static final String VALUE_VISIBLE = "Visible";
	public static final String VALUE_HIDDEN = "Hidden";
	
	/**
	 * Unlike On/Off, these values come from Messages, so the text listed for
	 * STATE_OBS_SOURCE_MUTED follows whatever that lookup returns. The trailing marker tells
	 * Eclipse's externalisation check to leave the key literal alone.
	 */
	public static final String VALUE_MUTED = Messages.getString("General_muted"); //$NON-NLS-1$
	public static final String VALUE_UNMUTED = Messages.getString("General_unmuted"); //$NON-NLS-1$
	
	//TWITCH STATES
	public static final StateInfo TWITCH_LAST_CLIP_URL =
			new StateInfo("TWITCH_LAST_CLIP_URL", Messages.getString("TwitchStates.url_last_clip"), "$twitch_last_clip_url"); //$NON-NLS-1$
	/**
	 * The token spelling does not follow the id (here $twitch_view_count for TWITCH_VIEWER_COUNT),
	 * so look each token up rather than deriving it from the field name.
	 */
	public static final StateInfo TWITCH_VIEWER_COUNT =
			new StateInfo("TWITCH_VIEWER_COUNT", Messages.getString("TwitchStates.viewer_count"), "$twitch_view_count");
	public static final StateInfo TWITCH_CHATTER_COUNT =
			new StateInfo("TWITCH_CHATTER_COUNT", Messages.getString("TwitchStates.chatter_count"), "$twitch_chatter_count");
	/**
	 * Token is $twitch_follow_count, not follower_count; TWITCH_LAST_FOLLOWER below holds a single
	 * name rather than this count.
	 */
	public static final StateInfo TWITCH_FOLLOWER_COUNT =
			new StateInfo("TWITCH_FOLLOWER_COUNT", Messages.getString("TwitchStates.follower_count"), "$twitch_follow_count");
	public static final StateInfo TWITCH_LAST_NEW_SUB =
			new StateInfo("TWITCH_LAST_NEW_SUB", Messages.getString("TwitchStates.last_subscriber"), "$twitch_last_sub");
	/**
	 * Go by the token and label key rather than the field name: both refer to a recipient
	 * ($twitch_last_recipient_sub, last_sub_recipient).
	 */
	public static final StateInfo TWITCH_LAST_SUB_GIFTER =
			new StateInfo("TWITCH_LAST_SUB_GIFTER", Messages.getString("TwitchStates.last_sub_recipient"), "$twitch_last_recipient_sub");
	public static final StateInfo TWITCH_LAST_RESUB =
			new StateInfo("TWITCH_LAST_RESUB", Messages.getString("TwitchStates.last_resubscriber"), "$twitch_last_resub");
	/**
	 * Redeemer and message are two separate states; this one and the next share the
	 * $twitch_last_channel_point_ token stem.
	 */
	public static final StateInfo TWITCH_LAST_CHANNEL_POINTS_PERSON =
			new StateInfo("TWITCH_LAST_CHANNEL_POINTS_PERSON", Messages.getString("TwitchStates.last_channelpoint_redeemer"), "$twitch_last_channel_point_redeemer");
	public static final StateInfo TWITCH_LAST_CHANNEL_POINTS_MESSAGE =
			new StateInfo("TWITCH_LAST_CHANNEL_POINTS_MESSAGE", Messages.getString("TwitchStates.last_channelpoint_message"), "$twitch_last_channel_point_message");
	/**
	 * Giver name and amount are kept as two states, as are the raid initiator and raid size just
	 * below.
	 */
	public static final StateInfo TWITCH_LAST_BITS_PERSON =
			new StateInfo("TWITCH_LAST_BITS_PERSON", Messages.getString("TwitchStates.last_bits_giver"), "$twitch_last_bits_person");
	public static final StateInfo TWITCH_LAST_BITS_AMOUNT =
			new StateInfo("TWITCH_LAST_BITS_AMOUNT", Messages.getString("TwitchStates.last_bits_amount"), "$twitch_last_bits_amount");
	public static final StateInfo TWITCH_RAID_NAME =
			new StateInfo("TWITCH_RAID_NAME", Messages.getString("TwitchStates.raid_initiator"), "$twitch_raid_name");
	public static final StateInfo TWITCH_RAID_AMOUNT =
			new StateInfo("TWITCH_RAID_AMOUNT", Messages.getString("TwitchStates.raid_amount_of_users"), "$twitch_raid_amount");
	public static final StateInfo TWITCH_HOST_NAME =
			new StateInfo("TWITCH_HOST_NAME", Messages.getString("TwitchStates.host_by"), "$twitch_host_name");
	public static final StateInfo TWITCH_LAST_FOLLOWER =
			new StateInfo("TWITCH_LAST_FOLLOWER", Messages.getString("TwitchStates.follower"), "$twitch_last_follower");
	
	/**
	 * From here the Twitch entries come in name/message pairs per sender group (VIP, subscriber,
	 * staff, moderator, broadcaster, whisper), and each pair shares a token stem ending in _sender
	 * or _message.
	 */
	public static final StateInfo TWITCH_LAST_VIP_NAME =
			new StateInfo("TWITCH_LAST_VIP_NAME", Messages.getString("TwitchStates.last_vip_sender"), "$twitch_last_vip_sender");
	public static final StateInfo TWITCH_LAST_VIP_MESSAGE =
			new StateInfo("TWITCH_LAST_VIP_MESSAGE", Messages.getString("TwitchStates.last_vip_message"), "$twitch_last_vip_message");
	public static final StateInfo TWITCH_LAST_SUB_NAME =
			new StateInfo("TWITCH_LAST_SUB_NAME", Messages.getString("TwitchStates.last_sub_sender"), "$twitch_last_sub_sender");
	public static final StateInfo TWITCH_LAST_SUB_MESSAGE =
			new StateInfo("TWITCH_LAST_SUB_MESSAGE", Messages.getString("TwitchStates.last_sub_message"), "$twitch_last_sub_message");
	public static final StateInfo TWITCH_LAST_STAFF_NAME =
			new StateInfo("TWITCH_LAST_STAFF_NAME", Messages.getString("TwitchStates.last_staff_sender"), "$twitch_last_staff_sender");
	public static final StateInfo TWITCH_LAST_STAFF_MESSAGE =
			new StateInfo("TWITCH_LAST_STAFF_MESSAGE", Messages.getString("TwitchStates.last_staff_message"), "$twitch_last_staff_message");
	public static final StateInfo TWITCH_LAST_MOD_NAME =
			new StateInfo("TWITCH_LAST_MOD_NAME", Messages.getString("TwitchStates.last_mod_sender"), "$twitch_last_mod_sender");
	public static final StateInfo TWITCH_LAST_MOD_MESSAGE =
			new StateInfo("TWITCH_LAST_MOD_MESSAGE", Messages.getString("TwitchStates.last_mod_message"), "$twitch_last_mod_message");
	/**
	 * The id string is TWITCH_LAST_BC_NAME, shorter than the field name, so any lookup or stored
	 * reference by id must use that spelling.
	 */
	public static final StateInfo TWITCH_LAST_BROADCASTER_NAME =
			new StateInfo("TWITCH_LAST_BC_NAME", Messages.getString("TwitchStates.last_broadcaster_sender"), "$twitch_last_broadcaster_sender");
	/**
	 * Id is TWITCH_LAST_BC_MESSAGE, again shorter than the field name.
	 */
	public static final StateInfo TWITCH_LAST_BROADCASTER_MESSAGE =
			new StateInfo("TWITCH_LAST_BC_MESSAGE", Messages.getString("TwitchStates.last_broadcaster_message"), "$twitch_last_broadcaster_message");
	public static final StateInfo TWITCH_LAST_WHISPER_NAME =
			new StateInfo("TWITCH_LAST_WHISPER_NAME", Messages.getString("TwitchStates.last_whisper_sender"), "$twitch_last_whisper_sender");
	public static final StateInfo TWITCH_LAST_WHISPER_MESSAGE =
			new StateInfo("TWITCH_LAST_WHISPER_MESSAGE", Messages.getString("TwitchStates.last_whisper_message"), "$twitch_last_whisper_message");
	
	
	//BUTTON STATES
	public static final StateInfo STATE_BUTTON_TOGGLE = 
			new StateInfo("STATE_BUTTON_TOGGLE", Messages.getString("States.button_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions(VALUE_ON, VALUE_OFF);

	
	//SLOBS STATES
	public static final StateInfo STATE_SLOBS_RECORDING =
			new StateInfo("STATE_SLOBS_RECORDING", Messages.getString("SlobsStates.recording_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions(StreamlabsOBS.STATUS_RECORDING_STARTING,
						StreamlabsOBS.STATUS_RECORDING_ONLINE,
						StreamlabsOBS.STATUS_RECORDING_STOPPING,
						StreamlabsOBS.STATUS_RECORDING_OFFLINE);
	
	/**
	 * Lists five StreamlabsOBS status constants, one more than the recording state above,
	 * including a reconnecting status; the values follow whatever that class defines.
	 */
	public static final StateInfo STATE_SLOBS_STREAMING =
			new StateInfo("STATE_SLOBS_STREAMING", Messages.getString("SlobsStates.streaming_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions(StreamlabsOBS.STATUS_STREAMING_STARTING,
						StreamlabsOBS.STATUS_STREAMING_ONLINE,
						StreamlabsOBS.STATUS_STREAMING_ENDING,
						StreamlabsOBS.STATUS_STREAMING_OFFLINE,
						StreamlabsOBS.STATUS_STREAMING_RECONNECTING);

	/**
	 * Options are the literals "Shown" and "Hidden", not VALUE_VISIBLE, so a current value of
	 * "Visible" matches none of them.
	 */
	public static final StateInfo STATE_SLOBS_SOURCE_VISIBILITY =
			new StateInfo("STATE_SLOBS_SOURCE_VISIBILITY", Messages.getString("SlobsStates.source_visibility")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Shown", "Hidden");
	
	//OBS STUDIO STATES
	public static final StateInfo STATE_OBS_STUDIO_MODE = 
			new StateInfo("STATE_OBS_IS_STUDIO_MODE", Messages.getString("ObsStates.studio_mode")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions(VALUE_ON, VALUE_OFF);

	/**
	 * Placed among the OBS entries but its id has no OBS prefix; its options are OS_WIN and
	 * OS_MAC.
	 */
	public static final StateInfo STATE_OS = 
			new StateInfo("STATE_OS", Messages.getString("States.operating_system")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions(OS_WIN, OS_MAC);
	
	/**
	 * Built with no addOptions call, so unlike its neighbours it carries no option list here.
	 */
	public static final StateInfo STATE_OBS_FILTER_SOURCE_VISIBILITY = 
			new StateInfo("STATE_OBS_FILTER_SOURCE_VISIBILITY", Messages.getString("ObsStates.source_visibility")); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Options are the Messages-backed VALUE_MUTED and VALUE_UNMUTED.
	 */
	public static final StateInfo STATE_OBS_SOURCE_MUTED =
			new StateInfo("STATE_OBS_SOURCE_MUTED", Messages.getString("ObsStates.source_muted")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions(VALUE_MUTED, VALUE_UNMUTED);
	
	/**
	 * Four literal replay-buffer phases, listed in the order Starting, Started, Stopping, Stopped.
	 */
	public static final StateInfo STATE_OBS_REPLAY_BUFFER_STATES = 
			new StateInfo("STATE_OBS_REPLAY_BUFFER_STATES", Messages.getString("ObsStates.replay_buffer_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Starting", "Started", "Stopping", "Stopped");

	
	//XSPLIT STATES
	public static final StateInfo STATE_XSPLIT_RECORDING = 
			new StateInfo("STATE_XSPLIT_RECORDING", Messages.getString("XsplitStates.recording_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Recording", "Not Recording");
	
	/**
	 * This entry and every Xsplit streaming entry after it share the same two literals, "Live" and
	 * "Not Live", and differ only in id and label key.
	 */
	public static final StateInfo STATE_XSPLIT_TWITCH_STREAMING = 
			new StateInfo("STATE_XSPLIT_TWITCH_STREAMING", Messages.getString("XsplitStates.twitch_streaming_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Live", "Not Live");
	
	public static final StateInfo STATE_XSPLIT_FACEBOOK_STREAMING = 
			new StateInfo("STATE_XSPLIT_FACEBOOK_STREAMING", Messages.getString("XsplitStates.facebook_streaming_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Live", "Not Live");
	
	public static final StateInfo STATE_XSPLIT_YOUTUBE_STREAMING = 
			new StateInfo("STATE_XSPLIT_YOUTUBE_STREAMING", Messages.getString("XsplitStates.youtube_streaming_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Live", "Not Live");
	
	public static final StateInfo STATE_XSPLIT_RESTREAM_STREAMING = 
			new StateInfo("STATE_XSPLIT_RESTREAM_STREAMING", Messages.getString("XsplitStates.restream_streaming_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Live", "Not Live");
	
	public static final StateInfo STATE_XSPLIT_PERISCOPE_STREAMING = 
			new StateInfo("STATE_XSPLIT_PERISCOPE_STREAMING", Messages.getString("XsplitStates.periscope_streaming_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Live", "Not Live");
	
	public static final StateInfo STATE_XSPLIT_YOUNOW_STREAMING = 
			new StateInfo("STATE_XSPLIT_YOUNOW_STREAMING", Messages.getString("XsplitStates.younow_streaming_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Live", "Not Live");
	
	public static final StateInfo STATE_XSPLIT_USTREAM_STREAMING = 
			new StateInfo("STATE_XSPLIT_USTREAM_STREAMING", Messages.getString("XsplitStates.ustream_streaming_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Live", "Not Live");
	
	public static final StateInfo STATE_XSPLIT_GOODGAME_STREAMING = 
			new StateInfo("STATE_XSPLIT_GOODGAME_STREAMING", Messages.getString("XsplitStates.goodgame_streaming_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Live", "Not Live");
	
	public static final StateInfo STATE_XSPLIT_CUSTOM_RTMP_STREAMING = 
			new StateInfo("STATE_XSPLIT_CUSTOM_RTMP_STREAMING", Messages.getString("XsplitStates.custom_rmtp_streaming_state")) //$NON-NLS-1$ //$NON-NLS-2$
				.addOptions("Live", "Not Live");
}
