/*
 * Holds the reply to a party join request, which Gson binds into an error code, error text and one
 * nested result object. The result carries a token, codes and settings, a Status snapshot,
 * Behavior flags, JoinQuality numbers and external join info, each as its own nested class. Three
 * Status fields hold JSON text rather than objects and are decoded only when their getters run:
 * two go through parseJsonInfo and one through the platform org.json parser. No type here holds
 * state shared with another; each value is a plain holder that Gson fills by reflection, so every
 * field is null, zero or false when its key is absent.
 */
package com.gardario.android.anywhere.agora;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-level envelope of the reply: errorCode and errorInfo sit beside the result object, so a
 * caller reads them from this level and then descends into getJoinPartylineResult for the payload.
 */
public class AGJoinPartyResult {
	@SerializedName("errorCode")
	@Expose
	private String errorCode;
	@SerializedName("errorInfo")
	@Expose
	private String errorInfo;
	/**
	 * Filled from the "result" key; stays null when that key is absent or holds JSON null, so
	 * callers must check before reading nested values.
	 */
	@SerializedName("result")
	@Expose
	private JoinPartylineResult joinPartylineResult;

	/**
	 * Decodes jsonStr into a new instance of t. Gson returns null for a null string and throws
	 * JsonSyntaxException for malformed text, which the Status getters catch and turn into null.
	 */
	public static <T> T  parseJsonInfo(String jsonStr, Class<T> t)  {
		// A fresh Gson per call keeps no state between calls. A Gson built this way ignores
		// @Expose, so every field whose @SerializedName matches a key gets bound.
		Gson gson = new Gson();
		return gson.fromJson(jsonStr, t);
	}


	/**
	 * Snapshot of the party's current state. Most values stay as raw strings; privateConversation,
	 * privateConversations and shareScreen are themselves JSON text and are parsed again on each
	 * getter call, with no caching.
	 */
	public static class Status {
		/**
		 * Gson binds this as a String, so the reply must carry it as text; getPrivateConversation
		 * parses that text a second time into a PrivateConversation.
		 */
		@SerializedName("privateConversation")
		@Expose
		private String privateConversation;

		/**
		 * Text of a JSON array of conversation objects, read by getPrivateConversationList with
		 * org.json rather than Gson.
		 */
		@SerializedName("privateConversations")
		@Expose
		private String privateConversations;

		@SerializedName("managerRtil")
		@Expose
		private String managerRtil;

		@SerializedName("speaker")
		@Expose
		private String speaker;

		@SerializedName("questionSpeaker")
		@Expose
		private String questionSpeaker;

		@SerializedName("shareScreen")
		@Expose
		private String shareScreen;

		/**
		 * Bound from the "output" key even though the field and its accessors use the outputUid
		 * name.
		 */
		@SerializedName("output")
		@Expose
		private String outputUid;


		@SerializedName("externalOutput")
		@Expose
		private String externalOutput;

		@SerializedName("externalOutputParty")
		@Expose
		private String externalOutputParty;

		@SerializedName("outputSource")
		@Expose
		private String outputSource;

		@SerializedName("talkBack")
		@Expose
		private String talkBack;

		@SerializedName("freeTalk")
		@Expose
		private String freeTalk;

		@SerializedName("privateTextChat")
		@Expose
		private String privateTextChat;

		@SerializedName("publicTextChat")
		@Expose
		private String publicTextChat;

		@SerializedName("forwardMetadata")
		@Expose
		private String forwardMetadata;

		/**
		 * Bound from the "allOutput" key; null rather than an empty list when the key is missing.
		 */
		@SerializedName("allOutput")
		@Expose
		private List<OutputSourceBean> outputSourceList;

		@SerializedName("talkBackList")
		@Expose
		private List<TalkBackBean> talkBackList;

		/**
		 * Parsed as a list of numbers, while muteRtilCodes below keeps a similar code list as one
		 * plain string that callers must split themselves.
		 */
		@SerializedName("backupRtilCodes")
		@Expose
		private List<Integer> backupRtilCodes;

