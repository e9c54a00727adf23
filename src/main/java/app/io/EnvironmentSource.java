/*
 * Looks up an environment value by name.
 */
package app.io;

public interface EnvironmentSource {
	public String getEnvironmentValue(String name);

}
