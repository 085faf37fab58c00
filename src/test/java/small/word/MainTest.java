/*
 * Checks Main as the launcher starts it: its preference keys exist, the first run stamps the trial
 * time, and its menu opens the right screens. It also checks that a changed alignment preference
 * reaches a newly added widget.
 */
package small.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void launcherShowsSettingsAndMenuOpensCollectionAndAbout() {
		Intent launch = Phone.context().getPackageManager().getLaunchIntentForPackage("small.word");
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		// findPreference gives null for a missing key. The key is passed as the assertion message
		// so that a failure names it.
		for (String key : new String[] {"senYiju", "click", "alignment", "fontSize", "zidingRegex", "tradition"}) {
			assertNotNull(key, main.findPreference(key));
		}
		assertTrue(new Tools(main).getLong("tryTime") > 0);

		shadowOf(main).clickMenuItem(R.id.menuColl);
		assertEquals(Collection.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menuAbout);
		assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingChangedInMainShapesTheWidgetsNextSentence() throws Exception {
		Main main = Robolectric.setupActivity(Main.class);
		((ListPreference) main.findPreference("alignment")).setValue("左对齐");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
		int id = widgets.createWidget(Widget.class, R.layout.widget);
		TextView left = widgets.getViewFor(id).findViewById(R.id.tvSentenceL);
		// The left view must be visible and filled while the default tvSentence is hidden. The
		// widget fills itself asynchronously, so the test waits for it.
		Phone.waitFor(() -> left.getVisibility() == View.VISIBLE && left.getText().length() > 0);
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.tvSentence).getVisibility());
	}
}
