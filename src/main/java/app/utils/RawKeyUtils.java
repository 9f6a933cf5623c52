/*
 * Builds lists of keyboard keys, each a RawKeyInfo pairing a byte code with a display label, for
 * letting a user choose keys. Five shared groups sit in public static lists. getRawKeysForCountry
 * joins them into one fresh list, with a block of layout-specific entries picked by a COUNTRY_*
 * constant. The result follows a fixed group order, and several entries can share one byte,
 * because nothing is merged or removed. Some entries pass a third int to RawKeyInfo; its meaning
 * lies in RawKeyInfo, not here.
 */
package app.utils;

import app.categories.input.RawKeyInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All members are static, so the lists are shared by every caller. A change made to one of these
 * lists, such as adding or removing an entry, shows up in every later call of
 * getRawKeysForCountry.
 */
public class RawKeyUtils {

    /**
     * Keys common to every layout: Esc, then the letters A to Z at 65 to 90, then the digits 0 to
     * 9 at 48 to 57. getRawKeysForCountry places this group first, ahead of the country block, so
     * its entries keep the lowest positions in every result. It has 37 entries: 1 + 26 + 10.
     */
    public static ArrayList<RawKeyInfo> availableRawKeys = new ArrayList<>(
            Arrays.asList(
                    new RawKeyInfo((byte)27, "Esc"),
                    new RawKeyInfo((byte)65, "A"),
                    new RawKeyInfo((byte)66, "B"),
                    new RawKeyInfo((byte)67, "C"),
                    new RawKeyInfo((byte)68, "D"),
                    new RawKeyInfo((byte)69, "E"),
                    new RawKeyInfo((byte)70, "F"),
                    new RawKeyInfo((byte)71, "G"),
                    new RawKeyInfo((byte)72, "H"),
                    new RawKeyInfo((byte)73, "I"),
                    new RawKeyInfo((byte)74, "J"),
                    new RawKeyInfo((byte)75, "K"),
                    new RawKeyInfo((byte)76, "L"),
                    new RawKeyInfo((byte)77, "M"),
                    new RawKeyInfo((byte)78, "N"),
                    new RawKeyInfo((byte)79, "O"),
                    new RawKeyInfo((byte)80, "P"),
                    new RawKeyInfo((byte)81, "Q"),
                    new RawKeyInfo((byte)82, "R"),
                    new RawKeyInfo((byte)83, "S"),
                    new RawKeyInfo((byte)84, "T"),
                    new RawKeyInfo((byte)85, "U"),
                    new RawKeyInfo((byte)86, "V"),
                    new RawKeyInfo((byte)87, "W"),
                    new RawKeyInfo((byte)88, "X"),
                    new RawKeyInfo((byte)89, "Y"),
                    new RawKeyInfo((byte)90, "Z"),
                    new RawKeyInfo((byte)48, "0"),
                    new RawKeyInfo((byte)49, "1"),
                    new RawKeyInfo((byte)50, "2"),
                    new RawKeyInfo((byte)51, "3"),
                    new RawKeyInfo((byte)52, "4"),
                    new RawKeyInfo((byte)53, "5"),
                    new RawKeyInfo((byte)54, "6"),
                    new RawKeyInfo((byte)55, "7"),
                    new RawKeyInfo((byte)56, "8"),
                    new RawKeyInfo((byte)57, "9")
            )
    );

