/*
 * Preference getters read the app's default SharedPreferences and fall back to the empty string,
 * false or 0, while setters commit at once. Private files and network replies both pass through
 * read, which collects the bytes and decodes them as UTF-8 once at the end. Network calls block,
 * so upToCloud and Backup's restore run them on worker threads and report back through toast,
 * which hops to the main looper. Widget refreshes are broadcasts addressed to Widget, and
 * pushToWidget leaves its text in a preference for the widget to take.
 */
package small.word;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The helper behind every screen, the widget and the service: settings, files, dialogs, intents
 * and the network.
 */
public class Tools {

	/** The cloud that keeps each user's collection: POST stores it, GET gives it back. */
	static final String CLOUD = "http://app-site.example/cloud";

	private final Context context;

	/** Keeps the context only: Collection builds this before the activity has its base context. */
	public Tools(Context context) {
		this.context = context;
	}

	/*=======↓设置↓======*/

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String key) {
		return prefs().getString(key, "");
	}

	public void putString(String key, String value) {
		// commit stores the value before it returns, so a reader right after sees it, such as
		// Widget handling pushToWidget's broadcast.
		prefs().edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return prefs().getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public int getInt(String key) {
		return prefs().getInt(key, 0);
	}

	public long getLong(String key) {
		return prefs().getLong(key, 0);
	}

	public void putLong(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	/** A size that Main's screen keeps as text; the screen's default while it is unset. */
	public int getSizeInt(String key) {
		// Loading the screen's defaults first, without overwriting values already set, makes an
		// unset key read as its default rather than as the empty string.
		PreferenceManager.setDefaultValues(context, R.xml.main, false);
		return Integer.parseInt(getString(key));
	}

	/*=======↓文件↓======*/

	public String readFile(String name) {
		// A missing file reads as the empty string, so a first run looks like an empty collection.
		try {
			return read(context.openFileInput(name));
		} catch (IOException e) {
			return "";
		}
	}

	public void writeFile(String name, String text) {
		// MODE_PRIVATE replaces the whole file. The stream is closed even when the write fails,
		// and a failure is reported by toast rather than thrown.
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			toast("写入文件失败 " + e.toString());
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies 4096-byte chunks until read returns -1. Decoding once at the end keeps a
			// multi-byte character whole when it is split between two chunks.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// The stream is always closed here, so readFile and sendGet hand it over and do not
			// close it themselves.
			in.close();
		}
	}

	/*=======↓界面↓======*/

	/** Worker threads call this too, so the toast is shown on the main looper. */
	public void toast(final String text) {
		// Posting to the main looper lets any thread call this. The toast only shows once that
		// looper runs, which is why the tests idle it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public View findV(View view, int id) {
		return view.findViewById(id);
	}

	public TextView findTv(View view, int id) {
		return (TextView) findV(view, id);
	}

	public EditText findEt(View view, int id) {
		return (EditText) findV(view, id);
	}

	public void setClick(View view, View.OnClickListener listener) {
		view.setOnClickListener(listener);
	}

	public void svToTop(ScrollView sv) {
		sv.scrollTo(0, 0);
	}

	public void startActivity(Class<?> activity) {
		context.startActivity(new Intent(context, activity));
	}

	public void getDialog(View view, String title, String message, String positive, DialogInterface.OnClickListener positiveListener,
			String negative, DialogInterface.OnClickListener negativeListener) {
		getDialog(view, title, message, positive, positiveListener, negative, negativeListener, "", null);
	}

	/** The view and message are shown when given, and a button for each label that is not empty. */
	public void getDialog(View view, String title, String message, String positive, DialogInterface.OnClickListener positiveListener,
			String negative, DialogInterface.OnClickListener negativeListener, String neutral, DialogInterface.OnClickListener neutralListener) {
		// message and the three labels are compared with equals, so none of them may be null; only
		// view may be null.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
		if (view != null) {
			builder.setView(view);
		}
		if (!message.equals("")) {
			builder.setMessage(message);
		}
		if (!positive.equals("")) {
			builder.setPositiveButton(positive, positiveListener);
		}
		if (!negative.equals("")) {
			builder.setNegativeButton(negative, negativeListener);
		}
		if (!neutral.equals("")) {
			builder.setNeutralButton(neutral, neutralListener);
		}
		builder.show();
	}

	/*=======↓意图↓======*/

	public void postUrl(String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void postShare(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, "分享"));
	}

	/** With withLink, the app's link follows the text, as ShareWithLinkListener adds it. */
	public void postShare(String text, boolean withLink) {
		postShare(withLink ? text + "\n\n分享自一句app http://coolapk.com/apk/small.word" : text);
	}

	public void copyStr(String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("一句", text));
	}

	/*=======↓网络↓======*/

	/** Blocks: call it off the main thread. */
	public String sendGet(String url, String params) throws Exception {
		// params must arrive already encoded, as Backup turns the name "a b" into name=a+b. An
		// empty params string leaves the URL without a query.
		URLConnection connection = new URL(params.equals("") ? url : url + "?" + params).openConnection();
		// The 5-second connect and read timeouts keep an unreachable host from holding the worker
		// thread for long.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return read(connection.getInputStream());
	}

	public static Bitmap getBitmapFromURL(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Sends the "collection" file to the cloud under the userName setting, on a worker thread. */
	public void upToCloud() {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(CLOUD + "?name=" + URLEncoder.encode(getString("userName"), "UTF-8")).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					// Because there is a body to send, HttpURLConnection makes the request a POST.
					connection.setDoOutput(true);
					// The body is written and closed before getResponseCode, which is the call
					// that sends the request and waits for the answer.
					try (OutputStream out = connection.getOutputStream()) {
						out.write(readFile("collection").getBytes("UTF-8"));
					}
					// Any status other than 200 becomes an IOException, so it ends in the same
					// failure toast as a network error.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode());
					}
					toast("已备份到云端");
				} catch (IOException e) {
					toast("备份到云端失败 " + e.toString());
				}
			}
		}).start();
	}

	public Message msg(int what, Object obj) {
		return Message.obtain(null, what, obj);
	}

	/*=======↓桌面插件↓======*/

	public void updateAppwidget() {
		// Naming the class makes the broadcast explicit, so it reaches Widget only.
		context.sendBroadcast(new Intent("small.word.updateappwidget").setClass(context, Widget.class));
	}

	/** Widget.update shows the pushed text before any source, and clears it. */
	public void pushToWidget(String text) {
		// The text is committed before the broadcast, so Widget finds it when it handles the
		// broadcast.
		putString("pushToWidget", text);
		updateAppwidget();
	}

	/*=======↓文本↓======*/

	/** Both ends included. */
	public int rand(int min, int max) {
		// Picks one of max - min + 1 values counting up from min: rand(1, 3) gives 1, 2 or 3.
		return min + new Random().nextInt(max - min + 1);
	}

	/** The first match: its group 1 when the regex has a group. Throws when nothing matches. */
	public String getMatcher(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		matcher.find();
		// For x=(\d+) on "x=12" the result is group 1, "12". For \d+ on the same text it is the
		// whole match, also "12".
		return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
	}

	/** Whether the sentence lacks a closing punctuation mark. */
	public boolean isNeedEnd(String sentence) {
		// (?s) lets the dot cross line breaks, and \p{P} matches any Unicode punctuation, so "Hi!"
		// needs no end and "Hi" does.
		return !sentence.matches("(?s).*\\p{P}");
	}

	public String SimToTra(String text) {
		return ZhConverterUtil.toTraditional(text);
	}

	/** The cached sentence list comes as Base64 of its UTF-8 bytes XORed with the key's bytes. */
	public String decode(String key, String text) throws Exception {
		byte[] data = Base64.decode(text, Base64.DEFAULT);
		byte[] keyBytes = key.getBytes("UTF-8");
		for (int i = 0; i < data.length; i++) {
			// The key repeats over the data: with a 3-byte key, data byte 3 is XORed with key byte
			// 0 again.
			data[i] ^= keyBytes[i % keyBytes.length];
		}
		return new String(data, "UTF-8");
	}
}
