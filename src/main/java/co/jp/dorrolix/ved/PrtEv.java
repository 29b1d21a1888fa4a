/*
 * Edits print settings stored in G fields: eight integers in num[0..7], a grid choice among four
 * radio buttons, and five check boxes. valuesDsp copies G into the views. Tapping a number binds
 * the seek bar to that field through sbarea. OK writes the views back into G. Pview also writes
 * them into G, opens PrtPv, and onActivityResult then puts back the nine numeric values it saved.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class PrtEv extends Activity implements OnSeekBarChangeListener {
	TextView fid,num[];
	RadioButton vrd0[];
	CheckBox ved,sht,dan,goth,bold;
	SeekBar sb;
	int sbNo;
	/**
	 * Inclusive {min,max} for each of num[0..7]. The bar runs from 0 to max-min and is offset by
	 * min, so for index 5 (-15..15) the max is 30 and a value of 0 sits at progress 15.
	 */
	int sbarea[][]={{10,50},{10,50},{10,40},{1,20},{1,20},{-15,15},{-15,15},{20,80}};
	Drawable numbox_sel,numbox;
	/**
	 * Read from the MaxPg extra (default 0) and passed unchanged to the preview.
	 */
	int maxpg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag must be added before super.onCreate and setContentView; it is added
		// only when G.stbd is false.
		if(G.stbd==false){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}
		super.onCreate(savedInstanceState);
		M.keepScreen(getWindow());
		setContentView(R.layout.prt2);
		num=new TextView[9];
		vrd0=new RadioButton[4];
		numbox_sel=getResources().getDrawable(R.drawable.num_shape_sel);
		numbox=getResources().getDrawable(R.drawable.num_shape);
		int id;
		fid=(TextView)findViewById(R.id.Fid);
		maxpg=getIntent().getIntExtra("MaxPg",0);
		fid.setText("印刷書式を指定してください。\n400字詰原稿用紙(20x20)は「400字詰設定」ボタンで自動設定されます。");
		// Views are found by the resource names "Num0".."Num8" in package G.pack. num[8] is the
		// seek bar's readout, not a setting.
		for (int i=0;i<9;i++){
			id=getResources().getIdentifier("Num"+i,"id",G.pack);
			num[i]=(TextView)findViewById(id);}
		sb=(SeekBar)findViewById(R.id.Sb);		
		sbNo=0;
		ved=(CheckBox)findViewById(R.id.Ved);
		sht=(CheckBox)findViewById(R.id.Sht);
		dan=(CheckBox)findViewById(R.id.Dan);
		goth=(CheckBox)findViewById(R.id.Goth);
		bold=(CheckBox)findViewById(R.id.Bold);
		valuesDsp();
	}

	void valuesDsp(){
		int id;
		for (int i=0;i<4;i++){
			id=getResources().getIdentifier("Vrd0"+i,"id",G.pack);
			vrd0[i]=(RadioButton)findViewById(id);}
		num[0].setText(""+G.prClval);
		num[1].setText(""+G.prLnval);
		num[2].setText(""+G.prCsp);
		num[3].setText(""+G.prVmg);
		num[4].setText(""+G.prHmg);
		num[5].setText(""+G.prVps);
		num[6].setText(""+G.prHps);
		num[7].setText(""+G.prGrdw);
		// G.prGrid must be 0..3 to index vrd0.
		vrd0[G.prGrid].setChecked(true);
		ved.setChecked(G.prVed);
		sht.setChecked(G.prSht);
		dan.setChecked(G.prDan);
		goth.setChecked(G.prGoth);
		bold.setChecked(G.prBold);
		if(G.prTyp!=2){
			((LinearLayout)findViewById(R.id.Pdf)).setVisibility(View.GONE);}
		sb.setOnSeekBarChangeListener(this);
		sbDsp(false);
	}

	public void OK(View v){
		// Integer.valueOf throws NumberFormatException on non-integer text; SbCall, the seek bar
		// and Set400 all write integer text.
		G.prClval=Integer.valueOf(num[0].getText().toString());
		G.prLnval=Integer.valueOf(num[1].getText().toString());
		G.prCsp=Integer.valueOf(num[2].getText().toString());
		G.prVmg=Integer.valueOf(num[3].getText().toString());
		G.prHmg=Integer.valueOf(num[4].getText().toString());
		G.prVps=Integer.valueOf(num[5].getText().toString());
		G.prHps=Integer.valueOf(num[6].getText().toString());
		G.prGrdw=Integer.valueOf(num[7].getText().toString());
		// The first checked button wins; if none is checked, G.prGrid keeps its old value.
		for (int i=0;i<4;i++){
			if(vrd0[i].isChecked()==true){
				G.prGrid=i;
				break;}}
		G.prVed=ved.isChecked();
		G.prSht=sht.isChecked();
		G.prDan=dan.isChecked();
		G.prGoth=goth.isChecked();
		G.prBold=bold.isChecked();
		// A null view means the call came from Pview: G is updated, but no result is set and the
		// screen stays open.
		if (v==null){return;}
		setResult(Activity.RESULT_OK, new Intent());
		Close(null);
	}

	int toNum(TextView t){
		return Integer.valueOf(t.getText().toString());}

	/**
	 * Holds the nine numeric G fields as they were before the preview.
	 */
	int sv0,sv1,sv2,sv3,sv4,sv5,sv6,sv7,sv8;
	public void Pview(View v){
		sv0=G.prClval;
		sv1=G.prLnval;
		sv2=G.prCsp;
		sv3=G.prVmg;
		sv4=G.prHmg;
		sv5=G.prVps;
		sv6=G.prHps;
		sv7=G.prGrdw;
		sv8=G.prGrid;
		OK(null);
		Intent intent=new Intent();
		intent.setClassName(G.pack,G.pack+".PrtPv");
		intent.putExtra("MaxPg",maxpg);
		startActivityForResult(intent,R.integer.ENV_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==R.integer.ENV_REQUEST){
			// PrtPv's Close always returns RESULT_OK, so every such preview restores the snapshot;
			// the on-screen views keep the edits until OK commits them.
			if (resultCode==RESULT_OK){
				G.prClval=sv0;
				G.prLnval=sv1;
				G.prCsp=sv2;
				G.prVmg=sv3;
				G.prHmg=sv4;
				G.prVps=sv5;
				G.prHps=sv6;
				G.prGrdw=sv7;
				G.prGrid=sv8;}}
	}

	/**
	 * Sets the 20x20 layout. Position offsets (prVps, prHps) and check boxes are left untouched.
	 * The seek bar is also hidden again.
	 */
	public void Set400(View v){
		num[0].setText("20");
		num[1].setText("20");
		num[2].setText("25");
		num[3].setText("10");
		num[4].setText("10");
		num[7].setText("50");
		for (int i=0;i<4;i++){
			vrd0[i].setChecked(i==3);}
		sbDsp(false);
	}

	public void Help(View v){
		Intent intent=new Intent();
		intent.setClassName(G.pack,G.pack+".Help");
		intent.putExtra("HelpName","Prt");
		startActivity(intent);
	}
	
	public void Close(View v){finish();}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		int action=e.getAction();
		if(action==KeyEvent.ACTION_DOWN){
			switch(e.getKeyCode()){
			// Back closes without OK, so G keeps its previous values; the event still goes to
			// super afterwards.
			case KeyEvent.KEYCODE_BACK:
				Close(null);
				break;}}
		return super.dispatchKeyEvent(e);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Opening the options menu closes the screen instead.
		finish();
		return true;
	}
	
