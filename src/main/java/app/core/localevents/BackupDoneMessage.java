/*
 * Holds no fields or methods, so only its type carries meaning.
 */
package app.core.localevents;

public class BackupDoneMessage {
}
