/*
 * Shows a login panel over the current screen and logs in with a user name plus either a password
 * or a verification code; the code mode applies when Urls.UseCode is 1. loginRequest sends the
 * credentials through LoginService. On HTTP 200 it stores them, and getLoginedUserFromNet then
 * fetches the user, resets cached column and app data, starts chat and fires follow-up config
 * requests. After that it opens the class named by the "toClass" extra or finishes with RESULT_OK.
 * A 401 is mapped from its loginErrCode header to a toast or an info-editing screen. Every way out
 * of the screen ends in finish(), which broadcasts the LoginCast intent.
 */
package com.minonix.iportal;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.my.LuasServiceActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.AESOperator;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         描述：内容页登陆
 */
public class RelativelyLoginActivity extends SudyActivity
{
    /**
     * The tw watcher enables this button only while both the user name and password fields hold
     * text.
     */
    private TextView loginBtn;
    private TextView serviceTv;
    private LinearLayout loginLayout;
    private EditText userNameView;
    private EditText passwordView;
    private TextView forgetPwd;
    private LinearLayout supportMenuLayout;
    private TextView loginInfo;
    /**
     * Shown and wired only when Urls.TargetType is 329 or 335; otherwise it keeps its layout
     * visibility.
     */
    private TextView mLuasFindPw;//找回密码
    /**
     * Rebuilt for each login attempt by CommonProgressDialog. It is dismissed in the login
     * handler's onFinish or by the back-key listener.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Both fields hold the trimmed values last read by doLogin; the login callbacks use
     * loginRequest's own parameters instead.
     */
    private String userName;
    private String password;

    /**
     * Resolved in onCreate from the "toClass" extra. It stays null when the extra is absent or the
     * class cannot be loaded, and a successful login then only finishes with RESULT_OK.
     */
    private Class<?> toClazz = null;//随后跳转到哪个类
    /**
     * Stays 0 until a fetched user has been stored; the final check in the user callback logs
     * headers when it is still 0.
     */
    private long userId = 0;
    private boolean isGestureLock;//是否是手势锁
    private boolean fromOffline;//是否是离线模式
    /**
     * Compared with the newly fetched userId; only an equal id together with isGestureLock leads
     * to the gesture-lock re-registration prompt.
     */
    private long logBeforeUserId;//登录前的用户id


    private TextView getCodeView;
    /**
     * Created with the activity, so the countdown ticks it posts run on the thread that created
     * the activity.
     */
    Handler handler = new Handler();


    //服务协议相关
    private LinearLayout luasProtocolLayout;
    private CheckBox luasProtocol;
    private TextView luasProtocolTv;


