/*
 * Builds custom-layout alert dialogs and a consent dialog, reporting button presses to an
 * AlertDialogConfirmListener. confirm and alert are thin presets over dialog, which maps up to
 * four strings onto the content, the title and the two buttons, falling back to built-in defaults.
 * Each dialog is shown only if the activity is not finishing, gets its custom view after show(),
 * and is widened to 80% of DeviceInfo.screenWidth. The consent dialog also turns the
 * privacy-policy and usage-agreement markers in its text into links that open their screens.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.minonix.iportal.JluzhTermsActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.my.LuasServiceActivity;
import com.minonix.iportal.view.SkinCornerButton;

@SuppressLint("InflateParams")
public class AlertDialogUtil {
    /**
     * Markers searched for in the consent text; each one found becomes a clickable span.
     */
    private static String mPrivacyStr = "《隐私政策》";
    private static String mAgreementStr = "《使用协议》";

    /**
     * Two-button dialog that the back key may cancel.
     */
    public static void confirm(Activity activity,
                               AlertDialogConfirmListener confirmListener, String... texts) {
        confirm(activity, confirmListener, true, texts);
    }

    public static void confirm(Activity activity,
                               AlertDialogConfirmListener confirmListener, boolean needCancel,
                               String... texts) {
        dialog(activity, confirmListener, needCancel, false, texts);
    }

    /**
     * Single-button dialog: the cancel button and divider are hidden and the back key is disabled,
     * so the user must press confirm.
     */
    public static void alert(Activity activity,
                               AlertDialogConfirmListener confirmListener,
                               String... texts) {
        dialog(activity, confirmListener, false, true, texts);
    }

    /**
     * @param activity        当前activity
     * @param confirmListener 回调接口
     * @param texts           详细文案 0. 内容 1. 标题 2. 确定按钮文案 3. 取消按钮文案
     */
    public static void dialog(Activity activity,
                                final AlertDialogConfirmListener confirmListener, boolean needCancel,
                                boolean hideCancel, String... texts) {
        // Missing entries stay empty and are replaced by defaults below; for example, texts of
        // {"Saved"} gives the default title and both default button labels.
        String text = "";
        String tip = "";
        String leftBtntext = "";
        String rightBtntext = "";
        if (texts.length > 0) text = texts[0];
        if (texts.length > 1) tip = texts[1];
        if (texts.length > 2) leftBtntext = texts[2];
        if (texts.length > 3) rightBtntext = texts[3];

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .create();
        View view = LayoutInflater.from(activity).inflate(
                R.layout.activity_custom_dialog, null);

        TextView title = (TextView) view.findViewById(R.id.dialog_tip);
        TextView content = (TextView) view.findViewById(R.id.dialog_content);
        // dialog_but2 is the confirm button and dialog_but1 the cancel button; texts[2] labels the
        // first and texts[3] the second.
        TextView dialog_but1 = (TextView) view.findViewById(R.id.dialog_but1);
        TextView dialog_but2 = (TextView) view.findViewById(R.id.dialog_but2);
        View split_line = view.findViewById(R.id.dialog_spec);
        if (hideCancel) {
            dialog_but1.setVisibility(View.GONE);
            split_line.setVisibility(View.GONE);
            // The remaining confirm button gets a different background drawable for the
            // single-button layout.
            dialog_but2.setBackgroundResource(R.drawable.item_click_custom_dialog_a);
        }
        if (tip.length() > 0) {
            title.setText(tip);
        } else {
            title.setText("提示");

        }
        content.setText(text);
        if (leftBtntext.length() > 0) {
            dialog_but2.setText(leftBtntext);
        } else {
            dialog_but2.setText("确定");
        }
        if (rightBtntext.length() > 0) {
            dialog_but1.setText(rightBtntext);
        } else {
            dialog_but1.setText("取消");
        }
        // Both buttons dismiss before calling back, so the dialog is already gone when the
        // listener runs.
        dialog_but2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        dialog_but1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
            }
        });
        // Only back-key cancels reach this listener; dismiss() from the cancel button does not
        // fire it, so onCancel is called once either way.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
            }
        });

        // needCancel governs the back key only; touches outside never close these dialogs.
        dialog.setCancelable(needCancel);
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background leaves the inflated layout to draw the dialog's own
        // background.
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        // Showing on a finishing activity would fail; in that case the dialog is silently not
        // shown and no callback ever fires.
        if (!activity.isFinishing()) {
            dialog.show();
            // The content view is set after show() so it replaces the alert's default layout.
            dialog.setContentView(view);

            WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
            // Width is 80% of the screen, for example 1080 px gives 864 px; the height is left
            // unchanged.
            p.width = (int) (DeviceInfo.screenWidth * 0.8);
            dialog.getWindow().setAttributes(p);
        }
    }

    /**
     * Consent dialog with agree and decline actions; the app name replaces each "Webplus" in the
     * text resource before the links are applied.
     */
    public static void agreeDialog(Activity activity,
                                   final AlertDialogConfirmListener confirmListener) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .create();
        View view = LayoutInflater.from(activity).inflate(
                R.layout.agree_welcome_dialog, null);

        SkinCornerButton agreeBtn = (SkinCornerButton) view.findViewById(R.id.agree_btn);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        TextView noAgreeTextView = (TextView) view.findViewById(R.id.not_agree_btn);
        TextView textContent = (TextView) view.findViewById(R.id.agree_dialog_content);
        String dailogInfo = activity.getResources().getString(R.string.agree_dailog);
        dailogInfo = dailogInfo.replaceAll("Webplus", activity.getResources().getString(R.string.app_name));
        textContent.setText(dailogInfo);
        noAgreeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (confirmListener != null) {
                    confirmListener.onCancel();
                }
            }
        });
        // Replaces the plain text just set with a spanned copy whose markers are clickable.
        changeTextColor(activity, textContent, dailogInfo);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        if (!activity.isFinishing()) {
            dialog.show();
            dialog.setContentView(view);

            WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
            p.width = (int) (DeviceInfo.screenWidth * 0.8);
            dialog.getWindow().setAttributes(p);
        }
    }

    /**
     * Links the first occurrence of each marker: privacy opens JluzhTermsActivity and the
     * agreement opens LuasServiceActivity. LinkMovementMethod is what makes the spans respond to
     * taps.
     */
    private static void changeTextColor(final Activity activity, TextView textView, final String allStr) {
        SpannableStringBuilder style = new SpannableStringBuilder(allStr);
        SudyClickableSpan privacyClickableSpan = new SudyClickableSpan() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, JluzhTermsActivity.class);
                activity.startActivity(intent);
            }

        };
        // For example, a marker found at index 10 spans 10 to 16, since each marker is six
        // characters long.
        int startPrivacy = style.toString().indexOf(mPrivacyStr);
        int endPrivacy = 0;
        // If the marker is absent, the span is an empty 0..0 range that no tap can hit.
        if (startPrivacy == -1) {
            startPrivacy = 0;
            endPrivacy = 0;
        } else {
            endPrivacy = startPrivacy + mPrivacyStr.length();
        }
        // EXCLUSIVE_INCLUSIVE lets text inserted right after the marker extend the link; the text
        // here is not edited afterwards.
        style.setSpan(privacyClickableSpan, startPrivacy, endPrivacy, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        SudyClickableSpan termClickableSpan = new SudyClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, LuasServiceActivity.class);
                activity.startActivity(intent);
            }
        };
        int startTerm = style.toString().indexOf(mAgreementStr);
        int endTerm = 0;
        if (startTerm == -1) {
            startTerm = 0;
            endTerm = 0;
        } else {
            endTerm = startTerm + mAgreementStr.length();
        }
        style.setSpan(termClickableSpan, startTerm, endTerm, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        textView.setText(style);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
