/*
 * Tests the settings screens Env, EnvSize, Col, Font, Bill and Auto, each started the way its
 * caller starts it: from M's menu dialog, from Dsp's menu, or by building Env with a calling
 * activity set. setUp launches M, resets the G fields the screens read (encodings 0, single
 * document), writes doc/a.txt in Shift-JIS with CRLF and puts the same two lines into M.tbf. Most
 * tests build the child screen from the captured intent, act on it, and then hand its result code
 * and intent to the parent with receiveResult, as the framework would. The helpers mainMenu,
 * start, env, yes, mesg, font and set are shared by the tests. Font files are copies of a TrueType
 * file on the host.
 */
package co.jp.dorrolix.ved;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs A17–A29: Env, EnvSize, Col, Font, Bill, Auto, each from where the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Must exist on the host; font() copies it so that Font finds real font files.
	 */
	static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
	M m;
	/**
	 * ext is the external storage root; doc is the folder of the document the tests load.
	 */
	File ext, doc;

	@Before
	public void setUp() throws Exception {
		ext = Environment.getExternalStorageDirectory();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		m = StartJobsTest.launch().get();
		G.opCnt = 1; // the view screen has been opened before: the menu is usable
		G.v = 0;
		G.Dtx = false;
		G.encr = G.encw = G.fenc = 0;
		doc = new File(ext, "doc");
		doc.mkdirs();
		G.path[0] = doc.getPath();
		G.fn[0] = "a.txt";
		M.tbf(new StringBuffer("一行目\n二行目\n\u001a"));
		Files.write(new File(doc, "a.txt").toPath(), "一行目\r\n二行目\r\n".getBytes("Shift-JIS"));
	}

	/** Opens M's menu and clicks one of its items; returns what the item started. */
	ShadowActivity.IntentForResult mainMenu(int id) {
		// The Menu button opens a dialog; the click goes to the newest dialog's item, and the
		// return value is null when the item started nothing for a result.
		m.findViewById(R.id.Menu).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
		return Shadows.shadowOf(m).getNextStartedActivityForResult();
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String mesg(Activity a) {
		// Consumes started intents until one whose class ends in ".Db" and returns its Mesg; any
		// intents skipped on the way are lost to later reads.
		Intent i;
		do i = Shadows.shadowOf(a).getNextStartedActivity();
		while (i != null && !i.getComponent().getClassName().endsWith(".Db"));
		assertNotNull("no message", i);
		return i.getStringExtra("Mesg");
	}

	File font(String name, long time) throws Exception {
		// The modification time passed in sets where the file falls in Font's list, which shows
		// the newest first.
		File f = new File(ext, "fonts/" + name);
		f.getParentFile().mkdirs();
		Files.copy(new File(FONT).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		f.setLastModified(time);
		return f;
	}

	// A17: base settings from M's menu
	@Test
	public void envBaseFromMainMenu() {
		ShadowActivity.IntentForResult r = mainMenu(R.id.menu_main_6);
		// The request code is checked because the caller tells Env's result apart from others by
		// it.
		assertEquals(R.integer.ENV_REQUEST, r.requestCode);
		Env e = start(Env.class, r.intent);
		CheckBox ved = e.findViewById(R.id.Ved);
		ved.setChecked(!G.ved);
		// want is taken before OK because G.ved changes only when Env stores its fields.
		boolean want = !G.ved;
		((RadioButton) e.findViewById(R.id.Brd12)).setChecked(true);
		((EditText) e.findViewById(R.id.Crcyc)).setText("3");
		e.OK(null);
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(e).getResultCode());
		assertEquals(want, G.ved);
		// Brd12 is stored as encoding 2, and crcyc as 3.
		assertEquals(2, G.encr);
		assertEquals(3, G.crCyc);
	}

	/** Starts Env as its caller does, with Cls named as the calling screen. */
	static Env env(int prcNo, Class<?> cls) {
		// The calling activity is set on the controller's activity before setup(), because Env
		// reads it during creation and shows tabs by caller.
		Intent i = new Intent().setClassName(G.pack, G.pack + ".Env").putExtra("PrcNo", prcNo);
		ActivityController<Env> c = Robolectric.buildActivity(Env.class, i);
		Shadows.shadowOf(c.get()).setCallingActivity(new ComponentName(G.pack, cls.getName()));
		return c.setup().get();
	}

	/** Answers the yes/no dialog that a screen opened, with [Yes], and hands its result back. */
	static void yes(Activity a) {
		// Takes the next activity started for a result, runs that Db, presses Yes and hands its
		// result to the screen that asked.
		ShadowActivity.IntentForResult r = Shadows.shadowOf(a).getNextStartedActivityForResult();
		Db db = start(Db.class, r.intent);
		db.Yes(null);
		Shadows.shadowOf(a).receiveResult(r.intent, Shadows.shadowOf(db).getResultCode(), Shadows.shadowOf(db).getResultIntent());
	}

	// A18: view settings from the view screen's menu; the text is shown from the document
	@Test
	public void envViewFromDspMenu() {
		// A touch at (200, 600) on M starts Dsp for a result.
		m.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 600, 0));
		ShadowActivity.IntentForResult r = Shadows.shadowOf(m).getNextStartedActivityForResult();
		assertEquals(G.pack + ".Dsp", r.intent.getComponent().getClassName());
		Dsp d = start(Dsp.class, r.intent);
		d.Menu(null);
		// Dsp's menu item menu_dsp_7 starts Env with PrcNo 1, and Env is built with Dsp as its
		// caller.
		ShadowDialog.getLatestDialog().findViewById(R.id.menu_dsp_7).performClick();
		r = Shadows.shadowOf(d).getNextStartedActivityForResult();
		assertEquals(1, r.intent.getIntExtra("PrcNo", -1));
		ActivityController<Env> c = Robolectric.buildActivity(Env.class, r.intent);
		Shadows.shadowOf(c.get()).setCallingActivity(new ComponentName(d, Dsp.class));
		Env e = c.setup().get();
		((RadioButton) e.findViewById(R.id.Vrd01)).setChecked(true);
		((RadioButton) e.findViewById(R.id.Vrd21)).setChecked(true);
		((CheckBox) e.findViewById(R.id.Lfm)).setChecked(true);
		e.SbCall(e.findViewById(R.id.Num3)); // right margin: 30..120
		// Num3's range starts at 30, so progress 50 gives 30 + 50 = 80 in G.hmg.
		e.onProgressChanged(e.findViewById(R.id.Sb), 50, true);
		e.OK(null);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(e).getResultCode());
		assertEquals(1, G.grid);
		assertTrue(G.ruby && G.rbErs && G.lfm);
		assertEquals(80, G.hmg);
		Shadows.shadowOf(d).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
		// Dsp takes Env's OK without finishing.
		assertFalse(d.isFinishing());
	}

	// The read encoding chosen in Env reloads the document in the view screen (notes g1 C12)
	@Test
	public void encodingChangeReloadsText() {
		m.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 600, 0));
		ShadowActivity.IntentForResult r = Shadows.shadowOf(m).getNextStartedActivityForResult();
		Dsp d = start(Dsp.class, r.intent);
		// Dsp first shows the buffer loaded in setUp.
		assertTrue(M.tbf().toString(), M.tbf().toString().startsWith("一行目"));
		// dspProc(1) starts Env for a result.
		d.dspProc(1);
		r = Shadows.shadowOf(d).getNextStartedActivityForResult();
		Env e = start(Env.class, r.intent);
		e.Base(e.findViewById(R.id.Bt0));
		((RadioButton) e.findViewById(R.id.Brd12)).setChecked(true); // UTF-8
		e.OK(null);
		// When Env's result is handed back, Dsp reads a.txt again; the Shift-JIS bytes read as
		// UTF-8 no longer begin with 一行目.
		Shadows.shadowOf(d).receiveResult(r.intent, Shadows.shadowOf(e).getResultCode(), new Intent());
		assertFalse(M.tbf().toString(), M.tbf().toString().startsWith("一行目"));
	}

	// A19: edit settings from the editor's menu; the base tab is refused there
	@Test
	public void envEditFromEditor() {
		// With Edit as the caller, pressing the base tab leaves its page Sc0 hidden.
		Env e = env(2, Edit.class);
		e.Base(e.findViewById(R.id.Bt0));
		assertEquals(View.GONE, e.findViewById(R.id.Sc0).getVisibility());
		e.SbCall(e.findViewById(R.id.Enm0)); // character spacing 10..50
		// The spacing range starts at 10, so progress 5 gives 10 + 5 = 15 in G.ecsp.
		e.onProgressChanged(e.findViewById(R.id.eSb), 5, true);
		((RadioButton) e.findViewById(R.id.Erd02)).setChecked(true);
		((CheckBox) e.findViewById(R.id.chkBox3)).setChecked(true);
		e.OK(null);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(e).getResultCode());
		assertEquals(15, G.ecsp);
		assertEquals(2, G.egrd);
		assertTrue(G.erev);
	}

	// A20: font sizes from the paste screen's [Aux]
	@Test
	public void envSizeSetsSizes() {
		EnvSize s = start(EnvSize.class, new Intent().setClassName(G.pack, G.pack + ".EnvSize"));
		((SeekBar) s.findViewById(R.id.Sb0)).setProgress(25);
		((SeekBar) s.findViewById(R.id.Sb1)).setProgress(45);
		((SeekBar) s.findViewById(R.id.Sb2)).setProgress(5);
		assertEquals("40", ((TextView) s.findViewById(R.id.Num0)).getText().toString());
		s.OK(null);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(s).getResultCode());
		assertEquals(40, G.fsz[0]);
		assertEquals(60, G.efsz);
		assertEquals(20, G.hfsz);
	}

	// A21: colours from Env [表示色]; Col's OK closes Env with OK
	@Test
	public void colFromEnv() {
		Env e = env(0, M.class);
		// Col starts Col for a result with COL_REQUEST.
		e.Col(null);
		ShadowActivity.IntentForResult r = Shadows.shadowOf(e).getNextStartedActivityForResult();
		assertEquals(R.integer.COL_REQUEST, r.requestCode);
		Col c = start(Col.class, r.intent);
		c.findViewById(R.id.rd1).performClick(); // background
		((SeekBar) c.findViewById(R.id.Sb0)).setProgress(0x10);
		((SeekBar) c.findViewById(R.id.Sb1)).setProgress(0x20);
		((SeekBar) c.findViewById(R.id.Sb2)).setProgress(0x30);
		c.OK(null);
		assertEquals(0xff102030, G.clbk);
		// Handing Col's OK back makes Env finish with OK as well.
		Shadows.shadowOf(e).receiveResult(r.intent, Shadows.shadowOf(c).getResultCode(), Shadows.shadowOf(c).getResultIntent());
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(e).getResultCode());
	}

	// A22: choose a font from Env [フォント]; Env tells it is set
	@Test
	public void fontChosenFromEnv() throws Exception {
		File f = font("b.ttf", 1000000);
		// With G.font empty, the only file b.ttf is in rb0, and Font's title shows environment
		// G.Ev + 1 and page 1 of 15.
		G.font = "";
		Env e = env(0, M.class);
		e.Font(null);
		ShadowActivity.IntentForResult r = Shadows.shadowOf(e).getNextStartedActivityForResult();
		Font ft = start(Font.class, r.intent);
		assertEquals("環境" + (G.Ev + 1) + " 書体(ﾌｫﾝﾄ) 1/15", ((TextView) ft.findViewById(R.id.Str)).getText().toString());
		ft.findViewById(R.id.rb0).performClick();
		ft.OK(null);
		// The stored path may hold a doubled slash, so it is compared after collapsing "//"; the
		// choice also goes to G.fonts[G.Ev] and loads G.typf.
		assertEquals(f.getPath(), G.font.replace("//", "/"));
		assertEquals(G.font, G.fonts[G.Ev]);
		assertNotNull(G.typf);
		// Font's result handed back makes Env show a Db saying the font is set.
		Shadows.shadowOf(e).receiveResult(r.intent, Shadows.shadowOf(ft).getResultCode(), Shadows.shadowOf(ft).getResultIntent());
		assertTrue(mesg(e).startsWith("フォントを設定しました。"));
	}

	// A23: preview a font on the document and rename its file
	@Test
	public void fontPreviewAndRename() throws Exception {
		font("b.ttf", 1000000);
		Font ft = start(Font.class, new Intent().setClassName(G.pack, G.pack + ".Font"));
		ft.findViewById(R.id.rb0).performClick();
		// Pview shows the loaded document's text in the chosen font.
		ft.Pview(null);
		ShadowActivity.IntentForResult r = Shadows.shadowOf(ft).getNextStartedActivityForResult();
		assertEquals(G.pack + ".Pview", r.intent.getComponent().getClassName());
		Pview p = start(Pview.class, r.intent);
		assertTrue(((TextView) p.findViewById(R.id.Text)).getText().toString().startsWith("一行目"));
		// Chg is pressed before and after the new name is typed; the file is renamed on disk.
		p.Chg(null);
		((EditText) p.findViewById(R.id.Name)).setText("c.ttf");
		p.Chg(null);
		p.Close(null);
		// After Pview's result is handed back, Font lists the new name in rb0 and keeps it
		// checked.
		Shadows.shadowOf(ft).receiveResult(r.intent, Shadows.shadowOf(p).getResultCode(), Shadows.shadowOf(p).getResultIntent());
		assertTrue(new File(ext, "fonts/c.ttf").exists());
		assertFalse(new File(ext, "fonts/b.ttf").exists());
		RadioButton rb0 = ft.findViewById(R.id.rb0);
		assertTrue(rb0.getText().toString().contains("c.ttf"));
		assertTrue(rb0.isChecked());
	}

	// A24: delete a font file after yes
	@Test
	public void fontDelete() throws Exception {
		File f = font("b.ttf", 1000000);
		ShadowActivity.IntentForResult r = mainMenu(R.id.menu_main_5_6);
		Font ft = start(Font.class, r.intent);
		ft.findViewById(R.id.rb0).performClick();
		// Del asks through a Db; after Yes the file is deleted and rb0 is disabled, since no font
		// is left.
		ft.Del(null);
		yes(ft);
		assertFalse(f.exists());
		assertFalse(ft.findViewById(R.id.rb0).isEnabled());
	}

	// A25: the purchase from M's [制限解除Key購入]: no store here, so it stays unpaid
	@Test
	public void billStaysUnpaid() {
		assertFalse(G.free);
		// With no billing store, the click leaves G.free false, writes no key file under G.keypath
		// and keeps the button visible.
		m.findViewById(R.id.Bill).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(G.free);
		String[] keys = new File(G.keypath).list();
		assertTrue(keys == null || keys.length == 0);
		assertEquals(View.VISIBLE, m.findViewById(R.id.Bill).getVisibility());
	}

	// A26: autosave settings from M's menu
	@Test
	public void autoSettingsFromMainMenu() {
		ShadowActivity.IntentForResult r = mainMenu(R.id.menu_main_4);
		Auto a = start(Auto.class, r.intent);
		set(a, 5, 2, 4, false, true);
		a.OK(null);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
		assertTrue(G.asmin_ck && !G.aschr_ck);
		assertEquals(2, G.asmin);
		assertEquals(4, G.asrec);
		assertNotNull(Auto.cdt);
	}

	/**
	 * Boxes are clicked only when their state differs, through performClick so that their
	 * listeners run, and then the three numbers are typed.
	 */
	static void set(Auto a, int chr, int min, int rec, boolean chrOn, boolean minOn) {
		CheckBox c = a.findViewById(R.id.Chr_cb), n = a.findViewById(R.id.Min_cb);
		if (c.isChecked() != chrOn) c.performClick();
		if (n.isChecked() != minOn) n.performClick();
		((EditText) a.findViewById(R.id.Chr)).setText("" + chr);
		((EditText) a.findViewById(R.id.Min)).setText("" + min);
		((EditText) a.findViewById(R.id.Rec)).setText("" + rec);
	}

	// A27: the timer saves 自動保存NN_<name> beside the document, cycling generations
	@Test
	public void autoSaveByTimer() throws Exception {
		// Clears autosave files left in doc so that numbering starts at 01.
		for (File f : doc.listFiles()) if (f.getName().startsWith("自動保存")) f.delete();
		Auto a = start(Auto.class, new Intent().setClassName(G.pack, G.pack + ".Auto"));
		set(a, 5, 1, 2, false, true);
		a.OK(null);
		// Advancing the main looper 61 s passes the 1-minute interval, so the timer writes
		// 自動保存01_a.txt from the buffer as Shift-JIS with CRLF.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		File f1 = new File(doc, "自動保存01_a.txt");
		assertTrue(f1.exists());
		assertEquals("一行目\r\n二行目\r\n", new String(Files.readAllBytes(f1.toPath()), "Shift-JIS"));
		// With 01 aged by 100 s, the next tick writes generation 02.
		f1.setLastModified(System.currentTimeMillis() - 100000);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		File f2 = new File(doc, "自動保存02_a.txt");
		assertTrue(f2.exists());
		f1.delete();
		// With only 2 generations, the tick after 02 writes 01 again, so the deleted file
		// reappears.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(f1.exists()); // after 02 of 2 generations comes 01 again
		// Cancels the timer so that it does not go on after the test.
		Auto.cdtCancel();
	}

	// Auto's stop holds the timer and continue starts it again
	@Test
	public void autoStopAndContinue() {
		Auto a = start(Auto.class, new Intent().setClassName(G.pack, G.pack + ".Auto"));
		set(a, 5, 1, 2, false, true);
		// After start, the stop button toggles between holding and continuing the timer, and its
		// label switches from "stop" to "continue" and back.
		a.findViewById(R.id.start).performClick();
		Button stop = a.findViewById(R.id.stop);
		stop.performClick();
		assertEquals("continue", stop.getText().toString());
		stop.performClick();
		assertEquals("stop", stop.getText().toString());
		Auto.cdtCancel();
	}

	// A28: Auto [Exec] saves once and tells the result
	@Test
	public void autoExecFromEnv() {
		Env e = env(0, M.class);
		// Env's Auto starts Auto without asking for a result.
		e.Auto(null);
		Intent i = Shadows.shadowOf(e).getNextStartedActivity();
		Auto a = start(Auto.class, i);
		// Exec saves at once as generation 01 and reports the saved name in a Db.
		a.Exec(null);
		assertTrue(new File(doc, "自動保存01_a.txt").exists());
		assertTrue(mesg(a).startsWith("自動保存01_a.txt\nを保存しました。"));
	}

	// A29: Auto [Check] lists the document folder newest first
	@Test
	public void autoCheckListsFolder() throws Exception {
		Auto a = start(Auto.class, new Intent().setClassName(G.pack, G.pack + ".Auto"));
		// a.txt is aged by 100 s so that the autosave written next is the newest file in doc.
		new File(doc, "a.txt").setLastModified(System.currentTimeMillis() - 100000);
		a.Exec(null);
		a.Check(null);
		Intent i = Shadows.shadowOf(a).getNextStartedActivity();
		while (i != null && !i.getComponent().getClassName().endsWith(".Fvef")) i = Shadows.shadowOf(a).getNextStartedActivity();
		Fvef v = start(Fvef.class, i);
		android.widget.ListView l = v.findViewById(R.id.listV);
		// The folder then holds a.txt and its autosave, with the autosave listed first.
		assertEquals(2, l.getAdapter().getCount());
		assertEquals("自動保存01_a.txt", ((Fvef.AppData) l.getAdapter().getItem(0)).getFname());
	}

	// Env base tab: the cursor blink cycle must be 1..8 s, else the screen stays open
	@Test
	public void envRejectsBlinkCycle() {
		G.crCyc = 2;
		// The cycle must be 1..8, so "9" is refused; Env stays open and G.crCyc keeps 2.
		Env e = env(0, M.class);
		((EditText) e.findViewById(R.id.Crcyc)).setText("9");
		e.OK(null);
		assertFalse(e.isFinishing());
		assertEquals(2, G.crCyc);
		((EditText) e.findViewById(R.id.Crcyc)).setText(""); // field cleared
		e.OK(null);
		assertFalse(e.isFinishing());
		assertEquals(2, G.crCyc);
	}

	// Font rules: in trial only the first 5 (newest) fonts can be chosen; OK with none ticked
	// clears the font, and Env says so
	@Test
	public void fontTrialLimitAndClear() throws Exception {
		// Times of 1000000 + i × 10000 ms make f5 the newest and f0 the oldest, so f0 sits in the
		// sixth button rb5.
		for (int i = 0; i < 6; i++) font("f" + i + ".ttf", 1000000 + i * 10000);
		G.font = "";
		Env e = env(0, M.class);
		e.Font(null);
		ShadowActivity.IntentForResult r = Shadows.shadowOf(e).getNextStartedActivityForResult();
		Font ft = start(Font.class, r.intent);
		RadioButton rb5 = ft.findViewById(R.id.rb5);
		assertTrue(rb5.getText().toString().contains("f0.ttf"));
		rb5.performClick();
		// In trial, picking the sixth font is refused with a Db, Font stays open and G.font stays
		// empty.
		ft.OK(null);
		assertFalse(ft.isFinishing());
		assertTrue(mesg(ft).startsWith("試用中は先頭の5書体"));
		assertEquals("", G.font);
		rb5.setChecked(false);
		ft.OK(null);
		// OK with nothing ticked returns result code 1, which Env reports as the font being
		// cleared.
		assertEquals(1, Shadows.shadowOf(ft).getResultCode());
		Shadows.shadowOf(e).receiveResult(r.intent, 1, Shadows.shadowOf(ft).getResultIntent());
		assertTrue(mesg(e).startsWith("設定したフォントをクリアしました。"));
	}

	// Bill: answers other than a completed purchase save no key: a cancel, and a purchase that
	// is still pending (paid later, e.g. at a shop)
	@Test
	public void billUnpaidAnswersSaveNoKey() throws Exception {
		// Bill is started once from M before a Bill is made directly to receive purchase updates.
		m.Bill(m.findViewById(R.id.Bill));
		Bill b = new Bill();
		// A USER_CANCELED answer with a null list must save no key.
		b.onPurchasesUpdated(BillingResult.newBuilder()
				.setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
		// purchaseState 4 in the purchase JSON reads as PENDING, as asserted; an OK answer
		// carrying only that purchase saves no key and leaves G.free false.
		Purchase p = new Purchase(
				"{\"productId\":\"phase.gensaku.key\",\"purchaseState\":4,\"purchaseToken\":\"t\"}", "s");
		assertEquals(Purchase.PurchaseState.PENDING, p.getPurchaseState());
		b.onPurchasesUpdated(BillingResult.newBuilder()
				.setResponseCode(BillingResponseCode.OK).build(),
				Collections.singletonList(p));
		String[] keys = new File(G.keypath).list();
		assertTrue(keys == null || keys.length == 0);
		assertFalse(G.free);
	}

	// Auto: empty or non-positive numbers are refused and nothing is stored
	@Test
	public void autoRejectsBadNumbers() {
		G.asmin = 3;
		Auto a = start(Auto.class, new Intent().setClassName(G.pack, G.pack + ".Auto"));
		set(a, 5, 0, 2, false, true);
		a.OK(null);
		assertFalse(a.isFinishing());
		assertEquals("入力数値が不正です。", mesg(a));
		assertEquals(3, G.asmin);
		((EditText) a.findViewById(R.id.Rec)).setText("");
		a.OK(null);
		assertTrue(mesg(a).startsWith("文字数・時間・履歴数へ"));
	}

	// Auto in two-document mode saves both documents
	@Test
	public void autoSavesBothDocuments() throws Exception {
		// In two-document mode, the second document b.txt sits in the same folder with its own
		// buffer, so Exec writes 自動保存01_ for both names.
		G.Dtx = true;
		G.path[1] = doc.getPath();
		G.fn[1] = "b.txt";
		G.tbf[1] = new StringBuffer("二つ目\n\u001a");
		Auto a = start(Auto.class, new Intent().setClassName(G.pack, G.pack + ".Auto"));
		a.Exec(null);
		assertTrue(new File(doc, "自動保存01_a.txt").exists());
		assertTrue(new File(doc, "自動保存01_b.txt").exists());
	}
}
