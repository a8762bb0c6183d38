package com.minonix.iportal.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 在首页或末页继续滑动时把触摸事件交还给父view的ViewPager
 */

public class NewsViewPager extends ViewPager{
 
	private float firstPos;
	private float secondPos;
	private int currentIndex;
 
	public NewsViewPager(Context context) {
		super(context);
	}
 
	public NewsViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()){
		// 如果是按下动作
		case MotionEvent.ACTION_DOWN:
			// 记录位置
			firstPos = ev.getX();
			currentIndex = this.getCurrentItem();
			// 让父view不拦截消息
			this.getParent().requestDisallowInterceptTouchEvent(true);
			break;
		// 如果是抬起动作
		case MotionEvent.ACTION_UP:
			this.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		// 如果移动的动作
		case MotionEvent.ACTION_MOVE:
			secondPos = ev.getX();
			// 向右滑动
			if(secondPos - firstPos > 0){
				// 当前已经是第一页了，本view不需要，下一个view需要。
				if(currentIndex == 0){
					this.getParent().requestDisallowInterceptTouchEvent(false);
				}
				// 向左滑动
			}else if(secondPos - firstPos < 0){
				// 如果此时view到最右边啦，即已经是最后啦。
				if(currentIndex + 1 == this.getAdapter().getCount()){
					this.getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			// Direction is taken from the last move, not the down point, so a reversal takes
			// effect at once.
			firstPos = secondPos;
			break;
		case MotionEvent.ACTION_CANCEL:
			this.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
 
}
