/*
 * Holds the program's shared state as public static fields of one class that has no methods, so
 * code in the package reads and writes them directly and each value lasts as long as the process.
 * Final constants set capacities, and the fixed-size arrays below are built when the class is
 * first touched. Counters such as Lcnt and Fvcnt start at 0 and sit beside the arrays they count.
 * Nothing here checks bounds or synchronizes access, so callers keep each counter inside its array
 * and order their own reads and writes across threads.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.inputmethod.InputMethodManager;

// Application-wide shared settings, limits and buffers
class G extends Application
{
	/**
	 * Non-final int, long, float, boolean and reference fields start at Java's defaults (0, 0.0f,
	 * false, null) until other code assigns them, so reading EvNm, exed, ime or vbf before that
	 * gives null.
	 */
	public static int Cpcnt;
	public static int Cpcnts;
	/**
	 * Static final ints set from constant expressions are compile-time constants that Java inlines
	 * into the classes that use them, so after changing one, every class that reads it must be
	 * recompiled.
	 */
	public static final int Cpmax = 80;
	public static final int Cpmaxs = 5;
	public static int DicCnt;
	public static final int DicMax = 100;
	public static boolean Div;
	public static boolean Dtx;
	public static int DvPe;
	public static int Ev;
	public static final int EvMax = 6;
	public static String EvNm;
	public static int Fdcnt;
	public static final int Fdmax = 80;
	public static int FsObj;
	public static int FsScp;
	public static int Fscnt;
	public static final int Fsmax = 80;
	public static final int Fvmax = 200;
	public static final int Lmax = 300;
	public static boolean SbBk;
	public static boolean SbTg;
	public static int ShCgCnt;
	public static final int ShCgMax = 3;
	public static int ShPg;
	public static int Shcnt;
	public static final int Shmax = 20;
	public static final int Smax = 3;
	public static boolean Sync;
	public static int VbPg;
	public static boolean Vert;
	public static int Vfct;
	public static boolean Vfex;
	public static int Vffq;
	public static final int Vflm = 50;
	public static int Vfmc;
	public static boolean Vfpg;
	public static boolean Vfpv;
	public static int Vfvl;
	public static boolean Yoko;
	public static int allh;
	public static int aschg;
	public static int aschg_e;
	public static int aschr;
	public static boolean aschr_ck;
	public static int asmin;
	public static boolean asmin_ck;
	public static boolean asmuch;
	public static int asrec;
	public static long astime;
	public static boolean astst;
	public static boolean atCr0;
	public static boolean atCr1;
	public static boolean atSel;
	public static boolean bkMn;
	public static final int bnkLmt = 7;
	public static final int bnkMax = 7;
	public static String bnkPt;
	public static final String btm_inhb = "\u2018\u201c\uff08\u3014\uff3b\uff5b\u3008\u300a\u300c\u300e\u3010";
	public static int call;
	public static int cl_e;
	public static int clbk;
	public static int clcu;
	public static boolean clfix;
	public static int clgd;
	public static int clm;
	public static int clme;
	public static int clsv;
	public static int cltbk;
	public static int cltx;
	public static int clval;
	public static int cpp;
	public static int crCyc;
	public static boolean crLine;
	public static boolean crlf;
	public static int dDay;
	public static long dDayC;
	public static long dDayS;
	public static int dDwl;
	public static int dSec;
	public static String dbPt;
	public static int dbTb;
	public static int dlock;
	public static int dpi;
	public static int dspH;
	public static int dspW;
	/**
	 * A static field keeps the Activity it points to reachable until it is overwritten or set to
	 * null, and the same holds for edac.
	 */
	public static Activity dspac;
	public static boolean dszf;
	public static boolean dthk;
	public static boolean dtkn;
	public static int dtvl;
	public static boolean dtwk;
	public static int dtyf;
	public static boolean eacsf;
	public static boolean eactv;
	public static boolean eadj;
	public static String ebuf;
	public static int ecsp;
	public static int ecurs;
	public static int edSec;
	public static Activity edac;
	public static int edcnt;
	public static Intent edint;
	public static int efsz;
	public static int egdw;
	public static int egrd;
	public static final int elimit = 10;
	public static int elsp;
	public static int encr;
	public static int encw;
	public static boolean epcp;
	public static boolean erev;
	public static int esz;
	public static final int evLmt = 3;
	public static ExEditText exed;
	public static int fenc;
	public static String fnSv;
	public static String fnsv;
	public static String font;
	public static int ftCnt;
	public static final int ftLmt = 5;
	public static String gact;
	public static int grdw;
	public static int grid;
	public static String gsFold;
	public static boolean help;
	public static int hfsz;
	public static int hmg;
	public static int hpSec;
	public static int hpg;
	public static int hsz_e;
	public static InputMethodManager ime;
	public static int imec;
	public static boolean imecvf;
	public static int imes;
	public static int inpCnt;
	public static final int inpMax = 30;
	public static boolean kb;
	public static boolean kbf;
	public static boolean kbhind;
	public static boolean kbrt;
	public static String key;
	public static String keypath;
	public static int lcnt_e;
	public static int lefte;
	public static boolean lfm;
	public static final int limit = 3000;
	public static int ln;
	public static int lne;
	public static int lnval;
	public static int logcnt;
	public static final int logmax = 50;
	public static String mail;
	public static int mnBh;
	public static int mnMg;
	public static boolean mng2p;
	public static int mngAc;
	public static boolean mngMf;
	public static int mrg;
	public static boolean noCpDp;
	public static int opCnt;
	public static int opSec;
	public static String pack;
	public static final String playStore = "https://play.google.com/store/apps/details?id=jp.co.ftm.ved&hl=ja";
	public static boolean prBold;
	public static int prClval;
	public static int prCsp;
	public static boolean prDan;
	public static String prFold;
	public static boolean prGoth;
	public static int prGrdw;
	public static int prGrid;
	public static int prHmg;
	public static int prHps;
	public static int prLnval;
	public static boolean prSht;
	public static int prTyp;
	public static boolean prVed;
	public static int prVmg;
	public static int prVps;
	public static boolean prev;
	public static String ptsv;
	public static boolean rbErs;
	public static boolean rdIn;
	public static final String rot_char = "\u3001\u3002\u300c\u300d-\u300a\u300b\u30fc\u2015\u2010\uff5e\u2225\uff5c\u2026\u2025\uff08\uff09\u3014\u3015\uff3b\uff3d\uff5b\uff5d\u3008\u3009\u300e\u300f\u3010\u3011\uff70()\uff0e";
	public static boolean rotate;
	public static int rsetC;
	public static boolean rsetF;
	public static final int rsetMax = 16;
	public static int rsetS;
	public static boolean rsvf;
	public static boolean ruby;
	public static int rvbk;
	public static boolean s_r;
	public static String sdPath;
	public static String sdUri;
	public static String share;
	/** Address prefix of Share's LAN scan: the scan pings scanPfx + "n.i" for n 0..8. */
	public static String scanPfx;
	public static boolean slep;
	public static final String smbStr = "smb://";
	public static final String sml_char = "\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6";
	public static int sort;
	public static boolean spkChk;
	public static final int spkLmt = 8000;
	public static float spkSpd;
	public static boolean stbd;
	public static int svCnt;
	public static int svSize;
	public static int synbcnt;
	/**
	 * synbs is 900000, the length synbuf gets from its own literal, so changing synbs alone leaves
	 * the buffer at 900000 bytes.
	 */
	public static final int synbs = 900000;
	public static int syncnt;
	public static boolean synhit;
	public static int synjst;
	public static final int synmax = 5;
	public static String syntx;
	public static int synwake;
	public static final int szCall = 1500;
	public static boolean tagon;
	public static boolean tagv;
	public static long time;
	public static int tlbh;
	public static final int tlimit = 180;
	public static final String tmpFld = "/GsTemp";
	public static final String top_inhb = "\u3001\u3002\uff0c\uff0e\uff1f\uff01\u309b\u309c\u30fd\u30fe\u309d\u309e\u3003\u3005\u2015\uff5e\u2026\u2025\u2019\u201d\uff09\u3015\uff3d\uff5d\u3009\u300b\u300d\u300f\u3011";
	public static int tout;
	public static boolean tpf;
	public static int tsz_e;
	public static Typeface typf;
	public static int v;
	public static final char vBarMk = '\uff5c';
	public static StringBuffer vbf;
	public static boolean ved;
	public static String vern;
	public static int vmg;
	public static int vwSec;
	public static long wake;
	public static boolean welDsp;
	public static boolean welflg;
	public static int wkScr;
	public static int wrCnt;
	public static int wsz_e;
	public static int xp;
	public static int xwe;
	public static int yp;
	public static int ywe;

	/**
	 * Two chars, read at indexes 0 and 1.
	 */
	public static final char[] rb = { '\u300a', '\u300b' };
	/**
	 * Four names at indexes 0 to 3; index 4 or higher throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] enc = { "Shift-jis", "UTF-8", "UNICODE", "UnicodeBig" };
	/**
	 * Six entries, valid indexes 0 to 5.
	 */
	public static final String[] sname = { "\u540d\u524d\u6607\u9806", "\u540d\u524d\u964d\u9806",
		"\uff7b\uff72\uff7d\uff9e\u6607\u9806", "\uff7b\uff72\uff7d\uff9e\u964d\u9806",
		"\u65e5\u4ed8\u6607\u9806", "\u65e5\u4ed8\u964d\u9806" };
	/**
	 * (float)1.1 narrows the double literal to the nearest float, the same value as 1.1f; index 0
	 * gives 1.0 and index 3 gives 1.4.
	 */
	public static final float mag[] = { 1.0f, (float)1.1, (float)1.2, (float)1.4 };
	/**
	 * scpDfN, scpDfV0, scpDfV1, scpDfV2 and scpDfT each hold ten entries, so index i is one row
	 * across all five. For example, row 7 is named "0-5-0" and has V0=0, V1=5 and V2=0, and row 9
	 * "5-5-5" has 5 in all three. Adding a row means extending all five arrays.
	 */
	public static final String[] scpDfN =
		{ "\u67f1", "\uff84\u66f8\u304d", "\uff7e\uff98\uff8c", "\u7537", "\u5973", "\u5b50\u4f9b",
		  "0-0-5", "0-5-0", "0-5-5", "5-5-5" };
	public static final int[] scpDfV0 =
		{ 0, 3, 0, 0, 0, 0, 0, 0, 0, 5 };
	public static final int[] scpDfV1 =
		{ 1, 3, 3, 3, 3, 3, 0, 5, 5, 5 };
	public static final int[] scpDfV2 =
		{ 0, 0, 0, 0, 0, 0, 5, 0, 5, 5 };
	/**
	 * Rows 1 and 6 to 9 hold empty strings rather than null, so every row can be read as a String
	 * without a null check.
	 */
	public static final String[] scpDfT =
		{ "\u25cb", "", "\u300c\u300d", "\u7537\u3000\u3000\u300c\u300d",
		  "\u5973\u3000\u3000\u300c\u300d", "\u5b50\u4f9b\u3000\u300c\u300d", "", "", "", "" };
	/**
	 * rN, rNs and rNss have three entries each at matching indexes, and rT below is also sized 3.
	 */
	public static final String[] rN = { "\u30e1\u30a4\u30f3\u30b9\u30c8\u30ec\u30fc\u30b8", "\uff33\uff24\u30ab\u30fc\u30c9",
		"\u5171\u6709\u30d5\u30a9\u30eb\u30c0" };
	public static final String[] rNs = { "\uff92\uff72\uff9d\uff7d\uff84\uff9a\uff70\uff7c\uff9e", "SD\uff76\uff70\uff84\uff9e",
		"\u5171\u6709\uff8c\uff6b\uff99\uff80\uff9e" };
	public static final String[] rNss = { "\u30e1\u30a4\u30f3", "\uff33\uff24", "\u5171\u6709" };
	/**
	 * Six slots, all null until filled.
	 */
	public static String[] fonts = new String[6];
	public static String[] mngPt = new String[2];
	public static int[] mngVp = new int[2];

	/**
	 * The explicit 0 equals the int default, so this only restates the empty starting state of the
	 * L arrays.
	 */
	public static int Lcnt = 0;
	/**
	 * All seven L arrays are parallel, so one entry is the same index in each. Lcnt must stay at
	 * or below Lmax.
	 */
	public static String[] Ldate = new String[Lmax];
	public static String[] Lfn = new String[Lmax];
	public static String[] Lpath = new String[Lmax];
	public static String[] Linf = new String[Lmax];
	public static int[] Lcl = new int[Lmax];
	public static boolean[] Lsave = new boolean[Lmax];
	public static boolean[] Ltpsv = new boolean[Lmax];

	public static int Fvcnt = 0;
	/**
	 * The five Fv arrays are parallel. Fvcnt counts the filled slots from index 0.
	 */
	public static String[] Fvdate = new String[Fvmax];
	public static String[] Fvfn = new String[Fvmax];
	public static String[] Fvpath = new String[Fvmax];
	public static String[] Fvinf = new String[Fvmax];
	public static int[] Fvcl = new int[Fvmax];

	public static int Scnt = 0;
	/**
	 * Cpcnt and Fscnt must stay below these lengths or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String[] Cpdt = new String[Cpmax];
	public static String[] Cplg = new String[Cpmax];
	public static String[] Fsdt = new String[Fsmax];
	public static int[] Fshit = new int[Fsmax];
	public static String[] Fslg = new String[Fsmax];
	/**
	 * Shdt and Shlg share indexes.
	 */
	public static String[] Shdt = new String[Shmax];
	public static String[] Shlg = new String[Shmax];
	/**
	 * Fddt and Fdlg are sized with the literal 80, equal to Fdmax, just as log uses 50 (logmax)
	 * and DicTalk and DicInp use 100 (DicMax). Changing one of those constants does not resize its
	 * arrays.
	 */
	public static String[] Fddt = new String[80];
	public static String[] Fdlg = new String[80];
	/**
	 * The 900,000-byte buffer is allocated when the class initializes, even if it is never used.
	 */
	public static byte[] synbuf = new byte[900000];
	public static int wordcnt = 0;
	public static String[] log = new String[50];
	public static String[] DicTalk = new String[100];
	public static String[] DicInp = new String[100];
	public static String[] rT = new String[3];
	public static boolean free = false;

	/**
	 * lp holds 2 rows of 2,048,000 ints, which is 4,096,000 ints or 16,384,000 bytes. lp_e adds
	 * 512,000 ints (2,048,000 bytes), and with synbuf class initialization allocates 19,332,000
	 * bytes. If an OutOfMemoryError is thrown here, the class is left unusable and later accesses
	 * throw NoClassDefFoundError.
	 */
	public static int[][] lp = new int[2][2048000];
	public static int[] lp_e = new int[512000];
	/**
	 * pb is an empty buffer ready for appends, but the two StringBuffer slots in tbf stay null
	 * until assigned.
	 */
	public static StringBuffer pb = new StringBuffer();
	public static StringBuffer[] tbf = new StringBuffer[2];
	/**
	 * path, fn, ttl, tsz, rCnt, ud and udEx are two-slot arrays, like lp's two rows, so only
	 * indexes 0 and 1 are valid.
	 */
	public static String[] path = new String[2];
	public static String[] fn = new String[2];
	public static String[] ttl = new String[2];
	public static int[] tsz = new int[2];
	public static int[] rCnt = new int[2];
	public static boolean[] ud = new boolean[2];
	public static boolean[] udEx = new boolean[2];
	/**
	 * Starts as an empty string rather than null, so String methods can be called on it before
	 * anything assigns it.
	 */
	public static String zipMsg = "";

	/**
	 * rsetN, rsetV and rsetT are sized by rsetMax, 16 rows. Each rsetV row holds three ints, as
	 * many as there are scpDfV arrays, and the ten scpDf rows fit within the 16.
	 */
	public static String[] rsetN = new String[ rsetMax ];
	public static int[][] rsetV = new int[ rsetMax ][ 3 ];
	public static String[] rsetT = new String[ rsetMax ];

	/**
	 * Like the arrays from path onward, these are two-slot arrays valid at indexes 0 and 1. The
	 * float slots in xw and yw start at 0.0f.
	 */
	public static int fsz[] = new int[2];
	public static int hsz[] = new int[2];
	public static int[] wsz = new int[2];
	public static int[] lcnt = new int[2];
	public static int[] cl = new int[2];
	public static int[] lnv = new int[2];
	public static int[] clmv = new int[2];
	public static float[] xw = new float[2];
	public static float[] yw = new float[2];
	public static int[] left = new int[2];
	public static int[] tpt = new int[2];
}
