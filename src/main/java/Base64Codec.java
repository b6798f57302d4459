//Base64 encoding of the serial number and of the proxy login

class Base64Codec {

	private Base64Codec() {
	}

	//standard Base64, padded with '='
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
