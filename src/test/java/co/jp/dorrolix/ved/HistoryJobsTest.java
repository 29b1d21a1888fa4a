package co.jp.dorrolix.ved;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** History and favourites (Log/Fav), file search (Fsear), mail (Send), what other apps hand in (Ass, Dwl). */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
	/**
	 * The launcher built by start; search and the mail test open its menu.
	 */
	M m;

	/** Launcher M, storage granted, a tap opens Dsp on the sample novel (history: 脚本, 小説). */
	Dsp start() {
		G.welflg = false; // statics live on between tests: reload the settings of this test's fresh storage
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		m = StartJobsTest.launch().get();
		// Dsp is found through last, which drains the application's list of started activities
		// rather than M's own.
		m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		return screen(Dsp.class, last(Dsp.class));
	}

	/** The last started screen of class c (the list of started screens is the application's). */
	static Intent last(Class<?> c) {
		// Drains every started intent and keeps the last one whose component is c; others are
		// dropped too, so a later call sees only what starts after this one. Returns null if
		// nothing matched.
		Intent it, r = null;
		while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (it.getComponent() != null && it.getComponent().getClassName().equals(c.getName())) r = it;
		return r;
	}


	static <T extends Activity> T screen(Class<T> c, Intent it) {
		// Checks that the intent targets c before building it, so a wrong next screen fails here.
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static void call(Activity a, String handler) throws Exception {
		// Handlers take a View and are invoked with null; idling the main looper then runs any
		// work they posted.
		a.getClass().getMethod(handler, View.class).invoke(a, (Object) null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the callee's result back to the caller for the request it was started with. */
	static void back(Activity caller, Intent req, Activity callee) {
		// The request intent tells the caller which startActivityForResult the result answers.
		shadowOf(caller).receiveResult(req, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Starts the screen that caller started last, presses button, and returns its result to caller. */
	static Intent answer(Activity caller, Class<? extends Activity> c, String button) throws Exception {
		// last(c) consumes every started intent up to and including c's last one.
		Intent req = last(c);
		Activity a = screen(c, req);
		call(a, button);
		back(caller, req, a);
		return req;
	}

	static void menu(Activity a, int id) {
		// Looks the id up in the latest dialog, the menu the caller has just shown.
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
	}

	static View row(Activity a, int pos) {
		ListView lv = a.findViewById(R.id.listV);
		return lv.getAdapter().getView(pos, null, lv);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	Log log(Dsp d) {
		// Menu(null) shows the Dsp menu, whose item menu_dsp_1_1 starts Log.
		d.Menu(null);
		menu(d, R.id.menu_dsp_1_1);
		return screen(Log.class, last(Log.class));
	}

	@Test
	public void d16_openFromHistory() throws Exception {
		Dsp d = start();
		Log lg = log(d);
		// Two history entries out of 300 places.
		assertEquals("閲覧･編集履歴 2/300", text(lg, R.id.Inf));
		// Tapping LTP on row 1 starts Fav for that entry; Prv's message names the file, and Pview
		// is started on its path.
		row(lg, 1).findViewById(R.id.LTP).performClick();
		assertTrue(answer(lg, Fav.class, "Prv").getStringExtra("Mesg").contains("脚本ｻﾝﾌﾟﾙ.txt"));
		assertTrue(last(Pview.class).getStringExtra("Path").endsWith("原稿作文/脚本ｻﾝﾌﾟﾙ.txt"));
		row(lg, 1).findViewById(R.id.LTP).performClick();
		// Open makes Log finish with FileName0; passing that result to Dsp opens the file, which
		// becomes G.fn[0] and the newest history entry.
		answer(lg, Fav.class, "Open");
		Intent res = shadowOf(lg).getResultIntent();
		assertEquals("脚本ｻﾝﾌﾟﾙ.txt", res.getStringExtra("FileName0"));
		back(d, lg.getIntent(), lg);
		assertEquals("脚本ｻﾝﾌﾟﾙ.txt", G.fn[0]);
		assertEquals("脚本ｻﾝﾌﾟﾙ.txt", G.Lfn[G.Lcnt - 1]);
	}

	static void click(Activity a, int pos, boolean tick) {
		View r = row(a, pos);
		// tick picks the row's checkbox LCK; otherwise the row's tap area LTP is clicked.
		r.findViewById(tick ? R.id.LCK : R.id.LTP).performClick();
	}

	static String toast() {
		return M.CtText.getText().toString();
	}

	@Test
	public void d17_favourites() throws Exception {
		Log lg = log(start());
		click(lg, 1, false);
		// Fv adds the entry to the favourites and reports it.
		answer(lg, Fav.class, "Fv");
		assertTrue(toast().contains("脚本ｻﾝﾌﾟﾙ.txt\nを愛読書に登録しました。"));
		// Chg switches Log to the favourites: 1 of 200.
		call(lg, "Chg");
		assertEquals("愛読書 1/200", text(lg, R.id.Inf));
		click(lg, 0, false);
		// Opening from the favourites marks the Fav request with the Fav extra.
		assertTrue(answer(lg, Fav.class, "Open").getBooleanExtra("Fav", false));
		assertEquals("脚本ｻﾝﾌﾟﾙ.txt", shadowOf(lg).getResultIntent().getStringExtra("FileName0"));
	}

	@Test
	public void favouritesFullDropTheOldest() throws Exception {
		Log lg = log(start());
		// Fills all 200 favourite slots by hand.
		for (int i = 0; i < 200; i++) {
			G.Fvpath[i] = G.gsFold; G.Fvfn[i] = "f" + i + ".txt"; G.Fvdate[i] = ""; G.Fvinf[i] = "";
		}
		G.Fvcnt = 200;
		// One more drops slot 0: f1.txt moves to 0 and the new file takes 199, so the count stays
		// 200.
		click(lg, 1, false);
		answer(lg, Fav.class, "Fv");
		assertEquals(200, G.Fvcnt);
		assertEquals("f1.txt", G.Fvfn[0]);
		assertEquals("脚本ｻﾝﾌﾟﾙ.txt", G.Fvfn[199]);
	}

	@Test
	public void d18_deleteTickedAndMissing() throws Exception {
		Dsp d = start();
		Log lg = log(d);
		click(lg, 0, true);
		assertTrue(row(lg, 0).findViewById(R.id.LTP).performLongClick()); // that one entry goes, its tick with it
		// Yes confirms the one removal; Clr with no tick then only shows a message, and one entry
		// is left.
		answer(lg, Db.class, "Yes");
		call(lg, "Clr");
		assertEquals("削除項目を選択してください。", toast());
		assertEquals(1, G.Lcnt);
		call(lg, "Close");
		lg = log(d);
		call(lg, "Clr"); // registers the open document again
		click(lg, 0, true);
		// With a tick the Clr button reads 選択を削除.
		assertEquals("選択を削除", text(lg, R.id.Clr));
		call(lg, "Clr");
		answer(lg, Db.class, "Yes");
		assertEquals(1, G.Lcnt);
		assertEquals("1ヶを削除しました。", toast());
		// With the file gone, a tap reports that it no longer exists; Yes then drops the entry,
		// leaving none.
		assertTrue(new File(G.gsFold, "脚本ｻﾝﾌﾟﾙ.txt").delete());
		click(lg, 0, false);
		assertTrue(answer(lg, Db.class, "Yes").getStringExtra("Mesg").contains("は存在しません。"));
		assertEquals(0, G.Lcnt);
	}

	@Test
	public void d19_registerOpenDocument() throws Exception {
		Dsp d = start();
		Log lg = log(d);
		assertTrue(row(lg, 0).findViewById(R.id.LTP).performLongClick());
		// Yes removes entry 0, so the sample script is the only entry and the newest.
		answer(lg, Db.class, "Yes");
		assertEquals("脚本ｻﾝﾌﾟﾙ.txt", G.Lfn[G.Lcnt - 1]);
		call(lg, "Close");
		lg = log(d);
		// Reopening Log reports the open document as unregistered, and Clr becomes 履歴登録.
		assertTrue(toast().contains("は未登録です。"));
		assertEquals("履歴登録", text(lg, R.id.Clr));
		call(lg, "Chg"); // favourites shown while registering
		// Clr registers it even with the favourites shown, adds 小説 back as newest, and leaves Log
		// on the history with favFlg false.
		call(lg, "Clr");
		assertEquals("小説ｻﾝﾌﾟﾙ.txt", G.Lfn[G.Lcnt - 1]);
		assertEquals("閲覧･編集履歴 2/300", text(lg, R.id.Inf));
		assertFalse(Log.favFlg);
	}

	@Test
	public void d20_backupAndRestore() throws Exception {
		Dsp d = start();
		Log lg = log(d);
		click(lg, 0, true);
		// Deleting a ticked entry writes the JSON backup beside the documents, naming the file
		// still in the history.
		call(lg, "Clr");
		answer(lg, Db.class, "Yes");
		File bk = new File(G.gsFold, "原稿作文編集履歴保存（削除注意）.json");
		assertTrue(new String(java.nio.file.Files.readAllBytes(bk.toPath()), "UTF-8").contains("脚本ｻﾝﾌﾟﾙ.txt"));
		G.Lcnt = 0; // history lost, as after a new install; the backup file stays
		lg = log(d);
		// With the history empty, opening Log offers the backup; Yes restores its one entry.
		assertTrue(answer(lg, Db.class, "Yes").getStringExtra("Mesg").contains("1個の履歴が復元用に保存されています。"));
		assertEquals(1, G.Lcnt);
		assertEquals("閲覧･編集履歴 1/300", text(lg, R.id.Inf));
	}

	Fsear search(String what) throws Exception {
		start();
		m.Menu(null);
		menu(m, R.id.menu_main_3_5);
		Fsear f = screen(Fsear.class, last(Fsear.class));
		((TextView) f.findViewById(R.id.Name)).setText(what);
		// Set opens the option panel; Rb0 and Rb3 leave G.FsScp and G.FsObj at 0, as d21 checks.
		call(f, "Set");
		f.findViewById(R.id.Rb0).performClick(); // main storage
		f.findViewById(R.id.Rb3).performClick(); // files
		call(f, "Close"); // closes the panel only
		call(f, "OK");
		// The search finishes through the main looper; the title gains 部分一致 when the results
		// arrive.
		await(() -> text(f, R.id.Titl).contains("部分一致"));
		return f;
	}

	static void await(java.util.function.BooleanSupplier c) throws Exception {
		// Polls up to 200 times, 50 ms apart, about 10 seconds, idling the main looper each time;
		// fails if the condition is still false.
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	@Test
	public void d21_searchFileNames() throws Exception {
		Fsear f = search("ｻﾝﾌﾟﾙ.txt");
		// Both sample files match the partial name.
		assertEquals("\"ｻﾝﾌﾟﾙ.txt\" 部分一致：2 ﾌｧｲﾙ", text(f, R.id.Titl));
		assertEquals(0, G.FsScp);
		assertEquals(0, G.FsObj);
		call(f, "Sort");
		// Sort option 2 is name descending, so 脚本 comes before 小説 and the label matches
		// G.sname[1].
		f.findViewById(R.id.menu_sort_2).performClick(); // name, descending
		assertEquals(G.sname[1], text(f, R.id.Sort).trim());
		TextView name = row(f, 0).findViewById(R.id.Name);
		assertEquals("脚本ｻﾝﾌﾟﾙ.txt", name.getText().toString());
		assertTrue(((TextView) row(f, 0).findViewById(R.id.Inf)).getText().toString().contains("B"));
	}

	@Test
	public void d22_openHit() throws Exception {
		Fsear f = search("小説ｻﾝﾌﾟﾙ.txt");
		// A tap previews the hit in Pview; a long tap starts Fsel2Pane with Fmg true and sets
		// G.mngPt[G.mngAc] to the hit's folder.
		row(f, 0).findViewById(R.id.LTP).performClick();
		assertEquals(G.gsFold + "/小説ｻﾝﾌﾟﾙ.txt", screen(Pview.class, last(Pview.class)).getIntent().getStringExtra("Path"));
		row(f, 0).findViewById(R.id.LTP).performLongClick();
		Intent fm = last(Fsel2Pane.class);
		assertTrue(fm.getBooleanExtra("Fmg", false));
		assertEquals(G.gsFold, G.mngPt[G.mngAc]);
	}

	@Test
	public void d23_rerunFromSearchHistory() throws Exception {
		Fsear f = search("脚本");
		((TextView) f.findViewById(R.id.Name)).setText("");
		call(f, "Log");
		Intent req = last(CmLog.class);
		// Mode 1 opens CmLog on the search history.
		assertEquals(1, req.getIntExtra("Mode", -1));
		CmLog cl = screen(CmLog.class, req);
		row(cl, 0).findViewById(R.id.LTP).performClick();
		// Picking the entry fills in the name and runs the search again.
		back(f, req, cl);
		assertEquals("脚本", text(f, R.id.Name));
		assertEquals(0, G.Fscnt); // the rerun search is under way; it is counted when it ends
		await(() -> G.Fscnt == 1);
		assertEquals("\"脚本\" 部分一致：2 ﾌｧｲﾙ", text(f, R.id.Titl));
		((TextView) f.findViewById(R.id.Name)).setText("小説");
		call(f, "OK");
		// A second search makes two history entries.
		await(() -> G.Fscnt == 2);
		call(f, "Log");
		cl = screen(CmLog.class, last(CmLog.class));
		click(cl, 0, true);
		assertTrue(row(cl, 0).findViewById(R.id.LTP).performLongClick()); // that one entry goes, its tick with it
		// After the long tap and Yes one entry is left; Clear with no tick only shows the message.
		answer(cl, Db.class, "Yes");
		call(cl, "Clear");
		assertEquals("削除項目を選択してください。", toast());
		assertEquals(1, G.Fscnt);
	}

	@Test
	public void d27_mailDocument() throws Exception {
		start();
		m.Menu(null);
		// menu_main_5 starts Send for the open document.
		menu(m, R.id.menu_main_5);
		Send s = screen(Send.class, last(Send.class));
		((TextView) s.findViewById(R.id.Adrs)).setText("writer@example.com");
		call(s, "SendB");
		// SendB starts ACTION_SEND whose stream Uri ends in the encoded file name, stores the
		// address in G.mail and finishes.
		Intent mail = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("writer@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(android.net.Uri.encode("小説ｻﾝﾌﾟﾙ.txt")));
		assertEquals("writer@example.com", G.mail);
		assertTrue(s.isFinishing());
		// A new Send fills in the stored address.
		assertEquals("writer@example.com", text(screen(Send.class, new Intent().setClassName(G.pack, G.pack + ".Send")), R.id.Adrs));
	}

	/** Another app hands an Intent to Ass, the way the manifest's filters take it; returns the Dsp it opens. */
	static Intent handIn(Intent it) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		G.welflg = false;
		if (it.getComponent() == null) // a shortcut names the class itself
			assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(it, 0));
		// Naming Ass explicitly lets Robolectric build it.
		it.setClassName("co.jp.dorrolix.ved", "co.jp.dorrolix.ved.Ass");
		Robolectric.buildActivity(Ass.class, it).setup();
		// The Dsp intent Ass started, or null if it started none.
		return last(Dsp.class);
	}

	static String doc() {
		return M.tbf().toString();
	}

	@Test
	public void d28_sharedText() {
		Intent it = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "春の海\nひねもす").putExtra(Intent.EXTRA_SUBJECT, "句帳");
		Intent dsp = handIn(it);
		// Shared text opens Dsp with Send true and is named from the subject; the buffer ends with
		// \032.
		assertTrue(dsp.getBooleanExtra("Send", false));
		assertEquals("句帳.txt", G.fn[0]);
		assertEquals("春の海\nひねもす\032", doc());
		screen(Dsp.class, dsp);
		// With no subject the name falls back to 受信文書.txt.
		handIn(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "件名なし"));
		assertEquals("受信文書.txt", G.fn[0]);
	}

	/** A document provider of another app: one document with a display name. */
	public static class Docs extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
			// query returns one row holding the display name the app takes as the file name; the
			// other operations change nothing.
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] {android.provider.OpenableColumns.DISPLAY_NAME});
			c.addRow(new Object[] {"覚え書き.txt"});
			return c;
		}
		public String getType(android.net.Uri u) { return "text/plain"; }
		public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
		public int delete(android.net.Uri u, String s, String[] a) { return 0; }
		public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void d29_contentUri() throws Exception {
		android.net.Uri u = android.net.Uri.parse("content://docs.example/doc/1");
		Robolectric.setupContentProvider(Docs.class, "docs.example");
		byte[] b = "一行目\r\n二行目\r\n".getBytes("UTF-8"); // the provider's document (its file descriptor is the host's)
		// Reading the Uri yields these bytes; the CRLF endings come back as LF.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(u, () -> new java.io.ByteArrayInputStream(b));
		Intent dsp = handIn(new Intent(Intent.ACTION_VIEW).setDataAndType(u, "text/plain"));
		// A content Uri opens Dsp with Gdrive set and the provider's display name as the file
		// name.
		assertTrue(dsp.getBooleanExtra("Gdrive", false));
		assertEquals("覚え書き.txt", G.fn[0]);
		assertEquals("一行目\n二行目\n\032", doc());
	}

	static com.sun.net.httpserver.HttpServer http(int status, byte[] body) throws Exception {
		// Port 0 picks a free port on loopback; every request, whatever its path, gets this status
		// and body.
		com.sun.net.httpserver.HttpServer sv = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		sv.createContext("/", ex -> { ex.sendResponseHeaders(status, body.length); ex.getResponseBody().write(body); ex.close(); });
		sv.start();
		return sv;
	}

	/**
	 * Dwl's result code, kept for the refused-download test.
	 */
	static int dwlResult;

	/** An http: link handed in: Ass starts Dwl for the download; Dwl's result goes back to Ass. */
	static Intent link(int status, String name) throws Exception {
		// The body is Shift_JIS with a CRLF ending.
		com.sun.net.httpserver.HttpServer sv = http(status, "ダウンロードした文\r\n".getBytes("Shift_JIS"));
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://127.0.0.1:" + sv.getAddress().getPort() + "/" + name));
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
			assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(it, 0));
			G.welflg = false;
			it.setClassName("co.jp.dorrolix.ved", "co.jp.dorrolix.ved.Ass");
			Ass ass = Robolectric.buildActivity(Ass.class, it).setup().get();
			Intent req = last(Dwl.class);
			// Ass starts Dwl with NotOK set.
			assertTrue(req.getBooleanExtra("NotOK", false));
			Dwl dwl = screen(Dwl.class, req);
			// The download finishes off the test's thread; await waits until Dwl has finished.
			await(dwl::isFinishing);
			dwlResult = shadowOf(dwl).getResultCode();
			back(ass, req, dwl);
			return last(Dsp.class);
		} finally {
			// The server is stopped even when an assertion fails.
			sv.stop(0);
		}
	}

	@Test
	public void d30_httpLink() throws Exception {
		// G.fn[0] is cleared so the name checked below can only come from the link.
		G.fn[0] = "";
		Intent dsp = link(200, "tayori.txt");
		assertTrue(dsp.getBooleanExtra("Filer", false));
		assertEquals("tayori.txt", G.fn[0]);
		// Decoded from Shift_JIS, with CRLF made LF and \032 added.
		assertEquals("ダウンロードした文\n\032", doc());
	}

	@Test
	public void downloadRefusedByServerOpensNothing() throws Exception {
		// On a 500, Dwl finishes cancelled and Ass starts no Dsp, so last returns null.
		assertNull(link(500, "tayori.txt"));
		assertEquals(Activity.RESULT_CANCELED, dwlResult);
	}

	@Test
	public void d31_zipPathAndShortcut() throws Exception {
		File zip = new File(android.os.Environment.getExternalStorageDirectory(), "Download/tanpen.zip");
		zip.getParentFile().mkdirs();
		// The entry name is stored in Windows-31J.
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip), java.nio.charset.Charset.forName("Windows-31J"))) {
			z.putNextEntry(new java.util.zip.ZipEntry("短編.txt"));
			z.write("短い話\r\n".getBytes("Shift_JIS"));
		}
		// Ass opens 短編.txt from the zip with Filer set, and G.path[0] becomes the zip's folder.
		Intent dsp = handIn(new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(zip), "application/zip"));
		assertTrue(dsp.getBooleanExtra("Filer", false));
		assertEquals("短編.txt", G.fn[0]);
		assertEquals(zip.getParent(), G.path[0]);
		assertEquals("短い話\n\032", doc());
		// the home-screen shortcut that Save [SC] makes: ACTION_MAIN with the path
		Intent sc = new Intent(Intent.ACTION_MAIN).setClassName(G.pack, G.pack + ".Ass").setDataAndType(android.net.Uri.parse(zip.getParent() + "/短編.txt"), "text/plain");
		// The shortcut names Ass with ACTION_MAIN and the file's path, and opens the same document
		// with Filer set.
		assertTrue(handIn(sc).getBooleanExtra("Filer", false));
		assertEquals("短編.txt", G.fn[0]);
	}
}
