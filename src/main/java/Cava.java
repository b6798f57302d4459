import java.net.URLEncoder;

//Licence check: asks the registration site whether this computer's copy is registered

class Cava {

	private Cava() {
	}

	//true only when the registration site answers "ok" for this computer's serial number
	public static boolean cavabien() {
		return info().equals("ok");
	}

	//what the registration site says about this computer's serial number
	public static String info() {
		try {
			return Utilities.getHttpFileAsString(Utilities.myURL + "/cgi-bin/licence.pl?serial=" + URLEncoder.encode(Utilities.dump(), "UTF-8"), false, "", "", "", "").trim();
		} catch (Exception e) {
			Utilities.logger.warning("" + e);
			return "" + e;
		}
	}
}
