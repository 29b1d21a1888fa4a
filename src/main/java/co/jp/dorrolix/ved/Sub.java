/*
 * Static helpers shared by the editor's activities: copying files between local storage and SMB
 * shares on a background thread with a progress dialog, opening a file in another app chosen by
 * its extension, turning URIs into names or paths, registering per-row formats, and inflating menu
 * overlays. statFileCopy stores its arguments in static fields, shows prgDlg and starts a thread
 * that runs _statFileCopy once per file. _statFileCopy posts block counts to handlerSub, and the
 * thread posts -1 when it stops. On -1 the handler closes the dialog, deletes the sources in mode
 * 1, and opens a pending temporary copy. intntCall sends SMB files through that copy path into
 * GsTemp, and intntRcv later removes the temporary file named by tmpFname. Cancellation goes
 * through the shared cpyCanc flag, which the copy loops poll.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class Sub{
//コピー関連変数
static final int bufsize=1048576;//バッファサイズ
/**
 * Created by statFileCopy and set back to null by handlerSub when the copy ends; the copy thread
 * calls setMax on it for each file.
 */
static ProgressDialog prgDlg;
/**
 * cpyExec is true from the start of statFileCopy until the handler receives -1; cpyCanc is the
 * stop request checked after each block and after each file.
 */
static boolean cpyExec,cpyCanc;
/**
 * Set by intntCall just before an SMB file is copied locally; the handler clears it and then opens
 * the copy, or deletes it if the copy was cancelled.
 */
private static boolean intntWait;//コピー完了後にインテント呼出し
/**
 * Only assigned in mode 1; these are the source paths deleted after a copy that was not cancelled.
 */
static String[] delPath;
/**
 * Assigned only in mode 2, to the destination directory plus the source's file name.
 */
static String Path;//コピー先
/**
 * Activity that owns the progress dialog; the handler passes it to intntCall to open the finished
 * local copy.
 */
static Activity acFC;
static int maxv,mode;//maxv⇒プログレスダイアログの最大値、mode⇒コピー後の動作（1:元ファイル削除、2:一時コピー、3:完了待ち）

/**
 * Path of the local temporary copy, or "" when there is none; intntRcv treats a length over 3 as
 * "a temporary file exists".
 */
static String tmpFname="";//Intent Callで表示するファイル名

/**
 * Overlay last inflated by envListInit.
 */
