/*
 * Lets the user browse external storage and pick a file path, then returns that path to the
 * calling activity. onCreate splits the incoming "Path" extra into a folder, kept in the static
 * path, and a file name, shown in inputView. file_list then reads that folder, sorts it with
 * folders first and fills the Ladpt adapter with AppData rows. Tapping a folder row descends into
 * it, and UP climbs back toward topFld, each re-running file_list; tapping a file row copies its
 * name into inputView. OK returns path plus the typed name as "FilePath" with RESULT_OK, while
 * Close and Back return the current folder under "key.StringData" with RESULT_CANCELED.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TxDbFsel extends Activity{
	static final int FMAX=5000; 																/* 5000		閲覧するファイル数 */
	static String path;
	/**
	 * Shared listing of the current folder, replaced by each file_list call; it is null when the
	 * folder cannot be listed, which is why the click listeners wrap access in try/catch.
	 */
	static File[] flist = new File[FMAX];
	static final String topFld=Environment.getExternalStorageDirectory().toString(); 			/* 一番上のフォルダーアドレス */
	ListView listView;				/* リストビュー */
	FrameLayout sortFl;
	EditText inputView;
	Button btok,btup; 				/* OKボタンと上のフォルダーボタン */
	private static TextView infoView,  cnt;
	private static TextView sort;
	String fileName; 				/* アイテムのファイル名 */
	int Gsort=0; 					/* 一覧の順序 0:名前昇順,1,名前降順,2,長さ昇順,3,長さ降順,4,日付昇順,5日付降順 */
	Ladpt adapter=null; 			/* アダプタ */
	Drawable bkcolor;
	int topcolor;
	int selpos; 					/* 選択した行番号 */
	/**
	 * Parallel to flist after sorting: index[k] is the position row k had in the raw listFiles
	 * order, and chked is addressed through it.
	 */
	int[] index=new int[FMAX]; 		/* 並べ替え前の位置 */
	boolean[] chked=new boolean[FMAX]; 	/* チェックボックスチェック */
	boolean[] titled=new boolean[FMAX];		/* タイトル表示設定 */
	boolean multi;
	int CUPX;
	/**
	 * Because folders are sorted ahead of files, fdcnt is also the row index of the first file,
	 * which dispatchTouchEvent jumps to.
	 */
	int fdcnt; 						/* フォルダー数を数える */
	int flcnt; 						/* ファイル数を数える */
	int pathmax=27;
	float fileNameSize;				/* ファイルネーム文字サイズ初期値 */
	float fileInfoSize;				/* ファイルインフォ文字サイズ初期値 */
	float fileTitleSize;			/* ファイルタイトル文字サイズ初期値 */
	int grayout=0xffbbbba0;			/* グレーアウトの文字色 */
	static boolean noSmb;
	static boolean nockbox; 				/* チェックボックス表示フラグ */
	static boolean allCkDsp; 				/* All-checkの表示 */
	static boolean allCkOn; 				/* All-checkの状態 */
	static boolean allCkExe; 				/* All-checkの動作許可 */
	static final String tmpFld="/GsTemp"; 		/* テンポラリーフォルダー名 */
	private static Activity activity;
