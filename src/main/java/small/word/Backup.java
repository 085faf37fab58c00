/*
 * Two buttons on one screen: upload is handed to Tools, which runs it on its own thread, and
 * restore runs RestoreTask on a new thread because sendGet blocks. Both end in a toast.
 */
package small.word;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.net.URLEncoder;

/**
 * Backs the collection up to the cloud and restores it from there, under the userName setting.
 */
public class Backup extends Activity
{
	private Tools t;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup);
		t = new Tools(this);
	}
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btBackupUp:
				t.upToCloud();break;
			case R.id.btBackupRestore:
				new Thread(new RestoreTask()).start();break;
		}
	}
	/**
	 * Replaces the "collection" file with the cloud's copy; Collection shows it on its next resume.
	 */
	class RestoreTask implements Runnable{
		public void run()
		{
			try
			{
				// The file is written only after the whole GET has returned, so a failed fetch
				// leaves the local collection as it was.
				t.writeFile("collection", t.sendGet(Tools.CLOUD, "name=" + URLEncoder.encode(t.getString("userName"), "UTF-8")));
				t.toast("已从云端恢复句集");
			}
			catch (Exception e)
			{
				t.toast("恢复失败 " + e.toString());
			}
		}
	}
}
