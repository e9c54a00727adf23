package hob.log;

/**
 * LogFactory asks a registered LogProvider for a logger
 * when a logger is being created. The default 
 * configuration does not register a provider. 
 *
 */
public interface LogProvider {
	/**
	 * The callback method. The provider may choose to return <b>null</b> indicating 
	 * that it does not want to use this logger.
	 */
	public BaseLog getLog(String name);
}
