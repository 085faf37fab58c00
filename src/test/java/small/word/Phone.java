/*
 * Static helpers the tests share: the application context, direct writes to the default
 * preferences that Tools reads, a network switch built on JVM proxy properties, and a wait loop
 * that pumps the main looper.
 */
package small.word;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the tests do in place of a person at the phone. */
class Phone {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void set(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, value).commit();
	}

	static void set(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(key, value).commit();
	}

	/** Cuts this JVM off from the stand-in (a proxy address where nothing listens), or joins it again. */
	static void cutNetwork(boolean cut) {
		for (String scheme : new String[] {"http", "https"}) {
			if (cut) {
				System.setProperty(scheme + ".proxyHost", "127.0.0.1");
				// Java's URL connections honour these properties, so every HTTP and HTTPS request
				// in this JVM goes to that port and fails.
				System.setProperty(scheme + ".proxyPort", "9");
			} else {
				System.clearProperty(scheme + ".proxyHost");
			}
		}
	}

	/** Runs the main looper until done holds: worker threads and the stand-in answer meanwhile. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		do {
			// idle runs whatever is queued now, and the sleep gives worker threads time to post
			// more. After 10 seconds the test fails.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		fail("timed out");
	}
}
