/*
 * Keeps trying to log the device in to the campus Wi-Fi while the device is on that network and
 * the user has turned on self-login. startMonitor replaces any running LoopTask with a new one.
 * Each run checks the signature, queries the login state URL and, if the device is not logged in,
 * calls the login URL. Every status change and outcome goes through loginResult as a broadcast
 * intent with an action from WifiService. Failed attempts are retried on a growing schedule until
 * the task stops.
 */
package com.minonix.iportal.service.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.SignuatureUtil.CommonResult;
import com.minonix.iportal.util.SignuatureUtil.Result;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONObject;

class AutoWifi {

	private LoopTask task;
	private static AutoWifi instance;
	private Context context;

	public AutoWifi(Context context) {
		this.context = context;
	}

	/**
	 * Created lazily and without synchronization; only the first context passed is kept.
	 */
	public static AutoWifi getInstance(Context context) {
		if (instance == null)
			instance = new AutoWifi(context);
		return instance;
	}

	public LoopTask getLoopTask(){
		return task;
	}

	// 重试时间
	private final static long RETRY_TIME = 5 * 60 * 1000L;

	/**
	 * 通过轮询( 定时 )获取status，回调时回传status，手动操作得到状态
	 ***/

	private Result<CommonResult> loginResult = new Result<CommonResult>() {
		// Code 2 means a status change, 0 means success, and anything else is an error. When a
		// LoopTask is attached, its status and next try time go in a WifiStatus extra.
		public void onResult(CommonResult result) {
			Intent intent = new Intent("");
			LoopTask loop = (LoopTask) result.value;
			if (loop != null) {
				WifiStatus status = new WifiStatus();
				status.status = loop.getStatus();
				status.nextTryTime = loop.getNextTryTime();
				intent.putExtra(WifiStatus.class.getName(), status);
			}
			if (result.msg != null) {
				intent.putExtra("msg", result.msg);
			}
			// 还有个情况是启动，这时上面loop会为null，就什么都不传
			if (result.code == 2) {
				intent.setAction(WifiService.STATUS_CHANGE_STATUS);
			} else if (result.code == 0) {
				intent.setAction(WifiService.STATUS_CHANGE_SUCCESS);
			} else {
				intent.setAction(WifiService.STATUS_CHANGE_ERROR);
			}
			context.sendBroadcast(intent);
		};
		;
	};

	/**
	 * Returns 0 before any task exists. After that, 1 means running, 2 means waiting for a retry
	 * and 3 means stopped.
	 */
	public int getStatus() {
		if (task == null)
			return 0;
		return task.getStatus();
	}

	/**
	 * Does nothing without a logged-in user. The previous task is stopped first, so only one loop
	 * runs at a time.
	 */
	public void startMonitor() {
		if (SeuMobileUtil.getCurrentUser() == null)
			return;
		stopMonitor();
		task = new LoopTask() {
			@Override
			protected void doTask(LoopTask loop) {
				// Each run checks the network and the preference again, and stops the loop as soon
				// as either is off.
				if (!WifiService.isConnectNju(context)) {
					loop.stop();
					return;
				}
				if (!isAuto()) {
					loop.stop();
					return;
				}
				doLogin(loop);
			}
		};
		// A delay of 0 posts the first attempt to the handler right away.
		task.start(0);
	}

	/** 启动Task，可自定义延迟启动 **/
	abstract class LoopTask {
		/**
		 * Bound to the looper of the thread that creates the task, where every run and retry
		 * executes.
		 */
		private Handler handler = new Handler();
		private Runnable runnable;
		/**
		 * Once set, this is never cleared, so a stopped task cannot run again; startMonitor
		 * creates a new one.
		 */
		private boolean cancle;
		private int status;
		private long nextTry;
		private int runCount;

		public void start(long delay) {
			runnable = new Runnable() {
				public void run() {
					if (cancle)
						return;
					// runCount is incremented before doTask, so the first attempt counts as 1.
					runCount++;
					setStatus(1);
					doTask(LoopTask.this);
				}
			};
			handler.postDelayed(runnable, delay);
		}

		void stop() {
			cancle = true;
			setStatus(3);
		}

		/**
		 * Every status change broadcasts code 2, with this task as the value.
		 */
		private void setStatus(int status) {
			this.status = status;
			if (loginResult != null) {
				CommonResult result = new CommonResult(2, "");
				result.value = this;
				loginResult.onResult(result);
			}
		}

		public boolean isCancle() {
			return cancle;
		}

		public long getNextTryTime() {
			return nextTry;
		}

		public int getStatus() {
			return status;
		}

