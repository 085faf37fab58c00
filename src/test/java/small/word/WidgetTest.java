/*
 * Exercises Widget and WidgetService through Robolectric's widget manager. Each test starts with
 * Main opened once and a widget added, whose first sentence must come from the sentences.txt list.
 * Text is either pushed through Tools.pushToWidget or fetched by broadcasts, then read back from
 * the widget's views. A mark pushed beforehand shows when a fetched sentence has replaced it.
 * Preferences are set directly through Phone, and the history file and toasts are checked
 * alongside.
 */
package small.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private ShadowAppWidgetManager widgets;
	private int id;
	private Tools tools;
	private List<String> lines;

	/** The user opens the app once, then adds the widget, which fills itself from the sentence API. */
	@Before
	public void addWidget() throws Exception {
		lines = Files.readAllLines(Paths.get("stubs/server/sentences.txt"));
		// Opening Main once stamps the trial time, so the widget is within its trial here;
		// trialOverShowsItsText moves that stamp back.
		Robolectric.setupActivity(Main.class);
		tools = new Tools(Phone.context());
		widgets = shadowOf(AppWidgetManager.getInstance(Phone.context()));
		id = widgets.createWidget(Widget.class, R.layout.widget);
		assertEquals("一句：获取中……", text(R.id.tvSentence));
		Phone.waitFor(() -> !text(R.id.tvSentence).startsWith("一句："));
		assertTrue(ShadowToast.showedToast("一句：长按桌面插件可扩大缩小！"));
		assertTrue(lines.contains(shown()));
	}

	private TextView view(int id) {
		return widgets.getViewFor(this.id).findViewById(id);
	}

	private String text(int id) {
		// A hidden view reads as empty, so text and shown reflect only what is visible.
		return view(id).getVisibility() == View.VISIBLE ? view(id).getText().toString() : "";
	}

	/** The sentence and its source line as the widget shows them, in their default views. */
	private String shown() {
		return text(R.id.tvSentence) + text(R.id.tvSource);
	}

	/** Pushes a mark, so that the next sentence is known by the mark's going. */
	private void mark() throws Exception {
		push("#");
		assertEquals("#", text(R.id.tvSentence));
	}

	private String nextSentence() throws Exception {
		Phone.waitFor(() -> !text(R.id.tvSentence).equals("#"));
		return shown();
	}

	private void push(String sentence) throws Exception {
		tools.pushToWidget(sentence);
		Phone.waitFor(() -> true);
	}

	@Test
	public void eachSourceFillsTheWidgetAndTheHistory() throws Exception {
		// The list is fetched while the network is up and stored as the cached file, so the update
		// under the cut network must be served from that file.
		tools.writeFile("sentences", tools.sendGet("http://static.sentences.example/sentences", ""));
		Phone.cutNetwork(true);
		try {
			mark();
			tools.updateAppwidget();
			assertTrue(lines.contains(nextSentence()));
		} finally {
			Phone.cutNetwork(false);
		}

		// Switches the source so that only the local collection is enabled, read from the
		// "collection" file.
		Phone.set("senYiju", false);
		Phone.set("senBendi", true);
		tools.writeFile("collection", "[{\"hitokoto\":\"本地之句\",\"source\":\"我\"}]");
		mark();
		tools.updateAppwidget();
		assertEquals("本地之句——我", nextSentence());
		// With an empty collection, the update must end in a toast.
		tools.writeFile("collection", "[]");
		tools.updateAppwidget();
		Phone.waitFor(() -> "本地句集为空，无法刷新句子！".equals(ShadowToast.getTextOfLatestToast()));

		Phone.set("senBendi", false);
		Phone.set("senZiding", true);
		// The custom source is a URL plus one regex for the sentence and one for its source, each
		// with a group for the part to show.
		Phone.set("zidingUrl", "https://recommend.wetolink.com/api/v2/app_recommend/pull");
		Phone.set("zidingRegex", "\"appName\":\"([^\"]*)\"");
		Phone.set("zidingSourceRegex", "\"description\":\"([^\"]*)\"");
		mark();
		tools.updateAppwidget();
		assertEquals("记账本——简单好用的个人记账工具", nextSentence());

		push("推送之句——某人");
		assertEquals("推送之句——某人", shown());
		assertEquals("", tools.getString("pushToWidget"));

		JSONArray history = new JSONArray(tools.readFile("historySentences"));
		String apis = "";
		for (int i = 0; i < history.length(); i++) {
			apis += history.getJSONObject(i).getString("api") + " ";
		}
		// The history has one entry per update above, the setup's included, and none for the
		// pushes.
		assertEquals("一句源 一句源 本地源 本地源 自定源 ", apis);
	}

	@Test
	public void settingsShapeTheText() throws Exception {
		// A push splits at the dash: the part before it goes to tvSentence, and the dash with what
		// follows goes to tvSource.
		push("甲，乙——丙");
		assertEquals("甲，乙", text(R.id.tvSentence));
		assertEquals("——丙", text(R.id.tvSource));
		assertEquals(0xffffffff, view(R.id.tvSentence).getCurrentTextColor());

		Phone.set("displaySource", false);
		push("甲，乙——丙");
		assertEquals("", text(R.id.tvSource));
		Phone.set("displaySource", true);
		push("甲——");
		assertEquals("甲", shown());

		Phone.set("vertical", true);
		push("甲乙——《丙》");
		// Vertical mode puts one character per line. The source moves to tvSourceV, with its
		// dashes and book marks turned into their vertical forms.
		assertEquals("甲\n乙", text(R.id.tvSentence));
		assertEquals("｜\n｜\n︽\n丙\n︾", text(R.id.tvSourceV));
		assertEquals("", text(R.id.tvSource));
		Phone.set("vertical", false);

		Phone.set("shadow", true);
		Phone.set("alignment", "右对齐");
		push("甲——丙");
		// Shadow with right alignment moves the text into the second set of views, tvSentence2R
		// and tvSource2, and leaves tvSentence empty.
		assertEquals("甲", text(R.id.tvSentence2R));
		assertEquals("——丙", text(R.id.tvSource2));
		assertEquals("", text(R.id.tvSentence));
		Phone.set("shadow", false);
		Phone.set("alignment", "左对齐");
		push("甲");
		assertEquals("甲", text(R.id.tvSentenceL));

		Phone.set("alignment", "居中");
		Phone.set("ladder", true);
		push("甲，乙，丙");
		assertEquals("甲\n       乙\n              丙", text(R.id.tvSentence));
		Phone.set("ladder", false);

		Phone.set("autoEnd", true);
		push("甲");
		// The full stop is added only when the text has no closing punctuation, so a sentence
		// ending in ！ stays as it is.
		assertEquals("甲。", text(R.id.tvSentence));
		push("甲！");
		assertEquals("甲！", text(R.id.tvSentence));
		Phone.set("autoEnd", false);

		Phone.set("tradition", true);
		push("简体字——书");
		assertEquals("簡體字——書", shown());
		Phone.set("tradition", false);

		Phone.set("fontBold", true);
		Phone.set("widgetFontColor", "#ff0000");
		Phone.set("fontSize", "30");
		Phone.set("sourceFontSize", "10");
		push("甲——丙");
		Spanned bold = (Spanned) view(R.id.tvSentence).getText();
		assertEquals(Typeface.BOLD, bold.getSpans(0, bold.length(), StyleSpan.class)[0].getStyle());
		assertEquals(0xffff0000, view(R.id.tvSentence).getCurrentTextColor());
		assertEquals(0xffff0000, view(R.id.tvSource).getCurrentTextColor());
		// Sizes are set in sp, so the expected pixel size comes from sp() for the current density,
		// and 0.01 allows for rounding.
		assertEquals(sp(30), view(R.id.tvSentence).getTextSize(), 0.01);
		assertEquals(sp(10), view(R.id.tvSource).getTextSize(), 0.01);
	}

	private float sp(int size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, Phone.context().getResources().getDisplayMetrics());
	}

	/**
	 * A tap on the widget creates WidgetService and starts it, which runs the click setting's
	 * action; the start reaches it a moment after its creation, as on a phone. A second tap 100 ms
	 * later reaches the running service as a new start.
	 */
	private void tap(boolean twice) throws Exception {
		widgets.getViewFor(id).findViewById(R.id.btSentence).performClick();
		Intent service = shadowOf((Application) Phone.context()).getNextStartedService();
		assertEquals(WidgetService.class.getName(), service.getComponent().getClassName());
		ServiceController<WidgetService> started = Robolectric.buildService(WidgetService.class, service).create();
		Thread.sleep(20);
		started.startCommand(0, 1);
		if (twice) {
			Thread.sleep(100);
			started.startCommand(0, 2);
		}
	}

	@Test
	public void tapsRunTheirActions() throws Exception {
		// Each click value is a setting label the service matches. The pushed sentence is what the
		// copy action takes.
		Phone.set("click", "复制句子");
		push("复制之句");
		tap(false);
		ClipboardManager clipboard = (ClipboardManager) Phone.context().getSystemService(Context.CLIPBOARD_SERVICE);
		Phone.waitFor(() -> clipboard.getPrimaryClip() != null);
		assertEquals("复制之句", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制 \"复制之句\"", ShadowToast.getTextOfLatestToast());

		Phone.set("click", "进入主界面");
		tap(false);
		Application app = (Application) Phone.context();
		// The service starts Main asynchronously, so the intent is peeked until it is there and
		// only then taken.
		Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Phone.set("click", "刷新句子");
		mark();
		tap(false);
		assertTrue(lines.contains(nextSentence()));

		Phone.set("click", "无");
		// With the single tap set to do nothing, only the double tap can start Main here.
		Phone.set("twoClick2", "进入主界面");
		tap(true);
		Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serviceCachesTheListOnceOnWifi() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) Phone.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		Phone.set("click", "无");
		Robolectric.buildService(WidgetService.class).create();
		// No Wi-Fi has been set yet, so half a second later the service must not have written the
		// cache.
		Thread.sleep(500);
		assertEquals("", tools.readFile("sentences"));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Robolectric.buildService(WidgetService.class).create();
		// isSentences is awaited as the sign that the download finished. The file then decodes
		// with the key smallword into the sentences.txt lines, joined by |.
		Phone.waitFor(() -> tools.getBoolean("isSentences"));
		assertEquals(lines, Arrays.asList(tools.decode("smallword", tools.readFile("sentences")).split("\\|")));

		// With isSentences already set, emptying the file and creating the service again must not
		// fetch a second time.
		tools.writeFile("sentences", "");
		Robolectric.buildService(WidgetService.class).create();
		Thread.sleep(500);
		assertEquals("", tools.readFile("sentences"));
	}

	@Test
	public void trialOverShowsItsText() throws Exception {
		// Moving the trial stamp 31 minutes back puts it past the trial, so any text, pushed or
		// fetched, gives way to the trial notice.
		tools.putLong("tryTime", System.currentTimeMillis() - 31 * 60 * 1000);
		push("甲——丙");
		assertEquals("一句APP完整版体验时间已到，请购买完整版！—— 一句APP", shown());
	}
}
