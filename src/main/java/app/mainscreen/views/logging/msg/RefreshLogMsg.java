/*
 * Message with no fields or methods; its type alone tells receivers what happened.
 */
package app.mainscreen.views.logging.msg;

public class RefreshLogMsg {
}
