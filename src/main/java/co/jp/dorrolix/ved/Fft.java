/*
 * Lets the user tune the volume and frequency thresholds for voice-triggered page turning while
 * showing a live analysis of the microphone. spkDetect checks the record permission and opens an
 * AudioRecord. startRec then runs a background loop that FFTs each block of samples and posts the
 * loudest bin's level and frequency to the main-thread handler. The handler stores those values
 * for FftView. A peak above both thresholds starts timing: a short sound is treated as forward,
 * one still present after 150 ms as backward, and then input is locked out for a second. The seek
 * bars write the thresholds into G, and spkDetect(null) stops and releases everything.
 */
package co.jp.dorrolix.ved;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//------------------------------------------------------------------------------------------------------------------------

public class Fft extends Activity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_MULTI_PERMISSION = 1000;
    String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Graph view; invalidated by the handler on each peak and by the seek bars.
     */
    static View viewd;
    static TextView Ttl;
    CheckBox ckb, mic;
    TextView t0, num0, t1, num1;
    SeekBar sb0, sb1;
    public static AudioRecord audioRec = null;
    Button btn = null;
    static final int SAMPLING_RATE = 16000;    //サンプリングレート（Hz）
    /**
     * The slider range is EVOL[1]-EVOL[0], offset by EVOL[0]; the same scheme applies to EFRQ,
     * giving 7900 steps starting at 100 Hz.
     */
    static final int[] EVOL = {0, 100};    //表示中音量範囲（最小、最大）
    static final int[] EFRQ = {100, 8000};    //表示中周波数範囲（最小、最大）
    static int volInit = 25, frqInit = 3500;    //初期状態の値
    static final int FFT_SIZE = 256;    // FFT_SIZE:2の累乗値。この値が大きいほど周波数分解能があがる
    /**
     * About 32768*256*1.414 ≈ 1.19e7, so bin magnitudes divided by it give negative dB values,
     * which startRec lifts by +100.
     */
    static double dB_baseline = Math.pow(2, 15) * FFT_SIZE * Math.sqrt(2);    // 16bit PCMなので振幅の範囲:-32768〜32767
    /**
     * Hz per FFT bin, 16000/256 = 62.5, so bin 56 maps to 3500 Hz.
     */
    static double resol = (double) SAMPLING_RATE / FFT_SIZE;    //比重：8000/128=62.5
    /**
     * Indexed by G.Vfmc, so G.Vfmc must stay 0 or 1, which Mic keeps by toggling.
     */
    static int[] micTyp = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_RECOGNITION};
    /**
     * Latest peak volume and frequency, written by the handler and read by FftView.onDraw.
     */
    public static int max_dbsv, max_hzsv;
    /**
     * Samples per read; the AudioRecord buffer and the read array are twice this in bytes.
     */
    static int bufSize;

    /**
     * Volatile because the recording thread polls it while the main thread clears it.
     */
    static volatile boolean bIsRecording;
    /**
     * True once graph geometry is known; it gates drawing and, in the handler, chooses hit
     * counting over calling pgChg.
     */
    static boolean setUp=false;
    /**
     * Cleared during the one-second lockout after a decision, so peaks are then ignored.
     */
    static boolean rcvFlg = true;
    static Activity ac;
    /**
     * True between the first qualifying peak and the short/long decision.
     */
    static boolean upWait = false;
    /**
     * Direction of the last decision; FftView colours the counter blue when true, red when false.
     */
    static boolean incFlg = true;
    static int hitCnt = 0;
    static int ttlH;
    static int allw, allh, vlft, vtop, vrgt, vbtm, GrfHi, GrfWd, GrfBase;
    static long time = 0, timeSv = 0;
    static private final int nxDelay = 1000;
    static Handler postHndlr = null;
    static Runnable recRun = null;

    /**
     * Created on the main thread, so messages sent from the recording thread are handled on the UI
     * thread; what 0 carries dB in arg1 and Hz in arg2, and what -1 marks the end of recording.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) { max_dbsv = msg.arg1; max_hzsv = msg.arg2; }
            if ( ! rcvFlg ) return;
            if (!bIsRecording) return;

            if (msg.what == -1 || max_hzsv <= -1) return;

            if ( setUp ) viewd.invalidate();

            // Both comparisons are strict: with thresholds 25 and 3500, a 40 dB peak at 4000 Hz
            // qualifies, but one at exactly 3500 Hz does not.
            if (max_dbsv > G.Vfvl && max_hzsv > G.Vffq) {
                time = System.currentTimeMillis();
                if ( ! upWait ) {
                    postHndlr.postDelayed( delayFunc, 300 );
                    upWait = true;
                    timeSv = time;
                } else {
                    C.l( hitCnt+" "+(time - timeSv)+" "+setUp );
                    // The elapsed time is measured from the first hit. With hits at 0 and 190 ms,
                    // the sound counts as sustained, cancels the pending short decision and goes
                    // backward. If the last hit came at 120 ms, delayFunc fires at 300 ms instead.
                    if ((time - timeSv) > 150) {
                        postHndlr.removeCallbacks( delayFunc );
                        rcvFlg = false;
                        incFlg = false;
                        if ( ! setUp ) {
                            new Dsp().pgChg( false );
                        } else {
                            if ( hitCnt > 0 ) --hitCnt;
                        }
                        postHndlr.postDelayed( delayFunc2, nxDelay );
                    }
                }

            }
        }
    };
    /**
     * Runs 300 ms after the first hit unless cancelled by a sustained sound; that path is the
     * short, forward or increment, decision.
     */
    private static final Runnable delayFunc = new Runnable( ) {
        @Override
        public void run( ) { if (upWait) {
                rcvFlg = false;
                incFlg = true;
                upWait = false;
                if ( ! setUp ) {
                    new Dsp().pgChg( true );
                } else {
                    ++hitCnt;
                }
                postHndlr.postDelayed( delayFunc2, nxDelay );
            }
        }
    };
    /**
     * Ends the lockout after nxDelay ms and clears any pending wait.
     */
    private static final Runnable delayFunc2 = new Runnable( ) {
        @Override
        public void run( ) {
            timeSv = time;
            upWait = false;
            rcvFlg = true;
        }
    };

    /** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState) {
        // The flag is added before setContentView so the layout is measured full screen.
        if (!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    // 全画面表示
        super.onCreate(savedInstanceState);
        ac = this;
        setUp = false;
        setContentView( R.layout.fft );
        viewd = (View)findViewById( R.id.view );
        Ttl = (TextView)findViewById(R.id.TTL);
        ckb=(CheckBox)findViewById( R.id.Ckb );
        ckb.setChecked( G.Vfpv );    //G.Vfpvよりセット
        mic=(CheckBox)findViewById( R.id.Mic );
        mic.setChecked( G.Vfmc>0 );
        t0 = (TextView)findViewById(R.id.T0);
        t0.setText("音量(" + EVOL[0] +"-" + EVOL[1] + ")");
        num0 = (TextView)findViewById(R.id.Num0);
        num0.setText(""+ G.Vfvl);
        sb0 = (SeekBar)findViewById(R.id.Sb0);
        sb0.setMax( EVOL[1] - EVOL[0] );
        // Progress is the offset from the range minimum, so volume 25 sets progress 25 and
        // frequency 3500 sets progress 3400.
        sb0.setProgress( G.Vfvl-EVOL[0] );
        sb0.setOnSeekBarChangeListener( this );
        t1 = (TextView)findViewById( R.id.T1 );
        t1.setText( "周波数(" + EFRQ[0] +"-" + EFRQ[1] + ")" );
        num1 = (TextView)findViewById(R.id.Num1);
        num1.setText(""+ G.Vffq);    // 周波数
        sb1 = (SeekBar)findViewById(R.id.Sb1);
        sb1.setMax( EFRQ[1] - EFRQ[0] );
        sb1.setProgress( G.Vffq-EFRQ[0] );
        sb1.setOnSeekBarChangeListener( this );
        Display disp = ( (WindowManager)getSystemService(WINDOW_SERVICE) ).getDefaultDisplay();
        allw = disp.getWidth();
        allh = disp.getHeight();
        int tsz = allh / 110 + 6;
        C.l( "allw x allh："+allw+" x "+allh+"　tsz："+tsz);
        Ttl.setText( "発声に拠る「ページめくり」の設定で、判定閾値の音量と音程(周波数)を決めます。\n"
                +"通常話声や環境音と区別する為、高音域の『しっ』(無声歯茎摩擦音)を使います。\n"
                +"短く『しっ』と発声して、ブルーの発声棒線がグラフの右上のグリーンの領域に達する様に、下部のスクロールバーで領域を調整し、検知カウンタの数値を視ながら、お試しください。\n"
                +"ビュー画面で、短い『しっ』で順方向にページが進み、長い『しーっ』で逆方向にページが戻ります。\n"
                +"機種依存の為、反応が良くない場合は「ﾏｲｸ切替」をオンにしてみてください。"
        );

        // Captured after layout, once the long title text has wrapped.
        Ttl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ttlH = Ttl.getHeight();
                C.l( "ttlH："+ttlH );
            }
        });
    }

//------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs after layout, so view heights are real. With vh 800 and allw 1080, vbtm and GrfHi
        // become 770, and the x range 30..1050 gives GrfWd 1020.
        super.onWindowFocusChanged(hasFocus);
        FftView vw = (FftView)findViewById( R.id.view );
        LinearLayout ll = (LinearLayout)findViewById( R.id.Ll );
        int vt = vw.getTop(), vh = vw.getHeight();
        int bt = ll.getTop(), bh = ll.getHeight();
        C.l( "ttlH:"+ttlH+" vt:"+vt+" vh:"+vh+" bt:"+bt+" bh:"+bh );
        C.l( "必要なのはCanvas高さ vh:"+vh+" だけ。" );
        vtop = 0;
        vbtm = vh - 30;
        GrfHi = vbtm - vtop;
        GrfBase = vbtm;
        vlft = 30;
        vrgt = allw - vlft;
        GrfWd = vrgt - vlft;
        C.l( vlft+" "+vtop+" "+vrgt+" "+vbtm );
        // If permission is still pending, spkDetect returns false, and the next focus change after
        // the dialog closes tries again.
        if ( audioRec == null ) {
            C.l( "spkDetect "+audioRec );
            spkDetect( ac );
        }
        // Set after spkDetect, which clears setUp first.
        setUp = true;
    }

    public void Mic( View vw ) {
        // The new source is only used when an AudioRecord is created, which spkDetect skips while
        // audioRec exists.
        G.Vfmc = 1 - G.Vfmc;
        M.yesDB( ac, 0, "マイク切替はアプリの再起動が必要です。\nお手数ですが、一旦本アプリを終了し、再起動後に再びお試しください。" );
    }

//------------------------------------------------------------------------------------------------------------------------
    public boolean
    spkDetect( Activity act ) {
        // A null activity is the release request.
        if ( act == null ) {
            C.l( "発声検知解放開始" );
            bIsRecording = false;
            if ( audioRec != null ) {
                audioRec.stop(); audioRec.release(); audioRec = null;
                C.l( "1.audioRec解放" );
            }
            // The recording loop itself ends because bIsRecording was cleared above.
            if ( handler != null && recRun != null ) {
                handler.removeCallbacks( recRun );
                C.l( "2.recRun解放" );
            }
            if ( postHndlr != null ) {
                postHndlr.removeCallbacks( delayFunc );
                C.l( "3.delayFunc解放" );
            }
            return true;
        }
        setUp = false;
        // An existing recorder is reused without checking permission again.
        if ( audioRec != null ) return true;    // 検出中の録音を共用

        ac = act;
        boolean chkpm = checkPermission();
        C.l( "発声検知スタート checkPermission = "+chkpm );
        if ( ! chkpm ) { requestPermission(); return false; }

        postHndlr = new Handler();
        if (FFT_SIZE>bufSize) bufSize=FFT_SIZE;

        C.l( "Gmic,micTyp[]："+G.Vfmc+","+micTyp[G.Vfmc] );
        audioRec = new AudioRecord(micTyp[G.Vfmc],
                SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize * 2);
        startRec();
        return true;
    }

    private void
    startRec() {
        hitCnt = 0;
        C.l( "AudioRecord Start! "+audioRec );
        audioRec.startRecording();
        bIsRecording = true;
        recRun = new Runnable() {    // 別スレッドで録音する
                    public void run()
                    {    C.l( "run()スタート"+recRun );
                        int bufSize2 = bufSize * 2;    // 16bit PCMなのでサンプル数の2倍のバイト数を読み込む
                        byte[] data=new byte[bufSize2];
                        AudioRecord audioRec = Fft.audioRec;    // 解放時のnull化に備える
                        while (bIsRecording) {
                            audioRec.read( data, 0, bufSize2 );
                            ByteBuffer bf = ByteBuffer.wrap(data); // byte配列→ByteBufferに
                            bf.order(ByteOrder.LITTLE_ENDIAN);  // リトルエンディアンへ変換
                            short sa[] = new short[bufSize];    // sa[]は整数
                            // Reads bufSize little-endian 16-bit samples from the start of the
                            // byte buffer.
                            for (int i = bf.position(); i < bf.capacity() / 2; i++) {
                                sa[i] = bf.getShort();
                            }
                            FFT4g fft = new FFT4g(FFT_SIZE);// 配列要素はFFT_SIZE要素
                            double [] x = new double [FFT_SIZE];
                            // Only the first FFT_SIZE samples are analysed.
                            for (int i=0;i< FFT_SIZE;i++) { x[i]=sa[i]; }    // FFT4gの引数は double型
                            fft.rdft(1, x);
                            int [] y = new int [FFT_SIZE / 2];
                            int maxi_i = 0;
                            double maxi_db = -120.0;
                            // Each pair x[i], x[i+1] is taken as the real and imaginary part of
                            // bin i/2. Because maxi_db starts at -120, a block with every bin
                            // below that leaves maxi_i at 0 and reports 0 Hz.
                            for (int i=0;i< FFT_SIZE;i+=2) {
                                y[i / 2] =
                                        (int)(20.0 * Math.log10(Math.sqrt(x[i] * x[i] +
                                        x[i + 1] * x[i + 1]) / dB_baseline));
                                if (maxi_db < y[i / 2]) {
                                    maxi_db = y[i/2];
                                    maxi_i = i / 2;
                                }
                            }
                            // For example, a peak of -62 dB becomes 38 on the 0-100 volume scale.
                            int db = (int)(maxi_db + 100); // +100で調整
                            // Bin 64 gives 62.5*64 = 4000 Hz.
                            int hz = (int)(resol * maxi_i);
                            C.l( "maxdbsv:"+db+" max_i:"+maxi_i+" Hz:"+hz+" Gmic,micTyp[]："+G.Vfmc+","+micTyp[G.Vfmc] );
                            handler.sendMessage(handler.obtainMessage(0, db, hz));
                        }
                        C.l( "AudioRecord Stop! "+audioRec );
                        // The handler ignores this message because bIsRecording is already false.
                        handler.sendEmptyMessage(-1);
                    }
                }; new Thread( recRun ).start();
    }

//------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setUp = false;
        G.Vfpv = ckb.isChecked();
        // Detection is released only when G.Vfpg is false; otherwise the recorder and its thread
        // keep running after the activity is gone.
        if ( ! G.Vfpg ) {
            spkDetect( null );
            M.mesgDB( ac, "発声頁替のご使用には\n"
                    +"[発声頁替]チェックボックスをオンにし、\n最下部中央の[設定]ボタンで有効にしてください。" );
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Inverse of the onCreate mapping: sb1 progress 3400 gives 3500 Hz.
        if (seekBar == sb0) { G.Vfvl = EVOL[0] + progress; num0.setText(""+ G.Vfvl); }
        if (seekBar == sb1) { G.Vffq = EFRQ[0] + progress; num1.setText(""+ G.Vffq); }
        viewd.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public boolean checkPermission() {
        // Checks against ac, the activity stored by onCreate or spkDetect.
        int result = ActivityCompat.checkSelfPermission(ac, Manifest.permission.RECORD_AUDIO);
        return (result == PackageManager.PERMISSION_GRANTED);
    }
    public void requestPermission() {
        C.l( "" );
        ActivityCompat.requestPermissions( ac, PERMISSIONS, REQUEST_MULTI_PERMISSION );
    }
    @Override
    public void onRequestPermissionsResult (int reqCode, String[] permi, int[] gres ) {
        if ( reqCode == REQUEST_MULTI_PERMISSION ) {
            if ( gres.length > 0 ) {
                for ( int ii = 0; ii < permi.length; ++ii ) {
                    C.l( ""+permi[ii] );
                    if (permi[ii].equals( Manifest.permission.RECORD_AUDIO )) {
                        boolean mRecordPermission = gres[ii] == PackageManager.PERMISSION_GRANTED;
                    } else if (permi[ii].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        int storageResult = gres[ii];
                    }
                }
            }
        }
    }

}
