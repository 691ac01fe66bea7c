/*
 * Drives the app's custom views and decorations inside Robolectric and checks their visible
 * effects: pixels drawn into bitmaps, focus, visibility, colour filters, recorded texture limits,
 * nested-scroll offers and item offsets. Views are built directly on an activity made in setUp,
 * with attributes supplied by a helper, so no layout inflation is involved. The WebView test swaps
 * the view's provider for proxies that record each touch before passing it on. That lets it
 * compare what the web content receives with what the nested-scrolling parent was offered.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes Canvas calls fill real pixels, which the bitmap assertions in this
 * class read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Every test builds its views on this live launcher activity as their Context.
        activity = Robolectric.setupActivity(Activity000.class);
    }

    /**
     * Builds a one-attribute set, so each view under test sees only the attribute being checked
     * and its defaults for the rest.
     */
    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    @Test
    public void scrimIsDrawnOnlyOverTheInsetStrips() throws Exception {
        // The same red scrim attribute is fed to all three layout kinds, and each must draw it the
        // same way.
        AttributeSet red = attrs(R.attr.insetForeground, "#FFFF0000");
        for (ViewGroup layout : new ViewGroup[] {new ScrimInsetsFrameLayout(activity, red),
                new ScrimInsetsLinearLayout(activity, red), new ScrimInsetsRelativeLayout(activity, red)}) {
            // Sizing the layout to 100 by 200 before the insets arrive gives the strips a frame to
            // be measured against.
            layout.layout(0, 0, 100, 200);
            // fitSystemWindows is protected on View, so it is reached through reflection; the
            // layout must consume the insets and return true.
            Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            assertTrue((Boolean) fit.invoke(layout, new Rect(5, 10, 6, 20)));
            // Insets of left 5, top 10, right 6 and bottom 20 put the strips at y below 10, y from
            // 180, x below 5 and x from 94. Each probe below falls in one strip, and the centre
            // point (50, 100) must stay fully transparent.
            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(Color.RED, bitmap.getPixel(50, 190));
            assertEquals(Color.RED, bitmap.getPixel(2, 100));
            assertEquals(Color.RED, bitmap.getPixel(97, 100));
            assertEquals(0, bitmap.getPixel(50, 100));
        }
    }

    @Test
    public void panelIsHiddenWhenItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(activity, attrs(R.attr.animationDuration, "150"));
        // Calling the listener field directly, with no Animation object, checks that the end
        // handler alone hides the panel without any animation running.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintComesFromTheAttributeAndClearsWithNoList() {
        TintableImageView image = new TintableImageView(activity, attrs(R.attr.tint, "#FF00FF00"));
        // The colour attribute alone must yield a source-in filter of that colour; passing a null
        // list must then remove the filter entirely.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        image.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertEquals(null, image.getColorFilter());
    }

    @Test
    public void scrollingTextStaysFocused() {
        ScrollingTextView text = new ScrollingTextView(activity);
        // Simulates the window losing focus; the view must still report itself focused afterwards.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    @Test
    public void textureLimitsAreRecordedFromAHardwareCanvasOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // The layout must start out drawing, or onDraw would never be reached to read the limits.
        assertFalse(layout.willNotDraw());
        // A Canvas that claims hardware acceleration with distinct limits, 4096 wide and 2048
        // high, so a swapped width and height would fail the asserts.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // The limits land in static fields of TextureLimits, shared by every user in the process
        // rather than kept on the layout.
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        // Once the limits are read the layout turns drawing off, so later frames skip onDraw and
        // the values are recorded once.
        assertTrue(layout.willNotDraw());
    }

    /**
     * The y of each event that reaches the WebView's own touch handling.
     */
    private static List<Float> touchesReaching(WebView web) {
        final List<Float> ys = new ArrayList<>();
        // The real provider and its delegate are captured before the swap, so both proxies forward
        // to the real objects and not back into themselves.
        final WebViewProvider provider = ReflectionHelpers.getField(web, "mProvider");
        final WebViewProvider.ViewDelegate delegate = provider.getViewDelegate();
        // The recording delegate notes the y of each onTouchEvent call, then forwards every call
        // unchanged.
        final Object recording = Proxy.newProxyInstance(WebView.class.getClassLoader(),
                new Class<?>[] {WebViewProvider.ViewDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onTouchEvent")) {
                        ys.add(((MotionEvent) args[0]).getY());
                    }
                    return method.invoke(delegate, args);
                });
        // The outer proxy hands out the recording delegate from getViewDelegate and passes all
        // other provider calls to the real provider.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(),
                new Class<?>[] {WebViewProvider.class}, (proxy, method, args) ->
                        method.getName().equals("getViewDelegate") ? recording : method.invoke(provider, args)));
        // The list is live: it grows as later touches reach the delegate.
        return ys;
    }

    @Test
    public void dragIsOfferedToTheNestedScrollingParent() {
        final List<Integer> offered = new ArrayList<>();
        // A parent that accepts only vertical nested scrolls, records each offered dy, then
        // consumes and scrolls by half of it; for dy 20 it takes 10 and moves 10.
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                offered.add(dy);
                consumed[1] = dy / 2;
                scrollBy(0, dy / 2);
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        activity.setContentView(parent);
        // The recorder is installed after attachment; its entries are, in order, the down, the two
        // moves and the up.
        List<Float> reaching = touchesReaching(web);
        long now = SystemClock.uptimeMillis();
        // The down at y 300 must start a nested scroll with the parent.
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        assertTrue(web.hasNestedScrollingParent());
        // Moving from 300 to 280 offers dy 20, the previous y minus the current y, to the parent.
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 280, 0));
        assertEquals(20, (int) offered.get(0));
        // The parent has moved the view, so a move and an up at one spot must reach it alike.
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 260, 0));
        web.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 260, 0));
        assertEquals(reaching.get(3), reaching.get(2));
        // The up ends the nested scroll, so no parent is left attached to it.
        assertFalse(web.hasNestedScrollingParent());
    }

    /**
     * A view holder that lets the decoration draw a divider only for the item at adapter position
     * 2.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return getAdapterPosition() == 2;
        }
    }

    /**
     * Builds four 10 by 10 rows in the given orientation with the divider decoration. It then
     * measures and lays them out at exactly 400 by 400, so all four children exist and have
     * positions for getChildAt.
     */
    private RecyclerView rows(int orientation) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(activity);
                row.setLayoutParams(new RecyclerView.LayoutParams(10, 10));
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        recycler.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, orientation));
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 400, 400);
        return recycler;
    }

    @Test
    public void dividersOnlyWhereTheFilterAllows() {
        RecyclerView recycler = rows(LinearLayoutManager.VERTICAL);
        SelectiveDividerItemDecoration decoration = (SelectiveDividerItemDecoration) recycler.getItemDecorationAt(0);
        // Offsets are checked against the material padding. Child 1, not allowed a divider, gets
        // just that padding above. Child 2, which its filter allows, gets more than the padding
        // above. Child 3, the last, gets the padding below and nothing above.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect first = new Rect();
        decoration.getItemOffsets(first, recycler.getChildAt(1), recycler, null);
        assertEquals(new Rect(0, padding, 0, 0), first);
        Rect divided = new Rect();
        decoration.getItemOffsets(divided, recycler.getChildAt(2), recycler, null);
        assertTrue(divided.top > padding);
        Rect last = new Rect();
        decoration.getItemOffsets(last, recycler.getChildAt(3), recycler, null);
        assertEquals(new Rect(0, 0, 0, padding), last);
    }

    @Test
    public void dividerIsDrawnInTheGapBeforeItsItem() {
        // Runs once per orientation. One probe sits a pixel before child 2's leading edge, above
        // it when vertical and left of it when horizontal. The other sits at the edge itself, and
        // both are 5 across, inside the 10-pixel rows.
        for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            RecyclerView recycler = rows(orientation);
            Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            recycler.getItemDecorationAt(0).onDraw(new Canvas(bitmap), recycler, null);
            View divided = recycler.getChildAt(2);
            boolean vertical = orientation == LinearLayoutManager.VERTICAL;
            int before = vertical ? bitmap.getPixel(5, divided.getTop() - 1) : bitmap.getPixel(divided.getLeft() - 1, 5);
            int inside = vertical ? bitmap.getPixel(5, divided.getTop()) : bitmap.getPixel(divided.getLeft(), 5);
            // The divider must paint the gap before the allowed item and leave the item itself
            // fully transparent.
            assertTrue(Color.alpha(before) > 0);
            assertEquals(0, inside);
        }
    }
}