static FrameLayout fl;//env_list用レイアウト

    /**
     * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
     * first loads this class. Values 0 and up are block counts from _statFileCopy; -1 means the
     * copy thread has finished.
     */
    static Handler handlerSub = new Handler(){
@Override public void handleMessage(Message msg){
if (msg.what>-1){
prgDlg.setMessage("ｺﾋﾟｰ完了： " + msg.what + " / " + maxv + " MB");
prgDlg.setProgress(msg.what);
}else{
// End of copy, whether it completed, was cancelled, or failed with an IOException (the thread sets
// cpyCanc on failure).
cpyExec=false;
prgDlg.dismiss();
prgDlg=null;
if (cpyCanc) M.Ctoast("ｺﾋﾟｰを中止しました。");
// Sources are removed only after an uncancelled mode 1 copy; errors while deleting from SMB are
// ignored.
if (mode==1 && !cpyCanc)for (int i=0;i<delPath.length;i++){
if (!delPath[i].startsWith("smb://")) new File(delPath[i]).delete();
else try{new SmbFile(delPath[i]).delete();}catch(Exception e){}
}
// intntCall blanks tmpFname at its start, so the name is saved in t and restored afterwards, which
// lets intntRcv delete the copy later. A cancelled copy leaves a partial file, and that file is
// deleted here.
if (intntWait){intntWait=false;if (!cpyCanc){String t=tmpFname;intntCall(acFC,t);tmpFname=t;}else{new File(tmpFname).delete();tmpFname="";}}
}}};


    /**
     * Opens fName with an ACTION_VIEW intent whose MIME type comes from the lower-cased extension.
     * SMB paths are not opened directly: they are copied to external storage, and handlerSub calls
     * this method again with the local path. Each branch catches the failure to start an activity
     * and reports it through M.Ctoast.
     */
    static void intntCall(Activity ac,String fName){
    C.l("インテント呼出し\n" + fName);

tmpFname="";//親からテンポラリファイルを引き継がない

        //smbファイルならローカルにコピー
        if (fName.startsWith("smb://")){
// intntWait must be set before statFileCopy starts, because the handler checks it when the copy
// thread posts -1. Mode 2 copies into GsTemp under external storage.
String path=Environment.getExternalStorageDirectory().toString()+"/GsTemp/";            intntWait=true;statFileCopy(ac,2,new String[]{fName},path);//外部ストレージにコピー

            // The local copy is opened by handlerSub once the copy has finished. tmpFname keeps it
            // so intntRcv can delete it.
            fName=path+getFn(fName);
            tmpFname=fName;//削除するテンポラリファイル名を一旦保持する
            return;
        }
    String fn=fName.toLowerCase();
        Intent intnt=new Intent();
        if ((fn.endsWith(".txt")) || (fn.endsWith(".tex")) || (fn.endsWith(".xml")) || (fn.endsWith(".json"))){
            //テキスト入力対応アプリで開く
            if (G.pack.endsWith("ved")){
                intnt.setClassName(G.pack,G.pack + ".Pview");
                intnt.putExtra("Path", fName);
                ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            }else{
                intnt.setAction(Intent.ACTION_VIEW);
                // With the content URI that uriSet builds on API 24 and up, the receiving app can
                // read the file only through this grant.
                intnt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intnt.setDataAndType(uriSet(ac,fName),"text/plain");
                try{ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
                }catch(Exception e){M.Ctoast("ﾃｷｽﾄｱﾌﾟﾘが在りません。\nﾃｷｽﾄｱﾌﾟﾘをｲﾝｽﾄｰﾙしてください。");}
            }
        }else if ((fn.endsWith(".java")) || (fn.endsWith(".cs")) || (fn.endsWith(".cpp")) || (fn.endsWith(".c"))){//テキスト入力対応アプリで開く
            intnt.setAction(Intent.ACTION_VIEW);
            intnt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intnt.setDataAndType(uriSet(ac,fName),"text/*");
            try{ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            }catch(Exception e){M.Ctoast("ﾃｷｽﾄｱﾌﾟﾘが在りません。\nﾃｷｽﾄｱﾌﾟﾘをｲﾝｽﾄｰﾙしてください。");}
        }else if ((fn.endsWith(".htm")) || (fn.endsWith(".html"))){
        intnt.setAction(Intent.ACTION_VIEW);
            intnt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intnt.setDataAndType(uriSet(ac,fName),"text/html");
            try{ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            }catch(Exception e){M.Ctoast("ﾌﾞﾗｳｻﾞｱﾌﾟﾘが在りません。\nﾌﾞﾗｳｻﾞｱﾌﾟﾘをｲﾝｽﾄｰﾙしてください。");}
        }else if ((fn.endsWith(".pdf")) || (fn.endsWith(".doc")) || (fn.endsWith(".docx")) || (fn.endsWith(".xls")) || (fn.endsWith(".xlsx"))){
        // The type defaults to PDF. indexOf also matches the longer extensions, so "a.docx"
        // becomes application/msword and "b.xlsx" becomes application/vnd.ms-excel.
        String mime="application/pdf";
            if (fn.indexOf(".doc")>-1) mime="application/msword";
            else if (fn.indexOf(".xls")>-1) mime="application/vnd.ms-excel";
        intnt.setAction(Intent.ACTION_VIEW);
            intnt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intnt.setDataAndType(uriSet(ac,fName),mime);
            try{ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            }catch(Exception e){M.Ctoast("ﾄﾞｷｭﾒﾝﾄﾋﾞｭﾜｰｱﾌﾟﾘが在りません。\nﾄﾞｷｭﾒﾝﾄﾋﾞｭﾜｰｱﾌﾟﾘをｲﾝｽﾄｰﾙしてください。");}
        }else if ((fn.endsWith(".jpg")) || (fn.endsWith(".png")) || (fn.endsWith(".gif")) || (fn.endsWith(".bmp")) || (fn.endsWith(".tif"))){
        //画像表示
            intnt.setAction(Intent.ACTION_VIEW);
            intnt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intnt.setDataAndType(uriSet(ac,fName),"image/*");
            try{ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            }catch(Exception e){M.Ctoast("画像ﾋﾞｭﾜｰｱﾌﾟﾘが在りません。\n画像ﾋﾞｭﾜｰｱﾌﾟﾘをｲﾝｽﾄｰﾙしてください。");}
        }else if ((fn.endsWith(".mp3")) || (fn.endsWith(".wav"))){
        //音楽再生
            intnt.setAction(Intent.ACTION_VIEW);
            intnt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intnt.setDataAndType(uriSet(ac,fName),"audio/*");
            try{ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            }catch(Exception e){M.Ctoast("音楽再生ｱﾌﾟﾘが在りません。\n音楽再生ｱﾌﾟﾘをｲﾝｽﾄｰﾙしてください。");}
        }else if ((fn.endsWith(".wmv")) || (fn.endsWith(".flv")) || (fn.endsWith(".mp4"))){
        //動画再生
            intnt.setAction(Intent.ACTION_VIEW);
            intnt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intnt.setDataAndType(uriSet(ac,fName),"video/*");
            try{ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            }catch(Exception e){M.Ctoast("動画再生ｱﾌﾟﾘが在りません。\n動画再生ｱﾌﾟﾘをｲﾝｽﾄｰﾙしてください。");}
        }else if ((fn.endsWith(".mht")) || (fn.endsWith(".eml"))){
        //mht表示アプリで開く
            intnt.setAction(Intent.ACTION_VIEW);
            intnt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intnt.setDataAndType(uriSet(ac,fName),"message/*");
            try{ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            }catch(Exception e){M.Ctoast("mht表示ｱﾌﾟﾘが在りません。\nmht表示ｱﾌﾟﾘをｲﾝｽﾄｰﾙしてください。");}
        }else if ((fn.endsWith(".url")) || (fn.endsWith(".website"))){
        //ｲﾝﾀｰﾈｯﾄｼｮｰﾄｶｯﾄの処理（URLを取り出して開く）
            if (new File(fName).exists()){
            String str=readFile(fName);
                if (str.indexOf("InternetShortcut")>-1){
                    // The URL runs from the first "http" to the end of its line, or to the end of
                    // the text when it is the last line.
                    int sIdx=str.indexOf("http");
                    // Math.max keeps the search start at 0 when there is no "http". In that case
                    // sIdx stays -1, substring throws inside the try, and the "cannot open"
                    // message is shown.
                    int eIdx=str.indexOf("\n",Math.max(sIdx,0));
                    try{if (eIdx<0) str=str.substring(sIdx);
                    else str=str.substring(sIdx,eIdx);
                    ac.startActivityForResult(new Intent(Intent.ACTION_VIEW,Uri.parse(str)), R.integer.INTNT_REQUEST);
                    }catch(Exception e){M.Ctoast("ｲﾝﾀｰﾈｯﾄｼｮｰﾄｶｯﾄ\nを開けません。");}
                }else M.Ctoast("ｲﾝﾀｰﾈｯﾄｼｮｰﾄｶｯﾄ\nではありません。");
            }else M.Ctoast(getFn(fName) + "\n\nファイルが読めません。\n\nファイル名を簡潔にする等、\n変更してみてください。");
        }else if ((fName.startsWith("http:")) || (fName.startsWith("https:"))){
            intnt=new Intent(Intent.ACTION_VIEW,Uri.parse(fName));
            intnt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try{ac.startActivityForResult(intnt, R.integer.INTNT_REQUEST);
            }catch(Exception e){M.Ctoast("ﾌﾞﾗｳｻﾞｱﾌﾟﾘが在りません。\nﾌﾞﾗｳｻﾞｱﾌﾟﾘをｲﾝｽﾄｰﾙしてください。");}
        }else if (fn.endsWith(".apk")){
        //インストーラ起動のインテント送出
            C.l("apkファイル：" + fn);
            // The installer is started with startActivity rather than for a result; NEW_TASK and
            // CLEAR_TOP are added alongside the read grant.
            intnt=new Intent(Intent.ACTION_VIEW);
            intnt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);//読込み許可＋上位アクティビティ消去＋新規タスクとして追加
            intnt.setDataAndType(uriSet(ac,fName),"application/vnd.android.package-archive");

            try{ac.startActivity(intnt);
            }catch(Exception e){M.Ctoast("インストーラを\n開けません。");}
        }else M.Ctoast(fName + "\nのｱﾌﾟﾘ関連付けに\n失敗しました。");
    }


