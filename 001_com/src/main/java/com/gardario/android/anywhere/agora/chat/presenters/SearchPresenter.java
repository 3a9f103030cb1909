package com.gardario.android.anywhere.agora.chat.presenters;

import com.gardario.android.anywhere.agora.chat.models.ListOnlineMembers;
import com.gardario.android.anywhere.agora.chat.models.MemberBean;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;
import com.gardario.android.anywhere.agora.chat.utils.RtmClientManager;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the online members of the RTM channel. The server groups them under string keys; the view
 * gets one list of all groups.
 */
public class SearchPresenter {

    private final ISearchView mSearchView;

    public SearchPresenter(ISearchView searchView) {
        mSearchView = searchView;
    }

    public void getOnlineMembers() {
        RetrofitManager retrofitManager = RetrofitManager.getInstance();
        retrofitManager.getmHttpInterface().getOnlineMembers(retrofitManager.getPartylinePath(),
                RtmClientManager.getInstance().getChannelId())
                .enqueue(new HttpCallback<HashMap<String, List<ListOnlineMembers>>>() {
                    @Override
                    void onResult(HashMap<String, List<ListOnlineMembers>> result) {
                        List<MemberBean> memberBeanList = new ArrayList<>();
                        for (List<ListOnlineMembers> group : result.values()) {
                            if (group == null) {
                                continue;
                            }
                            for (ListOnlineMembers member : group) {
                                memberBeanList.add(new MemberBean(String.valueOf(member.getRtilCode()),
                                        member.getNickName(), member.getOrganization(), member.getRole(), false));
                            }
                        }
                        mSearchView.onSearchSuccess(memberBeanList);
                    }

                    @Override
                    void onError(String errorInfo) {
                        mSearchView.onSearchFailure(errorInfo);
                    }
                });
    }
}
