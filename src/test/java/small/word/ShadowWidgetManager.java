/*
 * Shadows AppWidgetManager so that an update addressed by provider goes to every widget id
 * registered for that provider. A widget that updates by component name then shows its views in
 * tests.
 */
package small.word;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Robolectric drops updateAppWidget(ComponentName, RemoteViews); forward it. */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
