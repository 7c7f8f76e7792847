/*
 * Sends an HTML error page built from the site header, a box showing the code and message, and a
 * footer reflecting Bamboo_2.networkOnline; the code is also the HTTP status.
 */
package Site;

import Bamboo.Bamboo_2;
import Common.CNetwork;
import Common.CSource;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class ErrorPage {
	public static void go(int code, Request request, Response response, String message) {
		String data = CSource.getSiteSource("header.html");
		data += "<div class=\"formbox\"><div class=\"formtitle\">Error " + code + ": " + message + "</div></div>";
		data += CSource.getFooter(Bamboo_2.networkOnline);
		CNetwork.send(response, data, code);
	}
}
