/*
 * Prepares a text/plain share of G.vbf. onCreate proposes a name from the start of the text, and
 * the user may edit it. Send then passes the full text, with that name as subject, to a system
 * chooser and finishes. When G.crlf is set, each line feed is sent as CR LF.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ShareCompat;

public class VoiceShare extends Activity {

  TextView titl;
  EditText name;
  /**
   * Regex class of characters that become underscores in the proposed name: slash, colon, question
   * mark, asterisk, double quote, angle brackets, pipe, CR, LF and tab.
   */
  final String inhb = "[\\/:?*\"<>|\r\n\t]";

  @Override
  public void onCreate( Bundle savedInstanceState ) {
	if( !G.stbd )
	  getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
    super.onCreate(savedInstanceState);
    setContentView( R.layout.voice_share );
    titl = (TextView)findViewById( R.id.Titl );
    name = (EditText)findViewById( R.id.Name );
    titl.setText( Html.fromHtml( "\u5171\u6709\u9001\u4fe1\n<small>"
				 +"\u5148\u982d\u306e20\u6587\u5b57\u3092\u62bd\u51fa\u3057\u307e\u3057\u305f\u3002"
				 +"\u30d5\u30a1\u30a4\u30eb\u540d\u3092"
				 +"\u6c7a\u3081\u3066\u300c\u9001\u4fe1\u300d\u3092"
				 +"\u30bf\u30c3\u30d7\u3057\u3066\u304f\u3060\u3055\u3044\u3002" ) );
    // At most the first 100 characters are taken before stripping, so spaces removed later still
    // leave room for 20. For example, a 150-character text keeps 100; if 30 of those are spaces,
    // 70 remain and are cut to 20. An empty G.vbf gives an empty name.
    int len = G.vbf.length();
    len = len > 100 ? 100 : len;
    // CR, LF, the ideographic space U+3000 and ASCII spaces are removed outright, while the inhb
    // characters are replaced with underscores.
    String nms = G.vbf.substring( 0,len )
			.replaceAll( "\r","" ).replaceAll( "\n","" ).replaceAll( "\u3000","" ).replaceAll( " ","" )
			.replaceAll( inhb,"_" );
    len = nms.length();
    len = len > 20 ? 20 : len;
    nms = nms.substring( 0,len );
    name.setText( nms );
  }

  public void Send( View v ) {
    ShareCompat.IntentBuilder intb = ShareCompat.IntentBuilder.from( this );
    intb.setChooserTitle( "\u9001\u308a\u5148\u30a2\u30d7\u30ea\u3092\u9078\u629e" );
    intb.setSubject( name.getText().toString() );
    // The text sent is the whole of G.vbf, not the 100-character window used for the name.
    String txt = new String( G.vbf );
    if( G.crlf ) txt = txt.replaceAll( "\n","\r\n" );
    intb.setText( txt );
    intb.setType( "text/plain" );
    intb.startChooser();
    // Finishing right after starting the chooser keeps this screen from staying open behind it.
    finish();
  }

  public void Help( View v ) {
	Intent tts = new Intent();
	tts.setClassName( G.pack, G.pack+".Help" );
	tts.putExtra( "HelpName", "Voice" );
	startActivity( tts );
  }

  public void Close( View v ) {
    finish();
  }

}
