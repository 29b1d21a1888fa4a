/*
 * Loads a packed word list from a raw resource into G.synbuf, searches it for the text in the
 * input box, and lists the matches. Matches appear either as a summary of every hit, numbered by
 * group, or as the whole group around the current hit. Loading runs on a worker thread and then
 * posts to handler, which runs the first search. Later searches go through serExec or jstChange:
 * search() fills sStr, sPage and the saved group bounds, then listDsp or listStore fills the
 * adapter. hMod picks the view, hitNo is the current group, and area picks the narrow span (index
 * 0) or the wide span (index 1).
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Syn extends Activity {
	/**
	 * Runs on the main thread once G.synbuf is ready, either after the loader thread or straight
	 * from onCreate when the buffer is already loaded, so searching and list filling only touch
	 * views from the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hMod = G.synhit;
			// A negative G.synjst is kept as it is in G (see dispatchKeyEvent), but it is treated
			// as match type 0 here so that jstButtons gets a valid index.
			matchType = G.synjst < 0 ? 0 : G.synjst;
			jstButtons[matchType].setChecked(true);
			search();
			if (hitGcnt > 0) {
				if (hMod) {
					listDsp();
					hitPosSv = -1;
				} else {
					hitPos = -1;
					listStore();
				}
			} else {
				titleDsp(0);
				M.Ctoast("検索語が見付かりません。");
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// A duration of Integer.MAX_VALUE ms with 500 ms ticks lets onTick run for the whole
			// life of the screen; onDestroy cancels it.
			blinkTimer = new BlinkTimer(Integer.MAX_VALUE, 500);
			blinkTimer.start();
		}
	};
	Ladpt adapter;
	TextView titl;
	ListView listView;
	View view_sv;
	Button exec, copy;
	ProgressDialog progressDialog;

	EditText wordInput;
	RadioGroup jstGroup, areaGroup;
	RadioButton[] jstButtons = new RadioButton[4], areaButtons = new RadioButton[2];
	String word_sv = "";
	/**
	 * Byte offsets into G.synbuf of the group being shown, from its head to the start of the next
	 * group. Index 0 is the narrow span and index 1 is the wider span used when area is 1. phit is
	 * the header offset of the group's first matching record.
	 */
	int[] phead = new int[2], ptail = new int[2];
	int phit;

	/**
	 * At most scrMax groups can be saved; search() stores the bounds and phit of group n at index
	 * n.
	 */
	final int scrMax = 3000;
	int[][] phead_sv = new int[scrMax][2], ptail_sv = new int[scrMax][2];
	int[] phit_sv = new int[scrMax];
	static BlinkTimer blinkTimer;
	String[] typeLabels = {"部分", "先頭", "後端", "完全"};

	/**
	 * sStr holds row texts for either view. sPage holds the group number of each hit for the
	 * summary. spos holds the 1-based word position of each row in the group view, with 0 on
	 * separator rows.
	 */
	final int dMax = 5000;
	String[] sStr = new String[dMax];
	int[] sPage = new int[dMax], spos = new int[dMax];
	/**
	 * hitGcnt counts groups with a hit and hitWcnt counts matching words. hitPos is the
	 * highlighted row. hitPosSv remembers the summary row that was tapped, and pos_sv remembers
	 * the last tapped row so a second tap can be detected.
	 */
	int dspCnt, hitGcnt, hitWcnt, hitNo, hitPos, hitPosSv, pos_sv = -1;
	int selPos, selcolor, bkcolor, hitcolor;
	boolean wordChg = false, hMod, warningShown = false;
	/**
	 * rowsVisible stays 18 until onWindowFocusChanged measures the list; noticeIndex selects the
	 * entry of noticeTexts shown after a failed search.
	 */
	int rowsVisible = 18, area = 0, matchType = 0, noticeIndex;
	int noticeFrame = 0;
	String[] noticeTexts = {"該当掲載語なし", "「先頭」で一致なし", "「後端」で一致なし", "「完全」で一致なし"};
	/**
	 * alone is 0 when the package name ends in "syn", 1 when opened from the display screen, and 2
	 * when opened on editor text, in which case Copy inserts instead of copying.
	 */
	int alone, blink = 0;
	String word, separator = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
	ClipboardManager clipboard;
	final Activity activity = this;

	String exedText;

	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is added before super.onCreate and setContentView, so the window is
		// built with it.
		if (!G.stbd)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syn);

		listView = (ListView)findViewById(R.id.listV);
		adapter = new Ladpt(this, 0, new ArrayList<AppData>());
		selcolor = Color.GRAY;
		bkcolor = getResources().getColor(R.color.darkgreen);
		hitcolor = 0xFF800000;

		titl = (TextView)findViewById(R.id.Titl);
		wordInput = (EditText)findViewById(R.id.Str);
		jstGroup = (RadioGroup)findViewById(R.id.rdGrp0);
		jstButtons[0] = (RadioButton)findViewById(R.id.rd0);
		jstButtons[1] = (RadioButton)findViewById(R.id.rd1);
		jstButtons[2] = (RadioButton)findViewById(R.id.rd2);
		jstButtons[3] = (RadioButton)findViewById(R.id.rd3);
		areaGroup = (RadioGroup)findViewById(R.id.rdGrp1);
		areaButtons[0] = (RadioButton)findViewById(R.id.rd4);
		areaButtons[1] = (RadioButton)findViewById(R.id.rd5);
		exec = (Button)findViewById(R.id.Exec);
		copy = (Button)findViewById(R.id.Copy);

		areaButtons[area].setChecked(true);

		alone = G.pack.endsWith("syn") ? 0 : 1;

		if (alone == 0) {
			SharedPreferences prefs_org =
					PreferenceManager.getDefaultSharedPreferences(this);
			// Only in mode 0 are synhit, synjst and vern read here; dispatchKeyEvent writes them
			// back on Back in the same mode.
			G.synhit = prefs_org.getBoolean("synhit", G.synhit);
			G.synjst = prefs_org.getInt("synjst", G.synjst);
			G.vern = prefs_org.getString("vern", G.vern);

			String vonm = "";
			PackageInfo packageInfo;
			PackageManager manager = getPackageManager();
			try {
				packageInfo = manager.getPackageInfo(G.pack, PackageManager.GET_ACTIVITIES);
				vonm = packageInfo.versionName;
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			}

			// When the installed version name differs from the stored one, the Wel screen is
			// opened once and the new name is recorded; it reaches preferences only on Back.
			if (!vonm.equals(G.vern)) {
				Intent intent = new Intent();
				intent.setClassName(G.pack, G.pack + ".Wel");
				intent.putExtra("Title", "新 着 情 報");
				startActivityForResult(intent, 0);
				G.vern = vonm;
			}

			// With no text carried over in G.syntx, the input is seeded from the clipboard.
			if (G.syntx.length() == 0) {
				clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				CharSequence crnt = clipboard.getText();
				int len = crnt == null ? 0 : crnt.length();
				if (len > 0)
					G.syntx = crnt.toString();
			}
			wordInput.setText(G.syntx);
		} else {
			String word;
			Intent intentSv = this.getIntent();
			// From the display screen without SerWord, up to 20 characters are taken from M.tbf()
			// at G.tpt[G.v] and cut by wordLimit; the screen closes if that position is at or past
			// the end.
			if (intentSv.getBooleanExtra("FromDsp", false)) {
				word = intentSv.getStringExtra("SerWord");
				if (word == null) {
					G.tsz[M.ti()] =
							M.tbf().length();
					if (G.tpt[G.v] >= G.tsz[M.ti()]) {
						finish();
						return;
					}
					// The end is clamped to size - 1. For example, a size of 110 with a pointer of
					// 100 gives substring(100, 109), which is 9 characters.
					int endpt = G.tpt[G.v] + 20;
					if (endpt >= G.tsz[M.ti()])
						endpt = G.tsz[M.ti()] - 1;
					word = M.tbf()
							.substring(G.tpt[G.v], endpt);
					alone = 1;
					word = wordLimit(word);
				}
			} else {
				// Opened on editor text, the word is up to 20 characters after G.ecurs. With Len
				// 50 and ecurs 45, endpt is 5 and the word is substring(45, 50). A cursor out of
				// range leaves the word empty and alone at 1.
				copy.setText("入 力");
				exedText = G.exed.getText().toString();
				int Len = exedText.length();
				if (G.ecurs < 0 || G.ecurs > Len) {
					word = "";
				} else {
					int endpt = Len - G.ecurs;
					if (endpt > 20)
						endpt = 20;
					word = exedText.substring(G.ecurs, G.ecurs + endpt);
					alone = 2;
					word = wordLimit(word);
				}
			}
			wordInput.setText(word);
		}

		// Reads up to Syn_cnt history entries and stops at the first missing one; G.logcnt becomes
		// the number actually read.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		int oldcount = prefs.getInt("Syn_cnt", 0);
		int i = 0;
		for ( ; i < oldcount && i <= 50; i++) {
			String key = "Syn_" + i, value = prefs.getString(key, "");
			if (value == null || value == "")
					break;
			G.log[i] = value;
		}
		G.logcnt = i;

		// G fields outlive this activity, so a word count of 90000 or more is taken to mean the
		// buffer is already loaded and unpacked, and loading is skipped.
		if (G.wordcnt < 90000) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("辞書読込中…");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// getSyn fills G.synbuf and returns the number of bytes read, which bounds the
					// loop below.
					G.synbcnt = getSyn();

					byte[] cipgr = new byte[30];
					G.wordcnt = 0;
					// Unpacks each record in place. The header byte is XORed with 0x15, and its
					// low six bits times 2 give the body length, capped at 30 (for example, 0x45
					// gives 10 bytes). The body is passed through cipher(false, ...) and written
					// back, then the loop moves past it and counts one word.
					for (int i = 0; i < G.synbcnt; )
						{
						byte temp = (byte)(G.synbuf[i] ^ 0x15);
						G.synbuf[i++] = temp;
						int ibyt = (temp & 0x3f) * 2;
						if (ibyt > 30)
							ibyt = 30;
						for (int j = 0; j < ibyt; j++)
							cipgr[j] = G.synbuf[i + j];
						cipgr = cipher(false, cipgr, ibyt);
						for (int j = 0; j < ibyt; j++)
							G.synbuf[i + j] = cipgr[j];
						i += ibyt;
						G.wordcnt++;
					}
					progressDialog.dismiss();
					handler.sendEmptyMessage(0);
				}
			}).start();
		} else
			handler.sendEmptyMessage(0);

		// Only Enter events carrying a KeyEvent are handled. Key down hides the keyboard and runs
		// serExec, and both down and up are consumed.
		wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						InputMethodManager inputManager = (InputMethodManager)
								getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

						serExec();
					}
					return true;
				}
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, //どのリストで選択したか
									View view,             //選択されたアイテム
									int position,          //選択されたアイテムの順番
									long id) {             //選択されたアイテムのID

				// Separator rows (spos 0) ignore taps. A second tap on the same row puts its word
				// into the input and zeroes hitGcnt, so the next serExec searches again.
				if (hMod) {
					if (spos[position] == 0)
						return;
					if (position == pos_sv) {
						wordInput.setText(kCutStr(sStr[position]));
						hitGcnt = 0;
						pos_sv = -1;
					} else
						pos_sv = position;
					titleDsp(spos[position]);
					if (selPos > -1)
						view_sv.setBackgroundColor(bkcolor);

					selPos = position;
					view.setBackgroundColor(selcolor);
					view_sv = view;
				} else {
					// In the summary, a tap opens the group of that hit: sPage gives the group
					// index, its saved bounds are restored, and the view switches to the group
					// list.
					hitPosSv = position;
					hMod = true;
					hitNo = sPage[position];
					phit = phit_sv[hitNo];
					phead[0] = phead_sv[hitNo][0];
					ptail[0] = ptail_sv[hitNo][0];
					phead[1] = phead_sv[hitNo][1];
					ptail[1] = ptail_sv[hitNo][1];
					listDsp();
					if (!warningShown)
						G.syncnt++;
				}
			}
		});
		// A long press puts the row's word into the input and selects the row without changing
		// view. On a separator it returns false, so the press is not consumed.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (spos[position] == 0)
					return false;

				wordInput.setText(kCutStr(sStr[position]));
				titleDsp(spos[position]);
				if (selPos > -1)
					view_sv.setBackgroundColor(bkcolor);

				selPos = position;
				view.setBackgroundColor(selcolor);
				view_sv = view;
				return true;
			}
		});
		// Steps back one group and wraps from the first to the last; with hitGcnt 3 and hitNo 0,
		// hitNo becomes 2.
		exec.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (hitGcnt > 1) {
					if (hitNo > 0)
						hitNo--;
					else
						hitNo = hitGcnt - 1;
					phit = phit_sv[hitNo];
					phead[0] = phead_sv[hitNo][0];
					ptail[0] = ptail_sv[hitNo][0];
					phead[1] = phead_sv[hitNo][1];
					ptail[1] = ptail_sv[hitNo][1];
					C.l("前分類 " + hitNo + " " + phead[1] + " < " + phead[0] + " *"
							+ phit + " " + ptail[0] + " < " + ptail[1]);
					listDsp();
				} else
					M.Ctoast(" 検索された語句には\n他の分類はありません。");
				return true;
			}
		});

		// Re-runs search and toggles the view. Going back to the summary happens only with more
		// than one group, and it restores hitPos from hitPosSv so the row tapped earlier is
		// highlighted again.
		copy.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				search();
				if (hMod) {
					if (hitGcnt > 1) {
						hMod = false;
						hitPos = hitPosSv;
						listStore();
					} else
					M.Ctoast(" 検索された語句には\n他の分類はありません。");
				} else {
					hMod = true;
					listDsp();
				}
				return true;
			}
		});
	}

	/**
	 * The settings screen is opened every time the options menu is prepared.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".SynEnv");
		startActivity(intent);
		return super.onPrepareOptionsMenu(menu);
	}

	public void Menu(View view) {
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".SynEnv");
		startActivity(intent);
	}

	/**
	 * The chosen history entry comes back through onActivityResult with LOG_REQUEST.
	 */
	public void Slog(View view) {
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".Slog");
		startActivityForResult(intent, R.integer.LOG_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked history entry replaces the input and sets wordChg, so serExec runs a fresh
		// search instead of cycling groups.
		if (requestCode == R.integer.LOG_REQUEST) {
			if (resultCode == RESULT_OK) {
				String log_grgt = data.getStringExtra("Log");
				wordInput.setText(log_grgt);
				wordChg = true;
				hitGcnt = 0;
				serExec();
			}
		} else if (requestCode == R.integer.YESNO_REQUEST) {
			// Confirmation from the dialog opened in Copy. clipboard was assigned in Copy before
			// that dialog was shown.
			if (resultCode == RESULT_OK) {
				String word = kCutStr(sStr[hitPos]);
				clipboard.setText(word);
				M.Ctoast("「" + word + "」\nをクリップボードに\nコピーしました。");
			}
		}
	}

	/**
	 * Marks the input as changed, so the next serExec searches anew rather than moving to the next
	 * group.
	 */
	public void Edit(View view) {
		wordChg = true;
		hitGcnt = 0;
	}

	public void rd0(View view) {
		jstChange(0);
	}
	public void rd1(View view) {
		jstChange(1);
	}
	public void rd2(View view) {
		jstChange(2);
	}
	public void rd3(View view) {
		jstChange(3);
	}
	/**
	 * Re-runs search with the new match type and redraws whichever view hMod selects.
	 */
	void jstChange(int jst) {
		matchType = jst;
		search();
		if (hitGcnt > 0) {
			if (hMod)
				listDsp();
			else
				listStore();
		} else {
			titleDsp(0);
			M.Ctoast("検索語が見付かりません。");
		}
	}

	public void rd4(View view) {
		areaDsp(0);
	}
	public void rd5(View view) {
		areaDsp(1);
	}
	/**
	 * Redraws the same group using the other pair of bounds.
	 */
	void areaDsp(int a) {
		area = a;
		listDsp();
	}

	/**
	 * From the summary with an unchanged word, this switches to the group view; hitNo of -1 makes
	 * serExec's increment land on group 0 when there are two or more groups.
	 */
	public void Exec(View view) {
		if (!hMod && !wordChg) {
			hMod = true;
			hitNo = -1;
		}
		serExec();
	}
	/**
	 * Ignored while the not-found notice is blinking. With an unchanged word it searches if there
	 * are no groups, reports if there is one, and otherwise advances hitNo with wraparound. Each
	 * call raises G.syncnt until the warning has shown; listDsp masks rows once G.syncnt reaches
	 * 5.
	 */
	void serExec() {
		if (noticeFrame > 0)
			return;
		if (!wordChg) {
			if (hitGcnt < 2)
			{
				if (hitGcnt == 0)
					search();
				else
					M.Ctoast(" 検索された語句には\n他の分類はありません。");
			}
			else
			{
				if (hitNo < hitGcnt - 1)
					hitNo++;
				else
					hitNo = 0;
				phit = phit_sv[hitNo];
				phead[0] = phead_sv[hitNo][0];
				ptail[0] = ptail_sv[hitNo][0];
				phead[1] = phead_sv[hitNo][1];
				ptail[1] = ptail_sv[hitNo][1];
			}
			listDsp();
		} else {
			wordChg = false;
			search();
			if (hitGcnt > 0) {
				if (hMod) {
					listDsp();
					hitPosSv = -1;
				} else {
					hitPos = -1;
					listStore();
				}
			} else {
				titleDsp(0);
				M.Ctoast("検索語が見付かりません。");
			}
		}
		if (!warningShown)
			G.syncnt++;
	}

	/**
	 * Needs the group view and at least one group.
	 */
	public void Copy(View view) {
		if (hitGcnt < 1 || !hMod) {
			M.Ctoast(!hMod ?
					"実行出来ません。" + "\n表示切替は長押しです。" :
			"実行出来ません。");
			return;
		}

		// In modes 0 and 1 the selected row is copied; without a selection, a yes/no dialog offers
		// the hit word, and the answer arrives with YESNO_REQUEST.
		if (alone < 2) {
			clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			if (selPos > -1) {
				String word = kCutStr(sStr[selPos]);
				clipboard.setText(word);
				M.Ctoast("「" + word + "」\nをクリップボードに\nコピーしました。");
			} else {
				String word = kCutStr(sStr[hitPos]);
				M.yesNoDB(activity, 0,
						"語句が選択されていませんが、\n検索ヒット語句\n「" + word +
						"」\nをコピー（格納）しますか？");
			}
		} else {
			String word;
			if (selPos > -1) {
				word = kCutStr(sStr[selPos]);
				wordInput.setText(word);
				// Inserts at the cursor: "abcdef" with ecurs 2 and word "XY" becomes "abXYcdef".
				exedText = exedText.substring(0, G.ecurs) + word +
						exedText.substring(G.ecurs);
				G.exed.setText(exedText);

				G.cpp = -1;
				finish();
				M.Ctoast("「" + word + "」\nを入力しました。");
			} else
				M.Ctoast("語句が選択されていません。");
		}
	}

	/**
	 * When started from another screen the class name is passed to Help; in mode 0, G.hpg is set
	 * to 1 instead.
	 */
	public void Help(View view) {
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".Help");
		if (alone > 0)
			intent.putExtra("ClassName", getClass().getName());
		else
			G.hpg = 1;
		startActivity(intent);
	}

	public void Close(View view) {
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On Back key down the match type is saved, but a stored negative value stays -1. The
		// three settings are persisted in mode 0, and G.syntx is cleared so the next opening reads
		// the clipboard again.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
				(event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			G.synjst = G.synjst < 0 ? -1 : matchType;
			if (alone == 0) {
				SharedPreferences.Editor prefsEditor = PreferenceManager.
						getDefaultSharedPreferences(this).edit();
				prefsEditor.putBoolean("synhit", G.synhit);
				prefsEditor.putInt("synjst", G.synjst);
				prefsEditor.putString("vern", G.vern);
				prefsEditor.commit();
			}
			G.syntx = "";
			G.rotate = false;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (blinkTimer != null)
			blinkTimer.cancel();
		// However the screen is left (Back, Close, an insert), the match type and the search
		// history are kept; word is null only when no search has run.
		if (word != null) {
			G.synjst = G.synjst < 0 ? -1 : matchType;
			logSave();
		}
		if ((getChangingConfigurations() & 0x00000080) > 0)
			G.rotate = true;
	}

	/**
	 * Walks every record of G.synbuf. A header whose top two bits (cod) are nonzero marks a group
	 * boundary. Before the group's first hit, such a header moves phead[0], and also phead[1] when
	 * cod is 2. After a hit, the next boundary closes the group and saves it. A match rule decides
	 * each hit, and with no groups noticeFrame starts the notice.
	 */
	void search() {
		hitGcnt = hitWcnt = 0;
		byte d[] = new byte[60];
		G.syntx = word = wordInput.getText().toString();
		byte[] ldt = new byte[20];
		try {
			ldt = word.getBytes("Shift_JIS");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The key length is counted as two bytes per character; for example, a two-character word
		// gives 4.
		int lenkj = word.length() * 2, i, n, hitnum, dn, pgn;
		boolean hisyn = false;

		noticeIndex = 0;
		ptail[1] = ptail[0] = phit = - 1;
		// The cod-2 header that gives ptail[1] to the groups saved since the last such header also
		// starts the next wide span, so groups between two cod-2 headers share one ptail[1].
		for (i = n = hitnum = pgn = 0; i < G.synbcnt; ) {
			byte a = G.synbuf[i];
			int cod = (a & 0xc0) >> 6;
			if (cod > 0) {
				if (phit < 0) {
					phead[0] = i;
					if (cod == 2)
						phead[1] = i;
				}else if (ptail[0] < 0) {
					ptail[0] = i;
					if (hitnum > 0) {
					C.l("同義格納 " + hitGcnt + " " + pgn + " " + hitnum + " " + phead[1] +
						" < "+ phead[0] + " *" + phit + " " + ptail[0] + " < " + ptail[1]);
						phit_sv[hitGcnt] = phit;
						phead_sv[hitGcnt][0] = phead[0];
						phead_sv[hitGcnt][1] = phead[1];
						ptail_sv[hitGcnt][0] = ptail[0];
						ptail_sv[hitGcnt][1] = ptail[1];
						hitGcnt++;
						ptail[1] = ptail[0] = phit = - 1;
						hitnum = 0;
						hisyn = true;
					}
				}
				if (cod == 2 && hisyn) {
					// only groups stored since the last related-term boundary get this end
					for ( ; n < hitGcnt; n++) {
						ptail_sv[n][1] = i;
					C.l("関連語終端格納 " + n + " " + phead_sv[n][1] + " < "
							+ phead_sv[n][0] + " *" + phit_sv[n] + " " +
							ptail_sv[n][0] + " < " + ptail_sv[n][1]);
					}
					hisyn = false;
				}
			}
			i++;
			int ibyt = (a & 0x3f) * 2;
			if (ibyt > 60)
				ibyt = 60;
			if ((dn = synbufSearch(i, ibyt, ldt, lenkj)) > -1) {
				noticeIndex = matchType;
				int endDlm = findClauseEnd(i, ibyt);
				// dn is the byte offset of the key in the body, and endDlm is where the first
				// clause ends. Type 0 needs the key to start within the clause, type 1 needs it at
				// the start of a longer clause, type 2 needs it to end exactly at endDlm, and type
				// 3 needs it to be the whole clause. With lenkj 4 and endDlm 8, type 2 needs dn
				// equal to 4.
				if ((matchType == 0 && dn <= endDlm) ||
					(matchType == 1 && dn == 0 && endDlm > lenkj) ||
					(matchType == 2 && dn == endDlm - lenkj && endDlm > lenkj) ||
					(matchType == 3 && dn == 0 && endDlm == lenkj))
					{
					int k;
					for (k = 0; k < ibyt; k++)
						d[k] = G.synbuf[i + k];
					for ( ; k < 60; k++)
						d[k] = 0;

					String str = "";
					try {
						str = new String(d, "Shift_JIS");
					} catch (UnsupportedEncodingException e) {
					}
					// Takes ibyt/2 characters, which assumes each decoded pair of bytes yields one
					// character.
					sStr[hitWcnt] = str.substring(0, ibyt / 2);
					sPage[hitWcnt] = hitGcnt;
					if (++hitWcnt >= dMax)
						break;

					// The offset is i - 1 because i has already moved past the header byte; only
					// the group's first matching record is kept.
					if (phit < 0)
						phit = i - 1;
					hitnum++;
				}
			}
			i += ibyt;
			pgn++;
		}
		if (hitGcnt > 0) {
			phit = phit_sv[0];
			phead[0] = phead_sv[0][0];
			phead[1] = phead_sv[0][1];
			ptail[0] = ptail_sv[0][0];
			ptail[1] = ptail_sv[0][1];
			hitNo = 0;
			logPush();
		} else
			noticeFrame = 1;
	}

	/**
	 * Rebuilds sStr and spos from phead[area] up to ptail[area], one row per record. In area 1 a
	 * separator row comes before each record whose cod is 1. hitPos is the row of phit, and hp is
	 * that record's 0-based word count.
	 */
	void listDsp() {
		byte[] d = new byte[200];
		int i, n, ibyt, hp = -1;
		hitPos = -1;

		for (i = phead[area], dspCnt = n = 0; i < ptail[area]; n++) {
			byte a = G.synbuf[i];
			if (area == 1 && (a >> 6 & 3) == 1) {
				sStr[n] = separator;
				spos[n] = 0;
				n++;
			}
			if (i == phit) {
				hp = dspCnt;
				hitPos = n;
			}
			i++;
			// No 60-byte cap is applied here; the decode buffer is 200 bytes.
			ibyt = (a & 0x3f) << 1;
			for (int j = 0; j < ibyt; j++)
				d[j] = G.synbuf[i + j];
			for (int j = ibyt; j < 200; j++)
				d[j] = 0;
			String str = "";
			try {
				str = new String(d, "Shift_JIS");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sStr[n] = str.substring(0, ibyt / 2);
			C.l("ps,p = " + n + " " + i + " " + sStr[n]);
			// Only word rows are numbered, starting at 1; separators keep 0, which is how the tap
			// handlers skip them.
			spos[n] = ++dspCnt;
			i += ibyt;
		}
		listView.setAdapter(adapter);
		adapter.clear();

		for (i = 0; i < n; i++) {
			AppData data = new AppData();
			// In trial use, once G.syncnt reaches 5, rows from the ninth on are masked by
			// scramble, except the hit row.
			if (!G.free && i >= 8 && i != hitPos && G.syncnt >=5) {
				data.setSyn(scramble(sStr[i]));
				if (!warningShown) {
					M.Ctoast("試用中は\n８語目以降は\n伏字表示されます。");
					warningShown = true;
				}
			}else
				data.setSyn(sStr[i]);
			adapter.add(data);
		}
		// Scrolls so that the hit row sits near the middle: rowsVisible 18 gives n2 9, and hitPos
		// 20 selects row 12.
		int n2 = rowsVisible >> 1;
		if (n > rowsVisible && hitPos > n2)
			listView.setSelection(hitPos - n2 + 1);
		selPos = -1;
		titleDsp(hp + 1);
	}

	/**
	 * Shows every hit word. The 1-based group number is printed only on the first row of each
	 * group, and later rows are indented by as many blanks as the number's width plus two; group
	 * 12 gives four blanks.
	 */
	void listStore() {
		dspCnt = hitWcnt;
		listView.setAdapter(adapter);
		adapter.clear();

		String nula = "      ";
		int i, second = -1;
		for (i = 0; i < hitWcnt; i++) {
			AppData data = new AppData();
			String l;
			if (sPage[i] != second) {
				second = sPage[i];
				l = String.format("%2d %s", sPage[i] + 1, sStr[i]);
			} else {
				l = "" + (sPage[i] + 1);
				l = String.format("%s %s", nula.substring(0, (l.length() + 2)), sStr[i]);
			}
			data.setSyn(l);
			adapter.add(data);
		}
		int n2 = rowsVisible >> 1;
		if (hitWcnt > rowsVisible && hitPos > n2)
			listView.setSelection(hitPos - n2 + 1);
		selPos = -1;
		titleDsp(0);
	}

	/**
	 * In the group view the title shows group number over group count and row over dspCnt. In the
	 * summary it shows the group and word counts. The area buttons are enabled only in the group
	 * view.
	 */
	void titleDsp(int po) {
		String grup = "類語 '" + typeLabels[matchType] + "' ",	tel, but;
		boolean enb;

		if (hMod) {
			tel = grup + (hitNo + 1) + " /" + hitGcnt + " [" + po + " /" + dspCnt + "]";
			but = alone == 2 ? "入 力" : "コピー";
			enb = true;
		} else {
			tel = grup + hitGcnt + "分類 " + hitWcnt + "語ﾋｯﾄ";
			but = "順次へ";
			enb = false;
		}
		titl.setText(tel +"　" + M.comma(G.wordcnt + 2008) + "語");

		((TextView)findViewById(R.id.rdGrp1Tx)).setEnabled(enb);
		areaButtons[0].setEnabled(enb);
		areaButtons[1].setEnabled(enb);
		copy.setText(but);
	}

	/**
	 * Skips empty text, text equal to the last push, and text already in the log. At 50 entries
	 * the oldest is dropped by shifting left, so G.logcnt goes from 50 to 49 before the new entry
	 * lands at index 49.
	 */
	void logPush() {
		String txt = wordInput.getText().toString();
		if (txt.length() == 0 || txt.equals(word_sv))
			return;

		word_sv = txt;
		boolean dupli = false;
		for (int i = 0; i < G.logcnt; i++) {
			if (txt.equals(G.log[i])) {
				dupli = true;
				break;
			}
		}
		if (dupli)
			return;

		if (G.logcnt >= 50) {
			for (int i = 1; i < 50; i++)
				G.log[i - 1] = G.log[i];
			G.logcnt--;
		}
		G.log[G.logcnt] = txt;
		G.logcnt++;
	}

	/**
	 * Writes Syn_0 up to Syn_(logcnt-1), removes the remaining keys up to Syn_49, and stores the
	 * count. A fresh editor is taken if the static one is null.
	 */
	void logSave() {
		if (prefsEditor == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefsEditor = prefs.edit();
		}
		for (int i = 0; i < 50; i++) {
			String key = "Syn_" + i;
			if (i < G.logcnt)
				prefsEditor.putString(key, G.log[i]);
			else
				prefsEditor.remove(key);
		}
		prefsEditor.putInt("Syn_cnt", G.logcnt);
		prefsEditor.commit();
	}

	/**
	 * Measures the first row with an unspecified spec and divides the list height by it. Only
	 * results from 6 to 49 are accepted; for example, 900 px over 48 px gives 18.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && dspCnt > 0) {
			int pxHi = listView.getHeight(), pxLi, temp;
			View li = listView.getAdapter().getView(0, null, null);
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			li.measure(w, w);
			pxLi = li.getMeasuredHeight();
			if (pxHi > 0 && pxLi > 0) {
				temp = pxHi / pxLi;
				if (5 < temp && temp < 50)
					rowsVisible = temp;
			}
		}
	}

	/**
	 * getCount and getItem read the list passed to the constructor; listDsp and listStore fill it
	 * through add and clear.
	 */
	public class Ladpt extends ArrayAdapter<AppData>{
		private List<AppData> appList = null;
		public Ladpt(Context context, int textViewResourceId, List<AppData> objects){
			super(context, textViewResourceId, objects);
			this.appList = objects;
		}
		@Override
		public int getCount() {
			return this.appList.size();
		}
		@Override
		public AppData getItem(int position){
			return this.appList.get(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View view = convertView;

			if (view == null){
				LayoutInflater inflater =
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.sitem, null);
				ViewHolder holder = new ViewHolder();
				holder.synonym = (TextView)view.findViewById(R.id.synitem);
				view.setTag(holder);
			}

			ViewHolder holder = (ViewHolder)view.getTag();
			AppData data = getItem(position);
			holder.synonym.setText(data.getSyn());

			// The hit row's colour wins over the selection colour when both fall on the same
			// position.
			if (position == hitPos)
				view.setBackgroundColor(hitcolor);
			else if (position == selPos)
				view.setBackgroundColor(selcolor);
			else
				view.setBackgroundColor(bkcolor);
			return view;
		}
		private class ViewHolder{
			TextView synonym;
		}
	}

	public class AppData {
		private String synonym = null;
		public String getSyn(){
			return this.synonym;
		}
		public void setSyn(String name){
			this.synonym = name;
		}
	}

	/**
	 * Runs every 500 ms. With more than one group, blink cycles 0, 1, 2: the remaining count is
	 * shown at 1, a blank at 0, and the text is left alone at 2. Otherwise it restores the search
	 * label once and sets blink to 3 so it is not repeated.
	 */
	public class BlinkTimer extends CountDownTimer {

		public BlinkTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Text sizes are chosen by the digit count of the remaining groups. With hitGcnt 5 and
			// hitNo 1, kmax is 3, so one digit gives size 26.
			int[] dgf = {26, 23, 20, 17};
			if (hitGcnt > 1) {
				blink++;
				if (blink > 2)
					blink = 0;
				int kmax = hitGcnt - hitNo - 1;
				exec.setTextSize(dgf[String.valueOf(kmax).length() - 1]);
				if (blink == 1)
					exec.setText("残 " + kmax);
				if (blink == 0)
					exec.setText("　");
			} else if (blink < 3) {
				exec.setTextSize(dgf[0]);
				exec.setText("検 索");
				blink = 3;
			}
			// For frames 1 to 5, odd frames show the typed word and even frames show the notice.
			// It then stops and unblocks serExec.
			if (noticeFrame > 0) {
				if (noticeFrame % 2 > 0)
					wordInput.setText(word);
				else
					wordInput.setText(noticeTexts[noticeIndex]);
				if (++noticeFrame > 5)
					noticeFrame = 0;
			}
		}

		@Override
		public void onFinish() {
		}
	}

	/**
	 * For each byte, the set bits are counted and XORed with the byte's position. The low three
	 * bits of that result pick a rotation amount from progr, and byteRotate applies it in the
	 * direction given by inv. For example, position 3 with 2 bits set gives 1, which picks a
	 * rotation of 5. The first tot bytes of a fresh 100-byte array are the result.
	 */
	byte[] cipher(boolean inv, byte[] buf, int tot) {
		byte[] progr = {6, 5, 7, 1, 4, 0, 2, 3}, tmp = new byte[100];
		for (int i = 0; i < tot; i++) {
			byte b0b = 1, ck = buf[i];
			int bt = 0;
			for (int j = 0; j < 8; j++) {
				if ((ck & b0b) != 0)
					bt++;
				b0b <<= 1;
			}
			int shift = (i ^ (byte)bt) & 7;
			tmp[i] = byteRotate(inv, buf[i], progr[shift]);
		}
		return tmp;
	}

	/**
	 * Keeps the first character and replaces every later one with a full-width asterisk; a
	 * separator row is returned as it is.
	 */
	String scramble(String word) {
		String str0 = word.substring(0, 1), st;
		int leng = word.length();
		if (!word.equals(separator)) {
			st = str0;
			if (leng > 1)
				for (int i = 1; i < leng; i++)
					st += "＊";
		} else
			st = word;
		return st;
	}

	/**
	 * Looks up the raw resource "ved_lib" in package G.pack and reads it into G.synbuf with one
	 * read call; it returns 0 when the resource is not found.
	 */
	public int getSyn() {
		Resources res = getResources();
		int resultCode = res.getIdentifier("ved_lib", "raw", G.pack);
		int fSize = 0;
		if (resultCode != 0) {
			InputStream is = res.openRawResource(resultCode);
			try {
				fSize = is.read(G.synbuf);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fSize;
	}

	/**
	 * Writes each byte as unpadded hex and puts a space after every odd-indexed byte; {0x0a, 0x1b}
	 * gives "a1b ".
	 */
	String hexChange(byte[] buf, int buflen) {
		String hex = "";
		int i;
		for (i = 0; i < buflen; i++) {
			int b = (buf[i] & 0xff);
			hex += Integer.toHexString(b) + (i % 2 == 0 ? "" : " ");
		}
		return hex;
	}

	/**
	 * Rotates the 8-bit value left by count, or right when inv is true. For example, 0x81 rotated
	 * left by 1 gives 0x03, and rotated right by 1 gives 0xC0.
	 */
	byte byteRotate(boolean inv, byte bt, int count) {
		int tmp = (int)bt & 0x000000ff;
		return (byte)(inv ? (tmp << (8 - count)) | (byte)(tmp >> count)
				: (tmp << count) | (byte)((tmp << count) >> 8));
	}

	/**
	 * Compares the key two bytes at a time, only at even offsets, so a match never starts halfway
	 * through a character. It returns the byte offset of the first match, or -1. With len 10 and
	 * keyLen 4, it tries offsets 0, 2, 4 and 6.
	 */
	public int synbufSearch(int offset, int len, byte[] key, int keyLen) {
		if (len < 1 || keyLen < 1 || len < keyLen || key.length < 2)
			return -1;
		int reg = len - keyLen + 1;
		for (int i = 0; i < reg; i += 2) {
			for (int j = 0; j < keyLen; j += 2) {
				if (G.synbuf[offset + i + j] != key[j])
					break;
				if (G.synbuf[offset + i + j + 1] != key[j + 1])
					break;
				if (j == keyLen - 2)
					return i;
			}
		}
		return -1;
	}
	/**
	 * Returns the even byte offset of the first pair 0x81 followed by 0x69 or 0x6d, or len when
	 * there is none.
	 */
	private int findClauseEnd(int offset, int len) {
		for (int i = 0; i < len; i += 2) {
			if ((G.synbuf[offset + i] & 0xff) == 0x81) {
				int second = G.synbuf[offset + i + 1] & 0xff;
				if (second == 0x69 || second == 0x6d)
					return i;
			}
		}
		return len;
	}
	/**
	 * Cuts the text at the first U+FF08, then at the first U+FF3B. Either character is kept when
	 * it stands at index 0.
	 */
	private String kCutStr(String str) {
		char c1 = (char)65288, c2 = 65339;
		int posn;
		int pos = str.indexOf(c1);
		if (pos > 0) {
			posn = pos > 0 ? pos : str.length();
			str = str.substring(0, posn);
		}
		pos = str.indexOf(c2);
		if (pos > 0) {
			posn = pos > 0 ? pos : str.length();
			str = str.substring(0, posn);
		}
		return str;
	}
	/**
	 * Keeps the leading run of characters of one kind: hiragana, katakana, CJK ideographs together
	 * with 々, or anything else. For example, three ideographs followed by hiragana give the first
	 * 3 characters.
	 */
	String wordLimit(String str) {
		int length = str.length(), len, i, prevType = 0;
		char c;
		for (i = 0; i < length; i++) {
			c = str.charAt(i);
			int curType;
			if (Character.UnicodeBlock.of(c) != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
				if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HIRAGANA)
					curType = 0;
				else if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.KATAKANA)
					curType = 1;
				else if (c == '々')
					curType = 2;
				else
					curType = 3;
			}
			else
				curType = 2;
			if (i > 0 && curType != prevType)
				break;
			prevType = curType;
		}
		// If the first character ends the run, i is at least 1; i is 0 only for an empty string,
		// which is returned as it is.
		len = i != 0 ? i : length;
		return str.substring(0, len);
	}
}
