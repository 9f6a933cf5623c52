/*
 * Builds ExtendScript source text that a caller sends to Photoshop to read or change the active
 * document, layer, colors, tool or brush. Each static method joins fixed statements with its
 * arguments and returns the script as a string, with no shared state between methods. Scripts that
 * report back end with an expression made of a tag and values joined by carriage returns (char
 * 13), so the caller can split on that character and route the reply by its first field. Scripts
 * that only act end with an assignment or a call instead, so they give back no tagged reply.
 */
package app.integrations.photoshop;

// Builds ExtendScript snippets for Photoshop; the value of a script's last expression is its result.
public class PhotoshopScriptBank {
	
	/**
	 * DialogModes.NO makes Photoshop skip interactive dialogs, so later scripts are not held up
	 * waiting for user input.
	 */
	public static String getHelperScriptTurnOffDialogs() {
		String command = "app.displayDialogs = DialogModes.NO;";
		return command;
	}
	
	
	public static String getHelperScriptBringPhotoshopToFront() {
		String command = "app.bringToFront();";
		return command;
	}
	
	/**
	 * The four-character code is turned into a numeric type ID and then into its string ID; that
	 * string is the script's result because it is the last expression.
	 */
	public static String getHelperScriptRetrieveStringIdUsingCharId(String charId) {
		StringBuilder command = new StringBuilder(
			 "var idslct = charIDToTypeID('")
			.append(charId)
			.append("');")
			.append("typeIDToStringID(idslct)");
	return command.toString();
	}
	
	/**
	 * The notifier file path is built from app.path at run time, so it points inside the running
	 * Photoshop's own folder; registering it for 'Opn ' ties that script to the open event.
	 */
	public static String getScriptInitial() {
		String command = "app.notifiersEnabled = true;" 
			+ "var file = new File(app.path + \"/Required/Plug-ins/TouchPortalScripts/test.jsx\");" 
			+ "app.notifiers.add('Opn ', file);";
		return command;
	}
	
	
	public static String getScriptAddNewLayer() {
		String command = "var docRef = app.activeDocument;"
				+"docRef.artLayers.add();"
				+"docRef = null;";
		return command;
	}
	
	/**
	 * The int goes into the script as a bare numeric literal; this method does not check its
	 * range.
	 */
	public static String getScriptSetOpacityCurrentSelectedLayer(int value) {
		String command = "var docRef = app.activeDocument;"
				+"docRef.activeLayer.opacity = " + value + ";"
				+"docRef = null;";
		return command;
	}
	
	/**
	 * The reply is 'layerInfo', opacity and fill opacity separated by char 13; for example,
	 * opacity 50 and fill 100 give layerInfo, 50, 100.
	 */
	public static String getScriptGetOpacityCurrentSelectedLayer() {
		String command = 
			  "var opac = app.activeDocument.activeLayer.opacity;"
			+ "var fill = app.activeDocument.activeLayer.fillOpacity;"
			+ "'layerInfo' + String.fromCharCode(13) + opac + String.fromCharCode(13) + fill;";
		return command;
	}
	
	public static String getScriptSetFillCurrentSelectedLayer(int value) {
		String command = "var docRef = app.activeDocument;"
				+"docRef.activeLayer.fillOpacity = " + value + ";"
				+"docRef = null;";
		return command;
	}
	
	/**
	 * blendmode is pasted in without quotes, so it must already be a valid ExtendScript
	 * expression, such as BlendMode.MULTIPLY.
	 */
	public static String getScriptSetBlendmodeCurrentSelectedLayer(String blendmode) {
		String command = "var docRef = app.activeDocument;"
				+"docRef.activeLayer.blendMode = " + blendmode + ";"
				+"docRef = null;";
		return command;
	}
	
	/**
	 * Only a text layer's contents are changed; any other active layer kind leaves the script
	 * doing nothing.
	 */
	public static String getScriptSetTextLayerContent(String value) {
		String command = "var docRef = app.activeDocument;"
				+"if(docRef.activeLayer.kind == LayerKind.TEXT) {"
				+"docRef.activeLayer.textItem.contents = \""+ escapeJsString(value) + "\";"
				+"}"
				+"docRef = null;";
		return command;
	}
	
	// Escapes text so it stays inside a double-quoted script string literal.
	private static String escapeJsString(String value) {
		// A null value returns null, and Java string concatenation then writes the word null
		// inside the quotes.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example, a"b becomes a\"b.
		return value.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\r", "\\r")
				.replace("\n", "\\n");
	}
	
	/**
	 * The three channels are set one at a time with the values inserted unchanged.
	 */
	public static String getScriptSetCurrentForegroundColor(int r, int g, int b) {
		String command = "app.foregroundColor.rgb.red = " + r + ";"
				+"app.foregroundColor.rgb.green = " + g + ";"
				+"app.foregroundColor.rgb.blue = " + b + ";";
		return command;
	}
	