static public Uri uriSet(Activity ac,String fName){
Uri uri=null;
if (Build.VERSION.SDK_INT>=24) uri = FileProvider.getUriForFile(ac, ac.getApplicationContext().getPackageName() + ".provider", new File(fName));
    else uri = Uri.parse("file://" + fName);
C.l(fName + "\n" + uri);
    return uri;
}

//ContentProviderからファイル名取得
static public String getFileNameFromUri(Context context, Uri uri) {
  if (uri == null) return null;

  String fileName = null;
  String scheme = uri.getScheme();
  switch (scheme) {
    case ContentResolver.SCHEME_FILE:
      fileName = new File(uri.getPath()).getName();
      break;
    case ContentResolver.SCHEME_CONTENT:
 C.l("\n" + uri);

      String[] projection = { OpenableColumns.DISPLAY_NAME };
      Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) fileName = cursor.getString(0);
        cursor.close();
      }
      break;
  }

  return fileName;
}

/**
 * Wraps getPath's result as a file URI; for a content URI that result is only the display name,
 * not a full path.
 */
public static Uri getFileSchemeUri(Context context, Uri uri) {
  String filePath = getPath(context, uri);    
  return Uri.fromFile(new File(filePath));
}

  public static String getPath(Context context, Uri uri){
      String ret = uri.toString();
      if (ret.matches("^file:.*")){
          return ret.replaceFirst("file://", "");
      }else if (ret.matches("^content:.*")){//ファイル名を取得
          Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
          if (cursor != null) {
              if(cursor.getCount() > 0){
 C.l("" + cursor);

                  cursor.moveToFirst();
                  try {
                      ret = cursor.getString(0);
                  } catch (Exception e){
 C.l("getString(0) Error!");
                  }
              }
              cursor.close();
          }
      }else return ret;
 C.l("path：" + ret);

      return ret;
  }


