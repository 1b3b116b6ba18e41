/*
 * Mutable description of one depot package. The primary name is fixed by the constructor, the URL
 * and location are set afterwards, and file names are appended one at a time. Until they are set,
 * the URL and location read as null and the file list is empty.
 */
package zws.service.file.depot;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import zws.util.RemotePackage;

/**
 * Description of a package stored on a file depot.
 */
public class RemotePackageBase
implements RemotePackage {

	public
	RemotePackageBase(String primaryName) {
		name = primaryName;
	}

	public String
	getName() {
		return name;
	}

	public URL
	getUrl() {
		return url;
	}

	public void
	setUrl(URL url) {
		this.url = url;
	}

	public String
	getLocation() {
		return location;
	}

	public void
	setLocation(String location) {
		this.location = location;
	}

	public List<String>
	getFiles() {
		// Returns the field itself, not a copy, so a caller's changes show up here.
		return files;
	}

	public void
	addFile(String fileName) {
		// Duplicates are kept and the insertion order is preserved.
		files.add(fileName);
	}

	private String name = null;

	private URL url = null;

	private String location = null;

	private List<String> files = new ArrayList<String>();
}
