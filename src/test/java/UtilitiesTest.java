/*
 * Unit tests for Utilities' helpers on strings, file names, language packs, the serial number,
 * file copying, email checks and stack traces.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serialNumberIsStable() {
		// The serial must be non-empty, contain no '=' and be the same on each call.
		String serial = Utilities.dump();
		assertFalse(serial.isEmpty());
		assertFalse(serial.contains("="));
		assertEquals(serial, Utilities.dump());
	}

	@Test
	public void languagePacksDiffer() {
		for (String key : new String[] { "s32", "s33", "s35", "s36", "s45", "s46", "s47" }) {
			// The bundle is shared state, so it is set again for each language on every key.
			Utilities.setBundle(Locale.FRENCH);
			String fr = Utilities.getBundle().getString(key);
			Utilities.setBundle(Locale.ENGLISH);
			assertNotEquals(key, fr, Utilities.getBundle().getString(key));
		}
	}

	@Test
	public void htmlize() {
		assertEquals("plain\ntext", Utilities.htmlize("plain\ntext", false));
		// With true, each newline becomes \r<br>, URLs become links opening in a new window, and
		// mailto: is dropped from the visible text.
		assertEquals("a\r<br>b <a href=\"http://x.example/p\" target=\"_blank\">http://x.example/p</a> c <a href=\"mailto:me@x.example\">me@x.example</a>",
				Utilities.htmlize("a\nb http://x.example/p c mailto:me@x.example", true));
	}

	@Test
	public void stringHelpers() {
		// Matching ignores case, so both X and x are replaced; null input gives "".
		assertEquals("a-b-c", Utilities.replace("aXbxc", "x", "-"));
		assertEquals("", Utilities.replace(null, "x", "-"));
		assertEquals("Hello", Utilities.capitalize("hELLO"));
		assertEquals("", Utilities.capitalize(""));
		// Space, & and ! are percent-encoded.
		assertEquals("a%20b%26c%21", Utilities.htmlizeMailTos("a b&c!", true));
	}

	@Test
	public void fileNameHelpers() {
		String path = "dir" + File.separator + "name.txt";
		// The base keeps its trailing separator; a bare name gives "".
		assertEquals("dir" + File.separator, Utilities.getBase(path));
		assertEquals("", Utilities.getBase("name.txt"));
		assertEquals("name.txt", Utilities.getFilename(path));
		assertEquals("name", Utilities.getName("name.txt"));
		assertEquals("name", Utilities.getName("name"));
	}

	@Test
	public void copyFileAppendsAfterHeader() throws Exception {
		File in = new File(tmp.getRoot(), "in.txt");
		File out = new File(tmp.getRoot(), "out.txt");
		Files.write(in.toPath(), "body".getBytes());
		// The first call writes the header then the body; the second, with null header, appends
		// the body again, giving head:bodybody.
		Utilities.CopyFile(in.getPath(), out.getPath(), "head:");
		Utilities.CopyFile(in.getPath(), out.getPath(), null);
		assertEquals("head:bodybody", new String(Files.readAllBytes(out.toPath())));
	}

	@Test
	public void emailCheck() {
		assertTrue(Utilities.isValidEmail("first.last@mail.example.com"));
		assertFalse(Utilities.isValidEmail("no-at.example.com"));
		// A bracketed IP address is accepted as the domain.
		assertTrue(Utilities.isValidEmail("user@[192.0.2.1]"));
	}

	@Test
	public void stackTraceKeepsEveryFrame() {
		Exception e = new Exception();
		e.setStackTrace(new StackTraceElement[] { new StackTraceElement("A", "b", "A.java", 1) });
		// Each frame is written as class.method(file:line) followed by a newline.
		assertEquals("A.b(A.java:1)\n", Utilities.printex(e));
	}
}
