/*
 * Loads and stores the app's settings as static fields of G through Android SharedPreferences.
 * GlobalsAllInit and GlobalsAllSave both take a number fn. A negative fn uses the default
 * preferences file and covers the full set (paths, counters, history lists, dictionary pairs and
 * more), followed by a shared editor subset. Zero or more selects a private file named "VED"+fn
 * and covers only that subset. getEv reads the subset after first assigning built-in defaults,
 * putEv writes it with matching keys, and revCol derives an inverted background colour that is
 * recomputed on each load rather than stored.
 */
package co.jp.dorrolix.ved;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * As an Application subclass it can call getSharedPreferences, the default preferences and string
 * resources directly; the methods keep no state of their own and only read and write fields of G.
 */
public class Globals extends Application {

    /**
     * Restores what GlobalsAllSave wrote for the same fn, so every key read here must match the
     * key written there. For fn < 0 the full set is read and then getEv reads the subset from the
     * same file, so "Ev" is read twice and gives the same value both times. For fn >= 0 only getEv
     * runs, against "VED"+fn, and every field outside the subset keeps its current value.
     */
    public void GlobalsAllInit(int fn) {
        int sv;
        if (fn < 0) {
            // 外部変数でセーブしたものをリストアする、フルリストア
            SharedPreferences p =
                    PreferenceManager.getDefaultSharedPreferences(this);

            // A missing key yields the second argument, so on a first launch these counters and
            // times come back as 0.
            G.Ev       = p.getInt("Ev", 0);
            G.dSec     = p.getInt("dSec", 0);
            G.dDwl     = p.getInt("dDwl", 0);
            G.dDay     = p.getInt("dDay", 0);
            G.dDayS    = p.getLong("dDayS", 0);
            G.dDayC    = p.getLong("dDayC", 0);

            // 現在のフォントは後で決める。
            for (sv = 0; sv < 6; sv++) {
                G.fonts[sv] = p.getString("fonts"+sv, "");
            }

            G.vern    	= p.getString("vern", "");
            G.time    	= p.getLong("time", 0);

            // The external storage root with a trailing slash is the fallback for both paths;
            // keypath and gsFold are always built from it and are never stored, so they follow the
            // storage root on every full restore.
            File sdxx = Environment.getExternalStorageDirectory();
            String sd = sdxx.toString()+"/";
            C.l(sd);

            G.path[0]    = sd;
            G.path[1]    = sd;
            G.keypath    = sd+"jp/co/ftm/";
            G.gsFold     = sd+getString(R.string.foldName);
            C.l(G.gsFold);

            // A path that was saved earlier replaces the storage-root fallback set just above.
            G.path[0]    = p.getString("path0", G.path[0]);
            G.path[1]    = p.getString("path1", G.path[1]);
            G.share    	= p.getString("share", "");
            G.scanPfx    	= p.getString("scanPfx", "192.168.");
            G.bnkPt    	= p.getString("bnkPt", "");
            G.dbPt    	= p.getString("dbPt", "");
            G.dbTb    	= p.getInt("dbTb", 0);

            G.mngPt[0]	= p.getString("mngPt0", "");
            G.mngPt[1]	= p.getString("mngPt1", "");
            G.mngVp[0]	= p.getInt("mngVp0", 0);
            G.mngVp[1]	= p.getInt("mngVp1", 0);
            G.mng2p		= p.getBoolean("mng2p", true);
            G.mngAc		= p.getInt("mngAc", 0);
            G.mngMf   	= p.getBoolean("mngMf", true);

            G.fn[0]		= p.getString("fn0", "");
            G.fn[1]		= p.getString("fn1", "");
            G.gact   	= p.getString("gact", "");

            // These two fall back to null rather than "", so a value that was never saved stays
            // null after a restore.
            G.sdUri		= p.getString("sdUri",null);
            G.sdPath		= p.getString("sdPath",null);

            G.spkChk    	= p.getBoolean("spkChk",false);
            G.spkSpd     = p.getFloat("spkSpd",1.0F);

            G.svCnt      = p.getInt("svCnt",0);
            G.opCnt      = p.getInt("opCnt",0);
            G.hpSec		= p.getInt("hpSec",0);
            G.edSec		= p.getInt("edSec",0);
            G.vwSec		= p.getInt("vwSec",0);
            G.opSec		= p.getInt("opSec",0);
            // svSize is not persisted; every full restore starts it at 0.
            G.svSize     = 0;
            // ftCnt falls back to -2 when absent, unlike the neighbouring counters, which fall
            // back to 0.
            G.ftCnt      = p.getInt("ftCnt",-2);
            G.wrCnt      = p.getInt("wrCnt",0);
            C.l(""+G.wrCnt);

            // Each history list is stored as a count plus one key per entry with the index
            // appended; with Lcnt 3 the keys are Ldate0..Ldate2, Lfn0..Lfn2 and so on. The loop
            // writes into G's arrays without a bound check, so each array must have at least as
            // many slots as the saved count. With no saved count the list is empty.
            G.Lcnt       = p.getInt("Lcnt",0);
            for (sv = 0; sv < G.Lcnt; sv++) {
                G.Ldate[sv] = p.getString("Ldate"+sv,"");
                // An entry whose file-name key is missing shows the text "空です。" instead of an
                // empty name.
                G.Lfn[sv]   = p.getString("Lfn"+sv,"空です。");
                G.Lpath[sv] = p.getString("Lpath"+sv,"");
                G.Linf[sv]  = p.getString("Linf"+sv,"");
                G.Lcl[sv]   = p.getInt("Lcl"+sv,0);
                // Lsave is never stored, so every restored entry starts with it false.
                G.Lsave[sv] = false;
            }
            // Same count-plus-indexed-keys layout as above, matched by the loop in GlobalsAllSave
            // that writes Fvcnt and its entries.
            G.Fvcnt       = p.getInt("Fvcnt",0);
            for (sv = 0; sv < G.Fvcnt; sv++) {
                G.Fvdate[sv] = p.getString("Fvdate"+sv,"");
                G.Fvfn[sv]   = p.getString("Fvfn"+sv,"空です。");
                G.Fvpath[sv] = p.getString("Fvpath"+sv,"");
                G.Fvinf[sv]  = p.getString("Fvinf"+sv,"");
                G.Fvcl[sv]   = p.getInt("Fvcl"+sv,0);
            }

            G.Cpcnt       = p.getInt("Cpcnt",0);
            for (sv = 0; sv < G.Cpcnt; sv++) {
                G.Cpdt[sv] = p.getString("Cpdt"+sv,"");
                G.Cplg[sv]   = p.getString("Cplg"+sv,"");
            }
            // Each Fs entry pairs two strings with an int hit count stored under its own indexed
            // key.
            G.Fscnt       = p.getInt("Fscnt",0);
            for (sv = 0; sv < G.Fscnt; sv++) {
                G.Fsdt[sv] = p.getString("Fsdt"+sv,"");
                G.Fshit[sv] = p.getInt("Fshit"+sv,0);
                G.Fslg[sv] = p.getString("Fslg"+sv,"");
            }
            G.FsScp      = p.getInt("FsScp",2);
            G.FsObj      = p.getInt("FsObj",0);
            G.Shcnt       = p.getInt("Shcnt",0);
            for (sv = 0; sv < G.Shcnt; sv++) {
                G.Shdt[sv] = p.getString("Shdt"+sv,"");
                G.Shlg[sv]   = p.getString("Shlg"+sv,"");
            }
            G.Fdcnt       = p.getInt("Fdcnt",0);
            for (sv = 0; sv < G.Fdcnt; sv++) {
                G.Fddt[sv] = p.getString("Fddt"+sv,"");
                G.Fdlg[sv] = p.getString("Fdlg"+sv,"");
            }

            // Several of these fallbacks are non-zero (300, 30, 3, 10) and several flags default
            // to true, so a fresh install does not start from zero values.
            G.aschr     = p.getInt("aschr",300);
            G.asmin     = p.getInt("asmin",30);
            G.aschr_ck  = p.getBoolean("aschr_ck", true);
            G.asmin_ck  = p.getBoolean("asmin_ck", true);
            G.asmuch    = p.getBoolean("asmuch", true);
            G.asrec     = p.getInt("asrec",3);
            G.astst     = p.getBoolean("astst", true);
            // The buffer is stored as plain text and rebuilt as a new StringBuffer here, so a
            // reference to the previous buffer held elsewhere will not see the restored text.
            G.vbf 	= new StringBuffer(p.getString("vbf",""));
            G.atSel    = p.getBoolean("atSel", false);
            G.atCr0    = p.getBoolean("atCr0", false);
            G.atCr1    = p.getBoolean("atCr1", false);
            G.crlf     = p.getBoolean("crlf", false);
            G.tout     = p.getInt("tout",10);

            // Dictionary pairs use the same count-plus-indexed-keys scheme, with a DicTalk and a
            // DicInp key per entry.
            G.DicCnt = p.getInt("DicCnt",0);
            for (sv = 0; sv < G.DicCnt; sv++) {
                G.DicTalk[sv] = p.getString("DicTalk"+sv,"");
                G.DicInp[sv] = p.getString("DicInp"+sv,"");
            }

            // Runs last, so the editor subset is read from the same default file after the fields
            // used only by full restores.
            getEv(p);
        } else {
            // A per-number file holds only the keys that putEv writes, so this branch changes
            // nothing that the full branch restores above.
            SharedPreferences p =
                    getSharedPreferences("VED"+fn, MODE_PRIVATE);
            getEv(p);
        }
    }

