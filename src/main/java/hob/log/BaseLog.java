package hob.log;

/**
 * Base class and interface definition for logging. 
 */
public abstract class BaseLog {
	/**
	 * Writes data to the underlying log 
	 * @param msg the main log message
	 * @param thr (optional) a Throwable object to be appended to the message contents
	 * @param flags formatting flags
	 */
	protected abstract void write(String msg, Throwable thr, int flags);

	/**
	 * Query for the state of the underlying logging facility
	 * @return diagnostic state
	 */
	protected abstract boolean isEnabled();

	/**
	 * Formats the message contents to be logged. The returned string will
	 * be a message of the form &quot;&lt;class&gt;.&lt;method&gt;: &lt;msg&gt;&quot;, 
	 * the class and method name prefixes being optional on a per call basis.
	 * @param clazz the optional name of the writing class
	 * @param method the optional name of the writing method
	 * @param msg the logged message
	 */
	protected String formatMessage(String clazz, String method, String msg) {
		// A null message becomes an empty string, so "Cls.m: " is logged rather than "null".
		if (msg == null) {
			msg = "";
		}
		if (clazz != null) {
			return (method != null) ? (clazz + "." + method + ": " + msg) : (clazz + ": " + msg);
		} else {
			// With no class name the method is used alone, and a null method prints as the literal
			// "null", giving "null: msg".
			return method + ": " + msg;
		}
	}

	/**
	 * Logs a formatted message.
	 * @param clazz the name of the writing class
	 * @param method the name of the writing method
	 * @param msg the logged message
	 * @param thr (optional) a Throwable object to be appended to the message contents
	 * @param flags formatting flags
	 */
	protected void logFormatted(String clazz, String method, String msg, Throwable thr, int flags) {
		// Subclasses only need write and isEnabled; formatting is shared unless formatMessage is
		// overridden.
		write(formatMessage(clazz, method, msg), thr, flags);
	}

}
