/*
 * Edits five display colours (G.cltx, G.clbk, G.clgd, G.clcu, G.cltbk) with three 0–255 seek bars
 * for red, green and blue. The radio group picks which colour the bars control, and every change
 * goes into the working array cv and that radio button's background. Nothing reaches G until OK
 * copies cv back and returns RESULT_OK. Close and the options-menu callback finish without
 * copying. setTagBack builds a rounded tag background from the current G colours.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class Col extends Activity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Number of editable colours; sizes both RB and cv and bounds the index rbid.
     */
    private final int clmx = 5;
    private TextView sel, num0, num1, num2;
    private RadioButton[] RB = new RadioButton[clmx];
    SeekBar red, grn, blu;
    private int[] cv = new int[clmx];
    double br;
    int col, i, rv, gv, bv;
    /**
     * Static, so the last selected colour is reselected the next time the screen opens; it is
     * range-checked in onCreate before use.
     */
    static int rbid;

    /*********************************************************************************************************
     * 画面の初期化
     */
    public void onCreate(Bundle svInst) {
        if (!G.stbd)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(svInst);
        setContentView(R.layout.col);

        sel = (TextView) findViewById(R.id.Sel);
        num0 = (TextView) findViewById(R.id.Num0);
        num1 = (TextView) findViewById(R.id.Num1);
        num2 = (TextView) findViewById(R.id.Num2);

        RB[0] = (RadioButton) findViewById(R.id.rd0);
        RB[1] = (RadioButton) findViewById(R.id.rd1);
        RB[2] = (RadioButton) findViewById(R.id.rd2);
        RB[3] = (RadioButton) findViewById(R.id.rd3);
        RB[4] = (RadioButton) findViewById(R.id.rd4);

        red = (SeekBar) findViewById(R.id.Sb0);
        grn = (SeekBar) findViewById(R.id.Sb1);
        blu = (SeekBar) findViewById(R.id.Sb2);

        int ix = 0;
        cv[ix++] = G.cltx;
        cv[ix++] = G.clbk;
        cv[ix++] = G.clgd;
        cv[ix++] = G.clcu;
        cv[ix] = G.cltbk;

        for (i = 0; i < clmx; i++) {
            RB[i].setBackgroundColor(cv[i]);
            // Brightness uses the 0.299/0.587/0.114 luma weights; above 136 the label is drawn
            // black, otherwise white, e.g. yellow 0xffff00 gives 225.9 (black) and blue 0x0000ff
            // gives 29.1 (white).
            br = ((cv[i] & 0xff0000) >> 16) * 0.299 + ((cv[i] & 0xff00) >> 8) * 0.587 + (cv[i] & 0xff) * 0.114;
            col = br > 136 ? 0xff000000 : 0xffffffff;
            RB[i].setTextColor(col);
        }
        if (rbid < 0 || rbid >= clmx)
            rbid = 0;

        sel.setText(RB[rbid].getText() + "の調整");
        RB[rbid].setChecked(true);
        rv = (cv[rbid] & 0xff0000) >> 16;
        gv = (cv[rbid] & 0xff00) >> 8;
        bv = cv[rbid] & 0xff;


        // Progress is set before the listeners are attached, so this first setup does not call
        // onProgressChanged or rewrite cv.
        red.setProgress(rv);
        grn.setProgress(gv);
        blu.setProgress(bv);
        red.setOnSeekBarChangeListener(this);
        grn.setOnSeekBarChangeListener(this);
        blu.setOnSeekBarChangeListener(this);
        num0.setText(rv + "");
        num1.setText(gv + "");
        num2.setText(bv + "");

        RadioGroup rg = (RadioGroup) findViewById(R.id.rdGrp);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) findViewById(checkedId);
                sel.setText(rb.getText() + "の調整");
                if (checkedId == R.id.rd0)
                    rbid = 0;
                if (checkedId == R.id.rd1)
                    rbid = 1;
                if (checkedId == R.id.rd2)
                    rbid = 2;
                if (checkedId == R.id.rd3)
                    rbid = 3;
                if (checkedId == R.id.rd4)
                    rbid = 4;
                // rv, gv and bv are loaded before setProgress because each setProgress call now
                // fires onProgressChanged, which rebuilds cv[rbid] from all three; with them
                // preset, the rebuilt colour equals the stored one.
                RB[rbid].setBackgroundColor(cv[rbid]);
                rv = cv[rbid] & 0xff0000;
                rv >>= 16;
                gv = cv[rbid] & 0xff00;
                gv >>= 8;
                bv = cv[rbid] & 0xff;

                red.setProgress(rv);
                grn.setProgress(gv);
                blu.setProgress(bv);

                num0.setText(rv + "");
                num1.setText(gv + "");
                num2.setText(bv + "");

            }
        });
    }

    // スライドが変更されたとき
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == red) {
            rv = progress;
            num0.setText(rv + "");
        }
        if (seekBar == grn) {
            gv = progress;
            num1.setText(gv + "");
        }
        if (seekBar == blu) {
            bv = progress;
            num2.setText(bv + "");
        }
        // Forces full alpha and packs the channels, e.g. rv 0x12, gv 0x34, bv 0x56 gives
        // 0xff123456.
        cv[rbid] = rv << 16 | 0xff000000 | gv << 8 | bv;
        RB[rbid].setBackgroundColor(cv[rbid]);

        br = rv * 0.299 + gv * 0.587 + bv * 0.114;
        col = br > 136 ? 0xff000000 : 0xffffffff;
        RB[rbid].setTextColor(col);

    }

    // スライドを開始したとき
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    // スライドを止めたとき
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void OK(View v) {

        G.cltx = cv[0];
        G.clbk = cv[1];
        // G.rvbk is recomputed from the new background so the two stay in step.
        G.rvbk = Globals.revCol(G.clbk);
        G.clgd = cv[2];
        G.clcu = cv[3];
        G.cltbk = cv[4];

        Intent inttn = new Intent();
        setResult(Activity.RESULT_OK, inttn);
        finish();
    }

    public void Help(View v) {
        Intent it = new Intent();
        it.setClassName(G.pack, G.pack + ".Help");
        it.putExtra("HelpName", "EnvBase");
        startActivity(it);
    }

    public void Close(View v) {
        finish();
    }

    /**
     * Finishes without copying cv into G, the same as Close.
     */
    public boolean onCreateOptionsMenu(Menu m) {
        finish();
        return true;
    }

    // タグバックを色に応じて作り替える自作関数
    public static GradientDrawable setTagBack() {
        // Builds a new drawable on each call, so callers never share one and later colour changes
        // need a fresh call.
        GradientDrawable dr = new GradientDrawable();
        dr.mutate();
        dr.setShape(GradientDrawable.RECTANGLE);
        float rs = 10;
        // A 10 px corner radius and a 5 px border in G.clgd around a G.cltbk fill.
        dr.setCornerRadius(rs);
        dr.setStroke(5, G.clgd);
        dr.setColor(G.cltbk);
        return dr;
    }
}
