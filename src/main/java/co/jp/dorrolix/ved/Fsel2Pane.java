/*
 * Lists folders on local storage and on SMB shares in one or two panes, where the user can browse,
 * check files, copy, move, delete, rename, create folders, open files, or pass one picked file
 * name back to the calling activity. Every listing goes through listDsp, which fills a Ladpt
 * adapter of AppData rows for the active pane acLv and sorts them with itemComparator. Paths,
 * adapters, counts and flags sit in static fields indexed by pane, so the new instance started by
 * Dual and the static helpers see the same state. A copy or move takes three steps: LongMenu
 * gathers names into fnm, CopyMove(1) enters destination-picking mode, and OK calls CopyMove(2),
 * which hands off to the background thread in FileCopyLv. That thread reports through handler, and
 * dialog activities return through onActivityResult, whose Num extra picks the next step.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * Most fields are static and come in pairs, where index 0 is the first pane and index 1 the
 * second, and acLv picks the pair element that list, button and file operations act on.
 */
public final class Fsel2Pane extends Activity {
	/**
	 * onCreate sets this to 0, the value of TypedValue.COMPLEX_UNIT_PX, so row text sizes are
	 * applied in pixels, the same unit getTextSize returns.
	 */
	int CUPX;
	/**
	 * fcnt is the number of names held in fnm for the pending operation; mode is 1 for a move and
	 * 0 for a copy while FileCopyLv runs; acLv is the active pane.
	 */
	static int fcnt, mode, acLv, lvMax, blink = 0;
	private static TextView sort;
	static TextView inf[] = new TextView [2], cnt[] = new TextView [2];
	TextView cpmsg;
	static LinearLayout pane[] = new LinearLayout [2];
	static FrameLayout lvFil[] = { null, null };
	FrameLayout longFl, sortFl;
	static ListView lV[] = new ListView [2];
	static Ladpt adapter[] = new Ladpt [2];
	Button btok, btup, btlg, bthm, btst;
	CheckBox dual, allck;
	float fnsz, fisz, ftsz;
	private static Activity ac;
	static Activity acFC;
	Drawable bkcolor;
	/**
	 * The preallocated rows are replaced by whatever listFiles returns, and AppData.fidx indexes
	 * into the current array of the pane.
	 */
	static File flist[][] = new File [2][8000];
	static SmbFile flSmb[][] = new SmbFile [2][8000];
	static String path[] = { "", "" }, selFn, Path, AssUrl, AssTtl;
	/**
	 * fldSel is true while the user picks a destination folder; selIsF records whether the last
	 * long-pressed row was a checkable file row; allCkExe tells the listers to apply allCkOn to
	 * each file row.
	 */
	static boolean allCkExe, allCkOn[] = new boolean [2], selIsF, mngf, noSmb, frfold, fldSel,
			frren, frcopy, frdel, moveFlg, select, tsChg;
	static final int FMAX = 8000, SFMAX = 2000;
	final int smbLen = 9;
	static final int bufsize = 1048576;
	/**
	 * Indexed by AppData.fidx and updated on each short tap on a file row.
	 */
	boolean chked[] = new boolean [FMAX];
	int grayout = 0xffeeaaaa;
	static int ringVol;
	String fns;
	static BlinkTimer bkt;
	static String[] fnm = new String [SFMAX];
	int topcolor;
	Handler handler;
	/**
	 * lVfcnt counts files and lVfdcnt counts folders in each pane's last listing; fCnt and fMax
	 * give copy progress in files, maxv in 1 MiB chunks of the current file.
	 */
	static int fMax, fCnt, maxv, lVfcnt[] = new int [2],
			lVfdcnt[] = new int [2];
	static String[] delPath;
	/**
	 * Shared between the UI thread and the copy thread: the cancel button sets cpyCanc, an
	 * IOException in the thread sets cpyErr, and the -1 message clears cpyExec.
	 */
	static boolean cpyExec = false, cpyCanc = false, cpyErr = false;
	static ProgressDialog prgDlg;
	/**
	 * Holds the source folder for copy or move, the old name for rename, and the target folder for
	 * folder creation, depending on which operation is pending.
	 */
	static String nmSv;

