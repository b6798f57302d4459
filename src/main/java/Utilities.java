/*
 * Static helpers shared by the program: a lazily loaded language bundle, desktop browser and mail
 * launching that report failures in dialogs, plain text to HTML link conversion, a
 * case-insensitive replace, path and name splitting, a host-based identifier string, and HTTP
 * reads that can go through a proxy. The static fields Bundle_ and logger are the shared state;
 * setBundle should run before the first getBundle, or the default bundle is loaded and kept. The
 * update path runs checkIfNewVersionAvailable on its own thread, which calls setHTTPProxy and then
 * getHttpFile to save the archive in the working directory, where InstallUpdate.install later
 * unpacks it.
 */
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Every member is static and the private constructor prevents instances, so all callers share the
 * same bundle, logger and proxy settings.
 */
class Utilities {

	//constantes et variables de classe
	public static String urlregister = "http://www.busapp.example/contenus/acheter";
	/**
	 * helpURL is built from this value once, when the class initializes, so assigning a new myURL
	 * later leaves helpURL unchanged.
	 */
	public static String myURL = "http://www.busapp.example";
	public static String helpURL = myURL + "/contenus/mode_d_emploi";
	/**
	 * The first character of the platform file separator, for example '/' on Unix; getBase and
	 * getFilename split paths only on this character.
	 */
	static char sepchar = System.getProperty("file.separator").charAt(0);
	/**
	 * Stays null until setBundle or the first getBundle call fills it.
	 */
	private static java.util.ResourceBundle Bundle_ = null;
	/**
	 * The empty name gives the root logger, so a handler added to it, as main does, receives
	 * records from every logger in the process.
	 */
	public static Logger logger = Logger.getLogger("");

	/*
	 * This is a private constructor so that we can't instantiate this class
	 */
	private Utilities() {
	}

	/**
	 * Synchronized so that concurrent first calls load the bundle only once; the warning marks
	 * that no locale was chosen through setBundle before this call.
	 */
	public synchronized static java.util.ResourceBundle getBundle() {
		if (Bundle_ == null) {
			logger.warning("ERROR: default language pack taken");
			Bundle_ = java.util.ResourceBundle.getBundle("LanguagePacks.resources");
		}
		return Bundle_;
	}

	/**
	 * Replaces any bundle already held, so later getBundle calls return the bundle for this
	 * locale; a missing bundle makes ResourceBundle.getBundle throw MissingResourceException.
	 */
	public static void setBundle(Locale loc) {
		logger.info("Language set: " + loc);
		Bundle_ = java.util.ResourceBundle.getBundle("LanguagePacks.resources", loc);
	}

	//essaie d'appeler le navigateur pour afficher un fichier html local donné
	public static void openBrowserFile(String command) {
		logger.fine("Utilities.openBrowserFile entered " + command);
		File f = new File(command);
		try {
			URI uri = new URI(htmlizeMailTos(replace("file:///" + f.getAbsolutePath(), "\\", "/"), true));
			Desktop.getDesktop().browse(uri);
		} catch (Exception oo) {
			// Any failure, including a bad URI or a platform without Desktop support, is shown in
			// a modal error dialog and never thrown to the caller.
			JOptionPane.showMessageDialog(null, "" + oo, getBundle().getString("s45"), JOptionPane.ERROR_MESSAGE);
		}
	}

	//essaie d'appeler le navigateur pour ouvrir une page web http://
	public static void openBrowserHttp(String command) {
		logger.fine("Utilities.openBrowserHttp entered" + command);
		try {
			URI uri = new URI(command);
			Desktop.getDesktop().browse(uri);
		} catch (Exception oo) {
			JOptionPane.showMessageDialog(null, "" + oo, getBundle().getString("s45"), JOptionPane.ERROR_MESSAGE);
		}
	}

