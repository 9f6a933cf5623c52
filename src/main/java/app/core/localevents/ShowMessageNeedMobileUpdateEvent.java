/*
 * Declares an empty class with no fields or methods.
 */
package app.core.localevents;

public class ShowMessageNeedMobileUpdateEvent {

}
