/*
 * Arranges video tiles in a grid that is 2x2 or 3x3 depending on participant count, drawing on a
 * pool of nine tiles built once in the constructor. getViewItemList decides, from the CPU's
 * maximum frequency, how many pool tiles are in use, and refreshDynamicLayout then rebuilds the
 * grid through createDynamicLayout and sets each tile's span and gravity. enlargeViewItem and
 * resetViewItemSize switch one tile to full size by shrinking the others to zero. One
 * private-channel view is moved between tiles, and tile callbacks are forwarded to an
 * OnDynamicLayoutListener that may be set at any time.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.util.CpuUtils;
import com.gardario.android.anywhere.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

class AGDynamicLayout extends GridLayout {

    private static final int COUNT_NUM_2 = 2;
    private static final int COUNT_NUM_3 = 3;
    private static final int VIDEO_ITEMS_PER_PAGE_4 = 4;
    private static final int VIDEO_ITEMS_PER_PAGE_6 = 6;
    private static final int VIDEO_ITEMS_PER_PAGE_9 = 9;


    private final Context mContext;
    /**
     * Fixed at construction; tile size is these divided by the grid dimensions, so later resizes
     * of the view are not reflected.
     */
    private final int mLayoutWidth, mLayoutHeight;
    private int mViewItemWidth, mViewItemHeight;
    /**
     * Both start at 0, so the first createDynamicLayout call always builds the grid; afterwards
     * they act as the key that lets it skip identical rebuilds.
     */
    private int mRowCount, mColumnCount;
    private final View.OnTouchListener mOnTouchListener;

    /**
     * The pool holds nine tiles with ids 1 to 9 in fixed order. The in-use list is always a prefix
     * of it, with length videoItemsPerPage.
     */
    private final List<AGVideoViewItem> mTotalViewItemList = new ArrayList<>();
    private final List<AGVideoViewItem> mViewItemList = new ArrayList<>();
    /**
     * Read once. A value of 0 is treated by checkCpuPerformance as unknown and gets the mid tier.
     */
    private final float maxCpuFreq = CpuUtils.getMaxCpuFreq();

    private final AGPrivateChannelView agPrivateChannelView;
    /**
     * Stays at 4 until checkCpuPerformance runs, which happens only from getViewItemList with more
     * than four items.
     */
    private int videoItemsPerPage = VIDEO_ITEMS_PER_PAGE_4;

    public AGDynamicLayout(Context context, int layoutWidth, int layoutHeight, View.OnTouchListener listener) {
        super(context);
        mContext = context;
        mLayoutWidth = layoutWidth;
        mLayoutHeight = layoutHeight;
        mOnTouchListener = listener;
        // A single instance, created once and reparented by changePrivateChatViewVisibility rather
        // than recreated.
        agPrivateChannelView = new AGPrivateChannelView(mContext, null);
        LogUtils.debug(AGConstants.TAG, "init AGDynamicLayout, width = " + layoutWidth + ", height = " + layoutHeight + ", maxCpuFreq = "+maxCpuFreq);
        initViewItemList();
        setBackgroundColor(context.getResources().getColor(R.color.agora_video_view_bg_color));
        setClickable(true);
        setOnTouchListener(listener);
    }

    interface OnDynamicLayoutListener {
        void onChangeNickName();

        void onShowCenterNickName(int position, boolean show);
    }

    private OnDynamicLayoutListener onDynamicLayoutListener;

    /**
     * Only the first tile gets the nickname-change callback. Both lambdas read
     * onDynamicLayoutListener when they fire, not when they are created, so setting the listener
     * after construction still works.
     */
    private void initViewItemList() {
        for (int i = 0; i < VIDEO_ITEMS_PER_PAGE_9; i++) {
            AGVideoViewItem viewItem = new AGVideoViewItem(mContext, null);
            viewItem.setId(i + 1);
            // Each tile gets GridLayout params here so the casts in changeViewItemParams and
            // setViewItemSize always succeed.
            viewItem.setLayoutParams(new LayoutParams());
            mTotalViewItemList.add(viewItem);
            if (i == 0) {
                viewItem.setOnClickChangeNickName(() -> {
                    if (onDynamicLayoutListener != null) {
                        onDynamicLayoutListener.onChangeNickName();
                    }
                });
            }
            viewItem.setOnShowCenterNickNameListener((position, show) -> {
                if (onDynamicLayoutListener != null) {
                   onDynamicLayoutListener.onShowCenterNickName(position, show);
                }
            });
            viewItem.setOnTouchListener(mOnTouchListener);
        }
    }

    /**
     * Check the Cpu frequency.
     * Frequency >= 2.84G, use 3X3.
     * Frequency >= 2.50G or unknown (0), use 2X3.
     * Frequency < 2.50G, use 2X2.
     *
     * @return Performance, 1:high, 0: mid, -1: low.
     */
    private int checkCpuPerformance() {
        // Sets videoItemsPerPage as a side effect. Worked examples: 2.9 gives 9 tiles, 2.6 gives
        // 6, 0 gives 6 and 2.0 gives 4.
        if (maxCpuFreq >= 2.84F) {
            // performance high
            videoItemsPerPage = VIDEO_ITEMS_PER_PAGE_9;
            return 1;
        } else if (maxCpuFreq == 0.0F || maxCpuFreq >= 2.5F) {
            // performance mid
            videoItemsPerPage = VIDEO_ITEMS_PER_PAGE_6;
            return 0;
        } else {
            // performance low
            videoItemsPerPage = VIDEO_ITEMS_PER_PAGE_4;
            return -1;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createDynamicLayout(int size) {
        int rowCount;
        int columnCount;
        if (size > VIDEO_ITEMS_PER_PAGE_4) {
            rowCount = COUNT_NUM_3;
            columnCount = COUNT_NUM_3;
        } else {
            rowCount = COUNT_NUM_2;
            columnCount = COUNT_NUM_2;
        }
        if (mRowCount == rowCount && mColumnCount == columnCount) {
            return;
        }
        mRowCount = rowCount;
        mColumnCount = columnCount;
        mViewItemWidth = mLayoutWidth / columnCount;
        mViewItemHeight = mLayoutHeight / rowCount;
        LogUtils.debug(AGConstants.TAG, "createDynamicLayout rows = " + rowCount + ", cols = " + columnCount+", viewW="+mViewItemWidth+",viewH="+mViewItemHeight);
        removeAllViews();
        // Rows and columns are always equal here, so the crossed arguments yield the same square
        // grid.
        setColumnCount(rowCount);
        setRowCount(columnCount);
        int index = 0;
        // Fills cells row by row from the start of the pool. A 2x2 grid attaches four tiles and a
        // 3x3 grid all nine, and removeAllViews has already detached any others.
        for (int i = 0; i < mRowCount; i++) {
            for (int j = 0; j < mColumnCount; j++) {
                AGVideoViewItem viewItem = mTotalViewItemList.get(index);
                changeViewItemParams(viewItem,
                        GridLayout.spec(i, 1, 1f),
                        GridLayout.spec(j, 1, 1f),
                        mViewItemWidth,
                        mViewItemHeight, Gravity.NO_GRAVITY);
                addView(viewItem);
                index++;
            }
        }
    }

    private void changeViewItemParams(AGVideoViewItem viewItem, GridLayout.Spec rowSpec, GridLayout.Spec colSpec,
                                      int width, int height, int gravity) {
        // Mutates the tile's existing params object; calling setLayoutParams again is what makes
        // the parent lay out with the new values.
        LayoutParams params = (LayoutParams) viewItem.getLayoutParams();
        params.width = width;
        params.height = height;
        params.rowSpec = rowSpec;
        params.columnSpec = colSpec;
        params.setGravity(gravity);
        viewItem.setLayoutParams(params);
    }

    private void setViewItemSize(AGVideoViewItem viewItem, int width, int height) {
        // Views not from the pool are ignored.
        if (!mTotalViewItemList.contains(viewItem)) return;
        LayoutParams params = (LayoutParams) viewItem.getLayoutParams();
        params.width = width;
        params.height = height;
        viewItem.setLayoutParams(params);
    }

    public List<AGVideoViewItem> getViewItemList(int itemCount) {
        // Both branches return the cached list when its size already matches videoItemsPerPage.
        // The branches differ only in that the CPU check runs solely for more than four items, so
        // with four or fewer the previous tier stays in force. For example, 7 items at 2.6 GHz
        // yields the first 6 pool tiles.
        if (itemCount > VIDEO_ITEMS_PER_PAGE_4 && checkCpuPerformance() >= 0) {
            if (mViewItemList.size() == getVideoItemsPerPage()) {
                return mViewItemList;
            }
        } else {
            if (mViewItemList.size() == getVideoItemsPerPage()) {
                return mViewItemList;
            }
        }
        // The list is rebuilt as the first N pool tiles, so the same tile objects are handed out
        // on every call.
        mViewItemList.clear();
        for (int i = 0; i < getVideoItemsPerPage(); i++) {
            mViewItemList.add(mTotalViewItemList.get(i));
        }
        LogUtils.debug(AGConstants.TAG, "getViewItemList size = " + mViewItemList.size());
        return mViewItemList;
    }

    public int getVideoItemsPerPage() {
        return videoItemsPerPage;
    }

    public AGPrivateChannelView getAgPrivateChannelView() {
        return agPrivateChannelView;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void refreshDynamicLayout(int size, int curPageNo) {
        // Only page 1 shapes the grid; later pages reuse whatever layout page 1 produced.
        if (curPageNo != 1) {
            LogUtils.debug(AGConstants.TAG, "refreshDynamicLayout, keep the same layout with the first page");
            return;
        }

        // size must not exceed the in-use list from getViewItemList, or get(i) below throws
        // IndexOutOfBoundsException.
        createDynamicLayout(size);

        // Declared outside the loop, so values set for one tile carry over to the next unless a
        // case overwrites them.
        int rowSpec = 1;
        int colSpec = 1;
        int gravity = 0;

        // Size 1 spans both rows and columns of the 2x2 grid. Size 2 gives each tile two rows in
        // its own column, centered vertically. These values are set once and apply to every tile.
        switch (size) {
            case 1:/*1个人时，布局为2x2，唯一的窗口占满两行两列*/
                rowSpec = colSpec = 2;
                break;
            case 2:/*2个人时，布局为2x2，且只显示在中间位置*/
                rowSpec = 2;
                gravity = Gravity.CENTER_VERTICAL;
                break;
        }
        int viewXPos, viewYPos;
        for (int i = 0; i < size; i++) {
            // Row-major placement, valid because the grid is square. For size 7 in 3x3, i = 6
            // gives row 2, column 0.
            viewYPos = i / getRowCount();
            viewXPos = i % getColumnCount();

            AGVideoViewItem viewItem = mViewItemList.get(i);

            switch (size) {
                case 5:/*5个人时，有2个宽高为2的item，布局为3x3、占有5个窗口*/
                case 6:/*6个人时，布局为3x3，第二行起的item高为2*/
                    // In sizes 5 and 6, first-row tiles occupy one row aligned to the bottom.
                    // Tiles further down span two rows aligned to the top, and in size 5 they also
                    // span two columns.
                    if (viewYPos == 0) {
                        rowSpec = 1;
                        gravity = Gravity.BOTTOM;
                    } else {
                        rowSpec = 2;
                        colSpec = size == 5 ? 2 : 1;
                        gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    }
                    break;
                case 3:/*3个人时，布局为2x2，最后一行的窗口占两列*/
                case 7:/*7个人时，布局为3x3，最后一行的窗口占三列*/
                case 8:/*8个人时，布局为3x3，最后一行的窗口各占两列*/
                    // size / rows picks the last row. For size 3 in 2x2 that is 3 / 2 = 1, so tile
                    // 2 at row 1 spans two columns. For size 7 it is 7 / 3 = 2, so tile 6 spans
                    // all three columns.
                    if (viewYPos == (size / getRowCount())) {
                        colSpec = size == 7 ? 3 : 2;
                        gravity = Gravity.CENTER_HORIZONTAL;
                    } else {
                        colSpec = 1;
                        gravity = Gravity.NO_GRAVITY;
                    }
                    break;
            }
            LogUtils.debug(AGConstants.TAG, "refreshDynamicLayout, size = " + size + ", row = " + viewYPos + ", col = " + viewXPos + ",rowStep=" + rowSpec + ",colStep=" + colSpec + ",gravity=" + gravity + ",VW=" + mViewItemWidth + ",VH=" + mViewItemHeight);
            // Width and height remain one cell; span and gravity decide where that cell-sized tile
            // sits within the spanned area.
            changeViewItemParams(viewItem, GridLayout.spec(viewYPos, rowSpec, 1f), GridLayout.spec(viewXPos, colSpec, 1f), mViewItemWidth, mViewItemHeight, gravity);

            viewItem.setVisibility(View.VISIBLE);
        }
        // Unused tiles become INVISIBLE, not GONE, so they still occupy their grid cells. For size
        // 5 the sixth tile is moved to row 1, column 2 with a two-row span, using the gravity left
        // over from the loop.
        for (int i = size; i < mTotalViewItemList.size(); i++) {
            AGVideoViewItem viewItem = mTotalViewItemList.get(i);
            if (size == 5 && i == 5) {
                changeViewItemParams(viewItem, GridLayout.spec(1, 2, 1f), GridLayout.spec(2, 1, 1f), mViewItemWidth, mViewItemHeight, gravity);
            }
            viewItem.setVisibility(View.INVISIBLE);
        }
    }

    public void resetViewItemSize(AGVideoViewItem viewItem, boolean isPip) {
        // A true isPip collapses the tile to 0x0. A false isPip restores the cell size from the
        // last createDynamicLayout, which also undoes enlargeViewItem for that tile.
        setViewItemSize(viewItem, isPip ? 0 : mViewItemWidth, isPip ? 0 : mViewItemHeight);
        LogUtils.debug(AGConstants.TAG, "resetViewItemSize: isPipMode = " + isPip);
    }

    /**
     * Every pool tile, including hidden ones, is zeroed except the touched one, which becomes
     * MATCH_PARENT. Spans are left as they were.
     */
    public void enlargeViewItem(AGVideoViewItem touchedAiView) {
        for (AGVideoViewItem viewItem : mTotalViewItemList) {
            if (touchedAiView == viewItem) {
                setViewItemSize(viewItem, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                setViewItemSize(viewItem, 0, 0);
            }

        }
        LogUtils.debug(AGConstants.TAG, "enlargeViewItem: ");
    }

    public void changePrivateChatViewVisibility(AGVideoViewItem viewItem, boolean isShow, String privateChannelUid, int width) {
        // Only tiles currently in use can host the private-channel view.
        if (!mViewItemList.contains(viewItem)) return;
        LogUtils.debug(AGConstants.TAG, "changePrivateChatViewVisibility, isVisible = " + isShow);

        if (isShow) {
            // The layout rules pin the view to the bottom-end corner of the tile, at the given
            // width and wrapped height.
            agPrivateChannelView.changeChannelViewVisibility(true, privateChannelUid, width, null);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            agPrivateChannelView.setLayoutParams(layoutParams);

            // A view can have only one parent, and addView throws if it already has one, so the
            // view is detached from its previous tile first.
            if (agPrivateChannelView.getParent() instanceof ViewGroup) {
                ((ViewGroup) agPrivateChannelView.getParent()).removeView(agPrivateChannelView);
            }
            viewItem.addView(agPrivateChannelView);
        } else {
            // Removes the view only if this tile holds it; a copy attached to another tile is left
            // in place.
            viewItem.removeView(agPrivateChannelView);
        }
    }

    public void setOnDynamicLayoutListener(OnDynamicLayoutListener onDynamicLayoutListener) {
        this.onDynamicLayoutListener = onDynamicLayoutListener;
    }
}
