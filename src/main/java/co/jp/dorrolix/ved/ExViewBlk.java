/*
 * Transparent overlay view that draws the blinking text cursor for whichever pane is active.
 * Position, blink phase and paint live in static fields, so every instance draws the same cursor.
 * onDraw picks the slot, font size and vertical offset, then hands the drawing to Cursor.
 */
package co.jp.dorrolix.ved;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

final class ExViewBlk extends View
{
	/**
	 * Index 0 or 1 per pane; a negative x hides that pane's cursor.
	 */
	static int[] xp = new int[2];
	static int[] yp = new int[2];
	static boolean onOff;
	static Paint paint = new Paint();

	public ExViewBlk( Context context )
	{
		super( context );
		setFocusable( true );
	}

	public ExViewBlk( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		setFocusable( true );
	}

	protected void onDraw( Canvas canvas )
	{
		final int fsz, ofs;
		int t, l;

		if( Dsp.editBlk==null )
		{
			t = G.v;
			fsz = G.fsz[t];
			ofs = (int)Dsp.pgV[t].getY();
			// Slot 1 adds the pgL offset and falls back to the view's own offset if that lookup
			// throws.
			if( t==1 )
			{
				try{
					l = ofs + (int)Dsp.pgL[t].getY();
				}catch(Exception e){ l = ofs;}
			}
			else l = ofs;
		}
		else
		{
			// While a block is edited, slot 0 and G.efsz are always used.
			t = 0;
			fsz = G.efsz;
			ofs = (int)G.exed.getY();
			l = ofs;
		}

		if( xp[t]>=0 )
			Cursor( canvas, paint, onOff, xp[t], l+yp[t], fsz );
	}

	/**
	 * dr selects the cursor colour or the background colour, so drawing with dr false erases it.
	 * In line mode, fsz 20 gives xw 4 and yw 24: a horizontal line from x-4 to x+24 when G.ved,
	 * else a vertical one.
	 */
	public static void Cursor( Canvas canvas, Paint paint, boolean dr, int x, int y, int fsz )
	{
		paint.setColor( dr ? G.clcu : G.clbk );
		paint.setStrokeWidth( G.crLine ? 6.0f : 4.0f );
		paint.setStyle( Paint.Style.STROKE );
		if( !G.crLine )
			canvas.drawRect( x, y, x+fsz, y+fsz, paint );
		else
		{
			int xw = (int)(fsz * 0.2f);
			int yw = (int)(fsz * 1.2f);
			if( G.ved )
			{
				canvas.drawLine( x-xw, y, x+yw, y, paint );
			}
			else canvas.drawLine( x, y-xw, x, y+yw, paint );
		}
	}
}
