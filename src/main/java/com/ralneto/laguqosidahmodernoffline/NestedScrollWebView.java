/*
 * A WebView that reports vertical touch drags to an enclosing nested-scrolling parent, so the
 * parent can consume part of each drag before and after the WebView scrolls. Every
 * NestedScrollingChild method delegates to a NestedScrollingChildHelper created in each
 * constructor. onTouchEvent starts a vertical nested scroll on touch-down and stops it on up,
 * cancel or any second pointer. Each move first offers the delta to the parent, then computes how
 * much the WebView can take, then passes the rest on. nestedOffsetY and lastTouchY carry the
 * parent's shifts between events of one gesture so later deltas stay consistent.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Y of the previous event, reduced by whatever the parent moved, so the next delta is not
     * counted twice.
     */
    private int lastTouchY;
    /**
     * Total offset reported by the parent within the current gesture; reset on touch-down.
     */
    private int nestedOffsetY;
    /**
     * Reused out-parameters for the helper calls; index 1 holds the Y value, and which array gets
     * the consumed amount and which the window offset follows its argument position in each call.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    private NestedScrollingChildHelper scrollingChildHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollingChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollingChildHelper();
    }

    private void initScrollingChildHelper() {
        this.scrollingChildHelper = new NestedScrollingChildHelper(this);
        // Called only after the helper exists, because this override delegates to it.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        // Copy taken before the offset below; only the move branch hands it to the WebView and
        // recycles it.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        int action = event.getActionMasked();
        // 0 is ACTION_DOWN: a new gesture starts with no parent offset.
        if (action == 0) {
            this.nestedOffsetY = 0;
        }
        // Raw Y read before the shift, so deltas compare unshifted positions.
        int eventY = (int) event.getY();
        // Shift the event by the distance the nested parent has already scrolled.
        event.offsetLocation(0.0f, (float) this.nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = eventY;
                // 2 is the vertical axis flag, SCROLL_AXIS_VERTICAL.
                startNestedScroll(2);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second pointer also ends the nested scroll, since deltas track a single Y.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; for example, a last Y of 500 and a current Y
                // of 470 give 30.
                int deltaY = this.lastTouchY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, this.scrollOffset, this.scrollConsumed)) {
                    deltaY -= this.scrollOffset[1];
                    trackedEvent.offsetLocation(0.0f, (float) this.scrollConsumed[1]);
                    this.nestedOffsetY += this.scrollConsumed[1];
                }
                int oldY = getScrollY();
                this.lastTouchY = eventY - this.scrollConsumed[1];
                // Clamped at 0 because content cannot scroll above its top. Example: scrollY 10
                // and delta -30 give newScrollY 0, dyConsumed -10 and dyUnconsumed -20 offered to
                // the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollConsumed)) {
                    this.lastTouchY -= this.scrollConsumed[1];
                    trackedEvent.offsetLocation(0.0f, (float) this.scrollConsumed[1]);
                    this.nestedOffsetY += this.scrollConsumed[1];
                }
                returnValue = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
            default:
                break;
        }
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.scrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.scrollingChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Type 0 is TYPE_TOUCH in the helper's typed API, matching the touch-driven scroll started
        // in onTouchEvent.
        return this.scrollingChildHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        this.scrollingChildHelper.stopNestedScroll(0);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.scrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.scrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.scrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.scrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.scrollingChildHelper.hasNestedScrollingParent(0);
    }
}
