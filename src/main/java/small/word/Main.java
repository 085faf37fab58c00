/*
 * Settings are inflated from R.xml.main, and the options menu opens Collection or About through
 * Tools. onCreate builds Tools before the first-run stamp, because the stamp is written through
 * it.
 */
package small.word;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher: the widget's settings, kept in the default shared preferences that Tools reads.
 */
public class Main extends PreferenceActivity
{
	private Tools tools;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menuColl: tools.startActivity(Collection.class);break;
			case R.id.menuAbout: tools.startActivity(About.class);break;
		}
		// Returning the superclass result after starting the activity lets items not handled here
		// keep their default behaviour.
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main);
		tools = new Tools(this);
		// The trial that Widget checks starts at the first start and is never moved.
		if (tools.getLong("tryTime") == 0) {
			tools.putLong("tryTime", System.currentTimeMillis());
		}
	}
}
