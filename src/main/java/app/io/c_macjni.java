/*
 * Supplies environment values and a host identifier through two static native methods.
 */
package app.io;

public class c_macjni implements EnvironmentSource {

	public String getEnvironmentValue(String name) {
		return n_get_env(name);
	}

	public String getHostUuid() {
		return n_get_host_uuid();
	}

	private static native String n_get_env(String ucase);
	private static native String n_get_host_uuid();
}