    /**
     * Works in two passes. First most fields below are set to built-in defaults. Then each one is
     * replaced by its stored value, using its freshly reset value as the fallback, so a key
     * missing from p yields the built-in default and not what the field held before the call.
     * Several fields are only reset and never read back (counters, titles, the rotate flag, and
     * others), so every call returns them to these values.
     */
    private void getEv(SharedPreferences p) {
        int sv;
        // すべての　Ｅｖ　変数の初期化
        G.fnSv      = "";         // 現在保存するファイル名

        G.font      = "";      // フォントの種類
        G.mail      = "";      // 送信データ
        G.slep      = false;   // FALSE OUT WAIT
        G.bkMn      = false;   // BACK KEYで　MENUを出す
        G.stbd      = false;   // BACK KEYで SPEAKERを止める
        G.crLine 	= false;	// ファイル保存で改行制御
        G.crCyc		= 2;		// 改行制御のCYCLE
        G.noCpDp	   = false;	// 高速コピー時に画面遷移なし

        G.mnMg = 0; //メニュー時の掛算数字
        G.dlock		= 0;	// DOPライセンス
        G.wkScr		= 0;	// work画面の場所

        G.Dtx = false;		// DopTeXtConversion
        G.Div = false;		// Divide window

        G.Sync = false;		// Sync FRAME window
        G.SbTg = false;		// SyncBar不表示
        G.DvPe = 50;		// 縦横割合

        G.v = 0;

        // Both slots of these two-element arrays get the same defaults.
        for (sv = 0; sv< 2; sv++) {
            G.tsz[sv]    = 0;	    // timer SIZE
            G.wsz[sv]    = 500;	    // ＶＥＤの文法解析用の　ＳＩＺＥ
            G.ttl[sv]    = "";  	    // ＴＩＴＬＥ
            G.ud[sv] = false;
            G.udEx[sv] = false;
        }

        G.cl[0]       = 0; // 1:色、0:白黒、2:白緑、-1:色なしだが下線つき
        G.cl[1]       = 0; // MANAGER MODE

        for (sv = 0; sv < 2; sv++) {
            // The default size for both slots is computed by M.cnvSpToPx(20) each time getEv runs;
            // stored fsz0 and fsz1 values replace it further down.
            G.fsz[sv]    = M.cnvSpToPx(20);
            C.l(sv+" "+ G.fsz[sv]);
        }
        // hfsz is copied before fsz0 is read from storage, so its default is the computed size,
        // not the stored one; a stored hfsz then overrides it.
        G.hfsz	 = G.fsz[0];
        G.vmg     = 30;
        G.hmg     = 80;
        G.grdw    = 60;
        G.clfix   = false;
        G.clval 	= 20;
        G.lnval 	= 20;
        G.grid    = 3;
        G.ruby	 = true;		// ルビを使う
        G.rbErs	 = false;		// ルビ削除

        G.lfm		= true;
        G.prev		= false;
        G.SbBk		= false;
        G.VbPg		= 1;
        G.ShPg       = 0;       // 発表機能

        G.Vfpg	= false;
        // Both defaults come from constants in Fft.
        G.Vfvl	= Fft.volInit;
        G.Vffq	= Fft.frqInit;
        G.Vfmc	= 0;
        G.Vfpv	= false;
        G.synwake=0;
        G.encr	= 0;
        G.encw	= 0;
        G.sort	= 5;		// リスト選択時のソート(ＯＰなし = 0x4000)
        // Colour defaults are 32-bit ARGB ints with alpha 0xFF, meaning fully opaque.
        G.cltx 	= 0xFF305030;	// 文字色
        G.clbk 	= 0xFFF0FFE0;
        G.clgd 	= 0xFF70A0A0;
        G.clcu	= 0xFF904040;	// カーソルのライン色
        G.cltbk	= 0xFFFFFFA0;	// 格好つけ背景
        G.efsz	= 47;		// 編集フォント
        G.wsz_e	= 500;		// ＶＥＤの文法解析(ＴＥＸＴ用)
        G.ecsp	= 30;		// ＶＥＤ文字間隔(％)
        G.elsp	= 60;		// ＶＥＤ行間隔(％)
        G.egdw	= 60;		// ＶＥＤ桁横幅(％)
        G.esz	= 5;		// ＶＥＤ パラグラフの幅
        G.ved	= true;		// ＶＥＤ編集用
        G.egrd	= 1;		// ＶＥＤ文法解析行表示
        G.rdIn	= false;	// ＶＥＤで文法不一致強調
        G.kb		= true;		// ＶＥＤの　ＧＲＩＤ、リンクを取り消すか
        G.eadj	= true;		// ＶＥＤの置換時自動調整
        G.kbrt	= true;		// ＶＥＤの　ＫＢ右側
        G.erev	= true;		// ＶＥＤが縦

        G.prVed   = true;	    // 印刷 ＶＥＤ or Normal
        G.prSht   = true;	    // 版印刷 Normal or speech
        G.prDan   = false;	    // 段印刷 有効
        G.prClval = 20;	// 行数
        G.prLnval = 20;	// 一段あたりの行数
        G.prCsp   = 25;	// 文字間隔
        G.prVmg   = 10;	// 上下のMARGIN
        G.prHmg   = 10;	// 左右のMARGIN
        G.prVps	 = 0;	// 上下の位置の補正
        G.prHps	 = 0;	// 左右の位置の補正
        G.prGrdw  = 50;	// フォント外の幅%
        G.prGrid  = 3;	    // レイアウトの種類
        G.prTyp   = 0;	    // 字体
        G.prGoth  = false;	    // ゴチック
        G.prBold  = false;	    // ボールド
        G.prFold  = "";

        G.dtvl    = 15;
        G.dtwk    = true;	    // 学校デルタ、ＧＥＮＥ
        G.dtkn    = false;	    // 学校デルタ、きんだらで合成
        G.dthk    = false;	    // 学校デルタ、歴史かな漢字混じり
        G.dtyf    = 0;   	// 学校デルタ、芯

        G.hpg     = 1;   	// 現在のhelp page
        G.synhit  = false;   	// 同期シンクＦＲＡＭＥ、自動スクロール
        G.synjst  = 0;   	// 同期シンクＦＲＡＭＥ、強制ＪＵＳＴ
        G.tagon   = true;	// 文書タグのON
        G.tagv    = true;	// 文書タグの表示

        G.call    = 0;		// COCO発信

        // ＤＯＰで同期スクロールするときに、ＴＩＴＬＥが表示されるかされないか
        G.dszf    = false;
        G.rsvf    = false;

        G.mrg     = 12;
        G.help	 = false;

        G.ptsv = "";
        G.fnsv = "";
        G.s_r	  = false;		 // 変換のダイアログ

        G.edcnt		= 0;		 // ＤＯＰ内操作カウンタ
        G.Cpcnts		= 0;         // 高速コピーの行数カウンタ
        G.syncnt		= 0;		 // ＳＹＮＣ中の操作カウンタ
        G.ShCgCnt = 0;       // 発表機能のScreenのCount

        G.syntx       = "";        // 検索文字列８文字分

        G.rotate      = false;        // 画面回転中フラグ

        //初回起動？
        G.welflg     = false; //false(ウェルカム)

        // Preferencesの代入
        G.Ev     = p.getInt("Ev", G.Ev);
        // EvNm, like Ev just before it, is not reset in the first pass, so when its key is absent
        // the value already in G.EvNm is kept.
        G.EvNm   = p.getString("EvNm", G.EvNm);
        G.font   = p.getString("font", G.font);
        G.mail   = p.getString("mail", G.mail);
        G.slep   = p.getBoolean("slep", G.slep);
        G.bkMn   = p.getBoolean("bkMn", G.bkMn);
        G.stbd   = p.getBoolean("stbd", G.stbd);
        G.crLine  = p.getBoolean("crLine", G.crLine);
        G.crCyc   = p.getInt("crCyc", G.crCyc);
        G.noCpDp  = p.getBoolean("noCpDp", G.noCpDp);

        G.mnMg  = p.getInt("mnMg",G.mnMg);
        G.dlock  = p.getInt("dlock",G.dlock);
        G.wkScr  = p.getInt("wkScr",G.wkScr);

        G.Div  = p.getBoolean("Div",G.Div);
        G.Dtx    = p.getBoolean("Dtx",G.Dtx);
        G.Sync   = p.getBoolean("Sync",G.Sync);
        G.SbTg   = p.getBoolean("SbTg",G.SbTg);
        G.DvPe   = p.getInt("DvPe",G.DvPe);

        G.cl[0]	 = p.getInt("cl0", G.cl[0]);
        G.cl[1]	 = p.getInt("cl1", G.cl[1]);

        G.fsz[0]   = p.getInt("fsz0", G.fsz[0]);
        G.fsz[1]   = p.getInt("fsz1", G.fsz[1]);
        G.hfsz  	= p.getInt("hfsz", G.hfsz);
        G.hmg   	= p.getInt("hmg", G.hmg);
        G.vmg   	= p.getInt("vmg", G.vmg);
        G.clfix   	= p.getBoolean("clfix", G.clfix);
        G.clval     = p.getInt("clval", G.clval);
        G.lnval     = p.getInt("lnval", G.lnval);
        // getInt throws ClassCastException when the key holds a value of another type; catching it
        // here sets grid to 3 instead of aborting the rest of the load.
        try {
            G.grid  = p.getInt("grid", G.grid);
        } catch (Exception e) {
            G.grid  = 3;
        }
        G.grdw  	= p.getInt("grdw", G.grdw);
        G.ruby   	= p.getBoolean("ruby", G.ruby);
        G.rbErs  	= p.getBoolean("rbErs", G.rbErs);

        G.lfm   	= p.getBoolean("lfm", G.lfm);
        G.prev  	= p.getBoolean("prev", G.prev);
        G.SbBk  	= p.getBoolean("SbBk", G.SbBk);
        G.VbPg 	= p.getInt("VbPg", G.VbPg);
        G.ShPg 	= p.getInt("ShPg", G.ShPg);

        G.Vfpg   = p.getBoolean("Vfpg", G.Vfpg);
        G.Vfvl   = p.getInt("Vfvl", G.Vfvl);
        G.Vffq   = p.getInt("Vffq", G.Vffq);
        G.Vfmc   = p.getInt("Vfmc", G.Vfmc);
        G.Vfpv   = p.getBoolean("Vfpv", G.Vfpv);
        G.synwake= p.getInt("synwake", G.synwake);
        // encr and encw are stored under the keys "fenc" and "fenw", not under their field names,
        // and putEv uses the same keys.
        G.encr   = p.getInt("fenc", G.encr);
        G.encw   = p.getInt("fenw", G.encw);
        G.sort   = p.getInt("sort", G.sort);

        G.efsz   = p.getInt("efsz", G.efsz);
        G.elsp   = p.getInt("elsp", G.elsp);
        G.egdw   = p.getInt("egdw", G.egdw);
        G.ecsp   = p.getInt("ecsp", G.ecsp);
        G.esz    = p.getInt("esz", G.esz);

        G.ved    = p.getBoolean("ved", G.ved);

        // Same guard as for grid; the catch sets 3, whereas a simply missing key leaves the
        // default of 1 set in the first pass.
        try {
            G.egrd	= p.getInt("egrd", G.egrd);
        } catch (Exception e) {
            G.egrd = 3;
        }
        G.rdIn	= p.getBoolean("rdIn", G.rdIn);
        G.kb     = p.getBoolean("kb", G.kb);
        G.eadj   = p.getBoolean("eadj", G.eadj);
        G.kbrt   = p.getBoolean("kbrt", G.kbrt);
        G.erev   = p.getBoolean("erev", G.erev);

        G.cltx   = p.getInt("cltx", G.cltx);
        G.clbk   = p.getInt("clbk", G.clbk);
        // rvbk is derived from the background colour as soon as that is read and is never saved,
        // so right after a load it always matches clbk; after a later change to clbk it matches
        // only if revCol is run again.
        G.rvbk   = revCol(G.clbk);
        G.clgd   = p.getInt("clgd", G.clgd);
        G.clcu   = p.getInt("clcu", G.clcu);
        G.cltbk  = p.getInt("cltbk", G.cltbk);

        G.prVed     = p.getBoolean("prVed", G.prVed);
        G.prSht     = p.getBoolean("prSht", G.prSht);
        G.prDan     = p.getBoolean("prDan", G.prDan);
        G.prClval   = p.getInt("prClval", G.prClval);
        G.prLnval   = p.getInt("prLnval", G.prLnval);
        G.prCsp     = p.getInt("prCsp", G.prCsp);
        G.prVmg     = p.getInt("prVmg", G.prVmg);
        G.prHmg     = p.getInt("prHmg", G.prHmg);
        G.prVps  	= p.getInt("prVps", G.prVps);
        G.prHps  	= p.getInt("prHps", G.prHps);
        G.prGrdw    = p.getInt("prGrdw", G.prGrdw);
        G.prGrid    = p.getInt("prGrid", G.prGrid);
        G.prTyp     = p.getInt("prTyp", G.prTyp);
        G.prGoth    = p.getBoolean("prGoth", G.prGoth);
        G.prBold    = p.getBoolean("prBold", G.prBold);
        G.prFold  = p.getString("prFold", G.prFold);

        G.dtvl  	= p.getInt("dtvl", G.dtvl);
        G.dtwk  	= p.getBoolean("dtwk", G.dtwk);
        G.dtkn  	= p.getBoolean("dtkn", G.dtkn);
        G.dthk  	= p.getBoolean("dthk", G.dthk);
        G.dtyf		= p.getInt("dtyf", G.dtyf);

        G.synhit 	= p.getBoolean("synhit", G.synhit);
        G.synjst 	= p.getInt("synjst", G.synjst);
        G.tagon  	= p.getBoolean("tagon", G.tagon);
        G.tagv   	= p.getBoolean("tagv", G.tagv);

        // These three have literal fallbacks and are not reset in the first pass.
        G.rsetF   	= p.getBoolean("rsetF", false);
        G.rsetC   	= p.getInt("rsetC", 0);
        G.rsetS   	= p.getInt("rsetS", 0);

        // A positive rsetC means a saved table exists, and each entry is read from storage.
        // Indexes covered by the default arrays fall back to their default entry; higher indexes
        // fall back to "" and 0. Example: rsetC 5 with three defaults gives defaults for entries
        // 0–2 and ""/0 for entries 3–4 when their keys are missing.
        if (G.rsetC > 0) {
            for (int nc = 0; nc < G.rsetC; nc++) {
                // Only scpDfN's length is checked, so scpDfV0, scpDfV1, scpDfV2 and scpDfT must be
                // at least as long, and rsetN, rsetV and rsetT must have room for rsetC entries.
                if (nc < G.scpDfN.length) {
                    G.rsetN[nc] = p.getString("rsetN"+nc, G.scpDfN[nc]);
                    G.rsetV[nc][0] = p.getInt("rsetV0"+nc, G.scpDfV0[nc]);
                    G.rsetV[nc][1] = p.getInt("rsetV1"+nc, G.scpDfV1[nc]);
                    G.rsetV[nc][2] = p.getInt("rsetV2"+nc, G.scpDfV2[nc]);
                    G.rsetT[nc]	= p.getString("rsetT"+nc, G.scpDfT[nc]);
                } else {
                    G.rsetN[nc] = p.getString("rsetN"+nc, "");
                    G.rsetV[nc][0] = p.getInt("rsetV0"+nc, 0);
                    G.rsetV[nc][1] = p.getInt("rsetV1"+nc, 0);
                    G.rsetV[nc][2] = p.getInt("rsetV2"+nc, 0);
                    G.rsetT[nc]	= p.getString("rsetT"+nc, "");
                }
            }
        } else {
            // With no saved count (0 or negative), the table is filled straight from the default
            // arrays and rsetC becomes their length; with four defaults, rsetC becomes 4, and
            // putEv saves all four on the next save.
            G.rsetC = G.scpDfN.length;
            for (int nc = 0; nc < G.rsetC; nc++) {
                G.rsetN[nc] = G.scpDfN[nc];
                G.rsetV[nc][0] = G.scpDfV0[nc];
                G.rsetV[nc][1] = G.scpDfV1[nc];
                G.rsetV[nc][2] = G.scpDfV2[nc];
                G.rsetT[nc] = G.scpDfT[nc];
            }
        }
    }

