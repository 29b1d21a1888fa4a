/*
 * Shows two lists kept in global parallel arrays on G: the viewing and editing history (G.L*
 * arrays, G.Lcnt entries) and the favourites (G.Fv* arrays, G.Fvcnt entries), with the newest
 * entry last in each array. logList and favList build an adapter in reverse order, so list
 * position p maps to array index count - p - 1; the chked array is kept by position. Taps go
 * through lviwClick, which either opens an action screen or asks a yes/no question.
 * onActivityResult applies the answer to the arrays and rebuilds the list. logSave and favSave
 * move an entry to the newest slot, logErase drops entries marked as new documents, and logBackUp
 * reads or writes both lists as one JSON file.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jcifs.smb.SmbFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Log extends Activity {
    ListView listView;
    private Button changeListButton ;
    private Button clearButton ;
	private TextView infoView;
	/**
	 * The base text sizes, in pixels, are read from one inflated list item in onCreate. getView
	 * multiplies them by G.mag[G.mnMg] each time a row is bound.
	 */
	float fdat, nameTextSize, fpat, fisz, titleTextSize  ;                                                             // 一覧の文字サイズ
	/**
	 * Passed as the unit to setTextSize. The value 0 is TypedValue.COMPLEX_UNIT_PX, which matches
	 * the pixel sizes from getTextSize.
	 */
	int CUPX;
    int edtcolor, topcolor, selcolor;
    Drawable bkcolor;
    Ladpt adapter = null;
    CheckBox allck;
    boolean allCkOn;
    /**
     * This is the array index, not the list position, of the entry last tapped. lviwClick sets it,
     * and onActivityResult and favSave read it.
     */
    static int selNo;
	/**
	 * While true, the clear button registers the current document in the history instead of
	 * deleting the checked rows.
	 */
	static boolean addFlg ;
	/**
	 * True while the favourites list is shown. It decides which set of G arrays the list positions
	 * refer to.
	 */
	static boolean favFlg;
	private boolean[] edited = new boolean[G.Lmax];
	int pos_sv = -1;
	/**
	 * Indexed by list position, so index 0 is the newest entry. It is cleared whenever the
	 * positions could shift.
	 */
	boolean[] chked = new boolean[G.Lmax];                                                                                           // 一覧や保存に使う最大数まで準備
	/**
	 * Formats the file's last-modified time inside the info text that logSave builds.
	 */
	static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yy-MM-dd HH:mm");
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday (1) maps to 0.
	 */
	static final String[] week = {"日","月","火","水","木","金","土"};
	/**
	 * getView gives a row at this position the selection colour, but only when the row has no
	 * status text. The value -1 matches no row.
	 */
	int selPos;                                                                                                           // 前回選択行
	/**
	 * Holds the list position whose single deletion waits for the yes/no answer that case 2
	 * handles.
	 */
	int longpos;
	View view_sv;
	/**
	 * Static reference to the running screen, used as the owner of dialogs and of the
	 * action-screen request.
	 */
	static Activity	currentActivity;
	
    /**
     * Builds the screen, shows the history list, and offers to restore from the backup file when
     * memory holds fewer entries. It then checks whether the current document needs registering.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The flag is set before super.onCreate and setContentView, so the window is full screen
		// from its first layout.
		if(!G.stbd ) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    // ナビゲーションバー非表示指定の場合にフルスクリーン
        super.onCreate(savedInstanceState);    
        setContentView(R.layout.log);
    	infoView = (TextView) findViewById(R.id.Inf);
        changeListButton = (Button) findViewById(R.id.Chg);
        clearButton = (Button) findViewById(R.id.Clr);
        allck = (CheckBox) findViewById(R.id.AllCk);

        listView = (ListView) findViewById(R.id.listV);
        bkcolor = getResources().getDrawable(R.drawable.backgradient) ;
        selcolor = getResources().getColor(R.color.deepdarkgreen) ;
        topcolor = getResources().getColor(R.color.top) ;
        edtcolor = getResources().getColor(R.color.edit) ;
        selPos = -1;
        currentActivity = this ;
		CUPX = 0 ;

        // Inflates one list item without adding it to the screen, only to capture its default text
        // sizes in pixels.
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout llp = (LinearLayout)inflater.inflate(R.layout.litem, null);
		TextView tvp =  (TextView) llp.findViewById(R.id.Date);
		fdat =  tvp.getTextSize();
		tvp =  (TextView) llp.findViewById(R.id.Name);
		nameTextSize =  tvp.getTextSize();
		tvp =  (TextView) llp.findViewById(R.id.Path);
		fpat =  tvp.getTextSize();
		tvp =  (TextView) llp.findViewById(R.id.Inf);
		fisz =  tvp.getTextSize();
		tvp =  (TextView) llp.findViewById(R.id.Ttl);
		titleTextSize =  tvp.getTextSize();
        favFlg = false;
    	// logList runs first so that adapter exists before any dialog result or tap can use it.
    	logList() ;
    	// Mode 2 only reads the backup file and returns its history count, leaving G unchanged. A
    	// missing or bad file gives 0.
    	int bupc = logBackUp(2) ;
    	// A restore is offered when memory is empty or the backup holds more entries. For example,
    	// Lcnt 5 and bupc 12 asks about restoring. When Lcnt is 0 and bupc is 0, only the notice
    	// is shown.
    	if(G.Lcnt == 0 || G.Lcnt < bupc) {
    		String meg ;
    		if(bupc == 0) {
    			meg = "閲覧・編集履歴は在りません。\n" +
        			   "ｱﾌﾟﾘを新規ｲﾝｽﾄしますと履歴は初期化され消去されますが、文書はAndroidで保持されています。\n\n" +
        			   "起動時に表示されるﾒｲﾝ画面ﾒﾆｭｰの「ﾌｧｲﾙ検索」で探してみてください。";
        		M.mesgDB(currentActivity, meg) ;
    			
        	}else {
    			meg = "ｱﾌﾟﾘを新規ｲﾝｽﾄしますと履歴は初期化され消去されますが、文書はAndroidで保持されています。\n\n" +
        			   bupc + "個の履歴が復元用に保存されています。\n" +
        			   "この保存履歴を復元しますか？" ;
        		// Question number 3. A yes is handled as case 3 in onActivityResult, which calls
        		// logBackUp(1).
        		M.yesNoDB(currentActivity, 3, meg);
        	}
    	}
		addFlg = false ;
		// M.ti() selects the current document's slot in G.path and G.fn. This line joins them into
		// a full path.
		String fls = G.path[M.ti()] + "/" + G.fn[M.ti()];
		File ofl = new File(fls) ;
		boolean tst = false ;
		// Registration is suggested only when the current file exists and is not already the
		// newest history entry. It is compared only with the last array index, so an older entry
		// for the same file still triggers the suggestion.
		if(ofl.exists()) {
			String lpf ;
			if(G.Lcnt > 0)
				lpf = G.Lpath[G.Lcnt - 1] + "/" + G.Lfn[G.Lcnt - 1];
			else
				lpf = "";
			if(!fls.equals(lpf))
				tst = true ;
		}
		if(tst) {
			M.Ctoast("『" + G.fn[M.ti()] + "』\n" +
					        	   "は未登録です。\n" + 
					        	   "履歴登録ﾎﾞﾀﾝで登録出来ます。");
	        clearButton.setText("履歴登録") ;
	        addFlg = true ;

		}
    }

    /**
     * Applies the select-all box to every row model and to chked for positions 0 to getCount() -
     * 1, then redraws the list.
     */
    public void AllCk(View v) {
    	allCkOn = allck.isChecked() ;
    	C.l(allCkOn + " " + adapter.getCount()) ;
    	for(int i = 0; i < adapter.getCount(); i++) {
        	AppData ad = adapter.getItem(i) ;
        	ad.setChecked(allCkOn);
        	chked[i] = allCkOn ;
    	}
    	adapter.notifyDataSetChanged() ;
    	allChktst() ;
    }
    
    /**
     * All checks are cleared before switching, because the positions would otherwise point into
     * the other list.
     */
    public void Chg(View v) {
    	for(int i = 0; i < G.Lmax; i++) chked[i] = false ;
		favFlg = !favFlg  ;
		if(!favFlg)
	    	logList() ;
		else
	    	favList() ;
    }
    
    /**
     * In delete mode, this counts the checked rows and asks for confirmation as question 1. In
     * register mode, it adds the current document as the newest history entry and shows the
     * history list again.
     */
    public void Clr(View v) {
    	if(!Log.addFlg) {
    		int chct = 0 ;
    		for(int i = 0; i < adapter.getCount(); i++) {
    			if(chked[i]) chct++ ;
    		}
    		if(chct < 1) {
    			M.Ctoast("削除項目を選択してください。");
    			return ;
    		}else {
        		String meg = chct + " ヶの\n" +
        		             "履歴を削除しますか？\n\n" +
        		             "（文書は削除されません）" ;
        		M.yesNoDB(currentActivity, 1, meg);    			
    		}
    	}else {
    		// false marks the entry as an ordinary document, not a new one, so logErase keeps it.
    		logSave(false) ;
    		favFlg = false ;
    		for(int i = 0; i < G.Lmax; i++) chked[i] = false ;
    		logList() ;
    		addFlg = false ;
    	}
    	allChktst() ;
    }

    /**
     * The button reads register in register mode, otherwise delete.
     */
    private void allChktst() {
		clearButton.setText(Log.addFlg ? "履歴登録" : "選択を削除") ;
    }

    /**
     * Parameters: ltp is true for a short tap and false for a long press, and fg is true when the
     * tap hit the checkbox area. A short tap on the body turns the position into an array index.
     * For example, with Lcnt 10, position 0 gives selNo 9, the newest entry.
     */
    private void lviwClick(boolean ltp, int posx, boolean fg) {
    	C.l(ltp + " " + posx + " " + fg) ;
    	if(ltp) {
    		if(!fg) {
    			Intent intz = new Intent() ;
    			String fln ;
    			if(!Log.favFlg) {
    				selNo = G.Lcnt - posx - 1 ;
    				fln = G.Lpath[selNo] + "/" + G.Lfn[selNo];
    			}else {
    				selNo = G.Fvcnt - posx - 1 ;
    				fln = G.Fvpath[selNo] + "/" + G.Fvfn[selNo];
    				intz.putExtra("Fav", true) ;
    			}
				Fsel2Pane flst = new Fsel2Pane() ;
				// An existing file opens the action screen with the path and a prompt. A path that
				// the check rejects leads to a deletion question (number 2) for that single row
				// instead.
				if(flst.existChk(fln)) {
					fln = fln + "\n\nこの文書の操作を選択してください。" ;
					intz.setClassName(G.pack, G.pack + ".Fav") ;
					intz.putExtra("Mesg", fln) ;
					currentActivity.startActivityForResult(intz, R.integer.FAV_REQUEST) ;
				}else {
					longpos = posx ;
					String meg = "「" + fln + "」\n" +
	        			   "は存在しません。\n" + 
	        			   "この履歴を削除しますか？";
		    		M.yesNoDB(currentActivity, 2, meg);
				}
	    		pos_sv = -1 ;

        	}else {
    			AppData ad = adapter.getItem(posx) ;
    			// Toggles the row's check state and keeps chked at the same position in step with
    			// it.
    			ad.setChecked(ad.isChecked() ? false : true);
    			chked[posx] = ad.isChecked() ;
    			adapter.notifyDataSetChanged() ;
            	allChktst() ;
    		}
    	}else {
    		// A long press always asks to delete that single entry, whether or not the file
    		// exists. longpos keeps the position for case 2.
    		String fln ;
			if(!Log.favFlg)
				fln = G.Lfn[G.Lcnt - posx - 1] ;
			else
				fln = G.Fvfn[G.Fvcnt - posx - 1] ;
    		longpos = posx ;
    		String meg = "「" + fln + "」の\n" +
        			   "履歴を削除しますか？\n\n" + 
        			   "（文書は削除されません）" ;
    		M.yesNoDB(currentActivity, 2, meg);
    	}
    }

    @Override
    protected void onActivityResult(int reqi, int reso, Intent data) {
        super.onActivityResult(reqi, reso, data) ;
        // YESNO_REQUEST branches on the "Num" extra. Each number is the kind of question that was
        // asked.
        if(reqi == R.integer.YESNO_REQUEST) {
        	if(reso == RESULT_OK ) {
            	int num = data.getIntExtra("Num",-1) ;
            	
            	switch(num) {
            	// Returns the favourite at selNo to the calling screen as a one-file result and
            	// closes this screen.
            	case 0 :
			    	Intent intb = new Intent() ;
			    	intb.putExtra("FilePath", G.Fvpath[selNo]);
			    	intb.putExtra("FileName0", G.Fvfn[selNo]);
			    	intb.putExtra("FileCl", G.Fvcl[selNo]);
			    	intb.putExtra("FileCnt", 1);
			    	setResult(RESULT_OK, intb);
		    		finish() ;
		    		break ;
	           	// Bulk delete. The arrays are copied first, so the live arrays can be compacted in
	           	// place while the loop reads from the copies.
	           	case 1 :
	           		String[] Ldate = new String[G.Lmax] ;
	           		String[] Lfn = new String[G.Lmax] ;
	           		String[] Lpath = new String[G.Lmax] ;
	           		String[] Linf = new String[G.Lmax] ;
	           		int [] Lcl = new int[G.Lmax] ;
	           		boolean [] Lsave = new boolean[G.Lmax] ;
	           		boolean [] Ltpsv = new boolean[G.Lmax] ;
	            	if(!Log.favFlg) {
		            	System.arraycopy(G.Ldate, 0, Ldate, 0, G.Lcnt);
		            	System.arraycopy(G.Lfn, 0, Lfn, 0, G.Lcnt);
		            	System.arraycopy(G.Lpath, 0, Lpath, 0, G.Lcnt);
		            	System.arraycopy(G.Linf, 0, Linf, 0, G.Lcnt);
		            	System.arraycopy(G.Lcl, 0, Lcl, 0, G.Lcnt);
		            	System.arraycopy(G.Lsave, 0, Lsave, 0, G.Lcnt);
		            	System.arraycopy(G.Ltpsv, 0, Ltpsv, 0, G.Lcnt);
			    		int cnt = 0 ;
			    		for(int i = 0; i < G.Lcnt; i ++) {
			    			// Array index i appears at list position ji, because the list is
			    			// reversed. For example, with Lcnt 4, chked[0] refers to index 3.
			    			// Unchecked entries are packed downward in their original order.
			    			int ji = G.Lcnt - i -1 ;
			    			if(!chked[ji]) {
			    				G.Ldate[cnt] = Ldate[i] ;
			    				G.Lfn[cnt] = Lfn[i] ;
			    				G.Lpath[cnt] = Lpath[i] ;
			    				G.Linf[cnt] = Linf[i] ;
			    				G.Lcl[cnt] = Lcl[i] ;
			    				G.Lsave[cnt] = Lsave[i] ;
			    				G.Ltpsv[cnt] = Ltpsv[i] ;
			    				cnt ++ ;
			    			}
			    			else
			    				chked[ji] = false ;
			    		}
			    		M.Ctoast((G.Lcnt - cnt) + "ヶを削除しました。") ;
			    		G.Lcnt = cnt ;
			    		// The history is rebuilt when entries remain, otherwise the screen closes.
			    		// The backup is rewritten in both cases, because finish() does not stop
			    		// this method.
			    		if(G.Lcnt > 0)
			    			logList() ;
			    		else
			    			finish() ;
			    		logBackUp(0) ;
	            	}else {
		            	System.arraycopy(G.Fvdate, 0, Ldate, 0, G.Fvcnt);
		            	System.arraycopy(G.Fvfn, 0, Lfn, 0, G.Fvcnt);
		            	System.arraycopy(G.Fvpath, 0, Lpath, 0, G.Fvcnt);
		            	System.arraycopy(G.Fvinf, 0, Linf, 0, G.Fvcnt);
		            	System.arraycopy(G.Fvcl, 0, Lcl, 0, G.Fvcnt);
			    		int cnt = 0 ;
			    		for(int i = 0; i < G.Fvcnt; i ++) {
			    			int ji = G.Fvcnt - i -1 ;
			    			if(!chked[ji]) {
			    				G.Fvdate[cnt] = Ldate[i] ;
			    				G.Fvfn[cnt] = Lfn[i] ;
			    				G.Fvpath[cnt] = Lpath[i] ;
			    				G.Fvinf[cnt] = Linf[i] ;
			    				G.Fvcl[cnt] = Lcl[i] ;
			    				cnt ++ ;
			    			}
			    			else
			    				chked[ji] = false ;
			    		}
			    		M.Ctoast((G.Fvcnt - cnt) + "ヶを削除しました。") ;
			    		G.Fvcnt = cnt ;
			    		if(G.Fvcnt > 0)
			    			favList() ;
			    		else
			    			finish() ;
	            	}
	        		break ;
	           	// Deletes the single entry at longpos. Checks are cleared because the positions
	           	// shift.
	           	case 2 :
	    			for(int i = 0; i < G.Lmax; i++) chked[i] = false ;
	    			if(!Log.favFlg) {
	    				String flne = G.Lfn[G.Lcnt - longpos - 1] ;
			    		String meg = "「" + flne + "」\n" +
	        			   	   		   "を削除しました。";
			    		// The array index is count - longpos - 1, and each later entry moves down
			    		// one. For example, with Lcnt 5 and longpos 1, index 4 moves to 3.
			    		// Position 0 is the last index, so only the count drops.
			    		if(longpos > 0) {
				    		for(int i = G.Lcnt - longpos; i < G.Lcnt; i++) {
				    			G.Ldate[i - 1] = G.Ldate[i] ;
				    			G.Lfn[i - 1] = G.Lfn[i] ;
				    			G.Lpath[i - 1] = G.Lpath[i] ;
				    			G.Linf[i - 1] = G.Linf[i] ;
				    			G.Lcl[i - 1] = G.Lcl[i] ;
				    			G.Lsave[i - 1] = G.Lsave[i] ;
				    			G.Ltpsv[i - 1] = G.Ltpsv[i] ;
				    		}
			    		}
			    		G.Lcnt -- ;
			    		logList() ;
			    		M.Ctoast(meg);
			    		logBackUp(0) ;
	    			}else {
	    				String flne = G.Fvfn[G.Fvcnt - longpos - 1] ;
			    		String meg = "「" + flne + "」\n" +
	        			   	   		   "を削除しました。";
			    		if(longpos > 0) {
				    		for(int i = G.Fvcnt - longpos; i < G.Fvcnt; i++) {
				    			G.Fvdate[i - 1] = G.Fvdate[i] ;
				    			G.Fvfn[i - 1] = G.Fvfn[i] ;
				    			G.Fvpath[i - 1] = G.Fvpath[i] ;
				    			G.Fvinf[i - 1] = G.Fvinf[i] ;
				    			G.Fvcl[i - 1] = G.Fvcl[i] ;
				    		}
			    		}
			    		G.Fvcnt -- ;
			    		favList() ;
			    		M.Ctoast(meg);
	    			}
	        		break ;
           		// Restores both lists from the backup file, then shows the history.
           		case 3 :
	        		logBackUp(1) ;
	        		logList() ;
	        		M.Ctoast("履歴を復元しました。");
	        		break ;
           		}
        	}
        }else if(reqi == R.integer.FAV_REQUEST) {
        	C.l(reso + "") ;
           	Intent intz = new Intent() ;
        	switch(reso) {
	           	// -1 is RESULT_OK: the chosen document's path, name and Lcl or Fvcl value go back
	           	// to the caller, and this screen closes.
	           	case -1 :
	    			if(!Log.favFlg) {
	    		    	intz.putExtra("FilePath", G.Lpath[selNo]);
	    		    	intz.putExtra("FileName0", G.Lfn[selNo]);
	    		    	intz.putExtra("FileCl", G.Lcl[selNo]);
	    			}else {
	    		    	intz.putExtra("FilePath", G.Fvpath[selNo]);
	    		    	intz.putExtra("FileName0", G.Fvfn[selNo]);
	    		    	intz.putExtra("FileCl", G.Fvcl[selNo]);
	    			}
			    	intz.putExtra("FileCnt", 1);
			    	setResult(RESULT_OK, intz);
		    		finish() ;
	        		break ;
	        	// Opens the document path with the Pview screen.
	        	case 1 :
					intz.setClassName(G.pack, G.pack + ".Pview") ;
					String fln = !Log.favFlg ? G.Lpath[selNo] + "/" + G.Lfn[selNo] :
						                    G.Fvpath[selNo] + "/" + G.Fvfn[selNo];
					intz.putExtra("Path", fln) ;
					startActivityForResult(intz, R.integer.INTNT_REQUEST);				
					break ;
	        	case 2 :
	        		// favSave always copies from the history arrays at selNo.
	        		favSave() ;
	        		M.Ctoast(G.Lfn[selNo] + "\n" +
    		    	   		   "を愛読書に登録しました。");
	        		break ;
        	}
        }
    }

    /**
     * Makes the current document (slot M.ti()) the newest history entry. A matching older entry
     * (same path and name) is removed first, so each document appears once. When the list is full,
     * the oldest entry at index 0 is dropped. The new entry is then appended at index G.Lcnt.
     */
    static void logSave(boolean tp) {
    	int i ;
    	for(i = 0; i < G.Lcnt; i++) {
    		if(G.path[M.ti()].equals(G.Lpath[i]) &&
    		   G.fn[M.ti()].equals(G.Lfn[i])) {
    			for(int j = i + 1; j < G.Lcnt; j++) {
    				G.Ldate[j - 1] = G.Ldate[j] ;
    				G.Lfn[j - 1] = G.Lfn[j] ;
    				G.Lpath[j - 1] = G.Lpath[j] ;
    				G.Linf[j - 1] = G.Linf[j] ;
    				G.Lcl[j - 1] = G.Lcl[j] ;
    				G.Lsave[j - 1] = G.Lsave[j] ;
    				G.Ltpsv[j - 1] = G.Ltpsv[j] ;
    			}
    			G.Lcnt -- ;
    			break ;
    		}
    	}
    	
    	// After this step G.Lcnt is at most Lmax - 1, so the append below stays within the arrays.
    	if(G.Lcnt >= G.Lmax) {
    		for(i = 1; i < G.Lmax; i++) {
				G.Ldate[i - 1] = G.Ldate[i] ;
				G.Lfn[i - 1] = G.Lfn[i] ;
				G.Lpath[i - 1] = G.Lpath[i] ;
				G.Linf[i - 1] = G.Linf[i] ;
				G.Lcl[i - 1] = G.Lcl[i] ;
				G.Lsave[i - 1] = G.Lsave[i] ;
				G.Ltpsv[i - 1] = G.Ltpsv[i] ;
    		}
    		G.Lcnt = G.Lmax - 1 ;
    	}
    	Time dt = new Time();
    	dt.setToNow();
    	Calendar cal = Calendar.getInstance();
		int wa = cal.get(Calendar.DAY_OF_WEEK) - 1;
		i = G.Lcnt ;
		// Time.month counts from 0, hence the +1. A Tuesday, 5 March at 9:07 gives "3/5(火) 9:07".
		G.Ldate[i] =  String.format("%d/%d(%s) %d:%02d", dt.month + 1, dt.monthDay, week[wa], dt.hour, dt.minute);
		G.Lfn[i] = G.fn[M.ti()];
		G.Lpath[i] = G.path[M.ti()];
		String fls = G.path[M.ti()] + "/" + G.fn[M.ti()];
        long filesize = 0 ;
        java.sql.Date lastmod = new java.sql.Date(0) ;
		if(!fls.startsWith("smb://")){
			File flo = new File(fls) ;
			filesize = flo.length() ;
			java.util.Date dp = new java.util.Date(flo.lastModified()) ;
			java.sql.Date dpd = new java.sql.Date(dp.getTime()) ;
			lastmod = dpd ;
		}else{
			if( Build.VERSION.SDK_INT >= 11){
				// Lets the network lookup run on the calling thread without StrictMode blocking
				// it.
				StrictMode.ThreadPolicy policyt = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        	StrictMode.setThreadPolicy(policyt);
			}
			// On any failure the size stays 0, the date 1970-01-01, and the entry is still added.
			try {
                SmbFile flo = new SmbFile(fls) ;
                filesize = flo.length() ;
                java.util.Date dp = new java.util.Date(flo.lastModified()) ;
    			java.sql.Date dpd = new java.sql.Date(dp.getTime()) ;
    			lastmod = dpd ;
					
            } catch (Exception e) {
            }
		}
		// The info text is the size with thousands separators, then "B ", then the modification
		// time as yy-MM-dd HH:mm.
		G.Linf[i] = M.comma((int)filesize) + "B " + timestampFormat.format(lastmod) ;
    	// Records the current document's G.ud flag. logList then shows such an entry as being
    	// edited.
    	G.Lsave[i] = G.ud[M.ti()];
    	// true marks a new document, which logErase removes later.
    	G.Ltpsv[i] = tp ;
    	G.Lcnt ++ ;
    }

    /**
     * Removes every history entry whose Ltpsv is true and shifts the later entries down. The i--
     * re-checks the same index, because a new entry has just moved into it. Two marked entries in
     * a row are both removed.
     */
    static void logErase() {
    	for(int i = 0; i < G.Lcnt; i++) {
    		if(G.Ltpsv[i]) {
    			for(int j = i + 1; j < G.Lcnt; j++) {
    				G.Ldate[j - 1] = G.Ldate[j] ;
    				G.Lfn[j - 1] = G.Lfn[j] ;
    				G.Lpath[j - 1] = G.Lpath[j] ;
    				G.Linf[j - 1] = G.Linf[j] ;
    				G.Lcl[j - 1] = G.Lcl[j] ;
    				G.Lsave[j - 1] = G.Lsave[j] ;
    				G.Ltpsv[j - 1] = G.Ltpsv[j] ;
    			}
    			G.Lcnt -- ;
    			i -- ;
    		}
    	}
    }

	/**
	 * Rebuilds the history adapter from the newest entry (index G.Lcnt - 1) to the oldest. Each
	 * row gets a status, and later setLstat calls override earlier ones.
	 */
	private void logList() {
		
		String[] num = {"", "主画面 ", "副画面 "} ;
		adapter = new Ladpt(this, 0,new ArrayList<AppData>());                                         // アダプタの新規インスタンスの生成
    	listView.setAdapter(adapter);
	    for(int i = G.Lcnt - 1; i >= 0; i--) {
	    	AppData ad = new AppData() ;
	    	ad.setLdate(G.Ldate[i]) ;
	    	ad.setLname(G.Lfn[i]) ;
	    	ad.setLpath(G.Lpath[i]) ;
	    	ad.setLinf(G.Linf[i]);
	    	// The title comes from a file beside the document with the same base name and the
	    	// extension .ved.
	    	String titl = Fsel.titRead(G.Lpath[i], getFn(G.Lfn[i]) + ".ved") ;
	    	if(titl.length() > 0) ad.setLttl(titl);
	    	if(G.Ltpsv[i]) ad.setLstat("新規文書") ;

	    	// When G.Dtx is set, k is 1, path slots 0 and 1 are both compared, and the labels
	    	// num[1] and num[2] tell them apart. Otherwise only slot 0 is compared, with the empty
	    	// label.
	    	int k = 0 ;
    		if(G.Dtx) k++ ;
	    	for(int j = 0; j <= k; j ++) {
				if(G.Lpath[i].equals(G.path[j])) {
					if(G.Lfn[i].equals(G.fn[j])) {
				    	String msg = num[j + k] + "閲覧中" ;
				    	ad.setLstat(msg);
				    	if(G.Ltpsv[i]) ad.setLstat("新規文書") ;
						// An entry open in one of the slots shows "viewing". If that slot's ud or
						// udEx flag is set, it shows "editing" instead.
						if(G.ud[M.ti(j)] || G.udEx[M.ti(j)]){
					    	msg = num[j + k] + "編集中" ;
					    	ad.setLstat(msg);
						}
					}
				}
	    	}
	    	// A stored Lsave flag overrides every status set above.
	    	if(G.Lsave[i]) {
		    	ad.setLstat("編集中") ;
	    		edited[i] = true ;
	    	}else
	    		edited[i] = false ;
	    	adapter.add(ad);
		}
		infoView.setText("閲覧･編集履歴 " + G.Lcnt + "/300") ;
        changeListButton.setText("→ 愛 読 書");
    }

	/**
	 * Rebuilds the favourites adapter, newest first, like logList, but without any status text.
	 */
	private void favList() {
		adapter = new Ladpt(this, 0,new ArrayList<AppData>());                                         // アダプタの新規インスタンスの生成
    	listView.setAdapter(adapter);
	    for(int i = G.Fvcnt - 1; i >= 0; i--) {
	    	AppData ad = new AppData() ;
	    	ad.setLdate(G.Fvdate[i]) ;
	    	ad.setLname(G.Fvfn[i]) ;
	    	ad.setLpath(G.Fvpath[i]) ;
	    	ad.setLinf(G.Fvinf[i]);
	    	String titl = Fsel.titRead(G.Fvpath[i], getFn(G.Fvfn[i]) + ".ved") ;
	    	if(titl.length() > 0) ad.setLttl(titl);
	    	adapter.add(ad);
		}
		infoView.setText("愛読書 " + G.Fvcnt + "/200") ;
        changeListButton.setText("編集履歴 ←");
    }

    /**
     * Makes the history entry at selNo the newest favourite. A favourite with the same path and
     * name is removed first. When G.Fvmax is reached, the oldest (index 0) is dropped. The date is
     * a fresh timestamp, while info and Fvcl are copied from the history entry.
     */
    static void favSave() {
    	int i ;
    	for(i = 0; i < G.Fvcnt; i++) {
    		if(G.Fvpath[i].equals(G.Lpath[selNo]) &&
    		   G.Fvfn[i].equals(G.Lfn[selNo])) {
    			for(int j = i + 1; j < G.Fvcnt; j++) {
    				G.Fvdate[j - 1] = G.Fvdate[j] ;
    				G.Fvfn[j - 1] = G.Fvfn[j] ;
    				G.Fvpath[j - 1] = G.Fvpath[j] ;
    				G.Fvinf[j - 1] = G.Fvinf[j] ;
    				G.Fvcl[j - 1] = G.Fvcl[j] ;
    			}
    			G.Fvcnt -- ;
    			break ;
    		}
    	}

    	if(G.Fvcnt >= G.Fvmax) {
    		for(i = 1; i < G.Fvmax; i++) {
    			G.Fvdate[i - 1] = G.Fvdate[i];
    			G.Fvfn[i - 1] = G.Fvfn[i];
    			G.Fvpath[i - 1] = G.Fvpath[i];
    			G.Fvinf[i - 1] = G.Fvinf[i];
    			G.Fvcl[i - 1] = G.Fvcl[i];
    		}
    		G.Fvcnt = G.Fvmax - 1 ;
    	}
    	Time dt = new Time();
    	dt.setToNow();
    	Calendar cal = Calendar.getInstance();
		int wa = cal.get(Calendar.DAY_OF_WEEK) - 1;
		i = G.Fvcnt ;
    	G.Fvdate[i] =  String.format("%d/%d(%s) %d:%02d", dt.month + 1, dt.monthDay, week[wa], dt.hour, dt.minute);
    	G.Fvpath[i] = G.Lpath[selNo];
    	G.Fvfn[i] = G.Lfn[selNo];
    	G.Fvinf[i] = G.Linf[selNo];
    	G.Fvcl[i] = G.Lcl[selNo];
    	G.Fvcnt ++ ;
    }

    
    
    /**
     * Opens the help screen and passes this class's full name, so it can tell which screen asked.
     */
    public void Help(View v) {
    	Intent intz = new Intent() ;
	    intz.setClassName(G.pack, G.pack + ".Help");
		String clsn = getClass().getName() ;
	    intz.putExtra("ClassName", clsn);
	    startActivity(intz);
    }
    
    /**
     * Closes without setting a result.
     */
    public void Close(View v) {
    	finish() ;
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return false ;
    }
    	
    /**
     * Back is handled the same way as the Close button.
     */
    @Override
    public void onBackPressed() {
    	Close(null);
    }
    
	/**
	 * Removes the text from the last dot onward. For example, "a.b.txt" gives "a.b", and a name
	 * with no dot is returned whole.
	 */
	String getFn(String fln) {
		int fp = fln.lastIndexOf('.') ;
		int fp2 = fp < 0 ? fln.length() : fp ;
		return fln.substring(0, fp2) ;
	}
	
	/**
	 * Adapter over AppData rows. It binds each row and sends taps on it to lviwClick.
	 */
	public class Ladpt extends ArrayAdapter<AppData> {
		/**
		 * This is the same list handed to super, so rows appended through add are counted and
		 * returned here.
		 */
		private List<AppData> rfList = null ;
		
		public Ladpt(Context context, int textViewResourceId, List<AppData> rflist) {                           // コンストラクタ
			super(context, textViewResourceId, rflist);
			this.rfList = rflist ;

		}
		
		@Override
		public int getCount() {                                                                 // アイテム数を返す
			return rfList.size();
		}

		@Override
		public AppData getItem(int position) {                                                  // アイテムを返す
			return rfList.get(position);
		}

		/**
		 * Caches the row's child views in the row's tag, so a recycled row is not searched again.
		 */
		private class ViewHolder {
			CheckBox ckBt ;
			TextView date ;
			TextView stat ;
			TextView name ;
			TextView path ;
			TextView inf ;
			TextView ttl ;
			LinearLayout ltp ;
			LinearLayout lck ;
		}

		/**
		 * Reuses convertview when one is given. Sizes, texts, colours and listeners are all set
		 * again on every bind, because a recycled row still carries the values of another
		 * position.
		 */
		@Override
		public View getView(final int pos, View convertview, ViewGroup parent) {                // アイテム取得
			ViewHolder holder = null;
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertview == null) {
				convertview = inflater.inflate(R.layout.litem, null);
				holder = new ViewHolder();
				holder.date = (TextView) convertview.findViewById(R.id.Date);
				holder.stat = (TextView) convertview.findViewById(R.id.Stat);
				holder.name = (TextView) convertview.findViewById(R.id.Name);
				holder.path = (TextView) convertview.findViewById(R.id.Path);
				holder.inf = (TextView) convertview.findViewById(R.id.Inf);
				holder.ttl = (TextView) convertview.findViewById(R.id.Ttl);
				holder.ckBt = (CheckBox) convertview.findViewById(R.id.Dsl);
				holder.ltp = (LinearLayout) convertview.findViewById(R.id.LTP);
				holder.lck = (LinearLayout) convertview.findViewById(R.id.LCK);
				convertview.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertview.getTag();
			}
				
			holder.date.setTextSize(CUPX, fdat * G.mag[G.mnMg]) ;
			holder.name.setTextSize(CUPX, nameTextSize * G.mag[G.mnMg]) ;
			holder.path.setTextSize(CUPX, fpat * G.mag[G.mnMg]) ;
			holder.inf.setTextSize(CUPX, fisz * G.mag[G.mnMg]) ;
			holder.ttl.setTextSize(CUPX, titleTextSize * G.mag[G.mnMg]) ;
			AppData ad = getItem(pos);
			holder.date.setText(ad.getLdate());
			holder.stat.setText(ad.getLstat());
			holder.name.setText(ad.getLname());
			holder.path.setText(ad.getLpath());
			holder.inf.setText(ad.getLinf());
			holder.ckBt.setChecked(ad.isChecked()) ;
			// The title line is hidden when the entry has no title.
			String tl = ad.getLttl() ;
			if(tl != null && tl.length() > 0) {
				holder.ttl.setVisibility(View.VISIBLE);
				holder.ttl.setText(tl);
			}else
				holder.ttl.setVisibility(View.GONE);
			// A null status shows as empty text, so such rows use the selection or gradient
			// background. Rows with a status use the edit colour when it contains "編集中", otherwise
			// the top colour.
			String sts = (String) holder.stat.getText();
			if(sts.length() > 0) {
				int tn = topcolor ;
				if(sts.indexOf("編集中") > -1) {
					tn = edtcolor ;
				}
				convertview.setBackgroundColor(tn) ;
			}else {
				if(pos == selPos) {
					convertview.setBackgroundColor(selcolor) ;
				}else {
					convertview.setBackgroundDrawable(bkcolor) ;
				}
			}
			// The listeners are replaced on every bind, so they capture the row's current pos. The
			// body tap opens, and the checkbox area toggles.
			holder.ltp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	lviwClick(true, pos, false);
                }
			});
			
			holder.lck.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
                	lviwClick(true, pos, true);
	            }
			});
			
			holder.ltp.setOnLongClickListener(new View.OnLongClickListener(){
	            @Override
	            public boolean onLongClick(View v) {
                	lviwClick(false, pos, false);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
	            }
			});
			
			return convertview;
		}
		
	}
	