	public static String getScriptSetCurrentBackgroundColor(int r, int g, int b) {
		String command = "app.backgroundColor.rgb.red = " + r + ";"
				+"app.backgroundColor.rgb.green = " + g + ";"
				+"app.backgroundColor.rgb.blue = " + b + ";";
		return command;
	}
	
	
	/**
	 * The boolean is written as the script literal true or false.
	 */
	public static String getScriptLockCurrentLayer(boolean shouldLock) {
		String command = "var docRef = app.activeDocument;"
				+"docRef.activeLayer.allLocked = "+ (shouldLock ? "true" : "false") +";"
				+"docRef = null;";
		return command;
	}
	
	/**
	 * There is no try block, so if executeAction throws, the script stops before the final
	 * 'subSuccess' literal and that reply is never produced.
	 */
	public static String getScriptSubscribeTo(String subscriptionName) {
		String command = 
			  "var idNS = stringIDToTypeID( 'networkEventSubscribe' );"
			+ "var desc1 = new ActionDescriptor();"
			+ "desc1.putClass( stringIDToTypeID( 'eventIDAttr' ), stringIDToTypeID( '" + subscriptionName + "' ) );"
			+ "executeAction( idNS, desc1, DialogModes.NO );"
			+ "'" + "subSuccess" + "'";
		return command;	
	}
	
	/**
	 * Same as the one-argument form, plus an enumerated reference that targets the current item of
	 * the class named by charId.
	 */
	public static String getScriptSubscribeTo(String subscriptionName, String charId) {
		String command = 
				"var idNS = stringIDToTypeID( 'networkEventSubscribe' );"
			  + "var desc1 = new ActionDescriptor();"
			  + "desc1.putClass( stringIDToTypeID( 'eventIDAttr' ), stringIDToTypeID( '" + subscriptionName + "' ) );"
			  + "desc1.putEnumerated(charIDToTypeID('" + charId + "'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));"
			  + "executeAction( idNS, desc1, DialogModes.NO );"
			  + "'" + "subSuccess" + "'";
		return command;	
	}
	
	/**
	 * Reads the application's current tool and replies 'toolChanged' followed by the tool's string
	 * ID after char 13.
	 */
	public static String getScriptUpdateCurrentTool() {
		String command = "var ref = new ActionReference();"
				+ "ref.putProperty( charIDToTypeID( 'Prpr' ), charIDToTypeID( 'Tool' ) );"
				+ "ref.putEnumerated( charIDToTypeID( 'capp' ),  charIDToTypeID( 'Ordn' ), charIDToTypeID( 'Trgt' ) );"
				+ "var desc = executeActionGet( ref );"
				+ "var theTool = desc.getEnumerationType( charIDToTypeID( 'Tool' ) );"
				+ "'toolChanged' + String.fromCharCode(13) + typeIDToStringID( theTool );";
	
		return command;
	}
	
	/**
	 * The try/catch ensures the reply is always 'toolSet' followed by SUCCESS or ERROR, because
	 * whichever branch runs supplies the last expression; toolId is inserted as a string ID.
	 */
	public static String getScriptSetCurrentTool(String toolId) {
		String command = "";
		command += "try {";
		command += " var actionId = charIDToTypeID( 'slct' );";
		command += " var actionInfo = new ActionDescriptor();";
		command += " var id94 = charIDToTypeID( 'null' );";
		command += " var selectedToolRef = new ActionReference();";
		command += " selectedToolRef.putClass( stringIDToTypeID( '"+toolId+"' ) );";
		command += " actionInfo.putReference( id94, selectedToolRef );";
		command += " executeAction( actionId, actionInfo, DialogModes.NO );";
		command += " 'toolSet' + String.fromCharCode(13) + 'SUCCESS'; ";
		command += "}";
		command += "catch(e) {";
		command += " 'toolSet' + String.fromCharCode(13) + 'ERROR';";
		command += "}";
		
		return command;
	}
	
	/**
	 * The cast truncates toward zero before the value goes into the script, so 12.9 becomes a
	 * 12-pixel diameter.
	 */
	public static String getScriptSetCurrentBrushSize(double size) {
		String command = "";
		command += "try {";
		command += " var desc1 = new ActionDescriptor();";
		command += " var ref1 = new ActionReference();";
		command += " ref1.putEnumerated(charIDToTypeID('Brsh'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
		command += " desc1.putReference(charIDToTypeID('null'), ref1);";
		command += " var desc2 = new ActionDescriptor();";
		command += " desc2.putUnitDouble(stringIDToTypeID(\"masterDiameter\"), charIDToTypeID('#Pxl'), "+(int)(size)+");";
		command += " desc1.putObject(charIDToTypeID('T   '), charIDToTypeID('Brsh'), desc2);";
		command += " executeAction(charIDToTypeID('setd'), desc1, DialogModes.NO);";
		command += " 'brushSizeSet' + String.fromCharCode(13) + 'SUCCESS'; ";
		command += "}";
		command += "catch(e) {";
		command += " 'brushSizeSet' + String.fromCharCode(13) + 'ERROR';";
		command += "}";
		return command;
	}
	
