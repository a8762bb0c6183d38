package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.MsgUtil;
import com.minonix.iportal.util.SeuMobileUtil;

@SuppressLint("ClickableViewAccessibility")
public class MsgHorizontalScrollView extends HorizontalScrollView{
	private float secondX;//松手时的横向滚动距离
	/**
	 * Static, so it is measured once and shared by every instance; it is half the width of the
	 * back panel.
	 */
	public static int halfX2;
	private MsgSwipState state = MsgSwipState.FRONT;
	private View front,back;//front解析到xml中的id，用于设置其显示宽度
	private TextView deleteView,retainView;
	private android.view.View.OnClickListener backListener;
	
	private boolean canOperate = true;
	
	public MsgHorizontalScrollView(Context context) {  
        super(context);  
        init();
    }  
	public MsgHorizontalScrollView(Context context, AttributeSet attrs) {  
        super(context, attrs);
        init();
    } 
	public MsgHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
        init();
    } 
	
	
	public void init(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View view=inflater.inflate(R.layout.horizontal_scrollview_msg, this,true);
        setHorizontalScrollBarEnabled(false);//去掉滚动条  
      
        front = view.findViewById(R.id.front);//实例化  
        back = view.findViewById(R.id.back);
        // The front is made as wide as the screen so the back panel starts off-screen and appears
        // only by scrolling.
        front.getLayoutParams().width =SeuMobileUtil.getScreenWidth(getContext());
        
        
        deleteView = (TextView) view.findViewById(R.id.index_delete_button);
        retainView = (TextView) view.findViewById(R.id.index_delete_button_no);
        
        deleteView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v){
				if(backListener != null){
					backListener.onClick(v);
				}
				// The row leaves the open-view bookkeeping after the back listener has run.
				MsgUtil.removeView(MsgHorizontalScrollView.this);
			}
		});
        
	}
	

	public void setBackWidth(int width){
	}
	
	public void setCanOperate(boolean canOperate){
		this.canOperate = canOperate;
		if(this.canOperate){//如果可以操作的话
			deleteView.setVisibility(View.VISIBLE);
			retainView.setVisibility(View.GONE);
		}else{
			deleteView.setVisibility(View.GONE);
			retainView.setVisibility(View.GONE);
		}
		
		// Measured unspecified because the back panel may not be laid out yet; a zero width is
		// measured again on the next call.
		if(halfX2==0){
			int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			back.measure(w , h);
			halfX2 = back.getMeasuredWidth()/2;
		}
	}
	
	@Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(!canOperate){
			return false;
		}
		float currentX = ev.getX();
		boolean isBack = false;
		if(state==MsgSwipState.BACK ){
			// While open, a touch on the revealed back panel (the rightmost halfX2*2 pixels) still
			// reaches its buttons instead of being intercepted.
			if(currentX>front.getLayoutParams().width-halfX2*2){
				isBack = true;
			}
		}
        // Another row is open, so this down is taken here and closes that row instead of starting
        // a new swipe.
        if (MsgUtil.hasOpen(this) && ev.getAction() == MotionEvent.ACTION_DOWN && !isBack) {  
            return true;  
        }  
        return super.onInterceptTouchEvent(ev);  
    }  
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()){
		case MotionEvent.ACTION_DOWN :
			MsgUtil.recoverViews(this);
			break;
			
		case MotionEvent.ACTION_UP :
			// Any release while open closes the row, whatever the drag did.
			if(state == MsgSwipState.BACK){
				state = MsgSwipState.FRONT;
				MsgHorizontalScrollView.this.smoothScrollTo(0, this.getScrollY());
				return true;
			}
			
			secondX = this.getScrollX();
			int smoothX = secondX >=0&&secondX<=halfX2?0:0;
			if(canOperate){
				// Snaps to the nearer end, e.g. with halfX2 = 80 a release at scroll 50 closes and
				// at 90 opens to 160.
				if(secondX >=0&&secondX<=halfX2){
					smoothX = 0;
					state = MsgSwipState.FRONT;
				}else if(secondX>halfX2){
					smoothX = halfX2*2;
					state = MsgSwipState.BACK;
				}
			}else{
				state = MsgSwipState.FRONT;
			}
			this.smoothScrollTo(smoothX, this.getScrollY());
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 在控件内点击后调用，用来进行View的恢复
	 */
	public void coverClick(){
		state = MsgSwipState.FRONT;
		smoothScrollTo(0, getScrollY());
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * 获取状态
	 * @return
	 */
	public MsgSwipState getStatus(){
		return state;
	}
	
	/**
	 * 设置状态
	 * @param state
	 */
	public void setStatus(MsgSwipState state){
		this.state = state;
	}
	
	/**
	 * 设置后面删除等背景绑定监听事件
	 * @param listener
	 */
	public void setOnBackListener(OnClickListener listener){
		this.backListener = listener;
	}
	
	
	
	public enum MsgSwipState{
		FRONT,SWIPING,BACK
	}
	
	
}
