/*
 * Builds the list of edge graphics options (ids 1 to 9, each with typed settings under short keys)
 * and turns a chosen option into JavaFX CSS. getBackgroundCssForOption reads settings from a
 * GraphicsUpgradeOption and handles ids 1, 2, 3, 7 and 8, writing an optional linear-gradient
 * background followed by border rules. getPageBackgroundCss instead reads a JSONObject holding an
 * optionId and a data.array of setting items, and handles ids 5, 6 and 9. Most sizes are
 * hundredths of the shorter side of the target area, converted to pixels with truncation, and any
 * other id yields an empty string.
 */
package app.upgrades.model;

import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.GraphicsUpgradeOption;
import app.upgrades.GraphicsUpgradeOptionSetting;
import app.upgrades.UpgradeWarningInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EdgeGraphicsUpgradeModel extends BaseUpgradeModel {
	
	/**
	 * Each setting gets a key, a type (int, color or choice), a label, and either a min/max range
	 * or a choice list with a default. The option ids given here are the values the switch
	 * statements below dispatch on, so renumbering an option means changing those cases too.
	 */
	public EdgeGraphicsUpgradeModel() {
		options.clear(); // empty the list... because we create it here below in code.
		
		GraphicsUpgradeOption option;
		
		// square border
		option = new GraphicsUpgradeOption( 1, "Square Border", 1 );
		option.addSetting( new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20) );
		option.addSetting( new GraphicsUpgradeOptionSetting("kC", "color", "Border Color") );
		option.addSetting( new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20) );
		options.add( option );
		
		// rounded rectangle 
		option = new GraphicsUpgradeOption( 2, "Rounded Border", 1 );
		option.addSetting( new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20) );
		option.addSetting( new GraphicsUpgradeOptionSetting("kC", "color", "Border Color") );
		option.addSetting( new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20) );
		option.addSetting( new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 1, 40) );
		options.add( option );
		
		// rounded rectangle Maximum
		option = new GraphicsUpgradeOption( 3, "Max Rounded Border", 1 );
		option.addSetting( new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20) );
		option.addSetting( new GraphicsUpgradeOptionSetting("kC", "color", "Border Color") );
		option.addSetting( new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20) );
		options.add( option );
		
		// Label line background color
		option = new GraphicsUpgradeOption( 4, "Label Line Background", 1 );
		option.addSetting( new GraphicsUpgradeOptionSetting("kC", "color", "Label Color") );
		options.add( option );
		
		// Colors Row(s) or Colum(s)
		option = new GraphicsUpgradeOption( 5, "Color Rows or Colums", 2 );
		// These strings must match the case labels in getColumnsAndRowColoring exactly, because
		// the chosen text is compared there; the default given below, Rows Bottom, is one of them.
		ArrayList<String> rowColumnOptions = new ArrayList<String>();
		rowColumnOptions.add( "Rows Bottom" );
		rowColumnOptions.add( "Rows Top" );
		rowColumnOptions.add( "Rows Top & Bottom" );
		rowColumnOptions.add( "Columns Left" );
		rowColumnOptions.add( "Columns Right" );
		rowColumnOptions.add( "Columns Left & Right" );
		option.addSetting( new GraphicsUpgradeOptionSetting("kRC", "choice", "Color Row or Columm:",rowColumnOptions , "Rows Bottom") );
		option.addSetting( new GraphicsUpgradeOptionSetting("kCC", "int", "Row or Column count" , 0,20) );
		option.addSetting( new GraphicsUpgradeOptionSetting("kBC", "color", "Color") );		
		options.add( option );
		
		// Page border
		option = new GraphicsUpgradeOption( 6, "Page Border", 2 );
		option.addSetting( new GraphicsUpgradeOptionSetting("kBS", "int", "Border size", 0, 20) );
		option.addSetting( new GraphicsUpgradeOptionSetting("kBC", "color", "Color") );		
		options.add( option );
		
		// Circle Border
		option = new GraphicsUpgradeOption( 7, "Circle Border", 1 );
		option.addSetting( new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20) );
		option.addSetting( new GraphicsUpgradeOptionSetting("kC", "color", "Border Color") );
		option.addSetting( new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20) );
		options.add( option );
		
		// One list object serves the side choice of both option 8 and option 9. Its entries match
		// the case labels in both single-sided CSS builders, which write only the border color for
		// any other text.
		ArrayList<String> sides = new ArrayList<String>();
		sides.add("Left");
		sides.add("Right");
		sides.add("Top");
		sides.add("Bottom");
		
		// Single Sided Border
		option = new GraphicsUpgradeOption( 8, "Single Sided Border", 1 );
		option.addSetting( new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20) );
		option.addSetting( new GraphicsUpgradeOptionSetting("kC", "color", "Border Color") );
		option.addSetting( new GraphicsUpgradeOptionSetting("kO", "choice", "Side:", sides, "Bottom") );
		option.addSetting( new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20) );
		options.add( option );
		
		// Single sided page border
		option = new GraphicsUpgradeOption( 9, "Single Side Border", 2 );
		option.addSetting( new GraphicsUpgradeOptionSetting("kO", "choice", "Side", sides, "Top") );
		option.addSetting( new GraphicsUpgradeOptionSetting("kBS", "int", "Size", 0, 50) );
		option.addSetting( new GraphicsUpgradeOptionSetting("kBC", "color", "Color") );	
		options.add( option );
	}

	@Override
	public String getTitle() {
		return "Edges Graphics Upgrade";
	}

	@Override
	public int getId() {
		return 101;
	}

	@Override
	public BaseUpgradeModel newInstance() {
		return new EdgeGraphicsUpgradeModel();
	}

	/**
	 * Returns an empty string for a null option and for ids 4, 5, 6, 9 or any unknown id, so
	 * callers get no CSS rather than an error. The raw width and height are what the percentage
	 * settings are scaled against, and maxRoundness is read only by the circle option.
	 */
	public static String getBackgroundCssForOption(GraphicsUpgradeOption option, int rawSizeWidth, int rawSizeHeight, String bgColor1, String bgColor2, int bgDirection, boolean isTransparent, double maxRoundness) {
		String result = "";
		if ( option == null )
			return result;
		
		switch ( option.getId() ) {
		// Square and rounded borders share one builder, which reads kR with a default of 0. The
		// square option defines no kR setting, so its radius comes out 0.
		case 1: // square border 
		case 2: // rounded border 
			result = getCssBorderOption(option, bgColor1, bgColor2, bgDirection, isTransparent, rawSizeWidth, rawSizeHeight);
			break;
		case 3: // max rounded circular border
			result = getCssBorderCirculairOption(option, bgColor1, bgColor2, bgDirection, isTransparent, rawSizeWidth, rawSizeHeight);
			break;
			
		case 7: // Circle border
			result = getCssCircleBackgroundOption(option, bgColor1, bgColor2, bgDirection, isTransparent, maxRoundness, rawSizeWidth, rawSizeHeight);
			break;
			
		case 8: // single sided border
			result = getCssSingleSidedBorderOption(option, bgColor1, bgColor2, bgDirection, isTransparent, rawSizeWidth, rawSizeHeight);
			break;
		}
		
		
		return result;
	}

	/**
	 * Draws a border on one edge only, picked by the kO setting with Bottom as the default, with
	 * the thickness scaled like the other builders.
	 */
	private static String getCssSingleSidedBorderOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2,
			int bgDirection, boolean isTransparent, int rawSizeWidth, int rawSizeHeight) {
		String css = "";
		
		// bgDirection 2 gives a left-to-right gradient, 3 a diagonal one towards the bottom right,
		// and any other value a top-to-bottom one. When transparent, no background rule is written
		// and the string starts with the border rules; the other builders repeat this choice.
		if ( !isTransparent ) {
			// background
			if ( bgDirection == 2 )
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+bgColor1+", "+bgColor2+");";
			else if ( bgDirection == 3)
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+bgColor1+", "+bgColor2+");";
			else
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+bgColor1+", "+bgColor2+");";
			
		}
		
		// settings
		int size = option.getSettingsValue("kT", 1);
		// Converts the thickness from hundredths of the shorter side to pixels by truncation: for
		// 100 by 300 with kT 5, 100 * 0.01f * 5 = 5.0 gives 5. On a shorter side of 40 with kT 1,
		// the product 0.4 truncates to 0, and this builder writes that 0 unchanged.
		size = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * size);
		int margin = option.getSettingsValue("kM", 0);
		margin = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);
		String color = option.getSettingsValue("kC", "#ffffff");
		String side = option.getSettingsValue("kO", "Bottom");

		// Widths follow the CSS top, right, bottom, left order, with solid in the same position of
		// the style list as the one nonzero width. A side text matching no case adds neither style
		// nor width.
		switch (side) {
		case "Top" :
			css += "-fx-border-style: solid none none none;";
			css += "-fx-border-width: "+size+" 0 0 0;";
			break;
		case "Bottom" :
			css += "-fx-border-style: none none solid none;";
			css += "-fx-border-width: 0 0 "+size+" 0;";
			break;
		case "Left" :
			css += "-fx-border-style: none none none solid;";
			css += "-fx-border-width: 0 0 0 "+size+";";
			break;
		case "Right" :
			css += "-fx-border-style: none solid none none;";
			css += "-fx-border-width: 0 "+size+" 0 0;";
			break;
		}
		
		css += "-fx-border-color: "+color+";";
		
		return css;
	}

	/**
	 * Makes the region a circle: width is fixed to twice the radius, and the same radius is used
	 * for both border and background corners.
	 */
	private static String getCssCircleBackgroundOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2,
			int bgDirection, boolean isTransparent, double maxRoundness, int rawSizeWidth, int rawSizeHeight) {
		String css = "";
		
		if ( !isTransparent ) {
			// background
			if ( bgDirection == 2 )
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+bgColor1+", "+bgColor2+");";
			else if ( bgDirection == 3)
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+bgColor1+", "+bgColor2+");";
			else
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+bgColor1+", "+bgColor2+");";
			
		}
		
		// settings
		int size = option.getSettingsValue("kT", 1);
		size = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * size);
		int margin = option.getSettingsValue("kM", 0);
		margin = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);
		// With maxRoundness 50.0 and kM 5 on a shorter side of 100, the margin is 5 and the radius
		// becomes 45.0, so the width rules read 90.0; being doubles, the values print with a
		// decimal point.
		maxRoundness -= margin; // only make the circle smaller when we got margin.
		String color = option.getSettingsValue("kC", "#ffffff");
		
		css += "-fx-pref-width: "+(maxRoundness*2)+";";
		css += "-fx-min-width: "+(maxRoundness*2)+";";
		css += "-fx-max-width: "+(maxRoundness*2)+";";
		css += "-fx-border-radius: "+maxRoundness+";";
		css += "-fx-background-radius: "+(maxRoundness)+";";
		
		css += "-fx-border-color: "+color+";";		
		css += "-fx-border-width: "+size+";";
		
		
		return css;
	}

	/**
	 * Uses a fixed radius of 500 for both border and background instead of a setting, with the
	 * line thickness computed as in getCssBorderOption.
	 */
	private static String getCssBorderCirculairOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2,
			int bgDirection, boolean isTransparent, int rawSizeWidth, int rawSizeHeight) {
		String css = "";
		
		if ( !isTransparent ) {
			// background
			if ( bgDirection == 2 )
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+bgColor1+", "+bgColor2+");";
			else if ( bgDirection == 3)
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+bgColor1+", "+bgColor2+");";
			else
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+bgColor1+", "+bgColor2+");";
			
		}
		
		// settings
		int size = option.getSettingsValue("kT", 1);
		String color = option.getSettingsValue("kC", "#ffffff");
		
		int lowestRibOfRectangle = Math.min(rawSizeWidth, rawSizeHeight);
		
		// Thickness in pixels is truncated, and Math.max below lifts it to at least 1: a shorter
		// side of 40 with kT 1 gives 0.4, truncated to 0, written as 1.
		int lineSize = (int)( (float)lowestRibOfRectangle * 0.01f * size);
		
		css += "-fx-border-radius: 500;";
		css += "-fx-background-radius: 500;";
		css += "-fx-border-color: "+color+";";		
		css += "-fx-border-width: "+ Math.max(lineSize,1) + ";";
		
		return css;
	}

	/**
	 * Rectangle border whose corner radius and line thickness are both hundredths of the shorter
	 * side.
	 */
	private static String getCssBorderOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2, int bgDirection, boolean isTransparent, int rawSizeWidth, int rawSizeHeight) {
		String css = "";
		
		if ( !isTransparent ) {
			// background
			if ( bgDirection == 2 )
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+bgColor1+", "+bgColor2+");";
			else if ( bgDirection == 3)
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+bgColor1+", "+bgColor2+");";
			else
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+bgColor1+", "+bgColor2+");";
			
		}
		
		
		// settings
		int size = option.getSettingsValue("kT", 1);
		String color = option.getSettingsValue("kC", "#ffffff");
		int roundness = option.getSettingsValue("kR", 0);
		
		
		int lowestRibOfRectangle = Math.min(rawSizeWidth, rawSizeHeight);
		
		// With a shorter side of 100, kR 10 and kT 3, the radius is 10 and the line width 3, and
		// the background radius is written as 12, two more than the border radius.
		int radius = (int)( (float)lowestRibOfRectangle * 0.01f * roundness);
		int lineSize = (int)( (float)lowestRibOfRectangle * 0.01f * size);
		
		css += "-fx-border-radius: "+radius+";";
		css += "-fx-background-radius: "+(radius+2)+";";
		css += "-fx-border-color: "+color+";";		
		css += "-fx-border-width: "+ Math.max(lineSize,1) + ";";
		
		return css;
	}

	/**
	 * optInt reads a missing optionId as 0, which falls through to the empty string. The helpers
	 * expect data.data.array to exist, and org.json's getJSONObject and getJSONArray throw
	 * JSONException when it does not.
	 */
	public static String getPageBackgroundCss(JSONObject data, float columnSize, float rowSize, float fieldWidth, float fieldHeight) {
		int optionId = data.optInt("optionId");

		switch (optionId) {
		case 5 :
			return getColumnsAndRowColoring(data, columnSize, rowSize);
			
		case 6 : 
			return getBorderColoring(data, fieldWidth, fieldHeight);
			
		case 9 : 
			return getPageSingleSidedBorder(data, fieldWidth, fieldHeight);
		}
		
		return "";
	}

	/**
	 * Page-level form of the single-sided border, fed from JSON items instead of option settings.
	 * Defaults apply when no item carries a key, and a later item with the same key overrides an
	 * earlier one.
	 */
	private static String getPageSingleSidedBorder(JSONObject data,
			float fieldWidth, float fieldHeight) {
		String css = "";
		String color = "#ffffff";
		int size = 1;
		String side = "Top";
		// Scales against the shorter field side: a 400 by 200 field gives onePercent 2.0, so kBS
		// 10 becomes 20.
		float onePercent = 0.01f *  Math.min(fieldWidth, fieldHeight);
		
		JSONArray dataArray = data.getJSONObject("data").getJSONArray("array");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);
			if ( item.has("kBS") ) {
				size = item.getInt("kBS");
				size = (int) (size * onePercent);
			}
			
			if ( item.has("kBC") ) {
				color = item.getString("kBC");
				// Drops the stored value's first three characters before adding the prefix and
				// suffix, so a stored color shorter than three characters throws
				// StringIndexOutOfBoundsException.
				color = "#" + color.substring(3) + "FF"; // add full opaque
			} 
			
			if ( item.has("kO") ) {
				side = item.getString("kO");
			}
		}

		switch (side) {
		case "Top" :
			css += "-fx-border-style: solid none none none;";
			css += "-fx-border-width: "+size+" 0 0 0;";
			break;
		case "Bottom" :
			css += "-fx-border-style: none none solid none;";
			css += "-fx-border-width: 0 0 "+size+" 0;";
			break;
		case "Left" :
			css += "-fx-border-style: none none none solid;";
			css += "-fx-border-width: 0 0 0 "+size+";";
			break;
		case "Right" :
			css += "-fx-border-style: none solid none none;";
			css += "-fx-border-width: 0 "+size+" 0 0;";
			break;
		}
		
		css += "-fx-border-color: "+color+";";
		
		return css;
	}

	/**
	 * Same border width and color on all four page edges, taken from kBS and kBC with the same
	 * scaling and color handling as the single-sided version.
	 */
	private static String getBorderColoring(JSONObject data, float fieldWidth, float fieldHeight) {
		String css = "";
		String color = "#ffffff";
		int size = 1;
		float onePercent = 0.01f *  Math.min(fieldWidth, fieldHeight);
		
		JSONArray dataArray = data.getJSONObject("data").getJSONArray("array");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);
			if ( item.has("kBS") ) {
				size = item.getInt("kBS");
				size = (int) (size * onePercent);
			}
			
			if ( item.has("kBC") ) {
				color = item.getString("kBC");
				color = "#" + color.substring(3) + "FF"; // add full opaque
			} 

		}

		css += "-fx-border-color: "+color+";";
		css += "-fx-border-width: "+size+";";
		
		return css;
	}

	/**
	 * Colors whole rows or columns at the page edges by turning them into a thick border. The
	 * width is the row or column size times kCC: rowSize 25.5 with count 2 gives 51.0 on each
	 * selected edge, and count 0 gives width 0.
	 */
	private static String getColumnsAndRowColoring(JSONObject data, float columnSize, float rowSize) {
		String css = "";
		String color = "#ffffff";
		int count = 1;
		String type = "Columns Right";
		
		JSONArray dataArray = data.getJSONObject("data").getJSONArray("array");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);
			
			if ( item.has("kRC") ) {
				type = item.getString("kRC");
			}
			
			if ( item.has("kCC") ) {
				count = item.getInt("kCC");
			}
			
			if ( item.has("kBC") ) {
				color = item.getString("kBC");
				color = "#" + color.substring(3) + "FF"; // add full opaque
			}

		}

		// border color rundt om
		css += "-fx-border-color: "+color+";";

		// kolom specifieke border width toewijzen.
		switch (type) {
		// Case labels must equal the choice strings built in the constructor. The type defaults to
		// Columns Right when no item has kRC, and an unmatched type leaves only the border color.
		case "Rows Bottom" :
			css += "-fx-border-width: 0 0 "+(rowSize * count)+" 0;";
			css += "-fx-border-style: none none solid none;";
			break;
			
		case "Rows Top" :
			css += "-fx-border-width: "+ (rowSize * count) +" 0 0 0;";
			css += "-fx-border-style: solid none none none;";
			break;
			
		case "Rows Top & Bottom" :
			css += "-fx-border-width: "+(rowSize * count)+" 0 "+(rowSize * count)+" 0;";
			css += "-fx-border-style: solid none solid none;";
			break;

		case "Columns Right" :
			css += "-fx-border-width: 0 "+(columnSize * count)+" 0 0;";
			css += "-fx-border-style: none solid none none;";
			break;
			
		case "Columns Left" :
			css += "-fx-border-width: 0 0 0 "+(columnSize * count)+";";
			css += "-fx-border-style: none none none solid;";
			break;

		case "Columns Left & Right" :
			css += "-fx-border-width: 0 "+(columnSize * count)+" 0 "+(columnSize * count)+";";
			css += "-fx-border-style: none solid none solid;";
			break;
		
		}
		
		
		return css;
	}

	@Override
	public UpgradeWarningInfo getUpgradeWarningInfo() {
		// Reuses id 101 from getId with -1 as the option id, and pairs the Messages title and text
		// with a promo image path and a help page address.
		return new UpgradeWarningInfo( 101, -1,
				 Messages.getString("EdgeGraphicsUpgrade.buy_on_mobile_warning_title"),
				 Messages.getString("EdgeGraphicsUpgrade.buy_on_mobile_warning_text"),
				 "/resources/promo_page_edge_gu.png",
				 "https://www.vendor.example/faq.php?faqId=what-are-upgrades");
	}
}
