/*
 * An event that carries no data; its type alone is the signal.
 */
package app.core.connection.localevents;

public class ConnectedDeviceDataHasChangedEvent {
}
