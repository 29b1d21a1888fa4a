/*
 * Shows one of several menu layouts as a dialog and turns each button press into an action, most
 * often starting another activity of this package by class name. The constructor inflates the
 * layout given by rsc and registers this dialog as click listener on every view in it. It then
 * resizes the menu's buttons by screen density and the factor G.mag[G.mnMg]. onClick works out the
 * activity from the pressed view, runs the matching case, then dismisses the dialog and copies
 * imeBehind into G.kbhind.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Cmenu extends Dialog implements View.OnClickListener {

    /**
     * Static, so it is set to true by a new-file click and keeps that value across dialog
     * instances.
     */
    public static boolean newTx;

    /**
     * True only while the edit menu is open, because its constructor hid the soft keyboard; every
     * dismissal path copies it into G.kbhind and clears it.
     */
    boolean imeBehind = false;

    /**
     * Reassigned on every click from the pressed view's context, so it is null until the first
     * click.
     */
    Activity ac;

    /*********************************************************************************************************
     * コンストラクタ
     */
    public Cmenu(int rsc, Activity ac) {    // コンストラクタ
        super(ac, R.style.menu_theme);
        if (!G.stbd) {
            // Must run before setContentView, since window flags are meant to be set before
            // content is attached.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        LayoutInflater iflater = ac.getLayoutInflater();
        View view = iflater.inflate(rsc, null);     // レイアウトファイルからビューを生成
        // Registers the listener on the whole inflated tree before any button is resized, so every
        // view, not only buttons, reports clicks to onClick.
        innerSetOnClickListener(view, this);
        if (rsc == R.layout.menu_edit) {
            G.ime.hideSoftInputFromWindow(G.exed.getWindowToken(), 0);
            // The edit menu hides the keyboard that belongs to G.exed's window and records this so
            // the flag can be handed to G.kbhind on dismissal.
            imeBehind = true;
        }
        setContentView(view);    // ビューを画面に展開
        final float dpi = getContext().getResources().getDisplayMetrics().density;
        int dims[] = {110, 35};
        {
            // Example: with density 2.0, 110 dp gives (int)(220.5) = 220 px; if the factor is 1.5
            // the width is 330.
            int dim = (int) ((int) (dims[0] * dpi + 0.5f) * G.mag[G.mnMg]);
            int dim1 = (int) ((int) (dims[1] * dpi + 0.5f) * G.mag[G.mnMg]);
            float ts = 18;
            ts *= G.mag[G.mnMg];

            // Each row holds a layout id, the first and last button ids of a contiguous range, and
            // an optional back button id, where -1 means none; layouts not listed keep their
            // default sizes.
            int[][] btn = {
                    {R.layout.menu_main, R.id.menu_main_1, R.id.menu_main_8, R.id.menu_main_back},
                    {R.layout.menu_dsp, R.id.menu_dsp_1, R.id.menu_dsp_8, R.id.menu_dsp_back},
                    {R.layout.menu_dsp2, R.id.menu_dsp_4, R.id.menu_dsp_5_3, -1},
                    {R.layout.menu_dsp3, R.id.menu_dsp_1, R.id.menu_dsp_5_3, -1},
                    {R.layout.menu_edit, R.id.menu_edit_1, R.id.menu_edit_7, R.id.menu_edit_back},
            };

            for (int i = 0; i < btn.length; i++) {
                if (rsc == btn[i][0]) {
                    // Walks raw id values from first to last, so every id in that range must be a
                    // Button in this layout, or findViewById returns null and setWidth throws.
                    for (int j = btn[i][1]; j <= btn[i][2]; j++) {
                        Button button = findViewById(j);
                        button.setWidth(dim);
                        button.setHeight(dim1);
                        button.setTextSize(ts);
                    }

                    if (btn[i][3] > -1) {
                        Button button = findViewById(btn[i][3]);
                        button.setWidth(dim);
                        button.setHeight(dim1);
                        button.setTextSize(ts);
                        if (G.bkMn) {
                            // The back button is only ever made visible here when G.bkMn is set,
                            // never hidden, so its default visibility comes from the layout.
                            button.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        }
    }

    /*********************************************************************************************************
     * ビュー内のすべてのボタンにリスナーを登録
     */
    private void innerSetOnClickListener(View v, View.OnClickListener listener) {

        try {    // ViewGroupにキャストできない場合はClassCastExceptionをスロー
            if (v != null)
                v.setOnClickListener(listener);

            // Leaf views fail this cast, and the caught ClassCastException ends recursion at them;
            // groups are walked child by child, depth first.
            ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); ++i)
                innerSetOnClickListener(parent.getChildAt(i), listener);
        } catch (ClassCastException ignored) {
        }
    }

    /*********************************************************************************************************
     * リスナー 各ボタン、リンクのクリック処理
     */
    @Override
    public void onClick(View v) {
        Intent it = new Intent();
        String fname;
        ac = (Activity) v.getContext();

        // A fresh Dsp object is built on every click but used only by the menu_dsp_3 and
        // menu_dsp_7 cases.
        Dsp dsp = new Dsp();
        if (G.pack == null) {
            // G.pack is filled once from the activity and then reused as the prefix of every class
            // name below.
            G.pack = ac.getPackageName();
        }
        switch (v.getId()) {

            case R.id.menu_edit_1:
            case R.id.menu_edit_2:
                // Unsaved edits exist when the current G.exed text differs from G.ebuf; M.yesNoDB
                // then gets code 0 for the view button and 1 for the start-state button.
                if (!G.ebuf.equals(G.exed.getText().toString())) {
                    fname = "文書は編集中です。\n";
                    if (v.getId() == R.id.menu_edit_1) {
                        fname += "編集を破棄して\nビュー画面に戻りますか？";
                        M.yesNoDB(ac, 0, fname);
                    } else {
                        fname += "編集を破棄して\n開始状態に戻しますか？";
                        M.yesNoDB(ac, 1, fname);
                    }
                } else {
                    // With no unsaved text change, G.ud at index M.ti() picks which of the two
                    // notices is shown.
                    if (!G.ud[M.ti()])
                        fname = "文書は編集されていません。";
                    else
                        fname = "この文書は編集途中ですが、\n元に戻せる編集は在りません。";
                    M.Ctoast(fname);
                }
                break;
            case R.id.menu_edit_3:
                it.setClassName(G.pack, G.pack + ".Syn");
                ac.startActivity(it);
                break;
            case R.id.menu_edit_4:
                it.setClassName(G.pack, G.pack + ".Note");
                it.putExtra("Edit", true);
                ac.startActivity(it);
                break;
            case R.id.menu_edit_5:
                it.setClassName(G.pack, G.pack + ".Date");
                ac.startActivity(it);
                break;
            case R.id.menu_edit_6:    // Env
                G.cpp = -1;
                it.setClassName(G.pack, G.pack + ".Env");
                it.putExtra("PrcNo", 2);
                // The request code comes back to the calling activity's onActivityResult, which
                // must check the same R.integer value; G.cpp is set to -1 first.
                ac.startActivityForResult(it, R.integer.ENV_REQUEST);
                break;
            case R.id.menu_edit_7:    // Help
                it.setClassName(G.pack, G.pack + ".Help");
                it.putExtra("ClassName", ac.getClass().getName());
                ac.startActivity(it);
                break;

            // Cast is valid only when this menu was opened from an Edit activity; menu_main_back
            // likewise needs M and menu_dsp_back needs Dsp.
            case R.id.menu_edit_back:    // <<Back
                ((Edit) ac).backProc();
                break;

            case R.id.menu_dsp_1:    // 開く
                it.setClassName(G.pack, G.pack + ".Fsel2Pane");
                it.putExtra("Select", true);
                ac.startActivityForResult(it, R.integer.FSEL_REQUEST);
                break;
            case R.id.menu_dsp_1_1:
                G.dspac = ac;
                it.setClassName(G.pack, G.pack + ".Log");
                ac.startActivityForResult(it, R.integer.FSEL_REQUEST);
                break;
            case R.id.menu_main_2:
                Dsp.tagClear();    // Tag情報と同調して動くタグ用_UIを全クリア
                // Loads the fixed introduction file; if reading fails, the text from
                // Help.getHelpStr("Begin") is stored via M.tbf, passed through Help.hanKReplace
                // and written to the same file, so later presses find it.
                G.fn[M.ti()] = "操作入門.txt";
                FileAcs fa = new FileAcs();
                if (!fa.FileRead(G.fn[M.ti()])) {
                    String begin = Help.getHelpStr("Begin", ac.getResources());
                    M.tbf(new StringBuffer(begin));
                    Help.hanKReplace();
                    fa.FileWrite(G.fn[M.ti()]);
                }
                // The size and G.cl[G.v] are set before M.callDsp(0) so the display starts at the
                // top with the right length; tags are cleared both before loading and after the
                // call.
                G.tsz[M.ti()] = M.tbf().length();
                G.cl[G.v] = 0;
                M.callDsp(0);    // 表示画面処理の起動
                Dsp.tagClear();    // Tag情報と同調して動くタグ用_UIを全クリア
                M.Ctoast("「操作入門」を表示します。\n操作をお確かめください。");
                break;
            case R.id.menu_main_3:
            case R.id.menu_dsp_2_5:    // マイドキュメント
                it.putExtra("Fmg", true);
                it.setClassName(G.pack, G.pack + ".Fsel2Pane");
                ac.startActivity(it);
                break;
            case R.id.menu_main_3_5:
                it.setClassName(G.pack, G.pack + ".Fsear");
                ac.startActivity(it);
                break;
            case R.id.menu_main_4:

                it.setClassName(G.pack, G.pack + ".Auto");
                ac.startActivity(it);
                break;
            case R.id.menu_main_5:    // テキスト送信
                it.setClassName(G.pack, G.pack + ".Send");
                ac.startActivity(it);
                break;
            case R.id.menu_dsp_6_1:
                it.setClassName(G.pack, G.pack + ".TxDb");
                ac.startActivity(it);
                break;
            case R.id.menu_main_5_5:
                it.setClassName(G.pack, G.pack + ".Prt");
                ac.startActivity(it);
                break;
            case R.id.menu_main_5_6:
                it.setClassName(G.pack, G.pack + ".Font");
                ac.startActivity(it);
                break;
            case R.id.menu_main_5_7:
                it.setClassName(G.pack, G.pack + ".Bunko");
                ac.startActivity(it);
                break;
            case R.id.menu_main_back:    // <<Back
                ((M) ac).backProc();
                break;

            case R.id.menu_main_6:    // Env
                it.setClassName(G.pack, G.pack + ".Env");
                it.putExtra("PrcNo", 0);
                ac.startActivityForResult(it, R.integer.ENV_REQUEST);
                break;
            case R.id.menu_main_8:    // Using
                it.setClassName(G.pack, G.pack + ".Help");
                it.putExtra("ClassName", ac.getClass().getName());
                ac.startActivity(it);
                break;

            case R.id.menu_main_7:
                it.setClassName(G.pack, G.pack + ".Dsp");
                it.putExtra("Help", true);
                ac.startActivity(it);
                break;
            case R.id.menu_dsp_8:    // Help
                it.setClassName(G.pack, G.pack + ".Help");
                it.putExtra("ClassName", ac.getClass().getName());
                ac.startActivity(it);
                break;
            case R.id.menu_dsp_back:    // <<Back
                // When backProc returns false the Dsp activity is finished.
                if (!((Dsp) ac).backProc())
                    ac.finish();    // 完了
                break;
            case R.id.menu_dsp_2:    // 保存
                it.setClassName(G.pack, G.pack + ".Save");
                ac.startActivityForResult(it, R.integer.SAVE_REQUEST);
                break;
            case R.id.menu_dsp_3:    // 完了
                dsp.dspProc(0);
                break;
            case R.id.menu_dsp_4:    // 表示設定
                it.putExtra("Jump", true);
                it.setClassName(G.pack, G.pack + ".Dsp");
                // CLEAR_TOP with the Jump extra returns to an existing Dsp instance in the task
                // rather than stacking a new one; menu_dsp_6_5 uses the same pattern with Spk.
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ac.startActivity(it);
                break;
            case R.id.menu_dsp_5_2:    // 注釈リスト
                it.setClassName(G.pack, G.pack + ".Idx");
                ac.startActivity(it);
                break;

            case R.id.menu_dsp_6:
                it.setClassName(G.pack, G.pack + ".Note");
                ac.startActivity(it);
                break;
            case R.id.menu_dsp_6_3:
                it.setClassName(G.pack, G.pack + ".Voice");
                ac.startActivity(it);
                break;

            case R.id.menu_dsp_6_5:
                it.putExtra("Spk", true);
                it.setClassName(G.pack, G.pack + ".Dsp");
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ac.startActivity(it);
                break;

            case R.id.menu_dsp_7:    // AutoStop
                G.dspac = ac;
                dsp.dspProc(1);
                break;
            case R.id.menu_dsp_5:    // Tags
                it.setClassName(G.pack, G.pack + ".Tag");
                ac.startActivityForResult(it, R.integer.TAG_REQUEST);
                break;
            case R.id.menu_dsp_5_3:
                it.putExtra("FromDsp", true);
                it.setClassName(G.pack, G.pack + ".Syn");
                ac.startActivity(it);
                break;
        }

        // 新規ファイルならファイルを開いた直後の処理として編集を開始する
        if (v.getId() == R.id.menu_main_1 || v.getId() == R.id.menu_dsp_1_5) {
            if (v.getId() == R.id.menu_dsp_1_5) {
                ac.finish();
            }
            M.callDsp(1);
            M.Ctoast("「" + G.fn[M.ti()] + "」\nの編集を始めます。");
            newTx = true;
        }
        // Runs after every click, including ids that match no case, so the dialog always closes
        // and the keyboard flag is passed on exactly once.
        dismiss();
        G.kbhind = imeBehind;
        imeBehind = false;

    } // クリック

    /*********************************************************************************************************
     * オプションメニューボタンが押された時の動作　removing Options Menu
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from showing; the dialog is dismissed and the
        // keyboard flag passed on as in onClick.
        dismiss();
        G.kbhind = imeBehind;
        imeBehind = false;
        return false;
    }

    /**
     * Stretches the image to a minimum size scaled by G.mag[G.mnMg], truncated to int by the
     * compound assignment, and stores the scaled height in G.mnBh; example: a 48 px high drawable
     * with a factor of 1.5 gives 72.
     */
    @SuppressWarnings("unused")
    /*********************************************************************************************************
     * 設定メニュー項目のサイズを変更
     */
    static void menuMag(ImageView img) {
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        int w = img.getDrawable().getMinimumWidth();
        int h = img.getDrawable().getMinimumHeight();
        w *= G.mag[G.mnMg];
        h *= G.mag[G.mnMg];
        img.setMinimumWidth(w);
        img.setMinimumHeight(h);
        G.mnBh = h;
    }

    /**
     * Uses the R.id.Menu image, or R.id.Menu2 when the first is absent, and paints the layout
     * white when G.SbBk is set, otherwise G.clbk.
     */
    static void menuMag(LinearLayout lLay) {
        ImageView img;
        img = lLay.findViewById(R.id.Menu);
        if (img == null)
            img = lLay.findViewById(R.id.Menu2);
        menuMag(img);
        lLay.setBackgroundColor(G.SbBk ? 0xffffffff : G.clbk);
    }
}
