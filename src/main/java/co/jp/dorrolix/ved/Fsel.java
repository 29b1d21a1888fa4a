/*
 * Browses a folder on local storage or on an SMB share in a ListView, so the user can open
 * folders, check files, sort, preview and insert one file into the open document, or return the
 * checked names to the calling activity. onCreate reads the mode flags from the Intent and picks
 * the starting path. It then calls file_list or fListSmb, which fill flist or flSmb, index, titled
 * and a fresh Ladpt. Those two methods also set noSmb, and every later handler uses noSmb to
 * choose which array a list position refers to. OK returns the checked names, Close returns the
 * current path, and Read leads through a yes/no dialog in onActivityResult to readInsert.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class Fsel extends Activity{

  /**
   * Static and set in onCreate; both listing methods write the path and the folder-file counts
   * into these views.
   */
  private static Activity activity;
  private static TextView inf;
  private static TextView cnt;
  private static TextView sort;

  ListView lV;
  Button btok, btup, btrd, btsh, btst;
  CheckBox allck;

  Ladpt adapter = null;

  /**
   * FMAX caps how many entries of a folder are listed; each parallel array is sized to it.
   */
  int FMAX = 5000;
  File[] flist = new File[FMAX];
  SmbFile[] flSmb = new SmbFile[FMAX];
  /**
   * index[i] holds the original listing position of the entry now sorted to row i, and chked is
   * addressed through it.
   */
  int[] index = new int[FMAX];
  boolean[] chked = new boolean[FMAX];
  /**
   * Filled twice per listing: first by listing position to mark .ved files, then by adapter row to
   * mark rows that show a title.
   */
  boolean[] titled = new boolean[FMAX];

  /**
   * Zero is the pixel unit for setTextSize, which matches the pixel sizes that getTextSize returns
   * below.
   */
  int CUPX;
  float fnsz, fisz, ftsz;
	
  /**
   * The Select, FromFold, FromCopy, FromDel and FromRen Intent extras; they decide which buttons
   * show, whether checkboxes appear, and what OK returns.
   */
  static boolean select, frfold, frcopy, frdel, frren;
  /**
   * noSmb is true after file_list and false after fListSmb. allCkExe makes file_list apply allCkOn
   * to every file row, and allCkDsp records whether the select-all box may be shown.
   */
  static boolean noSmb, nockbox, allCkOn, allCkDsp, allCkExe;
  boolean multi;
  static String path;
  int pathmax = 27;
  /**
   * True while the root of a share is listed, so that UP goes back to local storage and does not
   * climb further up the share.
   */
  boolean smbTop = false;

  Drawable bkcolor;
  int topcolor;
  /**
   * Colour for file rows when only a folder may be chosen.
   */
  int grayout = 0xffBBBBA0;
  String fns, rfn = "";
  /**
   * editpos is the row of the file named G.fn[M.ti()], or -1. dspos is the first visible row saved
   * before opening a subfolder, and UP restores it. fdcnt counts folder rows, which always come
   * first, so row fdcnt is the first file.
   */
  int editpos, dspos, fdcnt, flcnt, smbLen;

  /**
   * Local root used as a fallback path and as the upper limit for UP; files from a share are
   * copied to topFld + tmpFld before use.
   */
  static final String topFld = Environment.getExternalStorageDirectory().toString();
  static final String tmpFld = "/GsTemp";

  FrameLayout sortFl;

