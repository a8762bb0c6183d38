/*
 * Runs one payment from a JSON request and reports the outcome to a JavaScript callback. onCreate
 * reads the callback from ParameterPipe and the payReq JSON from the intent extras, then
 * lowercases the request keys. It runs PayTask.payV2 on a background thread with the orderinfo
 * value. The result map comes back to mHandler on the main thread, which sends code 1 or 0 to the
 * callback and finishes the activity.
 */
package com.minonix.iportal.service.js;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SeuUtil;

import java.util.HashMap;
import java.util.Map;

public class ZFBPayApi  extends SudyActivity {

	/**
	 * Set only when the intent carries a jsKey extra, and taken once from ParameterPipe.
	 */
	private JsCall.Callback callback;

	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_AUTH_FLAG = 2;

	/**
	 * Created during construction on the main thread, so handleMessage runs there and can call
	 * finish.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG: {
					// msg.obj is the raw map returned by payV2.
					PayResult payResult = new PayResult((Map<String, String>) msg.obj);
					/**
					 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
					 */
					String resultInfo = payResult.getResult();// 同步返回需要验证的信息
					Log.e(TAG, "handleMessage: 返回的结果--"+resultInfo );

					Log.e(TAG, "handleMessage: map--"+ (Map<String, String> ) msg.obj );
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为9000则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
						JsCall.Result result=new JsCall.Result(1,new JSONObject((Map) msg.obj).toString(),
								new JSONObject((Map) msg.obj));
						callback.sendResult(result);
						finish();
					} else {
						// 该笔订单真实的支付结果，需要依赖服务端的异步通知。
						JsCall.Result result=new JsCall.Result(0,new JSONObject((Map) msg.obj).toString(),
								new JSONObject((Map) msg.obj));
						callback.sendResult(result);
						finish();
					}
					break;
				}
				case SDK_AUTH_FLAG: {
					@SuppressWarnings("unchecked")
					AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
					String resultStatus = authResult.getResultStatus();

					// 判断resultStatus 为“9000”且result_code
					// 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
					if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
						JsCall.Result result=new JsCall.Result(1,"授权成功",
								null);
						callback.sendResult(result);
						finish();
					} else {
						// 其他状态值则为授权失败
						JsCall.Result result=new JsCall.Result(0,"授权失败",
								null);
						// On auth failure the activity stays open; only the success branch calls
						// finish.
						callback.sendResult(result);


					}
					break;
				}
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String payReq = "";
		if (getIntent() != null && getIntent().getExtras() != null) {
			// The extras are read before super.onCreate, so callback and payReq are ready before
			// the layout is set.
			String callbackKey = (String) getIntent().getExtras().get("jsKey");
			if (callbackKey != null)
				callback = (JsCall.Callback) ParameterPipe.takeParam(callbackKey);
			payReq = getIntent().getExtras().getString("payReq");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_empty);
		SeuUtil.hideActionBar(this);
		com.alibaba.fastjson.JSONObject obj=JSON.parseObject(payReq);
		final Map<String,Object> newPayMap=new HashMap<>();
		// Keys are lowercased, so "orderInfo" and "OrderInfo" both become "orderinfo", which the
		// pay thread reads. Values are stored as strings. If two keys differ only in case, the one
		// iterated last wins.
		for(String s: obj.keySet()){
			newPayMap.put(s.toLowerCase(), obj.getString(s));

		}


		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				JSONObject joj=new JSONObject(newPayMap);
				PayTask alipay = new PayTask(activity);
				// payV2 blocks until the payment flow ends, which is why it runs on a separate
				// thread instead of the main thread.
				Map<String, String> result = alipay.payV2( joj.getString("orderinfo"), true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// The result map goes back through mHandler so the callback and finish run on the
				// main thread.
				mHandler.sendMessage(msg);

			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();


	}
}
