package app.integrations.hue;

/**
 * Something on a Hue bridge that can be switched: a light, a room or a zone.
 */
public class HueSource {

	public static final int TYPE_LIGHT = 1;
	public static final int TYPE_ROOM = 2;
	public static final int TYPE_ZONE = 3;

	/**
	 * The id of the light or group on its bridge.
	 */
	public String id;
	public String name;
	/**
	 * The type the bridge reports ("Extended color light", "Room", "Zone", ...).
	 */
	public String type;
	/**
	 * 1 light, 2 room, 3 zone.
	 */
	public int sourceType;

	public HueSource(String id, String name, String type, int sourceType) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.sourceType = sourceType;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof HueSource)) {
			return false;
		}
		HueSource source = (HueSource) other;
		return sourceType == source.sourceType && id != null && id.equals(source.id);
	}

	@Override
	public int hashCode() {
		return (id == null ? 0 : id.hashCode()) * 31 + sourceType;
	}

	@Override
	public String toString() {
		return name;
	}
}
