package zws.application;

/**
 * Application settings, read from the Java system properties.
 */
public class Properties {

	/**
	 * @return The value of the named setting, or null when it is not set.
	 */
	public static String
	get(String name) {
		return System.getProperty(name);
	}
}
