/*
 * A confirmation dialog shown when the document has unsaved changes: onCreate builds a message
 * naming what changed and sets the static mode that Open later reads (1 text, 2 extension file
 * only, 3 both, 4 save all listed documents). Write overwrites the current file, Open either saves
 * every pending list entry, starts the Save screen, or writes only the extension file. End
 * discards pending temporary copies. onActivityResult finishes the Save-screen path by reporting
 * the outcome and clearing the change flag.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class SvDb extends Activity{

	static int mode;

	String[] chg = { "文書", "拡張ﾌｧｲﾙ",
		"文書と拡張ﾌｧｲﾙ"

	};

	TextView mesg;
	Button write;
	Button open;
	View topV;

	@Override
 public void onCreate(Bundle savedInstanceState) {
        if (!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.svdb);
        setTitle("保存の確認");
        mesg = (TextView)findViewById(R.id.Mesg) ;
		write = (Button)findViewById(R.id.Write) ;
		// When Cmenu.newTx is set, overwrite is not offered, so only the other buttons remain.
		if (Cmenu.newTx) write.setVisibility(View.GONE);
		open = (Button)findViewById(R.id.Open) ;
		topV = getWindow().getDecorView();
		String mm = "";
		if (G.Dtx) mm += ((G.v == 0)? "(主)":"(副)")+"画面の\n";
		if (G.Scnt < 1){ // 文書保存
			// Sum of two flags: text changed only gives 1 (chg[0]), extension file only gives 2,
			// both give 3 (chg[2]).
			mode = ((G.ud[M.ti()]? 1:0)
				+ (G.udEx[M.ti()]? 2:0));
			if (mode > 0){
				mm += (chg[mode-1]);
				if (mode == 2){ // 拡張ﾌｧｲﾙのみ
					write.setVisibility(View.GONE);
					open.setText("拡張ﾌｧｲﾙを保存");
				}
			}
		}
		else{ // 全文書保存
			// A save-all request with an empty list resets Scnt and closes at once; the return
			// skips setting the message.
			if (G.Lcnt < 1){
				G.Scnt = 0;
				finish();
				return;
			}
			// The last list entry stands for the document now being edited, so its flag is
			// refreshed from the current change flags before the names are listed.
			G.Lsave[G.Lcnt-1] = G.ud[M.ti()]
			|| G.udEx[M.ti()];
			for (int i = 0; i < G.Lcnt; i++){
				if (G.Lsave[i]) mm += (G.Lfn[i]+"\n");
			}
			open.setText("全文書を保存");
			mode = 4;
		}
 		mesg.setText(mm + "が変更されています。\n操作を選択してください。");
    }

	public void Write(View v){
		// Outside the free mode, text over 3000 characters is not written; a notice is shown
		// instead.
		if (!G.free
		 && M.tbf().length() > 3000){
			M.mesgDB(this, "試用中の保存文字数は 3000文字に制限されており、入力された 3000文字を超える部分も削除されます。\n" +
			"同じ文書名で上書き保存すると元の文書が失われますので、下の\n「『保存』画面を開く」\nから操作してください。");
		}
		else{
			if (new Save().writeSub(G.fn[M.ti()])){
				G.ud[M.ti()] = false;
				G.udEx[M.ti()] = false;
				M.Ctoast(G.fn[M.ti()]+"\nを上書き保存しました。");
				// A null view means a call from code rather than a button, and the dialog stays
				// open.
				if (v != null) finish();
			}
			else M.Ctoast("上書き保存に失敗しました。\n" +
			"「『保存』画面を開く」\nから操作してください。");
		}
	}

	public void Open(View v){
		if (mode == 4){ // 全文書保存
			for (int i = 0; i < G.Lcnt; i++){
				if (G.Lsave[i]){
					// Entries before the last have a "tmp"-prefixed copy in the same folder; it is
					// copied over the real file and removed, then its .ved companion likewise,
					// e.g. "/d/tmpa.txt" gives "/d/tmpa.ved" copied to "/d/a.ved"; with no dot,
					// ".ved" is appended.
					if (i < G.Lcnt-1){
						File f = new File(G.Lpath[i]+"/tmp"+G.Lfn[i]);
						String fpath = G.Lpath[i]+"/"+G.Lfn[i];
						// 文書保存
						Sub.FileCopy(f, new File(fpath));
						f.delete();
						// 拡張ﾌｧｲﾙも保存
						int pt = (G.Lpath[i]+"/tmp"+G.Lfn[i]).lastIndexOf('.');
						if (pt < 0) pt = (G.Lpath[i]+"/tmp"+G.Lfn[i]).length();
						String ext = (G.Lpath[i]+"/tmp"+G.Lfn[i]).substring(0, pt)+".ved";
						f = new File(ext);
						pt = fpath.lastIndexOf('.');
						if (pt < 0) pt = fpath.length();
						ext = fpath.substring(0, pt)+".ved";
						Sub.FileCopy(f, new File(ext));
						f.delete();
					}
					else{ // 現編集中文書
						// On failure the loop stops: earlier entries are already saved and
						// cleared, later ones keep their flags, and the dialog stays open.
						if (!new Save().writeSub(G.fn[M.ti()])){
							M.Ctoast("上書き保存に失敗しました。");
							return;
						}
					}
					G.Lsave[i] = false;
				}
			}
			G.ud[M.ti()] = false;
			G.udEx[M.ti()] = false;
			G.Scnt = 0;
			M.Ctoast("全文書を保存しました。\n終了出来ます。");
			finish();
		}
		else if (mode != 2){ // 文書or文書と拡張ﾌｧｲﾙ
			Intent it = new Intent();
			it.setClassName(G.pack, G.pack+".Save");
			startActivityForResult(it, R.integer.SAVE_REQUEST);
			// The dialog is hidden while the Save screen is on top; the result handler then closes
			// it.
			topV.setVisibility(View.INVISIBLE);
		}
		else{ // 拡張ﾌｧｲﾙのみ
			String p = G.path[M.ti()];
			if (!p.endsWith("/")) p += "/";
			Idx.idxWrite(p+G.fn[M.ti()]);
			M.Ctoast("拡張ﾌｧｲﾙを\n保存しました。");
			G.udEx[M.ti()] = false;
			finish();
		}
	}

	/**
	 * Discards pending changes: temporary copies and their .ved companions are deleted for every
	 * flagged entry except the last, and RESULT_OK tells the caller it may proceed.
	 */
	public void End(View v){
		for (int i = 0; i < G.Lcnt; i++){
			if (G.Lsave[i]){
				if (i < G.Lcnt-1){
				File f = new File(G.Lpath[i]+"/tmp"+G.Lfn[i]);
				f.delete();
				// 拡張ﾌｧｲﾙも削除
				int pt = (G.Lpath[i]+"/tmp"+G.Lfn[i]).lastIndexOf('.');
				if (pt < 0) pt = (G.Lpath[i]+"/tmp"+G.Lfn[i]).length();
				String ext = (G.Lpath[i]+"/tmp"+G.Lfn[i]).substring(0, pt)+".ved";
				f = new File(ext);
				f.delete();
				}
			}
		}
		G.ud[M.ti()] = G.udEx[M.ti()] = false;
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void Close(View v){
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	//Result処理
		if (requestCode == R.integer.SAVE_REQUEST){

			switch (resultCode){
			case Activity.RESULT_OK:

				Bundle extras = data.getExtras();
				boolean ng = extras.getBoolean("key.BooleanData");
				// ng true means the trial limit cut the saved text; its notice is shown instead.
				if (!ng){

//☆文書保存
					String mess = G.path[M.ti()]+" に\n"+G.fn[M.ti()]+"\nを保存しました。";
					// Only for the first saves the message adds the auto-display hint and the
					// target folder name.
					if (G.svCnt < 2){
						// 初回保存時に保存文書を起動時自動表示する事を教示
						mess += "\n\n次回ご使用時に、この保存文書が自動表示される事を、ご確認ください。" +
						"\n\nまた、保存した文書の保存先ﾌｫﾙﾀﾞは\n「"+Fsel2Pane.rnPath(G.path[M.ti()])+"」です。\nこのﾌｫﾙﾀﾞ名をご記憶ください。";
					}
					Intent mit = new Intent();
					mit.setClassName(G.pack, G.pack+".Fvef");
					mit.putExtra("Mesg", mess);
					startActivity(mit);
				}
				else{
					M.Ctoast(extras.getString("key.StringData"));
					M.linePoint();
					G.cl[G.v] = 0;
				}

				G.ud[M.ti()] = false;
				finish();
				break;

			}
		}
	}

}
