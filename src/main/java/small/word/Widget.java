/*
 * Home-screen widget provider that shows one sentence, with an optional source, taken from a
 * remote API, a locally decoded sentences file, a saved collection or a user-set URL. Lifecycle
 * callbacks save the installed widget ids as a JSON array in the "AWIds" setting. They also
 * rebuild the shared context, Tools, RemoteViews and AppWidgetManager fields that later steps
 * read. update() picks a source for each stored id: local sources post a message straight to
 * ResultHandler, while network sources run on new threads and post their result back. The handler
 * applies the display settings (trial notice, script conversion, vertical, ladder, shadow,
 * alignment, colour, bold, sizes) and pushes one RemoteViews to every instance of this provider.
 */
package small.word;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Widget extends AppWidgetProvider{
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * builds this provider. Background tasks post their results through it, so the RemoteViews
	 * work happens on that thread.
	 */
	private Handler handler=new ResultHandler();
	/**
	 * These fields are shared between the lifecycle callbacks and ResultHandler. They must be set
	 * before update() or the handler runs, and each callback that calls update() sets them first.
	 */
	private RemoteViews views;
	private Context context;
	private Tools tools;
	private AppWidgetManager appWidgetManager;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
		// other callbacks before the fields below are rebuilt.
		super.onReceive(context, intent);
		views=new RemoteViews(context.getPackageName(),R.layout.widget);
		appWidgetManager=AppWidgetManager.getInstance(context);
		this.context=context;
		tools=new Tools(this.context);
		// This custom action refreshes the widget outside the framework's update path. The fields
		// above are assigned first because update() and the handler read them.
		if(intent.getAction().equals("small.word.updateappwidget")){
			update();
		}
	}
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		this.context=context;
		this.tools=new Tools(this.context);
		views=new RemoteViews(context.getPackageName(),R.layout.widget);
		this.appWidgetManager=appWidgetManager;
		try{
			JSONArray array=new JSONArray();
			// Ids 5 and 9 are saved as "[5,9]"; update() reads this list back and sends one
			// message per id.
			for(int i=0;i<appWidgetIds.length;i++){
				array.put(appWidgetIds[i]);
			}
			tools.putString("AWIds",array.toString());
		}catch(Exception e){}
		update();
	}



	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		tools=new Tools(context);
		// The ids still in place, not the deleted ones, become the stored list.
		appWidgetIds=AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context,Widget.class));
		try{
			JSONArray array=new JSONArray();
			for(int i=0;i<appWidgetIds.length;i++){
				array.put(appWidgetIds[i]);
			}
			tools.putString("AWIds",array.toString());
		}catch(Exception e){}
	}

	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
		super.onRestored(context, oldWidgetIds, newWidgetIds);
		tools=new Tools(context);
		// After a restore the widgets carry new ids, so only newWidgetIds are kept and the old
		// stored list is overwritten.
		try{
			JSONArray array=new JSONArray();
			for(int i=0;i<newWidgetIds.length;i++){
				array.put(newWidgetIds[i]);
			}
			tools.putString("AWIds",array.toString());
		}catch(Exception e){}
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		this.context=context;
		tools=new Tools(this.context);
		views=new RemoteViews(context.getPackageName(),R.layout.widget);
		appWidgetManager=AppWidgetManager.getInstance(context);
		// Placeholder text stays until the first fetch reaches the handler.
		views.setTextViewText(R.id.tvSentence,"一句：获取中……");
		views.setTextViewTextSize(R.id.tvSentence,TypedValue.COMPLEX_UNIT_SP,tools.getSizeInt("fontSize"));
		// The first click target opens Main; the handler later replaces it with one that starts
		// WidgetService.
		Intent intent=new Intent(this.context,Main.class);
		PendingIntent pIntent=PendingIntent.getActivity(context,0,intent,0);
		views.setOnClickPendingIntent(R.id.btSentence,pIntent);
		// Updating by ComponentName applies these views to every instance of this provider.
		appWidgetManager.updateAppWidget(new ComponentName(context,Widget.class),views);
		tools.toast("一句：长按桌面插件可扩大缩小！");
	}

	private class ResultHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
				case 0:
					String sentence=(String)msg.obj;
					// Trial check: when state is 0 and more than 30*60*1000 = 1,800,000 ms (30
					// minutes) have passed since tryTime, the fetched text is replaced by a fixed
					// notice.
					if(tools.getInt("state")==0&&System.currentTimeMillis()-tools.getLong("tryTime")>30*60*1000){
						sentence="一句APP完整版体验时间已到，请购买完整版！—— 一句APP";
					}
					if(tools.getBoolean("tradition")){
						sentence=tools.SimToTra(sentence);
					}
					// The text is stored after the trial and script conversion but before the
					// source is split off. Later fallbacks that read "sentence" therefore get the
					// full text with its "——" part.
					tools.putString("sentence",sentence);
					// An empty sentence, for example from an empty collection, is still stored but
					// leaves the widget unchanged.
					if(!sentence.equals("")){
						String source="";
						if(sentence.indexOf("——")!=-1){
							// Limit -1 keeps empty trailing parts. "A——B——C" gives sentence "A"
							// and source "B"; anything after the second marker is dropped.
							String[] s=sentence.split("——",-1);
							sentence=s[0];
							source=s[1];
						}
						if(tools.getBoolean("autoEnd")){
							if(tools.isNeedEnd(sentence)){
								sentence=sentence+"。";
							}
						}
						if(tools.getBoolean("vertical")){
							// one character per line for vertical layout
							char[] chars=sentence.toCharArray();
							sentence="";
							// "ab" becomes "a\nb", with no newline after the last character.
							for(int i=0;i<chars.length;i++){
								if(i==chars.length-1){
									sentence=sentence+chars[i];
								}else{
									sentence=sentence+chars[i]+"\n";
								}
							}
						}
						// All ten sentence and source views are hidden first, so only the views
						// chosen below stay visible, whatever layout was shown before.
						int[] tvs={R.id.tvSentence,R.id.tvSentence2,R.id.tvSentenceL,R.id.tvSentence2L,R.id.tvSentenceR,R.id.tvSentence2R,R.id.tvSource,R.id.tvSource2,R.id.tvSourceV,R.id.tvSourceV2};
						for(int i:tvs){
							views.setViewVisibility(i,View.GONE);
						}
						int tvsen=0;
						int tvsou=0;
						int tvsouV=0;
						String alignment=tools.getString("alignment");
						// Shadow picks the "2" set of views. Alignment "左对齐" or "右对齐" picks the L
						// or R variant; any other value, including empty, picks the plain view.
						if(tools.getBoolean("shadow")){
							if(alignment.equals("左对齐")){
								tvsen=R.id.tvSentence2L;
							}else if(alignment.equals("右对齐")){
								tvsen=R.id.tvSentence2R;
							}else{
								tvsen=R.id.tvSentence2;
							}
							tvsou=R.id.tvSource2;
							tvsouV=R.id.tvSourceV2;
						}else{
							if(alignment.equals("左对齐")){
								tvsen=R.id.tvSentenceL;
							}else if(alignment.equals("右对齐")){
								tvsen=R.id.tvSentenceR;
							}else{
								tvsen=R.id.tvSentence;
							}
							tvsou=R.id.tvSource;
							tvsouV=R.id.tvSourceV;
						}
						views.setViewVisibility(tvsen,View.VISIBLE);
						views.setViewVisibility(tvsou,View.VISIBLE);
						views.setViewVisibility(tvsouV,View.VISIBLE);
						
						// An empty colour setting means white; otherwise the stored string goes
						// through Color.parseColor, for example "#FF0000".
						if(tools.getString("widgetFontColor").equals("")){
							views.setTextColor(tvsen,Color.WHITE);
							views.setTextColor(tvsouV,Color.WHITE);
							views.setTextColor(tvsou,Color.WHITE);
						}else{
							views.setTextColor(tvsen,Color.parseColor(tools.getString("widgetFontColor")));
							views.setTextColor(tvsou,Color.parseColor(tools.getString("widgetFontColor")));
							views.setTextColor(tvsouV,Color.parseColor(tools.getString("widgetFontColor")));
						}
						boolean ladder=tools.getBoolean("ladder");
						boolean displaySource=tools.getBoolean("displaySource");
						// The source shows only when one was split off and displaySource is on.
						// Vertical mode shows tvsouV and hides tvsou, and horizontal mode does the
						// reverse.
						if(!source.equals("")&displaySource){
							if(tools.getBoolean("vertical")){
								// A vertical source such as "《X》" becomes "｜｜︽X︾" and is then laid
								// out one character per line.
								source="｜｜"+source;
								source=source.replace("《","︽");
								source=source.replace("》","︾");
								
								char[] chars=source.toCharArray();
								String s="";
								for(int i=0;i<chars.length;i++){
									if(i==chars.length-1){
										s=s+chars[i];
									}else{
										s=s+chars[i]+"\n";
									}
								}
								if(tools.getBoolean("fontBold")){
									SpannableString spanString=new SpannableString(s);
									spanString.setSpan(new StyleSpan(Typeface.BOLD),0,s.length(),0);  
									views.setTextViewText(tvsouV,spanString);
								}else{
									views.setTextViewText(tvsouV,s);
								}
								views.setViewVisibility(tvsouV,View.VISIBLE);
								views.setViewVisibility(tvsou,View.GONE);
							}else{
								source="——"+source;
								if(tools.getBoolean("fontBold")){
									SpannableString spanString=new SpannableString(source);
									spanString.setSpan(new StyleSpan(Typeface.BOLD),0,source.length(),0);  
									views.setTextViewText(tvsou, spanString);  
								}else{
									views.setTextViewText(tvsou,source);
								}
								views.setViewVisibility(tvsou,View.VISIBLE);
								views.setViewVisibility(tvsouV,View.GONE);
							}
						}else{
							views.setViewVisibility(tvsou,View.GONE);
							views.setViewVisibility(tvsouV,View.GONE);
						}

						// ladder layout: each comma-separated part on its own line, indented further each time
						if(!tools.getBoolean("vertical")&ladder){
							// Newlines are removed and the text is split on the full-width comma,
							// which is dropped. "A，B，C" gives A, then B after 7 spaces, then C
							// after 14 spaces, each on its own line.
							String[] a=sentence.replaceAll("\n","").split("，");
							String finalString="";
							for(int i=0;i<a.length;i++){
								for(int o=i;o>0;o--){
									finalString=finalString+"       ";
								}
								finalString=finalString+a[i];
								if(i!=a.length-1){
									finalString=finalString+"\n";
								}
							}
							sentence=finalString;
						}
						if(tools.getBoolean("fontBold")){
							
							// Literal backslash-n sequences become real line breaks before the
							// span is built, so the bold span covers the final text length.
							sentence=sentence.replace("\\n","\n");
							SpannableString spanString=new SpannableString(sentence); 
							spanString.setSpan(new StyleSpan(Typeface.BOLD),0,sentence.length(),0);  
							views.setTextViewText(tvsen,spanString);
						}else{
							views.setTextViewText(tvsen,sentence.replace("\\n","\n"));
						}
						views.setTextViewTextSize(tvsen,TypedValue.COMPLEX_UNIT_SP,tools.getSizeInt("fontSize"));
						views.setTextViewTextSize(tvsou,TypedValue.COMPLEX_UNIT_SP,tools.getSizeInt("sourceFontSize"));
						views.setTextViewTextSize(tvsouV,TypedValue.COMPLEX_UNIT_SP,tools.getSizeInt("sourceFontSize"));
						// From here on, tapping the widget starts WidgetService.
						// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across
						// refreshes.
						Intent intent=new Intent(context,WidgetService.class);
						PendingIntent pIntent=PendingIntent.getService(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.btSentence,pIntent);
						// Every instance receives the same views, so with several stored ids the
						// last message handled decides what all of them show.
						appWidgetManager.updateAppWidget(new ComponentName(context,Widget.class),views);
					}
					break;
			}
		}
	}
	
	/**
	 * Synchronized because it is called from the main thread and from ApiTask and ZidingTask
	 * threads; without it, overlapping read-append-write cycles could lose entries. An empty
	 * history file is first seeded with "[]", then an object with content, HH:mm time and api
	 * label is appended.
	 */
	private synchronized void record(String api,String sentence){
		String rString=tools.readFile("historySentences");
		if(rString.equals("")){
			tools.writeFile("historySentences","[]");
		}
		try{
			JSONArray array=new JSONArray(tools.readFile("historySentences"));
			JSONObject object=new JSONObject();
			DateFormat dateFormat=new SimpleDateFormat("HH:mm");
			object.put("content",sentence);
			object.put("time",dateFormat.format(new Date()));
			object.put("api",api);
			array.put(object);
			tools.writeFile("historySentences",array.toString());
		}catch(JSONException e){}
	}
	
	private String getLocalSentence(){
		String local="";
		try{
			JSONArray array=new JSONArray(tools.readFile("collection"));
			// The index is floor(random × length), so 4 entries give 0 to 3. An empty array or
			// unreadable file throws JSONException, which shows a toast and returns "".
			JSONObject object=array.getJSONObject((int)(Math.random()*array.length()));
			if(!object.getString("hitokoto").equals("")){
				local=object.getString("hitokoto");
				// The result is "text——source" when a source exists, matching the marker the
				// handler splits on.
				if(!object.getString("source").equals("")){
					local=local+"——";
					local=local+object.getString("source");
				}
			}
		}catch(JSONException e){
			tools.toast("本地句集为空，无法刷新句子！");
		}
		return local;
	}
	
	private void update(){
		// If the stored value does not parse as a JSON array, the JSONException caught at the end
		// skips the whole refresh.
		String storedIds=tools.getString("AWIds");
		try{
			JSONArray ids=new JSONArray(storedIds);
			for(int i=0;i<ids.length();i++){
				// pick one of the enabled sources at random: Y, B (local collection) or Z (custom URL)
				String sendYiju="";
				// With senYiju and senZiding on, the string is "YZ" and index 0 or 1 is chosen.
				// With none on it stays empty and falls through to the final branch.
				if(tools.getBoolean("senYiju")){
					sendYiju=sendYiju+"Y";
				}
				if(tools.getBoolean("senBendi")){
					sendYiju=sendYiju+"B";
				}
				if(tools.getBoolean("senZiding")){
					sendYiju=sendYiju+"Z";
				}
				if(!sendYiju.equals("")){
					sendYiju=String.valueOf(sendYiju.charAt((int)(Math.random()*sendYiju.length())));
				}
				Message msg=new Message();
				msg.arg1=ids.getInt(i);
				msg.what=0;
				// A pending pushToWidget text takes priority and is cleared on use, so with
				// several ids only the first message carries it.
				if(!tools.getString("pushToWidget").equals("")){
					msg.obj=tools.getString("pushToWidget");
					tools.putString("pushToWidget","");
					handler.sendMessage(msg);
				}else if(sendYiju.equals("Z")){
					// Network fetches run on new threads, and the handler sees the message only
					// when the task posts it.
					new Thread(new ZidingTask(msg)).start();
				}else if(sendYiju.equals("B")){
					String local=getLocalSentence();
					record("本地源",local);
					msg.obj=local;
					handler.sendMessage(msg);
				}else{
					String sentences=tools.readFile("sentences");
					// ApiTask is started only when the sentences file is empty; otherwise a
					// sentence is drawn from that file with no network call.
					if(sentences.equals("")){
						new Thread(new ApiTask(msg, sentences)).start();
					}else{
							msg.obj=getSDSentence(sentences);
							handler.sendMessage(msg);
					}
				}
			}
		}catch(JSONException e){}
	}
	
	private String getSDSentence(String sentences){
		String sentence="";
		if(!sentences.equals("")){
			try{
				// The file is decoded with tools.decode and split on "|", and tools.rand is given
				// 0 and the last index. Any failure falls back to the last stored sentence.
				sentences=tools.decode("smallword",sentences);
				String[] sList=sentences.split("\\|");
				sentence=sList[tools.rand(0,sList.length-1)];
				record("一句源",sentence);
			}catch(Exception e){
				sentence=tools.getString("sentence");
			}
		}else{
			sentence=tools.getString("sentence");
		}
		return sentence;
	}
	
	class ApiTask implements Runnable {
		private Message msg;
		private String sentences;
		ApiTask(Message msg,String sentences){
			this.msg=msg;
			this.sentences=sentences;
		}
		@Override
		public void run(){
			try{
				StringBuffer sb=new StringBuffer();
				String url=	"http://sentence-api.example/api/";
				url+="word.php?"+"m=4.3.0"+"&name="+URLEncoder.encode(tools.getString("userName"));
                URL http=new URL(url);
				URLConnection connection=http.openConnection();
                connection.setConnectTimeout(5000);
				BufferedReader in=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String inputLine=null;
				// Lines are joined without separators, because readLine strips line terminators.
				while ((inputLine=in.readLine())!=null){
					sb.append(inputLine);
				}
				in.close();
				// A body containing "<html>", "<br" or "<script>" is not used as a sentence.
				// Because ApiTask is started with an empty string, the getSDSentence fallback
				// returns the stored "sentence".
				if(sb.toString().indexOf("<html>")==-1&&sb.toString().indexOf("<br")==-1&&sb.toString().indexOf("<script>")==-1){
					tools.putString("sentence",sb.toString());
					record("一句源",sb.toString());
					msg.obj=sb.toString();
				}else{
					msg.obj=getSDSentence(sentences);
					tools.toast("获取的数据存在html标记！");
				}
			}catch (Exception e){
				msg.obj=getSDSentence(sentences);
			}finally{
				// Sending in finally gives the handler a result on success, on an HTML body and on
				// a network error.
				handler.sendMessage(msg);
			}
		}
    }

	class ZidingTask implements Runnable {
		private Message msg;
		ZidingTask(Message msg){
			this.msg=msg;
		}
		@Override
		public void run(){
			try{
				StringBuffer sb=new StringBuffer();
				String url=tools.getString("zidingUrl");
				URL http=new URL(url);
				URLConnection connection=http.openConnection();
				connection.setConnectTimeout(5000);
				BufferedReader in=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String inputLine=null;
				while((inputLine=in.readLine())!=null){
					sb.append(inputLine);
				}
				in.close();
				String sentence;
				// Without a regex the whole body is the sentence. With one, tools.getMatcher
				// extracts it, and a source regex appends "——" plus its match so the handler can
				// split it later.
				if(tools.getString("zidingRegex").equals("")){
					sentence=sb.toString();
				}else{
					sentence=tools.getMatcher(tools.getString("zidingRegex"),sb.toString());
					String sourceRegex=tools.getString("zidingSourceRegex");
					if(!sourceRegex.equals("")){
						sentence=sentence+"——"+tools.getMatcher(sourceRegex,sb.toString());
					}
				}
				tools.putString("sentence",sentence);
				record("自定源",sentence);
				msg.obj=sentence;
				// Any exception skips this send, so a failed custom fetch leaves the widget
				// showing its previous content.
				handler.sendMessage(msg);
			}catch(Exception e){}
		}
	}

	/**
	 * Makes the same request as ApiTask but with m=3.0; its fallback is the saved collection via
	 * getLocalSentence rather than the sentences file.
	 */
	class LegacyApiTask implements Runnable {
		private Message msg;
		LegacyApiTask(Message msg){
			this.msg=msg;
		}
		@Override
		public void run(){
			try{
				StringBuffer sb=new StringBuffer();
				String url=	"http://sentence-api.example/api/";
				url+="word.php?"+"m=3.0"+"&name="+URLEncoder.encode(tools.getString("userName"));
                URL http=new URL(url);
				URLConnection connection=http.openConnection();
                connection.setConnectTimeout(5000);
				BufferedReader in=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String inputLine=null;
				while ((inputLine=in.readLine())!=null){
					sb.append(inputLine);
				}
				in.close();
				if(sb.toString().indexOf("<html>")==-1&&sb.toString().indexOf("<br")==-1&&sb.toString().indexOf("<script>")==-1){
					tools.putString("sentence",sb.toString());
					// record checks and seeds the history file again itself, so this step only
					// repeats that check.
					if(tools.readFile("historySentences").equals("")){
						tools.writeFile("historySentences","[]");
					}
					record("一句源",sb.toString());
					msg.obj=sb.toString();
				}else{
					msg.obj=getLocalSentence();
					tools.toast("获取的数据存在html标记！");
				}
			}catch (Exception e){
				msg.obj=getLocalSentence();
			}finally{
			    handler.sendMessage(msg);
			}
		}
    }
}