//================================ Seek Bar
	
	void sbDsp(boolean on){
		int v=View.VISIBLE;
		if(on==false){v=View.GONE;}
		sb.setVisibility(v);
		num[8].setVisibility(v);
		}
	/**
	 * Highlights the tapped field and resets the other seven. For example, tapping num[3] holding
	 * 10 with range {1,20} sets the max to 19 and the progress to 9.
	 */
	public void SbCall(View v){
		sbDsp(true);
		for(int i=0;i<8;i++){
			if(v==num[i]){
				sbNo=i;
				sb.setMax(sbarea[i][1]-sbarea[i][0]);
				int n=toNum(num[sbNo]);
				sb.setProgress(n-sbarea[sbNo][0]);
				num[sbNo].setBackgroundDrawable(numbox_sel);
				num[sbNo].setTextColor(Color.WHITE);
				num[8].setText(""+n);}
			else{
				num[i].setBackgroundDrawable(numbox);
				num[i].setTextColor(Color.BLACK);}}}
	@Override
	public void onProgressChanged(SeekBar s,int pos,boolean fupdate) {
		// Only user drags are applied, so the setProgress in SbCall does not write back. The value
		// appears in both the field and num[8].
		if(fupdate==true){
			String t=""+(pos+sbarea[sbNo][0]);
			num[sbNo].setText(t);
			num[8].setText(t);}
		}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		}
}
