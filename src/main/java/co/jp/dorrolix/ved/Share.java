/*
 * Finds SMB hosts and checks a login before handing back a share URL. ipStart shows a progress
 * dialog and runs ipSearch on a worker thread. ipSearch pings addresses, stores the ones that
 * answer in the static ipad/ipCnt arrays, and reports progress and completion to the static
 * handler; smbSet then shows one radio button per found address. Picking a button, or typing an
 * address and pressing the test button, runs smbChk, which builds smbFile and lists its root;
 * okflg lets OK record the URL in history and return it only after such a listing succeeds. Log
 * lets an earlier history entry refill the address, ID and password fields so they can be tested
 * again.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Calendar;

import jcifs.smb.SmbFile;

/**
 * Lets the user find an SMB host on G.scanPfx+n.x (192.168.n.x by default), test a login, and return the share URL under
 * "URL". Each successful connect is also added to the G.Shdt/G.Shlg history.
 */
public class Share extends Activity implements View.OnClickListener {
    Button btok, ipst, log;
    static EditText ide, pae;
    static EditText[] ipe = new EditText[4];
    static TextView titl, inf;
    Editable id, pas;
    /**
     * Counts failed connection tests since the last radio-button pick; onClick resets it, and the
     * count is shown from the second failure on.
     */
    static int tstCnt;
    final static String cTest = "接続ﾃｽﾄ";

    /**
     * ipMax caps both the stored addresses and the radio buttons created in onCreate, so every
     * found index has a button.
     */
    static int ipCnt, ipMax = 50;
    static String[] ipad = new String[ipMax];
    static RadioButton[] rb = new RadioButton[ipMax];
    /**
     * ipVal is how many third-octet segments ipSearch walks (0 to 8 by default); maxv is set from
     * it as the progress maximum, 255 per segment.
     */
    static int ipVal = 9, maxv;
    /**
     * cancel is written by the dialog button on the UI thread and polled by the search thread;
     * okflg means smbChk last succeeded, which switches OK from retesting to saving.
     */
    static boolean cancel, okflg;
    static ProgressDialog prgDlg;

