/*
 * Runs the text editor screen over the shared buffer G.ebuf, which onCreate copies into the
 * ExEditText G.exed; the buffer is copied back when backProc finishes or when a long press on the
 * menu image saves over the file. The seek bar scrolls by line, and a tap on the menu image opens
 * the menu. Most state is static or held in G, so helpers, receivers and the listener and timer
 * classes all read the same cursor (G.ecurs), line and height values. Voice mode is toggled by
 * Voice: voiceInit(1) mutes music, builds the five-slot candidate pane and starts a
 * SpeechRecognizer. Each onResults inserts text and starts listening again until voiceInit(2)
 * tears everything down. Dialog replies return through onActivityResult as a "Num" code.
 */
package co.jp.dorrolix.ved;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;

public class Edit extends Activity implements
		TextWatcher,
		SeekBar.OnSeekBarChangeListener, // シークバー
		View.OnTouchListener,
		View.OnLongClickListener//仮想Key
{
	/**
	 * Posted two seconds after onCreate, only while nothing has been saved yet and total edit time
	 * is under three seconds.
	 */
	private final Runnable delayFunc = new Runnable() {
		@Override
		public void run() {
			M.mesgDB(10,ac,
					"◆入力された文書は自動保存されません。\n" +
							"初回ご試用時には必ず、\n" +
							"「保存操作」の" +
							"ﾃｽﾄを" +
							"され、文書の保存を確認後に、" +
							"長文入力を行なってください。\n\n" +
							"◆ﾒﾆｭｰﾎﾞﾀﾝの長押しで「上書き保存」\n" +
							"◆左のﾏｲｸ印ﾎﾞﾀﾝから「音声入力」が出来ます。"
			);
		}
	};
	/**
	 * Set in onCreate to one sixteenth of G.wsz_e.
	 */
	static int signlen;
	static SeekBar sb;
	static View editView;					//描画用のView
	static ViewGroup.LayoutParams edvLp;
	/**
	 * The blink for a chosen candidate alternates this red with colour 0, which is fully
	 * transparent.
	 */
	private static final int blCol = 0xffaa0000;
	private static ImageView v_on, v_off;

	/**
	 * Set in onCreate so static helpers, receivers and listeners can reach the running activity.
	 */
	static Activity ac;				//次のクラスからも参照できるように
	/**
	 * Start time of the session; backProc adds the elapsed whole seconds to G.edSec.
	 */
	static long edtime;
	/**
	 * Event time of ACTION_DOWN on the menu image; the matching ACTION_UP compares against it to
	 * tell a tap from a long press.
	 */
	long dwtm = 0;
	/**
	 * Set by HomeButtonReceiver after it has handled one Home broadcast, so later broadcasts are
	 * skipped; onRestart clears it.
	 */
	static boolean Home = false;

	public static LinearLayout SbMnll;

	private static AudioManager mAudioManager;
	private static int mStreamVolume;	//ミュート前の音量

	private static SpeechRecognizer mRecognizer;	//音声認識
	private static ViewTreeObserver.OnGlobalLayoutListener canFlLsn;
	private static TextView[] candi = new TextView[5];
	private static String[] candiS = new String[5];
	/**
	 * Text most recently inserted from voice input. Candi, Cmd and a spoken number remove exactly
	 * sVal.length() characters before the cursor, so this must still match the text there.
	 */
	private static String sVal;

	static BlinkTimer bkt;	//候補表示の時間切れ監視用
	/**
	 * flTmOut counts whole seconds until the candidate pane hides; -1 means no countdown is
	 * running.
	 */
	private static int blkId, flTmOut;
	private static final int phsMax = 10;
	/**
	 * Row 0 holds the cursor position just after an inserted phrase, row 1 holds its length, so
	 * undo removes the range [end-length, end).
	 */
	private static int[][] phrase = new int[2][phsMax];	//入力語句の位置と長さ
	/**
	 * Number of valid entries in phrase, from 0 to phsMax.
	 */
	private static int phsCnt;

	/**
	 * Edit area height saved while the candidate pane has no height; the layout listener shrinks
	 * G.hsz_e from it and restores it.
	 */
	private static int hszSv;	//キーボード表示、非表示時に原画面のサイズを保持
	static boolean imefirst;

	static TextView cpv;	//コピー範囲表示用TextView
	static FrameLayout RowFl;
	public static FrameLayout CanFl;
	static TextView rowfl;
	static ImageView menu;

    /**
     * Index of the long-pressed virtual key, read by the repeat loop.
     */
    static int keyId;   //VKeyのId
    /**
     * Count of characters about to be replaced, kept from beforeTextChanged for afterTextChanged.
     */
    int befcount;
    /**
     * True while voice mode and the virtual key row are active; it is flipped at the end of Voice.
     */
    public  static boolean keyMod;
	Thread cntThread;
	public static LinearLayout keyboad; //非表示時GONE(キーボード)

	/**
	 * One row per virtual key, where the index is the view id minus R.id.Vkey0. Column 0 is the
	 * label and column 1 is the action. An empty action inserts the label, so row 0 inserts "、".
	 * Row 10 maps to "\b", which is sent as KEYCODE_DEL.
	 */
	public static String[][] keyPat = {
			{"、","" },
			{"。","" },
			{"「」","" },
			{"『』","" },
			{"（）","" },
			{"［］","" },
			{"？","" },
			{"！","" },
			{"‐","" },
			{"SP"," " },
			{"BS","\b" },
			{"改行","\n" },
			{"設定", "set"},
			{"辞書", "dic"},
			{"￪","↑" },
			{"￬","↓" },
			{"￩","←" },
			{"￫","→" },
	};
	/**
	 * Keeps the repeatKey loop running; ACTION_UP on a key clears it.
	 */
	static boolean isRepeat = false;
	private final int REQUEST_PERMISSION = 1000;

	@Override
	public void onCreate(Bundle bundle) {
		// Window flags and the no-title feature are set before setContentView, which Android
		// requires for requestWindowFeature.
		if(!G.stbd) //Status Bar 表示制御
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent callerIntent = getIntent();
		// A missing "Vert" extra defaults to true, meaning portrait.
		final Boolean vertFlag = callerIntent.getBooleanExtra("Vert", true);
		C.l("" + vertFlag);
		if(vertFlag)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Editing is refused when the current tab's text size is below 1 or there is no buffer.
		if(G.tsz[M.ti()]<1||G.ebuf==null) {
			M.Ctoast("予期せぬバッファーエラーで、\n編集開始出来ません。");
			finish(); return;
		}
		ac = this;
		M.keepScreen(getWindow());

		// A G.dlock of 1 forces portrait and any value above 1 forces landscape; this overrides
		// the caller's extra.
		if(G.dlock > 0)
			setRequestedOrientation( G.dlock>1? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		//常に横・縦画面
		Dsp.getDspSize((WindowManager)getSystemService(Context.WINDOW_SERVICE));

		setContentView(R.layout.edit);
		View view = this.getLayoutInflater().inflate(R.layout.dsp_blk, null);
		addContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Dsp.editBlk = view.findViewById(R.id.view_blk);
		cpv = findViewById(R.id.Cpv);
		SbMnll = findViewById(R.id.SbMenu);
		menu = findViewById(R.id.Menu);
		//音声認識
		voiceInit(0);
		Cmenu.menuMag(
				(LinearLayout)findViewById(R.id.SbMenu)); //スクロールバーメニュー
		//入出力設定
		G.ime =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		G.exed = findViewById(R.id.extextedit);
		imefirst = true;
		G.kbhind = true;
		G.edint = new Intent();
		G.edac = this;
		if(G.typf!=null) G.exed.setTypeface(G.typf);
		// 変数初期化
		G.hsz_e = G.allh - G.mrg;   //表示領域の高さ
		G.cl_e = 0;
		G.tsz_e = G.ebuf.length();
		G.call = 1;	G.imecvf = false; G.cpp = -1;

		// The buffer is loaded before the TextWatcher is attached, so this initial fill does not
		// move G.ecurs through afterTextChanged.
		G.exed.setText(G.ebuf); //バッファ設定
		G.exed.setLineSpacing(0f, 0f);
		G.exed.addTextChangedListener(this);
		G.eacsf=false; G.epcp=false;
		G.eactv=true;
		editView = this.findViewById(R.id.extextedit);
		edvLp = editView.getLayoutParams();
		edvLp.height= G.hsz_e;
		//シークバー
		sb= findViewById(R.id.Sb);
		sb.setOnSeekBarChangeListener(this);
		signlen = G.wsz_e / 16;
		ExEditText.cpdrag = false;
		ExEditText.pastef = false;

		ImeDetect.i_md = 0;
		edtime = System.currentTimeMillis();
		// Shows the first-use notice only until something has been saved and total editing has
		// reached three seconds.
		if(G.svCnt<1&&G.edSec<3) new Handler().postDelayed(delayFunc , 2000);

		mHomeButtonReceiver = new HomeButtonReceiver();
		IntentFilter homeRecevice = new IntentFilter();
		// CLOSE_SYSTEM_DIALOGS is the broadcast used here to detect a Home press.
		homeRecevice.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
		registerReceiver(mHomeButtonReceiver, homeRecevice);	//Home Key受信登録

		pi = PendingIntent.getActivity(this, 0,
				new Intent(this, this.getClass()), 0);
		// When the screen turns off, the soft keyboard is hidden and backProc keeps the text and
		// finishes, the same as the back key.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// スクリーンOFFを受信して編集終了
				if (action != null && action.equals(Intent.ACTION_SCREEN_OFF)) {
					C.l("SCREEN_OFF → 編集終了");
					G.ime.hideSoftInputFromWindow(G.exed.getWindowToken(), 0);
					backProc();
				}
			}
		};
		ac.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

	}	//////////////////////////////// onCreate終了 ////////////////////////////////

	@Override
	public void onWindowFocusChanged(boolean fl){	//SIPの表示は初回のみ
		super.onWindowFocusChanged(fl);
		// Forces the soft keyboard up only on the first focus gain after onCreate.
		if(imefirst) {
			C.l("showSoftInput()");
			G.exed.requestFocus();
			G.ime.showSoftInput(G.exed, InputMethodManager.SHOW_FORCED);
			imefirst = false;
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// After a Home press, clears the notification and warns if the document has unsaved
		// changes.
		if(Home) {
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.app_name);
			if(G.ud[M.ti()])
				M.mesgDB(ac,"編集中のHomeﾎﾞﾀﾝ押下は、編集中の文書を失う可能性が在ります。\n" +
						"出来るだけ、文書を保存してから行なってください。");
			Home = false;	Dsp.Home = false;
		}
		// Voice input stopped in onStop listens again, muted, when the screen comes back.
		if (keyMod && mAudioManager != null) {
			// The volume is saved again before muting, because onStop restored it.
			mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			if (checkPermission()) startSpeechRecognition();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only a voice session's recognizer is released here; onRestart creates a new one.
		if (keyMod && mRecognizer != null) {
			try { mRecognizer.destroy(); } catch (Exception e) { }
			mRecognizer = null;
		}
		if (keyMod && mAudioManager != null) mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mStreamVolume, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Mode 2 releases the timer, candidate pane, recognizer and audio state, and tolerates any
		// of them being null.
		voiceInit(2);
		try { unregisterReceiver(mHomeButtonReceiver); }
		catch (Exception e) { } //登録していない場合にも呼ばれるため
		Dsp.editBlk = null;
		if (broadcastReceiver != null) {
			ac.unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * シークバーの変更
	 */
	@Override
	public void onProgressChanged(SeekBar sbar, int sp, boolean fu) {
		if(sbar == sb ) {
			if(fu) {
				if(G.imecvf) { //未確定文字表示時での操作を禁止
					if(!ExEditText.fixmeg) {//連続でメッセージ表示させない
						M.Ctoast("未確定文字が在ります。\n確定してから操作してください。");
						ExEditText.fixmeg = true;
					}
					return;
				}
				int tmplc_e = G.lcnt_e-1-sp ;	//ScrollBarの位置から行を求める
				if(tmplc_e<G.lcnt_e) {
					G.cl_e =tmplc_e;
					int imec = G.cl_e + (G.lne-1)/2;
					if(imec>G.lcnt_e-1) imec=G.lcnt_e-1;
					if(imec<0) return;
					G.ecurs = G.lp_e[imec]; //表示の中心行の先頭にカーソルを置く
					editView.invalidate();
				}
				ExEditText.pastef = false;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		ExEditText.cpdrag = false;
		new Cmenu(+R.layout.menu_edit, this).show(); return false;
	}

	@Override
	public boolean dispatchTouchEvent (MotionEvent ev){
		// Only DOWN and UP inside the menu image's global rectangle are examined here; every event
		// still reaches super.
		final int action = ev.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				Rect rect = new Rect();
				menu.getGlobalVisibleRect(rect);
				int touchX = (int)ev.getX(); int touchY = (int)ev.getY();
				if(!rect.contains(touchX, touchY)) break;
				if(action==MotionEvent.ACTION_DOWN) dwtm = ev.getEventTime();
				else {
					// An UP within 500 ms of its DOWN opens the menu; anything longer is treated
					// as a request to save over the file.
					if (ev.getEventTime()-dwtm<500) {
						ExEditText.cpdrag = false;  //文字列ドラッグ時に操作できないため
						new Cmenu(R.layout.menu_edit,this).show();
					} else {	//長押しで上書保存
						// Builds the last-save info from the file's modification time, trimming
						// the date to two-digit years and the time to hours and minutes.
						long lm = (new File(G.path[M.ti()]+"/"+G.fn[M.ti()])).lastModified();
						java.sql.Date date = new java.sql.Date(lm);
						java.sql.Time time = new java.sql.Time(lm);
						String mes = "『"+G.fn[M.ti()]+"』" + "\n\n最終保存情報"
								+ "\n 更新日時：" + date.toString().substring(2) + " " +time.toString().substring(0,5) //"yy-mm-dd hh:mm"
								+ "\n サイズ："+ M.comma(G.tsz[M.ti()])+"文字" + "\n\n"
								;
						// The text counts as unedited when G.ud is false and the editor text still
						// equals G.ebuf.
						if(!G.ud[M.ti()]&&(G.exed.getText().toString()).equals(G.ebuf)) {
							M.mesgDB(ac,mes+"未編集です。\n上書き保存しません。\n\n（ﾒﾆｭｰ呼出しは長押しではなく、0.5秒以下のﾀｯﾌﾟです）");
						} else {
							// Saving from here is refused in trial mode or when the document has
							// tags; otherwise a yes/no dialog with code 4 leads to the save branch
							// of onActivityResult.
							if(!G.free||Dsp.tagCnt[M.ti()]>0) {
								String mesg = G.free? mes+"付箋が在る文書は":mes+"試用中は";
								M.mesgDB(ac,mesg+"、ここから上書き保存出来ません。\nﾋﾞｭｰﾒﾆｭｰの「保存」からお願いします。");
							} else {
								M.yesNoDB(ac, 4,mes+"上書き保存しますか？" );
							}
						}
					}
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/* 編集を取り消して終了 */
	public void cancelReturn(){
		C.l("KeyEvent.KEYCODE_BACK");
		setResult(RESULT_CANCELED, G.edint);
		G.edac.finish();
	}

	@Override
	protected void onPause () {
		super.onPause();
		G.eactv = false;
	}

	@Override
	protected void onResume () {
		super.onResume();

		G.eactv = true;
	}

	/*****↓↓↓↓ TextWatcher ↓↓↓↓*************************************************************************/

	@Override
	public void beforeTextChanged (CharSequence s,int start, int count,int after) {
		befcount = count;
		// Any change marks pending composition; afterTextChanged clears the flag once no composing
		// span remains.
		G.imecvf=true; //未確定文字があることを通知
	}

	@Override
	public void onTextChanged (CharSequence s, int start,int before,int count) {
		G.imes = start;
		G.imec = count;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// Moves the cursor by the net length change. Typing one character (before 0, count 1)
		// gives +1, a delete gives -1, and a setText from 10 to 13 characters gives +3. The
		// absolute change is also added to G.aschg_e.
		G.ecurs+= G.imec-befcount; G.aschg_e+=Math.abs(G.imec-befcount);
		// 未確定文字(SPAN_COMPOSING)が残っているか調べる
		boolean mfon = false;
		Object[] spans = editable.getSpans(0, editable.length(), Object.class);
		if (spans != null) {
			for (Object span : spans) {
				// Flag 0x100 is Spanned.SPAN_COMPOSING.
				if ((editable.getSpanFlags(span) & (0x100)) == 0x100) mfon = true;
			}
		}
		if(!mfon) G.imecvf = false;
		else ExEditText.fixmeg = false;
	}

	/******↑↑↑↑ TextWatcher ↑↑↑↑*******************************************************************/

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// backProc runs on ACTION_DOWN of back, and the event is still passed on to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					backProc();
			}
		return super.dispatchKeyEvent(event);
	}

	public void backProc(){
		C.l("------------------");
		// Copies the edited text back to the shared buffer before reporting RESULT_OK, then adds
		// the session's seconds.
		G.ebuf = G.exed.getText().toString();
		setResult(RESULT_OK, new Intent());
		G.edSec += (System.currentTimeMillis() - edtime)/1000;
		finish();
	}

	/******↓↓↓↓ 戻り値処理 ↓↓↓↓*********************************************************************/

	@Override
	protected void onActivityResult (int rqcd, int rsCode, Intent data) {
		super.onActivityResult(rqcd, rsCode, data);
		// Dialog codes: 0 cancels editing, 1 reverts to the starting text, 2 asks for microphone
		// permission, 3 starts listening, and 4 saves over the file.
		if (rqcd==R.integer.YESNO_REQUEST && rsCode==RESULT_OK) {
			int dbn = data.getIntExtra("Num",-1);
			if (dbn==0) {
				new Edit().cancelReturn();
				M.Ctoast("未編集復帰しました。");
			} else if (dbn==1) {
				// setText runs with the watcher attached, so G.ecurs shifts by the length
				// difference.
				G.exed.setText(G.ebuf); G.imecvf=false; G.cpp = -1;
				M.Ctoast("開始状態に戻しました。");
			} else if (dbn==2) {
				// After the permission request, yes-dialog 3 sends the user's tap back as code 3,
				// which starts recognition.
				requestPermission(ac);
				String mes = G.free? "": "試用中は1度の起動で入力(発話･認識)出来る回数は 30 回に制限されています。\n最初の画面の「制限解除Key購入」ﾎﾞﾀﾝで、制限が解除されます。\n\n";
				keyboad.setVisibility(View.VISIBLE);
				mes += "許可実行します。\nタップしてください。\n";
				M.yesDB(ac, 3, mes);
			} else if (dbn==3) {
				M.Ctoast("話してください。");
				startSpeechRecognition();
			} else if (dbn==4) { //編集途中の上書き保存
				// Save path: the text goes to G.ebuf, the calling Dsp view updates and keeps its
				// row count, SvDb writes the file and Dsp.ed_buf receives the saved text.
				G.ebuf = G.exed.getText().toString();
				Dsp dsp = (Dsp)Dsp.ac;	//行数を保持している呼出し元のビュー
				dsp.afterEdit(RESULT_OK,null);
				dsp.rowCntSv = G.rCnt[M.ti()];
				C.l("------- 編集途中上書保存G.ud："+G.ud[M.ti()]);
				new SvDb().Write(null);
				C.l("------- 編集途中上書保存G.ud："+G.ud[M.ti()]);
				Dsp.ed_buf = G.ebuf;
			}
		}
	}


	/*--------------- ＣＯＰＹ時に必要----------------*/
	static void editCap(int cm) {
		if (G.noCpDp) return;
		if(cpv == null) return;
		switch(cm) {
			case 0: cpv.setVisibility(View.VISIBLE); break;
			case 1:
				int spnt, epnt;
				if(G.cpp<= ExEditText.cpend){
					spnt = G.cpp; epnt = ExEditText.cpend;
				} else {
					spnt = ExEditText.cpend; epnt = G.cpp;
				}
				try {cpv.setText(ExEditText.edtex.toString().substring(spnt, epnt + 1));}
				catch(Exception e) {}
				break;
			case 2: cpv.setVisibility(View.GONE); break;
		}
	}
	/***************** 仮想Key対応 *******************/

	/*------------ 音声入力の切替 ---------------*/
	public void Voice(View view){
		// Entering voice mode hides the soft keyboard, shows the virtual keys and swaps the
		// microphone icons; leaving reverses each step.
		if (!keyMod) {
			G.ime.hideSoftInputFromWindow(G.exed.getWindowToken(), 0);
			keyboad.setVisibility(View.VISIBLE);
			v_on.setVisibility(View.GONE);
			v_off.setVisibility(View.VISIBLE);
			voiceInit(1);
		} else {
			voiceInit(2);
			keyboad.setVisibility(View.GONE);
			G.ime.showSoftInput(G.exed, InputMethodManager.SHOW_FORCED);
			v_off.setVisibility(View.GONE);
			v_on.setVisibility(View.VISIBLE);
		}
		keyMod = !keyMod;
	}

	/**
	 * Mode 0 runs at Activity creation, 1 starts voice input and 2 ends it.
	 */
	private void voiceInit(int md) {
		switch (md) {
			case 0:     //Activity生成時
				keyboad = findViewById(R.id.Keyboad);
				keyboad.setVisibility(View.GONE);
				keyMod = false;
				int len = keyPat.length;
				// Relies on the ids from R.id.Vkey0 onward being consecutive and in keyPat order.
				for (int idx = 0; idx < len; idx++) {
					TextView tv=ac.findViewById(R.id.Vkey0+idx);
					tv.setText(keyPat[idx][0]);
					tv.setOnTouchListener(this);
					tv.setOnLongClickListener(this);
				}
				v_on=findViewById(R.id.Voice); v_off=findViewById(R.id.VoiceOff);

				LinearLayout cmdKey = (LinearLayout)findViewById(R.id.cmdKey);
				cmdKey.setVisibility(View.GONE);
				VoiceDic.dicLoad(ac);
				 break;
			case 1:     //音声入力開始
				Display dspy = ac.getWindowManager().getDefaultDisplay();
				Point dsp = new Point(); dspy.getSize(dsp);
				// The display counts as vertical when it is narrower than it is tall. In portrait
				// the key row becomes 105 dp; at density 2 that is 210 px.
				G.dspW = dsp.x; G.dspH = dsp.y;
				G.Vert = G.dspW<G.dspH;
				ViewGroup.LayoutParams lp = keyboad.getLayoutParams();
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				if(G.Vert) lp.height = (int)(105*metrics.density);  //dp->px変換
				C.l(G.dpi+" "+metrics.density);
				// 音声認識候補画面初期化
				if(CanFl == null) (CanFl = CanFlInit(this)).setVisibility(View.GONE);

				mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// The music stream stays muted while listening; mode 2 restores mStreamVolume.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); // ミュート
				// Each session starts with no candidate countdown and an empty phrase history.
				flTmOut = -1; phsCnt = 0;
				// With an Integer.MAX_VALUE millisecond span, the timer ticks every second until
				// mode 2 cancels it.
				bkt = new BlinkTimer(Integer.MAX_VALUE, 1000); bkt.start();
				C.l("Perm:"+checkPermission());
				if(!checkPermission())	{
					M.yesDB(ac,2,"初回のみ、マイク使用許可が必要です。\nシステムの画面で「許可」をタップしてください。");
				} else {
					M.Ctoast("話してください。");
					startSpeechRecognition();
				}
				//候補画面の表示・非表示に合わせて編集領域の高さを調整
				CanFl.getViewTreeObserver().addOnGlobalLayoutListener(canFlLsn =
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								if (!keyMod ) return;
								C.l(G.ln+" "+G.cl_e+"/"+G.lne+" ----------------");
								// While the pane has no height, the current editor height is kept
								// as the full-size value.
								if (CanFl.getHeight() < 1) {
									hszSv = G.hsz_e;
									return;
								}
								if (CanFl.getVisibility() == View.VISIBLE) {
									// Example: hszSv 1000, pane 400, keys 200, mrg 20 and mnBh 30
									// give 1000-(400-200-20-30) = 850.
									G.hsz_e = hszSv-(CanFl.getHeight()-keyboad.getHeight()-G.mrg-G.mnBh);
									if(G.ved) {
										// Scrolls so the cursor line stays clear of the pane. With
										// lne 20 and ln 4 in vertical writing, cl_e grows by 7;
										// with ln 15 in horizontal writing, it grows by 6.
										if(G.ln<=G.lne/2) {
											C.l(G.cl_e+" "+G.ln + " " + G.lne + " --- 縦書スクロール ---");
											G.cl_e += G.lne/2 - G.ln + 1;
										}
									} else {
										if(G.ln>=G.lne/2) {
											C.l(G.cl_e+" "+G.ln + " " + G.lne + " --- 横書スクロール ---");
											G.cl_e += G.ln - G.lne/2 + 1;
										}
									}
								} else {
									G.hsz_e = hszSv;
									ExEditText.pastef = false;
								}

								editView.invalidate();
							}
						}
				);
				break;
			case 2:     //音声入力終了
				// Removes the layout listener before dropping the pane, so no callback runs
				// against a null CanFl.
				if (bkt != null) bkt.cancel();
				if (CanFl != null) {
					if (canFlLsn != null) CanFl.getViewTreeObserver().removeOnGlobalLayoutListener(canFlLsn);
					canFlLsn = null;
					CanFl.removeAllViews();
					CanFl = null;
				}
				if (mRecognizer != null) {
					try {
						mRecognizer.destroy();
						mRecognizer = null;
					} catch (Exception e) { C.l("------- mRecognizer.destroy() Error ------"); }
				}
				if (mAudioManager != null) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mStreamVolume, 0); // 音量を戻す
					mAudioManager = null;
				}
				break;
		}
	}

	/*---------------
	 * OnLongClickListener
	 */
	@Override
	public boolean onLongClick(View view) {
		// Long press starts the 100 ms repeat loop for every key except 12 and 13, which open
		// screens. It returns false so touch handling continues.
		keyId = view.getId()-R.id.Vkey0;
		C.l(keyId+"");
		if ((keyId!=12)&&(keyId!=13)){ //設定・辞書以外はキーリピート
			isRepeat=true;
			cntThread = new Thread(repeatKey);
			cntThread.start();
		}
		return false;
	}

	/**
	 * Created on the UI thread, so Runnables posted to it run there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage( Message msg) {
			if (cntThread != null) cntThread = null;
		}
	};

	private Runnable repeatKey = new Runnable() {
		public void run() {
			// Each pass sleeps 100 ms, then posts one press of keyId to the UI thread until
			// isRepeat clears.
			while(isRepeat) {
				// 100msecごとにリピートさせる
				try { Thread.sleep(100); }
				catch (InterruptedException e) { }
				handler.post(new Runnable() {
					public void run() {
						C.l(keyId+"");
						onTouchSb(keyId);
					}
				});
			}
		}
	};

	@Override
	public boolean onTouch(View view,MotionEvent event) {
		// Only ACTION_UP fires a key, so one tap acts once; other actions return false so the long
		// click can still be detected.
		switch (event.getAction()){
			case MotionEvent.ACTION_UP:
				isRepeat=false;
				break;
			default:
				C.l(isRepeat+"");
				return false;
		}
		return onTouchSb(view.getId()-R.id.Vkey0);
	}
	/**
	 * An empty action falls back to the label, and an empty label does nothing. Edit keys are sent
	 * through this activity's dispatchKeyEvent to the focused editor.
	 */
	private boolean onTouchSb(int kcd){
		String sVal = "";
		sVal = keyPat[kcd][1]; // 対応する文字列を取得
		C.l(kcd+" "+sVal);
		if (sVal.length() < 1) {
			sVal = keyPat[kcd][0];
			if (sVal.length() < 1) return false;
		}
		Intent dint = new Intent();
		switch (sVal){
			case "dic":
				dint.setClassName(G.pack, G.pack+".VoiceDic");
				startActivity(dint);
				break;
			case "set":
				dint.setClassName(G.pack, G.pack+".VoiceEnv");
				startActivity(dint);
				break;
			case "\b": //後退
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				break;
			case "\n": //改行
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				break;
			case " ": //空白
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
				break;
			case "↑":
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
				break;
			case "↓":
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
				break;
			case "←":
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
				break;
			case "→":
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
				break;
			default: C.l(kcd+" "+sVal);
				// Plain insertion without marking a pasted range, and without updating sVal or the
				// phrase history.
				ebufEdit(true, false, sVal);
				break;
		}
		return false;
	}

	/*---------------
	 * 候補用
	 */
	public  void Candi(View view){
		// The candidate index comes from the view id offset from R.id.Candi0, from 0 to 4.
		int ci = view.getId()-R.id.Candi0;
		// The text inserted before the cursor when the results arrived, kept in sVal, is removed
		// before the chosen candidate is put in.
		ebufEdit(false,false,sVal);
		sVal = candiS[ci];
		C.l(ci+" "+sVal);
		ebufEdit(true,true,sVal);
		CanFl.setVisibility(View.GONE);
	}
	/*
	 * コマンド用
	 */
	public  void Cmd(View view){
		int cd = view.getId()-R.id.Cmd0;
		C.l(cd+" ");
		// 0 just closes the pane; 1 also removes the last voice insertion.
		switch(cd) {
			case 0:
				CanFl.setVisibility(View.GONE);
				break;
			case 1:
				C.l(sVal.length()+" "+sVal);
				ebufEdit(false,false,sVal);
				CanFl.setVisibility(View.GONE);
				break;
		}
	}

	/*---------------
	 * ====　テキストエディット　====
	 * ins: true=カーソル位置に挿入, false=カーソル直前のcvs分を削除
	 */
	private void ebufEdit(boolean ins, boolean top, String cvs) {
		String txbuf = G.exed.getText().toString();
		try {
			if(ins) {
				if(top) {
					G.cpp = G.ecurs;
					ExEditText.cpend = G.ecurs + cvs.length() - 1;
					ExEditText.pastef = true;
				}
				txbuf = txbuf.substring(0,G.ecurs) + cvs + txbuf.substring(G.ecurs);
			} else {
				ExEditText.pastef = false;
				txbuf = txbuf.substring(0,G.ecurs - cvs.length())+txbuf.substring(G.ecurs);
			}
		} catch (Exception e) { return;	}
		G.exed.setText(txbuf);
	}

	/*---------------
	 * 候補表示の時間切れで候補画面を閉じる
	 */
	public class BlinkTimer  extends CountDownTimer {
		public BlinkTimer(long l, long c) {  super(l, c); }
		@Override
		public void onTick(long millisUntilFinished) {
			// With G.tout 5 the pane hides about five seconds after results arrive; -1 never
			// reaches 0.
			if(flTmOut>0) --flTmOut;
			if(flTmOut==0) {
				CanFl.setVisibility(View.GONE);
			}
		}
		@Override
		public void onFinish(){  }
	}
	/*---------------
	 * 音声認識
	 */
	private void startSpeechRecognition() {
		// A previous recognizer is destroyed before a new one is created. The intent carries no
		// extras, so the recognizer uses its defaults.
		if(mRecognizer != null) {
			try {mRecognizer.destroy();}
			catch (Exception e) { C.l("------- mRecognizer.destroy() Error ------");}
		}
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		mRecognizer.setRecognitionListener(mRecognitionListener);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		mRecognizer.startListening(intent);
	}
	private RecognitionListener mRecognitionListener
			= new RecognitionListener() {
		// 選択された候補を点滅させる
		private final Runnable delayFunc = new Runnable() {
			@Override
			public void run() {
				candi[blkId].setTextColor(0);
				new Handler().postDelayed(delayFunc1, 200);
			}
		};
		private final Runnable delayFunc1 = new Runnable() {
			@Override
			public void run() {
				candi[blkId].setTextColor(blCol);
				new Handler().postDelayed(delayFunc2, 400);
			}
		};
		private final Runnable delayFunc2 = new Runnable() {
			@Override
			public void run() {
				candi[blkId].setTextColor(0);
				new Handler().postDelayed(delayFunc3, 200);
			}
		};
		private final Runnable delayFunc3 = new Runnable() {
			@Override
			public void run() {
				candi[blkId].setTextColor(blCol);
				new Handler().postDelayed(delayFunc4, 400);
			}
		};
		private final Runnable delayFunc4 = new Runnable() {
			@Override
			public void run() {
				candi[blkId].setTextColor(0xff000000);
				for (int i = 0; i < 5; i++) candi[i].setText((i + 1) + ". ");
			}
		};

		@Override
		public void onReadyForSpeech(Bundle params) {
		}
		@Override
		public void onBeginningOfSpeech() {
		}
		@Override
		public void onBufferReceived(byte[] buffer) {
		}
		@Override
		public void onEndOfSpeech() {
		}
		@Override
		public void onRmsChanged(float rmsdB) { //音声の音量などが変化したときに呼び出される
		}
		@Override		//イベントが発生したときに呼び出される
		public void onEvent(int eventType, Bundle params) {
		}

		@Override		//部分的な認識結果が得られているときに呼び出される
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onError(int error) {
			// No match and speech timeout start listening again; any other error ends the
			// listening loop.
			switch (error){
				case SpeechRecognizer.ERROR_NO_MATCH:
				case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
					startSpeechRecognition();	//次へ
					break;
				default: C.l("Recognition Error: " + error); break;
			}
		}

		@Override
		public void onResults(Bundle bundle) {
			ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// In trial mode the 30th result is the last accepted; returning without restarting
			// stops listening.
			if (!G.free&&G.inpCnt>=30) {
				M.mesgDB(ac, "試用中の入力制限回数 30 に達しました。\n入力文書は次回起動時に再表示されます。お手数ですが、" +
						"再起動してご試用ください。\n\nこの制限は最初の画面の「制限解除Key購入」ﾎﾞﾀﾝで、解除されます。\n\n");
				return;
			}
			G.inpCnt++;
			C.l(""+G.inpCnt);
// =============== 候補番号の発話　================
			if (!G.atSel && CanFl.getVisibility()==View.VISIBLE) {
				int cnd = 0;
				for(int id= R.id.Candi0; id<=R.id.Candi4;id++) candi[cnd++] = ac.findViewById(id);
				int size = results.size();
				String ns = "";
				for (int r = 0; r < size; r++) {
					String inS = results.get(r);
					for (int n = 0; n <= 6; n++) {
						String num = Integer.toString(n);
						if (inS.startsWith(num) && inS.length() <= 5) {
							ns = num;
							break;
						}
					}
					if (ns.length() > 0) break;
				}
				if(ns.length() > 0) {
					C.l(size+" "+ns);
					// 1～5: 候補と置換え, 6: 直前の入力を削除, 0: 何もしない
					try {
						int blkid = Integer.parseInt(ns);
						if (blkid>=0&&blkid<=6) {
							// 1 to 5 replace the last insertion with that candidate, 6 only
							// removes it and 0 changes nothing. Numbers 0 and 6 blink slot 0.
							if (blkid>0)	{
								if(G.ecurs>0) {
									C.l(sVal.length() + " " + sVal);
									ebufEdit(false, false, sVal);
								}
								if(blkid<6) {
									blkid--;
									sVal = candiS[blkid];
									C.l(blkid + " " + sVal);
									ebufEdit(true, true, sVal);
								}
							}
							blkId = blkid < 6 ? blkid : 0;
							new Handler().postDelayed(delayFunc , 700);
							startSpeechRecognition();
							return;
						}
					} catch (Exception e) { }
				}
			}
// =============== 候補設定　================
			CanFl.setVisibility(View.VISIBLE);
			flTmOut = G.tout;
			// Width is halved in landscape. With wd 1080 and efsz 54 a line holds 20 characters,
			// so longer candidates are shown in small type.
			int wd = ((CanFl.getWidth()>0? CanFl.getWidth():G.dspW))
							/(G.Vert? 1:2);
			int lne = wd / G.efsz; //１行の文字数
			C.l(wd+"/"+G.efsz+"="+lne);
			for(int r = 0; r<candi.length; r++) {
				if(r<results.size())  {
					String inS = results.get(r);
					// A trailing ideographic full stop is dropped, so "はい。" becomes "はい"; a stop
					// elsewhere is kept.
					int cpit = results.get(r).lastIndexOf((char)12290);
					int len = results.get(r).length();
					C.l(r+"："+cpit+"/"+len+"："+inS);
					candiS[r] = cpit>-1&&cpit==len-1? inS.substring(0, cpit): inS; //末尾の「。」を除く
					candi[r].setTextColor(0xff000000);
				} else {
					// Slots beyond the results are emptied and show only their number.
					candiS[r] = "";
				}
				candi[r].setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(G.efsz*0.9f));
				String put =  candiS[r].length()>lne? "<small>": ""; //長い候補は小さく表示
				put += (r+1)+ ". "+ candiS[r];
				candi[r].setText(Html.fromHtml(put));
			}
// ===============　辞書呼び出し　================
			sVal = candiS[0];
			// This exact first candidate is replaced by "改行", which is then looked up in the
			// dictionary like any other phrase.
			if(sVal.equals("海様")) sVal = "改行";
			// Only the first candidate is looked up, and the first matching spoken entry wins. ￥
			// escapes in the replacement become control characters that select the commands below.
			for(int i=0; i<G.DicCnt; i++) if(sVal.equals(G.DicTalk[i])) {
				sVal = G.DicInp[i];
				sVal = sVal.replace("￥f", "\\");
				sVal = sVal.replace("￥h", "\t");
				sVal = sVal.replace("￥e", "\f");
				sVal = sVal.replace("￥b", "\b");
				sVal = sVal.replace("￥n", "\n");
				sVal = sVal.replace("￥s", "\u3000");
				break;
			}
// ===============　辞書処理　================
			int len = G.vbf.length();
			// The leading character picks the action. "\\" undoes the last phrase, "\t" jumps to
			// the top, "\f" jumps to the end, and "\b" repeated n times deletes n characters. Any
			// other text is inserted.
			if (sVal.length() > 0) switch (sVal.charAt(0)) {
				case '\\': //直前に入力した語句を取り消す
					if(phsCnt>0) {
						--phsCnt;
						C.l(len+" "+phsCnt+" --- ﾎﾟｲﾝﾄ･長さ --- "+phrase[0][phsCnt]+" "+phrase[1][phsCnt]);
						ExEditText.pastef = false;
						String txbuf = G.exed.getText().toString();
						// The entry has already been removed from the history, so a phrase whose
						// end lies past the current text is simply dropped.
						if(phrase[0][phsCnt] > txbuf.length()) { M.Ctoast("削除出来る語句は在りません。"); break; }
						txbuf = txbuf.substring(0,phrase[0][phsCnt]-phrase[1][phsCnt])+
								txbuf.substring(phrase[0][phsCnt]);
						G.exed.setText(txbuf);
						// Puts the cursor at the start of the removed phrase, overriding the shift
						// that afterTextChanged applied.
						G.ecurs = phrase[0][phsCnt] - phrase[1][phsCnt];
					} else {
						M.Ctoast("削除出来る語句は在りません。");
					}
					break;
				case '\t':	 G.ecurs = 0; //先頭へ
					G.cl_e = 0;
					editView.invalidate();
					break;
				case '\f': //末尾へ
					G.ecurs = G.exed.getText().toString().length()-1;
					int imec = G.lne/2;
					// With lne 20, 50 lines show from 40; with 10 lines or fewer, only the last
					// line shows from the top.
					imec=G.lcnt_e>imec? imec:1;
					G.cl_e = G.lcnt_e-imec;
					editView.invalidate();
					break;
				case '\b': //後退
					for(int i=0; i < sVal.length(); i++) dispatchKeyEvent(new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
					break;
				default:
					// A newline is appended only when the whole result is that single bracket or
					// stop and its option is on.
					if((G.atCr0&&sVal.equals("」"))||(G.atCr1&&sVal.equals("。"))) sVal += "\n";
				    ebufEdit(true, true, sVal);
					C.l( G.ecurs+" "+sVal);
					// When ten phrases are stored, the oldest is dropped by shifting both rows
					// left by one.
					if(phsCnt >= phsMax) {
						--phsCnt;
						C.l("---- 語句入力 ---- "+phsCnt+" "+phsMax);
						System.arraycopy(phrase[0], 1, phrase[0], 0, phsCnt);
						System.arraycopy(phrase[1], 1, phrase[1], 0, phsCnt);
					}
					phrase[0][phsCnt] = G.ecurs; phrase[1][phsCnt] = sVal.length();
					++phsCnt;
					C.l("---- 語句入力 ---- " + phsCnt + " " + sVal.length());
					break;
			}
			// Command results clear sVal so a later candidate pick or delete command removes
			// nothing.
			if (sVal.length() > 0 && "\b\t\f\\".indexOf(sVal.charAt(0)) >= 0) sVal = "";
			startSpeechRecognition();
		}
	};

	/*
	 * Return whether to have permission
	 */
	public boolean checkPermission() {
		return ActivityCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
	}

	public void requestPermission(Activity activity) {
		C.l("REQUEST_PERMISSION");
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
			// Both branches make the same RECORD_AUDIO request.
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.RECORD_AUDIO},
					REQUEST_PERMISSION);
		} else {
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.RECORD_AUDIO},
					REQUEST_PERMISSION);
		}
	}

	/**
	 * The pane spans the short side of the display, with commands at half that width. At density
	 * 2, 60 px × 1.5 = 90, × 0.85 truncates to 76 px per row.
	 */
	static FrameLayout CanFlInit(Activity ac) {
		FrameLayout CanFl = FlInit(ac, R.layout.voice_candi);
		int wd = G.Vert ? G.dspW : G.dspH;
		C.l(G.dspW+"x"+G.dspH+" "+wd);
		TextView tmp = (TextView) CanFl.findViewById(R.id.Candi0);
		tmp.getTextSize();
		int btnDp = (int)(ac.getResources().getDisplayMetrics().density*30);
		int h = (int)((int)(btnDp*1.5)*0.85f);	//候補・コマンドの高さ

		int cnd = 0;
		for(int id= R.id.Candi0; id<=R.id.Candi4;id++) {
			candi[cnd] = (TextView)ac.findViewById(id);
			candi[cnd].setWidth(wd);
			candi[cnd++].setHeight(h);
		}
		int wc = wd/2;
		for(int id= R.id.Cmd0; id<=R.id.Cmd1;id++) {
			tmp = (TextView)ac.findViewById(id);
			tmp.setWidth(wc);
			tmp.setHeight(h);
		}
		return CanFl;
	}

	/**
	 * The inflated layout is added on top of the content, anchored bottom-left at its own wrapped
	 * size.
	 */
	static FrameLayout FlInit(Activity ac, int sprId) {
		FrameLayout fl = (FrameLayout)(ac.getLayoutInflater().inflate(sprId, null));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);		//左下に浮かせるLayout
		params.gravity = Gravity.BOTTOM|Gravity.LEFT;
		ac.addContentView(fl, params);
		return fl;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/*---------------
	 * Home キー押下
	 */
	private static HomeButtonReceiver mHomeButtonReceiver;
	PendingIntent pi;
	/**
	 * Stays null until onCreate registers it, so onDestroy unregisters it only when set.
	 */
	BroadcastReceiver broadcastReceiver = null;

	private class HomeButtonReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs only for the first broadcast with unsaved changes. Auto.autoSave writes a
			// message into autoInit, which is shown only when it reports success.
			if (!Home && G.ud[M.ti()]) {
				StringBuffer autoInit = new StringBuffer();
				Auto workauto = new Auto();
				boolean svOn = workauto.autoSave(autoInit);
				if (svOn) {
					String mes = autoInit.toString();
					M.Ctoast("Homeﾎﾞﾀﾝが押されました。\n" + mes);
					C.l("Homeﾎﾞﾀﾝ\n" + mes);
				}
				Home = true;
			}
		}
	}
}
