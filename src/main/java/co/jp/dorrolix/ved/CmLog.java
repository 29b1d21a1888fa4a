/*
 * Shows one of four history lists held in static arrays of G, chosen by the "Mode" intent extra,
 * newest entry first, and lets the user pick an entry, check entries or delete them. onCreate
 * checks the mode and calls logDsp, which fills the Ladpt adapter from the G arrays. Ladpt.getView
 * wires each row's clicks to lviwClick. Clear and long clicks only open M.yesNoDB; the actual
 * deletion runs in onActivityResult, keyed by its "Num" extra, which compacts the G arrays, lowers
 * the count and rebuilds the list or closes when it is empty. List position p always maps to array
 * index count-p-1.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//=========================================================================================
public class CmLog extends Activity {
	Activity activity;
	TextView titl;
	/**
	 * Indexed by list position, where 0 is the newest entry; AllCk and lviwClick keep it equal to
	 * each AppData's isChecked flag.
	 */
	boolean[] chked = new boolean[300];	// checked flags
	boolean allCkOn;
	CheckBox allck;
	ListView listView;
	Ladpt adapter;
	/**
	 * List position of the last long-pressed row, read back in onActivityResult once the user
	 * confirms.
	 */
	int longpos;
	/**
	 * Selects which group of G arrays every method and the adapter read and write.
	 */
	static int mode;										// 0=copy, 1=srch, 2=share, 3=folder
	/**
	 * Indexed by mode; used as the confirmation title in Clear.
	 */
	final static String[] mname = {"ｺﾋﾟｰ","検索履歴","共有接続履歴","ﾌｫﾙﾀﾞ履歴"};
