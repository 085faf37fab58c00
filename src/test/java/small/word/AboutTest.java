/*
 * Drives About and Aboutlinks under Robolectric, reaching them through Main's menu as a user
 * would. Each tap is checked by the intent it starts or by the clipboard and toast it leaves
 * behind. The link list is compared row by row with the apps.tsv file, and a cut network must end
 * in the failure toast.
 */
package small.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/** Opens the screen that the activity's menu item or button starts, as the app starts it. */
	private static <T extends Activity> T open(Activity from, Class<T> screen) {
		// getNextStartedActivity takes the intent off the queue, so each call must match exactly
		// one start. The screen is then built from the very intent the app sent.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static About about() {
		Main main = Robolectric.setupActivity(Main.class);
		shadowOf(main).clickMenuItem(R.id.menuAbout);
		return open(main, About.class);
	}

	private static String opened(Activity activity, int button) {
		return opened(activity, activity.findViewById(button));
	}

	/** The address that a tap on the view opens. */
	private static String opened(Activity activity, View tapped) {
		// The started intent is read right after the click with no waiting, so the tap must start
		// it on the main thread.
		tapped.performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	@Test
	public void buttonsAndMenuDoTheirJobs() throws Exception {
		About about = about();
		assertEquals("http://www.coolapk.com/u/000003", opened(about, R.id.btAboutArchieLiu));
		assertEquals("http://www.coolapk.com/u/000001", opened(about, R.id.btAboutz1576796635));
		assertEquals("http://www.coolapk.com/u/000002", opened(about, R.id.btAboutHange));
		assertEquals("https://jq.qq.com/?_wv=1027&k=GROUP_KEY", opened(about, R.id.btAboutQQGroup));
		assertEquals("http://app-site.example", opened(about, R.id.btAboutSite));
		assertEquals("http://app-site.example/donate", opened(about, R.id.btAboutDonate));
		assertEquals("http://static.app-site.example/share.html", opened(about, R.id.btAboutShareQrcode));

		ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
		about.findViewById(R.id.btAboutEmail).performClick();
		// waitFor idles the main looper, where the toast is posted, and the clipboard is read only
		// once the text has appeared.
		Phone.waitFor(() -> "邮箱地址 已复制".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("author@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		about.findViewById(R.id.btAboutQQ).performClick();
		Phone.waitFor(() -> "QQ号 已复制".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("10000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		about.findViewById(R.id.btAboutShare).performClick();
		// The started intent is the chooser; the share intent sits inside it as EXTRA_INTENT, the
		// way Tools.postShare wraps it.
		Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("赶快下载体验吧！\n\n分享自一句app http://coolapk.com/apk/small.word"));

		about.findViewById(R.id.btAboutLinks).performClick();
		assertEquals(Aboutlinks.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

		shadowOf(about).clickMenuItem(R.id.menuDonate);
		assertEquals("http://app-site.example/donate/", shadowOf(about).getNextStartedActivity().getDataString());
	}

	private static Aboutlinks links() {
		About about = about();
		about.findViewById(R.id.btAboutLinks).performClick();
		return open(about, Aboutlinks.class);
	}

	@Test
	public void linksListTheStandInsAppsWithIcons() throws Exception {
		// Holds one tab-separated line per app in display order: title, message, a third column
		// not checked here, then the address a tap opens.
		List<String> apps = Files.readAllLines(Paths.get("stubs/server/apps.tsv"));
		Aboutlinks links = links();
		LinearLayout list = links.findViewById(R.id.llAboutlinks);
		// The rows come from a network fetch, so the test waits for the row count instead of
		// reading it at once.
		Phone.waitFor(() -> list.getChildCount() == apps.size());
		for (int i = 0; i < apps.size(); i++) {
			String[] app = apps.get(i).split("\t");
			assertEquals(app[0], ((TextView) list.getChildAt(i).findViewById(R.id.tvAboutLinksTitle)).getText().toString());
			assertEquals(app[1], ((TextView) list.getChildAt(i).findViewById(R.id.tvAboutLinksMsg)).getText().toString());
			ImageView icon = list.getChildAt(i).findViewById(R.id.ivAboutLinksItem);
			// Icons load apart from their rows, so each icon is awaited before its tap is checked.
			Phone.waitFor(() -> icon.getDrawable() != null);
			assertEquals(app[3], opened(links, list.getChildAt(i)));
		}
		shadowOf(links).clickMenuItem(R.id.menuAboutlinksHelp);
		// The condition is always true, so this only idles the main looper once, which lets the
		// help dialog show.
		Phone.waitFor(() -> true);
		AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("这是什么？", shadowOf(help).getTitle().toString());
		assertTrue(help.isShowing());
	}

	@Test
	public void failedFetchToasts() throws Exception {
		// The network is cut before the screen opens so that its very first fetch fails. The
		// finally block restores it for the other tests.
		Phone.cutNetwork(true);
		try {
			links();
			Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("加载失败 "));
		} finally {
			Phone.cutNetwork(false);
		}
	}
}
