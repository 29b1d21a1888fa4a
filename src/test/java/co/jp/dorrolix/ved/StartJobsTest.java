/*
 * Robolectric tests that drive the launcher activity M the way a user would: starting it, tapping,
 * pressing Back, and choosing from its menu. They check what M starts next, what it writes to
 * preferences and to external storage, and what it leaves in the static fields of G, M, Help, Auto
 * and Dsp. Screens that M starts, such as Db, Wel, Info, Help and SvDb, are built from the Intent
 * M sent. Their result is then handed back to M by receiveResult, so M's own result handling runs.
 * reset() clears the static flags first, so one test's state does not carry into the next.
 */
package co.jp.dorrolix.ved;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs A1–A16: start, first run and samples, environments, main menu, exit, Wel, Info, Help. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	Application app;
	/**
	 * Set only by startM; a8 uses it to pause M so that M stores the name typed into EvNm.
	 */
	ActivityController<M> mc;

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		// These statics decide whether the welcome guide, the environment list and the guide in
		// Help appear, so each test starts with all of them off and with G.Scnt at zero.
		G.welflg = false;
		M.EnvFl = null;
		G.Scnt = 0;
		Help.guidf = false;
	}

	/** Starts the launcher M as the program starts on a device, which has an ANDROID_ID. */
	static ActivityController<M> launch() {
		// M is started only after the secure ANDROID_ID has been given a value. setup() then runs
		// M through create, start and resume before it returns.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a7e21b4d860");
		return Robolectric.buildActivity(M.class).setup();
	}

	M startM() {
		mc = launch();
		// Forgets any screen that M started while launching, so next() in a test sees only what
		// the test's own actions start.
		shadowOf(mc.get()).clearNextStartedActivities();
		return mc.get();
	}

	/** A returning user: version known, the viewer opened before, the 2-day notice just shown. */
	M secondStart(long time) {
		// The preferences are written before launch because M reads them as it starts. The "time"
		// value decides whether the two-day notice is due at exit: a15 passes 0, and the others
		// pass the current time.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("vern", "1.0.0")
				.putInt("opCnt", 1).putLong("time", time).commit();
		return startM();
	}

	void grant() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	void tap(M m) {
		// Only ACTION_DOWN is sent, at (5,5). No ACTION_UP follows, and M reacts to the down event
		// alone.
		m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	/** A whole press of Back: down and up. */
	void back(M m) {
		// Both halves of the key press are dispatched, so M sees a complete Back press.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	Intent next(Activity a) {
		// Each call removes the returned Intent from the queue of started screens, so two calls in
		// a row return two different starts.
		return shadowOf(a).getNextStartedActivity();
	}

	static String cls(Intent i) {
		// The greedy pattern removes everything up to the last dot. For example, ".Dsp" and
		// "co.jp.dorrolix.ved.Dsp" both become "Dsp".
		return i.getComponent().getShortClassName().replaceFirst(".*\\.", "");
	}

	/** Answers a Db dialog the way the user does and hands its result back to M. */
	void answerDb(M m, Intent db, boolean yes) {
		// The Db is built from the very Intent that M sent, so it shows the same message and Num
		// as M chose.
		Db d = Robolectric.buildActivity(Db.class, db).setup().get();
		d.findViewById(yes ? R.id.Yes : R.id.No).performClick();
		// Passes Db's result code and result Intent back to M, which runs M's result handling as
		// if the dialog had closed.
		shadowOf(m).receiveResult(db, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	SharedPreferences env(int n) {
		// Each environment slot has its own preferences file, named "VED" followed by the slot
		// number, so env(2) reads "VED2".
		return app.getSharedPreferences("VED" + n, Context.MODE_PRIVATE);
	}

	Cmenu menu(M m) {
		m.findViewById(R.id.Menu).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails unless the Menu button opened a Cmenu dialog and left it showing. Compare a10,
		// where M answers the Menu button with a Db screen instead.
		assertTrue(d instanceof Cmenu && d.isShowing());
		return (Cmenu) d;
	}

	String toast() {
		// Reads M's static CtText, the view that holds the message M last showed, whether or not
		// it is still on screen.
		return M.CtText.getText().toString();
	}

	@Test
	public void a1_startLoadsAndShowsVersionEnvironmentAndTrialNotice() {
		// A start with the current time stands for a returning trial user: G.free is false, and
		// both the Warn and the Bill views are visible.
		M m = secondStart(System.currentTimeMillis());
		assertEquals("ver.1.0.0 - 1", ((TextView) m.findViewById(R.id.Ver)).getText().toString());
		assertFalse(G.free);
		assertEquals(View.VISIBLE, m.findViewById(R.id.Warn).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.Bill).getVisibility());
		assertTrue(((RadioButton) m.findViewById(R.id.Rb0)).isChecked());
		assertTrue(((RadioButton) m.findViewById(R.id.Rb20)).isChecked());
		assertNotNull("autosave timer", Auto.cdt);
		// G.dDay must hold today's day of the month, as read from the default Calendar.
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.DATE), G.dDay);
		assertEquals(G.gsFold, Environment.getExternalStorageDirectory() + "/" + app.getString(R.string.foldName));
	}

	@Test
	public void a2_firstRunCreatesTwoEnvironments() {
		// With no stored preferences, M treats the start as a first run. It writes slot 0 with
		// rsetF on, and slot 1 with rsetF off and grid 0. It then selects slot 1, which is why Rb1
		// is checked and EvNm shows the name of slot 1.
		M m = startM();
		assertEquals("桝目付き原稿書式", env(0).getString("EvNm", ""));
		assertTrue(env(0).getBoolean("rsetF", false));
		assertEquals("桝目なしﾌｫｰﾑ", env(1).getString("EvNm", ""));
		assertFalse(env(1).getBoolean("rsetF", true));
		assertEquals(0, env(1).getInt("grid", -1));
		assertEquals(1, G.Ev);
		assertTrue(((RadioButton) m.findViewById(R.id.Rb1)).isChecked());
		assertEquals("桝目なしﾌｫｰﾑ", ((EditText) m.findViewById(R.id.EvNm)).getText().toString());
	}

	@Test
	public void a3_welcomeOpensAfterThreeSecondsPinchesAndCloses() {
		M m = startM();
		assertNull(next(m));
		// The welcome screen is started only after three seconds of main-looper time, so next() is
		// null before the idle and returns Wel after it.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		Intent i = next(m);
		assertEquals("Wel", cls(i));
		assertEquals("1.0.0", G.vern);
		Wel w = Robolectric.buildActivity(Wel.class, i).setup().get();
		assertEquals("ご 案 内", ((TextView) w.findViewById(R.id.Title)).getText().toString());
		assertTrue(((TextView) w.findViewById(R.id.Text)).getText().length() > 50);
		int sz = G.hfsz;
		// A pinch that widens from 100 to 300 pixels must raise G.hfsz by exactly one.
		pinch(w, 100, 300);
		assertEquals(sz + 1, G.hfsz);
		w.onBackPressed();
		assertTrue(w.isFinishing());
	}

	static void pinch(Activity a, int from, int to) {
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The second pointer goes down with pointer index 1 packed into the action bits.
		a.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from));
		a.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, to));
	}

	static MotionEvent two(int action, int dist) {
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			pp[i].id = i;
			// The pointers sit on one row at x = 100 and x = 100 + dist. For example, dist 300
			// puts them at 100 and 400, which is 300 apart.
			pc[i].x = 100 + i * dist;
			pc[i].y = 100;
		}
		// The remaining arguments are meta and button state 0, x and y precision 1, and device,
		// edge flags, source and flags 0.
		return MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void a4_tapOpensViewerOnLastDocument() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "work");
		dir.mkdirs();
		// The document is written in Shift_JIS with a CRLF line end. path0 and fn0 then name it as
		// the last document.
		Files.write(new File(dir, "私の原稿.txt").toPath(), "吾輩は原稿である。\r\n".getBytes("Shift_JIS"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("path0", dir.toString())
				.putString("fn0", "私の原稿.txt").commit();
		M m = secondStart(System.currentTimeMillis());
		grant();
		tap(m);
		// The viewer is started for a result here. Dsp without a Sample extra means that M opened
		// the stored document rather than a sample.
		Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals("Dsp", cls(i));
		assertFalse(i.hasExtra("Sample"));
		assertTrue(M.tbf().toString().startsWith("吾輩は原稿である。"));
	}

	@Test
	public void a5_firstTapWritesSamplesAndOpensTheNovel() throws Exception {
		M m = startM();
		grant();
		tap(m);
		// On a first run the same tap goes further. With permission granted, M writes every sample
		// file into G.gsFold and opens the novel sample with a Sample extra.
		Intent i = next(m);
		assertEquals("Dsp", cls(i));
		assertTrue(i.hasExtra("Sample"));
		File f = new File(G.gsFold);
		for (String n : new String[] { "操作入門.txt", "脚本ｻﾝﾌﾟﾙ.txt", "脚本ｻﾝﾌﾟﾙ.ved", "小説ｻﾝﾌﾟﾙ.txt", "小説ｻﾝﾌﾟﾙ.ved" })
			assertTrue(n, new File(f, n).length() > 0);
		String intro = new String(Files.readAllBytes(new File(f, "操作入門.txt").toPath()), "Shift_JIS");
		// The intro sample is written in Shift_JIS, begins with its title line and a CRLF, and
		// contains no "<".
		assertTrue(intro, intro.startsWith("操作入門\r\n") && !intro.contains("<"));
		assertEquals("小説ｻﾝﾌﾟﾙ.txt", G.fn[0]);
		assertTrue(M.tbf().toString().startsWith("第一章　春の手紙\n"));
		assertEquals("小説ｻﾝﾌﾟﾙ", G.ttl[0]);
		// Loading the novel sample leaves two index entries in Idx.idxCnt[0] and one tag in
		// Dsp.tagCnt[0].
		assertEquals(2, Idx.idxCnt[0]);
		assertEquals(1, Dsp.tagCnt[0]);
	}

	@Test
	public void a6_screenChosenForLaunchOpensAtNextStart() {
		M m = secondStart(System.currentTimeMillis());
		((RadioButton) m.findViewById(R.id.Rb21)).performClick();
		// Leaving by Back stores the chosen start screen as wkScr = 1 in slot 0, so the next
		// launch goes straight to Dsp.
		back(m);
		assertTrue(m.isFinishing());
		assertEquals(1, env(0).getInt("wkScr", 0));
		M m2 = launch().get();
		assertEquals("Dsp", cls(next(m2)));
	}

	@Test
	public void a7_switchEnvironmentAfterYes() {
		M m = startM();
		m.findViewById(R.id.Rb0).performClick();
		Intent db = next(m);
		// On a first run slot 1 is in use. Picking slot 0 asks for confirmation with Num 0, and
		// the message names that environment. The switch message counts slots from 1, so slot 0 is
		// reported as environment 1.
		assertEquals(0, db.getIntExtra("Num", -1));
		assertTrue(db.getStringExtra("Mesg").contains("桝目付き原稿書式"));
		answerDb(m, db, true);
		assertEquals(0, G.Ev);
		assertEquals("桝目付き原稿書式", G.EvNm);
		assertTrue(G.rsetF);
		assertTrue(toast().contains("環境1に切替えました"));
	}

	@Test
	public void a8_createEnvironmentInEmptySlotAndNameIt() {
		M m = startM();
		RadioButton rb2 = m.findViewById(R.id.Rb2);
		// An empty slot's button is drawn red (0xffff0000). Once the slot is created, it turns
		// black (0xff000000).
		assertEquals(0xffff0000, rb2.getCurrentTextColor());
		rb2.performClick();
		Intent db = next(m);
		// Picking an empty slot asks for confirmation with Num 1, not 0 as in a7. A Yes creates
		// the slot and stores its number as "Ev" in that slot's file.
		assertEquals(1, db.getIntExtra("Num", -1));
		answerDb(m, db, true);
		assertEquals(2, G.Ev);
		assertEquals(2, env(2).getInt("Ev", -1));
		assertEquals(0xff000000, rb2.getCurrentTextColor());
		((EditText) m.findViewById(R.id.EvNm)).setText("私の環境");
		mc.pause();
		assertEquals("私の環境", G.EvNm);
	}

	@Test
	public void a9_listEnvironmentsAndDeleteOne() {
		M m = startM();
		m.Env(null);
		// Env(null) opens the environment list, in which empty slots such as slot 2 are hidden.
		View rb0 = M.EnvFl.findViewById(R.id.Rb0), rb1 = M.EnvFl.findViewById(R.id.Rb1);
		assertEquals("1.桝目付き原稿書式", ((TextView) rb0).getText().toString());
		assertEquals(View.GONE, M.EnvFl.findViewById(R.id.Rb2).getVisibility());
		rb1.performClick(); // the environment in use cannot be ticked
		assertFalse(((RadioButton) rb1).isChecked());
		rb0.performClick();
		M.EnvFl.findViewById(R.id.EnvDel).performClick();
		// Deleting slot 0 leaves -1 as its "Ev", closes the list (so EnvFl becomes null), and
		// turns slot 0's button red again.
		assertEquals(-1, env(0).getInt("Ev", -1));
		assertNull(M.EnvFl);
		assertEquals(0xffff0000, ((RadioButton) m.findViewById(R.id.Rb0)).getCurrentTextColor());
	}

	@Test
	public void a10_menuRefusedBeforeViewerThenOpens() {
		M m = startM();
		m.findViewById(R.id.Menu).performClick();
		Intent db = next(m);
		assertEquals("Db", cls(db));
		// Before the viewer has been opened once, Menu brings up a Db with a refusal message
		// instead of the menu.
		assertTrue(db.getStringExtra("Mesg").startsWith("ﾋﾞｭｰ画面を開く前は"));
		grant();
		tap(m);
		assertEquals("Dsp", cls(next(m)));
		menu(m);
	}

	@Test
	public void a11_newDocumentFromMainMenu() {
		M m = secondStart(System.currentTimeMillis());
		menu(m).findViewById(R.id.menu_main_1).performClick();
		Intent i = next(m);
		assertEquals("Dsp", cls(i));
		assertTrue(i.getBooleanExtra("New", false));
		// The new document is named 新規文書_1.txt, and Cmenu.newTx marks it as new. The menu dialog
		// closes once the item is chosen.
		assertEquals("新規文書_1.txt", G.fn[0]);
		assertTrue(Cmenu.newTx);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void a12_operationIntroFromMainMenu() {
		M m = secondStart(System.currentTimeMillis());
		menu(m).findViewById(R.id.menu_main_2).performClick();
		Intent i = next(m);
		assertEquals("Dsp", cls(i));
		assertEquals("操作入門.txt", G.fn[0]);
		// The intro file must exist in G.path[0], and its text must be loaded with LF line ends.
		assertTrue(new File(G.path[0], "操作入門.txt").exists());
		assertTrue(M.tbf().toString().startsWith("操作入門\n"));
	}

	@Test
	public void a13_exitSavesSettingsAndCloses() {
		M m = startM();
		G.time = System.currentTimeMillis();
		// Exiting before the viewer has been opened is refused. M shows a Db message and does not
		// finish.
		back(m);
		assertTrue(next(m).getStringExtra("Mesg").startsWith("終了する前に"));
		assertFalse(m.isFinishing());
		grant();
		tap(m);
		assertEquals("Dsp", cls(next(m)));
		((EditText) m.findViewById(R.id.EvNm)).setText("書斎");
		// The menu's back item ends M. It stops the autosave timer, writes the environment name to
		// both slot 1 and the default preferences, and saves the edit history JSON file in
		// G.gsFold.
		menu(m).findViewById(R.id.menu_main_back).performClick();
		assertTrue(m.isFinishing());
		assertNull(Auto.cdt);
		assertEquals("書斎", env(1).getString("EvNm", ""));
		assertEquals("書斎", PreferenceManager.getDefaultSharedPreferences(app).getString("EvNm", ""));
		assertTrue(new File(G.gsFold, "原稿作文編集履歴保存（削除注意）.json").exists());
	}

	@Test
	public void a14_unsavedTextAsksBeforeExit() {
		M m = secondStart(System.currentTimeMillis());
		G.ud[0] = true;
		back(m);
		// With unsaved text in pane 0, Back asks through SvDb.
		Intent sv = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals("SvDb", cls(sv));
		ActivityController<SvDb> c = Robolectric.buildActivity(SvDb.class, sv).setup();
		assertTrue(((TextView) c.get().findViewById(R.id.Mesg)).getText().toString().startsWith("文書が変更されています"));
		// Close leaves the text marked as unsaved, and M keeps running.
		c.get().Close(null); // [Close]: stay
		shadowOf(m).receiveResult(sv, shadowOf(c.get()).getResultCode(), null);
		assertFalse(m.isFinishing());
		back(m);
		sv = next(m);
		SvDb s = Robolectric.buildActivity(SvDb.class, sv).setup().get();
		// End discards the changes: G.ud[0] is cleared and M finishes.
		s.End(null); // [End]: discard and exit
		shadowOf(m).receiveResult(sv, shadowOf(s).getResultCode(), null);
		assertFalse(G.ud[0]);
		assertTrue(m.isFinishing());
	}

	@Test
	public void a15_noticeEveryTwoDaysAtExit() {
		// A stored "time" of 0 makes the two-day notice due. Back then shows Info instead of
		// finishing M, and stores a new, nonzero time.
		M m = secondStart(0);
		back(m);
		assertFalse(m.isFinishing());
		Intent i = next(m);
		assertEquals("Info", cls(i));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("time", 0) > 0);
		Info info = Robolectric.buildActivity(Info.class, i).setup().get();
		assertTrue(((TextView) info.findViewById(R.id.Mesg)).getText().toString().contains("制限解除Key購入"));
		assertEquals("https://maker.example/sys/android.htm", ((TextView) info.findViewById(R.id.Link)).getText().toString());
		// Any touch closes Info. The canceled result that follows is what lets M finish.
		info.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(info.isFinishing());
		shadowOf(m).receiveResult(i, Activity.RESULT_CANCELED, null);
		assertTrue(m.isFinishing());
	}

	@Test
	public void a16_helpPagesFromMainMenu() {
		M m = secondStart(System.currentTimeMillis());
		menu(m).findViewById(R.id.menu_main_8).performClick();
		Intent i = next(m);
		assertEquals("Help", cls(i));
		Help h = Robolectric.buildActivity(Help.class, i).setup().get();
		WebView web = h.findViewById(R.id.webview);
		// The Help page is reached from the main menu's eighth item. The Title and Page labels are
		// checked only after loaded() has reported the page as finished, because Help sets them
		// when a page finishes loading.
		assertEquals("file:///android_asset/m.htm", loaded(h));
		assertEquals(" 概 要", ((TextView) h.findViewById(R.id.Title)).getText().toString());
		assertEquals("操作説明 2 /39", ((TextView) h.findViewById(R.id.Page)).getText().toString());
		h.Up(null);
		assertEquals("file:///android_asset/begin.htm", loaded(h));
		assertEquals(" 操作入門", ((TextView) h.findViewById(R.id.Title)).getText().toString());
		h.Menu(null);
		assertEquals("file:///android_asset/helps.htm", loaded(h));
		h.findViewById(R.id.Botn).performClick();
		assertEquals("file:///android_asset/all.htm", loaded(h));
		int sz = G.hfsz;
		h.LARGE(null);
		// LARGE sets the WebView's default font size to one more than G.hfsz.
		assertEquals(sz + 1, web.getSettings().getDefaultFontSize());
		// A link on the page is not opened in the WebView. It starts the Web screen, with the
		// address in the URL extra.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://maker.example/sys/android.htm");
		Intent w = next(h);
		assertEquals("Web", cls(w));
		assertEquals("https://maker.example/sys/android.htm", w.getStringExtra("URL"));
		h.Close(null);
		assertTrue(h.isFinishing());
	}

	/** The URL last loaded, after the page has finished as the WebView reports it. */
	static String loaded(Help h) {
		WebView web = h.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// Pushing the URL onto the history and calling onPageFinished stands in for a real load.
		// Help depends on both: its labels and its Back handling follow the finished page and the
		// history.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return url;
	}

	// ---- rules and error paths ----

	@Test
	public void everyHelpPageIsThereAndTheBottomButtonsPageHasItsAnchor() throws Exception {
		String toc = Help.getHelpStr("Helps", app.getResources());
		// Pages are numbered from 1 to Help.pgmax, and cNames and hTitles are indexed from 0.
		// Every page's title, except the last one, must appear in the contents page.
		for (int p = 1; p <= Help.pgmax; p++) {
			assertFalse(Help.cNames[p - 1], Help.getHelp(p, app.getResources()).trim().isEmpty());
			assertTrue(Help.hTitles[p - 1], p == Help.pgmax || toc.contains(Help.hTitles[p - 1]));
		}
		// m.htm is read from the project's asset folder by a relative path, so this check depends
		// on the working directory being the module folder.
		String mPage = new String(Files.readAllBytes(new File("src/main/assets/m.htm").toPath()), "UTF-8");
		assertTrue(mPage.contains("name=\"botn\""));
		M m = secondStart(System.currentTimeMillis());
		m.Voice(null);
		Help h = Robolectric.buildActivity(Help.class, next(m)).setup().get();
		assertEquals("file:///android_asset/voice.htm", loaded(h));
		// Down followed by Botn from the voice page must land on all.htm.
		h.Down(null);
		h.Botn(null);
		assertTrue(loaded(h).endsWith("/all.htm"));
	}

	@Test
	public void firstRunGuideRunsOnceThenBackGoesBackInHelp() {
		startM();
		// The first run turns on the guide flag G.welflg.
		assertTrue(G.welflg);
		Help h = Robolectric.buildActivity(Help.class, new Intent().putExtra("HelpName", "Dsp")).setup().get();
		loaded(h);
		// While the guide runs, Help moves on by itself every three seconds: first to helps.htm,
		// then to a Db screen. Back then finishes Help and clears the flag.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("file:///android_asset/helps.htm", loaded(h));
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("Db", cls(next(h)));
		h.onBackPressed();
		assertTrue(h.isFinishing());
		assertFalse(G.welflg);
		Help h2 = Robolectric.buildActivity(Help.class, new Intent().putExtra("HelpName", "Dsp")).setup().get();
		loaded(h2);
		// Without the guide, two finished pages are in the history, so Back steps back a page
		// instead of finishing Help.
		h2.Menu(null);
		loaded(h2);
		h2.onBackPressed();
		assertFalse("Back steps back in the pages", h2.isFinishing());
	}

	@Test
	public void permissionIsAskedBeforeTheViewer() {
		M m = startM();
		tap(m);
		Intent db = next(m);
		// Without the storage permission, a tap asks first with Num 2. A Yes makes M request
		// WRITE_EXTERNAL_STORAGE.
		assertEquals(2, db.getIntExtra("Num", -1));
		answerDb(m, db, true);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(m).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void trialCreatesEnvironmentsOnlyInFirstThreeSlots() {
		M m = startM();
		m.findViewById(R.id.Rb4).performClick();
		// In trial, only slots 0 to 2 can be created. Slot 4 starts nothing and only shows a
		// message.
		assertNull(next(m));
		assertTrue(toast().startsWith("試用中は3環境のみ"));
		assertTrue(((RadioButton) m.findViewById(R.id.Rb1)).isChecked());
		m.findViewById(R.id.Rb0).performClick();
		// Answering No keeps slot 1 in use and its button checked.
		answerDb(m, next(m), false); // No: stays in environment 2
		assertEquals(1, G.Ev);
		assertTrue(((RadioButton) m.findViewById(R.id.Rb1)).isChecked());
	}

	@Test
	public void exitFromAnotherScreenSavesSettings() {
		secondStart(System.currentTimeMillis());
		Db other = Robolectric.buildActivity(Db.class, new Intent().putExtra("Mesg", "")).setup().get();
		G.EvNm = "外から";
		// M is made with new and never launched. exit_proc finishes the activity it is given, and
		// writes G.EvNm into slot 0's preferences.
		new M().exit_proc(other);
		assertTrue(other.isFinishing());
		assertEquals("外から", env(0).getString("EvNm", ""));
	}

	@Test
	public void firstRunRowFormatsHaveTheirTemplateTexts() {
		startM();
		// After a first run, each of the G.rsetC row formats holds the text of its default
		// template.
		for (int i = 0; i < G.rsetC; i++)
			assertEquals(G.scpDfT[i], G.rsetT[i]);
	}
}
