/*
 * Checked exception whose message reports the file's absolute path as not a file.
 */
package zws.exception;

import java.io.File;

public class NotAFile
extends Exception {

	public
	NotAFile(File file) {
		super("Not a file: "+file.getAbsolutePath());
	}
}
