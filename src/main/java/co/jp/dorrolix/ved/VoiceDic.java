/*
 * Edits a voice-input conversion dictionary of up to 100 pairs of spoken word and inserted text,
 * held in the shared arrays G.DicTalk and G.DicInp with the count G.DicCnt. onCreate takes a
 * snapshot of the dictionary. The add, change, delete, reset and drag-reorder actions change G
 * directly, and each one rebuilds the list through DicList. OK saves to a JSON file through
 * dicBackUp(0) only when the contents differ from the snapshot, while Close offers to discard
 * changes by copying the snapshot back. The numbers 0, 1 and 2 passed to M.yesNoDB are the cases
 * handled in onActivityResult, where they run delete, reset to defaults, or discard. The static
 * dicLoad and dicBackUp fill the dictionary from the JSON file or from defDic.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceDic extends Activity {

	/**
	 * Entry snapshot of the dictionary; the 100 slots match the limit enforced in ADD.
	 */
	public static String[] DicTalk = new String[100], DicInp = new String[100];
	/**
	 * Built-in pairs of spoken word and inserted text. okExec and dicLoad copy them in order into
	 * G, and the table's length (21) becomes G.DicCnt.
	 */
	public static String[][] defDic = {{"やり直し", "￥f"}, {"取り消し", "￥f"}, {"先頭へ", "￥h"},
			{"最後へ", "￥e"}, {"改行", "￥n"}, {"スラップ", "￥n"}, {"行を空ける", "￥n￥n"}, {"空白", "￥s"},
            {"まる", "。"}, {"てん", "、"}, {"10", "、"}, {"はてな", "？"}, {"びっくり", "！"},
			{"2度びっくり", "!!"}, {"ハイフン", "‐"}, {"かっこ", "「"}, {"かっこ閉じる", "」"}, {"戻す", "￥b"},
			{"大きく戻す", "￥b￥b￥b￥b￥b"}, {"さらに大きく戻す", "￥b￥b￥b￥b￥b" + "￥b￥b￥b￥b￥b"},
			{"かなり大きく戻す", "￥b￥b￥b￥b￥b" + "￥b￥b￥b￥b￥b" + "￥b￥b￥b￥b￥b" + "￥b￥b￥b￥b￥b"}};

	/**
	 * Window x of the last touch-down inside the list, used by DragShadow as the x of the finger
	 * on the dragged row.
	 */
	static int tapX;

	TextView titl, cnt;
	EditText talk, inp;

	ListView lV;
	Ladpt adapter = null;
	static Activity ac;
	View selView = null;
	/**
	 * selPt is the selected row index, or -1 for none. lvSz is the list height in pixels, lvMax is
	 * last minus first visible position, and dicCnt is the snapshot's count.
	 */
	static int selPt, lvSz, lvMax, dicCnt;
	int selcolor, bkcolor;

	/* Activity事項 */
	protected void onCreate(Bundle savedInstanceState) {

		/* ########　全frame　######## */
		if(!G.stbd)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		ac = this;
		setContentView(R.layout.voice_dic);

		lV = (ListView) findViewById(R.id.listV);
		titl = (TextView) findViewById(R.id.Titl);
		cnt = (TextView) findViewById(R.id.Cnt);
		talk = (EditText) findViewById(R.id.Talk);
		inp = (EditText) findViewById(R.id.Inp);

		selcolor = Color.GRAY;
		bkcolor = getResources().getColor(R.color.darkgreen);

		/* #### タイトル表示 #### */
		String tit = "音声入力変換辞書　<small>発声語 → 入力語</small>";

		titl.setText(Html.fromHtml(tit));

		selPt = -1;

		DicList();// 辞書ＬＶ作成

		// Snapshot of the dictionary and its count on entry. OK and Close compare against it to
		// detect edits, and the discard answer copies it back into G.
		dicCnt = G.DicCnt;
		// Copies the whole G arrays, so G.DicTalk and G.DicInp must not be longer than 100 or
		// arraycopy throws.
		System.arraycopy(G.DicTalk, 0, DicTalk, 0, G.DicTalk.length);
		System.arraycopy(G.DicInp, 0, DicInp, 0, G.DicInp.length);

		lV.setOnDragListener(new MyDragListener());

		ViewTreeObserver vto = lV.getViewTreeObserver();
		// Runs after every layout pass, so lvSz and lvMax stay current for the drag scrolling and
		// drop-row arithmetic below.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				lvSz = lV.getHeight();
				lvMax = lV.getLastVisiblePosition() - lV.getFirstVisiblePosition();
				if (lvMax > 0) {
					// Fast scroll appears only when the list holds more than five times the
					// visible span; for example, with lvMax 9 it needs over 45 entries.
					boolean s = (lV.getCount() > (lvMax * 5));
					// SDKがKITKATなら
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
						lV.setFastScrollAlwaysVisible(s);
					else
					lV.setFastScrollEnabled(s);
				}
			}
		});
	}

	// Compares only the slots below the count with the entry snapshot.
	private boolean dicSame() {
		// The count is compared first, so the subList bounds are only reached when both counts are
		// equal; element comparison uses String.equals and treats null slots as equal.
		return G.DicCnt == dicCnt
				&& Arrays.asList(G.DicTalk).subList(0, dicCnt).equals(Arrays.asList(DicTalk).subList(0, dicCnt))
				&& Arrays.asList(G.DicInp).subList(0, dicCnt).equals(Arrays.asList(DicInp).subList(0, dicCnt));
	}

	/* ################ OK ボタン #################### */
	public void OK(View v) {
		// The JSON file is written only if the dictionary differs from the entry snapshot; a
		// failed write is reported, and the screen closes either way.
		if (dicSame())
			M.mesgDB(ac, "辞書は\n変更されていません。");
		else if (dicBackUp(0) < 0)// JSONファイルに保存。
			M.Ctoast("辞書を保存できませんでした。");

		finish();
	}

	/* ################ 追加 ボタン #################### */
	public void ADD(View v) {
		if(G.DicCnt < 100)	{
			// The new pair goes into the first free slot, the one at the current count, and the
			// count then grows by one.
			int icnt = G.DicCnt;
			G.DicTalk[icnt] = talk.getText().toString();
			G.DicInp[icnt] = inp.getText().toString();
			G.DicCnt++;
			DicList();// 辞書ＬＶ表示。
		} else
			M.Ctoast("登録可能語数は\n100 語です。");
	}

	/* ################ 変更 ボタン #################### */
	public void CHG(View v) {
		if (selPt > -1) {
			String t1 = talk.getText().toString(), t2 = inp.getText().toString();
			// Writing identical text back is refused, so the list is not rebuilt and the selection
			// stays.
			if (t1.equals(G.DicTalk[selPt]) && t2.equals(G.DicInp[selPt]))
				M.Ctoast("変更されていません。");
			else {
				G.DicTalk[selPt] = t1;
				G.DicInp[selPt] = t2;

				DicList();
				// The selection is cleared because DicList replaced the adapter, so the
				// highlighted row view no longer exists.
				selPt = -1;
			}
		} else
			M.Ctoast("選択してください。");
	}

	/*################ #DEL ボタン #################### */
	public void DEL(View v) {
		// Only asks for confirmation; delExec runs when the dialog returns answer 0.
		if (selPt > -1)
			M.yesNoDB(ac, 0, "話語『" + G.DicTalk[selPt] + "』\n" + "\tを削除しますか？");
		else
			M.Ctoast("選択してください。");
	}

	private void delExec() {

		// Decrementing first makes G.DicCnt - selPt the number of entries after the selected one.
		// For example, deleting index 1 of 5 leaves a count of 4 and copies slots 2..4 into 1..3;
		// the last slot keeps a stale copy beyond the count.
		G.DicCnt--;
		if (selPt < G.DicCnt) {
			System.arraycopy(G.DicTalk, selPt + 1, G.DicTalk, selPt, G.DicCnt - selPt);
			System.arraycopy(G.DicInp, selPt + 1, G.DicInp, selPt, G.DicCnt - selPt);
		}
		DicList();

		selPt = -1;
	}

	/*################ 既定値 ボタン #################### */
	public void Defo(View v) {
		M.yesNoDB(ac, 1, "登録済みの内容は全て破棄されます。\n既定値に戻しますか？");
	}

	private void okExec() {
		// Slots past the 21 defaults keep old strings, but they lie beyond the count and are never
		// shown or saved.
		G.DicCnt = defDic.length;
		for (int tb = 0; tb < G.DicCnt; tb++) {
			G.DicTalk[tb] = defDic[tb][0];
			G.DicInp[tb] = defDic[tb][1];
		}

		DicList();

		selPt = -1;
	}

	/*############### HELP ボタン ####################*/
	public void Help(View v) {

		Intent intent = new Intent();
		// Opens the Help activity of this package and passes this class's name so it can choose
		// what to show.
		intent.setClassName(G.pack, G.pack + ".Help");
		intent.putExtra("ClassName", this.getClass().getName());
		startActivity(intent);
	}

	public void Close(View v) {
		if (dicSame())
			finish();
		else
			// 元の辞書内容と異なる場合だけ
			M.yesNoDB(ac, 2, "辞書は\n変更されています。\n変更を破棄して終了しますか？");
	}

	/* ====== [back] key ====== */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// A back press goes through the same change check as the Close button and is consumed,
			// so the system does not finish the activity on its own.
			case KeyEvent.KEYCODE_BACK:
				Close(null);// [back]-key と同じ
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	//リストビューのクリック
	private void lviwClick(boolean clk, View cView, int ps) {
		// Both tap and long press set selPt; the drop handler reads it as the index of the dragged
		// entry.
		selPt = ps;
		if (clk) {
			// Shows the 1-based position out of the current count, for example "3/12".
			cnt.setText((selPt+1)+"/"+G.DicCnt);
			if (selView != null)
				selView.setBackgroundColor(bkcolor);

			cView.setBackgroundColor(selcolor);
			selView = cView;

			talk.setText(G.DicTalk[ps]);
			inp.setText(G.DicInp[ps]);
		} else {
			DragShadow dragShadow = new DragShadow(lV, cView);
			// The row view is passed as local state, but the drop handler works from selPt
			// instead.
			cView.startDrag(null, dragShadow, cView, 0);
		}
	}

	// リスト上のタップ位置Xを取得
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only touch-downs inside the list's visible rectangle update tapX, so taps on the buttons
		// leave it as it was.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			Rect rect = new Rect();
			lV.getGlobalVisibleRect(rect);
			if (rect.contains((int) ev.getX(), (int) ev.getY()))
				tapX = Math.round(ev.getX());
		}
		return super.dispatchTouchEvent(ev);
	}

	private class MyDragListener implements OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			int y = 0, up = 0;

			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				// do nothing
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				break;

			case DragEvent.ACTION_DRAG_LOCATION: {
				// Auto-scroll works only when there are more entries than the visible span. With
				// lvSz 1000, a drag above y 200 scrolls up one row and a drag below y 800 scrolls
				// down one row.
				if (G.DicCnt > lvMax) {
					y = (int) event.getY();
					up = lV.getFirstVisiblePosition(); // リストの最初に表示されている行番号//
					up += ((y < lvSz / 5) ? -1 : 0);
					up += ((y > lvSz - lvSz / 5) ? +1 : 0);

					if (up > -1 && up <= (G.DicCnt - lvMax + 3))
						lV.setSelection(up);
				}
				break;
			}

			case DragEvent.ACTION_DROP: {
				// The row height is taken as lvSz / lvMax. For example, with lvSz 1000 and lvMax
				// 10 the rows are 100 px, so y 350 with first visible row 4 gives to = 7.
				int to = (int) event.getY() / (lvSz / Math.max(lvMax, 1)) + lV.getFirstVisiblePosition();
				// A drop below the last row moves the entry to the end.
				to = Math.min(to, G.DicCnt);

				String savDtalk = G.DicTalk[VoiceDic.selPt], savDinp = G.DicInp[VoiceDic.selPt];
				int d, s, len;
				// Either way the entry ends just before the row it was dropped on. Moving from 2
				// to 5 shifts slots 3..5 up to 2..4 and puts it at 4; moving from 5 to 2 shifts
				// 2..4 down to 3..5 and puts it at 2; a drop at its own row moves nothing.
				if (VoiceDic.selPt < to) {
					d = VoiceDic.selPt;
					s = VoiceDic.selPt + 1;
					len = to - VoiceDic.selPt;
					to--;
				} else {
					d = to + 1;
					s = to;
					len = VoiceDic.selPt - to;
				}
				C.l(VoiceDic.selPt + "→" + to + " " + s + "→" + d + " val:" + len);
				System.arraycopy(G.DicTalk, s, G.DicTalk, d, len);
				System.arraycopy(G.DicInp, s, G.DicInp, d, len);

				G.DicTalk[to] = savDtalk;
				G.DicInp[to] = savDinp;
				DicList();
				// DicList resets the adapter, so this scrolls the moved entry back near the middle
				// of the visible rows.
				if (to - lvMax / 2 > 0)
					lV.setSelection(to - lvMax / 2); // MY LISTVIEWの中央へ。

				// selPt still holds the original position here, so this shows it and the new one;
				// it is then cleared because that slot now holds another entry.
				cnt.setText("移動:"+(VoiceDic.selPt+1)+"→"+(to+1));
				VoiceDic.selPt = -1;

				break;
			}

			case DragEvent.ACTION_DRAG_ENDED:
				y = (int) event.getY();
				up = lV.getFirstVisiblePosition(); // リストの最初に表示されている行番号//
				break;

			default:
				break;
			}

			// Returning true for every event keeps the list receiving the drag, including
			// ACTION_DROP.
			return true;
		}
	}
	/* ################ DragShadowクラス ################ */
	private static class DragShadow extends View.DragShadowBuilder {
		View childView;
		public static Point StPoint;

		/**
		 * The list is handed to the base builder, but only the pressed row vv is drawn as the
		 * shadow.
		 */
		public DragShadow(View v, View vv) {
			super(v);
			this.childView = vv;
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			childView.draw(canvas);
		}

		@Override
		public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
			StPoint = outShadowTouchPoint;
			int width = childView.getWidth();
			int height = childView.getHeight();
			outShadowSize.set(width, height);

			int tpx = width / 2;
			// The shadow is held at the finger's recorded x and at the row's vertical centre.
			tpx = (tapX > -1) ? tapX : tpx;

			outShadowTouchPoint.set(tpx, height / 2);
		}
	}

	//-------------------------------------------------------------------------
	static void dicLoad(Activity ac) {
		// Runs only on an empty dictionary: it restores from the JSON file when the file holds
		// entries, and otherwise loads defDic.
		if (G.DicCnt < 1) {
			int ix = dicBackUp(2);// JSONファイルの件数
			C.l(ix + "");
			if (ix < 0) ix = dicBackUp(2);// リトライ
			if (ix > 0) {
				dicBackUp(1);// JSONファイル ⇒ Dic
				M.mesgDB(ac, "音声入力変換辞書を復元しました。\n"
					  + "辞書内容を確認し、必要でしたら「既定値」を適用してください。");
			} else 
				for (int tb = 0; tb < (G.DicCnt = defDic.length); tb++) {
					G.DicTalk[tb] = defDic[tb][0];
					G.DicInp[tb] = defDic[tb][1];
				}
		}
	}

	// ---------------------------------------------------------------------------------
	/**
	 * 音声入力変換辞書のＪＳＯＮファイル処理。
	 * 
	 * case 0 辞書 ⇒ JSON出力、case 1 JSON入力 ⇒ 辞書、case 2 件数を調べる
	 */
	public static int dicBackUp(int mode) {
		// Mode 0 returns 0, or -1 when the file cannot be written. Modes 1 and 2 return the entry
		// count in the file, or 0 when it is missing or cannot be parsed.
		int stt = 0;
		// The file name depends on whether the package name ends in "ved"; the file is kept in
		// G.gsFold.
		String pred = (G.pack.endsWith("ved") ? "原稿" : "発声")
				+ "作文変換辞書保存（削除注意）.json";
		String fpath = G.gsFold + "/" + pred;

		if (mode == 0) {// 辞書保存
			try {
				File ff = new File(G.gsFold);
				if (!ff.exists()) {
					C.l("JSONFILE保存folder作成：" + G.gsFold);
					// mkdir creates only the last folder level.
					ff.mkdir();
				}

				// ---- JSONファイル出力 ----
				JSONObject jsonObject = new JSONObject();
				JSONArray jsonArray = new JSONArray();

				for (int ix = 0; ix < G.DicCnt; ix++) {
					JSONObject jsonDic = new JSONObject();
					jsonDic.put("Talk", G.DicTalk[ix]);
					jsonDic.put("Inp", G.DicInp[ix]);

					jsonArray.put(jsonDic);
				}
				// The file holds one object whose single key maps to an array of {Talk, Inp}
				// objects, in list order.
				jsonObject.put("変換辞書", jsonArray);

				File ffp = new File(fpath);
				C.l(ffp + "");
				FileWriter fw = new FileWriter(ffp);
				BufferedWriter bw = new BufferedWriter(fw);
				PrintWriter pw = new PrintWriter(bw);

				pw.write(jsonObject.toString());
				C.l(pw+"");
				pw.close();

				M.Ctoast("辞書をJSON保存しました。");
			} catch (IOException e) {
				e.printStackTrace();
				stt = -1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {// JSONファイル読み込み
			try {// ---- JSONファイルロード ----
				JSONArray jsonArray;
				InputStream is = new FileInputStream(fpath);
				// The byte count from available() is used as the file size, and the file is read
				// in a single call.
				int sz = is.available();
				byte[] buf = new byte[sz];
				is.read(buf);
				is.close();

				// The bytes are decoded with the platform default charset.
				String json_string = new String(buf);
				JSONObject jsonObject = new JSONObject(json_string);

				jsonArray = jsonObject.getJSONArray("変換辞書");
				stt = jsonArray.length();

				if (mode == 1) {// JSON ⇒ 辞書
					// The count comes from the file, so the file must hold at most 100 entries,
					// the size of the arrays.
					G.DicCnt = stt;
					for (int tb = 0; tb < G.DicCnt; tb++) {
						JSONObject data = jsonArray.getJSONObject(tb);
						G.DicTalk[tb] = data.getString("Talk");
						G.DicInp[tb] = data.getString("Inp");
					}
					M.Ctoast("JSONﾌｧｲﾙから\n辞書を復元しました。");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return stt;
	}
//-----------------------------------------------------------------------------------------
	/* ######## 変換辞書 ListViu ######## */
	void DicList() {
		int sz = G.DicCnt;

		// Each call builds a new adapter from G instead of updating the old one, so every edit is
		// shown by a full rebuild.
		adapter = new Ladpt(this, 0, new ArrayList<AppData>());

		lV.setAdapter(adapter);
		for (int i = 0; i < sz; i++) {
			AppData data = new AppData();
			data.setTalk(G.DicTalk[i]);
			data.setInp(G.DicInp[i]);

			adapter.add(data);
		}
		cnt.setText(G.DicCnt+"/100");
	}

	/* ####### ＬＶアダプタ ####### */
	public class Ladpt extends ArrayAdapter<AppData> {
		private List<AppData> appList = null;

		public Ladpt(Context context, int textViewResourceId, List<AppData> appList) {
			super(context, textViewResourceId, appList);
			// ArrayAdapter keeps this same list, so the add calls in DicList appear through
			// getCount and getItem.
			this.appList = appList;
		}

		public int getCount() {
			return this.appList.size();
		}

		public AppData getItem(int position) {
			return this.appList.get(position);
		}

	    /**
	     * ビューを取得し、辞書の項目をテキスト表示します。
	     */
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {

	        ViewHolder holder;
	        /*
	         * convertViewがnullなら、新しいビューを作成 そうでなければ、ビューをキャスト
	         */
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) getContext()
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.voice_dic_item, null);

	            holder = new ViewHolder();
	            holder.no = (TextView) convertView.findViewById(R.id.No);
	            holder.talk = (TextView) convertView.findViewById(R.id.Talk);
	            holder.inp = (TextView) convertView.findViewById(R.id.Inp);
 				holder.ltp = (LinearLayout) convertView.findViewById(R.id.LTP);
	            convertView.setTag(holder);

	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        final AppData data = getItem(position);

	        // Prints a 1-based row number padded to two characters, for example " 5." for position
	        // 4.
	        holder.no.setText(String.format("%2d.", position+1));
	        holder.talk.setText(data.getTalk());
	        holder.inp.setText(data.getInp());
	        
	        final int pos = position;
	        // Listeners are set again on every bind, so a recycled row always reports its current
	        // position.
	        holder.ltp.setOnClickListener(new OnClickListener() {// TEXT領域
				@Override
	 			public void onClick(View v) {
	 				lviwClick(true, v, pos);
	 			}
	 		});

	 		holder.ltp.setOnLongClickListener(new OnLongClickListener() {
	 			@Override
	 			public boolean onLongClick(View v) {
	 				lviwClick(false, v, pos);
	 				return true;
	 			}
	 		});

	        return convertView;
	    }

	    private class ViewHolder {
	        TextView no;
	        TextView talk;
	        TextView inp;
			LinearLayout ltp;
	    }
	}

	/* ####### ＡｐｐＤａｔａクラス ####### */
	public class AppData {
	    private String talk = null;
	    private String inp = null;

	    public String getTalk() {
	        return talk;
	    }

	    public String getInp() {
	        return inp;
	    }

	    public void setTalk(String talk) {
	        this.talk = talk;
	    }

	    public void setInp(String inp) {
	        this.inp = inp;
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only confirmed answers from the yes/no dialog are handled; the number matches the one
		// given to M.yesNoDB.
		if ((requestCode == R.integer.YESNO_REQUEST) && (resultCode == Activity.RESULT_OK)) {
			int rtn = data.getIntExtra("Num", -1);

			switch (rtn) {
				case 0:
					delExec();
					break;
				case 1:
					okExec();
					break;
				case 2:
					// Copies back the whole snapshot and its count, then closes without writing
					// the JSON file.
					System.arraycopy(DicTalk, 0, G.DicTalk, 0, DicTalk.length);
					System.arraycopy(DicInp, 0, G.DicInp, 0, DicInp.length);
					G.DicCnt = dicCnt;
					finish();
					break;
				default:
					break;
			}	
		}
	}
}
