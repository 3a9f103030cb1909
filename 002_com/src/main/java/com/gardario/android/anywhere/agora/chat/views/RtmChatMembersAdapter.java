/*
 * Feeds an expandable list whose group headers come from RtmConstants.GROUP_ITEMS. The member rows
 * under them come from two lists: position 0 shows groupChatRoomItems and every other group shows
 * personalChatRoomItems. Each member row shows a nickname and an unread marker, and the row whose
 * user id equals curChosenItem gets a highlighted background. setCurChosenItem changes that
 * selection and redraws the list. The member lists are held by reference, so changes to them
 * appear only after the adapter is notified.
 */
package com.gardario.android.anywhere.agora.chat.views;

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

    /**
     * Index of the header whose children come from groupChatRoomItems; any other index maps to
     * personalChatRoomItems.
     */
    private static final int GROUP_ITEM_POSITION = 0;

    private List<MemberBean> groupChatRoomItems;
    private List<MemberBean> personalChatRoomItems;
    private String curChosenItem;

    RtmChatMembersAdapter(List<MemberBean> groupChatRoomItems, List<MemberBean> personalChatRoomItems) {
        this.groupChatRoomItems = groupChatRoomItems;
        this.personalChatRoomItems = personalChatRoomItems;
    }

    void setCurChosenItem(String itemUserId) {
        this.curChosenItem = itemUserId;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return RtmConstants.GROUP_ITEMS.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == GROUP_ITEM_POSITION) {
            // A null list reports zero children, so the header still shows with nothing under it.
            return groupChatRoomItems == null ? 0 : groupChatRoomItems.size();
        } else {
            return personalChatRoomItems == null ? 0 : personalChatRoomItems.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return RtmConstants.GROUP_ITEMS.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == GROUP_ITEM_POSITION) {
            // Returns null when the list is null; getChildView skips binding when it gets null.
            return groupChatRoomItems == null ? null : groupChatRoomItems.get(childPosition);
        } else {
            return personalChatRoomItems == null ? null : personalChatRoomItems.get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only the child position, so child 0 of both groups shares id 0;
        // hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder viewHolder = null;
        // The holder is inflated and cached only for a new row, so recycled rows reuse TextViews
        // that were looked up once.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rtm_group_item, parent, false);
            viewHolder = new GroupViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        viewHolder.tvGroupItem.setText(RtmConstants.GROUP_ITEMS.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rtm_child_member_item, parent, false);
            viewHolder = new ChildViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
        }
        MemberBean memberBean = (MemberBean) getChild(groupPosition, childPosition);
        if (memberBean != null) {
            String userId = memberBean.getUserId();
            String name = memberBean.getNickName();
            boolean isHasUnread = memberBean.isHasUnRead();
            viewHolder.tvChildItem.setText(name);
            // INVISIBLE rather than GONE keeps the marker's space reserved in the row layout.
            viewHolder.tvUnread.setVisibility(isHasUnread ? View.VISIBLE : View.INVISIBLE);
            // Matches against the user id set by setCurChosenItem; e.g. with "u1" chosen, only the
            // row whose member id is "u1" gets the highlight drawable.
            if (curChosenItem.equals(userId)) {
                convertView.setBackgroundResource(R.drawable.shape_rtm_child_member_item_bg);
            } else {
                // Resource 0 clears the background, because a recycled row may still carry the
                // highlight from an earlier member.
                convertView.setBackgroundResource(0);
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the header's TextView, so it is found once for each inflated view.
     */
    private static class GroupViewHolder {
        private TextView tvGroupItem;

        GroupViewHolder(View view) {
            tvGroupItem = view.findViewById(R.id.tv_rtm_group_name);
        }
    }

    /**
     * Caches the name and unread views, so each recycled member row skips findViewById.
     */
    private static class ChildViewHolder {
        private TextView tvChildItem;
        private TextView tvUnread;

        ChildViewHolder(View view) {
            tvChildItem = view.findViewById(R.id.tv_rtm_child_member_name);
            tvUnread = view.findViewById(R.id.tv_rtm_unread);
        }
    }
}
