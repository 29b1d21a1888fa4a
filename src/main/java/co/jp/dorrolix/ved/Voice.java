/*
 * Runs continuous speech dictation into an on-screen text field. After most results or no-match
 * errors the listener starts a fresh recognizer, so dictation keeps going without a tap. The top
 * recognition result goes through dictionary substitution and is then inserted at the caret `edpt`
 * in the shared buffer `G.vbf`, or it acts as a caret, delete or undo command. Up to five
 * alternatives appear in a candidate panel; a tap or a spoken digit replaces or removes the last
 * insertion `sVal`. A row of key views and a pop-up menu also edit the same buffer, and every edit
 * path writes `G.vbf` back to `edTx` and restores the caret. Media volume is muted while the
 * screen is in use and restored in `onStop` and `onDestroy`.
 */
package co.jp.dorrolix.ved;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class Voice extends Activity implements View.OnClickListener {
    public static EditText edTx;
    private static ScrollView scrl;
    /**
     * Layout params of the scroll view; only the bottom margin is changed, to make room for the
     * candidate panel, and `scrlMrg` keeps the margin from the layout.
     */
    private static ViewGroup.MarginLayoutParams mlp;
    private static int scrlMrg;
    private static FrameLayout CanFl, MenFl;
    private static LinearLayout full, keyboad;
    /**
     * True while the system soft keyboard is used instead of the key row; the user may then type
     * directly, so `onResults` re-reads the buffer and caret from `edTx` first.
     */
    private static boolean keyHide;
    /**
     * Last seen height of the root layout; it starts at 10000, so the first layout pass is never
     * taken as growth.
     */
    private static int fullH;
    /**
     * Five candidate views and their texts; slot 0 also becomes `sVal` for a new result.
     */
    private static TextView[] candi = new TextView[5];
    private static String[] candiS = new String[5];
    private static int blkId;
    private static TextView titl, cnt;
    /**
     * Text last inserted by recognition or by choosing a candidate; corrections assume it ends
     * right before `edpt`, and it is emptied after a command so a later removal deletes nothing.
     */
    private static String sVal;
    private static final int phsMax = 10;
    /**
     * Undo history of spoken insertions: `phrase[0][i]` is the caret position after insertion i
     * and `phrase[1][i]` its length, holding the newest `phsMax` entries.
     */
    private static int[][] phrase = new int[2][phsMax];
    /**
     * `edpt` is the caret index in `G.vbf`; `phsCnt` counts the history entries; `flTmOut` counts
     * `BlinkTimer` ticks (about one second each) before the candidate panel hides, and -1 disables
     * this; `CanVisib` is the panel visibility last acted on.
     */
    private static int edpt, phsCnt, flTmOut, CanVisib;
    static BlinkTimer bkt;
    private static Activity ac;
    private static String Version;

    /**
     * Pairs of label and action for the views `Key0` onward, matched by position, so the order
     * must follow those ids. An empty action means the label itself is inserted; an entry with
     * both parts empty does nothing.
     */
    public static String key[][] = {
            {"、",""}, {"。",""}, {"「」",""}, {"『』",""}, {"（）",""}, {"［］",""}, {"？",""}, {"！",""}, {"‐",""}, {"♯",""},
            {"BS","\b"}, {"改行","\n"}, {"SP"," "}, {"￩", "←"}, {"￫", "→",}, {"","",}, {"","",}, {"","",}, {"終了", "close"}, {"","",}, {"IME", "ime"}, {"ﾒﾆｭｰ", "menu"},
    };
    private final int REQUEST_PERMISSION = 1000;
    private static final int blCol = 0xFFAA0000;
    private static AudioManager mAudioManager;
    private static int mStreamVolume;

    /**
     * Static, so `onStop` and `onDestroy` can release whatever recognizer is current; a new one is
     * created for each listening round.
     */
    private static SpeechRecognizer mRecognizer;
    /**
     * Only `onError` and `onResults` act; each ends by starting the next round, except an error
     * other than no-match or timeout and the trial-limit stop.
     */
    private RecognitionListener mRecognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle bundle) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float v) {
        }

        @Override
        public void onBufferReceived(byte[] bytes) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            switch (error) {
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    // Other errors start no new round, so dictation pauses until `onRestart` or a
                    // dialog answer starts it again.
                    startSpeechRecognition();   // 連続入力の受付のために、結果NGなら次を起動。
                    break;
                default:
                    C.l("Recognition Error: " + error);
                    break;
            }
        }

        // Chained blink of the chosen candidate: transparent (colour 0) for 200 ms, red for 400
        // ms, transparent for 200 ms and red for 400 ms, then black. The last step leaves only the
        // numbers "1. " to "5. " on the labels, while `candiS` keeps the texts.
        private final Runnable delayFunc = new Runnable() {
            @Override
            public void run() {
                candi[blkId].setTextColor(0);
                new Handler().postDelayed(delayFunc1, 200);
            }
        };
        private final Runnable delayFunc1 = new Runnable() {
            @Override
            public void run() {
                candi[blkId].setTextColor(blCol);
                new Handler().postDelayed(delayFunc2, 400);
            }
        };
        private final Runnable delayFunc2 = new Runnable() {
            @Override
            public void run() {
                candi[blkId].setTextColor(0);
                new Handler().postDelayed(delayFunc3, 200);
            }
        };
        private final Runnable delayFunc3 = new Runnable() {
            @Override
            public void run() {
                candi[blkId].setTextColor(blCol);
                new Handler().postDelayed(delayFunc4, 400);
            }
        };
        private final Runnable delayFunc4 = new Runnable() {
            @Override
            public void run() {
                candi[blkId].setTextColor(0xFF000000);
                for (int i=0; i<5; i++)
                    candi[i].setText((i+1) + ". ");
            }
        };

        // Two paths. If the panel is open and a result begins with a digit, the result is a
        // correction command. Otherwise the top result is processed and inserted, and the panel is
        // refilled with the alternatives. Both paths start the next round.
        @Override
        public void onResults(Bundle bundle) {
            ArrayList<String> result = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            // In trial mode the 31st result (count already 30) shows the message and returns
            // without restarting recognition.
            if (!G.free && G.inpCnt > 29) {
                M.mesgDB(ac, "試用中の入力制限回数 30 に達しました。\n入力文書は次回起動時に再表示されます。お手数ですが、再起動してご試用ください。\n\nこの制限は最初の画面の「制限解除Key購入」ﾎﾞﾀﾝで、解除されます。\n\n");
                return;
            }
            C.l((++G.inpCnt) + "");
            // The soft keyboard may have changed the text and caret, so both are re-read from
            // `edTx` before editing.
            if (keyHide) {
                G.vbf = new StringBuffer(edTx.getText().toString());
                edpt = Math.max(0, edTx.getSelectionStart());
            }

            boolean cmd = false;
            // Correction mode only applies when the panel is open and `G.atSel` is false.
            if (!G.atSel && CanFl.getVisibility() == View.VISIBLE) {   // 候補リストが展開＆修正指令でなければ
                // Relies on `Candi0` to `Candi4` being consecutive ids; the views are looked up
                // again here.
                int id = R.id.Candi0;
                int cnt = 0;
                while (id <= R.id.Candi4) {
                    candi[cnt] = (TextView)ac.findViewById(id);
                    cnt++;
                    id++;
                }
                int rnt = result.size();
                String s, nu = "";
                // Takes the first result, in recognizer order, that starts with a digit 0 to 6 and
                // is at most 5 characters long. For example, "2番" gives "2"; only the first
                // character is tested, so "10" gives "1".
                for (int i=0; i<rnt; i++) {
                    s = result.get(i);
                    for (int j=0; j<7; j++) {
                        String n = Integer.toString(j);
                        if (s.startsWith(n) && s.length() <= 5) {
                            nu = n;
                            break;
                        }
                    }
                    if (nu.length() > 0)
                        break;
                }
                if (nu.length() > 0) {      // 修正操作なら
                    C.l(rnt + " " + nu);
                    // An exception here skips the correction and falls through to normal
                    // insertion, because `cmd` is still false.
                    try {
                        int n = Integer.parseInt(nu);
                        if (n >= 0 && n <= 6) {
                            // For 1 to 5, the last insertion (sVal, assumed to end at the caret)
                            // is replaced by candidate n. For 6 it is only removed. For 0 nothing
                            // is edited. For 0 and 6 candidate 1 blinks.
                            if (n > 0) {
                                // The old insertion is removed only when the caret is far enough
                                // from the start. For example, `sVal` "今日は" and `edpt` 10 delete
                                // 7..10 and leave `edpt` 7; spoken "2" then inserts `candiS[1]` at
                                // 7.
                                if (edpt >= sVal.length()) {
                                    int len = sVal.length();
                                    C.l(len + " " + sVal);
                                    G.vbf.delete(edpt - len, edpt);
                                    edpt -= len;
                                }
                                if (n < 6) {
                                    n--;
                                    sVal = candiS[n];
                                    G.vbf.insert(edpt, sVal);
                                    edpt += sVal.length();
                                }
                                edTx.setText(G.vbf);
                                edTx.setSelection(edpt);
                            }
                            // For 1 to 5, `n` was already made 0-based, so the chosen slot blinks;
                            // for 0 and 6, slot 0 blinks.
                            blkId = n < 6 ? n : 0;
                            new Handler().postDelayed(delayFunc, 700);
                            cmd = true;
                            startSpeechRecognition();   // 連続入力の受付のために、結果NGなら次を起動。
                            return;
                        }
                    } catch (Exception e) {}
                }
            }

            if (!cmd) {
                CanFl.setVisibility(View.VISIBLE);

                // Restarts the auto-hide countdown each time new candidates are shown.
                flTmOut = G.tout;
                // Chars per candidate line: the panel width, or the display width before layout,
                // halved in landscape, divided by the font size; 1080 / 54 gives 20. Longer texts
                // are wrapped in `<small>`.
                int dw = CanFl.getWidth() > 0 ? CanFl.getWidth() : G.dspW;
                dw /= (G.Vert ? 1 : 2);
                int cn = dw / G.efsz;
                C.l(dw + "/" + G.efsz + "=" + cn);
                int j, i, k;
                for (j = 0; j < candi.length; j++) {
                    i = j;
                    if (i < result.size()) {
                        String s = result.get(j);
                        i = result.get(j).lastIndexOf('。');
                        k = result.get(j).length();
                        C.l(j + "：" + i + "/" + k + "：" + s);
                        // A '。' is stripped only as the last char: "こんにちは。" becomes "こんにちは", while
                        // an inner '。' stays. Slots beyond the result count get "" and keep their
                        // old colour.
                        if (i > -1 && i == k - 1) {
                            candiS[j] = s.substring(0, i);
                        } else {
                            candiS[j] = s;
                        }
                        candi[j].setTextColor(0xFF000000);
                    } else {
                        candiS[j] = "";
                    }
                    // Unit 0 is pixels, the unit used for `edTx`, so candidates are 0.9 times the
                    // editor font.
                    candi[j].setTextSize(0, G.efsz * 0.9f);
                    String pl = candiS[j].length() > cn ? "<small>" : "";
                    String dsp = (j + 1) + ". " + pl + candiS[j];
                    candi[j].setText(Html.fromHtml(dsp));
                }
                sVal = candiS[0];
                // This exact phrase becomes "改行" before the dictionary lookup.
                if (sVal.equals("海様"))
                    sVal = "改行";
                // Linear scan of the conversion dictionary; the first exact match is replaced by
                // its output. The ￥ escapes turn into control chars, and the switch below reads
                // those as commands: ￥b delete, ￥h caret to start, ￥e caret to end, ￥f undo; ￥n is
                // a newline and ￥s a full-width space.
                int ct = (G.DicCnt > 0) ? 0 : 9999;  // 辞書がなければ照合をスキップ
                while (ct < G.DicCnt) {
                    if (sVal.equals(G.DicTalk[ct])) {   // 変換辞書適用
                        sVal = G.DicInp[ct];
                        sVal = sVal.replace("￥f", "\\");
                        sVal = sVal.replace("￥h", "\t");
                        sVal = sVal.replace("￥e", "\f");
                        sVal = sVal.replace("￥b", "\b");
                        sVal = sVal.replace("￥n", "\n");
                        sVal = sVal.replace("￥s", "　");
                        C.s(sVal, sVal.length());
                        break;
                    }
                    ct++;
                }
                int len = G.vbf.length();
                // The first char picks the action. A backspace deletes as many chars before the
                // caret as `sVal` has: "\b\b\b" deletes three, capped at `edpt`, and clears the
                // undo history.
                if (sVal.length() > 0) switch (sVal.charAt(0)) {
                    case '\b':
                        int delLen = sVal.length();
                        if (delLen > edpt)
                            delLen = edpt;
                        G.vbf.delete(edpt - delLen, edpt);
                        edpt -= delLen;
                        phsCnt = 0;
                        break;
                    case '\t':
                        edpt = 0;
                        break;
                    case '\f':
                        edpt = len;
                        break;
                    case '\\':     // 直前に入力した語句を削除
                        // Undo removes the newest recorded phrase: end 12, length 4 deletes 8..12
                        // and puts the caret at 8. If that start is beyond the current buffer
                        // length, only the toast is shown.
                        if (phsCnt > 0) {
                            phsCnt--;
                            C.l(len + " " + phsCnt + " --- ﾎﾟｲﾝﾄ･長さ --- " + phrase[0][phsCnt] + " " + phrase[1][phsCnt]);
                            if (phrase[0][phsCnt] - phrase[1][phsCnt] > len) { M.Ctoast("削除出来る語句は在りません。"); break; }
                            G.vbf.delete(phrase[0][phsCnt] - phrase[1][phsCnt], phrase[0][phsCnt]);
                            edpt = phrase[0][phsCnt] - phrase[1][phsCnt];
                        } else {
                            M.Ctoast("削除出来る語句は在りません。");
                        }
                        break;
                    default:
                        // Applies only when the whole insertion is exactly that one char.
                        if ((G.atCr0 && sVal.equals("」")) || (G.atCr1 && sVal.equals("。"))) // 」と。の後に改行を付加
                            sVal += "\n";
                        G.vbf.insert(edpt, sVal);
                        C.l(edpt + " " + sVal);
                        len = sVal.length();
                        edpt += len;                            // カーソルキャレットの位置を更新
                        // With 10 entries stored, both arrays shift left by one, dropping the
                        // oldest, so the new entry goes into slot 9.
                        if (phsCnt >= phsMax) {
                            phsCnt--;
                            C.l("---- 語句入力 ---- " + phsCnt + " " + phsMax);
                            System.arraycopy(phrase[0], 1, phrase[0], 0, phsCnt);
                            System.arraycopy(phrase[1], 1, phrase[1], 0, phsCnt);
                        }
                        phrase[0][phsCnt] = edpt;
                        phrase[1][phsCnt] = len;
                        phsCnt++;
                        C.l("---- 語句入力 ---- " + phsCnt + " " + len);
                        break;
                }
                // After a command, the control chars are not in the text, so `sVal` is emptied and
                // a later candidate swap or cancel removes nothing.
                if (sVal.length() > 0 && "\b\t\f\\".indexOf(sVal.charAt(0)) >= 0)
                    sVal = "";
                edTx.setText(G.vbf);
                edTx.setSelection(edpt);
            }
            startSpeechRecognition();   // 連続入力の受付のために、結果NGなら次を起動。
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        C.l(getString(R.string.app_name) + " Start! ----------------------");

        // One-time setup when no retained instance is returned: activity reference,
        // keep-screen-on, version string and undo history.
        if (getLastNonConfigurationInstance() == null) {
            ac = this;
            Window mWindow = getWindow();
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // 画面点灯維持

            int n = 0;
            String ver = "";
            PackageManager pm = getPackageManager();
            try {
                PackageInfo info = pm.getPackageInfo(ac.getPackageName(), PackageManager.GET_ACTIVITIES);
                ver = info.versionName;
                n = info.versionCode;
            } catch (Exception ignored) {}
            Version = "ver." + ver + " - " + n;
            phsCnt = 0;
        }
        setContentView(R.layout.voice);

        full = (LinearLayout)findViewById(R.id.Full);
        fullH = 10000;
        // While the soft keyboard is in use, a root height growing to within 100 px of the display
        // height means the keyboard closed: 2000 − 1950 = 50 counts. The key row then returns, and
        // the buffer and caret are read back from `edTx`.
        full.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int ch = full.getHeight();
                if (keyHide && ch > fullH) {
                    C.l(G.dspH + " " + fullH + "→" + ch);
                    if (G.dspH - ch < 100) {
                        keyboad.setVisibility(View.VISIBLE);
                        keyHide = false;
                        G.vbf = new StringBuffer(edTx.getText().toString());
                        edpt = Math.max(0, edTx.getSelectionStart());
                    }
                }
                fullH = ch;
            }
        });

        keyboad = (LinearLayout) findViewById(R.id.Keyboad);
        edTx = (EditText) findViewById(R.id.View);
        scrl = (ScrollView)findViewById(R.id.Scrl);
        titl = (TextView) findViewById(R.id.Titl);
        cnt = (TextView) findViewById(R.id.Cnt);

        if (G.typf != null)
            edTx.setTypeface(G.typf);

        edTx.setTextSize(TypedValue.COMPLEX_UNIT_PX, G.efsz);
        mlp = (ViewGroup.MarginLayoutParams)scrl.getLayoutParams();
        // The original margin, restored when the candidate panel hides.
        scrlMrg = mlp.bottomMargin;

        String ttl = getString(R.string.app_name) + " <small>連続音声入力 " + Version + "</small>";
        titl.setText(Html.fromHtml(ttl));

        VoiceDic.dicLoad(ac);

        // Key views are taken from consecutive ids starting at `Key0`, one per entry of `key`.
        int id = R.id.Key0;
        for (int i=0; i < key.length; i++) {
            TextView tv = (TextView)findViewById(id++);
            tv.setText(key[i][0]);
            tv.setOnClickListener(this);
        }

        // The editor starts from the shared buffer with the caret at its end.
        keyHide = false;
        edTx.setText(G.vbf);
        edpt = G.vbf.length();
        edTx.setSelection(edpt);

        // メディア音量を0にする（終了時、もとに戻す）
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The previous level is saved just above and restored in onStop and onDestroy.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        // No auto-hide until the first result sets a count.
        flTmOut = -1;
        // Effectively endless timer ticking once a second; it is cancelled in `onDestroy`.
        bkt = new BlinkTimer(Integer.MAX_VALUE, 1000);
        bkt.start();
    }

    /**
     * Runs on every focus change to refresh display size and orientation. The two panels are built
     * only while their static fields are null, that is, on first focus after creation, because
     * `onDestroy` nulls them.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Display dsp = ac.getWindowManager().getDefaultDisplay();
        Point pnt = new Point();
        dsp.getSize(pnt);
        G.dspW = pnt.x;
        G.dspH = pnt.y;
        G.Vert = G.dspW < G.dspH;

        if (CanFl == null) {
            CanFl = CanFlInit(this);
            CanFl.setVisibility(View.GONE);
            CanVisib = CanFl.getVisibility();
            CanFl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Acts only on a change of panel visibility. When the panel is shown, the bottom
                // margin becomes panel height − key row height − original margin (300 − 150 − 10 =
                // 140), so the text stays above the panel.
                int chv = CanFl.getVisibility();
                if (chv != CanVisib) {
                    int mgn = scrlMrg;
                    if (chv == View.VISIBLE) {
                        mgn = CanFl.getHeight() - keyboad.getHeight() - scrlMrg;
                    }
                    C.l(CanVisib + " → " + chv + " " + mgn);
                    mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mgn);
                    scrl.setLayoutParams(mlp);
                    CanVisib = chv;
                }
            }
            });
        }

        if (MenFl == null) {
            MenFl = MenuFlInit(this);
            MenFl.setVisibility(View.GONE);

            // Permission is checked only when the menu is first built. Without it, dialog 0 starts
            // the request chain in `onActivityResult`.
            boolean perm = checkPermission();
            C.l("Perm:" + perm);
            if (perm) {
                startSpeechRecognition();
                M.Ctoast((Build.VERSION.SDK_INT < 21) ? "Android5以前では、\n連続認識が出来ません。" : "話してください。\n認識中はｽﾘｰﾌﾟしません。");
            } else {
                M.yesDB(ac, 0, "初回のみ、ﾏｲｸ使用許可が必要です。\nｼｽﾃﾑの画面で「許可」をﾀｯﾌﾟしてください。");
            }
            C.l(edpt + "");
            edTx.setSelection(edpt);
        }
    }

    /**
     * The view id offset indexes `key`. The action is used, or the label when the action is empty;
     * a key with neither is ignored.
     */
    @Override
    public void onClick(View v) {
        int len = v.getId() - R.id.Key0;
        String ky;
        ky = key[len][1];
        if (ky.length() < 1) {
            ky = key[len][0];
            if (ky.length() < 1)
                return;
        }
        C.l(len + " " + ky);
        len = G.vbf.length();
        switch (ky) {
            case "\b":
                // One-char delete clears the undo history, because stored positions would no
                // longer match.
                if (edpt > 0) {
                    G.vbf.delete(edpt - 1, edpt);
                    edpt--;
                    phsCnt = 0;
                }
                break;
            case "→":
                if (edpt < len)
                    edpt++;
                break;
            case "←":
                if (edpt > 0)
                    edpt--;
                break;
            case "menu":
                // Falls through to the empty "set" case, so the menu toggle still redraws the text
                // below.
                MenFl.setVisibility( MenFl.getVisibility() == View.VISIBLE ?  View.GONE : View.VISIBLE);
            case "set":
                break;
            case "ime":
                // Switches to the system keyboard; the layout listener in `onCreate` brings the
                // key row back when that keyboard closes.
                keyboad.setVisibility(View.GONE);
                keyHide = true;
                setInputMethodEditor(true, ac, edTx);
                break;
            case "close":
                // Returns before the redraw, since the activity is ending.
                finish();
                return;
            default:
                // The caret advances by one even for two-char labels, so "「」" leaves the caret
                // between the brackets.
                G.vbf.insert(edpt, ky);
                edpt++;
                break;
        }
        edTx.setText(G.vbf);
        edTx.setSelection(edpt);
        // Any key other than "menu" also closes an open menu.
        if (!ky.equals("menu") && MenFl.getVisibility() == View.VISIBLE)
            MenFl.setVisibility(View.GONE);
    }

    /**
     * Labels for `Menu0` to `Menu7` in id order; the index matches the cases in `Menu`, and the
     * last one has no case, so it only closes the menu.
     */
    private static String mnTtl[] = {
            "ﾎﾞｰﾄﾞにｺﾋﾟｰ", "〃 から貼付", "共　有", "クリア", "変換辞書", "設　定", "ヘルプ", "閉じる"
    };
    /**
     * The index comes from the id offset from `Menu0`; every choice closes the menu afterwards.
     */
    public void Menu(View v) {
        Intent it = new Intent();
        int n = v.getId() - R.id.Menu0;
        ClipData clp;
        ClipboardManager clb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        switch (n) {
            case 0:      // コピー
                String clip = edTx.getText().toString();
                clp = ClipData.newPlainText("", clip);
                clb.setPrimaryClip(clp);
                M.Ctoast(clip.length() + " 文字を\nクリップボードに\nコピーしました。");
                break;
            case 1:      // "〃"から貼り付け
                if (clb != null && clb.getPrimaryClip() != null) {
                    clp = clb.getPrimaryClip();
                    if (clp != null) {
                        // Only the first clip item is pasted, coerced to text, at the caret; it is
                        // not added to the undo history.
                        String pst = clp.getItemAt(0).coerceToText(this).toString();
                        C.l(edpt + " " + pst);
                        G.vbf.insert(edpt, pst);
                        edpt += pst.length();
                        edTx.setText(G.vbf);
                        edTx.setSelection(edpt);
                        M.Ctoast(pst.length() + " 文字を\nクリップボードから\n貼付けました。");
                    }
                }
                break;
            case 2:       // 共有
                // Cases 2, 4, 5 and 6 start other screens by class name inside package `G.pack`.
                it.setClassName(G.pack, G.pack + ".VoiceShare");
                startActivity(it);
                break;
            case 3:     // クリア全削除
                // Only asks for confirmation with dialog 2; the clearing happens in
                // `onActivityResult`.
                M.yesNoDB(ac, 2, "全ての文字を削除しますか？\n実行すると元に戻せません。");
                break;
            case 4:     // 辞書
                it.setClassName(G.pack, G.pack + ".VoiceDic");
                startActivity(it);
                break;
            case 5:      // 設定
                it.setClassName(G.pack, G.pack + ".VoiceEnv");
                startActivity(it);
                break;
            case 6:       // ヘルプ
                it.setClassName(G.pack, G.pack + ".Help");
                it.putExtra("ClassName", getClass().getName());
                startActivity(it);
                break;
        }
        MenFl.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // `Num` is the dialog number given when the dialog was shown. 0 requests the microphone
        // permission and then shows dialog 1; 1 starts recognition; 2 clears the buffer, caret and
        // undo history.
        if (requestCode == R.integer.YESNO_REQUEST) {
            if (resultCode == RESULT_OK) {
                int ret = data.getIntExtra("Num", -1);
                switch (ret) {
                    case 0:
                        requestPermission(ac);
                        String pt = (G.free ? "" : "1度の起動で入力(発話･認識)出来る回数は 30 回に制限されています。\n右上に入力回数が表示されます。\n\n") + "許可実行します。\nﾀｯﾌﾟしてください。";
                        M.yesDB(ac, 1, pt);
                        break;
                    case 1:
                        startSpeechRecognition();
                        break;
                    case 2:
                        int len = G.vbf.length();
                        G.vbf.setLength(0);
                        edTx.setText(G.vbf);
                        edpt = phsCnt = 0;
                        edTx.setSelection(edpt);
                        M.Ctoast(len + " 文字を\n削除しました。");
                        break;
                }
            }
        }
    }

    /**
     * After a tap in the text, the editor's caret becomes `edpt`; the soft keyboard is hidden
     * unless it was chosen with the IME key.
     */
    public void Edit(View v) {
        int ep = edTx.getSelectionStart();
        C.l(edpt + "→" + ep);
        edpt = ep;
        if (!keyHide)
            setInputMethodEditor(false, ac, v);
    }

    /**
     * `mode` true forces the soft keyboard open for `v`; false hides it for `v`'s window.
     */
    public static void setInputMethodEditor(boolean mode, final Context context, final View v) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mode)
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        else
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Same replacement as spoken 1 to 5. The last insertion is removed if the caret is far enough
     * in, the tapped candidate is inserted and becomes `sVal`, and the panel closes.
     */
    public void Candi(View v) {
        if (edpt >= sVal.length()) {
            int len = sVal.length();
            C.l(len + " " + sVal);
            G.vbf.delete(edpt - len, edpt);
            edpt -= len;
        }
        int id = v.getId() - R.id.Candi0;
        sVal = candiS[id];
        C.l(id + " " + sVal);
        G.vbf.insert(edpt, sVal);
        edpt += sVal.length();

        edTx.setText(G.vbf);
        edTx.setSelection(edpt);

        CanFl.setVisibility(View.GONE);
    }

    /**
     * 0 only closes the panel. 1 removes the last insertion and closes the panel, but only if the
     * caret is past 0 and at least `sVal.length()` in; otherwise nothing changes.
     */
    public void Cmd(View v) {
        int id = v.getId() - R.id.Cmd0;
        switch (id) {
            case 0:     // ｷｬﾝｾﾙ
                CanFl.setVisibility(View.GONE);
                break;
            case 1:     // 取消
                if (edpt > 0 && edpt >= sVal.length()) {
                    int len = sVal.length();
                    C.l(len + " " + sVal);
                    G.vbf.delete(edpt - len, edpt);
                    edpt -= len;
                    edTx.setText(G.vbf);
                    edTx.setSelection(edpt);
                    CanFl.setVisibility(View.GONE);
                }
                break;
        }
    }

    public boolean checkPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both branches send the same request.
     */
    public void requestPermission(Activity acty) {
        C.l("REQUEST_PERMISSION");
        if (ActivityCompat.shouldShowRequestPermissionRationale(acty, Manifest.permission.RECORD_AUDIO)) {
            // 以前に許可を拒否された場合施行する操作の指示
            ActivityCompat.requestPermissions(acty, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(acty, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
        }
    }

    /**
     * 音声認識を開始する
     */
    private void startSpeechRecognition() {
        // Each call destroys the previous recognizer and creates a new one with the same listener,
        // so every listening round starts fresh.
        if (mRecognizer != null) {
            try {
                mRecognizer.destroy();
            } catch (Exception ignored) {
                C.l("------- mRecognizer.destroy() Error ------");
            }
        }

        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mRecognizer.setRecognitionListener(mRecognitionListener);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mRecognizer.startListening(intent);
    }

    /**
     * Back closes the candidate panel first, then the menu, and only then the activity.
     */
    @Override
    public void onBackPressed() {
        C.l("onBackPressed()");
        if (CanFl.getVisibility() == View.VISIBLE) {
            CanFl.setVisibility(View.GONE);
        } else if (MenFl.getVisibility() == View.VISIBLE) {
            MenFl.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the recognizer and restores the saved volume; `onRestart` reverses both.
        if (mRecognizer != null) {
            try {
                mRecognizer.destroy();
            } catch (Exception ignored) {
                C.l("------- mRecognizer.destroy() Error ------");
            }
            mRecognizer = null;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mStreamVolume, 0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Saves the current level again, so a change made while away is what gets restored next
        // time, then mutes.
        mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        if (checkPermission())
            startSpeechRecognition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bkt != null)
            bkt.cancel();
        if (mRecognizer != null) {
            try {
                mRecognizer.destroy();
                mRecognizer = null;
            } catch (Exception ignored) {
                C.l("------- mRecognizer.destroy() Error ------");
            }
        }
        // Emptying and nulling the static panels lets the next `onWindowFocusChanged` build them
        // again for a new instance.
        if (CanFl != null) {
            CanFl.removeAllViews();
            CanFl = null;
        }
        if (MenFl != null) {
            MenFl.removeAllViews();
            MenFl = null;
        }

        getChangingConfigurations();

        // 音量を元に戻す
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mStreamVolume, 0);
        Window mWindow = getWindow();
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Each tick shows caret/length with an unlocked licence, or inputs used/30 in trial mode, and
     * counts down `flTmOut`. At 0 the candidate panel hides on every tick until a new result sets
     * the count again.
     */
    public class BlinkTimer extends CountDownTimer {
        public BlinkTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        int blink = 0;
        boolean ofsv = false;

        @Override
        public void onTick(long millisUntilFinished) {
            int len = G.vbf.length();
            if (G.free)
                cnt.setText(edpt + "/" + len);
            else
                cnt.setText(G.inpCnt + "/30");
            if (flTmOut > 0)
                flTmOut--;
            if (flTmOut == 0) {
                CanFl.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFinish() {
        }
    }

    static View viewBlk;
    static View editBlk;

    /**
     * Adds the candidate panel over the content. Candidate rows are as wide as the shorter display
     * side; the two command buttons get half that. Row height is density × 30 × 1.5 × 0.85 with
     * truncation: density 3 gives 90, then 135, then 114.
     */
    static FrameLayout CanFlInit(Activity acty) {
        FrameLayout fl = FlInit(acty, R.layout.voice_candi);
        int n = G.Vert ? G.dspW : G.dspH;
        C.l(G.dspW + "x" + G.dspH + " " + n);
        ((TextView) fl.findViewById(R.id.Candi0)).getTextSize();
        int he = (int) (acty.getResources().getDisplayMetrics().density * 30);
        he = (int) (he * 1.5);
        he *= 0.85f;
        int id = R.id.Candi0;
        int cnt = 0;
        while (id <= R.id.Candi4) {
            // The views are found through the activity, which works because `FlInit` has already
            // added the panel to its content.
            candi[cnt] = (TextView)acty.findViewById(id);
            candi[cnt].setWidth(n);
            candi[cnt++].setHeight(he);
            id++;
        }
        id = R.id.Cmd0;
        while (id <= R.id.Cmd1) {
            TextView tv = (TextView)acty.findViewById(id++);
            tv.setWidth(n / 2);
            tv.setHeight(he);
        }
        return fl;
    }

    /**
     * Menu items are a third of the shorter display side plus 20 (1080 gives 380) and use the same
     * height rule as the candidate rows.
     */
    static FrameLayout MenuFlInit(Activity acty) {
        FrameLayout fl = FlInit(acty, R.layout.voice_menu);
        int w = G.Vert ? G.dspW : G.dspH;
        w = (w / 3);
        w += 20;
        C.l(G.dspW + "x" + G.dspH + " " + w);
        ((TextView) fl.findViewById(R.id.Menu0)).getTextSize();
        int h = (int) (acty.getResources().getDisplayMetrics().density * 30);
        h = (int) (h * 1.5);
        h *= 0.85f;
        int id = R.id.Menu0;
        int cnt = 0;
        while (id <= R.id.Menu7) {
            TextView tv = (TextView)acty.findViewById(id);
            tv.setText(mnTtl[cnt++]);
            tv.setWidth(w);
            tv.setHeight(h);
            id++;
        }
        return fl;
    }

    /**
     * Inflated without a parent, then added as an extra content view sized to its content and
     * pinned bottom-left, so it floats over the main layout.
     */
    static FrameLayout FlInit(Activity acty, int rsId) {
        FrameLayout fl = (FrameLayout)acty.getLayoutInflater().inflate(rsId, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        acty.addContentView(fl, params);
        return fl;
    }
}
