/*
 * Writes log lines and stack traces to standard output; log and passiveLog currently behave
 * identically.
 */
package Common;

public class CLog {
	public static void log(String message) {
		System.out.println(message);
	}
	public static void passiveLog(String message) {
		System.out.println(message);
	}
	public static void logStackTrace(Exception ex) {
		ex.printStackTrace(System.out);
	}
}
