package app.core.objects;

import app.core.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * A key=value text file, such as the info.txt of an icon pack. A missing or unreadable file has no keys.
 */
public class PropertyFile {

	private final Properties properties = new Properties();

	public PropertyFile(File file) {
		if (file != null && file.isFile()) {
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				properties.load(reader);
			} catch (IOException | IllegalArgumentException e) {
				Logger.get().logError("Could not read property file " + file.getAbsolutePath() + ": " + e.getMessage());
			}
		}
	}

	public String getProperty(String key, String defaultValue) {
		String value = properties.getProperty(key);
		return (value == null || value.trim().isEmpty()) ? defaultValue : value.trim();
	}
}
