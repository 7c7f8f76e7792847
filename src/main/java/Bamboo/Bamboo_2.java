/*
 * Runs the HTTP server: main reads the port pref, binds a Simple framework socket to one Bamboo_2
 * container, and handle sends each request by path prefix to the registration pages or to a 404
 * error page. The static networkOnline flag is set by CNetwork's FastPass calls and read when
 * error pages build their footer.
 */
package Bamboo;

import java.net.InetSocketAddress;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.SocketConnection;

import Common.CLog;
import Common.CPrefs;
import Site.ErrorPage;
import Site.Registrationorders;

public class Bamboo_2 implements Container {
	public static boolean networkOnline = false;

	public void handle(Request request, Response response) {
		String path = request.getPath().getPath();
		// Prefix matching means paths like /registrationorders/new or /registrationam2 also reach
		// Registrationorders.
		if (path.startsWith("/registrationorders") || path.startsWith("/registrationam")) {
			Registrationorders.go(request, response);
		} else {
			ErrorPage.go(404, request, response, "Page not found: " + path);
		}
	}
	public static void main(String[] args) throws Exception {
		String port = CPrefs.getStringPref("port");
		// The Not Set! sentinel from CPrefs falls back to 8080; a non-numeric value makes parseInt
		// throw out of main before the socket binds.
		int listen = port.equals("Not Set!") ? 8080 : Integer.parseInt(port);
		new SocketConnection(new ContainerSocketProcessor(new Bamboo_2())).connect(new InetSocketAddress(listen));
		CLog.log("Bamboo listening on port " + listen);
	}
}