//
//	ファイル情報
//
	
	public class AppData {
		/**
		 * Row model for one entry. ck is the row's check state, which chked mirrors by position.
		 */
		private String Ldate = null;
    	private String Lstat = null;
    	private String Lname = null;
    	private String Lpath = null;
    	private String Linf = null;
    	private String Lttl = null;
    	private boolean ck = false;
    	
		public String getLdate() {
			return Ldate;
		}
		public String getLstat() {
			return Lstat;
		}
		public String getLname() {
			return Lname;
		}
		/**
		 * Returns the path after formatting by Fsel2Pane.rnPath, not the raw string that was set.
		 */
		public SpannableStringBuilder getLpath() {
			return Fsel2Pane.rnPath(Lpath);
		}
		public String getLinf() {
			return Linf;
		}
		public String getLttl() {
			return Lttl;
		}
		public boolean isChecked() {
			return ck ;
		}

		public void setLdate(String ddt) {
			Ldate = ddt ;
		}
		public void setLstat(String sts) {
			Lstat = sts ;
		}
		public void setLname(String nm) {
			Lname = nm ;
		}
		public void setLpath(String cnt) {
			Lpath = cnt ;
		}
		public void setLinf(String sz) {
			Linf = sz ;
		}
		public void setLttl(String tt) {
			Lttl = tt ;
		}
		
		public void setChecked(boolean ckb) {
			ck = ckb ;
		}
		
	}
	
	/**
	 * Backup file in G.gsFold. Mode 0 writes both lists. Mode 1 replaces the in-memory lists with
	 * the file's contents. Any other mode only reads. The return value is the history count read,
	 * which is 0 for mode 0 or on any read, parse or missing-file failure.
	 */
	static int logBackUp(int mode) {
		int rgn = 0 ;
		int lc, fvc = 0 ;
		String fln = G.gsFold + "//"
		           + "原稿作文編集履歴保存（削除注意）.json";
		if(mode != 0) {
			String rsp ;
			try {
				InputStream is = new FileInputStream(fln);
				// The buffer is sized from available() and filled by a single read, then decoded
				// with the platform charset.
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
				rsp = new String(buffer);
				JSONObject jso = new JSONObject(rsp);
				JSONArray jsolst = jso.getJSONArray("編集履歴") ;
				lc = jsolst.length();
				rgn = lc ;
				if(mode == 1) {
					G.Lcnt = lc;
					for(int i = 0; i < G.Lcnt; i++) {
						JSONObject item = jsolst.getJSONObject(i) ;
						G.Ldate[i] = item.getString("Ldate") ;
						G.Lfn[i] = item.getString("Lfn") ;
						G.Lpath[i] = item.getString("Lpath") ;
						G.Linf[i] = item.getString("Linf") ;
						// Only date, name, path and info are stored. Lcl is reset to 0 and the
						// unsaved and new-document flags to false.
						G.Lcl[i] = 0 ;
						G.Lsave[i] = false ;
						G.Ltpsv[i] = false ;
					}
					// If the favourites array is absent, a JSONException ends the load here. The
					// history is already replaced, and the favourites stay as they were.
					JSONArray jsolfvlst = jso.getJSONArray("愛読書") ;
				    fvc = jsolfvlst.length();
					G.Fvcnt = fvc;
					for(int i = 0; i < G.Fvcnt; i++) {
						JSONObject item = jsolfvlst.getJSONObject(i) ;
						G.Fvdate[i] = item.getString("Fvdate") ;
						G.Fvfn[i] = item.getString("Fvfn") ;
						G.Fvpath[i] = item.getString("Fvpath") ;
						G.Fvinf[i] = item.getString("Fvinf") ;
						G.Fvcl[i] = 0 ;
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			try {
				// FileWriter replaces the file's contents. The JSON object has the arrays "編集履歴"
				// and "愛読書", and each element holds only the date, name, path and info fields.
				File file = new File(fln);
				FileWriter fw = new FileWriter(file);
				BufferedWriter bw = new BufferedWriter(fw);
				PrintWriter pw = new PrintWriter(bw);
				JSONObject fl = new JSONObject() ;
				JSONArray jsolst = new JSONArray() ;
				for(int i = 0; i < G.Lcnt; i++) {
					JSONObject jso = new JSONObject() ;
					jso.put("Ldate", G.Ldate[i]) ;
					jso.put("Lfn", G.Lfn[i]) ;
					jso.put("Lpath", G.Lpath[i]) ;
					jso.put("Linf", G.Linf[i]) ;
					jsolst.put(jso) ;
				}
				fl.put("編集履歴", jsolst);
				
				jsolst = new JSONArray() ;
				for(int i = 0; i < G.Fvcnt; i++) {
					JSONObject jso = new JSONObject() ;
					jso.put("Fvdate", G.Fvdate[i]) ;
					jso.put("Fvfn", G.Fvfn[i]) ;
					jso.put("Fvpath", G.Fvpath[i]) ;
					jso.put("Fvinf", G.Fvinf[i]) ;
					jsolst.put(jso) ;
				}
				fl.put("愛読書", jsolst);
				pw.write(fl.toString());
				// Closing the writer flushes the buffered JSON to the file.
				pw.close();
			} catch (IOException e) {
				e.printStackTrace() ;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rgn ;
	}

}
