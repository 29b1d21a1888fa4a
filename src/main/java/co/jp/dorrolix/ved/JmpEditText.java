/*
 * An EditText whose back-key release, seen before the IME acts, clears G.imecvf when it is set and
 * recounts hits of the search field's text through Jmp.wordCnt. The key is then passed to the
 * normal handling.
 */
package co.jp.dorrolix.ved;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

class JmpEditText extends EditText {
	public JmpEditText(Context context) {
		super(context);
	}

	public JmpEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if(G.imecvf){
				G.imecvf = false;
				String s = ((EditText) findViewById(R.id.Str)).getText().toString();
				if(s.length()>0)
					Jmp.wordCnt(s);
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
