/*
 * Lets the user pick chat files from two tabbed fragments and either hands them back as a result
 * to be sent or deletes them, depending on the launch mode. The selection is kept in the public
 * static fileItemSelectList, and its totals in FileUtil.allFilesSize and FileUtil.allFilesCount.
 * This activity reads that shared state, clears it and turns it into a result, and it redraws its
 * buttons whenever a MsgFilesSelectEvent arrives on the Otto bus. It only receives those events
 * between onResume and onPause. Mode FROM_TYPE_1 shows a send bar, and mode FROM_TYPE_2 shows an
 * edit toggle and a delete bar. Every exit goes through exitActivity, which finishes the activity
 * and resets the static state.
 */
package com.minonix.iportal.msg.file;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.MsgFilesDeleteEvent;
import com.minonix.iportal.event.MsgFilesEditEvent;
import com.minonix.iportal.event.MsgFilesSelectEvent;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSegmentTabLayout;

import java.io.File;
import java.util.ArrayList;

public class MsgFileSelectActivity extends SudyActivity {

    private SudyFragment currentFragment;
    private MsgFilesNetFragment msgFileNetFragment;
    private MsgFilesNativeFragment msgNativeFragment;
    private SkinSegmentTabLayout navigationBar;

    /**
     * Static, so it outlives any one instance of this screen. clearData empties it on exit, on
     * every edit toggle and after a deletion.
     */
    public static ArrayList<FileItem> fileItemSelectList = new ArrayList<FileItem>();

    private TextView btnSend;
    private TextView fileSizeViewSend;
    private TextView filesizeViewDelete;
    private TextView btnDelete;
    public static final int FROM_TYPE_1 = 1;
    public static final int FROM_TYPE_2 = 2;
    /**
     * Static and shared like the selection list. initIntent always overwrites it from the intent
     * before any view code reads it.
     */
    public static int fromType = 1;
    /**
     * Only changes the UI in mode FROM_TYPE_2. validateView flips it and exitActivity sets it back
     * to false.
     */
    public static boolean isEdit = false;

