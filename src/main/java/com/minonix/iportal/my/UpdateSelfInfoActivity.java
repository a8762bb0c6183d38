/*
 * Adds or edits one contact attribute of the user, of the kind passed in the "type" extra
 * ("phone", "mail" or "im"). onCreate reads the intent into item and snapshots its old name,
 * content and shares. It then sets up the views and, when a kind is given, fetches the allowed
 * types and share options from the server, caching them in preferences. The type and share pickers
 * open SelectTypeSharePopupWindow, and onActivityResult writes the picks back into item. Save runs
 * checkChangeShake and then posts the attribute as JSON. Back compares against the snapshot and
 * offers to save.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSelfInfoActivity extends SudyActivity {
	private TextView contactTypeTextView;
	private TextView deleteContactTextView;
	private TextView contactTypeContentTextView;
	private TextView sharecontentTextView;
	private TextView titleNameTv;
	private LinearLayout typeLayout;
	private LinearLayout shareLayout;
	private EditText contactContentEditText;
	/**
	 * Kind taken from the "type" extra. When null there are no labels and no server fetch, and
	 * submit and both pickers do nothing.
	 */
	private String fromType;
	/**
	 * Cached types JSON read back from preferences. The type picker refuses to open while it
	 * equals "".
	 */
	String typesSharedPreferences;
	/**
	 * Attribute being edited. It is null when the screen is opened for adding, until the first
	 * type returned by the server creates one.
	 */
	private ContactSomeOneItem item;
	private ImageView typeArrowView;
	private ImageView shareArrowView;
	private ImageView shareIconView;
	private boolean clickable = true;//保存按钮是否可点击
	/**
	 * Snapshot fields filled by initData and compared by exitActivity to decide whether to prompt
	 * for saving.
	 */
	private String oldContent ="";
	private String oldName = "";
	/**
	 * Holds the item's permission entries in a list of its own, compared later by size and
	 * contains() against the item's current list.
	 */
	private List<AttributesItem> oldShare = new ArrayList<AttributesItem>();

	private OnClickListener rightListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			submit();	
		}
	};
	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			exitActivity();	
		}
	};

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_update_selfinfo);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleBack(true, 0);
		setTitleRightText("保存");
		titleNameTv = (TextView) findViewById(R.id.title_name);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The save button in the title bar.
		if(v.getId()==R.id.title_rightTv){
			SoftInputUtil.hideSoftInput(v);
			submit();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must run before initView, because initView branches on fromType and item. The
		// fetch comes last because its callbacks touch views set up by initView.
		initData();
		initView(savedInstanceState);
		if(fromType != null){
			getTypesSharesFromNet();
		}
	}

	private void initView(Bundle savedInstanceState) {
		contactTypeTextView = (TextView) findViewById(R.id.contact_type_textview);
		deleteContactTextView = (TextView) findViewById(R.id.delete_textview);
		deleteContactTextView.setOnClickListener(deleteContactListener);
		typeLayout = (LinearLayout) findViewById(R.id.updateselfino_type_layout);
		typeLayout.setOnClickListener(selectTypeListener);
		shareLayout = (LinearLayout) findViewById(R.id.updateselfino_share_layout);
		shareLayout.setOnClickListener(selectShareListener);
		contactTypeContentTextView = (TextView) findViewById(R.id.phone_type_content_textview);
		sharecontentTextView = (TextView) findViewById(R.id.share_content_textview);
		contactContentEditText = (EditText) findViewById(R.id.contact_content_edittext);
		// The content field keeps this listener even when made non-focusable, so clicking a locked
		// field can still show the explanatory tip.
		contactContentEditText.setOnClickListener(tipListener);
		typeArrowView = (ImageView) findViewById(R.id.updatecotact_arrow_view);
		shareArrowView = (ImageView) findViewById(R.id.share_arrow_view);
		shareIconView = (ImageView) findViewById(R.id.share_icon_view);
		//设置标题和删除按钮状态
		initActionBar();
		if(fromType != null){
			if("phone".equals(fromType)){
				contactTypeTextView.setText("电话");
				deleteContactTextView.setText("删除电话");
				contactContentEditText.setHint("请输入您的电话");
			}else if("mail".equals(fromType)){
				contactTypeTextView.setText("邮箱");
				deleteContactTextView.setText("删除邮箱");
				contactContentEditText.setHint("请输入您的邮箱");
			}else if("im".equals(fromType)){
				contactTypeTextView.setText("号码");
				deleteContactTextView.setText("删除其他联系方式");
				contactContentEditText.setHint("请输入其他联系方式");
			}
		}
		if(item != null){
			// User-defined (extra) items allow both pickers. System items hide the type arrow,
			// show the share arrow only if shares may change, and lock the content if it may not
			// change.
			if(item.isExtra()){
				typeArrowView.setVisibility(View.VISIBLE);
				shareArrowView.setVisibility(View.VISIBLE);
			}else {
				if(!item.isCanUpdateShare()){
					shareArrowView.setVisibility(View.INVISIBLE);
				}else {
					shareArrowView.setVisibility(View.VISIBLE);
				}
							//内容不可以修改的情况下，设置不能选中
				if(!item.isCanUpdateContent()){
					// Not focusable, so it cannot be typed into, but clicks still reach
					// tipListener.
					contactContentEditText.setFocusable(false);
					contactContentEditText.setFocusableInTouchMode(false);
				}else {
					contactContentEditText.setEnabled(true);
				}
				typeArrowView.setVisibility(View.INVISIBLE);
			}
			if(item.getContent() != null){
				contactContentEditText.setText(item.getContent());
				if(item.getContent() != null){
					// Places the cursor after the existing text.
					contactContentEditText.setSelection(item.getContent().length());
				}
			}
			if(item.getName() != null){
				contactTypeContentTextView.setText(item.getName());
			}
			String shareTag;
			// A single "p" entry means not public, and a single "a" entry means fully public.
			// Anything else, such as an empty list or ["a","b"], falls to the partly public icon
			// and label.
			if(item.getPermission().size()==1&&"p".equals(item.getPermission().get(0).getId())){
				shareIconView.setImageResource(R.drawable.limit_totally_close);
				shareTag = "不公开";
			}
			else if(item.getPermission().size()==1&&"a".equals(item.getPermission().get(0).getId())){
				shareIconView.setImageResource(R.drawable.limit_totally_open);
				shareTag = "完全公开";
			}
			else{
				shareIconView.setImageResource(R.drawable.limit_some_open);
				shareTag = "半公开";
			}
			sharecontentTextView.setText(shareTag);
		}else {
			// Adding a new entry: it starts as not public, with both pickers available.
			shareIconView.setImageResource(R.drawable.limit_totally_close);
			sharecontentTextView.setText("不公开");
			typeArrowView.setVisibility(View.VISIBLE);
			shareArrowView.setVisibility(View.VISIBLE);
		}
	}
	
	private void initData() {
		Intent intent = getIntent();
		fromType = intent.getStringExtra("type");
		if(intent.getSerializableExtra("contactsome") != null){
			item = (ContactSomeOneItem) intent.getSerializableExtra("contactsome");
			oldContent = item.getContent();
			oldName = item.getName();
			// Copied into oldShare rather than kept as a reference to the item's list.
			oldShare.addAll(item.getPermission());
		}
	}

	/**
	 * 设置标题栏文字和删除按钮的状态
	 */
	private void initActionBar() {
		
		// The title text depends on the kind and on whether an existing item was passed in (edit)
		// or not (add).
		if(fromType != null){
			if("phone".equals(fromType)){
				if (item == null) {
					//从添加信息进入标题栏显示添加联系电话
					titleNameTv.setText("添加联系电话");
				}
				//从修改信息进入标题栏显示修改联系电话
				else {
					titleNameTv.setText("修改联系电话");
				}
			}else if("mail".equals(fromType)){
				if (item == null) {
					//从添加信息进入标题栏显示添加邮箱
					titleNameTv.setText("添加邮箱");
				}
				//从修改信息进入标题栏显示修改邮箱
				else {
					titleNameTv.setText("修改邮箱");
				}
			}else if("im".equals(fromType)){
				if (item == null) {
					//从添加信息进入标题栏显示添加其他联系方式
					titleNameTv.setText("添加其他联系方式");
				}
				//从修改信息进入标题栏显示修改其他联系方式
				else {
					titleNameTv.setText("修改其他联系方式");
				}
			}
		}
		// Delete is hidden when adding. For system items it is shown greyed out and disabled, and
		// it is enabled only for extra items.
		if(item == null){
			deleteContactTextView.setVisibility(View.GONE);
		}else if(!item.isExtra()){
			deleteContactTextView.setVisibility(View.VISIBLE);
			deleteContactTextView.setTextColor(getResources().getColor(R.color.fun_window_pressed));
			deleteContactTextView.setEnabled(false);
		}else {
			deleteContactTextView.setVisibility(View.VISIBLE);
			deleteContactTextView.setEnabled(true);
		}
	}
	/**
	 * 点击保存键修改个人信息，并提交数据到服务器
	 */
	private void submit(){
		//保存前检验
		if(checkChangeShake()){
			return;
		}
		//上传信息到服务器
		if(item == null || fromType == null ){
			toast("请检查您的网络");
			return;
		}
		// clickable blocks a second request until the response handlers reset it.
		if(!clickable){
			return;
		}
		clickable = false;
		updataDataToNet();
	}
	
	@Override
	public void onBackPressed() {
		exitActivity();
	}
	
	private boolean isDataChange = false;
	/**
	 * 退出Activity，如果数据有改动，提示保存
	 */
	private void exitActivity(){
		// When adding without an item there is no snapshot to compare, so the screen closes
		// directly.
		if(item ==null){
			finish();
			return;
		}
		String value = contactContentEditText.getText().toString();
		if(!oldContent.equals(value) ){
			isDataChange = true;
		}
		String type = contactTypeContentTextView.getText().toString();
		// The name counts as changed only if there was a non-empty old name.
		if(oldName.length()>0&&!oldName.equals(type)){
			isDataChange = true;
		}
		List<AttributesItem> permission = item.getPermission();
		if(permission==null){
			permission = new ArrayList<AttributesItem>();
		}
		// Shares are unchanged only when the sizes match and every old entry is contained in the
		// new list, using AttributesItem equality. Example: old [p] and new [a] have equal sizes,
		// but p is missing, so this counts as a change.
		if(oldShare.size()==permission.size()){
			for (AttributesItem attributesItem : oldShare) {
				if(!permission.contains(attributesItem)){
					isDataChange = true;
					break;
				}
			}
		}else {
			isDataChange = true;
		}
		if(isDataChange){
			// Confirm runs submit, which may stop on a validation failure and keep the screen
			// open. Cancel discards the edits and closes.
			AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
				
				@Override
				public void onConfirm() {
					submit();
				}
				@Override
				public void onCancel() {
					super.onCancel();
					finish();
				}
			}, false, "您有数据修改，是否保存？");
		}else {
			finish();
		}
	}
	
	private TextView.OnClickListener selectTypeListener = new TextView.OnClickListener() {
        
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),SelectTypeSharePopupWindow.class);
			if(item == null){
				return;
			}
			// Only an existing extra item with cached types and a known kind may change its type.
			// Option 1 asks the picker for a type, and the result returns under request code 3040.
			if(!item.isExtra()){
				return;
			}
			if("".equals(typesSharedPreferences)){
				return;
			}
			if(fromType == null){
				return;
			}
			intent.putExtra("typeSelect", item.getName());
			intent.putExtra("fromType", fromType);
			intent.putExtra("option", 1);
			startActivityForResult(intent, 3040);
        }
    };
    private TextView.OnClickListener selectShareListener = new TextView.OnClickListener() {
        
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),SelectTypeSharePopupWindow.class);
			if(item ==null||fromType == null ){
				return;
			}
			// A system item may change shares only when allowed. Option 2 passes the current share
			// list, and the result returns under 3042.
			if(!item.isExtra()&&!item.isCanUpdateShare()){
				return;
			}
			intent.putExtra("shares", (Serializable) item.getPermission());
			intent.putExtra("fromType", fromType);
			intent.putExtra("option", 2);
			startActivityForResult(intent, 3042);
        }
    };
    
    private TextView.OnClickListener deleteContactListener = new TextView.OnClickListener() {
        
		@Override
		public void onClick(View v) {
			// Only extra items can be deleted. The server call runs only after the user confirms.
			if(!item.isExtra()){
				return;
			}
			if(fromType == null){
				return;
			}
			AlertDialogUtil.confirm(activity,new AlertDialogConfirmListener() {
				
				@Override
				public void onConfirm() {
					deleteContactNet();
				}
			}, false, "确认删除？");
        }
    };
    
    private TextView.OnClickListener tipListener = new TextView.OnClickListener() {
        
		@Override
		public void onClick(View v) {
			//内容不可修改的提示，调用dialog
			if(item ==null){
				return;
			}
			// The tip appears only when the content is locked and a non-empty tip text exists.
			if(!item.isCanUpdateContent() && item.getCannotUpdateContentTip() != null && !"".equalsIgnoreCase(item.getCannotUpdateContentTip())){
				AlertDialogUtil.alert(activity, null,item.getCannotUpdateContentTip());
			}
        }
    };
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers leave everything unchanged.
		if(resultCode != RESULT_OK){
			return;
		}
		//修改类型
		if(requestCode == 3040){
			// A non-empty pick is written to both the label and item's name, so saving and the
			// change check see it.
			if(data != null&&data.getStringExtra("typeSelect") != null &&!"".equals(data.getStringExtra("typeSelect"))){
				contactTypeContentTextView.setText(data.getStringExtra("typeSelect"));
				item.setName(data.getStringExtra("typeSelect"));
			}
		}
		//修改共享方式
		else if(requestCode == 3042 ){
			if(data != null&&data.getSerializableExtra("sharesSelect") != null){
				List<AttributesItem> shareList = (List<AttributesItem>) data.getSerializableExtra("sharesSelect");
				String shareTag ;
				// Same classification as in initView, and each branch stores the picked list on
				// item.
				if(shareList.size()==1&&"p".equals(shareList.get(0).getId())){
					shareIconView.setImageResource(R.drawable.limit_totally_close);
					item.setPermission(shareList);
					shareTag = "不公开";
				}
				else if(shareList.size()==1&&"a".equals(shareList.get(0).getId())){
					shareIconView.setImageResource(R.drawable.limit_totally_open);
					shareTag = "完全公开";
					item.setPermission(shareList);
				}
				else{
					shareIconView.setImageResource(R.drawable.limit_some_open);
					shareTag = "半公开";
					item.setPermission(shareList);
				}
				sharecontentTextView.setText(shareTag);
			}
		}
	}
    
    /**
     * 从服务器获取所有的类别和共享信息
     */
	private void getTypesSharesFromNet() {
		// The stored types are set to null and then read back, so typesSharedPreferences holds
		// that cleared value until a successful response stores fresh types.
		PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", null);
		typesSharedPreferences = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
		RequestParams params = new RequestParams();
		params.put("type", fromType);
		params.setNeedLogin(true);

		SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject error) {
				super.onFailure(statusCode, headers, throwable, error);	
				// On failure the type arrow is hidden when the cached types read back as "".
				if("".equals(typesSharedPreferences)){
					typeArrowView.setVisibility(View.INVISIBLE);
				}
			}

			@SuppressWarnings("unused")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject jsonObject = response.getJSONObject("data");
							JSONArray types = jsonObject.getJSONArray("types");
							JSONObject typeSub;
							JSONArray typesJsonArray = new JSONArray();
							// Each server type is reduced to its name and allowDel flag before
							// caching.
							for(int i = 0;i < types.length();i++){
								typeSub = types.getJSONObject(i);
								JSONObject jsonObject2 = new JSONObject();
								jsonObject2.put("name", typeSub.get("name"));
								jsonObject2.put("allowDel", typeSub.get("allowDel"));
								typesJsonArray.put(jsonObject2);
								// When adding, the first server type seeds a new item with a UUID
								// id, empty content and the change flag set, and its name is shown
								// as the type.
								if(i==0&&item == null){
									item = new ContactSomeOneItem();
									item.setId(SeuUtil.getUUID());
									item.setName(typeSub.get("name").toString());
									item.setContent("");
									item.setDataChangeFlag(true);
									contactTypeContentTextView.setText(item.getName());
								}
							}
							// checkLimit returns false for any length other than
							// Integer.MAX_VALUE. On false, a fixed custom entry with allowDel "0"
							// is appended to the cached types.
							if(!checkLimit(types.length())){
								JSONObject jsonObject2 = new JSONObject();
								jsonObject2.put("name", "自定义");
								jsonObject2.put("allowDel", "0");
								typesJsonArray.put(jsonObject2);
							}
							// Saved and then read back, so typesSharedPreferences matches what was
							// stored.
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", typesJsonArray.toString());
							typesSharedPreferences = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
							if("".equals(typesSharedPreferences)){
								typeArrowView.setVisibility(View.INVISIBLE);
							}
							JSONArray shares = jsonObject.getJSONArray("shares");
							JSONArray sharesJsonArray = new JSONArray();
							JSONObject shareSub;
							// The cached share list always begins with the fixed "p" entry,
							// followed by the server's shares in order.
							JSONObject jsonObject2 = new JSONObject();
							jsonObject2.put("key", "p");
							jsonObject2.put("name", "不公开");
							sharesJsonArray.put(jsonObject2);
							for(int i = 0;i < shares.length();i++){
								shareSub = shares.getJSONObject(i);
								JSONObject jsonObject3 = new JSONObject();
								jsonObject3.put("key", shareSub.get("key"));
								jsonObject3.put("name", shareSub.get("name"));
								sharesJsonArray.put(jsonObject3);
							}
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("shares_other_attributes", sharesJsonArray.toString() );
						} else {
							// A result other than "1" is only logged; nothing is shown to the
							// user.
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
     * 删除联系方法
     */
	private void deleteContactNet() {
		RequestParams params = new RequestParams();
		params.put("type", fromType);
		// The server identifies the entry to delete by kind plus item id.
		params.put("attriId", item.getId());
		params.setNeedLogin(true);

		SeuHttpClient.getClient().post(Urls.DeleteUserSelfDefinAttribute_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject error) {
				super.onFailure(statusCode, headers, throwable, error);	
			}
			@SuppressWarnings("unused")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// Closes with RESULT_OK only when the server reports result "1".
							setResult(RESULT_OK);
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

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	//校验输入内容，不合法时提示并返回true
	private boolean checkChangeShake(){
		// With no item, validation passes, and submit then stops at its own null check.
		if(item == null){
			return false;
		}
		item.setContent(contactContentEditText.getText().toString());
		//长度验证
		if(contactContentEditText.getText().toString().length()>255){
			toast("长度超出最大限制");
			AnimationUtil.shakeForLeftRight(contactContentEditText);
			return true;
		}
		if("phone".equals(fromType)){
			if(item.isExtra()){
				//内容不能为空
				if(item.getContent() == null||item.getContent().trim().equals("")){
					AnimationUtil.shakeForLeftRight(contactContentEditText);
					toast("内容不能为空");
					return true;
				}else {
					// The mobile type, and system items with id mobilePhone, accept either "+"
					// followed by 12 to 14 digits or exactly 11 digits. A "+" with 13 digits
					// passes, and 10 plain digits fail.
					if(contactTypeContentTextView.getText().equals("手机")){
						//手机号码合法性验证
						if(item.getContent().trim().startsWith("+")){
									if(!item.getContent().trim().matches("^\\+\\d{12,14}$")){
										AnimationUtil.shakeForLeftRight(contactContentEditText);
										toast("内容格式不合法");
										return true;
									}
						}else {
							if(!item.getContent().trim().matches("^\\d{11}$")){
								AnimationUtil.shakeForLeftRight(contactContentEditText);
								toast("内容格式不合法");
								return true;
							}
						}
					}else {
							// Other phone types must start with a digit or "+", then a digit, then
							// at least one more digit, each optionally preceded by a single
							// hyphen. So "010-12345" passes, while "12" and "1--2" fail.
							if(!item.getContent().trim().matches("^(\\d|\\+)\\d((-)?\\d)+$")){
								AnimationUtil.shakeForLeftRight(contactContentEditText);
								toast("内容格式不合法");
								return true;
							}
					}
				}
			}else {
				//系统内容电话号码的合法性验证
				if(item.getContent() == null||item.getContent().trim().equals("")){
					//系统内容允许为空，不做校验
				}else {
					if("mobilePhone".equalsIgnoreCase(item.getId())){
						if(item.getContent().trim().startsWith("+")){
							if(!item.getContent().trim().matches("^\\+\\d{12,14}$")){
								AnimationUtil.shakeForLeftRight(contactContentEditText);
								toast("内容格式不合法");
								return true;
							}
						}else {
							if(!item.getContent().trim().matches("^\\d{11}$")){
								AnimationUtil.shakeForLeftRight(contactContentEditText);
								toast("内容格式不合法");
								return true;
							}
						}
					}else {
						//系统内容中的电话号码合法性验证
						if(!item.getContent().trim().matches("^(\\d|\\+)\\d((-)?\\d)+$")){
							AnimationUtil.shakeForLeftRight(contactContentEditText);
							toast("内容格式不合法");
							return true;
						}
					}
				}
			}
		}
		else if("mail".equals(fromType)){
			// Extra mail items must be non-empty and pass SeuUtil.isEmailAddress. System mail
			// items may be empty but are checked when filled.
			if(item.isExtra()){
				//内容不能为空
				if(item.getContent() == null||item.getContent().trim().equals("")){
					toast("内容不能为空");
					AnimationUtil.shakeForLeftRight(contactContentEditText);
					return true;
				}
				else {
					//邮箱合法性验证
					if(!SeuUtil.isEmailAddress(item.getContent().trim())){
						AnimationUtil.shakeForLeftRight(contactContentEditText);
						toast("内容格式不合法");
						return true;
					}
				}
			}else {
				//系统内容邮箱的合法性验证
				if(item.getContent() == null||item.getContent().trim().equals("")){
					//系统内容允许为空，不做校验
				}else {
					if(!SeuUtil.isEmailAddress(item.getContent().trim())){
						AnimationUtil.shakeForLeftRight(contactContentEditText);
						toast("内容格式不合法");
						return true;
					}
				}
			}
		}
		else if("im".equals(fromType)){
			//其他联系方式合法性验证
			if(item.getContent() == null||item.getContent().trim().equals("")){
				AnimationUtil.shakeForLeftRight(contactContentEditText);
				toast("内容不能为空");
				return true;
			}else {
				if(item.getName().equalsIgnoreCase("qq") && !SeuUtil.isDigtal(item.getContent().trim())){
					AnimationUtil.shakeForLeftRight(contactContentEditText);
					toast("内容格式不合法");
					return true;
				}
			}
		}
		return false;
	}
	
	//提交数据到服务器
	private void updataDataToNet() {
		//更新本地存储的手机号码和邮箱数据
		if(this.item.getId().equalsIgnoreCase("email")){
			SeuMobileUtil.updateUser("email", this.item.getContent());
		}
		if(this.item.getId().equalsIgnoreCase("mobilePhone")){
			SeuMobileUtil.updateUser("mobilePhone", this.item.getContent());
		}
		RequestParams params = new RequestParams();
		params.put("type", fromType);
		JSONObject attribute = new JSONObject();
		try {
			attribute.put("id", item.getId());
			// The name comes from the type label and the value from the edit field, not from item.
			attribute.put("name", contactTypeContentTextView.getText().toString());
			attribute.put("value", contactContentEditText.getText().toString());
			JSONArray shareJsonArray = new JSONArray();
			if(item.getPermission() != null){
				for (AttributesItem shareItem : item.getPermission()) {
					if(shareItem != null){
						// The "p" share is sent as an empty string, and all others by id. For
						// example, [p] is sent as [""] and [a] as ["a"].
						if(shareItem.getId().equals("p")){
							shareJsonArray.put("");
						}
						else{
							shareJsonArray.put(shareItem.getId());
						}
					}
				}
			}
			attribute.put("shares", shareJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		params.put("content", attribute.toString());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.UpdateUserAttribute_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject error) {
				super.onFailure(statusCode, headers, throwable, error);	
				// A failed request re-enables the save button.
				clickable = true;
			}

			@SuppressWarnings("unused")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null) {
					// clickable is reset here only when the response body is non-null.
					clickable = true;
					try {
						if (response.getString("result").equals("1")) {
							toast("保存成功");
							setResult(RESULT_OK);
							finish();
						} else {
							// A rejected save keeps the screen open and shows the server's reason.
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
	
	/**
	 * Returns true only when length equals Integer.MAX_VALUE.
	 */
	private boolean checkLimit(int length){
		if(length == Integer.MAX_VALUE){
			return true;
		}else {
			return false;
		}
	}

}