/*****************************************************************************************************************************************/
	/* Gsortに従うAppDataの比較（フォルダーはファイルより前） */
	Comparator<AppData> itemComparator=new Comparator<AppData>(){
		@Override
		public int compare(AppData a,AppData b){
			int r=0;
			switch(Gsort){
				case 0:{
					// In ascending name order, folders get a five-space prefix; a space sorts
					// below letters and digits, so every folder precedes every file.
					String pa=a.getFinf().indexOf('B')<0 ? "     " : "";
					String pb=b.getFinf().indexOf('B')<0 ? "     " : "";
					r=(pa+a.getFname()).compareTo(pb+b.getFname());
					break;}
				case 1:{
					// In descending order the prefix goes on files instead, so files become the
					// smaller keys and again land after folders.
					String pa=a.getFinf().indexOf('B')>-1 ? "     " : "";
					String pb=b.getFinf().indexOf('B')>-1 ? "     " : "";
					r=(pb+b.getFname()).compareTo(pa+a.getFname());
					break;}
				case 2: case 3:{
					int la,lb=-1;
					// The size is the text before 'B' with commas removed, so "1,234B ..." parses
					// as 1234. A folder gets -1 ascending or Integer.MAX_VALUE descending, so it
					// sorts first either way.
					if(a.getFinf().indexOf('B')>-1){la=Integer.parseInt(a.getFinf().split("B")[0].replace(",",""));}
					else if(Gsort==2){la=-1;}
					else{la=Integer.MAX_VALUE;}
					if(b.getFinf().indexOf('B')>-1){lb=Integer.parseInt(b.getFinf().split("B")[0].replace(",",""));}
					else if(Gsort!=2){lb=Integer.MAX_VALUE;}
					r=(Gsort==2) ? Integer.signum(la-lb) : Integer.signum(lb-la);
					break;}
				case 4: case 5:{
					String da,db;
					// Splitting on "B" plus two spaces leaves one leading space before the
					// yy-MM-dd hh:mm part of a file row.
					if(a.getFinf().indexOf('B')>-1){da=a.getFinf().split("B  ")[1];}
					else if(Gsort==4){da="    "+a.getFinf();}
					else{da=a.getFinf();}
					if(b.getFinf().indexOf('B')>-1){db=b.getFinf().split("B  ")[1];}
					else if(Gsort==4){db="    "+b.getFinf();}
					else{db=b.getFinf();}
					r=(Gsort==4) ? da.compareTo(db) : db.compareTo(da);
					break;}
				}
			return r;
			}
		};
/*****************************************************************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The window flag is set before setContentView so the layout is sized for fullscreen from
		// the start.
		if(!G.stbd){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.txdbfsel);
		listView=(ListView)findViewById(R.id.listV);
		inputView=(EditText)findViewById(R.id.Inp);
		btok=(Button)findViewById(R.id.OK);
		btup=(Button)findViewById(R.id.UP);
		infoView=(TextView)findViewById(R.id.Inf);
		cnt=(TextView)findViewById(R.id.Cnt);
		bkcolor=getResources().getDrawable(R.drawable.backgradient);
		topcolor=getResources().getColor(R.color.top);
		activity=this;
		CUPX=0; 

// Inflates one row layout only to read its default text sizes; the row itself is not attached to
// the screen.
LinearLayout fp=(LinearLayout)getLayoutInflater().inflate(R.layout.fitem, null);
TextView v=(TextView)fp.findViewById(R.id.Fname);
fileNameSize=v.getTextSize();
v=(TextView)fp.findViewById(R.id.Finf);
fileInfoSize=v.getTextSize();
v=(TextView)fp.findViewById(R.id.Fttl);
fileTitleSize=v.getTextSize();
/*****************************************************************************************************************************************/
		Intent data=getIntent(); 							/* メイン画面パス */
		path=data.getStringExtra("Path");
		inputView.setText(Sub.getFn(path));					/* ファイルネームをinputViewにセット */
		path=Sub.getPt(path);
C.l("path："+path);
		// permitAll lets the folder listing below do disk access on the UI thread without
		// StrictMode penalties.
		if(android.os.Build.VERSION.SDK_INT>=11){
			StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			}
		File fl=new File(path);
		// A missing start folder falls back to topFld, so file_list always begins from a folder
		// that exists.
		if(!fl.exists()){
			M.mesgDB(activity,"パスが存在しません。\nルートパスに設定します。");
			path=topFld;
			}
		allCkDsp=false; 												/* All-checkの表示 */
		allCkExe=false;
		allCkOn=false;
		selpos=-1;
		file_list();								/* ファイル一覧表示 */
/*****************************************************************************************************************************************/
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  	/* リストのアイテム一回クリック */
			public void onItemClick(AdapterView<?> list,View view,int position,long id){
				C.l(""+position);
				// An out-of-range position or a null flist ends the click silently instead of
				// crashing.
				try{fileName=flist[position].getName();}catch(Exception e){return;}
				C.l(position+" "+fileName);
				selpos=position;
				if(flist[position].isFile()){
					inputView.setText(Sub.getFn(fileName));
C.l(path+"  "+fileName);
					// Redraws the rows so getView moves the highlight to the newly set selpos.
					adapter.notifyDataSetChanged();
					for(int k=0;k<adapter.getCount();k++){
						if(chked[index[k]]){
							}
						}
					} 
				else{ 															/* 選ばれたものはフォルダー */
					File sd=new File(path+"/"+fileName);
					// A null listFiles means the folder cannot be read, so path is only extended
					// when the descent can succeed.
					if(sd.listFiles()!=null){
						path=path+"/"+fileName;
						file_list();}
					else{M.Ctoast("このフォルダは\nアクセス出来ません。");}
					}
				}
			});
