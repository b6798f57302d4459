/*
 * Tests that InstallUpdate unpacks a zip archive and deletes it afterwards. Two tests run its main
 * in a child JVM so that the working folder can be a temporary folder; the third calls install
 * with a path in this JVM, so the files land in the test's own working folder and are removed at
 * the end. NetworkTest also uses runMain.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	//runs a main class of the program in a child JVM whose working folder is dir
	static void runMain(String mainClass, File dir, String... props) throws Exception {
		// The class path is the folder or jar holding the compiled InstallUpdate, so the child JVM
		// loads the same classes as the test.
		String classes = new File(InstallUpdate.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		// The java launcher of the running JVM, so the child uses the same Java installation.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Djava.awt.headless=true");
		// JVM options must come before -cp and the class name; placed after, they would become
		// program arguments.
		cmd.addAll(java.util.Arrays.asList(props));
		cmd.addAll(java.util.Arrays.asList("-cp", classes, mainClass));
		// Output goes to a file beside dir, e.g. install/here.out for install/here, so dir itself
		// holds only what the program writes.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir.getParentFile(), dir.getName() + ".out")).start();
		// waitFor blocks until the child ends; any exit code but 0 fails the test.
		assertEquals(0, p.waitFor());
	}

	static void put(ZipOutputStream zos, String name, String text) throws Exception {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(text.getBytes());
		zos.closeEntry();
	}

	@Test
	public void unpacksArchiveInsideCurrentFolderOnly() throws Exception {
		// Nested so that the parent of dir is inside tmp; the entry ../outside.txt would land
		// there, which is checked below.
		File dir = tmp.newFolder("install", "here");
		File zip = new File(dir, "ratpastonbus.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		put(zos, "readme.txt", "hello");
		put(zos, "lib/", "");
		put(zos, "lib/data.txt", "data");
		// No directory entry for docs or docs/deep, so their folders must be created while
		// unpacking.
		put(zos, "docs/deep/notes.txt", "notes");
		put(zos, "../outside.txt", "evil");
		zos.close();
		runMain("InstallUpdate", dir);
		assertEquals("hello", new String(Files.readAllBytes(new File(dir, "readme.txt").toPath())));
		assertEquals("data", new String(Files.readAllBytes(new File(dir, "lib/data.txt").toPath())));
		assertEquals("notes", new String(Files.readAllBytes(new File(dir, "docs/deep/notes.txt").toPath())));
		assertFalse(new File(dir.getParentFile(), "outside.txt").exists());
		assertFalse(zip.exists());
	}

	@Test
	public void installsArchiveGivenByPath() throws Exception {
		File zip = new File(tmp.newFolder("downloads"), "update.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		put(zos, "from-other-folder.txt", "moved");
		zos.close();
		// No working folder can be set here, so unpacked files go to the test JVM's current
		// folder.
		new InstallUpdate().install(zip.getPath());
		File unpacked = new File("from-other-folder.txt");
		assertEquals("moved", new String(Files.readAllBytes(unpacked.toPath())));
		assertTrue(unpacked.delete());
		assertFalse(zip.exists());
	}

	@Test
	public void noArchiveChangesNothing() throws Exception {
		File dir = tmp.newFolder("empty");
		runMain("InstallUpdate", dir);
		// With no archive the folder stays empty; the child's output file sits outside it.
		assertEquals(0, dir.list().length);
	}
}
