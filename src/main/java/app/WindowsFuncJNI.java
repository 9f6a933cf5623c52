/*
 * Declares native methods backed by a library that the static initializer loads when the class is
 * first initialized, so a missing library fails there rather than at a call.
 */
package app;

public class WindowsFuncJNI
{
    static{System.loadLibrary("TouchPortalLib2");}
    public native void doMediaVolumeUp();
    public native void doMediaVolumeUpPress();
    public native void doMediaVolumeUpRelease();
    public native void doMediaVolumeDown();
    public native void doMediaVolumeDownPress();
    public native void doMediaVolumeDownRelease();
    public native void doMediaVolumeMute();
    public native void doMediaNextTrack();
    public native void doMediaPreviousTrack();
    public native void doMediaStop();
    public native void doMediaPlayPause();
    public native void doComputerSleep();
    /**
     * Java bytes are signed, so codes above 127 must be passed as negative values.
     */
    public native void doKeyPressUp(byte vk);
    public native void doKeyPressDown(byte vk);
    public native void doRawKeyPressUpV2(int vk, int sc);
    public native void doRawKeyPressDownV2(int vk, int sc);
}
