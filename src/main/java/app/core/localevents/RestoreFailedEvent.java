/*
 * Has no fields or methods; only its type is meaningful.
 */
package app.core.localevents;

public class RestoreFailedEvent {
}
