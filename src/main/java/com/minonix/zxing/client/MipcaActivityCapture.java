/*
 * Lets the user pick a gallery image and decodes a code in it on a background task. onCreate takes
 * the waiting page callback, if there is one, and wires both the on-screen button and the title's
 * right text to the picker. The picked Uri goes to DecodeTask, which loads a downsampled Bitmap,
 * decodes it and hands the text back on the main thread to handleResult. The callback is answered
 * at most once, because cancel and handleResult both null it after sending.
 */
package com.minonix.zxing.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.HybridBinarizer;
import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.decoding.RGBLuminanceSource;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 扫一扫。
 * The camera preview is a device not driven here: the code is read with zxing from a picture
 * chosen in the gallery. Started by a web page (extra "jsKey"), the text goes back to its
 * callback as data {"result": text}; otherwise a link opens in the in-app browser (a link to the
 * local IOServer, as a friend's card, opens that screen), an app link opens the installed app, and
 * other text is shown.
 */
public class MipcaActivityCapture extends SudyActivity {

    /**
     * Matched in onActivityResult, so only this pick starts a decode.
     */
    private static final int REQUEST_PICK_IMAGE = 4001;
    /** Longest side the picture is scaled to before decoding. */
    private static final int MAX_DECODE_SIZE = 1024;

    private JsCall.Callback callback;
    private TextView hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mipca_capture);
        setTitleName("扫一扫");
        setTitleBack(true, 0);
        setTitleRightText("相册");

        // A key is present only when a web page started the scan; its callback is fetched here so
        // that both results and cancellation can be sent back.
        String key = getIntent().getStringExtra("jsKey");
        if (key != null) {
            callback = (JsCall.Callback) ParameterPipe.takeParam(key);
        }
        hintView = (TextView) findViewById(R.id.capture_hint);
        findViewById(R.id.capture_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The title's right text opens the same picker as the on-screen button; back goes through
        // cancel so that a waiting page gets an answer.
        if (v.getId() == R.id.title_rightTv) {
            pickImage();
        } else if (v.getId() == R.id.title_back) {
            cancel();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * Answers a waiting page with code 0 and a message, then clears the callback so nothing is
     * sent twice; with no page it just finishes.
     */
    private void cancel() {
        if (callback != null) {
            callback.sendResult(new JsCall.Result(0, "已取消扫描", null));
            callback = null;
        }
        finish();
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a Uri, changes nothing, and the screen stays open for
        // another try.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            hintView.setText("正在识别...");
            new DecodeTask().execute(data.getData());
        }
    }

    /**
     * Loading and decoding run off the main thread. A null result means either that the image
     * could not be read or that no code was found, and both cases show the same hint.
     */
    private class DecodeTask extends AsyncTask<Uri, Void, String> {
        @Override
        protected String doInBackground(Uri... uris) {
            Bitmap bitmap = loadBitmap(uris[0]);
            if (bitmap == null) {
                return null;
            }
            try {
                return decode(bitmap);
            } finally {
                // The pixels are freed whether decoding returned or threw.
                bitmap.recycle();
            }
        }

        @Override
        protected void onPostExecute(String text) {
            // The Activity may have finished while decoding ran, for example after back, so in
            // that case nothing is shown or sent.
            if (isFinishing()) {
                return;
            }
            if (text == null) {
                hintView.setText("未发现二维码，请重新选择图片");
            } else {
                handleResult(text);
            }
        }
    }

    /**
     * Reads the image twice: first only its bounds, then its pixels at a power-of-two sample size.
     * Any failure is logged and gives null.
     */
    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            // Example: for a 4000x3000 image the loop sees 4000, then 2000, then 1000, which is
            // not above 1024, so sample is 4 and about 1000x750 pixels are decoded. If the bounds
            // could not be read, the sizes are -1 and sample stays 1.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIZE) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return null;
        }
    }

    /**
     * The text of the code in the picture (QR or bar code), or null when none is found.
     */
    static String decode(Bitmap bitmap) {
        // TRY_HARDER trades time for accuracy, and the text is read as UTF-8.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap)));
        try {
            // MultiFormatReader tries each supported format in turn; NotFoundException, meaning
            // nothing was recognized, becomes null.
            return new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * Order matters: a waiting page always gets the raw text, even when it is a link. Only without
     * a page is the text classed as a web link, an app link or plain text.
     */
    private void handleResult(final String text) {
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("result", text);
            callback.sendResult(new JsCall.Result(1, "", data));
            callback = null;
            finish();
        } else if (text.startsWith("http://") || text.startsWith("https://")) {
            Intent intent = new Intent(this, HtmlAppActivity.class);
            intent.putExtra(HtmlAppActivity.AppUrl, text);
            intent.putExtra(HtmlAppActivity.AppName, "");
            startActivity(intent);
            finish();
        } else if (text.startsWith("iportal-app:")) {
            openApp(text.substring("iportal-app:".length()));
        } else {
            // Plain text is shown in an alert, and confirming the alert closes the scanner.
            AlertDialogUtil.alert(this, new AlertDialogConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            }, text, "扫描结果");
        }
    }

    /**
     * An app link "iportal-app:<package>?<params>", as pages give it to SeuWebView: the params are
     * kept for the app under PARAMS_<package>, and an installed app opens in the app container as
     * the app lists open it.
     */
    private void openApp(String link) {
        // Example: com.a.b?x=1 gives package com.a.b and stores x=1 under PARAMS_com.a.b. Without
        // '?' an empty string is stored, replacing earlier params. The params are stored even when
        // the app is not installed.
        int query = link.indexOf('?');
        String packageId = query == -1 ? link : link.substring(0, query);
        PreferenceUtil.getInstance(this).saveCacheSys("PARAMS_" + packageId, query == -1 ? "" : link.substring(query + 1));
        List<MicroApp> apps = AppOperationUtil.listEqPackage(packageId);
        if (apps.isEmpty()) {
            ToastUtil.show("应用未安装");
            return;
        }
        // When several installed apps share the package, the first one listed is opened.
        AppCollectUtil.openInWebApp(this, apps.get(0).getAppId());
        finish();
    }
}
