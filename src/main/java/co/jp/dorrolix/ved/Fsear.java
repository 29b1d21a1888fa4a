/*
 * Searches storage for files and folders whose names contain a typed string, lists the hits with
 * the match highlighted, and lets the user sort, open or browse them. OK reads the string, picks
 * the start root and calls foldSearch, which walks the tree on a worker thread with an explicit
 * per-level stack and appends hits to the static flist and level arrays. The worker posts running
 * counts to handler. On the end message, handler either restarts the walk on the second root or
 * calls fList to build AppData rows for the Ladpt adapter. Search history lives in G.Fslg, G.Fsdt
 * and G.Fshit, with G.Fscnt as its length. OK writes the date and string into slot Fscnt, and
 * handler later writes the hit count there and increments Fscnt, so the two must run in that
 * order.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class Fsear extends Activity {
  ListView lV;
  TextView titl, sort;
  /**
   * Row 0 holds the scope choice and row 1 the object choice; setInit binds them to ids Rb0..Rb5
   * in row order, and setClose copies the checked column back into G.FsScp or G.FsObj.
   */
  RadioButton Rbt[][] = new RadioButton[2][3];
  FrameLayout sortFl, setFl;
  EditText fn;
  /**
   * Default pixel sizes of the name, path and info texts, read once in onCreate and scaled by
   * G.mag[G.mnMg] in getView.
   */
  float fnsz, fpsz, fisz;
  /**
   * Passed as the unit to setTextSize; 0 is TypedValue.COMPLEX_UNIT_PX, matching getTextSize,
   * which returns pixels.
   */
  int CUPX;
  Ladpt adapter=null;

  /**
   * Capacity of flist and level; the walker stops at LMAX - 100 = 24000 hits to keep a margin.
   */
  final static int LMAX = 24100;
  /**
   * lcnt counts all hits and fcnt only file hits, so fList derives the folder count as lcnt -
   * fcnt.
   */
  static int lvMax, lcnt, fcnt;
  /**
   * inPath is true when the second root lies under the first; a scope-0 walk then skips
   * directories under the second root.
   */
  static boolean inPath, tstflg;
  static File flist[]=new File[LMAX];
  /**
   * level[i] is the depth of flist[i] below the start path; getView indents each row by 20 px per
   * level.
   */
  static int level[]=new int[LMAX];	// for calc leftmargin
  static String fname, stPath, npath, nfn;	//	search string, start path, file path & name
  static ProgressDialog prgDlg;
  /**
   * Static so the worker thread and the handler can reach the activity for dialogs.
   */
  static Activity ac;

  @Override
  protected void onCreate(Bundle savedInstanceState){
    if (!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fsear);
    lV = findViewById(R.id.listV);
    titl =  findViewById(R.id.Titl);
    fn = findViewById(R.id.Name);
    sort =  findViewById(R.id.Sort);
    ac = this; CUPX = 0;
    LayoutInflater inflater = getLayoutInflater();
    // A row layout is inflated here only to read its default text sizes; it is never shown.
    LinearLayout vi = (LinearLayout)inflater.inflate(R.layout.fsitem, null);
    TextView rt0 = (TextView) vi.findViewById(R.id.Name);
    fnsz = rt0.getTextSize();
    rt0 = (TextView) vi.findViewById(R.id.Path);
    fpsz= rt0.getTextSize();
    rt0 = (TextView) vi.findViewById(R.id.Inf);
    fisz= rt0.getTextSize();

    // Reopening restores the newest history string; with no history the field starts as ".txt".
    if (G.Fscnt > 0) { //	back to last
      fn.setText(G.Fslg[G.Fscnt-1]);
    } else {
      fname = ".txt";
      // fn itself has id Name, and View.findViewById checks the view itself first, so ft is fn.
      EditText ft = fn.findViewById(R.id.Name); ft.setText(fname); // init 
    }
    titl.setText("ﾌｧｲﾙ検索  ﾌｧｲﾙ名を入力して[検索]"); sort.setText(" " + G.sname[G.sort]+"  ");
    tstflg = false;
    lV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
      @Override
      public void onGlobalLayout(){
        // lvMax is last minus first visible position, e.g. rows 0..9 give 9, and fast scroll then
        // appears once the list holds more than 45 items.
        lvMax =lV.getLastVisiblePosition() - lV.getFirstVisiblePosition();
        if(lvMax > 0)
          if(Build.VERSION.SDK_INT >= 19)
            lV.setFastScrollAlwaysVisible(lV.getCount() > lvMax * 5);
          else
            lV.setFastScrollEnabled(lV.getCount() > lvMax * 5);
      }
    });
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // tstflg is reset in onCreate, so the hint toast shows on the first focus change after each
    // creation.
    if (!tstflg) {
      M.Ctoast("文字列を入力か、\n「履歴」から選択して\n「検索」をﾀｯﾌﾟしてください。\n「設定」で範囲選択出来ます。");
      tstflg = true;
    }
  }

  /**
   * clk selects short or long click; fsw is true for files, detected by the 'B' of the size in the
   * info text.
   */
  private void lviwClick(boolean clk, int rec, boolean fsw) {
    Intent intnt = new Intent();
    if (clk) { //short click
      // A short click acts only on files and keeps npath and nfn, which the FAV_REQUEST branch of
      // onActivityResult reads.
      if (fsw) {
        Sub.intntCall(ac, flist[rec].getPath());
        npath = Sub.getPt(flist[rec].getPath());
        nfn = flist[rec].getName();
      } else M.Ctoast("ﾌｧｲﾙを選択してください。");
    } else {	//	long click to Fsel
      // A long click opens Fsel2Pane in the hit's directory; for a folder its own name is appended
      // so the pane opens inside it.
      G.mngPt[G.mngAc] = Sub.getPt(flist[rec].getPath());
      if (!fsw) G.mngPt[G.mngAc] += "/" + flist[rec].getName();	//	if folder 
      intnt.setClassName(G.pack, G.pack + ".Fsel2Pane");
      intnt.putExtra("Fmg", true);
      startActivity(intnt);
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) { //	touch outside the open panel closes it
    // When both panels exist, the second test overwrites frm, so setFl's rectangle decides.
    Rect rect; boolean frm = false;
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
    case MotionEvent.ACTION_DOWN:
      rect = new Rect();
      if (sortFl != null) { // menu
        sortFl.getGlobalVisibleRect(rect);
        frm = rect.contains((int) event.getX(), (int) event.getY());
      }
      if (setFl != null) {  // settings panel
        setFl.getGlobalVisibleRect(rect);
        frm = rect.contains((int) event.getX(), (int) event.getY());
      }
      if (frm) break;
      // A tap outside an open panel closes it and is consumed; with no panel open the event passes
      // on.
      if (FlyClose()) return true;
      break;
    }
    return super.dispatchTouchEvent(event);
  }

  public void OK(View view) { //	Click ★
    fname = fn.getText().toString();
    if (fname.length() < 1) {
      M.Ctoast("検索文字を\n入力してください。");
      return;
    }
    // A scope on external storage needs G.rT[1] to be at least 5 characters; otherwise the scope
    // drops to 0 before the search.
    if (G.FsScp > 0) {	// FsScp 外部ｽﾄﾚｰｼﾞ? 
      C.l((G.rT[1] == null ? 0 : G.rT[1].length()) + "：" + G.rT[1]);
      if (G.rT[1] == null || G.rT[1].length() < 5) {
        M.Ctoast("外部ｽﾄﾚｰｼﾞが認識出来ません。\n検索範囲を「本体」に切替えて検索します。"); 
        G.FsScp = 0;
      }
    }
    if (view != null) { ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
      hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);}
    inPath = G.rT[1] != null && G.rT[1].startsWith(G.rT[0]); //	is on Main Unit
    lcnt = 0; fcnt = 0;// init!
    // Scope 1 starts at the second root. Scopes 0 and 2 start at the first root, and handler
    // continues a scope-2 search on the second root.
    if (G.FsScp == 1) // local path of external target
      stPath = G.rT[1];
    else
      stPath = G.rT[0];
    // foldSearch only starts the thread, so the history bookkeeping below runs before any result
    // arrives.
    foldSearch();
    // A repeated string is removed from its old slot and the later entries shift down, e.g. Fscnt
    // 3 with a match at 1 leaves Fscnt 2 and the new entry lands in slot 2.
    if (G.Fscnt > 0) { //	if exist same ? pack&break
      int ii=G.Fscnt;
      for (int i = 0; i < G.Fscnt; i++) {
        if (fname.equals(G.Fslg[i])) {
          ii = i; break;
        }
      }
      if (ii < G.Fscnt) {
        G.Fscnt--;
        for (int i = ii; i < G.Fscnt; i++) {	//	pack
          G.Fsdt[i] = G.Fsdt[i + 1];
          G.Fshit[i] = G.Fshit[i + 1];
          G.Fslg[i] = G.Fslg[i + 1];
        }
      }
    }
    // History holds at most 80 entries; when full, slot 0 is dropped and the new entry goes into
    // slot 79.
    if (G.Fscnt >= 80) { //	if stack over 80 then drop the oldest 
      for (int i=1; i<80; i++) {G.Fsdt[i-1] = G.Fsdt[i]; 
        G.Fshit[i-1] = G.Fshit[i]; G.Fslg[i-1] = G.Fslg[i];}
      G.Fscnt = 79;
    }
    Time to = new Time();
    to.setToNow();
    // DAY_OF_WEEK runs 1 (Sunday) to 7, so minus one indexes ww; Time.month is zero-based, hence
    // the +1.
    int cc = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    String[] ww ={"日", "月", "火", "水", "木", "金", "土"};
    G.Fsdt[G.Fscnt] = String.format("%d/%d(%s) %d:%02d", to.month+1, 
    								to.monthDay, ww[cc], to.hour, to.minute);
    G.Fslg[G.Fscnt] = fname;
  }

  public void Log(View view) { //	Click 履
    // The history view opens only when an entry exists, because LOG_REQUEST indexes Fslg from
    // Fscnt.
    if (G.Fscnt > 0) {
      Intent intnt = new Intent();
      intnt.setClassName(G.pack, G.pack + ".CmLog");
      intnt.putExtra("Mode", 1); //	log view mode
      startActivityForResult(intnt, R.integer.LOG_REQUEST);
    } else
      M.Ctoast("履歴は在りません。");
  }

  public void Help(View view) { //	Click ﾍﾙﾌﾟ
    Intent intntHp = new Intent();
    intntHp.setClassName(G.pack, G.pack + ".Help");
    intntHp.putExtra("ClassName", getClass().getName());
    startActivity(intntHp);
  }

  public void Close(View view) { //	Click 閉
    if (FlyClose()) return;
    finish();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) { //	by BackKey then close || finish || back;
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // Back goes through Close, which closes an open panel first and finishes the activity only
      // when none is open.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { Close(null); return true; }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Closes every open panel and returns true if any was open, so callers treat the event as
   * handled.
   */
  boolean FlyClose() {
    boolean rc = false;
    if (sortFl != null) { sortClose(); rc = true; }
    if (setFl != null) { setClose(); rc = true; }
    return rc;
  }

  public void Sort(View view) { //	Click ﾀｸﾞ
    // The sort menu opens only when a search has produced rows to reorder.
    if (lcnt > 0 && adapter != null) sortFl = Sub.sortInit(ac);
  }

  public void SortMenu(View view) { //	menu call
    // The sort mode is the clicked id's offset from menu_sort_1, so the menu ids must be
    // consecutive in the comparator's case order 0..5.
    G.sort = (view.getId()-R.id.menu_sort_1);
    adapter.sort(itemComparator);
    sort.setText(" " + G.sname[G.sort]);
    sortClose();
  }

  void sortClose() {
    if(sortFl != null) {
      sortFl.removeAllViews(); sortFl = null;
    }
  }

  public void Set(View view) { //	Click ﾎﾟ
    setInit();
  }

  void setClose() {
    if (setFl != null) {
      // Saves the checked button of each row before the panel is removed, so the choice applies
      // from the next search.
      for (int i=0; i<Rbt.length; i++)
        for (int j=0; j<Rbt[i].length; j++)
          if (Rbt[i][j].isChecked()) {
            if (i == 0) G.FsScp = j; else G.FsObj = j;
            break;
          }
      setFl.removeAllViews(); setFl = null;
    }
  }
  void setInit() {
    setFl = (FrameLayout)getLayoutInflater().inflate(R.layout.fser_set, null);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
    lp.gravity =  G.Div ? (!G.Yoko ? G.v == 0 ? Gravity.LEFT|Gravity.CENTER : Gravity.BOTTOM|Gravity.LEFT
							   : G.v == 1 ? Gravity.BOTTOM|Gravity.CENTER : Gravity.BOTTOM|Gravity.LEFT)
			      : Gravity.BOTTOM|Gravity.LEFT;
    addContentView(setFl, lp);
    TextView tv0 = (TextView) setFl.findViewById(R.id.Text0);
    // Dividing the pixel size by density gives a value for setTextSize(float), which takes scaled
    // pixels; it is then shrunk to 0.9 and scaled by G.mag[G.mnMg].
    float sz = tv0.getTextSize()/ac.getResources().getDisplayMetrics().density * 0.9F;
    sz *= G.mag[G.mnMg];
    tv0.setTextSize(sz);
    TextView tv1 = (TextView) setFl.findViewById(R.id.Text1);
    tv1.setTextSize(sz);
    int cc = 0; // radiiBtns
    for (int i=0; i<Rbt.length; i++){
      for (int j=0; j<Rbt[i].length; j++) {
        // Ids are looked up by name, so the panel layout must define Rb0 to Rb5.
        int idc = getResources().getIdentifier("Rb"+cc, "id", G.pack);
        Rbt[i][j] = (RadioButton)findViewById(idc);
        Rbt[i][j].setTextSize(sz);
        cc++;
      }
    }
    // G.FsScp and G.FsObj index a column here, so they must stay within 0..2.
    Rbt[0][G.FsScp].setChecked(true);
    Rbt[1][G.FsObj].setChecked(true);
  }

  /**
   * Builds one AppData per hit; rec is the hit's index into flist and level, so it stays valid
   * after sorting.
   */
  void fList() {
    int cnt = lcnt;
    adapter = new Ladpt(this, 0, new ArrayList<AppData>());
    lV.setAdapter(adapter);
    for (int i=0; i<cnt; i++) {
      AppData fd = new AppData();
      fd.setLrec(i);
      String ff =flist[i].getName();
      // The walker kept only names containing fname, so sp is its first occurrence; "a.txt.bak"
      // with ".txt" becomes "a", a highlighted ".txt", then ".bak".
      int sp = ff.indexOf(fname);
      if (sp > -1) {
        fd.setLname(Html.fromHtml(
          ff.substring(0, sp) + "<strong><font color=\"#FF88FF\">" + fname +"</font></strong>"+ 
          ff.substring(sp+fname.length())));
      }
      ff = Sub.getPt(flist[i].getPath());
      // The root prefix G.rT[no] of the path is replaced by the display name G.rNs[no].
      int no = Fsel2Pane.getRoot(ff);
      ff = ff.replace(G.rT[no], G.rNs[no]);
      fd.setLpath(ff);
      // Files get a comma-grouped size plus "B   " and folders get none; the comparator and click
      // handlers tell files apart by that 'B'. The date becomes yy-mm-dd and the time hh:mm.
      int len = (int)flist[i].length();
      java.sql.Date lDstmp = new java.sql.Date(flist[i].lastModified());
      java.sql.Time lTstmp = new java.sql.Time(flist[i].lastModified());
      fd.setLinf((flist[i].isFile() ? M.comma(len) + "B   " : "") + 
      	lDstmp.toString().substring(2) + "  " + lTstmp.toString().substring(0, 5));
      adapter.add(fd);
    }
    adapter.sort(itemComparator);
    // FsObj 0 reports files only, 1 folders only and 2 both, matching the walker's tests.
    String ff = "\"" + fname + "\" 部分一致：";
    if (G.FsObj > 0) ff += (cnt - fcnt) + " ﾌｫﾙﾀﾞ ";
    if (G.FsObj != 1) ff += fcnt + " ﾌｧｲﾙ";//  Add file count
    titl.setText(ff); sort.setText(" " + G.sname[G.sort] + "  ");
  }

  void foldSearch() { //	folder search by multi-thread ********************************************
    prgDlg = new ProgressDialog(ac);
    prgDlg.setTitle("検索中");
    prgDlg.setIndeterminate(false);
    prgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    prgDlg.show();
    Thread thrd = new Thread(new Runnable(){
      int _FMAX=5000, _LMAX=100, _level; // エントリ数ＭＡＸとディレクトリ階層数ＭＡＸ
      File[] _fl=new File[_FMAX]; // ファイルリスト用配列
      String _lvpt[] = new String[_LMAX]; //フォルダパスを入れる。
      int _lvst[] = new int[_LMAX]; // 次のエントリ（リスト配列ポインタ）を入れる。

      @Override
      public void run(){
        for (int i=0; i<_LMAX; i++) {_lvst[i] = 0; _lvpt[i] = "";} //	一般配列初期化
        _level = 0;
        // _lvpt[k] holds the path at depth k and _lvst[k] the entry index at which to resume it.
        _lvpt[0] = stPath;
        boolean cc =false;
        do { //	条件：フォルダパスが外部ｽﾄﾚｰｼﾞなら次の階層にﾀﾞｳﾝしない。
          // At depth 0 a start path under the second root ends the walk at once; deeper, the
          // directory is skipped by popping to its parent.
          if (inPath && G.FsScp == 0 && _lvpt[_level].startsWith(G.rT[1])) {
            if (_level > 0) { //	階層ﾀﾞｳﾝしない処理
              --_level; // back to the parent level
            } else {
              cc = true;	//	root break;
            }
          } else {
            cc = _foldSearch(_lvpt[_level]);
            // Reports the running hit count after each step; -1 below marks the end.
            handler.sendEmptyMessage(lcnt);
          }
        }while(!cc);
        handler.sendEmptyMessage(-1);
      }

      boolean _foldSearch(String pp) {	//	filelist
        boolean bb=false;
        // Each step lists the directory again and resumes at _lvst, so the walk assumes listFiles
        // keeps its order.
        if ((_fl=new File(pp).listFiles())!=null && _fl.length>0) {
          int  len = _fl.length;
          // Only the first 5000 entries of a directory are examined.
          if (len >= _FMAX) len = _FMAX;
          for (int i=_lvst[_level]; i<len; i++) { //	下位の階層を処理
            if (!_fl[i].isFile()) { //	ﾌｫﾙﾀﾞなら次の階層へ入る
              // A folder name is checked before descending, and only when FsObj is 1 or 2.
              if (G.FsObj > 0) {
                if (_fl[i].getName().indexOf(fname) != -1) {
                  flist[lcnt] = _fl[i]; level[lcnt] = _level;
                  lcnt++;
                }
              }
              // On the first subfolder the resume point is saved and the child pushed; returning
              // false makes run step into it.
              _lvpt[_level] = pp; _lvst[_level] = i+1;
              _level++;
              _lvpt[_level] = pp+"/"+_fl[i].getName(); _lvst[_level]=0;
              return false; //	go to the level being searched
            }
            if (G.FsObj != 1) { //	ﾌｫﾙﾀﾞ及び全部（ﾌｧｲﾙ）
              if (_fl[i].getName().indexOf(fname) !=-1) {
                flist[lcnt] = _fl[i];
                level[lcnt] = _level;
                lcnt++; fcnt++;
              }
            }
            // Reaching 24000 hits shows a message and returns true, which stops run at any depth.
            if (lcnt >= LMAX - 100) {
              M.mesgDB(ac, "検索結果が24100件を超えました。\n検索条件を変更してください。");
              bb=true; //	error stop
              break; //	for
            }
          }
        }
        // After the pop, the parent's _lvst already points past the finished child, so it
        // continues with the next entry.
        if (_level > 0) { --_level; return bb; } // back to the parent level
        return true; // root level finished
      }
    });
    thrd.start();
  }

  /**
   * Created with the no-argument constructor while the activity is built, so messages are handled
   * on the main thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg){
      prgDlg.setMessage("検索中：01234567");
      int iii =  msg.what;
      // A scope-2 search that finished the first root restarts on the second root; lcnt and fcnt
      // are not reset, so its hits append to the first pass.
      if (iii==-1) {
        prgDlg.dismiss();
        if (!inPath && G.FsScp == 2 && stPath.startsWith(G.rT[0])) {
          //	本体検索＆FsScp==2＆検索パスが本体
          stPath=G.rT[1]; //	外部ｽﾄﾚｰｼﾞにして再検索
          foldSearch();
        } else {
          fList();
          // Stores the hit count in the slot OK filled, then commits the entry by advancing Fscnt.
          G.Fshit[G.Fscnt] = lcnt;
          G.Fscnt++;	//	add count
        }
      } else 
        prgDlg.setTitle("検索中：" + iii);
    }
  };

  @Override
  protected void onActivityResult(int req,int rc,Intent inx){ //	req:StartActivityForResultのアクション to return
    super.onActivityResult(req,rc,inx);
    switch (req) {
      case R.integer.FAV_REQUEST: {
        Intent intnt = new Intent();
        switch (rc) { //	Cancel=0,jump=1,OK=-1,fileCall=2
          // OK: the remembered file goes into G.path and G.fn at M.ti() with G.cl[G.v] set to 0,
          // then the search screen closes.
          case -1: Dsp.tagClear(); // tag info clear
            G.path[M.ti()] = npath;
            G.fn[M.ti()] = nfn;
            G.cl[G.v] = 0; // caret set to top 
            M.callDsp(0); // show selected file
            M.Ctoast("指定の文書\n『" + G.fn[M.ti()] + "』\nを表示します。");
            finish(); //	return to activity
            break;
          // Result 1 opens Pview on the remembered file.
          case 1:
            intnt.setClassName(G.pack, G.pack + ".Pview");
            intnt.putExtra("Path", npath + "/" + nfn);
            startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            break;
          case 2:
            // Result 2 offers the file as text/plain to any viewer; with no viewer installed a
            // toast is shown.
            intnt.setAction(Intent.ACTION_VIEW);
            String ss = npath + "/" + nfn;
            intnt.setDataAndType(Uri.parse("file://" + ss), "text/plain");
            try {
              ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            } catch (Exception e) { //	no target activity
              M.Ctoast("ﾃｷｽﾄｱﾌﾟﾘが在りません。\nﾃｷｽﾄｱﾌﾟﾘをｲﾝｽﾄしてください。");
            }
          default: //	Cancel
            break;
        }
        break;
      }
      case R.integer.LOG_REQUEST:	{ if (rc == RESULT_OK){
        // Pos counts from the newest entry, e.g. Fscnt 5 and Pos 0 select slot 4; OK(null) then
        // reruns the search without touching the keyboard.
        int ft = inx.getIntExtra("Pos", 0);
        fn.setText(G.Fslg[G.Fscnt-ft-1]); //	縦ｶｳﾝﾄ⇒順番
        OK(null);
      } else {
        titl.setText("履歴未選択 " + G.Fscnt);
      }
      break; }
    }
  }

  //ﾘｽﾄｿｰﾄ用ｺﾝﾊﾟﾚｰﾀ（G.sort で方式選択）
  Comparator<AppData> itemComparator = new Comparator<AppData>() {
    @Override
    public int compare(AppData inn, AppData out) {
      int rc = 0, i, O;
      String n, N;
      switch (G.sort) {
      case 0: // file name, folders first
        // Folders get five leading spaces, which sort below any printable character, so they
        // precede files in name order.
        n = inn.getLinf().indexOf('B') < 0 ? "     " : "";
        N = out.getLinf().indexOf('B') < 0 ? "     " : "";
        rc = (n + inn.getLname()).compareTo(N + out.getLname());
        break;
      case 1: // file name, reverse order
        // Here files get the spaces and the comparison is reversed, so unpadded folders sort
        // highest and again come first, with names descending.
        n = inn.getLinf().indexOf('B') > -1 ? "     " : "";
        N = out.getLinf().indexOf('B') > -1 ? "     " : "";
        rc = (N + out.getLname()).compareTo(n + inn.getLname());
        break;
      case 2:	case 3: // file length
        // The size is the text before 'B' without commas, e.g. "1,234B" gives 1234. Folders become
        // -1 for ascending order or MAX_VALUE for descending, which lists them first in both.
        i = inn.getLinf().indexOf('B') > -1 ? //	file length
         Integer.parseInt(inn.getLinf().split("B")[0].replace(",", "")) : 
         G.sort == 2 ? -1 : Integer.MAX_VALUE;
        O = out.getLinf().indexOf('B') > -1 ? 
         Integer.parseInt(out.getLinf().split("B")[0].replace(",", "")) : 
         G.sort == 2 ? -1 : Integer.MAX_VALUE;
        rc = G.sort==2 ?	Integer.signum(i-O) : Integer.signum(O-i);
        break;
      case 4:	case 5:	// last modified date
        // A file keeps the text after "B  ", which begins with one space, while a folder gets four
        // spaces in ascending mode and none in descending mode, so folders lead in both.
        n = inn.getLinf().indexOf('B') > -1 ? //	file
            inn.getLinf().split("B  ")[1] :
            (G.sort == 4 ? "    " +	inn.getLinf() : inn.getLinf());
        N = out.getLinf().indexOf('B') > -1 ?
            out.getLinf().split("B  ")[1] :
            (G.sort == 4 ? "    " + out.getLinf() : out.getLinf());
        rc = G.sort == 4 ?  n.compareTo(N) :	N.compareTo(n);
        break;
      }
      return rc;
    }
  };
  //ListView内の1項目が複数ﾃｷｽﾄで構成可能
  public class AppData { //	ListView1項目 ⇒ Spanable?name & filepath, linf  on String 
    private int rec;	//	rec number
    private Spanned name;
    private String path;
    private String inf;

    public AppData() { rec = 0; name = null; path = null; inf = null;}
    public int getLrec() { return rec;}
    public Spanned getLname() { return name;}
    public String getLpath() { return path;}
    public String getLinf() { return inf;}
    public void setLrec(int r) { rec = r;}
    public void setLname(Spanned n) { name = n;}
    public void setLpath(String p) { path = p;}
    public void setLinf(String i) { inf = i;}
  }
  //ListViewの各行へ表示するﾃｷｽﾄのｱﾀﾞﾌﾟﾀ
  public class Ladpt extends ArrayAdapter<AppData>{
    private List<AppData> appList = null;

    public Ladpt(Context context, int textViewResourceId, List<AppData> obj) {
      super(context, textViewResourceId, obj);
      appList = obj;
    }

    @Override
    public int getCount() { return appList.size();}
    @Override
    public AppData getItem(int pos) { return appList.get(pos);}
    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
      // The holder caches a row's views so recycled rows skip the lookups.
      ViewHolder hold;
      if (null == view) {
        LayoutInflater inflater;
        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.fsitem,null);
        hold = new ViewHolder();
        hold.rec = (TextView)view.findViewById(R.id.Rec);
        hold.name = (TextView)view.findViewById(R.id.Name);
        hold.path = (TextView)view.findViewById(R.id.Path);
        hold.inf = (TextView)view.findViewById(R.id.Inf);
        hold.ltp = (LinearLayout)view.findViewById(R.id.LTP);
        hold.ll = (LinearLayout)view.findViewById(R.id.LL);
        view.setTag(hold);
      } else { hold = (ViewHolder)view.getTag();}
      final AppData appInfo = getItem(pos);
      // Sizes are reapplied on every bind so a change in G.mag[G.mnMg] reaches recycled rows.
      hold.name.setTextSize(Fsear.this.CUPX, Fsear.this.fnsz * G.mag[G.mnMg]);
      hold.path.setTextSize(Fsear.this.CUPX, Fsear.this.fpsz * G.mag[G.mnMg]);
      hold.inf.setTextSize(Fsear.this.CUPX, Fsear.this.fisz * G.mag[G.mnMg]);
      hold.rec.setText("" + appInfo.getLrec());
      hold.name.setText(appInfo.getLname());
      hold.path.setText(appInfo.getLpath());
      hold.inf.setText(appInfo.getLinf());
      int cc = appInfo.getLrec();
      LinearLayout.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams)hold.ll.getLayoutParams();
      // Indent comes from the hit's depth, looked up through rec rather than the list position,
      // which sorting changes.
      mp.leftMargin = level[cc] * 20;
      hold.ll.setLayoutParams(mp);
      // Listeners are replaced on each bind so they capture the row's current appInfo.
      hold.ltp.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int ccc = appInfo.getLrec();
          boolean fsw = appInfo.getLinf().indexOf("B") > -1;
          lviwClick(true, ccc, fsw);
        }
      });
      hold.ltp.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          int ccc = appInfo.getLrec();
          boolean fsw = appInfo.getLinf().indexOf("B") > -1;
          lviwClick(false, ccc, fsw);
          return true;
        }
      });
      return view;
    }
    private class ViewHolder {
      TextView rec, name, path, inf;
      LinearLayout ltp, ll;
    }
  }
}
