/*
 * Item decoration for linear RecyclerView lists that draws the theme's list divider only before
 * items whose view holder allows it. It also adds edge padding at the first counted item and the
 * last item. getItemOffsets reserves the gap before each item, which is base padding plus the
 * divider size when a divider is shown. onDraw paints the divider into that gap using the same
 * position and shouldDrawDivider test. Both methods must keep agreeing on which items get a
 * divider. Holders that implement DividerFilter decide for themselves; all others use
 * defaultShowDivider.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Implemented by a view holder to choose its own divider. The holder's type is checked on
     * every layout and draw pass.
     */
    public interface DividerFilter {
        boolean isDividerEnabled();
    }

    private Drawable divider;
    private int orientation;
    /**
     * Used for holders that do not implement DividerFilter. It is never assigned in this class, so
     * it stays false.
     */
    private boolean defaultShowDivider;
    /**
     * When true, the leading padding goes to position 1 instead of position 0.
     */
    private boolean skipFirstItem;
    /**
     * Added to the gap before every item that shows a divider.
     */
    private int basePadding;
    private int padding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's android:listDivider. Its intrinsic height or width sets the divider
        // thickness in both methods.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only the LinearLayoutManager orientations are accepted; any other value throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipFirstItem = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = basePadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return holder instanceof DividerFilter ? ((DividerFilter) holder).isDividerEnabled() : defaultShowDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        // Example with skipFirstItem true and 10 items: position 1 gets leading padding and
        // position 9 gets trailing padding. Position 0 gets neither unless it is also the last
        // item. Because of the else-if, a position that is both first counted and last, such as
        // position 1 of 2, gets only the leading padding.
        int skipCount = skipFirstItem ? 1 : 0;
        int itemCount = parent.getAdapter().getItemCount();
        int s = 0;
        int e = 0;
        if (position == skipCount) {
            // First item decoration
            s = padding;
        } else if (position == itemCount - 1) {
            // Last item decoration
            e = padding;
        }
        // Worked example for vertical position 1 with padding 16, basePadding 16 and a divider 2
        // pixels tall: s becomes 32, so the top offset is 34 and the bottom offset is 0.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            s += basePadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, s + divider.getIntrinsicHeight(), 0, e);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(s + divider.getIntrinsicWidth(), 0, e, 0);
            }
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, s, 0, e);
        } else {
            outRect.set(s, 0, e, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicHeight();
            // Position 0 never has a divider drawn, as getItemOffsets leaves it no gap.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adds the child's translation, offset by 0.5 and truncated to int, so the
                    // divider follows items while they animate.
                    int translate = (int) (child.getTranslationY() + 0.5f);
                    // Ends at the outer edge of the child's top margin, in the gap above it.
                    int top = child.getTop() - params.topMargin - height + translate;
                    int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            // Horizontal dividers span the parent's height inside its top and bottom padding.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            int width = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translate = (int) (child.getTranslationX() + 0.5f);
                    // The horizontal case mirrors the vertical one: the divider ends at the outer
                    // edge of the child's left margin.
                    int left = child.getLeft() - params.leftMargin - width + translate;
                    int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
