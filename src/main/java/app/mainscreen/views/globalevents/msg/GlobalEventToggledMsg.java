/*
 * Declares an empty class with no fields or behaviour, so only its type carries meaning.
 */
package app.mainscreen.views.globalevents.msg;

public class GlobalEventToggledMsg {}
