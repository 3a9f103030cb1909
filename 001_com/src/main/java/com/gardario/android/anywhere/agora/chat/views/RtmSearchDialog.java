/*
 * Shows a full-screen dialog that lists online members fetched through a SearchPresenter and
 * narrows that list by nickname as the user types. Creating the fragment starts the fetch. The
 * onSearchSuccess callback stores the full list and pushes it into the adapter, and each edit to
 * the search box builds a filtered copy and pushes that instead. Adapter and progress-bar updates
 * are posted to the host activity's UI thread, so presenter callbacks need not run on the main
 * thread. Tapping a member dismisses the dialog first and then hands that member to the registered
 * listener.
 */
package com.gardario.android.anywhere.agora.chat.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.chat.models.MemberBean;
import com.gardario.android.anywhere.agora.chat.presenters.SearchPresenter;

import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import ui.keyboard.KeyboardHeightListener;
import ui.keyboard.KeyboardPopupWindow;

public class RtmSearchDialog extends DialogFragment implements KeyboardHeightListener, ISearchView {

    private static final String TAG = "RtmChatDialog";

    /**
     * Fragment-manager tag passed to show().
     */
    private static final String KEY_DIALOG = "RtmSearchDialog";

    private EditText etSearch;
    private Button btnCancel;
    private ProgressBar progressBar;
    private ListView lvOnlineMembers;

    private KeyboardPopupWindow keyboardHeightProvider;
    private OnlineMembersAdapter onlineMembersAdapter;
    /**
     * Holds the full list from the latest onSearchSuccess. It stays null until then, and filtering
     * treats null as an empty list.
     */
    private List<MemberBean> allMemberBeanList;
    /**
     * Replaced by a new list on every text change, so filtering never adds to or removes from
     * allMemberBeanList.
     */
    private List<MemberBean> filteredMemberBeanList;

    private OnlineMemberItemClickListener onlineMemberItemClickListener;

    /**
     * Set only by showSearchDialog and dismissSearchDialog, so repeated calls to either one act
     * just once.
     */
    private boolean isRtmSearchDialogShowing = false;

    /**
     * If the fragment is no longer attached, getActivity() is null and the refresh is dropped
     * without notice.
     */
    private void notifyOnlineMembersChanged(List<MemberBean> memberBeanList) {
        if(getActivity() != null){
            getActivity().runOnUiThread(() -> {
                onlineMembersAdapter.refresh(memberBeanList);
            });
        }
    }

