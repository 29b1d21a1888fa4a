/*
 * Draws the threshold graph from Fft's static geometry and values on every invalidate. It draws
 * the axes, volume and frequency threshold lines, and a green trigger area. It also shows bars for
 * the last 30 peaks and the hit counter. Nothing is drawn until Fft.setUp is true.
 */
package co.jp.dorrolix.ved;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

//------------------------------------------------------------------------------------------------------------------------
class FftView extends View {
    /**
     * History length: one bar per onDraw call, newest at index 0.
     */
    final int pkmx = 30;
    int [][] pk = new int[2][pkmx];
    public FftView(Context context) {
        super(context);
        this.setFocusable(true);
    }
    public FftView(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if ( ! Fft.setUp ) return;
        Paint p = new Paint();
        p.setColor(Color.argb(255, 0, 0, 0));
        p.setStrokeWidth(5);    // 座標軸ペイント
        canvas.drawLine( Fft.vlft, Fft.vbtm, Fft.vlft, Fft.vtop, p );
        canvas.drawLine( Fft.vlft - 2, Fft.vbtm, Fft.vrgt, Fft.vbtm, p );
        p.setStrokeWidth(2);    // 目盛り線ペイント
        // Volume maps over GrfHi: with GrfHi 770, a threshold of 25 sits 192 px above vbtm.
        int hy = Fft.vbtm - G.Vfvl * Fft.GrfHi / ( Fft.EVOL[1] - Fft.EVOL[0] );
        canvas.drawLine( Fft.vlft, hy, Fft.vrgt, hy, p );
        // Frequency is scaled by 7900 Hz: with GrfWd 1020, 3500 Hz lands 451 px right of vlft.
        int vx = Fft.vlft + G.Vffq * Fft.GrfWd / ( Fft.EFRQ[1] - Fft.EFRQ[0] );
        canvas.drawLine( vx, Fft.vbtm, vx, Fft.vtop, p );
        Rect rct = new Rect( vx, Fft.vtop, Fft.vrgt, hy );
        p.setColor( Color.GREEN );
        canvas.drawRect( rct, p );
        p.setColor(Color.BLUE);    // 録音レベル
        p.setStrokeWidth(10);
        int hx = Fft.vlft + Fft.max_hzsv * Fft.GrfWd / ( Fft.EFRQ[1] - Fft.EFRQ[0] );
        hx += 5;
        int  hy2 = Fft.max_dbsv * Fft.GrfHi / ( Fft.EVOL[1] - Fft.EVOL[0] );
        // Clamped so a loud peak stops at the top of the graph.
        if ( hy2 > Fft.GrfHi ) { hy2 = Fft.GrfHi; }
// 履歴
        System.arraycopy(pk[0], 0, pk[0], 1, pkmx-1);    // 横座標
        System.arraycopy(pk[1], 0, pk[1], 1, pkmx-1);    // 縦座標
        pk[0][0] = hx;
        pk[1][0] = Fft.vbtm - hy2;
        for(int i=0; i < pkmx; i++) {
            canvas.drawLine( (float)pk[0][i], Fft.vbtm, (float)pk[0][i],
                    (float)pk[1][i], p   );
        }

        p.setTextSize(70);
        // Blue after a short (forward) decision, red after a sustained one.
        if ( Fft.incFlg ) p.setColor(Color.BLUE);
        else p.setColor(Color.RED);
        canvas.drawText( ""+ Fft.hitCnt, vx+20, Fft.vbtm - Fft.GrfHi / 2, p );

    }
}
