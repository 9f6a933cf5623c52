package app.integrations.twitch.msg;

/**
 * PubSub disconnected message
 */
public class TwitchPubSubDisconnectedMessage {

}
