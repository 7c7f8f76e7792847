/*
 * Loads HTML templates from the classpath folder /site as UTF-8 text, logging and answering an
 * empty string when one is missing. It also fills the footer's {networkstatus} with Online or
 * Offline.
 */
package Common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import Site.SiteWorker;

public class CSource {
	public static String getSiteSource(String name) {
		try (InputStream in = CSource.class.getResourceAsStream("/site/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException | NullPointerException e) {
			CLog.log("Missing site source: " + name);
			return "";
		}
	}
	public static String getFooter(boolean online) {
		return SiteWorker.replaceContent("networkstatus", online ? "Online" : "Offline", getSiteSource("footer.html"));
	}
}
