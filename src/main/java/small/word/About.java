/*
 * Shows the about screen and sends its menu item and button presses, matched by view id, to
 * helpers on a Tools instance. That instance is built in onCreate from this activity, so
 * onOptionsItemSelected and onClick rely on onCreate having run first.
 */
package small.word;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class About extends Activity
{
	/**
	 * Null until onCreate assigns it, and each handler below calls through it.
	 */
	private Tools t;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_about, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// This case has no break, but it is the last one, so control still reaches the
			// superclass call and the method returns its result.
			case R.id.menuDonate: t.postUrl("http://app-site.example/donate/");
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Created after the layout is set, which is the last step of setup.
		t = new Tools(this);
	}
	public void onClick(View view)
	{
		// Ids that match no case are ignored.
		switch (view.getId())
		{
			case R.id.btAboutArchieLiu:		
				t.postUrl("http://www.coolapk.com/u/000003");break;
			case R.id.btAboutEmail:			
				// The address is copied first and the toast only confirms it, so the two calls
				// stay as a pair.
				t.copyStr("author@mail.example");
				t.toast("邮箱地址 已复制");break;
			case R.id.btAboutQQ:
				t.copyStr("10000001");
				t.toast("QQ号 已复制");break;
			case R.id.btAboutQQGroup:		
				t.postUrl("https://jq.qq.com/?_wv=1027&k=GROUP_KEY");break;
			case R.id.btAboutSite:
				t.postUrl("http://app-site.example");break;
			case R.id.btAboutz1576796635:			
				t.postUrl("http://www.coolapk.com/u/000001");break;
			case R.id.btAboutHange:			
				t.postUrl("http://www.coolapk.com/u/000002");break;
			case R.id.btAboutDonate:		
				t.postUrl("http://app-site.example/donate");break;
			case R.id.btAboutShare:
				t.postShare("一句是一款集桌面插件、句子分享、句子收藏为一体的APP，美化桌面？收藏句子？赶快下载体验吧！",true);break;
			case R.id.btAboutShareQrcode:
				t.postUrl("http://static.app-site.example/share.html");break;
			case R.id.btAboutLinks:			
				t.startActivity(Aboutlinks.class);break;

		}
	}
}
