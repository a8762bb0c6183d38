/*
 * Displays static reimbursement details as pairs of label and value text views for bank, code,
 * address and account. After the first layout pass, each label's gravity is set from its value's
 * line count. A one-line value keeps the label vertically centred beside it, while a wrapped value
 * pins the label to the top so it lines up with the first line. Each listener removes itself on
 * its first call, so the alignment is decided once and never re-evaluated.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class LuasReimburInfoActivity extends SudyActivity {
    /**
     * Each mTitle field is the label for the value view with the same suffix; only the label's
     * gravity is ever changed.
     */
    private TextView mTitleBank;
    private TextView mBank;
    private TextView mTitleCode;
    private TextView mCode;
    private TextView mTitleAddress;
    private TextView mAddress;
    private TextView mTitleAccount;
    private TextView mAccount;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_luas_reimbur_info_actiity);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("学院报销信息");
        setTitleBack(true, R.drawable.nav_back_black);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBank = (TextView) findViewById(R.id.bank);
        mTitleBank = (TextView) findViewById(R.id.title_bank);

        mTitleCode = (TextView) findViewById(R.id.title_code);
        mCode = (TextView) findViewById(R.id.code);
        mTitleAddress = (TextView) findViewById(R.id.title_address);
        mAddress = (TextView) findViewById(R.id.address);
        mTitleAccount = (TextView) findViewById(R.id.title_account);
        mAccount = (TextView) findViewById(R.id.account);


        // Line counts are only known after layout, which is why the checks run in global layout
        // listeners instead of directly in onCreate.
        ViewTreeObserver bankVto = mBank.getViewTreeObserver();
        ViewTreeObserver codeVto = mBank.getViewTreeObserver();
        ViewTreeObserver addressVto = mBank.getViewTreeObserver();
        ViewTreeObserver accountVto = mBank.getViewTreeObserver();

        bankVto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removed before doing any work, so later layout passes do not run this again.
                LuasReimburInfoActivity.this.mBank.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Exactly one line centres the label vertically; any other count gives top
                // alignment.
                if (LuasReimburInfoActivity.this.mBank.getLineCount() == 1) {
                    LuasReimburInfoActivity.this.mTitleBank.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    LuasReimburInfoActivity.this.mTitleBank.setGravity(Gravity.TOP);
                }
            }
        });
        // The code, address and account listeners repeat the bank rule, each for its own label and
        // value.
        codeVto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                LuasReimburInfoActivity.this.mCode.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (LuasReimburInfoActivity.this.mCode.getLineCount() == 1) {
                    LuasReimburInfoActivity.this.mTitleCode.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    LuasReimburInfoActivity.this.mTitleCode.setGravity(Gravity.TOP);
                }
            }
        });
        addressVto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                LuasReimburInfoActivity.this.mAddress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (LuasReimburInfoActivity.this.mAddress.getLineCount() == 1) {
                    LuasReimburInfoActivity.this.mTitleAddress.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    LuasReimburInfoActivity.this.mTitleAddress.setGravity(Gravity.TOP);
                }
            }
        });
        accountVto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                LuasReimburInfoActivity.this.mAccount.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (LuasReimburInfoActivity.this.mAccount.getLineCount() == 1) {
                    LuasReimburInfoActivity.this.mTitleAccount.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    LuasReimburInfoActivity.this.mTitleAccount.setGravity(Gravity.TOP);
                }
            }
        });
    }
}
