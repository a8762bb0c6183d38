/*
 * Persists a group-sent message through ORMLite in table t_m_groupsendmessage, keyed by the string
 * id, and turns its stored addresses into display text. Recipients are held as a JSON array string
 * of addresses shaped like "type:name", with an optional ":r" suffix. getNamesFromAddress parses
 * that array and runs each entry through getNameFromAddress(String, boolean). The no-argument
 * overload formats sendAuthor through the same method, but only for uc_o authors.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 群发消息实体类。
 *
 */
@DatabaseTable(tableName = "t_m_groupsendmessage")
public class GroupSendMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 消息ID。
	 */
	@DatabaseField(id = true)
	private String id;
	/**
	 * 消息内容。
	 */
	@DatabaseField
	private String content;
	/**
	 * 消息频道。
	 */
	@DatabaseField
	private String channels;
	/**
	 * 消息接收者地址。
	 */
	@DatabaseField
	private String recipients;
	/**
	 * 消息作者地址。
	 */
	@DatabaseField
	private String sendAuthor;
	/**
	 * 发送者的ID。
	 */
	@DatabaseField
	private String fromUserId;
	/**
	 * 发送者的名称。
	 */
	@DatabaseField
	private String fromUserName;
	/**
	 * 消息时间戳。
	 */
	@DatabaseField
	private long timeStamp = 0;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getChannels() {
		return channels;
	}

	public void setChannels(String channels) {
		this.channels = channels;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getSendAuthor() {
		return sendAuthor;
	}

	public void setSendAuthor(String sendAuthor) {
		this.sendAuthor = sendAuthor;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Builds a comma-separated list of labels with cascade marks shown. For example, recipients
	 * ["uc_g:Team:r","uc_c:Li"] give "组:Team(级联),联系人:Li".
	 */
	public String getNamesFromAddress() {
		JSONArray recipientArray = null;
		try {
			recipientArray = new JSONArray(this.recipients);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			// Recipients that do not parse as a JSON array give an empty string.
			return "";
		}

		String tempName = "";
		try {
			for (int i = 0; i < recipientArray.length(); i++) {
				tempName = tempName
						+ getNameFromAddress(recipientArray.get(i).toString(),
								true) + ",";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			// A failure partway through returns the names gathered so far, still ending in a
			// comma.
			return tempName;
		}

		// Drops the trailing comma left by the loop; an empty array leaves the empty string
		// unchanged.
		if (tempName.length() > 1) {
			tempName = tempName.substring(0, tempName.length() - 1);
		}
		return tempName;
	}

	// 从消息发送地址获取消息发送到的环境
	// uc_g：组，uc_a：地址簿，uc_b：消息盒，uc_c：联系人
	public String getNameFromAddress(String from, boolean showLevel) {
		String result = "";
		// Only the first colon separates the type from the name, so names may contain colons; an
		// address with no colon gives an empty string.
		int index = from.indexOf(":");
		if (index == -1) {
			return "";
		}
		String addressType = from.substring(0, index);
		// Types other than these four add no label, so the result is just the name.
		if (addressType.equals("uc_g")) {
			result = "组:";
		} else if (addressType.equals("uc_c")) {
			result = "联系人:";
		} else if (addressType.equals("uc_b")) {
			result = "消息盒:";
		} else if (addressType.equals("uc_a")) {
			result = "地址簿:";
		}

		String tempName = "";
		// A trailing ":r" marks a cascading address and is cut from the name, so "uc_g:Team:r"
		// gives the name "Team".
		if (from.endsWith(":r")) {
			tempName = from.substring(index + 1, from.length() - 2);
		} else {
			tempName = from.substring(index + 1, from.length());
		}
		// When the name ends with "null", every occurrence of "null" in it is removed, not just
		// the last one.
		if (tempName.endsWith("null")) {
			tempName = tempName.replace("null", "");
		}
		// The greedy pattern removes everything from the first "(" to the last ")", so "Li(dev)"
		// becomes "Li". If nothing would remain, as with "(dev)", the name is kept whole.
		String removeBracketName = tempName.replaceAll("\\(.*\\)", "");
		if (removeBracketName.length() > 0) {
			result = result + removeBracketName;
		} else {
			result = result + tempName;
		}

		if (showLevel && from.endsWith(":r")) {
			result = result + "(级联)";
		}
		return result;

	}

	// 从消息作者地址获取消息发送者的环境，uc_o以外的一律视为个人
	public String getNameFromAddress() {
		// Any author whose prefix is not uc_o is shown as a person. For "uc_o:Dept" the call below
		// returns just "Dept", because the formatter has no label for uc_o and cascade marks are
		// off.
		String result = "个人";
		String[] str = sendAuthor.split(":");
		// split returns an empty array when sendAuthor is made only of colons, and this check
		// guards against that case.
		if (str.length > 0) {
			if (str[0] != null && str[0].equals("uc_o")) {
				result = getNameFromAddress(sendAuthor, false);
			}
		}
		return result;
	}
}
