/*
 * Runs the document viewing screen: one page view, or two when G.Div is set, redrawn through
 * pageDsp, with title, progress and seek bars refreshed by titleDsp and sticky notes by tagDsp.
 * Much state sits in static fields here and in fields of G, and G.v picks which of the two slots
 * the per-pane arrays address, so many methods set G.v to 1 - G.v, work on the other pane and
 * switch back. Touch, key, shake, volume-key and seek-bar input move the displayed position and
 * then call pageDsp, titleDsp and tagDsp in that order. Editing leaves through callEdit, which
 * copies a row range with embedded note markers into G.ebuf, and returns through afterEdit. The
 * search and read-aloud panels share the jmpLt overlay, and read-aloud runs on a worker thread
 * that reports text positions to handler.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * テキスト表示画面を実現するためのクラスです。
 */
public class Dsp extends Activity implements SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener, TextToSpeech.OnInitListener
{
	static boolean Div_sv;
	static int DvPe_sv; // 文書オープン時の画面分割割合保存変数
	/**
	 * Bounds for both pinch and Ctrl+Shift font-size changes: G.fsz moves one step at a time and
	 * stops at 15 or 75, the range the size message shows.
	 */
	static final int FSZ_MAX = 75;
	static final int FSZ_MIN = 15;
	static boolean Filer;
	static boolean Gdrive;
	static LayoutInflater LInf;
	static FrameLayout RowFl; // 行書式メニューレイアウト
	static boolean SbBkSv;
	static boolean Send;
	static Activity ac; // Activityコンテキスト
	static BlinkTimer bkt; // Blinkタイマー
	static int ed_hp;
	static View editBlk; // 編集機能画面描画View
	static int fenc_sv;
	static Fft fft; // 音声発声検出処理
	static boolean firstDsp;
	static int hcl; // 全画面ヘルプ復帰カーソル位置
	static boolean helpExec;
	static String hfn; // 全画面ヘルプ復帰ファイル名
	static FrameLayout jmpLt; // 文字検索レイアウト
	static TextView lminf;
	static int mnMgSv;
	static boolean page_adj;
	static boolean pgOk;
	static int psvSv;
	/**
	 * Capacity of rinfR and rinfV per slot; rinfC counts the entries in use, which callEdit and
	 * afterEdit read as row numbers.
	 */
	static final int rinfMax = 5000;
	int ringVol; // each screen keeps the ring volume it muted, for its own onDestroy
	static TextView rowfl; // 行書式表示
	static LinearLayout sbmenu; // SBメニューレイアウト
	private static boolean spkOn;
	static int tagDraw;
	static int tagId;
	static int titleH; // タイトル高さ
	static View viewBlk; // 画面描画View
	static long vwtime;
	static FileAcs fa = new FileAcs();
	static StringBuffer htbuf = new StringBuffer(); // 全画面ヘルプ復帰バッファ
	static LinearLayout[] pgL = new LinearLayout[2]; // ページレイアウト
	static View[] pgV = new View[2]; // ページ画面描画View
	static TextView[] tB = new TextView[2]; // タイトルバー
	static ProgressBar[] pB = new ProgressBar[2]; // タイトルバープログレスバー
	static SeekBar[] sB = new SeekBar[2]; // シークバー
	static int tbHeight = 0;

	/**
	 * Tag tables indexed [slot][tag]. Text-bound data (tagR row, tagP character offset, tagS text)
	 * is read through M.ti(), while views and layout numbers (tagL, tagV, tagN line count, tagF
	 * font size, tagH x, y and anchor) are read through G.v. The lastTag scan in afterEdit stops
	 * at the first tag whose row is not above topRow, so it relies on rows ascending with the
	 * index.
	 */
	static int tagMax = 500;
	static int[] tagCnt = new int[2];
	static int[][] tagR = new int[2][tagMax];
	static int[][] tagP = new int[2][tagMax];
	static String[][] tagS = new String[2][tagMax];
	static LinearLayout[][] tagL = new LinearLayout[2][tagMax];
	static TextView[][] tagV = new TextView[2][tagMax];
	static int[][] tagN = new int[2][tagMax];
	static int[][] tagF = new int[2][tagMax];
	static int[][][] tagH = new int[2][tagMax][3];

	static int[] rinfC = new int[2];
	static int[][] rinfR = new int[2][rinfMax];
	static int[][][] rinfV = new int[2][rinfMax][3];

	static boolean Home = false;
	static int fszSv = 0;

	/**
	 * ファイル名、本文がチェックされているかどうか。 画面初期化時は false
	 */
	public static Boolean txtChecked = false;
	/**
	 * Set once backProc has shown the editing hint, so that hint is not shown again while G.edSec
	 * stays below 1.
	 */
	static boolean edSecDsp = false;
	/**
	 * _titleDsp skips the synced pane's tagDsp while this is false and then sets it back to true.
	 */
	static boolean tagExe = true;
	/**
	 * onKeyDown swallows every key while this is true; it sets the flag itself before redrawing
	 * after a cursor move.
	 */
	static boolean drawBusy = false;
	/**
	 * Per-pane flag for an active range selection between G.cpp and cpend; the two ends are
	 * swapped into G.cpp ≤ cpend before Cap is started.
	 */
	static boolean[] cpDrg = new boolean[2];
	static boolean[] cpPsf = new boolean[2];
	static int cpend = 0;
	/**
	 * Copy of the text handed to the editor. afterEdit compares it with the returned G.ebuf to
	 * detect a change, and the undo answer in onActivityResult writes it back and then empties it,
	 * which makes dspProc refuse a second undo.
	 */
	static String ed_buf = "";
	static boolean dsped = false;

	int eRowCnt;
	int eTagCnt;
	int editRow;
	private Button go; // 読み上げ開始ボタン
	String nfn;
	String npath;
	private int psv; // 読み上げ文字位置
	private TextView result; // 読み上げメッセージ表示領域
	int rowCntSv;
	private Button set;
	private int smax;
	CheckBox spdchk; // 話速調整Check
	SeekBar spdsb; // 話速調整シークバー
	TextView spdtx; // 話速表示
	private int spkPnt;
	private int spkSize; // 読み上げ領域サイズ
	private Button stp; // 休止・再開ボタン
	int topRow;
	private TextToSpeech tts;
	ShakeListener sl; // 振動頁替
	Paint paint = new Paint();
	/**
	 * Posted one second after a shake page turn to set pgOk again, so further shakes within that
	 * second are ignored.
	 */
	private final Runnable delayFunc = new Runnable()
	{
		@Override
		public void run()
		{
			pgOk = true;
		}
	};
	/**
	 * Gesture state for onTouch: multi marks a second finger, movef any move past a threshold,
	 * scrfed a scroll within this gesture, fsdis the pinch distance at the last size step, dwtm
	 * the press time, and dwtm2 and tptsv the release time and text position of the previous tap,
	 * used to detect a double tap.
	 */
	boolean multi = false;
	boolean movef = false;
	boolean scrfed = false;
	int fsdis = 0;
	long dwtm = 0L;
	long dwtm2 = 0L;
	int tptsv = -1;
	private boolean spkExec = false; // 読み上げ実行判定
	private boolean spkStop = false; // 一時停止判定

	String spdttl = "話速(0.6-1.4)："; // 話速調整表示

