/*
 * Checked registry failure carrying only a message.
 */
package app.io;

public class RegistryException extends SettingsMissingValue {
	public RegistryException(String message) {
		super(message);
	}
}
