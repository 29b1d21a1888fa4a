/*
 * Shows a welcome screen with its title from the "Title" extra and an HTML body chosen by G.free.
 * The non-free body repeats the free text and appends more paragraphs. A two-finger pinch changes
 * the body's text size, as in Web, but G.hfsz ranges from 30 to 70 here and is divided by hfszdiv
 * before display. The step threshold also scales with G.wsz[0] rather than being fixed.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

public class Wel extends Activity {

  TextView text;
  int fsdis;

  /**
   * Maps G.hfsz 30–70 to integer text sizes 10–23, e.g. 47/3 = 15. Because of integer division,
   * three consecutive G.hfsz values can give the same size.
   */
  static final int hfszdiv = 3;

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    // Unlike the other screens, fullscreen is added here without checking G.stbd.
    getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
    super.onCreate( savedInstanceState );
    setContentView( R.layout.wel );
    TextView titl = (TextView)findViewById( R.id.Title );
    text = (TextView)findViewById( R.id.Text );

    String ts = getIntent().getStringExtra( "Title" );
    titl.setText( ts );
    if( G.free ) {
      ts = "\u300e\u539f\u7a3f\u4f5c\u6587\u300f\u306e\uff72"
		 +"\uff9d\uff7d\uff84\uff70\uff99\u3092\u3042\u308a\u304c"
		 +"\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002"
		 +"\u521d\u3081\u3066\u306e\u65b9\u306b\u306f\uff8d\uff99"
		 +"\uff8c\uff9f\u306e3\uff8d\uff9f\uff70\uff7c\uff9e\u76ee"
		 +"\u306b\u300c\u64cd\u4f5c\u5165\u9580\u300d\u304c"
		 +"\u5728\u308a\u307e\u3059\u3002"
		 +"<br>\u7de8\u96c6\u753b\u9762\u306b\u306f<font color=\"#DD0000\">"
		 +"\u97f3\u58f0\u5165\u529b\u6a5f\u80fd</font>"
		 +"\u304c\u5728\u308a\u307e\u3059"
		 +"\u3002\u662f\u975e\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002"
		 +"<br>\u884c\u66f8\u5f0f\u4ed8\u306e\u300c\u811a\u672c"
		 +"\uff7b\uff9d\uff8c\uff9f\uff99\u300d\u304c\u5728"
		 +"\u308a\u307e\u3059"
		 +"\u3002\u7de8\u96c6\u5c65\u6b74\u304b\u3089\u958b"
		 +"\u3044\u3066\u307f\u3066\u304f\u3060\u3055\u3044\u3002";
    } else {
      ts = "\u300e\u539f\u7a3f\u4f5c\u6587\u300f\u306e\uff72"
		 +"\uff9d\uff7d\uff84\uff70\uff99\u3092\u3042\u308a\u304c"
		 +"\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002"
		 +"\u521d\u3081\u3066\u306e\u65b9\u306b\u306f\uff8d\uff99"
		 +"\uff8c\uff9f\u306e3\uff8d\uff9f\uff70\uff7c\uff9e\u76ee"
		 +"\u306b\u300c\u64cd\u4f5c\u5165\u9580\u300d\u304c"
		 +"\u5728\u308a\u307e\u3059\u3002"
		 +"<br>\u7de8\u96c6\u753b\u9762\u306b\u306f<font color=\"#DD0000\">"
		 +"\u97f3\u58f0\u5165\u529b\u6a5f\u80fd</font>"
		 +"\u304c\u5728\u308a\u307e\u3059"
		 +"\u3002\u662f\u975e\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002"
		 +"<br>\u884c\u66f8\u5f0f\u4ed8\u306e\u300c\u811a\u672c"
		 +"\uff7b\uff9d\uff8c\uff9f\uff99\u300d\u304c\u5728"
		 +"\u308a\u307e\u3059"
		 +"\u3002\u7de8\u96c6\u5c65\u6b74\u304b\u3089\u958b"
		 +"\u3044\u3066\u307f\u3066\u304f\u3060\u3055\u3044\u3002"
		 + "<br><br>"
		 + "\uff72\uff9d\uff7d\uff84\u5f8c\u306e\u521d\u56de\u8d77\u52d5\u6642\u306e\u307f\u3001"
		 + "\u5404\u64cd\u4f5c\u753b\u9762\u3078\u306e\u6848\u5185\uff92\uff6f\uff7e\uff70\uff7c\uff9e\u304c\u8868\u793a\u3055\u308c\u307e\u3059\u3002<br><br>"
		 + "2\u74b0\u5883\u304c\u521d\u671f\u767b\u9332\u3055\u308c\u3066\u3044\u307e\u3059\u306e\u3067\u3001"
		 + "\u74b0\u5883\u5207\u66ff\u6a5f\u80fd\u3092\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002"
		 + "<br>\u660e\u671d\u4f53\u306a\u3069\u306e\u66f8\u4f53(\uff8c\uff6b\uff9d\uff84)\u304c\u9078\u3079\u308b\u6a5f\u80fd\u3082\u5728\u308a\u307e\u3059\u3002"
		 + "<br><br>"
		 + "30\uff8d\uff9f\uff70\uff7c\uff9e\u4ee5\u4e0a\u306e<font color=\"#DD0000\">\u8a73\u7d30\u306a\u64cd\u4f5c\u8aac\u660e(\uff8d\uff99\uff8c\uff9f)</font>"
		 + "\u304c\u5728\u308a\u307e\u3059\u3002\u300c\u5168\u6a5f\u80fd\u4e00\u89a7\u300d\u304b\u3089\uff8d\uff99\uff8c\uff9f\u306e"
		 + "\u5404\uff8d\uff9f\uff70\uff7c\uff9e\u304c\u9078\u629e\u51fa\u6765\u307e\u3059\u306e\u3067\u3001"
		 + "\u662f\u975e\u5168\u6587\u3092\u304a\u8aad\u307f\u304f\u3060\u3055\u3044\u3002";
    }
	// Html.fromHtml turns the br and font color tags in ts into line breaks and colored spans.
	text.setText( Html.fromHtml( ts ) );
  }

  // two-finger pinch changes the text size
  public boolean dispatchTouchEvent( MotionEvent ev ) {
	int[] pntx = new int[2];
	int[] pnty = new int[2];
	int act = ev.getAction() & MotionEvent.ACTION_MASK;
	int nt;

	switch( act ) {
	// The baseline is set when a second finger lands; there is no multi flag, so any two-finger
	// move is handled.
	case MotionEvent.ACTION_POINTER_DOWN:
	  for( int i=0; i<2; i++ ) {
	    pntx[i] = (int)ev.getX( i );
	    pnty[i] = (int)ev.getY( i );
	  }
	  int difx = pntx[0] - pntx[1],
	      dify = pnty[0] - pnty[1];
	  fsdis = (int)Math.sqrt( difx*difx + dify*dify );
	  break;

	case MotionEvent.ACTION_MOVE:
	  nt = ev.getPointerCount();
	  // Resizing happens only while exactly two pointers are down.
	  if( nt==2 ) {
	    for( int i=0; i<nt; i++ ) {
          pntx[i] = (int)ev.getX( i );
          pnty[i] = (int)ev.getY( i );
        }
	    difx = pntx[0] - pntx[1];
        dify = pnty[0] - pnty[1];
	    int nowdis = (int)Math.sqrt( difx*difx + dify*dify );
	    // The threshold is one fifteenth of G.wsz[0], e.g. 1080 gives 72 px. Below 15 it becomes
	    // 0, so any change in distance steps the size.
	    if( Math.abs( nowdis-fsdis ) >= G.wsz[0]/15 ) {
	      boolean up = false;
	      if( nowdis > fsdis && G.hfsz < 70 ) {
	        G.hfsz++; up = true;
	      }
	      if( nowdis < fsdis && G.hfsz > 30 ) {
		    G.hfsz--; up = true;
		  }
	      if( up ) {
	        fsdis = nowdis;
		    // onCreate never applies G.hfsz, so the body keeps its layout size until the first
		    // pinch step.
		    text.setTextSize( G.hfsz/hfszdiv );
	      }
	    }
	  }
	}

	// The event is always passed on, whether or not the size changed.
	return super.dispatchTouchEvent( ev );
  }

}
