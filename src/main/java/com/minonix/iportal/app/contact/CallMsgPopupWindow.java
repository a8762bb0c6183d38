/*
 * Shows a popup whose action rows are built at runtime from the intent extras: each number gets a
 * dial row and, in callMsg mode, a text-message row, with thin lines between rows. Tapping a row,
 * the cancel button or the background closes the screen.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ToastUtil;

import java.util.regex.Pattern;

/**
 * 拨号/短信选择弹窗。Extras: "phoneNum" (one number, or several split by ",", "，" or "|" when
 * "isManyNumber" is true) and "type": "call" offers dialling, "callMsg" (a mobile) offers dialling
 * and a text message. A choice opens the dialler or the SMS app with the number and closes the popup.
 */
public class CallMsgPopupWindow extends SudyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate so that no title bar is built for the popup.
		isNeedToolbar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_msg_popup);

		Intent intent = getIntent();
		String phoneNum = intent.getStringExtra("phoneNum");
		boolean canMsg = "callMsg".equals(intent.getStringExtra("type"));
		String[] numbers;
		if (phoneNum == null) {
			numbers = new String[0];
		} else if (intent.getBooleanExtra("isManyNumber", false)) {
			// For example, "123, 456|789" splits into "123", " 456" and "789"; the spaces are
			// trimmed below.
			numbers = Pattern.compile("(\\,)|(\\|)|(\\，)").split(phoneNum);
		} else {
			numbers = new String[]{phoneNum};
		}

		LinearLayout items = (LinearLayout) findViewById(R.id.call_msg_items);
		for (String number : numbers) {
			final String num = number.trim();
			// Empty pieces, such as those from "1,,2" or a trailing separator, add no rows; with
			// no numbers at all, only the cancel button remains.
			if (num.length() == 0) {
				continue;
			}
			// ACTION_DIAL opens the dialler with the number filled in and needs no call
			// permission; the user still presses call.
			addItem(items, "呼叫 " + num, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num)));
			if (canMsg) {
				addItem(items, "发送短信 " + num, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + num)));
			}
		}

		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.call_msg_cancel).setOnClickListener(close);
		findViewById(R.id.call_msg_root).setOnClickListener(close);
	}

	private void addItem(LinearLayout items, String text, final Intent action) {
		// Separator lines go only between rows, so the first row has none above it.
		if (items.getChildCount() > 0) {
			View line = new View(this);
			line.setBackgroundColor(Color.parseColor("#FFE0E0E0"));
			items.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		TextView item = new TextView(this);
		item.setText(text);
		item.setGravity(Gravity.CENTER);
		item.setTextColor(Color.parseColor("#FF1E88E5"));
		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking resolveActivity avoids the exception startActivity throws when no app
				// handles the intent; the popup closes either way.
				if (action.resolveActivity(getPackageManager()) != null) {
					startActivity(action);
				} else {
					ToastUtil.show("没有可用的拨号或短信应用");
				}
				finish();
			}
		});
		items.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				UICommonUtil.dp2px(this, 50)));
	}
}
