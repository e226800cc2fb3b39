/*
 * Lays the two children out in a column, the header at headerTop and the bottom part right under
 * it, and keeps one drag offset from 0 (expanded) to 1 (minimized). A drag through ViewDragHelper
 * or a call to slideTo sets headerTop and dragOffset. applyOffset then scales the header and fades
 * the bottom part, and requestLayout has onLayout place both children again from the offset.
 * onFinishInflate must run before measuring, since every other method uses headerView and
 * bottomView.
 */
package com.nordedor.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Player panel of two children: the header (the video area, child 0) and the bottom part (child
 * 1). Dragging the header down shrinks it into a mini player and fades the bottom part out;
 * minimize() and maximize() do the same without a drag.
 */
public class YoutubeLayout extends ViewGroup {

    private final ViewDragHelper dragHelper;
    private View headerView, bottomView;
    /**
     * dragRange is how far the header can travel, set in onLayout. onLayout recomputes headerTop
     * from dragOffset, so dragOffset is the state that survives a relayout, and slideTo works even
     * before the first layout.
     */
    private int dragRange, headerTop;
    private float dragOffset;

    public YoutubeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = getChildAt(0);
        bottomView = getChildAt(1);
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getBottomView() {
        return bottomView;
    }

    public void maximize() {
        slideTo(0f);
    }

    public void minimize() {
        slideTo(1f);
    }

    private void slideTo(float offset) {
        dragOffset = offset;
        headerTop = (int) (offset * dragRange);
        applyOffset();
        requestLayout();
    }

    private void applyOffset() {
        // The pivot is the header's bottom-right corner, so that corner stays put. Offset 0.5
        // gives scale 0.75 and alpha 0.5; offset 1 gives half size and a fully transparent bottom
        // part.
        headerView.setPivotX(headerView.getWidth());
        headerView.setPivotY(headerView.getHeight());
        headerView.setScaleX(1f - dragOffset / 2);
        headerView.setScaleY(1f - dragOffset / 2);
        bottomView.setAlpha(1f - dragOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        bottomView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - headerView.getMeasuredHeight()), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: a 1400 px layout with a 400 px header gives dragRange 1000, so offset 0.5 puts
        // the header's top at 500 and the bottom part's top at 900.
        dragRange = (b - t) - headerView.getMeasuredHeight();
        headerTop = (int) (dragOffset * dragRange);
        headerView.layout(0, headerTop, r - l, headerTop + headerView.getMeasuredHeight());
        int bottomTop = headerTop + headerView.getMeasuredHeight();
        bottomView.layout(0, bottomTop, r - l, bottomTop + bottomView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        // Touches outside the header return false and stay unconsumed, so the bottom part's views
        // can take them.
        return dragHelper.isViewUnder(headerView, (int) ev.getX(), (int) ev.getY());
    }

    @Override
    public void computeScroll() {
        // Advances the settle animation started in onViewReleased each frame until the header
        // reaches its target.
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == headerView;
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Keeps the header's top between 0 and dragRange, so the offset stays within 0 to 1.
            return Math.max(0, Math.min(top, dragRange));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return dragRange;
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            headerTop = top;
            // Guards against dividing by zero when the header fills the layout. Example: top 250
            // with dragRange 1000 gives offset 0.25.
            dragOffset = dragRange == 0 ? 0 : (float) top / dragRange;
            applyOffset();
            requestLayout();
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // Any downward fling minimizes and any upward fling expands; without velocity, an
            // offset past half settles minimized. Example: a release at 0.6 with yvel 0 goes to
            // dragRange.
            int target = yvel > 0 || (yvel == 0 && dragOffset > 0.5f) ? dragRange : 0;
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), target);
            invalidate();
        }
    }
}
