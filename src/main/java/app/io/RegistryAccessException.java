/*
 * Signals a missing key or value, a refused access or a wrong value type.
 */
package app.io;

public class RegistryAccessException extends SettingsMissingValue {
	public RegistryAccessException(String message) {
		super(message);
	}
}
