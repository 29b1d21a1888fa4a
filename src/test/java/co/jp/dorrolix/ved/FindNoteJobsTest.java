/*
 * Robolectric tests that drive the viewer Dsp through search and replace, sticky notes, row
 * formats, the outline index and date insertion. Each test starts the screens a step opens and
 * feeds their results back, as the app's own flow would. openDsp writes the text to t.txt under
 * G.gsFold and taps M, which opens Dsp on it. The helpers menu, child, yes and back then build
 * each started screen, act on it, and hand its result code and intent to the caller. Much state
 * sits in static fields of G, Dsp, Jmp and Idx that keep their values between tests, so reset
 * clears the search state and the cursor before each test.
 */
package co.jp.dorrolix.ved;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Jobs B13–B24: search and replace, sticky notes, row formats, outline index, date insert. */
@RunWith(RobolectricTestRunner.class)
public class FindNoteJobsTest {
	/**
	 * Three rows, each ending in a newline, with 猫 at three places; the first is at index 3, which
	 * b13 reaches with ToHead and b14 doubles along with the other two.
	 */
	static final String TEXT = "吾輩は猫である。名前はまだ無い。\nどこで生れたか猫には見当がつかぬ。\n何でも薄暗い所で猫が泣いていた。\n";
	/**
	 * The viewer under test; openSearch replaces it with the restarted Dsp, so the helpers act on
	 * the newest one.
	 */
	Dsp dsp;

	@Before
	public void reset() {
		// These statics keep their values from the previous test, so a leftover search flag or
		// search and replace strings would change what Dsp shows.
		G.s_r = false;
		Jmp.sstr = Jmp.rstr = "";
		Dsp.jmpLt = null;
		// The cursor G.tpt[0] and G.cl[0] go back to 0; tests that need the cursor elsewhere set
		// G.tpt[0] after this.
		G.tpt[0] = G.cl[0] = 0;
	}

	/** Starts M, as the last document t.txt in 原稿作文/, and taps M: the viewer Dsp opens. */
	void openDsp() throws Exception {
		openDsp(TEXT);
	}

