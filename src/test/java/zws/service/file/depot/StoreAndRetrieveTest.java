/*
 * Runs FileDepotClient against a local FileDepotServer. Each test gets a fresh repository folder,
 * a fresh temp folder and a fresh port. Packages stored with storeFile, storeDirectory or
 * storeFiles are checked through their URL layout and then fetched back with retrieve and compared
 * by content. The failure cases cover a missing remote archive, a stopped server, a missing entry
 * and a folder passed where a file is expected.
 */
package zws.service.file.depot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.FileDepotServer;
import zws.exception.FailedToTransferFile;
import zws.exception.NameNotFound;
import zws.exception.NotAFile;
import zws.util.RemotePackage;

/**
 * Stores and retrieves through the client against the stand-in file depot server.
 */
public class StoreAndRetrieveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;

	private File repository;

	private FileDepotClient client;

	@Before
	public void
	startDepot()
	throws Exception {
		repository = tmp.newFolder("repository");
		// Port 0 lets the system choose a free port, which is then read back through getAddress
		// for the client's host:port.
		server = FileDepotServer.start(0, repository);
		// The temp folder does not exist yet; materializeClient creates it.
		client = FileDepotClient.materializeClient("127.0.0.1:" + server.getAddress().getPort(),
				new File(tmp.getRoot(), "temp").getPath());
	}

	@After
	public void
	stopDepot() {
		server.stop(0);
	}

	private File
	write(File dir, String name, String content)
	throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void
	storeFileAndRetrieveIt()
	throws Exception {
		File file = write(tmp.newFolder("in"), "a.txt", "alpha");
		RemotePackage r = client.storeFile(file);
		assertEquals("a.txt", r.getName());
		// The archive is stored as the primary name plus .zip, inside the location folder that the
		// server chose.
		assertTrue(r.getUrl().toString().endsWith("/FileDepot/Repository/" + r.getLocation() + "/a.txt.zip"));
		assertEquals(Arrays.asList("a.txt"), r.getFiles());

		// out/new does not exist yet; retrieve must create it and return the primary file inside
		// it.
		File out = new File(tmp.getRoot(), "out/new");
		File got = client.retrieve(r, out);
		assertEquals(new File(out, "a.txt"), got);
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(got.toPath()));
		try {
			// Resolving ../none/a.txt.zip against .../Repository/<loc>/a.txt.zip gives
			// .../Repository/none/a.txt.zip. The server answers that with 404, which the client
			// must report as FailedToTransferFile.
			client.retrieve(FileDepotClient.materializeRemotePackage(new URL(r.getUrl(), "../none/a.txt.zip"), "a.txt"), out);
			fail("not in the depot");
		}
		catch ( FailedToTransferFile expected ) {
		}

		// Once the server is stopped, both forms of storeFile must fail with FailedToTransferFile
		// rather than some other exception.
		server.stop(0);
		try {
			client.storeFile(file);
			fail("depot stopped");
		}
		catch ( FailedToTransferFile expected ) {
		}
		try {
			client.storeFile(file, "loc");
			fail("depot stopped");
		}
		catch ( FailedToTransferFile expected ) {
		}
	}

	@Test
	public void
	storeDirectoryAtLocationAndRetrieveBoth()
	throws Exception {
		File dir = tmp.newFolder("dir");
		write(dir, "main.txt", "main");
		write(dir, "other.txt", "other");
		// The location passed here becomes the repository folder, as the URL check below shows.
		RemotePackage r = client.storeDirectory(dir, "main.txt", "given");
		assertEquals("given", r.getLocation());
		assertTrue(r.getUrl().toString().contains("/FileDepot/Repository/given/"));

		File out = tmp.newFolder("out");
		// Rebuild the package from its URL alone, so retrieve can rely only on the URL and the
		// primary name. other.txt still arrives, because the archive holds the whole folder.
		RemotePackage described = FileDepotClient.materializeRemotePackage(r.getUrl(), "main.txt");
		assertEquals("main", new String(Files.readAllBytes(client.retrieve(described, out).toPath()), "UTF-8"));
		assertEquals("other", new String(Files.readAllBytes(new File(out, "other.txt").toPath()), "UTF-8"));
	}

	@Test
	public void
	badEntriesAreRejectedBeforeAnythingIsSent()
	throws Exception {
		File dir = tmp.newFolder("in");
		File file = write(dir, "a.txt", "alpha");
		try {
			client.storeFiles(new File[] { file, new File(dir, "missing.txt") }, "a.txt", "loc");
			fail("missing entry");
		}
		catch ( NameNotFound expected ) {
		}
		// The repository is still empty, which shows the missing entry was rejected before any
		// upload was made.
		assertEquals(0, repository.list().length);
		try {
			// A folder passed to storeFile must be refused with NotAFile.
			client.storeFile(dir);
			fail("a folder");
		}
		catch ( NotAFile expected ) {
		}
	}
}
