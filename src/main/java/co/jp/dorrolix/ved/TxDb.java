/*
 * Shows one SQLite database file as a scrollable grid and lets the user edit its cells, records,
 * tables and columns through pop-up panels. onCreate picks the file (G.dbPt, or a sample written
 * from raw resources), passes it and a ".bak" sibling to Sub.FileCopy, opens it through Sql and
 * lists its tables with getTbls. Each window-focus change then calls tableDsp to load the current
 * table into the Ladpt adapter, and headDsp to build the clickable header row. Most state sits in
 * static fields (db, tbNo, tbNms, clmCnt, clmint, menu level and phase) that the handlers read and
 * rewrite in turn. Menu commands run in two steps: menuExec with phs 0 opens a prompt panel, and
 * the Exec button reruns it with phs 1 to issue the SQL.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//***** SQLite ミニデータベース *****

//**** 拡張子　.tdb　に対応（動的に接続するプログラム) ****

public class TxDb extends Activity implements
		OnClickListener, OnLongClickListener, SeekBar.OnSeekBarChangeListener{

	/**
	 * One list row with CLMAX slots: slot 0 holds the ROWID text and slots 1 to clmCnt[tbNo]-1
	 * hold the shortened cell values.
	 */
	public class AppData {
		private String[] item = new String[CLMAX];
		public String getItem(int idx){
			return item[idx];
		}
		public void   setItem(int idx,String str){
			item[idx]=str;
		}
	}

	// リスト表示定数・変数
	final int CLMMIN = 20;		// 項目幅の最小
	/**
	 * CLMMIN and CLMMAX bound a column width set by the seek bar, whose range is CLMMAX - CLMMIN =
	 * 380; onProgressChanged adds CLMMIN back, giving widths 20 to 400.
	 */
	final int CLMMAX = 400;		// 項目幅の最大
	final int CHRMIN = 1;		// 表示文字数の最小
	final int CHRMAX = 100;		// 表示文字数の最大
	final int SIZMIN = 15;		// 文字表示サイズの最小
	final int SIZMAX = 35;		// 文字表示サイズの最大

	/**
	 * Limits checked in menuExec when G.free is false: creating a table needs tbCnt below DB_MTB,
	 * and adding a column needs clmCnt[tbNo] below DB_MCL.
	 */
	final static int DB_MTB = 5;	// ID未登録時 最大テーブル数
	final static int DB_MCL = 7;	//					   項目数

	/**
	 * Capacity of every per-table array (tbNms, tbrb, clmint, clmCnt, recCnt); getTbls writes one
	 * slot per table found.
	 */
	static int	TBMAX = 30;		// ﾘｽﾄﾋﾞｭｰに表示する最大ﾃｰﾌﾞﾙ数

	static Activity ac;
	ListView LV;
	Ladpt adapter = null;		// アダプタ
	LinearLayout ll;			// 項目見出しエアリア
	/**
	 * Radio buttons built by mdlDbOpen(0), one per table; clmClick compares a tapped view with
	 * them to switch tables.
	 */
	static RadioButton[] tbrb = new  RadioButton[TBMAX];
	static String	tbNm;
	static String[] tbNms = new  String[TBMAX];
	/**
	 * defcol is the background itemRev puts back on the previously highlighted header cell;
	 * sellist is drawn behind the selected cell in Ladpt.getView.
	 */
	int defcol, selcol;
	Drawable sellist;
	/**
	 * sortClmNo is the column to sort by, or -1 for query order; selpos is the list position of
	 * the tapped row (-1 for none) and selclm its column, which getView uses together to highlight
	 * a single cell.
	 */
	int     sortClmNo, selpos, selclm;
	/**
	 * True sorts ascending; false makes the comparator swap its arguments, giving descending
	 * order.
	 */
	boolean sortflg;

	TextView   tb, cno;

	TextView[]      clmtv = new TextView[CLMAX];
	String[] clmStr = new String[CLMAX];
	String          clmBuf = "";
	static TextView	cmdstr;
	static EditText	cmdinp;

	TextView			t0, t1, t2;			// t1,t2 未使用
	static TextView		defTv;
	TextView			num0, num1, num2;
	SeekBar				sb0, sb1, sb2;		// sb1,sb2 未使用
	static FrameLayout	MenFl;
	FrameLayout			mdlDbFl;
	/**
	 * Number of the panel mdlDbOpen last opened (0 tables, 1 command, 2 cell input, 5 column
	 * width), or -1 when none is open.
	 */
	static int			mdlDbNo = -1;
	/**
	 * mnLv selects the row of mnTtl (0 main menu, 1 sub menu), mnId the item within it, and phs
	 * the step menuExec runs: 0 prompts, 1 executes.
	 */
	static int			mnLv, mnId, phs;

	/**
	 * lvWidth is the width available to the grid, measured once after each onCreate; tbMax is the
	 * number of tables getTbls found.
	 */
	static int			lvWidth, tbMax;
	// DBテーブル定数・変数
	final   static int CLMAX = 31;  // ﾃｰﾌﾞﾙに持つ最大項目数＋１(RECID)
	final   static int minCl = 80;  // 項目幅の下限

	static SQLiteDatabase db;
	static Sql          sqlOp;
	static String		dbPath;
	static String		bkPath;
	static  int     tbNo;
	int     clmNo;
	final static int maxTx = 10;
	/**
	 * Original text of the selected cell, captured by lviwClick and shown in the input panel so an
	 * edit starts from the stored value.
	 */
	static StringBuffer	txbf;
	/**
	 * Widths per table and column: column 0 (the row number) is 50, clsSet recomputes the rest,
	 * and the width seek bar changes one entry.
	 */
	static  int[][] clmint = new int[TBMAX][CLMAX];	// 項目長格納
	/**
	 * Column count per table as returned by tableDsp's ROWID query, so it is one more than the
	 * table's real column count.
	 */
	static  int[]	clmCnt = new  int[TBMAX];		// 項目数格納
	static long    tbCnt;
	static  long[]	recCnt = new  long[TBMAX];		// レコード数格納
	/**
	 * ROWID of the selected record, used by the update and delete statements.
	 */
	static  int     recNo;
	/**
	 * True when the package name ends with "txdb"; it turns on the extra start-up and exit steps,
	 * the version line in the command panel and the quit confirmation.
	 */
	static 	Boolean Alone;
	static 	Drawable menuBk;
	static String Version;
	String  workdb = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String verName="";
		int verCode=0;
		C.l("" + G.gsFold);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		C.l(getString(R.string.app_name) + " Start! ----------------------");
		// 状態復旧でなければ初期処理
		if (getLastNonConfigurationInstance() == null) {
			// Only a fresh start (no retained configuration instance) sets the shared activity
			// reference and, when running alone, reads the version into Version; if the lookup
			// throws, the name stays empty and the code 0, giving "v. - 0".
			ac = this;

			Alone = G.pack.endsWith("txdb");
			if(Alone){ // 単独時の追加処理
				new M().init_proc(ac);
				new Bill().SetUp(ac);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				String pkn = ac.getPackageName();
				PackageInfo pi=null;
				PackageManager pm = getPackageManager();
				try {
					pi=pm.getPackageInfo(pkn, PackageManager.GET_ACTIVITIES );
					verName=pi.versionName;
					verCode=pi.versionCode;
				} catch (Exception e) {}
				Version = "v." + verName + " - " + verCode;
			}
		}
		setContentView(R.layout.txdb);
		LV	  = (ListView) findViewById(R.id.listV);
		ll	  = (LinearLayout) findViewById(R.id.LL);
		tb	  = (TextView) findViewById(R.id.Tb);

		defcol = getResources().getColor(R.color.darkgreen);
		selcol = getResources().getColor(R.color.stringGreen);
		sellist = getResources().getDrawable(R.drawable.tv_rect_sel);
		menuBk = getResources().getDrawable(R.drawable.button_cmd_state2);

		// dbPathの指定：指定が無いならサンプルDB作成して開く。エラーは想定していない
		if (0 < G.dbPt.length()) {
			// A path saved by onDestroy in the previous session wins; otherwise the grid opens
			// Sample1.tdb in G.gsFold at table 0.
			dbPath = G.dbPt;
			tbNo = G.dbTb;
		} else {
			C.l("保存DBファイル名なし");
			dbPath = G.gsFold + "/Sample1.tdb";
			tbNo = 0;
		}
		C.l("dbPath：" + dbPath);

		File dbFi = new File(dbPath);

		// When the chosen file is missing, the folder is created and both samples are written from
		// raw resources; the path is forced back to Sample1.tdb, and only a failure on that first
		// sample ends the activity.
		if(!dbFi.exists()){

			File fd = new File(G.gsFold);
			if(!fd.exists()){
				C.l("フォルダ生成：" + G.gsFold);
				fd.mkdirs();
			}

			dbPath = G.gsFold + "/Sample1.tdb";
			if(!getTdb(dbPath		 , "sample1tdb")){
				finish();
				return;
			}
			getTdb(G.gsFold + "/Sample2.tdb", "sample2tdb");
			M.Ctoast("ｻﾝﾌﾟﾙﾃﾞｰﾀﾍﾞｰｽ\nを読込みました。");
		}

		dbFi = new File(dbPath);
		// バックアップファイル指定・作成
		bkPath = Sub.withOutExp(dbPath) + ".bak";
		// The backup path is the database path without its extension plus ".bak", e.g.
		// /x/Sample1.tdb gives /x/Sample1.bak; Sub.FileCopy is called only on a fresh start, not
		// when the activity is recreated with saved state, and the reload command later calls it
		// with these two files in the opposite order.
		if (null == savedInstanceState) {
			File bkFl = new File(bkPath);
			Sub.FileCopy(dbFi, bkFl);
		}

		// DBを開く
		if (null != db) db.close();
		// A connection left in the static field by an earlier instance is closed before the new
		// Sql helper opens dbPath; lvWidth is set negative so onWindowFocusChanged measures it
		// again.
		sqlOp = new Sql(ac, dbPath);
		db = sqlOp.openDataBase();
		lvWidth = -1;
		getTbls();
	}

	/**
	 * Writes the raw resource named res to file fn using one buffer of is.available() bytes; on
	 * IOException the partly written file is deleted and false is returned, and the input stream
	 * is closed in every case.
	 */
	private boolean getTdb(String fn, String res){	// sampleDB取得
		InputStream is = getResources().openRawResource(
				getResources().getIdentifier(res,"raw",G.pack));
		C.l(""+is);
		byte[] buffer;
		FileOutputStream fout = null;
		try {
			buffer = new byte[is.available()];
			is.read(buffer);
			fout = new FileOutputStream(fn);
			fout.write(buffer);
			fout.close();
			fout = null;
			return true;
		} catch (IOException e) {
			C.l("ERROR：" + e.toString());
			M.Ctoast(fn + "\n" + e.toString() + "\nｻﾝﾌﾟﾙﾃﾞｰﾀﾍﾞｰｽの作成に失敗しました。");
			if (null != fout) {
				try { fout.close(); } catch (IOException e2) {}
				fout = null;
			}
			new File(fn).delete();
			return false;
		} finally {
			try { is.close(); } catch (IOException e) {}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);

		// lvWidth	リスト幅

		C.l("" + tbMax);
		// Runs on every focus change, so the grid is rebuilt each time; a database without tables
		// ends the activity here, since tableDsp would have nothing to load.
		if(null == db){
			return;
		}else if(tbMax < 1){
			M.Ctoast(dbPath + "\nにテーブルが在りません。");
			finish();
			return;
		}

		// Screen size is stored for MenuFlInit; lvWidth is only taken while negative, as screen
		// width minus the list's right edge minus 3, e.g. 1080 - 0 - 3 = 1077.
		Display disp = ac.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		disp.getSize(point);
		G.dspW = point.x;
		G.dspH = point.y;
		G.Vert = G.dspW < G.dspH;
		C.l(G.dspW + "x" + G.dspH);
		// 画面幅
		if(0 > lvWidth) lvWidth = G.dspW - LV.getRight() - 3;
		// A saved table number past the current table count falls back to 0. Selection and sort
		// are reset, and tableDsp must run before headDsp because it fills clmCnt and clmStr,
		// which headDsp reads.
		if(tbNo > tbMax -1)	tbNo = 0;
		selpos = -1;
		sortClmNo = -1;
		tableDsp();
		headDsp();
		MenFl = null;
		mnLv = 0;
	}

	//-------------------------------------------
	private void getTbls(){		// 全dbテーブルの取得
		int	t;
		String s;
		// Reads the table rows of sqlite_master, where column 1 is the table name;
		// android_metadata is skipped so user tables fill tbNms from slot 0. A result with no rows
		// ends the activity.
		Cursor crsr = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' ", null);
		C.l("個数 "+String.valueOf(crsr.getCount()));

		boolean b = crsr.moveToFirst();
		if(!b){
			crsr.close();
			M.Ctoast(dbPath+"\nが在りません。");
			finish();
			return;
		}else{
			t=0;
			while (b) {
				s = crsr.getString(1);	// android_metadata 除く
				if(!s.equals("android_metadata")){
					tbNms[t] = s;
					t++;
				}
				b = crsr.moveToNext();
			}
		}
		crsr.close();
		// tbCnt and tbMax both take the count; each table's record count then comes from
		// DatabaseUtils.queryNumEntries, and 0 is stored when that query throws.
		tbCnt = tbMax = t;
		for(int i=0; i<tbMax; i++){
			try{
				recCnt[i] = DatabaseUtils.queryNumEntries(db, tbNms[i]);
			}  catch (SQLException e) {
				C.l(tbNms[i] + "\nERROR：" + e.toString());
				M.Ctoast(C.getTag() + "\n" + e.toString() + "\nレコード数取得に失敗しました。");
				recCnt[i] = 0;
			}
		}
		return;
	}

	//-------------------------------------------
	private void clsSet(int col){	// LV 各項目の桁数セット ColumnWidth

		C.l(G.dspW + " → " + lvWidth);
		// Splits the width left after the 50-pixel number column evenly over the other col-1
		// columns, with a floor of 80: lvWidth 1000 and 4 columns gives 950/3 = 316, while 400 and
		// 8 columns gives 50, which is raised to 80 with a notice that part of the grid is off
		// screen. The result overwrites every table's widths, including any set with the seek bar.
		int len = (lvWidth - 50) / (col-1);
		int LenMax = 80;
		if(len < LenMax){
			if(LenMax != cnSv){
				M.Ctoast("右端に未表示部が在ります。");
				cnSv = LenMax;
			}
			len = LenMax;
		}
		for(int i = 0; i < TBMAX; i++){
			for(int j = 0; j < CLMAX; j++){
				if(j < 1)	clmint[i][j] = 50;
				else		clmint[i][j] = len;
			}
		}
	}
	/**
	 * Width for which the off-screen notice was last given; headDsp sets it back to -1 after each
	 * header build, so the notice can appear again on the next one.
	 */
	static int cnSv = -1;		// 未表示部の通知済み幅

	/**
	 * Rebuilds the header row from clmStr with one clickable TextView per column, each as wide as
	 * its clmint entry; tableDsp must already have run for the current table. Short and long taps
	 * reach onClick and onLongClick, which find the column by comparing the view with clmtv.
	 */
	private void headDsp(){ // Tbp LV 見出し書き込み
		C.l(tbNo + " " + clmCnt[tbNo]);
		clsSet(clmCnt[tbNo]);	// LV 各項目の桁数セット ColumnWidth
		ll.removeAllViews();
		for(int i = 0; i < clmCnt[tbNo]; i++){
			clmtv[i] = new TextView(ac);
			clmtv[i].setText(clmStr[i]);
			clmtv[i].setClickable(true);
			clmtv[i].setOnClickListener(this);
			clmtv[i].setOnLongClickListener(this);
			clmtv[i].setWidth(clmint[tbNo][i]);
			clmtv[i].setHeight(45);
			clmtv[i].setTextColor(Color.WHITE);
			clmtv[i].setGravity(Gravity.CENTER);
			ll.addView(clmtv[i]);
		}
		cnSv = -1;
	}

	private void tableDsp(){ // LVにliを貼り付ける
		String  s, tsql;
		int		rp, r, i;
		Cursor  crsr;
		AppData	Data;

		C.l(tbNo + " " + tbNms[tbNo]);
		// Loads the whole current table with its ROWID in front, so grid column 0 is the record id
		// and clmCnt counts it; if the query fails, the method returns before any list or title is
		// changed.
		tsql = String.format("SELECT ROWID, * FROM '%s'", tbNms[tbNo]);
		C.l("SQL："+tsql);
		try{
			crsr = db.rawQuery(tsql, null);
		} catch(Exception e){
			C.l("ERROR：" + e.toString());
			M.Ctoast(C.getTag() + "\n" + e.toString() + "\nテーブル内容取得に失敗しました。");
			return;
		}

		r = crsr.getCount();		// レコード数
		clmCnt[tbNo] = crsr.getColumnCount();
		// 項目数はrecidを含めて登録

		// ListLayoutV 準備 ----
		C.l("rCnt："+ r + " clmCnt[tbNo]：" + clmCnt[tbNo]);

		s = tbNms[tbNo] + "　" + (clmCnt[tbNo]-1) + "項目：" + r + "ﾚｺｰﾄﾞ";
		tb.setText(s);

		// アダプタ設定 + データセット --------
		adapter = new Ladpt(this, 0, new ArrayList<AppData>());
		// A new adapter is made on every call, so each redraw binds all rows afresh and the
		// highlight comes from selpos and selclm at bind time.
		LV.setAdapter(adapter);
		//------

		crsr.moveToFirst();
		//項目見出し取得（先頭はRECID /0)
		clmStr[0] = "No.";
		// clmStr[0] is the "No." label and the rest are the result's column names, which the
		// column rename and delete commands reuse as SQL identifiers.
		for(i=1; i < clmCnt[tbNo]; i++)
			clmStr[i] = crsr.getColumnName(i);

		for(rp=1;rp <= r; rp++){
			Data = new AppData();
			Data.setItem(0, crsr.getString(0));// 先頭をレコIDに
			// A row whose ROWID reads as null keeps only slot 0; in other rows a null or
			// unreadable cell shows "空", and text longer than 10 characters is cut to 10 plus "…",
			// e.g. "abcdefghijkl" becomes "abcdefghij…".
			if(crsr.getString(0) != null){
				// Recidを先頭に。0なら無視。
				for(i = 1; i < clmCnt[tbNo]; i++){
					try {
						s = crsr.getString(i);
						if(null == s) s = "空";
					} catch (Exception e) { s = "空"; }
					if(s.length() > 10) s = s.substring(0, 10) + "…";
					Data.setItem(i,s);
				}
			}
			adapter.add(Data);
			crsr.moveToNext();
		}
	// Sorting after every load keeps the order chosen with Sort0 or Sort1 across redraws.
	adapter.sort(itemComparator);
	crsr.close();
	}

	/**
	 * With sortClmNo at -1 every pair compares equal, so the list keeps the query order. Otherwise
	 * column 0 (ROWID) compares as integers by the sign of their difference, so "9" comes before
	 * "10", and other columns compare as strings, where "10" comes before "9"; sortflg false swaps
	 * the arguments to reverse the order.
	 */
	Comparator<AppData>
	itemComparator = new Comparator<AppData>(){
		@Override
		public int compare(AppData Data1,AppData Data2){
			int i=0;
			if(-1 < sortClmNo){
				if(!sortflg){
					AppData dm = Data1;
					Data1 = Data2;
					Data2 = dm;
				}
				String s1 = Data1.getItem(sortClmNo);
				String s2 = Data2.getItem(sortClmNo);
				if(0 < sortClmNo){
					i = s1.compareTo(s2);
				}else{
					i = Integer.signum(	Integer.parseInt(Data1.getItem(sortClmNo)) -
										Integer.parseInt(Data2.getItem(sortClmNo)));
				}
			}
			return i;
		}
	};


	//-------------- メニュー制御 --------------
	private void delMenFl(){
		// Removes the menu frame's children and forgets the frame, so the next Menu tap builds the
		// menu again instead of treating the tap as a choice.
		if(MenFl != null){
			C.l(" メニュー既表示なら消去");
			MenFl.removeAllViews();
			MenFl = null;
		}
	}

	//-------------- テーブル --------------
	public void Tb(View v){	// テーブル表示部タップ
		// Handles a tap on the table-name bar, and the main menu's table choice (called with
		// null): it clears any row selection, highlights the bar, and toggles the table panel,
		// closing it when it was the open one and opening it otherwise.
		delMenFl();
		C.l("テーブル名表示部タップ " + mdlDbFl);
		if(-1 < selpos){		// pos 0始り
			selpos = -1;
			tableDsp();
		}
		if(v != null) itemRev((TextView)v);	// 色反転
		int open = mdlDbNo;
		frmClose();
		if(0 != open)	mdlDbOpen(0);
		else			mdlDbNo = -1;
	}

	/**
	 * Keeps one highlighted cell in defTv: the previous one gets its normal colours back and a
	 * non-null vw becomes the new highlight; passing null only clears it.
	 */
	private void itemRev(TextView vw){ //反転 / 元に戻す
		if(null != defTv){
			defTv.setBackgroundColor(defcol);
			defTv.setTextColor(Color.WHITE);
		}
		if(null != vw){
			vw.setBackgroundColor(0xFFFFFFBB);
			vw.setTextColor(Color.BLACK);
			defTv = vw;
		}
	}

	@Override
	public void onClick(View v){	// 見出し項目タップ
		C.l("onClick " + v);
		clmClick(true,v);
	}

	@Override
	public boolean onLongClick(View v){	// 見出し項目ロングタップ
		C.l("onLongClick " + v);
		clmClick(false,v);
		return true;
	}

	/**
	 * Shared by short (opr true) and long taps. A header cell sets clmNo, which the sort buttons
	 * and the column commands use, and a short tap then shows the width panel with the seek bar at
	 * width - CLMMIN, e.g. 80 gives 60. Any other view is matched against the table radio buttons,
	 * and a match switches tbNo and redraws list and header.
	 */
	private void clmClick(boolean opr, View v){
		boolean fg = false;

		delMenFl();
		if(-1 < selpos){		// pos 0始り
			selpos = -1;
			C.l(opr + " " + v);
			tableDsp();
		}
		for(int i=0; i < clmCnt[tbNo]; i++){
			if(v == clmtv[i]){
				frmClose();
				fg = true;
				clmNo = i;
				itemRev(clmtv[i]);	// 色反転

				if(opr){ // 短押
					if(null == mdlDbFl) mdlDbOpen(5);
					cno.setText("項目 " + clmNo + " 調整");
					sb0.setProgress((int)(clmint[tbNo][clmNo] - CLMMIN));
					num0.setText(""+clmint[tbNo][clmNo]);
				}else{  // 長押
					Toast.makeText(this, "LongPress " + clmNo, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
		if (!fg){	// テーブル選択
			for(int i=0; i<tbMax; i++){
				if(v == tbrb[i]){
					tbNo = i;
					C.l(opr + " " + v);
					tableDsp();
					headDsp();
					break;
				}
			}
		}
	}

	//-------------- リスト項目 --------------

	private void lviwClick(boolean opr, int x, int r){	// LV item（セル）タップ
		// Handles a tap on a grid cell, where x is the cell view's left edge and r the row's
		// ROWID: it finds the column, records the selection, redraws the list and reads the stored
		// value into txbf. A long tap (opr false) then goes straight to the cell input prompt,
		// main menu item 0 at phase 0.
		int	col = 0,ti;
		int i;
		String vl, ws;
		Cursor  crsr = null;

		delMenFl();
		C.l(opr + " " + x + " " + r);
		// ---------- どの項目タップか得る
		for(ti = 0, i = 0; i < clmCnt[tbNo]; i++){
			// The column is the first whose running width sum passes x: with widths 50, 80, 80, x
			// = 50 gives sums 50 (not past 50) then 130, so column 1; x = 0 stops at column 0,
			// which returns before reading.
			ti += clmint[tbNo][i];
			if(ti > x){
				col = i;
				break;
			}
		}
		C.l(opr + " " + col + " " + r);

		recNo = r;				// 選択レコードID
		clmNo = col;
		selclm = col;
		tableDsp();
		if(0 == col){			// 先頭
			return;				// ないはずだが、返す
		}
		if(null != mdlDbFl){	// 開いていたらとじる
			mdlDbFl.removeAllViews();
			mdlDbFl = null;
			itemRev(null);
			mdlDbNo = -1;
		}
		// -------- レコード読込 --------
		ws = "SELECT * FROM " + tbNms[tbNo] + " WHERE ROWID = " + r;
		C.l(db + " " + ws);
		try{
			crsr = db.rawQuery(ws, null);
			crsr.moveToFirst();
			C.l(col + " " + r);
			// The record is read again by ROWID with SELECT *, which has no ROWID column, so grid
			// column col maps to result index col - 1; a null value becomes empty text.
			vl = crsr.getString(col - 1);	// 先頭はR_ID
			C.l(vl);
			if( null == vl) vl = "";
			txbf = new StringBuffer(vl);	// 元値保持

			if(!opr){
				phs = 0;
				mnId = 0;
				mnLv = 0;		// 第１メニュー
				menuExec();
			}
		} catch(Exception e){
			C.l("" + e);
			M.Ctoast("選択エラー：" + e);
			return;
		} finally {
			if(null != crsr) crsr.close();
		}
	}
	//--------------------------------------------
	private void mdlDbOpen(int n){
		// Inflates the layout for panel n and adds it over the content at the bottom right, or
		// full width at the bottom for the input panel (n 2); its views are then looked up by id
		// through the activity.
		C.l("------- mdlDbOpen()：" + n);

		mdlDbNo = n;
		int layid = 0;
		switch(n){
			case 0: layid = R.layout.db_tb;   break;
			case 1: layid = R.layout.db_cmd;  break;
			case 2: layid = R.layout.db_inp;  break;
			case 3: layid = R.layout.db_fsel; break;
			case 5: layid = R.layout.db_clm;  break;
		}
		mdlDbFl = (FrameLayout)getLayoutInflater().inflate(layid, null);

		int		ww = -2;	// WRAP_CONTENT
		int		gj = Gravity.BOTTOM | Gravity.RIGHT;
		if(n == 2){
			ww = -1;		// FILL_PARENT
			gj = Gravity.BOTTOM;
		}
		FrameLayout.LayoutParams	lp = new FrameLayout.LayoutParams(ww, -2);
		lp.gravity = gj;
		addContentView(mdlDbFl, lp);

		switch(n){
		case 0:
			RadioGroup rg		  = (RadioGroup) findViewById(R.id.RG);

			// One radio button per table; the styled constructor is tried first, and a plain,
			// taller button is used when it throws. The current table's button starts checked.
			for(int i = 0; i < tbMax; i++){
				try{
					tbrb[i] = new RadioButton(ac, null, R.attr.RadioButtonStyle);
					tbrb[i].setHeight(50);
				}catch(Exception e){
					tbrb[i] = new RadioButton(ac);
					tbrb[i].setHeight(65);
				}
				tbrb[i].setText(tbNms[i]);
				tbrb[i].setTextColor(Color.BLACK);
				tbrb[i].setTextSize(15);
				tbrb[i].setOnClickListener(this);
				rg.addView(tbrb[i]);
			}
			tbrb[tbNo].setChecked(true);	// tableNo 初期表示
			break;
		case 5:							// 項目幅調整
			cno = (TextView)findViewById(R.id.Str);
			t0  = (TextView)findViewById(R.id.T0);
			num0= (TextView)findViewById(R.id.Num0);
			sb0 = (SeekBar)findViewById(R.id.Sb0);
			// The seek bar runs from 0 to CLMMAX - CLMMIN; onProgressChanged maps that to widths
			// 20 to 400.
			sb0.setMax(CLMMAX - CLMMIN);
			sb0.setOnSeekBarChangeListener(this);
			break;
		case 1:
		case 2:
			cmdstr = (TextView)findViewById(R.id.Str);
			cmdinp = (EditText)findViewById(R.id.Inp);
			TextView tf = (TextView)findViewById(R.id.Inf);
			if(Alone){
				String mars =
						getString(R.string.app_name) + " <small>" +
						getString(R.string.Copyright);
				tf.setText(Html.fromHtml(mars + " " + Version));
			}else{
				tf.setVisibility(View.GONE);
			}
			break;
		}
	}
	//-----------------

	@Override
	public void onProgressChanged(SeekBar bar, int prog, boolean user) {
		// Only user drags change a width: the new value is prog + CLMMIN, e.g. 60 gives 80,
		// applied to the chosen header cell and then to the rows through notifyDataSetChanged,
		// because getView sets each cell's width from clmint.
		if(user) {
			if(bar == sb0){
				clmint[tbNo][clmNo] = prog + CLMMIN;
				num0.setText(""+clmint[tbNo][clmNo]);
				clmtv[clmNo].setWidth(clmint[tbNo][clmNo]);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}
//	-------------
	public void Sort0(View v){
		// Sorts ascending by the column last picked in the header or grid (clmNo).
		sortClmNo = clmNo;
		sortflg   = true;
		adapter.sort(itemComparator);
	}
	public void Sort1(View v){
		// Same as Sort0 but descending.
		sortClmNo = clmNo;
		sortflg   = false;
		adapter.sort(itemComparator);
	}
	//---------------------------
	@Override
	public void onBackPressed(){
		// Back first closes an open panel; only with no panel open does it start the close
		// sequence.
		if(null != mdlDbFl){
			frmClose();
		}else{
			closeProc();
		}
	}
	public void Close(View view){
		frmClose();
	}

	/**
	 * Empties and forgets the open panel, clears the highlighted cell and marks no panel open
	 * (mdlDbNo -1).
	 */
	private void frmClose(){
		if(null != mdlDbFl){
			mdlDbFl.removeAllViews();
			mdlDbFl = null;
			itemRev(null);
			mdlDbNo = -1;
		}
	}

	/**
	 * When embedded, the database is closed and the activity ends at once. When running alone, a
	 * confirmation activity is started with Num 2, and the YESNO_REQUEST branch of
	 * onActivityResult closes the database and finishes when that 2 comes back.
	 */
	private void closeProc(){
		if(!Alone && null != db){
			C.l(tbNms + " " + clmCnt);
			db.close();
			db = null;
		}
		if(Alone){
			Intent intent = new Intent();
			intent.setClassName(G.pack, G.pack + ".Db");
			if(!G.free) intent.putExtra("TxDb", true);
			intent.putExtra("YN", true);
			intent.putExtra("Num", 2);
			intent.putExtra("Mesg","終了しますか？");
			ac.startActivityForResult(intent, R.integer.YESNO_REQUEST);
			C.l("");
		}else{
			finish();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		C.l(G.dbPt + " ← " + dbPath);
		C.l(G.dbTb + " ← " + tbNo);
		// The current file and table are stored so the next onCreate reopens them.
		G.dbPt = dbPath;
		G.dbTb = tbNo;

		if(Alone) new M().exit_proc(ac);
	}

	/**
	 * Builds the menu frame at the bottom right and labels its ten item views from the mnTtl row
	 * for mnLv, relying on Menu0 to Menu9 being consecutive ids. Items are a third of the screen's
	 * short side plus 20 wide (1080 gives 380) and 30 dp times 1.5 times 0.85 high (density 3
	 * gives 90, 135, then 114). The sub menu has eight titles, so items 8 and 9 are hidden above
	 * level 0; titles containing ﾒﾆｭｰ, the level switches, get the menuBk background.
	 */
	static FrameLayout MenuFlInit(Activity activity){			// メニュー表示
		FrameLayout Fl = FlInit(activity, R.layout.txdb_menu);
		TextView tv0	 = (TextView)Fl.findViewById(R.id.Menu0);
		float txtSize0 = tv0.getTextSize();

		// メニュー幅は画面短辺の1/3程度
		int chW = (G.Vert ? G.dspW:G.dspH) / 3 + 20;
		C.l(mnLv + " " + G.dspW + "x" + G.dspH + " " + chW);

		float density = activity.getResources().getDisplayMetrics().density;
		int chH = (int)((int)((int)(30F * density) * 1.5) * 0.85F);
		int	i = 0;
		for(int rid = R.id.Menu0; rid <= R.id.Menu9; rid++,i++){
			TextView	tv = (TextView)activity.findViewById(rid);
			if(mnLv > 0 && i > 7){
				tv.setVisibility(View.GONE);
			}else{
				tv.setText(mnTtl[mnLv][i]);
				tv.setWidth(chW);
				tv.setHeight(chH);
				if(mnTtl[mnLv][i].indexOf("ﾒﾆｭｰ") > -1){
					tv.setBackgroundDrawable(menuBk);
				}
			}
		}
		C.l("");
		return Fl;
	}

	/**
	 * The menu items and the menu button share this handler. With no menu shown the tap only
	 * displays it; with a menu shown the tap removes it and runs the tapped item at phase 0, whose
	 * index is its id minus Menu0. A negative index stops here.
	 */
	public void Menu(View view){	// cmd
		frmClose();
		C.l(mnLv + " ");

		if(null == MenFl){
			C.l(" メニュー表示し、次の指示待ちへ");
			MenFl = MenuFlInit(ac);
			return;
		}
		delMenFl();

		mnId = view.getId();
		mnId -= R.id.Menu0;
		if(0 > mnId)	return;		// error
		C.l(mnLv + " " + mnId + " ----- " + mnTtl[mnLv][mnId]);
		phs = 0;
		menuExec();
	}

	/**
	 * Copies the selected part of the input field, or all of it when the selection is empty, e.g.
	 * selection 2 to 5 copies three characters.
	 */
	public void Copy(View view){
			ClipboardManager clMgr;
			String str = cmdinp.getText().toString();
			int ss,se;

			ss = cmdinp.getSelectionStart();
			se = cmdinp.getSelectionEnd();
			C.l(ss + " " + se);
			if(ss >= se){		// 選択なしなら全文
				ss = 0;
				se = str.length();
			}
			clMgr = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			clMgr.setPrimaryClip(ClipData.newPlainText("", str.substring(ss, se)));
			M.Ctoast((se - ss) + " 文字を\nクリップボードに\nコピーしました。");
		}

		/**
		 * Inserts the first clipboard item's text at the selection start, leaving any selected
		 * text in place; no clip or a non-text item does nothing.
		 */
		public void Paste(View view){
			C.l("");
			ClipboardManager clMgr = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			if(clMgr == null || clMgr.getPrimaryClip() == null)return;

			ClipData clipData = clMgr.getPrimaryClip();
			if(clipData != null){
				ClipData.Item item = clipData.getItemAt(0);
				CharSequence cs = item.getText();
				if (cs == null) return;
				String str = cs.toString();

				int sp = cmdinp.getSelectionStart();
				C.l("" + sp);
				StringBuilder sb = new StringBuilder(cmdinp.getText());
				sb.insert(sp, str);
				cmdinp.setText(sb);
				M.Ctoast(str.length() + " 文字を\nクリップボードから\n貼付けました。");
			}
		}

	/**
	 * Execute button of a panel: closes the panel, then reruns the current menu item at phase 1,
	 * which reads the input still held in cmdinp.
	 */
	public void Exec(View view){
		C.l(mnLv + " " + mnId + mnTtl[mnLv][mnId]);
		frmClose();
		phs = 1;
		menuExec();
	}

	//----------------
	private static String[][] mnTtl={
		{	"入 力", "追 加", "削 除", "順序変更", "ﾃｰﾌﾞﾙ選択",
			"DB選択･作成", "再読込み", "ｻﾌﾞﾒﾆｭｰへ", "ヘルプ", "終 了"},
		{	"ﾃｰﾌﾞﾙ作成", "ﾃｰﾌﾞﾙ名変", "ﾃｰﾌﾞﾙｺﾋﾟｰ", "ﾃｰﾌﾞﾙ削除",
			"項目追加", "項目名変", "項目削除", "ﾒｲﾝﾒﾆｭｰへ"	}
	};

	/**
	 * Runs item mnId of menu level mnLv at step phs, with titles from mnTtl: level 0 covers record
	 * editing, file choice and help, level 1 table and column structure. Phase 0 opens a prompt
	 * panel and phase 1 executes; any SQL failure stops the command at that statement and skips
	 * the redraw.
	 */
	private void menuExec(){
		cmdstr = (TextView)findViewById(R.id.Str);
		String[] linbf;
		String word, rpstr, seltb = "";
		String crSql, msg, msge;

		Intent intent = new Intent();
		C.l(mnLv + " " + mnId + " " + phs);
		switch (mnLv){
		case 1:		// テーブル操作
			switch (mnId){
			case 0:		// ﾃｰﾌﾞﾙ作成
				switch (phs){
				case 0:
					C.l(tbCnt + " / " + DB_MTB);
					// Without G.free, creation is refused once tbCnt reaches DB_MTB (5).
					if(G.free || tbCnt < DB_MTB){
						mdlDbOpen(1);
						msge =
							"下の入力欄に\n" +
							"テーブル名と項目名(複数可)を入力し、\n" +
							"実行ﾎﾞﾀﾝを押してください。\n" +
							"形式詳細はヘルプをご覧ください。";
						cmdstr.setText(msge);
					}else{
						M.Ctoast("ＩＤ未登録時のテーブル数は " +
									DB_MTB + " に制限されています。");
					}
					break;
				case 1:
					seltb = cmdinp.getText().toString();
					linbf = seltb.split("\n");
					int max = linbf.length;
					// Input is one name per line, table name first, and at least one more line is
					// required; carriage returns are stripped so CRLF text yields the same names.
					if(max < 2){
						msge = "テーブル名と\n" +
								"少なくとも１つの項目名が\n" +
								"必要です。";
						M.Ctoast(msge);
						return;
					}else{
						for(int i=0; i<max; i++){
							linbf[i] = linbf[i].replace("\r", "");
						}
					}
					// linbf[0] テーブル名、linbf[1-] 項目名
					rpstr = "";
					// Empty lines are skipped and each column is single-quoted, e.g.
					// "Books\nTitle\n\nAuthor" gives CREATE TABLE 'Books' ('Title', 'Author'); one
					// empty record is then inserted.
					for(int i=1; i<max; i++){
						word = linbf[i];
						if(0 < word.length()){
							if(0 < rpstr.length()) rpstr += ", ";
							rpstr +=  "'" + word + "'";
						}
					}
					C.l(max + " " + linbf[0] + " " + rpstr);
					crSql = String.format("CREATE TABLE '%s' (%s);", linbf[0], rpstr);
					C.l(crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\nテーブルの作成に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					crSql = String.format("INSERT INTO '%s' DEFAULT VALUES", linbf[0]);
					C.l("" + crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\nレコード作成に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					// テーブル情報取得し直し
					getTbls();
					//ﾃｰﾌﾞﾙNo テーブル名一致検索
					for(int i=0; i<tbMax; i++){
						// After getTbls the new table's index is found by name; if none matches,
						// tbNo keeps its old value.
						C.l(tbNms[i]);
						if(linbf[0].equals(tbNms[i])){
							tbNo = (int)i;
							break;
						}
					}
					tableDsp();
					headDsp();
				}
				break;
			case 1:		// ﾃｰﾌﾞﾙ名変
				switch (phs){
				case 0:
					mdlDbOpen(1);
					msge =
						"下の入力欄に\n" +
						"新テーブル名を入力し、実行ﾎﾞﾀﾝを押してください。";
					cmdstr.setText(msge);
					break;
				case 1:
					//入力取り出し
					seltb = cmdinp.getText().toString();
					//入力　改行(\n)あり不可処理
					if(-1 < seltb.indexOf("\n")){
						M.Ctoast("入力値不正です。\n1行のみの文字列を入力してください。");
						return;
					}
					//テーブル改名
					crSql = String.format("ALTER TABLE '%s' RENAME TO %s", tbNms[tbNo], seltb);
					// On success the name in tbNms is replaced in place instead of reloading the
					// table list.
					C.l(crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\nテーブル名変更に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					tbNms[tbNo] = seltb;
					tableDsp();
					break;
				}
				break;
			case 2:		// ﾃｰﾌﾞﾙｺﾋﾟｰ
				switch (phs){
				case 0:
					mdlDbOpen(1);
					msge =
						"下の入力欄に\n" +
						"コピー先テーブル名を入力し、実行ﾎﾞﾀﾝを押してください。";
					cmdstr.setText(msge);
					break;
				case 1:
					//入力取り出し
					seltb = cmdinp.getText().toString();
					//入力　改行(\n)あり不可処理
					if(-1 < seltb.indexOf("\n")){
						M.Ctoast("入力値不正です。\n1行のみの文字列を入力してください。");
						return;
					}
					//テーブルコピー
					crSql = String.format("CREATE TABLE '%s' AS SELECT * FROM '%s'"
								, seltb, tbNms[tbNo]);
					// CREATE TABLE ... AS SELECT fills a new table with the current rows; the copy
					// is then found by name after getTbls, as for table creation.
					C.l(crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\nレコード作成に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					// テーブル情報取得し直し
					getTbls();
					//ﾃｰﾌﾞﾙNo テーブル名一致検索
					for(int i=0; i<tbMax; i++){
						C.l(tbNms[i]);
						if(seltb.equals(tbNms[i])){
							tbNo = (int)i;
							break;
						}
					}
					tableDsp();
					headDsp();
				}
				break;
			case 3:		// ﾃｰﾌﾞﾙ削除
				switch (phs){
				case 0:
					mdlDbOpen(1);
					msg =
						tbNms[tbNo] +
						"\n\nこのテーブルを削除しますか？";
					cmdstr.setText(msg);
					cmdinp.setVisibility(View.GONE);
					break;
				case 1:
					// After the drop the list is reloaded and tbNo moves back by one, staying at 0
					// for the first table, so a dropped last table leaves tbNo on the new last
					// one.
					crSql = String.format("DROP TABLE '%s'",
							tbNms[tbNo]);
					C.l(crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\nテーブル削除に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					M.Ctoast(tbNms[tbNo] + "\n\nテーブル削除しました。");
					getTbls();							//テーブル情報取得し直し
					if(0 < tbNo)	tbNo --;			//ﾃｰﾌﾞﾙNo
					tableDsp();
					headDsp();
				}
				break;
			case 4:		// 項目追加
				switch (phs){
				case 0:
					C.l(clmCnt[tbNo] + " / " + DB_MCL);
					// Without G.free the check is clmCnt[tbNo] below DB_MCL (7), and clmCnt counts
					// the ROWID column, so a table with up to five columns can gain a sixth.
					if(G.free || clmCnt[tbNo] < DB_MCL){
						mdlDbOpen(1);
						msge =	tbNms[tbNo] +
							"\n\nこのテーブルへの追加項目名(複数不可)を入力してください。";
						cmdstr.setText(msge);
					}else{
						M.Ctoast("ＩＤ未登録時の項目数は " +
									DB_MCL + " に制限されています。");
						return;
					}
					break;
				case 1:
					//入力取り出し
					seltb = cmdinp.getText().toString();
					//入力　改行(\n)あり不可処理
					if(-1 < seltb.indexOf("\n")){
						M.Ctoast("入力値不正です。\n1行のみの文字列を入力してください。");
						return;
					}
					//項目追加
					crSql = String.format("ALTER TABLE '%s' ADD COLUMN %s",
								tbNms[tbNo], seltb);
					C.l(crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\n項目追加に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					msge = tbNms[tbNo] + " に\n" + seltb + " を\n追加しました。";
					M.Ctoast(msge);
					// The connection is closed and reopened through sqlOp before tableDsp and
					// headDsp show the new column.
					db.close();
					db = sqlOp.openDataBase();
					tableDsp();
					headDsp();
				}
				break;
			case 5:		// 項目名変
			case 6:		// 項目削除
				C.l(clmNo + " / " + clmCnt[tbNo]);
				// Both column commands need a real column picked in the header or grid; clmNo 0 is
				// the number column and is refused.
				if(0 >= clmNo){	// 項目未指定
					msg = "項目を指定してください。";
					M.Ctoast(msg);
					return;

				}
				switch (phs){
				case 0:
					mdlDbOpen(1);
					if(mnId == 5){
						msge =
							clmStr[clmNo] +
							"\n\nこの項目を名変します。\n" +
							"新項目名(複数不可)を入力して、実行を押してください。";
					}else{
						msge =
							clmStr[clmNo] +
							"\n\nこの項目を削除しますか？";
						cmdinp.setVisibility(View.GONE);
					}
					cmdstr.setText(msge);
					break;
				case 1:
					// Builds two double-quoted name lists from clmStr: namSrc holds every column
					// and namRest all but clmNo. For columns A, B, C and clmNo 2, namSrc is "A",
					// "B", "C" and namRest "A", "C"; a rename to X replaces "B" with "X" in
					// namSrc.
					int clcnt = clmCnt[tbNo];
					String namSrc  = "";
					String namRest = "";
					for(int i=1; i<clcnt; i++){
						if(0 < namSrc.length())	namSrc += ", ";
						namSrc = namSrc + "\"" + clmStr[i] + "\"";	// 元項目名
						if(i != clmNo){									// 新項目名リスト
							if(0 < namRest.length())	namRest += ", ";
							namRest = namRest + "\"" + clmStr[i] + "\"";
						}
					}
					String namNews = "";
					if(mnId == 5){		// 項目名変，
						seltb = cmdinp.getText().toString();
						namNews = namSrc.replace("\"" + clmStr[clmNo] + "\"", "\"" + seltb + "\"");
					}else{				// 項目削除
						namNews = namRest;
					}
					C.l(namSrc + " → " + namNews);

					// 定数
					final String WorkTb = "Work_Table";

					// テンポラリーテーブルへリネーム
					crSql = String.format("ALTER TABLE '%s' RENAME TO '%s'",
								tbNms[tbNo], WorkTb);
					// The change is made by rebuilding: the table is renamed to Work_Table,
					// created again under its old name with the new list, filled from Work_Table,
					// and Work_Table is dropped.
					C.l(crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\n\nテンポラリ名変に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					// 新テーブル作成
					crSql = String.format("CREATE TABLE '%s' (%s)",
								tbNms[tbNo], namNews);
					C.l(crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\n\n変更後のカラム名テーブル作成に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					//　内容回復
					if(mnId == 5){		// 項目名変
						// For a rename the old names feed the new ones by position, e.g. INSERT
						// INTO 'T' ("A", "X", "C") SELECT "A", "B", "C" FROM 'Work_Table'; for a
						// delete both lists are namRest, so the removed column's values are not
						// copied.
						crSql = String.format("INSERT INTO '%s' (%s) SELECT %s FROM '%s'",
									tbNms[tbNo], namNews, namSrc, WorkTb);
					}else{
						crSql = String.format("INSERT INTO '%s' (%s) SELECT %s FROM '%s'",
									tbNms[tbNo], namNews, namNews, WorkTb);
					}
					C.l(crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\n\n内容復元に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					// テンポラリテーブル削除
					crSql = String.format("DROP TABLE %s", WorkTb);
					C.l(crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\n\nテンポラリテーブル削除に失敗しました。";
						M.Ctoast(msge);
						return;
					}

					if(mnId == 5){		// 項目名変
						M.Ctoast(tbNms[tbNo] + "\nから\n" + clmStr[clmNo] +
												"\nを\n" + seltb + "\nに名変しました。");
					}else{				// 項目削除
						M.Ctoast(tbNms[tbNo] + "\nから\n" + clmStr[clmNo] + "\nを削除しました。");
					}

					db.close();
					db = sqlOp.openDataBase();
					tableDsp();
					headDsp();
				}
				break;
			case 7:		// ﾒｲﾝﾒﾆｭｰへ
				mnLv = 0;
				MenFl = MenuFlInit(ac);
				break;
			}
			break;
		case 0:		// 編集操作
			switch (mnId){
			case 0:		// 項目入力
				switch(phs){
				case 0:
					mdlDbOpen(2);
					msge = "入力後に実行ﾎﾞﾀﾝを押してください。";
					cmdstr.setText(msge);
					cmdinp = (EditText)findViewById(R.id.Inp);
					// Phase 0 shows the full-width input panel filled with the original value kept
					// in txbf by lviwClick.
					cmdinp.setText(txbf);		// 元値表示
					break;
				case 1:
					seltb = cmdinp.getText().toString();	// 変更値
// The new value is bound as the ? parameter, while the table, the tapped column (selclm) and the
// record (recNo) are formatted into the statement.
crSql = String.format("UPDATE %s SET %s = ? WHERE ROWID = %s;"
			, tbNms[tbNo], clmStr[selclm], recNo);
					C.l(crSql);
					try{
						db.execSQL(crSql, new Object[]{seltb});
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\n項目の更新に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					tableDsp();	// レコード再描画
					break;
				}
				break;
			case 1:		// レコード追加
				switch(phs){
				case 0:
					mdlDbOpen(1);
					msge =
						tbNms[tbNo] +
						"\n\n" +
						"このテーブルに空レコードを作ります。\n" +
						"レコードはテーブルの最後に追加されます。\n" +
						"実行しますか？";
					cmdstr.setText(msge);
					cmdinp.setVisibility(View.GONE);
					break;
				case 1:
					// DEFAULT VALUES adds one record with every column at its default; tableDsp
					// then shows it with its new ROWID.
					crSql = String.format("INSERT INTO %s DEFAULT VALUES", tbNms[tbNo]);
					C.l("" + crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\nレコードの追加に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					tableDsp();	// レコード再描画
					break;
				}
				break;
			case 2:		// レコード削除
				switch(phs){
				case 0:
					mdlDbOpen(1);
					msge =
						tbNms[tbNo] +
						"\n\n" +
						"このテーブルのレコード\nNo." + recNo + " を削除しますか？";
					cmdstr.setText(msge);
					cmdinp.setVisibility(View.GONE);
					break;
				case 1:
					// Deletes the record whose ROWID was last tapped.
					crSql = String.format("DELETE FROM %s WHERE ROWID = %s", tbNms[tbNo], recNo);
					C.l("" + crSql);
					try{
						db.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\nレコードの削除に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					tableDsp();		// レコード再描画
					break;
				}
				break;
			case 3:		// 順序変更
				msge = "項目の順序変更は\n次期版に実装します。";
				M.Ctoast(msge);
				break;
			case 4:		// ﾃｰﾌﾞﾙ選択
				Tb(null);
				break;
			case 5:		// DB選択
				// The chooser's answer comes back to onActivityResult under FSEL_REQUEST with the
				// chosen path.
				intent.setClassName(G.pack, G.pack + ".TxDbFsel");
				intent.putExtra("Path", dbPath);
				ac.startActivityForResult(intent, R.integer.FSEL_REQUEST);
				break;
			case 6:		// 再読込み
				switch(phs){
				case 0:
					mdlDbOpen(1);
					msge =
						Sub.getFn(dbPath) +
						"\n\n" +
						"このDBﾌｧｲﾙを再読込みしますか？\n" +
						"\n注意：加えた変更は全て破棄され、開いた時点の状態に戻ります。";
					cmdstr.setText(msge);
					cmdinp.setVisibility(View.GONE);
					break;
				case 1:
					// Reload closes the connection, passes the .bak file and the database file to
					// Sub.FileCopy in the reverse order of onCreate, then reopens the file and
					// rebuilds table list, rows and header.
					if(null != db){
						C.l(dbPath + " ← " + bkPath);
						db.close();
						db = null;
					}
					File bkFl = new File(bkPath);
					File dbFl = new File(dbPath);
					Sub.FileCopy(bkFl, dbFl);
					C.l("dbPath：" +dbPath);
					sqlOp = new Sql(ac, dbPath);
					db = sqlOp.openDataBase();
					getTbls();
					tableDsp();
					headDsp();
					break;
				}
				break;
			case 7:		// ｻﾌﾞﾒﾆｭｰへ
				// Switching level rebuilds the menu frame at once with the other row of titles, so
				// no extra Menu tap is needed.
				mnLv = 1;
				MenFl = MenuFlInit(ac);
				break;
//----------------------------------------------------
			case 8:		// Help
				intent = new Intent();
				intent.setClassName(G.pack, G.pack + ".Help");
				intent.putExtra("ClassName" , getClass().getName());
				startActivity(intent);
				break;
			case 9:		// 終 了
				C.l("終了 ----- " + db);
				closeProc();
				break;
			}
			break;
		}
	}

	@Override
	protected void onActivityResult (int rqCode, int rtCode, Intent data){
		super.onActivityResult(rqCode, rtCode, data);
		String msge;
		switch(rqCode){
		case R.integer.BILL_REQUEST:
			// Purchase result: reading productId throws on bad JSON or a missing field, so
			// Bill.KeySave runs only for purchase data that holds a productId.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			C.l("Bill ---- " + responseCode);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if(rtCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					jo.getString("productId");
					Toast.makeText(ac, "購入成功!", Toast.LENGTH_LONG).show();
					Bill.KeySave(ac, true);
				}catch (JSONException e){
					Toast.makeText(ac, "Failed to parse purchase data.", Toast.LENGTH_LONG).show();
				}
			}else{
				M.Ctoast("購入は完了しませんでした。");
			}
			break;
		case R.integer.FSEL_REQUEST:
			if(rtCode == RESULT_OK){
				// The path is kept in workdb so that, for a missing file, the confirmation started
				// with Num 0 can create it later in the YESNO_REQUEST branch.
				String fpath = data.getStringExtra("FilePath");
				C.l(fpath);
				workdb = fpath;

				File dbFile = new File(fpath);
				if(!dbFile.exists()){
					M.yesNoDB(ac, 0, fpath + "\n\nこのDBファイルが在りません。\n新規作成しますか？");
					return;
				}
				if(null != db){
					C.l(tbNms + " " + clmCnt);
					db.close();
					db = null;
				}
				dbPath = fpath;
				C.l("dbPath：" +dbPath);
				bkPath = Sub.withOutExp(dbPath) + ".bak";	// バックアップファイル作成
				Sub.FileCopy(dbFile, new File(bkPath));
				sqlOp = new Sql(ac, dbPath);
				db = sqlOp.openDataBase();
				getTbls();
				// An existing file replaces the open database, gets a fresh .bak, and the last
				// listed table is shown first.
				tbNo = tbMax-1;
				tableDsp();
				headDsp();
			}
			break;
		case R.integer.YESNO_REQUEST:
			if(rtCode == RESULT_OK){
				C.l(data.getIntExtra("Num", -1) + "");
				// Num tells which confirmation returned: 0 from the missing-file prompt creates a
				// database, 2 from closeProc quits.
				int sno = data.getIntExtra("Num", -1);
				if(sno == 0){
					C.l("旧db：" + db);
					// The new file is opened with openOrCreateDatabase and given one table with
					// one column and one empty record; the old connection is closed and replaced
					// only after all of that succeeds, so a failure keeps the current database
					// open.
					SQLiteDatabase dbWk = db;
					try{
						dbWk = SQLiteDatabase.openOrCreateDatabase(workdb, null);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\nDBファイル作成に失敗しました。";
						M.Ctoast(msge);
						return;
					}
					C.l("新db：" + dbWk);
					String crSql;
					String items = "新規空項目";
					String tblnm = "新規空テーブル";
					crSql = String.format("CREATE TABLE '%s' (%s);", tblnm, items);
					C.l(crSql);
					try{
						dbWk.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\nテーブルの作成に失敗しました。";
						M.Ctoast(msge);
						return;
					}

					crSql = String.format("INSERT INTO '%s' DEFAULT VALUES", tblnm);
					C.l("" + crSql);
					try{
						dbWk.execSQL(crSql);
					} catch(SQLException e){
						C.l("ERROR：" + e.toString());
						msge = C.getTag() + "\n" + e.toString() + "\nレコード作成に失敗しました。";
						M.Ctoast(msge);
						return;
					}

					if(null != db) db.close();
					db = dbWk;
					dbPath = workdb;
					bkPath = Sub.withOutExp(dbPath) + ".bak";	// バックアップファイル作成
					Sub.FileCopy(new File(dbPath), new File(bkPath));
					// sqlOp is rebuilt for the new path so later reopen and reload steps use it,
					// though db itself was opened directly above.
					sqlOp = new Sql(ac, dbPath);
					getTbls();
					//ﾃｰﾌﾞﾙNo テーブル名一致検索
					for(int i=0; i<tbMax; i++){
						C.l(tbNms[i]);
						if(tblnm.equals(tbNms[i])){
							tbNo = (int)i;
							break;
						}
					}
					tableDsp();
					headDsp();
					M.Ctoast("DBファイル作成しました。");

				}else if(sno == 2){		// 終了
					C.l("");
					if(null != db){
						db.close();
						db = null;
					}
					finish();
				}
			}
			break;
		}
	}

	// ＦＬ表示系
	/*
	 * Fl	: ﾌﾚｰﾑﾚｲｱｳﾄ
	 * Str	: 表題
	 * Num	: 数値
	 * Inp	: 入力
	 * Menu	: メニュー
	 */

	static FrameLayout FlInit(Activity activity, int idx){	// Fl生成して右下に配置
		// Inflates layout idx and adds it over the content, sized to its contents at the bottom
		// right; the caller keeps the frame to empty it later.
		FrameLayout Fl = (FrameLayout)activity.getLayoutInflater().inflate(idx, null);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
		lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		activity.addContentView(Fl, lp);

		return Fl;
	}

	/**
	 * Adapter over AppData rows that draws each row as one TextView per column and sends cell taps
	 * to lviwClick.
	 */
	public class Ladpt extends ArrayAdapter<AppData> {
		private List<AppData> appList = null;
		/**
		 * コンストラクタ
		 */
		public Ladpt(Context context, int textViewResourceId,
				List<AppData> objects) {
			super(context, textViewResourceId, objects);
			// The list given to super is also kept here, so getItem and getCount read it directly.
			appList = objects;
		}

		// ---------- Viewの作成
		/**
		 * 指定の行("position")のビューを取得
		 */
		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			// A new row view looks up its cells by the ids Item0, Item1 and so on for clmCnt[tbNo]
			// columns and stores them in a ViewHolder; a recycled view reuses the holder from its
			// tag.
			ViewHolder holder; 			// 現行項目保持用

			if (null == view) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.txdb_item, null);
				holder = new ViewHolder();
				// Build a ViewHolder from your computed view
				// --- viewよりcomponentを取ってholderへ格納 ---
				for (int i = 0; i < clmCnt[tbNo]; i++) {
					int rid = getResources().getIdentifier("Item" + i, "id", G.pack);
					holder.txitm[i] = (TextView) view.findViewById(rid);

					holder.txitm[i].setVisibility(View.VISIBLE);
					// The cell's own background and text colours are saved so a previously
					// highlighted cell can be restored when bound as unselected.
					holder.bgitm[i] = holder.txitm[i].getBackground();
					holder.fgitm[i] = holder.txitm[i].getTextColors();
				}

				// --- Setting the new holder to the View
				view.setTag(holder);
			} else {
				// Get the previously-initialized holder
				holder = (ViewHolder) view.getTag();
			}

			// --- データクラスからComponentへ設定しなおす ---
			final AppData appData = this.getItem(pos);
			for (int i = 0; i < clmCnt[tbNo]; i++) {
				holder.txitm[i].setWidth(clmint[tbNo][i]);
				// Each cell gets its width from clmint, and only the cell at row selpos and column
				// selclm is highlighted.
				if (pos == selpos && i == selclm) {
					holder.txitm[i].setBackgroundDrawable(sellist);
					holder.txitm[i].setTextColor(Color.BLACK);
				} else {
					holder.txitm[i].setBackgroundDrawable(holder.bgitm[i]);
					holder.txitm[i].setTextColor(holder.fgitm[i]);
				}
				holder.txitm[i].setText(appData.getItem(i));				// データクラスから表示
				// Listeners are replaced on every bind so they carry this row's position and data.
				// A tap sends the cell's left edge and the row's ROWID (slot 0) to lviwClick,
				// which turns the edge into a column index.
				holder.txitm[i].setOnClickListener(new OnClickListener(){	// LV item
					@Override
					public void onClick(View v) {
						int rno = Integer.parseInt(appData.getItem(0));
						selpos = pos;
						lviwClick(true, v.getLeft(), rno);
					}
				});

				holder.txitm[i].setOnLongClickListener(new OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						int rno = Integer.parseInt(appData.getItem(0));
						selpos = pos;
						lviwClick(false, v.getLeft(), rno);
						return true;
					}
				});
			}
			return view;
		}

		/**
		 * 指定の行("position")のアイテムを取得
		 */
		@Override
		public AppData getItem(int position) {
			return appList.get(position);
		}

		/**
		 * アイテムの数を取得
		 */
		@Override
		public int getCount() {
			return appList.size();
		}

		/**
		 * ViewHolderクラス(高速化のため)
		 */
		private class ViewHolder {
			/**
			 * Per-row cell views with their original backgrounds and text colours, indexed by
			 * column.
			 */
			public TextView[] txitm = new TextView[CLMAX];
			public Drawable[] bgitm = new Drawable[CLMAX];
			public ColorStateList[] fgitm = new ColorStateList[CLMAX];
		}
	}
}
