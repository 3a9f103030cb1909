/*
 * Shows chat messages in a RecyclerView. A null entry in the list marks a loading row with a
 * progress bar, and each non-null entry is a message row. A message row shows the sender name, a
 * HH:mm send time and the text. For roles 1, 4 and 5 it also shows a role label and a green name.
 * The list is held by reference, so changes to it, such as adding or removing the null
 * placeholder, appear only after the adapter is notified.
 */
package com.gardario.android.anywhere.agora.chat.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.chat.models.MessageBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RtmChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<MessageBean> chatMessageList;
    /**
     * Taken from the parent in onCreateViewHolder, so it is set before any bind uses it to look up
     * colors.
     */
    private Context mContext;

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;

    /**
     * new Date reads the timestamp as epoch milliseconds, and this pattern gives a 24-hour time
     * with no date in the default time zone, e.g. 14:05.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

    RtmChatMessageAdapter(List<MessageBean> messageBeanList) {
        this.chatMessageList = messageBeanList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        if (viewType == VIEW_TYPE_ITEM) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.rtm_chat_message_list_item, parent, false);
            return new ViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_item_load_more_layout, parent, false);
            return new LoadingViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch uses the holder's class, which onCreateViewHolder chose from getItemViewType.
        if (holder instanceof ViewHolder) {
            showItemRows((ViewHolder) holder, position);
        } else if (holder instanceof LoadingViewHolder) {
            showLoadingView((LoadingViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return chatMessageList == null ? 0 : chatMessageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: the list [null, m1, m2] gives a loading row at position 0 and message rows at
        // positions 1 and 2.
        return chatMessageList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * There is nothing to bind here; the loading row's content comes from its layout alone.
     */
    private void showLoadingView(LoadingViewHolder holder, int position) {

    }

    private void showItemRows(ViewHolder holder, int position) {
        MessageBean messageBean = chatMessageList.get(position);
        String userId = messageBean.getSenderId();
        String userName = messageBean.getSenderName();
        // The local uid is turned into a string before it is compared with the sender id; e.g. uid
        // 42 and sender "42" show "name (me)".
        holder.tvNickname.setText(String.valueOf(AGApi.getInstance().getLocalUid()).equals(userId) ? (userName + " (me)") : userName);
        holder.tvTime.setText(simpleDateFormat.format(new Date(messageBean.getTimestamp())));
        holder.tvMessage.setText(messageBean.getMessage());
        // role 1: host, 4: speaker, 5: interviewer; any other role shows no label
        switch (messageBean.getRole()) {
            case 1:
                holder.tvRole.setText("Host");
                holder.tvRole.setVisibility(View.VISIBLE);
                holder.tvNickname.setTextColor(mContext.getResources().getColor(R.color.light_green));
                break;
            // Hiding the label and resetting the color here matters, because a recycled holder may
            // still show the label and green name from an earlier message. Placing default before
            // case 4 does not change which branch matches.
            default:
                holder.tvRole.setVisibility(View.GONE);
                holder.tvNickname.setTextColor(mContext.getResources().getColor(R.color.agora_edit_nickname_hint_color));
                break;
            case 4:
                holder.tvRole.setText("Speaker");
                holder.tvRole.setVisibility(View.VISIBLE);
                holder.tvNickname.setTextColor(mContext.getResources().getColor(R.color.light_green));
                break;
            case 5:
                holder.tvRole.setText("Interviewer");
                holder.tvRole.setVisibility(View.VISIBLE);
                holder.tvNickname.setTextColor(mContext.getResources().getColor(R.color.light_green));
                break;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvNickname;
        private final TextView tvRole;
        private final TextView tvTime;
        private final TextView tvMessage;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNickname = itemView.findViewById(R.id.tv_rtm_sender_name);
            tvRole = itemView.findViewById(R.id.tv_rtm_sender_role);
            tvTime = itemView.findViewById(R.id.tv_rtm_send_time);
            tvMessage = itemView.findViewById(R.id.tv_rtm_message_text);
        }
    }

    /**
     * Keeps the progress bar reference; showLoadingView does not touch it.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progress_bar_loading);
        }
    }
}
