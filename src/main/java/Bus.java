import java.util.Locale;

import javax.swing.JFrame;

//Main window of the program: checks the update site for a newer version at start

class Bus extends JFrame {

	Bus() {
		super("Ratpastonbus");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(640, 480);
	}

	//closes the window and ends the program
	public void exit() {
		dispose();
		System.exit(0);
	}

	/**
	 * @param args [proxyhost proxyport [login password]]
	 */
	public static void main(String[] args) {
		Utilities.setBundle(Locale.getDefault());
		Bus bus = new Bus();
		bus.setVisible(true);
		boolean useproxy = args.length >= 2;
		String proxyhost = useproxy ? args[0] : "";
		String proxyport = useproxy ? args[1] : "";
		String proxylogin = args.length >= 4 ? args[2] : "";
		String proxypassword = args.length >= 4 ? args[3] : "";
		Utilities.checkIfNewVersionAvailable(useproxy, proxyhost, proxyport, proxylogin, proxypassword, true, bus);
	}
}
