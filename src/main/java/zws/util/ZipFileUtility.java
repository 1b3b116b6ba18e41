package zws.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes and reads ZIP archives.
 */
public class ZipFileUtility {

	/**
	 * Write a ZIP archive that holds each file under its bare name; folders are left out.
	 */
	public void
	zipFlat(String zipPath, File[] files)
	throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			for ( int i=0; i<files.length; i++ ) {
				if ( files[i].isFile() ) {
					out.putNextEntry(new ZipEntry(files[i].getName()));
					Files.copy(files[i].toPath(), out);
					out.closeEntry();
				}
			}
		}
		finally {
			out.close();
		}
	}

	/**
	 * Write every entry of the ZIP archive into the specified directory.
	 */
	public void
	unzip(File zip, String toDirectory)
	throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ( null != (entry = in.getNextEntry()) ) {
				File f = new File(toDirectory, entry.getName());
				if ( entry.isDirectory() ) {
					f.mkdirs();
				}
				else {
					f.getParentFile().mkdirs();
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		finally {
			in.close();
		}
	}
}