		// 根据前次任务调用下一个 重试策略在里面
		public void doNext() {

			// Runs 1 to 19 are followed by a 30 s wait and runs 20 to 29 by a 5 min wait; after
			// run 30 the task stops. That is 19 × 30 s plus 10 × 5 min, about 59.5 minutes of
			// retries at most.
			if (runCount < 20) {
				// 登录失败先试着30秒登录一次
				doNext(30000L);
			} else if (runCount < 30)
				doNext(RETRY_TIME);
			else {
				stop();
			}
		}

		public void doNext(long delay) {
			if (cancle)
				return;
			setStatus(2);
			// nextTry is an absolute time in milliseconds, which the status broadcast reports as
			// the next try time.
			nextTry = System.currentTimeMillis() + delay;
			// The same runnable is posted again, so the cancel check and runCount update apply to
			// every retry.
			handler.postDelayed(runnable, delay);
		}

		protected abstract void doTask(LoopTask task);

		public int getRunCount() {
			return runCount;
		}
	}

	public void stopMonitor() {
		if (task != null) task.stop();
	}

	private boolean isAuto() {
		return Boolean.valueOf(PreferenceUtil.getInstance(context).queryPersistUserBoolean("wifi_self_login"));
	}

	private void doLogin(final LoopTask loop) {
		Log.e("autoLogin", "try to auth to nju wifi");
		SignuatureUtil.checkSignature(new Result<CommonResult>() {
			public void onResult(final CommonResult result) {
				if (result.code == 0) {
					RequestParams params = new RequestParams();
					// The signature string from checkSignature is used directly as the query
					// string.
					String url = String.format("%s?%s", Urls.Wifi_State, result.value.toString());
					Log.e("wifi_signature", url);
					SeuHttpClient.getClient().get(url, params, new AsyncHttpResponseHandler() {
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							JSONObject json = parseJson(responseBody);
							Log.e("wifi_signature", String.valueOf(json));
							try {
								// A body that cannot be parsed gives -1, which falls into the
								// branch for other codes.
								int reply_code = json != null ? json.getInt("reply_code") : -1;
								if (reply_code == 0) { // 已登录
									// The cancel check keeps a success from being reported after
									// the loop has already stopped.
									if (loginResult != null && !loop.isCancle()) loginResult.onResult(new CommonResult(0, ""));
									loop.stop();
									return;
								} else if (reply_code == 2) { // 未登录，直接登录
									login(result.value.toString(), loop);
									return; // 登录结果出来前这个loop不能停，不然一停就拿不到回调
								} else {
									// 其他状态码都回调失败
									if (loginResult != null && !loop.isCancle()) loginResult.onResult(new CommonResult(1,
											json.getString("reply_msg")));
								}
							} catch (Exception e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							// Reached for every other reply code and after exceptions, so the next
							// retry is scheduled.
							loop.doNext();
						}

						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							if (loginResult != null && !loop.isCancle()) loginResult.onResult(new CommonResult(1,
									"网络请求失败,状态码" + statusCode));
							loop.doNext();
						}
					});
				} else {
					SeuLogUtil.error("check-signature", "check signature error" + result.msg);
				}
			}
		});
	}

	protected void login(String params, final LoopTask task) {
		RequestParams rp = new RequestParams();

		SeuHttpClient.getClient().get(String.format("%s?%s", Urls.Wifi_Login, params), rp, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject json = parseJson(responseBody);
				Log.e("wifi_signature", String.valueOf(json));
				try {
					int reply_code = json.getInt("reply_code");
					// Codes 1 and 6 count as success. Code 3 stops the task but still reports the
					// message, and the doNext call below then returns at once because the task is
					// cancelled.
					if (reply_code == 1 || reply_code == 6) {
						if (loginResult != null && !task.isCancle()) loginResult.onResult(new CommonResult(0, ""));
						task.stop();
						return;
					} else if (reply_code == 3) // 不再重试
						task.stop();
					if (loginResult != null && !task.isCancle()) loginResult.onResult(new CommonResult(1,
							json.getString("reply_msg")));
				} catch (Exception e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				task.doNext();
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (loginResult != null && !task.isCancle()) loginResult.onResult(new CommonResult(1, "网络请求失败,状态码" + statusCode));
				task.doNext();
			}
		});
	}

	public final static int ON_STATUS_CHANGE = 2;

	/**
	 * Decodes the body as UTF-8. Any failure is logged and returns null.
	 */
	private JSONObject parseJson(byte[] responseBody) {
		try {
			return new JSONObject(new String(responseBody, "UTF-8"));
		} catch (Exception e1) {
			SeuLogUtil.error(e1);
			return null;
		}
	}

}
