/*
 * Shows the signed-in user's gender and who may see it, lets the user edit both, sends the result
 * to the server and hands it back to the calling screen. onCreate reads the starting values from
 * the launching Intent, starts a request that caches the share options in preferences, and then
 * fills the views. Tapping the gender row or the share row opens SelectTypeSharePopupWindow for a
 * result, and onActivityResult writes the choice back into the text view or into sexPriviList.
 * Saving from the title button or from the back-press dialog runs updataDataToNet; on a "1" result
 * it returns the new gender and the selected share items with RESULT_OK and finishes.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSexActivity extends SudyActivity {

	private LinearLayout shareLayout;
	private LinearLayout typeLayout;
	private TextView contactTypeContentTextView;
	private TextView sharecontentTextView;
	private ImageView shareArrowView;
	private ImageView typeArrowView;
	private ImageView shareIconView;

	/**
	 * Both flags come from Intent extras and default to false; they decide whether each row shows
	 * its arrow and whether tapping it opens the picker.
	 */
	private boolean sexCanUpdateContent;
	private boolean sexCanUpdateShare;
	/**
	 * Shown as an alert when the gender row is tapped while editing is off; a null or empty tip
	 * shows nothing.
	 */
	private String cannotUpdateSexContentTip;
	/**
	 * Starting gender text; exitMethod reads it again from the Intent to detect edits.
	 */
	private String sexContent;

	private long myId;
	/**
	 * Guards against sending the save request twice: it is cleared before a request and set again
	 * on failure or on a non-"1" result.
	 */
	private boolean clickable = true;

	/**
	 * Current share selection; an item with id "p" stands for the not-public choice, and "a" for
	 * the fully public one.
	 */
	private ArrayList<AttributesItem> sexPriviList;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the title's right-hand "save" text starts a save here; other views are left to the
		// superclass.
		if (v.getId() == R.id.title_rightTv) {
			if (!clickable) {
				return;
			}
			clickable = false;
			updataDataToNet();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initIntent must run before initView, because initView reads the flags, the gender text
		// and the share list that it sets.
		initIntent();
		myId = SeuMobileUtil.getCurrentUserId();
		// The request is asynchronous, so initView runs without waiting for it.
		getSharesFromNet();
		initView();

	}

	@Override
	protected void initWidght() {
		super.initWidght();

		setTitleBack(true, 0);
		setTitleName("性别");
		setTitleRightText("保存");
	}

	private void initView() {
		shareLayout = (LinearLayout) findViewById(R.id.updateselfino_share_layout);
		shareLayout.setOnClickListener(selectShareListener);

		sharecontentTextView = (TextView) findViewById(R.id.share_content_textview);
		shareArrowView = (ImageView) findViewById(R.id.share_arrow_view);

		typeLayout = (LinearLayout) findViewById(R.id.updateselfino_type_layout);
		contactTypeContentTextView = (TextView) findViewById(R.id.phone_type_content_textview);
		typeArrowView = (ImageView) findViewById(R.id.update_sex_arrow_view);
		shareIconView = (ImageView) findViewById(R.id.sex_share_icon_view);
		typeLayout.setOnClickListener(selectTypeListener);
		if (sexCanUpdateContent) {
			typeArrowView.setVisibility(View.VISIBLE);
		} else {
			typeArrowView.setVisibility(View.INVISIBLE);
		}
		if (sexCanUpdateShare) {
			shareArrowView.setVisibility(View.VISIBLE);
		} else {
			shareArrowView.setVisibility(View.INVISIBLE);
		}
		if (sexContent != null) {
			contactTypeContentTextView.setText(sexContent);
		}
		String priviContentString = "";
		// Picks the share label and icon: null, empty or a single "p" item gives not public; a
		// single "a" item gives fully public; anything else, such as [a, b] or one item with
		// another id, gives semi-public.
		if (sexPriviList == null || sexPriviList.size() == 0) {
			priviContentString = "不公开";
			shareIconView.setImageResource(R.drawable.limit_totally_close);
		} else if (sexPriviList.size() == 1 && "p".equals(sexPriviList.get(0).getId())) {
			priviContentString = "不公开";
			shareIconView.setImageResource(R.drawable.limit_totally_close);
		} else if (sexPriviList.size() == 1 && "a".equals(sexPriviList.get(0).getId())) {
			priviContentString = "完全公开";
			shareIconView.setImageResource(R.drawable.limit_totally_open);
		} else {
			priviContentString = "半公开";
			shareIconView.setImageResource(R.drawable.limit_some_open);
		}
		sharecontentTextView.setText(priviContentString);

	}

	private void initIntent() {

		sexCanUpdateContent = getIntent().getBooleanExtra("sexCanUpdateContent", false);
		sexCanUpdateShare = getIntent().getBooleanExtra("sexCanUpdateShare", false);
		cannotUpdateSexContentTip = getIntent().getStringExtra("cannotUpdateSexContentTip");
		sexContent = getIntent().getStringExtra("sexContent");
		// Unchecked cast; the field stays null when the extra is absent.
		sexPriviList = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("sexPriviList");

	}

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_update_sexinfo);
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitMethod();
		}
	};

	private boolean isDataChange = false;

	private void exitMethod() {

		// Reloads the starting values so the comparison below is against what the screen was
		// opened with, not against the current edits.
		sexContent = getIntent().getStringExtra("sexContent");
		String contentStr = contactTypeContentTextView.getText().toString();
		if (!sexContent.equals(contentStr)) {
			isDataChange = true;
		}
		ArrayList<AttributesItem> listPreviliege = (ArrayList<AttributesItem>) getIntent()
				.getSerializableExtra("sexPriviList");
		// With equal sizes, each starting item must be found in the current list by
		// AttributesItem.equals; for example, a start of [a] and a current list of [a, b] differ
		// in size, so the data counts as changed.
		if (listPreviliege.size() == sexPriviList.size()) {
			for (AttributesItem preferencevo : listPreviliege) {
				if (!sexPriviList.contains(preferencevo)) {
					isDataChange = true;
					break;
				}
			}
		} else {
			isDataChange = true;
		}

		if (isDataChange) {
			AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

				@Override
				public void onConfirm() {
					updataDataToNet();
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

	@Override
	public void onBackPressed() {
		// super is not called, so the back key always goes through the change check before the
		// screen closes.
		exitMethod();
	}

	private View.OnClickListener sendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!clickable) {
				return;
			}
			clickable = false;
			updataDataToNet();
		}
	};
	private View.OnClickListener selectShareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!sexCanUpdateShare) {
				return;
			}
			// Option 2 with the current list as "shares" opens the share picker; request code 3042
			// is matched in onActivityResult.
			Intent intent = new Intent(getApplicationContext(), SelectTypeSharePopupWindow.class);
			intent.putExtra("fromType", "phone");
			intent.putExtra("option", 2);
			intent.putExtra("shares", sexPriviList);
			startActivityForResult(intent, 3042);
		}
	};
	private View.OnClickListener selectTypeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When gender editing is off, the picker is not opened; only the optional tip is
			// shown.
			if (!sexCanUpdateContent) {
				if (cannotUpdateSexContentTip != null && !"".equalsIgnoreCase(cannotUpdateSexContentTip)) {
					AlertDialogUtil.alert(activity, null, cannotUpdateSexContentTip);
				}
				return;
			}
			Intent intent = new Intent(getApplicationContext(), SelectTypeSharePopupWindow.class);
			intent.putExtra("fromType", "phone");
			// Option 3 opens the gender picker, preselected with the text now shown; its answer
			// returns under request code 3040.
			intent.putExtra("option", 3);
			intent.putExtra("sexSelect", contactTypeContentTextView.getText());

			startActivityForResult(intent, 3040);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed pickers leave the screen unchanged.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == 3042) {
			if (data != null) {
				if (data.getSerializableExtra("sharesSelect") != null) {
					List<AttributesItem> listPreviliege = (List<AttributesItem>) data
							.getSerializableExtra("sharesSelect");
					String priviContentString = "";
					// Same label and icon rules as initView, applied to the picker's answer, which
					// also replaces sexPriviList.
					if (null != listPreviliege && listPreviliege.size() != 0) {
						if (listPreviliege.size() == 1 && "p".equals(listPreviliege.get(0).getId())) {
							priviContentString = "不公开";
							sexPriviList = (ArrayList<AttributesItem>) listPreviliege;
							shareIconView.setImageResource(R.drawable.limit_totally_close);
						} else if (listPreviliege.size() == 1 && "a".equals(listPreviliege.get(0).getId())) {
							priviContentString = "完全公开";
							sexPriviList = (ArrayList<AttributesItem>) listPreviliege;
							shareIconView.setImageResource(R.drawable.limit_totally_open);
						} else {
							priviContentString = "半公开";
							sexPriviList = (ArrayList<AttributesItem>) listPreviliege;
							shareIconView.setImageResource(R.drawable.limit_some_open);
						}
					} else {
						// Reached only with an empty list, since the extra was checked for null
						// above; the empty list is kept and later sends an empty "shares" value.
						priviContentString = "不公开";
						sexPriviList = (ArrayList<AttributesItem>) listPreviliege;
						shareIconView.setImageResource(R.drawable.limit_totally_close);
					}
					sharecontentTextView.setText(priviContentString);
				}
			}
		} else if (requestCode == 3040) {
			if (data != null) {
				if (data.getStringExtra("sexSelect") != null) {
					contactTypeContentTextView.setText(data.getStringExtra("sexSelect"));
				}
			}
		}
	}

	/**
	 * Asks for the "phone" share options and stores them as a JSON string under
	 * "shares_other_attributes", with a not-public entry first. For example, server shares
	 * [{key:a, name:X}] are stored as [{key:p, name:不公开}, {key:a, name:X}]. Errors are only logged
	 * or passed to the superclass.
	 */
	private void getSharesFromNet() {
		RequestParams params = new RequestParams();
		params.put("type", "phone");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {

							JSONArray shares = response.getJSONObject("data").getJSONArray("shares");
							JSONArray sharesArray = new JSONArray();
							JSONObject noShow = new JSONObject();
							noShow.put("key", "p");
							noShow.put("name", "不公开");
							sharesArray.put(noShow);
							for (int i = 0; i < shares.length(); i++) {
								JSONObject shareJ = shares.getJSONObject(i);
								JSONObject share = new JSONObject();
								share.put("key", shareJ.get("key"));
								share.put("name", shareJ.get("name"));
								sharesArray.put(share);
							}
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(
									"shares_other_attributes", sharesArray.toString());
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 更新数据到后台
	 */
	private void updataDataToNet() {
		RequestParams params = new RequestParams();

		String address = contactTypeContentTextView.getText().toString();
		String priviString = "";
		// Nothing is sent when there is no share list.
		if (null == address || null == sexPriviList) {
			return;
		}
		// "男" is sent as gender 1 and "女" as 2; any other text, empty text included, sends no
		// gender parameter.
		if (!address.equals("")) {
			if (address.equals("男")) {
				params.put("gender", 1);
			} else if (address.equals("女")) {
				params.put("gender", 2);
			}
		}
		List<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
		// Only selected items are sent. Their ids are joined with commas, and "p" adds just the
		// comma. Selected [a, b] builds "a,b," and sends "a,b"; selected [p] builds "," and sends
		// ""; selected [p, a] sends ",a".
		for (AttributesItem preferencevo2 : sexPriviList) {
			if (preferencevo2.isSelect()) {
				if (preferencevo2.getId().equals("p")) {
					priviString = priviString + ",";
				} else {
					priviString += preferencevo2.getId() + ",";
				}
				// These selected items, not the whole list, are what the caller receives on
				// success.
				selfDesPriviList.add(preferencevo2);
			}
		}
		// Drops the trailing comma left by the loop above; an empty string is left as is.
		priviString = priviString.length() > 0 ? priviString.substring(0, priviString.length() - 1) : priviString;
		params.put("shares", priviString);
		params.setNeedLogin(true);

		SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				clickable = true;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// On a JSONException or a null response, clickable is not reset. A non-"1"
						// result and onFailure re-enable the save button.
						if (response.getString("result").equals("1")) {
							toast("修改成功");
							Intent intent = new Intent();
							// The caller gets back the gender text as shown and the selected share
							// items, then the screen closes.
							intent.putExtra("sexContent",contactTypeContentTextView.getText().toString());
							intent.putExtra("listPreviliege", (Serializable) selfDesPriviList);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							clickable = true;
							toast(response.getString("reason"));
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
}