    private LinearLayout sendFilesLayout;
    private LinearLayout deleteFilesLayout;
    private TextView rightText;
    private boolean leftChose = true;
    private boolean rightChose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedToolbar =false;
        super.onCreate(savedInstanceState);
        // These global static values are set again on every creation, so they apply to any code
        // that reads them while this screen is open.
        SettingManager.FromActivity = 1;
        FileUtil.MSG_FILES_LIMIT = 20;
        setContentView(R.layout.activity_msg_file_select);
        FileUtil.createFileStore();
        // The order matters. initViews and initActionBar branch on fromType, so initIntent must
        // run first, and initViews loads msgFileNetFragment, so the fragments must already exist.
        initIntent();
        loadFragments();
        initViews();
        initEvents();
    }

    /**
     * In mode 1 the activity starts for a result with request code 999. If a fragment is given, it
     * starts through that fragment so the fragment's onActivityResult gets the result. Mode 2
     * starts without expecting a result, and any other value starts nothing.
     */
    public static void startActivity(SudyActivity activity, int fromType, SudyFragment fragment) {
        Intent i = new Intent(activity, MsgFileSelectActivity.class);
        i.putExtra("fromType", fromType);
        if (fromType == FROM_TYPE_1) {
            if (fragment == null)  activity.startActivityForResult(i, 999);
            else fragment.startActivityForResult(i, 999);
        } else if (fromType == FROM_TYPE_2) {
            activity.startActivity(i);
        }
    }

    private void initIntent() {
        // If the extra is missing, this falls back to mode 2 (edit/delete), not to the field's
        // initial value of 1.
        fromType = getIntent().getIntExtra("fromType", FROM_TYPE_2);
    }

    private void loadFragments() {
        loadMsgFileNetFragment();
        loadMsgFileNativeFragment();
    }
    
    private void loadMsgFileNetFragment() {
        msgFileNetFragment = MsgFilesNetFragment.newInstance();
    }
    
    private void loadMsgFileNativeFragment() {
        msgNativeFragment = MsgFilesNativeFragment.newInstance();
    }

    /**
     * Used only for the first page. Later tab changes go through switchFragment, which hides and
     * shows fragments so each keeps its view and state.
     */
    private void loadCurrentFragment(SudyFragment currentFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout_for_replace, currentFragment);
        ft.commitAllowingStateLoss();
        this.currentFragment = currentFragment;
    }
    
    /**
     * 不重新加载fragment，用隐藏的方式
     * @param currentFragment
     * @param targetFragment
     */
    public void switchFragment(SudyFragment currentFragment, SudyFragment targetFragment) {
        if (this.currentFragment != targetFragment) {
            this.currentFragment = targetFragment;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (!targetFragment.isAdded()) {
                ft.hide(currentFragment).add(R.id.layout_for_replace, targetFragment).commit();
            } else {
                ft.hide(currentFragment).show(targetFragment).commit();
            }
        }
    }

    private void initViews() {
        // 默认加载-最近文件
        loadCurrentFragment(msgFileNetFragment);

        btnSend = (TextView) findViewById(R.id.btn_send);
        fileSizeViewSend = (TextView) findViewById(R.id.filesize_textview);
        filesizeViewDelete = (TextView) findViewById(R.id.filesize_textview_delete);
        btnDelete = (TextView) findViewById(R.id.btn_delete);
        sendFilesLayout = (LinearLayout) findViewById(R.id.send_files_layout);
        deleteFilesLayout = (LinearLayout) findViewById(R.id.delete_files_layout);

     // 根据启动类型，初始化页面ui
        if (fromType == FROM_TYPE_1) {
            sendFilesLayout.setVisibility(View.VISIBLE);
            deleteFilesLayout.setVisibility(View.GONE);
        } else if (fromType == FROM_TYPE_2) {
            if (isEdit) {
                deleteFilesLayout.setVisibility(View.VISIBLE);
            } else {
                deleteFilesLayout.setVisibility(View.GONE);
            }
            sendFilesLayout.setVisibility(View.GONE);
        }

        initActionBar();
    }
    
    /**
     * Resets the list and both FileUtil totals together so the counts stay in step with an empty
     * selection. It is static because the static exitActivity calls it.
     */
    private static void clearData() {
        fileItemSelectList.clear();
        FileUtil.allFilesSize = 0;
        FileUtil.allFilesCount = 0;
    }

    private void initEvents() {
        btnSend.setOnClickListener(sendMsgListener);
        btnDelete.setOnClickListener(deleteListener);
    }

    /**
     * Each call flips edit mode, so two calls return to the starting state. The selection is
     * dropped because clearData posts no bus event. The delete bar is therefore reset to zero and
     * disabled directly here rather than by onReciveChat.
     */
    private void validateView() {
        isEdit = !isEdit;
        if (isEdit) {
            rightText.setText("取消");
        } else {
            rightText.setText("编辑");
        }
        clearData();
        if (fromType == FROM_TYPE_1) {
            sendFilesLayout.setVisibility(View.VISIBLE);
            deleteFilesLayout.setVisibility(View.GONE);
        } else if (fromType == FROM_TYPE_2) {
            if (isEdit) {
                deleteFilesLayout.setVisibility(View.VISIBLE);
            } else {
                deleteFilesLayout.setVisibility(View.GONE);
            }
            sendFilesLayout.setVisibility(View.GONE);
        }
        filesizeViewDelete.setVisibility(View.INVISIBLE);
        btnDelete.setText("删除(" + 0 + ")");
        btnDelete.setEnabled(false);
    }

    private void initActionBar() {
        findViewById(R.id.title_back).setOnClickListener(backListener);

        // Tab 0 maps to msgFileNetFragment and tab 1 to msgNativeFragment, through chooseMsg and
        // chooseConnact below.
        String[] titles = { "最近文件", "本机文件" };
        navigationBar = (SkinSegmentTabLayout) findViewById(R.id.tl_1);
        navigationBar.setTabData(titles);
        rightText = (TextView) findViewById(R.id.title_rightTv);
        // In mode 1 this label exits the screen when tapped, and in mode 2 it toggles edit mode.
        if (fromType == FROM_TYPE_1) {
            rightText.setText("取消");
        } else if (fromType == FROM_TYPE_2) {
            rightText.setText("编辑");
        }
        navigationBar.setOnTabSelectListener(new OnTabSelectListener() {

            @Override
            public void onTabSelect(int position) {
                if (position == 0) {
                    chooseMsg();
                } else {
                    chooseConnact();
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        rightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fromType == FROM_TYPE_1) {
                    exitActivity(MsgFileSelectActivity.this);
                } else if (fromType == FROM_TYPE_2) {
                    validateView();
                    // Posted after validateView, so subscribers see isEdit already flipped and the
                    // selection already cleared.
                    MsgFilesEditEvent msgFilesEditEvent = new MsgFilesEditEvent("ok");
                    BusProvider.getInstance().post(msgFilesEditEvent);
                }
            }
        });
    }
    
    private void chooseMsg() {
        switchFragment(currentFragment, msgFileNetFragment);
    }

    private void chooseConnact() {
        switchFragment(currentFragment, msgNativeFragment);
    }

    private View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (fileItemSelectList.size() == 0) {
                toast("还未选择文件！");
                return;
            }
            AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {

                @Override
                public void onConfirm() {

                    // Items with isNet() true add their id and a comma, so ids 7 and 9 give
                    // "7,9,", trailing comma included. Other items are deleted from disk right
                    // away, before any network call is made.
                    String msgIds = "";
                    String userId;
                    for (FileItem item : fileItemSelectList) {
                        if (item.isNet()) {
                            msgIds += item.getId() + ",";
                        } else {
                            File file = new File(item.getChatDocument().getFile().getPath());
                            if (file.exists()) file.delete();;
                        }
                    }
                    // The network call is made only if at least one net item was selected.
                    // Otherwise the delete event is posted at once. In both branches validateView
                    // then flips isEdit, so a finished deletion also leaves edit mode.
                    if (msgIds.length() > 0) {
                        userId = "u:" + SeuMobileUtil.getCurrentUserId();
                        ChatOperationUtil.deleteMsgFromNet(getApplicationContext(), msgIds, userId, new ChatOperationUtil.DeleteMsgListener() {

                            @Override
                            public void onDone() {
                                MsgFilesDeleteEvent msgFileSelectEvent = new MsgFilesDeleteEvent("ok");
                                BusProvider.getInstance().post(msgFileSelectEvent);
                                validateView();
                            }

                        });
                    } else {
                        MsgFilesDeleteEvent msgFileSelectEvent = new MsgFilesDeleteEvent("ok");
                        BusProvider.getInstance().post(msgFileSelectEvent);
                        validateView();
                    }
                }

            }, new String[] { "确认删除文件吗？", "提示", "确认", "取消" });

        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            exitActivity(MsgFileSelectActivity.this);
        }
    };

    /**
     * Static and takes a Context, which it casts to SudyActivity. The static state must be reset
     * here, or the next launch would start with the old selection and edit mode.
     */
    public static void exitActivity(Context context) {
        ((SudyActivity) context).finish();
        clearData();
        isEdit = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes the activity. This call still matters because it
        // resets the static selection and edit flag.
        exitActivity(MsgFileSelectActivity.this);
    }

    private View.OnClickListener sendMsgListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (fileItemSelectList.size() == 0) {
                toast("还未选择文件！");
                return;
            }
            // Sending needs at least one selected item, and checkNet decides whether a network
            // check comes before sendFiles.
            checkNet();
        }
    };

    private View.OnClickListener editListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (fromType == FROM_TYPE_1) {
                exitActivity(MsgFileSelectActivity.this);
            } else if (fromType == FROM_TYPE_2) {
                validateView();
                MsgFilesEditEvent msgFilesEditEvent = new MsgFilesEditEvent("ok");
                BusProvider.getInstance().post(msgFilesEditEvent);
            }
        }
    };

    /**
     * Only items whose isNet() is false add to uploadSize and trigger the check. For example, two
     * such files of 1024 and 2048 bytes give 3072, and that value is formatted by
     * SeuUtil.changeBtoKb for SeuMobileUtil.checkNet. If the check fails, nothing is sent and the
     * screen stays open. If every item is a net item, sendFiles runs directly.
     */
    private void checkNet() {
        // 检查网络
        boolean hasUpdate = false;
        long uploadSize = 0;
        for (FileItem item : fileItemSelectList) {
            if (!item.isNet()) {
                hasUpdate = true;
                uploadSize += item.getChatDocument().getFile().getSize();
            }
        }
        
        String loadsize = SeuUtil.changeBtoKb(uploadSize);

        if (hasUpdate) {
            SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {

                @Override
                public void checkDone() {
                    sendFiles();
                }

                @Override
                public void checkFail() {

                }

            }, loadsize);
        } else {
            sendFiles();
        }
    }

    /**
     * Builds one ChatFile per selected item in list order. Net items get localNet 1 with resId,
     * src, chatId and name, and other items get localNet 0 with a path. Both kinds carry format
     * and size.
     */
    private void sendFiles() {
        Intent data = new Intent();
        ArrayList<ChatFile> filesList = new ArrayList<ChatFile>();
        for (FileItem item : fileItemSelectList) {
            ChatFile chatFile = new ChatFile();
            chatFile.setFormat(item.getChatDocument().getFile().getFormat());
            chatFile.setSize(item.getChatDocument().getFile().getSize());
            if (item.isNet()) {
                chatFile.setLocalNet(1);
                chatFile.setResId(item.getChatDocument().getFile().getResId());
                chatFile.setSrc(item.getChatDocument().getFile().getSrc());
                chatFile.setChatId(item.getId());
                chatFile.setName(item.getChatDocument().getName()); // **这里一起带回name**
            } else {
                chatFile.setLocalNet(0);
                chatFile.setPath(item.getChatDocument().getFile().getPath());
            }
            filesList.add(chatFile);
        }
        data.putExtra("fileItemSelectList", filesList);
        // The result is set before exitActivity finishes the activity, so the caller started in
        // mode 1 receives it.
        setResult(RESULT_OK, data);

        exitActivity(MsgFileSelectActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration covers only the resumed period, so any MsgFilesSelectEvent posted while
        // paused is not received here.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }
    
    @Subscribe
    public void onReciveChat(MsgFilesSelectEvent msgFilesSelectEvent) {
        runOnUiThread(new Runnable() {
            public void run() {

                if (FileUtil.allFilesSize == 0) {
                    fileSizeViewSend.setVisibility(View.INVISIBLE);
                    btnSend.setText("发送" + "(" + 0 + ")");
                    btnSend.setEnabled(false);
                    filesizeViewDelete.setVisibility(View.INVISIBLE);
                    btnDelete.setText("删除(" + 0 + ")");
                    btnDelete.setEnabled(false);
                } else {
                    fileSizeViewSend.setVisibility(View.VISIBLE);
                    fileSizeViewSend.setText("已选" + FileUtil.changeBtoKb(FileUtil.allFilesSize));
                    btnSend.setText("发送" + "(" + FileUtil.allFilesCount + ")");
                    btnSend.setEnabled(true);

                    filesizeViewDelete.setVisibility(View.VISIBLE);
                    filesizeViewDelete.setText("已选" + FileUtil.changeBtoKb(FileUtil.allFilesSize));
                    btnDelete.setText("删除(" + FileUtil.allFilesCount + ")");
                    btnDelete.setEnabled(true);
                }

            }
        });
    }
}