//IntentCall中に表示が復帰した場合、削除する
    static void intntRcv(Activity acEdt,int req){
        if (acEdt==null){//アクティビティ指定なしの場合
        File f=new File(tmpFname);
            if (f.exists()){//復帰したら削除する
            f.delete();
            M.Ctoast( tmpFname + "\nを削除しました。");
            }
            tmpFname="";
        }else{//アクティビティ指定ありの場合
        if (cpyExec && req!=0){//コピー実行中に復帰した場合はコピーを中断する
        cpyCanc=true;//子スレッドに終了要求
            if(tmpFname.length()>3){//中断時の一時ファイル削除
            // The copy thread checks cpyCanc only after each 1 MiB block. Waiting one second gives
            // it time to stop and close its streams before the file is deleted.
            try{Thread.sleep(1000);} catch (InterruptedException e) {}//処理待ち
            File f=new File(tmpFname);//コピー中にファイルが作られた可能性があるため、存在チェックして削除する
            if (f.exists()){
            f.delete();
            M.Ctoast("ﾌﾟﾚﾋﾞｭｰ用に作成した一時ﾌｧｲﾙ、\n"+tmpFname+"\nを削除しました。");
            }
            tmpFname="";//念のためクリア
            }//if(tmpFname.length())
            cpyExec=false;
        }else if (tmpFname.length()>3){//一時ファイルが残っている場合
        cpyCanc=true;//子スレッドに終了要求
            M.yesNoDB(acEdt,9,"共有ﾌｫﾙﾀﾞﾌｧｲﾙのﾌﾟﾚﾋﾞｭｰ用に作成した一時ﾌｧｲﾙ、\n"+tmpFname+"\nを削除しますか？");
        }}
    }

  static String readFile(String fn){
  String rtn="";
  InputStream in = null;
  BufferedReader br=null;
      if (!fn.startsWith("smb://")){
          try {in=new FileInputStream(fn);} catch (FileNotFoundException e) {}
          if (in==null) return rtn;
          br=new BufferedReader(new InputStreamReader(in));
      }else{
          try {in=new SmbFileInputStream(fn);} catch (SmbException | MalformedURLException | UnknownHostException e) {}
          if (in==null) return rtn;
          br=new BufferedReader(new InputStreamReader(in));
      }
      try{
      String buf="";
          while((buf=br.readLine())!=null)rtn+=buf+"\n";
            br.close();
      }catch(IOException e){}
      return rtn;
  }

    /**
     * md selects the action after the copy (1 delete sources, 2 temporary copy, 3 wait); pt holds
     * the source paths; pass is the destination directory and must end with "/", since it is
     * joined directly to each file name, e.g. "/sdcard/GsTemp/" + "x.txt". In mode 3 the caller
     * blocks on join; if the caller is the handler's thread, progress messages wait in the queue
     * until this method returns.
     */
    public static void statFileCopy(Activity ac, int md, String[] pt, String pass){
    acFC=ac;
    mode=md;
        if (mode==1) delPath=pt;
        if (mode==2) Path=pass+getFn(pt[0]);
    prgDlg = new ProgressDialog(acFC);
            prgDlg.setMessage("");
            prgDlg.setIndeterminate(false);// 不明にするかどうか
            prgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// スタイル指定（進捗度合いを棒グラフで）
            prgDlg.incrementProgressBy(0);// 進捗度合いの初期値
            // Back cannot close the dialog. The only stop path is the button, which sets cpyCanc;
            // the thread then stops after the current block and the handler dismisses the dialog.
            prgDlg.setCancelable(false);// ProgressDialogはキャンセルできない
            prgDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "コピー中止！",new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which){
                cpyCanc=true;//子スレッドに終了要求
                }});
            // Set before the thread starts, so that intntRcv sees a running copy from this point
            // on.
            cpyExec=true;
            cpyCanc=false;
        if (pt.length==1) prgDlg.setTitle(getFn(pt[0]) + " コピー中…");
        else prgDlg.setTitle(pt.length + " ファイルコピー中…");
            prgDlg.show();//実行

    Thread copyThread = new Thread(new Runnable(){//コピー専用スレッド
    @Override public void run(){
       for (int i=0;i<pt.length;i++){
     try{long l=0;
        // The size only scales the progress bar. An SMB size error leaves 0, and any file under 1
        // MiB also gives maxv 0.
        if (!pt[i].startsWith("smb://")) l=new File(pt[i]).length();
        else try{l=new SmbFile(pt[i]).length();}catch(Exception e){}
        maxv=(int)(l/bufsize);
        prgDlg.setMax(maxv);
        _statFileCopy(pt[i],pass+getFn(pt[i]));
        // An IOException on any file sets cpyCanc and skips the remaining files, so the handler
        // reports a cancellation and does not delete sources.
        if (cpyCanc) break;}catch(IOException ioe){cpyCanc=true;break;}
        }
    // Sent once after the loop, whether it finished, was cancelled or failed; this is what ends
    // cpyExec and closes the dialog.
    handlerSub.sendEmptyMessage(-1);
    }});
    copyThread.start();//コピースレッド開始
