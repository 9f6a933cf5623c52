/*
 * Holds no data at all, so only its type carries meaning.
 */
package app.core.localevents;

public class RestoreStagesEvent {
}