    private void showProgressbar(boolean show){
        if(getActivity() != null){
            getActivity().runOnUiThread(() -> {
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fetch starts in onCreate, which runs before onCreateView. Results come back through
        // onSearchSuccess or onSearchFailure.
        new SearchPresenter(this).getOnlineMembers();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rtm_search_layout, container, false);

        etSearch = view.findViewById(R.id.tv_rtm_search);
        progressBar = view.findViewById(R.id.search_loading_progressbar);
        lvOnlineMembers = view.findViewById(R.id.rv_online_members_list);

        onlineMembersAdapter = new OnlineMembersAdapter();
        lvOnlineMembers.setAdapter(onlineMembersAdapter);

        // The clicked item comes from the adapter's current list, which is the filtered list once
        // the user has typed.
        lvOnlineMembers.setOnItemClickListener((parent, view1, position, id) -> {
            dismissSearchDialog();
            if(onlineMemberItemClickListener != null){
                MemberBean memberBean = (MemberBean) parent.getItemAtPosition(position);
                onlineMemberItemClickListener.onlineMemberItemClick(memberBean);
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query copies every member. An all-space query is not empty, but it
                // trims to "", and every nickname contains "", so all members still show.
                filteredMemberBeanList = new ArrayList<>();
                // Empty query shows all members, otherwise filter by nickname
                if(TextUtils.isEmpty(s) && allMemberBeanList != null){
                    filteredMemberBeanList.addAll(allMemberBeanList);
                }else {
                    // Lowercasing both sides makes the match case-insensitive. For example, typing
                    // " Ann " gives "ann", which matches the nickname "Joanna".
                    String filterPattern = s.toString().toLowerCase().trim();
                    if(allMemberBeanList != null){
                        for (MemberBean memberBean : allMemberBeanList) {
                            if (memberBean.getNickName().toLowerCase().contains(filterPattern)) {
                                filteredMemberBeanList.add(memberBean);
                            }
                        }
                    }
                }
                notifyOnlineMembersChanged(filteredMemberBeanList);
            }
        });

        btnCancel = view.findViewById(R.id.btn_rtm_cancel_search);
        btnCancel.setOnClickListener(v -> {
            // Clearing the text fires afterTextChanged, which resets the list to all members
            // before the dialog closes.
            etSearch.setText("");
            dismissSearchDialog();
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back presses and outside taps cannot close the dialog. Only the cancel button or an item
        // tap does.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // These flags hide the status and navigation bars and lay the content out behind them.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }


    public void showSearchDialog(Context context){
        if(!isRtmSearchDialogShowing){
            isRtmSearchDialogShowing = true;
            // The style must be set before show() for it to take effect.
            setStyle(DialogFragment.STYLE_NO_TITLE, 16974383);
            // The context must be an Activity, otherwise this cast throws ClassCastException.
            show(((Activity)context).getFragmentManager(), KEY_DIALOG);
            LogUtil.logInfo(TAG, "showSearchDialog");
        }
    }
    public void dismissSearchDialog(){
        if(isRtmSearchDialogShowing){
            isRtmSearchDialogShowing = false;
            // Asks for the soft keyboard to be hidden before the window goes away.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dismiss();
            LogUtil.logInfo(TAG, "dismissSearchDialog");
        }
    }


    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        LogUtil.logInfo(TAG, "onKeyboardHeightChanged: " + "height = " + height);
    }

    /**
     * Creates at most one provider. Later calls do nothing until closeKeyboardProvider clears the
     * field.
     */
    public void startKeyboardProvider(Activity activity){
        if(keyboardHeightProvider == null){
            keyboardHeightProvider = new KeyboardPopupWindow(activity);
            keyboardHeightProvider.setKeyboardHeightListener(this);
            keyboardHeightProvider.show();
            LogUtil.logInfo(TAG, "startKeyboardProvider: ");
        }
    }

    /**
     * Hides the popup and nulls the field so that startKeyboardProvider can create a new one.
     */
    public void closeKeyboardProvider(){
        if(keyboardHeightProvider != null){
            keyboardHeightProvider.hide();
            keyboardHeightProvider = null;
            LogUtil.logInfo(TAG, "closeKeyboardProvider: ");
        }
    }

    @Override
    public void onSearchSuccess(List<MemberBean> memberBeanList) {
        LogUtil.logInfo(TAG, "onSearchSuccess: " + memberBeanList.size());
        this.allMemberBeanList = memberBeanList;
        notifyOnlineMembersChanged(allMemberBeanList);
        showProgressbar(false);
    }

    @Override
    public void onSearchFailure(String errorInfo) {
        LogUtil.logDebugWithTag(TAG, "onSearchFailure: " + "errorInfo = " + errorInfo);
        showProgressbar(false);
    }


    public void setOnlineMemberItemClickListener(OnlineMemberItemClickListener onlineMemberItemClickListener) {
        this.onlineMemberItemClickListener = onlineMemberItemClickListener;
    }

    /**
     * Shows whatever list refresh last passed in. A null list gives zero rows.
     */
    private static class OnlineMembersAdapter extends BaseAdapter {

        private List<MemberBean> memberBeanList;

        void refresh(List<MemberBean> memberBeanList) {
            this.memberBeanList = memberBeanList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return memberBeanList == null ? 0 : memberBeanList.size();
        }

        @Override
        public Object getItem(int position) {
            // The ListView asks only for positions below getCount(), so get() stays within bounds.
            return memberBeanList == null ? null : memberBeanList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so callers identify rows by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the view tag, which avoids repeated
            // findViewById lookups.
            View view = convertView;
            ViewHolder holder;

            Context context = parent.getContext();

            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.rtm_search_list_item, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            MemberBean item = (MemberBean) getItem(position);
            if (item != null) {
                String userId = item.getUserId();
                String nickNameStr = item.getNickName();

                // The local uid is turned into a string before comparing it with the member's
                // userId. For example, uid 1234 and userId "1234" render as "Name (me)".
                holder.tvNickName.setText(String.valueOf(AGApi.getInstance().getLocalUid()).equals(userId) ? nickNameStr + " (me)" : nickNameStr);

                // Roles 1, 4 and 5 show a label and a green nickname. Any other role hides the
                // label and uses the hint color. Because rows are recycled, every branch sets both
                // visibility and color.
                switch (item.getRole()){
                    case 1:
                        holder.tvRole.setText("Host");
                        holder.tvRole.setVisibility(View.VISIBLE);
                        holder.tvNickName.setTextColor(context.getResources().getColor(R.color.light_green));
                        break;
                    case 4:
                        holder.tvRole.setText("Speaker");
                        holder.tvRole.setVisibility(View.VISIBLE);
                        holder.tvNickName.setTextColor(context.getResources().getColor(R.color.light_green));
                        break;
                    case 5:
                        holder.tvRole.setText("Interviewer");
                        holder.tvRole.setVisibility(View.VISIBLE);
                        holder.tvNickName.setTextColor(context.getResources().getColor(R.color.light_green));
                        break;
                    default:
                        holder.tvRole.setVisibility(View.GONE);
                        holder.tvNickName.setTextColor(context.getResources().getColor(R.color.agora_edit_nickname_hint_color));
                        break;
                }
            }

            return view;
        }

        /**
         * Caches the two text views of one inflated row.
         */
        private static class ViewHolder {
            private TextView tvNickName;
            private TextView tvRole;

            ViewHolder(View view) {
                tvNickName = view.findViewById(R.id.tv_rtm_search_item_nickname);
                tvRole = view.findViewById(R.id.tv_rtm_search_item_role);
            }
        }


    }

    /**
     * Receives the member a user tapped, called after the dialog has been dismissed.
     */
    interface OnlineMemberItemClickListener{
        void onlineMemberItemClick(MemberBean memberBean);
    }
}
