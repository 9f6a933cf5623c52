package app.sdk.localmessages;

/**
 * Posted when a plugin changes the limits of a number data item of its actions.
 * An empty instance id means every instance of the action.
 */
public class PluginActionDataChangeMessage {

	private String instanceId;
	private String dataId;
	private double minValue;
	private double maxValue;
	
	public PluginActionDataChangeMessage(String instanceId, String dataId, double minValue, double maxValue) {
		this.instanceId = instanceId;
		this.dataId = dataId;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getDataId() {
		return dataId;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}
}