	public Fsel2Pane() {
		// Receives messages from the copy thread: a non-negative what is the number of 1 MiB
		// chunks written for the current file, and -1 marks the end of the whole batch.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what > -1) {
		        	prgDlg.setMessage("ｺﾋﾟｰ完了： " + fCnt + " / " + fMax + " の "
		        		+ msg.what + " / " + maxv + " MB");
		        	prgDlg.setProgress(msg.what);
				} else {
		        	cpyExec = false;
		        	prgDlg.dismiss();
		    		prgDlg = null;
		        	listDsp();
		        	// A move in dual mode also relists the other pane by flipping acLv around
		        	// listDsp, because listDsp only works on acLv; colOp and btnOp then restore
		        	// the active pane's look.
		        	int sdACLv = 1 - acLv;
		        	if(mode == 1 && G.mng2p && pane[sdACLv] != null) {
		        		acLv = sdACLv;
		        		listDsp();
		        		acLv = 1 - sdACLv;
		        		colOp(); btnOp();
		        	}
					// For a move, the sources are deleted only after confirmation, and only when
					// nothing was cancelled or failed; the 5 passed to M.yesNoDB is the Num value
					// that onActivityResult maps to FileDel(delPath).
					if(mode == 1) {
						try { Thread.sleep(500); }
						catch (InterruptedException e) {}
						if(moveFlg) {
							if(!cpyCanc && !cpyErr)
								M.yesNoDB(ac, 5, fcnt + " ヶをコピーしました。\n元のファイルを削除しますか？");
							else M.Ctoast("移動を完了出来ませんでした。\n元のファイルは削除しません。");
						}
					} else if(!cpyErr) {
						M.Ctoast(path[acLv] + "に\n" + "コピーしました。");
					} else {
						M.Ctoast(path[acLv] + "への\n" + "コピーに失敗しました。");
					}
				}
			}
		};
	}
	/**
	 * In every sort mode folders come before files, because a file's finf contains 'B' after its
	 * size while a folder's finf is only a date.
	 */
	static Comparator<AppData>
	itemComparator = new Comparator<AppData>() {
		public int compare(AppData o1, AppData o2) {
			int ret = 0, i1 = -1, i2 = -1;
			String s1 = "", s2 = "";
			switch(G.sort) {
			case 0 : // ファイル名順
				// Folders get five leading spaces, which compare below letters and digits, so they
				// sort first and then by name.
				s1 = ""; if(o1.getFinf().indexOf('B') < 0) s1 = "     ";
				s2 = ""; if(o2.getFinf().indexOf('B') < 0) s2 = "     ";
				ret = (s1 + o1.getFname()).compareTo(s2 + o2.getFname());
				break;
			case 1 : // ファイル名逆順
				// Here files get the padding and the comparison is reversed, so folders still come
				// first, each group in descending name order.
				s1 = ""; if(o1.getFinf().indexOf('B') > -1) s1 = "     ";
				s2 = ""; if(o2.getFinf().indexOf('B') > -1) s2 = "     ";
				int r0 = (s2 + o2.getFname()).compareTo(s1 + o1.getFname());
				ret = r0;
				break;
			case 2 : case 3 : // ファイルサイズ昇順、ファイルサイズ降順
				// A folder gets -1 in ascending mode and Integer.MAX_VALUE in descending mode, so
				// it is first either way; a file's size is parsed from the text before 'B' after
				// removing commas, so "1,024B ..." gives 1024.
				i1 = Integer.MAX_VALUE;
				if(o1.getFinf().indexOf('B') > -1)
					i1 = Integer.parseInt(o1.getFinf().split("B")[0].replace(",", ""));
				else if(G.sort == 2) i1 = -1;
				if(o2.getFinf().indexOf('B') > -1)
					i2 = Integer.parseInt(o2.getFinf().split("B")[0].replace(",", ""));
				else if(G.sort != 2) i2 = Integer.MAX_VALUE;
				int r1 = (G.sort == 2)? Integer.signum(i1 - i2) : Integer.signum(i2 - i1);
				ret = r1;
				break;
			case 4 : case 5 : // 更新日時順、更新日時逆順
				String ds1 = "", ds2 = "";
				// For a file, the text after "B  " is " yy-MM-dd  HH:mm" with one leading space;
				// in ascending mode a folder gets four spaces and sorts first, while in descending
				// mode a folder has no space and compares higher, so it comes first again.
				if(o1.getFinf().indexOf('B') > -1)
					ds1 = o1.getFinf().split("B  ")[1];
				else
					ds1 = ((G.sort == 4)? "    " : "") + o1.getFinf();
				if(o2.getFinf().indexOf('B') > -1)
					ds2 = o2.getFinf().split("B  ")[1];
				else
					ds2 = ((G.sort == 4)? "    " : "") + o2.getFinf();
				int r2 = (G.sort == 4)? ds1.compareTo(ds2) : ds2.compareTo(ds1);
				ret = r2;
				break;
			}
			return ret;
		}
	};
	/**
	 * One list row: fname is the displayed name, finf is the size/date line or, on the home list,
	 * a path or notice, and fidx is the row's index in the pane's flist or flSmb array.
	 */
	public class AppData {
		private boolean isChecked = false;
		private String fname = null;
		private String finf = null;
		private int fidx = -1;
		public boolean isChecked() { return isChecked; }
		public String getFname() { return fname; }
		public String getFinf() { return finf; }
		public int getFidx() { return fidx; }
		public void setChecked(boolean isChecked) { this.isChecked = isChecked; }
		public void setFname(String fname) { this.fname = fname; }
		public void setFinf(String finf) { this.finf = finf; }
		public void setFidx(int fidx) { this.fidx = fidx; }
	}
	/**
	 * Adapter that binds AppData rows to R.layout.fitem2p using a ViewHolder kept in the view tag,
	 * so recycled rows skip findViewById.
	 */
	public class Ladpt extends ArrayAdapter<AppData> {
		private List<AppData> appList = null;
		public Ladpt(Context context,int tid,List<AppData> objects) {
			super(context,tid,objects);
			this.appList = objects;
		}
		@Override
		public int getCount() {return appList.size(); }
		@Override
		public AppData getItem(int pos) { return appList.get(pos); }
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder = null;
			if(view == null) {
				LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view=inflater.inflate(R.layout.fitem2p, null);
				holder = new ViewHolder();
				holder.ckBt = (CheckBox)view.findViewById(R.id.Sel);
				holder.fname = (TextView)view.findViewById(R.id.Fname);
				holder.finf = (TextView)view.findViewById(R.id.Finf);
				holder.fidx = (TextView)view.findViewById(R.id.Fidx);
				holder.ltp = (LinearLayout)view.findViewById(R.id.LTP);
				view.setTag(holder);
			}else {
				holder = (ViewHolder)view.getTag();
			}
			final AppData appData= getItem(pos);
			// Only file rows pass this test: a file's finf is at least 20 characters long ("0B   "
			// plus the 15-character date and time), a local folder's is 15, an SMB folder's is 8,
			// and home rows hold a path or a short notice.
			if(appData.getFinf().length() > 16 && !appData.getFinf().startsWith("/")
					 && !appData.getFinf().startsWith("smb://")) {
				holder.ckBt.setVisibility(View.VISIBLE);
				// While a destination folder is being picked, file rows are shown grey and their
				// check state is not rebound.
				if(!fldSel) {
					holder.ckBt.setChecked(appData.isChecked());
					holder.fname.setTextColor(Color.WHITE);
					holder.finf.setTextColor(Color.WHITE);
				}else {
					holder.fname.setTextColor(grayout);
					holder.finf.setTextColor(grayout);
				}
			} else {
				holder.ckBt.setVisibility(View.GONE);
				holder.fname.setTextColor(Color.WHITE);
				holder.finf.setTextColor(Color.WHITE);
			}
			// fnsz and fisz are the pixel sizes read from the layout in onCreate, scaled by
			// G.mag[G.mnMg].
			holder.fname.setTextSize(CUPX,fnsz * G.mag[G.mnMg]);
			holder.finf.setTextSize(CUPX,fisz * G.mag[G.mnMg]);
			holder.fname.setText(appData.getFname());
			holder.finf.setText(appData.getFinf());
			holder.fidx.setText(appData.getFidx()+"");
			view.setBackgroundDrawable(bkcolor);
			final ViewHolder vH = holder;
			// Listeners are rebuilt on each bind so they capture the current pos and appData; the
			// checkbox visibility decides whether lviwClick treats the row as a file.
			holder.ltp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int fidx = appData.getFidx();
					String fname = appData.getFname();
					String finf = appData.getFinf();
					boolean selectable = vH.ckBt.getVisibility() == View.VISIBLE;
					lviwClick(true, pos,fidx,fname,finf,selectable);
					return;
				}
			});
			holder.ltp.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int fidx = appData.getFidx();
					String fname = appData.getFname();
					String finf = appData.getFinf();
					boolean selectable = vH.ckBt.getVisibility() == View.VISIBLE;
					lviwClick(false,pos,fidx,fname,finf,selectable);
					return true;
				}
			});
			return view;
		}
		private class ViewHolder{
			CheckBox ckBt;
			TextView fname;
			TextView finf;
			TextView fidx;
			LinearLayout ltp;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen window flag is added unless G.stbd is set, and filSet adjusts its
		// rectangles for the same flag.
		if(!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setContentView(R.layout.fsel2pane);
		pane[0] = (LinearLayout) findViewById(R.id.Pane0);
		inf[0] = (TextView) findViewById(R.id.Inf0);
		cnt[0] = (TextView) findViewById(R.id.Cnt0);
		lV[0] = (ListView) findViewById(R.id.listV0);
		pane[1] = (LinearLayout) findViewById(R.id.Pane1);
		inf[1] = (TextView) findViewById(R.id.Inf1);
		cnt[1] = (TextView) findViewById(R.id.Cnt1);
		lV[1] = (ListView) findViewById(R.id.listV1);
		btok = (Button) findViewById(R.id.OK);
		btup = (Button) findViewById(R.id.UP);
		btlg = (Button) findViewById(R.id.LOG);
		bthm = (Button) findViewById(R.id.Home);
		btst = (Button) findViewById(R.id.ShSet);
		allck = (CheckBox) findViewById(R.id.AllCk);
		dual = (CheckBox) findViewById(R.id.Dual);
		sort = (TextView) findViewById(R.id.Sort);
		cpmsg = (TextView) findViewById(R.id.CpMsg);
		bkcolor = getResources().getDrawable(R.drawable.backgradient);
		topcolor = getResources().getColor(R.color.top);
		ac = this;
		Intent it = getIntent();
		// A package whose name ends in "fmg" always runs in file-management mode and takes
		// shared-text extras; otherwise the mode and the calling operation come from boolean
		// extras.
		if((mngf = G.pack.endsWith("fmg"))) {
			AssUrl = it.getStringExtra("AssUrl");
			AssTtl = it.getStringExtra("AssTtl");
			if(AssUrl != null)
				M.acg = ac;
		} else {
			mngf = it.getBooleanExtra("Fmg", false);
			C.l(mngf + "");
			if(!mngf) ((ImageView)findViewById(R.id.Menu)).setVisibility(View.GONE);
			select = it.getBooleanExtra("Select", false);
			frfold = it.getBooleanExtra("FromFold", false);
			frcopy = it.getBooleanExtra("FromCopy", false);
			frdel = it.getBooleanExtra("FromDel", false);
			frren = it.getBooleanExtra("FromRen", false);
			C.l("frfold：" + frfold);
			fldSel = frfold;
		}
		CUPX = 0;
		LinearLayout item = (LinearLayout)getLayoutInflater().inflate(R.layout.fitem2p, null);
		fnsz = ((TextView)item.findViewById(R.id.Fname)).getTextSize();
		fisz = ((TextView)item.findViewById(R.id.Finf)).getTextSize();
		// permitAll lets the SMB and existence checks below run on the UI thread without
		// StrictMode network violations.
		if(Build.VERSION.SDK_INT >= 11) {
			StrictMode.ThreadPolicy tp =
					new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(tp);
		}
		// In single-pane mode a saved active pane of 1 is swapped into slot 0, because only pane 0
		// is visible.
		if(!G.mng2p && G.mngAc == 1) {
			G.mngAc = 0;
			String str = G.mngPt[0];
			G.mngPt[0] = G.mngPt[1];
			G.mngPt[1] = str;
		}
		path[0] = G.mngPt[0];
		path[1] = G.mngPt[1];
		C.l("\n" + path[0].length() + " " + path[0] + "\n" + path[1].length() + " " + path[1]);
		acLv = 0;
		fldSel = false; allCkOn[acLv] = false;
		// An empty saved path shows the home list; otherwise the path is checked first, and
		// pathChk falls back to home if the folder cannot be reached.
		if(path[acLv].length() < 1) homeList();
		else {
			pathChk(acLv);
			listDsp();
		}
		dual.setChecked(G.mng2p);
		if(G.mng2p) {
			acLv = 1;
			if(path[acLv].length() < 1) homeList();
			else {
				pathChk(acLv);
				listDsp();
			}
		}
		// Dual(null) applies the pane visibility without restarting the activity, since the
		// restart only happens when v is non-null.
		Dual(null);
		btnOp();
		waitPoint(0);
		if(G.mng2p) waitPoint(1);
		ringVol = -1;
		lvFil[acLv] = lvFil[1 - acLv] = null;
		lV[acLv].getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout(){
				// lvMax is one less than the number of visible rows; fast scroll turns on when the
				// list holds more than five times that many rows, so with lvMax 10 a list of 51
				// rows or more gets it.
				lvMax = lV[acLv].getLastVisiblePosition() - lV[acLv].getFirstVisiblePosition();
				if(lvMax > 0) {
					boolean ffast = lV[acLv].getCount() > 5 * lvMax;
					if(Build.VERSION.SDK_INT >= 19) {
						lV[acLv].setFastScrollAlwaysVisible(ffast);
					} else {
						lV[acLv].setFastScrollEnabled(ffast);
					}
				}
			}
		});
	}
	/**
	 * Picks flags by API level: above 18 immersive, fullscreen and hidden navigation; 16 to 18
	 * hidden navigation and fullscreen; 14 and 15 hidden navigation only. Any other level, or b
	 * false, shows the system bars.
	 */
	public static void setNavigationbarHide(Activity ac, boolean b) {
	    View decor = ac.getWindow().getDecorView();
		if(b && Build.VERSION.SDK_INT > 18) {
	        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);                 // hide nav bar
		} else if(b && Build.VERSION.SDK_INT > 15) {
	        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	        		| View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else if(b && Build.VERSION.SDK_INT > 13) {
	        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
	        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}
    /**
     * On failure the pane's path and saved scroll position are cleared and the home list is shown
     * in its place.
     */
    private void pathChk(int sdACLv) {
    	if(!_pathChk(sdACLv, G.mngPt[sdACLv])) {
    		M.mesgDB(ac,G.mngPt[sdACLv]
    				+ "\n" + "に接続出来ません。\nホームに切替えます。");
    		path[sdACLv] = "";
    		G.mngVp[sdACLv] = 0;
    		homeList( );
    	}
	}
    /**
     * Local paths only need to exist. SMB paths need Wi-Fi on, then up to five tries, 400 ms
     * apart, each requiring a reply from Share.ping and an existing SmbFile; the result is true
     * only if one try succeeded.
     */
    public boolean _pathChk(int sdACLv, String pth) {
		boolean ok = true;
		if(!pth.startsWith("smb://"))
			ok = (new File(pth)).exists();
		else  { // smb://
    		WifiManager wm = null;
    		try { wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE); }
    		catch(Exception e) { wm = null; }
    		if (wm == null || !wm.isWifiEnabled()) {
        		M.mesgDB(ac,"Wi-Fiが無効です。\nシステム設定で有効にしてください。\nホームに切替えます。");
        		G.mngPt[sdACLv] = "";
        		G.mngVp[sdACLv] = 0;
        		ok = false;
	    		homeList( );
    		} else {
				boolean ok5 = false;
				int idx = pth.indexOf('@');
				String addr = pth;
				if(idx > -1) addr = pth.substring(idx + 1);
				idx = addr.indexOf('/');
				if(idx > -1) addr = addr.substring(0, idx);
	    		for(int i = 0; i < 5; i++) {
	    			C.l(pth + " " + i);
	    			try {
		    			if(Share.ping(0, addr)) {
							ok = (new SmbFile(pth)).exists();
			    			if(ok) {
			    				ok5 = ok;
				    			break;
			    			}
	    				}
	    			} catch(Exception e) {}
	    			sleep(400);
	    		}
				ok = ok5;
    		}
		}
    	return ok;
    }
    /**
     * Waits on this activity's monitor for msec milliseconds as a delay; wait needs the monitor
     * held, which is why the method is synchronized.
     */
    public synchronized void sleep(long msec) {
    	try { wait(msec); }
    	catch (InterruptedException e) {}
	}
	/**
	 * Posting defers setSelection until the ListView has processed its adapter, so the saved
	 * first-visible row in G.mngVp is restored after layout.
	 */
	private void waitPoint(final int sdACLv) {
		 if(lV[sdACLv] != null) {
			lV[sdACLv].post(new Runnable() {
				@Override
				public void run() {
					lV[sdACLv].setSelection(G.mngVp[sdACLv]);
				}
			});
		 }
	}
	/**
	 * shT is true for a short tap and false for a long press; sel is true only for checkable file
	 * rows.
	 */
	private void lviwClick(boolean shT, final int pos, final int fidx, final String fname, final String finf, boolean sel) {
		if(shT){
			allCkOn[acLv] = false;
			if(!sel) {
				int ph = -1;
				// A non-file row whose name starts with one of the three G.rN entries counts as a
				// home entry; it is usable only when its finf equals the matching G.rT entry,
				// otherwise a notice is shown and nothing else happens.
				for(int k = 0; k <= 2; k++) {
					if(fname.startsWith(G.rN[k])) {
						C.l(fname + " " + G.rN[k]);
						if(G.rT[k] != null && finf.equals(G.rT[k])) ph = k;
						else {
							if(k == 1) M.Ctoast(G.rN[k] + "\n" + "は利用出来ません。");
							else M.Ctoast(G.rN[k] + "は未接続です。\n" + "「共有設定」で\nフォルダ設定してください。");
							return;
						}
					}
				}
				// Home entries 0 and 1 jump straight to their G.rT path, entry 2 goes through
				// share(), and any other folder row is appended to the current path.
				if(ph > -1) {
					if(ph < 2) path[acLv] = G.rT[ph];
					else share();
				}else path[acLv] += "/" + fname;
				listDsp();
				lV[acLv].setSelection(0);
				return;
			}
			C.l(fname + " " + mngf);
			if(!mngf) {
				btok.setVisibility(View.VISIBLE);
				btok.setText("開く");
				selFn = fname;
			}
			// While a destination is being picked, tapping a file only relists the pane; nothing
			// is checked.
			if(fldSel) {
				listDsp();
				return;
			}
			// Toggles only the tapped row, but copies every row's state into chked by fidx.
			for (int i = 0; i < adapter[acLv].getCount(); i++) { // 複数選択
				AppData ad = adapter[acLv].getItem(i);
				if(i == pos)ad.setChecked(!ad.isChecked());
				chked[ad.getFidx()] = ad.isChecked();
			}
			adapter[acLv].notifyDataSetChanged();
		} else {
			selFn = fname;
			longInit(sel);
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(( event.getAction() & 0xFF) == MotionEvent.ACTION_DOWN) {
			boolean isInside = false;
			Rect rect = new Rect();
			if(longFl != null) {
				longFl.getGlobalVisibleRect(rect);
				isInside = rect.contains((int)event.getX(), (int)event.getY());
			}
			// When both pop-ups are open, only the sort pop-up's rectangle decides isInside.
			if(sortFl != null) {
				sortFl.getGlobalVisibleRect(rect);
				isInside = rect.contains((int)event.getX(), (int)event.getY());
			}
			if(!isInside) {
				if(FlyClose()) return true;
				int sdACLv = 1 - acLv;
				if(G.mng2p && pane[sdACLv] != null) {
					pane[sdACLv].getGlobalVisibleRect(rect);
					isInside = rect.contains((int)event.getX(), (int)event.getY());
					if(isInside) {
						acLv = sdACLv;
						colOp(); btnOp();
						return true;
					}
				}
				inf[acLv].getGlobalVisibleRect(rect);
				isInside = rect.contains((int)event.getX(), (int)event.getY());
				if(isInside) {
					// Because every sort puts folders first, row lVfdcnt is the first file, so the
					// info bar toggles between folders and files.
					if(lV[acLv].getFirstVisiblePosition() == 0)
	    				lV[acLv].setSelection(lVfdcnt[acLv]);
					else lV[acLv].setSelection(0);
				}
			}
		}
	    return super.dispatchTouchEvent(event);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
		    int keyCode = event.getKeyCode();
		    if(keyCode == KeyEvent.KEYCODE_VOLUME_UP
		    		|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
		    	// On the first volume-key press the ring volume is saved and the ring stream is
		    	// muted; ringRestore and Close put the saved value back.
		    	if(ringVol < 0) {
			        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				    ringVol = am.getStreamVolume(AudioManager.STREAM_RING);
		    		am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		    	}
				// One page is last minus first visible row; with rows 20 to 31 visible, up goes to
				// 9 and down goes to 31.
				int top = lV[acLv].getFirstVisiblePosition();
				int cnt = lV[acLv].getLastVisiblePosition() - top;
				if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
					top = top - cnt; if(top < 0) top = 0;
				} else
					top = top + cnt;
				lV[acLv].setSelection(top);
				return true;
		    }
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Rows of sw are states: 0 a folder, 1 a folder while picking a destination, 2 home, 3 home
	 * while picking. Columns are UP, Home and sort label, share settings, OK, copy message, and
	 * dual checkbox.
	 */
	void btnOp() {
	    int sw[][] = { { View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE },
	    				{ View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE },
	    				{ View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE },
	    				{ View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE } };
	    // Bit 2 means the pane is at home (empty path) and bit 1 means destination picking, so
	    // home while picking gives state 3, where only the copy message stays visible.
	    int stt = (path[acLv].length() < 1)? 2 : 0;
	    stt |= (fldSel || frfold)? 1 : 0;
	    btup.setVisibility(sw[stt][0]);
	    bthm.setVisibility(sw[stt][1]);
	    sort.setVisibility(sw[stt][1]);
	    btst.setVisibility(sw[stt][2]);
	    btok.setVisibility(sw[stt][3]);
	    cpmsg.setVisibility(sw[stt][4]);
	    dual.setVisibility(sw[stt][5]);
	    // The select-all box shows only in management mode and only when the pane lists at least
	    // one file.
	    if(!fldSel) allck.setVisibility((!mngf || lVfcnt[acLv] <= 0)? View.GONE : View.VISIBLE);
	}
	/**
	 * Hides the shading over the active pane and shows it over the other pane, then shows the
	 * active pane's select-all state.
	 */
	void colOp() {
		if(lvFil[acLv] != null) lvFil[acLv].setVisibility(View.GONE);
		if(lvFil[1 - acLv] != null) lvFil[1 - acLv].setVisibility(View.VISIBLE);
		allck.setChecked(allCkOn[acLv]);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(G.mng2p) {
			filSet();
			colOp();
			if(AssUrl != null) {
				moveFlg = false;
				CopyMove(1);
			}
		}
		// Narrow panes get smaller button text: under 800 px for UP and LOG, under 500 px for UP,
		// Home and LOG.
		int width= pane[0].getWidth();
		if(width < 800) {
			btup.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);
			btlg.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			if(width < 500) {
				btup.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
				bthm.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				btlg.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			}
		}
	}
	/**
	 * Covers each pane with a translucent FrameLayout at the pane's on-screen position; colOp
	 * later shows it over the inactive pane only.
	 */
	void filSet() {
		Rect rect=new Rect();
		for(int k = 0; k < 2; k++) {
			// Stops at the first pane that already has an overlay, so the overlays are built only
			// once.
			if(lvFil[k] != null) break;
			if(pane[k] != null) {
				pane[k].getGlobalVisibleRect(rect);
				// getGlobalVisibleRect gives screen coordinates; when G.stbd is set, the top of
				// the visible window frame is subtracted so the margins match content-view
				// coordinates.
				if(G.stbd) {
					Rect r1 = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(r1);
					rect.top -= r1.top;
					rect.bottom -= r1.top;
				}
			}
			// A pane narrower than 10 px is taken as not laid out yet, and building stops.
			if(rect.right - rect.left < 10) break;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					rect.right - rect.left, rect.bottom - rect.top);
			lp.gravity = Gravity.NO_GRAVITY;
			lp.setMargins(rect.left, rect.top, 0, 0);
			lvFil[k] = new FrameLayout(this);
			lvFil[k].setBackgroundColor(0x60408080);
			addContentView(lvFil[k], lp);
		}
	}
	/**
	 * v is the checkbox when the user toggles it and null when called from onCreate.
	 */
	public void Dual(View v) {
		G.mng2p = dual.isChecked();
		int sw = (G.mng2p)? View.VISIBLE : View.GONE;
		pane[1].setVisibility(sw);
		if(G.mng2p) {
			// Pane 1 is listed first because listDsp acts on acLv; the active pane then goes back
			// to the saved G.mngAc.
			acLv = 1;
			listDsp();
			if(acLv != G.mngAc) acLv = G.mngAc;
			if(v != null) {
				ringRestore(); // the new instance starts with ringVol -1
				Intent it = new Intent(getIntent());
				it.setClassName(G.pack, G.pack + ".Fsel2Pane");
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(it);
			}
		} else {
			for(int k = 0; k < 2; k++) {
				if(lvFil[k] != null) {
					lvFil[k].setVisibility(View.GONE);
					lvFil[k].removeAllViews();
					lvFil[k] = null;
				}
			}
			// When turning dual mode off with pane 1 active, the two paths are swapped so the
			// folder in use moves into the visible pane 0.
			if(acLv == 1) {
				acLv = G.mngAc = 0;
				String str = path[acLv]; path[acLv] = path[1]; path[1] = str;
				listDsp();
			}
		}
		colOp();
	}
	/**
	 * During destination picking this button cancels the operation; otherwise it opens the
	 * operation menu with no row chosen and every button shown.
	 */
	public void Menu(View v) {
		if(fldSel) {
			fldSel = false;
			lvRefresh(false);
			btnOp ();
			if(bkt != null) bkt.cancel();
			M.Ctoast(((!moveFlg)? "ｺﾋﾟｰ" : "移動") + "操作を中止しました。");
			return;
		}
		selFn = "";
		longInit(true);
	}
	/**
	 * In management mode OK confirms the destination folder or saves a shared URL there; in picker
	 * mode it returns the chosen file to the caller.
	 */
	public void OK(View v) {
		if(mngf) {
			if(fldSel) {
				fldSel = false;
				lvRefresh(false);
			}
			if(bkt != null) bkt.cancel();
			if(AssUrl == null) {
				CopyMove(2);
				if(G.mngMf && !tsChg && Build.VERSION.SDK_INT <= 24)
					M.mesgDB(ac,"Android5,6,7は"
						+ "タイムスタンプが変更出来ませんので"
						+ "「更新日時保持」機能は使えません。\n"
						+ "また、SDカードのタイムスタンプも"
						+ "同様です。\n次回コピー・移動時は"
						+ "「更新日時保持」をオフにして"
						+ "ください。");
			} else {
				C.l(AssTtl + "\n" + AssUrl);
				int len = AssUrl.length();
				// Names from the shared URL are capped at 50 chars only when the whole URL would not
				// fit a file name (255 bytes with ".txt"). Otherwise the whole URL is used.
				String fn = AssUrl.substring(0, (AssUrl.getBytes().length > 250)? 50 : len);
				// An http URL with a title longer than two characters also gets a ".url" shortcut
				// named after the title, with characters invalid in file names replaced by "_".
				if(AssUrl.startsWith("http") && AssTtl.length() > 2) { // URLブックマーク
					AssTtl = AssTtl.replaceAll("[\\/:?*\"<>|\r\n\t]", "_");
					String fn2 = path[acLv] + "/" + AssTtl + ".url";
					C.l(fn2);
					_FileWrite(fn2, new StringBuffer("[InternetShortcut]\r\nURL=" + AssUrl));
				}
				fn = fn.replaceAll("[\\/:?*\"<>|\r\n\t]", "_");
				String fn1 = path[acLv] + "/" + fn + ".txt";
				C.l(fn1);
				// The shared URL itself is written into a ".txt" file in the active folder, and
				// AssUrl is cleared afterwards either way.
				if(_FileWrite(fn1, new StringBuffer(AssUrl))) {
					listDsp();
					M.Ctoast(fn + "\n" + "を" +
							"\n" + path[acLv] + "\n" + "に保存しました。");
				} else M.Ctoast(fn + "\n" + "の保存に失敗しました。");
				AssUrl = null;
			}
		}else {
			C.l(path[acLv] + "/" + selFn);
			// Returns the folder in FilePath, a single name in FileName0 and a count of 1 in
			// FileCnt.
			Intent it = new Intent();
			it.putExtra("FilePath", path[acLv]);
			it.putExtra("FileName" + 0, selFn);
			it.putExtra("FileCnt", 1);
			setResult(RESULT_OK, it);
			ringRestore();
			finish();
		}
	}
	/**
	 * frSort false only redraws both panes; true re-sorts them, skipping an inactive pane that is
	 * at home.
	 */
	private void lvRefresh(boolean frSort) {
		if(!frSort) {
			adapter[acLv].notifyDataSetChanged();
			if(G.mng2p && adapter[1 - acLv] != null)
				adapter[1 - acLv].notifyDataSetChanged();
		}else {
			adapter[acLv].sort(itemComparator);
			if(G.mng2p && adapter[1 - acLv] != null && path[1 - acLv].length() > 0)
				adapter[1 - acLv].sort(itemComparator);
		}
	}
	/**
	 * Goes to the parent folder, or to the home list when the path equals its G.rT root.
	 */
	public void UP(View v) {
		allCkOn[acLv] = allCkExe = false;
		allck.setChecked(false);
		C.l(path[acLv]);
		int nP = getRoot(path[acLv]);
		// getRoot picks the G.rT entry that the path matches; equal length means the pane is
		// already at that root.
		if(path[acLv].length() == G.rT[nP].length()) {
			path[acLv] = "";
			homeList( );
			return;
		}
		int idx = path[acLv].lastIndexOf('/');
    	// A trailing slash is dropped first, so "a/b/" and "a/b" both go up to "a".
    	if(idx == path[acLv].length() - 1) {
			path[acLv] = path[acLv].substring(0, idx);
			idx = path[acLv].lastIndexOf('/');
		}
		if((noSmb && idx >= 0)
				|| (!noSmb && idx > smbLen)) {
			path[acLv] = path[acLv].substring(0, idx);
			listDsp();
			lV[acLv].setSelection(0);
		}
	}
	/**
	 * Builds a fresh adapter with one row per G.rN entry; fidx holds the entry number, not an
	 * array index.
	 */
	void homeList( ) {
		adapter[acLv] = new Ladpt(ac,0,new ArrayList<AppData>());
		lV[acLv].setAdapter(adapter[acLv]);
		for(int k = 0; k <= 2; k++) {
			AppData ad = new AppData();
			ad.setFname(G.rN[k]);
			// Entries whose G.rT value has three characters or fewer get a short notice as finf
			// instead of a path.
			if(G.rT[k].length() > 3) ad.setFinf(G.rT[k]);
			else if(k == 1) ad.setFinf("利用出来ません");
			else ad.setFinf("未接続です");
			ad.setFidx(k);
			adapter[acLv].add(ad);
		}
		inf[acLv].setText(" ホーム");
		cnt[acLv].setText("");
		btnOp();
	}
	public void Home(View v) {
		path[acLv] = "";
		homeList();
	}
	/**
	 * Opens the configured share if it lists at least one entry; a setting of three characters or
	 * fewer opens the share settings screen instead.
	 */
	public void share() {
		if(G.share.length() > 3) {
			boolean ok = false;
			try {
		        if((new SmbFile(G.share)).listFiles().length > 0) {
					path[acLv] = G.share;
					fListSmb(true);
					ok = true;
		        }
			} catch (Exception e) {}
			if(ok) {
				try { btnOp(); } catch (Exception e) {}
			}
			if(!ok)
        		M.mesgDB(ac,G.share
        				+ "\n" + "この設定値は使えません。\n共有ﾌｫﾙﾀﾞを再設定してください。");
		} else ShSet(null);
	}
	public void ShSet(View v) {
		Intent it = new Intent();
		it.setClassName(G.pack, G.pack + ".Share");
		startActivityForResult(it, R.integer.SHARE_REQUEST);
	}
	/**
	 * allCkExe makes the relisting apply allCkOn to each file row; the scroll position is saved
	 * first so it can be restored.
	 */
	public void AllCk(View v) {
		allCkOn[acLv] = allck.isChecked();
		allCkExe = true;
		G.mngVp[acLv] = lV[acLv].getFirstVisiblePosition();
		listDsp();
	}
	/**
	 * Opens the folder history only when G.Fdcnt has entries; the chosen entry comes back under
	 * LOG_REQUEST.
	 */
	public void LOG(View v) {
		if(G.Fdcnt > 0) {
			Intent it = new Intent();
			it.setClassName(G.pack, G.pack + ".CmLog");
			it.putExtra("Mode", 3);
			startActivityForResult(it, R.integer.LOG_REQUEST);
		} else M.Ctoast("ﾌｫﾙﾀﾞ履歴は在りません。");
	}
	public void Help(View v) { start_sub( "Help" ); }
	/**
	 * The opened activity is told which class started it: this activity in management mode, Fsel
	 * otherwise.
	 */
	void start_sub( String className ) {
		Intent it = new Intent();
		it.setClassName(G.pack, G.pack + "." + className);
		if(mngf) it.putExtra("ClassName", this.getClass().getName());
		else it.putExtra("ClassName", G.pack + ".Fsel");
		startActivity(it);
	}
	/**
	 * Puts the ring volume back only if a volume key muted it during this run (ringVol reset to -1
	 * otherwise).
	 */
	private void ringRestore() {
		if(ringVol > -1) {
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_RING, ringVol, 0);
		}
	}
	public void Close(View v) {
		if(ringVol > -1) {
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    	am.setStreamVolume(AudioManager.STREAM_RING, ringVol, 0);
		}
		// An open pop-up is closed first and the activity stays, so Back closes a pop-up before it
		// leaves.
		if(FlyClose()) return;
		if(bkt != null) bkt.cancel();
		if(mngf) setResult(RESULT_OK); // ファイル管理
		else setResult(RESULT_CANCELED); // ファイル名選択
		finish();
	}
	/**
	 * Step 0 asks for confirmation, step 1 enters destination picking, step 2 checks the chosen
	 * destination and starts the transfer.
	 */
	void CopyMove(int c) {
		String mvMsg;
		if(!moveFlg) mvMsg = "ｺﾋﾟｰ";
		else mvMsg = "移動";
		switch(c) {
		case 0:
			// The Db activity returns Num 1, which onActivityResult turns into CopyMove(1).
			String msg = "次の" + fcnt + "個のﾌｧｲﾙを" + mvMsg + "しますか？\n";
			for(int idx = 0; idx < fcnt; idx++) {
				msg += "◆" + fnm[idx];
				if(idx < fcnt - 1) msg += "\n";
			}
			Intent it = new Intent();
			it.setClassName(G.pack, G.pack + ".Db");
			it.putExtra("YN", true);
			it.putExtra("Mf", true);
			it.putExtra("Num", 1);
			it.putExtra("Mesg", msg);
			ac.startActivityForResult(it, R.integer.YESNO_REQUEST);
			break;
		case 1:
			// The current folder is remembered as the source, and the copy message blinks until OK
			// or Menu cancels the timer.
			nmSv = path[acLv];
			fldSel = true;
			lvRefresh(false);
			cpmsg.setText(mvMsg + "先ﾌｫﾙﾀﾞを選択し、決定してください。");
			if(bkt != null) bkt.cancel();
			bkt = new BlinkTimer(Integer.MAX_VALUE, 500); bkt.start();
			cpmsg.setVisibility(View.VISIBLE);
			allck.setVisibility(View.GONE);
			dual.setVisibility(View.GONE);
			break;
		case 2:
			C.l(nmSv + "/" + fnm[0] + "\n→" + path[acLv]);
			// For destinations under G.rT[1] on API 19 and later, a true result from Sd.reqSdUri
			// stops here without copying.
			if(path[acLv].startsWith(G.rT[1])
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if(Sd.reqSdUri(ac)) return;
			}
			for(int idx = 0; idx < fcnt; idx++) {
				// Copying into the source folder itself prefixes the names with "_コピー_". The first
				// existing target brings up an overwrite question whose Num 6 leads to
				// CopyMove_Exc.
				String pathExit = path[acLv] + (path[acLv].equals(nmSv)? "/_コピー_" : "/") + fnm[idx];
				if(existChk(pathExit)) {
					M.yesNoDB(ac, 6,pathExit
							+ "\n" + "は既に存在します。\n上書きしますか？");
					return;
				}
			}
			CopyMove_Exc();
			break;
		}
	}
	/**
	 * Builds source paths from nmSv and fnm and one destination prefix from the active folder,
	 * then starts FileCopyLv as a move or a copy.
	 */
	void CopyMove_Exc( ) {
		if(path[acLv].startsWith(G.rT[1])
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if(Sd.reqSdUri(ac)) return;
		}
		String[] pathFd = new String [fcnt];
		String pt = null;
		for(int i = 0; i < fcnt; i++) {
			pt = path[acLv] + "/";
			if(path[acLv].equals(nmSv)) pt += "_コピー_";
			pathFd[i] = nmSv + "/" + fnm[i]; // 移動＆コピー
		}
		FileCopyLv(ac, (moveFlg)? 1 : 0, pathFd, pt);
	}
	/**
	 * w false asks for confirmation, which returns Num 2 and calls back with w true. Names are
	 * resolved in the active folder at that moment.
	 */
	void Delete(boolean w) {
		if(!w) {
			String msg = "次の" + fcnt + "個のﾌｧｲﾙを削除しますか？\n";
			for(int idx = 0; idx < fcnt; idx++) {
				msg += "◆" + fnm[idx];
				if(idx < fcnt - 1) msg += "\n";
			}
			M.yesNoDB(ac, 2, msg);
		} else {
			M.Ctoast(fcnt + " ヶを削除しています。");
			String[] pathFd = new String [fcnt];
			for(int i = 0; i < fcnt; i++) pathFd[i] = path[acLv] + "/" + fnm[i];
			boolean ok = FileDel(pathFd);
			listDsp();
			if(ok) M.Ctoast(fcnt + " ヶを削除しました。");
			else M.Ctoast(fcnt + " ヶを削除出来ませんでした。");
		}
	}
	/**
	 * The EditDb activity returns Num 3 with the new name, and Name(true, name) then renames nmSv
	 * inside the active folder.
	 */
	void Name(boolean w, String sv) {
		if(!w) {
			nmSv = sv;
			String msg = nmSv + "\n"
					+ "この名前を変更する場合は、下欄に新名を入力し"
					+ "[実行]を押してください。";
			Intent it = new Intent();
			it.setClassName(G.pack, G.pack + ".EditDb");
			it.putExtra("Num", 3);
			it.putExtra("Mesg", msg);
			ac.startActivityForResult(it, R.integer.YESNO_REQUEST);
		} else {
			boolean ok = false;
			// prcNum picks the API: plain File, DocumentFile for the path family it marks 1, or
			// SmbFile, where the absence of an exception counts as success.
			switch(prcNum(path[acLv])) {
			case 0: // File
				ok = (new File(path[acLv] + "/" + nmSv))
						.renameTo(new File(path[acLv] + "/" + sv));
				break;
			case 1: // DocumentFile
				DocumentFile df = Sd.getDocFile(ac, path[acLv] + "/" + nmSv, false);
				if(df != null) {
					ok = df.renameTo(sv);
					C.l("\n" + sv);
				}
				break;
			case 2: // SmbFile
				try {
					(new SmbFile(path[acLv] + "/" + nmSv))
						.renameTo(new SmbFile(path[acLv] + "/" + sv));
					ok = true;
				} catch (Exception e) {}
			}
			listDsp();
			if(ok) M.Ctoast("名変しました。");
			else M.Ctoast("名変出来ませんでした。");
		}
	}
	/**
	 * nmSv stores the folder offered for creation; on return the pane moves to that folder before
	 * the new subfolder is made in it, so a chosen subfolder becomes the current path.
	 */
	void Make(boolean w, String sv) {
		if(!w) {
			String msg = sv + "\n"
					+ "ここにﾌｫﾙﾀﾞを作成する場合は、下欄にﾌｫﾙﾀﾞ名を入力し"
					+ "[実行]を押してください。";
			Intent it = new Intent();
			it.setClassName(G.pack, G.pack + ".EditDb");
			it.putExtra("Num", 4);
			it.putExtra("Mesg", msg);
			ac.startActivityForResult(it, R.integer.YESNO_REQUEST);
			nmSv = sv;
		} else {
			path[acLv] = nmSv;
			// An empty name creates nothing and only shows a notice.
			if(sv.length() > 0) {
				boolean ok = false;
				switch(prcNum(path[acLv])) {
				case 0:
					ok = ((new File(path[acLv] + "/" + sv)).mkdir());
					break;
				case 1:
					DocumentFile df = Sd.getDocFile(ac, path[acLv], true);
					if(df != null) {
						try {
							df.createDirectory(sv);
							ok = true;
						}
						catch (Exception e) {}
				    }
					break;
				case 2:
					try {
						(new SmbFile(path[acLv] + "/" + sv)).mkdir();
						ok = true;
					} catch (Exception e) {}
				}
				listDsp();
				if(ok) M.Ctoast("フォルダを作成しました。");
				else M.Ctoast("フォルダを作成出来ませんでした。");
			} else M.Ctoast("フォルダ名を入力してください。");
		}
	}
	/**
	 * Handles every operation-menu button; it collects the checked names into fnm, stopping at
	 * SFMAX, and falls back to the long-pressed name when nothing is checked.
	 */
	public void LongMenu(View v) {
		G.mngVp[acLv] = lV[acLv].getFirstVisiblePosition();
		fcnt = 0;
		for(int i = 0; i < adapter[acLv].getCount(); i++) {
			AppData ad = adapter[acLv].getItem(i);
			if(ad.isChecked()) {
				if(fcnt >= SFMAX) {
					M.Ctoast("最大選択数は2000です。\n操作を分割して、\n実行してください。");
					break;
				}
				fnm[fcnt] = ad.getFname();
				fcnt ++;
			}
		}
		// The button ids from menu_long_1 to menu_long_7 are used as a consecutive range, so arg 0
		// to 6 maps to copy, move, delete, rename, new folder, swap panes and open.
		int arg = v.getId() - R.id.menu_long_1;
		if((arg == 3 || arg == 5) && fcnt > 1) {
			M.Ctoast("複数選択は出来ません。");
			FlyClose();
			return;
		}
		// New folder and swap do not need a target; every other operation needs a checked row or
		// the long-pressed name.
		if(fcnt == 0 && arg != 4 && arg != 5) {
			if(selFn.length() > 0) {
				fnm[0] = selFn;
				fcnt = 1;
			} else {
				M.Ctoast("操作対象を\n選択してください。");
				FlyClose();
				return;
			}
		}
		switch(arg) {
		case 0: // コピー
			moveFlg = false;
			CopyMove(0); break;
		case 1: // 移動
			moveFlg = true;
			CopyMove(0); break;
		case 2: // 削除
			C.l(arg + " " + selIsF + " " + path[acLv]);
			// Deletion is refused only for a non-file row on an SMB path.
			if(selIsF || !path[acLv].startsWith("smb://")) Delete(false);
			else M.Ctoast("共有ﾌｫﾙﾀﾞの\nﾌｫﾙﾀﾞ削除は出来ません。");
			break;
		case 3: // 名前変更
			Name(false, fnm[0]); break;
		case 4: // ﾌｫﾙﾀﾞ新規作成
			// A folder can be created in the long-pressed folder or, with no row chosen, in the
			// current folder; a long-pressed file gives a notice instead.
			if(selFn.length() < 1 || !selIsF)
				Make(false, selFn.length() > 0? path[acLv] + "/" + selFn : path[acLv]);
			else M.Ctoast("フォルダを選択してください。");
			break;
		case 5: // 画面切替
			if(G.mng2p) {
				// The paths are swapped and each pane is relisted in turn by flipping acLv, so the
				// active pane index stays the same.
				String str = path[0]; path[0] = path[1]; path[1] = str;
				acLv = 1 - acLv;
				if (path[acLv].length() > 0) listDsp();
				else homeList();
				acLv = 1 - acLv;
				if (path[acLv].length() > 0) listDsp();
				else homeList();
				M.Ctoast((!G.Yoko? "上下" : "左右") + "画面交換しました。");
			}
			break;
		case 6: // ファイルを開く
			String exePathF = path[acLv] + "/" + fnm[0];
			boolean ok = false;
			if(!path[acLv].startsWith("smb://"))
				ok = (new File(exePathF)).isFile();
			else {
				try { ok = (new SmbFile(exePathF)).isFile(); }
				catch (Exception e) {}
			}
			if(ok) Sub.intntCall(ac, exePathF);
			else M.Ctoast("ﾌｧｲﾙを選択してください。");
			break;
		default:
		}
		FlyClose();
	}
	/**
	 * Returns true if a pop-up menu was open and has been removed, so callers can treat the event
	 * as used.
	 */
	boolean FlyClose( ) {
		boolean ok = false;
		if(longFl != null) {
			longFl.removeAllViews();
			longFl = null;
			ok = true;
		}
		if(sortFl != null) {
			sortFl.removeAllViews();
			sortFl = null;
			ok = true;
		}
		return ok;
	}
	/**
	 * frLM is true when the menu opens from a file row or from the Menu button; it decides which
	 * buttons show and is stored in selIsF.
	 */
	void longInit(boolean frLM) {
		longFl = (FrameLayout)getLayoutInflater().inflate(R.layout.menu_long, null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		// The pop-up's anchor depends on G.Div, G.Yoko and G.v, and defaults to the bottom-left
		// corner.
		int gv = Gravity.LEFT | Gravity.BOTTOM;
		if(G.Div) {
			if(!G.Yoko) {
				if(G.v == 0) gv = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			} else if(G.v == 1) gv = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		}
		lp.gravity = gv;
		addContentView(longFl, lp);
    	float dHi = ac.getResources().getDisplayMetrics().density;
    	// Buttons are three units wide and one unit high, a unit being 35 dp in pixels, both
    	// scaled by G.mag[G.mnMg].
    	int hi = (int)(35 * dHi + 0.5f);
    	Button bt;
    	int mgBt = (int)(hi*3*G.mag[G.mnMg]);
    	int mgWd = (int)(hi*G.mag[G.mnMg]);
		float tsz = ((TextView)longFl.findViewById(R.id.menu_long_1)).getTextSize();
		// The pixel text size is scaled and divided by density, since setTextSize(float) takes
		// scaled units.
		tsz = tsz*G.mag[G.mnMg]/dHi;
    	for(int v = R.id.menu_long_1; v <= R.id.menu_long_7; v++) {
    		bt = (Button)findViewById(v);
    		// ファイル以外ではコピー・移動・ファイルを開くを隠す
    		if(frLM || (v > R.id.menu_long_2 && v != R.id.menu_long_7)) {
				bt.setWidth(mgBt);
				bt.setHeight(mgWd);
				bt.setTextSize(tsz);
    		} else
    			bt.setVisibility(View.GONE);
    		// The pane-swap button shows only in dual mode, labelled for vertical or horizontal
    		// panes.
    		if(v == R.id.menu_long_6) {
    			if(G.mng2p) bt.setText((!G.Yoko)? "上下交換" : "左右交換");
    			else bt.setVisibility(View.GONE);
    		}
    	}
		selIsF = frLM;
	}
	public void Sort(View v) { if(!FlyClose()) sortFl = Sub.sortInit(ac); }
	/**
	 * The sort mode is the button's offset from menu_sort_1, matching itemComparator's cases 0 to
	 * 5.
	 */
	public void SortMenu(View v) {
		G.sort = v.getId() - R.id.menu_sort_1;
		lvRefresh(true);
		sort.setText(" " + G.sname[G.sort]);
		FlyClose();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		G.mngAc = acLv;
		G.mngPt[0] = path[0];
		G.mngPt[1] = path[1];
		G.mngVp[0] = lV[0].getFirstVisiblePosition();
		G.mngVp[1] = lV[1].getFirstVisiblePosition();
		C.l("onDestroy");
		if(AssTtl != null) {
			C.l("exit_proc Call");
			M act = new M();
			act.exit_proc(ac);
		}
	}
	@Override
	public void onBackPressed() {
  		Close(null);
	}
	/**
	 * Relists the active pane from its path, sorts it, and updates its header, counts, buttons and
	 * the folder history.
	 */
	void listDsp() {
		// An empty path means the pane shows the home list, which has no folder to list.
		if(path[acLv].length() < 1) return;
		if(!path[acLv].startsWith("smb://")) file_list(true);
		else {
			try {
				fListSmb( true );
			} catch(Exception ex)	 {
			}
		}
		if(adapter[acLv] != null) adapter[acLv].sort(itemComparator);
		else M.Ctoast("adapter[" + acLv + "]=null Error!\n" + path[acLv]);
		sort.setVisibility(View.VISIBLE);
		sort.setText(" " + G.sname[G.sort] + "  ");
		inf[acLv].setText(smPath(" " + G.rNss[getRoot(path[acLv])] + path[acLv]));
		if(cnt[acLv] == null) cnt[acLv] = (TextView)findViewById(R.id.Cnt0);
		// Shown as folders-files, so 3 folders and 12 files read "3-12".
		if(cnt[acLv] != null)
			cnt[acLv].setText(lVfdcnt[acLv] + "-" + lVfcnt[acLv]);
		selFn = "";
		colOp(); btnOp();
		fdLogSet(path[acLv]);
	}
	/**
	 * Returns 2 for SMB paths; for other paths it returns the index of the longest G.rT entry, 0
	 * or 1, that starts the path, so when one entry is a prefix of the other the longer one wins;
	 * it defaults to 0.
	 */
	public static int getRoot(String pt) {
		int ret = 2, lgMx = 0;
		if(!pt.startsWith("smb://")) {
			ret = 0;
			for(int k = 0; k <= 1; k++)
				if(G.rT[k] != null)
					if(pt.startsWith(G.rT[k])) {
						int lgTh = G.rT[k].length();
						if(lgTh > lgMx) {
							lgMx = lgTh;
							ret = k;
						}
					}
		}
		return ret;
	}
	/**
	 * Like getRoot, but below API 19 the value 1 becomes 0, so those paths use plain File calls.
	 */
	public static int prcNum(String pt) {
		int ret = 2;
		if(!pt.startsWith("smb://")) {
			ret = getRoot(pt);
			if(ret == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				ret = 0;
		}
		return ret;
	}
	/**
	 * Replaces the matched G.rT prefix with its G.rN label and shows that label at 70% size.
	 */
	public static SpannableStringBuilder rnPath(String pt) {
		int nR = Fsel2Pane.getRoot(pt);
		String pattern = pt.replace(G.rT[nR], G.rN[nR]);
	    SpannableStringBuilder ssb = new SpannableStringBuilder();
	    ssb.append(pattern);
	    ssb.setSpan(new RelativeSizeSpan(0.7f), 0, G.rN[nR].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    return ssb;
	}
	public static SpannableStringBuilder smPath(String path) {
		int bt = 0, ed = 1, ln = 0;
		for(int k = 0; k <= 2; k++) {
			if(G.rT[k] != null) {
				int start, len;
				if(k < 2) {
					len = G.rT[k].length();
					start = path.indexOf(G.rT[k]);
				} else {
					len = 6;
					start = path.indexOf("smb://");
				}
				if(start > -1 && len > ln) {
					bt = start;
					ed = start + len;
					ln = len;
				}
			}
		}
	    SpannableStringBuilder ssb = new SpannableStringBuilder();
	    ssb.append(path);
	    ssb.setSpan(new RelativeSizeSpan(0.7f), bt,
	    		ed, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    return ssb;
	}
	/**
	 * Lists a local folder into a new adapter, up to FMAX entries, counting files and folders on
	 * the way.
	 */
	boolean file_list( boolean lnflg ) {
		noSmb = true;
		File fDir;
		try { fDir = new File( path[ acLv ] ); }
	    catch(Exception ex) {
			path[ acLv ] = G.rT[ 0 ];
			fDir = new File( path[ acLv ] );
	    }
	    flist[acLv] = null;
	    flist[acLv] = fDir.listFiles();
	    // A null listing leaves the previous adapter in place, shows a notice and returns false.
	    if(flist[acLv] == null) {
	    	M.Ctoast("flist[" + acLv + "]=null Error!\n" + path[acLv]);
	    	return false;
	    }
	    int max = (flist[acLv].length < FMAX)? flist[acLv].length : FMAX;
		lVfdcnt[acLv] = lVfcnt[acLv] = 0;
		adapter[acLv] = new Ladpt(ac,0,new ArrayList<AppData>());
		lV[acLv].setAdapter(adapter[acLv]);
		for (int i = 0; i < max; i++) {
			AppData ad= new AppData();
			ad.setFname(flist[acLv][i].getName());
			int len = (int)flist[acLv][i].length();
			java.sql.Date date = new java.sql.Date(flist[acLv][i].lastModified());
			java.sql.Time time = new java.sql.Time(flist[acLv][i].lastModified());
			String finf;
			if (flist[acLv][i].isFile()) {
				// java.sql.Date gives "yyyy-MM-dd" and Time "HH:mm:ss", so dropping the century
				// and the seconds gives "yy-MM-dd  HH:mm".
				finf = M.comma(len) + "B   "
						+ date.toString().substring(2) + "  " + time.toString().substring(0, 5);
				if(allCkExe) ad.setChecked(allCkOn[acLv]);
				lVfcnt[acLv]++;
			} else {
				finf = date.toString().substring(2) + "  "	+ time.toString().substring(0, 5);
				lVfdcnt[acLv]++;
			}
			ad.setFinf(finf);
			ad.setFidx(i);
			adapter[acLv].add(ad);
		}
	    return false;
	}
	/**
	 * Lists an SMB folder into a new adapter, up to FMAX entries; jcifs errors go to the caller.
	 */
	boolean fListSmb( boolean lnflg )
			throws SmbException, MalformedURLException {
		noSmb = false;
		String fDir = path[acLv];
		// A trailing slash is added so the URL names a directory for SmbFile.listFiles.
		if(fDir.lastIndexOf('/') < fDir.length() - 1) fDir += "/";
		SmbFile fLst = new SmbFile(fDir);
		flSmb[acLv] = fLst.listFiles();
		if(flSmb[acLv] == null) return false;
		int max = (flSmb[acLv].length < FMAX)? flSmb[acLv].length : FMAX;
		lVfdcnt[acLv] = lVfcnt[acLv] = 0;
		adapter[acLv] = new Ladpt(this,0,new ArrayList<AppData>());
	    lV[acLv].setAdapter(adapter[acLv]);
		for (int idx = 0; idx < max ; idx++) {
			AppData ad= new AppData();
			String cp = flSmb[acLv][idx].getName();
			// SmbFile.getName ends folder names with '/', which is cut off here.
			int cnPos  = cp.lastIndexOf('/');
			if(cnPos < 0) cnPos = cp.length();
			String cnt = cp.substring(0, cnPos);
			ad.setFname(cnt);
			int len = (int)flSmb[acLv][idx].length();
			java.sql.Date date = new java.sql.Date(flSmb[acLv][idx].lastModified());
			java.sql.Time time = new java.sql.Time(flSmb[acLv][idx].lastModified());
			String finf;
			if (flSmb[acLv][idx].isFile()) {
				finf = M.comma(len) + "B   "
						+ date.toString().substring(2) + "  " + time.toString().substring(0, 5);
				if(allCkExe) ad.setChecked(allCkOn[acLv]);
				lVfcnt[acLv]++;
			} else {
				// SMB folders show only the date, which also keeps their finf under the 16
				// characters that mark a checkable row.
				finf = date.toString().substring(2);
				lVfdcnt[acLv]++;
			}
			ad.setFinf(finf);
			ad.setFidx(idx);
			adapter[acLv].add(ad);
		}
	    return false;
	}
	/**
	 * Keeps G.Fdlg as a most-recent-last folder history of up to 80 entries, with a display
	 * timestamp for each in G.Fddt.
	 */
	public static void fdLogSet(String path) {
		if(G.Fdcnt > 0) {
			int idx = -1;
			for(int i = 0; i < G.Fdcnt; i++) {
				if(path.equals(G.Fdlg[i])) {
					idx = i;
					break;
				}
			}
			// An existing entry for the same path is removed and the later entries shift down, so
			// revisiting moves the path to the end instead of adding a duplicate.
			if(idx > -1) {
				G.Fdcnt--;
				for(int i = idx; i < G.Fdcnt; i++) {
					G.Fddt[i] = G.Fddt[i+1];
					G.Fdlg[i] = G.Fdlg[i+1];
				}
			}
		}
		// When full, the oldest entry at index 0 is dropped and the count becomes 79, leaving room
		// for the new one.
		if(G.Fdcnt >= 80) {
			for(int i = 1; i < 80; i++) {
				G.Fddt[i-1] = G.Fddt[i];
				G.Fdlg[i-1] = G.Fdlg[i];
			}
			G.Fdcnt = 79;
		}
		android.text.format.Time now = new android.text.format.Time();
		now.setToNow();
		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the Sunday-first wk array.
		int week = calendar.get(Calendar.DAY_OF_WEEK)-1;
		String wk[] = { "日","月","火","水","木","金","土" };
		G.Fddt[G.Fdcnt] = String.format("%d/%d(%s) %d:%02d",
				now.month + 1, now.monthDay, wk[week], now.hour, now.minute);
		G.Fdlg[G.Fdcnt] = path;
		G.Fdcnt++;
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case R.integer.SHARE_REQUEST:
            if(resultCode == RESULT_OK) {
            	String sr = data.getStringExtra("URL");
            	// A trailing slash is removed before the URL becomes the pane path, G.share and
            	// G.rT[2].
            	int idx = sr.lastIndexOf('/');
            	if(idx == sr.length() - 1) sr = sr.substring(0,idx);
        		path[acLv] = sr;
        		G.share = sr;
        		G.rT[2] = sr;
                C.l("G.rT[2]：" + G.rT[2]);
                listDsp( );
            }
            break;
        case R.integer.FAV_REQUEST:
            Intent it = new Intent();
        	// FAV results: RESULT_OK hands the location to the document view and finishes, 1 opens
        	// Pview for the file, and 2 offers the file to any app for text/plain.
        	switch(resultCode) {
        	case RESULT_OK:
        		// ロケーションを Dspクラスに渡す
    			Dsp.tagClear();
    			G.path[M.ti()] = path[acLv];
        		G.fn[M.ti()] = fnm[0];
        		G.cl[G.v] = 0;
        		M.callDsp(0);
        		M.Ctoast("指定の文書\n" + "『" + G.fn[M.ti()] + "』\n" + "を表示します。");
        		ringRestore();
        		finish();
        		break;
        	case 1:
        		it.setClassName(G.pack, G.pack + ".Pview");
    			it.putExtra("Path", path[acLv] + "/" + fnm[0]);
    			startActivityForResult(it, R.integer.INTNT_REQUEST);
        		break;
        	case 2:
        		it.setAction(Intent.ACTION_VIEW);
        		String docPath = path[acLv] + "/" + fnm[0];
				it.setDataAndType(Uri.parse("file://" + docPath),"text/plain");
	        	try {
	        		ac.startActivityForResult(it, R.integer.INTNT_REQUEST);
	        	} catch (Exception e) {
	            	M.Ctoast("ﾃｷｽﾄｱﾌﾟﾘが在りません。\nﾃｷｽﾄｱﾌﾟﾘをｲﾝｽﾄしてください。");
	        	}
            	break;
        	}
        	break;
        case R.integer.LOG_REQUEST:
        	if(resultCode == RESULT_OK) {
				int num = data.getIntExtra("Pos", 0);
				// Pos counts back from the newest entry, so with 10 entries Pos 0 selects index 9.
				String s = G.Fdlg[G.Fdcnt-num-1];
				boolean ok = _pathChk(acLv, s);
				if(ok) {
					path[acLv] = s;
					listDsp(); 
					lV[acLv].setSelection(0);
				} else
					M.mesgDB(ac, 
        				s + "\nこのﾌｫﾙﾀﾞは使用出来ません。");
        	} else M.Ctoast(G.Fdcnt + "履歴　未選択 ");
        	break;
        case R.integer.INTNT_REQUEST:
        	Sub.intntRcv(ac, resultCode);
        	break;
        case R.integer.YESNO_REQUEST:
            // The Num extra names the step that was confirmed: 1 copy/move, 2 delete, 3 rename, 4
            // new folder, 5 deletion of move sources, 6 overwrite.
            if(data != null) {
	            if(resultCode == RESULT_OK) {
	    	    	int num = data.getIntExtra("Num", -1);
            		String name;
	    	    	switch(num) {
	    	    	case 1:
            			CopyMove(1);
	    	    		break;
	    	    	case 2:
	    	    		Delete(true);
	    	    		break;
	    	    	case 3:
	    	    		name = data.getStringExtra("Name");
	                	Name(true, name);
	    	    		break;
	    	    	case 4:
	    	    		name = data.getStringExtra("Name");
	                	Make(true, name);
	    	    		break;
	    	    	case 5:
	    	    		FileDel(delPath); // 移動元の削除
	    	    		try { Thread.sleep(500); }
	    				catch (InterruptedException e) {}
	    				// listDsp acts on acLv only, so acLv is flipped to relist the opposite
	    				// pane and then flipped back.
	    				acLv = 1 - acLv;
	    				listDsp();
	    				acLv = 1 - acLv;
	    	    		break;
	    			case 6:
	    				CopyMove_Exc();
	    				break;
	    			case 9:
	    				Sub.intntRcv(null, 0);
	    	    	}
	            }
            }
            break;
        }
    }
	/**
	 * Sets up the shared copy state and a progress dialog, then copies each source to dstPath plus
	 * its file name on a new thread.
	 */
	void FileCopyLv(Activity ac, int md, String[] pathFd, String pt) {
		acFC = ac;
		mode = md;
		// For a move, the source list is kept in delPath so the later confirmation can delete it.
		if(md == 1) delPath = pathFd;
		prgDlg = new ProgressDialog(acFC);
		prgDlg.setMessage("");
		prgDlg.setIndeterminate(false); //インジケータを表示しない
		prgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); //スタイル設定
		prgDlg.incrementProgressBy(0);
		prgDlg.setCancelable(false);
	    // The cancel button only sets cpyCanc; the thread checks it after each 1 MiB chunk and
	    // after each file.
	    prgDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "コピー中止！",
	    	new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cpyCanc = true;
				}
	    	});
		cpyExec = true; cpyCanc = false; cpyErr = false;
		final String[] srcPath = pathFd;
		final String dstPath = pt;
		fMax = pathFd.length;
		if(fMax == 1) prgDlg.setTitle(getFn(srcPath[0]) + " コピー中…");
		else prgDlg.setTitle(pathFd.length + " ファイルコピー中…");
		prgDlg.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					for(int i = 0; i < fMax ; i++) {
						fCnt = i + 1;
						long len = 0;
						if(!srcPath[i].startsWith("smb://"))
							len = (new File(srcPath[i])).length();
						else {
							try {
								len = (new SmbFile(srcPath[i])).length();
							} catch (Exception e) { len = 0; }
						}
						// The progress bar counts whole 1 MiB chunks, so a 3.5 MiB file has a
						// maximum of 3 while the messages count up to 4.
						maxv = (int)(len / bufsize);
						prgDlg.setMax(maxv);
						_FileCopy(srcPath[i], dstPath + getFn(srcPath[i]));
						C.l(i + "/" + fMax + " " + getFn(srcPath[i]));
						try { Thread.sleep(200); }
						catch (InterruptedException e) {}
						if(cpyCanc) break;
				    }
				} catch (IOException e) {
					cpyErr = true;
				}
				handler.sendEmptyMessage(-1);
				return;
			}
		}).start();
	}
	/**
	 * Streams one file from a local or SMB source to a local, DocumentFile or SMB destination,
	 * then copies the source's modification time when G.mngMf is set.
	 */
	public void _FileCopy(String srcNam, String dstNam) throws IOException {
		C.l("\n" + srcNam + "\n→" + dstNam);
    	int count = 0;
		InputStream srcStream;
		OutputStream dstStream;
		long srcDate = 0; // lastModified()
		if(!srcNam.startsWith("smb://")) {
			srcDate = (new File(srcNam)).lastModified();
			srcStream = new FileInputStream(srcNam);
		}
		else {
			srcDate = (new SmbFile(srcNam)).lastModified();
			srcStream = new SmbFileInputStream(srcNam);
		}
		if(!dstNam.startsWith("smb://")) {
			// For destinations containing "/GsTemp", the parent folder is created first; mkdir
			// makes one level only.
			if(dstNam.indexOf("/GsTemp") > -1) {
				String pt = dstNam.substring(0, dstNam.lastIndexOf('/'));
				File dv = new File(pt);
				if(!dv.exists()) dv.mkdir();
			}
			// On API 19 and later, destinations under G.rT[1] are written through a DocumentFile
			// created in the parent folder, with a MIME type taken from the source extension and
			// the name passed without its extension.
			if(dstNam.startsWith(G.rT[1])
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						MimeTypeMap.getFileExtensionFromUrl(getExp(srcNam)));
				DocumentFile df = Sd.getDocFile(acFC, getPt(dstNam), false);
				DocumentFile df2 = (df == null) ? null : df.createFile(mime, withOutExp(getFn(srcNam)));
				// If the file cannot be created, the open source is closed before the IOException
				// so no stream is left open.
				if(df2 == null) { srcStream.close(); throw new IOException(dstNam); }
				dstStream = getContentResolver().openOutputStream(df2.getUri());
				// With no known MIME type the file is created without its extension; after a 100
				// ms pause it is looked up by that name and renamed to the full name.
				if(mime == null) { // 拡張子なしで作られたファイルを改名
					try { Thread.sleep(100); }
					catch (InterruptedException e) {}
					df2 = Sd.getDocFile(acFC, withOutExp(dstNam), false);
					if(df2 != null)
						df2.renameTo(getFn(dstNam));
				}
			} else
				dstStream = new FileOutputStream(dstNam);
		} else
			dstStream = new SmbFileOutputStream(dstNam); // smb://
		C.l("\n" + srcStream + "\n→" + dstStream);
		byte buf[] = new byte[bufsize];
		try {
			// Each 1 MiB read is written and counted, and the count goes to the handler as
			// progress; a cancel leaves the part already written.
			while(true) {
				int len = srcStream.read(buf);
				if(-1 == len) break;
				dstStream.write(buf, 0, len);
				count++;
				handler.sendEmptyMessage(count);
				if(cpyCanc) break;
			}
		} finally {
			try { srcStream.close(); }
			finally { dstStream.close(); }
		}
		if(G.mngMf) {
			switch(prcNum(dstNam)) {
			case 0:
				tsChg = (new File(dstNam)).setLastModified(srcDate);
				break;
			case 1:
				// For DocumentFile destinations no time is set, and tsChg becomes false when the
				// file is found.
				DocumentFile df = Sd.getDocFile(acFC, dstNam, false);
		    	if(df != null) tsChg = false;
    			break;
			case 2:
				SmbFile df2 = new SmbFile(dstNam);
				try { df2.setLastModified(srcDate);
					tsChg = true;
				} catch (Exception e2) {}
				break;
			}
			C.l(tsChg + "");
		}
	}
	/**
	 * Deletes each path with the API prcNum picks and returns true only if all succeeded; an empty
	 * array gives false.
	 */
	private static boolean FileDel(String[] delPath) {
		boolean ok = false, allOk = delPath.length > 0;
		for(int i = 0; i < delPath.length; i++) {
			ok = false;
			switch(prcNum(delPath[i])) {
			case 0:
				ok = (new File(delPath[i])).delete();
				break;
			case 1:
				DocumentFile df = Sd.getDocFile(ac, delPath[i], false);
		    	if(df != null) // 存在チェック
		    		ok = df.delete();
				break;
			case 2:
				try {
					(new SmbFile(delPath[i])).delete();
					ok = true;
				} catch (Exception e) {}
			}
			C.l("移動元削除：" + i + " " + ok + " " + delPath[i]);
			if(!ok) allOk = false;
		}
		return allOk;
	}
	/**
	 * "/a/b.txt" gives "b.txt"; a name without '/' is returned whole.
	 */
	static String getFn(String pn) { // getFileName
		int p = pn.lastIndexOf('/');
		if(p < 0) p = 0; else p++;
		return pn.substring(p);
	}
	/**
	 * "/a/b.txt" gives "/a"; a name without '/' gives an empty string.
	 */
	static String getPt(String pn) { // getPath
		int p = pn.lastIndexOf('/');
		if(p < 0) p = 0;
		return pn.substring(0, p);
	}
	/**
	 * "/a/b.txt" gives ".txt", dot included; no dot gives null.
	 */
	static String getExp(String pn) { // getExtension
		int p = pn.lastIndexOf('.');
		return (p >= 0)? pn.substring(p) : null;
	}
	/**
	 * "/a/b.txt" gives "/a/b"; no dot returns the name unchanged.
	 */
	static String withOutExp(String pn) { // getFile withOut Extension
		int p = pn.lastIndexOf('.');
		if(p < 0) p = pn.length();
		return pn.substring(0, p);
	}
	/**
	 * Tests whether an overwrite target exists; any SMB error counts as not existing.
	 */
	public boolean existChk(String pt) {
		boolean ok = false;
		C.l(pt);
		if(!pt.startsWith("smb://")) {
			ok = (new File(pt)).exists();
		} else {
			// The thread policy is relaxed here as well because SmbFile.exists reaches the network
			// on the calling thread.
			if(Build.VERSION.SDK_INT>=11){
				StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(tp);
			}
			try { ok = (new SmbFile(pt)).exists(); }
			catch (Exception e) { ok = false; }
		}
		C.l(ok + "");
		return ok;
	}
	/**
	 * Writes sb as UTF-8 to a local, DocumentFile or SMB path and returns true only after a full
	 * write; any IOException gives false.
	 */
	public boolean _FileWrite(String pt, StringBuffer sb) {
		boolean ok = false;
		C.l(pt);
		try {
			if(!pt.startsWith("smb://")) {
				FileOutputStream ostrm = null;
				ParcelFileDescriptor pfd = null;
				if(pt.startsWith(G.rT[1])
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					DocumentFile df = Sd.getDocFile(ac, pt, false);
					if(df == null) return false;
					Uri uri = df.getUri();
					pfd = 
							ac.getContentResolver().openFileDescriptor(uri, "wt");
					FileDescriptor fd = pfd.getFileDescriptor();
					ostrm = new FileOutputStream(fd);
				} else
					ostrm = new FileOutputStream(pt);
				try {
					ostrm.write((sb + "").getBytes("UTF-8"));
				} finally {
					try { ostrm.close(); }
					finally { if(pfd != null) pfd.close(); }
				}
				ok = true;
			} else {
				SmbFileOutputStream sfos = new SmbFileOutputStream(pt);
				sfos.write((sb + "").getBytes("UTF-8"));
				sfos.close();
				ok = true;
			}
		} catch (IOException e) {}
		return ok;
	}
	/**
	 * Blinks the copy message until cancelled; a length of Integer.MAX_VALUE ms means it does not
	 * run out during use.
	 */
	public class BlinkTimer extends CountDownTimer {
		public BlinkTimer(long millisInFuture, long countDownInterval) { super(millisInFuture,countDownInterval); }
		@Override public void onFinish() {}
		@Override
		public void onTick(long millisUntilFinished) {
			blink++;
			if(blink > 2) blink = 0;
			if(blink == 1) cpmsg.setVisibility(View.VISIBLE);
			if(blink == 0) cpmsg.setVisibility(View.INVISIBLE);
		}
	}
}
