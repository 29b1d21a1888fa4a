/*
 * Draws a note's text inside its view, laid out vertically or horizontally according to G.tagv.
 * The static onDrawSub is shared with TagDraw2, its n selecting the screen index; per-note line
 * count, font size, text and view size come from the Dsp arrays indexed by n and the note number.
 * The note number is read from Dsp.tagDraw in the constructor that takes attributes.
 */
package co.jp.dorrolix.ved;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TagDraw extends TextView{

  static Paint paint = new Paint();
  int tag;

 public TagDraw(Context context) {
   super(context);
   setFocusable(true);
 }

 public TagDraw(Context context,AttributeSet attrs){
   super(context,attrs);
   setFocusable(true);
   tag = Dsp.tagDraw;
 }

 @Override
 protected void onDraw(Canvas canvas) {

   onDrawSub(0, tag, canvas);

 }

 static void onDrawSub(int n, int t, Canvas canvas){
   int num = Dsp.tagN[n][t];
   int wd = Dsp.tagV[n][t].getWidth();
   int ht = Dsp.tagV[n][t].getHeight();
   int ff = Dsp.tagF[n][t];
   float fs = ff;
 int x0, y0; // 表示開始位置
 int sx, sy; // 文字送り(x, y)
 if (G.tagv){
  sx = (int)(1.3f * fs);
  // Vertical text runs in columns placed right to left and centred; e.g. wd 200, num 3, ff 20
  // gives sx 26 and x0 (200-78+6)/2 = 64.
  x0 = (wd - num * sx + (sx - ff)) / 2;
  sy = (int)(fs * 1.1f);
  y0 = ff + 10;
 }
 else{
  sy = (int)(fs * 1.3f);
  // Horizontal lines are centred vertically, with ff added to reach the first baseline.
  y0 = (ht - num * sy) / 2 + ff;
  sx = (int)(1.1f * fs);
  x0 = 10;
 }
 if (G.typf != null) paint.setTypeface(G.typf);
 int yskp = sy/4;
	 paint.setColor(G.cltx);
	 paint.setTextSize(fs);
   int row = num - 1;
   String mesg = Dsp.tagS[M.ti(n)][t];
     int mss = mesg.length();
     if (mss < 1) return;

     int j = 0;
	 // Row counts down from num-1, so the first line lands in the rightmost column when vertical
	 // and, through num-row-1, at the top when horizontal; j carries across lines.
	 for (; row >= 0; row--){
     int i = 0;
     char c;
     do {
       c = mesg.charAt(j);
       if (c == '\n' || c == '\u001A'){
         if (c != '\u001A') j++;
         break;
       }
     //☆文字分解(縦にする半角など)
      if (G.tagv){ // 縦書き
	     if ("\u3001\u3002\u300c\u300d-\u300a\u300b\u30fc\u2015\u2010\uff5e\u2225\uff5c\u2026\u2025\uff08\uff09\u3014\u3015\uff3b\uff3d\uff5b\uff5d\u3008\u3009\u300e\u300f\u3010\u3011\uff70()\uff0e".indexOf(c) < 0){
			 String s = ""+c;
	         int xj;
	         int yj;
	       // Wide characters are centred by measured width, listed ones get a small offset, and
	       // narrow ones shift right by ff/4.
	       if (c > 'z'){
				if ("ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ".indexOf(c) > -1){
					xj = ff/8;
					yj = ff/10;
				}
				else{
				 float b = paint.measureText(s);
				 xj = (b < fs)? (int)((fs - b + 1.0f) / 2.0f): 0;
				 yj = 0;
				}
           }
	       else{
				xj = ff/4;
				yj = 0;
	       }
	       canvas.drawText(s, sx*row + x0 + xj, sy*i + y0 - yj, paint);
	     }
	     else{
			// 括弧・長音などは回転して描画
			ExView.rotateDraw(canvas, c, sx*row + x0, sy*i + y0, paint, ff);
	     }
      }
      else{ // 横書き
	       canvas.drawText(""+c, sx*i + x0 + ((c<='z')? ff/4: 0), (num - row - 1)*sy + y0, paint);
      }
       i++;
       j++;
     } while (j < mss && c != '\u001A');
     if (j >= mss || c == '\u001A') return;
   }
 }
}