		@SerializedName("multiOutput")
		@Expose
		private PbpInfo multiOutput;

		/**
		 * Primitive long, so a missing key leaves 0 and cannot be told apart from a real value of
		 * zero.
		 */
		@SerializedName("outputTimestamp")
		@Expose
		private long outputTimestamp;

		/**
		 * Boxed Integer, so a missing key leaves null; unboxing it without a check throws
		 * NullPointerException.
		 */
		@SerializedName("audioMatrix")
		@Expose
		private Integer audioMatrix;

		@SerializedName("outputType")
		@Expose
		private String outputType;

		@SerializedName("globalControlMute")
		@Expose
		private String globalControlMute;

		@SerializedName("muteRtilCodes")
		@Expose
		private String muteRtilCodes;


		public String getOutputType() {
			return outputType;
		}

		public void setOutputType(String outputType) {
			this.outputType = outputType;
		}

		public String getGlobalControlMute() {
			return globalControlMute;
		}

		public void setGlobalControlMute(String globalControlMute) {
			this.globalControlMute = globalControlMute;
		}


		public Integer getAudioMatrix() {
			return audioMatrix;
		}

		public void setAudioMatrix(Integer audioMatrix) {
			this.audioMatrix = audioMatrix;
		}

		public long getOutputTimestamp() {
			return outputTimestamp;
		}

		public void setOutputTimestamp(long outputTimestamp) {
			this.outputTimestamp = outputTimestamp;
		}

