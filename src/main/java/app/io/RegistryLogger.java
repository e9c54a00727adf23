/*
 * Records log entries by storing each key and value as a resource of the message bundle.
 */
package app.io;

import app.tools.MessageBundle;

public abstract class RegistryLogger extends MessageBundle {
	protected void log(String key, Object value) {
		this.putResource(key, value);
	}

}
