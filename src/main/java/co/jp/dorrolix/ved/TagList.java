/*
 * Lists either tags or formatted rows for the current M.ti() index, chosen once by the launching
 * intent's "Row" extra and kept in rowf. onCreate resolves the four radio buttons, reads the
 * default text sizes from the tgitem layout and fills the shared Ladpt adapter through listDsp or
 * listDspRow. The radio buttons rebuild the list with a different maximum line count per row.
 * Tapping a row writes the target position into G so that line sits mid-screen, finishes the
 * activity and asks Dsp to redraw the page and title.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagList extends Activity {

    Ladpt adapter;
    TextView titl;
    ListView listView;
	boolean rowf;
    /**
     * rb[i] selects line[i], so the buttons give rows a maximum of 1, 2, 3 or 5 text lines.
     */
    RadioButton rb[] = new RadioButton[4];
    int line[] = {1,2,3,5};
    /**
     * Index into both rb and line; it starts at 1, so rows first show two lines.
     */
    int lno;
    
    /**
     * Zero is the pixel unit for setTextSize, which matches the pixel values that getTextSize
     * returns below.
     */
    int  		CUPX;        // text size unit (pixels)
    
    float   strTextSize;
    float   numTextSize;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(!G.stbd) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.taglist);

        titl = (TextView)findViewById(R.id.Titl);
        listView = (ListView)findViewById(R.id.listV);
        for(int i=0;i<4;i++) {
            // Buttons are found by the ids Rb0 to Rb3, so the layout must define all four.
            final int id_rb = getResources().getIdentifier( "Rb"+i, "id", G.pack );
            rb[i]   = (RadioButton)findViewById(id_rb);
        }
        lno = 1;
        rb[lno].setChecked(true);
        
        CUPX = 0;
        
        // Get text size
        LayoutInflater inflater = getLayoutInflater();
        // This row layout is inflated only to read its text sizes and is never attached to the
        // screen.
        LinearLayout li = (LinearLayout)inflater.inflate(R.layout.tgitem, null);
        TextView str = (TextView)li.findViewById(R.id.tgstr);
        strTextSize = str.getTextSize();
        TextView num = (TextView) li.findViewById(R.id.tgnum);
        numTextSize = num.getTextSize();
        
        adapter = new Ladpt(this, 0, new ArrayList<AppData>());
        
        rowf=getIntent().getBooleanExtra("Row", false);
        if(!rowf) listDsp(); else listDspRow();
    	
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
            	int[] clm;
            	if(!rowf) {
	            	// In tag mode, clm[0] is added to the line index, clm[2] to the text offset,
	            	// and clm[1] goes to G.clm further down.
	            	int pg=Dsp.tagR[M.ti()][pos];
	            	clm=M.getClm(pg,Dsp.tagP[M.ti()][pos]);
			        G.cl[G.v]=Idx.rlBuf[M.ti()][pg]+clm[0];
				    G.tpt[G.v]=G.lp[M.ti()][Idx.rlBuf[M.ti()][pg]]+clm[2];
				    G.tpf=true;
            	} else {
            		clm=M.getClm(Dsp.rinfR[M.ti()][pos],0);
            		G.cl[G.v]=Idx.rlBuf[M.ti()][Dsp.rinfR[M.ti()][pos]]+clm[0];
				    G.tpt[G.v]=G.lp[M.ti()][Idx.rlBuf[M.ti()][Dsp.rinfR[M.ti()][pos]]];
				    G.tpf=true;
            		if(Dsp.RowFl!=null) Dsp.FlyClose();
            	}
            	int h=(G.lnv[G.v]-1)/2;
            	G.ln=G.lnv[G.v]-h-1;
            	G.clm=clm[1];
            	G.cl[G.v]-=h;
            	if(G.cl[G.v]<0) {
            		G.ln=G.lnv[G.v]-(G.cl[G.v]+h)-1;
            		G.cl[G.v]=0;
            	}
            	// finish only schedules the close, so the redraw below still runs in this handler.
            	TagList.this.finish();
            	G.call=1;
            	Dsp.tagExe=false;
            	Dsp.pageDsp();
            	new Dsp().titleDsp();
            }
        });
    }

    
    
    /**
     * Matches the clicked view against the four buttons by identity. A view that matches none
     * leaves lno unchanged.
     */
    public void Rb(View view) {
		RadioButton r;
    	for(int i=0;i<rb.length;i++) {
    		r=rb[i];
    		if(r==view) {
    			lno=i;
    			break;
    		}
    	}
        if(!rowf) listDsp(); else listDspRow();
    }
    
    public void Close(View view) {
		TagList.this.finish();
    }

    void listDsp() {
        // Setting the adapter again makes the ListView drop its recycled rows, so new rows are
        // inflated with the current maximum line count.
        listView.setAdapter(adapter);
        adapter.clear();
        for(int i = 0; i < Dsp.tagCnt[M.ti()]; i++) {
        	// For i=0 and tagR value 4 this gives "1. 005".
        	String nam=String.format("%d. %03d",i+1,Dsp.tagR[M.ti()][i]+1)	;
            String txt=Dsp.tagS[M.ti()][i];
        	AppData data = new AppData();
            data.setData(txt);
            data.setNum(nam);
            adapter.add(data);
        }
        String txt="付箋一覧　";
        titl.setText(txt+(Dsp.tagId+1)+" / "+Dsp.tagCnt[M.ti()]);
    }

    void listDspRow() {
        listView.setAdapter(adapter);
        adapter.clear();
        for(int i = 0; i < Dsp.rinfC[M.ti()]; i++) {
        	String txt,col;
        	txt=Dsp.rinfR[M.ti()][i]+1+"： ";
        	// b is where the row's line starts in M.tbf(), and e is the distance from b to that
        	// line's newline.
        	int b=G.lp[M.ti()][Idx.rlBuf[M.ti()][Dsp.rinfR[M.ti()][i]]];
        	int e=M.tbf().substring(b).indexOf("\n");
        	if(e<0)e=M.tbf().length()-b-1; // a last line without a newline ends at the EOF mark
        	txt+=M.tbf().substring(b,b+e);
        	// Row number followed by the three rinfV values, such as "1. 3 0 7".
        	col=String.format("%d. %d %d %d",
        	    		i+1,
        	    		Dsp.rinfV[M.ti()][i][0],
        	    		Dsp.rinfV[M.ti()][i][1],
        	    		Dsp.rinfV[M.ti()][i][2]
        	    		);
            AppData data = new AppData();
            data.setData(txt);
            data.setNum(col);
            adapter.add(data);
        }
        String txt="書式付加一覧　";
        // The row count is shown against a fixed "5k" label.
        titl.setText(txt+(Dsp.rinfC[M.ti()])+" / 5k");
    }

    
    public class AppData {
        private String text = null;
        private String number = null;

        public String getData(){
            return text;
        }
        public String getNum(){
            return number;
        }

        public void setData(String text){
            this.text = text;
        }
        
        public void setNum(String number){
            this.number = number;
        }
    }

    public class Ladpt extends ArrayAdapter<AppData> {

        /**
         * getCount and getItem read this list, the one that was passed to the constructor.
         */
        private List<AppData> appList = null;

        public Ladpt(Context context, int textViewResourceId, List<AppData> objects) {
            super(context, textViewResourceId, objects);
            this.appList = objects;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Row views are reused, and the holder saves repeated findViewById lookups.
            if (null == convertView) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.tgitem, null);
                holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.tgstr);
                // The maximum line count is applied only when a row is inflated, not when a
                // recycled row is reused.
                holder.textView.setMaxLines(line[lno]);
                holder.numberView = (TextView) view.findViewById(R.id.tgnum);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            final AppData data = (AppData) getItem(position);
            // Sizes are recomputed on every bind from the measured defaults times G.mag[G.mnMg],
            // so reused rows follow the current factor.
            holder.textView.setTextSize(CUPX,strTextSize*G.mag[G.mnMg]);
            holder.numberView.setTextSize(CUPX,numTextSize*G.mag[G.mnMg]);
            holder.textView.setText(data.getData());
            holder.numberView.setText(data.getNum());

            return view;
        }

        private class ViewHolder {
            TextView textView;
            TextView numberView;
        }
    }
}