//    モードが3（コピー完了後に実行したい処理がある場合）は完了を待つ
    if (mode==3){
    try{copyThread.join();}catch(InterruptedException e){}//実行中のスレッドが完了する前にこのThreadをwaiting させる（子スレッド終了まで親スレッド終了しない）
    }}

    private static void _statFileCopy(String srcF,String destF) throws IOException {
    InputStream fi=null;
        if (srcF.indexOf("smb://")<0) fi=new FileInputStream(srcF);
        else fi=new SmbFileInputStream(srcF);
    OutputStream fo=null;
    try{
        if (destF.indexOf("smb://")<0){
            if (destF.indexOf("/GsTemp")>-1){//ローカルコピーの場合
            // Example: "/sdcard/GsTemp/a.txt" gives "/sdcard/GsTemp". mkdir creates only that last
            // directory, so its parent must already exist.
            String p = destF.substring(0, destF.lastIndexOf('/'));//パス変換
            if(!new File(p).exists())new File(p).mkdir();
            }
            fo=new FileOutputStream(destF);
        }else fo=new SmbFileOutputStream(destF);
    BufferedInputStream bi = new BufferedInputStream(fi);//フィルター
    BufferedOutputStream bo = new BufferedOutputStream(fo);//フィルター
    byte buf[]=new byte[bufsize];
    int   count = 0;
    int   len=0;
    // Posting 0 first resets the bar for each file in a multi-file copy.
    handlerSub.sendEmptyMessage(0);
    try{while(true){
        len=bi.read(buf,0,bufsize);
            if(len==-1) break;
        bo.write(buf,0,len);
        count++;
        handlerSub.sendEmptyMessage(count);
        // Cancellation is checked after a block is written, so a cancelled copy leaves a partial
        // destination file behind.
        if (cpyCanc) break;
        }
    bo.flush();//出力バッファにあるデータをストリームに出力してクローズ
    bi.close();
    bo.close();
    }catch (IOException e){throw e;}
    }finally{
        if(fo!=null)try{fo.close();}catch(IOException e){}
        try{fi.close();}catch(IOException e){}
    }}

    /**
     * Local-to-local copy in one channel transfer of the whole source size. An IOException is only
     * printed, so the caller cannot tell whether the copy succeeded.
     */
    static public void FileCopy(File src,File dst){
C.l("\n" + src + " → " + dst);
FileChannel in = null;
FileChannel out = null;
    try{
        in = new FileInputStream(src).getChannel();
        out = new FileOutputStream(dst ).getChannel();
        in.transferTo(0, in.size(), out);
    }catch (IOException e) {e.printStackTrace();
    }finally {
            if(in!=null)try{in.close();}catch(IOException e){}
            if(out!=null)try{out.close();}catch(IOException e){}
        }
    }

    static String getFn(String str){
    int idx=str.lastIndexOf('/');
    return str.substring(idx+1);
    }

    /**
     * Text before the last "/", without the slash: "/a/b.txt" gives "/a", and "b.txt" gives "".
     */
    static String getPt(String str){
    int idx=str.lastIndexOf('/');if (idx<0)idx=0;//パス取得
    return str.substring(0,idx);
    }

    /**
     * Drops only the last extension: "a.tar.gz" gives "a.tar", and "README" is unchanged.
     */
    static String withOutExp(String fn){
    int idx=fn.lastIndexOf('.');if(idx<0)idx=fn.length();
    return fn.substring(0,idx);
    }

