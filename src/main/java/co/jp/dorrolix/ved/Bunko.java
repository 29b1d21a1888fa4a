/*
 * Scans a library folder on local storage for .txt and .tex files, orders them, and lists them
 * either one row per work or one row per author with work counts. foldSearch walks the folder tree
 * on a background thread and fills the shared fold/flist arrays and txCnt. The Handler then calls
 * textList, which builds the adapter rows, sorts them and records where each author's run starts
 * in wrpos and wrTop. Row taps go through lviwClick, and long presses open a yes/no dialog whose
 * answer returns in onActivityResult. An author list fetched over FTP by getNameList, when
 * available, sets the order in which authors are copied.
 */
package co.jp.dorrolix.ved;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.SmbFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/** 青空/官製文庫のテキストファイルを検索し一覧表示する
*/
public class Bunko extends Activity{
    /**
     * Static handle to the running instance. It is the Context for dialogs, toasts and the
     * adapter, including from code that runs off the UI thread.
     */
    static Activity ac;
        
    Button sel;
    ListView lV;
    TextView titl;
    TextView inf;
    
    Ladpt  adapter=null;
    
    /**
     * Pixel text sizes read once from a freshly inflated bkitem row. getView multiplies these base
     * sizes by the current magnification, so repeated binds never compound an already scaled size.
     */
    float  fnsz,fisz; // オリジナル Font Size
    /**
     * False until the first window focus and during textList's counting pass. While false, getView
     * returns rows without filling them.
     */
    boolean         viewflg;
    /**
     * True means author rows. It selects the textList branch and decides what a tap or long press
     * does in lviwClick.
     */
    boolean         wrflg; // 作家表示
    /**
     * Indexed by author ordinal, it holds the adapter position of that author's first work after
     * sorting. wrcnt is 1-based: the work-view pass fills wrcnt[1..n], and the author-view pass
     * reads it as wrcnt[j+1].
     */
    int  []         wrpos = new int[1000]; // 作家開始位置
    int  []         wrcnt = new int[1000]; // 作家作品数

