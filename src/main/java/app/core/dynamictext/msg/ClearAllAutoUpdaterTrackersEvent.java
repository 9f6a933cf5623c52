package app.core.dynamictext.msg;

/**
 * Stops the automatic title updates of every button, posted before a page is (re)loaded on the device.
 */
public class ClearAllAutoUpdaterTrackersEvent {}