//行メニュー初期化
    static FrameLayout rowMenuInit(Activity ac){
    FrameLayout fl=FlInit(ac, R.layout.menu_row);
        float szi=((TextView)fl.findViewById(R.id.menu_row_00)).getTextSize();
        float density=ac.getResources().getDisplayMetrics().density;//デバイスのdpi取得
        int size=(int)( 40 * density );// density pixel = pixel -> dp -> px変換
        int mnWid=(int)(size*2*G.mag[G.mnMg]);//w
            int height=(int)((int)(size*G.mag[G.mnMg])*0.85F);//h
        // getTextSize returns pixels and setTextSize expects scaled units, so 28 px at density 2
        // gives 14 before magnification.
        float pt= szi/density*G.mag[G.mnMg];
    Drawable dw=ac.getResources().getDrawable(R.drawable.menu_shape_focus);

    int curRsetS=G.rsetS;
    for (int i=0, id=R.id.menu_row_00; id<=R.id.menu_row_set;i++,id++){
    Button bt=(Button)ac.findViewById(id);
        bt.setWidth(mnWid);
            bt.setHeight(height);
            bt.setTextSize(pt);
        if (i<G.rsetC) bt.setText(G.rsetN[i]);
        else if ((id<R.id.menu_row_off)||(ac.toString().indexOf(".Edit")>0)) bt.setVisibility(View.GONE);
            if (id==curRsetS+R.id.menu_row_00){
            bt.setBackgroundDrawable(dw);
    }}
    return fl;
    }

