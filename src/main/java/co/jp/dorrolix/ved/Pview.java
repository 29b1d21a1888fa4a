package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class Pview extends Activity {
	private Button chg,del;
	/**
	 * These are static, so every instance shares them; onCreate resets phase and chgflg.
	 */
	static TextView path;
	static EditText name;//着脱させる 変更のみ使用
	static String file;
	static boolean filef;
	String pvbuf="";
	String chgnm[]={"名変","書体(ﾌｫﾝﾄ)名変更"};
	static final int lenMax=10000;//プレビュー読込最大文字数（１万字
	static int phase;//処理ステージ
	static boolean chgflg;//名称変更あり
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pview);
		getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		path=(TextView)findViewById(R.id.Path);
		chg=(Button)findViewById(R.id.Chg);
		del=(Button)findViewById(R.id.Del);
		Intent intent=getIntent();
		String P0=intent.getStringExtra("Path");//ファイル表示用
		file=intent.getStringExtra("Font");
		// When filef is true, file is the previewed text. When it is false, file is the font and
		// P0 only supplies the sample text.
		if(file==null || file.length()<3){
			file=P0;
			filef=true;
		}else{
			filef=false;}
		path.setText(file);
		boolean b=false;
		// Any exception while reading, including from the smb classes, leaves b false and takes
		// the failure branch.
		try{b=pViewRead(P0);}catch(Exception e){}//ＦＮＦエラー対応のためCatch
		if(b){
			TextView tv=((TextView)findViewById(R.id.Text));
			if(filef==false){
				tv.setTypeface(Typeface.createFromFile(file));
				// Shows the path from "fonts/" onward, e.g. "/sdcard/fonts/a.ttf" becomes
				// "fonts/a.ttf". Without "/fonts", the whole path is shown.
				int x=file.lastIndexOf("/fonts");
				if(x<0){x=0;}else{x++;}
				path.setText(file.substring(x));
				chg.setText(chgnm[1]);
				del.setVisibility(View.GONE);
			}else{
				tv.setTypeface(G.typf);}
			tv.setText(pvbuf);
		}else{
			M.Ctoast("ﾌﾟﾚﾋﾞｭｰに失敗しました。");}
		phase=0;
		chgflg=false;
	}

	public void Chg(View v){
		if(phase==0){
			name=(EditText)findViewById(R.id.Name);
			name.setVisibility(View.VISIBLE);
			name.requestFocus();
			if(filef==true){
				del.setVisibility(View.GONE);}
			int x;
			// The box gets the name after the last '/', with the cursor before its last dot:
			// "story.txt" puts it at 5. A name with no dot puts it at the end.
			x=file.lastIndexOf("/");
			if(x<0){x=0;}else{x++;}
			name.setText(file.substring(x));
			int xmin=file.substring(x).length();
			x=file.substring(x).lastIndexOf(".");
			if(x<0){x=xmin;}
			name.setSelection(x);
			chg.setText("名変実行");
			phase=1;
		}else{
			String tmpname=name.getText().toString();
				if(filef==true){
					// A name passes if it contains ".txt" or ".tex" anywhere, so "a.txt.bak"
					// passes. Fonts need ".ttf" or ".otf" in the same way.
					if(tmpname.lastIndexOf(".txt")<0 &&
							tmpname.lastIndexOf(".tex")<0){
						M.Ctoast("ﾃｷｽﾄ拡張子「.txtか.tex」\nを付けてください。");
						return;}
				}else{
					if(tmpname.lastIndexOf(".ttf")<0 &&
							tmpname.lastIndexOf(".otf")<0){
						M.Ctoast("ﾌｫﾝﾄ拡張子「.ttfか.otf」\nを付けてください。");
						return;}}
			name.setVisibility(View.GONE);
			File f=new File(file);
			int x;
			x=file.lastIndexOf("/");
			if(x<0){x=0;}else{x++;}
			// Only the part after the last '/' changes, so the file stays in its folder. If
			// renameTo fails, file and the label are set back from f.
			file=file.substring(0,x)+tmpname;
			x=file.lastIndexOf("/fonts");
			if(x<0){x=0;}else{x++;}
			path.setText(file.substring(x));
			if(f.renameTo(new File(file))){
				M.Ctoast("変更しました。");
				// chgflg makes Close return the new path to the caller.
				chgflg=true;
			}else{
				file=f.getPath();
				path.setText(file.substring(file.lastIndexOf("/fonts")+1));
				M.Ctoast("変更出来ませんでした。");}
			chg.setText(chgnm[filef==true?0:1]);
			phase=0;
		}
	}

	public void Del(View v){
		// The deletion itself happens in onActivityResult, when the YESNO_REQUEST result is
		// RESULT_OK with Num 0.
		M.yesNoDB(this,0,file+"\nを削除しますか？");
	}
	
	public void Close(View v){
		// In phase 1 this only cancels the rename edit and restores the buttons; the activity
		// stays open.
		if(phase==0){
			G.welflg=false;
			if(chgflg==true){
				Intent intent=new Intent();
				intent.putExtra("Ftn", file);
				setResult(RESULT_OK,intent);}
			finish();
		}else{
			if(filef==true){
				del.setVisibility(View.VISIBLE);}
			chg.setText(chgnm[filef==true?0:1]);
			name.setVisibility(View.GONE);
			phase=0;
		}}

	@Override
	public void onBackPressed() {
		Close(null);}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==R.integer.YESNO_REQUEST){
			if (resultCode==RESULT_OK){
				int wkInt=data.getIntExtra("Num",-1);
				switch(wkInt){
				case 0:
					File f=new File(file);
					if(f.delete()) M.Ctoast("削除しました。");
					else M.Ctoast("削除出来ませんでした。");}}}
	}

	public boolean pViewRead(String FN1) 
			throws SmbException,MalformedURLException,UnknownHostException 
	{
	    String wks;
	    int wko=0;
	    boolean 
		wktbb=true,
		wkloc=true;//ローカルフォルダーならtrue
	    int sl=FN1.indexOf("smb://");
	    if(sl<0){
			File f=new File(FN1);
			wktbb=f.exists();
	    }else{
			wkloc=false;
			try{
				SmbFile f=new SmbFile(FN1);
				wktbb=f.exists();
			}catch(Exception e){wktbb=false;}}
	    if(wktbb==false){
	    	return wktbb;}
	    if(wkloc==true){
			FileInputStream fis=null;
			try{fis=new FileInputStream(FN1);
				// The file is opened twice: once for codeCheck, whose result indexes G.enc to pick
				// the charset, and again to read the text. If the first open fails, wko stays 0.
				wko=new FileAcs().codeCheck(fis);//文字コード判別
			}catch(FileNotFoundException e){}
			try{
				fis=new FileInputStream(FN1);
				InputStreamReader isr=new InputStreamReader(fis,G.enc[wko]);
				BufferedReader r=new BufferedReader(isr);
				// The length check runs between lines, so the last line added can push pvbuf past
				// lenMax. Each line ends with "\n".
				while ((wks=r.readLine())!=null && pvbuf.length()<lenMax) {
					pvbuf=pvbuf+wks+"\n";}
				r.close();
			}catch(IOException e){}
	    }else{//smb:
			// Exceptions from this first smb stream are not caught here and reach the catch in
			// onCreate.
			SmbFileInputStream sfis=new SmbFileInputStream(FN1);
			wko=new FileAcs().codeCheck(sfis);//文字コード判別
			try{
				sfis=new SmbFileInputStream(FN1);
				InputStreamReader sr=new InputStreamReader(sfis,G.enc[wko]);
				BufferedReader r=new BufferedReader(sr);
				while ((wks=r.readLine())!=null && pvbuf.length()<lenMax) {
					pvbuf=pvbuf+wks+"\n";}
				r.close();
			}catch(IOException e){}}
	    return wktbb;
	}}
