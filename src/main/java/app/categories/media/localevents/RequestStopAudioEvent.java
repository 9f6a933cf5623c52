package app.categories.media.localevents;

/**
 * Asks the server to stop all audio it is playing.
 */
public class RequestStopAudioEvent {
}
