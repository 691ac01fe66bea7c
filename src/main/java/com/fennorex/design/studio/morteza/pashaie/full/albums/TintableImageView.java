/*
 * Image view that tints its drawable with a color state list. It picks the color for the current
 * drawable state and applies it as a color filter using a Porter-Duff mode, SRC_IN by default. The
 * list comes from the first styleable attribute at construction or from setTintList.
 * drawableStateChanged reapplies it for stateful lists, so pressed or selected states get their
 * own color.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void updateTint()
    {
        if (tintList != null)
        {
            // Falls back to color 0 when the list has no entry for the current state.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // If a referenced resource is missing, the exception ends the read and the view keeps no
        // tint list.
        try
        {
            if (context != null)
            {
                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                final int colorListResourceId = typedArray.getResourceId(0, 0);
                // A resource id is resolved through AppCompatResources so that color-list
                // resources load across platform versions. Without an id, the attribute is read
                // directly as a list.
                if (colorListResourceId != 0)
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, colorListResourceId);
                else
                    tintList = typedArray.getColorStateList(0);
                typedArray.recycle();
                updateTint();
            }
        }
        catch (Resources.NotFoundException e)
        {
        }
    }

    public final void setTintList(ColorStateList tintList, PorterDuff.Mode mode)
    {
        this.tintList = tintList;
        // The mode is stored even when the list is null, so a later updateTint uses it.
        this.tintMode = mode;
        if (tintList != null)
        {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        }
        else
        {
            // A null list clears any filter, including one applied earlier by updateTint.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A list that is not stateful has a single color that is already applied, so no update is
        // needed.
        if (this.tintList != null && this.tintList.isStateful())
            updateTint();
    }
}
