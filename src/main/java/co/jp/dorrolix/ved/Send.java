/*
 * Composes a share of one document file. The file is taken from the "FilePath" extra, or from the
 * current tab's entry in G.fn and G.path. The screen prefills the address, subject and body, then
 * sends ACTION_SEND with the file attached through Sub.uriSet and stores the address back in
 * G.mail.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class Send extends Activity
{
	TextView titl;
	EditText adrs,subj,text;
	String subjs,texts;
	String fpath;
	
	public void onCreate(Bundle savedInstanceState)
	{
		if(G.stbd==false){getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send);
		titl = (TextView)findViewById(R.id.Titl);
		adrs = (EditText)findViewById(R.id.Adrs);
		subj = (EditText)findViewById(R.id.Subj);
		text = (EditText)findViewById(R.id.Text);
		// An address saved by an earlier send is prefilled.
		if(G.mail.length()>0){adrs.setText(G.mail);}
		String fn = "";
		String pre = "";
		fpath = getIntent().getStringExtra("FilePath");
		if(fpath!=null&&fpath.length()>0){
			C.l(fpath);
			{int ls = fpath.lastIndexOf('/');if(ls<0){ls=0;}else{ls++;}
			fn = fpath.substring(ls);}
			C.l(fpath+"\n"+fn);pre = "PDF";}
		else{fn = G.fn[M.ti()];pre="";fpath = G.path[M.ti()]+"/"+fn;}
		titl.setText("「"+fn+"」の送信");
		subj.setText(pre+"文書送信");
		text.setText(pre+"文書ファイル\n「"+fn+"」を\n添付送信します。");
	}
	
	public void SendB(View view)
	{
		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		// The typed address is saved to G.mail before sending, so the next Send screen prefills
		// it.
		G.mail = adrs.getText().toString();
		i.putExtra(Intent.EXTRA_EMAIL,new String[]{G.mail});
		i.putExtra(Intent.EXTRA_SUBJECT,subjs=subj.getText().toString());
		C.l(subjs);
		i.putExtra(Intent.EXTRA_TEXT,texts=text.getText().toString());
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_STREAM, Sub.uriSet(this, fpath));
		// The screen closes only if startActivity succeeds; on failure the title shows an error
		// and the form stays open.
		try {
			startActivity(i);finish();
		}
		catch(Exception e) {setTitle("送信エラー！");}
	}
	public void Help(View view)
	{	Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack+".Help");
		intent.putExtra("ClassName",this.getClass().getName());
		startActivity(intent);
	}
    public void Close(View view)
    {	finish();
    }
    /**
     * Opening the options menu just closes this screen.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {	finish();return true;
    }
    
}
