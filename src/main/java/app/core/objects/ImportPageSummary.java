/*
 * Holds the result of an imported page: its title and path, an int result code, and flags for misc
 * images, values and audio files. The strings start empty rather than null and the flags start
 * false. Only setResultCode returns the object, so a caller can create the summary and set the
 * code in one expression.
 */
package app.core.objects;

public class ImportPageSummary {
    private String title = "";
    private String path = "";
    private int resultCode = 0;

    private boolean hasMiscImages = false;
    private boolean hasValues = false;
    private boolean hasAudioFiles = false;

    public boolean isHasAudioFiles() {
        return hasAudioFiles;
    }

    public void setHasAudioFiles(boolean hasAudioFiles) {
        this.hasAudioFiles = hasAudioFiles;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Returns this so calls can be chained, e.g. new ImportPageSummary().setResultCode(code); the
     * other setters return nothing.
     */
    public ImportPageSummary setResultCode(int resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public boolean isHasValues() {
        return hasValues;
    }

    public void setHasValues(boolean hasValues) {
        this.hasValues = hasValues;
    }

    public boolean isHasMiscImages() {
        return hasMiscImages;
    }

    public void setHasMiscImages(boolean hasMiscImages) {
        this.hasMiscImages = hasMiscImages;
    }
}