@Override
  public void onCreate(Bundle bundle) {
    // 画面フルスクリーン表示 //
    if(G.stbd==false) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    super.onCreate(bundle);
    setContentView(R.layout.fsel);
    
    lV    = (ListView)findViewById(R.id.listV);
    btok  = (Button)findViewById(R.id.OK);
    btup  = (Button)findViewById(R.id.UP);
    btrd  = (Button)findViewById(R.id.Read);
    btsh  = (Button)findViewById(R.id.Share);
    btst  = (Button)findViewById(R.id.ShSet);
    allck = (CheckBox)findViewById(R.id.AllCk);
    inf   = (TextView)findViewById(R.id.Inf);
    cnt   = (TextView)findViewById(R.id.Cnt);
    sort  = (TextView)findViewById(R.id.Sort);

    bkcolor = getResources().getDrawable(R.drawable.backgradient);
    topcolor = this.getResources().getColor(R.color.top);

    activity=this;
 
    LayoutInflater factory = getLayoutInflater();
    // Inflated only to read the row layout's default text sizes; getView scales them by
    // G.mag[G.mnMg].
    LinearLayout anyLayout = (LinearLayout)factory.inflate(R.layout.fitem, null);

    CUPX=0;
    fnsz = ((TextView)anyLayout.findViewById(R.id.Fname)).getTextSize();
    fisz = ((TextView)anyLayout.findViewById(R.id.Finf)).getTextSize();
    ftsz = ((TextView)anyLayout.findViewById(R.id.Fttl)).getTextSize();
    
    // Intent Get //
    final Intent intnt = getIntent();
    select= intnt.getBooleanExtra("Select", false);
    frfold= intnt.getBooleanExtra("FromFold", false);
    frcopy= intnt.getBooleanExtra("FromCopy", false);
    frdel = intnt.getBooleanExtra("FromDel", false);
    frren = intnt.getBooleanExtra("FromRen", false);
    nockbox = false;
    fns = "";
    
    String setPath= intnt.getStringExtra("FromVerify");
    
    C.l(select+"");
    // Select mode starts in G.path[M.ti()]. Otherwise it starts in the FromVerify extra if one is
    // given, else in G.mngPt[0].
    if( select) path=G.path[M.ti()];
    else if(setPath==null) path= G.mngPt[0];
    else path=setPath;
    
    // SmbFile calls below run on the UI thread, and from API 11 the default thread policy throws
    // on network access from that thread; permitting all lets the share listing work.
    if (android.os.Build.VERSION.SDK_INT >= 11) 
      StrictMode.setThreadPolicy( (new  StrictMode. ThreadPolicy.Builder()).permitAll().build() );
    
    boolean isexists = false;
    
    if( !path.startsWith("smb://")) isexists = (new File(path)).exists();
    else {
      // Any SMB failure leaves isexists false, so an unreachable share also falls back to topFld.
      try { isexists = new SmbFile(path).exists();
      } catch (SmbException | MalformedURLException e) { ; }
    }
    
    if ( !isexists) {
      M.mesgDB(activity, "パスが存在しません。\nルートパスに設定します。");

      path = topFld;
      // The fallback is written back to whichever slot the path came from, so the next open does
      // not fail again.
      if( select ) G.path[M.ti()] = path;
      else G.mngPt[0] = path;
    }
    // Only copy and delete allow several checks; in the other modes a tap unchecks every other
    // row.
    multi = frcopy | frdel; //複数選択可能
    
    if ( frcopy | frfold | frdel | frren ) {
      btok.setText(" 決 定 ");
      if( frfold ) btok.setVisibility( View.VISIBLE );
    }
    allCkDsp = allCkExe = allCkOn = false;
    
    smbLen=9;

    if ( path.indexOf("smb://")<0 ) file_list();
    else {
      try { fListSmb();
      if( path.lastIndexOf('/') < smbLen) smbTop = true;
      } catch(Exception e) {}
    }
    
    lV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      boolean bFlag=false;

      if( noSmb) {
        // Positions line up with rows because the listing shifts the hidden .ved entries out of
        // flist.
        try {  fns = flist[position].getName();
        } catch(Exception e) { return; }

        if( !flist[position].isFile() ) {
          // listFiles gives null for a folder that cannot be read, so the view stays where it is
          // and only a message is shown.
          if( (new File(path+"/"+fns)).listFiles() != null ) {
            dspos = lV.getFirstVisiblePosition();
            path = path + "/" + fns ;
            file_list();
            Fsel2Pane.fdLogSet(path);
          } else M.Ctoast( "このフォルダは\nアクセス出来ません。" );
          return;
        }
      } else {
        try {  fns = flSmb[position].getName();
        } catch(Exception e) { return; }
        try {
          if( !flSmb[position].isFile() ) {
            if( (new SmbFile(path+"/"+fns)).listFiles() != null ) {
              // 試用中の共有フォルダ移動回数の制限 //
              if( !G.free
                 ) {
                G.ShCgCnt++;
                if( G.ShCgCnt > 3 ) {
                  M.mesgDB(activity, "試用中の共有フォルダ移動回数は 3 に制限されています。\n" +
                      "再起動してご使用ください。\n\n" +
                      "起動画面の『制限解除Key購入』ﾎﾞﾀﾝからご購入して頂きますと「保存文字数制限」を始め、全ての機能制限は解除されます。");
                  return;
                }
              }

              dspos = lV.getFirstVisiblePosition();
              path = path + "/" + fns ;
              if( path.lastIndexOf('/')==path.length()-1 )
                path = path.substring(0, path.lastIndexOf('/'));
              fListSmb();
              Fsel2Pane.fdLogSet(path);
              smbTop = false;
            } else {
              M.Ctoast( "このフォルダは\nアクセス出来ません。" );
            }
            return;
          }
        } catch (Exception e) { ; }
      }

      // Reached for a file, or when the SMB calls above threw. A tap toggles only the tapped row,
      // clears the others unless multi is set, and mirrors every row's state into chked.
      if( frfold ) M.Ctoast("ファイルではなく、\nフォルダを選択してください。");
      else {
        for (int i=0; i<adapter.getCount(); i++) {
          AppData item = adapter.getItem(i);
          // For an ArrayAdapter getItemId returns the position, so this test picks out the tapped
          // row.
          if( adapter.getItemId(i)==id ) item.setChecked( item.isChecked() ?false :true );
          else
            if( !multi ) adapter.getItem(i).setChecked(false);
          chked[index[i]] = item.isChecked();
        }
        adapter.notifyDataSetChanged();

        // btnOp switches to its checked layout as soon as any row is checked.
        for (int i=0; i<adapter.getCount(); i++) {
          if( chked[index[i]] ) {bFlag = true; break;}
        }
        btnOp(bFlag);
      }
    } //click()
    }); //setOnItemClickListener()

    lV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
      // A long press opens a file through Sub.intntCall with its full path, and only shows a
      // message for a folder. Returning true consumes the press, so no click toggle follows it.
      boolean isFile;
      if( noSmb ) {
        try {
          isFile = flist[position].isFile();
        } catch(Exception e) { return false; }
        if( isFile ) {
          String fn = flist[position].getName();
          // Names of three characters or fewer are refused.
          if( fn.length() > 3 ) Sub.intntCall(activity, path + "/" + fn);
          else M.Ctoast("ﾌｧｲﾙ名が不正です。");
        } else
          M.Ctoast("これはフォルダです。\nプレビューはファイル\nを選択してください。");
      } else { //Share
        try {
          isFile = flSmb[position].isFile();
        } catch(Exception e) { return false; }
        if( isFile ) {
          String fn = flSmb[position].getName();
          if( fn.length() > 3 ) Sub.intntCall(activity, path + "/" + fn);
          else M.Ctoast("ﾌｧｲﾙ名が不正です。");
        }
        else
          M.Ctoast("これはフォルダです。\nプレビューはファイル\nを選択してください。");
      }
      return true;
    }});

    lV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
      @Override
      public void onGlobalLayout() {
        // vc is the visible row count minus one. With rows 0 to 9 visible, vc is 9, so fast scroll
        // appears once the list holds more than 45 items.
        int vc = lV.getLastVisiblePosition() - lV.getFirstVisiblePosition();
        if( vc > 0 )
          if( Build.VERSION.SDK_INT >= 19 ) {
            lV.setFastScrollAlwaysVisible( (lV.getCount()>vc*5) ?true :false );
          } else
            lV.setFastScrollEnabled( (lV.getCount()>vc*5) ?true :false );
        return;
      }});
    
  }//Create

  // 情報欄タップでリストの先頭とファイル先頭を切り替える //
@Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Only a press inside the info bar is acted on: the list jumps to the first file, or back to
    // the top if it is already there. super is always called, so the press still reaches the
    // views.
    if( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN ) {
      final int posX = (int) event.getX();
      final int posY = (int) event.getY();

      Rect rect = new Rect();
      inf.getGlobalVisibleRect(rect);
      if (rect.contains(posX, posY)) {
        if(lV.getFirstVisiblePosition() == 0) lV.setSelection(fdcnt);
	else                                  lV.setSelection(0);
      }
    }
    return super.dispatchTouchEvent(event);
  }

  // ボタン表示コントロール関連 //

  void btnOp( boolean btFlag ) {
    // Rows are states and columns are UP, Share, ShSet, OK and Read; 0 is View.VISIBLE and 8 is
    // View.GONE.
    int[][] btnCAsn = { {0,8,8,8,8},
			{0,8,8,0,8},
			{8,0,0,8,8},
			{8,0,8,0,8},
			{8,8,8,0,0} };
    // A checked row gives state 4, which shows only OK and Read. Otherwise 2 is added at the local
    // root and 1 in folder mode. For example, folder mode at the root gives state 3: Share and OK
    // show, and the rest are hidden.
    int s= btFlag ?4 :0;
    if(s==0) {
      if( topFld.endsWith(path) ) s += 2;
      if( frfold ) s += 1;
    }
    
    btup.setVisibility( btnCAsn[s][0] );
    btsh.setVisibility( btnCAsn[s][1] );
    btst.setVisibility( btnCAsn[s][2] );
    btok.setVisibility( btnCAsn[s][3] );
    btrd.setVisibility( btnCAsn[s][4] );
  }

  // レギュラーボタン処理 //
  //決定ボタン処理
  public void OK(View v) {
    Intent result = new Intent();
  
    String fn, path2 = null;
    String[] addFn= new String[1];
  
    // When selecting from a share, the caller gets the temp folder as FilePath, because each
    // checked file is copied there before its name is added.
    if( select && !noSmb ) {
      path2 = topFld + tmpFld;
      result.putExtra("FilePath", path2);
    } else
      result.putExtra("FilePath", path);
  
    int j=0;
  
    for(int i=0; i< adapter.getCount(); i++){

      AppData item = adapter.getItem(i);
      if ( item.isChecked() ) {
        fn = item.getFname();

        C.l(select+"\n"+frcopy+"\n"+fn);
      
        if( select && !noSmb ) {
          // 別フォルダからのコピーの場合はここでコピー処理する //
          addFn[0] = path+"/"+fn;
          C.l( i+"\n"+addFn[0]+"\n" + path2 );
          try {
            // A failed or cancelled copy returns at once with no result set, so the activity stays
            // open.
            Sub.statFileCopy(activity, 3, addFn, path2 + "/");
          } catch(Exception e) {
            M.Ctoast("この文書は読めませんでした。");
            return;
          }
          if( Sub.cpyCanc ) {
            M.Ctoast("この文書は読めませんでした。");
            return;
          }
        }
        
        // Names are numbered from zero in row order; two checked rows give FileName0, FileName1
        // and FileCnt 2.
        result.putExtra("FileName"+j++, fn);
      }
    }
  
    result.putExtra("FileCnt", j);

    setResult(RESULT_OK, result);
    finish();
  }

  //再読み込みボタン処理
  public void Read(View v) {
    // Without an insert position the activity finishes straight away.
    if( !G.tpf) {
      M.Ctoast("挿入位置をタップしてから、\n再操作してください。");
      finish();
      return;
    }
  
    //read処理
    for(int i=0; i< adapter.getCount(); i++){
      AppData item = adapter.getItem(i);
      // Only the first checked row is read.
      if (item.isChecked()) {rfn = item.getFname(); break;}
    }

    long ftsz = 0;
    if( noSmb ) ftsz = (new File(path+"/"+rfn)).length();
    else try{ ftsz = new SmbFile(path+"/"+rfn).length(); }catch(Exception e){}
    // A missing or empty file gives a length below 1, and the dialog is not shown. Otherwise the
    // insert happens in onActivityResult when the dialog returns Num 0.
    if( ftsz < 1 ) {
      M.Ctoast("挿入内容が在りません。");
      return;
    }
    M.yesNoDB(activity,0,
                         "「"+rfn+"」"+"\n"+
                         "　　サイズ："+M.comma((int)ftsz)+"バイトを"+"\n\n"+
                         "閲覧中の文書に読込みますか？");
  }

  // YesNo Close Process Routine //
