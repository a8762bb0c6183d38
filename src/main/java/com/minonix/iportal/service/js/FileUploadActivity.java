/*
 * Handles the file-pick screen and returns the path of the chosen file to the calling activity as
 * the "filePath" extra with RESULT_OK. On API 23 and up, setup waits for PermissionsUtil's
 * file-permission check; then initData creates the file store, shows MsgFilesNativeFragment and
 * wires the send button. Selection state lives in static fields (fileItemSelectList,
 * FileUtil.allFilesSize and allFilesCount) that outlive any one instance, and exitActivity resets
 * them. While resumed, the activity listens on the Otto bus for MsgFilesSelectEvent to refresh the
 * send button. Pressing send runs local selections through a network check before sendFiles builds
 * the result.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.minonix.iportal.event.MsgFilesSelectEvent;
import com.minonix.iportal.msg.file.MsgFilesNativeFragment;
import com.minonix.iportal.msg.file.MsgFilesNetFragment;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.PermissionsUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

import java.util.ArrayList;

public class FileUploadActivity extends SudyActivity {
    private LinearLayout sendFilesLayout;
    private LinearLayout deleteFilesLayout;
    private TextView fileSizeViewSend;
    private TextView btnSend;
    private TextView btnDelete;
    private TextView filesizeViewDelete;
    /**
     * Static, so the value survives across instances; exitActivity resets it to false.
     */
    public static boolean isEdit = false;
    private SudyFragment currentFragment;
    private MsgFilesNativeFragment msgNativeFragment;
    private MsgFilesNetFragment msgFileNetFragment;

    /**
     * Static and shared across instances. The send listener, checkNet and sendFiles read it, and
     * clearData empties it on exit; nothing in this class adds to it.
     */
    public static ArrayList<FileItem> fileItemSelectList = new ArrayList<FileItem>();

    public static final int FROM_TYPE_1 = 1;
    public static final int FROM_TYPE_2 = 2;
    public static int fromType = FROM_TYPE_1;

    protected void setRootView() {
        super.setRootView();
        // Runs before setContentView. Both assignments change static values, so they stay in
        // effect after this activity closes.
        SettingManager.FromActivity = 0;
        FileUtil.MSG_FILES_LIMIT = 1;
        setContentView(R.layout.activity_file_upload);
    }

    protected void initWidght() {
        super.initWidght();
        setTitleName("本机文件");
        setTitleBack(true, 0);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime permissions start at API 23, so older devices run setup directly. Newer ones
        // reach initData through PermissionsUtil's callback, onRequestPermissionsResult or
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsUtil.checkFilePermissions(activity, new PermissionsUtil.NonePermissions2Apply() {
                @Override
                public void onNonePermissions2Apply() {
                    initData();
                }
            });
        } else {
            initData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A result for request code 100 reruns the full setup.
            case 100:
                initData();
                break;
        }
    }

    /**
     * Order matters: the fragment must exist before initViews shows it, and initViews must find
     * btnSend before initEvents attaches the listener. This can run more than once, each time
     * creating a new fragment and replacing the one shown.
     */
    private void initData() {
        FileUtil.createFileStore();
        loadFragments();
        initViews();
        initEvents();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Setup goes ahead even when the permission is denied or the request was cancelled (empty
        // grantResults); the user only sees a toast.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            toast("权限申请失败,请手动允许后重试");
        }
        initData();
    }

    private void loadFragments() {
        loadMsgFileNativeFragment();
    }

    private void loadMsgFileNativeFragment() {
        msgNativeFragment = MsgFilesNativeFragment.newInstance();
    }

    private void loadCurrentFragment(SudyFragment currentFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.layout_for_replace, currentFragment);
        // commitAllowingStateLoss keeps the transaction from throwing if the activity's state has
        // already been saved when a permission or activity result arrives.
        fragmentTransaction.commitAllowingStateLoss();
        this.currentFragment = currentFragment;
    }

    private void initViews() {
        loadCurrentFragment(msgNativeFragment);
        btnSend = (TextView) findViewById(R.id.btn_send);
        fileSizeViewSend = (TextView) findViewById(R.id.filesize_textview);
        sendFilesLayout = (LinearLayout) findViewById(R.id.send_files_layout);
        sendFilesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the static selection state. Only exitActivity calls it, so the next opening starts
     * with nothing selected.
     */
    private static void clearData() {
        fileItemSelectList.clear();
        FileUtil.allFilesSize = 0;
        FileUtil.allFilesCount = 0;
    }

    private void initEvents() {
        btnSend.setOnClickListener(sendMsgListener);
    }

    private View.OnClickListener sendMsgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With an empty selection, the listener shows a toast and stops before any network
            // check or result.
            if (fileItemSelectList.size() == 0) {
                toast("还未选择文件！");
                return;
            }
            checkNet();
        }
    };

    /**
     * 检查网络，含本地文件时先确认网络再发送
     */
    private void checkNet() {
        // Only local (non-net) items count toward allSize. For example, local files of 1024 and
        // 2048 bytes plus one net file give allSize 3072, which goes through SeuUtil.changeBtoKb
        // as the text shown by SeuMobileUtil.checkNet.
        boolean nativeFile = false;
        long allSize = 0;
        for (FileItem item : fileItemSelectList) {
            if (!item.isNet()) {
                nativeFile = true;
                allSize += item.getChatDocument().getFile().getSize();

            }
        }
        String body = SeuUtil.changeBtoKb(allSize);
        // If every item is a net file, the check is skipped and sendFiles runs at once. On
        // checkFail nothing is sent and the screen stays open.
        if (nativeFile) {
            SeuMobileUtil.checkNet(this, new SeuMobileUtil.CheckNetListener() {
                @Override
                public void checkDone() {
                    sendFiles();
                }

                @Override
                public void checkFail() {
                }
            }, body);
        } else {
            sendFiles();
        }
    }


    /**
     * Copies each selection into a ChatFile, with format and size copied for both kinds. Net items
     * (localNet 1) keep resource id, source, chat id and name. Local items (localNet 0) keep only
     * their path.
     */
    private void sendFiles() {
        Intent intent = new Intent();
        ArrayList<ChatFile> files = new ArrayList<ChatFile>();
        for (FileItem item : fileItemSelectList) {
            ChatFile file = new ChatFile();
            file.setFormat(item.getChatDocument().getFile().getFormat());
            file.setSize(item.getChatDocument().getFile().getSize());

            if (item.isNet()) {
                file.setLocalNet(1);
                file.setResId(item.getChatDocument().getFile().getResId());
                file.setSrc(item.getChatDocument().getFile().getSrc());
                file.setChatId(item.getId());
                file.setName(item.getChatDocument().getName());
            } else {
                file.setLocalNet(0);
                file.setPath(item.getChatDocument().getFile().getPath());
            }

            files.add(file);
        }

        // Only the first entry's path goes back to the caller. The list is never empty here
        // because the send listener returns early on an empty selection.
        String filePath = files.get(0).getPath();

        intent.putExtra("filePath", filePath);
        setResult(RESULT_OK, intent);
        exitActivity(activity);
    }


    /**
     * The Context must be a SudyActivity, or the cast throws ClassCastException. Clearing happens
     * after finish, so the shared list and totals are reset whichever way the screen closes.
     */
    public static void exitActivity(Context context) {
        ((SudyActivity) context).finish();
        clearData();
        isEdit = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitActivity(activity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume means a MsgFilesSelectEvent posted while
        // the activity is paused is not received.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Subscribe
    public void onReciveChat(MsgFilesSelectEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A zero total hides the size label and disables send. For example, 2 files
                // totalling 3072 bytes show "发送(2)" and the size text from FileUtil.changeBtoKb.
                if (FileUtil.allFilesSize == 0) {
                    fileSizeViewSend.setVisibility(View.INVISIBLE);
                    btnSend.setText("发送(0)");
                    btnSend.setEnabled(false);
                } else {
                    fileSizeViewSend.setVisibility(View.VISIBLE);
                    fileSizeViewSend.setText("已选" + FileUtil.changeBtoKb(FileUtil.allFilesSize));
                    btnSend.setText("发送(" + FileUtil.allFilesCount + ")");
                    btnSend.setEnabled(true);
                }
            }
        });
    }
}
