/*
 * A RoundButton variant that draws a tinted triangle just below its button area, and only while it
 * is selected. The triangle bitmap is built once from the "triangle" drawable and shared by every
 * instance. measureWidthAndHeight adds the triangle's height to the reported height and centres
 * the triangle horizontally. The parent's normal and selected colors are swapped at construction.
 * The view consumes touch events without acting on them.
 */
package com.telderen.master.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telderen.master.R;

public class CategoryView extends RoundButton {
    /**
     * Created by the first constructed instance and then shared; measureWidthAndHeight and onDraw
     * use it without a null check.
     */
    static Bitmap triangleBitmap = null;
    Rect triangleRect = new Rect();

    public CategoryView(Context context) {
        super(context);
        intit();
    }

    public CategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        intit();
    }

    @Override
    protected void measureWidthAndHeight(int[] dimens) {
        super.measureWidthAndHeight(dimens);
        // Example: measured width 120 and triangle width 20 give left 50 and right 70. Top is the
        // parent's height, which is then grown by the triangle's height.
        triangleRect.left = (dimens[0] - triangleBitmap.getWidth()) / 2;
        triangleRect.top = dimens[1];
        dimens[1] += triangleBitmap.getHeight();
        triangleRect.bottom = dimens[1];
        triangleRect.right = triangleRect.left + triangleBitmap.getWidth();
    }

    protected Bitmap drawableToBitmap(Drawable drawable) {
        // The tint is drawn over a mutable ARGB_8888 copy of the drawable's own bitmap, so the
        // returned bitmap carries the color. The cast requires a BitmapDrawable resource.
        drawable.setColorFilter(getResources().getColor(R.color.triangle_color), PorterDuff.Mode.SRC_ATOP);
        Bitmap b = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Canvas myCanvas = new Canvas(b);
        drawable.setBounds(0, 0, myCanvas.getWidth(), myCanvas.getHeight());
        drawable.draw(myCanvas);
        return b;
    }

    private void intit() {
        if (triangleBitmap == null)
            triangleBitmap = drawableToBitmap(
                    getResources().getDrawable(getResources().getIdentifier("triangle", "drawable", getContext().getPackageName())));
        // The parent's colors and text colors are swapped, so the unselected look uses the
        // parent's selected colors and vice versa.
        int swap = selectedColor;
        selectedColor = normalColor;
        normalColor = swap;
        swap = selectedTextcolor;
        selectedTextcolor = normalTextColor;
        normalTextColor = swap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every event. Touch listeners set on this view, such as the one HSView sets,
        // still run first.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected) {
            canvas.drawBitmap(triangleBitmap, null, triangleRect, null);
        }
    }
}
