/*
 * Shows one detail row per ContactSomeOneItem with its name and content, and sets each row's tap
 * action by its type. Rows typed "邮箱" with content open a mail chooser; rows typed "联系方式" with
 * content show a number formatted by SeuUtil.getMobileStyle and open CallMsgPopupWindow on tap;
 * every other row gets a listener that does nothing.
 */
package com.minonix.iportal.app.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;
import java.util.regex.Pattern;

public class ContactSomeOneAdapter extends BaseAdapter {

    private Context         ctx;

    private LayoutInflater  inflater;

    private List<ContactSomeOneItem> list;

    public ContactSomeOneAdapter(Context ctx, List<ContactSomeOneItem> list) {
        super();
        this.ctx = ctx;
        this.list = list;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactSomeOneItem item = (ContactSomeOneItem) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_someone, null);
            holder = new ViewHolder();
            holder.contactlayout  = (LinearLayout) convertView.findViewById(R.id.contactdetail_layout);
            holder.contactName    = (TextView) convertView.findViewById(R.id.contact_name);
            holder.contactContent = (TextView) convertView.findViewById(R.id.contact_content);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.contactName.setText(item.getName());
        holder.contactContent.setText(item.getContent());
        // A non-empty "联系方式" row takes the phone path below; every other row lands here.
        if (!item.getType().equals("联系方式")||item.getContent()==null||"".equals(item.getContent())) {
        	if(item.getType().equals("邮箱")&&item.getContent()!=null&&!"".equals(item.getContent())){
        		holder.contactlayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse("mailto:"+item.getContent().trim());
						Intent it = new Intent(Intent.ACTION_SENDTO,uri);
						// When no installed app handles mailto, a toast is shown instead of
						// starting the chooser.
						if (it.resolveActivity(ctx.getPackageManager()) != null) {
						    ctx.startActivity(Intent.createChooser(it, "Choose Email Client"));
						} else {
						    ToastUtil.show("请先安装邮件客户端");
						}
					}
				});
        	}else{
        		// The empty listener replaces any email or phone listener left on a recycled row.
        		holder.contactlayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
        	}
        }
        else
        {
        	// The formatted text, which depends on ContactUserDetailActivity.identity, replaces
        	// the raw content set above, while the tap handler still uses the raw content.
        	String mobile=SeuUtil.getMobileStyle(item.getContent(),ContactUserDetailActivity.identity,ctx);
        	holder.contactContent.setText(mobile);
        	
        	holder.contactlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap does nothing when online and isNanwaiParent holds for the identity,
					// when offline and Urls.NanWaiTeacher is 1, or on a tablet.
					Boolean isnetAvailable=NetWorkHelper.isNetworkAvailable(ctx);

					if (isnetAvailable) {
						if (SeuMobileUtil.isNanwaiParent(ContactUserDetailActivity.identity)){
							return;
						}
					}else{
						if (Urls.NanWaiTeacher == 1) {
							return;
						}
					}
					String phone=item.getContent();
					Intent intent = new Intent(ctx, CallMsgPopupWindow.class);								
						if(SeuUtil.isTablet(ctx))
							return;							
						if(phone!=null && !"".equals(phone.trim())){
								// Splits on ASCII comma, pipe or full-width comma; "123,456|789"
								// yields three parts, so isManyNumber is true.
								String splitNumbers[]=Pattern.compile("(\\,)|(\\|)|(\\，)").split(phone);
							if(splitNumbers.length>1)
								intent.putExtra("isManyNumber", true);
							else
								intent.putExtra("isManyNumber", false);
							String name=item.getName();
							// Extra rows count as mobile when named "手机", other rows when their id
							// equals mobilePhone ignoring case; mobile numbers are sent with type
							// callMsg, others with call, and the whole trimmed string goes as
							// phoneNum.
							boolean isMobile=item.isExtra()?(name != null && name.equals("手机")):"mobilePhone"
									.equalsIgnoreCase(item.getId());
							if(isMobile){
								intent.putExtra("type", "callMsg");
								intent.putExtra("phoneNum", phone.trim());
								ctx.startActivity(intent);
							}
							else
							{
							intent.putExtra("type", "call");
							intent.putExtra("phoneNum", phone.trim());
							ctx.startActivity(intent);
							}
							
					}}
			});
        }

        convertView.setTag(holder);

        return convertView;
    }

    private class ViewHolder {
        LinearLayout  contactlayout;
        TextView      contactName;
        TextView      contactContent;
    }
}
