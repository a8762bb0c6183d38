package com.minonix.iportal.service.js;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCall implements JsCall {

	private Context context;

	private String url;
	private String text;
	private String imagebase;
	private String imagebase_cut;

	@Override
	public Result call(WebView wv, String method, Map<String, String> params,Callback callback) {

        context = wv.getContext();

        if("share".equals(method)){

            Log.e("'test","sharecall");

            String content = params.get("content");

            try {

                JSONObject json = new JSONObject(content);

                if(json.has("image")){
                    imagebase = json.getString("image");
                }

                if(json.has("url")){
                    url = json.getString("url");
                }

                if(json.has("text")){
                    text = json.getString("text");
                }

                Intent it = new Intent();
                it.setAction(Intent.ACTION_SEND);
                // Precedence is image, then url, then text; url and text are never sent together.
                if(imagebase == null || imagebase.length() <= 0){

                    if(url == null || url.length() <= 0){
                        if(text == null || text.length() <= 0){

                        }else{
                            it.putExtra(Intent.EXTRA_TEXT, text);
                            it.setType("text/plain");
                        }
                    }else{
                        it.putExtra(Intent.EXTRA_TEXT, url);
                        it.setType("text/plain");
                    }

                }else{

                    // Takes the text after the first comma, e.g. "data:image/png;base64,AAAA"
                    // gives "AAAA"; an image value without a comma throws
                    // ArrayIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    imagebase_cut = imagebase.split(",")[1].toString();
                    ContextWrapper cw = new ContextWrapper(context);

                    Bitmap bitmap = ImageUtil.base64ToBitmap(imagebase_cut,"","");

                    ContentResolver cr = cw.getContentResolver();

                    // insertImage writes the bitmap into the shared media store and returns its
                    // content URI as a string, which is what the receiving app reads.
                    it.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(cr,bitmap,null, null)));
                    it.setType("image/*");

                }

                // Started directly on the web view's context rather than through
                // JSUtil.startActivity.
                context.startActivity(it);

            } catch (JSONException e) {
                SeuLogUtil.error(e);
            }

        }


        return null;
    }

}
