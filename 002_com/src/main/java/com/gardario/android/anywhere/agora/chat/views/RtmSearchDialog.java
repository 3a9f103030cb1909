/*
 * A dialog fragment that loads the online members through a SearchPresenter as soon as it is
 * created, lists them, and narrows the list by nickname as the user types. The presenter reports
 * back through onSearchSuccess or onSearchFailure, and both hide the progress bar. A successful
 * load stores the full list, and each text change rebuilds a filtered copy from it; every list
 * update reaches the adapter on the UI thread. Tapping a row or the cancel button goes through
 * dismissSearchDialog, which together with showSearchDialog keeps the isRtmSearchDialogShowing
 * flag in step with what is on screen. The keyboard height provider is started and closed
 * separately by the caller, and the height it reports is only logged.
 */
package com.gardario.android.anywhere.agora.chat.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.chat.models.MemberBean;
import com.gardario.android.anywhere.agora.chat.presenters.SearchPresenter;
import com.gardario.android.anywhere.keyboard.KeyboardHeightListener;
import com.gardario.android.anywhere.keyboard.KeyboardPopupWindow;
import com.gardario.android.anywhere.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * RTM search on line members Dialog
 */
public class RtmSearchDialog extends DialogFragment implements KeyboardHeightListener, ISearchView {
	private static final String TAG = "RtmChatDialog";
	// the ListView to show on line members list
	private ListView lvOnlineMembers;
	/**
	 * Full result of the last successful load; null until then, and the text filter treats null as
	 * no members at all.
	 */
	private List<MemberBean> allMemberBeanList;
	/**
	 * Rebuilt as a new list on every text change and handed to the adapter, which keeps that
	 * reference until the next refresh.
	 */
	private List<MemberBean> filteredMemberBeanList;
	private OnlineMemberItemClickListener onlineMemberItemClickListener;
	private OnlineMembersAdapter onlineMembersAdapter;
	// the EditText to input query search
	private EditText etSearch;
	// the Button to cancel RTM search
	private Button btnCancel;
	private KeyboardPopupWindow keyboardHeightProvider;
	// loading to search online members
	private ProgressBar progressBar;
	private static final String KEY_DIALOG = "RtmSearchDialog";
	/**
	 * Pairs show and dismiss calls, so a second show while visible, or a dismiss while hidden,
	 * does nothing.
	 */
	private boolean isRtmSearchDialogShowing = false;

