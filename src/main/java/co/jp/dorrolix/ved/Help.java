/*
 * Shows the help pages bundled as HTML assets in a WebView and keeps a 1-based page number in sync
 * with whichever asset page is loaded. onCreate picks the first page from intent extras, and after
 * each asset page loads, urlPage updates the header. The font size lives in G.hfsz and is clamped
 * between minsz and maxsz; the buttons and a two-finger pinch change it. Time spent in the help
 * screen is added to G.hpSec on exit. Static helpers read the same assets as plain text with the
 * tags stripped, and allHelp joins every page into a new StringBuffer passed to M.tbf.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class Help extends Activity{
	/**
	 * Base URL of the app's asset folder; page files are looked up under it.
	 */
	static final String fold="file:///android_asset/";

	final static int maxsz=24,minsz=12,defsz=17,pgmax=39;
	/**
	 * cNames and hTitles are parallel arrays of 39 entries each: index p is page p+1, and
	 * cNames[p] lowercased plus ".htm" is that page's asset file.
	 */
	static final String cNames[]={"All","M","Begin","Dsp","Edit","Save","Fsel","Log",
	                              "Newf","Cap","Jmp","Row","Auto","Send","Prt","Tag","Idx","Syn",
	                              "SynEnv","Note","TxDb","Date","Fsel2Pane","Fsear","EnvBase","EnvDsp",
	                              "EnvEdit","EnvDiv","Evsel","Font","Bunko","Voice",
	                              "VoiceDic","Spk","Share","Kb","Inf","Faq","Helps"},
	
	hTitles[]={"全機能一覧","概 要","操作入門","ビュー画面","編集画面","文書保存","文書選択","閲覧・編集履歴",
		   "新規文書","コピー・貼付け","検索・置換","行書式","自動保存","文書送信","印刷ﾌｧｲﾙ","付 箋","構成索引","類語一覧",
		   "類語一覧設定","手 帖","文書ﾃﾞｰﾀﾍﾞｰｽ","日付入力","ﾌｧｲﾙ管理","ﾌｧｲﾙ検索","基本設定",
		   "ビュー設定","編集設定","分割･2文書","環境選択","書体(ﾌｫﾝﾄ)","青空書庫","音声入力",
		   "音声入力辞書","音声読上","共有ﾌｫﾙﾀﾞ","外付ｷｰﾎﾞｰﾄﾞ","更新情報","FAQよくある質問","ﾍﾙﾌﾟ目次"};
	/**
	 * Static, so the current page survives between launches; valid range is 1 to hTitles.length.
	 */
	static int page;
	/**
	 * Finger distance at the last pinch step, used as the baseline for the next step.
	 */
	int fsdis;
	TextView pgv;
	Button botn;
	TextView title;
	
    WebView web=null;
    static WebSettings webset;
    Activity ac;
    boolean multi;
    
    @Override  public void onCreate(Bundle savedInstanceState){
    	if(!G.stbd)  getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        pgv=(TextView)findViewById(R.id.Page);
        botn=(Button)findViewById(R.id.Botn);
        title=(TextView)findViewById(R.id.Title);

        web=(WebView) findViewById(R.id.webview);

    	web.clearCache(true);
        web.setBackgroundColor(0xffebf3ee);
    	webset=web.getSettings();
        // A stored size outside 12..24 falls back to 17.
        if(G.hfsz<minsz || maxsz<G.hfsz) G.hfsz=defsz;
		webset.setDefaultFontSize(G.hfsz);       

        Intent i=getIntent();
        String cn=i.getStringExtra("ClassName");
        // Without a usable ClassName, the page comes from HelpName; an unmatched name leaves page
        // 1.
        if(cn==null || cn.length()<=5){
        	String hn=i.getStringExtra("HelpName");
        	page=1;
            for(int p=0;p<hTitles.length;p++){
            	if(hn.equals(cNames[p])){ page=p+1; break; }
            }            		
        }	else {
            // The simple class name of the caller selects its page; when the caller is Help
            // itself, the HelpPage extra is used, defaulting to 1.
            String clName=cn.substring(cn.lastIndexOf('.')+1);
            if(!clName.equals("Help")){
            	page=1;
                for(int p=0;p<hTitles.length;p++){
                	if(clName.equals(cNames[p])){ page=p+1; break; }
                }	 	
            } else {
	            page=i.getIntExtra("HelpPage",1);
             }  	
        }
    	setPage();
        hptime=System.currentTimeMillis();
        ac=this;
		web.setWebViewClient(new WebViewClient() {
			// http/https links never load here. Play Store links open through ACTION_VIEW, and all
			// other web links go to the G.pack + ".Web" activity with the URL extra.
			@Override public boolean shouldOverrideUrlLoading(WebView view,String url){
                C.l(url);
				if((url.startsWith("http:")||url.startsWith("https:"))){							
					web.stopLoading();  Intent actH=null;
					if(url.indexOf("play.google")<0){
						actH=new Intent();
						actH.setClassName(G.pack,G.pack+".Web");
						actH.putExtra("URL",url);
					}	else {
					    actH=new Intent(Intent.ACTION_VIEW,Uri.parse(url));								
					}
					startActivity(actH);
					return true;
				}
				return super.shouldOverrideUrlLoading(view,url);
			}
			@Override public void onPageFinished(WebView view,String url){
                setProgressBarIndeterminateVisibility(false);
               	// Only asset pages update the page number and header.
               	if(url.startsWith("http:")||url.startsWith("https:")) return;
               	urlPage(url); 
               	// On the first load with G.welflg set, a one-time guide starts: after wait[0] ms
               	// the contents page opens, then after wait[1] ms a message dialog appears. guidf
               	// makes Back close the screen.
               	if(G.welflg){ G.welflg=false;  guidf=true;
               		new Handler().postDelayed(delayFunc,wait[0]); }
			}});
   }

    static boolean guidf=false;
    static int wait[]={3000,2500,2000};
    private final Runnable delayFunc = new Runnable() {
		@Override public void run() {
			Menu(null);
	        new Handler().postDelayed(delayFunc2,wait[1]);
		}};
	private final Runnable delayFunc2 = new Runnable() { @Override public void run(){ 
		M.mesgDB(ac,
			"これは操作説明(ﾍﾙﾌﾟ)です。操作説明は各画面に在る「ﾍﾙﾌﾟ」ﾎﾞﾀﾝから表示出来ます。\n\n"
           +"「構成索引」を始め、書体(ﾌｫﾝﾄ)など長文執筆の支援機能が在ります。快適な執筆環境実現の為、是非、お読みください。\n\n"
           +"表示されているのはﾍﾙﾌﾟの目次です。\n「戻る」ﾎﾞﾀﾝで最初の起動画面が出ます。");}};
           
	void setPage(){ String pu=fold+cNames[page-1].toLowerCase()+".htm";
        C.l(page+" "+pu);
		web.loadUrl(pu);
	}
	/**
	 * Takes the text between the last '/' and the last '.', so ".../m.htm#botn" yields "m" and
	 * sets page 2. An unmatched name leaves page and header unchanged.
	 */
	void urlPage(String url){		
		int p1=url.lastIndexOf("/"),p2=url.lastIndexOf("."); 
		String cn=url.substring(p1+1,p2);
		for(int p=0;p<cNames.length;p++){
			if(cn.equals(cNames[p].toLowerCase())){ page=p+1; pgtlDsp(); break; }
		}
	}
	void pgtlDsp(){
        String mts[]={"全機能一覧","下部ﾎﾞﾀﾝ説明"};
	    pgv.setText("操作説明 "+page+" /"+(hTitles.length));
        title.setText(" "+hTitles[page-1]);
        // Page 1 labels the button for the bottom-button explanation; every other page labels it
        // for the full function list, matching what Botn loads.
        int pn=(page>1)?0:1;
        botn.setText(mts[pn]);		
	}
	
    public void LARGE(View v){
        // Steps by one; at the bound it returns without touching the WebView.
        if(G.hfsz<maxsz) G.hfsz++; else return;
		webset.setDefaultFontSize(G.hfsz);       
	}
    public void LITTLE(View v){
        if(G.hfsz>minsz) G.hfsz--; else return;
		webset.setDefaultFontSize(G.hfsz);       
	}
	public void GoBack(View v){ web.goBack(); }
	public void GoForw(View v){ web.goForward(); }
	/**
	 * Wraps around: Down from page 1 goes to 39, and Up from 39 goes to 1.
	 */
	public void Down(View v){ page--; if(page<1) page=hTitles.length;  setPage(); }
	public void Up(View v){ page++; if(page>hTitles.length) page=1; setPage(); web.clearCache(true); }
	public void Menu(View v){ web.loadUrl(fold+"helps.htm"); }
	public void Close(View v){ opSecSave(); finish(); }
	@Override public void onBackPressed(){
		// During the guide, Back closes at once. Otherwise it walks back through WebView history
		// and records the time only when it leaves.
		if(guidf){ Close(null); return; }
		if(web.canGoBack()) web.goBack(); else { opSecSave(); super.onBackPressed(); }
	}
	void opSecSave(){
		// Adds whole elapsed seconds since hptime, e.g. 95,400 ms adds 95. It also ends the guide
		// state.
		G.hpSec+=(int)((System.currentTimeMillis()-hptime)/1000);
		G.welflg=false; guidf=false;
	}
	static long hptime;
	public void Botn(View v){ if(page>1) web.loadUrl(fold+"all.htm"); else { web.loadUrl(fold+"m"+".htm"); 
		String hn="botn"; web.loadUrl(fold+"m"+".htm"+"#"+hn); }
	}

    @Override public boolean dispatchTouchEvent(MotionEvent me){
		// Pinch zoom: a second finger down records the start distance, and each later 50 px change
		// in distance steps the font by one.
		int x[]=new int[2], y[]=new int[2], mts=me.getAction()&MotionEvent.ACTION_MASK;
		switch(mts){
		case MotionEvent.ACTION_POINTER_DOWN: {
			for(int i=0;i<2;i++){ x[i]=(int)me.getX(i); y[i]=(int)me.getY(i); }
			int dx=x[0]-x[1], dy=y[0]-y[1]; fsdis=(int)Math.sqrt(dx*dx+dy*dy); multi=true;
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if(!multi) break;
			int pc=me.getPointerCount();
			if(pc==2){
				for(int i=0;i<pc;i++){ x[i]=(int)me.getX(i); y[i]=(int)me.getY(i); }
				// Example: a baseline of 200 and a current distance of 260 give sa=60, so the size
				// goes up by one and 260 becomes the new baseline. At a size bound the baseline is
				// kept.
				int dx=x[0]-x[1], dy=y[0]-y[1]; int fsdis0=(int)Math.sqrt(dx*dx+dy*dy),sa=fsdis0-fsdis;
				if(Math.abs(sa)>=50){ boolean f=false;
					if(sa>0 && (G.hfsz<maxsz)){ G.hfsz++; f=true; }
					if(sa<0 && (G.hfsz>minsz)){ G.hfsz--; f=true; }
					if(f){ fsdis=fsdis0; webset.setDefaultFontSize(G.hfsz); }
				}
			}
			break;
		case MotionEvent.ACTION_UP: multi=false;
		default:
		}
        // Events are always passed on, so the WebView still scrolls and handles taps.
        return super.dispatchTouchEvent(me);
    }
    /**
     * Keeps the current M.tbf() buffer, its G.fn name and G.cl[G.v] in Dsp's hbuf fields before
     * replacing them. It then sets the length, cursor, name and G.help flag for the combined text.
     */
    public static void allHelp(Resources res){
    	G.v=0;
    	String mesg="これは全ヘルプの一括表示です。全機能の把握にご活用ください。\n"
    			   +"元のヘルプはHTML文書で、各頁がハイパーリンクされていますので、ご使用中の各場面で随時ご参照ください。\n"
    			   +"この表示は「戻る」ボタンで終了じます。画面左右（上下）のタッチでページ替えします。"
    			   +"縦（横）方向のドラックでスクロールします。ピンチイン/アウト（2本指ﾂﾏﾐ）で文字サイズを変更出来ます。", ps=null;
    	for(int p=1;p<=hTitles.length;p++){
    		ps="\n\n・・・"+p+"『"+hTitles[p-1]+"』・・・\n\n";
    		// ps is assigned the page text only after the header has been appended, so each page
    		// follows its own header.
    		mesg+=ps+(ps=getHelp(p,res));
    	}
    	mesg+="\n\n『全ヘルプ一括表示』終了";
    	Dsp.htbuf=M.tbf();
	    Dsp.hfn=G.fn[M.ti()];
	    Dsp.hcl=G.cl[G.v];
    	M.tbf(new StringBuffer(mesg));
    	hanKReplace();
    	G.tsz[M.ti()]=M.tbf().length();
    	G.cl[G.v]=0;
    	if(G.Div && !G.Dtx) G.cl[1-G.v]=0;
    	G.fn[M.ti()]="全ヘルプ一括表示";
    	G.help=true;
    	hptime=System.currentTimeMillis();
		M.Ctoast("ﾍﾙﾌﾟ一括表示を始めます。");
    }
    /**
     * Returns null when cName matches no entry.
     */
    public static String getHelpStr(String cName,Resources res){
    	String s=null;
        for(int p=0;p<cNames.length;p++){
        	if(cName.equals(cNames[p])){ s=getHelp(p+1,res); break; }
        }
    	return s;
    }

	public static String getHelp(int rc, Resources r){
	    String mesg="";
	      AssetManager am=r.getAssets();
	      String fn=cNames[rc-1].toLowerCase()+".htm";
	      try{
	        InputStream is=am.open(fn);
	        // Reads the whole asset in one call sized by available() and decodes it with the
	        // platform default charset. On IOException the text stays empty.
	        byte tmp[]=new byte[is.available()];
	        is.read(tmp);
	        mesg=new String(tmp);
	        is.close(); } catch(IOException e) { }	    			    			
	          // CRLFs are removed before <br> becomes CRLF, so only <br> produces line breaks.
	          // Example: "<p>A<br>B</p>\r\n" becomes "A\r\nB".
	          mesg=mesg.replaceAll("\r\n","");
	          mesg=mesg.replaceAll("<br>","\r\n");
	          mesg=mesg.replaceAll("<.+?>","");
	    	 return mesg;
    }

    // 半角カナを全角に置換（濁点・半濁点付きは1文字に合成）
    static void hanKReplace(){
    	// hk[q] maps to zk[q] for marks and kana that take no voicing mark.
    	String hk="ｰ[]ｱｲｳｴｵﾅﾆﾇﾈﾉﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜｦﾝｧｨｩｪｫｯｬｭｮ",
    		   zk="ー［］アイウエオナニヌネノマミムメモヤユヨラリルレロワヲンァィゥェォッャュョ";
	      int fs,cc;
	             for(fs=0,cc=0;cc<M.tbf().length();cc++){
		            char c=M.tbf().charAt(cc);
		            // p indexes the 20 kana that can take a voicing mark, and fs is how many
		            // characters get replaced. Example: "ｶﾞ" gives p=0 and then ガ with fs=2, so
		            // two characters shrink to one. The semi-voiced mark applies only at indices
		            // 15–19.
		            int p="ｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾊﾋﾌﾍﾎ".indexOf(c),g=0,q; fs=1;
		            if(p>-1){
	      	           char d=M.tbf().charAt(cc+1);
	      	           if(d=='ﾞ') g=("ガギグゲゴザジズゼゾダヂヅデドバビブベボ").charAt(p);
	      	           else if(d=='ﾟ' && 15<=p && p<=19) g=("パピプペポ").charAt(p-15);
	      	           if(g>0) fs=2; else g=("カキクケコサシスセソタチツテトハヒフヘホ").charAt(p);
		            }	else if((q=hk.indexOf(c))>-1) g=zk.charAt(q);
		            if(g>0) M.tbf().replace(cc,cc+fs,String.valueOf((char)g));
	             }
    }
}
