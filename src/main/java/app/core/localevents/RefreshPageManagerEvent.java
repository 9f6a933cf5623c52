/*
 * An empty class whose type alone carries its whole meaning.
 */
package app.core.localevents;

public class RefreshPageManagerEvent {
}
