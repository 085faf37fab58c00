/*
 * Tests the collection screen end to end: sentences are added through the menu's dialog, then the
 * rows, the stored "collection" JSON, widget broadcasts, share intents and the cloud copy are
 * checked. Each test starts from a fresh Collection opened from Main's menu. It keeps the
 * controller so it can pause and resume the screen, which makes the screen read the file again.
 */
package small.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
	private ActivityController<Collection> controller;
	private Collection coll;
	private Tools tools;

	/** Opened as a user opens it: from Main's menu. */
	@Before
	public void open() {
		Main main = Robolectric.setupActivity(Main.class);
		shadowOf(main).clickMenuItem(R.id.menuColl);
		controller = Robolectric.buildActivity(Collection.class, shadowOf(main).getNextStartedActivity()).setup();
		coll = controller.get();
		// A second Tools on the same activity reads and writes the same preferences and files the
		// screen uses.
		tools = new Tools(coll);
	}

	private AlertDialog dialog() throws Exception {
		// Idling the main looper once lets a dialog opened by the last click be shown before it is
		// fetched as the latest.
		Phone.waitFor(() -> true);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		Phone.waitFor(() -> true);
	}

	private void add(String content, String source) throws Exception {
		shadowOf(coll).clickMenuItem(R.id.menuCollAdd);
		AlertDialog add = dialog();
		((EditText) add.findViewById(R.id.etCollAddContent)).setText(content);
		((EditText) add.findViewById(R.id.etCollAddSource)).setText(source);
		press(add, AlertDialog.BUTTON_POSITIVE);
	}

	private LinearLayout list() {
		return coll.findViewById(R.id.llCollMain);
	}

	/** The row's sentence and, when shown, its source. */
	private String row(int i) {
		TextView source = list().getChildAt(i).findViewById(R.id.tvCollItemSource);
		String content = ((TextView) list().getChildAt(i).findViewById(R.id.tvCollItemContent)).getText().toString();
		// The row is joined with the same dash as the widget text. A hidden source leaves the
		// sentence on its own.
		return source.getVisibility() == View.VISIBLE ? content + "——" + source.getText() : content;
	}

	private boolean widgetAskedToUpdate() {
		// Scans every broadcast the app has sent so far; Tools.updateAppwidget is what sends this
		// action.
		for (Intent intent : shadowOf((Application) Phone.context()).getBroadcastIntents()) {
			if ("small.word.updateappwidget".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void emptyHintThenParseToast() throws Exception {
		assertEquals(View.VISIBLE, coll.findViewById(R.id.tvCollEmpty).getVisibility());
		assertEquals(0, list().getChildCount());
		tools.writeFile("collection", "{broken");
		// Pausing and resuming makes the screen read the file again, which is how the broken JSON
		// reaches the parser.
		controller.pause().resume();
		Phone.waitFor(() -> true);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("解析句集数据异常 "));
	}

	@Test
	public void addedSentencesShowNewestFirst() throws Exception {
		add("甲句", "甲源");
		add("乙句", "");
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, coll.findViewById(R.id.tvCollEmpty).getVisibility());
		assertEquals(2, list().getChildCount());
		assertEquals("乙句", row(0));
		// Newest first: the second add is row 0, and its empty source leaves that row without a
		// dash.
		assertEquals("甲句——甲源", row(1));
	}

	@Test
	public void deleteRemovesItsRowAndRefreshesTheWidgetShowingIt() throws Exception {
		add("甲句", "甲源");
		add("乙句", "乙源");
		add("丙句", "丙源");
		// Marks the widget as showing the middle sentence, in sentence-dash-source form, so that
		// deleting it must lead to a widget update.
		tools.putString("sentence", "乙句——乙源");
		// Row 1 is the second add, because rows run newest first.
		list().getChildAt(1).findViewById(R.id.btCollItemDelete).performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, list().getChildCount());
		assertEquals("丙句——丙源", row(0));
		assertEquals("甲句——甲源", row(1));
		// The file keeps the oldest entry first, the reverse of the rows, with the deleted entry
		// gone.
		assertEquals("[{\"source\":\"甲源\",\"hitokoto\":\"甲句\"},{\"source\":\"丙源\",\"hitokoto\":\"丙句\"}]", tools.readFile("collection"));
		assertTrue(widgetAskedToUpdate());
	}

	@Test
	public void shareSendsTheSentenceWithSourceAndLink() throws Exception {
		add("甲句", "甲源");
		list().getChildAt(0).findViewById(R.id.btCollItemShare).performClick();
		Intent chooser = shadowOf(coll).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("甲句\n——甲源\n\n分享自一句app http://coolapk.com/apk/small.word", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void editShowsAtOnceRefreshesTheWidgetAndReachesTheCloud() throws Exception {
		// The name is set before the edit so that the automatic upload lands under a known query,
		// which is read back below.
		tools.putString("userName", "editor");
		add("甲句", "甲源");
		tools.putString("sentence", "甲句——甲源");
		list().getChildAt(0).performClick();
		AlertDialog edit = dialog();
		((EditText) edit.findViewById(R.id.etCollItemEditContent)).setText("改过的句");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		assertEquals("改过的句——甲源", row(0));
		assertTrue(widgetAskedToUpdate());
		Phone.waitFor(() -> "已备份到云端".equals(ShadowToast.getTextOfLatestToast()));
		// A plain GET to the cloud with the same name must return exactly the file now on the
		// device.
		try (InputStream cloud = new URL("http://app-site.example/cloud?name=editor").openStream()) {
			assertEquals(tools.readFile("collection"), new String(cloud.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void pushShowsTheSentenceOnTheWidget() throws Exception {
		// Registering a widget first gives the neutral button's push somewhere to show.
		int id = shadowOf(AppWidgetManager.getInstance(coll)).createWidget(Widget.class, R.layout.widget);
		add("甲句", "甲源");
		list().getChildAt(0).performClick();
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		TextView widget = shadowOf(AppWidgetManager.getInstance(coll)).getViewFor(id).findViewById(R.id.tvSentence);
		Phone.waitFor(() -> widget.getText().toString().equals("甲句"));
	}

	@Test
	public void backupThenRestoreBringsTheCollectionBack() throws Exception {
		tools.putString("userName", "backer");
		add("甲句", "甲源");
		add("乙句", "");
		shadowOf(coll).clickMenuItem(R.id.menuBackup);
		Backup backup = Robolectric.buildActivity(Backup.class, shadowOf(coll).getNextStartedActivity()).setup().get();
		backup.findViewById(R.id.btBackupUp).performClick();
		Phone.waitFor(() -> "已备份到云端".equals(ShadowToast.getTextOfLatestToast()));
		// Emptying the local file shows that the rows afterwards come from the restored copy.
		tools.writeFile("collection", "[]");
		backup.findViewById(R.id.btBackupRestore).performClick();
		Phone.waitFor(() -> "已从云端恢复句集".equals(ShadowToast.getTextOfLatestToast()));
		// Restore writes only the file; the resume is what makes the open screen show it.
		controller.pause().resume();
		assertEquals(2, list().getChildCount());
		assertEquals("乙句", row(0));
		assertEquals("甲句——甲源", row(1));
	}
}
