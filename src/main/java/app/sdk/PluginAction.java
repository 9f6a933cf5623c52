/*
 * Models one action or connector that a plugin defines, from its plugin JSON definition through
 * saving, editing and running. `parse` builds an instance from the plugin's description. `toJson`
 * and `fromJsonString` round-trip it under short keys. `doAction` either runs a command line
 * (execute type) or posts a `PluginOutgoingMessage` on `PubSub` (communicate type); connectors
 * send values through `processConnectorValue`. Two parallel lists are kept: `data` holds the
 * plugin's field definitions and `values` the current value for each definition id, matched
 * case-insensitively. The inline format is turned into a row of JavaFX controls whose edits write
 * straight back into `values`. Each instance registers on `PubSub` when constructed and stays
 * registered until `cleanUp` runs, so events can refresh choice lists and number limits.
 */
package app.sdk;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.localevents.StateAwareChangeChoiceListEvent;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithTag;
import app.frames.Messages;
import app.os.macos.AppleFunctions;
import app.sdk.localmessages.PluginActionDataChangeMessage;
import app.utils.AsyncStreamProcessing;
import app.utils.ColorUtil;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.converter.LongStringConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A `BaseAction` whose behaviour is chosen by the integer `type` field. Until `setType`,
 * `setIsConnector`, `parse` or `fromJsonString` sets it, `type` stays 0, which matches none of the
 * `TYPE_` constants, so `doAction` does nothing for such an instance.
 */
public class PluginAction extends BaseAction {

    /**
     * Written under the literal key "KEY_TYPE" by `toJson`, so the serialized object records which
     * action class produced it.
     */
    public static final String TYPE = "PLUGIN_ACTION";

    /**
     * Version id for Java serialization of this class; changing it makes previously serialized
     * instances incompatible.
     */
    private static final long serialVersionUID = 1978468564323434L;

    /**
     * Values of `type`. `parse` maps the definition strings "execute" and "communicate" to the
     * first two. `TYPE_CONNECTOR` is used when a connector definition has no "type" field, or when
     * `setIsConnector` is called.
     */
    public static final int TYPE_EXECUTE = 1;
    public static final int TYPE_COMMUNICATE = 2;
    public static final int TYPE_CONNECTOR = 3;

    /**
     * Values of `executionType`. They are read only on macOS in `doAction`. `parse` maps
     * "AppleScript" and "Bash" to them; anything else leaves the default, which hands the command
     * to `/usr/bin/open`.
     */
    public static final int EXECUTION_TYPE_DEFAULT = 0;
    public static final int EXECUTION_TYPE_APPLESCRIPT = 1;
    public static final int EXECUTION_TYPE_BASH = 2;

    /**
     * Short keys for the persisted form used by `toJson` and `fromJsonString`. They are separate
     * from the plain keys ("name", "id", "prefix"...) that `parse` reads from a plugin definition.
     */
    private static final String KEY_ID = "kID";
    private static final String KEY_PLUGIN_ID = "kPID";
    private static final String KEY_NAME = "kName";
    private static final String KEY_DESCRIPTION = "kDesc";
    private static final String KEY_PREFIX = "kPrefix";
    private static final String KEY_CMD = "kCmd";
    private static final String KEY_TRY_INLINE = "kInline";
    private static final String KEY_STATIC = "kStatic";
    private static final String KEY_PLUGIN_ACTION_TYPE = "kPlugType";
    private static final String KEY_DATA = "kData";
    private static final String KEY_VALUES = "kVals";
    private static final String KEY_COLOR_LIGHT = "kcL";
    private static final String KEY_COLOR_DARK = "kcD";
    private static final String KEY_INLINE_FORMAT = "kFormat";
    private static final String KEY_EXECUTION_TYPE = "kET";
    private static final String KEY_HAS_HOLD_FUNCTIONALITY = "kHHF";

    /**
     * Action id taken from the plugin definition. It is sent as the action id in every outgoing
     * message and is part of the connector id.
     */
    private String id;
    /**
     * `localId` is never serialized, so each instance gets a fresh one. Incoming choice-list and
     * data-change events carry an id compared against it. An event whose id is blank applies to
     * every instance.
     */
    private String localId = Api.getUniqueId(); // Used to identify unique ones for data instance control
    private String pluginId;
    private String name;
    private String description;
    private String prefix;
    /**
     * Command template for execute actions. It may contain `{$valueId$}` placeholders and the
     * `%TP_PLUGIN_FOLDER%` marker, both replaced in `doAction`.
     */
    private String cmd;
    /**
     * Text mixed with `{$valueId$}` tokens. `getFormatSegments` splits it, and the layout methods
     * turn each part into a label or an editor control.
     */
    private String inlineFormat;

    /**
     * One of the `TYPE_` constants; the switch in `doAction` and the guards in the button and
     * connector methods depend on it.
     */
    private int type;
    private int executionType = EXECUTION_TYPE_DEFAULT;
    private boolean tryInline;
    /**
     * Field definitions from the plugin (`PluginActionData`), looked up by id through
     * `getDataItemById` and `getDataFromValueObject`.
     */
    private ArrayList<PluginActionData> data = new ArrayList<>();
    /**
     * Current value for each data id. `parse` creates one per data definition, seeded with its
     * default. These objects are sent to the plugin and edited in place by the layout controls.
     */
    private ArrayList<PluginActionValue> values = new ArrayList<>();
    /**
     * Set by `parse` when the definition has no "data" array. `isEditable` returns false for
     * static actions.
     */
    private boolean isStaticAction = false;

    /**
     * Only when this is true (and the type is communicate) do `doButtonDown` and `doButtonUp` send
     * messages; `isOnHoldReady` reports it.
     */
    private boolean hasHoldFunctionality = false;

    /**
     * Defaults used until `parse` passes the plugin's colours or `fromJsonString` restores saved
     * ones. The layout methods use them as the segment background and the darker control
     * background.
     */
    private Color colorLight = ColorUtil.ACTION_PLUGIN;
    private Color colorDark = ColorUtil.ACTION_PLUGIN_DARK;

    // we save the controls to be able to refresh the info when necessary
    private ArrayList<ComboBox<String>> choiceControls = new ArrayList<>();



    public PluginAction() {
        PubSub.get().register(this);
    }

    @Override
    public void cleanUp() {
        // Counterpart of the registration in the constructor; after this the instance no longer
        // reacts to events.
        PubSub.get().unregister(this);
    }