	/**
	 * タスク実行Handler(実行メッセージ表示。制御)
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Values come from the read-aloud thread: -1 is sent after its loop ends, any other
			// value is the start of the chunk just spoken.
			final int mpt = msg.what; // 読み上げメッセージからの音声再生位置

			// jmpLt is null once the panel has closed, so late messages from the thread change
			// nothing.
			if (jmpLt == null)
				return;

			if (mpt < 0)
			{
				spkClose();
				return;
			}

			if (spkStop)
			{
				result.setText("休止中");
				return;
			}

			// Trial limit: with G.free false, reading that has gone more than 8000 characters past
			// spkPnt, the start set in Go, is stopped with a message.
			if (!G.free && mpt - spkPnt > 8000)
			{
				String mesg = "試用中の読み上げ文字数は 8000文字に制限されていますが、"
						+ "引き続き、現在の行から読み上げを再開出来ます。\n\n"
						+ "起動画面の『制限解除Key購入』ﾎﾞﾀﾝからご購入して頂きますと、"
						+ "本制限を始め、全ての機能制限が解除されます。";

				M.mesgDB(ac, mesg);

				spkClose(); // フライメニュー閉じる

				return;
			}

			// mp is the step from the previous reported position psv and smax keeps the largest
			// step seen; a step over 500 characters is reported as a fault and reading stops.
			int mp = mpt - psv;
			if (mp > smax)
				smax = mp;

			String mesg = M.comma(mpt) + " / " + M.comma(spkSize);
			result.setText(mesg);

			if (mp > 500)
			{
				M.mesgDB(ac, "障害発生\n" + mpt + "\n" + psv);
				spkClose();
				return;
			}

			// 画面を再生位置にページ送りします。
			G.tpt[G.v] = mpt;
			G.tpf = true;
			G.call = 1;

			// cln becomes the first line whose start in G.lp lies past mpt, i.e. the line after
			// the one being read; it stays 0 if mpt is beyond every line start.
			int cln = 0;
			for (int i = 0; i < G.lcnt[G.v]; i++)
			{
				if (mpt < G.lp[G.v][i])
				{
					cln = i;
					break;
				}
			}

			// The page scrolls only when cln is more than lnv - ofs - 1 lines below the top, and
			// then puts it ofs - 1 lines down. Example: lnv 30, ofs 10, cl 100, cln 120: 20 > 19,
			// so cl becomes 111.
			int ofs = G.lnv[G.v] / 3;

			if (cln - G.cl[G.v] > G.lnv[G.v] - ofs - 1)
			{
				G.cl[G.v] = cln - ofs + 1;
			}

			pageDsp();
			titleDsp(); // タイトル表示処理
			tagDsp(); // タグ表示処理

			// psv is updated after the redraw so the next message measures its step from this
			// position.
			psv = mpt;
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		if (!G.stbd)
		{
			// フルスクリーンモード設定
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent(); // インテント受信
		if (intent.getBooleanExtra("Help", false))
		{
			Help.allHelp(getResources());
		}

		// Without document text there is nothing to show, so the activity finishes before any view
		// or static field is set.
		if (M.tbf() == null || M.tbf().length() < 1)
		{
			finish();
			return;
		}

		ac = this;
		fft = new Fft();

		M.keepScreen(getWindow());

		final boolean jumpOn = intent.getBooleanExtra("Jump", false);
		final boolean spkOn = intent.getBooleanExtra("Spk", false);

		// 検索・読み上げ起動ではない時 画面描画方向固定
		if (G.dlock > 0 && !jumpOn && !spkOn)
		{
			C.l("画面方向固定実行 " + G.dlock);

			// G.dlock above 1 pins landscape and 1 pins portrait; screens opened for search or
			// reading skip this, and reading pins the current orientation itself through
			// rotateFix.
			setRequestedOrientation(G.dlock > 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		LInf = getLayoutInflater();

		// ディスプレイサイズ情報を取得
		getDspSize((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		G.dszf = true;

		// G.v and this pane's G.cl are saved because formSet and linePoint run for the current
		// pane here; cl is written back right after, and G.v is restored near the end once the
		// second pane is handled.
		final int vsv = G.v;
		final int cl = G.cl[G.v];
		M.formSet(false);
		M.linePoint();

		// 保存cl維持
		G.cl[G.v] = cl;

		// 前回表示文書が無い時のメッセージ
		final String sample = intent.getStringExtra("Sample");
		if (sample != null && sample.length() > 0)
		{
			M.mesgDB(ac, "前回表示文書" + sample
					+ "が在りませんので、添付の「ｻﾝﾌﾟﾙ文書」を表示します。\n\n"
					+ "文字の大きさはﾋﾟﾝﾁｲﾝ/ｱｳﾄ\n(2本指つまみ)で変更出来ます。"
					+ "画面の長押し(1秒以下)、またはﾀﾞﾌﾞﾙﾀｯﾌﾟで編集画面に移ります。\n\n"
					+ "新文書の編集はﾒﾆｭｰの「新規文書」から初めてください。");
		}

		// 圧縮ファイル展開メッセージ
		if (G.zipMsg.length() > 0)
		{
			M.mesgDB(ac, G.zipMsg);
			G.zipMsg = "";
		}

		// Gdriveオープン復帰フラグ
		Gdrive = intent.getBooleanExtra("Gdrive", false);
		Filer = intent.getBooleanExtra("Filer", false);

		// 共有受信
		Send = intent.getBooleanExtra("Send", false);

		// 表示画面生成
		if (!G.Div)
		{
			setContentView(R.layout.dsp);
		}
		else
		{
			setContentView(R.layout.dsp_div);
		}

		lminf = (TextView) findViewById(R.id.LmInf);
		if (!G.free)
		{
			lminf.setText(Html.fromHtml("<small>ここの使用制限表示は「Key購入」で削除されます"));
		}
		else
		{
			lminf.setVisibility(View.GONE);
		}

		View vb = getLayoutInflater().inflate(R.layout.dsp_blk, null);
		addContentView(vb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		viewBlk = vb.findViewById(R.id.view_blk);
		editBlk = null;

		bkt = new BlinkTimer(Integer.MAX_VALUE, 500L);
		bkt.start(); // Blinkタスクを開始

		sbmenu = (LinearLayout) findViewById(R.id.SbMenu);
		rowfl = (TextView) findViewById(R.id.RowMenu);

		tB[0] = (TextView) findViewById(R.id.TitleBar);

		pB[0] = (ProgressBar) findViewById(R.id.ProgressBar);
		pB[0].setMax(10000);

		pgV[0] = findViewById(R.id.view);
		pgV[0].setOnTouchListener(this);

		sB[0] = (SeekBar) findViewById(R.id.Sb);
		sB[0].setOnSeekBarChangeListener(this);

		if (G.Div)
		{
			tB[1] = (TextView) findViewById(R.id.TitleBar2);

			pB[1] = (ProgressBar) findViewById(R.id.ProgressBar2);
			pB[1].setMax(10000);

			pgV[1] = findViewById(R.id.view2);
			pgV[1].setOnTouchListener(this);

			// DvPe outside 30..70 falls back to 50. The first pane gets weight 100 - DvPe and the
			// second DvPe, so DvPe 60 gives a 40:60 split.
			if (G.DvPe < 30 || 70 < G.DvPe)
				G.DvPe = 50;
			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 100 - G.DvPe);
			LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, G.DvPe);

			pgL[0] = (LinearLayout) findViewById(R.id.Lview);
			pgL[1] = (LinearLayout) findViewById(R.id.Lview2);

			pgL[0].setLayoutParams(llp1);
			pgL[1].setLayoutParams(llp2);

			// In split mode the seek bars are swapped: slot 0 takes Sb2 and slot 1 takes Sb,
			// replacing the assignment made above.
			sB[0] = (SeekBar) findViewById(R.id.Sb2);
			sB[1] = (SeekBar) findViewById(R.id.Sb);

			int vs = 1 - G.v; // 副側バッファ

			// 2文書編集解除処理
			if (G.Dtx)
			{
				// Two-document mode is turned off when the other slot has no text or file name, or
				// names the same path and file as the current slot.
				if (M.tbf(vs) == null || G.fn[vs].length() < 1)
				{
					G.Dtx = false;
					M.Ctoast("副文書が読込めない為、\n2文書編集を解除しました。");
				}
				else if (G.fn[vs].equals(G.fn[G.v]) && G.path[vs].equals(G.path[G.v]))
				{
					// 副文書名が主文書名と一致の場合
					G.Dtx = false;
				}
			}

			// The other pane is formatted by switching G.v to it for formSet and linePoint and
			// switching back afterwards.
			G.v = vs;

			// 画面幅設定
			M.formSet(false);
			M.linePoint();

			sB[0].setOnSeekBarChangeListener(this);
			sB[1].setOnSeekBarChangeListener(this);

			G.v = 1 - G.v;
		}

		// プログレスバーを可視
		setProgressBarVisibility(true);

		page_adj = false;

		// onRetainNonConfigurationInstance returns a non-null value, so obj is non-null when the
		// activity is recreated after a configuration change, and the panel, editor and
		// share-notice start-up below runs only on a fresh start.
		Object obj = getLastNonConfigurationInstance();
		// pgOk is cleared while a search or read-aloud panel opens, which blocks shake page turns
		// until jmpClose or spkClose sets it again.
		pgOk = true;
		if (obj == null)
		{
			if (jumpOn)
			{
				jmpInit(); // 検索Layout作成

				pgOk = false;
			}
			if (spkOn)
			{
				spkInit(); // 読み上げLayout作成

				pgOk = false;
			}

			// Goes straight to the editor for a new document, or when G.wkScr is 2 and the screen
			// was not opened from Gdrive or Filer, but never while a panel is opening.
			if ((intent.getBooleanExtra("New", false) || G.wkScr == 2 && !Gdrive && !Filer)
					&& !jumpOn && !spkOn)
			{
				// ファイルを編集画面へ
				callEdit();
			}

			if (Send)
			{
				String fn = G.fn[M.ti()];
				M.mesgDB(ac, "『" + fn + "』\n"
						+ "を共有受信しました。\n必要に応じて「保存」実行してください。");
			}
		}

		firstDsp = true;
		G.v = vsv;

		vwtime = System.currentTimeMillis(); // 画面表示時刻

		// メニュー倍率変更
		mnMgSv = -1;
		// mnMgSv is reset to -1 just before, so the menu is rescaled on each create unless G.mnMg
		// is itself -1 and SbBk is unchanged.
		if (G.mnMg != mnMgSv || G.SbBk != SbBkSv)
		{
			LinearLayout menuLt = (LinearLayout) findViewById(R.id.SbMenu);
			Cmenu.menuMag(menuLt);
			if (G.Div)
			{
				menuLt = (LinearLayout) findViewById(R.id.SbMenu2);
				if (menuLt != null)
				{
					Cmenu.menuMag(menuLt);
				}
			}

			mnMgSv = G.mnMg;
			SbBkSv = G.SbBk;
		}

		// -1 means this screen has not muted the ring volume; dispatchKeyEvent mutes it on the
		// first volume-key page turn and onDestroy restores the saved level.
		ringVol = -1;

		// 表示領域の高さ変化を監視
		pgV[G.v]
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener()
						{
							@Override
							public void onGlobalLayout()
							{
								// Reformats only when the height moves by more than 20 and less
								// than 120 pixels from G.hsz, e.g. 1600 to 1540; changes outside
								// that band are not handled here.
								int h = pgV[G.v].getHeight();
								int offset = Math.abs(h - G.hsz[G.v]);
								int avo = Math.abs(offset);
								if (20 < avo
										&& avo < 120)
								{
									G.hsz[G.v] = h;
									C.l("高さ変化 " + offset
											+ " G.hsz[G.v]:"
											+ G.hsz[G.v]);

									M.formSet(false);
									M.linePoint();
									titleDsp();
								}
							}
						});

		sl = new ShakeListener(this);
		sl.setOnShakeListener(new ShakeListener.OnShakeListener()
		{

			@Override
			public void onShake(boolean left)
			{
				// Shake page turns need G.ShPg ≥ 1 and pgOk; pgOk is cleared here and set again by
				// delayFunc after 1000 ms, allowing at most one turn per second.
				if (G.ShPg >= 1 && pgOk)
				{
					pgOk = false;
					new Handler().postDelayed(delayFunc, 1000L);

					pgChg(left);
				}
			}
		});

		C.l("end of onCreate() G.Vfpg:" + G.Vfpg + " G.Vfex:"
				+ G.Vfex);
	}

	// 画面開始時処理
	@Override
	protected void onStart()
	{
		super.onStart();

		// ディスプレイサイズ情報を取得
		if (!G.dszf)
			getDspSize((WindowManager) getSystemService(Context.WINDOW_SERVICE));

		C.l("発声検知スタート G.Vfpg:" + G.Vfpg + " G.Vfex:"
				+ G.Vfex);

		// Speech detection is started only while G.Vfex is false, and G.Vfex is set once
		// fft.spkDetect returns true, so later starts skip it.
		if (G.Vfpg && !G.Vfex && fft.spkDetect(ac))
		{
			G.Vfex = true;
		}
	}

	// 画面停止時処理
	@Override
	protected void onStop()
	{
		super.onStop();

		C.l("onStop() G.Vfpg:" + G.Vfpg + " G.Vfex:"
				+ G.Vfex);
	}

	public void pgChg(boolean inc)
	{
		C.l("spkOn: " + spkOn);

		// spkOn is the static flag set by spkInit, not the local of the same name in onCreate;
		// page turns are ignored while reading.
		if (spkOn)
			return;

		// 1ページ=行数
		int pln = G.lnv[G.v];

		// Moves G.cl by one page of G.lnv lines. Forward is refused if the new top would reach
		// G.lcnt; backward clamps to 0. Example: lnv 20, cl 30: back gives 10, then 0 (10 - 20 < 0
		// but cl > 0), then nothing.
		boolean flag = false;

		if (inc)
		{
			// 次ページへ
			if (G.cl[G.v] + pln >= G.lcnt[G.v])
				; // 行数超過
			else
			{
				G.cl[G.v] += pln;
				flag = true;
			}
		}
		else
		{
			// 前ページへ
			if (G.cl[G.v] - pln >= 0)
			{
				G.cl[G.v] -= pln;
				flag = true;
			}
			else if (G.cl[G.v] <= 0)
				; // 先頭ページ
			else
			{
				G.cl[G.v] = 0;
				flag = true;
			}
		}

		if (flag)
		{
			C.l(G.free + " " + G.Vfct + "/50");

			// Trial limit: with G.free false, turns from the 50th counted one on only show a
			// message and do not redraw.
			if (!G.free && G.Vfct >= 50)
			{
				M.mesgDB(ac, "試用中のページ替制限回数 50 に達しました。\nお手数ですが、再起動してご試用ください。\n\n"
						+ "この制限は最初の画面の「制限解除Key購入」ﾎﾞﾀﾝで、解除されます。\n");
			}
			else
			{
				G.tpf = false;
				G.call = 1;
				ExView.pgNmOn = true;
				pageDsp(); // ページ表示処理
				titleDsp(); // タイトル表示処理
				G.Vfct++; // ページ替回数カウントアップ
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		C.l("onPause()");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		C.l("Resume");

		// Shows the row-format label when returning to this screen, guarding G.rsetS against the
		// length of G.rsetN.
		if (G.rsetF)
		{
			rowfl.setVisibility(View.VISIBLE);
			if (G.rsetS < G.rsetN.length)
				rowfl.setText(G.rsetN[G.rsetS]);
		}
	}

	/**
	 * Creates the row-format fly-out only when none is open; FlyClose or a press outside it in
	 * dispatchTouchEvent removes it.
	 */
	public void RowMenu(View v)
	{
		// 行書式メニュー
		if (RowFl == null)
			RowFl = Sub.rowMenuInit(ac);
	}

	public void RowMenuS(View v)
	{
		// Relies on the row-menu button ids being consecutive from menu_row_00. A larger index means
		// the OFF button or the settings button.
		int i = v.getId() - R.id.menu_row_00;

		FlyClose();
		if (i < G.rsetN.length)
		{
			// Tapping the already selected format applies it through Sub.rowSet(true); tapping
			// another one only selects it and rebuilds the fly-out. A redraw and the G.udEx mark
			// follow only when rowSet returns true.
			if (i == G.rsetS)
			{ // 行書式処理
				if (Sub.rowSet(true))
				{
					pageDsp();
					titleDsp();
					G.udEx[M.ti()] = true;
				}
			}
			else
			{
				G.rsetS = i;
				rowfl.setText(G.rsetN[G.rsetS]);

				RowFl = Sub.rowMenuInit(ac);
			}
		}
		else
		{
			if (v.getId() == R.id.menu_row_off)
			{
				// OFF処理
				if (Sub.rowSet(false))
				{
					pageDsp();
					titleDsp();
					G.udEx[M.ti()] = true;
				}
			}
			else
			{
				// 行書式画面へ
				Intent intent = new Intent();
				intent.setClassName(G.pack, G.pack + ".RowSet");
				startActivity(intent);
			}
		}
	}

