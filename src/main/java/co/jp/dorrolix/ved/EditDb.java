/*
 * Shows the Mesg extra above a one-line text field. OK returns the typed text as the Name extra
 * with RESULT_OK; Close returns RESULT_CANCELED. Both results carry the caller's Num. When Num is
 * 3 the field starts with the first line of the message.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditDb extends Activity {

  Intent data;
  int num, ypos;
  EditText fn;
  TextView str;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    float f = 1.2f;
    if(!G.stbd)  getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.editdb);
    str = ((TextView)findViewById(R.id.Str));
    fn = ((EditText)findViewById(R.id.Name));
    if (null != G.typf) {                                 // フォント設定済み
      str.setTypeface(G.typf);                            // フォント設定
      f = 1.3f;
    }
    str.setLineSpacing(1.0f, f);
    Intent i = getIntent();
    num = i.getIntExtra("Num", -1);
    String s = i.getStringExtra("Mesg");
    str.setText(s);
    if (3 == num)
      fn.setText(s.substring(0, s.indexOf("\n")));
    // Fixed vertical offset, applied in onWindowFocusChanged from Honeycomb on.
    ypos = 70;                      // 画面上位置
    data = new Intent();
   }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (ypos > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        ((LinearLayout)findViewById(R.id.Full)).setY(ypos);    // 位置指定
    }

    public void OK(View view) {                 // 『置換』ボタン押
      String fname = fn.getText().toString();     // ファイル名取得
      // Text with a line break is refused with a toast and the dialog stays open.
      if (0 > fname.indexOf("\n")) {       // 改行無し
        data.putExtra("Name", fname);
        data.putExtra("Num", num);          // リザルト用
        setResult(RESULT_OK, data);       // リザルトセット
        finish();
      } else
        M.Ctoast("改行は受付られません。");
    }

  public void Close(View view) {            // 『中止』ボタン押
    data.putExtra("Num", num);              // 呼び出し元番号
    setResult(RESULT_CANCELED, data);       // リザルト用
    finish();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Every key event, Back included, is passed on to default handling.
    switch (event.getAction()) {
    case KeyEvent.KEYCODE_BACK:
      break;
    }
    return super.dispatchKeyEvent(event);
  }
}