/*------------------------------------------------------------------------------------------------------------------------------*/
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> list,View view,final int position,long id){
				boolean isFile;
				try{isFile=flist[position].isFile();}catch(Exception e){return false;}
				if(isFile){
					flist[position].getName();
					}
				else{M.Ctoast("これはフォルダです。\nプレビューはファイル\nを選択してください。");}
				// Returning true consumes the long press, so no single-click handling follows it.
				return true;
				}
			});
		listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout(){
				// Fast scroll is offered only for long lists. For example, with 10 rows visible it
				// turns on once the list holds more than 50 items.
				int visibleCount=listView.getLastVisiblePosition()-listView.getFirstVisiblePosition();
				if(visibleCount>0){
					boolean enabled=(listView.getCount()>(visibleCount*5)) ? true : false;
					if(android.os.Build.VERSION.SDK_INT>=19){
						listView.setFastScrollAlwaysVisible(enabled);
						}
					else{
						listView.setFastScrollEnabled(enabled);
						}
					}
				}
			});
		}
/*******************************************************************************/
	@Override
	protected void onDestroy(){
		// Static views are cleared only when this instance still owns them, so a newer instance
		// that already replaced them is not affected.
		if(activity==this){activity=null;infoView=null;cnt=null;sort=null;}
		super.onDestroy();
		}
