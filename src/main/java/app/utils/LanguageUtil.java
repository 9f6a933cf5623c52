/*
 * Converts between the language names shown to users, language tags such as "de-DE", and matching
 * Locale constants. Seven languages are defined, each with a tag, a display name and a Locale.
 * Both lookups fall back to English for any input they do not recognize.
 */
package app.utils;

import java.util.Locale;

public class LanguageUtil {

    /**
     * Tags use the hyphenated form that Locale.forLanguageTag parses in getStringFromLocaleString.
     */
    public static final String LANGUAGE_ENGLISH = "en-EN";
    public static final String LANGUAGE_DUTCH = "nl-NL";
    public static final String LANGUAGE_FRENCH = "fr-FR";
    public static final String LANGUAGE_SPANISH = "es-ES";
    public static final String LANGUAGE_GERMAN = "de-DE";
    public static final String LANGUAGE_PORTUGESE = "pt-PT";
    public static final String LANGUAGE_TURKISH = "tr-TR";

    public static final String LANGUAGE_ENGLISH_STRING = "English";
    public static final String LANGUAGE_DUTCH_STRING = "Nederlands";
    public static final String LANGUAGE_FRENCH_STRING = "Francais";
    public static final String LANGUAGE_SPANISH_STRING = "Espanol";
    public static final String LANGUAGE_GERMAN_STRING = "Deutsch";
    public static final String LANGUAGE_PORTUGESE_STRING = "Portuguese";
    public static final String LANGUAGE_TURKISH_STRING = "Turkish";

    /**
     * Each Locale is built from a lower-case language code and an upper-case country code that
     * mirror the tag above.
     */
    public static final Locale LANGUAGE_ENGLISH_LOCALE = new Locale("en", "EN");
    public static final Locale LANGUAGE_DUTCH_LOCALE = new Locale("nl", "NL");
    public static final Locale LANGUAGE_FRENCH_LOCALE = new Locale("fr", "FR");
    public static final Locale LANGUAGE_SPANISH_LOCALE = new Locale("es", "ES");
    public static final Locale LANGUAGE_GERMAN_LOCALE = new Locale("de", "DE");
    public static final Locale LANGUAGE_PORTUGESE_LOCALE = new Locale("pt", "PT");
    public static final Locale LANGUAGE_TURKISH_LOCALE = new Locale("tr", "TR");

    /**
     * Matching is exact and case-sensitive against the display names. For example, "Deutsch"
     * returns the de/DE locale, while "deutsch" or "German" fall through to English. A null name
     * throws NullPointerException.
     */
    public static Locale getLocaleFromString(String languageName) {
        if (languageName.equals(LANGUAGE_ENGLISH_STRING)) {
            return LANGUAGE_ENGLISH_LOCALE;
        }
        else if (languageName.equals(LANGUAGE_DUTCH_STRING)) {
            return LANGUAGE_DUTCH_LOCALE;
        }
        else if (languageName.equals(LANGUAGE_FRENCH_STRING)) {
            return LANGUAGE_FRENCH_LOCALE;
        }
        else if (languageName.equals(LANGUAGE_SPANISH_STRING)) {
            return LANGUAGE_SPANISH_LOCALE;
        }
        else if (languageName.equals(LANGUAGE_GERMAN_STRING)) {
            return LANGUAGE_GERMAN_LOCALE;
        }
        else if (languageName.equals(LANGUAGE_PORTUGESE_STRING)) {
            return LANGUAGE_PORTUGESE_LOCALE;
        }
        else if (languageName.equals(LANGUAGE_TURKISH_STRING)) {
            return LANGUAGE_TURKISH_LOCALE;
        }
        return LANGUAGE_ENGLISH_LOCALE;
    }

    /**
     * Compares only the language part of the parsed tag and ignores the country, so "pt-BR" gives
     * "Portuguese". English has no branch of its own and is reached, like any unrecognized or
     * empty tag, through the final fallback.
     */
    public static String getStringFromLocaleString(String langObjectString) {
        Locale output = Locale.forLanguageTag(langObjectString);

        if (output.getLanguage().equals("nl")) {
            return LANGUAGE_DUTCH_STRING;
        }
        else if (output.getLanguage().equals("fr")) {
            return LANGUAGE_FRENCH_STRING;
        }
        else if (output.getLanguage().equals("es")) {
            return LANGUAGE_SPANISH_STRING;
        }
        else if (output.getLanguage().equals("de")) {
            return LANGUAGE_GERMAN_STRING;
        }
        else if (output.getLanguage().equals("pt")) {
            return LANGUAGE_PORTUGESE_STRING;
        }
        else if (output.getLanguage().equals("tr")) {
            return LANGUAGE_TURKISH_STRING;
        }

        return LANGUAGE_ENGLISH_STRING;
    }
}
