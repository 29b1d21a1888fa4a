/*
 * Takes text handed over by another app, loads it into the shared editor buffer, then starts Dsp
 * and closes itself. ACTION_SEND uses the shared text directly. A content URI that does not end in
 * .zip is read through the ContentResolver after its encoding is detected. Any other URI must end
 * in .txt or .zip: http URIs are first downloaded through Dwl, with the result handled in
 * onActivityResult, and zip files go through M.zipOpe before FileAcs.FileRead. The current path,
 * name and G.cl[G.v] are saved in G.ptsv, G.fnsv and G.clsv first, so that a failed load can put
 * them back.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * このアプリを他のアプリから起動するときに受け取るアクティビティクラス。
 */
public class Ass extends Activity {

	private static final String ACTION_DRIVE_OPEN = "com.google.android.apps.drive.DRIVE_OPEN";
	private static final String EXTRA_FILE_ID = "resourceId";
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	private String mFileId;
	private static final String google_path = "com.google.android.apps.docs";
	File tempFolder;
	/**
	 * Both flags are set in onCreate and read again in onActivityResult, because the download
	 * branch returns before the unzip step.
	 */
	boolean downloadFlag=false, unzipFlag=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ass);
		
		M mc = new M();
		C.l("");
		// Started by another app while M is not running: init_proc and zipOpe use M.acg.
		if (M.acg == null) M.acg = this;
		mc.init_proc(this);
		C.l("");
		setTitle(G.gact);
		M.typfSet(this);
		// These counters are reset for slot M.ti() so the incoming text starts with no index, tag
		// or rinf entries.
		Idx.idxCnt[M.ti()] = 0;  // Idxクラスのインデックス配列数を初期化
		Dsp.tagCnt[M.ti()] = 0;
		Dsp.rinfC[M.ti()] = 0;

		Intent intent = getIntent();
		String action = intent.getAction();
		C.l("" + action);
		
		if (Intent.ACTION_SEND.equals(action)) {
			Bundle ext = intent.getExtras();
			C.l("" + ext);
			
			if (ext != null) {
				CharSequence text = ext.getCharSequence(Intent.EXTRA_TEXT);
				C.l("" + text);
				if (text != null) {
					String stext = text.toString();
					C.l("" + stext);
					CharSequence filename = ext.getCharSequence(Intent.EXTRA_SUBJECT);
					M.tbf(new StringBuffer(stext));
					// The 0x1a marker is appended before G.tsz is taken, so the stored size counts
					// it: shared text "abc" gives 4.
					M.tbf().append((char) 0x1a);
					// The subject becomes the file name with ".txt" added; with no subject the
					// name is "受信文書.txt".
					G.fn[M.ti()] = (filename != null ? filename.toString() : "受信文書") + ".txt";
					G.ud[M.ti()] = true;
					G.cl[G.v] = 0;
					C.l("" + G.fn[M.ti()]);
					G.tsz[M.ti()] = M.tbf().length();

					Intent it = new Intent();
					it.putExtra("Send", true);
					it.setClassName(G.pack, G.pack + ".Dsp");
					startActivity(it);
					finish();
				}
			} else {
				// 元の戻す
				M.Ctoast("『原稿作文』は\n読込に失敗しました。");
				G.path[M.ti()] = G.ptsv;
				G.fn[M.ti()]   = G.fnsv;
				G.cl[G.v] = G.clsv;
			}
			return;
		}

		if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_MAIN.equals(action) || Intent.ACTION_EDIT.equals(action)) {
			Uri uri = intent.getData(); 
			if (uri == null) {
				M.Ctoast(getString(R.string.app_name) + "\n渡されたACTION_VIEW/MAINの\ngetData()値がnullです。");
				return;
			}
			C.l("" + uri);

			String path = uri.getPath();
			C.l("" + path);
			// Prefixes are normalised: "/root/sdcard/a.txt" becomes "/sdcard/a.txt", and
			// "/downloads/a.txt" becomes G.rT[0] + "/Download/a.txt".
			if (path.startsWith("/root")) {
				path = path.replace("/root", "");
				C.l("/root除去 → " + path);
			}
			if (path.startsWith("/downloads")) {
				path = G.rT[0] + path.replace("/downloads", "/Download");
				C.l(G.rT[0] + " 付加 → " + path);
			}

			// Zip content URIs skip this branch and fall through to the path-based handling below.
			if (uri.toString().startsWith("content:") && !uri.toString().endsWith(".zip")) {
				Context context = getApplicationContext();
				ContentResolver cr = context.getContentResolver();
				Cursor c = cr.query(uri, null, null, null, null);
				if (c == null) {
					M.Ctoast("『原稿作文』は\n読込に失敗しました。");
					finish();
					return;
				}
				// The display name from the first row becomes the new file name.
				c.moveToFirst();
				C.l("" + c.getString(0));
				String fn = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				c.close();
				C.l(fn);
				// 元のファイルパスを保存
				G.ptsv = G.path[M.ti()];
				G.fnsv = G.fn[M.ti()];
				G.clsv = G.cl[G.v];
				// 対象ファイルエンコードの調査
				int coed = 0;
				try {
					InputStream in = context.getContentResolver().openInputStream(uri);
					coed = new FileAcs().codeCheck(in);
					in.close();
				} catch (Exception e) {}
				C.l(coed + "：" + G.enc[coed]);

				try {
					StringBuilder sb = inputStreamToStringBuilder(context.getContentResolver().openInputStream(uri), coed);
					C.l(sb.length() + " " + sb.substring(0, Math.min(50, sb.length())));
					M.tbf(new StringBuffer(sb));
					M.tbf().append((char) 0x1a);
					G.tsz[M.ti()] = M.tbf().length();
					// テキストサイズ有り？
					if (G.tsz[M.ti()] > 0) {
						G.fn[M.ti()] = fn;
						G.cl[G.v] = 0;

						Intent it = new Intent();
						it.putExtra("Gdrive", true);
						it.setClassName(G.pack, G.pack + ".Dsp");
						startActivity(it);
						finish();
					}
				} catch (FileNotFoundException e) {
					C.l("FileNotFoundException");
					// 元の戻す
					M.Ctoast("『原稿作文』は\n読込に失敗しました。");
					G.path[M.ti()] = G.ptsv;
					G.fn[M.ti()]   = G.fnsv;
					G.cl[G.v] = G.clsv;
				}
				// This runs after both success and failure, so the activity always closes on this
				// branch.
				finish();
				return;
			}

			// The name is lowercased only for the scheme and extension checks, so "A.TXT" is
			// accepted.
			String fn = uri.toString().toLowerCase();
			if (fn.startsWith("http:")) downloadFlag = true;    // httpスキームだったら
			int err = 0;
			if (fn.endsWith(".zip")) {  // ZIPファイルだったら
				unzipFlag = true;
			} else if (!fn.endsWith(".txt")) {
				// .zip/.txt/以外だったら
				err = 1;
			}
			if (err == 1) {
				M.Ctoast(getString(R.string.app_name) + "\n関連付け失敗！");
				finish();
				return;
			}

			C.l("起動種別とパス：" + downloadFlag + "," + unzipFlag + "\n" + path);
			G.fnSv = G.fn[M.ti()];
			G.ptsv = G.path[M.ti()];
			G.fnsv = G.fn[M.ti()];
			G.clsv = G.cl[G.v];
			// Splits at the last slash: "/sdcard/Download/a.txt" gives path "/sdcard/Download" and
			// name "a.txt".
			int ri = path.lastIndexOf('/');
			G.path[M.ti()] = path.substring(0,ri);
			G.fn[M.ti()] = path.substring(ri + 1);
			G.cl[G.v] = 0;

			// URLの場合はDwl画面でダウンロードし、結果はonActivityResultで受け取る
			if (downloadFlag) {
				Intent it = new Intent();
				it.putExtra("URL", uri.toString());
				C.l("ﾀﾞｳﾝﾛｰﾄﾞURL：" + uri.toString());
				// 保存先作成
		    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    		tempFolder = getExternalCacheDir();
		    	} else {
		    		tempFolder = getCacheDir();
		    	}
				G.path[M.ti()] = tempFolder.toString();
				it.putExtra("PATH", G.path[M.ti()]);
				it.putExtra("NAME", G.fn[M.ti()]);
				it.putExtra("NotOK", true);
				it.setClassName(G.pack, G.pack + ".Dwl");
				// No finish here: the activity must stay alive to receive the Dwl result.
				startActivityForResult(it, R.integer.DWL_REQUEST);
				return;
			}

			String nt = "Filer";
			// The extra key passed to Dsp is "Gdrive" when the path contains google_path and
			// "Filer" otherwise.
			int kp = path.lastIndexOf(google_path);
			if (kp < 0) {
				nt = "Filer";
			} else {
				nt = "Gdrive";
			}

			if (unzipFlag) {
				// zipOpe receives the folder with a trailing slash and the archive name; its
				// return value replaces the name that is read next.
				G.fn[M.ti()] = M.zipOpe(G.path[M.ti()] + "/", G.fn[M.ti()]);
				C.l("zip解凍：" + G.fn[M.ti()]);
			}
			C.l(G.path[M.ti()] + "\n" + G.fn[M.ti()]);
			boolean r = new FileAcs().FileRead(G.fn[M.ti()]);
			if (r) {
				G.tsz[M.ti()] = M.tbf().length();
				Intent it = new Intent();
				it.putExtra(nt, true);
				it.setClassName(G.pack, G.pack + ".Dsp");
				startActivity(it);
				C.l("ビュー呼出し：" + G.fn[M.ti()]);
			} else {
				M.Ctoast("『原稿作文』は\n読込に失敗しました。");
				G.path[M.ti()] = G.ptsv;
				G.fn[M.ti()]   = G.fnsv;
				G.cl[G.v] = G.clsv;
			}
			finish();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Other request codes are ignored here; an unsuccessful download restores the saved state.
		if (requestCode != R.integer.DWL_REQUEST) return;
		if (resultCode != RESULT_OK) {
			// 元の戻す
			G.path[M.ti()] = G.ptsv;
			G.fn[M.ti()]   = G.fnsv;
			G.cl[G.v] = G.clsv;
			finish();
			return;
		}
		C.l("DawnLoad OK! 起動種別：" + downloadFlag + "," + unzipFlag);

		// Downloaded zips are expanded the same way as local ones, inside the cache folder.
		if (unzipFlag) {
			G.fn[M.ti()] = M.zipOpe(G.path[M.ti()] + "/", G.fn[M.ti()]);
		}

		boolean r = new FileAcs().FileRead(G.fn[M.ti()]);
		C.l("" + r);
		if (r) {
			G.tsz[M.ti()] = M.tbf().length();
			Intent intent = new Intent();
			intent.putExtra("Filer", true);
			intent.setClassName(G.pack, G.pack + ".Dsp");
			startActivity(intent);
			// 元の戻す
			G.path[M.ti()] = G.ptsv;
		} else {
			// 元の戻す
			M.Ctoast("『原稿作文』は\n読込に失敗しました。");
			G.path[M.ti()] = G.ptsv;
			G.fn[M.ti()]   = G.fnsv;
			G.cl[G.v] = G.clsv;
		}
		
		// The temporary download folder is removed on both outcomes.
		delFold(tempFolder);
		finish();
	}

	/**
	 * Recursive delete: a file is removed directly, and a directory has its children deleted
	 * depth-first before the directory itself. A path that does not exist is ignored.
	 */
	private static void delFold(File dir) {
	    if (!dir.exists()) {
	      return;
	    }
	 
	    if (dir.isFile()) {
	      dir.delete();
	    }
	 
	    if (dir.isDirectory()) {
	      File files[] = dir.listFiles();
	         
	      for (int i = 0; i < files.length; i++) {
	        delFold(files[i]);
	      }
	      dir.delete();
	    }
	}
	

	/**
	 * InputStream を StringBuilder として読み込む
	 */
	private StringBuilder inputStreamToStringBuilder(InputStream is, int coed) {
		String lineSeparator = "\n";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is, G.enc[coed]));
		}
		catch (UnsupportedEncodingException e) { C.l("Eroor!-----------"); }
		        
		StringBuilder sb = new StringBuilder();
		try {
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				sb.append(line + lineSeparator);
			}
		br.close();
		} catch (IOException e) { C.l("Eroor!-----------"); }
		        
		return sb;
	}

	
}