//現在行の行書式を登録・解除
    public static boolean rowSet(boolean add){
    return _rowSet(add, M.getRowPnt(M.tbf(),G.tpt[G.v])[0]);
    }

    /**
     * Keeps, for text index ti, the rows in Dsp.rinfR[ti] in ascending order, with three values
     * per row in Dsp.rinfV[ti] and the count in Dsp.rinfC[ti]. Adding uses the first entry at or
     * after row: an equal row is overwritten in place, a larger row is shifted up to make room,
     * and when there is none the new row is appended. Example: [2,5,9] plus 4 gives [2,4,5,9].
     * Returns false when there is nothing to add or remove; messages are skipped when M.getCn()
     * returns "Cap".
     */
    public static boolean _rowSet(boolean add,int row){
    String cn=M.getCn();
    Boolean tan=cn.equals("Cap");
    int ti = M.ti();
    int idx;
    String str="";
    // The row number in messages is one-based, so row 0 is shown as 1.
    int cm=row+1;
    String rnl="行:" + cm;
        if (add){//登録

            // A format is registered only if at least one of its three values is positive.
            if (G.rsetV[G.rsetS][0]>0 ||G.rsetV[G.rsetS][1]>0 || G.rsetV[G.rsetS][2]>0){//登録
                if (Dsp.rinfC[ti]>0){
                idx=-1;
                    for (int i=0;i<Dsp.rinfC[ti];i++){
                    if (Dsp.rinfR[ti][i]>=row){
                    idx=i;
                    break;
                    }}
                C.l(row + " " + idx + " < " + Dsp.rinfC[ti]);
                    if (idx>-1){
C.l(Dsp.rinfR[ti][idx] + "　>　" + row);
                        if (Dsp.rinfR[ti][idx]>row){
                            // The shift writes index count, so the arrays need one free slot past
                            // the current count.
                            for (int i=Dsp.rinfC[ti]-1;i>=idx;i--){
                            Dsp.rinfR[ti][i+1] = Dsp.rinfR[ti][i];
                            Dsp.rinfV[ti][i+1][0] = Dsp.rinfV[ti][i][0];
                            Dsp.rinfV[ti][i+1][1] = Dsp.rinfV[ti][i][1];
                            Dsp.rinfV[ti][i+1][2] = Dsp.rinfV[ti][i][2];
                            }
                        Dsp.rinfC[ti]++;
                        }
                    }else{
                    idx=Dsp.rinfC[ti];
                    Dsp.rinfC[ti]++;
                    }
                }else{
                Dsp.rinfC[ti]++;
                idx=0;
                }
            Dsp.rinfR[ti][idx] = row;
            Dsp.rinfV[ti][idx][0] = G.rsetV[G.rsetS][0];
            Dsp.rinfV[ti][idx][1] = G.rsetV[G.rsetS][1];
            Dsp.rinfV[ti][idx][2] = G.rsetV[G.rsetS][2];
            rnl += " ("+(idx+1)+"/" + Dsp.rinfC[ti] + ")\n字下げ:" + G.rsetV[G.rsetS][0] + "\nぶら下げ:" + G.rsetV[G.rsetS][1] + "\n下ｲﾝﾃﾞﾝﾄ:" + G.rsetV[G.rsetS][2];
            str=G.rsetT[G.rsetS];
                if (str.length()>0){//文字列挿入
                // The G.rsetT template is inserted at the offset found for this row through
                // Idx.rlBuf and G.lp; G.tsz[ti] is then refreshed from the new buffer length.
                int pt=Idx.rlBuf[G.v][row];
                pt = G.lp[G.v][pt];//行頭位置
                M.tbf().insert(pt, str);//既存テキストに対するﾎﾟｲﾝﾀ位置にﾃﾝﾌﾟﾚｰﾄを挿入
                G.tsz[ti]=M.tbf().length();//テキストサイズ更新
                G.ud[ti]=true;//更新チェックフラグＯＮ
                }
           M.linePoint();//ルーラ定義＝＞表示
        if (!tan)M.Ctoast(G.rsetN[G.rsetS] + "を\n"+rnl+"\nに付加しました。");

}else {if (!tan)M.Ctoast(rnl +"\n字下げ値が未登録です。");return false;}
}else{//解除
            // Removal needs an exact row match. The count is reduced first and later entries move
            // down one: removing 4 from [2,4,5,9] gives [2,5,9].
            idx=-1;
                for (int i=0;i<Dsp.rinfC[ti];i++){
                    if (Dsp.rinfR[ti][i]==row){
                    idx=i;
                    break;
                }}
            if (idx>-1){//該当行書式を削除
                rnl+=" ("+(idx+1)+"/" + Dsp.rinfC[ti] + ")\n字下げ:" + Dsp.rinfV[ti][idx][0] + "\nぶら下げ:" + Dsp.rinfV[ti][idx][1] + "\n下ｲﾝﾃﾞﾝﾄ:" + Dsp.rinfV[ti][idx][2];
                Dsp.rinfC[ti]--;
                    while(idx<Dsp.rinfC[ti]){
                    Dsp.rinfR[ti][idx] = Dsp.rinfR[ti][idx+1];
                    Dsp.rinfV[ti][idx][0] = Dsp.rinfV[ti][idx+1][0];
                    Dsp.rinfV[ti][idx][1] = Dsp.rinfV[ti][idx+1][1];
                    Dsp.rinfV[ti][idx][2] = Dsp.rinfV[ti][idx+1][2];
                        idx++;
                    }
           M.linePoint();//ルーラ定義＝＞表示
        if (!tan)M.Ctoast(rnl + "\nを解除しました。");
}else {if (!tan)M.Ctoast(rnl +" (?/" + Dsp.rinfC[ti] + ") には\n行書式は付加されていません。");return false;}
}//if (add)…else
    return true;
    }

    /**
     * The six environment radio buttons, filled by envListInit and read by envCtrl.
     */
    static   RadioButton rb[]=new RadioButton[6];//EnvListMenu用


