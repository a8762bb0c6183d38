/*
 * Edits the user's self-description text and the list of share options that decide who may see it,
 * then posts both to the server. On create, the editor is filled from intent extras and a request
 * fetches the share options; its response restores the previously chosen shares from the intent
 * and sets the visibility label. A picker activity can replace the chosen shares through
 * onActivityResult. Saving goes through saveContentToNet, and leaving goes through exitMethod,
 * which compares the current state against the intent's original values.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSelfDescripActivity extends SudyActivity implements View.OnTouchListener {
	private EditText selfDesContent;
	/**
	 * Set to false while a save request is pending and set back to true in both onSuccess and
	 * onFailure, so repeated taps on save send only one request.
	 */
	private boolean clickable = true;
	private boolean selfDescripCanUpdateContent;// 是否可以修改个性签名
	private String cannotUpdateSelfDesTip;// 不能修改的话弹出的提示框

	TextView sharecontentTextView;
	LinearLayout shareLayout;
	/**
	 * The share items currently chosen. The options response fills it from the intent, the picker
	 * result replaces it, and saveContentToNet and exitMethod read it.
	 */
	private ArrayList<AttributesItem> listPreviliege = new ArrayList<AttributesItem>();

	/**
	 * Set to true by exitMethod when the text or the share list differs from the values the screen
	 * was opened with.
	 */
	private boolean isDataChange = false;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_update_selfdesc);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleBack(true, 0);
		setTitleName("个性签名");
		setTitleRightText("保存");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		// The right-hand title text is the save button.
		if (id == R.id.title_rightTv) {
			saveContentToNet();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selfDesContent = (EditText) findViewById(R.id.update_self_view);
		selfDesContent.setOnClickListener(tipListener);

		// The request is asynchronous, so its handler fills listPreviliege and sets
		// sharecontentTextView only after a response arrives.
		getTypesSharesFromNet();

		ScrollView sView = (ScrollView) findViewById(R.id.scroll_view_self_des);
		sView.smoothScrollTo(0, 0);

		loadIntentData();

		selfDesContent.setOnTouchListener(this);

		sharecontentTextView = (TextView) findViewById(R.id.share_content_textview);
		shareLayout = (LinearLayout) findViewById(R.id.updateselfino_share_layout);

		shareLayout.setOnClickListener(selectShareListener);
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitMethod();

		}
	};
	boolean isOpen = true;

	private View.OnClickListener selectShareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), SelectTypeSharePopupWindow.class);
			intent.putExtra("shares", listPreviliege);
			intent.putExtra("fromType", "个人签名");
			intent.putExtra("option", 2);
			// The request code 3042 must match the case in onActivityResult. The picker receives
			// the current shares along with the fromType and option extras.
			startActivityForResult(intent, 3042);
		}
	};

	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveContentToNet();
		}
	};

	/**
	 * 退出页面，有修改时提示是否保存
	 */
	private void exitMethod() {
		String content = getIntent().getStringExtra("selfDesContent");
		if (content == null)
			content = "";
		// A missing original text counts as empty, so an untouched empty field is not reported as
		// a change.
		if (!content.equals(selfDesContent.getText().toString())) {
			isDataChange = true;
		}
		// The share lists count as unchanged only when they are the same size and every original
		// item is found in the current list by AttributesItem.equals. For example, an original of
		// [p] and a current list of [p] is unchanged, while [p] against [a, b] differs in size and
		// counts as a change.
		ArrayList<AttributesItem> listPreviliegeContent = (ArrayList<AttributesItem>) (getIntent().getSerializableExtra(
				"selfDesPriviList"));
		if (listPreviliegeContent.size() == listPreviliege.size()) {
			for (AttributesItem item : listPreviliegeContent) {
				if (!listPreviliege.contains(item)) {
					isDataChange = true;
					break;
				}
			}
		} else {
			isDataChange = true;
		}
		if (isDataChange) {
			// Confirming starts a save, and the screen closes only if that save succeeds.
			// Cancelling closes the screen without saving.
			AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
				@Override
				public void onConfirm() {
					saveContentToNet();
				}

				@Override
				public void onCancel() {
					super.onCancel();
					finish();
				}
			}, false, "您有数据修改，是否保存？");
		} else {
			finish();
		}
	}

	private void saveContentToNet() {
		String content = selfDesContent.getText().toString();

		// Text longer than 200 characters shows a toast and sends nothing.
		if (content.length() > 200) {
			toast("输入的长度超过最大长度");
			return;
		}
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				selfDesContent.getWindowToken(), 0);

		// This guard comes after the keyboard is hidden, so the keyboard still hides on a repeated
		// tap while a save is pending.
		if (!clickable) {
			return;
		}
		clickable = false;

		RequestParams params = new RequestParams();
		params.put("selfIntro", content);
		String selfDescripShareString = "";
		final List<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
		// Builds a comma-joined string of the selected ids, where the "p" item adds only a
		// separator. For example, selecting p then a gives ",a," and then ",a"; selecting only p
		// gives "," and then ""; selecting x and y gives "x,y".
		for (AttributesItem item : listPreviliege) {
			if (item.isSelect()) {
				if (item.getId().equals("p")) {
					selfDescripShareString += ",";
				} else {
					selfDescripShareString += item.getId();
					selfDescripShareString += ",";
				}
				selfDesPriviList.add(item);
			}
		}
		// Drops the trailing comma. An empty string stays empty.
		selfDescripShareString = selfDescripShareString.length() > 0 ? selfDescripShareString.substring(0,
				selfDescripShareString.length() - 1) : selfDescripShareString;
		params.put("shares", selfDescripShareString);

		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				clickable = true;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				clickable = true;
				if (response != null) {
					try {
						// A result of "1" means success: the text and selected items go back to
						// the caller with RESULT_OK and the screen closes. Any other result only
						// logs the reason and leaves the screen open.
						if (response.getString("result").equals("1")) {
							toast("修改成功");
							Intent intent = new Intent();
							intent.putExtra("selfDesContent", selfDesContent.getText().toString());
							intent.putExtra("listPreviliege", (Serializable) selfDesPriviList);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	// 获取某种类型字段可选项和权限列表
	private void getTypesSharesFromNet() {
		RequestParams params = new RequestParams();
		// Requests the share options for the "phone" attribute type.
		params.put("type", "phone");

		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray sharesArray = response.getJSONObject("data").getJSONArray("shares");

							// Builds a JSON array that starts with the "p" option (不公开), followed
							// by the server's shares. It is stored in persistent preferences under
							// "shares_other_attributes".
							JSONArray shares_other_attributes = new JSONArray();
							JSONObject shareObject0 = new JSONObject();
							shareObject0.put("key", "p");
							shareObject0.put("name", "不公开");
							shares_other_attributes.put(shareObject0);

							for (int i = 0; i < sharesArray.length(); i++) {
								JSONObject object = sharesArray.getJSONObject(i);
								JSONObject shareObject = new JSONObject();
								shareObject.put("key", object.get("key"));
								shareObject.put("name", object.get("name"));

								shares_other_attributes.put(shareObject);
							}
							// The selection shown comes from the intent extra, not from the
							// server's shares list.
							ArrayList<AttributesItem> listSelfDesPriviList = (ArrayList<AttributesItem>) (getIntent()
									.getSerializableExtra("selfDesPriviList"));
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(
									"shares_other_attributes",
									shares_other_attributes.toString());
							listPreviliege.clear();
							listPreviliege.addAll(listSelfDesPriviList);
							String content = "";
							// Label rule: a single "p" gives 不公开, a single "a" gives 完全公开, and any
							// other list, including an empty one, gives 半公开. onActivityResult uses
							// the same mapping.
							if (listPreviliege.size() == 1 && "p".equals(listPreviliege.get(0).getId())) {
								content = "不公开";
							} else if (listPreviliege.size() == 1 && "a".equals(listPreviliege.get(0).getId())) {
								content = "完全公开";
							} else {
								content = "半公开";
							}
							sharecontentTextView.setText(content);
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private void loadIntentData() {
		Intent intent = getIntent();
		String selfDesContent = intent.getStringExtra("selfDesContent");
		// When the extra is absent, the text is editable by default.
		selfDescripCanUpdateContent = intent.getBooleanExtra("selfDescripCanUpdateContent", true);
		cannotUpdateSelfDesTip = intent.getStringExtra("cannotUpdateSelfDesTip");
		if (selfDesContent == null)
			selfDesContent = "";

		this.selfDesContent.setText(selfDesContent);

		if (selfDescripCanUpdateContent) {
			this.selfDesContent.setEnabled(true);
			this.selfDesContent.setSelection(selfDesContent.length());
		} else {
			// When editing is not allowed, the field cannot take focus, so the keyboard stays
			// closed. Clicks still reach tipListener, which explains why.
			this.selfDesContent.setFocusable(false);
			this.selfDesContent.setFocusableInTouchMode(false);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.update_self_view:
			// While a finger is on the editor, the parent ScrollView is asked not to intercept
			// touches, so the editor can scroll its own text. ACTION_UP releases this. Returning
			// false lets the EditText handle the event as usual.
			v.getParent().requestDisallowInterceptTouchEvent(true);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				v.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return false;
	}

	private View.OnClickListener tipListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!selfDescripCanUpdateContent) {
				// The tip dialog appears only when a non-empty tip was passed in.
				if (cannotUpdateSelfDesTip != null && !"".equalsIgnoreCase(cannotUpdateSelfDesTip)) {
					AlertDialogUtil.alert(activity, null, cannotUpdateSelfDesTip);
				}
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3042:
				// A picker result replaces the whole selection and updates the label. A null
				// result or missing extra leaves both unchanged.
				if (data != null && data.getSerializableExtra("sharesSelect") != null) {
					List<AttributesItem> currentList = (List<AttributesItem>) data.getSerializableExtra("sharesSelect");
					listPreviliege.clear();
					listPreviliege.addAll(currentList);

					String content = "";
					if (currentList.size() == 1 && "p".equals(currentList.get(0).getId())) {
						content = "不公开";
					} else if (currentList.size() == 1 && "a".equals(currentList.get(0).getId())) {
						content = "完全公开";
					} else {
						content = "半公开";
					}
					sharecontentTextView.setText(content);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The back key takes the same change check as the title back action.
		exitMethod();
	}
}