    /**
     * Set to 0 before use, which setTextSize takes as the pixel unit, matching the pixel values
     * returned by getTextSize.
     */
    int    CUPX;
    static  final  String  bkname = "青空書庫";
    /**
     * Folder picked in the chooser, kept in a static field because the user's confirmation arrives
     * in a later onActivityResult call.
     */
    static  String  bkpath;    
    static  final  int     LMAX = 10000;
    static  final  int     TXMAX = 10000;
    String  fpath;
    File    folder;
    /**
     * flist and fold are parallel: the same index gives a text file and its directory path with a
     * trailing slash. Only the first txCnt entries are valid after a search.
     */
    static File []  flist = new File [TXMAX]; // 作品ディレクトリー
    String []       fold = new String [TXMAX]; // 作品パス名
    static  final  int     WRMAX = 1000;
    public  static String [] writers = new String [WRMAX]; // 作家名
    /**
     * When true, foldSearch waits for the search thread to finish before returning, so callers can
     * use fold/flist at once.
     */
    static  boolean     rtExef;       // 再帰検索実行フラグ
    int  txCnt;                        // テキスト数（作品数）
    public  static  int  writerCnt;            // 作家数
    /**
     * Number of names in wrNmLst. Below 2, no author ordering is applied. It is set to 1 when the
     * download fails, which also stops getNameList from retrying while the process lives.
     */
    public  static int wrNmCnt = 0;
    public  static  String [] wrNmLst = new String [WRMAX]; // 検索作者リスト

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With G.stbd false, the window is made full screen.
        if(!G.stbd) // タイトル非表示
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bunko);
        ac=this;
        
        lV   = (ListView) findViewById(R.id.listV);
        titl = (TextView) findViewById(R.id.Titl);
        inf  = (TextView) findViewById(R.id.Inf);
        sel  = (Button)   findViewById(R.id.Sel);

        C.l(G.bnkPt);
        // A saved path longer than 3 characters is reused. Otherwise the default folder bkname
        // under G.gsFold is used and written back to G.bnkPt.
        if(G.bnkPt.length()>3)   // 保存済みの書庫パス
            fpath=G.bnkPt;
        else
            fpath = G.bnkPt = G.gsFold + "/" + bkname;

        if(!fpath.startsWith("smb://"))  { // フォルダ検索
            File ff=new File(fpath);
            // mkdir creates just the last path level, so a missing parent folder leaves nothing
            // created.
            if(!ff.exists()){
                ff.mkdir();
                M.Ctoast(bkname + "ﾌｫﾙﾀﾞ作成 ");
            }
            folder = new File(fpath);
            C.l(""+folder);

            viewflg = false;       // まだ描画前
            wrflg  = false;        // 作品表示
            // Must run before foldSearch. It waits up to about one second for the author list, so
            // the copy loop in the search sees the final wrNmCnt.
            getNameList();         // 作者一覧
            rtExef=false;          // 再帰起動フラグ OFF
            // rtExef is false here, so the search runs asynchronously. The list is built when the
            // Handler receives -1.
            foldSearch();
            // Runs on every layout. lvMax is last minus first visible position. For example, first
            // 0 and last 11 gives 11, so fast scrolling is enabled only above 55 items.
            lV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()  {
                    lvMax = lV.getLastVisiblePosition() - lV.getFirstVisiblePosition();
                    if (lvMax > 0) {
                        if (Build.VERSION.SDK_INT >= 19)  //KitKat
                            lV.setFastScrollAlwaysVisible(lV.getCount() > lvMax *5);
                        else
                            lV.setFastScrollEnabled(lV.getCount() > lvMax *5);
                    }
                }
            });
        }
        else
            M.Ctoast("共有フォルダには\n対応していません。\nﾒﾓﾘｶｰﾄﾞかSDｶｰﾄﾞを\n選択してください。");
    }
    
    @Override  // 画面描画確定後処理もろもろ
    public  void  onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(viewflg) return;
        C.l("onWindowFocusChanged()");
        CUPX=0;
        LinearLayout itemV = (LinearLayout) getLayoutInflater().inflate(R.layout.bkitem, null);
        fnsz= ((TextView) itemV.findViewById(R.id.Name)).getTextSize(); // 初期フォントサイズ
        fisz= ((TextView) itemV.findViewById(R.id.Inf )).getTextSize();
        viewflg = true;        // これ以上の無用なListView描画を抑止
        wrflg  = true;         // 作家表示
        textList();
    }

    //------------------------------------------------------- フォルダ選択
    public  void  Folder(View view){
        // Opens the chooser limited to folders. The chosen path comes back under FSEL_REQUEST.
        Intent  intnt=new Intent();
        intnt.putExtra("Select", true);         // ファイル名を呼び出し元に返す
        intnt.putExtra("FromFold", true);         // フォルダ選択限定でスタートする
        intnt.setClassName(G.pack,G.pack+".Fsel2Pane");
        startActivityForResult(intnt,R.integer.FSEL_REQUEST);
    }
    //------------------------------------------------------- ダウンロード
    public  void  DownL(View view){
        // The download screen's RESULT_OK triggers a fresh search and list rebuild in
        // onActivityResult.
        Intent  intnt=new Intent();
        intnt.setClassName(G.pack,G.pack+".BkDwl");
        startActivityForResult(intnt,R.integer.DWL_REQUEST);
    }
    //------------------------------------------------------- [FSEL|DWL]_REQUEST OK の処理
    @Override
    protected void onActivityResult(int rqst, int rslt, Intent data) {
        super.onActivityResult(rqst, rslt, data);
        if(rqst==R.integer.DWL_REQUEST){
            if (rslt== RESULT_OK) {
                // With rtExef on, foldSearch joins the search thread, so fold, flist and txCnt are
                // complete before textList runs below.
                rtExef=true;    // 再帰起動フラグ ON
                foldSearch();
                C.l("");
                // In author view, a work-view list is built with drawing off, then both flags are
                // set back to true before the author list is rebuilt. viewflg therefore ends true.
                if(wrflg) {
                    wrflg = false;         // 作家表示
                    viewflg = false;       // まだ描画前
                    textList();
                    wrflg  = true;
                    viewflg = true;
                }
                textList();
            }
            
        } else if (rqst==R.integer.FSEL_REQUEST) {
            if (rslt== RESULT_OK) {
                bkpath = data.getStringExtra("FilePath");
                if(bkpath.startsWith("smb://"))
                    M.Ctoast("共有フォルダには\n対応していません。\nﾒﾓﾘｶｰﾄﾞかSDｶｰﾄﾞを\n選択してください。");
                else
                    M.yesNoDB(ac,1,Fsel2Pane.rnPath(bkpath)+"\n\nこのフォルダに書庫を切替えますか？");
            }
        } else if (rqst==R.integer.YESNO_REQUEST) {
            if (rslt== RESULT_OK) {
                // A missing extra gives -1, which falls to the default branch and does nothing.
                int selNum = data.getIntExtra("Num", -1);
                switch(selNum){
                case 0: // Open
                    // glbrec was stored by the long press that opened this dialog.
                    String ppath = flist[glbrec].getPath();
                    Dsp.tagClear();
                    G.path[M.ti()] = Sub.getPt(ppath);
                    G.fn[M.ti()] = Sub.getFn(ppath);
                    C.l(G.path[M.ti()] + "\n" + G.fn[M.ti()]);
                    G.cl[G.v] = 0;
                    M.callDsp(0);
                    M.Ctoast("指定の文書\n" + "『" + G.fn[M.ti()] + "』" + "\nを表示します。");
                    break;
                case 1: // 書庫切替え
                    // A folder not already ending in bkname gets a bkname subfolder appended, e.g.
                    // /storage/X becomes /storage/X/<bkname>. Fsel2Pane.prcNum picks how to create
                    // it: File.mkdir, Sd.getDocFile, or SmbFile.mkdir with errors ignored.
                    if (!bkpath.endsWith(bkname)) { // 青空書庫ﾌｫﾙﾀﾞーを作る
                        bkpath += "/" + bkname;
                        int ret = Fsel2Pane.prcNum(bkpath);
                        switch (ret) {
                            case 0: // ﾒﾓﾘｰ内
                                File newFd = new File(bkpath);
                                if (!newFd.exists()) {
                                    newFd.mkdir();
                                    C.l("" + newFd);
                                }
                                break;
                            case 1: // SD
                                Sd.getDocFile(ac,bkpath,true);
                                break;
                            case 2: // smb://
                                try {
                                    SmbFile sbf = new SmbFile(bkpath);
                                    sbf.mkdir();
                                } catch (Exception ex) { ; }
                                break;
                            default: break;
                        }
                        M.Ctoast(bkname + "\n\nﾌｫﾙﾀﾞ作成しました。");
                    } else {
                        M.Ctoast(bkpath + "\n\nに書庫を切替えました。");
                    }
                    // The new path is stored globally and in fpath before searching. textList here
                    // uses whatever the arrays hold when foldSearch returns, and the Handler
                    // rebuilds again when the search posts -1.
                    G.bnkPt = fpath = bkpath;
                    foldSearch();
                    textList();
                    break;
                default:
                    break;
                }
            }
        }
    }
    //-------------------------------------------------------
    static  ProgressDialog prgDlg;

    /**
     * Created during Activity construction on the main thread, so handleMessage runs there.
     * Message 0 (after sorting) retitles the dialog, and -1 (after copying) dismisses it and
     * rebuilds the list.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            String log="検索中：01234567";
            prgDlg.setMessage(log);
            if(msg.what==-1) {
                prgDlg.dismiss();
                C.l(""+txCnt);
                textList();
                C.l(""+txCnt);
            } else { // 0 from handler.sendEmptyMessage(0)
                prgDlg.setTitle("書庫一覧作成中");
            }
        }
    };
    //-------------------------------------------------------

    static  int    lvMax;       // lView 一画面最大行数
    //-------------------------------------------------------
    void  textList(){
        C.l(wrNmCnt + " " + txCnt + " " + wrflg);
        if(wrflg) { // 作品数 wrcnt を先に集計（描画なし）
            boolean svf = viewflg;
            wrflg = false;
            viewflg = false;
            textList();
            wrflg = true;
            viewflg = svf;
        }
        adapter = new Ladpt(ac,0,new ArrayList<AppData>());
        lV.setAdapter(adapter);
        int  j=0;
        String  pwtx="",tmp;
        for(int i=0;i<txCnt;++i){ // テキスト数
            // The author is the first folder under bkname. For example,
            // ".../<bkname>/Natsume/Kokoro/" skips the 4-character name plus slash, giving ss
            // "Natsume/Kokoro/" and swtx "Natsume". Without bkname, the whole path is used.
            int spos = fold[i].indexOf("青空書庫");// or 官製文庫
            if(spos>-1)
                spos+=5;       //  /storage/emulated/0/青空書庫/...
            else spos=0; // 官製文庫/...
            String ss = fold[i].substring(spos);
            spos = ss.indexOf("/");
            if(spos<=-1) spos=ss.length();
            String swtx = ss.substring(0,spos); // 作家名

            // Every header mark is cleared first. Only the work-view pass below sets marks again.
            wrTop[i]=false;
            final AppData data = new AppData();
            data.setLrec(i); //リストの項目
            if(!wrflg) { // 作品名 表示
                // Each new non-empty author name increments j before counting, so counts start at
                // wrcnt[1].
                if (!swtx.equals(pwtx)&&swtx.length()>0) {
                    ++j;
                    wrcnt[j] = 0;
                    pwtx = swtx; // 作者
                }
                ++wrcnt[j]; // 作品数
                // Folder segments are shown small and separated by full-width spaces, and the
                // extension is shown small.
                data.setLname(Html.fromHtml(((ss.length() > 0) ? "<small>" : "　") + ss.replace("/", "</small>　") + flist[i].getName().replace(".","<small> .")));
                int fsiz = (int) flist[i].length();
                java.sql.Date fdate = new java.sql.Date(flist[i].lastModified());
                Time ftime = new Time(flist[i].lastModified());
                // The info line is "<size>B   yy-mm-dd  hh:mm". java.sql.Date text loses its first
                // two characters and Time keeps hours and minutes. The "B" marks a file row: the
                // comparator and click handlers test for it, and author rows leave the info empty.
                data.setLinf(M.comma(fsiz) + "B" + "   " + fdate.toString().substring(2) + "  " + ftime.toString().substring(0, 5));
                adapter.add(data);
            } else { // 作者名 表示
                if (!swtx.equals(pwtx)&&swtx.length()>0) {
                    // Reads wrcnt[j+1] because j is incremented after the row is added, matching
                    // the 1-based counts from the counting pass over the same fold order.
                    data.setLname(Html.fromHtml(swtx + "　<small>" + wrcnt[j + 1] + "<small> 作品"));
                    data.setLinf("");
                    writers[j]= pwtx = swtx;//作家リスト作成
                    ++j;
                    adapter.add(data);
                }
            }
        }// for
        // Without an author list, rows are sorted by name ascending. G.sort is forced to 0 only
        // for this call and then restored to the user's choice.
        if(wrNmCnt<2){  // 作者未指定
            int ssort=G.sort;
            G.sort=0;
            adapter.sort(itemComparator);
            G.sort=ssort;
        }
        // After sorting, each work row's author is the name text before the first full-width
        // space. Every change of author records its adapter position in wrpos and marks wrTop, so
        // getView gives that row the header background.
        if(!wrflg) { // 作者一覧位置
            pwtx = "";
            j = 0;
            int i;
            for (i = 0; i < txCnt; ++i) {
                AppData data;
                // getItem throws past the end of the adapter's list. The catch ends the walk if
                // the adapter holds fewer rows than txCnt.
                try{data = adapter.getItem(i);}
                catch(Exception ex){
                    C.l("\nadapter.getItem Error! "+j+" "+i+"/"+txCnt+" "+pwtx);
                    break;
                }
                tmp = data.getLname().toString();
                int spos = tmp.indexOf("　");
                if (spos <= -1) spos = tmp.length();
                tmp = tmp.substring(0, spos);
                if (!tmp.equals(pwtx)&&tmp.length()>0) {
                    wrpos[j++] = i;
                    wrTop[i]=true;
                    pwtx = tmp;
                }
            }
        }
        ttlDsp();

        if(inf!=null) {
            // In landscape, the long-press hint goes on its own line.
            String ww = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "\n" : "　";
            String iii = wrflg ? "ﾀｯﾌﾟ：作家展開" : "ﾀｯﾌﾟ：ﾌﾟﾚﾋﾞｭｰ" + ww + "長押し：閲覧";
            inf.setText(iii);
        }
    }
    //------------------------------------------ タイトル表示
    void  ttlDsp() {
        titl.setText(Html.fromHtml("青空書庫　"+writerCnt+" 作家　"+txCnt+" 作品<br><small>"+Fsel2Pane.rnPath(G.bnkPt)));
    }
    /** フォルダー内のテキストファイル検索

        再帰ﾙｰﾁﾝを階層別配列で代用、_LMAX 階層数制限
     */
    void  foldSearch() {
        // txCnt is zeroed at once, so a textList run before the thread finishes shows an empty
        // list.
        C.l("");
        txCnt = 0;
            prgDlg = new ProgressDialog(ac);
            prgDlg.setTitle("書庫探索中");
            prgDlg.setIndeterminate(false); // 進捗メータ
            prgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prgDlg.show();
            // The Runnable keeps private work arrays. Results reach the shared fold/flist and
            // txCnt only in the final copy step.
            Thread thread = new Thread(new Runnable() {
            // 拡張指定 .TXT 作品リスト(&tex含む)管理
            int    _FMAX = 5000;           // 検索対象ファイル数
            int    _LMAX = 100;           // 階層の深さ
            File[] _fl = new File[_FMAX]; // ファイルリスト
            int[]  level = new int[_FMAX]; // ファイルの階層レベル
            String[] _lvpt = new String[_LMAX]; // 再帰時のフォルダパス名
            int[]  _lvst = new int[_LMAX]; // 再帰時のインデックス
            String[] _fold = new String[TXMAX]; // テキスト名・作家名記録
            File[]  _flist = new File[TXMAX]; // テキストファイル

            int _level;   // 再帰の深さ
            int lcnt;
            public void run() {
                int i,j,k;
                // 初期化 再帰時のパス名 lvpt &階層別インデックス lvst 複数回実行のため0クリアしなければならない
                for(i=0;i<_LMAX;++i){
                    _lvst[i]=0;
                    _lvpt[i]="";
                }
                writerCnt = 0; // 作家数
                _level=0;   // 階層
                lcnt=0;    // リスト数
                C.l(""+fpath);
                _lvpt[_level] = fpath;
                // 再帰ルーチンのコール ここまでまず初期化
                while (!_foldSearch(_lvpt[_level]));
                int tc = lcnt; // 書庫内txtファイル数
                C.l(""+tc);
//////////////////////// BubbleSort(昇順)
                for(i=0;i<tc-1;++i) {
                    for(j = tc-1;j>i;--j) {
                        String pj =_flist[j].getPath();
                        String pm= _flist[j-1].getPath();
                        if(pj.compareTo(pm)<0) {
                            File fl = _flist[j];
                            _flist[j ] = _flist[j - 1];
                            _flist[j - 1] = fl; // スワップ
                            String fold0 = _fold[j];
                            _fold[j ] = _fold[j - 1];
                            _fold[j - 1] = fold0; // スワップ
                        }
                    }
                }

                handler.sendEmptyMessage(0);
                // Marks sorted texts already copied through an author-list match, so the final
                // loop copies only the rest.
                boolean sflag[] = new boolean[TXMAX];
                int k1=0;
                // For each list name in order, every text whose author starts with that name is
                // copied, so output follows the list's order, e.g. all of list entry 1's texts,
                // then entry 2's. With wrNmCnt 1 the condition holds for all texts, so one pass
                // copies everything in path order.
                for(i=0;i<wrNmCnt;++i) {
                    for( j=0;j<tc; ++j){
                        int spos = _fold[j].indexOf("青空書庫");// or 官製文庫
                        if(spos>-1) spos+=5;       //  /storage/emulated/0/青空書庫/...
                        else spos=0; // 官製文庫/...
                        String ss = _fold[j].substring(spos);
                        spos = ss.indexOf("/");
                        if(spos<=-1) spos=ss.length();
                        String swtx = ss.substring(0,spos); // 作家名
                        // 作家を選択しない、または特定の作家に一致すれば
                        if( wrNmCnt<2 || swtx.startsWith(wrNmLst[i])) {
                            fold[k1] = _fold[j];
                            flist[k1] = _flist[j];
                            sflag[j]=true;
                            ++k1;
                        }
                    }
                }
                // Texts matching no list name are appended after the matched ones, still in path
                // order.
                for(k=0;k<tc; ++k){
                    if(!sflag[k]){
                        C.l(""+k+"/"+tc+" "+_fold[k]+_flist[k].getName());
                        fold[k1] = _fold[k];
                        flist[k1] = _flist[k];
                        ++k1;
                    }
                }
                C.l(tc+" =? "+k1);
                // A text whose writer matches more than one list entry is copied once for each
                // match, so k1 can differ from tc. The copied count becomes the new total.
                txCnt=k1;
                handler.sendEmptyMessage(-1); // prgDlg.dismiss()
                C.l("sendEmptyMessage(-1)");
            }
            //------------------------------------------------------- フォルダ内のテキストファイルの再帰的探索

            boolean _foldSearch(String ppath){
                int      ii;
                boolean  ret=false;
                File[]   fl = new File(ppath).listFiles();// 指定ディレクトリ（ppath）の全ファイルリスト
                _fl = fl;
                int      flen =0;
                if(_fl!=null)flen = _fl.length;
                if(flen>0) { // フォルダ内ファイル数
                    if (flen >= _FMAX)
                        flen = _FMAX;
                    // フォルダ内の全ファイルのステータス
                    for (ii = _lvst[_level]; ii < flen; ++ii) {
                        if (_fl[ii].isFile()) { // ファイル
                            if (_fl[ii].getName().lastIndexOf(".txt") > -1||_fl[ii].getName().lastIndexOf(".tex") > -1) { // 指定拡張子である
                                _flist[lcnt] =_fl[ii];
                                _fold[lcnt] = ppath+"/";
                                level[lcnt] = _level; // 下位ファイル一覧の階層位置
                                if (++lcnt >= TXMAX) { // 終了
                                    ret = true;
                                    break;
                                }
                            }
                        } else { // フォルダ
                            if (_level == 0) {
                                // Only folders directly under the library root count as authors.
                                writerCnt++;
                            } //作家数
                            _lvpt[_level] = ppath; // このフォルダーの名前（再帰の継続位置）を記録
                            _lvst[_level]= ii + 1; // 次回fs_loopを開始するフォルダ内アイテム位置を記録
                            _lvpt[++_level] = ppath + "/" + _fl[ii].getName();// 一階下位に移動
                            _lvst[_level]=0;
                            return ret; // 一階下位に降りたら正常に復帰
                        }
                    }
                }
                // When TXMAX is reached, ret is already true, so the search stops even while
                // inside a subfolder.
                if(_level>0)
                    _level--; // フォルダ内処理が終了したので一階戻って（1階降りて）再帰継続
                else ret=true; // すでに最上位にある場合は終了
                return ret;
            }
        });
        thread.start();
        // Without rtExef, this returns while the spinner is still showing, and the Handler
        // finishes the work.
        if(rtExef) {
            try { thread.join(); }
            catch (InterruptedException e) {}
        }
    }

    /**
     * flist index of the long-pressed row, read when the open dialog's answer arrives.
     */
    int  glbrec;
    @SuppressLint("StaticFieldLeak")
    private  void lviwClick(boolean clck,int rc,final int rec,final boolean file_l){
        C.l(""+clck);
        if(clck) {
            if(wrflg) {
                C.l(""+rc+" "+wrpos[rc]+" "+flist[rec].getPath());
                Sel(null);
                lV.setSelection( (wrpos[rc]>1) ? wrpos[rc]-1 : 0 );
            } else {
                // In work view, a tap passes the file path to Sub.intntCall, which the hint text
                // labels as preview.
                Sub.intntCall(ac,flist[rec].getPath());
            }
        } else {
            if(wrflg) {
                M.Ctoast("長押しは\n作品表示中に有効です。");
                return;
            }
            glbrec=rec;
            // Dialog id 0 makes the answer go to the open case in onActivityResult.
            M.yesNoDB(ac,0,Sub.getFn(flist[rec].getPath())+"\nを開きますか？");
        }
    }

    public void Sel(View view) { // 作家一覧／解除
        // The button label names the view a further press will switch to.
        wrflg = !wrflg;
        sel.setText(wrflg?"一覧解除ﾍ":"作家一覧ﾍ");
        textList();
    }
    // Help
    public void Help(View view) {
        Intent intent = new Intent();
        intent.setClassName(G.pack,G.pack+".Help");
        intent.putExtra("ClassName", getClass().getName());
        startActivity(intent);
    }
    // 終了
    public void Close(View view) {
        // Saves the author count into G.wrCnt before finishing. The back key also goes through
        // here, so both exits store it.
        G.wrCnt = writerCnt;
        finish();
    }
    @Override// Backkey
    public boolean dispatchKeyEvent(KeyEvent keyevent) {
        if(keyevent.getAction() == KeyEvent.ACTION_DOWN  && keyevent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Close(null);
            return true;
        }
        return super.dispatchKeyEvent(keyevent);
    }
    //----------------------------------------------- 作家名リスト取得（FTP）
    FTPClient ftp = null;
    /**
     * Runs at most once per process because wrNmCnt is static. It logs in anonymously with
     * 5-second timeouts, uses passive binary mode, and reads a Shift_JIS text file with one name
     * per line, up to WRMAX names. The caller waits up to 1000 ms for the thread.
     */
    private void getNameList() {
        if(wrNmCnt>0) return;
        wrNmCnt=0;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                ftp = new FTPClient();
                int reply;
                ftp.setDefaultTimeout(5000);
                ftp.setControlEncoding("UTF-8");
                try {
                    ftp.connect("books.example");
                } catch (IOException e) {
                }
                // If connect threw, the reply code is not a positive completion and every FTP step
                // is skipped.
                reply = ftp.getReplyCode();
                if (FTPReply.isPositiveCompletion(reply)) {
                    C.l("接続OK ");
                    try {
                        ftp.setSoTimeout(5000);
                        if (!ftp.login("anonymous", "guest@books.example")) {
                            C.l("FTP認証エラー ReplyCode=" + ftp.getReplyCode());
                            return;
                        }
                        C.l("認証OK");
                        ftp.setFileType(FTP.BINARY_FILE_TYPE);
                        ftp.enterLocalPassiveMode();
                        ftp.setDataTimeout(3000);
                        if (!ftp.changeWorkingDirectory("TextZips")) {
                            C.l("Failed changeWorkingDirectory()");
                            return;
                        }
                        InputStream is = null;
                        try {
                            is = ftp.retrieveFileStream("作家五十音順.txt");
                            BufferedReader br = new BufferedReader(new InputStreamReader(is, "SJIS"));
                            String s;
                            int n = 0;
                            while (n < WRMAX && (s = br.readLine()) != null) {
                                wrNmLst[n++] = s;
                            }
                            // A list that comes after the wait below is not used in this run.
                            if (wrNmCnt == 0) wrNmCnt = n;
                            br.close();
                            // After retrieveFileStream, completePendingCommand reads the server's
                            // final reply for the transfer.
                            ftp.completePendingCommand();
                            ftp.disconnect();
                        } catch (Exception ex) {
                            C.l("作家五十音順.txt 読込み失敗！");
                        } finally {
                            if (is != null) try { is.close(); } catch (IOException e) { ; }
                        }
                    } catch (Exception ex) {
                        ;
                    } finally {
                        if (ftp.isConnected()) try { ftp.disconnect(); } catch (IOException e) { ; }
                    }
                } else  C.l("connection failed");
            }
        });
        thread.start();
        try { thread.join(1000); }
        catch (InterruptedException e) { ; }
        // After a timeout or failure, the count is set to 1 so every text is still copied in path
        // order. A late download then leaves the count unchanged.
        if(wrNmCnt<1){
            wrNmCnt=1; // 全部読み込む
            M.mesgDB(ac,"作家五十音順.txt\n"+"の取得に失敗しました。\n"+"作家が読順並びになりません。\n"+"通信環境をお確かめください。");
        }
    }

    /**
     * rec keeps the flist/fold index, so a tap still finds the right file after the rows are
     * sorted.
     */
    public class  AppData { // リスト項目データ
        private  int      rec=0;
        private  Spanned  name=null;
        private  String   path=null;
        private  String   inf=null;
        public   int      getLrec(){return rec;}
        public   Spanned  getLname(){return name;}
        public   String   getLinf(){return inf;}
        public   void  setLrec(int R){rec=R;}
        public   void  setLname(Spanned N){name=N;}
        public   void  setLinf(String M){inf=M;}

    }
    /**
     * Indexed by adapter position in work view. True marks the first work of each author.
     */
    boolean[]  wrTop = new boolean[TXMAX];
    /**
     * Reads the list passed to the ArrayAdapter constructor, which the adapter's add and sort
     * change.
     */
    public class  Ladpt extends ArrayAdapter<AppData> {
        private  List<AppData>   appList=null;
        public Ladpt(Context context, int no, List<AppData> list) { // constructor
            super(context, no, list);
            this.appList = list;
        }
        @Override
        public  int  getCount(){return appList.size();}
        @Override
        public  AppData  getItem(int position){ return appList.get(position);}

        @Override
        public  View  getView(final  int  pos, View view, ViewGroup parent){
            final ViewHolder viewHolder;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.bkitem, null);
                viewHolder = new ViewHolder();
                viewHolder.rec = (TextView) view.findViewById(R.id.Rec);
                viewHolder.name= (TextView)   view.findViewById(R.id.Name);
                viewHolder.inf = (TextView)   view.findViewById(R.id.Inf);
                viewHolder.ltp = (LinearLayout) view.findViewById(R.id.LTP);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            if(viewflg) {
                final AppData appData = this.getItem(pos);
                viewHolder.name.setTextSize(CUPX, fnsz *G.mag[G.mnMg]*(wrflg?1.2f:1));
                viewHolder.inf.setTextSize(CUPX, fisz *G.mag[G.mnMg]);

                viewHolder.rec.setText("" + appData.getLrec());
                viewHolder.name.setText(appData.getLname());
                viewHolder.inf.setText(appData.getLinf());
                if(wrTop[pos])
                    view.setBackgroundResource(R.drawable.bk_shape);
                else
                    view.setBackgroundResource(R.drawable.bkback_shape);

                viewHolder.ltp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public  void onClick(View v) {
                        int rec = appData.getLrec();
                        boolean file_l= appData.getLinf().indexOf("B")>-1;
                        lviwClick(true,pos,rec,file_l);
                    }
                });
                viewHolder.ltp.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int rec = appData.getLrec();
                        boolean file_l= (appData.getLinf().indexOf("B")>-1);
                        lviwClick(false,pos,rec,file_l);
                        return true;
                    }
                });
            }
            return view;
        }
        private  class ViewHolder{
            TextView rec;         // ﾚｺｰﾄﾞ番号
            TextView name;        // 作品名
            TextView inf;         // サイズ ・・・
            LinearLayout ltp;        // タッチ参照
        }
    }
