/*
 * Declares an empty class with no fields or methods, so its instances carry no data.
 */
package app.mainscreen.views.customstates.msg;

public class GlobalStateRemovedMsg {

}
