/*
 * Maps one chat message to t_m_chat through ORMLite and offers typed views of it. The typed
 * getters and setters convert the content column with ReflectUtil's JSON methods each time they
 * are called, getChatMix parses content as XML through Dom, and getSummary goes into the news
 * content. The getIm* and setIm* methods read and edit single keys of the attributes JSON text,
 * and every write rebuilds the whole string. Attributes must therefore hold a JSON object for
 * earlier keys to survive a write.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.ChatNews;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.db.msg.content.obj.ChatArticle;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.xml.Dom;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * One chat message. The content column holds the message body: plain text, the JSON of the typed
 * content (photo, sound, document, position, link, video, news), or the XML of a mixed message;
 * attributes holds the message's JSON attributes, read through the getIm* accessors.
 */
@DatabaseTable(tableName = "t_m_chat")
public class Chat implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * id is the message key supplied by the caller, not generated, so two messages with the same
	 * id share one row key.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String myId;
	@DatabaseField
	private String chatterId;
	@DatabaseField
	private String chatterName;
	@DatabaseField
	private String content;
	@DatabaseField
	private int contentType;
	@DatabaseField
	private int messageType;
	/**
	 * timeStamp is stored as a plain long; this class does not fix its unit.
	 */
	@DatabaseField
	private long timeStamp;
	@DatabaseField
	private int deliverStatus;
	@DatabaseField
	private int inOut;
	@DatabaseField
	private int uploadState;
	@DatabaseField
	private String version;
	@DatabaseField
	private String preMessageId;
	@DatabaseField
	private int businessType;
	@DatabaseField
	private String businessTypeName;
	/**
	 * attributes is raw JSON text. getImAttrbutes and putAttribute parse it on every access, so
	 * any direct setAttributes call replaces all keys at once.
	 */
	@DatabaseField
	private String attributes;
	@DatabaseField
	private boolean isDeal;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMyId() {
		return myId;
	}

	public void setMyId(String myId) {
		this.myId = myId;
	}

	public String getChatterId() {
		return chatterId;
	}

	public void setChatterId(String chatterId) {
		this.chatterId = chatterId;
	}

	public String getChatterName() {
		return chatterName;
	}

	public void setChatterName(String chatterName) {
		this.chatterName = chatterName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getDeliverStatus() {
		return deliverStatus;
	}

	public void setDeliverStatus(int deliverStatus) {
		this.deliverStatus = deliverStatus;
	}

	public int getInOut() {
		return inOut;
	}

	public void setInOut(int inOut) {
		this.inOut = inOut;
	}

	public int getUploadState() {
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPreMessageId() {
		return preMessageId;
	}

	public void setPreMessageId(String preMessageId) {
		this.preMessageId = preMessageId;
	}

	public int getBusinessType() {
		return businessType;
	}

	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}

	public String getBusinessTypeName() {
		return businessTypeName;
	}

	public void setBusinessTypeName(String businessTypeName) {
		this.businessTypeName = businessTypeName;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public boolean isDeal() {
		return isDeal;
	}

	public void setDeal(boolean isDeal) {
		this.isDeal = isDeal;
	}

	// typed views of the content

	public ChatPhoto getChatPhoto() {
		// Each call parses content again, so changes to the returned object reach the row only
		// after the matching setter writes them back.
		return ReflectUtil.fromJsonString(content, ChatPhoto.class);
	}

	public void setChatPhoto(ChatPhoto chatPhoto) {
		// This setter replaces the whole content with the JSON of chatPhoto, as every typed setter
		// does, so the last one called decides what content holds.
		this.content = ReflectUtil.toJsonString(chatPhoto);
	}

	public ChatSound getChatSound() {
		return ReflectUtil.fromJsonString(content, ChatSound.class);
	}

	public void setChatSound(ChatSound chatSound) {
		this.content = ReflectUtil.toJsonString(chatSound);
	}

	public ChatDocument getChatDocument() {
		return ReflectUtil.fromJsonString(content, ChatDocument.class);
	}

	public void setChatDocument(ChatDocument chatDocument) {
		this.content = ReflectUtil.toJsonString(chatDocument);
	}

	public ChatVideo getChatVideo() {
		return ReflectUtil.fromJsonString(content, ChatVideo.class);
	}

	public void setChatVideo(ChatVideo chatVideo) {
		this.content = ReflectUtil.toJsonString(chatVideo);
	}

	public ChatPosition getChatPosition() {
		return ReflectUtil.fromJsonString(content, ChatPosition.class);
	}

	public void setChatPosition(ChatPosition chatPosition) {
		this.content = ReflectUtil.toJsonString(chatPosition);
	}

	/**
	 * Link and news have getters only; their JSON reaches content through setContent.
	 */
	public ChatLink getChatLink() {
		return ReflectUtil.fromJsonString(content, ChatLink.class);
	}

	public ChatNews getChatNews() {
		return ReflectUtil.fromJsonString(content, ChatNews.class);
	}

	/**
	 * A mixed message (content type 20) is XML; null when there is no content.
	 */
	public ChatMix getChatMix() {
		// An empty string returns null just as null does, so Dom is never given empty text.
		if (content == null || content.length() == 0) {
			return null;
		}
		return new Dom().domParser(content);
	}

	/**
	 * The summary of the first article of a news message, otherwise "".
	 */
	public String getSummary() {
		// getSummary reads only content type 16 as news; every other type returns "" without
		// parsing. For example, articles [A with summary "x", B] give "x", while an empty list, a
		// null list or a null summary on A gives "".
		if (contentType == 16) {
			ChatNews news = getChatNews();
			if (news != null) {
				List<ChatArticle> articles = news.getArticles();
				if (articles != null && articles.size() > 0 && articles.get(0).getSummary() != null) {
					return articles.get(0).getSummary();
				}
			}
		}
		return "";
	}

	// attributes

	/**
	 * The attribute of that name as text, "" when it or the attributes are missing.
	 */
	public String getImAttrbutes(String name) {
		try {
			// Any parse failure, including null, empty or non-JSON attributes, lands in the catch
			// and yields "". A missing key yields "" too, so callers cannot tell absent from
			// empty.
			JSONObject obj = new JSONObject(attributes);
			return obj.has(name) ? obj.getString(name) : "";
		} catch (Exception e) {
			return "";
		}
	}

	private void putAttribute(String name, String value) {
		JSONObject obj;
		try {
			// Missing or empty attributes start a new object. Text that fails to parse is dropped,
			// so after the write the attributes hold only this one key.
			obj = attributes == null || attributes.length() == 0 ? new JSONObject() : new JSONObject(attributes);
		} catch (JSONException e) {
			obj = new JSONObject();
		}
		try {
			// Under org.json, putting a null value removes name from the object; if put throws,
			// attributes keeps its earlier text.
			obj.put(name, value);
		} catch (JSONException e) {
			return;
		}
		// Writing back the whole object keeps every other key. For example, {"im_mute":"1"}
		// followed by setImLinkUrl("u") holds both im_mute and im_linkUrl.
		this.attributes = obj.toString();
	}

	public String getImSpeakerId() {
		// All keys carry the im_ prefix. A getter and a setter that spell a key differently read
		// "" without any error.
		return getImAttrbutes("im_speakerId");
	}

	public void setImSpeakerId(String speakerId) {
		putAttribute("im_speakerId", speakerId);
	}

	public String getImSpeakerName() {
		return getImAttrbutes("im_speakerName");
	}

	public void setImSpeakerName(String speakerName) {
		putAttribute("im_speakerName", speakerName);
	}

	public String getImSysSubtype() {
		return getImAttrbutes("im_sysSubtype");
	}

	public String getImFriendVerifyCommand() {
		return getImAttrbutes("im_friendVerifyCommand");
	}

	public String getImFriendVerifyState() {
		return getImAttrbutes("im_friendVerifyState");
	}

	public void setImFriendVerifyState(String state) {
		putAttribute("im_friendVerifyState", state);
	}

	public String getImFromUserId() {
		return getImAttrbutes("im_fromUserId");
	}

	public String getImFromUserName() {
		return getImAttrbutes("im_fromUserName");
	}

	public String getImMyReason() {
		return getImAttrbutes("im_myReason");
	}

	public String getImNoteName() {
		return getImAttrbutes("im_noteName");
	}

	public String getImCategoryId() {
		return getImAttrbutes("im_categoryId");
	}

	public String getImFileId() {
		return getImAttrbutes("im_fileId");
	}

	public String getImFileResId() {
		return getImAttrbutes("im_fileResId");
	}

	public String getImLinkUrl() {
		return getImAttrbutes("im_linkUrl");
	}

	public void setImLinkUrl(String linkUrl) {
		putAttribute("im_linkUrl", linkUrl);
	}

	public String getImUnReadStyle() {
		return getImAttrbutes("im_unReadStyle");
	}

	public void setImUnReadStyle(String style) {
		putAttribute("im_unReadStyle", style);
	}

	/**
	 * im_readtype has no getter here; read it with getImAttrbutes("im_readtype").
	 */
	public void setImReadtype(String readtype) {
		putAttribute("im_readtype", readtype);
	}

	public void setImAt(String userIds) {
		// userIds is stored as one string exactly as given; no splitting or checking happens here.
		putAttribute("im_at", userIds);
	}

	/**
	 * 1 when the sender's conversation is muted.
	 */
	public int getImMute() {
		String mute = getImAttrbutes("im_mute");
		// Only the exact text "1" counts. "0", "", "true" or a missing attribute all give 0.
		return "1".equals(mute) ? 1 : 0;
	}
}
