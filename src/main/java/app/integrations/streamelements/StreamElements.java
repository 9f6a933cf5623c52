/*
 * Gives the rest of the program one shared entry point for driving StreamElements OBS.Live. Each
 * public method turns an action into a StreamElementsMessage, converts it to text and hands it to
 * a background communication thread, which writes it to the pipe. The first call to get() builds
 * the single instance, and the constructor starts that thread at once, so the connection attempt
 * begins as soon as any caller asks for the object. Methods return immediately, and whether a
 * message is delivered depends on the thread's pipe at that moment.
 */
package app.integrations.streamelements;

import java.io.RandomAccessFile;

import org.json.JSONObject;

public class StreamElements {

    /**
     * Created lazily by get() and holds the only instance.
     */
    private static StreamElements instance;

    /**
     * Owns the pipe connection. Every action method writes through its sendMessage, which drops
     * the message with a logged error when no pipe is open.
     */
    private StreamElementsCommunicationThread thread;

    private RandomAccessFile pipe;

    private StreamElements(){
        load();
    }

    private void load(){
        thread = new StreamElementsCommunicationThread();
        thread.start();
    }

    /**
     * Checks instance twice, before and inside the class lock, so concurrent first callers create
     * only one instance and later callers skip the lock.
     */
    public static StreamElements get(){
        if (instance == null){
            synchronized (StreamElements.class) {
                if (instance == null) instance = new StreamElements();
            }
        }
        return instance;
    }

    /**
     * Type selects the alert command: 1 mute on, 2 mute off, 3 pause on, 4 pause off, 5 skip. Any
     * other value sends nothing.
     */
    public void doAlertAction(int type){
        switch (type){
            case 1:
                thread.sendMessage(new StreamElementsMessage("alerts-mute-on").toString());
                break;
            case 2:
                thread.sendMessage(new StreamElementsMessage("alerts-mute-off").toString());
                break;
            case 3:
                thread.sendMessage(new StreamElementsMessage("alerts-pause-on").toString());
                break;
            case 4:
                thread.sendMessage(new StreamElementsMessage("alerts-pause-off").toString());
                break;
            case 5:
                thread.sendMessage(new StreamElementsMessage("alerts-skip").toString());
                break;
        }
    }

    public void emptyCup(){
        thread.sendMessage(new StreamElementsMessage("cup-empty").toString());
    }

    /*
    region MEDIA REQUEST ACTIONS
     */

    public void doMediaOnOffRequestAction(int option){
        // Option 1 turns media requests on and 2 turns them off, while other values are ignored.
        // The other media toggles below follow the same 1/2 convention.
        switch (option){
            case 1:
                thread.sendMessage(new StreamElementsMessage("media-request-on").toString());
                break;
            case 2:
                thread.sendMessage(new StreamElementsMessage("media-request-off").toString());
                break;
        }
    }

    public void doMediaPauseRequestAction(int option){
        switch (option){
            case 1:
                thread.sendMessage(new StreamElementsMessage("media-request-pause-on").toString());
                break;
            case 2:
                thread.sendMessage(new StreamElementsMessage("media-request-pause-off").toString());
                break;
        }
    }

    public void doMediaRequestMuteAction(int option){
        switch (option){
            case 1:
                thread.sendMessage(new StreamElementsMessage("media-request-mute-on").toString());
                break;
            case 2:
                thread.sendMessage(new StreamElementsMessage("media-request-mute-off").toString());
                break;
        }
    }

    public void doMediaRequestWidgetVisibilityAction(int option){
        switch (option){
            case 1:
                thread.sendMessage(new StreamElementsMessage("media-request-widget-on").toString());
                break;
            case 2:
                thread.sendMessage(new StreamElementsMessage("media-request-widget-off").toString());
                break;
        }
    }

    public void doMediaRequestVideoOnOffAction(int option){
        switch (option){
            case 1:
                thread.sendMessage(new StreamElementsMessage("media-request-video-on").toString());
                break;
            case 2:
                thread.sendMessage(new StreamElementsMessage("media-request-video-off").toString());
                break;
        }
    }

    public void doNextMediaRequestItem(){
        thread.sendMessage(new StreamElementsMessage("media-request-next-item").toString());
    }

    public void doPreviousMediaRequestItem(){
        thread.sendMessage(new StreamElementsMessage("media-request-prev-item").toString());
    }

    /*
    region OVERLAYS RELOAD ACTION
     */

    public void reloadOverlays(){
        thread.sendMessage(new StreamElementsMessage("overlays-reload").toString());
    }

    /*
    region KAPPAGEN ACTION
     */

    public void doKappaGenAction(int option){
        // The option is passed through unchanged as the value field, and no range is checked here.
        JSONObject data = new JSONObject();
        data.put("value", option);
        thread.sendMessage(new StreamElementsMessage("kappagen", data).toString());
    }

    /*
    region MEDIA REQUEST VOLUME ACTIONS
     */

    public void doSetVolumeAction(int val){
        // Sends val as given as an absolute volume level, with auto_unmute always true.
        JSONObject data = new JSONObject();
        data.put("value", val);
        data.put("auto_unmute", true);
        thread.sendMessage(new StreamElementsMessage("media-request-set-volume-level-percent", data).toString());
    }

    public void doChangeVolumeAction(int val){
        JSONObject data = new JSONObject();
        data.put("auto_unmute", true);
        // The sign picks the direction and the magnitude becomes the step: 5 sends nudge up with
        // step 5, -3 sends nudge down with step 3, and 0 falls to the down branch with step 0.
        if (val > 0){
            data.put("step", Math.abs(val));
            thread.sendMessage(new StreamElementsMessage("media-request-nudge-volume-up", data).toString());
        }
        else{
            data.put("step", Math.abs(val));
            thread.sendMessage(new StreamElementsMessage("media-request-nudge-volume-down", data).toString());
        }
    }
}
