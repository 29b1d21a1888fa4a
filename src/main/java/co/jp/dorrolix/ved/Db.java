/*
 * Shows the Mesg extra as a dialog and reports the answer to the caller. Yes returns RESULT_OK
 * with the Num extra, but only when a Num was passed; No returns RESULT_CANCELED with Num. With YN
 * false it shows a single confirm button. With Mf true a checkbox mirrors G.mngMf and is saved
 * back on Yes.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Db extends Activity {
    Intent data;
    int num;
    CheckBox mf;
    boolean yesno, modif;
    TextView str;
    int ypos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      // Line spacing multiplier, raised to 1.3 when the custom typeface G.typf is set.
      float f = 1.2f;
      if (!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.db);
      str = ((TextView)findViewById(R.id.Str));
	    if (null != G.typf) {                               // フォント設定済み
        str.setTypeface(G.typf);         // フォント設定
	      f = 1.3f;
      }
      str.setLineSpacing(1.0f, f);
      Intent i = getIntent();
      yesno = (boolean) i.getBooleanExtra("YN", false);
      modif = (boolean) i.getBooleanExtra("Mf", false);
      num = i.getIntExtra("Num", -1);
      ypos = i.getIntExtra("Ypos", -1);                  // 画面上位置
	    if (!yesno) {
	      ((Button)findViewById(R.id.Yes)).setText("確 認");
	      ((Button)findViewById(R.id.No)).setVisibility(View.GONE);
      }
	    if (modif) {
	      mf = (CheckBox)findViewById(R.id.Modif);
	      mf.setVisibility(View.VISIBLE);
	      mf.setChecked(G.mngMf);
      }
      CharSequence cs = i.getStringExtra("Mesg");
  	  str.setText(cs);
	    data = new Intent();
	  }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
	    // View.setY exists only from Honeycomb on, and the layout moves only when a Ypos extra was
	    // given.
	    if (ypos > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    ((LinearLayout)findViewById(R.id.Full)).setY(ypos);	// 位置指定
	  }

    public void Yes(View view) {                                    // 『実行』ボタン押
 	    // Without a Num extra the dialog just closes and leaves the default result.
 	    if (num > -1) {
 	      if (modif)  G.mngMf = mf.isChecked();
        data.putExtra("Num", num);                                // リザルト値設定
        setResult(RESULT_OK, data);
      }
      finish();
	  }

    public void No(View view) {
      setResult(RESULT_CANCELED, data);                                   // リザルト値設定
      data.putExtra("Num", num);                                  // 引数付加
      finish();
	  }

  	@Override
	  public boolean dispatchKeyEvent(KeyEvent event) {
  	  // Every key event, Back included, is passed on to default handling.
  	  switch (event.getAction()) {
	    case KeyEvent.KEYCODE_BACK:
    	  break;
	    }
	    return super.dispatchKeyEvent(event);
	  }
}
