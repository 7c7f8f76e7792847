package Site;

public class SiteWorker {
	public static String replaceContent(String name, String value, String data) {
		// Replaces every {name}; a null value empties the placeholder.
		return data.replace("{" + name + "}", value == null ? "" : value);
	}
	/** value with the characters that HTML reads as markup written as entities. */
	public static String escape(String value) {
		// & goes first so the entities added after it are not escaped again: <Kid> becomes
		// &lt;Kid&gt;.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	public static String redirect(String url, int ms) {
		return "<script type=\"text/javascript\">setTimeout(function(){window.location='" + url + "';}, " + ms + ");</script>";
	}
}
