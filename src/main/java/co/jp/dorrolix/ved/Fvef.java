/*
 * Shows the contents of the current save folder in a list after a document is saved: one row per
 * file, with its size, date and time, and a title where a matching .ved file holds one. onCreate
 * reads the message from the launching intent and forces the global sort to newest-first. It then
 * lists the folder from local storage through file_list, or from a shared folder through Smb_list.
 * Both methods sort the entries, build AppData rows into a Ladpt adapter and fill the path and
 * count labels. Close puts back the saved sort and, for shared folders, the saved path, and the
 * Back key also goes through Close.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class Fvef extends Activity {
    Ladpt adapter = null;
    /**
     * These labels are held in static fields, so they outlive a single instance; the listing
     * methods look cnt up again if it is null.
     */
    private static TextView inf;
    private static TextView cnt;
    private static TextView str;
    /**
     * Set in onCreate when G.svCnt is below 2 and the message lacks 自動保存; cleared once the
     * reminder dialog has been shown.
     */
    static boolean mesgf;
    String fns;
    ListView listView;
    Drawable bkcolor;
    /**
     * Adapter position of the row drawn with topcolor instead of the gradient; -1 turns
     * highlighting off, and as an int field it starts at 0.
     */
    int editpos;
    int topcolor;
    static String path;
    /**
     * Pixel unit for setTextSize, matching the pixel values that getTextSize returns for fnsz,
     * fisz and ftsz.
     */
    int CUPX;
    /**
     * Base text sizes of the name, info and title views of the fitem row layout, which getView
     * scales by G.mag[G.mnMg].
     */
    float fnsz;
    float fisz;
    float ftsz;
    //ソート種別の退避用
    int sort_sv;

    /**
     * Upper bound on the entries sorted and shown, and the length of index and titled.
     */
    int FMAX = 5000;
    //ファイル配列の件数最大
    int[] index = new int[FMAX];
    //並び順入替用
    int pathmax = 27;
    /**
     * Per adapter position, whether that row has a title to show; the listing methods fill it and
     * getView reads it.
     */
    boolean[] titled = new boolean[FMAX];
    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without G.stbd the window is made full screen.
        if(!G.stbd){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fvef);

        listView = findViewById(R.id.listV);

        inf = findViewById(R.id.Inf);
        cnt = findViewById(R.id.Cnt);
        str = findViewById(R.id.Str);

        Resources resources = getResources();
        bkcolor = resources.getDrawable(R.drawable.backgradient);
        topcolor=resources.getColor(R.color.top);


        // Inflates one row layout without a parent only to read its default text sizes, so that
        // getView can scale from them.
        CUPX = TypedValue.COMPLEX_UNIT_PX;
        LayoutInflater infl = getLayoutInflater();
        LinearLayout l_view = (LinearLayout) infl.inflate( R.layout.fitem, null );
        fnsz = ((TextView) l_view.findViewById(R.id.Fname)).getTextSize();
        fisz = ((TextView) l_view.findViewById(R.id.Finf)).getTextSize();
        ftsz = ((TextView) l_view.findViewById(R.id.Fttl)).getTextSize();

        // This local str shadows the static label field of the same name, which is why the label
        // is later set through Fvef.str.
        String str = getIntent().getStringExtra("Mesg");

        // Appends a prompt asking the user to check the top folder name and the file name below
        // it.
        str = str + "\n" +"一番上のフォルダ名とその下のファイル名をご確認ください。";

        //表示中は日付順に固定し、終了時に元へ戻す
        sort_sv = G.sort;
        // In the listing methods code 5 sorts by descending modification time, so the newest file
        // comes first.
        G.sort = 5;

        path = G.path[M.ti()];
        if(!path.startsWith("smb://")){
           file_list();
           }
        else{
           // Any exception from the shared-folder listing is swallowed: the shared-folder note is
           // not appended and the list keeps whatever was built before the failure.
           try {
                Smb_list();
                str = str + "\n" +"共有フォルダに保存された文書は、次回の編集に表示されません。";
              }
           catch(Exception e){
              ;
              }
        }

        Fvef.str.setText(str);
        // The reminder is queued only when G.svCnt is under 2 and the message does not already
        // contain 自動保存.
        if(G.svCnt < 2 && str.indexOf("自動保存")<0)
          mesgf = true;
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // The dialog is shown on focus rather than in onCreate, and it names the save folder
        // through Fsel2Pane.rnPath; clearing mesgf stops later focus changes from showing it
        // again.
        if(mesgf) {
           M.mesgDB(this, "次回ご使用時に、この保存文書が自動表示される事を、ご確認ください。"+"\n"+"\n"
             +"また、保存した文書の保存先ﾌｫﾙﾀﾞは"+"\n"
             +"「"
             + Fsel2Pane.rnPath(G.path[M.ti()])
             +"」です。"+"\n"+"このﾌｫﾙﾀﾞ名をご記憶ください。");
           mesgf = false;
        }
    }
    public void Close(View view) {
       // For a shared folder the global path is put back to Save.pathSv when one was stored; a
       // local path leaves G.path unchanged, and the sort saved in onCreate is restored in both
       // cases.
       if(G.path[M.ti()].startsWith("smb://")) {
             if(Save.pathSv != null)
                G.path[M.ti()] = Save.pathSv;
       }
       G.sort = sort_sv;
        finish();
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key presses are routed to Close so the restore steps run, and returning true stops
        // the default handling of that key down.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                 Close(null);
                 return(true);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    boolean file_list(){
        // This FMAX-sized array only carries the folder as files[0]; listFiles replaces it with an
        // array sized to the folder's contents.
        File[] files = new File[FMAX];

        try{
           files[0] = new File(path);
           }
        catch(Exception ex){
           // If building the File throws, the listing falls back to the external storage root.
           path = Environment.getExternalStorageDirectory().getAbsolutePath();
           files[0] = new File(path);
           }

        files = files[0].listFiles();

        // listFiles gives null when the path is not a readable directory; nothing is listed and
        // the labels keep their text.
        if (files == null)
              return(false);

        int fsCnt = files.length;

        // Only the first FMAX entries are sorted and shown.
        if(fsCnt >= FMAX)
            fsCnt = FMAX;

    // ファイルを並び替え
        for (int i = 0; i < fsCnt; i++)
              index[i] = i;

        // Bubble sort: each pass walks from the end down to i+1 and swaps neighbours that are out
        // of order, so after pass i position i holds its final entry. Codes: 0 name ascending, 1
        // name descending, 2 size ascending, 3 size descending, 4 oldest first, 5 newest first;
        // any other code leaves the order unchanged. Example with code 5 and times 10, 30, 20:
        // pass 0 keeps 20 after 30, then swaps 30 before 10, giving 30, 10, 20; pass 1 swaps 20
        // and 10, giving 30, 20, 10.
        for (int i = 0; i < fsCnt - 1; i++) {

            for (int j = fsCnt - 1; j > i; j--) {

                boolean irep = false;
                if (G.sort == 0 || G.sort == 1) {

                       int fnk = files[j].getName().compareTo(files[j - 1].getName());

                       if (G.sort == 0) {
                           if (fnk < 0)
                                   irep = true;
                       } else {

                           if (fnk > 0)
                             irep = true;
                       }
                   } else if (G.sort == 2 || G.sort == 3) {

                     long flsz1 = files[j].length();
                     long flsz2 = files[j - 1].length();
                     if (G.sort == 2) {
                            if (flsz1 < flsz2)
                                irep = true;
                        } else {
                            if (flsz1 > flsz2)
                               irep = true;
                       }
                   } else if (G.sort == 4 || G.sort == 5) {

                        long f_datesz1 = files[j].lastModified();
                        long f_datesz2 = files[j - 1].lastModified();
                        if (G.sort == 4) {
                            if (f_datesz1 < f_datesz2) irep = true;
                        }
                        else {
                            if (f_datesz1 > f_datesz2) irep = true;
                        }
                    }
                if (irep) {
                    // ファイルを入れ替え
                    File w_file = files[j];
                    files[j] = files[j-1];
                    files[j-1] = w_file;
                    // インデックスを入れ替え
                    int work = index[j];
                    // The index field follows every swap, so it keeps each sorted entry's position
                    // in the listFiles order.
                    index[j] = index[j-1];
                    index[j-1] = work;
                }
            }
        }

        //.vedファイルの位置を記録（後でファイル配列から除く）
        int[] index = new int[FMAX];
        // The local index array above shadows the field; it records, in ascending order, the
        // sorted positions of .ved files.
        int indexCnt = 0;
        for (int i = 0; i < fsCnt; i++) {
             // Clears the title flags for as many slots as there are entries; there are never more
             // rows than entries, so every row slot in use is cleared.
             titled[i] = false;
             if(files[i].isFile()){
               String fnam = files[i].getName();
               if(fnam.endsWith(".ved")){
                  index[indexCnt] = i;
                  indexCnt++;
                  }
             }
        }

        //ファイルリストを作成
        adapter = new Ladpt(this, 0, new ArrayList<>());
        // A fresh adapter on an empty list; rows are added as they are built below.
        listView.setAdapter(adapter);

        //ディレクトリ、ファイル、インデックス、日付、時刻などをセット
        int dirCnt=0;
        int i2 = 0;

        for(int i = 0;i < fsCnt;i++ ){
            AppData data =new AppData ();
            data.setFname(files[i].getName());

            int fsize=(int)files[i].length();
            java.sql.Date d = new java.sql.Date(files[i].lastModified());
            java.sql.Time dt = new java.sql.Time(files[i].lastModified());
            if(files[i].isFile()){
                // java.sql.Date prints yyyy-mm-dd, and dropping the first two characters leaves
                // yy-mm-dd; java.sql.Time prints hh:mm:ss, which is cut to hh:mm.
                String f_dateinf = d.toString().substring(2);
                String tm = dt.toString().substring(0,5);
                String f_info = M.comma(fsize) + "B   " + f_dateinf +"  "+ tm;
                // Finds the first .ved entry other than this file whose name equals this file's
                // name after Sub.withOutExp, and reads that entry's title through Fsel.titRead.
                // The search stops at that first match even when the title is empty.
                if(indexCnt > 0){
                   for(int k = 0;k < indexCnt;k++){
                     if(index[k] != i){
                       String nam = Sub.withOutExp(files[index[k]].getName());
                       if(nam.equals(Sub.withOutExp(files[i].getName()))){
                          String ttl = Fsel.titRead(path,files[index[k]].getName());
                          if(ttl.length() > 0){
                             data.setFttl(ttl);
                             // titled is indexed by i2, this row's adapter position, not by i,
                             // because folders add no row.
                             titled[i2] = true;
                          }
                          break;
                        }
                     }
                  }
               }
               // i2 counts file rows, .ved files included; folders only raise dirCnt and are not
               // listed.
               i2++;
               data.setFinf(f_info);
               adapter.add(data);
            }
            else
               dirCnt++;
        }

        if(indexCnt > 0){
           // Removes the recorded .ved positions from files starting from the highest, so shifting
           // one entry out does not move the positions still waiting to be removed.
           for(int k = indexCnt - 1;k >= 0;k--){
                     fsCnt--;
                     for(int l = index[k];l < fsCnt;l++)
                         files[l] = files[l+1];
            }
         }

        inf.setText(Fsel2Pane.rnPath(path));

        if(cnt == null)
             cnt = findViewById(R.id.Cnt);
        if(cnt != null)
             cnt.setText(dirCnt+"-"+i2);

        // Returns false on both the empty and the filled path, so the result carries no status.
        return (false);
    }

    /**
     * Shared-folder counterpart of file_list, using jcifs SmbFile with the same sort, row
     * building, title lookup and labels; jcifs exceptions propagate to the caller.
     */
    boolean Smb_list() throws SmbException, MalformedURLException{
        SmbFile[] files = new SmbFile[FMAX];

        String yourURL = path ;

        int lstindx = yourURL.lastIndexOf('/');
        if(lstindx < yourURL.length() - 1){
           yourURL = yourURL + "/";
           }

        files[0] = new SmbFile(yourURL); // create the file
        files = files[0].listFiles();
        // A null listing leaves the list and labels untouched.
        if (files == null)
           return(false);
        int fsCnt = files.length;
        if(fsCnt >= FMAX)
            fsCnt = FMAX;
    // ファイルを並び替え
        for (int i = 0; i < fsCnt; i++)
              index[i] = i;

        // Same bubble sort and sort codes as in file_list.
        for (int i = 0; i < fsCnt - 1; i++) {
          for (int j = fsCnt - 1; j > i; j--) {

            boolean irep = false;
            if (G.sort == 0 || G.sort == 1) {
                int fnk = files[j].getName().compareTo(files[j - 1].getName());
                if (G.sort == 0) {
                    if (fnk < 0)
                               irep = true;
               }
                else {
                    if (fnk > 0)
                        irep = true;
               }
            }
             else if(G.sort == 2 || G.sort == 3) {
                    long flsz1 = files[j].length();
                    long flsz2 = files[j - 1].length();
                    if(G.sort == 2) {
                            if(flsz1 < flsz2)
                                irep = true;
                    }
                    else {
                        if (flsz1 > flsz2)
                              irep = true;
                    }
            }
             else if (G.sort == 4 || G.sort == 5) {
                    long f_datesz1 = files[j].lastModified();
                    long f_datesz2 = files[j - 1].lastModified();
                    if (G.sort == 4) {
                       if(f_datesz1 < f_datesz2)
                          irep = true;
                    }
                    else {
                         if (f_datesz1 > f_datesz2)
                               irep = true;
                    }
            }
            if (irep) {
                    // ファイルを入れ替え
                    SmbFile w_file = files[j];
                    files[j] = files[j-1];
                    files[j-1] = w_file;
                    // インデックスを入れ替え
                    int work = index[j];
                    index[j] = index[j-1];
                    index[j-1] = work;
             }
           }
        }

        //.vedファイルの位置を記録（後でファイル配列から除く）
        int[] index = new int[FMAX];
        // The local index array above shadows the field and holds the sorted positions of .ved
        // entries.
        int indexCnt = 0;
        for (int i = 0; i < fsCnt; i++) {
          titled[i] = false;
          if(files[i].isFile()){
             String fnam = files[i].getName();
             if(fnam.endsWith(".ved")){
                index[indexCnt] = i;
                indexCnt++;
               }
          }
        }

        //ファイルリストを作成
        adapter = new Ladpt(this, 0, new ArrayList<AppData>());
        listView.setAdapter(adapter);

        //ディレクトリ、ファイル、インデックス、日付、時刻などをセット
        int dirCnt=0;
        int i2 = 0;
        for(int i = 0;i < fsCnt;i++ ){
            AppData data =new AppData ();
            data.setFname(files[i].getName());
            int fsize=(int)files[i].length();
            java.sql.Date d = new java.sql.Date(files[i].lastModified());
            java.sql.Time dt = new java.sql.Time(files[i].lastModified());
            if(files[i].isFile()){
                // Same formatting as file_list: yy-mm-dd for the date and hh:mm for the time.
                String f_dateinf = d.toString().substring(2);
                String tm = dt.toString().substring(0,5);
                String f_info = M.comma(fsize) + "B   " + f_dateinf + "  "+ tm;
                if(indexCnt > 0){
                  for(int k = 0;k < indexCnt;k++){
                     if(index[k] != i){
                        String nam = Sub.withOutExp(files[index[k]].getName());
                        if(nam.equals(Sub.withOutExp(files[i].getName()))){
                           // titRead receives path as stored, not the URL with the slash added
                           // above.
                           String ttl = Fsel.titRead(path,files[index[k]].getName());
                           if(ttl.length() > 0) {
                              data.setFttl(ttl);
                              titled[i2] = true;
                           }
                           break;
                        }
                     }
                  }
               }

               i2++;

               data.setFinf(f_info);
               adapter.add(data);
            }
            else
               dirCnt++;
        }

        if(indexCnt > 0){
          // Removes the .ved positions from the highest down, as in file_list.
          for(int k = indexCnt-1;k >= 0;k--){
                fsCnt--;
                for(int l = index[k];l < fsCnt;l++)
                       files[l] = files[l+1];
          }
        }

        inf.setText(Fsel2Pane.rnPath(path));

        if(cnt == null)
             cnt = findViewById(R.id.Cnt);
        if(cnt != null)
             cnt.setText(dirCnt+"-"+i2);

        return (false);
    }

    //格納データクラス
    public class AppData {
        /**
         * One list row: file name, an info line with size, date and time, and a title that stays
         * null when none is found.
         */
        private boolean isChecked = false;
        private String fname = null;
        private String finf = null;
        private String fttl = null;
        public boolean isChecked() {
            return isChecked;
        }
        public String getFname() {
            return fname;
        }
        public String getFinf() {
            return finf;
        }
        public String getFttl() {
            return fttl;
        }
        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }
        public void setFname(String fname) {
            this.fname = fname;
        }
        public void setFinf(String finf) {
            this.finf = finf;
        }
        public void setFttl(String fttl){
            this.fttl = fttl;
        }
    }

    //リストビューアダプタ
    public class Ladpt extends ArrayAdapter<AppData> {
        /**
         * The same list object is handed to ArrayAdapter, so rows added through adapter.add are
         * seen by getCount and getItem here.
         */
        private List<AppData> appList = null;

        //コンストラクタ
        public Ladpt(Context context, int textViewResourceId, List<AppData> objects) {
            // The resource id is not used by this getView, which inflates fitem itself.
            super(context, textViewResourceId, objects);

            this.appList = objects;
        }

        @Override
        public int getCount(){
            return appList.size();
        }

        @Override
        public Fvef.AppData getItem(int position){
            return this.appList.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View flview = view;
            ViewHolder holder;
            // Only new rows are inflated and get their three TextViews cached in a ViewHolder;
            // recycled rows reuse the holder stored as their tag.
            if (view == null) {
               LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               flview = inflator.inflate(R.layout.fitem, null);
               holder = new ViewHolder();
               holder.fname = flview.findViewById(R.id.Fname);
               holder.finf = flview.findViewById(R.id.Finf);
               holder.fttl = flview.findViewById(R.id.Fttl);
               flview.setTag(holder);            
            } else {
               holder = (ViewHolder)view.getTag();
            }

            Fvef.AppData data = this.getItem(position);

            // Scales the base pixel sizes by the current magnification, so a 30 px base with a
            // factor of 1.5 gives 45 px; this is set on every call because a recycled row may
            // carry old sizes.
            holder.fname.setTextSize(CUPX, fnsz * G.mag[G.mnMg]);
            holder.finf.setTextSize(CUPX, fisz * G.mag[G.mnMg]);
            holder.fttl.setTextSize(CUPX, ftsz * G.mag[G.mnMg]);
            
            holder.fname.setText(data.getFname());
            holder.finf.setText(data.getFinf());
            holder.fttl.setText(data.getFttl());

            // Visibility is set in both branches because a recycled view may come from a row in
            // the other state.
            if(titled[position]){
               holder.fttl.setVisibility(View.VISIBLE);
            } else {
               holder.fttl.setVisibility(View.GONE);
            }

            // Both branches set the background for the same reason, so a recycled highlighted row
            // does not keep topcolor.
            if(editpos > -1 && position == editpos)
                flview.setBackgroundColor(topcolor);
            else
                flview.setBackgroundDrawable(bkcolor);

            return flview;
        }
        /**
         * Cached child views of one row, kept as the row's tag.
         */
        private class ViewHolder {
            TextView fname;
            TextView finf;
            TextView fttl;
       }
    }
}
