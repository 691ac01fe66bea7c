/*
 * Frame layout that paints a drawable over the edge strips covered by system window insets.
 * fitSystemWindows stores a copy of the insets and schedules a redraw. draw then paints the
 * children first and the drawable on top, as four strips around the edges. The drawable is read
 * once at construction from the first attribute of the styleable. Its callback points at this view
 * only between attach and detach, so the drawable's own invalidations reach the view only while it
 * is in a window.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Copy of the last insets passed to fitSystemWindows; null until the first call, and draw
     * paints no strips while it is null.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * Reused for every strip, so draw allocates no Rect per frame.
     */
    private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback
    {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (typedArray != null)
        {
            scrimDrawable = typedArray.getDrawable(0);
            typedArray.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets == null || scrimDrawable == null)
        {
            return;
        }
        // The save comes before the translate so that restoreToCount undoes the translation.
        // Shifting by the scroll offsets keeps the strips on the visible edges rather than moving
        // them with scrolled content.
        int saveCount = canvas.save();
        canvas.translate(getScrollX(), getScrollY());
        // Worked example for a 1080x1920 view with insets top 63, bottom 126, left 0, right 0: the
        // top strip is 0,0 to 1080,63 and the bottom strip is 0,1794 to 1080,1920. The side strips
        // run from 63 to 1794 and have zero width.
        tempBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);
        tempBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);
        // The side strips span only between the top and bottom strips, so the corners are not
        // painted twice.
        tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);
        tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Stored as a copy, so later changes to the caller's Rect cannot move the strips.
        this.insets = new Rect(insets);
        // Enables onDraw-style drawing only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as handled by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }
}