    /**
     * Writes every persistent field under the short keys. `localId` and the UI control list are
     * not stored.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("KEY_TYPE", TYPE);

        jsonObject.put(KEY_ID, id);
        jsonObject.put(KEY_PLUGIN_ID, pluginId);
        jsonObject.put(KEY_NAME, name);
        jsonObject.put(KEY_DESCRIPTION, description);
        jsonObject.put(KEY_PREFIX, prefix);
        jsonObject.put(KEY_CMD, cmd);
        jsonObject.put(KEY_INLINE_FORMAT, inlineFormat);
        // Booleans are stored as the strings "true"/"false", which is the form `fromJsonString`
        // reads back with `getString` and a case-insensitive compare.
        jsonObject.put(KEY_TRY_INLINE, tryInline ? "true" : "false");
        jsonObject.put(KEY_STATIC, isStaticAction ? "true" : "false");
        jsonObject.put(KEY_HAS_HOLD_FUNCTIONALITY, hasHoldFunctionality ? "true" : "false");
        jsonObject.put(KEY_EXECUTION_TYPE, executionType);

        jsonObject.put(KEY_PLUGIN_ACTION_TYPE, type);

        JSONArray dataArray = new JSONArray();
        for (PluginActionData pluginActionData : data) {
            // Null definitions are skipped here, while the values loop below serializes every
            // entry as is.
            if (pluginActionData != null) {
                dataArray.put(pluginActionData.toJson());
            }
        }
        jsonObject.put(KEY_DATA, dataArray);

        JSONArray valueArray = new JSONArray();
        for (PluginActionValue pluginActionValue : values) {
            valueArray.put(pluginActionValue.toJson());
        }
        jsonObject.put(KEY_VALUES, valueArray);

        // Colours are stored as packed ARGB ints. `fromJsonString` rebuilds them with `new
        // Color(val, true)`, so the alpha channel survives the round trip.
        jsonObject.put(KEY_COLOR_LIGHT, colorLight.getRGB());
        jsonObject.put(KEY_COLOR_DARK, colorDark.getRGB());

        return jsonObject;
    }



    /**
     * Fills fields from a string made by `toJson`. Each key is optional, and a missing key keeps
     * the field's current value. Data and value entries are appended to the existing lists rather
     * than replacing them, so this is meant for a freshly constructed instance.
     */
    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has(KEY_ID)) {
            id = jsonObject.getString(KEY_ID);
        }

        if (jsonObject.has(KEY_PLUGIN_ID)) {
            pluginId = jsonObject.getString(KEY_PLUGIN_ID);
        }

        if (jsonObject.has(KEY_NAME)) {
            name = jsonObject.getString(KEY_NAME);
        }

        if (jsonObject.has(KEY_DESCRIPTION)) {
            description = jsonObject.getString(KEY_DESCRIPTION);
        }

        if (jsonObject.has(KEY_PREFIX)) {
            prefix = jsonObject.getString(KEY_PREFIX);
        }

        if (jsonObject.has(KEY_CMD)) {
            cmd = jsonObject.getString(KEY_CMD);
        }

        if (jsonObject.has(KEY_INLINE_FORMAT)) {
            inlineFormat = jsonObject.getString(KEY_INLINE_FORMAT);
        }

        if (jsonObject.has(KEY_TRY_INLINE)) {
            String val = jsonObject.getString(KEY_TRY_INLINE);
            tryInline = val.equalsIgnoreCase("true");
        }

        if (jsonObject.has(KEY_STATIC)) {
            String val = jsonObject.getString(KEY_STATIC);
            isStaticAction = val.equalsIgnoreCase("true");
        }

        if (jsonObject.has(KEY_HAS_HOLD_FUNCTIONALITY)) {
            String val = jsonObject.getString(KEY_HAS_HOLD_FUNCTIONALITY);
            hasHoldFunctionality = val.equalsIgnoreCase("true");
        }

        // The type and execution type are stored as numbers, unlike the boolean flags above.
        if (jsonObject.has(KEY_PLUGIN_ACTION_TYPE)) {
            type = jsonObject.getInt(KEY_PLUGIN_ACTION_TYPE);
        }
        if (jsonObject.has(KEY_EXECUTION_TYPE)) {
            executionType = jsonObject.getInt(KEY_EXECUTION_TYPE);
        }

        // Each saved definition is rebuilt by `PluginActionData.createDataObject`, and each value
        // by `PluginActionValue.createFromJson`, in saved order.
        if (jsonObject.has(KEY_DATA)) {
            JSONArray dataArray = jsonObject.getJSONArray(KEY_DATA);
            for (int i = 0; i < dataArray.length(); i++) {
                data.add(PluginActionData.createDataObject(dataArray.getJSONObject(i)));
            }
        }

        if (jsonObject.has(KEY_VALUES)) {
            JSONArray valueArray = jsonObject.getJSONArray(KEY_VALUES);
            for (int i = 0; i < valueArray.length(); i++) {
                values.add(PluginActionValue.createFromJson(valueArray.getJSONObject(i)));
            }
        }

        if (jsonObject.has(KEY_COLOR_LIGHT)) {
            int val = jsonObject.getInt(KEY_COLOR_LIGHT);
            colorLight = new Color(val, true);
        }
        if (jsonObject.has(KEY_COLOR_DARK)) {
            int val = jsonObject.getInt(KEY_COLOR_DARK);
            colorDark = new Color(val, true);
        }


    }

    @Override
    public String toJsonString() {
        // String form of `toJson`, which is what `fromJsonString` expects as input.
        return toJson().toString();
    }

    /**
     * Sends a button down event to the plugin when this action supports holding.
     */
    @Override
    public void doButtonDown() {
        // Both the communicate type and the hold flag are required. The message is marked as a
        // button-down and carries the live `values` list, so the plugin sees the current field
        // values.
        if (type == TYPE_COMMUNICATE && hasHoldFunctionality) {
            Logger.get().log("Plugin Instance", "Down event for " + pluginId);
            PluginOutgoingMessage msg = new PluginOutgoingMessage();
            msg.setTypeButtonDown();
            msg.setPluginId(pluginId);
            msg.setActionId(id);
            msg.setValues(values);
            PubSub.get().post(msg);
        }
    }

    /**
     * Sends a button up event to the plugin when this action supports holding.
     */
    @Override
    public void doButtonUp() {
        // Mirror of `doButtonDown`, with the message marked as button-up, under the same two
        // conditions.
        if (type == TYPE_COMMUNICATE && hasHoldFunctionality) {
            Logger.get().log("Plugin Instance", "Up event for " + pluginId);
            PluginOutgoingMessage msg = new PluginOutgoingMessage();
            msg.setTypeButtonUp();
            msg.setPluginId(pluginId);
            msg.setActionId(id);
            msg.setValues(values);
            PubSub.get().post(msg);
        }
    }

    /**
     * Checks if this plugin action has some functionality that would necessitate
     * a down and up response. Like a button hold speed for example.
     *
     * @return true if plugin action is able to be hold for an extended time
     */
    @Override
    public boolean isOnHoldReady() {
        return hasHoldFunctionality;
    }

    /**
     * Runs the action according to its type. Nothing happens unless upgrade state 1 of the
     * connected device reports active. Connectors are refused here because their values go through
     * `processConnectorValue`.
     */
    @Override
    public void doAction() {
        if (!Api.deviceConnected.getUpgradeState(1).isActive()) {
            Logger.get().logError("Plugin Instance", "Could not run the plugin action with the free base version of Touch Portal. To be able to use the plugins you need the Pro Upgrade.");
            return;
        }
        // backup check
        if (type == TYPE_CONNECTOR) {
            Logger.get().logError("Plugin Instance", "Connectors should not be used as an action");
            return;
        }

        switch (type) {
            case TYPE_EXECUTE:
                // A null or empty command only logs an error; nothing is executed.
                if (cmd != null && !cmd.isEmpty()) {
                    // Every `{$id$}` placeholder is replaced by that value after state
                    // replacement. For example, the command `tool.exe {$vol$}` with a value id
                    // "vol" holding "50" becomes `tool.exe 50`. Ids are matched exactly here,
                    // unlike the case-insensitive lookups elsewhere.
                    String execCmd = cmd;
                    if (values != null) {
                        for (PluginActionValue pluginActionValue : values) {
                            // Values are cast to `String`, so a value object holding any other
                            // type fails at this cast.
                            String transcribedValue = (String) pluginActionValue.getValue();
                            transcribedValue = StateStore.formatWithStateReplacement(transcribedValue);
                            execCmd = execCmd.replace("{$" + pluginActionValue.getId() + "$}", transcribedValue);
                        }
                    }
                    // replace the plugin folder placeholder (per word, so a folder with spaces stays one argument)
                    StringTokenizer tokenizer = new StringTokenizer(execCmd);
                    // The command is split on whitespace before the folder marker is replaced. A
                    // plugin folder path containing spaces therefore stays inside one argument.
                    // Placeholder values that contain spaces, however, become several arguments.
                    // For example, `%TP_PLUGIN_FOLDER%my\run.exe 5` gives two elements, and the
                    // first starts with the plugins directory plus a separator.
                    String[] cmdArray = new String[tokenizer.countTokens()];
                    for (int i = 0; tokenizer.hasMoreTokens(); i++) {
                        cmdArray[i] = tokenizer.nextToken().replace("%TP_PLUGIN_FOLDER%", Api.getPluginsDir() + File.separator);
                    }
                    // Whole-string replacement of the marker, used for the log line and for the
                    // macOS branches, which take the command as a single string.
                    execCmd = execCmd.replace("%TP_PLUGIN_FOLDER%", Api.getPluginsDir() + File.separator);
                    try {
                        Logger.get().log("Plugin Instance", "Executing: " + execCmd);
                        // On Windows the token array is run directly without a shell. Two
                        // `AsyncStreamProcessing` threads drain stderr and stdout into the log,
                        // and the process is not waited for. On a system that is neither Windows
                        // nor macOS, only the log line is written.
                        if (OSUtils.isWindowsOs()) {
                            Process p = Runtime.getRuntime().exec(cmdArray);
                            new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Plugin Instance").start();
                            new AsyncStreamProcessing(p.getInputStream(), "LOG", "Plugin Instance").start();
                        }
                        if (OSUtils.isMacOs()) {
                            switch (executionType) {
                                case EXECUTION_TYPE_APPLESCRIPT:
                                    AppleFunctions.runAppleScript(execCmd.trim());
                                    break;
                                case EXECUTION_TYPE_BASH:
                                    // `bash -c` receives the whole trimmed string, so quoting,
                                    // pipes and redirects are interpreted by the shell rather than
                                    // split here.
                                    String[] commands = {"/bin/bash", "-c", execCmd.trim()};
                                    Process process = Runtime.getRuntime().exec(commands, null);
                                    new AsyncStreamProcessing(process.getErrorStream(), "ERROR", "Plugin Instance").start();
                                    new AsyncStreamProcessing(process.getInputStream(), "LOG", "Plugin Instance").start();
                                    break;
                                default:
                                    // default execution type
                                    String[] command = {"/usr/bin/open", execCmd.trim()};
                                    Process p = Runtime.getRuntime().exec(command, null);
                                    new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Plugin Instance").start();
                                    new AsyncStreamProcessing(p.getInputStream(), "LOG", "Plugin Instance").start();
                                    break;
                            }
                        }
                    } catch (IOException e) {
                        // Failure to start the process is logged with the command and not
                        // rethrown, so the caller never sees the error.
                        Logger.get().logError("Plugin Instance", "Trying to execute an command line action but fails: " + execCmd);
                    }
                } else {
                    Logger.get().logError("Plugin Instance", "Trying to execute an command line action but no cmd value is given.");
                }
                break;
            // The message has no button or connector marker, which distinguishes a plain run from
            // the hold and connector messages.
            case TYPE_COMMUNICATE:
                Logger.get().log("Plugin Instance", "Preparing plugin data for " + pluginId);
                PluginOutgoingMessage msg = new PluginOutgoingMessage();
                msg.setPluginId(pluginId);
                msg.setActionId(id);
                msg.setValues(values);
                PubSub.get().post(msg);
                break;
            case TYPE_CONNECTOR:
                // done on connector itself
                break;
        }
    }

    @Override
    public void processConnectorValue(int value) {
        // The value is logged before the type check, so even a rejected call leaves a trace.
        Logger.get().log("Connector Plugin (" + pluginId + ") Value: " + value);
        // Only connector-type instances forward the value, together with the current values list.
        // Other types just log an error.
        if (type == TYPE_CONNECTOR) {
            PluginOutgoingMessage msg = new PluginOutgoingMessage();
            msg.setConnectorChange();
            msg.setConnectorValue(value);
            msg.setPluginId(pluginId);
            msg.setActionId(id);
            msg.setValues(values);
            PubSub.get().post(msg);

        } else {
            Logger.get().logError("Plugin Instance", "Actions should not be used as an connector");
        }
    }

    /**
     * Builds the connector ID from the plugin id, the action id and all values:
     * "pc_" + <plugin id> + "_" + <action id> + ["|" + <value id> + "=" + <value>].
     *
     * The id should not be over 200 characters to make sure the protocol stays usable.
     * If it is over 200 characters then return nothing.
     *
     * @return Connector ID String to uniquely recognise the different states of this plugin
     */
    @Override
    public String getConnectorId() {
        // Worked example: plugin "p", action "a" and values v1="x", v2="y" give
        // "pc_p_a|v1=x|v2=y". Pairs follow the order of the values list, and each value is cast to
        // `String`. Any result longer than 200 characters yields an empty string after logging.
        String connectorId = "pc_" + pluginId + "_" + id;
        for (PluginActionValue val : values) {
            connectorId += "|" + val.getId() + "=" + (String) val.getValue();
        }
        if (connectorId.length() > 200) {
            Logger.get().logError("Plugin Instance", "Plugin Connector does not follow guidelines. Plugin connectors" +
                    " setup should not result in an ID of more than 200 characters. Touch Portal cannot use this connector for bi-directional" +
                    " communication. Please shorten the id. See online documentation for more information.");
            return "";
        }
        return connectorId;
    }

    /**
     * Builds an action from one entry of a plugin definition. It returns null after logging in
     * these cases: name or id is missing; prefix or type is missing on a non-connector; type is
     * unknown; or the JSON holds the wrong kind of value for a key. An unknown `executionType` is
     * only logged and keeps the default.
     */
    public static PluginAction parse(JSONObject json, String pluginId, Color colorLight, Color colorDark, boolean isConnector) {

        PluginAction resultAction = new PluginAction();
        resultAction.setPluginId(pluginId);
        resultAction.setColorLight(colorLight);
        resultAction.setColorDark(colorDark);

        try {
            if (json.has("name")) {
                String name = json.getString("name");
                resultAction.setName(name);
            } else {
                Logger.get().logError("Plugin System", "Missing Data: Action needs a name, \"name\":\"actionname\" ");
                return null;
            }
            if (json.has("id")) {
                String id = json.getString("id");
                resultAction.setId(id);
            } else {
                Logger.get().logError("Plugin System", "Missing Data: Action needs an id, \"id\":\"idtext\" ");
                return null;
            }
            if (json.has("description")) {
                String desc = json.getString("description");
                resultAction.setDescription(desc);
            }
            // Connectors may omit the prefix, in which case `getTypeString` falls back to its
            // default label.
            if (json.has("prefix")) {
                String prefix = json.getString("prefix");
                resultAction.setPrefix(prefix);
            } else if (!isConnector) {
                Logger.get().logError("Plugin System", "Missing Data: Action needs an prefix, \"prefix\":\"prefix_text\" ");
                return null;
            }
            // A "type" field wins even for a connector definition, so a connector declaring
            // "execute" or "communicate" gets that type instead of `TYPE_CONNECTOR`. The strings
            // are compared case-sensitively.
            if (json.has("type")) {
                String type = json.getString("type");
                switch (type) {
                    case "execute":
                        resultAction.setType(PluginAction.TYPE_EXECUTE);
                        break;
                    case "communicate":
                        resultAction.setType(PluginAction.TYPE_COMMUNICATE);
                        break;
                    default:
                        Logger.get().logError("Plugin System", "Incorrect Data: Action needs a valid type, \"type\":\"communicate\" or \"type\":\"execute\" ");
                        return null;
                }
            } else if (isConnector) {
                resultAction.setType(PluginAction.TYPE_CONNECTOR);
            } else {
                Logger.get().logError("Plugin System", "Missing Data: Action needs a type, \"type\":\"communicate\" or \"type\":\"execute\" ");
                return null;
            }
            if (json.has("executionType")) {
                String type = json.getString("executionType");
                switch (type) {
                    case "AppleScript":
                        resultAction.setExecutionType(PluginAction.EXECUTION_TYPE_APPLESCRIPT);
                        break;
                    case "Bash":
                        resultAction.setExecutionType(PluginAction.EXECUTION_TYPE_BASH);
                        break;
                    default:
                        Logger.get().logError("Plugin System", "Incorrect Data: If you use the execution type, specify an allowed type, \"executionType\":\"AppleScript\" or \"executionType\":\"Bash\" ");
                        break;
                }
            }
            if (json.has("tryInline")) {
                boolean tryInline = json.getBoolean("tryInline");
                resultAction.setTryInline(tryInline);
            }
            if (json.has("hasHoldFunctionality")) {
                boolean val = json.getBoolean("hasHoldFunctionality");
                resultAction.setHoldFunctionality(val);
            }
            if (json.has("format")) {
                String format = json.getString("format");
                resultAction.setInlineFormat(format);
            }
            // Every definition that `createDataObject` accepts becomes both a data entry and a
            // value seeded with its default value. Definitions it returns null for are dropped
            // silently.
            if (json.has("data")) {
                JSONArray dataArray = json.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject data = dataArray.getJSONObject(i);
                    PluginActionData dateObject = PluginActionData.createDataObject(data);
                    if (dateObject != null) {
                        resultAction.addData(dateObject);
                        // setup value object as well
                        PluginActionValue value = new PluginActionValue();
                        value.setId(dateObject.getId());
                        value.setType(dateObject.getType());
                        if (dateObject instanceof PluginActionDataNumber) {
                            if (((PluginActionDataNumber) dateObject).isInteger()) {
                                try {
                                    // Integer number defaults are normalised through a double cast
                                    // to int, which truncates toward zero. "12.7" becomes "12" and
                                    // "-3.9" becomes "-3". A default that does not parse is stored
                                    // unchanged.
                                    int parsedValue = (int) (Double.parseDouble(dateObject.getDefaultValue()));
                                    value.setValue(parsedValue + "");
                                } catch (NumberFormatException e) {
                                    // just try and store as is then
                                    value.setValue(dateObject.getDefaultValue());
                                }
                            } else {
                                value.setValue(dateObject.getDefaultValue());
                            }
                        } else {
                            value.setValue(dateObject.getDefaultValue());
                        }
                        // `updateData` appends because the id is new. If two definitions share an
                        // id (case-insensitively), the second only overwrites the first value, so
                        // the values list ends up shorter than the data list.
                        resultAction.updateData(value);
                    }
                }
            } else {
                // static actions should have no items
                resultAction.setStaticAction(true);
            }
            // Only execute actions use this command; it is read for any type.
            if (json.has("execution_cmd")) {
                resultAction.setCmd(json.getString("execution_cmd"));
            }
        } catch (JSONException err) {
            Logger.get().logError("Plugin System", "Error in JSON structure: " + err.getLocalizedMessage());
            return null;
        }


        return resultAction;
    }


    public void setHoldFunctionality(boolean val) {
        this.hasHoldFunctionality = val;
    }

    /**
     * Null definitions are ignored, so the list only grows with real entries.
     */
    private void addData(PluginActionData dataObject) {
        if (data != null && dataObject != null) {
            data.add(dataObject);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isTryInline() {
        return tryInline;
    }

    public void setTryInline(boolean tryInline) {
        this.tryInline = tryInline;
    }

    /**
     * Returns the live list, not a copy, so callers can change the definitions this action renders
     * and validates against.
     */
    public ArrayList<PluginActionData> getData() {
        return data;
    }

    /**
     * Each entry is copied through a `toJson`/`createDataObject` round trip, so later edits to the
     * passed list or its objects do not reach this action. Passing null throws a
     * `NullPointerException` from the loop.
     */
    public void setData(ArrayList<PluginActionData> data) {
        // deep copy
        ArrayList<PluginActionData> newData = new ArrayList<>();
        for (PluginActionData paData : data) {
            PluginActionData newPaData = PluginActionData.createDataObject(paData.toJson());
            newData.add(newPaData);
        }
        this.data = newData;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the live list that outgoing messages and the layout controls share, so changes
     * through it take effect immediately.
     */
    public ArrayList<PluginActionValue> getValues() {
        return values;
    }

    /**
     * Copies each value through `toJson`/`createFromJson`, decoupling this action from the
     * caller's objects, for example when duplicating an action.
     */
    public void setValues(ArrayList<PluginActionValue> values) {
        ArrayList<PluginActionValue> newData = new ArrayList<>();
        for (PluginActionValue paData : values) {
            PluginActionValue newPaData = PluginActionValue.createFromJson(paData.toJson());
            newData.add(newPaData);
        }
        this.values = newData;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isStaticAction() {
        return isStaticAction;
    }

    public void setStaticAction(boolean isStaticAction) {
        this.isStaticAction = isStaticAction;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public Color getColorLight() {
        return colorLight;
    }

    public void setColorLight(Color colorLight) {
        this.colorLight = colorLight;
    }

    public Color getColorDark() {
        return colorDark;
    }

    public void setColorDark(Color colorDark) {
        this.colorDark = colorDark;
    }

    public String getInlineFormat() {
        return inlineFormat;
    }

    public void setInlineFormat(String inlineFormat) {
        this.inlineFormat = inlineFormat;
    }

    public int getExecutionType() {
        return executionType;
    }

    public void setExecutionType(int executionType) {
        this.executionType = executionType;
    }

    @Override
    public String toDetailedString() {
        // Builds "[name] id -> value | ..." with a trailing separator. Text and number values go
        // through state replacement first; other types print as stored. For example, a text value
        // "msg" holding "hi" on an action named "Say" gives "[Say] msg -> hi | ".
        String info = "";
        if (values != null) {
            for (PluginActionValue value : values) {
                if (value.getType().equalsIgnoreCase("text") ||
                        value.getType().equalsIgnoreCase("number")) {
                    info += value.getId() + " -> " + StateStore.formatWithStateReplacement((String) value.getValue()) + " | ";
                } else {
                    info += value.getId() + " -> " + value.getValue() + " | ";
                }
            }
        }
        return "[" + getName() + "] " + info;
    }

    @Override
    public String getTypeString() {
        // Falls back to a generic label when the definition had no prefix, as connectors may.
        if (prefix != null && !prefix.isEmpty()) {
            return prefix;
        }
        return "Plugin action";
    }

    @Override
    public String getUserDataString() {
        return name;
    }

    @Override
    public Color getColorPrimary() {
        return colorLight;
    }

    @Override
    public Color getColorPrimaryDark() {
        return colorDark;
    }

    /**
     * Returns true only when there is at least one value and none of the blocking conditions hold.
     * An action with an inline format is edited through its inline controls instead.
     */
    @Override
    public boolean isEditable() {
        // only editable when not inlined, not static, with values and without an inline format
        if (!tryInline && !isStaticAction && values.size() >= 1 && (inlineFormat == null || inlineFormat.trim().isEmpty())) {
            return true;
        }
        return false;
    }

    /**
     * Matches ids case-insensitively and stops at the first hit. It copies only the value into the
     * existing entry, keeping that entry's type. When nothing matches, the passed object itself is
     * appended and becomes shared with the caller.
     */
    public void updateData(PluginActionValue dataValue) {
        boolean dataUpdated = false;
        for (PluginActionValue entity : values) {
            if (entity.getId().equalsIgnoreCase(dataValue.getId())) {
                entity.setValue(dataValue.getValue());
                dataUpdated = true;
                break;
            }
        }
        if (!dataUpdated) {
            // add if not in the list
            values.add(dataValue);
        }
    }

    /**
     * Returns the stored value object, or null when no value has that id.
     */
    public Object getDataValueById(String id) {
        for (PluginActionValue entity : values) {
            if (entity.getId().equalsIgnoreCase(id)) {
                return entity.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the first definition whose id matches ignoring case, or null.
     */
    public PluginActionData getDataItemById(String id) {
        for (PluginActionData entity : data) {
            if (entity.getId().equalsIgnoreCase(id)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Reads the current content of a data entity's editor control into a new value and merges it
     * through `updateData`. The control is cast according to the entity's type string, so a
     * control of another class throws a `ClassCastException`. An unknown type stores a null value.
     */
    public void setValue(PluginDataEntity dataEntity) {
        String id = dataEntity.getId();
        String type = dataEntity.getType();

        PluginActionValue value = new PluginActionValue();
        value.setId(id);
        value.setType(type);
        switch (type) {
            case "text":
                String textValue = ((TextField) dataEntity.getControl()).getText();
                value.setValue(textValue);
                break;
            case "number":
                String numberValue = ((TextField) dataEntity.getControl()).getText();
                value.setValue(numberValue);
                break;
            case "choice":
                String choiceValue = ((ComboBox<String>) dataEntity.getControl()).getValue();
                value.setValue(choiceValue);
                break;
            case "switch":
                String switchValue = ((ComboBox<String>) dataEntity.getControl()).getValue();
                value.setValue(switchValue);
                break;
            case "file":
                String fileValue = ((TextFieldWithButton) dataEntity.getControl()).getTextFieldPart().getText();
                value.setValue(fileValue);
                break;
            case "folder":
                String folderValue = ((TextFieldWithButton) dataEntity.getControl()).getTextFieldPart().getText();
                value.setValue(folderValue);
                break;
            case "color":
                // convert from the JavaFX color to the AWT color with alpha
                Color awtColor = ColorUtil.convertFromJavaFXColor(((ColorPicker) dataEntity.getControl()).getValue());
                // Colours are stored as an RGBA hex string, the same form `createColorSegment`
                // parses back.
                value.setValue(ColorUtil.colorWithAlphaToRgbaHex(awtColor));
                break;
        }
        updateData(value);
    }


    /**
     * Splits `inlineFormat` into plain-text parts and tokens. Tokens keep a leading "$" with the
     * braces removed. Tracing "Set {$vol$} to {$dev$}" yields "Set", "$vol", "to", "$dev". Text
     * before a token is trimmed and dropped when empty. A format without tokens returns the whole
     * text as one part, and a null or empty format returns an empty list.
     */
    private ArrayList<String> getFormatSegments() {
        ArrayList<String> result = new ArrayList<>();
        String partOfFormat = inlineFormat != null ? inlineFormat : "";
        int pos = partOfFormat.indexOf("{$");
        while (pos > -1) {
            // `partOfFormat` is cut so it always starts at the token being handled; `endOfToken`
            // is therefore relative to that token's "{".
            String beforeToken = partOfFormat.substring(0, pos).trim();
            partOfFormat = partOfFormat.substring(pos);
            int endOfToken = partOfFormat.indexOf("$}");
            if (!beforeToken.isEmpty()) {
                result.add(beforeToken);
            }
            // `substring(1, endOfToken)` drops only the "{", leaving "$id". Skipping `endOfToken +
            // 2` moves past the closing "$}".
            if (endOfToken > -1) {
                String token = partOfFormat.substring(1, endOfToken);
                partOfFormat = partOfFormat.substring(endOfToken + 2);
                result.add(token);
            } else if (pos == 0) {
                // first $something is not closed, just print the rest
                String token = partOfFormat.substring(0);
                result.add(token);
                break;
            }
            // Text after the last token is added untrimmed; for "{$a$} end" the parts are "$a" and
            // " end".
            pos = partOfFormat.indexOf("{$");
            if (pos == -1 && partOfFormat.length() > 0) {
                result.add(partOfFormat);
            }
        }
        // With no tokens at all the loop never ran, so the whole format becomes the only part.
        if (result.isEmpty() && partOfFormat.length() > 0) {
            result.add(partOfFormat);
        }
        return result;
    }

    /**
     * Builds the connector editor row from the inline format, with fixed 2-pixel margins and no
     * description label. `showDesc` is still passed, so a description flattens the top corners
     * even though it is not shown here.
     */
    @Override
    public Pane getConnectorLayout() {
        // Cleared first so only combo boxes of the newest layout receive choice-list updates.
        choiceControls.clear();

        int topMargin = 2;
        int bottomMargin = 2;

        boolean showDesc = description != null && !description.isEmpty();
        HBox container = new HBox();

        // container for the lines of the layout
        VBox lines = new VBox();
        HBox line = new HBox(0.0);
        lines.getChildren().add(line);

        ArrayList<String> segments = getFormatSegments();
        int counter = 0;
        boolean isFirst = true, isLast = false;
        for (String segment : segments) {
            counter++;
            if (counter == segments.size()) {
                isLast = true;
            }
            // Any segment containing "$" is treated as a token, and the id is the segment minus
            // its first character. It is compared with every value id ignoring case. A segment
            // with no matching value id, or a value type not listed below, adds nothing to the
            // row.
            if (segment.indexOf("$") != -1) {
                for (PluginActionValue entity : getValues()) {
                    if (entity.getId().equalsIgnoreCase(segment.substring(1))) {
                        switch (entity.getType()) {
                            case "choice":
                                line.getChildren().add(createChoiceSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "text":
                            case "number":
                                line.getChildren().add(createTextSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "switch":
                                line.getChildren().add(createSwitchSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "file":
                                line.getChildren().add(createFileSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "folder":
                                line.getChildren().add(createFolderSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "color":
                                line.getChildren().add(createColorSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                        }
                    }
                }
            } else {
                // add it as a label
                line.getChildren().add(createLabelSegment(isFirst, isLast, segment, topMargin, bottomMargin, showDesc));
            }
            isFirst = false;
        }
        container.getChildren().add(lines);
        return container;
    }

    /**
     * Without an inline format the base class layout is used. Otherwise a rounded description
     * label (when present) sits above a row built from `getFormatSegments`, in the same way as
     * `getConnectorLayout`.
     */
    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        choiceControls.clear();
        if (inlineFormat == null || inlineFormat.trim().isEmpty()) {
            return (HBox) super.getActionLayout(radius, topMargin, bottomMargin, overrideRadiusLeftTop, overrideRadiusLeftBottom);
        }
        boolean showDesc = description != null && !description.isEmpty();
        HBox container = new HBox();

        // container for the description and the data line
        VBox lines = new VBox();

        // The label gets only top rounding, so it joins the segment row below, whose top corners
        // are flattened because `showDesc` is true.
        if (showDesc) {
            String color = ColorUtil.getHexStringFromColor(getColorPrimary());
            Label descriptionField = new Label(description);
            descriptionField.setStyle("-fx-background-color: " + color + ";" +
                    "\t-fx-pref-height: 36px;" +
                    "-fx-background-radius: 10 10 0 0;" +
                    "-fx-padding: 0 10 0 10;" +
                    "-fx-text-fill: #ffffff;");
            descriptionField.setWrapText(true);
            lines.getChildren().add(descriptionField);

            // bypass otherwise straight lines for second line will show
            topMargin = 0;
        }

        // Every segment goes into this single row; the outer `HBox` only wraps the `VBox`.
        HBox line = new HBox(0.0);
        lines.getChildren().add(line);

        ArrayList<String> segments = getFormatSegments();
        int counter = 0;
        boolean isFirst = true, isLast = false;
        for (String segment : segments) {
            counter++;
            if (counter == segments.size()) {
                isLast = true;
            }
            if (segment.indexOf("$") != -1) {
                for (PluginActionValue entity : getValues()) {
                    if (entity.getId().equalsIgnoreCase(segment.substring(1))) {
                        switch (entity.getType()) {
                            case "choice":
                                line.getChildren().add(createChoiceSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "text":
                            case "number":
                                line.getChildren().add(createTextSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "switch":
                                line.getChildren().add(createSwitchSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "file":
                                line.getChildren().add(createFileSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "folder":
                                line.getChildren().add(createFolderSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                            case "color":
                                line.getChildren().add(createColorSegment(isFirst, isLast, entity, topMargin, bottomMargin, showDesc));
                                break;
                        }
                    }
                }
            } else {
                // add it as a label
                line.getChildren().add(createLabelSegment(isFirst, isLast, segment, topMargin, bottomMargin, showDesc));
            }

            isFirst = false;
        }

        container.getChildren().add(lines);


        return container;
    }

    /**
     * Builds an On/Off combo box for a switch value. A selection is written straight into the
     * value object, so the next run or save sees it.
     */
    private Node createSwitchSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // CSS radii are given as top-left, top-right, bottom-right, bottom-left. The first segment
        // rounds its left corners, the last its right, and top corners only without a description.
        // A single segment with no description gets "10 10 10 10"; a middle segment gets all
        // zeros.
        int radiusLeftTop = isFirst && !showDesc ? 10 : 0;
        int radiusLeftBottom = isFirst ? 10 : 0;
        int radiusRightTop = isLast && !showDesc ? 10 : 0;
        int radiusRightBottom = isLast ? 10 : 0;

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");
        ComboBox<String> valueCombobox = new ComboBox<>();
        // style combobox
        valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
        valueCombobox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    // style items' text
                    setStyle("-fx-background-color: " + colorSecond + ";");
                }
            }
        });
        valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                entity.setValue(valueCombobox.getValue());
                reEvaluateErrorLabel(errorLabel);
            }
        });
        // The stored value is set before the items are added, so a stored value other than "On" or
        // "Off" is still displayed.
        valueCombobox.setValue((String) entity.getValue());
        valueCombobox.getItems().add("On");
        valueCombobox.getItems().add("Off");
        valueContainer.getChildren().add(valueCombobox);
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return valueContainer;
    }

    /**
     * Builds a combo box for a choice value. Its items come from a registered state with the same
     * id when one exists, otherwise from the plugin's declared choices. The box is remembered so
     * later list events can replace its items.
     */
    private StackPane createChoiceSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
        PluginActionData dataObject = getDataItemById(entity.getId());
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // top corners are only rounded when no description is shown above
        int radiusLeftTop = isFirst && !showDesc ? 10 : 0;
        int radiusLeftBottom = isFirst ? 10 : 0;
        int radiusRightTop = isLast && !showDesc ? 10 : 0;
        int radiusRightBottom = isLast ? 10 : 0;

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");
        ComboBox<String> valueCombobox = new ComboBox<>();
        // style combobox
        valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");
        valueCombobox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    // style items' text
                    setStyle("-fx-background-color: " + colorSecond + ";");
                }
            }
        });
        // Besides storing the selection, a "listChange" message with this action's id, this
        // instance's `localId`, the list id and the new value is posted. A plugin can answer with
        // an updated list for this instance only.
        valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                entity.setValue(valueCombobox.getValue());

                // inform plugin about listchange for this segment
                PluginMessage msg = new PluginMessage(getPluginId(), "listChange");
                msg.addData("actionId", PluginAction.this.getId());
                msg.addData("instanceId", localId);
                msg.addData("listId", entity.getId());
                msg.addData("value", valueCombobox.getValue());
                PubSub.get().post(msg);

                reEvaluateErrorLabel(errorLabel);
            }
        });
        valueCombobox.setValue((String) entity.getValue());

        // Any failure to look up or cast the state is ignored, and the declared choices are used
        // instead.
        StateAwareness<ArrayList<String>> state = null;
        try {
            state = (StateAwareness<ArrayList<String>>) StateAwarenessManager.getInstance().getStateById(dataObject.getId());
        } catch (Exception err) {
            // do nothing
        }
        if (state != null) {
            valueCombobox.getItems().addAll(state.get());
        } else {
            if (dataObject != null) {
                valueCombobox.getItems().addAll(((PluginActionDataChoice) dataObject).getChoices());
            }
        }
        valueContainer.getChildren().add(valueCombobox);
        HBox.setMargin(valueContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));
        // The box id is set to the data id because `OnChoiceListUpdate` finds boxes to refresh by
        // comparing event ids with it.
        valueCombobox.setId(dataObject.getId());
        choiceControls.add(valueCombobox);
        return valueContainer;
    }

    /**
     * Builds a tagged text field for text and number values. Every text change is written into the
     * value. For number data, the minimum and maximum are checked on each change, and a text
     * formatter limits what can be typed.
     */
    private StackPane createTextSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        int radiusLeftTop = isFirst && !showDesc ? 10 : 0;
        int radiusLeftBottom = isFirst ? 10 : 0;
        int radiusRightTop = isLast && !showDesc ? 10 : 0;
        int radiusRightBottom = isLast ? 10 : 0;

        StackPane idContainer = new StackPane();
        idContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");
        TextFieldWithTag idField = new TextFieldWithTag();
        idField.setColor(colorSecond, color);
        // keep the value in sync and enforce the minimum and maximum of number data
        idField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
            // Only real changes are processed; the formatter installed below can fire with an
            // unchanged text.
            if (oldValue == null || !oldValue.equals(newValue)) {
                // value has changed, update
                PluginActionData dataObject = getDataFromValueObject(entity);
                if (dataObject instanceof PluginActionDataNumber) {
                    PluginActionDataNumber data = (PluginActionDataNumber) dataObject;
                    // With a minimum of 0, typing "-5" stores the previous text instead and shows
                    // a message. Text that is not a number skips the check and is stored as typed.
                    if (data.isHasMinValue()) {
                        try {
                            double newNumber = Double.parseDouble(newValue);
                            if (newNumber < data.getMinValue()) {
                                // replace with old value!
                                newValue = oldValue;
                                MessageUtil.showInfoMessage("This data has a minimum value of " + data.getMinValue() + " and your value is lower. Please correct the value.");
                            }
                        } catch (Exception err) {
                            // do nothing here, probably not numbers
                        }
                    }
                    if (data.isHasMaxValue()) {
                        try {
                            double newNumber = Double.parseDouble(newValue);
                            if (newNumber > data.getMaxValue()) {
                                // replace with old value!
                                newValue = oldValue;
                                MessageUtil.showInfoMessage("This data has a maximum value of " + data.getMaxValue() + " and your value is higher. Please correct the value.");
                            }
                        } catch (Exception err) {
                            // do nothing here, probably not numbers
                        }
                    }
                }
                // The possibly reverted value is stored, then the field is resized to its content.
                entity.setValue(newValue);
                idField.fit();
                reEvaluateErrorLabel(errorLabel);
            }
        });
        // The initial text is set before the formatter exists, so the stored value is shown even
        // when the filter would reject it.
        idField.setText((String) entity.getValue());
        PluginActionData dataObject = getDataFromValueObject(entity);
        if (dataObject != null) {
            if (dataObject instanceof PluginActionDataNumber) {
                // For integers the stored value becomes the formatter's starting value; an empty
                // or blank value starts at 0. The filter accepts an optional minus sign followed
                // by digits, so "", "-" and "42" pass and "4a" is rejected.
                if (((PluginActionDataNumber) dataObject).isInteger()) {
                    long defaultLong = 0L;
                    String storedValue = (String) entity.getValue();
                    if (!storedValue.trim().isEmpty()) {
                        defaultLong = Long.parseLong(storedValue);
                    }
                    idField.getTextFieldPart().setTextFormatter(new TextFormatter<Long>(new LongStringConverter(), defaultLong, change -> {
                        String newText = change.getControlNewText();
                        if (newText.matches("-?([0-9][0-9]*)?")) {
                            return change;
                        }
                        return null;
                    }));
                } else {
                    // NOT INTEGER NUMBER MODE
                    DecimalFormat format = new DecimalFormat("#.0");
                    DecimalFormatSymbols decimalSymbol = new DecimalFormatSymbols(Locale.getDefault());
                    decimalSymbol.setDecimalSeparator('.');
                    format.setDecimalFormatSymbols(decimalSymbol);
                    idField.getTextFieldPart().setTextFormatter(new TextFormatter<String>(c -> {
                        if (c.getControlNewText().isEmpty()) {
                            return c;
                        }
                        ParsePosition parsePosition = new ParsePosition(0);
                        Object object = format.parse(c.getControlNewText(), parsePosition);
                        if (object == null || parsePosition.getIndex() < c.getControlNewText().length()) {
                            return null;
                        } else {
                            return c;
                        }
                    }));
                }
            }
        }

        idContainer.getChildren().add(idField);
        idField.fit();
        HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));
        return idContainer;
    }

    /**
     * Builds a path field with a "..." button that opens a file chooser. The chosen absolute path
     * is written into both the field and the value.
     */
    private StackPane createFileSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        int radiusLeftTop = isFirst && !showDesc ? 10 : 0;
        int radiusLeftBottom = isFirst ? 10 : 0;
        int radiusRightTop = isLast && !showDesc ? 10 : 0;
        int radiusRightBottom = isLast ? 10 : 0;

        StackPane idContainer = new StackPane();
        idContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");
        // The definition for this value is assumed to be file data. Its extension list becomes a
        // "Supported files" filter; when the list is empty, all files are offered.
        PluginActionDataFile dataObject = (PluginActionDataFile) getDataFromValueObject(entity);
        TextFieldWithButton filePathController = new TextFieldWithButton(null, "...");
        filePathController.setButtonHandler(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open file");

                if (dataObject.getExtensions().size() > 0) {
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("Supported files", dataObject.getExtensions()));
                } else {
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("All files", "*.*"));
                }

                // if we have a last used path, set that as initial directory
                String lastUsedPath = Pref.get().getLastPathFileIo();
                // The last used file path from preferences is the starting directory only when it
                // is non-empty and still exists.
                if (!lastUsedPath.isEmpty()) {
                    File path = new File(lastUsedPath);
                    if (path.exists()) {
                        fileChooser.setInitialDirectory(path);
                    }
                }
                // A cancelled dialog returns null and leaves both the field and the value
                // unchanged.
                File chosenFile = fileChooser.showOpenDialog(null);
                if (chosenFile != null) {
                    if (filePathController != null) {
                        filePathController.setText(chosenFile.getAbsolutePath());
                    }
                    entity.setValue(chosenFile.getAbsolutePath());
                    reEvaluateErrorLabel(errorLabel);
                }
            }
        });
        filePathController.setColor(colorSecond, color);
        filePathController.setText((String) entity.getValue());
        filePathController.fit();
        idContainer.getChildren().add(filePathController);
        HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));
        return idContainer;
    }

    /**
     * Builds a path field with a "..." button that opens a directory chooser. It starts at the
     * last folder saved in preferences, or at a platform default when none is saved.
     */
    private StackPane createFolderSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        int radiusLeftTop = isFirst && !showDesc ? 10 : 0;
        int radiusLeftBottom = isFirst ? 10 : 0;
        int radiusRightTop = isLast && !showDesc ? 10 : 0;
        int radiusRightBottom = isLast ? 10 : 0;

        StackPane idContainer = new StackPane();
        idContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");
        PluginActionDataFolder dataObject = (PluginActionDataFolder) getDataFromValueObject(entity);
        String lastPath = Pref.get().getLastPathFolder();
        if (lastPath.isEmpty()) {
            if (OSUtils.isWindowsOs()) {
                lastPath = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\";
            } else {
                lastPath = "\\applications";
            }
        }
        // Copied into an effectively final variable so the anonymous handler can capture it.
        String startingPath = lastPath;
        TextFieldWithButton filePathController = new TextFieldWithButton(null, "...");
        filePathController.setButtonHandler(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                DirectoryChooser directoryChooser = new DirectoryChooser();
                File startFilePath = new File(startingPath);
                if (startFilePath.exists()) {
                    directoryChooser.setInitialDirectory(startFilePath);
                }
                directoryChooser.setTitle(Messages.getString("AddOpenFolderAction.open_folder_directory_title"));
                File selectedDirectory = directoryChooser.showDialog(null);

                if (selectedDirectory != null) {
                    filePathController.setText(selectedDirectory.getAbsolutePath());
                    // The parent of the chosen folder is saved, so the next chooser opens one
                    // level up. Choosing C:\a\b saves C:\a; a root folder saves nothing.
                    if (selectedDirectory.getParent() != null) {
                        Pref.get().setLastPathFolder(selectedDirectory.getParent());
                    }
                    entity.setValue(selectedDirectory.getAbsolutePath());
                }
            }
        });
        filePathController.setColor(colorSecond, color);
        filePathController.setText((String) entity.getValue());
        filePathController.fit();
        idContainer.getChildren().add(filePathController);
        HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));
        return idContainer;
    }

    /**
     * Builds a `ColorPicker` for a colour value. It converts between the stored RGBA hex string
     * and JavaFX colours via AWT colours.
     */
    private StackPane createColorSegment(boolean isFirst, boolean isLast, PluginActionValue entity, int topMargin, int bottomMargin, boolean showDesc) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        int radiusLeftTop = isFirst && !showDesc ? 10 : 0;
        int radiusLeftBottom = isFirst ? 10 : 0;
        int radiusRightTop = isLast && !showDesc ? 10 : 0;
        int radiusRightBottom = isLast ? 10 : 0;


        StackPane idContainer = new StackPane();
        idContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

        ColorPicker colorPicker = new ColorPicker();
        if (entity.getValue() != null) {
            String val = (String) entity.getValue();
            System.out.println("STORED COLOR: " + val);
            // Only stored strings longer than 8 characters are parsed; shorter or empty values
            // leave the picker at its default colour.
            if (val.length() > 8) {
                Color awtColor = ColorUtil.converHexWithAlphaToAwtColorCorrectOrder(val);
                // CONVERT FROM AWT COLOR TO JAVAFX COLOR
                javafx.scene.paint.Color javaFxColor = ColorUtil.convertAwtColorToJavaFXColor(awtColor);
                colorPicker.setValue(javaFxColor);
            }
        }
        // Each pick replaces the stored value with the new colour as an RGBA hex string, including
        // alpha.
        colorPicker.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // CONVERT FROM JAVAFX TO AWT COLOR
                Color awtColor = ColorUtil.convertFromJavaFXColor(colorPicker.getValue());
                entity.setValue(ColorUtil.colorWithAlphaToRgbaHex(awtColor));
                System.out.println("SAVE COLOR: " + (String) entity.getValue());
            }
        });
        colorPicker.setStyle("-fx-background-color: " + colorSecond + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0;" +
                "-fx-pref-height: 26px;");
        idContainer.getChildren().add(colorPicker);
        HBox.setMargin(idContainer, new Insets(topMargin, 0.0, bottomMargin, 0.0));
        return idContainer;
    }

    /**
     * Builds a label for plain text between tokens, using the same corner rules as the value
     * segments.
     */
    private Node createLabelSegment(boolean isFirst, boolean isLast, String segment, int topMargin, int bottomMargin, boolean showDesc) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());

        // top corners are only rounded when no description is shown above
        int radiusLeftTop = isFirst && !showDesc ? 10 : 0;
        int radiusLeftBottom = isFirst ? 10 : 0;
        int radiusRightTop = isLast && !showDesc ? 10 : 0;
        int radiusRightBottom = isLast ? 10 : 0;
        // Only the outer ends of the row get 20 pixels of padding, so inner labels sit flush
        // against neighbouring controls.
        int leftPadding = isFirst ? 20 : 0;
        int rightPadding = isLast ? 20 : 0;

        String style = "-fx-background-color: " + color + ";" +

                "-fx-background-radius: " + radiusLeftTop + " " + radiusRightTop + " " + radiusRightBottom + " " + radiusLeftBottom + ";" +
                " -fx-pref-height: 36px;" +
                "-fx-padding: 0 " + rightPadding + " 0 " + leftPadding + ";" +
                "-fx-text-fill: #ffffff;";

        Label ifPrefix = new Label(segment);
        ifPrefix.setStyle(style);
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        return ifPrefix;
    }

    /**
     * Same lookup as `getDataItemById`, keyed by the value's id; returns null when no definition
     * matches.
     */
    private PluginActionData getDataFromValueObject(PluginActionValue value) {
        for (PluginActionData dataObject : data) {
            if (dataObject.getId().equalsIgnoreCase(value.getId())) {
                return dataObject;
            }
        }
        return null;
    }

    /**
     * Called through `PubSub` when a choice list changes. Combo box items are changed inside
     * `Platform.runLater`, because JavaFX controls may only be modified on the FX application
     * thread.
     */
    @Subscribe
    public void OnChoiceListUpdate(StateAwareChangeChoiceListEvent event) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // An event for this instance, or one with a blank local id, replaces the items of
                // every remembered combo box whose id matches the event id ignoring case. The
                // selected value object is not changed.
                if (localId.equalsIgnoreCase(event.getLocalId()) || event.getLocalId().trim().isEmpty()) {
                    for (ComboBox<String> cb : choiceControls) {
                        if (cb.getId().equalsIgnoreCase(event.getId())) {
                            cb.getItems().clear();
                            cb.getItems().addAll(event.getList());
                        }
                    }
                }
            }
        });
    }

    /**
     * Called through `PubSub` to change number limits. It runs on the posting thread and touches
     * only data objects, not controls.
     */
    @Subscribe
    public void OnDataChange(PluginActionDataChangeMessage event) {
        // A blank instance id applies the change to every instance that has a number definition
        // with this id.
        if (localId.equalsIgnoreCase(event.getInstanceId()) || event.getInstanceId().trim().isEmpty()) {
            for (PluginActionData dataObj : data) {
                if (dataObj.getId().equalsIgnoreCase(event.getDataId())) {
                    // Only number definitions take limits; a matching definition of another kind
                    // is ignored.
                    if (dataObj instanceof PluginActionDataNumber) {
                        ((PluginActionDataNumber) dataObj).setMinValue(event.getMinValue());
                        ((PluginActionDataNumber) dataObj).setMaxValue(event.getMaxValue());
                    }
                }
            }
        }
    }

    /**
     * Validity here checks whether upgrade state 1 has been used, while `doAction` checks whether
     * it is active, so an action can pass this check and still refuse to run.
     */
    @Override
    public boolean isValid() {
        if (!Api.deviceConnected.getUpgradeState(1).hasBeenUsed()) {
            return false;
        }

        return super.isValid();
    }

    /**
     * Gives the upgrade message under the same condition as `isValid`, otherwise the base class
     * message.
     */
    @Override
    public String getInvalidMessage() {
        if (!Api.deviceConnected.getUpgradeState(1).hasBeenUsed()) {
            return Messages.getString("Logic.need_pro_upgrade_to_use_plugin_system");
        }
        return super.getInvalidMessage();
    }

    /**
     * Forces connector behaviour: `doAction` refuses to run, and `processConnectorValue` forwards
     * values.
     */
    public void setIsConnector() {
        type = TYPE_CONNECTOR;
    }
}
