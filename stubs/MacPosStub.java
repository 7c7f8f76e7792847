// Stand-in for the MacPOS server at https://skyepos.com, which cannot be had here: an HTTPS file server
// on port 443 over DIR/macpos/ with the self-signed DIR/skyepos.p12 (CN and SAN skyepos.com, password changeit).
// The program reaches it through -Djdk.net.hosts.file=stubs/hosts and that keystore as its trust store.
// Start (as root, for port 443): java -cp target/test-classes MacPosStub [DIR, default stubs]
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class MacPosStub {
	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : "stubs";
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(dir + "/skyepos.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			Path file = Paths.get(dir, "macpos", exchange.getRequestURI().getPath());
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : "not found".getBytes();
			exchange.sendResponseHeaders(Files.isRegularFile(file) ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