	void openDsp(String text) throws Exception {
		// The launched M supplies the application whose permissions are granted and the activity
		// whose tap starts Dsp.
		M m = StartJobsTest.launch().get();
		shadowOf(m.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// mkdirs makes the folder if it is missing; deleting t.ved keeps data saved beside an
		// earlier test's t.txt from being read with this one.
		new java.io.File(G.gsFold).mkdirs();
		new java.io.File(G.gsFold + "/t.ved").delete();
		try (FileOutputStream o = new FileOutputStream(G.gsFold + "/t.txt")) {
			// Written without a \032 mark; M.tbf() holds one after loading, which body() strips
			// before comparing.
			o.write(text.getBytes("UTF-8"));
		}
		// G.path[0] and G.fn[0] make t.txt the last document, the one a tap on M opens.
		G.path[0] = G.gsFold;
		G.fn[0] = "t.txt";
		// A touch down at (10, 10) makes M start Dsp for a result. Dsp is built from that intent
		// with setup, so its create, start and resume steps run.
		m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		dsp = Robolectric.buildActivity(Dsp.class, shadowOf(m).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Opens the Dsp menu and clicks the item. */
	void menu(int item) {
		dsp.Menu(dsp.findViewById(R.id.Menu));
		// Only the latest dialog is searched, so the item must be in the menu that Dsp.Menu has
		// just shown.
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
	}

	/** Dsp menu 検索 (menu_dsp_4): Dsp restarts with the search panel. */
	void openSearch() {
		menu(R.id.menu_dsp_4);
		// The search item does not start a child for a result. Dsp starts a new Dsp with Jump
		// true, and dsp is swapped for that one so later calls reach the search panel.
		Intent it = shadowOf(dsp).getNextStartedActivity();
		assertTrue(it.getBooleanExtra("Jump", false));
		dsp = Robolectric.buildActivity(Dsp.class, it).setup().get();
	}

	/** Answers yes in the Db the caller has just started and hands the result back. */
	void yes(Activity caller) {
		// Takes the request the caller made most recently and answers it with Db's own result code
		// and intent after Yes.
		IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
		Db db = Robolectric.buildActivity(Db.class, r.intent).setup().get();
		db.Yes(null);
		shadowOf(caller).receiveResult(r.intent, shadowOf(db).getResultCode(), shadowOf(db).getResultIntent());
	}

	/** Builds the screen the caller has just started for a result. */
	<T extends Activity> T child(Activity caller, Class<T> c) {
		// Keeps the request in last so back can answer under the same intent.
		last = shadowOf(caller).getNextStartedActivityForResult();
		return Robolectric.buildActivity(c, last.intent).setup().get();
	}

	IntentForResult last;

	/** Hands the finished child's result back to the caller. */
	void back(Activity caller, Activity child) {
		// Fails the test unless the child has called finish, so back only runs after OK, a list
		// tap or the like has closed it.
		assertTrue(child.isFinishing());
		shadowOf(caller).receiveResult(last.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Dsp menu 付箋 (menu_dsp_5): a note with text s at the cursor. */
	void addTag(String s) {
		// The note is placed at G.tpt[0], so callers move the cursor first.
		menu(R.id.menu_dsp_5);
		Tag t = child(dsp, Tag.class);
		((EditText) t.findViewById(R.id.Str)).setText(s);
		t.findViewById(R.id.OK).performClick();
		back(dsp, t);
	}

	/** Taps the note i on the page: Tag opens on it. */
	Tag tapTag(int i) {
		// Clicking the note's view makes Dsp start Tag for a result, which child then builds.
		Dsp.tagV[0][i].performClick();
		return child(dsp, Tag.class);
	}

	/** Whether note i is drawn on the page. */
	static boolean shown(int i) {
		// A view alone is not enough: the note's layout in Dsp.tagL must also hold a child.
		return Dsp.tagV[0][i] != null && Dsp.tagL[0][i].getChildCount() > 0;
	}

	/** Taps row pos of the list. */
	static void tap(ListView lv, int pos) {
		// The row comes from the adapter rather than the screen, so any row can be tapped; its
		// position doubles as the id.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		// Reads the message last set on the static M.CtText view.
		return M.CtText.getText().toString();
	}

	@Test
	public void b13_searchForwardAndBackShowsHitCount() throws Exception {
		openDsp();
		openSearch();
		// Setting the text counts hits at once: three for 猫 in TEXT.
		Jmp.str.setText("猫");
		assertEquals("検 索　3 語ﾋｯﾄ", text(dsp, R.id.Text));
		// From the cursor at 0, the first ToTail reaches the hit at 3 and the second reaches the
		// next hit, shown as 2 of 3.
		dsp.ToTail(null);
		dsp.ToTail(null);
		assertEquals(TEXT.indexOf("猫", 4), G.tpt[0]);
		assertEquals("検 索　2 / 3", text(dsp, R.id.Text));
		// ToHead steps back one hit, to index 3, the first of three.
		dsp.ToHead(null);
		assertEquals(3, G.tpt[0]);
		assertEquals("検 索　1 / 3", text(dsp, R.id.Text));
		Jmp.str.setText("狐");   // another word is counted afresh
		assertEquals("検 索　0 語ﾋｯﾄ", text(dsp, R.id.Text));
	}

	@Test
	public void b14_replaceAllAfterYes() throws Exception {
		openDsp();
		openSearch();
		// Chg turns the panel to replace, where str2 is the new text and Bt1 replaces all after a
		// yes.
		dsp.Chg(null);
		Jmp.str.setText("猫");
		Jmp.str2.setText("猫猫");
		dsp.Bt1(null);
		yes(dsp);
		// Every 猫 is doubled; the \032 at the end of M.tbf() is stripped before comparing.
		assertEquals(TEXT.replace("猫", "猫猫"), M.tbf().toString().replace("\032", ""));
		assertEquals("全3語中、\n3語を置換しました。", toast());
	}

	@Test
	public void b15_addNoteAtCursor() throws Exception {
		openDsp();
		addTag("メモ");
		// Dsp.tagCnt[0] counts the notes and Dsp.tagS[0] holds their texts.
		assertEquals(1, Dsp.tagCnt[0]);
		assertEquals("メモ", Dsp.tagS[0][0]);
		assertTrue(shown(0));
	}

	@Test
	public void b16_changeThenDeleteNote() throws Exception {
		openDsp();
		addTag("メモ");
		Tag t = tapTag(0);
		assertEquals("メモ", ((EditText) t.findViewById(R.id.Str)).getText().toString());
		((EditText) t.findViewById(R.id.Str)).setText("直し");
		t.findViewById(R.id.OK).performClick();
		back(dsp, t);
		assertEquals("直し", Dsp.tagS[0][0]);
		assertTrue(shown(0));
		t = tapTag(0);
		// DEL on Tag starts Db for a result; yes answers it, and Tag then finishes with the result
		// that back passes to Dsp.
		t.findViewById(R.id.DEL).performClick();
		IntentForResult tr = last;
		yes(t);
		last = tr;
		back(dsp, t);
		assertEquals(0, Dsp.tagCnt[0]);
		assertFalse(shown(0));
	}

	@Test
	public void b17_hideAndShowNotesVertical() throws Exception {
		openDsp();
		addTag("メモ");
		Tag t = tapTag(0);
		// TagOn finishes Tag at once and sets G.tagon false. Notes are redrawn only when Dsp
		// regains focus, hence the onWindowFocusChanged call.
		t.findViewById(R.id.TagOn).performClick();
		assertTrue(t.isFinishing());
		assertFalse(G.tagon);
		dsp.onWindowFocusChanged(true);
		assertFalse(shown(0));
		// Tapping works on a hidden note because tagV still holds its view; TagV flips G.tagv and
		// turns notes back on.
		t = tapTag(0);
		boolean v = G.tagv;
		t.findViewById(R.id.TagV).performClick();
		assertEquals(!v, G.tagv);
		assertTrue(G.tagon);
		dsp.onWindowFocusChanged(true);
		assertEquals("メモ", Dsp.tagS[0][0]);
		assertTrue(shown(0));
	}

	@Test
	public void b18_jumpToNoteFromList() throws Exception {
		openDsp();
		addTag("一");
		// A second note on row 3; it is row 1 in the list, which is tapped below.
		G.tpt[0] = TEXT.indexOf("何"); // the cursor on row 3
		addTag("三");
		Tag t = tapTag(0);
		// List starts TagList without a result request, so it is built from the next started
		// activity.
		t.List(null);
		TagList tl = Robolectric.buildActivity(TagList.class, shadowOf(t).getNextStartedActivity()).setup().get();
		ListView lv = tl.findViewById(R.id.listV);
		// After Rb3 each note's text in the list shows at most 5 lines.
		tl.findViewById(R.id.Rb3).performClick();
		assertEquals(5, ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tgstr)).getMaxLines());
		// The cursor is moved away first, so the tap can be seen to move it to the start of the
		// note's row.
		G.tpt[0] = 0;
		tap(lv, 1);
		assertTrue(tl.isFinishing());
		assertEquals(TEXT.indexOf("何"), G.tpt[0]);
	}

	@Test
	public void b15_noteBelowAnEditKeepsItsRow() throws Exception {
		String text = ViewerJobsTest.rows(300);
		openDsp(text);
		G.esz = 1;                                // the editor takes about 1000 characters
		G.rdIn = false;
		// The note on 第200行 is stored in Dsp.tagR as row 199.
		G.tpt[0] = text.indexOf("第200行");
		addTag("下");
		assertEquals(199, Dsp.tagR[0][0]);
		G.tpt[0] = 0;
		// F1 opens Edit at the cursor, now 0, so the edit happens above the note.
		ViewerJobsTest.key(dsp, KeyEvent.KEYCODE_F1, 0);
		Edit e = child(dsp, Edit.class);
		// Inserting a row at the start pushes every later row down by one, so the note's row goes
		// from 199 to 200 once Edit hands back.
		G.exed.getText().insert(0, "前\n");   // one row more, above the note
		// BACK finishes Edit, so back can return its result to Dsp.
		ViewerJobsTest.key(e, KeyEvent.KEYCODE_BACK, 0);
		back(dsp, e);
		assertEquals(200, Dsp.tagR[0][0]);
	}

	@Test
	public void b15_pageTurnsDoNotPileUpNoteLayouts() throws Exception {
		openDsp(ViewerJobsTest.rows(300));
		addTag("メモ");
		android.view.ViewGroup content = dsp.findViewById(android.R.id.content);
		// Child count of the content frame before paging; turning pages must not add note layouts
		// to it.
		int views = content.getChildCount();
		G.VbPg = 1;                               // the volume keys turn pages
		// Three down and up pairs turn six pages; afterwards note 0 is still drawn and the count
		// is unchanged.
		for (int i = 0; i < 3; i++) {
			ViewerJobsTest.key(dsp, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
			ViewerJobsTest.key(dsp, KeyEvent.KEYCODE_VOLUME_UP, 0);
		}
		assertTrue(shown(0));
		assertEquals(views, content.getChildCount());
	}

	/** Dsp [RowMenu] (shown with row formats on) → row menu button. */
	void rowMenu(int button) {
		// The row menu's buttons are found in Dsp's own layout, not in a dialog.
		dsp.findViewById(R.id.RowMenu).performClick();
		dsp.findViewById(button).performClick();
	}

	@Test
	public void b19_rowMenuAppliesSelectsAndRemoves() throws Exception {
		G.rsetF = true; // row formats on, as in environment 1
		openDsp();
		// ど starts row 2, which Dsp.rinfR stores as 1.
		G.tpt[0] = TEXT.indexOf("ど"); // the cursor on row 2
		// menu_row_00 applies preset 0 to the cursor's row: one entry, row 1, first value
		// G.scpDfV0[0].
		rowMenu(R.id.menu_row_00);
		assertEquals(1, Dsp.rinfC[0]);
		assertEquals(1, Dsp.rinfR[0][0]);
		assertEquals(G.scpDfV0[0], Dsp.rinfV[0][0][0]);
		// menu_row_01 selects preset 1 as G.rsetS and shows its name on the RowMenu button.
		rowMenu(R.id.menu_row_01);
		assertEquals(1, G.rsetS);
		assertEquals(G.rsetN[1], text(dsp, R.id.RowMenu));
		// menu_row_off removes the row's format, leaving no entries.
		rowMenu(R.id.menu_row_off);
		assertEquals(0, Dsp.rinfC[0]);
	}

	/** Row menu → settings button: RowSet. */
	RowSet openRowSet() {
		rowMenu(R.id.menu_row_set);
		RowSet rs = Robolectric.buildActivity(RowSet.class, shadowOf(dsp).getNextStartedActivity()).setup().get();
		// setup does not call onWindowFocusChanged, so it is called by hand before RowSet is used.
		rs.onWindowFocusChanged(true);
		return rs;
	}

	@Test
	public void b20_rowSetAddDeleteRestore() throws Exception {
		G.rsetF = true;
		openDsp();
		RowSet rs = openRowSet();
		// Presets in use over 16 places: the 10 defaults at the start.
		assertEquals("10/16", text(rs, R.id.Cnt));
		((EditText) rs.findViewById(R.id.Name)).setText("新書式");
		((EditText) rs.findViewById(R.id.Ind0)).setText("");
		rs.OK(null); // an empty indent adds or changes nothing
		assertEquals("インデントには\n数値を入力してください。", toast());
		// After the failed add, RowChg leaves the count and presets 0 and 1 as they were.
		rs.RowChg(null);
		assertEquals("10/16", text(rs, R.id.Cnt));
		assertEquals(G.scpDfN[0], G.rsetN[0]);
		assertEquals(G.scpDfN[1], G.rsetN[1]);
		((EditText) rs.findViewById(R.id.Ind0)).setText("3");
		// With indent 3, OK puts 新書式 at slot 0, taking the count to 11.
		rs.OK(null);
		assertEquals("11/16", text(rs, R.id.Cnt));
		assertEquals("新書式", G.rsetN[0]);
		assertEquals(3, G.rsetV[0][0]);
		ListView lv = rs.findViewById(R.id.listV);
		// Tapping LTP on list row 1 selects preset 1.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.LTP).performClick();
		assertEquals(1, G.rsetS);
		// After Del and yes the count is back to 10 and slot 1 holds default 1 again.
		rs.Del(null);
		yes(rs);
		assertEquals("10/16", text(rs, R.id.Cnt));
		assertEquals(G.scpDfN[1], G.rsetN[1]);
		// Def with yes restores the defaults, so slot 0 no longer holds 新書式.
		rs.Def(null);
		yes(rs);
		assertEquals(G.scpDfN[0], G.rsetN[0]);
		assertEquals("既定値に戻しました。", toast());
	}

	@Test
	public void b21_jumpToFormattedRowFromList() throws Exception {
		G.rsetF = true;
		// Each newline becomes ten, so 何 starts row 21: row 1, nine empty rows, row 11, nine more
		// empty rows.
		String t = TEXT.replace("\n", "\n\n\n\n\n\n\n\n\n\n");
		openDsp(t);
		G.tpt[0] = t.indexOf("何"); // the cursor on row 21
		rowMenu(R.id.menu_row_00);
		RowSet rs = openRowSet();
		rs.RowList(null);
		TagList tl = Robolectric.buildActivity(TagList.class, shadowOf(rs).getNextStartedActivity()).setup().get();
		assertEquals("書式付加一覧　1 / 5k", text(tl, R.id.Titl));
		G.tpt[0] = 0;
		tap((ListView) tl.findViewById(R.id.listV), 0);
		assertTrue(tl.isFinishing());
		// The format put G.rsetT[0] in front of 何, and tapping the list entry puts the cursor at
		// the start of that text.
		assertEquals(M.tbf().indexOf(G.rsetT[0] + "何"), G.tpt[0]);
	}

	/** Dsp menu 構成索引 (menu_dsp_5_2): Idx. */
	Idx openIdx() {
		menu(R.id.menu_dsp_5_2);
		// Idx is started plainly, not for a result.
		return Robolectric.buildActivity(Idx.class, shadowOf(dsp).getNextStartedActivity()).setup().get();
	}

	@Test
	public void b22_outlineAddChangeDeleteKeptInVed() throws Exception {
		openDsp();
		G.tpt[0] = TEXT.indexOf("何");
		Idx idx = openIdx();
		((EditText) idx.findViewById(R.id.EdBox)).setText("第一章");
		// OK registers 第一章 for the cursor's row, index 2 as getRow shows later.
		idx.findViewById(R.id.rd1).performClick();
		idx.OK(null);
		assertEquals(1, Idx.idxCnt[0]);
		assertEquals("「第一章」\nを登録しました。", toast());
		ListView lv = idx.findViewById(R.id.listV);
		// The tap selects entry 0, so Chg renames it.
		tap(lv, 0);
		((EditText) idx.findViewById(R.id.EdBox)).setText("序章");
		idx.Chg(null);
		assertEquals("序章", idx.getIndex(0));
		// The change sets G.udEx[0]; FileWrite saves, and idxRead, run with idxCnt zeroed, reads
		// the one entry back on row 2.
		assertTrue(G.udEx[0]);
		new FileAcs().FileWrite(G.fn[0]);
		Idx.idxCnt[0] = 0;
		Idx.idxRead(G.gsFold + "/t.txt");
		assertEquals(1, Idx.idxCnt[0]);
		assertEquals(2, idx.getRow(0));
		idx.Del(null);
		yes(idx);
		assertEquals(0, Idx.idxCnt[0]);
		// With no entry left, Del starts a message asking for a selection, and the count stays 0.
		idx.Del(null); // nothing left to delete
		assertEquals(0, Idx.idxCnt[0]);
		assertEquals("削除する索引を\n選択してください。", shadowOf(idx).getNextStartedActivityForResult().intent.getStringExtra("Mesg"));
	}

	@Test
	public void b23_jumpToOutlineEntry() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 200; i++)
			sb.append("行").append(i).append('\n');
		openDsp(sb.toString());
		// The cursor on the row 行150, index 150.
		G.tpt[0] = sb.indexOf("行150\n");
		Idx idx = openIdx();
		((EditText) idx.findViewById(R.id.EdBox)).setText("終盤");
		idx.OK(null);
		// G.cl[0] is zeroed so the jump can be seen to set it.
		G.cl[0] = 0;
		ListView lv = idx.findViewById(R.id.listV);
		// The first tap only selects; a second tap on the same row jumps and finishes Idx.
		tap(lv, 0);
		assertFalse(idx.isFinishing());
		tap(lv, 0);
		assertTrue(idx.isFinishing());
		// The jump centres row 150: for example, with G.lnv[0] at 21, G.cl[0] is Idx.rlBuf[0][150]
		// less 10.
		assertEquals(Idx.rlBuf[0][150] - (G.lnv[0] - 1) / 2, G.cl[0]);
	}

	@Test
	public void b24_insertDateRun() throws Exception {
		openDsp();
		// F1 key down opens Edit for a result.
		dsp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
		Edit ed = child(dsp, Edit.class);
		// onPrepareOptionsMenu shows the editor's menu as a dialog, whose item menu_edit_5 starts
		// Date.
		ed.onPrepareOptionsMenu(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_edit_5).performClick();
		Date d = Robolectric.buildActivity(Date.class, shadowOf(ed).getNextStartedActivity()).setup().get();
		DatePicker dp = d.findViewById(R.id.datePicker);
		// Head takes the first day from the picker and Tail the last; months in updateDate count
		// from 0.
		dp.updateDate(2024, 0, 30);
		d.Head(null);
		dp.updateDate(2024, 1, 2);
		d.Tail(null);
		((android.widget.RadioButton) d.findViewById(R.id.rb3)).setChecked(true);
		((android.widget.CheckBox) d.findViewById(R.id.cb0)).setChecked(true);
		// With G.ecurs at 0 the run goes at the start, so the expected text is the run followed by
		// what was there.
		G.ecurs = 0;
		String before = G.exed.getText().toString();
		d.OK(null);
		// OK asks first; after yes one line per day from Head to Tail inclusive is inserted, four
		// here, in the form rb3 and cb0 select.
		yes(d);
		assertTrue(d.isFinishing());
		assertEquals("令和６年１月３０日（火）\n令和６年１月３１日（水）\n令和６年２月１日（木）\n令和６年２月２日（金）\n" + before,
				G.exed.getText().toString());
		ed.onPrepareOptionsMenu(null); // across the new year, two-digit year in kanji
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_edit_5).performClick();
		d = Robolectric.buildActivity(Date.class, shadowOf(ed).getNextStartedActivity()).setup().get();
		dp = d.findViewById(R.id.datePicker);
		dp.updateDate(1998, 11, 30);
		d.Head(null);
		dp.updateDate(1999, 0, 1);
		d.Tail(null);
		((android.widget.RadioButton) d.findViewById(R.id.rb1)).setChecked(true);
		((android.widget.CheckBox) d.findViewById(R.id.cb1)).setChecked(true);
		// Inserting at the start again puts the three new lines before the earlier run.
		G.ecurs = 0;
		before = G.exed.getText().toString();
		d.OK(null);
		yes(d);
		assertEquals("九十八年十二月三十日（水）\n九十八年十二月三十一日（木）\n九十九年一月一日（金）\n" + before,
				G.exed.getText().toString());
		assertTrue(d.isFinishing());
	}

	String body() {
		// The document as loaded, without the \032 mark that M.tbf() holds.
		return M.tbf().toString().replace("\032", "");
	}

	@Test
	public void replaceConfirmTouchesOnlyHitsAndSteps() throws Exception {
		openDsp();
		openSearch();
		dsp.Chg(null);
		Jmp.str.setText("犬");
		Jmp.str2.setText("猫");
		dsp.Bt2(null); // no hit: nothing to confirm
		dsp.Bt2(null);
		// With no hit the text is untouched and Bt2 keeps its confirm label.
		assertEquals(TEXT, body());
		assertEquals("置換確認", Jmp.bt2.getText().toString());
		Jmp.str.setText("猫");
		Jmp.str2.setText("猫猫");
		dsp.Bt2(null); // to the first hit
		assertEquals("置換実行", Jmp.bt2.getText().toString());
		dsp.Bt2(null); // replaces it and goes past the inserted text to the next hit
		// 猫猫 at index 3 makes the text one character longer, so the second hit sits one place
		// after its index in TEXT.
		assertEquals(TEXT.indexOf("猫", 4) + 1, G.tpt[0]);
		dsp.Bt1(null); // skips the second hit
		dsp.Bt2(null); // replaces the third, no hit follows
		int third = TEXT.lastIndexOf("猫");
		// Expected text: the first and third 猫 doubled, the second left as it was.
		assertEquals(TEXT.substring(0, 3) + "猫" + TEXT.substring(3, third) + "猫" + TEXT.substring(third), body());
		assertEquals("3語中、\n2語を置換しました。", toast());
		assertEquals("全置換", Jmp.bt1.getText().toString());
		// G.tsz[0] follows the new length of M.tbf(), \032 included.
		assertEquals(M.tbf().length(), G.tsz[0]);
	}

	@Test
	public void searchPanelKeepsTheNoteSetting() throws Exception {
		openDsp();
		addTag("メモ");
		openSearch();
		assertFalse(G.tagon); // hidden while searching
		dsp.Close(null);
		assertTrue(G.tagon);
		assertTrue(shown(0));
		tapTag(0).findViewById(R.id.TagOn).performClick(); // notes off
		openSearch();
		dsp.Chg(null);
		// Close after Chg restores the note setting that held before the search, now off.
		dsp.Close(null);
		assertFalse(G.tagon);
	}

	@Test
	public void rowPresetsDeleteToEmptyAndListLastRow() throws Exception {
		G.rsetF = true;
		openDsp("一\n二");
		G.tpt[0] = 2; // the last row, with no newline
		rowMenu(R.id.menu_row_00);
		RowSet rs = openRowSet();
		rs.RowList(null);
		TagList tl = Robolectric.buildActivity(TagList.class, shadowOf(rs).getNextStartedActivity()).setup().get();
		ListView lv = tl.findViewById(R.id.listV);
		// The list row reads the row number 2, a colon and a space, then G.rsetT[0] followed by 二.
		assertEquals("2： " + G.rsetT[0] + "二",
				((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tgstr)).getText().toString());
		lv = rs.findViewById(R.id.listV);
		// Selecting the last of the 10 presets means each Del removes the last one: after the
		// first the selection is 8, and from n = 2 on it stays 0.
		lv.getAdapter().getView(9, null, lv).findViewById(R.id.LTP).performClick();
		for (int n = 10; n > 0; n--) {
			rs.Del(null);
			yes(rs);
			assertEquals(Math.max(n - 2, 0), G.rsetS);
		}
		// All ten are gone: 0 of 16.
		assertEquals("0/16", text(rs, R.id.Cnt));
	}
}
