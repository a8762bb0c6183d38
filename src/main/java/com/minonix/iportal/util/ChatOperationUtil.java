/*
 * Helper routines for chat messages and conversations. They read and write the resource keys of
 * media messages by content type, build the one-line preview text for a message, and keep the
 * local Conversation table in step with a single chat or with the session list fetched from the
 * server. They also open the dialog screen or the micro-app tied to a message. Network calls go
 * through SeuHttpClient with SudyJsonHttpResponseHandler callbacks, results land in the ORMLite
 * tables from DBHelper, and changes are announced on BusProvider. Content types 10, 11, 12 and 15
 * carry photo, sound, document and video objects, and only these have resource keys here.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.AsyncTask;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.db.msg.content.obj.ChatArticle;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.content.obj.ChatVideoObj;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.HttpQueryConvsEvent;
import com.minonix.iportal.event.RefreshMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.MessageFragment;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 消息聊天工具
 * 
 */
public class ChatOperationUtil
{
	public static final int SAMPLE_RATE = 16000;
	public static final int NUM_CHANNELS = 1;
	public static final int BITRATE = 128;
	public static final int QUALITY = 2;
	public static final int MODE = 1;

	/**
	 * Stores sendKey as the main resource key of a media chat, picking the holder by content type:
	 * 10 pic, 11 audio, 12 file, 15 video object. A missing holder is created first so the key is
	 * never dropped, but the outer container (photo, sound, document, video) must already exist.
	 * An empty sendKey returns at once and leaves the upload state alone.
	 */
	public static void setResId(Chat myChat, String sendKey)
	{
		if (sendKey.length() == 0)
		{
			return;
		}
		int contentType = myChat.getContentType();
		if (contentType == 10)
		{
			ChatPhoto chatPhoto = myChat.getChatPhoto();
			ChatPic pic = chatPhoto.getPic();
			if (pic == null)
			{
				pic = new ChatPic();
			}
			pic.setResId(sendKey);
			chatPhoto.setPic(pic);
			myChat.setChatPhoto(chatPhoto);
		}
		else if (contentType == 11)
		{
			ChatSound chatSound = myChat.getChatSound();
			ChatAudio chatAudio = chatSound.getAudio();
			if (chatAudio == null)
			{
				chatAudio = new ChatAudio();
			}
			chatAudio.setResId(sendKey);
			chatSound.setAudio(chatAudio);
			myChat.setChatSound(chatSound);
		}
		else if (contentType == 12)
		{
			ChatDocument chatDocument = myChat.getChatDocument();
			ChatFile chatFile = chatDocument.getFile();
			if (chatFile == null)
			{
				chatFile = new ChatFile();
			}
			chatFile.setResId(sendKey);
			chatDocument.setFile(chatFile);
			myChat.setChatDocument(chatDocument);
		}
		else if (contentType == 15)
		{
			ChatVideo chatVideo = myChat.getChatVideo();
			ChatVideoObj chatVideoObj = chatVideo.getVideo();
			if (chatVideoObj == null)
			{
				chatVideoObj = new ChatVideoObj();
			}
			chatVideoObj.setResId(sendKey);
			chatVideo.setVideo(chatVideoObj);
			myChat.setChatVideo(chatVideo);
		}
		// Reached for every non-empty key, including content types with no branch, so such chats
		// get upload state 1 without any key stored.
		myChat.setUploadState(1);
	}

	/**
	 * 返回一个资源ID，没得话，返回""
	 */
	public static String getResId(Chat myChat)
	{
		// Mirror of setResId: reads from the same holder per content type. A missing holder is
		// swapped for a fresh one so the null check yields "". For example, a type 10 chat whose
		// photo has no pic returns "", as do all types other than 10, 11, 12 and 15.
		int contentType = myChat.getContentType();
		if (contentType == 10)
		{
			ChatPhoto chatPhoto = myChat.getChatPhoto();
			ChatPic pic = chatPhoto.getPic();
			if (pic == null)
			{
				pic = new ChatPic();
			}
			String resId = pic.getResId();
			return resId == null ? "" : resId;
		}
		else if (contentType == 11)
		{
			ChatSound chatSound = myChat.getChatSound();
			ChatAudio chatAudio = chatSound.getAudio();
			if (chatAudio == null)
			{
				chatAudio = new ChatAudio();
			}
			String resId = chatAudio.getResId();
			return resId == null ? "" : resId;
		}
		else if (contentType == 12)
		{
			ChatDocument chatDocument = myChat.getChatDocument();
			ChatFile chatFile = chatDocument.getFile();
			if (chatFile == null)
			{
				chatFile = new ChatFile();
			}
			String resId = chatFile.getResId();
			return resId == null ? "" : resId;
		}
		else if (contentType == 15)
		{
			ChatVideo chatVideo = myChat.getChatVideo();
			ChatVideoObj chatVideoObj = chatVideo.getVideo();
			if (chatVideoObj == null)
			{
				chatVideoObj = new ChatVideoObj();
			}
			String resId = chatVideoObj.getResId();
			return resId == null ? "" : resId;
		}
		return "";
	}

