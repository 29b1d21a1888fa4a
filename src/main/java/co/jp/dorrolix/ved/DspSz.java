package co.jp.dorrolix.ved;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/**
 * Sizes in pixels: the whole display, the display area the app may use, and a view.
 */
public class DspSz {
	static Point getRealSize(Activity ac) {
		Point p = new Point();
		ac.getWindowManager().getDefaultDisplay().getRealSize(p);
		return p;
	}

	static Point getDisplaySize(Activity ac) {
		Point p = new Point();
		ac.getWindowManager().getDefaultDisplay().getSize(p);
		return p;
	}

	static Point getViewSize(View v) {
		return new Point(v.getWidth(), v.getHeight());
	}
}
