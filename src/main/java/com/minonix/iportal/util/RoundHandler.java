/*
 * Handler on the main looper that advances a page indicator when it receives message 1; other
 * messages are ignored.
 */
package com.minonix.iportal.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.viewpagerindicator.RoundCirclePageIndicator;

import java.lang.ref.WeakReference;

/**
 * Turns the banner of AutoScrollUtil one page on each message 1, on the main thread. The
 * indicator is held weakly so a closed page can be collected.
 */
public class RoundHandler extends Handler {
	private WeakReference<RoundCirclePageIndicator> indicator;

	public RoundHandler(RoundCirclePageIndicator indicator) {
		super(Looper.getMainLooper());
		this.indicator = new WeakReference<RoundCirclePageIndicator>(indicator);
	}

	@Override
	public void handleMessage(Message msg) {
		RoundCirclePageIndicator mIndicator = indicator.get();
		// Does nothing once the indicator has been collected, so late messages have no effect.
		if (msg.what == 1 && mIndicator != null) {
			mIndicator.nextPage();
		}
	}
}
