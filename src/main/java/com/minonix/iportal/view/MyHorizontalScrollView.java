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
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Util;

@SuppressLint("ClickableViewAccessibility")
public class MyHorizontalScrollView extends HorizontalScrollView{
	/**
	 * Horizontal scroll distance when the finger is lifted.
	 */
	private float secondX;//松手时的横向滚动距离
	/**
	 * Static, so it is measured once and shared by every instance; it is half the width of the
	 * back panel.
	 */
	public static int halfX;
	private SwipState state = SwipState.FRONT;//创建一个对象，这个东西用来处理前景滑动的状态，起始肯定是FRONT
	private View front,back;//front解析到xml中的id，用于设置其显示宽度
	private TextView deleteView,retainView;
	private android.view.View.OnClickListener backListener;
	
	private boolean canOperate = true;//是否可以操作，默认可以
	
	public MyHorizontalScrollView(Context context) {  
        super(context);  
        init();
    }  
	public MyHorizontalScrollView(Context context, AttributeSet attrs) {  
        super(context, attrs);
        init();
    } 
	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
        init();
    } 
	
	
	public void init(){
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View view=inflater.inflate(R.layout.horizontal_scrollview_swipe, this,true);//将布局文件初始化  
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
				Util.removeView(MyHorizontalScrollView.this);
			}
		});
        
	}
	

	public void setBackWidth(int width){
	}
	
	public void setCanOperate(boolean canOperate){
		this.canOperate = canOperate;//是否可以操作
		if(this.canOperate){//如果可以操作的话
			deleteView.setVisibility(View.VISIBLE);//更新界面的数据
			retainView.setVisibility(View.GONE);
		}else{
			deleteView.setVisibility(View.GONE);
			retainView.setVisibility(View.GONE);
		}
		
		// Measured unspecified because the back panel may not be laid out yet; a zero width is
		// measured again on the next call.
		if(halfX==0){//首次使用时测量背景的宽度
			int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);//先获取关于大小的情况
			int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);//
			back.measure(w , h);//对要处理的view进行测量
			halfX = back.getMeasuredWidth()/2;//背景宽度的一半
		}
	}
	
	@Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(!canOperate){//如果不可以操作的话
			return false;
		}
		float currentX = ev.getX();//获取当前X坐标
		boolean isBack = false;
		if(state==SwipState.BACK ){//如果之前是back
			// While open, a touch on the revealed back panel (the rightmost halfX*2 pixels) still
			// reaches its buttons instead of being intercepted.
			if(currentX>front.getLayoutParams().width-halfX*2){
				isBack = true;
			}
		}
        // Another row is open, so this down is taken here and closes that row instead of starting
        // a new swipe.
        if (Util.hasOpen(this) && ev.getAction() == MotionEvent.ACTION_DOWN && !isBack) {  
            return true;  
        }  
        return super.onInterceptTouchEvent(ev);  
    }  
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		//侦听用户触屏事件，并进行对应处理
		switch (ev.getAction()){
		case MotionEvent.ACTION_DOWN :
			Util.recoverViews(this);//在点下的时候把所有的都恢复
			break;
			
		case MotionEvent.ACTION_UP :
			if(state == SwipState.BACK){//如果现在处于被滑动出去的最边缘状态，这也是为什么要记录state的原因
				state = SwipState.FRONT;
				MyHorizontalScrollView.this.smoothScrollTo(0, this.getScrollY());//缩回已经滑出的部分
				return true;
			}
			
			secondX = this.getScrollX();//获取当前的横向滚动距离
			int smoothX = secondX >=0&&secondX<=halfX?0:0;
			if(canOperate){//如果可以操作
				// Snaps to the nearer end, e.g. with halfX = 80 a release at scroll 50 closes and
				// at 90 opens to 160.
				if(secondX >=0&&secondX<=halfX){//0到halfX区间，紧贴原始位置，不动
					smoothX = 0;
					state = SwipState.FRONT;
				}else if(secondX>halfX){//超过halfX归位到消除位置
					smoothX = halfX*2;
					state = SwipState.BACK;
				}
			}else{
				state = SwipState.FRONT;
			}
			this.smoothScrollTo(smoothX, this.getScrollY());//滑出
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 在控件内点击后调用，用来进行View的恢复
	 */
	public void coverClick(){
		state = SwipState.FRONT;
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
	public SwipState getStatus(){
		return state;
	}
	
	/**
	 * 设置状态
	 * @param state
	 */
	public void setStatus(SwipState state){
		this.state = state;
	}
	
	/**
	 * 设置后面删除等背景绑定监听事件
	 * @param listener
	 */
	public void setOnBackListener(OnClickListener listener){
		this.backListener = listener;
	}
	
	
	
	public enum SwipState{
		FRONT,SWIPING,BACK
	}
	
	
}
