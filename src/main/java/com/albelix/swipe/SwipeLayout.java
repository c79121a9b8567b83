/*
 * Tracks touches on the row itself. Once a move is mostly sideways and beyond the system touch
 * slop, it takes the gesture from the parent and slides the surface between 0 and minus the bottom
 * view's width. Intercept and touch handling share one tracker and the fields downX, downY, startX
 * and dragging, so a drag can begin over a child. The field open holds the resting state: layout
 * passes and setOpen restore the offset from it, and listeners hear only real changes.
 */
package com.albelix.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that swipes open: its last child (the surface) slides towards the start and uncovers
 * the first child (the bottom view, such as a bin) lying at the row's end. On release the row
 * opens or closes, whichever is nearer.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final int touchSlop;
    private float downX;
    private float downY;
    private float startX;
    private boolean dragging;
    private boolean open;
    private SwipeListener swipeListener;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void open(boolean animated) {
        setOpen(true, animated);
    }

    public void close(boolean animated) {
        setOpen(false, animated);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private float openX() {
        // Negative because the surface slides towards the start, so a 120-pixel bottom view gives
        // -120.
        return -getChildAt(0).getWidth();
    }

    private void setOpen(boolean open, boolean animated) {
        // Worked out before assigning, so opening an open row moves it again but fires no
        // callback.
        boolean changed = this.open != open;
        this.open = open;
        float x = open ? openX() : 0;
        // Cancelling first keeps an earlier animation from finishing after the new position is
        // set.
        surface().animate().cancel();
        if (animated) {
            surface().animate().translationX(x);
        } else {
            surface().setTranslationX(x);
        }
        if (changed && swipeListener != null) {
            if (open) {
                swipeListener.onOpen(this);
            } else {
                swipeListener.onClose(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!dragging) {
            // Re-applied because the bottom view's width may have changed; skipped mid-drag so the
            // finger's offset is kept.
            surface().setTranslationX(open ? openX() : 0);
        }
    }

    /** Follows a sideways drag once it passes the touch slop; true while dragging. */
    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startX = surface().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    surface().animate().cancel();
                    // Clamped to [openX, 0]: with a 120-pixel bottom view and a start of 0, a dx
                    // of -200 gives -120 and a dx of +50 gives 0.
                    surface().setTranslationX(Math.max(openX(), Math.min(0, startX + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Opens when past halfway: with openX at -120, a release at -70 is below -60
                    // and opens, while a release at -50 closes.
                    setOpen(surface().getTranslationX() < openX() / 2, true);
                    return true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        // Always true, so the row keeps getting the rest of a gesture it received ACTION_DOWN for.
        return true;
    }
}
