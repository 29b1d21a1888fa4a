/*
 * Holds the auto-save settings screen and the timer that periodically writes numbered backup
 * copies of the current text. onCreate copies the G.as* settings into the controls, and OK
 * validates and stores them, then starts the timer through cdtStart. The timer runs in cycles of
 * G.asmin minutes with 5-second ticks: onTick saves in character-count mode, and onFinish saves in
 * time mode or combined mode before restarting itself. autoSave writes a file named
 * "自動保存NN_<name>", rotating NN up to G.asrec, and when G.Dtx is set it also saves the other side.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class Auto extends Activity {

	static G glb;
	/**
	 * True while the stop button has paused the timer; the next press continues it.
	 */
	static boolean rest;
	// 文字数指定
	private EditText chars;
	private CheckBox chr_cb;
	// 分数指定
	private EditText min;
	private CheckBox min_cb;
	// 両方指定
	private CheckBox much;
	// トースト表示
	private CheckBox toast;
	// 履歴数
	private EditText rec;
	Button start, stop;
	TextView timer;
	/**
	 * Static so that cdtCancel can stop it without an instance, and so the timer keeps running
	 * after this screen finishes.
	 */
	static MyCountDownTimer cdt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The fullscreen flag must be added before setContentView.
		if (!G.stbd) {
			Window w = getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto);
		setTitle("自動保存");

		chr_cb = (CheckBox) findViewById(R.id.Chr_cb);
		min_cb = (CheckBox) findViewById(R.id.Min_cb);
		much   = (CheckBox) findViewById(R.id.Much);
		toast  = (CheckBox) findViewById(R.id.Toast);
		chr_cb.setChecked(G.aschr_ck);
		min_cb.setChecked(G.asmin_ck);
		much.setChecked(G.asmuch);
		toast.setChecked(G.astst);
		
		chars = (EditText) findViewById(R.id.Chr);
		min   = (EditText) findViewById(R.id.Min);
		rec   = (EditText) findViewById(R.id.Rec);
		start = (Button) findViewById(R.id.start);
		stop  = (Button) findViewById(R.id.stop);
		chars.setText(G.aschr + "");
		min.setText(G.asmin + "");
		rec.setText(G.asrec + "");
		chars.setEnabled(G.aschr_ck);
		min.setEnabled(G.asmin_ck);
		// The combined option is only usable when both the character and minute modes are checked.
		much.setEnabled(G.aschr_ck & G.asmin_ck);
	}

	public void OK(View v) {

		G.aschr_ck = chr_cb.isChecked();
		G.asmin_ck = min_cb.isChecked();
		G.asmuch   = much.isChecked();
		G.astst    = toast.isChecked();
		// All three fields must be filled, even when their checkbox is off.
		if ((chars.getText().length() < 1) || (min.getText().length() < 1) || (rec.getText().length() < 1)) {
			M.mesgDB(this, "文字数・時間・履歴数へ\n数値を入れてください");
			return;
		}
		String s1 = chars.getText().toString();
		String s2 = min.getText().toString();
		String s3 = rec.getText().toString();
		try {
			// Minutes below 1 are rejected through the same catch as non-numeric input, which
			// keeps the timer length positive.
			if (Integer.valueOf(s2) < 1) throw new NumberFormatException();
			G.aschr = Integer.valueOf(s1);
			G.asmin = Integer.valueOf(s2);
			G.asrec = Integer.valueOf(s3);
		} catch (Exception e) {
			M.mesgDB(this, "入力数値が不正です。");
			return;
		}

		// cdtStart runs after finish; the static timer keeps running without this screen.
		setResult(RESULT_OK, new Intent());
		finish();
		cdtStart();
	}

	public void Check(View v) {
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".Fvef");
		intent.putExtra("Mesg", "自動保存確認画面です。");
		startActivity(intent);
	}

	public void Exec(View v) {
		// 動作テストとして自動保存を実行
		StringBuffer mesg = new StringBuffer();
		if (autoSave(mesg)) {
			// 結果をメッセージ
			String res = mesg.toString();
			// In trial mode a size note is added when the buffer is longer than 3000 characters.
			if (!G.free && M.tbf().length() > 3000) {
				res = res + "\n\n試用中の保存文字数は\n3000文字に\n制限されています。";
			}
			M.mesgDB(this, res);
		}
	}
	
	public void Help(View v) {
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".Help");
		intent.putExtra("ClassName", Auto.this.getClass().getName());
		startActivity(intent);
	}

	public void Close(View v) {
		finish();
	}
	
	public void Chr_cb(View v) {
		G.aschr_ck = chr_cb.isChecked();
		chars.setEnabled(G.aschr_ck);
		much.setEnabled(G.aschr_ck & G.asmin_ck);
	}

	public void Min_cb(View v) {
		G.asmin_ck = min_cb.isChecked();
		min.setEnabled(G.asmin_ck);
		much.setEnabled(G.aschr_ck & G.asmin_ck);
	}

	public void cdtStart() {
		// 停止状態にする
		cdtCancel();
		// 実行判定
		if (!(G.aschr_ck || G.asmin_ck)) return;

		// The change counter is cleared so the character threshold counts from the timer start.
		G.aschg = 0;  // 変更フラグクリア
		// For example, G.asmin = 10 gives 600000 ms per cycle, checked every 5000 ms.
		long millisInFuture    = G.asmin * 60 * 1000;
		long countDownInterval = 5 * 1000;
		cdt = new MyCountDownTimer(millisInFuture, countDownInterval);
		cdt.start();
	}
	
	public static void cdtCancel() {	
		if (cdt != null) {
			cdt.cancel();
			cdt = null;
		}
	}

	public class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Time mode saves at every cycle end. In combined mode it saves only once G.aschg has
			// reached G.aschr. Character-only mode is handled in onTick.
			if (G.asmin_ck) {
				if (G.aschr_ck && G.asmuch) {
					if (G.aschg >= G.aschr) {
						autoSave(null);
					}
				} else {
					autoSave(null);
				}
			}
			// ループ処理
			cdt.start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Every 5 seconds, character mode saves once the change count reaches G.aschr, unless
			// combined mode is active, which defers the check to onFinish.
			if (G.aschr_ck && !(G.asmin_ck && G.asmuch)) {
				if (G.aschg >= G.aschr) {
			      autoSave(null);
				}
		    }
		}
	}

	/**
	 * 自動保存。
	 * 保存されるファイルは、元ファイル名に"自動保存"と
	 * 連番２桁を付けたファイルとなる。
	 */
	public boolean autoSave(StringBuffer mesg) {

		boolean rtn = _autoSave(mesg);
		
		if (G.Dtx) {
			// 一旦出力してから裏面保存
			if (mesg != null) mesg.append("\n");

			// G.v is flipped for the second save and flipped back. The result is true if either
			// save succeeded.
			G.v = 1 - G.v;
			rtn |= _autoSave(mesg);
			G.v = 1 - G.v;
		}
		
		return rtn;
	}

	private boolean _autoSave(StringBuffer mesg) {
		int h = 0, m;
		long last = 0;

		String path = G.path[M.ti()];
		File est = new File(path);
		File[] files = est.listFiles();
		if (files == null) {
			M.Ctoast("フォルダエラーの為、\n自動保存出来ません。");
			return false;
		}
		int len = files.length;

		// Looks for files starting with "自動保存" and ending with the current name. The newest one
		// supplies the two digits after the 4-character prefix: "自動保存03_a.txt" gives h = 3.
		for (int i = 0; i < len; i++) {
			if (files[i].isFile()) {
				String fn = files[i].getName();
				if (fn.endsWith(G.fn[M.ti()])) {
					if (fn.startsWith("自動保存")) {
						if (files[i].lastModified() > last) {
							last = files[i].lastModified();
							String kp = fn.substring(4, 6);
							try { m = Integer.valueOf(kp); h = m; }
							catch (Exception e) {}
						}
					}
				}
			}
		}
		// Rotation: with G.asrec = 5, a newest number of 05 wraps to 01, while 03 gives 04.
		if (h >= G.asrec) h = 0;
		String savefn = String.format("%s%02d_%s", "自動保存", + (h+1), G.fn[M.ti()]);
		// 自動保存のとき、テキストバッファの内容を変更してはいけない
		if (M.tbf() == null) {
			M.Ctoast("ﾃｷｽﾄﾊﾞｯﾌｧｴﾗｰの為、\n自動保存出来ません。");
			return false;
		}
		// 現在テキストのバックアップ

		StringBuffer tb = new StringBuffer(M.tbf());
		StringBuffer eb = new StringBuffer();
		boolean b = new Save().limitSet(eb);
		// savefnでファイル書き込み
		boolean rt = new FileAcs().FileWrite(this, savefn);
		if (b) {
			M.tbf(tb);
			G.tsz[M.ti()] = M.tbf().length();
		}

		if (rt) {
			G.aschg = 0;
			String ard = "";
			// 成功ならば、インデックスかタグがあれば拡張ファイルも出力
			if ((Idx.idxCnt[M.ti()] > 0) || (Dsp.tagCnt[M.ti()] > 0)) {
				String pa = G.path[M.ti()];
				if (!pa.endsWith("/")) pa += "/";
				Idx.idxWrite(pa + savefn);
				ard = "と拡張ﾌｧｲﾙ";
			}

			String rsl = savefn + "\n" + ard + "を保存しました。";
			// A toast is shown only for timer saves (mesg null); Exec collects the text instead.
			if (G.astst && mesg == null) M.Ctoast(rsl);
			if (mesg != null) mesg.append(rsl);
		}
		return rt;
	}
	
	/**
	 * Unlike cdtStart, this replaces the timer without clearing G.aschg.
	 */
	public  void start(View view) {
		// タイマー作成
		long millisInFuture    = G.asmin * 60 * 1000;
		long countDownInterval = 5 * 1000;
		if (cdt != null) {
			cdt.cancel();
		}
		cdt = new MyCountDownTimer(millisInFuture,countDownInterval);
		cdt.start();
		// ボタンのテキストを変更
		start.setText("restart");
		stop.setText("stop");
		rest = false;
	}

	/**
	 * Continue starts a new full G.asmin cycle rather than resuming the remaining time.
	 */
	public  void stop(View view) {
		//　停止状態によりタイマーのストップとコンテニュー
		if (!rest) {
			if (cdt != null) {
				cdt.cancel();
				stop.setText("continue");
				rest = true;
			}
		} else {
			//　タイマー再スタート
			stop.setText("stop");
			rest = false;
			long millisInFuture    = G.asmin * 60 * 1000;
			long countDownInterval = 5 * 1000;
			cdt = new MyCountDownTimer(millisInFuture,countDownInterval);
			cdt.start();
		}
	}
}
