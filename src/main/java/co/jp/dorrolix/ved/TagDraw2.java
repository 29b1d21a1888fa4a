/*
 * Shows the note chosen by Dsp.tagDraw at inflation, drawn by the shared TagDraw.onDrawSub with
 * screen index 1 rather than 0.
 */
package co.jp.dorrolix.ved;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

final class TagDraw2 extends TextView{

	Paint paint = new Paint();
	int tag;

	public TagDraw2(Context context) {
		super(context);
		setFocusable(true);
	}

	public TagDraw2(Context context,AttributeSet attrs){
		super(context,attrs);
		setFocusable(true);
		tag = Dsp.tagDraw;
	}

	@Override
	protected void onDraw(Canvas canvas){
		TagDraw.onDrawSub(1, tag, canvas);
	}
}
