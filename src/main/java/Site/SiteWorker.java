package Site;

public class SiteWorker {
	public static String replaceContent(String name, String value, String data) {
		return data.replace("{" + name + "}", value == null ? "" : value);
	}
	public static String redirect(String url, int ms) {
		return "<script type=\"text/javascript\">setTimeout(function(){window.location='" + url + "';}, " + ms + ");</script>";
	}
}
