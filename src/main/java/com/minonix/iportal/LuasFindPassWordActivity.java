/*
 * Shows one of the account web pages in a SeuWebView, chosen by the int "fromType" extra: 1 opens
 * the password-change page, 2 the email verification page and 3 the password-recovery page.
 */
package com.minonix.iportal;

import android.os.Bundle;

import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

public class LuasFindPassWordActivity extends SudyActivity {

    private String findPwUrl = Urls.SERVER + "/_ids_mobile/retrievePassword";
    private String modifyPwUrl = Urls.SERVER + "/_ids_mobile/passUpdate";
    private String emailIdentifyUrl = Urls.SERVER + "/_ids_mobile/emailUpdate";
    // TargetType 335 使用的找回密码地址
    private String findPws = Urls.SERVER + "/_web/ids/initPasswordRecoveryApply.do";


    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_luas_find_pass_word);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_black);
        // initWidght and onCreate read fromType separately and must agree. A missing or unknown
        // value leaves the title unset, and onCreate then loads no page at all.
        int type = getIntent().getIntExtra("fromType", 0);
        if (type == 1) {
            setTitleName("密码修改");
        } else if (type == 2) {
            setTitleName("邮箱验证");
        } else if (type == 3) {
            setTitleName("找回密码");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SeuWebView freePhone = (SeuWebView) findViewById(R.id.web_findpw);
        int type = getIntent().getIntExtra("fromType", 0);
        if (type == 1) {
            freePhone.loadUrl(modifyPwUrl);
        } else if (type == 2) {
            freePhone.loadUrl(emailIdentifyUrl);
        } else if (type == 3) {
            // Type 3 uses findPws when TargetType is 335 and findPwUrl for any other target.
            if (Urls.TargetType == 335) {
                freePhone.loadUrl(findPws);
            } else {
                freePhone.loadUrl(findPwUrl);
            }

        }
    }
}
