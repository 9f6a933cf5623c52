package app.categories.input;

/**
 * A key of the low-level key press actions: the Windows key code, the kind of code
 * (0 normal virtual key, 1 extended key, 2 virtual key without scan code, 3 scan code of a country layout)
 * and the name shown to the user.
 * Actions save a key as the text of {@link #toString()} and read it back with {@link #fromString(String)}.
 */
public class RawKeyInfo {

	private static final String SEPARATOR = "|";

	private byte keyCode;
	private String name;
	private int keyType = 0;

	public RawKeyInfo(byte keyCode, String name) {
		this.keyCode = keyCode;
		this.name = name;
	}

	public RawKeyInfo(byte keyCode, String name, int keyType) {
		this(keyCode, name);
		this.keyType = keyType;
	}

	public byte getKeyCode() {
		return keyCode;
	}

	public int getKeyType() {
		return keyType;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return "code|type|name", the name last so it may hold any character
	 */
	@Override
	public String toString() {
		return keyCode + SEPARATOR + keyType + SEPARATOR + name;
	}

	/**
	 * Reads a key written by {@link #toString()}.
	 */
	public static RawKeyInfo fromString(String value) {
		String[] parts = value.split("\\" + SEPARATOR, 3);
		try {
			byte code = Byte.parseByte(parts[0].trim());
			if (parts.length == 3) {
				return new RawKeyInfo(code, parts[2], Integer.parseInt(parts[1].trim()));
			}
			return new RawKeyInfo(code, parts.length > 1 ? parts[1] : parts[0]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a saved key: " + value, e);
		}
	}
}
