// Stand-in for an IDE's debug-log hook, which that IDE's runtime supplies when it runs the app:
// each screen and the service hand it their context first. Here there is no IDE to log to, so it
// does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(Context context, String ideId) {
	}
}