    /**
     * Receives the search thread's messages: a what of 0 or more is the progress position n*255+i,
     * and -1 marks the end of the search.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what > -1) {
                // Percent is position*100/maxv; with ipVal 9, maxv is 2295, so position 520
                // (segment 2, host 10) shows 22%.
                prgDlg.setMessage("発見数: " + ipCnt + " ip   " + msg.what * 100 / maxv + "%完了");
                prgDlg.setProgress(msg.what);
                return;
            }
            // Buttons are filled only when at least one host answered; otherwise the user is told
            // to enter an address by hand.
            if (ipCnt > 0)
                smbSet();
            else
                inf.setText("IP検索に失敗しました。\n手動でIP入力してください。");
            prgDlg.dismiss();
        }
    };

    /**
     * Set by smbChk and read by OK, which saves it only after smbChk succeeded, as okflg ensures.
     */
    static SmbFile smbFile;
    String ip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);

        btok = (Button) findViewById(R.id.OK);
        ipst = (Button) findViewById(R.id.ipStart);
        log = (Button) findViewById(R.id.Log);
        titl = (TextView) findViewById(R.id.Titl);
        inf = (TextView) findViewById(R.id.Inf);
        // Address boxes are found by the resource names Ip0 to Ip3 in package G.pack, in octet
        // order.
        for (int n = 0; n < 4; n++) {
            int rdid = getResources().getIdentifier("Ip" + n, "id", G.pack);
            ipe[n] = (EditText) findViewById(rdid);
        }
        ide = (EditText) findViewById(R.id.Id);
        pae = (EditText) findViewById(R.id.Pas);

        RadioGroup rg = (RadioGroup) findViewById(R.id.RG);
        // All ipMax buttons are created hidden now; smbSet later labels and shows the first ipCnt
        // of them.
        for (int i = 0; i < ipMax; i++) {
            rb[i] = new RadioButton(this, null, R.attr.RadioButtonStyle);
            rb[i].setOnClickListener(this);
            rb[i].setTextSize(15.0f);
            rb[i].setVisibility(View.GONE);
            rg.addView(rb[i]);
        }

        boolean wiFiAvailable = false;
        titl.setText("共有フォルダ設定");
        // Only whether Wi-Fi is switched on is checked; if reading it fails, the value stays false
        // and the warning is shown.
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wiFiAvailable = wm.isWifiEnabled();
        } catch (Exception e) {
        }
        String s = wiFiAvailable ? "" : "Wi-Fi接続が無効です。接続を確認してください。\n\n";
        inf.setText(s + "「ip検索」か「接続履歴」を押してください。\n");

        // Prefills the four boxes with a default address.
        ipDsp("192.168.0.1");

        // Each box passes its own index so ipFocus can check that box when it loses focus.
        ipe[0].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                ipFocus(0, focused);
            }
        });
        ipe[1].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                ipFocus(1, focused);
            }
        });
        ipe[2].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                ipFocus(2, focused);
            }
        });
        ipe[3].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                ipFocus(3, focused);
            }
        });
    }

    /**
     * Blocks other input with a non-cancelable dialog whose only button sets cancel, then starts
     * ipSearch on a new thread; the handler dismisses the dialog when the search ends.
     */
    public void ipStart(View view) //手動のIP検索
    {
        inf.setText("共有ﾌｫﾙﾀﾞ一覧作成中！\n暫くお待ちください。");
        prgDlg = new ProgressDialog(this);
        prgDlg.setTitle("共有ﾌｫﾙﾀﾞ検索中…");
        prgDlg.setMessage("検索カウント");
        prgDlg.setIndeterminate(false);
        prgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // One progress step per host address, 255 per segment.
        maxv = 255 * ipVal;
        prgDlg.setMax(maxv);
        prgDlg.incrementProgressBy(0);
        prgDlg.setCancelable(false);
        prgDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "検索中止！", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel = true;
            }
        });
        prgDlg.show();

        // Cleared before the thread starts so an earlier cancel does not stop the new search.
        cancel = false;
        final Thread th = new Thread(new Runnable() {
            public void run() {
                ipSearch();
            }
        });
        th.start();
    }

    /**
     * Walks G.scanPfx+n.i for each segment n and each host i from 1, storing every address that
     * answers one ping.
     */
    void ipSearch() {
        ipCnt = 0;
        int pingmax = 5; //ping間引き回数

        for (int n = 0; n < ipVal; n++) //セグ
        {
            // A segment is abandoned after pingmax misses in a row: pcnt counts misses and resets
            // on each answer. If .1 and .2 answer and .3 to .7 do not, .8 trips ++pcnt > 5 and the
            // segment ends; if nothing answers, only .1 to .5 are pinged.
            int cntmax = pingmax, pcnt = 0;
            for (int i = 1; i < 256; i++) {
                if (++pcnt > cntmax) break;
                String s = G.scanPfx + n + "." + i;
                C.l("ip検索中: " + s);
                if (ping(0, s)) {
                    // cancel and a full list are checked only here, after an answer, and again
                    // after each segment, so a cancel takes effect at the next answer or segment
                    // end. Once ipMax addresses are held, the answering address is not stored.
                    if (ipCnt >= ipMax || cancel) break;
                    ipad[ipCnt++] = s;
                    pcnt = 0;
                }
                // Uses the same position scale as maxv; no progress is sent for hosts skipped
                // after the miss limit, so the bar jumps.
                int pos = n * 255 + i;
                handler.sendEmptyMessage(pos);
            } //1～255
            if (ipCnt >= ipMax || cancel) break;
        }
        // Sent even after cancel, so the handler fills buttons from whatever was found and
        // dismisses the dialog.
        handler.sendEmptyMessage(-1);
    }

    /**
     * Runs from the handler, so StrictMode is relaxed to allow the reverse lookup below on that
     * thread.
     */
    static void smbSet() {
        if (Build.VERSION.SDK_INT >= 11) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        for (int i = 0; i < ipCnt; i++) {
            String hn = "no-name";
            try {
                // The host name is only logged; each button shows the IP, which onClick reads back
                // through ipad.
                InetAddress host = InetAddress.getByName(ipad[i]);
                hn = host.getHostName();
            } catch (Exception e) {
            }
            C.l(i + " " + hn);
            rb[i].setText(ipad[i]);
            rb[i].setVisibility(View.VISIBLE);
        }
        inf.setText("共有ﾌｫﾙﾀﾞIPｱﾄﾞﾚｽを選択してください。");
    }

    @Override
    public void onClick(View v) { //RadioGroup選択時
        ipst.setVisibility(View.GONE);
        log.setVisibility(View.GONE);
        inf.setText("");
        okflg = false;
        tstCnt = 0;
        btok.setVisibility(View.GONE);
        int cno = 0;
        for (int i = 0; i < ipCnt; i++) {
            if (rb[i].isChecked()) {
                cno = i;
                break;
            }
        }
        ipDsp(ipad[cno]);
        // On success the button becomes the connect button and okflg lets OK save.
        if (smbChk()) {
            btok.setVisibility(View.VISIBLE);
            btok.setText("接 続");
            okflg = true;
        }
    }

    /**
     * With okflg set, saves and returns the tested URL; otherwise runs smbChk again as a test.
     */
    public void OK(View view) {
        if (okflg) {
            // History lives in parallel arrays, oldest at index 0 and newest at Shcnt-1; a
            // matching URL is removed by shifting later entries down, so the reconnect lands at
            // the end.
            if (G.Shcnt > 0) //接続履歴に同じものがあれば削除
            {
                int no = -1;
                for (int i = 0; i < G.Shcnt; i++) {
                    if (smbFile.toString().equals(G.Shlg[i])) {
                        no = i;
                        break;
                    }
                }
                if (no > -1) //接続履歴から削除
                {
                    G.Shcnt--;
                    for (int i = no; i < G.Shcnt; i++) {
                        G.Shdt[i] = G.Shdt[i + 1];
                        G.Shlg[i] = G.Shlg[i + 1];
                    }
                }
            }
            // Keeps at most 20 entries: with Shcnt 20, entries 1 to 19 move to 0 to 18, dropping
            // the oldest, and the new entry becomes index 19, bringing Shcnt back to 20.
            if (G.Shcnt >= 20) //20個以下にする
            {
                for (int i = 1; i < 20; i++) {
                    G.Shdt[i - 1] = G.Shdt[i];
                    G.Shlg[i - 1] = G.Shlg[i];
                }
                G.Shcnt = 19;
            }
            Time lt = new Time();
            lt.setToNow();
            Calendar calendarNow = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one indexes wd starting from
            // Sunday.
            int youbi = calendarNow.get(Calendar.DAY_OF_WEEK) - 1;
            String[] wd = {"日", "月", "火", "水", "木", "金", "土"};
            // The stamp is month/day(weekday) hour:minute with two-digit minutes; Time months
            // start at 0, hence the +1.
            String dt = String.format("%d/%d(%s) %d:%02d", lt.month + 1, lt.monthDay, wd[youbi], lt.hour, lt.minute);
            G.Shdt[G.Shcnt] = dt;
            G.Shlg[G.Shcnt] = smbFile.toString();
            G.Shcnt++;
            Intent i = new Intent();
            // The caller receives the URL string under the key URL.
            i.putExtra("URL", smbFile + "");
            setResult(RESULT_OK, i);
            Close(null);
        } else {
            // Without a successful test, the same button tests again; each failure shows a toast
            // and, from the second one on, appends the attempt count to the text smbChk left in
            // inf.
            if (smbChk()) {
                btok.setVisibility(View.VISIBLE);
                btok.setText("接 続");
                okflg = true;
            } else {
                String str = (String) inf.getText();
                tstCnt++;
                C.l("試行失敗 " + tstCnt);
                M.Ctoast("接続失敗しました。");
                if (tstCnt > 1) str += "試行: " + tstCnt;
                inf.setText(str);
            }
            return;
        }
    }

    /**
     * Opens CmLog in mode 2 with LOG_REQUEST; the chosen row comes back in onActivityResult.
     */
    public void Log(View view) {
        if (G.Shcnt > 0) {
            Intent in = new Intent();
            in.setClassName(G.pack, G.pack + ".CmLog");
            in.putExtra("Mode", 2);
            startActivityForResult(in, co.jp.dorrolix.ved.R.integer.LOG_REQUEST);
        } else {
            M.Ctoast("接続履歴は在りません。");
        }
    }

    /**
     * Returns true only after the share root can be listed; it also leaves smbFile set and inf
     * holding either the listing or an error.
     */
    boolean smbChk() {
        ip = ipGet();
        id = ide.getText();
        pas = pae.getText();
        // Anything under 8 characters is rejected, including the "..." that four empty boxes
        // produce.
        if (ip.length() < 8) {
            M.Ctoast("IPｱﾄﾞﾚｽ不正です。");
            return false; //不正
        }
        // Writes the joined address back into the boxes through ipDsp.
        ipDsp(ip);
        smbFile = null;
        try {
            // ID and password are escaped, so @ / : in them stay part of the user info.
            smbFile = new SmbFile("smb://" + Uri.encode(id.toString()) + ":" + Uri.encode(pas.toString()) + "@" + ip + "/");
        } catch (Exception e) {
            inf.setText("このｱﾄﾞﾚｽは使えません。");
            return false; //接続不可
        }

        // ログには資格情報を含めない
        C.l("" + ip);
        // Listing the root proves that the address and credentials work; at most the first 10
        // entries are shown, numbered from 1, with non-file entries prefixed.
        try {
            SmbFile[] sf = smbFile.listFiles();
            int sflen = sf.length;
            if (sflen > 10) sflen = 10;
            C.l("" + sflen + " " + ip);
            String s = "";
            String rf;
            for (int n = 0; n < sflen; n++) {
                rf = sf[n].getName();
                if (!sf[n].isFile()) rf = "FOLD：" + rf;
                s += (n + 1) + " " + rf + "\n";
            }
            // Drops the trailing newline; with zero entries s is empty, substring throws, and the
            // catch below reports the address as unusable.
            s = s.substring(0, s.length() - 1);
            inf.setText(s);
            return true;
        } catch (Exception e) {
            C.l("" + e);
            // An exception text mentioning password selects the credentials prompt; every other
            // failure gets the general message.
            if (("" + e).indexOf("password") > -1) inf.setText("ﾕｰｻﾞIDとﾊﾟｽﾜｰﾄﾞが必要です。");
            else inf.setText("このｱﾄﾞﾚｽは使えません。");
            // Leaves the test button visible so the user can correct the fields and retry.
            btok.setVisibility(View.VISIBLE);
            btok.setText("接続ﾃｽﾄ");
            return false; //接続不可
        }
    }

    public void Close(View view)  //終了
    {
        finish();
    }

    public void Help(View view)  //ヘルプ
    {
        Intent in = new Intent();
        in.setClassName(G.pack, G.pack + ".Help");
        in.putExtra("ClassName", getClass().getName());
        startActivity(in);
    }

    /**
     * mod 0 sends one ping with a one-second deadline and returns whether it exited with 0; any
     * other mod runs nbtstat -R and returns true.
     */
    public static boolean ping(int mod, String ip)  //mod=0:ping 1:nbtstat -R
    {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            if (mod == 0)
                process = runtime.exec("ping -c 1 -w 1 " + ip);
            else {
                process = runtime.exec("nbtstat -R");
            }
            process.waitFor();
        } catch (Exception e) {
            C.l(ip + " エラー！");
        }
        // If exec failed there is no process: ping mode reports no answer, while the other mode
        // still reports true.
        if (process == null) return mod != 0;
        try {
            if (mod == 0) {
                if (process.exitValue() == 0) {
                    // Only the first output line is read, for the log.
                    BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String s = "";
                    try {
                        s = bufferedreader.readLine();
                    } catch (IOException e) {
                    }
                    C.l(s);
                    return true;
                }
                return false;
            } else return true;
        } finally {
            // Runs on every return after the process exists, closing its streams and destroying
            // it.
            releaseProcess(process);
        }
    }

    private static void releaseProcess(Process p) {
        try { p.getInputStream().close(); } catch (IOException e) { }
        try { p.getErrorStream().close(); } catch (IOException e) { }
        try { p.getOutputStream().close(); } catch (IOException e) { }
        p.destroy();
    }

    /**
     * Gaining focus switches to manual entry: the test button is shown, search and history are
     * hidden, and okflg is cleared so a changed address must be tested again.
     */
    void ipFocus(int pos, boolean ef) {
        if (ef) {
            btok.setVisibility(View.VISIBLE);
            btok.setText("接続ﾃｽﾄ");
            ipst.setVisibility(View.GONE);
            log.setVisibility(View.GONE);
            okflg = false;
        } else {
            // When focus leaves an empty box, only a toast appears and the test button is left as
            // it was.
            if (ipe[pos].getText().length() > 0) {
                btok.setVisibility(View.VISIBLE);
                btok.setText("接続ﾃｽﾄ");
                okflg = false;
            } else {
                M.Ctoast("IPｱﾄﾞﾚｽを入力してください。");
            }
        }
    }

    void ipDsp(String ip) {
        int ist = 0, az = 0;
        for (int n = 0; n < 4; n++) {
            az = ip.substring(ist).indexOf('.');
            String s;
            if (az > -1) s = ip.substring(ist, (ist + az));
            else s = ip.substring(ist);
            ipe[n].setText(s);
            C.l(ist + " " + az + " " + s);
            ist += (az + 1);
        }
    }

    /**
     * Joins the boxes with three dots whatever they hold, so smbChk's length check always sees at
     * least three characters.
     */
    String ipGet() {
        String ip = "";
        for (int n = 0; n < 4; n++) {
            ip += ipe[n].getText();
            if (n < 3) ip += ".";
        }
        return ip;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);
        // Pos counts rows from the newest, so with Shcnt 5, Pos 0 maps to index 4.
        if (request == co.jp.dorrolix.ved.R.integer.LOG_REQUEST) {
            if (result == RESULT_OK) {
                int pos = data.getIntExtra("Pos", 0);
                int pno = G.Shcnt - pos - 1;
                String ss = G.Shlg[pno];
                int asaa = ss.indexOf('@');
                int slsl = ss.lastIndexOf('/');
                if (slsl < 0) slsl = ss.length();
                String ips = ss.substring(asaa + 1, slsl);
                ipDsp(ips);
                int slsl1 = ss.indexOf("//");
                int cocd = ss.lastIndexOf(':');
                if (slsl1 > -1) ide.setText(Uri.decode(ss.substring(slsl1 + 2, cocd)));
                pae.setText(Uri.decode(ss.substring(cocd + 1, asaa)));
                btok.setText("接続ﾃｽﾄ");
                btok.setVisibility(View.VISIBLE);
                ipst.setVisibility(View.GONE);
                inf.setText("「接続ﾃｽﾄ」ﾎﾞﾀﾝで有効判定してください。");
                // A restored entry must pass a fresh test before OK will save it.
                okflg = false;
            } else {
                // When the selection is cancelled, the title shows the history count.
                titl.setText("履歴未選択 " + G.Shcnt);
            }
        }
    }//onActivityResult
}
