/*
 * Edits an outline index of rows for the open text, and loads and saves it with tag and row
 * records in a companion .ved file. The static buffers hold two independent sets, and M.ti() picks
 * which set is used. idxRead fills the buffers, then OK, Chg and the confirmed delete edit idxBuf
 * and idxCnt in place and set G.udEx, and idxWrite writes everything back. Entries stay sorted by
 * row, so getRow and getIndex can address them by list position. listDsp rebuilds the ListView
 * rows (number, tree lines, text) from the buffer after each change, and jump uses rlBuf to set
 * the G.cl and G.ln values before closing the activity.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Idx extends Activity {
    static Activity ac;
    ListView lview;
    Ladpt adapter;
    InputMethodManager inputMethodManager;
    EditText edBox;
    TextView titl;
    RadioButton radioButtons[] = new RadioButton[5];
    /**
     * Holds the last tapped position, so a second tap on the same row jumps instead of selecting
     * it again; -1 means no tap yet.
     */
    int selPosSv = -1;
    /**
     * The row view currently painted with selcolor; listDsp repaints it with bkcolor and drops it
     * before rebuilding the list.
     */
    View selView = null;
    int selcolor, bkcolor, hitcolor;
    /**
     * hitPos is the entry nearest the cursor row, found in onCreate. selPos is the entry picked by
     * a tap or set after an add or delete, with -1 for none. lvRow is the visible-row estimate, 16
     * until onWindowFocusChanged measures a row.
     */
    int hitPos, selPos, lvRow = 16;
    /**
     * curRow is the row that OK inserts at and titleDsp shows. delidx and dels keep the entry and
     * text named in the delete prompt until onActivityResult completes the delete.
     */
    static int curRow, delidx;
    static String dels;

    /**
     * Stored rows use two bytes with an unmasked high byte; 30000 >> 8 = 117 stays below 0x80, so
     * getRow reads every such row back as positive.
     */
    final static int ROW_MAX = 30000;
    final static int IDX_MAX = 1000;
    /**
     * Entry layout: bytes 0-1 hold the row (high byte, low byte), byte IDX_IND holds the level,
     * byte IDX_IND+1 the text length, and from offset 4 there are two bytes per char, leaving room
     * for (48 - 4) / 2 = 22 chars.
     */
    final static int IDX_LEN = 48;
    final static int IDX_TXT = 40;
    final static int IDX_LV = 5;
    final static int IDX_IND = 2;
    /**
     * JSTR_NUM is the 8-byte record unit of the .ved file; text in a record fills whole units
     * after the 8-byte head.
     */
    final static int JSTR_NUM = 8;
    /**
     * Shift that splits a 16-bit value into a high byte and a low byte.
     */
    final static int MK_BS = 8;

    @Override
    public void onCreate(Bundle savInst) {
        if (!G.stbd)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savInst);
        ac = this;
        setContentView(R.layout.idx);
        titl = findViewById(R.id.Titl);
        lview = findViewById(R.id.listV);
        // The adapter starts on an empty list; listDsp attaches it and adds one AppData per entry.
        adapter = new Ladpt(this, 0, new ArrayList<AppData>());
        inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        edBox = (EditText) findViewById(R.id.EdBox);
        selcolor = Color.GRAY;
        bkcolor = getResources().getColor(R.color.darkgreen);
        hitcolor = 0xFF800000;
        // Buttons are looked up by the resource names rd0..rd4 in package G.pack, so
        // radioButtons[k] is the button for level k.
        for (int no = 0; no < IDX_LV; no++) {
            int rid = getResources().getIdentifier("rd" + no, "id", G.pack);
            radioButtons[no] = findViewById(rid);
        }
        final int[] spt = M.getRowPnt(M.tbf(), G.tpt[G.v]);
        curRow = spt[0];
        // hitPos ends as the last entry whose row is not after curRow. Rows 3, 10, 20 with curRow
        // 12 give 1. If curRow lies before the first row, the loop never runs and hitPos stays on
        // the last entry.
        if (idxCnt[M.ti()] > 0) {
            hitPos = idxCnt[M.ti()] - 1;
            // カーソル行位置から既存索引項目を選択状態にする
            for (int i = 0; i < idxCnt[M.ti()] && curRow >= getRow(i); i++) {
                hitPos = i;
            }
            selPos = -1;
            listDsp(true);
        } else {
            // With no entries the list stays empty; titleDsp(0) reads slot 0 of the buffer, then
            // the first level button is checked, so OK starts at that level.
            selPos = -1;
            M.Ctoast("構成索引データ\nは在りません。");
            titleDsp(0);
            radioButtons[0].setChecked(true);
        }
        lview.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // A first tap selects the row and loads its text into edBox and its level into the
                // radio buttons; a second tap on the same position jumps.
                if (pos != selPosSv) {
                    selPos = selPosSv = pos;
                    String str = getIndex(pos);
                    edBox.setText(str);
                    titleDsp(pos);
                    // Only one row is painted as selected, so the previous one goes back to
                    // bkcolor.
                    if (selView != null)
                        selView.setBackgroundColor(bkcolor);
                    view.setBackgroundColor(selcolor);
                    selView = view;
                } else {
                    jump(pos);
                }
            }
        });
        lview.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // A long press jumps at once, and returning true consumes the event.
                jump(pos);
                return true;
            }
        });
    }


    void jump(int pos) {
        int ofs = -1;
        // Maps the entry's row through rlBuf for set G.v, then moves the result back by half of
        // G.lnv[G.v]. Example: G.lnv 21 gives ofs 10 and G.ln 10; a mapped value of 4 becomes -6,
        // so it is clamped to 0 and G.ln becomes 21 - 4 - 1 = 16.
        final int row = getRow(pos);
        G.cl[G.v] = rlBuf[G.v][row];
        ofs = (G.lnv[G.v] - 1) / 2;
        G.ln = G.lnv[G.v] - ofs - 1;
        G.clm = 0;
        G.cl[G.v] -= ofs;
        if (G.cl[G.v] < 0) {
            G.ln = G.lnv[G.v] - (G.cl[G.v] + ofs) - 1;
            G.cl[G.v] = 0;
        }
        // finish only schedules the close, so the reset of G.call and Dsp.tagExe and the redraw
        // below still run in this call.
        finish();
        G.call = 0;
        Dsp.tagExe = false;
        Dsp.pageDsp();
        new Dsp().titleDsp();
    }


    public void OK(View v) {
        final String idxStr = edBox.getText().toString();
        int len, numPos;
        // Text must be 1 to 20 chars, which fits inside the entry's 22-char room.
        if ((len = idxStr.length()) < 1) {
            M.mesgDB(this, "索引名が\n未入力です。");
            return;
        }
        if (len > 20) {
            M.mesgDB(this, "索引の長さは\n20 文字迄です。");
            return;
        }
        // numPos becomes the first entry whose row is not before curRow, or the count when
        // appending. Rows 3, 10, 20 with curRow 10 give 1, so a new entry goes before any existing
        // entry on the same row.
        numPos = idxCnt[M.ti()];
        for (int add = 0; add < idxCnt[M.ti()]; add++) {
            if (curRow <= getRow(add)) {
                numPos = add;
                break;
            }
        }
        // Copies from the last entry down to numPos, so each entry moves to i+1 before its old
        // slot is overwritten.
        if (numPos <= idxCnt[M.ti()] - 1) {
            for (int i = idxCnt[M.ti()] - 1; i >= numPos; i--) {
                for (int j = 0; j < IDX_LEN; j++)
                    idxBuf[M.ti()][i + 1][j] = idxBuf[M.ti()][i][j];
            }
        }
        idxCnt[M.ti()]++;
        // The slot still holds the entry just shifted out, so it is zeroed first and bytes past
        // the new text read as zero.
        for (int j = 0; j < IDX_LEN; j++)
            idxBuf[M.ti()][numPos][j] = 0;
        // Row 300 is stored as 0x01 and 0x2C, and getRow rebuilds 256 + 44.
        idxBuf[M.ti()][numPos][0] = (byte) (curRow >> MK_BS);
        idxBuf[M.ti()][numPos][1] = (byte) (curRow & 0xff);
        // ラジオボタン調査・・・選択されている番号を取得
        final RadioGroup radioGroup = findViewById(R.id.rdGrp);
        final RadioButton checkedRadio = findViewById(radioGroup.getCheckedRadioButtonId());
        // The level is the checked button's label minus one; a button labelled 1 gives level 0.
        final int level = Integer.parseInt(checkedRadio.getText().toString()) - 1;
        idxBuf[M.ti()][numPos][IDX_IND] = (byte) level;
        idxBuf[M.ti()][numPos][IDX_IND + 1] = (byte) len;
        // Each char is stored as two bytes, high byte first: U+3042 becomes 0x30, 0x42.
        for (int i = 0; i < len; i++) {
            idxBuf[M.ti()][numPos][IDX_IND + 2 + i * 2] = (byte) (idxStr.charAt(i) >> MK_BS);
            idxBuf[M.ti()][numPos][IDX_IND + 3 + i * 2] = (byte) (idxStr.charAt(i) & 0xff);
        }
        // The new entry becomes the selection, so the list and title show it. G.udEx marks the set
        // as changed, and idxWrite clears it after a completed write.
        selPos = numPos;
        listDsp(true);
        M.Ctoast("「" + idxStr + "」\nを登録しました。");
        G.udEx[M.ti()] = true;
    }

    public void Chg(View v) {
        int numPos = -1, len;
        String oldStr, idxStr;
        if (selPos < 0) {
            M.mesgDB(this, "変更ヶ所が\n未指定です。");
            return;
        }
        // Rewrites the level and text of the selected entry in place; the row is kept, so the row
        // order stays sorted.
        numPos = selPos;
        idxStr = edBox.getText().toString();
        if ((len = idxStr.length()) < 1) {
            M.mesgDB(this, "索引名が\n未入力です。");
            return;
        }
        if (len > 20) {
            M.mesgDB(this, "索引の長さは\n20 文字迄です。");
            return;
        }
        oldStr = getIndex(numPos);
        // ラジオボタン調査・・・選択されている番号を取得
        final RadioGroup radioGroup = findViewById(R.id.rdGrp);
        final RadioButton checkedRadio = findViewById(radioGroup.getCheckedRadioButtonId());
        final int newLevel = Integer.parseInt(checkedRadio.getText().toString()) - 1;
        // Byte 2 is IDX_IND, the level. After a change to a shorter text, bytes past the new
        // length keep old values, but getIndex and idxWrite read only the stored length.
        if ((!oldStr.equals(idxStr)) || newLevel != idxBuf[M.ti()][numPos][2]) {
            idxBuf[M.ti()][numPos][IDX_IND] = (byte) newLevel;
            idxBuf[M.ti()][numPos][IDX_IND + 1] = (byte) len;
            for (int i = 0; i < len; i++) {
                idxBuf[M.ti()][numPos][IDX_IND + 2 + i * 2] = (byte) (idxStr.charAt(i) >> MK_BS);
                idxBuf[M.ti()][numPos][IDX_IND + 3 + i * 2] = (byte) (idxStr.charAt(i) & 0xff);
            }
            listDsp(true);
            G.udEx[M.ti()] = true;
        } else {
            M.mesgDB(this, "索引名・レベルが\n変更されていません。");
        }
    }

    public void Del(View v) {
        if (selPos < 0) {
            M.mesgDB(this, "削除する索引を\n選択してください。");
        } else {
            // Nothing is removed here; the entry index and its text wait in the statics until the
            // confirmation result arrives.
            delidx = selPos;
            dels = getIndex(selPos);
            M.yesNoDB(ac, 0, "「" + dels + "」\nを削除しますか？");
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // Deletes only for request code R.integer.YESNO_REQUEST with RESULT_OK and a Num extra of
        // 0; any other result leaves the buffer unchanged.
        if (reqCode == R.integer.YESNO_REQUEST) {
            if (resCode == RESULT_OK) {
                int no = data.getIntExtra("Num", -1);
                if (no == 0) {
                    // Entries after delidx move up by one. Deleting the last entry needs no copy,
                    // only the lower count.
                    if (delidx < idxCnt[M.ti()] - 1) {
                        for (int i = delidx; i < idxCnt[M.ti()] - 1; i++)
                            for (int j = 0; j < IDX_LEN; j++)
                                idxBuf[M.ti()][i][j] = idxBuf[M.ti()][i + 1][j];
                    }
                    idxCnt[M.ti()]--;
                    // Keeps the selection in range when the last entry was deleted; an emptied
                    // list has none.
                    if (selPos == idxCnt[M.ti()])
                        selPos--;
                    listDsp(true);
                    M.Ctoast("「" + dels + "」\nを削除しました。");
                    G.udEx[M.ti()] = true;
                }
            }
        }
    }

    public void Help(View v) {
        Intent intent = new Intent();
        // G.pack is refreshed from getPackageName before the Help class name is built from it;
        // this activity's class name goes along as ClassName.
        G.pack = getPackageName();
        intent.setClassName(G.pack, G.pack + ".Help");
        intent.putExtra("ClassName", getClass().getName());
        startActivity(intent);
    }

    public void Close(View v) {
        finish();
    }

    /**
     * Rebuilds every row from idxBuf: the entry number and its 1-based row, a tree-line prefix,
     * and the text. It then shows the title for selPos, or for hitPos when nothing is selected.
     */
    void listDsp(boolean hit) {
        int[] dalp = new int[IDX_LV];
        int len, cbkt;
        // 選択色を元に戻す
        if (selView != null) {
            selView.setBackgroundColor(bkcolor);
            selView = null;
        }
        lview.setAdapter(adapter);
        adapter.clear();
        // For entry 0, cbkt keeps that entry's own level, so no column of its prefix gets a branch
        // mark.
        cbkt = idxBuf[M.ti()][0][IDX_IND] & 0x7;
        // dalp[k] is 1 while the branch drawn at column k still has a later sibling, so rows below
        // draw a pipe there; it is zeroed for each rebuild.
        for (int i = 0; i < IDX_LV; i++)
            dalp[i] = 0;
        for (int i = 0; i < idxCnt[M.ti()]; i++) {
            // The third entry on row index 4 shows as "3 05".
            String sno = String.format("%d %02d", i + 1, getRow(i) + 1);
            String sln = "";

            // Here len is the entry's level (low 3 bits); a level-0 entry gets an empty prefix.
            len = idxBuf[M.ti()][i][2] & 0xff & 0x7;
            if (len > 0) {
                if (i > 0) {
                    // cbkt becomes the level of the nearest earlier entry with a lower level; if
                    // there is none, it ends at entry 0's level.
                    for (int j = i - 1; j >= 0; j--) {
                        cbkt = idxBuf[M.ti()][j][2] & 0x7;
                        if (cbkt < len)
                            break;
                    }
                }
                for (int j = 0; j < len; j++) {
                    int whatIsIt;
                    if (j == cbkt) {
                        final boolean downFlag = (hasDownIndex(len, i + 1, cbkt));
                        // Storing the flag in dalp[cbkt] lets later rows decide between pipe and
                        // blank at this column.
                        whatIsIt = (dalp[cbkt] = downFlag ? 1 : 0);
                    } else {
                        if (j > cbkt)
                            whatIsIt = 2; // 横線
                        else {
                            if (dalp[j] > 0)
                                whatIsIt = 3; // パイプ
                            else
                                whatIsIt = 4; // 空け
                        }
                    }
                    sln = sln + "└├─│　".charAt(whatIsIt);
                }
            }
            AppData appData = new AppData();
            appData.setNum(sno);
            appData.setLine(sln);
            appData.setStr(getIndex(i));
            adapter.add(appData);
        }
        int cur = (selPos >= 0) ? selPos : hitPos;
        titleDsp(cur);
    }

    /**
     * Scans forward from index and returns true at the first entry whose level lies above cbkt and
     * at most len. It skips deeper entries and stops with false at an entry of level cbkt or
     * lower, or at the end. With levels 0, 1, 1, 2, the call for entry 1 (index 2, len 1, cbkt 0)
     * finds level 1 at once and returns true.
     */
    boolean hasDownIndex(int len, int index, int cbkt) {
        boolean downFlag = false;

        for (int i = index; i < idxCnt[M.ti()]; i++) {
            int bkt = idxBuf[M.ti()][i][2] & 0x7;
            if (cbkt < bkt && bkt <= len) {
                downFlag = true;
                break;
            }
            if (bkt > cbkt)
                continue;
            break;
        }
        return downFlag;
    }

    void titleDsp(int pos) {
        // Shows the 1-based entry position over the count, and curRow+1 over G.rCnt. It then
        // checks the button for entry pos's level, so selecting a row also preselects its level
        // for Chg.
        final String ttl = String.format("構成索引 %d /%d 行:%d/%d", pos + 1,
                idxCnt[M.ti()], curRow + 1, G.rCnt[M.ti()]);
        titl.setText(ttl);
        final int btn = idxBuf[M.ti()][pos][IDX_IND] & 0x7;
        radioButtons[btn].setChecked(true);
    }


    // アダプター・・・
    public class Ladpt extends ArrayAdapter<AppData> {
        /**
         * Caches the three TextViews in the view's tag, so recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            TextView num, line, str;
        }

        private List<AppData> appList = null;

        public Ladpt(Context context, int textViewResourceId,
                     List<AppData> objects) {
            super(context, textViewResourceId, objects);
            // The same list is handed to ArrayAdapter, so clear and add in listDsp change what
            // getCount and getItem return.
            this.appList = objects;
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
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.idxitem, null);
                holder = new ViewHolder();
                holder.num = convertView.findViewById(R.id.Num);
                holder.line = convertView.findViewById(R.id.Line);
                holder.str = convertView.findViewById(R.id.Str);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AppData item = getItem(position);
            holder.num.setText(item.getNum());
            holder.line.setText(item.getLine());
            holder.str.setText(item.getStr());
            // When hitPos and selPos are the same row, the hit colour wins.
            if (position == hitPos) {
                convertView.setBackgroundColor(hitcolor);
            } else {
                if (position == selPos) {
                    convertView.setBackgroundColor(selcolor);
                } else {
                    convertView.setBackgroundColor(bkcolor);
                }
            }
            return convertView;
        }
    }


    /**
     * Holds the three display strings of one list row.
     */
    public class AppData {
        private String num = null, line = null, str = null;

        public String getNum() {
            return this.num;
        }

        public void setNum(String num) {
            this.num = num;
        }

        public String getLine() {
            return this.line;
        }

        public void setLine(String line) {
            this.line = line;
        }

        public String getStr() {
            return this.str;
        }

        public void setStr(String str) {
            this.str = str;
        }
    }

    /**
     * Each array has two slots selected by M.ti(). hdBuf keeps up to 1024 header bytes, idxBuf
     * IDX_MAX entries of IDX_LEN bytes, and rlBuf is what jump maps rows through.
     */
    static int[] idxCnt = new int[2];
    static byte[][] hdBuf = new byte[2][1024];
    static int[] hdLen = new int[2];
    static byte[][][] idxBuf = new byte[2][IDX_MAX][IDX_LEN];
    static int[][] rlBuf = new int[2][ROW_MAX];


    static int getRow(int pos) {
        // The high byte is shifted without a mask, which is exact for rows up to ROW_MAX.
        final int b = (idxBuf[M.ti()][pos][0] << MK_BS);
        return (b | (idxBuf[M.ti()][pos][1] & 0xff));
    }

    static String getIndex(int pos) {
        String str = "";
        int len = idxBuf[M.ti()][pos][IDX_IND + 1];
        for (int i = 0; i < len; i++) {
            // The char cast keeps only the low 16 bits, so a sign-extended high byte from the
            // shift does not change the result.
            str += (char) (idxBuf[M.ti()][pos][IDX_IND + 2 + i * 2] << MK_BS | (idxBuf[M.ti()][pos][IDX_IND + 3 + i * 2] & 0xff));
        }
        return (str);
    }

    public static void idxRead(String fName) {
        byte cbf[];
        int totLen, n, dp, len;
        for (int i = 0; i < Dsp.tagMax; i++)
            Dsp.tagS[M.ti()][i] = "";
        idxCnt[M.ti()] = 0;
        Dsp.tagCnt[M.ti()] = 0;
        Dsp.rinfC[M.ti()] = 0;
        hdLen[M.ti()] = 0;
        // Replaces the extension with .ved: "memo.txt" gives "memo.ved". A dot that appears only
        // in a directory name is not treated as an extension.
        int srp = fName.lastIndexOf('.');
        if (srp < 0 || srp < fName.lastIndexOf(File.separatorChar))
            srp = fName.length();
        fName = fName.substring(0, srp) + ".ved";
        final File fil = new File(fName);
        // Counts were cleared above, so a missing file leaves the set empty.
        if (!fil.exists())
            return;
        totLen = (int) fil.length();
        // At least 128 bytes are allocated, so header reads stay in bounds for a short file; bytes
        // past the file's end stay zero.
        if (totLen < 128)
            totLen = 128;
        cbf = new byte[totLen];
        try {
            FileInputStream fin = new FileInputStream(fName);
            try {
                fin.read(cbf);
                fin.close();
                // ttlから
                byte[] stb = new byte[24];
                int p, i;
                // The title is bytes 8 to 31, decoded as Shift_JIS and cut at the first NUL, which
                // matches where idxWrite inserts it.
                for (i = 0; i < 24; i++) {
                    stb[i] = cbf[i + 8];
                }
                try {
                    G.ttl[M.ti()] = new String(stb, "Shift_JIS");
                } catch (UnsupportedEncodingException e1) {
                }
                if ((p = G.ttl[M.ti()].indexOf(0)) > 0)
                    G.ttl[M.ti()] = G.ttl[M.ti()].substring(0, p);
                dp = 128;
                // The header is 128 bytes plus 32 bytes for each extension block found at dp that
                // starts with 0xFF 0xFF and has a zero high nibble in its third byte. At most
                // JSTR_NUM checks are made.
                for (i = 0; i < JSTR_NUM; i++) {
                    if (dp >= totLen)
                        break;
                    if (((cbf[dp + 0] & 0xff) == 0xff) && ((cbf[dp + 1] & 0xff) == 0xff)) {
                        if ((cbf[dp + 2] & 0xf0) == 0) {
                            dp += JSTR_NUM * 4; // もう一つ付け足しバージョン
                        }
                    }
                }
                hdLen[M.ti()] = dp; // ヘッダー長さ確定
                for (i = 0; i < hdLen[M.ti()]; i++)
                    hdBuf[M.ti()][i] = cbf[i];
                int cRl = 0, ix = 0, ti = 0, rv = 5000;
                dp = hdLen[M.ti()];
                // Reads 8-byte record heads until IDX_MAX entries or Dsp.tagMax tags are read, or
                // the data ends; byte 2 of each head selects the record kind.
                while (ix < IDX_MAX && ti < Dsp.tagMax && dp < totLen) {
                    n = cbf[dp + 2] & 0xff;
                    // Index record: bit 0x80 marks it, the low nibble is the level, and bits 4-6
                    // count the 8-byte text units after the head. The text ends at the first zero
                    // byte. Byte 2 = 0x91 means level 1 with one unit, a 16-byte record.
                    if ((n & 0x80) > 0) {
                        idxBuf[M.ti()][ix][0] = cbf[dp + 0];
                        idxBuf[M.ti()][ix][1] = cbf[dp + 1];
                        idxBuf[M.ti()][ix][2] = (byte) (n & 0xf);
                        len = ((n & 0x70) >> 4) * JSTR_NUM;
                        int dp2 = 0;
                        for (int j = 0; j < len; j++) {
                            if (cbf[dp + 8 + j] == 0)
                                break;
                            dp2++;
                        }
                        len = dp2;
                        byte[] sb = new byte[len];
                        dp2 = 0;
                        for (int j = 0; j < len; j++) {
                            sb[dp2++] = cbf[dp + 8 + j];
                        }
                        try {
                            String s = new String(sb, "Shift_JIS");
                            len = s.length();
                            // Decoded text is cut to 22 chars so it fits IDX_LEN.
                            if (len > (IDX_LEN - 4) / 2)
                                len = (IDX_LEN - 4) / 2;
                            idxBuf[M.ti()][ix][3] = (byte) len;
                            for (int j = 0; j < len; j++) {
                                idxBuf[M.ti()][ix][4 + j * 2] = (byte) (s.charAt(j) >> MK_BS);
                                idxBuf[M.ti()][ix][5 + j * 2] = (byte) (s.charAt(j) & 0xff);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        ix++;
                        dp += ((JSTR_NUM + ((n & 0x70) >> 4) * JSTR_NUM));
                    } else {
                        // Tag record: byte 2 is zero and byte 3 is the number of text units. The
                        // row is in bytes 0-1, and bytes 6-7 are halved here and doubled again by
                        // idxWrite. CR chars are removed from the text.
                        if (n == 0 && (cbf[dp + 3] & 0xff) > 0) {
                            Dsp.tagR[M.ti()][ti] = (cbf[dp + 0] << MK_BS) + (cbf[dp + 1] & 0xff);
                            Dsp.tagP[M.ti()][ti] = ((cbf[dp + 6] << MK_BS) + (cbf[dp + 7] & 0xff)) / 2;
                            len = (cbf[dp + 3] & 0xff) * JSTR_NUM;
                            int dp2 = 0;
                            for (int j = 0; j < len; j++) {
                                if (cbf[dp + 8 + j] == 0)
                                    break;
                                dp2++;
                            }
                            len = dp2;
                            byte[] sb = new byte[len];
                            dp2 = 0;
                            for (int j = 0; j < len; j++) {
                                sb[dp2++] = cbf[dp + 8 + j];
                            }
                            try {
                                String s = new String(sb, "Shift_JIS");
                                s = s.replace("\r", "");
                                len = s.length();
                                Dsp.tagS[M.ti()][ti] = s.substring(0, len);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            ti++;
                            dp += (JSTR_NUM + (cbf[dp + 3] & 0xff) * JSTR_NUM);
                        } else if ((cbf[dp + 3] & 0xf) > 0) {
                            // Other records with a nonzero low nibble in byte 3 are skipped, using
                            // the unit count in byte 2.
                            dp += (JSTR_NUM + ((cbf[dp + 2] & 0x70) >> 4) * JSTR_NUM);
                        } else {
                            // Other records with a zero low nibble in byte 2 become row info: the
                            // row comes from bytes 0-1 and three values from bytes 4-5. A row
                            // equal to the previous stored one (rv starts at 5000) is skipped, and
                            // at most 5000 are kept; each such record advances one unit.
                            if ((cbf[dp + 2] & 0xf) == 0 && (n = (cbf[dp + 0] << 8) + (cbf[dp + 1] & 0xff)) != rv
                                    && cRl < 5000) {
                                Dsp.rinfR[M.ti()][cRl] = n;
                                Dsp.rinfV[M.ti()][cRl][0] = cbf[dp + 4] & 0x7;
                                Dsp.rinfV[M.ti()][cRl][1] = cbf[dp + 5] >> 4;
                                Dsp.rinfV[M.ti()][cRl][2] = cbf[dp + 5] & 0xf;
                                ++cRl;
                                rv = n;
                            }
                            dp += JSTR_NUM;
                        }
                    }
                }
                // Counts are set only after parsing, so on an IOException they stay at the zero
                // set above.
                idxCnt[M.ti()] = ix;
                Dsp.tagCnt[M.ti()] = ti;
                Dsp.rinfC[M.ti()] = cRl;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    private static int idxBufSize() {
        // Reserves the 128-byte header, an 8-byte head plus IDX_LEN text bytes per entry, 8 bytes
        // per row-info record, and 16 bytes plus two per char for each tag. Two entries, three row
        // records and one 5-char tag give 128 + 112 + 24 + 26 = 290.
        int size = 128 + idxCnt[M.ti()] * (IDX_LEN + JSTR_NUM) + Dsp.rinfC[M.ti()] * JSTR_NUM;
        for (int ti = 0; ti < Dsp.tagCnt[M.ti()]; ++ti)
            size += JSTR_NUM * 2 + Dsp.tagS[M.ti()][ti].length() * 2;
        return size;
    }

    public static void idxWrite(String sFile) {
        byte[] buf = new byte[idxBufSize()];
        String s;
        byte cbf[];
        int dp, n, len, i, dp2;
        hdLen[M.ti()] = 128;
        // The header is "VED45" padded with NULs to 128 chars, with the extension inserted at 5
        // and the title at 8. "memo.txt" with title T gives "VED45txtT" and then NULs, which
        // idxRead reads back as T. Only the first 128 bytes reach buf.
        StringBuffer sb = new StringBuffer("VED45");
        sb.setLength(hdLen[M.ti()]);
        n = sFile.lastIndexOf('.');
        if (n > sFile.lastIndexOf(File.separatorChar))
            sb.insert(5, sFile.substring(n + 1, sFile.length()));
        sb.insert(8, G.ttl[M.ti()]);
        s = sb.toString();
        cbf = new byte[hdLen[M.ti()]];
        try {
            cbf = s.getBytes("Shift_JIS");
        } catch (UnsupportedEncodingException e) {
        }
        len = cbf.length;
        for (i = 0; i < hdLen[M.ti()]; i++)
            hdBuf[M.ti()][i] = 0;
        for (i = 0; i < len; i++)
            hdBuf[M.ti()][i] = cbf[i];
        dp = 0;
        for (i = 0; i < hdLen[M.ti()]; i++)
            buf[dp++] = hdBuf[M.ti()][i];
        // Each entry gets its row bytes and byte 2 = 0x80 | units << 4 | level, followed by its
        // Shift_JIS text in 8-byte units zero-padded by the fresh buffer. "abc" at level 1 takes
        // one unit, 0x91, 16 bytes, as idxRead expects.
        for (int ix = 0; ix < idxCnt[M.ti()]; ++ix) {
            buf[dp + 0] = idxBuf[M.ti()][ix][0];
            buf[dp + 1] = idxBuf[M.ti()][ix][1];
            s = getIndex(ix);
            byte[] bb = new byte[90];
            try {
                bb = s.getBytes("Shift_JIS");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            int sLen = bb.length;
            int nUnts = (((sLen - 1) / JSTR_NUM) + 1);
            buf[dp + 2] = (byte) ((0x80 | (nUnts << 4)) | idxBuf[M.ti()][ix][2]);
            dp += JSTR_NUM;
            dp2 = 0;
            for (i = 0; i < sLen; i++) {
                buf[dp + dp2++] = bb[i];
            }
            dp += (JSTR_NUM * nUnts);
        }
        // Tags keep byte 2 at zero and byte 3 at the unit count, so idxRead classifies them as
        // tags; the value in bytes 6-7 is doubled.
        for (int ti = 0; ti < Dsp.tagCnt[M.ti()]; ++ti) {
            buf[dp + 0] = (byte) ((Dsp.tagR[M.ti()][ti] >> MK_BS) & 0xff);
            buf[dp + 1] = (byte) (Dsp.tagR[M.ti()][ti] & 0xff);
            n = Dsp.tagP[M.ti()][ti] * 2;
            buf[dp + 6] = (byte) ((n >> 8) & 0xff);
            buf[dp + 7] = (byte) (n & 0xff);
            s = Dsp.tagS[M.ti()][ti];
            byte[] bb = new byte[90];
            try {
                bb = s.getBytes("Shift_JIS");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buf[dp + 2] = 0;
            int sLen = bb.length;
            int nI = (((sLen - 1) / JSTR_NUM) + 1);
            buf[dp + 3] = (byte) nI;
            dp += JSTR_NUM;
            dp2 = 0;
            for (i = 0; i < sLen; i++) {
                buf[dp + dp2++] = bb[i];
            }
            dp += (JSTR_NUM * nI);
        }
        // Row-info records keep bytes 2-3 zero, so idxRead reaches its row-info branch for them.
        for (int ti = 0; ti < Dsp.rinfC[M.ti()]; ++ti) {
            n = Dsp.rinfR[M.ti()][ti];
            buf[dp + 0] = (byte) ((n >> MK_BS) & 0xff);
            buf[dp + 1] = (byte) (n & 0xff);
            buf[dp + 2] = buf[dp + 3] = 0;
            int wa0 = Dsp.rinfV[M.ti()][ti][0];
            int wa1 = Dsp.rinfV[M.ti()][ti][1];
            int wa2 = Dsp.rinfV[M.ti()][ti][2];
            buf[dp + 4] = (byte) (wa0 & 7);
            buf[dp + 5] = (byte) ((wa1 << 4) | wa2);
            buf[dp + 6] = buf[dp + 7] = 0;// 予備
            dp += JSTR_NUM;
        }
        // Uses the same .ved naming as idxRead.
        n = sFile.lastIndexOf('.');
        if (n < 0 || n < sFile.lastIndexOf(File.separatorChar))
            n = sFile.length();
        sFile = sFile.substring(0, n) + ".ved";
        try {
            FileOutputStream fos = new FileOutputStream(sFile);
            try {
                // Writes only the dp bytes used, which can be fewer than buf holds; G.udEx is
                // cleared only when the write and close complete.
                fos.write(buf, 0, dp);
                fos.close();
                G.udEx[M.ti()] = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && idxCnt[M.ti()] > 0) {
            // Estimates visible rows by measuring the first row. Only counts from 6 to 49 replace
            // lvRow.
            int h = lview.getHeight();
            View vit = lview.getAdapter().getView(0, null, null);
            int mws = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            vit.measure(mws, mws);
            final int ih = vit.getMeasuredHeight();
            if (h > 0 && ih > 0) {
                int n = h / ih;
                if (5 < n && n < 50)
                    lvRow = n;
                // Scrolls so hitPos sits near the middle: h 800 and a row height of 40 give 20
                // rows and hl 10, and hitPos 30 selects 21. This happens only when there are more
                // entries than rows and hitPos is past the first half.
                int hl = lvRow >> 1;
                if (idxCnt[M.ti()] > lvRow && hitPos > hl) {
                    lview.setSelection(hitPos - hl + 1);
                }
            }
        }
    }
}
