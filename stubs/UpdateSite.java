import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

//Stand-in for the update site and the registration site, which can't be reached here.
//The program reaches it as its HTTP proxy on this machine. For any URL it answers with the file
//of its folder named like the URL's last path segment (404 where there is none);
//the registration site's /cgi-bin/licence.pl always answers "refused".
//Run: java stubs/UpdateSite.java PORT FOLDER

class UpdateSite {

	static HttpServer start(int port, final File folder) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (auth == null ? "" : " Proxy-Authorization: " + auth));
			exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			File f = new File(folder, path.substring(path.lastIndexOf("/") + 1));
			byte[] body = null;
			if (path.endsWith("/cgi-bin/licence.pl")) {
				body = "refused".getBytes();
			} else if (f.isFile()) {
				body = Files.readAllBytes(f.toPath());
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("UpdateSite listening on 127.0.0.1:" + args[0] + " serving " + args[1]);
	}
}
