/*
 * Lists recommended apps fetched from a remote service. onCreate starts a background thread that
 * runs an HTTP GET and posts either the response text (what 0) or the error text (what 1) to a
 * Handler. On the thread that created the activity, the handler parses the JSON and inflates one
 * row per entry into llAboutlinks. Each row starts its own thread to load its icon, which comes
 * back as what 2 with the bitmap and its ImageView. The handler field and the Tools instance are
 * shared by all of these threads and callbacks.
 */
package small.word;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Aboutlinks extends Activity
{
	private Tools t;
	/**
	 * Built during field initialisation, so it is bound to the looper of the thread constructing
	 * the activity, and messages from worker threads are handled there.
	 */
	private Handler handler = new MessageHandler();
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_about_links, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()){
			case R.id.menuAboutlinksHelp:			
				t.getDialog(null, "这是什么？", "Android应用友链是一个公益项目，这里收录了一些个人开发者的优秀APP,帮助这些APP更好地发展。为表示支持，一句接入Android应用友链，如果您对这些APP感兴趣可以下载体验。", "确定", null, "", null, "", null);
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_links);
		t = new Tools(this);
		// Started only after t is assigned, because the fetcher calls t.sendGet.
		new Thread(new RecommendFetcher()).start();
	}
	/**
	 * Bundles a bitmap with the view it belongs to, so one message can carry both to the handler.
	 */
	private class ImageHolder{
		public Bitmap bitmap;
		public ImageView imageView;
	}
	class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what){
				case 0:								// 返回 数据
					try
					{
						JSONObject json = new JSONObject((String)msg.obj);
						// Only a code of 100 is treated as success; any other code is shown to the
						// user in a toast.
						if(json.getInt("code")==100){
							JSONArray array=json.getJSONArray("data");
							LinearLayout ll=(LinearLayout)findViewById(R.id.llAboutlinks);
							// Every entry needs all four string keys. A missing one throws
							// JSONException, and rows added before it stay on screen.
							for(int i=0;i<array.length();i++){
								JSONObject item=array.getJSONObject(i);
								// Inflated with no parent; the row is attached by addView below.
								View layout = getLayoutInflater().inflate(R.layout.about_links_item,null);
								setLinksItem(layout,item.getString("appName"),item.getString("description"),item.getString("iconUrl"),item.getString("downloadUrl"));
								ll.addView(layout);
							}
						}
						else
						{
							t.toast("错误代码 "+json.getInt("code"));
						}
					}
					catch (JSONException e)
					{
						t.toast("JSON错误 "+e.toString());
					}
					break;
				case 1:								// 返回 错误
					t.toast("加载失败 " + msg.obj);
					break;
				case 2: // 设置 图片
					ImageHolder holder = (ImageHolder) msg.obj;
					holder.imageView.setImageBitmap(holder.bitmap);
					break;
			}
		}
	}
	
	private void setLinksItem(View viewItem,String appname,String describe ,String imgUrl,String downUrl){
		TextView tvAppName = t.findTv(viewItem, R.id.tvAboutLinksTitle);
		TextView tvDescribe = t.findTv(viewItem, R.id.tvAboutLinksMsg);
		ImageView ivAppIcon= (ImageView) t.findV(viewItem, R.id.ivAboutLinksItem);
		LinearLayout llItem=(LinearLayout) t.findV(viewItem, R.id.llAboutlinksItem);
		tvAppName.setText(appname);
		tvDescribe.setText(describe);
		llItem.setOnClickListener(new LinkClickListener(downUrl));
		// Each row loads its icon on its own thread, so icons can appear in any order.
		new Thread(new IconLoader(ivAppIcon,imgUrl)).start();
	}
	class IconLoader implements Runnable{
		private final ImageView imageView;
		private final String imgUrl;
		IconLoader(ImageView imageView,String imgUrl){
			this.imageView=imageView;
			this.imgUrl=imgUrl;
		}
		public void run()
		{
			ImageHolder holder = new ImageHolder();
			holder.imageView = imageView;
			holder.bitmap = Tools.getBitmapFromURL(imgUrl);
			// The holder is passed with 2, the code that the handler's image branch matches.
			handler.sendMessage(t.msg(2, holder));
		}
	}
	class LinkClickListener implements View.OnClickListener{
		private final String downUrl;
		LinkClickListener(String downUrl){
			this.downUrl=downUrl;
		}
		public void onClick(View v)
		{
			t.postUrl(downUrl);
		}
	}
	class RecommendFetcher implements Runnable{
		@Override
		public void run()
		{
			// The finally block sends this single message whichever way the request ends.
			Message msg = new Message();
			
			try
			{
				// Set before the request so that a successful call leaves it at 0. An exception
				// overwrites it with 1 and puts the error text in obj.
				msg.what = 0;
				msg.obj = t.sendGet("https://recommend.wetolink.com/api/v2/app_recommend/pull","");
			}
			catch (Exception e)
			{
				msg.what = 1;
				msg.obj = e.toString();
			}
			finally
			{
				handler.sendMessage(msg);
			}
		}
	}
}