    /**
     * Function keys F1 to F24... run on consecutive codes from 112. Java bytes are signed, so
     * codes above 127 are written as negative casts. F16 is 127 and F17 is (byte)-128, which reads
     * as 128 when taken unsigned (-128 + 256). F32 is (byte)-113, which is 143 (112 + 31). F1 to
     * F12 use the two-argument constructor. F13 onward pass an extra 2. The group has 32 entries.
     */
    public static ArrayList<RawKeyInfo> fKeys = new ArrayList<>(
            Arrays.asList(
                    new RawKeyInfo((byte)112, "F1"),
                    new RawKeyInfo((byte)113, "F2"),
                    new RawKeyInfo((byte)114, "F3"),
                    new RawKeyInfo((byte)115, "F4"),
                    new RawKeyInfo((byte)116, "F5"),
                    new RawKeyInfo((byte)117, "F6"),
                    new RawKeyInfo((byte)118, "F7"),
                    new RawKeyInfo((byte)119, "F8"),
                    new RawKeyInfo((byte)120, "F9"),
                    new RawKeyInfo((byte)121, "F10"),
                    new RawKeyInfo((byte)122, "F11"),
                    new RawKeyInfo((byte)123, "F12"),
                    new RawKeyInfo((byte)124, "F13", 2),
                    new RawKeyInfo((byte)125, "F14", 2),
                    new RawKeyInfo((byte)126, "F15", 2),
                    new RawKeyInfo((byte)127, "F16", 2),
                    new RawKeyInfo((byte)-128, "F17", 2),
                    new RawKeyInfo((byte)-127, "F18", 2),
                    new RawKeyInfo((byte)-126, "F19", 2),
                    new RawKeyInfo((byte)-125, "F20", 2),
                    new RawKeyInfo((byte)-124, "F21", 2),
                    new RawKeyInfo((byte)-123, "F22", 2),
                    new RawKeyInfo((byte)-122, "F23", 2),
                    new RawKeyInfo((byte)-121, "F24", 2),
                    new RawKeyInfo((byte)-120, "F25", 2),
                    new RawKeyInfo((byte)-119, "F26", 2),
                    new RawKeyInfo((byte)-118, "F27", 2),
                    new RawKeyInfo((byte)-117, "F28", 2),
                    new RawKeyInfo((byte)-116, "F29", 2),
                    new RawKeyInfo((byte)-115, "F30", 2),
                    new RawKeyInfo((byte)-114, "F31", 2),
                    new RawKeyInfo((byte)-113, "F32", 2)
            )
    );

    /**
     * The order here is Up, Left, Right, Down, not byte order, which would be 37 Left, 38 Up, 39
     * Right, 40 Down. That order carries into the combined list unchanged, because addAll appends
     * in list order. Each of the four passes 1 as the third argument.
     */
    public static ArrayList<RawKeyInfo> arrowKeys = new ArrayList<>(
            Arrays.asList(
                    new RawKeyInfo((byte)38, "Up Arrow", 1),
                    new RawKeyInfo((byte)37, "Left Arrow", 1),
                    new RawKeyInfo((byte)39, "Right Arrow", 1),
                    new RawKeyInfo((byte)40, "Down Arrow", 1)
            )
    );

    /**
     * Editing, modifier and navigation keys, 30 entries, mixing the two- and three-argument
     * constructors. Negative casts again stand for codes above 127; for example, -96 is 160
     * unsigned. Byte 13 here, "Return", also appears as "Enter" in numpadKeys. Bytes 8, 9, 12 and
     * 13 are also used by some country blocks. The combined list keeps every such entry, each with
     * its own label.
     */
    public static ArrayList<RawKeyInfo> utilityRawKeys = new ArrayList<>(
            Arrays.asList(
                    new RawKeyInfo((byte)8, "Backspace"),
                    new RawKeyInfo((byte)9, "Tab"),
                    new RawKeyInfo((byte)12, "Clear", 2),
                    new RawKeyInfo((byte)13, "Return"),
                    new RawKeyInfo((byte)16, "Shift"),
                    new RawKeyInfo((byte)-96, "Left Shift"),
                    new RawKeyInfo((byte)-95, "Right Shift"),
                    new RawKeyInfo((byte)17, "Ctrl"),
                    new RawKeyInfo((byte)-94, "Left Ctrl"),
                    new RawKeyInfo((byte)-93, "Right Ctrl", 1),
                    new RawKeyInfo((byte)18, "Alt"),
                    new RawKeyInfo((byte)-91, "Right Alt", 1),
                    new RawKeyInfo((byte)19, "Pause", 2),
                    new RawKeyInfo((byte)20, "Caps Lock"),
                    new RawKeyInfo((byte)-111, "Scroll Lock"),
                    new RawKeyInfo((byte)-112, "Num Lock", 2),
                    new RawKeyInfo((byte)32, "Space"),
                    new RawKeyInfo((byte)33, "Page Up", 1),
                    new RawKeyInfo((byte)34, "Page Down", 1),
                    new RawKeyInfo((byte)35, "End", 1),
                    new RawKeyInfo((byte)36, "Home", 1),
                    new RawKeyInfo((byte)41, "Select", 2),
                    new RawKeyInfo((byte)42, "Print", 2),
                    new RawKeyInfo((byte)44, "Print Screen"),
                    new RawKeyInfo((byte)45, "Insert", 1),
                    new RawKeyInfo((byte)46, "Delete", 1),
                    new RawKeyInfo((byte)47, "Help"),
                    new RawKeyInfo((byte)91, "Left Windows", 1),
                    new RawKeyInfo((byte)92, "Right Windows", 2),
                    new RawKeyInfo((byte)93, "Apps", 2)
            )
    );

