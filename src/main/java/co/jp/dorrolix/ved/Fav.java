/*
 * Shows the text passed in the "Mesg" extra and closes with a result code that tells the caller
 * which button was pressed: RESULT_OK, 1, 2 or RESULT_CANCELED. The "Fav" extra hides the Fv
 * button, and "fromInt" relabels it.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class Fav extends Activity {
    TextView text;
    Intent data;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The full-screen flag is added before super.onCreate and setContentView, so the window
		// starts without the status bar.
		if (!G.stbd) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //FullScr
		}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fav);
        text = (TextView) findViewById(R.id.Str);
		// Line spacing is 1.2 with the default font, or 1.3 when G.typf supplies a typeface.
		float lineSpc = 1.2f;
		if (G.typf!=null) {
			text.setTypeface(G.typf);
			lineSpc = 1.3f;
		}
		text.setLineSpacing(1.0f, lineSpc);
		Intent intent = getIntent();
		String str = intent.getStringExtra("Mesg");
		text.setText(str);
		Button fv = (Button)findViewById(R.id.Fv);
		boolean fFav = intent.getBooleanExtra("Fav", false);
		if (fFav) {
			fv.setVisibility(View.GONE);
		}
		if (intent.getBooleanExtra("fromInt", false))
			fv.setText("アプリ起動");
		// The same empty Intent goes back with every result, so the caller can tell the choices
		// apart only by the result code.
		data = new Intent();
	}

    public void Open (View v) {
		setResult(RESULT_OK , data);
		finish();
    }
    public void Prv (View v) {
		setResult(1 , data);
		finish();
    }
    public void Fv (View v) {
		setResult(2 , data);
		finish();
    }
    public void Close (View v) {
        setResult(RESULT_CANCELED, data);
        finish();
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	event.getAction();
        return super.dispatchKeyEvent(event);
    }
}
