package zws.util;

import java.net.URL;
import java.util.List;

/**
 * A package of files stored on a file depot.
 */
public interface RemotePackage {

	// Name of the primary file of the package
	public String
	getName();

	// URL of the stored archive
	public URL
	getUrl();

	// Folder of the file depot that holds the archive
	public String
	getLocation();

	// Names of the files in the package
	public List<String>
	getFiles();
}
