/*
 * Downloads author archives over FTP and extracts them into the library folder. onCreate fetches
 * the listing of .zip files from a fixed server folder through getWriterList, and wrList turns it
 * into one checkbox per archive, grouped by name prefix or ordered newest first. OK starts a
 * worker thread that retrieves each checked archive into G.gsFold, extracts it with unzipAll into
 * fpath/wrname[i], and retries one failure. The worker reports progress to the UI thread through
 * handler messages. The static arrays flist, fnms, wrname and cb are parallel, indexed by archive
 * position, and the one FTPClient opened during listing is reused for downloads until Close
 * disconnects it.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.zip.ZipFile;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class BkDwl extends Activity{

    private WebView web = null;

	/**
	 * Current activity instance, set in onCreate and passed to unzipAll and the message dialogs.
	 */
	static Activity ac;
	/**
	 * Checked-box count as last computed by clickExe; OK uses it as the progress bar maximum.
	 */
	static int selCnt;
	/**
	 * Set by either cancel path of the progress dialog and read by the download loop before each
	 * archive.
	 */
	boolean cancel;
	/**
	 * Index of the archive being downloaded, or -1 before the first one starts.
	 */
	int fno;
	static String fpath;
	static boolean sortf;
	static boolean allSel;
	static String fname;
			
	static FTPClient ftp;

	static final String SITE_URL = "files.example";
	static final String SITE_ID = "anonymous";
	static final String SITE_PASS = "user@mail.example";
	static final String SITE_FOLD = "TextZips";
	static final String SITE_NMS = "作家五十音順.txt";

	static final int FTMAX	= 500; // Max書庫数
	/**
	 * Number of filled slots in flist, fnms, wrname and cb; set only when the listing arrives
	 * before getWriterList's timeout.
	 */
	static int wrMax; /* 書庫数 */

	static FTPFile[] flist	= new FTPFile[FTMAX];
	static String[] fnms	= new String[FTMAX];
	static String[] wrname = new String[FTMAX];
	/**
	 * Archives downloaded and extracted in this run; it is added to G.dDwl when the run finishes.
	 */
	static int dwlCnt;

	static CheckBox[] cb = new CheckBox[FTMAX];

	/**
	 * When true, unzip writes every entry; when false, it writes only names ending in .txt.
	 * unzipAll sets it to true before each call.
	 */
	static boolean all;
	
	private TextView title;
	private TextView mesg;
	
	static ProgressDialog prgDlg;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		System.gc();
		M.keepScreen(getWindow());

        setContentView(R.layout.bkdwl);

        title = (TextView) findViewById(R.id.Title);
        mesg = (TextView) findViewById(R.id.Mesg);
        ac = this;

		fpath	= G.bnkPt;
		sortf = false;
		allSel = false;
		C.l( fpath );

		if (getWriterList()) {
			wrList();
			title.setText("青空書庫 " + wrMax + " 作家収蔵" );
			mesg.setText("作家を選択し「実行」してください。");
		} else
			mesg.setText("弊社ｻｲﾄに接続出来ません。\n通信環境をお確かめください。\n");

		// Extraction to an SD-card destination (prcNum 1) writes through DocumentFile, so SD
		// access is requested when no SD URI is stored yet.
		if( Fsel2Pane.prcNum( fpath ) == 1 && G.sdUri == null ) {
			Sd.reqSdUri( ac );
		}
	}

	private void wrList(){
		String dts;
		String s;
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");

		// Bubble sort on timestamps formatted as two-digit-year strings, which compare in time
		// order. A later entry moves toward the front, so the result is newest first. It swaps
		// fnms and flist in place, so later rebuilds also start from this order.
		if( sortf ){
			// 新着順
			for( int i=0; i < wrMax-1; i++ ){
				for( int j=wrMax-1; j > i; j-- ){
					dts = sdf.format(flist[j].getTimestamp().getTime());
					if( dts.compareTo(sdf.format(flist[j-1].getTimestamp().getTime())) > 0){
						s = fnms[j]; fnms[j] = fnms[j-1]; fnms[j-1] = s;
						FTPFile x = flist[j];  flist[j] = flist[j-1];  flist[j-1] = x;
					}
				}
			}
		}
		SimpleDateFormat sdf2 = new SimpleDateFormat("yy-MM-dd");
		LinearLayout lin = (LinearLayout) findViewById(R.id.ChkBox);

		lin.removeAllViews();
		// 新着順なら全書庫を一度に並べる
		int nm = sortf ? 1 : Bunko.wrNmCnt ;
		C.l( Bunko.wrNmCnt + " " + nm );

		// A non-null cb[i] marks an archive already placed in an earlier pass, so clearing the
		// array lets every archive be placed once.
		for (int i = 0; i < wrMax; i++) cb[i] = null;
		// One box an archive: the pass after the list's names takes the archives that matched none.
		for( int n=0; n <= nm; n++ ) {	// 作家数ループ

			for (int i = 0; i < wrMax; i++) {
				if( cb[i] != null ) continue;
				if( nm >= 2 && n < nm ) {
					if( !fnms[i].startsWith( Bunko.wrNmLst[ n ] ) ) {
						continue;
					}
				}
				cb[ i ] = new CheckBox(this, null, R.attr.CheckBoxStyle);
				cb[i].setOnClickListener(btnListener);
				s = fnms[i];
				wrname[i] = Sub.withOutExp(s);
				String mk = "　";
				// Adds a small marker when the archive name begins with any non-null entry of
				// Bunko.writers; otherwise the label gets a full-width space.
				for (int j = 0; j < Bunko.writerCnt; j++) {
					if ( Bunko.writers[j] != null && wrname[i].startsWith(Bunko.writers[j])) {
						mk = " <small>(在)</small> ";
						break;
					}
				}
				// The cast applies before the division, so a 5000-byte file shows as 4 KB.
				int kb = (int) flist[i].getSize() / 1024;
				final String kbs = M.comma(kb);
				String dts2 = sdf2.format(flist[i].getTimestamp().getTime());
				s = kbs + "<small> KB</small> " + dts2;
				cb[i].setText(Html.fromHtml(wrname[i] + "<small>" + mk + "<font color=\"#770000\">" + s));
				cb[i].setTextSize(17.0f);
				lin.addView(cb[i]);
			}
		}
		// A rebuilt list starts scrolled to the top.
		final ScrollView sv = (ScrollView) findViewById(R.id.Scr);
		sv.scrollTo(0,0);
	}

	/**
	 * Rebuilding creates new checkboxes, so earlier checks are not kept. The button label names
	 * the other mode.
	 */
	public void Sort(View view){
		sortf = !sortf;
		final Button b = (Button) findViewById(R.id.Sort);
		b.setText(sortf ? "作家順ﾍ" : "新着順ﾍ");
		wrList();
	}

	/**
	 * Checks or unchecks every box, then recounts so the title matches.
	 */
	public void Sel(View view){
		allSel = !allSel;
		final Button b = (Button) findViewById(R.id.Sel );
		b.setText(allSel ? "全解除" : "全選択");
		for( int i=0; i < wrMax; i++ )
			cb[i].setChecked(allSel);

		clickExe();
	}

   private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			clickExe();
        }
    };

   /**
    * Recounts checked boxes and shows the total against wrMax in the title.
    */
   private void clickExe(){
		selCnt = 0;
		for (int i=0; i < wrMax; i++) {
			if (cb[i].isChecked())
				selCnt++;
		}
		title.setText( wrMax + " 作家中 " + selCnt + " 作家選択");
    }


    /**
     * Archive name currently shown in the progress title; the initial text is a placeholder.
     */
    String wrName = "作家名";
	/**
	 * Message codes: -1 ends the run, dismissing the dialog, returning RESULT_OK, adding dwlCnt to
	 * G.dDwl and closing. A value below FTMAX is the index of the archive just started, which sets
	 * the name and advances the bar. FTMAX, sent by unzip for each entry, only refreshes the
	 * title.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( msg.what == -1 ){
    			prgDlg.dismiss();
            	Intent intent = new Intent();
            	setResult(RESULT_OK, intent);
            	G.dDwl += dwlCnt;

            	Close(null);
			}
			else{
				if( msg.what < FTMAX ) {
					wrName = wrname[msg.what];
					prgDlg.incrementProgressBy(1);
				}

        		// For example, dwlCnt 1, selCnt 3, zipCnt 5 and zipMax 20 give "2/3 name：5 / 20".
        		prgDlg.setTitle((dwlCnt + 1) + "/" + selCnt + "　" + wrName + "：" + zipCnt + " / " + zipMax );
			}
		}
	};
	
 	@Override
	public void onBackPressed(){
        Close(null);
	}

	boolean getWriterRet;

	/**
	 * Runs the FTP session on a worker thread, because Android refuses network calls on the main
	 * thread, and waits up to 2 seconds for it. The late flag, taken under the same lock as the
	 * worker, keeps a listing that arrives after the timeout from changing wrMax or the returned
	 * result.
	 */
	boolean getWriterList(){
		getWriterRet = false;
		final boolean[] late = { false };

		Thread td = new Thread( new Runnable(){
			@Override
			public void run(){
				ftp = new FTPClient();
	            ftp.setDefaultTimeout(5000);
	            // UTF-8 control encoding lets the Japanese file names in the listing decode.
	            ftp.setControlEncoding("UTF-8");

	            try {
	            	ftp.connect(SITE_URL);
	            } catch (SocketException e) {
					e.printStackTrace();
	            } catch (IOException e1) {
					e1.printStackTrace();
				}

	            // Success is judged by the server's reply code; the exceptions caught above are
	            // only printed.
	            if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
	            	C.l("接続OK ");
	                try {
	                    ftp.setSoTimeout(5000);

	                    if (ftp.login(SITE_ID, SITE_PASS) != true){
	    	            	C.l("FTP認証エラー ReplyCode=" + ftp.getReplyCode() );
	                    }
	                    else { // 認証OK
	    	            	C.l("認証OK");

	    		            // BINARY転送
	    		            ftp.setFileType(FTP.BINARY_FILE_TYPE);
	    		            // Passive mode with a 3-second data timeout is used for both the
	    		            // listing and the later downloads.
	    		            ftp.enterLocalPassiveMode();
	    		            ftp.setDataTimeout(3000);

	    		            if (ftp.changeWorkingDirectory(SITE_FOLD)!=true){
	    		            	C.l("Failed changeWorkingDirectory()");
	    		            }
	    		    		else {
	    		                FTPFile[] ftpFiles = ftp.listFiles();
	    		                if (ftpFiles==null) {
	    			            	C.l("Failed listFiles() ReplyCode=" + ftp.getReplyCode() );
	    		                }
			    		    	else {
				                	int n = 0;
									for( FTPFile ff : ftpFiles ){
										String ss = ff.getName();

										// Names of three characters or fewer are skipped, then
										// only .zip names are kept; "a.zip" (5 characters) is
										// listed.
										if( ss.length() <= 3 )
										    continue;
										if( ss.endsWith(".zip")){
											fnms[n] = ss;
											flist[n] = ff;
											n++;
										}
									}

									synchronized (late) {
										if (!late[0]) {
											wrMax = n;
											getWriterRet = true;
										}
									}
				                }
	    		            }
	                    } // 認証OK
	                } catch (IOException e) {
						e.printStackTrace();
				    } catch (Exception e) {
						e.printStackTrace();
					}
	            } else {
	                C.l("connection failed");
	            }
			}
        });
        td.start();

		try {
			td.join(2000);
		} catch (InterruptedException e) { }

		synchronized (late) {
			late[0] = true;
			return getWriterRet;
		}
	}

	public void Readme(View view){
		Intent intent = new Intent();
		intent.setClassName( G.pack, G.pack + ".Web" );
		intent.putExtra( "URL", "https://files.example/sys/aboutBunko.htm" );
		startActivity(intent);
	}

	/**
	 * Trial limits apply when G.free is false. Archives already held plus new picks may not exceed
	 * 7, so 5 plus 3 is refused. Today's G.dDwl plus new picks may not exceed 7, so 4 plus 3
	 * passes.
	 */
	public void OK(View view) {
		int cnt = 0;

		cancel = false;

		for (int i = 0; i < wrMax; i++) {
			if (cb[i].isChecked()) {
				++cnt;
			}
		}
		if( ! G.free ) {
			if( Bunko.writerCnt + cnt > 7 ){
				M.mesgDB( ac, "試用中は 7 作家まで、ﾀﾞｳﾝﾛｰﾄﾞ可能です。" +
					"\n\n起動画面の『制限解除Key購入』ﾎﾞﾀﾝからご購入頂きますと、" +
						"全ての作家がﾀﾞｳﾝﾛｰﾄﾞ出来ます。" );
				return;
			}
			C.l("1日ﾀﾞｳﾛｰﾄﾞ数制限：" + ( G.dDwl + cnt ) + "/7" );
			if( G.dDwl + cnt > 7 ) {
				M.mesgDB( ac, "試用中の1日ﾀﾞｳﾛｰﾄﾞ数制限 7 を超えています。" +
						"\n本日の残り数は " + ( 7 - G.dDwl ) + "で、午前0時にﾘｾｯﾄされます。" +
						"\n\n起動画面の『制限解除Key購入』ﾎﾞﾀﾝからご購入頂きますと、本機能制限は解除されます。"
						);
				return;
			}
		}

		if( cnt == 0 ) {
			M.Ctoast( "作家を選択してください。" );
			return;
		}

        // The bar advances one step each time an archive starts, up to selCnt.
        prgDlg = new ProgressDialog(this);
        prgDlg.setTitle("ﾀﾞｳﾝﾛｰﾄﾞ開始");
        prgDlg.setIndeterminate(false);
        prgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        prgDlg.setProgress(0);
        prgDlg.setMax(selCnt);
        prgDlg.setCancelable(true);
        // Back-cancel and the stop button both set cancel. The archive in progress still finishes,
        // and the loop stops before the next one.
        prgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel = true;
			}
		});

        prgDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "中 止", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				C.l( "BUTTON_CANCEL clicked" );
				cancel = true;
				prgDlg.cancel();
			}
		});
        prgDlg.show();

		Thread laDwl = new Thread(new Runnable(){
			@Override
			public void run() {
				FileOutputStream fos = null;	// ダウンロード先
				dwlCnt = 0;
		        fno = -1;

				for (int i = 0; i < wrMax; i++) {
					if (cancel)
						break;
					if (!cb[i].isChecked()) // 選択されてなければ飛ばす
						continue;

					fno = i;
					handler.sendEmptyMessage(fno);

					// The archive is saved as G.gsFold/<zip name> and extracted into a folder
					// under fpath named wrname[i].
					String filePath = G.gsFold + "/" + fnms[fno];
					String fol = fpath + "/" + wrname[i];

					fos = null;
					try {
						fos = new FileOutputStream(filePath);
		            } catch (FileNotFoundException e) {
		            }
					try {
	                    ftp.retrieveFile(fnms[fno], fos);
					} catch ( Exception e ) {
						e.printStackTrace();
					} finally {
						try { fos.close(); } catch ( Exception e ) {}
					}
					try {
					File zf = new File(filePath);
					// A missing or empty file counts as a failed download: it is logged, skipped
					// and not counted.
					if (zf.length() > 0) {
						// After a failed extraction, the code waits 3 seconds, downloads the same
						// file again over the old copy and extracts once more. A second failure
						// leaves the loop, so later checked archives are skipped, but the finish
						// message is still sent.
						if( !unzipAll(ac, filePath, fol )){
							C.l( filePath + "\n解凍失敗 1 ************************" );
							System.gc();
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {}

							// 再ダウンロードして解凍をやり直す
							try {
								fos = new FileOutputStream( filePath );
								C.l( "再読込み：" + fos );
							} catch (Exception e) {
							}
							try {
			                    ftp.retrieveFile(fnms[fno], fos);
							} catch ( Exception e ) {
								e.printStackTrace();
							} finally {
								try { fos.close(); } catch ( Exception e ) {}
							}
							if( ! unzipAll(ac, filePath, fol )){
								C.l( filePath + "\n解凍失敗 2 ************************" );
								break;
							}
						}
						// The downloaded zip is removed only after a successful extraction.
						zf.delete();
						dwlCnt++;
					} else {
						C.l(filePath + "\nDWL失敗");
					}
					} catch ( Exception e ) {
					}

					try {
						// Pauses 500 ms between archives.
						Thread.sleep(500);
					} catch (InterruptedException e) {}
				}

				handler.sendEmptyMessage(-1); // ﾎﾟｯﾌﾟｱｯﾌﾟ終了
			}
		});
		laDwl.start();
	}

	/**
	 * Disconnects the shared FTP client before finishing; called by back press, by the finish
	 * message and possibly from the layout.
	 */
	public void Close(View view) {
		if (ftp != null){
	        try {
				ftp.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	public boolean unzipAll(Activity act, String zipPath, String descDir) {
		all = true;
		return unzip(act, zipPath, descDir);
	}

	/**
	 * Entries handled and total entries in the current archive, shown in the progress title.
	 */
	int  zipCnt;
	int  zipMax;

	/**
	 * First counts entries with java.util.zip, retrying once after 1 second if that gives none;
	 * the count is used only for progress display. Entries are then read with commons-compress
	 * using Windows-31J names. prc chooses the writer: 0 is a local file, 1 is the SD card through
	 * DocumentFile, and 2 is SMB through jcifs. The method returns true only if no exception
	 * occurs across all entries, and the finally block closes the archive on every exit.
	 */
	public boolean unzip(Activity act, String zipPath, String descDir) {

		C.l(zipPath + "\n→" + descDir);

		int mx = 0;
		try {
			ZipFile zf = new ZipFile(zipPath);
			mx = zf.size();
			zf.close();
		} catch (Exception e1) { // ﾌｧｲﾙがない場合
		}
		if (mx < 1) { // ﾌｧｲﾙがない場合
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			try {
				ZipFile zf = new ZipFile(zipPath);
				mx = zf.size();
				zf.close();
			} catch (Exception e2) { }
		}

		zipMax = mx;

		final int prc = Fsel2Pane.prcNum( descDir );
		final int nMax = 1000;
		String[] names = new String[nMax];

		org.apache.commons.compress.archivers.zip.ZipFile zf = null;
		boolean rb = false;
		try {
			zf = new org.apache.commons.compress.archivers.zip.ZipFile(zipPath, "Windows-31J");
			Enumeration<? extends ZipArchiveEntry> enm = zf.getEntries();
			int cnt = 0;
			while (enm.hasMoreElements()) {
				try {
					// Waits 100 ms before each entry.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				ZipArchiveEntry entry = (ZipArchiveEntry) enm.nextElement();

				File fol = new File(descDir);
				File zipFile = new File(fol.getAbsolutePath(), entry.getName());
				// An entry path outside descDir throws; the outer catch turns that into a false
				// result.
				if (!isInside(fol, zipFile)) {
					throw new IOException("Entry outside target folder: " + entry.getName());
				}

				if (entry.isDirectory() ) {
					C.l( "isDirectory－－－－ " + zipFile );

					switch( prc ){
						case 0:
							zipFile.mkdir();
							break;
						case 1:  // ＳＤカード
						{
							// Gets the DocumentFile for descDir, allowing creation, then creates
							// the entry's last path part inside it. On an exception it fetches the
							// folder again and retries once.
							DocumentFile fb = Sd.getDocFile(act, descDir, true);
							if (fb != null) {
								final String dNm = zipFile.getName();
								try {
									fb.createDirectory(dNm);
								} catch (Exception e) {
									C.l( "\n－－－ＳＤカードcreateDirectory－－－\n" + e.toString());
									fb = Sd.getDocFile(act, descDir, true);
									if (fb != null) {
										try {
											fb.createDirectory( dNm );
										} catch (Exception e2) {
										}
									}
								}
							}
						}
							break;
						case 2:  // ＳＭＢ
							try {
								new SmbFile( zipFile.getPath() ).mkdir();
							} catch (Exception e) {
							}
							break;
					}

				} /* isDirectory */
				else { // general case 実メイン
					names[cnt] = entry.getName();
					// A null entry name stops extraction with false; the finally block still
					// closes the archive.
					if ( names[cnt] == null) {
						C.l( "\n？？？？？？？？？？？？？？？？？？\n" + entry.toString() );
						return false;
					}
					if ( all == true ||
					(all == false && names[cnt].toLowerCase().endsWith(".txt"))) {
						BufferedInputStream in = null;
						BufferedOutputStream dest = null;
						ParcelFileDescriptor pfd = null;

						try {
						in = new  BufferedInputStream (zf.getInputStream(entry));
					/* 解凍先のディレクトリが存在しない場合は作成 */
						if(zipFile.getParentFile().exists() == false) {
							C.l(zipFile.toString());
							zipFile.getParentFile().mkdirs();
						}
						OutputStream pr = null;
						switch( prc ){
							case 0:
								pr = new FileOutputStream( zipFile );
								break;

							case 1: // ＳＤカード
							{
								// Looks up the existing SD document for the entry path, creation
								// flag false, and opens it in "wt" (write, truncate) mode.
								Uri uri = Sd.getDocFile(act, zipFile.getPath(), false).getUri();
								pfd = act.getContentResolver().openFileDescriptor(uri, "wt");
								pr = new FileOutputStream( pfd.getFileDescriptor() );
							}
								break;

							case 2: // ＳＭＢ
								pr = new SmbFileOutputStream( zipFile.getPath() );
								break;
						}
						dest = new BufferedOutputStream((OutputStream) pr);
						final byte[] buf = new byte[1024];
						int numChars;
						while ((numChars = in.read(buf)) != -1) {
							dest.write(buf, 0, numChars);
						}
						// Closed here so write errors reach the outer catch; the second close in
						// finally ignores errors.
						dest.close();
						} finally {
						try { dest.close(); } catch (Exception e) {}
						try { in.close(); } catch (Exception e) {}
						if (pfd != null) try { pfd.close(); } catch (Exception e) {}
						}

					}
				} // general case 実メイン
				// cnt counts directory and file entries alike, and each counted entry refreshes
				// the progress title through the FTMAX message.
				C.l(cnt + " " + names[cnt]);
				++cnt;
				zipCnt = cnt;
				handler.sendEmptyMessage( FTMAX );
			}

			C.l( "解凍処理成功！！");
			rb = true;

		} catch (Exception e) {
			C.l( "\n解凍処理失敗－－－reason－－－\n" + e.toString() );
		} finally {
			if (zf != null) {try {zf.close();} catch (Exception e) {} }
		}
		return rb;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The target must equal the
	 * base or start with the base plus a separator, so "/a/bc" is not inside "/a/b".
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String b = base.getCanonicalPath();
		String t = target.getCanonicalPath();
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return t.equals(b) || t.startsWith(prefix);
	}


}
