/*
 * Checked exception whose message reports the file's absolute path as not a directory.
 */
package zws.exception;

import java.io.File;

public class NotADirectory
extends Exception {

	public
	NotADirectory(File file) {
		super("Not a directory: "+file.getAbsolutePath());
	}
}
