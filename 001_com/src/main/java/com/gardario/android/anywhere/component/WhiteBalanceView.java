/*
 * Shows the camera's supported white-balance modes as a vertical icon list, applies a tapped mode
 * to the camera through CameraController2 and stores it in shared preferences under "WB".
 * refreshSupportedModes runs whenever the view is made visible. It rebuilds the list from the
 * camera's supported modes, keeps only modes that have an icon-map entry, and falls back to auto
 * when the current mode is missing or unsupported. restoreMenuSettings pushes the stored mode to
 * the camera without touching the list. Touches on the view or its list, and icon taps, first
 * notify the panel listener, which does nothing until one is set.
 */
package com.gardario.android.anywhere.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraMetadata;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.gardario.android.anywhere.R;

import app.camera.CameraController2;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import controlpanel.PanelEventListener;

public class WhiteBalanceView extends ConstraintLayout {
    private final int maxValue = 100;  // 设置最大值
    private final int minValue = 0;    // 设置最小值
    private WbAdapter adapter;       // 适配器，用于列表数据展示
    private RecyclerView recyclerView; // 用户界面中的列表视图
    private int offset = 0;            // 偏移量
    /**
     * Boxed, so null means that no mode has been chosen yet. restoreMenuSettings fills it from
     * preferences, and refreshSupportedModes fills it from the camera when it is still null.
     */
    private Integer selectedMode;      // 当前选中的配置模式
    private final Map<Integer, Integer> iconMap = new HashMap<>();  // 图标映射表，键为模式值，值为图标资源ID
    private List<WbItem> items = new ArrayList<>();  // 列表项数据
    private int selectedIndex = 0;  // 当前选中的列表项索引
    private Context context;           // 上下文引用，用于访问资源等操作
    private PanelEventListener panelListener;
    private SharedPreferences preferences;

