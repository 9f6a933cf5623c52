/*
 * Declares nothing beyond its type, so only the type carries meaning.
 */
package app.core.localevents;

public class CloseAppGracefullyEvent {
}
