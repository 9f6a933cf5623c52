/*
 * Empty parameter type for BaseAction.getActionLayout(ActionRendererInfo); it declares no fields.
 */
package app.core.api.actions;

public class ActionRendererInfo {

}
