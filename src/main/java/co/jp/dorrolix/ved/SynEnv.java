/*
 * Lets the user set how the synonym list starts: radio buttons 0/1 choose whether G.synhit is on,
 * and 2/3 choose G.synjst as -1 or 0. OK writes both choices back, while Close and opening the
 * options menu leave them unchanged.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

public class SynEnv extends Activity {

	TextView titl;
	RadioButton[] radioButtons = new RadioButton[4]; // [0]=off

  @Override
  public void onCreate(Bundle savedInstanceState) {
  	if (!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.synenv);
      titl = (TextView)findViewById(R.id.Titl) ;
      titl.setText("類語一覧 起動状態設定");

      for (int i = 0; i < 4; i++){
	        // The buttons are found by name "rb0" to "rb3" at run time, so the layout must define
	        // these ids.
	        final int id = getResources().getIdentifier("rb"+i,"id", getPackageName());
	        radioButtons[i] = (RadioButton)findViewById(id);
      }

      radioButtons[0].setChecked(!G.synhit);
      radioButtons[1].setChecked(G.synhit);
      if (G.synjst < 0) radioButtons[2].setChecked(true);
      else                     radioButtons[3].setChecked(true);
  }

  public void OK(View v){
		G.synhit = radioButtons[1].isChecked();
		if (radioButtons[2].isChecked()) G.synjst = -1;
		else                             G.synjst = 0;
      finish();
  }

  public void Help(View v){
  	Intent it = new Intent();
  	it.setClassName(G.pack, G.pack+".Help");
	// Only a package ending in "ved" passes the class name; otherwise the help page is chosen
	// through G.hpg.
	if ( G.pack.endsWith("ved")) it.putExtra("ClassName", getClass().getName());
	else G.hpg = 3;
  	startActivity(it);
  }

  public void Close(View v){
      finish();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
  	finish();
  	return super.onPrepareOptionsMenu(menu);
  }
}