    /**
     * Numeric keypad keys, 16 entries: digits at 96 to 105, then the operators. No entry uses 108.
     * "Enter" reuses byte 13, the same byte as "Return" in utilityRawKeys. Only "Numpad /" and
     * "Enter" pass a third argument.
     */
    public static ArrayList<RawKeyInfo> numpadKeys = new ArrayList<>(
            Arrays.asList(
                    new RawKeyInfo((byte)96, "Numpad 0"),
                    new RawKeyInfo((byte)97, "Numpad 1"),
                    new RawKeyInfo((byte)98, "Numpad 2"),
                    new RawKeyInfo((byte)99, "Numpad 3"),
                    new RawKeyInfo((byte)100, "Numpad 4"),
                    new RawKeyInfo((byte)101, "Numpad 5"),
                    new RawKeyInfo((byte)102, "Numpad 6"),
                    new RawKeyInfo((byte)103, "Numpad 7"),
                    new RawKeyInfo((byte)104, "Numpad 8"),
                    new RawKeyInfo((byte)105, "Numpad 9"),
                    new RawKeyInfo((byte)106, "Numpad *"),
                    new RawKeyInfo((byte)107, "Numpad +"),
                    new RawKeyInfo((byte)109, "Numpad -"),
                    new RawKeyInfo((byte)110, "Numpad ."),
                    new RawKeyInfo((byte)111, "Numpad /", 1),
                    new RawKeyInfo((byte)13, "Enter", 1)
            )
    );

    /**
     * Punctuation keys, 15 entries, all with codes above 127 written as negative bytes. Byte -33
     * appears twice with different labels, and only the first passes 2. Both entries reach the
     * combined list, so matching on the byte alone cannot tell them apart.
     */
    public static ArrayList<RawKeyInfo> miscKeys = new ArrayList<>(
            Arrays.asList(
                    new RawKeyInfo((byte)-70, ";"),
                    new RawKeyInfo((byte)-69, "="),
                    new RawKeyInfo((byte)-68, ","),
                    new RawKeyInfo((byte)-67, "-"),
                    new RawKeyInfo((byte)-66, "."),
                    new RawKeyInfo((byte)-65, "/"),
                    new RawKeyInfo((byte)-64, "`"),
                    new RawKeyInfo((byte)-38, "??"),
                    new RawKeyInfo((byte)-37, "["),
                    new RawKeyInfo((byte)-36, "\\"),
                    new RawKeyInfo((byte)-35, "]"),
                    new RawKeyInfo((byte)-34, "'"),
                    new RawKeyInfo((byte)-33, "!", 2),
                    new RawKeyInfo((byte)-33, "??"),
                    new RawKeyInfo((byte)-30, "<")
            )
    );

    /**
     * These codes select the case in getRawKeysForCountry. COUNTRY_STANDARD, and any int without a
     * case, matches nothing in the switch, so the result holds only the shared groups.
     */
    public static final int COUNTRY_STANDARD = 0;
    public static final int COUNTRY_FRENCH = 1;
    public static final int COUNTRY_GERMAN = 2;
    public static final int COUNTRY_SPANISH = 3;
    public static final int COUNTRY_DANISH = 4;
    public static final int COUNTRY_FINNISH = 5;
    public static final int COUNTRY_SWEDISH = 6;
    public static final int COUNTRY_DUTCH = 7;
    public static final int COUNTRY_BELGIUM = 8;
    public static final int COUNTRY_CANADIAN_FRENCH = 9;
    public static final int COUNTRY_ITALIAN = 10;
    public static final int COUNTRY_NORWEGIAN = 11;
    public static final int COUNTRY_PORTUGESE = 12;

