import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.NumberFormat;
import java.time.LocalDate;

import Bamboo.Bamboo_2;
import Common.CDatabase;
import Common.CPrefs;

/** Starts the program once, as its README does, in target/ (surefire's working folder), with the FastPass stand-in beside it. */
public class Server {
	/**
	 * Default-locale currency format; the pages' totals are expected in the same format.
	 */
	static final NumberFormat money = NumberFormat.getCurrencyInstance();
	static final String YESTERDAY = LocalDate.now().minusDays(1).toString();
	static String base;

	static synchronized void start() throws Exception {
		// base is set last, so a start that throws is tried again by the next test.
		if (base != null) return;
		// A fresh database each run; the program makes the schema on first use.
		Files.deleteIfExists(Paths.get("bamboo.db"));
		// target/ is the working folder, so files come from the project root one level up.
		Files.copy(Paths.get("../bamboo.properties"), Paths.get("bamboo.properties"), StandardCopyOption.REPLACE_EXISTING);
		// Ports are found free, then released; the servers bind them right after.
		int port = freePort(), fastpass = freePort();
		CPrefs.setStringPref("port", "" + port);
		CPrefs.setStringPref("fastpassurl", "http://localhost:" + fastpass);
		// the stand-in's orders were bought "yesterday", whatever day the tests run
		Files.writeString(Paths.get("fastpass-test.json"), Files.readString(Paths.get("../stubs/fastpass.json")).replace("2026-12-10", YESTERDAY));
		FastPassStub.main(new String[] {"" + fastpass, "fastpass-test.json"});
		Bamboo_2.main(new String[0]);
		CDatabase.getRegistration(""); // the program makes its tables on first use
		base = "http://localhost:" + port;
	}
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
	static HttpURLConnection open(String path) throws Exception {
		start();
		return (HttpURLConnection) new URL(base + path).openConnection();
	}
	static String read(HttpURLConnection connection) throws IOException {
		// HttpURLConnection throws from getInputStream on 4xx and 5xx, so the error body is read
		// from getErrorStream.
		try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
	static String get(String path) throws Exception {
		return read(open(path));
	}
	/** A multipart POST, as the order form sends it: name, value, name, value... */
	static String post(String path, String... fields) throws Exception {
		HttpURLConnection connection = open(path);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=BambooTest");
		StringBuilder body = new StringBuilder();
		// fields must have an even length; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--BambooTest\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		connection.getOutputStream().write((body + "--BambooTest--\r\n").getBytes(StandardCharsets.UTF_8));
		return read(connection);
	}
	/** Runs SQL on bamboo.db; answers the first column of the first row of a query. */
	static String sql(String statement) throws Exception {
		// Its own connection to the same file, separate from the program's.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:bamboo.db"); Statement st = db.createStatement()) {
			// A statement without a result set answers null, and so does a query with no rows.
			if (!st.execute(statement)) return null;
			try (ResultSet rs = st.getResultSet()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
	static String status(String code) throws Exception {
		// The status of the code's order as text; null when there is no order.
		return sql("SELECT orderstatus FROM regorders JOIN registrations USING (regid) WHERE code = '" + code + "'");
	}
}
