/*
 * Lists a person's detail rows, each showing a name and content from a ContactSomeOneItem, and
 * gives each row a click behaviour by type. Editable rows only show an arrow. Non-empty contact
 * rows ("联系方式") show the number through SeuUtil.getMobileStyle and open CallMsgPopupWindow on
 * click. Non-empty email rows ("邮箱") open a mail chooser. Every other row hides the arrow and gets
 * a listener that does nothing. Views are reused through a ViewHolder kept in the view's tag.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.CallMsgPopupWindow;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class UsreDetailAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<ContactSomeOneItem> list;
	private Context ctx;

	public UsreDetailAdapter(Context ctx, ArrayList<ContactSomeOneItem> list) {
		super();
		this.ctx = ctx;
		this.list = list;
		inflater = LayoutInflater.from(this.ctx);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactSomeOneItem item = (ContactSomeOneItem) getItem(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_my_userdetail_phone, null);
			holder = new ViewHolder();
			holder.contentView = (TextView) convertView.findViewById(R.id.phone_content_text);
			holder.nameView = (TextView) convertView.findViewById(R.id.phone_name_text);
			holder.iconView = (ImageView) convertView.findViewById(R.id.phone_edit_icon_img);
			holder.arrowView = (ImageView) convertView.findViewById(R.id.cotact_arrow);
			holder.shareView = (TextView) convertView.findViewById(R.id.phone_share_text);
			// Outside TargetType 901 the name column gets a fixed width. The cast applies to the
			// sum before multiplying by four, so a 42.0 px text size gives (42 + 1) * 4 = 172 px.
			// This runs only when a row view is inflated.
			if (Urls.TargetType != 901) {
				holder.nameView
						.setLayoutParams(new LinearLayout.LayoutParams((int) (holder.nameView
								.getTextSize() + 1) * 4, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Content is first set raw and then replaced by the formatted form for non-empty contact
		// rows, so a recycled view never keeps the previous row's text.
		holder.contentView.setText(item.getContent());
		holder.nameView.setText(item.getName());
		if (item.getType().equals("联系方式") && item.getContent() != null
				&& !"".equals(item.getContent())) {
			String contentString = item.getContent();
			String sub = SeuUtil.getMobileStyle(contentString);
			holder.contentView.setText(sub);
		}

		// Editable rows only show the arrow; any listener left on a recycled view is cleared so
		// the row behaves like a freshly inflated one.
		if (item.isCanEdit()) {
			holder.arrowView.setVisibility(View.VISIBLE);
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		} else if (item.getType().equals("联系方式") && item.getContent() != null
				&& !"".equals(item.getContent())) {
			holder.arrowView.setVisibility(View.VISIBLE);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String phoneNum = item.getContent();
					Intent intent = new Intent(ctx, CallMsgPopupWindow.class);
					// On tablets the click does nothing.
					if (SeuUtil.isTablet(ctx)) {
						return;
					} else {
						if (phoneNum != null && !"".equals(phoneNum.trim())) {
							String name = item.getName();
							// Numbers may be joined by an ASCII comma, a vertical bar or a
							// full-width comma; "111,222" splits into two parts and sets
							// isManyNumber to true.
							String[] phoneNumStr = Pattern
									.compile("(\\,)|(\\|)|(\\，)")
									.split(phoneNum);
							intent.putExtra("isManyNumber", phoneNumStr.length > 1);
							// 如果是额外的联系方式
							boolean isMobile = item.isExtra() ? (name != null && name
									.equals("手机")) : "mobilePhone".equalsIgnoreCase(item.getId());
							// Mobile numbers get type callMsg and all others get call. Both pass
							// the whole trimmed string, not just its first part.
							if (isMobile) {
								intent.putExtra("type", "callMsg");
								intent.putExtra("phoneNum", phoneNum.trim());
								ctx.startActivity(intent);
							} else {
								intent.putExtra("type", "call");
								intent.putExtra("phoneNum", phoneNum.trim());
								ctx.startActivity(intent);
							}
						}
					}

				}
			});
		} else if (item.getType().equals("邮箱") && item.getContent() != null
				&& !"".equals((item.getContent()))) {
			holder.arrowView.setVisibility(View.VISIBLE);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The mail client is resolved first; when none is found, a toast appears
					// instead of the chooser.
					Uri uri = Uri.parse("mailto:" + item.getContent().trim());
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.addCategory(Intent.CATEGORY_BROWSABLE);
					it.setComponent(null);
					it.setSelector(null);
					ComponentName info = it.resolveActivity(ctx.getPackageManager());
					if (info != null) {
						ctx.startActivity(Intent.createChooser(it, "Choose Email Client"));
					} else {
						ToastUtil.show("请先安装邮件客户端");
					}
				}
			});
		} else {
			holder.arrowView.setVisibility(View.INVISIBLE);
			// The no-op listener still makes the row clickable and replaces any listener left from
			// a recycled row.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		}
		return convertView;
	}

	private class ViewHolder {

		TextView contentView, nameView, shareView;
		ImageView iconView, arrowView;

	}

}
