/*
 * Binds a mixed list of ContactItem rows to a ListView, inflating one layout for department rows
 * and another for person rows and caching their views in Holder. Person rows behave by
 * ContactActivity.fromType: when it is 0 a message icon may open DialogPersonActivity, otherwise
 * an add button or an "added" label is chosen by matching the row's id against idsNames, a JSON
 * array string of objects with an "id" field. Tapping add calls addGeneralContactToNet, whose
 * success response replaces idsNames and calls notifyDataSetChanged, so getView runs again and the
 * row switches to the added label. Static Urls flags can hide the message icon in every mode.
 */
package com.minonix.iportal.app.contact;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.view.SkinCornerTextView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends BaseAdapter {
    private Context ctx;

    private List<ContactItem> _list;

    private LayoutInflater mInflater;

    /**
     * JSON array text of already-added contacts, parsed again in getView for every person row;
     * null or empty means none are added, so every other person shows the add button.
     */
    private String idsNames;

    //当前登录用户id
    private long myId = 0;

    /**
     * ids may be null; userId identifies the logged-in user, whose row gets no message action, and
     * is sent as the sender when a dialog is opened.
     */
    public ContactAdapter(Context ctx, List<ContactItem> _list, String ids, long userId) {
        super();
        this.ctx = ctx;
        this._list = _list;
        this.mInflater = LayoutInflater.from(ctx);
        this.idsNames = ids;
        this.myId = userId;
    }

    @Override
    public int getCount() {

        return _list.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Returns 1 for department rows and 0 for person rows; with getViewTypeCount returning 2,
        // the ListView only passes back a convertView of the same kind, so the getTag cast and the
        // views it holds match the layout being bound.
        return _list.get(position).isDept() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {

        return _list.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactItem item = (ContactItem) getItem(position);
        boolean isDept = item.isDept();
        if (!isDept) {//人员列表
            Holder holder;
            // A recycled row already carries its Holder from the setTag at the end of this branch,
            // so only a fresh inflation needs the findViewById lookups.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                holder = new Holder();
                convertView = mInflater.inflate(R.layout.item_app_user_conncat, parent, false);
                holder.headView = (CircleImageView) convertView.findViewById(R.id.img_user_conncat);
                holder.titleView = (TextView) convertView.findViewById(R.id.txt_user_conncat);
                holder.addView = (SkinCornerTextView) convertView.findViewById(R.id.txt_user_conncat_add);
                holder.addedView = (TextView) convertView.findViewById(R.id.txt_user_conncat_added);
                holder.msgView = (ImageView) convertView.findViewById(R.id.item_contact_msg);
            }

            if (item != null)
                ShowHeadUtil.getInstance(ctx).showContactListHead(item.convert2User(), holder.headView);

            holder.titleView.setText(item.getName());
            if (Urls.TargetType==316)
            {
                holder.titleView.setTextSize(15);
            }
            
            // In this mode the add and added views are always hidden and only the message icon is
            // considered.
            if (ContactActivity.fromType == 0) { //来自通讯录
                holder.addView.setVisibility(View.GONE);
                holder.addedView.setVisibility(View.GONE);

                if(Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg == 1)//配置为1情况下显示发消息功能
                {
                    holder.msgView.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.msgView.setVisibility(View.GONE);
                }

                // The logged-in user's own row is set INVISIBLE, which keeps its space in the
                // layout, and gets no listener; every other row gets a new listener on each bind,
                // so a recycled view never opens a dialog for the item it showed before.
                if (myId == item.getId()) {
                    holder.msgView.setVisibility(View.INVISIBLE);
                } else {
                    if(Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg == 1)//配置为1情况下显示发消息功能
                    {
                        holder.msgView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.msgView.setVisibility(View.GONE);
                    }

                    holder.msgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sender and target are both wrapped as Address with kind "u" and the
                            // numeric id as text; the target's display name goes along as
                            // targetName.
                            Intent intent = new Intent(ctx, DialogPersonActivity.class);
                            intent.putExtra("userId", new Address("u", myId + "").toString());
                            intent.putExtra("targetId", new Address("u", item.getId() + "").toString());
                            intent.putExtra("targetName", item.getName());
                            ctx.startActivity(intent);
                        }
                    });
                }
            } else {//来自普通联系人列表
                holder.msgView.setVisibility(View.GONE);

                int isAdd = 0;
                // No added contacts are known, so the add button is shown without any parsing.
                if (idsNames == null || idsNames.length() == 0) {//常用联系人列表为空
                    isAdd = 0;//不是好友
                    holder.addView.setVisibility(View.VISIBLE);
                    holder.addView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addGeneralContactToNet(item);
                        }
                    });
                    holder.addedView.setVisibility(View.GONE);
                } else {//查找列表中是否有该userId
                    // Linear scan of the array: for idsNames [{"id":" 42 "}] and item id 42, the
                    // value trims to "42", parses to 42, isAdd becomes 1 and the scan stops. A
                    // JSONException, such as malformed text or an entry without "id", is logged
                    // and leaves isAdd at 0, so the row shows the add button.
                    try {
                        JSONArray jsArray = new JSONArray(idsNames);
                        for (int i = 0; i < jsArray.length(); i++) {
                            JSONObject jsObject = jsArray.getJSONObject(i);
                            if (jsObject.get("id") != null) {
                                if (Long.parseLong(jsObject.get("id").toString().trim()) == item.getId()) {
                                    isAdd = 1;
                                    break;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }

                    if (isAdd != 0) {//是该普通联系人列表中的好友
                        holder.addView.setVisibility(View.GONE);
                        holder.addedView.setVisibility(View.VISIBLE);
                    } else {
                        holder.addView.setVisibility(View.VISIBLE);
                        holder.addedView.setVisibility(View.GONE);
                        holder.addView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                addGeneralContactToNet(item);
                            }
                        });
                    }
                }

                // Checked after the branches above, so the current user's own row never shows add
                // or added, whatever idsNames holds; the id here comes from SeuMobileUtil rather
                // than myId.
                if (SeuMobileUtil.getCurrentUserId() == item.getId()) {
                    holder.addView.setVisibility(View.GONE);
                    holder.addedView.setVisibility(View.GONE);
                }
            }
            // These two flags are checked last and override every earlier visibility choice for
            // the message icon, in both modes.
            if (Urls.IndexBarType == 0)
                {
                holder.msgView.setVisibility(View.GONE);
                }
            if(Urls.NeedMsg == 0)
              {
                holder.msgView.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        } else {//部门列表
            // Department rows use the same Holder type but fill only titleView.
            Holder holder;
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                holder = new Holder();
                convertView = mInflater.inflate(R.layout.item_app_department_conncat, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.txt_dept_conncat);
            }
            holder.titleView.setText(item.getName());
            if (Urls.TargetType==316)
            {
                // Unlike person rows, which pass 15 directly, the department size first goes
                // through UICommonUtil's sp2px and px2dp conversions.
                holder.titleView.setTextSize(UICommonUtil.px2dp(ctx, UICommonUtil.sp2px(ctx, 15)));
            }
            convertView.setTag(holder);
        }


        return convertView;
    }

    public String getIds() {
        return idsNames;
    }

    /**
     * Replacing ids does not redraw the list; a caller must follow with notifyDataSetChanged, as
     * the success handler below does.
     */
    public void setIds(String ids) {
        this.idsNames = ids;
    }

    /**
     * 添加普通联系人到网上
     */
    private void addGeneralContactToNet(final ContactItem item) {
        // Posts act=add and the item's user id to FavoriteContacts_URL with login required; the
        // response's "data" array is the full updated list that becomes the new idsNames.
        RequestParams params = new RequestParams();
        params.put("act", "add");
        params.put("userId", item.getId());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // Only result "1" counts as success: the array is saved under
                        // "general_contact" before it replaces idsNames, then the list is redrawn
                        // and a toast is shown.
                        if (response.getString("result").equals("1")) {
                            JSONArray jsArr = response.getJSONArray("data");
                            //封装到本地
                            PreferenceUtil.getInstance(ctx).savePersistUser("general_contact",
                                                                            jsArr.toString());
                            setIds(jsArr.toString());
                            notifyDataSetChanged();
                            ToastUtil.show("添加成功");
                        } else {
                            //添加失败
                            String reason = response.getString("reason");
                            SeuLogUtil.error(this.toString(), reason);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failure also redraws the list, but idsNames is untouched, so rows look as
                // before.
                notifyDataSetChanged();//刷新列表
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }


        });
    }

}
