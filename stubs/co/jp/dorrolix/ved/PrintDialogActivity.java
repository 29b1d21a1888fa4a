package co.jp.dorrolix.ved;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the dialog of the cloud print service that Prt hands its file to; that service
 * no longer runs. It shows the title and the document it was given; Back returns to Prt.
 */
public class PrintDialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText(getIntent().getStringExtra("title") + "\n" + getIntent().getData());
		setContentView(tv);
	}
}
