/*
 * Looks up translated text in the app.frames.messages resource bundle for the locale held in
 * currentLocale, filling numbered $1, $2 placeholders from arguments. It also estimates how
 * complete a language's translation is by comparing the line count of that language's properties
 * file with the base file's, and caches the base count.
 */
package app.frames;

import app.core.logging.Logger;
import app.utils.FileUtil;
import app.utils.Tools;

import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "app.frames.messages";
	/**
	 * Public and mutable: every lookup reads it afresh, so assigning a new locale changes the
	 * language of the next call.
	 */
	public static Locale currentLocale = Locale.ENGLISH;
	/**
	 * Zero means the base file has not been counted yet, so counting is retried on each call until
	 * a positive value is stored.
	 */
	private static int englishTranslationsCount = 0;

	private Messages() {}

	public static String getString(String key) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, currentLocale);
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing bundle or key comes back as the key between exclamation marks, e.g.
			// "Title" becomes "!Title!", so untranslated text shows on screen instead of throwing.
			return '!' + key + '!';
		}
	}

	public static String getString(String key, String... args) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, currentLocale);
			String text = bundle.getString(key);
			int index = 1;
			for (String a : args) {
				// Placeholders are 1-based and every occurrence is replaced: "Copy $1 to $2" with
				// "a", "b" gives "Copy a to b".
				text = text.replace("$" + index, a);
				++index;
			}
			return text;
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getTranslationPercentage(Locale locale) {
		if (englishTranslationsCount < 1) {
			final InputStream inputStream = Tools.getJarTextFileInputStream("/app/frames/messages.properties");
			if (inputStream != null) {
				englishTranslationsCount = FileUtil.countLinesFromInputStream(inputStream);
				System.err.println("Found English Translation count: " + englishTranslationsCount);
			} else {
				Logger.get().logError("Could not retrieve base-language information...");
			}
		}
		// Now we get the other language count
		final String propfile = "/app/frames/messages_" + locale.getLanguage().toLowerCase() + ".properties";
		final InputStream otherPropInputStream = Tools.getJarTextFileInputStream(propfile);
		if (otherPropInputStream != null) {
			int localeCount = FileUtil.countLinesFromInputStream(otherPropInputStream);
			System.err.println("Found " + locale.getDisplayCountry() + " Translation count: " + localeCount);
			// Rounds up, e.g. 149 locale lines over 200 base lines is 74.5, which becomes "75%".
			final int percentTranslated = (int) Math.ceil((double) localeCount / englishTranslationsCount * 100);
			return percentTranslated + "%";
		} else {
			return "???%";
		}
	}

}
