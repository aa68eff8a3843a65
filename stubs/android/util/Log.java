/*
 * Stand-in for the Android runtime's log (android.util.Log), so that the socket library and its
 * demo (socket/MySocketJava) run on a plain JVM, off any device: android-all's Log needs the
 * device's native log. Only what the library calls is here; a record goes to standard error in
 * logcat's brief form.
 */
package android.util;

public final class Log {
	private Log() {
	}

	public static int e(String tag, String msg) {
		String line = "E/" + tag + ": " + msg;
		System.err.println(line);
		return line.length();
	}
}
