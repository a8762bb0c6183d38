/*
 * Shows the signed-in user's conversations as a swipeable list backed by the local ORMLite
 * conversation table, and keeps that list in step with the server. A server query through
 * ChatOperationUtil.httpQueryCons runs on view creation, on resume, when the fragment is shown
 * again, on pull-to-refresh and on each new-message broadcast. When an HttpQueryConvsEvent
 * arrives, MyReadConversationTask re-reads the table off the main thread, refills fcons and calls
 * render. A ReceiveChatMsgEvent moves or inserts one conversation at the top instead. Swipe-delete
 * removes the row at once, asks the server, and only on success deletes the conversation and its
 * chat rows locally. fcons is the adapter's own list, so every path that changes it ends in a
 * notify call, and the bus handlers run only between onResume and onPause.
 */
package com.minonix.iportal.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ConversationDeleEvent;
import com.minonix.iportal.event.HttpQueryConvsEvent;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.event.RefreshMainActivityEvent;
import com.minonix.iportal.event.RefreshMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.AllMsgActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.Util;
import com.minonix.iportal.util.WrapContentLinearLayoutManager;
import com.minonix.iportal.view.GifMovieView;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息
 */
public class MessageFragment extends SudyFragment {


    /**
     * Toolbar section that is made visible only when Urls.TargetType is 901; it holds the
     * all-messages and group-message links.
     */
    private View sudaShowToolbarLayout;
    private TextView leftText;//全部信息
    /**
     * Its visibility comes from the cached or freshly fetched "group_message_value"; it stays
     * INVISIBLE unless that value is "1".
     */
    private TextView rightText;//小组信息
    /**
     * Set in onAttach by casting the context, so a host that is not a MainActivity fails with
     * ClassCastException there; it serves as the Context for every helper and for runOnUiThread.
     */
    private MainActivity activity;
    private LinearLayout emptyLinearLayout;
    private SmartRefreshLayout smartRefreshLayout;
    private Toolbar toolbar;
    private GifMovieView emptyView;
    private LinearLayout searchLayout;
    private DBHelper dbHelper;
    private TextView searchHint;
    private SwipeMenuRecyclerView msgRecyclerview;//左滑出现删除按钮的滑动recyclerview
    /**
     * Built over the same fcons list object, so any add, remove or clear on fcons must be followed
     * by a notify call before the next layout pass.
     */
    private MessageAdapter messageAdapter;
    /**
     * 存最新消息的列表
     */
    private List<Conversation> fcons = new ArrayList<Conversation>();

    /**
     * Filled in initAction from the current user and left at 0 if nobody is signed in; the
     * From_Type 2 check in onReciveChat and the From_Type 3 query use it, while the other branches
     * read SeuMobileUtil.getCurrentUserId() directly.
     */
    private long userId;
    /**
     * Reassigned from the helper before each use, including from the background thread of
     * MyReadConversationTask.
     */
    private Dao<Conversation, Long> conDao;

    private boolean isRequesting = false;//请求网络是否在进行
    public static RequestHandle getMsgnHandler;

    //头像Map
    public static Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