	/**
	 * Posts the refresh to the UI thread so it can be called from any thread; if the fragment has
	 * no activity, the update is dropped.
	 */
	private void notifyOnlineMembersChanged(List<MemberBean> onlineMemberBeans) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> {
				onlineMembersAdapter.refresh(onlineMemberBeans);
			});
		}
	}

	/**
	 * Same UI-thread rule as the list refresh: VISIBLE when true, GONE when false, and nothing at
	 * all when detached.
	 */
	private void showProgressbar(boolean showOrHide) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> {
				progressBar.setVisibility(showOrHide ? View.VISIBLE : View.GONE);
			});
		}
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Once this dialog created, call API to get on line members
		SearchPresenter searchPresenter = new SearchPresenter(this);
		// Starts the load before the view exists; the result comes back through onSearchSuccess or
		// onSearchFailure.
		searchPresenter.getOnlineMembers();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.rtm_search_layout, container, false);
		etSearch = rootView.findViewById(R.id.tv_rtm_search);
		progressBar = rootView.findViewById(R.id.search_loading_progressbar);
		lvOnlineMembers = rootView.findViewById(R.id.rv_online_members_list);
		onlineMembersAdapter = new OnlineMembersAdapter();
		lvOnlineMembers.setAdapter(onlineMembersAdapter);
		// set the item click listener to know which item user clicked
		lvOnlineMembers.setOnItemClickListener((parent, view, position, id) -> {
			// The dialog closes even with no listener set; the clicked item comes from the
			// adapter's current, possibly filtered, list at that position.
			dismissSearchDialog();
			if (onlineMemberItemClickListener != null) {
				MemberBean clickedMemberBean = (MemberBean) parent.getItemAtPosition(position);
				onlineMemberItemClickListener.onlineMemberItemClick(clickedMemberBean);
			}
		});
		// set the search text input listener to update the items according to query
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// A fresh list each time, so the list the adapter holds right now is never changed
				// in place.
				filteredMemberBeanList = new ArrayList<>();
				// members are not loaded yet (or loading failed)
				if (allMemberBeanList == null) {
					notifyOnlineMembersChanged(filteredMemberBeanList);
					return;
				}
				if (TextUtils.isEmpty(s)) {
					filteredMemberBeanList.addAll(allMemberBeanList);
				} else {
					// Case-insensitive substring match: typing " Ann " becomes "ann" and keeps
					// "JoAnna". Input of only spaces passes the empty check but trims to "", which
					// every nickname contains, so all members are shown.
					String singleString = s.toString().toLowerCase().trim();
					for (MemberBean tempBean : allMemberBeanList) {
						if (tempBean.getNickName().toLowerCase().contains(singleString)) {
							filteredMemberBeanList.add(tempBean);
						}
					}
				}
				notifyOnlineMembersChanged(filteredMemberBeanList);
			}
		});
		// click this button to cancel RTM search
		btnCancel = rootView.findViewById(R.id.btn_rtm_cancel_search);
		btnCancel.setOnClickListener(v -> {
			// Clearing the text fires afterTextChanged, resetting the filtered list to all members
			// for the next time the dialog opens.
			etSearch.setText("");
			dismissSearchDialog();
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back and outside touches cannot close the dialog, so it closes only through
		// dismissSearchDialog, which also resets the showing flag.
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);
		// ColorDrawable(0) is fully transparent, so only the layout's own background shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}

	public void showSearchDialog(Context context) {
		if (!isRtmSearchDialogShowing) {
			isRtmSearchDialogShowing = true;
			// The style has to be set before show, because it takes effect when the dialog is
			// created. The context must be an Activity for the cast to its fragment manager.
			setStyle(DialogFragment.STYLE_NO_TITLE, 16974383);
			show(((Activity) context).getFragmentManager(), KEY_DIALOG);
			LogUtils.debug(TAG, "showSearchDialog");
		}
	}

	public void dismissSearchDialog() {
		if (isRtmSearchDialogShowing) {
			isRtmSearchDialogShowing = false;
			// Asks the window to hide the soft keyboard before the dialog goes away.
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			dismiss();
			LogUtils.debug(TAG, "dismissSearchDialog");
		}
	}

	@Override
	public void onKeyboardHeightChanged(int height, int orientation) {
		LogUtils.debug(TAG, "onKeyboardHeightChanged: height = " + height);
	}

	/**
	 * Creates the provider only once; later calls do nothing until closeKeyboardProvider clears
	 * it.
	 */
	public void startKeyboardProvider(Activity activity) {
		if (keyboardHeightProvider == null) {
			keyboardHeightProvider = new KeyboardPopupWindow(activity);
			keyboardHeightProvider.setListener(this);
			keyboardHeightProvider.showPopup();
			LogUtils.debug(TAG, "startKeyboardProvider: ");
		}
	}

	public void closeKeyboardProvider() {
		if (keyboardHeightProvider != null) {
			keyboardHeightProvider.hidePopup();
			// Clearing the reference lets a later startKeyboardProvider create and show a new
			// popup.
			keyboardHeightProvider = null;
			LogUtils.debug(TAG, "closeKeyboardProvider: ");
		}
	}

	@Override
	public void onSearchSuccess(List<MemberBean> memberBeanList) {
		LogUtils.debug(TAG, "onSearchSuccess: " + memberBeanList.size());
		// Stores the full list for the text filter and shows it unfiltered, whatever query is
		// currently typed.
		allMemberBeanList = memberBeanList;
		notifyOnlineMembersChanged(allMemberBeanList);
		showProgressbar(false);
	}

	@Override
	public void onSearchFailure(String errorInfo) {
		LogUtils.error(TAG, "onSearchFailure: errorInfo = " + errorInfo);
		showProgressbar(false);
	}

	public void setOnlineMemberItemClickListener(OnlineMemberItemClickListener onlineMemberItemClickListener) {
		this.onlineMemberItemClickListener = onlineMemberItemClickListener;
	}


	/**
	 * Callback from row taps; it receives the member for the tapped row after the dialog has been
	 * dismissed.
	 */
	interface OnlineMemberItemClickListener {
		/**
		 * 当 item 被点击时回调
		 *
		 * @param memberBeanClicked
		 */
		void onlineMemberItemClick(MemberBean memberBeanClicked);
	}

	/**
	 * Backed by whichever list was last passed to refresh; a null list means zero rows.
	 */
	private static class OnlineMembersAdapter extends BaseAdapter {
		private List<MemberBean> memberBeanList;

		void refresh(List<MemberBean> newMemberBeanList) {
			// Keeps the caller's list reference rather than a copy, then redraws the list.
			memberBeanList = newMemberBeanList;
			notifyDataSetChanged();
		}

		public int getCount() {
			return memberBeanList == null ? 0 : memberBeanList.size();
		}

		@Override
		public Object getItem(int position) {
			return memberBeanList == null ? null : memberBeanList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; item clicks in the dialog look the member up by position
			// instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			Context context = parent.getContext();
			// Inflates a row only when there is no recycled view, and caches its two TextViews in
			// the tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.rtm_search_list_item, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			MemberBean memberBean = (MemberBean) getItem(position);
			// getItem returns null only when no list has been set yet.
			if (memberBean == null) {
				return convertView;
			}
			// set nickname && user id
			String userId = memberBean.getUserId();
			String nickName = memberBean.getNickName();
			// Compares the local uid as a string against the member's id; with local uid 1234 and
			// userId "1234", the row reads "Alice (me)".
			viewHolder.tvNickName.setText(String.valueOf(AGApi.getInstance().getLocalUid()).equals(userId) ? nickName + " (me)" : nickName);
			// set role text && text color
			switch (memberBean.getRole()) {
				case 1:
					viewHolder.tvRole.setText("Host");
					viewHolder.tvRole.setVisibility(View.VISIBLE);
					viewHolder.tvNickName.setTextColor(context.getResources().getColor(R.color.light_green));
					break;
				case 5:
					viewHolder.tvRole.setText("Interviewer");
					viewHolder.tvRole.setVisibility(View.VISIBLE);
					viewHolder.tvNickName.setTextColor(context.getResources().getColor(R.color.light_green));
					break;
				case 4:
					viewHolder.tvRole.setText("Speaker");
					viewHolder.tvRole.setVisibility(View.VISIBLE);
					viewHolder.tvNickName.setTextColor(context.getResources().getColor(R.color.light_green));
					break;
				default:
					viewHolder.tvRole.setVisibility(View.GONE);
					viewHolder.tvNickName.setTextColor(context.getResources().getColor(R.color.agora_edit_nickname_hint_color));
					break;
			}
			return convertView;
		}

		private static class ViewHolder {
			private TextView tvNickName;
			private TextView tvRole;

			ViewHolder(View convertView) {
				tvNickName = convertView.findViewById(R.id.tv_rtm_search_item_nickname);
				tvRole = convertView.findViewById(R.id.tv_rtm_search_item_role);
			}
		}
	}
}
