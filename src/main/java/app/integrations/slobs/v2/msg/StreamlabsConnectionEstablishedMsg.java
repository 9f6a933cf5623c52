package app.integrations.slobs.v2.msg;

/**
 * Posted when the connection with Streamlabs OBS is made.
 */
public class StreamlabsConnectionEstablishedMsg {

    public StreamlabsConnectionEstablishedMsg() {
    }
}
