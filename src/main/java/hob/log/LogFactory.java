package hob.log;

import java.util.Hashtable;

/**
 * A lightweight logging class. May be used to map logging requests to regular System.out output.
 * If a logging provider is registered, logger instances will be created in that provider's context.
 * The objects logged by this class are decorated with source class and source method information.
 */
public final class LogFactory {
	/**
	 * Keyed by logger name. Each name maps to one LogFactory for the life of the class, so a
	 * provider registered later never affects names already requested.
	 */
	private static final Hashtable cache = new Hashtable();

	private static LogProvider provider;

	private String name;
	private BaseLog log;

	private static BaseLog createLog(String name) {
		SimpleLog l = new SimpleLog(name, System.out);
		// The source class is recorded as LogFactory because every call reaches the log through
		// this wrapper.
		l.setSourceClass(LogFactory.class);
		return l;
	}

	/**
	 * The cache lookup and the insert are both done under the class lock, so two threads asking
	 * for the same name get the same instance.
	 */
	public static synchronized LogFactory getLog(String name) {
		LogFactory f = (LogFactory) cache.get(name);
		if (f != null) {
			return f;
		}
		BaseLog log = null;
		// A provider returning null falls back to the System.out logger.
		if (provider != null) {
			log = provider.getLog(name);
		}
		if (log == null) {
			log = createLog(name);
		}
		f = new LogFactory(name, log);
		cache.put(name, f);
		return f;
	}

	private LogFactory(String name, BaseLog log) {
		this.name = name;
		this.log = log;
	}

	public boolean isEnabled() {
		return log.isEnabled();
	}

	/**
	 * Write a message to the log.
	 * @param clazz the name of the writing class
	 * @param method the name of the writing method
	 * @param msg the logged message
	 */
	public void logMessage(String clazz, String method, String msg) {
		// Flags 0 means a Throwable, if given, is printed as a full stack trace by SimpleLog.
		log.logFormatted(clazz, method, msg, null /* Throwable */, 0);
	}

	/**
	 * Write a message to the log.
	 * @param clazz the name of the writing class
	 * @param method the name of the writing method
	 * @param msg the logged message
	 * @param thr (optional) a Throwable object to be appended to the message contents
	 */
	public void logThrowable(String clazz, String method, String msg, Throwable thr) {
		log.logFormatted(clazz, method, msg, thr, 0);
	}

	/**
	 * Write a message to the log.
	 * @param clazz the name of the writing class
	 * @param method the name of the writing method
	 * @param msg the logged message
	 * @param thr (optional) a Throwable object to be appended to the message contents
	 * @param flags a bit mask containing format control flags
	 * @see BaseLog
	 */
	public void logWithFlags(String clazz, String method, String msg, Throwable thr, int flags) {
		log.logFormatted(clazz, method, msg, thr, flags);
	}
}