@Override
  protected void onActivityResult(int wIDX, int wRES, Intent wIN) {
    super.onActivityResult(wIDX, wRES, wIN);
    int pos;

    // The R.integer values double as request codes, and each result is routed by the code it was
    // started with.
    switch (wIDX) {

      case R.integer.INTNT_REQUEST:
        Sub.intntRcv(activity, wRES);
        break;
      
      case R.integer.LOG_REQUEST:

        if (wRES == RESULT_OK) {

          pos = wIN.getIntExtra("Pos", 0);
          // Log entries are counted from the newest one: with G.Fdcnt 5, Pos 0 selects G.Fdlg[4].
          path = G.Fdlg[G.Fdcnt-pos-1];

          if( path.indexOf("smb://") < 0 ) file_list();
          else                             try{ fListSmb(); } catch(Exception e) {}

          Fsel2Pane.fdLogSet(path);
        } else
          M.Ctoast( G.Fdcnt + "履歴　未選択 " );
          
        break;
        
      case R.integer.SHARE_REQUEST:

        if (wRES == RESULT_OK) {

          String surl = wIN.getStringExtra("URL");
          pos = surl.lastIndexOf('/');
          if( pos==surl.length()-1 ) surl = surl.substring(0, pos); //終端が“/”の場合読み捨てる
          
          path = surl;
          G.share = surl;

          try { fListSmb();
            smbTop = true;
          } catch(Exception e) {}
        }
        
        break;
        
      case R.integer.YESNO_REQUEST: //YesNo
  
        // A cancelled dialog or one without data does nothing.
        if(wIN==null) break;

        if (wRES != RESULT_OK) break;
  
        int wDBP= wIN.getIntExtra("Num", -1);
  
        switch(wDBP) {
          case 9:  Sub.intntRcv(null, 0);               break;
          case 0:

            int sz;
            String oldpath = G.path[M.ti()];
  
            // rfn is a bare name. The browsed folder is put in G.path only for the insert, and the
            // old value is restored even when nothing was inserted. A file on a share is read from
            // its copy in the temp folder, as OK does.
            String rpath = path;
            if( !noSmb ) {
              try{ Sub.statFileCopy(activity, 3, new String[]{ path+"/"+rfn }, topFld+tmpFld+"/"); }
              catch(Exception e) { Sub.cpyCanc = true; }
              if( Sub.cpyCanc ) { M.Ctoast("この文書は読めませんでした。"); break; }
              rpath = topFld + tmpFld;
            }
            G.path[M.ti()] = rpath;
            Dsp.tagClear();
            sz = readInsert(rpath, rfn);
            // sz is the number of characters inserted. Only a positive count marks the document as
            // changed, refreshes the display and closes the chooser.
            if(sz>0) {
              G.ud [M.ti()]= true;
              G.tsz [M.ti()]= M.tbf().length();
  	    
              M.linePoint();
  	    
              Dsp.pageDsp();
  	    
              (new Dsp()).titleDsp();
  	    
	      finish();
              M.Ctoast(M.comma(sz) + "文字を挿入しました。");
              
            } else M.Ctoast("挿入しませんでした。");
            
            G.path[M.ti()] = oldpath;
            
            break;
        
          default: break;
        }
        
        break;
    
      default: break;

    }

  } // onActivityResult

  ////////////////////////////////
  // サブ・ボタン処理（内部処理） //
  public void LOG(View v) {
    // The log screen is opened only when at least one folder has been recorded.
    if(G.Fdcnt>0) {
      Intent intt = new Intent();
      intt.setClassName(G.pack, G.pack+".CmLog");
      intt.putExtra("Mode", 3);
      startActivityForResult(intt, R.integer.LOG_REQUEST);
    } else
        M.Ctoast("ﾌｫﾙﾀﾞ履歴は在りません。");
  } //end LOG();

  public void UP(View v) {
    // Leaving the folder also drops the select-all state, so the next listing does not re-check
    // files.
    allCkExe=false; //Disp All Check Init
    
    // At a share root, UP returns to the local root.
    if( smbTop ) {
      path = topFld; //平常のファイル表示へ戻る
      M.Ctoast("ﾛｰｶﾙ表示に戻ります。");
      file_list();
      smbTop = false;
      return;
    }

    int pos = path.lastIndexOf('/');
    // A trailing '/' is removed first, so "/a/b/" is cut at the '/' before "b".
    if ( pos==path.length()-1 ) pos = (path = path.substring(0,pos) ).lastIndexOf('/');

    // A local path may climb while any '/' remains. A share path climbs only while the last '/'
    // lies past index 9, so it stops at the share root.
    if( ( noSmb && pos >=0       ) ||
        (!noSmb && pos > smbLen  )
        ) {
      if( noSmb && (new File(path.substring(0,pos))).listFiles() == null ) {
        M.Ctoast( "このフォルダは\nアクセス出来ません。" );
        return;
      }
      path = path.substring(0,pos);

      if( noSmb ) file_list();
      else {
        try { fListSmb(); } catch(Exception e) {}
      }
      // Only one scroll position is stored, so it fits only the folder just left.
      lV.setSelection(dspos);

      // After climbing on a share, a last '/' before index 9 marks the new path as a share root.
      if( (pos=path.lastIndexOf('/')) >= 1 && !noSmb && pos < smbLen ) smbTop=true;
    }
    if( !frfold ) {
      btok.setVisibility(View.GONE);
      btrd.setVisibility(View.GONE);
    }
  } //end UP()

  public void AllCk(View v) {
    // The list is rebuilt so that file_list applies allCkOn to every file row; OK is shown only
    // while everything is checked.
    allCkOn = ((CheckBox)v).isChecked();
    allCkExe= true; //Disp All Check
    file_list();

    btok.setVisibility(allCkOn?View.VISIBLE:View.GONE);
  } //end AllCk();

  /**
   * The panel returned by Sub.sortInit is kept so that sortClose and Close can remove it.
   */
  public void Sort(View v) { sortFl=Sub.sortInit(activity); }

  public void SortMenu(View v) {

    // メニュー項目のIDの並び順がソート種別になる
    G.sort = v.getId()-R.id.menu_sort_1;

    adapter.sort(itemComparator);
    // The listing is rebuilt, and it sorts the entries again by G.sort.
    if( noSmb ) file_list();
    else try{ fListSmb(); } catch(Exception e) {}

    sort.setText(" "+G.sname[G.sort]);

    sortClose();
  }

  void sortClose() {
    if( sortFl!=null ) {
      sortFl.removeAllViews();
      sortFl=null;
    }
  }

  public void Share(View v) {
    // A share setting of three characters or fewer counts as unset, and the settings screen opens
    // instead.
    if( G.share.length() > 3 ) {
      SmbFile[] lfs;
      boolean smbok = false;
      try{
        lfs = new SmbFile(G.share).listFiles();

        C.l(G.share+"\nフォルダテスト: "+lfs.length);
        
        // The share is entered only if listing it returns at least one entry; an empty share, a
        // null listing or any error shows the message.
        if( lfs.length > 0 ) {
          path = G.share;
          fListSmb();
          smbTop = true;
          smbok = true;
        }
      } catch(Exception e) {}

      if( !smbok ) {
        M.mesgDB(activity,G.share+"\nこの設定値は使えません。\n共有ﾌｫﾙﾀﾞを再設定してください。");
      }
    } else 
        ShSet(null);
  } //end Share()

  public void ShSet(View v) {
    Intent intt = new Intent();
    intt.setClassName(G.pack, G.pack+".Share");
    // The chosen URL comes back under SHARE_REQUEST, where it becomes the path and is saved to
    // G.share.
    startActivityForResult(intt, R.integer.SHARE_REQUEST);
  } //end ShSet()
    
  //////////////////////////
  // 横分割ボタン処理（共通） //

  public void Help(View v) {
    Intent intt = new Intent();
    intt.setClassName(G.pack, G.pack+".Help");
    intt.putExtra("ClassName", this.getClass().getName());
    startActivity(intt);
  } // Help()

  public void Close(View v) {
    // While the sort panel is open, Close only removes the panel.
    if( sortFl!=null ) {
      sortClose(); //Sort表示がある時
      return;
    }
    
    // Outside select mode the folder is stored so the next browse starts there. The path is
    // returned with RESULT_CANCELED under key.StringData.
    if( !select ) G.mngPt[0] = path;

    Intent intent = new Intent();
    Bundle extras = new Bundle();
    
    extras.putString("key.StringData", path);
    intent.putExtras(extras);

    setResult(RESULT_CANCELED, intent);
    finish();
  } //Close()