    public WhiteBalanceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Starts with a no-op listener, so the touch and click paths can call it before
        // setOnPanelEventListener replaces it.
        this.panelListener = new PanelEventListener() {
            @Override
            public void onPanelEvent() {
            }
        };
        this.context = context;
        initIconMap();
        initViews();
    }

    private void initIconMap() {
        iconMap.put(CameraMetadata.CONTROL_AWB_MODE_AUTO, R.drawable.selector_wb_auto);  // 自动白平衡图标
        iconMap.put(CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, R.drawable.selector_wb_tungsten);  // 钨丝灯白平衡图标
        iconMap.put(CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, R.drawable.selector_wb_fluorescent);  // 荧光灯白平衡图标
        iconMap.put(CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, R.drawable.selector_wb_daylight);  // 日光白平衡图标
        iconMap.put(CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, R.drawable.selector_wb_cloudy);  // 阴天白平衡图标
        iconMap.put(CameraMetadata.CONTROL_AWB_MODE_SHADE, R.drawable.selector_wb_shade);  // 阴影白平衡图标
    }

    private void initViews() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.white_balance_bar, this);
        recyclerView = rootView.findViewById(R.id.recycler_wb);

        adapter = new WbAdapter();
        // Only the icon view is registered as a clickable child, so the listener below fires for
        // taps on the icon.
        adapter.addChildClickViewIds(R.id.img_wb_icon);
        adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                panelListener.onPanelEvent();

                // The parameter named adapter hides the field, so the field is reached through the
                // outer class; both refer to the adapter created here.
                WbItem ev = (WbItem) WhiteBalanceView.this.adapter.getItem(position);
                // Order of the steps: the highlight is refreshed first, then the index and offset,
                // then the preference is written, and last the mode goes to the camera.
                // selectedMode is set before saveMenuSettings unboxes it.
                WhiteBalanceView.this.adapter.setSelectedMode(ev.getMode());
                selectedMode = ev.getMode();
                selectedIndex = position;
                updateOffset(adapter.getItemCount());
                saveMenuSettings();
                CameraController2.getInstance().setWhiteBalanceMode(ev.getMode());
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                panelListener.onPanelEvent();
                // Returning false lets the RecyclerView handle the touch as usual, including
                // scrolling; the listener call is only a notification.
                return false;
            }
        });

        // The same preference file is read back by restoreMenuSettings, under the key "WB".
        preferences = context.getSharedPreferences("av_config_pre", Context.MODE_PRIVATE);
    }

    private void saveMenuSettings() {
        preferences.edit().putInt("WB", selectedMode).apply();
        LogUtil.logInfo("WhiteBalanceView", "preserveMenuSettings: " + selectedMode);
    }

    private void updateOffset(int itemCount) {
        if (itemCount == 0)
            return;

        // Integer division gives the centre of the selected slot on a 0 to 100 scale, truncated at
        // each step. With 6 items: 100/6 = 16, 16/2 = 8, so index 2 gives 8 * 5 = 40, and the
        // slots are 8, 24, 40, 56, 72 and 88. A zero count returns early and leaves the old value.
        offset = (maxValue - minValue) / itemCount / 2 * (selectedIndex * 2 + 1);
    }

    public void setOnPanelEventListener(PanelEventListener listener) {
        this.panelListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        panelListener.onPanelEvent();
        return super.onTouchEvent(event);
    }

    public void restoreMenuSettings() {
        // With nothing stored, the default 1 is used. selectedMode keeps the value even when the
        // camera does not support it; a later refreshSupportedModes then replaces it with auto.
        selectedMode = preferences.getInt("WB", 1);

        List<Integer> wbModes = CameraController2.getInstance().getSupportedWhiteBalanceModes();

        // A null list applies nothing to the camera, but selectedMode already holds the stored
        // value.
        if (wbModes == null)
            return;

        if (wbModes.contains(selectedMode)) {
            CameraController2.getInstance().setWhiteBalanceMode(selectedMode);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding the view does nothing extra. Each call that makes it visible rebuilds the list
        // from the camera's current supported modes.
        if (visibility == View.VISIBLE) {
            refreshSupportedModes();
        }
    }

    public void refreshSupportedModes() {
        List<Integer> wbModes = CameraController2.getInstance().getSupportedWhiteBalanceModes();
        LogUtil.logInfo("WhiteBalanceView", "getSupportedWBMode: " + (wbModes == null ? -1 : wbModes.size()));
        if (wbModes == null)
            return;

        // The camera's own current mode is used only when nothing has been chosen or restored yet.
        if (selectedMode == null) {
            selectedMode = CameraController2.getInstance().getWhiteBalanceMode();
        }

        // This also covers a camera that reports no current mode. The auto fallback is sent to the
        // camera, so the view and the camera agree.
        if (selectedMode == null || !wbModes.contains(selectedMode)) {
            selectedMode = CameraMetadata.CONTROL_AWB_MODE_AUTO;
            CameraController2.getInstance().setWhiteBalanceMode(selectedMode);
        }

        WbItem toSelect = null;
        items.clear();

        for (int i = 0; i < wbModes.size(); i++) {
            Integer mode = wbModes.get(i);
            Integer icon = iconMap.get(mode);

            // Supported modes that have no icon-map entry are dropped, so the list can be shorter
            // than wbModes. If the selected mode is one of them, toSelect stays null and no row is
            // highlighted.
            if (icon == null) {
                continue;
            }

            WbItem item = new WbItem();

            // 记录当前选中的模式对应的项
            if (Objects.equals(mode, selectedMode))
                toSelect = item;

            item.setMode(mode);
            item.setIconRes(icon);

            items.add(item);
        }

        if (items != null) {
            // indexOf(null) returns -1 when no row matched, so the index falls back to the first
            // row.
            selectedIndex = items.indexOf(toSelect);
            if (selectedIndex == -1) selectedIndex = 0;

            // The selected mode is set before the new list, so rows already have the right
            // highlight when they bind.
            adapter.setSelectedMode(selectedMode);
            adapter.setList(items);
            updateOffset(items.size());
        }
    }

    /**
     * Plain holder that pairs a camera white-balance mode with its icon resource.
     */
    static class WbItem {

        int iconRes;  // 图标资源ID
        int mode;  // 白平衡模式值

        public int getMode() {
            return mode;
        }

        public void setMode(int value) {
            this.mode = value;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }
    }

    // 白平衡图标列表的适配器
    static class WbAdapter extends BaseQuickAdapter<WbItem, BaseViewHolder> {

        // 最大可见项目数量
        private final int maxVisibleItems = 6;

        // 当前选择的模式
        private int selectedMode = -1;

        // 设置当前选择的模式，并刷新数据以反映这一变化
        public void setSelectedMode(int mode) {
            // Every row is rebound, because the old and the new selection can be anywhere in the
            // list.
            selectedMode = mode;
            notifyDataSetChanged();
        }

        public WbAdapter() {
            super(R.layout.white_balance_item);
        }

        @NonNull
        @Override
        protected BaseViewHolder createBaseViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 创建条目视图并设置合适的高度
            View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

            // Row height divides the list's measured height. Up to 6 items share it evenly; for
            // example, 600 px over 4 items gives 150 px. With more than 6 items each row gets
            // height / 6.5, so 600 px gives 92 px and half a row shows below the sixth.
            int itemCount = getItemCount();
            int itemHeight = 0;
            if (itemCount > maxVisibleItems) {
                itemHeight = (int) (parent.getMeasuredHeight() / (maxVisibleItems + 0.5f));
            } else {
                itemHeight = parent.getMeasuredHeight() / itemCount;
            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.height = itemHeight;
            itemView.setLayoutParams(layoutParams);

            return super.createBaseViewHolder(itemView);
        }

        protected void bindItem(@NonNull BaseViewHolder holder, WbItem item) {
            // 选择白平衡图标
            AppCompatImageView imgWbIcon = holder.getViewOrNull(R.id.img_wb_icon);

            if (imgWbIcon != null) {
                imgWbIcon.setImageResource(item.getIconRes());
                // Only the row whose mode equals selectedMode is marked selected. The initial -1
                // matches no row until setSelectedMode is called.
                imgWbIcon.setSelected(item.getMode() == selectedMode);
            }
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, WbItem item) {
            bindItem(holder, item);
        }
    }
}
