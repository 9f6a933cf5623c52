/*
 * Holds a fixed map from short font names to TPFont records, filled once when the class loads and
 * never changed here, and answers lookups against it. Both lookups scan every entry and compare
 * keys without regard to case, so "roboto slab" matches the "Roboto Slab" entry. The name listing
 * puts the DEFAULT label first, but that label is not a key in the map, so lookups with it fall
 * through to their fallbacks.
 */
package app.core.fonts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FontApi {

	public static final String DEFAULT = "Default";
	
	/**
	 * HashMap keeps no order, so listings and scans follow hash order, not the order of the puts
	 * below.
	 */
	static private HashMap<String, TPFont> fonts = new HashMap<String, TPFont>();
	
	/**
	 * Initializes the list of available fonts
	 */
	static {
		
		fonts.put("Abril", new TPFont("Abril", "Abril Fatface", "AbrilFatfaceRegular.ttf"));		
		fonts.put("Crimson", new TPFont("Crimson", "Crimson Text", "CrimsonTextRegular.ttf"));		
		fonts.put("Dancing", new TPFont("Dancing", "Dancing Script", "DancingScriptBold.ttf"));		
		fonts.put("Indie Flower", new TPFont("Indie Flower", "Indie Flower", "IndieFlowerRegular.ttf"));		
		fonts.put("Open Sans", new TPFont("Open Sans", "Open Sans Condensed Light", "OpenSansCondensedLight.ttf"));		
		fonts.put("Quicksand", new TPFont("Quicksand", "Quicksand", "QuicksandRegular.ttf"));		
		fonts.put("Roboto Slab", new TPFont("Roboto Slab", "Roboto Slab", "RobotoSlabRegular.ttf"));		
		fonts.put("Saira", new TPFont("Saira", "Saira ExtraCondensed SemiBold", "SairaExtraCondensedSemiBold.ttf"));	
		fonts.put("Shadows Into Light", new TPFont("Shadows Into Light", "Shadows Into Light", "ShadowsIntoLightRegular.ttf"));		
		fonts.put("Syne Mono", new TPFont("Syne Mono", "Syne Mono", "SyneMonoRegular.ttf"));
		
	}	
	
	/**
	 * Translate the user-friendly name to the css formatted name.  If no matches
	 * are found, just returns Roboto.
	 * @param simpleFontFamily
	 * @return
	 */
	public static String translateFontSimpleNameToCssName(String simpleFontFamily) {
		
		// A linear scan instead of get() is what makes matching case-insensitive; for example
		// "QUICKSAND" returns the full name of the Quicksand entry.
		for (Map.Entry<String, TPFont> pair : fonts.entrySet()) {
			
			if (pair.getKey().equalsIgnoreCase(simpleFontFamily)) {
				return pair.getValue().getFullName();
			}
			
		}
		
		// Reached for unmatched names, for null (equalsIgnoreCase(null) is false) and for the
		// DEFAULT label.
		return "Roboto";
	}

	public static ArrayList<String> getAvailableFontsInSimpleNames() {
		
		ArrayList<String> listOfFonts = new ArrayList<String>();
		// The list therefore has one more item than the map: 11 entries for the ten fonts
		// registered above.
		listOfFonts.add(DEFAULT);
		
		for (String simplename : fonts.keySet()) {
			listOfFonts.add(simplename);
		}
		
		return listOfFonts;
	}

	public static TPFont getFontByFamilyName(String fontFamily) {
		
		for (Map.Entry<String, TPFont> pair : fonts.entrySet()) {
			
			if (pair.getKey().equalsIgnoreCase(fontFamily)) {
				
				return pair.getValue();
				
			}
			
		}
		
		// Callers must handle null for unknown names, including DEFAULT.
		return null;
		
	}
	
	
}