		/**
		 * Parses the stored text on every call. A null field gives null from Gson, and malformed
		 * text is logged and also gives null, so null covers both cases.
		 */
		public PrivateConversation getPrivateConversation() {
			try {
				return AGJoinPartyResult.parseJsonInfo(privateConversation, PrivateConversation.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Builds a new list on each call from the privateConversations text. It reads the three
		 * known keys of each element by hand and always returns a list, never null.
		 */
		public List<PrivateConversation> getPrivateConversationList() {
			List<PrivateConversation> pLists = new ArrayList<>();
			// TextUtils.isEmpty is true for null as well as for zero length, so a missing field
			// returns the empty list before any parsing.
			if (TextUtils.isEmpty(privateConversations)) {
				return pLists;
			}
			try {
				// Throws JSONException when the text is not a JSON array; the catch below then
				// returns the still-empty list.
				JSONArray privateArrays = new JSONArray(privateConversations);
				int size = privateArrays.length();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						// getJSONObject throws when an element is not an object. Example: for
						// [{"rtilCode":"5"},3] the first element is added, the second throws, and
						// the method returns a one-item list.
						JSONObject singleObject = privateArrays.getJSONObject(i);
						if (singleObject != null) {
							PrivateConversation privateConversation = new PrivateConversation();
							// Each key is copied only if present, so absent keys leave that field
							// null. Android's getString coerces non-string values to text, so a
							// number 42 becomes "42".
							if (singleObject.has("rtilCode")) {
								privateConversation.setRtilCode(singleObject.getString("rtilCode"));
							}
							if (singleObject.has("crewRtilCode")) {
								privateConversation.setCrewRtilCode(singleObject.getString("crewRtilCode"));
							}
							if (singleObject.has("realPartyCode")) {
								privateConversation.setRealPartyCode(singleObject.getString("realPartyCode"));
							}
							pLists.add(privateConversation);
						}
					}
				}
			} catch (JSONException e) {
				// The list is returned after the catch, so elements added before the failing one
				// are kept rather than discarded.
				e.printStackTrace();
			}


			return pLists;
		}

		/**
		 * Same pattern as getPrivateConversation: null field or malformed text both yield null,
		 * and the exception is only printed.
		 */
		public ShareScreen getShareScreen() {
			try {
				return AGJoinPartyResult.parseJsonInfo(shareScreen, ShareScreen.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				return null;
			}
		}

		public String getManagerRtil() {
			return managerRtil;
		}

		public void setManagerRtil(String managerRtil) {
			this.managerRtil = managerRtil;
		}

		public String getSpeaker() {
			return speaker;
		}

		public void setSpeaker(String speaker) {
			this.speaker = speaker;
		}

		public String getQuestionSpeaker() {
			return questionSpeaker;
		}

		public void setQuestionSpeaker(String questionSpeaker) {
			this.questionSpeaker = questionSpeaker;
		}

		public String getOutputUid() {
			return outputUid;
		}

		public void setOutputUid(String outputUid) {
			this.outputUid = outputUid;
		}

		public String getExternalOutput() {
			return externalOutput;
		}

		public void setExternalOutput(String externalOutput) {
			this.externalOutput = externalOutput;
		}

		public String getExternalOutputParty() {
			return externalOutputParty;
		}

		public void setExternalOutputParty(String externalOutputParty) {
			this.externalOutputParty = externalOutputParty;
		}

		public String getOutputSource() {
			return outputSource;
		}

		public void setOutputSource(String outputSource) {
			this.outputSource = outputSource;
		}

		public String getTalkBack() {
			return talkBack;
		}

		public void setTalkBack(String talkBack) {
			this.talkBack = talkBack;
		}

		public String getFreeTalk() {
			return freeTalk;
		}

		public void setFreeTalk(String freeTalk) {
			this.freeTalk = freeTalk;
		}

		public String getPrivateTextChat() {
			return privateTextChat;
		}

		public void setPrivateTextChat(String privateTextChat) {
			this.privateTextChat = privateTextChat;
		}

		public String getPublicTextChat() {
			return publicTextChat;
		}

		public void setPublicTextChat(String publicTextChat) {
			this.publicTextChat = publicTextChat;
		}

		public String getForwardMetadata() {
			return forwardMetadata;
		}

		public void setForwardMetadata(String forwardMetadata) {
			this.forwardMetadata = forwardMetadata;
		}


		/**
		 * Returns the stored list itself, so changes made by a caller show in this Status; it is
		 * null when the reply had no talkBackList.
		 */
		public List<TalkBackBean> getTalkBackList() {
			return talkBackList;
		}

		public void setTalkBackList(List<TalkBackBean> talkBackList) {
			this.talkBackList = talkBackList;
		}

		public List<OutputSourceBean> getOutputSourceList() {
			return outputSourceList;
		}

		public void setOutputSourceList(List<OutputSourceBean> outputSourceList) {
			this.outputSourceList = outputSourceList;
		}

		public List<Integer> getBackupRtilCodes() {
			return backupRtilCodes;
		}

		public void setBackupRtilCodes(List<Integer> backupRtilCodes) {
			this.backupRtilCodes = backupRtilCodes;
		}

		public PbpInfo getMultiOutput() {
			return multiOutput;
		}

		public void setMultiOutput(PbpInfo multiOutput) {
			this.multiOutput = multiOutput;
		}

		public String getMuteRtilCodes() {
			return muteRtilCodes;
		}

		public void setMuteRtilCodes(String muteRtilCodes) {
			this.muteRtilCodes = muteRtilCodes;
		}

		/**
		 * Prints only the raw privateConversation text and managerRtil, so log output from this
		 * method shows none of the other state fields.
		 */
		@Override
		public String toString() {
			return "Status{" +
					"privateConversation='" + privateConversation + '\'' +
					", managerRtil='" + managerRtil + '\'' +
					'}';
		}
	}

	/**
	 * Filled two ways: by Gson through getPrivateConversation, and field by field through the
	 * setters in getPrivateConversationList. Both paths use the same three key names.
	 */
	public static class PrivateConversation {
		@SerializedName("realPartyCode")
		@Expose
		private String realPartyCode;

		@SerializedName("crewRtilCode")
		@Expose
		private String crewRtilCode;

		@SerializedName("rtilCode")
		@Expose
		private String rtilCode;

		public String getRealPartyCode() {
			return realPartyCode;
		}

		public void setRealPartyCode(String realPartyCode) {
			this.realPartyCode = realPartyCode;
		}

		public String getCrewRtilCode() {
			return crewRtilCode;
		}

		public void setCrewRtilCode(String crewRtilCode) {
			this.crewRtilCode = crewRtilCode;
		}

		public String getRtilCode() {
			return rtilCode;
		}

		public void setRtilCode(String rtilCode) {
			this.rtilCode = rtilCode;
		}

		@Override
		public String toString() {
			return "PrivateConversation{" +
					"realPartyCode='" + realPartyCode + '\'' +
					", crewRtilCode='" + crewRtilCode + '\'' +
					", rtilCode='" + rtilCode + '\'' +
					'}';
		}
	}

	/**
	 * Target of getShareScreen. It holds three string fields and is filled only by Gson from the
	 * shareScreen text.
	 */
	public static class ShareScreen {
		@SerializedName("rtilCode")
		@Expose
		private String rtilCode;

		@SerializedName("initiator")
		@Expose
		private String initiator;

		@SerializedName("nickName")
		@Expose
		private String nickName;

		public String getRtilCode() {
			return rtilCode;
		}

		public void setRtilCode(String rtilCode) {
			this.rtilCode = rtilCode;
		}

		public String getInitiator() {
			return initiator;
		}

		public void setInitiator(String initiator) {
			this.initiator = initiator;
		}

		public String getNickName() {
			return nickName;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		@Override
		public String toString() {
			return "ShareScreen{" +
					"rtilCode='" + rtilCode + '\'' +
					", initiator='" + initiator + '\'' +
					", nickName='" + nickName + '\'' +
					'}';
		}
	}

	/**
	 * Main join payload. It holds token and code strings for the joiner and the nested Status and
	 * Behavior, along with quality, external-join, main-window and global-control objects, each
	 * null when missing from the reply.
	 */
	public static class JoinPartylineResult {
		@SerializedName("title")
		@Expose
		private String title;

		@SerializedName("tokenCode")
		@Expose
		private String tokenCode;


		@SerializedName("realPartyCode")
		@Expose
		private String realPartyCode;


		@SerializedName("rtilCode")
		@Expose
		private String rtilCode;

		@SerializedName("appId")
		@Expose
		private String appId;

		@SerializedName("id")
		@Expose
		private String id;

		@SerializedName("outputRtilCode")
		@Expose
		private String outputRtilCode;

		/**
		 * Bound directly as an object here; only some of its own fields need the second parse
		 * described on Status.
		 */
		@SerializedName("status")
		@Expose
		private Status status;

		@SerializedName("behavior")
		@Expose
		private Behavior behavior;

		@SerializedName("channelProfile")
		@Expose
		private String channelProfile;

		@SerializedName("resolution")
		@Expose
		private String resolution;

		/**
		 * Bound from the "channelMode" key but exposed as galleryMode; toString prints it under
		 * the channelMode label.
		 */
		@SerializedName("channelMode")
		@Expose
		private String galleryMode;

		@SerializedName("role")
		@Expose
		private String role;

		@SerializedName("joinQuality")
		@Expose
		private JoinQuality joinQuality;

		@SerializedName("externalJoinInfo")
		@Expose
		private ExternalJoinInfo externalJoinInfo;

		@SerializedName("parentCode")
		@Expose
		private String parentCode;

		@SerializedName("lockName")
		@Expose
		private String lockName;

		/**
		 * Primitive boolean, so a missing key reads as false from isOwner.
		 */
		@SerializedName("owner")
		@Expose
		private boolean owner;

		@SerializedName("partyType")
		@Expose
		private String partyType;

		/**
		 * A list of numeric codes, whereas Status.managerRtil holds a single value as a string.
		 */
		@SerializedName("managerRtils")
		@Expose
		private List<Integer> managerRtils;

		/**
		 * Field and type share the name mainWindowJoinVO; the accessors name the type through
		 * AGJoinPartyResult to keep that clear.
		 */
		@SerializedName("mainWindowJoinVO")
		@Expose
		private mainWindowJoinVO mainWindowJoinVO;

		@SerializedName("globalControl")
		@Expose
		private globalControl globalControl;

		public AGJoinPartyResult.globalControl getGlobalControl() {
			return globalControl;
		}

		public void setGlobalControl(AGJoinPartyResult.globalControl globalControl) {
			this.globalControl = globalControl;
		}

		public String getTokenCode() {
			return tokenCode;
		}

		public void setTokenCode(String tokenCode) {
			this.tokenCode = tokenCode;
		}

		public String getRtilCode() {
			return rtilCode;
		}

		public void setRtilCode(String rtilCode) {
			this.rtilCode = rtilCode;
		}

		public String getRealPartyCode() {
			return realPartyCode;
		}

		public void setRealPartyCode(String realPartyCode) {
			this.realPartyCode = realPartyCode;
		}

		public String getAppId() {
			return appId;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}

		public String getOutputRtilCode() {
			return outputRtilCode;
		}

		public void setOutputRtilCode(String outputRtilCode) {
			this.outputRtilCode = outputRtilCode;
		}

		public Status getStatus() {
			return status;
		}

		public void setStatus(Status status) {
			this.status = status;
		}

		public Behavior getBehavior() {
			return behavior;
		}

		public void setBehavior(Behavior behavior) {
			this.behavior = behavior;
		}

		public String getChannelProfile() {
			return channelProfile;
		}

		public void setChannelProfile(String channelProfile) {
			this.channelProfile = channelProfile;
		}

		public String getResolution() {
			return resolution;
		}

		public void setResolution(String resolution) {
			this.resolution = resolution;
		}

		public String getGalleryMode() {
			return galleryMode;
		}

		public void setGalleryMode(String galleryMode) {
			this.galleryMode = galleryMode;
		}

		public String getRole() {
			return role;
		}

		public void setRole(String role) {
			this.role = role;
		}

		public JoinQuality getJoinQuality() {
			return joinQuality;
		}

		public void setJoinQuality(JoinQuality joinQuality) {
			this.joinQuality = joinQuality;
		}

		public ExternalJoinInfo getExternalJoinInfo() {
			return externalJoinInfo;
		}

		public void setExternalJoinInfo(ExternalJoinInfo externalJoinInfo) {
			this.externalJoinInfo = externalJoinInfo;
		}

		public String getParentCode() {
			return parentCode;
		}

		public void setParentCode(String parentCode) {
			this.parentCode = parentCode;
		}

		public String getLockName() {
			return lockName;
		}

		public void setLockName(String lockName) {
			this.lockName = lockName;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public boolean isOwner() {
			return owner;
		}

		public void setOwner(boolean owner) {
			this.owner = owner;
		}

		public String getPartyType() {
			return partyType;
		}

		public void setPartyType(String partyType) {
			this.partyType = partyType;
		}

		public List<Integer> getManagerRtils() {
			return managerRtils;
		}

		public void setManagerRtils(List<Integer> managerRtils) {
			this.managerRtils = managerRtils;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public AGJoinPartyResult.mainWindowJoinVO getMainWindowJoinVO() {
			return mainWindowJoinVO;
		}

		public void setMainWindowJoinVO(AGJoinPartyResult.mainWindowJoinVO mainWindowJoinVO) {
			this.mainWindowJoinVO = mainWindowJoinVO;
		}

		/**
		 * Prints the token and code fields and the nested status through Status.toString, but
		 * leaves out title, id, behavior, role and the other nested objects.
		 */
		@Override
		public String toString() {
			return "JoinPartylineResult{" +
					"tokenCode='" + tokenCode + '\'' +
					", realPartyCode='" + realPartyCode + '\'' +
					", rtilCode='" + rtilCode + '\'' +
					", appId='" + appId + '\'' +
					", outputRtilCode='" + outputRtilCode + '\'' +
					", status=" + status +
					", channelProfile='" + channelProfile + '\'' +
					", resolution='" + resolution + '\'' +
					", channelMode='" + galleryMode + '\'' +
					'}';
		}
	}

	/**
	 * Reached through ExternalJoinInfo, then ExternalPartyInfo, then getJoinInfo. It repeats the
	 * token, party code, rtilCode and appId that JoinPartylineResult holds for the main join.
	 */
	public static class JoinInfo {
		@SerializedName("tokenCode")
		@Expose
		private String tokenCode;

		@SerializedName("realPartyCode")
		@Expose
		private String realPartyCode;

		@SerializedName("rtilCode")
		@Expose
		private String rtilCode;

		@SerializedName("appId")
		@Expose
		private String appId;

		public String getTokenCode() {
			return tokenCode;
		}

		public void setTokenCode(String tokenCode) {
			this.tokenCode = tokenCode;
		}

		public String getRealPartyCode() {
			return realPartyCode;
		}

		public void setRealPartyCode(String realPartyCode) {
			this.realPartyCode = realPartyCode;
		}

		public String getRtilCode() {
			return rtilCode;
		}

		public void setRtilCode(String rtilCode) {
			this.rtilCode = rtilCode;
		}

		public String getAppId() {
			return appId;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}

		@Override
		public String toString() {
			return "JoinInfo{" +
					"tokenCode='" + tokenCode + '\'' +
					", realPartyCode='" + realPartyCode + '\'' +
					", rtilCode='" + rtilCode + '\'' +
					", appId='" + appId + '\'' +
					'}';
		}
	}


	/**
	 * Per-user behavior settings. Every value, including flag-like ones such as mute and noCamera,
	 * is kept as a String, so callers compare or parse the text themselves.
	 */
	public static class Behavior {
		@SerializedName("talkBack")
		@Expose
		private String talkBack;

		@SerializedName("noCamera")
		@Expose
		private String noCamera;

		@SerializedName("nickName")
		@Expose
		private String nickName;

		@SerializedName("noAudio")
		@Expose
		private String noAudio;

		@SerializedName("mute")
		@Expose
		private String mute;

		@SerializedName("useCamera")
		@Expose
		private String useCamera;

		public String getTalkBack() {
			return talkBack;
		}

		public void setTalkBack(String talkBack) {
			this.talkBack = talkBack;
		}

		public String getNoCamera() {
			return noCamera;
		}

		public void setNoCamera(String noCamera) {
			this.noCamera = noCamera;
		}

		public String getNickName() {
			return nickName;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		public String getNoAudio() {
			return noAudio;
		}

		public void setNoAudio(String noAudio) {
			this.noAudio = noAudio;
		}

		public String getMute() {
			return mute;
		}

		public void setMute(String mute) {
			this.mute = mute;
		}

		public String getUseCamera() {
			return useCamera;
		}

		public void setUseCamera(String useCamera) {
			this.useCamera = useCamera;
		}

		@Override
		public String toString() {
			return "Behavior{" +
					"talkBack='" + talkBack + '\'' +
					", noCamera='" + noCamera + '\'' +
					", nickName='" + nickName + '\'' +
					", noAudio='" + noAudio + '\'' +
					", mute='" + mute + '\'' +
					", useCamera='" + useCamera + '\'' +
					'}';
		}
	}

	/**
	 * Width, height, bitrate and fps are stored as strings, so callers must parse them to numbers
	 * and handle null when a key is missing.
	 */
	public static class JoinQuality {
		@SerializedName("width")
		@Expose
		private String width;

		@SerializedName("height")
		@Expose
		private String height;

		@SerializedName("bitrate")
		@Expose
		private String bitrate;

		@SerializedName("fps")
		@Expose
		private String fps;

		public String getWidth() {
			return width;
		}

		public void setWidth(String width) {
			this.width = width;
		}

		public String getHeight() {
			return height;
		}

		public void setHeight(String height) {
			this.height = height;
		}

		public String getBitrate() {
			return bitrate;
		}

		public void setBitrate(String bitrate) {
			this.bitrate = bitrate;
		}

		public String getFps() {
			return fps;
		}

		public void setFps(String fps) {
			this.fps = fps;
		}


		@Override
		public String toString() {
			return "JoinQuality{" +
					"width='" + width + '\'' +
					", height='" + height + '\'' +
					", bitrate='" + bitrate + '\'' +
					", fps='" + fps + '\'' +
					'}';
		}
	}

	/**
	 * One entry of Status.outputSourceList. toString prints partyCode, rtilCode and sourceType but
	 * not nickName.
	 */
	public static class OutputSourceBean {
		@SerializedName("partyCode")
		@Expose
		private String partyCode;
		/**
		 * Boxed Integer here while several other classes keep rtilCode as a String, so the same
		 * key decodes to different Java types depending on the holder.
		 */
		@SerializedName("rtilCode")
		@Expose
		private Integer rtilCode;
		@SerializedName("sourceType")
		@Expose
		private String sourceType;

		@SerializedName("nickName")
		@Expose
		private String nickName;

		public String getPartyCode() {
			return partyCode;
		}

		public void setPartyCode(String partyCode) {
			this.partyCode = partyCode;
		}

		public Integer getRtilCode() {
			return rtilCode;
		}

		public void setRtilCode(Integer rtilCode) {
			this.rtilCode = rtilCode;
		}

		public String getSourceType() {
			return sourceType;
		}

		public void setSourceType(String sourceType) {
			this.sourceType = sourceType;
		}

		public String getNickName() {
			return nickName;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		@Override
		public String toString() {
			return "OutputSourceBean{" +
					"partyCode='" + partyCode + '\'' +
					", rtilCode=" + rtilCode +
					", sourceType='" + sourceType + '\'' +
					'}';
		}
	}

	/**
	 * Element of Status.talkBackList, carrying only a numeric rtilCode that is null when the key
	 * is missing.
	 */
	public static class TalkBackBean {
		@SerializedName("rtilCode")
		@Expose
		private Integer rtilCode;

		public Integer getRtilCode() {
			return rtilCode;
		}

		public void setRtilCode(Integer rtilCode) {
			this.rtilCode = rtilCode;
		}

		@Override
		public String toString() {
			return "TalkBackBean{" +
					"rtilCode=" + rtilCode +
					'}';
		}
	}

	/**
	 * Bound from Status's "multiOutput" key. It pairs a layout string with the sources that fill
	 * it.
	 */
	public static class PbpInfo {
		@SerializedName("layout")
		@Expose
		private String layout;
		@SerializedName("pbpSources")
		@Expose
		private List<PbpSource> pbpSources;

		public String getLayout() {
			return layout;
		}

		public void setLayout(String layout) {
			this.layout = layout;
		}

		public List<PbpSource> getPbpSources() {
			return pbpSources;
		}

		public void setPbpSources(List<PbpSource> pbpSources) {
			this.pbpSources = pbpSources;
		}
	}

	/**
	 * One source in a PbpInfo: which rtilCode sits at which position. Both are boxed, so either
	 * may be null.
	 */
	public static class PbpSource {
		@SerializedName("rtilCode")
		@Expose
		private Integer rtilCode;
		@SerializedName("position")
		@Expose
		private Integer position;

		public Integer getRtilCode() {
			return rtilCode;
		}

		public void setRtilCode(Integer rtilCode) {
			this.rtilCode = rtilCode;
		}

		public Integer getPosition() {
			return position;
		}

		public void setPosition(Integer position) {
			this.position = position;
		}
	}

	/**
	 * Join data for a main window, using primitive types where other classes use strings:
	 * realPartyCode is a long and rtilCode an int, so missing keys read as 0.
	 */
	public static class mainWindowJoinVO{
		@SerializedName("realPartyCode")
		@Expose
		private long realPartyCode;
		/**
		 * Primitive long, so a missing key gives 0.
		 */
		@SerializedName("tokenExpireTime")
		@Expose
		private long tokenExpireTime;
		@SerializedName("appId")
		@Expose
		private String appId;
		@SerializedName("tokenCode")
		@Expose
		private String tokenCode;
		@SerializedName("rtilCode")
		@Expose
		private int rtilCode;

		public long getRealPartyCode() {
			return realPartyCode;
		}

		public void setRealPartyCode(long realPartyCode) {
			this.realPartyCode = realPartyCode;
		}

		public long getTokenExpireTime() {
			return tokenExpireTime;
		}

		public void setTokenExpireTime(long tokenExpireTime) {
			this.tokenExpireTime = tokenExpireTime;
		}

		public String getAppId() {
			return appId;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}

		public String getTokenCode() {
			return tokenCode;
		}

		public void setTokenCode(String tokenCode) {
			this.tokenCode = tokenCode;
		}

		public int getRtilCode() {
			return rtilCode;
		}

		public void setRtilCode(int rtilCode) {
			this.rtilCode = rtilCode;
		}
	}

	/**
	 * Global control state attached to the join result. output and fullScreen are ints and
	 * partyCode a long, each 0 when absent, while the other values are strings.
	 */
	public static class globalControl{
		@SerializedName("output")
		@Expose
		private int output;

		@SerializedName("outputSource")
		@Expose
		private String outputSource;

		@SerializedName("outputId")
		@Expose
		private String outputId;

		@SerializedName("outputType")
		@Expose
		private String outputType;

		@SerializedName("id")
		@Expose
		private String id;

		/**
		 * Same key and type as Status.outputTimestamp, and likewise 0 when absent.
		 */
		@SerializedName("outputTimestamp")
		@Expose
		private long outputTimestamp;

		@SerializedName("receiverNickname")
		@Expose
		private String receiverNickname;

		@SerializedName("fullScreen")
		@Expose
		private int fullScreen;

		@SerializedName("partyCode")
		@Expose
		private long partyCode;

		public int getOutput() {
			return output;
		}

		public void setOutput(int output) {
			this.output = output;
		}

		public String getOutputSource() {
			return outputSource;
		}

		public void setOutputSource(String outputSource) {
			this.outputSource = outputSource;
		}

		public String getOutputId() {
			return outputId;
		}

		public void setOutputId(String outputId) {
			this.outputId = outputId;
		}

		public String getOutputType() {
			return outputType;
		}

		public void setOutputType(String outputType) {
			this.outputType = outputType;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public long getOutputTimestamp() {
			return outputTimestamp;
		}

		public void setOutputTimestamp(long outputTimestamp) {
			this.outputTimestamp = outputTimestamp;
		}

		public String getReceiverNickname() {
			return receiverNickname;
		}

		public void setReceiverNickname(String receiverNickname) {
			this.receiverNickname = receiverNickname;
		}

		public int getFullScreen() {
			return fullScreen;
		}

		public void setFullScreen(int fullScreen) {
			this.fullScreen = fullScreen;
		}

		public long getPartyCode() {
			return partyCode;
		}

		public void setPartyCode(long partyCode) {
			this.partyCode = partyCode;
		}
	}


	/**
	 * Wrapper that holds one JoinInfo under the "joinInfo" key. It is one element of
	 * ExternalJoinInfo's list.
	 */
	public static class ExternalPartyInfo {
		@SerializedName("joinInfo")
		@Expose
		private JoinInfo joinInfo;

		public JoinInfo getJoinInfo() {
			return joinInfo;
		}

		public void setJoinInfo(JoinInfo joinInfo) {
			this.joinInfo = joinInfo;
		}
	}

	/**
	 * Holds the list of external party entries. The list is null rather than empty when the key is
	 * missing, so callers check before iterating.
	 */
	public static class ExternalJoinInfo {
		@SerializedName("externalPartyInfo")
		@Expose
		private List<ExternalPartyInfo> externalPartyInfo;

		public List<ExternalPartyInfo> getExternalPartyInfo() {
			return externalPartyInfo;
		}

		public void setExternalPartyInfo(List<ExternalPartyInfo> externalPartyInfo) {
			this.externalPartyInfo = externalPartyInfo;
		}
	}

	/**
	 * Returns the top-level code as Gson read it, without checking it; how it relates to a usable
	 * result is left to callers.
	 */
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	/**
	 * Entry point to the payload; null when the reply lacked a "result" object.
	 */
	public JoinPartylineResult getJoinPartylineResult() {
		return joinPartylineResult;
	}

	public void setJoinPartylineResult(JoinPartylineResult joinPartylineResult) {
		this.joinPartylineResult = joinPartylineResult;
	}
}