//環境リスト初期化
    static FrameLayout envListInit(Activity ac){
        fl=FlInit(ac,R.layout.env_list);
        for (int i=0;i<6;i++){
        int resID=fl.getResources().getIdentifier("Rb" + i, "id", G.pack);
        rb[i]=(RadioButton)fl.findViewById(resID);
        SharedPreferences pref=ac.getSharedPreferences("VED"+i, ac.MODE_PRIVATE);
        int vi=pref.getInt("Ev", -1);
         if (vi>-1){//設定値を書き込み
String str=pref.getString("EvNm", "");
        rb[i].setText((i+1)+"."+str);
        }else rb[i].setVisibility(View.GONE);
}
        return fl;
    }

//環境リストのボタン処理
    void envCtrl(Activity ac,View v){
        if (v.getId()==R.id.EnvDel){
        int r=10;
            for (int i=0;i<6;i++){ if (rb[i].isChecked()){r=i;break;}}
                if (r<6){
                SharedPreferences pref=ac.getSharedPreferences("VED"+r, ac.MODE_PRIVATE);
                pref.edit().clear().commit();
                M.rb[r].setTextColor(Color.RED);//選んだ環境を赤字にする
                M.Ctoast("環境:"+(r+1)+"\nを削除しました。");
                }
            return;}
        switch(v.getId()){
        case R.id.Rb0:
        case R.id.Rb1:
        case R.id.Rb2:
        case R.id.Rb3:
        case R.id.Rb4:
        case R.id.Rb5:
        int r=v.getId()-R.id.Rb0;
        if (r==G.Ev){
            M.Ctoast("使用中の環境です。");
            rb[r].setChecked(false);
}
}//switch
    }

    /**
     * Inflates the layout and adds it on top of the activity content at wrap-content size. The
     * default gravity is bottom-left, or top-left when the activity's string form contains
     * ".Edit". When G.Div is set, G.Yoko and G.v can replace that: left-centre for view 0 when
     * G.Yoko is false, bottom-centre for view 1 when it is true.
     */
    static FrameLayout FlInit(Activity ac,int layout){
    FrameLayout fl=(FrameLayout)ac.getLayoutInflater().inflate(layout, null);
    FrameLayout.LayoutParams flp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
    int gv=Gravity.BOTTOM|Gravity.LEFT;
        if (ac.toString().indexOf(".Edit")>0) gv=Gravity.TOP|Gravity.LEFT;
        if (G.Div){//分割ＯＮ
            if(!G.Yoko){//縦分割
            if (G.v==0)gv=Gravity.LEFT|Gravity.CENTER_VERTICAL;
            }else{//横分割
            if (G.v==1)gv=Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
            }
        }
    flp.gravity=gv;
    ac.addContentView(fl,flp);
    return fl;
    }

        /**
         * Sizes the six sort buttons, menu_sort_1 to menu_sort_6, whose ids must be consecutive.
         * With density 2 and a magnification of 1 each is 480 px by 60 px, with text at 0.9 of the
         * first button's size. The button at offset G.sort gets the focus background.
         */
        static FrameLayout sortInit(Activity ac){
        FrameLayout fl=FlInit(ac, R.layout.menu_sort);
        float szi=((TextView)fl.findViewById(R.id.menu_sort_1)).getTextSize();
      float density=ac.getResources().getDisplayMetrics().density;//デバイスのdpi取得
        int size=(int)( 30 * density );// density pixel = pixel -> dp -> px変換
            int width=(int)(size*8*G.mag[G.mnMg]);//w
            int height=(int)((size)*(G.mag[G.mnMg]));
            float pt= (szi) / density * 0.9F * G.mag[G.mnMg];
          int[] rid={R.id.menu_sort_1,R.id.menu_sort_6};
        Drawable dw=ac.getResources().getDrawable(R.drawable.menu_shape_focus);


    for (int i=rid[0];i<=rid[1];i++){
    Button bt=(Button)fl.findViewById(i);
            bt.setWidth(width);
    bt.setHeight(height);
            bt.setTextSize(pt);
    if (i==G.sort+R.id.menu_sort_1){
            bt.setBackgroundDrawable(dw);
    }}
    return fl;
    }

}
