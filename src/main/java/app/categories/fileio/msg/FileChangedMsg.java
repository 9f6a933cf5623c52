/*
 * Event message that carries one changed file and, when built, sets its event type to the
 * file-changes event's type.
 */
package app.categories.fileio.msg;

import app.categories.fileio.events.OnFileChangesEvent;
import app.core.api.events.BaseEventMsg;

import java.io.File;

public class FileChangedMsg extends BaseEventMsg {

	private File file;

	public FileChangedMsg(File file) {
		this.file = file;
		setEventType(OnFileChangesEvent.TYPE);
	}

	public File getFile() {
		return file;
	}
}
