/*
 * Searches and replaces text in the current buffer, using static state shared by the search and
 * replace fields, a title label and two buttons. TailHead steps forward or backward to the next
 * hit and keeps its ordinal wno against the total wmax that wordCnt counts. The first press of
 * Bt2Proc finds a hit and enters stepwise mode (rep true, buttons relabelled); after that, Bt2Proc
 * replaces the current hit and Bt1Proc skips it, until no hit remains and the mode resets. Outside
 * that mode, Bt1Proc shows a yes/no prompt for allRep's bulk replace. The watcher recounts hits
 * whenever a term is committed.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class Jmp {
	static boolean first;
	static boolean rep;
	/**
	 * sl is the hit length skipped or replaced, cnt counts replacements or steps, acnt counts hits
	 * visited, whn is the 0-based index of the first hit after the cursor (-1 if none), and wno is
	 * the 1-based current hit (-1 before the first step).
	 */
	static int sl, cnt, acnt, whn, wno, wmax;
	static TextView txt;
	static EditText str;
	static EditText str2;
	static String rstr = "", sstr = "";
	static InputMethodManager imm;
	static boolean alert;
	static Button bt1, bt2;
	static boolean tagon = true; // 検索前の付箋表示設定

	static void TailHead(boolean f) { // 次を検索
										// 検索処理
										// f==true:次方向に検索
		String s;
		int i;

		s = str.getText().toString();
		sstr = s;
		int tlen = s.length();
		if (tlen < 1) {
			M.Ctoast("検索語を入力してください。");
			return;
		}
		// If the hit would run past the end, the start is pulled back; e.g. position 95, term
		// length 10, size 100 gives 105 >= 100, so the search starts from 85.
		if (G.tpt[G.v] + tlen >= G.tsz[M.ti()])
			G.tpt[G.v] -= tlen; // テキスト末尾を超える場合は位置を戻す
		int st = G.tpt[G.v];
		try {
			if (f) {
				// Adding tlen skips the current hit so it is not found again.
				st += tlen;
				i = M.tbf().substring(st).indexOf(s);
			} else {
				// Once stepping has begun, st-1 plus tlen ends the range one character short of
				// the current hit, which excludes it; on the first step a hit at the cursor still
				// counts.
				if (wno > -1)
					st--;
				i = M.tbf().substring(0, st + tlen).lastIndexOf(s);
			}
		} catch (Exception e) {
			// An out-of-range substring throws, and that is treated as no hit.
			i = -1;
		}

		if (i > -1) {
			if (f)
				G.tpt[G.v] = st + i;
			else
				G.tpt[G.v] = i;
			// lp holds line start offsets; the first line starting after the hit is i, so the hit
			// sits on line i-1 and display starts one line above it, clamped to 0, e.g. lp
			// {0,10,20,30} with hit 25 gives cl 1.
			for (i = 0; i < G.lcnt[G.v]; i++) {
				if (G.tpt[G.v] < G.lp[G.v][i]) {
					G.cl[G.v] = i - 2;
					if (G.cl[G.v] < 0)
						G.cl[G.v] = 0;
					break;
				}
			}
			// The first step derives the ordinal from whn: forward gives whn+1, backward gives
			// whn, and with no hit after the cursor 0 or wmax. Later steps move by one within
			// 1..wmax.
			if (wno < 0) {
				if (f)
					if (whn > -1)
						wno = whn + 1;
					else
						wno = 0;
				else if (whn > -1)
					wno = whn;
				else
					wno = wmax;
			} else if (f)
				if (wno < wmax)
					wno++;
				else
					C.l("Upper Over ------------------------------");
			else
				if (wno > 1)
				wno--;
			else
				C.l("Under Over ------------------------------");

			cnt++;
			acnt++;
			Dsp.tagExe = false;
			G.call = 1;
			Dsp.pageDsp();
			new Dsp().titleDsp();
			alert = true;
		} else {
			// alert makes the not-found toast appear once per run of hits; it is re-armed by the
			// next successful hit.
			if (alert) {
				M.Ctoast((f ? "文末" : "文頭") + "への検索対象語は\n見付かりませんでした。");
				if (wno > 0)
					wno = f ? wmax : 1;
				alert = false;
			}
		}
		titleDsp();
	}

	public static void Bt1Proc(Activity activity) {// 次を検索／全置換ボタン
		String s;

		if (!rep) {
			// 全置換処理
			s = str.getText().toString();
			sstr = s;
			if (s.length() == 0) {
				M.Ctoast("検索語を入力してください。");
				return;
			}
			s = str2.getText().toString();
			rstr = s;
			if (s.length() == 0) {
				M.Ctoast("置換語を入力してください。");
				return;
			}
			M.yesNoDB(activity, 2, "現在位置より文末に向け、\n全ての検索対象語を\n置換語に変換します。\n\n実行しますか？");
		} else {
			// 次を検索処理
			G.tpt[G.v] += sl;
			int i = M.tbf().substring(G.tpt[G.v]).indexOf(sstr);
			if (i > -1) {
				acnt++;
				i += G.tpt[G.v];
				for (int j = 0; j < G.lcnt[G.v]; j++) {
					if (i < G.lp[G.v][j]) {
						// Here cl is the hit's own line, not one above as in TailHead.
						G.cl[G.v] = j - 1;
						break;
					}
				}
				G.tpt[G.v] = i;
				G.tsz[M.ti()] = M.tbf().length();
				G.call = 1;
				Dsp.tagExe = false;
				Dsp.pageDsp();
				new Dsp().titleDsp();
			} else {
				acnt++;
				if (cnt > 0) {
					M.Ctoast(acnt + "語中、\n" + cnt + "語を置換しました。");
					G.tsz[M.ti()] = M.tbf().length();
				} else {
					M.Ctoast("検索対象語は\n見付かりませんでした。");
				}
				C.l("「次を検索」終了 " + cnt + " " + acnt);
				rep = false;
				btnNset(false);
			}
			titleDsp();
		}
	}

	public static void allRep() {
		int ec = 50000; // 処理数制限
		int p = 0;
		int l = str.length();
		// Starts at the current line's start, so hits earlier on that line are also replaced.
		p = G.lp[G.v][G.cl[G.v]];
		for (cnt = 0; cnt < ec; cnt++) {
			int i = M.tbf().substring(p).indexOf(sstr);
			if (i <= -1)
				break;
			M.tbf().replace(p + i, p + i + l, rstr);
			// Moving past the inserted text keeps a replacement that contains the term from being
			// matched again.
			p += i + rstr.length();
		}
		if (cnt > 0) {
			M.Ctoast("全" + wmax + "語中、\n" + cnt + "語を置換しました。");
			G.tsz[M.ti()] = M.tbf().length();
			G.ud[M.ti()] = true;
			G.call = 1;
			Dsp.tagExe = false;
			M.linePoint();
			Dsp.pageDsp();
			new Dsp().titleDsp();
		} else {
			M.Ctoast("検索対象語は\n見付かりませんでした。");
			rep = false;
			btnNset(false);
		}
	}

	public static void Bt2Proc() {
		/* 置換実行・置換確認ボタン イベント */
		if (!rep) {
			String s = str.getText().toString();
			sstr = s;
			if (s.length() == 0) {
				M.Ctoast("検索語を入力してください。");
				return;
			}
			s = str2.getText().toString();
			rstr = s;
			if (s.length() == 0) {
				M.Ctoast("置換語を入力してください。");
				return;
			}
			TailHead(true);
			// Enters stepwise mode only if the text at the new position really starts with the
			// term.
			if (M.tbf().indexOf(sstr, G.tpt[G.v]) != G.tpt[G.v])
				return; // 該当無し
			cnt = 0;
			acnt = 0;
			btnNset(true);

			sl = sstr.length();
			rep = true;
			titleDsp();
		} else {
			sl = sstr.length();
			M.tbf().replace(G.tpt[G.v], G.tpt[G.v] + sl, rstr);
			G.ud[M.ti()] = true;
			cnt++;
			M.linePoint();
			Dsp.pageDsp();
			G.tpt[G.v] += rstr.length();
			// Guards the substring when the replacement ends the buffer.
			int i = (G.tpt[G.v] >= M.tbf().length()) ? -1 : M.tbf().substring(G.tpt[G.v]).indexOf(sstr);
			if (i > -1) {
				acnt++;
				i += G.tpt[G.v];
				for (int j = 0; j < G.lcnt[G.v]; j++) {
					if (i < G.lp[G.v][j]) {
						G.cl[G.v] = j - 1;
						break;
					}
				}
				G.tpt[G.v] = i;
				G.tsz[M.ti()] = M.tbf().length();
				G.call = 1;
				Dsp.tagExe = false;
				new Dsp().titleDsp();
			} else {
				acnt++;
				if (cnt > 0) {
					M.Ctoast(acnt + "語中、\n" + cnt + "語を置換しました。");
					G.tsz[M.ti()] = M.tbf().length();
				} else {
					M.Ctoast("検索対象語は\n見付かりませんでした。");
				}
				C.l("「置換実行」終了 " + cnt + " " + acnt);
				rep = false;
				btnNset(false);
			}
			titleDsp();
		}
	}

	static void wordCnt(String s) {
		int i, p, l;

		// Counts once per term; the watcher zeroes wmax to force a recount.
		if (wmax > 0)
			return;

		int ec = 500; // 処理数制限
		l = s.length();
		p = 0;
		wmax = 0;
		whn = -1;
		for (i = 0; i < ec; i++) {
			int j = M.tbf().substring(p).indexOf(s);
			if (j < 0)
				break;
			p += j;
			// p > position is strict, so a hit exactly at the cursor is not taken as the first one
			// after it.
			if (p > G.tpt[G.v] && whn < 0)
				whn = i;
			p += l;
			wmax++;
		}
		// At the 500 cap it returns before the title and wno are updated.
		if (wmax >= ec) {
			M.Ctoast("検索制限数" + ec + "を超えました。\n検索語を見直してください。");
			return;
		}
		titleDsp();
		wno = -1;
	}

	static void titleDsp() {
		if (!G.s_r) {
			if (wno > 0)
				txt.setText("検 索　" + wno + " / " + wmax);
			else
				txt.setText("検 索　" + wmax + " 語ﾋｯﾄ");
		} else {
			if (acnt > 0)
				txt.setText("置 換　" + cnt + " / " + acnt + " (" + wmax + "語中)");
			else
				txt.setText("置 換　全" + wmax + "語存在");
		}
	}

	private static void btnNset(boolean fl) {
		if (!fl) {
			bt1.setText("全置換");
			bt2.setText("置換確認");
		} else {
			bt1.setText("次を検索");
			bt2.setText("置換実行");
		}
	}

	static TextWatcher watchHandler = new TextWatcher() {
		int currentLength = 0;

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			currentLength = s.toString().length();
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(final Editable s) {
			int newLength = s.toString().length();
			// Retrieve the spans in the edit box's text
			if (newLength < currentLength)
				return;
			final Object[] spans = s.getSpans(0, s.length(), Object.class);
			boolean hasComposingSpan = false;

			if (spans != null) {
				for (Object span : spans) {
					int flags = s.getSpanFlags(span);

					// A composing span means the IME has not committed the input yet.
					if ((flags & Spannable.SPAN_COMPOSING) == Spannable.SPAN_COMPOSING) {
						hasComposingSpan = true;
					}
				}
			}

			boolean isRealInput = !hasComposingSpan;
			if (isRealInput) {
				imm.hideSoftInputFromWindow(str.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				sstr = s.toString();
				if (sstr.length() > 0) {
					wno = -1; // 新しい検索語は数え直す
					wmax = 0;
					wordCnt(s.toString());
					// Clearing G.imecvf stops JmpEditText's back-key handler from counting again.
					G.imecvf = false;
				}
			}
		}
	};
}
