/*
 * Message that carries no data, so only its type means anything to a receiver.
 */
package app.categories.fileio.msg;

public class RemoveAllFileWatchersMsg {

	public RemoveAllFileWatchersMsg() {}
	
}
