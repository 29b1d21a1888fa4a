/*
 * Hosts a WebView that loads the URL from the "URL" extra, with JavaScript enabled, the cache
 * cleared, and the default font size taken from G.hfsz. The font size can change through the LARGE
 * and LITTLE buttons or a two-finger pinch in dispatchTouchEvent, and each path updates G.hfsz and
 * the static webset. Downloads are handed to another app through ACTION_VIEW. Leaving through
 * Close, or through back when there is no history, calls opSecSave, which adds the seconds since
 * onCreate to G.hpSec and clears G.welflg.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class Web extends Activity {

  WebView  web = null;
  TextView urlt;
  /**
   * Static, so the buttons and the pinch act on the settings of the most recently created WebView.
   */
  static WebSettings webset;

  /**
   * Start time in milliseconds, set in onCreate; opSecSave measures from it.
   */
  static long hptime;
  /**
   * Range for G.hfsz on this screen; a stored value outside it is reset to defsz.
   */
  static final int minsz = 7, defsz = 12, maxsz = 18;
  /**
   * True from the moment a second finger lands until an ACTION_UP; it gates pinch resizing.
   */
  boolean multi = false;
  /**
   * Finger distance at the last baseline; it moves only when the font size actually changes.
   */
  int fsdis;

  @Override
  public void onCreate( Bundle savedInstanceState ) {
	if( !G.stbd )
	  getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
    super.onCreate( savedInstanceState );
    setContentView( R.layout.web );
    urlt = (TextView)findViewById( R.id.Url );
    web = (WebView)findViewById( R.id.webview );
    hptime = System.currentTimeMillis();
    webset = web.getSettings();
	webset.setJavaScriptEnabled( true );

	web.setVerticalScrollbarOverlay( true );
	web.clearCache( true );
	webset = web.getSettings();

	// For example, a G.hfsz of 30, which lies inside the range Wel keeps, is reset to 12 here.
	if( G.hfsz < minsz || maxsz < G.hfsz )
      G.hfsz = defsz;
	webset.setDefaultFontSize( G.hfsz );
    String url = getIntent().getStringExtra( "URL" );
    urlt.setText( url );
    web.loadUrl( url );
    // Setting a WebViewClient keeps link navigation inside this WebView.
    web.setWebViewClient( new WebViewClient() {} );
    web.setDownloadListener( new DownloadListener() {
		public void onDownloadStart( String url,String ua,String cd,String mime,long len ) {
		  Intent intent = new Intent( Intent.ACTION_VIEW );
		  intent.setDataAndType( Uri.parse( url ), mime );
		  // When no app can handle the download, the exception is swallowed and nothing happens.
		  try {
		    startActivity( intent );
		  } catch( ActivityNotFoundException e ) {
		  }
		}
	  });
  }


  public void LARGE( View v ) {
	if( G.hfsz < maxsz ) {
	  G.hfsz++;
      webset.setDefaultFontSize( G.hfsz );
	}
  }

  public void LITTLE( View v ) {
	if( G.hfsz > minsz ) {
	  G.hfsz--;
      webset.setDefaultFontSize( G.hfsz );
	}
  }

  public void GoBack( View v ) {
	web.goBack();
  }

  public void GoForw( View v ) {
	web.goForward();
  }

  public void Close( View v ) {
	opSecSave();
	finish();
  }

  /**
   * Back first walks the WebView history, and the screen is left only when there is none.
   */
  public void onBackPressed() {
    if( web.canGoBack() ) {
	  web.goBack();
      return;
	}
	opSecSave();
    super.onBackPressed();
  }

  void opSecSave() {
	// Integer division truncates to whole seconds, e.g. 2500 ms adds 2.
	G.hpSec += (System.currentTimeMillis()-hptime)/1000;
    G.welflg = false;
  }

  // two-finger pinch changes the font size
  public boolean dispatchTouchEvent( MotionEvent ev ) {
	int[] pntx = new int[2];
	int[] pnty = new int[2];
	int act = ev.getAction() & MotionEvent.ACTION_MASK;
	int nt;

	switch( act ) {
	// ACTION_POINTER_DOWN comes when an extra finger lands; pointers 0 and 1 give the baseline
	// distance.
	case MotionEvent.ACTION_POINTER_DOWN:
	  for( int i=0; i<2; i++ ) {
	    pntx[i] = (int)ev.getX( i );
	    pnty[i] = (int)ev.getY( i );
	  }
	  int difx = pntx[0] - pntx[1],
	      dify = pnty[0] - pnty[1];
	  fsdis = (int)Math.sqrt( difx*difx + dify*dify );
	  multi = true;
	  break;

	case MotionEvent.ACTION_MOVE:
	  if( multi ) {
		nt = ev.getPointerCount();
		if( nt==2 ) {
		  for( int i=0; i<nt; i++ ) {
	        pntx[i] = (int)ev.getX( i );
	        pnty[i] = (int)ev.getY( i );
	      }
		  difx = pntx[0] - pntx[1];
	      dify = pnty[0] - pnty[1];
		  int nowdis = (int)Math.sqrt( difx*difx + dify*dify );
		  // The distance must change by at least 50 px from the baseline for one step. For
		  // example, a baseline of 200 spread to 260 raises the size by 1 and sets the baseline to
		  // 260. At a bound no step occurs, so the baseline stays.
		  if( Math.abs( nowdis-fsdis ) >= 50 ) {
		    boolean up = false;
		    if( nowdis > fsdis && G.hfsz < maxsz ) {
		      G.hfsz++; up = true;
		    }
		    if( nowdis < fsdis && G.hfsz > minsz ) {
			  G.hfsz--; up = true;
			}
		    if( up ) {
		      fsdis = nowdis;
			  webset.setDefaultFontSize( G.hfsz );
		    }
		  }
		}
	  }
	  break;

	// ACTION_UP comes only when the last finger lifts; a single finger rising as ACTION_POINTER_UP
	// leaves multi set.
	case MotionEvent.ACTION_UP:
	  multi = false;
	  break;
	}

	// The event is always passed on, so the WebView still receives it after any resize.
	return super.dispatchTouchEvent( ev );
  }

}
