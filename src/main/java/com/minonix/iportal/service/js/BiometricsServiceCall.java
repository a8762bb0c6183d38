/*
 * Handles the "handleAuth" request by checking fingerprint support and, when a fingerprint is
 * enrolled, opening FingerprintIdentificationActivity to authenticate. checkFingerprint grades the
 * device as 0 for unsupported, 1 for hardware with no enrolled prints, or 2 for ready. The first
 * two grades send a failure Result at once. In the ready case the callback is stored in
 * ParameterPipe and its key travels in the intent as "jsKey", so the activity can deliver the
 * result later.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import com.minonix.iportal.FingerprintIdentificationActivity;
import com.minonix.iportal.util.ToastUtil;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;

import java.text.MessageFormat;
import java.util.Map;

public class BiometricsServiceCall implements JsCall {

    private Context mCtx;

    @Override
    public Result call(WebView webView, String function, Map<String,String> params, Callback callback){
        if (function.equals("handleAuth")) {
            // checkFingerprint reads mCtx, so it has to be set before the switch.
            mCtx = webView.getContext();
            switch (checkFingerprint()) {
                case 0:
                    ToastUtil.show("您的设备暂不支持生物识别");
                    // The pattern has no placeholder, so the message is the pattern text as it
                    // stands and the second argument is unused.
                    String message = MessageFormat.format("设备暂不支持生物识别" , "轻应用认证");
                    callback.sendResult(new Result(0, message, null));
                    break;
                case 1:
                    ToastUtil.show("您暂未录入生物识别信息,请先录入相关信息");
                    String message1 = MessageFormat.format("暂未录入生物识别信息" , "轻应用认证");
                    callback.sendResult(new Result(0, message1, null));
                    break;
                case 2:
                    Intent intent = new Intent(webView.getContext(), FingerprintIdentificationActivity.class);
                    String key = ParameterPipe.putParam(callback);
                    intent.putExtra("jsKey", key);
                    JSUtil.startActivity(webView.getContext(),intent);
                    break;
            }
        }
        return null;
    }

    public int checkFingerprint(){
        // Below Android M the device is always graded as unsupported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintIdentify mFingerprintIdentify = new FingerprintIdentify(mCtx);
            mFingerprintIdentify.setSupportAndroidL(true);
            mFingerprintIdentify.init();

            if (mFingerprintIdentify.isHardwareEnable() && !mFingerprintIdentify.isFingerprintEnable()){
                return 1;
            } else if (mFingerprintIdentify.isFingerprintEnable()) {
                return 2;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