	//essaie d'appeler le logiciel de messagerie de l'utilisateur
	public static void openMail(String command) {
		logger.fine("Utilities.openMail entered" + command);
		try {
			Desktop.getDesktop().mail(new URI(command));
		} catch (Exception oo) {
			JOptionPane.showMessageDialog(null, "" + oo, getBundle().getString("s45"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public static String getLocalHostName() {
		InetAddress addr = null;
		try {
			addr = InetAddress.getLocalHost();
		} catch (Exception ignore) {
			// Returns null when the local host name cannot be resolved, so callers must check for
			// null.
			return null;
		}
		return addr.getHostName();
	}

	//convertit un string en string html (convertit les retours à la ligne en balises html
	//remplace les urls mailto:machin@example.com par des tag HTML. gère aussi http:// s'il te plaît.
	public static String htmlize(String oldstring, boolean confightml) {
		if (!confightml) {
			return (oldstring);
		}
		int start = 0;
		int stop = 0;
		int mid = 0;
		StringBuffer sb = new StringBuffer();
		String old = oldstring;

		// Line breaks become "\r<br>" before links are searched, so the '<' of a br tag can end a
		// link.
		old = replace(old, "\n", "\r<br>"); //line breaks become <br>

		//HTTP
		sb = new StringBuffer();
		// Only a URL preceded by a space is linked, so one at the very start of the string stays
		// plain text.
		stop = old.indexOf(" http://");

		if (stop != -1) {
			while (stop != -1) {

				sb.append(old.substring(start, stop));
				start = old.indexOf(" ", stop + 1);
				mid = old.indexOf("<", stop + 1);
				if (start == -1) {
					start = old.length();
				}
				if (mid != -1) {
					start = Math.min(mid, start);
				}

				// substring(start, stop) stopped before the space, so the anchor puts that space
				// back in front.
				sb.append(" <a href=\"" + old.substring(stop + 1, start) + "\" target=\"_blank\">" + old.substring(stop + 1, start) + "</a>");
				if (start != old.length()) //if there's remaining <ahref> to do
				{
					stop = old.indexOf(" http:/", start);
				} else {
					stop = -1; //kind of a "break"
				}
			}
			// Appends the text after the last link, for example " now" in the example above.
			if (start != old.length()) //if there's remaining text to process
				{
					sb.append(old.substring(start, old.length()));
			}
			old = sb.toString();

		}

		//MAILTO
		sb = new StringBuffer();
		start = 0;
		stop = old.indexOf(" mailto:");
		if (stop == -1) {
			// With no mailto link the string is returned with only the HTTP links applied.
			return old;
		}
		while (stop != -1) {
			sb.append(old.substring(start, stop));
			start = old.indexOf(" ", stop + 1);
			mid = old.indexOf("<", stop + 1);
			if (start == -1) {
				start = old.length();
			}
			if (mid != -1) {
				start = Math.min(mid, start);
			}

			sb.append(" <a href=\"" + old.substring(stop + 1, start) + "\">" + old.substring(stop + 8, start) + "</a>");
			if (start != old.length()) //if there's remaining <ahref> to do
			{
				stop = old.indexOf(" mailto:", start);
			} else {
				stop = -1; //kind of a "break"
			}
		}
		if (start != old.length()) //if there's remaining text to process
			{
				sb.append(old.substring(start, old.length()));
		}
		return sb.toString();
	}

	//param target la chaine a convertir, from ce qu'on remplace
	public static String replace(String target, String from, String to) {
		// TODO: Attempt to speed up with a precompiled/cached
		// pattern table (although this might be a bad idea when
		// patterns get too large)
		// TODO: Provide case sensitive/insensitive option
		if (target == null) {
			// A null target gives an empty string, not null.
			return "";
		}
		// Matching ignores case, because both strings are lowercased, while the characters copied
		// come from the original target; replace("A-b-B", "b", "x") returns "A-x-x".
		int start = target.toLowerCase().indexOf(from.toLowerCase());
		if (start == -1) {
			return target;
		}
		int lf = from.length();
		char[] targetChars = target.toCharArray();
		StringBuffer buffer = new StringBuffer();
		int copyFrom = 0;
		while (start != -1) {
			// Append the string up to now
			buffer.append(targetChars, copyFrom, start - copyFrom);
			buffer.append(to);
			// Searching resumes after the match, so replaced text is never scanned again;
			// replace("aaa", "aa", "a") gives "aa".
			copyFrom = start + lf;
			start = target.toLowerCase().indexOf(from.toLowerCase(), copyFrom);
		}
		buffer.append(targetChars, copyFrom, targetChars.length - copyFrom);
		return buffer.toString();
	}

	/**
	 * The input must be non-empty, because temp[0] is read.
	 */
	static String reverse(String in) {
		int inlength = in.length();
		char[] temp = new char[inlength];
		int ii;
		for (ii = 0; ii < inlength; ii++) {
			temp[ii] = in.charAt(inlength - ii - 1);
		}
		// Character.getNumericValue is -1 for characters such as '+', '/' or '=', which have no
		// numeric value, so reverse("ab+") first builds "+ba" and then returns "ba".
		if (Character.getNumericValue(temp[0]) == -1) //drop a leading character that is neither letter nor digit
		{
			return (new String(temp, 1, inlength - 1));
		}
		return (new String(temp));
	}

	/*
	 * Computes the serial number by getting some
	 * system properties to identify the local system with a minimum of precision
	 */
	public static String dump() {
		// The identifier comes from host name plus "," plus os.arch; it is encoded, cut at its
		// first '=', reversed, and encoded and cut again, so the same machine always gives the
		// same string.
		StringBuffer sb = new StringBuffer();
		Properties p = null;

		try {
			p = System.getProperties();
		} catch (Exception e) {
			e.printStackTrace();
			// Returns the literal "exception" when system properties cannot be read.
			return ("exception");
		}

		try {
			InetAddress i = InetAddress.getLocalHost();
			sb.append(i.getHostName());
		} catch (Exception e) {
			// An unresolvable host contributes "localhost", so the identifier is still produced.
			sb.append("localhost");
		}

		sb.append(",");
		sb.append(p.getProperty("os.arch"));

		String coded = new String(Base64Codec.encode(sb.toString().getBytes()));
		if (coded.indexOf("=") != -1) {
			coded = coded.substring(0, coded.indexOf("="));
		}
		// reverse can also drop one final character of the encoding that has no numeric value.
		coded = reverse(coded);
		coded = new String(Base64Codec.encode(coded.getBytes()));
		if (coded.indexOf("=") != -1) {
			coded = coded.substring(0, coded.indexOf("="));
		}
		return coded;
	}

	/**
	 * Appends the contents of in to out; either file is first created empty if missing, so a
	 * missing source adds only debuginfo.
	 */
	public static void CopyFile(String in, String out, String debuginfo) throws Exception {
		File inf, outf;
		PrintWriter createit = null;
		outf = new File(out);

		if (outf.exists() == false) {
			createit = new PrintWriter(new FileWriter(out, true));
			createit.close();
		}
		inf = new File(in);
		if (inf.exists() == false) {
			createit = new PrintWriter(new FileWriter(in, true));
			createit.close();
		}
		FileInputStream fis = new FileInputStream(in);
		// Opening in append mode keeps the existing content of out.
		FileOutputStream fos = new FileOutputStream(out, true);
		try {
			if (debuginfo != null) {
				fos.write(debuginfo.getBytes());
			}
			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
		} finally {
			// Both streams are closed even when a read or write throws.
			fos.close();
			fis.close();
		}
	}

	//escapes spaces, '&' and '!' for use in a URI
	public static String htmlizeMailTos(String oldstring, boolean html) {
		if (!html) {
			return (oldstring);
		}
		// replaceAll takes a regular expression, but space, '&' and '!' are all literal characters
		// in one; '%' itself is not escaped.
		oldstring = oldstring.replaceAll(" ", "%20");
		oldstring = oldstring.replaceAll("&", "%26");
		oldstring = oldstring.replaceAll("!", "%21");
		return oldstring;
	}

	public static String getBase(String urlComplet) {
		int fin = 0;

		// Returns the directory part including its final separator, for example "dir/" from
		// "dir/a.txt" on Unix, or "" when no separator is present.
		fin = urlComplet.lastIndexOf(sepchar);
		if (fin == -1) {
			return ("");
		}
		return urlComplet.substring(0, fin + 1);
	}

	public static String getFilename(String urlComplet) {
		int fin = 0;

		fin = urlComplet.lastIndexOf(sepchar);
		// With no separator, fin is -1, so the whole string is returned.
		return urlComplet.substring(fin + 1);

	}

	public static String getName(String CompletFileName) {
		int fin = 0;
		// Cuts at the last dot, so "a.tar.gz" gives "a.tar"; without a dot the whole name is
		// returned.
		fin = CompletFileName.lastIndexOf(".");
		if (fin == -1) {
			fin = CompletFileName.length();
		}
		return CompletFileName.substring(0, fin);

	}

	/**
	 * Upper-cases the first character and lower-cases the rest: "hELLO" becomes "Hello".
	 */
	public static String capitalize(String before) {
		if ((before == null) || (before.equals(""))) {
			return "";
		}
		if (before.length() == 1) {
			return before.toUpperCase();
		}
		StringBuffer sb = new StringBuffer();
		sb.append(before.substring(0, 1).toUpperCase());
		sb.append(before.substring(1).toLowerCase());
		return (sb.toString());
	}

	//Ne pas faire de throw, ça se propage à l'appellant (faut arrêter la retro propagation des exceptions)
	public static String printex(Exception io) {
		// Returns the stack frames one per line, without the exception message, and neither logs
		// nor throws.
		StackTraceElement[] st = io.getStackTrace();
		StringBuffer sb = new StringBuffer();
		if (st == null) {
			return "";
		}
		for (int i = 0; i < st.length; i++) {
			sb.append(st[i].toString());
			sb.append("\n");
		}

		return sb.toString();
	}

	//addresses ending with ']' are accepted as they are
	public static boolean isValidEmail(String emailAddress) {
		// Any address ending in ']' is accepted without the pattern check.
		if (emailAddress.endsWith("]")) {
			return true;
		}
		return Pattern.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*(\\.[_A-Za-z0-9-]+)$", emailAddress);
	}

	/**
	 * The host and port are set as system properties for the whole JVM, so later connections in
	 * the process use them too, while the Proxy-Authorization header applies only to c; with
	 * useproxy true, proxylogin must not be null.
	 */
	public static void setHTTPProxy(URLConnection c, boolean useproxy, String proxyhost, String proxyport, String proxylogin, String proxypassword) {
		if (useproxy) {
			logger.info("setting http proxy " + proxyhost + ":" + proxyport);
			Properties systemSettings = System.getProperties();
			systemSettings.put("proxySet", "true");
			systemSettings.put("http.proxyHost", proxyhost);
			systemSettings.put("http.proxyPort", proxyport);
			System.setProperties(systemSettings);
			if (!proxylogin.equals("")) {
				String encoded = new String(Base64Codec.encode((proxylogin + ":" + proxypassword).getBytes()));
				c.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
			}
		}
	}

	public static void checkIfNewVersionAvailable(final boolean useproxy, final String proxyhost, final String proxyport, final String proxylogin, final String proxypassword, final boolean showDialogIfNoNewer, final Bus parent) {
		logger.fine("Utilities.checkIfNewVersionAvailable entered");
		Runnable t = new Runnable() {

			@Override
			public void run() {
				try {
					logger.info("checkIfNewVersionAvailable " + useproxy + " " + showDialogIfNoNewer);
					// The request body is empty, and each response line is treated as a version
					// string.
					URL CGIurl = new URL("http://www.updates.example/cgi-bin/currentratpastonbusversion.pl");

					URLConnection c = CGIurl.openConnection();

					Utilities.setHTTPProxy(c, useproxy, proxyhost, proxyport, proxylogin, proxypassword);

					// Enabling output makes the HTTP request a POST.
					c.setDoOutput(true);
					c.setUseCaches(false);
					c.setRequestProperty("content-type", "application/x-www-form-urlencoded");
					DataOutputStream out;
					out = new DataOutputStream(c.getOutputStream());
					out.writeBytes("");
					out.flush();
					out.close();

					BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
					String aLine = null;
					while ((aLine = in.readLine()) != null) {
						// Versions are compared as strings, so a line counts as newer only if it
						// sorts after the built-in value; both must share the same format for this
						// order to hold.
						if (aLine.compareTo("20100221-22h00") <= 0) {
							logger.info("HTTP check: same version available on website");
							if (showDialogIfNoNewer) {
								JOptionPane.showMessageDialog(parent, Utilities.getBundle().getString("s35"), Utilities.getBundle().getString("s32"), JOptionPane.INFORMATION_MESSAGE);
							}
						} else {
							logger.info("New version available: " + aLine + " Current: v" + "20100221-22h00");
							//Want to try a new one? (will exit current version)
							if (JOptionPane.showConfirmDialog(parent,Utilities.getBundle().getString("s33"),Utilities.getBundle().getString("s32"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
								//download the update archive
								try{
									// The archive is saved under the last URL segment in the
									// working directory, the same name InstallUpdate.install
									// reads; nothing is unpacked here.
									Utilities.getHttpFile("http://www.updates.example/ratpastonbus.zip", useproxy, proxyhost, proxyport, proxylogin, proxypassword);
									//tell the user, then exit
									JOptionPane.showMessageDialog(parent, Utilities.getBundle().getString("s46"), Utilities.getBundle().getString("s32"), JOptionPane.INFORMATION_MESSAGE);
									parent.exit();
								}catch(Exception e){
										logger.warning(""+e);
										e.printStackTrace();
										// A failed download is reported with its own message, and
										// the program is not asked to exit.
										JOptionPane.showMessageDialog(parent, Utilities.getBundle().getString("s47"), Utilities.getBundle().getString("s32"), JOptionPane.INFORMATION_MESSAGE);						
								}
							}
						}
					}
					in.close();
				} catch (Exception e) {
					logger.warning("" + e);
					// The error dialog appears only when showDialogIfNoNewer is true, so a check
					// with it false fails with only a log entry.
					if (showDialogIfNoNewer) {
						JOptionPane.showMessageDialog(parent, Utilities.getBundle().getString("s36"), Utilities.getBundle().getString("s32"), JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};

		new Thread(t).start(); // off the event thread, so the window stays live during the check and download

	}
	
    /*
     * Open a HTTP file
     */
	//aURL: URL complète, type http://www.site.example/truc.txt
    public static String getHttpFile(String aURL,boolean useproxy, String proxyhost, String proxyport, String proxylogin, String proxypassword) throws Exception{      
		logger.fine("Utilities.getHTTPFile entered");
        DataInputStream di = null;
        FileOutputStream fo = null;
        byte[] buf;
        int i = 0;
        buf = new byte[1024];
        String localFileName = aURL.substring(aURL.lastIndexOf("/") + 1);
		logger.info("Downloading "+aURL+" to "+localFileName);

		// An existing file of that name is overwritten, not appended to.
		if(new File(localFileName).exists()){
			logger.warning("getHTTP File already exists, downloading it again");
		}
		URL url = new URL(aURL);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		setHTTPProxy(urlConnection,useproxy,proxyhost,proxyport,proxylogin,proxypassword);
		urlConnection.connect();
		di =new DataInputStream(urlConnection.getInputStream());
		fo = new FileOutputStream(localFileName); 
		try{
			while ((i=di.read(buf))!=-1){
				fo.write(buf,0,i);
			}
		}catch(Exception e){
			// Closing the file before deleting it lets the delete succeed on platforms that refuse
			// to remove open files.
			fo.close();
			new File(localFileName).delete(); // no partial archive is left to install
			throw e;
		}finally{
			di.close();
			fo.close();
		}
        return localFileName;
    }

    /*
     * Get a HTTP file as a string
     */
    public static String getHttpFileAsString(String aURL, boolean useproxy, String proxyhost, String proxyport, String proxylogin, String proxypassword) throws Exception{      
    	logger.fine("Utilities.getHttpFileAsString entered");
		DataInputStream di = null;
		StringBuffer sb = new StringBuffer();
        byte[] buf;
        int i = 0;
        buf = new byte[1024];
    	logger.info("getHttpFileAsString:"+aURL);

		URL url = new URL(aURL);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		setHTTPProxy(urlConnection,useproxy,proxyhost,proxyport,proxylogin,proxypassword);

		urlConnection.connect();
		di =new DataInputStream(urlConnection.getInputStream());
		while ((i=di.read(buf))!=-1){
			// Each chunk is decoded with the platform default charset.
			sb.append(new String(buf,0,i));
		}
        di.close();
		return sb.toString();
    }
    
    
	/**
	 * Manual check: logs at FINE level to test.log, computes an identifier with dump and discards
	 * it, and prints the start of today in epoch seconds.
	 */
	public static void main(String[] args) {
		try{
			logger.setLevel(Level.FINE);
			FileHandler fh = new FileHandler("test.log");

			logger.addHandler(fh); 

			dump();

			logger.info("cavabien " + Cava.cavabien());
			logger.info("info " + Cava.info());
			java.util.Calendar today = java.util.Calendar.getInstance();
			today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0,0,0);
			System.out.println(today.getTimeInMillis() / 1000);
			java.text.SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			System.out.println(sdf.format(new java.util.Date(Long.parseLong("1266274800000"))));

		}catch(Exception e){
			logger.warning(""+e);
			logger.warning(printex(e));
		}
			
	}
}
