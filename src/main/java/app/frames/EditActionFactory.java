/*
 * Maps an action to the dialog that edits it and opens that dialog modally over a parent. The
 * dialog class comes from the action's EDIT_WINDOW_CLASS info when that holds a Class; otherwise
 * it comes from a fixed table keyed by the action's exact runtime class. The dialog is built by
 * reflection through its (Stage, Object[]) constructor, filled through a matching setData method,
 * then owned by the parent and shown. Each failure along the way is logged, and no dialog opens.
 */
package app.frames;

import app.categories.http.actions.HttpGetAction;
import app.categories.http.actions.HttpPostAction;
import app.categories.http.actions.HttpPutAction;
import app.categories.http.stages.AddHttpGetActionStage;
import app.categories.http.stages.AddHttpPostActionStage;
import app.categories.http.stages.AddHttpPutActionStage;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.KeyPressAction;
import app.categories.input.actions.KeyPressActionV2;
import app.categories.input.actions.MouseClickAction;
import app.categories.input.stages.AddHoldKeyPressActionStage;
import app.categories.input.stages.AddKeyPressActionStage;
import app.categories.input.stages.AddKeyPressActionV2Stage;
import app.categories.input.stages.AddMouseClickActionStage;
import app.categories.media.AddPlayAudioActionStage;
import app.categories.media.actions.PlayAudioFileAction;
import app.categories.run.AddOpenFolderActionStage;
import app.categories.run.AddRunPowershellScriptStage;
import app.categories.run.OpenFolderAction;
import app.categories.run.RunPowershellScriptAction;
import app.categories.visuals.AddChangeButtonVisualsStage;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.integrations.hue.actions.HueChangeBrightnessAction;
import app.integrations.hue.actions.HueLightOnOffAction;
import app.integrations.hue.actions.HueLightSetColorAction;
import app.integrations.hue.actions.HueSetAlertAction;
import app.integrations.hue.actions.HueSetEffectAction;
import app.integrations.hue.stage.AddHueAlertActionStage;
import app.integrations.hue.stage.AddHueChangeBrightnessActionStage;
import app.integrations.hue.stage.AddHueEffectActionStage;
import app.integrations.hue.stage.AddHueLightSetColorActionStage;
import app.integrations.hue.stage.AddHueSourceOnOffActionStage;
import app.integrations.obs.stages.AddObsCpuEventStage;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.twitter.AddTwitterTweetStage;
import app.integrations.twitter.TwitterTweetAction;
import app.sdk.PluginAction;
import app.sdk.stages.PluginEditStage;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Opens the edit dialog of an action that is edited in a dialog: the (Stage, Object[]) stage that
 * made the action, filled with the action by its setData. New-style actions name their stage
 * in their info (BaseAction.EDIT_WINDOW_CLASS); the older ones are listed here.
 */
public class EditActionFactory {

	/**
	 * Keys are matched with getClass(), so a subclass of a listed action finds no entry.
	 */
	private static final Map<Class<?>, Class<?>> EDIT_STAGES = new HashMap<>();

	static {
		EDIT_STAGES.put(HttpGetAction.class, AddHttpGetActionStage.class);
		EDIT_STAGES.put(HttpPostAction.class, AddHttpPostActionStage.class);
		EDIT_STAGES.put(HttpPutAction.class, AddHttpPutActionStage.class);
		EDIT_STAGES.put(PlayAudioFileAction.class, AddPlayAudioActionStage.class);
		EDIT_STAGES.put(KeyPressAction.class, AddKeyPressActionStage.class);
		EDIT_STAGES.put(KeyPressActionV2.class, AddKeyPressActionV2Stage.class);
		EDIT_STAGES.put(HoldKeyPressAction.class, AddHoldKeyPressActionStage.class);
		EDIT_STAGES.put(MouseClickAction.class, AddMouseClickActionStage.class);
		EDIT_STAGES.put(OpenFolderAction.class, AddOpenFolderActionStage.class);
		EDIT_STAGES.put(RunPowershellScriptAction.class, AddRunPowershellScriptStage.class);
		EDIT_STAGES.put(ChangeButtonVisualsAction.class, AddChangeButtonVisualsStage.class);
		EDIT_STAGES.put(OnObsCPUToTextEvent.class, AddObsCpuEventStage.class);
		EDIT_STAGES.put(HueLightOnOffAction.class, AddHueSourceOnOffActionStage.class);
		EDIT_STAGES.put(HueLightSetColorAction.class, AddHueLightSetColorActionStage.class);
		EDIT_STAGES.put(HueSetAlertAction.class, AddHueAlertActionStage.class);
		EDIT_STAGES.put(HueSetEffectAction.class, AddHueEffectActionStage.class);
		EDIT_STAGES.put(HueChangeBrightnessAction.class, AddHueChangeBrightnessActionStage.class);
		EDIT_STAGES.put(TwitterTweetAction.class, AddTwitterTweetStage.class);
		EDIT_STAGES.put(PluginAction.class, PluginEditStage.class);
	}

	/**
	 * Used only through its static method.
	 */
	private EditActionFactory() {
	}

	/** Opens the action's edit dialog over the parent stage; actions that are not edited in a dialog are left alone. */
	public static void show(BaseAction action, Stage parent) {
		// Null and non-editable actions return silently, without a log line.
		if (action == null || !action.isEditable()) {
			return;
		}
		Object infoClass = action.getInfo(BaseAction.EDIT_WINDOW_CLASS);
		// The info value wins over the table; an info value that is not a Class, null included,
		// falls back to the table.
		Class<?> stageClass = infoClass instanceof Class ? (Class<?>) infoClass : EDIT_STAGES.get(action.getClass());
		if (stageClass == null) {
			Logger.get().log("Edit Action", "No edit dialog for " + action.getClass().getSimpleName());
			return;
		}

		try {
			// The action is passed as the only element of the Object[] argument and again below
			// through setData. A class that is not a Stage fails the cast and lands in the catch
			// below.
			Stage stage = (Stage) stageClass.getConstructor(Stage.class, Object[].class).newInstance(parent, new Object[] { action });
			// getMethods lists only public methods, inherited ones included, in no set order. The
			// first setData whose single parameter type accepts this action is invoked, and the
			// search stops there. A stage with no such method is shown as its constructor built
			// it.
			for (Method method : stageClass.getMethods()) {
				if (method.getName().equals("setData") && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(action)) {
					method.invoke(stage, action);
					break;
				}
			}
			// Owner and modality are set before show, as JavaFX requires; WINDOW_MODAL blocks
			// input to the parent window only.
			stage.initOwner(parent);
			stage.initModality(Modality.WINDOW_MODAL);
			stage.show();
		} catch (Exception e) {
			Logger.get().logError("Edit Action", "Could not open the edit window of " + action.getClass().getSimpleName() + ": " + e);
		}
	}
}
