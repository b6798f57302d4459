import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

//Unpacks a downloaded update archive into the current directory, then starts the new version.

class InstallUpdate {

	public void install(String zip_file_containing_update) {
		final File zipfile = new File(zip_file_containing_update);
		Utilities.logger.info("InstallUpdate from file " + zipfile.getAbsolutePath());
		if (zipfile.exists()) {
			try {
				Thread.sleep(1500);
				JarFile jar = new JarFile(zipfile);
				File baseDir = new File(".").getCanonicalFile();
				Enumeration<JarEntry> entries = jar.entries();
				JarEntry entry;
				while (entries.hasMoreElements()) {
					entry = entries.nextElement();
					File f = new File("." + File.separator + entry.getName());
					if (!isInsideDirectory(baseDir, f)) {
						Utilities.logger.warning("Skipping archive entry outside install directory: " + entry.getName());
						continue;
					}
					if (entry.isDirectory()) { // if its a directory, create it
						f.mkdirs();
						continue;
					}
					f.getParentFile().mkdirs(); // the archive may hold no entries for the folders
					InputStream is = jar.getInputStream(entry); // get the input stream
					FileOutputStream fos = new FileOutputStream(f);
					while (is.available() > 0) { // write contents of 'is' to 'fos'
						fos.write(is.read());
					}
					is.close();
					fos.close();
				}
				jar.close();
				zipfile.delete();
				if (zip_file_containing_update.equals("ratpastonbus.zip")) {
					Desktop.getDesktop().open(new File("Ratpastonbus.jar"));
				}
			} catch (Exception e) {
				Utilities.logger.warning("" + e);
				Utilities.printex(e);
			}
		} else {
			Utilities.logger.info("No update to install in " + zipfile.getName());

		}
	}

	private static boolean isInsideDirectory(File baseDir, File f) throws java.io.IOException {
		String basePath = baseDir.getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		InstallUpdate iu = new InstallUpdate();
		iu.install("ratpastonbus.zip");
	}

	InstallUpdate() {
	}
}
