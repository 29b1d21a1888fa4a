/*
 * Robolectric tests of the library screen Bunko, its author download BkDwl, the font download Fdwl
 * reached from Font, and the web view Web. Each test first calls start() directly or through
 * works() or fdwl(); start() launches M with storage granted and taps it once, and the tests then
 * open the screens from M's menu. One FTP server on port 21 runs for the whole class and serves
 * the author archives and font zips that the download screens fetch. The helpers screen, last,
 * call, answer, await, row, text, back and menu come statically from HistoryJobsTest. Tests set
 * and check static fields of G and Bunko that the screens share.
 */
package co.jp.dorrolix.ved;

import static co.jp.dorrolix.ved.HistoryJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Library (Bunko), author and font downloads by FTP (BkDwl, Fdwl) against stubs/ftp, web view (Web). */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
	static FtpServer ftp;
	/**
	 * Set anew by start() in each test and read by fromMenu().
	 */
	M m;

	@BeforeClass
	public static void ftpUp() throws Exception {
		// Started once before any test, because the downloads in e5, e6 and the failing font
		// download connect to it.
		ftp = FtpStub.start(21); // books.example, files.example, ftpsite.example → 127.0.0.1 (stubs/hosts)
	}

	@AfterClass
	public static void ftpDown() {
		// Stopped after the last test so that port 21 is free for other classes.
		ftp.stop();
	}

	/** The launcher M, storage granted, a tap (Dsp opens, 原稿作文/ is made). */
	void start() {
		G.welflg = false;
		// Both permissions are granted before the launch so that M finds storage usable when it
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		m = StartJobsTest.launch().get();
		// The single ACTION_DOWN at (10, 10), with down and event time 0, is the tap the Javadoc
		// refers to.
		m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/**
	 * Opens M's menu and then clicks the item through the shared menu helper; Menu must run first
	 * so that the dialog with the item exists.
	 */
	void fromMenu(int item) {
		m.Menu(null);
		menu(m, item);
	}

	/**
	 * Makes G.gsFold/青空書庫/<writer>/<work> with its parent folders, holding one Shift_JIS line
	 * ending in CRLF, so that the library counts one writer per distinct folder.
	 */
	static File lib(String writer, String work) throws Exception {
		File f = new File(G.gsFold + "/青空書庫/" + writer, work);
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), "本文\r\n".getBytes("Shift_JIS"));
		return f;
	}

	/**
	 * Bunko is built from the last intent started for it, and the wait on its title ensures the
	 * listing has finished before focus is given.
	 */
	Bunko bunko() throws Exception {
		fromMenu(R.id.menu_main_5_7);
		Bunko b = screen(Bunko.class, last(Bunko.class));
		await(() -> text(b, R.id.Titl).contains("作品"));
		b.onWindowFocusChanged(true); // the host gives the drawn window focus
		return b;
	}

	/**
	 * Joins the Name text of every adapter row, each followed by '|', so three rows give "a|b|c|"
	 * and an empty list gives "".
	 */
	static String rows(android.app.Activity a) {
		android.widget.ListView lv = a.findViewById(R.id.listV);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(((TextView) row(a, i).findViewById(R.id.Name)).getText()).append('|');
		return sb.toString();
	}

	@Test
	public void e1_browseByWriter() throws Exception {
		start();
		// Four works under three writer folders, one writer with two works, give the counts of 3
		// writers and 4 works asserted below.
		for (String[] w : new String[][] {{"佐野夏雄", "灯台.txt"}, {"青木春子", "朝の坂.txt"}, {"梅田一郎", "雨宿り.txt"}, {"梅田一郎", "夕立.txt"}})
			lib(w[0], w[1]);
		Bunko b = bunko();
		assertEquals(3, Bunko.wrNmCnt);
		assertEquals("青木春子", Bunko.wrNmLst[0]);
		assertTrue(text(b, R.id.Titl).startsWith("青空書庫　3 作家　4 作品"));
		assertEquals("青木春子　1 作品|梅田一郎　2 作品|佐野夏雄　1 作品|", rows(b));
		// Sel switches the list from writers to works and changes its own label, as the next two
		// assertions show.
		call(b, "Sel");
		assertEquals("作家一覧ﾍ", text(b, R.id.Sel));
		assertEquals("青木春子　朝の坂 .txt|梅田一郎　夕立 .txt|梅田一郎　雨宿り .txt|佐野夏雄　灯台 .txt|", rows(b));
	}

	/**
	 * Leaves Bunko on the works list with a single work, so that row 0 is always that work.
	 */
	Bunko works() throws Exception {
		start();
		lib("青木春子", "朝の坂.txt");
		Bunko b = bunko();
		call(b, "Sel");
		return b;
	}

	@Test
	public void e2_previewWork() throws Exception {
		Bunko b = works();
		// A short click on the row's LTP starts Pview with the work's full path in the "Path"
		// extra.
		row(b, 0).findViewById(R.id.LTP).performClick();
		assertEquals(G.gsFold + "/青空書庫/青木春子/朝の坂.txt", last(Pview.class).getStringExtra("Path"));
	}

	@Test
	public void e3_openWork() throws Exception {
		Bunko b = works();
		// A long click asks through Db; answering Yes opens Dsp and sets G.fn[0] and G.path[0] to
		// the work's file name and folder.
		row(b, 0).findViewById(R.id.LTP).performLongClick();
		assertTrue(answer(b, Db.class, "Yes").getStringExtra("Mesg").startsWith("朝の坂.txt\nを開きますか？"));
		screen(Dsp.class, last(Dsp.class));
		assertEquals("朝の坂.txt", G.fn[0]);
		assertEquals(G.gsFold + "/青空書庫/青木春子", G.path[0]);
	}

	@Test
	public void e4_switchLibrary() throws Exception {
		Bunko b = works();
		// Folder asks Fsel2Pane for a folder (FromFold true); a plain folder returned in
		// "FilePath" becomes <folder>/青空書庫 after Yes and is created.
		call(b, "Folder");
		Intent req = last(Fsel2Pane.class);
		assertTrue(req.getBooleanExtra("FromFold", false));
		String books = android.os.Environment.getExternalStorageDirectory() + "/Books";
		new File(books).mkdirs();
		shadowOf(b).receiveResult(req, android.app.Activity.RESULT_OK, new Intent().putExtra("FilePath", books));
		answer(b, Db.class, "Yes");
		assertEquals(books + "/青空書庫", G.bnkPt);
		assertTrue(new File(G.bnkPt).isDirectory());
		assertEquals("青空書庫\n\nﾌｫﾙﾀﾞ作成しました。", M.CtText.getText().toString());
		// a folder that already is a library: the toast names the new one
		call(b, "Folder");
		shadowOf(b).receiveResult(last(Fsel2Pane.class), android.app.Activity.RESULT_OK, new Intent().putExtra("FilePath", G.gsFold + "/青空書庫"));
		answer(b, Db.class, "Yes");
		assertEquals(G.gsFold + "/青空書庫\n\nに書庫を切替えました。", M.CtText.getText().toString());
	}

	/**
	 * call0 is used here so that bkdwl needs no throws clause.
	 */
	BkDwl bkdwl(Bunko b) {
		call0(b, "DownL");
		return screen(BkDwl.class, last(BkDwl.class));
	}

	/**
	 * Rethrows any checked exception from the reflective call as a RuntimeException.
	 */
	static void call0(android.app.Activity a, String h) {
		try { call(a, h); } catch (Exception e) { throw new RuntimeException(e); }
	}

	/**
	 * Returns the first box in ChkBox whose label starts with the given name, or null when none
	 * matches.
	 */
	static CheckBox box(BkDwl d, String writer) {
		LinearLayout l = d.findViewById(R.id.ChkBox);
		for (int i = 0; i < l.getChildCount(); i++)
			if (((CheckBox) l.getChildAt(i)).getText().toString().startsWith(writer)) return (CheckBox) l.getChildAt(i);
		return null;
	}

	@Test
	public void e5_downloadWriters() throws Exception {
		Bunko b = works();
		BkDwl d = bkdwl(b);
		assertEquals("青空書庫 4 作家収蔵", text(d, R.id.Title));
		assertEquals(4, ((LinearLayout) d.findViewById(R.id.ChkBox)).getChildCount());
		assertNotNull(box(d, FtpStub.STRAY)); // an archive that no list name matches has its box too
		box(d, "佐野夏雄").performClick();
		box(d, FtpStub.STRAY).performClick();
		// Two ticks out of the four offered boxes update the title count.
		assertEquals("4 作家中 2 作家選択", text(d, R.id.Title));
		call(d, "OK");
		// The download runs until BkDwl finishes itself; G.dDwl then counts the two authors
		// fetched.
		await(d::isFinishing);
		assertEquals(2, G.dDwl);
		// Handing BkDwl's result back makes Bunko list again: the one local work plus the two
		// downloaded gives 3 writers and 3 works.
		back(b, d.getIntent(), d);
		assertTrue(new File(G.bnkPt, "佐野夏雄/灯台.txt").isFile());
		assertTrue(new File(G.bnkPt, FtpStub.STRAY + "/落とし物.txt").isFile());
		assertTrue(text(b, R.id.Titl).startsWith("青空書庫　3 作家　3 作品"));
	}

	@Test
	public void trialLimitsAuthorDownloadsPerDay() throws Exception {
		Bunko b = works();
		BkDwl d = bkdwl(b);
		// With 6 downloads already counted, selecting all 4 gives 6 + 4 = 10, above the limit of 7
		// named in the message, so the screen stays open.
		G.dDwl = 6;
		call(d, "Sel"); // all four
		call(d, "OK");
		assertTrue(last(Db.class).getStringExtra("Mesg").startsWith("試用中の1日ﾀﾞｳﾛｰﾄﾞ数制限 7 を超えています。"));
		assertFalse(d.isFinishing());
		assertFalse(G.free);
	}

	/**
	 * Opens Font from menu item 5_6 and presses its DownL; Font is kept in fontScreen so that a
	 * test can hand Fdwl's result back to it.
	 */
	Fdwl fdwl() throws Exception {
		start();
		fromMenu(R.id.menu_main_5_6);
		Font f = screen(Font.class, last(Font.class));
		call(f, "DownL");
		fontScreen = f;
		return screen(Fdwl.class, last(Fdwl.class));
	}

	Font fontScreen;

	@Test
	public void e6_downloadFont() throws Exception {
		Fdwl d = fdwl();
		File font = FtpStub.font();
		// Swaps the last extension for .zip, so "x.ttf" becomes "x.zip"; the archive must be gone
		// once the font is extracted.
		String zip = font.getName().replaceAll("\\.[^.]*$", "") + ".zip";
		assertEquals("文字ﾌｫﾝﾄﾀﾞｳﾝﾛｰﾄﾞ 1 在庫", text(d, R.id.Title));
		((LinearLayout) d.findViewById(R.id.ChkBox)).getChildAt(0).performClick();
		call(d, "OK");
		await(d::isFinishing);
		back(fontScreen, d.getIntent(), d);
		assertEquals("ダウンロード完了", M.CtText.getText().toString());
		// The extracted font lands in external storage under fonts/ with the same byte length as
		// the served file.
		File got = new File(android.os.Environment.getExternalStorageDirectory(), "fonts/" + font.getName());
		assertEquals(font.length(), got.length());
		assertFalse(new File(got.getParent(), zip).exists());
	}

	@Test
	public void fontDownloadThatFailsIsNotReportedDone() throws Exception {
		Fdwl d = fdwl();
		// Renaming every archive in FontZips to *.gone leaves the download nothing to fetch, so
		// Fdwl must finish with RESULT_CANCELED.
		for (File f : new File(FtpStub.root, "FontZips").listFiles()) f.renameTo(new File(f.getPath() + ".gone"));
		try {
			((LinearLayout) d.findViewById(R.id.ChkBox)).getChildAt(0).performClick();
			call(d, "OK");
			await(d::isFinishing);
			assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		} finally {
			// Restores the names even when an assertion fails, so that later tests still find the
			// archives.
			for (File f : new File(FtpStub.root, "FontZips").listFiles()) f.renameTo(new File(f.getPath().replace(".gone", "")));
		}
	}

	@Test
	public void e7_webView() throws Exception {
		Bunko b = works();
		BkDwl d = bkdwl(b);
		call(d, "Readme");
		// G.hpSec and G.hfsz are set before Web is built, so the page starts at font size 12 and
		// LARGE raises it by one to 13.
		G.hpSec = 0;
		G.hfsz = 12;
		Web w = screen(Web.class, last(Web.class));
		WebView wv = w.findViewById(R.id.webview);
		assertEquals("https://files.example/sys/aboutBunko.htm", shadowOf(wv).getLastLoadedUrl());
		assertEquals("https://files.example/sys/aboutBunko.htm", text(w, R.id.Url));
		call(w, "LARGE");
		assertEquals(13, wv.getSettings().getDefaultFontSize());
		// A download started in the page is passed on as a started intent that carries the URL as
		// data and the MIME type as its type.
		shadowOf(wv).getDownloadListener().onDownloadStart("https://files.example/a.zip", "", "", "application/zip", 10);
		Intent v = shadowOf(w).getNextStartedActivity();
		assertEquals("application/zip", v.getType());
		assertEquals("https://files.example/a.zip", v.getDataString());
		call(w, "Close");
		// Close writes into G.hpSec how long the page was open; the test runs well under a minute,
		// so the value is 0..59.
		assertTrue(G.hpSec >= 0 && G.hpSec < 60); // the seconds spent on the page
	}
}
