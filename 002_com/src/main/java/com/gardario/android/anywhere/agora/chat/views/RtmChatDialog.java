/*
 * Shows a chat dialog with a member list beside a message thread for one conversation at a time,
 * either the shared group chat or a single peer. MemberPresenter and ChatPresenter fetch members
 * and paged history and call back into the IMemberView and IChatView methods; those callbacks fill
 * the shared lists and post adapter refreshes to the UI thread. The host opens it with
 * showRtmChatDialog and the two lock flags, and pushes incoming messages in through
 * receiveGroupMessage and receivePeerMessage. Login and channel status must be set before the view
 * is created, because onViewCreated reads them to decide what to fetch. Sent messages go out
 * through ChatPresenter and are also inserted into the thread locally, and closing reports whether
 * any conversation is still unread.
 */
package com.gardario.android.anywhere.agora.chat.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.chat.models.ListChatRecordResult;
import com.gardario.android.anywhere.agora.chat.models.MemberBean;
import com.gardario.android.anywhere.agora.chat.models.MessageBean;
import com.gardario.android.anywhere.agora.chat.models.RtmConstants;
import com.gardario.android.anywhere.agora.chat.presenters.ChatPresenter;
import com.gardario.android.anywhere.agora.chat.presenters.MemberPresenter;
import com.gardario.android.anywhere.tvuscan.TvuScanUtils;

import app.util.LogUtil;
import app.util.SpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the search dialog's item listener, so picking an online member there opens or
 * creates a conversation with that member.
 */
public class RtmChatDialog extends DialogFragment implements IMemberView, IChatView, View.OnClickListener, RtmSearchDialog.OnlineMemberItemClickListener {

    private static final String TAG = "RtmChatDialog";
    private static final String KEY_DIALOG = "RtmChatDialog";
    /**
     * Enforced through InputFilter.LengthFilter, so the limit counts UTF-16 chars of the edit text
     * rather than bytes.
     */
    private static final int MAX_MESSAGE_LEN = 256;

    private ExpandableListView expandableListView;
    private RtmChatMembersAdapter rtmChatMembersAdapter;
    /**
     * Peer conversations shown under the member list; requestChatMembers clears it and
     * onGetChatMembersSuccess refills it, while clicks in the search dialog reorder it.
     */
    private List<MemberBean> chatRecordList;
    /**
     * Holds exactly one fixed "Group Chat" entry, created in onCreate, whose only changing state
     * is its unread flag.
     */
    private List<MemberBean> groupRecordList;
    /**
     * Supplied by the host through setOnlineMembersList and may be null; every lookup guards with
     * checkOnlineMembersListEmpty.
     */
    private List<MemberBean> onlineMembersList;

    private Button btnNewMessage;
    private TextView tvChatTitle;
    private ImageView ivCancel;
    private EditText etInputMessage;
    private ImageView ivSend;

    private RecyclerView chatMessageRecyclerView;
    private RtmChatMessageAdapter rtmChatMessageAdapter;
    /**
     * Ordered newest first: index 0 is drawn at the bottom because the layout manager reverses,
     * and older pages are appended at the end; a trailing null is the loading placeholder while a
     * further page is fetched.
     */
    private List<MessageBean> chatMessageList;
    private ProgressBar loadingProgressbar;

    /**
     * Tracked separately from the fragment's own state and flipped only by showRtmChatDialog and
     * dismissRtmChatDialog, so repeated show or dismiss calls are ignored.
     */
    private boolean isRtmChatDialogShowing = false;

    /**
     * Paging state for the current conversation: page 1 replaces the thread, higher pages append
     * older messages, and isLoading blocks a second request while one is in flight.
     */
    private int curPageNum;
    private boolean hasNextPage;
    private boolean isLoading;

    private boolean lockPublicChat;
    private boolean lockPrivateChat;

