package co.jp.dorrolix.ved;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.CheckBox;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The file manager and pickers, copy/move/delete/rename, open a file or zip, SD grant, encodings. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
	M m;
	File ext, docs;

	@Before
	public void start() throws Exception {
		m = StartJobsTest.launch().get();
		G.mngPt = new String[] { "", "" };
		G.mng2p = false;
		G.sdUri = null;
		G.sort = 0;
		G.encr = G.encw = 0;
		shadowOf(m.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ext = Environment.getExternalStorageDirectory();
		docs = new File(ext, "docs");
		docs.mkdirs();
		write(new File(docs, "a.txt"), "あいう\n", "Shift_JIS");
		write(new File(docs, "b.txt"), "かきく。\n", "UTF-8");
	}

	static void write(File f, String s, String enc) throws Exception {
		Files.write(f.toPath(), s.getBytes(Charset.forName(enc)));
	}

	static String read(File f, String enc) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), Charset.forName(enc));
	}

	/** The Intent Cmenu sends for the file manager (menu_main_3). */
	static Intent manager() {
		return new Intent().setClassName(G.pack, G.pack + ".Fsel2Pane").putExtra("Fmg", true);
	}

	Fsel2Pane open(Intent it) {
		Fsel2Pane f = Robolectric.buildActivity(Fsel2Pane.class, it).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return f;
	}

	/** The row view of an item in the active pane's list. */
	static View row(Fsel2Pane f, String name) {
		Fsel2Pane.Ladpt a = Fsel2Pane.adapter[Fsel2Pane.acLv];
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i).getFname().startsWith(name))
				return a.getView(i, null, Fsel2Pane.lV[Fsel2Pane.acLv]).findViewById(R.id.LTP);
		throw new AssertionError(name + " not listed");
	}

	static String names(Fsel2Pane f) {
		StringBuilder sb = new StringBuilder();
		Fsel2Pane.Ladpt a = Fsel2Pane.adapter[Fsel2Pane.acLv];
		for (int i = 0; i < a.getCount(); i++) sb.append(a.getItem(i).getFname()).append(',');
		return sb.toString();
	}

	static String toast() { return M.CtText.getText().toString(); }

	/** Opens the dialog the caller started for a result, runs the handler on it and hands its result back. */
	static <T extends Activity> T answer(Activity caller, Class<T> dlg, Consumer<T> act) {
		ShadowActivity.IntentForResult ifr = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(G.pack + "." + dlg.getSimpleName(), ifr.intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(dlg, ifr.intent).setup();
		T d = c.get();
		act.accept(d);
		if (d.isFinishing()) c.pause().stop().destroy();
		ShadowActivity sd = shadowOf(d);
		shadowOf(caller).receiveResult(ifr.intent, sd.getResultCode(), sd.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/** Long press an item and pick an entry of the flyout menu_long. */
	static void longMenu(Fsel2Pane f, String name, int id) {
		assertTrue(row(f, name).performLongClick());
		f.findViewById(id).performClick();
	}

	// D1: browse the roots and folders, sort, two panes
	@Test
	public void d1BrowseRootsFoldersAndSort() {
		Fsel2Pane f = open(manager());
		assertTrue(names(f), names(f).startsWith(G.rN[0] + "," + G.rN[1] + "," + G.rN[2]));
		row(f, G.rN[0]).performClick();
		assertTrue(names(f).contains("docs,"));
		row(f, "docs").performClick();
		assertEquals("a.txt,b.txt,", names(f));
		assertEquals("0-2", ((TextView) f.findViewById(R.id.Cnt0)).getText().toString());
		f.findViewById(R.id.Sort).performClick();
		f.findViewById(R.id.menu_sort_2).performClick();
		assertEquals("b.txt,a.txt,", names(f));
		f.findViewById(R.id.UP).performClick();
		assertTrue(names(f).contains("docs,"));
		AudioManager am = (AudioManager) f.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ViewerJobsTest.key(f, KeyEvent.KEYCODE_VOLUME_DOWN, 0); // pages the list
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_RING));
		f.findViewById(R.id.Dual).performClick();
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING)); // the restart gives it back
		Intent re = shadowOf(f).getNextStartedActivity();
		assertTrue(re.getBooleanExtra("Fmg", false));
		Fsel2Pane f2 = open(re);
		assertEquals(View.VISIBLE, f2.findViewById(R.id.Pane1).getVisibility());
	}

	/** Tap on M: the viewer opens as M starts it. */
	Dsp dsp() {
		m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Dsp d = Robolectric.buildActivity(Dsp.class, shadowOf(m).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	static void menu(Activity ac, int layout, int id) {
		Cmenu c = new Cmenu(layout, ac);
		c.show();
		c.findViewById(id).performClick();
	}

	static void go(Fsel2Pane f, String... names) {
		for (String n : names) row(f, n).performClick();
	}

	/** Dsp menu 開く: pick a file in the picker and hand it to Dsp. */
	static void openDoc(Dsp d, String... names) {
		menu(d, R.layout.menu_dsp, R.id.menu_dsp_1);
		answer(d, Fsel2Pane.class, f -> {
			go(f, names);
			f.findViewById(R.id.OK).performClick();
		});
	}

	static void waitCopy() throws Exception {
		for (int i = 0; i < 200 && (Fsel2Pane.cpyExec || i < 2); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void yes(Db d) { d.findViewById(R.id.Yes).performClick(); }

	static void name(EditDb e, String n) {
		((EditText) e.findViewById(R.id.Name)).setText(n);
		e.OK(null);
	}

	// D2: Dsp menu 開く → pick a file → [開く]
	@Test
	public void d2OpenAnotherDocumentInDsp() throws Exception {
		Dsp d = dsp();
		openDoc(d, G.rN[0], "docs", "a.txt");
		assertEquals("a.txt", G.fn[M.ti()]);
		assertEquals(G.rT[0] + "/docs", G.path[M.ti()]);
		assertTrue(M.tbf().toString().startsWith("あいう\n"));
		write(new File(docs, "c.txt"), "\nえお\n", "Shift_JIS");   // a leading empty line is kept
		openDoc(d, "c.txt");
		assertTrue(M.tbf().toString(), M.tbf().toString().startsWith("\nえお\n"));
	}

	// D3: an edited document is kept as tmp<name> and reopened from that copy
	@Test
	public void d3EditedDocumentKeptAsTmp() throws Exception {
		Dsp d = dsp();
		openDoc(d, G.rN[0], "docs", "a.txt");
		M.tbf().insert(0, "追加");
		G.ud[M.ti()] = true;
		openDoc(d, "b.txt");
		assertEquals("b.txt", G.fn[M.ti()]);
		assertEquals("追加あいう\r\n", read(new File(docs, "tmpa.txt"), "Shift_JIS"));
		openDoc(d, "a.txt");
		assertTrue(M.tbf().toString().startsWith("追加あいう"));
		assertTrue(G.ud[M.ti()]);
	}

	// D4: open a .zip: only its .txt entries are extracted and the first one opens
	@Test
	public void d4OpenZipExtractsTextEntries() throws Exception {
		File z = new File(docs, "z.zip");
		try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(z))) {
			zo.putNextEntry(new ZipEntry("y.jpg")); zo.write(1);
			zo.putNextEntry(new ZipEntry("x.txt")); zo.write("ゾ\r\n".getBytes("Shift_JIS"));
		}
		File fonts = new File(ext, "fonts");
		fonts.mkdirs();
		UnZip.unzipAll(m, z.getPath(), fonts.getPath()); // a font download leaves its mode behind
		Dsp d = dsp();
		openDoc(d, G.rN[0], "docs", "z.zip");
		assertEquals("x.txt", G.fn[M.ti()]);
		assertTrue(new File(docs, "x.txt").exists());
		assertFalse(new File(docs, "y.jpg").exists());
		assertTrue(shadowOf(d).getNextStartedActivity().getStringExtra("Mesg").startsWith("解凍ﾌｧｲﾙ数は2"));
	}

	// D5: Save [Folder] → pick a folder (no OK on the home list); the manager then is no picker
	@Test
	public void d5PickFolderForSave() {
		Dsp d = dsp();
		menu(d, R.layout.menu_dsp, R.id.menu_dsp_2);
		Save sv = Robolectric.buildActivity(Save.class, shadowOf(d).getNextStartedActivityForResult().intent).setup().get();
		sv.Folder(null);
		answer(sv, Fsel2Pane.class, f -> {
			assertEquals(View.GONE, f.findViewById(R.id.OK).getVisibility());
			go(f, G.rN[0], "docs");
			f.findViewById(R.id.OK).performClick();
		});
		assertTrue(((TextView) sv.findViewById(R.id.Flid)).getText().toString().endsWith("/docs"));
		Fsel2Pane f = open(manager());
		assertEquals(View.GONE, f.findViewById(R.id.OK).getVisibility());
		assertEquals(View.VISIBLE, f.findViewById(R.id.Dual).getVisibility());
	}

	// D6: copy a ticked file into another folder; a copy into its own folder asks nothing
	@Test
	public void d6CopyToAnotherFolder() throws Exception {
		new File(ext, "dst").mkdir();
		G.mngPt[0] = docs.getPath();
		Fsel2Pane f = open(manager());
		longMenu(f, "a.txt", R.id.menu_long_1);
		answer(f, Db.class, FilesJobsTest::yes);
		f.findViewById(R.id.UP).performClick();
		go(f, "dst");
		f.findViewById(R.id.OK).performClick();
		waitCopy();
		assertEquals("あいう\n", read(new File(ext, "dst/a.txt"), "Shift_JIS"));
		assertTrue(names(f).contains("a.txt"));
		f.findViewById(R.id.UP).performClick();
		go(f, "docs");
		longMenu(f, "b.txt", R.id.menu_long_1);
		answer(f, Db.class, FilesJobsTest::yes);
		f.findViewById(R.id.OK).performClick();
		waitCopy();
		assertTrue(new File(docs, "_コピー_b.txt").exists());
	}

	// D6: a move whose copy fails keeps the sources and does not offer to delete them
	@Test
	public void d6MoveFailedCopyKeepsSources() throws Exception {
		new File(ext, "dst").mkdir();
		G.mngPt[0] = docs.getPath();
		Fsel2Pane f = open(manager());
		go(f, "a.txt", "b.txt");
		longMenu(f, "a.txt", R.id.menu_long_2);
		answer(f, Db.class, FilesJobsTest::yes);
		f.findViewById(R.id.UP).performClick();
		go(f, "dst");
		new File(docs, "a.txt").delete();   // gone before the copy reaches it
		f.findViewById(R.id.OK).performClick();
		waitCopy();
		assertTrue(new File(docs, "b.txt").exists());
		assertFalse(new File(ext, "dst/b.txt").exists());
		assertNull(shadowOf(f).getNextStartedActivityForResult());
	}

	// D7: delete after yes/no
	@Test
	public void d7DeleteAfterYes() {
		G.mngPt[0] = docs.getPath();
		Fsel2Pane f = open(manager());
		longMenu(f, "b.txt", R.id.menu_long_3);
		answer(f, Db.class, FilesJobsTest::yes);
		assertFalse(new File(docs, "b.txt").exists());
		assertEquals("a.txt,", names(f));
		assertEquals("1 ヶを削除しました。", toast());
	}

	// D8: rename an item; create a new folder (EditDb)
	@Test
	public void d8RenameAndNewFolder() {
		G.mngPt[0] = docs.getPath();
		Fsel2Pane f = open(manager());
		longMenu(f, "a.txt", R.id.menu_long_4);
		answer(f, EditDb.class, e -> name(e, "c.txt"));
		assertTrue(new File(docs, "c.txt").exists());
		assertEquals("名変しました。", toast());
		f.findViewById(R.id.Menu).performClick();
		f.findViewById(R.id.menu_long_5).performClick();
		answer(f, EditDb.class, e -> name(e, "sub"));
		assertTrue(new File(docs, "sub").isDirectory());
		assertEquals("sub,b.txt,c.txt,", names(f));
	}

	// D9: swap the two panes
	@Test
	public void d9SwapPanes() {
		G.mng2p = true;
		G.mngPt = new String[] { docs.getPath(), G.rT[0] };
		Fsel2Pane f = open(manager());
		f.findViewById(R.id.Menu).performClick();
		f.findViewById(R.id.menu_long_6).performClick();
		assertEquals(G.rT[0], Fsel2Pane.path[0]);
		assertEquals(docs.getPath(), Fsel2Pane.path[1]);
		assertTrue(toast().endsWith("画面交換しました。"));
	}

	// D10: open a file: text → Pview; an image → a viewer app
	@Test
	public void d10OpenFile() throws Exception {
		write(new File(docs, "p.png"), "x", "UTF-8");
		G.mngPt[0] = docs.getPath();
		Fsel2Pane f = open(manager());
		longMenu(f, "a.txt", R.id.menu_long_7);
		Intent pv = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals(G.pack + ".Pview", pv.getComponent().getClassName());
		assertEquals(docs.getPath() + "/a.txt", pv.getStringExtra("Path"));
		longMenu(f, "p.png", R.id.menu_long_7);
		Intent img = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, img.getAction());
		assertEquals("image/*", img.getType());
		File links = new File(ext, "Links");   // .url: the URL it holds opens, capitals in the path kept
		links.mkdirs();
		write(new File(links, "Site.url"), "[InternetShortcut]\r\nURL=https://maker.example/\r\n", "UTF-8");
		write(new File(links, "Win.url"), "[InternetShortcut]\r\nIDList=\r\nURL=https://x.example/\r\nIconIndex=0\r\n", "UTF-8");
		G.mngPt[0] = links.getPath();
		f = open(manager());
		longMenu(f, "Site.url", R.id.menu_long_7);
		Intent url = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertTrue(url.getDataString(), url.getDataString().startsWith("https://maker.example/"));
		longMenu(f, "Win.url", R.id.menu_long_7);   // Windows layout: IDList= comes before URL=
		assertEquals("https://x.example/", shadowOf(f).getNextStartedActivityForResult().intent.getDataString());
	}

	// D11: go to a recent folder from the folder history
	@Test
	public void d11FolderHistory() {
		Fsel2Pane f = open(manager());
		go(f, G.rN[0], "docs");
		f.findViewById(R.id.UP).performClick();
		f.findViewById(R.id.LOG).performClick();
		answer(f, CmLog.class, c -> {
			ListView lv = c.findViewById(R.id.listV);
			lv.getAdapter().getView(1, null, lv).findViewById(R.id.LTP).performClick();
		});
		assertEquals(docs.getPath(), Fsel2Pane.path[0]);
		assertEquals("0-2", ((TextView) f.findViewById(R.id.Cnt0)).getText().toString());
	}

	// D15: a UTF-8 file is detected on reading and saved as UTF-16 (UnicodeBig) with CRLF
	@Test
	public void d15ReadDetectedSaveInChosenEncoding() throws Exception {
		Dsp d = dsp();
		openDoc(d, G.rN[0], "docs", "b.txt");
		assertEquals(1, G.fenc);
		assertTrue(M.tbf().toString().startsWith("かきく。\n"));
		menu(d, R.layout.menu_dsp, R.id.menu_dsp_2);
		Save sv = Robolectric.buildActivity(Save.class, shadowOf(d).getNextStartedActivityForResult().intent).setup().get();
		((RadioButton) sv.findViewById(R.id.rd3)).setChecked(true);
		sv.OK(null);
		assertEquals("かきく。\r\n", read(new File(docs, "b.txt"), "UnicodeBig"));
		G.encr = 2; // Env: read as UTF-8 whatever is detected
		new FileAcs().FileRead("a.txt");
		assertFalse(M.tbf().toString().startsWith("あいう"));
	}

	// D14: the first copy to the SD card asks for the tree grant; the card root is chosen
	@Test
	public void d14GrantSdCardAccess() {
		// Robolectric lists no removable volume: a folder stands for the card as Sd.getSdCardPath gives it
		File sd = new File(ext.getParentFile(), "1234-ABCD");
		sd.mkdirs();
		G.rT[1] = G.sdPath = sd.getPath();
		G.sdUri = null;
		G.mngPt[0] = docs.getPath();
		Fsel2Pane f = open(manager());
		longMenu(f, "a.txt", R.id.menu_long_1);
		answer(f, Db.class, FilesJobsTest::yes);
		f.findViewById(R.id.Home).performClick();
		go(f, G.rN[1]);
		f.findViewById(R.id.OK).performClick();
		Intent si = shadowOf(f).getNextStartedActivity();
		assertEquals(G.pack + ".Sd", si.getComponent().getClassName());
		Sd s = Robolectric.buildActivity(Sd.class, si).setup().get();
		s.findViewById(R.id.Yes).performClick();
		Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		Uri sub = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3ADCIM");
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(sub));
		assertNull(G.sdUri); // not the root: the picker opens again
		pick = shadowOf(s).getNextStartedActivityForResult().intent;
		Uri root = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A");
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(root));
		assertEquals(root.toString(), G.sdUri);
		assertTrue(s.isFinishing());
		assertTrue(toast().startsWith("ＳＤカードが使用出来ます。"));
	}
}
