/*
 * Runs the save screen for the document at index M.ti(), showing its file name, timestamp, size
 * and encoding, and letting the user edit the file name, title, folder and write encoding. Folder
 * changes come back through onActivityResult, and OK then picks one of four outcomes: reject the
 * name, refuse an unchanged save, ask before an over-length overwrite, or write. writeSub does the
 * write and returns the result, and limitSet shortens the text buffer first when the
 * 3000-character limit applies. Most state lives in static fields of G, M, Dsp and Idx, so each
 * step changes shared data that other screens also read.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ShareCompat;

import java.io.File;
import java.sql.Time;

public class Save extends Activity implements TextWatcher{

	private TextView titl,flid;
	private EditText titleField,fname;
	private Button bill,autoname;
	private RadioButton[] radioButtons = new RadioButton[4];

	/**
	 * Static so the chosen folder, name and title survive the yes/no dialog round trip: OK stores
	 * them, and onActivityResult applies them once overwrite is confirmed.
	 */
	private static String path,fileName,ttl;
	public static String pathSv;
	private static ProgressDialog progressDialog;

	public static Activity ac;

	/**
	 * txtadd picks the AutoName mode (append ".txt" to the typed name versus derive it from the
	 * text); txtclk marks that the next text change comes from AutoName itself.
	 */
	static boolean txtadd,txtclk;

	final String toptex = "1行目を文書名に格納";
	final String addtex = "拡張子 \".txt\"を付加";

	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;


	static final String GDpack = "com.google.android.apps.docs";
	static final String GDactv = ".app.NewMainProxyActivity";

	@Override
	public void onCreate(Bundle savedInstanceState){

	    /*
	     * ステータスバー表示・非表示
	     */
	    if(!G.stbd){
			//ステータスバーを消す
			getWindow().addFlags(0x00000400);
	    }
	    super.onCreate(savedInstanceState);
	    ac = this;
		setContentView(R.layout.save);
		titl = (TextView)findViewById(R.id.Titl);
		TextView flid2 = (TextView)findViewById(R.id.Fid);

		titleField =(EditText)findViewById(R.id.Fttl);
		fname =(EditText)findViewById(R.id.Fname);
		fname.addTextChangedListener(this);
		flid = (TextView)findViewById(R.id.Flid);
		autoname = (Button)findViewById(R.id.AutoName);
		bill =(Button)findViewById(R.id.Bill);

		String s = "";
		// The heading names the screen (only when G.Dtx is set) and whether G.ud reports edits.
		if(G.Dtx) s = (G.v == 0 ?"(主)":"(副)") + "画面 ";
		s += "文書保存 ［編集";
		if(G.ud[M.ti()])
			s += "あり］";
		else
			s += "なし］";
		titl.setText(s);

		TextView warn = (TextView)findViewById(R.id.Warn);
		if(G.free){
			warn.setVisibility(View.GONE);
			bill.setVisibility(View.GONE);
		}

		File f = new File(G.path[M.ti()]+"/"+G.fn[M.ti()]);
		long lm = f.lastModified();
		java.sql.Date dt = new java.sql.Date(lm);
		Time tm = new Time(lm);

		// Sheet count uses integer division plus one: a first element of 45 gives 45/20+1 = 3
		// sheets, and 0 still gives 1.
		int lineCnt[] = M.lineCount(20,-1);

		// java.sql.Date prints yyyy-mm-dd, so substring(2) leaves yy-mm-dd; Time prints hh:mm:ss,
		// so substring(0,5) leaves hh:mm.
		flid2.setText(G.fn[M.ti()]+
	  	"\n更新日："+dt.toString().substring(2)+" "+
					tm.toString().substring(0,5)+
	  	"\nサイズ："+M.comma(G.tsz[M.ti()])+"文字"+
	  	"\n \u3000\u3000   ："+"400字詰換算 "+M.comma(lineCnt[0]/20+1)+"枚"+
	  	"\n形式　："+G.enc[G.fenc]);

		// pathSv keeps the starting folder, while path may later be replaced by the folder picker.
		path = G.path[M.ti()];
		pathSv = path;
		flid.setText(Fsel2Pane.rnPath(path));
		fname.setText(G.fn[M.ti()]);
		titleField.setText(G.ttl[M.ti()]);

		radioButtons[0] = (RadioButton)findViewById(R.id.rd0);
		radioButtons[1] = (RadioButton)findViewById(R.id.rd1);
		radioButtons[2] = (RadioButton)findViewById(R.id.rd2);
		radioButtons[3] = (RadioButton)findViewById(R.id.rd3);
		// G.encw indexes the four buttons directly, so it must be 0 to 3.
		radioButtons[G.encw].setChecked(true);

		txtadd = false;
		txtclk = false;
		// With a null buffer limitSet only reports whether the limit applies and changes nothing.
		if(limitSet(null)){
			M.mesgDB(ac,
					"保存注意\n\n" +
							"試用中の保存制限に拠り、\n" +
							"この文書を保存しますと、3000文字を超える、"+
							"後の部分が削除されます。\n"+
							"後の部分を保存される場合は、文書の前の部分を"+
							"削除して、本ﾒｯｾｰｼﾞが出なくなるよう、"+
							"3000文字以内に編集してください。"
					);
		}

		fname.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				C.l("OnFocusChange");
				autoname.setText(toptex);
				txtadd = false;
			}
		});

	}

	@Override
	public void onTextChanged(CharSequence s, int start,int before, int count){}

	@Override
	public void beforeTextChanged(CharSequence s, int start,int count, int after){
		// s is the text before the edit, so typing into a non-empty name switches AutoName to
		// append mode. A change caused by AutoName's own setText is skipped once because txtclk is
		// set.
		if(!txtclk && s.length() > 0){
			autoname.setText(addtex);
			txtadd = true;
		}
		txtclk = false;
	}

	@Override
	public void afterTextChanged(Editable s){}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picking a folder only updates path and its label; nothing is written until OK.
		if(requestCode == R.integer.FSEL_REQUEST){
			/*
			 * ＜FILE SELECT＞
			 */
			if(resultCode == RESULT_OK){
				path = data.getStringExtra("FilePath");
				flid.setText(Fsel2Pane.rnPath(path));
			}
		}else if(requestCode == R.integer.YESNO_REQUEST){
			/*
			 * ＜YESNO上書き保存＞
			 */
			if(resultCode == RESULT_OK){
				// Num 0 confirms the overwrite, so the values captured in OK are applied and
				// written here.
				int num = data.getIntExtra("Num",-1);
				if(num == 0){
					G.path[M.ti()] = path;
					G.fn[M.ti()] = fileName;
					G.ttl[M.ti()] = ttl;
					// fnsv and clsv are refreshed only when fnsv was already set.
					if(G.fnsv.length() > 0){
						G.fnsv = G.fn[M.ti()];
						G.clsv = G.cl[G.v];
					}
					writeSub(G.fn[M.ti()]);
					finish();
				}
			}
		}
	}

	public void Bill(View v) {
		M.Ctoast("起動時画面に在る、同じ\nボタンをご使用ください。");
	}
	public void OK(View v){
		fileName = fname.getText().toString();
		ttl = titleField.getText().toString();

		boolean sameName = fileName.equals(G.fn[M.ti()]);
		boolean samePath = true;
		// If either path is null the paths count as the same.
		if( path != null && G.path[M.ti()] != null)
			samePath = path.equals(G.path[M.ti()]);
		// A changed title sets udEx so the save is not refused as unchanged.
		if(!G.ttl[M.ti()].equals(ttl))
			G.udEx[M.ti()] = true;

		RadioButton rb0 = radioButtons[0];
		RadioButton rb1 = radioButtons[1];
		RadioButton rb2 = radioButtons[2];
		RadioButton rb3 = radioButtons[3];

		// If no button is checked, G.encw keeps its earlier value.
		if(rb0.isChecked()) G.encw = 0;
		else if(rb1.isChecked()) G.encw = 1;
		else if(rb2.isChecked()) G.encw = 2;
		else if(rb3.isChecked()) G.encw = 3;

		// loc<1 rejects names with no dot or only a leading dot, and the length test rejects a
		// trailing dot: "a.txt" passes (5-1=4), "memo." fails (5-4=1).
		int loc = fileName.lastIndexOf('.');
		if(loc<1 || fileName.length()-loc<2){
			M.mesgDB(ac,
					"保存ファイル名には\n" +
							"拡張子（'.txt'等）が必要です。");
		}

		else if(!G.ud[M.ti()] && !G.udEx[M.ti()]
				&& (G.encw == 0 || G.fenc == G.encw - 1)
				&& sameName && samePath
				)
		{
			// Refused when nothing is edited, the encoding is button 0 or G.fenc+1, and the name
			// and folder are unchanged.
			M.mesgDB(ac,
				"文書は変更されていません。\n\n" +
				"文書名か保存フォルダを\n" +
				"変更すれば、保存出来ます。"
			);
		}
		else if (!G.free && sameName && samePath && M.tbf().length() > 3000){
			// Only a same-name, same-folder save over 3000 characters asks first. Under a new name
			// the else branch writes, and writeSub still truncates.
			M.yesNoDB(ac,0,
					"試用中の保存文字数は 3000文字に制限されており、" +
					"入力された 3000文字を超える部分も削除されます。"+
					"\n\n同じ文書名で上書き保存すると元の文書が失われますので、" +
					"文書名を変更して保存する事をお勧めします。" +
					"\n\nこのまま上書き保存しますか？");
		}else{
			// A new name or folder sets udEx when index, tag or rinf counts exist for this
			// document.
			if((!sameName || !samePath)
					&&
					(Idx.idxCnt[M.ti()] > 0 ||
					 Dsp.tagCnt[M.ti()] > 0 ||
					 Dsp.rinfC[M.ti()] > 0))
				 G.udEx[M.ti()] = true;
			G.path[M.ti()] = path;
			G.fn[M.ti()] = fileName;
			G.ttl[M.ti()] = ttl;
			if(G.fnsv.length() > 0){
				G.fnsv = G.fn[M.ti()];
				G.clsv = G.cl[G.v];
			}

			writeSub(G.fn[M.ti()]);
			finish();
		}
	}
	public void Folder(View v){
		autoname.setText(toptex);
		txtadd = false;
		Intent intent = new Intent();
		intent.putExtra("Select",true);
		intent.putExtra("FromFold",true);
		intent.setClassName(G.pack,G.pack+".Fsel2Pane");
		startActivityForResult(intent,R.integer.FSEL_REQUEST);
	}
	public void AutoName(View v){
		// Set first so the setText below does not switch the mode back.
		txtclk = true;
		String name = "";
			// The name is taken from the first non-empty line, capped at 20 characters. Text
			// without a newline ends at its 0x1a mark.
			if(!txtadd){
			// Example: "\n\nHello\nWorld" loses its leading newlines, idx becomes 5, and the name
			// is "Hello.txt"; in append mode a typed "memo" becomes "memo.txt".
			String top = M.tbf().toString().replaceFirst("^\n+", "");
			int idx = top.indexOf('\n');
			if(idx < 0) idx = top.indexOf(0x1a);
			if(idx < 0) idx = top.length();
			if(idx > -1){
				if(idx > 20)idx = 20;
				name = top.substring(0,idx);
			}
		}else
			name = fname.getText().toString();
		fname.setText(name+".txt");
	}
	public void Share(View v){
		// Sharing is allowed only when G.ud shows no unsaved edits, because the stream is the file
		// on disk.
		if(G.ud[M.ti()])
			M.mesgDB(ac,
				"共 有 保 存\n\n" +
				"文書が変更されています。\n" +
				"通常の保存を実行してから、共有保存実行してください。\n\n" +
				"詳細はヘルプをご覧ください。"
				);
		else{

			ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(ac);
			builder.setChooserTitle("送り先アプリを選択");
			builder.setSubject(G.fn[M.ti()]);


			Uri uri;
			uri = Sub.uriSet(ac,
					G.path[M.ti()]+"/"+
					G.fn[M.ti()]);


			builder.setStream(uri);
			builder.setType("text/plain");
			builder.startChooser();
		}
	}
	public void GD(View v){
		Intent intent = new Intent();
		intent.setClassName(GDpack,GDpack+GDactv);
		try{
			// Any exception from the explicit launch, such as the app not being installed, becomes
			// a toast.
			startActivity(intent);
		}catch(Exception ex){
			M.Ctoast("GoogleDriveが見付かりません。");
		}
	}
	public void SC(View v){
		/*
		 * ホーム画面に文書を開くショートカットを作成する
		 */
		C.l("ﾎｰﾑにｱｲｺﾝ\n" + G.pack);
		String fpath = G.path[M.ti()]+"/"+G.fn[M.ti()];
		File f = new File(fpath);
		if(!f.exists()){
			M.mesgDB(ac,
				Fsel2Pane.rnPath(fpath)+"\n\n"+
				"が存在しません。\n"+"保存後に実行してください。");
		}else{
			Context c;
			c = getApplicationContext();
			Intent intent1 = new Intent(Intent.ACTION_MAIN);
			intent1.setClassName(c,G.pack+".Ass");


			Uri data;
			// From API 25 the plain path string is parsed as the Uri; earlier versions go through
			// Sub.uriSet.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
				data = Uri.parse(fpath);
			else
				data = Sub.uriSet(ac, fpath);

			intent1.setDataAndType(data,"text/plain");

			// The icon resource is looked up by name at run time.
			int scic_id = ac.getResources().getIdentifier("ic_launcher_sc","drawable",G.pack);
			C.l("fpath,data,scic\n"+fpath+"\n"+data+"\n"+scic_id);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){	//requestPinShortcutはAndroid8.0から
				C.l("VERSION_CODES.N_MR1 And7.1 以後");
				// The file name serves as the shortcut id and as both labels, so the same name
				// gives the same id.
				ShortcutInfo si = new ShortcutInfo.Builder(c,G.fn[M.ti()])
					.setShortLabel(G.fn[M.ti()])
					.setLongLabel(G.fn[M.ti()])
				    .setIcon(Icon.createWithResource(c,scic_id))
			    	.setIntent(intent1)
				    .build();

				ShortcutManager sm = getSystemService(ShortcutManager.class);
				sm.requestPinShortcut(si,null);
			}else{
				C.l("VERSION_CODES.N_MR1 And7.1 以前");
				// Before API 26 the shortcut is requested by the launcher install broadcast
				// instead.
				Intent intent0 = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				intent0.putExtra(Intent.EXTRA_SHORTCUT_INTENT,intent1);
				intent0.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(c,scic_id));
				intent0.putExtra(Intent.EXTRA_SHORTCUT_NAME,G.fn[M.ti()]);
				c.sendBroadcast(intent0);
			}
			// The toast is shown in both branches, without waiting for the launcher's answer.
			M.Ctoast(G.fn[M.ti()]+"\nのｱｲｺﾝ(ｼｮｰﾄｶｯﾄ)を\nﾎｰﾑに作成しました。");
		}
	}
	public void Help(View v){
		Intent intent = new Intent();
		intent.setClassName(G.pack, G.pack+".Help");
		intent.putExtra("ClassName",getClass().getName());
		startActivity(intent);
	}
	public void Close(View v){
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Opening the options menu closes the screen instead of showing a menu.
		finish();
		return true;
	}
	public boolean writeSub(String fn){
		StringBuffer sb = new StringBuffer();
		// Runs before FileWrite so that the truncated buffer is what gets written.
		boolean limit = limitSet(sb);

		boolean wokR = new FileAcs().FileWrite(ac,fn);

		if(wokR){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("key.BooleanData",limit);
			// The note starts with a newline and a mark, so substring(2) drops those two
			// characters.
			if(limit) bundle.putString("key.StringData",sb.substring(2));
			intent.putExtras(bundle);
			setResult(RESULT_OK,intent);
			G.fnSv = "";

			Log.logSave(false);

			/*
			 * 復元Fileの消去
			 */
			int i = G.Lcnt - 1;
			if(i > -1){
				if(G.Lsave[i]){
					String Lfn = G.Lpath[i]+"/tmp"+G.Lfn[i];
					File f = new File(Lfn);
					f.delete();
					int eloc = Lfn.lastIndexOf('.');
					if(eloc<0)eloc = Lfn.length();
					Lfn = Lfn.substring(0,eloc) + ".ved";
					f = new File(Lfn);
					f.delete();
					G.Lsave[i] = false;
				}
			}
			// Scnt is recounted over all entries after the flag is cleared.
			G.Scnt = 0;
			for(i=0;i<G.Lcnt;i++)
				if(G.Lsave[i])G.Scnt++;

			// svCnt counts successful saves, and svSize keeps the largest size saved.
			G.svCnt++;
			if(G.tsz[M.ti()] > G.svSize)
				G.svSize = G.tsz[M.ti()];
		}else{
			C.l("WriteNG："+fn);
			return false;
		}

		return true;
	}
	boolean limitSet(StringBuffer sb){
		String s = "";
		// The limit applies only when G.free is false and the text exceeds 3000 characters.
		boolean limit = !G.free && M.tbf().length() > 3000;
		if(sb != null){
			if(limit){
				// The date in the note uses the Asia/Tokyo zone, and month is zero-based, hence
				// +1.
				android.text.format.Time time = new android.text.format.Time("Asia/Tokyo");
				time.setToNow();
				int year = time.year;
				int month = time.month + 1;
				int day = time.monthDay;
				String yiti = year+"年"+month+"月"+day+"日、";
				s = "\n"+"※この文書は『原稿作文（Android）』試用中の保存制限に拠り、"+yiti+
					"3000文字を超える部分が削除されました。"+'\u001a';
				M.tbf().setLength(3000);
				M.tbf().append("\n"+s);
				G.tsz[M.ti()] = M.tbf().length();
			}
			sb.append(s);

		}
		return limit;

	}
}