	/**
	 * Stores sendKey as the thumbnail key. Types 10, 12 and 15 each keep a ChatThumb on their
	 * container, while type 11 has none, so that branch does nothing. As in setResId, an empty key
	 * returns early, and every other call ends with upload state 1.
	 */
	public static void setThumbResId(Chat myChat, String sendKey)
	{
		if (sendKey.length() == 0)
		{
			return;
		}
		int contentType = myChat.getContentType();
		if (contentType == 10)
		{
			ChatPhoto chatPhoto = myChat.getChatPhoto();
			ChatThumb chatThumb = chatPhoto.getThumb();
			if (chatThumb == null)
			{
				chatThumb = new ChatThumb();
			}
			chatThumb.setResId(sendKey);
			chatPhoto.setThumb(chatThumb);
			myChat.setChatPhoto(chatPhoto);
		}
		else if (contentType == 11)
		{
		}
		else if (contentType == 12)
		{
			ChatDocument chatDocument = myChat.getChatDocument();
			ChatThumb chatThumb = chatDocument.getThumb();
			if (chatThumb == null)
			{
				chatThumb = new ChatThumb();
			}
			chatThumb.setResId(sendKey);
			chatDocument.setThumb(chatThumb);
			myChat.setChatDocument(chatDocument);
		}
		else if (contentType == 15)
		{
			ChatVideo chatVideo = myChat.getChatVideo();
			ChatThumb chatThumb = chatVideo.getThumb();
			if (chatThumb == null)
			{
				chatThumb = new ChatThumb();
			}
			chatThumb.setResId(sendKey);
			chatVideo.setThumb(chatThumb);
			myChat.setChatVideo(chatVideo);
		}
		myChat.setUploadState(1);
	}

	/**
	 * Reads the key written by setThumbResId. Type 11 and unknown types always give "", and a
	 * missing thumb or a null key also gives "".
	 */
	public static String getThumbResId(Chat myChat)
	{
		int contentType = myChat.getContentType();
		if (contentType == 10)
		{
			ChatPhoto chatPhoto = myChat.getChatPhoto();
			ChatThumb chatThumb = chatPhoto.getThumb();
			if (chatThumb == null)
			{
				chatThumb = new ChatThumb();
			}
			String resId = chatThumb.getResId();
			return resId == null ? "" : resId;
		}
		else if (contentType == 11)
		{
			return "";
		}
		else if (contentType == 12)
		{
			ChatDocument chatDocument = myChat.getChatDocument();
			ChatThumb chatThumb = chatDocument.getThumb();
			if (chatThumb == null)
			{
				chatThumb = new ChatThumb();
			}
			String resId = chatThumb.getResId();
			return resId == null ? "" : resId;
		}
		else if (contentType == 15)
		{
			ChatVideo chatVideo = myChat.getChatVideo();
			ChatThumb chatThumb = chatVideo.getThumb();
			if (chatThumb == null)
			{
				chatThumb = new ChatThumb();
			}
			String resId = chatThumb.getResId();
			return resId == null ? "" : resId;
		}
		return "";
	}

