/*
 * An Android activity for a notebook of dated headlines, each with a free-text body, held in the
 * parallel arrays hline and noteBuf and written back to one text file. onCreate copies a bundled
 * sample when the file is missing, note_read parses it, and listDsp builds the idx permutation
 * (storage order or date-sorted) and refills the Ladpt list. Row clicks load the entry at
 * idx[selpos] into the two editors, whose TextWatchers write changes back and set dirty. Delete
 * and save-on-close go through a yes/no dialog whose result arrives in onActivityResult. Saving
 * goes through note_write and getOutWr.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// 「手帖」読み込み＋メイン処理

public class Note extends Activity {

	/**
	 * Titles indexed by lvtype (0 to 3); the long-click handler cycles lvtype through exactly
	 * these four.
	 */
	String[] notetitle = { "手 帖", "手 帖 ［日付表示］", "手 帖 ［日付・昇順表示］",
			"手 帖 ［日付・降順表示］" };

	/**
	 * Relative name only; onCreate prefixes it with G.path[M.ti()] before any read or write.
	 */
	String fName = "/原稿作文手帖.ven";
	/**
	 * OK refuses to add entries once hlineCnt reaches this capacity.
	 */
	int hlineMax = 1000;
	String[] hline = new String[hlineMax];
	String[] noteBuf = new String[hlineMax];
	/**
	 * Maps display position to storage index: listDsp resets it to the identity and permutes it
	 * only in the sorted modes (lvtype 2 and 3).
	 */
	int[] idx = new int[hlineMax];
	int hlineCnt = 0;

	/**
	 * Appended to every body line, so bodies are held and saved with CRLF line ends.
	 */
	String Crlf = "\r\n";

	EditText headline;
	EditText note;
	TextView titl;
	ListView listView;
	InputMethodManager inputManager;
	/**
	 * Taken from the "Edit" intent extra; it chooses which of the two insertion paths Paste uses.
	 */
	boolean editf;
	Drawable bkcolor;
	int selcolor;
	/**
	 * Row currently painted with selcolor, so the next click can restore its background; getView
	 * sets it when it is still null.
	 */
	View selView = null;
	/**
	 * Set by every edit and cleared only by a successful note_write; Save and the dialog result
	 * read it afterwards to tell success from failure.
	 */
	boolean dirty = false;

	/**
	 * selpos is a display position (an index into idx, not into hline); lvtype is the list mode
	 * described above listDsp.
	 */
	int selpos, lvtype;
	static Activity activity;
	/**
	 * Descriptor opened by getOutWr for document-tree paths; note_write closes it and resets it to
	 * null after each write.
	 */
	private static ParcelFileDescriptor outPf;
	Ladpt adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (!G.stbd) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note);
		titl = (TextView) findViewById(R.id.Titl);
		listView = (ListView) findViewById(R.id.listV);
		adapter = new Ladpt(this, 0, new ArrayList<AppData>());

		inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		headline = (EditText) findViewById(R.id.Hdln);
		note = (EditText) findViewById(R.id.Note);

		activity = this;

		editf = getIntent().getBooleanExtra("Edit", false);
		selcolor = 0xff888888;

		bkcolor = getResources().getDrawable(R.drawable.backgradient);
		fName = G.path[M.ti()] + fName;

		// A missing or unreadable file is replaced by the raw sample before note_read runs, so the
		// first launch shows sample entries.
		if (!checkBeforeReadfile(fName)) {
			// 手帖ファイルがない場合、
			// raw/note_ven をサンプルとして複写しておく
			Resources r = getResources();

			String ss = null;
			try {
				InputStream in = r.openRawResource(R.raw.note_ven);
				byte[] b = new byte[in.available()];
				in.read(b);
				ss = new String(b);
				in.close();
				;
				C.l("" + ss.length());
			} catch (IOException e) {
			}

			try {
				C.l(activity + "\n" + fName);
				// A null stream means the file cannot be created; the activity then closes before
				// reading anything.
				OutputStream out = F.getOutSt(activity, fName);
				if (out == null) {
					M.Ctoast("手帖がｾｯﾄｱｯﾌﾟ\n出来ません。");
					finish();
					return;
				}
				FileOutputStream fo = (FileOutputStream) out;
				fo.write(ss.toString().getBytes());
				fo.close();

				M.mesgDB(activity,
						"手帖ファイルが存在しないので、\nサンプルを読込みました。");

			} catch (IOException e) {
				C.l("IOException");
			}
		}

		// Reading must happen before listDsp(true), which fills the editors from hline and noteBuf
		// at idx[selpos].
		note_read(fName);
		selpos = 0;
		lvtype = 0;
		titl.setText(notetitle[lvtype]);

		listDsp(true);

		// 「見出し」：クリック時、その「見出し」＋「記事」 を編集用に「反映」
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				selpos = pos;
				// pos is a display position, translated through idx; in the date modes the stored
				// six-character date prefix is shown with a space, e.g. "250301Memo" is shown as
				// "250301 Memo".
				String s = hline[idx[pos]];
				if (lvtype == 0) {
					headline.setText(s.substring(6));
				} else {
					headline.setText(s.substring(0, 6) + " " + s.substring(6));
				}
				note.setText(noteBuf[idx[pos]]);

				// Restores the previously highlighted row before painting the clicked one.
				selView.setBackgroundDrawable(bkcolor);
				view.setBackgroundColor(selcolor);
				selView = view;
			}
		});

		// 見出し：ロングクリック時、表示形式（タイトル）を順に切り替える
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int pos, long id) {

						// The storage index of the pressed row is kept so that, after the mode
						// change re-sorts idx, getIdx(k) points selpos back at the same entry.
						int k = idx[pos];
						if (lvtype < 3) {
							lvtype++;
						} else {
							lvtype = 0;
						}
						listDsp(false);
						titl.setText(notetitle[lvtype]);

						selView.setBackgroundDrawable(bkcolor);
						view.setBackgroundColor(selcolor);

						selpos = getIdx(k);
						selView = view;
						// The second call refills the editors in the new mode's format.
						listDsp(true);

						return true;
					}
				});

		// 入力可の編集用「見出し」
		headline.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// With no entries, selpos and idx hold no valid entry, so edits are ignored.
				if (hlineCnt < 1)
					return;
				String a = s.toString();
				// The stored entry is rebuilt in the editor's display format; setText calls from
				// listDsp and the click handler produce equal text and so change nothing.
				String b = hline[idx[selpos]]; // 現在の「見出し」
				String b1;
				if (lvtype == 0) {
					b1 = b.substring(6);
				} else {
					b1 = b.substring(0, 6) + " " + b.substring(6);
				}
				if (!a.equals(b1)) {
					int k = idx[selpos];
					if (lvtype == 0) {
						// Mode 0 keeps the stored date and replaces only the text after it.
						hline[idx[selpos]] = hline[idx[selpos]].substring(0, 6)
								+ a;
					} else {
						if (s.length() > 6) {
							// In the date modes the editor reads "yyMMdd text": the first six
							// characters become the stored date and index 6, the separating space,
							// is dropped, so editing the date changes the stored date.
							hline[idx[selpos]] = s.toString().substring(0, 6)
									+ s.toString().substring(7);
						} else {
							M.Ctoast("これ以上変更出来ません。\n日付表示を解除してください。");
						}
					}
					dirty = true;
					// A changed date can move the entry in a sorted mode, so selpos is re-located
					// through k.
					listDsp(false);
					selpos = getIdx(k);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// 入力可の 編集用「記事」
		note.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (hlineCnt < 1)
					return;
				String a = s.toString();

				String b = noteBuf[idx[selpos]]; // 現在の「記事」
				if (!a.equals(b)) {
					// A CRLF is appended to a body without a line end so that note_write, which
					// writes noteBuf verbatim, starts the next "。" headline on its own line.
					noteBuf[idx[selpos]] = a.endsWith("\n") ? a : a + Crlf; // ★改行補完
					dirty = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

	}

	// 「手帖」 「見出し」を表示、カレントを選択
	// lvtype:0...見出しのみ
	// lvtype:1...日付＋見出し
	// lvtype:2...日付±見出し（昇順ソート）
	// lvtype:3...日付±見出し（降順ソート）
	void listDsp(boolean reselect) {

		// hs holds each entry's six-character date prefix.
		String[] hs = new String[hlineMax];
		for (int i = 0; i < hlineCnt; ++i) {
			idx[i] = i;
			hs[i] = hline[i].substring(0, 6);
		}
		if (lvtype > 1) {
			int m, i = 0;
			// Bubble sort from the end of the list, moving idx along with hs: mode 2 swaps when
			// the later prefix is smaller (ascending) and mode 3 when it is larger (descending);
			// equal prefixes are never swapped, so ties keep storage order.
			while (i < hlineCnt - 1) {
				m = hlineCnt - 1;
				while (m > i) {
					boolean f = false;
					if (lvtype == 2) {
						if (hs[m].compareTo(hs[m - 1]) < 0)
							f = true;
					} else {
						if (hs[m].compareTo(hs[m - 1]) > 0)
							f = true;
					}
					if (f) {
						String t = hs[m];
						hs[m] = hs[m - 1];
						hs[m - 1] = t;

						int t1 = idx[m];
						idx[m] = idx[m - 1];
						idx[m - 1] = t1;
					}
					--m;
				}
				++i;
			}
		}
		// The adapter is cleared and refilled on each call; the date column is set only when
		// lvtype is above 0 and otherwise stays null.
		listView.setAdapter(adapter);
		adapter.clear();
		for (int i = 0; i < hlineCnt; i++) {
			String h = hline[idx[i]];
			AppData data = new AppData();
			data.setStr(h.substring(6));
			if (lvtype > 0) {
				data.setDate(h.substring(0, 6));
			}
			adapter.add(data);
		}

		// Filling the editors fires both TextWatchers, which see unchanged text.
		if (reselect) {
			// 選択中の見出し・記事を編集欄に表示
			if (hlineCnt > 0) {
				String s = hline[idx[selpos]];
				if (lvtype == 0) {
					headline.setText(s.substring(6));
				} else {
					headline.setText(s.substring(0, 6) + " " + s.substring(6));
				}

				note.setText(noteBuf[idx[selpos]]);
			} else {
				headline.setText("");
				note.setText("");
			}
		}
	}

	/**
	 * Linear search for the display position of storage index s; returns hlineCnt if s is not in
	 * idx.
	 */
	int getIdx(int s) {
		int i = 0;
		while (i < hlineCnt) {
			if (idx[i] == s)
				break;
			++i;
		}
		return i;
	}

	public void Hdln(View view) {
		dirty = true;
	}

	// 「見出し」追加
	public void OK(View view) {
		if (hlineCnt >= hlineMax) {
			M.Ctoast("これ以上追加出来ません。");
			return;
		}
		// The new entry is inserted before the selected entry in storage order: entries from
		// origin to the end shift up one slot.
		int origin = idx[selpos];
		for (int j = hlineCnt - 1; j >= origin; --j) {
			hline[j + 1] = hline[j];
			noteBuf[j + 1] = noteBuf[j];
		}
		++hlineCnt;

		Time t = new Time();
		t.setToNow();
		// Date prefix of two-digit year, month (Time.month is zero-based, hence +1) and day, then
		// a space, making seven characters.
		hline[origin] = String.format("%02d%02d%02d ", t.year % 100,
				t.month + 1, t.monthDay);

		listDsp(false);
		// In mode 1 the display order matches storage order, so selpos already points at origin;
		// only the sorted modes must re-locate it.
		switch (lvtype) {
		case 0:
			headline.setText("");
			headline.setHint("見出しを入力");
			break;
		default:
			if (lvtype > 1) {
				// 追加した見出しを選択
				selpos = getIdx(origin);
			}
			headline.setText(hline[origin]);
			// Places the cursor after the seven-character date-and-space prefix.
			headline.setSelection(7);
		}

		if (G.kb)
			inputManager.showSoftInput(headline, InputMethodManager.SHOW_IMPLICIT);

		// 本文
		noteBuf[origin] = "";
		note.setText("");
		note.setHint("記事を入力");

		dirty = true;
	}

	/**
	 * Only asks; the deletion runs in onActivityResult for dialog number 0.
	 */
	public void Del(View view) {
		String h = hline[idx[selpos]];
		M.yesNoDB(activity, 0, "「" + h + "」\nを削除しますか？");
	}

	// ★記事の1行目をカーソル位置に貼り付け
	public void Paste(View view) {
		// 記事の最初の行を切りだす
		String hon = noteBuf[idx[selpos]];
		// Only the first line of the body, up to its first CR or LF, is pasted.
		int ix = hon.indexOf("\r");
		if (ix > -1) {
			hon = hon.substring(0, ix);
		}
		ix = hon.indexOf("\n");
		if (ix > -1) {
			hon = hon.substring(0, ix);
		}
		C.l(editf + " " + hon);

		// Without the Edit extra, the line is inserted into M.tbf() at G.tpt[G.v] and the related
		// G and Dsp fields are updated; otherwise it is spliced into G.exed's text at G.ecurs.
		// cpend marks the last pasted character, e.g. start 10 and a 4-character line give 13.
		if (!editf) {
			M.tbf().insert(G.tpt[G.v], hon);

			G.tsz[M.ti()] = M.tbf().length();
			G.cpp = G.tpt[G.v];

			Dsp.cpend = G.cpp + hon.length() - 1;
			Dsp.cpPsf[G.v] = true;
			G.ud[M.ti()] = true;
			Dsp.pageDsp();
		} else {
			G.cpp = G.ecurs;
			ExEditText.cpend = G.cpp + hon.length() - 1;
			ExEditText.pastef = true;
			String a = G.exed.getText().toString();
			try {
				String b1 = a.substring(0, G.ecurs);
				String b2 = a.substring(G.ecurs);
				a = b1 + hon + b2;
			} catch (Exception err) {
				return;
			}
			G.exed.setText(a);
		}

		// Close asks whether to save if the notebook has unsaved changes.
		Close(null);
	}

	public void Up(View view) {
		// In modes 0 and 1 idx is the identity, so selpos can index hline and noteBuf directly;
		// the sorted modes would break that.
		if (lvtype > 1) {
			M.Ctoast("見出しが昇順／降順の\n整列中は移動出来ません。");
			return;
		}

		// Swaps the entry with the one above and moves the selection with it.
		if (selpos > 0) {
			String h = hline[selpos];
			String b = noteBuf[selpos];
			hline[selpos] = hline[selpos - 1];
			noteBuf[selpos] = noteBuf[selpos - 1];

			--selpos;
			hline[selpos] = h;
			noteBuf[selpos] = b;
			listDsp(false);

			dirty = true;
		}
	}

	public void Dw(View view) {
		if (lvtype > 1) {
			M.Ctoast("見出しが昇順／降順の\n整列中は移動出来ません。");
			return;
		}

		// Swaps the entry with the one below and moves the selection with it.
		if (selpos < hlineCnt - 1) {
			String h = hline[selpos];
			String b = noteBuf[selpos];
			hline[selpos] = hline[selpos + 1];
			noteBuf[selpos] = noteBuf[selpos + 1];

			++selpos;
			hline[selpos] = h;
			noteBuf[selpos] = b;
			listDsp(false);

			dirty = true;
		}
	}

	public void Help(View view) {
		Intent inte = new Intent();
		G.pack = getPackageName();
		// Starts the Help activity by class name and passes this class's name so it can choose
		// what to show.
		inte.setClassName(G.pack, G.pack + ".Help");
		inte.putExtra("ClassName", getClass().getName());
		startActivity(inte);
	}

	public void Save(View view) {
		if (dirty) {
			// note_write clears dirty only when the whole file was written, so dirty still being
			// set means the save failed and the activity stays open.
			note_write(fName);
			if (dirty) {
				M.Ctoast("手帖を保存出来ませんでした。");
				return;
			}
			M.Ctoast("手帖を保存しました。");
		}
		finish();
	}

	public void Close(View view) {
		if (dirty) {
			// Dialog number 1; onActivityResult saves on OK and discards on cancel.
			M.yesNoDB(activity, 1, "手帖が変更されています。\n保存しますか？");
		} else {
			finish();
		}
	}

	// 戻るキー押下時、変更があれば保存を確認する
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed while there are unsaved changes, so the activity closes only
		// through the save dialog.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (dirty) {
					M.yesNoDB(activity, 1,
							"手帖が変更されています。\n保存しますか？");
					return true;
				}
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == R.integer.YESNO_REQUEST) {
			if (resultCode == RESULT_OK) {
				// YesNoDialog処理
				int num = data.getIntExtra("Num", -1);
				switch (num) {
				case 0:
					// 削除
					if (hlineCnt < 1)
						break;
					// Later storage entries shift down over entry k; selpos stays put unless it
					// was the last row. E.g. with 3 entries and selpos 2, hlineCnt becomes 2,
					// equals m, and selpos becomes 1.
					int m, k = idx[selpos];
					String h = hline[k];
					if (k < hlineCnt - 1) {
						while (k < hlineCnt - 1) {
							hline[k] = hline[k + 1];
							noteBuf[k] = noteBuf[k + 1];
							++k;
						}
					}
					--hlineCnt;

					m = selpos;
					if (m > 0) {
						if (m == hlineCnt) {
							// 最後尾だったので -1 する
							--m;
						}
					}
					selpos = m;

					listDsp(true);
					dirty = true;
					M.Ctoast("「" + h + "」\nを削除しました。");
					break;
				case 1:
					// 保存
					note_write(fName);
					if (dirty) {
						M.Ctoast("手帖を保存出来ませんでした。");
						break;
					}
					M.Ctoast("手帖を保存しました。");
					finish();
					break;
				}
			} else if (resultCode == RESULT_CANCELED) {
				// YesNoDialog処理
				if (data != null) {
					// Cancelling the save dialog discards the edits and closes.
					int num = data.getIntExtra("Num", -1);
					switch (num) {
					case 1:
						// 非保存
						M.Ctoast("手帖を保存しませんでした。");
						finish();
						break;
					}
				}

			}
		}
	}

	private static boolean checkBeforeReadfile(String fileName) {
		File file = new File(fileName);
		// True only for an existing, readable, regular file.
		return (file.exists() && file.isFile() && file.canRead());
	}

	// ★「手帖」（見出し・記事・日時）の読込み
	public void note_read(String fName) {
		File f = new File(fName);
		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			int i = 0;
			// The first line is a title and is skipped; note_write writes its own title line in
			// its place.
			br.readLine(); // 最初の行は読み込まない（題名）
			String st = br.readLine();
			while (st != null) {

				if (st.length() > 0) {
					// 「。」で始まる行は見出し（日付＋見出し）
					if (st.charAt(0) == '。') {
						hline[i] = st.substring(1);
						noteBuf[i] = "";
						++i;
					} else if (i > 0) {
						noteBuf[i - 1] += st + Crlf; // 本文
					}
				} else {
					if (i > 0)
						noteBuf[i - 1] += Crlf;
				}
				st = br.readLine();
			}
			// Entries are counted only when the whole file has been read; on an exception hlineCnt
			// stays at its previous value.
			hlineCnt = i;
			br.close();
		} catch (FileNotFoundException e) {
			C.l("FileNotFoundException");
		} catch (IOException e) {
			C.l("IOException");
		}
	}

	// ★「手帖」を書き込む（見出し・記事・日付）
	// 見出しの後に記事内容が付き、それが終れば次の見出しが付いている
	public void note_write(String fName) {
		try {
			File f = new File(fName);
			// A null writer returns early and leaves dirty set, which callers report as a failed
			// save.
			FileWriter fw = getOutWr(fName);
			if (fw == null)
				return;

			fw.write("3.8 原稿作文手帖" + Crlf);
			// Entries are written in storage order, not display order, and each body is written as
			// stored, relying on its CRLF ending to keep the next "。" line separate.
			for (int i = 0; i < hlineCnt; ++i) {
				fw.write("。" + hline[i] + Crlf);
				fw.write(noteBuf[i]);
			}
			fw.close();
			if (outPf != null)
				outPf.close();
			// Reached only when every write and close succeeded.
			dirty = false;
		} catch (FileNotFoundException e) {
			C.l("FileNotFoundException");
		} catch (IOException e) {
			C.l("IOException");
		} finally {
			// The descriptor is closed and cleared on every path, success or exception.
			try {
				if (outPf != null)
					outPf.close();
			} catch (IOException e) {
			}
			outPf = null;
		}
	}
	
	public static FileWriter getOutWr(String fPath) {
		// The root kind from Fsel2Pane.getRoot selects the writer: 0 is a plain file, 1 is a
		// document opened through the content resolver, which below KitKat falls back to 0, and 2
		// is refused with a message; any other value returns null.
		int root = Fsel2Pane.getRoot(fPath);
		FileWriter wr = null;
		try {
			if (root==1 && Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
				root = 0;
			}
			switch (root) {
				case 0: {
					wr = new FileWriter(fPath);
				} break;
				case 1: {
					// Android after KitKat（Api 19）
					C.l(fPath);
					DocumentFile fi = Sd.getDocFile(activity, fPath, false);
					C.l(""+fi);
					if (fi == null) return null;
					Uri uri = fi.getUri();
					// Opened in "wt" mode through the content resolver. Any exception in this
					// method is swallowed and null is returned, and note_write then saves nothing.
					ParcelFileDescriptor pf =activity.getContentResolver().openFileDescriptor(uri,"wt");
					wr = new FileWriter(pf.getFileDescriptor());
					outPf = pf;
				} break;
				case 2: {
					// 共有フォルダには保存不可
					M.Ctoast("「手帖」は共有ﾌｫﾙﾀﾞに\nは保存出来ません。");
				} break;
			}
		} catch (Exception e) {
		}
		return wr;
	}

	// 手帖（見出し＋記事）の個数と各処理（実体）
	public class Ladpt extends ArrayAdapter<AppData> {
		/**
		 * Holds the same list passed to the superclass, so clear and add through the adapter
		 * change what getCount and getItem read.
		 */
		private List<AppData> appList = null;

		public Ladpt(Context context, int textViewResourceId,
				List<AppData> objects) {
			super(context, textViewResourceId, objects);
			this.appList = objects;
		}

		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public AppData getItem(int position) {
			return appList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// New rows are inflated once and given a ViewHolder; recycled rows reuse the holder
			// kept in their tag.
			if (null == view) {
				LayoutInflater layoutInflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.ntitem, null);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.str = (TextView) view.findViewById(R.id.Str);
				viewHolder.date = (TextView) view.findViewById(R.id.Date);
				view.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			AppData data = (AppData) getItem(position);
			holder.str.setText(data.getStr());
			holder.date.setText(data.getDate());
			// The row at the display position selpos is highlighted, and the first such row
			// becomes selView if none was recorded.
			if (position == selpos) {
				view.setBackgroundColor(selcolor);
				if (selView == null)
					selView = view;
			} else {
				view.setBackgroundDrawable(bkcolor);
			}
			return view;
		}

		private class ViewHolder {
			TextView str;
			TextView date;
		}
	}

	/**
	 * One list row: the headline text and the date prefix, which stays null in mode 0.
	 */
	public class AppData {
		private String str = null;
		private String date = null;

		public String getStr() {
			return str;
		}

		public void setStr(String str) {
			this.str = str;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}
	}
}