	// フライメニュークローズ処理(行書式)
	static boolean FlyClose()
	{
		// Returns whether a fly-out was open, so Close can stop there instead of also closing the
		// search panel.
		boolean flag = false;

		// 行書式表示中
		if (RowFl != null)
		{
			RowFl.removeAllViews();
			RowFl = null;
			flag = true;
		}

		return flag;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me)
	{
		if ((me.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
		{
			// 画面外タッチでフライメニューを閉じます。
			int x = (int) me.getX();
			int y = (int) me.getY();
			Rect rc = new Rect();
			// A press outside the open row-format fly-out closes it and is consumed, so the view
			// under the finger never receives it.
			if (RowFl != null)
			{
				RowFl.getGlobalVisibleRect(rc);
				if (!(rc.contains(x, y)))
				{
					FlyClose();
					return true;
				}
			}

			// For one specific manufacturer+model string only, presses inside the bottom menu area
			// are handled here: in portrait only below the reported display height, in landscape
			// anywhere. The menu image opens the menu and the seek bar shows a notice that it
			// cannot be used.
			String mdl = Build.MANUFACTURER + Build.MODEL;
			if (mdl.equals("UMIDIGIA3"))
			{
				sbmenu.getGlobalVisibleRect(rc);
				if (rc.contains(x, y))
				{
					C.l(mdl + " " + x + "x" + y);
					Point p = getRealSize();
					Display d = getWindowManager().getDefaultDisplay();
					Point ds = new Point();
					d.getSize(ds);
					C.l("HardWearSize x:" + p.x + "　y:" + p.y
							+ "\nDispSize x:" + ds.x + "　y:" + ds.y);
					if (p.x < p.y && y > ds.y || p.x > p.y)
					{
						((ImageView) findViewById(R.id.Menu)).getGlobalVisibleRect(rc);
						if (rc.contains(x, y))
							_menu(1);
						else
						{
							sB[0].getGlobalVisibleRect(rc);
							if (rc.contains(x, y))
							{
								C.l("Sb " + x + "x" + y);
								M.Ctoast("ｽｸﾛｰﾙﾊﾞｰは\n使えません。");
							}
						}
					}
				}
			}
		}

		return super.dispatchTouchEvent(me);
	}

	private Point getRealSize()
	{
		// Physical screen size: getRealSize from API 17, getRawWidth and getRawHeight by
		// reflection on API 13 to 16, and (0, 0) below 13 or when reflection throws, because p.set
		// runs only after both calls return.
		Display d = getWindowManager().getDefaultDisplay();
		Point p = new Point(0, 0);
		if (Build.VERSION.SDK_INT >= 17)
		{
			d.getRealSize(p);
			return p;
		}
		else if (Build.VERSION.SDK_INT >= 13)
		{
			try
			{
				Method getRawWidth = Display.class.getMethod("getRawWidth");
				Method getRawHeight = Display.class.getMethod("getRawHeight");
				p.set((Integer) getRawWidth.invoke(d),
						(Integer) getRawHeight.invoke(d));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return p;
	}

	@Override
	public void onRestart()
	{
		super.onRestart();

		C.l("Restart");

		// ヘルプ復帰
		if (helpExec)
		{
			// When helpExec is set the restarted screen finishes instead of redisplaying, and the
			// flag is cleared.
			finish();
			helpExec = false;
		}
	}

	boolean newFile(int cl, String npath, String nfile)
	{
		C.l(npath + "\n" + nfile + "  " + cl);

		boolean flag = false;
		if (npath.startsWith("smb://"))
		{
			// 共有オープン時
			// tmpフォルダにファイルをコピーしてオープンする。
			String abnPath = G.rT[0] + "/GsTemp/";
			String[] copyPaths =
			{ npath + "/" + nfile };
			Sub.statFileCopy(ac, 3, copyPaths, abnPath);
			if (Sub.cpyCanc)
			{
				M.Ctoast("この文書は読めませんでした。");
				return false;
			}

			M.mesgDB(ac, "『" + nfile + "』\n"
					+ "この共有フォルダ内のファイルはメインストレージの一時ファイル /GsTemp にコピーされました。\n"
					+ "編集・保存はこの一時ファイルに行なわれます。");
			npath = abnPath;
		}

		// 同一ファイルは処理しない。
		if (!G.Dtx
				&& npath.equals(G.path[M.ti()])
				&& nfile.equals(G.fn[M.ti()]))
		{
			M.Ctoast("表示中と同一文書です。");
			return false;
		}

		// An empty edit log gets the current document logged first, and flag_sb lets a failed read
		// reset G.Lcnt to 0. The switch is refused when the current document is modified, its last
		// log entry is unsaved and G.Scnt has reached 3.
		boolean flag_sb = false;

		// 編集Log保存
		if (G.Lcnt < 1)
		{
			Log.logSave(false);
			flag_sb = true;
		}

		// 編集最大数チェック
		if (G.ud[M.ti()]
				&& !G.Lsave[G.Lcnt - 1] && G.Scnt >= 3)
		{
			M.Ctoast("同時編集可能数\n3 を超えています。\n文書切替前に\n"
					+ "この文書を保存してください。");
			return false;
		}

		// 同名ファイルの保存済み取得
		boolean wfsv = false;
		// If the target is in the log and was saved to a temp file, wfsv makes it load from "tmp"
		// + name instead of the original.
		for (int i = 0; i < G.Lcnt; i++)
		{
			if (npath.equals(G.Lpath[i]) && nfile.equals(G.Lfn[i])) // ファイル名一致
			{
				wfsv = G.Lsave[i]; // 保存済み取得
				break;
			}
		}

		// 編集中に切替時処理
		boolean savef = false;
		String mesg = "";

		// 変更あり、もしくは編集途中の一時保存文書が在る時
		if (G.ud[M.ti()]
				|| G.udEx[M.ti()])
		{
			// A modified document is written to "tmp" + name. Its log entry is marked saved and
			// G.Scnt counted only when there are fewer than two log entries or the write succeeded
			// and the entry was unsaved; savef lets a failed open undo exactly that.
			if (Idx.hdLen[M.ti()] > 0)
				G.udEx[M.ti()] = true;

			// 編集データを一時保存
			boolean pd = fa.FileWrite("tmp" + G.fn[M.ti()]);
			if (G.Lcnt < 2 || pd && !G.Lsave[G.Lcnt - 1])
			{
				G.Lsave[G.Lcnt - 1] = true;
				G.Scnt++;
				mesg = "編集中の\n「" + G.fn[M.ti()] + "」を\n一時ファイルに保存しました。";
				savef = true;
			}
		}

		// Tag, index and row-format counts of this slot are cleared before reading; only the path
		// is put back on failure, so sv_path is the one value saved.
		G.ttl[M.ti()] = "";
		tagClear();
		String sv_path = G.path[M.ti()]; // 戻し用パス名保存
		G.path[M.ti()] = npath;
		Idx.hdLen[M.ti()] = 0;
		Idx.idxCnt[M.ti()] = 0;
		tagCnt[M.ti()] = 0;
		rinfC[M.ti()] = 0;

		boolean wf; // 文書読み込み処理
		if (!wfsv)
		{
			// The name returned by M.zipOpe is the one read and stored in G.fn.
			nfile = M.zipOpe(G.path[M.ti()] + "/", nfile);

			// 圧縮ファイル展開メッセージ表示
			if (G.zipMsg.length() > 0)
			{
				M.mesgDB(ac, G.zipMsg);
				G.zipMsg = "";
			}

			wf = fa.FileRead(nfile);
		}
		else
		{
			// 一時保存ファイルをオープン
			wf = fa.FileRead("tmp" + nfile);
		}

		if (wf)
		{
			// 保存メッセージ表示
			if (savef)
				M.Ctoast(mesg);

			// A fresh read clears the modified flags, while a reopened temp file counts as still
			// modified.
			if (!wfsv)
			{
				G.ud[M.ti()] = false;
				G.udEx[M.ti()] = false;
			}
			else
				// 再編集状態
				G.ud[M.ti()] = true;

			// 編集log書込処理
			if (G.Lcnt > 1)
				G.Lcl[G.Lcnt - 1] = G.cl[G.v];

			// Outside two-document mode the file goes to pane 0, and the caller's cl becomes its
			// top line.
			G.v = G.Dtx ? G.v : 0;

			G.cl[G.v] = cl;
			G.fn[M.ti()] = nfile;
			G.tsz[M.ti()] = M.tbf().length();
			G.call = 0;
			M.linePoint();

			pageDsp(); // ページ表示処理
			Log.logSave(false);

			titleDsp_nf(); // タイトル表示処理

			txtChecked = false; // 本文チェック初期化
			flag = wf;
		}
		else
		{
			// 元のパスに戻します。
			G.path[M.ti()] = sv_path;

			M.mesgDB(ac, "ファイルエラー\n\n" + nfile
					+ "\nを開けませんでした。");

			// 保存状態を復帰
			if (savef)
			{
				G.Lsave[G.Lcnt - 1] = false;
				G.Scnt--;
			}

			if (flag_sb)
				G.Lcnt = 0;
		}

		return flag;
	}

	void tagDsp()
	{
		if (tagCnt[M.ti()] < 1 || G.help || (G.Div && pgL[G.v] == null))
			return; // タグ個数ゼロ、全画面ヘルプ、Badフォーカス状態

		// sp ends as the last row whose start line in rlBuf is at or before G.cl, ep as the first
		// row starting after G.cl + G.lnv. Example: rlBuf {0, 5, 12, 30}, cl 10, lnv 15: sp = 1,
		// ep = 3, so tags on rows 1 and 2 show. If the loop breaks at row 0, ep is widened to
		// rCnt.
		int sp = 0;
		int ep;

		// 表示先頭＆最終行位置探索
		for (ep = 0; ep < G.rCnt[M.ti()]; ep++)
		{
			if (G.cl[G.v] >= Idx.rlBuf[G.v][ep])
				sp = ep; // 表示先頭行記録
			if (G.cl[G.v] + G.lnv[G.v] < Idx.rlBuf[G.v][ep])
				break; // 次ページを超えた時
		}

		// 最終行が見つからない時
		if (ep < 1)
			ep = G.rCnt[M.ti()];

		// Detaching the previous layout before inflating a new one keeps addContentView from
		// piling up layouts on every redraw.
		for (int i = 0; i < tagCnt[M.ti()]; i++)
		{
			// タグ表示する前に表示を消す (the old layout leaves the content view too)
			tagV[G.v][i] = null;
			if (tagL[G.v][i] != null)
			{
				tagL[G.v][i].removeAllViews();
				if (tagL[G.v][i].getParent() != null)
					((ViewGroup) tagL[G.v][i].getParent()).removeView(tagL[G.v][i]);
			}

			// タグ表示判定
			if (sp <= tagR[M.ti()][i]
					&& tagR[M.ti()][i] < ep)
			{
				// 行・文字から座標取得
				int[] xy = M.getClm(tagR[M.ti()][i],
						tagP[M.ti()][i]);

				C.l(i + " getClm() " + tagR[M.ti()][i] + " "
						+ tagP[M.ti()][i]);
				C.l(tagR[M.ti()][i] + " "
						+ tagP[M.ti()][i] + " " + xy[0]
						+ " " + xy[1]);

				tagDraw = i;

				int tv;
				if (G.v == 0)
					tv = R.layout.tag_view;
				else
					tv = R.layout.tag_view2;

				tagL[G.v][i] = (LinearLayout) LInf.inflate(tv, null);
				C.l("addContentView " + i + " " + tv + " "
						+ tagL[G.v][i]);

				addContentView(tagL[G.v][i], new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				tagV[G.v][i] = (TextView) tagL[G.v][i]
						.findViewById(R.id.tag);

				tagV[G.v][i].setBackgroundDrawable(Col.setTagBack());

				// タグ文字列の行数と最大文字数
				int n = 1, st = 0;
				// Counts the lines of the tag text (n, at most 30) and its longest line in
				// characters (max). Example: "ab\ncde" gives n = 2 and max = 3.
				boolean end = false;
				int length;
				int max = 0;
				for (; n < 30; n++)
				{
					length = tagS[M.ti()][i]
							.substring(st).indexOf("\n");

					if (length < 0)
					{
						length = tagS[M.ti()][i]
								.substring(st).length();

						end = true;
					}

					if (length > max)
						max = length;

					if (end)
						break;

					st = st + length + 1;
				}
				tagN[G.v][i] = n;

				ViewGroup.LayoutParams params = tagV[G.v][i].getLayoutParams();

				tagF[G.v][i] = G.fsz[G.v]; // 実際のfszを保存

				// タグ幅が画面をオーバーした場合は、タグのfszを縮小
				if (G.tagv)
				{
					// For vertical tags the long side is the height, fsz × 1.1 × max + mrg, capped
					// at hsz - mrg, and tagF shrinks to fit the cap. Example: fsz 30, max 20, mrg
					// 40 gives 700; with hsz 600 it caps at 560 and tagF = (560 - 40) / 20 / 1.1 =
					// 23.
					int mrg = G.mrg;
					params.height = (int) (G.fsz[G.v] * 1.1F * max + mrg);
					if (params.height > G.hsz[G.v] - mrg)
					{
						params.height = G.hsz[G.v] - mrg;
						tagF[G.v][i] = (int) ((params.height - mrg) / max / 1.1F);
					}
					// 1行の時は高さを足す
					params.height += n < 2 ? mrg / 2 : 0;
					params.width = (int) (tagF[G.v][i] * 1.3F * n + mrg * 0.9F);
				}
				else
				{
					// Horizontal tags apply the same rule to the width against wsz, with left as
					// the margin.
					int left = G.left[G.v];
					params.width = (int) (G.fsz[G.v] * 1.1F * max + left);
					if (params.width > G.wsz[G.v] - left)
					{
						params.width = G.wsz[G.v] - left;
						tagF[G.v][i] = (int) ((params.width - left) / max / 1.1F);
					}
					params.height = (int) (tagF[G.v][i] * 1.3F * n + left * 0.9F);
				}

				// タグ表示座標取得
				int xw = (int) G.xw[G.v];
				int yw = (int) G.yw[G.v];
				int left = G.left[G.v];
				// tagLines is the number of text lines the tag covers; row adds xy[0] to the first
				// line of the tagged row, and xy[1] is scaled by the character pitch below.
				int tagLines = params.width / xw + 1;
				int row = Idx.rlBuf[G.v][tagR[M.ti()][i]] + xy[0];
				int lx, ly;

				// Vertical text: lines run from the right edge, so x is (lnv - line - 1) × xw. A
				// tag on one of the first tagLines lines is shifted left by its own width to stay
				// on screen; ly is clamped between mrg / 2 and the bottom minus the tag height.
				if (G.ved)
				{
					int shift, adj;
					if (row - G.cl[G.v] < tagLines)
					{
						shift = -params.width;
						adj = xw;
					}
					else
					{
						adj = 0;
						shift = 0;
					}
					int half = xw / 2;
					int x = (G.lnv[G.v] - (row - G.cl[G.v]) - 1) * xw + half + left;
					int y = xy[1] * yw + G.mrg;
					tagH[G.v][i][0] = x;
					tagH[G.v][i][1] = y;
					tagH[G.v][i][2] = x + half - adj;
					int bottom = G.hsz[G.v] - G.mrg;
					lx = tagH[G.v][i][2] + shift;
					if (y <= G.mrg)
						ly = 0;
					else if (y > bottom - params.height + yw / 2)
						ly = bottom - params.height;
					else
						ly = y - yw;

					if (ly < G.mrg / 2)
						ly = G.mrg / 2;
				}
				else
				{
					// Horizontal text mirrors this: a tag on one of the first tagLines lines is
					// placed below its anchor instead of above, and x is clamped to at least left
					// / 2.
					int shift, adj;
					if (row - G.cl[G.v] < tagLines)
					{
						shift = params.height;
						adj = yw;
					}
					else
					{
						shift = 0;
						adj = 0;
					}
					int x = xy[1] * xw + left;
					int half = yw / 2;
					int y = (row - G.cl[G.v]) * yw + half;
					tagH[G.v][i][0] = x;
					tagH[G.v][i][1] = y;
					tagH[G.v][i][2] = y - half + adj;
					int right = G.wsz[G.v] - left;
					ly = shift + (tagH[G.v][i][2] - params.height);
					int px;
					if (x <= left)
						px = 0;
					else if (x > right - params.width + xw / 2)
						px = right - params.width;
					else
						px = x - xw;

					lx = left / 2;
					if (px >= lx)
						lx = px;
				}

				// In split mode the pane's own position is added, the x offset only when panes sit
				// side by side.
				if (G.Div) // 分割表示時のオフセット追加
				{
					ly += (int) pgL[G.v].getY();
					if (G.Yoko) // 左右表示
					{
						lx += (int) pgL[G.v].getX();
					}
				}

				ly += titleH; // タイトル高さ分を下げます。

				// The tag is placed by padding a full-screen layout rather than by layout
				// coordinates.
				tagL[G.v][i].setPadding(lx, ly, 0, 0);

				// In a side-by-side split, a tag whose x falls on the other pane's half is
				// emptied.
				if (G.Yoko && G.Div
						&& (G.v == 0 && lx > G.wsz[G.v]
						|| G.v == 1 && lx < G.wsz[G.v]))
				{
					tagL[G.v][i].removeAllViews();
				}

				// A tag on pane 1 is also emptied when G.SbTg is set.
				if (!G.tagon && tagL[G.v][i] != null || G.v == 1 && G.SbTg)
				{
					// タグ非表示設定時⇒削除
					tagL[G.v][i].removeAllViews();
				}
			}
		}
	}

	/**
	 * タグ選択処理(画面動作用)
	 *
	 * @param v
	 */
	public void Tag(View v)
	{
		if (tagCnt[M.ti()] < 1)
			return;

		// tagId defaults to the last tag and switches, with G.v, to the tag whose view was tapped.
		// The result arrives in onActivityResult: mode 0 inserts at tagId, 1 deletes it, 2 edits
		// its text.
		tagId = tagCnt[M.ti()] - 1;
		for (int i = 0; i < tagCnt[M.ti()]; i++)
		{
			if (v == tagV[0][i])
			{
				tagId = i;
				G.v = 0;
				break;
			}
			else if (G.Div && v == tagV[1][i])
			{
				tagId = i;
				G.v = 1;
				break;
			}
		}

		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".Tag");
		intent.putExtra("Tag", tagS[M.ti()][tagId]);
		startActivityForResult(intent, R.integer.TAG_REQUEST);
	}

	/**
	 * タグ表示消去処理
	 */
	static void tagClear()
	{
		// Empties both panes' layouts and drops the TextView references; the tag data and counts
		// stay, and newFile resets the count itself.
		if (tagCnt[M.ti()] > 0)
		{
			for (int i = 0; i < tagCnt[M.ti()]; i++)
			{
				tagV[0][i] = null;
				if (tagL[0][i] != null)
				{
					tagL[0][i].removeAllViews();
				}
				if (G.Div)
				{
					tagV[1][i] = null;
					if (tagL[1][i] != null)
					{
						tagL[1][i].removeAllViews();
					}
				}
			}
		}
	}

	/**
	 * タグ表示消去処理
	 */
	static void tagClear(int s)
	{
		// Clears one pane s, iterating over the tag count of slot 0.
		if (tagCnt[0] > 0)
		{
			for (int i = 0; i < tagCnt[0]; i++)
			{
				tagV[s][i] = null;
				if (tagL[s][i] != null)
				{
					tagL[s][i].removeAllViews();
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (pgV[G.v] == null)
			return;

		// Reformats only when the measured view height differs from G.hsz.
		int ah = pgV[G.v].getHeight();

		if (ah != G.hsz[G.v])
		{
			// With fixed columns on pane 0, a height drop of more than 100 pixels saves the font
			// size and a rise of more than 100 restores it.
			if (G.clfix && G.v == 0)
			{
				if (G.hsz[G.v] - ah > 100)
				{
					fszSv = G.fsz[G.v];
				}
				if (ah - G.hsz[G.v] > 100 && fszSv > 0)
				{
					G.fsz[G.v] = fszSv;
				}
			}

			Display d = getWindowManager().getDefaultDisplay(); // ディスプレイ
			LinearLayout full = (LinearLayout) findViewById(R.id.Full);
			// Toolbar height is the display height minus the height of the Full layout.
			G.tlbh = d.getHeight() - full.getHeight(); // 上段ツールバーの高さ

			G.hsz[G.v] = ah;
			C.l("各書式値格納 " + G.hsz[G.v] + " " + G.mrg);
			G.wsz[G.v] = pgV[G.v].getWidth();
			M.formSet(false);
			int cl = G.cl[G.v]; // 表示先頭保存
			M.linePoint();

			titleDsp(); // タイトル表示

			// Runs once per create: titleH is measured now because tagDsp adds it to every tag's
			// y. The saved top line is restored, reset to 0 if past the document end, and G.ln is
			// put mid-page. Example: lnv 21 gives ht 10, and 0 when 10 or fewer lines remain below
			// cl.
			if (firstDsp)
			{
				// 画面上部(タイトル部)の高さ取得
				titleH = ((LinearLayout) findViewById(R.id.CustomTitle))
						.getHeight();

				// 表示先頭復帰
				G.cl[G.v] = cl;
				if (G.cl[G.v] >= G.lcnt[G.v])
					G.cl[G.v] = 0;

				int ht = (G.lnv[G.v] - 1) / 2;

				if (ht >= G.lcnt[G.v] - G.cl[G.v])
					ht = 0;

				// In vertical mode G.ln counts from the other end, lnv - ht - 1.
				G.ln = G.ved ? G.lnv[G.v] - ht - 1 : ht;
				G.clm = 0;

				firstDsp = false;
			}

			pageDsp(); // ページ表示処理

			// 分割表示側の書式変更
			if (G.Div && pgV[1 - G.v] != null)
			{
				// The second pane is formatted the same way with G.v flipped, and G.v is flipped
				// back before tags are drawn.
				G.v = 1 - G.v;

				int ah2 = pgV[G.v].getHeight();
				if (ah2 != G.hsz[G.v])
				{
					if (G.clfix && G.v == 0)
					{
						if (G.hsz[G.v] - ah2 > 100)
						{
							fszSv = G.fsz[G.v];
						}
						if (ah2 - G.hsz[G.v] > 100 && fszSv > 0)
						{
							G.fsz[G.v] = fszSv;
						}
					}
					G.hsz[G.v] = ah2;
					G.wsz[G.v] = pgV[G.v].getWidth();
				}
				M.formSet(false);
				M.linePoint();
				titleDsp(); // タイトル表示
				sB[1].setOnSeekBarChangeListener(this);

				G.v = 1 - G.v;
			}
		}

		tagDsp(); // タグ表示処理

		if (RowFl != null)
			RowFl.bringToFront();

		if (G.Div) // 分割側タグ表示
		{
			G.v = 1 - G.v;

			tagDsp();

			G.v = 1 - G.v;
		}

		textCheck();
	}

	public static void textCheck()
	{
		// Asks once per opened document, since newFile resets txtChecked; the yes answer (number
		// 3) sets G.rsetF in onActivityResult.
		if (!txtChecked)
		{
			if (rinfC[M.ti()] > 0 && !G.rsetF)
			{
				M.yesNoDB(ac, 3, "行書式が在ります。\n行書式ボタンを表示しますか？");
			}

			txtChecked = true;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Any non-null value works, because onCreate only tests the retained instance for null.
		return 0;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		if (fromUser)
		{
			if (seekBar == sB[0] || seekBar == sB[1])
			{
				C.l("スクロールバー " + G.v);

				// Seek bars run inverted: __titleDsp sets max to lcnt - 1 and progress to max -
				// cl, so cl = lcnt - progress - 1. Example: lcnt 100, progress 99 gives cl 0,
				// progress 0 gives cl 99.
				G.v = seekBar == sB[0] ? 0 : 1;

				int cl = G.lcnt[G.v] - progress - 1; // 末尾相対指定行
				if (cl >= 0)
				{
					G.cl[G.v] = cl;
					G.tpt[G.v] = G.lp[G.v][G.cl[G.v]];
					G.ln = G.lnv[G.v] - 1;
					G.clm = 0;
					pageDsp();
					titleDsp(); // タイトル表示処理
					tagDsp(); // タグ表示処理
				}
			}
			else if (seekBar == spdsb)
			{
				C.l("話速調整シークバー");
				// Rate is (progress + 60) / 100, so progress 0 gives 0.6 and 40 gives 1.0; spkInit
				// sets the bar with the inverse.
				G.spkSpd = (progress + 60) / 100F;
				spdtx.setText(spdttl + G.spkSpd);
				if (tts != null)
					tts.setSpeechRate(G.spkSpd);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		if (seekBar == spdsb)
		{
			C.l("話速調整Start");

			// Dragging the rate bar pauses reading through spkStop and stops current speech;
			// onStopTrackingTouch applies the rate and clears spkStop so the thread continues.
			if (tts != null)
			{
				spkStop = true;
				if (tts.isSpeaking())
					tts.stop();
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (seekBar == spdsb)
		{
			C.l("話速調整Stop");

			if (tts != null)
			{
				tts.setSpeechRate(G.spkSpd);
				spkStop = false;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Opens the custom menu instead; returning false keeps the system options menu from
		// showing.
		_menu(1);
		return false;
	}

	/**
	 * 表示画面メニューボタン
	 */
	public void Menu(View v)
	{
		C.l("OptionsMenu");

		_menu(1);
	}

	public void Menu2(View v)
	{
		_menu(0);
	}

	/**
	 * 表示画面メニュー処理
	 */
	private void _menu(int scr)
	{
		// No menu while a search or read-aloud panel is open. In split mode scr picks the pane
		// (Menu passes 1, Menu2 passes 0), and a pending selection there is dropped with a redraw.
		if (jmpLt != null)
			return;

		if (G.Div)
			G.v = scr;

		if (cpDrg[G.v])
		{
			cpDrg[G.v] = false;
			pageDsp();
		}

		if (!G.help)
		{
			int id = R.layout.menu_dsp;

			// Pane 0 of a split gets its own layout, a different one in two-document mode.
			if (G.Div && G.v == 0)
			{
				id = !G.Dtx ? R.layout.menu_dsp2 : R.layout.menu_dsp3;
			}

			new Cmenu(id, this).show();
		}
		else
		{
			M.Ctoast("ヘルプ一括表示中は、\nメニュー機能は使えません。");
		}
	}

	/**
	 * 表示画面タイトル処理
	 *
	 * @param v
	 */
	public void Title(View v)
	{
		// G.Div and G.DvPe are saved before Env opens so the result can tell whether the screen
		// must be rebuilt.
		G.dspac = ac;
		Div_sv = G.Div;
		DvPe_sv = G.DvPe;

		Intent it2 = new Intent();
		it2.setClassName(G.pack, G.pack + ".Env");
		it2.putExtra("PrcNo", 3);

		ac.startActivityForResult(it2, R.integer.ENV_REQUEST);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode())
			{
			case KeyEvent.KEYCODE_BACK:
				// Back is consumed when backProc handled it; otherwise default handling goes on.
				if (backProc())
					return true;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				// Volume keys turn pages only when G.VbPg is at least 1 and reading is not
				// running; the key is then consumed so the default volume change does not happen.
				if (G.VbPg < 1 || spkExec)
					break;

				// The ring volume is muted on the first volume-key turn only; ringVol keeps the
				// original level for onDestroy.
				if (ringVol < 0)
				{
					// 着信音量を消去
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					ringVol = am.getStreamVolume(AudioManager.STREAM_RING);
					am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
				}

				// 1ページ=行数
				int pln = G.lnv[G.v];

				boolean flag = false;

				// VbPg 1 makes volume-up go back, VbPg 2 makes volume-down go back, and any other
				// value makes both go forward. Backward clamps to 0; forward is refused if it
				// would reach G.lcnt.
				if (G.VbPg == 1
						&& event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
						|| G.VbPg == 2
						&& event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
				{
					// 前ページへ
					if (G.cl[G.v] - pln > 0)
					{
						G.cl[G.v] -= pln;
						flag = true;
					}
					else if (G.cl[G.v] <= 0)
						; // 先頭ページ
					else
					{
						G.cl[G.v] = 0;
						flag = true;
					}
				}
				else
				{
					// 次ページへ
					if (G.cl[G.v] + pln >= G.lcnt[G.v])
						; // 行数超過
					else
					{
						G.cl[G.v] += pln;
						flag = true;
					}
				}

				if (flag)
				{
					G.tpf = false;
					G.call = 1;
					pageDsp(); // ページ表示処理
					titleDsp(); // タイトル表示処理
					tagDsp(); // タグ表示処理
				}

				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	public boolean backProc()
	{
		// An open panel or fly-out is closed first and consumes the press, before any time
		// accounting or exit.
		if (jmpLt != null)
		{
			jmpClose();
			spkClose();

			return true;
		}

		if (RowFl != null)
		{
			FlyClose(); // 行書式フライメニュークローズ

			return true;
		}

		cpDrg[G.v] = false;

		String p;

		// 閲覧時間算出
		if (!G.help && !Gdrive && !Filer)
		{
			// Viewing seconds since vwtime are added to G.vwSec. The first back press while
			// G.edSec is below 1 shows an editing hint and is consumed.
			G.vwSec += (System.currentTimeMillis() - vwtime) / 1000L;
			if (G.edSec < 1 && !edSecDsp)
			{
				p = "ﾋﾞｭｰ画面からは\n"
						+ "1秒以下の「長押し」または\n「ﾀﾞﾌﾞﾙﾀｯﾌﾟ」で編集画面が開きます。\n"
						+ "\n「音声入力」機能も在ります。お確かめください。";

				M.mesgDB(ac, p);

				edSecDsp = true;
				return true;
			}
		}

		if (G.help)
		{
			// 全画面ヘルプ表示終了処理
			G.v = 0;

			// Leaving full-screen help restores the text, name and top line saved in htbuf, hfn
			// and hcl, and adds the help time to G.hpSec.
			if (htbuf != null)
			{
				// 表示位置復帰処理
				M.tbf(htbuf);
				G.fn[M.ti()] = hfn;
				G.cl[G.v] = hcl;
				G.tsz[M.ti()] = M.tbf().length();
				M.linePoint();
			}
			else
			{
				G.fn[M.ti()] = "";
			}
			G.help = false;

			G.hpSec += (System.currentTimeMillis() - Help.hptime) / 1000L;

			M.Ctoast("ﾍﾙﾌﾟ一括表示を終了しました。");
		}

		// For screens opened from Gdrive, Filer or a share, a modified document asks first (answer
		// Num 1 in onActivityResult); otherwise Gdrive restores the saved path, name and top line,
		// and exit_proc runs.
		if (Gdrive || Filer || Send)
		{
			if (G.ud[M.ti()])
			{
				p = "文書が変更されています。\n保存せず終了してもいいですか？\n";
				M.yesNoDB(ac, 1, p);
				return true;
			}
			else
			{
				if (Gdrive)
				{
					G.path[M.ti()] = G.ptsv;
					G.fn[M.ti()] = G.fnsv;
					G.cl[G.v] = G.clsv;
					G.fnsv = "";
				}

				new M().exit_proc(this);
			}
		}

		// false lets dispatchKeyEvent pass the back key on to default handling.
		return false;
	}

	/**
	 * 表示画面時メニュー処理
	 */
	public void dspProc(int id)
	{
		switch (id)
		{
		case 0: // 元に戻し実行
			// Undo is offered only for a modified document whose last editor round trip changed
			// text: ed_buf must be non-empty and differ from G.ebuf.
			if (!G.ud[M.ti()])
			{
				M.mesgDB(ac, "文書は編集されていません。");
				break;
			}
			if (ed_buf.length() == 0 || G.ebuf.equals(ed_buf))
			{
				M.mesgDB(ac, "元に戻せる編集はありません。");
				break;
			}

			M.yesNoDB(ac, 0, "元に戻していいですか？");
			break;
		case 1: // 設定
			// fenc_sv, Div_sv and DvPe_sv let the ENV_REQUEST result detect an encoding change
			// (reload) or a split change (rebuild).
			fenc_sv = G.encr;
			Div_sv = G.Div;
			DvPe_sv = G.DvPe;

			Intent it1 = new Intent();
			it1.setClassName(G.pack, G.pack + ".Env");
			it1.putExtra("PrcNo", 1);

			ac.startActivityForResult(it1, R.integer.ENV_REQUEST);
			break;
		default:
			break;
		}
	}

	/**
	 * ディスプレイサイズ取得
	 */
	public static void getDspSize(WindowManager wm)
	{
		Display d = wm.getDefaultDisplay(); // ディスプレイ

		// Initial sizes before layout: both panes get the full width and the height less 60
		// pixels, and onWindowFocusChanged later replaces them with measured sizes. G.Yoko is true
		// when height ≤ width, e.g. width 1920 and height 1080.
		G.allh = d.getHeight();
		G.wsz[0] = d.getWidth();
		G.wsz[1] = G.wsz[0];
		G.hsz[0] = G.allh - 60;
		G.hsz[1] = G.hsz[0];

		G.Yoko = G.allh <= G.wsz[0];
	}

	/**
	 * ページ表示処理
	 */
	static void pageDsp()
	{
		try
		{
			// Only requests a redraw of the current pane's view; an exception, such as a null view
			// in slot G.v, shows an error message instead of propagating.
			pgV[G.v].invalidate(); // 本文Viewへの強制再描画
		}
		catch (Exception e)
		{
			M.mesgDB(ac, "表示障害です。\nヘルプの連絡先にご連絡ください。");
		}
	}

	/**
	 * タイトル表示処理(ファイル名、ページ情報)
	 */
	void titleDsp()
	{
		_titleDsp(true);
	}

	void titleDsp_nf()
	{
		_titleDsp(false);
	}

	void _titleDsp(boolean fg)
	{
		// row is the text row at the top of the current pane. With G.Sync the other pane's top
		// line becomes that row's first line in its own layout, and its tags are redrawn unless fg
		// is false (titleDsp_nf) or tagExe is false.
		int row = __titleDsp();

		if (G.Div) // 分割側タイトル表示
		{
			if (G.Sync) // 同期あり表示
			{
				G.v = 1 - G.v;
				G.cl[G.v] = Idx.rlBuf[G.v][row]; // 表示先頭を左右で同一

				__titleDsp();

				if (fg && tagExe)
					tagDsp(); // 同行タグ表示

				tagExe = true;

				G.v = 1 - G.v;
			}
			else
			{
				G.v = 1 - G.v;
				__titleDsp();
				G.v = 1 - G.v;
			}
		}
	}

	int __titleDsp()
	{
		if (tB[G.v] == null)
			return 0;

		final int cl = G.cl[G.v];

		int h = 0;
		// h is the first row whose start line in rlBuf is at or after cl, shown 1-based.
		for (int i = 0; i < G.rCnt[M.ti()]; i++) // 表示先頭の行番号
		{
			if (cl <= Idx.rlBuf[G.v][i])
			{
				h = i;
				break;
			}
		}

		int lc = G.lcnt[G.v];

		String pat = (!G.Dtx ? "" : G.v == 0 ? "主：" : "副：") // 2文書編集モード
				+ G.fn[M.ti()];

		// Page size m is G.lnv, or G.lnval on pane 0 with fixed columns, at least 1. Example: cl
		// 45, m 20, lc 101: page 45 / 20 + 1 = 3 of 100 / 20 + 1 = 6.
		int m = G.lnv[G.v];
		if (G.clfix && G.v == 0)
			m = G.lnval;
		m = m < 1 ? 1 : m;

		int p = cl / m + 1;
		final int l = (lc - 1) / m + 1;

		pat += String.format("　%d/%d頁 %d/%d行", p, l, h + 1,
				G.rCnt[M.ti()]);

		if (G.ud[M.ti()])
		{
			pat += " [編集"; // 編集中ﾌｧｲﾙ表示
			if (!G.free)
				pat += G.edcnt + "/10";
			pat += "]";
		}

		tB[G.v].setText(pat);

		// The progress bar spans 0..10000 (set in onCreate) and is inverted like the seek bar: cl
		// 25 of 100 lines gives 10000 - 2500 = 7500.
		if (lc < 1)
			lc = 1;
		long pos = cl * 10000L / lc;
		pB[G.v].setProgress(10000 - (int) pos);

		// The seek maximum is lcnt - 1, raised to 1 when it would be below 1 and cl is 0.
		m = lc - 1;
		if (m < 1 && cl < 1)
			m = 1;
		sB[G.v].setMax(m);
		sB[G.v].setProgress(m - cl);

		return h;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (drawBusy)
			return true;

		// The meta state must equal the combination exactly, so any additional modifier disables
		// the size keys; comma shrinks, period enlarges within 15..75, and the key is consumed
		// even at a limit.
		boolean moved = false;

		// Ctrl+Shift+ "," "." で文字サイズ変更 (META_CTRL_ON|META_CTRL_LEFT_ON|META_SHIFT_ON|META_SHIFT_LEFT_ON)
		if (event.getMetaState() == 12353 && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			boolean changed = false;
			if (keyCode == KeyEvent.KEYCODE_COMMA && G.fsz[G.v] > FSZ_MIN)
			{
				G.fsz[G.v]--;
				changed = true;
			}
			if (keyCode == KeyEvent.KEYCODE_PERIOD && G.fsz[G.v] < FSZ_MAX)
			{
				G.fsz[G.v]++;
				changed = true;
			}
			if (changed)
			{
				M.formSet(false);
				G.call = 1;
				M.linePoint();
				pageDsp();
				titleDsp();
				tagDsp();
				String s = "文字サイズ変更(15-75)：" + G.fsz[G.v];
				String s1 = G.clfix && G.v == 0 ? s + "　" + G.clval + "字詰固定中" : s;
				tB[G.v].setText(s1);
				page_adj = true;
			}
			return true;
		}

		int meta = event.getMetaState();
		// 0:左 1:右 2:上 3:下 4:コピー 5:貼付け 6:編集
		int cmd = -1;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_C:
			if ((meta & KeyEvent.META_CTRL_ON) > 0)
				cmd = 4;
			break;
		case KeyEvent.KEYCODE_V:
			if ((meta & KeyEvent.META_CTRL_ON) > 0)
				cmd = 5;
			break;
		// With Ctrl these keys copy, with Shift they paste.
		case KeyEvent.KEYCODE_FORWARD_DEL:
		case KeyEvent.KEYCODE_INSERT:
			if ((meta & KeyEvent.META_CTRL_ON) > 0)
				cmd = 4;
			else if ((meta & KeyEvent.META_SHIFT_ON) > 0)
				cmd = 5;
			break;
		case KeyEvent.KEYCODE_F1:
			cmd = 6;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			cmd = 2;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			cmd = 3;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			cmd = 0;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			cmd = 1;
			break;
		// Unmapped keys go to default handling; every mapped key is consumed at the end.
		default:
			return super.onKeyDown(keyCode, event);
		}

		if (cmd >= 0 && cmd <= 3)
		{
			// 縦書き時の方向変換
			int[] vedMap = { 3, 2, 0, 1 };
			// Vertical text rotates the arrows: left becomes down (3), right becomes up (2), up
			// becomes left (0) and down becomes right (1).
			if (G.ved)
				cmd = vedMap[cmd];

			// Shift押下で範囲選択
			if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) > 0)
			{
				// Shift starts a selection at the cursor G.tpt or moves its end; an arrow without
				// Shift drops it.
				if (!cpDrg[G.v])
				{
					G.cpp = G.tpt[G.v];
					cpend = G.tpt[G.v];
					cpDrg[G.v] = true;
				}
				else
				{
					cpend = G.tpt[G.v];
				}
			}
			else
			{
				cpDrg[G.v] = false;
			}

			// ln is the cursor's line within the page, mirrored in vertical mode; a negative ln
			// ends handling. line is the absolute line.
			int ln = G.ved ? G.lnv[G.v] - G.ln - 1 : G.ln;
			if (ln < 0)
				return true;

			int line = G.cl[G.v] + ln;
			switch (cmd)
			{
			// Left moves back one character and scrolls up one line when the cursor leaves the
			// first visible line. With the cursor at or before cpend of a forward selection, cpend
			// moves two before the cursor, or the selection is dropped if cpend is within two of
			// G.cpp.
			case 0:
				if (G.tpt[G.v] > 0)
				{
					if (cpDrg[G.v] && G.tpt[G.v] <= cpend && G.cpp < cpend)
					{
						if (cpend - 2 >= G.cpp)
							cpend = G.tpt[G.v] - 2;
						else
							cpDrg[G.v] = false;
					}
					G.tpt[G.v]--;
					if (ln < 1 && G.tpt[G.v] < G.lp[G.v][line])
						G.cl[G.v]--;
					moved = true;
				}
				break;
			case 1:
				if (G.tpt[G.v] < G.tsz[M.ti()] - 1)
				{
					if (cpDrg[G.v] && G.tpt[G.v] >= cpend && G.cpp > cpend)
					{
						if (cpend + 2 <= G.cpp)
							cpend = G.tpt[G.v] + 2;
						else
							cpDrg[G.v] = false;
					}
					G.tpt[G.v]++;
					if (ln >= G.lnv[G.v] - 1 && G.tpt[G.v] == G.lp[G.v][line + 1])
						G.cl[G.v]++;
					moved = true;
				}
				break;
			// Up keeps column G.clm on the previous line, clamped to that line's last character.
			// Example: lines starting at 0 and 40 with clm 50: 50 ≥ 40, so the cursor goes to 39.
			case 2:
				if (line > 0)
				{
					if (ln < 1 && G.cl[G.v] > 0)
						G.cl[G.v]--;
					G.tpt[G.v] = G.lp[G.v][line - 1] + G.clm;
					if (G.tpt[G.v] >= G.lp[G.v][line])
						G.tpt[G.v] = G.lp[G.v][line] - 1;
					if (cpDrg[G.v])
						cpend = G.tpt[G.v] + 1;
					moved = true;
				}
				break;
			case 3:
				// Down does the same on the next line, clamped before the line after it and to the
				// text end, and scrolls one line from the last visible line.
				if (line < G.lcnt[G.v] - 1)
				{
					if (ln >= G.lnv[G.v] - 1)
						G.cl[G.v]++;
					G.tpt[G.v] = G.lp[G.v][line + 1] + G.clm;
					if (line < G.lcnt[G.v] - 2 && G.tpt[G.v] >= G.lp[G.v][line + 2])
						G.tpt[G.v] = G.lp[G.v][line + 2] - 1;
					if (G.tpt[G.v] > G.tsz[M.ti()] - 1)
						G.tpt[G.v] = G.tsz[M.ti()] - 1;
					if (cpDrg[G.v])
						cpend = G.tpt[G.v] - 1;
					moved = true;
				}
				break;
			}

			if (moved)
			{
				G.call = 1;
				drawBusy = true;
				pageDsp();
				titleDsp();
				tagDsp();
			}
		}
		else if (4 <= cmd && cmd <= 6)
		{
			Intent intent = new Intent();
			if (cmd == 4)
			{
				// Copy needs an active selection; the ends are swapped so G.cpp ≤ cpend before Cap
				// starts.
				if (cpDrg[G.v])
				{
					if (G.cpp > cpend)
					{
						int cpp = G.cpp;
						G.cpp = cpend;
						cpend = cpp;
					}
					intent.setClassName(G.pack, G.pack + ".Cap");
					intent.putExtra("Copy", true);
					startActivityForResult(intent, R.integer.CAP_REQUEST);
				}
				else
				{
					M.Ctoast("文字列が選択されていません。");
				}
			}
			else if (cmd == 5)
			{
				intent.setClassName(G.pack, G.pack + ".Cap");
				intent.putExtra("Copy", false);
				startActivityForResult(intent, R.integer.CAP_REQUEST);
			}
			else
			{
				// F1 opens the editor at the cursor, reset to 0 when it lies outside the text.
				if (G.tpt[G.v] < 0 || G.tpt[G.v] >= G.tsz[M.ti()])
					G.tpt[G.v] = 0;
				callEdit();
			}
		}

		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Touches are ignored while the fly-out is open, and while a panel is open unless reading
		// runs paused, so the page can be moved during a pause and Stp resumes from there.
		if (RowFl != null || (jmpLt != null && !(spkExec && spkStop)))
			return true;

		boolean scrolled = false;
		// A touch on any view other than pgV[0] selects pane 1; the lnv check keeps the thresholds
		// below from dividing by zero.
		G.v = view == pgV[0] ? 0 : 1;
		if (G.lnv[G.v] < 1)
			return true;

		int[] xs = new int[2];
		int[] ys = new int[2];
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			movef = false;
			multi = false;
			cpDrg[G.v] = false;
			cpPsf[G.v] = false;
			scrfed = false;
			G.xp = (int) event.getX();
			G.yp = (int) event.getY();
			dwtm = event.getEventTime();
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// 2本指つまみ開始距離
			for (int k = 0; k < 2; k++)
			{
				xs[k] = (int) event.getX(k);
				ys[k] = (int) event.getY(k);
			}
			int pdx = xs[0] - xs[1];
			int pdy = ys[0] - ys[1];
			// fsdis is the starting distance between the first two pointers.
			fsdis = (int) Math.sqrt(pdx * pdx + pdy * pdy);
			multi = true;
			break;

		case MotionEvent.ACTION_MOVE:
			if (!multi)
			{
				int x = (int) event.getX();
				int y = (int) event.getY();

				// 0:行送り 1:行戻し 2,3:範囲選択 -1:なし
				int dir;
				// A drag across lines beyond half a line pitch scrolls one line (0 forward, 1
				// back); otherwise a drag along the line beyond a third of a character pitch means
				// selection (2 or 3). Example horizontal: hsz 1600, lnv 20 gives 40 pixels; wsz
				// 1000, clmv 25 gives 13.
				if (G.ved)
				{
					int th = G.wsz[G.v] / G.lnv[G.v] / 2;
					if (x - G.xp > th)
						dir = 0;
					else if (G.xp - x > th)
						dir = 1;
					else
					{
						int th2 = G.hsz[G.v] / G.clmv[G.v] / 3;
						if (y - G.yp > th2)
							dir = 2;
						else if (G.yp - y > th2)
							dir = 3;
						else
							dir = -1;
					}
				}
				else
				{
					int th = G.hsz[G.v] / G.lnv[G.v] / 2;
					if (G.yp - y > th)
						dir = 0;
					else if (y - G.yp > th)
						dir = 1;
					else
					{
						int th2 = G.wsz[G.v] / G.clmv[G.v] / 3;
						if (x - G.xp > th2)
							dir = 2;
						else if (G.xp - x > th2)
							dir = 3;
						else
							dir = -1;
					}
				}

				if (dir > -1)
					movef = true;

				boolean select = false;
				if (dir == 0)
				{
					// While selecting, the nearer selection end follows the character under the
					// finger, taken from M.tptGet when G.tpf is set, and the page scrolls one line
					// near the first two lines, with a 200 ms pause per scrolled line.
					if (cpDrg[G.v])
					{
						G.xp = x;
						G.yp = y;
						M.tptGet();
						if (G.tpf)
						{
							if (G.cpp < cpend)
								G.cpp = G.tpt[G.v];
							else
								cpend = G.tpt[G.v];
							if ((G.ved ? G.lnv[G.v] - G.ln - 1 : G.ln) < 2 && G.cl[G.v] > 0)
							{
								G.cl[G.v]--;
								G.xp = (int) (G.xp - G.xw[G.v]);
								sleep(200L);
							}
						}
						pageDsp();
					}
					else if (G.cl[G.v] < G.lcnt[G.v] - 1)
					{
						// Without a selection the page scrolls one line, limited to G.lcnt - 1;
						// G.xp and G.yp move to the current point so the next step is measured
						// from here.
						G.cl[G.v]++;
						scrolled = true;
					}
				}
				else if (dir == 1)
				{
					if (cpDrg[G.v])
					{
						G.xp = x;
						G.yp = y;
						M.tptGet();
						if (G.tpf)
						{
							if (G.cpp < cpend)
								cpend = G.tpt[G.v];
							else
								G.cpp = G.tpt[G.v];
							if ((G.ved ? G.lnv[G.v] - G.ln - 1 : G.ln) >= G.lnv[G.v] - 2)
							{
								G.cl[G.v]++;
								G.xp = (int) (G.xp + G.xw[G.v]);
								sleep(200L);
							}
						}
						pageDsp();
					}
					else if (G.cl[G.v] > 0)
					{
						G.cl[G.v]--;
						scrolled = true;
					}
				}
				else if (dir == 2 || dir == 3)
				{
					select = true;
				}

				if (scrolled)
				{
					G.xp = x;
					G.yp = y;
					G.call = 1;
					pageDsp();
					titleDsp();
					tagDsp();
					scrfed = true;
				}

				// A selection starts only after the finger has rested: no scroll yet in this
				// gesture, under 3 pixels across lines since the last point, and more than 200 ms
				// since the press.
				if (select)
				{
					// 静止後の移動で範囲選択開始
					if (!cpDrg[G.v] && !scrfed
							&& (G.ved ? Math.abs(G.xp - x) < 3 : Math.abs(G.yp - y) < 3)
							&& event.getEventTime() - dwtm > 200L)
					{
						M.tptGet();
						if (G.tpf)
						{
							G.cpp = G.tpt[G.v];
							cpend = G.tpt[G.v];
							cpDrg[G.v] = true;
						}
					}
					else
					{
						G.xp = x;
						G.yp = y;
						M.tptGet();
						if (G.tpf)
							cpend = G.tpt[G.v];
					}
					pageDsp();
				}
			}
			else
			{
				// 2本指つまみで文字サイズ変更
				movef = true;
				int pointerCount = event.getPointerCount();
				if (pointerCount == 2)
				{
					for (int k = 0; k < pointerCount; k++)
					{
						xs[k] = (int) event.getX(k);
						ys[k] = (int) event.getY(k);
					}
					int dx = xs[0] - xs[1];
					int dy = ys[0] - ys[1];
					int dis = (int) Math.sqrt(dx * dx + dy * dy);
					int diff = dis - fsdis;
					// A pinch changes the font size by one when the distance has moved at least a
					// twentieth of the pane width since the last step, e.g. 54 pixels at width
					// 1080; fsdis is then reset so steps accumulate.
					if (Math.abs(diff) >= G.wsz[G.v] / 20)
					{
						boolean changed = false;
						if (diff > 0 && G.fsz[G.v] < FSZ_MAX)
						{
							G.fsz[G.v]++;
							changed = true;
						}
						if (diff < 0 && G.fsz[G.v] > FSZ_MIN)
						{
							G.fsz[G.v]--;
							changed = true;
						}
						if (changed)
						{
							fsdis = dis;
							M.formSet(false);
							G.call = 1;
							M.linePoint();
							pageDsp();
							titleDsp();
							tagDsp();
							String s = "文字サイズ変更(15-75)：" + G.fsz[G.v];
							String s1 = G.clfix && G.v == 0
									? s + "　" + G.clval + "字詰固定中" : s;
							tB[G.v].setText(s1);
							page_adj = true;
						}
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// Trial limit: daily use is G.dSec plus seconds since G.wake; beyond 10800 seconds
			// (180 minutes) the release is stopped with a message.
			if (!G.free)
			{
				// 試用中の操作時間表示
				long sec = (System.currentTimeMillis() - G.wake) / 1000L + G.dSec;
				lminf.setText(Html.fromHtml("<small>本" + G.dDay
						+ "日 使用/制限 [分] </small>" + sec / 60L + "/180"));
				if (sec > 10800L)
				{
					M.mesgDB(ac, "試用中の1日操作制限時間180 分を超えました。\n"
							+ "午前0時を過ぎた翌日から再度ご使用頂けます。\n\n"
							+ "起動画面の『制限解除Key購入』ﾎﾞﾀﾝからのご購入で、本機能制限は解除されます。\n"
							+ "また、最下段の制限表示欄も消去されます。");
					return true;
				}
			}

			Intent intent = new Intent();
			// Releasing after a drag selection opens Cap in copy mode with the ends ordered.
			if (cpDrg[G.v])
			{
				if (G.cpp > cpend)
				{
					int cpp = G.cpp;
					G.cpp = cpend;
					cpend = cpp;
				}
				intent.setClassName(G.pack, G.pack + ".Cap");
				intent.putExtra("Copy", true);
				startActivityForResult(intent, R.integer.CAP_REQUEST);
			}
			else if (!movef)
			{
				// Only a release without movement counts as a tap; the page is redrawn and the
				// tapped character located first.
				G.call = 0;
				pageDsp();
				G.xp = (int) event.getX();
				G.yp = (int) event.getY();
				M.tptGet();

				// 長押し判定
				long press = event.getEventTime() - dwtm;
				// Holding 300 to 1500 ms opens the editor, or Syn when G.synwake is 1; 1500 to
				// 1800 ms only shows a hint; longer opens Cap for pasting.
				if (press > 300L)
				{
					if (press < 1500L)
					{
						if (G.synwake != 1)
						{
							callEdit();
							return true;
						}
						intent.putExtra("FromDsp", true);
						intent.setClassName(G.pack, G.pack + ".Syn");
						startActivity(intent);
						return true;
					}
					if (press < 1800L)
					{
						M.Ctoast("編集画面へは\n気持ち長めのタップで移ります。\n貼付け呼出しは\nもっと長押しです。");
						return true;
					}
					intent.setClassName(G.pack, G.pack + ".Cap");
					intent.putExtra("Copy", false);
					startActivityForResult(intent, R.integer.CAP_REQUEST);
				}

				// ダブルタップ判定
				if (G.tpf && G.tpt[G.v] == tptsv)
				{
					// A second tap on the same character within 500 ms of the previous release
					// opens the editor, or Syn when G.synwake is 2; 500 to 1500 ms opens Cap for
					// pasting.
					long interval = event.getEventTime() - dwtm2;
					if (interval < 500L)
					{
						if (G.synwake != 2)
						{
							callEdit();
							return true;
						}
						intent.putExtra("FromDsp", true);
						intent.setClassName(G.pack, G.pack + ".Syn");
						startActivity(intent);
						return true;
					}
					if (interval < 1500L)
					{
						intent.setClassName(G.pack, G.pack + ".Cap");
						intent.putExtra("Copy", false);
						startActivityForResult(intent, R.integer.CAP_REQUEST);
						return true;
					}
				}
				tptsv = G.tpt[G.v];
				dwtm2 = event.getEventTime();

				// 画面端タップでページ送り
				int xp = G.xp;
				// Only taps in the outer fifth at either end turn a page; at width 1000, taps
				// between 200 and 800 do nothing. G.prev decides which end goes forward, and
				// backward clamps to 0.
				int yp = G.yp;
				int pln = G.lnv[G.v];
				if (G.ved)
				{
					if (G.wsz[G.v] / 5 < xp && xp < G.wsz[G.v] - G.wsz[G.v] / 5)
						return true;

					if (!G.prev && xp < G.wsz[G.v] / 2 || G.prev && xp > G.wsz[G.v] / 2)
					{
						if (G.cl[G.v] + pln < G.lcnt[G.v])
							G.cl[G.v] += pln;
					}
					else if (G.cl[G.v] - pln > 0)
						G.cl[G.v] -= pln;
					else
						G.cl[G.v] = 0;
				}
				else
				{
					if (G.hsz[G.v] / 5 < yp && yp < G.hsz[G.v] - G.hsz[G.v] / 5)
						return true;

					if (!G.prev && yp > G.hsz[G.v] / 2 || G.prev && yp < G.hsz[G.v] / 2)
					{
						if (G.cl[G.v] + pln < G.lcnt[G.v])
							G.cl[G.v] += pln;
					}
					else if (G.cl[G.v] - pln > 0)
						G.cl[G.v] -= pln;
					else
						G.cl[G.v] = 0;
				}
				G.call = 1;
				pageDsp();
				titleDsp();
				tagDsp();
			}
			break;
		}

		return true;
	}

	public synchronized void sleep(long ms)
	{
		// Waits on this activity's monitor, which wait requires holding; it is called from the UI
		// thread and the reading thread, and an interrupt just ends the pause early.
		try
		{
			wait(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * 編集画面呼出し
	 */
	void callEdit()
	{
		// Trial limit of 10 editor sessions when G.free is false; full-screen help cannot be
		// edited.
		if (!G.free && G.edcnt >= 10)
		{
			M.mesgDB(ac, "試用中の編集回数は 10 に制限されています。\n再起動してご使用ください。\n\n"
					+ "起動画面の『制限解除Key購入』ﾎﾞﾀﾝからご購入して頂きますと「保存文字数制限」を始め、"
					+ "全ての機能制限は解除されます。");
			return;
		}
		if (G.help)
		{
			M.Ctoast("ヘルプ一括表示は\n編集出来ません。");
			return;
		}

		rowCntSv = G.rCnt[M.ti()];
		boolean vert = false;

		// カーソル位置の行
		int row = 0;
		// row becomes the last text row whose first character is at or before the cursor.
		for (int r = 0; r < G.rCnt[M.ti()] && G.tpt[G.v] >= G.lp[G.v][Idx.rlBuf[G.v][r]]; r++)
			row = r;
		editRow = row;

		// G.esz counts thousands of characters; a value above 300 is divided by 1000, e.g. 3000
		// becomes 3, with a minimum of 1.
		if (G.esz > 300)
		{
			M.Ctoast("読込文字数補正実行");
			G.esz /= 1000;
			if (G.esz < 1)
				G.esz = 1;
		}

		// 編集範囲の先頭行
		int from = G.tpt[G.v] - G.esz * 1000 / 3;
		// The range starts a third of G.esz thousand characters before the cursor and ends G.esz
		// thousand past its top row; G.rdIn takes the whole text. Example: esz 3, cursor 10000:
		// from is 9000 and top is the last earlier row starting before 9000.
		if (G.rdIn)
			from = 0;
		int top = 0;
		if (from > 0)
		{
			for (int r = row - 1; r >= 0; r--)
			{
				if (from > G.lp[G.v][Idx.rlBuf[G.v][r]])
				{
					top = r;
					break;
				}
			}
		}

		// 編集範囲の終了行
		int to = G.lp[G.v][Idx.rlBuf[G.v][top]] + G.esz * 1000;
		if (G.rdIn)
		{
			to = G.tsz[M.ti()];
			if (to > 200000 && !dsped)
			{
				M.Ctoast("編集読込文字数が\n20万文字を超えています。\n読込文字数指定を\nお勧めします。");
				dsped = true;
			}
		}
		int end;
		// end is the first row after the cursor row that starts beyond to, or rCnt when the range
		// reaches the text end.
		if (to < G.tsz[M.ti()])
		{
			end = G.rCnt[M.ti()];
			for (int r = row + 1; r < G.rCnt[M.ti()]; r++)
			{
				if (to < G.lp[G.v][Idx.rlBuf[G.v][r]])
				{
					end = r;
					break;
				}
			}
		}
		else
		{
			end = G.rCnt[M.ti()];
		}

		// 見出し行で範囲を区切る
		if (Idx.idxCnt[M.ti()] > 0)
		{
			// Heading rows, and row-format rows below, narrow the range: the nearest one at or
			// above the cursor row becomes top, and the first one after it ends the range.
			int newTop = top;
			for (int k = 0; k < Idx.idxCnt[M.ti()]; k++)
			{
				int r = Idx.getRow(k);
				if (row >= r && r > top)
					newTop = r;
				if (end > r && r > row)
				{
					end = r;
					break;
				}
			}
			top = newTop;
		}

		// 行書式行で範囲を区切る
		if (rinfC[M.ti()] > 0)
		{
			int newTop = top;
			for (int k = 0; k < rinfC[M.ti()]; k++)
			{
				int r = rinfR[M.ti()][k];
				if (row >= r && r > top)
					newTop = r;
				if (end > r && r > row)
				{
					end = r;
					break;
				}
			}
			top = newTop;
		}

		// ed_hp is the text offset of the range start, G.ecurs the cursor relative to it, and
		// ed_buf the untouched copy kept for comparison and undo.
		ed_hp = G.lp[G.v][Idx.rlBuf[G.v][top]];
		int edEnd = end < G.rCnt[M.ti()] ? G.lp[G.v][Idx.rlBuf[G.v][end]] : G.tsz[M.ti()];
		G.ecurs = G.tpt[G.v] - ed_hp;
		G.ebuf = M.tbf().substring(ed_hp, edEnd);
		topRow = top;
		ed_buf = G.ebuf;
		G.aschg_e = 0;

		// 範囲内の付箋を《付箋n》として埋め込む
		if (tagCnt[M.ti()] > 0)
		{
			// Each tag on a row in the range is written into the text as a 《付箋n》 marker with n =
			// index + 1 so its position survives editing. The spot is found by counting characters
			// from the row start, leaving out ruby readings between G.rb[0] and G.rb[1] and, with
			// G.ruby, the ｜ mark.
			StringBuffer buffer = new StringBuffer(G.ebuf);
			int[] tagPos = new int[tagMax];
			int[] tagNo = new int[tagMax];
			eTagCnt = 0;
			int ti = M.ti();
			for (int t = 0; t < tagCnt[ti]; t++)
			{
				if (top <= tagR[ti][t] && tagR[ti][t] < end)
				{
					int k = G.lp[G.v][Idx.rlBuf[G.v][tagR[ti][t]]] - ed_hp;
					int target = tagP[ti][t] + k;
					int length = buffer.length();
					if (tagR[ti][t] < G.rCnt[ti] - 1)
					{
						int next = G.lp[G.v][Idx.rlBuf[G.v][tagR[ti][t] + 1]];
						if (next <= length)
							length = next;
					}
					int cnt = k;
					boolean inRuby = false;
					for (; k < length; k++)
					{
						if (cnt >= target)
						{
							tagNo[eTagCnt] = t + 1;
							tagPos[eTagCnt] = k;
							eTagCnt++;
							break;
						}
						char ch = buffer.charAt(k);
						if (!inRuby)
						{
							cnt++;
							if (ch == G.rb[0])
								inRuby = true;
						}
						else if (ch == G.rb[1])
						{
							cnt--;
							inRuby = false;
						}
						if (G.ruby && ch == '｜')
							cnt--;
					}
				}
			}

			int shift = 0;
			// Markers go in from the last one back so earlier insert positions stay valid; the
			// cursor shifts by each marker inserted before it.
			for (int t = eTagCnt - 1; t >= 0; t--)
			{
				String s = "《付箋" + tagNo[t] + "》";
				buffer.insert(tagPos[t], s);
				if (tagPos[t] < G.ecurs)
					shift += s.length();
			}
			G.ecurs += shift;

			int length = buffer.length();
			// eRowCnt is the newline count of the text sent, which afterEdit compares with the
			// returned text.
			eRowCnt = 0;
			for (int k = 0; k < length; k++)
			{
				k = buffer.indexOf("\n", k);
				if (k < 0)
					break;
				eRowCnt++;
			}
			G.ebuf = buffer.toString();
		}

		// The editor gets vert = true in portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			vert = true;
		C.l("" + vert);

		Intent intent = new Intent();
		intent.putExtra("Vert", vert);
		intent.setClassName(G.pack, G.pack + ".Edit");
		startActivityForResult(intent, R.integer.EDIT_REQUEST);
	}

	/**
	 * 編集画面からの戻り処理
	 */
	void afterEdit(int resultCode, Intent intent)
	{
		C.l("------------- 編集戻り：" + G.ud[M.ti()]);

		// 埋め込んだ付箋を取り出す (tags below an edit with none of its own still move by its rows)
		if (tagCnt[M.ti()] > 0)
		{
			// Markers are found and removed, each recording its position in the cleaned buffer and
			// its tag index. A missing closing bracket or more than two digits aborts the result.
			// Example: 《付箋12》 spans close - start = 5 and maps to tag 11.
			StringBuffer buffer = new StringBuffer(G.ebuf);
			int[] tagPos = new int[tagMax];
			int[] tagNo = new int[tagMax];
			int length = buffer.length();
			int start = 0;
			int cnt = 0;
			while (start < length)
			{
				start = buffer.indexOf("《付箋", start);
				if (start < 0)
					break;
				int close = buffer.indexOf("》", start);
				if (close < 0 || close - start > 5)
				{
					M.mesgDB(ac, "付箋データ「《付箋99》」\nは編集しないでください。\n編集内容は更新出来ません。");
					return;
				}
				try
				{
					int no = Integer.parseInt(buffer.substring(start + 3, close));
					tagPos[cnt] = start;
					tagNo[cnt] = no - 1;
					cnt++;
				}
				catch (Exception e)
				{
				}
				buffer.delete(start, close + 1);
			}

			// Without markers the tags after the edit start after the last tag above it.
			int lastTag = -1;
			// lastTag starts at the last tag above the edited range and becomes the tag of the
			// last marker in the text; tags after it move by the change in line count.
			while (lastTag + 1 < tagCnt[M.ti()] && tagR[M.ti()][lastTag + 1] < topRow)
				lastTag++;
			for (int k = 0; k < cnt; k++)
			{
				int[] rowPnt = M.getRowPnt(buffer, tagPos[k]);
				lastTag = tagNo[k];
				tagR[M.ti()][lastTag] = topRow + rowPnt[0];
				tagP[M.ti()][lastTag] = rowPnt[1];
			}

			int rows = 0;
			for (int k = 0; k < length; k++)
			{
				k = buffer.indexOf("\n", k);
				if (k < 0)
					break;
				rows++;
			}

			// 行数変化分を後続付箋に反映
			if (rows != eRowCnt)
			{
				int diff = rows - eRowCnt;
				for (int t = lastTag + 1; t < tagCnt[M.ti()]; t++)
				{
					tagR[M.ti()][t] = tagR[M.ti()][t] + diff;
				}
				G.udEx[M.ti()] = true;
			}
			G.ebuf = buffer.toString();
		}

		// A confirmed, changed result replaces ed_hp..ed_hp + ed_buf length with the edited text,
		// then lines are recomputed.
		if (resultCode == RESULT_OK && !G.ebuf.equals(ed_buf))
		{
			C.l("------------- 変更あり");
			if (!G.free)
				G.edcnt++;

			M.tbf().replace(ed_hp, ed_hp + ed_buf.length(), G.ebuf);
			G.tsz[M.ti()] = M.tbf().length();
			if (!G.ud[M.ti()])
			{
				G.ud[M.ti()] = true;
				if (eTagCnt > 0)
					G.udEx[M.ti()] = true;
			}
			M.linePoint();
			pageDsp();
			titleDsp();
			G.aschg += G.aschg_e;

			// 見出し行位置の補正
			if (Idx.idxCnt[M.ti()] > 0 && G.rCnt[M.ti()] != rowCntSv)
			{
				// Heading rows after the edited row move by the row-count change; each row is
				// stored as two bytes, high then low, e.g. row 300 gives 1 and 44.
				int diff = G.rCnt[M.ti()] - rowCntSv;
				for (int k = 0; k < Idx.idxCnt[M.ti()]; k++)
				{
					int row = Idx.getRow(k);
					if (row > editRow)
					{
						int r = row + diff;
						Idx.idxBuf[M.ti()][k][0] = (byte) (r >> 8);
						Idx.idxBuf[M.ti()][k][1] = (byte) (r & 0xff);
						G.udEx[M.ti()] = true;
					}
				}
			}

			// 行書式行位置の補正
			if (rinfC[M.ti()] > 0 && G.rCnt[M.ti()] != rowCntSv)
			{
				int diff = G.rCnt[M.ti()] - rowCntSv;
				for (int k = 0; k < rinfC[M.ti()]; k++)
				{
					int row = rinfR[M.ti()][k];
					if (row > editRow)
					{
						rinfR[M.ti()][k] = row + diff;
						G.udEx[M.ti()] = true;
					}
				}
			}
		}
		else if (resultCode == RESULT_CANCELED)
		{
			// A cancel leaves text and cursor alone; ReCall opens a new editor session.
			if (intent != null && intent.getBooleanExtra("ReCall", false))
				callEdit();
			return;
		}

		// カーソル位置を表示範囲に
		int v = G.v;
		G.tpt[v] = ed_hp + G.ecurs;
		for (int line = 0; line < G.lcnt[v]; line++)
		{
			if (G.tpt[v] < G.lp[v][line])
			{
				G.cl[v] = line - G.lnv[v] / 2 + 1;
				if (G.cl[v] < 0)
					G.cl[v] = 0;
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == R.integer.EDIT_REQUEST)
		{
			afterEdit(resultCode, intent);
		}
		else if (requestCode == R.integer.FSEL_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				// Both FilePath and FileName0 must be non-empty before newFile runs.
				npath = intent.getStringExtra("FilePath");
				nfn = intent.getStringExtra("FileName0");
				C.l(npath + " " + nfn);
				int fileCl = intent.getIntExtra("FileCl", 0);
				if (npath != null && nfn != null && npath.length() > 0 && nfn.length() > 0)
					newFile(fileCl, npath, nfn);
			}
		}
		else if (requestCode == R.integer.SAVE_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				Bundle extras = intent.getExtras();
				// key.BooleanData false shows the save location in Fvef; true shows the returned
				// message, recomputes lines and returns to the top. Either way the modified flag
				// is cleared.
				if (!extras.getBoolean("key.BooleanData"))
				{
					Intent it = new Intent();
					it.setClassName(G.pack, G.pack + ".Fvef");
					it.putExtra("Mesg", Fsel2Pane.rnPath(G.path[M.ti()]) + " に\n『"
							+ G.fn[M.ti()] + "』\nを保存しました。");
					startActivity(it);
				}
				else
				{
					String string = extras.getString("key.StringData");
					M.mesgDB(ac, "保存通知\n\n" + string);
					M.linePoint();
					G.cl[G.v] = 0;
					pageDsp();
				}
				G.ud[M.ti()] = false;
				titleDsp();
			}
		}
		else if (requestCode == R.integer.ENV_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				// 文字コード変更時は再読込
				if (G.encr != fenc_sv)
				{
					// A changed encoding rereads the file and drops modifications.
					new FileAcs().FileRead(G.fn[M.ti()]);
					G.tsz[M.ti()] = M.tbf().length();
					G.call = 0;
					G.cl[G.v] = 0;
					G.ud[M.ti()] = false;
				}
				// An unchanged split setting outside two-document mode only refreshes; otherwise
				// Dsp is restarted with CLEAR_TOP and this instance finishes.
				if (G.Div == Div_sv && G.DvPe == DvPe_sv && !G.Dtx)
				{
					M.keepScreen(getWindow());
					pageDsp();
					titleDsp();
					M.linePoint();
				}
				else
				{
					// 画面分割変更時は再生成
					if (!G.Div)
						G.v = 0;
					Intent it = new Intent();
					it.setClassName(G.pack, G.pack + ".Dsp");
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(it);
					finish();
				}
				if (G.mnMg != mnMgSv && Build.VERSION.SDK_INT < 16)
				{
					M.Ctoast("Android4.1以前では\nﾒﾆｭｰﾎﾞﾀﾝの大きさは\n即時更新されません。\n次回描画時に更新されます。");
				}
			}
		}
		else if (requestCode == R.integer.TAG_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				int ti = M.ti();
				int mode = intent.getIntExtra("Mode", -1);
				// Mode 0 inserts at tagId, shifting later entries up one slot and taking row and
				// offset from the cursor; mode 1 deletes tagId by shifting later entries down and
				// empties the freed last layout; mode 2 replaces the text.
				if (mode == 0)
				{
					// 付箋追加
					if (tagCnt[ti] > 0 && tagId < tagCnt[ti])
					{
						for (int t = tagCnt[ti] - 1; t >= tagId; t--)
						{
							tagR[ti][t + 1] = tagR[ti][t];
							tagP[ti][t + 1] = tagP[ti][t];
							tagS[ti][t + 1] = tagS[ti][t];
						}
					}
					int[] rowPnt = M.getRowPnt(M.tbf(), G.tpt[G.v]);
					tagR[ti][tagId] = rowPnt[0];
					tagP[ti][tagId] = rowPnt[1];
					tagS[ti][tagId] = intent.getStringExtra("Tag");
					tagCnt[ti]++;
					tagDsp();
				}
				else if (mode == 1)
				{
					// 付箋削除
					if (tagCnt[ti] >= 1)
					{
						if (tagCnt[ti] > 1 && tagId < tagCnt[ti] - 1)
						{
							for (int t = tagId; t < tagCnt[ti] - 1; t++)
							{
								tagR[ti][t] = tagR[ti][t + 1];
								tagP[ti][t] = tagP[ti][t + 1];
								tagS[ti][t] = tagS[ti][t + 1];
							}
						}
						if (tagL[G.v][tagId] != null)
							tagL[G.v][tagId].removeAllViews();
						tagCnt[ti]--;
						if (tagL[G.v][tagCnt[ti]] != null)
							tagL[G.v][tagCnt[ti]].removeAllViews();
						tagDsp();
					}
				}
				else if (mode == 2)
				{
					// 付箋修正
					String tag = intent.getStringExtra("Tag");
					tagV[G.v][tagId].setText(tag);
					tagS[ti][tagId] = tag;
					tagDsp();
				}
			}
		}
		else if (requestCode == R.integer.CAP_REQUEST)
		{
			// Lines are recomputed after Cap since pasting can change the text.
			M.linePoint();
			pageDsp();
			titleDsp();
		}
		else if (requestCode == R.integer.YESNO_REQUEST && resultCode == RESULT_OK)
		{
			// Num tells which question was answered: 0 undo, 1 exit without saving, 2 replace all,
			// 3 show row-format button. Undo swaps the edited range, G.ebuf long, back to ed_buf
			// and empties ed_buf.
			int num = intent.getIntExtra("Num", -1);
			if (num == 0)
			{
				// 元に戻し
				M.tbf().replace(ed_hp, ed_hp + G.ebuf.length(), ed_buf);
				G.tsz[M.ti()] = M.tbf().length();
				M.linePoint();
				pageDsp();
				titleDsp();
				ed_buf = "";
			}
			else if (num == 1)
			{
				// 保存せず終了
				G.path[M.ti()] = G.ptsv;
				G.fn[M.ti()] = G.fnsv;
				G.cl[G.v] = G.clsv;
				G.fnsv = "";
				new M().exit_proc(ac);
				finish();
			}
			else if (num == 2)
			{
				Jmp.allRep();
			}
			else if (num == 3)
			{
				G.rsetF = true;
				pageDsp();
			}
		}
	}

	/**
	 * 文字検索レイアウト作成
	 */
	void jmpInit()
	{
		// G.s_r picks the layout with replace fields or the search-only one.
		int id = !G.s_r ? R.layout.jmp_dsp : R.layout.jmp2_dsp;

		jmpLt = (FrameLayout) getLayoutInflater().inflate(id, null);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Panel gravity is bottom-left; in a stacked split pane 0 is centred vertically, in a
		// side-by-side split pane 1 is bottom-centred.
		int grv = Gravity.BOTTOM | Gravity.LEFT;
		if (G.Div)
		{
			if (!G.Yoko)
			{
				if (G.v == 0)
					grv = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			}
			else if (G.v == 1)
			{
				grv = Gravity.BOTTOM | Gravity.CENTER;
			}
		}

		params.gravity = grv;

		addContentView(jmpLt, params);

		Jmp.txt = (TextView) jmpLt.findViewById(R.id.Text);
		Jmp.str = (EditText) jmpLt.findViewById(R.id.Str);
		if (G.s_r)
		{
			Jmp.str2 = (EditText) findViewById(R.id.Str2);
			Jmp.bt1 = (Button) findViewById(R.id.Bt1);
			Jmp.bt2 = (Button) findViewById(R.id.Bt2);
			if (Jmp.rstr != null && Jmp.rstr.length() > 0)
				Jmp.str2.setText(Jmp.rstr);
		}

		Jmp.str.addTextChangedListener(Jmp.watchHandler);
		Jmp.imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		Intent its = getIntent();
		// Started from the display with a word, the cursor moves back by the word's length minus
		// one.
		if (its.getBooleanExtra("FromDsp", false))
		{
			Jmp.sstr = its.getStringExtra("SerWord");
			G.tpt[G.v] -= Jmp.sstr.length() - 1;
		}

		Jmp.wno = -1; // 検索ワード番号
		Jmp.wmax = 0; // 検索ﾜｰﾄﾞ最大

		Jmp.acnt = 0;
		Jmp.cnt = 0;
		Jmp.rep = false;

		// 引き継ぎsstrから文字列カウント開始
		if (Jmp.sstr != null && Jmp.sstr.length() > 0)
		{
			Jmp.str.setText(Jmp.sstr);
			Jmp.wordCnt(Jmp.sstr);
		}
		else
			Jmp.titleDsp();

		G.imecvf = false;
		Jmp.alert = true;

		// Tags are hidden while the panel is open, the old G.tagon kept in Jmp.tagon for jmpClose
		// and Chg; the seek bar is disabled meanwhile.
		Jmp.tagon = G.tagon;
		G.tagon = false;
		if (sB[G.v] != null)
			sB[G.v].setEnabled(false);
	}

	void jmpClose()
	{
		C.l("jmpClose");

		pgOk = true;

		if (jmpLt != null)
		{
			sB[G.v].setEnabled(true);

			G.imecvf = false;

			jmpLt.removeAllViews();
			jmpLt = null;

			G.tagon = Jmp.tagon;
			tagDsp();
		}
	}

	public void Str(View v)
	{
		G.imecvf = true;

		Jmp.wno = -1; // 検索ワード番号＆最大
		Jmp.wmax = 0;

		Jmp.titleDsp();
	}

	public void ToTail(View v)
	{
		Jmp.TailHead(true);
	}

	public void ToHead(View v)
	{
		Jmp.TailHead(false);
	}

	public void Bt1(View v)
	{
		Jmp.Bt1Proc(this);
	}

	public void Bt2(View v)
	{
		Jmp.Bt2Proc();
	}

	public void Chg(View v)
	{
		// Switches between search and replace panels by rebuilding; G.tagon is restored first
		// because jmpInit saves it again before clearing it.
		jmpLt.removeAllViews();
		G.s_r = !G.s_r;
		G.tagon = Jmp.tagon;
		jmpInit();
	}

	public void Help_jmp(View v)
	{
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".Help");
		intent.putExtra("HelpName", "Jmp");
		startActivity(intent);
	}

	public void Close(View v)
	{
		if (FlyClose())
			return;

		jmpClose();
	}

	/**
	 * 読み上げ開始処理初期化
	 */
	void spkInit()
	{
		jmpLt = (FrameLayout) getLayoutInflater().inflate(R.layout.spk_dsp,
				null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int grv = Gravity.BOTTOM | Gravity.LEFT;
		if (G.Div)
		{
			if (!G.Yoko)
			{
				if (G.v == 0)
					grv = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			}
			else if (G.v == 1)
			{
				grv = Gravity.BOTTOM | Gravity.CENTER;
			}
		}

		params.gravity = grv;
		addContentView(jmpLt, params);

		result = (TextView) findViewById(R.id.Str);

		spdchk = (CheckBox) findViewById(R.id.SpdChk);
		spdtx = (TextView) findViewById(R.id.SpdTx);
		spdsb = (SeekBar) findViewById(R.id.SpdSb);

		spdchk.setChecked(G.spkChk);

		// Inverse of the mapping in onProgressChanged: rate 1.0 gives progress 40.
		int progress = (int) ((G.spkSpd - 0.6F) * 100.0F);

		spdsb.setProgress(progress);
		spdsb.setOnSeekBarChangeListener(this);
		spdtx.setText(spdttl + G.spkSpd);

		if (!G.spkChk)
		{
			spdtx.setVisibility(View.GONE);
			spdsb.setVisibility(View.GONE);
		}

		go = (Button) findViewById(R.id.Go);
		stp = (Button) findViewById(R.id.Stp);
		set = (Button) findViewById(R.id.Set);
		stp.setVisibility(View.GONE);

		smax = 0;

		// TTSエンジン初期化
		tts = new TextToSpeech(this, this);

		spkExec = false;
		spkStop = false;

		// The current orientation is pinned while reading; spkClose releases it only when G.dlock
		// is 0.
		rotateFix(true);
		sB[G.v].setEnabled(false);
		spkOn = true;
	}

	/**
	 * TTSエンジン初期化処理
	 */
	@Override
	public void onInit(int status)
	{
		if (status == TextToSpeech.SUCCESS)
		{
			// Japanese is set only when the engine reports it available; failures show the setup
			// help through mesgDB.
			Locale locale = Locale.JAPANESE;
			if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE)
			{
				tts.setLanguage(locale);
				C.l("TTS初期化");
			}
			else
			{
				mesgDB("設定言語に誤りが在ります。");
			}
		}
		else
		{
			mesgDB("読上げｴﾝｼﾞﾝが認識出来ません。");
		}
	}

	/**
	 * Startボタン処理：読み上げ開始・終了
	 *
	 * @param v
	 */
	public void Go(View v)
	{
		if (!spkExec)
		{
			C.l("Go");

			go.setText("終了");

			spdchk.setVisibility(View.GONE);
			set.setVisibility(View.GONE);
			stp.setVisibility(View.VISIBLE);

			if (G.spkChk)
				tts.setSpeechRate(G.spkSpd);

			// Reading starts at the first character of the top displayed line; spkSize is the
			// whole text length and spkPnt the start the trial limit in handler measures from.
			spkExec = true;
			spkSize = M.tbf().length();
			spkPnt = G.lp[G.v][G.cl[G.v]];
			spkExex();
		}
		else
		{
			if (tts.isSpeaking())
			{
				tts.stop();
			}

			spkClose();
		}
	}

	/**
	 * 休止/再開ボタン処理
	 *
	 * @param v
	 */
	public void Stp(View v)
	{
		if (!spkStop)
		{
			// psvSv holds the top position at pause time; on resume a different top means the page
			// was moved, and psv is set so the thread restarts there.
			spkStop = true;

			if (tts.isSpeaking())
			{
				tts.stop();
				psvSv = G.lp[G.v][G.cl[G.v]];
			}
			stp.setText("再開");
		}
		else
		{
			// 休止中に表示位置が変わっていれば、そこから再開
			int pnt = G.lp[G.v][G.cl[G.v]];
			if (pnt != psvSv)
				psv = pnt;

			spkStop = false;
			stp.setText("休止");

			C.l("再開 " + spkPnt + " → " + psv);
		}
	}

	/**
	 * 設定ボタン処理
	 *
	 * @param v
	 */
	public void Set(View v)
	{
		Intent i = new Intent();
		i.setAction("com.android.settings.TTS_SETTINGS");
		// Falls back to the general settings screen when no activity handles the TTS settings
		// action.
		try
		{
			startActivity(i);
		}
		catch (ActivityNotFoundException e)
		{
			M.Ctoast("「音声出力設定」画面が\n開けませんでしたので、\nﾄｯﾌﾟ画面から辿ってください。");

			i.setAction("android.settings.SETTINGS");
			startActivity(i);
		}
	}

	/**
	 * 話速調整ON/OFF
	 *
	 * @param v
	 */
	public void SpdChk(View v)
	{
		G.spkChk = spdchk.isChecked();
		int i = G.spkChk ? View.VISIBLE : View.GONE;

		spdtx.setVisibility(i);
		spdsb.setVisibility(i);
	}

	/**
	 * 読み上げ終了処理
	 */
	void spkClose()
	{
		C.l("spkClose");

		// Clearing spkExec makes the reading thread leave its loop; the engine is shut down, the
		// panel removed, and seek bar and rotation released.
		spkOn = false;
		pgOk = true;

		spkExec = false;
		spkStop = false;

		if (tts != null)
		{
			if (tts.isSpeaking())
				tts.stop();

			tts.shutdown();
		}

		if (jmpLt != null)
		{
			jmpLt.removeAllViews();
			jmpLt = null;
		}

		rotateFix(false);
		sB[G.v].setEnabled(true);
	}

	/**
	 * 終了時処理(読上げエンジン終了)
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
		}

		// Restores the ring volume muted in dispatchKeyEvent, then stops the blink timer and shake
		// listener.
		if (ringVol > -1)
		{
			// 着信音量を戻す
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_RING, ringVol, 0);
		}

		if (bkt != null)
			bkt.cancel();
		if (sl != null)
			sl.pause();
	}

	/**
	 * 読み上げスレッド起動
	 */
	private void spkExex()
	{
		Thread spkThread = new Thread(new Runnable()
		{
			private boolean tapPosUp; // 発話中

			private int pos; // 読み上げ文字位置
			private int pbl; // 表示通知位置

			@Override
			public void run()
			{
				// Walks the text from spkPnt, collecting speechText and speaking it in chunks;
				// after each chunk it sends pbl, the chunk start, to handler to scroll the view.
				pos = spkPnt;
				psv = pos; // 音読始点(文字)

				StringBuffer kanji = new StringBuffer(); // ルビ文字列
				StringBuffer speechText = new StringBuffer("");
				char[] apc = new char[] { '［', '＃', '］' };
				int str = pos; // ルビ対象語先頭
				pbl = str;
				tapPosUp = false;
				int rbpt = str; // ルビ開始位置
				char c = 0;
				boolean rtrec = false; // ルビ読込中
				int krb = -1; // ｜指定のルビ対象語先頭
				boolean exst = false; // 注記直後
				boolean kanjiRun = false; // 漢字連続中
				boolean rubyEnd = false;

				while (pos < spkSize)
				{
					// After starting speech it waits up to 50 ms (10 × 5 ms) for a pause request,
					// which reports the current chunk start.
					if (tapPosUp && !spkStop)
					{
						for (int w = 0; w < 10; w++)
						{
							sleep(5L);
							if (spkStop)
							{
								handler.sendEmptyMessage(pbl);
								break;
							}
						}
					}

					if (!spkExec)
						break; // 読み上げ実行判定で停止

					// An index past the text keeps the previous character.
					try
					{
						c = M.tbf().charAt(pos);
					}
					catch (Exception e)
					{
					}

					// 注記検出
					if (c == apc[0]
							&& M.tbf().charAt(pos + 1) == apc[1])
					{
						// Annotations from ［＃ to ］ are skipped; without a closing ］ within about
						// 100 characters only the opening bracket is skipped. exst keeps the next
						// ruby from cutting its base text.
						C.l("注記ON：" + pos);

						int start = pos;
						int j = 0;
						while (M.tbf().charAt(pos++) != apc[2])
						{
							if (++j > 100)
							{
								pos = start + 1;
								break;
							}
						}

						c = M.tbf().charAt(pos);
						exst = true;
					}

					// ｜ marks an explicit ruby base starting at the next character.
					if (c == '｜')
						krb = pos + 1;

					if (c == '\n' || c == '\u001A')
					{
						if (speechText.length() > 0 || c == '\u001A')
						{
							speechText(speechText.toString());
							speechText.setLength(0);
							handler.sendEmptyMessage(pbl);

							if (c == '\u001A') // EOF
							{
								speechText("");
								handler.sendEmptyMessage(pos);
							}
						}

						pbl = ++pos;
						rtrec = false;
						krb = -1;
						kanjiRun = false;

						continue;
					}

					// Ruby collection starts at G.rb[0]. At G.rb[1] the base word, from krb or
					// from the start of the current run of characters in U+3400..U+FEFF, is cut
					// from the end of speechText and the reading appended. Example: a 2-character
					// base gives len = rbpt - str = 2.
					if (c == G.rb[0])
					{
						rbpt = pos;
						kanji.setLength(0);
						rtrec = true;
					}

					if (c == G.rb[1] && rtrec)
					{
						C.l("ルビ対象語先頭：" + krb);
						if (krb > -1)
							str = krb;

						C.l(exst + " " + rbpt + "-" + str);

						// ルビ対象語をルビで置換
						if (!exst)
						{
							int len = rbpt - str;
							int length = speechText.length();
							if (length > 0)
							{
								int ix = length - len;
								if (ix >= 0)
									speechText = speechText.delete(ix, length);
							}
						}

						speechText.append(kanji);
						krb = -1;
						kanjiRun = false;
						rubyEnd = true;
					}

					if (rtrec)
					{
						if (c != G.rb[0]) // 括弧は対象外
							kanji.append(c);
					}
					else
					{
						if ('\u3400' <= c && c < '\uff00')
						{
							if (!kanjiRun)
							{
								str = pos;
								kanjiRun = true;
							}
						}
						else
						{
							kanjiRun = false;
						}

						if (c != '\n' && c != '\u001A' && c != '｜')
							speechText.append(c);

						exst = false;
					}

					if (rubyEnd)
					{
						rtrec = false;
						rubyEnd = false;
					}

					pos++;
					int len = speechText.length();

					// 文章単位で読み上げ
					if (!rtrec
							&& (len > 30 && c == '。' || len > 70 && c == '、' || len > 120))
					{
						// A chunk ends after 。 past 30 characters, 、 past 70, or anywhere past
						// 120, but only when the next line break or end mark is more than G.clmv
						// characters away.
						int j = M.tbf().indexOf("\n", pos);
						if (j < 0)
						{
							j = M.tbf().indexOf("\u001A", pos);
						}

						if (j - pos > G.clmv[G.v])
						{
							speechText(speechText.toString());
							speechText.setLength(0);
							handler.sendEmptyMessage(pbl);
							pbl = pos;
						}
					}
				}

				// -1 makes handler close the panel.
				handler.sendEmptyMessage(-1);
			}

			/**
			 * テキストの読み上げ(音声出力)
			 *
			 * @param p
			 */
			private void speechText(String p)
			{
				if (tts == null)
					return;

				// While paused it stops the engine and polls every 10 ms; on resume within a
				// second it sets pos and pbl to psv and returns without speaking, so reading
				// restarts where Stp chose. The loop repeats each second while still paused.
				while (spkStop)
				{
					tts.stop();
					C.l("休止待ち");

					for (int i = 0; i < 100; i++)
					{
						sleep(10L);
						if (!spkStop)
						{
							C.l(pos + " ポイント復帰→ " + psv);

							pbl = pos = psv; // 次発話始点

							tapPosUp = false;
							return;
						}
					}
				}

				// Waits for the previous utterance to end because QUEUE_FLUSH would drop it.
				while (tts.isSpeaking())
				{
					sleep(5L);
				}

				if (p.length() > 0)
				{
					tts.speak(p, TextToSpeech.QUEUE_FLUSH, null);
					tapPosUp = true;
				}
			}
		});

		spkThread.start();
	}

	void mesgDB(String s)
	{
		// Appends the read-aloud setup explanation to the engine errors from onInit.
		M.mesgDB(ac, s
				+ "\n\n文書の読み上げ(音声出力)は閲覧中文書の表示先頭位置からﾃｷｽﾄを読み上げます。\n"
				+ "これにはｼｽﾃﾑ設定の「言語と文字入力→音声読み上げ出力」にTTSｴﾝｼﾞﾝの日本語登録が必要です。\n"
				+ "設定方法は端末の説明書を参照、または\n"
				+ "『音声読み上げ出力』でﾈｯﾄ検索してください。「設定」ﾎﾞﾀﾝで設定画面が開きます。");
	}

	/**
	 * 画面方向固定処理
	 *
	 * @param f
	 *           True:固定 False：解除
	 */
	void rotateFix(final boolean f)
	{
		// Pins whichever of landscape or portrait is current; releasing returns to unspecified
		// only when G.dlock is 0.
		if (f)
		{
			Configuration config = getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		else if (G.dlock == 0)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public void onUserLeaveHint()
	{
	}

	/**
	 * Repeats a 500 ms tick for Integer.MAX_VALUE ms, about 24 days, driving ExViewBlk.onOff and
	 * repainting only when it changes.
	 */
	public class BlinkTimer extends CountDownTimer
	{
		int blink = 0;
		boolean ofsv = false;

		public BlinkTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			// blink cycles 0..G.crCyc and onOff is false only at blink == crCyc, one tick in crCyc
			// + 1. Example: crCyc 3 gives on, on, off, on per 4 ticks. Edit.isRepeat forces it on.
			if (++blink > G.crCyc)
			{
				blink = 0;
			}

			ExViewBlk.onOff = blink < G.crCyc ? true : false;
			if (Edit.isRepeat)
			{
				ExViewBlk.onOff = true;
			}

			if (ExViewBlk.onOff != ofsv)
			{
				// Repaints the edit view when one is set, otherwise the viewer's blink view.
				if (editBlk == null)
				{
					viewBlk.invalidate();
				}
				else
				{
					editBlk.invalidate();
				}

				ofsv = ExViewBlk.onOff;
			}
		}

		@Override
		public void onFinish()
		{
		}
	}
}
