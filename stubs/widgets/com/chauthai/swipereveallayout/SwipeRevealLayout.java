// A small stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which no
// registry here serves; written from the app's callers (DevicesAdapter, view_device_list_swipe).
// Child 0 is the secondary view, laid out at the right edge under child 1, the full-width main view.
// A horizontal drag slides the main view left to reveal the secondary view; a tap still reaches the
// children's click listeners.
package com.chauthai.swipereveallayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRevealLayout extends ViewGroup {

    /** Told when the layout settles on a new open/closed state by a drag or by open/close. */
    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private final int touchSlop;
    private StateListener stateListener;
    private ValueAnimator animator;
    private boolean opened;
    private boolean dragging;
    private int offset;
    private int dragStartOffset;
    private float downX;
    private float downY;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    boolean isOpened() {
        return opened;
    }

    void open(boolean animate) {
        setOpened(true, animate);
    }

    void close(boolean animate) {
        setOpened(false, animate);
    }

    private void setOpened(boolean open, boolean animate) {
        boolean changed = opened != open;
        opened = open;
        settle(animate);
        if (changed && stateListener != null) {
            stateListener.onStateChanged(this, open);
        }
    }

    private View mainView() {
        return getChildCount() > 1 ? getChildAt(1) : getChildAt(0);
    }

    private int revealWidth() {
        return getChildCount() > 1 ? getChildAt(0).getMeasuredWidth() : 0;
    }

    private int targetOffset() {
        return opened ? -revealWidth() : 0;
    }

    /** Moves the main view to the offset of the current state, animated or at once. */
    private void settle(boolean animate) {
        stopAnimation();
        int target = targetOffset();
        if (!animate || !isLaidOut() || offset == target) {
            setOffset(target);
            return;
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(a -> setOffset((Integer) a.getAnimatedValue()));
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void setOffset(int newOffset) {
        View main = mainView();
        if (main != null && isLaidOut()) {
            main.offsetLeftAndRight(newOffset - offset);
        }
        offset = newOffset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        int matchHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, child.getMeasuredWidth());
            // A match_parent child takes the height the others wrap to; it sets it only if all match.
            if (child.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                matchHeight = Math.max(matchHeight, child.getMeasuredHeight());
            } else {
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        if (height == 0) {
            height = matchHeight;
        }
        width = resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        height = resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Children asking for match_parent get the final inner size, the secondary one its height only.
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            boolean fillWidth = i == getChildCount() - 1 && lp.width == LayoutParams.MATCH_PARENT;
            boolean fillHeight = lp.height == LayoutParams.MATCH_PARENT;
            if (fillWidth || fillHeight) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(fillWidth ? innerWidth : child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(fillHeight ? innerHeight : child.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!dragging && (animator == null || !animator.isStarted())) {
            offset = targetOffset();
        }
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();
        if (getChildCount() > 1) {
            View secondary = getChildAt(0);
            secondary.layout(right - secondary.getMeasuredWidth(), top,
                    right, top + secondary.getMeasuredHeight());
        }
        View main = mainView();
        if (main != null) {
            main.layout(left + offset, top, left + offset + main.getMeasuredWidth(), top + main.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        // Keep receiving the gesture so that a drag starting on a non-clickable area still works.
        return true;
    }

    /** Follows a gesture; returns true while it is a horizontal drag this layout owns. */
    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && revealWidth() > 0) {
                    dragging = true;
                    downX = event.getX();
                    stopAnimation();
                    dragStartOffset = offset;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                } else if (dragging) {
                    setOffset(Math.max(-revealWidth(), Math.min(0, dragStartOffset + Math.round(dx))));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Settle towards the drag's direction once past a quarter of the reveal width.
                    int moved = offset - dragStartOffset;
                    boolean open = moved < 0 ? -offset > revealWidth() / 4 : -offset > revealWidth() * 3 / 4;
                    setOpened(open, true);
                    return true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }
}
