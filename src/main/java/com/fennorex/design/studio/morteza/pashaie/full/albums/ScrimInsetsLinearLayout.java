/*
 * Linear layout that shades the inset areas along its edges with a scrim drawable taken from the
 * shared ScrimInsetsFrameLayout styleable. It stores the insets when the framework delivers them,
 * then triggers an animation-timed invalidate. On each draw it lays the drawable over the top,
 * bottom, left and right strips after the children have been painted. The drawable's callback is
 * set to this view on attach and cleared on detach, which keeps an animated drawable from
 * invalidating a view that has left the window.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Null until fitSystemWindows runs; draw returns early while it is null.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * Single reusable Rect for the four strip bounds.
     */
    private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Index 0 read below is the first attribute of the shared styleable.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets == null || scrimDrawable == null) return;

        // Saving first lets restoreToCount drop the scroll translation once all strips are drawn.
        final int sc = canvas.save();
        // Translating by the scroll offsets pins the strips to the visible edges while the content
        // scrolls.
        canvas.translate(getScrollX(), getScrollY());

        // Top
        tempBounds.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        // Bottom
        tempBounds.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        // Left
        tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        // Right
        tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the Rect so that later changes by the caller do not alter what draw uses.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Returns true to mark the insets as handled here.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
