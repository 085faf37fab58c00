/*
 * Tells a single widget tap from a double tap and runs the action chosen in settings for each.
 * onCreate stamps the time and starts a worker that waits 300 ms, and onStartCommand re-stamps it
 * for a later tap. The worker then acts on the "twoClick2" or "click" setting and stops the
 * service.
 */
package small.word;

import adrt.ADRTLogCatReader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public class WidgetService extends Service {
  private long lastClick;

  private Tools tools;

  /**
   * Built with the service instance, so copy messages run on the thread that created the service,
   * not on the worker.
   */
  private Handler handler = new CopyHandler();

  @Override
  public IBinder onBind(Intent p1) {
    return null;
  }

  @Override
  public void onCreate() {
    ADRTLogCatReader.onContext(this, "com.aide.ui");
    super.onCreate();
    tools = new Tools(this);

    //拉取名言
    if (Tools.isWifi(this) && (!tools.getBoolean("isSentences")))
      new Thread(new SentenceFetcher()).start();

    lastClick = System.currentTimeMillis();
    new Thread(new ClickTask()).start();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    //记录点击时间，用于判断双击；首次启动即创建服务的那次点击，onCreate 已记录
    if (startId > 1) lastClick = System.currentTimeMillis();

    return super.onStartCommand(intent, flags, startId);
  }

  private void click() {
    String click = tools.getString("click");
    if (click.equals("无")) return;
    else if (click.equals("进入主界面")) {
      Intent i = new Intent(getBaseContext(), Main.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getApplication().startActivity(i);
    } else if (click.equals("复制句子"))
      handler.sendMessage(tools.msg(0, ""));
    else tools.updateAppwidget();
  }

  class SentenceFetcher implements Runnable {

    @Override
    public void run() {
      try {
        tools.writeFile("sentences", tools.sendGet("http://static.sentences.example/sentences", ""));
        // Set only after the write succeeds; failures are swallowed and leave it false, so a later
        // creation on Wi-Fi retries.
        tools.putBoolean("isSentences", true);
      } catch (Exception e) {}
    }
  }

  class ClickTask implements Runnable {

    @Override
    public void run() {
      try {
        Thread.sleep(300);
        // Example: a tap at 0 ms and a second at 150 ms leave a gap of about 150 here, so the
        // double-tap action runs. With no second tap the gap is at least 300, so click() runs.
        if (System.currentTimeMillis() - lastClick < 300) {
          String twoClick = tools.getString("twoClick2");
          if (twoClick.equals("无")) return;
          else if (twoClick.equals("进入主界面")) {
            Intent i = new Intent(getBaseContext(), Main.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(i);
          } else if (twoClick.equals("复制句子"))
            handler.sendMessage(tools.msg(0, ""));
          else tools.updateAppwidget();
        } else click();
      } catch (InterruptedException e) {} finally {
        // Runs on every path, including the early return for "无".
        stopSelf();
      }

    }
  }

  class CopyHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 0:
          String str = tools.getString("sentence");
          tools.copyStr(str);
          tools.toast("已复制 \"" + str + "\"");
          break;
      }
    }
  }

}
