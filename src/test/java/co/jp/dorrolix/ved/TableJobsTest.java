/*
 * Robolectric tests that drive the table editor TxDb, the notebook Note and the small dialogs Db
 * and EditDb by calling their handlers directly, then check screen text, rows read back from the
 * SQLite file, or the saved note text. Each test starts from the launcher that
 * StartJobsTest.launch builds, with storage permission granted. Before each test, the sample
 * database file is deleted and the static menu state is reset, so TxDb opens as G1 expects and
 * creates Sample1.tdb and Sample1.bak. The helpers carry the common steps: menu runs a menu item,
 * pickDb goes through the file picker, tapRow selects a record, and cell reads a query's result as
 * text.
 */
package co.jp.dorrolix.ved;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {
	/**
	 * The launcher activity from setup, kept so G14 can tap it to open the viewer.
	 */
	M m;

	@Before
	public void start() {
		m = StartJobsTest.launch().get();
		Shadows.shadowOf(m.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// These statics outlive each test's activities, so they are reset here; otherwise values
		// from an earlier test's picker or menu would carry over.
		G.dbPt = "";
		new File(G.gsFold + "/Sample1.tdb").delete();
		// A null MenFl is what menu() reads as "menu not shown".
		TxDb.MenFl = null;
		TxDb.mdlDbNo = -1;
	}

	TxDb openTxDb() {
		// setup only creates, starts and resumes the activity, so focus is given and the main
		// looper is drained; that way work TxDb posts has run before callers read its list or
		// title.
		ActivityController<TxDb> c = Robolectric.buildActivity(TxDb.class, new Intent()).setup();
		c.get().onWindowFocusChanged(true);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** Opens the menu unless it is shown, then runs item n of it. */
	void menu(TxDb t, int n) {
		// Item views are found as R.id.Menu0 + n, which relies on those ids being consecutive.
		if (TxDb.MenFl == null) t.Menu(null);
		t.Menu(t.findViewById(R.id.Menu0 + n));
	}

	/** DB選択･作成: types the name into the picker and hands its answer back. */
	void pickDb(TxDb t, String name) {
		menu(t, 5);
		// The picker is built from the exact Intent TxDb started for a result, and its result
		// Intent is delivered back unchanged with RESULT_OK, as a real return would be.
		Intent pick = Shadows.shadowOf(t).getNextStartedActivityForResult().intent;
		TxDbFsel f = Robolectric.buildActivity(TxDbFsel.class, pick).setup().get();
		((EditText) f.findViewById(R.id.Inp)).setText(name);
		f.OK(null);
		Shadows.shadowOf(t).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(f).getResultIntent());
	}

	void tapRow(TxDb t, int pos) {
		ListView lv = t.findViewById(R.id.listV);
		// getView with a null convertView builds row pos without waiting for layout; clicking its
		// first cell selects that record for the next menu action.
		lv.getAdapter().getView(pos, null, lv).findViewById(R.id.Item1).performClick();
	}

	String tb(TxDb t) { return ((TextView) t.findViewById(R.id.Tb)).getText().toString(); }

	String cell(String db, String sql) {
		// Each value is followed by a comma and each row ends with a semicolon. Two one-column
		// rows give "岩田源,;白石蘭,;", no rows give "", and a NULL cell comes back from getString as
		// null and is appended as "null".
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = d.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append(',');
			sb.append(';');
		}
		c.close();
		d.close();
		return sb.toString();
	}

	@Test
	public void G1_opensSampleDatabaseWithBackup() {
		TxDb t = openTxDb();
		assertTrue(new File(G.gsFold + "/Sample1.tdb").exists());
		assertTrue(new File(G.gsFold + "/Sample1.bak").exists());
		assertEquals("登場人物　3項目：3ﾚｺｰﾄﾞ", tb(t));
		assertEquals(3, ((ListView) t.findViewById(R.id.listV)).getAdapter().getCount());
	}

	@Test
	public void G2_tbChoosesTableAndSecondTapCloses() {
		TxDb t = openTxDb();
		// The first tap shows the table chooser RG; the second removes it again.
		t.Tb(t.findViewById(R.id.Tb));
		assertNotNull(t.findViewById(R.id.RG));
		t.Tb(t.findViewById(R.id.Tb));
		assertNull(t.findViewById(R.id.RG));
	}

	@Test
	public void G5_addThenDeleteRecordHitsTheRightRow() {
		TxDb t = openTxDb();
		String db = G.gsFold + "/Sample1.tdb";
		menu(t, 1);
		// Exec confirms the chosen item: here it adds an empty record, so the count goes from 3 to
		// 4.
		t.Exec(null);
		assertEquals(4, ((ListView) t.findViewById(R.id.listV)).getAdapter().getCount());
		assertEquals("登場人物　3項目：4ﾚｺｰﾄﾞ", tb(t));
		// delete the first row, then the row now shown third (the added one): the rest stay
		tapRow(t, 0);
		menu(t, 2);
		t.Exec(null);
		// After the first delete, three rows remain and the added record is at position 2.
		tapRow(t, 2);
		menu(t, 2);
		t.Exec(null);
		assertEquals("岩田源,;白石蘭,;", cell(db, "SELECT 名前 FROM 登場人物"));
	}

	@Test
	public void G8_renameAndDeleteColumnKeepData() {
		TxDb t = openTxDb();
		String db = G.gsFold + "/Sample1.tdb";
		// Clicking a header selects that column for the column items of the submenu.
		t.onClick(t.clmtv[1]);   // header 名前
		menu(t, 7);                 // ｻﾌﾞﾒﾆｭｰへ
		menu(t, 5);                 // 項目名変
		((EditText) t.findViewById(R.id.Inp)).setText("名");
		t.Exec(null);
		assertEquals("春野ミオ,主人公,;", cell(db, "SELECT 名, 役割 FROM 登場人物 WHERE ROWID=1"));
		t.onClick(t.clmtv[2]);   // header 役割
		menu(t, 6);                 // 項目削除
		t.Exec(null);
		assertEquals("春野ミオ,港町の古書店主,;", cell(db, "SELECT * FROM 登場人物 WHERE ROWID=1"));
		// A copied table with a space in its name has to be quoted in SQL, as the final query
		// shows; the rename is then checked against that copy.
		menu(t, 2);                 // ﾃｰﾌﾞﾙｺﾋﾟｰ to a name with a space
		((EditText) t.findViewById(R.id.Inp)).setText("登場 人物");
		t.Exec(null);
		t.onClick(t.clmtv[1]);   // header 名
		menu(t, 5);                 // 項目名変
		((EditText) t.findViewById(R.id.Inp)).setText("名前");
		t.Exec(null);
		assertEquals("春野ミオ,;", cell(db, "SELECT 名前 FROM '登場 人物' WHERE ROWID=1"));
	}

	Note openNote(File dir) {
		dir.mkdirs();
		// Note works on the folder stored in the path slot chosen by M.ti(), so each test gives it
		// its own directory.
		G.path[M.ti()] = dir.getPath();
		return Robolectric.buildActivity(Note.class, new Intent()).setup().get();
	}

	@Test
	public void G12_G13_notebookFromSampleAddEntryAndSave() throws Exception {
		File dir = new File(G.gsFold, "note");
		Note n = openNote(dir);
		ListView lv = n.findViewById(R.id.listV);
		assertEquals(2, lv.getAdapter().getCount());
		// Opening Note starts Db at once; reading that Intent here also clears it, so the check
		// after Close sees nothing else started.
		assertEquals(".Db", Shadows.shadowOf(n).getNextStartedActivity().getComponent().getShortClassName());
		// in a date view mode a tap only shows the entry: 閉じる asks nothing
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		FindNoteJobsTest.tap(lv, 1);
		assertEquals("261202  構想メモ", ((EditText) n.findViewById(R.id.Hdln)).getText().toString());
		n.Close(null);
		assertTrue(n.isFinishing());
		assertNull(Shadows.shadowOf(n).getNextStartedActivity());
		// Note is reopened after Close, so the edit starts from the file as it was left.
		n = openNote(dir);
		lv = n.findViewById(R.id.listV);
		FindNoteJobsTest.tap(lv, 1);
		EditText body = n.findViewById(R.id.Note);
		body.setText(body.getText().toString().replace("古書店主", "古本屋"));
		n.OK(null);
		((EditText) n.findViewById(R.id.Hdln)).setText("新しい章");
		((EditText) n.findViewById(R.id.Note)).setText("本文です");
		// a long press on another entry shows it in the editors, and typing edits that entry
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(2, null, lv), 2, 2);
		((EditText) n.findViewById(R.id.Hdln)).append("案");
		n.Save(null);
		assertTrue(n.isFinishing());
		String txt = new String(java.nio.file.Files.readAllBytes(new File(dir, "原稿作文手帖.ven").toPath()));
		// Entries are saved as headline, CRLF, body, CRLF. The long-pressed entry took the
		// appended 案 and is written last, after the new entry.
		assertTrue(txt, txt.contains("新しい章\r\n本文です"));
		assertTrue(txt, txt.endsWith("構想メモ案\r\n主人公は港町の古本屋。\r\n"));
	}

	@Test
	public void G13_backWithHeadlineChangeAsksBeforeClosing() throws Exception {
		Note n = openNote(new File(G.gsFold, "note2"));
		// Discards the Db start made on opening, so the next read gets the back-key question.
		Shadows.shadowOf(n).getNextStartedActivity();
		((EditText) n.findViewById(R.id.Hdln)).setText("見出しだけ変更");
		n.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		n.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertFalse(n.isFinishing());
		Intent yesNo = Shadows.shadowOf(n).getNextStartedActivityForResult().intent;
		// Back with only the headline changed keeps Note open and asks with Num 1.
		assertEquals(1, yesNo.getIntExtra("Num", -1));
		// Every Del opens a question, and answering with Num 0 each time shows that the third
		// call, with nothing left to delete, still asks without failing.
		for (int i = 0; i < 3; i++) {              // delete both entries, then once more with none
			n.Del(null);
			Intent ask = Shadows.shadowOf(n).getNextStartedActivityForResult().intent;
			Shadows.shadowOf(n).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("Num", 0));
		}
		n.OK(null);
		((EditText) n.findViewById(R.id.Hdln)).setText("最後の記事");
		n.Save(null);
		String txt = new String(java.nio.file.Files.readAllBytes(new File(G.gsFold, "note2/原稿作文手帖.ven").toPath()));
		assertTrue(txt, txt.contains("最後の記事"));
	}

	@Test
	public void G10_yesNoAnswerGoesBackToAskingScreen() {
		M fresh = StartJobsTest.launch().get();
		// With storage permission denied, touching the launcher starts the Db question instead of
		// a document.
		Shadows.shadowOf(fresh.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		fresh.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 300, 0));
		Intent ask = Shadows.shadowOf(fresh).getNextStartedActivityForResult().intent;
		Db d = Robolectric.buildActivity(Db.class, ask).setup().get();
		d.Yes(null);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(d).getResultCode());
		// Yes returns RESULT_OK and echoes the asking Intent's Num, so the caller knows which
		// question was answered.
		assertEquals(ask.getIntExtra("Num", -9), Shadows.shadowOf(d).getResultIntent().getIntExtra("Num", -1));
	}

	@Test
	public void G11_nameDialogRefusesLineBreak() {
		Intent i = new Intent().putExtra("Num", 1).putExtra("Mesg", "新しいフォルダ名");
		EditDb e = Robolectric.buildActivity(EditDb.class, i).setup().get();
		EditText name = e.findViewById(R.id.Name);
		// A name containing a line break leaves EditDb open; only a one-line name comes back as
		// the "Name" extra.
		name.setText("章\n一");
		e.OK(null);
		assertFalse(e.isFinishing());
		name.setText("第一章");
		e.OK(null);
		assertEquals("第一章", Shadows.shadowOf(e).getResultIntent().getStringExtra("Name"));
	}

	@Test
	public void G3_G4_sortWithEmptyCellThenEditOneCell() {
		TxDb t = openTxDb();
		String db = G.gsFold + "/Sample1.tdb";
		menu(t, 1);                 // an empty record
		t.Exec(null);
		t.onClick(t.clmtv[1]);      // header 名前
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView lv = t.findViewById(R.id.listV);
		// Width 234 on the slider must reach the header, the Num0 label and the cells of shown
		// rows alike.
		t.onProgressChanged(t.findViewById(R.id.Sb0), 234, true);   // drag the width slider
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		int w = t.clmtv[1].getMaxWidth();
		assertEquals(String.valueOf(w), ((TextView) t.findViewById(R.id.Num0)).getText().toString());
		assertEquals(w, ((TextView) lv.getChildAt(0).findViewById(R.id.Item1)).getMaxWidth());
		t.Sort0(null);
		// Sorting on 名前 puts the empty record's cell, shown as 空, last at position 3 of 4.
		assertEquals("空", ((TextView) lv.getAdapter().getView(3, null, lv).findViewById(R.id.Item1)).getText());
		View row = lv.getAdapter().getView(0, null, lv);
		// Measuring and laying out gives the detached row a size before it is long-clicked.
		row.measure(0, 0);
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		row.findViewById(R.id.Item2).performLongClick();   // 岩田源's 役割
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(w, ((TextView) lv.getChildAt(0).findViewById(R.id.Item1)).getMaxWidth());   // the width stays
		EditText inp = t.findViewById(R.id.Inp);
		assertEquals("相棒", inp.getText().toString());
		inp.setText("語り手");
		inp.setSelection(0, 2);
		t.Copy(null);
		// With two characters selected, Copy reports the count at the start of the message.
		assertTrue(M.CtText.getText().toString().startsWith("2 文字を"));
		t.Exec(null);
		assertEquals("語り手,;", cell(db, "SELECT 役割 FROM 登場人物 WHERE 名前='岩田源'"));
	}

	@Test
	public void G6_G7_createTableThenReloadDropsIt() {
		TxDb t = openTxDb();
		String db = G.gsFold + "/Sample1.tdb";
		menu(t, 7);                 // ｻﾌﾞﾒﾆｭｰへ
		menu(t, 0);                 // ﾃｰﾌﾞﾙ作成
		((EditText) t.findViewById(R.id.Inp)).setText("章立て\n章\n題");
		t.Exec(null);
		assertEquals("章立て,;", cell(db, "SELECT name FROM sqlite_master WHERE name='章立て'"));
		for (String tbl : new String[] { "伏線\n章", "年表\n年" }) {
			menu(t, 0);
			((EditText) t.findViewById(R.id.Inp)).setText(tbl);
			t.Exec(null);
		}
		// The trial limit stops the create before any input is asked for and explains it in
		// CtText.
		menu(t, 0);                 // a sixth table, refused in trial
		assertEquals("ＩＤ未登録時のテーブル数は 5 に制限されています。", M.CtText.getText().toString());
		menu(t, 7);                 // ﾒｲﾝﾒﾆｭｰへ
		menu(t, 6);                 // 再読込み
		// Reloading restores the database from its .bak, so every table created above is gone.
		t.Exec(null);
		assertEquals("", cell(db, "SELECT name FROM sqlite_master WHERE name='章立て'"));
		// a database chosen in the picker is reloaded from its own .bak
		pickDb(t, "Sample2.tdb");
		menu(t, 1);                 // 追 加
		t.Exec(null);
		assertEquals("資料　3項目：3ﾚｺｰﾄﾞ", tb(t));
		menu(t, 6);                 // 再読込み
		t.Exec(null);
		// Sample2 is reloaded from its own backup, so the added record is dropped and the count
		// goes from 3 back to 2.
		assertEquals("資料　3項目：2ﾚｺｰﾄﾞ", tb(t));
	}

	@Test
	public void G9_typeNewNameCreatesDatabaseAndKeepsIt() {
		TxDb t = openTxDb();
		pickDb(t, "新規.tdb");
		// An unknown name makes TxDb ask before creating; answering yes creates a database with
		// one table of one column and one record.
		Intent ask = Shadows.shadowOf(t).getNextStartedActivityForResult().intent;
		Db d = Robolectric.buildActivity(Db.class, ask).setup().get();
		d.Yes(null);
		Shadows.shadowOf(t).receiveResult(ask, Activity.RESULT_OK, Shadows.shadowOf(d).getResultIntent());
		assertEquals("新規空テーブル　1項目：1ﾚｺｰﾄﾞ", tb(t));
		menu(t, 7);                 // ｻﾌﾞﾒﾆｭｰへ
		menu(t, 4);                 // 項目追加
		((EditText) t.findViewById(R.id.Inp)).setText("備考");
		t.Exec(null);
		String db = G.gsFold + "/新規.tdb";
		// The new column and the empty original cell both read back as NULL.
		assertEquals("null,null,;", cell(db, "SELECT * FROM 新規空テーブル"));
		assertEquals("新規空テーブル　2項目：1ﾚｺｰﾄﾞ", tb(t));
	}

	@Test
	public void G14_pasteEntryFirstLineIntoDocument() throws Exception {
		File dir = new File(G.gsFold, "note3");
		dir.mkdirs();
		// The document is written in Shift_JIS with CRLF line ends, and the viewer Dsp is opened
		// on it through the launcher as a user would.
		java.nio.file.Files.write(new File(dir, "t.txt").toPath(), "あいう\r\n".getBytes("Shift_JIS"));
		G.path[M.ti()] = dir.getPath();
		G.fn[M.ti()] = "t.txt";
		m.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent it = Shadows.shadowOf(m).getNextStartedActivityForResult().intent;
		Robolectric.buildActivity(Dsp.class, it).setup().windowFocusChanged(true);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// With G.tpt[G.v] at 1, the paste lands after the first character: あ, then the entry's
		// first line, then いう.
		G.tpt[G.v] = 1;
		Note n = Robolectric.buildActivity(Note.class, new Intent()).setup().get();
		n.Paste(null);
		assertEquals("あ見出しを選ぶと記事が下に出ます。いう", M.tbf().substring(0, 19));
		assertTrue(n.isFinishing());
	}
}
