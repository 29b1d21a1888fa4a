package co.jp.dorrolix.ved;

import static org.junit.Assert.*;
import static co.jp.dorrolix.ved.FilesJobsTest.answer;
import static co.jp.dorrolix.ved.FilesJobsTest.toast;
import static co.jp.dorrolix.ved.FilesJobsTest.write;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The shared SMB folder, its setup and the file preview. Needs the samba stand-in on
 * this machine: stubs/smb-start.sh (share smb://127.0.0.1/ved/ = /tmp/ved-smb/share, ved/vedpass;
 * ved2/p@ss/w:d may list the shares).
 */
@RunWith(RobolectricTestRunner.class)
public class SmbJobsTest {
	static final String URL = "smb://ved:vedpass@127.0.0.1";
	static final File SHARE = new File("/tmp/ved-smb/share");
	M m;
	File ext;

	@Before
	public void start() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 445)) {
		} catch (Exception e) {
			fail("SMB server not running: start stubs/smb-start.sh");
		}
		m = StartJobsTest.launch().get();
		shadowOf(m.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((WifiManager) m.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		G.mngPt = new String[] { "", "" };
		G.mng2p = false;
		G.sort = 0;
		G.encr = G.encw = 0;
		G.scanPfx = "127.0.";
		ext = Environment.getExternalStorageDirectory();
		for (File f : SHARE.listFiles()) f.delete();
		write(new File(SHARE, "s.txt"), "共有の文書。\n", "Shift_JIS");
	}

	static Fsel2Pane manager() {
		Intent it = new Intent().setClassName(G.pack, G.pack + ".Fsel2Pane").putExtra("Fmg", true);
		return Robolectric.buildActivity(Fsel2Pane.class, it).setup().visible().get();
	}

	static View row(String name) { return FilesJobsTest.row(null, name); }

	static String names() { return FilesJobsTest.names(null); }

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static Pview pview(String path) {
		return Robolectric.buildActivity(Pview.class,
				new Intent().setClassName(G.pack, G.pack + ".Pview").putExtra("Path", path)).setup().get();
	}

	// D13: [共有設定] → scan (the loopback range here) → pick the host → test → [接続]
	@Test
	public void d13SetUpShareByScan() throws Exception {
		Fsel2Pane f = manager();
		f.findViewById(R.id.ShSet).performClick();
		answer(f, Share.class, s -> {
			((EditText) s.findViewById(R.id.Id)).setText("ved");
			((EditText) s.findViewById(R.id.Pas)).setText("vedpass");
			s.findViewById(R.id.ipStart).performClick();
			for (int i = 0; i < 400 && (Share.prgDlg.isShowing()); i++) {
				try { Thread.sleep(50); } catch (InterruptedException e) {}
				idle();
			}
			assertEquals("127.0.0.1", Share.rb[0].getText().toString());
			assertEquals("127.0.0.2", Share.rb[1].getText().toString());
			Share.rb[0].performClick();
			assertTrue(((TextView) s.findViewById(R.id.Inf)).getText().toString().contains("FOLD：ved/"));
			s.findViewById(R.id.OK).performClick();
		});
		assertEquals(URL, G.share);
		assertEquals(URL + "/", G.Shlg[G.Shcnt - 1]);
		assertTrue(names(), names().startsWith("IPC$,ved,"));
	}

	// D12: home row 共有フォルダ lists the share; a folder tap enters it
	// D13 typed by hand: the password holds @ / :, which a URL reads as its own marks
	@Test
	public void d13PasswordWithUrlMarks() throws Exception {
		Fsel2Pane f = manager();
		f.findViewById(R.id.ShSet).performClick();
		answer(f, Share.class, s -> {
			String[] ip = { "127", "0", "0", "1" };
			for (int n = 0; n < 4; n++) {
				EditText box = s.findViewById(new int[] { R.id.Ip0, R.id.Ip1, R.id.Ip2, R.id.Ip3 }[n]);
				assertTrue(box.requestFocus());   // a tap puts the screen into test mode
				box.setText(ip[n]);
			}
			((EditText) s.findViewById(R.id.Id)).setText("ved2");
			((EditText) s.findViewById(R.id.Pas)).setText("p@ss/w:d");
			s.findViewById(R.id.OK).performClick(); // 接続ﾃｽﾄ
			String inf = ((TextView) s.findViewById(R.id.Inf)).getText().toString();
			assertTrue(inf, inf.contains("FOLD：ved/"));
			s.findViewById(R.id.OK).performClick(); // 接続
		});
		assertTrue(names(), names().startsWith("IPC$,ved,"));
		f.findViewById(R.id.ShSet).performClick();
		answer(f, Share.class, s -> {
			s.findViewById(R.id.Log).performClick();
			answer(s, CmLog.class, c -> {
				ListView lv = c.findViewById(R.id.listV);
				lv.getAdapter().getView(0, null, lv).findViewById(R.id.LTP).performClick();
			});
			assertEquals("ved2", ((EditText) s.findViewById(R.id.Id)).getText().toString());
			assertEquals("p@ss/w:d", ((EditText) s.findViewById(R.id.Pas)).getText().toString());
			assertEquals("1", ((EditText) s.findViewById(R.id.Ip3)).getText().toString());
			s.Close(null);
		});
	}

	@Test
	public void d12ListSharedFolder() {
		G.share = G.rT[2] = URL;
		Fsel2Pane f = manager();
		row(G.rN[2]).performClick();
		row("ved").performClick();
		assertEquals("s.txt,", names());
		assertEquals("0-1", ((TextView) f.findViewById(R.id.Cnt0)).getText().toString());
	}

	// D24: preview a text file, local or on the share
	@Test
	public void d24PreviewLocalAndSmb() throws Exception {
		write(new File(ext, "p.txt"), "手元の文書。\n", "UTF-8");
		Pview p = pview(ext + "/p.txt");
		assertEquals("手元の文書。\n", ((TextView) p.findViewById(R.id.Text)).getText().toString());
		p = pview(URL + "/ved/s.txt");
		assertEquals("共有の文書。\n", ((TextView) p.findViewById(R.id.Text)).getText().toString());
	}

	// D25: [Chg] twice renames the file and Close hands the new path back
	@Test
	public void d25RenamePreviewedFile() throws Exception {
		write(new File(ext, "p.txt"), "x\n", "UTF-8");
		Pview p = pview(ext + "/p.txt");
		p.findViewById(R.id.Chg).performClick();
		((EditText) p.findViewById(R.id.Name)).setText("q.txt");
		p.findViewById(R.id.Chg).performClick();
		assertTrue(new File(ext, "q.txt").exists());
		assertEquals("変更しました。", toast());
		p.Close(null);
		assertEquals(ext + "/q.txt", shadowOf(p).getResultIntent().getStringExtra("Ftn"));
	}

	// D26: [Del] → yes deletes the file
	@Test
	public void d26DeletePreviewedFile() throws Exception {
		write(new File(ext, "p.txt"), "x\n", "UTF-8");
		Pview p = pview(ext + "/p.txt");
		p.findViewById(R.id.Del).performClick();
		answer(p, Db.class, d -> d.findViewById(R.id.Yes).performClick());
		assertFalse(new File(ext, "p.txt").exists());
		assertEquals("削除しました。", toast());
	}

	// Pview reports a failed rename or delete (here: an smb file, which java.io cannot touch)
	@Test
	public void pviewReportsFailures() {
		Pview p = pview(URL + "/ved/s.txt");
		p.findViewById(R.id.Chg).performClick();
		((EditText) p.findViewById(R.id.Name)).setText("t.txt");
		p.findViewById(R.id.Chg).performClick();
		assertEquals("変更出来ませんでした。", toast());
		p.findViewById(R.id.Del).performClick();
		answer(p, Db.class, d -> d.findViewById(R.id.Yes).performClick());
		assertEquals("削除出来ませんでした。", toast());
		assertTrue(new File(SHARE, "s.txt").exists());
	}

	// D6 over smb: copy a local file into the share
	@Test
	public void d6CopyIntoShare() throws Exception {
		write(new File(ext, "a.txt"), "あ\n", "Shift_JIS");
		G.share = G.rT[2] = URL;
		G.mngPt[0] = ext.getPath();
		Fsel2Pane f = manager();
		assertTrue(row("a.txt").performLongClick());
		f.findViewById(R.id.menu_long_1).performClick();
		answer(f, Db.class, d -> d.findViewById(R.id.Yes).performClick());
		f.findViewById(R.id.Home).performClick();
		row(G.rN[2]).performClick();
		row("ved").performClick();
		f.findViewById(R.id.OK).performClick();
		for (int i = 0; i < 200 && (Fsel2Pane.cpyExec || i < 2); i++) {
			Thread.sleep(50);
			idle();
		}
		assertArrayEquals("あ\n".getBytes("Shift_JIS"), Files.readAllBytes(new File(SHARE, "a.txt").toPath()));
		assertEquals("a.txt,s.txt,", names());
	}

	/** Taps M as the user does and starts the viewer with the Intent M sends. */
	Dsp dsp() {
		m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Dsp d = Robolectric.buildActivity(Dsp.class, shadowOf(m).getNextStartedActivity()).setup().get();
		idle();
		return d;
	}

	static void menu(Activity ac, int id) {
		Cmenu c = new Cmenu(R.layout.menu_dsp, ac);
		c.show();
		c.findViewById(id).performClick();
	}

	// D2 over smb: Dsp menu 開く → 共有フォルダ → ved → s.txt → [開く]; the /GsTemp copy opens
	@Test
	public void d2OpenSmbDocumentInDsp() {
		G.share = G.rT[2] = URL;
		Dsp d = dsp();
		menu(d, R.id.menu_dsp_1);
		answer(d, Fsel2Pane.class, f -> {
			for (String n : new String[] { G.rN[2], "ved", "s.txt" }) row(n).performClick();
			f.findViewById(R.id.OK).performClick();
		});
		assertEquals("s.txt", G.fn[M.ti()]);
		assertEquals(ext + "/GsTemp/", G.path[M.ti()]);
		assertTrue(M.tbf().toString().startsWith("共有の文書。\n"));
	}

	// D10 over smb: file manager long press → open: the file is copied to /GsTemp and previewed
	@Test
	public void d10OpenSmbFileViaGsTemp() throws Exception {
		G.share = G.rT[2] = URL;
		Fsel2Pane f = manager();
		row(G.rN[2]).performClick();
		row("ved").performClick();
		assertTrue(row("s.txt").performLongClick());
		f.findViewById(R.id.menu_long_7).performClick();
		for (int i = 0; i < 200 && Sub.cpyExec; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent pv = shadowOf(f).getNextStartedActivityForResult().intent;
		assertEquals(ext + "/GsTemp/s.txt", pv.getStringExtra("Path"));
		assertEquals("共有の文書。\n", ((TextView) Robolectric.buildActivity(Pview.class, pv).setup().get()
				.findViewById(R.id.Text)).getText().toString());
	}

	// D16 over smb: a history entry on the share → Fav [Open] opens it in Dsp from /GsTemp
	@Test
	public void d16OpenSmbHistoryEntry() {
		Dsp d = dsp();
		int i = G.Lcnt++;
		G.Lpath[i] = URL + "/ved";
		G.Lfn[i] = "s.txt";
		G.Ldate[i] = G.Linf[i] = "";
		menu(d, R.id.menu_dsp_1_1);
		ShadowActivity.IntentForResult req = shadowOf(d).getNextStartedActivityForResult();
		Log lg = Robolectric.buildActivity(Log.class, req.intent).setup().get();
		ListView lv = lg.findViewById(R.id.listV);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.LTP).performClick();
		answer(lg, Fav.class, fv -> fv.Open(null));
		shadowOf(d).receiveResult(req.intent, shadowOf(lg).getResultCode(), shadowOf(lg).getResultIntent());
		idle();
		assertEquals(ext + "/GsTemp/", G.path[M.ti()]);
		assertTrue(M.tbf().toString().startsWith("共有の文書。\n"));
	}

	/** Dsp menu 保存 → [Folder] → 共有フォルダ/ved → name → [OK]; returns the Intent Dsp then sends. */
	Intent saveToShare() throws Exception {
		write(new File(ext, "d.txt"), "保存する文書。\n", "Shift_JIS");
		G.path[0] = ext.getPath();
		G.fn[0] = "d.txt";
		G.share = G.rT[2] = URL;
		Dsp d = dsp();
		menu(d, R.id.menu_dsp_2);
		answer(d, Save.class, s -> {
			s.Folder(null);
			answer(s, Fsel2Pane.class, f -> {
				row(G.rN[2]).performClick();
				row("ved").performClick();
				f.findViewById(R.id.OK).performClick();
			});
			((EditText) s.findViewById(R.id.Fname)).setText("保存文.txt");
			s.OK(null);
		});
		Intent it = shadowOf(d).getNextStartedActivity();
		assertEquals(G.pack + ".Fvef", it.getComponent().getClassName());
		return it;
	}

	// C12 to the share: the document is written into the smb folder
	@Test
	public void c12SaveToSmbFolder() throws Exception {
		Intent it = saveToShare();
		assertTrue(it.getStringExtra("Mesg").contains("『保存文.txt』\nを保存しました。"));
		assertEquals(URL + "/ved", G.path[M.ti()]);
		assertArrayEquals("保存する文書。\r\n".getBytes("Shift_JIS"), Files.readAllBytes(new File(SHARE, "保存文.txt").toPath()));
	}

	// C16 on the share: Fvef lists the smb folder, the saved file first
	@Test
	public void c16SavedListOfSmbFolder() throws Exception {
		assertTrue(new File(SHARE, "s.txt").setLastModified(1000000000000L));
		Fvef f = Robolectric.buildActivity(Fvef.class, saveToShare()).setup().get();
		assertEquals("保存文.txt", f.adapter.getItem(0).getFname());
		assertTrue(((TextView) f.findViewById(R.id.Str)).getText().toString().contains("共有フォルダに保存された文書"));
	}

	// An smb entry that cannot be read (wrong password) is still registered, size 0; a tap on it
	// in the history offers to delete it
	@Test
	public void smbHistoryEntryUnreadable() {
		Dsp d = dsp();
		G.path[M.ti()] = "smb://ved:wrong@127.0.0.1/ved";
		G.fn[M.ti()] = "s.txt";
		Log.logSave(false);
		assertTrue(G.Linf[G.Lcnt - 1], G.Linf[G.Lcnt - 1].startsWith("0B "));
		menu(d, R.id.menu_dsp_1_1);
		Log lg = Robolectric.buildActivity(Log.class, shadowOf(d).getNextStartedActivityForResult().intent).setup().get();
		ListView lv = lg.findViewById(R.id.listV);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.LTP).performClick();
		assertTrue(shadowOf(lg).getNextStartedActivityForResult().intent.getStringExtra("Mesg").contains("は存在しません。"));
	}
}
