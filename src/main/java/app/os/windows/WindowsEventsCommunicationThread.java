/*
 * Runs a background loop that launches a native services executable and connects to two Windows
 * named pipes, one read and one written. Incoming lines become application calls and event-bus
 * posts. The constructor registers with PubSub so the @Subscribe handlers can turn bus messages
 * into short text commands on the outgoing pipe. run starts the process, connects the pipes, then
 * reads lines until stopRunning or a Stream Closed error clears isRunning, reconnecting whenever
 * the reader is null or reaches end of stream. On exit killGracefully unregisters, closes both
 * pipes and kills the process.
 */
package app.os.windows;

import app.categories.input.msg.MouseClickEventMessage;
import app.categories.input.msg.RequestMouseLocation;
import app.categories.input.msg.WindowsEventNewMouseLocationMessage;
import app.core.audio.WindowsAudioApi;
import app.core.audio.msg.IncVolumeWindowsAudioSourceMsg;
import app.core.audio.msg.SetVolumeWindowsAudioSourceMsg;
import app.core.audio.msg.ToggleMuteWindowsAudioSourceMsg;
import app.core.localevents.AppIsClosingMessage;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.update.AppUpdater;
import app.utils.AsyncStreamProcessing;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowsEventsCommunicationThread extends Thread {
	
	/**
	 * The loop reads this flag on every pass and stopRunning clears it from another thread, so an
	 * atomic holder makes the change visible to the loop.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(true);
	/**
	 * Kept so startBackgroundProcess doesn't launch a second copy while one is alive, and so
	 * killGracefully can kill it.
	 */
	private Process serviceProcess;
	/**
	 * Reader pipe. It is set to null after a read error or a failed setup so the loop knows to
	 * reconnect.
	 */
	RandomAccessFile pipe;
	RandomAccessFile pipeWriter;
	
	public WindowsEventsCommunicationThread() {
		PubSub.get().register(this);
	}
	
	public boolean isRunning(){
		return isRunning.get();
	}
	
	public void run(){
		startBackgroundProcess();
		setupStreams(true);
		// Each pass reads at most one line, and the 1 ms sleep at the end keeps the loop from
		// spinning when the reader is missing.
		while (isRunning.get()) {
			if(pipe != null){
				try {
					String incoming = pipe.readLine();
					// A null line means end of stream: wait 2 s, then reconnect both pipes.
					// handleMessage returns at once on the null that follows.
					if(incoming == null){
						try {
							this.sleep(2000);
							setupStreams(false);
						} catch (InterruptedException e) {
						}
					}
					handleMessage(incoming);
				} catch (IOException e) {
					// A read error whose message contains Stream Closed ends the loop. Any other
					// error closes the reader, nulls it and pauses 1 s so the next pass
					// reconnects.
					if(e.getMessage() != null && e.getMessage().contains("Stream Closed")){
						// Program is ending?
						isRunning.set(false);
					}else{
						System.out.println("Windows Events - Incoming: Error: " + e.getMessage());
						try {
							pipe.close();
						} catch (IOException e1) {
						}
						pipe = null;// the run loop sets the streams up again
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}else{
				setupStreams(false);
			}
			try {
				this.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		killGracefully();
	}
	
	/**
	 * Prefixes are tested with contains in this order and the first match wins. The first five
	 * characters are then dropped as the prefix, so 0103-120x45 gives 120x45. Lines with no known
	 * prefix are logged as errors.
	 */
	private void handleMessage(String msg) {
		if(msg == null){return;}
		if(msg.contains("0001-")){// List window
			PageManager.get().tryAutoChangePage(msg.substring("0001-".length()));
		}else if(msg.contains("0101-")){// Audio out list
			WindowsAudioApi.get().parseWindowsAudioSourcesOut(msg.substring("0101-".length()));
		}else if(msg.contains("0102-")){// Audio in list
			WindowsAudioApi.get().parseWindowsAudioSourcesIn(msg.substring("0102-".length()));
		}else if(msg.contains("0103-")){// mouse location
			processNewMouseLocation(msg.substring("0103-".length()));
		}else if(msg.contains("0201-")){// volume changed
			processVolumeChange(msg.substring("0201-".length()));
		}else{
			Logger.get().logError("Services", "Unknown communication: " + msg);
		}
	}
	
	/**
	 * Expects JSON with a string id and a numeric vol, so {"id":"abc","vol":0.5} updates source
	 * abc to 0.5. A missing key or bad JSON is printed to stderr and the message is dropped.
	 */
	private void processVolumeChange(String substring) {
		try{
			JSONObject json = new JSONObject(substring);
			WindowsAudioApi.get().updateConnectorBySourceId(json.getString("id"), json.getDouble("vol"));
		}catch(JSONException e){
			System.err.println("Cannot parse volume change: " + substring);
		}
	}
	
	/**
	 * Expects two integers joined by x, so 120x45 posts the location (120, 45). A wrong number of
	 * parts or a non-numeric part returns without posting.
	 */
	private void processNewMouseLocation(String data) {
		String[] pos = data.split("x");
		if(pos.length != 2){return;}
		int x = -1;
		int y = -1;
		try{
			x = Integer.parseInt(pos[0]);
		}catch(Exception e){return;}
		try{
			y = Integer.parseInt(pos[1]);
		}catch(Exception e){return;}
		PubSub.get().post(new WindowsEventNewMouseLocationMessage(x, y));
	}

	/**
	 * Doesn't start the process while an update is in progress or while the previous process is
	 * still alive.
	 */
	private void startBackgroundProcess(){
		if(AppUpdater.get().isUpdating()){
			Logger.get().log("Services", "Touch Portal is updating, restarting services is delayed...");
			return;
		}
		if(serviceProcess != null && serviceProcess.isAlive()){
			return;
		}
		try{
			// Looks for the executable under app in the working directory first, then in the
			// working directory itself. If exec fails, the error is logged and the loop keeps
			// trying the pipes.
			String path = new File("").getAbsolutePath();
			File servicesFile = new File(path + File.separator + "app" + File.separator + "TouchPortalServices.exe");
			if(!servicesFile.exists()){
				servicesFile = new File(path + File.separator + "TouchPortalServices.exe");
			}
			
			Logger.get().log("Services", "Starting Touch Portal services at " + servicesFile.getAbsolutePath());
			serviceProcess = Runtime.getRuntime().exec(new String[]{servicesFile.getAbsolutePath()}, null, null);
			// Each output stream of the child is drained on its own thread, so the child can't
			// block on a full output buffer, and its output goes to the log.
			new AsyncStreamProcessing(serviceProcess.getInputStream(), "LOG", "Services").start();
			new AsyncStreamProcessing(serviceProcess.getErrorStream(), "ERROR", "Services").start();
		}catch(Exception e){
			Logger.get().logError("Services", "Could not start the Touch Portal services... Some actions may be non-responding because of this...");
		}
	}
	
	/**
	 * Tries both pipes, then retries each failed one once after 1 s. With both open it sends the
	 * two list requests. Otherwise it starts the process if needed, waits 1 s and closes the
	 * reader, so the run loop calls back here on its next pass.
	 */
	private void setupStreams(boolean isFirstTry){
		boolean isIncomingConnected = connectIncomingPipe();
		boolean isOutGoingConnected = connectOutGoingPipe();
		
		// Logged only on the first call and only when neither pipe opened.
		if(isFirstTry && !isIncomingConnected && !isOutGoingConnected){
			Logger.get().log("Services", "No services running yet, starting services...");
		}
		
		if(!isIncomingConnected){
			try{
				this.sleep(1000);
			}catch(InterruptedException e){}
			isIncomingConnected = connectIncomingPipe();
		}
		
		if(!isOutGoingConnected){
			try{
				this.sleep(1000);
			}catch(InterruptedException e){}
			isOutGoingConnected = connectOutGoingPipe();
		}
		
		if(isOutGoingConnected && isIncomingConnected){
			if(pipeWriter != null){
				try {
					Logger.get().log("Services", "Initial setup calls...");
					pipeWriter.write("listWindowsSourceOut".getBytes());// start sending Audio output events
					pipeWriter.write("listWindowsSourceIn".getBytes());// start sending Audio input events
				} catch (IOException e) {
					Logger.get().logError("Services", "Could not exit and close the windows services: " + e.getMessage());
				}
			}
		}else{
			Logger.get().log("Services", "No two communication possible, retrying...");
			startBackgroundProcess();
			try{
				this.sleep(1000);
			}catch(InterruptedException e){
				isOutGoingConnected = connectOutGoingPipe();
			}
			if(pipe != null){
				try {
					pipe.close();
				} catch (IOException e) {
				}
				pipe = null;// the run loop retries while the thread is running
			}
		}
	}
	
	/**
	 * Opening a named pipe through RandomAccessFile throws FileNotFoundException when it can't be
	 * opened, which is reported as false.
	 */
	private boolean connectIncomingPipe(){
		try {
			pipe = new RandomAccessFile("\\\\\\\\.\\\\pipe\\\\TouchPortal", "rw");
		} catch (FileNotFoundException e) {
			return false;
		}
		return true;
	}

	private boolean connectOutGoingPipe(){
		try {
			pipeWriter = new RandomAccessFile("\\\\\\\\.\\\\pipe\\\\TPWrite", "rw");
		} catch (FileNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Runs once after the loop ends. Close errors are logged and don't stop the later steps, and
	 * waitFor makes sure the process has exited before the final log line.
	 */
	private void killGracefully(){
		PubSub.get().unregister(this);
		if(pipe != null){
			try {
				pipe.close();
			} catch (IOException e) {
				Logger.get().logError("Services", "Could not exit and close the windows services: (reader)" + e.getMessage());
			}
		}
		if(pipeWriter != null){
			try {
				pipeWriter.close();
			} catch (IOException e) {
				Logger.get().logError("Services", "Could not exit and close the windows services (writer): " + e.getMessage());
			}
		}
		if(serviceProcess != null){
			try{
				serviceProcess.destroyForcibly();
				serviceProcess.waitFor();
			}catch(Exception e){}
		}
		Logger.get().log("Services", "Closed the windows services...");
	}

	/**
	 * Only clears the flag. The loop sees it at its next check, which may come after a blocking
	 * readLine returns.
	 */
	public void stopRunning() {
		isRunning.set(false);
	}
	
	// EVENTS
	@Subscribe
	public void onToggleMuteWindowsAudioSourceMsg(ToggleMuteWindowsAudioSourceMsg message) {
		if(pipeWriter != null){
			try{
				// The three fields are joined with no separator after muteAudio:, so their lengths
				// decide where each one starts.
				String data = "muteAudio:" + message.getSourceType() + message.getMuteType() + message.getSourceId();
				pipeWriter.write(data.getBytes());
			}catch(IOException e){
				Logger.get().logError("Services", "Could write request to the Touch Portal windows services: " + e.getMessage());
			}
		}
	}

	@Subscribe
	public void onSetVolumeWindowsAudioSourceMsg(SetVolumeWindowsAudioSourceMsg message) {
		if(pipeWriter != null){
			try{
				// Left-pads the volume text with zeros to at least three characters, so a value
				// shown as 7 becomes 007.
				String volume = message.getVolume() + "";
				while(volume.length() < 3){
					volume = "0" + volume;
				}
				String data = "volAudio:" + message.getSourceType() + volume + message.getSourceId();
				pipeWriter.write(data.getBytes());
			}catch(IOException e){
				Logger.get().logError("Services", "Could write request to the Touch Portal windows services: " + e.getMessage());
			}
		}
	}
	
	@Subscribe
	public void onIncVolumeWindowsAudioSourceMsg(IncVolumeWindowsAudioSourceMsg message) {
		if(pipeWriter != null){
			try{
				String volume = message.getVolumeInc() + "";
				// A positive value is zero-padded, so 5 becomes 005. For a negative value the
				// minus sign is removed and -0 is prepended until the text is three characters
				// long, so -5 becomes -05 and -50 stays -50. Zero sends 000.
				if(message.getVolumeInc() != 0){
					if(message.getVolumeInc() > 0){
						while(volume.length() < 3){
							volume = "0" + volume;
						}
					}else{
						while(volume.length() < 3){
							volume = volume.replace("-", "");
							volume = "-0" + volume;
						}
					}
				}else{
					volume = "000";
				}
				String data = "incVolAudio:" + message.getSourceType() + volume + message.getSourceId();
				pipeWriter.write(data.getBytes());
			}catch(IOException e){
				Logger.get().logError("Services", "Could write request to the Touch Portal windows services: " + e.getMessage());
			}
		}
	}

	@Subscribe
	public void onAppIsClosingMessage(AppIsClosingMessage message) {
		Logger.get().log("Services", "Closing the windows services...");
		if(pipeWriter != null){
			try {
				Logger.get().log("Services", "Force close the service process...");
				pipeWriter.write("forceClose".getBytes());
			} catch (IOException e) {
				Logger.get().logError("Services", "Could not exit and close the windows services: " + e.getMessage());
			}
		}
	}
	
	@Subscribe
	public void onMouseClickEventMessage(MouseClickEventMessage message) {
		if(pipeWriter != null){
			try {
				// Coordinates are left-padded with * to six characters, so 42 becomes ****42. That
				// gives fixed-width x and y, followed by the button and then 1 or 0 for using the
				// current location.
				String xNew = padWithStars(message.getNewX() + "");
				String yNew = padWithStars(message.getNewY() + "");
				int useCurrentMouseLocation = Boolean.toString(message.isUseCurrentMouseLocation()).equals("true") ? 1 : 0;
				String data = "clickMouse:" +	xNew + yNew + message.getMousebutton() + "" + useCurrentMouseLocation;
				pipeWriter.write(data.getBytes());
			}catch(IOException e){
				Logger.get().logError("Services", "Could write request to the Touch Portal windows services: " + e.getMessage());
			}
		}
	}

	@Subscribe
	public void onRequestMouseLocation(RequestMouseLocation message) {
		if(pipeWriter != null){
			try {
				// Location lines that arrive on the reader with 0103- are parsed by
				// processNewMouseLocation.
				pipeWriter.write("requestMouseLocation".getBytes());
			} catch (IOException e) {
				Logger.get().logError("Services", "Could not get mouse location: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Text of six or more characters is returned unchanged.
	 */
	private String padWithStars(String source){
		String result = source;
		while(result.length() < 6){
			result = "*" + result;
		}
		return result;
	}
}
