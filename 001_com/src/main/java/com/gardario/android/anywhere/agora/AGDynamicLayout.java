/*
 * Lays out up to nine video tiles in a grid whose page size depends on CPU speed once more than
 * four tiles are needed. The constructor creates the nine AGVideoViewItem tiles once and reuses
 * them. getViewItemList picks how many fill a page (4, 6 or 9) and must run before
 * refreshDynamicLayout, which reads that list for the first size tiles. refreshDynamicLayout
 * builds a 2x2 or 3x3 grid for page one and sets each tile's spans, while enlargeViewItem and
 * resetViewItemSize resize tiles in place. Tile nickname events and touches go to the owner's
 * listener and touch handler.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;

import androidx.annotation.RequiresApi;

import com.gardario.android.anywhere.R;

import util.CpuUtils;
import app.util.DensityUtils;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

class AGDynamicLayout extends GridLayout {
    private static final int
            COUNT_NUM_2 = 2, COUNT_NUM_3 = 3,
            VIDEO_ITEMS_PER_PAGE_4 = 4, VIDEO_ITEMS_PER_PAGE_6 = 6, VIDEO_ITEMS_PER_PAGE_9 = 9,
            VIDEO_ITEMS_PADDING_SIZE = 2;

    /**
     * All nine tiles, created once; their order fixes which tile fills which grid cell.
     */
    private final List<AGVideoViewItem> mTotalViewItemList;
    /**
     * Holds the first videoItemsPerPage tiles of mTotalViewItemList. getViewItemList returns this
     * same list object, so a later call that refills it also changes what earlier callers hold.
     */
    private final List<AGVideoViewItem> mViewItemList;
    private final int mLayoutWidth, mLayoutHeight, viewItemPadding;
    private final Context mContext;
    private final View.OnTouchListener mOnTouchListener;
    /**
     * Row and column counts start at 0, so the first createDynamicLayout call always builds the
     * grid. videoItemsPerPage stays 4 until a count above 4 triggers the CPU check.
     */
    private int mViewItemWidth, mViewItemHeight, mRowCount, mColumnCount, videoItemsPerPage = VIDEO_ITEMS_PER_PAGE_4;
    private final float maxCpuFreq;
    private OnDynamicLayoutListener onDynamicLayoutListener;

    public AGDynamicLayout(Context context, int width, int height, View.OnTouchListener listener) {
        super(context);
        this.maxCpuFreq = CpuUtils.getMaxCpuFreq();
        this.mTotalViewItemList = new ArrayList<>();
        this.mViewItemList = new ArrayList<>();
        this.mContext = context;
        this.mLayoutWidth = width;
        this.mLayoutHeight = height;
        this.mOnTouchListener = listener;
        this.viewItemPadding = DensityUtils.dpToPx(context, VIDEO_ITEMS_PADDING_SIZE);
        LogUtil.logInfo(AGConstants.TAG, "init AGDynamicLayout, width = " + width + ", height = " + height + ", maxCpuFreq = " + maxCpuFreq + ", padding = " + viewItemPadding);
        initViewItemList();
        this.setBackgroundColor(context.getResources().getColor(R.color.agora_video_view_bg_color));
        this.setClickable(true);
        this.setOnTouchListener(listener);
    }

    /**
     * Tile ids run from 1 to 9. Only the first tile forwards nickname-change clicks, while every
     * tile forwards center-nickname events and gets the shared touch listener. Listeners are read
     * when an event fires, so setOnDynamicLayoutListener may be called after construction.
     */
    private void initViewItemList() {
        for (int i = 0; i < VIDEO_ITEMS_PER_PAGE_9; i++) {
            AGVideoViewItem viewItem = new AGVideoViewItem(mContext, null);
            viewItem.setId(i + 1);
            viewItem.setLayoutParams(new LayoutParams());
            mTotalViewItemList.add(viewItem);
            if (i == 0) {
                viewItem.setOnClickChangeNickName(() -> {
                    if (onDynamicLayoutListener != null) {
                        onDynamicLayoutListener.onChangeNickName();
                    }
                });
            }
            viewItem.setOnShowCenterNickNameListener((position, isShow) -> {
                if (onDynamicLayoutListener != null) {
                    onDynamicLayoutListener.onShowCenterNickName(position, isShow);
                }
            });
            viewItem.setOnTouchListener(mOnTouchListener);
        }
    }

    /**
     * Sets the page size from the max CPU frequency and returns a level. At or above 2.84 it gives
     * 9 tiles and 1; a reading of 0 or at least 2.5 gives 6 and 0; anything else gives 4 and -1.
     * For example, 2.6 yields 6 tiles.
     */
    private int checkCpuPerformance() {
        int performLevel = 0;
        if (maxCpuFreq >= 2.84F) {
            videoItemsPerPage = VIDEO_ITEMS_PER_PAGE_9;
            performLevel = 1;
        } else if (maxCpuFreq == 0 || maxCpuFreq >= 2.5F) {
            videoItemsPerPage = VIDEO_ITEMS_PER_PAGE_6;
        } else {
            videoItemsPerPage = VIDEO_ITEMS_PER_PAGE_4;
            performLevel = -1;
        }
        return performLevel;
    }

    /**
     * GridLayout.spec with a weight needs API 21. Builds a 2x2 grid for up to four tiles and a 3x3
     * grid above that, returning early when the shape is unchanged so tiles are not removed and
     * re-added. Cell size is the layout size divided by the count, e.g. 1080x720 in 3x3 gives
     * 360x240, with integer division dropping any remainder.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createDynamicLayout(int size) {
        int rowNum = COUNT_NUM_2, colNum = COUNT_NUM_2;
        if (size > VIDEO_ITEMS_PER_PAGE_4) {
            rowNum = colNum = COUNT_NUM_3;
        }
        if (mRowCount == rowNum && mColumnCount == colNum) {
            return;
        }
        mRowCount = rowNum;
        mColumnCount = colNum;
        mViewItemWidth = mLayoutWidth / colNum;
        mViewItemHeight = mLayoutHeight / rowNum;
        LogUtil.logInfo(AGConstants.TAG, "createDynamicLayout rows = " + rowNum + ", cols = " + colNum + ", viewW=" + mViewItemWidth + ",viewH=" + mViewItemHeight);
        this.removeAllViews();
        this.setColumnCount(rowNum);
        this.setRowCount(colNum);
        int index = 0;
        for (int row = 0; row < mRowCount; row++) {
            for (int col = 0; col < mColumnCount; col++) {
                // Tiles are added in row-major order from the full list, so a 2x2 grid holds tiles
                // 0 to 3 and a 3x3 grid holds all nine; tiles beyond the grid stay detached.
                AGVideoViewItem viewItem = mTotalViewItemList.get(index++);
                changeViewItemParams(viewItem, GridLayout.spec(row, 1, 1f), GridLayout.spec(col, 1, 1f), mViewItemWidth, mViewItemHeight, Gravity.NO_GRAVITY);
                this.addView(viewItem);
            }
        }
    }

    /**
     * Edits the tile's existing GridLayout.LayoutParams, set in initViewItemList, and assigns them
     * back so the change is applied. Each call also pads the tile by the 2dp converted in the
     * constructor.
     */
    private void changeViewItemParams(AGVideoViewItem viewItem, GridLayout.Spec rowSpec, GridLayout.Spec columnSpec, int width, int height, int gravity) {
        LayoutParams params = (LayoutParams) viewItem.getLayoutParams();
        params.width = width;
        params.height = height;
        params.rowSpec = rowSpec;
        params.columnSpec = columnSpec;
        params.setGravity(gravity);
        viewItem.setLayoutParams(params);
        int padding = viewItemPadding;
        viewItem.setViewPadding(padding, padding, padding, padding);
    }

    /**
     * Ignores views that are not one of the nine tiles. Only width and height change, so spans and
     * gravity stay as last set.
     */
    private void setViewItemSize(AGVideoViewItem viewItem, int width, int height) {
        if (!mTotalViewItemList.contains(viewItem)) {
            return;
        }
        LayoutParams params = (LayoutParams) viewItem.getLayoutParams();
        params.width = width;
        params.height = height;
        viewItem.setLayoutParams(params);
    }

    /**
     * The page size is re-evaluated from the CPU only when totalSize exceeds 4; otherwise the
     * current value stays. So if a count of 7 set 6 tiles, a later count of 3 still gets 6. The
     * cached list is returned as is when its size already matches; otherwise it is refilled with
     * the first videoItemsPerPage tiles.
     */
    public List<AGVideoViewItem> getViewItemList(int totalSize) {
        int performLevel = 0;
        if (totalSize > VIDEO_ITEMS_PER_PAGE_4) {
            performLevel = checkCpuPerformance();
            if (performLevel >= 0) {
                if (mViewItemList.size() == getVideoItemsPerPage()) {
                    return mViewItemList;
                }
            } else {
                if (mViewItemList.size() == getVideoItemsPerPage()) {
                    return mViewItemList;
                }
            }
        } else {
            if (mViewItemList.size() == getVideoItemsPerPage()) {
                return mViewItemList;
            }
        }
        mViewItemList.clear();
        for (int i = 0; i < getVideoItemsPerPage(); i++) {
            mViewItemList.add(mTotalViewItemList.get(i));
        }
        LogUtil.logInfo(AGConstants.TAG, "getViewItemList size = " + mViewItemList.size());
        return mViewItemList;
    }

    public int getVideoItemsPerPage() {
        return videoItemsPerPage;
    }

    /**
     * Only page 1 changes the grid; other pages keep page 1's arrangement. size must not exceed
     * the list built by getViewItemList, or mViewItemList.get throws. With size 0 no tile is shown
     * and all nine become invisible.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void refreshDynamicLayout(int size, int curPageIndex) {
        if (curPageIndex != 1) {
            LogUtil.logInfo(AGConstants.TAG, "refreshDynamicLayout, keep the same layout with the first page");
            return;
        }
        createDynamicLayout(size);
        // Default spans: one tile spans 2x2 and fills the 2x2 grid, while two tiles each span two
        // rows in one column, centred vertically. These variables carry over between iterations,
        // so the branches below set every value they rely on.
        int rowSpec = 1, columnSpec = 1, gravity = Gravity.NO_GRAVITY;
        if (size == 1) {
            rowSpec = columnSpec = 2;
        } else if (size == 2) {
            rowSpec = 2;
            columnSpec = 1;
            gravity = Gravity.CENTER_VERTICAL;
        }
        for (int i = 0; i < size; i++) {
            // Position is row-major over the grid; e.g. with size 3 in a 2x2 grid, tile 2 sits at
            // row 1, column 0.
            int row = i / this.getRowCount();
            int col = i % this.getColumnCount();
            AGVideoViewItem viewItem = mViewItemList.get(i);
            // For 5 or 6 tiles in the 3x3 grid, top-row tiles sit at the bottom of their cells and
            // second-row tiles span two rows at the top. With 5 tiles, those second-row tiles also
            // span two columns each.
            if (size == 5 || size == 6) {
                if (row == 0) {
                    rowSpec = 1;
                    gravity = Gravity.BOTTOM;
                } else {
                    rowSpec = 2;
                    columnSpec = size == 5 ? 2 : 1;
                    gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                }
            } else if (size == 3 || size == 7 || size == 8) {
                // size divided by the row count gives the last, partial row: 3/2 = 1, 7/3 = 2, 8/3
                // = 2. Its tiles span 2 columns, or 3 for the single leftover tile with 7, and are
                // centred horizontally.
                if (row == size / this.getRowCount()) {
                    columnSpec = size == 7 ? 3 : 2;
                    gravity = Gravity.CENTER_HORIZONTAL;
                } else {
                    columnSpec = 1;
                    gravity = Gravity.NO_GRAVITY;
                }
            }

            LogUtil.logInfo(AGConstants.TAG, "refreshDynamicLayout, size = " + size + ", row = " + row + ", col = " + col + ",rowStep=" + rowSpec + ",colStep=" + columnSpec + ",gravity=" + gravity + ",VW=" + mViewItemWidth + ",VH=" + mViewItemHeight);
            // Width and height stay one cell even when the spans are larger, so gravity decides
            // where the tile sits inside the spanned area.
            changeViewItemParams(viewItem, GridLayout.spec(row, rowSpec, 1f), GridLayout.spec(col, columnSpec, 1f), mViewItemWidth, mViewItemHeight, gravity);
            viewItem.setVisibility(View.VISIBLE);
        }

        // Unused tiles become INVISIBLE, not GONE, so attached ones keep their cells. With 5
        // tiles, the sixth tile moves to column 2, spanning rows 1 and 2, using the gravity left
        // from the last shown tile.
        for (int j = size; j < mTotalViewItemList.size(); j++) {
            AGVideoViewItem viewItem = mTotalViewItemList.get(j);
            if (size == 5 && j == 5) {
                changeViewItemParams(viewItem, GridLayout.spec(1, 2, 1f), GridLayout.spec(2, 1, 1f), mViewItemWidth, mViewItemHeight, gravity);
            }
            viewItem.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picture-in-picture collapses the tile to 0x0; otherwise the tile gets back the single-cell
     * size from the last grid build.
     */
    public void resetViewItemSize(AGVideoViewItem targetViewItem, boolean isPipMode) {
        int width = isPipMode ? 0 : mViewItemWidth;
        int height = isPipMode ? 0 : mViewItemHeight;
        setViewItemSize(targetViewItem, width, height);
        LogUtil.logInfo(AGConstants.TAG, "resetViewItemSize: isPipMode = " + isPipMode);
    }

    /**
     * The target gets -1, which is MATCH_PARENT, and every other tile, shown or not, collapses to
     * 0x0. These sizes remain until resetViewItemSize or a page-1 refreshDynamicLayout sets cell
     * sizes on shown tiles again.
     */
    public void enlargeViewItem(AGVideoViewItem targetViewItem) {
        for (AGVideoViewItem viewItem : mTotalViewItemList) {
            if (targetViewItem == viewItem) {
                setViewItemSize(viewItem, -1, -1);
                continue;
            }
            setViewItemSize(viewItem, 0, 0);

        }
        LogUtil.logInfo(AGConstants.TAG, "enlargeViewItem: ");
    }

    /**
     * Does nothing for tiles outside the current page list. Otherwise it passes the show flag,
     * channel name and mode to the tile's private channel view, with null as the last argument.
     */
    public void changePrivateChatViewVisibility(AGVideoViewItem targetViewItem, boolean isShow, String channelName, int channelMode) {
        if (!mViewItemList.contains(targetViewItem)) {
            return;
        }
        LogUtil.logInfo(AGConstants.TAG, "changePrivateChatViewVisibility, isVisible = " + isShow);
        targetViewItem.getPrivateChannelView().changeChannelViewVisibility(isShow, channelName, channelMode, null);
    }

    public void setOnDynamicLayoutListener(OnDynamicLayoutListener listener) {
        this.onDynamicLayoutListener = listener;
    }

    /**
     * Implemented by the owner to receive nickname events forwarded from the tiles.
     */
    interface OnDynamicLayoutListener {
        void onChangeNickName();

        void onShowCenterNickName(int position, boolean isVisible);
    }
}
