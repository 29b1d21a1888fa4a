/*
 * Activity that lets the user pick three font sizes, each on its own seek bar, read from and
 * written back to G.fsz[G.v], G.efsz and G.hfsz. onCreate shows the current sizes, and
 * onProgressChanged copies each bar's value into its number label. OK parses those labels into G,
 * calls M.formSet(false) and returns RESULT_OK. Close and the menu key both finish without
 * touching G, which discards the changes.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

public class EnvSize extends Activity
                    implements SeekBar.OnSeekBarChangeListener 
{
	/**
	 * Seek bar progress starts at 0, so a size is stored as progress plus FSZ_MIN (size 24 is
	 * progress 9); FSZ_MAX is used here only in the label text.
	 */
	static final int FSZ_MIN = 15;
	static final int FSZ_MAX = 60;

	SeekBar sb0;
	SeekBar sb1;
	SeekBar sb2;
	TextView t0;
	TextView t1;
	TextView t2;
	TextView num0;
	TextView num1;
	TextView num2;

    public void onCreate(Bundle savedInstanceState)
    {
    	// The fullscreen flag is added before super.onCreate and setContentView, and only when
    	// G.stbd is false.
    	if( !G.stbd )
    		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

        super.onCreate(savedInstanceState);
        setContentView(R.layout.envsize);

		sb0 = (SeekBar) findViewById( R.id.Sb0 );
		sb1 = (SeekBar) findViewById( R.id.Sb1 );
		sb2 = (SeekBar) findViewById( R.id.Sb2 );
		sb0.setProgress( G.fsz[G.v] - FSZ_MIN );
		sb1.setProgress( G.efsz - FSZ_MIN );
		sb2.setProgress( G.hfsz - FSZ_MIN );
		sb0.setOnSeekBarChangeListener( this );
		sb1.setOnSeekBarChangeListener( this );
		sb2.setOnSeekBarChangeListener( this );

		t0 = (TextView) findViewById( R.id.T0 );
		t1 = (TextView) findViewById( R.id.T1 );
		t2 = (TextView) findViewById( R.id.T2 );
		t0.setText( "ビュー画面(" + FSZ_MIN + "-" + FSZ_MAX + ")" );
		t1.setText( "編集画面(" + FSZ_MIN + "-" + FSZ_MAX + ")" );
		t2.setText( "ヘルプ画面(" + FSZ_MIN + "-" + FSZ_MAX + ")" );

		num0 = (TextView) findViewById( R.id.Num0 );
		num1 = (TextView) findViewById( R.id.Num1 );
		num2 = (TextView) findViewById( R.id.Num2 );
		// The number labels, not the seek bars, are what OK saves, so they start with the current
		// sizes.
		num0.setText( ""+G.fsz[G.v] );
		num1.setText( ""+G.efsz );
		num2.setText( ""+G.hfsz );
	}

	public void OK( View v )
	{
		// Integer.valueOf needs digits, which these labels only get from onCreate or
		// onProgressChanged.
		String s = num0.getText().toString();
		G.fsz[G.v] = Integer.valueOf(s);
		G.efsz = Integer.valueOf( num1.getText().toString() );
		G.hfsz = Integer.valueOf( num2.getText().toString() );

		// Called only after all three new sizes are stored in G.
		M.formSet( false );

		Intent intent = new Intent();
		setResult( RESULT_OK, intent );

		finish();
	}

	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
		// Undoes the offset from onCreate, so progress 9 shows as 24.
		if( seekBar == sb0 )
			num0.setText( ""+(progress+FSZ_MIN) );
		if( seekBar == sb1 )
			num1.setText( ""+(progress+FSZ_MIN) );
		if( seekBar == sb2 )
			num2.setText( ""+(progress+FSZ_MIN) );
	}

	public void onStartTrackingTouch( SeekBar seekBar )
	{
	}

	public void onStopTrackingTouch( SeekBar seekBar )
	{
	}

	/**
	 * Leaves without writing G and without setting a result.
	 */
	public void Close( View v )
	{
		finish();
	}

	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Opening the options menu closes the screen; nothing is saved.
		finish();
		return true;
	}

}