    /**验证码倒计时，每秒执行一次**/
    Runnable getCode = new Runnable() {
        @Override
        public void run() {
            Log.e("getCode","getCode"+count);
            count--;
            if(count==0){
                getCodeView.setText("重新获取");
                getCodeView.setBackgroundResource(R.drawable.corner_view_login_getcode_normal);
            }else {
                getCodeView.setText("获取验证码("+count+")");
                getCodeView.setBackgroundResource(R.drawable.corner_view_login_gray);
                // Returning here stops rescheduling, so the countdown simply ends instead of
                // posting to a missing handler.
                if(null == handler)
                {
                    return;
                }
                //1秒后再次执行
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Zero means no countdown is running; getCodeListener only starts a new code request while it
     * is zero.
     */
    int count = 0;


    /**获取验证码   buttonsend*/
    private View.OnClickListener getCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            userName = userNameView.getText().toString().trim();
            if(null == userName || userName.length() == 0){
                toast("请输入正确的用户名");
                return;
            }
            if(count == 0)
            {
                Log.e("getCodeListener","验证码正在发出");
                //开启定时器
                count = 60;
                handler.postDelayed(getCode, 200);
                getCode();
            }else
            {
                Log.e("getCodeListener","不能频繁发送验证码");
            }
        }
    };


    /**
     * 监听返回键
     */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

        // Returns false, so the dialog's own key handling still runs after the dismiss.
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                progressDialog.dismiss();
            }
            return false;
        }
    };


    /**
     * One watcher is attached to both fields, so every change re-reads both of them regardless of
     * which field fired.
     */
    private TextWatcher tw = new TextWatcher(){

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String userName = userNameView.getText().toString();
            String psw = passwordView.getText().toString();
            if(userName.length() > 0 && psw.length() > 0)
            {
                loginBtn.setEnabled(true);
            }else
            {
                loginBtn.setEnabled(false);
            }
            // In code mode, compareName decides the form. True hides the code button and hints for
            // a password; false shows the button and hints for a code. loginRequest makes the same
            // check to choose loginCode 2 or 3, so the hint and the login mode agree for the same
            // name.
            if (Urls.UseCode == 1){
                if (SeuMobileUtil.compareName(activity,userName)){
                    getCodeView.setVisibility(View.GONE);
                    SpannableString spannableString = new SpannableString("请输入密码");
                    passwordView.setHint(spannableString);
                }else {
                    getCodeView.setVisibility(View.VISIBLE);
                    SpannableString spannableString = new SpannableString("请输入验证码");
                    passwordView.setHint(spannableString);
                }
            }

        }    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_relatively_login);
        SeuUtil.hideActionBar(this);
        super.setTitle("");
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Extras are optional; without them toClazz stays null and login success just finishes.
        if(bundle != null)
        {
            String toClass = bundle.getString("toClass");
            if(toClass != null)
            {
                try
                {
                    // A failed lookup is only logged, leaving toClazz null instead of aborting the
                    // screen.
                    toClazz = (Class<?>) Class.forName(toClass);
                } catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }

        }
        isGestureLock = intent.getBooleanExtra("isGestureLock", false);
        fromOffline = intent.getBooleanExtra("fromOffline", false);
        // Missing extras default to false, false and 0, which selects the plain finish path in
        // exitActivity.
        logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0);;

        loginLayout = (LinearLayout) super.findViewById(R.id.bot_layout);

        userNameView = (EditText) super.findViewById(R.id.username_login);

        passwordView = (EditText) super.findViewById(R.id.password_login);
        getCodeView = (TextView) super.findViewById(R.id.login_code_get);

        // The code button gets a click listener only in code mode; otherwise it is hidden and
        // never sends requests.
        if (Urls.UseCode == 1) getCodeView.setOnClickListener(getCodeListener);else getCodeView.setVisibility(View.GONE);

        forgetPwd = (TextView) super.findViewById(R.id.suda_forget_password);

        supportMenuLayout = (LinearLayout) super.findViewById(R.id.suda_need);
        serviceTv = (TextView) super.findViewById(R.id.service);
        userNameView.addTextChangedListener(tw);
        passwordView.addTextChangedListener(tw);

        //找回密码
        mLuasFindPw = (TextView) findViewById(R.id.luas_findpw);

        //服务协议
        luasProtocol = (CheckBox) findViewById(R.id.luas_protocol);
        luasProtocolTv = (TextView) findViewById(R.id.luas_protocol_tv);
        luasProtocolLayout = (LinearLayout) findViewById(R.id.luas_protocol_layout);

        loginInfo = (TextView) super.findViewById(R.id.login_info);



        // The support menu is shown for TargetType 901 and 320. The info text is hidden only for
        // 901 and is set from resources in every case.
        if(Urls.TargetType == 901 || Urls.TargetType == 320){
            supportMenuLayout.setVisibility(View.VISIBLE);
        }
        if(Urls.TargetType == 901){
            loginInfo.setVisibility(View.GONE);
        }else{
            loginInfo.setVisibility(View.VISIBLE);
        }
        loginInfo.setText(getResources().getString(R.string.login_info));

        loginBtn = (TextView) super.findViewById(R.id.btn_login);

        // For TargetType 320 the forget-password link is hidden, even though its click listener is
        // still attached below.
        if (Urls.TargetType == 320)forgetPwd.setVisibility(View.GONE);


        // Both 329 and 335 get the find-password link, which opens LuasFindPassWordActivity with
        // fromType 3. Only 329 shows the protocol checkbox row, matching the check in the login
        // button.
        if (Urls.TargetType == 329 || Urls.TargetType == 335){
            if (Urls.TargetType == 329) luasProtocolLayout.setVisibility(View.VISIBLE);
            mLuasFindPw.setVisibility(View.VISIBLE);
            mLuasFindPw.setText("找回密码");
            mLuasFindPw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(RelativelyLoginActivity.this, LuasFindPassWordActivity.class);
                    intent.putExtra("fromType",3);
                    startActivity(intent);

                }
            });
        }


        // Consumes only a hardware Enter key event from the user name field. IME actions arrive
        // with a null event, return false and keep their default handling.
        userNameView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // For TargetType 329, login is refused with a toast until the service-agreement
                // checkbox is ticked; every other target logs in directly.
                if(Urls.TargetType == 329){//需勾选服务协议后才能登录
                    if(luasProtocol.isChecked()){
                        doLogin();
                    }else{
                        toast("请勾选同意服务协议，即可登录");
                    }

                }else{
                    doLogin();
                }
            }
        });


        //服务协议
        luasProtocolTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RelativelyLoginActivity.this, LuasServiceActivity.class);
                startActivity(intent);
            }
        });

        // Target 901 opens SudaFindBackPswActivity; every other target opens
        // JluzhForgetPwdActivity.
        forgetPwd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(Urls.TargetType == 901 ) {
                    Intent intent = new Intent(RelativelyLoginActivity.this, SudaFindBackPswActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(RelativelyLoginActivity.this, JluzhForgetPwdActivity.class);
                    startActivity(intent);
                }
            }
        });

        serviceTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(RelativelyLoginActivity.this, JluzhTermsActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Shared entry point for the login button and for the automatic re-login after info editing.
     * It always reads the current field contents. A field that is empty after trimming gives a
     * toast, and no request is sent.
     */
    private void doLogin()
    {
        userName = userNameView.getText().toString().trim();
        password = passwordView.getText().toString().trim();
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty())
        {
            toast("请输入正确的用户名或密码");
        }else
        {
            loginRequest(userName, password);
        }
    }

    /**
     * Posts the trimmed user name with code set to "1" to the login URL. Only a result of "1"
     * changes the UI, by writing the returned "code" value into the password field. A JSON error
     * is only logged, and the countdown keeps running either way.
     */
    private void getCode(){
        String username = userNameView.getText().toString().trim();
        RequestParams params = new RequestParams();
        params.put("username",username);
        params.put("code","1");
        SeuHttpClient.getClient().post(Urls.MI_Login_URL, params, new SudyJsonHttpResponseHandler()
        {


            @Override
            public void onSuccess(int statusCode, Header[] headers,JSONObject response)
            {
                try{
                    if(response != null)
                    {
                        if(response.getString("result").equals("1"))
                        {
                            JSONObject data = response.getJSONObject("data");
                            String codeStr = response.getString("code");
                            passwordView.setText(codeStr);


                        }
                    }
                }
                catch (JSONException parseJsonError)
                {
                    SeuLogUtil.error(TAG,"解析json数据失败" + parseJsonError);
                }

                super.onSuccess(statusCode, headers, response);
            }


        });
    }

    @Override
    public void onBackPressed()
    {
        exitActivity();
    }

    /**
     * Target 316 always just finishes. Otherwise, a screen opened for the gesture lock or from
     * offline mode restarts MainActivity first, and offline also sets MainActivity.showType to 2.
     * A screen opened any other way simply finishes, returning to whatever lies below it.
     */
    private void exitActivity()
    {
        if(Urls.TargetType == 316)
        {//点击弹回直接finish

        }else
        {//手势锁未锁定 或者 离线可点击，直接返回MainActivity
            if(isGestureLock || fromOffline)
            {
                if(fromOffline){//设置showType
                    MainActivity.showType = 2;
                }
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5002 matches the info-editing screen started for loginErrCode 20003.
        // "success" retries login with the fields as they stand. "reLogin" clears the password so
        // the user must type the new one.
        if(resultCode == RESULT_OK && requestCode == 5002)//编辑登录信息后回调处理
        {
            String webViewResult = data.getStringExtra("webViewResult");
            if(webViewResult == null)
            {
                return;
            }
            //修改密码后,自动重新登录，重新登录后再跳转
            if(webViewResult.equals("success"))
            {
                doLogin();
            }else if(webViewResult.equals("reLogin"))
            {
                passwordView.setText("");
                toast("用户信息变更，请重新登录。");
            }
        }
    }

    /**
     * Touches reach the activity only when no child view consumed them. Any such touch outside
     * loginLayout closes the screen the same way as back. Returning true consumes every touch,
     * including those inside the panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if(!isTouchPointInView(loginLayout, x, y))
        {//点击外面关闭
            exitActivity();
        }
        return true;
    }

    /**
     * Builds a rectangle from the view's on-screen position and measured size. For example, a view
     * at (0, 800) measuring 1080×600 gives Rect(0, 800, 1080, 1400). A touch at y = 900 is inside,
     * and one at y = 500 is outside. Rect.contains excludes the right and bottom edges.
     */
    private boolean isTouchPointInView(View view, int x, int y)
    {
        int[] locations = new int[2];
        view.getLocationOnScreen(locations);
        int left = locations[0];
        int top = locations[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();

        Rect frame = new Rect(left, top, right, bottom);
        if(frame.contains(x, y))
        {
            return true;
        }
        return false;
    }

    @Override
    public void finish()
    {
        // Sent on every finish path, whether after success, back, an outside touch or the
        // gesture-lock dialog, so listeners learn that the login screen closed.
        sendBroadcast(new Intent("com.minonix.iportal.LoginCast"));
        super.finish();
    }


    /***
     * 登陆
     * @param userName
     * @param password
     */
    private void loginRequest(String userName, String password)
    {

        // Sets the static SeuMobileUtil.loginCode before the request starts: 2 for password and 3
        // for code. Without code mode it is always 2.
        if (Urls.UseCode == 1){//判断是验证码登陆还是密码登陆
            if (SeuMobileUtil.compareName(activity,userName))
                SeuMobileUtil.loginCode = 2;//密码登陆
            else
                SeuMobileUtil.loginCode = 3;//验证码登陆
        }else SeuMobileUtil.loginCode = 2;



        // The previous dialog is passed in, so the helper receives the existing instance for each
        // new attempt.
        progressDialog = CommonProgressDialog.createLoginProgressDialog(this, progressDialog);
        progressDialog.setOnKeyListener(onKeyListener);
        LoginService.getInstance().doLogin(userName, password, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                // Only status 200 counts as success. Any other success status saves nothing, and
                // onFinish still closes the dialog.
                if(statusCode == 200)
                {//登录成功，保存密码 首次登录名
                    // The plain user name under bid_user_name is what saveUserName reads later.
                    // Only the encrypted copies are stored under userName and password.
                    PreferenceUtil.getInstance(activity).savePersistSys("bid_user_name", userName);
                    String userNameS = AESOperator.getInstance().encrypt(userName);
                    PreferenceUtil.getInstance(activity).savePersistSys("userName",userNameS);
                    String pwd = AESOperator.getInstance().encrypt(password);
                    PreferenceUtil.getInstance(activity).savePersistSys("password", pwd);

                    //聊天,登录成功清楚聊天用户缓存相关记录,重新获取
                    if(MainActivity.isKick)
                    {
                        try
                        {
                            TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), User.class);
                        } catch (SQLException e)
                        {
                            SeuLogUtil.error(e);
                            e.printStackTrace();
                        }
                        MainActivity.isKick = false;
                    }

                    // The login headers are passed on only so the user request can log them when
                    // the fetched user is unusable.
                    getLoginedUserFromNet(headers);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                SeuLogUtil.error("doLogin",error + ":" + (headers!=null?Arrays.toString(headers):headers));
                // A 401 is explained by response headers matched case-insensitively. Null headers
                // become an empty array, so the loop runs zero times. Any header that is absent
                // leaves its value as an empty string, which falls through to the generic failure
                // toast.
                if (statusCode == 401)
                {
                    //确定用户名密码错误
                    if(headers == null) headers = new Header[] {};
                    String loginErrCode = "", actionUrl = "", loginErrorText = "";
                    for(Header header : headers){
                        if("loginErrCode".equalsIgnoreCase(header.getName())){
                            loginErrCode = header.getValue();

                        }else if("actionUrl".equalsIgnoreCase(header.getName())){
                            actionUrl = header.getValue();

                        }else if("loginErrorText".equalsIgnoreCase(header.getName())){
                            loginErrorText = header.getValue();
                        }
                    }
                    // 20001 means wrong credentials and 20004 a user no longer enrolled. 20005 is
                    // a disabled account and 20010 a locked account. 20003 needs info editing; it
                    // opens EditLoginInfoActivity with actionUrl when one was sent, or shows a
                    // resource alert otherwise.
                    if("20001".equals(loginErrCode)){//错误，重新登录
                        toast("用户名或密码错误，请重新输入");

                    }else if("20003".equals(loginErrCode)){//需先完善或修改信息
                        if(actionUrl !=null && actionUrl.length() > 0){
                            Intent intent = new Intent(RelativelyLoginActivity.this, EditLoginInfoActivity.class);
                            intent.putExtra("editUrl",actionUrl);
                            intent.putExtra("title","修改信息");
                            startActivityForResult(intent, 5002);
                        }else{
                            AlertDialogUtil.alert(activity, null, getResources().getString(R.string.first_login_error));
                        }

                    }else if("20004".equals(loginErrCode)){
                        toast("该学号/工号已不是在校师生了");

                    }else if("20005".equals(loginErrCode)){
                        toast("此账号已禁用");

                    }else if("20010".equals(loginErrCode)){
                        // The server text arrives URL-encoded and is decoded as UTF-8. If decoding
                        // fails the raw text is still shown, and an empty value uses the fixed
                        // three-minute lock message.
                        if(loginErrorText != null && loginErrorText.length() != 0){
                            try {
                                loginErrorText = URLDecoder.decode(loginErrorText, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                SeuLogUtil.error(e);
                                e.printStackTrace();
                            }
                        }else{
                            loginErrorText = "登录账号已锁定，请3分钟后再试一次";
                        }
                        toast(loginErrorText);
                    }else
                    {
                        toast("服务器响应异常，登录失败");
                    }

                } else if (statusCode == 0)
                {
                    toast("无法连接到服务器,请重试");
                } else if (statusCode == -10)
                {
                    toast("注册push服务失败,请稍后重试");
                }else if(statusCode == -11){
                    toast("注册miPush服务失败,请稍后重试");

                }else
                {
                    toast("服务器响应异常，登录失败");
                }
            }

            @Override
            public void onFinish()
            {
                super.onFinish();
                // Skips the dismiss when the activity is already finishing, for example after a
                // fast success path.
                if(!RelativelyLoginActivity.this.isFinishing() && progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 登陆成功，获取用户
     * @param loginHeaders
     */
    private void getLoginedUserFromNet(final Header[] loginHeaders)
    {
        // Posts with no parameters. The response decides whether the user is stored and where the
        // screen goes next.
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, params, new SudyJsonHttpResponseHandler()
        {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                // 获取成功则保存用户并跳转,否则记录错误信息
                try
                {
                    if(response != null)
                    {
                        // These refresh flags are set for any non-null response, before the result
                        // is checked, so later screens reload even when the result is not "1".
                        PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isRefreshOwner, true);
                        PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isRefreshNews,true);
                        PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isRefreshNWTContact, true);
                        PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isChangeUser,true);
                        PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isRefreshApp, true);
                        if(response.getString("result").equals("1"))
                        {
                            String userJson = response.getJSONObject("data").toString();
                            final User loginUser = SeuMobileUtil.parseUser(userJson);
                            // A user that cannot be parsed, or one with no device id, returns
                            // here. That skips storing the user and leaves userId at 0. The device
                            // case also logs both header sets with the raw user JSON.
                            if(loginUser == null)
                            {
                                return;
                            }
                            if(loginUser.getDevice() == null || loginUser.getDevice().isEmpty())
                            {
                                SeuLogUtil.error("loginuserError", MessageFormat.format("login header[{0}] \n get user [{1}], userjson[{2}]", Arrays.toString(loginHeaders),
                                        Arrays.toString(headers), userJson));
                                toast("获取不到用户的设备号");
                                return;
                            }
                            // The serial is taken from the user's device only while none is
                            // stored, so the first stored value is kept on later logins.
                            if(SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()).length() == 0)
                            {
                                SeuMobileUtil.setUserSerialNoMd5(getApplicationContext(), loginUser.getDevice());
                            }
                            SeuMobileUtil.clearCurrentUser();
                            SeuMobileUtil.clearCurrentUser();
                            // userId is read only after updateUser, so getCurrentUserId returns
                            // the id of the user just fetched.
                            SeuMobileUtil.updateUser(userJson);
                            //最近使用应用刷新
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEED_REFRESH_INDEX", true);


                            //聊天登录
                            XMPPManager.getInstance().start();

                            //刷新栏目时间重置
                            PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, 0l);
                            //获取用户ID
                            userId = SeuMobileUtil.getCurrentUserId();
                            //获取消息免打扰状态，并更新
                            getMsgConfig();
                            // The message-config, group-config and device-mapping requests run
                            // independently, and navigation below does not wait for their answers.
                            getGmsgConfig();
                            //申请更新到用户移动设备
                            saveUserMobile();

                            // Only code mode keeps the list of names, based on bid_user_name as
                            // saved by the login callback.
                            if (Urls.UseCode == 1){
                                //记录用户是否是首次登陆
                                saveUserName();
                            }


                            //刷新栏目时间重置
                            PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time, 0l);
                            //清空栏目缓存表
                            try
                            {
                                // The cached navigation columns are emptied along with the reset
                                // column times, so the next screen rebuilds them for this user.
                                TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), NavigationRss.class);
                            } catch (SQLException e1)
                            {
                                SeuLogUtil.error(e1);
                                e1.printStackTrace();
                            }
                            // The stored last-login id is only read here. A different id clears
                            // the three NEW_APPS entries so the new user does not inherit them.
                            long last_user_id = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysLong("Last_Login_User_Id");
                            if(userId != last_user_id)
                            {//用户id与上次用户不同，则需重置最新应用
                                PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_NAMES", "");
                                PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_TIME", 0l);
                                PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_IDS", "");
                            }
                            //登陆成功
                            MainActivity.isLogin = true;

                            //页面跳转
                            if(toClazz != null)
                            {   //存储后，跳转到toClass
                                // The prompt appears only when the screen was opened for the
                                // gesture lock and the same user logged back in. Confirm opens
                                // LockRegisterActivity with isGestureLock and finishes. Cancel
                                // continues to toClazz exactly like the branch below.
                                if(isGestureLock && logBeforeUserId == userId)//手势锁，可能被清除，引导用户重设密码
                                {
                                    AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener()
                                    {//确认后，跳转到注册页面
                                        @Override
                                        public void onConfirm()
                                        {
                                            Intent lockRegisterIntent = new Intent(RelativelyLoginActivity.this, LockRegisterActivity.class);
                                            //添加参数 表示当前用户是手势密码用户
                                            lockRegisterIntent.putExtra("isGestureLock", isGestureLock);
                                            startActivityForResult(lockRegisterIntent, 3044);
                                            finish();
                                        }

                                        //取消
                                        @Override
                                        public void onCancel()
                                        {
                                            super.onCancel();
                                            Intent i = new Intent(RelativelyLoginActivity.this, toClazz);
                                            startActivity(i);
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }, false, "旧的手势密码已被清除，是否重新设置？");
                                }else
                                {
                                    Intent i = new Intent(RelativelyLoginActivity.this, toClazz);
                                    startActivity(i);
                                    setResult(RESULT_OK);
                                    finish();
                                }

                            }else
                            {
                                // Without a target class the caller receives RESULT_OK and is left
                                // to decide what to show.
                                setResult(RESULT_OK);
                                finish();
                            }


                        }else
                        {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    }

                } catch (JSONException parseUserError)
                {
                    SeuLogUtil.error(parseUserError);
                }
                // Logs both header sets whenever no user id was stored, including after a failed
                // result or a JSON error.
                if(userId == 0)
                {
                    SeuLogUtil.error("Login", MessageFormat.format("login header[{0}] \n get user [{1}]", Arrays.toString(loginHeaders),
                            Arrays.toString(headers)));
                }
                super.onSuccess(statusCode, headers, response);;
            }

            @Override
            public void onFinish()
            {
                super.onFinish();
            }
        });
    }

    /**
     * 获取消息免打扰配置
     */
    private void getMsgConfig()
    {
        // Unlike the other follow-up requests, this one sets needLogin to false. Both returned
        // flags are kept as strings in user-scoped preferences.
        RequestParams params = new RequestParams();
        params.setNeedLogin(false);
        SeuHttpClient.getClient().post(Urls.GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler()
        {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    if(response != null)
                    {
                        if(response.getString("result").equals("1"))
                        {
                            JSONObject data = response.getJSONObject("data");
                            // isReceivePushMsg and isVoiceAlert are required; if either is
                            // missing, the JSONException skips both saves.
                            String isReceive = data.getString("isReceivePushMsg");
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("exitIsReceiveMsg", isReceive);

                            //语音提示
                            String isVoiceAlert = data.getString("isVoiceAlert");
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("msgVoiceConfig", isVoiceAlert);
                        } else
                        {
                            String reason = response.getString("reason");
                            SeuLogUtil.error(getApplicationContext().getClass().getName(), reason);
                        }
                    }
                } catch (JSONException parseUserError)
                {
                    SeuLogUtil.error(parseUserError);
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * 获取群消息免打扰配置
     */
    private void getGmsgConfig()
    {
        // Each group in data becomes a Cluster keyed by groupId. Its toggle is 1 when
        // isEnableGroupNotice is "1" and 0 for any other value.
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler()
        {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    if(response != null)
                    {
                        if(response.getString("result").equals("1"))
                        {
                            JSONArray data = response.getJSONArray("data");
                            if(data == null)
                                return;
                            for(int i = 0; i < data.length(); i++)
                            {
                                JSONObject group = (JSONObject) data.get(i);
                                String boxId = group.getString("groupId");
                                JSONObject config = group.getJSONObject("config");
                                String isEnableGroupNotice = config.getString("isEnableGroupNotice");
                                Cluster cluster = new Cluster();
                                cluster.setBoxId(boxId);
                                cluster.setMsgToggle(isEnableGroupNotice.equals("1") ? 1 : 0);
                                try
                                {
                                    // createOrUpdate overwrites the stored row on repeated logins.
                                    // A failed write is only logged and the loop moves on, while a
                                    // JSON error ends the loop for the remaining groups.
                                    DBHelper.getInstance(getApplicationContext()).getClusterDao().createOrUpdate(cluster);
                                } catch (SQLException e)
                                {
                                    SeuLogUtil.error(e);
                                    e.printStackTrace();
                                }
                            }
                        } else
                        {
                            SeuLogUtil.error(TAG, response.getString("reason"));

                        }
                    }
                } catch (JSONException parseUserError)
                {
                    SeuLogUtil.error(parseUserError);
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }


    /**
     * 登陆后上传用户id与设备号的映射关系
     */
    private void saveUserMobile()
    {
        // Sends the current user id and the stored device serial hash. Its result is ignored, so a
        // failed upload does not affect login.
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        params.put("userId", SeuMobileUtil.getCurrentUserId());
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
        SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, params, new SudyJsonHttpResponseHandler()
        {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * 用户名不满足compareName时，将其追加到IS_FIRST_LOGIN记录中，以#分隔
     */
    private void saveUserName(){
        // Appends the stored name and a "#" separator only when compareName rejects it. For
        // example, "a#" plus user "b" becomes "a#b#". The append is not checked against names
        // already in the record.
        String userName = PreferenceUtil.getInstance(activity).queryPersistSysString("bid_user_name");
        if (!SeuMobileUtil.compareName(activity,userName)){
            String name = PreferenceUtil.getInstance(activity).queryPersistSysString(SeuMobileUtil.IS_FIRST_LOGIN);
            name = name + userName;
            name = name + "#";
            PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.IS_FIRST_LOGIN,name);

        }
    }




}