//----------------------------
@Override
public void onCreate(Bundle savedInstanceState) {
	// Full screen is requested only when G.stbd is false, and the flag is set before
	// super.onCreate.
	if (!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	super.onCreate(savedInstanceState);

	this.setContentView(R.layout.cplog);
	listView = findViewById(R.id.listV);
	titl = findViewById(R.id.Titl);
	allck = findViewById(R.id.AllCk);
	adapter = new Ladpt(this, 0, new ArrayList<AppData>());
	activity = this;

	mode = getIntent().getIntExtra("Mode",-1);
	// On a bad mode the activity stays open with an unfilled list, because logDsp is never called.
	if (mode < 0 || mode > 3){
		M.Ctoast("履歴の不正呼出し");
		return;
	}
	logDsp();
}
//----------------------------
public void AllCk(View view){
	// Copies the master checkbox state into every row model and into chked.
	allCkOn = allck.isChecked();
	for ( int ii=0 ; ii<adapter.getCount() ; ii++ ){
		adapter.getItem(ii).setChecked(allCkOn);
		chked[ii] = allCkOn;
	}
	adapter.notifyDataSetChanged();
}
//----------------------------
public void Clear(View view){
	int ii,n=0;
	// Only the first getCount() slots of chked are counted, so stale flags beyond the list are
	// ignored.
	for ( ii=0 ; ii<adapter.getCount() ; ii++ )
		if ( chked[ii] ) n++;

	if ( n < 1 ){
		M.Ctoast("削除項目を選択してください。");
		return;
	}
	String ttl = mname[mode];
	// Only asks; the checked rows are removed in onActivityResult under Num 0.
	M.yesNoDB(activity,0,ttl+"\n" +n+"ヶの履歴を削除しますか？");
}
//----------------------------
public void Close(View view){
	finish();
}
//----------------------------
// short click returns the position (or toggles the check), long click asks to delete the item
private void lviwClick(boolean short1,int pos,boolean chkonly){
	C.l(short1+" "+pos+" "+chkonly);
	// A plain tap returns the list position (0 = newest) in "Pos" and closes; a tap on the check
	// area only toggles that row.
	if ( short1 ){
		if ( ! chkonly ){
			Intent it = new Intent();
			it.putExtra("Pos", pos);
			setResult(RESULT_OK, it);
			finish();
		}
		else {
			AppData item = adapter.getItem(pos);
			item.setChecked(!item.isChecked());
			chked[pos] = item.isChecked();
			adapter.notifyDataSetChanged();
		}

	}
	else {
		longpos = pos;
		String itm = null;
		// The list is reversed, so the array index is count-pos-1; with Cpcnt 5 and pos 0 the item
		// is G.Cplg[4].
		switch (mode){
		case 0: itm=G.Cplg[G.Cpcnt-longpos-1]; break;
		case 1: itm=G.Fslg[G.Fscnt-longpos-1]; break;
		case 2: itm=G.Shlg[G.Shcnt-longpos-1]; break;
		case 3: itm=G.Fdlg[G.Fdcnt-longpos-1]; break;
		}
		M.yesNoDB(activity,1,"「"+itm+"」\nを削除しますか？");
	}
}
//----------------------------
@Override
protected void onActivityResult(int rqCode, int resCode, Intent data){
	super.onActivityResult(rqCode,resCode,data);
	// Other requests and a cancelled dialog change nothing.
	if ( rqCode != R.integer.YESNO_REQUEST ) return;
	if ( resCode != RESULT_OK ) return;

	int num = data.getIntExtra("Num", -1);
	int cnt,ix,ii,n=0;
	String itm;
	switch (num) {	// Num..0:ALL_選択Clear, 1:Part_当該Log削除
	case 0:			// 選択項目削除
		// ix is the next write slot in the compacted arrays.
		ix = 0;
		switch (mode){
			case 0:
				// The first cnt entries are copied to scratch arrays, then only unchecked ones are
				// written back in their original order. n converts the array index ii to its list
				// position. Example: cnt 3 and chked[0] set drops array index 2, ix ends at 2 and
				// the toast reports 1 deleted. Flags of dropped rows are reset as they go.
				String[] temp = new String[80];
				String[] tempLog = new String[80];
				cnt = G.Cpcnt;
				System.arraycopy(G.Cpdt,0,temp,0,cnt);
				System.arraycopy(G.Cplg,0,tempLog,0,cnt);
				for ( ii=0 ; ii<cnt ; ii++ ){
					n = cnt-ii-1;
					if ( ! chked[n] ){	// not checked
						G.Cpdt[ix] = temp[ii];
						G.Cplg[ix] = tempLog[ii];
						ix++;
					}
					else chked[n] = false;
				}
				M.Ctoast(cnt-ix+"ヶを削除しました。");
				G.Cpcnt = ix;
				// Rebuild the list while entries remain, otherwise close the screen.
				if ( G.Cpcnt > 0 ) logDsp();
				else finish();
				break;
			case 1:
				String[] d1 = new String[80];
				int[] h1 = new int[80];
				String[] s1 = new String[80];
				cnt = G.Fscnt;
				System.arraycopy(G.Fsdt,0,d1,0,cnt);
				System.arraycopy(G.Fshit,0,h1,0,cnt);
				System.arraycopy(G.Fslg,0,s1,0,cnt);
				for ( ii=0 ; ii<cnt ; ii++ ){
					n = cnt-ii-1;
					if ( ! chked[n] ){
						G.Fsdt[ix] = d1[ii];
						G.Fshit[ix] = h1[ii];
						G.Fslg[ix] = s1[ii];
						ix++;
					}
					else chked[n] = false;
				}
				M.Ctoast(cnt-ix+"ヶを削除しました。");
				G.Fscnt = ix;
				if ( G.Fscnt > 0 ) logDsp();
				else finish();
				break;
			case 2:
				String[] d2 = new String[20];
				String[] s2 = new String[20];
				cnt = G.Shcnt;
				System.arraycopy(G.Shdt,0,d2,0,cnt);
				System.arraycopy(G.Shlg,0,s2,0,cnt);
				for ( ii=0 ; ii<cnt ; ii++ ){
					n = cnt-ii-1;
					if ( ! chked[n] ){
						G.Shdt[ix] = d2[ii];
						G.Shlg[ix] = s2[ii];
						ix++;
					}
					else chked[n] = false;
				}
				M.Ctoast(cnt-ix+"ヶを削除しました。");
				G.Shcnt = ix;
				if ( G.Shcnt > 0 ) logDsp();
				else finish();
				break;
			case 3:
				String[] d3 = new String[80];
				String[] s3 = new String[80];
				cnt = G.Fdcnt;
				System.arraycopy(G.Fddt,0,d3,0,cnt);
				System.arraycopy(G.Fdlg,0,s3,0,cnt);
				for ( ii=0 ; ii<cnt ; ii++ ){
					n = cnt-ii-1;
					if ( ! chked[n] ){
						G.Fddt[ix] = d3[ii];
						G.Fdlg[ix] = s3[ii];
						ix++;
					}
					else chked[n] = false;
				}
				M.Ctoast(cnt-ix+"ヶを削除しました。");
				G.Fdcnt = ix;
				if ( G.Fdcnt > 0 ) logDsp();
				else finish();
				break;
		}
		// The master checkbox is unticked after any bulk delete.
		allck.setChecked(false);
		break;
	case 1:			// 当該項目削除
		// All checks are cleared because list positions shift once an entry is removed.
		Arrays.fill(chked, false);
		allck.setChecked(false);
		switch (mode){
		case 0:
			itm=G.Cplg[G.Cpcnt-longpos-1];
			// Entries above the removed index shift down by one. Example: Cpcnt 5 and longpos 1
			// remove index 3, so the loop runs ii=4 only and copies [4] into [3]. With longpos 0
			// the removed entry is the top index, so only the count drops.
			if ( longpos > 0 ){
				for ( ii=G.Cpcnt-longpos ; ii<G.Cpcnt ; ii++ ){
					G.Cpdt[ii-1] = G.Cpdt[ii];
					G.Cplg[ii-1] = G.Cplg[ii];
				}
			}
			G.Cpcnt--;
			M.Ctoast("「"+itm+"」\nを削除しました。");
			if ( G.Cpcnt > 0 ) logDsp();
			else finish();
			break;
		case 1:
			itm=G.Fslg[G.Fscnt-longpos-1];
			if ( longpos > 0 ){
				for ( ii=G.Fscnt-longpos ; ii<G.Fscnt ; ii++ ){
					G.Fsdt[ii-1] = G.Fsdt[ii];
					G.Fshit[ii-1] = G.Fshit[ii];
					G.Fslg[ii-1] = G.Fslg[ii];
				}
			}
			G.Fscnt--;
			M.Ctoast("「"+itm+"」\nを削除しました。");
			if ( G.Fscnt > 0 ) logDsp();
			else finish();
			break;
		case 2: 
			itm=G.Shlg[G.Shcnt-longpos-1];
			if ( longpos > 0 ){
				for ( ii=G.Shcnt-longpos ; ii<G.Shcnt ; ii++ ){
					G.Shdt[ii-1] = G.Shdt[ii];
					G.Shlg[ii-1] = G.Shlg[ii];
				}
			}
			G.Shcnt--;
			M.Ctoast("「"+itm+"」\nを削除しました。");
			if ( G.Shcnt > 0 ) logDsp();
			else finish();
			break;
		case 3:
			itm=G.Fdlg[G.Fdcnt-longpos-1];
			if ( longpos > 0 ){
				for ( ii=G.Fdcnt-longpos ; ii<G.Fdcnt ; ii++ ){
					G.Fddt[ii-1] = G.Fddt[ii];
					G.Fdlg[ii-1] = G.Fdlg[ii];
				}
			}
			G.Fdcnt--;
			M.Ctoast("「"+itm+"」\nを削除しました。");
			if ( G.Fdcnt > 0 ) logDsp();
			else finish();
			break;
		}
		break;
	}
}
//----------------------------
void logDsp(){
	AppData pData;
	String sdt = "00　";

	listView.setAdapter(adapter);
	adapter.clear();
	switch (mode){
		case 0:
			// Walking from the highest index puts the newest entry at list position 0.
			for ( int ii=G.Cpcnt-1 ; ii>=0 ; ii-- ){
				pData = new AppData();
				sdt = String.format("%02d　",ii+1)+G.Cpdt[ii];
				pData.setDate(sdt);
				pData.setStr(G.Cplg[ii]);
				adapter.add(pData);
			}
			titl.setText("ｺﾋﾟｰ履歴 " +G.Cpcnt +" / 80");
			break;
		case 1:
			for ( int ii=G.Fscnt-1 ; ii>=0 ; ii-- ){
				pData = new AppData();
				sdt = String.format("%02d　",ii+1)+G.Fsdt[ii];
				pData.setDate(sdt);
				pData.setHit(G.Fshit[ii]);
				pData.setStr(G.Fslg[ii]);
				adapter.add(pData);
			}
			titl.setText("検索履歴 " +G.Fscnt +" / 80");
			break;
		case 2:
			for ( int ii=G.Shcnt-1 ; ii>=0 ; ii-- ){
				pData = new AppData();
				sdt = String.format("%02d　",ii+1)+G.Shdt[ii];
				pData.setDate(sdt);
				String str = G.Shlg[ii];
				// A trailing slash is trimmed for display only; G.Shlg keeps it.
				if (str.endsWith("/")) str = str.substring(0,str.length()-1);
				pData.setStr(str);
				adapter.add(pData);
			}
			titl.setText("接続履歴 " +G.Shcnt +" / 20");
			break;
		case 3:
			for ( int ii=G.Fdcnt-1 ; ii>=0 ; ii-- ){
				pData = new AppData();
				sdt = String.format("%02d　",ii+1)+G.Fddt[ii];
				pData.setDate(sdt);
				pData.setStr(G.Fdlg[ii]);
				adapter.add(pData);
			}
			titl.setText("ﾌｫﾙﾀﾞ履歴 " +G.Fdcnt +" / 80");
			break;
	}
}
//----------------------------
public class AppData {
	private String date = null;
	private int hit = 0;
	private String str = null;
	private boolean isChecked = false;
	public String getDate() { return date; }
	public int getHit() { return hit; }
	public String getStr() { return str; }
	/**
	 * Used only for mode 3 rows, which show the styled path from Fsel2Pane.rnPath instead of the
	 * plain string.
	 */
	public SpannableStringBuilder getStrSSB() { return Fsel2Pane.rnPath(str); }
	public boolean isChecked() { return isChecked; }

	public void setDate(String dt) { date = dt; }
	public void setHit(int h) { hit = h; }
	public void setStr(String s) { str = s; }
	public void setChecked(boolean bln) { isChecked = bln; }
}
//----------------------------
public class Ladpt extends ArrayAdapter<AppData> {
	/**
	 * Holds the list passed to the constructor, which ArrayAdapter's add and clear also change, so
	 * getCount and getItem see the rows logDsp builds.
	 */
	private List<AppData> appList = null;

	public Ladpt(Context context, int textViewResourceId, List<AppData> objects) {
		super(context, textViewResourceId, objects);
		appList = objects;
	}

	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public AppData getItem(int position) {
		return appList.get(position);
	}

	/**
	 * Cached in the row view's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView date;
		TextView str;
		TextView hit;
		TextView file;
		CheckBox checkBox;
		LinearLayout itemLayout;
		LinearLayout checkLayout;
	}

	@Override
	public View getView(final int pos, View converView, ViewGroup parent) {
		View v = converView;
		ViewHolder holder = null;
		if(converView == null) {
			LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mInflater.inflate(R.layout.cpitem, null);
			holder = new ViewHolder();
			holder.date = (TextView)v.findViewById(R.id.cpdate);
			holder.str = (TextView)v.findViewById(R.id.cpstr);
			holder.hit = (TextView)v.findViewById(R.id.hit);
			holder.file = (TextView)v.findViewById(R.id.file);
			holder.checkBox = (CheckBox)v.findViewById(R.id.Dsl);
			holder.itemLayout = (LinearLayout)v.findViewById(R.id.LTP);
			holder.checkLayout = v.findViewById(R.id.LCK);
			// Hit and file fields are hidden only at inflation; since mode is set once in
			// onCreate, recycled rows keep the right visibility.
			if (mode != 1){
				holder.hit.setVisibility(View.GONE);
				holder.file.setVisibility(View.GONE);
			}
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}

		AppData data = getItem(pos);
		holder.date.setText(data.getDate());
		holder.hit.setText(""+data.getHit());
		if (mode != 3)
			holder.str.setText(data.getStr());
		else
			holder.str.setText(data.getStrSSB());
		holder.checkBox.setChecked(data.isChecked());
		// Listeners are recreated on every bind so the captured pos matches the row a recycled
		// view now shows.
		holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lviwClick(true,pos,false);
			}
		});
		holder.checkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lviwClick(true,pos,true);
			}
		});
		holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				lviwClick(false,pos,false);
				// Returning true consumes the long press so the item's short-click listener does
				// not fire as well.
				return true;
			}
		});
		return v;
	}
}
}
