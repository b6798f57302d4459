/*
 * Tests the version check, downloads and licence query against the local HTTP server from
 * UpdateSite, which serves files from a temporary folder. Before each test the http.proxyHost and
 * http.proxyPort properties point at that server, and the tests expect requests to the example
 * host names to reach it. Messages from Utilities.logger are gathered in log so a test can look
 * for them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

//the network jobs, run against the stand-in for the update and registration sites
public class NetworkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer site;
	String port;
	/**
	 * StringBuffer is synchronized; checkVersion reads it while messages may be written by the
	 * thread running the check.
	 */
	StringBuffer log = new StringBuffer();
	Handler handler = new Handler() {
		public void publish(LogRecord r) {
			log.append(r.getMessage()).append("\n");
		}
		public void flush() {
		}
		public void close() {
		}
	};

	@Before
	public void startSite() throws Exception {
		// Port 0 lets the system choose a free port, read back on the next line.
		site = UpdateSite.start(0, tmp.getRoot());
		port = "" + site.getAddress().getPort();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", port);
		// Added per test and removed after, so handlers don't pile up on the shared static logger.
		Utilities.logger.addHandler(handler);
	}

	@After
	public void stopSite() {
		Utilities.logger.removeHandler(handler);
		site.stop(0);
	}

	void serve(String name, String text) throws Exception {
		Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes());
	}

	//the check runs while the event thread is busy: it must not wait for it
	void checkVersion(String expected) throws Exception {
		// This task holds the event thread until countDown below; a check that waited on it would
		// never log in time.
		CountDownLatch busy = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		Utilities.checkIfNewVersionAvailable(true, "localhost", port, "", "", false, null);
		// Polls up to 100 times at 100 ms, about ten seconds.
		for (int i = 0; i < 100 && !log.toString().contains(expected); i++) {
			Thread.sleep(100);
		}
		// Released before the assertion so a failure doesn't leave the event thread blocked.
		busy.countDown();
		assertTrue(log.toString(), log.toString().contains(expected));
	}

	@Test
	public void versionCheck() throws Exception {
		// The served text is expected to match the program's own version, giving the "same
		// version" message.
		serve("currentratpastonbusversion.pl", "20100221-22h00\n");
		checkVersion("HTTP check: same version available on website");
		serve("currentratpastonbusversion.pl", "20991231-00h00\n");
		checkVersion("New version available: 20991231-00h00");
	}

	@Test
	public void downloadThroughProxyWithLogin() throws Exception {
		serve("ratpastonbus.zip", "zipbytes");
		File local = new File("ratpastonbus.zip");
		// A file of the same name already exists, so the download must overwrite it.
		Files.write(local.toPath(), "archive of an earlier update".getBytes());
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// The server runs in this JVM, so the request lines it prints are captured here.
		System.setOut(new PrintStream(seen, true));
		try {
			// The explicit proxy arguments route the request to the server; the result is the
			// local file name.
			assertEquals("ratpastonbus.zip", Utilities.getHttpFile("http://www.updates.example/ratpastonbus.zip", true, "localhost", port, "login", "password"));
		} finally {
			System.setOut(out);
		}
		assertEquals("zipbytes", new String(Files.readAllBytes(local.toPath())));
		assertTrue(local.delete());
		// The login travels as a Basic Proxy-Authorization header holding Base64 of
		// login:password.
		assertTrue(seen.toString(), seen.toString().contains("Basic " + Base64.getEncoder().encodeToString("login:password".getBytes())));
	}

	@Test
	public void fileAsString() throws Exception {
		serve("notes.txt", "some text");
		assertEquals("some text", Utilities.getHttpFileAsString("http://www.busapp.example/notes.txt", false, "", "", "", ""));
	}

	@Test
	public void licenceRefused() throws Exception {
		assertFalse(Cava.cavabien());
		assertEquals("refused", Cava.info());
	}

	@Test
	public void diagnosticRunLogsLicence() throws Exception {
		File dir = tmp.newFolder("diag");
		// A child JVM doesn't inherit the properties set in startSite, so the proxy is passed
		// again.
		InstallUpdateTest.runMain("Utilities", dir, "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + port);
		String testlog = new String(Files.readAllBytes(new File(dir, "test.log").toPath()));
		assertTrue(testlog, testlog.contains("cavabien false"));
		assertTrue(testlog, testlog.contains("info refused"));
	}
}
