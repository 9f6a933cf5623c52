package app.core.objects;

import java.io.File;

/**
 * What a page export produced: whether it succeeded, the exported file and whether clipboard images went with it.
 */
public class ExportSummary {

	private final boolean isSuccess;
	private File exportedFile;
	private boolean hasExportedClipboardImages = false;

	public ExportSummary(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setExportedFile(File exportedFile) {
		this.exportedFile = exportedFile;
	}

	public void setHasExportedClipboardImages(boolean hasExportedClipboardImages) {
		this.hasExportedClipboardImages = hasExportedClipboardImages;
	}
}
