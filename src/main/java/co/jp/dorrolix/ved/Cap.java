/*
 * Opens a copy, cut and paste screen for a selection in the M.tbf() buffer or in the G.exed
 * editor, with the "Copy" and "Edit" intent extras from onCreate choosing the mode. In copy mode
 * it loads the range G.cpp..cpend and offers these actions: copy it to the clipboard and an
 * 80-entry history, cut it, add ruby, send it as a search word, or open a row-format panel. In
 * paste mode it shows clipboard or history text and inserts it at the cursor. Edits to M.tbf()
 * also shift the stored rows and columns of index entries, tags and row info so they still match
 * the text. Static fields carry the selection's counts and row range from onCreate and Syn to Rset
 * and Rdel.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

public class Cap extends Activity {
	/**
	 * Holds G.Vfpg as it was at onCreate; onDestroy compares the checkbox with it so
	 * Fft().spkDetect is called only when the box was toggled.
	 */
	static boolean speakerSaved;
	String clipText, exedText;
	CharSequence clipContent;
	ClipboardManager clipboardManager;
	RadioGroup radioGroup;
	RadioButton[] radioButtons = new RadioButton[4];
	CheckBox speakerCheck;
	private Button cutButton, copyButton, auxButton, synButton, searchButton, logButton;
	private EditText textInput;
	private EditText rubyInput;
	private TextView titleView, rubyInfo;
	LinearLayout rubyLayout, buttonLayout, rowLayout;
	boolean copyMode, editMode, clipRead;
	/**
	 * These are static, so they outlive this instance. charCount and rowCount come from the
	 * selection in onCreate, and pasteLen comes from the clipboard or the text field.
	 */
	static int charCount, rowCount, pasteLen;
	/**
	 * rowPoints holds the pair from M.getRowPnt, with the row at index 0 and the column at index
	 * 1. topRow and endRow are zero-based rows set by Syn and walked inclusively by Rset and Rdel.
	 */
	static int[] rowPoints;
	static int topRow, endRow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is added before super.onCreate and setContentView.
		if (!G.stbd){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
		// With an empty M.tbf() the screen closes at once; the return skips setContentView and
		// everything after it.
		if (M.tbf().length() < 1) {
			finish();
			return;
		}
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		setContentView(R.layout.cap);

		titleView = findViewById(R.id.Titl);
		textInput = findViewById(R.id.Str);
		logButton = findViewById(R.id.Log);
		cutButton = findViewById(R.id.Cut);
		copyButton = findViewById(R.id.Copy);
		synButton = findViewById(R.id.Syn);
		searchButton = findViewById(R.id.Serc);
		auxButton = findViewById(R.id.Aux);
		rubyLayout = findViewById(R.id.Ruby);
		rubyInput = findViewById(R.id.RbStr);
		rubyInfo=findViewById(R.id.RbInf);
		buttonLayout = findViewById(R.id.CapBtn);
		rowLayout = findViewById(R.id.RowMult);

		radioGroup = findViewById(R.id.VrdGrp3);
		// The buttons are found by the names Vrd30 to Vrd33, so radioButtons[i] matches option i
		// of G.ShPg.
		for (int i = 0; i < 4; i++) {
			int id = getResources().getIdentifier("Vrd3" + i, "id", G.pack);
			radioButtons[i] = findViewById(id);
		}

		speakerCheck = findViewById(R.id.Vpg);
		speakerCheck.setChecked(G.Vfpg);
		speakerSaved = G.Vfpg;

		Intent intent = getIntent();
		copyMode = intent.getBooleanExtra("Copy", false);
		editMode = intent.getBooleanExtra("Edit", false);
		// Hides the soft keyboard of G.exed while this screen is up.
		if (editMode)
			G.ime.hideSoftInputFromWindow(G.exed.getWindowToken(), 0);
		if (copyMode) {  // 「コピー」・「切り取り」
			logButton.setVisibility(View.GONE);
			auxButton.setText("ルビを付ける");
			auxButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			if (editMode) {
				searchButton.setVisibility(View.GONE);
				exedText = G.exed.getText().toString();
				// cpend must point inside the edit text; otherwise onCreate returns and the text
				// field stays empty.
				if (ExEditText.cpend < exedText.length() && ExEditText.cpend >= 0) {
					// A 0x1a character at cpend is left out by moving cpend back one.
					if (exedText.charAt(ExEditText.cpend) == 0x1a)
						ExEditText.cpend--;
					try {
						// cpend is the last selected index, inclusive, hence + 1. For example,
						// G.cpp 3 and cpend 5 take three characters.
						clipText = exedText.substring(G.cpp, ExEditText.cpend + 1);
					} catch (Exception e) {
						clipText = "文字列取得エラー。\nもう一度やり直してください。";
						showClipError();
						return;
					}
				} else
					return;
			} else {
				if (M.tbf().charAt(Dsp.cpend) == 0x1a)
					Dsp.cpend--;
				try {
					clipText = M.tbf().substring(G.cpp, Dsp.cpend + 1);
				} catch (Exception e) {
					clipText = "文字列取得エラー。\nもう一度やり直してください。";
					showClipError();
					return;
				}
			}
			textInput.setText(clipText);
			charCount = clipText.length();
			titleView.setText("コピｰ・切取り　選択文字数:" + charCount);
			// Counts newline characters; "a\nb\nc" gives 2. Any newline makes Syn open the row
			// panel instead of the Syn activity.
			rowCount = 0;
			for (char i : clipText.toCharArray())
				if (i == '\n')
					rowCount++;
			if (rowCount > 0) {
				if (!editMode) //編集画面側から行書式操作はできない
					synButton.setText("複数行書式操作");
				else
					synButton.setVisibility(View.GONE);
			}
		} else { //「貼付」
			if (!editMode) {
				findViewById(R.id.Line).setVisibility(View.VISIBLE);
				radioGroup.setVisibility(View.VISIBLE);
				speakerCheck.setVisibility(View.VISIBLE);
			}
			cutButton.setVisibility(View.GONE);
			synButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			// A missing clipboard service or null text is treated as an empty clipboard.
			if (clipboardManager != null && clipboardManager.getText() != null)
				clipContent = clipboardManager.getText();
			else
				clipContent = "";
			pasteLen = clipContent.length();
			C.l(pasteLen + "");
			if (pasteLen > 0)
				copyButton.setText(" 貼 付 ");
			else {
				clipContent = "クリップボードは空です。";
				copyButton.setVisibility(View.GONE); //貼付アイコンを出さない
			}
			textInput.setText(clipContent);
			logButton.setText("ｺﾋﾟｰ履歴選択 " + G.Cpcnt);
			titleView.setText("貼付け　ボード内文字数:" + pasteLen);
			// G.ShPg picks which of the four buttons starts checked; onDestroy writes the choice
			// back.
			radioButtons[G.ShPg].setChecked(true);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		C.l("Build.VERSION.SDK_INT：" + Build.VERSION.SDK_INT);
		// From API 29 the clipboard can be read only while this window has focus, so the text read
		// in onCreate is read again once focus is gained.
		// Only the first focus reads it, so an entry picked from the history or edited stays.
		if (!copyMode && !clipRead && Build.VERSION.SDK_INT >= 29 && hasFocus) { //貼付モード
			clipRead = true;
			if (clipboardManager != null && clipboardManager.getText() != null) { //API29以降から
				ClipData clip = clipboardManager.getPrimaryClip(); // 最新のクリップデータを取得
				// Only the first item of the primary clip is used.
				if (clip != null && clip.getItemAt(0).getText() != null) {
					clipContent = clip.getItemAt(0).getText().toString();
					pasteLen = clipContent.length();
					C.l(pasteLen + " " + clipContent);
					// An empty clip leaves the text and buttons from onCreate unchanged.
					if (pasteLen > 0) {
						textInput.setText(clipContent);
						copyButton.setVisibility(View.VISIBLE);
						copyButton.setText(" 貼 付 ");
						titleView.setText("貼付け　ボード内文字数:" + pasteLen);
					}
				}
			}
		}
	}

	/**
	 * In copy mode it swaps the buttons for the ruby panel and warns if the selection already
	 * contains G.rb[0]. In paste mode it starts EnvSize and finishes this screen straight away.
	 */
	public void Aux(@SuppressWarnings("unused") View v) {
		if (copyMode) {
			copyButton.setVisibility(View.GONE);
			cutButton.setVisibility(View.GONE);
			synButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			auxButton.setVisibility(View.GONE);
			rubyLayout.setVisibility(View.VISIBLE);
			titleView.setText("ルビ対象文字数:" + charCount);
			rubyInput.setNextFocusDownId(R.id.RbStr);
			rubyInput.requestFocus();
            if(clipText.indexOf(G.rb[0])>-1) {
                rubyInfo.setVisibility(View.VISIBLE);
                rubyInfo.setText("ここには既にルビが付いています。\n先に編集画面で"
                        + G.rb[0] + "…" + G.rb[1] + "を削除し、存れば、対象語先頭記号｜も削除してください。");
            }
		} else {//貼付
			Intent intent = new Intent();
			intent.setClassName(G.pack, G.pack + ".EnvSize");
			startActivityForResult(intent, R.integer.ENV_REQUEST);
			finish();
		}
	}

	/**
	 * Wraps the typed reading in G.rb[0] and G.rb[1] and inserts it just after the selection. '｜'
	 * is put before the selection when chrCheck cannot tell it apart from the preceding character.
	 * An empty reading only shows a toast.
	 */
	public void RbSet(@SuppressWarnings("unused")View v) {
		@SuppressWarnings("SpellCheckingInspection")
        String rbt, rubi = rubyInput.getText().toString();
		if (rubi.length() < 1) {
			M.Ctoast("ルビ(ﾌﾘｶﾞﾅ)を\n入力してください。");
			return;
		}
		rbt = G.rb[0] + rubi + G.rb[1];
		if (!editMode) {
			boolean isZenkaku, hitBrk;
			isZenkaku = chrCheck(M.tbf().charAt(G.cpp));   //選択範囲先頭一文字目の字種
			// At index 0 there is no preceding character, so hitBrk takes the opposite class and
			// counts as a break.
			hitBrk = !isZenkaku;
			if (G.cpp > 0) {
				hitBrk = chrCheck(M.tbf().charAt(G.cpp - 1));   //選択範囲先頭一文字前の字種
			}
			C.l(hitBrk + " " + isZenkaku);
			int ep = Dsp.cpend + 1;
			// If the preceding class differs, '｜' is still added when any selected character
			// differs from the first. After "な", the selection "漢字" gets no bar, but "漢じ" does.
			if (hitBrk != isZenkaku) { //超お手軽判定法
				for (int i = G.cpp; i < ep; i++) {
					C.l(i + " " + M.tbf().charAt(i) + " " + chrCheck(M.tbf().charAt(i)));
					if (isZenkaku != chrCheck(M.tbf().charAt(i))) {
						M.tbf().insert(G.cpp, '｜');
						ep++; // 挿入した記号の分だけルビ挿入位置をずらす
						break;
					}
				}
			} else {
				// The selection starts with the same class as the character before it, so '｜'
				// always marks where the base starts.
				M.tbf().insert(G.cpp, '｜');
				ep++;
			}
			// ep is the index just past the selection, moved one further if '｜' was inserted, so
			// the ruby lands after the last selected character.
			M.tbf().insert(ep, rbt);
			G.tsz[M.ti()] = M.tbf().length();
			G.ud[M.ti()]=true;
			Dsp.pageDsp();
		} else {
			String s=G.exed.getText().toString();
			// In the edit screen the bar depends only on the preceding character; the selection
			// itself is not scanned, and at index 0 no bar is added.
			boolean isZenkaku = chrCheck(s.charAt(G.cpp));
			String ilmk="";
			if (G.cpp > 0) { //選択範囲先頭一文字目の字種
				if (chrCheck(s.charAt(G.cpp - 1)) == isZenkaku) ilmk="｜";   //選択範囲先頭一文字前の字種
			}
			int ep = ExEditText.cpend + 1;
			try {
				 // An index outside the text throws, and the method returns without touching
				 // G.exed or closing.
				 s=s.substring(0, G.cpp) + ilmk + s.substring(G.cpp, ep) + rbt + s.substring(ep);
			}
			catch (Exception e){
				return;
			}
			G.exed.setText(s);
		}
		Close(null);
	}

	/**
	 * Opens the history list only when G.Cpcnt > 0; the pick returns through onActivityResult
	 * under LOG_REQUEST.
	 */
	public void Log(@SuppressWarnings("unused") View v) {
		if(G.Cpcnt>0) {
			Intent intent = new Intent();
			intent.setClassName(G.pack, G.pack + ".CmLog"); // 履歴選択へ移行
			intent.putExtra("Mode", 0);
			startActivityForResult(intent, R.integer.LOG_REQUEST);
		} else
			M.Ctoast("履歴は在りません。");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == R.integer.LOG_REQUEST) {
			if (resultCode == RESULT_OK) {
				int pos = intent.getIntExtra("Pos", 0);
				// pos counts back from the newest entry, so with G.Cpcnt 5 a pos of 0 reads
				// G.Cplg[4].
				textInput.setText(G.Cplg[G.Cpcnt-pos-1]);
				textInput.setVisibility(View.GONE);
				textInput.setVisibility(View.VISIBLE);
				logButton.setText("ｺﾋﾟｰ履歴選択 " + (pos + 1) + "/" + G.Cpcnt);
				copyButton.setText(" 貼 付 ");
				copyButton.setVisibility(View.VISIBLE);
			} else {
				logButton.setText("ｺﾋﾟｰ履歴選択 " + G.Cpcnt);
			}
		}
	}

	public void Copy(@SuppressWarnings("unused") View v) {
		if (copyMode) { // コピーモード
			clipText = textInput.getText().toString();
			clipboardManager.setText(clipText);
			//ここで「コピー」を実行。貼付は実際に実行した時に。
			if (G.Cpcnt >= 80) {
				// 履歴が一杯なら古い順に一件ずつ詰める
				for (int j = 1; j < 80; j++) {
					// When 80 entries are stored, slots 1 to 79 shift down one and slot 0 is
					// dropped. The count becomes 79, so the new entry fills slot 79 and the count
					// returns to 80.
					G.Cpdt[j-1] = G.Cpdt[j];
					G.Cplg[j-1] = G.Cplg[j];
				}
				G.Cpcnt=79;
			}
			Time time = new Time();
			time.setToNow();
			Calendar c = Calendar.getInstance();
			String[] wk_str = new String[]{"日", "月", "火", "水", "木", "金", "土"};
			// Time.month is zero-based, hence + 1. DAY_OF_WEEK runs from 1 for Sunday to 7, so
			// minus one indexes wk_str from "日". The result reads like "3/7(火) 9:05".
			G.Cpdt[G.Cpcnt] = String.format("%d/%d(%s) %d:%02d", time.month + 1, time.monthDay, wk_str[c.get(Calendar.DAY_OF_WEEK) - 1], time.hour, time.minute);
			G.Cplg[G.Cpcnt++] = clipText;
		} else { //貼付
			// Unless G.free is set, every paste raises G.Cpcnts, and the paste that takes it above
			// 5 shows the message and returns without pasting.
			if(!G.free && ++G.Cpcnts > 5 ) { //シェアウェア対応
				Activity c=this;
					M.mesgDB(c,"試用中の貼付回数は 5 に制限されています。" +
							"\n再起動してご使用ください。" +
							"\n\n起動画面の『制限解除Key購入』ﾎﾞﾀﾝからご購入して頂きますと「保存文字数制限」を始め、全ての機能制限は解除されます。");
				return;
			}
			// The text comes from the field, so edited or history text is what gets pasted.
			clipContent = textInput.getText(); //貼付先Viewへ挿入
			pasteLen = clipContent.length();
			if (!editMode) {
				M.tbf().insert(G.tpt[G.v], clipContent); //tptへ挿入
				G.tsz[M.ti()] = M.tbf().length(); //保存サイズ再設定
				// The selection then covers the pasted text; 4 characters pasted at 10 give 10 to
				// 13.
				G.cpp = G.tpt[G.v]; //貼付箇所(P)へ移動
				Dsp.cpend = G.cpp + pasteLen - 1;
				Dsp.cpPsf[G.v] = true;
				G.ud[M.ti()] = true;
				//以下、書式関連
				rowPoints = M.getRowPnt(M.tbf(), G.tpt[G.v]);
				// Row and column are read at the insertion point and at its end, after inserting,
				// so rowAdd is the number of rows the paste adds.
				int srcRow = rowPoints[0];  //貼付迄の挿入箇所から行数と列数の把握
				int srcPnt = rowPoints[1];
				rowPoints = M.getRowPnt(M.tbf(), G.tpt[G.v] + pasteLen);
				int rowAdd = rowPoints[0] - srcRow;  //行追加数

				if (rowAdd > 0) {   //新行挿入
					//指標
					for (int t = 0; t < Idx.idxCnt[M.ti()]; t++) { //指標 x rowAdd
						int r = Idx.getRow(t);
						// Only entries below the paste row move; an entry on the paste row stays.
						if (r > srcRow) { //元の貼付行よりも大きけれ
							r += rowAdd;
							// Index rows are kept as two bytes, high then low; row 300 is stored
							// as 1 and 44.
							Idx.idxBuf[M.ti()][t][0] = (byte) (r >> 8);
							Idx.idxBuf[M.ti()][t][1] = (byte) (r & 0xff);
							G.udEx[M.ti()] = true;                                }
					}
					//タグ
					for (int t = 0; t < Dsp.tagCnt[M.ti()]; t++) {
						// For example, "ab\ncd" pasted at row 3, column 5 ends at row 4, column 2.
						// A tag at row 3, column 7 becomes row 4, column 4, while one at column 5
						// or earlier stays.
						if (Dsp.tagR[M.ti()][t] >= srcRow) { //元の貼付行よりも大きいなら
							boolean judge = true; //行書き換え判定用
							if (Dsp.tagR[M.ti()][t] == srcRow) { //同じ行にあるなら
								if (Dsp.tagP[M.ti()][t] > srcPnt) { //かつ元の貼付け箇所よりも大きいなら
									Dsp.tagP[M.ti()][t] += rowPoints[1] - srcPnt;
									G.udEx[M.ti()] = true;
								} else
									judge = false; //書き換え対象が貼付け箇所以前な場合
							}
							if (judge) {
								Dsp.tagR[M.ti()][t] += rowAdd; //行増分追加
								G.udEx[M.ti()] = true;
							}
						}
					}

					//行情報
					for (int t = 0; t < Dsp.rinfC[M.ti()]; t++) {
						int c = Dsp.rinfR[M.ti()][t]; //読込み
						if (c > srcRow) { //元の貼付け行よりも大きけれ
							Dsp.rinfR[M.ti()][t] = c += rowAdd;
							G.udEx[M.ti()] = true;                                }
					}
				} else { //同段落内編集で貼付所タグ位置修正
					// Pasting "xy" at column 5 ends at column 7, so a tag at column 8 moves to 10.
					for (int t = 0; t < Dsp.tagCnt[M.ti()]; t++) {
						if (Dsp.tagR[M.ti()][t] == srcRow) { //同じ行内なら
							if (Dsp.tagP[M.ti()][t] > srcPnt) { //かつ貼付け箇所よりも大きけれ
								Dsp.tagP[M.ti()][t] += rowPoints[1] - srcPnt;
								G.udEx[M.ti()] = true;
							}
						}
					}
				}
			} else { //編集画面でのペースト
				G.cpp = G.ecurs;
				ExEditText.cpend = G.cpp + clipContent.length() - 1;
				ExEditText.pastef = true;
				exedText = G.exed.getText().toString();
				try {
					exedText = exedText.substring(0, G.ecurs) + clipContent + exedText.substring(G.ecurs);
				}
				catch (Exception e){
					return;
				}
				G.exed.setText(exedText);
			}
		}
		finish();
	}

	/**
	 * Puts clipText on the clipboard, then removes G.cpp..cpend from M.tbf() or the edit text.
	 * Stored rows and columns are shifted the opposite way to Copy. No history entry is added.
	 */
	public void Cut(@SuppressWarnings("unused") View v) {
		clipboardManager.setText(clipText);
		if (!editMode) {
			int srcRow, srcPnt;
			rowPoints = M.getRowPnt(M.tbf(), G.cpp); //選択開始点の行数と列数の把握
			srcRow = rowPoints[0];
			srcPnt = rowPoints[1];

			// The end is measured before removing, so both positions refer to the text that still
			// holds the selection.
			rowPoints = M.getRowPnt(M.tbf(), Dsp.cpend + 1); //取込み終り
			try {
				// An out-of-range replace throws; the drag flag is cleared and the screen stays
				// open.
				M.tbf().replace(G.cpp, Dsp.cpend + 1, "");
			} catch (Exception e) {
				Dsp.cpDrg[G.v] = false;
				return;
			}
			G.tsz[M.ti()] = M.tbf().length(); //保存サイズ再設定
			G.ud[M.ti()] = true;

			//以下、書式関連
			int rowCut = rowPoints[0] - srcRow;
			// Index entries and row info below srcRow move up by rowCut.
			if (rowCut > 0) { //行削除
				for (int t = 0; t < Idx.idxCnt[M.ti()]; t++) { //指標
					int r = Idx.getRow(t);
					if (r > srcRow) {
						r -= rowCut;
						Idx.idxBuf[M.ti()][t][0] = (byte) (r >> 8);
						Idx.idxBuf[M.ti()][t][1] = (byte) (r & 0xff);
						G.udEx[M.ti()] = true;
					}
				}
				for (int t = 0; t < Dsp.tagCnt[M.ti()]; t++) { //タグ
					// Cutting from row 2, column 4 to row 3, column 6 joins the rest onto row 2. A
					// tag at row 3, column 9 becomes row 2, column 7; one before column 6 on row 3
					// is left alone.
					if (Dsp.tagR[M.ti()][t] >= rowPoints[0]) { //切取り終り行以降なら
						boolean judge = true;
						if (Dsp.tagR[M.ti()][t] == rowPoints[0]) { //同じ行にあるなら
							if (Dsp.tagP[M.ti()][t] >= rowPoints[1]) { //かつ切取り終り箇所以降なら
								Dsp.tagP[M.ti()][t] -= rowPoints[1] - srcPnt;
								G.udEx[M.ti()] = true;
							} else
								judge = false;
						}
						if (judge) {
							Dsp.tagR[M.ti()][t] -= rowCut; //行減分
							G.udEx[M.ti()] = true;
						}
					}
				}
				for (int t = 0; t < Dsp.rinfC[M.ti()]; t++) { //行情報
					int c = Dsp.rinfR[M.ti()][t];
					if (c > srcRow) { //元の切取り行よりも大きけれ
						Dsp.rinfR[M.ti()][t] = c -= rowCut;
						G.udEx[M.ti()] = true;                                }
				}
			} else { //同段落内編集
				for (int t = 0; t < Dsp.tagCnt[M.ti()]; t++) { //タグ
					if (Dsp.tagR[M.ti()][t] == rowPoints[0]) { //同じ行内なら
						if (Dsp.tagP[M.ti()][t] >= rowPoints[1]) { //かつ切取り終り箇所以降なら
							Dsp.tagP[M.ti()][t] -= rowPoints[1] - srcPnt;
							G.udEx[M.ti()] = true;
						}
					}
				}
			}
			Dsp.cpDrg[G.v] = false;
		} else { //編集画面からのCut
			try {
				// Cuts from exedText as read in onCreate, not from the current field.
				exedText = exedText.substring(0, G.cpp) + exedText.substring(ExEditText.cpend + 1);
			}
			catch (Exception e){
				ExEditText.cpdrag=false;
				return;
			}
			G.exed.setText(exedText);
			ExEditText.cpdrag = false;
		}
		finish();
	}

	// 同音
	public void Syn(@SuppressWarnings("unused") View v) {
		// With no newline, the field text goes to the Syn activity. Otherwise the text and buttons
		// are hidden and the row panel shows the selection's first and last rows, one-based.
		if (rowCount < 1) {
			clipText = textInput.getText().toString();
			Intent intent = new Intent();
			intent.putExtra("FromDsp", true);
			intent.putExtra("SerWord", clipText);
			intent.setClassName(G.pack, G.pack + ".Syn");
			startActivity(intent);
		} else { //選択範囲行頭末取得
			textInput.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
			rowLayout.setVisibility(View.VISIBLE);
			rowPoints = M.getRowPnt(M.tbf(), G.cpp);
			topRow = rowPoints[0];
			// Dsp.cpend is inclusive, so the end row is the row of the last selected character.
			rowPoints = M.getRowPnt(M.tbf(), Dsp.cpend);
			endRow = rowPoints[0];
			String rstr = "開始･終了行：" + (topRow + 1) + " ～ " + (endRow + 1) +
					"\n選択中書式：「" + G.rsetN[G.rsetS] + "」\nこの範囲の行書式の操作を選択してください。";
			TextView t = findViewById(R.id.RowStr);
			t.setText(rstr);
		}
	}

	public void Rset(@SuppressWarnings("unused") View v) {
		boolean f = false;
		// A change on any row in the range decides whether the page is redrawn and the toast shown.
		for (int i = topRow; i <= endRow; i++) {//選択範囲の行頭末迄ループ
			f |= Sub._rowSet(true, i);
		}
		if (f) {
			Dsp.pageDsp();
			G.udEx[M.ti()] = true;
			// The count is inclusive; rows 2 to 4 report 3.
			M.Ctoast(endRow - topRow + 1 + " 行分\n選択中書式：「" + G.rsetN[G.rsetS] + "\nを付加しました。");
		}
		Close(null);
	}

	/**
	 * Like Rset but passes false to Sub._rowSet. The page is redrawn only if a row changed, and
	 * the screen closes either way.
	 */
	public void Rdel(@SuppressWarnings("unused") View v) {
		boolean f = false;
		for (int i = topRow; i <= endRow; i++) {//選択範囲の行頭末迄ループ
			f |= Sub._rowSet(false, i);
		}
		if (f) {
			Dsp.pageDsp();
			G.udEx[M.ti()] = true;
			M.Ctoast(endRow - topRow + 1 + " 行分\n書式を解除しました。");
		}
		Close(null);
	}

	/**
	 * Returns from the row panel to the text and buttons without changing anything.
	 */
	public void RowClose(@SuppressWarnings("unused") View v) {
		rowLayout.setVisibility(View.GONE);
		textInput.setVisibility(View.VISIBLE);
		buttonLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the field text as a search word to Dsp with CLEAR_TOP, then closes.
	 */
	public void Serc(@SuppressWarnings("unused") View v) {
		clipText = textInput.getText().toString();
		Intent intent = new Intent();
		intent.putExtra("SerWord", clipText);
		intent.putExtra("Jump", true);
		intent.putExtra("FromDsp", true);
		intent.setClassName(G.pack, G.pack + ".Dsp");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public void Help(@SuppressWarnings("unused") View v) {
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack + ".Help");
		intent.putExtra("ClassName", getClass().getName());
		startActivity(intent);
	}

	/**
	 * Clears the drag flags of both Dsp and ExEditText before finishing.
	 */
	public void Close(@SuppressWarnings("unused") View v) {
		Dsp.cpDrg[G.v] = false;
		ExEditText.cpdrag = false;
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only plain paste mode shows the radio group and checkbox, so only then are their values
		// stored.
		if (!copyMode && !editMode && radioGroup != null) {
			final int index = radioGroup.getCheckedRadioButtonId();
			if (index != -1) {
				// The index is the checked id's offset from the first button's id, the reverse of
				// radioButtons[G.ShPg] in onCreate.
				G.ShPg = index - radioButtons[0].getId();
			}
			G.Vfpg = speakerCheck.isChecked();
			C.l(G.Vfpg + " " + speakerSaved);
			// spkDetect gets this activity to start and null to stop.
			if (G.Vfpg != speakerSaved) {
				if (G.Vfpg == true) {
					new Fft().spkDetect(this);
					M.Ctoast("発声頁替開始");
				} else {
					new Fft().spkDetect(null);
					M.Ctoast("発声頁替終了");
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {//キー押下を感知して選択解除
		// Any key press clears both drag flags before normal dispatch.
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			Dsp.cpDrg[G.v] = false;
			ExEditText.cpdrag = false;
		}
		return super.dispatchKeyEvent(e);
	}
	@Override
	public void onPause() {// 戻る・Home処置
		super.onPause();
		// In copy mode, leaving the screen by Back, Home or finish clears Dsp.tB[G.v], or calls
		// Edit.editCap(2) in edit mode.
		if (copyMode) {
			if (!editMode) Dsp.tB[G.v].setText("");
			else Edit.editCap(2);
		}
	}

	/**
	 * Shows the error text and hides copy and cut so the bad range cannot be acted on.
	 */
	private void showClipError() {
		textInput.setText(clipText);
		copyButton.setVisibility(View.GONE);
		cutButton.setVisibility(View.GONE);
	}

	/**
	 * True for U+3400 up to but not including U+FF00, for U+3005 and for 'A' to 'z'. For example
	 * '漢' (U+6F22) is true, while 'あ' (U+3042) and '1' are false.
	 */
	private boolean chrCheck(char c) {   //フルマッチは全角のみ。だが画一的処理の為、或る程度省略。
		return (0x3400 <= c && c < 0xFF00) || c == '\u3005' || ('A' <= c && c <= 'z');
	}
}
