package zws.application;

/**
 * Names of the settings that the application reads through Properties.
 */
public class Names {

	// Setting that holds the host:port of the file depot
	public static final String FILE_DEPOT_HOSTNAME = "zws.file.depot.hostname";
}
