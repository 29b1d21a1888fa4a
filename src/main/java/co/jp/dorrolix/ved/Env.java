/*
 * Runs the settings screen, which reads values from fields of G into widgets and writes them back
 * when the user confirms. The PrcNo extra picks the page: 0 basic, 1 view and 2 edit share one
 * layout with three tab panels, and 3 or more opens the screen-split dialog layout. Each page has
 * a set method taking a boolean: false looks up the widgets and loads them from G, and true writes
 * them back. The false call must come first, because it is what fills the widget fields. OK
 * commits only the current page, and split changes may switch to add or remove layouts whose own
 * buttons end the activity.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

// 環境設定

public class Env extends Activity
implements SeekBar.OnSeekBarChangeListener {

  /**
   * Obtained once in onCreate and used by btDsp to close the soft keyboard before a tab switch.
   */
  static InputMethodManager ime; // 入力メソッドマネージャ
  /**
   * Holds the G.Vfpg value as shown when the view page was last loaded, so that committing can
   * tell whether the user changed it.
   */
  static boolean vfpgSv;

  /**
   * Numeric value views of the current page, looked up again on each page load. The view page
   * fills indexes 0..5 and the edit page 0..4, and the last one filled is the label beside the
   * seek bar.
   */
  TextView evnm, msnm, mstx; // テキストビュー
  TextView[] num=new TextView[6];

  CheckBox ved, rfrm, sleep, bkmn, stbd, cpdsp, crtyp, div, dtx, sync, tagf;
  CheckBox clfix, vfpg, sbbk, lfm, prev, mainv;
  EditText crcyc;
  CheckBox ckb0, ckb1, ckb15, ckb2, ckb3;

  /**
   * Each array length matches the button count of its group, and the stored setting is used
   * directly as an index into it.
   */
  RadioButton[] brd8=new RadioButton[4], brd9=new RadioButton[3],
               brd0=new RadioButton[3], brd1=new RadioButton[4],
               brd2=new RadioButton[2], vrd0=new RadioButton[4],
               vrd2=new RadioButton[3], vrd1=new RadioButton[3],
               vrd3=new RadioButton[4], erd0=new RadioButton[4];

  Button[] bt=new Button[3]; // ボタン
  ScrollView[] sc=new ScrollView[3]; // スクローラ

  Drawable numbox_sel, numbox; // 背景
  View divln, divln2;
  SeekBar sb, mssb;
  /**
   * Number of tab pages that have both a button and a scroll panel.
   */
  final int BTCNT=3;
  /**
   * For each tab page (indexed by prcno 0..2), the index of the highlighted num entry, or -1 when
   * none is highlighted.
   */
  int[] sel= { -1, -1, -1 };
  /**
   * Indexed as [prcno-1][field]{min, max}: row 0 holds the five view-page fields and row 1 the
   * four edit-page fields. Example: view field 3 has {30,120}, so the seek bar max is 90 and a
   * value of 60 maps to progress 30.
   */
  int[][][] sbarea= {
    {{10, 40}, {10, 40}, {0, 50}, {30, 120}, {20, 100}},
    {{10, 50}, {10, 100}, {20, 100}, {1, 100}}
  };

  String ftnm, calCls; // フォント名＆起動元
  /**
   * sbNo is the field currently bound to the seek bar. prcno is the current page and indexes sel,
   * sbarea (minus one) and the help names.
   */
  int sbNo, prcno=0;

  //onCreate***********************************************************
  @Override public void onCreate(Bundle st) {
    // The window flag is added before super.onCreate and before any layout is set.
    if(!G.stbd) // ステータスバー非表示の場合
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // フルスクリーン
    super.onCreate(st);
    M.keepScreen(getWindow()); // スクリーンオンスイッチ登録

    numbox_sel=getResources().getDrawable(R.drawable.num_shape_sel); // 数値ボックス・選択
    numbox=getResources().getDrawable(R.drawable.num_shape); // 数値ボックス
    ime=(InputMethodManager)getSystemService(
      Context.INPUT_METHOD_SERVICE); // IMEマネージャ
    // The caller name is compared later with "Edit" and "Dsp" to limit or redirect actions.
    calCls=M.getCn(getCallingActivity()); // 起動元
    int p=G.font.lastIndexOf('/');
    p=p<0? 0: p+1;
    ftnm="書体(ﾌｫﾝﾄ): "+G.font.substring(p); // フォント名
    // The value 0..2 picks the tab layout, and anything from 3 up takes the split-dialog branch.
    prcno=getIntent().getIntExtra("PrcNo", 0); // 処理番号取り込み
    if(prcno<3) {
      setContentView(R.layout.env); // レイアウト設定
      evnm=(TextView)findViewById(R.id.EvNm);
      evnm.setText("環境"+(G.Ev+1)+"："+G.EvNm); // 環境名
      // Panels Sc0..Sc2 and buttons Bt0..Bt2 are looked up by name inside package G.pack.
      for(int i=0; i<BTCNT; i++) {
        int resID=getResources().getIdentifier("Sc"+i, "id", G.pack);
        sc[i]=(ScrollView)findViewById(resID);
        resID=getResources().getIdentifier("Bt"+i, "id", G.pack);
        bt[i]=(Button)findViewById(resID);
      }
      // Only the requested panel and button are changed here, and the other panels keep the
      // visibility the layout gives them.
      sc[prcno].setVisibility(View.VISIBLE);
      bt[prcno].setEnabled(false);
      switch(prcno){
        // The basic page also carries the split widgets, so both loaders run for page 0.
        case 0: baseSet(false); // 基本設定
                baseSetDiv(false);
                break;
        case 1: viewSet(false); // 表示設定
                break;
        case 2: editSet(false); // 編集設定
                break;
      }
    }
    else { // 画面分割ダイアログ
      setContentView(R.layout.envdiv);
      // Only the split widgets are bound here, and baseSet is not called, so divln and divln2 stay
      // null. Div guards this case with prcno<3.
      baseSetDiv(false);
    }
  }

  //onResume***********************************************************
  @Override protected void onResume() {
    super.onResume();
    // Runs again after returning from the font picker, so the label shows the newly chosen font.
    fnameDsp(); //  フォント表示
  }

  //fnameDsp***********************************************************
  private void fnameDsp() { //  フォント表示
    C.l(prcno+" "+G.font);
    // Only pages 0 and 1 have a font label, with Font on the basic page and Font1 on the view
    // page. Example: "/sd/fonts/a.ttf" gives p=10 and shows "a.ttf".
    if(prcno<2) {
      TextView ft=(TextView)findViewById(R.id.Font);
      if(prcno==1) ft=(TextView)findViewById(R.id.Font1);
      int p=G.font.lastIndexOf('/');
      p=p<0? 0: p+1;
      // When the name ends with '/' nothing follows it, so the label is left as it was.
      if(G.font.length()>p)
        ft.setText("書体(ﾌｫﾝﾄ): "+G.font.substring(p));
    }
  }

  //OK*****************************************************************
  public void OK(View v) { // [OK]ボタン
    // f stays true for the view and edit pages. baseSetDiv returns false when it has swapped in
    // the add or remove layout, and then the activity must stay open.
    boolean f=true;
    switch(prcno){
      // A rejected cursor cycle keeps the screen open and skips the split commit.
      case 0: if(!baseSet(true)) // 基本設定
                return;
              f=baseSetDiv(true);
              break;
      case 1: viewSet(true); // 表示設定
              break;
      case 2: editSet(true); // 編集設定
              break;
      case 3: f=baseSetDiv(true); // 画面分割ダイアログ
              break;
    }
    if(f) { // 設定を確定する場合
      // Reached only when every commit step accepted, and the caller then receives RESULT_OK.
      M.formSet(false); // 画面整形情報設定
      setResult(RESULT_OK, new Intent());
      finish();
    }
  }

  //Base***************************************************************
  public void Base(View v) { // [基本]ボタン
    // When the caller is the edit screen the basic page is refused and the current tab stays.
    if(calCls.equals("Edit")) {
      M.Ctoast("編集画面からは\n基本設定出来ません。");
      return;
    }
    btDsp(0, v);
    baseSet(false); // 基本設定登録
    baseSetDiv(false); // 画面分割設定登録
  }

  //View***************************************************************
  public void View(View v) { // [表示]ボタン
    btDsp(1, v);
    viewSet(false); // 表示設定登録
  }

  //Edit***************************************************************
  public void Edit(View v) { // [編集]ボタン
    btDsp(2, v);
    editSet(false); // 編集設定登録
  }

  //btDsp**************************************************************
  void btDsp(int n, View v) { // ボタン表示
    // The window token of the pressed button is enough to close the keyboard that the cursor-cycle
    // field may have opened.
    ime.hideSoftInputFromWindow(v.getWindowToken(), 0);
    for(int i=0; i<BTCNT; i++) {
      sc[i].setVisibility(i==n? View.VISIBLE: View.GONE);
      bt[i].setEnabled(i==n? false: true);
    }
    // Switching tabs runs the page loader again, which reloads the widgets from G. Edits left
    // unconfirmed on a page are therefore lost when the user returns to it.
    prcno=n;
  }

  //baseSet************************************************************
  boolean baseSet(boolean w) { // 基本設定 0:表示 1:登録
    // true writes the widgets into G and false binds and loads them. Committing needs an earlier
    // load on the same layout.
    if(w) { // 登録の場合
      G.ved=ved.isChecked();
      G.rsetF=rfrm.isChecked();
      G.slep=sleep.isChecked();
      G.bkMn=bkmn.isChecked();
      G.stbd=stbd.isChecked();
      G.crLine=crtyp.isChecked();
      G.noCpDp=cpdsp.isChecked();
      // Empty or non-numeric text counts as 0. Only 1..8 seconds is accepted. The checkbox values
      // above this line are already stored when the range check rejects.
      int n=0;
      try {
        n=Integer.valueOf(crcyc.getText().toString()).intValue();
      } catch(NumberFormatException e) {
      }
      if(n<1 || 8<n) {
        M.Ctoast("カーソルブリンク周期の\n範囲は1～8秒です。");
        return false;
      }
      G.crCyc=n;
      // The menu setting falls back to 0 when no button is checked. The other three groups keep
      // their previous G value in that case.
      G.mnMg=0;
      for(int i=0; i<brd8.length; i++)
        if(brd8[i].isChecked()) {
          G.mnMg=i;
          break;
        }
      for(int i=0; i<brd9.length; i++)
        if(brd9[i].isChecked()) {
          G.dlock=i;
          break;
        }
      for(int i=0; i<brd0.length; i++)
        if(brd0[i].isChecked()) {
          G.synwake=i;
          break;
        }
      for(int i=0; i<brd1.length; i++)
        if(brd1[i].isChecked()) {
          G.encr=i;
          break;
        }
    }
    else { //  表示の場合
      // Widget fields are bound here, which is why every commit path depends on this branch having
      // run.
      ved=(CheckBox)findViewById(R.id.Ved);
      rfrm=(CheckBox)findViewById(R.id.RowFrm);
      sleep=(CheckBox)findViewById(R.id.Sleep);
      bkmn=(CheckBox)findViewById(R.id.Back);
      stbd=(CheckBox)findViewById(R.id.Stbd);
      crtyp=(CheckBox)findViewById(R.id.Crtyp);
      cpdsp=(CheckBox)findViewById(R.id.Cpdsp);
      crcyc=(EditText)findViewById(R.id.Crcyc);
      divln=findViewById(R.id.DivLn); // 横線
      divln2=findViewById(R.id.DivLn2); // 横線2
      for(int i=0; i<brd8.length; i++) {
        int resID=getResources().getIdentifier("Brd8"+i, "id", G.pack);
        brd8[i]=(RadioButton)findViewById(resID);
      }
      for(int i=0; i<brd9.length; i++) {
        int resID=getResources().getIdentifier("Brd9"+i, "id", G.pack);
        brd9[i]=(RadioButton)findViewById(resID);
      }
      for(int i=0; i<brd0.length; i++) {
        int resID=getResources().getIdentifier("Brd0"+i, "id", G.pack);
        brd0[i]=(RadioButton)findViewById(resID);
      }
      for(int i=0; i<brd1.length; i++) {
        int resID=getResources().getIdentifier("Brd1"+i, "id", G.pack);
        brd1[i]=(RadioButton)findViewById(resID);
      }
      ved.setChecked(G.ved);
      rfrm.setChecked(G.rsetF);
      sleep.setChecked(G.slep);
      bkmn.setChecked(G.bkMn);
      stbd.setChecked(G.stbd);
      crtyp.setChecked(G.crLine);
      cpdsp.setChecked(G.noCpDp);
      crcyc.setText(""+G.crCyc);
      // The stored indexes must lie within 0..3, 0..2, 0..2 and 0..3, the array lengths, or these
      // lookups throw.
      brd8[G.mnMg].setChecked(true);
      brd9[G.dlock].setChecked(true);
      brd0[G.synwake].setChecked(true);
      brd1[G.encr].setChecked(true);
      fnameDsp(); // フォント表示
    }
    return true;
  }

  //baseSetDiv**********************************************************
  boolean baseSetDiv(boolean w) { // 画面分割設定 0:表示 1:登録
    if(!w) { // 表示の場合
      div=(CheckBox)findViewById(R.id.Div);
      dtx=(CheckBox)findViewById(R.id.Dtx);
      sync=(CheckBox)findViewById(R.id.Sync);
      tagf=(CheckBox)findViewById(R.id.TagF);
      mstx=(TextView)findViewById(R.id.MsTx);
      msnm=(TextView)findViewById(R.id.MsNm);
      div.setChecked(G.Div);
      dtx.setChecked(G.Dtx);
      sync.setChecked(G.Sync);
      tagf.setChecked(G.SbTg);
      msnm.setText(""+G.DvPe);
      mssb=(SeekBar)findViewById(R.id.MsSb);
      // The bar runs from 30, so a stored DvPe of 50 gives progress 20, and onProgressChanged adds
      // the 30 back.
      mssb.setProgress(G.DvPe-30);
      mssb.setOnSeekBarChangeListener(this);
      if(Build.VERSION.SDK_INT<11) G.Div=false;
      Div(null); // 画面分割表示制御
    }
    else { // 登録の場合
      // Div is written first because rmv, the wanted two-document state, depends on both the Div
      // and Dtx boxes.
      G.Div=div.isChecked();
      boolean rmv=dtx.isChecked() && G.Div;
      G.Sync=sync.isChecked();
      G.SbTg=tagf.isChecked();
      G.DvPe=toNum(msnm);
      // Turning two-document mode on sets G.Dtx at once and shows the add layout, whose buttons
      // finish or revert it.
      if(rmv && !G.Dtx) { // 2文書追加の場合
        G.Dtx=rmv;
        setContentView(R.layout.tx_add);
        mainv=(CheckBox)findViewById(R.id.Main);
        // Returning false tells OK not to finish, so the add layout stays on screen.
        return false;
      }
      else if(!rmv && G.Dtx) { // 2文書削除の場合
        setContentView(R.layout.tx_rmv); // 2文書解除画面設定
        // Each of the two radio buttons shows a file name from G.fn, and its companion text shows
        // that file's path.
        for(int i=0; i<2; i++) {
          int resID=getResources().getIdentifier(
            "Brd2"+i, "id", G.pack);
          brd2[i]=(RadioButton)findViewById(resID);
          brd2[i].setText(G.fn[i]);
          resID=getResources().getIdentifier(
          "Brd2t"+i, "id", G.pack);
          TextView tx=(TextView)findViewById(resID);
          tx.setText(G.path[i]);
        }
        return false;
      }
    }
    return true;
  }

  //Div****************************************************************
  public void Div(View v) { // [画面分割]チェックボックス
    int col=View.VISIBLE;
    // v is null when called from code, so only a user click shows the dialog and clears the box.
    if(Build.VERSION.SDK_INT<11 && v!=null) { // Android3.0未満
      div.setChecked(false);
      M.mesgDB(this, "Android3.0以前では\n画面分割は実行出来ません。");
    }
    else {
      if(!div.isChecked()) col=View.GONE;
      dtx.setVisibility(col);
      sync.setVisibility(col);
      tagf.setVisibility(col);
      mstx.setVisibility(col);
      msnm.setVisibility(col);
      mssb.setVisibility(col);
      // The divider views exist only on the tab layout and are null in the split dialog.
      if(prcno<3) {
        divln.setVisibility(col); // 横線
        divln2.setVisibility(col); // 横線2
      }
      // With two-document mode on, the sync option is hidden but still takes up its space.
      if(col==View.VISIBLE && dtx.isChecked()) // ＜画面分割＞表示の場合
        sync.setVisibility(View.INVISIBLE); // 同期スクロール抑制
      String s="ﾋﾞｭｰ画面分割";
      // The caption gets an extra suffix while splitting is off.
      if(!div.isChecked()) s+="→ 2文書表示";
      div.setText(s);
    }
  }

  //Dtx****************************************************************
  public void Dtx(View v) { // [2文書]チェックボックス
    int col=View.INVISIBLE;
    // Sync is visible unless both split and two-document mode are checked, which matches the rule
    // in Div.
    if(!dtx.isChecked() || !div.isChecked()) col=View.VISIBLE;
    sync.setVisibility(col); // 同期スクロール抑制
  }

  //viewSet************************************************************
  void viewSet(boolean w) { // 表示設定 0:表示 1:登録
    if(w) { // 登録の場合
      G.clfix=clfix.isChecked();
      // toNum does not catch parse errors, so every num view must hold an integer, and the seek
      // bar keeps it so.
      G.clval=toNum(num[0]);
      G.lnval=toNum(num[1]);
      G.vmg=toNum(num[2]);
      G.hmg=toNum(num[3]);
      G.grdw=toNum(num[4]);
      // When no button is checked, grid keeps its previous value.
      for(int i=0; i<vrd0.length; i++)
        if(vrd0[i].isChecked()) {
          G.grid=i;
          break;
        }
      // The button index is the id offset from vrd2[0]. It matches the vrd2 order only while the
      // generated ids of those buttons are consecutive.
      RadioGroup g=(RadioGroup)findViewById(R.id.VrdGrp2);
      int n=0;
      if(g.getCheckedRadioButtonId()!=View.NO_ID)
        n=g.getCheckedRadioButtonId()-vrd2[0].getId();
      // Index 0 means ruby on without erase, 1 means ruby on with erase, and 2 means ruby off with
      // erase false.
      G.ruby=true;
      G.rbErs=(n==1);
      if(n==2) G.ruby=false;
      g=(RadioGroup)findViewById(R.id.VrdGrp1);
      // VbPg and ShPg change only when their group has a checked button, and they use the same
      // id-offset rule.
      if(g.getCheckedRadioButtonId()!=View.NO_ID)
        G.VbPg=g.getCheckedRadioButtonId()-vrd1[0].getId();
      g=(RadioGroup)findViewById(R.id.VrdGrp3);
      if(g.getCheckedRadioButtonId()!=View.NO_ID)
        G.ShPg=g.getCheckedRadioButtonId()-vrd3[0].getId();
      G.Vfpg=vfpg.isChecked();
      G.SbBk=sbbk.isChecked();
      G.lfm=lfm.isChecked();
      G.prev=prev.isChecked();
      C.l(G.Vfpg+" "+vfpgSv);
      // Detection is started or stopped only when the value differs from the one loaded, so
      // confirming again without a change leaves it alone.
      if(G.Vfpg!=vfpgSv) { // 発声頁替状態の変化があった場合
        if(G.Vfpg) { // 発声頁替開始
          new Fft().spkDetect(this); // 検出開始呼び出し
          M.Ctoast("発声頁替開始");
        }
        else { // 発声頁替終了
          new Fft().spkDetect(null); // 検出終了呼び出し
          M.Ctoast("発声頁替終了");
        }
      }
    }
    else { // 表示の場合
      clfix=(CheckBox)findViewById(R.id.ClFix);
      for(int i=0; i<num.length; i++) {
        int resID=getResources().getIdentifier("Num"+i, "id", G.pack);
        num[i]=(TextView)findViewById(resID);
      }
      // The highlight recorded in sel for this page is cleared on the freshly bound views before
      // new values are shown.
      selOff(); // 選択状態解除
      clfix.setChecked(G.clfix);
      num[0].setText(""+G.clval);
      num[1].setText(""+G.lnval);
      num[2].setText(""+G.vmg);
      num[3].setText(""+G.hmg);
      num[4].setText(""+G.grdw);
      for(int i=0; i<vrd0.length; i++) {
        int resID=getResources().getIdentifier("Vrd0"+i, "id", G.pack);
        vrd0[i]=(RadioButton)findViewById(resID);
      }
      for(int i=0; i<vrd2.length; i++) {
        int resID=getResources().getIdentifier("Vrd2"+i, "id", G.pack);
        vrd2[i]=(RadioButton)findViewById(resID);
      }
      for(int i=0; i<vrd1.length; i++) {
        int resID=getResources().getIdentifier("Vrd1"+i, "id", G.pack);
        vrd1[i]=(RadioButton)findViewById(resID);
      }
      for(int i=0; i<vrd3.length; i++) {
        int resID=getResources().getIdentifier("Vrd3"+i, "id", G.pack);
        vrd3[i]=(RadioButton)findViewById(resID);
      }
      vfpg=(CheckBox)findViewById(R.id.Vpg);
      sbbk=(CheckBox)findViewById(R.id.SbBk);
      lfm=(CheckBox)findViewById(R.id.Lfm);
      prev=(CheckBox)findViewById(R.id.Prev);
      vrd0[G.grid].setChecked(true);
      // This is the reverse of the commit mapping. The combination ruby off with erase on, which
      // commit never produces, is shown as index 0.
      int p=2;
      if(G.ruby && G.rbErs) p=1;
      else if(G.ruby || G.rbErs) p=0;
      vrd2[p].setChecked(true);
      vrd1[G.VbPg].setChecked(true);
      vrd3[G.ShPg].setChecked(true);
      vfpg.setChecked(G.Vfpg);
      // The value is saved here, and viewSet(true) compares it with the new checkbox state.
      vfpgSv=G.Vfpg;
      sbbk.setChecked(G.SbBk);
      lfm.setChecked(G.lfm);
      prev.setChecked(G.prev);
      fnameDsp(); // フォント表示
      sb=(SeekBar)findViewById(R.id.Sb); // SeekBar登録
      sb.setOnSeekBarChangeListener(this);
      // The seek bar and its label stay hidden until a value box is tapped, and ClFix then applies
      // the visibility rule for the first three boxes.
      sbDsp(false); // SeekBar非表示
      ClFix(null);
    }
  }

  //toNum**************************************************************
  int toNum(TextView t) {
    // Integer.valueOf throws NumberFormatException for empty or non-numeric text, and it is not
    // caught here.
    return Integer.valueOf(t.getText().toString()).intValue();
  }

  //editSet************************************************************
  void editSet(boolean w) { // 編集設定 0:表示 1:登録
    if(w) { // 登録の場合
      // The edit page's num order is ecsp, elsp, egdw, esz, matching row 1 of sbarea.
      G.ecsp=toNum(num[0]);
      G.elsp=toNum(num[1]);
      G.egdw=toNum(num[2]);
      G.esz=toNum(num[3]);
      for(int i=0; i<erd0.length; i++)
        if(erd0[i].isChecked()) {
          G.egrd=i;
          break;
        }
      G.rdIn=ckb0.isChecked();
      G.kb=ckb1.isChecked();
      G.eadj=ckb15.isChecked();
      G.kbrt=ckb2.isChecked();
      G.erev=ckb3.isChecked();
    }
    else { // 表示の場合
      // Enm0..Enm4 are bound, and num[4] serves as the seek bar's value label.
      for(int i=0; i<5; i++) {
        int resID=getResources().getIdentifier("Esb"+i, "id", G.pack);
        resID=getResources().getIdentifier("Enm"+i, "id", G.pack);
        num[i]=(TextView)findViewById(resID);
      }
      selOff(); // 選択状態解除
      num[0].setText(""+G.ecsp);
      num[1].setText(""+G.elsp);
      num[2].setText(""+G.egdw);
      // Values above 300 are converted to thousands, for example 5000 to 5. A value of 400 becomes
      // 0 and is then raised to 1.
      if(G.esz>300) {
        M.Ctoast("読込文字数補正実行");
        G.esz=G.esz/1000;
        if(G.esz<1) G.esz=1;
      }
      num[3].setText(""+G.esz);
      for(int i=0; i<erd0.length; i++) {
        int resID=getResources().getIdentifier("Erd0"+i, "id", G.pack);
        erd0[i]=(RadioButton)findViewById(resID);
      }
      erd0[G.egrd].setChecked(true);
      ckb0=(CheckBox)findViewById(R.id.chkBox0);
      ckb1=(CheckBox)findViewById(R.id.chkBox1);
      ckb15=(CheckBox)findViewById(R.id.chkBox15);
      ckb2=(CheckBox)findViewById(R.id.chkBox2);
      ckb3=(CheckBox)findViewById(R.id.chkBox3);
      ckb0.setChecked(G.rdIn);
      ckb1.setChecked(G.kb);
      ckb15.setChecked(G.eadj);
      ckb2.setChecked(G.kbrt);
      // The second keyboard option can be changed only while the first is checked, and KB keeps
      // this in step.
      ckb2.setEnabled(G.kb);
      ckb3.setChecked(G.erev);
      sb=(SeekBar)findViewById(R.id.eSb); // SeekBar登録
      sb.setOnSeekBarChangeListener(this);
      // RdIn hides the read-size box when ckb0 is checked.
      RdIn(null);
      sbDsp(false); // SeekBar非表示
    }
  }

  //selOff*************************************************************
  void selOff() { // 選択状態解除
    // Runs only on the tab pages, where prcno is a valid index into sel.
    if(sel[prcno]>-1) {
      num[sel[prcno]].setBackgroundDrawable(numbox);
      num[sel[prcno]].setTextColor(Color.BLACK);
      sel[prcno]=-1;
    }
  }

  //sbDsp**************************************************************
  void sbDsp(boolean w) { // SeekBar表示判断
    // The seek bar is shown or hidden together with its value label, num[5] on the view page and
    // num[4] on the edit page.
    int col=View.GONE;
    if(w) col=View.VISIBLE;
    sb.setVisibility(col);
    int n=4;
    if(prcno==1) n=5; // 表示設定の場合
    num[n].setVisibility(col);
  }

  //SbCall*************************************************************
  public void SbCall(View v) { // SeekBar表示
    sbDsp(true); // SeekBar表示
    int n=4;
    if(prcno==1) n=5;
    // The tapped view is found by identity. It becomes highlighted and bound to the seek bar, and
    // every other box is reset to the plain look.
    for(int i=0; i<n; i++) {
      if(v==num[i]) {
        sbNo=i;
        int m=prcno-1;
        // The range is translated to start at zero. Example: edit field 1 is {10,100}, so max is
        // 90 and a value of 25 gives progress 15.
        sb.setMax(sbarea[m][i][1]-sbarea[m][i][0]);
        int t=toNum(num[sbNo]);
        sb.setProgress(t-sbarea[m][sbNo][0]);
        num[sbNo].setBackgroundDrawable(numbox_sel);
        num[sbNo].setTextColor(Color.WHITE);
        num[n].setText(""+t);
        sel[prcno]=sbNo;
        // m==1 with field 3 is the edit page's read size, which is counted in thousands.
        if(m==1 && sel[prcno]==3)
          M.Ctoast("編集読込文字数は\n千文字単位です。");
      }
      else {
        num[i].setBackgroundDrawable(numbox);
        num[i].setTextColor(Color.BLACK);
      }
    }
  }

  //onStartTrackingTouch***********************************************
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) { // タッチ
  }

  //onStopTrackingTouch************************************************
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) { // タッチ解除
  }

  //onProgressChanged**************************************************
  @Override
  public void onProgressChanged(
    SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags are handled, so the setProgress call in SbCall does not rewrite the boxes.
    if(fromUser){
      if(seekBar!=mssb) {
        // Adding the field minimum restores the real value, and it is written both to the bound
        // box and to the label. The split bar instead shows progress+30.
        int t=progress+sbarea[prcno-1][sbNo][0];
        String s=""+t;
        num[sbNo].setText(s);
        int n=4;
        if(prcno==1) n=5; // 表示設定の場合
        num[n].setText(s);
      }
      else msnm.setText(""+(progress+30));
    }
  }

  //ClFix**************************************************************
  public void ClFix(View v) { // [クリア位置]チェックボックス
    // A checked box shows num[0] and num[1] and hides num[2]. Unchecked reverses this, using
    // INVISIBLE so the layout keeps its space.
    boolean b=clfix.isChecked();
    int col1=View.VISIBLE, col2=View.INVISIBLE;
    if(!b) { // 固定しない場合
      col1=View.INVISIBLE;
      col2=View.VISIBLE;
    }
    num[0].setVisibility(col1);
    num[1].setVisibility(col1);
    num[2].setVisibility(col2);
  }

  //RdIn***************************************************************
  public void RdIn(View v) { // 読込文字数表示切替
    int col=View.INVISIBLE;
    // The read-size box is hidden while ckb0 is checked.
    if(!ckb0.isChecked()) col=View.VISIBLE;
    num[3].setVisibility(col); // 読込文字数
  }

  //KB*****************************************************************
  public void KB(View v) { // [KB]チェックボックス
    ckb2.setEnabled(ckb1.isChecked());
  }

  //Voice**************************************************************
  public void Voice(View v) { // [発声設定]ボタン
    Intent myin = new Intent();
    myin.setClassName(G.pack, G.pack+".VoiceEnv");
    // COL_REQUEST is shared by the voice, dictionary and colour screens, and an OK result from any
    // of them closes this screen too.
    startActivityForResult(myin, R.integer.COL_REQUEST);
  }

  //VoiceDic***********************************************************
  public void VoiceDic(View v) { // [発声辞書]ボタン
    Intent myin = new Intent();
    myin.setClassName(G.pack, G.pack+".VoiceDic");
    startActivityForResult(myin, R.integer.COL_REQUEST);
  }

  //Auto***************************************************************
  public void Auto(View v) { // [自動]ボタン
    Intent myin = new Intent();
    myin.setClassName(G.pack, G.pack+".Auto");
    // Started without a result, so nothing comes back to onActivityResult.
    startActivity(myin);
  }

  //Font***************************************************************
  public void Font(View v) { // [フォント]ボタン
    Intent myin = new Intent();
    myin.setClassName(G.pack, G.pack+".Font");
    startActivityForResult(myin, R.integer.FONT_REQUEST);
  }

  //Col****************************************************************
  public void Col(View v) { // [表示色]ボタン
    Intent myin = new Intent();
    myin.setClassName(G.pack, G.pack+".Col");
    startActivityForResult(myin, R.integer.COL_REQUEST);
  }

  //Vpg****************************************************************
  public void Vpg(View v) { // [発声頁替]チェックボックス
    // Checking the box only shows a hint, and the value is stored when the page is confirmed.
    if(vfpg.isChecked())
      M.mesgDB(this,
      "発声頁替の設定は、右下の\n「発声設定」ボタンから行なってください。");
  }

  //Fft****************************************************************
  public void Fft(View v) { // [周波数解析]ボタン
    Intent myin = new Intent();
    myin.setClassName(G.pack, G.pack+".Fft");
    startActivity(myin);
  }

  //Help***************************************************************
  public void Help(View v) { // [説明]ボタン
    // pn is indexed by prcno, so the split dialog (3) maps to "Div".
    String[] pn= { "Base", "Dsp", "Edit", "Div" };
    Intent myin = new Intent();
    myin.setClassName(G.pack, G.pack+".Help");
    myin.putExtra("HelpName", "Env"+pn[prcno]);
    startActivity(myin);
  }

  //Close**************************************************************
  public void Close(View v) { // [閉じる]ボタン
    // The hint appears only while G.opCnt is below 1, and the screen closes either way without
    // committing.
    if(G.opCnt<1)
      M.Ctoast("設定を有効にする場合は、\n「設定」をﾀｯﾌﾟしてください。");
    finish();
  }

  //OptionsMenu********************************************************
  @Override
  public boolean onCreateOptionsMenu(Menu menu) { // メニューボタン
    // The menu is never shown, and creating it closes the screen.
    finish();
    return true;
  }

  //Sel****************************************************************
  public void Sel(View v) { // [テキスト選択]ボタン
    // mainv is bound only when the add layout is shown, and this button belongs to that layout.
    if(mainv.isChecked()) { // 主画面チェックの場合
      // With false, slot 0 is copied into slot 1, so the current main document also sits in the
      // second slot while the selection targets slot 0.
      transView(false); // 文書情報移行
      G.v=0; // 主画面
    }
    else G.v=1; // 2文書目
    // Tags of the target slot are cleared before the file selector starts, and the chosen file is
    // loaded in onActivityResult.
    Dsp.tagClear(G.v); // 選択タグ削除
    Intent myin=new Intent();
    myin.setClassName(G.pack, G.pack+".Fsel2Pane");
    myin.putExtra("Select", true); // 選択指示
    startActivityForResult(myin, R.integer.FSEL_REQUEST);
  }

  //Elog***************************************************************
  public void Elog(View v) { // [編集履歴]ボタン
    if(mainv.isChecked()) { // 主画面チェックの場合
      transView(false); // 文書情報移行
      G.v=0; // 主画面
    }
    else G.v=1; // 2文書目
    Dsp.tagClear(G.v); // 選択タグ削除
    Intent myin = new Intent();
    // This activity is stored in G.dspac before the log screen starts.
    G.dspac=this; // dspac登録
    myin.setClassName(G.pack, G.pack+".Log");
    startActivityForResult(myin, R.integer.LOG_REQUEST);
  }

  //New****************************************************************
  public void New(View v) { // [新規編集]ボタン
    if(mainv.isChecked()) { // 主画面チェックの場合
      transView(false); // 文書情報移行
      G.v=0; // 主画面
    }
    else G.v=1; // 2文書目
    // When called from Dsp, the screen stored in G.dspac is finished before a new one is started.
    if(calCls.equals("Dsp")) G.dspac.finish(); // 主画面終了
    // A target slot with an empty path takes the other slot's path.
    if(G.path[G.v].length()<1)
      G.path[G.v]=G.path[1-G.v];
    // This second copy runs whatever mainv says, so slot 1 always receives slot 0's state before
    // Dsp is called.
    transView(false); // 文書情報移行
    M.callDsp(1); // Dsp呼び出し
    M.Ctoast("「"+G.fn[M.ti()]+
                        "」\nの編集を始めます。");
    finish();
  }

  //Help2**************************************************************
  public void Help2(View v) { // [説明]ボタン
    Intent myin = new Intent();
    myin.setClassName(G.pack, G.pack+".Help");
    myin.putExtra("HelpName", "EnvDiv");
    startActivity(myin);
  }

  //Close_ADD**********************************************************
  public void Close_ADD(View v) { // [閉じる]ボタン
    // Reverts the G.Dtx=true that baseSetDiv set before showing this layout, and clears the second
    // name.
    G.Dtx=false; // 2文書登録解除
    G.fn[1]="";  // 2文書ファイル名消去
    M.Ctoast("2文書編集を終了しました。");
    finish();
  }

  //OK_RMV*************************************************************
  public void OK_RMV(View v) { // [OK]ボタン
    // One of the two documents must be chosen, otherwise the remove layout stays open.
    if(!brd2[0].isChecked() && !brd2[1].isChecked()){
      M.Ctoast("継続編集文書を\n選択してください。");
      return;
    }
    // Keeping the second document copies slot 1 into slot 0, so the kept document always ends up
    // in slot 0.
    if(!brd2[0].isChecked()) transView(true); // 2文書目移行
    G.fn[1]="";  // 2文書ファイル名消去
    G.Dtx=false; // 2文書登録解除
    M.Ctoast("2文書編集を解除しました。");
    // Only a Dsp caller gets Dsp started with CLEAR_TOP. Without a split, the view index is reset
    // to the main view first.
    if(calCls.equals("Dsp")) {
    C.l(G.Div+"");
      if(!G.Div) { // 画面分割でない場合
        G.v=0; // 主画面
        M.formSet(false); // 画面整形情報設定
      }
      Intent myin = new Intent();
      myin.setClassName(G.pack, G.pack+".Dsp");
      myin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(myin);
    }
    finish();
  }

  //Close_RMV**********************************************************
  public void Close_RMV(View v) { // [閉じる]ボタン
    M.Ctoast("2文書編集終了を中止しました。");
    finish();
  }

   //transView**********************************************************
  void transView(boolean rev) { // 文書情報をmからnへ複写
    // rev false gives n=1, m=0, copying slot 0 into 1, and rev true copies 1 into 0.
    int n=rev? 0: 1, m=1-n;
C.l(n+" ← "+m);
    G.tbf[n]=G.tbf[m];
    G.tsz[n]=G.tsz[m];
    G.rCnt[n]=G.rCnt[m];
    G.path[n]=G.path[m];
    G.fn[n]=G.fn[m];
    G.ttl[n]=G.ttl[m];
    G.ud[n]=G.ud[m];
    G.udEx[n]=G.udEx[m];
    G.cl[n]=G.cl[m];
    G.fsz[n]=G.fsz[m];
    Idx.idxCnt[n]=Idx.idxCnt[m];
    Idx.hdBuf[n]=Idx.hdBuf[m];
    Idx.hdLen[n]=Idx.hdLen[m];
    // Only the first idxCnt rows are copied, 48 values per row. Rows beyond the count in the
    // target keep their old contents.
    if(Idx.idxCnt[n]>0) {
      for(int i=0; i<Idx.idxCnt[n]; i++) {
        for(int j=0; j<48; j++)
          Idx.idxBuf[n][i][j]=Idx.idxBuf[m][i][j];
      }
    }
    // Tags and the rinf entries are copied up to their counts in the same way, three values per
    // rinf entry.
    Dsp.tagCnt[n]=Dsp.tagCnt[m];
    if(Dsp.tagCnt[n]>0) {
      for(int i=0; i<Dsp.tagCnt[n]; i++) {
        Dsp.tagR[n][i]=Dsp.tagR[m][i];
        Dsp.tagP[n][i]=Dsp.tagP[m][i];
        Dsp.tagS[n][i]=Dsp.tagS[m][i];
      }
    }
    Dsp.rinfC[n]=Dsp.rinfC[m];
    if(Dsp.rinfC[n]>0) {
      for(int i=0; i<Dsp.rinfC[n]; i++) {
        Dsp.rinfR[n][i]=Dsp.rinfR[m][i];
        Dsp.rinfV[n][i][0]=Dsp.rinfV[m][i][0];
        Dsp.rinfV[n][i][1]=Dsp.rinfV[m][i][1];
        Dsp.rinfV[n][i][2]=Dsp.rinfV[m][i][2];
      }
    }
  }

  //onActivityResult***************************************************
  @Override
  protected void onActivityResult(int req, int rsl, Intent dat) {
    super.onActivityResult(req, rsl, dat);
    // Shared by the voice, dictionary and colour screens, and an OK from any of them ends this
    // screen with OK.
    if(req==R.integer.COL_REQUEST) { // 色指定終了の場合
      if(rsl==RESULT_OK) {
        setResult(RESULT_OK, new Intent());
        finish();
      }
    }
    else if(req==R.integer.FONT_REQUEST) { // フォント指定終了の場合
      if(rsl==RESULT_OK)
        M.mesgDB(this,
          "フォントを設定しました。\n次回起動時から有効になります。");
      // Result 1 signals a cleared font and gets its own message.
      if(rsl==1)
        M.mesgDB(this,
          "設定したフォントをクリアしました。\n次回起動時から有効になります。\n"+
          "フォントを削除しなければ、設定ボタンで復旧出来ます。");
    }
    else if(req==R.integer.FSEL_REQUEST || req==R.integer.LOG_REQUEST) {
      // A file is loaded only when both the path and the name come back non-empty. It always goes
      // into slot 0, and sync scrolling is turned off first.
      if(rsl==RESULT_OK) {
        // ディレクトリ名を抽出する
        String path = dat.getStringExtra("FilePath");
        // ファイル名を抽出する
        String fn = dat.getStringExtra("FileName0");
        if(path!=null && fn!=null && path.length()>0 && fn.length()>0) {
        C.l(G.v+" "+fn);
          G.Sync=false; // 同期スクロール解除
          Dsp dmy=new Dsp(); // クラスDsp生成
          dmy.newFile(0, path, fn); // 一頁目に読込
        }
      } // テキスト選択ダイアログ終了時の処理
      else if(req==R.integer.FSEL_REQUEST) { // テキスト選択の場合
        G.Dtx=false; // 2文書登録解除
        G.fn[1]="";  // 2文書ファイル名消去
        M.Ctoast("2文書編集を解除しました。");
      }
      // Every FSEL or LOG return, loaded or cancelled, applies the layout update and closes with
      // OK.
      M.formSet(false); // 画面整形情報設定
      setResult(RESULT_OK, new Intent());
      finish();
    }
  }

}