	/**
	 * 更新会话列表
	 * 
	 * @param context
	 * @param chat
	 */
	public static void updateThisConversation(Context context, Chat chat)
	{
		// Finds the row for this chat's owner and chatter pair. When the lookup fails or finds
		// nothing, a new row is built. Either way it then copies the mute flag, name, preview and
		// time from the chat and saves it.
		Dao<Conversation, Long> convManager = null;
		Conversation conver = null;
		try
		{
			convManager = DBHelper.getInstance(context).getConversationDao();
			QueryBuilder<Conversation, Long> queryBuilder = convManager.queryBuilder();
			Where<Conversation, Long> where = queryBuilder.where();
			where.eq("userId", chat.getMyId()).and().eq("targetId", chat.getChatterId());
			conver = convManager.queryForFirst(queryBuilder.prepare());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// A non-empty speaker id makes a new row a group box (1), otherwise 0; an existing row
		// keeps its stored flag.
		if (conver == null)
		{
			conver = new Conversation();
			// The id is a random long, not derived from the pair; rows are located by userId and
			// targetId instead.
			conver.setId(RandomUtils.nextLong());
			conver.setTargetId(chat.getChatterId());
			conver.setUserId(chat.getMyId());
			String s = chat.getImSpeakerId(); 
			if(s != null && s.length() != 0){
		    	conver.setIsGroupBox(1);
		    }else{
		    	conver.setIsGroupBox(0);
		    }
		}
		// Copies the chat's mute value, which checkTroubleFree counts as muted only when it is 1.
		conver.setIsTroubleFree(chat.getImMute());
		conver.setTargetName(chat.getChatterName());
		// Unread count and the @ message id are reset on every call, so the row shows this chat as
		// read.
		conver.setUnReadCount(0);
		conver.setAtMessageId("");
		conver.setMsgContent(ChatOperationUtil.getContentFromChat(context, chat));
		conver.setMsgTimeStamp(chat.getTimeStamp());
		conver.setTimeStamp(chat.getTimeStamp());
		try
		{
			// createOrUpdate replaces a row with the same id, so a found conversation is updated
			// in place and a new one is inserted.
			convManager.createOrUpdate(conver);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Builds the preview text by content type. Type 0 shows the body, except a system message
	 * (message type 0) of subtype im_friendVerify with command agree, which shows the friend-added
	 * tip. Media types show a localized tag, and the remaining types build a bracketed tag or
	 * title. Unknown types give "".
	 */
	public static String getContentFromChat(Context context, Chat chat)
	{
		String msgContent = "";
		if (chat.getContentType() == 0)
		{
			msgContent = chat.getContent();
			if(chat.getMessageType()==0)
			{
				// Needs non-null subtype and command strings, since equals is called on them
				// directly.
				if(chat.getImSysSubtype().equals("im_friendVerify"))
				{
					if(chat.getImFriendVerifyCommand().equals("agree"))
					{
						msgContent = context.getResources().getString(R.string.tip_friend_already_system);
					}
				}
			}
		}
		else if (chat.getContentType() == 1)
		{
			msgContent = context.getResources().getString(R.string.chat_content_type_photo);
		}
		else if (chat.getContentType() == 4)
		{
			msgContent = context.getResources().getString(R.string.chat_content_type_sound);
		}
		else if (chat.getContentType() == 7)
		{
			msgContent = context.getResources().getString(R.string.tip_friend_already_system);
		}
		else if (chat.getContentType() == 10)
		{
			msgContent = context.getResources().getString(R.string.chat_content_type_photo);
		}
		else if (chat.getContentType() == 11)
		{
			msgContent = context.getResources().getString(R.string.chat_content_type_sound);
		}
		else if (chat.getContentType() == 12)
		{
			msgContent = context.getResources().getString(R.string.chat_content_type_file);
		}
		else if (chat.getContentType() == 16)
		{
			// A news message previews as its first article's title; a null or empty list falls
			// back to the news string.
			List<ChatArticle> articles = chat.getChatNews().getArticles();
			if (articles != null && articles.size() > 0)
			{
				msgContent = articles.get(0).getTitle();
			}
			else
			{
				msgContent = context.getResources().getString(R.string.chat_content_type_news);
			}
		}
		else if (chat.getContentType() == 20)
		{
			// Without a mix object the preview is the fixed [公告] tag, otherwise the mix's text.
			if (chat.getChatMix() == null)
			{
				msgContent = "[公告]";
			}
			else
			{
				msgContent = chat.getChatMix().getTextContent();
			}
		}
		else if (chat.getContentType() == 13)
		{
			// The default name 位置分享 is dropped so the preview is the bare tag; any other place
			// name follows it, e.g. name N gives [位置]N.
			msgContent = "[位置]" + (chat.getChatPosition().getName().equals("位置分享") ? "" : chat.getChatPosition().getName());
		}
		else if (chat.getContentType() == 14)
		{
			// A null or empty link title falls back to the href, e.g. title "" and href h preview
			// as [链接]h.
			msgContent = "[链接]" + ((chat.getChatLink().getTitle() == null || chat.getChatLink().getTitle().length() <= 0) ? chat.getChatLink().getHref() : chat.getChatLink().getTitle());
		}
		else if (chat.getContentType() == 15)
		{
			msgContent = "[视频]";
		}
		return msgContent;
	}

	/**
	 * 跳转应用消息
	 * 
	 * @param act
	 * @param myChat
	 */
	public static void openAppMsg(final SudyActivity act, final Chat myChat)
	{
		// The address path of the chatter id serves as box id. The app package for that box is
		// cached in preferences under APP_PACKAGE_NAME_ plus the box id. On a cache hit the app
		// opens at once; on a miss the box is fetched first and the private overload runs from the
		// response callback, so opening happens asynchronously.
		String boxId = new Address(myChat.getChatterId()).getPath();
		String pname = PreferenceUtil.getInstance(act).queryPersistSysString(
				"APP_PACKAGE_NAME_" + boxId);
		if (pname == null || pname.length() <= 0)
		{
			RequestParams params = new RequestParams();
			SeuHttpClient.getClient().post(Urls.GET_MESSAGE_BOX_URL + "?boxId=" + boxId, params,
					new SudyJsonHttpResponseHandler()
					{
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response)
						{
							if (response != null)
							{
								try
								{
									// Result "1" means success. data.attributes.im_box_appName
									// holds the package; when it is absent, openAppMsg still runs
									// with an empty name and nothing is cached.
									if (response.getString("result").equals("1"))
									{
										JSONObject jo = response.getJSONObject("data");
										JSONObject attrsObj = jo.getJSONObject("attributes");
										String pname = "";
										if (attrsObj.has("im_box_appName"))
										{
											pname = attrsObj.getString("im_box_appName");
											// APP_PACKAGE_NAME_ID keeps every cached box id in one
											// comma-wrapped list, so searching for ",id," matches
											// whole ids only. Example: stored ",a," and box b give
											// _id ",b,", which is not found, and appending its
											// substring "b," yields ",a,b,".
											String _id = "," + boxId + ",";
											PreferenceUtil.getInstance(act).savePersistSys(
													"APP_PACKAGE_NAME_" + boxId, pname);
											String pnameid = PreferenceUtil.getInstance(act)
													.queryPersistSysString("APP_PACKAGE_NAME_ID");
											// An empty list starts as a lone comma, so the first
											// append gives ",b,".
											if (pnameid != null && pnameid.length() == 0)
											{
												pnameid = ",";
											}
											if (pnameid.indexOf(_id) == -1)
											{
												pnameid = pnameid + _id.substring(1);
											}
											PreferenceUtil.getInstance(act).savePersistSys(
													"APP_PACKAGE_NAME_ID", pnameid);
										}
										openAppMsg(act, myChat, pname);
									}
									else
									{
										// toString() here is the anonymous handler's, used as the
										// log tag.
										SeuLogUtil.error(toString(), Urls.GET_MESSAGE_BOX_URL
												+ response.getString("reason"));
									}
								}
								catch (JSONException e)
								{
									SeuLogUtil.error(e);
								}
							}
							super.onSuccess(statusCode, headers, response);
						}

						@Override
						public void onFinish()
						{
							super.onFinish();
						}
					});
		}
		else
		{
			openAppMsg(act, myChat, pname);
		}
	}

	/**
	 * Looks up the message component registered for the package and the chat's business type, then
	 * the installed micro-app with that package. A missing component, a missing app or app state 0
	 * shows the not-installed toast. Otherwise the app gets the component's entrance and display
	 * options plus a parameter map, and opens through AppOperationUtil.
	 */
	private static void openAppMsg(SudyActivity act, Chat myChat, String pname)
	{
		try
		{
			QueryBuilder<MessageComponent, Long> queryBuilder = DBHelper.getInstance(act)
					.getMsgComponentDao().queryBuilder();
			queryBuilder
					.where()
					.eq("appPackageName", pname)
					.and()
					.eq("bizType", myChat.getBusinessType());
			List<MessageComponent> bizs = queryBuilder.query();
			if (bizs != null && bizs.size() > 0)
			{
				// Only the first matching component and the first matching app are used.
				MessageComponent biz = bizs.get(0);
				MicroApp app = null;
				List<MicroApp> aps = AppOperationUtil.listEqPackage(pname);
				if(aps != null && aps.size() > 0){
					app = aps.get(0);
				}
				if (app == null || app.getState() == 0)
				{
					ToastUtil.show("相应应用未安装");
					return;
				}
				User user = SeuMobileUtil.getCurrentUser();
				// The map carries the message id, the current user's id and uxid (empty when no
				// user is logged in), an empty box id and the chat's ucp_sendMsgId attribute.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("iportal.im.imid", myChat.getId());
				map.put("iportal.im.recvUid", user == null ? "" : "" + user.getId());
				map.put("iportal.im.recvUxid",  user == null ? "" : "" + user.getUxid());
				map.put("iportal.im.recvBoxId",  "");
				map.put("ucp_sendMsgId", myChat.getImAttrbutes("ucp_sendMsgId"));
				app.setMainUrl(biz.getEntrance());
				app.setHideActionbar(biz.getHideActionbar());
				app.setOrientation(biz.getOrientation());
				app.setChatParams(map);
				AppOperationUtil.getInstance(act).openAppMethod(app);
			}
			else
			{
				ToastUtil.show("相应应用未安装");
			}

		}
		catch (SQLException e)
		{
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Creates an outgoing (inOut 1) chat of message type 1 with the given content and type,
	 * current time, upload state 0, read type "0" and an empty link, then stores it. The chat is
	 * returned even if the save failed, and no owner or chatter ids are set here.
	 */
	public static Chat refChat(Context ctx, String content, int contentType)
	{
		Chat chat = new Chat();
		// The id is a random long rendered as text, not a clock value.
		long time = RandomUtils.nextLong();
		chat.setId(time+"");
		chat.setContentType(contentType);
		chat.setInOut(1);
		chat.setTimeStamp(System.currentTimeMillis());
		chat.setMessageType(1);
		chat.setVersion("1");
		chat.setContent(content);
		chat.setImReadtype("0");
		chat.setImLinkUrl("");
		chat.setUploadState(0);
		try
		{
			DBHelper.getInstance(ctx).getChatDao().createOrUpdate(chat);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return chat;
	}

	/**
	 * Builds "label : preview" for a message. With a speaker name the label is chatter-speaker,
	 * e.g. chatter G and speaker S give "G-S : " before the preview. The flag passed to
	 * SmileyParser.replace is true only in that speaker case.
	 */
	public static CharSequence getOtherMsgTip(Context ctx, Chat child)
	{
		SmileyParser sp = new SmileyParser(ctx);

		String name;
		CharSequence content;

		if (child.getImSpeakerName().length() > 0)
		{
			name = child.getChatterName() + "-" + child.getImSpeakerName();
			content = sp.replace(ChatOperationUtil.getContentFromChat(ctx, child), true);
		}
		else
		{
			name = child.getChatterName();
			content = sp.replace(ChatOperationUtil.getContentFromChat(ctx, child), false);
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder(name);

		ssb.append(" : ");
		ssb.append(content);
		return ssb;
	}

	/**
	 * Opens the group dialog screen when the chat has a speaker name and the one-to-one screen
	 * otherwise; both get the same userId, targetId and targetName extras.
	 */
	public static void startDialog(Context ctx, Chat child)
	{
		if (child.getImSpeakerName().length() > 0)
		{
			Intent intent = new Intent(ctx, DialogClusterActivity.class);
			intent.putExtra("userId", child.getMyId());
			intent.putExtra("targetId", child.getChatterId());
			intent.putExtra("targetName", child.getChatterName());
			ctx.startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(ctx, DialogPersonActivity.class);
			intent.putExtra("userId", child.getMyId());
			intent.putExtra("targetId", child.getChatterId());
			intent.putExtra("targetName", child.getChatterName());
			ctx.startActivity(intent);
		}
	}

	/**
	 * Collects the uid of every <at .../> tag in content as a comma-separated list, each entry
	 * prefixed with u:. The pattern needs uid, uxid and name, in that order, inside one
	 * self-closing tag, and each match is parsed by getDom. Example: tags with uid 3 and 7 give
	 * "u:3,u:7"; no tags give "".
	 */
	public static String getAtUserIds(String content)
	{
		String regex = "<at.*?uid.*?uxid.*?name.*?/>";
		Matcher matcher = Pattern.compile(regex).matcher(content);
		String ids = "";
		while (matcher.find())
		{
			String temp = matcher.group();

			try
			{

				// A tag that fails to parse is logged and skipped, adding no entry.
				ids += "u:" + ChatOperationUtil.getDom(temp) + ",";
			}
			catch (Exception e)
			{
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		// Drops the trailing comma left by the loop.
		if (ids.length() > 0)
		{
			ids = ids.substring(0, ids.length() - 1);
		}
		return ids;
	}

	/**
	 * Parses one matched tag as a standalone XML document and returns its root's uid attribute,
	 * which DOM gives as "" when the attribute is absent.
	 */
	private static String getDom(String str) throws Exception
	{
		InputStream is = new ByteArrayInputStream(str.getBytes(Charset.forName("UTF-8")));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// 将给定内容解析为一个 XML 文档,并返回Document对象
		Document doc = db.parse(is);
		Element attrs = doc.getDocumentElement();
		return attrs.getAttribute("uid");
	}

	/**
	 * 处理拿回来的会话列表
	 */
	public static List<Conversation> analysisConversations(Context ctx, JSONArray sessionArray)
	{
		// Turns each server session into a Conversation: unread count from total, optional group
		// and special-handle flags, the @ message id and time, target from sender or receiver
		// side, preview, mute flag and timestamps. The owner is always u: plus the current user
		// id, and the id is random until MyInsertConversationDBTask swaps in a stored one. A JSON
		// error ends the loop and returns the sessions parsed so far.
		List<Conversation> list = new ArrayList<Conversation>();
		Conversation convers;
		try
		{
			
			for (int i = 0; i < sessionArray.length(); i++)
			{
				convers = new Conversation();
				JSONObject sessionObj = sessionArray.getJSONObject(i);
				// total arrives as a string; a non-numeric value throws NumberFormatException,
				// which the JSONException catch does not handle.
				convers.setUnReadCount(Integer.parseInt(sessionObj.getString("total").toString()));
				if (sessionObj.has("isGroupBox")) {
					convers.setIsGroupBox(sessionObj.getInt("isGroupBox"));
				}
				JSONObject msgObj = sessionObj.getJSONObject("lastMessage");
				if(msgObj.has("needSpecialHandle")){
					convers.setNeedSpecialHandle(msgObj.getString("needSpecialHandle"));
				}
				JSONObject attrsObj = msgObj.getJSONObject("attributes");
			
				//是否有at消息
				if(sessionObj.has("atMessage")){
					JSONObject atMsgObj = sessionObj.getJSONObject("atMessage");
					if(atMsgObj.has("im_at_msgId")){
						convers.setAtMessageId(atMsgObj.getString("im_at_msgId"));
					}
					if(atMsgObj.has("im_at_time")){
						convers.setAtMessageTime(atMsgObj.getString("im_at_time"));
					}
				}
				//如果是收到的消息
				if (Integer.parseInt(msgObj.getString("inout")) == 0)
				{
					convers.setTargetId(msgObj.getString("fromUserId"));
					convers.setTargetName(msgObj.getString("fromName"));
				}
				else
				{
					// 发送的消息
					convers.setTargetId(msgObj.getString("toUserId"));
					if(msgObj.has("toUserName")){
						convers.setTargetName(msgObj.getString("toUserName"));
					}
				}

				// Follows the same per-type rules as getContentFromChat but from raw JSON. Where
				// the content must be read, a temporary Chat is filled with the attributes or
				// content string and queried through its getters.
				String messageContent = "";
				int contentType = Integer.parseInt(msgObj.getString("contentType"));
				if (contentType == 0)
				{
					messageContent = msgObj.getString("content");
					Chat myChat = new Chat();
					myChat.setAttributes(msgObj.getString("attributes"));
					if(myChat.getMessageType()==0)
					{
						if(myChat.getImSysSubtype().equals("im_friendVerify"))
						{
							if(myChat.getImFriendVerifyCommand().equals("agree"))
							{
								messageContent = ctx.getResources().getString(R.string.tip_friend_already_system);
							}
						}
					}
				}
				else if (contentType == 1)
				{
					messageContent = ctx.getResources().getString(R.string.chat_content_type_photo);
				}
				else if (contentType == 4)
				{
					messageContent = ctx.getResources().getString(R.string.chat_content_type_sound);
				}
				else if (contentType == 7)
				{
					messageContent = ctx.getResources().getString(R.string.tip_friend_already_system);
				}
				else if (contentType == 10)
				{
					messageContent = ctx.getResources().getString(R.string.chat_content_type_photo);
				}
				else if (contentType == 11)
				{
					messageContent = ctx.getResources().getString(R.string.chat_content_type_sound);
				}
				else if (contentType == 12)
				{
					messageContent = ctx.getResources().getString(R.string.chat_content_type_file);
				}
				else if (contentType == 16)
				{
					String content = msgObj.getString("content");
					Chat myChat = new Chat();
					myChat.setContent(content);
					List<ChatArticle> articles = myChat.getChatNews().getArticles();
					if (articles != null && articles.size() > 0)
					{
						messageContent = articles.get(0).getTitle();
					}
					else
					{
						messageContent = ctx.getResources().getString(R.string.chat_content_type_news);
					}
				}
				else if (contentType == 20)
				{
					String content = msgObj.getString("content");
					Chat myChat = new Chat();
					myChat.setContent(content);
					if (myChat.getChatMix() == null)
					{
						messageContent = "[公告]";
					}
					else
					{
						messageContent = myChat.getChatMix().getTextContent();
					}
				}
				else if (contentType == 13)
				{
					messageContent = msgObj.getString("content");
					Chat myChat = new Chat();
					myChat.setContent(messageContent);
					// Unlike getContentFromChat, a position with no name keeps the raw content
					// string as its preview.
					if (myChat.getChatPosition().getName() != null)
					{
						messageContent = "[位置]"
								+ (myChat.getChatPosition().getName().equals("位置分享") ? "" : myChat
										.getChatPosition().getName());
					}
				}
				else if (contentType == 14)
				{
					String content = msgObj.getString("content");
					Chat myChat = new Chat();
					myChat.setContent(content);
					messageContent = "[链接]"
							+ ((myChat.getChatLink().getTitle() == null || myChat.getChatLink().getTitle().length() <= 0) ? myChat
									.getChatLink().getHref() : myChat.getChatLink().getTitle());
				}
				else if (contentType == 15)
				{
					messageContent = "[视频]";
				}

				String speakerName = "";
				if (attrsObj.has("sys_groupMsg_speakerName"))
				{
					speakerName = attrsObj.getString("sys_groupMsg_speakerName");
				}
				// In group sessions the speaker's name prefixes the preview, e.g. speaker S and
				// preview hi give "S: hi"; a null preview becomes "".
				if (speakerName.length() > 0)
				{
					convers.setMsgContent(speakerName + ": " + (messageContent == null ? "" : messageContent));
				}
				else
				{
					convers.setMsgContent(messageContent == null ? "" : messageContent);
				}
				
				// Without im_mute the conversation counts as not muted (0).
				if (attrsObj.has("im_mute"))
				{
					convers.setIsTroubleFree(attrsObj.getInt("im_mute"));
				}
				else
				{
					convers.setIsTroubleFree(0);
				}
				// Both timestamps come from the last message's timeStamp string, parsed as a long.
				convers.setMsgTimeStamp(Long.parseLong(msgObj.getString("timeStamp")));
				convers.setTimeStamp(Long.parseLong(msgObj.getString("timeStamp")));
				convers.setLastMessageId(msgObj.getString("messageId"));
				convers.setUserId("u:" + SeuMobileUtil.getCurrentUserId());
				convers.setId(RandomUtils.nextLong());
				list.add(convers);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return list;
	}

	/**
	 * 是否消息免打扰
	 */
	public static boolean checkTroubleFree(Conversation child)
	{
		// Only the exact value 1 counts as muted; 0 or any other value does not.
		return child.getIsTroubleFree() == 1;
	}

	/**
	 * 是否消息免打扰
	 */
	public static boolean checkTroubleFree(Chat child)
	{
		return child.getImMute() == 1;
	}

	/**
	 * Start time of the most recent httpQueryCons call, formatted for the error logs of its
	 * callbacks; each new call replaces it.
	 */
	static String satrtTime = "";

	/**
	 * Requests the session list for owner u:object and keeps the request handle in
	 * MessageFragment.getMsgnHandler. Success and failure both store the current time under
	 * QUERY_SESSION_LIST and post RefreshMsgEvent(2). When result is "1", the parsed list goes to
	 * MyInsertConversationDBTask, which writes it off the main thread and then posts
	 * HttpQueryConvsEvent.
	 */
	public static void httpQueryCons(final Context mCtx, String object)
	{
		String time_key = "QUERY_SESSION_LIST";
		PreferenceUtil.getInstance(mCtx).queryCacheUserLong(time_key);
		RequestParams params = new RequestParams();
		params.put("ownerId", new Address("u", object + ""));
		satrtTime = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(new Date(System.currentTimeMillis()));
		MessageFragment.getMsgnHandler = SeuHttpClient.getClient().post(mCtx, Urls.QUERY_SESSION_LIST_URL, params, new SudyJsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				PreferenceUtil.getInstance(mCtx).saveCacheUser("QUERY_SESSION_LIST", System.currentTimeMillis());
				
				if (response != null)
				{
					try
					{
						// Posted before the result check, so it also fires when result is not "1".
						BusProvider.getInstance().post(new RefreshMsgEvent(2));
						if (response.getString("result").equals("1"))
						{
							JSONArray sessionArray = response.getJSONArray("data");
							List<Conversation> list = new ArrayList<Conversation>();
							list.addAll(ChatOperationUtil.analysisConversations(mCtx, sessionArray));
							 // A new task per response, since an AsyncTask instance runs only
							 // once; the list travels as params[0].
							 new MyInsertConversationDBTask(mCtx).execute(list);
						}
						else
						{
							SeuLogUtil.error(toString(), "开始时间：" + satrtTime + "接口地址：" + Urls.QUERY_SESSION_LIST_URL + response.getString("reason"));
						}
					}
					catch (JSONException e)
					{
						SeuLogUtil.error(e, "接口地址：" + Urls.QUERY_SESSION_LIST_URL + satrtTime);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
			{
				PreferenceUtil.getInstance(mCtx).saveCacheUser("QUERY_SESSION_LIST", System.currentTimeMillis());
				super.onFailure(statusCode, headers, throwable, response);
				SeuLogUtil.error(SeuUtil.SUDY_TAG, "开始时间：" + satrtTime, response, throwable, headers, statusCode);
				BusProvider.getInstance().post(new RefreshMsgEvent(2));
			}

			@Override
			public void onFinish()
			{
				super.onFinish();
			}
		});
	}

	/**
	 * Sums unread counts over the current user's conversations, skipping muted ones. Example: rows
	 * with 3 unread, 5 unread but muted, and 0 give 3. A failed query logs the error and returns
	 * 0.
	 */
	public static long localQueryConvCount(Context ctx)
	{
		long total = 0;
		try
		{
			String user = SeuMobileUtil.getCurrentUserId()+"";
			QueryBuilder<Conversation, Long> conBuilder = DBHelper.getInstance(ctx).getConversationDao().queryBuilder();
			Where<Conversation, Long> where = conBuilder.where();
			where.eq("userId", "u:" + user);
			List<Conversation> covs = conBuilder.query();
			for (int k = 0; k < covs.size(); k++)
			{
				Conversation cov = covs.get(k);

				if (cov.getUnReadCount() > 0 && (!ChatOperationUtil.checkTroubleFree(cov)))
				{
					total += cov.getUnReadCount();
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return total;
	}

	/**
	 * Called once a delete request ends, whether the request succeeded or failed.
	 */
	public interface DeleteMsgListener
	{
		public void onDone();
	}

	/**
	 * Asks the server to delete messageId for ownerId. On a success callback with any non-null
	 * body, the local rows are removed too; its result field is not checked. The listener is told
	 * in both outcomes, before the superclass callback runs.
	 */
	public static void deleteMsgFromNet(final Context mCtx, final String messageId, String ownerId, final DeleteMsgListener listener)
	{
		RequestParams params = new RequestParams();
		params.put("ownerId", ownerId);
		params.put("messageId", messageId);
		SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params, new SudyJsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				if (response != null)
				{
					deleteMsgFromLocal(mCtx, messageId);
				}
				listener.onDone();
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response)
			{
				listener.onDone();
				super.onFailure(statusCode, headers, throwable, response);
			}

			@Override
			public void onFinish()
			{
				super.onFinish();
			}
		});
	}

	/**
	 * Deletes each comma-separated id from both the chat and file-item tables, which share the
	 * message id as key, and skips empty pieces; e.g. "a,,b" deletes a and b. An SQL error stops
	 * the loop, leaving the later ids in place.
	 */
	private static void deleteMsgFromLocal(Context mCtx, String messageId)
	{
		try
		{
			Dao<Chat, String> chatDao = DBHelper.getInstance(mCtx).getChatDao();
			Dao<FileItem, String> itemDao = DBHelper.getInstance(mCtx).getFileItemDao();
			String[] arrays = messageId.split(",");
			for (String mid : arrays)
			{
				if(mid != null && mid.length() > 0){
					chatDao.deleteById(mid);
					itemDao.deleteById(mid);
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Sends push extras to the server with this device's key from getUserSerialNoMd5; the empty
	 * handler leaves the response unused.
	 */
	public static void pushFeedback(String extras)
	{
		RequestParams params = new RequestParams();
		String url = Urls.PUSH_FEEDBACK_URL;
		String id = SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil.getContext());
		params.put("deviceKey", id);
		params.put("extras", extras);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler()
		{});
	}

	/**
	 * Stores the conversation list fetched from the server, one row per user and target (a stored
	 * row keeps its id and is overwritten), then posts HttpQueryConvsEvent so the lists reload.
	 */
	static class MyInsertConversationDBTask extends AsyncTask<Object, Integer, Void>
	{
		private final Context ctx;

		MyInsertConversationDBTask(Context ctx)
		{
			this.ctx = ctx;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Object... params)
		{
			// params[0] must be the List<Conversation> passed to execute; the cast is unchecked.
			final List<Conversation> list = (List<Conversation>) params[0];
			try
			{
				final Dao<Conversation, Long> dao = DBHelper.getInstance(ctx).getConversationDao();
				// callBatchTasks runs all lookups and writes as one batch instead of committing
				// row by row.
				dao.callBatchTasks(new Callable<Void>()
				{
					public Void call() throws Exception
					{
						for (Conversation conv : list)
						{
							// Reusing the stored id makes createOrUpdate overwrite the row for
							// this user and target instead of adding a second row under the random
							// id from analysisConversations.
							Conversation old = dao.queryBuilder().where().eq("userId", conv.getUserId())
									.and().eq("targetId", conv.getTargetId()).queryForFirst();
							if (old != null)
							{
								conv.setId(old.getId());
							}
							dao.createOrUpdate(conv);
						}
						return null;
					}
				});
			}
			catch (Exception e)
			{
				// Any failure is only logged, and onPostExecute still posts the event.
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread after the batch, whatever its outcome, so listeners reload
			// from the database.
			BusProvider.getInstance().post(new HttpQueryConvsEvent());
		}
	}
}
