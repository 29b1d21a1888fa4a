/*
 * Tests the print-file screen Prt and the screens it starts: PrtEv for the format, PrtPv for the
 * preview, PrintDialogActivity for printing and Send for mail. setUp writes a 60-line UTF-8
 * document docs/test.txt, points G.path[0] and G.fn[0] at it and fixes the print settings
 * (vertical, sheet on, 20 by 20, no two-up, no gothic). It then drains the intents M started, so
 * that later reads of started activities see only what the tested screens start. make() picks the
 * file type and page range, presses OK and polls the main looper until the viewer intent appears.
 * Native graphics mode makes bitmaps hold real pixels that the tests can count.
 */
package co.jp.dorrolix.ved;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Jobs F1–F9: print files (PNG, TIFF, PDF), print, mail, print format and preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobsTest {
	/**
	 * Launched in setUp so that the app has started, and drained of started intents before each
	 * test.
	 */
	M m;
	File dir;

	@Before
	public void setUp() throws Exception {
		m = StartJobsTest.launch().get();
		Shadows.shadowOf(m.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		dir = new File(Environment.getExternalStorageDirectory(), "docs");
		dir.mkdirs();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 60; i++)
			sb.append("第").append(i).append("行の文章です。\n");
		try (FileOutputStream out = new FileOutputStream(new File(dir, "test.txt"))) {
			out.write(sb.toString().getBytes("UTF-8"));
		}
		// An empty G.prFold makes Prt use the document's folder, as f1 asserts.
		G.path[0] = dir.getPath();
		G.fn[0] = "test.txt";
		G.prFold = "";
		G.prVed = G.prSht = true;
		G.prDan = G.prGoth = false;
		// With 20 columns and 20 lines, this document comes to 4 pages, as f1 and f8 assert.
		G.prClval = G.prLnval = 20;
		G.tsz[0] = 0;                             // the document to print is G.fn (Prt reads it)
		while (Shadows.shadowOf(m).getNextStartedActivity() != null) ;
	}

	static Prt prt() {
		// setup() runs create, start and resume, so Prt reads the G settings made before the call.
		return Robolectric.buildActivity(Prt.class, new Intent().setClassName(G.pack, G.pack + ".Prt")).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks the file type and page range, presses 作成 and waits for the file; returns the viewer Intent. */
	static Intent make(Prt p, int typ, int from, int to) throws Exception {
		// typ indexes the buttons: 0 makes PNG, 1 TIFF and 2 PDF, as f3, f4 and f5 use them.
		p.findViewById(new int[] {R.id.Ftyp0, R.id.Ftyp1, R.id.Ftyp2}[typ]).performClick();
		((EditText) p.findViewById(R.id.Spg)).setText("" + from);
		((EditText) p.findViewById(R.id.Epg)).setText("" + to);
		p.OK(p.findViewById(R.id.Fname));
		// Polls at most 1200 times with a 50 ms sleep, about 60 s; peek does not consume the
		// intent, so the get below returns it, or null on timeout.
		for (int i = 0; i < 1200 && Shadows.shadowOf(p).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return Shadows.shadowOf(p).getNextStartedActivity();
	}

	/**
	 * Uses the TIFF reader of javax.imageio; callers read the page count and the images from the
	 * returned reader.
	 */
	static ImageReader tiff(File f) throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(f);
		ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
		r.setInput(in);
		return r;
	}

	@Test
	public void f1_pageCountNameAndRange() {
		Prt p = prt();
		// The field's text is passed as the failure message so that a mismatch shows what was
		// displayed.
		assertTrue(text(p, R.id.Fid), text(p, R.id.Fid).contains("test.txt"));
		// Prt fills the range with the whole document, from 1 to the last page 4, and the output
		// name is the document name without its extension.
		assertEquals("4", text(p, R.id.Epg));
		assertEquals("1", text(p, R.id.Spg));
		assertEquals("test", text(p, R.id.Fname));
		assertEquals(dir.getPath(), G.prFold);
	}

	@Test
	public void f2_chooseOutputFolder() {
		Prt p = prt();
		// Folder asks Fsel2Pane for a folder; the returned "FilePath" becomes G.prFold and is
		// shown in Fldn.
		p.Folder(null);
		ShadowActivity.IntentForResult r = Shadows.shadowOf(p).getNextStartedActivityForResult();
		assertEquals(G.pack + ".Fsel2Pane", r.intent.getComponent().getClassName());
		assertTrue(r.intent.getBooleanExtra("FromFold", false));
		File out = new File(Environment.getExternalStorageDirectory(), "out");
		out.mkdirs();
		Shadows.shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("FilePath", out.getPath()));
		assertEquals(out.getPath(), G.prFold);
		assertTrue(text(p, R.id.Fldn), text(p, R.id.Fldn).contains("out"));
	}

	@Test
	public void f3_pngPerPage() throws Exception {
		// PNG writes one file per page, test<page>.png, each 1920 wide; pages 1 to 2 must not
		// produce test3.png.
		Intent v = make(prt(), 0, 1, 2);
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals("image/*", v.getType());
		for (int pg = 1; pg <= 2; pg++) {
			java.awt.image.BufferedImage im = ImageIO.read(new File(dir, "test" + pg + ".png"));
			assertEquals(1920, im.getWidth());
		}
		assertFalse(new File(dir, "test3.png").exists());
	}

	@Test
	public void f4_multiPageBilevelTiff() throws Exception {
		G.prSht = false;                          // portrait sheet
		Prt p = prt();
		// Pages 2 to 3 go into one test.tif of two images, so image index 1 is page 3; it is 1 bit
		// per pixel, 1356 wide and 2400 × 0.8 = 1920 high in portrait.
		Intent v = make(p, 1, 2, 3);
		assertEquals("image/*", v.getType());
		ImageReader r = tiff(new File(dir, "test.tif"));
		assertEquals(2, r.getNumImages(true));
		java.awt.image.BufferedImage im = r.read(1);
		assertEquals(1, im.getColorModel().getPixelSize());
		assertEquals(1356, im.getWidth());
		assertEquals((int) (2400 * 0.8f), im.getHeight());
		// Samples every fourth pixel on both axes, one in 16, and counts pure black; more than 100
		// shows the grid and text were drawn.
		int black = 0;
		for (int y = 0; y < im.getHeight(); y += 4)
			for (int x = 0; x < im.getWidth(); x += 4)
				if ((im.getRGB(x, y) & 0xFFFFFF) == 0) black++;
		assertTrue("grid and text drawn: " + black, black > 100);
		// Send becomes visible only once a file has been made.
		assertEquals(View.VISIBLE, p.findViewById(R.id.Send).getVisibility());
	}

	@Test
	public void f4_tiffThatCannotBeOpenedEndsTheRun() throws Exception {
		// A folder named test.tif blocks the output file, so the run must end and close the
		// progress dialog instead of going on.
		new File(dir, "test.tif").mkdir();        // a folder already has the file's name
		Prt p = prt();
		p.findViewById(R.id.Ftyp1).performClick();
		((EditText) p.findViewById(R.id.Epg)).setText("2");
		p.OK(p.findViewById(R.id.Fname));
		// Waits at most 400 × 50 ms, about 20 s, for Prt.prgDlg to close while idling the looper.
		for (int i = 0; i < 400 && Prt.prgDlg.isShowing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(Prt.prgDlg.isShowing());      // page 2 did not write to the missing stream
	}

	@Test
	public void f5_pdfInPrintDirection() throws Exception {
		// With G.prVed still true, the PDF follows the print direction rather than the screen's.
		G.ved = false;                            // screen horizontal, print vertical
		Prt p = prt();
		Intent v = make(p, 2, 1, 4);
		assertEquals("application/pdf", v.getType());
		String pdf = new String(Files.readAllBytes(new File(dir, "test.pdf").toPath()), "ISO-8859-1");
		assertTrue(pdf.startsWith("%PDF"));
		// split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of matches: 4 page objects and 3 text fonts with the vertical encoding.
		assertEquals(4, pdf.split("/Type /Page\r\n", -1).length - 1);
		assertEquals(3, pdf.split("/Encoding /90ms-RKSJ-V", -1).length - 1);  // text fonts vertical
	}

	@Test
	public void f5_gothicPdfKeepsBodyFontAfterRuby() throws Exception {
		// One line holding a ruby in 《》 checks that the gothic body font F1 is used and that no Tf
		// ever selects F3.
		Files.write(new File(dir, "test.txt").toPath(), "漢字《かんじ》の後も本文です。\n".getBytes("UTF-8"));
		G.prGoth = true;
		make(prt(), 2, 1, 1);
		String pdf = new String(Files.readAllBytes(new File(dir, "test.pdf").toPath()), "ISO-8859-1");
		assertTrue(pdf.contains("/F1 "));
		assertFalse(pdf, java.util.regex.Pattern.compile("/F3 \\d+ Tf").matcher(pdf).find()); // F3 is always bold
	}

	@Test
	public void f6_printPageByPage() throws Exception {
		Prt p = prt();
		// Before any file exists, CrdPrt starts nothing.
		p.CrdPrt(null);                           // nothing made yet
		assertNull(Shadows.shadowOf(p).peekNextStartedActivity());
		make(p, 0, 1, 2);
		// After PNG pages 1 to 2, CrdPrt hands test1.png as image/png to PrintDialogActivity,
		// which shows the file name first.
		p.CrdPrt(null);
		ShadowActivity.IntentForResult r = Shadows.shadowOf(p).getNextStartedActivityForResult();
		assertEquals(PrintDialogActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(dir, "test1.png")), r.intent.getData());
		assertEquals("image/png", r.intent.getType());
		PrintDialogActivity d = Robolectric.buildActivity(PrintDialogActivity.class, r.intent).setup().get();
		String shown = ((TextView) ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertTrue(shown, shown.startsWith("test1.png"));
		// A RESULT_OK from printing brings a Db asking whether to continue; an OK answer carrying
		// Num 0 starts printing test2.png.
		Shadows.shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
		ShadowActivity.IntentForResult yn = Shadows.shadowOf(p).getNextStartedActivityForResult();
		assertTrue(yn.intent.getStringExtra("Mesg").contains("続けますか"));
		Shadows.shadowOf(p).receiveResult(yn.intent, Activity.RESULT_OK, new Intent().putExtra("Num", 0));
		r = Shadows.shadowOf(p).getNextStartedActivityForResult();
		assertEquals(Uri.fromFile(new File(dir, "test2.png")), r.intent.getData());
	}

	@Test
	public void f7_mailThePdf() throws Exception {
		File out = new File(Environment.getExternalStorageDirectory(), "out");
		out.mkdirs();
		// The output folder differs from the document's, so the mail must attach the file from
		// G.prFold.
		G.prFold = out.getPath();                 // print folder differs from the document folder
		Prt p = prt();
		make(p, 2, 1, 1);
		p.findViewById(R.id.Send).performClick();
		Intent it = Shadows.shadowOf(p).getNextStartedActivity();
		assertEquals(G.pack + ".Send", it.getComponent().getClassName());
		Send s = Robolectric.buildActivity(Send.class, it).setup().get();
		((EditText) s.findViewById(R.id.Adrs)).setText("a@b.example");
		// SendB builds an ACTION_SEND with the typed address as the EXTRA_EMAIL array and the PDF
		// in out/ as EXTRA_STREAM.
		s.SendB(null);
		Intent mail = Shadows.shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"a@b.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Uri u = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(u.toString(), u.toString().endsWith("/out/test.pdf"));
	}

	@Test
	public void f8_printFormat() {
		Prt p = prt();
		p.Form(null);
		ShadowActivity.IntentForResult r = Shadows.shadowOf(p).getNextStartedActivityForResult();
		assertEquals(G.pack + ".PrtEv", r.intent.getComponent().getClassName());
		// Form starts PrtEv for a result, with the page count 4 passed as MaxPg.
		assertEquals(4, r.intent.getIntExtra("MaxPg", 0));
		// Setting 40 before PrtEv is built shows that the screen takes its starting values from G,
		// as the Num0 check confirms.
		G.prClval = 40;
		G.prLnval = 40;
		PrtEv e = Robolectric.buildActivity(PrtEv.class, r.intent).setup().get();
		assertEquals("40", text(e, R.id.Num0));
		e.Set400(null);                           // 20×20 preset
		e.findViewById(R.id.Dan).performClick();  // two per sheet
		e.OK(e.findViewById(R.id.Dan));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(e).getResultCode());
		assertEquals(20, G.prClval);
		assertTrue(G.prDan);
		// Feeding PrtEv's result back makes Prt recount: 4 pages at two per sheet give 4 / 2 = 2
		// as the last page.
		Shadows.shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
		assertEquals("2", text(p, R.id.Epg));     // 4 pages on 2 sheets
	}

	@Test
	public void f9_previewPageOne() {
		Prt p = prt();
		// Pview starts PrtPv, which shows page 1 as a 1000 × 707 bitmap while the sheet setting is
		// on.
		p.Pview(null);
		Intent it = Shadows.shadowOf(p).getNextStartedActivity();
		assertEquals(G.pack + ".PrtPv", it.getComponent().getClassName());
		PrtPv v = Robolectric.buildActivity(PrtPv.class, it).setup().get();
		Bitmap bm = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.Image)).getDrawable()).getBitmap();
		assertEquals(1000, bm.getWidth());
		assertEquals(707, bm.getHeight());
		int drawn = 0;
		// Samples every third pixel and counts those that are not white; more than 100 shows the
		// page was drawn.
		for (int y = 0; y < 707; y += 3)
			for (int x = 0; x < 1000; x += 3)
				if ((bm.getPixel(x, y) & 0xFFFFFF) != 0xFFFFFF) drawn++;
		assertTrue("" + drawn, drawn > 100);
		v.Close(null);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(v).getResultCode());
	}

	@Test
	public void prtRefusals() {
		// Each refusal is checked in turn on the same screen, and each check reads the message or
		// toast that it alone produces.
		Prt p = prt();
		p.findViewById(R.id.Ftyp2).performClick();
		G.prVed = false;                          // PDF only for vertical print
		p.OK(p.findViewById(R.id.Fname));
		assertTrue(Shadows.shadowOf(p).getNextStartedActivity().getStringExtra("Mesg").contains("PDF"));
		G.prVed = true;
		((EditText) p.findViewById(R.id.Epg)).setText("");
		p.OK(p.findViewById(R.id.Fname));
		// An empty last page is refused with a Db message about numbers.
		assertTrue(Shadows.shadowOf(p).getNextStartedActivity().getStringExtra("Mesg").contains("数値"));
		((EditText) p.findViewById(R.id.Epg)).setText("5");
		// The range message goes to M.CtText rather than to a Db.
		p.OK(p.findViewById(R.id.Fname));         // past the last page
		assertEquals("入力値が不適正です。\n範囲値を修整してください。", M.CtText.getText().toString());
		// A missing output folder is refused through a Db that names the folder.
		G.prFold = dir.getPath() + "/none";
		p.OK(p.findViewById(R.id.Fname));
		assertTrue(Shadows.shadowOf(p).getNextStartedActivity().getStringExtra("Mesg").contains("ﾌｫﾙﾀﾞ"));
		G.fn[0] = "";                             // no document loaded
		// Only create() is run, because Prt finishes during creation when there is no document.
		assertTrue(Robolectric.buildActivity(Prt.class, new Intent().setClassName(G.pack, G.pack + ".Prt")).create().get().isFinishing());
	}
}
