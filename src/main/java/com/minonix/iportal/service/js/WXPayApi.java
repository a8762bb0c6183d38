/*
 * Activity with an empty layout that performs a WeChat payment for a page. onCreate takes the page
 * callback from ParameterPipe by the "jsKey" extra and the order JSON from "payReq", builds a
 * PayReq and sends it through the WeChat open SDK. The reply arrives in onNewIntent, which hands
 * it to the SDK. onResp then reports success as code 1, or failure as code 0 with the response
 * JSON as message, and finishes. If WeChat is not installed, the callback gets code 0 at once and
 * the activity closes.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.SeuUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WXPayApi extends SudyActivity implements IWXAPIEventHandler{

	/**
	 * Held from onCreate until onResp or the not-installed branch reports to the page.
	 */
	private JsCall.Callback callback;
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String payReq = "";

        if(getIntent() != null && getIntent().getExtras() != null){
            String uuid = (String)getIntent().getExtras().get("jsKey");
            if(uuid!=null) {
                this.callback = (JsCall.Callback) ParameterPipe.takeParam(uuid);
            }

            payReq = getIntent().getExtras().getString("payReq");
        }
        setContentView(R.layout.activity_empty);

        SeuUtil.hideActionBar(this);

        JSONObject jsons = JSON.parseObject(payReq);

        // Normalize keys to lower case so mixed-case pay parameters are accepted
        Map<String, Object> source = new HashMap<String, Object>();
        Iterator<String> keys = jsons.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            source.put(key.toLowerCase(), jsons.getString(key));
        }

        JSONObject json = new JSONObject(source);

        // Keys are read in lower case, so "appId" or "APPID" in the request both land under
        // "appid".
        String appid = json.getString("appid");

        api = WXAPIFactory.createWXAPI(this, appid);

    	api.handleIntent(getIntent(), this);

        if(api.isWXAppInstalled()){
            PayReq req = new PayReq();
            req.appId = appid;
            req.partnerId = json.getString("partnerid");
			req.prepayId = json.getString("prepayid");
			req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            // Reads the value under "packagevalue" when that key is present, and under "package"
            // otherwise.
            req.packageValue = json.getString(json.getString("packagevalue") == null?"package":"packagevalue");
            req.sign= json.getString("sign");
            req.extData= "app data";

            // The app id is registered with the SDK before the request is sent.
            api.registerApp(appid);

            api.sendReq(req);

        }else{

            JsCall.Result result = new JsCall.Result(0, "微信应用未安装", null);
            callback.sendResult(result);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the reply intent, which is then given to the SDK
        // so onResp fires.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e("GG", "微信" + req);
    }

    @Override
    public void onResp(BaseResp resp) {

        // The SDK response is serialized by fastjson, so the page receives it as a JSON object
        // including errCode.
        JSONObject json = JSON.parseObject(JSON.toJSONString(resp));

    	// Only pay responses are reported and finish the activity; other response types are
    	// ignored and the activity stays open.
    	if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){

    		if(resp.errCode == BaseResp.ErrCode.ERR_OK){
    			JsCall.Result result = new JsCall.Result(1, "", json);
            	callback.sendResult(result);
    		}else{
    			JsCall.Result result = new JsCall.Result(0, json.toString(), json);
            	callback.sendResult(result);
    		}

    		finish();
    	}
    }
}
