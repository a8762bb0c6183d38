package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.minonix.iportal.R;

/**
 * Header with radio-button navigation and one unread marker per tab.
 */
public class MsgHeaderView extends LinearLayout{
	private HeaderOnSelectedListerner listener;
	private ImageView dialogUnreadView,noticeUnreadView,filesUnreadView,otherUnreadView;
	
	public MsgHeaderView(Context context) {
		this(context, null);
	}
	
	public MsgHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View view=inflater.inflate(R.layout.msg_header_nav, this,true);
        
        dialogUnreadView = (ImageView) view.findViewById(R.id.msg_header_unread_dialog);
        noticeUnreadView = (ImageView) view.findViewById(R.id.msg_header_unread_notice);
        filesUnreadView = (ImageView) view.findViewById(R.id.msg_header_unread_files);
        otherUnreadView = (ImageView) view.findViewById(R.id.msg_header_unread_other);
        
        
        ((RadioGroup)view.findViewById(R.id.radioGroup_header)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The listener is optional; the tab text colours still update when it is null.
				if (listener != null) {
					listener.onNavSelected(checkedId);
				}
				
				// The checked button is drawn in the primary colour and every other RadioButton in
				// the white background colour; non-RadioButton children are skipped.
				for (int i = 0; i < group.getChildCount(); i++) {
						 View v = group.getChildAt(i);
						   if (v instanceof RadioButton) {
						    RadioButton rd = (RadioButton) v;
						   if(rd.getId() == checkedId){
							   rd.setTextColor(getResources().getColor(R.color.primaryColor));
						   }else{
							   rd.setTextColor(getResources().getColor(R.color.white_bg));
						   }
						  }
				}
			}
		});
	}



	public void setHeaderOnSelectedListerner(HeaderOnSelectedListerner listener){
		this.listener = listener;
	}
	
	public interface HeaderOnSelectedListerner{
		void onNavSelected(int checkId);
	}
	

	
	/**
	 * 设置会话的未读提示
	 * @param visible
	 */
	public void setDialogVisible(boolean visible){
		if(visible){
			dialogUnreadView.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the marker's space, so the header layout does not
			// shift.
			dialogUnreadView.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * 设置公告栏的未读提示
	 * @param visible
	 */
	public void setNoticeVisible(boolean visible){
		if(visible){
			noticeUnreadView.setVisibility(View.VISIBLE);
		}else{
			noticeUnreadView.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * 设置文件箱的未读提示
	 * @param visible
	 */
	public void setFilesVisible(boolean visible){
		if(visible){
			filesUnreadView.setVisibility(View.VISIBLE);
		}else{
			filesUnreadView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 设置订阅的未读提示
	 * @param visible
	 */
	public void setOtherVisible(boolean visible){
		if(visible){
			otherUnreadView.setVisibility(View.VISIBLE);
		}else{
			otherUnreadView.setVisibility(View.INVISIBLE);
		}
	}
	
	
	
}
