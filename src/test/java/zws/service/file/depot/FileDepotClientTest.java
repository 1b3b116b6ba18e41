/*
 * Unit tests for FileDepotClient's static factories and its URL parsing. None of these tests
 * starts a server. They check three things: materializeClient takes the depot host from a system
 * property or from an argument and creates the temp folder; package XML is parsed into a
 * RemotePackage; and the location and primary name are taken from a depot URL.
 */
package zws.service.file.depot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zws.application.Names;
import zws.exception.InvalidConfiguration;
import zws.exception.NotADirectory;
import zws.util.RemotePackage;

public class FileDepotClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void
	materializeClientReadsSettingAndCreatesTempDirectory()
	throws Exception {
		File temp = new File(tmp.getRoot(), "a/temp");
		// Clear the property first so that a value from the JVM command line or an earlier test
		// cannot make this first call succeed.
		System.clearProperty(Names.FILE_DEPOT_HOSTNAME);
		try {
			FileDepotClient.materializeClient(temp.getPath());
			fail("no setting");
		}
		catch ( InvalidConfiguration expected ) {
		}
		// Nothing in this test serves port 1, yet the call is expected to succeed and to create
		// both missing folders a and temp.
		System.setProperty(Names.FILE_DEPOT_HOSTNAME, "localhost:1");
		try {
			FileDepotClient.materializeClient(temp.getPath());
		}
		finally {
			// Restore the property in finally so that a failing call does not leak the setting
			// into later tests.
			System.clearProperty(Names.FILE_DEPOT_HOSTNAME);
		}
		assertTrue(temp.isDirectory());
		try {
			// newFile creates a regular file, so the temp path exists but is not a folder.
			FileDepotClient.materializeClient("localhost:1", tmp.newFile().getPath());
			fail("temp path is a file");
		}
		catch ( NotADirectory expected ) {
		}
	}

	@Test
	public void
	materializeRemotePackageFromXml() {
		RemotePackage r = FileDepotClient.materializeRemotePackage(
				"<package primary-name=\"a.txt\" url=\"http://h/FileDepot/Repository/loc/a.txt.zip\""
				+ " location=\"given\" file-list=\"a.txt,b.txt\"/>");
		assertEquals("a.txt", r.getName());
		assertEquals("http://h/FileDepot/Repository/loc/a.txt.zip", r.getUrl().toString());
		assertEquals("given", r.getLocation());
		assertEquals(Arrays.asList("a.txt", "b.txt"), r.getFiles());
		// Text that is not XML gives null rather than an exception.
		assertNull(FileDepotClient.materializeRemotePackage("not xml"));
		// With no location attribute, the location is taken from the URL: for /x/loc/a.txt.zip it
		// is loc, the folder just above the archive. With no file-list attribute, the file list is
		// empty.
		r = FileDepotClient.materializeRemotePackage("<package primary-name=\"a.txt\" url=\"http://h/x/loc/a.txt.zip\"/>");
		assertEquals("loc", r.getLocation());
		assertEquals(0, r.getFiles().size());
	}

	@Test
	public void
	readDepotUrl()
	throws Exception {
		// The #part fragment does not affect either result: the location is loc, and the primary
		// name is the last path segment a.txt.zip, not the a.txt passed in.
		String url = "http://h/FileDepot/Repository/loc/a.txt.zip#part";
		RemotePackage r = FileDepotClient.materializeRemotePackage(new URL(url), "a.txt");
		assertEquals("loc", r.getLocation());
		assertEquals("loc", FileDepotClient.extractRemoteLocation(url));
		FileDepotClient c = FileDepotClient.materializeClient("localhost:1", tmp.getRoot().getPath());
		assertEquals("a.txt.zip", c.extractPrimaryName(url));
	}
}
