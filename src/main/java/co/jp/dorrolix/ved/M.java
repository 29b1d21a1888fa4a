/*
 * Runs the start screen of a vertical or horizontal text viewer and editor, and holds the static
 * helpers that the other screens share. At launch, onCreate loads the saved global settings and
 * the paid-or-trial state through init_proc, binds the environment and start-screen radio buttons,
 * and then either opens the welcome screen or goes to the viewer through callDsp. Each dialog and
 * child screen is started for a result, and onActivityResult dispatches on the request code, so
 * environment switching, saving on exit and key purchase all finish there. The static methods
 * linePoint, lineCount, tptGet, getClm and EdlinePoint share one wrap-and-kinsoku walk over the
 * buffer chosen by ti(). They read the layout values that formSet stores in G and the per-row
 * overrides in Dsp.rinfR, Dsp.rinfV and Idx.rlBuf.
 */
package co.jp.dorrolix.ved;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bugsense.trace.BugSenseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class M extends Activity {
	/**
	 * One button per environment, indexed by environment number 0 to 5, which Rb compares against
	 * the tapped view.
	 */
	static RadioButton	rb[] = new RadioButton[6];
	/**
	 * Start-screen choices; the index of the checked button becomes G.wkScr.
	 */
	private static RadioButton	screenRadioButtons[] = new RadioButton[3];

	private EditText		envNameEdit;
	/**
	 * Text view inside the custom toast layout that Ctoast fills before each show.
	 */
	static TextView			CtText;
	static View				CtLayout;
	static Toast			CtToast;
	/**
	 * Runs 3 seconds after onCreate. It opens the welcome screen and then stores the running
	 * version in G.vern, so the version check in onCreate does not open it again.
	 */
	private final Runnable	delayFunc = new Runnable(){
		@Override
		public void run(){
			Intent intent = new Intent();
			intent.setClassName( G.pack, G.pack + ".Wel" );
			intent.putExtra( "Title", "ご 案 内" );
			startActivityForResult( intent, 0 );
			G.vern = verName;
		}
	};
	static String			verName;
	/**
	 * Menu magnification saved when the menu opens, so an ENV_REQUEST result can tell whether
	 * G.mnMg changed.
	 */
	static int				mnMgSv;
	static Activity			acg;
	/**
	 * Environment list overlay while it is open; null means closed, and onTouchEvent and FlyClose
	 * both test for that.
	 */
	static FrameLayout		EnvFl;
	/**
	 * win_sv and sleep_sv remember the last window and keep-awake flag that keepScreen applied, so
	 * a repeat call with the same values changes nothing.
	 */
	static Window			win_sv;
	static boolean			sleep_sv;
	static FileAcs			fa;
	static ActivityManager	actManager;
	/**
	 * Set while a switch dialog previews another environment's name in envNameEdit, so that
	 * onPause does not copy that name into G.EvNm.
	 */
	boolean					Nmflg = false;
	static String			scrSize;
	/**
	 * Becomes true once callDsp has launched the viewer; after that a tap reopens Dsp directly
	 * without reloading files.
	 */
	static boolean			viewflg;
	static Resources		res;

	/**
	 * Ring of 10 result strings that comma rotates through with bc.
	 */
	static String[]			nbf = new String[10];
	static int				bc;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Window flags must be set before setContentView to take effect.
		if ( G.stbd == false ) {
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		}
		super.onCreate( savedInstanceState );
		C.l( "onCreate------------------" );
		setContentView( R.layout.main );

		acg = this;

		//-課金導入
		try{
			Bill bill = new Bill();
			bill.SetUp( acg );
		} catch( Exception ex ) {
			C.l( "Bill().SetUp Error "+ ex );
			Ctoast( "Bill().SetUp Error" );
		}

		res = getResources();
		// init_proc runs before any G value is read below, because it loads the saved globals.
		init_proc( acg );

		// A recorded version shorter than 3 characters is treated as a first install. The
		// gridded-form defaults are saved under the current environment index, then environment 1
		// is switched to the gridless form with the values below and saved as well.
		if( G.vern.length() < 3 ){
			G.EvNm = "桝目付き原稿書式";
			G.rsetF = true;
			Globals globals = ( Globals )getApplication();
			globals.GlobalsAllSave( G.Ev );
			G.Ev = 1;
			G.EvNm = "桝目なしﾌｫｰﾑ";
			G.rsetF = false;

			// Converts 20 sp to pixels with scaledDensity; at scaledDensity 2.0 this gives 40 px.
			G.fsz[0] = cnvSpToPx( 20 );
			C.l( "新規インスト G.fsz[0]: "+ G.fsz[0] );

			G.grid = 0;
			G.egrd = 3;
			G.vmg = 10;
			G.hmg = 60;
			G.lfm = false;
			G.wkScr = 0;
			globals.GlobalsAllSave( G.Ev );
		}

		fa = new FileAcs();

		BugSenseHandler.initAndStartSession( this, "YOUR_BUGSENSE_API_KEY" );

		LayoutInflater toastInf = acg.getLayoutInflater();
		CtLayout =  toastInf.inflate( R.layout.toast, null );
		CtText = CtLayout.findViewById( R.id.text );
		// Loads the typeface for the current environment before any text view uses G.typf.
		typfSet( acg );

		WindowManager wm = ( WindowManager )getSystemService( WINDOW_SERVICE );
		Display dp = wm.getDefaultDisplay();
		scrSize = dp.getWidth() +"x"+ dp.getHeight();
		viewflg = false;

		keepScreen( getWindow() );

		// dlock 1 locks portrait and any value above 1 locks landscape; 0 leaves rotation free.
		if( G.dlock > 0 ){
			setRequestedOrientation( G.dlock > 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
		WakeRotate();

		C.l( "「新着情報」\n表示要求："+ G.welDsp +" 前ver.："+ G.vern +" 現ver.："+ verName  );
		// The welcome screen is shown at most once per run while G.welflg is false, and only on a
		// first install, or when the version changed and G.welDsp asks for it. Otherwise a nonzero
		// start screen goes straight to the viewer.
		if( ! G.welflg && ( G.vern.length() < 3 || ( ( ! verName .equals( G.vern ) ) && G.welDsp ) ) ){
			G.welflg = true;
			Handler handler = new Handler();
			handler.postDelayed( delayFunc, 3000 );
		}else{
			if ( G.wkScr > 0 ){
				callDsp( 0 );
			}
		}

		// actManager has to be set here, after init_proc has cleared it, because getSysMemory
		// dereferences it and exit_proc sends the log only when it is non-null.
		actManager = ( ActivityManager )getSystemService( Context.ACTIVITY_SERVICE );
		int mmb = getSysMemory();
		if( mmb < 120 ){
			String sizes = "ｼｽﾃﾑ残ﾒﾓﾘ："+ mmb +"MB\nﾒﾓﾘ不足で、動作障害\n発生の可能性があります。";
			Ctoast( sizes );
		}

		// The installed handler only forwards to the handler that was set before, and does nothing
		// when there was none.
		final Thread.UncaughtExceptionHandler prevHandler = Thread.currentThread().getUncaughtExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread thread, Throwable ex){
				if( prevHandler != null ){
					prevHandler.uncaughtException( thread, ex );
				}
			}
		});

	}

	//------回転回避処理
	private void WakeRotate(){
		verName = "";
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo;
		int verCode = 0;
		try {
			packageInfo = pm.getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES );
			verName = packageInfo.versionName;
			verCode = packageInfo.versionCode;
		} catch ( PackageManager.NameNotFoundException e ) {
			e.printStackTrace();
		}

		String version = "ver."+ verName +" - "+ verCode;
		TextView vtview = findViewById( R.id.Ver );
		vtview.setText( version );

		int resId;
		// Buttons are looked up as Rb0 to Rb5 by resource name. Any environment other than the
		// current one that has no "Ev" key in its VED<i> preferences is shown in red as not yet
		// created.
		for( int i = 0; i < 6; ++i ) {
			resId = getResources().getIdentifier( "Rb"+ i, "id", G.pack );
			rb[ i ] = findViewById( resId );
			if ( i == G.Ev ){
				continue;
			}
			SharedPreferences pref = getSharedPreferences( "VED"+ i, Context.MODE_PRIVATE );
			int envNo = pref.getInt( "Ev", -1 );
			if( envNo < 0 ){
				rb[ i ].setTextColor( 0xffff0000 );
			}
		}
		rb[ G.Ev ].setChecked( true );

		for( int i = 0; i < 3; ++i ) {
			resId = getResources().getIdentifier( "Rb2"+ i, "id", G.pack );
			screenRadioButtons[ i ] = findViewById( resId );
		}
		// G.wkScr must be 0 to 2 here, because it indexes the three-button array.
		screenRadioButtons[ G.wkScr ].setChecked( true );

		envNameEdit = findViewById( R.id.EvNm );
		envNameEdit.setText( G.EvNm );

		// In the unlocked state the trial warning and the purchase button are hidden.
		if( G.free ){
			LinearLayout warn = findViewById( R.id.Warn );
			warn.setVisibility( View.GONE );
			Button bill = findViewById( R.id.Bill );
			bill.setVisibility( View.GONE );
		}
	}

	//--------------------------画面回転-------------------------------
	 @Override
	 public void onConfigurationChanged( Configuration conf ){
		 super.onConfigurationChanged( conf );
		 C.l( "回転回避処理" );
		 // The layout is inflated again for the new configuration, so WakeRotate has to bind every
		 // view again.
		 setContentView( R.layout.main );
		 WakeRotate();

		 // The hint appears only when no orientation lock is set.
		 if( G.dlock < 1 ){
			 Ctoast( "起動後の回転操作は、\n非推奨です。" );
		 }
	 }

	//---------------アプリの終了処理
	@Override
    protected void onDestroy(){
		super.onDestroy();
		C.l( "アプリ内課金解放" );
	}

    //=========================================================================================
	public void Bill( View view ){
		C.l( "アプリ内課金制限解除Key購入" );
		Bill bill = new Bill();
		bill.Buy( acg );
	}

	/**
	 * The returned layout is kept in EnvFl so that a tap outside it, or Close, can dismiss it.
	 */
	public void Env( View view ){
		EnvFl = Sub.envListInit( acg );
	}

	public void EnvDel( View view ){
		Sub sub = new Sub();
		sub.envCtrl( acg, view );
		FlyClose();
	}

	public void RbDel( View view ){
		Sub sub = new Sub();
		sub.envCtrl( acg, view );
	}

	public void Close( View view ){
		FlyClose();
	}

	/**
	 * Clears the overlay's children and forgets it, and returns whether an overlay was open.
	 */
	boolean FlyClose(){
		if( EnvFl != null ){
		   EnvFl.removeAllViews();
   		   EnvFl = null;
   		   return true;
		}
		return false;
	}

	@Override
	protected void onResume(){
		super.onResume();
		C.l( "onResume" );

		TextView font = findViewById( R.id.Font );
		if( G.typf != null ){
			String tfon = "書体(ﾌｫﾝﾄ): ";
			// The label shows only the file name after the last '/'; for a path such as
			// fonts/a.ttf it shows a.ttf.
			int st = G.font.lastIndexOf( "/" )+1;
			if( st < 0 ){
				st = 0;
			}
			tfon += G.font.substring( st );
			font.setVisibility( View.VISIBLE );
			font.setText( tfon );
		}else{
			font.setVisibility( View.GONE );
		}

		WindowManager wm = ( WindowManager )getSystemService( WINDOW_SERVICE );
		Display dp = wm.getDefaultDisplay();
		int wc = dp.getWidth();
		int hi = dp.getHeight();
		// Uses the longer screen side, so the size does not change with rotation; above 1000 px
		// the labels use size 15 instead of 11.
		if( wc < hi ){
			wc = hi;
		}
		C.l( "onResume "+ wc );
		int fs = 11;
		if( wc > 1000 ){
			fs = 15;
		}

		TextView p[] = new TextView[5];
		int layID = 0;
		for( int i = 0; i < p.length; ++i ){
			layID = getResources().getIdentifier( "Text"+ i, "id", G.pack );
			p[i] = findViewById( layID );
			p[i].setTextSize( fs );
			if( G.typf != null ) {
				p[i].setTypeface( G.typf );
			}else{
				p[ i ].setTypeface( Typeface.DEFAULT );
			}

		}

	}


	//----画面回転状態変更----
	@Override
	public Object onRetainNonConfigurationInstance(){
		return 0;
	}

	@Override
	protected void onPause(){
		super.onPause();
		C.l( "onPause" );
		// While Nmflg is set the edit shows a candidate environment's name, which must not
		// overwrite the current one.
		if( Nmflg == false ) {
			G.EvNm = envNameEdit.getText().toString();
		}
		envNameEdit.clearFocus();
	}

	//--------------------------------------------------------------------
	int newEv = 0;
	/**
	 * A tap on the current environment does nothing. An environment that exists asks for
	 * confirmation of a switch. A missing one offers to copy the current settings into it, but in
	 * the trial state only indexes 0 to 2 may be created.
	 */
	public void Rb( View view ){
		for( int i = 0; i < 6; ++i ){
			if( rb[ i ] == view ){
				newEv = i;
				break;
			}
		}
		if( newEv == G.Ev ){
			return;
		}
		SharedPreferences pref = getSharedPreferences( "VED"+ ( newEv ), Context.MODE_PRIVATE );
		int envNo = pref.getInt( "Ev", -1 );
		if( envNo > -1 ){//生成環境への切替
			Nmflg = true;
			String enm = pref.getString( "EvNm", "" );
			envNameEdit.setText( enm );
			String mesg = "環境"+ ( newEv +1 ) +"："+ enm +"\nに切替えますか？";
			yesNoDB( acg, 0, mesg );
		}else{
			if( G.free || newEv < 3 ){
				String mesg = "環境" +( newEv +1 ) +"が在りません。\n現在の環境をｺﾋﾟｰして、\n環境"+ ( newEv +1 ) +"を作成しますか？";
				yesNoDB( acg, 1, mesg );
			}else{
				String mesg = "試用中は3環境のみが切替可能です。\n制限は起動画面の『制限解除Key購入』ﾎﾞﾀﾝからのご購入で解除されます。";
				Ctoast( mesg );
				// Puts the check back on the current environment after a refused switch.
				rb[ G.Ev ].setChecked( true );
			}
		}
	}

	private final int REQUEST_PERMISSION = 1000;
	private boolean checkPermission(){
		// 既に許可している
		int permission = ActivityCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		return( permission == PackageManager.PERMISSION_GRANTED );
	}
	//パーミッションのリクエスト
	private void requestPermission(){
		C.l( "REQUEST_PERMISSION："+ checkPermission() );
		if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			// 以前に拒否されている
			ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION );
		}else{
			// 初回
			ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION );
		}
	}

	//=======画面以下処理======
	@Override
	public boolean onTouchEvent( MotionEvent event ){
		// Only ACTION_DOWN is handled, and every event is reported as consumed.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if( action == MotionEvent.ACTION_DOWN ){
			// With the environment overlay open, a tap outside its visible rectangle closes it and
			// a tap inside does nothing here.
			if( EnvFl == null ){
				if( ! viewflg ){
					// Without storage permission an explanation dialog (number 2) is shown first;
					// its result calls requestPermission.
					if( checkPermission() ){
						callDsp( 0 );
					}else{
						String mesg = "お願い。\n本ｱﾌﾟﾘは『原稿作文』と云うﾌｫﾙﾀﾞを作成し、ｻﾝﾌﾟﾙ文書や編集履歴等の情報をそのﾌｫﾙﾀﾞに保存します。\n"
								+ "Android6.0以降、ﾌｫﾙﾀﾞの作成にあたって、ｲﾝｽﾄｰﾙ後にもﾕｰｻﾞの許諾が必要となりました。\n\n"
								+ "次に開くｼｽﾃﾑの画面で、ｱｸｾｽ「許可」をﾀｯﾌﾟしてください。";
						yesDB( acg, 2, mesg );
					}
				}else{
					Intent intent = new Intent();
					intent.setClassName( G.pack, G.pack +".Dsp" );
					acg.startActivityForResult( intent, R.integer.DSP_REQUEST );
				}
			}else{
				Rect host = new Rect();
				EnvFl.getGlobalVisibleRect( host );
				if( ! host.contains( (int)event.getX(), (int)event.getY() )) {
					FlyClose();
				}
			}
		}
		return true;
	}

	public void Menu( View view ){
		// The menu stays blocked until the viewer has been opened once in this run or in an
		// earlier one, which opCnt counts.
		if( G.opCnt < 1 && ! viewflg ){
			mesgDB( acg, "ﾋﾞｭｰ画面を開く前は、\nﾒﾆｭｰ機能を使えません。\n画面をﾀｯﾌﾟすると\nﾋﾞｭｰ画面が開きます。" );
			return;
		}
		mnMgSv = G.mnMg;
		Cmenu cm = new Cmenu( R.layout.menu_main, this );
		cm.show();
	}

	public void Voice( View view ){
		Intent intent = new Intent();
		intent.setClassName( G.pack, G.pack +".Help" );
		intent.putExtra( "HelpName", "Voice" );
		startActivity( intent );
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ){
		super.onWindowFocusChanged( hasFocus );
		ImageView menu = findViewById( R.id.Menu );
		// Resizes the menu icon here because the view has its measured size once the window has
		// focus.
		Cmenu.menuMag( menu );
	}

	/*-----------------
     * 呼出：Dsp.java
	-----------------*/
	static void callDsp( int newTAB ){
		// Copies the start-screen choice into G.wkScr before the viewer starts.
		for( int i = 0; i < 3; ++i ) {
			if ( screenRadioButtons[ i ].isChecked() ) {
				G.wkScr = i;
				break;
			}
		}
		Intent intent = new Intent();
		// newTAB 0 reopens a document and any other value starts a new empty one.
		if( newTAB == 0 ){
			String smpName = "「"+ G.path[ ti() ] +"/"+ G.fn[ ti() ] +"」";
			boolean smpf = true;
			// A path longer than 3 characters and a name longer than 4 count as set; only then is
			// a reload tried. smpf stays true while no file has loaded.
			if( G.path[ ti() ].length() > 3 && G.fn[ ti() ].length() > 4 ) {
				smpf = ! fa.FileRead( G.fn[ ti() ] );
			}
			if( smpf ) {
				// Falls back to the newest history entry, and then to the one before it.
				if( G.Lcnt > 0 ) {
					C.l( "前回表示履歴使用 "+( G.Lcnt -1 ) +"\n"+ G.Lpath[ G.Lcnt -1 ] +"-"+ G.Lfn[ G.Lcnt -1 ] );
					G.path[ ti() ] = G.Lpath[ G.Lcnt -1 ];
					G.fn[ ti() ] = G.Lfn[ G.Lcnt -1 ];
					smpf = ! fa.FileRead( G.fn[ ti() ] );
					if( smpf ){
						if( G.Lcnt > 1 ) {
							C.l( "前回表示履歴使用 "+( G.Lcnt -2 ) +"\n"+ G.Lpath[ G.Lcnt -2 ] +"-"+ G.Lfn[ G.Lcnt -2 ] );
							G.path[ ti() ] = G.Lpath[ G.Lcnt -2 ];
							G.fn[ ti() ] = G.Lfn[ G.Lcnt -2 ];
							smpf = ! fa.FileRead( G.fn[ ti() ] );
						}
					}
				}
			}
			// When nothing loads, the sample folder is created if needed and the novel sample is
			// opened; the three samples are generated first if that file cannot be read. The
			// "Sample" extra carries the name that failed.
			if ( smpf ) {
				G.path[ ti() ] = G.gsFold;
				File fp = new File( G.path[ ti() ] );
				if ( ! fp.exists() ) {
					fp.mkdir();
				}
				G.fn[ ti() ] = "小説ｻﾝﾌﾟﾙ.txt";
				if( ! fa.FileRead( G.fn[ ti() ] ) ){
					smpGenerate();
				}
				G.tsz[ ti() ] = tbf().length();
				G.cl[ G.v ] = 0;
				Log.logSave( false );
				intent.putExtra( "Sample", smpName );
			}else{
				G.tsz[ ti() ] = tbf().length();
				// In two-text mode G.v is set to 1 for a moment, so that ti() points at the second
				// tab while its file is reloaded. A failed reload clears that tab's name, and G.v
				// goes back to 0.
				G.v = 1;
				if( G.Dtx ){
					if( G.path[ ti() ].length() > 3 && G.fn[ ti() ].length() > 4 ) {
						if ( fa.FileRead( G.fn[ ti() ] ) ) {
							G.tsz[ ti() ] = tbf().length();
						} else {
							G.fn[ ti() ] = "";
						}
					}
				}
				G.v = 0;
			}
			G.fnSv = "";
		}else{
			Idx.idxCnt[ ti() ] = 0;
			Dsp.tagCnt[ ti() ] = 0;
			Dsp.rinfC[ ti() ] = 0;
			tbf( new StringBuffer( "\032" ) );
			G.tsz[ ti() ] = tbf().length();

			// The previous name is kept in fnSv; exit_proc puts it back so the next launch reopens
			// that file and not the new one.
			G.fnSv = G.fn[ ti() ];
			G.fn[ ti() ] = newNameGet();

			G.call = 0;
			G.cl[ G.v ] = 0;
			G.tpt[ G.v ] = 0;
			G.ud[ ti() ] = false;
			G.udEx[ ti() ] = false;
			G.ttl[ ti() ] = "";
			intent.putExtra( "New", true );
			Log.logSave( true );
		}
		intent.setClassName( G.pack, G.pack +".Dsp" );
		acg.startActivityForResult( intent, R.integer.DSP_REQUEST );
		viewflg = true;
	}

	/**
	 * Writes the help text as 操作入門.txt and then the script and novel samples. The novel sample
	 * comes last, so on return G.fn and the buffer hold the file that callDsp asked for.
	 */
	private static void smpGenerate(){
		String helpStr = Help.getHelpStr( "Begin", res );
		tbf( new StringBuffer( helpStr ) );
		Help.hanKReplace();
		G.fn[ ti() ] = "操作入門.txt";
		fa.FileWrite( G.fn[ ti() ] );
		_smpGenerate( "sin_smp", "脚本ｻﾝﾌﾟﾙ.txt" );
		Log.logSave( false );
		_smpGenerate( "nov_smp", "小説ｻﾝﾌﾟﾙ.txt" );
	}

	/**
	 * Reads the whole raw resource, decodes it as Shift_JIS into the buffer and writes it as fn.
	 * It then adds the companion .ved file and reloads fn through fa.FileRead.
	 */
	private static void _smpGenerate( String srcName, String fn ){
		C.l( srcName +" → "+ G.path[ ti() ] + fn );
		int resId = res.getIdentifier( srcName, "raw", G.pack );
		try{
			InputStream input = res.openRawResource( resId );
			byte[] buf = new byte[ input.available() ];
			input.read( buf );
			String text = new String( buf, "Shift-jis" );
			input.close();
			tbf( new StringBuffer( text ) );//スクラッチ移入
		}catch( IOException ex ){}
		G.fn[ ti() ] = fn;
		fa.FileWrite( G.fn[ ti() ]);

		smpVedGet( srcName +"ved" );
		fa.FileRead( G.fn[ti()] );
	}

	/**
	 * The format file takes the document's base name with a .ved suffix, so 小説ｻﾝﾌﾟﾙ.txt gives
	 * 小説ｻﾝﾌﾟﾙ.ved in the same folder. G.fn must contain a dot, and an existing file is left as it
	 * is.
	 */
	private static void smpVedGet( String vedSmp ){
		int resId = res.getIdentifier( vedSmp, "raw", G.pack );
		int i = G.fn[ti()].lastIndexOf( '.' );
		String vedFile = G.path[ti()];
		if( ! vedFile.endsWith("/") ) {
			vedFile += "/";
		}
		vedFile += G.fn[ti()].substring( 0, i ) +".ved";
		File fp = new File( vedFile );
		if( ! fp.exists() ){
			try{
				InputStream input = res.openRawResource( resId );
				byte[] buf = new byte[ input.available() ];
				input.read( buf );
				input.close();
				FileOutputStream os = new FileOutputStream( vedFile );
				try{
					os.write( buf );
				}finally{
					os.close();
				}
			}catch( IOException ex ){
				// Removes a partly written file so that a later call tries again.
				fp.delete();
				Ctoast( "書式ﾌｧｲﾙを作成出来ません。" );
			}
		}
	}

    /**
     * Scans the current folder for files named 新規文書_<n> and returns the next number. With
     * 新規文書_3.txt present, indexOf(".") is 6, substring(5, 6) is "3", and the result is 新規文書_4.txt.
     * An empty folder gives 新規文書_1.txt.
     */
    private static String newNameGet(){
		File dir = new File( G.path[ ti() ] );
		File[] 	lis = dir.listFiles();
		if( lis == null ){
			Ctoast( "フォルダエラーの為、\n新規文書名を取得出来ません。" );
			return "";
		}
		int k;
		String sr = "新規文書";
		int cnt = 0;
		for( File node : lis ){
			if( node.isFile() == true ) {
				String fl = node.getName();
				if ( fl.startsWith( sr ) ) {
					k = fl.indexOf( "." );
					// A name with no dot (indexOf gives -1) has its number taken up to the end of
					// the name; names whose number does not parse are skipped.
					if( k < 4 ){
						k = fl.length();
					}
					try {
						k = Integer.valueOf( fl.substring( 5, k ) );
						if ( k > cnt ) {
							cnt = k;
						}
					} catch ( Exception ex ) {}
				}
			}
		}
		++cnt;
		return sr +"_"+ cnt +".txt";
    }

	//-----各リソースの取得-----
	public void init_proc( Activity activity ){
		Globals globals = (Globals)activity.getApplication();
		// G.welflg is set only after the welcome screen was scheduled, so the saved globals are
		// not loaded again over values already changed in this run.
		if ( G.welflg == false ){
			globals.GlobalsAllInit( -1 );//アプリ共通変数の読み出し
		}

		// density times 160 gives the screen dpi; density 2.0 gives 320.
		G.dpi = (int)(activity.getResources().getDisplayMetrics().density * 160f );

        G.pack = activity.getPackageName();
        G.wake = System.currentTimeMillis();

		//---カレントパス
        G.rT[0] = Environment.getExternalStorageDirectory().toString();
		// A trailing '/' is removed so that later code can append "/" + name.
		if( G.rT[0].endsWith("/") ){
			G.rT[0] = G.rT[0].substring( 0, G.rT[0].length() -1 ) ;
		}

		//---SDカードのパス
		G.rT[1] = Sd.getSdCardPath( activity );
		if( G.rT[1].endsWith("/") ){
			G.rT[1] = G.rT[1].substring( 0, G.rT[1].length() -1 ) ;
		}
		// A changed SD card path makes the stored access URI invalid, so it is cleared.
		if( ! G.rT[1].equals( G.sdPath ) ) {
			G.sdUri = null;
			G.sdPath = G.rT[1];
		}
		//----共有パス
		G.rT[2] = G.share;

		C.l( "\n"+ G.rN[ 0 ] + G.rT[ 0 ] +"\n"+ G.rN[ 1 ] + G.rT[ 1 ] +"\n"+ G.rN[ 2 ] + G.rT[ 2 ] );

		// Starts in the trial state; it becomes unlocked when a key file named from the device id
		// exists or when a second package checked by ApExistCheck is installed.
		G.free = false;
		//端末固有キー
		String szAndroidId = Settings.Secure.getString( activity.getContentResolver(), Settings.Secure.ANDROID_ID );
		if( szAndroidId == null ) {
			return;
		}
		// With bas 10 the id becomes a decimal number made of the last digits of its first 17
		// character codes.
		String idKey = enCrypt( szAndroidId, 10 );
		C.l( "idkey generated" );
		File bfp = new File( G.keypath + idKey );
		if( bfp.exists() || ApExistCheck( activity, "jp.co.ftm.ved" )){
			G.free = true;//検査済み
		}

		// Compares wall-clock seconds with elapsedRealtime seconds. When both advanced by amounts
		// within 20 seconds of each other, or no baseline exists yet, the daily usage counters are
		// reset at a change of calendar day. A larger gap, as after a reboot resets
		// elapsedRealtime or after the clock is changed, only moves the baselines and the day,
		// without a reset.
		if ( !G.free ) {
			long nd = System.currentTimeMillis()/1000 - 1554768000;
			long dt = SystemClock.elapsedRealtime()/1000;
			C.l( nd +" - "+ G.dDayS +" = "+ ( nd -G.dDayS ) +" ------------" );
			C.l( dt +" - "+ G.dDayC +" = "+ ( dt -G.dDayC ) +" ------------" );
			Calendar cal = Calendar.getInstance();
			int day = cal.get( Calendar.DATE );
			if( G.dDayS < 1 || G.dDayC < 1 || Math.abs( ( nd - G.dDayS ) - ( dt - G.dDayC ) ) < 20 ){
				G.dDayS = nd;
				G.dDayC = dt;
				if ( G.dDay != day ) {
					C.l( G.dDay +" → "+ day +" ------------" );
					G.dSec = 0;
					G.dDwl = 0;
					G.dDay = day;
				}
			}else{
				G.dDayS = nd;
				G.dDayC = dt;
				G.dDay = day;
			}
		}
		Auto aut = new Auto();
		aut.cdtStart();
		actManager = null;
		G.inpCnt = 0;
		ImeDetect.hsz_sv = -1;
		Dsp.txtChecked = false;
		ExView.creofBmGet( activity.getResources() );
		Bunko.wrNmCnt = 0;
		G.Vfex = false;
		G.Vfct = 0;
		Cmenu.newTx = false;
	}


	//-----各リソースの開放-----
	public void exit_proc( Activity activity ){
		// Releases shared resources, adds up usage time, sends the log and saves the global and
		// environment settings. It then either finishes the activity or, once two days have
		// passed, first shows the Info screen.
		new Fft().spkDetect( null );
		if( ! G.free ){
			long sec = System.currentTimeMillis();
			// In the trial state only, the seconds of this run are added to the daily total dSec.
			G.dSec += ( sec - G.wake ) / 1000;
		}
		Log.logErase();
		Log.logBackUp( 0 );
		Auto.cdtCancel();
		C.l( "ファイル名 "+ G.fn[ ti() ] +" "+ G.fnSv  );
		if( G.fnSv.length() > 0 ){
			G.fn[ ti() ] = G.fnSv;
		}

		//--ﾛｸﾞ送信
		long sec = System.currentTimeMillis();
		G.opSec += ( sec - G.wake ) / 1000;
		// actManager is non-null only when onCreate ran past the point where it sets it.
		if( actManager != null ){
			logPost();
		}

		//---課金評価終了----
		if( ( sec - G.time ) > 172800000 ){//2日
			Intent intent = new Intent();
			intent.setClassName( G.pack, G.pack +".Info" );
			activity.startActivityForResult( intent, R.integer.INF_REQUEST );
			G.time = sec;
			Globals globals = ( Globals )activity.getApplication();
			globals.GlobalsAllSave( -1 );
			globals.GlobalsAllSave( G.Ev );
		}else{
			Globals globals = ( Globals )activity.getApplication();
			globals.GlobalsAllSave( -1 );
			globals.GlobalsAllSave( G.Ev );
			activity.finish();
		}

	}

	/**
	 * Counts this run in opCnt and converts the usage seconds to minutes. Help time is rounded to
	 * the nearest minute (+30); the others are rounded up (+59), so 61 s gives 2. The form is sent
	 * on a worker thread, and the caller blocks for at most 3 seconds.
	 */
	void logPost(){
		C.l( "" );

		G.opCnt += 1;
		int mem = getSysMemory();
		int hp = ( G.hpSec +30 ) / 60;
		int ed = ( G.edSec +59 ) / 60;
		int vw = ( G.vwSec +59 ) / 60;
		int op = ( G.opSec +59 ) / 60;

		C.l( "" );
		value = new ArrayList< NameValuePair>();
		value.add( new BasicNameValuePair( "MANUF", android.os.Build.MANUFACTURER ) );
		value.add( new BasicNameValuePair(  "MODEL", android.os.Build.MODEL ) );
		value.add( new BasicNameValuePair(  "SCR", scrSize ) );
		value.add( new BasicNameValuePair(  "OS", android.os.Build.VERSION.RELEASE ) );
		value.add( new BasicNameValuePair(  "VER", verName ) );
		value.add( new BasicNameValuePair(  "MEM", mem +"MB" ) );
		String st = "";
		if( G.free ){
			st = "*";
		}
		value.add( new BasicNameValuePair(  "KEY", st ) );
		value.add( new BasicNameValuePair(  "SVC", ""+ G.svCnt ) );
		value.add( new BasicNameValuePair(  "CNT",  ""+ G.opCnt ) );
		value.add( new BasicNameValuePair(  "HPM", ""+ hp ) );  			//HelpSec
		value.add( new BasicNameValuePair(  "EDM", ""+ ed ) ); 			//EditSec
		value.add( new BasicNameValuePair(  "VWM", ""+ vw ) ); 			//ViewSec
		value.add( new BasicNameValuePair(  "OPM", ""+ op ) );  			//OpeSec
		value.add( new BasicNameValuePair(  "SVS", ""+ G.svSize ));
		value.add( new BasicNameValuePair(  "FCT", G.ftCnt +" v:"+ G.inpCnt +" w:"+ G.wrCnt ) );

		Thread thread = new Thread( new Runnable(){
			@Override
			public void run(){
				HttpClient httpClient = null;
				// 1000 ms limits for both the connection and each socket read keep the exit path
				// short.
				int intTimeoutConnection = 1000;
				int intTimeoutSocket = 1000;
				HttpParams httpParameters = null;
				HttpPost httpRequest = null;

				httpClient = new DefaultHttpClient();
				httpParameters = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout( httpParameters, intTimeoutConnection );
				HttpConnectionParams.setSoTimeout( httpParameters, intTimeoutSocket );
				httpRequest = new HttpPost( "https://stats.example/post.php" );
				try {
					// value is an instance field, so the worker thread reads the list built just
					// before it started.
					httpRequest.setEntity( new UrlEncodedFormEntity( value, "UTF-8" ));
					httpClient.execute( httpRequest );
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				httpClient.getConnectionManager().shutdown();
			}
		} );
		thread.start();

		try {
			thread.join( 3000 );
		} catch ( InterruptedException e ) {
			e.printStackTrace();
		}

	}


	/**
	 * Returns the available system memory in whole MB (availMem / 1024 / 1024); actManager must be
	 * set.
	 */
	public int getSysMemory(){
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo( memoryInfo );
		long mm = memoryInfo.availMem / 1024 / 1024;
		return (int)mm;//MB
	}
	ArrayList<NameValuePair> value;

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ){
		super.onActivityResult( requestCode, resultCode, data );
		switch( requestCode ){
		case R.integer.BILL_REQUEST: //---Key購入
			// On RESULT_OK the purchase JSON must contain "productId", otherwise the JSONException
			// path shows an error; the key is then saved.
			int responseCode = data.getIntExtra( "RESPONSE_CODE", 0 );
			String purchaseData = data.getStringExtra( "INAPP_PURCHASE_DATA" );

			if( resultCode == Activity.RESULT_OK ){
				try{
					JSONObject jo = new JSONObject( purchaseData );
					String sku = jo.getString( "productId" );
					Bill.KeySave( acg, true );
				}catch( JSONException e ){
					Toast.makeText( acg, "Failed to parse purchase data.", Toast.LENGTH_LONG ).show();
				}
			}else{
				Ctoast( "購入は完了しませんでした。" );
			}
			break;
		case R.integer.DSP_REQUEST: //---Dsp.java
			C.l( "G.opCnt,G.ftCnt "+ G.opCnt +","+ G.ftCnt );
			// A negative ftCnt shows the font hint once and moves the counter one step toward 0.
			if( G.ftCnt < 0 ){
				mesgDB( acg, "「明朝体」等の文字書体(ﾌｫﾝﾄ)登録の機能が在ります。\nﾒﾆｭｰの「書体(ﾌｫﾝﾄ)」から各環境毎に文字の書体が選択出来ます。詳しくはﾍﾙﾌﾟをご覧ください。" );
				++G.ftCnt;
			}
			break;
		case R.integer.ENV_REQUEST: //---環境設定
			if( resultCode == Activity.RESULT_OK ){
				keepScreen( getWindow() );
				// The menu icon is resized only when the magnification differs from the value
				// saved in Menu.
				if( G.mnMg != mnMgSv ){
					ImageView menu = findViewById( R.id.Menu );
					Cmenu.menuMag( menu );
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
						Ctoast( "Android4.1以前では\nﾒﾆｭｰﾎﾞﾀﾝの大きさは\n即時更新されません。\n次回起動時に更新されます。" );
					}
				}
			}
			break;
		case R.integer.INF_REQUEST: //---Info
			finish();
			break;
		case R.integer.SAVE_REQUEST://---終了時の保存
			if( resultCode == Activity.RESULT_OK ){
				// In two-text mode G.v flips to the other tab. If that tab is also unsaved, SvDb
				// opens again and exit_proc waits for that second result.
				if ( G.Dtx ) {
					G.v = 1 - G.v;
					if ( G.ud[ti()] || G.udEx[ti()]) {
						Intent intent = new Intent();
						intent.setClassName( G.pack, G.pack + ".SvDb" );
						startActivityForResult( intent, R.integer.SAVE_REQUEST );
						break;
					}
				}
				exit_proc( acg );
			}
			break;
		case R.integer.YESNO_REQUEST://---環境操作
			// A null Intent means the dialog was cancelled, so the radio check, the name and Nmflg
			// go back to the current environment.
			if( data == null ){ //cancel対応
				rb[ G.Ev ].setChecked( true );
				envNameEdit.setText( G.EvNm );
				Nmflg = false;
				return;
			}

			int no = data.getIntExtra( "Num", -1 );
			switch( no ){
			case 0: {
				if( resultCode == Activity.RESULT_OK ){
					// Saves the current environment, including the start-screen choice, then loads
					// the chosen environment's settings and restores its start screen and
					// typeface.
					G.wkScr = getWkScr();
					Globals globals = ( Globals )getApplication();
					globals.GlobalsAllSave( G.Ev );
					G.Ev = newEv;
					globals.GlobalsAllInit( G.Ev );
					screenRadioButtons[ G.wkScr ].setChecked( true );

					String mesg = "環境"+ ( G.Ev +1 ) +"に切替えました。";
					Ctoast( mesg );
					typfSet( acg );
					C.l( "typfSet(acg)" );

				}else{
					rb[ G.Ev ].setChecked( true );
					envNameEdit.setText( G.EvNm );
				}
				Nmflg = false;
				break;
			}
			case 1: {//新設定
				if( resultCode == Activity.RESULT_OK ){
					G.wkScr = getWkScr();
					Globals globals = ( Globals )getApplication();
					// The current settings are saved first under the old index and then under the
					// new one, so the new environment starts as a copy with an empty name. Its
					// button loses the red not-created colour.
					globals.GlobalsAllSave( G.Ev );
 					G.Ev = newEv;
					G.EvNm = "";
 					envNameEdit.setText( G.EvNm );
 					globals.GlobalsAllSave( G.Ev );

					String mesg = "環境"+ ( G.Ev +1 ) +"を作成しました。\n任意の環境名を入力してください。";
					Ctoast( mesg );
					rb[ G.Ev ].setTextColor( 0xff000000 );
				}else{
					rb[ G.Ev ].setChecked( true );
				}
				break;
			}
			case 2://START操作
				requestPermission();
				break;
			}
			break;
		}
	}
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        // BACK is consumed on both down and up so the platform never finishes the activity; the
        // handling runs only on key down.
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            	backProc();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Unsaved edits in either tab, or Scnt above 0, open the save dialog. It starts on tab 0
     * unless two-text mode is on and only tab 1 is unsaved. With nothing unsaved, exit is refused
     * until the viewer has been opened once.
     */
    public void backProc(){
		G.wkScr = getWkScr();
		G.EvNm = envNameEdit.getText().toString();
		if ( G.ud[ 0 ] || G.udEx[ 0 ] || G.ud[ 1 ] || G.udEx[ 1 ] || G.Scnt > 0 ){
			G.v = 0;
			if ( G.Dtx ) {
				if ( ! ( G.ud[ 0 ] || G.udEx[ 0 ] ) ) {
					G.v = 1;//該当タブ
				}
			}
			Intent intent = new Intent();
			intent.setClassName( G.pack, G.pack + ".SvDb" );
			startActivityForResult( intent, R.integer.SAVE_REQUEST );
		}else{
			if( G.opCnt < 1 && ! viewflg ){
				mesgDB( acg, "終了する前にﾋﾞｭｰ画面を開いてください。\n下の[確認]ﾎﾞﾀﾝ押下後に起動画面をﾀｯﾌﾟすると、「ｻﾝﾌﾟﾙ文書」を表示するﾋﾞｭｰ画面が開きます。" );
			}else{
				exit_proc( acg );
			}
		}
    }

    /**
     * Builds a number in base bas from the first 17 characters (l is capped at 16, inclusive),
     * taking each char code modulo bas as one digit. With bas 10, "ab" gives 7 then 78. Seventeen
     * base-10 digits fit in a long.
     */
    public static String enCrypt( String text, int bas ){
		int m = 0;
		int l = text.length() -1;
		if( l > 16 ){
			l = 16;
		}
		long p = 0;
		for( int k = 0; k <= l; ++k ){
			m = text.charAt( k );
			p = ( p * bas ) + ( m % bas );
		}
    	return String.valueOf( p );
     }

    /**
     * Returns whether a package of that name is installed, judged by whether getApplicationInfo
     * throws NameNotFoundException.
     */
    static boolean ApExistCheck( Activity activity, String pack ){
		PackageManager pm = activity.getPackageManager();
		try{
			pm.getApplicationInfo( pack, PackageManager.GET_META_DATA );
			return true;
		}catch( PackageManager.NameNotFoundException e ){}
		return false;
    }

    /**
     * Returns the index of the checked start-screen button, or 0 when none is checked.
     */
    int getWkScr(){
		int i = 0;
		for( int j = 0; j < 3; ++j ) {
			if ( screenRadioButtons[ j ].isChecked() ) {
				i = j;
				break;
			}
		}
    	return i;
    }

	/**
	 * Uses the static acg, so it can be called only after onCreate has set it.
	 */
	public static int cnvSpToPx( int sp ){
		WindowManager wm = ( WindowManager )acg.getSystemService( Context.WINDOW_SERVICE );
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics( metrics );
		C.l( "dm.scaledDensity: "+ metrics.scaledDensity );
		return ( int )( sp * metrics.scaledDensity );
	}
	public static StringBuffer tbf(){
 		return G.tbf[ ti() ];
	}
	public static StringBuffer tbf( int idx ){
 		return G.tbf[ ti( idx ) ];
	}
	public static void tbf( StringBuffer val ){
		G.tbf[ ti() ] = val;
	}
	/**
	 * In two-text mode (G.Dtx) the active tab index is G.v; otherwise it is always 0, so only one
	 * buffer is used.
	 */
	public static int ti(){
		return ( G.Dtx ? G.v : 0 );
	}
	public static int ti( int val ){
		return ( G.Dtx ? val : 0 );
	}

    //---呼び元Activity名取得
    public static String getCn( ComponentName cn ){
		// A null component stands for this activity, "M"; otherwise the simple class name after
		// the last dot is returned.
		if( cn == null ){
			return "M";//Main
		}
		String nm = cn.getClassName();
		int i = nm.lastIndexOf( '.' ) +1;
		return nm.substring( i );
    }
    public static String getCn(){
		int i = 0;
    	String nm = "";
    	// The frame at index 4 of the current stack is used, and its file name without the
    	// extension is returned.
    	StackTraceElement[] el = Thread.currentThread().getStackTrace();
    	if( el.length > 3 ){
    		nm = el[ 4 ].getFileName();
    		i = nm.lastIndexOf( '.' );
    		if( i > -1 ){
    			nm = nm.substring( 0,i );
    		}
    	}
    	return nm;
    }
	//=======カスタムダイアログ
	public static void mesgDB( Activity activity, String msg ){
		Intent intent = new Intent();
		intent.setClassName( G.pack, G.pack +".Db" );
		intent.putExtra( "Mesg", msg );
		activity.startActivity( intent );
	}
	public static void mesgDB( int yp, Activity activity, String msg ){
		Intent intent = new Intent();
		intent.setClassName( G.pack, G.pack +".Db" );
		intent.putExtra( "Mesg", msg );
		intent.putExtra( "Ypos", yp );
		activity.startActivity( intent );
	}
	/**
	 * Dialog number no comes back as the "Num" extra under YESNO_REQUEST, and onActivityResult
	 * dispatches on it; 2 means the permission request.
	 */
	public static void yesDB( Activity activity, int no, String msg ){
		Intent intent = new Intent();
		intent.setClassName( G.pack, G.pack +".Db" );
		intent.putExtra( "Num", no );
		intent.putExtra( "Mesg", msg );
		activity.startActivityForResult( intent, R.integer.YESNO_REQUEST );
	}
	/**
	 * Same as yesDB, but "YN" asks Db for yes and no buttons; numbers 0 and 1 drive environment
	 * switching and creation.
	 */
	public static void yesNoDB( Activity activity, int ydb, String msg ){
		Intent intent = new Intent();
		intent.setClassName( G.pack, G.pack +".Db" );
		intent.putExtra( "YN", true );
		intent.putExtra( "Num", ydb );
		intent.putExtra( "Mesg", msg );
		activity.startActivityForResult( intent, R.integer.YESNO_REQUEST );
	}
	public static void Ctoast( String msg ){
		// When a toast is still held in CtToast it is cancelled and the call returns without
		// showing msg.
		if( CtToast != null ) {
			CtToast.cancel();
			CtToast = null;
			return;
		}
		if( CtText == null ){
			return;
		}
		CtText.setText( msg );
		int duration = Toast.LENGTH_LONG;
		// Messages shorter than 10 characters use the short duration.
		if( msg.length() < 10 ){
			duration = Toast.LENGTH_SHORT;
		}
		CtToast = Toast.makeText( acg, "", duration );
		CtToast.setView( CtLayout );
		CtToast.show();
		CtToast = null;
	}
	public static void typfSet( Activity activity ){
		// A font path longer than 4 characters is loaded as a file. A load error leaves no
		// typeface. A missing file shows a message and clears the setting, so the message does not
		// appear again.
		if ( G.font.length() > 4 ) {
			File fp = new File( G.font );
			if ( fp.exists() ) {
				try {
					G.typf = Typeface.createFromFile( G.font );
				} catch ( Exception e ) {
					G.typf = null;
				}
			} else {
				String mesg = "設定されていたフォント\n"+ G.font +"\nが見付かりません。\nフォント設定をやり直してください。";
				mesgDB( activity, mesg );
				G.font = "";
				G.typf = null;
			}
		} else {
			G.typf = null;
		}
	}
	/**
	 * edit false fills the viewer layout for tab G.v and edit true fills the editor layout. Each
	 * computes characters per line, the number of lines, the cell pitches and the left offset from
	 * the font size and the spacing percentages.
	 */
	public static void formSet( boolean edit ){
		int charSize = 5, charGap = 6, lineGap = 10, left = 0, clm = 0, lnv = 0;
		int eClm = 0, eLne = 0, eLeft = 0;
		float xw = 0, yw = 1;
		int v = 0;
		if( ! edit ){
				charSize = G.fsz[ G.v ];
				charGap = G.wsz[ G.v ];
				lineGap = G.hsz[ G.v ] - G.mrg;
				C.l( "各書式値格納 " + lineGap + " = "+ G.hsz[ G.v ] +" - "+ G.mrg );
				// Vertical text: yw is the step between characters down a line and clm is how many
				// fit in lineGap; lines run across, one per w pixels.
				if( G.ved ){
					if( G.clfix && G.v == 0 ){
						clm = G.clval;
						float fw = lineGap / clm;
						yw = fw;
					}else{
						v =  (int)((( charSize * 0.9 ) + ( charSize * G.vmg / 100 )));
						if( v > 0 ){
							yw = v;
						}
						clm = lineGap / ( (int)( yw ));
					}

					int w = charSize + ( charSize * G.hmg / 100 );
					if( w < 1 ){
						w = 1;
					}
					lnv = ( charGap - charSize / 4 )/ w;
					xw = (int)( ( charGap - charSize / 4 ) / lnv );
					left = charSize / 6;
				}else{

					// Horizontal text: with charSize 20 and vmg 10, v = (int)(18 + 2) = 20. A
					// width of 700 with mrg 20 gives clm = 680 / 20 = 34 and left = (700 - 680) /
					// 2 = 10. hmg 60 gives h = 32, so a lineGap of 980 holds 30 lines.
					if( G.clfix && G.v == 0 ){
						clm = G.clval;
						float fw = ( G.wsz[ G.v ] - G.mrg )/ clm;
						xw = fw;
					}else{
						v =  (int)((( charSize * 0.9 ) + ( charSize * G.vmg / 100 )));
						xw = v;
						clm = ( G.wsz[ G.v ] - G.mrg )/ ( (int)( xw ));
					}

					int h = charSize + ( charSize * G.hmg / 100 );
					if( h < 1 ){
						h = 1;
					}
					lnv = lineGap / h;
					yw = h;
					left = ( G.wsz[ G.v ] - ( (int)( xw )) * clm ) / 2;
				}

				G.lnv[ G.v ] = lnv;
				G.clmv[ G.v ] = clm;
				G.xw[ G.v ] = xw;
				G.yw[ G.v ] = yw;
				G.fsz[ G.v ] = charSize;
				G.left[ G.v ] = left;

		}else{
				// In side-by-side split mode the editor spans both tab widths.
				if( G.Yoko && G.Div ){
					G.wsz_e = G.wsz[ 0 ] + G.wsz[ 1 ];
				}else{
					G.wsz_e = G.wsz[ 0 ];
				}
				charSize = G.wsz_e;
				charGap = G.hsz_e;

				// clm holds the line pitch here; eLne is the number of vertical lines across the
				// width and eClm the characters down each line.
				if( G.ved ){
					xw = G.efsz + ( G.efsz * G.elsp / 100 );
					yw = (int)(( G.efsz * 0.9 ) + ( G.efsz * G.ecsp / 100 ));
					clm = (int)( xw );
					eLne = charSize / clm;
					eClm = charGap / (int)( yw );
					eLeft = ( G.wsz_e - clm * eLne )/ 2;
				}else{
					// eLne first holds the character pitch, so that eClm is the number of
					// characters across the usable width; it is then reassigned to the line count.
					xw = (int)(( G.efsz * 0.9 ) + ( G.efsz * G.ecsp / 100 ));
					yw = G.efsz + ( G.efsz * G.elsp / 100 );
					clm = charSize - G.mrg;
					eLne = (int)( xw );
					eClm = (int)( clm / eLne );

					eLne = charGap / (int)( yw );
					eLeft = ( G.wsz_e - (int)( xw ) * eClm )/ 2;
				}
				G.lne = eLne;
				G.clme = eClm;
				G.xwe = (int)( xw );
				G.ywe = (int)( yw );
				G.lefte = eLeft;

		}
	}

	/**
	 * Fills G.lp[G.v] with the buffer offset where each display line starts. Lines wrap at the
	 * column count minus each row's override from rowValSet, and Idx.rlBuf records the first
	 * display line of each newline-ended row. It also stores the total line and row counts.
	 */
	public static void linePoint(){
		if ( tbf() == null ){
			return;
		}

		G.tsz[ ti() ] = tbf().length();
		if( G.tsz[ ti() ] < 1 ){
			return;
		}

		int eye = G.clmv[ G.v ];
		char c = 0;
		int p = 0, cl = 0, rb = 0, r = 0, l = 0;
		int rubyH = 0;
		int rubyF = 0;
		int by = 0;

		if( G.cl[ G.v ] < 0 ){
			G.cl[ G.v ] = 0;
		}
		while( p < G.tsz[ ti() ] ){
			try{
				// When the line-start array has no more room, the walk stops and the counts are
				// left unchanged.
				G.lp[ G.v ][ l ] = p;
			}catch( Exception ex ){
				return;
			}

			int[] n = rowValSet( true, r, rb );
			cl = n[ 0 ]; //rCount
			rb = n[ 1 ];
			while( cl < eye - n[ 2 ] ){
				c = tbf().charAt( p );
				if( c == '\n' || c == '\u001A' ){//改行EOFﾁｪｯｸ
					// Only the first 30000 rows get an entry in rlBuf.
					if( r < 30000 ){
						Idx.rlBuf[ G.v ][ r ] = by;
					}
					// A newline sitting at the start column of a wrapped continuation line ends
					// that row without adding an empty display line.
					if( lfTest( c, cl, n[ 0 ], rb ) ){//n[ 0 ] rCount
						l--;
					}
					by = l +1;
					p++;
					r++;
					rb = 0;
					break;
				}
				// Characters from the ruby opening mark through the closing mark take no column,
				// and '｜' takes none either.
				if( G.ruby ){
					if( c == G.rb[ 0 ] ){
						rubyH = 1;
					}
					if( c == G.rb[1] ){
						rubyF = 1;
					}
				}
				if( rubyH == 0 ){
					// In the last column the line ends one character early when the next character
					// may not start a line (closing punctuation) or this one may not end a line
					// (an opening bracket). That character moves to the next line.
					if( cl == eye -1 && p < G.tsz[ ti() ] -1 ){
						if( "、。，．？！゛゜ヽヾゝゞ〃々―～…‥’”）〕］｝〉》」』】".indexOf( tbf().charAt( p +1 )) > -1
						|| "‘“（〔［｛〈《「『【".indexOf( c ) > -1 ){
							break;
						}
					}
					if( G.ruby && c == '｜' ){
						cl -= 1;
					}
					cl += 1;
				}
				if( rubyF != 0 ){
					rubyH = 0;
					rubyF = 0;
				}
				p++;
				if( p >= G.tsz[ ti() ] || c == '\u001A' ){
					break;
				}
			}
			if( p >= G.tsz[ ti() ] || c == '\u001A' ){
				break;
			}
			++l;
		 }
		G.lcnt[ G.v ] = l +1;
		G.rCnt[ ti() ] = r;
	}

	/**
	 * Does the same wrap as linePoint without storing anything. With gyoS of 0 or more it returns
	 * {offset, row, segment} of display line gyoS; otherwise element 0 holds the total line count.
	 */
	public static int[] lineCount( int eye, int gyoS ){
		char c = 0;
		int	p = 0, cl = 0, rb = 0, l = 0, r = 0;
		int rubyH = 0;
		int rubyF = 0;
		
		while( p < G.tsz[ ti() ] ){
			int[] n = rowValSet( true, r, rb );
			cl = n[ 0 ]; //rcnt
			rb = n[ 1 ];
			while( cl < eye - n[ 2 ] ){
				c = tbf().charAt( p );
				if( c == '\n' || c == '\u001A' ) {
					if( lfTest( c, cl, n[ 0 ], rb ) ){
						l--;
					}
					p++;
					r++;
					rb = 0;
					break;
				}
				if( G.ruby ){
					if( c == G.rb[ 0 ] ){
						rubyH = 1;
					}
					if( c == G.rb[1] ){
						rubyF = 1;
					}
				}
				if( rubyH == 0 ){
					if( cl == eye -1 && p < G.tsz[ ti() ] -1 ){
						if( "、。，．？！゛゜ヽヾゝゞ〃々―～…‥’”）〕］｝〉》」』】".indexOf( tbf().charAt( p +1 )) > -1
						|| "‘“（〔［｛〈《「『【".indexOf( c ) > -1 ){
							break;
						}
					}
					if( G.ruby && c == '｜' ){
						cl -= 1;
					}
					cl += 1;
				}

				if( rubyF != 0 ){
					rubyH = 0;
					rubyF = 0;
				}
				++p;
				if( p >= G.tsz[ ti() ] || c == '\u001A' ){
					break;
				}
			}
			if( p >= G.tsz[ ti() ] || c == '\u001A' ){
				break;
			}
			++l;
			if( gyoS > -1 && l >= gyoS ){
				int[] r1 = new int[ 3 ];
				r1[ 0 ] = p;
				r1[ 1 ] = r;
				r1[ 2 ] = rb;
				return r1;
			}
		}
		int[] r1 = new int[ 3 ];
		r1[ 0 ] = l +1;
		return r1;
	}
	/**
	 * With rl true, returns the starting column for row r ({first-segment value, continuation
	 * value} chosen by rb), the next segment number and the columns to leave free at the line end.
	 * With rl false, it maps display line r to {row, line offset within that row} through
	 * Idx.rlBuf.
	 */
	static int[] rowValSet( boolean rl, int r, int rb ){
		int bx = ti();
		int[] n = new int[  3  ];
		if( rl ){
			n[ 0 ] = 0;
			n[ 2 ] = 0;
			for( int i = 0; i < Dsp.rinfC[ bx ]; ++i ){
				if( r == Dsp.rinfR[ bx ][ i ]){
					if( rb == 0 ){
						n[ 0 ] = Dsp.rinfV[ bx ][ i ][ 0 ];
					}else{
						n[ 0 ] = Dsp.rinfV[ bx ][ i ][ 1 ];
					}
					n[ 2 ] = Dsp.rinfV[ bx ][ i ][ 2 ];
					break;
				}
			}
			// Segment numbers start at 1 for a row's first display line, which lfTest relies on.
			n[ 1 ] = rb + 1;
			return n;
		}else{
			for( int i = 0; i < G.rCnt[ bx ]; ++i ){
				if( r < Idx.rlBuf[ bx ][ i ] ){
					break;
				}
				n[ 0 ] = i;
				n[ 1 ] = r -Idx.rlBuf[ bx ][ i ];
			}
			return n;
		}
	}

	/**
	 * Wraps the editor text at G.clme columns with the same kinsoku rule but no ruby. The cursor
	 * line becomes the first new line that starts at or after the old start offset of line cl_e,
	 * so the cursor stays on the same text.
	 */
	public static void EdlinePoint(){
		if( G.cl_e < 0 ){
			return;
		}
		char c = 0;
		int p = 0, rp = -1, cl = 0, l = 0, eye = G.clme, rLim = G.lp_e[ G.cl_e ], tx = ExEditText.edtex.length();
		while( p < tx ){
			G.lp_e[ l ] = p;
			if( rp < 0 && p >= rLim ){
				rp = l;
			}
			for( cl = 0; cl < eye; ++cl ){
				c = ExEditText.edtex.charAt( p );
				if( c == '\n' || c == '\u001A' ){
					++p;
					break;
				}
				if( cl == eye -1 && p < tx -1 ){
					if( "、。，．？！゛゜ヽヾゝゞ〃々―～…‥’”）〕］｝〉》」』】".indexOf( ExEditText.edtex.charAt( p +1 )) > -1
					|| "‘“（〔［｛〈《「『【".indexOf( c ) > -1 ){
						break;
					}
				}
				++p;
				if( p >= tx || c == '\u001A' ){
					break;
				}
			}
			if( p >= tx || c == '\u001A' ){
				break;
			}
			// Past 511999 the line index stops growing, and later starts overwrite that last slot.
			if( l < 511999 ){
				++l;
			}
		}
		if( rp > -1 ){
			G.cl_e = rp;
		}
		++l;
		G.lcnt_e = l;
	}

	/**
	 * Turns the touch point (G.xp, G.yp minus the toolbar height) into a cell, then walks the
	 * visible lines from G.cl to find the character offset under it. A hit sets G.tpt and G.tpf.
	 */
	static public void tptGet(){
		G.tsz[ ti() ] = tbf().length();
		if( G.tsz[ ti() ] < 1 ){
			return;
		}
		int i = 0, j = 0, p = 0, m = 0, cl = 0;
		char c = 0;
		int lnv =  G.lnv[ G.v ];
		int clmv = G.clmv[ G.v ];
		int mar = 0;
		int xWidth = (int)G.xw[ G.v ];
		float yWidth = 0;
		if( G.ved ) {
			mar = (int) ( G.mrg / 2 );
			yWidth = (float)( G.hsz[ G.v ] - G.mrg -mar ) / clmv;
		}else{
			mar = (int) ( G.mrg / 2 );
			yWidth = (float)( G.hsz[ G.v ] - G.mrg -mar ) / lnv;
		}

		int tsize = G.fsz[ G.v ];
		int left = G.left[ G.v ];
		if( xWidth < 1 ){
			xWidth = 1;
		}
		if( yWidth < 1 ){
			yWidth = 1;
		}
		// The start offsets centre the glyph in its cell. With xWidth 40, tsize 30 and left 0,
		// xStart is 5, and xp 100 gives column (100 + 40 - 30 - 5) / 40 = 2.
		int xStart = ( xWidth - tsize )/2 + left;
		int xp = G.xp;
		int yp = G.yp - G.tlbh;
		int yStart = tsize / 2;
		if( G.ved ){
			yp -= tsize / 10;//字詰め右基準
			G.ln = ( xp + xWidth - tsize - xStart )/ xWidth;
			G.clm = (int)( ( yp + yWidth - tsize - yStart )/ yWidth );
		}else{
			G.ln = (int)( ( yp + yWidth - tsize - yStart )/ yWidth );
			G.clm = ( xp + xWidth - tsize - xStart )/ xWidth;
		}

		G.tpf = false;
		if( G.cl[ G.v ] < 0 ){
			G.cl[ G.v ] = 0;
		}
		p = G.lp[ G.v ][ G.cl[ G.v ] ];
		m = G.cl[ G.v ];
		int[] n = rowValSet( false, m, 0 );
		int r = n[ 0 ];
		int rb = n[ 1 ];
		int rubyH = 0;
		int rubyF = 0;
		// Vertical lines run right to left, so i counts down; in horizontal mode lnv - i - 1 turns
		// it back into a top-down line number.
		for( i = lnv -1; i >= 0; --i ){
			n = rowValSet( true, r, rb );
			cl = n[ 0 ];
			rb = n[ 1 ];
			j = cl;
			while( j < clmv - n[ 2 ] ){
				if( ( G.ved &&  G.ln == i && G.clm == j ) ||
					( ! G.ved && G.ln == lnv - i - 1 && G.clm == j ) ){
					G.tpt[ G.v ] = p;
					G.tpf = true;
				}

				try{
					c = tbf().charAt( p );
				}catch( Exception ex ){
					return;
				}
				if( c == '\n' || c == '\u001A' ){//改行EOFﾁｪｯｸ
					// When lfTest reports a newline at a continuation start, i is raised again so
					// that the same screen line is reused.
					if( lfTest( c, j, n[ 0 ], rb ) ){
						i++;
					}
					p++;
					r++;
					rb = 0;
					break;
				}
				if( G.ruby ){
					if( c == G.rb[ 0 ] ){
						rubyH = 1;
					}
					if( c == G.rb[1] ){
						rubyF = 1;
					}
				}
				if( rubyH == 0 ){
					if( j == clmv -1 && p < G.tsz[ ti() ] -1 ){
						if( "、。，．？！゛゜ヽヾゝゞ〃々―～…‥’”）〕］｝〉》」』】".indexOf( tbf().charAt( p +1 )) > -1
						|| "‘“（〔［｛〈《「『【".indexOf( c ) > -1 ){
							break;
						}
					}
					if( G.ruby && c == '｜' ){
						j -= 1;
					}
					j += 1;
				}
				if( rubyF != 0 ){
					rubyH = 0;
					rubyF = 0;
				}

				++p;
				if( p >= G.tsz[ ti() ] || c == '\u001A' ){
					break;
				}
			}
			if( p >= G.tsz[ ti() ]  || c == '\u001A' ){
				return ;
			}
		}
	}

	/**
	 * Returns {row, column} of offset current in pt. The row is the number of newlines before
	 * current. The column counts characters after the last of them, leaving out ruby reading text,
	 * the ruby marks and '｜'.
	 */
	public static int[] getRowPnt( StringBuffer pt, int current ){
		int[] n = new int[  2  ];
		int	l = pt.length();
		int p = 0;
		int r = 0;
		while( p < l ){
			int f = pt.indexOf( "\n", p );
			if( f >= current || f < 0 ){
				break;
			}
			++r;
			p = f+1;

		}
		int cl = 0;
		int rh = 0;
		while( p < current && p < l ){
			char c = pt.charAt( p );
			if( rh == 0 ){
				cl += 1;
				if( c == G.rb[ 0 ] ){
					rh = 1;
				}
			}else{
				if( c == G.rb[ 1 ] ){
					cl -= 1; //次の文字からの計測なので 1を減じる。
					rh = 0;
				}
			}
			if( G.ruby && c == '｜' ){
				cl -= 1; //次の文字からの計測なので
			}
			p++;
		}
		n[ 0 ] = r;
		n[ 1 ] = cl;
		return n;
	}

	/**
	 * Walks row limL from its first display line until eye counted characters or a newline. It
	 * returns the wrapped display lines passed, the column reached (plus the row's start column)
	 * and the number of characters scanned.
	 */
	static public int[] getClm( int limL, int eye ){//カーソルON時→limL
		int p = 0, rp = 0, rb = 0, rl = 0, rh = 0, rubyF = 0, cnt = 0;
		int clmv = G.clmv[ G.v ];
		int rw = Idx.rlBuf[ G.v ][ limL ]; //カーソルのある行のrCnt
		p = G.lp[ G.v ][ rw ];//カーソルのある行の先頭
		int[] n = rowValSet( false, rw, 0 );
		rp = n[ 0 ];
		rb = n[ 1 ];
		int l = 0;
		int by = 0;
		while( p < G.tsz[ ti() ] ){
			if( rl == 0 ){
				n = rowValSet( true, rp, rb );
				rb = n[ 1 ];
			}
			char c = tbf().charAt( p );
			if( by >= eye ){
				break;
			}
			if( c == '\n' || c == '\u001A' ){//改行EOFﾁｪｯｸ
				break;
			}else{
				if( G.ruby ){
					if( c == G.rb[ 0 ] ){//ruby開始
						rh = 1;
					}
					if( c == G.rb[1] ){//ruby終了
						rubyF = 1;
					}
				}
				if( rh == 0 ){
					if( rl == clmv -1 && p < G.tsz[ ti() ] -1 ){
						if( "、。，．？！゛゜ヽヾゝゞ〃々―～…‥’”）〕］｝〉》」』】".indexOf( tbf().charAt( p +1 )) > -1
						|| "‘“（〔［｛〈《「『【".indexOf( c ) > -1 ){
							l += 1;
							rl = 0;
						}
					}
					if( G.ruby && c == '｜' ){
						rl -= 1;
						by -= 1;
					}
					rl += 1;
					by  += 1;
					// A line is also full when the row's start column plus its end reserve leave
					// no room.
					if( rl >= clmv - n[ 0 ] - n[ 2 ] ){
						l += 1;
						rl = 0;
					}
				}
			}
			cnt++;
			if( rubyF != 0 ){
				rh = 0;
				rubyF = 0;
			}
			p++;
		}
		n[ 1 ] = rl + n[ 0 ];//colmnの形に整形
		n[ 0 ] = l;
		n[ 2 ] = cnt;
		return n;
	}

	/**
	 * Formats with thousands separators: 1234567 gives 1,234,567 and 12345 gives 12,345. Results
	 * rotate through 10 slots, so up to 10 calls can be used in one expression before a slot is
	 * reused.
	 */
	static String comma( int num ){
		if ( num < 1000 ){
			nbf[ bc ] = String.format( "%d", num );
		}else if ( num < 1000000L ){
			nbf[ bc ] = String.format( "%d,%03d", num / 1000, num % 1000 );
		}else{
			nbf[ bc ] = String.format( "%d,%03d,%03d", num / 1000_000L, num % 1_000_000L / 1000L, num % 1000 );
		}
		int counter = bc;
		if( ++bc > 9 ){
			bc = 0;
		}
		return nbf[ counter ];
	}

	static void keepScreen( Window win ){
		// The flag is reapplied only when the window or G.slep differs from the last call.
		if ( win != win_sv || G.slep != sleep_sv ) {
			if ( G.slep ) {
				win.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
			} else {
				win.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
			}
			win_sv = win;
			sleep_sv = G.slep;
		}
	}

	/**
	 * Names not ending in .zip (in any letter case) come back unchanged; for a zip the result of
	 * extracting it into path is returned.
	 */
	static String zipOpe( String path, String fnm ){
		fnm = fnm.toString();
		if( ! fnm.toLowerCase().endsWith( ".zip" ) ){
			return fnm;
		}
		String pnm = path + fnm;
		return UnZip.unzip( acg, pnm, path );
	}

	public static boolean hasNavigationBar( Context context ){
		Resources resources = context.getResources();
		// The platform's config_showNavigationBar resource decides the answer. The system property
		// qemu.hw.mainkeys overrides it, where "1" means no navigation bar and "0" means one.
		// Without the resource, a device with no permanent menu key is taken to have a bar.
		int id = resources.getIdentifier( "config_showNavigationBar", "bool", "android" );
		if( id != 0 ) {
			String brand = "";
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
				try {
					Class<?> systemProperties = Class.forName( "android.os.SystemProperties" );
					Method get = systemProperties.getDeclaredMethod( "get", String.class );
					get.setAccessible( true );
					brand = (String)get.invoke( null, "qemu.hw.mainkeys" );
				} catch ( Throwable e ) {
					e.printStackTrace();
				}
			}
			boolean hasNavigationBar = resources.getBoolean( id );
			if( "1".equals( brand )){
				return false;
			}else if( "0".equals( brand )){
				return true;
			}else{
				return hasNavigationBar;
			}
		}else{
			return !ViewConfiguration.get( context ).hasPermanentMenuKey();
		}
	}

	/**
	 * True only for a newline at column n_0, the row's start column, on segment 2 or later,
	 * meaning the row wrapped just before its newline; callers then take back the extra line.
	 */
	public static boolean lfTest( char c, int cl, int n_0, int rb ){
		if( c == '\n' ){
			if( cl == n_0 ){
				if( rb > 1 ){
					return true;
				}
			}
		}
		return false;
	}
}
