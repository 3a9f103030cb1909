/*
 * Lays out RecyclerView items in a list, snaps scrolling to an item through a LinearSnapHelper,
 * and reports the adapter position of the child whose center lies nearest the RecyclerView's
 * center once scrolling comes to rest. onAttachedToWindow stores the RecyclerView and attaches the
 * snap helper. onScrollStateChanged later reads that stored view, so the attach must happen first.
 * The result goes to an optional SnapPositionListener.
 */
package com.gardario.android.anywhere.mainview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.util.LogUtil;

/**
 * Vertical layout manager that snaps items and reports the item closest to the center
 * of the RecyclerView once scrolling stops.
 */
public class SliderLayoutManager extends LinearLayoutManager {

    /**
     * Set only in onAttachedToWindow. computeCenterY and the idle branch of onScrollStateChanged
     * both dereference it.
     */
    private RecyclerView recyclerView;

    private SnapPositionListener snapListener;

    private final LinearSnapHelper snapHelper = new LinearSnapHelper();

    /**
     * Midpoint of the RecyclerView in its own coordinates. For example, top 100 and
     * bottom 500 give 400 / 2 = 200.
     */
    private int computeCenterY() {

        return (recyclerView.getBottom() - recyclerView.getTop()) / 2;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        LogUtil.logDebugWithTag("Slider", "onAttachedToWindow");
        this.recyclerView = view;
        // Wiring the snap helper to this RecyclerView makes scrolling settle on an item before the
        // idle state is reported below.
        snapHelper.attachToRecyclerView(view);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        LogUtil.logDebugWithTag("Slider", "onLayoutChildren");
    }

    public SliderLayoutManager(Context context) {
        super(context);
    }

    public void setSnapListener(SnapPositionListener listener) {
        this.snapListener = listener;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        LogUtil.logDebugWithTag("Slider", "scrollVerticallyBy");
        // When the orientation is horizontal, no vertical scroll is consumed, so 0 is returned.
        if (getOrientation() == RecyclerView.VERTICAL) {
            return super.scrollVerticallyBy(dy, recycler, state);
        }
        return 0;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        LogUtil.logDebugWithTag("Slider", "onScrollStateChanged");
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            int recyclerViewCenterY = computeCenterY();
            // Starting at the full height means a child counts only when its center is less than
            // one height away. With no children, the listener gets NO_POSITION.
            int minDistance = recyclerView.getHeight();
            int position = RecyclerView.NO_POSITION;
            int cc = recyclerView.getChildCount();
            // find the child whose center is nearest to the RecyclerView's center
            for (int i = 0; i < cc; i++) {
                View child = recyclerView.getChildAt(i);
                // The center is in the same coordinates as computeCenterY: decorated top 150 and
                // bottom 250 give 150 + 100 / 2 = 200, a distance of 0 from a center of 200.
                int childCenterY = getDecoratedTop(child)
                        + (getDecoratedBottom(child) - getDecoratedTop(child)) / 2;
                int newDistance = Math.abs(childCenterY - recyclerViewCenterY);
                // The test is strictly less, so on a tie the earlier child in child order wins.
                if (newDistance < minDistance) {
                    minDistance = newDistance;
                    position = recyclerView.getChildLayoutPosition(child);
                }
            }

            if (snapListener != null) {
                snapListener.onSnapped(position);

            }
        }

    }

    public interface SnapPositionListener {

        void onSnapped(int position);
    }

}
