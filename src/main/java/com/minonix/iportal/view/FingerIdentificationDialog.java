/*
 * Shows a centered dialog, 80% of the screen width, that starts fingerprint identification through
 * FingerprintIdentify as soon as it is created and reports the outcome to an
 * OnIdentificationStateListener. Each mismatch shakes the finger image and lowers the tries shown
 * in the prompt; a final failure or device lockout reports failure. Callbacks use the listener
 * with no null check, so it must be set before the dialog is shown. The cancel button stops
 * identification and dismisses.
 */
package com.minonix.iportal.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;
import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

public class FingerIdentificationDialog extends Dialog{

    private Context mCtx;
    private FingerprintIdentify mFingerprintIdentify;
    private TextView mTryText;
    private ImageView mShakeImage;
    private TranslateAnimation mAnimation;
    /**
     * Try limit passed to startIdentify, then counted down locally for the prompt text; it never
     * drops below 1.
     */
    private int mCount = 5;
    public OnIdentificationStateListener onIdentificationStateListener;

    public FingerIdentificationDialog(@NonNull Context context) {
        super(context);
        mCtx =context;
    }

    public FingerIdentificationDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mCtx =context;
    }

    public void setOnIdentificationStateListener(OnIdentificationStateListener listener) {
        this.onIdentificationStateListener = listener;
    }

    public interface OnIdentificationStateListener {
        void onIdentificationSuccess();
        void onIdentificationFailed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finger_identification_dialog_layout);
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
        params.gravity = Gravity.CENTER;
        int screenWidth = dm.widthPixels;
        // Example: a 1080 px wide screen gives a dialog 864 px wide.
        params.width = (int) (screenWidth * 0.8);
        // Applies the changed gravity and width to the dialog's window.
        onWindowAttributesChanged(params);

        mTryText = (TextView) findViewById(R.id.try_text);
        mTryText.setText("请轻触感应器验证指纹");
        mShakeImage = (ImageView) findViewById(R.id.image_finger);
        // Moves the image up to 5 px sideways; CycleInterpolator(8) repeats that eight times
        // within 800 ms, which shows as a shake.
        mAnimation = new TranslateAnimation(0, 5, 0, 0);
        mAnimation.setDuration(800);
        mAnimation.setInterpolator(new CycleInterpolator(8));
        mFingerprintIdentify = new FingerprintIdentify(mCtx);
        mFingerprintIdentify.setSupportAndroidL(true);
        mFingerprintIdentify.setExceptionListener(new BaseFingerprint.ExceptionListener() {
            @Override
            public void onCatchException(Throwable exception) {
                Log.e("zjj", "onCatchException: " + exception.getLocalizedMessage());
            }
        });
        // init runs before startIdentify, which begins listening with the try limit.
        mFingerprintIdentify.init();
        mFingerprintIdentify.startIdentify(mCount, new BaseFingerprint.IdentifyListener() {
            @Override
            public void onSucceed() {
                onIdentificationStateListener.onIdentificationSuccess();
            }

            @Override
            public void onNotMatch(int availableTimes) {
                // Example: the first mismatch shows 4 tries left; once the count reaches 1 the
                // text stays as it is.
                if (mCount > 1) {
                    mCount--;
                    mTryText.setText("指纹不匹配，还可以尝试" + mCount + "次");
                }
                // The shake runs on every mismatch, including those after the counter has stopped.
                mShakeImage.startAnimation(mAnimation);
            }

            @Override
            public void onFailed(boolean isDeviceLocked) {
                mTryText.setText("请稍后重试");
                onIdentificationStateListener.onIdentificationFailed();
            }

            @Override
            public void onStartFailedByDeviceLocked() {
                mTryText.setText("识别失败,设备暂时锁定");
                onIdentificationStateListener.onIdentificationFailed();
            }
        });

        findViewById(R.id.cancel_identification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The started identification is cancelled before dismissing, and neither listener
                // method is called.
                mFingerprintIdentify.cancelIdentify();
                dismiss();
            }
        });
    }
}
