/*
 * Shows chat messages in a RecyclerView, using a list owned by the caller. A null entry draws as a
 * loading row, and any other entry draws as a message row with the sender name, an HH:mm time, the
 * text and a role badge. onCreateViewHolder saves the parent's context, and showItemRows uses it
 * for colours, so rows can be bound only after a holder has been created. RecyclerView always
 * creates a holder before binding one.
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

    private Context mContext;

    private final static int VIEW_TYPE_ITEM  = 0;
    private final static int VIEW_TYPE_LOADING  = 1;

    /**
     * One formatter is shared by every row and uses the default locale and time zone; 24-hour
     * pattern, so 15:07 stays "15:07".
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

    private List<MessageBean> chatMessageList;

    RtmChatMessageAdapter(List<MessageBean> list) {
        this.chatMessageList = list;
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

    static class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progress_bar_loading);
        }
    }

    /**
     * Nothing to bind; the loading layout's progress bar shows as inflated.
     */
    private void showLoadingView(LoadingViewHolder holder, int position) {
        //ProgressBar would be displayed
    }

    private void showItemRows(ViewHolder holder, int position) {
        MessageBean messageBean = chatMessageList.get(position);
        String senderId = messageBean.getSenderId();
        String senderName = messageBean.getSenderName();
        // The local uid is turned into a string before comparison, so uid 42 matches senderId "42"
        // and the name shows as "Name (me)".
        holder.tvNickname.setText(String.valueOf(AGApi.getInstance().getLocalUid()).equals(senderId)? senderName + " (me)" : senderName);
        // getTimestamp is passed to Date(long), so it is read as milliseconds since the epoch.
        holder.tvTime.setText(simpleDateFormat.format(new Date(messageBean.getTimestamp())));
        holder.tvMessage.setText(messageBean.getMessage());
        // Role codes 1, 5 and 4 get a badge and the green name colour; every branch sets both
        // visibility and colour, because recycled holders keep the previous row's state.
        switch (messageBean.getRole()){
            case 1: // host
                holder.tvRole.setText("Host");
                holder.tvRole.setVisibility(View.VISIBLE);
                holder.tvNickname.setTextColor(mContext.getResources().getColor(R.color.light_green));
                break;
            case 5: // interviewer
                holder.tvRole.setText("Interviewer");
                holder.tvRole.setVisibility(View.VISIBLE);
                holder.tvNickname.setTextColor(mContext.getResources().getColor(R.color.light_green));
                break;
            case 4: // speaker
                holder.tvRole.setText("Speaker");
                holder.tvRole.setVisibility(View.VISIBLE);
                holder.tvNickname.setTextColor(mContext.getResources().getColor(R.color.light_green));
                break;
            default:
                // GONE removes the badge's space entirely for ordinary senders.
                holder.tvRole.setVisibility(View.GONE);
                holder.tvNickname.setTextColor(mContext.getResources().getColor(R.color.agora_edit_nickname_hint_color));
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        // Saved here because showItemRows needs resources and binding has no other access to a
        // context.
        mContext = parent.getContext();
        View view;
        // Any view type other than VIEW_TYPE_ITEM gets the loading layout.
        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(mContext).inflate(R.layout.rtm_chat_message_list_item, parent, false);
            return new ViewHolder(view);
        }
        view = LayoutInflater.from(mContext).inflate(R.layout.list_item_load_more_layout, parent, false);
        return new LoadingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            showItemRows((ViewHolder) holder, position);
        } else if (holder instanceof LoadingViewHolder) {
            showLoadingView((LoadingViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so getItemViewType and binding are never reached with a
        // null list.
        return (chatMessageList == null) ? 0 : chatMessageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry picks the loading type, so callers add a null at the end to show a loading
        // row and remove it afterwards.
        return chatMessageList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }
}
