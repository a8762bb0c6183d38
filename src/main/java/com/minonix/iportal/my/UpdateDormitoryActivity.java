/*
 * Lets the user edit a dormitory text and its sharing choice, both passed in through Intent
 * extras, and posts them back to the server. onCreate first reads the extras into fields, then
 * fires a request that caches the available share options in preferences, then binds the views
 * using those fields. The share choice is picked in SelectTypeSharePopupWindow and comes back on
 * request code 3042, replacing dormitoryPriviList and its label. Saving runs from the title's
 * right text and is guarded by clickable. Back compares the current state with the original extras
 * and asks before leaving unsaved changes.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDormitoryActivity extends SudyActivity {

	private EditText contactTypeContentTextView;
	/**
	 * Read from the extras; when false the share row shows no arrow and taps on it do nothing.
	 */
	private boolean dormitoryCanUpdateShare;
	private TextView sharecontentTextView;
	private ImageView shareArrowView;
	private ImageView shareIconView;
	private LinearLayout shareLayout;
	/**
	 * Message shown when the user taps the dormitory field while editing is not allowed; nothing
	 * is shown when it is null or empty.
	 */
	private String cannotUpdateDormitoryContentTip;
	private boolean dormitoryCanUpdateContent;
	private String dormitoryContent;
	/**
	 * Current sharing selection: it starts from the extra, is replaced by each picker result and
	 * is sent on save.
	 */
	private ArrayList<AttributesItem> dormitoryPriviList;
	/**
	 * One-shot guard so a second tap cannot start a second save while one is in flight.
	 */
	private boolean clickable = true;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_update_dormitory);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleBack(true, 0);
		setTitleName("修改宿舍");
		// The right title text acts as the save button and is handled in onClick.
		setTitleRightText("保存");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int viewId = v.getId();
		switch (viewId) {
		case R.id.title_rightTv:
			// Ignore taps until the previous save has failed or been rejected.
			if(!clickable)
				return;
			clickable = false;
			updataDataToNet();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView reads the fields set here, so this must run before it.
		initIntent();
		getSharesFromNet();
		initView();
	}

	private void initView ( ) {
		shareLayout = (LinearLayout) findViewById(R.id.updateselfino_share_layout);
		shareLayout.setOnClickListener(selectShareListener);
		sharecontentTextView = (TextView) findViewById(R.id.share_content_textview);
		shareArrowView = (ImageView) findViewById(R.id.share_arrow_view);
		contactTypeContentTextView = (EditText) findViewById(R.id.phone_type_content_textview);
		shareIconView = (ImageView) findViewById(R.id.sex_share_icon_view);
		contactTypeContentTextView.setOnClickListener(selectTypeListener);
		
		// Without edit rights the field cannot take focus, so it shows the text but cannot be
		// typed into.
		if(!dormitoryCanUpdateContent){
			contactTypeContentTextView.setFocusable(false);
			contactTypeContentTextView.setFocusableInTouchMode(false);
		}else{
			contactTypeContentTextView.setEnabled(true);
		}

		if (dormitoryCanUpdateShare) {
			shareArrowView.setVisibility(View.VISIBLE);
		} else {
			shareArrowView.setVisibility(View.INVISIBLE);
		}

		if( dormitoryContent != null ){
			contactTypeContentTextView.setText(dormitoryContent);	
		}
		String previliegeShowText = "";
		// Label rule: a single "p" item means not public, a single "a" item means fully public,
		// and any other non-empty list means semi-public. For example, ["a", "b"] gives
		// semi-public, while a null or empty list falls to not public.
		if (dormitoryPriviList != null && dormitoryPriviList.size() != 0) {

			if (dormitoryPriviList.size() == 1 && "p".equals(dormitoryPriviList.get(0).getId())) {
				previliegeShowText = "不公开";
				shareIconView.setImageResource(R.drawable.limit_totally_close);
			} else if (dormitoryPriviList.size() == 1 && "a".equals(dormitoryPriviList.get(0).getId())) {
				previliegeShowText = "完全公开";
				shareIconView.setImageResource(R.drawable.limit_totally_open);
			} else {
				previliegeShowText = "半公开";
				shareIconView.setImageResource(R.drawable.limit_some_open);
			}
		} else {
			previliegeShowText = "不公开";
			shareIconView.setImageResource(R.drawable.limit_totally_close);
		}
		sharecontentTextView.setText(previliegeShowText);
	
	}
	
	private void initIntent(){
		dormitoryCanUpdateContent = getIntent().getBooleanExtra("dormitoryCanUpdateContent",false);
		dormitoryCanUpdateShare = getIntent().getBooleanExtra("dormitoryCanUpdateShare",false);
		cannotUpdateDormitoryContentTip = getIntent().getStringExtra("cannotUpdateDormitoryContentTip");
		dormitoryContent = getIntent().getStringExtra("dormitoryContent");
		dormitoryPriviList = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("dormitoryPriviList");
	}
	
	private void exitMethod() {
		// Text changes are found by comparing the field with the original extra.
		if (!getIntent().getStringExtra("dormitoryContent").equals(contactTypeContentTextView.getText().toString())) {
			isDataChange = true;
		}
		ArrayList<AttributesItem> listTem = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("dormitoryPriviList");
		// Lists of equal size count as unchanged only if every original item is found in the
		// current list, so matching relies on AttributesItem's equals. For example, an original
		// [p] and a current [a] have the same size, but p is missing, so the data counts as
		// changed.
		if (listTem.size() == dormitoryPriviList.size()) {

			for (AttributesItem attribute : listTem) {
				if (dormitoryPriviList.contains(attribute)) {

				} else {
					isDataChange = true;
					break;
				}
			}
		} else {
			isDataChange = true;
		}

		if (isDataChange ) {
			// Confirm saves the changes; cancel closes the screen without saving.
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
	
	
	/**
	 * Once set to true it stays true for the rest of this activity's life.
	 */
	private boolean isDataChange = false;
	@Override
	public void onBackPressed() {

		exitMethod();
	}
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitMethod();
		}
	};
	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same one-shot guard as the title save button.
			if(!clickable)
				return;
			clickable = false;
			updataDataToNet();
		}
	};

	private View.OnClickListener selectShareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker opens only with share edit rights; it receives the current list and
			// returns its choice through onActivityResult.
			if (dormitoryCanUpdateShare) {
				Intent intent = new Intent(getApplicationContext(), SelectTypeSharePopupWindow.class);
				intent.putExtra("fromType", "phone");
				intent.putExtra("option", 2);
				intent.putExtra("shares", dormitoryPriviList);
				startActivityForResult(intent, 3042);

			}
		}
	};
	private View.OnClickListener selectTypeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (dormitoryCanUpdateContent) {
			} else {
				// Editing rights are fixed by the extras, so this tap only explains why the field
				// is locked.
				if(cannotUpdateDormitoryContentTip != null && !"".equalsIgnoreCase(cannotUpdateDormitoryContentTip)){
					AlertDialogUtil.alert(activity, null,cannotUpdateDormitoryContentTip);
				}
			}
		}
	};

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the current selection and label untouched.
		if (resultCode != RESULT_OK){
			return;
		}
		if (requestCode == 3042) {
			// Applies the same label rule as initView and replaces dormitoryPriviList with the
			// picker's list in every branch.
			if (data != null && data.getSerializableExtra("sharesSelect") != null) {
				List<AttributesItem> sharesSelect = (List<AttributesItem>) data.getSerializableExtra("sharesSelect");
				String previliegeShowText = "";
				if (sharesSelect != null && sharesSelect.size() != 0) {

					if (sharesSelect.size() == 1 && "p".equals(sharesSelect.get(0).getId())) {
						previliegeShowText = "不公开";
						dormitoryPriviList = (ArrayList<AttributesItem>) sharesSelect;
						shareIconView.setImageResource(R.drawable.limit_totally_close);
					} else if (sharesSelect.size() == 1 && "a".equals(sharesSelect.get(0).getId())) {
						previliegeShowText = "完全公开";
						dormitoryPriviList = (ArrayList<AttributesItem>) sharesSelect;
						shareIconView.setImageResource(R.drawable.limit_totally_open);
					} else {
						previliegeShowText = "半公开";
						shareIconView.setImageResource(R.drawable.limit_some_open);
						dormitoryPriviList = (ArrayList<AttributesItem>) sharesSelect;

					}
				} else {
					previliegeShowText = "不公开";
					dormitoryPriviList = (ArrayList<AttributesItem>) sharesSelect;
					shareIconView.setImageResource(R.drawable.limit_totally_close);
				}
				sharecontentTextView.setText(previliegeShowText);
			}
		}
	}

	/**
	 * 从网络获取隐私选项
	 */
	private void getSharesFromNet() {

		RequestParams params = new RequestParams();
		// Asks for the share options of the "phone" attribute type, and the request needs a
		// logged-in session.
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

							JSONObject jsonObject = response.getJSONObject("data");
							JSONArray shares = jsonObject.getJSONArray("shares");
							// The stored list always starts with a fixed "p" / not public entry,
							// followed by the server's entries in order. For example, a server
							// list with only key "a" is stored as [p, a].
							JSONArray array = new JSONArray();

							JSONObject item = new JSONObject();
							item.put("key", "p");
							item.put("name", "不公开");
							array.put(item);

							for (int i = 0; i < shares.length(); i++) {
								JSONObject itemshare = shares.getJSONObject(i);

								JSONObject itemObject = new JSONObject();

								itemObject.put("key", itemshare.get("key"));
								itemObject.put("name", itemshare.get("name"));
								array.put(itemObject);
							}

							// The JSON text is cached under "shares_other_attributes", and this
							// screen does not read it back.
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("shares_other_attributes", array.toString());
						} else {
							// A result other than "1" is only logged; nothing in the UI changes.
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}

				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});

	}

	private void updataDataToNet() {
		RequestParams params = new RequestParams();
		
		String dormitory = contactTypeContentTextView.getText().toString();
		
		if(dormitory == null){
			return;
		}
		
		// Without a selection list nothing is posted.
		if (dormitory != null && dormitoryPriviList != null) {
			params.put("dormitory", dormitory);
			
		} else {
			return;
		}
		
		String shares = "";
		List<AttributesItem> selectShares = null;

		if (dormitoryPriviList != null){
			selectShares = new ArrayList<AttributesItem>();
			for (AttributesItem item : dormitoryPriviList) {
				// Only items marked selected are sent. The "p" id is sent as an empty entry, so
				// choosing p and a builds ",a," and trimming gives ",a"; choosing a alone gives
				// "a"; choosing p alone gives an empty string.
				if (item.isSelect()) {
					if (item.getId().equals("p")) {
						shares += "" + ",";
					} else {
						shares += item.getId() + ",";
					}
					selectShares.add(item);
				}
			}
			shares = shares.length() > 0 ? shares.substring(0, shares.length() - 1) : shares; // 去除末尾的逗号
			params.put("shares", shares);
		} else
			return;

		params.setNeedLogin(true);
		// The clickable flag is reset in onFailure and on a rejected save. A success finishes the activity, so
		// further taps do not matter.
		SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// On success the edited text and selection are returned to the caller
						// under "dormitoryContent" and "listPreviliege" before the screen closes.
						if (response.getString("result").equals("1")) {
							toast("修改成功");
							Intent intent = new Intent();
							intent.putExtra("dormitoryContent", contactTypeContentTextView.getText().toString());
							intent.putExtra("listPreviliege", dormitoryPriviList);

							setResult(RESULT_OK, intent);
							finish();

						} else {
							// A rejected save re-enables the button and shows the server's reason
							// both in the log and as a toast.
							clickable = true;
							SeuLogUtil.error(TAG, response.getString("reason"));
							toast(response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}

				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// A network failure re-enables saving so the user can retry.
				clickable = true;
			}
		});
	} 

}
