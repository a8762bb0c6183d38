/*
 * Shows the privacy notice with agree and disagree buttons and returns the user's choice to the
 * activity that started this one for a result.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class JluzhPrivacyTipsActivity extends SudyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jluzh_privacy_tips);
        initView();
    }

    private void initView() {
        findViewById(R.id.agree_privacy_btn).setOnClickListener(this);
        findViewById(R.id.disagree_privacy_btn).setOnClickListener(this);
    }

    /**
     * Both buttons finish with RESULT_OK, so the caller must read the boolean "isAgree" extra
     * rather than the result code to tell the answers apart. The extra is true for agree and false
     * for disagree.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        Intent intent;
        switch (view.getId()) {
            case R.id.agree_privacy_btn:
                intent = new Intent();
                intent.putExtra("isAgree", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.disagree_privacy_btn:
                intent = new Intent();
                intent.putExtra("isAgree", false);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }
}
