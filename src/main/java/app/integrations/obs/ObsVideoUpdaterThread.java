/*
 * Polls OBS for a scaled image of one source at a fixed interval and sends each matching image to
 * one button as an updateButtonBg64 package. run registers the thread on PubSub, then loops on
 * updateVideo and sleep. Images come back through onObsSourceOutputImageAvailable, which filters
 * them by source name. When built with the current-scene or preview-scene label, the source name
 * follows state change events. kill stops the loop and unregisters.
 */
package app.integrations.obs;

import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.states.localevents.StateChangeEvent;
import app.frames.Messages;
import app.integrations.obs.msg.ObsSourceOutputImageAvailable;
import app.integrations.obs.v2.Obs;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import org.json.JSONObject;

public class ObsVideoUpdaterThread extends Thread {
	private static final int QUALITY_HIGH = 3;
	private static final int QUALITY_MEDIUM = 2;
	private static final int QUALITY_LOW = 1;
	private String sourceName = "";
	private long interval = 1000;
	private boolean isRunning = true;
	private int gridIndexX;
	private int gridIndexY;
	private int outputX = 228;
	private int outputY = 128;
	private boolean isCurrentScene = false;
	private boolean isCurrentPreviewScene = false;
	
	private JSONObject changeObject = new JSONObject();
	
	public ObsVideoUpdaterThread( long interval , String sourcename , int x , int y , String pagename , String quality ) {
		this.interval = interval;
		this.sourceName = sourcename;
		
		gridIndexX = x;
		gridIndexY = y;
		
		
		// The label is replaced by the scene name now held in StateStore, and the flag lets
		// onStateChangeEvent keep that name current later.
		if( sourcename.equalsIgnoreCase( Messages.getString( "OnSourceOutputToIconEvent.current_scene" ) ) ) {
			//Store the source name of the current scene
			isCurrentScene = true;
			sourceName = StateStore.getInstance().getStringState( "STATE_ID_ON_OBS_SCENE_CHANGED" );
		}
		if( sourcename.equalsIgnoreCase( Messages.getString( "OnSourceOutputToIconEvent.current_preview_scene" ) ) ) {
			//Store the source name of the preview scene
			isCurrentPreviewScene = true;
			sourceName = StateStore.getInstance().getStringState( "STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED" );
		}
		
		// Case is ignored, so "High" gives 336x189; "low" and any unknown label give 128x72.
		if( quality.equalsIgnoreCase("high") ) {
			//Output size for quality high
			outputX = 336;
			outputY = 189;
		}else if( quality.equalsIgnoreCase("medium") ){
			//Output size for quality medium
			outputX = 228;
			outputY = 128;
		}else {
			//Output size for quality low
			outputX = 128;
			outputY = 72;
		}
		
		// The package is built once and reused, and each image event only overwrites btnIcon64 on
		// this same object.
		this.changeObject.put( "type" , "updateButtonBg64" );
		this.changeObject.put( "btnX" , gridIndexX );
		this.changeObject.put( "btnY" , gridIndexY );
		this.changeObject.put( "pageTitle" , pagename );
	}
	

	@Override
	public void run() {
		// Registration happens on the new thread, so image and state events are only handled after
		// start.
		PubSub.get().register(this);
		// The flag is checked once per pass, so after kill the current updateVideo call and sleep
		// still finish.
		while( isRunning ) {
			Obs.get().updateVideo( sourceName, outputX , outputY );
			Tools.sleep( interval );
		}
	}
	
	public void kill() {
		isRunning = false;
		PubSub.get().unregister(this);
	}
	
	/**
	 * Event to process Thumbnail
	 * @param event
	 */
	@Subscribe
	public void onObsSourceOutputImageAvailable( ObsSourceOutputImageAvailable event) {
		//check if source is same
		if( event.getSource().equalsIgnoreCase( sourceName ) ) {
			//Update on the button given
			DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread( null );
			changeObject.put( "btnIcon64" , event.getImg() );
			updateThread.addPackage( changeObject );
			updateThread.start();
			
		}
	}
	
	@Subscribe
	public void onStateChangeEvent( StateChangeEvent event ) {
		// Only the state id that fits the mode chosen in the constructor changes sourceName; a
		// thread for a fixed source ignores every state event.
		if( 
				(isCurrentScene && event.getId().equalsIgnoreCase( "STATE_ID_ON_OBS_SCENE_CHANGED" ) )
				||
				(isCurrentPreviewScene && event.getId().equalsIgnoreCase( "STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED" ) )
		) {
			//Update source name to correct one
			sourceName = event.getStringValue();
		}
	}

}
