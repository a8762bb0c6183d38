/*
 * Shows a dialog of actions for one picture: save a copy to local storage and have the media
 * scanner index it, forward it to another conversation as a referencing chat, delete it from a
 * group album on the server and in the local database, or cancel. The picture is identified by
 * intent extras that initIntent reads once in onCreate. When chatId is set, forwarding uses that
 * stored chat; otherwise it uses the album picture stored under currentPhotoId. Saving and a
 * successful delete close the dialog, while forwarding opens the conversation picker and leaves
 * this screen open.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.RadioButton;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogSavePicActivity extends SudyActivity {

    /**
     * Action string sent by scanDirAsync; it is defined here as a literal rather than taken from
     * the Intent class.
     */
    public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";

    private RadioButton savePicture, conceOption, deleteButton,sendButton;
    /**
     * Ids copied from the launching intent by initIntent; each stays null when its extra is
     * absent. chatId picks the forwarding source, and currentPhotoId, albumId and boxId identify
     * the album picture for forwarding and deletion.
     */
    private String currentPhotoId, albumId, boxId,chatId;

    private View.OnClickListener savePicListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String filePath, url, name;
            // imgUrl must be present in the extras; it keys both the disk cache lookup and the
            // saved file name.
            url = getIntent().getExtras().get("imgUrl").toString().trim();
            // A picture this phone sent is kept, as the viewer shows it, under DIALOG_IMAGE_PATH
            // named after the chat id; any other comes from the image loader's disk cache.
            File file = new File(SettingManager.DIALOG_IMAGE_PATH + "/" + chatId + ".jpg");
            if (!file.exists()) {
                file = ImageLoader.getInstance().getDiskCache().get(url);
            }
            // The copy is named by the MD5 of the URL, so the same picture always maps to the same
            // file and a second save is caught by the exists check below.
            name = MdUtil.MD5(url) + ".jpg";
            String dialogPath = SettingManager.DIALOG_OTHER_APK_PATH;
            filePath = dialogPath + "/" + name;

            File copyFile = new File(filePath);
            // mkdir creates only the last directory level, so the parent of DIALOG_OTHER_APK_PATH
            // must already exist.
            if (!copyFile.getParentFile().exists()) {
                copyFile.getParentFile().mkdir();
            }

            if (!copyFile.exists()) {
                try {
                    // Both scans are requested only after the copy succeeds and before the dialog
                    // closes; if copying throws, the error is logged and the dialog stays open
                    // with no toast.
                    SeuUtil.copyFile(file, copyFile);
                    toast("图片已成功保存至：" + filePath);
                    scanPhoto(filePath);
                    scanDirAsync(filePath);
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            } else {
                toast("图片已保存过了");
            }
        }

    };

    private View.OnClickListener deletePicListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteAlbumPicNet();
        }
    };

    private View.OnClickListener sendPicListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// Builds a chat that points at the existing picture resources instead of uploading
			// them again. If a database query throws, content and both resource ids stay empty,
			// and the reference chat is still built from them.
			Chat refChat;
			String content = "";
			String resId = "";
			String thumbResId = "";
			if (chatId != null && !chatId.equals("")) {
				try {
					Chat chat = DBHelper.getInstance(getApplicationContext()).getChatDao().queryForId(chatId);
					content = chat.getContent();
					resId = ChatOperationUtil.getResId(chat);
					thumbResId = ChatOperationUtil.getThumbResId(chat);

					// Resource ids are wrapped as ref:<source id>:<id>, for example chatId 42 and
					// resId abc give ref:42:abc. An empty id, or one already starting with ref, is
					// left alone, so forwarding a forwarded picture keeps its first reference.
					if (resId.length() > 0 && !resId.startsWith("ref")) {
						resId = "ref:" + chatId + ":" + resId;
					}

					if (thumbResId.length() > 0 && !thumbResId.startsWith("ref")) {
						thumbResId = "ref:" + chatId + ":" + thumbResId;
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			} else {
				ChatPhoto photoContent = new ChatPhoto();
				try {
					AlbumPicture dbPicture = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao().queryForId(currentPhotoId);
					// With no stored album picture, nothing is forwarded and the picker is not
					// opened.
					if (dbPicture == null) {
						return;
					}
					GroupPicture picture = ReflectUtil.fromJsonString(dbPicture.getPicContent(), GroupPicture.class);
					ChatPic chatPic = new ChatPic();
					chatPic.setResId(picture.getPic().getResId());
					// The photo content is rebuilt as JSON from the album picture's pic and thumb
					// ids, both marked jpg; a missing thumbnail gives an empty thumb id.
					chatPic.setFormat("jpg");

					photoContent.setPic(chatPic);

					ChatThumb chatThumb = new ChatThumb();
					chatThumb.setResId(picture.getThumb() != null ? picture.getThumb().getResId() : "");
					chatThumb.setFormat("jpg");

					photoContent.setThumb(chatThumb);
					content = ReflectUtil.toJsonString(photoContent);
					resId = picture.getPic().getResId();
					thumbResId = (picture.getThumb() != null ? picture.getThumb().getResId() : "");

					if (resId.length() > 0 && !resId.startsWith("ref")) {
						resId = "ref:" + currentPhotoId + ":" + resId;
					}

					if (thumbResId.length() > 0 && !thumbResId.startsWith("ref")) {
						thumbResId = "ref:" + currentPhotoId + ":" + thumbResId;
					}
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}

			refChat = ChatOperationUtil.refChat(getApplicationContext(), content, 10);
			// Empty ids are not set, so the reference chat keeps whatever refChat gave it for that
			// field.
			if (resId.length() > 0) {
				ChatOperationUtil.setResId(refChat, resId);
			}
			if (thumbResId.length() > 0) {
				ChatOperationUtil.setThumbResId(refChat, thumbResId);
			}

			refChat.setDeliverStatus(2);

			Intent intent = new Intent(getApplicationContext(), DialogRefSelectConvActivity.class);
			// The chat travels as an intent extra, so Chat must be Serializable or Parcelable.
			intent.putExtra("refChat", refChat);
            startActivity(intent);
        }

    };

    private View.OnClickListener conceOptionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the flag is already false while the base class's
        // onCreate runs.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_save_photos);

        SeuUtil.hideActionBar(DialogSavePicActivity.this);

        savePicture = (RadioButton) findViewById(R.id.btn_save_pic);
        conceOption = (RadioButton) findViewById(R.id.btn_cancel_pic);
        savePicture.setOnClickListener(savePicListener);
        conceOption.setOnClickListener(conceOptionListener);
        deleteButton = (RadioButton) findViewById(R.id.btn_delete_pic);

        sendButton = (RadioButton) findViewById(R.id.btn_send_pic);
        sendButton.setOnClickListener(sendPicListener);



        deleteButton.setOnClickListener(deletePicListener);
        // Called last, after all four buttons are found, because it may change deleteButton's
        // visibility.
        initIntent();
    }

    private void initIntent() {
        Intent intent = getIntent();
        boolean hasDelete = intent.getBooleanExtra("hasDelete", false);
        // The delete button is only ever made visible here; without hasDelete it keeps the
        // visibility set in the layout.
        if (hasDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        if (intent.getStringExtra("currentPhotoId") != null) {
            currentPhotoId = intent.getStringExtra("currentPhotoId");
        }
        if (intent.getStringExtra("albumId") != null) {
            albumId = intent.getStringExtra("albumId");
        }
        if (intent.getStringExtra("boxId") != null) {
            boxId = intent.getStringExtra("boxId");
        }
        if (intent.getStringExtra("chatId") != null) {
            chatId = intent.getStringExtra("chatId");
        }
    }

    private void scanPhoto(String imagePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(imagePath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        getApplicationContext().sendBroadcast(mediaScanIntent);
    }

    /**
     * Unlike scanPhoto, a content URI is sent from Android 7.0 on; this broadcast asks for the
     * containing path to be rescanned.
     */
    public void scanDirAsync(String path) {
        Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile needs a provider declared with this authority whose configured paths
            // cover the file; otherwise it throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        } else {
            uri = Uri.fromFile(new File(path));
        }
        scanIntent.setData(uri);
        getApplicationContext().sendBroadcast(scanIntent);
    }

    /**
     * 从服务器删除相册照片
     */
    private void deleteAlbumPicNet() {
        final RequestParams params = new RequestParams();
        // The single currentPhotoId is sent as photoIds, together with its album and box ids.
        params.put("photoIds", currentPhotoId);
        params.put("albumId", albumId);
        params.put("boxId", boxId);

        SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_PHOTO_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Failures are left to the base handler, and the dialog stays open.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                // A result of 1 means the server deleted the photo. The local row
                                // is then removed, and the dialog returns RESULT_OK and closes
                                // even if the local delete failed. Any other result logs the
                                // server's reason and leaves the dialog open.
                                if (response.getString("result").equals("1")) {
                                    try {
                                        DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao().executeRaw("delete from t_m_albumpicture where photoId=?", currentPhotoId);
                                        toast("刪除成功");
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    setResult(RESULT_OK);
                                    finish();

                                } else {
                                    String reason = response.getString("reason");
                                    SeuLogUtil.error(getApplicationContext().getClass().getName(), reason);
                                }
                            } catch (JSONException e) {
                                // A missing result or reason key ends up here and is only logged.
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                });

    }

}
