/*
 * Shows an info screen with a link line and, unless G.free is set, a notice about removing limits
 * by purchase; any touch closes it.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class Info extends Activity {

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		TextView t=(TextView)findViewById(R.id.Mesg);
		TextView l;
		l=(TextView)findViewById(R.id.Link);  l.setText("https://maker.example/sys/android.htm");
		setTitle(" ご 案 内");
		if(!G.free){
			t.setText("起動画面の『制限解除Key購入』ﾎﾞﾀﾝからご購入して頂きますと、保存文字数の制限等全ての機能制限が解除されます。\n"+
					 "GooglePlayｽﾄｱ、Amazonｽﾄｱでご購入ください。");
		}	else t.setVisibility(View.GONE);
	}
	@Override public boolean onTouchEvent(MotionEvent event) {
			finish(); return true;
	}
	/**
	 * Opening the options menu also just closes the screen.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu){ finish(); return true; }
}
