/*
 * Frame layout that paints its own background as a pill shape with a corner radius of half its
 * height. It uses the selected color while pressed and the background color otherwise. Touches are
 * handled here rather than by View's click handling, and a white color turns the pressed highlight
 * off.
 */
package com.telderen.master.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.telderen.master.R;

public class RoundRectangle extends FrameLayout {
	View.OnClickListener listener;
	int backgroundColor = 0xFF37AAED;
	int selectedColor = 0xFF4A270B;
	public boolean selected = false;
	public boolean enable_selection = true;
	Paint p = new Paint();
	public void setEnableSelection(boolean enable_selection) {
		this.enable_selection = enable_selection;
	}
	
	public RoundRectangle(Context context) {
		super(context);
		selectedColor = getResources().getColor(R.color.round_rectangle_selected_color);
		// FrameLayout skips onDraw by default; this turns drawing back on so the shape gets
		// painted.
		setWillNotDraw(false);
	}
	
	public RoundRectangle(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		selectedColor = getResources().getColor(R.color.round_rectangle_selected_color);
		setWillNotDraw(false);
	}

	public RoundRectangle(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		selectedColor = getResources().getColor(R.color.round_rectangle_selected_color);
		setWillNotDraw(false);
	}
	
	@Override
	public void setSelected(boolean b) {
		// With selection disabled the flag keeps its value, but a redraw is still posted.
		if (enable_selection)
			selected = b;
		postInvalidate();
	}
	
	public void setColor(int color) {
		// Setting white turns selection off, and a later non-white color does not turn it back on.
		if (color == Color.WHITE) {
			setEnableSelection(false);
		}
		backgroundColor = color;
		postInvalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
			setSelected(false);
			if (listener != null && new Rect(0, 0, getWidth(), getHeight()).contains((int) event.getX(), (int) event.getY())) listener.onClick(this);
			break;
		case MotionEvent.ACTION_CANCEL:
			setSelected(false);
			break;
		case MotionEvent.ACTION_DOWN:
			setSelected(true);
			break;
		}
		return true;
		
	}
	
	public void setOnClickListener(View.OnClickListener l) {
		this.listener = l;
		super.setOnClickListener(l);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int h = getHeight();
		int w = getWidth();
		if (selected) p.setColor(selectedColor);
		else  p.setColor(backgroundColor);
		
		p.setAntiAlias(true);
		// A radius of h/2 gives fully round ends, so a 40 px tall view gets a 20 px radius.
		canvas.drawRoundRect(new RectF(0, 0, w, h), h/2, h/2, p);
	}
}
