/*
 * Edits the list of row formats kept in parallel arrays on G: names in rsetN, text in rsetT and
 * three indents per entry in rsetV, with rsetC entries in use and rsetS marking the current entry.
 * Selecting a row copies that entry into the form fields. OK, RowChg and drag-and-drop write back
 * into the arrays, and each then calls listDsp, which rebuilds the adapter from them. Delete and
 * reset are first passed to M.yesNoDB, and onActivityResult routes codes 5 and 6 to rowSetExec. A
 * layout listener measures row height and the visible row span, which the drag listener needs to
 * turn a drop point into an index.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RowSet extends Activity
{
    /**
     * Visible row span (last minus first visible position), refreshed on every layout pass; the
     * fast-scroll, auto-scroll and drop code all read it.
     */
    static  int             lvMax;
    /**
     * X of the last press inside the list, used as the drag shadow's touch point.
     */
    static  int             tapX;
    /**
     * Index of the highlighted entry: the one the form edits, OK inserts at, Del removes and a
     * drag moves.
     */
    static  int             selpos;
    /**
     * Pixel height of one row, derived once from lvSz / lvMax; -1 means not yet measured.
     */
    static  int             rowHeight;
    static  int             lvSz;
    static  int             selcolor;
    static  Ladpt           adapter;
    static  Activity        ac;
    static  Drawable        bkcolor;
    static  ListView        lv;
    static  EditText        name;
    static  EditText        ind0, ind1, ind2;
    static  EditText        str;
    static  TextView        cnt;
    final   static String   ttlｓ = "行書式登録 ";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        if ( ! G.stbd) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        ac = this;
        setContentView(R.layout.row_set);

        lv       = (ListView) findViewById(R.id.listV);
        cnt      = (TextView) findViewById(R.id.Cnt);
        name     = (EditText) findViewById(R.id.Name);
        ind0     = (EditText) findViewById(R.id.Ind0);
        ind1     = (EditText) findViewById(R.id.Ind1);
        ind2     = (EditText) findViewById(R.id.Ind2);
        str      = (EditText) findViewById(R.id.Str);

        // The form starts on the current entry G.rsetS, and selpos is set to match below.
        name.setText(G.rsetN[G.rsetS]);
        ind0.setText("" + G.rsetV[G.rsetS][0]);
        ind1.setText("" + G.rsetV[G.rsetS][1]);
        ind2.setText("" + G.rsetV[G.rsetS][2]);
        str.setText(G.rsetT[G.rsetS]);

        bkcolor = ac.getResources().getDrawable(R.drawable.cpitem_backgradient);
        selcolor= ac.getResources().getColor(R.color.superLG);

        // Runs after each layout; e.g. a 1000-pixel list showing positions 0 to 8 gives lvMax 8
        // and rowHeight 125.
        lv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    lvSz  = lv.getHeight();
                    lvMax = lv.getLastVisiblePosition() - lv.getFirstVisiblePosition();
                    // Measures only while rowHeight is still -1, so later layouts never change it;
                    // the lvMax check avoids dividing by zero before rows exist.
                    if (rowHeight < 0 && lvMax > 0) {
                        rowHeight = lvSz / lvMax;
                        C.l(rowHeight + " = " + lvSz + " / " + lvMax);
                    }
                    if (lvMax > 0) {
                        boolean flag;
                        // Fast scrolling is turned on only when the list holds more than five
                        // screens of rows.
                        if (lv.getCount() > lvMax * 5) {
                            flag = true;
                        } else {
                            flag = false;
                        }
                        // From API 19 the fast-scroll bar is kept visible; older versions only
                        // enable fast scrolling.
                        if (Build.VERSION.SDK_INT >= 19) {
                            lv.setFastScrollAlwaysVisible(flag);
                        } else {
                            lv.setFastScrollEnabled(flag);
                        }
                    }
                }
            });
        // Set after the listener is registered but before any layout pass runs, so the first
        // measurement always happens.
        rowHeight = -1;

        adapter = new Ladpt(this, 0, new ArrayList<AppData>());
        lv.setAdapter(adapter);
        adapter.clear();
        // Fifty blank rows give the first layout enough rows to fill the list, so lvMax and
        // rowHeight can be measured; onWindowFocusChanged then replaces them with the real entries
        // through listDsp.
        for (int i = 0; i < 50; i++) {
            AppData appd = new AppData();
            appd.setName("");
            appd.setIdt0("");
            appd.setIdt1("");
            appd.setIdt2("");
            appd.setStr("");
            adapter.add(appd);
        }
        selpos = G.rsetS;

        lv.setOnDragListener(new MyDragListener());
    }

    @Override
    public void onWindowFocusChanged(final boolean flag) {
        super.onWindowFocusChanged(flag);

        // Rebuilds the list each time focus changes, which also picks up changes made while
        // another activity was in front.
        listDsp(ac);
    }

    /**
     * Inserts the form contents as a new entry at selpos and moves that entry and those after it
     * down by one. It refuses when 16 entries already exist or when the name still equals the
     * selected entry's name.
     */
    public void OK(final View view) {
        if (G.rsetC >= 16) {
            M.Ctoast("最大登録数は\n16です。\nどれか書式を削除してから\n登録してください。");
        } else {
            String  text = name.getText().toString();
            if (text.equals(G.rsetN[selpos])) {
                M.Ctoast("名称が変更されていません。\n先に新名称を\n入力してください。");
            } else {
                int[] v = indents();
                if (v == null) return;
                // Walks backwards from the last entry so that nothing is overwritten before it is
                // copied; e.g. rsetC 3 and selpos 1 move entry 2 to 3, then entry 1 to 2, and the
                // new entry goes in at 1.
                for (int i = G.rsetC - 1; i >= selpos; i--) {
                    G.rsetN[i+1] = G.rsetN[i];
                    G.rsetT[i+1] = G.rsetT[i];
                    // Indents are copied element by element into the existing inner arrays, so no
                    // two slots share one array.
                    G.rsetV[i+1][0] = G.rsetV[i][0];
                    G.rsetV[i+1][1] = G.rsetV[i][1];
                    G.rsetV[i+1][2] = G.rsetV[i][2];
                }
                G.rsetN[selpos] = text;
                G.rsetT[selpos] = str.getText().toString();
                G.rsetV[selpos][0] = v[0];
                G.rsetV[selpos][1] = v[1];
                G.rsetV[selpos][2] = v[2];
                G.rsetC ++;
                listDsp(ac);
                // Refreshes Dsp.rowfl with the current entry's name, since the insertion may have
                // moved it.
                Dsp.rowfl.setText(G.rsetN[G.rsetS]);
            }
        }
    }

    public void RowList(View view) {
        Intent intent = new Intent();
        intent.putExtra("Row", true);
        intent.setClassName(G.pack, G.pack + ".TagList");
        startActivity(intent);
    }

    /**
     * The three indent fields as numbers, or null, with a notice, when one is empty or not a
     * number.
     */
    private int[] indents() {
        try {
            return new int[] { Integer.valueOf(ind0.getText().toString()),
                    Integer.valueOf(ind1.getText().toString()), Integer.valueOf(ind2.getText().toString()) };
        } catch (NumberFormatException e) {
            M.Ctoast("インデントには\n数値を入力してください。");
            return null;
        }
    }

    /**
     * Overwrites the selected entry in place, so the count does not change. Nothing changes when
     * an indent field is not a number.
     */
    public void RowChg(final View view) {
        int[] v = indents();
        if (v == null) return;
        G.rsetN[selpos] = name.getText().toString();
        G.rsetT[selpos] = str.getText().toString();
        G.rsetV[selpos][0] = v[0];
        G.rsetV[selpos][1] = v[1];
        G.rsetV[selpos][2] = v[2];
        listDsp(ac);
        Dsp.rowfl.setText(G.rsetN[G.rsetS]);
    }

    public void Del(final View view) {
        // Code 5 comes back through onActivityResult and runs the delete branch of rowSetExec.
        M.yesNoDB(ac, 5, "「" + G.rsetN[selpos] + "」\nを削除しますか？");
    }

    public void Def(final View view) {
        // Code 6 comes back through onActivityResult and runs the reset branch of rowSetExec.
        M.yesNoDB(ac, 6, "設定を既定値に戻しますか？");
    }

    public void Help(final View view) {
        Intent intent = new Intent();
        intent.setClassName(G.pack, G.pack + ".Help");
        intent.putExtra("HelpName", "Row");
        ac.startActivity(intent);
    }

    public void Close(final View view) {
        finish();
    }

    /**
     * dlgFlg true is a tap: it selects the entry, fills the form and makes it current. False is a
     * long press and starts a drag. Both set selpos, which the drop handler uses as the source
     * index.
     */
    private void lviwClick(boolean dlgFlg, View view, final int pos)
    {
        selpos = pos;
        if (dlgFlg) {
            // Redraws the rows so that the highlight moves to the new selpos.
            adapter.notifyDataSetChanged();
            name.setText(G.rsetN[pos]);
            ind0.setText("" + G.rsetV[pos][0]);
            ind1.setText("" + G.rsetV[pos][1]);
            ind2.setText("" + G.rsetV[pos][2]);
            str.setText(G.rsetT[pos]);
            G.rsetS = pos;
            Dsp.rowfl.setText(G.rsetN[G.rsetS]);
        } else {
            // The pressed row view is the shadow and also the drag's local state; MyDragListener
            // on the list receives the events.
            view.startDrag(null, new DragShadow(lv, view), view, 0);
        }
    }

    // ドラッグするViewを作成するためのDragShadowBuilder
    private static class DragShadow extends View.DragShadowBuilder
    {
        // ドラッグ時に表示するView
        View childView;
        public static Point StPoint;

        // コンストラクタ
        public DragShadow(View parentView, View childView) {
            super(parentView);
            this.childView = childView;
        }

        // ドラッグ時のViewを描画するCanvasを指定します。
        @Override
        public void onDrawShadow(Canvas canvas) {
            childView.draw(canvas);
        }

        // ドラッグ時のViewのサイズ、およびタッチポイントの座標を指定
        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            // Stores the touch-point object in a static field.
            StPoint = outShadowTouchPoint;
            int width  = childView.getWidth();
            int height = childView.getHeight();
            outShadowSize.set(width, height);
            // The finger's x places the shadow where the row was grabbed; otherwise the shadow is
            // centred. Vertically it is always centred.
            if (RowSet.tapX > -1) {
                width = RowSet.tapX;
            } else {
                width /= 2;
            }
            outShadowTouchPoint.set(width, height/2);
        }
    }

    private class MyDragListener implements View.OnDragListener
    {
        @Override
        public boolean onDrag(View v, DragEvent event)
        {
            switch (event.getAction())
            {
                // ドラッグ開始
                case DragEvent.ACTION_DRAG_STARTED: {
                    break;
                }
                // ドラッグしているViewがドロップ領域に入った
                case DragEvent.ACTION_DRAG_ENTERED: {
                    break;
                }
                // ドラッグしているViewがドロップ領域の上にある（端に近ければスクロール）
                case DragEvent.ACTION_DRAG_LOCATION: {
                    // Auto-scrolls only when there are more entries than the visible span.
                    if (G.rsetC > lvMax) {
                        int y = (int)event.getY();
                        int firstY = RowSet.lv.getFirstVisiblePosition();
                        // The top and bottom fifths of the list are scroll zones; e.g. lvSz 1000
                        // gives step 200, so y below 200 scrolls up one row and y above 800
                        // scrolls down one row.
                        int step = lvSz/5;
                        if (y < step) {
                            firstY --;
                        }
                        if (y > (lvSz - step)) {
                            firstY ++;
                        }
                        // Keeps the first visible position between 0 and a few rows past the last
                        // full screen.
                        if (firstY > -1 && firstY <= (G.rsetC - lvMax + 3)) {
                            RowSet.lv.setSelection(firstY);
                        }
                    }
                    break;
                }
                // ドラッグとドロップ完了
                case DragEvent.ACTION_DROP: {
                    int curY = (int)event.getY();
                    int firstY = RowSet.lv.getFirstVisiblePosition();
                    // Turns the drop point into an index counted from the first visible row; e.g.
                    // y 250, rowHeight 100 and first visible 3 give 5. This depends on the layout
                    // listener having set rowHeight.
                    int pos = firstY + curY / rowHeight;
                    if (pos < 0) {
                        pos = 0;
                    }
                    // pos may equal rsetC, which means after the last entry.
                    if (pos > G.rsetC) {
                        pos = G.rsetC;
                    }
                    C.l("移動：" + selpos + " → " + pos);
                    String  n = G.rsetN[selpos];
                    int[]   iv = G.rsetV[selpos];
                    String  t = G.rsetT[selpos];
                    // 間の項目をずらしてから移動元の項目を移動先に置く
                    int     st, dst, sz;
                    // Moving down shifts the entries in between up by one and lands the entry just
                    // above the drop row; e.g. selpos 1 and pos 4 copy entries 2 to 4 into 1 to 3,
                    // then put the moved entry at 3. Moving up, e.g. selpos 4 and pos 1, copies 1
                    // to 3 into 2 to 4 and puts the moved entry at 1.
                    if (selpos < pos) {
                        st = selpos + 1;
                        dst = selpos;
                        sz = pos - selpos;
                        pos --;
                    } else {
                        st = pos;
                        dst = pos + 1;
                        sz = selpos - pos;
                    }
                    System.arraycopy(G.rsetN, st, G.rsetN, dst, sz);
                    // Moves the inner indent arrays by reference; the moved entry's own array is
                    // put back at pos, so every slot still has its own array.
                    System.arraycopy(G.rsetV, st, G.rsetV, dst, sz);
                    System.arraycopy(G.rsetT, st, G.rsetT, dst, sz);
                    G.rsetN[pos] = n;
                    G.rsetV[pos] = iv;
                    G.rsetT[pos] = t;
                    listDsp(ac);
                    // Scrolls so that the dropped entry sits about mid-screen, unless it is near
                    // the top.
                    pos -= lvMax / 2;
                    if (pos > 0) {
                        lv.setSelection(pos);
                    }
                    break;
                }
                // ドラッグ終了
                case DragEvent.ACTION_DRAG_ENDED: {
                    event.getY();
                    RowSet.lv.getFirstVisiblePosition();
                    break;
                }
                case DragEvent.ACTION_DRAG_EXITED: {
                    break;
                }
            }
            // Returning true for every action, including ACTION_DRAG_STARTED, keeps the list
            // receiving the rest of the drag's events.
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records x only on the first touch, and only when the touch is inside the list's visible
        // area, so the drag shadow started by a later long press matches the grab point.
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            Rect rect = new Rect();
            lv.getGlobalVisibleRect(rect);
            if (rect.contains((int)ev.getX(), (int)ev.getY())) {
                tapX = Math.round(ev.getX());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds a new adapter from the first rsetC entries each time, rather than updating the old
     * one, and updates the count label. Every change to the arrays is followed by this call.
     */
    void listDsp(final Activity activity)
    {
        adapter = new Ladpt(this, 0, new ArrayList<AppData>());
        lv.setAdapter(adapter);
        adapter.clear();
        for (int i = 0; i < G.rsetC; i ++) {
            AppData appd = new AppData();
            appd.setName(G.rsetN[i]);
            appd.setIdt0("" + G.rsetV[i][0]);
            appd.setIdt1("" + G.rsetV[i][1]);
            appd.setIdt2("" + G.rsetV[i][2]);
            appd.setStr ("" + G.rsetT[i]);
            adapter.add(appd);
        }
        cnt.setText(G.rsetC + "/16");
    }

    void rowSetExec(final Activity activity, final int num)
    {
        switch (num) {
            case 5: {   // 削除
                // The name is saved for the message before the entries are shifted over it.
                String  delName = G.rsetN[selpos];
                int[]   delV = G.rsetV[selpos];
                if (selpos < G.rsetC - 1) {
                    for (int i = selpos; i < G.rsetC - 1; i ++) {
                        G.rsetN[i] = G.rsetN[i + 1];
                        G.rsetV[i] = G.rsetV[i + 1];
                        G.rsetT[i] = G.rsetT[i + 1];
                    }
                    // 削除した行の配列を末尾へ回し、同じ配列を2か所で共有しないようにする
                    G.rsetV[G.rsetC - 1] = delV;
                }
                // After the decrement, rsetC is the old last index, which the next two checks
                // compare against.
                G.rsetC --;
                // A current format after the deleted entry moves down with it; on the old last
                // slot it moves back onto the new last entry, but never below 0.
                if (G.rsetS > selpos || G.rsetS == G.rsetC && G.rsetS > 0) {
                    G.rsetS --;
                }
                // Keeps selpos inside the list when the last entry was deleted.
                if (selpos > 0 && selpos == G.rsetC) {
                    selpos --;
                }
                listDsp(activity);
                M.Ctoast("「" + delName + "」\nを削除しました。");
                break;
            }
            case 6: {   // 既定に戻す
                // The number of defaults comes from the length of G.scpDfN. Values go into the
                // existing inner indent arrays and names and text are replaced; slots past the new
                // count are not cleared.
                G.rsetC = G.scpDfN.length;
                for (int i = 0; i < G.rsetC; i ++) {
                    G.rsetN[i] = G.scpDfN[i];
                    G.rsetV[i][0] = G.scpDfV0[i];
                    G.rsetV[i][1] = G.scpDfV1[i];
                    G.rsetV[i][2] = G.scpDfV2[i];
                    G.rsetT[i] = G.scpDfT[i];
                }
                // The first default entry becomes current; selpos is not changed here.
                G.rsetS = 0;
                listDsp(activity);
                M.Ctoast("既定値に戻しました。");
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a confirmed yes/no result; the Num extra carries the code that was passed
        // to M.yesNoDB.
        if (requestCode == R.integer.YESNO_REQUEST && resultCode == RESULT_OK) {
            int num = data.getIntExtra("Num", -1);
            switch (num) {
                case 3:
                    // Code 3 sets G.rsetF and calls Dsp.pageDsp.
                    G.rsetF = true;
                    Dsp.pageDsp();
                    break;
                case 5:
                case 6:
                    rowSetExec(ac, num);
                    break;
            }
        }
    }

    //-----------------------------------------------< Ladpt >-----------------------------------------------

    public class AppData
    {
        private String name = null;
        private String idt0 = null;
        private String idt1 = null;
        private String idt2 = null;
        private String str  = null;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getIdt0() { return idt0; }
        public void setIdt0(String idt0) { this.idt0 = idt0; }
        public String getIdt1() { return idt1; }
        public void setIdt1(String idt1) { this.idt1 = idt1; }
        public String getIdt2() { return idt2; }
        public void setIdt2(String idt2) { this.idt2 = idt2; }
        public String getStr() { return str; }
        public void setStr(String str) { this.str = str; }
    }

    /**
     * Shows AppData rows and keeps its own reference to the backing list, which getCount and
     * getItem read.
     */
    public class Ladpt extends ArrayAdapter<AppData>
    {
        private List<AppData> appList = null;

        public Ladpt(Context context, int textViewResourceId, List<AppData> objects) {
             super(context, textViewResourceId, objects);
            appList = objects;
        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public AppData getItem(int position) {
            return appList.get(position);
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent)
        {
            ViewHolder      viewHolder;

            // Inflates and caches the row's child views only for a new row view; recycled views
            // reuse the holder stored in their tag.
            if (convertView == null) {
                LayoutInflater  inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.rowitem, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView)     convertView.findViewById(R.id.Name);
                viewHolder.idt0 = (TextView)     convertView.findViewById(R.id.Idt0);
                viewHolder.idt1 = (TextView)     convertView.findViewById(R.id.Idt1);
                viewHolder.idt2 = (TextView)     convertView.findViewById(R.id.Idt2);
                viewHolder.str  = (TextView)     convertView.findViewById(R.id.Str);
                viewHolder.ltp  = (LinearLayout) convertView.findViewById(R.id.LTP);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            AppData appd = getItem(pos);
            viewHolder.name.setText(appd.getName());
            viewHolder.idt0.setText(appd.getIdt0());
            viewHolder.idt1.setText(appd.getIdt1());
            viewHolder.idt2.setText(appd.getIdt2());
            viewHolder.str .setText(appd.getStr());

            // The highlight is set on every bind, because a recycled view may still carry the
            // colour of another position.
            if (pos == selpos) {
                convertView.setBackgroundColor(selcolor);
            } else {
                convertView.setBackgroundDrawable(bkcolor);
            }

            // 項目選択処理呼び出し
            viewHolder.ltp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        lviwClick(true, view, pos);
                    }
                });

            // 項目選択処理呼び出し(ドラッグ)
            viewHolder.ltp.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        lviwClick(false, view, pos);
                        return true;
                    }
                });
            return convertView;
        }

        private class ViewHolder
        {
            TextView        name, idt0, idt1, idt2, str;
            LinearLayout    ltp;
        }
    }
}
