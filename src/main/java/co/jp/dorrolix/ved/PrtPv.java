/*
 * Shows a print preview image, either decoded from the file in the Path extra or drawn by
 * imageSavePv. The bitmap sits in an ImageView inside vertical and horizontal scroll views, and LB
 * and RT jump to opposite corners. Close frees the bitmap and always returns RESULT_OK, which
 * PrtEv uses to restore its saved settings.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileInputStream;

public class PrtPv extends Activity {
	ImageView img;
	/**
	 * Long side in pixels; the short side is 1000/√2, truncated to 707.
	 */
	final int sxw=1000;//映像サイズ（横
	int xw,yw;//最大描画位置
	Bitmap image;
	HorizontalScrollView Hsv;
	ScrollView Sv;
	int maxpg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(G.stbd==false){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prtview);
		img=(ImageView)findViewById(R.id.Image);
		Intent intent=getIntent();
		maxpg=intent.getIntExtra("MaxPg",0);
		String path=intent.getStringExtra("Path");
		// A missing path, or one shorter than 3 characters, means the preview is drawn here
		// instead of loaded.
		if(path==null || path.length()<3){
			imageSavePv();
		}else{
			File file=new File(path);
			C.l("size= "+file.length());
			FileInputStream fis=null;
			try{fis=new FileInputStream(file);}catch(Exception e){
				M.Ctoast("画像ﾌｧｲﾙの読込に失敗しました。");
				finish();
				return;}
			BitmapFactory.Options Opt=new BitmapFactory.Options();
			// A sample size of 2 halves both width and height, leaving a quarter of the pixels.
			Opt.inSampleSize=2;
			try{image=BitmapFactory.decodeStream(fis,null,Opt);
			}catch(OutOfMemoryError e){
				M.Ctoast("画像ﾌｧｲﾙの展開に\n失敗しました。");
				finish();
				return;
			}finally{
				try{fis.close();}catch(Exception e2){}}
		}
		img.setImageBitmap(image);
		Sv=(ScrollView)findViewById(R.id.Sv);
		Hsv=(HorizontalScrollView)findViewById(R.id.Hsv);
		// Posted so the scroll runs after layout, when the scroll range is known.
		Hsv.post(new Runnable(){
			@Override
			public void run() {
				Hsv.fullScroll(ScrollView.FOCUS_RIGHT);}
			});
	}

	public void LB(View v){
		Hsv.post(new Runnable(){
			@Override
			public void run() {
				Hsv.fullScroll(ScrollView.FOCUS_LEFT);
				Sv.fullScroll(ScrollView.FOCUS_DOWN);}
			});
	}

	public void RT(View v){
		Hsv.post(new Runnable(){
			@Override
			public void run() {
				Hsv.fullScroll(ScrollView.FOCUS_RIGHT);
				Sv.fullScroll(ScrollView.FOCUS_UP);}
			});
	}

	public void Close(View v){
		img.setImageDrawable(null);
		if(image!=null){
			image.recycle();
			image=null;}
		System.gc();
		this.setResult(RESULT_OK,new Intent());
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Close(null);
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		int action=e.getAction();
		if(action==KeyEvent.ACTION_DOWN){
			switch(e.getKeyCode()){
			case KeyEvent.KEYCODE_BACK:
				Close(null);}}
		return super.dispatchKeyEvent(e);
	}

	void imageSavePv(){
		// G.prSht picks landscape (1000 x 707) over portrait (707 x 1000).
		if(G.prSht==true){
			xw=sxw;
			yw=(int)((double)sxw/Math.sqrt(2.0));
		}else{
			yw=sxw;
			xw=(int)((double)sxw/Math.sqrt(2.0));}
		C.l("領域縮小初期値："+xw+" x "+yw);
		image=null;
		// ARGB_4444 uses 2 bytes per pixel, so 1000 x 707 needs 1,414,000 bytes.
		Bitmap.Config cf=Bitmap.Config.ARGB_4444;
		try{image=Bitmap.createBitmap(xw, yw, cf);
		}catch(OutOfMemoryError er){
			System.gc();
			try{image=Bitmap.createBitmap(xw, yw, cf);
			}catch(OutOfMemoryError e){
				// Each try cuts the long side by 200 and recomputes the short one: 800 x 565, 600
				// x 424, 400 x 282. The loop ends once both sides are 500 or less, leaving image
				// null if every try failed.
				while(xw>500 || yw>500){
					if(G.prSht==true){
						xw=xw-200;
						yw=(int)((double)xw/Math.sqrt(2.0));
					}else{
						yw=yw-200;
						xw=(int)((double)yw/Math.sqrt(2.0));}
					C.l("領域縮小："+xw+" x "+yw);
					try{image=Bitmap.createBitmap(xw, yw, cf);
						break;
					}catch(OutOfMemoryError e2){}}}}
		// With no bitmap nothing is drawn, and onCreate then sets a null image.
		if(image==null){return;}
		C.l("領域取得："+xw+" x "+yw);
		Canvas cvx=null;
		int danWdt=0;//段組の横幅欄外を含む
		int vedSpWdt=0;//縦書の間隔欄外を含む
		// Columns halve the long side (1000 becomes 500), and danWdt takes that half width.
		if(G.prDan==true){
			if(G.prSht==true){
				danWdt=xw/2;
				xw=xw/2;
			}else{danWdt=yw/2;
				yw=yw/2;}}
		// Only when columns, G.prVed and G.prSht are all set does the half width go to the first
		// draw call. Otherwise it moves to the second call and the first call gets 0.
		if(G.prDan==true && G.prVed==true && G.prSht==true){
			//段組縦書では途中に段区切りが描画されるので行間隔は描画領域よりも
		}else{
			vedSpWdt=danWdt;
			danWdt=0;}
		cvx=new Canvas(image);
		int pages_next=0;
		// With maxpg below 1 the canvas stays blank. The value returned by the first call becomes
		// the second call's starting argument.
		if(1<=maxpg){
			pages_next=ExView.canvasDraw(cvx,pages_next,1,maxpg,xw,yw,danWdt);
			if(G.prDan==true && maxpg>1){//2P以上で可にする
				ExView.canvasDraw(cvx,pages_next,2,maxpg,xw,yw,vedSpWdt);}}}
}
