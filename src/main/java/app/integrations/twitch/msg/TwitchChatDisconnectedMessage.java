package app.integrations.twitch.msg;

/**
 * Chat disconnected message
 */
public class TwitchChatDisconnectedMessage {

}
