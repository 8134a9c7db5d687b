/*
 * Draws one line of text on a rounded rectangle sized to the text and handles touches itself.
 * Pressing sets selected, which switches the fill and text colors, and releasing inside the bounds
 * calls the click listener. The text paint is static and shared by all instances, built on first
 * use.
 */
package com.telderen.master.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telderen.master.R;
import com.telderen.master.utilities.Globals;

public class RoundButton extends View {
	
	/**
	 * Shared by every instance. textSize is set together with the paint in getPaint, so it reads 0
	 * until the first getPaint call.
	 */
	static TextPaint paint = null;
	static float textSize = 0;
	int normalTextColor = Color.WHITE;
	/**
	 * White at alpha 0x50, used for the text while pressed.
	 */
	int selectedTextcolor = 0x50FFFFFF;
	
	public RoundButton(Context context) {
		super(context);
	}

	public RoundButton(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	String text = "";
	boolean selected = false;
	Rect textRect = new Rect();
	
	
	TextPaint getPaint() {
		if (paint == null){
			// 14 dp in pixels, so 28 px at density 2.0; it is computed once from the first
			// instance's resources.
			textSize = 14*getResources().getDisplayMetrics().density;
			paint = new TextPaint();
			paint.setTextSize(textSize);
			paint.setTypeface(Globals.boldFont);
		}
	
		return paint;
	}
	
	@Override
	public void setSelected(boolean b) {
		selected = b;
		postInvalidate();
	}
	
	public void setText(String text) {
		this.text = text;
		// New text can change the width, so a fresh measure is requested as well as a redraw.
		requestLayout();
		postInvalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int[] dimens = new int[2];
		
		measureWidthAndHeight(dimens);
		
		int width = dimens[0];
        int height = dimens[1];
        
        // The parent's measure specs are ignored; the size always comes from the text.
        setMeasuredDimension(width, height);
	}

	/**
	 * Width is the text width plus 20 dp and height a fixed 26 dp, with a 3 dp margin on each
	 * side. rect is set here for onDraw. At density 2 with 100 px of text, rect spans 6 to 146,
	 * the measured width is 152 and the height 52.
	 */
	protected void measureWidthAndHeight(int[] dimens) {
		getPaint().getTextBounds(text, 0, text.length(), textRect);
		int width = (int)(textRect.width() + 20*getContext().getResources().getDisplayMetrics().density);
		int height = (int) (26*getContext().getResources().getDisplayMetrics().density);
		int margin = (int) (3*getResources().getDisplayMetrics().density);
		rect.set(margin, 0, margin+width, height);
        width += 2*margin;
        
        dimens[0] = width;
        dimens[1] = height;
	}

	
	
	
	View.OnClickListener l;
	/**
	 * Always consumes the event so the later UP and CANCEL arrive here. The click fires only if
	 * the finger lifts inside the view's bounds.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
			setSelected(false);
			if (l != null && new Rect(0, 0, getWidth(), getHeight()).contains((int) event.getX(), (int) event.getY())) l.onClick(this);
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
	
	/**
	 * Kept in its own field because onTouchEvent calls it directly instead of relying on View's
	 * click handling.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		this.l = l;
		super.setOnClickListener(l);
	}
	
	RectF rect = new RectF();
	/**
	 * Fill paint shared by every instance; onDraw sets its color before each use.
	 */
	static Paint painter = new Paint();
	int normalColor = getResources().getColor(R.color.dark_button_Selected);
	int selectedColor = getResources().getColor(R.color.light_button_notSelected);
	@Override
	protected void onDraw(Canvas canvas) {
		getPaint().setColor(Color.WHITE);
		painter.setAntiAlias(true);
		

		
		if (selected) {
			painter.setColor(selectedColor);
			getPaint().setColor(selectedTextcolor);
		} else {
			painter.setColor(normalColor);
			getPaint().setColor(normalTextColor);
		}
		canvas.drawRoundRect(rect, 10*getContext().getResources().getDisplayMetrics().density, 10*getContext().getResources().getDisplayMetrics().density, painter);
		// The text baseline sits 13 dp from the left and textSize plus 5 dp from the top.
		canvas.drawText(text, 13*getResources().getDisplayMetrics().density, textSize+5*getResources().getDisplayMetrics().density, getPaint());
	}
}