	/**
	 * Hardness is set through a brush descriptor that also carries diameter.
	 */
	public static String getScriptSetCurrentBrushHardness(int hardness) {
		String command = "";
		command += "try {";
		command += " var brsh = {};";
		command += " var ref = new ActionReference();";
		command += " ref.putEnumerated(charIDToTypeID('capp'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
		// The current brush is read first so its present diameter can be sent back unchanged
		// together with the new hardness.
		command += " var currentBrush = executeActionGet(ref).getObjectValue(stringIDToTypeID('currentToolOptions')).getObjectValue(charIDToTypeID('Brsh'));";
		command += " brsh.diameter = currentBrush.getDouble(charIDToTypeID('Dmtr'));";
		command += " var desc1 = new ActionDescriptor();";
		command += " var ref1 = new ActionReference();";
		command += " ref1.putEnumerated(charIDToTypeID('Brsh'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
		command += " desc1.putReference(charIDToTypeID('null'), ref1);";
		command += " var desc2 = new ActionDescriptor();";
		command += " desc2.putDouble(stringIDToTypeID('diameter'),  brsh.diameter);";
		command += " desc2.putDouble(stringIDToTypeID('hardness'),  "+hardness+");";
		command += " desc1.putObject(charIDToTypeID('T   '), charIDToTypeID('Brsh'), desc2);";
		command += " executeAction(charIDToTypeID('setd'), desc1, DialogModes.NO);";
		command += " 'brushHardnessSet' + String.fromCharCode(13) + 'SUCCESS'; ";
		command += "}";
		command += "catch(e) {";
		command += " 'brushHardnessSet' + String.fromCharCode(13) + 'ERROR';";
		command += "}";
		return command;
	}
	
	/**
	 * Reads five brush properties from the current tool options and replies 'brushInfo' followed
	 * by diameter, hardness, angle, roundness and spacing, each preceded by char 13, in that
	 * order.
	 */
	public static String getScriptGetCurrentBrushInfo() {
		String command = "";
		command += "var brsh = {};";
		command += "var ref = new ActionReference();";
		command += "ref.putEnumerated(charIDToTypeID('capp'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
		command += "var currentBrush = executeActionGet(ref).getObjectValue(stringIDToTypeID('currentToolOptions')).getObjectValue(charIDToTypeID('Brsh'));";
		command += "brsh.diameter = currentBrush.getDouble(charIDToTypeID('Dmtr'));";
		command += "brsh.hardness = currentBrush.getDouble(charIDToTypeID('Hrdn'));";
		command += "brsh.angle = currentBrush.getDouble(charIDToTypeID('Angl'));";
		command += "brsh.roundness = currentBrush.getDouble(charIDToTypeID('Rndn'));";
		command += "brsh.spacing = currentBrush.getDouble(charIDToTypeID('Spcn'));";
		command += " 'brushInfo' + String.fromCharCode(13) + brsh.diameter + String.fromCharCode(13) + brsh.hardness + String.fromCharCode(13) + brsh.angle + String.fromCharCode(13) + brsh.roundness + String.fromCharCode(13) + brsh.spacing ; ";
		return command;
	}
	
	
	/**
	 * Runs selectNoLayers against the targeted layer reference, leaving no layer selected.
	 */
	public static String getScriptDeselectAllLayers() {
		String command = "var desc01 = new ActionDescriptor();"
				+ "var ref01 = new ActionReference();"
				+ "ref01.putEnumerated( charIDToTypeID('Lyr '), charIDToTypeID('Ordn'), charIDToTypeID('Trgt') );"
				+ "desc01.putReference( charIDToTypeID('null'), ref01 );"
				+ "executeAction( stringIDToTypeID('selectNoLayers'), desc01, DialogModes.NO );";
		return command;
	}
	
	/**
	 * Acts on whatever layer is active when the script runs.
	 */
	public static String getScriptRemoveCurrentLayer() {
		String command = "app.activeDocument.activeLayer.remove();";
		return command;
	}
	
	public static String getScriptShowLayer() {
		String command = "app.activeDocument.activeLayer.visible = true;";
		return command;
	}
	
	public static String getScriptHideLayer() {
		String command = "app.activeDocument.activeLayer.visible = false;";
		return command;
	}
	
	/**
	 * The current visibility is read first and its negation written back, so each run flips the
	 * state.
	 */
	public static String getScriptToggleVisibilityLayer() {
		String command = "var old = app.activeDocument.activeLayer.visible;"
						+"app.activeDocument.activeLayer.visible = !old;";
		return command;
	}
		
}
