/*
 * A custom EditText that draws its own text as a grid of character cells and maps touches and keys
 * onto a cursor index. The grid is vertical when G.ved is set and horizontal otherwise. Touch and
 * key handlers change shared static state (G.xp/G.yp, G.cl_e, G.ecurs, G.cpp and cpend) and call
 * invalidate. onDraw then picks the first visible line, and EditDsp paints each cell. EditDsp
 * either takes G.ecurs from the touched cell (G.call==0) or finds the cell that holds G.ecurs.
 * Copy, paste and timed taps start the package's "Cap" or "Syn" activity through intents.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ExEditText extends EditText {
	
	Activity ac;
	
	/**
	 * edtex is refreshed from getText() on every draw, and EditDsp sets edsz to its length; the
	 * key handler uses edsz to bound cursor moves.
	 */
	static Editable edtex;
	static int edsz;
	
	static boolean drawBusy=false,cpdrag,fixmeg,pastef;
	static int cpend;
	
	/**
	 * Distance between the two pointers at the last pinch step, which is the baseline for the next
	 * size change.
	 */
	int fsdis;
	boolean multi=false,movef=false,scrfed=false;
	/**
	 * dwtm is the time of the last down event; dwtm2 and curs_sv hold the time and cursor index of
	 * the previous plain tap, so a repeated tap on the same index can be detected.
	 */
	long dwtm=0,dwtm2=0;
	int xs=0,curs_sv=-1;
	
	public ExEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExEditText(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// The meta state must equal this exact left Ctrl+Shift combination. Comma then shrinks the
		// text size and period grows it, by 1 within 15..75; at a limit the key is still consumed.
		if(event.getMetaState()==(KeyEvent.META_CTRL_ON|KeyEvent.META_CTRL_LEFT_ON|KeyEvent.META_SHIFT_ON|KeyEvent.META_SHIFT_LEFT_ON)
				&& event.getAction()==KeyEvent.ACTION_DOWN){
			if(keyCode==KeyEvent.KEYCODE_COMMA){
				if(G.efsz>15){G.efsz--;invalidate();}
				return true;
			}else if(keyCode==KeyEvent.KEYCODE_PERIOD){
				if(G.efsz<75){G.efsz++;invalidate();}
				return true;
			}
		}
		// Releasing Enter clears G.imecvf, which otherwise blocks touches and draws the composing
		// underline.
		if(keyCode==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_UP){
			if(G.imecvf){
				G.imecvf=false;
				invalidate();
			}
		}
		if(G.kb && G.kbrt
				&& !Edit.keyMod
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction()==KeyEvent.ACTION_UP){
			C.l("IME\u30cf\u30fc\u30c9\u30ad\u30fc\u64cd\u4f5c\u3000"+keyCode+" "+event);
			Rect r = new Rect();
			this.getWindowVisibleDisplayFrame(r);
			// If the visible frame reaches below G.hsz_e, or the layout is not vertical, the text
			// is copied into G.ebuf and G.edac finishes with RESULT_OK. G.edSec gains the seconds
			// since Edit.edtime in either case.
			if(r.bottom > G.hsz_e || !G.ved){
				G.ebuf=G.exed.getText().toString();
				G.edac.setResult(Activity.RESULT_OK,G.edint);
				G.edac.finish(); 
			}
			G.edSec+=(System.currentTimeMillis()-Edit.edtime)/1000;
		}
		return super.onKeyPreIme(keyCode, event);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is refused while uncommitted input is pending.
		if(G.imecvf){
			if(!fixmeg){
				M.Ctoast("未確定文字が在ります。\n確定してから操作してください。");
				fixmeg=true;
			}
			return false;
		}
		ac=(Activity)this.getContext();
		// The intent is filled in by the switch and started once at the end, only when ihb is set;
		// a press of 1.5 s or more starts its own intent at once.
		Intent it = new Intent();
		boolean ihb = false;
		int count=2,x=0,y=0;
		int[] x2=new int[count],y2=new int[count];
		int p,flg=0;
    	int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
		switch(actionCode){
		// A down event resets the gesture flags and stores the touch point with G.call=0, so the
		// next draw moves the cursor to the touched cell.
		case MotionEvent.ACTION_DOWN:
			movef=false;
			multi=false;cpdrag=false;pastef=false;
			scrfed=false;
			G.xp=(int)event.getX();G.yp=(int)event.getY();G.call=0;
			invalidate();
			dwtm = event.getEventTime();xs=G.xp;
			if(G.kbhind){
				G.ime.showSoftInput(G.exed, InputMethodManager.SHOW_FORCED);
				G.kbhind=false;
    		}
			break;
		// A move is classified into p: 0 or 1 scrolls one line each way, 2 or 3 is movement along
		// the line, and -1 is none. In vertical mode, lines are columns, so horizontal travel
		// beyond half a line width counts; e.g. G.wsz_e=1000 and G.lne=20 give lwp=25, and a 30 px
		// drag right gives p=0.
		case MotionEvent.ACTION_MOVE:
			if(multi){
				p=-1;
			}else{
				x=(int)event.getX();y=(int)event.getY();
				if(G.ved){
					if(G.lne<1){
						// Line pitch is efsz plus elsp percent of it; e.g. efsz=40 and elsp=50
						// give yw=60.
						int yw=G.efsz + G.efsz*G.elsp/100;
						G.lne=G.wsz_e/yw;}
					int lwp=G.wsz_e/G.lne/2;
					if(x-G.xp>lwp){p=0;}
					else if(G.xp-x>lwp){p=1;}
					else{
						if(G.clme<1){
							int xw=(int)(G.efsz*0.9+G.efsz*G.ecsp/100)+1;
							G.clme=G.hsz_e/xw+1;}
						int lhp=G.hsz_e/G.clme/3;
						if(y-G.yp>lhp){p=2;}
						else if(G.yp-y>lhp){p=3;}
						else{p=-1;}
					}
				}else{
					if(G.lne<1){
						int yw=G.efsz + G.efsz*G.elsp/100;
						G.lne=G.hsz_e/yw;}
					int lhp=G.hsz_e/G.lne/2;
					if(G.yp-y>lhp){p=0;}
					else if(y-G.yp>lhp){p=1;}
					else{
						int lwp=G.wsz_e/G.clme/3;
						if(x-G.xp>lwp){p=2;}
						else if(G.xp-x>lwp){p=3;}
						else{p=-1;}
					}
				}
				if(p>-1)movef=true;
				int sf=0;
				// Without a selection, G.cl_e advances only while below G.lcnt_e-G.lne, so the
				// last page stays full. sf then redraws with G.call=1, which keeps the cursor on
				// its index instead of moving it to the finger.
				switch(p){
				case 0:
					if(cpdrag){
						G.xp=x;G.yp=y;G.call=0;
						invalidate();
						if(G.tpf){
							// When scrolling forward the larger selection end follows G.ecurs from
							// the last draw. Within two rows of the far edge the view also scrolls
							// a line, shifts G.xp by one line width and pauses 200 ms.
							if(G.cpp<cpend){cpend=G.ecurs;}
							else{G.cpp=G.ecurs;}
							int ln;
							if(G.ved){
								// Vertical G.ln counts from the other side, so it is mirrored to
								// give the same row order as horizontal mode.
								ln=G.lne-G.ln-1;}
							else{
								ln=G.ln;}
							if(ln>=G.lne-2){
								G.cl_e++;
								G.xp+=G.xwe;
								sleep(200);
							}
						}
					}else if(G.cl_e<G.lcnt_e-G.lne){G.cl_e++;sf=1;}
					break;
				case 1:
					if(cpdrag){
						G.xp=x;G.yp=y;G.call=0;
						invalidate();
						if(G.tpf){
							// When scrolling back the smaller end follows the cursor, and the view
							// scrolls back only while G.cl_e>0.
							if(G.cpp<cpend){G.cpp=G.ecurs;}
							else{cpend=G.ecurs;}
							int ln;
							if(G.ved){
								ln=G.lne-G.ln-1;}
							else{
								ln=G.ln;}
							if(ln<2){
								if(G.cl_e>0){
									G.cl_e--;
									G.xp-=G.xwe;
									sleep(200);
								}
							}
						}
					}else if(G.cl_e>0){G.cl_e--;sf=1;}
					break;
				}
				if(sf==1){
					G.xp=x;G.yp=y;G.call=1;
					invalidate();
					scrfed=true;}
			}
			// A press held over 200 ms that slides along the line, drifting under 3 px across
			// lines without scrolling, starts a selection anchored at the cursor. Otherwise the
			// touch point follows the finger and cpend tracks the cursor.
			if(p==2||p==3){
				if(!cpdrag && !scrfed
						&& (G.ved ? Math.abs(G.xp-x)<3 : Math.abs(G.yp-y)<3)
						&& event.getEventTime()-dwtm>200){
					G.call=0;
					invalidate();
					if(G.tpf){
						G.cpp=G.ecurs;
						cpend=G.ecurs;
						cpdrag=true;
						Edit.editCap(0);
					}
				}else{
					G.xp=x;G.yp=y;G.call=0;
					invalidate();
					if(G.tpf)cpend=G.ecurs;
				}
			}else{
				// Pinch: each time the pointer distance moves G.wsz_e/20 from fsdis, the size
				// changes by 1 and fsdis resets. E.g. with a step of 50, spreading from 200 to 260
				// gives efsz+1 and fsdis=260.
				int ptc=event.getPointerCount();
				if(ptc==2){
					for(p=0;p<ptc;p++){
						x2[p]=(int)event.getX(p);y2[p]=(int)event.getY(p);
						}
					int t,u;
					t=x2[0]-x2[1];u=y2[0]-y2[1];
					int tb=(int)(Math.sqrt(t*t+u*u));
					t=tb-fsdis;
					if(Math.abs(t)>=G.wsz_e/20){
						//リサイズ処理
						if(t>0 && G.efsz<75){G.efsz++;flg=1;}
						if(t<0 && G.efsz>15){G.efsz--;flg=1;}
						if(flg==1){
							fsdis=tb;
							invalidate();
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(Edit.keyMod && Edit.CanFl!=null && Edit.CanFl.getVisibility()==View.VISIBLE)Edit.CanFl.setVisibility(View.GONE);
			// Unless the finger moved, ImeDetect.i_md chooses whether the keyboard is shown or
			// toggled, and it is then reset to 0.
			if(ImeDetect.i_md!=1 && !movef){
				C.l(Edit.keyMod+" -------------------------");
				if(ImeDetect.i_md==0){
					if(!Edit.keyMod)G.ime.showSoftInput(G.exed, InputMethodManager.SHOW_FORCED);
				}else{
					G.ime.hideSoftInputFromWindow(G.exed.getWindowToken(), 0);
					G.ime.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
				}
				ImeDetect.i_md=0;}
			if(cpdrag){
				// Ends are ordered so that G.cpp<=cpend before Cap is opened for copying.
				if(G.cpp>cpend){int i=G.cpp;G.cpp=cpend;cpend=i;}
				it.setClassName(G.pack, G.pack+".Cap");
				it.putExtra("Copy",true);
				it.putExtra("Edit", true);
				ihb = true;
			}else if(!movef && !multi){
				// A plain press of 300–1500 ms opens Syn only when G.synwake==1 and skips
				// recording the tap. Longer presses open Cap at once and continue to the repeat
				// check.
				if(event.getEventTime()-dwtm>300){
					if(event.getEventTime()-dwtm<1500){
						//タッチ時間300ミリ秒から1.5秒
						if(G.synwake==1){
							it.setClassName(G.pack, G.pack+".Syn");
							ihb = true;
						}
						break;
					}else{
						//タッチ時間1.5秒以上
						it.setClassName(G.pack, G.pack+".Cap");
						it.putExtra("Edit", true);
						getContext().startActivity(it);}}
				if(G.tpf){
					// A second tap on the same cursor index opens Syn within 500 ms when
					// G.synwake==2, or Cap between 500 and 1500 ms. Otherwise the tap's time and
					// index are recorded.
					if(G.ecurs==curs_sv){
						if(event.getEventTime()-dwtm2<500){
							if(G.synwake==2){
								it.setClassName(G.pack, G.pack+".Syn");
								ihb = true;}
							break;
						}else if(event.getEventTime()-dwtm2<1500){
							it.setClassName(G.pack, G.pack+".Cap");
							it.putExtra("Edit", true);
							ihb = true;
							break;
						}
					}}
				dwtm2=event.getEventTime();curs_sv=G.ecurs;}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// multi stops later moves from scrolling or selecting, and the distance between the
			// first two pointers becomes the pinch baseline.
			multi=true;
			for(p=0;p<count;p++){
				x2[p]=(int)event.getX(p);
				y2[p]=(int)event.getY(p);
				}
			int t,u;
			t=x2[0]-x2[1];u=y2[0]-y2[1];
			fsdis=(int)(Math.sqrt(t*t+u*u));
			break;
		}
		if(ihb)getContext().startActivity(it);
		return true;
	}
	
    /**
     * Blocks the calling thread, which is the UI thread when called from the touch handler, for up
     * to sl ms on this view's monitor; an interrupt just ends the wait early.
     */
    public synchronized void sleep(long sl) {
		try{wait(sl);}catch(InterruptedException e){;}
    }
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		C.l(keyCode+" 124");
		// Any key handled here clears the uncommitted-input flag.
		if(drawBusy)return true;int upd=-1;int mstat = event.getMetaState();
		G.imecvf=false;
		// upd codes: 0 left, 1 right, 2 up, 3 down, 4 copy (Ctrl+C, Ctrl+Insert), 5 paste (Ctrl+V,
		// Shift+Insert). All other keys go to the default handling.
		switch(keyCode){
		case KeyEvent.KEYCODE_DPAD_UP:
			upd=2;break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			upd=3;break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			upd=0;break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			upd=1;break;
		case KeyEvent.KEYCODE_C:
			if((mstat & KeyEvent.META_CTRL_ON)>0)upd=4;break;
		case KeyEvent.KEYCODE_V:
			if((mstat & KeyEvent.META_CTRL_ON)>0)upd=5;break;
		case KeyEvent.KEYCODE_INSERT:
			if((mstat & KeyEvent.META_CTRL_ON)>0){upd=4;}
			else if((mstat & KeyEvent.META_SHIFT_ON)>0){upd=5;}
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			if((mstat & KeyEvent.META_CTRL_ON)>0){
				M.Ctoast("Ctrl+'C'を使ってください。");
			}else if(G.ecurs<edsz-1){
				G.ecurs++;
				edsz--;
				if(G.ved ? G.ln == 0 : G.ln == G.lne-1){G.cl_e++;}
				return super.onKeyDown(keyCode, event);
			}
			break;
		case KeyEvent.KEYCODE_ENTER:
			// On the last visible row a line is scrolled first, so the new line stays on screen.
			if(G.ved ? G.ln == 0 : G.ln == G.lne-1){G.cl_e++;}
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_DEL:
			M.EdlinePoint();
			return super.onKeyDown(keyCode, event);
		default:
			return super.onKeyDown(keyCode, event);
		}
		
		// Arrows are remapped to 0 back, 1 forward, 2 previous line, 3 next line. With the
		// keyboard flags, up/left give 0 and down/right give 1, and ud3 swaps them for reversed
		// vertical mode. Otherwise vertical mode uses ud4: left gives next line, right gives
		// previous line, up gives back, down gives forward.
		if(0<=upd&&upd<=3){
			boolean f=false;
			int ud2[]={0,1,0,1};
			int ud3[]={1,0,1,0};
			int ud4[]={3,2,0,1};
			if(G.kb&&!Edit.keyMod){
				upd=ud2[upd];
				if(G.ved && G.erev){
					upd=ud3[upd];
				}
			}else{
				if(G.ved){
					upd=ud4[upd];
				}
			}
			// Shift held: extend the selection
			if((event.getMetaState() & KeyEvent.META_SHIFT_ON)>0){
				if(!cpdrag){
					G.cpp=G.ecurs;cpend=G.ecurs;cpdrag=true;
					Edit.editCap(0);
				}else{
					cpend=G.ecurs;}
			}else{
				cpdrag=false;
				Edit.editCap(2);
				pastef=false;
			}
			// row is the cursor's row from the first visible line. G.ln=255, left when the cursor
			// was not drawn, falls out of range and ends the key. p indexes G.lp_e, whose entries
			// are used as line start offsets.
			int row = G.ved ? G.lne-G.ln-1 : G.ln;
			if(row<0||row>=G.lne)return true;
			int p=row+G.cl_e;
			switch(upd){
			case 0:
				if(G.ecurs>0){
					if(cpdrag && G.ecurs<=cpend){
						if(G.cpp<cpend){
							if(cpend-2>=G.cpp){
								cpend=G.ecurs-2;
							}else{
								cpdrag=false;
							}
						}
					}
					G.ecurs--;
					f=true;
					// Stepping before the start of the top visible line scrolls back one line.
					if(row<1 && G.ecurs<G.lp_e[p]){
						G.cl_e--;
					}}
				break;
			case 1:
				if(G.ecurs<edsz-1){
					if(cpdrag && G.ecurs>=cpend){
						if(G.cpp>cpend){
							if(cpend+2<=G.cpp){
								cpend=G.ecurs+2;
							}else{
								cpdrag=false;
							}
						}
					}
					G.ecurs++;
					f=true;
					if(row>=G.lne-1 && G.ecurs==G.lp_e[p+1])G.cl_e++;}
				break;
			case 2:
				if(p>0){
					if(row<1){if(G.cl_e>0)G.cl_e--;}
					// The column is kept and clamped to the previous line's last index; e.g.
					// starts 10 and 15 with G.clm=8 give 18, clamped to 14.
					G.ecurs=G.lp_e[p-1]+G.clm;
					if(G.ecurs>=G.lp_e[p])G.ecurs=G.lp_e[p]-1;
					if(cpdrag)cpend=G.ecurs+1;
					f=true;
				}
				break;
			case 3:
				if(p<G.lcnt_e-1){
					if(row>=G.lne-1)G.cl_e++;
					G.ecurs=G.lp_e[p+1]+G.clm;
					// The next line is clamped the same way and also to edsz-1.
					if(p<G.lcnt_e-2)if(G.ecurs>=G.lp_e[p+2])G.ecurs=G.lp_e[p+2]-1;
					if(G.ecurs>edsz-1)G.ecurs=edsz-1;
					if(cpdrag)cpend=G.ecurs-1;
					f=true;
				}
				break;
			}
			if(f){
				drawBusy=true;invalidate();
			}
		}else if(4<=upd&&upd<=5){
			Intent intent = new Intent();
			switch(upd){
			case 4:
				// Copy needs a selection; paste opens Cap with only the Edit extra.
				if(cpdrag){
					if(G.cpp>cpend){
						int i=G.cpp;G.cpp=cpend;cpend=i;}
					intent.setClassName(G.pack, G.pack+".Cap");
					intent.putExtra("Copy",true);
					intent.putExtra("Edit", true);
					getContext().startActivity(intent);
				}else{
					M.Ctoast("文字列が選択されていません。");
				}
				break;
			case 5:
				intent.setClassName(G.pack, G.pack+".Cap");
				intent.putExtra("Edit", true);
				getContext().startActivity(intent);
				break;
			}
		}
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(!G.eacsf)G.eacsf=true;
		canvas.drawColor(G.clbk);
		Paint paint = this.getPaint();
		edtex=this.getText();
		// The built-in caret stays hidden because the cursor is drawn through ExViewBlk.
		this.setCursorVisible(false);
		M.formSet(true);
		M.EdlinePoint();
		if(!G.epcp){
			int lcg=(G.lne+1)/3;
			for(int p=0;p<G.lcnt_e;p++){
				if(G.ecurs<G.lp_e[p+lcg] || p+lcg>=G.lcnt_e-1){
					G.cl_e=p;
					if(G.cl_e>0)G.cl_e++;
					break;
				}
			}
			G.epcp=true;
		}
		EditDsp(canvas);
		// When EditDsp found the cursor cell, the EditText selection follows G.ecurs; otherwise
		// curs_sv is cleared, so the next tap is not taken as a repeat.
		if(G.tpf){
			try{
				G.exed.setSelection(G.ecurs);
			}catch(Exception e){}
		}else{
			curs_sv=-1;
		}
		if(G.eactv&&G.kbhind){
			if(!Edit.keyMod)G.ime.showSoftInput(G.exed, InputMethodManager.SHOW_FORCED);
			G.kbhind=false;
		}
		
		// ett is at least 1 because the marker position divides by it. The seek bar is inverted,
		// so the top of the text is at its maximum.
		int ett=G.lcnt_e-1;
		if(ett<1)ett=1;
		int pos=G.cl_e;
		
		Edit.sb.setMax(ett);
		Edit.sb.setProgress(ett-pos);
		
		// tsz is kept at least 1 for the divisions. The track length is at least Edit.signlen, and
		// the marker sits xw*pos/ett left of the track start; e.g. xw=200, pos=25, ett=100 gives
		// 50 px.
		if(G.tsz[M.ti()]<1)G.tsz[M.ti()]=1;
		int xa=G.wsz_e-G.wsz_e*Dsp.ed_hp/G.tsz[M.ti()];
		int xw=G.wsz_e*G.tsz_e/G.tsz[M.ti()];
		if(xw<Edit.signlen)xw=Edit.signlen;
        paint.setColor(getResources().getColor(R.color.darkgreen));
        paint.setStrokeWidth(15);
		canvas.drawLine(xa,0,xa-xw,0,paint);
		
		xa-=xw*pos/ett;
        if(G.ud[M.ti()]||G.aschg_e>0)paint.setColor(Color.RED);
        else paint.setColor(Color.GREEN);
        paint.setStrokeWidth(12);
		canvas.drawLine(xa,0,xa,12,paint);
		drawBusy=false;
	}
	
	private void EditDsp(Canvas canvas){
		int lne=G.lne;
		int clme=G.clme;
		int lefte=G.lefte;
		int xwe=G.xwe;
		int ywe=G.ywe;
        int i,j;
        int bc,zc;
        int xa,xb,yb,ya,fs;
        int l=0,lf=0;
        float wc;
        char ch='\0';
        int rw=0;
		float kelm;
		// kelm is the cell pitch along a line: the usable height divided by cells per line
		// (vertical) or by lines (horizontal).
		if(G.ved){kelm=(float)(G.hsz_e-G.mrg)/(float)clme;}
		else{kelm=(float)(G.hsz_e-G.mrg)/(float)lne;}
		xa=(xwe-G.efsz)/2+lefte-1;
		ya=(int)((ywe-G.efsz)/2+G.efsz*0.9)+G.mrg;
		ExView.gridDsp(canvas,G.egrd,0,G.efsz,G.egdw,xwe,kelm,lne,clme,lefte);
		
		bc=ya+0;
		// After a touch, the point becomes G.ln and G.clm by cell arithmetic. Otherwise G.ln=255
		// acts as a marker until the cell holding G.ecurs is met.
		if(G.call==0){
			xb=G.xp;yb=G.yp;fs=G.efsz/2;
			if(G.ved){
				yb-=G.efsz/10;
				G.ln=(xb+xwe-G.efsz-xa)/xwe;
				G.clm=(int)((yb+kelm-G.efsz-fs)/kelm);
			}else{
				G.ln=(int)((yb+kelm-G.efsz-fs)/kelm);
				G.clm=(xb+xwe-G.efsz-xa)/xwe;
			}
		}else{
			G.ln=255;
		}
		Paint paint = new Paint();
		edsz=edtex.length();
		if(G.typf!=null){
			paint.setTypeface(G.typf);
	    	paint.setAntiAlias(true);}
		zc=ywe-G.efsz+5;
		paint.setColor(G.cltx);
		paint.setTextSize(G.efsz);
		G.tpf=false;
		// G.cl_e is clamped to 0 and drawing starts at the first index of that line. Each cell
		// uses one character; a newline or 0x1a draws its mark and ends the row, and 0x1a ends all
		// drawing.
		if(G.cl_e<0)G.cl_e=0;
		i=G.lp_e[G.cl_e];
		for(int tt = lne-1;tt>=0;tt--){
			for(int rr = 0;rr<clme;rr++){
				// Cells between cpp and cpend, in either order, get a selection mark.
				if(cpdrag||pastef){
					if((G.cpp<=i&&i<=cpend) || (cpend<=i&&i<=G.cpp)){
						paint.setStrokeWidth(5);
						if(G.ved){
							xb=tt*xwe+G.efsz+xa+5;
							ya=(int)(rr*kelm)+bc-G.efsz;
							canvas.drawLine(xb,ya,xb,ya+ywe,paint);}
						else{
							xb=rr*xwe+xa-(int)(G.efsz*0.1);
							canvas.drawLine(xb,(int)((lne-tt)*kelm),xb+xwe,(int)((lne-tt)*kelm),paint);}
						Edit.editCap(1);}}
				if(G.call==0){
					// Vertical rows match G.ln directly, while horizontal rows count from the top,
					// so G.ln==lne-tt-1 is used there. The second branch also records the
					// composing start cell G.imes in l and lf.
					if((G.ln==tt&&G.clm==rr&&G.ved)||(G.ln==lne-tt-1&&G.clm==rr&&!G.ved)){
						G.ecurs=i;
						G.tpf=true;}
				}else{
					if(i==G.ecurs){
						G.clm=rr;if(G.ved)G.ln=tt;else G.ln=lne-tt-1;
						G.tpf=true;}
					if(i==G.imes){l=rr;lf=tt;}
				}
				int ka;
				if(i<edsz){
					ch=edtex.charAt(i);
					if(ch=='\n'||ch==0x1a){
						if(ch==0x1a){j=1;}else{j=0;}
						if(G.ved)ExView.creofDraw(canvas,j,xwe*tt+xa,(int)((rr-1)*kelm)+bc+zc,paint,G.efsz);
						else ExView.creofDraw(canvas,j,xwe*rr+xa,(int)((lne-tt-1)*kelm)+bc-(int)(G.efsz*0.9),paint,G.efsz);
						i++;	
						break;
					}
					ka=i;
				}else{
					break;
				}
				// Keep closing punctuation off a new line and opening brackets off the line end
				if(rr==clme-1 && i<edsz-1){
					if("\u3001\u3002\uff0c\uff0e\uff1f\uff01\u309b\u309c\u30fd\u30fe\u309d\u309e\u3003\u3005\u2015\uff5e\u2026\u2025\u2019\u201d\uff09\u3015\uff3d\uff5d\u3009\u300b\u300d\u300f\u3011".indexOf(edtex.charAt(i+1))>-1
					|| "\u2018\u201c\uff08\u3014\uff3b\uff5b\u3008\u300a\u300c\u300e\u3010".indexOf(ch)>-1)break;}
				// In vertical mode, characters outside the first set are drawn upright and centred
				// by measured width; those in the second set are shifted by efsz/8 and efsz/10.
				// First-set characters are drawn by ExView.rotateDraw.
				if(G.ved){
					if("\u3001\u3002\u300c\u300d-\u300a\u300b\u30fc\u2015\u2010\uff5e\u2225\uff5c\u2026\u2025\uff08\uff09\u3014\u3015\uff3b\uff3d\uff5b\uff5d\u3008\u3009\u300e\u300f\u3010\u3011\uff70()\uff0e".indexOf(ch)<0){
						if("\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6".indexOf(ch)>-1){xb=G.efsz/8;ya=G.efsz/10;}
						else{wc=paint.measureText(""+ch);if(wc<G.efsz)xb=(int)((G.efsz-wc+1)/2);else xb=0;ya=0;}
						canvas.drawText(""+ch,xwe*tt+xa+xb,rr*kelm+bc-ya,paint);
					}else{
						ExView.rotateDraw(canvas,ch,xwe*tt+xa,rr*kelm+bc,paint,G.efsz);}
				}else{
					// Characters up to 'z' shift right by a quarter of efsz; e.g. efsz=48 gives 12
					// px.
					canvas.drawText(""+ch,xwe*rr+xa+(36*(ch<=122?1:0)*G.efsz/144),(lne-tt-1)*kelm+bc-0,paint);
				}
				// G.rb[0] followed by the two shown characters turns the text red and bold until
				// G.rb[1] restores the colour and typeface. The bound on ka keeps ka+2 inside the
				// text.
				if(ch==G.rb[0] && ka<edsz-2){
					if(edtex.charAt(ka+1)=='付' && edtex.charAt(ka+2)=='箋'){
						paint.setColor(Color.RED);
						paint.setTypeface(Typeface.DEFAULT_BOLD);
						rw=1;
					}
				}else if(rw==1 && ch==G.rb[1]){
					paint.setColor(G.cltx);
					if(G.typf!=null){
						paint.setTypeface(G.typf);
					}else{
						paint.setTypeface(Typeface.DEFAULT);
					}
					rw=0;
				}
				i++;
				if(i>=edsz||ch==0x1a)break;
			}
			if(i>=edsz||ch==0x1a)break;
		}
		// The underline starts at the G.imes cell and covers G.imec cells, row by row; e.g.
		// clme=10, l=7, imec=5 draws 3 then 2. On the last row it scrolls instead of moving up a
		// row.
		if(G.imecvf){
			paint.setColor(G.rvbk);
			paint.setStrokeWidth(6);
			int imec=G.imec;
			while(imec>0){
				if(G.ved){
					xb=lf*xwe+G.efsz+xa+5;
					ya=(int)(l*kelm)-(int)(G.efsz*0.9)+bc;
				}else{
					xb=l*xwe+xa;
					ya=(int)((lne-lf)*kelm);
				}
				if(l+imec<clme){j=imec;}else{j=clme-l;}
				if(G.ved){
					canvas.drawLine(xb,ya,xb,ya+j*ywe,paint);
				}else{
					canvas.drawLine(xb,ya,xb+j*xwe,ya,paint);
				}
				imec-=(clme-l);
				if(lf>0)lf--;else G.cl_e++;
				l=0;
			}
		}
		// The cursor cell is converted to pixels for ExViewBlk; -1 marks it as not visible.
		if(G.tpf&&G.ecurs>=0&&G.ln<lne&&G.clm<clme){
			if(G.ved){
				xb=G.ln*xwe+xa;
				ya=(int)(G.clm*kelm)+(bc-(int)(G.efsz*0.9));
			}else{
				xb=G.clm*xwe+xa;
				ya=(int)(G.ln*kelm)+(bc-(int)(G.efsz*0.9));
			}
			ExViewBlk.xp[0]=xb;
			ExViewBlk.yp[0]=ya;
			if(Dsp.editBlk!=null)Dsp.editBlk.invalidate();
		}else{
			ExViewBlk.xp[0]=-1;
		}
		// Later draws keep the cursor on its index until a touch sets G.call back to 0.
		G.call=1;
	}
	
}
