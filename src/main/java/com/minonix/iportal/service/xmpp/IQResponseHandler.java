/*
 * Base callback for a request that answers with success or failure. Results are delivered on the
 * thread whose looper the inner Handler bound to when this object was built, so that thread must
 * have a Looper. doSuccess first calls onRecieveResponse on the calling thread and then posts a
 * message. doFailure only posts. MessageHandler unwraps each message and calls the abstract
 * success or failure. The deadline is fixed as an absolute time when the object is constructed.
 */
package com.minonix.iportal.service.xmpp;

import android.os.Handler;
import android.os.Message;

/**
 * <P>
 * 类功能描述：对智能调用服务时的回调处理
 * <p>
 * </P>
 *
 */
public abstract class IQResponseHandler {

	private static final long DEFALT_OVERTIME = 30000;

	public static final int ERROR_100_CONNECT = 100;
	public static final int ERROR_101_TIMEOVER = 101;
	public static final int ERROR_102_SERVERERROR = 102;

	/**
	 * Called on the handler's thread with the response text.
	 */
	protected abstract void success(String data);

	/**
	 * Runs synchronously on whichever thread calls doSuccess, before success is queued; the
	 * default does nothing.
	 */
	protected void onRecieveResponse(String data){

	}

	protected abstract void failure(int errorType, String msg);

	/**
	 * These are message codes for msg.what, not results.
	 */
	private static final int success = 0;
	private static final int failure = 1;

	/**
	 * Created in the field initializer, so it binds to the constructing thread's Looper.
	 */
	private Handler handler = new MessageHandler(this);
	private long overTime;

	public IQResponseHandler() {
		this(DEFALT_OVERTIME);
	}

	public IQResponseHandler(long overTime) {
		// Stored as a point in time: built at time T with the default 30000, it holds T + 30000.
		// getOverTime therefore returns a deadline, not a duration.
		this.overTime = System.currentTimeMillis() + overTime;
	}

	public void doSuccess(String data) {
		onRecieveResponse(data);
		Message msg = handler.obtainMessage(success);
		msg.obj = data;
		handler.sendMessage(msg);
	}

	public void doFailure(int errorType, String msg) {
		Message msg1 = handler.obtainMessage(failure);
		// The error type and message travel together in one array. handleMessage reads index 0 as
		// an Integer and index 1 as a String.
		msg1.obj = new Object[] { errorType, msg };
		handler.sendMessage(msg1);
	}

	private static class MessageHandler extends Handler {
		/**
		 * Held strongly: a pending message keeps the callback alive until it has answered, even
		 * when nothing else refers to it (an anonymous handler).
		 */
		private IQResponseHandler responseHandler;

		public MessageHandler(IQResponseHandler responseHandler) {
			this.responseHandler = responseHandler;
		}

		@Override
		public void handleMessage(Message msg) {
			IQResponseHandler resquestHandler = responseHandler;

			// Message codes other than the two above are ignored.
			switch (msg.what) {
			case success:
				resquestHandler.success((String) msg.obj);
				break;
			case failure:
				Object[] obj = (Object[]) msg.obj;
				resquestHandler.failure((Integer) obj[0], (String) obj[1]);
				break;
			}
		}
	}

	public long getOverTime() {
		return overTime;
	}

}
