/*
 * Binds the localized mode labels as a vertical list for the control panel. populate converts mode
 * keys into label strings, stores the context that every later bind uses, and sets the selected
 * index. onBindViewHolder then colours each label green when selected and white otherwise, and
 * turns it grey when app state blocks its mode; grey is applied last, so it wins over the
 * highlight. Clicks on any row go through one shared listener to the panel, which turns the view
 * back into a position. The grey checks compare label text, so they rely on populate and binding
 * using the same string resources.
 */
package controlpanel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;

import app.camera.CameraController2;
import app.flags.NamedFeature;
import app.flags.SyncFeature;
import com.gardario.android.anywhere.component.ChatSettingView;

import java.util.ArrayList;
import java.util.List;

public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderViewHolder> {

    private List<String> items = new ArrayList<>();
    private OnItemClickListener panel;
    private Context context;
    /**
     * Holds -1, meaning no row is highlighted, until populate or setSelectedIndex sets an index.
     */
    private int selectedIndex = -1;

    // Listener to handle item click events
    private View.OnClickListener clickListener = view -> {
        // Passes the row view itself, not a position, and clicks before setPanel are ignored.
        if (panel != null) {
            panel.onItemClicked(view);
        }
    };

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the context from populate, so populate must run before the list binds; one shared
        // listener serves all rows.
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_slider_item, parent, false);
        itemView.setOnClickListener(clickListener);
        return new SliderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        // With no items there is nothing to bind.
        if (items == null || items.size() == 0) {
            return;
        }

        // Highlight the selected item
        if (selectedIndex == position) {
            holder.label.setTextColor(context.getResources().getColor(R.color.bottom_control_green));
        } else {
            holder.label.setTextColor(context.getResources().getColor(android.R.color.white));
        }

        // Grey out the "Beauty" item when beauty is unavailable
        if (!AppConfig.beautySupported || ChatSettingView.beautyBlocked || SyncFeature.getInstance().isEnabled()
                || AGApi.getInstance().isJoinSuccess() || NamedFeature.getInstance().isEnabled()
                || CameraController2.getInstance().twoCameras) {
            // Grey overrides the green set above, so a selected but blocked Beauty row still shows
            // grey.
            String beauty = context.getString(R.string.str_menu_item_beauty);
            if (beauty.equals(items.get(position))) {
                holder.label.setTextColor(context.getResources().getColor(R.color.dark_grey));
            }
        }

        // Grey out the modes that need SyncFeature when it is required but not enabled
        if (AppConfig.syncRequired && !SyncFeature.getInstance().isEnabled()) {
            // Beauty is also greyed here, so it turns grey whenever sync is required and off, even
            // if beauty is otherwise allowed.
            String wb = context.getString(R.string.str_menu_item_wb);
            String zoom = context.getString(R.string.str_menu_item_zoom);
            String exposure = context.getString(R.string.str_menu_item_exposure);
            String beauty = context.getString(R.string.str_menu_item_beauty);

            if (wb.equals(items.get(position)) || zoom.equals(items.get(position))
                    || exposure.equals(items.get(position)) || beauty.equals(items.get(position))) {
                holder.label.setTextColor(context.getResources().getColor(R.color.dark_grey));
            }
        }

        // The text is set after the colouring, because every branch above changes only the colour.
        holder.label.setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        // items starts as an empty list, so the count is 0 before populate.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView never reuses one position's holder
        // for another position.
        return position;
    }

    /**
     * Replaces the list rather than appending to it, so repeated calls do not duplicate rows.
     */
    public void populate(Context context, List<String> items, int selectedIndex) {
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.items.clear();

        // Map each mode to its localized label
        for (String mode : items) {
            // A key outside these six adds nothing, so list positions match the input only when
            // every key is one of them.
            switch (mode) {
                case "MIC":
                    this.items.add(context.getString(R.string.str_menu_item_mic));
                    break;
                case "EXPOSURE":
                    this.items.add(context.getString(R.string.str_menu_item_exposure));
                    break;
                case "BEAUTY":
                    this.items.add(context.getString(R.string.str_menu_item_beauty));
                    break;
                case "ZOOM":
                    this.items.add(context.getString(R.string.str_menu_item_zoom));
                    break;
                case "LIGHT":
                    this.items.add(context.getString(R.string.str_menu_item_light));
                    break;
                case "WB":
                    this.items.add(context.getString(R.string.str_menu_item_wb));
                    break;
            }
        }

        // Refreshes all rows after the data is replaced.
        notifyDataSetChanged();
    }

    public void setPanel(OnItemClickListener panel) {
        this.panel = panel;
    }

    /**
     * Does not notify; the caller must refresh the views for the highlight to move.
     */
    public void setSelectedIndex(int currentPosition) {
        this.selectedIndex = currentPosition;
    }

    // ViewHolder class to bind UI components
    class SliderViewHolder extends RecyclerView.ViewHolder {
        private final TextView label;

        SliderViewHolder(View itemView) {
            super(itemView);
            // label is looked up once per holder.
            label = itemView.findViewById(R.id.tv_slider_item);
        }
    }

    // Callback interface for item clicks
    public interface OnItemClickListener {
        /**
         * Receives the clicked row view, and the listener resolves its position.
         */
        void onItemClicked(View item);
    }
}
