/*
 * Downloads a file over HTTP on a worker thread and shows the outcome. onCreate reads URL, PATH,
 * NAME and NotOK, shows a spinner unless NotOK is set, and starts run. run sends exactly one
 * outcome code to the handler. The handler writes the message, stores the code in retmsg, and
 * either dismisses the spinner or, with NotOK, calls OK at once. OK returns RESULT_OK only for
 * code 0. Settings and results live in static fields shared by both threads.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads URL to PATH/NAME on a background thread and posts an outcome code: 0 done, 1 no
 * response, 2 not found (404), 3 timeout (408), 4 bad URI, the file cannot be opened or written,
 * or another HTTP status.
 */
public class Dwl extends Activity implements Runnable {
  private static ProgressDialog progressDialog;
  /**
   * Created as a field, so it is bound to the looper of the thread constructing the activity and
   * may touch the views that run cannot.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
	    switch (msg.what) {
	      case 0:
          result.setText(name + "\n" + fsize + "B\nダウンロード完了。");
	    	  break;
	      case 1:
	    	  result.setText("通信が出来ません。");
	        break;
	      case 2:
	    	  result.setText(name + "\nが見付かりませんでした。");
	        break;
	      case 3:
	    	  result.setText("コネクションタイムアウトです。");
	        break;
	      case 4:
	    	  result.setText("文書のダウンロードに失敗しました。");
	   	    break;
	     }
	    // retmsg stays -1 until this message arrives, so pressing OK earlier returns
	    // RESULT_CANCELED.
	    retmsg = msg.what;
	    // With NotOK the spinner was never shown, so the screen closes itself with the result
	    // instead.
	    if (!notok)
        progressDialog.dismiss();
      else
        OK(null);
	  }
  };
  private TextView param;
  private TextView result;
  private Thread thread;                            // スレッド
  /**
   * Written by the worker thread and read on the UI thread after the outcome message is sent.
   */
  private static int fsize, retmsg;                 // ダウンロードデータ長・結果
  private static String name, url, path;            // ファイル名・URL・保存パス
  private static boolean notok;                     // 確認しないフラグ

  public void onCreate(Bundle ssv) {
    super.onCreate(ssv);
    setContentView(R.layout.dwl);
    param = (TextView)findViewById(R.id.Param);
    result = (TextView)findViewById(R.id.Result);
    setTitle("ダウンロード情報");
    Intent i = getIntent();
    // Without a URL no spinner is shown and no download runs.
    if (null == (url = i.getStringExtra("URL")))  return;     // URL取得
    path = i.getStringExtra("PATH");                          // 保存パス
    name = i.getStringExtra("NAME");                          // 保存ファイル名
    param.setText(url + "\n" + path + "\n" + name);    // パラメータ表示
    notok = i.getBooleanExtra("NotOK", false);   // 確認しないフラグ
    progressDialog = new ProgressDialog(this);
    progressDialog.setTitle("通信中");
    progressDialog.setMessage("データ取得中・・・");
    progressDialog.setIndeterminate(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    if (!notok)                                         // 確認する時のみ
      progressDialog.show();
    // Reset before the thread starts, because these statics keep values from an earlier download.
    fsize = 0;
    retmsg = -1;
    thread = new Thread(this);                      // 新スレッド作成
    thread.start();
  }

  public void OK(View view) {                           // 確認ボタン押
    Intent data = new Intent();                             // リザルト用
    if (0 == retmsg)  setResult(RESULT_OK, data);               // リザルトセット
    else setResult(RESULT_CANCELED, data);
 	  finish();
  }

  public void run() {
    InputStream in = null;                                  // 入力
    HttpResponse httpresponse = null;                       // HTTPレスポンス
    int i;
		URI uri;
    try {
      uri = new URI(url);
    } catch (Exception e) {
      handler.sendEmptyMessage(4);
      return;
    }
		HttpClient client = new DefaultHttpClient();						// HTTPクライアント生成
		HttpGet request = new HttpGet();
	  // Connection timeout of 15 seconds, given in milliseconds.
	  client.getParams().setParameter("http.connection.timeout",new Integer(15000));
		request.setURI(uri);
      try {
        // On a protocol or I/O failure httpresponse stays null, which the next block reports as
        // code 1.
        httpresponse = client.execute(request);                        // レスポンス取得
      } catch (ClientProtocolException e) {         // プロトコルエラー
        e.printStackTrace();
      } catch (IOException e) {           // ソケットエラーなど通信エラー
        e.printStackTrace();
      }
    try {
      i = httpresponse.getStatusLine().getStatusCode();
    } catch (Exception e) {
      client.getConnectionManager().shutdown();
      handler.sendEmptyMessage(1);
      return;
    }
    // Every status but 200 returns from the switch below, so the connection is shut down first.
    if (200 != i)  client.getConnectionManager().shutdown();
	  switch (i) {
	  case 200:
      File dir = new File(path);                            // 保存先ディレクトリ
	    if (!dir.exists()) {                                // ディレクトリ無し
	      dir.mkdirs();                                     // ディレクトリ作成
	    }
	    File file = new File(path + "/" + name);         // 書込むファイル名
	    // If getting the content fails, in stays null and the first read below throws, leaving i
	    // at 200 and ending with code 4.
	    try {
	      in = httpresponse.getEntity().getContent();                    // 入力設定
	    } catch (IllegalStateException e1) {
	      e1.printStackTrace();
	    } catch (IOException e1) {
	      e1.printStackTrace();
	    }
	    // 10 KB chunk size, also used as the buffer size of both streams.
	    byte[] buffer = new byte[10240];                           // 一時保存
      BufferedInputStream b_in = new BufferedInputStream(in, buffer.length);
      BufferedOutputStream b_out = null;                      // 出力ファイルオープン設定
      try {
        b_out =
          new BufferedOutputStream(new FileOutputStream(file), buffer.length);
      } catch (Exception e) {
        // The output file could not be opened, so the input and connection are released before
        // reporting code 4.
        try {
          b_in.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
        client.getConnectionManager().shutdown();
        handler.sendEmptyMessage(4);
        return;
      }
      try {
        while (true) {
          // i ends at -1 only on a normal end of stream; a read or write error leaves the last
          // count in i and yields code 4.
          i = b_in.read(buffer);
		      if (-1 == i) break;
	        b_out.write(buffer, 0, i);
          fsize += i;                                     // ダウンロード容量加算
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        b_out.flush();
      } catch (IOException e1) {
        e1.printStackTrace();
        // A failed flush or close sets i to 0, so the outcome is code 4 even after a full read.
        i = 0;
      }
      try {
	    b_out.close();                              // 書出しファイルクローズ
      } catch (IOException e) {
        e.printStackTrace();
        i = 0;
      }
      try {
	    b_in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      client.getConnectionManager().shutdown();
      break;  // case 200
    case 404:
	    handler.sendEmptyMessage(2);
	    return;
    case 408:
	    handler.sendEmptyMessage(3);
	    return;
    default:
	    handler.sendEmptyMessage(4);
	    return;
	  }
    // i is -1 only when the copy reached the end of the stream and the file was flushed and closed.
    handler.sendEmptyMessage(i == -1 ? 0 : 4);
  }
}
