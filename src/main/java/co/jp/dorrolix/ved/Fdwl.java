/*
 * Lists the .zip archives in one remote FTP folder, sorts them case-insensitively and shows one
 * checkbox per archive with its size. OK downloads up to two checked archives into a fonts/ folder
 * on external storage, unzips each one and deletes the archive. The download runs on a worker
 * thread and reports to the handler, which updates the progress dialog and closes the screen when
 * all are done. The FTP connection opened by getFontList stays in the static ftp field, and OK and
 * Close reuse it. fnms, flist and checkBoxes are parallel arrays indexed 0..fnMax-1.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class Fdwl extends Activity {
    static Activity activity;
    static String fpath;
    static String fname;
    /**
     * FTMAX sizes the name and checkbox arrays; fnMax is how many slots the listing filled.
     */
    static final int FTMAX = 100;
    static String[] fnms = new String[FTMAX];
    static CheckBox[] checkBoxes = new CheckBox[FTMAX];
    static int fnMax;
    static ProgressDialog prgDlg;
    final String SITE_URL ="ftpsite.example";
    final String SITE_ID = "anonymous";
    final String SITE_PASS = "guest@mail.example";
    final String SITE_FOLD = "FontZips";
    WebView web = null;
    TextView title, mesg;
    static FTPClient ftp;
    FTPFile[] flist = new FTPFile[100];
    boolean getFontRet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fdwl);

        title = (TextView) findViewById(R.id.Title);
        mesg = (TextView) findViewById(R.id.Mesg);
        activity = this;
        // Builds the download folder as the storage root with exactly one slash before "fonts/",
        // e.g. "/storage/emulated/0" becomes "/storage/emulated/0/fonts/".
        fpath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!fpath.endsWith("/"))
            fpath += "/";
        fpath += "fonts/";
        // Bubble sort on lowercased names, each pass moving the smallest remaining name down to i;
        // the FTPFile entries are swapped in step so each index still pairs a name with its file,
        // e.g. ["b.zip","A.zip"] becomes ["A.zip","b.zip"].
        if (getFontList()){
            for (int i=0; i< fnMax-1; i++) {
                for (int j=fnMax-1; j> i; j--) {
                    if(fnms[j].toLowerCase().compareTo(fnms[j - 1].toLowerCase()) < 0) {
                        String fn = fnms[j];
                        fnms[j] = fnms[j - 1];
                        fnms[j - 1] = fn;
                        FTPFile ff = flist[j];
                        flist[j] = flist[j - 1];
                        flist[j - 1] = ff;
                    }
                }
            }
            LinearLayout lineLayout = findViewById(R.id.ChkBox);
            for (int i=0; i<fnMax; i++) {
                checkBoxes[i] = new CheckBox(this, null, R.attr.CheckBoxStyle);
                // Bytes are divided by 1024 twice to get megabytes, e.g. 3670016 bytes shows as
                // "3.5MB".
                float fsizF = (float)flist[i].getSize() / 1024f / 1024f;
                String fsiz = String.format("%.1f<small><small>MB", fsizF);
                checkBoxes[i].setText(Html.fromHtml(fnms[i]+"<font color=\"#AA0000\"><small> " + fsiz));
                checkBoxes[i].setTextSize(17);
                lineLayout.addView(checkBoxes[i]);
            }
            title.setText("文字ﾌｫﾝﾄﾀﾞｳﾝﾛｰﾄﾞ "+fnMax+" 在庫");
            mesg.setText("ﾀﾞｳﾝﾛｰﾄﾞﾌｫﾝﾄは使用許諾条件が在ります。" +
                    "下の「提供ﾌｫﾝﾄ説明」を必ずお読みください。");
        } else {
            mesg.setText("弊社ｻｲﾄに接続出来ません。通信状況をお確かめください。");
        }
    }

    /**
     * Connects, logs in and lists the folder on a separate thread, and waits at most 3000 ms for
     * it. Returns true only if the listing finished within that wait; any connect, login, folder
     * or listing failure leaves it false.
     */
    boolean getFontList(){
        getFontRet = false;
        // One-element array so the anonymous Runnable can share a flag that can change; both
        // threads lock on it. Once the caller sets it, a listing that finishes late no longer
        // changes fnMax or the result.
        final boolean[] late = { false };
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                ftp = new FTPClient();
                C.l(""+ftp);
                ftp.setDefaultTimeout(3000);
                try {
                    ftp.connect(SITE_URL);
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Connect exceptions are only logged; the reply code then decides whether to go
                // on, so a failed connect ends here.
                if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                    C.l("接続OK ");
                    // 以下は接続後コマンド
                    try {
                        ftp.setSoTimeout(2000);      //コマンドレスポンスのタイムアウト(ms)
                        if (!ftp.login(SITE_ID, SITE_PASS)) {
                            C.l("FTP認証エラー ReplyCode=" + ftp.getReplyCode());
                        } else {
                            C.l("認証OK");
                            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
                            ftp.enterLocalPassiveMode();
                            ftp.setDataTimeout(2000);    //データ受信のタイムアウト(ms)
                            if (!ftp.changeWorkingDirectory(SITE_FOLD)) {
                                C.l("Failed changeWorkingDirectory()");
                            } else {
                                FTPFile[] files = ftp.listFiles();
                                if (files==null) {
                                    C.l("Failed listFiles() ReplyCode=" + ftp.getReplyCode());
                                } else {
                                    String fn;
                                    int n = 0;
                                    for( FTPFile f : files ){
                                        fn = f.getName();
                                        // Only names longer than three characters that end in
                                        // ".zip" are kept; n counts them and becomes fnMax.
                                        if (fn.length() > 3 && fn.endsWith(".zip")){
                                            fnms[n] = fn;
                                            flist[n] = f;
                                            n++;
                                        }
                                    }
                                    C.l("ファイル数 " + n);
                                    synchronized (late) {
                                        if (!late[0]) {
                                            fnMax = n;
                                            getFontRet = true;
                                        }
                                    }
                                }
                            }
                        }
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
        th.start();
        try {
            // join(3000) returns after three seconds even if the worker is still running, and
            // onCreate blocks during that wait.
            th.join(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (late) {
            late[0] = true;
            return getFontRet;
        }
    }

    public void Readme(View v){
        Intent intent = new Intent();
        intent.setClassName(G.pack, G.pack + ".Web");
        intent.putExtra("URL", "https://ftpsite.example/sys/aboutFonts.htm");
        startActivity(intent);
    }

    /**
     * Counts the checked boxes; zero or more than two is rejected with a toast; otherwise shows a
     * spinner and downloads on a new thread.
     */
    public void OK(View v){
        int nFnt = 0;
        for(int i = 0; i<fnMax; i++){
            if(checkBoxes[i].isChecked()){
                nFnt++;
            }
        }
        if(nFnt==0){
            M.Ctoast("ﾌｫﾝﾄを選択してください。");
        } else if(nFnt>2){
            M.Ctoast("一度に2ﾌｫﾝﾄ以上は\nﾀﾞｳﾝﾛｰﾄﾞ出来ません。");
        } else {
            prgDlg = new ProgressDialog(this);
            prgDlg.setTitle("ダウンロード中");
            prgDlg.setIndeterminate(false);
            prgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prgDlg.show();
            new Thread(new Runnable() {
                public void run() {
                    int ok = 0;
                    for (int i = 0; i < fnMax; i++) {
                        if (checkBoxes[i].isChecked()) {     //ﾁｪｯｸﾎﾞｯｸｽ
                            // what = i tells the handler which file name to put in the dialog
                            // title.
                            handler.sendEmptyMessage(i);
                            String wFile = fpath + fnms[i];
                            // A remote name that resolves outside fpath, such as "../x.zip", is
                            // skipped and not written.
                            if (!isInFolder(fpath, wFile)) {
                                C.l(wFile + "\nDWL失敗");
                                continue;
                            }
                            FileOutputStream oStream = null;
                            try {
                                C.l(wFile);
                                oStream = new FileOutputStream(wFile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            boolean done = false;
                            try {
                                // Uses the connection left open by getFontList, so names are
                                // relative to the folder it changed into.
                                done = ftp.retrieveFile(fnms[i], oStream);    //dwl実行
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    oStream.close();
                                } catch (Exception e) {
                                }
                            }
                            // A failed transfer deletes the partial file, so the length check
                            // below sees 0 and does not count it.
                            if (!done)
                                new File(wFile).delete();
                            try {
                                File w = new File(wFile);
                                // A non-empty file counts as downloaded, is unpacked into fpath,
                                // and the archive is then removed; any exception here skips the
                                // rest of this file silently.
                                if (w.length() > 0) {
                                    ok++;
                                    UnZip.unzipAll(activity, wFile, fpath);
                                    G.zipMsg = "";
                                    w.delete();
                                } else {
                                    C.l(wFile + "\nDWL失敗");
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    // -1 is sent after every checked entry has been tried. It closes the dialog
                    // and the activity; arg1 counts the fonts that were downloaded.
                    handler.sendMessage(handler.obtainMessage(-1, ok, 0));
                }
            }).start();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so a sibling such as "/sd/fontsX/a.zip" does not match base "/sd/fonts".
     */
    private static boolean isInFolder(String base, String path) {
        try {
            String b = new File(base).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(b);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Disconnects the shared client if one was created, logs any error, and finishes; the back key
     * and the final handler message both come here.
     */
    public void Close(View v) {
        if(ftp!=null)
            try {
                ftp.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        finish();
    }
    @Override
    public void onBackPressed(){
        // Backキー処置
        Close(null);
    }

    private Handler handler;
    {
        // Created in an instance initializer, so the handler binds to the looper of the thread
        // that constructs the activity, normally the main thread, and handleMessage may touch the
        // dialog.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                prgDlg.setMessage("ダウンロード中：01234567");
                int ma = msg.what;
                if(ma==-1){
                    prgDlg.dismiss();
                    Intent data = new Intent();
                    // arg1 carries the ok count, so the caller gets RESULT_OK when at least one
                    // font was downloaded.
                    setResult(msg.arg1 > 0 ? RESULT_OK : RESULT_CANCELED, data);
                    Close(null);
                } else {
                    prgDlg.setTitle(fnms[ma] + "\nﾀﾞｳﾝﾛｰﾄﾞ中");
                }
            }
        };
    }

}
