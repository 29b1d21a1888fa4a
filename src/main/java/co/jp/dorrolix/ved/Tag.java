/*
 * Dialog for adding, changing or deleting a sticky note at the cursor of the current document.
 * Without a "Tag" extra it searches the note positions for one already at the cursor and switches
 * to editing if found; with it, it edits that text. Results go back to the caller as "Mode" (0
 * new, 1 delete, 2 edit) plus "Tag" text, and udEx is set so the extension file counts as changed.
 * Deletion passes through a yes/no dialog whose answer arrives in onActivityResult; the static ac
 * is the activity handed to these dialogs.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

//☆付箋の貼付・変更・削除


public class Tag extends Activity{

	TextView titl;
	EditText input;
	Button ok;
	Button del;
	CheckBox tagOn;
	CheckBox tagV;
	boolean setf; // set(append) or edit
	String orgs;
	static Activity ac;

	@Override
	 public void onCreate(Bundle savedInstanceState) {
        if (!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag);
        titl = (TextView)findViewById(R.id.Titl) ;
        input = (EditText)findViewById(R.id.Str) ;
  			orgs = getIntent().getStringExtra("Tag");
		ok = (Button)findViewById(R.id.OK);
		del = (Button)findViewById(R.id.DEL);
		tagOn = (CheckBox)findViewById(R.id.TagOn) ;
      tagV  = (CheckBox)findViewById(R.id.TagV) ;
		tagOn.setChecked(G.tagon);
		tagV.setChecked(G.tagv);

		ac = this;
		String title;
		String butn;
		if (orgs == null){ // set_Tag (append)
			setf = true;
			int id = 0;
			if (Dsp.tagCnt[M.ti()] > 0){
				// 編輯箇所と重複チェック
				int[] rc = M.getRowPnt(M.tbf(), G.tpt[G.v]);
				// The scan relies on notes being ordered by row then column and stops at the first
				// later one, so id ends as the insertion index; e.g. notes at rows 2 and 4 with
				// the cursor on row 3 give id 1 and the title "2 / 2".
				while (id < Dsp.tagCnt[M.ti()]){
					if (Dsp.tagR[M.ti()][id] > rc[0]) break; // 重複無し
					if (Dsp.tagR[M.ti()][id] == rc[0]){
						if (Dsp.tagP[M.ti()][id] > rc[1]) break; // 重複無し

						if (Dsp.tagP[M.ti()][id] == rc[1]){
							// 重複あり
							Dsp.tagId = id;
							setf = false;
							break;
						}
					}
					id++;
				}
			}
			if (setf) Dsp.tagId = id;
			if (setf){
				title = "付箋貼付　";
				title += (Dsp.tagId+1)+" / "+Dsp.tagCnt[M.ti()];
				del.setEnabled(false);
				butn = "貼 付";
			}
			else{
				input.setText(Dsp.tagS[M.ti()][Dsp.tagId]);
				title = "付箋変更　";
				title += (Dsp.tagId+1)+" / "+Dsp.tagCnt[M.ti()];
				M.mesgDB(ac, "ここには既に付箋が\n貼付されていますので、\n既存付箋への操作に切替えます。");
				butn = "変 更";
			}
		}
		else{ // 既存付箋editing
			setf = false;
			input.setText(orgs);
			title = "付箋変更　";
			title += (Dsp.tagId+1)+" / "+Dsp.tagCnt[M.ti()];
			butn = "変 更";
		}
		titl.setText(title);
		ok.setText(butn);
	}

	public void OK(View v){
	// Mode stays -2 when nothing changes, such as an empty new note or unchanged text, and then no
	// result is set.
	int mode = -2; // -1:no 0:new 1:del 2:edit
	String mess = input.getText().toString();
	Intent it = new Intent();
	if (setf){ // set(append)
		if (mess.length() > 0) mode = 0;
		it.putExtra("Tag", mess);
		G.tagon = true; // tag取得発動
	}
	else{ // edit
		if (mess.length() < 1) mode = 1;
		else{
			if (!mess.equals(orgs)){
				mode = 2;
				it.putExtra("Tag", mess);
			}
		}
	}
	if (mode > -1){
		it.putExtra("Mode", mode);
		setResult(Activity.RESULT_OK, it);
		G.udEx[M.ti()] = true;
	}
	finish();
}
//■＜付箋削除＞
public void DEL(View v){
	// Answer number 0 is what onActivityResult checks in "Num" before returning the delete mode.
	M.yesNoDB(ac, 0, "この付箋を削除しますか？");
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
//Result処理
	if (requestCode == R.integer.YESNO_REQUEST
	 && resultCode == Activity.RESULT_OK){

		if (data.getIntExtra("Num", -1) == 0){
			Intent it = new Intent();
			it.putExtra("Mode", 1);
			setResult(Activity.RESULT_OK, it);
			G.udEx[M.ti()] = true;
		finish();
		}
	}
}

public void List(View v){
	Intent it = new Intent();
	it.setClassName(G.pack, G.pack+".TagList");
	startActivity(it);
	finish();
}
public void TagOn(View v){
	G.tagon = tagOn.isChecked();
	// These check boxes apply immediately and close the dialog without returning a result.
	finish();
}
public void TagV(View v){
	G.tagv = tagV.isChecked();
	G.tagon = true; // tag取得発動
	finish();
}

public void Help(View v){
	Intent it = new Intent();
	it.setClassName(G.pack, G.pack+".Help");
	it.putExtra("ClassName", getClass().getName());
	startActivity(it);
}

public void Close(View v){
      finish();
  }
}
