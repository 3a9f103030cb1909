/*
 * Callback that receives the members matched by a search, or an error text.
 */
package com.gardario.android.anywhere.agora.chat.views;

import com.gardario.android.anywhere.agora.chat.models.MemberBean;

import java.util.List;

public interface ISearchView {
    void onSearchSuccess(List<MemberBean> memberBeanList);
    void onSearchFailure(String errorMessage);
}