    /**
     * Plain factory; no argument bundle is attached.
     */
    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a MainActivity.
        activity = (MainActivity) context;
    }

    //获取DBHelper
    private DBHelper getHelper() {
        // Lazy lookup, reached both from the main thread and from doInBackground; the helper
        // itself comes from DBHelper.getInstance.
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(activity);
        }
        return dbHelper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        // initAction must run before anything else, because render and every bus handler use the
        // toolbar, views and adapter it creates.
        initAction(view);
        getMsgFromNet();
        return view;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only runs on the hidden-to-shown change. Both toolbar backgrounds are set here, unlike
        // initAction, which only sets the primary colour, and then the server list is queried
        // again.
        if (!hidden) {
            if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
                toolbar.setBackgroundResource(R.color.primaryColor);
            } else {
                toolbar.setBackgroundResource(R.color.toum_color);
            }
            getMsgFromNet();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // The receiver is registered only with a signed-in user, matching onPause, which
        // unregisters it under the same check.
        if (SeuMobileUtil.getCurrentUser() != null) {
            getMsgFromNet();
            // Reloads from the local table right away, so cached conversations appear before the
            // server query has answered.
            initData();

            // 删除通知
            MNotification.clearNotification(activity);
            // 设置当前会话
            MessageSaveUtil.setCurrentConversation("", "");

            IntentFilter filter = new IntentFilter("com.minonix.iportal.service.xmpp.MessageReceiver_receive_new_msg");
            getActivity().registerReceiver(pushReceiver, filter);
        }
        // Registered on every resume and unregistered on every pause, so the @Subscribe handlers
        // below receive nothing while the fragment is paused.
        BusProvider.getInstance().register(this);
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (SeuMobileUtil.getCurrentUser() != null) {
            // The avatar map is emptied here and refilled in onPostExecute of the next local read.
            map.clear();
            //取消广播
            getActivity().unregisterReceiver(pushReceiver);

        }
        BusProvider.getInstance().unregister(this);
        ImageLoader.getInstance().pause();
    }

    /**
     * Listens for the new-message broadcast action registered in onResume.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // isRequesting stops repeated broadcasts from each starting a network query. It is set
            // here and reset once the query has been started.
            if (!isRequesting) {
                isRequesting = true;
                MessageFragment.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getMsgFromNet();
                        isRequesting = false;
                    }
                });
            }

        }
    };

    /**
     * Sends the current user id as a string and returns nothing; the list only changes later, when
     * an HttpQueryConvsEvent reaches this fragment.
     */
    private void getMsgFromNet() {
        ChatOperationUtil.httpQueryCons(activity, SeuMobileUtil.getCurrentUserId() + "");
    }

    //加载本地数据库的数据
    private void initData() {
        // From API 16 each load runs on a new cached thread pool instead of the default serial
        // AsyncTask queue, so it does not wait behind other AsyncTasks; older versions fall back
        // to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            new MyReadConversationTask().executeOnExecutor(Executors.newCachedThreadPool());
        } else {
            new MyReadConversationTask().execute();
        }
    }

    //将最新数据显示在界面
    public void render() {
        // Posted to the UI thread so bus handlers and task callbacks on other threads can call it.
        // It switches between the empty tip and the list, then posts RefreshMsgEvent(1), which
        // this fragment also handles while registered, so the notify and finishRefresh steps run
        // once more.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (fcons == null || fcons.size() == 0) {
                    msgRecyclerview.setVisibility(View.GONE);
                    emptyLinearLayout.setVisibility(View.VISIBLE);
                    emptyView.setMovieResource(R.drawable.suda_chattip);
                } else {
                    emptyLinearLayout.setVisibility(View.GONE);
                    msgRecyclerview.setVisibility(View.VISIBLE);
                }
                BusProvider.getInstance().post(new RefreshMsgEvent(1));
                smartRefreshLayout.finishRefresh();
                messageAdapter.notifyDataSetChanged();
            }
        });

    }

    //当收到新的会话的时候调用
    @Subscribe
    public void onReciveChat(ReceiveChatMsgEvent event) {
        //更新会话列表 事件
        Log.e("MessageFragment", "onReciveChat: 1111" );
        Conversation conv = (Conversation) event.conv;
        // With From_Type 2, targets starting with "u:", the literal "b:0" target and conversations
        // whose userId differs from the userId field are dropped. With From_Type 3, targets
        // starting with "b:" and other users' conversations are dropped. Any other From_Type
        // accepts every conversation.
        if (MainActivity.From_Type == 2) {
            if (conv.getTargetId().startsWith("u:")) {
                return;
            }
            if (conv.getTargetId().equals("b:0")) {
                return;
            }
            if (!conv.getUserId().equals(new Address("u", userId + "").toString())) {//如果不是当前用户的会话
                return;
            }
        } else if (MainActivity.From_Type == 3) {
            if (conv.getTargetId().startsWith("b:")) {
                return;
            }
            if (!conv.getUserId().equals(new Address("u", SeuMobileUtil.getCurrentUserId() + "").toString())) {//如果不是当前用户的会话
                return;
            }

        }

        boolean isExist = false;
        int temp = 0;
        // Linear search on the (targetId, userId) pair; when a match is found, temp holds its
        // index. Without a match temp ends at fcons.size(), but it is not used then.
        for (Conversation c2 : fcons) {//消息列表里的会话
            if (c2.getTargetId().equals(conv.getTargetId()) && c2.getUserId().equals(conv.getUserId())) {
                isExist = true;
                break;
            }
            temp++;
        }
        if (isExist) {//有会话，且更新
            // Removing the old entry first keeps one row per conversation. For example, with [A,
            // B, C] and a new message for C, index 2 is removed and C is inserted at 0, giving [C,
            // A, B].
            fcons.remove(temp);
        }
        // When TargetType is 329, an entry named "流程消息" at the head stays pinned there and the new
        // conversation goes to index 1: [流程消息, A] plus B gives [流程消息, B, A]. An empty list, or a
        // different head, takes it at index 0.
        if (Urls.TargetType == 329) {
            if (fcons.size() > 0) {
                if (fcons.get(0).getTargetName().equals("流程消息")) {
                    fcons.add(1, conv);
                } else {
                    fcons.add(0, conv);
                }
            } else {
                fcons.add(0, conv);
            }
        } else {
            fcons.add(0, conv);
        }
        render();
    }

    //全部会话加载完毕，初始化本地数据
    @Subscribe
    public void onReciveChat(HttpQueryConvsEvent event) {
        // Re-reads the local table; the server results are expected to be stored there before this
        // event arrives.
        initData();
    }

    //更新消息界面事件
    @Subscribe
    public void onReciveChat(RefreshMsgEvent event) {
        // Also receives the RefreshMsgEvent that render posts, so it must not call render itself.
        messageAdapter.notifyDataSetChanged();
        smartRefreshLayout.finishRefresh();
    }

    //通知删除会话事件
    @Subscribe
    public void onReciveChat(ConversationDeleEvent event) {
        // Only type 1 re-renders. deleteConFromLocal posts that type after the local delete, and
        // fcons has already lost the row in the swipe handler.
        if (event.type == 1) {
            render();
        }
    }

    /**
     * Reads conversations on a background thread and hands them to the UI thread, which rebuilds
     * fcons. Any exception leaves an empty result, so the empty tip is shown.
     */
    class MyReadConversationTask extends AsyncTask<Object, Integer, List<Conversation>> {
        @Override
        protected List<Conversation> doInBackground(Object... arg0) {
            List<Conversation> result1 = new ArrayList<Conversation>();
            try {
                conDao = getHelper().getConversationDao();
                // 查询语句
                QueryBuilder<Conversation, Long> queryBuilder = conDao
                        .queryBuilder();
                // false sorts descending, so the newest timeStamp comes first.
                queryBuilder.orderBy("timeStamp", false);
                // From_Type 2 keeps "b:%" targets other than Address("b","0") for the current
                // user. Type 3 keeps "u:%" targets for the userId field. Type 1 and any other
                // value filter only on the current user.
                if (MainActivity.From_Type == 2) {
                    queryBuilder.where().like("targetId", "b:%").and()
                            .ne("targetId", new Address("b", "0").toString()).and()
                            .eq("userId", new Address("u", SeuMobileUtil.getCurrentUserId() + "").toString());
                } else if (MainActivity.From_Type == 1) {
                    queryBuilder.where().eq("userId",
                            new Address("u", SeuMobileUtil.getCurrentUserId() + "").toString());
                } else if (MainActivity.From_Type == 3) {
                    queryBuilder.where().like("targetId", "u:%").and()
                            .eq("userId", new Address("u", userId + "").toString());
                } else {
                    queryBuilder.where().eq("userId",
                            new Address("u", SeuMobileUtil.getCurrentUserId() + "").toString());
                }
                result1 = queryBuilder.query();
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            return result1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Conversation> result) {
            super.onPostExecute(result);
            // Clearing and notifying before the refill keeps the adapter from binding rows while
            // the shared list is being rebuilt; render notifies again at the end.
            fcons.clear();
            messageAdapter.notifyDataSetChanged();
            // With TargetType 329, each "流程消息" row is moved to the front and the rest keep
            // newest-first order: [A, P, B] with P named "流程消息" becomes [P, A, B].
            for (Conversation con : result) {
                if (Urls.TargetType == 329) {
                    if (con.getTargetName().equals("流程消息")) {
                        fcons.add(0, con);
                    } else {
                        fcons.add(con);
                    }
                } else {
                    fcons.add(con);
                }
            }
            // Each target Address path becomes a key for one batched avatar lookup, and the
            // results are merged into the static map before rendering.
            String[] userIds = new String[fcons.size()];
            for (int i = 0; i < fcons.size(); i++) {
                userIds[i] = new Address(fcons.get(i).getTargetId()).getPath();
            }
            map.putAll(ShowHeadUtil.getInstance(activity).queryShowHeadResult(userIds));
            render();
        }
    }

    /**
     * Binds views and wires the adapter, swipe menu, refresh and search listeners; it depends on
     * activity already being set by onAttach.
     */
    private void initAction(View view) {
        User user = SeuMobileUtil.getCurrentUser();
        if (user != null) {
            userId = user.getId();
        }
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_img);
        // Only the false case is set here; otherwise the layout's own background stays until
        // onHiddenChanged applies the other colour.
        if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.isImgaeToolbar)) {
            toolbar.setBackgroundResource(R.color.primaryColor);
        }
        sudaShowToolbarLayout = (View) view.findViewById(R.id.suda_show);
        sudaShowToolbarLayout.setVisibility(View.GONE);
        msgRecyclerview = (SwipeMenuRecyclerView) view.findViewById(R.id.msg_recy);
        emptyLinearLayout = (LinearLayout) view.findViewById(R.id.msg_empty_layout);
        emptyView = (GifMovieView) view.findViewById(R.id.msg_empty_view);
        searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
        searchHint = (TextView) view.findViewById(R.id.search_msg);


        // TargetType 901 hides the search bar and later shows the toolbar section; 329 only
        // changes the search hint.
        if (Urls.TargetType == 901) {
            searchLayout.setVisibility(View.GONE);
        }

        if (Urls.TargetType == 329) {
            searchHint.setText("好友搜索");
        }
        smartRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.pull_to_refresh);
        smartRefreshLayout.setEnableLoadMore(false);
        msgRecyclerview.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        messageAdapter = new MessageAdapter(activity, fcons);
        msgRecyclerview.setSwipeMenuCreator(swipeMenuCreator);
        msgRecyclerview.setSwipeMenuItemClickListener(mMenuItemClickListener);
        msgRecyclerview.setAdapter(messageAdapter);

        if (Urls.TargetType == 901) {
            sudaShowToolbarLayout.setVisibility(View.VISIBLE);
            leftText = (TextView) view.findViewById(R.id.title_actionbar_nsg_all);
            rightText = (TextView) view.findViewById(R.id.right_actionbar_text_base_2);
            leftText.setOnClickListener(allMsgListener);
            rightText.setOnClickListener(rightListener);
            // When DateUtil.isInTwentyMinutes accepts the cached "group_message_time", the cached
            // value decides the button ("1" shows it). Otherwise the server is asked again.
            if (DateUtil.isInTwentyMinutes(PreferenceUtil.getInstance(activity).
                    queryCacheUserLong("group_message_time"))) {
                String result = PreferenceUtil.getInstance(activity).queryCacheUserString("group_message_value");
                if (result != null && result.equals("1")) {
                    rightText.setVisibility(View.VISIBLE);
                } else {
                    rightText.setVisibility(View.INVISIBLE);
                }
            } else {
                getRolesDeptFromNet();
            }
        }

        // The loading animation stays until render finds an empty list and swaps in the chat tip.
        emptyView.setMovieResource(R.drawable.iportal_loading);

        // Only starts the server query; the spinner stops when render or the RefreshMsgEvent
        // handler calls finishRefresh.
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                getMsgFromNet();
            }
        });

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(activity, MsgConversationSearchActivity.class);
                startActivity(intent);
                // Slides the search screen in from the bottom while this screen holds.
                activity.overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
            }
        });
    }

    /**
     * Posts type=0 with login required. Both failure and success call
     * FriendUtil.initFriendFomeNet. Only a "1" answer saves a new "group_message_time"; any other
     * answer saves only the value, so the cache window is not restarted.
     */
    private void getRolesDeptFromNet() {
        RequestParams params = new RequestParams();
        params.put("type", "0");
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(activity, Urls.RoleDepartment_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int arg0, Header[] arg1, Throwable arg2,
                                          JSONObject arg3) {
                        FriendUtil.initFriendFomeNet(activity);
                        super.onFailure(arg0, arg1, arg2, arg3);
                    }

                    @Override
                    public void onSuccess(int arg0, Header[] arg1, JSONObject obj) {
                        FriendUtil.initFriendFomeNet(activity);
                        if (obj != null) {
                            try {
                                String result = obj.getString("result");
                                if (!result.equals("1")) {
                                    rightText.setVisibility(View.INVISIBLE);
                                    PreferenceUtil.getInstance(activity).saveCacheUser("group_message_value",result);
                                    // This branch returns before super.onSuccess is called.
                                    return;
                                } else {
                                    rightText.setVisibility(View.VISIBLE);
                                    PreferenceUtil.getInstance(activity).saveCacheUser("group_message_time",
                                            System.currentTimeMillis());
                                    PreferenceUtil.getInstance(activity).saveCacheUser("group_message_value",result);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(arg0, arg1, obj);
                    }

                });
    }


    private SwipeMenuItemClickListener mMenuItemClickListener = new SwipeMenuItemClickListener() {
        /**
         * RecyclerView的Item的Menu点击.
         */
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // The menu is closed before the row is removed, so no open swipe menu is left on a
            // recycled row.
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection();
            int adapterPosition = menuBridge.getAdapterPosition();

            menuBridge.getPosition();

            // -1 为右侧菜单
            if (direction == -1) {
                /**
                 * 直接在适配器中移除
                 */
                Conversation temp = fcons.get(adapterPosition);
                // The conversation is read before fcons.remove, since the same index is used for
                // both. The row disappears at once; the local database rows go only after the
                // server reports success.
                deleteMsgFromNet(temp.getUserId(), temp.getTargetId());
                fcons.remove(adapterPosition);

                Util.clear();
                // Uses the same adapter position that was removed from fcons, so the adapter's
                // count matches the list.
                messageAdapter.notifyItemRemoved(adapterPosition);
            }
        }
    };
    /**
     * 消息左滑出现的删除按钮
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {

        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {

            //1.添加右方的删除按钮
            {
                // 65 dp wide; height -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT. Only
                // rightMenu gets an item, so only the right-side swipe shows a button.
                SwipeMenuItem deleteItem = new SwipeMenuItem(activity)
                        .setBackground(R.color.frominfo_bg)
                        .setImage(R.drawable.index_delete)
                        .setText("删除")
                        .setTextColor(getResources().getColor(R.color.forget_pws))
                        .setWidth(UICommonUtil.dp2px(activity, 65))
                        .setHeight(-1);
                rightMenu.addMenuItem(deleteItem);
            }
        }
    };

    /**
     * Opens AllMsgActivity; rightListener below opens GroupMsgActivity in the same way.
     */
    private View.OnClickListener allMsgListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, AllMsgActivity.class);
            activity.startActivity(intent);
        }
    };
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, GroupMsgActivity.class);
            startActivity(intent);
        }
    };

    /**
     * 删除会话删除远程服务器里的会话
     */
    private void deleteMsgFromNet(final String _userId, final String _targetId) {
        // Sends ownerId and targetId. A result of "1" triggers the local delete; any other result
        // logs the server's reason, and a network failure leaves local data untouched.
        RequestParams params = new RequestParams();
        params.put("ownerId", _userId);
        params.put("targetId", _targetId);
        SeuHttpClient.getClient().post(Urls.DELETE_SESSION_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int arg0, Header[] arg1, Throwable arg2,
                                          JSONObject arg3) {
                        super.onFailure(arg0, arg1, arg2, arg3);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onSuccess(int arg0, Header[] arg1, JSONObject arg2) {
                        if (arg2 != null) {
                            try {
                                String result = arg2.getString("result");
                                if (result.equals("1")) {
                                    deleteConFromLocal(_userId, _targetId);
                                } else {
                                    SeuLogUtil.error("TAG", Urls.DELETE_SESSION_URL
                                            + arg2.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(arg0, arg1, arg2);
                    }
                });
    }

    /**
     * 删除会话删除本地会话列表
     */
    private void deleteConFromLocal(String _userId, String _targetId) {
        // Deletes through parameterized raw SQL on the thread of the HTTP success callback. The
        // conversation row goes first, then the chat rows, then ConversationDeleEvent(1) prompts
        // render.
        try {
            conDao = getHelper().getConversationDao();
            conDao.executeRaw(
                    "delete from t_m_conversation"
                            + " where userId=? and targetId=? ", _userId,
                    _targetId);
            // deleteMsgFromLocal catches its own SQLException, so the event below is still posted
            // if deleting the chat rows fails.
            deleteMsgFromLocal(_userId, _targetId);
            ConversationDeleEvent event = new ConversationDeleEvent(1);
            BusProvider.getInstance().post(event);
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 删除会话删除本地聊天记录
     */
    private void deleteMsgFromLocal(String _userId, String _targetId) {
        try {
            Dao<Chat, String> chatDao = getHelper().getChatDao();
            conDao = getHelper().getConversationDao();
            // Chat rows are matched with chatterId as the target and myId as the owner, so the
            // argument order is the reverse of the conversation delete.
            chatDao.executeRaw("delete from t_m_chat where chatterId=? and myId=?",
                    _targetId, _userId);
            // Posted only after the chat rows are gone, so the main activity refreshes from the
            // new state.
            BusProvider.getInstance().post(new RefreshMainActivityEvent());
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }


}
