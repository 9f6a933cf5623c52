/*
 * Keeps scene lists for two streaming integrations in one lazily created shared instance, which
 * registers itself on the PubSub event bus when built. A TP001 event from XSplit replaces both the
 * scene list and the matching list of names. The getters hand out the lists themselves, not
 * copies.
 */
package app.core.api;

import app.integrations.slobs.SlobsDataObject;
import app.integrations.xsplit.XSplitScene;
import app.integrations.xsplit.msg.XSplitMessageReceivedEvent;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

public class DataStore {

    private static DataStore instance;
    private ArrayList<SlobsDataObject> slobsScenes = new ArrayList<>();
    private ArrayList<String> slobsScenesStrings =  new ArrayList<>();
    private ArrayList<XSplitScene> xsplitScenes = new ArrayList<>();
    private ArrayList<String> xsplitScenesNames = new ArrayList<>();

    private DataStore(){
        // Because registration happens here, events posted before the first getInstance call never
        // reach this object.
        PubSub.get().register(this);
    }

    public static DataStore getInstance() {

        if (instance == null) {
            synchronized (DataStore.class) {
                if (instance == null) {
                    instance = new DataStore();
                }
            }
        }
        return instance;

    }


    /**
     * The bus calls this for each XSplitMessageReceivedEvent; every message is logged, but only
     * TP001 changes state.
     */
    @Subscribe
    public void onXSplitMessage(XSplitMessageReceivedEvent messageReceivedEvent) {
        System.out.println("PubSub event received: " + messageReceivedEvent.getMessageType() + " - " + messageReceivedEvent.getMessageBody());

        if ( messageReceivedEvent.getMessageType().equals("TP001") ) {
            String msgBody = messageReceivedEvent.getMessageBody();
            // The split uses the literal marker "(tp2)", so "A(tp2)B" gives two scenes; an empty
            // body still gives one empty segment.
            String[] rawscenes = msgBody.split("\\(tp2\\)");

            // Both lists are cleared and refilled together so that index i of the names list
            // matches index i of the scene list.
            xsplitScenes.clear();
            xsplitScenesNames.clear();
            for ( String rawscene : rawscenes ) {
                XSplitScene scene = new XSplitScene(rawscene);
                xsplitScenes.add(scene);
                xsplitScenesNames.add(scene.getName());
            }

        }

    }



    public ArrayList<SlobsDataObject> getSlobsScenes() {
        return slobsScenes;
    }

    public ArrayList<String> getSlobsScenesStrings() {
        return slobsScenesStrings;
    }


    public ArrayList<XSplitScene> getXsplitScenes() {
        return xsplitScenes;
    }

    /**
     * Returns the first scene whose name matches ignoring case, or null when none matches.
     */
    public XSplitScene getXsplitSceneByName(String sceneName) {
        if ( xsplitScenes != null ) {
            for ( XSplitScene scene : xsplitScenes ) {
                if ( scene.getName().equalsIgnoreCase(sceneName) ) {
                    return scene;
                }
            }
        }

        return null;
    }

    public ArrayList<String> getXsplitScenesNames() {
        return xsplitScenesNames;
    }



}
