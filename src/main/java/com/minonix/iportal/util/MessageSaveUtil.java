/*
 * prepareEvent is the entry point for an incoming message. toChat maps the Message to a Chat seen
 * from this user, and the chat is upserted. saveConversation then finds or creates the
 * Conversation for the (userId, targetId) pair and updates its preview and unread state, and both
 * results go back on the event. The open conversation lives in two synchronized static strings set
 * by setCurrentConversation. It decides whether a message counts as unread and whether a
 * notification starts. The other public methods read, reset or sum the stored counts.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.service.xmpp.MNotification;

import org.apache.commons.lang.math.RandomUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a received chat message and its conversation, keeps unread counts, and knows which
 * conversation is on screen (messages to it are read at once and raise no notification).
 */
public class MessageSaveUtil {

    /**
     * Empty strings, rather than null, mean no conversation is open, so isCurrent needs no null
     * checks.
     */
    private static String currentUserId = "";
    private static String currentTargetId = "";

    /**
     * This is synchronized together with isCurrent so that a reader on another thread never sees
     * one conversation's user paired with another's target.
     */
    public static synchronized void setCurrentConversation(String userId, String targetId) {
        currentUserId = userId == null ? "" : userId;
        currentTargetId = targetId == null ? "" : targetId;
    }

    /**
     * A non-empty target is required, so after setCurrentConversation(null, null) every incoming
     * message counts as unread.
     */
    private static synchronized boolean isCurrent(String userId, String targetId) {
        return currentTargetId.length() > 0 && currentUserId.equals(userId) && currentTargetId.equals(targetId);
    }