/*******************************************************************************/
	public boolean dispatchTouchEvent(MotionEvent e){
		if((e.getAction() & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN){
			Rect v=new Rect();
			infoView.getGlobalVisibleRect(v);
			// A touch-down on the path line toggles the list between the top and the first file
			// row; the event still continues to normal dispatch.
			if(v.contains((int)e.getX(),(int)e.getY())){
				if(listView.getFirstVisiblePosition()==0){listView.setSelection(fdcnt);}
				else{listView.setSelection(0);}
				}
			}
		return super.dispatchTouchEvent(e);
		}
/*******************************************************************************/
	public void OK(View v){ 				/* OK BUTTON click */
		String pa=path+"/"+inputView.getText().toString();
C.l(""+pa);
		Intent intnt=new Intent();
		intnt.putExtra("FilePath",pa);
		setResult(RESULT_OK,intnt);
		finish();
		}
/*****************************************************************************************************************************************/
	public void UP(View v){
		// Browsing never climbs above the external storage root.
		if(path.equals(topFld)){return;}
C.l(""+path);
		int i=path.lastIndexOf('/');
		// A trailing slash is dropped first. For example, "/a/b/" becomes "/a/b", and then "/a".
		if(i>0&&i==path.length()-1){
			path=path.substring(0,i);
			i=path.lastIndexOf('/');}
C.l(i+" "+path);
		// A slash at index 0 or none at all stops here, so the path is never cut to the root "/"
		// or to an empty string.
		if(i<=0){return;}
		path=path.substring(0,i); 
		file_list(); 
		listView.setSelection(selpos);
		}
/*****************************************************************************************************************************************/
	public void Close(View v){
		// When the sortFl overlay is open, Close only dismisses it; only a second Close leaves the
		// activity.
		if(sortFl!=null){sortFl.removeAllViews();sortFl=null;}
		else{
			Intent intnt=new Intent();
			Bundle bundle=new Bundle();
			bundle.putString("key.StringData",path);
			intnt.putExtras(bundle);
			setResult(RESULT_CANCELED,intnt);
			finish();
			}
		}
/*****************************************************************************************************************************************/
	@Override
	public boolean dispatchKeyEvent(KeyEvent e){
		if(e.getAction()==KeyEvent.ACTION_DOWN){
			switch(e.getKeyCode()){
				// Back is handled on key-down and routed to Close, so it follows the same
				// overlay-then-cancel rule.
				case KeyEvent.KEYCODE_BACK:
					Close(null);
					return true;
					}
			}
		return super.dispatchKeyEvent(e);
		}
/*****************************************************************************************************************************************/
	boolean file_list(){
		noSmb=true;
		allCkDsp=false; 													/* All-checkの表示 */
		boolean no_chk=false;
		File dir;
		// If constructing the File fails, the path is reduced once via Sub.getPt and retried.
		try{dir=new File(path);
C.l(path+"\n"+dir);
			}
		catch(Exception e){ 
			path=Sub.getPt(path);
			dir=new File(path);
			}
		flist=null;
		flist=dir.listFiles();
		// An unreadable folder returns false, leaves flist null and keeps the previous adapter on
		// screen.
		if(flist==null){
C.l(""+dir);
			return false;}
		// This local cnt shadows the static TextView, which is why the end of the method names it
		// as TxDbFsel.cnt.
		int cnt=flist.length;
		// Only the first FMAX entries are sorted and shown, because index, chked and titled hold
		// only FMAX slots.
		if(cnt>=FMAX) cnt=FMAX;
		for(int k=0;k<cnt;k++) index[k]=k;
		// Bubble sort by the Gsort key. Each swap also swaps index, so every row keeps a link to
		// its raw listing position.
		for(int i=0;i<cnt-1;i++){
			for(int j=cnt-1;j>i;j--){
				boolean  bl=false;
				switch(Gsort){
					case 0: case 1:
						int s=flist[j].getName().compareTo(flist[j-1].getName());
						if(Gsort==0){if(s<0){bl=true;}}
						else{if(s>0){bl=true;}}
						break;
					case 2: case 3: 
						long l=flist[j].length();
						long l1=flist[j-1].length();
						if(Gsort==2){if(l<l1){bl=true;}}
						else{if(l>l1){bl=true;}}
						break;
					case 4: case 5: 
						l=flist[j].lastModified();
						l1=flist[j-1].lastModified();
						if(Gsort==4){if(l<l1){bl=true;}}
						else{if(l>l1){bl=true;}}
						break;
					}
				if(bl){
					File t=flist[j];
					flist[j]=flist[j-1];
					flist[j-1]=t;
					int ti=index[j];
					index[j]=index[j-1];
					index[j-1]=ti;
					}
				}
			}
		// A second bubble pass only moves a folder ahead of an adjacent file. It keeps the order
		// from the first pass within folders and within files.
		for(int i=0;i<cnt-1;i++){
			for(int j=cnt-1;j>i;j--){
				if(!flist[j].isFile()&&flist[j-1].isFile()){
					File t=flist[j];
					flist[j]=flist[j-1];
					flist[j-1]=t;
					int ti=index[j];
					index[j]=index[j-1];
					index[j-1]=ti;
					}
				}
			}
		flcnt=0;
		fdcnt=0;
		// A fresh adapter per listing discards old rows; rows are added to it one by one below.
		adapter=new Ladpt(this,0,new ArrayList<AppData>()); 			/* アダプタの生成 */
		listView.setAdapter(adapter); 				/* ListViewにアダプタをセットする */
		for(int i=0;i<cnt;i++){
			AppData apps=new AppData(); 			/* Adapterのなかみを作成する */
			// Each listed row starts unchecked.
			chked[index[i]]=false;
			apps.setChecked(chked[index[i]]);
			no_chk=(no_chk | chked[index[i]]);
			apps.setFname(flist[i].getName());
			int len=(int)flist[i].length();
			java.sql.Date d=new java.sql.Date(flist[i].lastModified());
			Time t=new Time(flist[i].lastModified());
			String s="";
			// File info is M.comma of the length, then "B", three spaces, the date without its
			// century digits and hh:mm. Folder info is only that 8-character date, and getView
			// tells the two apart by this length.
			if(flist[i].isFile()){
				s=M.comma(len)+"B   "+d.toString().substring(2)+"  "+t.toString().substring(0,5);flcnt++;
				}
			else{s=d.toString().substring(2);fdcnt++;}
			apps.setFinf(s);
			adapter.add(apps);
			}
		if(TxDbFsel.cnt==null){TxDbFsel.cnt=(TextView)findViewById(R.id.Cnt);}
		if(infoView!=null){infoView.setText(path);}
		// Shows the counts as folders-files, for example "3-12".
		if(TxDbFsel.cnt!=null){TxDbFsel.cnt.setText(fdcnt+"-"+flcnt);}
		return no_chk;
		}
/*****************************************************************************************************************************************/
	static String titRead(String pa,String fn){
		if(!pa.endsWith("/")){pa+="/";}
		String sa=pa+fn;
		File fl=new File(sa);
		// Missing files and files shorter than 128 bytes yield an empty title without being
		// opened.
		if(!fl.exists()||(int)fl.length()<128){return "";}
		byte[] ba=new byte[128];
		String s="";
		try{
			FileInputStream fis=new FileInputStream(sa);
			fis.read(ba);
			fis.close();
			byte[] bb=new byte[24];
			for(int i1=0;i1<24;i1++){
				bb[i1]=ba[i1+8];
				}
			try{s=new String(bb,"Shift_JIS");
				}
			catch(UnsupportedEncodingException e){}
			}
		catch(Exception e){}
		// A decoded title whose first character is a NUL (code below 1) is treated as no title.
		if(s.length()==0||s.charAt(0)<1){s="";}
		return s;
		}
/*****************************************************************************************************************************************/
	public class AppData{
		private boolean mChecked=false;
		private String fname=null;
		private String finf=null;
		private String fttl=null;
		public boolean isChecked(){return mChecked;}
		public String getFname(){return fname;}
		public String getFinf(){return finf;}
		public String getFttl(){return fttl;}
		public void setChecked(boolean ck){mChecked=ck;}
		public void setFname(String fn){fname=fn;}
		public void setFinf(String fi){finf=fi;}
		public void setFttl(String fi){fttl=fi;}
	}
/*****************************************************************************************************************************************/
	public class Ladpt extends ArrayAdapter<AppData>{
		private List<AppData> appList=null;
		public Ladpt(Context ctx,int txvw,List<AppData> alst){
			super(ctx,txvw,alst);
			this.appList=alst;
			}
		public int getCount(){return appList.size();}
		public AppData getItem(int pos){return appList.get(pos);}
		public View getView(final int position,View cv,ViewGroup pa){
			ViewHolder mHolder;
			// Row views are recycled: a new view caches its children in a ViewHolder tag, and a
			// reused view reads that tag back.
			if(cv==null){
				LayoutInflater layoutInflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cv=layoutInflater.inflate(R.layout.fitem,null); 
				mHolder=new ViewHolder();
				mHolder.ckBt=(CheckBox)cv.findViewById(R.id.Sel);
				mHolder.fname=(TextView)cv.findViewById(R.id.Fname);
				mHolder.finf=(TextView)cv.findViewById(R.id.Finf);
				mHolder.fttl=(TextView)cv.findViewById(R.id.Fttl);
				cv.setTag(mHolder);
				}
			else{mHolder=(ViewHolder)cv.getTag();}
			AppData ap=getItem(position);
			// Rows are styled by the info length set in file_list: longer than 10 means a file,
			// and the 8-character date means a folder. Files end with the checkbox gone, folders
			// get white and green text, and exactly 10 characters gets the grayed text.
			if(ap.getFinf().length()>10){
				mHolder.ckBt.setVisibility(View.VISIBLE);
				mHolder.ckBt.setVisibility(View.GONE);
			}
else if(ap.getFinf().length()<10){
	mHolder.ckBt.setVisibility(View.GONE);
	mHolder.fname.setTextColor(0xffffffff);
	mHolder.finf.setTextColor(0xffc0e0b0);
}
else{
				mHolder.ckBt.setVisibility(View.INVISIBLE);
				mHolder.fname.setTextColor(grayout);
				mHolder.finf.setTextColor(grayout);
			}
			mHolder.fname.setText(ap.getFname());
			mHolder.finf.setText(ap.getFinf());
			mHolder.fttl.setText(ap.getFttl());
			// The title line shows only for rows whose titled flag is set.
			if(titled[position]){mHolder.fttl.setVisibility(View.VISIBLE);}
			else{mHolder.fttl.setVisibility(View.GONE);}
C.l(position+""+" == "+selpos);
			// Only the row last tapped in the click handler gets the highlight color; every other
			// row, including a recycled view, is reset to the background drawable.
			if(selpos>-1&&position==selpos){
				mHolder.fname.setBackgroundColor(topcolor);
			}
			else{
				mHolder.fname.setBackgroundDrawable(bkcolor);}
			return cv;
			}
		private class ViewHolder{
			CheckBox ckBt;
			TextView fname;
			TextView finf;
			TextView fttl;
			}
		}
	}