    /**
     * Either the literal "Group Chat" for the shared channel or a peer user id; it is set in
     * onCreate and never null afterwards, which clickChat and receivePeerMessage rely on when
     * calling equals on it.
     */
    private String curChatUserId, mChatPartyCode;
    /**
     * Set by the host through the setters and read only in onViewCreated to decide whether to
     * request members and history; destroy clears both.
     */
    private boolean mLoginStatus, mJoinRtmChannelStatus;
    private SpUtil mPartylineSp;
    private ChatPresenter mChatPresenter;

    private RtmSearchDialog mRtmSearchDialog;

    private OnRtmChatDialogDismissListener mOnRtmChatDialogDismissListener;

    public interface OnRtmChatDialogDismissListener {
        void onRtmChatDialogDismiss(boolean hasUnReadMessage);
    }

    /**
     * Passes the party code through fragment arguments so it survives the fragment being
     * recreated; onCreate reads it back under the same key.
     */
    public static RtmChatDialog newInstance(String partyCode) {
        RtmChatDialog rtmChatDialog = new RtmChatDialog();
        Bundle args = new Bundle();
        args.putString("rtm_chat_party_code", partyCode);
        rtmChatDialog.setArguments(args);
        return rtmChatDialog;
    }

    /**
     * The guard makes a second call a no-op, so destroy and the cancel button can both call it
     * safely.
     */
    private void dismissRtmChatDialog() {
        if (isRtmChatDialogShowing) {
            isRtmChatDialogShowing = false;
            dismiss();
            LogUtil.logDebugWithTag(KEY_DIALOG, "dismissRtmChatDialog");
        }
    }

    private void setSendImageViewEnabled(boolean enabled) {
        ivSend.setEnabled(enabled);
    }

    /**
     * Switches the open conversation: marks the old one read on the server, updates title and
     * selection, clears the new member's unread flag, reloads history from page 1, and reapplies
     * the lock rules for the new partner. Clicking the conversation already open does nothing.
     */
    private void clickChat(MemberBean memberBean) {
        if (memberBean == null) {
            LogUtil.logError(KEY_DIALOG, "clickChat: memberBean is null, so return!");
            return;
        }
        final String chosenItem = memberBean.getUserId();
        final String name = memberBean.getNickName();
        //判断点击聊天框是和当前聊天对象不一样
        if (curChatUserId.equals(chosenItem)) {
            LogUtil.logError(KEY_DIALOG, "clickChat: current chat user id not changed, so return!");
            return;
        }
        LogUtil.logDebugWithTag(KEY_DIALOG, "clickChat: chosenItem = " + chosenItem + ", name = " + name);
        // Must run before curChatUserId is overwritten, since it records the read state of the
        // conversation being left.
        addReadRecord(curChatUserId);
        curChatUserId = chosenItem;
        tvChatTitle.setText(name);
        memberBean.setHasUnRead(false);
        rtmChatMembersAdapter.setCurChosenItem(chosenItem);
        requestChatHistory();
        onLockTextChat();
    }


