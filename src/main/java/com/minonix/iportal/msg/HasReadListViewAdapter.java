/*
 * Binds a list of Chat records into rows showing date, mixed content, sender name and minute time,
 * and reuses inflated rows through a holder stored in the view tag. Tapping a row opens the chat's
 * link URL in HtmlAppActivity, with the message id and the current user's ids appended as query
 * parameters. A long press opens an action dialog that copies text to the clipboard, deletes the
 * message through a server POST, or builds a referencing Chat for forwarding. The adapter works on
 * the caller's list itself: a successful delete removes the item from that list and calls
 * notifyDataSetChanged.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HasReadListViewAdapter extends BaseAdapter {
    private Context mCtx;
    private LayoutInflater inflater;
    /**
     * The caller's list, not copied; getCount, getItem and getView read it directly and
     * deleteMsgFromNet removes from it, so outside changes need notifyDataSetChanged before they
     * show.
     */
    private List<Chat> cons;

    public HasReadListViewAdapter(Context ctx, List<Chat> cons) {
        mCtx = ctx;
        inflater = LayoutInflater.from(mCtx);
        this.cons = cons;
    }

    public int getCount() {
        return cons.size();
    }

    public Object getItem(int position) {
        return cons.get(position);
    }

    /**
     * The row position doubles as the id, so ids of later rows shift whenever a delete removes an
     * earlier element.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Chat item = cons.get(position);
        // A fresh listener is built on each bind and captures this row's Chat, so a long press on
        // a recycled row always acts on the message it now shows.
        MsgOnLongClickListener listener = new MsgOnLongClickListener(item);
        NotReadHolder holder = null;
        // Only a new row inflates the layout and looks up its views; a recycled row takes its
        // holder back from the tag, which this first branch sets.
        if (convertView == null) {
            holder = new NotReadHolder();
            convertView = inflater.inflate(R.layout.item_nfls_msg, null);
            holder.itemMsg = (LinearLayout) convertView
                    .findViewById(R.id.item_msg);
            holder.sampleTime = (TextView) convertView
                    .findViewById(R.id.sample_time);
            holder.msgContent = (ItemDialogMixLayout) convertView
                    .findViewById(R.id.main_content);
            holder.fromName = (TextView) convertView.findViewById(R.id.from_name);
            holder.minuteTime = (TextView) convertView.findViewById(R.id.minute_time);
            convertView.setTag(holder);
        } else {
            holder = (NotReadHolder) convertView.getTag();
        }

        // The date label and the minute label are two formats of the same timestamp.
        holder.sampleTime.setText(DateUtil.getDateSimpleStr(item.getTimeStamp()));
        holder.msgContent.setMixText(item.getChatMix());
        holder.fromName.setText(item.getChatterName());
        holder.minuteTime.setText(DateUtil.getDateMinuteStr(item.getTimeStamp()));
        holder.itemMsg.setOnLongClickListener(listener);

        // The click listener is replaced on every bind, so it always reads the link of the Chat
        // now bound.
        holder.itemMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The link is skipped when null or empty, and the literal text "null" is treated
                // the same as a missing link.
                if (item.getImLinkUrl() != null
                        && !item.getImLinkUrl().equals("")
                        && !item.getImLinkUrl().equals("null")) {
                    User currentUser = SeuMobileUtil.getCurrentUser();
                    // With no current user, the recipient id and uxid are sent as empty values
                    // instead of failing, and recvBoxId is always empty. For example, item 42 and
                    // user 7 with uxid ux9 give
                    // iportal.im.imid=42&iportal.im.recvUid=7&iportal.im.recvUxid=ux9&iportal.im.recvBoxId=&ucp_sendMsgId=
                    // followed by the attribute value.
                    String params = "iportal.im.imid=" + item.getId() + "&iportal.im.recvUid=" + (currentUser == null ? "" : currentUser.getId()) + "&iportal.im.recvUxid=" + (currentUser == null ? "" : currentUser.getUxid()) + "&iportal.im.recvBoxId=&ucp_sendMsgId=" + item.getImAttrbutes("ucp_sendMsgId");
                    String linkUrl = item.getImLinkUrl();

                    if (linkUrl.indexOf("?") != -1) {
                        linkUrl = linkUrl + "&" + params;
                    } else {
                        linkUrl = linkUrl + "?" + params;
                    }

                    Intent intent = new Intent(mCtx, HtmlAppActivity.class);
                    intent.putExtra("appUrl", linkUrl);
                    mCtx.startActivity(intent);
                }
            }
        });


        return convertView;
    }

    /*
    * 从网络上删除消息记录
    * */
    private void deleteMsgFromNet(final Chat item) {
        String messageId = item.getId(); //当前行的消息id
        RequestParams params = new RequestParams();
        params.put("ownerId", item.getMyId());
        params.put("messageId", messageId);
        // Posts ownerId and messageId to the delete URL; the local list changes only after the
        // server answers with result "1".
        SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                // A null body is ignored. Any result other than "1" logs the server's reason and
                // leaves the row shown, and a missing key ends in the JSONException log.
                if (response != null) {//解析json数据
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            // List.remove(Object) drops the first element equal to item, then
                            // notifyDataSetChanged makes the view redraw from the shortened list.
                            cons.remove(item);
                            notifyDataSetChanged();
                        } else {
                            SeuLogUtil.error(toString(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(toString(), "解析json数据失败", e);
                    }
                }
                // The base handler's onSuccess runs after the local handling, whatever the result
                // value was.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Long-press handler bound to one Chat; the entries of its options dialog depend on that
     * Chat's delivery status.
     */
    class MsgOnLongClickListener implements View.OnLongClickListener {
        private Chat item;

        public MsgOnLongClickListener(Chat item) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
            builder.setTitle("操作");
            String[] items = null;
            // Only delivery status 2 adds the third, forward entry, so which == 2 below can arrive
            // only for such messages.
            if (item.getDeliverStatus() == 2) {
                items = new String[]{"复制消息内容", "删除消息", "转发"};
            } else {
                items = new String[]{"复制消息内容", "删除消息"};
            }
            // Entry 0 starts preselected. Picking an entry acts at once, and the handler then
            // dismisses the dialog, except after the early return for type 20 forwarding.
            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {//复制消息
                        ClipboardManager clipboard = (ClipboardManager) mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Content types 1, 10, 4, 11, 12, 16, 20, 13 and 14 each show a toast
                        // saying that kind can't be copied, and they set the clipboard to empty
                        // text, which overwrites whatever it held.
                        if (item.getContentType() == 1 || item.getContentType() == 10) {//不能复制图片
                            Toast.makeText(mCtx, "图片不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clipboard.setText("");
                        } else if (item.getContentType() == 4 || item.getContentType() == 11) {
                            Toast.makeText(mCtx, "语音不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clipboard.setText("");
                        } else if (item.getContentType() == 12) {
                            Toast.makeText(mCtx, "文件不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clipboard.setText("");
                        } else if (item.getContentType() == 16) {
                            Toast.makeText(mCtx, "新闻不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clipboard.setText("");
                        } else if (item.getContentType() == 20) {
                            Toast.makeText(mCtx, "不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clipboard.setText("");
                        } else if (item.getContentType() == 13) {
                            Toast.makeText(mCtx, "位置不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clipboard.setText("");
                        } else if (item.getContentType() == 14) {
                            Toast.makeText(mCtx, "链接不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clipboard.setText("");
                        } else {//复制文本
                            // Other types copy the content with each <at ... uid ... uxid ... name
                            // .../> mention tag replaced by a space; the lazy .*? stops each match
                            // at the nearest following "/>", so text between two tags is kept.
                            clipboard.setText(item.getContent().replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " "));
                        }
                    } else if (which == 1) {
                        // Statuses 1, 3, 6 and 7 leave the message untouched; status 2 and every
                        // other status go to the server delete, which is the only path that
                        // removes the row.
                        if (item.getDeliverStatus() == 3 || item.getDeliverStatus() == 1) {//不从网络上删除

                        } else if (item.getDeliverStatus() == 2) {//从网络上删除消息记录
                            deleteMsgFromNet(item);
                        } else if (item.getDeliverStatus() == 6 || item.getDeliverStatus() == 7) {//不从网络上删除

                        } else {//从网络上删除消息记录
                            deleteMsgFromNet(item);
                        }
                    } else if (which == 2) {//转发消息
                        // Type 20 is refused with a toast and returns before dismiss, so the
                        // dialog stays open.
                        if (item.getContentType() == 20) {
                            Toast.makeText(mCtx, "不能转发", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The copy is built from content and type, then its resource ids are
                        // rewritten to point back at the source message.
                        Chat chat = ChatOperationUtil.refChat(mCtx, item.getContent(), item.getContentType());
                        String imagePath = ChatOperationUtil.getResId(item);
                        String thumbImagePath = ChatOperationUtil.getThumbResId(item);
                        // Ids without the prefix become ref:<message id>:<path>, e.g. message 42
                        // with path a.jpg gives ref:42:a.jpg; ids already starting with "ref" are
                        // kept, so forwarding a forward doesn't nest prefixes.
                        if (imagePath.length() > 0 && !imagePath.startsWith("ref")) {
                            imagePath = "ref" + ":" + item.getId() + ":" + imagePath;
                            ChatOperationUtil.setResId(chat, imagePath);
                        }
                        if (thumbImagePath != null && thumbImagePath.length() > 0 && !thumbImagePath.startsWith("ref")) {
                            thumbImagePath = "ref" + ":" + item.getId() + ":" + thumbImagePath;
                            ChatOperationUtil.setThumbResId(chat, thumbImagePath);
                        }
                        // The copy takes delivery status 2 when the source has it, otherwise 1.
                        if (item.getDeliverStatus() == 2) {
                            chat.setDeliverStatus(2);
                        } else {
                            chat.setDeliverStatus(1);
                        }
                        Intent intent = new Intent(mCtx, DialogRefSelectConvActivity.class);
                        // The Chat travels as an intent extra, so it must be Serializable or
                        // Parcelable for putExtra to accept it.
                        intent.putExtra("refChat", chat);
                        mCtx.startActivity(intent);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            return true;
        }
    }

    /**
     * Caches the row's child views in the convertView tag so that rebinding skips findViewById.
     */
    class NotReadHolder {
        LinearLayout itemMsg;
        TextView sampleTime;
        public ItemDialogMixLayout msgContent;
        TextView fromName;
        TextView minuteTime;
    }


}
