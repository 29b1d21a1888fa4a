/*
 * Screen that lists font files for the current environment G.Ev and stores the chosen one.
 * onCreate makes sure the fonts folder under external storage exists. fontList then runs
 * foldSearch, a depth-first walk with its own stack of folder paths and resume positions,
 * collecting up to FTMAX .ttf or .otf files in flist and their folders in fold. The list is sorted
 * newest first and shown in radio buttons rb0 to rb14, and rbCheck maps the checked button back to
 * those arrays. Download, preview and delete run in other screens, and onActivityResult rebuilds
 * the list after them.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

public class Font extends Activity {
    /**
     * Number of radio buttons and the largest number of fonts collected.
     */
    static final  int FTMAX = 15;
    static int ftMax=0;
    /**
     * Count of fonts found so far; reset by foldSearch.
     */
    static int lcnt=0;
    File[] flist=new File[FTMAX];
    String[] fold=new String[FTMAX];
    RadioButton[] rb = new RadioButton[FTMAX];
    File folder;
    String fpath;
    String delfn;
    int _FMAX=5000;
    /**
     * Listing of the folder being scanned, cut to _FMAX entries.
     */
    File[] _fl=new File[_FMAX];
    int[] level=new int[_FMAX];
    int _LMAX=100;
    /**
     * Stack of the walk indexed by _level: the folder path at each depth, and in _lvst the listing
     * index to resume from when the walk returns to it.
     */
    String[] _lvpt = new String[_LMAX];
    int[] _lvst = new int[_LMAX];
    int _level;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全画面表示
        super.onCreate(savedInstanceState);
        setContentView(R.layout.font);
        setTitle("フォント設定");;
        fpath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if(!fpath.endsWith("/")) fpath+="/";
        fpath+="fonts";
        File FD=new File(fpath);
        if(!FD.exists()){
            FD.mkdir();
            M.Ctoast("書体(ﾌｫﾝﾄ)ﾌｫﾙﾀﾞ作成 ");
        }
        folder = new File(fpath);
        fontList(G.font);
    }

    /**
     * Rebuilds the list and checks the button whose file name ends the given path; an empty string
     * checks none.
     */
    void fontList(String font){
        ftMax=foldSearch();
        // Bubble sort by modification time, newest first, swapping fold together with flist so
        // each file keeps its folder.
        for(int i=0;i<ftMax-1;i++){  //  更新日付で降順にソート
            for(int j=ftMax-1;j>i;j--){
                if(flist[j].lastModified()>flist[j-1].lastModified() ){
                    File  swp_f=  flist[j];
                    flist[j]=   flist[j-1];
                    flist[j-1]=  swp_f;
                    String swp_s= fold[j];
                    fold[j]=fold[j-1];
                    fold[j-1]=swp_s;
                }
            }
        }
        for(int i=0;i<FTMAX;i++){
            // Buttons are looked up by id name, rb0 to rb14.
            int rsc = getResources().getIdentifier("rb"+i, "id", G.pack);
            rb[i]=(RadioButton) findViewById(rsc);
            if(i<ftMax) {
                String name= flist[i].getName();
                String uses ="";
                // Marks the environments 1 to 6 that use this file, e.g. a font set for
                // environments 1 and 3 shows "13".
                for(int k=0;k<6;k++) if(G.fonts[k]!=null && G.fonts[k].endsWith(name)) uses+=k+1;
                uses="<font color=\"#DD0000\"><small>"+uses+" </small></font>";
                // Size in MB with one decimal, e.g. 2,621,440 bytes shows 2.5.
                String sz=String.format("%.1f<small><small>MB", (float)flist[i].length()/1024/1024);
                rb[i].setText(Html.fromHtml(uses+name+"<font color=\"#AA0000\"><small> "+sz));
                rb[i].setEnabled(true);
                if(font.endsWith(flist[i].getName())) rb[i].setChecked(true);
                else rb[i].setChecked(false);
            }else{
                rb[i].setText(Html.fromHtml(" <small>未登録"));
                rb[i].setEnabled(false);
            }
        }
        ((TextView) findViewById(R.id.Str)).setText("環境"+(G.Ev+1)+" 書体(ﾌｫﾝﾄ) "+ftMax+"/"+FTMAX);
        G.ftCnt=ftMax;
    }

    /**
     * Calls _foldSearch for the folder on top of the stack until it reports the walk finished,
     * then returns the font count.
     */
    int foldSearch() {
        for (int i = 0; i < _LMAX; i++) {
            _lvst[i] = 0;
            _lvpt[i] = "";
        }
        _level = 0;
        lcnt = 0;
        _lvpt[0] = fpath;
        while (true) {
            if (_foldSearch(_lvpt[_level])) break;
        }
        return lcnt;
    }

    /**
     * Scans _fpath from its saved resume index, adding each matching file and stopping once FTMAX
     * are found. A subdirectory saves i+1 as the resume point, pushes the child path and returns
     * false, so the child is scanned next. When a listing ends, the level is popped and the parent
     * is listed again from its resume point; the end of level 0 ends the walk.
     */
    boolean _foldSearch(String _fpath) {
        _fl = new File(_fpath).listFiles();
        int cnt=0;
        if(_fl!=null) cnt= _fl.length;
        boolean stop=false;
        if(cnt>0){
            if(cnt >= _FMAX) cnt= _FMAX;
            for (int i = _lvst[_level]; i < cnt; i++) {
                if (_fl[i].isFile()) {
                    // The suffix test matches .ttf or .otf anywhere in the name.
                    if(_fl[i].getName().lastIndexOf(".ttf")>-1 || _fl[i].getName().lastIndexOf(".otf")>-1) {
                        flist[lcnt] = _fl[i];
                        fold[lcnt] = _fpath+"/";
                        level[lcnt] = _level;
                        if ((++lcnt) >= FTMAX) {stop = true;break;}
                    }
                } else {
                    _lvpt[_level] = _fpath;
                    _lvst[_level] = i + 1;
                    ++_level;
                    _lvpt[_level] = _fpath + "/" + _fl[i].getName();
                    _lvst[_level] = 0;
                    return false;
                }
            }
        }
        if (_level > 0) --_level;
        else stop = true;
        return stop;
    }

    /**
     * Index of the first checked button among the listed fonts, or -1.
     */
    private int rbCheck(){
        int id = -1;
        for (int i = 0; i < ftMax; i++) {
            if (rb[i].isChecked()) {
                id = i;
                break;
            }
        }
        return id;
    }

    public void DownL(View v) {
        Intent i = new Intent();
        i.setClassName(G.pack, G.pack + ".Fdwl");
        startActivityForResult(i,R.integer.DWL_REQUEST);
    }

    public void Pview(View v) {
        // Preview shows the current tab's file with the chosen font; the preview screen returns
        // Ftn, which onActivityResult checks in the rebuilt list.
        int id= rbCheck();
        if (id>-1) {
            String ft =fold[id]+flist[id].getName();
            C.l(ft);
            if(fontTest(ft)) {
                Intent i = new Intent();
                i.setClassName(G.pack, G.pack + ".Pview");
                i.putExtra("Path", G.path[M.ti()] + "/" + G.fn[M.ti()]);
                i.putExtra("Font", ft);
                startActivityForResult(i, R.integer.FONT_REQUEST);
            }
        }
    }

    public void Del(View v) {
        int id= rbCheck();
        if (id>-1) {
            delfn =fold[id]+flist[id].getName();
            // The answer comes back as YESNO_REQUEST, and delfn keeps the path until then.
            M.yesNoDB(this,0,delfn+"\nを削除しますか？");
        }
    }

    /**
     * A font is usable when Typeface.createFromFile builds it without throwing; paths of three
     * characters or fewer are refused outright, and a toast reports any failure.
     */
    boolean fontTest(String path){
        Typeface tf=null;
        boolean res=false;
        if(path!=null && path.length()>3) {
            try {
                tf = Typeface.createFromFile(path);
                if (tf != null) res = true;
            }catch(Exception e){

            }
        }
        if(!res) M.Ctoast("この書体(ﾌｫﾝﾄ)は\n使用出来ません。");
        return res;
    }

    public void OK(View v) {
        int id= rbCheck();
        if(id>-1) {
            // Without G.free only list positions 0 to 4, the five newest files, can be chosen.
            if (!G.free && id >= 5) {
                M.mesgDB(this,
                    "試用中は先頭の5書体(ﾌｫﾝﾄ)のみ選択可能です。\n" +
                    "起動画面の『制限解除Key購入』ﾎﾞﾀﾝからご購入して頂きますと全ての書体(ﾌｫﾝﾄ)が選択可能になります。");
                return;
            }
            String ft =fold[id]+flist[id].getName();
            if(fontTest(ft)) {
                // Sets the font for the current environment in G.fonts and loads its Typeface.
                G.font =ft;
                G.fonts[G.Ev] = G.font;
                G.typf = Typeface.createFromFile(G.font);
                G.rsvf=false;
                setResult(RESULT_OK);
            }
        }else{
            // With no button checked, OK clears the font for the environment and returns result
            // code 1 instead of RESULT_OK.
            G.font ="";
            G.fonts[G.Ev] = "";
            G.typf=null;
            G.rsvf=false;
            M.Ctoast("ﾌｫﾝﾄ指定を解除しました。");
            setResult(1);

        }
        finish();
    }

    public void Close(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        Close(null);
    }

    public void Help(View v) {
        Intent i = new Intent();
        i.setClassName(G.pack, G.pack + ".Help");
        i.putExtra("ClassName", this.getClass().getName());
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu key closes the screen just like Back.
        Close(null);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==R.integer.DWL_REQUEST){
                if(resultCode==RESULT_OK){
                    // After a download the list is rebuilt with no button checked.
                    fontList("");
                    M.Ctoast("ダウンロード完了");
                }
        }else if(requestCode==R.integer.FONT_REQUEST){
                if(resultCode==RESULT_OK){
                    fontList(data.getStringExtra("Ftn"));
                }
        }else if(requestCode==R.integer.YESNO_REQUEST){
                if(resultCode==RESULT_OK){
                    int num=data.getIntExtra("Num",-1);
                    // Only answer number 0 deletes the file.
                    if(num==0){
                        new File(delfn).delete();
                        fontList("");
                        M.Ctoast("削除しました。");
                    }
                }
        }
    }
}
