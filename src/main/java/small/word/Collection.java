/*
 * Shows a saved list of sentences, each with an optional source, and lets the user add, edit,
 * delete, share or push one to the home-screen widget. The list lives as a JSON array of objects
 * with "hitokoto" and "source" keys in the "collection" file read and written through Tools.
 * refreshColl rebuilds every row from that file, and each row's listeners capture the entry's
 * array index. Every add, edit or delete reads the whole file, builds a new array, writes it back,
 * and then calls refreshColl so that the captured indices match the file again.
 */
package small.word;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collection extends Activity {

	ScrollView svCM;
	/**
	 * Created during instance initialisation, before onCreate runs, with this activity as its
	 * context.
	 */
	Tools tools = new Tools(this);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_coll, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both cases fall through to the superclass call, so unknown items and handled items
		// return the same result.
		switch (item.getItemId()) {
			case R.id.menuBackup:
				tools.startActivity(Backup.class);
				break;
			case R.id.menuCollAdd:
				// The inflated form is given both to the dialog and to the listener, which later
				// reads the two edit fields from it.
				View va = getV(R.layout.coll_add);
				tools.getDialog(va, "添加到句集", "", "确定", new AddSentenceListener(va), "取消", null, "", null);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Also runs right after onCreate on first launch, so the list is built twice; it reloads
		// the file each time the activity returns to the foreground, so changes written while
		// another screen was in front appear.
		refreshColl(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coll_main);

		// Must be set before refreshColl(true) runs, because scrolling to the top uses it.
		svCM = (ScrollView)findV(R.id.svCollMain);

		//向句集 List 添加所有句子
		refreshColl(true);
	}

	/**
	 * toTop is true after loading or adding, which scrolls to the top where the newest entry is
	 * shown; delete and edit pass false to keep the user's scroll position.
	 */
	private void refreshColl(boolean toTop) {
		//先清空句集父布局，防止 resume 时内容重复

		LinearLayout llCollMain = (LinearLayout)findV(R.id.llCollMain);
		llCollMain.removeAllViews();

		try {
			String fileData = tools.readFile("collection");
			// An empty file means an empty collection; org.json would throw on an empty string, so
			// it is replaced with an empty array.
			if (fileData.equals("")) {
				fileData = "[]";
			}

			JSONArray jsonArray = new JSONArray(fileData);

			// Walks from the last entry to the first, so the newest entry appears at the top; with
			// three entries the rows show array indices 2, 1, 0 and receive the numbers 3, 2, 1.
			for (int i = jsonArray.length()-1; i >= 0; i--) {		//for 也能像 scala 一样倒着数数字
				//拿出 item 的 JSON 对象
				JSONObject item = jsonArray.getJSONObject(i);
				View vi = getV(R.layout.coll_item);
				// getString throws JSONException if either key is missing, which stops the loop
				// and leaves the rows already added in place.
				setCollItem(vi, item.getString("hitokoto"), item.getString("source"), (i+1));
				llCollMain.addView(vi);
				//向最底添加这个控件
			}

			//当句集为空时显示空控件
			if(jsonArray.length()>0) {
				findTv(R.id.tvCollEmpty).setVisibility(View.GONE);
			}else {
				findTv(R.id.tvCollEmpty).setVisibility(View.VISIBLE);
			}

			//滚屏到最上面
			if(toTop) {tools.svToTop(svCM);}

		} catch (JSONException e) {
			// On a parse error the layout keeps whatever rows were added before the failure, and
			// the empty-state text is left unchanged.
			tools.toast("解析句集数据异常 "+e.toString());
		}
	}

	/**
	 * index arrives one-based and is reduced by one before it reaches the delete and edit
	 * listeners, so they hold the zero-based array position; for example, row 3 maps to array
	 * entry 2.
	 */
	private void setCollItem(View view, String hitokoto, String source, int index) {

		//设置自身布局变量
		TextView tvContent = tools.findTv(view, R.id.tvCollItemContent);
		TextView tvSource = tools.findTv(view, R.id.tvCollItemSource);
		
		tvContent.setText(hitokoto);
		// An empty source hides its line; each row is freshly inflated, so no earlier visibility
		// has to be restored.
		if(source.equals("")) {
			tvSource.setVisibility(View.GONE);
		}else {
			tvSource.setText(source);
		}

		//设置删除监听
		tools.setClick( tools.findTv(view, R.id.btCollItemDelete), 
				new DeleteClickListener(hitokoto, source, index-1));

		//设置分享监听
		tools.setClick( tools.findTv(view, R.id.btCollItemShare), 
				new ShareClickListener(hitokoto, source));

		//设置底部编辑框监听
		tools.findV(view, R.id.llCollItem).setOnClickListener(
				new ItemEditClickListener(hitokoto, source, index-1));
	}

	private View findV(int id) {
		return findViewById(id);
	}
	
	private View getV(int id) {
		// With a null root the inflated view's own layout_* attributes are not applied until it is
		// added to a parent.
		return getLayoutInflater().inflate(id, null);
	}
	
	private TextView findTv(int id) {
		return (TextView)findV(id);
	}

	/*=======↓监听事件↓======*/

	class AddSentenceListener implements DialogInterface.OnClickListener {

		/**
		 * The inflated add form; its two edit fields are read only when the confirm button is
		 * pressed.
		 */
		private final View view;

		AddSentenceListener(View view) {
			this.view = view;
		}

		public void onClick(DialogInterface p1, int p2) {

			try {
				//操作 JSON 的字符串

				//获取输入的句数据
				EditText etContent = tools.findEt(view, R.id.etCollAddContent);
				EditText etSource = tools.findEt(view, R.id.etCollAddSource);

				//拿出 JSON 字符串
				String fileData = tools.readFile("collection");
				
				//文件为空时使用空数组
				if(fileData.equals("")) {
					fileData="[]";
				}

				// The new entry is appended at the end of the array, which refreshColl shows
				// first.
				JSONArray collArr = new JSONArray(fileData);

				//新建句子项 Object
				JSONObject item = new JSONObject();
				item.put("source", etSource.getText().toString());
				item.put("hitokoto", etContent.getText().toString());

				//将句子项加入句集
				collArr.put(item);
				//保存文件
				tools.writeFile("collection", collArr.toString());

				//重新刷新句集 List
				tools.toast("添加成功");
				refreshColl(true);
			}catch (Exception e) {
				// Any failure before writeFile leaves the file unchanged; only a message is shown.
				tools.toast("异常 "+e.toString());
			}
		}
	}

	//导入句集 JSON 数据
	class ImportDataListener implements DialogInterface.OnClickListener {

		/**
		 * Raw JSON text that replaces the whole collection file as it is; the rows on screen are
		 * rebuilt only by a later refreshColl call, such as the one in onResume.
		 */
		private final String data;

		ImportDataListener(String data) {
			this.data = data;
		}

		public void onClick(DialogInterface p1, int p2) {
			tools.writeFile("collection", data);
			tools.toast("已导入句集JSON数据");
		}

		/**
		 * Performs the same read, append, write and refresh steps as AddSentenceListener.
		 */
		class AddEntryListener implements DialogInterface.OnClickListener {

			private final View view;

			AddEntryListener(View view) {
				this.view = view;
			}

			public void onClick(DialogInterface p1, int p2) {
				try {
					EditText etContent = tools.findEt(view, R.id.etCollAddContent);
					EditText etSource = tools.findEt(view, R.id.etCollAddSource);

					String fileData = tools.readFile("collection");
					if(fileData.equals("")) {
						fileData="[]";
					}

					JSONArray collArr = new JSONArray(fileData);

					JSONObject item = new JSONObject();
					item.put("source", etSource.getText().toString());
					item.put("hitokoto", etContent.getText().toString());

					collArr.put(item);
					tools.writeFile("collection", collArr.toString());

					tools.toast("添加成功");
					refreshColl(true);
				}catch (Exception e) {
					tools.toast("异常 "+e.toString());
				}
			}
		}
	}

	//分享时附带应用链接
	class ShareWithLinkListener implements View.OnClickListener {

		private final String hitokoto;
		private final String source;

		ShareWithLinkListener(String hitokoto, String source) {
			this.hitokoto = hitokoto;
			this.source = source;
		}

		public void onClick(View p1) {
			// Joins the sentence, a dash with the source, and a trailing attribution line into one
			// share text.
			tools.postShare(hitokoto+"\n——"+source+"\n\n分享自一句app http://coolapk.com/apk/small.word");
		}
	}

	//设置删除监听
	class DeleteClickListener implements View.OnClickListener {

		private final String hitokoto;
		private final String source;
		/**
		 * Zero-based position in the stored array, taken from setCollItem.
		 */
		private final int index;

		DeleteClickListener(String hitokoto, String source, int index) {
			this.hitokoto = hitokoto;
			this.source = source;
			this.index = index;
		}

		/**
		 * Only shows the confirmation; the file is changed in ConfirmDeleteListener when the user
		 * confirms.
		 */
		public void onClick(View p1) {
			// 弹窗 确定删除
			tools.getDialog(null, "确定删除", hitokoto+"——"+source, 
					"确定", new ConfirmDeleteListener(index, hitokoto, source), 
					"取消", null, "", null);
		}

		class ConfirmDeleteListener implements DialogInterface.OnClickListener {

			private final int index;
			private final String hitokoto;
			private final String source;

			ConfirmDeleteListener(int index, String hitokoto, String source) {
				this.index = index;
				this.hitokoto = hitokoto;
				this.source = source;
			}

			public void onClick(DialogInterface p1, int p2) {
				try {
					JSONArray jsonArray = new JSONArray(tools.readFile("collection"));

					//当前句子内容，用于检测桌面小部件上的句子
					String currentHitokoto = hitokoto+"——"+source;
					
					//新建数组存储未删除的项
					JSONArray savedJsonArray = new JSONArray();
					// Copies every entry except the one at index; for example, [a, b, c] with
					// index 1 becomes [a, c].
					for(int i = 0; i < jsonArray.length(); i++) {
						
						//如果该项索引与要删除的项索引不同，则保存
						if (i != index) {
							savedJsonArray.put(jsonArray.getJSONObject(i));
						}
					}
					
					tools.writeFile("collection", savedJsonArray.toString());
					// Rebuilding is required because the remaining rows now hold indices that are
					// off by one.
					refreshColl(false);
					// The widget is updated only when the deleted text matches the stored
					// sentence.
					if(currentHitokoto.equals(tools.getString("sentence"))) {
						tools.updateAppwidget();
					}

				}catch (JSONException e) {
					tools.toast("异常 "+e.toString());
				}
			}
		}
	}

	//设置编辑句子监听
	class EditClickListener implements View.OnClickListener {
		private final String hitokoto;
		private final String source;
		private final int index;

		/**
		 * Same edit flow as ItemEditClickListener, but with a two-button dialog that has no push
		 * action.
		 */
		EditClickListener(String hitokoto, String source, int index) {
			this.hitokoto = hitokoto;
			this.source = source;
			this.index = index;
		}

		public void onClick(View p1) {
			//弹窗可编辑的 先获取编辑控件
			View view = getV(R.layout.coll_item_edit);

			EditText etContent = tools.findEt(view, R.id.etCollItemEditContent);
			EditText etSource = tools.findEt(view, R.id.etCollItemEditSource);

			etContent.setText(hitokoto);
			etSource.setText(source);
			tools.getDialog(view, "编辑", "", "确定", 
					new SaveEditListener(index, etContent, etSource, hitokoto, source), "取消", null);
		}

		class SaveEditListener implements DialogInterface.OnClickListener {

			private final int index;
			private final EditText etSource;
			private final EditText etContent;
			private final String hitokoto;
			private final String source;

			SaveEditListener(int index, EditText etContent, EditText etSource, String hitokoto, String source) {
				this.index = index;
				this.etContent = etContent;
				this.etSource = etSource;
				this.hitokoto = hitokoto;
				this.source = source;
			}

			public void onClick(DialogInterface p1, int p2) {
				try {
					JSONArray jsonArray = new JSONArray(tools.readFile("collection"));
					JSONArray savedJsonArray = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						//如果是当前项
						if (i == index) {
							JSONObject item = new JSONObject();
							//直接输入成句集语序
							item.put("hitokoto", etContent.getText().toString());
							item.put("source", etSource.getText().toString());
							savedJsonArray.put(item);

						} else {
							savedJsonArray.put(jsonArray.getJSONObject(i));
						}
					}
					tools.writeFile("collection", savedJsonArray.toString());
					refreshColl(false);
					// Compares the text from before the edit, because that is what the stored
					// sentence would hold.
					if((hitokoto+"——"+source).equals(tools.getString("sentence"))) {
						tools.updateAppwidget();
					}
					tools.toast("修改成功");
				} catch (JSONException e) {
					tools.toast("修改句子异常 "+e.toString());
				}

			}
		}
	}

	//句集分享监听
	class ShareClickListener implements View.OnClickListener {

		private final String hitokoto;
		private final String source;

		ShareClickListener(String hitokoto, String source) {
			this.hitokoto = hitokoto;
			this.source = source;
		}

		public void onClick(View p1) {
			String shareMsg = hitokoto;
			// With an empty source, only the sentence is shared, without the dash line.
			if(!source.equals("")) {
				shareMsg = hitokoto+"\n——"+source;
			}
			tools.postShare(shareMsg, true);
		}

		/**
		 * Performs the same index-skipping copy as ConfirmDeleteListener, without the widget
		 * check.
		 */
		class RemoveItemListener implements DialogInterface.OnClickListener {

			private final int index;

			RemoveItemListener(int index) {
				this.index = index;
			}

			public void onClick(DialogInterface p1, int p2) {
				try {
					JSONArray jsonArray = new JSONArray(tools.readFile("collection"));
					JSONArray savedJsonArray = new JSONArray();
					for(int i = 0; i < jsonArray.length(); i++) {
						if (i != index) {
							savedJsonArray.put(jsonArray.getJSONObject(i));
						}
					}
					tools.writeFile("collection", savedJsonArray.toString());
					refreshColl(false);
				}catch (JSONException e) {
					tools.toast("异常 "+e.toString());
				}
			}
		}
	}

	/*
		新句集 item 点击监听（底部编辑框）
	 */
	class ItemEditClickListener implements View.OnClickListener {
		private final String hitokoto;
		private final String source;
		private final int index;

		ItemEditClickListener(String hitokoto, String source, int index) {
			this.hitokoto = hitokoto;
			this.source = source;
			this.index = index;
		}

		/**
		 * Attached to the whole row, so tapping anywhere on it that is not handled by the delete
		 * or share buttons opens this editor.
		 */
		public void onClick(View p1) {
			//弹窗可编辑的 先获取编辑控件
			View view = getV(R.layout.coll_item_edit);

			EditText etContent = tools.findEt(view, R.id.etCollItemEditContent);
			EditText etSource = tools.findEt(view, R.id.etCollItemEditSource);

			etContent.setText(hitokoto);
			etSource.setText(source);
			// The third button pushes the fields as they are currently typed, whether or not they
			// have been saved.
			tools.getDialog(view, "编辑", "", 
					"确定", new ItemEditSaveListener(index, etContent, etSource, hitokoto, source), 
					"取消",  null, 
					"推送", 
					new PushToWidgetListener(etContent, etSource));
		}

        class ItemEditSaveListener implements DialogInterface.OnClickListener {

			private final int index;
			private final EditText etSource;
			private final EditText etContent;
			private final String hitokoto;
			private final String source;

			/**
			 * Takes the edit fields themselves, not their text, so the values read are those
			 * present when the confirm button is pressed.
			 */
			ItemEditSaveListener(int index, EditText etContent, EditText etSource, String hitokoto, String source) {
				this.index = index;
				this.etContent = etContent;
				this.etSource = etSource;
				this.hitokoto = hitokoto;
				this.source = source;
			}

			public void onClick(DialogInterface p1, int p2) {
				try {
					JSONArray jsonArray = new JSONArray(tools.readFile("collection"));
					JSONArray savedJsonArray = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						//如果是当前项
						if (i == index) {
							JSONObject item = new JSONObject();
							//直接输入成句集语序
							item.put("hitokoto", etContent.getText().toString());
							item.put("source", etSource.getText().toString());
							savedJsonArray.put(item);

						} else {
							savedJsonArray.put(jsonArray.getJSONObject(i));
						}
					}
					tools.writeFile("collection", savedJsonArray.toString());
					refreshColl(false);
					if((hitokoto+"——"+source).equals(tools.getString("sentence"))) {
						tools.updateAppwidget();
					}

					tools.toast("修改成功");
					// Of the save listeners shown, only this one calls upToCloud after writing the
					// file.
					tools.upToCloud();
				} catch (JSONException e) {
					tools.toast("修改句子异常 "+e.toString());
				}

			}
		}

        class PushToWidgetListener implements DialogInterface.OnClickListener {

			private final EditText etContent;
			private final EditText etSource;

			PushToWidgetListener(EditText etContent, EditText etSource) {
				this.etContent = etContent;
				this.etSource = etSource;
			}

			public void onClick(DialogInterface p1, int p2) {
				// Joins the fields with the same "——" separator that the delete and edit
				// comparisons use.
				tools.pushToWidget(etContent.getText().toString()+"——"+etSource.getText().toString());
			}
		}
	}
}
