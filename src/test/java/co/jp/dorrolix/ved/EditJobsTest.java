/*
 * Robolectric tests for the editor, copy, cut, ruby and paste screens, saving, the saved-file list
 * and the synonym search, each driven from the viewer as a user would drive it. Every test starts
 * M, writes a document under docs on external storage, taps M to open the viewer Dsp, then uses
 * keys or menus to start the next screen. The Intent each screen started is fetched from its
 * shadow, the target activity is built from it, and the finished activity's result is handed back
 * to its caller by hand. The static state in G is shared by all of these screens, so most checks
 * read G or M.tbf().
 */
package co.jp.dorrolix.ved;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Jobs C1–C5, C7–C20: editor, copy/cut/ruby/paste and copy history, save, saved list, synonyms. */
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest {
	/**
	 * The launcher activity; the viewer is started from it, and its toast text is read by toast().
	 */
	M m;
	/**
	 * External storage docs folder where each test writes test.txt and expects saved and
	 * auto-saved files.
	 */
	File dir;

	@Before
	public void setUp() {
		// G holds static state that outlives a single test, so the counters, synonym flags, cursor
		// values and edit flags the tests check are zeroed below before each run.
		m = StartJobsTest.launch().get();
		Shadows.shadowOf(m.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		G.Cpcnt = G.Cpcnts = G.edcnt = G.logcnt = 0;
		G.synwake = 0;
		G.synhit = false;
		G.synjst = 0;
		G.tpt[0] = G.cl[0] = 0;
		G.ud[0] = G.udEx[0] = false;
		dir = new File(Environment.getExternalStorageDirectory(), "docs");
		dir.mkdirs();
	}

	/** Writes docs/test.txt, taps M as the user does and starts the viewer with the Intent M sends. */
	Dsp dsp(String text) throws Exception {
		// The file is rewritten on every call, so a second call in one test replaces the document
		// on disk.
		try (FileOutputStream out = new FileOutputStream(new File(dir, "test.txt"))) {
			out.write(text.getBytes("UTF-8"));
		}
		// Slot 0 of G.path and G.fn names the document the viewer loads.
		G.path[0] = dir.getPath();
		G.fn[0] = "test.txt";
		long t = SystemClock.uptimeMillis();
		m.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// next() pops M's started Intent, so it fails if the tap did not start Dsp.
		Dsp d = Robolectric.buildActivity(Dsp.class, next(m, "Dsp"))
				.setup().get();
		// Runs posted main-thread work so the document is loaded before the test reads M.tbf().
		ShadowLooper.idleMainLooper();
		return d;
	}

	static void key(Activity a, int code, int meta) {
		// Only ACTION_DOWN is sent; the meta argument carries Ctrl or Shift state, such as
		// META_CTRL_ON for Ctrl+C.
		a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
	}

	/** Next Intent the app started (for a result or not), its class checked. */
	static Intent next(Activity a, String cls) {
		Intent it = Shadows.shadowOf(a).getNextStartedActivity();
		assertNotNull(cls, it);
		// The component must be G.pack plus the simple class name, for example G.pack + ".Edit".
		assertEquals(G.pack + "." + cls, it.getComponent().getClassName());
		return it;
	}

	static <T extends Activity> T open(Class<T> c, Intent it) {
		ActivityController<T> a = Robolectric.buildActivity(c, it).setup();
		// Focus is given after setup as a device would; c10 shows Cap acting when focus returns.
		a.windowFocusChanged(true);
		return a.get();
	}

	/** Hands the finished activity's result back to the caller. */
	static void back(Activity caller, Intent sent, Activity done) {
		ShadowActivity s = Shadows.shadowOf(done);
		// Delivers the finished activity's result code and Intent to the caller's
		// onActivityResult, as the system would on return.
		Shadows.shadowOf(caller).receiveResult(sent, s.getResultCode(), s.getResultIntent());
	}

	/** Answers the Db dialog: Yes (OK) with its Num. */
	static void yes(Activity a) {
		Intent db = next(a, "Db");
		// The reply echoes the Num extra the Db request carried, or -1 if it had none.
		Shadows.shadowOf(a).receiveResult(db, Activity.RESULT_OK, new Intent().putExtra("Num", db.getIntExtra("Num", -1)));
	}

	static String toast() {
		return M.CtText.getText().toString();
	}

	/** F1 in the viewer opens the editor on the text around the cursor. */
	Edit edit(Dsp d) {
		key(d, KeyEvent.KEYCODE_F1, 0);
		return open(Edit.class, next(d, "Edit"));
	}

	@Test
	public void c1_editAndBackPutsTextIntoDocument() throws Exception {
		Dsp d = dsp("一行目です。\n二行目です。\n");
		Intent sent;
		key(d, KeyEvent.KEYCODE_F1, 0);
		sent = next(d, "Edit");
		Edit e = open(Edit.class, sent);
		// The editor starts from the document text, so the first line is at the start.
		assertTrue(G.exed.getText().toString().startsWith("一行目です。"));
		G.exed.getText().insert(0, "追加");
		key(e, KeyEvent.KEYCODE_BACK, 0);
		assertTrue(e.isFinishing());
		// The result is passed back only after BACK has finished the editor; the viewer then
		// applies the edited text.
		back(d, sent, e);
		assertTrue(M.tbf().toString().startsWith("追加一行目です。\n二行目です。"));
		// A returned edit marks document 0 as changed.
		assertTrue(G.ud[0]);
	}

	/** C1 once, so the document has an edit (G.ud) as after any earlier session; returns the new editor. */
	Edit editedTwice(Dsp d) {
		// Same steps as c1 with a shorter insert, so the document starts with the inserted text
		// before the second editor opens.
		key(d, KeyEvent.KEYCODE_F1, 0);
		Intent sent = next(d, "Edit");
		Edit e = open(Edit.class, sent);
		G.exed.getText().insert(0, "前");
		key(e, KeyEvent.KEYCODE_BACK, 0);
		back(d, sent, e);
		return edit(d);
	}

	@Test
	public void c2_fontSizeKeys() throws Exception {
		edit(dsp("本文の一行目です。\n"));
		// Ctrl+Shift with period should raise the editor font size by one, and with comma lower it
		// by one, back to the start value.
		int sz = G.efsz, meta = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_SHIFT_ON
				| KeyEvent.META_SHIFT_LEFT_ON;
		G.exed.onKeyPreIme(KeyEvent.KEYCODE_PERIOD, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD, 0, meta));
		assertEquals(sz + 1, G.efsz);
		G.exed.onKeyPreIme(KeyEvent.KEYCODE_COMMA, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_COMMA, 0, meta));
		assertEquals(sz, G.efsz);
	}

	static void menu(Activity a, int layout, int id) {
		// Builds and shows the popup menu as the screen would, then clicks one item; the item's
		// handler runs synchronously.
		Cmenu c = new Cmenu(layout, a);
		c.show();
		c.findViewById(id).performClick();
	}

	@Test
	public void c3_resetThenDiscardEdits() throws Exception {
		Dsp d = dsp("元の文\n");
		Edit e = edit(d);
		String start = G.exed.getText().toString();
		G.exed.getText().insert(0, "変更");
		menu(e, R.layout.menu_edit, R.id.menu_edit_2);
		// Each menu action first asks for confirmation through Db; yes() answers OK so the action
		// proceeds.
		yes(e);
		assertEquals(start, G.exed.getText().toString());
		assertEquals("開始状態に戻しました。", toast());
		G.exed.getText().insert(0, "変更");
		menu(e, R.layout.menu_edit, R.id.menu_edit_1);
		yes(e);
		assertTrue(e.isFinishing());
		// Discarding finishes with RESULT_CANCELED, so the viewer keeps the original text.
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(e).getResultCode());
		assertTrue(M.tbf().toString().startsWith("元の文\n"));
	}

	@Test
	public void c4_holdMenuToOverwriteIsRefusedInTrial() throws Exception {
		Edit e = edit(dsp("元の文\n"));
		G.exed.getText().insert(0, "変更");
		android.graphics.Rect r = new android.graphics.Rect();
		e.findViewById(R.id.Menu).getGlobalVisibleRect(r);
		long t = SystemClock.uptimeMillis();
		e.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		// UP comes 600 ms after DOWN at the Menu button centre, which the test treats as a hold
		// rather than a tap.
		e.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		String mesg = next(e, "Db").getStringExtra("Mesg");
		assertTrue(mesg, mesg.contains("試用中は、ここから上書き保存出来ません"));
	}

	@Test
	public void c5_homeAutoSavesAndWriteFailureIsReported() throws Exception {
		Dsp d = dsp("元の文\n");
		editedTwice(d);
		// This broadcast is what the system sends when Home is pressed; the open editor reacts by
		// auto-saving.
		d.getApplication().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
		ShadowLooper.idleMainLooper();
		assertTrue(new String(Files.readAllBytes(new File(dir, "自動保存01_test.txt").toPath()), "UTF-8")
				.startsWith("前元の文"));
		assertTrue(toast(), toast().startsWith("Homeﾎﾞﾀﾝが押されました。"));
		// a folder in the way of the next auto-save file: the failure is shown, not a crash
		Edit.Home = false;
		// A directory at the auto-save path makes the next write fail, which must show the error
		// through Db started from M.
		new File(dir, "自動保存01_test.txt").delete();
		new File(dir, "自動保存01_test.txt").mkdir();
		d.getApplication().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
		ShadowLooper.idleMainLooper();
		assertTrue(next(m, "Db").getStringExtra("Mesg").startsWith("文書を保存出来ません。"));
	}

	/** The drag in the viewer leaves G.cpp..Dsp.cpend selected; Ctrl+C then opens Cap. */
	Cap capCopy(Dsp d, int from, int to) {
		// G.cpp and Dsp.cpend are both inclusive indexes: in 一行目です。 the pair 0..2 selects 一行目 and
		// 3..4 selects です.
		G.cpp = from;
		Dsp.cpend = to;
		// Sets the flag that a drag selection exists, so Ctrl+C acts on the range.
		Dsp.cpDrg[0] = true;
		key(d, KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
		Intent it = next(d, "Cap");
		assertTrue(it.getBooleanExtra("Copy", false));
		return open(Cap.class, it);
	}

	ClipboardManager clip() {
		return (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Test
	public void c7_copySelectionToClipboardAndHistory() throws Exception {
		Dsp d = dsp("一行目です。\n二行目です。\n");
		Cap c = capCopy(d, 0, 2);
		// The selection is copied into Cap's Str field before any button is pressed.
		assertEquals("一行目", ((EditText) c.findViewById(R.id.Str)).getText().toString());
		c.findViewById(R.id.Copy).performClick();
		assertEquals("一行目", clip().getText().toString());
		assertEquals(1, G.Cpcnt);
		assertEquals("一行目", G.Cplg[0]);
	}

	@Test
	public void c7_cutAndFullHistoryDropsOldest() throws Exception {
		Dsp d = dsp("一行目です。\n二行目です。\n");
		// Fills the copy history to its full 80 entries h0 to h79.
		for (int i = 0; i < 80; i++)
			G.Cplg[i] = "h" + i;
		G.Cpcnt = 80;
		capCopy(d, 3, 4).findViewById(R.id.Copy).performClick();
		// With the history full the count stays 80: h0 is dropped, h1 moves to slot 0 and the new
		// entry です goes into slot 79.
		assertEquals(80, G.Cpcnt);
		assertEquals("h1", G.Cplg[0]);
		assertEquals("です", G.Cplg[79]);
		capCopy(d, 0, 2).findViewById(R.id.Cut).performClick();
		assertEquals("一行目", clip().getText().toString());
		// Cut removes 一行目 from the document and marks it changed.
		assertTrue(M.tbf().toString().startsWith("です。\n二行目"));
		assertTrue(G.ud[0]);
	}

	@Test
	public void c8_rubyOnSelection() throws Exception {
		Dsp d = dsp("一行目です。\n");
		Cap c = capCopy(d, 0, 2);
		c.findViewById(R.id.Aux).performClick();
		((EditText) c.findViewById(R.id.RbStr)).setText("いちぎょうめ");
		// RbSet inserts the reading after the selection inside 《》.
		c.RbSet(null);
		assertTrue(M.tbf().toString().startsWith("一行目《いちぎょうめ》です。"));
		// a selection after a character of its own class gets ｜ before it
		c = capCopy(d, 12, 12);
		// After the first ruby the text reads 一行目《いちぎょうめ》です。, so index 12 is す; the preceding で is
		// of the same character class, hence ｜ must be inserted before す.
		c.findViewById(R.id.Aux).performClick();
		((EditText) c.findViewById(R.id.RbStr)).setText("す");
		c.RbSet(null);
		assertTrue(M.tbf().toString(), M.tbf().toString().startsWith("一行目《いちぎょうめ》で｜す《す》。"));
	}

	/** Ctrl+V in the viewer: the Intent for Cap in paste mode. */
	static Intent pasteIntent(Dsp d) {
		key(d, KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
		Intent it = next(d, "Cap");
		// Ctrl+V opens the same Cap screen with Copy false; the default true makes a missing extra
		// fail.
		assertFalse(it.getBooleanExtra("Copy", true));
		return it;
	}

	Cap capPaste(Dsp d) {
		return open(Cap.class, pasteIntent(d));
	}

	@Test
	public void c9_pasteAtCursorWithTrialLimit() throws Exception {
		Dsp d = dsp("本文の一行目です。\n");
		clip().setText("貼付文");
		Cap c = capPaste(d);
		assertEquals("貼付文", ((EditText) c.findViewById(R.id.Str)).getText().toString());
		c.findViewById(R.id.Copy).performClick();
		assertTrue(c.isFinishing());
		// The clipboard text goes in at the cursor, here the document start; G.tpt[0] is printed
		// on failure to show where it went.
		assertTrue(M.tbf() + " " + G.tpt[0], M.tbf().toString().startsWith("貼付文本文の"));
		// Setting the launch's paste count to the trial limit makes the next paste refused; the
		// document stays as it was.
		G.Cpcnts = 5;                        // trial: 5 pastes a launch
		c = capPaste(d);
		c.findViewById(R.id.Copy).performClick();
		assertTrue(next(c, "Db").getStringExtra("Mesg").startsWith("試用中の貼付回数は 5 に制限"));
		assertTrue(M.tbf().toString().startsWith("貼付文本文の"));
		// with the whole text deleted in the editor the paste screen closes at once
		key(d, KeyEvent.KEYCODE_F1, 0);
		Intent sent = next(d, "Edit");
		Edit e = open(Edit.class, sent);
		G.exed.setText("");
		key(e, KeyEvent.KEYCODE_BACK, 0);
		back(d, sent, e);
		// Built without open() because Cap finishes during setup when the document is empty; the
		// controller is then torn down.
		ActivityController<Cap> ctl = Robolectric.buildActivity(Cap.class, pasteIntent(d)).setup();
		assertTrue(ctl.get().isFinishing());
		ctl.pause().stop().destroy();
		assertEquals(0, M.tbf().length());
	}

	@Test
	public void c10_pasteFromCopyHistory() throws Exception {
		Dsp d = dsp("本文の一行目です。\n");
		G.Cplg[0] = "古いコピー";
		G.Cplg[1] = "新しいコピー";
		// Dates are needed for the history list rows CmLog shows.
		G.Cpdt[0] = G.Cpdt[1] = "1/1(月) 9:00";
		G.Cpcnt = 2;
		clip().setText("クリップ");
		ActivityController<Cap> ctl = Robolectric.buildActivity(Cap.class, pasteIntent(d)).setup();
		Cap c = ctl.get();
		ctl.windowFocusChanged(true);
		c.findViewById(R.id.Log).performClick();
		Intent sent = next(c, "CmLog");
		assertEquals(0, sent.getIntExtra("Mode", -1));
		CmLog l = open(CmLog.class, sent);
		ListView lv = l.findViewById(R.id.listV);
		// The list shows newest first, so row 1 is the older copy 古いコピー.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.LTP).performClick();   // the older entry
		back(c, sent, l);
		// Losing and regaining focus is what makes Cap take up the entry picked in CmLog.
		ctl.windowFocusChanged(false).windowFocusChanged(true);   // focus comes back to Cap
		assertEquals("古いコピー", ((EditText) c.findViewById(R.id.Str)).getText().toString());
		c.findViewById(R.id.Copy).performClick();
		assertTrue(M.tbf().toString().startsWith("古いコピー本文の"));
	}

	@Test
	public void c11_rowFormatOnSelectedRows() throws Exception {
		Dsp d = dsp("一行目\n二行目\n三行目\n");
		// Cleared so the count checked after Rset comes only from this selection.
		Dsp.rinfC[0] = 0;
		Cap c = capCopy(d, 0, 6);
		c.findViewById(R.id.Syn).performClick();
		assertEquals(View.VISIBLE, c.findViewById(R.id.RowMult).getVisibility());
		// Expected result of Rset on rows 0..6: rinfC[0] becomes 2, rinfR[0][1] becomes 1, and the
		// extra-change flag udEx[0] is set.
		c.Rset(null);
		assertEquals(2, Dsp.rinfC[0]);
		assertEquals(1, Dsp.rinfR[0][1]);
		assertTrue(G.udEx[0]);
	}

	/** Dsp menu 保存: the Save screen with the Intent Cmenu sends. */
	Save save(Dsp d, Intent[] sent) {
		menu(d, R.layout.menu_dsp, R.id.menu_dsp_2);
		sent[0] = next(d, "Save");
		return open(Save.class, sent[0]);
	}

	@Test
	public void c12_c16_saveUnderNewNameThenSavedList() throws Exception {
		Dsp d = dsp("一行目です。\n二行目です。\n");
		Intent[] sent = new Intent[1];
		Save s = save(d, sent);
		// Save refuses an unchanged document under its own name.
		s.OK(null);                                // unchanged and same name: refused
		assertTrue(next(s, "Db").getStringExtra("Mesg").startsWith("文書は変更されていません。"));
		// AutoName builds the name from the first line plus .txt.
		s.AutoName(null);
		assertEquals("一行目です。.txt", ((EditText) s.findViewById(R.id.Fname)).getText().toString());
		((EditText) s.findViewById(R.id.Fname)).setText("保存文");
		s.OK(null);                                // no extension: refused
		assertTrue(next(s, "Db").getStringExtra("Mesg").contains("拡張子"));
		((EditText) s.findViewById(R.id.Fname)).setText("保存文.txt");
		s.OK(null);
		assertTrue(s.isFinishing());
		String saved = new String(Files.readAllBytes(new File(dir, "保存文.txt").toPath()), "UTF-8");
		// The file is written with CRLF line ends even though the document holds LF.
		assertEquals("一行目です。\r\n二行目です。\r\n", saved);
		back(d, sent[0], s);
		// After saving, the viewer goes on to the saved-file list with a message naming the file.
		Intent it = next(d, "Fvef");
		assertTrue(it.getStringExtra("Mesg").contains("『保存文.txt』\nを保存しました。"));
		Fvef f = open(Fvef.class, it);
		assertEquals("保存文.txt", f.adapter.getItem(0).getFname());   // newest first
		assertTrue(((TextView) f.findViewById(R.id.Str)).getText().toString().contains("を保存しました。"));
		// auto-name on one line without a newline, then after an empty first line
		key(d, KeyEvent.KEYCODE_F1, 0);
		Intent ed = next(d, "Edit");
		Edit e = open(Edit.class, ed);
		// The later range goes first so the first range's indexes stay valid: index 13 is the
		// newline after 二行目です。, then 0..7 removes the first line with its newline, leaving 二行目です。
		// with no line end.
		G.exed.getText().delete(13, 14).delete(0, 7);     // "二行目です。" and the end mark
		key(e, KeyEvent.KEYCODE_BACK, 0);
		back(d, ed, e);
		s = save(d, sent);
		s.AutoName(null);
		assertEquals("二行目です。.txt", ((EditText) s.findViewById(R.id.Fname)).getText().toString());
		s.Close(null);
		key(d, KeyEvent.KEYCODE_F1, 0);
		e = open(Edit.class, ed = next(d, "Edit"));
		// A leading empty line is skipped by AutoName, so the name is still taken from 二行目です。.
		G.exed.getText().insert(0, "\n");
		key(e, KeyEvent.KEYCODE_BACK, 0);
		back(d, ed, e);
		s = save(d, sent);
		s.AutoName(null);
		assertEquals("二行目です。.txt", ((EditText) s.findViewById(R.id.Fname)).getText().toString());
	}

	@Test
	public void c13_c14_c15_shareDriveShortcut() throws Exception {
		Dsp d = dsp("一行目です。\n二行目です。\n");
		Save s = save(d, new Intent[1]);
		s.Share(null);
		Intent ch = Shadows.shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
		// The chooser wraps the SEND Intent, whose subject is the file name and whose stream is a
		// content Uri.
		Intent send = ch.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("test.txt", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		s.GD(null);
		// GD starts an app in the Drive package; SC pins a shortcut whose id is the file name and
		// whose data is the full path.
		assertEquals("com.google.android.apps.docs", Shadows.shadowOf(s).getNextStartedActivity().getComponent().getPackageName());
		s.SC(null);
		android.content.pm.ShortcutManager sm = s.getSystemService(android.content.pm.ShortcutManager.class);
		assertEquals("test.txt", sm.getPinnedShortcuts().get(0).getId());
		assertEquals(dir.getPath() + "/test.txt", sm.getPinnedShortcuts().get(0).getIntent().getData().toString());
	}

	/** Waits for Syn's dictionary thread and its first search. */
	static Syn synReady(ActivityController<Syn> ctl) throws Exception {
		TextView t = ctl.get().findViewById(R.id.Titl);
		// Polls up to 250 times 20 ms, five seconds in all, running main-looper tasks between
		// sleeps until the dictionary thread has posted a title.
		for (int i = 0; i < 250 && t.getText().length() == 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return ctl.get();
	}

	static String title(Syn s) {
		return ((TextView) s.findViewById(R.id.Titl)).getText().toString();
	}

	static String row(Syn s, int i) {
		return s.adapter.getItem(i).getSyn();
	}

	ActivityController<Syn> synFromDsp(Dsp d) {
		menu(d, R.layout.menu_dsp, R.id.menu_dsp_5_3);
		Intent it = next(d, "Syn");
		// FromDsp tells Syn it was started from the viewer.
		assertTrue(it.getBooleanExtra("FromDsp", false));
		return Robolectric.buildActivity(Syn.class, it).setup();
	}

	@Test
	public void c17_lookUpWordAtCursor() throws Exception {
		Syn s = synReady(synFromDsp(dsp("綺麗な花が咲いています。\n")));
		// The search word is taken from the text at the viewer cursor.
		assertEquals("綺麗", ((EditText) s.findViewById(R.id.Str)).getText().toString());
		assertTrue(title(s), title(s).startsWith("類語 '部分' 1分類 1語ﾋｯﾄ"));
		assertEquals(" 1 綺麗", row(s, 0));
		((EditText) s.findViewById(R.id.Str)).setText("美しい");
		s.Edit(null);
		s.Exec(null);
		assertTrue(title(s), title(s).startsWith("類語 '部分' 2分類 2語ﾋｯﾄ"));
		// A second Exec on the same word switches to the group view; its title shows group and
		// entry positions.
		s.Exec(null);                              // group view
		assertTrue(title(s), title(s).startsWith("類語 '部分' 1 /2 [1 /3]"));
		assertEquals("麗しい（うるわしい）", row(s, 2));
		s.Exec(null);                              // next group
		assertTrue(title(s), title(s).startsWith("類語 '部分' 2 /2 [3 /3]"));
		assertEquals("見事", row(s, 0));
		// rd3 selects exact matching, after which a partial word such as 美 is not found.
		s.rd3(null);                               // 完全: only the exact word
		assertTrue(title(s), title(s).startsWith("類語 '完全' "));
		((EditText) s.findViewById(R.id.Str)).setText("美");
		s.Edit(null);
		s.Exec(null);
		assertEquals("検索語が見付かりません。", toast());
	}

	@Test
	public void c18_useFoundWord() throws Exception {
		Dsp d = dsp("綺麗な花が咲いています。\n");
		Syn s = synReady(synFromDsp(d));
		s.Exec(null);
		ListView lv = s.findViewById(R.id.listV);
		// Selecting row 2 and copying puts 麗しい on the clipboard without the reading shown in its
		// row.
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		s.Copy(null);
		assertEquals("麗しい", clip().getText().toString());
		// from the editor the word goes in at the cursor
		Edit e = edit(d);
		// With the editor cursor at 0, Syn's button becomes an insert and the chosen word goes in
		// at the text start.
		G.ecurs = 0;
		menu(e, R.layout.menu_edit, R.id.menu_edit_3);
		ActivityController<Syn> ctl = Robolectric.buildActivity(Syn.class, next(e, "Syn")).setup();
		s = synReady(ctl);
		s.Exec(null);
		assertEquals("入 力", ((TextView) s.findViewById(R.id.Copy)).getText().toString());
		lv = s.findViewById(R.id.listV);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		s.Copy(null);
		assertTrue(s.isFinishing());
		assertTrue(G.exed.getText().toString().startsWith("美しい綺麗な花"));
		// and into an empty editor
		G.exed.setText("");
		G.ecurs = 0;
		menu(e, R.layout.menu_edit, R.id.menu_edit_3);
		s = Robolectric.buildActivity(Syn.class, next(e, "Syn")).setup().get();
		// Runs three seconds of delayed tasks so the not-found notice for the empty editor has
		// run.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);   // the not-found notice
		((EditText) s.findViewById(R.id.Str)).setText("綺麗");
		s.Edit(null);
		s.Exec(null);
		// The first Exec searches and the second switches to the group view, whose row 0 is 美しい.
		s.Exec(null);
		lv = s.findViewById(R.id.listV);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		s.Copy(null);
		assertEquals("美しい", G.exed.getText().toString());
	}

	@Test
	public void c19_rerunPastSearchAndHistoryKeptOnClose() throws Exception {
		ActivityController<Syn> ctl = synFromDsp(dsp("綺麗な花が咲いています。\n"));
		Syn s = synReady(ctl);
		((EditText) s.findViewById(R.id.Str)).setText("速い");
		s.Edit(null);
		s.Exec(null);
		s.Slog(null);
		Intent sent = next(s, "Slog");
		Slog l = open(Slog.class, sent);
		ListView lv = l.findViewById(R.id.listV);
		assertEquals("速い", lv.getAdapter().getItem(0));
		// History is newest first, so position 1 is the search for 綺麗 made on launch; choosing it
		// reruns that search.
		lv.performItemClick(null, 1, 1);           // the older one
		back(s, sent, l);
		assertEquals("綺麗", ((EditText) s.findViewById(R.id.Str)).getText().toString());
		assertTrue(title(s), title(s).startsWith("類語 '部分' 1分類 1語ﾋｯﾄ"));
		s.rd1(null);                               // 先頭
		s.Close(null);
		// Destroying the controller stores the history in the default preferences: two entries,
		// with Syn_1 the newer 速い.
		ctl.pause().stop().destroy();
		android.content.SharedPreferences p = android.preference.PreferenceManager.getDefaultSharedPreferences(s);
		assertEquals(2, p.getInt("Syn_cnt", 0));
		assertEquals("速い", p.getString("Syn_1", ""));
		// rd1 chose the first option, saved as 1 in G.synjst.
		assertEquals(1, G.synjst);
	}

	@Test
	public void c20_startSettings() throws Exception {
		Dsp d = dsp("綺麗な花が咲いています。\n");
		Syn s = synReady(synFromDsp(d));
		s.Menu(null);
		SynEnv env = open(SynEnv.class, next(s, "SynEnv"));
		((android.widget.RadioButton) env.findViewById(R.id.rb1)).setChecked(true);   // group view
		((android.widget.RadioButton) env.findViewById(R.id.rb2)).setChecked(true);   // always 部分
		// With both options set, OK stores G.synhit true and G.synjst -1, so the next Syn from the
		// viewer opens straight in the group view with partial matching.
		env.OK(null);
		assertTrue(G.synhit);
		assertEquals(-1, G.synjst);
		s = synReady(synFromDsp(d));
		assertTrue(title(s), title(s).startsWith("類語 '部分' 1 /1 [2 /3]"));
	}
}
