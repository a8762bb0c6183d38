/*
 * Makes a scroll view whose first child is a LinearLayout headed by a RelativeLayout holding an
 * ImageView. Pulling down while the content sits at its top stretches that header, and lifting the
 * finger shrinks it back in steps through a Handler that keeps posting to itself. Scrolling fades
 * a separate title ViewGroup from transparent to opaque in the accent colour and reports each step
 * to a TitleChangeListener. The header's resting height is read once, on the first move, and is
 * shared by the touch, shrink and fade code.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.DeviceInfo;

public class ImgScrollView extends ScrollView{
	private ViewGroup viewGroup;
	/**
	 * True while the first child's top in the window equals the status bar height, meaning the
	 * content is scrolled to its top; only then does a downward drag stretch the header.
	 */
	boolean isTop = false;
	/**
	 * Latches after the first ACTION_MOVE, so imageHeight keeps the header height seen then even
	 * after the header is stretched.
	 */
	boolean hasGetHeight = false;
	/**
	 * Resting header height in pixels; zero until the first move, and while zero the fade keeps
	 * the title transparent and the shrink loop does nothing.
	 */
	float imageHeight = 0;
	/**
	 * Last finger y; ACTION_UP resets it to zero, which the move code treats as having no start
	 * point.
	 */
	float downY = 0;
	float moveY = 0;
	private Context context;
	CharSequence normal;
	private int changeColor;
	private TitleChangeListener listener;
	public ImgScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Each message 1 cuts the header by a sixth of imageHeight and posts another, until it
			// is back at imageHeight. With imageHeight 300 and the header at 450 it goes to 400,
			// 350, then 300, where moveHeight is 0 and the loop stops.
			if (msg.what == 1) {
				if (getChildAt(0) instanceof LinearLayout) {
					LinearLayout linear = ((LinearLayout)getChildAt(0));
					if (linear.getChildCount() > 0) {
						RelativeLayout rela = (RelativeLayout)linear.getChildAt(0);
						ViewGroup.LayoutParams params = rela.getLayoutParams();
						float height = params.height;
						int moveHeight = (int)(height - imageHeight);
						if (moveHeight > 0 && imageHeight > 0) {
							if (moveHeight - imageHeight/6 < 0) {
								params.height = (int)imageHeight;
							}else{
								params.height = (int)(height - imageHeight/6);
							}
							rela.setLayoutParams(params);
							//动画效果
							this.sendEmptyMessage(1);
						}
					}
				}
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * 设置滚动上面的图片
	 * @param resourceId
	 */
	public void setHeadImageResource(int resourceId){
		// Expects the same nesting as the touch code: LinearLayout, then RelativeLayout, then an
		// ImageView whose background gets the resource.
		if (getChildAt(0) instanceof LinearLayout) {
			LinearLayout linear = ((LinearLayout)getChildAt(0));
			if (linear.getChildCount() > 0) {
				RelativeLayout rela = (RelativeLayout)linear.getChildAt(0);
				if (rela.getChildCount() > 0) {
					ImageView iv = (ImageView)rela.getChildAt(0);
					iv.setBackgroundResource(resourceId);
				}
			}
		}
		invalidate();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
            downY = 0;
            mHandler.sendEmptyMessage(1);
            break;
		case MotionEvent.ACTION_MOVE:
			if (getChildAt(0) instanceof LinearLayout) {
				int[] position = new int[2];
				LinearLayout linear = ((LinearLayout)getChildAt(0));
				linear.getLocationInWindow(position);
				if (position[1] == DeviceInfo.statusHeight) {
					isTop = true;
				}else {
					isTop = false;
				}
				if (linear.getChildCount() > 0 && !hasGetHeight) {
					RelativeLayout rela = (RelativeLayout)linear.getChildAt(0);
					ViewGroup.LayoutParams params = rela.getLayoutParams();
					imageHeight = params.height;
					hasGetHeight = true;
				}
			}
			moveY = ev.getY();
            // Grows the header by half the finger travel since the last move, capped at 1.5 times
            // imageHeight: with imageHeight 300 a 40 pixel step adds 20, and the header never
            // passes 450. Because downY is reset after each move, each step adds only the new
            // distance.
            if (moveY > downY && isTop && downY != 0) {
            	if (getChildAt(0) instanceof LinearLayout) {
            		LinearLayout linear = ((LinearLayout)getChildAt(0));
            		if (linear.getChildCount() > 0) {
            			RelativeLayout rela = (RelativeLayout)linear.getChildAt(0);
            			ViewGroup.LayoutParams params = rela.getLayoutParams();
            			//最大高度为图片高度的1.5倍
            			if (params.height < imageHeight*1.5) {
            				params.height += ((moveY - downY)/2);
            				if (params.height > imageHeight*1.5) {
            					params.height = (int)(imageHeight*1.5);
            				}
            				rela.setLayoutParams(params);
            			}
            		}
            	}
            }
            downY = moveY;
			break;
		}
		return super.onTouchEvent(ev);
	}
	
	public interface TitleChangeListener{
		void onTitleChange(boolean isChange);
		
		void onScrollChanged(int y, float imageHeight);
	}
	
	@SuppressLint("ResourceType")
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Reads the accent colour resource as text in the form #AARRGGBB; substring(3) keeps
		// RRGGBB, so s1 is its transparent and s2 its opaque form.
		normal = getResources().getText(
				R.color.colorAccent);
		String c = normal.toString();
		String s1 = "00"+c.substring(3);
		String s2 = "ff"+c.substring(3);
		if (viewGroup == null) {
			return;
		}
		if (imageHeight != 0) {
			// top is 50dp in pixels. With imageHeight 400 and top 150 the title is transparent
			// below scroll 50, opaque above 250, and at t 150 rate is (150+150-200)/200 = 0.5,
			// giving alpha 127, hex 7f.
			int top = UICommonUtil.dp2px(getContext(), 50);
			if (t < imageHeight/2 - top) {
				viewGroup.setBackgroundColor(Color.parseColor("#"+s1));
				listener.onTitleChange(false);
			}else if (t-imageHeight+top > 0) {
				viewGroup.setBackgroundColor(Color.parseColor("#"+s2));
				listener.onTitleChange(true);
			}else {
				double rate = ((top+t-imageHeight/2)/(imageHeight/2));
				String b1 = s1.substring(0, 2);
				String b2 = s2.substring(0, 2);
				int d = (int)(Integer.parseInt(b1, 16)+(Integer.parseInt(b2, 16)-Integer.parseInt(b1, 16)) * rate);
				String b = Integer.toHexString(d);
				// toHexString gives one digit below 16, so a zero is prefixed to keep two alpha
				// digits.
				if (b.length() == 1) {
					b = "0"+b;
				}
				viewGroup.setBackgroundColor(Color.parseColor("#"+(b+s2.substring(2))));
				listener.onTitleChange(false);
			}
			listener.onScrollChanged(t, imageHeight);
		}else {
			viewGroup.setBackgroundColor(Color.parseColor("#"+s1));
		}
	}
	
	public void setViewGroup(ViewGroup group){
		this.viewGroup = group;
	}
	public TitleChangeListener getTitleChangeListener() {
		return listener;
	}
	public void setTitleChangeListener(TitleChangeListener listener) {
		this.listener = listener;
	}
	public void setChangeColor(int changeColor) {
		this.changeColor = changeColor;
		invalidate();
	}
	public void getChangeColor(int colorId) {
		this.changeColor = getResources().getColor(colorId);
		invalidate();
	}
}
