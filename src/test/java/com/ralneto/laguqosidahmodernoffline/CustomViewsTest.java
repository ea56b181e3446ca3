/*
 * Exercises the app's custom views under Robolectric. Each view is built from attribute sets
 * assembled in code, then measured, drawn, touched or read by reflection, and the results are
 * compared with values worked out by hand. Every view shares one set-up Activity as its context.
 * ScrollingParent stands in for a nested-scrolling parent and records what the web view offers it,
 * so the split of a drag between parent and child can be checked.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.support.v4.view.NestedScrollingParent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * A fully set-up activity gives the views a themed context and a window whose root ends the
     * search for a reference view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Intrinsic width and height give the image view a known aspect ratio without resources; 200 x
     * 100 is 2:1.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static void measure(View view, int width, int height) {
        // Width is EXACTLY and height is AT_MOST, so the view must derive its height: a width of
        // 300 with a 2:1 image gives 150.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewSizesFromItsAttributes() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(200, 100));
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Both flags fit the image into half the width of the reference ancestor (400 wide).
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
            .addAttribute(R.attr.referenceView, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView capped = new AspectRatioImageView(activity, attrs);
        capped.setImageDrawable(drawable(200, 100));
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        // The reference gets its 400 only from layout params; it is never measured or laid out.
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        reference.addView(capped);
        // The width is capped at 400 * 0.5 = 200, below the 300 offered, and the 2:1 ratio makes
        // the height 100.
        measure(capped, 300, 300);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // No ancestor up to the window's root carries the id: the image is not capped.
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
            .addAttribute(R.attr.referenceView, "@android:id/list").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView uncapped = new AspectRatioImageView(activity, attrs);
        uncapped.setImageDrawable(drawable(200, 100));
        activity.setContentView(uncapped);
        measure(uncapped, 300, 300);
        // The width stays at the 300 offered.
        assertEquals(300, uncapped.getMeasuredWidth());
    }

    @Test
    public void tintableImageViewTintsPerState() {
        // Only a tint colour is given, and the filter that results uses SRC_IN.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // An empty state set matches any state, so it must come last. An unpressed view falls
        // through to green, and a pressed one matches blue first.
        int[][] states = {{android.R.attr.state_pressed}, {}};
        view.setTint(new ColorStateList(states, new int[] {Color.BLUE, Color.GREEN}), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A null tint list removes the colour filter altogether.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertEquals(null, view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDuration() {
        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        SlidingPanel slow = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "750").build());
        // 300 is what a panel gets when no duration attribute is given.
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));
        assertEquals(750, (int) ReflectionHelpers.getField(slow, "duration"));
    }

    @Test
    public void maxTextureSizeLayoutReadsLimitsFromAHardwareCanvas() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // Preset so it can be seen that a software draw leaves the limits unchanged.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 2048;
        // A plain Canvas reports that it is not hardware accelerated, so the layout keeps drawing
        // in order to read the limits later.
        layout.onDraw(new Canvas());
        assertEquals(2048, TextureLimits.maxWidth);
        assertFalse("a software draw leaves the next draw to read the limits", layout.willNotDraw());

        // This canvas claims hardware acceleration and reports 8192 by 4096. Once those are
        // stored, the layout is asserted to stop drawing.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 8192;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 4096;
            }
        });
        assertEquals(8192, TextureLimits.maxWidth);
        assertEquals(4096, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    /**
     * Accepts only vertical nested scrolls and keeps upward drags for itself in the pre-scroll. It
     * records the child's consumed and unconsumed amounts from the last nested scroll.
     */
    static class ScrollingParent extends FrameLayout implements NestedScrollingParent {
        int preScrolled;
        int childConsumed;
        int unconsumed;

        ScrollingParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            // Only drags up are taken before the child scrolls.
            this.preScrolled += Math.max(dy, 0);
            // consumed[1] tells the child how much of dy the parent took. Downward drags report 0
            // here, so the child handles them.
            consumed[1] = Math.max(dy, 0);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            this.childConsumed = dyConsumed;
            this.unconsumed = dyUnconsumed;
        }
    }

    @Test
    public void nestedScrollWebViewOffersDragsToItsParent() {
        ScrollingParent parent = new ScrollingParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        assertTrue(webView.isNestedScrollingEnabled());
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN starts a vertical nested scroll, which the parent accepts.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // A move from y 300 to 280 gives dy = 300 - 280 = 20, a drag up, all of which the parent
        // takes in the pre-scroll.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 280, 0));
        assertEquals(20, parent.preScrolled);
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 280, 0));
        assertFalse(webView.hasNestedScrollingParent());

        // A drag down 30 from scrollY 10 scrolls the view back 10 to its top; the other 20 go to the parent.
        webView.scrollTo(0, 10);
        webView.onTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // A move from y 300 to 330 gives dy = -30. The pre-scroll takes none of it, so the web
        // view scrolls itself first.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 10, 330, 0));
        assertEquals(-10, parent.childConsumed);
        assertEquals(-20, parent.unconsumed);
    }
}
