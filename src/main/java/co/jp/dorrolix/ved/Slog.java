/*
 * Lists the search history held in G.log, newest first, and lets the user pick, delete or clear
 * entries. A tap returns the chosen entry under Log and finishes. A long press remembers the row
 * in longpos and asks M.yesNoDB with code 0, while Clear asks with code 1. Answers come back
 * through onActivityResult as Num: 0 deletes the remembered row, 1 asks again with code 2, and 2
 * empties the history; each change redraws the list through logDsp.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Slog extends Activity {
    ArrayList<String> items = new ArrayList<String>();
    TextView titl;
    ListView lv;
    ArrayAdapter<String> adapter;
    Activity ac;
    int longpos;
    SharedPreferences sp;
    SharedPreferences.Editor ed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!G.stbd) getWindow().addFlags(1024); //statusbar オフ
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slog);
        adapter = new ArrayAdapter<String>(this, R.layout.sitem, R.id.synitem, items);
        adapter.setDropDownViewResource(R.layout.sitem);
        titl = (TextView) findViewById(R.id.Titl);
        lv = (ListView) findViewById(R.id.listV);
        logDsp();
        ac = this;

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent in = new Intent();
                // Rows are shown in reverse, so a row position maps to G.log[logcnt - position -
                // 1]; row 0 is the newest.
                in.putExtra("Log", G.log[G.logcnt - position - 1]);
                setResult(RESULT_OK, in);
                finish();
            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                longpos = position;
                String s = G.log[G.logcnt - position - 1];
                M.yesNoDB(ac, 0, "「" + s + "」\nを削除しますか？");
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);
        if ((request == R.integer.YESNO_REQUEST) && (result == RESULT_OK)) {
            int tec = data.getIntExtra("Num", -1);
            switch (tec) {
                case 0://削除
                    // Removes index logcnt-longpos-1 by shifting later entries down one. With
                    // logcnt 5 and longpos 2, index 2 goes, log[3] and log[4] move to 2 and 3, and
                    // logcnt becomes 4; when row 0 is deleted it is the last entry, so only the
                    // count drops.
                    String db = G.log[G.logcnt - longpos - 1];
                    if (longpos > 0) {
                        for (int i = G.logcnt - longpos; i < G.logcnt; i++)
                            G.log[i - 1] = G.log[i];
                    }
                    G.logcnt--;
                    M.Ctoast("「" + db + "」\nを削除しました。");
                    logDsp();
                    break;
                case 1://削除ﾁｪｯｸ
                    // Clearing everything needs this second confirmation; only its answer, code 2,
                    // empties the list.
                    M.yesNoDB(ac, 2, "削除すると元に戻せません。\n\n本当に削除してもいいんですね？");
                    break;
                case 2://全削除
                    G.logcnt = 0;
                    M.Ctoast("検索の全履歴を削除しました。");
                    logDsp();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the adapter from G.log in reverse, matching the index mapping used by the click
     * handlers.
     */
    void logDsp() {
        lv.setAdapter(adapter);
        adapter.clear();
        for (int i = G.logcnt - 1; i >= 0; i--) adapter.add(G.log[i]);
        titl.setText("検索履歴　" + G.logcnt + " / 50");
    }

    public void Clear(View view) {
        M.yesNoDB(ac, 1, "検索の全履歴を削除しますか？");
    }

    public void Close(View view)  //終了
    {
        finish();
    }
}
