/*
 * Lays text out in a grid of character cells and draws it on an Android Canvas, both for the
 * on-screen view (_onDraw) and for printed pages (canvasDraw). In vertical mode each line is a
 * column and the first line is on the right; in horizontal mode each line is a row and the first
 * line is at the top. Both methods walk characters from a start index and place each one in a
 * cell. Along the way they collect ruby text between G.rb[0] and G.rb[1] and draw it at half size
 * beside the base word, apply line-end kinsoku breaks, and send punctuation through rotateDraw.
 * _onDraw then adds selection bars, tag and index marks, line-interval markers, the cursor
 * position and a page number that disappears after a delay. gridDsp builds ruled lines and caches
 * them in static fields, and creofBmGet must run before creofDraw so the newline and EOF bitmaps
 * exist. All caches and flags are static, so every instance and the callers in other classes share
 * them.
 */
package co.jp.dorrolix.ved;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * The drawing routines are static so they can run on any Canvas, including PDF pages, and every
 * ExView instance shares the same paint, bitmaps and caches.
 */
final class ExView extends View {
    static final String adj_char = "「《（〔［｛〈『【";
    /**
     * Number of mark bitmaps. Index 0 is decoded from rcr and index 1 from reof, and creofDraw's
     * kind argument picks between them (1 for the 0x1a character, 0 for a newline).
     */
    static final int bc = 2;
    /**
     * This field and dofs_sv, fsz_sv, gdw_sv, grid_sv, line_sv, ved_sv, waj_sv, x_sv and y_sv hold
     * the raw arguments of the last gridDsp build. points is rebuilt only when one of them
     * differs.
     */
    static int clm_sv;
    /**
     * The text colour last applied to bmcp. creofDraw re-tints the copies whenever G.cltx no
     * longer matches it.
     */
    static int cltx_sv;
    /**
     * The idx that delayFunc clears, saved here because a Runnable takes no arguments. The most
     * recent _onDraw call sets it.
     */
    static int cpPsfv;
    static int dofs_sv;
    static int fsz_sv;
    static int gdw_sv;
    static int grid_sv;
    static int line_sv;
    /**
     * Line segments for Canvas.drawLines, four floats (x0, y0, x1, y1) per segment.
     */
    static float[] points;
    /**
     * Source rectangle covering the whole of bm[0], used when scaling either mark bitmap in
     * creofDraw.
     */
    static Rect src;
    static boolean ved_sv;
    static int waj_sv;
    static float x_sv;
    static float y_sv;
    /**
     * Shared by every _onDraw call. Style, colour, size and typeface are set again at the start of
     * each draw, so earlier settings do not carry over.
     */
    static Paint paint = new Paint();
    /**
     * Collects ruby characters between the opening and closing marks. It is cleared at each
     * opening mark and shared by _onDraw and canvasDraw.
     */
    static StringBuffer rbuf = new StringBuffer();
    /**
     * The page number is drawn only on a draw that follows a fresh pgNmOn = true, because _onDraw
     * resets this field to false at its end.
     */
    static boolean pgNmOn = false;
    static boolean pgNmDraw = true;
    /**
     * Posted 1200 ms after a page number is drawn. It clears pgNmDraw and then calls Dsp.pageDsp.
     */
    private static final Runnable delayFunc2 = () -> {          //ページ番号表示を消す
        pgNmDraw = false;
        Dsp.pageDsp();
    };
    /**
     * Extra x offset for opening brackets in rotateDraw, in units of the font size. It is measured
     * once and ends up as either 0 or 0.4.
     */
    static float vadjst = 0.0F;
    /**
     * bm holds the decoded originals. bmcp holds mutable ARGB_8888 copies that are tinted with the
     * text colour and used for drawing.
     */
    static Bitmap[] bm = new Bitmap[bc];
    static Bitmap[] bmcp = new Bitmap[bc];
    public static Boolean bmGetF = false;
    /**
     * Posted 1500 ms after a draw with Dsp.cpPsf set. It clears that flag for the saved index and
     * refreshes the title unless G.noCpDp is set.
     */
    private static final Runnable delayFunc = () -> {
        Dsp.cpPsf[cpPsfv] = false;
        if (!G.noCpDp) new Dsp().titleDsp();
    };

    /**
     * Both constructors make the view focusable. Android uses the two-argument form when the view
     * is inflated from layout XML.
     */
    public ExView(Context context) {
        super(context);
        setFocusable(true);
    }

