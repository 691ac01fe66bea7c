/*
 * Relative layout that overlays a scrim drawable on the parts of its edges taken by system window
 * insets. The drawable comes from the first attribute of the ScrimInsetsFrameLayout styleable at
 * construction. fitSystemWindows keeps a copy of the insets and posts an invalidate on the next
 * animation frame. draw renders the children and then paints the drawable in four strips, top and
 * bottom at full width and the sides between them. Attach and detach set and clear the drawable's
 * callback.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Holds the latest insets; no strips are drawn until this is set.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * Shared across all four strips to avoid per-frame allocation.
     */
    private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Styleable from the frame layout, shared by all three scrim layouts.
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

        // The save and restore pair confines the scroll translation to the scrim drawing.
        final int sc = canvas.save();
        // Offsetting by scroll keeps the strips over the window edges instead of the scrolled
        // content.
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
        // The left edge is width minus insets.right. For width 1080 and right 48 the strip spans x
        // 1032 to 1080.
        scrimDrawable.setBounds(tempBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy, independent of the caller's Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules the redraw for the next animation frame.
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
