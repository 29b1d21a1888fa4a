package co.jp.dorrolix.ved;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pane 1 of the split viewer; drawing delegates to ExView._onDraw with index 1.
 */
final class ExView2 extends View {

	public ExView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ExView._onDraw(1, canvas);
	}
}