    /**
     * Returns the RGB complement of x with opaque alpha: each 8-bit channel c becomes 0xFF - c.
     * Example: 0xFFF0FFE0 masks to 0xF0FFE0, splits into 0xF0, 0xFF and 0xE0, inverts to 0x0F,
     * 0x00 and 0x1F, and returns 0xFF0F001F.
     */
    public static int revCol(int x) {
        int a = 0, b = 0, c = 0;

        // Only the low 24 bits are kept, so the input's alpha has no effect on the result.
        x = x & 0xFFFFFF;
        a = x & 0x0FF0000;
        a = a >> 16;
        b = x & 0x000FF00;
        b = b >> 8;
        c = x & 0x00000FF;

        a = 0xFF - a;
        b = 0xFF - b;
        c = 0xFF - c;

        a = a << 16;
        b = b << 8;

        // OR-ing in 0xFF000000 sets full alpha; as a Java int the result is negative, which is the
        // usual form of an opaque colour int.
        x = a | b | c | 0xFF000000;
        return x;
    }

    /**
     * Writes what GlobalsAllInit reads for the same fn through one editor and one commit at the
     * end, so all of a call's values are stored in a single write. A negative fn writes the full
     * set plus the putEv subset to the default file; otherwise only the subset goes to "VED"+fn.
     * commit() writes synchronously on the calling thread, and its boolean result is not checked.
     */
    public void GlobalsAllSave(int fn) {
        int sv = 0;

        if (fn < 0) {
            // 外部変数でセーブする、フルセーブ
            SharedPreferences p =
                    PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor ed2 = p.edit();

            ed2.putInt("Ev", G.Ev);

            ed2.putInt("dSec", G.dSec);
            ed2.putInt("dDwl", G.dDwl);
            ed2.putInt("dDay", G.dDay);
            ed2.putLong("dDayS", G.dDayS);
            ed2.putLong("dDayC", G.dDayC);

            // Six slots, matching the restore loop.
            for (sv = 0; sv < 6; sv++) {
                ed2.putString("fonts"+sv, G.fonts[sv]);
            }

            ed2.putString("vern", G.vern);
            ed2.putLong("time", G.time);

            // keypath and gsFold are not written, because the restore rebuilds them from the
            // storage root.
            ed2.putString("path0", G.path[0]);
            ed2.putString("path1", G.path[1]);

            ed2.putString("share", G.share);
            ed2.putString("scanPfx", G.scanPfx);
            ed2.putString("bnkPt", G.bnkPt);
            ed2.putString("dbPt", G.dbPt);
            ed2.putInt("dbTb", G.dbTb);

            ed2.putString("mngPt0", G.mngPt[0]);
            ed2.putString("mngPt1", G.mngPt[1]);
            ed2.putInt("mngVp0", G.mngVp[0]);
            ed2.putInt("mngVp1", G.mngVp[1]);
            ed2.putBoolean("mng2p", G.mng2p);
            ed2.putInt("mngAc", G.mngAc);
            ed2.putBoolean("mngMf", G.mngMf);

            ed2.putString("fn0", G.fn[0]);
            ed2.putString("fn1", G.fn[1]);
            ed2.putString("gact", G.gact);

            ed2.putString("sdUri",G.sdUri);
            ed2.putString("sdUri",G.sdUri);
            ed2.putString("sdPath",G.sdPath);
            ed2.putBoolean("spkChk",G.spkChk);
            ed2.putFloat("spkSpd",G.spkSpd);

            ed2.putInt("svCnt",G.svCnt);
            ed2.putInt("opCnt",G.opCnt);
            ed2.putInt("hpSec",G.hpSec);
            ed2.putInt("edSec",G.edSec);
            ed2.putInt("vwSec",G.vwSec);
            ed2.putInt("opSec",G.opSec);
            ed2.putInt("ftCnt",G.ftCnt);
            ed2.putInt("wrCnt",G.wrCnt);

            // Only the first count entries are written. Keys left over from an earlier, longer
            // list stay in the file, but the restore loop stops at the count, so they are ignored.
            ed2.putInt("Lcnt",G.Lcnt);
            for (sv = 0; sv < G.Lcnt; sv++) {
                ed2.putString("Ldate"+sv, G.Ldate[sv]);
                ed2.putString("Lfn"+sv,   G.Lfn[sv]);
                ed2.putString("Lpath"+sv, G.Lpath[sv]);
                ed2.putString("Linf"+sv,  G.Linf[sv]);
                ed2.putInt("Lcl"+sv,  G.Lcl[sv]);
            }
            ed2.putInt("Fvcnt",G.Fvcnt);
            for (sv = 0; sv < G.Fvcnt; sv++) {
                ed2.putString("Fvdate"+sv, G.Fvdate[sv]);
                ed2.putString("Fvfn"+sv,   G.Fvfn[sv]);
                ed2.putString("Fvpath"+sv, G.Fvpath[sv]);
                ed2.putString("Fvinf"+sv,  G.Fvinf[sv]);
                ed2.putInt("Fvcl"+sv,  G.Fvcl[sv]);
            }
            ed2.putInt("Cpcnt",G.Cpcnt);
            for (sv = 0; sv < G.Cpcnt; sv++) {
                ed2.putString("Cpdt"+sv, G.Cpdt[sv]);
                ed2.putString("Cplg"+sv, G.Cplg[sv]);
            }
            ed2.putInt("Fscnt",G.Fscnt);
            for (sv = 0; sv < G.Fscnt; sv++) {
                ed2.putString("Fsdt"+sv, G.Fsdt[sv]);
                ed2.putInt("Fshit"+sv, G.Fshit[sv]);
                ed2.putString("Fslg"+sv, G.Fslg[sv]);
            }
            ed2.putInt("FsScp",G.FsScp);
            ed2.putInt("FsObj",G.FsObj);
            ed2.putInt("Shcnt",G.Shcnt);
            for (sv = 0; sv < G.Shcnt; sv++) {
                ed2.putString("Shdt"+sv, G.Shdt[sv]);
                ed2.putString("Shlg"+sv, G.Shlg[sv]);
            }

            ed2.putInt("Fdcnt",G.Fdcnt);
            for (sv = 0; sv < G.Fdcnt; sv++) {
                ed2.putString("Fddt"+sv, G.Fddt[sv]);
                ed2.putString("Fdlg"+sv, G.Fdlg[sv]);
            }

            ed2.putInt("aschr",G.aschr);
            ed2.putInt("asmin",G.asmin);
            ed2.putBoolean("aschr_ck", G.aschr_ck);
            ed2.putBoolean("asmin_ck", G.asmin_ck);
            ed2.putBoolean("asmuch", G.asmuch );
            ed2.putInt("asrec",G.asrec);
            ed2.putBoolean("astst", G.astst );
            // The buffer is saved as its current text; the restore builds a new StringBuffer from
            // it.
            ed2.putString("vbf", new String(G.vbf));
            ed2.putBoolean("atSel", G.atSel);
            ed2.putBoolean("atCr0", G.atCr0);
            ed2.putBoolean("atCr1", G.atCr1);
            ed2.putBoolean("crlf", G.crlf);
            ed2.putInt("tout",G.tout);

            ed2.putInt("DicCnt",G.DicCnt);
            for (sv = 0; sv < G.DicCnt; sv++) {
                ed2.putString("DicTalk"+sv, G.DicTalk[sv]);
                ed2.putString("DicInp"+sv,  G.DicInp[sv]);
            }

            // putEv adds its keys to this same editor, so the single commit below stores both
            // parts together.
            putEv(ed2);
            ed2.commit();
        } else {
            SharedPreferences p =
                    getSharedPreferences("VED"+fn, MODE_PRIVATE);
            SharedPreferences.Editor ed2 = p.edit();
            putEv(ed2);
            ed2.commit();
        }
    }

