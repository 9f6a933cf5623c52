/*
 * Empty event type; only its class routes it to subscribers such as TemplatesScreen.
 */
package app.mainscreen.views.templates.msg;

public class FlowTemplateRemovedMsg {}
