/*
 * Feeds an expandable list whose groups come from RtmConstants.GROUP_ITEMS and whose children come
 * from two member lists owned by the caller. Group 0 shows the group-chat members, and every other
 * group index shows the personal-chat members. The adapter keeps the caller's lists rather than
 * copies, so callers change them and then notify to redraw. setCurChosenItem stores a user id that
 * getChildView compares with each member, to highlight the chosen row.
 */
package com.gardario.android.anywhere.agora.chat.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.models.MemberBean;
import com.gardario.android.anywhere.agora.chat.models.RtmConstants;

import java.util.List;

public class RtmChatMembersAdapter extends BaseExpandableListAdapter {

    private static final int GROUP_ITEM_POSITION = 0;

    /**
     * Must be set before any child row with a member is drawn, because getChildView calls equals
     * on it.
     */
    private String curChosenItem;

    private final Context context;
    private final List<MemberBean> groupChatRoomItems;
    private final List<MemberBean> personalChatRoomItems;

    RtmChatMembersAdapter(Context context, List<MemberBean> groupChatRoomItems, List<MemberBean> personalChatRoomItems) {
        this.context = context;
        this.groupChatRoomItems = groupChatRoomItems;
        this.personalChatRoomItems = personalChatRoomItems;
    }

    void setCurChosenItem(String userId) {
        this.curChosenItem = userId;
        // The redraw re-runs getChildView, which moves the highlight to the newly chosen member.
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return RtmConstants.GROUP_ITEMS.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Any group index other than 0 falls to the personal list; with two group names, index 1
        // is personal chat.
        switch (groupPosition) {
            case GROUP_ITEM_POSITION: // 公共聊天室
                return (groupChatRoomItems == null) ? 0 : groupChatRoomItems.size();
            default: // 个人私信聊天室
                return (personalChatRoomItems == null) ? 0 : personalChatRoomItems.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return RtmConstants.GROUP_ITEMS.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        switch (groupPosition) {
            case GROUP_ITEM_POSITION: // 公共聊天室
                return (groupChatRoomItems == null) ? null : groupChatRoomItems.get(childPosition);
            default: // 个人私信聊天室
                return (personalChatRoomItems == null) ? null : personalChatRoomItems.get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rtm_group_item, parent, false);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        String groupItemName = RtmConstants.GROUP_ITEMS.get(groupPosition);
        // The label is chosen by matching the stored group name. A name matching neither string
        // leaves a recycled view showing its previous text.
        if ("Public Chat Room".equals(groupItemName)) {
            holder.tvGroupItem.setText(context.getString(R.string.agora_chat_public_chat_room));
        }
        else if ("Personal Chat Room".equals(groupItemName)) {
            holder.tvGroupItem.setText(context.getString(R.string.agora_chat_private_chat_room));
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rtm_child_member_item, parent, false);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        MemberBean memberBean = (MemberBean) getChild(groupPosition, childPosition);
        if (memberBean != null) {
            String userId = memberBean.getUserId();
            String userName = memberBean.getNickName();
            boolean hasUnRead = memberBean.isHasUnRead();
            holder.tvChildItem.setText(userName);
            // INVISIBLE keeps the badge's space, so names stay aligned whether or not a row has
            // unread messages.
            holder.tvUnread.setVisibility(hasUnRead ? View.VISIBLE : View.INVISIBLE);
            if (curChosenItem.equals(userId)) {
                convertView.setBackgroundResource(R.drawable.shape_rtm_child_member_item_bg);
            }
            else {
                // Resource 0 clears the background; this is needed because a recycled row may
                // still carry the highlight from a member drawn earlier.
                convertView.setBackgroundResource(0);
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be clicked, in both groups.
        return true;
    }

    private static class GroupViewHolder {

        private TextView tvGroupItem;

        GroupViewHolder(View view) {
            tvGroupItem = view.findViewById(R.id.tv_rtm_group_name);
        }
    }

    private static class ChildViewHolder {

        private TextView tvChildItem;
        private TextView tvUnread;

        ChildViewHolder(View view) {
            tvChildItem = view.findViewById(R.id.tv_rtm_child_member_name);
            tvUnread = view.findViewById(R.id.tv_rtm_unread);
        }
    }
}
