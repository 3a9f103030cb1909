/*
 * Declares the Retrofit endpoints the Agora chat and party features call on the uniform API
 * backend. Every method takes a version string that Retrofit substitutes into the {version}
 * segment of the path, so the same interface serves whichever API version the caller passes. Chat
 * token, history, member and unread lookups return a Call that the caller must execute or enqueue.
 * Party, push-stream, event, moderation, like/favourite and private-chat endpoints return an
 * RxJava Observable, which only works if the Retrofit instance has an RxJava call adapter
 * registered. Request bodies and responses are converted by the converter configured on that
 * Retrofit instance.
 */
package com.gardario.android.anywhere.agora.chat.interfaces;

import com.gardario.android.anywhere.agora.chat.models.ChannelUnReadResult;
import com.gardario.android.anywhere.agora.chat.models.EndPartyLineBody;
import com.gardario.android.anywhere.agora.chat.models.HttpResponse;
import com.gardario.android.anywhere.agora.chat.models.ListChatHistoryBody;
import com.gardario.android.anywhere.agora.chat.models.ListChatHistoryResult;
import com.gardario.android.anywhere.agora.chat.models.ListChatMembersBody;
import com.gardario.android.anywhere.agora.chat.models.ListChatRecordResult;
import com.gardario.android.anywhere.agora.chat.models.ListOnlineMembers;
import com.gardario.android.anywhere.agora.chat.models.QueryEventIdResult;
import com.gardario.android.anywhere.agora.chat.models.QueryEventStateResult;
import com.gardario.android.anywhere.agora.chat.models.QueryPrivateChatBody;
import com.gardario.android.anywhere.agora.chat.models.QueryPrivateChatResult;
import com.gardario.android.anywhere.agora.chat.models.RequestTokenBody;
import com.gardario.android.anywhere.agora.chat.models.StartPrivateChatBody;
import com.gardario.android.anywhere.agora.chat.models.StartPushStreamBody;
import com.gardario.android.anywhere.agora.chat.models.StopPushStreamBody;
import com.gardario.android.anywhere.agora.commentator.GetListBean;
import com.gardario.android.anywhere.agora.commentator.MixAudioBody;
import com.gardario.android.anywhere.agora.commentator.QueryGroupTalkMarkResult;
import com.gardario.android.anywhere.agora.commentator.SetListBean;
import com.gardario.android.anywhere.agora.createparty.requestbody.CreatePartyBody;
import com.gardario.android.anywhere.agora.createparty.requestbody.PageBody;
import com.gardario.android.anywhere.agora.createparty.responsebean.PartyLinePageResult;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Each response is wrapped in HttpResponse with the payload type as its parameter; for example,
 * getOnlineMembers yields a map from String keys to member lists, and the stream and moderation
 * calls use Object because no typed payload is read. With Retrofit's RxJava adapter the Observable
 * is cold, so every subscription sends a new request. sendEndPartyLine has key=Android fixed in
 * its URL, and getEventId is a POST that sends no body, only the rid path segment.
 */
public interface HttpInterface {

    /**
     * 获取 token 接口
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/chat/noLogin/getChatToken")
    Call<HttpResponse<String>> getLoginToken(@Path(value = "version") String version, @Body RequestTokenBody body);

    /**
     * 获取历史聊天记录
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/chat/noLogin/listChatHistory")
    Call<HttpResponse<ListChatHistoryResult>> getChatHistory(@Path(value = "version") String version, @Body ListChatHistoryBody body);

    /**
     * 获取聊天成员列表
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/chat/noLogin/listChatRecord")
    Call<HttpResponse<ListChatRecordResult>> getChatRecord(@Path(value = "version") String version, @Body ListChatMembersBody body);

    /**
     * 获取消息状态
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/chat/noLogin/isChannelUnRead")
    Call<HttpResponse<ChannelUnReadResult>> getUnReadResult(@Path(value = "version") String version, @Body RequestTokenBody body);

    /**
     * 获取聊天参与成员
     * @param version
     * @param partyCode
     * @return
     */
    @GET("/uniformapi/{version}/party/noLogin/onlineMembers/{partyCode}")
    Call<HttpResponse<HashMap<String, List<ListOnlineMembers>>>> getOnlineMembers(@Path(value = "version") String version, @Path("partyCode") String partyCode);

    /***********************************CreatePartyLine***********************************/
    /**
     * 获取直播、会议列表
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/commonParty/page")
    Observable<HttpResponse<PartyLinePageResult>> getPartyLinePage(@Path(value = "version") String version, @Body PageBody body);

    /**
     * 创建直播、会议
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/commonParty/create")
    Observable<HttpResponse<String>> createPartyLine(@Path(value = "version") String version, @Body CreatePartyBody body);

    /**
     * 开始推流
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/commonParty/startPushStream")
    Observable<HttpResponse<Object>> startPushStream(@Path(value = "version") String version, @Body StartPushStreamBody body);

    /**
     * 结束推流
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/commonParty/stopPushStream")
    Observable<HttpResponse<Object>> stopPushStream(@Path(value = "version") String version, @Body StopPushStreamBody body);

    /**
     * 结束会话
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/party/noLogin/command?key=Android")
    Observable<HttpResponse<String>> sendEndPartyLine(@Path(value = "version") String version, @Body EndPartyLineBody body);

    /**
     * 获取 eventId
     * @param version
     * @param rid
     * @return
     */
    @POST("/uniformapi/{version}/event/party/noLogin/{rid}")
    Observable<HttpResponse<QueryEventIdResult>> getEventId(@Path(value = "version") String version, @Path("rid") String rid);

    /**
     * 获取 event 状态
     * @param version
     * @param eventId
     * @return
     */
    @GET("/uniformapi/{version}/event/v2/noLogin/state/{eventId}")
    Observable<HttpResponse<QueryEventStateResult>> getEventState(@Path(value = "version") String version, @Path("eventId") String eventId);

    /**
     * 获取 GroupTalk 主持人标识
     * @param version
     * @param eventId
     * @return
     */
    @POST("/uniformapi/{version}/coordination/noLogin/{eventId}")
    Observable<HttpResponse<QueryGroupTalkMarkResult>> getGroupTalkMark(@Path(value = "version") String version, @Path("eventId") String eventId);

    /**
     * 主持人静音成员
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/commentator/party/noLogin/muteMixAudio")
    Observable<HttpResponse<Object>> sendMuteMixAudio(@Path(value = "version") String version, @Body MixAudioBody body);

    /**
     * 主持人取消静音成员
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/commentator/party/noLogin/unmuteMixAudio")
    Observable<HttpResponse<Object>> sendUnmuteMixAudio(@Path(value = "version") String version, @Body MixAudioBody body);

    /**
     * 设置搜藏，赞列表
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/behavior/noLogin/setList")
    Observable<HttpResponse<Object>> setList(@Path(value = "version") String version, @Body List<SetListBean> body);

    /**
     * 获取聊天成员点赞、收藏列表
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/behavior/noLogin/getList")
    Observable<HttpResponse<Object>> getList(@Path(value = "version") String version, @Body GetListBean body);

    /**
     * 创建私聊
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/userkkv/noLogin/setList")
    Observable<HttpResponse<Object>> startPrivateChat(@Path(value = "version") String version, @Body StartPrivateChatBody body);

    /**
     * 获取私聊列表
     * @param version
     * @param body
     * @return
     */
    @POST("/uniformapi/{version}/userkkv/noLogin/getPartyCodeKey")
    Observable<HttpResponse<List<QueryPrivateChatResult>>> queryPrivateChatList(@Path(value = "version") String version, @Body QueryPrivateChatBody body);
}
