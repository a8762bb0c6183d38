/*
 * Lists the current user's file messages for one category in a grid. onCreateView reads the
 * category argument, sets up the grid and starts LoadTask. LoadTask reads chats of content type
 * 12, newest first, and maps each file's extension to a FileUtil type. It keeps the ones matching
 * wantedType and upserts a FileItem for each before handing the list over on the main thread. The
 * fragment changes the shared data list only in onPostExecute. While resumed, the fragment listens
 * on the bus: an edit event redraws the rows and a delete event runs LoadTask again.
 */
package com.minonix.iportal.msg.file;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.MsgFilesDeleteEvent;
import com.minonix.iportal.event.MsgFilesEditEvent;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the recent-files tab: the files sent and received in the user's chats (content type
 * 12), newest first, for one category ("全部", "文档", "图片", "视频", "音乐"). Each is kept in
 * t_m_file, where the file detail screen reads it by chat id.
 */
public class MsgFileNetFragment extends SudyFragment {

	private String category;
	private GridView gridView;
	private View emptyView;
	private MsgFileNetAdapter adapter;
	/**
	 * The adapter holds this same list object; LoadTask replaces its contents, never the
	 * reference, so the adapter always sees the current rows.
	 */
	private List<FileItem> data = new ArrayList<FileItem>();

	/**
	 * The category goes into the fragment arguments, where onCreateView reads it back, so it is
	 * still there when the fragment is recreated.
	 */
	public static MsgFileNetFragment newInstance(String category) {
		MsgFileNetFragment fragment = new MsgFileNetFragment();
		Bundle args = new Bundle();
		args.putString("category", category);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msg_file_category, container, false);
		// Must be read before wantedType is called below, because wantedType depends on it.
		category = getArguments().getString("category");
		gridView = (GridView) view.findViewById(R.id.msg_file_category_grid);
		emptyView = view.findViewById(R.id.msg_file_category_empty);
		// Picture pages get a four-column grid, and the same flag is passed to the adapter.
		boolean isPicFile = FileUtil.PICTURE_FILE_TYPE.equals(wantedType());
		if (isPicFile) {
			gridView.setNumColumns(4);
		}
		adapter = new MsgFileNetAdapter(activity, data, isPicFile);
		gridView.setAdapter(adapter);
		// Loading runs on every view creation, so coming back to the page re-reads the database.
		new LoadTask().execute();
		return view;
	}

	/** The FileUtil type this page shows; null shows every file. */
	private String wantedType() {
		if ("文档".equals(category)) {
			return FileUtil.OFFICE_FILE_TYPE;
		} else if ("图片".equals(category)) {
			return FileUtil.PICTURE_FILE_TYPE;
		} else if ("视频".equals(category)) {
			return FileUtil.VEDIO_FILE_TYPE;
		} else if ("音乐".equals(category)) {
			return FileUtil.AUDIO_FILE_TYPE;
		}
		// "全部" and any category not listed above end here, so no type filter is applied.
		return null;
	}

	/**
	 * The read runs off the main thread. Each run builds a fresh list, so overlapping runs each
	 * deliver a complete list, and the one that finishes last is shown.
	 */
	private class LoadTask extends AsyncTask<Object, Object, List<FileItem>> {

		@Override
		protected List<FileItem> doInBackground(Object... params) {
			// This list is returned even when the query throws, so a database error leaves the
			// page empty, or holding the files read so far, and the error is logged.
			List<FileItem> items = new ArrayList<FileItem>();
			String wanted = wantedType();
			try {
				DBHelper helper = DBHelper.getInstance(activity);
				Dao<FileItem, String> itemDao = helper.getFileItemDao();
				// myId is stored with a "u:" prefix, so user 42 matches "u:42". Ordering by
				// timeStamp descending puts the newest files first.
				List<Chat> chats = helper.getChatDao().queryBuilder().orderBy("timeStamp", false).where()
						.eq("myId", "u:" + SeuMobileUtil.getCurrentUserId()).and().eq("contentType", 12).query();
				for (Chat chat : chats) {
					ChatDocument doc = chat.getChatDocument();
					// A message without a document or file object is skipped rather than listed.
					ChatFile file = doc == null ? null : doc.getFile();
					if (file == null) {
						continue;
					}
					// A null format becomes empty and a leading dot is dropped, so ".pdf" and
					// "pdf" both look up "pdf".
					String format = file.getFormat() == null ? "" : file.getFormat();
					if (format.startsWith(".")) {
						format = format.substring(1);
					}
					// An empty extension, or one FileUtil does not recognise, becomes
					// OTHER_FILE_TYPE. Because wantedType never returns that type, such files
					// appear only on the unfiltered page.
					String type = format.length() == 0 ? null : FileUtil.fileTypeByPostFix(format);
					if (type == null) {
						type = FileUtil.OTHER_FILE_TYPE;
					}
					// When wanted is null, every file passes.
					if (wanted != null && !wanted.equals(type)) {
						continue;
					}
					// The item copies the chat row and takes the chat's id, so createOrUpdate
					// overwrites the earlier copy on each load instead of adding another row.
					FileItem item = new FileItem();
					item.setId(chat.getId());
					item.setMyId(chat.getMyId());
					item.setChatterId(chat.getChatterId());
					item.setChatterName(chat.getChatterName());
					item.setContent(chat.getContent());
					item.setContentType(chat.getContentType());
					item.setMessageType(chat.getMessageType());
					item.setTimeStamp(chat.getTimeStamp());
					item.setDeliverStatus(chat.getDeliverStatus());
					item.setInOut(chat.getInOut());
					item.setUploadState(chat.getUploadState());
					item.setVersion(chat.getVersion());
					item.setAttributes(chat.getAttributes());
					// The size is stored already converted by changeBtoKb.
					item.setFileSize(FileUtil.changeBtoKb(file.getSize()));
					item.setFileType(type);
					item.setNet(true);
					itemDao.createOrUpdate(item);
					items.add(item);
				}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return items;
		}

		@Override
		protected void onPostExecute(List<FileItem> items) {
			// With no adapter there is nothing to show the rows in, so the result is dropped.
			if (adapter == null) {
				return;
			}
			data.clear();
			data.addAll(items);
			// The empty view appears only when the query found no matching file.
			emptyView.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment is registered only between onResume and onPause, so events posted while the
		// page is paused do not reach it.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	/** Edit mode was switched: rows show or hide their check marks. */
	@Subscribe
	public void onEdit(MsgFilesEditEvent event) {
		adapter.notifyDataSetChanged();
	}

	/** Chosen messages were deleted on the server and here. */
	@Subscribe
	public void onDelete(MsgFilesDeleteEvent event) {
		new LoadTask().execute();
	}
}