    /**
     * Builds a new list on each call, in this order: availableRawKeys, the country entries, fKeys,
     * arrowKeys, utilityRawKeys, miscKeys, numpadKeys. The shared groups add 37 + 32 + 4 + 30 + 15
     * + 16 = 134 entries. So COUNTRY_STANDARD returns 134, COUNTRY_FRENCH returns 134 + 19 = 153,
     * and COUNTRY_GERMAN returns 144. Shared entries go in as references to the static RawKeyInfo
     * objects, while country entries are new objects on each call.
     */
    public static ArrayList<RawKeyInfo> getRawKeysForCountry(int countryCode) {
        // The result is a separate list, so a caller can add or remove entries without changing
        // the static groups, though the shared RawKeyInfo objects inside are the same ones.
        ArrayList<RawKeyInfo> result = new ArrayList<>();

        // first add the keys that are the same regardless of the country
        result.addAll(availableRawKeys);

        // now add the country specific keys
        switch (countryCode) {
            // 19 entries. Byte 13 is added before byte 12, and that order stays in the result. The
            // last three pass no third argument and reuse bytes -70, -65 and -64, which miscKeys
            // also holds with other labels. So a French list has two entries for each of those
            // bytes, the French one coming first.
            case COUNTRY_FRENCH: {
                result.add(new RawKeyInfo((byte) 41, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 2, "&", 3));
                result.add(new RawKeyInfo((byte) 3, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 4, "\"", 3));
                result.add(new RawKeyInfo((byte) 5, "'", 3));
                result.add(new RawKeyInfo((byte) 6, "(", 3));
                result.add(new RawKeyInfo((byte) 7, "-", 3));
                result.add(new RawKeyInfo((byte) 8, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 9, "_", 3));
                result.add(new RawKeyInfo((byte) 10, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 11, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 13, "=", 3));
                result.add(new RawKeyInfo((byte) 12, ")", 3));

                result.add(new RawKeyInfo((byte) 53, "!", 3));

                result.add(new RawKeyInfo((byte) 51, ";", 3));
                result.add(new RawKeyInfo((byte) 86, "<", 3));
                result.add(new RawKeyInfo((byte) -70, "$"));
                result.add(new RawKeyInfo((byte) -65, ":"));
                result.add(new RawKeyInfo((byte) -64, "\uFFFD"));
                break;
            }
            // The same nine bytes as the Spanish to Portuguese cases (41, 12, 13, 26, 27, 39, 40,
            // 43, 86), plus 53. Every entry passes 3, giving 10 entries.
            case COUNTRY_GERMAN: {
                result.add(new RawKeyInfo((byte) 41, "^", 3));
                result.add(new RawKeyInfo((byte) 12, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 13, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 26, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 27, "+", 3));
                result.add(new RawKeyInfo((byte) 39, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 40, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 43, "#", 3));
                result.add(new RawKeyInfo((byte) 86, "<", 3));
                result.add(new RawKeyInfo((byte) 53, "-", 3));
                break;
            }
            // Spanish, Danish, Finnish/Swedish, Dutch, Italian, Norwegian and Portuguese each add
            // the same nine bytes: 41, 12, 13, 26, 27, 39, 40, 43, 86. Each passes 3; they differ
            // only in the labels.
            case COUNTRY_SPANISH: {
                result.add(new RawKeyInfo((byte) 41, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 12, "'", 3));
                result.add(new RawKeyInfo((byte) 13, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 26, "`", 3));
                result.add(new RawKeyInfo((byte) 27, "+", 3));
                result.add(new RawKeyInfo((byte) 39, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 40, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 43, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 86, "<", 3));
                break;
            }
            case COUNTRY_DANISH: {
                result.add(new RawKeyInfo((byte) 41, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 12, "+", 3));
                result.add(new RawKeyInfo((byte) 13, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 26, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 27, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 39, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 40, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 43, "'", 3));
                result.add(new RawKeyInfo((byte) 86, "<", 3));
                break;
            }
            // There is no statement or break between these labels, so COUNTRY_FINNISH falls
            // through and gets exactly the Swedish entries.
            case COUNTRY_FINNISH:
            case COUNTRY_SWEDISH: {
                result.add(new RawKeyInfo((byte) 41, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 12, "+", 3));
                result.add(new RawKeyInfo((byte) 13, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 26, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 27, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 39, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 40, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 43, "'", 3));
                result.add(new RawKeyInfo((byte) 86, "<", 3));
                break;
            }
            case COUNTRY_DUTCH: {
                result.add(new RawKeyInfo((byte) 41, "@", 3));
                result.add(new RawKeyInfo((byte) 12, "/", 3));
                result.add(new RawKeyInfo((byte) 13, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 26, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 27, "*", 3));
                result.add(new RawKeyInfo((byte) 39, "+", 3));
                result.add(new RawKeyInfo((byte) 40, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 43, "<", 3));
                result.add(new RawKeyInfo((byte) 86, "]", 3));
                break;
            }
            // Follows the French byte layout, including 13 added before 12. It replaces the French
            // trailing -70, -65 and -64 entries with bytes 39 and 40, which pass 3. Several labels
            // differ, giving 18 entries.
            case COUNTRY_BELGIUM: {
                result.add(new RawKeyInfo((byte) 41, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 2, "&", 3));
                result.add(new RawKeyInfo((byte) 3, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 4, "\"", 3));
                result.add(new RawKeyInfo((byte) 5, "'", 3));
                result.add(new RawKeyInfo((byte) 6, "(", 3));
                result.add(new RawKeyInfo((byte) 7, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 8, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 9, "!", 3));
                result.add(new RawKeyInfo((byte) 10, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 11, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 13, "-", 3));
                result.add(new RawKeyInfo((byte) 12, ")", 3));
                result.add(new RawKeyInfo((byte) 53, "=", 3));
                result.add(new RawKeyInfo((byte) 51, ";", 3));
                result.add(new RawKeyInfo((byte) 86, "<", 3));
                result.add(new RawKeyInfo((byte) 39, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 40, "\uFFFD", 3));
                break;
            }
            // Adds the nine-byte set plus 53. Here 43 is labelled "<" and 86 carries a different
            // label, which is the reverse of most other cases.
            case COUNTRY_CANADIAN_FRENCH: {
                result.add(new RawKeyInfo((byte) 41, "#", 3));
                result.add(new RawKeyInfo((byte) 12, "-", 3));
                result.add(new RawKeyInfo((byte) 13, "=", 3));
                result.add(new RawKeyInfo((byte) 26, "^", 3));
                result.add(new RawKeyInfo((byte) 27, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 39, ";", 3));
                result.add(new RawKeyInfo((byte) 40, "`", 3));
                result.add(new RawKeyInfo((byte) 43, "<", 3));
                result.add(new RawKeyInfo((byte) 86, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 53, "\uFFFD", 3));
                break;
            }
            case COUNTRY_ITALIAN: {
                result.add(new RawKeyInfo((byte) 41, "\\", 3));
                result.add(new RawKeyInfo((byte) 12, "'", 3));
                result.add(new RawKeyInfo((byte) 13, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 26, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 27, "+", 3));
                result.add(new RawKeyInfo((byte) 39, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 40, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 43, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 86, "<", 3));
                break;
            }
            case COUNTRY_NORWEGIAN: {
                result.add(new RawKeyInfo((byte) 41, "|", 3));
                result.add(new RawKeyInfo((byte) 12, "+", 3));
                result.add(new RawKeyInfo((byte) 13, "\\", 3));
                result.add(new RawKeyInfo((byte) 26, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 27, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 39, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 40, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 43, "'", 3));
                result.add(new RawKeyInfo((byte) 86, "<", 3));
                break;
            }
            case COUNTRY_PORTUGESE: {
                result.add(new RawKeyInfo((byte) 41, "\\", 3));
                result.add(new RawKeyInfo((byte) 12, "'", 3));
                result.add(new RawKeyInfo((byte) 13, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 26, "+", 3));
                result.add(new RawKeyInfo((byte) 27, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 39, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 40, "\uFFFD", 3));
                result.add(new RawKeyInfo((byte) 43, "~", 3));
                result.add(new RawKeyInfo((byte) 86, "<", 3));
                break;
            }
        }

        // add all the other groups
        result.addAll(fKeys);
        result.addAll(arrowKeys);
        result.addAll(utilityRawKeys);
        result.addAll(miscKeys);
        result.addAll(numpadKeys);

        return result;
    }

}
