/*
 * Renders a chat conversation in an Android list, one row per Chat in the shared chatList, and
 * wires each row's click, long-press and resend actions. getView asks getItemViewType for one of
 * four layouts, reuses or builds a PersonViewHolder, then fills the time header, avatar, bubble
 * and delivery state. Next, showByContentType picks the content view and openChat sets the tap
 * action. Long-press menus and the send-fail menu end in sendMsg, deleteMsgFromLocal or
 * deleteMsgFromNet. Those write to the database, edit chatList, post MsgAdapterEvent on the bus
 * and call notifyDataSetChanged, so the adapter and its owner see the same list.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.MsgAdapterEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ItemDialogFileLayout;
import com.minonix.iportal.view.ItemDialogLinkLayout;
import com.minonix.iportal.view.ItemDialogNewsLayout;
import com.minonix.iportal.view.ItemDialogPositionLayout;
import com.minonix.iportal.view.ItemDialogSoundLayout;
import com.minonix.iportal.view.ItemDialogVideoLayout;
import com.minonix.iportal.view.MyURLSpan;
import com.minonix.iportal.view.QQTipItem;
import com.minonix.iportal.view.QQTipView;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the HashMap with Long keys in the map field, which lint would
 * otherwise flag in favour of a SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class DialogPersonAdapter extends BaseAdapter {
	/**
	 * The hosting activity, used for inflating, resources and system services, and as the target
	 * of startActivity and startActivityForResult, so request codes 3004 and 3031 come back to
	 * this activity.
	 */
	private SudyActivity ctx;
	/**
	 * The caller's list, not a copy; deleteMsgFromLocal removes entries from it, and getView reads
	 * the entry at position - 1 to decide on the time header.
	 */
	private List<Chat> chatList;
	/**
	 * Head lookup results keyed by the numeric user id taken from "u:" chatter ids; the
	 * constructor replaces this empty map with the caller's map.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private LayoutInflater mInflater;
	private SmileyParser parser;
	/**
	 * Parent container in which the QQTipView popup menus are built.
	 */
	private ViewGroup rootCon;
	/**
	 * Avatar options: the default user drawable shows while loading and on failure, and images are
	 * cached in memory and on disk.
	 */
	private DisplayImageOptions options;
	/**
	 * Message photo options: the same caching as avatars but with no placeholder image.
	 */
	private DisplayImageOptions photoOptions;

	/**
	 * The map is kept as given; since getView calls map.get for every "u:" row, it must not be
	 * null.
	 */
	public DialogPersonAdapter(SudyActivity ctx, List<Chat> chatList,
			Map<Long, ShowHeadResult> map, ViewGroup rootCon) {
		super();
		this.ctx = ctx;
		this.chatList = chatList;
		this.map = map;
		parser = new SmileyParser(ctx);
		mInflater = LayoutInflater.from(ctx);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user)
				.showImageOnFail(R.drawable.user).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
		photoOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
		this.rootCon = rootCon;
	}

	@Override
	public int getCount() {
		return chatList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids shift by one for every row after a deleted message.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must stay greater than every value getItemViewType returns (0 to 3); a larger view type
		// would break the ListView's recycling by view type.
		return 4;
	}

	/**
	 * The checks run in order and the first match wins; for example, a content type 20 chat with
	 * unread style "app" gets type 3 even if its decoration is not a bubble, and anything
	 * unmatched falls through to type 2.
	 */
	@Override
	public int getItemViewType(int position) {
		Chat chat = (Chat) getItem(position);
		if (chat.getMessageType() == 0
				&& chat.getImSysSubtype().equals("im_friendVerify")
				&& chat.getImFriendVerifyCommand().equals("agree")) {
			return 0;
		} else if (chat.getContentType() == 16
				&& chat.getChatNews().getBubble() == 0) {
			return 1;
		} else if (chat.getContentType() == 20
				&& chat.getImUnReadStyle().equals("app")) {
			return 3;
		} else if (chat.getContentType() == 20
				&& (chat.getChatMix() != null && chat.getChatMix()
						.getDecoration() != null)
				&& !chat.getChatMix().getDecoration().isBubble()) {
			return 1;
		}
		return 2;
	}

	/**
	 * Each view type has its own layout, so a recycled convertView of a given type already carries
	 * a holder built for that layout, and only the branch for that type reads it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PersonViewHolder holder = null;
		final Chat chat = (Chat) getItem(position);
		// A new listener is built on every bind so it captures this row's chat and position.
		final MsgOnLongClickListener msgOnLongClickListener = new MsgOnLongClickListener(
				position, chat);
		// One Date is reused per bind; each branch sets its time to the chat timestamp before
		// formatting.
		Date d = new Date();
		// Type 0 uses the plain text layout; only the time header is touched, and it is always
		// hidden.
		if (getItemViewType(position) == 0) {
			Log.e("jyang", "messageType 0");
			if (convertView != null) {
				holder = (PersonViewHolder) convertView.getTag();
			} else {
				holder = new PersonViewHolder();
				convertView = mInflater.inflate(R.layout.item_dialog_text,
						parent, false);
				holder.timeLayout = (LinearLayout) convertView
						.findViewById(R.id.msg_system_time_layout);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.msg_system_time);
				holder.refusedTipTextView = (TextView) convertView
						.findViewById(R.id.msg_system_accept);
			}
			holder.timeLayout.setVisibility(View.GONE);
		} else if (getItemViewType(position) == 1) {
			Log.e("jyang", "messageType 1");
			if (convertView != null) {
				holder = (PersonViewHolder) convertView.getTag();
			} else {
				holder = new PersonViewHolder();
				convertView = mInflater.inflate(R.layout.item_dialog_complex,
						parent, false);
				holder.timeLayout = (LinearLayout) convertView
						.findViewById(R.id.msg_complex_time_layout);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.msg_complex_time);
				holder.itemNewsLayout = (ItemDialogNewsLayout) convertView
						.findViewById(R.id.msg_complex_news_layout);
				holder.itemMixLayout = (ItemDialogMixLayout) convertView
						.findViewById(R.id.msg_complex_mix_layout);
			}
			d.setTime(chat.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(d));
			// Content type 16 shows the news view and 20 the mix view; each hides the other
			// because a recycled row may have shown either.
			if (chat.getContentType() == 16) {
				holder.itemNewsLayout.setVisibility(View.VISIBLE);
				holder.itemMixLayout.setVisibility(View.GONE);
				holder.itemNewsLayout.setChatData(chat, false);
			} else if (chat.getContentType() == 20) {
				holder.itemNewsLayout.setVisibility(View.GONE);
				holder.itemMixLayout.setVisibility(View.VISIBLE);
				holder.itemMixLayout.setMixText(chat.getChatMix());
			}
		} else if (getItemViewType(position) == 3) {
			Log.e("jyang", "messageType 3");
			if (convertView != null) {
				holder = (PersonViewHolder) convertView.getTag();
			} else {
				holder = new PersonViewHolder();
				convertView = mInflater.inflate(
						R.layout.item_dialog_msg_component, parent, false);
				holder.timeLayout = (LinearLayout) convertView
						.findViewById(R.id.msg_compon_time_layout);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.msg_compon_time);
				holder.contentLayout = (LinearLayout) convertView
						.findViewById(R.id.msg_compon_layout);
				holder.headView = (ImageView) convertView
						.findViewById(R.id.msg_compon_bg);
				holder.itemMixLayout = (ItemDialogMixLayout) convertView
						.findViewById(R.id.msg_compon_content);
				holder.footView = (ImageView) convertView
						.findViewById(R.id.msg_compon_unread);
			}
			d.setTime(chat.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(d));
			// The first row always shows its time header because there is no earlier message to
			// compare with.
			if (position == 0) {
				holder.timeLayout.setVisibility(View.VISIBLE);
			} else {
				long currentStamp = chat.getTimeStamp();
				long beforeStamp = ((Chat) getItem(position - 1))
						.getTimeStamp();
				// Only "b:" chatters toggle the header: with Urls.NanWaiTeacher set to 1 it
				// appears when isInMinutes reports more than 10 minutes since the previous
				// message, otherwise when isInOneDay reports different days.
				if (chat.getChatterId().startsWith("b:")) {
					if (Urls.NanWaiTeacher == 1) {
						if (!DateUtil.isInMinutes(beforeStamp, currentStamp,
								10)) {
							holder.timeLayout.setVisibility(View.VISIBLE);
						} else {
							holder.timeLayout.setVisibility(View.GONE);
						}
					} else {
						if (!DateUtil.isInOneDay(beforeStamp, currentStamp)) {
							holder.timeLayout.setVisibility(View.VISIBLE);
						} else {
							holder.timeLayout.setVisibility(View.GONE);
						}
					}
				}
			}
			// Handled messages hide the unread marker and use the read colour; others show the
			// marker with an unread colour that depends on whether Urls.TargetType is 316.
			if (chat.isDeal()) {
				holder.footView.setVisibility(View.GONE);
				holder.headView.setBackgroundColor(ctx.getResources().getColor(
						R.color.dialog_msg_com_read));
			} else {
				holder.footView.setVisibility(View.VISIBLE);
				if (Urls.TargetType == 316) {
					holder.headView.setBackgroundColor(ctx.getResources()
							.getColor(R.color.dialog_msg_comz_zyful_unread));
				} else {
					holder.headView.setBackgroundColor(ctx.getResources()
							.getColor(R.color.dialog_msg_com_unread));
				}
			}
			holder.itemMixLayout.setVisibility(View.VISIBLE);
			holder.itemMixLayout.setMixText(chat.getChatMix());
			holder.contentLayout.setOnLongClickListener(msgOnLongClickListener);
			// Passing true makes a tap also mark the message as handled through dealChatFromNet.
			openChat(chat, holder, true);
		} else {
			if (convertView != null) {
				holder = (PersonViewHolder) convertView.getTag();
			} else {
				holder = new PersonViewHolder();
				convertView = mInflater.inflate(R.layout.item_dialog_normal,
						parent, false);
				holder.timeLayout = (LinearLayout) convertView
						.findViewById(R.id.msg_dialog_time_layout);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.msg_dialog_time);
				holder.headView = (ImageView) convertView
						.findViewById(R.id.msg_dialog_other);
				holder.dialogTextView = (TextView) convertView
						.findViewById(R.id.msg_dialog_detail_text);
				holder.dialogImageView = (ImageView) convertView
						.findViewById(R.id.msg_dialog_detail_img);
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.msg_dialog_content_img_layout);
				holder.itemSoundLayout = (ItemDialogSoundLayout) convertView
						.findViewById(R.id.msg_dialog_sound_layout);
				holder.itemFileLayout = (ItemDialogFileLayout) convertView
						.findViewById(R.id.msg_dialog_file_layout);
				holder.itemNewsLayout = (ItemDialogNewsLayout) convertView
						.findViewById(R.id.msg_dialog_news_layout);
				holder.itemMixLayout = (ItemDialogMixLayout) convertView
						.findViewById(R.id.msg_dialog_mix_layout);
				holder.itemPositionLayout = (ItemDialogPositionLayout) convertView
						.findViewById(R.id.msg_dialog_position_layout);
				holder.itemLinkLayout = (ItemDialogLinkLayout) convertView
						.findViewById(R.id.msg_dialog_link_layout);
				holder.itemVideoLayout = (ItemDialogVideoLayout) convertView
						.findViewById(R.id.msg_dialog_video_layout);
				holder.footView = (ImageView) convertView
						.findViewById(R.id.msg_dialog_my);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.msg_dialog_detail_layout);
				holder.stateLayout = (LinearLayout) convertView
						.findViewById(R.id.chat_state_layout);
				holder.blankView = (View) convertView
						.findViewById(R.id.chat_blank_view);
				holder.contentLayout = (LinearLayout) convertView
						.findViewById(R.id.dialog_content_view);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.chat_progress_bar);
				holder.sendFail = (ImageView) convertView
						.findViewById(R.id.chat_send_fail);
				holder.refusedTipTextView = (TextView) convertView
						.findViewById(R.id.msg_refused_tip);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.msg_dialog_detail_other_name);
			}
			d.setTime(chat.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(d));
			if (position == 0) {
				holder.timeLayout.setVisibility(View.VISIBLE);
			} else {
				long currentStamp = chat.getTimeStamp();
				long beforeStamp = ((Chat) getItem(position - 1))
						.getTimeStamp();
				// "u:" chatters hide the header when DateUtil.isInFifteenMinutes accepts the gap
				// since the previous message. "b:" chatters use the same 10-minute or same-day
				// rule as type 3, here with isInSameDay.
				if (chat.getChatterId().startsWith("u:")) {
					if (DateUtil.isInFifteenMinutes(beforeStamp, currentStamp)) {
						holder.timeLayout.setVisibility(View.GONE);
					} else {
						holder.timeLayout.setVisibility(View.VISIBLE);
					}
				} else if (chat.getChatterId().startsWith("b:")) {
					if (Urls.NanWaiTeacher == 1) {
						if (!DateUtil.isInMinutes(beforeStamp, currentStamp,
								10)) {
							holder.timeLayout.setVisibility(View.VISIBLE);
						} else {
							holder.timeLayout.setVisibility(View.GONE);
						}
					} else {
						if (!DateUtil.isInSameDay(beforeStamp, currentStamp)) {
							holder.timeLayout.setVisibility(View.VISIBLE);
						} else {
							holder.timeLayout.setVisibility(View.GONE);
						}
					}
				}
			}
			// Rows with inOut 1 are drawn on the right with the current user's head in footView
			// and a delivery state area; the other branch draws the chatter's head on the left.
			if (chat.getInOut() == 1) {
				holder.nameView.setVisibility(View.GONE);
				holder.headView.setVisibility(View.GONE);
				holder.footView.setVisibility(View.VISIBLE);
				holder.stateLayout.setVisibility(View.VISIBLE);
				holder.blankView.setVisibility(View.GONE);
				if (chat.getContentType() == 20
						&& chat.getChatMix() != null
						&& chat.getChatMix().getDecoration() != null
						&& chat.getChatMix().getDecoration().getBubbleColor() != null
						&& chat.getChatMix().getDecoration().getBubbleColor()
								.length() > 0) {
					// The bubble drawable name is built from the decoration's colour; for example,
					// "blue" resolves "my_dialog_bg_blue" in the package SeuUtil.SUDY_TAG. If no
					// such drawable exists, getIdentifier returns 0 and setBackgroundResource(0)
					// leaves the bubble with no background.
					int id = ctx.getResources().getIdentifier(
							"my_dialog_bg_"
									+ chat.getChatMix().getDecoration()
											.getBubbleColor(), "drawable",
							SeuUtil.SUDY_TAG);
					holder.contentLayout.setBackgroundResource(id);
				} else {
					holder.contentLayout
							.setBackgroundResource(R.drawable.my_dialog_bg);
				}
				// Tapping the user's own head opens UserDetailActivity with no extras.
				holder.footView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SoftInputUtil.hideSoftInput(v);
						Intent intent = new Intent(ctx, UserDetailActivity.class);
						ctx.startActivity(intent);
					}
				});
				User user = SeuMobileUtil.getCurrentUser();
				// With no current user the row shows the default head image.
				if (user == null) {
					holder.footView.setImageResource(R.drawable.user);
				} else {
					ShowHeadUtil.getInstance(ctx).showContactListHead(user,
							holder.footView);
				}
				holder.layout.setGravity(Gravity.RIGHT);
				// Each delivery status shows at most one of the progress bar, the send-fail icon
				// or the tip text. Status 1 shows progress, 3 the fail icon, 6 and 7 a tip string,
				// and any other value none of them.
				if (chat.getDeliverStatus() == 1) {
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.sendFail.setVisibility(View.GONE);
				} else if (chat.getDeliverStatus() == 3) {
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.VISIBLE);
					// The failure listener captures this chat so its menu can resend, copy or
					// delete the message.
					holder.sendFail.setOnClickListener(new FailClick(chat));
				} else if (chat.getDeliverStatus() == 6) {
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
					holder.refusedTipTextView.setVisibility(View.VISIBLE);
					holder.refusedTipTextView.setText(ctx.getResources()
							.getString(R.string.msg_unrecive));
				} else if (chat.getDeliverStatus() == 7) {
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
					holder.refusedTipTextView.setVisibility(View.VISIBLE);
					holder.refusedTipTextView.setText(ctx.getResources()
							.getString(R.string.msg_unrecive_not_found));
				} else {
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
				}
			} else {
				// The name text is filled even though the name view stays hidden on both sides.
				holder.nameView.setVisibility(View.GONE);
				holder.nameView.setText(chat.getChatterName());
				holder.refusedTipTextView.setVisibility(View.GONE);
				holder.headView.setVisibility(View.VISIBLE);
				holder.footView.setVisibility(View.GONE);
				holder.stateLayout.setVisibility(View.GONE);
				holder.blankView.setVisibility(View.VISIBLE);
				if (chat.getContentType() == 20
						&& chat.getChatMix() != null
						&& chat.getChatMix().getDecoration() != null
						&& chat.getChatMix().getDecoration().getBubbleColor() != null
						&& chat.getChatMix().getDecoration().getBubbleColor()
								.length() > 0) {
					// The same colour lookup as the right-hand bubble, with the "other_dialog_bg_"
					// prefix.
					int id = ctx.getResources().getIdentifier(
							"other_dialog_bg_"
									+ chat.getChatMix().getDecoration()
											.getBubbleColor(), "drawable",
							SeuUtil.SUDY_TAG);
					holder.contentLayout.setBackgroundResource(id);
				} else {
					holder.contentLayout
							.setBackgroundResource(R.drawable.other_dialog_bg);
				}

				// The chatter id is parsed into a protocol and path: "u" rows get a clickable user
				// head, and all other protocols get a message-box icon.
				Address address = new Address(chat.getChatterId());
				if (address.getProtocol().equals("u")) {
					holder.headView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// If the chatter is the current user, the user's own detail page
							// opens; otherwise the contact page opens with the numeric user id and
							// name as extras.
							if (chat.getMyId().equals(chat.getChatterId())) {
								SoftInputUtil.hideSoftInput(v);
								Intent intent = new Intent(ctx,
										UserDetailActivity.class);
								ctx.startActivity(intent);
							} else {
								SoftInputUtil.hideSoftInput(v);
								Intent intent = new Intent(ctx,
										ContactUserDetailActivity.class);
								intent.putExtra("fromType", "user");
								intent.putExtra("fromActivity",
										"DialogNewActivity");
								intent.putExtra("haveSearchIcon", false);
								intent.putExtra("userName",
										chat.getChatterName());
								Address address = new Address(
										chat.getChatterId());
								intent.putExtra("user",
										Long.parseLong(address.getPath()));
								ctx.startActivity(intent);
							}
						}
					});
					Address add = new Address(chat.getChatterId());
					// The path must be numeric, because Long.parseLong throws
					// NumberFormatException otherwise; the parsed id is both the map key and the
					// id handed to showListHead.
					long uid = Long.parseLong(add.getPath());
					// map.get returns null for an id with no entry, and that null is passed on to
					// showListHead together with the uid.
					ShowHeadUtil.getInstance(ctx).showListHead(map.get(uid),
							holder.headView, uid);
				} else {
					if (chat.getChatterId().equals("b:0")) {
						ImageUtil.showNetWorkRoundImage("drawable://"
								+ R.drawable.bg_official_box, holder.headView,
								options);
					} else {
						ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL
								+ "?type=icon&boxId=" + address.getPath(),
								holder.headView, options);
					}
				}
				holder.layout.setGravity(Gravity.LEFT);
				// Progress and failure icons belong only to right-hand rows, so they are cleared
				// here in case a recycled view shows them.
				holder.progressBar.setVisibility(View.GONE);
				holder.sendFail.setVisibility(View.GONE);
			}

			// showByContentType runs first and sets the long-press listener; openChat then sets
			// the tap listener on the same contentLayout.
			showByContentType(chat, holder, msgOnLongClickListener);
			openChat(chat, holder, false);
		}

		// itemMixLayout is null only for type 0 rows, whose holder never sets it.
		if (holder.itemMixLayout != null) {
			holder.itemMixLayout.setMsgId(chat.getId());
		}
		// The tag is set again after every bind so the next recycle of this view finds its holder.
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Every branch sets the visibility of all nine content views, because a recycled row may still
	 * show the view of a different content type; adding a content view means hiding it in each
	 * branch.
	 */
	private void showByContentType(final Chat chat, PersonViewHolder holder,
			View.OnLongClickListener msgOnLongClickListener) {
		if (chat.getContentType() == 10) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.VISIBLE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.contentLayout.setOnLongClickListener(msgOnLongClickListener);
			// The photo loads into dialogImageView with the no-placeholder options, and the chat
			// id is passed along with the request.
			chat.getChatPhoto().showImage(holder.dialogImageView, ctx,
					photoOptions, chat.getId());
		} else if (chat.getContentType() == 11) {
			// The sound branch does not set a long-press on contentLayout; the sound view gets one
			// after the if-chain instead.
			holder.itemSoundLayout.setChatData(chat);
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.VISIBLE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
		} else if (chat.getContentType() == 12) {
			holder.itemFileLayout.setChatData(chat);
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.VISIBLE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.contentLayout.setOnLongClickListener(msgOnLongClickListener);
		} else if (chat.getContentType() == 16) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.VISIBLE);
			holder.itemNewsLayout.setChatData(chat, true);
			holder.contentLayout.setOnLongClickListener(msgOnLongClickListener);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
		} else if (chat.getContentType() == 20) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.VISIBLE);
			holder.itemMixLayout.setMixText(chat.getChatMix());
			holder.contentLayout.setOnLongClickListener(msgOnLongClickListener);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
		} else if (chat.getContentType() == 13) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.VISIBLE);
			holder.itemPositionLayout.setChatData(chat);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.contentLayout.setOnLongClickListener(msgOnLongClickListener);
		} else if (chat.getContentType() == 14) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.VISIBLE);
			holder.itemLinkLayout.setChatData(chat);
			holder.itemVideoLayout.setVisibility(View.GONE);
			holder.contentLayout.setOnLongClickListener(msgOnLongClickListener);
		} else if (chat.getContentType() == 15) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.VISIBLE);
			holder.itemVideoLayout.setChatData(chat);
			holder.contentLayout.setOnLongClickListener(msgOnLongClickListener);
		} else {
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.dialogTextView.setVisibility(View.VISIBLE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.itemVideoLayout.setVisibility(View.GONE);
			String content = chat.getContent();
			// Content longer than one character goes through SmileyParser. If the parsed result is
			// one character or less, four spaces are put in front of it; the parser runs up to
			// three times per row.
			if (content.length() > 1) {
				holder.dialogTextView
						.setText(parser.replace(content, false).length() > 1 ? parser
								.replace(content, false) : "    "
								+ parser.replace(content, false));
				holder.contentLayout
						.setOnLongClickListener(msgOnLongClickListener);
				// Link handling only applies when the text set above came back as a Spannable.
				if (holder.dialogTextView.getText() instanceof Spannable) {
					// A link URL that is null, empty or the literal text "null" makes the
					// replacement spans get false for isDurl.
					boolean isDurl = true;
					if (chat.getImLinkUrl() == null
							|| chat.getImLinkUrl().equals("")
							|| chat.getImLinkUrl().equals("null")) {
						isDurl = false;
					}
					// replace plain URL spans with the app's own link span
					Spannable s = (Spannable) holder.dialogTextView.getText();
					URLSpan[] spans = s.getSpans(0,
							holder.dialogTextView.getText().length(),
							URLSpan.class);
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							holder.dialogTextView.getText());
					// Each URLSpan is swapped for a MyURLSpan over the same range with the same
					// URL; SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at the span's end fall
					// inside it.
					for (URLSpan span : spans) {
						int start = s.getSpanStart(span);
						int end = s.getSpanEnd(span);
						ssb.removeSpan(span);
						MyURLSpan myURLSpan = new MyURLSpan(ctx,
								span.getURL(), isDurl);
						ssb.setSpan(myURLSpan, start, end,
								Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					holder.dialogTextView.setText(ssb);
					// The movement method makes the spans react to taps. The long-press listener
					// is also put on the TextView so pressing the text still opens the message
					// menu.
					holder.dialogTextView
							.setMovementMethod(LinkMovementClickMethod
									.getInstance());
					holder.dialogTextView
							.setOnLongClickListener(msgOnLongClickListener);
				}
			} else {
				// Short content follows the same padding rule with no link handling; for example,
				// "a" parses to one character and is shown as "    a".
				holder.dialogTextView
						.setText(parser.replace(content, false).length() > 1 ? parser
								.replace(content, false) : "    "
								+ parser.replace(content, false));
				holder.contentLayout
						.setOnLongClickListener(msgOnLongClickListener);
			}
		}
		// Runs for every content type, so the sound view always opens the message menu on
		// long-press even though its bubble branch sets none.
		holder.itemSoundLayout.setOnLongClickListener(msgOnLongClickListener);
	}

	/**
	 * Chooses the tap action for a row. Message type 3 either opens a web page or an app message,
	 * "u:" chatters open a detail screen by content type, and other chatters only mark system
	 * messages as read. isSystemMsg is true only for type 3 rows.
	 */
	private void openChat(final Chat chat, PersonViewHolder holder,
			final boolean isSystemMsg) {
		if (chat.getMessageType() == 3) {
			if (chat.getImLinkUrl() == null
					|| chat.getImLinkUrl().equals("")
					|| chat.getImLinkUrl().equals("null")) {
				// With no link URL, only boxes other than "b:0" get a click action. Other rows
				// have their click listener cleared.
				if (chat.getChatterId().startsWith("b:") && !chat.getChatterId().equals("b:0")) {
					holder.contentLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// System rows are marked as handled before the app message opens.
							if (isSystemMsg) {
								dealChatFromNet(chat);
							}
							ChatOperationUtil.openAppMsg(ctx, chat);
						}
					});
				} else {
					holder.contentLayout.setOnClickListener(null);
				}
			} else {
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isSystemMsg) {
							dealChatFromNet(chat);
						}
						User user = SeuMobileUtil.getCurrentUser();
						// Empty strings stand in for the user id and uxid when no user is signed
						// in, so the parameters are still appended.
						String uId = "";
						String uXId = "";
						if (user != null) {
							uId = user.getId() + "";
							uXId = user.getUxid();
						}
						// The query names the message id, the receiving user and ucp_sendMsgId.
						// recvBoxId is always sent with an empty value.
						String postFix = "iportal.im.imid=" + chat.getId()
								+ "&iportal.im.recvUid=" + uId
								+ "&iportal.im.recvUxid=" + uXId
								+ "&iportal.im.recvBoxId=" + "&ucp_sendMsgId="
								+ chat.getImAttrbutes("ucp_sendMsgId");
						String url = chat.getImLinkUrl();
						if (url.indexOf("?") != -1) {
							url += "&" + postFix;
						} else {
							url += "?" + postFix;
						}
						Intent intent = new Intent(ctx, HtmlAppActivity.class);
						intent.putExtra("appUrl", url);
						ctx.startActivity(intent);
					}
				});
			}
		} else {
			if (chat.getChatterId().startsWith("u:")) {
				// Content types 10 and 1 open DialogPictureActivity for result with request code
				// 3004, passing the chat id and type "1".
				if (chat.getContentType() == 10
						|| chat.getContentType() == 1) {
					holder.contentLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							SoftInputUtil.hideSoftInput(v);
							Intent intent = new Intent(ctx,
									DialogPictureActivity.class);
							intent.putExtra("chatId", chat.getId());
							intent.putExtra("type", "1");
							ctx.startActivityForResult(intent, 3004);
						}
					});
				} else if (chat.getContentType() == 12) {
					holder.contentLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The keyboard is hidden only when something has focus, because
							// getCurrentFocus returns null otherwise and its window token could
							// not be read.
							if (ctx.getCurrentFocus() != null) {
								((InputMethodManager) ctx
										.getSystemService(Context.INPUT_METHOD_SERVICE))
										.hideSoftInputFromWindow(ctx
												.getCurrentFocus()
												.getWindowToken(), 0);
							}
							Intent intent = new Intent(ctx,
									DialogFileDetailActivity.class);
							intent.putExtra("chatId", chat.getId());
							intent.putExtra("doc", chat.getChatDocument());
							// The file detail screen gets the chat id and the document object and
							// returns through request code 3031.
							ctx.startActivityForResult(intent, 3031);
						}
					});
				} else if (chat.getContentType() == 13) {
					holder.contentLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (ctx.getCurrentFocus() != null) {
								((InputMethodManager) ctx
										.getSystemService(Context.INPUT_METHOD_SERVICE))
										.hideSoftInputFromWindow(ctx
												.getCurrentFocus()
												.getWindowToken(), 0);
							}

							Intent intent = new Intent(ctx,
									DialogMapDetailActivity.class);
							intent.putExtra("chatId", chat.getId());
							ctx.startActivity(intent);
						}
					});
				} else if (chat.getContentType() == 14) {
					holder.contentLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (ctx.getCurrentFocus() != null) {
								((InputMethodManager) ctx
										.getSystemService(Context.INPUT_METHOD_SERVICE))
										.hideSoftInputFromWindow(ctx
												.getCurrentFocus()
												.getWindowToken(), 0);
							}
							Intent intent = new Intent(ctx, HtmlAppActivity.class);
							// The link's href is the page to open. An empty or null title is
							// replaced by the href as the page name.
							intent.putExtra("appUrl", chat.getChatLink()
									.getHref());
							String appName = chat.getChatLink().getTitle();
							intent.putExtra(
									"appName",
									appName == null || appName.length() == 0 ? chat
											.getChatLink().getHref() : appName);
							ctx.startActivity(intent);
						}
					});
				} else {
					// An empty listener replaces any action left on a recycled row, so taps on
					// other content types do nothing.
					holder.contentLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
				}
			} else {
				// For non-"u:" chatters a tap only marks system rows as read, and does nothing for
				// other rows.
				holder.contentLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isSystemMsg) {
							dealChatFromNet(chat);
						}
					}
				});
			}
		}
	}

	/**
	 * Opens the popup menu for a long-pressed message; chooseItem is never read here.
	 */
	class MsgOnLongClickListener implements View.OnLongClickListener {
		private Chat chat;
		private int position;
		private int chooseItem;

		public MsgOnLongClickListener(int position, Chat chat) {
			super();
			this.chat = chat;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			// The popup is anchored at the pressed view's horizontal centre and top edge; for
			// example, a view at x=100 and y=300 with width 200 anchors at (200, 300).
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			float listY = location[1];
			float listX = location[0];
			Log.e("", "OldListY:" + listY);
			// The three-item menu with the forward item appears only for status 2 when
			// Urls.TargetType is neither 241 nor 901 and Urls.SendMsg is 1. The other menu has two
			// items, so there delete is index 1, not 2.
			if (chat.getDeliverStatus() == 2
					&& Urls.TargetType != 241
					&& Urls.TargetType != 901
					&& Urls.SendMsg == 1) {
				new QQTipView.Builder(ctx, rootCon, (int) listX
						+ v.getWidth() / 2, (int) listY)
						.addItem(new QQTipItem("复制"))
						.addItem(new QQTipItem("转发"))
						.addItem(new QQTipItem("删除"))
						.setOnItemClickListener(new QQTipView.OnItemClickListener() {

							@SuppressWarnings("deprecation")
							@Override
							public void onItemClick(String tag, int ItemLayoutId) {
								// Copy: non-text content types show a toast and empty the
								// clipboard. Text has each at-tag replaced by a space, so "hi <at
								// uid=1 uxid=x name=Bo/>!" copies as "hi  !".
								if (ItemLayoutId == 0) {
									ClipboardManager cmb = (ClipboardManager) ctx
											.getSystemService(Context.CLIPBOARD_SERVICE);
									if (chat.getContentType() == 10
											|| chat.getContentType() == 1) {
										ToastUtil.show("图片不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 11
											|| chat.getContentType() == 4) {
										ToastUtil.show("语音不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 12) {
										ToastUtil.show("文件不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 16) {
										ToastUtil.show("新闻不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 20) {
										ToastUtil.show("不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 13) {
										ToastUtil.show("位置不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 14) {
										ToastUtil.show("链接不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 15) {
										ToastUtil.show("视频不能复制到剪贴板");
										cmb.setText("");
									} else {
										cmb.setText(chat.getContent()
												.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " "));
									}
								} else if (ItemLayoutId == 1) {
									// Content type 20 cannot be forwarded. Other types build a new
									// reference chat from the content and content type and send it
									// to DialogRefSelectConvActivity.
									if (chat.getContentType() == 20) {
										ToastUtil.show("不能转发");
									} else {
										Chat tChat = ChatOperationUtil.refChat(
												ctx, chat.getContent(),
												chat.getContentType());
										String resId = ChatOperationUtil
												.getResId(chat);
										String thumbResId = ChatOperationUtil
												.getThumbResId(chat);
										// Resource ids are rewritten to point back at the original
										// message: for chat "42" and resId "abc" the copy gets
										// "ref:42:abc". Ids that already start with "ref" are left
										// as they are, so forwarding a forward does not nest them.
										if (resId.length() > 0
												&& !resId.startsWith("ref")) {
											resId = "ref:" + chat.getId()
													+ ":" + resId;
											ChatOperationUtil.setResId(tChat,
													resId);
										}
										if (thumbResId != null
												&& thumbResId.length() > 0
												&& !thumbResId
														.startsWith("ref")) {
											thumbResId = "ref:" + chat.getId()
													+ ":" + thumbResId;
											ChatOperationUtil.setThumbResId(
													tChat, thumbResId);
										}
										// The copy keeps status 2; any other source status becomes
										// 1.
										if (chat.getDeliverStatus() == 2) {
											tChat.setDeliverStatus(2);
										} else {
											tChat.setDeliverStatus(1);
										}
										Intent intent = new Intent(ctx,
												DialogRefSelectConvActivity.class);
										intent.putExtra("refChat", tChat);
										ctx.startActivity(intent);
									}
								} else if (ItemLayoutId == 2) {
									// On confirm, statuses 1, 3, 6 and 7 are deleted only on the
									// device. Status 2 and any other value go through the server
									// first.
									AlertDialog.Builder dialog = new AlertDialog.Builder(
											ctx);
									dialog.setTitle("删除后将不会出现在消息列表中");
									dialog.setPositiveButton("删除",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (chat.getDeliverStatus() == 3) {
														deleteMsgFromLocal(chat);
													} else if (chat
															.getDeliverStatus() == 1) {
														deleteMsgFromLocal(chat);
													} else if (chat
															.getDeliverStatus() == 2) {
														deleteMsgFromNet(chat);
													} else if (chat
															.getDeliverStatus() == 6
															|| chat.getDeliverStatus() == 7) {
														deleteMsgFromLocal(chat);
													} else {
														deleteMsgFromNet(chat);
													}
													dialog.dismiss();
												}
											});
									dialog.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									dialog.show();
								}
							}

							// Closing the popup needs no cleanup, so this callback is empty.
							@Override
							public void dismiss() {
							}
						}).create();
			} else {
				// Reduced menu with copy at index 0 and delete at index 1, for messages that do
				// not meet the forwarding conditions above.
				new QQTipView.Builder(ctx, rootCon, (int) listX
						+ v.getWidth() / 2, (int) listY)
						.addItem(new QQTipItem("复制"))
						.addItem(new QQTipItem("删除"))
						.setOnItemClickListener(new QQTipView.OnItemClickListener() {

							@SuppressWarnings("deprecation")
							@Override
							public void onItemClick(String tag, int ItemLayoutId) {
								if (ItemLayoutId == 0) {
									ClipboardManager cmb = (ClipboardManager) ctx
											.getSystemService(Context.CLIPBOARD_SERVICE);
									if (chat.getContentType() == 10
											|| chat.getContentType() == 1) {
										ToastUtil.show("图片不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 11
											|| chat.getContentType() == 4) {
										ToastUtil.show("语音不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 12) {
										ToastUtil.show("文件不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 16) {
										ToastUtil.show("新闻不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 20) {
										ToastUtil.show("不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 13) {
										ToastUtil.show("位置不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 14) {
										ToastUtil.show("链接不能复制到剪贴板");
										cmb.setText("");
									} else if (chat.getContentType() == 15) {
										ToastUtil.show("视频不能复制到剪贴板");
										cmb.setText("");
									} else {
										cmb.setText(chat.getContent()
												.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " "));
									}
								} else if (ItemLayoutId == 1) {
									AlertDialog.Builder dialog = new AlertDialog.Builder(
											ctx);
									dialog.setTitle("删除后将不会出现在消息列表中");
									dialog.setPositiveButton("删除",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (chat.getDeliverStatus() == 3) {
														deleteMsgFromLocal(chat);
													} else if (chat
															.getDeliverStatus() == 1) {
														deleteMsgFromLocal(chat);
													} else if (chat
															.getDeliverStatus() == 2) {
														deleteMsgFromNet(chat);
													} else if (chat
															.getDeliverStatus() == 6
															|| chat.getDeliverStatus() == 7) {
														deleteMsgFromLocal(chat);
													} else {
														deleteMsgFromNet(chat);
													}
													dialog.dismiss();
												}
											});
									dialog.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									dialog.show();
								}
							}

							@Override
							public void dismiss() {
							}
						}).create();
			}
			return true;
		}
	}

	/**
	 * Menu for the send-fail icon of a status 3 message, with resend at index 0, copy at 1 and
	 * delete at 2; failChooseItem is not read here.
	 */
	class FailClick implements View.OnClickListener {
		private Chat chat;

		private int failChooseItem;

		public FailClick(Chat chat) {
			super();
			this.chat = chat;
		}

		@Override
		public void onClick(View v) {
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			float listY = location[1];
			float listX = location[0];
			new QQTipView.Builder(ctx, rootCon, (int) listX + v.getWidth() / 2,
					(int) listY).addItem(new QQTipItem("重发"))
					.addItem(new QQTipItem("复制"))
					.addItem(new QQTipItem("删除"))
					.setOnItemClickListener(new QQTipView.OnItemClickListener() {

						@SuppressWarnings("deprecation")
						@Override
						public void onItemClick(String tag, int ItemLayoutId) {
							if (ItemLayoutId == 0) {
								// The resend path depends on content type: the photo thumb for 10,
								// the audio file for 11, the document file for 12, and an empty
								// path for everything else.
								if (chat.getContentType() == 10) {
									sendMsg(chat, chat.getChatPhoto()
											.getThumb().getPath());
								} else if (chat.getContentType() == 11) {
									sendMsg(chat, chat.getChatSound()
											.getAudio().getPath());
								} else if (chat.getContentType() == 12) {
									// The file size goes to SeuMobileUtil.checkNet as a string
									// from SeuUtil.changeBtoKb, and the resend happens only in
									// checkDone; checkFail leaves the message as it is.
									long length = chat.getChatDocument()
											.getFile().getSize();
									String size = SeuUtil.changeBtoKb(length);
									SeuMobileUtil
											.checkNet(
													ctx,
													new SeuMobileUtil.CheckNetListener() {
														@Override
														public void checkDone() {
															sendMsg(chat,
																	chat.getChatDocument()
																			.getFile()
																			.getPath());
														}

														@Override
														public void checkFail() {
														}
													}, size);

								} else {
									sendMsg(chat, "");
								}
							} else if (ItemLayoutId == 1) {
								ClipboardManager cmb = (ClipboardManager) ctx
										.getSystemService(Context.CLIPBOARD_SERVICE);
								if (chat.getContentType() == 10
										|| chat.getContentType() == 1) {
									ToastUtil.show("图片不能复制到剪贴板");
									cmb.setText("");
								} else if (chat.getContentType() == 11
										|| chat.getContentType() == 4) {
									ToastUtil.show("语音不能复制到剪贴板");
									cmb.setText("");
								} else if (chat.getContentType() == 12) {
									ToastUtil.show("文件不能复制到剪贴板");
									cmb.setText("");
								} else if (chat.getContentType() == 16) {
									ToastUtil.show("新闻不能复制到剪贴板");
									cmb.setText("");
								} else if (chat.getContentType() == 20) {
									ToastUtil.show("不能复制到剪贴板");
									cmb.setText("");
								} else if (chat.getContentType() == 13) {
									ToastUtil.show("位置不能复制到剪贴板");
									cmb.setText("");
								} else if (chat.getContentType() == 14) {
									ToastUtil.show("链接不能复制到剪贴板");
									cmb.setText("");
								} else if (chat.getContentType() == 15) {
									ToastUtil.show("视频不能复制到剪贴板");
									cmb.setText("");
								} else {
									cmb.setText(chat.getContent()
											.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " "));
								}
							} else if (ItemLayoutId == 2) {
								AlertDialog.Builder dialog = new AlertDialog.Builder(
										ctx);
								dialog.setTitle("删除后将不会出现在消息列表中");
								dialog.setPositiveButton("删除",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Failed messages are removed only from the device,
												// whatever their status, because the server delete
												// request is never made here.
												deleteMsgFromLocal(chat);
												dialog.dismiss();
											}
										});
								dialog.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								dialog.show();
							}

						}

						@Override
						public void dismiss() {
						}
					}).create();
		}
	}

	/**
	 * Removes one message from the database and from chatList, then tells the bus the new latest
	 * timestamp and refreshes the list. The conversation row with the same id is also deleted when
	 * Urls.TargetType is 241 or 901 or Urls.SendMsg is 0.
	 */
	private void deleteMsgFromLocal(Chat chat) {
		String localId = chat.getId();
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(ctx)
					.getChatDao();
			Dao convDao = DBHelper.getInstance(ctx)
					.getConversationDao();
			chatDao.executeRaw("delete from t_m_chat where id=?", localId);
			if (Urls.TargetType == 241
					|| Urls.TargetType == 901
					|| Urls.SendMsg == 0) {
				convDao.executeRaw("delete from t_m_conversation where id=?",
						localId);
			}
			// The index is taken before removal so the code can tell whether the removed message
			// was the last one; both indexOf and remove rely on Chat equality, and a chat not in
			// the list gives -1 and removes nothing.
			int position = chatList.indexOf(chat);
			chatList.remove(chat);
			if (chatList.size() > 0) {
				Chat lastChat = chatList.get(chatList.size() - 1);
				BusProvider.getInstance().post(
						new MsgAdapterEvent(lastChat.getTimeStamp()));
				// the removed message was the newest one, so refresh the conversation preview
				if (position == chatList.size()) {
					convDao.executeRaw(
							"update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?",
							ChatOperationUtil
									.getContentFromChat(ctx, lastChat),
							lastChat.getTimeStamp() + "",
							lastChat.getChatterId());
				}
			} else {
				// An empty conversation posts the current time, because no message is left to give
				// a timestamp.
				BusProvider.getInstance().post(
						new MsgAdapterEvent(System.currentTimeMillis()));
			}
			DialogPersonAdapter.this.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	private void deleteMsgFromNet(final Chat chat) {
		String cId = chat.getId();
		// An id of "-1" is deleted only on the device, without any request.
		if (cId.equals("-1")) {
			deleteMsgFromLocal(chat);
		} else {
			RequestParams params = new RequestParams();
			params.put("ownerId", chat.getMyId());
			params.put("messageId", cId + "");
			// The server is asked to delete the message for its owner. Only a response with result
			// "1" removes it locally, and any other result logs the server's reason and leaves the
			// row in place.
			SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params,
					new SudyJsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable e, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, e,
									errorResponse);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (null != response) {
								try {
									String result = response.getString("result");
									if (result.equals("1")) {
										deleteMsgFromLocal(chat);
									} else {
										String reason = response
												.getString("reason");
										SeuLogUtil.error(this.toString(),
												reason);
									}
								} catch (JSONException e) {
									SeuLogUtil.error(e);
								}
							}
							super.onSuccess(statusCode, headers, response);
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}
					});
		}
	}

	/**
	 * Puts a message back into the send flow: a non-empty path must name an existing file, or a
	 * toast is shown and the status stays unchanged. An empty path skips the check.
	 */
	private void sendMsg(Chat chat, String path) {
		if (path != null && path.length() > 0) {
			File temp = new File(path);
			if (!temp.exists()) {
				ToastUtil.show("获取文件失败");
				return;
			}
		}
		chat.setDeliverStatus(1);
		DialogPersonAdapter.this.notifyDataSetChanged();
		// The row shows progress before the event carrying the chat and file path goes out to
		// whoever sends it.
		BusProvider.getInstance().post(new MsgAdapterEvent(chat, path));
	}

	/**
	 * Marks a message as read only once: handled chats return at once, and others send a
	 * setMessageRead command with the message id over XMPP and then update the device copy.
	 */
	private void dealChatFromNet(Chat chat) {
		if (chat.isDeal()) {
			return;
		} else {
			Command cmd = new Command();
			cmd.setMethod("setMessageRead");
			// This local map holds the command parameters and hides the adapter's head map inside
			// the method.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("messageId", chat.getId());
			cmd.setParams(map);
			XMPPManager.getInstance().sendCommand(cmd, null);
			dealChatFromLocal(chat);
		}
	}

	/**
	 * The flag is set on the in-memory chat before the database update, so the row redraws as read
	 * even if the update throws. The current conversation is then updated by owner and chatter id.
	 */
	private void dealChatFromLocal(Chat chat) {
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(ctx)
					.getChatDao();
			chat.setDeal(true);
			chatDao.update(chat);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		this.notifyDataSetChanged();
		MessageSaveUtil.updateCurrentConversation(chat.getMyId(),
				chat.getChatterId(), ctx);
	}

	/**
	 * Views of one chat row; only those of the row's layout are set.
	 */
	static class PersonViewHolder {
		/**
		 * Each row type fills only the fields its layout has; the rest stay null, so code that
		 * runs for several row types must check before use, as getView does for itemMixLayout.
		 */
		LinearLayout timeLayout, stateLayout, contentLayout, imageLayout, layout;
		TextView timeView, nameView, dialogTextView, refusedTipTextView;
		ImageView headView, footView, dialogImageView, sendFail;
		ProgressBar progressBar;
		View blankView;
		ItemDialogNewsLayout itemNewsLayout;
		ItemDialogMixLayout itemMixLayout;
		ItemDialogFileLayout itemFileLayout;
		ItemDialogLinkLayout itemLinkLayout;
		ItemDialogPositionLayout itemPositionLayout;
		ItemDialogSoundLayout itemSoundLayout;
		ItemDialogVideoLayout itemVideoLayout;
	}
}
