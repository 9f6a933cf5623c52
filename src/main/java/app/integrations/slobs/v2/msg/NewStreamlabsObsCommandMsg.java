package app.integrations.slobs.v2.msg;

/**
 * A raw command line for Streamlabs OBS.
 */
public class NewStreamlabsObsCommandMsg {

    public String msg;

    public NewStreamlabsObsCommandMsg(String msg) {
        this.msg = msg;
    }
}
