/*
 * Builds the row of quick-function buttons; each RightFunction supplies an icon URL and a key,
 * returned by getRight, that picks the label and click target. The recognised keys open the QR
 * scanner, the settings screen, the contact list or the feedback screen. The contact list and
 * feedback screen need a logged-in user from SeuMobileUtil and otherwise start the login dialog
 * instead. Icons load through the shared Universal Image Loader, with a placeholder while loading
 * and on failure.
 */
package com.minonix.iportal.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.index.RightFunction;
import com.minonix.iportal.my.SettingActivity;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.zxing.client.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.List;

public class IndexFunctionAdapter extends BaseAdapter {

	/**
	 * Replaced by the constructor's list, which the adapter then reads directly, so changes to
	 * that list need notifyDataSetChanged.
	 */
	private List<RightFunction> list = new ArrayList<>();
	private LayoutInflater inflater;
	private Context mCtx;

	private DisplayImageOptions options;

	public IndexFunctionAdapter(SudyActivity mCtx, List<RightFunction> TaskInfos) {
		this.mCtx = mCtx;
		this.list = TaskInfos;

		inflater = LayoutInflater.from(mCtx);
		
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg).showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		RightFunction rightFunction;
		rightFunction = list.get(position);

		FunctionHolder holder;

		if (view == null) {
			holder = new FunctionHolder();
			view = inflater.inflate(R.layout.item_index_function, null);
			holder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);
			holder.rightContent = (TextView) view.findViewById(R.id.right_text);
			holder.linearLayout = (LinearLayout) view.findViewById(R.id.scan);
			view.setTag(holder);
		} else {
			holder = (FunctionHolder) view.getTag();
		}

        // Non-empty icon URLs are loaded. Null or empty ones still go through the loader with an
        // empty URI, so a recycled view's earlier request for another row is replaced rather than
        // left running.
        String str = rightFunction.getRightIcon();
        if (str!=null && str.length()!=0) {
            ImageLoader.getInstance().displayImage(rightFunction.getRightIcon(), holder.rightIcon, options, null);
        }else {
            ImageLoader.getInstance().displayImage("", holder.rightIcon, options, null);
		}
        // getRight must be non-null, since equals is called on it. Each matching branch sets the
        // label and a fresh click listener on the scan layout, so a recycled view picks up the
        // action of its current row.
        if (rightFunction.getRight().equals("ScanVC")) {
            holder.rightContent.setText("扫一扫");
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
                    mCtx.startActivity(intent);
                }
            });
        } else if (rightFunction.getRight().equals("SetVC")) {
            holder.rightContent.setText("设置");
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mCtx, SettingActivity.class);
                    mCtx.startActivity(intent);
                }
            });
        } else if (rightFunction.getRight().equals("contact")) {
            holder.rightContent.setText("通讯录");
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// Checked at click time rather than at bind time, so a user who logs in after
					// the list is shown gets the contact list on the next tap.
					if (SeuMobileUtil.getCurrentUser()!=null) {
						Intent intent = new Intent(mCtx, ContactActivity.class);
						mCtx.startActivity(intent);
					}else{
						// Casts back the SudyActivity given to the constructor, since the login
						// helper takes an Activity.
						SeuMobileUtil.startLoginActivityForResultToDialog((Activity) mCtx);
					}
                }
            });
        } else if (rightFunction.getRight().equals("suggestion")) {
            holder.rightContent.setText("意见反馈");
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					if (SeuMobileUtil.getCurrentUser()!=null) {
						Intent intent = new Intent(mCtx, UserFeedBackActivity.class);
						mCtx.startActivity(intent);
					}else{
						SeuMobileUtil.startLoginActivityForResultToDialog((Activity) mCtx);
					}
                }
            });
        }else if (rightFunction.getRight().equals("main")) {
            // The "main" key gets the scanner button only when Urls.TargetType equals 330; for any
            // other value nothing is bound.
            if (Urls.TargetType == 330){
                holder.rightContent.setText("扫一扫");
                holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
                        mCtx.startActivity(intent);
                    }
                });
            }
        }

		return view;
	}

	/**
	 * Cached in each inflated view's tag so findViewById runs only once per view.
	 */
	class FunctionHolder {
		ImageView rightIcon;
		TextView rightContent;
		LinearLayout linearLayout;
	}
}
