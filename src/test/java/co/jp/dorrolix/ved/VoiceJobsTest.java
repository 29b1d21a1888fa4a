/*
 * Robolectric tests for the voice pad (Voice), its dictionary, settings and share screens, and for
 * voice input in the editor. Each test feeds fake recognizer results, presses keys and menu items,
 * then checks the shared static state on G (vbf, DicCnt, the flags) and the views. setUp launches
 * M and resets G's voice buffer, counter and flags so one test's text and settings do not carry
 * into the next. The helpers say, menu and yes stand in for speech, the ﾒﾆｭｰ key and the Db
 * confirm dialog, so each needs the activity it acts on to exist already.
 */
package co.jp.dorrolix.ved;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Jobs C6, C21–C25: voice input in the editor, the voice pad, its dictionary, settings and sharing. */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {
	/**
	 * Main activity from StartJobsTest.launch: it receives the permission grants, and c6 starts
	 * the editor path from it.
	 */
	M m;
	/**
	 * Controller of the last opened Voice pad only, or null when there is none; tearDown checks it
	 * and c25 clears it by hand.
	 */
	ActivityController<?> ctl;

	@Before
	public void setUp() {
		m = StartJobsTest.launch().get();
		// Both permissions are granted on the application up front, so no request dialog
		// interrupts the flows.
		Shadows.shadowOf(m.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO);
		// inpCnt counts results toward the trial limit that voicePadRules reaches by setting it to
		// 30.
		G.vbf = new StringBuffer();
		G.inpCnt = 0;
		// The auto-newline and CRLF flags start off, so results go in unchanged unless a test
		// turns one on, as c23 and c25 do.
		G.atSel = G.atCr0 = G.atCr1 = G.crlf = false;
	}

	@After
	public void tearDown() {
		// Only the tracked Voice pad is torn down here; the other screens a test builds are left
		// as they are.
		if (ctl != null) ctl.pause().stop().destroy();
	}

	/** Opens the screen with the Intent its caller (Cmenu / Voice menu) sends. */
	<T extends Activity> T open(Class<T> c) {
		// setup() runs create, start and resume, and the explicit class name matches the Intent
		// the calling menu sends.
		ActivityController<T> a = Robolectric.buildActivity(c, new Intent().setClassName(G.pack, c.getName())).setup();
		if (c == Voice.class) {
			a.windowFocusChanged(true);
			ctl = a;
		}
		return a.get();
	}

	/**
	 * Candidates go in order, the first as the best result, and go to the most recently created
	 * SpeechRecognizer, so a voice screen must have made one.
	 */
	static void say(String... cands) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(cands)));
		((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())).triggerOnResults(b);
	}

	static String toast() {
		return M.CtText.getText().toString();
	}

	/** Voice menu item n (ﾒﾆｭｰ key opens the menu); returns the Intent it sends, if any. */
	static Intent menu(Voice v, int n) {
		// Menu0 + n works only while the menu item ids are consecutive.
		v.findViewById(R.id.Key21).performClick();
		v.findViewById(R.id.Menu0 + n).performClick();
		// Returns null for items that start no screen, such as copy, paste and clear.
		return Shadows.shadowOf(v).getNextStartedActivity();
	}

	/** Answers Yes in the Db dialog the activity has asked for. */
	static void yes(Activity a) {
		// Takes the pending for-result start, checks that it is Db, and answers RESULT_OK, echoing
		// Num so the asker can match the answer to its question.
		ShadowActivity.IntentForResult r = Shadows.shadowOf(a).getNextStartedActivityForResult();
		assertEquals(G.pack + ".Db", r.intent.getComponent().getClassName());
		Shadows.shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
				new Intent().putExtra("Num", r.intent.getIntExtra("Num", -1)));
	}

	@Test
	public void c21_dictateIntoVoicePad() {
		Voice v = open(Voice.class);
		// Only the first candidate goes in, and its trailing 。 is dropped: "今日は晴れ。" becomes
		// "今日は晴れ".
		say("今日は晴れ。", "京は晴れ", "今日は腫れ");
		assertEquals("今日は晴れ", G.vbf.toString());
		assertTrue(((TextView) v.findViewById(R.id.Candi1)).getText().toString().contains("京は晴れ"));
		say("2");                               // spoken digit: candidate 2 replaces the insert
		assertEquals("京は晴れ", G.vbf.toString());
		say("改行");                             // dictionary command ￥n
		v.findViewById(R.id.Key1).performClick(); // on-screen key 。
		assertEquals("京は晴れ\n。", G.vbf.toString());
		assertEquals("京は晴れ\n。", ((EditText) v.findViewById(R.id.View)).getText().toString());
	}

	@Test
	public void c22_copyPasteClear() {
		Voice v = open(Voice.class);
		say("本日は晴天なり");
		// Item 0 copies the pad, item 1 pastes the clipboard at the caret and so doubles the text,
		// and item 3 clears it after the Db answer.
		menu(v, 0);
		ClipboardManager cb = (ClipboardManager) v.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("本日は晴天なり", cb.getPrimaryClip().getItemAt(0).getText().toString());
		menu(v, 1);
		assertEquals("本日は晴天なり本日は晴天なり", G.vbf.toString());
		menu(v, 3);
		yes(v);
		assertEquals("", G.vbf.toString());
		assertEquals("", ((EditText) v.findViewById(R.id.View)).getText().toString());
	}

	@Test
	public void c23_shareVoiceText() {
		Voice v = open(Voice.class);
		say("明日の予定\n会議は十時");
		// With crlf on, the shared body gets \r\n, while the name field and the subject lose the
		// newline altogether.
		G.crlf = true;
		Intent it = menu(v, 2);
		assertEquals(G.pack + ".VoiceShare", it.getComponent().getClassName());
		VoiceShare s = Robolectric.buildActivity(VoiceShare.class, it).setup().get();
		assertEquals("明日の予定会議は十時", ((EditText) s.findViewById(R.id.Name)).getText().toString());
		// Send starts a chooser that wraps ACTION_SEND and then finishes the share screen.
		s.Send(null);
		Intent ch = Shadows.shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
		Intent send = ch.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("明日の予定会議は十時", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("明日の予定\r\n会議は十時", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(s.isFinishing());
	}

	@Test
	public void c24_editDictionaryAndBackUp() throws Exception {
		Voice v = open(Voice.class);
		int n = G.DicCnt;
		Intent it = menu(v, 4);
		assertEquals(G.pack + ".VoiceDic", it.getComponent().getClassName());
		VoiceDic d = Robolectric.buildActivity(VoiceDic.class, it).setup().get();
		d.talk.setText("ほし");
		d.inp.setText("★");
		d.ADD(null);
		// The counter shows "count/100"; one ADD raises it by one.
		assertEquals(n + 1 + "/100", ((TextView) d.findViewById(R.id.Cnt)).getText().toString());
		// OK writes the JSON backup into G.gsFold, which the next assertion reads back.
		d.OK(null);
		File json = new File(G.gsFold, "原稿作文変換辞書保存（削除注意）.json");
		assertTrue(new String(Files.readAllBytes(json.toPath()), "UTF-8").contains("★"));
		say("ほし");                              // the new pair is used by the voice pad
		assertEquals("★", G.vbf.toString());
		// dicLoad refills the table from the backup; the added pair sits at index n, after the
		// earlier pairs.
		G.DicCnt = 0;                            // a lost dictionary is restored from the backup
		VoiceDic.dicLoad(v);
		assertEquals(n + 1, G.DicCnt);
		assertEquals("★", G.DicInp[n]);
	}

	@Test
	public void c25_voiceSettings() {
		Voice v = open(Voice.class);
		Intent it = menu(v, 5);
		assertEquals(G.pack + ".VoiceEnv", it.getComponent().getClassName());
		VoiceEnv e = Robolectric.buildActivity(VoiceEnv.class, it).setup().get();
		((CheckBox) e.findViewById(R.id.AtCr1)).setChecked(true);
		// The new values reach G.efsz and G.tout only after OK is pressed.
		e.onProgressChanged((SeekBar) e.findViewById(R.id.Sb0), 10, true);   // size 40
		e.onProgressChanged((SeekBar) e.findViewById(R.id.Sb1), 2, true);    // 5 s
		e.OK(null);
		assertTrue(G.atCr1);
		assertEquals(40, G.efsz);
		assertEquals(5, G.tout);
		assertEquals(40f, Voice.edTx.getTextSize(), 0.1);
		say("まる");                              // 。 with the newline setting on
		assertEquals("。\n", G.vbf.toString());
		// The first pad is destroyed, so reopening it shows whether the size was kept.
		ctl.pause().stop().destroy();            // the size holds when the pad opens again
		ctl = null;
		open(Voice.class);
		assertEquals(40f, Voice.edTx.getTextSize(), 0.1);
	}

	@Test
	public void c6_dictateIntoEditor() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "docs");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "test.txt"))) {
			out.write("一行目\n二行目\n".getBytes("UTF-8"));
		}
		// Slot 0 is pointed at the two-line UTF-8 file, so the touch on M opens Dsp for it and
		// Dsp's callEdit opens Edit.
		G.path[0] = dir.getPath();
		G.fn[0] = "test.txt";
		long t = SystemClock.uptimeMillis();
		m.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Dsp d = Robolectric.buildActivity(Dsp.class, Shadows.shadowOf(m).getNextStartedActivityForResult().intent).setup().get();
		// Running the queued main-looper work first lets Dsp finish what it posted before
		// callEdit.
		ShadowLooper.idleMainLooper();
		d.callEdit();
		ActivityController<Edit> ec = Robolectric.buildActivity(Edit.class, Shadows.shadowOf(d).getNextStartedActivityForResult().intent).setup();
		Edit e = ec.get();
		e.findViewById(R.id.Voice).performClick();
		assertTrue(Edit.keyMod);
		// The caret index is kept to find the two inserted characters.
		int at = G.ecurs;
		say("晴れ。", "腫れ");
		String txt = G.exed.getText().toString();
		assertEquals("晴れ", txt.substring(at, at + 2));
		say("2");                               // spoken candidate number
		assertEquals("腫れ", G.exed.getText().toString().substring(at, at + 2));
		say("6");                               // 6 deletes the insert
		// Idling for two seconds lets the delayed step after the deletion run before the text is
		// checked.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(txt.replace("晴れ", ""), G.exed.getText().toString());
		ec.pause().stop().destroy();
	}

	@Test
	public void voicePadRules() {
		Voice v = open(Voice.class);
		say("一つ目");
		say("6");                               // 6 of five candidates: insert removed, blink runs
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("", G.vbf.toString());
		say("二つ目");
		say("三つ目");
		// Four BS presses on "二つ目三つ目" leave "二つ", and the undo that follows cannot bring back what
		// they removed.
		for (int i = 0; i < 4; i++) v.findViewById(R.id.Key10).performClick();   // BS on the pad
		say("やり直し");                          // the history ends at the BS
		assertEquals("二つ", G.vbf.toString());
		say("四つ目", "夜つ目");
		// Three ￩ presses move the caret back over "四つ目", so candidate 2 "夜つ目" goes in between:
		// "二つ夜つ目四つ目".
		for (int i = 0; i < 3; i++) v.findViewById(R.id.Key13).performClick();   // ￩ before the phrase
		v.findViewById(R.id.Candi1).performClick(); // candidate 2 goes in at the caret
		assertEquals("二つ夜つ目四つ目", G.vbf.toString());
		menu(v, 3);
		yes(v);                                   // clear also empties the phrase history
		say("やり直し");                          // ￥f with nothing to undo
		assertEquals("", G.vbf.toString());
		assertTrue(toast(), toast().startsWith("削除出来る語句"));
		v.findViewById(R.id.Cmd0).performClick(); // close the candidate panel
		say("。");                                 // a lone 。 leaves an empty candidate
		assertEquals("", G.vbf.toString());
		G.inpCnt = 30;                            // trial: 30 results per launch
		say("三つ目");
		assertEquals("", G.vbf.toString());
		// At the trial limit Db is started with a plain start, not for a result, and the result is
		// not inserted.
		assertEquals(G.pack + ".Db", Shadows.shadowOf(v).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dictionaryDiscardAndDeleteLast() {
		open(Voice.class);
		int n = G.DicCnt;
		VoiceDic d = open(VoiceDic.class);
		d.talk.setText("ほし");
		d.ADD(null);
		// Close after an ADD asks first; the Yes answer discards the pair, so the count is back to
		// n.
		d.Close(null);                            // changed: asks before discarding
		yes(d);
		assertEquals(n, G.DicCnt);
		assertTrue(d.isFinishing());
		d = open(VoiceDic.class);
		d.findViewById(R.id.listV).measure(0, 0);
		((android.widget.ListView) d.findViewById(R.id.listV)).getAdapter()
				.getView(n - 1, null, null).findViewById(R.id.LTP).performClick();
		d.DEL(null);
		yes(d);
		assertEquals(n - 1, G.DicCnt);
		d.OK(null);                               // deleting the last pair is a change: saved
		assertTrue(new File(G.gsFold, "原稿作文変換辞書保存（削除注意）.json").exists());
	}
}