    public ExView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view itself always draws slot 0; other slots reach _onDraw directly with their own
        // idx and Canvas.
        _onDraw(0, canvas);
    }

    /**
     * 画面表示の実態：文字を描画
     */
    static void _onDraw(int idx, Canvas canvas) {
        // Returns before the background is cleared, so when M.tbf(idx) is null the canvas keeps
        // what it had.
        if (M.tbf(idx) == null) return;
        canvas.drawColor(G.clbk);
        paint.setStyle(Paint.Style.FILL);

        int ln = G.lnv[idx];
        int cl = G.clmv[idx];
        float xw = G.xw[idx];
        // Cell size along the reading direction: the height G.hsz minus one and a half margins,
        // divided by cells per line (cl in vertical mode, ln in horizontal mode). Example: hsz
        // 1000, mrg 40, cl 20 gives (1000 - 40 - 20) / 20 = 47.0.
        float coh = (float) (G.hsz[idx] - G.mrg - G.mrg / 2) / (G.ved ? cl : ln);
        int ft = G.fsz[idx];
        C.l(idx + " " + G.fsz[idx]);
        int hft = ft / 2;
        int lft = G.left[idx];                           //左マージン
        // Centres a glyph of width ft inside a cell of width xw and then adds the left margin.
        // Example: xw 60, ft 40, lft 10 gives 10 + 10 = 20.
        int xo = (int) (xw - ft) / 2 + lft;             //ヨコイチ調整
        double ft09 = ft * 0.9;
        // drawText takes a baseline y, so the glyph is centred in coh and 0.9 * ft is added to
        // reach the baseline. Example: coh 47, ft 40, mrg 40 gives (int)(3.5 + 36) + 40 = 79.
        int tpii = (int) ((coh - ft) / 2.0f + ft09) + G.mrg; // Y-position of TOP
        // The grid is drawn before the empty-buffer check, so an empty text still shows its
        // ruling.
        gridDsp(canvas, G.grid, 0, ft, G.grdw, xw, coh, ln, cl, lft);

        // This length in G.tsz is the bound that the loops below test i against.
        G.tsz[M.ti(idx)] = M.tbf(idx).length();
        if (G.tsz[M.ti(idx)] < 1) return;      //空バッファ

        // 255 takes G.ln out of range for any page of up to 255 lines. The cursor test at the end
        // then rejects it unless the loop below reaches G.tpt and sets G.ln again.
        if (G.call > 0) G.ln = 255;

        if (G.typf != null) {
            paint.setTypeface(G.typf);
            paint.setAntiAlias(true);
        } else paint.setTypeface(Typeface.DEFAULT);

        // Offset added to place the newline or EOF mark below the last character in vertical mode:
        // cell height minus font size plus 5.
        int atl = (int) coh - ft + 5;       //カッコの位置も調整

        paint.setColor(G.cltx);
        paint.setTextSize(ft);
        // Becomes true only when the loop passes the cursor cell, and the cursor is positioned
        // only when it is true.
        G.tpf = false;
        // i : 文字インデックス
        // j : 行内の桁
        // l : 行
        // m : 現在の文字

        int rbs;
        // G.lp gives the index of the first character of the top row. If that lookup throws, the
        // view falls back to row 0 and index 0.
        try {
            rbs = G.lp[idx][G.cl[idx]];                 //段落初頭を得る
        } catch (Exception e) {
            G.cl[idx] = 0;
            rbs = 0;
        }
        // Pending ruby base set by '｜': the index after the marker, its line and its column. -1
        // means none is pending.
        int[] c = new int[]{-1, -1, -1};
        // rowValSet gives the starting row and offset here. Inside the loop it gives each row's
        // start column (q[0]), the next offset (q[1]) and a count q[2] that shortens the usable
        // row to cl - q[2] cells.
        int[] r = M.rowValSet(false, G.cl[idx], 0);
        int row = r[0];
        int rowOfs = r[1];
        // rvf is true while ruby text is being collected; such characters take no cell. fkr is
        // true inside a run of kanji or Latin characters, whose start becomes the ruby base when
        // no '｜' is given.
        boolean rvf = false;
        char m = '\0';
        int baseClm = 0;
        boolean fkr = false;
        boolean rbEnd = false;
        int i = rbs;
        int baseStart = i;
        // l runs from ln - 1 down to 0. Vertical mode draws line l at x = l * xw, so the first
        // line is rightmost. Horizontal mode uses ln - l - 1, so the first line is the top row.
        int l = ln - 1;
        int baseLine = l;
        for (; l >= 0; l--) {
            int[] q = M.rowValSet(true, row, rowOfs);             //next row の開始値を得る
            int j = q[0];
            rowOfs = q[1];
            while (j < cl - q[2]) {
                // While Dsp.cpDrg or Dsp.cpPsf is set, every character between G.cpp and Dsp.cpend
                // (inclusive, in either order) gets a 5 px bar. The bar runs beside the glyph in
                // vertical mode and under it in horizontal mode.
                if ((Dsp.cpDrg[idx] || Dsp.cpPsf[idx])
                        && (G.cpp <= i && i <= Dsp.cpend || Dsp.cpend <= i && i <= G.cpp)) { //範囲反転点の描画
                    paint.setColor(G.rvbk);
                    paint.setStrokeWidth(5);
                    if (G.ved) {
                        float x = (int) (l * xw) + ft + xo + 5;
                        float y = (int) (j * coh) + (tpii - (int) (ft * 0.9f));
                        canvas.drawLine(x, y, x, y + coh, paint);
                    } else {
                        float x = (int) (j * xw) + xo;
                        float y = (int) ((ln - l - 1) * coh) + tpii + (int) (0.2 * ft);
                        canvas.drawLine(x, y, x + xw, y, paint);
                    }
                    paint.setColor(G.cltx);
                    int rv;
                    int rvEnd;
                    // The two ends are ordered so the substring also works for a backward
                    // selection. rvEnd + 1 includes the last character, and any exception from the
                    // substring or setText is swallowed.
                    if (G.cpp <= Dsp.cpend) {
                        rv = G.cpp;
                        rvEnd = Dsp.cpend;
                    } else {
                        rv = Dsp.cpend;
                        rvEnd = G.cpp;
                    }
                    if (!G.noCpDp)
                        try {
                            Dsp.tB[G.v].setText(M.tbf().substring(rv, rvEnd + 1));
                        } catch (Exception ignored) {
                        }
                }
                // With G.call 0, the cell at G.ln/G.clm picks the character and its index is
                // stored in G.tpt. Otherwise the stored index picks the cell, and G.ln/G.clm are
                // recomputed from it. In horizontal mode G.ln counts rows from the top.
                if (G.call == 0) {       //通常時 ln(y),clm(x)
                    if (G.ved && G.ln == l && G.clm == j ||
                            !G.ved && G.ln == ln - l - 1 && G.clm == j) {
                        G.tpt[idx] = i;
                        G.tpf = true;
                    }
                } else if (i == G.tpt[idx]) {
                    G.clm = j;
                    if (G.ved) G.ln = l;
                    else G.ln = ln - l - 1;
                    G.tpf = true;
                }
                // Reading past the end returns at once and skips the overlays and the Dsp.drawBusy
                // reset below.
                try {
                    m = M.tbf(idx).charAt(i);                //文字取出し
                } catch (Exception e1) {
                    return;
                }
                // The marker records where the ruby base starts. The marker itself is later given
                // no cell, because --j cancels the ++j.
                if (m == '｜') { //ルビ対象語先頭の印
                    c[0] = i + 1;
                    c[1] = l;
                    c[2] = j;
                }

                // 改行でなければ文字描画
                if (m != '\n' && m != 0x1a) {
                    if (G.ruby) {                                 //ルビ処理

                        // The opening mark clears rbuf and saves its own index in rbs, which is
                        // therefore one past the last base character. The mark itself is never
                        // appended.
                        if (m == G.rb[0]) {
                            rbuf.setLength(0);
                            rbs = i;                                    //インデックスを保存
                            rvf = true;
                        }
                        // At the closing mark the base runs from baseStart (the explicit '｜', or
                        // else the start of the current kanji/Latin run) up to rbs. Example: base
                        // characters at indexes 10 and 11 with the opening mark at 12 give bl = 2.
                        if (m == G.rb[1] && rvf) {                    //ルビ文字の最後まで来たので出力作業

                            if (c[0] > -1) {//対象語が見つかった
                                baseStart = c[0];
                                baseLine = c[1];
                                baseClm = c[2];
                            }
                            paint.setTextSize(hft);
                            int d = rbuf.length();      //ルビ文字の数

                            int bl = rbs - baseStart;       //ルビ対称語の文字数

                            if (G.ved) {
                                int wa = (int) (baseLine * xw) + xo + ft; //縦x座標
                                int ro = (int) (ft * 0.45);
                                int ya = (int) (baseClm * coh) + (tpii - ro); //縦y座標
                                // When the ruby is no longer than its base, it starts a quarter
                                // font lower.
                                if (d <= bl) ya += ft / 4;
                                if ((bl > 0 || baseLine > 0) && d > 0) {
                                    // Spreads d ruby characters over the bl cells of the base,
                                    // adding 1 when the base is more than half as long as the ruby
                                    // and never going below half the font size. Example: coh 47,
                                    // bl 2, d 3 gives 94 / 3 = 31, then 32; with d 6 it gives 15,
                                    // which is raised to hft.
                                    int step = (int) (bl * coh) / d;      //ルビ１文字の幅
                                    if (bl * 2 > d) step++;                //ルビとモトの幅補正
                                    if (step < hft) step = hft;
                                    for (int s = 0; s < d; s++) {
                                        // Ruby that runs past the usable column continues one line
                                        // to the left, at the y of cell j - 1. It stops once x
                                        // turns negative.
                                        if (ya > (cl - q[2]) * coh + G.mrg + ft / 4) { //段落尻で折り返し
                                            ya = (int) ((j - 1) * coh) + tpii - ro;
                                            wa = (int) (wa - xw);
                                            if (wa < 0) break;
                                        }
                                        String ch3 = rbuf.toString().substring(s, s + 1);
                                        // Listed punctuation is drawn rotated by rotateDraw; all
                                        // other ruby characters are drawn upright at half size.
                                        if ("、。「」-《》ー―‐～∥｜…‥（）〔〕［］｛｝〈〉『』【】ｰ()．".indexOf(ch3) < 0)
                                            canvas.drawText(ch3, wa, ya, paint);
                                        else {
                                            rotateDraw(canvas, rbuf.charAt(s), wa, ya, paint, hft);
                                        }
                                        ya += step;
                                    }
                                }
                            } else {
                                // Horizontal ruby sits above its base, 11/12 of a font above the
                                // row's baseline. When it is no longer than the base, it starts a
                                // quarter font to the right.
                                int wa = (int) (baseClm * xw) + xo;
                                int ya = (int) ((ln - baseLine - 1) * coh) - ft * 11 / 12 + tpii;
                                if (d <= bl) wa += ft / 4;
                                if ((bl > 0 || baseLine > 0) && d > 0) {
                                    int step = (int) (bl * xw / d);
                                    if (bl * 2 > d) step++;
                                    if (step < hft) step = hft;
                                    for (int s = 0; s < d; s++) {
                                        // Past the end of the row, ruby wraps to the next row at
                                        // the left offset xo. It stops if baseLine is already at
                                        // or beyond ln.
                                        if (wa > (cl - q[2]) * xw + G.mrg + ft / 4) {
                                            if (baseLine >= ln) break;
                                            ya = (int) (ya + coh);
                                            wa = xo;
                                        }
                                        canvas.drawText(rbuf.toString().substring(s, s + 1), wa, ya, paint);
                                        wa += step;
                                    }
                                }
                            }
                            // rbEnd keeps rvf true through the branch below. The closing mark
                            // therefore goes only into rbuf, which the next opening mark clears,
                            // and takes no cell.
                            paint.setTextSize(ft);
                            c[0] = -1;
                            fkr = false;
                            rbEnd = true;
                        }
                    }

                    if (rvf) { //ルビ文字を取得中
                        // Characters collected as ruby take no cell. With G.rbErs nothing is
                        // appended, so d is 0 and no ruby is drawn.
                        if (!G.rbErs && m != G.rb[0]) rbuf.append(m);
                    } else { // ルビでなければ・・・
                        // Line-end kinsoku: on the last usable cell, if the next character is in
                        // the first list or this one is an opening bracket or quote from the
                        // second list, the row ends early. i is not advanced, so the same
                        // character starts the next line.
                        if (j == cl - q[2] - 1 && (i < G.tsz[M.ti(idx)] - 1
                                && ("\u3001\u3002\uff0c\uff0e\uff1f\uff01\u309b\u309c\u30fd\u30fe\u309d\u309e\u3003\u3005\u2015\uff5e\u2026\u2025\u2019\u201d\uff09\u3015\uff3d\uff5d\u3009\u300b\u300d\u300f\u3011"
                                .indexOf(M.tbf(idx).charAt(i + 1)) > -1
                                || "‘“（〔［｛〈《「『【".indexOf(m) > -1))) {  // 行末禁則
                            break;
                        }
                        // Characters from U+3400 up to U+FF00, U+3005, or 'A' to 'z' extend a run.
                        // The first character of a run is remembered as the fallback ruby base.
                        if ('\u3400' <= m && m < '\uff00' || m == '\u3005' || 'A' <= m && m <= 'z') {
                            if (!fkr) {
                                baseStart = i;
                                baseClm = j;
                                baseLine = l;
                                fkr = true;
                            }
                        } else fkr = false;
                        //フツーの文字単独描画;
                        if (G.ved) {
                            if ("、。「」-《》ー―‐～∥｜…‥（）〔〕［］｛｝〈〉『』【】ｰ()．".indexOf(m) < 0) {
                                String s = "" + m;
                                int h;
                                int vo;
                                // Small kana move right by ft/8 and up by ft/10. Other glyphs are
                                // centred by their measured width. Example: ft 40 and width 24
                                // give h = (40 - 24 + 1) / 2 = 8.
                                if ("ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ".indexOf(m) > -1) {
                                    h = ft / 8;
                                    vo = ft / 10;
                                } else {
                                    float rfs = paint.measureText(s);        //ヒトツの文字の幅を得る
                                    if (rfs < ft) h = (int) ((ft - rfs + 1) / 2);
                                    else h = 0;
                                    vo = 0;
                                }
                                canvas.drawText(s, l * xw + xo + h, j * coh + tpii - vo, paint);
                            } else {
                                // With ruby on, '｜' is not drawn, and --j followed by the later
                                // ++j leaves the column unchanged.
                                if (G.ruby && m == '｜') --j;
                                else rotateDraw(canvas, m, l * xw + xo, j * coh + tpii, paint, ft);
                            }
                        } else {
                            // In horizontal mode characters up to 'z' are shifted right by a
                            // quarter font. '｜' again takes no cell when ruby is on.
                            if (G.ruby && m == '｜') --j;
                            else
                                canvas.drawText("" + m, j * xw + xo + (m <= 'z' ? ft / 4 : 0), (ln - l - 1) * coh + tpii, paint);
                        }
                        ++j;
                    }

                    // rvf is cleared only after the closing mark has passed through the branch
                    // above.
                    if (rbEnd) {
                        rvf = false;
                        rbEnd = false;
                    }
                    i++;
                    if (i >= G.tsz[M.ti(idx)] || m == 0x1a) break;
                } else {
                    // 改行文字だったらここに来る。
                    if (M.lfTest(m, j, q[0], rowOfs)) ++l;
                    else {
                        // Unless G.help is set, the EOF mark is always drawn and the newline mark
                        // only with G.lfm. In vertical mode the mark goes below the last cell
                        // used, at (j - 1) * coh + atl.
                        if (!G.help) {
                            int bhst = m == 0x1a ? 1 : 0;
                            if (m == 0x1a || G.lfm)
                                if (G.ved)
                                    creofDraw(canvas, bhst, (int) xw * l + xo, (int) ((j - 1) * coh) + tpii + atl, paint, ft);
                                else
                                    creofDraw(canvas, bhst, (int) xw * j + xo, (int) ((ln - l - 1) * coh) + tpii - (int) ft09, paint, ft);
                        }
                        // A newline cancels any unfinished ruby.
                        rvf = false;
                    }
                    // Steps past the newline, moves to the next row with offset 0 and resets the
                    // ruby base to the start of the next line. The break then moves to the next l;
                    // the ++l above cancels that move when lfTest is true.
                    i++;
                    baseLine = l - 1;
                    row++;
                    c[0] = -1;
                    baseStart = i;
                    baseClm = 0;
                    fkr = false;
                    rowOfs = 0;
                    break;
                }
            }
            if (i >= G.tsz[M.ti(idx)] || m == 0x1a) break;     // バッファ末尾
        }
        // Tag lines are drawn in blue when G.tagon is set and red otherwise, and not while
        // Dsp.jmpLt is set or in help. A tag is a horizontal segment (x0 to x2 at y1) in vertical
        // mode and a vertical segment (y1 to y2 at x0) in horizontal mode.
        if (Dsp.tagCnt[M.ti(idx)] > 0 && Dsp.jmpLt == null && !G.help) {
            if (G.tagon) paint.setColor(Color.BLUE);
            else paint.setColor(Color.RED);
            paint.setStrokeWidth(8);
            for (int t = 0; t < Dsp.tagCnt[M.ti(idx)]; t++) {
                if (Dsp.tagV[idx][t] != null) {
                    if (G.ved)
                        canvas.drawLine(Dsp.tagH[idx][t][0], Dsp.tagH[idx][t][1], Dsp.tagH[idx][t][2], Dsp.tagH[idx][t][1], paint);
                    else
                        canvas.drawLine(Dsp.tagH[idx][t][0], Dsp.tagH[idx][t][1], Dsp.tagH[idx][t][0], Dsp.tagH[idx][t][2], paint);
                }
            }
        }
        // Quarter-cell lengths used to size the marks below.
        int gx = (int) (xw / 4);
        int gy = (int) (coh / 4);
        // Each index entry maps through Idx.rlBuf to a line lr and is drawn only when lr is on
        // screen (G.cl to G.cl + lnv - 1). Example: lnv 20, cl 100, lr 105 gives (20 + 100 - 105 -
        // 1) = 14, so x = 14 * xw + lft + gx.
        if (Idx.idxCnt[M.ti(idx)] > 0 && !G.help) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(8);
            for (int s = 0; s < Idx.idxCnt[M.ti(idx)]; s++) {
                int k = Idx.getRow(s);
                if (k > -1) {
                    int lr = Idx.rlBuf[idx][k];//行番号から実インデクス
                    if (G.cl[idx] <= lr && lr < G.cl[idx] + G.lnv[idx])  //画面内
                        if (G.ved) {
                            k = (int) ((G.lnv[idx] + G.cl[idx] - lr - 1) * xw) + lft + gx;
                            canvas.drawLine(k, G.mrg, k + 2 * gx, G.mrg, paint);
                        } else {
                            k = (int) ((lr - G.cl[idx]) * coh) + tpii - (int) ft09;
                            canvas.drawLine(lft, k, lft, k + 2 * gy, paint);
                        }
                }
            }
        }
        if (G.clfix && idx == 0) {
            paint.setColor(Color.RED);
            paint.setStrokeWidth(6);
            for (int k = 0; k < G.lnv[idx]; k++) {
                int n = G.lnv[idx] - k + G.cl[idx];
                if (n % G.lnval == 0 && n > 0) {
                    if (G.ved) {
                        int x = (int) (k * xw) + lft;
                        canvas.drawLine(x - gx, G.mrg, x + gx, G.mrg, paint);
                        canvas.drawLine(x, G.mrg, x, G.mrg + (coh * 2 / 3), paint);
                    } else {
                        int y = (int) ((G.lnv[idx] - k) * coh);
                        canvas.drawLine(lft, y - gy, lft, y + gy, paint);
                        canvas.drawLine(lft, y, lft + 2 * gx, y, paint);
                    }
                }
            }
        }
        //cursor
        if (G.tpf && G.tpt[idx] >= 0 && G.ln < ln && G.clm < cl) {
            // The cursor's top-left point is the cell position with 0.9 * ft taken off the
            // baseline. Only the active pane G.v publishes it to ExViewBlk and asks that view to
            // redraw; otherwise xp is set to -1.
            int k;
            int n;
            if (G.ved) {
                k = (int) (G.ln * xw) + xo - 1;
                n = (int) (G.clm * coh) + tpii;
            } else {
                k = (int) (G.clm * xw) + xo - 1;
                n = (int) (G.ln * coh) + tpii;
            }
            n -= (int) ft09;
            if (idx == G.v) {
                ExViewBlk.xp[idx] = k;
                ExViewBlk.yp[idx] = n;
                if (Dsp.viewBlk != null) {
                    Dsp.viewBlk.invalidate();
                }
            }
        } else ExViewBlk.xp[idx] = -1;
        // Cleared only on this path; the early returns above leave Dsp.drawBusy as it was.
        Dsp.drawBusy = false;

        if (Dsp.cpPsf[idx]) {
            cpPsfv = idx;
            // new Handler() binds to the calling thread's Looper, so this needs a thread that has
            // one, as onDraw's UI thread does.
            Handler handler = new Handler();
            handler.postDelayed(delayFunc, 1500);
        } else Dsp.cpPsf[idx] = false;
        // The page is G.cl / lv + 1, where lv is lines per page (G.lnval when fixed in pane 0) and
        // is clamped to at least 1 to avoid dividing by zero. Example: cl 40, lv 20 gives page 3,
        // drawn at three times the font size.
        if (pgNmOn && G.Vfpg && G.Vfpv && pgNmDraw) {
            if (Fft.incFlg) paint.setColor(Color.BLUE);
            else paint.setColor(Color.RED);
            int lv = G.lnv[G.v];
            if (G.clfix && G.v == 0) lv = G.lnval;
            if (lv < 1) lv = 1;
            int q = ft * 3;
            paint.setTextSize(q);
            canvas.drawText(G.cl[G.v] / lv + 1 + "", 20, G.mrg + q, paint);
            Handler handler = new Handler();
            handler.postDelayed(delayFunc2, 1200);
        }
        pgNmOn = false;
        pgNmDraw = true;
    }

    /**
     * 縦書き用に回転させた一文字を描画
     */
    public static void rotateDraw(Canvas canvas, int c, float x, float y, Paint paint, int ft) {
        // Runs once, until G.rsvf is set. It renders a rotated '「' into an ft × ft ALPHA_8 bitmap
        // and scans the leading 2/5 of its bytes. Any ink there sets vadjst to 0.4. Example: ft 40
        // gives 1600 bytes, of which 640 are scanned.
        if (!G.rsvf) {
            String st = "「";
            CharSetting cs = CharSetting.getSetting(st);
            Paint pt = new Paint();
            if (G.typf != null) pt.setTypeface(G.typf);
            pt.setColor(Color.BLACK);
            pt.setTextSize(ft);
            Bitmap btp = Bitmap.createBitmap(ft, ft, Bitmap.Config.ALPHA_8);
            Canvas canvs = new Canvas(btp);
            canvs.rotate(cs.angle, ft / 2, ft / 2);
            canvs.drawText(st, 0, ft, pt);
            ByteBuffer bbf = ByteBuffer.allocate(btp.getByteCount());
            btp.copyPixelsToBuffer(bbf);
            byte[] b = bbf.array();
            int n = ft * ft;
            n = 2 * n / 5;                          // 先頭の2/5だけを調べる
            vadjst = 0;
            for (int i = 0; i < n; i++) {
                if (b[i] != 0) {
                    vadjst = 0.4f;
                    break;
                }
            }
            btp.recycle();
            G.rsvf = true;
        }
        // CharSetting.getSetting supplies the rotation angle and the x/y offsets in units of ft. A
        // character with no setting is not drawn.
        String st = String.valueOf((char) c);
        CharSetting cs = CharSetting.getSetting(st);
        if (cs != null) {
            // save/restore keeps the rotation about (x, y) from affecting later drawing on the
            // shared canvas.
            canvas.save();
            canvas.rotate(cs.angle, x, y);
            float sx = cs.x;
            if ("「《（〔［｛〈『【".indexOf(st) > -1 && vadjst > 0) {
                sx += vadjst;
            }
            // Offsets are scaled by the font size. Example: cs.x 0.1 with ft 40 moves the glyph 4
            // px.
            canvas.drawText(st, x + ft * sx, y + ft * cs.y, paint);
            canvas.restore();
        }
    }

    /**
     * Must run before creofDraw. SRC_ATOP paints the colour only where the copy is already opaque,
     * so the mark keeps its shape and takes the text colour.
     */
    static void creofBmGet(Resources r) {
        bm[0] = BitmapFactory.decodeResource(r, R.drawable.rcr);
        bm[1] = BitmapFactory.decodeResource(r, R.drawable.reof);
        src = new Rect(0, 0, bm[0].getWidth(), bm[0].getHeight());
        for (int i = 0; i < bc; i++) {
            bmcp[i] = bm[i].copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bmcp[i]);
            canvas.drawColor(G.cltx, PorterDuff.Mode.SRC_ATOP);
        }
        cltx_sv = G.cltx;
    }

    // 改行・EOFマークを文字色で描画
    static void creofDraw(Canvas canvas, int kind, int x, int y, Paint paint, int ft) {
        // Because SRC_ATOP keeps each pixel's alpha, tinted copies can be re-tinted in place
        // whenever the text colour changes.
        if (G.cltx != cltx_sv) {
            for (int i = 0; i < bc; i++) {
                new Canvas(bmcp[i]).drawColor(G.cltx, PorterDuff.Mode.SRC_ATOP);
            }
            cltx_sv = G.cltx;
        }
        // The mark is scaled into an ft × ft square whose top-left corner is (x, y).
        Rect rect = new Rect(x, y, x + ft, ft + y);
        canvas.drawBitmap(bmcp[kind], src, rect, paint);
    }

    /**
     * grid 1 rules every line boundary. grid 2 or more gives each line its own pair of rules,
     * inset j from its edges. grid 3 also adds short rules across each line at every cell
     * boundary, boxing each character.
     */
    static void gridDsp(Canvas canvas, int grid, int dofs, int fontSz, int gridW, float cellX, float cellY, int lineMax, int colMax, int wajOff) {
        int j, k, l;
        if (grid < 1) return;
        if (points == null || G.ved != ved_sv || grid != grid_sv || dofs != dofs_sv || fontSz != fsz_sv || gridW != gdw_sv ||
                cellX != x_sv || cellY != y_sv || lineMax != line_sv || colMax != clm_sv || wajOff != waj_sv) {
            ved_sv = G.ved;
            grid_sv = grid;
            dofs_sv = dofs;
            fsz_sv = fontSz;
            gdw_sv = gridW;
            x_sv = cellX;
            y_sv = cellY;
            line_sv = lineMax;
            clm_sv = colMax;
            waj_sv = wajOff;

            // With G.prSht the dofs offset moves the grid along x instead of y.
            if (G.prSht) {
                wajOff += dofs;
                dofs = 0;
            }
            // The cache fields were stored before this shift, so later comparisons use the raw
            // arguments.
            wajOff--;
            // Where the rules end: colMax cells below the top margin.
            int top = (int) (colMax * cellY) + G.mrg;
            // Floats in one set of rules: four per segment for lineMax + 1 segments. Example:
            // lineMax 20 gives 84.
            int half = 4 * (lineMax + 1);
            j = half;
            if (grid > 1) j *= 2; //十字
            try {
                if (grid > 2) j += 4 * (colMax + 10) * lineMax; //タテ線をプラス
                points = new float[j];
            } catch (OutOfMemoryError er) {
                // If the array cannot be allocated, a fixed message goes to M.Ctoast and nothing
                // is drawn on this call.
                M.Ctoast("\u63cf\u753b\u30e1\u30e2\u30ea\u30fc\u53d6\u5f97\u30a8\u30e9\u30fc\u3002\n\u30e1\u30e2\u30ea\u30fc\u4e0d\u8db3\u306e\u70ba\u3001\n\u7f6b\u7dda\u8868\u793a\u304c\u51fa\u6765\u307e\u305b\u3093\u3002");
                return;
            }
            l = points.length;
            int u = 0;
            if (grid > 1) {
                // Inset of each rule from the line edge, leaving a gridW percent wide band.
                // Example: fontSz 40, gridW 80 gives j = (40 - 32) / 2 = 4.
                j = (int) ((fontSz - gridW * (float) fontSz / 100.0f) / 2.0f);
                u = 1;
            } else j = 0;
            float f = (float) wajOff;

            // k << 2 is k * 4, the first float of segment k. With u = 1 the loop skips k = 0, so
            // the outer edge keeps only the +j rule from the second set.
            for (k = lineMax; k >= u; k--) {
                if (G.ved) {
                    points[(k << 2)]     = k * cellX + f - j;
                    points[(k << 2) + 1] = G.mrg + dofs;
                    points[(k << 2) + 2] = k * cellX + f - j;
                    points[(k << 2) + 3] = top + dofs;
                } else {
                    points[(k << 2)]     = f;
                    points[(k << 2) + 1] = G.mrg + dofs + k * cellY - j;
                    points[(k << 2) + 2] = f + cellX * colMax;
                    points[(k << 2) + 3] = G.mrg + dofs + k * cellY - j;
                }
            }
            if (grid > 1) {//十字になる
                for (k = lineMax - u; k >= 0; k--) {    //ヨコセン
                    if (G.ved) {
                        points[(k << 2)     + half] = k * cellX + f + j;
                        points[(k << 2) + 1 + half] = G.mrg + dofs;
                        points[(k << 2) + 2 + half] = k * cellX + f + j;
                        points[(k << 2) + 3 + half] = top + dofs;
                    } else {
                        points[(k << 2)     + half] = f;
                        points[(k << 2) + 1 + half] = G.mrg + dofs + k * cellY + j;
                        points[(k << 2) + 2 + half] = f + cellX * colMax;
                        points[(k << 2) + 3 + half] = G.mrg + dofs + k * cellY + j;
                    }
                }
                if (grid > 2) {  //タテ線をプラス
                    // Cross rules start after the two sets, at float 8 * (lineMax + 1), and each
                    // row boundary k moves p on by half.
                    int p = 2 * (lineMax + 1);
                    p = p << 2;
                    for (k = 0; k <= colMax; k++) {
                        for (int n = lineMax - 1; n >= 0; n--) {
                            int m = (n << 2);
                            // Logs the indexes and returns before drawLines if the next write
                            // would pass the end of the array.
                            if (m + p >= l) {
                                C.l("オーバーフロー " + k + " " + n + " " + (m + p) + " " + l);
                                return;
                            }
                            if (G.ved) {
                                points[m + p]     = n * cellX + wajOff + j;
                                points[m + 1 + p] = G.mrg + k * cellY + dofs;
                                points[m + 2 + p] = (n + 1) * cellX + wajOff - j;
                                points[m + 3 + p] = k * cellY + G.mrg + dofs;
                            } else {
                                points[m + p]     = k * cellX + wajOff;
                                points[m + 1 + p] = G.mrg + dofs + n * cellY + j;
                                points[m + 2 + p] = k * cellX + wajOff;
                                points[m + 3 + p] = G.mrg + dofs + (n + 1) * cellY - j;
                            }
                        }
                        p += half;
                    }
                }
            }
        }

        // Uses a new Paint, so the shared paint's colour, style and size are left untouched.
        Paint paint = new Paint();
        paint.setColor(G.clgd);
        paint.setStrokeWidth(1);
        canvas.drawLines(points, paint);
    }

    /**
     * canvas on Pdf
     */
    static int canvasDraw(Canvas canvas, int i, int fn, int max, int xw, int sho, int tpi) { // i=初頭位置　fn=現在頁番　max=最終頁
        C.l(i + " " + fn + " " + tpi);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // With G.prDan only odd pages clear to white; even pages are drawn without clearing first.
        if (!G.prDan || (fn & 1) > 0) canvas.drawColor(Color.WHITE);
        int clvl = G.prClval;
        int lnvl = G.prLnval;
        int tm = G.mrg;
        // G.mrg temporarily holds the print margin and is restored at the final return and the
        // empty-buffer return.
        G.mrg = (int) (G.prVmg * (float) sho / 100.0f);
        // Font size comes from the shorter side less the margins, reduced by prCsp percent and
        // split over clvl cells. Example: xw 800, sho 1000, mrg 50, prCsp 10, clvl 20 gives 630,
        // then 32.
        float lw = (float) ((xw < sho ? xw : sho) - G.mrg * 2) * (100 - G.prCsp) / 100.0f;
        int coh = (int) (lw / clvl + 0.5);
        int lwh = coh / 2;
        // Cell size along the text. Example: (1000 - 100) / 20 = 45.
        int cellH = (int) ((sho - G.mrg * 2) / (float) clvl);

        // Line pitch: the width less prHmg percent on each side, over lnvl lines. Example: prHmg
        // 10, xw 800, lnvl 20 gives 32.
        int px = (int) ((100 - 2 * G.prHmg) * (float) xw / 100.0f / lnvl);
        // n centres the lnvl lines in xw and shifts them by prHps percent; o then centres the
        // glyph in its pitch. Example: (800 - 640) / 2 = 80, and o = 0 + 80.
        int n = (xw - lnvl * px) / 2 + (int) (G.prHps * (float) xw / 100.0f);
        int o = (px - coh) / 2 + n;
        // Baseline of the first cell, worked out like tpii in _onDraw. Example: (45 - 32) / 2 +
        // 28.8 gives 35, plus 50 gives 85.
        int q = (int) ((cellH - coh) / 2.0f + 0.9 * coh) + G.mrg;
        int top;
        // top adds tpi and prVps percent. With G.prSht it shifts x through o; otherwise it shifts
        // y through q. It also becomes the grid's dofs.
        if (G.prSht) {
            top = tpi + (int) ((float) xw * G.prVps / 100.0f);
            o += top;
        } else {
            top = tpi + (int) ((float) sho * G.prVps / 100.0f);
            q += top;
        }
        // gridDsp reads G.ved, so the print orientation is swapped in for that call and then
        // restored.
        boolean rd = G.ved;
        G.ved = G.prVed;
        gridDsp(canvas, G.prGrid, top, coh, G.prGrdw, px, cellH, lnvl, clvl, n);
        G.ved = rd;

        G.tsz[M.ti()] = M.tbf().length();
        // An empty text restores G.mrg and returns 0.
        if (G.tsz[M.ti()] < 1) {
            G.mrg = tm;
            return 0;
        }
        if (G.typf != null) {
            paint.setTypeface(G.typf);
        }

        int atl = cellH / 4;
        paint.setColor(Color.BLACK);
        paint.setTextSize(coh);
        int[] ll = new int[]{-1, -1, -1};
        int baseLine = lnvl - 1;
        int row = 0;
        int rowOfs = 0;
        boolean rf = false;
        int baseClm = 0;
        boolean jisp = false;
        boolean fi = false;
        char m = '\0';
        int rbs = i;
        int baseStart = i;

        // For pages after the first, M.lineCount supplies the starting row and offset. The text
        // index comes from the caller in i.
        if (fn > 1) {
            int[] y = M.lineCount(clvl, (fn - 1) * lnvl);
            row = y[1];
            rowOfs = y[2];
        }

        // Same layout loop as _onDraw with print metrics. It has no selection, cursor or newline
        // marks, and kinsoku applies only in vertical mode.
        for (int k = lnvl - 1; k >= 0; k--) {
            int[] y = M.rowValSet(true, row, rowOfs);         // next row の開始値
            int j = y[0];
            rowOfs = y[1];
            C.l(row + " " + rowOfs + " " + j);
            while (j < clvl - y[2]) {
                try {
                    m = M.tbf().charAt(i);            //文字取出し
                } catch (Exception e1) {
                    // Reading past the end returns i as the stop index without restoring G.mrg.
                    return i;
                }
                if (m == '｜') { //ルビ対象語先頭の印
                    ll[0] = i + 1;
                    ll[1] = k;
                    ll[2] = j;
                }
                if (m != '\n' && m != 0x1a) {
                    if (G.ruby) { //ルビ処理
                        if (m == G.rb[0]) {
                            rbuf.setLength(0);
                            rbs = i;  //インデックスを保存
                            rf = true;
                        }
                        if (m == G.rb[1] && rf) {          //　ルビの終わり部だから出力の支度をする
                            C.l("\u30eb\u30d3\u5bfe\u8c61\u8a9e\u5148\u982d\uff1a" + ll[0]);
                            if (ll[0] > -1) { //対象語が見つかった
                                baseStart = ll[0];
                                baseLine = ll[1];
                                baseClm = ll[2];
                            }
                            paint.setTextSize(lwh);
                            int d = rbuf.length();                          //ルビ文字の数
                            int bl = rbs - baseStart;                       //ルビ対称語の文字数
                            if (G.prVed) {
                                int wa = baseLine * px + o + coh;
                                int ya0 = q - (int) (coh * 0.45);
                                int ya = baseClm * cellH + ya0;
                                if (d <= bl) ya += coh / 4;
                                if ((bl > 0 || baseLine > 0) && d > 0) {
                                    int step = bl * cellH / d;
                                    if (bl * 2 > d) step++;
                                    if (step < lwh) step = lwh;
                                    for (int s = 0; s < d; s++) {
                                        // Vertical ruby that runs past the page's last cell moves
                                        // one pitch to the left and restarts at the first cell,
                                        // ya0.
                                        if (ya > cellH * clvl + G.mrg + coh / 4 + top) {
                                            wa -= px;
                                            if (wa < 0) break;
                                            ya = ya0;
                                        }
                                        String ch3 = rbuf.toString().substring(s, s + 1);
                                        if ("、。「」-《》ー―‐～∥｜…‥（）〔〕［］｛｝〈〉『』【】ｰ()．".indexOf(ch3) < 0)
                                            canvas.drawText(ch3, wa, ya, paint);
                                        else {
                                            C.l("" + rbuf.charAt(s));
                                            rotateDraw(canvas, rbuf.charAt(s), wa, ya, paint, lwh);
                                        }
                                        ya += step;
                                    }
                                }
                            } else {
                                int wa = baseClm * px + o;
                                int ya = (lnvl - baseLine - 1) * cellH - coh + q;
                                if (d <= bl) wa += coh / 4;
                                if ((bl > 0 || baseLine > 0) && d > 0) {
                                    int step = bl * px / d;
                                    if (bl * 2 > d) step++;
                                    if (step < lwh) step = lwh;
                                    for (int s = 0; s < d; s++) {
                                        if (wa - o > px * clvl + G.mrg + coh / 4) {
                                            if (baseLine >= lnvl) break;
                                            ya += cellH;
                                            wa = o;
                                        }
                                        canvas.drawText(rbuf.toString().substring(s, s + 1), wa, ya, paint);
                                        wa += step;
                                    }
                                }
                            }
                            paint.setTextSize(coh);
                            ll[0] = -1;
                            jisp = true;
                            fi = false;
                        }
                    }
                    if (rf) { //ルビ文字を取得中
                        // Print always collects ruby text; G.rbErs is not checked here.
                        if (m != G.rb[0])
                            rbuf.append(m);
                    } else { // ルビでなければ・・・
                        if ('\u3400' <= m && m < '\uff00' || m == '\u3005' || 'A' <= m && m <= 'z') {
                            if (!fi) {
                                baseLine = k;
                                baseClm = j;
                                baseStart = i;
                                fi = true;
                            }
                        } else fi = false;
                        if (G.prVed) {
                            if (j == clvl - y[2] - 1 &&
                                    (i < (G.tsz[M.ti()] - 1)) &&
                                    (("\u3001\u3002\uff0c\uff0e\uff1f\uff01\u309b\u309c\u30fd\u30fe\u309d\u309e\u3003\u3005\u2015\uff5e\u2026\u2025\u2019\u201d\uff09\u3015\uff3d\uff5d\u3009\u300b\u300d\u300f\u3011"
                                            .indexOf(M.tbf().charAt(i + 1)) > -1) ||
                                            "\u2018\u201c\uff08\u3014\uff3b\uff5b\u3008\u300a\u300c\u300e\u3010".indexOf(m) > -1)) { // 行末禁則
                                break;
                            }
                            if ("、。「」-《》ー―‐～∥｜…‥（）〔〕［］｛｝〈〉『』【】ｰ()．".indexOf(m) < 0) {
                                String s = "" + m;
                                int w;
                                int f;
                                // Characters up to 'z' use a fixed quarter-font offset. Small kana
                                // are nudged, and other glyphs are centred by their measured
                                // width.
                                if (m > 'z') {
                                    if ("ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ".indexOf(m) > -1) {
                                        w = coh / 8;
                                        f = coh / 10;
                                    } else {
                                        float rfs = paint.measureText(s);
                                        w = rfs < coh ? (int) ((coh - rfs + 1) / 2) : 0;
                                        f = 0;
                                    }
                                } else {
                                    w = coh / 4;
                                    f = 0;
                                }
                                canvas.drawText(s, px * k + o + w, cellH * j + q - f, paint);
                            } else {
                                if (G.ruby && m == '｜') --j;
                                else
                                    rotateDraw(canvas, m, px * k + o, cellH * j + q, paint, coh);
                            }
                        } else { //横書き
                            if (G.ruby && m == '｜') --j;
                            else
                                canvas.drawText("" + m, px * j + o + (m <= 'z' ? coh / 4 : 0), cellH * (lnvl - k - 1) + q, paint);
                        }
                        ++j;
                    }
                    if (jisp) {
                        rf = false;
                        jisp = false;
                    }
                    i++;
                    if (i >= G.tsz[M.ti()] || m == 0x1a) break;
                } else {
                    // 改行文字だったらここに来る。
                    if (M.lfTest(m, j, y[0], rowOfs)) ++k;
                    // Advances past the newline to a fresh row and resets ruby state. No newline
                    // mark is drawn in print.
                    ++i;
                    row++;
                    baseLine = k - 1;
                    ll[0] = -1;
                    rowOfs = 0;
                    rf = false;
                    baseClm = 0;
                    fi = false;
                    baseStart = i;
                    break;
                }
            }
            if (i >= G.tsz[M.ti()] || m == 0x1a) break;     // バッファ末尾
        }
        // The footer shows the title (if longer than one character) or G.fn, then page / total.
        // With prDan it appears only on even pages and the last page, counting pages in pairs: fn
        // 3 gives 2, and max 5 gives 3.
        if (!G.prDan || ((fn & 1) == 0 || fn == max)) {
            String st;
            if (G.ttl[M.ti()].length() > 1) st = G.ttl[M.ti()] + "　";
            else st = G.fn[M.ti()] + "　";
            st += G.prDan ? ((fn - 1) / 2 + 1) : fn;
            st += " / ";
            st += !G.prDan ? max : ((max - 1) / 2 + 1);
            paint.setTextSize(coh * 3 / 4);
            // Appends a fixed notice when G.free is false.
            if (!G.free) st += "　原稿作文試用中";
            // Paired pages without G.prSht put the footer at sho + top; all others use sho. The
            // text is drawn at x = n - px / 2.
            int bottom = G.prDan && !G.prSht ? sho + top : sho;
            canvas.drawText(st, n - px / 2, bottom - G.mrg + cellH, paint);
        }
        // Returns the index of the first character not drawn, which the caller can pass back as i
        // for the next page.
        G.mrg = tm;
        return i;
    }

}