    /**
     * Builds the Chat of event.message, saves it and its conversation, and sets event.chat and
     * event.conv; starts the new-message notification when the chat is not on screen.
     */
    public static void prepareEvent(ReceiveChatMsgEvent event, Context context) {
        Message message = event.message;
        Chat chat = toChat(message);
        Conversation conv = null;
        try {
            // The chat is saved before the conversation, so the conversation's lastMessageId names
            // a stored row. If either save throws, the error is logged and the event still carries
            // the chat, with conv null.
            DBHelper.getInstance(context).getChatDao().createOrUpdate(chat);
            conv = saveConversation(chat, context);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        event.chat = chat;
        event.conv = conv;
        // Only incoming chats (inOut 0) can notify; a copy of the user's own message sent from
        // another device never does.
        if (chat.getInOut() == 0 && !isCurrent(chat.getMyId(), chat.getChatterId())) {
            MNotification.getInstance().startNotification(context);
        }
    }

    private static Chat toChat(Message message) {
        Chat chat = new Chat();
        // Message addresses carry the "u:" prefix, so the current user id is compared in that
        // form.
        String me = "u:" + SeuMobileUtil.getCurrentUserId();
        // The chat reuses the message id, so receiving the same message twice updates one row
        // through createOrUpdate instead of adding a second.
        chat.setId(message.getId());
        // a message this user sent from another device comes back with the user as sender
        if (me.equals(message.getFrom()) && !me.equals(message.getTo())) {
            // Outgoing case: for user 5, a message from u:5 to u:9 is stored with myId u:5 and
            // chatter u:9.
            chat.setInOut(1);
            chat.setMyId(message.getFrom());
            chat.setChatterId(message.getTo());
            chat.setChatterName(message.getToName());
        } else {
            // Incoming case, which also takes a message the user sent to themself, since then from
            // and to both equal me.
            chat.setInOut(0);
            chat.setMyId(message.getTo());
            chat.setChatterId(message.getFrom());
            chat.setChatterName(message.getFromName());
        }
        chat.setContent(message.getContent());
        chat.setContentType(message.getContentType());
        chat.setMessageType(message.getMessageType());
        chat.setBusinessType(message.getBusinessType());
        chat.setBusinessTypeName(message.getBusinessTypeName());
        chat.setVersion(String.valueOf(message.getContentVersion()));
        // A missing attributes object is stored as "{}" rather than null.
        chat.setAttributes(message.getAttributes() == null ? "{}" : message.getAttributes().toString());
        chat.setTimeStamp(message.getTimeStamp());
        chat.setDeliverStatus(2);
        chat.setUploadState(1);
        chat.setDeal(false);
        return chat;
    }

    private static Conversation saveConversation(Chat chat, Context context) throws SQLException {
        Dao<Conversation, Long> dao = DBHelper.getInstance(context).getConversationDao();
        Conversation conv = findConversation(dao, chat.getMyId(), chat.getChatterId());
        if (conv == null) {
            conv = new Conversation();
            // New conversations get a random long id, because lookups go by userId and targetId,
            // never by id.
            conv.setId(RandomUtils.nextLong());
            conv.setUserId(chat.getMyId());
            conv.setTargetId(chat.getChatterId());
            conv.setUnReadCount(0);
            String speakerId = chat.getImSpeakerId();
            // A chat carrying a speaker id marks the conversation as a group, but that flag is set
            // only when the conversation is first created.
            conv.setIsGroupBox(speakerId != null && speakerId.length() > 0 ? 1 : 0);
        }
        // The name, mute flag, preview and times are refreshed on every message, so they always
        // reflect the latest chat.
        conv.setTargetName(chat.getChatterName());
        conv.setIsTroubleFree(chat.getImMute());
        String content = ChatOperationUtil.getContentFromChat(context, chat);
        String speaker = chat.getImSpeakerName();
        // Group previews are prefixed with the speaker: speaker S and text hi give "S: hi".
        conv.setMsgContent(speaker != null && speaker.length() > 0 ? speaker + ": " + content : content);
        conv.setMsgTimeStamp(chat.getTimeStamp());
        conv.setTimeStamp(chat.getTimeStamp());
        conv.setLastMessageId(chat.getId());
        // Outgoing chats and chats into the open conversation reset the count and drop any pending
        // mention, since the user has already seen them.
        if (chat.getInOut() == 1 || isCurrent(chat.getMyId(), chat.getChatterId())) {
            conv.setUnReadCount(0);
            conv.setAtMessageId("");
        } else {
            // Otherwise the count grows by one per stored message; a new conversation starts at 0,
            // so its first message gives 1.
            conv.setUnReadCount(conv.getUnReadCount() + 1);
            // Wrapping both sides in commas matches whole ids only. With at-ids "u:12,u:3", the
            // string ",u:12,u:3," contains ",u:3," but not ",u:1,".
            if (chat.getContent() != null
                    && ("," + ChatOperationUtil.getAtUserIds(chat.getContent()) + ",").contains("," + chat.getMyId() + ",")) {
                conv.setAtMessageId(chat.getId());
                conv.setAtMessageTime(String.valueOf(chat.getTimeStamp()));
            }
        }
        // createOrUpdate inserts a new conversation or updates the found one by its id.
        dao.createOrUpdate(conv);
        return conv;
    }

    private static Conversation findConversation(Dao<Conversation, Long> dao, String userId, String targetId)
            throws SQLException {
        QueryBuilder<Conversation, Long> qb = dao.queryBuilder();
        // One row is expected per user and target pair; queryForFirst takes the first if there are
        // more.
        qb.where().eq("userId", userId).and().eq("targetId", targetId);
        return dao.queryForFirst(qb.prepare());
    }

    /** unread count of the conversation between userId and targetId, 0 when there is none */
    public static int getUnreadCount(String userId, String targetId, Context context) {
        try {
            Conversation conv = findConversation(DBHelper.getInstance(context).getConversationDao(), userId, targetId);
            return conv == null ? 0 : conv.getUnReadCount();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return 0;
        }
    }

    /** marks the conversation read: no unread count and no pending @-mention */
    public static void updateCurrentConversation(String userId, String targetId, Context context) {
        try {
            Dao<Conversation, Long> dao = DBHelper.getInstance(context).getConversationDao();
            Conversation conv = findConversation(dao, userId, targetId);
            // The update is written only when something would change, so opening an already read
            // conversation costs no write.
            if (conv != null && (conv.getUnReadCount() != 0
                    || (conv.getAtMessageId() != null && conv.getAtMessageId().length() > 0))) {
                conv.setUnReadCount(0);
                conv.setAtMessageId("");
                dao.update(conv);
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /**
     * Summary of the unread conversations of the logged-in user for the notification: the total
     * unread count, how many conversations, and the newest one's sender, text, id and mute state.
     */
    public static MNotification.NewMessageNotice getFromConversation(Context context) {
        MNotification.NewMessageNotice notice = new MNotification.NewMessageNotice();
        try {
            Dao<Conversation, Long> dao = DBHelper.getInstance(context).getConversationDao();
            QueryBuilder<Conversation, Long> qb = dao.queryBuilder();
            // Only the logged-in user's conversations count; the "u:" prefix matches how myId is
            // stored.
            qb.where().eq("userId", "u:" + SeuMobileUtil.getCurrentUserId());
            // Sorting newest first makes index 0 below the most recent unread conversation.
            qb.orderBy("timeStamp", false);
            List<Conversation> list = new ArrayList<Conversation>();
            int count = 0;
            for (Conversation c : dao.query(qb.prepare())) {
                if (c.getUnReadCount() > 0) {
                    list.add(c);
                    count += c.getUnReadCount();
                }
            }
            notice.setMsgCount(count);
            notice.setConversationCount(list.size());
            if (list.size() > 0) {
                Conversation last = list.get(0);
                notice.setFromName(last.getTargetName());
                notice.setLastMessageContent(last.getMsgContent());
                notice.setLastMessageId(last.getLastMessageId());
                // The mute flag is copied from isTroubleFree, which saveConversation takes from
                // the chat's imMute.
                notice.setVoiceTip(last.getIsTroubleFree() == 1);
            }
        } catch (SQLException e) {
            // On a query failure the notice is returned with whatever was set so far.
            SeuLogUtil.error(e);
        }
        return notice;
    }
}
