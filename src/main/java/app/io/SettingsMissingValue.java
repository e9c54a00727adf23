/*
 * Checked base type for registry lookup and access failures; it extends IOException.
 */
package app.io;

import java.io.IOException;

public abstract class SettingsMissingValue extends IOException {
	public SettingsMissingValue(String message) {
		super(message);
	}
}
