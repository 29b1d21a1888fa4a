/*
 * Shows a settings screen whose four checkboxes and two seek bars start from fields of G, and
 * writes them all back to G only when OK is pressed. Each seek bar works in offset form: its
 * progress is the value minus the lower bound in EFSZ or TOUT, so progress 0 means that lower
 * bound. While a bar moves, onProgressChanged puts the resulting value into the number label
 * beside it, and OK later parses those labels rather than reading the bars. Close only finishes,
 * so it discards any changes.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

public class VoiceEnv extends Activity implements SeekBar.OnSeekBarChangeListener {

  TextView t0, num0, t1, num1;

  /**
   * Lower and upper bounds for the value kept in num0 and G.efsz; progress is added to the first
   * entry, e.g. progress 12 gives 42.
   */
  static final int[] EFSZ = { 30, 50 };
  /**
   * Bounds for num1 and G.tout; progress 0 gives 3.
   */
  static final int[] TOUT = {  3, 30 };

  CheckBox atsel, atcr0, atcr1, crlf;
  SeekBar sb0, sb1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
	// The fullscreen flag is added before super.onCreate and setContentView, and only when G.stbd
	// is false.
	if( !G.stbd )
	  getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
    super.onCreate(savedInstanceState);
    setContentView( R.layout.voice_env );
    atsel = (CheckBox)findViewById( R.id.AtSel );
    atcr0 = (CheckBox)findViewById( R.id.AtCr0 );
    atcr1 = (CheckBox)findViewById( R.id.AtCr1 );
    crlf  = (CheckBox)findViewById( R.id.Crlf );
    atsel.setChecked( G.atSel );
    atcr0.setChecked( G.atCr0 );
    atcr1.setChecked( G.atCr1 );
    crlf.setChecked(  G.crlf );
    t0 = (TextView)findViewById( R.id.T0 );
    t1 = (TextView)findViewById( R.id.T1 );
    t0.setText( "\u6587\u5b57\uff7b\uff72\uff7d\uff9e(" + EFSZ[0] + "-" + EFSZ[1] + ")" );
    t1.setText( "\u5019\u88dc\uff73\uff68\uff9d\uff84\uff9e\uff73\u8868\u793a\u79d2\u6570(" + TOUT[0] + "-" + TOUT[1] + ")" );
    num0 = (TextView)findViewById( R.id.Num0 );
    num1 = (TextView)findViewById( R.id.Num1 );
    num0.setText( ""+ G.efsz );
    num1.setText( ""+ G.tout );
    sb0 = (SeekBar)findViewById( R.id.Sb0 );
    sb1 = (SeekBar)findViewById( R.id.Sb1 );
    // Subtracting the lower bound turns the stored value into a bar position, e.g. G.tout 10 gives
    // progress 7.
    sb0.setProgress( G.efsz - EFSZ[0] );
    sb1.setProgress( G.tout - TOUT[0] );
    // Listeners are attached after setProgress, so the initial positioning does not rewrite the
    // labels that were already filled from G.
    sb0.setOnSeekBarChangeListener( this );
    sb1.setOnSeekBarChangeListener( this );
  }

  public void onStartTrackingTouch( SeekBar seekBar ) {}
  public void onStopTrackingTouch( SeekBar seekBar ) {}

  /**
   * Touch and programmatic changes are handled alike because fromTouch is ignored.
   */
  public void onProgressChanged( SeekBar seekBar,int progress,boolean fromTouch ) {
    if( seekBar==sb0 )
	  num0.setText( ""+(EFSZ[0] + progress) );
    if( seekBar==sb1 )
	  num1.setText( ""+(progress + TOUT[0]) );
  }

  public void OK( View v ) {
    G.atSel = atsel.isChecked();
    G.atCr0 = atcr0.isChecked();
    G.atCr1 = atcr1.isChecked();
    G.crlf  = crlf.isChecked();
    // Parsing the label text means the labels must hold only digits, which onCreate and
    // onProgressChanged ensure.
    G.efsz = Integer.valueOf( num0.getText().toString() );
    G.tout = Integer.valueOf( num1.getText().toString() );
    // COMPLEX_UNIT_PX makes G.efsz a raw pixel size for Voice.edTx, which is skipped while that
    // field is null.
    if( Voice.edTx != null )
      Voice.edTx.setTextSize( TypedValue.COMPLEX_UNIT_PX, G.efsz );
    Close( null );
  }

  /**
   * The help screen is started by a class name built from G.pack, with "Voice" under the HelpName
   * extra.
   */
  public void Help( View v ) {
	Intent tts = new Intent();
	tts.setClassName( G.pack, G.pack+".Help" );
	tts.putExtra( "HelpName", "Voice" );
	startActivity( tts );
  }

  public void Close( View v ) {
    finish();
  }

}
