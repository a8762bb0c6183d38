package com.minonix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the calls on the signed-in user's friends (data "friendGroups", see Friends), read
 * by MoreOperationAboutFriendActivity and ContactUserDetailActivity: MOVE (Urls.MoveFriend_URL:
 * friendMove {groupId, userId: [...]}; to -10 blacklists), FROM_BLACKLIST
 * (Move_Friend_From_Blacklist: groupId, userId; the friend gets a new entry, answered as
 * data.friendId; refused with a reason starting "1" when the other user no longer has the owner
 * among their friends, as then a new request is needed) and DELETE (DeleteFriend_URL:
 * friendDelete {groupId, userId: [...]}). Each change moves the friend list's version on.
 */
class FriendMoves implements PortalServer.Handler {

	enum Call { MOVE, FROM_BLACKLIST, DELETE }

	private final Call call;

	FriendMoves(Call call) {
		this.call = call;
	}

	@Override
	public JSONObject handle(PortalServer.Request request) throws Exception {
		JSONObject user = Sessions.user(request);
		if (user == null) {
			return Sessions.notSignedIn();
		}
		JSONObject data = request.server.data();
		long ownerId = user.getLong("userId");
		JSONObject own = Friends.of(data, ownerId);
		JSONObject answer = new JSONObject().put("result", "1");
		if (call == Call.FROM_BLACKLIST) {
			long userId = Long.parseLong(request.param("userId"));
			JSONObject to = Friends.group(own, Long.parseLong(request.param("groupId")));
			JSONObject from = Friends.groupOf(own, userId);
			if (to == null || from == null || from.getLong("id") != -10 || to.getLong("id") == -10) {
				return refused("该好友不在黑名单中");
			}
			JSONObject theirs = Friends.groupOf(Friends.of(data, userId), ownerId);
			if (theirs == null || theirs.getLong("id") == -10) {
				return refused("1:对方已不是你的好友，请重新添加");
			}
			JSONObject friend = Friends.take(own, userId).put("id", Friends.nextId(data, "friends"));
			to.getJSONArray("friends").put(friend);
			answer.put("data", new JSONObject().put("friendId", String.valueOf(friend.getLong("id"))));
		} else {
			JSONObject change = new JSONObject(request.param(call == Call.MOVE ? "friendMove" : "friendDelete"));
			JSONObject to = call == Call.MOVE ? Friends.group(own, change.getLong("groupId")) : null;
			JSONArray userIds = change.getJSONArray("userId");
			if (call == Call.MOVE && to == null) {
				return refused("分组不存在");
			}
			for (int i = 0; i < userIds.length(); i++) {
				JSONObject friend = Friends.take(own, Long.parseLong(userIds.getString(i)));
				if (friend == null) {
					return refused("你们已经不是好友了");
				}
				if (to != null) {
					to.getJSONArray("friends").put(friend);
				}
			}
		}
		Friends.changed(own);
		return answer;
	}

	private static JSONObject refused(String reason) throws Exception {
		return new JSONObject().put("result", "0").put("reason", reason);
	}
}