//------------------------------ 並べ替え
    Comparator<AppData> itemComparator = new Comparator<AppData>() {
        @Override
        public int compare(AppData a, AppData b){
            int ret = 0;
            switch (G.sort) {
                case 5: // Z-A
                case 4: // A-Z
                    String aa=a.getLinf().indexOf('B')>-1 ? a.getLinf().split("B  ")[1]:( (G.sort==4)?("    "+a.getLinf()):a.getLinf() );
                    String bb=b.getLinf().indexOf('B')>-1 ? b.getLinf().split("B  ")[1]:( (G.sort==4)?("    "+b.getLinf()):b.getLinf() );
                    if(G.sort==4) ret=aa.compareTo(bb);
                    else ret=bb.compareTo(aa);
                    break;
                case 3: // Siz9-1
                case 2: // Siz1-9
                    int aaa=(a.getLinf().indexOf('B')>-1)?Integer.parseInt(a.getLinf().split("B")[0].replace(",","" )) :( (G.sort==2)?(-1):(Integer.MAX_VALUE) );
                    int bbb=(b.getLinf().indexOf('B')>-1)?Integer.parseInt(b.getLinf().split("B")[0].replace(",","" )) :( (G.sort==2)?(-1):(Integer.MAX_VALUE) );
                    if(G.sort==2) ret=Integer.signum(aaa-bbb);
                    else ret=Integer.signum(bbb-aaa);
                    break;
                case 1: // Z-A
                case 0: // A-Z
                    // 作家行（サイズ表示なし）が常に先頭に来るよう空白を前置する
                    String akey=a.getLname().toString(),aa1 = (a.getLinf().indexOf('B') > -1) == (G.sort==1) ? "     ":"";
                    String b0key=b.getLname().toString(),bb1 = (b.getLinf().indexOf('B') > -1) == (G.sort==1) ? "     ":"";
                    if(G.sort==1) ret=(bb1+b0key).compareTo(aa1+akey);
                    else ret=(aa1+akey).compareTo(bb1+b0key);
                    break;
                default: break;
            }
            return (ret);
        }
    };
}
