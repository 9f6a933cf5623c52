package app.core.objects;

/**
 * A keyboard layout the user can pick to get the keys of that country.
 */
public class LanguageKeyboardInfo {

	private int langCode;
	private String title;
	private String icon;

	public LanguageKeyboardInfo(int langCode, String title, String icon) {
		this.langCode = langCode;
		this.title = title;
		this.icon = icon;
	}

	public int getLangCode() {
		return langCode;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}
}
