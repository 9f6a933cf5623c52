/*
 * Message carrying a file path to watch and a flag marking the watcher as temporary; the
 * one-argument constructor leaves that flag true.
 */
package app.categories.fileio.msg;

public class AddFileWatcherMsg {

	private String file;
	private boolean isTemporary = true;
	
	public AddFileWatcherMsg(String file) {
		this.file = file;
	}
	
	public AddFileWatcherMsg(String file, boolean isTemporary) {
		this.file = file;
		this.isTemporary = isTemporary;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public boolean isTemporary() {
		return isTemporary;
	}

	public void setTemporary(boolean isTemporary) {
		this.isTemporary = isTemporary;
	}
	
	
}
