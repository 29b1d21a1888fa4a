/*
 * Recomputes the editor's usable height on every measure pass, from the visible window frame minus
 * G.mrg and G.mnBh, so the edit view shrinks or grows with the soft keyboard. hsz_sv holds the
 * last height: while it is negative, a pass only records a baseline. On SDK 23, a rise smaller
 * than SbMnll's height plus 5 is recorded but not applied. When keyMod is on, the keyboad view's
 * height plus 8 is subtracted from G.hsz_e.
 */
package co.jp.dorrolix.ved;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ImeDetect extends LinearLayout {
	public static int hsz_sv;
	static int i_md;
	Rect r=new Rect();
	public ImeDetect(Context context, AttributeSet attrs) { super(context, attrs); }
    @Override protected void onMeasure(int wMeasureSpec, int hMeasureSpec){
		int hsz;
		if(Edit.ac!=null && Edit.editView!=null){
			Point rs=DspSz.getRealSize(Edit.ac), dz=DspSz.getDisplaySize(Edit.ac),vz=DspSz.getViewSize(Edit.editView);
			C.l(rs.y+" "+dz.y+" "+vz.y);
		}
	    getWindowVisibleDisplayFrame(r);
        C.l(r.top+" "+r.bottom);
    	if(!G.stbd){
            C.l(r.top+"");
    	}
	    // A zero bottom means no frame is available yet, so the layout is left unchanged.
	    if(r.bottom>0){
			hsz=r.bottom-r.top-G.mrg-G.mnBh;
	    	C.l("領域変化 "+hsz_sv+" → "+hsz);
	    	if(hsz_sv<0){ hsz_sv=hsz; super.onMeasure(wMeasureSpec,hMeasureSpec); return; }
	    	if(Build.VERSION.SDK_INT==23 && hsz>hsz_sv){
	    		int sbn=Edit.SbMnll.getHeight();
	    		C.l("sbn："+sbn);
	    		if(hsz-hsz_sv<sbn+5){
	        		C.l("SbMnll高さ程度少し増えた場合は無視する "+(hsz-hsz_sv));
				    hsz_sv=hsz; super.onMeasure(wMeasureSpec,hMeasureSpec); return;  						
	    		}
	    	}
	    	G.hsz_e=hsz;
			if(Edit.keyMod){  G.hsz_e-=Edit.keyboad.getHeight()+8;
		    	C.l(Edit.keyboad.getWidth()+" x "+Edit.keyboad.getHeight()); }
			Edit.edvLp.height=G.hsz_e+G.mrg;
	    	C.l(Edit.keyMod+" G.hsz_e+G.mrg "+G.hsz_e+" + "+G.mrg);
	    	hsz_sv=hsz;
			Edit.editView.invalidate();
	    }
    	super.onMeasure(wMeasureSpec,hMeasureSpec);
    }

}
