/*
 * Declares the chat backend's REST calls as a Retrofit service interface. Each method returns an
 * unexecuted Call whose body is wrapped in HttpResponse, with the payload type as its parameter.
 * Every URL contains a {path} segment filled from the first argument, so callers pick the prefix
 * on each request. The four POST calls send a body object serialized by the converter configured
 * on the Retrofit client, and the GET call puts the party code in the URL instead.
 */
package com.gardario.android.anywhere.agora.chat.interfaces;

import com.gardario.android.anywhere.agora.chat.models.ChannelUnReadResult;
import com.gardario.android.anywhere.agora.chat.models.HttpResponse;
import com.gardario.android.anywhere.agora.chat.models.ListChatHistoryBody;
import com.gardario.android.anywhere.agora.chat.models.ListChatHistoryResult;
import com.gardario.android.anywhere.agora.chat.models.ListChatMembersBody;
import com.gardario.android.anywhere.agora.chat.models.ListChatRecordResult;
import com.gardario.android.anywhere.agora.chat.models.ListOnlineMembers;
import com.gardario.android.anywhere.agora.chat.models.RequestTokenBody;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface HttpInterface {

    //获取token
    @POST("/uniformapi/{path}/chat/noLogin/getChatToken")
    Call<HttpResponse<String>> getLoginToken(@Path("path") String path, @Body RequestTokenBody body);

    //获取聊天历史
    @POST("/uniformapi/{path}/chat/noLogin/listChatHistory")
    Call<HttpResponse<ListChatHistoryResult>> getChatHistory(@Path("path") String path, @Body ListChatHistoryBody body);

    //获取聊天记录列表
    @POST("/uniformapi/{path}/chat/noLogin/listChatRecord")
    Call<HttpResponse<ListChatRecordResult>> getChatRecord(@Path("path") String path, @Body ListChatMembersBody body);

    //获取频道状态 是否有新的消息
    @POST("/uniformapi/{path}/chat/noLogin/isChannelUnRead")
    Call<HttpResponse<ChannelUnReadResult>> getUnReadResult(@Path("path") String path, @Body RequestTokenBody body);

    //获取在线成员列表
    @GET("/uniformapi/{path}/party/noLogin/onlineMembers/{partyCode}")
    Call<HttpResponse<HashMap<String, List<ListOnlineMembers>>>> getOnlineMembers(@Path("path") String path, @Path("partyCode") String partyCode);
}
