/*
 * Drives periodic auto-scrolling of one RoundCirclePageIndicator through shared static state. init
 * binds a RoundHandler, start schedules a self-reposting Task, and stop or destory cancel it.
 */
package com.minonix.iportal.util;

import android.os.Handler;
import android.os.Message;

import com.viewpagerindicator.RoundCirclePageIndicator;

public class AutoScrollUtil {

	/**
	 * Interval in seconds, multiplied by 1000 for postDelayed, so 10 gives 10000 ms.
	 */
	public static int SCROLL_TIME = 10;
	public static RoundCirclePageIndicator MINDICATOR;

	private static Task task;
	private static Handler handler;

	public static void init(RoundCirclePageIndicator indicator) {
		if (MINDICATOR != indicator) {
			destory();
			MINDICATOR = indicator;
			handler = new RoundHandler(indicator);
		}
	}

	public static void destory() {
		stop();
		handler = null;
	}

	/**
	 * 停止自动滚动
	 */
	public static void stop() {
		if (task != null) {
			// The runnable stays queued; the flag makes its next run return without sending or
			// reposting.
			task.stop = true;
			task = null;
		}
	}

	/**
	 * 开始自动滚动
	 */
	public static void start() {
		if (task != null) {
			// 先销毁原来的
			stop();
		}
		task = new Task();
		if (handler != null) {
			handler.postDelayed(task, SCROLL_TIME * 1000);
		}
	}

	private static class Task implements Runnable {

		private boolean stop;

		@Override
		public void run() {
			if (stop) {
				return;
			}
			// 发送消息轮播图片
			Message msg = new Message();
			// Each tick sends message 1 to the handler and reschedules itself.
			msg.what = 1;
			handler.sendMessage(msg);
			handler.postDelayed(this, SCROLL_TIME * 1000);
		}

	}
}
