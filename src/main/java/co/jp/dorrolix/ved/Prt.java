/*
 * Builds print files from the loaded document and hands them to printing, viewing and sending
 * screens. OK checks the page range and starts a worker thread. For PNG or TIFF, imageSave draws
 * each page with ExView.canvasDraw onto a bitmap sized by prepareImage, then compresses it to PNG
 * or packs it to 1-bit rows that writeTif and appendTif stream into one multi-page TIFF. For PDF,
 * the worker calls Pdf.pdfOut. Progress and the finish signal reach the static handler, which
 * opens a viewer and, for PDF, writes G.pb to the file. The page range, output path, stream and
 * buffers are static so the worker thread, handler and static helpers all see the same values.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Prt extends Activity {

	/**
	 * Indexed by G.prTyp, which follows the order of the radio buttons Ftyp0 to Ftyp2; used in the
	 * progress title and in the completion toast.
	 */
	final static String[] fileTypes = {"PNG", "TIFF", "PDF"};
	final static int BPIXEL = 1600;  // カードサイズ最小
	final static int TPIXEL = 2400;  // カードサイズ最大
	/**
	 * The largest landscape page prepareImage can give, 1920 by 1357, packs to 240 bytes per row
	 * times 1357 rows, which is 325680 bytes and fits this buffer.
	 */
	final static int BMPMAX = 1022400;  // ビットマップバッファサイズ
	/**
	 * One page's block is the nine 12-byte entries plus a 2-byte count and a 4-byte link, 114
	 * bytes; the first page adds 8 header bytes, giving 122.
	 */
	final static int TBFMAX = 1000; // TIFFヘッダーサイズ
	static int startPage = 0;     // 開始ページ(1から)
	static int endPage = 0;       // 終了ページ
	static int currentPage = 0;   // 現在ページ
	static int width = 0;         // 解像度補正後の画像幅
	static int height = 0;        // 同高さ
	static int maxpg = 0;         // 総ページ数
	/**
	 * Set once the over-limit warning has been shown, so the next OK press goes ahead; cleared
	 * after each build starts.
	 */
	static boolean permit = false;
	final int limit = 50;        // 連続作成ページ限界値
	static boolean cancel = false;       // 中止ボタン押し
	static boolean progressStarted = false; // 進行状態表示のタイミング用
	static String fileName = null;       // 拡張子以外のファイル名
	static String prPath = null;         // 作成ファイル名
	static Bitmap image = null;          //カードイメージのビットマップ
	/**
	 * Bytes already written to the TIFF stream before the current page's header block; it is used
	 * to compute absolute file offsets.
	 */
	static int pageOffset = 0;    // TIFF領域の先頭からの位置
	static int tbfPos = 0;        // TIFFヘッダーバッファの書き込み位置
	static byte[] tifHeader = new byte[TBFMAX]; // TIFF原稿の関連部分
	static byte[] bitmapBits = new byte[BMPMAX];   // 画素のビット列
	static FileOutputStream tifOutSt; // TIFFファイルの出力ストリーム
	static ProgressDialog prgDlg = null;   //印刷ファイル作成中ダイアログ
	static TextView pdfText = null;        // 作成時警告メッセージ
	static Button send = null; // Sendボタン

	EditText fileNameEdit = null;    // 保存ファイル名
	EditText startEdit = null;   // 開始ページ
	EditText endEdit = null;    // 終了ページ
	TextView fileInfo = null;  // ファイル情報出力
	RadioButton[] typeRadios = new RadioButton[3]; // 形式選択ボタン群
	TextView folderName = null;  // 保存フォルダ名
	private static Activity activity = null;


	// ActivityStartメソッド
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is added before the layout is set, unless G.stbd is set.
		if (!G.stbd) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prt);

		fileInfo = (TextView) findViewById(R.id.Fid);
		fileNameEdit = (EditText) findViewById(R.id.Fname);
		startEdit = (EditText) findViewById(R.id.Spg);
		endEdit = (EditText) findViewById(R.id.Epg);
		folderName = (TextView) findViewById(R.id.Fldn);
		// Looks the ids up by the names Ftyp0 to Ftyp2, so index i in typeRadios matches the
		// G.prTyp value.
		for (int i = 0; i < 3; i++) {
			int id = getResources().getIdentifier("Ftyp" + i, "id", G.pack);
			typeRadios[i] = (RadioButton) findViewById(id);
		}
		pdfText = (TextView) findViewById(R.id.PdfTx);
		send = (Button) findViewById(R.id.Send);
		send.setVisibility(View.GONE);
		activity = this;

		// The statics outlive the screen, so they are reset here; a startPage of 0 makes CrdPrt
		// refuse to print until OK has run.
		permit = false;
		cancel = false;
		startPage = 0;
		if (G.fn[M.ti()].length() > 0) {
			// Reads the document only when its size is still unknown, then records the size from
			// M.tbf().
			if (G.tsz[M.ti()] < 1) {
				if (!new FileAcs().FileRead(G.fn[M.ti()]))
					return;
				G.tsz[M.ti()] = M.tbf().length();
			}
			topTitle();
			fileName = getFileBaseName(G.fn[M.ti()]);
			fileNameEdit.setText(fileName);
			// A stored folder shorter than 2 characters counts as unset, so the document's own
			// folder is used.
			if (G.prFold.length() < 2)
				G.prFold = G.path[M.ti()];
			folderName.setText(Fsel2Pane.rnPath(G.prFold));
			startEdit.setText("1");
			typeRadios[G.prTyp].setChecked(true);
			PrTyp(null);
		} else {
			M.Ctoast("文書が読込まれていません。\nビュー画面より戻ってから\n操作してください。");
			finish();
		}
	}

	// ファイル情報と総頁数の表示
	void topTitle() {
		// Example: 250 lines at 40 lines per page gives maxpg = 7; with two-up layout that becomes
		// (7-1)/2+1 = 4 sheets, and the sheet count goes into the end field.
		int lin = M.lineCount(G.prClval, -1)[0];
		maxpg = lin / G.prLnval + 1;
		int page = G.prDan ? (maxpg - 1)/2 + 1 : maxpg;
		String t = "" + G.fn[M.ti()] + "」の\n印刷用ﾌｧｲﾙを作成します。\n"
				+ G.prClval + "" + G.prLnval + "列 書式の総頁数は\n"
				+ (G.prDan ? "" : " ") + M.comma(page)
				+ " です。\n開始と終了頁を指定してください。";
		fileInfo.setText(t);
		endEdit.setText("" + page);
	}

	/**
	 * Sends the already built file for the chosen type to PrintDialogActivity; PNG prints one
	 * image per call, starting at currentPage.
	 */
	public void CrdPrt(View v) {
		if (startPage < 1) {
			M.Ctoast("印刷ﾌｧｲﾙが在りません。\n「作成」を実行してください。");
			return;
		}
		Intent intent = new Intent(this, PrintDialogActivity.class);
		String name = fileName + ".txt";
		String type = "text/plain"; // デフォルトでテキスト
		int i = 0;
		for (; i < typeRadios.length; i++)
			if (typeRadios[i].isChecked()) {
				G.prTyp = i;
				break;
			}
		switch (G.prTyp) {
			case 0:
				// currentPage counts sheets; this turns it into an image page number. For example,
				// sheet 3 in two-up layout gives page 5 and the name base5-6.png.
				int page = (currentPage - 1) * (G.prDan ? 2 : 1) + 1;
				String p = "" + page;
				if (G.prDan)
					p += "-" + (page + 1);
				name = name.replace(".txt", "" + p + ".png");
				type = "image/png";
				break;
			case 1:
				name = name.replace(".txt", ".tif");
				type = "image/tiff";
				break;
			case 2:
				name = name.replace(".txt", ".pdf");
				type = "application/pdf";
				break;
		}
		File doc = new File(G.prFold + "/" + name);
		intent.setDataAndType(Uri.parse("file://" + doc.getPath()), type);
		intent.putExtra("title", name);
		// Only PNG waits for a result, so that PRT_REQUEST can offer the next page; TIFF and PDF
		// hold all pages in one file.
		if (G.prTyp == 0)
			startActivityForResult(intent, R.integer.PRT_REQUEST);
		else
			startActivity(intent);
		M.Ctoast(name + "\nをプリントします。");

	}

	// OKボタンメソッド
	public void OK(View v) {

		// On storage root 1 with API 19 or later, deletes the document at the folder plus the
		// stored fileName; it returns without building if no document is found.
		if (Fsel2Pane.getRoot(G.prFold) == 1 && Build.VERSION.SDK_INT >= 19) {
			String path = G.prFold + "/" + fileName;
			DocumentFile df = Sd.getDocFile(activity, path, false);
			if (df == null)
				return;
			df.delete();
		}
		// PDF is refused unless G.prVed is set, per the message, vertical writing only.
		if (G.prTyp == 2 && !G.prVed) {
			M.mesgDB(this, "PDF作成は、\n横書きには対応していません。");
			return;
		}
		if (startEdit.getText().length() < 1 || endEdit.getText().length() < 1) {
			M.mesgDB(this, "開始・終了へ数値を入れてください。");
			return;
		}
		File file = new File(G.prFold);
		if (!file.exists()) {
			M.mesgDB(this, "保存ﾌｫﾙﾀﾞが存在しません。\n「ﾌｫﾙﾀﾞ選択」で再設定してください。");
			return;
		}
		cancel = false;

		// ファイル名を取得
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		fileName = fileNameEdit.getText().toString();
		currentPage = startPage = Integer.valueOf(startEdit.getText().toString());
		endPage = Integer.valueOf(endEdit.getText().toString());
		int i = 0;
		for (; i < typeRadios.length; i++)
			if (typeRadios[i].isChecked()) {
				G.prTyp = i;
				break;
			}

		// In two-up layout endPage is a sheet count, and maxpg is still the single-page total from
		// topTitle.
		if (startPage <= 0 || endPage > maxpg || startPage > endPage) {
			M.Ctoast("入力値が不適正です。\n範囲値を修整してください。");
			return;
		}
		// 50ページ限界確認
		if (endPage - startPage > limit && !permit && G.prTyp <= 0) {
			M.mesgDB(this, "指定範囲が" + limit + "頁を超えています。\n一度に多数のPNGﾌｧｲﾙを生成しますと、ｼｽﾃﾑ障害の恐れがありますので、範囲を分割しての実行をお勧めします。\nこのまま実行される場合は、再度「作成」を押してください。");
			permit = true;
			return;
		}
		prPath = null;
		// ダイアログ表示
		prgDlg = new ProgressDialog(this);
		prgDlg.setTitle(fileTypes[G.prTyp] + "ﾌｧｲﾙ作成中…");
		prgDlg.setMessage("");
		prgDlg.setIndeterminate(false);
		prgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Example: pages 2 to 5 in single layout give 3+1 = 4, reduced to 3, because the handler
		// does not advance the bar on the first progress message.
		int prlen = (endPage - startPage) * (G.prDan ? 2 : 1) + 1;
		if (prlen > 1)
			prlen--;
		prgDlg.setMax(prlen);
		prgDlg.incrementProgressBy(0);
		prgDlg.setCancelable(false);
		prgDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, "中止", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancel = true;
				dialog.cancel();
				return;
			}
		});
		progressStarted = false;
		prgDlg.show();

		// 別スレッドで印刷イメージ作成

		Thread thread = new Thread(new Runnable() {
			// Runs the chosen writer off the UI thread; the dialog is dismissed from here when the
			// writer returns.
			public void run() {
				if (G.prTyp < 2)
					imageSave();
				else {
					// 開始ページの先頭文字位置を求めてPDFを出力
					int p = (startPage - 1) * (G.prDan ? 2 : 1) + 1;
					int start = 0;
					if (p > 1)
						start = M.lineCount(G.prClval, (p - 1) * G.prLnval)[0];
					Pdf pdf = new Pdf();
					pdf.pdfOut(start, startPage, endPage);
				}
				prgDlg.dismiss();
			}
		});
		thread.start();
		permit = false;
	}


	/**
	 * A positive what is the image page now being drawn; zero means the worker has finished.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (m.what > 0) {
				// 作成進行中→進行表示
				prgDlg.setMessage("" + m.what + " / " + endPage * (G.prDan ? 2 : 1));
				// The first message only sets the flag, so the bar moves once for each later page;
				// this matches the reduced max set in OK.
				if (progressStarted)
					prgDlg.incrementProgressBy(1);
				progressStarted = true;
			} else {
				M.Ctoast(fileTypes[G.prTyp] + "");
				Intent intent = new Intent();
				// For PNG the viewer opens the last PNG written, and for TIFF the whole .tif; the
				// Send button appears only for TIFF.
				if (G.prTyp < 2) {
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(Sub.uriSet(activity, prPath), "image/*");
					try {
						activity.startActivity(intent);
					} catch (Exception e) {
						M.Ctoast("画像ﾋﾞｭｰｱｱﾌﾟﾘが在りません。\n画像ﾋﾞｭｰｱｱﾌﾟﾘをｲﾝｽﾄしてください。");
					}
					if (G.prTyp == 1)
						send.setVisibility(View.VISIBLE);
				} else {
					//PDFファイルを出力
					prPath = G.prFold + "/" + fileName + ".pdf";
					if (writeParagraphBuffer(prPath)) {
						intent.setAction(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(Sub.uriSet(activity, prPath), "application/pdf");
						try {
							activity.startActivity(intent);
						} catch (Exception e) {
							M.Ctoast("PDFﾋﾞｭｰｱｱﾌﾟﾘが在りません。\nPDFﾋﾞｭｰｱｱﾌﾟﾘをｲﾝｽﾄしてください。");
						}
						pdfText.setVisibility(View.GONE);
						send.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};

	// 進行状況をハンドラへ通知
	static void pdfInf(int page) {
		handler.sendEmptyMessage(page);
	}


	// 描画用ビットマップの確保
	boolean prepareImage() {
		// ビットマップを設定
		int w = TPIXEL;
		int h;
		if (G.prSht)
			h = (int)(TPIXEL / Math.sqrt(2));
		else {
			w = (int)(TPIXEL / Math.sqrt(2));
			h = TPIXEL;
		}
		C.l("領域縮小初期値：" + w + "" + h);
		image = null;
		try {
			image = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

		} catch (java.lang.OutOfMemoryError e) {
			// After a GC and one retry, the size shrinks by 400 per step while w is at least
			// BPIXEL. For landscape this tries 2000, 1600 and 1200 in width.
			System.gc();
			try {
				image = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			} catch (java.lang.OutOfMemoryError ee) {
				while (w >= BPIXEL) {
					if (G.prSht) {
						w -= 400;
						h = (int)(w / Math.sqrt(2));
					} else {
						h -= 400;
						w = (int)(h / Math.sqrt(2));
					}
					C.l("" + w + "" + h);
					try {
						image = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
						break;
					} catch (java.lang.OutOfMemoryError eee) {
					}
				}
			}
		}
		if (image == null) {
			M.Ctoast("必要な解像度を得られる\nﾒﾓﾘｰを確保出来ませんでした。");
			return false;
		}
		C.l("" + w + "" + h);
		// The probe bitmap only proves the memory exists; drawing uses 80% of it, for example 2400
		// by 1697 becomes 1920 by 1357. The probe is recycled first.
		width = (int)(w * 0.8f);
		height = (int)(h * 0.8f);
		image.recycle();
		image = null;
		image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		return true;
	}

	void imageSave() {
		if (!prepareImage())
			return;
		// Keeps G.mrg so it can be put back once drawing is done.
		int Y0 = G.mrg;
		int bmWidth = width;
		int bmHeight = height;
		int X0;
		int X1;

		// 2面割り付け時の描画領域
		if (G.prDan) {
			if (G.prSht) {
				X0 = bmWidth / 2;
				bmWidth = X0;
			} else {
				bmHeight /= 2;
				X0 = bmHeight;
			}
		} else
			X0 = 0;
		// With vertical writing on a landscape sheet, the first page goes at X0, the right half,
		// and the second at 0; otherwise the first page is at 0 and the second at the offset.
		if (G.prDan && G.prVed && G.prSht) {
			X1 = 0;
		} else {
			X1 = X0;
			X0 = 0;
		}
		Canvas canvas = new Canvas(image);
		int tifPage = startPage;   // TIFF出力ページ
		// Example: sheets 2 to 4 in two-up layout give image pages 3 to 7 as loop starts,
		// producing 3-4, 5-6 and 7-8.
		int page = (startPage - 1) * (G.prDan ? 2 : 1) + 1;   // 画像頁の初期値
		int endpage = (endPage - 1) * (G.prDan ? 2 : 1) + 1;
		// 画像領域
		int start = 0;   // 表示文字位置
		if (page > 1)
			start = M.lineCount(G.prClval, (page - 1) * G.prLnval)[0];

		for (; page <= endpage && !cancel; page++) {
			handler.sendEmptyMessage(page);
			// canvasDraw returns the character position after the drawn page, and this feeds the
			// next call.
			start = ExView.canvasDraw(canvas, start, page, maxpg, bmWidth, bmHeight, X0);
			String base = G.prFold + "/" + fileName;
			String path = base + "" + (page);

			// 2面目の描画
			if (G.prDan) {
				page++;
				handler.sendEmptyMessage(page);
				start = ExView.canvasDraw(canvas, start, page, maxpg, bmWidth, bmHeight, X1);
				path += "-" + (page);   // 「5-6」
			}
			if (G.prTyp == 0) {
				path += ".png";
				FileOutputStream outst;
				try {
					// A null stream returns at once, so no completion message is sent for this
					// run.
					if ((outst = (FileOutputStream)F.getOutSt(activity, path)) == null)
						return;
					image.compress(Bitmap.CompressFormat.PNG, 100, outst);
					outst.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				prPath = path;
			} else {
				// TIFFへのデータセット
				height = image.getHeight();
				// Packs one less column than the bitmap has; each row takes ceil(width/8) bytes,
				// and columns past the width are padded as white.
				width = image.getWidth() - 1;
				int bmpoffset = 0;
				int pbit = 0;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x += 8) {
						pbit = 0;
						for (int ix = 0; ix < 8; ix++) {
							int pix = x + ix < width ? image.getPixel(x + ix, y) : 0xFFFFFF;
							pix &= 0xFFFFFF; // 透過度
							pbit <<= 1;
							// Any colour other than pure white counts as black and sets the bit;
							// the byte is then inverted, so white pixels are stored as 1.
							if (pix < 0xFFFFFF) // 黒判定
								pbit |= 1;
						}
						bitmapBits[bmpoffset++] = (byte)(~pbit);
					}
				}
				// Every sheet goes into the same base.tif; tifPage counts sheets from startPage,
				// so writeTif can see the first and last page.
				prPath = base + ".tif";
				try {
					writeTif(tifPage, width, height);
				} catch (IOException e) {
					e.printStackTrace();
					return; // as for PNG: the pages after it have no stream to go to
				}
				tifPage++;
			}
		}

		if (image != null) {
			image.recycle();
			image = null;
		}
		System.gc();
		// Sent even after a cancel, so the handler still opens whatever was written.
		handler.sendEmptyMessage(0);
		G.mrg = Y0;
	}

	// TIFFファイル書き出し
	static void writeTif(int page, int width, int height) throws IOException {
		int[] bytepx = new int[4]; // 4バイト整数の要素
		int temp = 0;
		// Example: width 1919 and height 1357 give (1926/8)*1357 = 240*1357 = 325680 bytes.
		int byteLength = (width + 7) / 8 * height;

		tbfPos = 0;
		// Only the first page opens the stream and puts the 8-byte file header in front of its
		// block.
		if (page == startPage) {
			pageOffset = 0;
			if ((tifOutSt = (FileOutputStream)F.getOutSt(activity, prPath)) == null)
				throw new FileNotFoundException(prPath);
			// ヘッダー周りのデータをセット
			appendTif(new byte[]{0x49, 0x49, 0x2A, 0x00});
			appendTif(new byte[]{0x08, 0x00, 0x00, 0x00});
		}

		// The count of 9 matches the nine 12-byte entries appended below.
		appendTif(new byte[]{0x09, 0x00});
		// Values are split into a low and a high byte, so only widths and heights below 65536 fit.
		byte wt1 = (byte)(width / 256);
		appendTif(new byte[]{0x00, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, (byte)(width - wt1 * 256), wt1, 0x00, 0x00});
		byte ht1 = (byte)(height / 256);
		byte ht0 = (byte)(height - ht1 * 256);
		appendTif(new byte[]{0x01, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, ht0, ht1, 0x00, 0x00});
		appendTif(new byte[]{0x02, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00});
		appendTif(new byte[]{0x03, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00});
		appendTif(new byte[]{0x06, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00});
		// StripOffsets
		temp = pageOffset + tbfPos + 48 + 4;

		for (int i = 0; i < 4; i++)
			bytepx[i] = (byte)(temp >> ((4 - (i + 1)) * 8));

		appendTif(new byte[]{0x11, 0x01, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00, (byte)bytepx[3], (byte)bytepx[2], (byte)bytepx[1], (byte)bytepx[0]});
		appendTif(new byte[]{0x15, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00});
		appendTif(new byte[]{0x16, 0x01, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, ht0, ht1, 0x00, 0x00});
		// StripByteCounts
		for (int i = 0; i < 4; i++)
			bytepx[i] = byteLength >> ((3 - i) * 8);

		appendTif(new byte[]{0x17, 0x01, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00, (byte)bytepx[3], (byte)bytepx[2], (byte)bytepx[1], (byte)bytepx[0]});
		// IFDオフセット
		int off = 0;
		// The next block starts right after this page's pixels; the +4 covers the link bytes not
		// yet appended. A value of 0 on the last page ends the chain.
		if (page < endPage)
			off = pageOffset + tbfPos + 4 + byteLength;
		for (int i = 0; i < 4; i++)
			bytepx[i] = off >> ((3 - i) * 8);

		appendTif(new byte[]{(byte)bytepx[3], (byte)bytepx[2], (byte)bytepx[1], (byte)bytepx[0]});

		C.l(page + "/" + endPage + " " + maxpg + " " + width + " " + height);
		tifOutSt.write(tifHeader, 0, tbfPos);        // IFDの出力
		tifOutSt.write(bitmapBits, 0, byteLength);   // 画素データの書き込み
		// Otherwise pageOffset advances past this block and its pixels; for example, a first page
		// adds 122 + 325680 = 325802.
		if (page == endPage) {
			tifOutSt.flush();
			tifOutSt.close();
			tifOutSt = null;
		} else
			pageOffset += tbfPos + byteLength;
	}

	// TIFFヘッダーに追記
	static void appendTif(byte[] bwd) {
		// Copies at tbfPos and advances it; writeTif resets tbfPos to 0 for each page.
		for (int i = 0; i < bwd.length; i++)
			tifHeader[tbfPos++] = bwd[i];
	}


	// Sendボタン処理
	public void Send(View v) {
		// Passes prPath, the last PNG, the TIFF or the PDF built by this screen.
		Intent i = new Intent();
		i.setClassName(G.pack, G.pack + ".Send");
		i.putExtra("FilePath", prPath);
		startActivity(i);
	}

	// 体裁ボタン処理
	public void Form(View v) {
		Intent i = new Intent();
		i.setClassName(G.pack, G.pack + ".PrtEv");
		i.putExtra("MaxPg", maxpg);
		startActivityForResult(i, R.integer.ENV_REQUEST);
	}

	// 画像表示ボタン
	public void Pview(View v) {
		Intent i = new Intent();
		i.setClassName(G.pack, G.pack + ".PrtPv");
		i.putExtra("MaxPg", maxpg);
		startActivity(i);
	}

	// ﾌｫﾙﾀﾞ選択ボタン
	public void Folder(View v) {
		Intent i = new Intent();
		i.putExtra("FromFold", true);
		i.setClassName(G.pack, G.pack + ".Fsel2Pane");
		startActivityForResult(i, R.integer.FSEL_REQUEST);
	}

	// ヘルプ
	public void Help(View v) {
		Intent i = new Intent();
		i.setClassName(G.pack, G.pack + ".Help");
		i.putExtra("ClassName", this.getClass().getName());
		startActivity(i);
	}

	// 閉ボタン処理
	public void Close(View v) {
		// Frees the drawing bitmap before closing; the back key and the menu key also end up
		// closing the screen.
		if (image != null) {
			image.recycle();
			image = null;
		}
		System.gc();
		finish();
	}

	// ファイル形式選択処理
	public void PrTyp(View v) {
		int i = 0;
		for (; i < typeRadios.length; i++)
			if (typeRadios[i].isChecked()) {
				G.prTyp = i;
				break;
			}
		int visi = (G.prTyp == 2) ? View.VISIBLE : View.GONE;
		pdfText.setVisibility(visi);
	}

	// キー捕捉(back)
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Back closes through Close and is still passed on to the superclass.
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			switch (e.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:  //BACKキー
					Close(null);
					break;
			}
		}
		return super.dispatchKeyEvent(e); //superクラスに渡す
	}

	// 呼び出し先画面からの結果処理
	@Override
	protected void onActivityResult(int req, int stat, Intent it) {
		super.onActivityResult(req, stat, it);
		switch (req) {
			// Page layout settings may have changed, so the page totals and the end field are
			// recomputed.
			case R.integer.ENV_REQUEST:   // 用紙設定変更時
				if (stat == RESULT_OK)
					topTitle();
				break;
			case R.integer.FSEL_REQUEST:  // ﾌｫﾙﾀﾞ選択
				if (stat == RESULT_OK) {
					G.prFold = it.getStringExtra("FilePath");
					folderName.setText(Fsel2Pane.rnPath(G.prFold));
				}
				break;
			case R.integer.PRT_REQUEST:
				// After a PNG is printed, asks whether to go on to the next sheet; the answer is
				// handled under YESNO_REQUEST, and finishing resets currentPage.
				if (currentPage < endPage) {
					String msg = "" + G.fn[M.ti()] + "" + maxpg + "ﾍﾟｰｼﾞ中の\nﾍﾟｰｼﾞ" + startPage + "" + endPage + "を印刷中です。\n次はﾍﾟｰｼﾞ " + (currentPage + 1) + " です。\n印刷を続けますか？";
					M.yesNoDB(activity, 0, msg);
				} else
					currentPage = startPage;
				break;
			case R.integer.YESNO_REQUEST:
				// Yes advances one sheet and prints it; this loop repeats until currentPage
				// reaches endPage.
				if (stat == RESULT_OK) {
					currentPage++;
					CrdPrt(null);
				} else
					currentPage = startPage;
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		finish();
		return true;
	}


	// ファイル名の拡張子を除去した文字列を返す
	String getFileBaseName(String fileName) {
		// Cuts at the last dot: "a.b.txt" gives "a.b"; a name with no dot is returned whole.
		int pos = fileName.lastIndexOf('.');
		if (pos < 0)
			pos = fileName.length();
		return fileName.substring(0, pos);
	}

	// パラグラフバッファからファイルを作成
	static boolean writeParagraphBuffer(String path) {
		FileOutputStream outst;
		if ((outst = (FileOutputStream)F.getOutSt(activity, path)) == null)
			return false;
		try {
			// getBytes() encodes with the platform default charset.
			outst.write(G.pb.toString().getBytes());
			outst.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}


}