@Override
  public boolean dispatchKeyEvent(KeyEvent e){
  if(e.getAction()==KeyEvent.ACTION_DOWN) {
    switch(e.getKeyCode()) {
      // Back goes through Close, so it also dismisses the sort panel first; returning true stops
      // the default back handling.
      case  KeyEvent.KEYCODE_BACK:
        Close(null);
	return true;

      default: break;
    }
  }
  return super.dispatchKeyEvent(e);
 }

  // 挿入処理 //
  // Insert Read //
  int readInsert(String oldpath, String rfn) {
    int bkinsp, d;
    int[] rpt;
  
    rpt = M.getRowPnt(M.tbf(), G.tpt[G.v]);
    int row = rpt[0];
    int pos = rpt[1];

    // sbtmp keeps the buffer from before the read. After _FileRead, M.tbf() is treated as the read
    // text, and it is later spliced into sbtmp.
    StringBuffer sbtmp = M.tbf();
  
    // 読み込み処理 //
    FileAcs facs = new FileAcs();
    if( !facs._FileRead( rfn, false ) ) return 0;
  
    int itslen = M.tbf().length();

    if( itslen<1 ) {
      // Empty content puts the held buffer back unchanged.
      M.tbf(sbtmp);
      return 0;
    }

    // 改行数の精査 //
    int itscnt = 0;
    int bkp = 0;
    int p=0;
    while( p<itslen ) {
      p = M.tbf().indexOf("\n", bkp);
      if( p<0 ) break;
      itscnt++;
      bkp=p+1;
    }

    int itspos = itslen-bkp;
  
    // idx 書き換え処理 //
    if( Idx.idxCnt[M.ti()] > 0 ) {
  
      for ( int i=0; i<Idx.idxCnt[M.ti()]; i++ ) {
  
	d= Idx.getRow(i);
  
	// Only rows below the insert row move. Rows are stored big-endian in two bytes, so 300 plus 2
	// newlines is stored as 0x01, 0x2E.
	if( d > row ) {
	  d+= itscnt;
	  Idx.idxBuf [M.ti()][i][0] = (byte)(d >> 8);
	  Idx.idxBuf [M.ti()][i][1] = (byte)(d & 0xff);
  
	  G.udEx[M.ti()] = true;
	}
      }
    }

    // tag 書き換え処理 //
    if( Dsp.tagCnt[M.ti()] > 0 ) {
  
      for (int i=0; i<Dsp.tagCnt[M.ti()]; i++) {
  
	// Tags on later rows move down by itscnt. A tag on the insert row moves only if it lies past
	// the insert column.
	if( Dsp.tagR[M.ti()][i] >= row ) {
  
	  bkinsp = 1;
  
	  if( Dsp.tagR[M.ti()][i] == row ) {
  
	    if( Dsp.tagP[M.ti()][i] > pos ) {
	      // With newlines, the text after the insert point lands behind the last inserted line.
	      // With pos 4, a tag at 10 and insert "ab\ncd", the tag moves to column 8 on the next
	      // row; without newlines it just shifts by the inserted length.
	      Dsp.tagP[M.ti()][i] += itscnt>0 ? itspos-pos : itspos;
  
	      G.udEx[M.ti()] = true;

	    } else
              bkinsp = 0;
	  }
  
	  if( bkinsp == 1 ) {
	    Dsp.tagR[M.ti()][i] += itscnt;

	    G.udEx[M.ti()] = true;
	  }
	}
      }
    }

    // The read text is spliced into the held buffer at the insert offset, and that buffer is then
    // set back as the document.
    sbtmp.replace(G.tpt[G.v], G.tpt[G.v], M.tbf().toString());
    M.tbf(sbtmp);

    return itslen;
  } // readInsert()
  
  
  ////////////////////////////////////////////////
  // ListView Adapter ここから                  //
  public class Ladpt  extends  ArrayAdapter<AppData> {
    private List<AppData> appList = null;

    public Ladpt(Context context, int textViewResourceId, List<AppData> appList) {
      super(context, textViewResourceId, appList);
      this.appList = appList;
    }

    @Override
    public int getCount() {
      return appList.size();
    }

    @Override
    public AppData getItem(int position) {
      return appList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = convertView;
      ViewHolder holder;

      // Recycled row views keep their child views in a ViewHolder, so findViewById runs only when
      // a row is first inflated.
      if (view == null) {
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.fitem, null);

        holder = new ViewHolder();
        holder.ckBt = (CheckBox) view.findViewById(R.id.Sel);
        holder.fname = (TextView) view.findViewById(R.id.Fname);
        holder.finf = (TextView) view.findViewById(R.id.Finf);
        holder.fttl = (TextView) view.findViewById(R.id.Fttl);
        view.setTag(holder);
      }
      else holder = (ViewHolder)view.getTag();

      // row data
      AppData data = getItem(position);

      if( !frfold )  {

        // チェックボックス処理 //
        if (data.getFinf().length() > 10) {
          holder.ckBt.setVisibility(View.VISIBLE);
          holder.ckBt.setChecked(data.isChecked());
        } else
                holder.ckBt.setVisibility(View.GONE);
        // INVISIBLE hides the box but keeps its space, so names stay aligned.
        if( nockbox ) {
          holder.ckBt.setVisibility(View.INVISIBLE);
        }
      } else 
        if( data.getFinf().length() < 10 ) {
          holder.ckBt.setVisibility(View.GONE);
          holder.fname.setTextColor(0xffffffff);
          holder.finf.setTextColor(0xffc0e0b0);
        } else {
          holder.ckBt.setVisibility(View.INVISIBLE);
          holder.fname.setTextColor(grayout);
          holder.finf.setTextColor(grayout);
        }
        
      holder.fname.setTextSize(CUPX,fnsz*G.mag[G.mnMg]);
      holder.finf.setTextSize(CUPX,fisz*G.mag[G.mnMg]);
      holder.fttl.setTextSize(CUPX,ftsz*G.mag[G.mnMg]);

      holder.fname.setText(data.getFname());
      holder.finf.setText(data.getFinf());
      holder.fttl.setText(data.getFttl());

      // titled is filled by row during listing, so it lines up with position.
      if(titled[position]) holder.fttl.setVisibility(View.VISIBLE);
      else                 holder.fttl.setVisibility(View.GONE);
      
      // The file whose name matches G.fn[M.ti()] in folder G.path[M.ti()] is highlighted with the
      // top colour.
      if( editpos > -1 && position == editpos ) view.setBackgroundColor(topcolor);
      else                                      view.setBackgroundDrawable(bkcolor);

      return view;
    }

    private class ViewHolder {
      CheckBox ckBt;
      TextView fname;
      TextView finf;
      TextView fttl;
    }
    
  } //public class Ladpt

  // ＡＤＡＰＴＥＲ用データクラス
  public class AppData
  {
    private boolean isChecked = false;
    private String fname = null;
    private String finf  = null;
    private String fttl  = null;

    public boolean isChecked() { return isChecked; }
    public String getFname() { return fname; }
    public String getFinf()  { return finf;  }
    public String getFttl()  { return fttl;  }
    
    public void setChecked(boolean wk) { this.isChecked = wk; }
    public void setFname(String wk)    { this.fname = wk;     }
    public void setFinf(String wk)     { this.finf  = wk;     }
    public void setFttl(String wk)     { this.fttl  = wk;     }
    
  } //public class AppData
  
  /**
   * Rebuilds the local listing for path and sets noSmb. If the folder cannot be listed it returns
   * false, and the previous adapter stays in place.
   */
  boolean file_list() {
    boolean isCheck =false;

    noSmb = true;
    allCkDsp = false;

    File dir;
    
    try{
      dir = new File( path );
    } catch(Exception e) {
      dir = new File( path = topFld );
    }

    flist = null;

    if( (flist = dir.listFiles()) == null) return false;
 
    // Only the first FMAX entries are sorted and shown.
    int FC = flist.length>=FMAX ?FMAX :flist.length;

    for(int i=0; i<FC; i++) index[i] = i;

    boolean swap=false;
    //select sort//
    for(int i=0; i<FC-1 ; i++) for(int j=FC-1; j>i; j--) {
      switch( G.sort) {
        case 0:
        case 1:
          int cmp = flist[j].getName().compareTo(flist[j-1].getName());
          swap  = G.sort==0 ? cmp<0 : cmp>0;
          break;
          
        case 2:
        case 3:
          swap  = G.sort==2
                 ?  flist[j].length() < flist[j-1].length()
                 :  flist[j].length() > flist[j-1].length();
          break;
          
        case 4:
        case 5:
          swap  = G.sort==4
                 ?  flist[j].lastModified() < flist[j-1].lastModified()
                 :  flist[j].lastModified() > flist[j-1].lastModified();
          break;
      }
      
      if( swap ) {
        File w   =flist[j];
               flist[j]  =flist[j-1];
               flist[j-1]=w;

         int v = index[j];
              index[j]  =index[j-1];
              index[j-1]=v; //indexMng.
      }
    }

    // フォルダをファイルより前へ //
    for(int i=0; i<FC-1 ; i++) for(int j=FC-1; j>i; j--) {
      if ( (!flist[j].isFile()) && (  flist[j-1].isFile()) ) {
                 File w   =flist[j];
        flist[j  ]=flist[j-1];
        flist[j-1]=w;
        
        int v = index[j];
        index[j  ]=index[j-1];
        index[j-1]=v; //indexMng.
      }
    }

    int[] tlist = new int[FMAX]; //Readファイル位置最大数
    int tcnt=0;
    
    for(int i=0; i<FC; i++) {

      titled[i]=false;
      // In select mode, .ved files are recorded in tlist; they do not get their own rows.
      if( select && flist[i].isFile() && flist[i].getName().endsWith(".ved") ) {
        tlist[tcnt] = i;
        titled[i]=true;
        tcnt++;
      }
    }

    int wi=0;
    flcnt=fdcnt=0;
    adapter = new Ladpt(this, 0, new ArrayList<AppData>());
    lV.setAdapter(adapter);

    for(int i=0; i< FC; i++){

      // Clearing the mark lets titled be reused by row; rows are written at wi, which never
      // exceeds i, so marks not yet read stay intact.
      if( select && titled[i] ) { titled[i]=false; continue;}

      AppData rowAp = new AppData();
      rowAp.setChecked(chked[index[i]] = false);
      if(chked[index[i]])isCheck = true;
      rowAp.setFname(flist[i].getName());

      int sz = (int)flist[i].length();
      java.sql.Date  date = new java.sql.Date(flist[i].lastModified());
      Time  time = new Time(flist[i].lastModified());
      // A file shows its size with commas and "B", three spaces, the short date, two spaces and
      // hh:mm; a folder shows only the short date.
      String strf = flist[i].isFile() ?M.comma(sz)+ "B   " +date.toString().substring(2)+"  "+time.toString().substring(0, 5) :
                                       date.toString().substring(2);

      if(  flist[i].isFile() && 
         select && tcnt>0 )
	for(int j=0; j<tcnt; j++) {
	  if(tlist[j]==i) continue;
	  // A .ved file whose name without its extension matches this file gives the row its title, if
	  // the title is not empty.
	  if( Sub.withOutExp(flist[tlist[j]].getName()).equals(Sub.withOutExp(flist[i].getName())) ) {
            String ttl = titRead(path,flist[tlist[j]].getName());
            if( ttl.length()>0 ) {
              rowAp.setFttl(ttl);
              titled[wi]=true;
            }
            break;
	  }
	}

      if(flist[i].isFile() ) {
        if( allCkExe ) rowAp.setChecked(allCkOn);
        flcnt++;
        // The select-all box is offered only when browsing plainly and the folder holds at least
        // one file.
        if( !select && !frfold && !frren) allCkDsp = true;
      } else fdcnt++;

      rowAp.setFinf(strf);

      adapter.add(rowAp);
      wi++;
    } //end for print

    // Recorded .ved entries are removed from the last one back, so the earlier tlist positions
    // stay valid. With FC 5 and tlist {1,3}, entry 3 is removed and then entry 1, and flist then
    // matches the rows.
    if(select && tcnt>0) {
      // 不要なタイトルバッファーを詰める Readファイルはフォルダと混在する
      for(int j=tcnt-1; j>=0; j--) {
        FC--;
        int fi=tlist[j];
        for(int i=fi; i<FC; i++) flist[i]=flist[i+1];
      }
    }
    editpos = -1;
    if( path.equals(G.path[M.ti()]) )
      for(int i=0; i<FC; i++) {
        if( flist[i].getName().equals(G.fn[M.ti()]) ) {
          editpos = i;
          break;
      }
    }
    
    sort.setText(" "+G.sname[G.sort]+"  ");

    inf.setText(Fsel2Pane.rnPath(path));

    if (cnt==null) cnt = (TextView)findViewById(R.id.Cnt);

    if (cnt!=null)cnt.setText(fdcnt+"-"+flcnt);

    try{
      allck.setVisibility( allCkDsp ?View.VISIBLE :View.GONE );
    } catch(Exception e) {}

    // The rebuild leaves every row unchecked, so the buttons return to their unchecked layout.
    btnOp( false );

    return isCheck;
  } //end file_list()

  /**
   * Share version of file_list; SMB errors are thrown to the caller, and each caller catches them.
   * It also hides the select-all box, and its adapter never applies select-all.
   */
  boolean fListSmb() throws SmbException, MalformedURLException {
    boolean isCheck =false;
    noSmb = false;
    try{ allck.setVisibility(View.GONE); } catch(Exception e) {}
    String ap = path;
    if( ap.lastIndexOf('/') < (int)(path.length()-1) ) ap+="/";
    SmbFile lf = new SmbFile(ap);

    if( (flSmb = lf.listFiles()) == null) return false;
 
    int FC = flSmb.length>=FMAX ?FMAX :flSmb.length;
    for(int i=0; i<FC; i++) index[i] = i;

    boolean swap=false;
    //select sort//
    for(int i=0; i<FC-1 ; i++) for(int j=FC-1; j>i; j--) {
      
      switch( G.sort) {
        case 0:
        case 1:
          int cmp = flSmb[j].getName().compareTo(flSmb[j-1].getName());
          swap  = G.sort==0 ? cmp<0 : cmp>0;
          break;
          
        case 2:
        case 3:
          swap  = G.sort==2
                 ?  flSmb[j].length() < flSmb[j-1].length()
                 :  flSmb[j].length() > flSmb[j-1].length();
          break;
          
        case 4:
        case 5:
          swap  = G.sort==4
                 ?  flSmb[j].lastModified() < flSmb[j-1].lastModified()
                 :  flSmb[j].lastModified() > flSmb[j-1].lastModified();
          break;
      }
      
      if( swap ) {
        SmbFile w  =flSmb[j];
                flSmb[j]  =flSmb[j-1];
                flSmb[j-1]=w;
                                    
        int v = index[j];
        index[j  ]=index[j-1];
        index[j-1]=v; //indexMng.
      }
    }
    
    // フォルダをファイルより前へ //
    for(int i=0; i<FC-1 ; i++) {
      for(int j=FC-1; j>i; j--) {
        if ( (!flSmb[j].isFile()) && (flSmb[j-1].isFile()) ) {
          SmbFile w   =flSmb[j];
                  flSmb[j  ]=flSmb[j-1];
                  flSmb[j-1]=w;
        
          int v = index[j];
          index[j  ]=index[j-1];
          index[j-1]=v; //indexMng.
        }
      }
      btnOp( false );
    }

    int[] tlist = new int[FMAX]; //Readファイル位置最大数
    int tcnt=0;
    
    for(int i=0; i<FC; i++) {

       titled[i]=false;
       if( select && flSmb[i].isFile() && flSmb[i].getName().endsWith(".ved") ) {
         tlist[tcnt] = i;
         titled[i]=true;
         tcnt++;
       }
    }
    
    int wi=0;
    flcnt=fdcnt=0;
    adapter = new Ladpt(this, 0, new ArrayList<AppData>());
    lV.setAdapter(adapter);

    for(int i=0; i< FC; i++){
      if(select && titled[i]) { titled[i]=false; continue;}
      AppData rowAp = new AppData();
      rowAp.setChecked(chked[index[i]] = false);
      if(chked[index[i]])isCheck = true;
      
      String fns = flSmb[i].getName();
      // Folder names from jcifs end with '/', so "doc/" is shown as "doc".
      int pos = fns.lastIndexOf('/');
      if( pos<0 ) pos=fns.length();
      rowAp.setFname(fns.substring(0, pos ));

      int sz = (int)flSmb[i].length();
      java.sql.Date  date = new java.sql.Date(flSmb[i].lastModified());
      Time  time = new Time(flSmb[i].lastModified());
      String finf = flSmb[i].isFile() ?M.comma(sz)+ "B   " +date.toString().substring(2)+"  "+time.toString().substring(0, 5) :
                                           date.toString().substring(2);
      if(  flSmb[i].isFile() && 
         select && tcnt>0 )
	for(int j=0; j<tcnt; j++) {
	  if(tlist[j]==i) continue;
          
	  if( Sub.withOutExp(flSmb[tlist[j]].getName()).equals(Sub.withOutExp(flSmb[i].getName())) ) {
            String ttl = titReadSmb(path,flSmb[tlist[j]].getName());
            if( ttl.length()>0 ) {
              rowAp.setFttl(ttl);
              titled[wi]=true;
            }
            break;
	  }
	}
        
      if(flSmb[i].isFile() )flcnt++;
      else fdcnt++;
        
      rowAp.setFinf(finf);
      
      adapter.add(rowAp);
      wi++;
    } //end for print

    if(select && tcnt>0) {
      // 不要なタイトルバッファーを詰める Readファイルはフォルダと混在する
      for(int j=tcnt-1; j>=0; j--) {
        FC--;
        int fi=tlist[j];
        for(int i=fi; i<FC; i++) flSmb[i]=flSmb[i+1];
      }
    }
    
    editpos = -1;
    if( path.equals(G.path[M.ti()]) )
      for(int i=0; i<FC; i++) {
        if( flSmb[i].getName().equals(G.fn[M.ti()]) ) {
          editpos = i;
          break;
        }
      }
    
    sort.setText(" "+G.sname[G.sort]+"  ");

    inf.setText(Fsel2Pane.rnPath(path));

    if (cnt==null) cnt = (TextView)findViewById(R.id.Cnt);

    if (cnt!=null)cnt.setText(fdcnt+"-"+flcnt);

    return isCheck;
  }

  /**
   * Takes the title from a file of at least 128 bytes: bytes 8 to 31 are decoded as Shift_JIS. A
   * share path is passed to titReadSmb; a short file, a read error or a leading NUL gives "".
   */
  static String titRead(String Path, String FName) {
    if( Path.startsWith("smb://") ) return titReadSmb(Path, FName);
    String path = Path;
    if( !path.endsWith("/") ) path+="/";
    String fn = path + FName;

    File flist= new File(fn);  

    if( !(flist.exists() && (int)flist.length() >= 128)) return "";

    byte[] rdbuf= new byte[128];     //readphase１のbyte
    // 128 minus 104 is 24, the length of the title field.
    byte[] bufLn= new byte[128-104]; //readphase他のbyte
     
    String wk="";

    try{

      FileInputStream buf=new FileInputStream(fn);
      buf.read(rdbuf);
      buf.close();

      // Copies the 24 title bytes that start at offset 8.
      for(int i=0; i<24; i++) bufLn[i]=rdbuf[i+8];
      wk = new String(bufLn, "Shift_JIS");

    } catch(Exception e) {  ; }

    return (wk.length()==0 || wk.charAt(0)<(char)1)? "":wk;
  } // Title Read //

  /**
   * Same title rule as titRead, read through jcifs; the bytes at offset 8 are decoded without
   * copying them first.
   */
  private static String titReadSmb(String Path, String FName) {
    String wk="";
    try{
      SmbFile sf = new SmbFile(Path.endsWith("/") ?Path+FName :Path+"/"+FName);
      if( !(sf.exists() && sf.length() >= 128)) return "";
      byte[] rdbuf= new byte[128];
      SmbFileInputStream buf=new SmbFileInputStream(sf);
      buf.read(rdbuf);
      buf.close();
      wk = new String(rdbuf, 8, 24, "Shift_JIS");
    } catch(Exception e) {  ; }
    return (wk.length()==0 || wk.charAt(0)<(char)1)? "":wk;
  }

  Comparator<AppData> itemComparator = new Comparator<AppData>() {
    @Override
    public int compare(AppData wkp1, AppData wkp2) {
      int qr=0;
      if( G.sort==0 ) {

        // 'B'(サイズ表記)の無い項目＝フォルダを空白で先頭へ寄せる
        String pad1 = wkp1.getFinf().indexOf('B')<0 ? "     " : "";
        String pad2 = wkp2.getFinf().indexOf('B')<0 ? "     " : "";
        qr = (pad1+wkp1.getFname()).compareTo(pad2+wkp2.getFname());

      } else if( G.sort==1 ) {

        // For the descending order the files get the spaces and the comparison is reversed, so
        // folders still come first.
        String pad1 = wkp1.getFinf().indexOf('B')>-1 ? "     " : "";
        String pad2 = wkp2.getFinf().indexOf('B')>-1 ? "     " : "";
        qr = (pad2+wkp2.getFname()).compareTo(pad1+wkp1.getFname());

      } else if( G.sort==2 || G.sort==3 ) {

        // The size is the info text before 'B' with the commas removed, so "1,234B" gives 1234. A
        // folder gets -1 in ascending order and the largest int in descending order, which puts
        // folders first either way.
        int swap =              wkp1. getFinf().indexOf('B')>-1
                 ? Integer.parseInt(wkp1.getFinf().split("B")[0].replace(",",""))
                 :(G.sort==2? -1 :Integer.MAX_VALUE);
        int size=                  wkp2.getFinf().indexOf('B')>-1
            ? Integer.parseInt(wkp2.getFinf().split("B")[0].replace(",",""))
            :(G.sort==2? -1 :Integer.MAX_VALUE);

        if(G.sort==2)
          qr=Integer.signum( swap - size );
        else
          qr=Integer.signum( size - swap );

      } else if( G.sort==4 || G.sort==5 ) {
        // Splitting on "B  " leaves the date and time with one leading space. In ascending order,
        // folders get four spaces so they sort first; in descending order, their bare date
        // compares higher, which also puts them first.
        String date1 =              wkp1. getFinf().indexOf('B')>-1
                 ? wkp1.getFinf().split("B  ")[1]
                 : G.sort==4?"    "+wkp1.getFinf() :wkp1.getFinf();
        String date2 =                  wkp2.getFinf().indexOf('B')>-1
            ? wkp2.getFinf().split("B  ")[1]
            : G.sort==4?"    "+wkp2.getFinf() :wkp2.getFinf();

        if(G.sort==4) qr=date1.compareTo(date2);
        else          qr=date2.compareTo(date1);        
      }
      return qr;
    }
  };
} //end Class