    /**
     * Writes the subset that getEv reads, key for key. rvbk is left out because getEv recomputes
     * it from clbk, and fields that getEv only resets are not written at all.
     */
    private void putEv(SharedPreferences.Editor ed2) {
        // Preferencesの保存

        ed2.putInt("Ev", G.Ev);
        ed2.putString("EvNm", G.EvNm);
        ed2.putString("font", G.font);
        ed2.putString("mail", G.mail);
        ed2.putBoolean("slep", G.slep);
        ed2.putBoolean("bkMn", G.bkMn);
        ed2.putBoolean("stbd", G.stbd);
        ed2.putBoolean("crLine", G.crLine);
        ed2.putInt("crCyc", G.crCyc);
        ed2.putBoolean("noCpDp", G.noCpDp);

        ed2.putInt("mnMg", G.mnMg);
        ed2.putInt("dlock", G.dlock);
        ed2.putInt("wkScr", G.wkScr);

        ed2.putBoolean("Div", G.Div);
        ed2.putBoolean("Dtx", G.Dtx);
        ed2.putBoolean("Sync", G.Sync);
        ed2.putBoolean("SbTg", G.SbTg);
        ed2.putInt("DvPe", G.DvPe);

        ed2.putInt("cl0", G.cl[0]);
        ed2.putInt("cl1", G.cl[1]);

        ed2.putInt("fsz0", G.fsz[0]);
        ed2.putInt("fsz1", G.fsz[1]);
        ed2.putInt("hfsz", G.hfsz);
        ed2.putInt("hmg", G.hmg);
        ed2.putInt("vmg", G.vmg);
        ed2.putBoolean("clfix", G.clfix );
        ed2.putInt("clval", G.clval );
        ed2.putInt("lnval", G.lnval );
        ed2.putInt("grid", G.grid );
        ed2.putInt("grdw",G.grdw );
        ed2.putBoolean("ruby",G.ruby );
        ed2.putBoolean("rbErs",G.rbErs );
        ed2.putBoolean("lfm",G.lfm );
        ed2.putBoolean("prev",G.prev );
        ed2.putBoolean("SbBk",G.SbBk );
        ed2.putInt("VbPg",G.VbPg);
        ed2.putInt("ShPg",G.ShPg);

        ed2.putBoolean("Vfpg",G.Vfpg);
        ed2.putInt("Vfvl",G.Vfvl);
        ed2.putInt("Vffq",G.Vffq);
        ed2.putInt("Vfmc",G.Vfmc);
        ed2.putBoolean("Vfpv",G.Vfpv);
        ed2.putInt("synwake",G.synwake);
        ed2.putInt("fenc",G.encr);
        ed2.putInt("fenw",G.encw);
        ed2.putInt("sort",G.sort);

        ed2.putInt("efsz",G.efsz );
        ed2.putInt("ecsp",G.ecsp );
        ed2.putInt("elsp",G.elsp );
        ed2.putInt("egdw",G.egdw );
        ed2.putInt("esz",G.esz );
        ed2.putBoolean("ved",G.ved );
        ed2.putInt("egrd",G.egrd );
        ed2.putBoolean("rdIn", G.rdIn );
        ed2.putBoolean("kb",G.kb );
        ed2.putBoolean("eadj",G.eadj );
        ed2.putBoolean("kbrt",G.kbrt );
        ed2.putBoolean("erev",G.erev );
        ed2.putInt("cltx",G.cltx );
        ed2.putInt("clbk",G.clbk );
        ed2.putInt("clgd",G.clgd );
        ed2.putInt("clcu",G.clcu );
        ed2.putInt("cltbk",G.cltbk );

        ed2.putBoolean("prVed",G.prVed );
        ed2.putBoolean("prSht",G.prSht );
        ed2.putBoolean("prDan",G.prDan );
        ed2.putInt("prClval",G.prClval );
        ed2.putInt("prLnval",G.prLnval );
        ed2.putInt("prCsp",G.prCsp );
        ed2.putInt("prVmg",G.prVmg );
        ed2.putInt("prHmg",G.prHmg );
        ed2.putInt("prVps",G.prVps );
        ed2.putInt("prHps",G.prHps );
        ed2.putInt("prGrdw",G.prGrdw );
        ed2.putInt("prGrid",G.prGrid );
        ed2.putInt("prTyp",G.prTyp );
        ed2.putBoolean("prGoth",G.prGoth );
        ed2.putBoolean("prBold",G.prBold );
        ed2.putString("prFold",G.prFold);

        ed2.putInt("dtvl",G.dtvl );
        ed2.putBoolean("dtwk", G.dtwk );
        ed2.putBoolean("dtkn", G.dtkn );
        ed2.putBoolean("dthk", G.dthk );
        ed2.putInt("dtyf", G.dtyf );

        ed2.putBoolean("synhit", G.synhit );
        ed2.putInt("synjst", G.synjst );

        ed2.putBoolean("tagon", G.tagon );
        ed2.putBoolean("tagv", G.tagv );

        ed2.putBoolean("rsetF",	G.rsetF );
        ed2.putInt("rsetS",	G.rsetS );
        ed2.putInt("rsetC",	G.rsetC );

        // With rsetC 0 or below no entries are written, and on the next load getEv rebuilds the
        // table from the default arrays.
        if (G.rsetC > 0) {
            for (int nc = 0; nc < G.rsetC; nc++) {
                ed2.putString("rsetN"+nc, G.rsetN[nc]);
                ed2.putInt("rsetV0"+nc, G.rsetV[nc][0]);
                ed2.putInt("rsetV1"+nc, G.rsetV[nc][1]);
                ed2.putInt("rsetV2"+nc, G.rsetV[nc][2]);
                ed2.putString("rsetT"+nc, G.rsetT[nc]);
            }
        }
    }
}