    /**
     * Hides the new-message button when hide is true; callers pass lockPrivateChat, so starting
     * new private chats is unavailable while private chat is locked.
     */
    private void setNewMessageVisibility(boolean hide) {
        if (btnNewMessage != null) {
            btnNewMessage.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Decides whether typing is allowed: group chat follows lockPublicChat; a peer whose role is 1
     * (the role findHostInChatRecordList treats as host) is always allowed; a peer not found in
     * chatRecordList is allowed; any other peer follows lockPrivateChat.
     */
    private void onLockTextChat() {
        boolean unSendMessage;
        if ("Group Chat".equals(curChatUserId)) {
            unSendMessage = lockPublicChat;
        } else {
            MemberBean memberBean = findChatMemberByUserId(curChatUserId);
            if (memberBean == null) {
                unSendMessage = false;
            } else if (memberBean.getRole() == 1) {
                unSendMessage = false;
            } else {
                unSendMessage = lockPrivateChat;
            }
        }

        //If text chat is locked, clear the input and hide the keyboard.
        if (unSendMessage) {
            etInputMessage.setText("");
            TvuScanUtils.hideKeyboard(getActivity());
        }

        etInputMessage.setEnabled(!unSendMessage);
        etInputMessage.setHint(unSendMessage ? "No available" : "Message Host and Speaker");
        ivSend.setVisibility(unSendMessage ? View.INVISIBLE : View.VISIBLE);
    }

    //check all members chat records to judge has new message receive
    private boolean hasUnReadMessage() {
        boolean hasUnReadMessage = false, hasUnReadChatMessage = false;
        for (MemberBean memberBean : groupRecordList) {
            if (memberBean.isHasUnRead()) {
                hasUnReadMessage = true;
                break;
            }
        }
        for (MemberBean memberBean : chatRecordList) {
            if (memberBean.isHasUnRead()) {
                hasUnReadChatMessage = true;
                break;
            }
        }
        return hasUnReadMessage | hasUnReadChatMessage;
    }

    private boolean checkOnlineMembersListEmpty() {
        return onlineMembersList == null || onlineMembersList.size() == 0;
    }

    /**
     * When no host is already in the conversation list, inserts each online member with role 1 at
     * the front, so the host stays reachable while private chat is locked; with two such members
     * the later one ends up first.
     */
    private void addHostInChatRecordList() {
        if (findHostInChatRecordList() == null && !checkOnlineMembersListEmpty()) {
            for (MemberBean onlineMemberBean : onlineMembersList) {
                if (onlineMemberBean.getRole() == 1) {
                    chatRecordList.add(0, onlineMemberBean);
                }
            }
        }
    }

    private MemberBean findHostInChatRecordList() {
        for (MemberBean memberBean : chatRecordList) {
            if (memberBean.getRole() == 1) {
                return memberBean;
            }
        }
        return null;
    }

    private MemberBean findChatMemberByUserId(String chosenItem) {
        for (MemberBean memberBean : chatRecordList) {
            if (memberBean.getUserId().equals(chosenItem)) {
                return memberBean;
            }
        }
        return null;
    }

    private MemberBean findOnlineMemberByUserId(String userId) {
        if (checkOnlineMembersListEmpty()) {
            return null;
        }
        for (MemberBean memberBean : onlineMembersList) {
            if (memberBean.getUserId().equals(userId)) {
                return memberBean;
            }
        }
        return null;
    }

    /**
     * Falls back to 2 both when the online list is empty and when the user is not in it, so the
     * sender's own role defaults to 2 unless listed online.
     */
    private int findRoleByUserId(String userId) {
        if (checkOnlineMembersListEmpty()) {
            return 2;
        }
        for (MemberBean memberBean : onlineMembersList) {
            if (memberBean.getUserId().equals(userId)) {
                return memberBean.getRole();
            }
        }
        return 2;
    }

    /**
     * Returns the first non-null message from that sender in the thread, skipping the null loading
     * placeholder; receivePeerMessage uses it to reuse the sender's name and role.
     */
    private MessageBean findMessageByUserId(String fromUser) {
        for (MessageBean messageBean : chatMessageList) {
            if (messageBean != null && messageBean.getSenderId().equals(fromUser)) {
                return messageBean;
            }
        }
        return null;
    }

    /**
     * Clears the list first so the success callback's appends rebuild it rather than duplicate
     * entries.
     */
    private void requestChatMembers() {
        chatRecordList.clear();
        MemberPresenter memberPresenter = new MemberPresenter(this);
        memberPresenter.getChatMembers();
    }

    /**
     * Shows the spinner and empties the thread immediately, then fetches page 1; the spinner is
     * hidden again in both history callbacks.
     */
    private void requestChatHistory() {
        showLoadingProgressbar(true);
        chatMessageList.clear();
        updateChatHistory();
    }

    /**
     * Unlike requestChatHistory it leaves the current messages in place; because the page resets
     * to 1, the success callback then replaces the whole thread.
     */
    private void updateChatHistory() {
        resetFlags();
        mChatPresenter.getChatHistory(curChatUserId, curPageNum);
    }

    private void resetFlags() {
        curPageNum = 1;
        hasNextPage = false;
        isLoading = false;
    }

    /**
     * Posts to the UI thread so presenter callbacks and message handlers can call it from any
     * thread; does nothing once the fragment is detached and getActivity returns null.
     */
    private void notifyChatMemberChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> rtmChatMembersAdapter.notifyDataSetChanged());
        }
    }

    private void notifyChatMessageChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // On the first page the list is scrolled to index 0, which with the reversed
                // layout is the newest message at the bottom.
                if (curPageNum == 1) {
                    chatMessageRecyclerView.scrollToPosition(0);
                }
                rtmChatMessageAdapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * New messages are always inserted at index 0, so only that position is notified and the list
     * is scrolled to keep the newest message visible.
     */
    private void notifyChatMessageInsertedToBottom() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                rtmChatMessageAdapter.notifyItemInserted(0);
                chatMessageRecyclerView.scrollToPosition(0);
            });
        }
    }

    private void showNewMessage(MessageBean messageBean) {
        if (messageBean != null) {
            chatMessageList.add(0, messageBean);
            notifyChatMessageInsertedToBottom();
        }
    }

    private void showLoadingProgressbar(final boolean isVisible) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingProgressbar != null) {
                        loadingProgressbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Group chat is recorded with a null id and a peer with its user id.
     */
    private void addReadRecord(String curChatUserId) {
        if ("Group Chat".equals(curChatUserId)) {
            ChatPresenter.sendMessageToAddReadRecord(null);
        } else {
            ChatPresenter.sendMessageToAddReadRecord(curChatUserId);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the dialog title before the view is built; setStyle has to be called before the
        // dialog is created, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, 16974383);

        mChatPartyCode = getArguments().getString("rtm_chat_party_code");

        mPartylineSp = SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE);

        // Every new dialog opens on the group conversation.
        curChatUserId = "Group Chat";

        chatRecordList = new ArrayList<>();
        chatMessageList = new ArrayList<>();
        groupRecordList = new ArrayList<>();
        // The group entry starts with role 0 and no unread flag; receiveGroupMessage sets the flag
        // when a group message arrives while a peer chat is open.
        groupRecordList.add(new MemberBean(
                "Group Chat",
                "Group Chat",
                null,
                0,
                false));

        mChatPresenter = new ChatPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rtm_chat_layout, container, false);
    }

    /**
     * Binds the views, applies the current lock flags, optionally starts the member and history
     * requests, then wires the adapters, paging, member clicks, text watcher, keyboard action and
     * input filters.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        expandableListView = view.findViewById(R.id.expandable_list_view_chat_members);
        chatMessageRecyclerView = view.findViewById(R.id.rv_rtm_message_list);
        btnNewMessage = view.findViewById(R.id.btn_rtm_new_message);
        tvChatTitle = view.findViewById(R.id.tv_rtm_chat_title);
        etInputMessage = view.findViewById(R.id.et_rtm_input_chat_message);
        etInputMessage.setImeOptions(EditorInfo.IME_ACTION_SEND);
        ivCancel = view.findViewById(R.id.iv_cancel_rtm_dialog);
        ivSend = view.findViewById(R.id.iv_rtm_send_message);
        loadingProgressbar = view.findViewById(R.id.rtm_loading_progress_bar);

        btnNewMessage.setOnClickListener(this);
        ivCancel.setOnClickListener(this);
        ivSend.setOnClickListener(this);

        // Send starts disabled; the text watcher enables it once the input has any text.
        setSendImageViewEnabled(false);

        setNewMessageVisibility(lockPrivateChat);
        onLockTextChat();

        if (mLoginStatus) {
            requestChatMembers();
        }
        if (mJoinRtmChannelStatus) {
            requestChatHistory();
        }

        rtmChatMessageAdapter = new RtmChatMessageAdapter(chatMessageList);
        chatMessageRecyclerView.setAdapter(rtmChatMessageAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reversed layout draws index 0 at the bottom, matching the newest-first order of
        // chatMessageList.
        layoutManager.setReverseLayout(true);
        chatMessageRecyclerView.setLayoutManager(layoutManager);
        chatMessageRecyclerView.setHasFixedSize(true);

        chatMessageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Stops paging when the server reported no more pages or a page request is already
                // pending.
                if (!hasNextPage || isLoading) {
                    return;
                }
                //set isLoading to true at first, so that the listener don't be called twice for a single scroll
                if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == chatMessageList.size() - 1) {
                    isLoading = true;
                    curPageNum += 1;
                    chatMessageList.add(null);
                    rtmChatMessageAdapter.notifyItemInserted(chatMessageList.size() - 1);
                    mChatPresenter.getChatHistory(curChatUserId, curPageNum);
                }

            }
        });

        rtmChatMembersAdapter = new RtmChatMembersAdapter(getActivity(), groupRecordList, chatRecordList);
        expandableListView.setAdapter(rtmChatMembersAdapter);
        rtmChatMembersAdapter.setCurChosenItem(curChatUserId);

        // Expands every group so no group starts collapsed.
        int groupCount = RtmConstants.GROUP_ITEMS.size();
        for (int i = 0; i < groupCount; i++) {
            expandableListView.expandGroup(i);
        }

        // Returning true consumes group header clicks, so the user cannot collapse a group.
        expandableListView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        expandableListView.setOnChildClickListener((parent, view1, groupPosition, childPosition, id) -> {
            MemberBean memberBean = (MemberBean) rtmChatMembersAdapter.getChild(groupPosition, childPosition);
            clickChat(memberBean);
            return true;
        });

        etInputMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only emptiness is checked here, so whitespace-only text enables the button; the
                // send paths trim and ignore such text.
                setSendImageViewEnabled(!TextUtils.isEmpty(editable));
            }
        });

        etInputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                switch (actionId) {
                    // The send action and the done action share the same path as the send button,
                    // and also hide the soft keyboard afterwards.
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_DONE: {
                        String inputMessage = String.valueOf(etInputMessage.getText());
                        if (!TextUtils.isEmpty(inputMessage.trim())) {

                            // The local message is built with the saved nickname and the role
                            // looked up from the online list, then inserted at the bottom straight
                            // away without waiting for the server.
                            String userId = String.valueOf(AGApi.getInstance().getLocalUid());
                            String name = mPartylineSp.getString("PARTYLINE_NICKNAME", null);
                            int role = findRoleByUserId(userId);
                            long currentTimeMillis = System.currentTimeMillis();
                            if ("Group Chat".equals(curChatUserId)) {
                                ChatPresenter.sendMessageToGroup(inputMessage);
                            } else {
                                ChatPresenter.sendMessageToPeer(curChatUserId, inputMessage);
                            }

                            MessageBean messageBean = new MessageBean(
                                    userId,
                                    inputMessage,
                                    name,
                                    role,
                                    currentTimeMillis
                            );
                            showNewMessage(messageBean);

                        }

                        //clear editText
                        etInputMessage.setText("");

                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(etInputMessage.getWindowToken(), 0);
                        result = true;
                        break;
                    }
                    // An unspecified action inserts a newline and moves the cursor to the end;
                    // result stays false, so the event is reported as not handled.
                    case EditorInfo.IME_ACTION_UNSPECIFIED: {
                        etInputMessage.setText(etInputMessage.getText() + "\n");
                        etInputMessage.setSelection(etInputMessage.getText().length());
                        break;
                    }
                }

                return result;
            }
        });

        // Filters run in array order: the length limit applies first, then the character check
        // below.
        etInputMessage.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(MAX_MESSAGE_LEN),
                new InputFilter() {
                    //Rejects input containing surrogate, other-symbol or non-spacing-mark characters
                    @Nullable
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Checks only the newly inserted range; if any char is a surrogate, an
                        // other-symbol or a non-spacing mark, the whole insertion is dropped by
                        // returning an empty string, while null keeps the input unchanged.
                        boolean keepOriginal = true;
                        for (int index = start; index < end; index++) {
                            int type = Character.getType(source.charAt(index));
                            if (type == Character.SURROGATE
                                    || type == Character.OTHER_SYMBOL
                                    || type == Character.NON_SPACING_MARK) {
                                keepOriginal = false;
                                break;
                            }
                        }
                        if (keepOriginal) {
                            return null;
                        } else {
                            return "";
                        }
                    }
                }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog can only be closed through the cancel button, so back presses and outside
        // taps are ignored, and the window background is made transparent.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_rtm_new_message) {
            if (mRtmSearchDialog == null) {
                mRtmSearchDialog = new RtmSearchDialog();
                mRtmSearchDialog.setOnlineMemberItemClickListener(this);
            }
            // The search dialog is created once and reused; clearing focus moves the caret out of
            // the message field while it is open.
            mRtmSearchDialog.showSearchDialog(getActivity());
            etInputMessage.clearFocus();
        } else if (id == R.id.iv_cancel_rtm_dialog) {
            // The dialog is dismissed first, then the open conversation is marked read and the
            // listener receives the unread state of all conversations.
            dismissRtmChatDialog();
            addReadRecord(curChatUserId);
            if (mOnRtmChatDialogDismissListener != null) {
                mOnRtmChatDialogDismissListener.onRtmChatDialogDismiss(hasUnReadMessage());
            }
        } else if (id == R.id.iv_rtm_send_message) {
            // Same send path as the keyboard's send action, minus hiding the keyboard;
            // whitespace-only text is ignored and left in the field.
            String inputMessage = String.valueOf(etInputMessage.getText());
            if (TextUtils.isEmpty(inputMessage.trim())) {
                return;
            }
            String userId = String.valueOf(AGApi.getInstance().getLocalUid());
            String name = mPartylineSp.getString("PARTYLINE_NICKNAME", null);
            int role = findRoleByUserId(userId);
            long currentTimeMillis = System.currentTimeMillis();
            if ("Group Chat".equals(curChatUserId)) {
                ChatPresenter.sendMessageToGroup(inputMessage);
            } else {
                ChatPresenter.sendMessageToPeer(curChatUserId, inputMessage);
            }

            MessageBean messageBean = new MessageBean(
                    userId,
                    inputMessage,
                    name,
                    role,
                    currentTimeMillis
            );
            showNewMessage(messageBean);
            //clear editText
            etInputMessage.setText("");
        }
    }

    public boolean isLockPublicChat() {
        return lockPublicChat;
    }

    /**
     * Stores the flag and, only while the dialog is showing with its view bound, reapplies the
     * input lock for the open conversation.
     */
    public void setLockPublicChat(boolean lockPublicChat) {
        LogUtil.logDebugWithTag(KEY_DIALOG, "setLockPublicChat: lockPublicChat = " + lockPublicChat);
        this.lockPublicChat = lockPublicChat;
        if (isRtmChatDialogShowing && etInputMessage != null) {
            onLockTextChat();
        }
    }

    public boolean isLockPrivateChat() {
        return lockPrivateChat;
    }

    /**
     * While showing, also toggles the new-message button; when locking, the host is added to the
     * list so there is still someone reachable.
     */
    public void setLockPrivateChat(boolean lockPrivateChat) {
        LogUtil.logDebugWithTag(KEY_DIALOG, "setLockPrivateChat: lockPrivateChat = " + lockPrivateChat);
        this.lockPrivateChat = lockPrivateChat;
        if (isRtmChatDialogShowing && etInputMessage != null) {
            setNewMessageVisibility(lockPrivateChat);
            onLockTextChat();
            if (lockPrivateChat) {
                addHostInChatRecordList();
                notifyChatMemberChanged();
            }
        }
    }

    public boolean isRtmChatDialogShowing() {
        return isRtmChatDialogShowing;
    }

    /**
     * The lock flags are stored before show so onViewCreated applies them to the newly created
     * view.
     */
    public void showRtmChatDialog(Context context, boolean lockPublic, boolean lockPrivate) {
        this.lockPublicChat = lockPublic;
        this.lockPrivateChat = lockPrivate;
        if (!isRtmChatDialogShowing) {
            isRtmChatDialogShowing = true;
            show(((Activity) context).getFragmentManager(), KEY_DIALOG);
            LogUtil.logDebugWithTag(KEY_DIALOG, "showRtmChatDialog");
        }
    }

    /**
     * Resets paging and clears both status flags so a later view creation will not fetch until the
     * host sets them again, then closes this dialog and releases the search dialog.
     */
    public void destroy() {
        resetFlags();
        mLoginStatus = false;
        mJoinRtmChannelStatus = false;
        dismissRtmChatDialog();
        if (mRtmSearchDialog != null) {
            mRtmSearchDialog.dismissSearchDialog();
            mRtmSearchDialog = null;
        }
        LogUtil.logDebugWithTag(KEY_DIALOG, "destroy");
    }

    public void setLoginRtmStatus(boolean loginStatus) {
        LogUtil.logDebugWithTag(KEY_DIALOG, "setLoginRtmStatus: loginStatus = " + loginStatus);
        this.mLoginStatus = loginStatus;
    }

    public void setJoinRtmChannelStatus(boolean joinRtmChannelStatus) {
        LogUtil.logDebugWithTag(KEY_DIALOG, "setJoinRtmChannelStatus: joinRtmChannelStatus = " + joinRtmChannelStatus);
        this.mJoinRtmChannelStatus = joinRtmChannelStatus;
    }

    /**
     * Stores the caller's list reference as is; later lookups see whatever the caller's list holds
     * at that moment.
     */
    public void setOnlineMembersList(List<MemberBean> onlineMembers) {
        this.onlineMembersList = onlineMembers;
    }

    /**
     * In the group conversation, a message from a known online member is added directly with their
     * name and role, and one from an unknown sender reloads history from page 1; otherwise the
     * group entry is flagged unread and the member list refreshed.
     */
    public void receiveGroupMessage(String text, String userId) {
        LogUtil.logDebugWithTag(KEY_DIALOG, "receiveGroupMessage: text = " + text + ", fromUser = " + userId);
        if ("Group Chat".equals(curChatUserId)) {
            MemberBean memberBean = findOnlineMemberByUserId(userId);
            if (memberBean == null) {
                updateChatHistory();
            } else {
                MessageBean messageBean = new MessageBean(
                        userId,
                        text,
                        memberBean.getNickName(),
                        memberBean.getRole(),
                        System.currentTimeMillis()
                );
                showNewMessage(messageBean);
            }
        } else {
            for (MemberBean memberBean : groupRecordList) {
                if ("Group Chat".equals(memberBean.getUserId())) {
                    memberBean.setHasUnRead(true);
                }
            }
            notifyChatMemberChanged();
        }
    }

    /**
     * For the open peer, the sender's name and role are copied from an earlier message of theirs;
     * with none in the thread the history is reloaded. For any other peer the entry is flagged
     * unread, or if the sender is not listed the whole member list is fetched again.
     */
    public void receivePeerMessage(String text, String userId) {
        LogUtil.logDebugWithTag(KEY_DIALOG, "receivePeerMessage: Message received " + text + " from " + userId);
        if (curChatUserId.equals(userId)) {
            MessageBean chatMessageBean = findMessageByUserId(userId);
            if (chatMessageBean == null) {
                updateChatHistory();
            } else {
                MessageBean messageBean = new MessageBean(
                        userId,
                        text,
                        chatMessageBean.getSenderName(),
                        chatMessageBean.getRole(),
                        System.currentTimeMillis());
                showNewMessage(messageBean);
            }
        } else {
            final MemberBean memberBean = findChatMemberByUserId(userId);
            if (memberBean != null) {
                memberBean.setHasUnRead(true);
                notifyChatMemberChanged();
            } else {
                requestChatMembers();
            }
        }
    }

    /**
     * Appends one entry per record with a non-empty nickname, using its numeric code as the user
     * id; skipped records never reach the list.
     */
    @Override
    public void onGetChatMembersSuccess(List<ListChatRecordResult.ChatRecordBean> chatRecordBeans) {
        LogUtil.logDebugWithTag(KEY_DIALOG, "onGetChatMembersSuccess: " + chatRecordBeans.size());
        for (ListChatRecordResult.ChatRecordBean chatRecordBean : chatRecordBeans) {
            if (!TextUtils.isEmpty(chatRecordBean.getNickName())) {
                MemberBean memberBean = new MemberBean(
                        String.valueOf(chatRecordBean.getRtilCode()),
                        chatRecordBean.getNickName(),
                        chatRecordBean.getOrganization(),
                        chatRecordBean.getRole(),
                        chatRecordBean.isExistUnRead());
                chatRecordList.add(memberBean);
            }
        }
        // Rerun because the list was rebuilt, and under a private lock the host must be present.
        if (lockPrivateChat) {
            addHostInChatRecordList();
        }
        notifyChatMemberChanged();
    }

    @Override
    public void onGetChatMembersFailure(String errorInfo) {
        LogUtil.logError(KEY_DIALOG, "onGetChatMembersFailure: errorInfo = " + errorInfo);
    }

    @Override
    public void onGetChatHistorySuccess(List<MessageBean> messageBeans, boolean hasMore) {
        hasNextPage = hasMore;
        LogUtil.logDebugWithTag(KEY_DIALOG, "onGetChatHistorySuccess: " + messageBeans.size() + ", hasNexPage = " + hasNextPage);
        // Page 1 replaces the thread and marks the conversation read; later pages first drop the
        // trailing null placeholder and then append the older messages.
        if (curPageNum == 1) {
            chatMessageList.clear();
            chatMessageList.addAll(messageBeans);
            addReadRecord(curChatUserId);
        } else {
            chatMessageList.remove(chatMessageList.size() - 1);
            chatMessageList.addAll(messageBeans);
        }
        notifyChatMessageChanged();
        showLoadingProgressbar(false);
        // Cleared last so that the next scroll can request another page.
        isLoading = false;
    }

    @Override
    public void onGetChatHistoryFailure(String errorInfo) {
        showLoadingProgressbar(false);
        LogUtil.logError(KEY_DIALOG, "onGetChatHistoryFailure: errorInfo = " + errorInfo);
        // Undoes a failed page request: when a placeholder was pending, it is removed and the page
        // number rolled back, so the next scroll retries the same page; a failed first page only
        // hides the spinner.
        int last = chatMessageList.size() - 1;
        if (isLoading && last >= 0 && chatMessageList.get(last) == null) {
            chatMessageList.remove(last);
            curPageNum -= 1;
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> rtmChatMessageAdapter.notifyItemRemoved(last));
            }
        }
        isLoading = false;
    }

    @Override
    public void onlineMemberItemClick(MemberBean memberBean) {
        LogUtil.logDebugWithTag(KEY_DIALOG, "onlineMemberItemClick: id = " + memberBean.getUserId() + ", name = " + memberBean.getNickName());
        MemberBean searchMemberBean = findChatMemberByUserId(memberBean.getUserId());
        if (searchMemberBean == null) {
            chatRecordList.add(0, memberBean);
            clickChat(memberBean);
        } else {
            int searchIndex = chatRecordList.indexOf(searchMemberBean);
            if (searchIndex > 0) {
                chatRecordList.remove(searchIndex);
                chatRecordList.add(0, searchMemberBean);
                notifyChatMemberChanged();
            }
            clickChat(searchMemberBean);
        }
    }

    public void setOnRtmChatDialogDismissListener(OnRtmChatDialogDismissListener listener) {
        this.mOnRtmChatDialogDismissListener = listener;
    }
}
