/*
 * Request and response helpers for the Simple HTTP server plus outbound HTTP GETs. Reads go
 * through getQuery, getPart and getHeader; every reply funnels into the four-argument send, which
 * writes a UTF-8 body once and closes the response, with sendRegistration and sendScan first
 * adding a custom header. FastPass calls share get and update Bamboo_2.networkOnline from whether
 * they succeed.
 */
package Common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;
import org.simpleframework.http.Part;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

import Bamboo.Bamboo_2;
import Site.SiteWorker;

public class CNetwork {
	static final String CODECHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	static final SecureRandom random = new SecureRandom();

	public static String getAction(Path path) {
		String[] segments = path.getSegments();
		// For /registrationorders/new the segments are registrationorders and new, so the action
		// is new; a one-segment path gives null.
		return segments.length > 1 ? segments[1] : null;
	}
	public static String getHeader(Request request, String name) {
		return request.getValue(name);
	}
	public static String getQuery(String name, Request request) {
		return request.getQuery().get(name);
	}
	public static String getPart(String name, Request request) {
		Part part = request.getPart(name);
		try {
			return part == null ? null : part.getContent();
		} catch (IOException e) {
			CLog.logStackTrace(e);
			return null;
		}
	}
	public static void send(Response response, String data, int code) {
		send(response, data, "text/html", code);
	}
	static void send(Response response, String data, String contentType, int code) {
		// A handler may already have replied, so a second send is logged and dropped rather than
		// writing to a committed response.
		if (response.isCommitted()) {
			CLog.log("Response already sent; dropped " + data.length() + " characters");
			return;
		}
		try {
			byte[] body = data.getBytes(StandardCharsets.UTF_8);
			response.setCode(code);
			response.setContentType(contentType + "; charset=utf-8");
			// Length is taken from the encoded bytes, not the string, so a two-byte character like
			// é counts as 2.
			response.setContentLength(body.length);
			response.getOutputStream().write(body);
			response.close();
		} catch (IOException e) {
			CLog.logStackTrace(e);
		}
	}
	public static String redirect(String url) {
		return SiteWorker.redirect(url, 0);
	}
	public static void sendRegistration(Response response, String data, TEPReg reg, TEPRegOrder tro, String contentType, int code) {
		JSONObject json = new JSONObject();
		json.put("code", reg.code).put("name", reg.name).put("lastname", reg.lastname).put("email", reg.email)
			.put("phone", reg.phone).put("packages", tro.packagesString).put("total", tro.total);
		// The registration fields travel as one JSON string in a response header alongside the
		// normal body.
		response.setValue("PhotoTouch-Registration", json.toString());
		send(response, data, contentType, code);
	}
	public static void sendScan(Response response, String data, String returnURL, String contentType, int code) {
		response.setValue("PhotoTouch-Scan-Return", returnURL);
		send(response, data, contentType, code);
	}
	public static String getCodeFromURL(String url) {
		// For a/b/ABC123 this returns ABC123; with no slash lastIndexOf gives -1, so the whole
		// string is returned.
		return url.substring(url.lastIndexOf('/') + 1);
	}
	public static String generateUniqueCode() {
		StringBuilder code = new StringBuilder();
		// Six picks from 36 characters give 36^6, about 2.18 billion, possible codes.
		for (int i = 0; i < 6; i++) {
			code.append(CODECHARS.charAt(random.nextInt(CODECHARS.length())));
		}
		return code.toString();
	}
	public static String FastPassMarkets() {
		return fastPassGet("/markets");
	}
	public static String FastPassMarketData(String externalId, String startAt, String metric) {
		return fastPassGet("/markets/" + externalId + "/orders?metric=" + metric + "&start_at=" + startAt);
	}
	public static String FastPassRequest(String code) {
		return fastPassGet("/orders/" + code);
	}
	static String fastPassGet(String path) {
		try {
			// If fastpassurl is unset the URL becomes Not Set! plus the path, which fails as a
			// malformed URL and takes the catch branch.
			String body = get(CPrefs.getStringPref("fastpassurl") + path, "");
			Bamboo_2.networkOnline = true;
			return body;
		} catch (IOException e) {
			// Any IOException, including an HTTP error status from getInputStream, marks the
			// network offline and returns "" to callers.
			Bamboo_2.networkOnline = false;
			CLog.log("FastPass request failed: " + e);
			return "";
		}
	}
	public static RequestObject sendSSLGetRequest(RequestObject ro, String authorization) {
		try {
			ro.response = get(ro.url, authorization);
		} catch (IOException e) {
			// On failure the exception text replaces the body, so callers read an error string in
			// the same field.
			ro.response = e.toString();
		}
		return ro;
	}
	static String get(String url, String authorization) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Ten seconds to connect and thirty to read bound how long a FastPass call can block its
		// request thread.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		if (authorization != null && !authorization.isEmpty()) {
			connection.setRequestProperty("Authorization", authorization);
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
