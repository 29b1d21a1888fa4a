package co.jp.dorrolix.ved;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Jobs B1–B12: the viewer Dsp, reached from the launcher M as the user reaches it. The devices are
 * Robolectric's: accelerometer (ShadowSensorManager), microphone (ShadowAudioRecord feeding the
 * real Fft and FFT4g), TTS engine (ShadowTextToSpeech). Settings that Env's tabs store (G.VbPg,
 * G.ShPg, G.Vfpg) are set directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
	M m;
	File dir;
	static volatile boolean loud; // the microphone hears a hiss

	@Before
	public void setUp() {
		m = StartJobsTest.launch().get();
		Shadows.shadowOf(m.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO);
		dir = new File(Environment.getExternalStorageDirectory(), "docs");
		dir.mkdirs();
		G.Div = G.Dtx = G.Sync = G.prev = G.help = G.Vfpg = G.Vfex = false;
		G.ShPg = G.VbPg = G.Vfct = G.edcnt = 0;
		G.v = 0;
		G.cl[0] = G.cl[1] = 0;
		G.ved = true;
		G.fsz[0] = G.fsz[1] = 20;
		G.ud[0] = G.ud[1] = false;
		G.edSec = 1;
		Dsp.jmpLt = null;
		Dsp.RowFl = null;
		Dsp.drawBusy = false;
		Fft.rcvFlg = true;
		Fft.upWait = false;
	}

	@After
	public void tearDown() {
		new Fft().spkDetect(null);
		ShadowAudioRecord.clearSource();
	}

	void write(String name, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	static String rows(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++)
			sb.append("第").append(i).append("行の文章です。\n");
		return sb.toString();
	}

	/** Writes test.txt, makes it the last document and taps M; returns the Intent M sends. */
	Intent tapM(String text) throws Exception {
		write("test.txt", text);
		G.path[0] = dir.getPath();
		G.fn[0] = "test.txt";
		m.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent it = Shadows.shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(G.pack + ".Dsp", it.getComponent().getClassName());
		return it;
	}

	<T extends Activity> ActivityController<T> start(Class<T> cls, Intent it, Activity caller) {
		ActivityController<T> c = Robolectric.buildActivity(cls, it);
		if (caller != null)
			Shadows.shadowOf(c.get()).setCallingActivity(new ComponentName(caller, caller.getClass()));
		c.setup().windowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		return c;
	}

	Dsp dsp(Intent it) {
		return start(Dsp.class, it, null).get();
	}

	/** The screen that caller started for a result, built from the Intent it sent. */
	<T extends Activity> T called(Activity caller, Class<T> cls) {
		ShadowActivity.IntentForResult r = Shadows.shadowOf(caller).peekNextStartedActivityForResult();
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		return start(cls, r.intent, caller).get();
	}

	/** Hands the finished screen's result back to its caller. */
	void result(Activity caller, Activity callee) {
		ShadowActivity.IntentForResult r = Shadows.shadowOf(caller).getNextStartedActivityForResult();
		ShadowActivity s = Shadows.shadowOf(callee);
		Shadows.shadowOf(caller).receiveResult(r.intent, s.getResultCode(), s.getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Answers the yes/no dialog (Db) that caller asked. */
	void answer(Activity caller, boolean yes) {
		Db db = called(caller, Db.class);
		if (yes)
			db.Yes(null);
		else
			db.No(null);
		result(caller, db);
	}

	static String title(int pane) {
		return Dsp.tB[pane].getText().toString();
	}

	static int page(int pane) {
		Matcher mt = Pattern.compile("　(\\d+)/(\\d+)頁").matcher(title(pane));
		assertTrue(title(pane), mt.find());
		return Integer.parseInt(mt.group(1));
	}

	static void tap(Dsp d, int x, int y, long t) {
		View v = Dsp.pgV[0];
		d.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		d.onTouch(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void key(Activity a, int code, int meta) {
		a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
		a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
	}

	static void clickMenu(int id) {
		Dialog dg = ShadowDialog.getLatestDialog();
		dg.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void b1_showsDocumentAsPages() throws Exception {
		Dsp d = dsp(tapM(rows(300)));
		assertFalse(d.isFinishing());
		assertTrue(title(0), title(0).startsWith("test.txt　1/"));
		assertTrue(title(0), title(0).endsWith("1/301行"));
		assertTrue(Dsp.pgV[0] instanceof ExView);
	}

	@Test
	public void b2_tapOuterFifthTurnsPages() throws Exception {
		Dsp d = dsp(tapM(rows(300)));
		int x = G.wsz[0] / 2, y = G.hsz[0] / 2;
		if (G.ved)
			x = G.wsz[0] / 10; // left edge of vertical text goes forward
		else
			y = G.hsz[0] - G.hsz[0] / 10;
		tap(d, G.wsz[0] / 2, G.hsz[0] / 2, 1000); // the middle turns nothing
		assertEquals(1, page(0));
		tap(d, x, y, 10000);
		assertEquals(2, page(0));
		G.prev = true; // reversed: the same edge goes back
		tap(d, x, y, 20000);
		assertEquals(1, page(0));
		key(d, G.ved ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_DOWN, 0);
		assertTrue(Dsp.drawBusy); // the D-pad moved the cursor and asked for a redraw
	}

	@Test
	public void b3_volumeKeysTurnPagesAndMuteRinger() throws Exception {
		AudioManager am = (AudioManager) m.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		G.VbPg = 1;
		ActivityController<Dsp> c = start(Dsp.class, tapM(rows(300)), null);
		key(c.get(), KeyEvent.KEYCODE_VOLUME_DOWN, 0);
		assertEquals(2, page(0));
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_RING));
		key(c.get(), KeyEvent.KEYCODE_VOLUME_UP, 0);
		assertEquals(1, page(0));
		c.pause().stop().destroy();
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
		// Env [新規編集] finishes the muted viewer and starts a new one, which is created before
		// the old one is destroyed.
		c = start(Dsp.class, tapM(rows(300)), null);
		key(c.get(), KeyEvent.KEYCODE_VOLUME_DOWN, 0);
		c.pause().stop();
		start(Dsp.class, tapM(rows(300)), null);
		c.destroy();
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void b4_shakeTurnsPages() throws Exception {
		SensorManager sm = (SensorManager) m.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Shadows.shadowOf(sm).addSensor(acc);
		G.ShPg = 2;
		ActivityController<Dsp> c = start(Dsp.class, tapM(rows(300)), null);
		shake(sm, acc, 2000, 9.8f, 0f); // at rest
		shake(sm, acc, 200, 6.8f, 0f); // vertical jerk: next
		assertEquals(2, page(0));
		shake(sm, acc, 1500, 6.8f, 0f);
		shake(sm, acc, 200, 6.8f, 5f); // horizontal jerk: previous
		assertEquals(1, page(0));
		c.pause().stop().destroy();
		assertTrue(Shadows.shadowOf(sm).getListeners().isEmpty()); // the sensor is let go
	}

	static void shake(SensorManager sm, Sensor acc, long after, float z, float x) {
		ShadowLooper.idleMainLooper(after, java.util.concurrent.TimeUnit.MILLISECONDS);
		Shadows.shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { x, 0f, z }).build());
	}

	/** The microphone: a 5 kHz tone while loud, silence otherwise. */
	static void mic() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
				for (int i = 0; i < n / 2; i++) {
					short s = loud ? (short) (12000 * Math.sin(2 * Math.PI * 80 * i / 256.0)) : 0;
					b[off + 2 * i] = (byte) s;
					b[off + 2 * i + 1] = (byte) (s >> 8);
				}
				return n;
			}
		});
	}

	static void hiss(boolean longOne) throws Exception {
		loud = true;
		Thread.sleep(60);
		ShadowLooper.idleMainLooper();
		if (longOne) { // Fft times the hiss by the wall clock
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
		}
		loud = false;
		Thread.sleep(60);
		ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS); // pause after a hit
	}

	@Test
	public void b5_hissTurnsPages() throws Exception {
		mic();
		G.Vfpg = true;
		G.Vfvl = 25;
		G.Vffq = 3500;
		dsp(tapM(rows(300)));
		assertNotNull(Fft.audioRec);
		hiss(false); // short: next
		assertEquals(2, page(0));
		hiss(true); // long: previous
		assertEquals(1, page(0));
		new Fft().spkDetect(null); // M.exit_proc's stop reaches the running recorder
		assertNull(Fft.audioRec);
	}

	@Test
	public void b6_tuneHissDetection() throws Exception {
		mic();
		G.Vfvl = 25;
		G.Vffq = 3500;
		ActivityController<Fft> c = start(Fft.class, new Intent().setClassName(G.pack, G.pack + ".Fft"), null);
		c.windowFocusChanged(true);
		Fft f = c.get();
		assertNotNull(Fft.audioRec);
		hiss(false);
		assertEquals(1, Fft.hitCnt);
		hiss(true);
		assertEquals(0, Fft.hitCnt);
		((SeekBar) f.findViewById(R.id.Sb0)).setProgress(40);
		assertEquals(40, G.Vfvl);
		assertEquals("40", ((TextView) f.findViewById(R.id.Num0)).getText().toString());
		((SeekBar) f.findViewById(R.id.Sb1)).setProgress(4900);
		assertEquals(5000, G.Vffq);
		Bitmap bm = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		f.findViewById(R.id.view).draw(new Canvas(bm)); // the live graph draws
		c.pause().stop().destroy(); // left with 発声頁替 off: the recorder is released
		assertNull(Fft.audioRec);
	}

	@Test
	public void b7_fontSizeByKeys() throws Exception {
		Dsp d = dsp(tapM(rows(300)));
		G.fsz[0] = 74;
		key(d, KeyEvent.KEYCODE_PERIOD, 12353);
		assertEquals(75, G.fsz[0]);
		assertEquals("文字サイズ変更(15-75)：75", title(0));
		key(d, KeyEvent.KEYCODE_PERIOD, 12353); // 75 is the most
		assertEquals(75, G.fsz[0]);
		key(d, KeyEvent.KEYCODE_COMMA, 12353);
		assertEquals(74, G.fsz[0]);
	}

	@Test
	public void b8_undoLastEdit() throws Exception {
		Dsp d = dsp(tapM(rows(30)));
		String before = M.tbf().toString();
		key(d, KeyEvent.KEYCODE_F1, 0); // opens the editor on the cursor's range
		Intent edit = Shadows.shadowOf(d).peekNextStartedActivityForResult().intent;
		assertEquals(G.pack + ".Edit", edit.getComponent().getClassName());
		G.ebuf = "書き加えた行\n" + G.ebuf; // what Edit leaves on OK
		Shadows.shadowOf(d).receiveResult(Shadows.shadowOf(d).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent());
		assertTrue(M.tbf().toString().contains("書き加えた行"));
		assertTrue(title(0), title(0).contains("[編集1/10]"));
		d.Menu(null);
		clickMenu(R.id.menu_dsp_3);
		answer(d, true);
		assertEquals(before, M.tbf().toString());
	}

	/** Taps the Dsp title and ticks 画面分割 (and 2文書) in Env's split dialog; returns Env. */
	Env split(Dsp d, boolean div, boolean dtx, int ratio) {
		d.Title(null);
		Env env = called(d, Env.class);
		((CheckBox) env.findViewById(R.id.Div)).setChecked(div);
		env.Div(null);
		((CheckBox) env.findViewById(R.id.Dtx)).setChecked(dtx);
		env.onProgressChanged((SeekBar) env.findViewById(R.id.MsSb), ratio - 30, true);
		env.OK(null);
		return env;
	}

	@Test
	public void b9_splitView() throws Exception {
		G.ved = false; // horizontal text: the legacy canvas records what each pane draws
		Dsp d = dsp(tapM(rows(300)));
		Env env = split(d, true, false, 40);
		result(d, env);
		assertTrue(G.Div);
		assertEquals(40, G.DvPe);
		Intent re = Shadows.shadowOf(d).getNextStartedActivity(); // Dsp restarts itself split
		assertEquals(G.pack + ".Dsp", re.getComponent().getClassName());
		Dsp d2 = dsp(re);
		assertTrue(Dsp.pgV[1] instanceof ExView2);
		assertTrue(title(1), title(1).startsWith("test.txt　1/"));
		d2.onProgressChanged(Dsp.sB[0], 150, true); // pane 0's bar to the middle; pane 1 stays
		assertTrue(drawn(0), drawn(0).contains("第" + row(0) + "行") && row(0) > 100);
		assertTrue(drawn(1), drawn(1).contains("第1行の文章です。"));
		G.Sync = true; // synced scrolling: pane 1 follows to the same row
		d2.onProgressChanged(Dsp.sB[0], 100, true);
		assertEquals(row(0), row(1));
		assertTrue(drawn(1).contains("第" + row(0) + "行"));
	}

	/** What the pane's view draws, as the legacy canvas records it. */
	static String drawn(int pane) {
		Canvas cv = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		Dsp.pgV[pane].draw(cv);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Shadows.shadowOf(cv).getTextHistoryCount(); i++)
			sb.append(Shadows.shadowOf(cv).getDrawnTextEvent(i).text);
		return sb.toString();
	}

	static int row(int pane) {
		Matcher mt = Pattern.compile(" (\\d+)/(\\d+)行").matcher(title(pane));
		assertTrue(title(pane), mt.find());
		return Integer.parseInt(mt.group(1));
	}

	@Test
	public void b10_secondDocumentInOtherPane() throws Exception {
		Dsp d = dsp(tapM(rows(100)));
		write("second.txt", rows(20));
		Env env = split(d, true, true, 50);
		assertTrue(G.Dtx); // the tx_add choice is shown
		env.Sel(null); // [テキスト選択]: the picker answers with the chosen file
		Intent pick = new Intent().putExtra("FilePath", dir.getPath()).putExtra("FileName0", "second.txt");
		Shadows.shadowOf(env).receiveResult(Shadows.shadowOf(env).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, pick);
		assertTrue(env.isFinishing());
		result(d, env);
		Dsp d2 = dsp(Shadows.shadowOf(d).getNextStartedActivity());
		assertTrue(title(0), title(0).startsWith("主：test.txt"));
		assertTrue(title(1), title(1).startsWith("副：second.txt"));
		// end it, keeping the main document
		d2.Title(null);
		Env env2 = called(d2, Env.class);
		((CheckBox) env2.findViewById(R.id.Dtx)).setChecked(false);
		env2.OK(null);
		((android.widget.RadioButton) env2.findViewById(R.id.Brd20)).setChecked(true);
		env2.OK_RMV(null);
		assertFalse(G.Dtx);
		Intent re = Shadows.shadowOf(env2).getNextStartedActivity();
		assertEquals(G.pack + ".Dsp", re.getComponent().getClassName());
		dsp(re);
		assertTrue(title(0), title(0).startsWith("test.txt"));
	}

	@Test
	public void b11_readAloud() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
		String text = "｜漢字《かんじ》を読む。［＃注記］\n";
		for (int i = 1; i <= 10; i++)
			text += "行" + i + "。\n";
		Dsp d = dsp(tapM(text));
		d.Menu(null);
		clickMenu(R.id.menu_dsp_6_5);
		Intent spk = Shadows.shadowOf(d).getNextStartedActivity();
		assertTrue(spk.getBooleanExtra("Spk", false));
		Dsp d2 = dsp(spk);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is up
		assertEquals(Locale.JAPANESE, Shadows.shadowOf(tts).getCurrentLanguage());
		d2.Go(d2.findViewById(R.id.Go));
		for (int i = 0; i < 500 && Dsp.jmpLt != null; i++) { // the reader paces itself, 50 ms a character
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNull("reading ended", Dsp.jmpLt);
		List<String> said = Shadows.shadowOf(tts).getSpokenTextList();
		assertEquals("かんじを読む。", said.get(0)); // ruby read, note skipped
		assertEquals("行10。", said.get(said.size() - 1));
		assertTrue(title(0), row(0) > 1); // the page followed the reading
	}

	@Test
	public void b12_allHelpThenBackRestores() throws Exception {
		tapM(rows(50));
		String doc = M.tbf().toString();
		m.Menu(null);
		clickMenu(R.id.menu_main_7);
		Intent it = Shadows.shadowOf(m).getNextStartedActivity();
		assertTrue(it.getBooleanExtra("Help", false));
		Dsp d = dsp(it);
		assertTrue(title(0), title(0).startsWith("全ヘルプ一括表示"));
		assertTrue(M.tbf().toString().startsWith("これは全ヘルプの一括表示です。"));
		key(d, KeyEvent.KEYCODE_BACK, 0);
		assertTrue(d.isFinishing());
		assertFalse(G.help);
		assertEquals("test.txt", G.fn[0]);
		assertEquals(doc, M.tbf().toString());
	}

	/** Rules: back from a file opened from a filer asks before dropping edits; trial caps turns at 50. */
	@Test
	public void rules_backAsksBeforeDroppingEditsAndTrialTurnCap() throws Exception {
		Intent it = tapM(rows(300)).putExtra("Filer", true);
		G.ptsv = "/sdcard/prev";
		G.fnsv = "prev.txt";
		Dsp d = dsp(it);
		G.Vfct = 50;
		d.pgChg(true); // the 51st turn in trial
		assertEquals(1, page(0));
		G.ud[0] = true;
		key(d, KeyEvent.KEYCODE_BACK, 0);
		assertFalse(d.isFinishing()); // waits for the answer
		answer(d, true);
		assertTrue(d.isFinishing());
		assertEquals("/sdcard/prev", G.path[0]);
		assertEquals("prev.txt", G.fn[0]);
	}
}
